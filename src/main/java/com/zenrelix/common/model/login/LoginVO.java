/*
 * Login response with the session token, a theme and wl_qrcode.
 */
package com.zenrelix.common.model.login;

import java.io.Serializable;

import lombok.Data;

@Data
public class LoginVO implements Serializable {
    private String token;
    private String theme;
    private String wl_qrcode;
}
