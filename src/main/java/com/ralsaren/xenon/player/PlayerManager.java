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

    public void removePlayer(UUID uuid, Pipeline pipeline) {
    }
}
