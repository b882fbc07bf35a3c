package mezz.jei.common.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import mezz.jei.api.search.ISearchStorage;
import mezz.jei.api.search.ISearchStorageBuilder;

/**
 * Stand-in for JEI's substring index builder: a value is found by any substring of the strings it
 * was put under.
 */
public class BakedSubstringIndexBuilder<T> implements ISearchStorageBuilder<T> {
    private final Map<String, List<T>> entries = new LinkedHashMap<>();

    @Override
    public void put(String key, T value) {
        entries.computeIfAbsent(key, ignored -> new ArrayList<>()).add(value);
    }

    @Override
    public ISearchStorage<T> build() {
        return new Storage<>(entries);
    }

    private static final class Storage<T> implements ISearchStorage<T> {
        private final Map<String, List<T>> entries;

        private Storage(Map<String, List<T>> entries) {
            this.entries = new LinkedHashMap<>(entries);
        }

        @Override
        public synchronized void getSearchResults(String token, Consumer<Collection<T>> resultsConsumer) {
            Set<T> results = Collections.newSetFromMap(new IdentityHashMap<>());
            entries.forEach((key, values) -> {
                if (key.contains(token)) {
                    results.addAll(values);
                }
            });
            resultsConsumer.accept(results);
        }

        @Override
        public synchronized void getAllElements(Consumer<Collection<T>> resultsConsumer) {
            Set<T> results = Collections.newSetFromMap(new IdentityHashMap<>());
            entries.values().forEach(results::addAll);
            resultsConsumer.accept(results);
        }

        @Override
        public synchronized void put(String key, T value) {
            entries.computeIfAbsent(key, ignored -> new ArrayList<>()).add(value);
        }

        @Override
        public synchronized String statistics() {
            return "keys=" + entries.size();
        }
    }
}
