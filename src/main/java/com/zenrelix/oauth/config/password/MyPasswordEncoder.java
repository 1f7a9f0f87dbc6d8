/*
 * Encodes client secrets as lowercase hex MD5 and matches by re-encoding the raw secret.
 */
package com.zenrelix.oauth.config.password;

import com.zenrelix.common.util.Md5Util;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * 客户端密钥：保存其 MD5
 */
@Component
public class MyPasswordEncoder implements PasswordEncoder {

    @Override
    public String encode(CharSequence rawPassword) {
        return Md5Util.getStringMd5(rawPassword.toString());
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        // equals is case-sensitive, so a stored hash in uppercase hex never matches. A null raw
        // input returns false.
        return rawPassword != null && encode(rawPassword).equals(encodedPassword);
    }
}
