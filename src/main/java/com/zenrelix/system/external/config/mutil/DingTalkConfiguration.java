/*
 * Caches DingTalk corp entries parsed from the dingCom config as a map from corpId to model.
 * initModels rebuilds the whole map and swaps it in. getDingTalkModel rebuilds before each lookup,
 * so config changes show at once at the cost of one query per call. getDingTalkModels returns
 * whatever the last rebuild produced, which is an empty map before the first rebuild.
 */
package com.zenrelix.system.external.config.mutil;

import com.zenrelix.common.util.JsonUtil;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.system.base.entity.SysConfigEntity;
import com.zenrelix.system.base.service.SysConfigService;
import com.zenrelix.system.msgcenter.model.message.MyDingTalkModel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 钉钉企业配置，读自系统配置 dingCom，按 corpId 索引
 */
@Component
public class DingTalkConfiguration {

    private final SysConfigService sysConfigService;
    /**
     * volatile and replaced whole, never changed in place, so readers on other threads see either
     * the old or the new complete map.
     */
    private volatile Map<String, MyDingTalkModel> dingTalkModels = new LinkedHashMap<>();

    public DingTalkConfiguration(SysConfigService sysConfigService) {
        this.sysConfigService = sysConfigService;
    }

    public void initModels() {
        Map<String, MyDingTalkModel> models = new LinkedHashMap<>();
        SysConfigEntity config = sysConfigService.getConfigByKeyName("dingCom");
        if (config != null && StringUtils.isNotBlank(config.getKeyValue())) {
            // A repeated corpId keeps its first position but takes the later entry's value.
            JsonUtil.getJsonToList(config.getKeyValue(), MyDingTalkModel.class).forEach(model -> models.put(model.getCorpId(), model));
        }
        dingTalkModels = models;
    }

    public Map<String, MyDingTalkModel> getDingTalkModels() {
        return dingTalkModels;
    }

    public MyDingTalkModel getDingTalkModel(String corpId) {
        initModels();
        return dingTalkModels.get(corpId);
    }
}
