/*
 * Handles "/sendtoall (command)" by joining the arguments into one command line and publishing it
 * as a GLOBAL_COMMAND message through the plugin's publisher. The command is not run on this proxy
 * here; the sender only receives the text that was published. The work runs as an async
 * RedisCallable.
 */
package com.ralsaren.xenon.command;

import com.google.common.base.Joiner;
import com.google.gson.JsonObject;
import com.ralsaren.xenon.Xenon;
import com.ralsaren.xenon.redis.MessageType;
import com.ralsaren.xenon.redis.RedisCallable;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

import redis.clients.jedis.Jedis;

public class SendToAllCommand extends Command {
    private final Xenon plugin;

    public SendToAllCommand(Xenon plugin) {
        super("sendtoall", "xenon.command.sendtoall");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        plugin.getProxy().getScheduler().runAsync(plugin, new RedisCallable<Void>(plugin) {
            @Override
            public Void call(Jedis jedis) {
                if (args.length == 0) {
                    sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Usage: /sendtoall (command)"));
                    return null;
                }

                // Arguments are joined with single spaces; for example, ["/alert", "hi"] becomes
                // "/alert hi", and the check below turns it into "alert hi".
                String command = Joiner.on(" ").skipNulls().join(args);
                // Only one leading slash is removed, so "//say x" is published as "/say x".
                if (command.startsWith("/")) {
                    command = command.substring(1);
                }

                // The payload carries only the type and the command text, with no target server or
                // sender.
                JsonObject object = new JsonObject();
                object.addProperty("type", MessageType.GLOBAL_COMMAND.toString());
                object.addProperty("command", command);
                plugin.getPublisher().write(object);

                sender.sendMessage(TextComponent.fromLegacyText(ChatColor.GREEN + "Published command \"" + command + "\"."));
                return null;
            }
        });
    }
}
