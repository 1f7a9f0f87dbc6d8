/*
 * Spring injects every TokenGranter bean keyed by bean name. Lookups here return the matching
 * granter, or null.
 */
package com.zenrelix.common.auth.granter;

import com.zenrelix.common.auth.util.UserProvider;
import com.zenrelix.common.util.StringUtils;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 按 grant_type 取登录方式
 */
@Component
public class TokenGranterBuilder {

    private final Map<String, TokenGranter> granters;

    public TokenGranterBuilder(Map<String, TokenGranter> granters) {
        this.granters = granters;
    }

    public TokenGranter getGranter(String grantType) {
        return grantType == null ? null : granters.get(grantType);
    }

    /**
     * 未指定时取当前用户登录所用的方式
     */
    public TokenGranter getGranterByLogin(String grantType) {
        // A blank value falls back to the grantType saved in the session at login. With no
        // logged-in user that is null, so null is returned.
        if (StringUtils.isBlank(grantType)) {
            grantType = UserProvider.getUser().getGrantType();
        }
        return getGranter(grantType);
    }
}
