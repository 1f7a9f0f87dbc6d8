/*
 * Keeps values in memory under the joined key space:key, each with an absolute expiry in
 * milliseconds. Expired entries are dropped lazily, when they are read or replaced, not by a
 * timer.
 */
package com.zenrelix.common.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * 进程内缓存，按过期时间失效。键为 space + ":" + key。
 */
@Component
public class CacheUtil {

    private final Map<String, Entry> store = new ConcurrentHashMap<>();

    private record Entry(Object value, long expireAt) {
        boolean expired() {
            return System.currentTimeMillis() >= expireAt;
        }
    }

    public void insert(String space, String key, Object value, long seconds) {
        // With seconds=0, expireAt equals now, and expired() already counts that as expired
        // because it tests with >=.
        store.put(space + ":" + key, new Entry(value, System.currentTimeMillis() + seconds * 1000L));
    }

    /**
     * 替换值，保留原过期时间；不存在或已过期时不写入
     */
    public void replace(String space, String key, Object value) {
        // Returning null from computeIfPresent removes the mapping, so an expired entry is deleted
        // rather than refreshed.
        store.computeIfPresent(space + ":" + key, (k, e) -> e.expired() ? null : new Entry(value, e.expireAt()));
    }

    public void remove(String space, String key) {
        store.remove(space + ":" + key);
    }

    public Object query(String space, String key) {
        return get(space + ":" + key);
    }

    /**
     * 取集合的副本，不存在时为 null
     */
    @SuppressWarnings("unchecked")
    public Set<Object> getSet(String key) {
        Object value = get(key);
        return value instanceof Set ? new HashSet<>((Set<Object>) value) : null;
    }

    private Object get(String fullKey) {
        Entry entry = store.get(fullKey);
        if (entry == null) {
            return null;
        }
        if (entry.expired()) {
            // The two-argument remove deletes only if the mapping still holds this entry, so a
            // fresh insert made in the meantime survives.
            store.remove(fullKey, entry);
            return null;
        }
        return entry.value();
    }
}
