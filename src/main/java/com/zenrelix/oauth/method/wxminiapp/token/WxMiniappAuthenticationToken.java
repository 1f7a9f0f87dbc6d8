/*
 * Spring Security token carrying an authorization code, a principal and credentials. The
 * three-argument constructor builds an unauthenticated token without authorities, and the
 * four-argument one builds an authenticated token with authorities. After construction,
 * setAuthenticated can only clear the flag, and eraseCredentials drops the credentials.
 */
package com.zenrelix.oauth.method.wxminiapp.token;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.Assert;

/**
 * 企业微信身份验证令牌（扩展AbstractAuthenticationToken类）
 */
public class WxMiniappAuthenticationToken extends AbstractAuthenticationToken {

    private static final long serialVersionUID = 560L;

    //  授权码
    private final String code;
    //    主体信息
    private final Object principal;
    //    凭证
    private Object credentials;

    /**
     * 创建未认证的令牌（不带权限列表）。
     */
    public WxMiniappAuthenticationToken(String code, String principal, String credentials) {
        // Passing null to the parent gives an empty authority list.
        super(null);
        this.code = code;
        this.principal = principal;
        this.credentials = credentials;
        // This goes through the overridden setAuthenticated, and false passes its assertion.
        setAuthenticated(false);
    }

    /**
     * 创建带权限列表的令牌，认证状态为已认证。
     */
    public WxMiniappAuthenticationToken(String code, Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.code = code;
        this.principal = principal;
        this.credentials = credentials;
        // Calls the parent directly, bypassing the override that rejects true; this constructor is
        // the only way to get an authenticated token.
        super.setAuthenticated(true);
    }

    public String getCode() {
        return this.code;
    }

    /**
     * 凭证
     */
    @Override
    public Object getCredentials() {
        return this.credentials;
    }

    /**
     * 主体信息
     */
    @Override
    public Object getPrincipal() {
        return this.principal;
    }

    /**
     * 只允许设置为未认证，设置为已认证时抛出异常。
     */
    @Override
    public void setAuthenticated(boolean isAuthenticated) throws IllegalArgumentException {
        // Assert.isTrue throws IllegalArgumentException when true is passed.
        Assert.isTrue(!isAuthenticated, "Cannot set this token to trusted - use constructor which takes a GrantedAuthority list instead");
        super.setAuthenticated(false);
    }

    /**
     * 清除与此对象关联的凭证信息。
     */
    @Override
    public void eraseCredentials() {
        super.eraseCredentials();
        // Credentials are the only non-final field so they can be cleared; code and principal
        // remain.
        this.credentials = null;
    }
}
