/*
 * MyBatis-Plus mapper with generic CRUD for RoleEntity, backing RoleServiceImpl.
 */
package com.zenrelix.system.permission.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrelix.system.permission.entity.RoleEntity;

public interface RoleMapper extends BaseMapper<RoleEntity> {
}
