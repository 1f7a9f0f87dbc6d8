package com.zenrelix.oauth.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 第三方验证服务地址
 */
@Data
@Component
@ConfigurationProperties(prefix = "third-party")
public class ThirdPartyConfig {
    /** 其后直接接产品ID */
    private String rkkjWxworkVerifyCodeUrl;
}
