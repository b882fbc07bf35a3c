package mezz.jei.api.recipe;

import java.util.List;

/**
 * Stand-in for JEI's focus group.
 */
public interface IFocusGroup {
    boolean isEmpty();

    List<IFocus<?>> getAllFocuses();
}
