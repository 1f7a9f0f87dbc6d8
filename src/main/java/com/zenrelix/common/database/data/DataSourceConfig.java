/*
 * Ties three pieces to the web request. The routing DataSource reads the thread's tenant each time
 * a connection is opened. TenantDataSourceInterceptor sets that tenant before a controller runs.
 * The cleanup filter wraps the whole chain, so it runs after the interceptor has finished.
 */
package com.zenrelix.common.database.data;

import com.zenrelix.common.auth.util.UserProvider;
import com.zenrelix.common.config.ConfigValueUtil;
import com.zenrelix.oauth.util.LoginHolder;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 主库外包一层租户路由；接口按调用者的租户切换数据库；每个请求结束时清除线程上的租户与登录状态
 */
@Configuration
public class DataSourceConfig implements WebMvcConfigurer {

    private final ConfigValueUtil configValueUtil;

    public DataSourceConfig(ConfigValueUtil configValueUtil) {
        this.configValueUtil = configValueUtil;
    }

    @Bean
    @Primary
    public DataSource dataSource(DataSourceProperties properties) {
        // DataSourceProperties builds the main pool from the standard datasource settings.
        // @Primary makes any plain DataSource injection receive the routing wrapper.
        return new TenantRoutingDataSource(properties.initializeDataSourceBuilder().build());
    }

    @Bean
    public FilterRegistrationBean<Filter> requestStateCleanupFilter() {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>((request, response, chain) -> {
            // finally runs on exceptions too, so a failed request cannot leave its tenant, login
            // user or user entity on the pooled thread.
            try {
                chain.doFilter(request, response);
            } finally {
                DataSourceContextHolder.clearDatasource();
                UserProvider.setLocalLoginUser(null);
                LoginHolder.setUserEntity(null);
            }
        });
        // Highest precedence places this filter outermost, so clearing happens after every other
        // filter and the MVC interceptor are done.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE);
        return registration;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // No path patterns are given, so the interceptor applies to every handled path.
        registry.addInterceptor(new TenantDataSourceInterceptor(configValueUtil));
    }
}
