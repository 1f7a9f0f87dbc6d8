/*
 * HTTP endpoints under /api/oauth that handle password login, logout, the current user's profile,
 * image and SMS verification codes, registration, login configuration, polled login tickets,
 * scan-code login and password reset. Most handlers hand their work to injected services and
 * reshape the result into an ActionResult. The two SMS code endpoints share one cache space,
 * "loginCacheSpace", and the same per-phone counter keys, so they count toward one rate limit; the
 * code itself is cached under the bare phone number. Scan-code login runs in order:
 * codeCertificate creates a ticket, setCodeCertificateStatus moves it forward, confirmLogin issues
 * a token only when the ticket's status is 1, and codeCertificateStatus lets the other side poll
 * for that token.
 */
package com.zenrelix.oauth.controller;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.net.url.UrlBuilder;
import cn.hutool.core.util.PhoneUtil;

import com.zenrelix.common.auth.config.JsbosOauthConfig;
import com.zenrelix.common.auth.consts.LoginTicketStatus;
import com.zenrelix.common.auth.consts.ScanCodeTicketStatus;
import com.zenrelix.common.auth.granter.TokenGranter;
import com.zenrelix.common.auth.granter.TokenGranterBuilder;
import com.zenrelix.common.auth.granter.UserDetailsServiceBuilder;
import com.zenrelix.common.auth.model.LoginTicketModel;
import com.zenrelix.common.auth.model.ScanCodeLoginConfigModel;
import com.zenrelix.common.auth.service.AuthService;
import com.zenrelix.common.auth.service.LoginSatokenService;
import com.zenrelix.common.auth.util.TicketUtil;
import com.zenrelix.common.auth.util.UserProvider;
import com.zenrelix.common.base.ActionResult;
import com.zenrelix.common.base.NoDataSourceBind;
import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.base.service.LogService;
import com.zenrelix.common.base.systemconfig.QyChatModel;
import com.zenrelix.common.config.ConfigValueUtil;
import com.zenrelix.common.constant.MsgCode;
import com.zenrelix.common.database.data.DataSourceContextHolder;
import com.zenrelix.common.database.util.TenantDataSourceUtil;
import com.zenrelix.common.exception.BaseException;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.exception.PermissionException;
import com.zenrelix.common.model.login.BaseSystemInfo;
import com.zenrelix.common.model.login.LoginForm;
import com.zenrelix.common.model.login.LoginVO;
import com.zenrelix.common.model.login.MeInfoVO;
import com.zenrelix.common.model.login.PcUserVO;
import com.zenrelix.common.model.logout.LogoutResultModel;
import com.zenrelix.common.util.CacheUtil;
import com.zenrelix.common.util.DownUtil;
import com.zenrelix.common.util.JsonUtil;
import com.zenrelix.common.util.Md5Util;
import com.zenrelix.common.util.RedisUtil;
import com.zenrelix.common.util.ServletUtil;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.oauth.model.LoginConfigModel;
import com.zenrelix.oauth.model.LoginModel;
import com.zenrelix.oauth.service.LoginService;
import com.zenrelix.system.base.service.SysConfigService;
import com.zenrelix.system.msgcenter.model.message.MyDingTalkModel;
import com.zenrelix.system.msgcenter.util.SmsVerifyCodeUtil;
import com.zenrelix.system.permission.controller.SocialsUserController;
import com.zenrelix.system.permission.entity.OrganizeEntity;
import com.zenrelix.system.permission.entity.UserEntity;
import com.zenrelix.system.permission.model.socails.SocialsUserVo;
import com.zenrelix.system.permission.model.user.form.UserCrForm;
import com.zenrelix.system.permission.model.user.vo.UserTokenBasicInfoVO;
import com.zenrelix.system.permission.service.OrganizeService;
import com.zenrelix.system.permission.service.UserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 登录认证
 *
 */
@Tag(name = "登录认证", description = "用户登录、注销、注册、验证码等认证相关接口")
@Slf4j
@RestController
@RequestMapping("/api/oauth")
public class LoginController {

    /**
     * 验证码随机源
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * 用户
     */
    @Autowired
    private UserService userService;
    /**
     * 登录
     */
    @Autowired
    private LoginService loginService;
    /**
     * Used only by resetOfficialPassword, to turn a bare account into the tenant-aware user info
     * needed to load the user entity.
     */
    @Autowired
    private LoginSatokenService loginSatokenService;
    /**
     * 认证服务
     */
    @Autowired
    private AuthService authService;
    /**
     * SaToken用户信息 帮助类
     */
    @Autowired
    private UserProvider userProvider;

    /**
     * Supplies the multi-tenancy switch, the scan-code ticket lifetime in seconds, and the desktop
     * and mobile front-end domains used by jumpIndex.
     */
    @Autowired
    private ConfigValueUtil configValueUtil;

    /**
     * Holds the SSO switch, the login path, the default SSO segment and the login ticket lifetime
     * in seconds.
     */
    @Autowired
    private JsbosOauthConfig oauthConfig;

    /**
     * Key/value system configuration. getSysConfigString reads it, and check and getQyhConfig read
     * it directly.
     */
    @Autowired
    private SysConfigService sysConfigService;

    /**
     * Another controller injected as a bean. getLoginConfig calls it to list the social login
     * options.
     */
    @Autowired
    private SocialsUserController socialsUserApi;

