/*
 * Stand-in for the identity service, which this machine lacks: a small HTTPS server on this
 * machine that answers API-key logins and impersonation requests with token XML, for AuthToken.
 * Its certificate is self-signed, made with the JDK's keytool on start.
 */
package identity

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import groovy.json.JsonSlurper
import org.apache.commons.lang3.StringEscapeUtils

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap

class IdentityServer {

    /**
     * name -> [apiKey, tenantId, roles: [[name, tenantId]]]
     */
    Map users = [:]
    Set<String> issuedTokens = ConcurrentHashMap.newKeySet()
    HttpsServer server

    /**
     * Each line: name apiKey tenantId role[=tenantId],role...; lines starting with # are skipped.
     */
    static Map readUsers(String text) {
        def users = [:]
        text.eachLine { line ->
            def parts = line.trim().split(/\s+/)
            if (parts.length < 4 || parts[0].startsWith('#')) {
                return
            }
            def roles = parts[3].split(',').collect { role ->
                def nameAndTenant = role.split('=', 2)
                [name: nameAndTenant[0], tenantId: nameAndTenant.length > 1 ? nameAndTenant[1] : null]
            }
            users[parts[0]] = [apiKey: parts[1], tenantId: parts[2], roles: roles]
        }
        return users
    }

    IdentityServer(Map users, int port = 0) {
        this.users = users
        server = HttpsServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
        server.httpsConfigurator = new HttpsConfigurator(selfSignedContext())
        server.createContext('/') { HttpExchange exchange -> handle(exchange) }
        server.start()
    }

    int getPort() {
        return server.address.port
    }

    void stop() {
        server.stop(0)
    }

    private static SSLContext selfSignedContext() {
        def file = File.createTempFile('identity', '.p12')
        file.delete()
        file.deleteOnExit()
        def password = UUID.randomUUID().toString()
        def keytool = "${System.getProperty('java.home')}/bin/keytool"
        def process = [keytool, '-genkeypair', '-alias', 'identity', '-keyalg', 'RSA', '-keysize', '2048',
                       '-dname', 'CN=localhost', '-validity', '2', '-storetype', 'PKCS12',
                       '-keystore', file.path, '-storepass', password, '-keypass', password].execute()
        process.consumeProcessOutput()
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed to make a keystore")
        }
        def keyStore = KeyStore.getInstance('PKCS12')
        file.withInputStream { keyStore.load(it, password.toCharArray()) }
        def keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.defaultAlgorithm)
        keyManagers.init(keyStore, password.toCharArray())
        def context = SSLContext.getInstance('TLS')
        context.init(keyManagers.keyManagers, null, null)
        return context
    }

    private void handle(HttpExchange exchange) {
        int code
        String body = ''
        try {
            def auth = new JsonSlurper().parseText(exchange.requestBody.text)
            def credentials = auth?.auth?.get('RAX-KSKEY:apiKeyCredentials')
            def impersonation = auth?.get('RAX-AUTH:impersonation')
            if (exchange.requestMethod != 'POST') {
                code = 405
            } else if (credentials) {
                def user = users[credentials.username]
                if (user != null && user.apiKey == credentials.apiKey) {
                    code = 200
                    body = accessXml(user)
                } else {
                    code = 401
                }
            } else if (impersonation) {
                def user = users[impersonation.user?.username]
                if (!issuedTokens.contains(exchange.requestHeaders.getFirst('X-Auth-Token'))) {
                    code = 401
                } else if (user == null) {
                    code = 404
                } else {
                    code = 200
                    body = accessXml(user)
                }
            } else {
                code = 400
            }
        } catch (Exception ignored) {
            code = 400
        }
        def bytes = body.getBytes('UTF-8')
        exchange.responseHeaders.add('Content-Type', 'application/xml')
        exchange.sendResponseHeaders(code, bytes.length ?: -1)
        exchange.responseBody.withStream { it.write(bytes) }
    }

    private String accessXml(Map user) {
        def token = UUID.randomUUID().toString()
        // Tokens here are random UUIDs that stay valid until the server stops, and the token
        // element carries no expiry, whereas tokens from the real identity service expire.
        issuedTokens.add(token)
        def roles = user.roles.collect { role ->
            def tenant = role.tenantId == null ? '' : " tenantId=\"${escape(role.tenantId)}\""
            "<role name=\"${escape(role.name)}\"${tenant}/>"
        }.join('')
        return "<access><token id=\"${token}\"><tenant id=\"${escape(user.tenantId)}\"/></token>" +
                "<user><roles>${roles}</roles></user></access>"
    }

    private static String escape(String s) {
        return StringEscapeUtils.escapeXml10(s)
    }

    /**
     * Arguments: port (0 = any free port) and the users file.
     */
    static void main(String[] args) {
        int port = args.length > 0 ? args[0] as int : 0
        def usersFile = new File(args.length > 1 ? args[1] : 'stubs/identity/users.txt')
        def identity = new IdentityServer(readUsers(usersFile.text), port)
        println "Identity stand-in listening on https://localhost:${identity.port}/"
        Thread.currentThread().join()
    }
}
