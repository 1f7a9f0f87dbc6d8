/*
 * Wraps Sa-Token so the rest of the code deals in UserInfo. login creates a token session and
 * stores the UserInfo in it, and getUser reads it back as a copy. A thread-local user takes
 * precedence over the token, so code running during a login sees the user before the request
 * carries a token. The cleanup filter in DataSourceConfig clears that thread-local when each
 * request ends.
 */
package com.zenrelix.common.auth.util;

import cn.dev33.satoken.session.SaSession;
import cn.dev33.satoken.stp.SaLoginModel;
import cn.dev33.satoken.stp.StpUtil;
import cn.hutool.core.bean.BeanUtil;

import com.zenrelix.common.auth.consts.DeviceType;
import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.util.StringUtils;

import org.springframework.stereotype.Component;

/**
 * Sa-Token 登录用户：每个 token 的会话保存其 UserInfo
 */
@Component
public class UserProvider {

    private static final String USER_INFO_KEY = "userInfo";
    /**
     * Servlet threads are reused, so a value left here would leak into the next request on that
     * thread.
     */
    private static final ThreadLocal<UserInfo> LOCAL_LOGIN_USER = new ThreadLocal<>();

    /**
     * Instance form of getUser for callers that hold the bean.
     */
    public UserInfo get() {
        return getUser();
    }

    /**
     * 登录进行中时为其用户，否则为请求 token 的用户；都没有时为空的 UserInfo
     */
    public static UserInfo getUser() {
        UserInfo local = LOCAL_LOGIN_USER.get();
        return local != null ? local : getUser(getToken());
    }

    /**
     * 该 token 的用户（副本），token 无效时为空的 UserInfo
     */
    public static UserInfo getUser(String token) {
        // Returned even when nothing is found, so callers always get a non-null object whose
        // fields are null.
        UserInfo userInfo = new UserInfo();
        // getLoginIdByToken is null for unknown or expired tokens, so no session is read for them.
        if (StringUtils.isNotBlank(token) && StpUtil.getLoginIdByToken(token) != null) {
            SaSession session = StpUtil.getTokenSessionByToken(token);
            UserInfo stored = (UserInfo) session.get(USER_INFO_KEY);
            if (stored != null) {
                // Because of the copy, changing the returned object never updates the stored
                // session.
                BeanUtil.copyProperties(stored, userInfo);
            }
        }
        return userInfo;
    }

    /**
     * 请求所带的 token
     */
    public static String getToken() {
        try {
            return StpUtil.getTokenValue();
        } catch (RuntimeException e) {
            // 没有 web 上下文
            return null;
        }
    }

    /**
     * 以 userInfo 登录：新 token 写入 userInfo，会话保存 userInfo
     */
    public static void login(UserInfo userInfo) {
        // A blank device defaults to PC and is written back, so logout can later pass it to
        // DeviceType.valueOf.
        String device = StringUtils.isBlank(userInfo.getLoginDevice()) ? DeviceType.PC.name() : userInfo.getLoginDevice();
        userInfo.setLoginDevice(device);
        // The login id is the userId, so logoutByUserId with the same device ends each token
        // created this way for that user.
        String token = StpUtil.createLoginSession(userInfo.getUserId(), new SaLoginModel().setDevice(device));
        userInfo.setToken(token);
        // Stores the same userInfo object, which must already hold its token, so setToken has to
        // run first.
        StpUtil.getTokenSessionByToken(token).set(USER_INFO_KEY, userInfo);
    }

    public static void logoutByToken(String token) {
        StpUtil.logoutByTokenValue(token);
    }

    public static void logoutByUserId(String userId, DeviceType deviceType) {
        // Ends the user's sessions on the given device only. Sessions on other devices stay logged
        // in.
        StpUtil.logout(userId, deviceType.name());
    }

    /**
     * 登录进行中的用户；null 清除
     */
    public static void setLocalLoginUser(UserInfo userInfo) {
        if (userInfo == null) {
            LOCAL_LOGIN_USER.remove();
        } else {
            LOCAL_LOGIN_USER.set(userInfo);
        }
    }
}
