/*
 * Drives ClientSmokeCheck tick by tick against a client that has a player, a level and a JEI
 * runtime built here, then checks where the run ends. The runtime gives every step a predictable
 * answer: the filter returns its own query text as the one ingredient, recipe lookups return the
 * focused stack as the recipe, and any recipe GUI call puts up a plain Screen. The tick helper
 * joins the future that the check keeps in a private static field, so the ticks after it see the
 * worker's result. A second runtime also answers queries for an unknown name, and that makes the
 * check throw.
 */
package org.galderen.jeirewired.fabric262.fabric;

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
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.runtime.IIngredientFilter;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.common.Internal;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.library.focus.Focus;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potions;

import org.galderen.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client smoke check behind jeirewired.clientSmoke, on the 26.2 screen calls. */
class ClientSmokeCheckTest {
    /**
     * Runs once before the tests. The system property turns the check on, and the mod is
     * registered with the Quantified API, as Fixtures.client also does.
     */
    @BeforeAll
    static void enable() {
        System.setProperty("jeirewired.clientSmoke", "true");
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.3.4");
    }

    /**
     * Returns the shared Minecraft singleton and JEI's Internal to a blank client, with no
     * runtime, player, level or screen and not stopped. Later tests then do not inherit what the
     * smoke check left behind.
     */
    @AfterAll
    static void reset() {
        System.clearProperty("jeirewired.clientSmoke");
        Internal.setRuntime(null);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = null;
        minecraft.level = null;
        minecraft.setScreenAndShow(null);
        minecraft.stopped = false;
    }

    /** Finds every query unless it names no ingredient (or always, when lying); awkward potions brew twice. */
    private static IJeiRuntime runtime(Minecraft minecraft, boolean lying) {
        // A one-element array lets the anonymous filter's setter and getter share one mutable
        // query text.
        String[] text = {""};
        IIngredientFilter filter = new IIngredientFilter() {
            public void setFilterText(String filterText) {
                text[0] = filterText;
            }

            public String getFilterText() {
                return text[0];
            }

            @SuppressWarnings("unchecked")
            public <T> List<T> getFilteredIngredients(IIngredientType<T> type) {
                // The result is a one-item list holding the query text itself, so "diamond" gives
                // ["diamond"]. A query containing "nonexistent" gives an empty list unless lying
                // is set. The cast is unchecked: whatever type is asked for, the element is a
                // String.
                return lying || !text[0].contains("nonexistent") ? (List<T>) List.of(text[0]) : List.of();
            }
        };
        IRecipeManager recipes = new IRecipeManager() {
            public <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> type) {
                // A fresh lookup has no focus, and get needs one, so callers must go through
                // limitFocus. That call builds a new lookup over the focuses it is given.
                return lookup(type, List.of());
            }

            @SuppressWarnings("unchecked")
            <R> IRecipeLookup<R> lookup(RecipeType<R> type, Collection<? extends IFocus<?>> focuses) {
                return new IRecipeLookup<>() {
                    public IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> limit) {
                        return lookup(type, limit);
                    }

                    public Stream<R> get() {
                        // Takes the first focus's ingredient as the recipe and assumes it is an
                        // ItemStack. An empty focus collection would throw from next().
                        ItemStack stack = (ItemStack) focuses.iterator().next().getTypedValue().getIngredient();
                        // Streams that stack once, or twice for a brewing lookup focused on an
                        // awkward potion. The check therefore meets two identical brewing recipes
                        // there.
                        return Stream.generate(() -> (R) stack).limit(type == RecipeTypes.BREWING && stack.potion() == Potions.AWKWARD ? 2 : 1);
                    }
                };
            }
        };
        // Any recipe GUI call shows a new plain Screen, so opening recipes is visible as a screen
        // change on the client.
        IRecipesGui gui = types -> minecraft.setScreenAndShow(new Screen());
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

            public mezz.jei.api.runtime.IJeiHelpers getJeiHelpers() {
                // The helpers supply only a focus factory. It wraps the value in JEI's Focus and
                // TypedIngredient, so that get can read it back through getTypedValue.
                return () -> new mezz.jei.api.recipe.IFocusFactory() {
                    public <V> IFocus<V> createFocus(mezz.jei.api.recipe.RecipeIngredientRole role, IIngredientType<V> type, V value) {
                        return new Focus<>(role, new TypedIngredient<>(type, value));
                    }
                };
            }
        };
    }

    /** Ticks as END_CLIENT_TICK does; the worker check submitted at the 40th tick is awaited. */
    private static void tick(Minecraft minecraft, int ticks) throws ReflectiveOperationException {
        // i counts from 1 within each call, so the join happens on the 40th tick of that call. A
        // one-tick call never joins.
        for (int i = 1; i <= ticks; i++) {
            ClientSmokeCheck.tick(minecraft);
            if (i == 40) {
                // The field is private, so reflection reads it. join blocks until the worker part
                // finishes and rethrows any failure wrapped in a CompletionException.
                Field worker = ClientSmokeCheck.class.getDeclaredField("workerCheck");
                worker.setAccessible(true);
                ((CompletableFuture<?>) worker.get(null)).join();
            }
        }
    }

    @Test
    void smokeCheckWalksSearchRecipesAndFocusThenStopsAndFailsOnAWrongAnswer() throws Exception {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = new LocalPlayer();
        minecraft.level = new ClientLevel();
        Internal.setRuntime(runtime(minecraft, false));
        // 7 * 40 - 1 = 279 ticks leave the check one tick short of finishing, so the client is not
        // stopped yet.
        tick(minecraft, 7 * 40 - 1);
        assertFalse(minecraft.stopped);
        // The recipe screen opened at step 4 was replaced by the inventory at step 5.
        assertTrue(minecraft.gui.screen() instanceof InventoryScreen);
        // Tick 280 ends the run. The client is stopped, the last query typed into the filter was
        // diamond, and pausing on lost focus is off.
        tick(minecraft, 1);
        assertTrue(minecraft.stopped);
        assertEquals("diamond", Internal.getOptionalJeiRuntime().orElseThrow().getIngredientFilter().getFilterText());
        assertFalse(minecraft.options.pauseOnLostFocus);

        // A new runtime starts the steps over; one that finds the unknown ingredient fails step 3.
        Internal.setRuntime(runtime(minecraft, true));
        // 4 * 40 - 1 = 159 ticks bring the fresh run to the tick before the unmatched-query check.
        // That tick is called directly so that its exception reaches assertThrows.
        tick(minecraft, 4 * 40 - 1);
        IllegalStateException failure = assertThrows(IllegalStateException.class, () -> ClientSmokeCheck.tick(minecraft));
        assertEquals("Smoke check: unmatched query returned ingredients", failure.getMessage());
    }
}
