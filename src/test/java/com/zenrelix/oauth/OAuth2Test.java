/*
 * Exercises the login paths of the authorization server: token grants called on TokenEndpoint
 * directly, HTTP login and CAS flows through real clients, the role hierarchy fed from cached
 * authority sets, and third-party codes. Provider codes come from Stubs.issue for a named
 * identity. Each token is checked by reading back the authentication stored with it.
 */
package com.zenrelix.oauth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.util.CacheKeyUtil;
import com.zenrelix.common.util.CacheUtil;
import com.zenrelix.oauth.config.MyRoleHierarchy;
import com.zenrelix.oauth.method.thirdauth.token.ThirdAuthAuthenticationToken;
import com.zenrelix.oauth.service.ThirdPartyAuthService;
import com.zenrelix.support.AppTest;
import com.zenrelix.support.Stubs;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.common.exceptions.InvalidGrantException;
import org.springframework.security.oauth2.provider.endpoint.TokenEndpoint;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.util.LinkedMultiValueMap;

class OAuth2Test extends AppTest {

    @Autowired
    private TokenEndpoint tokenEndpoint;
    @Autowired
    private TokenStore tokenStore;
    @Autowired
    private AuthenticationManager authenticationManager;
    @Autowired
    private MyRoleHierarchy roleHierarchy;
    @Autowired
    private CacheUtil cacheUtil;
    @Autowired
    private CacheKeyUtil cacheKeyUtil;
    @Autowired
    private ThirdPartyAuthService thirdPartyAuthService;

