package mezz.jei.common.search;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;

import mezz.jei.api.search.ISearchStorageBuilder;
import mezz.jei.api.search.ISearchStorageBuilderFactory;

/**
 * Stand-in for JEI's search prefix: its character, its mode, the strings an element is found by,
 * and the storage those strings go into.
 */
public class PrefixInfo<T, U> {
    private final String name;
    private final char prefix;
    private final Supplier<SearchMode> modeSupplier;
    private final Function<T, Collection<String>> stringsGetter;
    private final ISearchStorageBuilderFactory storageBuilderFactory;

    public PrefixInfo(String name, char prefix, Supplier<SearchMode> modeSupplier, Function<T, Collection<String>> stringsGetter,
                      ISearchStorageBuilderFactory storageBuilderFactory) {
        this.name = name;
        this.prefix = prefix;
        this.modeSupplier = modeSupplier;
        this.stringsGetter = stringsGetter;
        this.storageBuilderFactory = storageBuilderFactory;
    }

    public char getPrefix() {
        return prefix;
    }

    public SearchMode getMode() {
        return modeSupplier.get();
    }

    public ISearchStorageBuilder<U> createStorageBuilder() {
        return storageBuilderFactory.create();
    }

    public Collection<String> getStrings(T element) {
        return stringsGetter.apply(element);
    }

    @Override
    public String toString() {
        return name;
    }
}
