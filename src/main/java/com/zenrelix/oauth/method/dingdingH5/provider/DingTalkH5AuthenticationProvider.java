/*
 * Spring Security provider for DingTalkH5AuthenticationToken. It passes a token on unchanged when
 * its code is present, and rejects it with BadCredentialsException otherwise. No lookup or
 * exchange of the code takes place in this class.
 */
package com.zenrelix.oauth.method.dingdingH5.provider;

import cn.hutool.core.util.ObjectUtil;

import com.zenrelix.oauth.method.dingdingH5.token.DingTalkH5AuthenticationToken;

import lombok.extern.slf4j.Slf4j;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class DingTalkH5AuthenticationProvider implements AuthenticationProvider {

	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		DingTalkH5AuthenticationToken authenticationToken = (DingTalkH5AuthenticationToken) authentication;
		String code = authenticationToken.getCode();
		// A null code or "" fails this check, but a code made only of spaces is non-empty and gets
		// through.
		if(ObjectUtil.isNotEmpty(code)){
			return authentication;
		}else {
			throw new BadCredentialsException("钉钉授权码为空!");
		}
	}

	@Override
	public boolean supports(Class<?> authentication) {
		// This compares classes for equality, so only DingTalkH5AuthenticationToken itself is
		// routed here, not its subclasses.
		return authentication.equals(DingTalkH5AuthenticationToken.class);
	}
}
