package com.ralsaren.xenon.runnable;

import com.ralsaren.xenon.Xenon;

import lombok.RequiredArgsConstructor;

import redis.clients.jedis.Jedis;

/**
 * Sets this proxy's heartbeat to the Redis server's time.
 */
@RequiredArgsConstructor
public class HeartbeatRunnable implements Runnable {
    private final Xenon plugin;

    @Override
    public void run() {
        // Exceptions are caught so the fixed-rate task keeps running.
        try (Jedis jedis = plugin.getJedisSettings().getJedisPool().getResource()) {
            jedis.hset("heartbeats", plugin.getProxyId(), jedis.time().get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
