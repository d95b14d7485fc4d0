// Stand-in for the outside library server.pvptemple.redis (see JedisSettings).
package server.pvptemple.redis;

import com.google.gson.Gson;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/**
 * Subscribes to one channel on its own thread and connection, and hands every message, parsed
 * from JSON, to the handler.
 */
public class JedisSubscriber<T> {
    private static final Gson GSON = new Gson();

    public JedisSubscriber(JedisSettings settings, String channel, Class<T> type, JedisSubscriptionHandler<T> handler) {
        final JedisPubSub pubSub = new JedisPubSub() {
            @Override
            public void onMessage(String messageChannel, String message) {
                try {
                    handler.handleMessage(GSON.fromJson(message, type));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        final Thread thread = new Thread(() -> {
            try (Jedis jedis = settings.getJedisPool().getResource()) {
                jedis.subscribe(pubSub, channel);
            }
        }, "JedisSubscriber-" + channel);
        thread.setDaemon(true);
        thread.start();
    }
}
