/*
 * Login request fields: account and password, plus a verification code and third-party client and
 * corp identifiers.
 */
package com.zenrelix.common.model.login;

import java.io.Serializable;

import lombok.Data;

@Data
public class LoginForm implements Serializable {
    private String account;
    private String password;
    private String code;
    private String clientId;
    private String ddCorpId;
    private String qyhCorpId;
}
