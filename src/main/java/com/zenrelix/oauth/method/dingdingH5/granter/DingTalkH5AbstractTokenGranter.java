/*
 * Handles the DingTalkH5 grant the same way as the DingTalk one, except that LoginService returns
 * a result map in which code holds the local account and msg holds the reason when it fails.
 */
package com.zenrelix.oauth.method.dingdingH5.granter;

import com.zenrelix.common.exception.LoginException;
import com.zenrelix.oauth.method.detail.MethodTokenGranter;
import com.zenrelix.oauth.method.dingdingH5.token.DingTalkH5AuthenticationToken;
import com.zenrelix.oauth.service.LoginService;

import java.util.Map;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2RequestFactory;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

/**
 * 钉钉H5登录：code 与 dingCom 中 clientId 的配置
 */
public class DingTalkH5AbstractTokenGranter extends MethodTokenGranter {

    /**
     * The base granter compares this with the request's grant_type.
     */
    private static final String GRANT_TYPE = "DingTalkH5";

    public DingTalkH5AbstractTokenGranter(UserDetailsService userDetailsService, AuthenticationManager authenticationManager,
                                          AuthorizationServerTokenServices tokenServices, ClientDetailsService clientDetailsService,
                                          OAuth2RequestFactory requestFactory) {
        super(userDetailsService, authenticationManager, tokenServices, clientDetailsService, requestFactory, GRANT_TYPE);
    }

    @Override
    protected Authentication buildToken(Map<String, String> parameters) {
        // Takes the same parameters as the DingTalk grant but wraps them in a separate token type.
        return new DingTalkH5AuthenticationToken(parameters.get("code"), parameters.get("clientId"), null);
    }

    @Override
    protected String resolveAccount(Map<String, String> parameters) {
        // dingCropModel may pass null when dingCom lacks the clientId.
        Map<String, String> result = bean(LoginService.class).getAccountByDingCodeH5(parameters.get("code"), dingCropModel(parameters.get("clientId")));
        // A missing code key, or a null value under it, counts as failure and is raised as a
        // LoginException carrying the map's msg.
        if (result.get("code") == null) {
            throw new LoginException(result.get("msg"));
        }
        return result.get("code");
    }
}
