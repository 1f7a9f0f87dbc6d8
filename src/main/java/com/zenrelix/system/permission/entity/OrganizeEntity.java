/*
 * Row of the base_organize table mapped by MyBatis-Plus, keyed by id. parentId links each node to
 * its parent, and Lombok @Data supplies the accessors.
 */
package com.zenrelix.system.permission.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

@Data
@TableName("base_organize")
public class OrganizeEntity implements Serializable {
    @TableId
    private String id;
    private String parentId;
    private String enCode;
    private String fullName;
    /** company 或 department */
    private String category;
    private Integer enabledMark;
    private Integer deleteMark;
    private Long sortCode;
    private String propertyJson;
    /** 所属公司 */
    private String organizeId;
}
