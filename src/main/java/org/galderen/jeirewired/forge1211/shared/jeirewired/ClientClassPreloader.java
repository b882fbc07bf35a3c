/*
 * Warms the JVM's class cache for JEI and for this mod's search code on a background worker, so
 * that later startup and search paths find their classes already loaded. start() gets past its
 * guards at most once per JVM, builds a root list and hands it to ClientClassReferences.plan on a
 * CPU worker, which expands the roots into a bounded list of referenced classes. That plan is then
 * loaded through a parallel runner without running static initializers, except that classes in
 * CPU_TYPES are also initialized. Every failure along the way is swallowed, so a failed preload
 * only leaves classes unloaded.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.quantified.api.QuantifiedAPI;

public final class ClientClassPreloader {
    /**
     * Base class budget for the plan; start() doubles it to 768 when the registration roots are
     * included, and otherwise it stays 384.
     */
    private static final int MAX_PRELOADED_CLASSES = 384;
    /**
     * Roots for JEI's plugin and recipe registration path; they are added last, and only when
     * jeirewired.disableRegistrationPreload is not set.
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
        "org.galderen.jeirewired.forge1211.shared.jeirewired.RecipePostingIndex",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.IngredientSupplierBridge",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.RecipeDistinct");
    /**
     * Latched by the first start() call that passes the enable check; any later call returns
     * immediately.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean();
    /**
     * GUI and startup roots; these are loaded but never initialized, since initializeCpuRoot
     * rejects any name outside CPU_TYPES.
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
     * The mod's own search classes; only these are both loaded and initialized, and they come
     * first in the root list so the budget cannot cut them.
     */
    private static final List<String> CPU_TYPES = List.of(
        "org.galderen.jeirewired.forge1211.shared.jeirewired.SearchIndexBuilder",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.DeferredSearchStorage",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.BakedGramSearchStorage",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.LimitedGramSearchStorage",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.SearchIntersection",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.IndexedSearchSnapshot",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.SortedCandidateReuse",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.SortRankLookup",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.TooltipSearchTokens",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.TypedIngredientFilter",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.QapiCpuWork",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.NativeRankOrder",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.SearchDistinct",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.EmptySearchOrder",
        "org.galderen.jeirewired.forge1211.shared.jeirewired.RectangleIntersections");

    private ClientClassPreloader() {
    }

    /**
     * Returns at once if jeirewired.preloadClientClasses is false (default true) or an earlier
     * call already started; the property is checked before the latch, so a disabled call leaves
     * STARTED unset.
     */
    public static void start() {
        if (!Boolean.parseBoolean(System.getProperty("jeirewired.preloadClientClasses", "true"))
            || !STARTED.compareAndSet(false, true)) {
            return;
        }
        ClassLoader loader = ClientClassPreloader.class.getClassLoader();
        boolean profile = Boolean.getBoolean("jeirewired.profileSearch");
        // The start time is taken only when profiling; otherwise it stays an unused zero.
        long started = profile ? System.nanoTime() : 0L;
        // Root order is CPU_TYPES, then TYPES, then REGISTRATION_TYPES, and plan keeps that order
        // at the front of its result.
        ArrayList<String> types = new ArrayList<>(CPU_TYPES);
        types.addAll(TYPES);
        boolean registration = !Boolean.getBoolean("jeirewired.disableRegistrationPreload");
        if (registration) {
            types.addAll(REGISTRATION_TYPES);
        }
        int maximum = registration
            ? MAX_PRELOADED_CLASSES * 2
            : MAX_PRELOADED_CLASSES;
        // Failures inside the planning task or the parallel run are mapped to null, and a failure
        // to submit is caught below, so any error just ends the preload.
        try {
            // Planning reads class files, so it runs off the calling thread; the resulting plan is
            // then handed to a parallel runner that is asked for a parallelism of two.
            QapiCpuWork.submit("jei-client-class-plan", () -> {
                List<String> plan = ClientClassReferences.plan(
                    types,
                    loader,
                    ClientClassPreloader.class.getPackageName(),
                    maximum);
                // Counts only the names that load() resolved, which the profile log sets against
                // the plan size.
                AtomicInteger loaded = new AtomicInteger();
                QuantifiedAPI.parallel("jeirewired", "jei-client-class-preload")
                    .maxParallelism(2)
                    .items(plan)
                    .mapAsync(name -> {
                        if (load(name, loader)) {
                            loaded.incrementAndGet();
                            // A class is initialized only after its plain load succeeded, and only
                            // if it is one of the CPU roots rather than a dependency found by the
                            // plan.
                            if (CPU_TYPES.contains(name)) {
                                initializeCpuRoot(name, loader);
                            }
                        }
                        return CompletableFuture.completedFuture(Boolean.TRUE);
                    })
                    .discardResults()
                    .thenRun(() -> {
                        // The log line shows the loaded and planned counts, a hash of the plan as
                        // a fingerprint of its contents and order, and the time elapsed since
                        // start().
                        if (profile) {
                            LogUtils.getLogger()
                                .info("JEI client classes preloaded: {}/{} plan={} in {}ms",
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
     * Loads without initializing (the false flag), so no static initializers run; a missing class,
     * a linkage problem or denied access returns false instead of throwing.
     */
    static boolean load(String name, ClassLoader loader) {
        try {
            Class.forName(name, false, loader);
            return true;
        } catch (ClassNotFoundException
                 | LinkageError
                 | SecurityException ignored) {
            return false;
        }
    }

    /**
     * Runs the static initializers of a CPU root and returns true on success, while any other name
     * returns false without being touched. SearchDistinct also gets its prewarm() call after
     * initialization, and failures thrown from the initializer or from prewarm return false.
     */
    static boolean initializeCpuRoot(
        String name,
        ClassLoader loader
    ) {
        if (!CPU_TYPES.contains(name)) {
            return false;
        }
        try {
            Class.forName(name, true, loader);
            if (name.equals(
                "org.galderen.jeirewired.forge1211.shared.jeirewired.SearchDistinct"
            )) {
                SearchDistinct.prewarm();
            }
            return true;
        } catch (ClassNotFoundException
                 | LinkageError
                 | RuntimeException ignored) {
            return false;
        }
    }
}
