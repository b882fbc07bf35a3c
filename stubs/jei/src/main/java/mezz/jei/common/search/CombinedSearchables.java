package mezz.jei.common.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for JEI's search over every prefix that searches without its prefix character.
 */
public class CombinedSearchables<T> {
    private final List<PrefixedSearchable<?, T>> searchables = new ArrayList<>();

    public void addSearchable(PrefixedSearchable<?, T> searchable) {
        searchables.add(searchable);
    }

    public void getSearchResults(String token, Consumer<Collection<T>> resultsConsumer) {
        for (PrefixedSearchable<?, T> searchable : searchables) {
            if (searchable.getMode() == SearchMode.ENABLED) {
                searchable.getSearchResults(token, resultsConsumer);
            }
        }
    }
}
