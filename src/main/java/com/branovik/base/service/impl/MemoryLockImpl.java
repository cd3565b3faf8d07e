/*
 * Keeps locks for a single JVM in a ConcurrentHashMap that maps each lock key to its owner value
 * and an absolute deadline in epoch milliseconds. The map's atomic merge and conditional remove
 * keep two concurrent callers from both taking or both releasing one key.
 */
package com.branovik.base.service.impl;

import com.branovik.base.service.RedisLock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process lock, used when Redis is disabled.
 */
public class MemoryLockImpl implements RedisLock {

    private final Map<String, Holder> locks = new ConcurrentHashMap<>();

    @Override
    public boolean tryLock(String key, String value, long expireSeconds) {
        // One clock reading sets the new deadline and also decides inside merge whether the old
        // entry has expired; expireSeconds 10 at now 5000 gives deadline 15000.
        long now = System.currentTimeMillis();
        Holder holder = new Holder(value, now + expireSeconds * 1000);
        // An expired entry counts as free and is replaced.
        return locks.merge(key, holder, (old, fresh) -> old.deadline() > now ? old : fresh) == holder;
    }

    @Override
    public boolean unlock(String key, String value) {
        // An expired holder is not released here and stays in the map until a later tryLock
        // replaces it; remove(key, holder) fails if another thread swapped the entry after get.
        Holder holder = locks.get(key);
        return holder != null && holder.deadline() > System.currentTimeMillis()
                && holder.value().equals(value) && locks.remove(key, holder);
    }

    private record Holder(String value, long deadline) {
    }
}
