/*
 * Advances a fixed script one step every 40 qualifying client ticks, and throws
 * IllegalStateException as soon as a check fails. A new or vanished jei runtime resets the script,
 * so it starts over against the current runtime. Step 0 submits a CPU job that must not run on the
 * render thread and opens the inventory; the later steps check searches, an empty result for a
 * nonsense query, the crafting recipe screen, recipe lookups by focus and the separation of potion
 * subtypes in brewing recipes. The static state is touched only from tick and its helpers.
 */
package org.galderen.jeirewired.fabric1201;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.Internal;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_310;
import net.minecraft.class_490;

import org.galderen.jeirewired.fabric1201.shared.jeirewired.QapiCpuWork;

/**
 * steps through the inventory, searches and recipe screens on the client and stops the game
 * once all checks pass. off unless the jeirewired.clientSmoke jvm property is set.
 */
public final class ClientSmokeCheck {
    /**
     * Boolean.getBoolean is true only when the system property is set to "true", ignoring case.
     */
    private static final boolean ENABLED = Boolean.getBoolean("jeirewired.clientSmoke");
    private static IJeiRuntime runtime;
    private static int ticks;
    private static int step;
    private static CompletableFuture<Void> workerCheck;

    public static void tick(class_310 minecraft) {
        if (!ENABLED) {
            return;
        }
        minecraft.field_1690.field_1837 = false;
        IJeiRuntime available = Internal.getOptionalJeiRuntime().orElse(null);
        // Compared by identity: a reloaded runtime counts as new and restarts the script from step
        // 0.
        if (available != runtime) {
            runtime = available;
            ticks = 0;
            step = 0;
            workerCheck = null;
        }
        // Short-circuit order means ticks only count while a runtime, player and level are all
        // present; the step runs on the 40th such tick.
        if (runtime == null || minecraft.field_1724 == null || minecraft.field_1687 == null || ++ticks < 40) {
            return;
        }
        ticks = 0;
        // Post-increment advances the script; past step 6 the default branch does nothing, so the
        // script runs once per runtime.
        switch (step++) {
            case 0 -> {
                // Throwing inside the job completes the future exceptionally, which step 1
                // surfaces.
                workerCheck = QapiCpuWork.submit("jei-smoke-worker", () -> {
                    if (minecraft.method_18854()) {
                        throw new IllegalStateException("Smoke check: CPU work ran on the render thread");
                    }
                    LogUtils.getLogger().info("JEI_REWIRED_CPU_WORKER_PASS thread={}", Thread.currentThread().getName());
                });
                minecraft.method_1507(new class_490(minecraft.field_1724));
            }
            case 1 -> {
                // The job had the 40 ticks between steps 0 and 1 to finish.
                if (!workerCheck.isDone()) {
                    throw new IllegalStateException("Smoke check: CPU worker did not complete within 40 ticks");
                }
                // getNow rethrows a failure of the job, wrapped in a CompletionException.
                workerCheck.getNow(null);
                verifySearch("stone");
            }
            case 2 -> verifySearch("@minecraft");
            case 3 -> {
                // A query built to match nothing must give an empty list, not stale or unfiltered
                // results.
                runtime.getIngredientFilter().setFilterText("jeirewired_nonexistent_ingredient_987654321");
                if (!runtime.getIngredientFilter().getFilteredIngredients(VanillaTypes.ITEM_STACK).isEmpty()) {
                    throw new IllegalStateException("Smoke check: unmatched query returned ingredients");
                }
            }
            case 4 -> {
                // The filter is cleared before the recipe screen opens.
                runtime.getIngredientFilter().setFilterText("");
                runtime.getRecipesGui().showTypes(List.of(RecipeTypes.CRAFTING));
            }
            case 5 -> {
                // Passes only when a screen other than the inventory opened after showTypes.
                if (minecraft.field_1755 == null || minecraft.field_1755 instanceof class_490) {
                    throw new IllegalStateException("Smoke check: JEI recipe screen did not open");
                }
                // Reopening the inventory sets up the reopen check in step 6.
                minecraft.method_1507(new class_490(minecraft.field_1724));
            }
            case 6 -> {
                verifyRecipeFocus();
                verifySearch("diamond");
                LogUtils.getLogger().info("JEI_REWIRED_CLIENT_SMOKE_PASS inventory/search/prefix/empty/recipes/focus/reopen");
                minecraft.method_1592();
            }
            default -> {
            }
        }
    }

    private static void verifyRecipeFocus() {
        IRecipeManager recipes = runtime.getRecipeManager();
        IFocusFactory focuses = runtime.getJeiHelpers().getFocusFactory();
        IFocus<class_1799> planks = focuses.createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK, new class_1799(class_1802.field_8118));
        IFocus<class_1799> sticks = focuses.createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, new class_1799(class_1802.field_8600, 4));
        IFocus<class_1799> potion = focuses.createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK,
            class_1844.method_8061(new class_1799(class_1802.field_8574), class_1847.field_8999));
        IFocus<class_1799> water = focuses.createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK,
            class_1844.method_8061(new class_1799(class_1802.field_8574), class_1847.field_8991));
        // findAny needs one match only; a missing match fails the check.
        if (recipes.createRecipeLookup(RecipeTypes.CRAFTING).limitFocus(List.of(planks)).get().findAny().isEmpty()) {
            throw new IllegalStateException("Smoke check: no crafting recipes use oak planks");
        }
        if (recipes.createRecipeLookup(RecipeTypes.CRAFTING).limitFocus(List.of(sticks)).get().findAny().isEmpty()) {
            throw new IllegalStateException("Smoke check: no crafting recipes make sticks");
        }
        // count walks every matching brewing recipe, so the two totals can be compared.
        long awkward = recipes.createRecipeLookup(RecipeTypes.BREWING).limitFocus(List.of(potion)).get().count();
        long plain = recipes.createRecipeLookup(RecipeTypes.BREWING).limitFocus(List.of(water)).get().count();
        // If subtypes were merged, both lookups would match the same recipes and give equal
        // counts, for example 5/5, which fails; both must be non-zero and differ.
        if (awkward == 0 || plain == 0 || awkward == plain) {
            throw new IllegalStateException("Smoke check: potion subtypes are not kept apart in brewing recipes: "
                + awkward + '/' + plain);
        }
    }

    private static void verifySearch(String query) {
        runtime.getIngredientFilter().setFilterText(query);
        // The filter text stays set after the check; the next step replaces it.
        if (runtime.getIngredientFilter().getFilteredIngredients(VanillaTypes.ITEM_STACK).isEmpty()) {
            throw new IllegalStateException("Smoke check: no ingredients for " + query);
        }
    }
}
