/*
 * Authenticates ThirdAuthAuthenticationToken requests by passing the token's code and principal to
 * ThirdPartyAuthService.rkkjWxworkVerifyCode. An empty code is rejected before the service is
 * called. A failed check and an empty code both end in BadCredentialsException, while success
 * returns the token it was given.
 */
package com.zenrelix.oauth.method.thirdauth.provider;

import cn.hutool.core.util.ObjectUtil;

import com.zenrelix.oauth.method.thirdauth.token.ThirdAuthAuthenticationToken;
import com.zenrelix.oauth.service.ThirdPartyAuthService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * 企业微信认证 核心类
 */
@Component
public class ThirdAuthAuthenticationProvider implements AuthenticationProvider {

    private static final Logger log = LoggerFactory.getLogger(ThirdAuthAuthenticationProvider.class);

    @Autowired
    private ThirdPartyAuthService thirdPartyAuthService;

    /**
     * 认证
     */
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // 获取当前token
        ThirdAuthAuthenticationToken authenticationToken = (ThirdAuthAuthenticationToken) authentication;
        // Only the code is checked for emptiness; the principal may still be null when the service
        // is called.
        String code = authenticationToken.getCode();

        // 身份验证
        if(ObjectUtil.isNotEmpty(code)) {
            Object principal = authenticationToken.getPrincipal();
            // A null principal is passed on as a null account, not as the string "null".
            String userAccount = principal == null ? null : principal.toString();
            if (thirdPartyAuthService.rkkjWxworkVerifyCode(userAccount, code)) {
                // The incoming token object is returned unchanged; no new token with authorities
                // is built here.
                return authentication;
            }
            throw new BadCredentialsException("企业微信验证失败!");
        } else {
            throw new BadCredentialsException("企业微信验证失败，验证码为空!");
        }
    }

    // 是否可以提供输入类型的认证服务
    @Override
    public boolean supports(Class<?> authentication) {
        // Uses exact class equality, so subclasses of the token are not handled by this provider.
        return authentication.equals(ThirdAuthAuthenticationToken.class);
    }

}
