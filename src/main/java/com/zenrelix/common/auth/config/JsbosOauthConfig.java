/*
 * Binds properties under the oauth prefix into single sign-on settings. Unset fields keep their
 * defaults, so SSO stays off and tickets last 60 seconds.
 */
package com.zenrelix.common.auth.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 单点登录设置
 */
@Data
@Component
@ConfigurationProperties(prefix = "oauth")
public class JsbosOauthConfig {
    private Boolean ssoEnabled = false;
    private String loginPath;
    private String defaultSSO;
    /** 登录票据有效秒数 */
    private Long ticketTimeout = 60L;
}
