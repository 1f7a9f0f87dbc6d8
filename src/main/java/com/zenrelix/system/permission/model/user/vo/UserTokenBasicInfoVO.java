/*
 * Flat view of a user that names both its company and its department by id and by name, so a
 * reader needs no extra organization lookup.
 */
package com.zenrelix.system.permission.model.user.vo;

import java.io.Serializable;

import lombok.Data;

@Data
public class UserTokenBasicInfoVO implements Serializable {
    private String id;
    private String account;
    private String realName;
    private String mobilePhone;
    private String email;
    private Integer gender;
    private String headIcon;
    private String organizeId;
    private String organizeName;
    private String departmentId;
    private String departmentName;
}
