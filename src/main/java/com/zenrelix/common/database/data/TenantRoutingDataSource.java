/*
 * DataSource that picks its target per connection: the main pool, or a per-tenant DataSource
 * created on first use and reused afterwards.
 */
package com.zenrelix.common.database.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.AbstractDataSource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 按 DataSourceContextHolder 把连接交给租户数据库，未设置时交给主库
 */
public class TenantRoutingDataSource extends AbstractDataSource {

    private final DataSource main;
    private final Map<String, DataSource> tenants = new ConcurrentHashMap<>();

    public TenantRoutingDataSource(DataSource main) {
        this.main = main;
    }

    private DataSource current() {
        String[] tenant = DataSourceContextHolder.getDatasource();
        if (tenant == null) {
            return main;
        }
        // Keyed by tenant id only, so the first connection string seen for a tenant is kept even
        // if a later one differs. DriverManagerDataSource opens a new, unpooled connection on
        // every call.
        return tenants.computeIfAbsent(tenant[0], id -> new DriverManagerDataSource(tenant[1]));
    }

    @Override
    public java.sql.Connection getConnection() throws java.sql.SQLException {
        return current().getConnection();
    }

    @Override
    public java.sql.Connection getConnection(String username, String password) throws java.sql.SQLException {
        return current().getConnection(username, password);
    }
}
