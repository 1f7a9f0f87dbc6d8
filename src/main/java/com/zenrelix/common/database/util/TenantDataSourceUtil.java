/*
 * Static access to the cache for tenant records and for SMS code checks. cacheUtil is assigned
 * when Spring constructs this component.
 */
package com.zenrelix.common.database.util;

import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.model.tenant.TenantVO;
import com.zenrelix.common.util.CacheUtil;

import org.springframework.stereotype.Component;

/**
 * 租户信息缓存与短信验证码校验
 */
@Component
public class TenantDataSourceUtil {

    private static final String TENANT_SPACE = "tenant";
    /**
     * 24 × 3600 = 86,400 seconds, so a cached tenant record lasts one day.
     */
    private static final long TENANT_SECONDS = 24 * 3600L;
    private static CacheUtil cacheUtil;

    public TenantDataSourceUtil(CacheUtil cacheUtil) {
        TenantDataSourceUtil.cacheUtil = cacheUtil;
    }

    public static TenantVO getCacheTenantInfo(String tenantId) {
        return (TenantVO) cacheUtil.query(TENANT_SPACE, tenantId);
    }

    public static void setTenantInfo(TenantVO tenantVO) {
        cacheUtil.insert(TENANT_SPACE, tenantVO.getTenantId(), tenantVO, TENANT_SECONDS);
    }

    /**
     * 核对 /SmsCode 为该手机号缓存的验证码；type 为用途（1 登录，2 重置密码）
     */
    public static void checkOfficialSmsCode(String mobile, String code, int type) throws LoginException {
        Object cached = cacheUtil.query("loginCacheSpace", mobile);
        // A missing entry fails, and so does a null code. A cached number 1234 matches "1234" but
        // not " 1234", because toString is compared exactly.
        if (cached == null || !cached.toString().equals(code)) {
            throw new LoginException("验证码错误或已过期");
        }
    }
}
