/*
 * Generates primary keys as Hutool Snowflake IDs in decimal string form.
 */
package com.zenrelix.common.util;

import cn.hutool.core.util.IdUtil;

public class RandomUtil {

    /**
     * 新的主键
     */
    public static String uuId() {
        return IdUtil.getSnowflakeNextIdStr();
    }
}
