package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.stream.Stream;

/**
 * Stand-in for JEI's recipe lookup.
 */
public interface IRecipeLookup<R> {
    IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> focuses);

    Stream<R> get();
}
