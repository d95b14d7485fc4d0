/*
 * Admin command for the player manager's "extra players" feature: it shows the feature's state,
 * toggles it, resets the tracked extra players, or sets the target count and server. Only the
 * reset path runs asynchronously; the other paths run on the calling thread and read or write the
 * player manager directly. Reset queues each extra player's removal on one Redis pipeline and
 * marks each one offline. After the pipeline syncs, it publishes a REMOVE message per player on
 * "proxy-core" and then clears the list. Unrecognised words and argument counts above two do
 * nothing.
 */
package com.ralsaren.xenon.command;

import com.ralsaren.xenon.Xenon;
import com.ralsaren.xenon.redis.MessageType;

import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class ProxySettingsCommand extends Command {
    private final Xenon plugin;

    public ProxySettingsCommand(Xenon plugin) {
        super("proxysettings", "xenon.command.ps");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

        if (args.length == 0) {
            // The value after "% of" is whatever getExtraPlayerCount returns, the same value that
            // "settarget" stores.
            sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Enhanced Players are currently " + ((plugin.getPlayerManager().isExtraPlayersEnabled()) ? "enabled" : "disabled") + " with a % of " + plugin.getPlayerManager().getExtraPlayerCount() + "."));
            sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Server: " + ChatColor.RESET + plugin.getPlayerManager().getExtraPlayerServer()));
            sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Offline Players: " + ChatColor.RESET + plugin.getPlayerManager().getOfflinePlayers().size()));
            sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Count: " + ChatColor.RESET + plugin.getPlayerManager().getExtraPlayers().size()));
            return;
        }
        else if (args.length == 1) {
            if (args[0].equalsIgnoreCase("toggle")) {
                plugin.getPlayerManager().setExtraPlayersEnabled(!plugin.getPlayerManager().isExtraPlayersEnabled());
                // The toggle flips the current flag, and the reply reads the flag again after the
                // change.
                sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Enhanced Players are now " + ((plugin.getPlayerManager().isExtraPlayersEnabled()) ? "enabled" : "disabled") + " on server " + plugin.getPlayerManager().getExtraPlayerServer() + "."));
            }
            else if (args[0].equalsIgnoreCase("reset")) {
                plugin.getProxy().getScheduler().runAsync(plugin, () -> {
                    // Try-with-resources hands the connection back to the pool when the block
                    // ends.
                    try (Jedis jedis = plugin.getJedisSettings().getJedisPool().getResource()) {
                        // The size is taken before the list is cleared, so the final reply reports
                        // how many were tracked when the reset began.
                        int size = plugin.getPlayerManager().getExtraPlayers().size();
                        // removePlayer is given this pipeline, so its Redis commands are only
                        // queued and are sent together at sync.
                        Pipeline pipeline = jedis.pipelined();
                        for (UUID uuid : plugin.getPlayerManager().getExtraPlayers()) {
                            plugin.getPlayerManager().removePlayer(uuid, pipeline);
                            plugin.getPlayerManager().getOfflinePlayers().add(uuid);
                        }
                        // Syncing first means the queued removals have been executed before any
                        // REMOVE message is published.
                        pipeline.sync();
                        // The list is still full here because clear runs afterwards, so each UUID
                        // gets one publish, sent directly on the connection.
                        for (UUID uuid : plugin.getPlayerManager().getExtraPlayers()) {
                            jedis.publish("proxy-core", plugin.getPlayerManager().message(MessageType.REMOVE, uuid));
                        }
                        // Clearing comes last so that both loops above can iterate over the same
                        // players.
                        plugin.getPlayerManager().getExtraPlayers().clear();
                        sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Cleared " + size + " players."));
                    }
                });
            }
        }
        else if (args.length == 2) {
            switch(args[0].toLowerCase()) {
                case "settarget": {
                    int target;
                    try {
                        // parseInt accepts zero and negative numbers; only text that is not an
                        // int, or lies outside int range, hits the error reply.
                        target = Integer.parseInt(args[1]);
                    }
                    catch (Exception e) {
                        sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Invalid target count."));
                        return;
                    }

                    // The parsed value is stored with no range check.
                    plugin.getPlayerManager().setExtraPlayerCount(target);
                    sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Enhanced Players are currently " + ((plugin.getPlayerManager().isExtraPlayersEnabled()) ? "enabled" : "disabled") + " with a % of " + plugin.getPlayerManager().getExtraPlayerCount() + "."));
                    break;
                }
                case "setserver": {
                    String server = args[1];
                    // As with other server lookups, the name must match a server configured on
                    // this proxy.
                    if (plugin.getProxy().getServerInfo(server) == null) {
                        sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Invalid server."));
                        return;
                    }
                    plugin.getPlayerManager().setExtraPlayerServer(server);
                    sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Enhanced Players are currently " + ((plugin.getPlayerManager().isExtraPlayersEnabled()) ? "enabled" : "disabled") + " with a % of " + plugin.getPlayerManager().getExtraPlayerCount() + "."));
                    sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Server: " + plugin.getPlayerManager().getExtraPlayerServer()));
                    break;
                }
            }
        }
    }
}
