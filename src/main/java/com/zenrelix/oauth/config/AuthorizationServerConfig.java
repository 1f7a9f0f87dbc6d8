/*
 * Configures the OAuth2 authorization server: client records come from a JDBC source with secrets
 * checked by a custom password encoder, and failed client authentication is answered by a JSON
 * entry point. The endpoint setup combines the framework's standard grant types with custom ones
 * (SMS, WeCom, DingTalk, mini-app, CAS, account/password) into one composite granter. Issued
 * tokens pass through a chain that adds the custom JWT data and then converts the token to a JWT.
 * The token endpoint is served at /api/oauth/Login. getTokenGrater must run inside
 * configure(endpoints), because it reads the request factory and services from that configurer.
 */
package com.zenrelix.oauth.config;

import cn.hutool.json.JSONUtil;

import com.zenrelix.common.base.ActionResult;
import com.zenrelix.oauth.config.jwt.JwtTokenEnhancer;
import com.zenrelix.oauth.config.password.MyPasswordEncoder;
import com.zenrelix.oauth.method.cas.granter.CasAbstractTokenGranter;
import com.zenrelix.oauth.method.detail.UserDetailsServiceImpl;
import com.zenrelix.oauth.method.dingding.granter.DingTalkAbstractTokenGranter;
import com.zenrelix.oauth.method.dingdingH5.granter.DingTalkH5AbstractTokenGranter;
import com.zenrelix.oauth.method.password.granter.AccountPasswordAbstractTokenGranter;
import com.zenrelix.oauth.method.qywechat.granter.WeComAbstractTokenGranter;
import com.zenrelix.oauth.method.sms.granter.SmsCodeAbstractTokenGranter;
import com.zenrelix.oauth.method.wxminiapp.granter.WxMiniappAbstractTokenGranter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.oauth2.config.annotation.configurers.ClientDetailsServiceConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.AuthorizationServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableAuthorizationServer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerEndpointsConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configurers.AuthorizationServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.CompositeTokenGranter;
import org.springframework.security.oauth2.provider.OAuth2RequestFactory;
import org.springframework.security.oauth2.provider.TokenGranter;
import org.springframework.security.oauth2.provider.client.ClientCredentialsTokenGranter;
import org.springframework.security.oauth2.provider.client.JdbcClientDetailsService;
import org.springframework.security.oauth2.provider.code.AuthorizationCodeTokenGranter;
import org.springframework.security.oauth2.provider.implicit.ImplicitTokenGranter;
import org.springframework.security.oauth2.provider.password.ResourceOwnerPasswordTokenGranter;
import org.springframework.security.oauth2.provider.refresh.RefreshTokenGranter;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;
import org.springframework.security.oauth2.provider.token.TokenEnhancer;
import org.springframework.security.oauth2.provider.token.TokenEnhancerChain;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.security.web.AuthenticationEntryPoint;

/**
 * OAuth2配置
 *
 */
@EnableAuthorizationServer
@Configuration
public class AuthorizationServerConfig extends AuthorizationServerConfigurerAdapter {


    @Autowired
    private  UserDetailsServiceImpl userDetailsService;
    @Autowired
    private  JwtTokenEnhancer jwtTokenEnhancer;
    @Autowired
    private AuthenticationManager authenticationManager;
    @Autowired
    private AuthenticationManager authenticationManagers;

    @Autowired
    private DataSource dataSource;
    @Autowired
    private TokenStore tokenStore;
    @Autowired
    private JwtAccessTokenConverter jwtAccessTokenConverter;
    @Autowired
    private MyPasswordEncoder myPasswordEncoder;
    @Autowired
    private AuthorizationServerTokenServices tokenServices;

    /**
     * oauth_client_details
     *
     * @param clients
     * @throws Exception
     */
    @Override
    public void configure(ClientDetailsServiceConfigurer clients) throws Exception {
        // Clients are looked up through the injected DataSource on each token request, so changing
        // a client row takes effect without a restart.
        JdbcClientDetailsService jdbcClientDetailsService = new JdbcClientDetailsService(dataSource);
        // Incoming client_secret values are matched through MyPasswordEncoder, so stored secrets
        // must be in the form that encoder expects.
        jdbcClientDetailsService.setPasswordEncoder(myPasswordEncoder);
        clients.withClientDetails(jdbcClientDetailsService);
    }

    /**
     * Form authentication lets clients send client_id and client_secret as request parameters
     * instead of HTTP Basic. Failures go to the JSON entry point below.
     */
    @Override
    public void configure(AuthorizationServerSecurityConfigurer security)
            throws Exception {
        // 允许表单认证
        security.allowFormAuthenticationForClients()
                .authenticationEntryPoint(authenticationEntryPoint());
    }

    /**
     * Writes the failure as a JSON ActionResult with HTTP 200 rather than 401, so callers must
     * read the result body to detect the error. The wildcard CORS header lets browser clients from
     * any origin read that body.
     */
    @Bean
    public AuthenticationEntryPoint authenticationEntryPoint() {
        return (request, response, e) -> {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setHeader("Content-Type", "application/json;charset=UTF-8");
            response.setHeader("Access-Control-Allow-Origin","*");
            response.setHeader("Cache-Control","no-cache");

            ActionResult result = ActionResult.fail("客户端认证失败");
            response.getWriter().print(JSONUtil.toJsonStr(result));
            response.getWriter().flush();
        };
    }


