/*
 * Caches network-wide lookups that would otherwise hit Redis on every call. A 3-second task on the
 * shared scheduler totals the onlineCount keys of all living proxies. The server-to-players map
 * comes from the Lua script and is rebuilt at most once per 5 seconds. Name and UUID lookups read
 * the Redis hashes names-uuids and uuids-names, and hits are kept for an hour after last access.
 */
package com.ralsaren.xenon.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.ralsaren.xenon.Xenon;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

public class CacheManager {
    private final Xenon agility;

    /**
     * Sentinel key: the cache holds a single entry, the whole map, so expiry refreshes it as one
     * unit.
     */
    private static final Object SERVER_TO_PLAYERS_KEY = new Object();
    private final Cache<Object, Multimap<String, String>> serverToPlayersCache = CacheBuilder.newBuilder()
            .expireAfterWrite(5L, TimeUnit.SECONDS)
            .build();

    /**
     * Only found values are stored, so a name missing in Redis is looked up again on every call.
     */
    Map<String, String> namesToUuids = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).<String, String>build().asMap();
    Map<String, String> uuidsToNames = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS).<String, String>build().asMap();

    private int onlineCount;

    public CacheManager(Xenon agility, ScheduledExecutorService service) {
        this.agility = agility;

        // If any Redis call or number parse fails, the exception is printed and the previous total
        // stays in place.
        service.scheduleAtFixedRate(() -> {
            try (Jedis jedis = agility.getJedisSettings().getJedisPool().getResource()) {
                final List<String> livingProxies = agility.getLivingProxies(jedis);
                int online = 0;

                // A living proxy without an onlineCount key adds nothing to the total.
                for (String proxy : livingProxies) {
                    if (jedis.exists("proxy:" + proxy + ":onlineCount")) {
                        online += Integer.parseInt(jedis.get("proxy:" + proxy + ":onlineCount"));
                    }
                }

                onlineCount = online;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 3, 3, TimeUnit.SECONDS);
    }

    @SuppressWarnings("UnstableApiUsage")
    public Multimap<String, String> getServersToPlayers() {
        try {
            // Concurrent callers on a missing or expired entry share one script run. The script
            // gets no keys and receives the living proxy ids as arguments.
            return serverToPlayersCache.get(SERVER_TO_PLAYERS_KEY, () -> {
                final Collection<String> data = (Collection<String>) agility.getServerToPlayersScript().eval(
                        ImmutableList.of(),
                        agility.getLivingProxies()
                );

                ImmutableMultimap.Builder<String, String> builder = ImmutableMultimap.builder();

                String key = null;

                // The script returns alternating server and player entries
                for (String s : data) {
                    // Example: [lobby, A, lobby, B, hub, C] maps lobby to A and B and hub to C. An
                    // odd final element is dropped.
                    if (key == null) {
                        key = s;
                    } else {
                        builder.put(key, s);
                        key = null;
                    }
                }

                return builder.build();
            });
        } catch (ExecutionException e) {
            // Failures in the loader are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    public String getPlayerName(String uuid) {
        // A cache hit skips Redis entirely.
        if (uuidsToNames.containsKey(uuid)) {
            return uuidsToNames.get(uuid);
        }

        try (Jedis jedis = agility.getJedisSettings().getJedisPool().getResource()) {
            final Pipeline pipeline = jedis.pipelined();
            // A single hget is sent through a pipeline, so its value can be read from the Response
            // only after sync.
            final Response<String> name = pipeline.hget("uuids-names", uuid);
            pipeline.sync();

            if (name.get() == null) {
                return null;
            } else {
                uuidsToNames.put(uuid, name.get());

                return name.get();
            }
        }
    }

    public String getPlayerUUID(String name) {
        if (namesToUuids.containsKey(name)) {
            return namesToUuids.get(name);
        }

        try (Jedis jedis = agility.getJedisSettings().getJedisPool().getResource()) {
            final Pipeline pipeline = jedis.pipelined();
            final Response<String> uuid = pipeline.hget("names-uuids", name);
            pipeline.sync();

            if (uuid.get() == null) {
                return null;
            } else {
                namesToUuids.put(name, uuid.get());

                return uuid.get();
            }
        }
    }

    public Map<String, String> getNamesToUuids() {
        return this.namesToUuids;
    }

    public Map<String, String> getUuidsToNames() {
        return this.uuidsToNames;
    }

    public int getOnlineCount() {
        return this.onlineCount;
    }
}
