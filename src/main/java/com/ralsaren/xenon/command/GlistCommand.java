/*
 * Prints how many players are online across the network and, with "showall", one line per server
 * listing its players. The cache manager's server-to-player mapping is copied into a TreeMultimap
 * so that player names under each server come out sorted. Each server line pairs the server's
 * online count from the server manager with the comma-joined names. The work runs as an async
 * RedisCallable.
 */
package com.ralsaren.xenon.command;

import com.google.common.base.Joiner;
import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.ralsaren.xenon.Xenon;
import com.ralsaren.xenon.redis.RedisCallable;

import java.util.Map;
import java.util.TreeSet;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

import redis.clients.jedis.Jedis;

public class GlistCommand extends Command {
    private final Xenon plugin;

    public GlistCommand(Xenon plugin) {
        super("glist", "bungeecord.command.list");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        plugin.getProxy().getScheduler().runAsync(plugin, new RedisCallable<Void>(plugin) {
            @Override
            public Void call(Jedis jedis) {
                // Any other first argument, or none, skips the per-server listing; the total line
                // below is still sent.
                if (args.length > 0 && args[0].equalsIgnoreCase("showall")) {
                    Multimap<String, String> serverToPlayers = plugin.getCacheManager().getServersToPlayers();
                    // A TreeMultimap keeps its keys and values in natural order and stores one
                    // copy of each server and player pair, so duplicates collapse.
                    Multimap<String, String> sorted = TreeMultimap.create();
                    for (Map.Entry<String, String> entry : serverToPlayers.entries()) {
                        sorted.put(entry.getKey(), entry.getValue());
                    }

                    // Servers print in TreeSet (alphabetical) order, and players within a server
                    // in the sorted multimap's (alphabetical) order.
                    for (String server : new TreeSet<>(serverToPlayers.keySet())) {
                        TextComponent serverName = new TextComponent();
                        serverName.setColor(ChatColor.GREEN);
                        serverName.setText("[" + server + "] ");

                        TextComponent serverCount = new TextComponent();
                        serverCount.setColor(ChatColor.YELLOW);
                        // The number shown comes from the server manager's data, not from the size
                        // of the list, so the count and the names are read from different sources.
                        serverCount.setText("(" + plugin.getServerManager().getServerDataByName(server).getOnlinePlayers() + "): ");

                        TextComponent serverPlayers = new TextComponent();
                        serverPlayers.setColor(ChatColor.WHITE);
                        serverPlayers.setText(Joiner.on(", ").join(sorted.get(server)));

                        // The three components go out as a single message, so each part keeps its
                        // own color on one line.
                        sender.sendMessage(new BaseComponent[] {serverName, serverCount, serverPlayers});
                    }
                }

                // The total comes from the plugin's online count and is sent in both modes.
                sender.sendMessage(TextComponent.fromLegacyText(ChatColor.YELLOW.toString() + plugin.getOnlineCount() + " players are currently online."));
                return null;
            }
        });
    }
}
