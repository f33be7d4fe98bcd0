/*
 * Obtains identity tokens over HTTP by posting JSON credentials and turning each response body
 * into a TokenRole. An API-key login retries on non-2xx status, and impersonation first logs in
 * the impersonator that way, then posts an impersonation request carrying the resulting token.
 */
package com.dalvilio.feeds.test.framework.auth

import com.dalvilio.feeds.test.framework.http.SimpleHttpClient

/**
 * Service client for interacting with Auth
 */
class AuthToken {

    /**
     * Shared instance, since the constructor is private.
     */
    static singleton = new AuthToken()

    private AuthToken() {
    }

    /**
     * get a token for the given user based on user's api key
     * @param url
     * @param user
     * @param apiKey
     */
    public TokenRole getAuthTokenRole(String url, String user, String apiKey) {
        def httpClient = new SimpleHttpClient()
        def requestBody =
        "{ \"auth\":{ \"RAX-KSKEY:apiKeyCredentials\":{ \"username\":\"$user\", \"apiKey\":\"$apiKey\" } } }"
        def resp = null
        int i = 0
        // retry up to 5 times, waiting a second between failed attempts
        for(i=0;i<5;i++) {
            // The scheme is added here, so url must be a bare host and path.
            resp = httpClient.doPost("https://$url", headerMap, requestBody, false)
            // Any status outside 200–299 counts as a failure and waits one second before the next
            // try.
            if(resp.code>=300 || resp.code<200) {
                sleep(1000)
            }else {
                break
            }
        }
        // i only reaches 5 when no attempt broke out, so the last failed response is reported.
        if(i>=5 && (resp.code>=300 || resp.code<200)) {
            throw new Exception("Failed auth call: " + resp.getCode() + "\n" + resp.body)
        }
        return TokenRole.createFromIdentityTokenResponse(resp.body)
    }

    /**
     * Get an impersonation token for the given user.  This operates by first
     * getting a token for the impersonator and then using it to impersonate the user.
     * @param url
     * @param impersonator
     * @param impersonatorKey
     * @param impersonated
     */
    public TokenRole getImpersonationToken(String url, String impersonator, String impersonatorKey, String impersonated) {
        def impersonatorToken = getAuthTokenRole(url,impersonator, impersonatorKey)
        return getImpersonationToken("https://$url", impersonatorToken.token, impersonated)
    }

    public TokenRole getImpersonationToken(String url, String impersonatorToken, String impersonated) {
        def requestHeaderMap = ["X-Auth-Token": impersonatorToken]
        // The shared headers are added after the token header.
        requestHeaderMap.putAll(headerMap)
        def httpClient = new SimpleHttpClient()
        // stripMargin drops leading whitespace up to each bar; the request asks for a token
        // lasting 10800 seconds.
        def requestBody = """{
            |"RAX-AUTH:impersonation": {
            |"user": {
            |      "username": "$impersonated"
            |},
            |"expire-in-seconds": 10800
            }
        }""".stripMargin()

        // url is used as given, with no scheme added.
        def response = httpClient.doPost("${url}", requestHeaderMap, requestBody, false)

        return TokenRole.createFromIdentityTokenResponse(response.body)
    }

    /**
     * Both requests send JSON bodies and ask for XML replies.
     */
    private def headerMap = ['Accept': 'application/xml', 'Content-type': 'application/json']
}
