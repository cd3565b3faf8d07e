package com.branovik.base.service;

/**
 * The value identifies the holder; unlock with any other value fails.
 */
public interface RedisLock {

    /**
     * Takes the lock when it is free, without waiting; it is held until unlock or until
     * expireSeconds pass.
     */
    boolean tryLock(String key, String value, long expireSeconds);

    /**
     * Releases the lock only while it is held with this value.
     *
     * @return whether it was released
     */
    boolean unlock(String key, String value);
}
