/*
 * Fabric entry points for both sides. Unless the jeirewired.stockBaseline property is true, the
 * common initializer sets up the shared state and the client initializer starts class preloading.
 * The smoke and benchmark properties add test tick handlers.
 */
package org.galderen.jeirewired.fabric12111.fabric;

import com.mojang.logging.LogUtils;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.galderen.jeirewired.fabric12111.JeiRewired;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.ClientClassPreloader;
import org.galderen.jeirewired.fabric12111.shared.jeirewired.ClientTickSearchBuildQueue;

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
        // Registered even in baseline mode, so the search build queue is drained at the end of
        // every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientTickSearchBuildQueue.drain());
        if (Boolean.getBoolean("jeirewired.clientSmoke")
                || Boolean.getBoolean("jeirewired.benchmark")) {
            ClientTickEvents.END_CLIENT_TICK.register(ClientSmokeCheck::tick);
            ClientTickEvents.END_CLIENT_TICK.register(client -> {
                // With jeirewired.testScreen set, logs every 100th tick the class of field_1755
                // and whether field_1687 is non-null. The counter is static and keeps counting
                // across ticks.
                if (Boolean.getBoolean("jeirewired.testScreen") && ++testTicks % 100 == 0) {
                    LogUtils.getLogger().info(
                            "JEI_REWIRED_SCREEN screen={} level={}",
                            client.field_1755 == null ? "none" : client.field_1755.getClass().getName(),
                            client.field_1687 != null);
                }
            });
        }
    }
}
