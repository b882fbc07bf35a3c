/*
 * Warms up client-side classes in the background so they are not loaded on the client thread
 * later. start() joins three root lists and hands them to a CPU work task. That task expands them
 * through ClientClassReferences.plan into a bounded, ordered set of class names, then loads the
 * set at most two at a time. Classes are loaded without running static initializers, except the
 * own-package search roots, which initializeCpuRoot fully initializes. A one-shot flag turns
 * repeat calls into no-ops, and failures at each stage are swallowed so preloading cannot break
 * startup.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.quantified.api.QuantifiedAPI;

public final class ClientClassPreloader {
    /**
     * Class budget for the plan: 384 names, doubled to 768 when the registration roots are
     * included.
     */
    private static final int MAX_PRELOADED_CLASSES = 384;
    /**
     * Roots from JEI's plugin and registration stage, appended last and only when
     * jeirewired.disableRegistrationPreload is not set.
     */
    private static final java.util.List<String> REGISTRATION_TYPES = java.util.List.of(
            "mezz.jei.library.load.PluginLoader",
            "mezz.jei.library.load.registration.IngredientManagerBuilder",
            "mezz.jei.library.load.registration.RecipeRegistration",
            "mezz.jei.library.ingredients.IngredientManager",
            "mezz.jei.library.ingredients.RegisteredIngredients",
            "mezz.jei.library.ingredients.IngredientInfo",
            "mezz.jei.library.ingredients.SimpleIngredientAcceptor",
            "mezz.jei.library.recipes.RecipeManagerInternal",
            "mezz.jei.library.recipes.collect.RecipeMap",
            "mezz.jei.library.recipes.collect.RecipeTypeDataMap",
            "mezz.jei.library.recipes.collect.RecipeTypeData",
            "mezz.jei.library.util.IngredientSupplierHelper",
            "mezz.jei.library.gui.recipes.supplier.builder.IngredientSlotBuilder",
            "mezz.jei.library.gui.recipes.supplier.builder.IngredientSupplierBuilder",
            "mezz.jei.common.ingredients.TypedIngredient",
            "mezz.jei.common.ingredients.itemStacks.TypedItemStack",
            "mezz.jei.common.ingredients.itemStacks.NormalizedTypedItem",
            "mezz.jei.common.ingredients.itemStacks.NormalizedTypedItemStack",
            "mezz.jei.common.ingredients.itemStacks.FullTypedItemStack",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.RecipePostingIndex",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.IngredientSupplierBridge",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.RecipeDistinct");
    /**
     * Set by the first start() that passes the property check and never cleared, so the preload
     * runs at most once.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /**
     * GUI-side roots; these are loaded but never initialized by this class.
     */
    private static final List<String> TYPES = List.of(
            "mezz.jei.gui.startup.JeiGuiStarter",
            "mezz.jei.library.startup.JeiStarter",
            "mezz.jei.gui.startup.OverlayHelper",
            "mezz.jei.gui.startup.GuiConfigData",
            "mezz.jei.gui.ingredients.IngredientFilter",
            "mezz.jei.gui.ingredients.IngredientFilterApi",
            "mezz.jei.gui.ingredients.IngredientListElementFactory",
            "mezz.jei.gui.ingredients.IngredientSorter",
            "mezz.jei.gui.ingredients.IngredientSorterComparators",
            "mezz.jei.gui.ingredients.ListElementInfo",
            "mezz.jei.gui.ingredients.ListElement",
            "mezz.jei.gui.ingredients.DisplayNameUtil",
            "mezz.jei.gui.search.ElementSearch",
            "mezz.jei.gui.search.ElementSearchLowMem",
            "mezz.jei.gui.search.ElementPrefixParser",
            "mezz.jei.gui.search.SearchTokenizer",
            "mezz.jei.gui.search.Token",
            "mezz.jei.gui.filter.FilterTextSource",
            "mezz.jei.gui.overlay.IngredientListOverlay",
            "mezz.jei.gui.overlay.ConfigButton",
            "mezz.jei.gui.overlay.ScreenPropertiesCache",
            "mezz.jei.gui.input.GuiTextFieldFilter",
            "mezz.jei.gui.input.ClientInputHandler",
            "mezz.jei.gui.input.CombinedRecipeFocusSource",
            "mezz.jei.gui.input.GuiContainerWrapper",
            "mezz.jei.gui.input.PinnedTooltipManager");
    /**
     * Own-package search roots. They go first in the list so they claim the budget before the
     * others, and they are the only names initializeCpuRoot will initialize.
     */
    private static final List<String> CPU_TYPES = List.of(
            "org.galderen.jeirewired.neo2612.shared.jeirewired.SearchIndexBuilder",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.DeferredSearchStorage",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.BakedGramSearchStorage",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.LimitedGramSearchStorage",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.SearchIntersection",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.IndexedSearchSnapshot",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.SortedCandidateReuse",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.SortRankLookup",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.TooltipSearchTokens",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.TypedIngredientFilter",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.QapiCpuWork",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.NativeRankOrder",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.SearchDistinct",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.EmptySearchOrder",
            "org.galderen.jeirewired.neo2612.shared.jeirewired.RectangleIntersections");

    private ClientClassPreloader() {
    }

    public static void start() {
        // The property is checked before compareAndSet, so a call made while preloading is
        // disabled leaves the flag unset and a later enabled call can still start.
        if (!Boolean.parseBoolean(System.getProperty("jeirewired.preloadClientClasses", "true"))
                || !STARTED.compareAndSet(false, true)) {
            return;
        }

        ClassLoader loader = ClientClassPreloader.class.getClassLoader();
        boolean profile = Boolean.getBoolean("jeirewired.profileSearch");
        long started = profile ? System.nanoTime() : 0L;
        // Roots are ordered CPU, GUI, then registration. Because plan seeds every root before any
        // dependency, all 63 roots fit within either budget ahead of the discovered classes.
        ArrayList<String> types = new ArrayList<>(CPU_TYPES);
        types.addAll(TYPES);
        boolean registration = !Boolean.getBoolean("jeirewired.disableRegistrationPreload");
        if (registration) {
            types.addAll(REGISTRATION_TYPES);
        }
        int maximum = registration ? MAX_PRELOADED_CLASSES * 2 : MAX_PRELOADED_CLASSES;
        try {
            // Planning reads class bytes, so it runs as submitted CPU work and the caller returns
            // immediately.
            QapiCpuWork.submit("jei-client-class-plan", () -> {
                List<String> plan = ClientClassReferences.plan(types, loader,
                        ClientClassPreloader.class.getPackageName(), maximum);
                AtomicInteger loaded = new AtomicInteger();
                // The mapper finishes its work synchronously and returns an already completed
                // future, so maxParallelism(2) caps concurrent loads at two.
                QuantifiedAPI.parallel("jeirewired", "jei-client-class-preload")
                        .maxParallelism(2)
                        .items(plan)
                        .mapAsync(name -> {
                            // Only a successful load is counted; a CPU root is initialized only
                            // after its class was found.
                            if (load(name, loader)) {
                                loaded.incrementAndGet();
                                if (CPU_TYPES.contains(name)) {
                                    initializeCpuRoot(name, loader);
                                }
                            }
                            return CompletableFuture.completedFuture(Boolean.TRUE);
                        })
                        .discardResults()
                        .thenRun(() -> {
                            if (profile) {
                                LogUtils.getLogger().info(
                                        "JEI client classes preloaded: {}/{} plan={} in {}ms",
                                        loaded.get(), plan.size(), plan.hashCode(),
                                        (System.nanoTime() - started) / 1_000_000L);
                            }
                        })
                        .exceptionally(failure -> null);
            }).exceptionally(failure -> null);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Returns true when the class could be found and defined; initialize=false keeps its static
     * initializer from running here.
     */
    static boolean load(String name, ClassLoader loader) {
        try {
            Class.forName(name, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
            return false;
        }
    }

    /**
     * The membership guard limits initialization to the CPU roots even for direct callers. An
     * exception in a static initializer surfaces as a LinkageError and yields false.
     * SearchDistinct also gets its prewarm call after its class is initialized.
     */
    static boolean initializeCpuRoot(String name, ClassLoader loader) {
        if (!CPU_TYPES.contains(name)) {
            return false;
        }
        try {
            Class.forName(name, true, loader);
            if (name.equals("org.galderen.jeirewired.neo2612.shared.jeirewired.SearchDistinct")) {
                SearchDistinct.prewarm();
            }
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }
}
