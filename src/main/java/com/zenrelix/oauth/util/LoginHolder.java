/*
 * Holds the user verified by an in-progress login in a per-thread slot; passing null removes the
 * slot, so a reused pool thread cannot see an earlier login's user.
 */
package com.zenrelix.oauth.util;

import com.zenrelix.system.permission.entity.UserEntity;

/**
 * 进行中的登录所验证的用户
 */
public class LoginHolder {

    private static final ThreadLocal<UserEntity> USER_ENTITY = new ThreadLocal<>();

    public static UserEntity getUserEntity() {
        return USER_ENTITY.get();
    }

    /**
     * null 清除
     */
    public static void setUserEntity(UserEntity userEntity) {
        if (userEntity == null) {
            USER_ENTITY.remove();
        } else {
            USER_ENTITY.set(userEntity);
        }
    }
}
