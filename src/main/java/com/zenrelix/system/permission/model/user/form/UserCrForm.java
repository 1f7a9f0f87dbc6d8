/*
 * Registration input made only of caller-supplied user fields. It has no id, secret key or status
 * fields.
 */
package com.zenrelix.system.permission.model.user.form;

import java.io.Serializable;

import lombok.Data;

/**
 * 注册用户
 */
@Data
public class UserCrForm implements Serializable {
    private String account;
    private String realName;
    /** 未给出时为默认密码 */
    private String password;
    private String mobilePhone;
    private String email;
    private Integer gender;
    private String organizeId;
    private String roleId;
    private String description;
}
