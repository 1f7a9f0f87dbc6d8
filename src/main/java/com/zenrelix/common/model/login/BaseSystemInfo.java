/*
 * Login policy read through getBaseSystemConfig. A singleLogin of 1 makes logout end all of the
 * user's sessions on that device.
 */
package com.zenrelix.common.model.login;

import java.io.Serializable;

import lombok.Data;

/**
 * 系统登录设置，取自系统配置
 */
@Data
public class BaseSystemInfo implements Serializable {
    private Integer enableVerificationCode;
    private Integer verificationCodeNumber;
    /** 1 锁定后需管理员解锁，2 到时自动解锁 */
    private Integer lockType;
    /** 锁定分钟数 */
    private Integer lockTime;
    private Integer passwordErrorsNumber;
    private Integer singleLogin;
}
