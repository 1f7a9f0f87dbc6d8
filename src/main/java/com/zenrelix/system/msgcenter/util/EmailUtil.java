/*
 * Tells whether a string is an email address by delegating the check to Hutool's Validator.
 */
package com.zenrelix.system.msgcenter.util;

import cn.hutool.core.lang.Validator;

public class EmailUtil {

    public static boolean isEmail(String value) {
        return Validator.isEmail(value);
    }
}
