/*
 * Handles "/gsend (player) (server)" by publishing a SEND_PLAYER message through the plugin's
 * publisher rather than moving anyone directly. Only the target server is validated; the player
 * name is passed on unchecked. The work runs as an async RedisCallable.
 */
package com.ralsaren.xenon.command;

import com.google.gson.JsonObject;
import com.ralsaren.xenon.Xenon;
import com.ralsaren.xenon.redis.MessageType;
import com.ralsaren.xenon.redis.RedisCallable;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

import redis.clients.jedis.Jedis;

public class GsendCommand extends Command {
    private final Xenon plugin;

    public GsendCommand(Xenon plugin) {
        super("gsend", "xenon.command.send");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        plugin.getProxy().getScheduler().runAsync(plugin, new RedisCallable<Void>(plugin) {
            @Override
            public Void call(Jedis jedis) {
                if (args.length != 2) {
                    sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Usage: /gsend (player) (server)"));
                    return null;
                }
                String player = args[0];
                String server = args[1];

                // The server must be one this proxy knows by that name; otherwise nothing is
                // published.
                if (plugin.getProxy().getServerInfo(server) == null) {
                    sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Server \"" + server + "\" doesn't exist."));
                    return null;
                }

                // The payload has three string properties, for example type from
                // MessageType.SEND_PLAYER, player "Steve" and server "lobby".
                JsonObject object = new JsonObject();
                object.addProperty("type", MessageType.SEND_PLAYER.toString());
                object.addProperty("player", player);
                object.addProperty("server", server);
                plugin.getPublisher().write(object);

                // The wording is conditional because publishing returns no sign that the player
                // exists or was moved.
                sender.sendMessage(TextComponent.fromLegacyText(ChatColor.GREEN + "If a player named " + player + " is online, they'll be sent to " + server + "."));
                return null;
            }
        });
    }
}
