package com.ralsaren.xenon;

import org.junit.jupiter.api.Test;

import static com.ralsaren.xenon.TrackingIT.uuid;
import static org.junit.jupiter.api.Assertions.assertFalse;

class DesyncCheckIT {

    @Test
    void clearsWhatADeadProxyLeft() throws Exception {
        try (Network network = new Network()) {
            // Proxy "dead" beat 60 s ago; dave is still in its online set, and erin has since
            // joined this proxy.
            final long now = Long.parseLong(network.redis.time().get(0));
            network.redis.hset("heartbeats", "dead", String.valueOf(now - 60));
            for (String name : new String[] {"dave", "erin"}) {
                network.redis.sadd("proxy:dead:online", uuid(name));
                network.redis.hset("player:" + uuid(name), "proxy", "dead");
                network.redis.hset("player:" + uuid(name), "server", "lobby");
                network.redis.hset("names-uuids", name, uuid(name));
            }

            final Network.Proxy proxy = network.proxy("alpha", "lobby", "pvp");
            proxy.expect("join erin pvp", "erin connected to pvp");
            proxy.expect("find dave", "dave is on lobby.");
            proxy.until("find dave", "dave isn't online.");
            assertFalse(network.redis.exists("proxy:dead:online"));
            proxy.expect("find erin", "erin is on pvp.");
        }
    }
}
