/*
 * Checks the oauth configuration handlers against the seeded system settings and the shared
 * JsbosOauthConfig bean. A test that changes a setting or a bean property restores it in finally,
 * because later tests share both.
 */
package com.zenrelix.oauth;

import static org.assertj.core.api.Assertions.assertThat;

import com.zenrelix.common.auth.config.JsbosOauthConfig;
import com.zenrelix.support.AppTest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("unchecked")
class ConfigHandlersTest extends AppTest {

    @Autowired
    private JsbosOauthConfig oauthConfig;

    @Test
    void systemAddressIsTheSeededOne() {
        // The system address comes back in msg, and the pc and app client kinds differ.
        assertThat(get("/api/oauth/getSystemAddress/pc", null)).containsEntry("msg", "http://localhost:8080/index");
        assertThat(get("/api/oauth/getSystemAddress/app", null)).containsEntry("msg", "http://localhost:8081/app/index");
    }

    @Test
    void verificationCodeSettingFollowsSystemConfig() {
        assertThat(data(get("/api/oauth/getConfig/admin", null))).containsEntry("enableVerificationCode", 0);
        setConfig("enableVerificationCode", "1");
        // With the length setting cleared, the next assertion shows the handler falling back to 4.
        setConfig("verificationCodeNumber", null);
        try {
            assertThat(data(get("/api/oauth/getConfig/admin", null)))
                    .containsEntry("enableVerificationCode", 1).containsEntry("verificationCodeNumber", 4);
            setConfig("verificationCodeNumber", "6");
            assertThat(data(get("/api/oauth/getConfig/admin", null))).containsEntry("verificationCodeNumber", 6);
        } finally {
            // Restores the defaults the first assertion relied on: off, length 4.
            setConfig("enableVerificationCode", "0");
            setConfig("verificationCodeNumber", "4");
        }
    }

    @Test
    void weComAndDingTalkConfigsComeFromSystemConfigAndTheDingTalkSecretStaysHidden() {
        List<?> weCom = (List<?>) get("/api/oauth/getQyhConfig", null).get("data");
        assertThat((Map<String, Object>) weCom.get(0)).containsEntry("qyhCorpId", "wwcorp1");
        List<?> ding = (List<?>) get("/api/oauth/getDingTalkConfig", null).get("data");
        // clientSecrent, spelled as in the response, comes back null, so the ids are exposed but
        // the secret is not.
        assertThat((Map<String, Object>) ding.get(0)).containsEntry("corpId", "dingcorp1").containsEntry("clientId", "dingclient1")
                .containsEntry("clientSecrent", null);
    }

    @Test
    void loginConfigRedirectsWithSsoOnAndListsTheEnabledSocialLoginsOtherwise() {
        Map<String, Object> off = data(get("/api/oauth/getLoginConfig", null));
        List<?> socials = (List<?>) off.get("socialsList");
        // With SSO off, only the one enabled social login is listed. Its renderUrl ends in
        // ?JSBOS_TICKET=, as SocialsUserController builds it for a url with no query.
        assertThat(socials).hasSize(1);
        assertThat((Map<String, Object>) socials.get(0)).containsEntry("enname", "dingtalk")
                .containsEntry("renderUrl", "http://localhost:18090/ding/login?JSBOS_TICKET=");
        // With SSO on, the answer becomes a redirect to the CAS login instead of the list.
        oauthConfig.setSsoEnabled(true);
        try {
            assertThat(data(get("/api/oauth/getLoginConfig", null)))
                    .containsEntry("redirect", true).containsEntry("url", "http://localhost:8080/login/cas");
        } finally {
            oauthConfig.setSsoEnabled(false);
        }
    }

    @Test
    void ticketIsUnLoginWhileItLivesAndInvalidOnceExpiredOrUnknown() throws InterruptedException {
        Map<String, Object> answer = get("/api/oauth/getTicket", null);
        // msg holds the expiry in epoch milliseconds, which must lie in the future.
        assertThat(Long.parseLong((String) answer.get("msg"))).isGreaterThan(System.currentTimeMillis());
        // A live ticket that is not yet logged in reports status 0, and an unknown ticket reports
        // -1.
        assertThat(data(get("/api/oauth/getTicketStatus/" + answer.get("data"), null))).containsEntry("status", 0);
        assertThat(data(get("/api/oauth/getTicketStatus/unknown", null))).containsEntry("status", -1);

        // A lifetime of 1 expires within a 1100 ms sleep, which shows the lifetime is counted in
        // seconds. 60 is put back afterwards.
        oauthConfig.setTicketTimeout(1L);
        try {
            String ticket = (String) get("/api/oauth/getTicket", null).get("data");
            Thread.sleep(1100);
            assertThat(data(get("/api/oauth/getTicketStatus/" + ticket, null))).containsEntry("status", -1);
        } finally {
            oauthConfig.setTicketTimeout(60L);
        }
    }

    @Test
    void jumpIndexSendsMobilesToTheAppDomain() throws Exception {
        // java.net.http.HttpClient does not follow redirects by default, so the Location of the
        // first reply can be read directly.
        HttpClient client = HttpClient.newHttpClient();
        URI uri = URI.create(rest.getRootUri() + "/api/oauth/white/jumpIndex?from=x");
        HttpResponse<Void> mobile = client.send(HttpRequest.newBuilder(uri)
                .header("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) Mobile/15E148").build(), HttpResponse.BodyHandlers.discarding());
        HttpResponse<Void> desktop = client.send(HttpRequest.newBuilder(uri)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) Chrome/120.0").build(), HttpResponse.BodyHandlers.discarding());
        // Only the User-Agent differs: the phone agent goes to the app address and the desktop
        // agent to the pc address, and from=x is carried over in both.
        assertThat(mobile.headers().firstValue("Location")).hasValue("http://localhost:8081/app?from=x");
        assertThat(desktop.headers().firstValue("Location")).hasValue("http://localhost:8080?from=x");
    }
}
