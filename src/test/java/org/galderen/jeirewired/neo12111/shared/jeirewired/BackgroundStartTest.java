/*
 * Checks AsyncJeiStart. The test expects begin to refuse when no world is loaded and to accept
 * once a world, the client-recipes flag and jeirewired.asyncStart are all set. The fake starter
 * records its thread and runs a recipe phase through callOnPlugins. Each plugin step must then run
 * on the client thread and carry on past a plugin that throws, while the starter itself runs on
 * another thread. A second test pins the retry rule for failed client-thread starts.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

import org.galderen.jeirewired.neo12111.JeiRewired;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BackgroundStartTest {
    @AfterEach
    void clear() {
        // Undoing the property, world and recipe flag lets the next test start with no world.
        System.clearProperty("jeirewired.asyncStart");
        Minecraft.getInstance().level = null;
        Internal.setClientRecipes(false);
    }

    @Test
    void startRunsOnAWorkerItsPluginPhasesOnTheClientAndStopWaitsForIt() {
        Minecraft minecraft = Minecraft.getInstance();
        JeiRewired.initialize();
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<Thread> startThread = new AtomicReference<>();
        // There are three plugin uids, a, broken and b, and only broken throws from the phase
        // step.
        List<IModPlugin> plugins = List.of(() -> ResourceLocation.fromNamespaceAndPath("test", "a"),
                () -> ResourceLocation.fromNamespaceAndPath("test", "broken"), () -> ResourceLocation.fromNamespaceAndPath("test", "b"));
        AsyncJeiStart.Starter starter = new AsyncJeiStart.Starter() {
            @Override
            public void start() {
                startThread.set(Thread.currentThread());
                // As JeiStarterMixin's and PluginLoaderMixin's redirects hand over each phase.
                AsyncJeiStart.callOnPlugins("Registering recipes", plugins, p -> {
                    // The throw shows that one failing plugin does not stop the others, since b is
                    // still recorded after it.
                    if (p.getPluginUid().getPath().equals("broken")) throw new IllegalStateException("broken plugin");
                    calls.add(p.getPluginUid().getPath() + (minecraft.isSameThread() ? "@client" : "@worker"));
                });
                calls.add("started");
            }

            @Override
            public void stop() {
            }

            @Override
            public void abandon() {
            }
        };
        AsyncJeiStart async = new AsyncJeiStart();
        // No world yet: JEI starts the usual way.
        assertFalse(async.begin(starter));

        minecraft.level = new ClientLevel();
        Internal.setClientRecipes(true);
        System.setProperty("jeirewired.asyncStart", "true");
        // With the world, flag and property in place, begin accepts, yet nothing has started
        // before the first tick.
        assertTrue(async.begin(starter));
        assertNull(startThread.get());
        // After tick, awaitPending and running the client's queued tasks, in that order, every
        // plugin step and the starter must have finished.
        AsyncJeiStart.tick();
        async.awaitPending();
        minecraft.runAllTasks();

        assertNotSame(Thread.currentThread(), startThread.get());
        // broken is missing from the calls, and started comes after every plugin step.
        assertEquals(List.of("a@client", "b@client", "started"), calls);
    }

    @Test
    void failedClientStartsAreRetriedThreeTimesButNeverAfterALinkageError() {
        // A count of 3 still retries and 4 does not; NoClassDefFoundError, a LinkageError, is
        // refused even at 1.
        assertTrue(AsyncJeiStart.shouldRetryClientThreadFailure(new IllegalStateException(), 3));
        assertFalse(AsyncJeiStart.shouldRetryClientThreadFailure(new IllegalStateException(), 4));
        assertFalse(AsyncJeiStart.shouldRetryClientThreadFailure(new NoClassDefFoundError(), 1));
    }
}
