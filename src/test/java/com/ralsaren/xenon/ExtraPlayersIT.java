package com.ralsaren.xenon;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

import static com.ralsaren.xenon.Network.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExtraPlayersIT {

    @Test
    void topUpAddsExtraPlayersUntilResetAndARealLoginEndsOne() throws Exception {
        try (Network network = new Network(); Jedis subscriber = new Jedis("127.0.0.1", network.port)) {
            final List<String> messages = new CopyOnWriteArrayList<>();
            final JedisPubSub pubSub = new JedisPubSub() {
                @Override
                public void onMessage(String channel, String message) {
                    messages.add(message);
                }
            };
            new Thread(() -> subscriber.subscribe(pubSub, "proxy-core")).start();

            final Network.Proxy proxy = network.proxy("alpha", "lobby", "pvp");
            for (String line : new String[] {"join a lobby", "join b lobby", "join c lobby", "join d lobby", "quit c", "quit d"}) {
                proxy.type(line);
            }
            proxy.expect("proxysettings", "Enhanced Players are currently disabled with a % of 0.");
            proxy.await("Server: lobby");
            proxy.await("Offline Players: 2");
            proxy.expect("proxysettings settarget 50", "with a % of 50.");
            proxy.expect("proxysettings setserver pvp", "Server: pvp");
            proxy.expect("proxysettings toggle", "Enhanced Players are now enabled on server pvp.");

            // 2 players on this proxy at 50 %: one extra player, taken from the offline pool.
            proxy.until("proxysettings", "Count: 1");
            proxy.expect("proxysettings", "Offline Players: 1");
            final String extra = network.redis.sismember("proxy:alpha:online", uuid("c")) ? "c" : "d";
            assertEquals("3", network.redis.get("proxy:alpha:onlineCount"));
            proxy.expect("find " + extra, extra + " is on pvp.");
            proxy.until("ping", "Ping: 3 players online");
            assertEquals(List.of("{\"type\":\"ADD\",\"uuid\":\"" + uuid(extra) + "\",\"server\":\"pvp\"}"), messages);

            proxy.expect("proxysettings toggle", "Enhanced Players are now disabled on server pvp.");
            proxy.expect("proxysettings reset", "Cleared 1 players.");
            proxy.expect("proxysettings", "Offline Players: 2");
            proxy.await("Count: 0");
            assertEquals("2", network.redis.get("proxy:alpha:onlineCount"));
            assertTrue(messages.get(1).startsWith("{\"type\":\"REMOVE\""), messages.get(1));

            // An extra player who logs in for real is counted once.
            proxy.expect("proxysettings toggle", "now enabled");
            proxy.until("proxysettings", "Count: 1");
            proxy.expect("proxysettings toggle", "now disabled");
            final String again = network.redis.sismember("proxy:alpha:online", uuid("c")) ? "c" : "d";
            proxy.expect("join " + again + " lobby", again + " connected to lobby");
            proxy.expect("proxysettings", "Count: 0");
            assertEquals("3", network.redis.get("proxy:alpha:onlineCount"));
            assertEquals("{\"type\":\"REMOVE\",\"uuid\":\"" + uuid(again) + "\",\"server\":\"pvp\"}", messages.get(messages.size() - 1));
            pubSub.unsubscribe();
        }
    }

    @Test
    void refusesABadTargetAndAnUnknownServer() throws Exception {
        try (Network network = new Network()) {
            final Network.Proxy proxy = network.proxy("alpha", "lobby");
            proxy.expect("proxysettings settarget abc", "Invalid target count.");
            proxy.expect("proxysettings setserver nowhere", "Invalid server.");
            proxy.expect("proxysettings", "with a % of 0.");
            proxy.await("Server: lobby");
        }
    }
}
