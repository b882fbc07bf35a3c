/*
 * Starts the universal Fabric entry point with minecraft.version set to 26.1.2, then checks that
 * this port is initialized and that, after onInitializeClient, the end-of-tick event drains
 * ClientTickSearchBuildQueue. A second test reads the mixin list from fabric.mod.json and checks
 * which configs Launch applies for each version, and that the universal mixin plugin refuses a
 * neo2612 mixin. reset runs both before and after each test.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.galderen.omni.jeirewired.fabric.UniversalFabricEntrypoint;
import org.galderen.stubs.launch.Launch;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StartOnFabricTest {
    @BeforeEach
    @AfterEach
    void reset() throws ReflectiveOperationException {
        System.clearProperty("minecraft.version");
        // The universal entry point keeps its port's entry class for the JVM; other ports' start
        // tests run in the same one.
        Field delegate = UniversalFabricEntrypoint.class.getDeclaredField("delegate");
        delegate.setAccessible(true);
        // The entry point's static delegate field is set to null by reflection.
        delegate.set(null, null);
    }

    @Test
    void fabric2612StartInitializesThePortAndDrainsTheQueueAtTickEnd() {
        Minecraft minecraft = Minecraft.getInstance();
        System.setProperty("minecraft.version", "26.1.2");
        UniversalFabricEntrypoint entrypoint = new UniversalFabricEntrypoint();
        entrypoint.onInitialize();
        // A non-null SortedResultCache.cache after onInitialize shows that this port's common
        // setup ran.
        assertNotNull(SortedResultCache.cache);
        entrypoint.onInitializeClient();

        AtomicInteger slices = new AtomicInteger();
        // The job is enqueued for a new generation and counts each time it is run.
        ClientTickSearchBuildQueue.enqueue(ClientTickSearchBuildQueue.beginGeneration(), deadline -> {
            slices.incrementAndGet();
            return true;
        });
        // Enqueuing alone runs nothing; the end-of-client-tick event runs the job once.
        assertEquals(0, slices.get());
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        assertEquals(1, slices.get());
    }

    @Test
    void exactlyThisPortsMixinConfigAppliesOnFabric2612() {
        // The mixin config names are read from the mixins array in fabric.mod.json.
        List<String> configs = Launch.strings(JsonParser.parseString(Launch.resource("fabric.mod.json"))
                .getAsJsonObject().getAsJsonArray("mixins"));
        System.setProperty("minecraft.version", "26.1.2");
        // Under 26.1.2, only the fabric2612 config is kept from the full list; under 26.2, even
        // that config is dropped.
        assertEquals(List.of("jeirewired-fabric2612.mixins.json"), Launch.applyMixinConfigs("fabric", configs));
        System.setProperty("minecraft.version", "26.2");
        assertEquals(List.of(), Launch.applyMixinConfigs("fabric", List.of("jeirewired-fabric2612.mixins.json")));
        System.setProperty("minecraft.version", "26.1.2");
        UniversalMixinConfigPlugin plugin = new UniversalMixinConfigPlugin();
        plugin.onLoad("org.galderen.jeirewired.neo2612.mixin");
        // Although the plugin was loaded with the neo2612 mixin package, it refuses that package's
        // JeiStarterMixin.
        assertEquals(false, plugin.shouldApplyMixin(null, "org.galderen.jeirewired.neo2612.mixin.JeiStarterMixin"));
    }
}
