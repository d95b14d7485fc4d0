package com.ralsaren.xenon.runnable;

import com.ralsaren.xenon.Xenon;

import java.util.List;

import lombok.RequiredArgsConstructor;

import redis.clients.jedis.Jedis;

/**
 * Clears what proxies that have gone down left in Redis: the online set, and the hash of each of
 * its players who has not since joined another proxy.
 */
@RequiredArgsConstructor
public class DesyncCheckRunnable implements Runnable {
    private final Xenon plugin;

    @Override
    public void run() {
        // Exceptions are caught so the fixed-rate task keeps running.
        try (Jedis jedis = plugin.getJedisSettings().getJedisPool().getResource()) {
            final List<String> livingProxies = plugin.getLivingProxies(jedis);

            for (String proxy : jedis.hkeys("heartbeats")) {
                if (livingProxies.contains(proxy)) {
                    continue;
                }

                for (String uuid : jedis.smembers("proxy:" + proxy + ":online")) {
                    if (proxy.equals(jedis.hget("player:" + uuid, "proxy"))) {
                        jedis.del("player:" + uuid);
                    }
                }

                jedis.del("proxy:" + proxy + ":online");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
