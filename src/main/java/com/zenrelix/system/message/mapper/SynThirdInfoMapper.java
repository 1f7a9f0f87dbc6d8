/*
 * MyBatis-Plus mapper with only generic CRUD for third-party binding rows.
 */
package com.zenrelix.system.message.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrelix.system.message.entity.SynThirdInfoEntity;

public interface SynThirdInfoMapper extends BaseMapper<SynThirdInfoEntity> {
}
