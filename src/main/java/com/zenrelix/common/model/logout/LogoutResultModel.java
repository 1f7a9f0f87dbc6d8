package com.zenrelix.common.model.logout;

/**
 * 退出结果
 */
public class LogoutResultModel {
}
