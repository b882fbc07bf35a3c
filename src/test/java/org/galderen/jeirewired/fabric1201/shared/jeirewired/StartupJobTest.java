/*
 * Tests AsyncJeiStart, which runs a JEI starter on a worker thread while callOnPlugins moves each
 * plugin phase back to the client thread, and RewiredConfig's asyncStart setting. Each start test
 * first sets a client level, client recipes and the asyncStart property, then calls begin, tick
 * and awaitPending in that order. A start that fails on the worker is stopped, abandoned and run
 * again on the client, and after that begin declines for the rest of the session. The AfterEach
 * clears that session flag by reflection so the next test can start on a worker again. The config
 * test checks that the settings file is created in the game folder and that the system property
 * takes precedence over it.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.galderen.jeirewired.fabric1201.mixin.PluginCallerMixin;
import org.galderen.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupJobTest {
    @AfterEach
    void clear() throws ReflectiveOperationException {
        System.clearProperty("jeirewired.asyncStart");
        Field off = AsyncJeiStart.class.getDeclaredField("offForSession");
        off.setAccessible(true);
        // offForSession is a private static boolean, so it is set with a null instance.
        off.setBoolean(null, false);
    }

    /** Starts as JeiStarterMixin does: its plugin phase goes through AsyncJeiStart.callOnPlugins. */
    private static AsyncJeiStart.Starter starter(List<Thread> starts, List<Thread> phases, boolean failOnWorker) {
        // Each start records its own thread, then runs one plugin through callOnPlugins and
        // records the thread of that phase callback.
        return new AsyncJeiStart.Starter() {
            @Override
            public void start() {
                starts.add(Thread.currentThread());
                // It throws only when onWorker is true, so the retry on the client thread succeeds
                // and the test sees exactly two starts.
                if (failOnWorker && AsyncJeiStart.onWorker()) {
                    throw new IllegalStateException("plugin failed");
                }
                IModPlugin plugin = () -> null;
                // A single plugin gives exactly one phase entry for each start that reaches this
                // line.
                AsyncJeiStart.callOnPlugins("Registering Runtime", List.of(plugin), p -> phases.add(Thread.currentThread()));
            }

            @Override
            public void stop() {
            }

            @Override
            public void abandon() {
            }
        };
    }

    @Test
    void jeiStartsOnAWorkerWithClientPhasesOnTheClientThreadAndAFailureRetriesThereForTheSession() {
        Minecraft minecraft = Minecraft.getInstance();
        Thread client = Thread.currentThread();
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.3.4");
        // A level is set because begin returns false without one, as BackgroundStartTest shows; it
        // is cleared again at the end of the test.
        minecraft.field_1687 = new ClientLevel();
        Internal.setClientRecipes(true);
        System.setProperty("jeirewired.asyncStart", "true");
        List<Thread> starts = new CopyOnWriteArrayList<>();
        List<Thread> phases = new CopyOnWriteArrayList<>();
        AsyncJeiStart async = new AsyncJeiStart();

        // begin only schedules the start. tick hands it to the worker, and awaitPending blocks
        // until it is done, so the assertions below see the whole run.
        assertTrue(async.begin(starter(starts, phases, false)));
        AsyncJeiStart.tick();
        async.awaitPending();
        // The start itself ran off the client thread, yet its one phase callback ran on the client
        // thread.
        assertNotSame(client, starts.get(0));
        assertEquals(List.of(client), phases);

        starts.clear();
        phases.clear();
        assertTrue(async.begin(starter(starts, phases, true)));
        AsyncJeiStart.tick();
        async.awaitPending();
        // Two starts: index 0 on the worker, which threw before reaching callOnPlugins, and index
        // 1 on the client thread.
        assertEquals(2, starts.size());
        assertSame(client, starts.get(1));
        // Only the client retry reached callOnPlugins, so there is a single phase entry and it is
        // on the client thread.
        assertEquals(List.of(client), phases);
        // After a failure, begin refuses an asynchronous start even for a starter that would
        // succeed.
        assertFalse(async.begin(starter(starts, phases, false)));
        minecraft.field_1687 = null;
    }

    @Test
    void aPluginThatThrowsOnTheWorkerStopsAbandonsAndStartsAgainOnTheClient() throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.getInstance();
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.3.4");
        minecraft.field_1687 = new ClientLevel();
        Internal.setClientRecipes(true);
        System.setProperty("jeirewired.asyncStart", "true");
        // The mixin's private wrapper is called reflectively, so the test wraps the consumer the
        // same way the mixin does.
        Method watch = PluginCallerMixin.class.getDeclaredMethod("jeirewired$watchPluginErrors", Consumer.class);
        watch.setAccessible(true);
        List<String> calls = new CopyOnWriteArrayList<>();
        // Each call is tagged @client or @worker according to minecraft.method_18854().
        Consumer<String> log = name -> calls.add(name + (minecraft.method_18854() ? "@client" : "@worker"));
        AsyncJeiStart.Starter starter = new AsyncJeiStart.Starter() {
            @Override
            @SuppressWarnings("unchecked")
            public void start() {
                try {
                    // As PluginCallerMixin wraps the call at the head of PluginCaller.callOnPlugins.
                    Consumer<IModPlugin> bad = (Consumer<IModPlugin>) watch.invoke(null, (Consumer<IModPlugin>) p -> {
                        throw new IllegalStateException("bad");
                    });
                    AsyncJeiStart.callOnPlugins("Registering recipes", List.of(new VanillaPlugin()), bad);
                } catch (ReflectiveOperationException e) {
                    // A reflection failure is turned into a test failure instead of being passed
                    // to AsyncJeiStart as a plugin error.
                    throw new AssertionError(e);
                }
                log.accept("start");
            }

            @Override
            public void stop() {
                log.accept("stop");
            }

            @Override
            public void abandon() {
                log.accept("abandon");
            }
        };
        AsyncJeiStart async = new AsyncJeiStart();

        assertTrue(async.begin(starter));
        AsyncJeiStart.tick();
        async.awaitPending();
        minecraft.field_1687 = null;

        // The expected order is: the worker start finishes, then stop and abandon run on the
        // client, then a fresh start runs there.
        assertEquals(List.of("start@worker", "stop@client", "abandon@client", "start@client"), calls);
    }

    @Test
    void settingsComeFromTheGameFolderAndSystemPropertiesWin(@TempDir Path gameFolder) throws IOException, ReflectiveOperationException {
        Minecraft minecraft = Minecraft.getInstance();
        File previous = minecraft.field_1697;
        // loaded is the static, already parsed config. Setting it to null makes the next
        // asyncStart call read the file again.
        Field loaded = RewiredConfig.class.getDeclaredField("loaded");
        loaded.setAccessible(true);
        // The game folder points at a temporary directory, so the settings file is created there
        // and not in the real game folder.
        minecraft.field_1697 = gameFolder.toFile();
        try {
            loaded.set(null, null);
            Path file = gameFolder.resolve("config").resolve("jeirewired.properties");
            // With no file present the default is true, and the call writes the file with that
            // default.
            assertTrue(RewiredConfig.asyncStart());
            assertTrue(Files.readString(file).contains("asyncStart=true"));

            // Surrounding spaces and the capital F still read as false, so file values are trimmed
            // and compared without case.
            Files.writeString(file, "asyncStart = False \n");
            loaded.set(null, null);
            assertFalse(RewiredConfig.asyncStart());
            System.setProperty("jeirewired.asyncStart", "TRUE");
            // The system property takes precedence over the file's false, and "TRUE" is accepted
            // regardless of case.
            assertTrue(RewiredConfig.asyncStart());
            System.setProperty("jeirewired.asyncStart", "maybe");
            // An unrecognised value such as "maybe" still gives true and does not fall back to the
            // file's false.
            assertTrue(RewiredConfig.asyncStart());
        } finally {
            // The game folder and the cached config are restored even when an assertion fails, so
            // later tests see the original folder.
            minecraft.field_1697 = previous;
            loaded.set(null, null);
        }
    }
}
