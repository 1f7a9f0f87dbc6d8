/*
 * Holds the unionId and nick of a DingTalk user profile.
 */
package com.zenrelix.oauth.model;

import java.io.Serializable;

import lombok.Data;

/**
 * 钉钉用户（users/me）
 */
@Data
public class DingScanUser implements Serializable {
    private String unionId;
    private String nick;
}
