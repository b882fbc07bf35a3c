/*
 * Tests forge1211's background JEI start and its settings. The starter records its thread in
 * started, can throw when it runs on the worker, calls BROKEN and then PLUGIN through
 * callOnPlugins, and queues one more step on the client thread. Every recorded client-side call
 * goes into threads, so its contents show which thread each plugin call and queued step ran on.
 * Shared state, namely the system property, the Minecraft level and game folder, the
 * client-recipes flag and the cached config, is reset after each test.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

import org.galderen.jeirewired.forge1211.JeiRewired;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Background JEI start and settings of forge1211. */
class StartupJobsTest {
    /**
     * The two plugins differ only in their uid; call throws for BROKEN and records the thread for
     * PLUGIN.
     */
    static final IModPlugin PLUGIN = () -> ResourceLocation.fromNamespaceAndPath("test", "plugin");
    static final IModPlugin BROKEN = () -> ResourceLocation.fromNamespaceAndPath("test", "broken");

    final List<Thread> threads = new CopyOnWriteArrayList<>();
    /**
     * BROKEN never adds a thread, so threads shows only PLUGIN calls and the steps queued with
     * onClientThread.
     */
    final Consumer<IModPlugin> call = plugin -> {
        if (plugin == BROKEN) {
            throw new IllegalStateException("broken plugin");
        }
        threads.add(Thread.currentThread());
    };

    @AfterEach
    void reset() throws Exception {
        System.clearProperty("jeirewired.asyncStart");
        Minecraft.getInstance().level = null;
        Minecraft.getInstance().gameDirectory = new File(".");
        Internal.setClientRecipes(false);
        // Clearing the cached config makes the next settings read go back to the file.
        var loaded = RewiredConfig.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        loaded.set(null, null);
    }

    AsyncJeiStart.Starter starter(List<Thread> started, boolean failOnWorker) {
        return new AsyncJeiStart.Starter() {
            public void start() {
                started.add(Thread.currentThread());
                // The starter fails only on the worker, so a rerun on the client thread succeeds.
                if (failOnWorker && AsyncJeiStart.onWorker()) {
                    throw new IllegalStateException("plugin failed in the background");
                }
                AsyncJeiStart.callOnPlugins("Registering Runtime", List.of(BROKEN, PLUGIN), call);
                AsyncJeiStart.onClientThread(() -> threads.add(Thread.currentThread()));
            }

            public void stop() {
            }

            public void abandon() {
            }
        };
    }

    @Test
    @Timeout(30)
    void startRunsOnAWorkerHandsPluginCallsToTheClientAndFallsBackAfterAFailure() {
        Minecraft minecraft = Minecraft.getInstance();
        Thread client = Thread.currentThread();
        JeiRewired.initialize();
        // Called directly on the client, BROKEN's exception does not stop PLUGIN, and the single
        // entry is the client thread.
        AsyncJeiStart.callOnPlugins("Registering Runtime", List.of(BROKEN, PLUGIN), call);
        assertEquals(List.of(client), threads);
        threads.clear();

        // A loaded level, client recipes and the asyncStart property are all set before begin is
        // tried.
        minecraft.level = new ClientLevel();
        Internal.setClientRecipes(true);
        System.setProperty("jeirewired.asyncStart", "true");
        AsyncJeiStart async = new AsyncJeiStart();
        List<Thread> started = new CopyOnWriteArrayList<>();
        assertTrue(async.begin(starter(started, false)));
        // begin only schedules the start; nothing runs until tick.
        assertEquals(List.of(), started);
        AsyncJeiStart.tick();
        // Stop waits for the pending start, running the plugin calls the worker hands over.
        async.awaitPending();
        // The first run happened off the client thread.
        assertNotSame(client, started.get(0));
        // The PLUGIN call and the queued step both ran on the client: [client, client].
        assertEquals(List.of(client, client), threads);

        started.clear();
        assertTrue(async.begin(starter(started, true)));
        AsyncJeiStart.tick();
        async.awaitPending();
        // Entry 0 is the failed worker run and entry 1 is the rerun on the client thread.
        assertEquals(client, started.get(1));
        // After a failed background start, begin refuses further attempts.
        assertFalse(async.begin(starter(started, false)));
    }

    @Test
    void settingsComeFromTheGameFolderFileAndSystemPropertiesOverrideThem(@TempDir Path game) throws Exception {
        // reset clears the cached config before the game folder points at the empty temp folder.
        reset();
        Minecraft.getInstance().gameDirectory = game.toFile();
        // With no file, asyncStart is true and the default file is written under config/.
        assertTrue(RewiredConfig.asyncStart());
        Path file = game.resolve("config/jeirewired.properties");
        assertTrue(Files.readString(file).contains("asyncStart=true"));

        reset();
        Minecraft.getInstance().gameDirectory = game.toFile();
        Files.writeString(file, "asyncStart=false\n");
        // A value written in the file is read once the cache is cleared.
        assertFalse(RewiredConfig.asyncStart());
        // The system property wins over the file, and "TRUE " is read as true despite its case and
        // trailing space.
        System.setProperty("jeirewired.asyncStart", "TRUE ");
        assertTrue(RewiredConfig.asyncStart());
        System.setProperty("jeirewired.asyncStart", "yes");
        // "yes" is not read as a boolean, so flag falls back to the given default: true with true
        // and false with false.
        assertTrue(RewiredConfig.flag("asyncStart", true));
        assertFalse(RewiredConfig.flag("asyncStart", false));
    }
}
