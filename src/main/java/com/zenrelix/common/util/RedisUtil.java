package com.zenrelix.common.util;

import org.springframework.stereotype.Component;

/**
 * Redis 工具；本服务的缓存由 CacheUtil 在进程内保存，这里没有成员被使用
 */
@Component
public class RedisUtil {
}
