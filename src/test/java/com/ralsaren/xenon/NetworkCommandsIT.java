package com.ralsaren.xenon;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class NetworkCommandsIT {

    @Test
    void glistShowsTheLivingProxiesPlayersInOrderAndNagsOncePerDeadProxy() throws Exception {
        try (Network network = new Network()) {
            network.deadProxy("dave");

            final Network.Proxy alpha = network.proxy("alpha", "lobby", "pvp");
            final Network.Proxy beta = network.proxy("beta", "lobby", "pvp");
            alpha.type("join carol lobby");
            alpha.type("join bob lobby");
            alpha.type("join alice lobby");
            beta.expect("join erin pvp", "erin connected to pvp");

            alpha.until("glist showall", "[lobby] (3): alice, bob, carol");
            alpha.await("[pvp] (0): erin");
            alpha.await("3 players are currently online.");
            assertEquals(1, alpha.output().split("Proxy dead may be down", -1).length - 1);
        }
    }

    @Test
    void gsendMovesThePlayerOnWhicheverProxyHeIs() throws Exception {
        try (Network network = new Network()) {
            final Network.Proxy alpha = network.proxy("alpha", "lobby", "pvp");
            final Network.Proxy beta = network.proxy("beta", "lobby", "pvp");
            beta.expect("join alice lobby", "alice connected to lobby");

            alpha.expect("gsend alice pvp", "If a player named alice is online, they'll be sent to pvp.");
            beta.await("alice connected to pvp");
            alpha.expect("find alice", "alice is on pvp.");
            alpha.expect("gsend alice nowhere", "Server \"nowhere\" doesn't exist.");
            alpha.expect("gsend alice", "Usage: /gsend (player) (server)");

            // After the pool is rebuilt, the publisher still reaches Redis.
            alpha.type("debug jedis");
            Thread.sleep(1000);
            alpha.expect("gsend alice lobby", "they'll be sent to lobby.");
            beta.await("alice connected to lobby");
        }
    }

    @Test
    void sendToAllRunsTheCommandOnEveryProxy() throws Exception {
        try (Network network = new Network()) {
            final Network.Proxy alpha = network.proxy("alpha", "lobby");
            final Network.Proxy beta = network.proxy("beta", "lobby");
            beta.expect("join alice lobby", "alice connected to lobby");

            alpha.expect("sendtoall /find alice", "Published command \"find alice\".");
            alpha.await("[console] alice is on lobby.");
            beta.await("[console] alice is on lobby.");
            alpha.expect("sendtoall", "Usage: /sendtoall (command)");
            assertFalse(alpha.output().contains("Exception"));
        }
    }
}
