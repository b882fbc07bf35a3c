package mezz.jei.library.ingredients.subtypes;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;

/**
 * Stand-in for JEI's subtype interpreters, by item.
 */
public class SubtypeInterpreters {
    private final Map<Object, ISubtypeInterpreter<?>> map = new IdentityHashMap<>();

    public void addInterpreter(Object base, ISubtypeInterpreter<?> interpreter) {
        map.put(base, interpreter);
    }

    public Optional<ISubtypeInterpreter<?>> get(Object base) {
        return Optional.ofNullable(map.get(base));
    }
}
