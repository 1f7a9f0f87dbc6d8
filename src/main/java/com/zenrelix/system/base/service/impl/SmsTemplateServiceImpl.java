/*
 * Spring bean that gives SMS templates the generic CRUD of ServiceImpl over SmsTemplateMapper;
 * SendTaskMsgUtils uses its getOne to find a template by code.
 */
package com.zenrelix.system.base.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrelix.system.base.entity.SmsTemplateEntity;
import com.zenrelix.system.base.mapper.SmsTemplateMapper;
import com.zenrelix.system.base.service.SmsTemplateService;

import org.springframework.stereotype.Service;

@Service
public class SmsTemplateServiceImpl extends ServiceImpl<SmsTemplateMapper, SmsTemplateEntity> implements SmsTemplateService {
}
