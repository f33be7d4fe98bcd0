package com.dalvilio.feeds.test.framework.auth

import identity.IdentityServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.*

class AuthTokenTest {

    static IdentityServer identity
    static String url
    static AuthToken auth = AuthToken.singleton

    @BeforeClass
    static void startIdentity() {
        // Every user needs four fields. A role written as name=tenant gives that role a tenant,
        // which is how admin gets the alternate tenant Nast_100. A bare role name gets no tenant.
        identity = new IdentityServer(IdentityServer.readUsers('''
            # name apiKey tenantId roles
            admin adminKey 100 cloudfeeds:service-admin,object-store:default=Nast_100
            observer observerKey 200 observer
            plain plainKey 300 compute:default
        '''))
        url = "localhost:${identity.port}/v2.0/tokens"
    }

    @AfterClass
    static void stopIdentity() {
        identity.stop()
    }

    @Test
    void loginReadsTokenTenantAndRoles() {
        def role = auth.getAuthTokenRole(url, 'admin', 'adminKey')
        assertTrue(identity.issuedTokens.contains(role.token))
        assertEquals('100', role.tenant)
        assertEquals(['cloudfeeds:service-admin', 'object-store:default'] as Set, role.roleSet)
        assertEquals(['Nast_100'], role.alternateTenants)
        assertTrue(role.isAdmin())
        assertTrue(auth.getAuthTokenRole(url, 'observer', 'observerKey').isObserver())
        // The user plain holds only compute:default, which matches neither the admin roles nor
        // observer.
        assertTrue(auth.getAuthTokenRole(url, 'plain', 'plainKey').isNotAllowed())
    }

    @Test
    void wrongKeyFailsAfterRetries() {
        def ex = assertThrows(Exception) { auth.getAuthTokenRole(url, 'admin', 'wrongKey') }
        assertTrue(ex.message.startsWith('Failed auth call: 401'))
    }

    @Test
    void impersonationByKeyAndByToken() {
        def impersonated = auth.getImpersonationToken(url, 'admin', 'adminKey', 'observer')
        assertEquals('200', impersonated.tenant)
        assertTrue(impersonated.isObserver())

        def adminToken = auth.getAuthTokenRole(url, 'admin', 'adminKey').token
        def byToken = auth.getImpersonationToken("https://$url", adminToken, 'plain')
        assertEquals('300', byToken.tenant)
        assertNotEquals(adminToken, byToken.token)
    }

    @Test
    void impersonationWithUnissuedTokenFails() {
        // The 401 reply has no body, so reading it as token XML throws.
        assertThrows(Exception) { auth.getImpersonationToken("https://$url", 'never-issued', 'plain') }
    }
}
