/*
 * Builds a test Atom entry whose content is a widget usage event, then renders it as an XML
 * string. The positional constructor fills unset fields with defaults or random IDs, turns the
 * category lists into prefixed category terms, turns dates into strings, and stores the results on
 * fields inherited from Event. The Map constructor coerces named parameters and passes them to the
 * positional one. toXml, which toString also uses, escapes each value and assembles the entry.
 */
package com.dalvilio.feeds.test.framework.models

import org.apache.commons.lang3.StringEscapeUtils

class Widget3Event extends Event {
    // Fixed for this type of event
    def productVersion = 3
    def label = "Test Label"
    def serviceCode = "Widget"

    // Accessible to constructor via 'resourceType' parameter
    def resourceType = "WIDGET"

    /**
     * Fixed mid value, written unchanged into every rendered product element.
     */
    def mid = "e9a67860-52e6-11e3-a0d1-002500a28a7a"

    // One and only attribute of this event that is specific to products of this resourceType
    def widgetOnlyAttribute = "bar"

    // Private attributes; not accessible to constructor
    def privateAttribute1 = "something you can not see"
    /**
     * Rendered on the product element with this value, while the nested mixPublicPrivateAttributes
     * element carries its own hard-coded myAttribute literal.
     */
    def myAttribute = "here it should be private"
    def privateAttribute3 = "W2"

    /**
     * All parameters are optional. Unspecified parameters get a default or a random value.
     * The '...ForCategories' lists are turned into prefixed category terms and added to extraCategories.
     */
    Widget3Event(tenantId = null,
                 region = null,
                 dataCenter = null,
                 resourceId = null,
                 resourceType = null,
                 tenantsForCategories = [],
                 regionsForCategories = [],
                 dataCentersForCategories = [],
                 resourcesForCategories = [],
                 typesForCategories = [],
                 typesForCategoriesWithoutPrefix = [],
                 extraCategories = [],
                 updated = null,
                 published = null,
                 extraEventAttributes = null,
                 eventId = null,
                 entryId = null) {

        // Every instance is an UPDATE event, whatever parameters are given.
        this.eventType = "UPDATE"
        
        if (tenantId == null) { tenantId = Event.randomTenantId() }
        if (region == null) { region = "DFW" }
        if (dataCenter == null) { dataCenter = "DFW1" }        
        // The default is a UUID object rather than a String, and toXml converts it through
        // escapeXml's toString branch.
        if (resourceId == null) { resourceId = UUID.randomUUID() }
        if (resourceType == null) { resourceType = "WIDGET" }
        if (eventId == null) { eventId = UUID.randomUUID() }
        // A list passed in is appended to in place by the addAll calls below, so the caller's list
        // gains the category terms.
        if (extraCategories == null) { extraCategories = [] }

        // Now tack on normalization categories
        extraCategories.addAll(tenantsForCategories.collect {tid -> if (tid == null) {tid = ""}; return "tid:${tid}" })
        extraCategories.addAll(regionsForCategories.collect { rgn -> if (rgn == null) {rgn = ""}; return "rgn:${rgn}" })
        extraCategories.addAll(dataCentersForCategories.collect { dc -> if (dc == null) {dc = ""}; return "dc:${dc}" })
        extraCategories.addAll(resourcesForCategories.collect { rid -> if (rid == null) {rid = ""}; return "rid:${rid}" })
        extraCategories.addAll(typesForCategories.collect { typeId -> if (typeId == null) {typeId = ""}; return "type:${typeId}" })
        // These are added verbatim, with no prefix and no null replacement.
        extraCategories.addAll(typesForCategoriesWithoutPrefix)
        if (updated != null) {
            if (updated instanceof Date) {
                // A Date is formatted by Entry.formatDate, and any other non-null value is kept as
                // its toString text.
                updated = Entry.formatDate(updated)
            }
            else {
                updated = updated.toString()
            }
        }
        if (published != null) {
            if (published instanceof Date) {
                published = Entry.formatDate(published)
            }
            else {
                published = published.toString()
            }
        }
        // An empty string makes the template insert nothing after the endTime attribute.
        if (extraEventAttributes == null) { extraEventAttributes = "" }
        
        // Assign given (or default) values to the object attributes
        this.tenantId = tenantId
        this.region = region
        this.dataCenter = dataCenter
        this.resourceId = resourceId
        this.resourceType = resourceType
        this.extraCategories = extraCategories
        this.updated = updated
        this.published = published
        this.extraEventAttributes = extraEventAttributes
        this.eventId = eventId
        this.entryId = entryId
    }

