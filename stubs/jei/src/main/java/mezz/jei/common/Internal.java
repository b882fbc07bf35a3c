package mezz.jei.common;

import java.util.Optional;

import mezz.jei.api.runtime.IJeiRuntime;

/**
 * Stand-in for JEI's internal singletons: the runtime once JEI has started, and whether the client
 * has received the game's recipes.
 */
public final class Internal {
    private static volatile IJeiRuntime runtime;
    private static volatile boolean clientRecipes;

    private Internal() {
    }

    public static Optional<IJeiRuntime> getOptionalJeiRuntime() {
        return Optional.ofNullable(runtime);
    }

    public static void setRuntime(IJeiRuntime jeiRuntime) {
        runtime = jeiRuntime;
    }

    public static boolean hasClientRecipes() {
        return clientRecipes;
    }

    public static void setClientRecipes(boolean received) {
        clientRecipes = received;
    }
}
