/*
 * Runs oauth flows with multi-tenancy on, where the account decides which tenant database serves a
 * request. The flag lives on the shared ConfigValueUtil bean, so it is set before each test and
 * cleared after it.
 */
package com.zenrelix.oauth;

import static org.assertj.core.api.Assertions.assertThat;

import com.zenrelix.common.config.ConfigValueUtil;
import com.zenrelix.common.database.data.DataSourceContextHolder;
import com.zenrelix.common.database.util.TenantDataSourceUtil;
import com.zenrelix.common.util.CacheUtil;
import com.zenrelix.common.util.Md5Util;
import com.zenrelix.support.AppTest;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The tenant of 13900000009 is t1 in stubs/tenants.properties; its database is seeded by stubs/tenant-t1.sql.
 */
class MultiTenancyTest extends AppTest {

    private static final String TENANT_USER = "13900000009";

    @Autowired
    private ConfigValueUtil configValueUtil;
    @Autowired
    private CacheUtil cacheUtil;

    @BeforeEach
    void multiTenancyOn() {
        configValueUtil.setMultiTenancy(true);
    }

    @AfterEach
    void multiTenancyOff() {
        configValueUtil.setMultiTenancy(false);
    }

    @Test
    void getConfigReadsTheTenantsDatabaseAndRefusesAnAccountOfNoTenant() {
        // Values 1 and 6 come from the tenant database.
        assertThat(data(get("/api/oauth/getConfig/" + TENANT_USER, null)))
                .containsEntry("enableVerificationCode", 1).containsEntry("verificationCodeNumber", 6);
        // An account with no tenant gets the error under message, not msg.
        assertThat(get("/api/oauth/getConfig/nobody", null)).containsEntry("message", "获取租户信息失败");
    }

    @Test
    void loginSwitchesToTheTenantWhoseDatabaseServesTheUsersHandlersAndHandsItsQrCodeOutOnce() {
        Map<String, Object> first = dingScanLogin("union-tenant", "account", TENANT_USER);
        // The first login returns the tenant's QR code address.
        assertThat(data(first)).containsEntry("wl_qrcode", "https://example.invalid/qrcode/t1.png");
        // The token's user and tenant come from the tenant database, so handlers behind the token
        // run there too.
        assertThat(data(get("/api/oauth/me", token(first)))).containsEntry("userId", "T1U1").containsEntry("tenantId", "t1");
        assertThat(data(get("/api/oauth/CurrentUser", token(first)))).containsEntry("userAccount", TENANT_USER);
        // A second login gets null, so the QR code is handed out only once.
        assertThat(data(dingScanLogin("union-tenant", "account", TENANT_USER))).containsEntry("wl_qrcode", null);
    }

    @Test
    void resetOfficialPasswordWritesTheTenantsDatabase() {
        get("/api/oauth/SmsCode/" + TENANT_USER, null);
        // The code is read from the shared cache under the phone number.
        String code = (String) cacheUtil.query("loginCacheSpace", TENANT_USER);
        assertThat(get("/api/oauth/resetOfficialPassword/" + TENANT_USER + "/" + code, null)).containsEntry("msg", "重置密码成功");

        // Points this thread's data source at tenant t1 so jdbc reads that tenant's base_user. The
        // finally block clears it so later queries use the default database.
        DataSourceContextHolder.setDatasource("t1", TenantDataSourceUtil.getCacheTenantInfo("t1").getConnectionString());
        try {
            String password = jdbc.queryForObject("SELECT password FROM base_user WHERE id = 'T1U1'", String.class);
            // The expected value is the MD5 of the fixed hash string followed by tkey, the same
            // password-plus-secret-key form UserServiceImpl.create builds.
            assertThat(password).isEqualTo(Md5Util.getStringMd5("e17zof49zf37558072m05u17i8836fu1xyuz"));
        } finally {
            DataSourceContextHolder.clearDatasource();
        }
    }
}
