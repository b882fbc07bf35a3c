/*
 * Drives ClientSmokeCheck one client tick at a time against a JEI runtime assembled here from
 * stubs, and checks on which tick it stops the game and on which it throws. The runtime's filter
 * echoes its filter text back as the single ingredient, its recipe lookups return the focused
 * stack itself, and its recipes screen just opens a blank Screen. The local tick helper joins the
 * check's background worker future on the fortieth tick of each call. Because the Minecraft
 * instance and the JEI runtime are shared statics, they are put back after all tests run.
 */
package org.galderen.jeirewired.fabric2612.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IIngredientFilter;
import mezz.jei.api.runtime.IJeiHelpers;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.common.Internal;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.library.focus.Focus;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potions;

import org.galderen.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client smoke check of fabric2612, on only behind jeirewired.clientSmoke, walks a JEI
 * runtime through search, recipes and focus, then stops the game; a failed step throws.
 */
class ClientSmokeCheckTest {
    @BeforeAll
    static void enable() {
        // The property is set before any tick, so ClientSmokeCheck.tick sees the check switched on
        // from the first one.
        System.setProperty("jeirewired.clientSmoke", "true");
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "test");
    }

    @AfterAll
    static void reset() {
        // Minecraft.getInstance hands out one shared client, so the player, level, screen and
        // stopped flag set by the test are cleared here along with the JEI runtime.
        System.clearProperty("jeirewired.clientSmoke");
        Internal.setRuntime(null);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = null;
        minecraft.level = null;
        minecraft.screen = null;
        minecraft.stopped = false;
    }

    /**
     * With matchesEverything false, a query containing "nonexistent" returns no ingredients; with
     * true, every query returns one, which is what the second run uses to trip the unmatched-query
     * check.
     */
    static IJeiRuntime runtime(Minecraft minecraft, boolean matchesEverything) {
        IIngredientFilter filter = new IIngredientFilter() {
            private String text = "";

            public void setFilterText(String filterText) {
                text = filterText;
            }

            public String getFilterText() {
                return text;
            }

            @SuppressWarnings("unchecked")
            public <T> List<T> getFilteredIngredients(IIngredientType<T> type) {
                // The filter text itself is returned as the one ingredient, cast unchecked to T;
                // for example "stone" gives ["stone"], while "nonexistent x" gives [] unless
                // matchesEverything is set.
                return matchesEverything || !text.contains("nonexistent") ? (List<T>) List.of(text) : List.of();
            }
        };
        IRecipeManager recipes = new IRecipeManager() {
            public <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> type) {
                return lookup(type, List.of());
            }

            <R> IRecipeLookup<R> lookup(RecipeType<R> type, Collection<? extends IFocus<?>> focuses) {
                return new IRecipeLookup<>() {
                    public IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> limit) {
                        return lookup(type, limit);
                    }

                    public Stream<R> get() {
                        ItemStack stack = (ItemStack) focuses.iterator().next().getTypedValue().getIngredient();
                        // Only a brewing lookup focused on an awkward potion yields two recipes;
                        // any other type or stack yields one.
                        int count = type == RecipeTypes.BREWING && stack.potion() == Potions.AWKWARD ? 2 : 1;
                        // The same focused stack is repeated count times and cast unchecked to R,
                        // so each recipe is the stack itself.
                        return Stream.generate(() -> (R) stack).limit(count);
                    }
                };
            }
        };
        // Opening recipes for any types only sets minecraft.screen to a new blank Screen.
        IRecipesGui gui = types -> minecraft.setScreen(new Screen());
        // Every getFocusFactory call returns a new factory, which wraps the ingredient in a
        // TypedIngredient inside JEI's Focus.
        IJeiHelpers helpers = () -> new IFocusFactory() {
            public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) {
                return new Focus<>(role, new TypedIngredient<>(type, ingredient));
            }
        };
        return new IJeiRuntime() {
            public IRecipeManager getRecipeManager() {
                return recipes;
            }

            public IIngredientFilter getIngredientFilter() {
                return filter;
            }

            public IRecipesGui getRecipesGui() {
                return gui;
            }

            public IJeiHelpers getJeiHelpers() {
                return helpers;
            }
        };
    }

    /**
     * The counter restarts on each call, so a call of 279 ticks joins the worker once, after its
     * fortieth tick, and a call of one tick never joins.
     */
    static void tick(Minecraft minecraft, int ticks) throws ReflectiveOperationException {
        for (int tick = 1; tick <= ticks; tick++) {
            ClientSmokeCheck.tick(minecraft);
            if (tick == 40) {
                // workerCheck is a private static CompletableFuture, read by reflection and joined
                // so later ticks see the worker's step finished.
                Field worker = ClientSmokeCheck.class.getDeclaredField("workerCheck");
                worker.setAccessible(true);
                ((CompletableFuture<?>) worker.get(null)).join();
            }
        }
    }

    @Test
    void smokeCheckPassesEveryStepThenStopsTheGameAndFailsOnAWrongSearch() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = new LocalPlayer();
        minecraft.level = new ClientLevel();
        Internal.setRuntime(runtime(minecraft, false));
        // 7 * 40 - 1 is 279 ticks, one short of the point where the check stops the game.
        tick(minecraft, 7 * 40 - 1);
        assertFalse(minecraft.stopped);
        // The 280th tick is the one that stops the game; the check also leaves pauseOnLostFocus
        // switched off.
        tick(minecraft, 1);
        assertTrue(minecraft.stopped);
        assertFalse(minecraft.options.pauseOnLostFocus);

        // A runtime that matches every query replaces the first one.
        Internal.setRuntime(runtime(minecraft, true));
        // After 4 * 40 - 1 = 159 ticks nothing has thrown yet; the next tick is expected to fail
        // because the unmatched query now returns an ingredient.
        tick(minecraft, 4 * 40 - 1);
        IllegalStateException failure = assertThrows(IllegalStateException.class, () -> ClientSmokeCheck.tick(minecraft));
        assertEquals("Smoke check: unmatched query returned ingredients", failure.getMessage());
    }
}
