/*
 * Logs a user in from a DingTalk QR-code scan: the scanned authorization code is traded for a user
 * access token, that token fetches the DingTalk profile, and the profile's unionId is looked up in
 * the third-party binding records to find the local account. granter runs the steps in order:
 * tenant switch, system config, preAuthenticate, then the inherited loginAccount and getLoginVo.
 * preAuthenticate loads the user entity, makes the shared UserInfo the local login user, and runs
 * the lock and existence checks. A failed check is counted toward a lock before the exception is
 * rethrown. A lock set by authenticateFailure is later enforced or lifted by authenticateLock, and
 * a successful UserEntity is passed on through LoginHolder.
 */
package com.zenrelix.oauth.granter;

import cn.dev33.satoken.context.SaHolder;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.zenrelix.common.auth.consts.DeviceType;
import com.zenrelix.common.auth.granter.AbstractTokenGranter;
import com.zenrelix.common.auth.granter.UserDetailsServiceBuilder;
import com.zenrelix.common.auth.model.LoginTicketModel;
import com.zenrelix.common.auth.util.TicketUtil;
import com.zenrelix.common.auth.util.UserProvider;
import com.zenrelix.common.base.ActionResult;
import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.constant.MsgCode;
import com.zenrelix.common.database.util.TenantDataSourceUtil;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.model.login.BaseSystemInfo;
import com.zenrelix.common.model.login.LoginForm;
import com.zenrelix.common.model.login.LoginVO;
import com.zenrelix.common.model.tenant.TenantVO;
import com.zenrelix.common.util.JsonUtil;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.oauth.model.DingScanUser;
import com.zenrelix.oauth.model.SocialUnbindModel;
import com.zenrelix.oauth.service.LoginService;
import com.zenrelix.oauth.util.LoginHolder;
import com.zenrelix.system.external.config.mutil.DingTalkConfiguration;
import com.zenrelix.system.message.entity.SynThirdInfoEntity;
import com.zenrelix.system.message.service.SynThirdInfoService;
import com.zenrelix.system.msgcenter.model.message.MyDingTalkModel;
import com.zenrelix.system.permission.entity.UserEntity;
import com.zenrelix.system.permission.service.UserService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * 钉钉扫码登录处理器
 *
 */
@Slf4j
@Component("DingTalkScan")
public class DingTalkScanTokenGranter extends AbstractTokenGranter {
    /**
     * Grant type name; equals the component bean name and the value getGrantType returns.
     */
    public static final String GRANT_TYPE = "DingTalkScan";
    /**
     * Value returned by getOrder.
     */
    public static final Integer ORDER = 6;
    private static final String URL_LOGIN = "";
    /**
     * Relative paths appended to dingTalkApi; the token endpoint is called with POST and the
     * profile endpoint with GET.
     */
    private static final String TOKEN_URL = "/v1.0/oauth2/userAccessToken";
    private static final String USERINFO_URL = "/v1.0/contact/users/me";

    /**
     * Base address of the DingTalk API, read from config.dingtalk-api, with a built-in default
     * when that key is absent.
     */
    @Value("${config.dingtalk-api:https://api.dingtalk.com}")
    private String dingTalkApi;

