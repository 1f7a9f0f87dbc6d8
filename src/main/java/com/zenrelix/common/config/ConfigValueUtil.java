/*
 * Binds properties under the config prefix. multiTenancy defaults to false, which turns off all
 * tenant lookup and switching, and scan-code certificates last 180 seconds unless set.
 */
package com.zenrelix.common.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 平台设置
 */
@Data
@Component
@ConfigurationProperties(prefix = "config")
public class ConfigValueUtil {
    private boolean multiTenancy;
    /** 扫码凭证有效秒数 */
    private Long codeCertificateTimeout = 180L;
    private String appDomain;
    private String frontDomain;
}
