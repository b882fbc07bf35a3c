/*
 * Detects the running mod loader, reads the Minecraft version through that loader's API by
 * reflection, and maps the version to a short target key used to build payload class and package
 * names. Nothing is cached, so every call to targetKey or a name builder repeats loader detection
 * and the version lookup. The other helpers create objects and call methods by name, loading
 * classes through the thread context class loader and rethrowing reflective failures as
 * IllegalStateException.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

/**
 * Conservative runtime boundary for platform and Minecraft differences.
 */
public final class OmniRuntime {

    private OmniRuntime() {
    }

    /**
     * Each loader class is checked through this class's own loader without initializing it, the
     * first hit wins, and when none of the three is visible the result is "unknown".
     */
    public static String platform() {
        // Checked in this order: Fabric, then NeoForge, then Forge.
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
        // On Fabric the version comes from the metadata of the mod container with id "minecraft".
        // If getModContainer gives an empty Optional, nothing is returned here and control falls
        // through to the FML lookup below.
        if ("fabric".equals(platform())) {
            try {
                Class<?> loaderClass = load("net.fabricmc.loader.api.FabricLoader");
                Object loader = loaderClass.getMethod("getInstance").invoke(null);
                Object container = loaderClass.getMethod("getModContainer", String.class)
                    .invoke(loader, "minecraft");
                if (container instanceof Optional<?> optional && optional.isPresent()) {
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
            } catch (ReflectiveOperationException | RuntimeException error) {
                // Runtime exceptions from the reflective chain are wrapped too, so callers see a
                // single exception type.
                throw new IllegalStateException("Could not read Minecraft version from Fabric Loader", error);
            }
        }

        // Any platform other than NeoForge, including "unknown", uses the Forge FMLLoader class
        // name.
        String loaderClass = "neoforge".equals(platform())
            ? "net.neoforged.fml.loading.FMLLoader"
            : "net.minecraftforge.fml.loading.FMLLoader";
        try {
            Class<?> loader = load(loaderClass);
            Object versionInfo;
            // A static versionInfo() is tried first. Only a NoSuchMethodException switches to
            // getCurrent().getVersionInfo(); any other failure goes to the outer catch.
            try {
                versionInfo = loader.getMethod("versionInfo").invoke(null);
            } catch (NoSuchMethodException ignored) {
                Object current = loader.getMethod("getCurrent").invoke(null);
                versionInfo = current.getClass().getMethod("getVersionInfo").invoke(current);
            }
            return versionInfo.getClass().getMethod("mcVersion").invoke(versionInfo).toString();
        } catch (ReflectiveOperationException | RuntimeException error) {
            throw new IllegalStateException("Could not read Minecraft version from the active mod loader", error);
        }
    }

    /**
     * Maps the exact version string to a key, for example "1.21.11" to "12111". An unlisted
     * version such as "1.21.10" throws, and building that message runs a second full version
     * lookup.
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
     * With key "12111" this gives org.galderen.jeirewired.fabric12111.fabric.JeiRewiredFabric.
     */
    public static String fabricEntrypoint() {
        return "org.galderen.jeirewired.fabric" + targetKey() + ".fabric.JeiRewiredFabric";
    }

    public static String neoPackage() {
        return "org.galderen.jeirewired.neo" + targetKey();
    }

    /**
     * Only keys 1201 and 1211 have Forge classes, so a key that targetKey accepts, such as 12111,
     * still throws here. forgeTickHandler follows the same rule.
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
     * Needs a public no-argument constructor. An exception thrown inside the constructor becomes
     * the cause of the IllegalStateException through failure.
     */
    public static Object newInstance(String className) {
        try {
            return load(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException error) {
            throw failure("create " + className, error);
        }
    }

    public static void invoke(Object instance, String methodName) {
        try {
            instance.getClass().getMethod(methodName).invoke(instance);
        } catch (ReflectiveOperationException error) {
            throw failure("invoke " + instance.getClass().getName() + "." + methodName, error);
        }
    }

    public static void invokeStatic(String className, String methodName) {
        // Passes an empty array explicitly, because a call with only two arguments would resolve
        // back to this overload rather than the varargs one.
        invokeStatic(className, methodName, new Object[0]);
    }

    public static void invokeStatic(String className, String methodName, Object... arguments) {
        try {
            Class<?> type = load(className);
            Method selected = null;
            // Takes the first public static method, declared or inherited, whose name and
            // parameter count match and whose parameter types accept each non-null argument. A
            // null argument matches any type. getMethods has no fixed order, so when several
            // overloads match, which one is chosen is not defined. A primitive parameter never
            // accepts an argument, since isInstance is false for primitive types.
            for (Method candidate : type.getMethods()) {
                if (!candidate.getName().equals(methodName)
                    || !Modifier.isStatic(candidate.getModifiers())
                    || candidate.getParameterCount() != arguments.length) {
                    continue;
                }

                Class<?>[] parameterTypes = candidate.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < parameterTypes.length; i++) {
                    if (arguments[i] != null && !parameterTypes[i].isInstance(arguments[i])) {
                        compatible = false;
                        break;
                    }
                }
                if (compatible) {
                    selected = candidate;
                    break;
                }
            }
            if (selected == null) {
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            selected.invoke(null, arguments);
        } catch (ReflectiveOperationException error) {
            throw failure("invoke " + className + "." + methodName, error);
        }
    }

    /**
     * Uses the context class loader when one is set, otherwise this class's loader, and
     * initializes the class.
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
            Class.forName(name, false, OmniRuntime.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * InvocationTargetException is unwrapped so that the error thrown by the called code becomes
     * the direct cause.
     */
    private static IllegalStateException failure(String operation, ReflectiveOperationException error) {
        Throwable cause = error instanceof InvocationTargetException invocation && invocation.getCause() != null
            ? invocation.getCause()
            : error;
        return new IllegalStateException("Could not " + operation, cause);
    }
}
