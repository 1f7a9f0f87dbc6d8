/*
 * Builds the JWT token pipeline: a converter signed with the configured key, a JwtTokenStore that
 * reads tokens back through that converter, and token services that run JwtTokenEnhancer and then
 * the converter on each new token.
 */
package com.zenrelix.oauth.config.jwt;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.TokenEnhancerChain;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.oauth2.provider.token.store.JwtTokenStore;

/**
 * JWT 令牌
 */
@Configuration
public class JwtTokenConfig {

    @Bean
    public JwtAccessTokenConverter jwtAccessTokenConverter(@Value("${config.jwt-signing-key}") String signingKey) {
        JwtAccessTokenConverter converter = new JwtAccessTokenConverter();
        // A plain string key means HMAC signing and verification with the same secret.
        converter.setSigningKey(signingKey);
        return converter;
    }

    @Bean
    public TokenStore tokenStore(JwtAccessTokenConverter jwtAccessTokenConverter) {
        return new JwtTokenStore(jwtAccessTokenConverter);
    }

    @Bean
    public AuthorizationServerTokenServices tokenServices(TokenStore tokenStore, JwtTokenEnhancer jwtTokenEnhancer,
                                                          JwtAccessTokenConverter jwtAccessTokenConverter) {
        TokenEnhancerChain chain = new TokenEnhancerChain();
        // Order matters here. The converter encodes the token's additional information into the
        // signed JWT, so the user fields added by JwtTokenEnhancer must be in place before it
        // runs.
        chain.setTokenEnhancers(Arrays.asList(jwtTokenEnhancer, jwtAccessTokenConverter));
        DefaultTokenServices tokenServices = new DefaultTokenServices();
        tokenServices.setTokenStore(tokenStore);
        tokenServices.setTokenEnhancer(chain);
        tokenServices.setSupportRefreshToken(true);
        // Each refresh issues a new refresh token instead of reusing the old one.
        tokenServices.setReuseRefreshToken(false);
        return tokenServices;
    }
}
