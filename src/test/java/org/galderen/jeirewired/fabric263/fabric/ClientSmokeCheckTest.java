/*
 * Drives the client smoke check tick by tick against a fake JEI runtime. The fake records every
 * filter text it is given, and its recipe screen request opens nothing. The class as loaded has
 * the smoke switch off, so ticking it does nothing. A copy defined in a separate loader after the
 * property is set does run the check. The test steps that copy until a level exists and checks
 * that an inventory screen opens at the 40th ready tick. It then checks that four filter texts
 * arrive in order, and that the check throws when the recipe screen stays shut. After each test
 * the property, the JEI runtime and the client's player, level and screen are cleared.
 */
package org.galderen.jeirewired.fabric263.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.galderen.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientSmokeCheckTest {
    /**
     * Every text passed to setFilterText, kept in order; the fake filter's getFilterText returns
     * the last entry, so it fails if read before any text is set.
     */
    private final List<String> filterTexts = new ArrayList<>();

    @AfterEach
    void clear() {
        System.clearProperty("jeirewired.clientSmoke");
        Internal.setRuntime(null);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.player = null;
        minecraft.level = null;
        minecraft.screen = null;
    }

    /** The smoke switch is read when the class loads, so a switched-on copy is loaded on its own. */
    private static Method tickOfCopyWithSmokeOn() throws Exception {
        System.setProperty("jeirewired.clientSmoke", "true");
        byte[] bytes;
        try (InputStream in = ClientSmokeCheck.class.getResourceAsStream("ClientSmokeCheck.class")) {
            bytes = in.readAllBytes();
        }
        // The same class bytes are defined under the same name in a child loader, so the copy's
        // static state is initialized again with the property now true, while the original stays
        // switched off.
        Class<?> copy = new ClassLoader(ClientSmokeCheck.class.getClassLoader()) {
            Class<?> define() {
                return defineClass(ClientSmokeCheck.class.getName(), bytes, 0, bytes.length);
            }
        }.define();
        // The copy is a distinct class from the one imported here, so its tick can only be reached
        // by reflection.
        Method tick = copy.getDeclaredMethod("tick", Minecraft.class);
        tick.setAccessible(true);
        return tick;
    }

    private IJeiRuntime runtime() {
        IIngredientFilter filter = new IIngredientFilter() {
            public void setFilterText(String filterText) {
                filterTexts.add(filterText);
            }

            public String getFilterText() {
                return filterTexts.get(filterTexts.size() - 1);
            }

            @SuppressWarnings("unchecked")
            public <T> List<T> getFilteredIngredients(IIngredientType<T> ingredientType) {
                // Texts starting with "jeirewired_" match no ingredients, and any other text
                // matches one, "stone", so the check meets both an empty and a non-empty result.
                return getFilterText().startsWith("jeirewired_") ? List.of() : (List<T>) List.of("stone");
            }
        };
        return new IJeiRuntime() {
            public IRecipeManager getRecipeManager() {
                return null;
            }

            public IIngredientFilter getIngredientFilter() {
                return filter;
            }

            public IRecipesGui getRecipesGui() {
                // Asks for the recipe screen, which never opens.
                return recipeTypes -> { };
            }

            public IJeiHelpers getJeiHelpers() {
                return null;
            }
        };
    }

    @Test
    void smokeCheckStepsEveryFortyReadyTicksAndFailsWhenTheRecipeScreenStaysShut() throws Exception {
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.3.4");
        Minecraft minecraft = Minecraft.getInstance();
        Internal.setRuntime(runtime());
        minecraft.player = new LocalPlayer();
        minecraft.options.pauseOnLostFocus = true;
        // A hundred ticks of the switched-off original record no filter text and leave
        // pauseOnLostFocus on.
        for (int tick = 0; tick < 100; tick++) {
            ClientSmokeCheck.tick(minecraft);
        }
        assertEquals(List.of(), filterTexts);
        assertEquals(true, minecraft.options.pauseOnLostFocus);

        Method tick = tickOfCopyWithSmokeOn();
        // Without a level, the copy turns pauseOnLostFocus off but sets no filter text.
        for (int i = 0; i < 100; i++) {
            tick.invoke(null, minecraft);
        }
        assertFalse(minecraft.options.pauseOnLostFocus);
        assertEquals(List.of(), filterTexts);
        minecraft.level = new ClientLevel();
        // With a level present the check takes a step every 40 ticks, so 200 ticks give five
        // steps: at 40, 80, 120, 160 and 200.
        for (int i = 1; i <= 40 * 5; i++) {
            tick.invoke(null, minecraft);
            if (i == 40) {
                // The first step, at ready tick 40, opens the player's inventory screen.
                assertInstanceOf(InventoryScreen.class, minecraft.gui.screen());
                Thread.sleep(100);
            }
        }
        // The steps at ticks 80, 120, 160 and 200 set these four texts in order: one that finds
        // "stone", "@minecraft", one that finds nothing, and an empty one.
        assertEquals(List.of("stone", "@minecraft", "jeirewired_nonexistent_ingredient_987654321", ""), filterTexts);
        // These 39 ticks reach no step, and the next one, tick 240, finds the recipe screen still
        // shut.
        for (int i = 1; i < 40; i++) {
            tick.invoke(null, minecraft);
        }
        // Through reflection the thrown exception arrives wrapped, so its message is read from the
        // cause.
        InvocationTargetException failure = assertThrows(InvocationTargetException.class,
                () -> tick.invoke(null, minecraft));
        assertEquals("Smoke check: JEI recipe screen did not open", failure.getCause().getMessage());
    }
}
