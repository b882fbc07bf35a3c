/*
 * Loads a planned set of client classes in the background once per run, so later use finds them
 * already loaded. The plan starts from up to three root lists, grows through class references read
 * from bytecode, and is capped in size. Loading then runs through a parallel helper limited to two
 * concurrent tasks. Roots from the CPU list are also initialized, and one of them gets an extra
 * prewarm call. Every failure along the way is swallowed, so start does not throw and a class that
 * cannot be loaded is skipped. System properties can turn preloading off, leave out the
 * registration roots, or add a timing log line.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.quantified.api.QuantifiedAPI;

public final class ClientClassPreloader {
    /**
     * Plan cap used when the registration roots are left out, while with them start allows 768.
     */
    private static final int MAX_PRELOADED_CLASSES = 384;
    /**
     * Roots added last, and only when the registration preload is not disabled.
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
            "org.galderen.jeirewired.fabric263.shared.jeirewired.RecipePostingIndex",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.IngredientSupplierBridge",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.RecipeDistinct");

    /**
     * Guards start so that only the first enabled call submits the work.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /**
     * GUI roots, placed after the CPU roots in the plan.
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
     * Placed first so they claim plan slots before the cap is reached. Names in this list are also
     * initialized once loaded.
     */
    private static final List<String> CPU_TYPES = List.of(
            "org.galderen.jeirewired.fabric263.shared.jeirewired.SearchIndexBuilder",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.DeferredSearchStorage",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.BakedGramSearchStorage",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.LimitedGramSearchStorage",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.SearchIntersection",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.IndexedSearchSnapshot",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.SortedCandidateReuse",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.SortRankLookup",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.TooltipSearchTokens",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.TypedIngredientFilter",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.QapiCpuWork",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.NativeRankOrder",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.SearchDistinct",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.EmptySearchOrder",
            "org.galderen.jeirewired.fabric263.shared.jeirewired.RectangleIntersections");

    private ClientClassPreloader() {
    }

    public static void start() {
        // Preloading stays on unless the property holds something other than "true", compared
        // ignoring case. In that case STARTED is untouched.
        if (!Boolean.parseBoolean(System.getProperty("jeirewired.preloadClientClasses", "true"))) {
            return;
        }
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        ClassLoader loader = ClientClassPreloader.class.getClassLoader();
        boolean profile = Boolean.getBoolean("jeirewired.profileSearch");
        long started = profile ? System.nanoTime() : 0L;
        // Root order matters because the plan stops at the cap: CPU roots first, then GUI, then
        // registration.
        ArrayList<String> types = new ArrayList<>(CPU_TYPES);
        types.addAll(TYPES);
        boolean registration = !Boolean.getBoolean("jeirewired.disableRegistrationPreload");
        if (registration) {
            types.addAll(REGISTRATION_TYPES);
        }
        int maximum = registration ? 768 : MAX_PRELOADED_CLASSES;
        try {
            QapiCpuWork.submit("jei-client-class-plan", () -> {
                // The plan is built inside the submitted task, not in start itself, so reading
                // class files does not happen on the caller's path.
                List<String> plan = ClientClassReferences.plan(types, loader, ClientClassPreloader.class.getPackageName(), maximum);
                AtomicInteger loaded = new AtomicInteger();
                QuantifiedAPI.parallel("jeirewired", "jei-client-class-preload")
                    .maxParallelism(2)
                    .items(plan)
                    .mapAsync(name -> {
                        // Only successful loads are counted, and only those are passed on for
                        // initialization.
                        if (load(name, loader)) {
                            loaded.incrementAndGet();
                            if (CPU_TYPES.contains(name)) {
                                initializeCpuRoot(name, loader);
                            }
                        }
                        // Each item completes immediately, and the value is dropped by
                        // discardResults.
                        return CompletableFuture.completedFuture(Boolean.TRUE);
                    })
                    .discardResults()
                    .thenRun(() -> {
                        if (profile) {
                            // Logs loaded count, plan size, the plan's hash code and elapsed
                            // milliseconds. Equal plans give equal hashes, so runs can be
                            // compared.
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

    /**
     * Loads without running static initializers. Returns false for a missing or unlinkable class
     * or a denied lookup.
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
     * Returns false for names outside the CPU list, or when initialization fails, including an
     * exception from a static initializer, which arrives as a LinkageError.
     */
    static boolean initializeCpuRoot(String name, ClassLoader loader) {
        if (!CPU_TYPES.contains(name)) {
            return false;
        }
        try {
            Class.forName(name, true, loader);
            // SearchDistinct also gets its prewarm call after initialization.
            if (name.equals("org.galderen.jeirewired.fabric263.shared.jeirewired.SearchDistinct")) {
                SearchDistinct.prewarm();
            }
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }
}
