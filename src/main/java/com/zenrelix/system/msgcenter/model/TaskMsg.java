/*
 * Input to SendTaskMsgUtils.sendTaskMsg: sendCode picks the template, businessKey fills its
 * placeholders, and toUserIds is split into numbers.
 */
package com.zenrelix.system.msgcenter.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 待发送的消息
 */
@Data
public class TaskMsg implements Serializable {
    private String taskCode;
    /** 模板编码 */
    private String sendCode;
    private Integer toType;
    /** 接收者，逗号分隔；NON_USER 时为手机号 */
    private String toUserIds;
    private TextMsgKeys businessKey;
}
