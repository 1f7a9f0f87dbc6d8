/*
 * Reaches the request, response and session that Spring binds to the current thread, and
 * classifies the caller as mobile by its User-Agent header.
 */
package com.zenrelix.common.util;

import cn.hutool.http.useragent.UserAgentUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 当前请求
 */
public class ServletUtil {

    private static ServletRequestAttributes attributes() {
        // Throws IllegalStateException when no request is bound to the thread, such as in a
        // background task.
        return (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
    }

    public static HttpServletRequest getRequest() {
        return attributes().getRequest();
    }

    public static HttpServletResponse getResponse() {
        return attributes().getResponse();
    }

    public static HttpSession getSession() {
        // The no-argument getSession creates a session when none exists.
        return getRequest().getSession();
    }

    /**
     * 按 User-Agent 判断是否移动端
     */
    public static boolean getIsMobileDevice() {
        String userAgent = getRequest().getHeader("User-Agent");
        return StringUtils.isNotBlank(userAgent) && UserAgentUtil.parse(userAgent).isMobile();
    }
}
