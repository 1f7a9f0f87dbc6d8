/*
 * Completes a scan-code login. From the token of a user already signed in, it builds a fresh
 * UserInfo for the same user and tenant, switches to that tenant, loads and checks the user, signs
 * in again, and returns the new token and theme. Each step runs in sequence on the same userInfo.
 */
package com.zenrelix.oauth.granter;

import com.zenrelix.common.auth.granter.AbstractTokenGranter;
import com.zenrelix.common.auth.granter.UserDetailsServiceBuilder;
import com.zenrelix.common.auth.util.UserProvider;
import com.zenrelix.common.base.ActionResult;
import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.constant.MsgCode;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.model.login.BaseSystemInfo;
import com.zenrelix.common.model.login.LoginVO;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.oauth.service.LoginService;
import com.zenrelix.oauth.util.LoginHolder;
import com.zenrelix.system.permission.entity.UserEntity;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 扫码确认登录：以参数 token 的用户再登录一次
 */
@Component("scancode")
public class ScanCodeTokenGranter extends AbstractTokenGranter {

    @Autowired
    private LoginService loginService;
    @Autowired
    private UserDetailsServiceBuilder userDetailsServiceBuilder;

    public ScanCodeTokenGranter() {
        super("");
    }

    @Override
    public ActionResult<LoginVO> granter(Map<String, String> loginParameters) throws LoginException {
        // The owner's userId is the only check; when it is empty, the login is refused with
        // LOG001.
        UserInfo owner = UserProvider.getUser(loginParameters.get("token"));
        if (StringUtils.isEmpty(owner.getUserId())) {
            throw new LoginException(MsgCode.LOG001.get());
        }
        // Only the userId, tenant ID and tenant connection string are carried over, so nothing
        // else from the owner's session reaches the new login.
        UserInfo userInfo = new UserInfo();
        userInfo.setUserId(owner.getUserId());
        userInfo.setTenantId(owner.getTenantId());
        userInfo.setTenantDbConnectionString(owner.getTenantDbConnectionString());
        // Tenant switching comes before the config and user lookups that follow it.
        switchTenant(userInfo);
        BaseSystemInfo baseSystemInfo = getSysconfig(userInfo);
        UserEntity userEntity = (UserEntity) userDetailsServiceBuilder.getUserDetailService(getUserDetailKey()).loadUserEntity(userInfo);
        loginService.isExistUser(userEntity, baseSystemInfo);
        LoginHolder.setUserEntity(userEntity);
        loginAccount(userInfo, baseSystemInfo);
        LoginVO loginVO = new LoginVO();
        // Token and theme are read from userInfo only after loginAccount has run on it.
        loginVO.setToken(userInfo.getToken());
        loginVO.setTheme(userInfo.getTheme());
        return ActionResult.success(loginVO);
    }

    @Override
    protected String getGrantType() {
        return "scancode";
    }

    @Override
    protected String getUserDetailKey() {
        return "USERDETAIL_UserId";
    }
}
