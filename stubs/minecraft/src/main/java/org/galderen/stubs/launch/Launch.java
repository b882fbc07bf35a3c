package org.galderen.stubs.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.JarURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/**
 * Stand-in for the launcher's part that the loader host examples share: reading the mod's files
 * from its jar (or class folder), applying each Mixin config's plugin as Mixin does, and finding
 * the class a loader annotation names. Nothing here weaves mixins.
 */
public final class Launch {
    private Launch() {
    }

    /**
     * The text of a resource of the mod, or null when the mod has none.
     */
    public static String resource(String name) {
        try (InputStream in = Launch.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * For each config: creates its plugin, gives it onLoad with the config's package, asks it for
     * each listed mixin and prints whether the config applies. Returns the configs that apply.
     */
    public static List<String> applyMixinConfigs(String loader, List<String> configs) {
        List<String> applied = new ArrayList<>();
        for (String config : configs) {
            if (config.isBlank()) {
                continue;
            }
            String text = resource(config);
            if (text == null) {
                throw new IllegalStateException("Mixin config " + config + " is missing");
            }
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            String mixinPackage = json.get("package").getAsString();
            List<String> mixins = new ArrayList<>();
            for (String side : List.of("mixins", "client")) {
                if (json.has(side)) {
                    for (JsonElement mixin : json.getAsJsonArray(side)) {
                        mixins.add(mixinPackage + "." + mixin.getAsString());
                    }
                }
            }
            boolean applies = true;
            if (json.has("plugin")) {
                IMixinConfigPlugin plugin;
                try {
                    plugin = (IMixinConfigPlugin) Class.forName(json.get("plugin").getAsString())
                            .getConstructor().newInstance();
                } catch (ReflectiveOperationException exception) {
                    throw new IllegalStateException("Mixin config " + config + ": plugin cannot be created", exception);
                }
                plugin.onLoad(mixinPackage);
                for (String mixin : mixins) {
                    applies &= plugin.shouldApplyMixin(null, mixin);
                }
            }
            System.out.println("[" + loader + "] mixin config " + config + " (" + mixins.size() + " mixins): "
                    + (applies ? "applies" : "off"));
            if (applies) {
                applied.add(config);
            }
        }
        return applied;
    }

    /**
     * The strings of a JSON array member, or of the objects' "config" members in it.
     */
    public static List<String> strings(JsonArray array) {
        List<String> values = new ArrayList<>();
        for (JsonElement element : array) {
            values.add(element.isJsonObject() ? element.getAsJsonObject().get("config").getAsString() : element.getAsString());
        }
        return values;
    }

    /**
     * Reads class annotations without loading the classes, as the loaders' scanners do, and returns
     * the first class of the mod whose annotation of that type has values the test accepts.
     */
    public static Class<?> annotatedClass(String metadata, Class<?> annotation, Predicate<Map<String, Object>> test) {
        String descriptor = "L" + annotation.getName().replace('.', '/') + ";";
        for (byte[] bytes : modClasses(metadata)) {
            Map<String, Object> values = new HashMap<>();
            boolean[] found = {false};
            ClassReader reader = new ClassReader(bytes);
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String type, boolean visible) {
                    if (!type.equals(descriptor)) {
                        return null;
                    }
                    found[0] = true;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            values.put(name, value);
                        }

                        @Override
                        public void visitEnum(String name, String enumDescriptor, String value) {
                            values.put(name, value);
                        }

                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            List<Object> elements = new ArrayList<>();
                            values.put(name, elements);
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitEnum(String ignored, String enumDescriptor, String value) {
                                    elements.add(value);
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
            if (found[0] && test.test(values)) {
                try {
                    return Class.forName(reader.getClassName().replace('/', '.'));
                } catch (ClassNotFoundException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
        throw new IllegalStateException("No class carries " + annotation.getName() + " as " + metadata + " asks");
    }

    /**
     * Creates the mod's entry class as the loader does; a failure in the mod's own constructor is
     * thrown as itself, as the loader reports it.
     */
    public static Object construct(Class<?> type, Class<?>[] parameterTypes, Object... arguments) throws Throwable {
        try {
            return type.getConstructor(parameterTypes).newInstance(arguments);
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        }
    }

    /**
     * The bytes of every class in the jar or folder that holds the metadata file.
     */
    private static List<byte[]> modClasses(String metadata) {
        URL url = Launch.class.getClassLoader().getResource(metadata);
        if (url == null) {
            throw new IllegalStateException(metadata + " is missing");
        }
        List<byte[]> classes = new ArrayList<>();
        try {
            if (url.getProtocol().equals("jar")) {
                JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                for (var entry : Collections.list(jar.entries())) {
                    if (entry.getName().endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            classes.add(in.readAllBytes());
                        }
                    }
                }
            } else {
                Path root = Path.of(url.toURI());
                for (int i = 0; i < metadata.split("/").length; i++) {
                    root = root.getParent();
                }
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                        classes.add(Files.readAllBytes(file));
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return classes;
    }
}
