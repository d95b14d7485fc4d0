package com.ralsaren.xenon.redis;

import com.google.gson.JsonObject;
import com.ralsaren.xenon.Xenon;

import lombok.RequiredArgsConstructor;

import server.pvptemple.redis.JedisSubscriptionHandler;

@RequiredArgsConstructor
public class XenonSubscriber implements JedisSubscriptionHandler<JsonObject> {
    private final Xenon plugin;

    @Override
    public void handleMessage(JsonObject message) {
    }
}
