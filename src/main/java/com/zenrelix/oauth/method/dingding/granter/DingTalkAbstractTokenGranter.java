/*
 * Handles the DingTalk grant. Code and clientId go to the authentication manager in a
 * DingTalkAuthenticationToken, and then LoginService maps the same code to a local account using
 * the dingCom settings for that clientId.
 */
package com.zenrelix.oauth.method.dingding.granter;

import com.zenrelix.oauth.method.detail.MethodTokenGranter;
import com.zenrelix.oauth.method.dingding.token.DingTalkAuthenticationToken;
import com.zenrelix.oauth.service.LoginService;

import java.util.Map;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2RequestFactory;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

/**
 * 钉钉登录：code 与 dingCom 中 clientId 的配置
 */
public class DingTalkAbstractTokenGranter extends MethodTokenGranter {

    /**
     * Must match the grant_type sent to the token endpoint, because the base granter compares the
     * two.
     */
    private static final String GRANT_TYPE = "DingTalk";

    public DingTalkAbstractTokenGranter(UserDetailsService userDetailsService, AuthenticationManager authenticationManager,
                                        AuthorizationServerTokenServices tokenServices, ClientDetailsService clientDetailsService,
                                        OAuth2RequestFactory requestFactory) {
        super(userDetailsService, authenticationManager, tokenServices, clientDetailsService, requestFactory, GRANT_TYPE);
    }

    @Override
    protected Authentication buildToken(Map<String, String> parameters) {
        // Credentials are null; the code and clientId carry the login.
        return new DingTalkAuthenticationToken(parameters.get("code"), parameters.get("clientId"), null);
    }

    @Override
    protected String resolveAccount(Map<String, String> parameters) {
        // dingCropModel returns null when dingCom has no entry for the clientId, and that null is
        // passed through to LoginService as is.
        return bean(LoginService.class).getAccountByDingCode(parameters.get("code"), dingCropModel(parameters.get("clientId")));
    }
}
