/*
 * Unchecked exception for permission failures, carrying only a message.
 */
package com.zenrelix.common.exception;

public class PermissionException extends BaseException {
    public PermissionException(String message) {
        super(message);
    }
}
