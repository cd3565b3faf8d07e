/*
 * Runs integration tests against a live Redis, with each test starting from an empty server
 * because flushAll runs before it. The tests check daily and monthly serial formats and key TTLs,
 * and how the counter admin methods read and update the counter. Both lock implementations must
 * honour ownership and expiry. The hash cache must write to database 1 and delete only the keys it
 * recorded.
 */
package com.branovik.redis;

import com.branovik.base.constants.SerialNumConsts;
import com.branovik.base.service.RedisLock;
import com.branovik.base.service.SequenceGenerator;
import com.branovik.base.service.impl.MemoryLockImpl;
import com.branovik.redis.service.RedisLockImpl;
import com.branovik.redis.service.RedisService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest
class RedisJobsTest {

    /**
     * Prefix NO, date as yyyyMMdd, and a four-digit counter.
     */
    private static final SerialNumConsts.SequenceNumberRule DAILY = new SerialNumConsts.SequenceNumberRule("NO", "yyyyMMdd", 4);

    @Resource
    private StringRedisTemplate stringRedisTemplate;

    @Resource
    private SequenceGenerator sequenceGenerator;

    @Resource
    private RedisLock redisLock;

    @Resource
    private RedisService<String> redisService;

    @BeforeEach
    void flushAll() {
        // FLUSHALL clears every database, not only the template's own, so hashes the cache left in
        // database 1 are removed too.
        stringRedisTemplate.execute((RedisCallback<Object>) connection -> {
            connection.flushAll();
            return null;
        });
    }

    @Test
    void sequenceNumbersCountUpAndExpire() {
        // For a LocalDate, BASIC_ISO_DATE gives yyyyMMdd, the same text as DAILY's pattern.
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals("NO" + today + "0001", sequenceGenerator.generateSequence(DAILY));
        assertEquals("NO" + today + "0002", sequenceGenerator.generateSequence(DAILY));
        // The daily key is expected to live about two days, 172800 seconds, within a 10-second
        // tolerance.
        assertEquals(2 * 86400, stringRedisTemplate.getExpire("sequence:NO" + today), 10.0);
        String month = today.substring(0, 6);
        // A yyyyMM rule with length 3 gives the month's six digits followed by 001.
        assertEquals("MO" + month + "001", sequenceGenerator.generateSequence(new SerialNumConsts.SequenceNumberRule("MO", "yyyyMM", 3)));
        assertTrue(sequenceGenerator.updateCurrentValue("sequence:MO" + month, 5L));
        // After updateCurrentValue the monthly key is expected to carry a TTL of about 32 days,
        // 2764800 seconds.
        assertEquals(32 * 86400, stringRedisTemplate.getExpire("sequence:MO" + month), 10.0);
    }

    @Test
    void counterAdminListsReadsAndUpdates() {
        String key = sequenceGenerator.getRedisKey(DAILY);
        // A counter that was never used should read as 0 rather than null.
        assertEquals(0L, sequenceGenerator.getCurrentValue(key));
        sequenceGenerator.generateSequence(DAILY);
        // After the flush the only sequence key is today's daily one.
        assertEquals(Set.of(key), sequenceGenerator.getAllSequenceKey());
        assertTrue(sequenceGenerator.updateCurrentValue(key, 41L));
        assertTrue(sequenceGenerator.generateSequence(DAILY).endsWith("0042"));
        // A negative value is expected to be refused, so the counter keeps the 42 reached above.
        assertFalse(sequenceGenerator.updateCurrentValue(key, -1L));
        assertEquals(42L, sequenceGenerator.getCurrentValue(key));
    }

    @Test
    void redisLockIsTheDefault() throws InterruptedException {
        assertTrue(redisLock instanceof RedisLockImpl);
        assertLockWorks(redisLock);
    }

    @Test
    void memoryLockWhenRedisIsDisabled() throws InterruptedException {
        // A second context with redis.enable=false should provide the in-memory lock, and
        // try-with-resources closes that context when the test ends.
        try (ConfigurableApplicationContext context = SpringApplication.run(RedisExample.class, "--redis.enable=false")) {
            RedisLock lock = context.getBean(RedisLock.class);
            assertTrue(lock instanceof MemoryLockImpl);
            assertLockWorks(lock);
        }
    }

    private static void assertLockWorks(RedisLock lock) throws InterruptedException {
        // Each lock lasts 1 second, so the later checks depend on timing.
        assertTrue(lock.tryLock("lock", "a", 1));
        assertFalse(lock.tryLock("lock", "b", 1));
        assertFalse(lock.unlock("lock", "b"));
        assertTrue(lock.unlock("lock", "a"));
        // Only the release by owner a lets b take the lock.
        assertTrue(lock.tryLock("lock", "b", 1));
        // Sleeping 1100 ms lets b's 1-second lock expire, so c takes the lock without any unlock.
        Thread.sleep(1100);
        assertTrue(lock.tryLock("lock", "c", 1));
    }

    @Test
    void cacheHashesLiveInTheConfiguredDatabase() {
        redisService.batchAdd(Map.of("color", Map.of("1", "red", "2", "green"), "size", Map.of("S", "small")));
        List<String> fields = List.of("1", "2", "3");
        assertEquals(Map.of("1", "red", "2", "green"), redisService.batchGet(fields, "color"));
        redisService.hdel("color", "2");
        assertEquals(Map.of("1", "red"), redisService.batchGet(fields, "color"));
        // The template's database does not hold color, but a plain Jedis on database 1 does, which
        // shows that the cache's pool works on database 1.
        assertFalse(stringRedisTemplate.hasKey("color"));
        try (Jedis jedis = new Jedis()) {
            jedis.select(1);
            // The key other is written outside batchAdd, so after removeAllBatch it should be the
            // only key left, with color, size and the tracking set all gone.
            jedis.set("other", "kept");
            assertTrue(jedis.exists("color"));
            redisService.removeAllBatch();
            assertEquals(Set.of("other"), jedis.keys("*"));
        }
    }
}
