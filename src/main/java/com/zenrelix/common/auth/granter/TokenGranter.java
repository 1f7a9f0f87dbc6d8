/*
 * Contract for one login method. granter takes the raw request parameters and returns the login
 * result, and logout ends the current user's session.
 */
package com.zenrelix.common.auth.granter;

import com.zenrelix.common.base.ActionResult;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.model.login.LoginVO;

import java.util.Map;

/**
 * 登录方式；bean 名即 grant_type
 */
public interface TokenGranter {

    ActionResult<LoginVO> granter(Map<String, String> loginParameters) throws LoginException;

    ActionResult logout();
}
