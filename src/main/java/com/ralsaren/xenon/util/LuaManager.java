package com.ralsaren.xenon.util;

import com.ralsaren.xenon.Xenon;

import java.util.List;

import lombok.RequiredArgsConstructor;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisNoScriptException;

@RequiredArgsConstructor
public class LuaManager {
    private final Xenon plugin;

    public Script createScript(String script) {
        try (Jedis jedis = plugin.getJedisSettings().getJedisPool().getResource()) {
            return new Script(script, jedis.scriptLoad(script));
        }
    }

    /**
     * A script loaded once and run by its hash. A Redis server that has lost it (restarted or
     * flushed) is sent it again.
     */
    public class Script {
        private final String script;
        private String hashed;

        private Script(String script, String hashed) {
            this.script = script;
            this.hashed = hashed;
        }

        public Object eval(List<String> keys, List<String> args) {
            try (Jedis jedis = plugin.getJedisSettings().getJedisPool().getResource()) {
                try {
                    return jedis.evalsha(hashed, keys, args);
                } catch (JedisNoScriptException e) {
                    hashed = jedis.scriptLoad(script);
                    return jedis.evalsha(hashed, keys, args);
                }
            }
        }
    }
}
