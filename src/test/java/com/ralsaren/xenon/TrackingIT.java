package com.ralsaren.xenon;

import java.util.Set;

import org.junit.jupiter.api.Test;

import static com.ralsaren.xenon.Network.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class TrackingIT {

    @Test
    void tracksPlayersForFindAndGetName() throws Exception {
        try (Network network = new Network()) {
            final Network.Proxy proxy = network.proxy("alpha", "lobby", "pvp");
            proxy.type("join alice lobby");
            proxy.type("join bob pvp");
            proxy.expect("find alice", "alice is on lobby.");
            proxy.expect("getname " + uuid("bob"), "[console] bob");
            proxy.expect("find carol", "carol hasn't logged on before.");
            proxy.expect("find", "Usage: /find <player>");
            proxy.expect("debug", "Proxy count (local): 2");
            proxy.await("Proxy count (redis): 2");

            proxy.type("quit alice");
            proxy.expect("find alice", "alice isn't online.");
            assertEquals("1", network.redis.get("proxy:alpha:onlineCount"));
            assertEquals(Set.of(uuid("bob")), network.redis.smembers("proxy:alpha:online"));

            proxy.stop();
            assertEquals("0", network.redis.get("proxy:alpha:onlineCount"));
            assertFalse(network.redis.exists("player:" + uuid("bob")));
        }
    }

    @Test
    void pingCountsThePlayersOfEveryLivingProxy() throws Exception {
        try (Network network = new Network()) {
            final Network.Proxy alpha = network.proxy("alpha", "lobby");
            final Network.Proxy beta = network.proxy("beta", "lobby");
            alpha.type("join alice lobby");
            alpha.type("join bob lobby");
            beta.expect("join carol lobby", "carol connected to lobby");
            alpha.until("ping", "Ping: 3 players online");
        }
    }
}
