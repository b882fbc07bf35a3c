/*
 * Detects which mod loader is running and which Minecraft version it reports. It then turns that
 * version into the class and package names of the matching payload, and creates or calls those
 * classes by name. platform() probes for each loader's main class, and minecraftVersion() reads
 * the version by reflection on the detected loader. targetKey() maps that version to a short key,
 * which the name builders append. Reflective failures surface as IllegalStateException, with an
 * invoked method's own exception as the cause.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

public final class OmniRuntime {
    private OmniRuntime() {
    }

    /**
     * Checks run in order and the first loader class found wins, so a classpath holding both
     * Fabric and NeoForge classes reports "fabric". When none is found the result is "unknown".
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
        // Fabric path: getInstance() and then getModContainer("minecraft"), which yields an
        // Optional. The container's metadata version is rendered with getFriendlyString().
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

        // Any platform other than "neoforge", including "unknown", uses the Forge loader class
        // name.
        String loaderClass = "neoforge".equals(platform())
            ? "net.neoforged.fml.loading.FMLLoader"
            : "net.minecraftforge.fml.loading.FMLLoader";
        try {
            Class<?> loader = load(loaderClass);
            Object info;
            try {
                // A loader with a static versionInfo() uses it directly. When that method is
                // absent, the NoSuchMethodException switches to the object returned by
                // getCurrent() and its getVersionInfo().
                info = loader.getMethod("versionInfo").invoke(null);
            } catch (NoSuchMethodException exception) {
                Object current = loader.getMethod("getCurrent").invoke(null);
                info = current.getClass().getMethod("getVersionInfo").invoke(current);
            }
            // mcVersion() is looked up on the runtime class of info, and its result is turned into
            // a string.
            return info.getClass().getMethod("mcVersion").invoke(info).toString();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Could not read Minecraft version from the active mod loader", exception);
        }
    }

    public static String targetKey() {
        // Only the listed versions have payloads, and the key is the version with its dots
        // removed, so "1.21.11" gives "12111". Any other version throws.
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
     * For example, "26.1.2" gives "org.galderen.jeirewired.fabric2612.fabric.JeiRewiredFabric".
     */
    public static String fabricEntrypoint() {
        return "org.galderen.jeirewired.fabric" + targetKey() + ".fabric.JeiRewiredFabric";
    }

    public static String neoPackage() {
        // For example, Minecraft "1.21.1" gives "org.galderen.jeirewired.neo1211".
        return "org.galderen.jeirewired.neo" + targetKey();
    }

    public static String forgeInitializer() {
        // Only the 1201 and 1211 keys have Forge payloads. Other versions that targetKey() accepts
        // still throw here.
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.JeiRewired";
            case "1211" -> "org.galderen.jeirewired.forge1211.JeiRewired";
            default -> throw new IllegalStateException("JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    public static String forgeTickHandler() {
        // Same key rule as forgeInitializer(): only 1201 and 1211 resolve to a handler class.
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.forge.ForgeClientTickHandler";
            case "1211" -> "org.galderen.jeirewired.forge1211.forge.ForgeClientTickHandler1211";
            default -> throw new IllegalStateException("JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    public static Object newInstance(String className) {
        try {
            // Needs a public no-argument constructor. The class is loaded and initialized through
            // load().
            return load(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw failure("create " + className, exception);
        }
    }

    public static void invoke(Object instance, String methodName) {
        try {
            // getMethod finds only public methods with no parameters, declared on the instance's
            // class or inherited by it.
            Method method = instance.getClass().getMethod(methodName);
            method.invoke(instance);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + instance.getClass().getName() + "." + methodName, exception);
        }
    }

    public static void invokeStatic(String className, String methodName) {
        invokeStatic(className, methodName, new Object[0]);
    }

    public static void invokeStatic(String className, String methodName, Object... arguments) {
        try {
            Class<?> type = load(className);
            Method match = null;
            // Takes the first public static method with the given name and argument count whose
            // parameters accept each non-null argument. A null argument matches any parameter
            // type.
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
                if (compatible) { match = method; break; }
            }
            // A missing match is raised as NoSuchMethodException, so it goes through the same
            // failure() wrapping as other reflective errors.
            if (match == null) throw new NoSuchMethodException(type.getName() + "." + methodName);
            match.invoke(null, arguments);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + className + "." + methodName, exception);
        }
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        // Prefers the thread's context class loader and falls back to the loader of this class.
        // Passing true runs the loaded class's static initializers.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = OmniRuntime.class.getClassLoader();
        }
        return Class.forName(name, true, loader);
    }

    private static boolean classPresent(String name) {
        try {
            // Uses this class's own loader with initialize set to false, so probing runs no static
            // initializers of the loader classes.
            Class.forName(name, false, OmniRuntime.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private static IllegalStateException failure(String operation, ReflectiveOperationException exception) {
        // Unwraps InvocationTargetException, so the exception thrown by the invoked method or
        // constructor becomes the cause instead of the reflective wrapper.
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
            ? invocation.getCause()
            : exception;
        return new IllegalStateException("Could not " + operation, cause);
    }

}
