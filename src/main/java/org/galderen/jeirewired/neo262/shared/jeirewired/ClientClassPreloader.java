/*
 * Preloads client classes once, in the background, so that later search and registration code does
 * not pay the loading cost. start() joins the root lists in a fixed order and hands them to
 * ClientClassReferences.plan, which expands them through class-file references up to a class
 * budget. Every planned name is then loaded without initialization. Of those, only the CPU_TYPES
 * roots are also initialized. The STARTED flag lets only the first enabled start() call do any
 * work, and failures anywhere in the background task are swallowed, never thrown.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.quantified.api.QuantifiedAPI;

public final class ClientClassPreloader {
    /**
     * Class budget used when registration preloading is disabled; otherwise start() uses 768.
     */
    private static final int MAX_PRELOADED_CLASSES = 384;
    /**
     * Roots that are added only when the jeirewired.disableRegistrationPreload property is not
     * true, and always after CPU_TYPES and TYPES.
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
            "org.galderen.jeirewired.neo262.shared.jeirewired.RecipePostingIndex",
            "org.galderen.jeirewired.neo262.shared.jeirewired.IngredientSupplierBridge",
            "org.galderen.jeirewired.neo262.shared.jeirewired.RecipeDistinct");
    /**
     * Set by the first enabled start() and never reset, so later calls return at once even if that
     * first background run failed.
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
     * The only roots that initializeCpuRoot will initialize; they come first in the root order, so
     * plan scans them first.
     */
    private static final List<String> CPU_TYPES = List.of(
            "org.galderen.jeirewired.neo262.shared.jeirewired.SearchIndexBuilder",
            "org.galderen.jeirewired.neo262.shared.jeirewired.DeferredSearchStorage",
            "org.galderen.jeirewired.neo262.shared.jeirewired.BakedGramSearchStorage",
            "org.galderen.jeirewired.neo262.shared.jeirewired.LimitedGramSearchStorage",
            "org.galderen.jeirewired.neo262.shared.jeirewired.SearchIntersection",
            "org.galderen.jeirewired.neo262.shared.jeirewired.IndexedSearchSnapshot",
            "org.galderen.jeirewired.neo262.shared.jeirewired.SortedCandidateReuse",
            "org.galderen.jeirewired.neo262.shared.jeirewired.SortRankLookup",
            "org.galderen.jeirewired.neo262.shared.jeirewired.TooltipSearchTokens",
            "org.galderen.jeirewired.neo262.shared.jeirewired.TypedIngredientFilter",
            "org.galderen.jeirewired.neo262.shared.jeirewired.QapiCpuWork",
            "org.galderen.jeirewired.neo262.shared.jeirewired.NativeRankOrder",
            "org.galderen.jeirewired.neo262.shared.jeirewired.SearchDistinct",
            "org.galderen.jeirewired.neo262.shared.jeirewired.EmptySearchOrder",
            "org.galderen.jeirewired.neo262.shared.jeirewired.RectangleIntersections");

    private ClientClassPreloader() {
    }

    public static void start() {
        // The property defaults to "true", and parseBoolean treats any other value as false. The
        // flag is tested second, so a disabled call does not use up the one-time start.
        if (!Boolean.parseBoolean(System.getProperty("jeirewired.preloadClientClasses", "true"))
                || !STARTED.compareAndSet(false, true)) {
            return;
        }
        ClassLoader loader = ClientClassPreloader.class.getClassLoader();
        boolean profile = Boolean.getBoolean("jeirewired.profileSearch");
        // Timing is read only when profiling is on; otherwise started stays 0 and is never used.
        long started = profile
                ? System.nanoTime()
                : 0L;
        // Root order is CPU_TYPES, then TYPES, then REGISTRATION_TYPES; plan keeps only the first
        // occurrence of a repeated name.
        ArrayList<String> types = new ArrayList<>(CPU_TYPES);
        types.addAll(TYPES);
        boolean registration = !Boolean.getBoolean("jeirewired.disableRegistrationPreload");
        if (registration) {
            types.addAll(REGISTRATION_TYPES);
        }
        // With 63 roots in all three lists, both budgets leave most of the room for discovered
        // dependencies.
        int maximum = registration ? 768 : MAX_PRELOADED_CLASSES;
        try {
            // Planning and loading both run inside the submitted task; the trailing exceptionally
            // turns any failure into null instead of propagating it.
            QapiCpuWork.submit("jei-client-class-plan", () -> {
                List<String> plan = ClientClassReferences.plan(
                        types,
                        loader,
                        ClientClassPreloader.class.getPackageName(),
                        maximum);
                // Atomic because items may be mapped concurrently, since the batch is configured
                // with maxParallelism(2).
                AtomicInteger loaded = new AtomicInteger();
                QuantifiedAPI.parallel("jeirewired", "jei-client-class-preload")
                        .maxParallelism(2)
                        .items(plan)
                        .mapAsync(name -> {
                            // Discovered dependencies are only loaded, never initialized. The
                            // mapper always completes with true, so a name that fails to load is
                            // counted as not loaded and does not fail the batch.
                            if (load(name, loader)) {
                                loaded.incrementAndGet();
                                if (CPU_TYPES.contains(name)) {
                                    initializeCpuRoot(name, loader);
                                }
                            }
                            return CompletableFuture.completedFuture(true);
                        })
                        .discardResults()
                        .thenRun(() -> {
                            if (profile) {
                                // The elapsed time uses integer division, for example 2_499_999 ns
                                // is logged as 2 ms. plan.hashCode() acts as a fingerprint for
                                // comparing plans between runs.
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
     * Passing initialize=false loads and links the class without running its static initializers.
     * A missing or broken class gives false instead of an exception.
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
     * Names outside CPU_TYPES return false without touching the loader. For the others,
     * Class.forName with initialize=true runs static initializers; a failure there arrives as a
     * LinkageError and is caught.
     */
    static boolean initializeCpuRoot(String name, ClassLoader loader) {
        if (!CPU_TYPES.contains(name)) {
            return false;
        }
        try {
            Class.forName(name, true, loader);
            // Compared by string, so if SearchDistinct is renamed, prewarm silently stops running
            // while the rest keeps working.
            if (name.equals(
                    "org.galderen.jeirewired.neo262.shared"
                            + ".jeirewired.SearchDistinct")) {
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
