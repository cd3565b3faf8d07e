/*
 * Starts the Spring context scanning every com.branovik package, takes the sequence generator,
 * lock and hash-cache beans from it, calls each once and prints the results, then closes the
 * context. The printed lock class shows which implementation the redis.enable setting chose.
 */
package com.branovik.redis;

import com.branovik.base.constants.SerialNumConsts;
import com.branovik.base.service.RedisLock;
import com.branovik.base.service.SequenceGenerator;
import com.branovik.redis.service.RedisService;

import java.util.List;
import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs each job once; --redis.enable=false picks the in-memory lock.
 */
@SpringBootApplication(scanBasePackages = "com.branovik")
public class RedisExample {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(RedisExample.class, args);
        SequenceGenerator generator = context.getBean(SequenceGenerator.class);
        // Numbers from this rule read NO, then today's date as eight digits, then a counter
        // zero-padded to four digits.
        SerialNumConsts.SequenceNumberRule rule = new SerialNumConsts.SequenceNumberRule("NO", "yyyyMMdd", 4);
        System.out.println("sequence: " + generator.generateSequence(rule));
        // This is the same key generateSequence just incremented, sequence:NO plus today's date.
        String key = generator.getRedisKey(rule);
        System.out.println("keys: " + generator.getAllSequenceKey() + ", " + key + " = " + generator.getCurrentValue(key));
        // Setting the counter to 41 makes the next generated number end in 0042.
        System.out.println("update to 41: " + generator.updateCurrentValue(key, 41L) + ", next: " + generator.generateSequence(rule));

        RedisLock lock = context.getBean(RedisLock.class);
        System.out.println("lock bean: " + lock.getClass().getSimpleName());
        // The concatenation runs left to right: the first tryLock should win, the second fails
        // because another value holds the lock, and unlock with the owner value releases it.
        System.out.println("tryLock: " + lock.tryLock("lock", "me", 10)
                + ", other: " + lock.tryLock("lock", "other", 10)
                + ", unlock: " + lock.unlock("lock", "me"));

        RedisService<?> cache = context.getBean(RedisService.class);
        List<String> fields = List.of("1", "2", "3");
        cache.batchAdd(Map.of("color", Map.of("1", "red", "2", "green"), "size", Map.of("S", "small", "M", "medium")));
        // Field 3 was never written, so only fields 1 and 2 appear; after hdel only field 1
        // remains.
        System.out.println("batchGet: " + cache.batchGet(fields, "color"));
        cache.hdel("color", "2");
        System.out.println("after hdel: " + cache.batchGet(fields, "color"));
        // Both the color and size hashes were recorded by batchAdd, so the last batchGet should
        // print an empty map.
        cache.removeAllBatch();
        System.out.println("after removeAllBatch: " + cache.batchGet(fields, "color"));
        context.close();
    }
}
