/*
 * Declares an empty class with no fields or methods.
 */
package com.zenrelix.oauth.util;

public class LoginUtil {

}
