/*
 * Tests the asynchronous JEI start. The starter runs on a worker thread, while plugin callbacks
 * and the recipe check are sent back to the client thread. If the worker start throws, it is
 * stopped and abandoned, then run again on the client thread. begin refuses when there is no level
 * or when asyncStart is "false". After a failure it also refuses for the rest of the session. The
 * log is a CopyOnWriteArrayList because both the worker and the client thread append to it.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AsyncJeiStartTest {
    private final List<String> log = new CopyOnWriteArrayList<>();
    /**
     * The test thread stands in as the client thread, and each callback compares itself against
     * it.
     */
    private final Thread client = Thread.currentThread();

    @AfterEach
    void clear() {
        System.clearProperty("jeirewired.asyncStart");
        Minecraft.getInstance().level = null;
        Internal.setClientRecipes(false);
    }

    /**
     * Each starter call is logged, and start notes whether it ran on the worker; with failOnWorker
     * it throws only on the worker, so the retry on the client thread succeeds.
     */
    private AsyncJeiStart.Starter starter(boolean failOnWorker) {
        IModPlugin plugin = () -> ResourceLocation.fromNamespaceAndPath("test", "plugin");
        return new AsyncJeiStart.Starter() {
            @Override
            public void stop() {
                log.add("stop");
            }

            @Override
            public void abandon() {
                log.add("abandon");
            }

            @Override
            public void start() {
                log.add("start worker=" + AsyncJeiStart.onWorker());
                if (failOnWorker && AsyncJeiStart.onWorker()) {
                    throw new IllegalStateException("plugin failure");
                }
                // As JeiStarterMixin sends a plugin phase and the recipe check.
                AsyncJeiStart.callOnPlugins("Registering Runtime", List.of(plugin),
                        p -> log.add("plugin client=" + (Thread.currentThread() == client)));
                AsyncJeiStart.onClientThread(() -> log.add("verify client=" + (Thread.currentThread() == client)));
            }
        };
    }

    @Test
    void startRunsOnWorkerWithCallbacksOnClientAndFailureFallsBackToClientThreadForTheSession() {
        Minecraft minecraft = Fixtures.client();
        Internal.setClientRecipes(true);
        AsyncJeiStart async = new AsyncJeiStart();
        // Client recipes are on, but no level exists yet, so begin refuses.
        assertFalse(async.begin(starter(false)));
        minecraft.level = new ClientLevel();
        System.setProperty("jeirewired.asyncStart", "false");
        // A level now exists, but the property set to "false" still makes begin refuse.
        assertFalse(async.begin(starter(false)));
        System.setProperty("jeirewired.asyncStart", "true");

        assertTrue(async.begin(starter(false)));
        // begin runs nothing itself, so the log is still empty when it returns.
        assertEquals(List.of(), log);
        // Draining the tick queue and then awaiting pending work lets the worker's start and its
        // client-thread callbacks finish before the log is read.
        ClientTickSearchBuildQueue.drain();
        async.awaitPending();
        assertEquals(List.of("start worker=true", "plugin client=true", "verify client=true"), log);

        log.clear();
        assertTrue(async.begin(starter(true)));
        ClientTickSearchBuildQueue.drain();
        async.awaitPending();
        // The worker start throws, so stop and abandon run, and start is then repeated off the
        // worker, with its callbacks still on the client thread.
        assertEquals(List.of("start worker=true", "stop", "abandon", "start worker=false", "plugin client=true",
                "verify client=true"), log);
        // After that failure begin refuses for the rest of the session, even with a starter that
        // would succeed.
        assertFalse(async.begin(starter(false)));
    }
}
