/*
 * Serializable holder for a third-party enterprise app's corp, agent and client identifiers and
 * its client secret.
 */
package com.zenrelix.common.base.systemconfig;

import java.io.Serializable;

import lombok.Data;

/**
 * 第三方企业应用配置
 */
@Data
public class SysConfigCropModel implements Serializable {
    private String corpId;
    private String agentId;
    private String clientId;
    private String clientSecrent;
}
