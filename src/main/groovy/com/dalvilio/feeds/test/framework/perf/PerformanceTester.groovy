/*
 * Times closures and writes the timings as a JMeter-style JTL XML report. Each call to time() runs
 * a closure, records start and end times, thread, outcome and any exception in a TimingResult, and
 * adds it to a shared queue. The label-less time() builds its label from the calling stack frame
 * and the current JUnit test name. cleanupSpec() then writes every queued result, in insertion
 * order, to one file named after the class.
 */
package com.dalvilio.feeds.test.framework.perf

import org.apache.commons.lang3.StringEscapeUtils
import org.codehaus.groovy.runtime.StackTraceUtils
import org.junit.Rule
import org.junit.rules.TestName

import java.util.concurrent.ConcurrentLinkedQueue

public class PerformanceTester {
    /**
     * A concurrent queue, so time() can be called from several threads at once without losing
     * results.
     */
    ConcurrentLinkedQueue<TimingResult> _performanceTestResults = []

    @Rule
    protected TestName _currentlyRunningTestMethodName = new TestName()

    String className

    String outputFolder = "target/perftests"

    PerformanceTester(String className) {
        this.className = className
    }

    TimingResult time(String label, Closure action) {
        TimingResult result = new TimingResult(label: label)
        result.start = System.currentTimeMillis()
        try {
            // A one-parameter closure receives the result so it can fill in fields such as
            // responseCode, bytes or success; any other closure is called with no arguments.
            if (action.maximumNumberOfParameters == 1) {
                action.call(result)
            } else {
                action.call()
            }
        } catch (Exception ex) {
            result.exception = ex
            result.success = false

            // The exception is rethrown to the caller, but the finally block still stamps the end
            // time and queues the result, so failed runs appear in the report.
            throw ex
        } finally {
            result.end = System.currentTimeMillis()
            // A thread name set by the closure is kept; otherwise the current thread's name is
            // used.
            result.threadName = result.threadName ?: Thread.currentThread().name
            // Null here means neither the catch block nor the closure set an outcome, so the run
            // counts as a success.
            if (result.success == null) {
                result.success = true
            }

            _performanceTestResults.add(result)
        }

        result
    }

    TimingResult time(Closure action) {

        StackTraceElement info = getCallingMethod()

        def label = "${info.className}.${_currentlyRunningTestMethodName.methodName}(${info.fileName}:${info.lineNumber})"
        return time(label, action)
    }

    // Returns the first frame that follows the framework's time() call and is neither Spock's nor
    // Groovy's generated PerformanceTester$time call site
    StackTraceElement getCallingMethod() {
        // sanitize removes Groovy runtime frames, though not generated call-site classes, which
        // the loop below skips.
        def ex = StackTraceUtils.sanitize(new Exception())

        boolean foundFramework = false
        for (frame in ex.stackTrace) {
            if (!foundFramework) {
                if (frame.className == PerformanceTester.name && frame.methodName == "time") {
                    foundFramework = true
                }
            } else {
                if (!frame.className.startsWith("org.spockframework") && !frame.className.startsWith(PerformanceTester.name + '$')) {
                    return frame
                }
            }
        }

        return null
    }

    def cleanupSpec() {

        def filename = "${outputFolder}/${className}.jtl.xml"

        def outputFolderFile = new File(outputFolder)
        // The folder is created if absent, and withPrintWriter replaces any earlier report with
        // the same name.
        outputFolderFile.mkdirs()

        def file = new File(filename)
        file.withPrintWriter { writer ->
            writer.println('<?xml version="1.0" encoding="UTF-8"?>')
            writer.println('<testResults version="1.2">')

            for (result in _performanceTestResults) {
                String responseCode = null
                // The response code comes from the result if set, then from the exception text,
                // and otherwise is "OK".
                if (result.responseCode) {
                    responseCode = result.responseCode
                } else if (result.exception) {
                    responseCode = result.exception.toString()
                } else {
                    responseCode = "OK"
                }

                // time() always sets success, so the exception fallback only matters when success
                // is still null.
                boolean success = false
                if (result.success != null) {
                    success = result.success
                } else if (result.exception) {
                    success = false
                } else {
                    success = true
                }

                // <sample t="688" lt="687" ts="1405544378198" s="true" lb="Request 1" rc="200" rm="OK" tn="Thread Group 1-1" dt="text" by="39354"/>
                writer.print('    <sample')
                writer.print(" ts=\"${result.start}\"")
                // Elapsed milliseconds; start 1000 and end 1688 give t="688".
                writer.print(" t=\"${result.end - result.start}\"")
                // Free-text values are escaped so quotes and angle brackets cannot break the
                // attribute syntax.
                writer.print(" rc=\"${StringEscapeUtils.escapeXml10(responseCode)}\"")
                writer.print(" s=\"${success}\"")
                writer.print(" lb=\"${StringEscapeUtils.escapeXml10(result.label)}\"")
                if (result.threadName) {
                    writer.print(" tn=\"${StringEscapeUtils.escapeXml10(result.threadName)}\"")
                }
                if (result.responseMessage) {
                    writer.print(" rm=\"${StringEscapeUtils.escapeXml10(result.responseMessage)}\"")
                }
                if (result.dataType) {
                    writer.print(" dt=\"${StringEscapeUtils.escapeXml10(result.dataType)}\"")
                }
                // Counts are written only when positive, so a zero leaves the attribute out.
                if (result.bytes > 0) {
                    writer.print(" by=\"${result.bytes}\"")
                }
                if (result.successCount > 0) {
                    writer.print(" sc=\"${result.successCount}\"")
                }
                if (result.errorCount > 0) {
                    writer.print(" ec=\"${result.errorCount}\"")
                }
                writer.println(' />')
            }

            writer.println('</testResults>')
        }
    }
}
