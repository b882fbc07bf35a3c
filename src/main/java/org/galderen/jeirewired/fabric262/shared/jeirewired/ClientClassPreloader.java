/*
 * Loads JEI classes and this package's client classes in the background, so their loading cost is
 * paid before they are first used. start runs at most once. On a CPU work task it asks
 * ClientClassReferences for a bounded plan that reaches outward from the root lists. It then loads
 * every planned class without initializing it, two items in parallel, and fully initializes only
 * the roots in CPU_TYPES. Failures are swallowed, so a missing or broken class only lowers the
 * loaded count in the optional profiling log.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.quantified.api.QuantifiedAPI;

public final class ClientClassPreloader {
    /**
     * Class budget for the dependency plan when registration roots are skipped; including them
     * doubles it to 768.
     */
    private static final int MAX_PRELOADED_CLASSES = 384;
    /**
     * Roots added only when jeirewired.disableRegistrationPreload is not set to true.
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
            "org.galderen.jeirewired.fabric262.shared.jeirewired.RecipePostingIndex",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.IngredientSupplierBridge",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.RecipeDistinct");
    /**
     * Guards start so that repeated calls never submit a second preload.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /**
     * Roots always added after CPU_TYPES and before the registration roots.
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
     * These roots go first and are the only names initializeCpuRoot will initialize, which runs
     * their static initializers ahead of use.
     */
    private static final List<String> CPU_TYPES = List.of(
            "org.galderen.jeirewired.fabric262.shared.jeirewired.SearchIndexBuilder",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.DeferredSearchStorage",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.BakedGramSearchStorage",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.LimitedGramSearchStorage",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.SearchIntersection",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.IndexedSearchSnapshot",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.SortedCandidateReuse",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.SortRankLookup",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.TooltipSearchTokens",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.TypedIngredientFilter",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.QapiCpuWork",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.NativeRankOrder",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.SearchDistinct",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.EmptySearchOrder",
            "org.galderen.jeirewired.fabric262.shared.jeirewired.RectangleIntersections");

    private ClientClassPreloader() {
    }

    public static void start() {
        // Preloading is on unless jeirewired.preloadClientClasses is set to something other than
        // true. The flag is checked before the compare-and-set, so a disabled call does not use up
        // the single start.
        if (!Boolean.parseBoolean(System.getProperty("jeirewired.preloadClientClasses", "true"))
                || !STARTED.compareAndSet(false, true)) {
            return;
        }
        ClassLoader loader = ClientClassPreloader.class.getClassLoader();
        boolean profile = Boolean.getBoolean("jeirewired.profileSearch");
        // The start time is read only when profiling, since only the completion log uses it.
        long started = profile ? System.nanoTime() : 0L;
        // Order matters because the planner keeps roots in list order and stops adding at the
        // budget, so earlier lists survive a tight budget. With 15 CPU, 26 GUI and 22 registration
        // roots, all 63 roots fit within either budget.
        ArrayList<String> types = new ArrayList<>(CPU_TYPES);
        types.addAll(TYPES);
        boolean registration = !Boolean.getBoolean("jeirewired.disableRegistrationPreload");
        if (registration) {
            types.addAll(REGISTRATION_TYPES);
        }
        int maximum = registration ? MAX_PRELOADED_CLASSES * 2 : MAX_PRELOADED_CLASSES;
        try {
            // Planning reads class files, so it also runs off the calling thread.
            QapiCpuWork.submit("jei-client-class-plan", () -> {
                List<String> plan = ClientClassReferences.plan(
                        types,
                        loader,
                        ClientClassPreloader.class.getPackageName(),
                        maximum);
                AtomicInteger loaded = new AtomicInteger();
                // Each item is loaded inside mapAsync, which returns an already completed future,
                // and maxParallelism(2) caps how many items run at once.
                QuantifiedAPI.parallel("jeirewired", "jei-client-class-preload").maxParallelism(2)
                        .items(plan)
                        .mapAsync(name -> {
                            if (load(name, loader)) {
                                loaded.incrementAndGet();
                                // Only roots that loaded are initialized; classes reached through
                                // references are loaded but never initialized here.
                                if (CPU_TYPES.contains(name)) {
                                    initializeCpuRoot(name, loader);
                                }
                            }
                            return CompletableFuture.completedFuture(Boolean.TRUE);
                        })
                        .discardResults()
                        .thenRun(() -> {
                            if (profile) {
                                LogUtils.getLogger()
                                        .info("JEI client classes preloaded: {}/{} plan={} in {}ms",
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
     * Loads the class without running its static initializers; a name that cannot be found or
     * loaded yields false instead of an exception.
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
     * Runs static initialization for a CPU root. It returns false for any other name or when
     * initialization throws, and it also calls prewarm for SearchDistinct.
     */
    static boolean initializeCpuRoot(String name, ClassLoader loader) {
        if (!CPU_TYPES.contains(name)) {
            return false;
        }
        try {
            Class.forName(name, true, loader);
            if (name.equals("org.galderen.jeirewired.fabric262.shared.jeirewired.SearchDistinct")) {
                SearchDistinct.prewarm();
            }
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }
}
