/*
 * Recipient kinds with Integer codes: USER is 1 and NON_USER is 2.
 */
package com.zenrelix.system.msgcenter.enums;

/**
 * 接收者类型
 */
public enum ToTypeEnum {
    USER(1),
    NON_USER(2);

    private final Integer code;

    ToTypeEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
