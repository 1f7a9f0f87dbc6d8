/*
 * Entry point for login. It picks the TokenGranter whose bean name equals the grant_type parameter
 * and passes it every parameter unchanged.
 */
package com.zenrelix.common.auth.service;

import com.zenrelix.common.auth.granter.TokenGranter;
import com.zenrelix.common.auth.granter.TokenGranterBuilder;
import com.zenrelix.common.base.ActionResult;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.model.login.LoginVO;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 按 grant_type 交给对应的登录方式
 */
@Service
public class AuthService {

    private final TokenGranterBuilder tokenGranterBuilder;

    public AuthService(TokenGranterBuilder tokenGranterBuilder) {
        this.tokenGranterBuilder = tokenGranterBuilder;
    }

    public ActionResult<LoginVO> login(Map<String, String> parameters) throws LoginException {
        TokenGranter granter = tokenGranterBuilder.getGranter(parameters.get("grant_type"));
        // An unknown or missing grant_type fails with a LoginException naming the value. When the
        // parameter is absent, the message ends in null.
        if (granter == null) {
            throw new LoginException("不支持的登录方式：" + parameters.get("grant_type"));
        }
        return granter.granter(parameters);
    }
}
