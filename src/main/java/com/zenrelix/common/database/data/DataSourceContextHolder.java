/*
 * Thread-local pair of tenant id and connection string, read by TenantRoutingDataSource. Each set
 * replaces the previous pair, and clear returns the thread to the main database.
 */
package com.zenrelix.common.database.data;

/**
 * 当前请求所用的租户数据库；未设置时为主库
 */
public class DataSourceContextHolder {

    private static final ThreadLocal<String[]> TENANT = new ThreadLocal<>();

    public static void setDatasource(String tenantId, String connectionString) {
        TENANT.set(new String[]{tenantId, connectionString});
    }

    /**
     * {租户ID, 连接串}，主库时为 null
     */
    public static String[] getDatasource() {
        return TENANT.get();
    }

    public static void clearDatasource() {
        TENANT.remove();
    }
}
