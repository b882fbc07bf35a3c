/*
 * Hooks Forge client ticks: register starts ClientClassPreloader and adds onClientTick to the
 * event bus. At the end of every client tick, onClientTick drains ClientTickSearchBuildQueue and
 * runs ClientSmokeCheck when a smoke or benchmark system property is true.
 */
package org.galderen.jeirewired.forge1211.forge;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.galderen.jeirewired.forge1211.shared.jeirewired.ClientClassPreloader;
import org.galderen.jeirewired.forge1211.shared.jeirewired.ClientTickSearchBuildQueue;

public final class ForgeClientTickHandler1211 {
    private ForgeClientTickHandler1211() {
    }

    public static void register() {
        ClientClassPreloader.start();
        MinecraftForge.EVENT_BUS.addListener(ForgeClientTickHandler1211::onClientTick);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in both START and END phases, so filtering to END makes the work
        // run once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientTickSearchBuildQueue.drain();
        if (Boolean.getBoolean("jeirewired.clientSmoke") || Boolean.getBoolean("jeirewired.benchmark")) {
            ClientSmokeCheck.tick(Minecraft.getInstance());
        }
    }
}
