/*
 * Tests forge1211's recipe helpers the way its mixins reach them, calling the static mixin
 * handlers by reflection where a mixin is involved. The first test builds a posting pipeline from
 * a supplier's inputs and checks lookups, then covers focus link storage, stream de-duplication
 * and input counting. The second follows the brewing index through reported adds and removes and
 * through one unreported add. The third runs a grindstone sampling pass, a failing preview and
 * slot overlap checks over several list types. The only state the tests share is the system
 * property jeirewired.enableRecipeSampling, which is cleared after each test.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.IIngredientSupplier;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.vanilla.IJeiBrewingRecipe;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.common.util.ImmutableRect2i;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.enchantment.Enchantment;

import org.galderen.jeirewired.forge1211.JeiRewired;
import org.galderen.jeirewired.forge1211.mixin.GrindstoneRecipeMakerForgeMixin;
import org.galderen.jeirewired.forge1211.mixin.GrindstoneRecipeRepresentativeMixin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Recipe and focus lookups, brewing, generated recipes and grid overlap of forge1211, called the way its mixins call them. */
class RecipeJobsTest {
    /**
     * Record equality comes only from id, so two Brew("awkward") values are equal but distinct
     * objects; assertSame can then show that find returns the stored instance. The getters return
     * empty values because the index is never shown to read them.
     */
    record Brew(String id) implements IJeiBrewingRecipe {
        public List<ItemStack> getPotionInputs() { return List.of(); }
        public List<ItemStack> getIngredients() { return List.of(); }
        public ItemStack getPotionOutput() { return ItemStack.EMPTY; }
        public int getBrewingSteps() { return 0; }
        public ResourceLocation getUid() { return null; }
    }

    /**
     * Wraps a string with the string-only TEXT type from SearchJobsTest, so postings are keyed by
     * (TEXT, value).
     */
    static ITypedIngredient<String> typed(String value) {
        return new TypedIngredient<>(SearchJobsTest.TEXT, value);
    }

    @AfterEach
    void clearSampling() {
        // The grindstone test sets this JVM-wide property, and clearing it keeps sampling off for
        // tests that run later.
        System.clearProperty("jeirewired.enableRecipeSampling");
    }

    @Test
    void recipeLookupsAnswerFromPostingsFocusLinksAndDistinctStreams() {
        JeiRewired.initialize();
        RecipePostingPipeline<RecipeType<?>, Object> postings = new RecipePostingPipeline<>();
        RecipeType<String> crafting = RecipeType.create("minecraft", "crafting", String.class);
        // The supplier gives two inputs for the INPUT role and an empty list for every other role;
        // the bridge reads it by role.
        IIngredientSupplier supplier = role -> role == RecipeIngredientRole.INPUT ? List.of(typed("stone"), typed("stick")) : List.of();
        Collection<ITypedIngredient<?>> inputs = IngredientSupplierBridge.ingredients(supplier, RecipeIngredientRole.INPUT);
        // The two functions pull the type key and the value key from each ingredient, so (TEXT,
        // stone) and (TEXT, stick) both post to pickaxe.
        postings.add(crafting, "pickaxe", inputs, ITypedIngredient::getType, ITypedIngredient::getIngredient);
        postings.addCatalyst(crafting, SearchJobsTest.TEXT, "table");
        assertEquals(List.of("pickaxe"), postings.recipes(crafting, SearchJobsTest.TEXT, "stick"));
        // A comparator that returns 0 ties every category, so the result is just the categories
        // posted for stone; here that is only crafting.
        assertEquals(List.of(crafting), postings.categories(SearchJobsTest.TEXT, "stone", (a, b) -> 0).toList());
        assertTrue(postings.isCatalyst(crafting, SearchJobsTest.TEXT, "table"));
        // A plain string is not an ingredient supplier, so the bridge throws instead of returning
        // an empty list.
        assertThrows(IllegalStateException.class, () -> IngredientSupplierBridge.ingredients("pickaxe", RecipeIngredientRole.INPUT));

        FocusLinkStorage links = new FocusLinkStorage();
        Map<Object, Object> map = new IdentityHashMap<>();
        Object plain = new Object();
        Object linked = new Object();
        List<String> slots = List.of("slot");
        // The key has no previous value, so storing an empty list returns null, as Map.put does.
        assertNull(links.put(map, plain, List.of()));
        links.put(map, linked, slots);
        assertEquals(List.of(), links.get(map, plain));
        assertSame(slots, links.get(map, linked));
        // Putting slots over the stored empty list returns that empty list as the previous value.
        assertEquals(List.of(), links.put(map, plain, slots));
        assertSame(slots, links.get(map, plain));
        // The first occurrence of each value is kept in stream order: b,a,b,c,a gives b,a,c.
        assertEquals(List.of("b", "a", "c"), RecipeDistinct.distinct(Stream.of("b", "a", "b", "c", "a")).toList());
        // Both ingredients are empty but both are counted, which gives 2.
        assertEquals(2, VanillaRecipeInputCounter.count(List.of(Ingredient.EMPTY, Ingredient.of(ItemStack.EMPTY))));
    }

