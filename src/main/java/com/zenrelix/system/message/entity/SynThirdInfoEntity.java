/*
 * One binding row linking thirdObjectId, the third-party id, to systemObjectId, the local id;
 * login looks up user bindings by type and third-party id.
 */
package com.zenrelix.system.message.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/**
 * 第三方身份与本系统对象的绑定
 */
@Data
@TableName("base_syn_third_info")
public class SynThirdInfoEntity implements Serializable {
    @TableId
    private String id;
    /** 1 企业微信，2 钉钉 */
    private String thirdType;
    /** 1 组织，2 用户 */
    private String dataType;
    private String systemObjectId;
    private String thirdObjectId;
}
