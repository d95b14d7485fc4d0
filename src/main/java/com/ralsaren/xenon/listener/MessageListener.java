package com.ralsaren.xenon.listener;

import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;
import com.ralsaren.xenon.Xenon;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Answers backend servers on plug-in message channel "Xenon".
 */
@RequiredArgsConstructor
public class MessageListener implements Listener {
    private final Xenon plugin;

    @EventHandler
    public void onPluginMessage(PluginMessageEvent event) {
        if (!event.getTag().equals("Xenon") || !(event.getSender() instanceof Server)) {
            return;
        }

        // Not passed on to the player.
        event.setCancelled(true);

        final ByteArrayDataInput in = ByteStreams.newDataInput(event.getData());

        if (in.readUTF().equals("PlayerCount")) {
            final ByteArrayDataOutput out = ByteStreams.newDataOutput();
            out.writeUTF("PlayerCount");
            out.writeInt(plugin.getCacheManager().getOnlineCount());
            ((Server) event.getSender()).sendData("Xenon", out.toByteArray());
        }
    }
}
