/*
 * Works out which mod loader is running, reads the Minecraft version from it by reflection, and
 * maps that version to a short target key from which versioned class and package names are built.
 * Each key-based method calls minecraftVersion, which in turn calls platform, so each lookup
 * repeats the class probing and nothing is cached. The remaining helpers create objects and call
 * methods by name, turning every reflective failure into an IllegalStateException whose cause is
 * the underlying error.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Optional;

public final class OmniRuntime {
    private OmniRuntime() {
    }

    /**
     * The probe order decides the result when more than one loader class is visible: Fabric wins
     * over NeoForge, and NeoForge wins over Forge. A class that is absent yields "unknown".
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
        if ("fabric".equals(platform())) {
            try {
                Class<?> loaderApi = load("net.fabricmc.loader.api.FabricLoader");
                Object loader = loaderApi.getMethod("getInstance").invoke(null);
                Object container = loaderApi.getMethod("getModContainer", String.class).invoke(loader, "minecraft");
                // If the "minecraft" container Optional is empty, no value is returned here, and
                // control falls through to the FML lookup below.
                if (container instanceof Optional<?> optional && optional.isPresent()) {
                    Object metadata = load("net.fabricmc.loader.api.ModContainer")
                        .getMethod("getMetadata")
                        .invoke(optional.get());
                    Object version = load("net.fabricmc.loader.api.metadata.ModMetadata")
                        .getMethod("getVersion")
                        .invoke(metadata);
                    return load("net.fabricmc.loader.api.Version").getMethod("getFriendlyString").invoke(version).toString();
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                throw new IllegalStateException("Could not read Minecraft version from Fabric Loader", exception);
            }
        }

        // Any platform other than "neoforge" uses the Forge class name here, including "unknown"
        // and a Fabric run that reached this point.
        String className = "neoforge".equals(platform())
            ? "net.neoforged.fml.loading.FMLLoader"
            : "net.minecraftforge.fml.loading.FMLLoader";
        try {
            Class<?> loaderClass = load(className);
            Object versionInfo;
            try {
                // The static versionInfo() is tried first; when it does not exist, the
                // NoSuchMethodException leads to getCurrent().getVersionInfo() instead.
                versionInfo = loaderClass.getMethod("versionInfo").invoke(null);
            } catch (NoSuchMethodException exception) {
                Object current = loaderClass.getMethod("getCurrent").invoke(null);
                versionInfo = current.getClass().getMethod("getVersionInfo").invoke(current);
            }
            // mcVersion is looked up on the runtime class of the version object, not on a type
            // declared here.
            return versionInfo.getClass().getMethod("mcVersion").invoke(versionInfo).toString();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IllegalStateException("Could not read Minecraft version from the active mod loader", exception);
        }
    }

    /**
     * Only an exact version string matches, for example "26.1.2" gives "2612". For any other
     * version the method throws, and the message calls minecraftVersion a second time.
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

    public static String fabricEntrypoint() {
        // For example, Minecraft "1.21.1" gives
        // "org.galderen.jeirewired.fabric1211.fabric.JeiRewiredFabric".
        return "org.galderen.jeirewired.fabric" + targetKey() + ".fabric.JeiRewiredFabric";
    }

    /**
     * For example, Minecraft "26.1.2" gives "org.galderen.jeirewired.neo2612".
     */
    public static String neoPackage() {
        return "org.galderen.jeirewired.neo" + targetKey();
    }

    /**
     * Only the keys "1201" and "1211" have a Forge initializer. Every other key, and an
     * unsupported version inside targetKey, ends in an IllegalStateException.
     */
    public static String forgeInitializer() {
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.JeiRewired";
            case "1211" -> "org.galderen.jeirewired.forge1211.JeiRewired";
            default -> throw new IllegalStateException("JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    /**
     * This uses the same two-key limit as forgeInitializer, with one tick handler class per key.
     */
    public static String forgeTickHandler() {
        return switch (targetKey()) {
            case "1201" -> "org.galderen.jeirewired.forge.ForgeClientTickHandler";
            case "1211" -> "org.galderen.jeirewired.forge1211.forge.ForgeClientTickHandler1211";
            default -> throw new IllegalStateException("JEI Rewired has no Forge payload for Minecraft " + minecraftVersion());
        };
    }

    /**
     * The class must have a public no-argument constructor, because getConstructor finds only
     * public ones. The class is loaded through load, which initializes it.
     */
    public static Object newInstance(String className) {
        try {
            return load(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw failure("create " + className, exception);
        }
    }

    /**
     * getMethod finds only public no-argument methods, including inherited ones. The instance must
     * not be null.
     */
    public static void invoke(Object instance, String method) {
        try {
            instance.getClass().getMethod(method).invoke(instance);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + instance.getClass().getName() + "." + method, exception);
        }
    }

    public static void invokeStatic(String className, String method) {
        // The empty array means only static methods with zero parameters can match.
        invokeStatic(className, method, new Object[0]);
    }

    /**
     * Picks the first public static method from getMethods with the same name and argument count
     * whose parameters accept each argument. A null argument matches any parameter.
     * Class.isInstance is false for primitive types, so a primitive parameter matches only a null
     * argument.
     */
    public static void invokeStatic(String className, String method, Object... arguments) {
        try {
            Class<?> type = load(className);
            Method candidate = null;
            for (Method option : type.getMethods()) {
                if (!option.getName().equals(method)
                    || !Modifier.isStatic(option.getModifiers())
                    || option.getParameterCount() != arguments.length) {
                    continue;
                }
                Class<?>[] parameters = option.getParameterTypes();
                boolean compatible = true;
                for (int index = 0; index < parameters.length; index++) {
                    if (arguments[index] == null || parameters[index].isInstance(arguments[index])) {
                        continue;
                    }
                    compatible = false;
                    break;
                }
                if (compatible) {
                    candidate = option;
                    break;
                }
            }
            // A missing match is turned into NoSuchMethodException so it goes through the same
            // failure wrapping as other reflective errors.
            if (candidate == null) {
                throw new NoSuchMethodException(type.getName() + "." + method);
            }
            candidate.invoke(null, arguments);
        } catch (ReflectiveOperationException exception) {
            throw failure("invoke " + className + "." + method, exception);
        }
    }

    /**
     * Prefers the thread context class loader and falls back to this class's own loader when no
     * context loader is set. The class is initialized on load.
     */
    private static Class<?> load(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = OmniRuntime.class.getClassLoader();
        }
        return Class.forName(className, true, loader);
    }

    /**
     * Unlike load, this uses only this class's own loader and does not initialize the class, so
     * probing runs no static initializers.
     */
    private static boolean classPresent(String className) {
        try {
            Class.forName(className, false, OmniRuntime.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private static IllegalStateException failure(String action, ReflectiveOperationException exception) {
        // An InvocationTargetException is replaced by its cause, so the exception thrown by the
        // invoked code becomes the cause. Other exceptions are kept as they are.
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
            ? invocation.getCause()
            : exception;
        return new IllegalStateException("Could not " + action, cause);
    }
}
