/*
 * Turns login inputs into local accounts and session user data. The third-party paths call remote
 * APIs through the shared RestTemplate. WeCom and DingTalk exchange an authorization code for a
 * third-party user id and map it to a local user through binding rows in boundAccount. The WeChat
 * mini program path fetches the caller's phone number, then finds or creates a user with that
 * mobile. The local paths check a user for existence, deletion and disabled state, build a
 * UserInfo with department and organization ids, and reset the login error count.
 */
package com.zenrelix.oauth.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.zenrelix.common.auth.consts.DeviceType;
import com.zenrelix.common.auth.service.LoginSatokenService;
import com.zenrelix.common.auth.util.UserProvider;
import com.zenrelix.common.base.DeleteMarkEnum;
import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.base.systemconfig.QyChatModel;
import com.zenrelix.common.base.systemconfig.SysConfigCropModel;
import com.zenrelix.common.constant.MsgCode;
import com.zenrelix.common.exception.BaseException;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.model.login.BaseSystemInfo;
import com.zenrelix.common.model.login.LoginForm;
import com.zenrelix.common.model.login.PcUserVO;
import com.zenrelix.common.util.ServletUtil;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.oauth.model.LoginBySignUpModel;
import com.zenrelix.oauth.service.LoginService;
import com.zenrelix.system.base.entity.SysConfigEntity;
import com.zenrelix.system.base.service.SysConfigService;
import com.zenrelix.system.message.entity.SynThirdInfoEntity;
import com.zenrelix.system.message.service.SynThirdInfoService;
import com.zenrelix.system.permission.entity.OrganizeEntity;
import com.zenrelix.system.permission.entity.UserEntity;
import com.zenrelix.system.permission.service.OrganizeService;
import com.zenrelix.system.permission.service.UserService;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 登录
 */
@Service
public class LoginServiceImpl implements LoginService {

    private final UserService userService;
    private final OrganizeService organizeService;
    private final SysConfigService sysConfigService;
    private final SynThirdInfoService synThirdInfoService;
    private final LoginSatokenService loginSatokenService;
    private final RestTemplate restTemplate;

    /**
     * Each base URL can be overridden by its property; when the property is absent, the default
     * after the colon is used, and the API paths below are appended to it.
     */
    @Value("${config.dingtalk-api:https://api.dingtalk.com}")
    private String dingTalkApi;
    @Value("${config.wecom-api:https://qyapi.weixin.qq.com}")
    private String weComApi;
    @Value("${config.wx-miniapp-api:https://api.weixin.qq.com}")
    private String wxMiniappApi;

    public LoginServiceImpl(UserService userService, OrganizeService organizeService, SysConfigService sysConfigService,
                            SynThirdInfoService synThirdInfoService, LoginSatokenService loginSatokenService, RestTemplate restTemplate) {
        this.userService = userService;
        this.organizeService = organizeService;
        this.sysConfigService = sysConfigService;
        this.synThirdInfoService = synThirdInfoService;
        this.loginSatokenService = loginSatokenService;
        this.restTemplate = restTemplate;
    }

    @Override
    public UserInfo checkTenant(LoginForm loginForm) throws LoginException {
        // Only the account is copied from the form; finding the tenant for it is left to
        // LoginSatokenService.
        UserInfo userInfo = new UserInfo();
        userInfo.setUserAccount(loginForm.getAccount());
        return loginSatokenService.getTenantAccount(userInfo);
    }

