/*
 * Builds an Atom entry that wraps a CADF user access event and renders it as an XML string. The
 * positional constructor fills every field: it keeps the declared defaults when an argument is
 * null and generates a tenant id, user name and event id when none is given. The Map constructor
 * coerces optional map entries and passes them to the positional one. toXml and toString render
 * the fields into a fixed template. Values pass through escapeXml, except extraEventAttributes,
 * which is written raw inside the cadf:event start tag.
 */
package com.dalvilio.feeds.test.framework.models

import org.apache.commons.lang3.StringEscapeUtils

class UserAccessEvent extends Event {
    def title = "UserAccessEvent"
    def entryAuthor = "User Access Event Author"
    def outcome = "success" //todo: enumerate somewhere?
    def eventType = "activity"
    def eventTime = "2015-03-12T13:20:00-05:00"
    /**
     * Has no default; the constructor always assigns it, so it is never null after construction.
     */
    def userName
    def reasonCode = "200"

    /**
     * Builds a user access event; missing tenant, user name and event id are generated.
     */
    UserAccessEvent(
            def outcome = null,
            def tenantId = null,
            def region = null,
            def dataCenter = null,
            def userName = null,
            def tenantsForCategories = [],
            def regionsForCategories = [],
            def dataCentersForCategories = [],
            def userNamesForCategories = [],
            def extraCategories = [],
            def extraEventAttributes = null,
            def eventId = null,
            def eventTime = null,
            def reasonCode = null
    ) {
        // todo: confirm outcome is valid (success|failure)
        if (outcome != null) this.outcome = outcome
        // Only null triggers generation; an empty string is kept as given.
        if (tenantId == null) {
            tenantId = Event.randomTenantId()
        }
        this.tenantId = tenantId
        // Region and data center are assigned only when non-null, so a null argument leaves
        // whatever value the field already holds.
        if (region != null) this.region = region
        if (dataCenter != null) this.dataCenter = dataCenter
        if (userName == null) {
            userName = Event.randomUserName()
        }
        this.userName = userName
        // The list is extended in place with addAll, so a non-empty list from the caller gains the
        // generated terms too. Caller terms come first, then tid, rgn, dc and username terms in
        // that order.
        if (extraCategories == null) {
            extraCategories = []
        }
        // A null entry still yields a term with an empty value; for example, [“123”, null] becomes
        // "tid:123" and "tid:".
        extraCategories.addAll(tenantsForCategories.collect { tid -> "tid:${tid == null ? "" : tid}" })
        extraCategories.addAll(regionsForCategories.collect { rgn -> "rgn:${rgn == null ? "" : rgn}" })
        extraCategories.addAll(dataCentersForCategories.collect() { dc -> "dc:${dc == null ? "" : dc}" })
        extraCategories.addAll(userNamesForCategories.collect { username -> "username:${username == null ? "" : username}" })

        this.extraCategories = extraCategories
        // An empty string makes toXml insert nothing after the outcome attribute.
        if (extraEventAttributes == null) extraEventAttributes = ""
        this.extraEventAttributes = extraEventAttributes
        // The generated value is a UUID object, not a String; escapeXml turns it into text when
        // rendering.
        if (eventId == null) {
            eventId = UUID.randomUUID()
        }
        this.eventId = eventId
        // A Date is formatted through Entry.formatDate and any other object through toString. Null
        // keeps the default time.
        if (eventTime != null) {
            this.eventTime =  eventTime instanceof Date ? Entry.formatDate(eventTime) : eventTime.toString()
        }
        if (reasonCode != null) this.reasonCode = reasonCode
    }

    /**
     * Safe navigation lets params itself be null, which yields all-null scalars and empty lists.
     * The Elvis operator replaces a missing or empty list with a fresh one. eventTime is passed
     * without a cast so that a Date still reaches the formatting branch.
     */
    UserAccessEvent(Map params) {
        this(
                (params?.outcome as String),
                (params?.tenantId as String),
                (params?.region as String),
                (params?.dataCenter as String),
                (params?.userName as String),
                ((params?.tenantsForCategories ?: []) as List),
                ((params?.regionsForCategories ?: []) as List),
                ((params?.dataCentersForCategories ?: []) as List),
                ((params?.userNamesForCategories ?: []) as List),
                ((params?.extraCategories ?: []) as List),
                (params?.extraEventAttributes as String),
                (params?.eventId as String),
                (params?.eventTime),
                (params?.reasonCode as String)
        )
    }

