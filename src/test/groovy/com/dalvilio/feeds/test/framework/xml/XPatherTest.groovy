/*
 * Runs XPather queries against a small fixed document: first-match strings, lists of node values,
 * and existence checks. It also checks that a document declaring an external entity is parsed
 * without that entity's text.
 */
package com.dalvilio.feeds.test.framework.xml

import org.junit.Test

import static org.junit.Assert.*

class XPatherTest {

    static final String XML = '<feed><entry id="1">one</entry><entry id="2">two</entry><empty/></feed>'

    XPather xpather = new XPather()

    @Test
    void queriesReadStringsNodeValuesAndExistence() {
        // With two matching entries, only the first one's text is returned.
        assertEquals('one', xpather.getStringValue(XML, '/feed/entry'))
        assertEquals('2', xpather.getStringValue(XML, '/feed/entry[2]/@id'))
        assertEquals(['one', 'two'], xpather.getNodeValues(XML, '//entry'))
        assertEquals([], xpather.getNodeValues(XML, '//missing'))
        // An element with no text gives a null entry, not an empty string.
        assertEquals([null], xpather.getNodeValues(XML, '/feed/empty'))
        assertTrue(xpather.nodeExists(XML, '/feed/empty'))
        assertFalse(xpather.nodeExists(XML, '/feed/missing'))
    }

    @Test
    void externalEntitiesAreNotResolved() {
        def secret = File.createTempFile('xpather', '.txt')
        secret.deleteOnExit()
        secret.text = 'secret'
        def xml = "<!DOCTYPE a [<!ENTITY e SYSTEM \"${secret.toURI()}\">]><a>x&e;</a>"
        // The temporary file holds text, but the result is only x, so the entity reference
        // expanded to nothing.
        assertEquals('x', xpather.getStringValue(xml, '/a'))
    }
}
