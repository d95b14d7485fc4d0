package com.ralsaren.xenon.runnable;

import com.ralsaren.xenon.Xenon;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class DesyncCheckRunnable implements Runnable {
    private final Xenon plugin;

    @Override
    public void run() {
    }
}
