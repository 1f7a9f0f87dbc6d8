/*
 * Handles the "SmsCode" OAuth grant. resolveAccount has the SMS code checked for the mobile, then
 * loads the user with that mobile as the account, and the auto-register switch decides whether an
 * unknown number is created. It returns the mobile as the account name. buildToken wraps the code
 * and mobile from the same request parameters into the authentication token.
 */
package com.zenrelix.oauth.method.sms.granter;

import com.zenrelix.common.auth.granter.UserDetailsServiceBuilder;
import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.database.util.TenantDataSourceUtil;
import com.zenrelix.oauth.method.detail.MethodTokenGranter;
import com.zenrelix.oauth.method.sms.token.SmsCodeAuthenticationToken;
import com.zenrelix.system.base.entity.SysConfigEntity;
import com.zenrelix.system.base.service.SysConfigService;

import java.util.Map;
import java.util.Objects;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.provider.ClientDetailsService;
import org.springframework.security.oauth2.provider.OAuth2RequestFactory;
import org.springframework.security.oauth2.provider.token.AuthorizationServerTokenServices;

/**
 * 短信验证码登录：mobile 与 /SmsCode 发给它的 code；未注册的手机号按系统配置 enableAutoRegister 注册
 */
public class SmsCodeAbstractTokenGranter extends MethodTokenGranter {

    /**
     * Passed to the parent constructor and also stamped on the UserInfo handed to the user lookup.
     */
    private static final String GRANT_TYPE = "SmsCode";

    public SmsCodeAbstractTokenGranter(UserDetailsService userDetailsService, AuthenticationManager authenticationManager,
                                       AuthorizationServerTokenServices tokenServices, ClientDetailsService clientDetailsService,
                                       OAuth2RequestFactory requestFactory) {
        super(userDetailsService, authenticationManager, tokenServices, clientDetailsService, requestFactory, GRANT_TYPE);
    }

    @Override
    protected Authentication buildToken(Map<String, String> parameters) {
        return new SmsCodeAuthenticationToken(parameters.get("code"), parameters.get("mobile"), null);
    }

    @Override
    protected String resolveAccount(Map<String, String> parameters) {
        String mobile = parameters.get("mobile");
        // This runs before the config read and the user load, so if the check throws, no user is
        // loaded or registered.
        TenantDataSourceUtil.checkOfficialSmsCode(mobile, parameters.get("code"), 1);
        SysConfigEntity autoRegister = bean(SysConfigService.class).getConfigByKeyName("enableAutoRegister");
        // Only a stored value of exactly "1" turns auto-register on; a missing row, "true" or "0"
        // all give 0.
        Integer enableAutoRegister = autoRegister == null || !Objects.equals(autoRegister.getKeyValue(), "1") ? 0 : 1;
        UserInfo userInfo = new UserInfo();
        userInfo.setUserAccount(mobile);
        userInfo.setGrantType(GRANT_TYPE);
        bean(UserDetailsServiceBuilder.class).getUserDetailService("USERDETAIL_UserAccount").loadUserEntity(userInfo, enableAutoRegister);
        // The account name is the mobile itself, not a value read back from the loaded user.
        return mobile;
    }
}
