/*
 * Supplies the login flow with system settings and tenant lookup. getBaseSystemConfig may switch
 * the thread to a cached tenant's database before reading settings. getTenantAccount asks the
 * tenant service over HTTP which tenant owns an account, caches the reply and switches to it. Both
 * change DataSourceContextHolder, so later queries on the same thread go to the tenant's database
 * until the request filter clears it.
 */
package com.zenrelix.common.auth.service;

import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.config.ConfigValueUtil;
import com.zenrelix.common.constant.MsgCode;
import com.zenrelix.common.database.data.DataSourceContextHolder;
import com.zenrelix.common.database.util.TenantDataSourceUtil;
import com.zenrelix.common.exception.LoginException;
import com.zenrelix.common.model.login.BaseSystemInfo;
import com.zenrelix.common.model.tenant.TenantVO;
import com.zenrelix.common.util.StringUtils;
import com.zenrelix.system.base.service.SysConfigService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * 登录所需的系统设置与租户
 */
@Service
public class LoginSatokenService {

    private final SysConfigService sysConfigService;
    private final ConfigValueUtil configValueUtil;
    private final RestTemplate restTemplate;

    /**
     * Prefix to which the account is appended with no separator. A value ending in "/" with
     * account "u001" gives ".../u001".
     */
    @Value("${config.tenant-url}")
    private String tenantUrl;

    public LoginSatokenService(SysConfigService sysConfigService, ConfigValueUtil configValueUtil, RestTemplate restTemplate) {
        this.sysConfigService = sysConfigService;
        this.configValueUtil = configValueUtil;
        this.restTemplate = restTemplate;
    }

    /**
     * 该租户（多租户关闭或未指定时为主库）的系统设置
     */
    public BaseSystemInfo getBaseSystemConfig(String tenantId) {
        // Settings are read from whichever database is current. If the tenant is not cached, the
        // switch is skipped and the previously set or main datasource is used.
        if (configValueUtil.isMultiTenancy() && StringUtils.isNotEmpty(tenantId)) {
            TenantVO tenantVO = TenantDataSourceUtil.getCacheTenantInfo(tenantId);
            if (tenantVO != null) {
                DataSourceContextHolder.setDatasource(tenantId, tenantVO.getConnectionString());
            }
        }
        return sysConfigService.getSysInfo();
    }

    /**
     * 多租户时向租户服务查询账号所属租户，填入 userInfo 并切换到其数据库
     */
    public UserInfo getTenantAccount(UserInfo userInfo) throws LoginException {
        // Single-tenant mode returns userInfo unchanged, without any HTTP call.
        if (!configValueUtil.isMultiTenancy()) {
            return userInfo;
        }
        TenantVO tenantVO;
        try {
            // A null account is concatenated as the text "null", so the request still goes out.
            tenantVO = restTemplate.getForObject(tenantUrl + userInfo.getUserAccount(), TenantVO.class);
        } catch (RestClientException e) {
            // Network errors and, under the default error handler, 4xx or 5xx replies become
            // LOG105 with the cause kept.
            throw new LoginException(MsgCode.LOG105.get(), e);
        }
        // An empty body or a reply without tenantId is also treated as failure.
        if (tenantVO == null || StringUtils.isEmpty(tenantVO.getTenantId())) {
            throw new LoginException(MsgCode.LOG105.get());
        }
        // 已缓存的租户信息保留（其中二维码只发放一次）
        if (TenantDataSourceUtil.getCacheTenantInfo(tenantVO.getTenantId()) == null) {
            TenantDataSourceUtil.setTenantInfo(tenantVO);
        }
        // userInfo carries the tenant from here on, so a later switchTenant and the stored session
        // see it. The thread switches immediately.
        userInfo.setTenantId(tenantVO.getTenantId());
        userInfo.setTenantDbConnectionString(tenantVO.getConnectionString());
        DataSourceContextHolder.setDatasource(tenantVO.getTenantId(), tenantVO.getConnectionString());
        return userInfo;
    }
}
