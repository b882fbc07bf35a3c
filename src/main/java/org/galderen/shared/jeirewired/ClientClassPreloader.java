/*
 * Starts a one-time background warm-up of client classes so that later first use does less class
 * loading. Three name lists are combined into roots and passed to ClientClassReferences.plan with
 * a budget. Each planned class is then loaded without running static initializers, at most two at
 * a time. Only CPU_TYPES entries also get initialized. Any failure is swallowed, and with
 * profiling on, the count and elapsed time are logged.
 */
package org.galderen.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.quantified.api.QuantifiedAPI;

public final class ClientClassPreloader {
    /**
     * Class budget used when registration preloading is turned off; otherwise start() raises it to
     * 768.
     */
    private static final int MAX_PRELOADED_CLASSES = 384;
    /**
     * Roots appended last, after CPU_TYPES and TYPES, and only unless the
     * jeirewired.disableRegistrationPreload property is "true".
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
            "org.galderen.shared.jeirewired.RecipePostingIndex",
            "org.galderen.shared.jeirewired.IngredientSupplierBridge",
            "org.galderen.shared.jeirewired.RecipeDistinct"
    );
    /**
     * Set once by the first enabled call to start(). Later calls, concurrent ones included, return
     * without work. A call made while the property disables preloading leaves it unset.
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
            "mezz.jei.gui.input.PinnedTooltipManager"
    );

    /**
     * The only roots that initializeCpuRoot will initialize. They go first in the root list, so
     * they are planned and scanned before the rest.
     */
    private static final List<String> CPU_TYPES = List.of(
            "org.galderen.shared.jeirewired.SearchIndexBuilder",
            "org.galderen.shared.jeirewired.DeferredSearchStorage",
            "org.galderen.shared.jeirewired.BakedGramSearchStorage",
            "org.galderen.shared.jeirewired.LimitedGramSearchStorage",
            "org.galderen.shared.jeirewired.SearchIntersection",
            "org.galderen.shared.jeirewired.IndexedSearchSnapshot",
            "org.galderen.shared.jeirewired.SortedCandidateReuse",
            "org.galderen.shared.jeirewired.SortRankLookup",
            "org.galderen.shared.jeirewired.TooltipSearchTokens",
            "org.galderen.shared.jeirewired.TypedIngredientFilter",
            "org.galderen.shared.jeirewired.QapiCpuWork",
            "org.galderen.shared.jeirewired.NativeRankOrder",
            "org.galderen.shared.jeirewired.SearchDistinct",
            "org.galderen.shared.jeirewired.EmptySearchOrder",
            "org.galderen.shared.jeirewired.RectangleIntersections"
    );

    private ClientClassPreloader() {
    }

    public static void start() {
        // A missing property counts as "true". The property is checked before the compare-and-set,
        // so a disabled call never consumes the one-time start.
        if (!Boolean.parseBoolean(System.getProperty("jeirewired.preloadClientClasses", "true"))
                || !STARTED.compareAndSet(false, true)) {
            return;
        }
        ClassLoader loader = ClientClassPreloader.class.getClassLoader();
        boolean profile = Boolean.getBoolean("jeirewired.profileSearch");
        // Only read by the profiling log, so the clock is read only when profiling is on.
        long started = profile ? System.nanoTime() : 0L;
        // Root order is CPU, GUI, then registration: 15 + 26 + 22 = 63 names. That fits under
        // either budget, so the budget only limits the dependencies the plan discovers.
        ArrayList<String> types = new ArrayList<>(CPU_TYPES);
        types.addAll(TYPES);
        boolean registration = !Boolean.getBoolean("jeirewired.disableRegistrationPreload");
        if (registration) {
            types.addAll(REGISTRATION_TYPES);
        }
        int maximum = registration ? 768 : MAX_PRELOADED_CLASSES;
        try {
            // Scanning class files for the plan happens inside this submitted task rather than on
            // the caller's thread.
            QapiCpuWork.submit("jei-client-class-plan", () -> {
                List<String> plan = ClientClassReferences.plan(
                        types, loader, ClientClassPreloader.class.getPackageName(), maximum);
                // Atomic because up to two parallel workers may count loads at once.
                AtomicInteger loaded = new AtomicInteger();
                QuantifiedAPI.parallel("jeirewired", "jei-client-class-preload")
                        .maxParallelism(2)
                        .items(plan)
                        .mapAsync(name -> {
                            if (load(name, loader)) {
                                loaded.incrementAndGet();
                                // A name must first load without initialization; only then is
                                // initialization attempted, and only for CPU_TYPES.
                                if (CPU_TYPES.contains(name)) {
                                    initializeCpuRoot(name, loader);
                                }
                            }
                            return CompletableFuture.completedFuture(Boolean.TRUE);
                        })
                        .discardResults()
                        .thenRun(() -> {
                            if (profile) {
                                // The plan's hashCode depends on its names and their order, so two
                                // runs with the same logged hash very likely built the same plan.
                                LogUtils.getLogger().info("JEI client classes preloaded: {}/{} plan={} in {}ms",
                                        loaded.get(), plan.size(), plan.hashCode(),
                                        (System.nanoTime() - started) / 1_000_000L);
                            }
                        })
                        .exceptionally(failure -> null);
            }).exceptionally(failure -> null);
        } catch (RuntimeException | LinkageError ignored) {
            // Preloading is optional; failures are ignored.
        }
    }

    /**
     * Passes false so static initializers do not run. Returns false instead of throwing when the
     * class is missing or fails to link.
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
     * Returns false for names outside CPU_TYPES. Otherwise it runs the class's static initializer,
     * and for SearchDistinct also calls prewarm. Any RuntimeException or LinkageError from either
     * step yields false.
     */
    static boolean initializeCpuRoot(String name, ClassLoader loader) {
        if (!CPU_TYPES.contains(name)) {
            return false;
        }
        try {
            Class.forName(name, true, loader);
            if (name.equals("org.galderen.shared.jeirewired.SearchDistinct")) {
                SearchDistinct.prewarm();
            }
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }
}
