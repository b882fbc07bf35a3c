package mezz.jei.gui.search;

import mezz.jei.common.search.PrefixInfo;
import mezz.jei.common.search.PrefixedSearchable;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;

/**
 * Stand-in for JEI's index of one search prefix (newer JEI): the prefix's searchable over a fresh
 * storage.
 */
public class ElementSearchIndex {
    private final PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable;

    public ElementSearchIndex(PrefixInfo<IListElementInfo<?>, IListElement<?>> prefixInfo) {
        this.searchable = new PrefixedSearchable<>(prefixInfo.createStorageBuilder().build(), prefixInfo);
    }

    public PrefixedSearchable<IListElementInfo<?>, IListElement<?>> searchable() {
        return searchable;
    }
}