    /**
     * One client per granter instance, built with default settings and shared by both HTTP calls.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    @Autowired
    private UserService userApi;
    @Autowired
    protected LoginService loginService;
    @Autowired
    private UserDetailsServiceBuilder userDetailsServiceBuilder;
    @Autowired
    private DingTalkConfiguration dingTalkConfiguration;
    @Autowired
    private SynThirdInfoService synThirdInfoService;
    @Autowired
    private UserService userService;

    public DingTalkScanTokenGranter() {
        super(URL_LOGIN);
    }

    public DingTalkScanTokenGranter(String authenticationUrl) {
        super(authenticationUrl);
    }

    /**
     * Entry point: the raw parameters become a LoginForm, then the steps run in a fixed order.
     * preAuthenticate must finish before loginAccount because it fills userAccount, userId and
     * userName on the same userInfo and publishes it as the local login user.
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

    /**
     * Resolves the scanning user to a local account. A failure anywhere in the DingTalk chain ends
     * in a LoginException: no token, no profile, no unionId, no binding row, or a bound user that
     * no longer loads. Only exceptions from authenticate are counted toward a lock.
     */
    protected void preAuthenticate(LoginForm loginForm, UserInfo userInfo, BaseSystemInfo sysConfigInfo) throws LoginException {
        // Client id and secret are chosen per corporation by the ddCorpId sent in the form.
        MyDingTalkModel myDingTalkModel = dingTalkConfiguration.getDingTalkModel(loginForm.getDdCorpId());
        String accessToken = getUserAccessToken(loginForm.getCode(), myDingTalkModel.getClientId(), myDingTalkModel.getClientSecrent());
        // getUserAccessToken returns null both on a non-2xx reply and on any exception, so this
        // one check covers every token failure.
        if (accessToken == null) {
            throw new LoginException("钉钉扫码换取 accessToken 失败");
        }
        DingScanUser dingUser = getDingUserInfo(accessToken);
        // 获取到钉钉用户信息
        if (dingUser != null && dingUser.getUnionId() != null) {
            // Only the first binding row returned is used, so when the unionId has several
            // bindings the others are ignored.
            List<SynThirdInfoEntity> infoByThirdObjIds = synThirdInfoService.getInfoByThirdObjIds("2", "2", dingUser.getUnionId());
            UserEntity info = null;
            if (!ObjectUtil.isEmpty(infoByThirdObjIds)) {
                info = userService.getInfo(infoByThirdObjIds.get(0).getSystemObjectId());
            }
            // With no binding row, or one whose user is gone, there is no account: LOG003.
            if (info == null) {
                throw new LoginException(MsgCode.LOG003.get());
            }
            // Only the account name comes from the binding; the full user is reloaded below by
            // that account.
            userInfo.setUserAccount(info.getAccount());
        } else {
            throw new LoginException(MsgCode.LOG003.get());
        }
        UserEntity userEntity = null;
        try {
            // Looked up through the detail service keyed USERDETAIL_UserAccount, the same key
            // getUserDetailKey returns. A LoginException here is wrapped as unchecked and does not
            // count as a failed attempt.
            userEntity = (UserEntity)this.userDetailsServiceBuilder.getUserDetailService("USERDETAIL_UserAccount").loadUserEntity(userInfo);
        } catch (LoginException e) {
            throw new RuntimeException(e);
        }
        userInfo.setUserId(userEntity.getId());
        userInfo.setUserName(userEntity.getRealName());
        // userInfo must be the local login user before authenticate runs.
        UserProvider.setLocalLoginUser(userInfo);
        try {
            // Any exception from the lock or existence check, checked or unchecked, increments the
            // failure count through authenticateFailure and is then rethrown unchanged.
            this.authenticate(loginForm, userEntity, sysConfigInfo);
        } catch (Exception e) {
            this.authenticateFailure(userEntity, sysConfigInfo);
            throw e;
        }
        // Reached only after every check has passed.
        LoginHolder.setUserEntity(userEntity);
    }
    // ==================== 钉钉官方接口调用 ====================

    /**
     * 获取用户个人信息
     */
    private DingScanUser getDingUserInfo(String accessToken) {
        // Sends the user token in the x-acs-dingtalk-access-token header. Returns null on a
        // non-2xx status or on any exception, including a parse failure, so callers need only a
        // null check.
        HttpHeaders headers = new HttpHeaders();
        headers.add("x-acs-dingtalk-access-token", accessToken);
        try {
            ResponseEntity<String> resp = restTemplate.exchange(
                    dingTalkApi + USERINFO_URL,
                    HttpMethod.GET,
                    new HttpEntity<>(headers),
                    String.class
            );
            if (!resp.getStatusCode().is2xxSuccessful()) {
                log.error("钉钉扫码获取用户信息失败: {}", resp.getBody());
                return null;
            }
            // A reply without unionId maps to a DingScanUser whose unionId is null, which
            // preAuthenticate rejects with LOG003.
            return JSON.parseObject(resp.getBody(), DingScanUser.class);
        } catch (Exception e) {
            log.error("钉钉扫码调用用户信息接口异常", e);
            return null;
        }
    }