    /**
     * Resolves user detail services by name. This controller only asks for
     * "USERDETAIL_UserAccount", which loads a user entity by account.
     */
    @Autowired
    private UserDetailsServiceBuilder userDetailsServiceBuilder;

    /**
     * Maps the optional grandtype path segment to the TokenGranter that performs logout.
     */
    @Autowired
    private TokenGranterBuilder tokenGranterBuilder;

    /**
     * Writes the asynchronous audit entry recorded on logout.
     */
    @Autowired
    private LogService logApi;

    @Autowired
    private RedisUtil redisUtil;

    /**
     * Shared cache. It holds image captcha codes keyed by timestamp, SMS rate counters and SMS
     * codes keyed by phone number, all in "loginCacheSpace".
     */
    @Autowired
    private CacheUtil cacheUtil;

    /**
     * Message-center dispatcher. Both SMS code endpoints send their TaskMsg through it.
     */
    @Autowired
    private com.zenrelix.system.msgcenter.util.SendTaskMsgUtils sendTaskMsgUtils;

    @Autowired
    private com.zenrelix.system.base.service.SmsTemplateService smsTemplateService;

    /**
     * DingTalk configuration. getDingTalkConfig initialises it before reading its models.
     */
    @Autowired
    private com.zenrelix.system.external.config.mutil.DingTalkConfiguration dingTalkConfiguration;

    /**
     * Separate SMS send and verify helper. It has its own rules and does not use the cache
     * counters of SmsCode or SmsLoginCode.
     */
    @Autowired
    private SmsVerifyCodeUtil smsVerifyCodeUtil;

    /**
     * Looks up organize entities by id, so getCurrentUser can add company and department names.
     */
    @Autowired
    private OrganizeService organizeService;

    /**
     * 登陆
     *
     * @param parameters 参数
     * @return
     * @throws LoginException
     */
    @NoDataSourceBind
    @Operation(summary = "登陆")
    @Parameters({
            @Parameter(name = "parameters", description = "登录参数", required = true)
    })
    @RequestMapping(value = "/Login/**", method = {RequestMethod.GET, RequestMethod.POST})
    public ActionResult<LoginVO> login(@RequestParam Map<String, String> parameters) throws LoginException {
        return authService.login(parameters);
    }

    /**
     * 锁屏解锁登录
     *
     * @param loginForm
     * @return
     * @throws LoginException
     * @throws PermissionException
     */
    @Operation(summary = "锁屏解锁登录")
    @PostMapping("/LockScreen")
    public ActionResult lockScreen(@RequestBody LoginForm loginForm)
            throws LoginException, PermissionException {
        // Loads the user by the account in the request body, so the password can be checked
        // against that user's stored hash.
        UserEntity userEntity = userService.getUserByAccount(loginForm.getAccount());
        // The stored password is the MD5 of the lowercased submitted password joined to the
        // lowercased secret key. For example, "Abc" with key "K1" is hashed as "abck1", so upper
        // or lower case in the typed password makes no difference.
        if (!Md5Util.getStringMd5(loginForm.getPassword().toLowerCase() + userEntity.getSecretkey().toLowerCase()).equals(userEntity.getPassword())) {
            throw new LoginException(MsgCode.LOG101.get());
        }
        // On success only a message is returned. No new token or session data is produced here.
        return ActionResult.success(MsgCode.SU017.get());
    }

    /**
     * 退出
     *
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "退出")
    @Parameters({
            @Parameter(name = "grandtype", description = "登录类型", required = true)
    })
    @RequestMapping(value = {"/Logout", "/Logout/{grandtype}"}, method = {RequestMethod.GET, RequestMethod.POST})
    public ActionResult<LogoutResultModel> logout(@PathVariable(value = "grandtype", required = false) String grandtype) {
        // Start time used to compute the elapsed milliseconds written to the logout audit log.
        long start = System.currentTimeMillis();
        // grandtype is null when the plain /Logout path is called. The builder decides which
        // granter, if any, handles that case.
        TokenGranter tokenGranter = tokenGranterBuilder.getGranterByLogin(grandtype);
        // With no granter found, the call returns a plain success without logging or invalidating
        // anything.
        if (tokenGranter != null) {
            UserInfo userInfo = UserProvider.getUser();
            // The audit entry records the user id, "name/account" as the display text and the
            // elapsed time. It is written before the granter's logout runs.
            logApi.writeLogAsync(userInfo.getUserId(), userInfo.getUserName() + "/" + userInfo.getUserAccount(), "退出登录", userInfo, 1, 1, System.currentTimeMillis() - start);
            // The granter's own logout result is returned to the caller as it stands.
            return tokenGranter.logout();
        }
        return ActionResult.success();
    }

    /**
     * 获取用户登录信息
     *
     * @return
     * @throws LoginException
     */
    @Operation(summary = "获取用户登录信息")
    @GetMapping("/CurrentUser")
    public ActionResult<PcUserVO> currentUser(@RequestParam(value = "type", required = false) String type, @RequestParam(value = "applicationId", required = false) String applicationId) throws LoginException, BaseException {
        // The service returns null when it cannot build the current user, and that null becomes a
        // LOG001 login exception.
        PcUserVO pcUserVO = loginService.getCurrentUser(type, applicationId);
        if (pcUserVO == null) {
            throw new LoginException(MsgCode.LOG001.get());
        }
        return ActionResult.success(pcUserVO);
    }

