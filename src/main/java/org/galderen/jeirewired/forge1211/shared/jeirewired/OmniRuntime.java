/*
 * Detects the running mod loader and Minecraft version by reflection, so this class names none of
 * the loaders' APIs at compile time. From the version it derives the class and package names of
 * the matching payload. platform checks loader classes in a fixed order, minecraftVersion queries
 * the detected loader, and targetKey maps the exact version string to a short key that the name
 * builders embed or switch on. newInstance, invoke and invokeStatic then load and call those
 * classes by name, turning reflective failures into IllegalStateException. Nothing is cached, so
 * each helper repeats the detection.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

public final class OmniRuntime {
    private OmniRuntime() {}

    public static String platform() {
        // Fabric is tested first, so if Fabric's loader class is visible the result is fabric even
        // when a Forge-family class is also present.
        if (classPresent("net.fabricmc.loader.api.FabricLoader")) return "fabric";
        if (classPresent("net.neoforged.fml.loading.FMLLoader")) return "neoforge";
        if (classPresent("net.minecraftforge.fml.loading.FMLLoader")) return "forge";
        return "unknown";
    }

    public static String minecraftVersion() {
        if ("fabric".equals(platform())) {
            try {
                Class<?> loader = load("net.fabricmc.loader.api.FabricLoader");
                Object instance = loader.getMethod("getInstance").invoke(null);
                Object container = loader.getMethod("getModContainer", String.class).invoke(instance, "minecraft");
                // When the minecraft container is absent, control leaves this block and continues
                // with the Forge-family lookup below.
                if (container instanceof Optional<?> optional && optional.isPresent()) {
                    Object metadata = load("net.fabricmc.loader.api.ModContainer").getMethod("getMetadata").invoke(optional.get());
                    Object version = load("net.fabricmc.loader.api.metadata.ModMetadata").getMethod("getVersion").invoke(metadata);
                    return load("net.fabricmc.loader.api.Version").getMethod("getFriendlyString").invoke(version).toString();
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                throw new IllegalStateException("Could not read Minecraft version from Fabric Loader", exception);
            }
        }
        // Any platform other than neoforge, including unknown, uses the Forge FMLLoader class
        // name.
        String loaderClass = "neoforge".equals(platform())
                ? "net.neoforged.fml.loading.FMLLoader"
                : "net.minecraftforge.fml.loading.FMLLoader";
        try {
            Class<?> loader = load(loaderClass);
            Object info;
            // Tries a static versionInfo() first; if the loader has no such method, it asks the
            // object returned by getCurrent() for getVersionInfo() instead.
            try {
                info = loader.getMethod("versionInfo").invoke(null);
            } catch (NoSuchMethodException exception) {
                Object provider = loader.getMethod("getCurrent").invoke(null);
                info = provider.getClass().getMethod("getVersionInfo").invoke(provider);
            }
            // mcVersion is looked up on the runtime class of the info object, so any type with a
            // public no-argument mcVersion works.
            return info.getClass().getMethod("mcVersion").invoke(info).toString();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Could not read Minecraft version from the active mod loader", exception);
        }
    }

    public static String targetKey() {
        // Only these exact version strings are accepted; for example, 1.21.2 throws rather than
        // falling back to 1.21.1.
        return switch (minecraftVersion()) {
            case "26.3" -> "263";
            case "26.2" -> "262";
            case "26.1.2" -> "2612";
            case "1.21.11" -> "12111";
            case "1.21.1" -> "1211";
            case "1.20.1" -> "1201";
            default -> throw new IllegalStateException("JEI Rewired 1.3.4 has no payload for Minecraft " + minecraftVersion());
        };
    }

    /**
     * For example, "1.21.1" gives key 1211 and the class
     * org.galderen.jeirewired.fabric1211.fabric.JeiRewiredFabric.
     */
    public static String fabricEntrypoint() {
        return "org.galderen.jeirewired.fabric" + targetKey() + ".fabric.JeiRewiredFabric";
    }

    public static String neoPackage() {
        // For Minecraft 1.21.1 this yields org.galderen.jeirewired.neo1211.
        return "org.galderen.jeirewired.neo" + targetKey();
    }

    public static String forgeInitializer() {
        // Only keys 1211 and 1201 have Forge classes, so a version that targetKey accepts, such as
        // 26.2, still throws here.
        return switch (targetKey()) {
            case "1211" -> "org.galderen.jeirewired.forge1211.JeiRewired";
            case "1201" -> "org.galderen.jeirewired.JeiRewired";
            default -> throw new IllegalStateException("JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    public static String forgeTickHandler() {
        return switch (targetKey()) {
            case "1211" -> "org.galderen.jeirewired.forge1211.forge.ForgeClientTickHandler1211";
            case "1201" -> "org.galderen.jeirewired.forge.ForgeClientTickHandler";
            default -> throw new IllegalStateException("JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    /**
     * Needs a public no-argument constructor; load also runs the class's static initializers.
     */
    public static Object newInstance(String className) {
        try {
            return load(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw failure("create " + className, exception);
        }
    }

    public static void invoke(Object instance, String methodName) {
        try {
            // getMethod finds only public no-argument methods, inherited ones included.
            Method method = instance.getClass().getMethod(methodName);
            method.invoke(instance);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + instance.getClass().getName() + "." + methodName, exception);
        }
    }

    public static void invokeStatic(String className, String methodName) {
        invokeStatic(className, methodName, new Object[0]);
    }

    /**
     * Picks the first public static method, inherited ones included, whose name and parameter
     * count match and whose parameter types accept each non-null argument; a null argument matches
     * any parameter. When several overloads fit, the one getMethods lists first is used.
     */
    public static void invokeStatic(String className, String methodName, Object... arguments) {
        try {
            Class<?> type = load(className);
            Method found = null;
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(methodName)
                        || !Modifier.isStatic(method.getModifiers())
                        || method.getParameterCount() != arguments.length) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                boolean compatible = true;
                for (int index = 0; index < parameters.length; index++) {
                    if (arguments[index] != null && !parameters[index].isInstance(arguments[index])) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    found = method;
                    break;
                }
            }
            if (found == null) throw new NoSuchMethodException(type.getName() + "." + methodName);
            found.invoke(null, arguments);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + className + "." + methodName, exception);
        }
    }

    /**
     * Uses the thread context class loader, or this class's own loader when the thread has none,
     * and initializes the loaded class.
     */
    private static Class<?> load(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = OmniRuntime.class.getClassLoader();
        return Class.forName(name, true, loader);
    }

    /**
     * Uses this class's own loader and skips initialization, so probing runs none of the probed
     * class's static initializers.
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
     * Unwraps InvocationTargetException so the reported cause is the exception thrown by the
     * called code; the wrapper is kept only when it has no cause.
     */
    private static IllegalStateException failure(String operation, ReflectiveOperationException exception) {
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause()
                : exception;
        return new IllegalStateException("Could not " + operation, cause);
    }
}
