package com.ralsaren.xenon.server;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ServerData {
    private volatile int onlinePlayers;
}
