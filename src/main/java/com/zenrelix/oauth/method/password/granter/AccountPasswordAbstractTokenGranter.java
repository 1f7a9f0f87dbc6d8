/*
 * Handles the AccountPassword grant. The account and password are authenticated as a
 * UsernamePasswordAuthenticationToken, and the result becomes the user half of the OAuth2
 * authentication. Unlike the MethodTokenGranter grants, it loads no user afterwards; it uses the
 * authenticated token itself, with whatever principal the provider returned.
 */
package com.zenrelix.oauth.method.password.granter;

import java.util.Map;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.provider.ClientDetails;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2RequestFactory;
import org.springframework.security.oauth2.provider.TokenRequest;
import org.springframework.security.oauth2.provider.token.AbstractTokenGranter;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

/**
 * 账号密码登录：account 与 password
 */
public class AccountPasswordAbstractTokenGranter extends AbstractTokenGranter {

    /**
     * The base class matches this against the request's grant_type.
     */
    private static final String GRANT_TYPE = "AccountPassword";

    private final AuthenticationManager authenticationManager;

    public AccountPasswordAbstractTokenGranter(AuthenticationManager authenticationManager, AuthorizationServerTokenServices tokenServices,
                                               ClientDetailsService clientDetailsService, OAuth2RequestFactory requestFactory) {
        super(tokenServices, clientDetailsService, requestFactory, GRANT_TYPE);
        this.authenticationManager = authenticationManager;
    }

    @Override
    protected OAuth2Authentication getOAuth2Authentication(ClientDetails client, TokenRequest tokenRequest) {
        // Read directly; the map is only read here, so no copy is taken.
        Map<String, String> parameters = tokenRequest.getRequestParameters();
        Authentication userAuth;
        try {
            // A two-argument token is unauthenticated, so the manager must pick a provider that
            // supports UsernamePasswordAuthenticationToken and return an authenticated result.
            userAuth = authenticationManager.authenticate(
                    new UsernamePasswordAuthenticationToken(parameters.get("account"), parameters.get("password")));
        } catch (AuthenticationException e) {
            // A bad account or password reaches the client as an invalid_grant error with the
            // provider's message.
            throw new InvalidGrantException(e.getMessage());
        }
        return new OAuth2Authentication(getRequestFactory().createOAuth2Request(client, tokenRequest), userAuth);
    }
}
