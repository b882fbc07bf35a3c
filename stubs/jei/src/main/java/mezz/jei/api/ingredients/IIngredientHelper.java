package mezz.jei.api.ingredients;

import java.util.stream.Stream;

import mezz.jei.api.ingredients.subtypes.UidContext;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for JEI's ingredient helper, with the members the mod calls.
 */
public interface IIngredientHelper<V> {
    Object getUid(V ingredient, UidContext context);

    default Object getUid(ITypedIngredient<V> typedIngredient, UidContext context) {
        return getUid(typedIngredient.getIngredient(), context);
    }

    String getErrorInfo(V ingredient);

    default boolean isValidIngredient(V ingredient) {
        return true;
    }

    default boolean isIngredientOnServer(V ingredient) {
        return true;
    }

    default Stream<Identifier> getTagStream(V ingredient) {
        return Stream.empty();
    }
}
