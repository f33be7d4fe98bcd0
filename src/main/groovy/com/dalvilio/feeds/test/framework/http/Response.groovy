/*
 * Holds a response's status code, headers and body, normalizing absent or non-text inputs when
 * constructed.
 */
package com.dalvilio.feeds.test.framework.http

import org.rackspace.deproxy.HeaderCollection

/**
 * An HTTP response with a status code, headers and a body.
 */
class Response {

    int code
    HeaderCollection headers
    def body

    Response(code, headers=null, body=null) {
        this.code = code
        if (headers == null) {
            // Absent headers become an empty map, so HeaderCollection is never given null.
            headers = [:]
        }
        if (body == null) {
            body = ''
        } else if (body instanceof byte[] || body instanceof String) {
            // raw bytes and strings are kept unchanged
        } else {
            // Other objects become trimmed text, e.g. a builder holding ' ok ' gives 'ok'.
            body = body.toString().trim()
        }
        this.headers = new HeaderCollection(headers)
        this.body = body
    }

    String toString() {
        return sprintf('Response(code=%s, headers=%s, body=%s)', code, headers, body)
    }
}
