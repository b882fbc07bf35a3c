/*
 * Works out which mod loader is running by probing for its loader class, then reads the running
 * Minecraft version from that loader by reflection. It maps that version to a short target key,
 * and the key picks the class or package names of the matching payload. newInstance, invoke and
 * invokeStatic then load and call those classes by name, with no compile-time link. Reflective
 * failures come back as IllegalStateException carrying the underlying cause. Platform and version
 * are looked up again on every call; nothing is cached.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

public final class OmniRuntime {
    private OmniRuntime() {
    }

    public static String platform() {
        // Checks run in this order and the first class found wins, so a classpath that holds
        // several loaders reports fabric.
        if (classPresent("net.fabricmc.loader.api.FabricLoader")) return "fabric";
        if (classPresent("net.neoforged.fml.loading.FMLLoader")) return "neoforge";
        if (classPresent("net.minecraftforge.fml.loading.FMLLoader")) return "forge";
        return "unknown";
    }

    public static String minecraftVersion() {
        // The Fabric chain is getInstance, then getModContainer("minecraft"), getMetadata,
        // getVersion and getFriendlyString, each method looked up on the Fabric API type rather
        // than on the runtime class.
        if ("fabric".equals(platform())) {
            try {
                Class<?> loaderClass = load("net.fabricmc.loader.api.FabricLoader");
                Object loader = loaderClass.getMethod("getInstance").invoke(null);
                Object container = loaderClass.getMethod("getModContainer", String.class).invoke(loader, "minecraft");
                if (container instanceof Optional<?> option && option.isPresent()) {
                    Object metadata = load("net.fabricmc.loader.api.ModContainer").getMethod("getMetadata").invoke(option.get());
                    Object version = load("net.fabricmc.loader.api.metadata.ModMetadata").getMethod("getVersion").invoke(metadata);
                    return load("net.fabricmc.loader.api.Version").getMethod("getFriendlyString").invoke(version).toString();
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                throw new IllegalStateException("Could not read Minecraft version from Fabric Loader", exception);
            }
        }
        // Every platform other than neoforge, including unknown, uses the Forge class name here,
        // so an unknown platform ends in the IllegalStateException below when that class cannot be
        // loaded.
        String loaderClass = "neoforge".equals(platform()) ? "net.neoforged.fml.loading.FMLLoader" : "net.minecraftforge.fml.loading.FMLLoader";
        try {
            Class<?> fmlLoader = load(loaderClass);
            Object versionInfo;
            try {
                // A static versionInfo() is tried first; only a NoSuchMethodException leads to the
                // getCurrent().getVersionInfo() route.
                versionInfo = fmlLoader.getMethod("versionInfo").invoke(null);
            } catch (NoSuchMethodException missingMethod) {
                Object current = fmlLoader.getMethod("getCurrent").invoke(null);
                versionInfo = current.getClass().getMethod("getVersionInfo").invoke(current);
            }
            // mcVersion is looked up on the runtime class of whatever object versionInfo turned
            // out to be.
            return versionInfo.getClass().getMethod("mcVersion").invoke(versionInfo).toString();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Could not read Minecraft version from the active mod loader", exception);
        }
    }

    public static String targetKey() {
        // Matching is by exact string, so "1.21.1" gives "1211", while a version such as "1.21" is
        // not in the table and throws.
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
     * For example, key "1211" gives org.galderen.jeirewired.fabric1211.fabric.JeiRewiredFabric.
     */
    public static String fabricEntrypoint() {
        return "org.galderen.jeirewired.fabric" + targetKey() + ".fabric.JeiRewiredFabric";
    }

    public static String neoPackage() {
        // For example, "26.2" gives key "262" and so the package org.galderen.jeirewired.neo262.
        return "org.galderen.jeirewired.neo" + targetKey();
    }

    public static String forgeInitializer() {
        // Only keys 1201 and 1211 have Forge classes, so keys that targetKey accepts, such as
        // "2612", still throw here.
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
            // getConstructor finds only a public constructor with no arguments; otherwise the
            // NoSuchMethodException is wrapped by failure.
            return load(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw failure("create " + className, exception);
        }
    }

    public static void invoke(Object object, String methodName) {
        try {
            // getMethod finds only public methods with no parameters, inherited ones included; any
            // return value is dropped.
            Method method = object.getClass().getMethod(methodName);
            method.invoke(object);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + object.getClass().getName() + "." + methodName, exception);
        }
    }

    public static void invokeStatic(String className, String methodName) {
        // An empty argument array means only static methods with no parameters can match.
        invokeStatic(className, methodName, new Object[0]);
    }

    public static void invokeStatic(String className, String methodName, Object... arguments) {
        try {
            Class<?> type = load(className);
            Method method = null;
            // The first public static method with the same name and argument count wins if every
            // non-null argument is an instance of its parameter type; a null argument fits any
            // parameter. If several overloads fit, the choice follows getMethods order, which the
            // JDK leaves unspecified.
            for (Method candidate : type.getMethods()) {
                if (!candidate.getName().equals(methodName) || !Modifier.isStatic(candidate.getModifiers()) || candidate.getParameterCount() != arguments.length) continue;
                Class<?>[] parameterTypes = candidate.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < parameterTypes.length; i++) {
                    if (arguments[i] != null && !parameterTypes[i].isInstance(arguments[i])) compatible = false;
                    if (!compatible) break;
                }
                if (compatible) {
                    method = candidate;
                    break;
                }
            }
            // No match is raised as NoSuchMethodException so that it goes through the same failure
            // wrapping as other reflective errors.
            if (method == null) throw new NoSuchMethodException(type.getName() + "." + methodName);
            method.invoke(null, arguments);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + className + "." + methodName, exception);
        }
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        // The thread context loader is preferred; this class's own loader is used only when the
        // thread has none. Passing true runs the class's static initializers.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = OmniRuntime.class.getClassLoader();
        return Class.forName(name, true, loader);
    }

    private static boolean classPresent(String name) {
        try {
            // Probing uses this class's own loader and passes false for initialize, so a detected
            // loader class has no static initializer run here.
            Class.forName(name, false, OmniRuntime.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private static IllegalStateException failure(String operation, ReflectiveOperationException exception) {
        // An InvocationTargetException is unwrapped, so the cause becomes the exception thrown by
        // the called code itself.
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
            ? invocation.getCause()
            : exception;
        return new IllegalStateException("Could not " + operation, cause);
    }
}
