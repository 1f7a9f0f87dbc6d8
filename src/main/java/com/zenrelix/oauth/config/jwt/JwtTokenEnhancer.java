/*
 * Adds user_id and account, taken from the stored user record, to the additional information of
 * user tokens, and leaves client-only tokens unchanged.
 */
package com.zenrelix.oauth.config.jwt;

import com.zenrelix.system.permission.entity.UserEntity;
import com.zenrelix.system.permission.service.UserService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.oauth2.common.DefaultOAuth2AccessToken;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;
import org.springframework.stereotype.Component;

/**
 * 令牌中加入用户ID与账号
 */
@Component
public class JwtTokenEnhancer implements TokenEnhancer {

    private final UserService userService;

    public JwtTokenEnhancer(UserService userService) {
        this.userService = userService;
    }

    @Override
    public OAuth2AccessToken enhance(OAuth2AccessToken accessToken, OAuth2Authentication authentication) {
        // Client-only grants carry no user, so there is no account to look up.
        if (authentication.isClientOnly()) {
            return accessToken;
        }
        // getName is the user principal's name, which is the account for UserDetails principals. A
        // name with no user record leaves the token as issued.
        UserEntity userEntity = userService.getUserByAccount(authentication.getName());
        if (userEntity != null) {
            // Copying keeps any entries that are already present.
            Map<String, Object> info = new HashMap<>(accessToken.getAdditionalInformation());
            info.put("user_id", userEntity.getId());
            info.put("account", userEntity.getAccount());
            ((DefaultOAuth2AccessToken) accessToken).setAdditionalInformation(info);
        }
        return accessToken;
    }
}
