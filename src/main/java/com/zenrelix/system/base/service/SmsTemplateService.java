/*
 * Service interface exposing only MyBatis-Plus generic CRUD for SMS templates.
 */
package com.zenrelix.system.base.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrelix.system.base.entity.SmsTemplateEntity;

public interface SmsTemplateService extends IService<SmsTemplateEntity> {
}
