/*
 * Tests neo1211's background JEI start through a log of which thread each step ran on. begin is
 * refused with no level and with the property set to false, and otherwise waits for tick. A good
 * run starts on the worker, runs the test plugin and the queued check on the client thread, and
 * runs VanillaPlugin on the worker. After a failure on the worker, stop and abandon run before the
 * start reruns on the client with every plugin there, and later begins are refused. A second test
 * checks the limit on client-thread retries.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

import org.galderen.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AsyncStartJobTest {
    @AfterEach
    void clear() {
        System.clearProperty("jeirewired.asyncStart");
        Minecraft.getInstance().level = null;
        Internal.setClientRecipes(false);
    }

    private static AsyncJeiStart.Starter starter(List<String> log, boolean failOnWorker) {
        // Captured on the test thread, which acts as the client thread; the log compares every
        // step against it.
        Thread client = Thread.currentThread();
        IModPlugin plugin = () -> ResourceLocation.fromNamespaceAndPath("test", "plugin");
        // Of the two plugins, VanillaPlugin is the one called off the client thread in a good
        // background run.
        IModPlugin vanilla = new VanillaPlugin();
        return new AsyncJeiStart.Starter() {
            @Override
            public void start() {
                log.add("start on worker " + AsyncJeiStart.onWorker());
                if (failOnWorker && AsyncJeiStart.onWorker()) {
                    throw new IllegalStateException("plugin failed");
                }
                AsyncJeiStart.callOnPlugins("Registering recipes", List.of(plugin, vanilla),
                        p -> log.add((p == vanilla ? "vanilla" : "plugin") + " on client " + (Thread.currentThread() == client)));
                AsyncJeiStart.onClientThread(() -> log.add("verify on client " + (Thread.currentThread() == client)));
            }

            @Override
            public void stop() {
                log.add("stop");
            }

            @Override
            public void abandon() {
                log.add("abandon");
            }
        };
    }

    @Test
    void jeiStartsOnAWorkerWithPluginsOnTheClientThreadAndFallsBackAfterAFailure() {
        Minecraft minecraft = Minecraft.getInstance();
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.3.4");
        AsyncJeiStart async = new AsyncJeiStart();
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        // With no level loaded, begin is refused.
        assertFalse(async.begin(starter(log, false)), "no level loaded yet");
        minecraft.level = new ClientLevel();
        Internal.setClientRecipes(true);
        System.setProperty("jeirewired.asyncStart", "false");
        assertFalse(async.begin(starter(log, false)), "async start switched off");
        System.setProperty("jeirewired.asyncStart", "true");

        assertTrue(async.begin(starter(log, false)));
        assertEquals(List.of(), log, "the start waits for the next tick");
        AsyncJeiStart.tick();
        async.awaitPending();
        // The start ran on the worker; the plugin call and the check were handed to the client,
        // while VanillaPlugin stayed on the worker.
        assertEquals(List.of("start on worker true", "plugin on client true", "vanilla on client false", "verify on client true"), log);

        log.clear();
        assertTrue(async.begin(starter(log, true)));
        AsyncJeiStart.tick();
        async.awaitPending();
        // The worker run fails, then stop and abandon run in that order, and the start repeats on
        // the client thread with both plugins there.
        assertEquals(List.of("start on worker true", "stop", "abandon", "start on worker false", "plugin on client true",
                "vanilla on client true", "verify on client true"), log);
        assertFalse(async.begin(starter(log, false)), "background starts stay off for the session");
    }

    @Test
    void clientThreadRetriesStopAtLinkageErrorsAndAfterThreeAttempts() {
        // Up to attempt 3 a failure is retried; attempt 4 is not.
        assertTrue(AsyncJeiStart.shouldRetryClientThreadFailure(new IllegalStateException(), 3));
        assertFalse(AsyncJeiStart.shouldRetryClientThreadFailure(new IllegalStateException(), 4));
        // A linkage error such as NoClassDefFoundError is not retried, even on the first attempt.
        assertFalse(AsyncJeiStart.shouldRetryClientThreadFailure(new NoClassDefFoundError(), 1));
    }
}
