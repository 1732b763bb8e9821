package com.evlalin.pay.memshare.client;

import java.nio.charset.StandardCharsets;

import redis.clients.jedis.Jedis;

/**
 * @ClassName: RedisUtil
 * @Description: Redis的访问工具类，共享内存的数据以hash存放（key为表名，field为主键）
 */
public class RedisUtil {
    //Redis的地址
    private static final String REDIS_HOST = "127.0.0.1";
    //Redis的端口
    private static final int REDIS_PORT = 6379;

    /**
     * @param key   hash的名称（表名）
     * @param field hash中的字段（主键）
     * @return 字段的原始值，不存在时为null
     * @Description 获取hash中指定字段的字节数据
     */
    public static byte[] getBHashMap(String key, String field) {
        try (Jedis jedis = new Jedis(REDIS_HOST, REDIS_PORT)) {
            return jedis.hget(key.getBytes(StandardCharsets.UTF_8), field.getBytes(StandardCharsets.UTF_8));
        }
    }
}
