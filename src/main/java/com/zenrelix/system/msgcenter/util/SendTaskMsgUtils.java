/*
 * Sends SMS text built from a stored template. sendTaskMsg looks up the template by the message's
 * sendCode and replaces each {key} with its value. It then posts the phone and content to the
 * configured SMS URL once for each comma-separated recipient.
 */
package com.zenrelix.system.msgcenter.util;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.zenrelix.system.base.entity.SmsTemplateEntity;
import com.zenrelix.system.base.service.SmsTemplateService;
import com.zenrelix.system.msgcenter.model.TaskMsg;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 消息中心：按模板填入参数，以短信发给各手机号
 */
@Component
public class SendTaskMsgUtils {

    private final SmsTemplateService smsTemplateService;
    private final RestTemplate restTemplate;

    /**
     * No default is given, so the application context fails to start if config.sms-url is not set.
     */
    @Value("${config.sms-url}")
    private String smsUrl;

    public SendTaskMsgUtils(SmsTemplateService smsTemplateService, RestTemplate restTemplate) {
        this.smsTemplateService = smsTemplateService;
        this.restTemplate = restTemplate;
    }

    public void sendTaskMsg(TaskMsg taskMsg) {
        QueryWrapper<SmsTemplateEntity> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda().eq(SmsTemplateEntity::getEnCode, taskMsg.getSendCode());
        SmsTemplateEntity template = smsTemplateService.getOne(queryWrapper, false);
        if (template == null) {
            throw new IllegalStateException("短信模板不存在：" + taskMsg.getSendCode());
        }
        String content = template.getContent();
        if (taskMsg.getBusinessKey() != null && taskMsg.getBusinessKey().getKeys() != null) {
            for (Map.Entry<String, String> key : taskMsg.getBusinessKey().getKeys().entrySet()) {
                // Plain text replacement of every occurrence, and a placeholder with no key is
                // left as is. Example: "Code {code}, {x}" with code=1234 becomes "Code 1234, {x}".
                content = content.replace("{" + key.getKey() + "}", key.getValue());
            }
        }
        // Each part is trimmed, so "a, b" sends to a and to b, and every recipient gets the same
        // content.
        for (String phone : taskMsg.getToUserIds().split(",")) {
            Map<String, String> body = new HashMap<>();
            body.put("phone", phone.trim());
            body.put("content", content);
            // The calls run one after another and each response is ignored; an exception from one
            // call ends the loop, so later numbers are not sent.
            restTemplate.postForObject(smsUrl, body, String.class);
        }
    }
}
