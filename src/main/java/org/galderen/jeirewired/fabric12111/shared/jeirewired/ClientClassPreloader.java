/*
 * Loads JEI and package classes ahead of use, at most once per start call sequence and only when a
 * system property allows it. start builds a root list and hands work to QapiCpuWork. That task
 * expands the roots into a bounded plan with ClientClassReferences.plan. It then loads the planned
 * names through QuantifiedAPI with at most two running at once. Only CPU_TYPES roots are
 * initialized, and SearchDistinct is also prewarmed. Every failure is swallowed, and an optional
 * profiling log reports how many classes loaded.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.quantified.api.QuantifiedAPI;

public final class ClientClassPreloader {
    /**
     * Caps the size of the class plan; the cap is doubled when registration roots are included.
     */
    private static final int MAX_PRELOADED_CLASSES = 384;

    /**
     * Appended after CPU_TYPES and TYPES, so their dependencies come later in the breadth-first
     * plan.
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
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.RecipePostingIndex",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.IngredientSupplierBridge",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.RecipeDistinct");

    /**
     * Set by the first start call that passes the property check; later calls return immediately.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();

    /**
     * Roots that are loaded but never initialized.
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
     * The only names that initialize also initializes after loading. They are placed first among
     * the roots.
     */
    private static final List<String> CPU_TYPES = List.of(
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchIndexBuilder",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.DeferredSearchStorage",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.BakedGramSearchStorage",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.LimitedGramSearchStorage",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchIntersection",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.IndexedSearchSnapshot",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.SortedCandidateReuse",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.SortRankLookup",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.TooltipSearchTokens",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.TypedIngredientFilter",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.QapiCpuWork",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.NativeRankOrder",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchDistinct",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.EmptySearchOrder",
            "org.galderen.jeirewired.fabric12111.shared.jeirewired.RectangleIntersections");

    private ClientClassPreloader() {
    }

    public static void start() {
        // Defaults to enabled; any value other than "true", ignoring case, disables preloading.
        // Because the property is checked before compareAndSet, a disabled call leaves STARTED
        // false.
        if (!Boolean.parseBoolean(System.getProperty("jeirewired.preloadClientClasses", "true"))
                || !STARTED.compareAndSet(false, true)) {
            return;
        }
        ClassLoader loader = ClientClassPreloader.class.getClassLoader();
        boolean profile = Boolean.getBoolean("jeirewired.profileSearch");
        // The start time is only recorded when profiling is on.
        long started = profile ? System.nanoTime() : 0L;
        ArrayList<String> types = new ArrayList<>(CPU_TYPES);
        types.addAll(TYPES);
        boolean registration = !Boolean.getBoolean("jeirewired.disableRegistrationPreload");
        if (registration) {
            types.addAll(REGISTRATION_TYPES);
        }
        // Either 384 or 768 classes.
        int maximum = registration ? MAX_PRELOADED_CLASSES * 2 : MAX_PRELOADED_CLASSES;
        try {
            QapiCpuWork.submit("jei-client-class-plan", () -> {
                List<String> plan = ClientClassReferences.plan(
                        types,
                        loader,
                        ClientClassPreloader.class.getPackageName(),
                        maximum);
                // Atomic because mapper tasks may run concurrently and all count into it.
                AtomicInteger loaded = new AtomicInteger();
                QuantifiedAPI.parallel("jeirewired", "jei-client-class-preload")
                        .maxParallelism(2)
                        .items(plan)
                        .mapAsync(name -> {
                            if (load(name, loader)) {
                                loaded.incrementAndGet();
                                // Only CPU roots are initialized; all other names are loaded
                                // without running static initializers.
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
                                        loaded.get(),
                                        plan.size(),
                                        plan.hashCode(),
                                        (System.nanoTime() - started) / 1_000_000L);
                            }
                        })
                        .exceptionally(failure -> null);
            }).exceptionally(failure -> null);
        } catch (RuntimeException | LinkageError ignored) {
            // Preloading is best-effort.
        }
    }

    /**
     * Loads without initializing, and returns false for a class that is missing, fails to link or
     * is refused.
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
     * Does nothing and returns false for names outside CPU_TYPES. Otherwise it runs the class's
     * static initializer.
     */
    static boolean initializeCpuRoot(String name, ClassLoader loader) {
        if (!CPU_TYPES.contains(name)) {
            return false;
        }
        try {
            Class.forName(name, true, loader);
            // SearchDistinct also gets an explicit prewarm after initialization.
            if (name.equals("org.galderen.jeirewired.fabric12111.shared.jeirewired.SearchDistinct")) {
                SearchDistinct.prewarm();
            }
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }
}
