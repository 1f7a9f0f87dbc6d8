/*
 * Maps base_sms_template rows; SendTaskMsgUtils finds a template by enCode and takes the first one
 * when a code repeats.
 */
package com.zenrelix.system.base.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/**
 * 短信模板，content 中的 {key} 由消息参数替换
 */
@Data
@TableName("base_sms_template")
public class SmsTemplateEntity implements Serializable {
    @TableId
    private String id;
    private String enCode;
    private String content;
}
