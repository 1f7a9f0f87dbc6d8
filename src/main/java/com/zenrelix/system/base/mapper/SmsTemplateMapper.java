/*
 * MyBatis-Plus mapper with only generic CRUD for SMS template rows.
 */
package com.zenrelix.system.base.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.zenrelix.system.base.entity.SmsTemplateEntity;

public interface SmsTemplateMapper extends BaseMapper<SmsTemplateEntity> {
}
