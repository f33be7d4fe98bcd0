/*
 * Builds a test Widget usage event and renders it as an Atom entry in either XML or JSON. The
 * positional constructor fills unset identity fields with defaults and folds several category
 * lists into one prefixed list, and the map constructor just forwards named arguments to it. toXml
 * and toJson read the same fields and escape each value for their format, but extraEventAttributes
 * goes into the XML unescaped. Optional parts (updated, published, entry id, categories) are left
 * out whenever they are null or empty.
 */
package com.dalvilio.feeds.test.framework.models

import org.apache.commons.lang3.StringEscapeUtils

/**
 * A pretend event to use for testing.
 */
class WidgetEvent extends Event {
  // These are product-related fields that are unique to WidgetEvents (i.e., not included in every Event)
  def productVersion = 2
  /**
   * Apart from resourceType, which the positional constructor overwrites, these product values are
   * never changed here and go straight into the widget product element or object.
   */
  def label = "Test Label"
  def serviceCode = "Widget"
  def resourceType = "GADGET"
  def mid = "94c61976-9f4c-11e1-bddf-ab57017a9899"
  def num_checks = 300
  def time = "11:51:11Z"
  def dateTime = "2013-09-12T11:51:11Z"
  def enumList = "BETTER"
  def myAttribute = "this is to be seen"

