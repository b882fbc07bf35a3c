/*
 * Builds the output stacks for JEI smithing previews, replacing the upstream setOutput of
 * SmithingCategoryExtension. Each template and base pair is combined with one addition into a
 * three-slot container, and each container is assembled into one preview stack. When a client
 * level exists, assembly goes through RecipePreviewSafety with a fallback to RecipeUtil and an
 * empty default. Failures are logged once per recipe class through a concurrent set that is shared
 * by all instances.
 */
package org.galderen.jeirewired.mixin;

import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.gui.builder.IIngredientAcceptor;
import mezz.jei.common.platform.IPlatformRecipeHelper;
import mezz.jei.library.plugins.vanilla.anvil.SmithingCategoryExtension;
import mezz.jei.library.util.RecipeUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.SmithingRecipe;

import org.galderen.shared.jeirewired.RecipePreviewSafety;
import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = SmithingCategoryExtension.class, remap = false)
public abstract class SmithingRecipePreviewMixin {
    @Unique
    private static final Logger JEIREWIRED_LOGGER = LogUtils.getLogger();
    /**
     * Records every recipe class that has already been logged. It is a concurrent set, so
     * concurrent preview builds can check and add classes without extra locking.
     */
    @Unique
    private static final Set<Class<?>> JEIREWIRED_REPORTED_RECIPE_CLASSES = ConcurrentHashMap.newKeySet();

    /**
     * The recipe helper owned by the target class. It supplies the template, base and addition
     * ingredients of each recipe.
     */
    @Shadow @Final
    private IPlatformRecipeHelper recipeHelper;

    /**
     * Replaces upstream setOutput to guard smithing recipe preview assembly.
     */
    @Overwrite
    public <T extends IIngredientAcceptor<T>> void setOutput(SmithingRecipe recipe, T output) {
        // One output stack is added per template and base pair. For example, 2 templates and 3
        // bases give 6 stacks. Because empty ingredients turn into a single placeholder stack, an
        // empty template or base still gives one pass instead of no output.
        List<ItemStack> templates = jeirewired$itemsOrEmpty(recipeHelper.getTemplate(recipe));
        List<ItemStack> bases = jeirewired$itemsOrEmpty(recipeHelper.getBase(recipe));
        // Only the first addition stack is used, so additions never multiply the number of
        // previews.
        ItemStack addition = jeirewired$firstOrEmpty(recipeHelper.getAddition(recipe));

        for (ItemStack template : templates) {
            for (ItemStack base : bases) {
                Container input = jeirewired$createInput(template, base, addition);
                output.addItemStack(jeirewired$assemblePreview(input, recipe));
            }
        }
    }

    @Unique
    private static List<ItemStack> jeirewired$itemsOrEmpty(Ingredient ingredient) {
        // If m_43908_ yields no stacks, a one-element list holding ItemStack.f_41583_ is returned
        // so the nested loops in setOutput still run once.
        List<ItemStack> items = Arrays.asList(ingredient.m_43908_());
        return items.isEmpty() ? List.of(ItemStack.f_41583_) : items;
    }

    @Unique
    private static ItemStack jeirewired$firstOrEmpty(Ingredient ingredient) {
        ItemStack[] items = ingredient.m_43908_();
        // With no stacks this returns ItemStack.f_41583_ rather than indexing into an empty array.
        return items.length == 0 ? ItemStack.f_41583_ : items[0];
    }

    @Unique
    private static Container jeirewired$createInput(ItemStack template, ItemStack base, ItemStack addition) {
        // Slot order matters: template goes in slot 0, base in slot 1 and addition in slot 2, the
        // layout the recipe reads during assembly.
        SimpleContainer input = new SimpleContainer(3);
        input.m_6836_(0, template);
        input.m_6836_(1, base);
        input.m_6836_(2, addition);
        return input;
    }

    @Unique
    private static ItemStack jeirewired$assemblePreview(Container input, Recipe recipe) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a client level, m_5818_ cannot be given a level argument, so assembly goes
        // straight to RecipeUtil.
        if (level == null) {
            return RecipeUtil.assembleResultItem(input, recipe);
        }

        // Passes the level-based m_5818_ assembly as the first supplier, RecipeUtil as the second,
        // ItemStack.f_41583_ as the default, and a callback that receives any error.
        return RecipePreviewSafety.resolve(
                () -> recipe.m_5818_(input, level),
                () -> RecipeUtil.assembleResultItem(input, recipe),
                ItemStack.f_41583_,
                error -> {
                    // add returns false for a class already in the set, so each recipe class
                    // produces at most one warning no matmatter how many previews fail.
                    if (JEIREWIRED_REPORTED_RECIPE_CLASSES.add(recipe.getClass())) {
                        JEIREWIRED_LOGGER.warn(
                                "Could not assemble a JEI smithing preview for {}; leaving its output empty: {}",
                                recipe.getClass().getName(),
                                error.toString()
                        );
                    }
                }
        );
    }
}
