/*
 * Authentication token for the SMS-code login that carries the code next to the principal and
 * credentials. The three-argument constructor yields an unauthenticated request. The four-argument
 * constructor yields an authenticated token with authorities. The setAuthenticated override
 * forbids switching to true, so only that constructor produces an authenticated instance.
 */
package com.zenrelix.oauth.method.sms.token;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.Assert;

public class SmsCodeAuthenticationToken extends AbstractAuthenticationToken {
    /** 默认的序列化 */
    private static final long serialVersionUID = 560L;

    /**
     * 授权码
     */
    private final String code;
    /**
     * 放 mobile手机号 或者 userDetail
     */
    private final Object principal;
    /**
     * This field is not final, so that eraseCredentials can set it to null.
     */
    private Object credentials;

    public SmsCodeAuthenticationToken(String code, String principal, String credentials) {
        super(null);
        this.code = code;
        this.principal = principal;
        this.credentials = credentials;
        // This call uses the override below, and false is allowed there.
        setAuthenticated(false);
    }

    public SmsCodeAuthenticationToken(String code, Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.code = code;
        this.principal = principal;
        this.credentials = credentials;
        // This calls the parent setter because this class's override throws on true.
        super.setAuthenticated(true);
    }

    public String getCode() {
        return this.code;
    }

    /**
     * 返回凭证证明，一般为密码
     */
    @Override
    public Object getCredentials() {
        return this.credentials;
    }

    /**
     * 返回核心证明，一般为用户名
     */
    @Override
    public Object getPrincipal() {
        return this.principal;
    }

    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
        // An argument of true fails the assertion with IllegalArgumentException.
        Assert.isTrue(!isAuthenticated, "Cannot set this token to trusted - use constructor which takes a GrantedAuthority list instead");
        super.setAuthenticated(false);
    }

    @Override
    public void eraseCredentials() {
        super.eraseCredentials();
        // The parent erase affects only CredentialsContainer values. Nulling the field also clears
        // String credentials, while the code and principal stay.
        this.credentials = null;
    }
}
