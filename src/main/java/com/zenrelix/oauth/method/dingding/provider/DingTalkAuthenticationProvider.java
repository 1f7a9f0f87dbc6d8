/*
 * Spring Security provider for DingTalkAuthenticationToken. It accepts a token whenever the token
 * carries an authorization code, and returns the same object it was given. It does not exchange or
 * look up the code anywhere.
 */
package com.zenrelix.oauth.method.dingding.provider;

import cn.hutool.core.util.ObjectUtil;

import com.zenrelix.oauth.method.dingding.token.DingTalkAuthenticationToken;

import lombok.extern.slf4j.Slf4j;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DingTalkAuthenticationProvider implements AuthenticationProvider {

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		DingTalkAuthenticationToken authenticationToken = (DingTalkAuthenticationToken) authentication;
		String code = authenticationToken.getCode();
		// Hutool's isNotEmpty treats null and "" as empty, so both throw BadCredentialsException.
		// A whitespace-only code such as " " has length 1 and is accepted.
		if(ObjectUtil.isNotEmpty(code)){
			return authentication;
		}else {
			throw new BadCredentialsException("钉钉授权码为空!");
		}
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// Exact class equality, so subclasses of the token fall through to other providers.
		return authentication.equals(DingTalkAuthenticationToken.class);
	}
}