    /**
     * Converts a value to escaped XML text: null becomes "", and a non-String is converted with
     * toString and escaped on the recursive call. For example, "a<b" renders as "a&lt;b", and a
     * null region renders as an empty ua:region element.
     */
    static String escapeXml(s) {
        if (s == null) {
            return ""
        } else if (!(s instanceof String))  {
            return escapeXml(s.toString())
        } else {
            return StringEscapeUtils.escapeXml10(s)
        }
    }

    @Override
    String toString() {
        return toXml()
    }

    /**
     * Only title, author, categories, id, event type, time, outcome, region, data center, tenant,
     * user name and reason code vary. The initiator, target, observer, request details and roles
     * are fixed literals.
     */
    String toXml() {
        // Each term becomes its own self-closing category element, escaped, and the elements are
        // joined with a newline plus indentation that matches the template. An empty list leaves a
        // blank line.
        def extraCategoryElements = extraCategories.collect {
            """<atom:category term="${escapeXml(it)}" />"""
        }.join("""
                    """)
        """<?xml version="1.0" encoding="UTF-8"?>
                    <?atom feed="feeds_access/events"?>
                    <atom:entry xmlns:atom="http://www.w3.org/2005/Atom"
                                xmlns:xsd="http://www.w3.org/2001/XMLSchema"
                                xmlns="http://www.w3.org/2001/XMLSchema">
                        <atom:title>${escapeXml(title)}</atom:title>
                        <atom:author><atom:name>${escapeXml(entryAuthor)}</atom:name></atom:author>
                        ${extraCategoryElements}
                        <atom:content type="application/xml">
                            <cadf:event xmlns:cadf="http://schemas.dmtf.org/cloud/audit/1.0/event"
                                        xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'
                                        xmlns:ua="http://feeds.api.rackspacecloud.com/cadf/user-access-event"
                                        id="${escapeXml(eventId)}"
                                        eventType="${escapeXml(eventType)}"
                                        typeURI="http://schemas.dmtf.org/cloud/audit/1.0/event"
                                        eventTime="${escapeXml(eventTime)}"
                                        action="read/get"
                                        outcome="${escapeXml(outcome)}"
                                        ${extraEventAttributes}>
                                <cadf:initiator id="10.1.2.3" typeURI="network/node" name="sampleuser">
                                    <cadf:host address="10.1.2.3" agent="curl/7.8 (i386-redhat-linux-gnu) libcurl 7.8" />
                                </cadf:initiator>
                                <cadf:target id="feeds.api.example" typeURI="service" name="feeds" >
                                    <cadf:host address="feeds.api.example" />
                                </cadf:target>
                                <cadf:attachments>
                                    <cadf:attachment name="auditData" contentType="ua:auditData">
                                        <cadf:content>
                                            <ua:auditData version="1">
                                                <ua:region>${escapeXml(region)}</ua:region>
                                                <ua:dataCenter>${escapeXml(dataCenter)}</ua:dataCenter>
                                                <ua:methodLabel>usage</ua:methodLabel>
                                                <ua:requestURL>https://feeds.api.example/sites/events</ua:requestURL>
                                                <ua:queryString>limit=10</ua:queryString>
                                                <ua:tenantId>${escapeXml(tenantId)}</ua:tenantId>
                                                <ua:responseMessage>OK</ua:responseMessage>
                                                <ua:userName>${escapeXml(userName)}</ua:userName>
                                                <ua:roles>cloudfeeds-observer</ua:roles>
                                            </ua:auditData>
                                        </cadf:content>
                                    </cadf:attachment>
                                </cadf:attachments>
                                <cadf:observer id="feeds-1-1" name="repose-7.1.1.1" typeURI="service/security">
                                    <cadf:host address="repose" />
                                </cadf:observer>
                                <cadf:reason reasonCode="${escapeXml(reasonCode)}"
                                             reasonType="http://www.iana.org/assignments/http-status-codes/http-status-codes.xml"/>
                            </cadf:event>
                        </atom:content>
                    </atom:entry>
                    """
    }
}
