/*
 * Detects the running mod loader and Minecraft version by reflection, then maps that version to
 * the names of the matching payload classes and creates or calls them by name. platform probes for
 * loader classes, and minecraftVersion reads the version through that loader's API. targetKey
 * turns the version into a suffix, which fabricEntrypoint, neoPackage, forgeInitializer and
 * forgeTickHandler build names from. newInstance, invoke and invokeStatic then use those names,
 * turning reflective failures into IllegalStateException.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

public final class OmniRuntime {
    private OmniRuntime() {}

    /**
     * Checks Fabric first, then NeoForge, then Forge, and returns the first whose loader class is
     * visible; the probes do not initialize the classes.
     */
    public static String platform() {
        if (classPresent("net.fabricmc.loader.api.FabricLoader")) {
            return "fabric";
        }
        if (classPresent("net.neoforged.fml.loading.FMLLoader")) {
            return "neoforge";
        }
        if (classPresent("net.minecraftforge.fml.loading.FMLLoader")) {
            return "forge";
        }
        return "unknown";
    }

    /**
     * The Fabric path calls FabricLoader.getInstance().getModContainer("minecraft") and reads the
     * container's metadata version as a friendly string. If that Optional is empty, control falls
     * through to the FMLLoader lookup below.
     */
    public static String minecraftVersion() {
        if ("fabric".equals(platform())) {
            try {
                Class<?> fabricLoader = load("net.fabricmc.loader.api.FabricLoader");
                Object loader = fabricLoader.getMethod("getInstance").invoke(null);
                Object result = fabricLoader.getMethod("getModContainer", String.class).invoke(loader, "minecraft");
                if (result instanceof Optional<?> optional && optional.isPresent()) {
                    Object metadata = load("net.fabricmc.loader.api.ModContainer")
                        .getMethod("getMetadata")
                        .invoke(optional.get());
                    Object version = load("net.fabricmc.loader.api.metadata.ModMetadata")
                        .getMethod("getVersion")
                        .invoke(metadata);
                    return load("net.fabricmc.loader.api.Version")
                        .getMethod("getFriendlyString")
                        .invoke(version)
                        .toString();
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                throw new IllegalStateException("Could not read Minecraft version from Fabric Loader", exception);
            }
        }

        // Any platform other than neoforge, unknown included, uses the Forge class name.
        String loaderClass = "neoforge".equals(platform())
            ? "net.neoforged.fml.loading.FMLLoader"
            : "net.minecraftforge.fml.loading.FMLLoader";
        try {
            Class<?> loader = load(loaderClass);
            Object info;
            // Tries a static versionInfo() first; if no such method exists, it falls back to
            // getCurrent().getVersionInfo(). Either object must expose mcVersion().
            try {
                info = loader.getMethod("versionInfo").invoke(null);
            } catch (NoSuchMethodException exception) {
                Object current = loader.getMethod("getCurrent").invoke(null);
                info = current.getClass().getMethod("getVersionInfo").invoke(current);
            }
            return info.getClass().getMethod("mcVersion").invoke(info).toString();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Could not read Minecraft version from the active mod loader", exception);
        }
    }

    /**
     * Maps a Minecraft version to the suffix used in payload package names. For example, "1.21.1"
     * gives "1211", so fabricEntrypoint returns
     * org.galderen.jeirewired.fabric1211.fabric.JeiRewiredFabric. Any unlisted version throws.
     */
    public static String targetKey() {
        return switch (minecraftVersion()) {
            case "1.20.1" -> "1201";
            case "1.21.1" -> "1211";
            case "1.21.11" -> "12111";
            case "26.1.2" -> "2612";
            case "26.2" -> "262";
            case "26.3" -> "263";
            default -> throw new IllegalStateException("JEI Rewired 1.3.4 has no payload for Minecraft " + minecraftVersion());
        };
    }

    /**
     * Each name builder calls targetKey, so each one reads the version again and throws for a
     * version that is not listed.
     */
    public static String fabricEntrypoint() {
        return "org.galderen.jeirewired.fabric" + targetKey() + ".fabric.JeiRewiredFabric";
    }

    /**
     * For Minecraft 26.2 this gives org.galderen.jeirewired.neo262.
     */
    public static String neoPackage() {
        return "org.galderen.jeirewired.neo" + targetKey();
    }

    /**
     * Only the 1201 and 1211 keys have Forge classes; the other listed versions still throw here.
     */
    public static String forgeInitializer() {
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.JeiRewired";
            case "1211" -> "org.galderen.jeirewired.forge1211.JeiRewired";
            default -> throw new IllegalStateException("JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    public static String forgeTickHandler() {
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.forge.ForgeClientTickHandler";
            case "1211" -> "org.galderen.jeirewired.forge1211.forge.ForgeClientTickHandler1211";
            default -> throw new IllegalStateException("JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    /**
     * Needs a public no-argument constructor; the class is loaded and initialized through load.
     */
    public static Object newInstance(String className) {
        try {
            return load(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw failure("create " + className, exception);
        }
    }

    /**
     * getMethod finds only public no-argument methods, inherited ones included.
     */
    public static void invoke(Object instance, String methodName) {
        try {
            Method method = instance.getClass().getMethod(methodName);
            method.invoke(instance);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + instance.getClass().getName() + "." + methodName, exception);
        }
    }

    /**
     * Targets a static method with no parameters, matched the same way as below.
     */
    public static void invokeStatic(String className, String methodName) {
        invokeStatic(className, methodName, new Object[0]);
    }

    /**
     * Picks the first public static method, in getMethods order, that has the right name and
     * parameter count and whose parameter types accept every non-null argument. Throws a wrapped
     * NoSuchMethodException when none fits.
     */
    public static void invokeStatic(String className, String methodName, Object... arguments) {
        try {
            Class<?> type = load(className);
            Method match = null;
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(methodName)
                    || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != arguments.length) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < parameters.length; i++) {
                    // A null argument matches any parameter type. A primitive parameter never
                    // matches a non-null argument, because isInstance is false for primitive
                    // classes.
                    if (arguments[i] != null && !parameters[i].isInstance(arguments[i])) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    match = method;
                    break;
                }
            }
            if (match == null) {
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            match.invoke(null, arguments);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + className + "." + methodName, exception);
        }
    }

    /**
     * Prefers the thread's context class loader, falls back to this class's own loader when none
     * is set, and initializes the class.
     */
    private static Class<?> load(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = OmniRuntime.class.getClassLoader();
        }
        return Class.forName(name, true, loader);
    }

    /**
     * Unlike load, this uses this class's own loader and does not initialize, so probing runs no
     * static initializers.
     */
    private static boolean classPresent(String name) {
        try {
            Class.forName(name, false, OmniRuntime.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Unwraps InvocationTargetException so the cause is what the called code threw; other
     * exceptions are passed on unchanged.
     */
    private static IllegalStateException failure(String operation, ReflectiveOperationException exception) {
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
            ? invocation.getCause()
            : exception;
        return new IllegalStateException("Could not " + operation, cause);
    }
}
