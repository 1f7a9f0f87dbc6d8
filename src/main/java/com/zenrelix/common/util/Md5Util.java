/*
 * Hashes a string to MD5 hex through Hutool's SecureUtil.
 */
package com.zenrelix.common.util;

import cn.hutool.crypto.SecureUtil;

public class Md5Util {

    /**
     * 小写十六进制 MD5
     */
    public static String getStringMd5(String str) {
        return SecureUtil.md5(str);
    }
}
