package com.zenrelix.common.model.login;

/**
 * 登录配置父类
 */
public class LoginConfigModelParent {
}
