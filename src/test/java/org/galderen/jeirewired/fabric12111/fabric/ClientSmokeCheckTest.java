/*
 * Steps ClientSmokeCheck.tick through its phases against a stubbed JEI runtime. The stub's
 * ingredient filter records every query text and answers one ingredient to all of them. With no
 * player or level, ticks leave field_1755 null. Once both are set, the check puts a class_490
 * there and starts its worker check, then sends its queries, and a fixed number of ticks later it
 * throws. The loop lengths follow the check's own tick timing, so changing its delays means
 * changing them.
 */
package org.galderen.jeirewired.fabric12111.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.runtime.IIngredientFilter;
import mezz.jei.api.runtime.IJeiHelpers;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.common.Internal;

import net.minecraft.class_490;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.galderen.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.Test;

class ClientSmokeCheckTest {
    /** Every query finds one ingredient, so the smoke check's "matches nothing" query must fail it. */
    @Test
    void smokeCheckWaitsForAWorldOpensTheInventoryChecksWorkerAndSearchesAndFailsOnAWrongResult() throws Exception {
        System.setProperty("jeirewired.clientSmoke", "true");
        // This is the same registration the search tests make before any search runs.
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.3.4");
        Minecraft minecraft = Minecraft.getInstance();
        List<String> queries = new ArrayList<>();
        IIngredientFilter filter = new IIngredientFilter() {
            public void setFilterText(String filterText) {
                queries.add(filterText);
            }

            public String getFilterText() {
                // Returns the last text set, so the check reads back its own latest query.
                return queries.get(queries.size() - 1);
            }

            @SuppressWarnings("unchecked")
            public <T> List<T> getFilteredIngredients(IIngredientType<T> ingredientType) {
                // One item comes back for every query and every type, so even a query meant to
                // match nothing gets a non-empty answer.
                return (List<T>) List.of("stone");
            }
        };
        // Only getIngredientFilter returns a real object; the other runtime getters return null.
        Internal.setRuntime(new IJeiRuntime() {
            public IRecipeManager getRecipeManager() {
                return null;
            }

            public IIngredientFilter getIngredientFilter() {
                return filter;
            }

            public IRecipesGui getRecipesGui() {
                return null;
            }

            public IJeiHelpers getJeiHelpers() {
                return null;
            }
        });
        // Starting from null lets the later instanceof check show that the smoke check itself set
        // the field.
        minecraft.field_1755 = null;
        try {
            for (int tick = 0; tick < 50; tick++) {
                ClientSmokeCheck.tick(minecraft);
            }
            // Fifty ticks without a player and a level leave field_1755 untouched.
            assertNull(minecraft.field_1755);
            assertFalse(minecraft.field_1690.field_1837);
            // A player and a level are both set before the next run of ticks.
            minecraft.field_1724 = new LocalPlayer();
            minecraft.field_1687 = new ClientLevel();
            for (int tick = 0; tick < 40; tick++) {
                ClientSmokeCheck.tick(minecraft);
            }
            assertTrue(minecraft.field_1755 instanceof class_490);
            // workerCheck is private. Joining its future waits until the worker part has finished,
            // so the query ticks that follow do not race it.
            Field workerCheck = ClientSmokeCheck.class.getDeclaredField("workerCheck");
            workerCheck.setAccessible(true);
            ((CompletableFuture<?>) workerCheck.get(null)).join();
            for (int tick = 0; tick < 80; tick++) {
                ClientSmokeCheck.tick(minecraft);
            }
            // After the worker check and 80 more ticks, the filter has received exactly these two
            // queries in this order.
            assertEquals(List.of("stone", "@minecraft"), queries);
            // The loop starts at 1, so it runs 39 ticks, and the 40th tick below is the one that
            // throws.
            for (int tick = 1; tick < 40; tick++) {
                ClientSmokeCheck.tick(minecraft);
            }
            // The stub's one-item answer makes the check stop with this exception instead of
            // moving on.
            IllegalStateException failure = assertThrows(IllegalStateException.class, () -> ClientSmokeCheck.tick(minecraft));
            assertEquals("Smoke check: unmatched query returned ingredients", failure.getMessage());
        } finally {
            System.clearProperty("jeirewired.clientSmoke");
            Internal.setRuntime(null);
            minecraft.field_1724 = null;
            minecraft.field_1687 = null;
            minecraft.field_1755 = null;
        }
    }
}
