package com.ralsaren.xenon.redis;

public enum MessageType {
    GLOBAL_COMMAND,
    SEND_PLAYER,
    REMOVE,
    ADD
}
