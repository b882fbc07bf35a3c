/*
 * Runs AsyncJeiStart with a Starter that records, for each step, which thread ran it. begin only
 * queues the start; the next AsyncJeiStart.tick runs it on a worker, and awaitPending waits for it
 * to finish. The second start throws on the worker, and the test checks that the start is stopped,
 * abandoned and then run again on the client thread. Calls are recorded in a CopyOnWriteArrayList
 * because the worker and the client thread both append to it. Between tests, the property, the
 * client level and the client-recipes flag are cleared.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

import org.galderen.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Background JEI start of fabric2612: JEI starts on a worker, as JeiStarterMixin hands it to
 * AsyncJeiStart, with plugin phases and recipe checks handed to the client thread.
 */
class BackgroundStartTest {
    @AfterEach
    void reset() {
        System.clearProperty("jeirewired.asyncStart");
        Minecraft.getInstance().level = null;
        Internal.setClientRecipes(false);
    }

    @Test
    void startRunsOnAWorkerAndAFailedStartIsRetriedOnTheClientThread() {
        Minecraft minecraft = Minecraft.getInstance();
        Thread client = Thread.currentThread();
        // The test sets up a client level, client recipes and the asyncStart property before
        // begin; begin returns true with all of them in place.
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "test");
        minecraft.level = new ClientLevel();
        Internal.setClientRecipes(true);
        System.setProperty("jeirewired.asyncStart", "true");
        List<String> calls = new CopyOnWriteArrayList<>();
        IModPlugin plugin = () -> ResourceLocation.fromNamespaceAndPath("test", "plugin");
        // starts counts calls to start(): the first call succeeds on the worker, the second throws
        // there, and the third is the client-thread retry, which succeeds.
        AtomicInteger starts = new AtomicInteger();
        AsyncJeiStart.Starter starter = new AsyncJeiStart.Starter() {
            @Override
            public void start() {
                // onWorker reports AsyncJeiStart's own view of the thread, while the client flag
                // compares against the test's thread, so both sides are checked.
                calls.add("start worker=" + AsyncJeiStart.onWorker() + " client=" + (Thread.currentThread() == client));
                if (starts.incrementAndGet() == 2) {
                    throw new IllegalStateException("a plugin failed");
                }
                // Called from the worker, this item-subtype phase is still recorded as
                // client=true.
                AsyncJeiStart.callOnPlugins("Registering item subtypes", List.of(plugin),
                        p -> calls.add("subtypes client=" + (Thread.currentThread() == client)));
                // The VanillaPlugin recipe phase runs off the client thread when start runs on the
                // worker, and on the client thread when start itself runs there.
                AsyncJeiStart.callOnPlugins("Registering recipes", List.of(new VanillaPlugin()),
                        p -> calls.add("vanilla recipes client=" + (Thread.currentThread() == client)));
                // This check is handed to the client thread, so it records client=true in both
                // runs.
                AsyncJeiStart.onClientThread(() -> calls.add("verify client=" + (Thread.currentThread() == client)));
            }

            @Override
            public void stop() {
                calls.add("stop");
            }

            @Override
            public void abandon() {
                calls.add("abandon");
            }
        };

        AsyncJeiStart async = new AsyncJeiStart();
        assertTrue(async.begin(starter));
        assertEquals(List.of(), calls, "the start waits for the next client tick");
        AsyncJeiStart.tick();
        async.awaitPending();
        // The worker's start comes first, then the subtype phase, the vanilla recipe phase and the
        // check, in the order start() called them.
        assertEquals(List.of("start worker=true client=false", "subtypes client=true", "vanilla recipes client=false",
                "verify client=true"), calls);

        calls.clear();
        assertTrue(async.begin(starter));
        AsyncJeiStart.tick();
        async.awaitPending();
        // When the worker start fails, stop and abandon run before the retry, and the retry runs
        // every phase on the client thread.
        assertEquals(List.of("start worker=true client=false", "stop", "abandon", "start worker=false client=true",
                "subtypes client=true", "vanilla recipes client=true", "verify client=true"), calls);
        // A new AsyncJeiStart also refuses to begin, so the failure is kept beyond the instance
        // that saw it.
        assertFalse(new AsyncJeiStart().begin(starter), "background starts stay off after a failure");
    }

    @Test
    void clientThreadRetriesEndAfterFourAttemptsOrALinkageError() {
        // Attempt 3 may be retried but attempt 4 may not; a NoClassDefFoundError ends retries even
        // on attempt 1.
        assertTrue(AsyncJeiStart.shouldRetryClientThreadFailure(new IllegalStateException(), 3));
        assertFalse(AsyncJeiStart.shouldRetryClientThreadFailure(new IllegalStateException(), 4));
        assertFalse(AsyncJeiStart.shouldRetryClientThreadFailure(new NoClassDefFoundError(), 1));
        // Given the same three flags, only the "Registering recipes" phase is sent off-thread;
        // "Registering categories" is not.
        assertTrue(AsyncJeiStart.shouldRunVanillaRecipeRegistrationOffThread("Registering recipes", true, true, false));
        assertFalse(AsyncJeiStart.shouldRunVanillaRecipeRegistrationOffThread("Registering categories", true, true, false));
    }
}
