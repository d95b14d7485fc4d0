// Stand-in for the outside library server.pvptemple.redis (see JedisSettings).
package server.pvptemple.redis;

public interface JedisSubscriptionHandler<T> {
    void handleMessage(T message);
}
