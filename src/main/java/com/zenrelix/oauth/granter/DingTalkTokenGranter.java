/*
 * Logs a user in through DingTalk. The form's clientId is first matched against the corporation
 * list stored under the dingCom config key, and LoginService.getAccountByQywechat then turns the
 * login code and qyhCorpId into a local account name. granter runs tenant switch, system config,
 * preAuthenticate, loginAccount and getLoginVo in that order, and preAuthenticate fills the shared
 * UserInfo that the inherited login step relies on. authenticateFailure counts failed checks and
 * can lock the user. authenticateLock refuses a locked user, or lifts the lock once it has
 * expired, on the next attempt.
 */
package com.zenrelix.oauth.granter;

import cn.dev33.satoken.context.SaHolder;

import com.zenrelix.common.auth.consts.DeviceType;
import com.zenrelix.common.auth.granter.AbstractTokenGranter;
import com.zenrelix.common.auth.granter.UserDetailsServiceBuilder;
import com.zenrelix.common.auth.model.LoginTicketModel;
import com.zenrelix.common.auth.util.TicketUtil;
import com.zenrelix.common.auth.util.UserProvider;
import com.zenrelix.common.base.ActionResult;
import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.base.systemconfig.SysConfigCropModel;
import com.zenrelix.common.constant.MsgCode;
import com.zenrelix.common.database.util.TenantDataSourceUtil;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.model.login.BaseSystemInfo;
import com.zenrelix.common.model.login.LoginForm;
import com.zenrelix.common.model.login.LoginVO;
import com.zenrelix.common.model.tenant.TenantVO;
import com.zenrelix.common.util.JsonUtil;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.oauth.model.SocialUnbindModel;
import com.zenrelix.oauth.service.LoginService;
import com.zenrelix.oauth.util.LoginHolder;
import com.zenrelix.system.permission.entity.UserEntity;
import com.zenrelix.system.permission.service.UserService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component("DingTalk")
public class DingTalkTokenGranter extends AbstractTokenGranter {
    /**
     * Grant type name; equals the bean name and getGrantType.
     */
    public static final String GRANT_TYPE = "DingTalk";
    public static final Integer ORDER = 7;
    private static final String URL_LOGIN = "";


    @Autowired
    private UserService userApi;
    @Autowired
    protected LoginService loginService;
    @Autowired
    private UserDetailsServiceBuilder userDetailsServiceBuilder;


    public DingTalkTokenGranter() {
        super(URL_LOGIN);
    }

    public DingTalkTokenGranter(String authenticationUrl) {
        super(authenticationUrl);
    }

    /**
     * preAuthenticate must finish before loginAccount, because it sets the account, id and name on
     * userInfo and makes it the local login user.
     */
    public ActionResult<LoginVO> granter(Map<String, String> loginParameters) throws LoginException {
        LoginForm loginForm = JsonUtil.getJsonToBean(loginParameters, LoginForm.class);
        UserInfo userInfo = UserProvider.getUser();
        switchTenant(userInfo);
        BaseSystemInfo baseSystemInfo = getSysconfig(userInfo);
        preAuthenticate(loginForm, userInfo, baseSystemInfo);
        super.loginAccount(userInfo, baseSystemInfo);
        LoginVO loginResult = getLoginVo(userInfo);
        return ActionResult.success(loginResult);
    }

    public int getOrder() {
        return ORDER;
    }

