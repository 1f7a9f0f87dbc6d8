/*
 * One entry of the dingCom JSON array; DingTalkConfiguration keys entries by corpId, and a
 * repeated corpId keeps only the later entry.
 */
package com.zenrelix.system.msgcenter.model.message;

import java.io.Serializable;

import lombok.Data;

/**
 * 钉钉企业配置
 */
@Data
public class MyDingTalkModel implements Serializable {
    private String corpId;
    private String agentId;
    private String dingComputerUrl;
    private String dingMobileUrl;
    private String appId;
    private String clientId;
    private String clientSecrent;
}
