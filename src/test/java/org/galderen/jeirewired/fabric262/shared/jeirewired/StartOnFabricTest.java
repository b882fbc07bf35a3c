/*
 * Checks that the universal Fabric entry point hands start-up to this port when the game version
 * is 26.2. Server-side initialization creates the sorted result cache. Client initialization
 * starts the class preloader. An end-of-tick event then drains the search build queue. A second
 * test checks that launch filtering keeps only this port's mixin config on 26.2 and keeps none of
 * its configs on 26.1.2. The version and smoke properties and the entry point's static delegate
 * outlive a test, so all three are reset after each one.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
    void clearPropertiesAndDelegate() throws ReflectiveOperationException {
        System.clearProperty("minecraft.version");
        System.clearProperty("jeirewired.clientSmoke");
        // The entry point holds its delegate in a static field, so it is nulled by reflection to
        // let the next test pick a port again.
        Field delegate = UniversalFabricEntrypoint.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        delegate.set(null, null);
    }

    @Test
    void fabric262StartInitializesThePortPreloadsAndDrainsTheQueueAtTickEnd() throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.getInstance();
        // The version property decides which port the entry point starts, and "26.2" selects this
        // one.
        System.setProperty("minecraft.version", "26.2");
        // With this set, a smoke check is registered as well, and its tick turns pauseOnLostFocus
        // off, as asserted at the end.
        System.setProperty("jeirewired.clientSmoke", "true");
        UniversalFabricEntrypoint entrypoint = new UniversalFabricEntrypoint();
        entrypoint.onInitialize();
        assertNotNull(SortedResultCache.cache);

        entrypoint.onInitializeClient();
        // STARTED is a private static flag of the preloader, so it is read by reflection with a
        // null instance.
        Field started = ClientClassPreloader.class.getDeclaredField("STARTED");
        started.setAccessible(true);
        assertTrue(((AtomicBoolean) started.get(null)).get());

        AtomicInteger slices = new AtomicInteger();
        // The slice only counts its calls, so a count of exactly one after a single end tick shows
        // the queue is drained at tick end.
        ClientTickSearchBuildQueue.enqueue(ClientTickSearchBuildQueue.beginGeneration(), deadline -> {
            slices.incrementAndGet();
            return true;
        });
        // Set to true first, so that the later false can only come from the smoke check's tick.
        minecraft.options.pauseOnLostFocus = true;
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        assertEquals(1, slices.get());
        // The smoke check, registered because its property is set, ticked too.
        assertFalse(minecraft.options.pauseOnLostFocus);
    }

    @Test
    void onFabric262OnlyThisPortsMixinConfigApplies() {
        List<String> configs = List.of("jeirewired-fabric2612.mixins.json", "jeirewired-fabric262.mixins.json",
                "jeirewired-neo262.mixins.json");
        System.setProperty("minecraft.version", "26.2");
        // On 26.2 only the fabric262 config passes, and the 26.1.2 Fabric and NeoForge configs are
        // dropped.
        assertEquals(List.of("jeirewired-fabric262.mixins.json"), Launch.applyMixinConfigs("fabric", configs));
        System.setProperty("minecraft.version", "26.1.2");
        // On 26.1.2 even this port's config is dropped, which leaves an empty list.
        assertEquals(List.of(), Launch.applyMixinConfigs("fabric", List.of("jeirewired-fabric262.mixins.json")));
    }
}
