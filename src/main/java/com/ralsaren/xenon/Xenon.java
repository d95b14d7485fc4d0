/*
 * Runs as a BungeeCord plugin that links this proxy to others through Redis. onEnable must run
 * first. It swaps the plugin's executor for a 24-thread scheduled pool, loads config.yml, and
 * builds the Redis settings, plus a publisher and subscriber on channel "xenon". It then resets
 * this proxy's keys, creates the cache, player and server managers, and schedules heartbeat and
 * desync tasks on the shared pool. Each proxy writes its Redis clock seconds into the "heartbeats"
 * hash, and getLivingProxies treats entries written within 30 seconds as alive. onDisable removes
 * this proxy's heartbeat and online players before destroying the pool.
 */
package com.ralsaren.xenon;

import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;
import com.ralsaren.xenon.cache.CacheManager;
import com.ralsaren.xenon.command.DebugCommand;
import com.ralsaren.xenon.command.FindCommand;
import com.ralsaren.xenon.command.GetNameCommand;
import com.ralsaren.xenon.command.GlistCommand;
import com.ralsaren.xenon.command.GsendCommand;
import com.ralsaren.xenon.command.ProxySettingsCommand;
import com.ralsaren.xenon.command.SendToAllCommand;
import com.ralsaren.xenon.listener.MessageListener;
import com.ralsaren.xenon.listener.PlayerListener;
import com.ralsaren.xenon.player.PlayerManager;
import com.ralsaren.xenon.redis.XenonSubscriber;
import com.ralsaren.xenon.runnable.DesyncCheckRunnable;
import com.ralsaren.xenon.runnable.HeartbeatRunnable;
import com.ralsaren.xenon.server.ServerData;
import com.ralsaren.xenon.server.ServerManager;
import com.ralsaren.xenon.util.IOUtil;
import com.ralsaren.xenon.util.LuaManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.YamlConfiguration;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;

import server.pvptemple.redis.JedisPublisher;
import server.pvptemple.redis.JedisSettings;
import server.pvptemple.redis.JedisSubscriber;

public class Xenon extends Plugin {

    /**
     * Set at the start of onEnable and cleared at the end of onDisable, so it is null outside that
     * span.
     */
    @Getter
    private static Xenon instance;

    @Getter
    private Configuration configuration;
    @Getter
    private String proxyId;

    @Getter
    private JedisSettings jedisSettings;

    @Getter
    private CacheManager cacheManager;

    @Getter
    private PlayerManager playerManager;
    @Getter
    private ServerManager serverManager;

    @Getter
    private LuaManager.Script serverToPlayersScript;

    @Getter
    private JedisPublisher<JsonObject> publisher;

    /**
     * Redis clock seconds of the last "may be down" log line. It is shared by every proxy checked,
     * so at most one such line is logged per 30 seconds, whichever proxy is late.
     */
    @Getter
    private volatile long lastNagTime;

