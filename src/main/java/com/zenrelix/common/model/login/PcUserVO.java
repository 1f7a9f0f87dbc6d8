/*
 * Profile of the current user. It repeats UserInfo's ids and adds display details such as head
 * icon, organization name and role. isAdministrator is an Integer.
 */
package com.zenrelix.common.model.login;

import java.io.Serializable;

import lombok.Data;

/**
 * 当前用户基本信息
 */
@Data
public class PcUserVO implements Serializable {
    private String userId;
    private String userAccount;
    private String userName;
    private String headIcon;
    private String organizeId;
    private String organizeName;
    private String roleId;
    private Integer isAdministrator;
    private String tenantId;
}
