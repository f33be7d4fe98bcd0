/*
 * Tests SimpleHttpClient against a JDK HttpServer that is started once for the class on a free
 * loopback port. An echo context sends back the method, the X-Test header and the body of each
 * request. A throttling context answers 429 with Retry-After until its static counter passes
 * three. The last test builds Response objects directly to check how they normalize body and
 * headers.
 */
package com.dalvilio.feeds.test.framework.http

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import java.text.SimpleDateFormat

import static org.junit.Assert.*

class SimpleHttpClientTest {

    static HttpServer server
    static String base
    // This counter is shared by the server thread and the tests, so the throttling test resets it
    // before use.
    static int throttled
    SimpleHttpClient client = new SimpleHttpClient()

    static void reply(HttpExchange exchange, int code, String body) {
        def bytes = body.getBytes('UTF-8')
        // The JDK server reads a length of 0 as a chunked body of unknown size, so an empty reply
        // passes -1, which means no body at all.
        exchange.sendResponseHeaders(code, bytes.length ?: -1)
        exchange.responseBody.withStream { it.write(bytes) }
    }

    @BeforeClass
    static void startServer() {
        server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)
        // Answers with the method, the X-Test header and the request body.
        server.createContext('/echo') { HttpExchange exchange ->
            exchange.responseHeaders.add('X-Echo', 'yes')
            // The spaces around the echo show that the client trims the body it returns. For GET
            // the reply is " GET h  " (the request body is empty), and the client yields "GET h".
            reply(exchange, 200, " ${exchange.requestMethod} ${exchange.requestHeaders.getFirst('X-Test')} ${exchange.requestBody.text} ")
        }
        // Throttles the first three requests, with a body, then lets one through; the second one's
        // Retry-After gives seconds, the others a date.
        server.createContext('/throttled') { HttpExchange exchange ->
            if (throttled++ < 3) {
                def format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                // The counter has already been incremented here, so only the second throttled
                // request gets delta seconds. The first and third get an HTTP date one second
                // ahead, in the RFC 1123 pattern.
                exchange.responseHeaders.add('Retry-After', throttled == 2 ? '1' : format.format(new Date(System.currentTimeMillis() + 1000)))
                reply(exchange, 429, 'slow down')
            } else {
                reply(exchange, 200, 'done')
            }
        }
        server.start()
        base = "http://localhost:${server.address.port}"
    }

    @AfterClass
    static void stopServer() {
        server.stop(0)
    }

    @Test
    void eachMethodSendsHeadersAndBody() {
        def headers = ['X-Test': 'h']
        assertEquals('GET h', client.doGet("$base/echo", headers).body)
        assertEquals('OPTIONS h', client.doOptions("$base/echo", headers).body)
        assertEquals('PUT h put-body', client.doPut("$base/echo", headers, 'put-body').body)
        assertEquals('DELETE h delete-body', client.doDelete("$base/echo", headers, 'delete-body').body)
        def response = client.doPost("$base/echo", headers, 'post-body')
        assertEquals(200, response.code)
        assertEquals('POST h post-body', response.body)
        // The JDK server normalizes header names to an initial capital and lower case after that,
        // so X-Echo arrives as X-echo.
        assertTrue(response.headers.any { it.name == 'X-echo' && it.value == 'yes' })
    }

    @Test(timeout = 20000L)
    void throttledRequestIsRetriedAfterRetryAfter() {
        throttled = 0
        // Trace: this call disables retries and takes the first 429 (counter 1). The retrying call
        // below then meets 429s at counts 2 and 3 and gets 200 at count 4, waiting about a second
        // before each retry.
        assertEquals(429, client.doGet("$base/throttled", [:], false).code)
        def response = client.doGet("$base/throttled")
        assertEquals(200, response.code)
        assertEquals('done', response.body)
        assertEquals(4, throttled)
    }

    @Test
    void responseNormalizesHeadersAndBody() {
        // A response built from a code alone has an empty body rather than null, and no headers.
        def empty = new Response(204)
        assertEquals('', empty.body)
        assertFalse(empty.headers.iterator().hasNext())
        // A StringBuilder body is trimmed, but a String body is kept as given, spaces included.
        assertEquals('ok', new Response(200, ['A': 'b'], new StringBuilder(' ok ')).body)
        assertEquals(' raw ', new Response(200, [:], ' raw ').body)
        assertEquals('Response(code=200, headers=[A: b], body=x)', new Response(200, ['A': 'b'], 'x').toString())
    }
}
