/*
 * Issues six-digit SMS codes and checks them. sendSms checks the mobile format and sends the code
 * through SendTaskMsgUtils as a message to a non-user recipient. It then stores the code in
 * CacheUtil under the smsVerifyCode space, keyed by phone. verifyCode reads that same entry back,
 * so it can only succeed for a phone whose code was sent and cached.
 */
package com.zenrelix.system.msgcenter.util;

import cn.hutool.core.util.PhoneUtil;
import cn.hutool.core.util.RandomUtil;

import com.zenrelix.common.util.CacheUtil;
import com.zenrelix.system.msgcenter.enums.ToTypeEnum;
import com.zenrelix.system.msgcenter.model.TaskMsg;
import com.zenrelix.system.msgcenter.model.TextMsgKeys;

import java.util.Collections;

import org.springframework.stereotype.Component;

/**
 * 短信验证码：发送并缓存 300 秒，校验
 */
@Component
public class SmsVerifyCodeUtil {

    private static final String SPACE = "smsVerifyCode";

    private final SendTaskMsgUtils sendTaskMsgUtils;
    private final CacheUtil cacheUtil;

    public SmsVerifyCodeUtil(SendTaskMsgUtils sendTaskMsgUtils, CacheUtil cacheUtil) {
        this.sendTaskMsgUtils = sendTaskMsgUtils;
        this.cacheUtil = cacheUtil;
    }

    public void sendSms(String phone) {
        if (!PhoneUtil.isMobile(phone)) {
            throw new IllegalArgumentException("手机号格式不正确");
        }
        // RandomUtil.randomNumbers(6) gives digits only and keeps leading zeros, for example
        // 004217.
        String code = RandomUtil.randomNumbers(6);
        TaskMsg taskMsg = new TaskMsg();
        taskMsg.setTaskCode("短信验证码");
        taskMsg.setSendCode("SmsCode");
        taskMsg.setToType(ToTypeEnum.NON_USER.getCode());
        taskMsg.setToUserIds(phone);
        TextMsgKeys keys = new TextMsgKeys();
        keys.setKeys(Collections.singletonMap("code", code));
        taskMsg.setBusinessKey(keys);
        sendTaskMsgUtils.sendTaskMsg(taskMsg);
        // The code is cached only after sending returns, so a send that throws stores no new code.
        cacheUtil.insert(SPACE, phone, code, 300);
    }

    public boolean verifyCode(String phone, String code) {
        Object cached = cacheUtil.query(SPACE, phone);
        // The match is an exact string match, and a null code gives false. The entry is not
        // removed here, so a correct code passes again until the cache entry lapses.
        return cached != null && cached.equals(code);
    }
}