    public void onEnable() {
        instance = this;

        // Replace the BungeeCord thread pool with our own, keeping its thread factory
        ThreadFactory threadFactory = ((ThreadPoolExecutor) this.getExecutorService()).getThreadFactory();

        // Kill the default BungeeCord thread pool and replace it with 24 threads
        this.getExecutorService().shutdownNow();

        ScheduledExecutorService service;

        try {
            // Plugin keeps its executor in a private field named service. Writing it through
            // reflection makes getExecutorService and anything else reading that field see the new
            // pool. Any failure aborts enabling with a RuntimeException.
            final Field serviceField = Plugin.class.getDeclaredField("service");
            serviceField.setAccessible(true);
            serviceField.set(this, service = Executors.newScheduledThreadPool(24, threadFactory));
        } catch (Exception e) {
            throw new RuntimeException("Can't replace BungeeCord thread pool with our own", e);
        }

        try {
            if (!this.getDataFolder().exists()) {
                this.getDataFolder().mkdir();
            }

            final File file = new File(this.getDataFolder(), "config.yml");

            // On first run the bundled config.yml is copied out unchanged, so the defaults come
            // from the jar.
            if (!file.exists()) {
                file.createNewFile();

                try (InputStream in = this.getResourceAsStream("config.yml");
                     OutputStream out = new FileOutputStream(file)) {
                    ByteStreams.copy(in, out);
                }
            }

            configuration = YamlConfiguration.getProvider(YamlConfiguration.class).load(file);
        } catch (IOException e) {
            // Without a configuration nothing below can run, so the whole proxy is stopped rather
            // than left half enabled.
            e.printStackTrace();
            this.getProxy().stop();
            return;
        }

        proxyId = configuration.getString("proxy.id");

        final JedisPoolConfig config = new JedisPoolConfig();
        // Each borrowed connection is validated first, so a dead pooled connection is not handed
        // out.
        config.setTestOnBorrow(true);

        this.jedisSettings = new JedisSettings(
                configuration.getString("redis.server"),
                configuration.getInt("redis.port"),
                configuration.getString("redis.password"),
                config
        );

        // The Lua script is loaded once here and later evaluated by CacheManager to build the
        // server-to-players map.
        this.serverToPlayersScript = new LuaManager(this).createScript(IOUtil.readInputStreamAsString(this.getResourceAsStream("lua/server_to_players.lua")));

        this.publisher = new JedisPublisher<>(this.jedisSettings, "xenon");
        // The subscriber is created only for its side effect; no reference to it is kept.
        new JedisSubscriber<>(this.jedisSettings, "xenon", JsonObject.class, new XenonSubscriber(this));

        // Clear our slate on startup
        try (Jedis jedis = this.jedisSettings.getJedisPool().getResource()) {
            // State left by an earlier run with the same proxy id is reset before the managers
            // start. The heartbeat is stamped with the Redis clock now, so other proxies count
            // this one as alive at once.
            jedis.set("proxy:" + proxyId + ":onlineCount", "0");
            jedis.hset("heartbeats", proxyId, jedis.time().get(0));

            // Members are removed with one srem call each.
            for (String player : jedis.smembers("proxy:" + proxyId + ":online")) {
                jedis.srem("proxy:" + proxyId + ":online", player);
            }
        }

        // Both managers schedule their work on the replacement pool created above, so they must be
        // built after it.
        this.cacheManager = new CacheManager(this, service);
        this.playerManager = new PlayerManager(this, service);

        if (this.configuration.contains("proxy.settings.server")) {
            this.playerManager.setExtraPlayerServer(this.configuration.getString("proxy.settings.server"));
        }

        this.serverManager = new ServerManager(this);

        // Every 3 seconds set this proxy's heartbeat
        // This will be used to verify if a proxy has shutdown or not
        // A zero initial delay refreshes the heartbeat immediately. The desync check waits a full
        // 30 seconds first.
        service.scheduleAtFixedRate(new HeartbeatRunnable(this), 0L, 3L, TimeUnit.SECONDS);
        // Check every 30 seconds for proxies that may have gone offline
        service.scheduleAtFixedRate(new DesyncCheckRunnable(this), 30L, 30L, TimeUnit.SECONDS);

        this.getProxy().registerChannel("Xenon");

        // Register our listeners, commands, etc. etc.
        this.registerListeners();
        this.registerCommands();
    }

    public void onDisable() {
        this.getProxy().getPluginManager().unregisterListeners(this);

        try (Jedis jedis = this.jedisSettings.getJedisPool().getResource()) {
            // Deleting the heartbeat lets other proxies drop this one immediately rather than
            // after the 30 second timeout.
            jedis.hdel("heartbeats", this.proxyId);

            if (jedis.scard("proxy:" + this.proxyId + ":online") > 0) {
                // All removals are queued on one pipeline and sent together by sync.
                Pipeline pipeline = jedis.pipelined();

                for (String member : jedis.smembers("proxy:" + this.proxyId + ":online")) {
                    this.playerManager.removePlayer(UUID.fromString(member), pipeline);
                }

                pipeline.sync();
            }
        }

        // The pool is destroyed last because the steps above still borrow connections from it.
        this.jedisSettings.getJedisPool().destroy();
        instance = null;
    }

