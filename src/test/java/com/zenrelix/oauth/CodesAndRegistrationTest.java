/*
 * End-to-end checks of the oauth code endpoints and of registration, read through the
 * loginCacheSpace cache and Stubs.lastSms. The cache is shared, so each test uses its own phone
 * number to keep send counters and codes apart.
 */
package com.zenrelix.oauth;

import static org.assertj.core.api.Assertions.assertThat;

import com.zenrelix.common.util.CacheUtil;
import com.zenrelix.support.AppTest;
import com.zenrelix.support.Stubs;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

class CodesAndRegistrationTest extends AppTest {

    private static final String SPACE = "loginCacheSpace";

    @Autowired
    private CacheUtil cacheUtil;

    /**
     * Deletes the per-minute send counter, so the next request is judged as if a minute had passed
     * without sleeping. The ten-minute counter is untouched.
     */
    private void nextMinute(String phone) {
        cacheUtil.remove(SPACE, "sms:send:count:minute:" + phone);
    }

    @Test
    void imageCodeIsAPngWhoseTextIsCachedUnderTheTimestamp() {
        ResponseEntity<byte[]> image = rest.getForEntity("/api/oauth/ImageCode/5/1700000000", byte[].class);
        assertThat(image.getHeaders().getContentType().toString()).isEqualTo("image/png");
        // In a PNG file, bytes 1 to 3 spell PNG after the first signature byte.
        assertThat(new String(image.getBody(), 1, 3)).isEqualTo("PNG");
        // The image text is cached under the timestamp path segment, and its length follows the 5
        // in the path.
        assertThat(cacheUtil.query(SPACE, "1700000000").toString()).hasSize(5);
    }

    @Test
    void smsCodeGoesToTheGatewayAndIsLimitedPerMinuteAndPerTenMinutes() {
        assertThat(get("/api/oauth/SmsCode/12345", null)).containsEntry("msg", "手机号格式不正确");
        String phone = "13600000001";
        assertThat(get("/api/oauth/SmsCode/" + phone, null)).containsEntry("code", 200);
        String code = (String) cacheUtil.query(SPACE, phone);
        // This endpoint caches a four-character code under the bare phone number, and the SMS text
        // must contain it.
        assertThat(code).hasSize(4);
        assertThat(Stubs.lastSms(phone)).isEqualTo("您的验证码为" + code + "，5分钟内有效");
        assertThat(get("/api/oauth/SmsCode/" + phone, null)).containsEntry("msg", "短信发送过于频繁，请1分钟后再试");
        // Three more attempts follow, each after the minute counter is cleared. The two unchecked
        // ones raise the ten-minute count, so the third is refused by the ten-minute limit.
        nextMinute(phone);
        get("/api/oauth/SmsCode/" + phone, null);
        nextMinute(phone);
        get("/api/oauth/SmsCode/" + phone, null);
        nextMinute(phone);
        assertThat(get("/api/oauth/SmsCode/" + phone, null)).containsEntry("msg", "短信发送过于频繁，请10分钟后再试");
    }

    @Test
    void smsLoginCodeReadsItsSettingsWithinTheirRanges() {
        String phone = "13600000002";
        // Out-of-range settings, a code length of 9 and a limit of 0, show what the handler uses
        // instead.
        jdbc.update("INSERT INTO base_sys_config (id, key_name, key_value) VALUES ('t1', 'smsCodeNumber', '9'), ('t2', 'smsCodeLimit', '0')");
        try {
            assertThat(get("/api/oauth/SmsLoginCode/" + phone, null)).containsEntry("code", 200);
            assertThat((String) cacheUtil.query(SPACE, phone)).hasSize(6);
            assertThat(get("/api/oauth/SmsLoginCode/" + phone, null)).containsEntry("msg", "短信发送过于频繁，请60秒后再试");
            nextMinute(phone);
            // The minute counter is cleared, yet the request still fails on the ten-minute limit,
            // so a limit of 0 did not allow unlimited sends.
            assertThat(get("/api/oauth/SmsLoginCode/" + phone, null)).containsEntry("msg", "短信发送过于频繁，请10分钟后再试");
        } finally {
            // Removes both rows so other tests read the original settings.
            jdbc.update("DELETE FROM base_sys_config WHERE id IN ('t1', 't2')");
        }
    }

    @Test
    void verifyCodeAcceptsOnlyTheCodeThatWasSent() {
        String phone = "13600000003";
        assertThat(get("/api/oauth/sendHkdLoginCode?phone=" + phone, null)).containsEntry("code", 200);
        // Strips every non-digit from the SMS text and keeps the first six digits as the code.
        String code = Stubs.lastSms(phone).replaceAll("\\D", "").substring(0, 6);
        assertThat(get("/api/oauth/verifyHkdLoginCode?phone=" + phone + "&code=000000x", null)).containsEntry("code", 400);
        assertThat(get("/api/oauth/verifyHkdLoginCode?phone=" + phone + "&code=" + code, null)).containsEntry("msg", "验证成功");
    }

    @Test
    void registeredUserCanUnlockWithItsPasswordAndResetItWithAnSmsCode() {
        String mobile = "13700000001";
        Map<String, Object> form = Map.of("account", mobile, "realName", "李四", "mobilePhone", mobile,
                "password", "c3a5d5e3db1f84500ea96e43e1d80fe1", "organizeId", "2");
        assertThat(rest.postForObject("/api/oauth/register", form, Map.class)).containsEntry("msg", "新建成功");
        Map<String, String> unlock = Map.of("account", mobile, "password", "c3a5d5e3db1f84500ea96e43e1d80fe1");
        // The same account and hash string unlock right after registration.
        assertThat(rest.postForObject("/api/oauth/LockScreen", unlock, Map.class)).containsEntry("code", 200);

        get("/api/oauth/SmsCode/" + mobile, null);
        // A wrong reset code fails with status 500 and no msg.
        assertThat(get("/api/oauth/resetOfficialPassword/" + mobile + "/wrong", null)).containsEntry("status", 500);
        String code = (String) cacheUtil.query(SPACE, mobile);
        assertThat(get("/api/oauth/resetOfficialPassword/" + mobile + "/" + code, null)).containsEntry("msg", "重置密码成功");
        Map<String, String> reset = Map.of("account", mobile, "password", "e1eaefff2b0db057ead93db2a5259b52");
        // The fixed hash string installed by the reset now unlocks the screen.
        assertThat(rest.postForObject("/api/oauth/LockScreen", reset, Map.class)).containsEntry("code", 200);
    }
}
