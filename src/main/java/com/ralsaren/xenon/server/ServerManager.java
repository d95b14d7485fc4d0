package com.ralsaren.xenon.server;

import com.ralsaren.xenon.Xenon;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import net.md_5.bungee.api.config.ServerInfo;

/**
 * Holds the player count of each server configured on this proxy, refreshed by a ping every 5
 * seconds. A server that does not answer counts 0.
 */
public class ServerManager {
    @Getter
    private final Map<String, ServerData> servers = new HashMap<>();

    public ServerManager(Xenon plugin) {
        final Map<String, ServerInfo> infos = plugin.getProxy().getServers();

        for (String name : infos.keySet()) {
            servers.put(name, new ServerData());
        }

        plugin.getProxy().getScheduler().schedule(plugin, () -> {
            for (ServerInfo info : infos.values()) {
                info.ping((ping, error) -> servers.get(info.getName()).setOnlinePlayers(error == null ? ping.getPlayers().getOnline() : 0));
            }
        }, 0L, 5L, TimeUnit.SECONDS);
    }

    public ServerData getServerDataByName(String name) {
        return servers.get(name);
    }
}
