/*
 * Tests how forge1211 starts on Forge and when its mixins apply. Constructing JeiRewiredForge with
 * minecraft.version set to 1.21.1 creates the sorted result cache and starts the class preloader.
 * Client tick END events then drain the search build queue, while START events do not, and the
 * smoke check runs at END once its property is set. The second test checks that the mixin config
 * plugin applies only the forge1211 package, and only for 1.21.1.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;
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
        // Both properties are JVM-wide, so clearing them keeps the version and the smoke check out
        // of later tests.
        System.clearProperty("minecraft.version");
        System.clearProperty("jeirewired.clientSmoke");
    }

    @Test
    void forge1211StartInitializesThePortPreloadsAndDrainsTheQueueAtTickEnd() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        System.setProperty("minecraft.version", "1.21.1");
        new JeiRewiredForge();
        assertNotNull(SortedResultCache.cache);
        // STARTED is a private static AtomicBoolean, so it is read by reflection.
        var started = ClientClassPreloader.class.getDeclaredField("STARTED");
        started.setAccessible(true);
        assertTrue(((AtomicBoolean) started.get(null)).get());

        AtomicInteger slices = new AtomicInteger();
        // The task is queued under a fresh generation and counts each slice it is given.
        ClientTickSearchBuildQueue.enqueue(ClientTickSearchBuildQueue.beginGeneration(), deadline -> {
            slices.incrementAndGet();
            return true;
        });
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        // A START-phase tick leaves the queue alone.
        assertEquals(0, slices.get());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertEquals(1, slices.get());
        // Until the smoke property is set, the pause option stays at its default.
        assertTrue(minecraft.options.pauseOnLostFocus);

        // The smoke check runs at tick end once its property is set; its first act turns off
        // pause-on-lost-focus.
        System.setProperty("jeirewired.clientSmoke", "true");
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        assertFalse(minecraft.options.pauseOnLostFocus);
        // The shared option is put back so later tests see the default.
        minecraft.options.pauseOnLostFocus = true;
    }

    @Test
    void forge1211MixinConfigAppliesOnlyOnForge1211() {
        assertTrue(applies("org.galderen.jeirewired.forge1211.mixin", "1.21.1"));
        assertFalse(applies("org.galderen.jeirewired.forge1211.mixin", "1.20.1"));
        assertFalse(applies("org.galderen.jeirewired.mixin", "1.21.1"));
        assertFalse(applies("org.galderen.jeirewired.neo1211.mixin", "1.21.1"));
    }

    private static boolean applies(String mixinPackage, String version) {
        // The property is set before onLoad so the plugin reads the version under test; the mixin
        // name is built from the package.
        System.setProperty("minecraft.version", version);
        UniversalMixinConfigPlugin plugin = new UniversalMixinConfigPlugin();
        plugin.onLoad(mixinPackage);
        return plugin.shouldApplyMixin("mezz.jei.library.startup.JeiStarter", mixinPackage + ".JeiStarterMixin");
    }
}
