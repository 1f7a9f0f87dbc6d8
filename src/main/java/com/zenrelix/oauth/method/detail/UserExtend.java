/*
 * Spring Security User that also holds a per-user secret key, exposed through a getter.
 */
package com.zenrelix.oauth.method.detail;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class UserExtend extends User {
    /**
     * 用户秘钥
     */
    private String secretkey;

    public String getSecretkey(){
        return secretkey;
    }

    /**
     * The secret key is the second argument, between username and password, unlike the parent
     * constructor's order.
     */
    public UserExtend(String username, String secretkey, String password, Collection<? extends GrantedAuthority> authorities) {
        super(username, password, authorities);
        this.secretkey = secretkey;
    }
}
