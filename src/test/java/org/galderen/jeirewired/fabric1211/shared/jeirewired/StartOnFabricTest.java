/*
 * Drives the Fabric entry point the way a 1.21.1 client start would. onInitialize sets up this
 * package's SortedResultCache, and onInitializeClient starts ClientClassPreloader. One
 * end-of-client-tick event then drains a slice queued on ClientTickSearchBuildQueue. The
 * minecraft.version property picks the port, and the after-each hook clears it together with the
 * entry point's static delegate.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.galderen.omni.jeirewired.fabric.UniversalFabricEntrypoint;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartOnFabricTest {
    @AfterEach
    void clearVersionAndDelegate() throws ReflectiveOperationException {
        System.clearProperty("minecraft.version");
        System.clearProperty("jeirewired.clientSmoke");
        Field delegate = UniversalFabricEntrypoint.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        // With the delegate set back to null, the next start test's entry point hands over to a
        // port again.
        delegate.set(null, null);
    }

    @Test
    void fabric1211StartInitializesThePortPreloadsAndDrainsTheQueueAndRunsTheSmokeCheckAtTickEnd() throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.getInstance();
        // This must be set before onInitialize, because the version decides which port gets
        // initialized; the non-null cache below shows it was this one.
        System.setProperty("minecraft.version", "1.21.1");
        UniversalFabricEntrypoint entrypoint = new UniversalFabricEntrypoint();
        entrypoint.onInitialize();
        assertNotNull(SortedResultCache.cache);

        // This is set before onInitializeClient so that the smoke check is in place when the tick
        // event fires.
        System.setProperty("jeirewired.clientSmoke", "true");
        entrypoint.onInitializeClient();
        // STARTED is private, so reflection is used to read the flag and confirm that the client
        // start launched the preloader.
        Field started = ClientClassPreloader.class.getDeclaredField("STARTED");
        started.setAccessible(true);
        assertTrue(((AtomicBoolean) started.get(null)).get());

        AtomicInteger slices = new AtomicInteger();
        // The slice is queued under a freshly begun generation. It counts its own calls and
        // returns true.
        ClientTickSearchBuildQueue.enqueue(ClientTickSearchBuildQueue.beginGeneration(), deadline -> {
            slices.incrementAndGet();
            return true;
        });
        // A single end-of-tick event is enough to run the queued slice exactly once.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        assertEquals(1, slices.get());
        // The smoke check, hooked in by its property, keeps the game running when unfocused.
        assertFalse(minecraft.field_1690.field_1837);
    }
}