    @Operation(summary = "根据登录token获取用户基本信息和所属部门组织")
    @GetMapping("/getUserByToken")
    public ActionResult<UserTokenBasicInfoVO> getCurrentUser() {
        // Reads the user from the request token. A null user or an empty user id means the login
        // is no longer valid.
        UserInfo userInfo = userProvider.get();

        if (userInfo == null || StringUtils.isEmpty(userInfo.getUserId())) {
            return ActionResult.fail("登录已失效");
        }

        // 获取用户基本信息
        UserEntity userEntity = userService.getInfo(userInfo.getUserId());
        if (userEntity == null) {
            return ActionResult.fail("用户不存在");
        }

        // 构建返回对象
        UserTokenBasicInfoVO vo = JsonUtil.getJsonToBean(userEntity, UserTokenBasicInfoVO.class);

        // 设置组织ID和部门ID
        vo.setOrganizeId(userInfo.getOrganizeId());
        vo.setDepartmentId(userInfo.getDepartmentId());

        //设置公司信息 （所属组织）
        OrganizeEntity companyEntity = null;
        // The company lookup runs only when an organize id is present. The name is set only when
        // the entity and its full name are both non-null, otherwise the VO keeps whatever the JSON
        // copy gave it.
        if (StringUtils.isNotEmpty(userInfo.getOrganizeId())) {
            companyEntity = organizeService.getInfo(userInfo.getOrganizeId());
        }
        if (companyEntity != null && companyEntity.getFullName() != null) {
            vo.setOrganizeName(companyEntity.getFullName());
        }

        //设置部门信息
        OrganizeEntity departmentEntity = null;
        // Same pattern for the department: skip the lookup on an empty id, and leave the name
        // unset when nothing is found.
        if (StringUtils.isNotEmpty(userInfo.getDepartmentId())) {
            departmentEntity = organizeService.getInfo(userInfo.getDepartmentId());
        }
        if (departmentEntity != null && departmentEntity.getFullName() != null) {
            vo.setDepartmentName(departmentEntity.getFullName());
        }

        return ActionResult.success(vo);
    }

