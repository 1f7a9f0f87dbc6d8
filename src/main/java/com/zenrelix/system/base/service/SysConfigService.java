/*
 * Reads system configuration from key/value rows: one key at a time, all rows merged into login
 * settings, the parsed WeCom list, or the address for a terminal. The implementation returns null
 * or an empty result for missing keys instead of throwing.
 */
package com.zenrelix.system.base.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.zenrelix.common.base.systemconfig.QyChatModel;
import com.zenrelix.common.model.login.BaseSystemInfo;
import com.zenrelix.system.base.entity.SysConfigEntity;

import java.util.List;

public interface SysConfigService extends IService<SysConfigEntity> {

    /**
     * 该键的配置，不存在时为 null
     */
    SysConfigEntity getConfigByKeyName(String keyName);

    /**
     * 由配置行组成的系统登录设置
     */
    BaseSystemInfo getSysInfo();

    /**
     * 企业微信配置（键 qyhCom）
     */
    List<QyChatModel> getQyChatModelList();

    /**
     * pc 为 sysComputerUrl，其余为 sysMobileUrl
     */
    String getSystemAddress(String terminal);
}
