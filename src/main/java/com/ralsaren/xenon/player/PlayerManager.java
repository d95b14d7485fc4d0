package com.ralsaren.xenon.player;

import com.google.gson.JsonObject;
import com.ralsaren.xenon.Xenon;
import com.ralsaren.xenon.redis.MessageType;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.Setter;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class PlayerManager {
    private final Xenon plugin;

    @Getter
    @Setter
    private volatile boolean extraPlayersEnabled;
    @Getter
    @Setter
    private volatile int extraPlayerCount;
    @Getter
    @Setter
    private volatile String extraPlayerServer;

    @Getter
    private final Set<UUID> offlinePlayers = ConcurrentHashMap.newKeySet();
    @Getter
    private final Set<UUID> extraPlayers = ConcurrentHashMap.newKeySet();

    public PlayerManager(Xenon plugin, ScheduledExecutorService service) {
        this.plugin = plugin;

        // Every 5 seconds, while enabled, players from the offline pool become extra players on
        // the target server, up to the percentage of the players on this proxy. Exceptions are
        // caught so the fixed-rate task keeps running.
        service.scheduleAtFixedRate(() -> {
            if (!extraPlayersEnabled) {
                return;
            }

            try (Jedis jedis = plugin.getJedisSettings().getJedisPool().getResource()) {
                final int target = plugin.getProxy().getPlayers().size() * extraPlayerCount / 100;
                final Iterator<UUID> pool = offlinePlayers.iterator();
                Pipeline pipeline = jedis.pipelined();

                while (extraPlayers.size() < target && pool.hasNext()) {
                    final UUID uuid = pool.next();
                    pool.remove();
                    extraPlayers.add(uuid);
                    addPlayer(uuid, pipeline);
                    pipeline.hset("player:" + uuid, "server", extraPlayerServer);
                    pipeline.publish("proxy-core", message(MessageType.ADD, uuid));
                }

                pipeline.sync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 5L, 5L, TimeUnit.SECONDS);
    }

    /**
     * A message about an extra player on channel proxy-core.
     */
    public String message(MessageType type, UUID uuid) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type.toString());
        json.addProperty("uuid", uuid.toString());
        json.addProperty("server", extraPlayerServer);
        return String.valueOf(json);
    }

    /**
     * Queues on the pipeline: the player joins this proxy's online set and count, and his hash
     * records this proxy.
     */
    public void addPlayer(UUID uuid, Pipeline pipeline) {
        pipeline.sadd("proxy:" + plugin.getProxyId() + ":online", uuid.toString());
        pipeline.incr("proxy:" + plugin.getProxyId() + ":onlineCount");
        pipeline.hset("player:" + uuid, "proxy", plugin.getProxyId());
    }

    /**
     * Queues on the pipeline what undoes {@link #addPlayer}; the player's hash goes.
     */
    public void removePlayer(UUID uuid, Pipeline pipeline) {
        pipeline.srem("proxy:" + plugin.getProxyId() + ":online", uuid.toString());
        pipeline.decr("proxy:" + plugin.getProxyId() + ":onlineCount");
        pipeline.del("player:" + uuid);
    }
}
