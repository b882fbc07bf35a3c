package mezz.jei.library.plugins.vanilla.ingredients;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.subtypes.ISubtypeManager;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.common.platform.Services;
import mezz.jei.common.util.StackHelper;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for JEI's item stack helper: an item's uid is its registry id, followed by its subtype
 * when the subtype manager knows one.
 */
public class ItemStackHelper implements IIngredientHelper<ItemStack> {
    private final ISubtypeManager subtypeManager;
    private final StackHelper stackHelper;

    public ItemStackHelper(ISubtypeManager subtypeManager) {
        this.subtypeManager = subtypeManager;
        this.stackHelper = new StackHelper(subtypeManager);
    }

    @Override
    public Object getUid(ItemStack ingredient, UidContext context) {
        String id = String.valueOf(BuiltInRegistries.ITEM.getKey(ingredient.getItem()));
        Object subtype = subtypeManager.getSubtypeInfo(ingredient, context);
        return subtype == null ? id : id + ":" + subtype;
    }

    public ResourceLocation getResourceLocation(ItemStack ingredient) {
        return Services.PLATFORM.getRegistry(Registries.ITEM).getRegistryName(ingredient.getItem())
                .orElseThrow(() -> new IllegalStateException("Item has no registry name: " + ingredient));
    }

    @Override
    public boolean isIngredientOnServer(ItemStack ingredient) {
        return Services.PLATFORM.getRegistry(Registries.ITEM).getRegistryName(ingredient.getItem()).isPresent();
    }

    @Override
    public String getErrorInfo(ItemStack ingredient) {
        // Gives only the stack's string form, whereas JEI builds a fuller description of the stack
        // for error messages.
        return String.valueOf(ingredient);
    }
}
