/*
 * Checks that the universal Fabric entry point, with version 26.3, starts this port in two modes.
 * The stockBaseline mode creates no sorted cache, leaves the preloader stopped and adds one tick
 * listener. The full start creates the cache, starts the preloader and, with the smoke check on,
 * adds three listeners. Listeners are counted by reading the end-tick event's private list. A
 * second test checks that only this port's mixin config applies on 26.3, and none on 26.2.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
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
    void clear() throws ReflectiveOperationException {
        System.clearProperty("minecraft.version");
        System.clearProperty("jeirewired.stockBaseline");
        System.clearProperty("jeirewired.clientSmoke");
        // The entry point keeps the port it handed over to; the next start test needs a fresh one.
        Field delegate = UniversalFabricEntrypoint.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        delegate.set(null, null);
    }

    /**
     * Reads a private field by reflection; a null instance reads a static field.
     */
    private static Object field(Class<?> owner, Object instance, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(instance);
    }

    private static int tickListeners() throws ReflectiveOperationException {
        // The count comes from the event object's private "listeners" list, so it depends on that
        // field existing on the event's class.
        return ((List<?>) field(ClientTickEvents.END_CLIENT_TICK.getClass(), ClientTickEvents.END_CLIENT_TICK, "listeners")).size();
    }

    /**
     * One counting slice is queued in a new generation, and a single end tick must run it exactly
     * once.
     */
    private static void assertOneSliceAtTickEnd(Minecraft minecraft) {
        AtomicInteger slices = new AtomicInteger();
        ClientTickSearchBuildQueue.enqueue(ClientTickSearchBuildQueue.beginGeneration(), deadline -> {
            slices.incrementAndGet();
            return true;
        });
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        assertEquals(1, slices.get());
    }

    @Test
    void fabric263StartInitializesThePortPreloadsAndDrainsTheQueueAtTickEnd() throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.getInstance();
        System.setProperty("minecraft.version", "26.3");
        // The preloader's STARTED flag, read once and then checked after each client start.
        AtomicBoolean started = (AtomicBoolean) field(ClientClassPreloader.class, null, "STARTED");
        UniversalFabricEntrypoint entrypoint = new UniversalFabricEntrypoint();

        // stockBaseline: nothing of the mod starts but the per-tick drain.
        System.setProperty("jeirewired.stockBaseline", "true");
        entrypoint.onInitialize();
        // In baseline mode, initialization creates no sorted cache.
        assertNull(SortedResultCache.cache);
        // Counted before client start, so that only the listeners it adds are compared.
        int listeners = tickListeners();
        entrypoint.onInitializeClient();
        assertFalse(started.get());
        // The baseline adds one listener, the drain, and leaves the preloader stopped.
        assertEquals(listeners + 1, tickListeners());
        assertOneSliceAtTickEnd(minecraft);

        System.clearProperty("jeirewired.stockBaseline");
        // The same entry point is initialized again without the baseline property, and this time
        // the cache is created.
        entrypoint.onInitialize();
        assertNotNull(SortedResultCache.cache);
        System.setProperty("jeirewired.clientSmoke", "true");
        entrypoint.onInitializeClient();
        // The full client start sets the preloader's flag.
        assertTrue(started.get());
        // The drain, the smoke check and the screen log.
        assertEquals(listeners + 4, tickListeners());
        // With the extra listeners in place, one end tick still runs the queued slice exactly
        // once.
        assertOneSliceAtTickEnd(minecraft);
    }

    @Test
    void onFabric263OnlyThisPortsMixinConfigApplies() {
        List<String> configs = List.of("jeirewired-fabric1201.mixins.json", "jeirewired-fabric263.mixins.json",
                "jeirewired-neo2612.mixins.json");
        System.setProperty("minecraft.version", "26.3");
        // On 26.3 only the fabric263 config passes, and the fabric1201 and neo2612 configs are
        // dropped.
        assertEquals(List.of("jeirewired-fabric263.mixins.json"), Launch.applyMixinConfigs("fabric", configs));
        System.setProperty("minecraft.version", "26.2");
        // On 26.2 none of the three configs applies.
        assertEquals(List.of(), Launch.applyMixinConfigs("fabric", configs));
    }
}
