/*
 * Loads a bounded set of client-side classes in the background at startup. start builds a root
 * list and hands it to ClientClassReferences.plan, which expands it along constant-pool references
 * inside the JEI packages and this package. It then loads each planned class through
 * QuantifiedAPI.parallel without running its static initializer, except for roots in CPU_TYPES,
 * which initializeCpuRoot also initializes. start acts at most once per process, can be switched
 * off by system property, and swallows failures so that preloading cannot break startup; with
 * profiling on it logs how many classes loaded and how long it took.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.quantified.api.QuantifiedAPI;

public final class ClientClassPreloader {
    /**
     * Name budget for the plan; doubled to 768 when the registration roots are included.
     */
    private static final int MAX_PRELOADED_CLASSES = 384;
    /**
     * Roots for the registration phase, left out when jeirewired.disableRegistrationPreload is
     * true.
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
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.RecipePostingIndex",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.IngredientSupplierBridge",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.RecipeDistinct");
    /**
     * Set by the first start call that passes the property check, so later calls return
     * immediately.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /**
     * Roots always included, placed after CPU_TYPES.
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
     * Roots placed first in the plan, so they survive when the budget cuts the list; only these
     * are initialized as well as loaded.
     */
    private static final List<String> CPU_TYPES = List.of(
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchIndexBuilder",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.DeferredSearchStorage",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.BakedGramSearchStorage",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.LimitedGramSearchStorage",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchIntersection",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.IndexedSearchSnapshot",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.SortedCandidateReuse",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.SortRankLookup",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.TooltipSearchTokens",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.TypedIngredientFilter",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.QapiCpuWork",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.NativeRankOrder",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchDistinct",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.EmptySearchOrder",
        "org.galderen.jeirewired.fabric2612.shared.jeirewired.RectangleIntersections");

    private ClientClassPreloader() {
    }

    public static void start() {
        // Preloading is on unless jeirewired.preloadClientClasses is set to something other than
        // "true", case ignored.
        if (!Boolean.parseBoolean(System.getProperty("jeirewired.preloadClientClasses", "true"))) {
            return;
        }
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        ClassLoader loader = ClientClassPreloader.class.getClassLoader();
        boolean profile = Boolean.getBoolean("jeirewired.profileSearch");
        // The start time is read only when profiling, since only the log line uses it.
        long started = profile ? System.nanoTime() : 0L;
        // Order matters: plan takes roots in list order until the budget is full, so CPU_TYPES
        // come first and REGISTRATION_TYPES last.
        ArrayList<String> types = new ArrayList<>(CPU_TYPES);
        types.addAll(TYPES);
        boolean registration = !Boolean.getBoolean("jeirewired.disableRegistrationPreload");
        if (registration) {
            types.addAll(REGISTRATION_TYPES);
        }
        // With registration on, the budget is 768 names counting roots and discovered references;
        // with it off, 384.
        int maximum = registration ? MAX_PRELOADED_CLASSES * 2 : MAX_PRELOADED_CLASSES;
        try {
            // The plan is built inside the task given to QapiCpuWork.submit rather than in start
            // itself.
            QapiCpuWork.submit("jei-client-class-plan", () -> {
                List<String> plan = ClientClassReferences.plan(
                    types, loader, ClientClassPreloader.class.getPackageName(), maximum);
                // Counts only classes that loaded; plan.size() in the log shows how many were
                // tried.
                AtomicInteger loaded = new AtomicInteger();
                QuantifiedAPI.parallel("jeirewired", "jei-client-class-preload")
                    .maxParallelism(2)
                    .items(plan)
                    .mapAsync(name -> {
                        if (load(name, loader)) {
                            loaded.incrementAndGet();
                            // Only a class that loaded is initialized; a failed load skips it.
                            if (CPU_TYPES.contains(name)) {
                                initializeCpuRoot(name, loader);
                            }
                        }
                        // Each item yields an already completed TRUE and the results are
                        // discarded, so the mapping is kept for its side effects alone.
                        return CompletableFuture.completedFuture(Boolean.TRUE);
                    })
                    .discardResults()
                    .thenRun(() -> {
                        if (profile) {
                            LogUtils.getLogger().info(
                                "JEI client classes preloaded: {}/{} plan={} in {}ms",
                                loaded.get(),
                                plan.size(),
                                plan.hashCode(),
                                (System.nanoTime() - started) / 1_000_000L);
                        }
                    })
                    .exceptionally(failure -> null);
            }).exceptionally(failure -> null);
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    static boolean load(String name, ClassLoader loader) {
        try {
            // Passing false loads the class without running its static initializer.
            Class.forName(name, false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError | SecurityException ignored) {
            // A missing or broken class is counted as not loaded rather than stopping the run.
            return false;
        }
    }

    static boolean initializeCpuRoot(String name, ClassLoader loader) {
        // Limits initialization to the listed roots, whatever name a caller passes.
        if (!CPU_TYPES.contains(name)) {
            return false;
        }
        try {
            // Initialization and prewarm run further code, so runtime exceptions are caught here
            // along with linkage errors.
            Class.forName(name, true, loader);
            // SearchDistinct also gets its prewarm call once its class is initialized.
            if (name.equals("org.galderen.jeirewired.fabric2612.shared.jeirewired.SearchDistinct")) {
                SearchDistinct.prewarm();
            }
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }

}
