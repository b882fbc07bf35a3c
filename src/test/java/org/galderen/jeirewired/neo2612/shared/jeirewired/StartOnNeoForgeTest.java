/*
 * Constructs JeiRewiredNeoForge twice with version 26.1.2, first with jeirewired.stockBaseline set
 * and then without it. With the property, SortedResultCache.cache is null afterwards; without it,
 * the cache is created. Both times a queued task must run only after a ClientTickEvent.Post is
 * posted on NeoForge.EVENT_BUS, not after Pre.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.galderen.jeirewired.neoforge.JeiRewiredNeoForge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartOnNeoForgeTest {
    @AfterEach
    void clearProperties() {
        System.clearProperty("minecraft.version");
        System.clearProperty("jeirewired.stockBaseline");
    }

    @Test
    void neo2612StartInitializesThePortAndDrainsTheQueueAfterEachTick() {
        // Makes sure the Minecraft singleton exists before the mod constructor runs.
        Minecraft.getInstance();
        System.setProperty("minecraft.version", "26.1.2");
        System.setProperty("jeirewired.stockBaseline", "true");
        new JeiRewiredNeoForge(BusBuilder.builder().build());
        // With stockBaseline set, the sorted-result cache is left uninitialized.
        assertNull(SortedResultCache.cache);
        assertOneSliceAfterPost();

        System.clearProperty("jeirewired.stockBaseline");
        new JeiRewiredNeoForge(BusBuilder.builder().build());
        assertNotNull(SortedResultCache.cache);
        assertOneSliceAfterPost();
    }

    private static void assertOneSliceAfterPost() {
        AtomicInteger slices = new AtomicInteger();
        // The task is queued under a freshly begun generation and counts each time it is called.
        ClientTickSearchBuildQueue.enqueue(ClientTickSearchBuildQueue.beginGeneration(), deadline -> {
            slices.incrementAndGet();
            return true;
        });
        // Pre must not run queued work; only Post drains, so the count goes from zero to exactly
        // one.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        assertEquals(0, slices.get());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertEquals(1, slices.get());
    }
}
