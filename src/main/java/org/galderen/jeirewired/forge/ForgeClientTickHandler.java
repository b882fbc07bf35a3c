/*
 * Hooks client ticks on the Forge event bus. register starts class preloading before adding the
 * listener. At the end phase of each client tick, the search build queue is drained.
 */
package org.galderen.jeirewired.forge;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.galderen.jeirewired.ClientSmokeCheck;
import org.galderen.shared.jeirewired.ClientClassPreloader;
import org.galderen.shared.jeirewired.ClientTickSearchBuildQueue;

public final class ForgeClientTickHandler {
    private ForgeClientTickHandler() {
    }

    public static void register() {
        ClientClassPreloader.start();
        MinecraftForge.EVENT_BUS.addListener(ForgeClientTickHandler::onClientTick);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) {
            ClientTickSearchBuildQueue.drain();
            // The properties are read on every tick. If either is true, the result of
            // Minecraft.m_91087_() is passed to the smoke check.
            if (Boolean.getBoolean("jeirewired.clientSmoke") || Boolean.getBoolean("jeirewired.benchmark")) {
                ClientSmokeCheck.tick(Minecraft.m_91087_());
            }
        }
    }
}
