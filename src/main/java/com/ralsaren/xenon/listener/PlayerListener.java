package com.ralsaren.xenon.listener;

import com.ralsaren.xenon.Xenon;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.plugin.Listener;

@RequiredArgsConstructor
public class PlayerListener implements Listener {
    private final Xenon plugin;
}