    protected void preAuthenticate(LoginForm loginForm, UserInfo userInfo, BaseSystemInfo sysConfigInfo) throws LoginException {
        // The dingCom value holds a JSON list of corporation configs; a missing or empty value
        // fails with OA008.
        String keyValue = getConfigByKeyName("dingCom");
        if (StringUtils.isEmpty(keyValue)) {
            throw new LoginException(MsgCode.OA008.get());
        }
        List<SysConfigCropModel> list;
        try {
            // A value that is not a valid list is logged and rethrown as a LoginException that
            // keeps the cause.
            list = JsonUtil.getJsonToList(keyValue,SysConfigCropModel.class);
        } catch (Exception e) {
            log.error("键名[{}]的配置值解析为SysConfigCropModel列表时发生未知异常", "dingCom", e);
            throw new LoginException("获取SysConfig配置失败：配置值解析异常", e);
        }
        // The first entry whose clientId equals the form's is used. A null clientId in the form
        // matches no entry and fails with OA008.
        SysConfigCropModel sysConfigCropModel = list.stream().filter((config) -> {
            return config.getClientId().equals(loginForm.getClientId());
        }).findFirst().orElse(null);
        if (Objects.isNull(sysConfigCropModel)) {
            throw new LoginException(MsgCode.OA008.get());
        } else {
            // A null or empty account name means no bound account and fails with LOG003.
            String username = this.loginService.getAccountByQywechat(loginForm.getCode(),loginForm.getQyhCorpId());
            if (!StringUtils.isEmpty(username)) {
                userInfo.setUserAccount(username);
                UserEntity userEntity = null;
                try {
                    // Loaded by the account just set. A LoginException from the loader is wrapped
                    // as unchecked and is not counted by authenticateFailure.
                    userEntity = (UserEntity)this.userDetailsServiceBuilder.getUserDetailService("USERDETAIL_UserAccount").loadUserEntity(userInfo);
                } catch (LoginException e) {
                    throw new RuntimeException(e);
                }
                userInfo.setUserId(userEntity.getId());
                userInfo.setUserName(userEntity.getRealName());
                // userInfo is published as the local login user before the checks run.
                UserProvider.setLocalLoginUser(userInfo);

                try {
                    // Any exception from the checks increments the failure count, then is rethrown
                    // as is.
                    this.authenticate(loginForm, userEntity, sysConfigInfo);
                } catch (Exception e) {
                    this.authenticateFailure(userEntity, sysConfigInfo);
                    throw e;
                }

                // Passed on to the later login steps only after all checks pass.
                LoginHolder.setUserEntity(userEntity);
            } else {
                throw new LoginException(MsgCode.LOG003.get());
            }
        }
    }

    /**
     * 登录验证
     * @param loginForm 登录参数
     * @param userEntity 用户信息
     * @param systemInfo 系统变量
     * @throws LoginException 登录异常
     */
    protected void authenticate(LoginForm loginForm,UserEntity userEntity,BaseSystemInfo systemInfo) throws LoginException {
        this.authenticateLock(userEntity, systemInfo);
        this.loginService.isExistUser(userEntity, systemInfo);
    }

    /**
     * Acts only on enabledMark 2. lockType 1 or no unlockTime gives LOG012. A future unlockTime
     * gives LOG108 with the whole minutes left plus one: 5 min 20 s left is 320000 / 60000 = 5,
     * shown as 6. A past unlockTime with the count still at the limit resets the count to 0, sets
     * enabledMark 1 and saves.
     */
    protected void authenticateLock(UserEntity userEntity, BaseSystemInfo systemInfo) throws LoginException {
        Integer lockMark = userEntity.getEnabledMark();
        if (Objects.nonNull(lockMark) && lockMark == 2) {
            Date unlockTime = userEntity.getUnlockTime();
            if (Objects.equals(systemInfo.getLockType(), 1) || Objects.isNull(unlockTime)) {
                throw new LoginException(MsgCode.LOG012.get());
            }
            long millis = System.currentTimeMillis();
            if (unlockTime.getTime() > millis) {
                int time = (int)((unlockTime.getTime() - millis) / 60000L);
                throw new LoginException(MsgCode.LOG108.get(time + 1));
            }
            if (unlockTime.getTime() < millis && userEntity.getLogErrorCount() >= systemInfo.getPasswordErrorsNumber()) {
                userEntity.setLogErrorCount(0);
                userEntity.setEnabledMark(1);
                this.userApi.updateById(userEntity);
            }
        }
    }



