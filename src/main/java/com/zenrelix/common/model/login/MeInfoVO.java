/*
 * Current user's id, name, account and tenant. Chained setters return the object for fluent
 * building.
 */
package com.zenrelix.common.model.login;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MeInfoVO implements Serializable {
    private String userId;
    private String userName;
    private String userAccount;
    private String tenantId;
}
