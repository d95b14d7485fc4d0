package com.ralsaren.xenon.player;

import com.ralsaren.xenon.Xenon;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import lombok.Getter;
import lombok.Setter;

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
