/*
 * Base class for the method-specific OAuth2 grants. Once the base AbstractTokenGranter has matched
 * the grant type and client, getOAuth2Authentication sends the subclass's buildToken result
 * through the authentication manager. It then asks resolveAccount for the local account, loads
 * that user by account, and wraps it with the OAuth2 request. Subclasses supply the two hooks and
 * reach Spring services through bean, plus dingCropModel for the DingTalk variants.
 */
package com.zenrelix.oauth.method.detail;

import cn.hutool.extra.spring.SpringUtil;

import com.zenrelix.common.base.systemconfig.SysConfigCropModel;
import com.zenrelix.common.exception.BaseException;
import com.zenrelix.common.util.JsonUtil;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.system.base.entity.SysConfigEntity;
import com.zenrelix.system.base.service.SysConfigService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2RequestFactory;
import org.springframework.security.oauth2.provider.TokenRequest;
import org.springframework.security.oauth2.provider.token.AbstractTokenGranter;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

/**
 * 各登录方式的令牌：按请求参数构造该方式的认证令牌交给其认证器，得到账号后载入用户
 */
public abstract class MethodTokenGranter extends AbstractTokenGranter {

    private final UserDetailsService userDetailsService;
    private final AuthenticationManager authenticationManager;

    protected MethodTokenGranter(UserDetailsService userDetailsService, AuthenticationManager authenticationManager,
                                 AuthorizationServerTokenServices tokenServices, ClientDetailsService clientDetailsService,
                                 OAuth2RequestFactory requestFactory, String grantType) {
        super(tokenServices, clientDetailsService, requestFactory, grantType);
        this.userDetailsService = userDetailsService;
        this.authenticationManager = authenticationManager;
    }

    @Override
    protected OAuth2Authentication getOAuth2Authentication(ClientDetails client, TokenRequest tokenRequest) {
        // A mutable copy, so subclasses can alter parameters without touching the request's own
        // map.
        Map<String, String> parameters = new LinkedHashMap<>(tokenRequest.getRequestParameters());
        String account;
        try {
            // The returned Authentication is discarded. authenticate only has to not throw, and
            // the account comes from resolveAccount.
            authenticationManager.authenticate(buildToken(parameters));
            account = resolveAccount(parameters);
        } catch (AuthenticationException | BaseException e) {
            throw new InvalidGrantException(e.getMessage());
        }
        // This call is outside the try, so an unknown account surfaces as
        // UsernameNotFoundException rather than InvalidGrantException.
        UserDetails user = userDetailsService.loadUserByUsername(account);
        // The three-argument constructor marks the user authentication as authenticated, with the
        // loaded user as principal and no credentials.
        Authentication userAuth = new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
        return new OAuth2Authentication(getRequestFactory().createOAuth2Request(client, tokenRequest), userAuth);
    }

    /**
     * 该方式的认证令牌
     */
    protected abstract Authentication buildToken(Map<String, String> parameters);

    /**
     * 认证通过后的本地账号
     */
    protected abstract String resolveAccount(Map<String, String> parameters);

    protected static <T> T bean(Class<T> type) {
        // Looks up a bean at call time from Hutool's static Spring context, which lets subclasses
        // built with new reach services.
        return SpringUtil.getBean(type);
    }

    /**
     * 系统配置 dingCom 中该 clientId 的钉钉应用，没有时为 null
     */
    protected static SysConfigCropModel dingCropModel(String clientId) {
        SysConfigEntity config = bean(SysConfigService.class).getConfigByKeyName("dingCom");
        if (config == null || StringUtils.isBlank(config.getKeyValue())) {
            return null;
        }
        // Example: two entries with clientId "a" and "b" and a request for "b" give the second
        // entry, and no match gives null. Objects.equals also lets a null clientId match an entry
        // whose clientId is null.
        return JsonUtil.getJsonToList(config.getKeyValue(), SysConfigCropModel.class).stream()
                .filter(model -> Objects.equals(model.getClientId(), clientId)).findFirst().orElse(null);
    }
}
