package com.zenrelix.common.util;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * JSON 工具
 */
public class JsonUtil {

    public static <T> T getJsonToBean(Object source, Class<T> clazz) {
        String json = source instanceof String ? (String) source : JSON.toJSONString(source);
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> getJsonToList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }

    public static String getObjectToString(Object object) {
        return JSON.toJSONString(object);
    }
}
