/*
 * Reads system settings from base_sys_config rows keyed by keyName. Single-key reads return null
 * when the row is missing. getSysInfo folds every row into one map and converts it to
 * BaseSystemInfo. The WeCom list and the system address each read one key and parse or return its
 * value.
 */
package com.zenrelix.system.base.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.zenrelix.common.base.systemconfig.QyChatModel;
import com.zenrelix.common.model.login.BaseSystemInfo;
import com.zenrelix.common.util.JsonUtil;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.system.base.entity.SysConfigEntity;
import com.zenrelix.system.base.mapper.SysConfigMapper;
import com.zenrelix.system.base.service.SysConfigService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class SysConfigServiceImpl extends ServiceImpl<SysConfigMapper, SysConfigEntity> implements SysConfigService {

    @Override
    public SysConfigEntity getConfigByKeyName(String keyName) {
        QueryWrapper<SysConfigEntity> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda().eq(SysConfigEntity::getKeyName, keyName);
        // Passing false returns the first row instead of throwing when a key is stored twice.
        return getOne(queryWrapper, false);
    }

    @Override
    public BaseSystemInfo getSysInfo() {
        Map<String, String> values = new HashMap<>();
        // If a keyName repeats, the later row in list order overwrites the earlier one.
        list().forEach(config -> values.put(config.getKeyName(), config.getKeyValue()));
        return JsonUtil.getJsonToBean(values, BaseSystemInfo.class);
    }

    @Override
    public List<QyChatModel> getQyChatModelList() {
        SysConfigEntity config = getConfigByKeyName("qyhCom");
        if (config == null || StringUtils.isBlank(config.getKeyValue())) {
            // Returns a new empty list rather than null, so callers can stream over it and raise
            // their own not-found error.
            return new ArrayList<>();
        }
        return JsonUtil.getJsonToList(config.getKeyValue(), QyChatModel.class);
    }

    @Override
    public String getSystemAddress(String terminal) {
        // Only an exact lower-case "pc" picks the computer URL; "PC", null or "app" all read
        // sysMobileUrl.
        SysConfigEntity config = getConfigByKeyName("pc".equals(terminal) ? "sysComputerUrl" : "sysMobileUrl");
        return config == null ? null : config.getKeyValue();
    }
}
