package com.ralsaren.xenon.redis;

import com.google.gson.JsonObject;
import com.ralsaren.xenon.Xenon;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import server.pvptemple.redis.JedisSubscriptionHandler;

/**
 * Handles the messages published on channel "xenon", on every proxy.
 */
@RequiredArgsConstructor
public class XenonSubscriber implements JedisSubscriptionHandler<JsonObject> {
    private final Xenon plugin;

    @Override
    public void handleMessage(JsonObject message) {
        switch (MessageType.valueOf(message.get("type").getAsString())) {
            case GLOBAL_COMMAND: {
                plugin.getProxy().getPluginManager().dispatchCommand(plugin.getProxy().getConsole(), message.get("command").getAsString());
                break;
            }
            case SEND_PLAYER: {
                // Only the proxy the player is connected to moves him.
                final ProxiedPlayer player = plugin.getProxy().getPlayer(message.get("player").getAsString());

                if (player != null) {
                    player.connect(plugin.getProxy().getServerInfo(message.get("server").getAsString()));
                }
                break;
            }
        }
    }
}
