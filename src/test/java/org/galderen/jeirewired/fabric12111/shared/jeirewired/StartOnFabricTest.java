/*
 * Starts the Fabric entry point for a 1.21.11 client and checks this package's port. onInitialize
 * sets up SortedResultCache, onInitializeClient starts the class preloader, and end-of-client-tick
 * events drain a queued search-build slice. A second test checks which mixin configs
 * Launch.applyMixinConfigs keeps for fabric on 1.21.11 and on 1.21.1. Both tests set
 * minecraft.version, which the after-each hook clears.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.galderen.omni.jeirewired.fabric.UniversalFabricEntrypoint;
import org.galderen.stubs.launch.Launch;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartOnFabricTest {
    @AfterEach
    void clearVersionAndDelegate() throws ReflectiveOperationException {
        System.clearProperty("minecraft.version");
        // The entry point keeps the port it handed over to; the next start test needs a fresh one.
        Field delegate = UniversalFabricEntrypoint.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        delegate.set(null, null);
    }

    @Test
    void fabric12111StartInitializesThePortPreloadsAndDrainsTheQueueAtTickEnd() throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.getInstance();
        // 1.21.11 picks this port, and the non-null SortedResultCache in this package below
        // confirms that it was initialized.
        System.setProperty("minecraft.version", "1.21.11");
        UniversalFabricEntrypoint entrypoint = new UniversalFabricEntrypoint();
        entrypoint.onInitialize();
        assertNotNull(SortedResultCache.cache);

        entrypoint.onInitializeClient();
        // STARTED is private, so reflection reads the flag that shows the preloader was launched
        // by the client start.
        Field started = ClientClassPreloader.class.getDeclaredField("STARTED");
        started.setAccessible(true);
        assertTrue(((AtomicBoolean) started.get(null)).get());

        AtomicInteger slices = new AtomicInteger();
        // The slice counts its calls and returns true.
        ClientTickSearchBuildQueue.enqueue(ClientTickSearchBuildQueue.beginGeneration(), deadline -> {
            slices.incrementAndGet();
            return true;
        });
        // A tick whose budget runs out before the first slice (a pause on a busy machine) drains
        // nothing, so a few ticks are allowed.
        for (int tick = 0; tick < 20 && slices.get() == 0; tick++) {
            // Each pass fires the end-of-tick event, which drains the queue, and the loop stops as
            // soon as the slice has run.
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        }
        // The tick that ran the slice ran it exactly once.
        assertEquals(1, slices.get());
    }

    @Test
    void onFabric12111OnlyThisPortsMixinConfigApplies() {
        // Config names for other loaders and versions are mixed in with this port's one, so the
        // filter has to pick.
        List<String> configs = List.of("jeirewired-forge1201.mixins.json", "jeirewired-fabric1201.mixins.json",
                "jeirewired-fabric12111.mixins.json", "jeirewired-fabric2612.mixins.json", "jeirewired-neo12111.mixins.json");
        System.setProperty("minecraft.version", "1.21.11");
        // The loader name and the minecraft.version property together keep only the matching file.
        assertEquals(List.of("jeirewired-fabric12111.mixins.json"), Launch.applyMixinConfigs("fabric", configs));
        System.setProperty("minecraft.version", "1.21.1");
        // No name in the list is for fabric on 1.21.1, so nothing is kept.
        assertEquals(List.of(), Launch.applyMixinConfigs("fabric", configs));
    }
}
