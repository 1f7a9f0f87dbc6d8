package com.zenrelix.common.auth.consts;

/**
 * Sa-Token 登录设备
 */
public enum DeviceType {
    PC,
    APP
}
