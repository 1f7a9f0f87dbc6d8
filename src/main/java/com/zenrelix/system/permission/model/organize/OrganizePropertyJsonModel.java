/*
 * Holds two extra organization properties. defaultValue sets both to empty strings instead of
 * null, so readers of a default model need no null checks.
 */
package com.zenrelix.system.permission.model.organize;

import java.io.Serializable;

import lombok.Data;

/**
 * 组织扩展属性
 */
@Data
public class OrganizePropertyJsonModel implements Serializable {
    private String shortName;
    private String managerId;

    public static OrganizePropertyJsonModel defaultValue() {
        OrganizePropertyJsonModel model = new OrganizePropertyJsonModel();
        model.setShortName("");
        model.setManagerId("");
        return model;
    }
}
