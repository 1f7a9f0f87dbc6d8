/*
 * Shared skeleton for Sa-Token login methods. Subclasses supply getGrantType and getUserDetailKey
 * and can use switchTenant, getSysconfig and loginAccount in their granter. loginAccount needs a
 * UserEntity already placed in LoginHolder. It runs the preLogin hook, fills userInfo through
 * LoginService, creates the session through UserProvider, then runs loginSuccess. Tenant switching
 * writes to DataSourceContextHolder, so every later query on the same thread reads the tenant's
 * database.
 */
package com.zenrelix.common.auth.granter;

import cn.dev33.satoken.context.SaHolder;

import com.zenrelix.common.auth.consts.DeviceType;
import com.zenrelix.common.auth.service.LoginSatokenService;
import com.zenrelix.common.auth.util.UserProvider;
import com.zenrelix.common.base.ActionResult;
import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.config.ConfigValueUtil;
import com.zenrelix.common.constant.MsgCode;
import com.zenrelix.common.database.data.DataSourceContextHolder;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.model.login.BaseSystemInfo;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.oauth.service.LoginService;
import com.zenrelix.oauth.util.LoginHolder;
import com.zenrelix.system.base.entity.SysConfigEntity;
import com.zenrelix.system.base.service.SysConfigService;
import com.zenrelix.system.permission.entity.UserEntity;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sa-Token 登录方式的公共流程
 */
public abstract class AbstractTokenGranter implements TokenGranter {

    protected final String authenticationUrl;

    @Autowired
    protected ConfigValueUtil configValueUtil;
    @Autowired
    protected LoginSatokenService loginSatokenService;
    @Autowired
    private LoginService baseLoginService;
    @Autowired
    private SysConfigService sysConfigService;

    protected AbstractTokenGranter(String authenticationUrl) {
        this.authenticationUrl = authenticationUrl;
    }

    /**
     * 多租户时找出用户的租户并切换到其数据库；账号未知时取请求参数 account
     */
    protected void switchTenant(UserInfo userInfo) throws LoginException {
        // With multi-tenancy off every query stays on the main database, so nothing is switched.
        if (!configValueUtil.isMultiTenancy()) {
            return;
        }
        // A tenant already known in userInfo is switched to directly, with no call to the tenant
        // service.
        if (StringUtils.isNotEmpty(userInfo.getTenantId())) {
            DataSourceContextHolder.setDatasource(userInfo.getTenantId(), userInfo.getTenantDbConnectionString());
            return;
        }
        // getTenantAccount looks the tenant up by account, so an empty account is filled from the
        // current request's account parameter, read through SaHolder.
        if (StringUtils.isEmpty(userInfo.getUserAccount())) {
            userInfo.setUserAccount(SaHolder.getRequest().getParam("account"));
        }
        // Fills tenantId and the connection string into userInfo and switches the thread's
        // datasource. It throws LoginException when no tenant is found.
        loginSatokenService.getTenantAccount(userInfo);
    }

    /**
     * As a side effect of getBaseSystemConfig, this also switches to the tenant's database when
     * multi-tenancy is on and the tenant is cached.
     */
    protected BaseSystemInfo getSysconfig(UserInfo userInfo) {
        return loginSatokenService.getBaseSystemConfig(userInfo.getTenantId());
    }

    /**
     * Returns null when no config row exists for the key.
     */
    protected String getConfigByKeyName(String keyName) {
        SysConfigEntity entity = sysConfigService.getConfigByKeyName(keyName);
        return entity == null ? null : entity.getKeyValue();
    }

    /**
     * 以 preAuthenticate 放入 LoginHolder 的用户登录
     */
    protected void loginAccount(UserInfo userInfo, BaseSystemInfo baseSystemInfo) throws LoginException {
        // Without a prepared user entity the login fails with LOG101, the generic
        // wrong-account-or-password text.
        UserEntity userEntity = LoginHolder.getUserEntity();
        if (userEntity == null) {
            throw new LoginException(MsgCode.LOG101.get());
        }
        preLogin(userInfo, baseSystemInfo);
        // The grant type is set before the session is stored, so getGranterByLogin can later find
        // this granter from the saved UserInfo.
        userInfo.setGrantType(getGrantType());
        baseLoginService.userInfo(userInfo, userEntity, baseSystemInfo);
        // Creates the token and writes it into userInfo. loginSuccess runs only after the session
        // exists.
        UserProvider.login(userInfo);
        loginSuccess(userInfo, baseSystemInfo);
    }

    /**
     * Hook with no default action. A subclass may throw LoginException here to stop the login
     * before any session is created.
     */
    protected void preLogin(UserInfo userInfo, BaseSystemInfo baseSystemInfo) throws LoginException {
    }

    /**
     * The default post-login step updates the user's record through LoginService. An override that
     * does not call super skips that update.
     */
    protected void loginSuccess(UserInfo userInfo, BaseSystemInfo baseSystemInfo) {
        baseLoginService.loginUpdateUser(userInfo.getUserId());
    }

    /**
     * singleLogin 为 1 时结束该用户在此设备上的所有会话，否则只结束当前 token
     */
    @Override
    public ActionResult logout() {
        // An empty UserInfo, as returned for a missing or invalid token, has no userId, so logout
        // still returns success without ending anything.
        UserInfo userInfo = UserProvider.getUser();
        if (userInfo.getUserId() != null) {
            // String.valueOf turns a null singleLogin into "null", which falls through to the
            // token-only branch.
            if ("1".equals(String.valueOf(loginSatokenService.getBaseSystemConfig(userInfo.getTenantId()).getSingleLogin()))) {
                // DeviceType.valueOf throws IllegalArgumentException unless the stored device is
                // PC or APP. UserProvider.login writes PC when the device is blank.
                UserProvider.logoutByUserId(userInfo.getUserId(), DeviceType.valueOf(userInfo.getLoginDevice()));
            } else {
                UserProvider.logoutByToken(userInfo.getToken());
            }
        }
        return ActionResult.success(MsgCode.OA014.get());
    }

    /**
     * Written into UserInfo.grantType at login. getGranterByLogin later uses that value as a
     * bean-name key.
     */
    protected abstract String getGrantType();

    protected abstract String getUserDetailKey();
}
