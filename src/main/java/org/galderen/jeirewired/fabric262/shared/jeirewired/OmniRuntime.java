/*
 * Detects the running mod loader by probing for its loader class, reads the Minecraft version from
 * that loader by reflection, and maps the version to a short key that names the version-specific
 * classes and packages to load. newInstance, invoke and invokeStatic then create and call those
 * classes by name without compile-time links, wrapping reflective failures in
 * IllegalStateException. Nothing is cached, so each name lookup runs platform detection and the
 * version read again. Presence checks use this class's own loader, while actual loading prefers
 * the thread context class loader.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

public final class OmniRuntime {
    private OmniRuntime() {
    }

    public static String platform() {
        // Probe order decides ties: if several loader classes are visible, Fabric wins, then
        // NeoForge, then Forge.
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
                // getInstance is static, hence the null receiver; the loader object then answers
                // getModContainer("minecraft").
                Object loader = fabricLoader.getMethod("getInstance").invoke(null);
                Object result = fabricLoader.getMethod("getModContainer", String.class).invoke(loader, "minecraft");
                // The pattern match accepts only a present Optional; the value is then walked
                // through ModContainer, ModMetadata and Version to a display string such as
                // "1.21.1".
                if (result instanceof Optional<?> optional && optional.isPresent()) {
                    Object metadata = load("net.fabricmc.loader.api.ModContainer").getMethod("getMetadata")
                            .invoke(optional.get());
                    Object version = load("net.fabricmc.loader.api.metadata.ModMetadata").getMethod("getVersion")
                            .invoke(metadata);
                    return load("net.fabricmc.loader.api.Version").getMethod("getFriendlyString").invoke(version)
                            .toString();
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                // RuntimeException is caught as well, so a failing call inside the loader surfaces
                // as the same IllegalStateException.
                throw new IllegalStateException("Could not read Minecraft version from Fabric Loader", exception);
            }
        }

        // Falls back to the (Neo)Forge loader, which exposes the version info either statically or via getCurrent().
        String loaderClass = "neoforge".equals(platform())
                ? "net.neoforged.fml.loading.FMLLoader"
                : "net.minecraftforge.fml.loading.FMLLoader";
        // An "unknown" platform also lands here with the Forge class name, so a missing loader
        // ends as ClassNotFoundException wrapped in IllegalStateException.
        try {
            Class<?> loader = load(loaderClass);
            Object info;
            try {
                // The static versionInfo accessor is tried first; only its absence
                // (NoSuchMethodException) switches to the getCurrent instance path.
                info = loader.getMethod("versionInfo").invoke(null);
            } catch (NoSuchMethodException exception) {
                Object current = loader.getMethod("getCurrent").invoke(null);
                info = current.getClass().getMethod("getVersionInfo").invoke(current);
            }
            // mcVersion is looked up on the runtime class of the info object, so either lookup
            // path can supply it.
            return info.getClass().getMethod("mcVersion").invoke(info).toString();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Could not read Minecraft version from the active mod loader", exception);
        }
    }

    /**
     * Maps the version to a payload key, for example "1.21.1" -> "1211". That key yields
     * "org.galderen.jeirewired.fabric1211.fabric.JeiRewiredFabric". Each call resolves the version
     * again, nothing is cached, and unlisted versions throw.
     */
    public static String targetKey() {
        // Matching is exact string equality, so "1.21.1" matches but "1.21.10" does not.
        return switch (minecraftVersion()) {
            case "1.20.1" -> "1201";
            case "1.21.1" -> "1211";
            case "1.21.11" -> "12111";
            case "26.1.2" -> "2612";
            case "26.2" -> "262";
            case "26.3" -> "263";
            default -> throw new IllegalStateException(
                    "JEI Rewired 1.3.4 has no payload for Minecraft " + minecraftVersion()
            );
        };
    }

    public static String fabricEntrypoint() {
        return "org.galderen.jeirewired.fabric" + targetKey() + ".fabric.JeiRewiredFabric";
    }

    public static String neoPackage() {
        // Only a package prefix is returned; for "26.3" it is "org.galderen.jeirewired.neo263",
        // and callers append class names.
        return "org.galderen.jeirewired.neo" + targetKey();
    }

    public static String forgeInitializer() {
        // Forge has payloads for just two keys, so Minecraft 1.21.11 passes targetKey but throws
        // here; the 1.20.1 initializer sits in the unsuffixed package.
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.JeiRewired";
            case "1211" -> "org.galderen.jeirewired.forge1211.JeiRewired";
            default -> throw new IllegalStateException(
                    "JEI Rewired has no Forge payload for Minecraft " + minecraftVersion()
            );
        };
    }

    public static String forgeTickHandler() {
        // Accepts the same two keys as forgeInitializer, and the two switches must stay in step.
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.forge.ForgeClientTickHandler";
            case "1211" -> "org.galderen.jeirewired.forge1211.forge.ForgeClientTickHandler1211";
            default -> throw new IllegalStateException(
                    "JEI Rewired has no Forge payload for Minecraft " + minecraftVersion()
            );
        };
    }

    public static Object newInstance(String className) {
        try {
            // Needs a public no-argument constructor, since getConstructor sees only public ones;
            // an exception thrown by the constructor reaches the caller unwrapped through failure.
            return load(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw failure("create " + className, exception);
        }
    }

    public static void invoke(Object instance, String methodName) {
        try {
            // getMethod finds only public methods, inherited ones included; a null instance fails
            // with NullPointerException, which is not caught here.
            Method method = instance.getClass().getMethod(methodName);
            method.invoke(instance);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + instance.getClass().getName() + "." + methodName, exception);
        }
    }

    public static void invokeStatic(String className, String methodName) {
        // Passes an explicit empty array so the call resolves to the varargs overload below
        // instead of back to this one.
        invokeStatic(className, methodName, new Object[0]);
    }

    public static void invokeStatic(String className, String methodName, Object... arguments) {
        try {
            Class<?> type = load(className);
            Method match = null;
            // Picks the first public static method whose parameters accept the given (non-null) arguments.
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
                // Thrown inside the try, so it is wrapped by failure like any other lookup error.
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            match.invoke(null, arguments);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + className + "." + methodName, exception);
        }
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        // Without a context class loader the loader that loaded this class is used; initialize is
        // true, so static initializers run on load.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = OmniRuntime.class.getClassLoader();
        }
        return Class.forName(name, true, loader);
    }

    private static boolean classPresent(String name) {
        try {
            // initialize is false, so checking for a class does not run its static initializers.
            Class.forName(name, false, OmniRuntime.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private static IllegalStateException failure(String operation, ReflectiveOperationException exception) {
        // For InvocationTargetException the target's own exception becomes the cause; a method
        // throwing IllegalArgumentException yields "Could not invoke a.B.m" caused by that
        // IllegalArgumentException.
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause()
                : exception;
        return new IllegalStateException("Could not " + operation, cause);
    }
}
