/*
 * Bundles a user's info, user entity, system info and a type string into one serializable holder,
 * with Lombok accessors plus empty and all-field constructors in declaration order.
 */
package com.zenrelix.oauth.model;

import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.model.login.BaseSystemInfo;
import com.zenrelix.system.permission.entity.UserEntity;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class BuildUserCommonInfoModel implements Serializable {
    private UserInfo userInfo;
    private UserEntity userEntity;
    private BaseSystemInfo baseSystemInfo;
    private String type;
}
