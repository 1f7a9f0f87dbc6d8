/*
 * Unchecked base for the app's exceptions, with an optional cause.
 */
package com.zenrelix.common.exception;

public class BaseException extends RuntimeException {
    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
