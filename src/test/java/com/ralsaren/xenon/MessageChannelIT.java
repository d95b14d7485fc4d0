package com.ralsaren.xenon;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

class MessageChannelIT {

    @Test
    void answersPlayerCountToTheAskingServer() throws Exception {
        try (Network network = new Network()) {
            final Network.Proxy proxy = network.proxy("alpha", "lobby");
            proxy.type("join a lobby");
            proxy.type("join b lobby");
            proxy.until("message lobby PlayerCount", "[lobby] Xenon: PlayerCount 2");
            Thread.sleep(1500);
            final int before = proxy.output().length();
            proxy.type("message lobby Other");
            proxy.expect("debug", "Proxy name: alpha");
            assertFalse(proxy.output().substring(before).contains("[lobby] Xenon"));
        }
    }
}
