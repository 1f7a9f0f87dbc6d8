/*
 * Per-login user state stored in the token session. tenantId and tenantDbConnectionString drive
 * database switching, while loginDevice and grantType drive logout and granter lookup.
 */
package com.zenrelix.common.base;

import java.io.Serializable;

import lombok.Data;

/**
 * 登录用户信息
 */
@Data
public class UserInfo implements Serializable {
    private String id;
    private String userId;
    private String userName;
    private String userAccount;
    private String organizeId;
    private String departmentId;
    private String tenantId;
    private String tenantDbConnectionString;
    private String token;
    private String theme;
    private String loginDevice;
    private String grantType;
}
