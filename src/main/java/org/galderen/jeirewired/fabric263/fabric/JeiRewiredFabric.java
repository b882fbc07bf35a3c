/*
 * Fabric entry points for both sides. The common initializer runs shared startup unless the
 * stockBaseline property is set. The client initializer starts class preloading under the same
 * condition and always drains the search build queue at the end of each client tick. It adds
 * smoke-check and screen-logging tick hooks only when the clientSmoke or benchmark property is
 * set.
 */
package org.galderen.jeirewired.fabric263.fabric;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.galderen.jeirewired.fabric263.JeiRewired;
import org.galderen.jeirewired.fabric263.shared.jeirewired.ClientClassPreloader;
import org.galderen.jeirewired.fabric263.shared.jeirewired.ClientTickSearchBuildQueue;

public final class JeiRewiredFabric implements ModInitializer, ClientModInitializer {
    private static int testTicks;

    @Override
    public void onInitialize() {
        if (Boolean.getBoolean("jeirewired.stockBaseline")) {
            return;
        }
        JeiRewired.initialize();
    }

    @Override
    public void onInitializeClient() {
        if (!Boolean.getBoolean("jeirewired.stockBaseline")) {
            ClientClassPreloader.start();
        }
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client ->
                ClientTickSearchBuildQueue.drain());
        if (Boolean.getBoolean("jeirewired.clientSmoke")
                || Boolean.getBoolean("jeirewired.benchmark")) {
            ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) ClientSmokeCheck::tick);
            ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) client -> {
                // The counter advances only while testScreen is set, so with it on, the screen
                // class and whether a level is loaded are logged every 100th tick.
                if (Boolean.getBoolean("jeirewired.testScreen") && ++testTicks % 100 == 0) {
                    LogUtils.getLogger().info("JEI_REWIRED_SCREEN screen={} level={}",
                            client.gui.screen() == null ? "none" : client.gui.screen().getClass().getName(),
                            client.level != null);
                }
            });
        }
    }
}
