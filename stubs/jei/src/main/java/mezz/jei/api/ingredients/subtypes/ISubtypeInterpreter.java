package mezz.jei.api.ingredients.subtypes;

/**
 * Stand-in for JEI's subtype interpreter.
 */
public interface ISubtypeInterpreter<T> {
    Object getSubtypeData(T ingredient, UidContext context);
}
