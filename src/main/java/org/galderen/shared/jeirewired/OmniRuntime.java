/*
 * Detects the running mod loader by probing for its loader class, reads the Minecraft version
 * through that loader's API by reflection, and maps the version to a short key from which payload
 * class and package names are built. Nothing is cached: each name builder calls targetKey, which
 * calls minecraftVersion, which calls platform again. The other helpers create objects and call
 * methods by name, and they turn reflective failures into an IllegalStateException whose cause is
 * the target's own exception when there is one.
 */
package org.galderen.shared.jeirewired;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

/**
 * One reflective resolver for Fabric Loader and the Forge-family loaders.
 * Common code stays independent of every mod loader.
 */
public final class OmniRuntime {

    private OmniRuntime() {}

    public static String platform() {
        // The order decides ties: if Fabric's class is visible it wins, even when a Forge-family
        // loader class is also present.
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
            try {
                Class<?> fabricLoader = load("net.fabricmc.loader.api.FabricLoader");
                Object loader = fabricLoader.getMethod("getInstance").invoke(null);
                Object result = fabricLoader.getMethod("getModContainer", String.class).invoke(loader, "minecraft");
                // The pattern test also rejects a non-Optional return. An empty Optional leaves
                // this branch without returning, so execution continues into the Forge-family
                // lookup below.
                if (result instanceof Optional<?> optional && optional.isPresent()) {
                    Object metadata = load("net.fabricmc.loader.api.ModContainer").getMethod("getMetadata").invoke(optional.get());
                    Object version = load("net.fabricmc.loader.api.metadata.ModMetadata").getMethod("getVersion").invoke(metadata);
                    return load("net.fabricmc.loader.api.Version").getMethod("getFriendlyString").invoke(version).toString();
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                throw new IllegalStateException("Could not read Minecraft version from Fabric Loader", exception);
            }
        }

        // Any platform other than neoforge, including unknown, uses the Forge class name.
        String loaderClass = "neoforge".equals(platform())
            ? "net.neoforged.fml.loading.FMLLoader"
            : "net.minecraftforge.fml.loading.FMLLoader";
        try {
            Class<?> loader = load(loaderClass);
            Object info;
            try {
                // The static versionInfo() is tried first; only when that method does not exist is
                // the info fetched from the object returned by getCurrent().
                info = loader.getMethod("versionInfo").invoke(null);
            } catch (NoSuchMethodException exception) {
                Object current = loader.getMethod("getCurrent").invoke(null);
                info = current.getClass().getMethod("getVersionInfo").invoke(current);
            }
            // mcVersion is looked up on the runtime class of info, so either path works as long as
            // the returned type has a public mcVersion().
            return info.getClass().getMethod("mcVersion").invoke(info).toString();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Could not read Minecraft version from the active mod loader", exception);
        }
    }

    public static String targetKey() {
        // Each supported version maps to its digits with the dots removed, e.g. 1.21.1 gives 1211
        // and 26.1.2 gives 2612. Any other version throws, and the message reads the version a
        // second time.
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
     * For "1.20.1" this yields org.galderen.jeirewired.fabric1201.fabric.JeiRewiredFabric.
     */
    public static String fabricEntrypoint() {
        return "org.galderen.jeirewired.fabric" + targetKey() + ".fabric.JeiRewiredFabric";
    }

    public static String neoPackage() {
        // For Minecraft 1.21.1 this yields org.galderen.jeirewired.neo1211.
        return "org.galderen.jeirewired.neo" + targetKey();
    }

    public static String forgeInitializer() {
        // Only keys 1201 and 1211 have Forge classes, so versions that targetKey accepts, such as
        // 26.2, still throw here.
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

    public static Object newInstance(String className) {
        try {
            // getConstructor requires a public no-argument constructor; an exception thrown inside
            // that constructor becomes the cause via failure.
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
        // The empty array makes the overload below match only zero-parameter static methods.
        invokeStatic(className, methodName, new Object[0]);
    }

    public static void invokeStatic(String className, String methodName, Object... arguments) {
        try {
            Class<?> type = load(className);
            Method match = null;
            // Picks the first public static method with this name and arity whose parameters
            // accept the arguments. A null argument fits any parameter, while a primitive
            // parameter never fits because Class.isInstance is false for primitive classes.
            // getMethods returns methods in no fixed order, so which of several fitting overloads
            // wins is not defined.
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(methodName)
                    || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != arguments.length) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < parameters.length; i++) {
                    if (arguments[i] == null || parameters[i].isInstance(arguments[i])) {
                        continue;
                    }
                    compatible = false;
                    break;
                }
                if (compatible) {
                    match = method;
                    break;
                }
            }
            if (match == null) {
                // Thrown inside the try, so it reaches the caller as an IllegalStateException like
                // any other lookup failure.
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            match.invoke(null, arguments);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + className + "." + methodName, exception);
        }
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        // The context class loader is preferred, with this class's loader as the fallback, and the
        // class is initialized on load.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = OmniRuntime.class.getClassLoader();
        }
        return Class.forName(name, true, loader);
    }

    private static boolean classPresent(String name) {
        try {
            // Passing false avoids running static initializers while probing, and the lookup uses
            // this class's own loader rather than the context loader that load prefers.
            Class.forName(name, false, OmniRuntime.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private static IllegalStateException failure(String operation, ReflectiveOperationException exception) {
        // Unwrapping InvocationTargetException makes the cause the exception actually thrown by
        // the called method or constructor.
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
            ? invocation.getCause()
            : exception;
        return new IllegalStateException("Could not " + operation, cause);
    }
}
