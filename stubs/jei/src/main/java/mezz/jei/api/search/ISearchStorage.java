package mezz.jei.api.search;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Stand-in for JEI's search storage: strings mapped to the values found by them.
 */
public interface ISearchStorage<T> {
    void getSearchResults(String token, Consumer<Collection<T>> resultsConsumer);

    void getAllElements(Consumer<Collection<T>> resultsConsumer);

    void put(String key, T value);

    String statistics();
}
