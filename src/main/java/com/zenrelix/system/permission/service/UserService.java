/*
 * User service over MyBatis-Plus IService. In UserServiceImpl, create relies on getDefaultPassword
 * and saveOrUpdateCommon, and getInfo returns null for a null id without querying.
 */
package com.zenrelix.system.permission.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrelix.system.permission.entity.UserEntity;

public interface UserService extends IService<UserEntity> {

    UserEntity getUserByAccount(String account);

    UserEntity getInfo(String id);

    /**
     * 新建用户：主键、密钥、密码（未给出时为默认密码）与状态
     */
    void create(UserEntity entity);

    /**
     * 默认密码按该密钥保存的形式
     */
    String getDefaultPassword(String secretkey);

    /**
     * 保存前的公共处理：创建或修改时间
     */
    void saveOrUpdateCommon(String id, UserEntity entity);
}
