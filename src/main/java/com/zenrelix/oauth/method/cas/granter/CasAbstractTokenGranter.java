/*
 * Handles the CasLogin grant by using the account parameter both as the token sent to the
 * authentication manager and as the local account to load.
 */
package com.zenrelix.oauth.method.cas.granter;

import com.zenrelix.oauth.method.cas.token.CasAuthenticationToken;
import com.zenrelix.oauth.method.detail.MethodTokenGranter;

import java.util.Map;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2RequestFactory;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

/**
 * CAS 登录：账号为 CAS 已校验的用户名
 */
public class CasAbstractTokenGranter extends MethodTokenGranter {

    private static final String GRANT_TYPE = "CasLogin";

    public CasAbstractTokenGranter(UserDetailsService userDetailsService, AuthenticationManager authenticationManager,
                                   AuthorizationServerTokenServices tokenServices, ClientDetailsService clientDetailsService,
                                   OAuth2RequestFactory requestFactory) {
        super(userDetailsService, authenticationManager, tokenServices, clientDetailsService, requestFactory, GRANT_TYPE);
    }

    @Override
    protected Authentication buildToken(Map<String, String> parameters) {
        // Credentials are null; whether the account is accepted rests on the provider that
        // receives this token.
        return new CasAuthenticationToken(parameters.get("account"), null);
    }

    @Override
    protected String resolveAccount(Map<String, String> parameters) {
        // This is the same value buildToken uses, so the account checked and the account loaded
        // always match.
        return parameters.get("account");
    }
}
