/*
 * Loads a user record by account and turns it into a UserExtend carrying the account, secret key,
 * stored password and authorities.
 */
package com.zenrelix.oauth.method.detail;

import com.zenrelix.oauth.config.MyRoleHierarchy;
import com.zenrelix.system.permission.entity.UserEntity;
import com.zenrelix.system.permission.service.UserService;

import java.util.Collections;
import java.util.Objects;

import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * 按账号取用户；管理员的权限恰为 isAdmin
 */
@Service
public class UserDetailsServiceImpl implements UserDetailsService {

    private final UserService userService;

    public UserDetailsServiceImpl(UserService userService) {
        this.userService = userService;
    }

    @Override
    public UserExtend loadUserByUsername(String account) {
        UserEntity userEntity = userService.getUserByAccount(account);
        if (userEntity == null) {
            // Throws instead of returning null, as the UserDetailsService contract requires.
            throw new UsernameNotFoundException(account);
        }
        // Only an isAdministrator value of exactly 1 counts; null or any other number gives no
        // authority.
        boolean admin = Objects.equals(userEntity.getIsAdministrator(), 1);
        return new UserExtend(userEntity.getAccount(), userEntity.getSecretkey(), userEntity.getPassword(),
                admin ? Collections.singletonList(MyRoleHierarchy.adminAuth) : Collections.emptyList());
    }
}
