package mezz.jei.gui.filter;

/**
 * Stand-in for JEI's source of the filter text.
 */
public interface IFilterTextSource {
    String getFilterText();

    boolean setFilterText(String filterText);
}