    private void registerListeners() {
        this.getProxy().getPluginManager().registerListener(this, new PlayerListener(this));
        this.getProxy().getPluginManager().registerListener(this, new MessageListener(this));
    }

    private void registerCommands() {
        this.getProxy().getPluginManager().registerCommand(this, new DebugCommand(this));
        this.getProxy().getPluginManager().registerCommand(this, new GlistCommand(this));
        this.getProxy().getPluginManager().registerCommand(this, new GsendCommand(this));
        this.getProxy().getPluginManager().registerCommand(this, new GetNameCommand(this));
        this.getProxy().getPluginManager().registerCommand(this, new FindCommand(this));
        this.getProxy().getPluginManager().registerCommand(this, new SendToAllCommand(this));
        this.getProxy().getPluginManager().registerCommand(this, new ProxySettingsCommand(this));
    }

    /**
     * Closes the current pool and builds a fresh one from the same configuration values.
     */
    public void resetJedis() {
        this.jedisSettings.getJedisPool().close();

        JedisPoolConfig config = new JedisPoolConfig();
        config.setTestOnBorrow(true);

        this.jedisSettings = new JedisSettings(
                this.configuration.getString("redis.server"),
                this.configuration.getInt("redis.port"),
                this.configuration.getString("redis.password"),
                config
        );
        // The publisher is handed the new settings; the old ones are closed.
        this.publisher = new JedisPublisher<>(this.jedisSettings, "xenon");
    }

    public List<String> getLivingProxies() {
        try (Jedis jedis = this.jedisSettings.getJedisPool().getResource()) {
            return getLivingProxies(jedis);
        }
    }

    public List<String> getLivingProxies(Jedis jedis) {
        final List<String> toReturn = new ArrayList<>();

        // TIME returns seconds and microseconds; only the seconds are used, matching the values
        // written to the heartbeats hash.
        long redisTime = Long.parseLong(jedis.time().get(0));

        final Map<String, String> heartbeats = jedis.hgetAll("heartbeats");

        for (Map.Entry<String, String> entry : heartbeats.entrySet()) {
            final long lastTime = Long.parseLong(entry.getValue());

            // Example: with redisTime 1000, a heartbeat of 975 passes since 1000 <= 1005. A
            // heartbeat of 960 fails since 1000 > 990 and is reported as 40 seconds old.
            if (redisTime <= lastTime + 30) {
                toReturn.add(entry.getKey());
            } else {
                if (redisTime - lastNagTime >= 30) {
                    getLogger().info("Proxy " + entry.getKey() + " may be down (" + (redisTime - lastTime) + " seconds since last heartbeat)");
                    lastNagTime = redisTime;
                }
            }
        }

        return toReturn;
    }

    /**
     * Returns an immutable list of the proxy's online set members, or an empty list when that key
     * does not exist.
     */
    public List<String> getPlayersOnProxy(String proxy) {
        try (Jedis jedis = this.jedisSettings.getJedisPool().getResource()) {
            final List<String> players = new ArrayList<>();

            if (jedis.exists("proxy:" + proxy + ":online")) {
                players.addAll(jedis.smembers("proxy:" + proxy + ":online"));
            }

            return ImmutableList.copyOf(players);
        }
    }

    public int getOnlineCount() {
        // Sums the online players of the servers ServerManager tracks. CacheManager.getOnlineCount
        // instead sums the Redis onlineCount keys of living proxies.
        return this.serverManager.getServers().values().stream().mapToInt(ServerData::getOnlinePlayers).sum();
    }
}
