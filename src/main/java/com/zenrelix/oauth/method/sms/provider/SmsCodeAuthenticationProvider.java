/*
 * Spring Security provider for SmsCodeAuthenticationToken. It checks only that the token's code is
 * non-empty, then returns the same token object. It does not compare the code against any stored
 * or sent value.
 */
package com.zenrelix.oauth.method.sms.provider;

import cn.hutool.core.util.ObjectUtil;

import com.zenrelix.oauth.method.sms.token.SmsCodeAuthenticationToken;

import lombok.extern.slf4j.Slf4j;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SmsCodeAuthenticationProvider implements AuthenticationProvider {

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		SmsCodeAuthenticationToken authenticationToken = (SmsCodeAuthenticationToken) authentication;
		authenticationToken.getName();
		String code = authenticationToken.getCode();
		// Null and "" both lead to BadCredentialsException, while a code such as " " is accepted.
		if(ObjectUtil.isNotEmpty(code)){
			return authentication;
		}else {
			throw new BadCredentialsException("企业微信授权码为空!");
		}
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// This is an exact class comparison, so a subclass of SmsCodeAuthenticationToken is not
		// supported.
		return authentication.equals(SmsCodeAuthenticationToken.class);
	}
}
