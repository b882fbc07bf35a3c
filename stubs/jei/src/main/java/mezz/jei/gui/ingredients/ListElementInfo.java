package mezz.jei.gui.ingredients;

import java.util.Collection;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.common.config.IIngredientFilterConfig;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in for JEI's list element facts: a display name, the mod, an id, tags and tooltip lines.
 */
public class ListElementInfo<V> implements IListElementInfo<V> {
    private final IListElement<V> element;
    private final String displayName;
    private final String modId;
    private final String modName;
    private final ResourceLocation resourceLocation;
    private final List<String> tags;
    private final List<? extends FormattedText> tooltip;

    public ListElementInfo(IListElement<V> element, String displayName, String modName, ResourceLocation resourceLocation,
                           List<String> tags, List<? extends FormattedText> tooltip) {
        this.element = element;
        this.displayName = displayName.toLowerCase(Locale.ROOT);
        this.modId = resourceLocation.getNamespace();
        this.modName = modName.toLowerCase(Locale.ROOT);
        this.resourceLocation = resourceLocation;
        this.tags = tags;
        this.tooltip = tooltip;
    }

    @Override
    public List<String> getNames() {
        return List.of(displayName);
    }

    @Override
    public List<String> getModNames() {
        return List.of(modName);
    }

    @Override
    public List<String> getModIds() {
        return List.of(modId);
    }

    @Override
    public String getModNameForSorting() {
        return modName;
    }

    @Override
    public Set<String> getTooltipStrings(IIngredientFilterConfig config, IIngredientManager ingredientManager) {
        // Ignores both arguments and splits the fixed tooltip lines given to the constructor,
        // whereas JEI builds the tooltip from the ingredient and the config.
        return getStrings(tooltip);
    }

    /**
     * JEI's tokenizer of tooltip lines: each lower-cased word of each line.
     */
    private static Set<String> getStrings(List<? extends FormattedText> lines) {
        Set<String> words = new LinkedHashSet<>();
        for (FormattedText line : lines) {
            for (String word : line.getString().toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!word.isEmpty()) {
                    words.add(word);
                }
            }
        }
        return words;
    }

    @Override
    public Collection<String> getTagStrings(IIngredientManager ingredientManager) {
        return tags;
    }

    @Override
    public Stream<ResourceLocation> getTagIds(IIngredientManager ingredientManager) {
        return tags.stream().map(tag -> {
            String[] parts = tag.split(":", 2);
            return ResourceLocation.fromNamespaceAndPath(parts[0], parts[1]);
        });
    }

    @Override
    public Iterable<Integer> getColors(IIngredientManager ingredientManager) {
        // Always empty in this stub, so a color search finds nothing; JEI takes the colors from
        // the ingredient.
        return List.of();
    }

    @Override
    public Collection<String> getCreativeTabsStrings(IIngredientManager ingredientManager) {
        // Always empty here; JEI lists the creative tabs that hold the ingredient.
        return List.of();
    }

    @Override
    public int getCreatedIndex() {
        return element.getCreatedIndex();
    }

    @Override
    public ResourceLocation getResourceLocation() {
        return resourceLocation;
    }

    public Identifier getIdentifier() {
        return Identifier.fromNamespaceAndPath(resourceLocation.getNamespace(), resourceLocation.getPath());
    }

    @Override
    public IListElement<V> getElement() {
        return element;
    }

    @Override
    public ITypedIngredient<V> getTypedIngredient() {
        return element.getTypedIngredient();
    }
}
