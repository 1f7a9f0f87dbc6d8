/*
 * Thin fastjson helpers for bean conversion, typed-list parsing and serialization.
 */
package com.zenrelix.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;

/**
 * JSON 工具
 */
public class JsonUtil {

    public static <T> T getJsonToBean(Object source, Class<T> clazz) {
        // A String is taken as JSON text; any other object is serialized first, so a map or
        // another bean can be copied into clazz.
        String json = source instanceof String ? (String) source : JSON.toJSONString(source);
        // 字段名须完全一致：登录参数中 client_id 与 clientId 是两个值
        return JSON.parseObject(json, clazz, Feature.DisableFieldSmartMatch);
    }

    public static <T> List<T> getJsonToList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }

    public static String getObjectToString(Object object) {
        return JSON.toJSONString(object);
    }
}
