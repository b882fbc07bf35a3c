/*
 * Works out at runtime which mod loader is running and which Minecraft version it reports, then
 * turns that version into a short target key from which loader-specific class and package names
 * are built. Everything goes through reflection, so this code compiles without any loader on the
 * classpath. Nothing is cached: each targetKey call probes the loader and reads the version again,
 * and each name builder calls targetKey. The remaining helpers create objects and call methods by
 * name, turning reflective failures into IllegalStateException with the underlying cause attached.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

public final class OmniRuntime {
    private OmniRuntime() {
    }

    /**
     * Probes in a fixed order, so if several loader classes are visible, Fabric wins over NeoForge
     * and NeoForge wins over Forge.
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
        // Walks getInstance, getModContainer("minecraft"), getMetadata, getVersion and
        // getFriendlyString; an empty Optional skips this block and control continues to the
        // FMLLoader lookup below.
        if ("fabric".equals(platform())) {
            try {
                Class<?> loaderClass = load("net.fabricmc.loader.api.FabricLoader");
                Object loader = loaderClass.getMethod("getInstance").invoke(null);
                Object container = loaderClass.getMethod("getModContainer", String.class).invoke(loader, "minecraft");
                if (container instanceof Optional<?> optional && optional.isPresent()) {
                    Class<?> containerClass = load("net.fabricmc.loader.api.ModContainer");
                    Object metadata = containerClass.getMethod("getMetadata").invoke(optional.get());
                    Class<?> metadataClass = load("net.fabricmc.loader.api.metadata.ModMetadata");
                    Object version = metadataClass.getMethod("getVersion").invoke(metadata);
                    Class<?> versionClass = load("net.fabricmc.loader.api.Version");
                    return versionClass.getMethod("getFriendlyString").invoke(version).toString();
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                throw new IllegalStateException("Could not read Minecraft version from Fabric Loader", exception);
            }
        }
        // Any platform other than neoforge, including unknown, is read through the Forge FMLLoader
        // class name.
        String loader = "neoforge".equals(platform())
                ? "net.neoforged.fml.loading.FMLLoader"
                : "net.minecraftforge.fml.loading.FMLLoader";
        try {
            Class<?> loaderClass = load(loader);
            Object versionInfo;
            try {
                versionInfo = loaderClass.getMethod("versionInfo").invoke(null);
            } catch (NoSuchMethodException ignored) {
                // Loaders without a static versionInfo() expose it on the current loader instance.
                Object current = loaderClass.getMethod("getCurrent").invoke(null);
                versionInfo = current.getClass().getMethod("getVersionInfo").invoke(current);
            }
            // mcVersion is looked up on the runtime class of whatever the version-info call
            // returned.
            return versionInfo.getClass().getMethod("mcVersion").invoke(versionInfo).toString();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Could not read Minecraft version from the active mod loader", exception);
        }
    }

    public static String targetKey() {
        // For example "1.21.11" maps to "12111", which neoPackage turns into
        // "org.galderen.jeirewired.neo12111"; any version not listed throws, and building the
        // message reads the version a second time.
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
     * For example, Minecraft "1.21.1" gives
     * "org.galderen.jeirewired.fabric1211.fabric.JeiRewiredFabric".
     */
    public static String fabricEntrypoint() {
        return "org.galderen.jeirewired.fabric" + targetKey() + ".fabric.JeiRewiredFabric";
    }

    public static String neoPackage() {
        return "org.galderen.jeirewired.neo" + targetKey();
    }

    public static String forgeInitializer() {
        // Only the keys 1201 and 1211 have Forge classes, so a listed key such as "12111" still
        // throws here.
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.JeiRewired";
            case "1211" -> "org.galderen.jeirewired.forge1211.JeiRewired";
            default -> throw new IllegalStateException("JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    public static String forgeTickHandler() {
        // Accepts the same two keys as forgeInitializer and throws for all others.
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.forge.ForgeClientTickHandler";
            case "1211" -> "org.galderen.jeirewired.forge1211.forge.ForgeClientTickHandler1211";
            default -> throw new IllegalStateException("JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    /**
     * Needs a public no-argument constructor; the class is loaded and initialized through load,
     * and a constructor that throws surfaces as that exception's cause.
     */
    public static Object newInstance(String className) {
        try {
            return load(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw failure("create " + className, exception);
        }
    }

    /**
     * getMethod finds only public methods with no parameters, inherited ones included.
     */
    public static void invoke(Object instance, String methodName) {
        try {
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
     * A null argument is accepted for any parameter, while a primitive parameter never accepts a
     * non-null argument because isInstance is false for primitive classes; when several overloads
     * fit, the choice follows the order getMethods returns.
     */
    public static void invokeStatic(String className, String methodName, Object... arguments) {
        try {
            Class<?> type = load(className);
            Method match = null;
            // Pick the first public static method whose parameters accept the given arguments.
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
                    match = method;
                    break;
                }
            }
            // This NoSuchMethodException is caught just below and wrapped like any other
            // reflective failure.
            if (match == null) {
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            match.invoke(null, arguments);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + className + "." + methodName, exception);
        }
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        // Uses the thread context loader, falling back to this class's own loader when that is
        // null, and initializes the class, which runs its static initializers.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = OmniRuntime.class.getClassLoader();
        }
        return Class.forName(name, true, loader);
    }

    private static boolean classPresent(String name) {
        try {
            // Passes false so probing runs no static initializers, and searches only this class's
            // own loader, not the context loader that load uses.
            Class.forName(name, false, OmniRuntime.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private static IllegalStateException failure(String operation, ReflectiveOperationException exception) {
        // For example, a target method throwing IllegalArgumentException arrives as
        // InvocationTargetException; the result reads "Could not invoke a.B.m" and carries that
        // IllegalArgumentException as its cause, not the wrapper.
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause()
                : exception;
        return new IllegalStateException("Could not " + operation, cause);
    }
}
