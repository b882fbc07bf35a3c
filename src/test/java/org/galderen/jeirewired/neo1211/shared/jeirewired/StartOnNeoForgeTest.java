/*
 * Checks the NeoForge entry point for the 1.21.1 port. Constructing JeiRewiredNeoForge must create
 * the sorted-result cache and mark the class preloader started, unless jeirewired.stockBaseline is
 * set. In both cases, queued search-build work must run on the client tick's post phase. It also
 * checks which mixin packages the universal plugin accepts per game version, and the message for a
 * version with no payload.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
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

    /**
     * Enqueues one job under a fresh generation that counts its calls and returns true, then posts
     * a Pre and a Post tick. The count must still be 0 after Pre, so the queue drains only after
     * the tick; the return says how many times the job ran.
     */
    private static int slicesAfterTick() {
        AtomicInteger slices = new AtomicInteger();
        ClientTickSearchBuildQueue.enqueue(ClientTickSearchBuildQueue.beginGeneration(), deadline -> {
            slices.incrementAndGet();
            return true;
        });
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        assertEquals(0, slices.get());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        return slices.get();
    }

    @Test
    void neo1211StartInitializesThePortAndDrainsTheQueueAfterEachTick() throws ReflectiveOperationException {
        Minecraft.getInstance();
        System.setProperty("minecraft.version", "1.21.1");
        // The cache is cleared first, so the non-null check proves the constructor created it
        // rather than an earlier test.
        SortedResultCache.cache = null;
        new JeiRewiredNeoForge(BusBuilder.builder().build());
        assertNotNull(SortedResultCache.cache);
        // STARTED is a private static AtomicBoolean, so it is read by reflection.
        Field started = ClientClassPreloader.class.getDeclaredField("STARTED");
        started.setAccessible(true);
        assertTrue(((AtomicBoolean) started.get(null)).get());
        assertEquals(1, slicesAfterTick());
    }

    @Test
    void stockBaselineSkipsInitializationButKeepsDraining() {
        Minecraft.getInstance();
        System.setProperty("minecraft.version", "1.21.1");
        System.setProperty("jeirewired.stockBaseline", "true");
        SortedResultCache.cache = null;
        new JeiRewiredNeoForge(BusBuilder.builder().build());
        assertNull(SortedResultCache.cache);
        assertEquals(1, slicesAfterTick());
    }

    @Test
    void mixinConfigAppliesOnNeoForge1211OnlyToThisPortsPackage() {
        // The empty entry tests the root package itself. For 1.21.1 only "neo1211." may apply, and
        // that same package is refused once the version reads 1.21.11.
        List<String> ports = List.of("", "fabric1201.", "fabric1211.", "fabric12111.", "fabric2612.", "fabric262.", "fabric263.",
                "forge1211.", "neo1211.", "neo12111.", "neo2612.", "neo262.", "neo263.");
        System.setProperty("minecraft.version", "1.21.1");
        for (String port : ports) {
            assertEquals(port.equals("neo1211."), applies("org.galderen.jeirewired." + port + "mixin"), port);
        }
        System.setProperty("minecraft.version", "1.21.11");
        assertEquals(false, applies("org.galderen.jeirewired.neo1211.mixin"));
    }

    private static boolean applies(String mixinPackage) {
        // A fresh plugin is made per call, so only this call's onLoad package is in play. The
        // target class is passed as null, and the mixin name is any class under the package.
        UniversalMixinConfigPlugin plugin = new UniversalMixinConfigPlugin();
        plugin.onLoad(mixinPackage);
        return plugin.shouldApplyMixin(null, mixinPackage + ".AnyMixin");
    }

    @Test
    void unsupportedVersionFailsWithOmniRuntimeMessage() {
        // 1.19.2 must make construction throw, with a message naming both the mod version and the
        // game version.
        System.setProperty("minecraft.version", "1.19.2");
        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> new JeiRewiredNeoForge(BusBuilder.builder().build()));
        assertEquals("JEI Rewired 1.3.4 has no payload for Minecraft 1.19.2", failure.getMessage());
    }
}
