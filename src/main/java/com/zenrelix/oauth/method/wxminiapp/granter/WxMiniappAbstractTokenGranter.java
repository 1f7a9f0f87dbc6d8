/*
 * Handles the "WxMiniapp" OAuth grant. resolveAccount copies the request parameters into a
 * LoginBySignUpModel and lets LoginService exchange the codes for an account name, which may
 * create a user. buildToken wraps code and appid into the authentication token.
 */
package com.zenrelix.oauth.method.wxminiapp.granter;

import com.zenrelix.oauth.method.detail.MethodTokenGranter;
import com.zenrelix.oauth.method.wxminiapp.token.WxMiniappAuthenticationToken;
import com.zenrelix.oauth.model.LoginBySignUpModel;
import com.zenrelix.oauth.service.LoginService;

import java.util.Map;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2RequestFactory;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

/**
 * 微信小程序登录：appid、code、phoneCode，新手机号以 deptId、roleId 注册
 */
public class WxMiniappAbstractTokenGranter extends MethodTokenGranter {

    private static final String GRANT_TYPE = "WxMiniapp";

    public WxMiniappAbstractTokenGranter(UserDetailsService userDetailsService, AuthenticationManager authenticationManager,
                                         AuthorizationServerTokenServices tokenServices, ClientDetailsService clientDetailsService,
                                         OAuth2RequestFactory requestFactory) {
        super(userDetailsService, authenticationManager, tokenServices, clientDetailsService, requestFactory, GRANT_TYPE);
    }

    @Override
    protected Authentication buildToken(Map<String, String> parameters) {
        return new WxMiniappAuthenticationToken(parameters.get("code"), parameters.get("appid"), null);
    }

    @Override
    protected String resolveAccount(Map<String, String> parameters) {
        // Every field is copied straight from the parameters, so missing keys arrive as null; an
        // appid with no configured mini program makes the service throw OA008.
        LoginBySignUpModel model = new LoginBySignUpModel.Builder()
                .appid(parameters.get("appid"))
                .code(parameters.get("code"))
                .phoneCode(parameters.get("phoneCode"))
                .isTourist(parameters.get("isTourist"))
                .deptId(parameters.get("deptId"))
                .roleId(parameters.get("roleId"))
                .build();
        // deptId and roleId only matter when no user has the returned phone number and a new user
        // is created.
        return bean(LoginService.class).getAccountByWxMiniappCode(model);
    }
}
