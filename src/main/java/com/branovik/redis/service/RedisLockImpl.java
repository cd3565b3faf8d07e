/*
 * Implements the lock on a shared Redis server through Spring's StringRedisTemplate. tryLock is
 * one SET-if-absent with a TTL, and unlock runs a Lua script so that the compare and the delete
 * happen as one atomic step on the server.
 */
package com.branovik.redis.service;

import com.branovik.base.service.RedisLock;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;

public class RedisLockImpl implements RedisLock {

    // Deletes the key only while it still holds the caller's value, in one step.
    private static final DefaultRedisScript<Long> UNLOCK_SCRIPT = new DefaultRedisScript<>(
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end",
            Long.class);

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    @Override
    public boolean tryLock(String key, String value, long expireSeconds) {
        // setIfAbsent can return null, for example inside a pipeline or a transaction, and
        // Boolean.TRUE.equals turns that into false.
        return Boolean.TRUE.equals(stringRedisTemplate.opsForValue().setIfAbsent(key, value, expireSeconds, TimeUnit.SECONDS));
    }

    @Override
    public boolean unlock(String key, String value) {
        // The script returns the DEL count: 1 when this value owned the key, 0 when the key is
        // missing, has expired or holds another value.
        Long deleted = stringRedisTemplate.execute(UNLOCK_SCRIPT, Collections.singletonList(key), value);
        return deleted != null && deleted == 1L;
    }
}
