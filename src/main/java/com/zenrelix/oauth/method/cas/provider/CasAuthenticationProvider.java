/*
 * Spring Security provider for CasAuthenticationToken requests. The authentication manager sends a
 * token here only when supports matches its class, and authenticate returns that same object
 * without reading any of its fields.
 */
package com.zenrelix.oauth.method.cas.provider;

import com.zenrelix.oauth.method.cas.token.CasAuthenticationToken;

import lombok.extern.slf4j.Slf4j;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CasAuthenticationProvider implements AuthenticationProvider {

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		CasAuthenticationToken authenticationToken = (CasAuthenticationToken) authentication;

		// 不做校验，直接放行
		return authenticationToken;
	}

	/**
	 * This is an exact class match, so a subclass of CasAuthenticationToken is not accepted.
	 */
	@Override
	public boolean supports(Class<?> authentication) {
		return authentication.equals(CasAuthenticationToken.class);
	}
}
