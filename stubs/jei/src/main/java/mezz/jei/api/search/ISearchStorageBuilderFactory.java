package mezz.jei.api.search;

/**
 * Stand-in for JEI's search storage builder factory.
 */
public interface ISearchStorageBuilderFactory {
    <T> ISearchStorageBuilder<T> create();
}
