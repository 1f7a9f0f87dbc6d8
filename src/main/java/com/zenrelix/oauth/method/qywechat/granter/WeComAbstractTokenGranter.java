/*
 * Handles the WeCom grant. Code and qyhCorpId go to the authentication manager in a
 * WeComAuthenticationToken, and LoginService then maps the same pair to the local account to load.
 */
package com.zenrelix.oauth.method.qywechat.granter;

import com.zenrelix.oauth.method.detail.MethodTokenGranter;
import com.zenrelix.oauth.method.qywechat.token.WeComAuthenticationToken;
import com.zenrelix.oauth.service.LoginService;

import java.util.Map;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2RequestFactory;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

/**
 * 企业微信登录：code 与 qyhCorpId
 */
public class WeComAbstractTokenGranter extends MethodTokenGranter {

    /**
     * The base class compares this with the grant_type of each token request.
     */
    private static final String GRANT_TYPE = "WeCom";

    public WeComAbstractTokenGranter(UserDetailsService userDetailsService, AuthenticationManager authenticationManager,
                                     AuthorizationServerTokenServices tokenServices, ClientDetailsService clientDetailsService,
                                     OAuth2RequestFactory requestFactory) {
        super(userDetailsService, authenticationManager, tokenServices, clientDetailsService, requestFactory, GRANT_TYPE);
    }

    @Override
    protected Authentication buildToken(Map<String, String> parameters) {
        // Credentials are null; the code and corp ID carry the login.
        return new WeComAuthenticationToken(parameters.get("code"), parameters.get("qyhCorpId"), null);
    }

    @Override
    protected String resolveAccount(Map<String, String> parameters) {
        // Uses the same code and qyhCorpId as buildToken, read from the same copied parameter map.
        return bean(LoginService.class).getAccountByQywechat(parameters.get("code"), parameters.get("qyhCorpId"));
    }
}
