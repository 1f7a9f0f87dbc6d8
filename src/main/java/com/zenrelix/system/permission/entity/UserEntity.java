/*
 * Row of the base_user table mapped by MyBatis-Plus, with Lombok accessors. UserServiceImpl.create
 * stores password as an MD5 built from the given password and secretkey, so changing secretkey
 * alone stops the stored password from matching.
 */
package com.zenrelix.system.permission.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
@TableName("base_user")
public class UserEntity implements Serializable {
    @TableId
    private String id;
    private String account;
    private String realName;
    private String code;
    private String mobilePhone;
    private String telePhone;
    private String email;
    private String roleId;
    private String headIcon;
    private Integer gender;
    /** 1 启用，0 禁用，2 锁定 */
    private Integer enabledMark;
    private Integer deleteMark;
    private Long sortCode;
    private String secretkey;
    private Integer isAdministrator;
    private String description;
    private String organizeId;
    private String password;
    private Date unlockTime;
    private Integer logErrorCount;
    private Date lastLogTime;
    private Date creatorTime;
    private Date lastModifyTime;
}
