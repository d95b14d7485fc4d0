package com.ralsaren.xenon;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartAndDebugIT {

    @Test
    void startsAnswersDebugAndStops() throws Exception {
        try (Network network = new Network()) {
            final Network.Proxy proxy = network.proxy("alpha", "lobby");
            assertTrue(network.redis.hexists("heartbeats", "alpha"));
            assertEquals("0", network.redis.get("proxy:alpha:onlineCount"));

            proxy.type("debug");
            for (String line : new String[] {"Proxies: alpha", "Proxy name: alpha", "Proxy count (local): 0",
                    "Proxy count (redis): 0", "Global count: 0", "Active pool objects: ", "Idle pool objects: ", "Waiting on free objects: "}) {
                proxy.await(line);
            }

            network.redis.sadd("proxy:alpha:online", "stale");
            proxy.expect("debug reset", "Reset");
            assertFalse(network.redis.exists("proxy:alpha:online"));

            proxy.type("debug jedis");
            Thread.sleep(1000);
            proxy.expect("debug", "Proxy name: alpha");

            proxy.stop();
            assertFalse(network.redis.hexists("heartbeats", "alpha"));
        }
    }

    @Test
    void copiesOutTheDefaultConfigOnFirstRun() throws Exception {
        try (Network network = new Network()) {
            final Network.Proxy proxy = network.start(null);
            proxy.await("Xenon");
            proxy.stop();
            final String config = Files.readString(proxy.dir.resolve("plugins/Xenon/config.yml"));
            assertTrue(config.contains("id: proxy-1") && config.contains("port: 6379"), config);
        }
    }
}
