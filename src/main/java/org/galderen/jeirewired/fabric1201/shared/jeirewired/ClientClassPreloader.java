/*
 * Warms up class loading for a fixed set of client classes, at most once. start combines three
 * root lists and asks ClientClassReferences for a bounded, ordered plan of those roots plus the
 * classes they reference. It then loads the plan through QuantifiedAPI with at most two parallel
 * workers. Classes are loaded without running static initializers, except the CPU_TYPES roots,
 * which are also initialized, and SearchDistinct, which is also prewarmed. Every failure is
 * swallowed, so a missing or broken class only counts as not loaded.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.galderen.quantified.api.QuantifiedAPI;

public final class ClientClassPreloader {
    /**
     * Base class budget for the plan; start doubles it to 768 when the registration roots are
     * included.
     */
    private static final int MAX_PRELOADED_CLASSES = 384;
    /**
     * Appended last, and only when jeirewired.disableRegistrationPreload is not true, so under a
     * tight budget their dependencies are the first to be cut.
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
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.RecipePostingIndex",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.IngredientSupplierBridge",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.RecipeDistinct");
    /**
     * Set only by the first start call that passes the property check, so later calls return at
     * once.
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
     * Membership in this list is what makes a successfully loaded plan entry also get initialized
     * by initializeCpuRoot.
     */
    private static final List<String> CPU_TYPES = List.of(
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchIndexBuilder",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.DeferredSearchStorage",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.BakedGramSearchStorage",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.LimitedGramSearchStorage",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchIntersection",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.IndexedSearchSnapshot",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.SortedCandidateReuse",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.SortRankLookup",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.TooltipSearchTokens",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.TypedIngredientFilter",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.QapiCpuWork",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.NativeRankOrder",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchDistinct",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.EmptySearchOrder",
            "org.galderen.jeirewired.fabric1201.shared.jeirewired.RectangleIntersections");

    private ClientClassPreloader() {
    }

    /**
     * jeirewired.preloadClientClasses counts as enabled only when it equals "true", ignoring case,
     * which is also the default. When it is disabled, STARTED stays false, so a later call made
     * after the property changes can still run.
     */
    public static void start() {
        if (!Boolean.parseBoolean(System.getProperty("jeirewired.preloadClientClasses", "true"))
                || !STARTED.compareAndSet(false, true)) {
            return;
        }

        ClassLoader loader = ClientClassPreloader.class.getClassLoader();
        boolean profile = Boolean.getBoolean("jeirewired.profileSearch");
        // The clock is only read when profiling is on, because only the profile log uses it.
        long started = profile ? System.nanoTime() : 0L;
        // Order matters because plan takes the roots first and then walks references
        // breadth-first. CPU roots and their references therefore win over the GUI and
        // registration ones when the budget runs out.
        ArrayList<String> types = new ArrayList<>(CPU_TYPES);
        types.addAll(TYPES);
        boolean registration = !Boolean.getBoolean("jeirewired.disableRegistrationPreload");
        if (registration) {
            types.addAll(REGISTRATION_TYPES);
        }
        // There are 63 roots with registration (15 + 26 + 22) and 41 without, well under 768 or
        // 384; the rest of the budget goes to discovered references.
        int maximum = registration ? MAX_PRELOADED_CLASSES * 2 : MAX_PRELOADED_CLASSES;
        try {
            // Planning and loading both run inside the task given to QapiCpuWork.submit; a failed
            // task is mapped to null by the trailing exceptionally.
            QapiCpuWork.submit("jei-client-class-plan", () -> {
                List<String> plan = ClientClassReferences.plan(
                        types,
                        loader,
                        ClientClassPreloader.class.getPackageName(),
                        maximum);
                // Shared by the two parallel workers, hence atomic.
                AtomicInteger loaded = new AtomicInteger();
                QuantifiedAPI.parallel("jeirewired", "jei-client-class-preload")
                        .maxParallelism(2)
                        .items(plan)
                        .mapAsync(name -> {
                            if (load(name, loader)) {
                                loaded.incrementAndGet();
                                // Initialization is only attempted after the non-initializing load
                                // succeeded.
                                if (CPU_TYPES.contains(name)) {
                                    initializeCpuRoot(name, loader);
                                }
                            }
                            return CompletableFuture.completedFuture(Boolean.TRUE);
                        })
                        .discardResults()
                        .thenRun(() -> {
                            // The log reports loaded over planned classes, a plan hash to tell
                            // whether two runs planned the same list, and the milliseconds elapsed
                            // since start read the clock.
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

    /**
     * Passing false loads the class without running its static initializers. The method returns
     * false when the class is missing, fails to link or is denied.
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
     * Refuses names outside CPU_TYPES and otherwise forces static initialization, which does
     * nothing if the class is already initialized. An initializer failure arrives as
     * ExceptionInInitializerError, a LinkageError, and yields false, as does any runtime exception
     * from prewarm.
     */
    static boolean initializeCpuRoot(String name, ClassLoader loader) {
        if (!CPU_TYPES.contains(name)) {
            return false;
        }
        try {
            Class.forName(name, true, loader);
            if (name.equals("org.galderen.jeirewired.fabric1201.shared.jeirewired.SearchDistinct")) {
                SearchDistinct.prewarm();
            }
            return true;
        } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {
            return false;
        }
    }
}
