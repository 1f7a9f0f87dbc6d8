/*
 * Spring Security provider for WeComAuthenticationToken. When the token's authorization code is
 * non-empty, it returns the token as received. When the code is null or empty, it throws
 * BadCredentialsException. The code itself is not verified here.
 */
package com.zenrelix.oauth.method.qywechat.provider;

import cn.hutool.core.util.ObjectUtil;

import com.zenrelix.oauth.method.qywechat.token.WeComAuthenticationToken;

import lombok.extern.slf4j.Slf4j;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class WeComAuthenticationProvider implements AuthenticationProvider {

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		WeComAuthenticationToken authenticationToken = (WeComAuthenticationToken) authentication;
		String code = authenticationToken.getCode();
		// For strings, isNotEmpty tests only for null and zero length. For example, "" is rejected
		// and " " passes.
		if(ObjectUtil.isNotEmpty(code)){
			return authentication;
		}else {
			throw new BadCredentialsException("企业微信授权码为空!");
		}
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Matching is by exact class, so subclasses are not handled by this provider.
		return authentication.equals(WeComAuthenticationToken.class);
	}
}
