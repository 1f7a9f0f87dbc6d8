/*
 * A token marked authenticated at construction, holding a principal and credentials and no
 * authorities.
 */
package com.zenrelix.oauth.method.cas.token;

import org.springframework.security.authentication.AbstractAuthenticationToken;

/**
 * CAS 已认证的身份；交给 TokenEndpoint 时作为客户端，其名称为客户端ID
 */
public class CasAuthenticationToken extends AbstractAuthenticationToken {

    private final Object principal;
    private final Object credentials;

    public CasAuthenticationToken(Object principal, Object credentials) {
        // Null authorities give an empty authority list in the base class.
        super(null);
        this.principal = principal;
        this.credentials = credentials;
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return credentials;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
