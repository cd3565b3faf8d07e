/*
 * Stores string hashes in Redis over Jedis connections borrowed from JedisPoolUtil. Every
 * operation goes through execute, which hands the connection back in a finally block. batchAdd
 * writes the hashes and records each hash key in the set named BATCH_KEYS. removeAllBatch reads
 * that set to delete those hashes along with the set itself.
 */
package com.branovik.redis.service;

import com.branovik.redis.util.JedisPoolUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Hash cache over JedisPoolUtil's pooled connections.
 */
@Service
public class RedisServiceImpl<T extends Serializable> implements RedisService<T> {

    // Records the hashes that batchAdd wrote, for removeAllBatch.
    private static final String BATCH_KEYS = "batch:keys";

    @Override
    public void batchAdd(Map<String, Map<String, String>> outerMap) {
        execute(jedis -> {
            Pipeline pipeline = jedis.pipelined();
            outerMap.forEach((key, fields) -> {
                // HSET needs at least one field-value pair, so empty maps are skipped, and
                // skipping them also keeps their keys out of the tracking set.
                if (!fields.isEmpty()) {
                    pipeline.hset(key, fields);
                    pipeline.sadd(BATCH_KEYS, key);
                }
            });
            // sync flushes the queued commands and reads their replies before the connection goes
            // back to the pool.
            pipeline.sync();
            return null;
        });
    }

    @Override
    public Map<String, String> batchGet(List<String> args, String type) {
        Map<String, String> result = new HashMap<>();
        // HMGET needs at least one field, so an empty list returns an empty map without a round
        // trip.
        if (args.isEmpty()) {
            return result;
        }
        // HMGET returns the values in args order, with null for missing fields, so index i pairs
        // each value with its field; fields 1,2,3 against {1:red,2:green} give {1=red, 2=green}.
        List<String> values = execute(jedis -> jedis.hmget(type, args.toArray(new String[0])));
        for (int i = 0; i < args.size(); i++) {
            if (values.get(i) != null) {
                result.put(args.get(i), values.get(i));
            }
        }
        return result;
    }

    @Override
    public void removeAllBatch() {
        execute(jedis -> {
            // The members are copied into a mutable list so the tracking set itself can be added.
            // One DEL then removes every recorded hash together with the set, and keys written by
            // other means are left alone.
            List<String> keys = new ArrayList<>(jedis.smembers(BATCH_KEYS));
            keys.add(BATCH_KEYS);
            return jedis.del(keys.toArray(new String[0]));
        });
    }

    @Override
    public void hdel(String key, String field) {
        execute(jedis -> jedis.hdel(key, field));
    }

    /**
     * Returns the connection to the pool even when the action throws.
     */
    private static <R> R execute(Function<Jedis, R> action) {
        Jedis jedis = JedisPoolUtil.getJedis();
        try {
            return action.apply(jedis);
        } finally {
            JedisPoolUtil.close(jedis);
        }
    }
}
