/*
 * Inserts one base_log row per call on a background thread, so the caller does not wait for the
 * database.
 */
package com.zenrelix.common.base.service;

import com.zenrelix.common.base.UserInfo;
import com.zenrelix.common.util.RandomUtil;

import java.sql.Timestamp;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 系统日志，写入 base_log
 */
@Slf4j
@Service
public class LogService {

    private final JdbcTemplate jdbcTemplate;

    public LogService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * 在请求线程之外写一条日志
     */
    public CompletableFuture<Void> writeLogAsync(String userId, String userName, String abstracts, UserInfo userInfo,
                                                 int loginMark, int loginType, long useTime) {
        // Read now, on the calling thread. A null userInfo stores a null tenant.
        String tenantId = userInfo == null ? null : userInfo.getTenantId();
        // Taken before submission, so the row records when the event happened rather than when the
        // insert ran.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // runAsync runs on the common ForkJoinPool, which does not inherit caller thread-locals
        // such as the tenant set in DataSourceContextHolder.
        return CompletableFuture.runAsync(() -> jdbcTemplate.update(
                "INSERT INTO base_log (id, user_id, user_name, abstracts, tenant_id, login_mark, login_type, use_time, creator_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                RandomUtil.uuId(), userId, userName, abstracts, tenantId, loginMark, loginType, useTime, now))
                .exceptionally(e -> {
                    log.error("写日志失败", e);
                    return null;
                });
    }
}
