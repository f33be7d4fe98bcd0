/*
 * Loads property text through XEncryptableProperties. It checks that system properties override
 * file values, that ${name} references are substituted, and that comma lists are split. It also
 * checks that ENC(...) values are decrypted only when a password is given.
 */
package com.dalvilio.feeds.test.framework.properties

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor
import org.junit.After
import org.junit.Test

import static org.junit.Assert.*

class XEncryptablePropertiesTest {

    // url refers to port, which is defined after it. names has uneven spaces around its commas,
    // which getList must trim.
    static final String TEXT = '''
        host = localhost
        url = https://${host}:${port}/feeds
        port = 8080
        names = a , b,c
    '''

    @After
    void clearSystemProperties() {
        // System properties are shared by the whole JVM, so they are cleared after each test.
        System.clearProperty('port')
        System.clearProperty('host')
    }

    XEncryptableProperties load(Map params = [:], String text = TEXT) {
        def props = new XEncryptableProperties(params)
        // ISO-8859-1 is the encoding that Properties.load(InputStream) reads.
        props.load(new ByteArrayInputStream(text.getBytes('ISO-8859-1')))
        props
    }

    @Test
    void systemPropertiesOverrideAndSubstitute() {
        System.setProperty('port', '9090')
        System.setProperty('host', '')
        def props = load()
        // Trace: the system port 9090 replaces the file's 8080. The empty system host does not
        // replace localhost.
        assertEquals('https://localhost:9090/feeds', props.get('url'))
        assertEquals(['a', 'b', 'c'], props.getList('names'))
        assertNull(props.getList('missing'))
        assertEquals('https://${host}:${port}/feeds', load(substituteVariables: false).getProperty('url'))
    }

    @Test
    void encryptedValuesAreDecryptedWithThePassword() {
        def encryptor = new StandardPBEStringEncryptor()
        encryptor.password = 'secret'
        // The dollar sign is added separately so that Groovy does not interpolate ${apiKey.
        def text = "apiKey = ENC(${encryptor.encrypt('key-123')})\nheader = key ${'$'}{apiKey}"
        def props = load([passwordForEncryptor: 'secret'], text)
        assertEquals('key-123', props.getProperty('apiKey'))
        // The reference resolves to the decrypted value, not to the ENC(...) text.
        assertEquals('key key-123', props.getProperty('header'))
        assertEquals(['apiKey', 'header'] as Set, props.stringPropertyNames())
        // With no password the encrypted text is returned as it stands.
        assertTrue(load([:], text).getProperty('apiKey').startsWith('ENC('))
    }
}
