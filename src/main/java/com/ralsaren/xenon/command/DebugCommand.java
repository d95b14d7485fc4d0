/*
 * Registers a permission-gated "debug" command that reports this proxy's view of the shared Redis
 * state or changes that state. All work runs as an async task on the proxy scheduler, so Redis
 * reads and pool queries happen off the calling thread. With no arguments it prints the living
 * proxies, this proxy's id, local and Redis player counts, the global count and Jedis pool
 * figures. The "jedis" subcommand asks the plugin to reset its Jedis setup, and "reset" empties
 * this proxy's online set and count and rewrites its heartbeat.
 */
package com.ralsaren.xenon.command;

import com.google.common.base.Joiner;
import com.ralsaren.xenon.Xenon;
import com.ralsaren.xenon.redis.RedisCallable;

import java.util.Set;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class DebugCommand extends Command {
    private final Xenon plugin;

    public DebugCommand(Xenon plugin) {
        super("debug", "xenon.command.debug");
        this.plugin = plugin;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Every branch, including the argument check, runs inside this task, and all replies to
        // the sender are sent from it.
        plugin.getProxy().getScheduler().runAsync(plugin, () -> {
            if (args.length == 0) {
                sender.sendMessage(TextComponent.fromLegacyText("Proxies: " + Joiner.on(',').join(plugin.getLivingProxies())));
                sender.sendMessage(TextComponent.fromLegacyText("Proxy name: " + plugin.getProxyId()));
                sender.sendMessage(TextComponent.fromLegacyText("Proxy count (local): " + plugin.getProxy().getPlayers().size()));
                // The local count comes from players connected to this proxy, while the Redis
                // count comes from the plugin's stored record for this proxy id, so printing both
                // shows whether they have drifted apart.
                sender.sendMessage(TextComponent.fromLegacyText("Proxy count (redis): " + plugin.getPlayersOnProxy(plugin.getProxyId()).size()));
                sender.sendMessage(TextComponent.fromLegacyText("Global count: " + plugin.getOnlineCount()));
                // The pool is queried three times, so the active, idle and waiting figures are not
                // one atomic snapshot.
                sender.sendMessage(TextComponent.fromLegacyText("Active pool objects: " + plugin.getJedisSettings().getJedisPool().getNumActive() +
                        "\nIdle pool objects: " + plugin.getJedisSettings().getJedisPool().getNumIdle() +
                        "\nWaiting on free objects: " + plugin.getJedisSettings().getJedisPool().getNumWaiters()));
                return;
            }

            // Subcommands are matched case-insensitively, and any word other than "jedis" or
            // "reset" matches no case and sends nothing.
            switch (args[0].toLowerCase()) {

                case "jedis": {
                    // This schedules a second async task from inside the first, and the sender
                    // gets no reply for this subcommand.
                    plugin.getProxy().getScheduler().runAsync(plugin, () -> {
                        plugin.resetJedis();
                    });
                    break;
                }

                case "reset": {
                    plugin.getProxy().getScheduler().runAsync(plugin, new RedisCallable<Void>(plugin) {
                        @Override
                        public Void call(Jedis jedis) {
                            // The heartbeat value comes from the Redis server clock, not this
                            // machine's. It is read outside the pipeline, as are the members,
                            // because each one must be known before its SREM can be queued. Both
                            // are read before anything is queued: Jedis refuses direct commands
                            // while a pipeline holds queued ones. The set is empty once sync runs.
                            final String time = jedis.time().get(0);
                            final Set<String> members = jedis.smembers("proxy:" + plugin.getProxyId() + ":online");
                            Pipeline pipeline = jedis.pipelined();
                            // The count is stored as the string "0" and is queued before the
                            // heartbeat and the removals, all of which go out together at sync.
                            pipeline.set("proxy:" + plugin.getProxyId() + ":onlineCount", "0");
                            pipeline.hset("heartbeats", plugin.getProxyId(), time);
                            // One SREM is queued per member read earlier; with an empty set, only
                            // the SET and the HSET are sent.
                            for (String member : members) {
                                pipeline.srem("proxy:" + plugin.getProxyId() + ":online", member);
                            }
                            pipeline.sync();
                            sender.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + "Reset"));
                            return null;
                        }
                    });
                }
            }
        });
    }
}
