package mezz.jei.gui.search;

/**
 * Stand-in for JEI's search indexes (its later versions rebuild one index at a time); the
 * stand-in builds every prefix as one index.
 */
public enum ElementSearchIndex {
    ALL
}
