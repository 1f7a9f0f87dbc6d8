/*
 * One key/value row of base_sys_config; services look rows up by keyName and read keyValue as
 * plain text or JSON.
 */
package com.zenrelix.system.base.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

@Data
@TableName("base_sys_config")
public class SysConfigEntity implements Serializable {
    @TableId
    private String id;
    private String keyName;
    private String keyValue;
}
