/*
 * Supplies the user authorization cache-key prefix from config.cache-key.user-authorize,
 * defaulting to userAuthorize_ when the property is absent.
 */
package com.zenrelix.common.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 缓存键前缀
 */
@Component
public class CacheKeyUtil {

    @Value("${config.cache-key.user-authorize:userAuthorize_}")
    private String userAuthorize;

    public String getUserAuthorize() {
        return userAuthorize;
    }
}
