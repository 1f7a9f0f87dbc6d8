/*
 * Row of the base_role table mapped by MyBatis-Plus and keyed by id. RoleServiceImpl looks roles
 * up by enCode.
 */
package com.zenrelix.system.permission.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

@Data
@TableName("base_role")
public class RoleEntity implements Serializable {
    @TableId
    private String id;
    private String enCode;
    private String fullName;
}
