/*
 * Constructs JeiRewiredForge with minecraft.version set and checks what startup sets up. On
 * 1.20.1, SortedResultCache.cache is set up, the client tick queue is drained only in the END
 * phase of a tick, and the smoke check runs at tick end once jeirewired.clientSmoke is true. On an
 * unsupported version, construction throws IllegalStateException with a message naming that
 * version.
 */
package org.galderen.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
    void clearProperties() {
        // Both properties are global to the JVM and are cleared after each test.
        System.clearProperty("minecraft.version");
        System.clearProperty("jeirewired.clientSmoke");
    }

    @Test
    void forge1201StartInitializesThePortAndDrainsTheQueueAndRunsTheSmokeCheckAtTickEnd() {
        Minecraft minecraft = Minecraft.getInstance();
        System.setProperty("minecraft.version", "1.20.1");
        new JeiRewiredForge();
        // Construction on 1.20.1 sets up the sorted result cache.
        assertNotNull(SortedResultCache.cache);

        AtomicInteger slices = new AtomicInteger();
        // A slice for a new generation that counts its runs and returns true.
        ClientTickSearchBuildQueue.enqueue(ClientTickSearchBuildQueue.beginGeneration(), deadline -> {
            slices.incrementAndGet();
            return true;
        });
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        // The START phase leaves the queue alone, so the slice has not run.
        assertEquals(0, slices.get());
        // The property is set before the END event so the smoke check runs in this same tick.
        System.setProperty("jeirewired.clientSmoke", "true");
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        // The END phase drains the queue, and the slice runs exactly once.
        assertEquals(1, slices.get());
        // The smoke check runs at tick end once its property is set; its first act turns off
        // pause-on-lost-focus.
        assertFalse(minecraft.f_91066_.f_92126_);
    }

    @Test
    void unsupportedVersionFailsWithOmniRuntimeMessage() {
        // 1.19.2 is not a supported version, so construction must fail.
        System.setProperty("minecraft.version", "1.19.2");
        IllegalStateException failure = assertThrows(IllegalStateException.class, JeiRewiredForge::new);
        assertEquals("JEI Rewired 1.3.4 has no payload for Minecraft 1.19.2", failure.getMessage());
    }
}
