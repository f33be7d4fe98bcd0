/*
 * Adds usage-event fields to an entry, with defaults for type, version, data center, region and a
 * fixed time window, plus random tenant and user names.
 */
package com.dalvilio.feeds.test.framework.models

class Event extends Entry{

    def eventVersion =1
    def eventId
    def eventType = "USAGE"
    def tenantId
    def resourceId
    def type
    def dataCenter = "DFW1"
    def region = "DFW"
    def eventTime
    def startTime = "2012-03-12T11:51:11Z"
    def endTime= "2012-03-12T15:51:11Z"
    def extraEventAttributes

    /**
    * Generates a random 8 character string for a tenant id.
    */
    static String randomTenantId(){
        // Eight hex digits, since the UUID's first hyphen falls at index eight.
        return UUID.randomUUID().toString().substring(0,8)
    }

    /**
    * Generates a random user name: "user_" followed by 8 random characters.
    */
    static  String randomUserName(){
        return "user_"+UUID.randomUUID().toString().substring(0,8)
    }
}
