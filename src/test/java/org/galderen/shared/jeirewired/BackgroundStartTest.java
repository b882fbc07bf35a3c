/*
 * Tests AsyncJeiStart. begin schedules a starter, tick moves it onto a worker thread, and
 * callOnPlugins runs each plugin callback on the client thread. awaitPending waits for the start
 * while serving those callbacks. When a plugin throws on the worker, the start is stopped and
 * abandoned and then run again on the client. The retry rule for client-thread failures is checked
 * directly, and after each test the property, client level, client recipes flag and offForSession
 * are reset.
 */
package org.galderen.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;
import mezz.jei.library.plugins.vanilla.VanillaPlugin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;

import org.galderen.jeirewired.JeiRewired;
import org.galderen.jeirewired.mixin.PluginCallerMixin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BackgroundStartTest {
    @AfterEach
    void clear() throws ReflectiveOperationException {
        System.clearProperty("jeirewired.asyncStart");
        // Each test sets a level in this field, so it is cleared here.
        Minecraft.getInstance().f_91073_ = null;
        Internal.setClientRecipes(false);
        // offForSession is private and static, so reflection resets it for the next test.
        Field off = AsyncJeiStart.class.getDeclaredField("offForSession");
        off.setAccessible(true);
        off.setBoolean(null, false);
    }

    private static IModPlugin plugin(String name) {
        // The lambda supplies only the plugin uid, which the test reads for the plugin's name.
        return () -> ResourceLocation.fromNamespaceAndPath("test", name);
    }

    @Test
    void startRunsOnAWorkerItsPluginPhasesOnTheClientAndStopWaitsForIt() {
        Minecraft minecraft = Minecraft.getInstance();
        JeiRewired.initialize();
        minecraft.f_91073_ = new ClientLevel();
        Internal.setClientRecipes(true);
        System.setProperty("jeirewired.asyncStart", "true");
        // Synchronized because both the worker and the client thread add entries.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        AtomicReference<Thread> startThread = new AtomicReference<>();
        List<IModPlugin> plugins = List.of(plugin("a"), plugin("broken"), plugin("b"));
        AsyncJeiStart.Starter starter = new AsyncJeiStart.Starter() {
            @Override
            public void start() {
                startThread.set(Thread.currentThread());
                AsyncJeiStart.callOnPlugins("Registering recipes", plugins, p -> {
                    // The broken plugin throws, but the expected calls show the other plugins and
                    // the start still go on.
                    if (p.getPluginUid().getPath().equals("broken")) throw new IllegalStateException("broken plugin");
                    // The suffix records whether m_18695_ reported the client thread at the time
                    // of the call.
                    calls.add(p.getPluginUid().getPath() + (minecraft.m_18695_() ? "@client" : "@worker"));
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

        // begin accepts the starter but runs nothing yet, so no start thread has been recorded.
        assertTrue(async.begin(starter));
        assertNull(startThread.get());
        // tick hands the pending start to a worker.
        AsyncJeiStart.tick();
        // As JEI's stop does through JeiStarterMixin: waits for the pending start, serving its
        // plugin callbacks on the client thread meanwhile.
        async.awaitPending();
        // Runs any client tasks still queued after the wait.
        minecraft.runAllTasks();

        assertNotSame(Thread.currentThread(), startThread.get());
        // a and b ran on the client, the broken plugin is left out, and the start finished.
        assertEquals(List.of("a@client", "b@client", "started"), calls);
    }

    @Test
    void aPluginThatThrowsOnTheWorkerStopsAbandonsAndStartsAgainOnTheClient() throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.getInstance();
        JeiRewired.initialize();
        minecraft.f_91073_ = new ClientLevel();
        Internal.setClientRecipes(true);
        System.setProperty("jeirewired.asyncStart", "true");
        // The private static wrapper from the mixin is called by reflection, as the mixin would
        // call it.
        Method watch = PluginCallerMixin.class.getDeclaredMethod("jeirewired$watchPluginErrors", Consumer.class);
        watch.setAccessible(true);
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        Consumer<String> log = name -> calls.add(name + (minecraft.m_18695_() ? "@client" : "@worker"));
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
        minecraft.runAllTasks();

        // The worker's start still runs to its end; the error caught by the wrapper then leads to
        // stop and abandon on the client, followed by a new start on the client thread.
        assertEquals(List.of("start@worker", "stop@client", "abandon@client", "start@client"), calls);
    }

    @Test
    void failedClientStartsAreRetriedThreeTimesButNeverAfterALinkageError() {
        // A failure on attempt 3 is retried, but a failure on attempt 4 is not.
        assertTrue(AsyncJeiStart.shouldRetryClientThreadFailure(new IllegalStateException(), 3));
        assertFalse(AsyncJeiStart.shouldRetryClientThreadFailure(new IllegalStateException(), 4));
        // NoClassDefFoundError is a LinkageError, and it is not retried even on the first attempt.
        assertFalse(AsyncJeiStart.shouldRetryClientThreadFailure(new NoClassDefFoundError(), 1));
    }
}
