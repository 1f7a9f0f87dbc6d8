/*
 * Draws a 120x40 PNG captcha with codeLength characters and 20 noise lines, keeps its text in the
 * HTTP session and writes the image straight into the current response.
 */
package com.zenrelix.common.util;

import cn.hutool.captcha.CaptchaUtil;
import cn.hutool.captcha.LineCaptcha;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * 下载输出
 */
public class DownUtil {

    /**
     * 输出 codeLength 位图形验证码，文字存入会话的 RANDOMCODEKEY
     */
    public static void downCode(Integer codeLength) {
        LineCaptcha captcha = CaptchaUtil.createLineCaptcha(120, 40, codeLength, 20);
        ServletUtil.getSession().setAttribute("RANDOMCODEKEY", captcha.getCode());
        HttpServletResponse response = ServletUtil.getResponse();
        response.setContentType("image/png");
        try {
            captcha.write(response.getOutputStream());
        } catch (IOException e) {
            // Write failures surface as an unchecked exception, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
