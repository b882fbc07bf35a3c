/*
 * Warms the class loader ahead of first use by loading a fixed set of JEI and in-package types as
 * background work. start runs its body at most once: it merges the root lists, has
 * ClientClassReferences expand them into a bounded plan by following class-file references, then
 * loads that plan through a QuantifiedAPI parallel pipeline capped at two. Every plan entry is
 * loaded without running static initializers, except CPU_TYPES roots, which are then initialized
 * as well. Every failure, from a missing class to a failed pipeline, is swallowed, so preloading
 * can only fail quietly and never interrupts startup.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.quantified.api.QuantifiedAPI;

public final class ClientClassPreloader {
    /**
     * Class budget for the plan, roots included; it is doubled to 768 when registration roots are
     * added.
     */
    private static final int MAX_PRELOADED_CLASSES = 384;
    /**
     * Registration-phase roots, appended after CPU_TYPES and TYPES unless the
     * jeirewired.disableRegistrationPreload property is true.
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
            "org.galderen.jeirewired.neo1211.shared.jeirewired.RecipePostingIndex",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.IngredientSupplierBridge",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.RecipeDistinct");
    /**
     * Flipped by the first call that reaches the compare-and-set, so later calls return without
     * doing anything.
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
     * These roots go first in the plan and are the only names that initializeCpuRoot will
     * initialize.
     */
    private static final List<String> CPU_TYPES = List.of(
            "org.galderen.jeirewired.neo1211.shared.jeirewired.SearchIndexBuilder",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.DeferredSearchStorage",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.BakedGramSearchStorage",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.LimitedGramSearchStorage",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.SearchIntersection",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.IndexedSearchSnapshot",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.SortedCandidateReuse",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.SortRankLookup",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.TooltipSearchTokens",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.TypedIngredientFilter",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.QapiCpuWork",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.NativeRankOrder",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.SearchDistinct",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.EmptySearchOrder",
            "org.galderen.jeirewired.neo1211.shared.jeirewired.RectangleIntersections");

    private ClientClassPreloader() {
    }

    public static void start() {
        // The property defaults to "true", and parseBoolean treats any other value as false. It is
        // checked before the flag, so a disabled call does not use up the single start.
        if (!Boolean.parseBoolean(System.getProperty("jeirewired.preloadClientClasses", "true"))
                || !STARTED.compareAndSet(false, true)) {
            return;
        }
        ClassLoader loader = ClientClassPreloader.class.getClassLoader();
        boolean profile = Boolean.getBoolean("jeirewired.profileSearch");
        // The clock is read only when profiling, because nothing else uses it.
        long started = profile ? System.nanoTime() : 0L;
        // Roots are ordered CPU, then GUI, then registration. The plan keeps this order at its
        // front, ahead of any discovered dependencies.
        List<String> types = new ArrayList<>(CPU_TYPES);
        types.addAll(TYPES);
        boolean registration = !Boolean.getBoolean("jeirewired.disableRegistrationPreload");
        if (registration) {
            types.addAll(REGISTRATION_TYPES);
        }
        // With registration the budget is 384 * 2 = 768 classes, otherwise 384.
        int maximum = registration ? MAX_PRELOADED_CLASSES * 2 : MAX_PRELOADED_CLASSES;
        try {
            // Reading class files to build the plan is wrapped as a QapiCpuWork task instead of
            // being done inline in start.
            QapiCpuWork.submit("jei-client-class-plan", () -> {
                List<String> plan = ClientClassReferences.plan(
                        types,
                        loader,
                        ClientClassPreloader.class.getPackageName(),
                        maximum);
                AtomicInteger loaded = new AtomicInteger();
                // No more than two plan entries are worked on at once. Each mapper does its
                // loading synchronously and returns an already-completed future.
                QuantifiedAPI.parallel("jeirewired", "jei-client-class-preload")
                        .maxParallelism(2)
                        .items(plan)
                        .mapAsync(name -> {
                            // The count goes up only for names that resolve. A CPU root is
                            // initialized only after its plain load has succeeded.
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
                                // The plan's hashCode is logged as a compact fingerprint, so plans
                                // from different runs can be compared without printing every name.
                                LogUtils.getLogger().info("JEI client classes preloaded: {}/{} plan={} in {}ms",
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
     * Passing false to forName resolves and loads the class without running its static
     * initializers. It returns false when the class is missing or cannot be linked.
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
     * Because of the membership guard, only CPU_TYPES names are ever initialized, even if another
     * caller passes an arbitrary name.
     */
    static boolean initializeCpuRoot(String name, ClassLoader loader) {
        if (!CPU_TYPES.contains(name)) {
            return false;
        }
        try {
            // Passing true runs static initializers. A failing initializer throws
            // ExceptionInInitializerError, a LinkageError, which is caught below.
            Class.forName(name, true, loader);
            if (name.equals("org.galderen.jeirewired.neo1211.shared.jeirewired.SearchDistinct")) {
                // SearchDistinct also gets an explicit prewarm, and any RuntimeException it throws
                // turns into a false result.
                SearchDistinct.prewarm();
            }
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }
}
