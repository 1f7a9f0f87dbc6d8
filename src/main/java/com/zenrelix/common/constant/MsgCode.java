/*
 * Message texts looked up by code. get(args) fills {0}-style placeholders with MessageFormat, so
 * LOG108.get(5) gives the locked-for-5-minutes text.
 */
package com.zenrelix.common.constant;

import java.text.MessageFormat;

/**
 * 提示信息
 */
public enum MsgCode {
    LOG001("登录过期，请重新登录"),
    LOG003("账号不存在"),
    LOG012("账号已被锁定，请联系管理员"),
    LOG101("账号或密码错误"),
    LOG105("获取租户信息失败"),
    LOG108("账号已被锁定，请{0}分钟后再试"),
    LOG205("重置密码成功"),
    LOG206("重置密码失败"),
    OA008("未找到第三方登录配置"),
    OA014("退出成功"),
    SU001("新建成功"),
    SU017("解锁成功");

    private final String text;

    MsgCode(String text) {
        this.text = text;
    }

    public String get() {
        return text;
    }

    public String get(Object... args) {
        // MessageFormat formats numbers with locale grouping, so 1500 may appear as "1,500".
        return MessageFormat.format(text, args);
    }
}
