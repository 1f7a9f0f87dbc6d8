/*
 * Static helpers over the ticket cache space. A ticket is a random UUID key mapped to any model,
 * with a lifetime in seconds. The static cacheUtil is assigned when Spring constructs this
 * component, so every call before that throws NullPointerException.
 */
package com.zenrelix.common.auth.util;

import com.zenrelix.common.util.CacheUtil;
import com.zenrelix.common.util.RandomUtil;

import org.springframework.stereotype.Component;

/**
 * 票据，保存在 CacheUtil 中
 */
@Component
public class TicketUtil {

    private static final String SPACE = "ticket";
    private static CacheUtil cacheUtil;

    public TicketUtil(CacheUtil cacheUtil) {
        TicketUtil.cacheUtil = cacheUtil;
    }

    public static String createTicket(Object model, long seconds) {
        String ticket = RandomUtil.uuId();
        cacheUtil.insert(SPACE, ticket, model, seconds);
        return ticket;
    }

    /**
     * 票据的内容，不存在或已过期时为 null
     */
    @SuppressWarnings("unchecked")
    public static <T> T parseTicket(String ticket) {
        return (T) cacheUtil.query(SPACE, ticket);
    }

    /**
     * seconds 为 null 时保留原有效期
     */
    public static void updateTicket(String ticket, Object model, Long seconds) {
        // Passing seconds restarts the lifetime from now. For example, 60 gives a fresh full
        // minute whatever time was left.
        if (seconds == null) {
            cacheUtil.replace(SPACE, ticket, model);
        } else {
            cacheUtil.insert(SPACE, ticket, model, seconds);
        }
    }

    public static void deleteTicket(String ticket) {
        cacheUtil.remove(SPACE, ticket);
    }
}
