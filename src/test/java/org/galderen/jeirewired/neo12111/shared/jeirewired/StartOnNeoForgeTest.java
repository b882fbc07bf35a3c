/*
 * Tests the NeoForge entry point for the 1.21.11 port. Constructing JeiRewiredNeoForge with
 * minecraft.version 1.21.11 leaves SortedResultCache.cache null when jeirewired.stockBaseline is
 * true and sets it otherwise, and in both cases a queued slice runs on the post-tick event and not
 * on the pre-tick one. A second test reads MixinConfigs from the jar manifest and checks that for
 * 1.21.11 exactly this port's config is applied, and that for 1.21.1 it is not. Both properties
 * are cleared after each test.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Manifest;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.galderen.jeirewired.neoforge.JeiRewiredNeoForge;
import org.galderen.stubs.launch.Launch;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartOnNeoForgeTest {
    @AfterEach
    void clearProperties() {
        System.clearProperty("minecraft.version");
        System.clearProperty("jeirewired.stockBaseline");
    }

    @Test
    void neo12111StartInitializesThePortAndDrainsTheQueueAfterEachTick() {
        Minecraft.getInstance();
        System.setProperty("minecraft.version", "1.21.11");
        System.setProperty("jeirewired.stockBaseline", "true");
        // Each construction gets a fresh bus, yet the tick handling checked below responds to
        // posts on NeoForge.EVENT_BUS.
        new JeiRewiredNeoForge(BusBuilder.builder().build());
        assertNull(SortedResultCache.cache);
        assertOneSliceAfterPost();

        System.clearProperty("jeirewired.stockBaseline");
        new JeiRewiredNeoForge(BusBuilder.builder().build());
        assertNotNull(SortedResultCache.cache);
        assertOneSliceAfterPost();
    }

    private static void assertOneSliceAfterPost() {
        AtomicInteger slices = new AtomicInteger();
        // Enqueues one slice under a new generation; the slice ignores its deadline, returns true
        // and counts its runs.
        ClientTickSearchBuildQueue.enqueue(ClientTickSearchBuildQueue.beginGeneration(), deadline -> {
            slices.incrementAndGet();
            return true;
        });
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        // The pre-tick event leaves the queue untouched.
        assertEquals(0, slices.get());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // The post-tick event runs the slice exactly once.
        assertEquals(1, slices.get());
    }

    @Test
    void onNeoForge12111ExactlyThisPortsConfigApplies() throws Exception {
        // The code-source location of the mod class is the base URL the manifest path is resolved
        // against.
        URL mod = JeiRewiredNeoForge.class.getProtectionDomain().getCodeSource().getLocation();
        List<String> configs;
        try (InputStream in = new URL(mod, "META-INF/MANIFEST.MF").openStream()) {
            // Config names are split on commas, with any whitespace around them removed.
            configs = List.of(new Manifest(in).getMainAttributes().getValue("MixinConfigs").split("\\s*,\\s*"));
        }
        System.setProperty("minecraft.version", "1.21.11");
        assertEquals(List.of("jeirewired-neo12111.mixins.json"), Launch.applyMixinConfigs("neoforge", configs));
        System.setProperty("minecraft.version", "1.21.1");
        assertEquals(false, Launch.applyMixinConfigs("neoforge", configs).contains("jeirewired-neo12111.mixins.json"));
    }
}
