/*
 * Handles "/getname (uuid)" by asking the cache manager for the name stored under the given text
 * and sending that name back. It runs as an async RedisCallable, though the Jedis connection it
 * receives is not used here.
 */
package com.ralsaren.xenon.command;

import com.ralsaren.xenon.Xenon;
import com.ralsaren.xenon.redis.RedisCallable;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

import redis.clients.jedis.Jedis;

public class GetNameCommand extends Command {
    private final Xenon plugin;

    public GetNameCommand(Xenon plugin) {
        super("getname", "xenon.command.getname");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        plugin.getProxy().getScheduler().runAsync(plugin, new RedisCallable<Void>(plugin) {
            @Override
            public Void call(Jedis jedis) {
                if (args.length != 1) {
                    sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Usage: /getname (uuid)"));
                    return null;
                }

                // The argument is passed on as typed, without being parsed as a UUID, and whatever
                // the cache manager returns becomes the reply.
                sender.sendMessage(TextComponent.fromLegacyText(plugin.getCacheManager().getPlayerName(args[0])));
                return null;
            }
        });
    }
}
