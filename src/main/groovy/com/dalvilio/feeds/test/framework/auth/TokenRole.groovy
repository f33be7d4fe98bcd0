/*
 * Builds a token-and-roles holder from an identity token XML response and sorts the caller into
 * admin, observer or not-allowed by role name. Each boolean check recomputes the type from
 * roleSet.
 */
package com.dalvilio.feeds.test.framework.auth

import com.dalvilio.feeds.test.framework.xml.XPather

class TokenRole {
    def label
    def token
    def roleSet = new HashSet()
    def tenant
    def alternateTenants = []
    String serviceCatalogXml


    /**
     * Pulls the token id, every role name and the token's tenant out of the XML by XPath, and
     * keeps the raw response as serviceCatalogXml.
     */
    static TokenRole createFromIdentityTokenResponse(String identityResponse) {
        def tokenRole = new TokenRole()
        tokenRole.serviceCatalogXml = identityResponse

        def xpather = new XPather()
        tokenRole.token = xpather.getStringValue(identityResponse, '/access/token/@id')
        tokenRole.roleSet.addAll(xpather.getNodeValues(identityResponse, '/access/user/roles/role/@name'))
        tokenRole.tenant = xpather.getStringValue(identityResponse, '/access/token/tenant/@id')

        def nastTenantId = xpather.getStringValue(identityResponse, '/access/user/roles/role[@name="object-store:default"]/@tenantId')
        // Added whatever getStringValue returns, even when no object-store:default role exists.
        tokenRole.alternateTenants.add(nastTenantId)

        tokenRole
    }

    @Deprecated
    def containsObserver() {
        isObserver()
    }

    def isAdmin() {
        def userType = getUserType()
        userType == 'admin'
    }

    def isObserver() {
        def userType = getUserType()
        userType == 'observer'
    }

    def isNotAllowed() {
        def userType = getUserType()
        userType == 'not-allowed'
    }

    /**
     * Service-admin is checked first, so roles {admin, cloudfeeds:service-admin} give "admin",
     * while a plain "admin" role alone gives only "observer".
     */
    def getUserType() {
        if (roleSet.contains("cloudfeeds:service-admin"))
            return "admin"

        if (roleSet.contains("cloudfeeds:observer")
            || roleSet.contains("identity:user-admin")
            || roleSet.contains("observer")
            || roleSet.contains("admin")
        ) {
            return "observer"
        }

        return "not-allowed"
    }
}
