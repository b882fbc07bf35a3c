/*
 * Fabric entry point: unless the jeirewired.stockBaseline system property is true, common init
 * runs JeiRewired.initialize and client init starts the class preloader. The client always drains
 * the search build queue at the end of each tick, and also runs ClientSmokeCheck each tick when
 * clientSmoke or benchmark is set.
 */
package org.galderen.jeirewired.fabric1211.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.galderen.jeirewired.fabric1211.JeiRewired;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.ClientClassPreloader;
import org.galderen.jeirewired.fabric1211.shared.jeirewired.ClientTickSearchBuildQueue;

public final class JeiRewiredFabric implements ModInitializer, ClientModInitializer {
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
        // Registered outside the stockBaseline check, so queued search builds still drain when the
        // mod's own setup is skipped.
        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientTickSearchBuildQueue.drain());
        if (Boolean.getBoolean("jeirewired.clientSmoke") || Boolean.getBoolean("jeirewired.benchmark")) {
            ClientTickEvents.END_CLIENT_TICK.register(ClientSmokeCheck::tick);
        }
    }
}
