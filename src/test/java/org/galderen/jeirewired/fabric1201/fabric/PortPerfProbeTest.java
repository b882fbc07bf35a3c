/*
 * Drives PortPerfProbe.tick against a stub JEI runtime whose filter records each text it is given.
 * Without a player and level, 50 ticks set nothing. In a world, the first 39 ticks set nothing and
 * the next 60 set exactly four search texts, in order.
 */
package org.galderen.jeirewired.fabric1201.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.runtime.IIngredientFilter;
import mezz.jei.api.runtime.IJeiHelpers;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.common.Internal;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;

class PortPerfProbeTest {
    @Test
    void probeTimesItsSearchesOnceOnTheFortiethTickInAWorldWithJei() {
        Minecraft minecraft = Minecraft.getInstance();
        List<String> filterTexts = new ArrayList<>();
        // Only the filter has behaviour in this stub, and getFilterText returns the last recorded
        // text.
        IIngredientFilter filter = new IIngredientFilter() {
            public void setFilterText(String filterText) {
                filterTexts.add(filterText);
            }

            public String getFilterText() {
                return filterTexts.get(filterTexts.size() - 1);
            }

            public <T> List<T> getFilteredIngredients(IIngredientType<T> ingredientType) {
                return List.of();
            }
        };
        // Installs the stub as the global runtime; the finally block clears it again.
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
        try {
            for (int tick = 0; tick < 50; tick++) {
                PortPerfProbe.tick(minecraft);
            }
            assertEquals(List.of(), filterTexts);
            // Assigns a new LocalPlayer and ClientLevel to the client so that the probe sees a
            // world.
            minecraft.field_1724 = new LocalPlayer();
            minecraft.field_1687 = new ClientLevel();
            for (int tick = 1; tick < 40; tick++) {
                PortPerfProbe.tick(minecraft);
            }
            assertEquals(List.of(), filterTexts);
            for (int tick = 40; tick < 100; tick++) {
                PortPerfProbe.tick(minecraft);
            }
            // The last text is empty, which leaves the filter cleared after the timed searches.
            assertEquals(List.of("stone", "@minecraft", "jeirewired_nonexistent_ingredient_987654321", ""), filterTexts);
        } finally {
            // Resets the runtime and the client fields so that other tests start without a world.
            Internal.setRuntime(null);
            minecraft.field_1724 = null;
            minecraft.field_1687 = null;
        }
    }
}
