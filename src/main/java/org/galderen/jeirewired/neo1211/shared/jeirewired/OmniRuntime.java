/*
 * Detects the running mod loader and Minecraft version through reflection alone, so the same class
 * runs under Fabric, NeoForge or Forge without compile-time links to them. platform picks the
 * loader, minecraftVersion reads the version through that loader's API, and targetKey turns the
 * version into a key that builds the payload class and package names. The newInstance, invoke and
 * invokeStatic helpers then load and call those classes by name, wrapping reflection failures in
 * IllegalStateException.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

/** Loader/version selection shared by Fabric, NeoForge, and Forge builds. */
public final class OmniRuntime {
    private OmniRuntime() {
    }

    /**
     * Probes loader classes in a fixed order, so the first one found wins; for example, Fabric is
     * reported whenever its loader class is visible, whatever else is present.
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

    public static String minecraftVersion() {
        if ("fabric".equals(platform())) {
            // Walks getInstance, getModContainer("minecraft"), getMetadata, getVersion and
            // getFriendlyString, all by name, since no loader types are referenced directly.
            try {
                Class<?> fabricLoader = load("net.fabricmc.loader.api.FabricLoader");
                Object loader = fabricLoader.getMethod("getInstance").invoke(null);
                Object result = fabricLoader.getMethod("getModContainer", String.class)
                        .invoke(loader, "minecraft");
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
        // Any platform other than neoforge falls back to the Forge class name, which also covers
        // "unknown".
        String loaderClass = "neoforge".equals(platform())
                ? "net.neoforged.fml.loading.FMLLoader"
                : "net.minecraftforge.fml.loading.FMLLoader";
        try {
            Class<?> loader = load(loaderClass);
            Object info;
            try {
                // The static versionInfo() is tried first; if the loader class has no such method,
                // getCurrent().getVersionInfo() is used instead.
                info = loader.getMethod("versionInfo").invoke(null);
            } catch (NoSuchMethodException exception) {
                Object current = loader.getMethod("getCurrent").invoke(null);
                info = current.getClass().getMethod("getVersionInfo").invoke(current);
            }
            // mcVersion is looked up on the runtime class of whatever info object came back.
            return info.getClass().getMethod("mcVersion").invoke(info).toString();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Could not read Minecraft version from the active mod loader", exception);
        }
    }

    public static String targetKey() {
        // For example "1.21.11" maps to "12111"; any version not listed throws.
        return switch (minecraftVersion()) {
            case "1.20.1" -> "1201";
            case "1.21.1" -> "1211";
            case "1.21.11" -> "12111";
            case "26.1.2" -> "2612";
            case "26.2" -> "262";
            case "26.3" -> "263";
            default -> throw new IllegalStateException(
                    "JEI Rewired 1.3.4 has no payload for Minecraft " + minecraftVersion());
        };
    }

    public static String fabricEntrypoint() {
        // For Minecraft 1.21.1 this gives
        // org.galderen.jeirewired.fabric1211.fabric.JeiRewiredFabric.
        return "org.galderen.jeirewired.fabric" + targetKey() + ".fabric.JeiRewiredFabric";
    }

    public static String neoPackage() {
        return "org.galderen.jeirewired.neo" + targetKey();
    }

    public static String forgeInitializer() {
        // Only keys 1201 and 1211 have Forge classes, so other versions accepted by targetKey
        // still throw here.
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.JeiRewired";
            case "1211" -> "org.galderen.jeirewired.forge1211.JeiRewired";
            default -> throw new IllegalStateException(
                    "JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    public static String forgeTickHandler() {
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.forge.ForgeClientTickHandler";
            case "1211" -> "org.galderen.jeirewired.forge1211.forge.ForgeClientTickHandler1211";
            default -> throw new IllegalStateException(
                    "JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    public static Object newInstance(String className) {
        try {
            // Requires a public no-argument constructor; an exception thrown by the constructor
            // reaches the caller as the cause of the wrapping exception.
            return load(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw failure("create " + className, exception);
        }
    }

    public static void invoke(Object instance, String methodName) {
        try {
            Method method = instance.getClass().getMethod(methodName);
            method.invoke(instance);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + instance.getClass().getName() + "." + methodName, exception);
        }
    }

    public static void invokeStatic(String className, String methodName) {
        // Passing an explicit empty array binds the call to the varargs overload rather than to
        // this method itself.
        invokeStatic(className, methodName, new Object[0]);
    }

    /**
     * Picks the first public static method, in the order getMethods returns them, whose name and
     * parameter count match and whose parameter types accept each non-null argument.
     */
    public static void invokeStatic(String className, String methodName, Object... arguments) {
        try {
            Class<?> type = load(className);
            Method match = null;
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName)
                        && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == arguments.length) {
                    Class<?>[] parameters = method.getParameterTypes();
                    boolean compatible = true;
                    for (int i = 0; i < parameters.length; i++) {
                        // A null argument matches any parameter; isInstance is false for primitive
                        // classes, so a boxed argument never matches a primitive parameter.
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
     * Uses the thread's context class loader when set, otherwise this class's loader, and runs the
     * class's static initialisers.
     */
    private static Class<?> load(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = OmniRuntime.class.getClassLoader();
        }
        return Class.forName(name, true, loader);
    }

    private static boolean classPresent(String name) {
        try {
            // Passing false means probing a loader class does not run its static initialisers.
            Class.forName(name, false, OmniRuntime.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private static IllegalStateException failure(String operation, ReflectiveOperationException exception) {
        // For an InvocationTargetException the exception thrown by the target is used as the
        // cause, so callers see the real failure.
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause() : exception;
        return new IllegalStateException("Could not " + operation, cause);
    }
}
