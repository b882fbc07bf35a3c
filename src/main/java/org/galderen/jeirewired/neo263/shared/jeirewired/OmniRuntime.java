/*
 * Detects the running mod loader by probing for its loader class, reads the Minecraft version from
 * that loader by reflection, and turns the version into a key that names the payload classes to
 * load. targetKey() builds on platform() and minecraftVersion(), and the entry-point, package and
 * Forge class-name methods build on targetKey(). Nothing is cached, so each call repeats the
 * probing and reflection. newInstance, invoke and invokeStatic then create and call the named
 * classes, and report reflective failures as IllegalStateException with the target's own exception
 * as the cause.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

public final class OmniRuntime {
    private OmniRuntime() {
    }

    /**
     * Checks in a fixed order, so if several loader classes are visible, Fabric wins over NeoForge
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

    /**
     * On Fabric it returns the friendly version string of the "minecraft" mod container.
     * Otherwise, or if that container is absent, it reads mcVersion() from FML's version info.
     */
    public static String minecraftVersion() {
        if ("fabric".equals(platform())) {
            try {
                Class<?> fabricLoader = load("net.fabricmc.loader.api.FabricLoader");
                Object loader = fabricLoader.getMethod("getInstance").invoke(null);
                Object result = fabricLoader.getMethod("getModContainer", String.class).invoke(loader, "minecraft");
                if (result instanceof Optional<?> optional && optional.isPresent()) {
                    Object metadata = load("net.fabricmc.loader.api.ModContainer").getMethod("getMetadata").invoke(optional.get());
                    Object version = load("net.fabricmc.loader.api.metadata.ModMetadata").getMethod("getVersion").invoke(metadata);
                    return load("net.fabricmc.loader.api.Version").getMethod("getFriendlyString").invoke(version).toString();
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                throw new IllegalStateException("Could not read Minecraft version from Fabric Loader", exception);
            }
        }

        // Every platform other than NeoForge, "unknown" included, uses the Forge class name, so an
        // unrecognized loader fails at the load below and ends in the IllegalStateException.
        String loaderClass = "neoforge".equals(platform())
                ? "net.neoforged.fml.loading.FMLLoader"
                : "net.minecraftforge.fml.loading.FMLLoader";
        try {
            Class<?> loader = load(loaderClass);
            Object info;
            // Tries the static versionInfo() first. A NoSuchMethodException switches to the
            // instance returned by getCurrent() and reads its getVersionInfo() instead.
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
     * Needs an exact string match: "1.21.11" gives "12111". Any unlisted version throws, and
     * building that message reads the version a second time.
     */
    public static String targetKey() {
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

    /**
     * For example, key "1211" yields "org.galderen.jeirewired.fabric1211.fabric.JeiRewiredFabric".
     */
    public static String fabricEntrypoint() {
        return "org.galderen.jeirewired.fabric" + targetKey() + ".fabric.JeiRewiredFabric";
    }

    public static String neoPackage() {
        return "org.galderen.jeirewired.neo" + targetKey();
    }

    /**
     * Only keys "1201" and "1211" have Forge classes. Versions that targetKey rejects fail before
     * this switch is reached.
     */
    public static String forgeInitializer() {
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

    /**
     * getConstructor only finds a public no-argument constructor. The class is initialized by
     * load, and an exception thrown by the constructor itself becomes the cause rather than its
     * InvocationTargetException wrapper.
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
            Method method = instance.getClass().getMethod(methodName);
            method.invoke(instance);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + instance.getClass().getName() + "." + methodName, exception);
        }
    }

    public static void invokeStatic(String className, String methodName) {
        // The empty array means only zero-parameter static methods can match.
        invokeStatic(className, methodName, new Object[0]);
    }

    /**
     * Takes the first public static method, in getMethods order, whose name and parameter count
     * match and whose parameter types accept each non-null argument. A null argument fits any
     * parameter. If nothing matches, the NoSuchMethodException is reported like any other
     * reflective failure.
     */
    public static void invokeStatic(String className, String methodName, Object... arguments) {
        try {
            Class<?> type = load(className);
            Method match = null;
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(methodName) || !Modifier.isStatic(method.getModifiers())
                        || method.getParameterCount() != arguments.length) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < parameters.length; i++) {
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

    private static Class<?> load(String name) throws ClassNotFoundException {
        // Prefers the thread's context class loader and falls back to this class's own loader when
        // none is set. The true flag initializes the class.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = OmniRuntime.class.getClassLoader();
        }
        return Class.forName(name, true, loader);
    }

    private static boolean classPresent(String name) {
        try {
            // Uses this class's loader without initialization, so probing runs no static
            // initializers of the loader classes.
            Class.forName(name, false, OmniRuntime.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Unwraps InvocationTargetException so the cause is what the invoked method or constructor
     * threw. Other reflective errors stay as the cause unchanged.
     */
    private static IllegalStateException failure(String operation, ReflectiveOperationException exception) {
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause()
                : exception;
        return new IllegalStateException("Could not " + operation, cause);
    }
}
