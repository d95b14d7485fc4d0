// Stand-in for the outside library server.pvptemple.redis (see JedisSettings).
package server.pvptemple.redis;

import com.google.gson.Gson;

import lombok.RequiredArgsConstructor;

import redis.clients.jedis.Jedis;

/**
 * Publishes each written object as JSON on one channel.
 */
@RequiredArgsConstructor
public class JedisPublisher<T> {
    private static final Gson GSON = new Gson();

    private final JedisSettings settings;
    private final String channel;

    public void write(T message) {
        try (Jedis jedis = this.settings.getJedisPool().getResource()) {
            jedis.publish(this.channel, GSON.toJson(message));
        }
    }
}
