/*
 * Warms the JVM's class cache for JEI and this package's client classes, so that first real use
 * avoids most of the class-loading cost. start() puts the root names in this order: CPU_TYPES,
 * then TYPES, then REGISTRATION_TYPES unless that group is disabled. It submits one task that
 * expands these roots into a bounded plan through ClientClassReferences.plan. That task then loads
 * each planned name through a QuantifiedAPI parallel pipeline capped at parallelism 2. Only names
 * listed in CPU_TYPES are also initialized; the rest are loaded without running static
 * initializers. Every failure is swallowed, so preloading can only save time and never stops
 * startup.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.quantified.api.QuantifiedAPI;

public final class ClientClassPreloader {
    /**
     * Class budget for the plan: 384 without the registration roots and doubled to 768 with them.
     */
    private static final int MAX_PRELOADED_CLASSES = 384;
    /**
     * Registration-phase roots, added last and only when jeirewired.disableRegistrationPreload is
     * not set.
     */
    private static final List<String> REGISTRATION_TYPES = List.of(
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
            "org.galderen.jeirewired.neo12111.shared.jeirewired.RecipePostingIndex",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.IngredientSupplierBridge",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.RecipeDistinct");
    /**
     * Set by the first enabled call to start(), so the preload runs at most once.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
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
     * Listed first so these roots claim budget slots first; only these names get initialized after
     * loading.
     */
    private static final List<String> CPU_TYPES = List.of(
            "org.galderen.jeirewired.neo12111.shared.jeirewired.SearchIndexBuilder",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.DeferredSearchStorage",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.BakedGramSearchStorage",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.LimitedGramSearchStorage",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.SearchIntersection",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.IndexedSearchSnapshot",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.SortedCandidateReuse",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.SortRankLookup",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.TooltipSearchTokens",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.TypedIngredientFilter",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.QapiCpuWork",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.NativeRankOrder",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.SearchDistinct",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.EmptySearchOrder",
            "org.galderen.jeirewired.neo12111.shared.jeirewired.RectangleIntersections");

    private ClientClassPreloader() {
    }

    public static void start() {
        // parseBoolean treats anything other than "true" (any case) as disabled. The property is
        // checked before the compareAndSet, so a disabled call does not use up STARTED.
        if (!Boolean.parseBoolean(System.getProperty("jeirewired.preloadClientClasses", "true"))
                || !STARTED.compareAndSet(false, true)) {
            return;
        }
        // The same loader both supplies bytecode for the dependency scan and loads the classes, so
        // names resolve as they would for this package.
        ClassLoader loader = ClientClassPreloader.class.getClassLoader();
        boolean profile = Boolean.getBoolean("jeirewired.profileSearch");
        long started = profile ? System.nanoTime() : 0L;
        // Roots total 41, or 63 with registration, well under either budget. Any extra slots go to
        // dependencies found by the scan.
        var types = new ArrayList<>(CPU_TYPES);
        types.addAll(TYPES);
        boolean registration = !Boolean.getBoolean("jeirewired.disableRegistrationPreload");
        if (registration) {
            types.addAll(REGISTRATION_TYPES);
        }
        int maximum = registration ? MAX_PRELOADED_CLASSES * 2 : MAX_PRELOADED_CLASSES;
        try {
            // The dependency scan runs inside the submitted task, not on the thread that calls
            // start().
            QapiCpuWork.submit("jei-client-class-plan", () -> {
                // This class's package is passed so the scan keeps references to JEI and to this
                // package.
                List<String> plan = ClientClassReferences.plan(
                        types, loader, ClientClassPreloader.class.getPackageName(), maximum);
                // Atomic because the mapping callback runs inside the parallel pipeline.
                var loaded = new AtomicInteger();
                QuantifiedAPI.parallel("jeirewired", "jei-client-class-preload")
                        .maxParallelism(2)
                        .items(plan)
                        .mapAsync(name -> {
                            // Each item completes with TRUE whether or not loading worked, so one
                            // missing class does not fail the batch.
                            if (load(name, loader)) {
                                loaded.incrementAndGet();
                                // Only planned names that are themselves CPU roots get
                                // initialized; dependencies found by the scan stay uninitialized.
                                if (CPU_TYPES.contains(name)) {
                                    initializeCpuRoot(name, loader);
                                }
                            }
                            return CompletableFuture.completedFuture(Boolean.TRUE);
                        })
                        .discardResults()
                        .thenRun(() -> {
                            // plan.hashCode identifies the planned name list so runs can be
                            // compared. Elapsed time uses integer division, so 12_345_678 ns logs
                            // as 12ms.
                            if (profile) {
                                LogUtils.getLogger().info(
                                        "JEI client classes preloaded: {}/{} plan={} in {}ms",
                                        loaded.get(), plan.size(), plan.hashCode(),
                                        (System.nanoTime() - started) / 1_000_000L);
                            }
                        }).exceptionally(failure -> null);
            }).exceptionally(failure -> null);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Passing false to forName loads the class without running its static initializer. Returns
     * false on a missing class, a linkage failure or a security refusal.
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
     * Rechecks membership, so names outside CPU_TYPES return false without touching the loader. A
     * failing static initializer raises ExceptionInInitializerError, which is a LinkageError and
     * so yields false. SearchDistinct also runs prewarm; any RuntimeException from that call is
     * absorbed the same way.
     */
    static boolean initializeCpuRoot(String name, ClassLoader loader) {
        if (!CPU_TYPES.contains(name)) {
            return false;
        }
        try {
            Class.forName(name, true, loader);
            if (name.equals("org.galderen.jeirewired.neo12111.shared.jeirewired.SearchDistinct")) SearchDistinct.prewarm();
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }
}
