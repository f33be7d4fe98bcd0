package com.dalvilio.feeds.test.framework.http

import groovy.time.TimeCategory
import java.text.SimpleDateFormat
import java.nio.charset.Charset
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import org.apache.http.client.HttpClient
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpOptions
import org.apache.http.client.methods.HttpPost
import org.apache.http.client.methods.HttpPut
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.conn.ssl.AllowAllHostnameVerifier
import org.apache.http.conn.ssl.SSLConnectionSocketFactory
import org.apache.http.conn.ssl.SSLContexts
import org.apache.http.conn.ssl.TrustStrategy
import org.apache.http.entity.StringEntity
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.util.EntityUtils
import org.rackspace.deproxy.Header
import org.rackspace.deproxy.HeaderCollection
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SimpleHttpClient {

    static def httpClientBuilder

    static {
        //Set up ability to interact with https endpoints with no regard to certificate validity
        def sslContext = SSLContexts.custom().loadTrustMaterial(null, new TrustStrategy() {
            @Override
            boolean isTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                return true
            }
        }).useTLS().build()

        httpClientBuilder = HttpClientBuilder.create()
        httpClientBuilder.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, new AllowAllHostnameVerifier()))
    }
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleHttpClient.class)
    SimpleDateFormat retryAfterHeaderFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)

    /**
     * @param retryOn429 - if set to true, will automatically retry after the number of seconds specified by the Retry-After header
     */
    Response makeRequest(HttpUriRequest httpMethod, Map requestHeaders, boolean retryOn429 = true, int maxRetries = 5) {
        return makeRequest(httpMethod, new HeaderCollection(requestHeaders), retryOn429, maxRetries)
    }

    /**
     * @param retryOn429 - if set to true, will automatically retry after the number of seconds specified by the Retry-After header
     */
    Response makeRequest(HttpUriRequest httpMethod, HeaderCollection requestHeaders, boolean retryOn429 = true, int maxRetries = 5) {
        HttpClient client = null
        def response = null
        try {
            client = httpClientBuilder.build()
            requestHeaders.each { Header header ->
                httpMethod.addHeader(header.name, header.value)
            }

            def httpResponse = null
            int retries = 0

            do {
                //go make the request
                httpResponse = client.execute(httpMethod)

                if (retryOn429
                        && httpResponse.statusLine.statusCode == 429
                        && retries < maxRetries)
                {
                    //if status code is 429 and retryOn429 is enabled, and we haven't already exceeded maxRetries, then wait until Retry-After
                    ++retries
                    // release the connection, or the client's pool runs dry after two retries
                    EntityUtils.consumeQuietly(httpResponse.entity)

                    //first, let's see how long we should wait, default to one second as long as it's not before now
                    Date now = new Date()
                    int waitTimeMillis = 1000
                    def retryAfter = httpResponse.getFirstHeader("Retry-After")
                    if (retryAfter != null) {
                        //compute the delta, add an extra half second, and then make sure it's a positive number before attempting to sleep
                        Date d = retryAfter.value.isInteger() ? new Date(now.time + retryAfter.value.toInteger() * 1000L) : retryAfterHeaderFormat.parse(retryAfter.value)
                        def delta = TimeCategory.minus(d, now).toMilliseconds() + 500
                        if (delta > waitTimeMillis) {
                            //seems the retryAfter is more than one second in the future, so wait until then
                            waitTimeMillis = delta
                        } else {
                            LOGGER.debug("Retry-After: ${retryAfter.value}")
                            LOGGER.debug("Now:         ${now}")
                        }
                    }
                    LOGGER.warn("Got a 429 response. Will retry in ${waitTimeMillis} ms.")

                    //sleep
                    sleep(waitTimeMillis)
                } else {
                    break
                }
            } while (true)

            //convert the apache response to our response format
            response = new Response(httpResponse.statusLine.statusCode)

            // Read the response body and convert it to a string
            if(httpResponse.entity) {
                response.body = httpResponse.entity.content.getText().trim()
            }

            httpResponse.getAllHeaders().each { h ->
                response.headers.add(h.name, h.value)
            }
        } finally {
            if(client != null && client.getConnectionManager() != null) {
                client.getConnectionManager().shutdown()
            }
        }

        return response
    }

    Response doGet(String path, Map headers = new HashMap(), boolean retryOn429 = true) {
        HttpGet httpGet = new HttpGet(path)
        return makeRequest(httpGet, headers, retryOn429)
    }

    Response doOptions(String path, Map headers = new HashMap(), boolean retryOn429 = true) {
        HttpOptions httpOptions = new HttpOptions(path)
        return makeRequest(httpOptions, headers, retryOn429)
    }

    Response doPut(String path, Map headers, String payload, boolean retryOn429 = true) {
        HttpPut httpPut = new HttpPut(path)
        if(payload) {
            httpPut.setEntity(new StringEntity(payload, Charset.forName("UTF-8")))
        }
        return makeRequest(httpPut, headers, retryOn429)
    }

    Response doDelete(String path, Map headers, String payload, boolean retryOn429 = true) {
        EntityEnclosingDelete httpDelete = new EntityEnclosingDelete()
        httpDelete.setURI(URI.create(path))
        if(payload) {
            httpDelete.setEntity(new StringEntity(payload, Charset.forName("UTF-8")))
        }
        return makeRequest(httpDelete, headers, retryOn429)
    }

    /**
     * @param retryOn429 - if set to true, will automatically retry after the number of seconds specified by the Retry-After header
     */
    Response doPost(String path, Map headers, String payload, boolean retryOn429 = true) {
        return doPost(path, new HeaderCollection(headers), payload, retryOn429)
    }

    /**
     * @param retryOn429 - if set to true, will automatically retry after the number of seconds specified by the Retry-After header
     */
    Response doPost(String path, HeaderCollection headers, String payload, boolean retryOn429 = true) {
        HttpPost httpPost = new HttpPost(path)
        if(payload) {
            httpPost.setEntity(new StringEntity(payload, Charset.forName("UTF-8")))
        }
        return makeRequest(httpPost, headers, retryOn429)
    }
}
