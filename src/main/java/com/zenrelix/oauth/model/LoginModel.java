/*
 * Holds verification-code settings as boxed integers, which stay null until set.
 */
package com.zenrelix.oauth.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class LoginModel implements Serializable {
    private Integer enableVerificationCode;
    private Integer verificationCodeNumber;
}
