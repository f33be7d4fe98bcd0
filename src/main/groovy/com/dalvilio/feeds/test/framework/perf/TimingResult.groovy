/*
 * Holds one test iteration's timing, outcome and response details as plain Groovy properties.
 */
package com.dalvilio.feeds.test.framework.perf

/**
 * Data object to hold the result of a single Performance test iteration.
 */
class TimingResult {

    String label
    long start
    long end
    String threadName

    Exception exception
    /**
     * Boxed Boolean, so it stays null until an outcome is set.
     */
    Boolean success
    String responseCode
    String responseMessage
    String dataType

    int bytes
    int successCount
    int errorCount
}
