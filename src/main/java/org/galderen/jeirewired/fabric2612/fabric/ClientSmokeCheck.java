/*
 * Runs a scripted client check: every 40 ready ticks it performs the next of seven steps, opening
 * InventoryScreen, checking item searches, opening the crafting recipe view, checking recipe
 * lookups by focus and finally stopping the client. The steps share the static runtime, step and
 * workerCheck fields and depend on their order: step 0 starts a worker task that step 1 requires
 * finished, and step 4 requests the recipe view that step 5 requires on screen. Any failed check
 * throws IllegalStateException out of tick.
 */
package org.galderen.jeirewired.fabric2612.fabric;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

import org.galderen.jeirewired.fabric2612.shared.jeirewired.QapiCpuWork;

public final class ClientSmokeCheck {
    /**
     * Boolean.getBoolean reads jeirewired.clientSmoke once at class load and is true only for the
     * text true, in any case.
     */
    private static final boolean ENABLED = Boolean.getBoolean("jeirewired.clientSmoke");
    private static IJeiRuntime runtime;
    private static int ticks;
    private static int step;
    private static CompletableFuture<Void> workerCheck;

    static void tick(Minecraft minecraft) {
        if (!ENABLED) {
            return;
        }
        // Set on every enabled tick, even before the runtime is ready, so the game does not pause
        // when its window loses focus during the run.
        minecraft.options.pauseOnLostFocus = false;
        IJeiRuntime available = Internal.getOptionalJeiRuntime().orElse(null);
        // A new or removed runtime restarts the sequence at step 0 and drops any pending worker
        // future.
        if (available != runtime) {
            runtime = available;
            ticks = 0;
            step = 0;
            workerCheck = null;
        }
        if (runtime == null || minecraft.player == null || minecraft.level == null) {
            return;
        }
        // Ticks are only counted while the runtime, player and level are all present. Each
        // step therefore gets 40 ready ticks after the previous one.
        if (++ticks < 40) {
            return;
        }
        ticks = 0;
        // step++ switches on the old value; once step passes 6 the default branch ignores later
        // rounds until a runtime change resets step.
        switch (step++) {
            case 0 -> {
                // The task throws if isSameThread is true where it runs, which fails workerCheck.
                workerCheck = QapiCpuWork.submit("jei-smoke-worker", () -> {
                    if (minecraft.isSameThread()) {
                        throw new IllegalStateException("Smoke check: CPU work ran on the render thread");
                    }
                    LogUtils.getLogger().info("JEI_REWIRED_CPU_WORKER_PASS thread={}", Thread.currentThread().getName());
                });
                minecraft.setScreen(new InventoryScreen(minecraft.player));
            }
            case 1 -> {
                // The worker gets the 40 ready ticks between step 0 and step 1 to finish; getNow
                // then rethrows a task failure wrapped in CompletionException.
                if (!workerCheck.isDone()) {
                    throw new IllegalStateException("Smoke check: CPU worker did not complete within 40 ticks");
                }
                workerCheck.getNow(null);
                verifySearch("stone");
            }
            case 2 -> verifySearch("@minecraft");
            case 3 -> {
                // This text stays in the filter until step 4 clears it.
                runtime.getIngredientFilter().setFilterText("jeirewired_nonexistent_ingredient_987654321");
                if (!runtime.getIngredientFilter().getFilteredIngredients(VanillaTypes.ITEM_STACK).isEmpty()) {
                    throw new IllegalStateException("Smoke check: unmatched query returned ingredients");
                }
            }
            case 4 -> {
                runtime.getIngredientFilter().setFilterText("");
                runtime.getRecipesGui().showTypes(List.of(RecipeTypes.CRAFTING));
            }
            case 5 -> {
                // Passes only if step 4's showTypes call left a screen that is not an
                // InventoryScreen; the inventory is then reopened for step 6.
                if (minecraft.screen == null || minecraft.screen instanceof InventoryScreen) {
                    throw new IllegalStateException("Smoke check: JEI recipe screen did not open");
                }
                minecraft.setScreen(new InventoryScreen(minecraft.player));
            }
            case 6 -> {
                verifyRecipeFocus();
                verifySearch("diamond");
                LogUtils.getLogger().info("JEI_REWIRED_CLIENT_SMOKE_PASS inventory/search/prefix/empty/recipes/focus/reopen");
                minecraft.stop();
            }
            default -> {}
        }
    }

    /**
     * Each check builds a fresh lookup limited to one focus. Crafting must match oak planks as an
     * input and sticks as an output; the brewing counts for awkward and water potion inputs must
     * both be positive and differ, so 5/3 passes while 5/5 or 0/3 throws.
     */
    private static void verifyRecipeFocus() {
        IRecipeManager recipes = runtime.getRecipeManager();
        IFocusFactory focuses = runtime.getJeiHelpers().getFocusFactory();
        IFocus<ItemStack> planks = focuses.createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK, new ItemStack(Items.OAK_PLANKS));
        IFocus<ItemStack> sticks = focuses.createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, new ItemStack(Items.STICK, 4));
        IFocus<ItemStack> potion = focuses.createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK, PotionContents.createItemStack(Items.POTION, Potions.AWKWARD));
        IFocus<ItemStack> water = focuses.createFocus(RecipeIngredientRole.INPUT, VanillaTypes.ITEM_STACK, PotionContents.createItemStack(Items.POTION, Potions.WATER));
        if (recipes.createRecipeLookup(RecipeTypes.CRAFTING).limitFocus(List.of(planks)).get().findAny().isEmpty()) {
            throw new IllegalStateException("Smoke check: no crafting recipes use oak planks");
        }
        if (recipes.createRecipeLookup(RecipeTypes.CRAFTING).limitFocus(List.of(sticks)).get().findAny().isEmpty()) {
            throw new IllegalStateException("Smoke check: no crafting recipes make sticks");
        }
        long awkward = recipes.createRecipeLookup(RecipeTypes.BREWING).limitFocus(List.of(potion)).get().count();
        long plain = recipes.createRecipeLookup(RecipeTypes.BREWING).limitFocus(List.of(water)).get().count();
        if (awkward == 0 || plain == 0 || awkward == plain) {
            throw new IllegalStateException("Smoke check: potion subtypes are not kept apart in brewing recipes: "
                    + awkward + '/' + plain);
        }
    }

    /**
     * The query is left as the filter text.
     */
    private static void verifySearch(String query) {
        runtime.getIngredientFilter().setFilterText(query);
        if (runtime.getIngredientFilter().getFilteredIngredients(VanillaTypes.ITEM_STACK).isEmpty()) {
            throw new IllegalStateException("Smoke check: no ingredients for " + query);
        }
    }
}