    /**
     * 登录失败
     * @param entity 用户信息
     * @param sysConfigInfo 系统变量
     */
    protected void authenticateFailure(UserEntity entity,BaseSystemInfo sysConfigInfo) {
        // Skips the admin account, and configs whose passwordErrorsNumber is null or at most 2.
        // Example with passwordErrorsNumber 5, lockType 2 and lockTime 10: a count of 4 becomes 5,
        // enabledMark becomes 2 and unlockTime becomes now + 600000 ms.
        if (entity != null && !"admin".equals(entity.getAccount())) {
            Integer errorsNumber = sysConfigInfo.getPasswordErrorsNumber();
            if (errorsNumber != null && errorsNumber > 2) {
                Integer errorCount = entity.getLogErrorCount() != null ? entity.getLogErrorCount() + 1 : 1;
                entity.setLogErrorCount(errorCount);
                Integer lockType = sysConfigInfo.getLockType();
                if (errorCount >= errorsNumber) {
                    entity.setEnabledMark(2);
                    if (Objects.nonNull(lockType) && lockType == 2) {
                        Integer lockTime = sysConfigInfo.getLockTime();
                        Date date = new Date(System.currentTimeMillis() + lockTime * 60 * 1000);
                        entity.setUnlockTime(date);
                    }
                }

                // With lockType 1 no unlock time is kept, so authenticateLock refuses the locked
                // user with LOG012 on every attempt.
                if (Objects.equals(lockType, 1)) {
                    entity.setUnlockTime(null);
                }

                // Saved on every counted failure, locked or not.
                this.userApi.updateById(entity);
            }
        }
    }


    protected void preLogin(UserInfo userInfo, BaseSystemInfo baseSystemInfo) throws LoginException {
    }

    @Override
    protected void loginSuccess(UserInfo userInfo, BaseSystemInfo baseSystemInfo) {
        // The inherited success handling runs before the request parameters are read.
        super.loginSuccess(userInfo, baseSystemInfo);
        if (SaHolder.getRequest().hasParam("jsbos_ticket")) {
            String ticket = SaHolder.getRequest().getParam("jsbos_ticket");
            LoginTicketModel ticketModel = TicketUtil.parseTicket(ticket);
            if (ticketModel != null) {
                SocialUnbindModel jsonToBean = JsonUtil.getJsonToBean(ticketModel.getValue(), SocialUnbindModel.class);
            }
        }
        if (SaHolder.getRequest().hasParam("Client_Id")) {
            String Client_Id = SaHolder.getRequest().getParam("Client_Id");
            if (StringUtils.isNotBlank(Client_Id) && !"null".equals(Client_Id)) {
            }
        }
    }

    /**
     * The cached tenant's wl_qrcode goes out only once: it is copied into the response, then
     * cleared and written back to the cache.
     */
    protected LoginVO getLoginVo(UserInfo userInfo) {
        LoginVO loginVO = new LoginVO();
        loginVO.setTheme(userInfo.getTheme());
        loginVO.setToken(userInfo.getToken());
        if (this.configValueUtil.isMultiTenancy()) {
            TenantVO tenantVO = TenantDataSourceUtil.getCacheTenantInfo(userInfo.getTenantId());
            if (tenantVO != null && tenantVO.getWl_qrcode() != null) {
                loginVO.setWl_qrcode(tenantVO.getWl_qrcode());
                tenantVO.setWl_qrcode(null);
                TenantDataSourceUtil.setTenantInfo(tenantVO);
            }
        }

        return loginVO;
    }

    /**
     * Without a user id nothing is logged out. When singleLogin is 1 for the tenant the logout
     * goes by user id and login device; otherwise only the current token is logged out.
     */
    public ActionResult logout() {
        UserInfo userInfo = UserProvider.getUser();
        if (userInfo.getUserId() != null) {
            if ("1".equals(String.valueOf(this.loginSatokenService.getBaseSystemConfig(userInfo.getTenantId()).getSingleLogin()))) {
                UserProvider.logoutByUserId(userInfo.getUserId(), DeviceType.valueOf(userInfo.getLoginDevice()));
            } else {
                UserProvider.logoutByToken(userInfo.getToken());
            }
        }

        return ActionResult.success(MsgCode.OA014.get());
    }

    protected String getGrantType() {
        return "DingTalk";
    }

    protected String getUserDetailKey() {
        return "USERDETAIL_UserAccount";
    }
}