  /**
   * Groovy turns these defaults into overloads, so callers may pass any leading subset of
   * arguments positionally. The extraCategories list that is passed in is appended to in place and
   * then kept as the event's category list.
   */
  WidgetEvent(
    tenantId = null,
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
    // A missing identity value gets a default: a tenant from Event.randomTenantId, DFW/DFW1 for
    // location, the GADGET type, and new random UUIDs for resource and event ids.
    if (tenantId == null) {
      tenantId = Event.randomTenantId()
    }
    if (region == null) {
      region = "DFW"
    }
    if (dataCenter == null) {
      dataCenter = "DFW1"
    }
    if (resourceId == null) {
      resourceId = UUID.randomUUID()
    }
    if (resourceType == null) {
      resourceType = "GADGET"
    }
    if (eventId == null) {
      eventId = UUID.randomUUID()
    }
    // Catches an explicit null; the addAll calls below need a list.
    if (extraCategories == null) {
      extraCategories = []
    }

    // Add prefixed categories (a null value becomes an empty one after the prefix)
    extraCategories.addAll(
      tenantsForCategories.collect { def tid ->
        if (tid == null) {
          tid = ""
        }
        // For example, tenantsForCategories ["123", null] adds "tid:123" and "tid:"; the other
        // prefixed lists work the same way with rgn:, dc:, rid: and type:.
        return "tid:$tid"
      })
    extraCategories.addAll(
      regionsForCategories.collect { def rgn ->
        if (rgn == null) {
          rgn = ""
        }
        return "rgn:$rgn"
      })
    extraCategories.addAll(
      dataCentersForCategories.collect { def dc ->
        if (dc == null) {
          dc = ""
        }
        return "dc:$dc"
      })
    extraCategories.addAll(
      resourcesForCategories.collect { def rid ->
        if (rid == null) {
          rid = ""
        }
        return "rid:$rid"
      })
    extraCategories.addAll(
      typesForCategories.collect { def typeId ->
        if (typeId == null) {
          typeId = ""
        }
        return "type:$typeId"
      })
    // Add categories that do not specify a prefix:
    extraCategories.addAll(typesForCategoriesWithoutPrefix)

    // A Date is formatted by Entry.formatDate and any other value becomes its string, so both
    // renderers see text. Null stays null, and the element is then left out of the output.
    if (updated != null) {
      if (updated instanceof Date) {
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

    // An empty string makes the interpolation in toXml add nothing inside the event start tag.
    if (extraEventAttributes == null) {
      extraEventAttributes = ""
    }

    // Now set all the fields/properties/attributes:
    this.tenantId = tenantId
    this.region = region
    this.dataCenter = dataCenter
    this.resourceId = resourceId
    this.resourceType = resourceType
    this.extraCategories = extraCategories
    this.updated = updated
    this.published = published
    this.extraEventAttributes = extraEventAttributes // Stick any extra attributes on the event element here
    this.eventId = eventId
    this.entryId = entryId
  }

  // Map based constructor - this allows users to instantiate this entity with Optional Named parameters.
  WidgetEvent(Map params)
  {
    // Missing keys become null, or an empty list for the list arguments, so the positional
    // constructor's defaults still apply. For example, [tenantId: 42] gives tenantId "42" and
    // leaves every other field defaulted.
    this(
        params?.tenantId as String,
        params?.region as String,
        params?.dataCenter as String,
        params?.resourceId as String,
        params?.resourceType as String,
        (params?.tenantsForCategories?: []) as List,
        (params?.regionsForCategories?: []) as List,
        (params?.dataCentersForCategories?: []) as List,
        (params?.resourcesForCategories?: []) as List,
        (params?.typesForCategories?: []) as List,
        (params?.typesForCategoriesWithoutPrefix?: []) as List,
        (params?.extraCategories?: []) as List,
        params?.updated,      // This can take in both dates and strings, so not restricting it.
        params?.published,    // This can take in both dates and strings, so not restricting it.
        params?.extraEventAttributes as String,
        params?.eventId as String,
        params?.entryId as String
    )
  }

  /**
   * Null becomes "" and non-strings are turned into strings first, so a value like 300 or a UUID
   * renders as its text. Quotes, ampersands and angle brackets are escaped, which keeps values
   * safe inside double-quoted attributes.
   */
  static String escapeXml(def s) {
    if (s == null) {
      return ""
    }
    if (!(s instanceof String)) {
      return escapeXml(s.toString())
    }
    return StringEscapeUtils.escapeXml10(s)
  }

  /**
   * Uses the same null and non-string handling as escapeXml, with JSON string escaping, so every
   * value ends up as the inside of a quoted JSON string.
   */
  static String escapeJson(def s) {
    if (s == null) {
      return ""
    }
    if (!(s instanceof String)) {
      return escapeJson(s.toString())
    }
    return StringEscapeUtils.escapeJson(s)
  }

  /**
   * Renders as XML, so printing or interpolating an event yields its Atom XML.
   */
  def String toString() {
    return toXml()
  }

  def String toXml() {
    // Each category becomes a self-closing category element, joined with a newline plus
    // indentation to line up inside the template; no categories gives an empty string.
    def extraCategoryElements = extraCategories.collect { def category ->
      "<atom:category term=\"${escapeXml(category)}\" />"
    }.join("\n                    ")
    def updatedElement = null
    if (updated != null ) {
      updatedElement = "<atom:updated>${escapeXml(updated)}</atom:updated>"
    }
    else {
      updatedElement = ""
    }
    def publishedElement = null
    if (published != null ) {
      publishedElement = "<atom:published>${escapeXml(published)}</atom:published>"
    }
    else {
      publishedElement = ""
    }
    def entryIdElement = null
    if (entryId == null) {
      entryIdElement = ""
    }
    else {
      entryIdElement = "<atom:id>${escapeXml(entryId)}</atom:id>"
    }
    // extraEventAttributes is inserted verbatim, not escaped, so a caller can pass ready-made
    // attribute text such as foo="bar". Every other interpolated value is escaped.
    return """<?xml version="1.0" encoding="UTF-8"?>
                    <atom:entry xmlns:atom="http://www.w3.org/2005/Atom">
                    $extraCategoryElements
                        <atom:content type="application/xml">
                            <event xmlns="http://docs.dalvilio.com/core/event"
                                   xmlns:widget="http://docs.dalvilio.com/usage/widget"
                                   version="${escapeXml(eventVersion)}"
                                   tenantId="${escapeXml(tenantId)}"
                                   resourceId="${escapeXml(resourceId)}"
                                   id="${escapeXml(eventId)}"
                                   type="${escapeXml(eventType)}"
                                   dataCenter="${escapeXml(dataCenter)}"
                                   region="${escapeXml(region)}"
                                   startTime="${escapeXml(startTime)}"
                                   endTime="${escapeXml(endTime)}"
                                   $extraEventAttributes>
                                <widget:product version="${escapeXml(productVersion)}"
                                                label="${escapeXml(label)}"
                                                serviceCode="${escapeXml(serviceCode)}"
                                                resourceType="${escapeXml(resourceType)}"
                                                mid="${escapeXml(mid)}"
                                                num_checks="${escapeXml(num_checks)}"
                                                time="${escapeXml(time)}"
                                                dateTime="${escapeXml(dateTime)}"
                                                enumList="${escapeXml(enumList)}"
                                                myAttribute="${escapeXml(myAttribute)}" />
                            </event>
                        </atom:content>
                        $updatedElement
                        $publishedElement
                        $entryIdElement
                    </atom:entry>
                    """
  }

  /**
   * Optional pieces are built as whole lines ending in a comma and newline, or as empty strings.
   * Each is placed ahead of a field that is always present, so the JSON stays valid with or
   * without them; a missing piece leaves only a blank line.
   */
  String toJson() {
    def categoryElement = null
    if (extraCategories.isEmpty()) {
      categoryElement = ""
    }
    else {
      // For categories ["tid:1", "x"] this gives a category array of two term objects, one per
      // line, followed by a closing bracket and a comma.
      categoryElement = "    \"category\": [\n      " + extraCategories.collect { category ->
        "{\"term\": \"${escapeJson(category)}\"}"
      }.join(",\n      ") + "\n    ],\n"
    }
    def updatedElement = null
    if (updated != null) {
      updatedElement = "    \"updated\": \"${escapeJson(updated)}\",\n"
    } else {
      updatedElement = ""
    }
    def publishedElement = null
    if (published != null) {
      publishedElement = "    \"published\": \"${escapeJson(published)}\",\n"
    } else {
      publishedElement = ""
    }
    def entryIdElement = null
    if (entryId != null) {
      entryIdElement = "    \"id\": \"${escapeJson(entryId)}\",\n"
    }
    else {
      entryIdElement = ""
    }
    // These two are fixed for every event, and disabled is written as the quoted string "false"
    // because it goes through escapeJson.
    def disabled = false
    def environment = "PROD"
    return """{
  "entry": {
$categoryElement
$entryIdElement
    "content": {
      "event": {
        "@type": "http://docs.dalvilio.com/core/event",
        "dataCenter": "${escapeJson(dataCenter)}",
        "endTime": "${escapeJson(endTime)}",
        "environment": "${escapeJson(environment)}",
        "id": "${escapeJson(eventId)}",
        "region": "${escapeJson(region)}",
        "resourceId": "${escapeJson(resourceId)}",
        "startTime": "${escapeJson(startTime)}",
        "tenantId": "${escapeJson(tenantId)}",
        "type": "${escapeJson(eventType)}",
        "version": "${escapeJson(eventVersion)}",
        "product": {
          "@type": "http://docs.dalvilio.com/usage/widget",
          "dateTime": "${escapeJson(dateTime)}",
          "disabled": "${escapeJson(disabled)}",
          "enumList": "${escapeJson(enumList)}",
          "label": "${escapeJson(label)}",
          "mid": "${escapeJson(mid)}",
          "myAttribute": "${escapeJson(myAttribute)}",
          "num_checks": "${escapeJson(num_checks)}",
          "resourceType": "${escapeJson(resourceType)}",
          "serviceCode": "${escapeJson(serviceCode)}",
          "time": "${escapeJson(time)}",
          "version": "${escapeJson(productVersion)}"
        }
      }
    },
$updatedElement
$publishedElement
    "@type": "http://www.w3.org/2005/Atom"
  }
}"""
  }
}
