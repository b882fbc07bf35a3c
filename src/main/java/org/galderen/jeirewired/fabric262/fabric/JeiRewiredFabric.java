/*
 * Fabric entry points. Common init runs JeiRewired.initialize, and client init starts class
 * preloading, unless the system property jeirewired.stockBaseline is true. The end-of-tick drain
 * of the search build queue is registered in every case. With clientSmoke or benchmark set, smoke
 * checks also run each tick.
 */
package org.galderen.jeirewired.fabric262.fabric;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.galderen.jeirewired.fabric262.JeiRewired;
import org.galderen.jeirewired.fabric262.shared.jeirewired.ClientClassPreloader;
import org.galderen.jeirewired.fabric262.shared.jeirewired.ClientTickSearchBuildQueue;

public final class JeiRewiredFabric implements ModInitializer, ClientModInitializer {
    /**
     * Counts ticks only while jeirewired.testScreen is set, because the && skips the increment
     * otherwise.
     */
    private static int testTicks;

    @Override public void onInitialize() {
        if (!Boolean.getBoolean("jeirewired.stockBaseline")) JeiRewired.initialize();
    }

    @Override public void onInitializeClient() {
        if (!Boolean.getBoolean("jeirewired.stockBaseline")) ClientClassPreloader.start();
        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientTickSearchBuildQueue.drain());
        if (Boolean.getBoolean("jeirewired.clientSmoke") || Boolean.getBoolean("jeirewired.benchmark")) {
            ClientTickEvents.END_CLIENT_TICK.register(ClientSmokeCheck::tick);
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                if (Boolean.getBoolean("jeirewired.testScreen") && ++testTicks % 100 == 0) {
                    // Logged every 100 counted ticks: the current screen's class name, or "none",
                    // and whether a level is loaded.
                    LogUtils.getLogger().info("JEI_REWIRED_SCREEN screen={} level={}", client.gui.screen() == null ? "none" : client.gui.screen().getClass().getName(), client.level != null);
                }
            });
        }
    }
}