    /**
     * Calls TokenEndpoint.postAccessToken as client admin with scope all, skipping HTTP client
     * authentication. pairs is read as name, value, name, value: an odd count throws
     * ArrayIndexOutOfBoundsException, and a later name overrides an earlier one. For example,
     * token(grant_type, password, username, u) sends four parameters.
     */
    private OAuth2AccessToken token(String... pairs) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("client_id", "admin");
        parameters.put("scope", "all");
        for (int i = 0; i < pairs.length; i += 2) {
            parameters.put(pairs[i], pairs[i + 1]);
        }
        // The three-argument constructor marks the client token as authenticated.
        UsernamePasswordAuthenticationToken client = new UsernamePasswordAuthenticationToken("admin", null, List.of());
        return tokenEndpoint.postAccessToken(client, parameters).getBody();
    }

    private String account(OAuth2AccessToken token) {
        // Returns the principal name stored with the token, which is the account the token was
        // issued for.
        return tokenStore.readAuthentication(token).getName();
    }

    @Test
    void everyGrantTypeGivesATokenForItsUser() throws Exception {
        OAuth2AccessToken password = token("grant_type", "password", "username", "user01", "password", "e14fcd72fc01736928c70c08a0328de5");
        assertThat(account(password)).isEqualTo("user01");
        assertThat(password.getAdditionalInformation()).containsEntry("user_id", "10002").containsEntry("account", "user01");
        // The refresh token from the password grant yields a token for the same user.
        assertThat(account(token("grant_type", "refresh_token", "refresh_token", password.getRefreshToken().getValue()))).isEqualTo("user01");
        assertThat(account(token("grant_type", "AccountPassword", "account", "admin", "password", "01aaacfa5159477ac1c6c3a1a7b2de18"))).isEqualTo("admin");
        // A wrong password surfaces as InvalidGrantException.
        assertThatThrownBy(() -> token("grant_type", "AccountPassword", "account", "admin", "password", "x")).isInstanceOf(InvalidGrantException.class);
        // Provider grants map the identity behind the code to a local account: user01 for WeCom
        // and for both DingTalk types.
        assertThat(account(token("grant_type", "WeCom", "qyhCorpId", "wwcorp1", "code", Stubs.issue("wecom", "wecom-user01")))).isEqualTo("user01");
        assertThat(account(token("grant_type", "DingTalk", "clientId", "dingclient1", "code", Stubs.issue("ding", "union-user01")))).isEqualTo("user01");
        assertThat(account(token("grant_type", "DingTalkH5", "clientId", "dingclient1", "code", Stubs.issue("ding", "union-user01")))).isEqualTo("user01");
        // CasLogin needs only an account, with no password or code.
        assertThat(account(token("grant_type", "CasLogin", "account", "user01"))).isEqualTo("user01");
        // client_credentials gives a token for the client alone, with no user.
        assertThat(tokenStore.readAuthentication(token("grant_type", "client_credentials")).isClientOnly()).isTrue();
    }

    @Test
    void aNewMiniProgramPhoneIsRegisteredWithTheGivenDepartmentAndRole() throws Exception {
        // deptId and roleId are stored on the newly registered user as organize_id and role_id,
        // and the account is the phone number the phone code was issued for.
        OAuth2AccessToken token = token("grant_type", "WxMiniapp", "appid", "wxapp1", "deptId", "2", "roleId", "1",
                "code", Stubs.issue("wxcode", "openid-1"), "phoneCode", Stubs.issue("wxphone", "13500000001"));
        assertThat(account(token)).isEqualTo("13500000001");
        assertThat(jdbc.queryForMap("SELECT organize_id, role_id FROM base_user WHERE mobile_phone = '13500000001'"))
                .containsEntry("organize_id", "2").containsEntry("role_id", "1");
    }

    @Test
    void smsCodeRegistersAnUnknownPhoneIntoTheExternalUsersOnlyWhenAllowed() throws Exception {
        rest.getForObject("/api/oauth/SmsCode/13500000002", Map.class);
        String code = (String) cacheUtil.query("loginCacheSpace", "13500000002");
        assertThatThrownBy(() -> token("grant_type", "SmsCode", "mobile", "13500000002", "code", "0000x")).isInstanceOf(InvalidGrantException.class);
        assertThat(account(token("grant_type", "SmsCode", "mobile", "13500000002", "code", code))).isEqualTo("13500000002");
        // The auto-registered user is placed in the organization whose en_code is EXTERNAL_USER.
        assertThat(jdbc.queryForObject("SELECT o.en_code FROM base_user u JOIN base_organize o ON o.id = u.organize_id WHERE u.account = '13500000002'",
                String.class)).isEqualTo("EXTERNAL_USER");

        rest.getForObject("/api/oauth/SmsCode/13500000003", Map.class);
        String other = (String) cacheUtil.query("loginCacheSpace", "13500000003");
        // With auto-registration off, an unknown phone with a valid code fails with the
        // account-not-found message. The setting is switched back on afterwards.
        setConfig("enableAutoRegister", "0");
        try {
            assertThatThrownBy(() -> token("grant_type", "SmsCode", "mobile", "13500000003", "code", other)).hasMessage("账号不存在");
        } finally {
            setConfig("enableAutoRegister", "1");
        }
    }

    @Test
    void everyCodeProviderRefusesAnEmptyCode() {
        for (String grantType : List.of("SmsCode", "WeCom", "DingTalk", "DingTalkH5", "WxMiniapp")) {
            // Every listed provider grant must reject an empty code, and as labels the grant type
            // that fails.
            assertThatThrownBy(() -> token("grant_type", grantType, "code", "")).as(grantType).isInstanceOf(InvalidGrantException.class);
        }
    }

    @Test
    void loginWithoutClientCredentialsAnswersTheJsonFailure() {
        LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "DingTalkScan");
        ResponseEntity<Map> answer = rest.postForEntity("/api/oauth/Login", form, Map.class);
        // Without client credentials the failure comes back as HTTP 200, with code 400 and a
        // message in the JSON body.
        assertThat(answer.getStatusCodeValue()).isEqualTo(200);
        assertThat(answer.getBody()).containsEntry("code", 400).containsEntry("msg", "客户端认证失败");
    }

    @Test
    void casLoginEndsInARedirectWithTheUsersJwt() throws Exception {
        // A cookie-keeping client acts as the browser, so session cookies carry across the
        // redirects.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        URI next = URI.create(rest.getRootUri() + "/api/cas/casLogin/pc/app1");
        HttpResponse<String> response = browser.send(HttpRequest.newBuilder(next).build(), HttpResponse.BodyHandlers.ofString());
        // Follows at most five redirects by hand, which bounds the loop if the flow cycles.
        for (int hops = 0; hops < 5 && response.statusCode() == 302; hops++) {
            next = URI.create(response.headers().firstValue("Location").orElseThrow());
            if (next.getPath().equals("/cas/login")) {
                // On the CAS login page the user name is appended as a query parameter to log in.
                next = URI.create(next + "&username=user01");
            }
            // Stops at the front-end port without requesting it, because the redirect target is
            // what gets checked.
            if (next.getPort() == 8080) {
                break;
            }
            response = browser.send(HttpRequest.newBuilder(next).build(), HttpResponse.BodyHandlers.ofString());
        }
        assertThat(next.toString()).startsWith("http://localhost:8080/index?applicationId=app1&token=bearer%20");
        // Keeps what follows token=, decodes it and drops the bearer prefix: token=bearer%20abc
        // gives bearer abc, then abc.
        String jwt = URLDecoder.decode(next.getRawQuery().replaceFirst(".*token=", ""), StandardCharsets.UTF_8).substring("bearer ".length());
        // The JWT must resolve in the token store to user01.
        assertThat(tokenStore.readAccessToken(jwt).getAdditionalInformation()).containsEntry("account", "user01");
    }

    @Test
    void reachableAuthoritiesComeFromTheCachedSets() {
        // Cached sets live in the authorize_ space, keyed by the user-authorize prefix plus
        // authority_ or role_ plus an account.
        String prefix = cacheKeyUtil.getUserAuthorize();
        cacheUtil.insert("authorize_", prefix + "authority_admin", Set.of("all:read"), 60);
        cacheUtil.insert("authorize_", prefix + "role_admin", Set.of("role:admin"), 60);
        cacheUtil.insert("authorize_", prefix + "authority_user01", Set.of("doc:read"), 60);
        List<GrantedAuthority> admin = List.of(MyRoleHierarchy.adminAuth);
        List<GrantedAuthority> adminAndMore = List.of(MyRoleHierarchy.adminAuth, new SimpleGrantedAuthority("x"));

        // With no authentication in the context nothing is reachable, even for the admin
        // authority.
        assertThat(roleHierarchy.getReachableGrantedAuthorities(admin)).isEmpty();
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("user01", null, adminAndMore));
        try {
            // For exactly the admin authority, both the authority_admin and role_admin sets are
            // returned.
            assertThat(names(roleHierarchy.getReachableGrantedAuthorities(admin))).containsExactlyInAnyOrder("all:read", "role:admin");
            // With any extra authority, the current principal's sets are used instead. Here that
            // is only authority_user01, since user01 has no role set.
            assertThat(names(roleHierarchy.getReachableGrantedAuthorities(adminAndMore))).containsExactly("doc:read");
        } finally {
            // The context is bound to the thread, and clearing it keeps this authentication out of
            // later tests on the same thread.
            SecurityContextHolder.clearContext();
        }
    }

    private static List<String> names(Collection<? extends GrantedAuthority> authorities) {
        return authorities.stream().map(GrantedAuthority::getAuthority).toList();
    }

    @Test
    void thirdPartyCodesPassOnlyForTheirProduct() {
        String code = Stubs.issue("third", "prod1");
        assertThat(authenticationManager.authenticate(new ThirdAuthAuthenticationToken(code, "prod1", null))).isNotNull();
        // Reusing the same code fails, so a code passes only once.
        assertThatThrownBy(() -> authenticationManager.authenticate(new ThirdAuthAuthenticationToken(code, "prod1", null)))
                .isInstanceOf(BadCredentialsException.class);
        assertThatThrownBy(() -> authenticationManager.authenticate(new ThirdAuthAuthenticationToken("", "prod1", null)))
                .isInstanceOf(BadCredentialsException.class);

        // For the rkkjWxwork type, a code issued for the same product passes and one issued for
        // another product fails. Another type is refused, and a blank product throws
        // LoginException instead of returning false.
        assertThat(thirdPartyAuthService.thirdPartyVerify("rkkjWxwork", "prod2", Stubs.issue("third", "prod3"))).isFalse();
        assertThat(thirdPartyAuthService.thirdPartyVerify("rkkjWxwork", "prod2", Stubs.issue("third", "prod2"))).isTrue();
        assertThat(thirdPartyAuthService.thirdPartyVerify("other", "prod2", Stubs.issue("third", "prod2"))).isFalse();
        assertThatThrownBy(() -> thirdPartyAuthService.thirdPartyVerify("other", " ", "c")).isInstanceOf(LoginException.class);
    }
}
