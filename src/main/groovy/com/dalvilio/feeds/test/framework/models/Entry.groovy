/*
 * Models a feed entry's id, timestamps and extra categories, plus UTC date formatting.
 */
package com.dalvilio.feeds.test.framework.models

import java.text.SimpleDateFormat

class Entry{

    def entryId
    def updated
    def published
    List extraCategories

    static String formatDate(Date date) {
        def timeFormat = "yyyy-MM-dd\'T\'HH:mm:ss.SSS\'Z\'"
        def format = new SimpleDateFormat(timeFormat)
        // Forces UTC so the literal Z suffix holds.
        format.setTimeZone(TimeZone.getTimeZone("UTC"))
        return format.format(date)
    }
}
