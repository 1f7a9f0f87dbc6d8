/*
 * Tenant service reply. tenantId keys the cache, and connectionString opens the tenant's database.
 */
package com.zenrelix.common.model.tenant;

import java.io.Serializable;

import lombok.Data;

/**
 * 租户信息，由租户服务给出
 */
@Data
public class TenantVO implements Serializable {
    private String tenantId;
    private String connectionString;
    private String wl_qrcode;
}
