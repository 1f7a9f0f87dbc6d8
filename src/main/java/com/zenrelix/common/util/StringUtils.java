/*
 * Hutool StrUtil, extended with a right-substring helper.
 */
package com.zenrelix.common.util;

import cn.hutool.core.util.StrUtil;

/**
 * 字符串工具
 */
public class StringUtils extends StrUtil {

    /**
     * 取右边 len 个字符
     */
    public static String right(String str, int len) {
        if (str == null || len < 0) {
            return null;
        }
        // right("abcdef", 2) takes substring(4), giving "ef"; a len of 0 gives an empty string.
        return str.length() <= len ? str : str.substring(str.length() - len);
    }
}
