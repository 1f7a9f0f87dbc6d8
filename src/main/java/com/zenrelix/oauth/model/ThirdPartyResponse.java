/*
 * Carries one boolean data flag from a third-party check.
 */
package com.zenrelix.oauth.model;

import lombok.Data;

/**
 * 第三方验证结果
 */
@Data
public class ThirdPartyResponse {
    private boolean data;
}
