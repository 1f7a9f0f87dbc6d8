/*
 * Carries a code alongside a principal and credentials through Spring Security's authentication
 * flow. The four-argument constructor is the only way to get an authenticated token: it calls the
 * parent's setAuthenticated directly, while the overridden setAuthenticated refuses true. The
 * three-argument constructor builds an unauthenticated token with no authorities.
 */
package com.zenrelix.oauth.method.thirdauth.token;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.Assert;

/**
 * 自定义认证Token
 *
 */
public class ThirdAuthAuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 560L;

    private final String code;
    private final Object principal;
    private Object credentials;


    /**
     * Creates an unauthenticated token without authorities; {@link #isAuthenticated()}
     * will return <code>false</code>.
     *
     */
    public ThirdAuthAuthenticationToken(String code,String principal, String credentials) {
        // Passing null gives the token an empty authority list.
        super(null);
        this.code = code;
        this.principal = principal;
        this.credentials=credentials;
        setAuthenticated(false);
    }

    /**
     * Creates a token carrying the given authorities, marked as authenticated
     * ({@link #isAuthenticated()} = <code>true</code>).
     * @param principal
     * @param credentials
     * @param authorities
     */
    public ThirdAuthAuthenticationToken(String code,Object principal, Object credentials,
                                        Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.code = code;
        this.principal = principal;
        this.credentials = credentials;
        // Calls the parent directly because the override below would throw on true.
        super.setAuthenticated(true);
    }

    public String getCode() {
        return this.code;
    }

    public Object getCredentials() {
        return this.credentials;
    }

    public Object getPrincipal() {
        return this.principal;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
        // Throws IllegalArgumentException for true, so callers cannot mark the token trusted after
        // construction.
        Assert.isTrue(!isAuthenticated,
                "Cannot set this token to trusted - use constructor which takes a GrantedAuthority list instead");
        super.setAuthenticated(false);
    }

    @Override
    public void eraseCredentials() {
        super.eraseCredentials();
        // Only the credentials are cleared; code and principal are final and survive erasure.
        this.credentials = null;
    }
}
