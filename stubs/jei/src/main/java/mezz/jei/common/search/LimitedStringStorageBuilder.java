package mezz.jei.common.search;

import java.util.HashSet;
import java.util.Set;

import mezz.jei.api.search.ISearchStorage;
import mezz.jei.api.search.ISearchStorageBuilder;
import mezz.jei.api.search.ISearchStorageBuilderFactory;

/**
 * Stand-in for JEI's storage builder that puts each string and value pair once into the builder
 * its factory makes.
 */
public class LimitedStringStorageBuilder<T> implements ISearchStorageBuilder<T> {
    private final ISearchStorageBuilder<T> storageBuilder;
    private final Set<Entry> seen = new HashSet<>();

    private record Entry(String key, Object value) {
    }

    public LimitedStringStorageBuilder(ISearchStorageBuilderFactory storageBuilderFactory) {
        this.storageBuilder = storageBuilderFactory.create();
    }

    @Override
    public void put(String key, T value) {
        if (seen.add(new Entry(key, value))) {
            storageBuilder.put(key, value);
        }
    }

    @Override
    public ISearchStorage<T> build() {
        return storageBuilder.build();
    }
}
