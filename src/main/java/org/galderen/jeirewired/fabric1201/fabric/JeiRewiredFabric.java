/*
 * Fabric entry point. Common initialization registers the mod and its caches. Client
 * initialization starts class preloading and drains the search-build queue at the end of every
 * client tick. It adds the smoke-check and performance-probe tick handlers only when the matching
 * system properties are set.
 */
package org.galderen.jeirewired.fabric1201.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.galderen.jeirewired.fabric1201.ClientSmokeCheck;
import org.galderen.jeirewired.fabric1201.JeiRewired;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.ClientClassPreloader;
import org.galderen.jeirewired.fabric1201.shared.jeirewired.ClientTickSearchBuildQueue;

public final class JeiRewiredFabric implements ModInitializer, ClientModInitializer {
    @Override
    public void onInitialize() {
        JeiRewired.initialize();
    }

    @Override
    public void onInitializeClient() {
        ClientClassPreloader.start();
        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientTickSearchBuildQueue.drain());
        // The smoke check also runs under the benchmark flag, so -Djeirewired.benchmark=true
        // registers both the smoke check and the probe.
        if (Boolean.getBoolean("jeirewired.clientSmoke") || Boolean.getBoolean("jeirewired.benchmark")) {
            ClientTickEvents.END_CLIENT_TICK.register(ClientSmokeCheck::tick);
        }
        if (Boolean.getBoolean("jeirewired.benchmark")) {
            ClientTickEvents.END_CLIENT_TICK.register(PortPerfProbe::tick);
        }
    }
}
