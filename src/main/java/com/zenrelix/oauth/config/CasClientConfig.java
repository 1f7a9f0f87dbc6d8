package com.zenrelix.oauth.config;

import java.util.HashMap;
import java.util.Map;

import org.jasig.cas.client.authentication.AuthenticationFilter;
import org.jasig.cas.client.validation.Cas20ProxyReceivingTicketValidationFilter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * CAS 客户端过滤器：/api/cas/* 先到 CAS 登录，回来的票据经校验后断言存入会话
 */
@Configuration
public class CasClientConfig {

    @Value("${cas.server-url}")
    private String casServerUrl;
    @Value("${cas.server-name}")
    private String serverName;

    @Bean
    public FilterRegistrationBean<Cas20ProxyReceivingTicketValidationFilter> casValidationFilter() {
        FilterRegistrationBean<Cas20ProxyReceivingTicketValidationFilter> registration =
                new FilterRegistrationBean<>(new Cas20ProxyReceivingTicketValidationFilter());
        Map<String, String> params = params();
        params.put("casServerUrlPrefix", casServerUrl);
        registration.setInitParameters(params);
        registration.addUrlPatterns("/api/cas/*");
        // Lower order runs first, so a request carrying a ticket is validated at 10 before the
        // authentication filter at 11 checks it.
        registration.setOrder(10);
        return registration;
    }

    @Bean
    public FilterRegistrationBean<AuthenticationFilter> casAuthenticationFilter() {
        FilterRegistrationBean<AuthenticationFilter> registration = new FilterRegistrationBean<>(new AuthenticationFilter());
        Map<String, String> params = params();
        params.put("casServerLoginUrl", casServerUrl + "/login");
        registration.setInitParameters(params);
        registration.addUrlPatterns("/api/cas/*");
        registration.setOrder(11);
        return registration;
    }

    private Map<String, String> params() {
        // A new map for each call keeps each filter's parameters separate.
        Map<String, String> params = new HashMap<>();
        params.put("serverName", serverName);
        return params;
    }
}
