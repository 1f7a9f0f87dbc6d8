/*
 * Spring Security provider for WxMiniappAuthenticationToken. authenticate only checks that the
 * token's authorization code is non-empty: it returns the same token object unchanged or throws
 * BadCredentialsException. supports decides which tokens the authentication manager routes here.
 */
package com.zenrelix.oauth.method.wxminiapp.provider;

import cn.hutool.core.util.ObjectUtil;

import com.zenrelix.oauth.method.wxminiapp.token.WxMiniappAuthenticationToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * 企业微信验证器
 */
@Component
public class WxMiniappAuthenticationProvider implements AuthenticationProvider {
    private static final Logger log = LoggerFactory.getLogger(WxMiniappAuthenticationProvider.class);

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The cast relies on the manager calling this only for tokens accepted by supports(); any
        // other type would throw ClassCastException.
        WxMiniappAuthenticationToken authenticationToken = (WxMiniappAuthenticationToken) authentication;
        String code = authenticationToken.getCode();
        // Null and "" count as empty, but a whitespace-only code such as " " passes.
        if (ObjectUtil.isNotEmpty(code)) {
            // No new token is built, so the authenticated flag and authorities stay as the caller
            // set them.
            return authentication;
        } else {
            throw new BadCredentialsException("企业微信授权码为空!");
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Exact class equality, so subclasses of the token are not supported.
        return authentication.equals(WxMiniappAuthenticationToken.class);
    }
}
