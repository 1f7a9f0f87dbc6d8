/*
 * Soft-delete flag values: 0 for rows kept, 1 for rows marked deleted.
 */
package com.zenrelix.common.base;

/**
 * 删除标志
 */
public enum DeleteMarkEnum {
    NOT_DELETE(0),
    DELETE(1);

    private final Integer code;

    DeleteMarkEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
