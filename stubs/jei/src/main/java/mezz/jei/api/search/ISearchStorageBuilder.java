package mezz.jei.api.search;

/**
 * Stand-in for JEI's search storage builder.
 */
public interface ISearchStorageBuilder<T> {
    void put(String key, T value);

    ISearchStorage<T> build();
}
