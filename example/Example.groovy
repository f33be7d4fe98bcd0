/*
 * The library's start: reads example/example.properties, starts the identity stand-in, logs in and
 * impersonates through AuthToken, makes a request of its own with SimpleHttpClient, times each
 * call with PerformanceTester and writes the report, then prints a WidgetEvent as XML and JSON.
 */
import com.dalvilio.feeds.test.framework.auth.AuthToken
import com.dalvilio.feeds.test.framework.auth.TokenRole
import com.dalvilio.feeds.test.framework.http.Response
import com.dalvilio.feeds.test.framework.http.SimpleHttpClient
import com.dalvilio.feeds.test.framework.models.WidgetEvent
import com.dalvilio.feeds.test.framework.perf.PerformanceTester
import com.dalvilio.feeds.test.framework.perf.TimingResult
import com.dalvilio.feeds.test.framework.properties.XEncryptableProperties
import identity.IdentityServer

def props = new XEncryptableProperties()
new File('example/example.properties').withInputStream { props.load(it) }

def identity = new IdentityServer(IdentityServer.readUsers(new File(props.get('identity.users')).text))
System.setProperty('identity.port', identity.port as String)
def url = props.get('identity.url')
def tester = new PerformanceTester('Example')
try {
    TokenRole login
    tester.time('login') {
        login = AuthToken.singleton.getAuthTokenRole(url, props.get('identity.user'), props.get('identity.apiKey'))
    }
    println "Logged in as ${props.get('identity.user')}: token ${login.token}, tenant ${login.tenant}, ${login.userType}"

    TokenRole impersonated
    tester.time {
        impersonated = AuthToken.singleton.getImpersonationToken(url, props.get('identity.user'),
                props.get('identity.apiKey'), props.get('identity.impersonated'))
    }
    println "Impersonated ${props.get('identity.impersonated')}: token ${impersonated.token}, tenant ${impersonated.tenant}, ${impersonated.userType}"

    Response response
    tester.time('unknown user') { TimingResult result ->
        response = new SimpleHttpClient().doPost("https://$url", ['Content-type': 'application/json'],
                '{"auth": {"RAX-KSKEY:apiKeyCredentials": {"username": "nobody", "apiKey": "none"}}}')
        result.responseCode = response.code
        result.success = response.code == 401
    }
    println "Login of an unknown user: HTTP ${response.code}"

    tester.cleanupSpec()
    println "Timings written to ${tester.outputFolder}/Example.jtl.xml"

    def event = new WidgetEvent(tenantId: login.tenant, tenantsForCategories: [login.tenant])
    println event.toXml()
    println event.toJson()
} finally {
    identity.stop()
}
