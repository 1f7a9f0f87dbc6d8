/*
 * Serializable holder for an enterprise chat app's corp id, agent id and agent secret.
 */
package com.zenrelix.common.base.systemconfig;

import java.io.Serializable;

import lombok.Data;

/**
 * 企业微信配置
 */
@Data
public class QyChatModel implements Serializable {
    private String qyhCorpId;
    private String qyhAgentId;
    private String qyhAgentSecret;
}
