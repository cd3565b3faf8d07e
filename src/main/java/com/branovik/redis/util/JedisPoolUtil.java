/*
 * Provides one lazily created, process-wide Jedis connection pool configured from Spring
 * properties. Spring injects host, password, port and database index through instance setters into
 * static fields, so getJedis must run only after this bean is initialised. The first call builds
 * the pool under a lock, and each call borrows a connection and selects the configured database.
 */
package com.branovik.redis.util;

import com.branovik.base.util.StringUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Jedis连接池工具类
 */
@Component
public class JedisPoolUtil {
    /*Jedis 单例连接池*/
    private static volatile JedisPool pool;

    //配置文件参数
    private static String redisUrl;
    private static String redisPassWord;
    private static Integer redisPort;

    //默认为索引 0 的数据库
    private static int databasesIndex = 0;

    @Value("${jedis.url}")
    public void setRedisUrl(String redisUrl) {
        JedisPoolUtil.redisUrl = redisUrl;
    }

    @Value("${jedis.password}")
    public void setRedisPassWord(String redisPassWord) {
        JedisPoolUtil.redisPassWord = redisPassWord;
    }

    @Value("${jedis.port}")
    public void setRedisPort(Integer redisPort) {
        JedisPoolUtil.redisPort = redisPort;
    }

    @Value("${jedis.databasesIndex}")
    public void setDatabasesIndex(int databasesIndex) {
        JedisPoolUtil.databasesIndex = databasesIndex;
    }

    /**
     * 创建Jedis连接池
     */
    private static void createJedisPool() {
        // An empty password builds a pool without authentication; otherwise the password is sent
        // with the default protocol timeout.
        if (StringUtil.isEmpty(redisPassWord)) {
            pool = new JedisPool(new JedisPoolConfig(), redisUrl, redisPort);
        } else {
            pool = new JedisPool(new JedisPoolConfig(), redisUrl, redisPort, Protocol.DEFAULT_TIMEOUT, redisPassWord);
        }
    }

    /**
     * 同步创建Jedis连接池
     */
    private static synchronized void poolInit() {
        // Re-checked inside the lock so concurrent first callers create only one pool.
        if (pool == null) {
            createJedisPool();
        }
    }

    /**
     * 获取Jedis连接
     *
     * @return Jedis
     */
    public static Jedis getJedis() {
        if (pool == null) {
            poolInit();
        }
        Jedis jedis = pool.getResource();
        // Selected on every borrow because a pooled connection keeps whatever database its
        // previous user chose.
        jedis.select(databasesIndex);
        return jedis;
    }

    /**
     * 关闭资源
     *
     * @param jedis Jedis
     */
    public static void close(Jedis jedis) {
        if (jedis != null) {
            // For a pooled connection this returns it to the pool rather than dropping the socket.
            jedis.close();
        }
    }
}
