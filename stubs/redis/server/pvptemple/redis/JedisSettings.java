// Stand-in for the outside library server.pvptemple.redis, which no registry serves: a small
// working replacement with only the members that Xenon calls.
package server.pvptemple.redis;

import lombok.Getter;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

public class JedisSettings {
    @Getter
    private final JedisPool jedisPool;

    public JedisSettings(String address, int port, String password, JedisPoolConfig config) {
        // An empty password means the server asks for no AUTH.
        this.jedisPool = new JedisPool(config, address, port, Protocol.DEFAULT_TIMEOUT,
                password == null || password.isEmpty() ? null : password);
    }
}