    @Test
    void brewingIndexFollowsTheRecipesTheMakerAddsAndRemoves() {
        Set<IJeiBrewingRecipe> recipes = new HashSet<>();
        Brew awkward = new Brew("awkward");
        // An empty set has nothing to match, so the result is null.
        assertNull(BrewingRecipeIndex.find(recipes, awkward));
        recipes.add(awkward);
        // The set is changed first and the index is told afterwards; the test keeps this order on
        // remove as well.
        BrewingRecipeIndex.added(recipes, awkward);
        // The probe is a new but equal Brew, and the stored instance comes back.
        assertSame(awkward, BrewingRecipeIndex.find(recipes, new Brew("awkward")));
        recipes.remove(awkward);
        BrewingRecipeIndex.removed(recipes, awkward);
        assertNull(BrewingRecipeIndex.find(recipes, awkward));
        // A change that was never reported is caught by the size check.
        recipes.add(new Brew("thick"));
        assertEquals(new Brew("thick"), BrewingRecipeIndex.find(recipes, new Brew("thick")));
    }

    /**
     * Picks the first declared method with that name whatever its parameters, so handler names
     * must be unique within a mixin. setAccessible lets private handlers run, and the null
     * receiver means they must be static.
     */
    static Object handler(Class<?> mixin, String name, Object... args) throws ReflectiveOperationException {
        Method method = Arrays.stream(mixin.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    /** Six swords of one family through canEnchant's HEAD and RETURN handlers, as JEI's loop reaches them. */
    static int checkedGrindstoneSwords(Holder<Enchantment> enchantment) throws ReflectiveOperationException {
        int checked = 0;
        for (int i = 0; i < 6; i++) {
            ItemStack sword = new ItemStack(new SwordItem());
            // The second argument makes the HEAD callback cancellable, so skipFullFamily can
            // cancel it to skip JEI's check.
            CallbackInfoReturnable<Boolean> head = new CallbackInfoReturnable<>("canEnchant", true);
            handler(GrindstoneRecipeRepresentativeMixin.class, "jeirewired$skipFullFamily", null, sword, enchantment, null, head);
            // A cancelled head means JEI never checks this sword, so it is not counted.
            if (!head.isCancelled()) {
                checked++;
                // The RETURN callback carries a true result, as if JEI accepted the pair, so the
                // sword counts toward its family's limit.
                handler(GrindstoneRecipeRepresentativeMixin.class, "jeirewired$recordRepresentative", null, sword, enchantment, null, new CallbackInfoReturnable<>("canEnchant", true, true));
            }
        }
        return checked;
    }

    @Test
    void grindstoneChecksAreLimitedPerFamilyPreviewsFailSafelyAndGridOverlapIsExact() throws ReflectiveOperationException {
        System.setProperty("jeirewired.enableRecipeSampling", "true");
        // An empty anonymous Holder gives one distinct enchantment key; the same instance is used
        // for both passes.
        Holder<Enchantment> enchantment = new Holder<>() { };
        // The maker's own arguments are unused here and passed as null; the callback is not
        // cancellable.
        handler(GrindstoneRecipeMakerForgeMixin.class, "jeirewired$beginPass", null, null, null, new CallbackInfoReturnable<>("getDisenchantRecipes", false));
        // Inside the pass only the first three of the six swords of one family reach JEI's check.
        assertEquals(3, checkedGrindstoneSwords(enchantment));
        handler(GrindstoneRecipeMakerForgeMixin.class, "jeirewired$endPass", List.of());
        // Once endPass has run, no limit applies and all six swords are checked.
        assertEquals(6, checkedGrindstoneSwords(enchantment));

        List<RuntimeException> failures = new ArrayList<>();
        // With the guard true and a throwing supplier, resolve returns the fallback and passes the
        // exception to the failure consumer.
        assertSame(ItemStack.EMPTY, RecipePreviewSafety.resolve(() -> true, () -> {
            throw new IllegalStateException("broken recipe");
        }, ItemStack.EMPTY, failures::add));
        assertEquals(1, failures.size());

        // The slot covers x and y from 0 to 17. The first area starts at x 20 and misses the slot;
        // the second covers 17 to 21 and overlaps at the corner (17,17).
        ImmutableRect2i slot = new ImmutableRect2i(0, 0, 18, 18);
        List<ImmutableRect2i> areas = List.of(new ImmutableRect2i(20, 0, 5, 5), new ImmutableRect2i(17, 17, 5, 5));
        assertTrue(RectangleIntersections.intersects(areas, slot));
        // With only the missing area, copied into an ArrayList, the result is false.
        assertEquals(false, RectangleIntersections.intersects(new ArrayList<>(areas.subList(0, 1)), slot));
        // An AbstractList that is not an ArrayList must give the same answer as the copy.
        List<ImmutableRect2i> custom = new AbstractList<>() {
            public ImmutableRect2i get(int index) { return areas.get(index); }
            public int size() { return areas.size(); }
        };
        assertTrue(RectangleIntersections.intersects(custom, slot));
        // A null slot throws even with no areas, so the slot is used before the area list is
        // looked at.
        assertThrows(NullPointerException.class, () -> RectangleIntersections.intersects(List.of(), null));
    }
}