    /**
     * A non-null value cast with 'as String' becomes its string form, while a missing key stays
     * null so the positional constructor's defaults still apply. Missing list keys become empty
     * lists, and updated and published are passed through uncast so their Date check still works.
     */
    Widget3Event(Map params) {
        this( (params?.tenantId) as String,
              (params?.region) as String,
              (params?.dataCenter) as String,
              (params?.resourceId) as String,
              (params?.resourceType) as String,
              (params?.tenantsForCategories ?: []) as List,
              (params?.regionsForCategories ?: []) as List,
              (params?.dataCentersForCategories ?: []) as List,
              (params?.resourcesForCategories ?: []) as List,
              (params?.typesForCategories ?: []) as List,
              (params?.typesForCategoriesWithoutPrefix ?: []) as List,
              (params?.extraCategories ?: []) as List,
              params?.updated,
              params?.published,
              (params?.extraEventAttributes) as String,
              (params?.eventId) as String,
              (params?.entryId) as String
        )
    }

    /*
     * XML and JSON escape methods
     */
    static String escapeXml(def s) {
        // Null renders as an empty attribute value, for example a startTime that was never set.
        if (s == null) {
            return ""
        } else if (! (s instanceof String)) {
            // Non-strings are converted and passed back through, so productVersion 3 becomes "3".
            return this.escapeXml(s.toString())
        } else {
            // Escapes &, <, >, double and single quotes so the value can sit inside a
            // double-quoted attribute.
            return StringEscapeUtils.escapeXml10(s)
        }
    }

    static String escapeJson(def s) {
        if (s == null) {
            return ""
        } else if (! (s instanceof String)) {
            return this.escapeJson(s.toString())
        } else {
            return StringEscapeUtils.escapeJson(s)
        }
    }

    def String toString() {
        return this.toXml()
    }

    String toXml() {
        // Each category becomes its own atom:category element, joined by a newline plus
        // indentation, and an empty list yields an empty string.
        def extraCategoryElements = extraCategories.collect { '<atom:category term=\"' + escapeXml(it) + '\" />' }.join('\n                    ')

        // Only entryIdElement gets the null initializer, but all three are assigned below before
        // use.
        def updatedElement, publishedElement, entryIdElement = null
        // Updated, published and id elements are left out entirely when their value is null,
        // rather than rendered empty.
        updatedElement = updated != null ? "<atom:updated>" + escapeXml(updated) + "</atom:updated>" : ""
        publishedElement = published != null ? "<atom:published>" + escapeXml(published) + "</atom:published>" : ""
        if (entryId == null) { entryIdElement = "" }
        else { entryIdElement = "<atom:id>" + escapeXml(entryId) + "</atom:id>" }
        // extraEventAttributes is inserted raw without escaping, so it must already be valid
        // attribute text such as foo="x". eventVersion, startTime and endTime come from Event and
        // are escaped like the rest.
        return """<?xml version="1.0" encoding="UTF-8"?>
<atom:entry xmlns:atom="http://www.w3.org/2005/Atom">
${extraCategoryElements}
    <atom:content type="application/xml">
        <event xmlns="http://docs.feeds.example/core/event"
               xmlns:widget="http://docs.feeds.example/usage/widget"
               version="${escapeXml(eventVersion)}"
               tenantId="${escapeXml(tenantId)}"
               resourceId="${escapeXml(resourceId)}"
               id="${escapeXml(eventId)}"
               type="${escapeXml(eventType)}"
               dataCenter="${escapeXml(dataCenter)}"
               region="${escapeXml(region)}"
               startTime="${escapeXml(startTime)}"
               endTime="${escapeXml(endTime)}"
               ${extraEventAttributes}>
            <widget:product version="${escapeXml(productVersion)}"
                            label="${escapeXml(label)}"
                            serviceCode="${escapeXml(serviceCode)}"
                            resourceType="${escapeXml(resourceType)}"
                            mid="${escapeXml(mid)}"
                            widgetOnlyAttribute="${escapeXml(widgetOnlyAttribute)}"
                            privateAttribute1="${escapeXml(privateAttribute1)}"
                            myAttribute="${escapeXml(myAttribute)}"
                            privateAttribute3="${escapeXml(privateAttribute3)}"
                            >
                <widget:metaData key="foo"
                                 value="bar"/>
                <widget:mixPublicPrivateAttributes privateAttribute3="45"
                                                   myAttribute="here it should be public"/>
            </widget:product>
        </event>
    </atom:content>
    ${updatedElement}
    ${publishedElement}
    ${entryIdElement}
</atom:entry>
"""
    }
}
