/*
 * Checks that the universal Fabric entry point, with minecraft.version set to 1.20.1, hands over
 * to the 1.20.1 Fabric port. Server init is expected to fill the sorted-result cache. Client init
 * is expected to start the class preloader, and the end-of-client-tick event then drains the
 * search build queue and applies the smoke check. The file also checks that an unsupported version
 * fails with a message naming both versions, and that mixin config selection keeps only this
 * port's config. The tests share JVM-wide system properties and a static delegate, so the
 * AfterEach resets all three.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
        // System properties are global to the JVM, so a version left set here would pick a port
        // for whichever test runs next.
        System.clearProperty("minecraft.version");
        System.clearProperty("jeirewired.clientSmoke");
        // The entry point keeps the port it handed over to; the next start test needs a fresh one.
        Field delegate = UniversalFabricEntrypoint.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        // The field is static, so the instance argument to set is null.
        delegate.set(null, null);
    }

    @Test
    void fabric1201StartInitializesThePortPreloadsAndDrainsTheQueueAndRunsTheSmokeCheckAtTickEnd() throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.getInstance();
        System.setProperty("minecraft.version", "1.20.1");
        UniversalFabricEntrypoint entrypoint = new UniversalFabricEntrypoint();
        entrypoint.onInitialize();
        // onInitialize alone, without the client call, must already have set the cache.
        assertNotNull(SortedResultCache.cache);

        // Set before onInitializeClient, the call this test expects to hook in the smoke check.
        System.setProperty("jeirewired.clientSmoke", "true");
        entrypoint.onInitializeClient();
        // STARTED is a private static AtomicBoolean, so it is read reflectively with a null
        // instance.
        Field started = ClientClassPreloader.class.getDeclaredField("STARTED");
        started.setAccessible(true);
        assertTrue(((AtomicBoolean) started.get(null)).get());

        AtomicInteger slices = new AtomicInteger();
        // The task counts its calls and returns true, so the count shows how many times one tick
        // end ran it.
        ClientTickSearchBuildQueue.enqueue(ClientTickSearchBuildQueue.beginGeneration(), deadline -> {
            slices.incrementAndGet();
            return true;
        });
        // Calling the event's invoker runs every listener registered during client init, which
        // includes the queue drain.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        assertEquals(1, slices.get());
        // The smoke check, hooked in by its property, keeps the game running when unfocused.
        assertFalse(minecraft.field_1690.field_1837);
    }

    @Test
    void unsupportedVersionFailsWithOmniRuntimeMessage() {
        System.setProperty("minecraft.version", "1.19.2");
        // The constructor runs when the method reference is built, before assertThrows, so only
        // onInitialize can produce the failure checked here.
        IllegalStateException failure = assertThrows(IllegalStateException.class, new UniversalFabricEntrypoint()::onInitialize);
        assertEquals("JEI Rewired 1.3.4 has no payload for Minecraft 1.19.2", failure.getMessage());
    }

    @Test
    void onFabric1201OnlyThisPortsMixinConfigApplies() {
        List<String> configs = List.of("jeirewired-forge1201.mixins.json", "jeirewired-fabric1201.mixins.json");
        System.setProperty("minecraft.version", "1.20.1");
        // For 1.20.1 the forge config is dropped on the fabric loader and only this port's config
        // is kept.
        assertEquals(List.of("jeirewired-fabric1201.mixins.json"), Launch.applyMixinConfigs("fabric", configs));
        System.setProperty("minecraft.version", "1.21.1");
        // Neither config matches 1.21.1, so the result is empty.
        assertEquals(List.of(), Launch.applyMixinConfigs("fabric", configs));
    }
}
