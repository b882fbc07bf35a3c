package org.galderen.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.galderen.jeirewired.forge.JeiRewiredForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartOnForgeTest {
    @AfterEach
    void clearVersion() {
        System.clearProperty("minecraft.version");
    }

    @Test
    void forge1201StartInitializesThePortAndDrainsTheQueueAtTickEnd() {
        Minecraft.getInstance();
        System.setProperty("minecraft.version", "1.20.1");
        new JeiRewiredForge();
        assertNotNull(SortedResultCache.cache);

        AtomicInteger slices = new AtomicInteger();
        ClientTickSearchBuildQueue.enqueue(ClientTickSearchBuildQueue.beginGeneration(), deadline -> {
            slices.incrementAndGet();
            return true;
        });
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        assertEquals(0, slices.get());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertEquals(1, slices.get());
    }

    @Test
    void unsupportedVersionFailsWithOmniRuntimeMessage() {
        System.setProperty("minecraft.version", "1.19.2");
        IllegalStateException failure = assertThrows(IllegalStateException.class, JeiRewiredForge::new);
        assertEquals("JEI Rewired 1.3.4 has no payload for Minecraft 1.19.2", failure.getMessage());
    }
}
