package com.ralsaren.xenon.redis;

import com.ralsaren.xenon.Xenon;

import lombok.RequiredArgsConstructor;

import redis.clients.jedis.Jedis;

/**
 * A task that borrows a pooled connection for {@link #call(Jedis)} and returns it afterwards.
 */
@RequiredArgsConstructor
public abstract class RedisCallable<T> implements Runnable {
    private final Xenon plugin;

    @Override
    public final void run() {
        try (Jedis jedis = plugin.getJedisSettings().getJedisPool().getResource()) {
            call(jedis);
        }
    }

    public abstract T call(Jedis jedis);
}
