/*
 * Builds WidgetEvent, Widget3Event, UserAccessEvent and GenericCADFEvent objects and reads their
 * XML back with XPather, and for WidgetEvent also their JSON. The tests check the order and
 * prefixes of category terms, how null entries are rendered, how markup characters and quotes
 * round-trip, and how dates are formatted. Elements are matched with name() on their prefixed
 * names throughout.
 */
package com.dalvilio.feeds.test.framework.models

import com.dalvilio.feeds.test.framework.xml.XPather
import groovy.json.JsonSlurper
import org.junit.Test

import static org.junit.Assert.*

class ModelsTest {

    // XPather's parser is not namespace-aware, so elements are found by their prefixed names.
    XPather xpather = new XPather()

    // Returns the term attribute of each atom:category child of the root, in document order.
    List terms(String xml) {
        xpather.getNodeValues(xml, '/*/*[name()="atom:category"]/@term')
    }

    String eventAttribute(String xml, String name) {
        // The event element is prefixed in some models and not in others, so both names are
        // accepted.
        xpather.getStringValue(xml, "//*[name()='event' or name()='cadf:event']/@${name}")
    }

    @Test
    void widgetEventXmlAndJson() {
        // The tenant id is given as a number. The null tenant checks how an empty tid: term comes
        // out. The quote in entryId and the < in the category check escaping. extraEventAttributes
        // is a raw attribute string put into the event element.
        def event = new WidgetEvent(tenantId: 5821, extraCategories: ['a<b'], tenantsForCategories: ['123', null],
                typesForCategoriesWithoutPrefix: ['plain'], updated: new Date(0), entryId: 'e"1',
                extraEventAttributes: 'foo="bar"')
        def xml = event.toString()
        // Extra categories come first, then a tid: term for each tenant (null gives "tid:"), then
        // the types with no prefix.
        assertEquals(['a<b', 'tid:123', 'tid:', 'plain'], terms(xml))
        assertEquals('5821', eventAttribute(xml, 'tenantId'))
        assertEquals('bar', eventAttribute(xml, 'foo'))
        // Date(0) is written in ISO-8601 UTC with milliseconds.
        assertEquals('1970-01-01T00:00:00.000Z', xpather.getStringValue(xml, '/*/*[name()="atom:updated"]'))
        assertEquals('e"1', xpather.getStringValue(xml, '/*/*[name()="atom:id"]'))

        def json = new JsonSlurper().parseText(event.toJson()).entry
        assertEquals(['a<b', 'tid:123', 'tid:', 'plain'], json.category*.term)
        assertEquals('e"1', json.id)
        assertEquals('1970-01-01T00:00:00.000Z', json.updated)
        assertEquals('5821', json.content.event.tenantId)
        // In the JSON, disabled is the string "false", not a boolean.
        assertEquals('false', json.content.event.product.disabled)

        def bare = new JsonSlurper().parseText(new WidgetEvent().toJson()).entry
        // Unset categories, updated and id are left out of the JSON rather than written empty. A
        // tenantId of eight characters is still filled in.
        assertFalse(bare.containsKey('category') || bare.containsKey('updated') || bare.containsKey('id'))
        assertEquals(8, bare.content.event.tenantId.size())
    }

    @Test
    void widget3EventXml() {
        def xml = new Widget3Event(resourcesForCategories: ['r1'], typesForCategories: [null],
                published: new Date(1000), resourceType: 'BIG').toXml()
        // Resources get rid: and types get type:. A null type gives "type:", and the event type is
        // UPDATE when none is set.
        assertEquals(['rid:r1', 'type:'], terms(xml))
        assertEquals('UPDATE', eventAttribute(xml, 'type'))
        assertEquals('BIG', xpather.getStringValue(xml, "//*[name()='widget:product']/@resourceType"))
        assertEquals('1970-01-01T00:00:01.000Z', xpather.getStringValue(xml, '/*/*[name()="atom:published"]'))
    }

    @Test
    void userAccessEventXml() {
        def xml = new UserAccessEvent(outcome: 'failure', tenantId: '7', userName: 'u&me', regionsForCategories: ['ORD'],
                dataCentersForCategories: ['ORD1'], userNamesForCategories: ['u'], tenantsForCategories: ['7'],
                eventTime: new Date(0), reasonCode: 403).toXml()
        // The terms come out as tid, rgn, dc and username in that order, whatever order the
        // properties were given in.
        assertEquals(['tid:7', 'rgn:ORD', 'dc:ORD1', 'username:u'], terms(xml))
        assertEquals('failure', eventAttribute(xml, 'outcome'))
        assertEquals('1970-01-01T00:00:00.000Z', eventAttribute(xml, 'eventTime'))
        // The & in the user name must come back unescaped.
        assertEquals('u&me', xpather.getStringValue(xml, "//*[name()='ua:userName']"))
        assertEquals('403', xpather.getStringValue(xml, "//*[name()='cadf:reason']/@reasonCode"))
    }

    @Test
    void genericCADFEventXml() {
        def event = new GenericCADFEvent(tenantId: 5, extraCategories: ['x'])
        event.title = 'a<b'
        def xml = event.toString()
        // Extra categories again come ahead of the tid: term.
        assertEquals(['x', 'tid:5'], terms(xml))
        assertEquals('a<b', xpather.getStringValue(xml, '/*/*[name()="atom:title"]'))
        def content = new JsonSlurper().parseText(xpather.getStringValue(xml, '/*/*[name()="atom:content"]'))
        // The atom:content element holds JSON text, and its entry.id must equal the event's
        // eventId.
        assertEquals(event.eventId.toString(), content.entry.id)
    }
}