    @Override
    public UserInfo userInfo(UserInfo userInfo, UserEntity userEntity, BaseSystemInfo baseSystemInfo) throws LoginException {
        userInfo.setUserId(userEntity.getId());
        userInfo.setUserAccount(userEntity.getAccount());
        userInfo.setUserName(userEntity.getRealName());
        userInfo.setDepartmentId(userEntity.getOrganizeId());
        // The department is the user's own organizeId. The organization is that department's
        // parent organizeId when the department row exists and has one; otherwise it is the
        // department id again. Example: a user in D1 whose row has organizeId O1 gets departmentId
        // D1 and organizeId O1; if D1 is missing, both are D1.
        OrganizeEntity department = userEntity.getOrganizeId() == null ? null : organizeService.getInfo(userEntity.getOrganizeId());
        userInfo.setOrganizeId(department != null && department.getOrganizeId() != null ? department.getOrganizeId() : userEntity.getOrganizeId());
        // A device already set by the caller is kept. Outside a request, with no request
        // attributes bound, the device defaults to PC without asking ServletUtil.
        if (StringUtils.isBlank(userInfo.getLoginDevice())) {
            boolean mobile = RequestContextHolder.getRequestAttributes() != null && ServletUtil.getIsMobileDevice();
            userInfo.setLoginDevice(mobile ? DeviceType.APP.name() : DeviceType.PC.name());
        }
        return userInfo;
    }

    @Override
    public void isExistUser(UserEntity userEntity, BaseSystemInfo baseSystemInfo) throws LoginException {
        // The checks run in the order missing, deleted, disabled, so a user who is both deleted
        // and disabled gets the deleted message; a null enabled mark counts as enabled.
        if (userEntity == null) {
            throw new LoginException(MsgCode.LOG101.get());
        }
        if (Objects.equals(userEntity.getDeleteMark(), DeleteMarkEnum.DELETE.getCode())) {
            throw new LoginException(MsgCode.LOG003.get());
        }
        if (Objects.equals(userEntity.getEnabledMark(), 0)) {
            throw new LoginException(MsgCode.LOG012.get());
        }
    }

    @Override
    public UserInfo loginProcess(UserEntity userEntity) throws LoginException {
        // Validation runs before any UserInfo is built, so an unusable user throws before the
        // organize lookup.
        BaseSystemInfo baseSystemInfo = sysConfigService.getSysInfo();
        isExistUser(userEntity, baseSystemInfo);
        return userInfo(new UserInfo(), userEntity, baseSystemInfo);
    }

    @Override
    public void loginUpdateUser(String userEntityId) throws LoginException {
        // Only id, last login time and a zero error count are set; under MyBatis-Plus's default
        // field strategy, null fields are left out of the update.
        UserEntity update = new UserEntity();
        update.setId(userEntityId);
        update.setLastLogTime(new Date());
        update.setLogErrorCount(0);
        userService.updateById(update);
    }

    @Override
    public PcUserVO getCurrentUser(String type, String applicationId) throws BaseException {
        // Identity comes from the current session, but account, name, icon, role and admin flag
        // are reread from the database; tenant and organization stay as the session has them.
        UserInfo userInfo = UserProvider.getUser();
        UserEntity userEntity = userService.getInfo(userInfo.getUserId());
        if (userEntity == null) {
            return null;
        }
        PcUserVO vo = new PcUserVO();
        vo.setUserId(userEntity.getId());
        vo.setUserAccount(userEntity.getAccount());
        vo.setUserName(userEntity.getRealName());
        vo.setHeadIcon(userEntity.getHeadIcon());
        vo.setRoleId(userEntity.getRoleId());
        vo.setIsAdministrator(userEntity.getIsAdministrator());
        vo.setTenantId(userInfo.getTenantId());
        vo.setOrganizeId(userInfo.getOrganizeId());
        OrganizeEntity organize = userInfo.getOrganizeId() == null ? null : organizeService.getInfo(userInfo.getOrganizeId());
        if (organize != null) {
            vo.setOrganizeName(organize.getFullName());
        }
        return vo;
    }

