/*
 * Fabric common and client entry points. Both skip the mod's own setup when
 * jeirewired.stockBaseline is true, and the client side also hooks work onto the end of each
 * client tick.
 */
package org.galderen.jeirewired.fabric2612.fabric;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.galderen.jeirewired.fabric2612.JeiRewired;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.ClientClassPreloader;
import org.galderen.jeirewired.fabric2612.shared.jeirewired.ClientTickSearchBuildQueue;

public final class JeiRewiredFabric implements ModInitializer, ClientModInitializer {
    private static int testTicks;

    @Override
    public void onInitialize() {
        if (!Boolean.getBoolean("jeirewired.stockBaseline")) {
            JeiRewired.initialize();
        }
    }

    @Override
    public void onInitializeClient() {
        if (!Boolean.getBoolean("jeirewired.stockBaseline")) {
            ClientClassPreloader.start();
        }
        // Registered even under stockBaseline, so ClientTickSearchBuildQueue is drained at the end
        // of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientTickSearchBuildQueue.drain());
        // The smoke-check and screen-logging hooks are added only when jeirewired.clientSmoke or
        // jeirewired.benchmark is true.
        if (!Boolean.getBoolean("jeirewired.clientSmoke") && !Boolean.getBoolean("jeirewired.benchmark")) {
            return;
        }
        ClientTickEvents.END_CLIENT_TICK.register(ClientSmokeCheck::tick);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // testTicks advances only while jeirewired.testScreen is true. On every 100th such
            // tick it logs the open screen's class, or none, and whether a level is loaded.
            if (Boolean.getBoolean("jeirewired.testScreen") && ++testTicks % 100 == 0) {
                LogUtils.getLogger().info("JEI_REWIRED_SCREEN screen={} level={}",
                        client.screen == null ? "none" : client.screen.getClass().getName(), client.level != null);
            }
        });
    }
}
