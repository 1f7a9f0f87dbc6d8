/*
 * Builds the third-party login entries from the socialsLogin system setting, which is a JSON array
 * of objects. An entry is dropped unless its enabled value reads as the string 1. Each kept entry
 * gets its names and a renderUrl that ends in the ticket parameter name, so a caller only appends
 * the ticket value.
 */
package com.zenrelix.system.permission.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.system.base.entity.SysConfigEntity;
import com.zenrelix.system.base.service.SysConfigService;
import com.zenrelix.system.permission.model.socails.SocialsUserVo;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.RestController;

/**
 * 第三方登录
 */
@RestController
public class SocialsUserController {

    private final SysConfigService sysConfigService;

    public SocialsUserController(SysConfigService sysConfigService) {
        this.sysConfigService = sysConfigService;
    }

    /**
     * 系统配置 socialsLogin 中启用的第三方登录
     */
    public List<SocialsUserVo> getLoginList(String ticketName) {
        List<SocialsUserVo> list = new ArrayList<>();
        SysConfigEntity config = sysConfigService.getConfigByKeyName("socialsLogin");
        // A missing setting or a blank value yields an empty list instead of an error.
        if (config == null || StringUtils.isBlank(config.getKeyValue())) {
            return list;
        }
        for (Object item : JSON.parseArray(config.getKeyValue())) {
            JSONObject social = (JSONObject) item;
            if (!"1".equals(social.getString("enabled"))) {
                continue;
            }
            String url = social.getString("url");
            SocialsUserVo vo = new SocialsUserVo();
            vo.setEnname(social.getString("enname"));
            vo.setName(social.getString("name"));
            // The separator depends on whether the url already has a query. With ticket name T,
            // /ding/login gives /ding/login?T= and /a?x=1 gives /a?x=1&T=.
            vo.setRenderUrl(url + (url.contains("?") ? "&" : "?") + ticketName + "=");
            list.add(vo);
        }
        return list;
    }
}