    /**
     * 企业微信：应用 token，授权码换 userid，再由绑定得到账号
     */
    @Override
    public String getAccountByQywechat(String code, String corpId) throws LoginException {
        // The corpId must match a configured WeCom entry exactly, so an empty or missing qyhCom
        // config ends in OA008.
        QyChatModel model = sysConfigService.getQyChatModelList().stream()
                .filter(item -> Objects.equals(item.getQyhCorpId(), corpId)).findFirst()
                .orElseThrow(() -> new LoginException(MsgCode.OA008.get()));
        // The app token is fetched on each call and then used with the code to read the user;
        // RestTemplate fills the template variables in order and URL-encodes them.
        JSONObject token = getJson(weComApi + "/cgi-bin/gettoken?corpid={corpid}&corpsecret={secret}", corpId, model.getQyhAgentSecret());
        JSONObject user = getJson(weComApi + "/cgi-bin/auth/getuserinfo?access_token={token}&code={code}", token.getString("access_token"), code);
        // A non-zero errcode and a blank userid both count as failure, since either leaves no id
        // to look up.
        if (user.getIntValue("errcode") != 0 || StringUtils.isBlank(user.getString("userid"))) {
            throw new LoginException("企业微信授权失败：" + user.getString("errmsg"));
        }
        // Third type 1 is WeCom in the binding table.
        return boundAccount("1", user.getString("userid"));
    }

    @Override
    public String getAccountByDingCode(String code, SysConfigCropModel cropModel) throws LoginException {
        return getAccountByDing(code, cropModel);
    }

    @Override
    public Map<String, String> getAccountByDingCodeH5(String code, SysConfigCropModel cropModel) throws LoginException {
        return dingResult(code, cropModel);
    }

    @Override
    public Map<String, String> getAccountByDingCodeScan(String code, SysConfigCropModel cropModel) throws LoginException {
        return dingResult(code, cropModel);
    }

    /**
     * 成功时 code 为账号，失败时 msg 为原因
     */
    private Map<String, String> dingResult(String code, SysConfigCropModel cropModel) {
        // LoginException never escapes here. The map holds either "code" with the account or "msg"
        // with the reason, for example the LOG003 text when no binding exists. Other runtime
        // exceptions still propagate.
        Map<String, String> result = new HashMap<>();
        try {
            result.put("code", getAccountByDing(code, cropModel));
        } catch (LoginException e) {
            result.put("msg", e.getMessage());
        }
        return result;
    }

