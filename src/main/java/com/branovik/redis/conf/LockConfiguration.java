/*
 * Registers the RedisLock bean. The Redis-backed lock is used unless redis.enable is set to a
 * value other than "true". The in-memory lock is created only when no other RedisLock bean is
 * present.
 */
package com.branovik.redis.conf;

import com.branovik.base.service.RedisLock;
import com.branovik.base.service.impl.MemoryLockImpl;
import com.branovik.redis.service.RedisLockImpl;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LockConfiguration {

    /**
     * Because matchIfMissing is true, the Redis lock is also created when redis.enable is absent.
     */
    @Bean
    @ConditionalOnProperty(name = "redis.enable",havingValue = "true",matchIfMissing = true)
    public RedisLock redisLockImpl(){
        return new RedisLockImpl();
    }

    /**
     * This bean is skipped whenever the Redis lock or any other RedisLock bean is registered.
     */
    @Bean
    @ConditionalOnMissingBean(value = RedisLock.class)
    public RedisLock memoryLockImpl(){
        return  new MemoryLockImpl();
    }
}
