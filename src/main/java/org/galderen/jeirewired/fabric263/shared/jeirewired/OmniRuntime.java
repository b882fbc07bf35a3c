/*
 * Works out at run time which mod loader and Minecraft version are active and turns them into
 * class and package names, then creates and calls those classes by reflection. platform() probes
 * for loader classes. minecraftVersion() reads the version through that loader's own API.
 * targetKey() maps the version to a short key, and each name builder below appends it or switches
 * on it. newInstance, invoke and invokeStatic turn reflection failures into IllegalStateException,
 * with the called code's own exception as the cause.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

public final class OmniRuntime {
    private OmniRuntime() {
    }

    /**
     * The checks run in this order and the first loader class found wins, so Fabric is reported
     * even if FML classes are also present. With none found the result is "unknown", which
     * minecraftVersion handles like Forge.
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
     * Nothing is cached: each call probes platform() again and walks the full reflection chain.
     */
    public static String minecraftVersion() {
        if ("fabric".equals(platform())) {
            try {
                Class<?> fabricLoader = load("net.fabricmc.loader.api.FabricLoader");
                // getInstance is static, hence the null receiver. The "minecraft" mod container
                // yields its metadata, then a Version, whose friendly string is returned.
                Object loader = fabricLoader.getMethod("getInstance").invoke(null);
                Object result = fabricLoader.getMethod("getModContainer", String.class).invoke(loader, "minecraft");
                // If the container Optional is empty, nothing is returned here and control
                // continues to the FML lookup below.
                if (result instanceof Optional<?> optional && optional.isPresent()) {
                    Object metadata = load("net.fabricmc.loader.api.ModContainer").getMethod("getMetadata").invoke(optional.get());
                    Object version = load("net.fabricmc.loader.api.metadata.ModMetadata").getMethod("getVersion").invoke(metadata);
                    return load("net.fabricmc.loader.api.Version").getMethod("getFriendlyString").invoke(version).toString();
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                // Any reflective or runtime failure, including one raised inside the loader,
                // becomes an IllegalStateException with the original exception as its cause.
                throw new IllegalStateException("Could not read Minecraft version from Fabric Loader", exception);
            }
        }
        // Anything that is not NeoForge, including "unknown", uses the Forge FMLLoader class.
        String loaderClass =
                "neoforge".equals(platform())
                        ? "net.neoforged.fml.loading.FMLLoader"
                        : "net.minecraftforge.fml.loading.FMLLoader";
        try {
            Class<?> loader = load(loaderClass);
            Object info;
            // Tries a static versionInfo() first; if the loader class lacks it, falls back to
            // getCurrent().getVersionInfo() on the returned instance.
            try {
                info = loader.getMethod("versionInfo").invoke(null);
            } catch (NoSuchMethodException exception) {
                Object current = loader.getMethod("getCurrent").invoke(null);
                info = current.getClass().getMethod("getVersionInfo").invoke(current);
            }
            // mcVersion is looked up on the runtime class of the info object, since its declaring
            // type is not known at compile time.
            return info.getClass().getMethod("mcVersion").invoke(info).toString();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Could not read Minecraft version from the active mod loader", exception);
        }
    }

    /**
     * For example, "1.21.11" gives "12111" and "26.3" gives "263". Any other version string
     * throws, so every name builder below fails the same way for an unsupported version.
     */
    public static String targetKey() {
        return switch (minecraftVersion()) {
            case "1.20.1" -> "1201";
            case "1.21.1" -> "1211";
            case "1.21.11" -> "12111";
            case "26.1.2" -> "2612";
            case "26.2" -> "262";
            case "26.3" -> "263";
            default ->
                    throw new IllegalStateException("JEI Rewired 1.3.4 has no payload for Minecraft " + minecraftVersion());
        };
    }

    /**
     * For example, version "1.21.1" yields
     * "org.galderen.jeirewired.fabric1211.fabric.JeiRewiredFabric".
     */
    public static String fabricEntrypoint() {
        return "org.galderen.jeirewired.fabric" + targetKey() + ".fabric.JeiRewiredFabric";
    }

    /**
     * For example, "26.1.2" yields "org.galderen.jeirewired.neo2612".
     */
    public static String neoPackage() {
        return "org.galderen.jeirewired.neo" + targetKey();
    }

    /**
     * Only the keys "1201" and "1211" have Forge initializers, so a version accepted by targetKey,
     * such as "26.3", still throws here.
     */
    public static String forgeInitializer() {
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.JeiRewired";
            case "1211" -> "org.galderen.jeirewired.forge1211.JeiRewired";
            default ->
                    throw new IllegalStateException("JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    /**
     * Switches on the same two keys as forgeInitializer, so the two must be kept in step when a
     * key is added.
     */
    public static String forgeTickHandler() {
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.forge.ForgeClientTickHandler";
            case "1211" -> "org.galderen.jeirewired.forge1211.forge.ForgeClientTickHandler1211";
            default ->
                    throw new IllegalStateException("JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    /**
     * Requires a public no-argument constructor. Loading goes through load(), so the class's
     * static initializer runs.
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
            // getMethod finds only public methods with no parameters, inherited ones included;
            // instance must be non-null.
            Method method = instance.getClass().getMethod(methodName);
            method.invoke(instance);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + instance.getClass().getName() + "." + methodName, exception);
        }
    }

    public static void invokeStatic(String className, String methodName) {
        // Passes an explicit empty array, so the call resolves to the varargs overload instead of
        // recursing into itself.
        invokeStatic(className, methodName, new Object[0]);
    }

    public static void invokeStatic(String className, String methodName, Object... arguments) {
        try {
            Class<?> type = load(className);
            Method match = null;
            // Takes the first public static method whose name and parameter count match and whose
            // parameter types accept each non-null argument. getMethods returns methods in no set
            // order, so when several overloads are compatible the one picked is not fixed.
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(methodName)
                        || !Modifier.isStatic(method.getModifiers())
                        || method.getParameterCount() != arguments.length) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                boolean compatible = true;
                for (int i = 0; i < parameters.length; i++) {
                    // A null argument matches any parameter type. Class.isInstance is false for
                    // primitive types, so a boxed value does not match an int or boolean parameter
                    // here.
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
                // Thrown inside the try, so failure() wraps it like any other reflection error.
                throw new NoSuchMethodException(type.getName() + "." + methodName);
            }
            match.invoke(null, arguments);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + className + "." + methodName, exception);
        }
    }

    private static Class<?> load(String name) throws ClassNotFoundException {
        // Prefers the thread context loader and falls back to this class's own loader when none is
        // set. initialize=true runs the class's static initializers.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = OmniRuntime.class.getClassLoader();
        }
        return Class.forName(name, true, loader);
    }

    /**
     * Uses this class's own loader with initialize=false, so probing runs no static initializers.
     * This differs from load(), which prefers the context loader.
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
     * Unwraps InvocationTargetException so that the exception thrown by the called code becomes
     * the cause instead of the reflective wrapper; other exceptions are kept as they are.
     */
    private static IllegalStateException failure(String operation, ReflectiveOperationException exception) {
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause()
                : exception;
        return new IllegalStateException("Could not " + operation, cause);
    }
}
