package com.ralsaren.xenon.listener;

import com.ralsaren.xenon.Xenon;
import com.ralsaren.xenon.player.PlayerManager;
import com.ralsaren.xenon.redis.MessageType;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

@RequiredArgsConstructor
public class PlayerListener implements Listener {
    private final Xenon plugin;

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        final UUID uuid = event.getPlayer().getUniqueId();
        final String name = event.getPlayer().getName();
        final PlayerManager playerManager = plugin.getPlayerManager();
        playerManager.getOfflinePlayers().remove(uuid);

        try (Jedis jedis = plugin.getJedisSettings().getJedisPool().getResource()) {
            Pipeline pipeline = jedis.pipelined();

            // A player serving as an extra player stops being one, so he is counted once.
            if (playerManager.getExtraPlayers().remove(uuid)) {
                playerManager.removePlayer(uuid, pipeline);
                pipeline.publish("proxy-core", playerManager.message(MessageType.REMOVE, uuid));
            }

            playerManager.addPlayer(uuid, pipeline);
            pipeline.hset("uuids-names", uuid.toString(), name);
            pipeline.hset("names-uuids", name, uuid.toString());
            pipeline.sync();
        }
    }

    @EventHandler
    public void onServerConnected(ServerConnectedEvent event) {
        try (Jedis jedis = plugin.getJedisSettings().getJedisPool().getResource()) {
            jedis.hset("player:" + event.getPlayer().getUniqueId(), "server", event.getServer().getInfo().getName());
        }
    }

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        try (Jedis jedis = plugin.getJedisSettings().getJedisPool().getResource()) {
            Pipeline pipeline = jedis.pipelined();
            plugin.getPlayerManager().removePlayer(event.getPlayer().getUniqueId(), pipeline);
            pipeline.sync();
        }

        plugin.getPlayerManager().getOfflinePlayers().add(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onProxyPing(ProxyPingEvent event) {
        // The network-wide count, summed over the living proxies every 3 seconds.
        event.getResponse().getPlayers().setOnline(plugin.getCacheManager().getOnlineCount());
    }
}