    /**
     * Builds the granter list in priority order. CompositeTokenGranter asks each granter in turn
     * and returns the first non-null token, so a request whose grant_type no granter handles
     * yields null.
     */
    public CompositeTokenGranter getTokenGrater(final AuthorizationServerEndpointsConfigurer endpoints) {
        ClientDetailsService clientDetailsService = endpoints.getClientDetailsService();
        endpoints.setClientDetailsService(clientDetailsService);
        // 令牌请求的工厂
        OAuth2RequestFactory requestFactory = endpoints.getOAuth2RequestFactory();
        // The list starts with the granter the endpoints configurer already built, so the standard
        // grant types stay available ahead of the custom ones. Most custom granters take the token
        // services and request factory from the endpoints configurer, while the standard ones
        // added here use the injected tokenServices. The two DingTalk granters receive
        // authenticationManagers; the rest receive authenticationManager.
        List<TokenGranter> granters = new ArrayList<>(Collections.singletonList(endpoints.getTokenGranter()));
        // 授权码模式
        granters.add(new AuthorizationCodeTokenGranter(this.tokenServices,
                endpoints.getAuthorizationCodeServices(), endpoints.getClientDetailsService(),
                requestFactory));
        // 刷新令牌获取令牌
        granters.add(new RefreshTokenGranter(this.tokenServices, endpoints.getClientDetailsService(),
                requestFactory));
        // 隐式授权模式
        granters.add(new ImplicitTokenGranter(this.tokenServices, endpoints.getClientDetailsService(), requestFactory));
        // 客户端授权模式
        granters.add(new ClientCredentialsTokenGranter(this.tokenServices, endpoints.getClientDetailsService(),
                requestFactory));
        // 密码模式
        granters.add(new ResourceOwnerPasswordTokenGranter(this.authenticationManager, this.tokenServices,
                endpoints.getClientDetailsService(), requestFactory));
        // 短信模式
        granters.add(new SmsCodeAbstractTokenGranter(this.userDetailsService, this.authenticationManager,
                endpoints.getTokenServices(), endpoints.getClientDetailsService(),
                endpoints.getOAuth2RequestFactory()));
        // 企业微信登录
        granters.add(new WeComAbstractTokenGranter(this.userDetailsService, this.authenticationManager,
                endpoints.getTokenServices(), endpoints.getClientDetailsService(),
                endpoints.getOAuth2RequestFactory()));
        // 钉钉登录
        granters.add(new DingTalkAbstractTokenGranter(this.userDetailsService, this.authenticationManagers,
                endpoints.getTokenServices(), endpoints.getClientDetailsService(),
                endpoints.getOAuth2RequestFactory()));
        // 钉钉登录H5
        granters.add(new DingTalkH5AbstractTokenGranter(this.userDetailsService, this.authenticationManagers,
                endpoints.getTokenServices(), endpoints.getClientDetailsService(),
                endpoints.getOAuth2RequestFactory()));
        // 小程序登录
        granters.add(new WxMiniappAbstractTokenGranter(this.userDetailsService, this.authenticationManager,
                endpoints.getTokenServices(), endpoints.getClientDetailsService(),
                endpoints.getOAuth2RequestFactory()));
        // Cas模式
        granters.add(new CasAbstractTokenGranter(this.userDetailsService, this.authenticationManager,
                endpoints.getTokenServices(), endpoints.getClientDetailsService(),
                endpoints.getOAuth2RequestFactory()));
        // 账号密码模式
        granters.add(new AccountPasswordAbstractTokenGranter(this.authenticationManager,
                endpoints.getTokenServices(), endpoints.getClientDetailsService(),
                endpoints.getOAuth2RequestFactory()));
        // The composite is passed to tokenGrater in configure(endpoints). It is not a bean of its
        // own.
        return new CompositeTokenGranter(granters);
    }

    /**
     * Wires the custom granter, token enhancement, token store and path mapping into the token
     * endpoint.
     */
    @Override
    public void configure(AuthorizationServerEndpointsConfigurer endpoints) throws Exception {
        // 配置tokenEndpoint
        TokenEnhancerChain tokenEnhancerChain = new TokenEnhancerChain();

        // 获取自定义的TokenGranter
        CompositeTokenGranter tokenGrater = getTokenGrater(endpoints);

        // Enhancers run in list order. jwtTokenEnhancer adds its data first, then
        // jwtAccessTokenConverter encodes the result, so the added data ends up inside the JWT.
        List<TokenEnhancer> tokenEnhancer = new ArrayList<>();
        tokenEnhancerChain.setTokenEnhancers(tokenEnhancer);
        tokenEnhancer.add(jwtTokenEnhancer);
        tokenEnhancer.add(jwtAccessTokenConverter);

        // 配置令牌生成策略
        endpoints.authenticationManager(authenticationManager).tokenGranter(tokenGrater)
                .userDetailsService(userDetailsService)
                .accessTokenConverter(jwtAccessTokenConverter)
                .tokenEnhancer(tokenEnhancerChain)
                .pathMapping("/oauth/token","/api/oauth/Login")
                .tokenStore(tokenStore)
                .reuseRefreshTokens(false);// refresh_token有两种使用方式：重复使用(true)、非重复使用(false)，默认为true

    }

}