    /**
     * 获取用户授权的个人 access_token
     */
    private String getUserAccessToken(String authCode, String clientId, String clientSecret) {
        // Map.of rejects null values, so a null code, clientId or clientSecret throws here,
        // outside the try block, instead of returning null.
        Map<String, String> body = Map.of(
                "clientId", clientId,
                "clientSecret", clientSecret,
                "code", authCode,
                "grantType", "authorization_code"
        );
        HttpHeaders headers = new HttpHeaders();
        // The four fields are posted as a JSON body, with grantType set to authorization_code.
        headers.setContentType(MediaType.APPLICATION_JSON);
        try {
            ResponseEntity<String> resp = restTemplate.postForEntity(
                    dingTalkApi + TOKEN_URL,
                    new HttpEntity<>(body, headers),
                    String.class
            );
            if (!resp.getStatusCode().is2xxSuccessful()) {
                log.error("钉钉扫码获取 token 失败: {}", resp.getBody());
                return null;
            }
            // A reply without an accessToken field yields null, which preAuthenticate treats as
            // failure.
            Map<String, Object> result = JSON.parseObject(resp.getBody());
            return (String) result.get("accessToken");
        } catch (Exception e) {
            log.error("钉钉扫码调用 token 接口异常", e);
            return null;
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
        // The lock check runs first, so a locked account is refused before the existence check.
        this.authenticateLock(userEntity, systemInfo);
        this.loginService.isExistUser(userEntity, systemInfo);
    }

    /**
     * Acts only when enabledMark is 2, the value authenticateFailure sets when it locks a user.
     */
    protected void authenticateLock(UserEntity userEntity, BaseSystemInfo systemInfo) throws LoginException {
        Integer lockMark = userEntity.getEnabledMark();
        if (Objects.nonNull(lockMark) && lockMark == 2) {
            Date unlockTime = userEntity.getUnlockTime();
            // lockType 1 or a missing unlockTime means the lock has no expiry, so the user is
            // refused outright with LOG012.
            if (Objects.equals(systemInfo.getLockType(), 1) || Objects.isNull(unlockTime)) {
                throw new LoginException(MsgCode.LOG012.get());
            }
            long millis = System.currentTimeMillis();
            if (unlockTime.getTime() > millis) {
                // Whole minutes left, truncated, then plus one: with 90 seconds left, 90000 /
                // 60000 = 1, reported as 2.
                int time = (int)((unlockTime.getTime() - millis) / 60000L);
                throw new LoginException(MsgCode.LOG108.get(time + 1));
            }
            // After the unlock time has passed, if the count is still at the limit, the count is
            // reset to 0, enabledMark becomes 1 and the user is saved. Either way the method
            // returns without throwing.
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
        // The account named admin is never counted or locked, and nothing is recorded when
        // passwordErrorsNumber is null or 2 or less.
        if (entity != null && !"admin".equals(entity.getAccount())) {
            Integer errorsNumber = sysConfigInfo.getPasswordErrorsNumber();
            if (errorsNumber != null && errorsNumber > 2) {
                // A null count starts at 1.
                Integer errorCount = entity.getLogErrorCount() != null ? entity.getLogErrorCount() + 1 : 1;
                entity.setLogErrorCount(errorCount);
                Integer lockType = sysConfigInfo.getLockType();
                // Reaching the limit sets enabledMark 2. With lockType 2 the lock ends lockTime
                // minutes from now: lockTime 30 gives now + 30 * 60 * 1000 = now + 1800000 ms.
                if (errorCount >= errorsNumber) {
                    entity.setEnabledMark(2);
                    if (Objects.nonNull(lockType) && lockType == 2) {
                        Integer lockTime = sysConfigInfo.getLockTime();
                        Date date = new Date(System.currentTimeMillis() + lockTime * 60 * 1000);
                        entity.setUnlockTime(date);
                    }
                }

                // With lockType 1 the unlock time is cleared on every counted failure, so
                // authenticateLock refuses the locked user with LOG012 on each attempt.
                if (Objects.equals(lockType, 1)) {
                    entity.setUnlockTime(null);
                }

                // Saved on every counted failure, whether or not the limit was reached.
                this.userApi.updateById(entity);
            }
        }
    }

    
    protected void preLogin(UserInfo userInfo, BaseSystemInfo baseSystemInfo) throws LoginException {
    }

    @Override
    protected void loginSuccess(UserInfo userInfo, BaseSystemInfo baseSystemInfo) {
        // The inherited success handling runs before any request parameter is read.
        super.loginSuccess(userInfo, baseSystemInfo);
        if (SaHolder.getRequest().hasParam("jsbos_ticket")) {
            String ticket = SaHolder.getRequest().getParam("jsbos_ticket");
            LoginTicketModel ticketModel = TicketUtil.parseTicket(ticket);
            // A ticket that TicketUtil cannot parse yields null and is skipped.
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
     * The response carries the theme and token set during login. In multi-tenant mode the cached
     * tenant's wl_qrcode is copied into the response, then cleared and written back to the cache,
     * so only the first login after it is set receives it.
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
     * With no user id nothing is logged out, but the success message is still returned. When the
     * tenant's singleLogin setting is 1 the logout goes by user id and device type; otherwise only
     * the current token is logged out.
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

    /**
     * Same value as GRANT_TYPE.
     */
    protected String getGrantType() {
        return "DingTalkScan";
    }

    protected String getUserDetailKey() {
        return "USERDETAIL_UserAccount";
    }
}
