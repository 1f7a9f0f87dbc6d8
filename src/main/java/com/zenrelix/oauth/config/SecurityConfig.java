/*
 * Sets up Spring Security for the auth service. Every HTTP path is open at the web-security layer
 * and CSRF is off. Two authentication managers are exposed: one over the SMS, WeCom, mini-program,
 * CAS, third-party and account-password providers, and one over the two DingTalk providers. The
 * account-password provider is built here as an anonymous class; it loads the user through
 * UserDetailsServiceImpl and checks an MD5 of the password plus the user's secret key.
 */
package com.zenrelix.oauth.config;

import com.zenrelix.common.util.Md5Util;
import com.zenrelix.oauth.method.cas.provider.CasAuthenticationProvider;
import com.zenrelix.oauth.method.detail.UserDetailsServiceImpl;
import com.zenrelix.oauth.method.detail.UserExtend;
import com.zenrelix.oauth.method.dingding.provider.DingTalkAuthenticationProvider;
import com.zenrelix.oauth.method.dingdingH5.provider.DingTalkH5AuthenticationProvider;
import com.zenrelix.oauth.method.qywechat.provider.WeComAuthenticationProvider;
import com.zenrelix.oauth.method.sms.provider.SmsCodeAuthenticationProvider;
import com.zenrelix.oauth.method.thirdauth.provider.ThirdAuthAuthenticationProvider;
import com.zenrelix.oauth.method.wxminiapp.provider.WxMiniappAuthenticationProvider;

import java.util.Arrays;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 接口由各自的登录校验把关；令牌端点的客户端校验由 AuthorizationServerConfig 设置
 */
@Configuration
public class SecurityConfig extends WebSecurityConfigurerAdapter {

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        // With CSRF disabled, POSTs such as token requests need no CSRF token.
        http.csrf().disable().authorizeRequests().anyRequest().permitAll();
    }

    /**
     * 短信、企业微信、小程序、CAS、第三方验证与账号密码
     */
    @Bean
    public AuthenticationManager authenticationManager(SmsCodeAuthenticationProvider sms, WeComAuthenticationProvider weCom,
                                                       WxMiniappAuthenticationProvider wxMiniapp, CasAuthenticationProvider cas,
                                                       ThirdAuthAuthenticationProvider thirdAuth, UserDetailsServiceImpl userDetailsService) {
        // ProviderManager tries the providers in this order and uses the first one that supports
        // the token type and returns a result. Most AuthenticationExceptions from one provider are
        // remembered while the later providers are still tried.
        return new ProviderManager(Arrays.asList(sms, weCom, wxMiniapp, cas, thirdAuth, accountPasswordProvider(userDetailsService)));
    }

    /**
     * 钉钉与钉钉H5
     */
    @Bean
    public AuthenticationManager authenticationManagers(DingTalkAuthenticationProvider dingTalk, DingTalkH5AuthenticationProvider dingTalkH5) {
        return new ProviderManager(Arrays.asList(dingTalk, dingTalkH5));
    }

    /**
     * 密码校验：md5(小写密码 + 小写密钥)
     */
    private AbstractUserDetailsAuthenticationProvider accountPasswordProvider(UserDetailsServiceImpl userDetailsService) {
        return new AbstractUserDetailsAuthenticationProvider() {
            @Override
            protected void additionalAuthenticationChecks(UserDetails userDetails, UsernamePasswordAuthenticationToken authentication) {
                // The cast relies on the user service returning UserExtend, which
                // loadUserByUsername does.
                UserExtend user = (UserExtend) userDetails;
                Object credentials = authentication.getCredentials();
                // Example: password "Abc" and secret "XyZ" hash the string "abcxyz", and the
                // lowercase hex result must equal the stored password exactly. A null credential
                // fails at once.
                if (credentials == null || !Md5Util.getStringMd5(credentials.toString().toLowerCase() + user.getSecretkey().toLowerCase()).equals(user.getPassword())) {
                    throw new BadCredentialsException("账号或密码错误");
                }
            }

            @Override
            protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication) {
                // By the base class's default, a UsernameNotFoundException thrown here is reported
                // as BadCredentialsException, so a wrong account and a wrong password look alike.
                return userDetailsService.loadUserByUsername(username);
            }
        };
    }
}
