/*
 * Finds the user a login refers to. Results are returned as Object, leaving the entity type to
 * each implementation.
 */
package com.zenrelix.common.auth.service;

import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.exception.LoginException;

/**
 * 按登录信息取用户
 */
public interface UserDetailService {

    Object loadUserEntity(UserInfo userInfo) throws LoginException;

    /**
     * enableAutoRegister 为 1 时，不存在的用户自动注册
     */
    Object loadUserEntity(UserInfo userInfo, Integer enableAutoRegister) throws LoginException;
}
