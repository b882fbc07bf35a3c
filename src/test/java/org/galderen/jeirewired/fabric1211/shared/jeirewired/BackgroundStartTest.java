/*
 * Tests the 1.21.1 port's AsyncJeiStart. A start scheduled by begin runs only after tick and on a
 * worker, its plugin callbacks run on the client thread, and a plugin that throws is skipped while
 * the remaining plugins still run. A second test fixes when begin declines to start and how many
 * client-thread retries a failure gets. The AfterEach clears the property, level and
 * client-recipes flag that the tests set.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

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

import org.galderen.jeirewired.fabric1211.JeiRewired;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BackgroundStartTest {
    @AfterEach
    void clear() {
        System.clearProperty("jeirewired.asyncStart");
        Minecraft.getInstance().field_1687 = null;
        Internal.setClientRecipes(false);
    }

    private static IModPlugin plugin(String name) {
        // Each plugin's uid path is its name, which the starter uses to spot the failing plugin.
        return () -> ResourceLocation.fromNamespaceAndPath("test", name);
    }

    @Test
    void startRunsOnAWorkerItsPluginPhasesOnTheClientAndStopWaitsForIt() {
        Minecraft minecraft = Minecraft.getInstance();
        JeiRewired.initialize();
        minecraft.field_1687 = new ClientLevel();
        Internal.setClientRecipes(true);
        System.setProperty("jeirewired.asyncStart", "true");
        // Synchronized because both the worker and the client thread append to the list.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<Thread> startThread = new AtomicReference<>();
        // "broken" sits between "a" and "b", so the expected list shows that callOnPlugins carries
        // on past a failing plugin.
        List<IModPlugin> plugins = List.of(plugin("a"), plugin("broken"), plugin("b"));
        AsyncJeiStart.Starter starter = new AsyncJeiStart.Starter() {
            @Override
            public void start() {
                startThread.set(Thread.currentThread());
                AsyncJeiStart.callOnPlugins("Registering recipes", plugins, p -> {
                    if (p.getPluginUid().getPath().equals("broken")) throw new IllegalStateException("broken plugin");
                    calls.add(p.getPluginUid().getPath() + (minecraft.method_18854() ? "@client" : "@worker"));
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

        assertTrue(async.begin(starter));
        // begin alone does not run the starter; nothing runs until tick.
        assertNull(startThread.get());
        AsyncJeiStart.tick();
        // As JeiStarterMixin does before JEI stops: wait for the pending start, serving its plugin
        // callbacks on the client thread meanwhile.
        async.awaitPending();
        minecraft.runAllTasks();

        assertNotSame(Thread.currentThread(), startThread.get());
        // "broken" leaves no entry because its callback throws before adding one, and "started"
        // comes last because callOnPlugins returned before it.
        assertEquals(List.of("a@client", "b@client", "started"), calls);
    }

    @Test
    void startStaysOnTheClientWithoutALevelAndFailedStartsAreRetriedThreeTimesButNotLinkageErrors() {
        Minecraft.getInstance();
        System.setProperty("jeirewired.asyncStart", "true");
        Internal.setClientRecipes(true);
        // No level is set in this test, so begin returns false without error even though the
        // starter is null.
        assertFalse(new AsyncJeiStart().begin(null));
        // A third attempt is still retried, and the fourth is refused.
        assertTrue(AsyncJeiStart.shouldRetryClientThreadFailure(new IllegalStateException(), 3));
        assertFalse(AsyncJeiStart.shouldRetryClientThreadFailure(new IllegalStateException(), 4));
        // A NoClassDefFoundError is refused even on the first attempt.
        assertFalse(AsyncJeiStart.shouldRetryClientThreadFailure(new NoClassDefFoundError(), 1));
    }
}
