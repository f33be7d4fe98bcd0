/*
 * HTTP DELETE request that, unlike HttpClient's plain delete, can carry an entity body.
 */
package com.dalvilio.feeds.test.framework.http

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase

/**
 * A DELETE request that can carry a message body.
 */
class EntityEnclosingDelete extends HttpEntityEnclosingRequestBase {

    @Override
    String getMethod() {
        return "DELETE"
    }
}
