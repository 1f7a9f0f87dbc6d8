/*
 * Before a controller method runs, copies the tenant from the caller's session into
 * DataSourceContextHolder, so queries inside the handler reach that tenant's database.
 */
package com.zenrelix.common.database.data;

import com.zenrelix.common.auth.util.UserProvider;
import com.zenrelix.common.base.NoDataSourceBind;
import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.config.ConfigValueUtil;
import com.zenrelix.common.util.StringUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 多租户时，未标记 NoDataSourceBind 的接口使用请求 token 所属租户的数据库
 */
public class TenantDataSourceInterceptor implements HandlerInterceptor {

    private final ConfigValueUtil configValueUtil;

    public TenantDataSourceInterceptor(ConfigValueUtil configValueUtil) {
        this.configValueUtil = configValueUtil;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Handlers that are not a HandlerMethod, such as static resources, are left on the main
        // database.
        if (configValueUtil.isMultiTenancy() && handler instanceof HandlerMethod) {
            HandlerMethod method = (HandlerMethod) handler;
            // The marker is honoured either on the method or on its controller class.
            if (!method.hasMethodAnnotation(NoDataSourceBind.class) && !method.getBeanType().isAnnotationPresent(NoDataSourceBind.class)) {
                UserInfo userInfo = UserProvider.getUser();
                // A request with no token, or a session without a tenant, leaves the thread on the
                // main database.
                if (StringUtils.isNotEmpty(userInfo.getTenantId())) {
                    DataSourceContextHolder.setDatasource(userInfo.getTenantId(), userInfo.getTenantDbConnectionString());
                }
            }
        }
        // Always returns true, so this interceptor never rejects a request.
        return true;
    }
}
