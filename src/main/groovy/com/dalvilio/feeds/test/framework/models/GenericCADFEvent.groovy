/*
 * Builds a test Atom entry whose content is a fixed JSON audit-event body, in which only the
 * tenant category, any extra category terms and the event id change per instance. The constructors
 * fill in defaults (a tenant id from Event.randomTenantId(), a fresh UUID) and append a "tid:"
 * term to the category list. toXml, which toString also returns, runs every variable value through
 * escapeXml and interpolates it into a single template.
 */
package com.dalvilio.feeds.test.framework.models

import org.apache.commons.lang3.StringEscapeUtils

class GenericCADFEvent extends Event {

    /**
     * Escaped and written into atom:title by toXml; atom:author's name comes from entryAuthor in
     * the same way.
     */
    def title = "GenericCADFEvent"
    def entryAuthor = "Generic CADF Event Author"

    /**
     * Groovy default arguments make this callable with zero to three positional values. The
     * supplied extraCategories list is mutated in place, so a caller's list gains the tid term,
     * and a term already present is added a second time.
     */
    GenericCADFEvent(tenantId=null, extraCategories=[], eventId=null) {
        if (tenantId == null)
            tenantId = Event.randomTenantId()
        this.tenantId = tenantId

        if (extraCategories == null)
            extraCategories = []
        // Added after the null check, so the list always ends with this tenant's term. For
        // example, tenantId "5821" with ["a"] gives ["a", "tid:5821"].
        extraCategories.add("tid:${tenantId}")
        this.extraCategories = extraCategories

        if (eventId == null)
            // Holds a UUID object rather than a String; escapeXml converts it through toString
            // when the XML is rendered.
            eventId = UUID.randomUUID()
        this.eventId = eventId
    }

    GenericCADFEvent(Map params) {
        // Absent keys or a null map cast to null, so the positional constructor applies its
        // defaults. For example, [tenantId: 7] becomes tenantId "7" with a random UUID.
        this(params?.tenantId as String, (params?.extraCategories ?: []) as List, params?.eventId as String)
    }

    /**
     * Null becomes an empty string. Any non-String value, including a GString such as the "tid:"
     * terms or a UUID, is converted with toString and passed through again before XML 1.0
     * escaping, so "a<b" becomes "a&lt;b".
     */
    static String escapeXml(s) {
        if(s == null)
            ""
        else if(!(s instanceof String))
            escapeXml(s.toString())
        else
            StringEscapeUtils.escapeXml10(s)
    }

    /**
     * Gives printing and string concatenation the full XML document.
     */
    String toString() {
        toXml()
    }

    /**
     * The template is a GString, which the declared String return type converts. Every
     * interpolated value goes through escapeXml, including the eventId inside the JSON, so the
     * escaping follows XML rules rather than JSON rules.
     */
    String toXml() {
        // Each term becomes a self-closing atom:category element. The join string repeats the
        // template's indentation, and an empty list leaves a blank line in the output.
        def extraCategoryElements = extraCategories.collect { "<atom:category term=\"${escapeXml(it)}\" />" }.join('\n                    ')
        """<?xml version="1.0" encoding="UTF-8"?>
                    <atom:entry xmlns:atom="http://www.w3.org/2005/Atom"
                                xmlns:xsd="http://www.w3.org/2001/XMLSchema"
                                xmlns="http://www.w3.org/2001/XMLSchema">
                        <atom:title>${escapeXml(title)}</atom:title>
                        <atom:author><atom:name>${escapeXml(entryAuthor)}</atom:name></atom:author>
                        ${extraCategoryElements}
                        <atom:content type="application/json">
                            {
                              "entry": {
                                "content": {
                                  "event": {
                                    "observer": {
                                      "typeURI": "service",
                                      "name": "Customer Management Service",
                                      "id": "CustomerManagementService"
                                    },
                                    "attachments": [
                                      {
                                        "content": {
                                          "auditData": {
                                            "lastUpdatedBy.impersonator.type": "RACKER",
                                            "lastUpdatedBy.impersonator.userId": "test",
                                            "lastUpdatedBy.impersonator.username": "test",
                                            "lastUpdatedBy.type": "CUSTOMER",
                                            "lastUpdatedBy.tenantId": "440369",
                                            "accountNumber": "440369",
                                            "accountType": "CLOUD",
                                            "stateTransition": "UPDATE",
                                            "eventId": "${escapeXml(eventId)}",
                                            "lastUpdatedDate": "Tue Sep 01 14:25:42 CDT 2015",
                                            "legacyAccountStatus": "Active",
                                            "lastUpdatedBy.username": "Gomer Pyle",
                                            "lastUpdatedBy.userId": "gpyle"
                                          }
                                        },
                                        "contentType": "http://billing.api.vendor.example/cadf/billing-system-acctHistory",
                                        "name": "auditData"
                                      }
                                    ],
                                    "id": "${escapeXml(eventId)}",
                                    "eventType": "activity",
                                    "typeURI": "http://schemas.dmtf.org/cloud/audit/1.0/event",
                                    "eventTime": "Tue Sep 01 14:25:42 CDT 2015",
                                    "action": "UPDATE",
                                    "outcome": "success",
                                    "initiator": {
                                      "typeURI": "service/security/account/user",
                                      "id": "gpyle"
                                    },
                                    "target": {
                                      "typeURI": "service/cms/account",
                                      "id": "440369"
                                    }
                                  }
                                },
                                "title": "Customer Account Event",
                                "category": [
                                  {
                                    "term": "tid:CLOUD-440369"
                                  },
                                  {
                                    "term": "stateTransition:LEGACY_ACCOUNT_STATUS"
                                  }
                                ],
                                "id": "${escapeXml(eventId)}",
                                "@type": "http://www.w3.org/2005/Atom"
                              }
                            }
                        </atom:content>
                    </atom:entry>
                    """
    }
}
