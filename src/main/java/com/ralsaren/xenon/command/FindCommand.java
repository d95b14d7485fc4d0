/*
 * Handles "/find <player>" by turning the name into a UUID through the plugin's cache manager,
 * then reading the "server" field of that player's Redis hash. The work runs as an async
 * RedisCallable, which passes a Jedis connection to call.
 */
package com.ralsaren.xenon.command;

import com.ralsaren.xenon.Xenon;
import com.ralsaren.xenon.redis.RedisCallable;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

import redis.clients.jedis.Jedis;

public class FindCommand extends Command {
    private final Xenon plugin;

    public FindCommand(Xenon plugin) {
        super("find", "bungeecord.command.find");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        plugin.getProxy().getScheduler().runAsync(plugin, new RedisCallable<Void>(plugin) {
            @Override
            public Void call(Jedis jedis) {
                // Exactly one argument is accepted; zero or several print the usage line.
                if (args.length != 1) {
                    sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Usage: /find <player>"));
                    return null;
                }

                // A null result means the cache manager has no UUID for this name, which the reply
                // below reports as never having logged on.
                String uuid = plugin.getCacheManager().getPlayerUUID(args[0]);

                if (uuid == null) {
                    sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + args[0] + " hasn't logged on before."));
                    return null;
                }

                // A player counts as online only while the hash holds a server field; for example,
                // server=lobby produces "<name> is on lobby.".
                if (jedis.hexists("player:" + uuid, "server")) {
                    sender.sendMessage(TextComponent.fromLegacyText(ChatColor.GREEN + args[0] + " is on " + jedis.hget("player:" + uuid, "server") + "."));
                } else {
                    sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + args[0] + " isn't online."));
                }
                return null;
            }
        });
    }
}
