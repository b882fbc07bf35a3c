/*
 * Runs the NeoForge entry point as if on 26.3, once with the stock baseline property and once
 * without. It checks that SortedResultCache stays null only in the baseline run. In both runs a
 * queued build slice runs on the client tick Post event and not on Pre. A separate test checks
 * that the mixin config plugin applies the neo263 JeiStarter mixin only for version 26.3.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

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
    void neo263StartInitializesThePortAndDrainsTheQueueAfterEachTick() {
        // The client instance is created before the mod constructor runs.
        Minecraft.getInstance();
        System.setProperty("minecraft.version", "26.3");
        System.setProperty("jeirewired.stockBaseline", "true");
        // Each start gets a fresh mod bus, while the tick events are posted on NeoForge.EVENT_BUS.
        new JeiRewiredNeoForge(BusBuilder.builder().build());
        // In the baseline run the sorted cache is left unset.
        assertNull(SortedResultCache.cache);
        assertOneSliceAfterPost();

        System.clearProperty("jeirewired.stockBaseline");
        new JeiRewiredNeoForge(BusBuilder.builder().build());
        assertNotNull(SortedResultCache.cache);
        assertOneSliceAfterPost();
    }

    private static void assertOneSliceAfterPost() {
        AtomicInteger slices = new AtomicInteger();
        // The slice only counts its runs; it is queued under the generation that beginGeneration
        // returns.
        ClientTickSearchBuildQueue.enqueue(ClientTickSearchBuildQueue.beginGeneration(), deadline -> {
            slices.incrementAndGet();
            return true;
        });
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        // The Pre tick leaves the queue untouched.
        assertEquals(0, slices.get());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // The Post tick runs the slice exactly once.
        assertEquals(1, slices.get());
    }

    @Test
    void neo263ConfigAppliesOnNeoForge263Only() {
        // 26.2 is refused, and so are the neo262 and fabric263 packages on 26.3.
        assertEquals(true, applies("org.galderen.jeirewired.neo263.mixin", "26.3"));
        assertEquals(false, applies("org.galderen.jeirewired.neo263.mixin", "26.2"));
        assertEquals(false, applies("org.galderen.jeirewired.neo262.mixin", "26.3"));
        assertEquals(false, applies("org.galderen.jeirewired.fabric263.mixin", "26.3"));
    }

    /**
     * The version property is set before the plugin is built; the mixin name is formed from the
     * package plus JeiStarterMixin.
     */
    private static boolean applies(String mixinPackage, String version) {
        System.setProperty("minecraft.version", version);
        UniversalMixinConfigPlugin plugin = new UniversalMixinConfigPlugin();
        plugin.onLoad(mixinPackage);
        return plugin.shouldApplyMixin("mezz.jei.library.startup.JeiStarter", mixinPackage + ".JeiStarterMixin");
    }
}
