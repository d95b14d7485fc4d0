package com.ralsaren.xenon;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class DesyncCheckIT {

    @Test
    void clearsWhatADeadProxyLeft() throws Exception {
        try (Network network = new Network()) {
            // dave is still in the dead proxy's online set; erin has since joined this proxy.
            network.deadProxy("dave", "erin");

            final Network.Proxy proxy = network.proxy("alpha", "lobby", "pvp");
            proxy.expect("join erin pvp", "erin connected to pvp");
            proxy.expect("find dave", "dave is on lobby.");
            proxy.until("find dave", "dave isn't online.");
            assertFalse(network.redis.exists("proxy:dead:online"));
            proxy.expect("find erin", "erin is on pvp.");
        }
    }
}
