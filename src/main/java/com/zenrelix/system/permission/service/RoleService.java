/*
 * Role service over MyBatis-Plus IService. getListByEnCode returns every role whose enCode equals
 * the argument.
 */
package com.zenrelix.system.permission.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrelix.system.permission.entity.RoleEntity;

import java.util.List;

public interface RoleService extends IService<RoleEntity> {

    List<RoleEntity> getListByEnCode(String enCode);
}