    /**
     * 验证码
     *
     * @param codeLength
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "图形验证码")
    @GetMapping("/ImageCode/{codeLength}/{timestamp}")
    public void imageCode(@PathVariable("codeLength") Integer codeLength, @PathVariable("timestamp") String timestamp) {
        // Must run first, because the next line copies the session attribute RANDOMCODEKEY into
        // the cache after this call.
        DownUtil.downCode(codeLength);
        // The captcha value is cached under the client-supplied timestamp path segment for 300
        // seconds, so it can later be matched by that timestamp.
        cacheUtil.insert("loginCacheSpace", timestamp, ServletUtil.getSession().getAttribute("RANDOMCODEKEY"), 300L);
    }

    /**
     * 获取手机验证码
     *
     * @param phoneNumber
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "短信验证码")
    @GetMapping("/SmsCode/{phoneNumber}")
    public ActionResult SmsCode(@PathVariable("phoneNumber") String phoneNumber) {
        // Rejects blank numbers and anything Hutool's PhoneUtil.isMobile does not accept, before
        // any cache work.
        if (StringUtils.isBlank(phoneNumber) || !PhoneUtil.isMobile(phoneNumber)) {
            return ActionResult.fail("手机号格式不正确");
        }

        // 防止短信发送过于频繁（1分钟和10分钟限流）
        String smsCountMinuteKey = "sms:send:count:minute:" + phoneNumber;
        String smsCountTenMinuteKey = "sms:send:count:10min:" + phoneNumber;
        Object minuteCountObj = cacheUtil.query("loginCacheSpace", smsCountMinuteKey);
        // A missing or unparsable counter value counts as zero sends.
        Integer currentMinuteCount = 0;
        if (minuteCountObj != null) {
            try {
                String minuteCountStr = minuteCountObj.toString();
                currentMinuteCount = Integer.parseInt(minuteCountStr);
            } catch (NumberFormatException e) {
                currentMinuteCount = 0;
            }
        }

        // Any stored minute count of 1 or more blocks the request, which allows one send per
        // minute-counter lifetime.
        if (currentMinuteCount >= 1) {
            return ActionResult.fail("短信发送过于频繁，请1分钟后再试");
        }

        // 检查10分钟内发送次数
        Object tenMinuteCountObj = cacheUtil.query("loginCacheSpace", smsCountTenMinuteKey);
        Integer currentTenMinuteCount = 0;
        if (tenMinuteCountObj != null) {
            try {
                String tenMinuteCountStr = tenMinuteCountObj.toString();
                currentTenMinuteCount = Integer.parseInt(tenMinuteCountStr);
            } catch (NumberFormatException e) {
                currentTenMinuteCount = 0;
            }
        }

        // A fourth send is refused while the 10-minute counter holds 3. Each successful send
        // rewrites that counter with a 600-second timeout, for example sends at minutes 0, 2 and 4
        // leave the count at 3 with a new 600-second timeout.
        if (currentTenMinuteCount >= 3) {
            return ActionResult.fail("短信发送过于频繁，请10分钟后再试");
        }

        // 生成4位随机验证码
        String smsCode = secureRandomNumbers(4);

        // 通过消息中心发送短信
        com.zenrelix.system.msgcenter.model.TaskMsg taskMsg = new com.zenrelix.system.msgcenter.model.TaskMsg();
        taskMsg.setTaskCode("短信验证码");
        taskMsg.setSendCode("SmsCode");
        // NON_USER makes the phone number itself the recipient, which is why it is passed as the
        // "user ids" value.
        taskMsg.setToType(com.zenrelix.system.msgcenter.enums.ToTypeEnum.NON_USER.getCode());
        taskMsg.setToUserIds(phoneNumber);

        // 设置模板参数
        java.util.Map<String, String> keys = new java.util.HashMap<>();
        // The template variable "code" carries the generated digits into the SMS text.
        keys.put("code", smsCode);
        com.zenrelix.system.msgcenter.model.TextMsgKeys textMsgKeys = new com.zenrelix.system.msgcenter.model.TextMsgKeys();
        textMsgKeys.setKeys(keys);
        taskMsg.setBusinessKey(textMsgKeys);

        try {
            // The counters and the code are written only after the send returns without an
            // exception, so a failed send does not use up the quota.
            sendTaskMsgUtils.sendTaskMsg(taskMsg);

            // 增加分钟计数
            int newMinuteCount = currentMinuteCount + 1;
            cacheUtil.insert("loginCacheSpace", smsCountMinuteKey, String.valueOf(newMinuteCount), 60);

            // 增加10分钟计数
            int newTenMinuteCount = currentTenMinuteCount + 1;
            cacheUtil.insert("loginCacheSpace", smsCountTenMinuteKey, String.valueOf(newTenMinuteCount), 600);

            // 将验证码存储到缓存中
            cacheUtil.insert("loginCacheSpace", phoneNumber, smsCode, 300L);

            return ActionResult.success("验证码发送成功");
        } catch (Exception e) {
            e.printStackTrace();
            // Any send failure is logged and turned into a LoginException with a generic message.
            throw new LoginException("发送失败");
        }
    }


    /**
     * 获取手机验证码
     *
     * @param phoneNumber
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "系统登录短信验证码")
    @GetMapping("/SmsLoginCode/{phoneNumber}")
    public ActionResult SmsLoginCode(@PathVariable("phoneNumber") String phoneNumber) {
        if (StringUtils.isBlank(phoneNumber) || !PhoneUtil.isMobile(phoneNumber)) {
            return ActionResult.fail("手机号格式不正确");
        }


        // 获取系统配置（带默认值和范围控制）
        String smsCodeTemplate = getSysConfigString("smsCodeTemplate", "SmsCode");
        int smsCodeExpire = getSysConfigInt("smsCodeExpire", 300, 60, 600);      // 默认300秒，范围60-600秒
        int smsCodeNumber = getSysConfigInt("smsCodeNumber", 4, 4, 6);           // 默认4位，范围4-6位
        int smsCodeInterval = getSysConfigInt("smsCodeInterval", 60, 30, 600);   // 默认60秒，范围30-600秒
        int smsCodeLimit = getSysConfigInt("smsCodeLimit", 3, 1, 10);             // 默认3次，范围1-10次

        // 防止短信发送过于频繁（限流）
        String smsCountMinuteKey = "sms:send:count:minute:" + phoneNumber;
        String smsCountTenMinuteKey = "sms:send:count:10min:" + phoneNumber;
        Object minuteCountObj = cacheUtil.query("loginCacheSpace", smsCountMinuteKey);
        Integer currentMinuteCount = 0;
        if (minuteCountObj != null) {
            try {
                String minuteCountStr = minuteCountObj.toString();
                currentMinuteCount = Integer.parseInt(minuteCountStr);
            } catch (NumberFormatException e) {
                currentMinuteCount = 0;
            }
        }

        if (currentMinuteCount >= 1) {
            // The message reports the configured interval in seconds. It matches the lifetime the
            // minute counter gets at the end of this method.
            return ActionResult.fail("短信发送过于频繁，请" + smsCodeInterval + "秒后再试");
        }

        // 检查10分钟内发送次数（使用smsCodeLimit作为限制）
        Object tenMinuteCountObj = cacheUtil.query("loginCacheSpace", smsCountTenMinuteKey);
        Integer currentTenMinuteCount = 0;
        if (tenMinuteCountObj != null) {
            try {
                String tenMinuteCountStr = tenMinuteCountObj.toString();
                currentTenMinuteCount = Integer.parseInt(tenMinuteCountStr);
            } catch (NumberFormatException e) {
                currentTenMinuteCount = 0;
            }
        }

        // The cap is configurable from 1 to 10, but the window stays fixed at 600 seconds.
        if (currentTenMinuteCount >= smsCodeLimit) {
            return ActionResult.fail("短信发送过于频繁，请10分钟后再试");
        }

        // 生成随机验证码（根据配置的位数）
        String smsCode = secureRandomNumbers(smsCodeNumber);

        // 通过消息中心发送短信
        com.zenrelix.system.msgcenter.model.TaskMsg taskMsg = new com.zenrelix.system.msgcenter.model.TaskMsg();
        taskMsg.setTaskCode("短信验证码");
        // The message-center send code comes from configuration, defaulting to "SmsCode", which
        // selects the SMS template used.
        taskMsg.setSendCode(smsCodeTemplate);
        taskMsg.setToType(com.zenrelix.system.msgcenter.enums.ToTypeEnum.NON_USER.getCode());
        taskMsg.setToUserIds(phoneNumber);

        // 设置模板参数
        java.util.Map<String, String> keys = new java.util.HashMap<>();
        keys.put("code", smsCode);
        com.zenrelix.system.msgcenter.model.TextMsgKeys textMsgKeys = new com.zenrelix.system.msgcenter.model.TextMsgKeys();
        textMsgKeys.setKeys(keys);
        taskMsg.setBusinessKey(textMsgKeys);

        try {
            sendTaskMsgUtils.sendTaskMsg(taskMsg);

            // 增加分钟计数
            int newMinuteCount = currentMinuteCount + 1;
            // Despite its name, the minute counter lives smsCodeInterval seconds. With an interval
            // of 30, a new send is allowed after 30 seconds.
            cacheUtil.insert("loginCacheSpace", smsCountMinuteKey, String.valueOf(newMinuteCount), smsCodeInterval);

            // 增加10分钟计数
            int newTenMinuteCount = currentTenMinuteCount + 1;
            cacheUtil.insert("loginCacheSpace", smsCountTenMinuteKey, String.valueOf(newTenMinuteCount), 600);

            // 将验证码存储到缓存中（根据配置的过期时间）
            cacheUtil.insert("loginCacheSpace", phoneNumber, smsCode, smsCodeExpire);

            return ActionResult.success("验证码发送成功");
        } catch (Exception e) {
            e.printStackTrace();
            throw new LoginException("发送失败");
        }
    }

    /**
     * 生成指定位数的数字验证码
     *
     * @param length 位数
     * @return 验证码
     */
    private static String secureRandomNumbers(int length) {
        // A length of zero or less returns an empty string, because the loop body never runs.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(SECURE_RANDOM.nextInt(10));
        }
        return builder.toString();
    }

    /**
     * 获取字符串类型的系统配置值
     *
     * @param keyName      配置键名
     * @param defaultValue 默认值
     * @return 配置值
     */
    private String getSysConfigString(String keyName, String defaultValue) {
        // Any lookup exception, a missing entry or a blank value returns the caller's default, so
        // callers never see a configuration error from here.
        try {
            com.zenrelix.system.base.entity.SysConfigEntity config = sysConfigService.getConfigByKeyName(keyName);
            if (config == null || StringUtils.isBlank(config.getKeyValue())) {
                return defaultValue;
            }
            return config.getKeyValue();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * 获取整数类型的系统配置值（带范围控制）
     *
     * @param keyName      配置键名
     * @param defaultValue 默认值
     * @param min          最小值
     * @param max          最大值
     * @return 配置值
     */
    private int getSysConfigInt(String keyName, int defaultValue, int min, int max) {
        // A null default is passed so that a missing or blank value can be detected here and
        // replaced by this method's own default.
        String value = getSysConfigString(keyName, null);
        if (StringUtils.isBlank(value)) {
            return defaultValue;
        }
        try {
            // The value is trimmed before parsing and clamped to [min, max]. For example " 12 "
            // with range 1–10 returns 10, and "0" with range 4–6 returns 4.
            int parsed = Integer.parseInt(value.trim());
            if (parsed < min) {
                return min;
            }
            if (parsed > max) {
                return max;
            }
            return parsed;
        } catch (Exception e) {
            // A value that does not parse returns the default, not a clamped value.
            return defaultValue;
        }
    }

    // ========== 短信验证码（独立发送逻辑） ==========

    @Operation(summary = "示例平台发送短信验证码")
    @GetMapping("/sendHkdLoginCode")
    public ActionResult sendHkdLoginCode(@RequestParam("phone") String phone) {
        try {
            // Sending is handled entirely by SmsVerifyCodeUtil. Any exception becomes a failed
            // result carrying the exception's message instead of being rethrown.
            smsVerifyCodeUtil.sendSms(phone);
            return ActionResult.success("验证码发送成功");
        } catch (Exception e) {
            log.warn("短信验证码发送失败：phone={}", phone, e);
            return ActionResult.fail(e.getMessage());
        }
    }

    @Operation(summary = "示例平台校验短信验证码（测试接口）")
    @GetMapping("/verifyHkdLoginCode")
    public ActionResult verifyHkdLoginCode(@RequestParam("phone") String phone, @RequestParam("code") String code) {
        try {
            // A false result and an exception are both reported as failures, with different
            // messages.
            boolean ok = smsVerifyCodeUtil.verifyCode(phone, code);
            if (!ok) {
                return ActionResult.fail("验证码错误或已过期");
            }
            return ActionResult.success("验证成功");
        } catch (Exception e) {
            log.warn("短信验证码校验异常：phone={}", phone, e);
            return ActionResult.fail(e.getMessage());
        }
    }

    /**
     * 注册用户信息
     *
     * @param userCrForm 实体对象
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "注册用户")
    @PostMapping("/register")
    public ActionResult<String> register(@RequestBody @Valid UserCrForm userCrForm) throws Exception {
        // The validated form is copied into a UserEntity through a JSON round trip, and
        // persistence is left to userService.create.
        UserEntity entity = JsonUtil.getJsonToBean(userCrForm, UserEntity.class);
        userService.create(entity);
        return ActionResult.success(MsgCode.SU001.get());
    }

    /**
     * 判断是否需要验证码
     *
     * @param account
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "判断是否需要验证码")
    @GetMapping("/getConfig/{account}")
    public ActionResult check(@PathVariable("account") String account) throws LoginException {
        // In multi-tenant mode the tenant is resolved from the account first and its data source
        // is bound. The system settings read next must come from that tenant's data.
        LoginModel loginModel = new LoginModel();
        if (configValueUtil.isMultiTenancy()) {
            LoginForm loginForm = new LoginForm();
            loginForm.setAccount(account);
            UserInfo userInfo = loginService.checkTenant(loginForm);
            //租户切换，构造租户
            DataSourceContextHolder.setDatasource(userInfo.getTenantId(), userInfo.getTenantDbConnectionString());
        }

        BaseSystemInfo sysConfigInfo = sysConfigService.getSysInfo();
        // String.valueOf lets the flag match "1" whether it is stored as a number or a string. A
        // null flag becomes "null" and leaves the captcha disabled.
        if (Objects.nonNull(sysConfigInfo) && "1".equals(String.valueOf(sysConfigInfo.getEnableVerificationCode()))) {
            loginModel.setEnableVerificationCode(1);
            Integer verificationCodeNumber = sysConfigInfo.getVerificationCodeNumber();
            // When the captcha is enabled but no length is set, the response reports 4 digits.
            loginModel.setVerificationCodeNumber(verificationCodeNumber == null ? 4 : verificationCodeNumber);
            return ActionResult.success(loginModel);
        }
        loginModel.setEnableVerificationCode(0);
        return ActionResult.success(loginModel);
    }

    /**
     * 获取企业微信配置
     *
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "获取企业微信配置")
    @GetMapping("/getQyhConfig")
    public ActionResult getQyhConfig() throws BaseException {
        // Returns the configured enterprise WeChat entries as they are stored, without trimming
        // their fields.
        List<QyChatModel> qyChatModelList = sysConfigService.getQyChatModelList();
        return ActionResult.success(qyChatModelList);
    }

    /**
     * 获取钉钉配置
     *
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "获取钉钉配置")
    @GetMapping("/getDingTalkConfig")
    public ActionResult<List<MyDingTalkModel>> getDingTalkConfig() throws BaseException {
        // 确保钉钉配置已初始化
        dingTalkConfiguration.initModels();

        // 进行属性精简
        List<MyDingTalkModel> dingTalkModelList = new ArrayList<>(dingTalkConfiguration.getDingTalkModels().values());
        // Each configured model is copied into a new object carrying only six properties, so every
        // other property stays unset in the response.
        List<MyDingTalkModel> resultList = new ArrayList<>();
        dingTalkModelList.forEach(item -> {
            MyDingTalkModel model = new MyDingTalkModel();
            model.setCorpId(item.getCorpId());
            model.setAgentId(item.getAgentId());
            model.setDingComputerUrl(item.getDingComputerUrl());
            model.setDingMobileUrl(item.getDingMobileUrl());
            model.setAppId(item.getAppId());
            model.setClientId(item.getClientId());
            resultList.add(model);
        });

        // 精简后未使用的属性清空
        return ActionResult.success(resultList);
    }

    /**
     * 获取系统地址
     *
     * @param terminal pc手机端
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "获取系统地址")
    @GetMapping("/getSystemAddress/{terminal}")
    public ActionResult getSystemAddress(@PathVariable("terminal") String terminal) {
        // Only the exact value "pc" selects the desktop URL. Any other terminal value gets the
        // mobile URL. Either one is null when not configured, because the helper's default is
        // null.
        try {
            if ("pc".equals(terminal)) {
                String sysComputerUrl = getSysConfigString("sysComputerUrl", null);
                return ActionResult.success(sysComputerUrl);
            }
            String sysMobileUrl = getSysConfigString("sysMobileUrl", null);
            return ActionResult.success(sysMobileUrl);
        } catch (BaseException e) {
            e.printStackTrace();
            return ActionResult.fail("获取系统地址失败，" + e.getMessage());
        }
    }

    /**
     * 登录配置
     *
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "获取登录配置")
    @GetMapping("/getLoginConfig")
    public ActionResult<LoginConfigModel> getLoginConfig() {
        // With SSO on, the client is told to redirect to loginPath + "/" + defaultSSO, for example
        // "/login" and "cas" give "/login/cas". With SSO off, the social login list is fetched,
        // and redirect and ticket fields are set only when that list is non-empty.
        LoginConfigModel loginConfigModel = new LoginConfigModel<>();
        if (oauthConfig.getSsoEnabled()) {
            String url = oauthConfig.getLoginPath() + "/" + oauthConfig.getDefaultSSO();
            loginConfigModel.setRedirect(true);
            loginConfigModel.setUrl(url);
            loginConfigModel.setTicketParams("jsbos_ticket");
        } else {
            // The social list is queried with the ticket parameter name in upper case.
            List<SocialsUserVo> loginList = socialsUserApi.getLoginList("jsbos_ticket".toUpperCase());
            if (CollectionUtil.isNotEmpty(loginList)) {
                loginConfigModel.setSocialsList(loginList);
                loginConfigModel.setRedirect(false);
                loginConfigModel.setTicketParams("jsbos_ticket");
            }
        }
        return ActionResult.success(loginConfigModel);
    }

    /**
     * 获取登录票据
     *
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "获取登录票据")
    @GetMapping("/getTicket")
    public ActionResult<Object> getTicket() {
        LoginTicketModel ticketModel = new LoginTicketModel();
        // The expiry is absolute epoch milliseconds: a 60-second timeout gives now + 60000. The
        // long literal keeps the multiplication in long arithmetic.
        ticketModel.setTicketTimeout(System.currentTimeMillis() + oauthConfig.getTicketTimeout() * 1000L);

        String ticket = TicketUtil.createTicket(ticketModel, oauthConfig.getTicketTimeout());
        // The expiry time goes back as the message text and the ticket string as the data.
        return ActionResult.success(ticketModel.getTicketTimeout().toString(), ticket);
    }

    /**
     * 获取登录状态
     *
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "获取登录状态")
    @GetMapping("/getTicketStatus/{ticket}")
    public ActionResult<LoginTicketModel> getTicketStatus(@PathVariable("ticket") String ticket) {

        // An unknown or expired ticket is reported as Invalid with a message, not as an error.
        LoginTicketModel ticketModel = TicketUtil.parseTicket(ticket);
        if (ticketModel == null) {
            ticketModel = new LoginTicketModel().setStatus(LoginTicketStatus.Invalid.getStatus()).setValue("票据失效！");
        } else {
            // Tickets in UnLogin, UnBind, UnBindMes or Multitenancy are still pending and stay
            // stored. Any other status is final, and the ticket is deleted after this read.
            if (ticketModel.getStatus() != LoginTicketStatus.UnLogin.getStatus() &&
                    ticketModel.getStatus() != LoginTicketStatus.UnBind.getStatus() &&
                    ticketModel.getStatus() != LoginTicketStatus.UnBindMes.getStatus() &&
                    ticketModel.getStatus() != LoginTicketStatus.Multitenancy.getStatus()
            ) {
                TicketUtil.deleteTicket(ticket);
            }
        }

        return ActionResult.success(ticketModel);
    }

    /**
     * 官网重置密码专用
     *
     * @param mobile 手机号
     * @param code   短信验证码
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "官网重置密码专用")
    @GetMapping("/resetOfficialPassword/{mobile}/{code}")
    public ActionResult resetOfficialPassword(@PathVariable("mobile") String mobile, @PathVariable("code") String code) throws LoginException {
        // 校验验证码
         TenantDataSourceUtil.checkOfficialSmsCode(mobile,code,2);
        // The mobile number is used as the account for the tenant lookup and the user load.
        LoginForm loginForm = new LoginForm();
        loginForm.setAccount(mobile);
        UserInfo userInfo = new UserInfo();
        userInfo.setUserAccount(loginForm.getAccount());
        try {
            // Failure to resolve the tenant account returns LOG105 instead of throwing.
            userInfo = loginSatokenService.getTenantAccount(userInfo);
        } catch (Exception e) {
            return ActionResult.fail(MsgCode.LOG105.get());
        }
        // Loads the full user entity by account, so the secret key and id are available for the
        // update.
        UserEntity userEntity = (UserEntity) userDetailsServiceBuilder.getUserDetailService("USERDETAIL_UserAccount").loadUserEntity(userInfo);
        userEntity.setPassword("e1eaefff2b0db057ead93db2a5259b52");
        // The fixed value is salted and hashed the same way lockScreen checks passwords: MD5 of
        // the lowercased value joined to the lowercased secret key.
        userEntity.setPassword(Md5Util.getStringMd5(userEntity.getPassword().toLowerCase() + userEntity.getSecretkey().toLowerCase()));
        // The boolean from the update chooses between the LOG205 success message and the LOG206
        // failure message.
        boolean result = userService.updateById(userEntity);
        if (result) {
            return ActionResult.success(MsgCode.LOG205.get());
        } else {
            return ActionResult.fail(MsgCode.LOG206.get());
        }
    }

    /**
     * 生成扫码凭证
     *
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "生成扫码凭证")
    @GetMapping("/codeCertificate")
    public ActionResult codeCertificate() throws LoginException {
        ScanCodeLoginConfigModel ticketModel = new ScanCodeLoginConfigModel();
        // Same absolute-millisecond expiry as getTicket, but the lifetime comes from
        // configValueUtil's scan-code timeout.
        ticketModel.setTicketTimeout(System.currentTimeMillis() + configValueUtil.getCodeCertificateTimeout() * 1000L);
        String ticket = TicketUtil.createTicket(ticketModel, configValueUtil.getCodeCertificateTimeout());
        return ActionResult.success(ticketModel.getTicketTimeout().toString(), ticket);
    }

    /**
     * 获取扫码凭证状态
     *
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "获取扫码凭证状态")
    @GetMapping("/codeCertificateStatus/{ticket}")
    public ActionResult codeCertificateStatus(@PathVariable("ticket") String ticket) throws LoginException {
        // A missing or expired ticket is returned as an Invalid model, so pollers do not get an
        // error.
        ScanCodeLoginConfigModel ticketModel = TicketUtil.parseTicket(ticket);
        if (ticketModel == null) {
            ticketModel = new ScanCodeLoginConfigModel();
            ticketModel.setStatus(ScanCodeTicketStatus.Invalid.getStatus());
        }
        return ActionResult.success(ticketModel);
    }

    /**
     * 确认登录
     *
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "确认登录")
    @GetMapping("/confirmLogin/{ticket}")
    public ActionResult confirmLogin(@PathVariable("ticket") String ticket) throws LoginException {
        ScanCodeLoginConfigModel ticketModel = TicketUtil.parseTicket(ticket);
        // Objects.equals handles a null status. Any ticket whose status is not exactly 1 falls
        // through to the Invalid response.
        if (ticketModel != null && Objects.equals(ticketModel.getStatus(), 1)) {
            // 修改
            ticketModel.setStatus(ScanCodeTicketStatus.Success.getStatus());
            Map<String, String> parameters = new HashMap<>();
            // Runs a "scancode" grant with the confirming caller's own token. The token it returns
            // is stored as the ticket's value, so codeCertificateStatus can hand it to the polling
            // side.
            parameters.put("grant_type", "scancode");
            parameters.put("token", UserProvider.getToken());
            ActionResult<LoginVO> login = authService.login(parameters);

            ticketModel.setValue(login.getData().getToken());
            TicketUtil.updateTicket(ticket, ticketModel, null);
            return ActionResult.success(ticketModel);
        } else {
            // A fresh Invalid model is returned and the stored ticket is left unchanged.
            ticketModel = new ScanCodeLoginConfigModel();
            ticketModel.setStatus(ScanCodeTicketStatus.Invalid.getStatus());
            return ActionResult.success(ticketModel);
        }
    }

    /**
     * 改变扫码凭证状态
     *
     * @param ticket
     * @param status
     * @return
     */
    @NoDataSourceBind()
    @Operation(summary = "更改扫码凭证状态")
    @GetMapping("/setCodeCertificateStatus/{ticket}/{status}")
    public ActionResult setCodeCertificateStatus(@PathVariable("ticket") String ticket, @PathVariable("status") Integer status) throws LoginException {
        ScanCodeLoginConfigModel ticketModel = TicketUtil.parseTicket(ticket);
        if (ticketModel == null) {
            ticketModel = new ScanCodeLoginConfigModel();
            ticketModel.setStatus(ScanCodeTicketStatus.Invalid.getStatus());
        } else {
            // Whatever status the path carries is stored as it is.
            ticketModel.setStatus(status);
        }
        // Every status change also resets the expiry and lifetime to a full scan-code timeout. An
        // unknown ticket is written back as Invalid under the same key.
        ticketModel.setTicketTimeout(System.currentTimeMillis() + configValueUtil.getCodeCertificateTimeout() * 1000L);
        TicketUtil.updateTicket(ticket, ticketModel, configValueUtil.getCodeCertificateTimeout());
        return ActionResult.success(ticketModel);
    }

    /**
     * 获取当前登录用户基本信息
     *
     * @return
     */
    @Operation(summary = "获取用户基本信息")
    @GetMapping("/me")
    public ActionResult<MeInfoVO> me() throws LoginException {
        // Builds the response from the token's user info alone, without a database lookup.
        UserInfo userInfo = UserProvider.getUser();

        MeInfoVO meInfoVO = new MeInfoVO()
                .setUserName(userInfo.getUserName())
                .setUserId(userInfo.getUserId())
                .setUserAccount(userInfo.getUserAccount())
                .setTenantId(userInfo.getTenantId());
        return ActionResult.success(meInfoVO);
    }

    @GetMapping("/white/jumpIndex")
    @NoDataSourceBind
    @Operation(summary = "跳转前端首页, 判断桌面端或者移动端跳转至不同的地址")
    public void jumpIndex(@RequestParam(value = "from", required = false) String from) throws IOException {
        // Mobile devices go to the app domain and others to the front-end domain. A non-blank
        // "from" value is added as a query parameter before the redirect.
        String url = ServletUtil.getIsMobileDevice() ? configValueUtil.getAppDomain() : configValueUtil.getFrontDomain();
        UrlBuilder urlBuilder = UrlBuilder.of(url);
        if (StringUtils.isNotBlank(from)) {
            urlBuilder.addQuery("from", from);
        }
        ServletUtil.getResponse().sendRedirect(urlBuilder.build());
    }

    /**
     * 判断是否需要修改密码
     *
     * @return
     */
    @Operation(summary = "判断是否需要修改密码")
    @GetMapping("/checkIfPwdNeedsUpdate")
    public ActionResult checkIfPwdNeedsUpdate() {
        try {
            // The check runs only when the config value is exactly "1". Otherwise the method falls
            // through and returns false.
            String forceChangeDefaultPassword = getSysConfigString("forceChangeDefaultPassword", null);
            if ("1".equals(forceChangeDefaultPassword)) {
                UserInfo userInfo = new UserInfo();
                userInfo.setUserAccount(userProvider.get().getUserAccount());
                UserEntity userEntity = (UserEntity) userDetailsServiceBuilder.getUserDetailService("USERDETAIL_UserAccount").loadUserEntity(userInfo);
                // The default password hash is derived from the user's secret key. A match means
                // the stored password is still the default, and true is returned.
                String defaultPassword = userService.getDefaultPassword(userEntity.getSecretkey());
                String encoder = userEntity.getPassword();
                return ActionResult.success(encoder.equals(defaultPassword));
            }
        } catch (BaseException e) {
            // BaseException is rethrown unchecked, so the caller sees a server error instead of a
            // false result.
            throw new RuntimeException(e);
        }
        return ActionResult.success(false);
    }
}
