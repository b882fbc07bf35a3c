/*
 * Detects which mod loader is running and the Minecraft version it reports, then maps that version
 * to a short target key. From the key it builds the class names of the per-version entrypoints,
 * and it creates and calls those classes by reflection, naming loader classes only as strings.
 * Nothing is cached, so each call repeats the class probes and version lookup. Reflective failures
 * are rethrown as IllegalStateException.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

public final class OmniRuntime {

    private OmniRuntime() {
    }

    /**
     * Probes marker classes in a fixed order and returns the first one found, so Fabric wins over
     * NeoForge and NeoForge wins over Forge. It returns "unknown" when none is visible to this
     * class's loader.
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
     * On Fabric the version is read through the "minecraft" mod container's metadata. If that
     * container is absent, control continues to the FML lookup below.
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

        // Any platform other than neoforge, including "unknown", uses the Forge class name. When
        // that class is absent, load throws ClassNotFoundException and the catch turns it into
        // IllegalStateException.
        String loaderClass = "neoforge".equals(platform())
                ? "net.neoforged.fml.loading.FMLLoader"
                : "net.minecraftforge.fml.loading.FMLLoader";
        try {
            Class<?> loader = load(loaderClass);
            Object info;
            // Tries a static versionInfo() first. If the loader class has no such method, it uses
            // getVersionInfo() on the object returned by getCurrent().
            try {
                info = loader.getMethod("versionInfo").invoke(null);
            } catch (NoSuchMethodException exception) {
                Object current = loader.getMethod("getCurrent").invoke(null);
                info = current.getClass().getMethod("getVersionInfo").invoke(current);
            }
            // mcVersion is looked up on the runtime class of the info object, so either source
            // works as long as that class exposes a public no-argument mcVersion.
            return info.getClass().getMethod("mcVersion").invoke(info).toString();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Could not read Minecraft version from the active mod loader", exception);
        }
    }

    /**
     * Maps an exact version string to its key; for example, "1.20.1" gives "1201". Any version not
     * listed throws, and building the message calls minecraftVersion a second time.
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
     * For Minecraft 1.20.1 this yields "org.galderen.jeirewired.fabric1201.fabric.JeiRewiredFabric".
     */
    public static String fabricEntrypoint() {
        return "org.galderen.jeirewired.fabric" + targetKey() + ".fabric.JeiRewiredFabric";
    }

    public static String neoPackage() {
        return "org.galderen.jeirewired.neo" + targetKey();
    }

    /**
     * Only the 1201 and 1211 keys have Forge classes, so the other keys that targetKey accepts
     * still throw here.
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
     * Requires a public no-argument constructor. An exception thrown inside the constructor
     * arrives wrapped in InvocationTargetException, and failure() reports its cause.
     */
    public static Object newInstance(String className) {
        try {
            return load(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw failure("create " + className, exception);
        }
    }

    /**
     * Finds a public no-argument method on the runtime class of instance. instance must not be
     * null, because the resulting NullPointerException is not caught.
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
     * Picks the first public static method, declared or inherited, that has the given name and
     * arity and whose parameter types accept every non-null argument; a null argument matches any
     * parameter. Among overloads that all fit, the winner depends on getMethods order. Example:
     * arguments ("a", null) match m(String, Object) but are rejected by m(Integer, Object) at the
     * first argument.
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
            // When no candidate fits, it throws NoSuchMethodException, which the catch below turns
            // into IllegalStateException.
            if (match == null) {
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            match.invoke(null, arguments);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + className + "." + methodName, exception);
        }
    }

    /**
     * Prefers the thread context class loader and falls back to this class's own loader when none
     * is set. The class is initialized as it loads.
     */
    private static Class<?> load(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = OmniRuntime.class.getClassLoader();
        }
        return Class.forName(name, true, loader);
    }

    /**
     * Uses this class's own loader with initialize set to false, so probing a marker class runs
     * none of its static initializers.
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
     * called code rather than the reflective wrapper. Other exceptions are passed through
     * unchanged.
     */
    private static IllegalStateException failure(String operation, ReflectiveOperationException exception) {
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause()
                : exception;
        return new IllegalStateException("Could not " + operation, cause);
    }
}
