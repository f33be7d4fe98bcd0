/*
 * Times closures with PerformanceTester, with and without a label. Then cleanupSpec writes the
 * report into a temporary folder, and the sample attributes are read back with XPath.
 */
package com.dalvilio.feeds.test.framework.perf

import com.dalvilio.feeds.test.framework.xml.XPather
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class PerformanceTesterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder()

    // JUnit makes a new instance for each test, so samples from one test never reach another
    // test's report.
    PerformanceTester tester = new PerformanceTester('PerfSpec')
    XPather xpather = new XPather()

    String writeReport() {
        // The output folder must be set before cleanupSpec, which writes PerfSpec.jtl.xml there.
        tester.outputFolder = folder.root.path
        tester.cleanupSpec()
        new File(folder.root, 'PerfSpec.jtl.xml').text
    }

    @Test
    void bothTimeFormsAreReported() {
        def labelled = tester.time('Request 1') { TimingResult result ->
            result.responseCode = '201'
            result.bytes = 39
        }
        assertEquals('Request 1', labelled.label)
        assertTrue(labelled.success)
        assertTrue(labelled.end >= labelled.start)

        // Without a label, the sample is labelled with the calling class name, a dot, and a source
        // position naming the file and line.
        def unlabelled = tester.time { }
        assertTrue(unlabelled.label, unlabelled.label.startsWith(PerformanceTesterTest.name + "."))
        assertTrue(unlabelled.label.contains('(PerformanceTesterTest.groovy:'))

        def report = writeReport()
        assertEquals(['Request 1', unlabelled.label], xpather.getNodeValues(report, '/testResults/sample/@lb'))
        // If no response code was set, rc defaults to OK. The by attribute is written only when
        // bytes were set.
        assertEquals(['201', 'OK'], xpather.getNodeValues(report, '/testResults/sample/@rc'))
        assertEquals('39', xpather.getStringValue(report, '/testResults/sample[1]/@by'))
        assertFalse(xpather.nodeExists(report, '/testResults/sample[2]/@by'))
    }

    @Test
    void failingClosureIsRethrownAndReported() {
        def thrown = assertThrows(IllegalStateException) { tester.time('bad') { throw new IllegalStateException('<boom>') } }
        assertEquals('<boom>', thrown.message)

        def report = writeReport()
        assertEquals('false', xpather.getStringValue(report, '/testResults/sample/@s'))
        // A failing closure is recorded with s false and the exception's toString as rc, here
        // "java.lang.IllegalStateException: <boom>", so the angle brackets must survive the XML.
        assertEquals(thrown.toString(), xpather.getStringValue(report, '/testResults/sample/@rc'))
    }
}
