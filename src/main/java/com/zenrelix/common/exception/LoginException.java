/*
 * Login failure. As a RuntimeException it needs no catch, despite the throws clauses on callers.
 */
package com.zenrelix.common.exception;

public class LoginException extends BaseException {
    public LoginException(String message) {
        super(message);
    }

    public LoginException(String message, Throwable cause) {
        super(message, cause);
    }
}
