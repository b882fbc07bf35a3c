package mezz.jei.common.search;

import java.util.Collection;
import java.util.function.Consumer;

import mezz.jei.api.search.ISearchStorage;

/**
 * Stand-in for JEI's searchable of one prefix: its storage and its prefix.
 */
public class PrefixedSearchable<T, U> {
    private final ISearchStorage<U> searchStorage;
    private final PrefixInfo<T, U> prefixInfo;

    public PrefixedSearchable(ISearchStorage<U> searchStorage, PrefixInfo<T, U> prefixInfo) {
        this.searchStorage = searchStorage;
        this.prefixInfo = prefixInfo;
    }

    public ISearchStorage<U> getSearchStorage() {
        return searchStorage;
    }

    public PrefixInfo<T, U> getPrefixInfo() {
        return prefixInfo;
    }

    public Collection<String> getStrings(T element) {
        return prefixInfo.getStrings(element);
    }

    public SearchMode getMode() {
        return prefixInfo.getMode();
    }

    public void getSearchResults(String token, Consumer<Collection<U>> resultsConsumer) {
        searchStorage.getSearchResults(token, resultsConsumer);
    }

    public void getAllElements(Consumer<Collection<U>> resultsConsumer) {
        searchStorage.getAllElements(resultsConsumer);
    }
}