    /**
     * 钉钉：授权码换用户 token，取 unionId，再由绑定得到账号
     */
    private String getAccountByDing(String code, SysConfigCropModel cropModel) throws LoginException {
        if (cropModel == null) {
            throw new LoginException(MsgCode.OA008.get());
        }
        // Request body for the user token exchange, carrying the client credentials from the corp
        // config.
        Map<String, String> body = new HashMap<>();
        body.put("clientId", cropModel.getClientId());
        body.put("clientSecret", cropModel.getClientSecrent());
        body.put("code", code);
        body.put("grantType", "authorization_code");
        try {
            JSONObject token = JSON.parseObject(restTemplate.postForObject(dingTalkApi + "/v1.0/oauth2/userAccessToken", body, String.class));
            HttpHeaders headers = new HttpHeaders();
            // The user token from the first call authorizes the profile read through this header,
            // not through a query parameter.
            headers.add("x-acs-dingtalk-access-token", token.getString("accessToken"));
            String me = restTemplate.exchange(dingTalkApi + "/v1.0/contact/users/me", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
            // Third type 2 is DingTalk; bindings are matched on the unionId, not the nick.
            return boundAccount("2", JSON.parseObject(me).getString("unionId"));
        } catch (RestClientException e) {
            throw new LoginException("钉钉授权失败：" + e.getMessage(), e);
        }
    }

    /**
     * 第三方用户绑定的本地账号
     */
    private String boundAccount(String thirdType, String thirdUserId) throws LoginException {
        // Data type 2 selects user bindings; when there are several rows, only the first is used.
        List<SynThirdInfoEntity> bindings = synThirdInfoService.getInfoByThirdObjIds(thirdType, "2", thirdUserId);
        UserEntity userEntity = bindings.isEmpty() ? null : userService.getInfo(bindings.get(0).getSystemObjectId());
        // Both a missing binding and a binding whose user no longer exists report LOG003.
        if (userEntity == null) {
            throw new LoginException(MsgCode.LOG003.get());
        }
        return userEntity.getAccount();
    }

    /**
     * 微信小程序：code 换会话，phoneCode 换手机号，按手机号取账号，不存在时以模型的部门和角色注册
     */
    @Override
    public String getAccountByWxMiniappCode(LoginBySignUpModel loginModel) throws LoginException {
        // The secret lookup comes first, so an unconfigured appid fails with OA008 before any call
        // to WeChat.
        String secret = getWxMiniappSecret(loginModel.getAppid());
        JSONObject session = getJson(wxMiniappApi + "/sns/jscode2session?appid={appid}&secret={secret}&js_code={code}&grant_type=authorization_code",
                loginModel.getAppid(), secret, loginModel.getCode());
        // A response without an openid is treated as a failed login, and its errmsg is shown.
        if (StringUtils.isBlank(session.getString("openid"))) {
            throw new LoginException("小程序登录失败：" + session.getString("errmsg"));
        }
        // A fresh app access token is fetched on each login and passed as the token variable of
        // the phone-number request.
        JSONObject token = getJson(wxMiniappApi + "/cgi-bin/token?grant_type=client_credential&appid={appid}&secret={secret}", loginModel.getAppid(), secret);
        JSONObject phone = JSON.parseObject(restTemplate.postForObject(wxMiniappApi + "/wxa/business/getuserphonenumber?access_token={token}",
                Collections.singletonMap("code", loginModel.getPhoneCode()), String.class, token.getString("access_token")));
        if (phone.getIntValue("errcode") != 0) {
            throw new LoginException("获取手机号失败：" + phone.getString("errmsg"));
        }
        String mobile = phone.getJSONObject("phone_info").getString("phoneNumber");
        QueryWrapper<UserEntity> queryWrapper = new QueryWrapper<>();
        queryWrapper.lambda().eq(UserEntity::getMobilePhone, mobile);
        // Passing false makes MyBatis-Plus return the first match instead of throwing when several
        // users share the mobile.
        UserEntity userEntity = userService.getOne(queryWrapper, false);
        if (userEntity == null) {
            // A new user gets the mobile as account, real name and phone, takes department and
            // role from the model, and is never an administrator.
            userEntity = new UserEntity();
            userEntity.setAccount(mobile);
            userEntity.setRealName(mobile);
            userEntity.setMobilePhone(mobile);
            userEntity.setOrganizeId(loginModel.getDeptId());
            userEntity.setRoleId(loginModel.getRoleId());
            userEntity.setIsAdministrator(0);
            userEntity.setDescription("【微信小程序自动创建】");
            userService.create(userEntity);
        }
        return userEntity.getAccount();
    }

    /**
     * 系统配置 wxMiniapp 中该 appid 的密钥
     */
    private String getWxMiniappSecret(String appid) throws LoginException {
        SysConfigEntity config = sysConfigService.getConfigByKeyName("wxMiniapp");
        // keyValue is a JSON array of objects with appid and secret, and a missing row reads as an
        // empty array that ends in OA008. Example: [{"appid":"a1","secret":"s1"}] with appid a1
        // returns s1.
        JSONArray apps = config == null ? new JSONArray() : JSON.parseArray(config.getKeyValue());
        for (int i = 0; i < apps.size(); i++) {
            if (Objects.equals(apps.getJSONObject(i).getString("appid"), appid)) {
                return apps.getJSONObject(i).getString("secret");
            }
        }
        throw new LoginException(MsgCode.OA008.get());
    }

    private JSONObject getJson(String url, Object... variables) throws LoginException {
        try {
            // Variables fill the URL template placeholders in order, and the body is parsed as
            // JSON; client errors become a LoginException with the same message.
            return JSON.parseObject(restTemplate.getForObject(url, String.class, variables));
        } catch (RestClientException e) {
            throw new LoginException(e.getMessage(), e);
        }
    }
}
