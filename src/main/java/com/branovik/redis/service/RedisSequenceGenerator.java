/*
 * Builds serial numbers as prefix, then today's date in the rule's pattern, then a zero-padded
 * counter. The counter is kept in Redis and raised with an atomic increment. Counters expire so
 * that they restart for a new period. The other methods read or overwrite a counter by key and
 * collect every key that starts with "sequence".
 */
package com.branovik.redis.service;

import com.branovik.base.constants.SerialNumConsts;
import com.branovik.base.service.SequenceGenerator;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
@Primary
public class RedisSequenceGenerator implements SequenceGenerator {

    @Resource
    private StringRedisTemplate stringRedisTemplate;


    @Override
    public String generateSequence(SerialNumConsts.SequenceNumberRule sequenceNumberRule) {
                //1. 获取日期
        String dateStr = LocalDate.now().format(DateTimeFormatter.ofPattern(sequenceNumberRule.getDateRule()));
        //2. 获取前缀
        String prefix = sequenceNumberRule.getPrefix();

        String redisKey = getRedisKey(sequenceNumberRule);
        // Redis creates a missing key at 0 before incrementing, so the first call returns 1.
        Long sequence = stringRedisTemplate.opsForValue().increment( redisKey );
        long timeOut = 2L;
        // A monthly pattern keeps its counter for 32 days, while any other pattern keeps it for 2
        // days.
        if(sequenceNumberRule.getDateRule().equals("yyyyMM")) {
            timeOut = 32L;
        }
        // The expiry is set only on the first increment, so later calls do not extend the
        // counter's life.
        if(sequence != null && sequence == 1L) {
            stringRedisTemplate.expire(redisKey, timeOut, TimeUnit.DAYS);
        }
        int sequenceLength = sequenceNumberRule.getLength();
        // With a length of 4 and a sequence of 7, this gives "0007". A value longer than the
        // length is kept in full, not cut.
        String sequenceStr = String.format("%0" + sequenceLength + "d", sequence);
        return String.format("%s%s%s", prefix, dateStr, sequenceStr);
    }

    @Override
    public Long getCurrentValue(String key) {
        String current = stringRedisTemplate.opsForValue().get(key);
        // A missing key counts as 0.
        return current != null ? Long.valueOf(current) : 0L;
    }

    @Override
    public boolean updateCurrentValue(String key, Long newValue) {
        if(newValue == null || newValue < 0) {
            return false;
        }
        // getExpire returns seconds, with negative values for no expiry or a missing key, so those
        // cases fall to the two-day floor below.
        Long ttl = stringRedisTemplate.getExpire(key);
        stringRedisTemplate.opsForValue().set(key, newValue + "");
        // Overwriting drops the expiry, so the longer of it and two days is reapplied.
        stringRedisTemplate.expire(key, Math.max(ttl, 172800), TimeUnit.SECONDS);
        return true;
    }

    @Override
    public Set<String> getAllSequenceKey() {
        Set<String> sequenceKey = new HashSet<>();
        RedisConnection connection = stringRedisTemplate.getConnectionFactory().getConnection();
        // SCAN walks matching keys in batches of about 100 rather than blocking Redis the way KEYS
        // would.
        Cursor<byte[]> cursor = connection.scan(ScanOptions.scanOptions().match("sequence*").count(100).build());
        // Both the cursor and the connection taken from the factory are closed here, even if
        // iteration throws.
        try (connection; cursor) {
            while(cursor.hasNext()) {
                String key = new String(cursor.next());
                sequenceKey.add(key);
            }
        }
        return sequenceKey;
    }
}
