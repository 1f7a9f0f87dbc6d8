/*
 * MyBatis-Plus mapper with only generic CRUD for configuration rows.
 */
package com.zenrelix.system.base.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrelix.system.base.entity.SysConfigEntity;

public interface SysConfigMapper extends BaseMapper<SysConfigEntity> {
}
