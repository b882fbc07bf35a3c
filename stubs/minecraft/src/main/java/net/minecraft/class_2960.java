package net.minecraft;

import java.util.Objects;

/**
 * Stand-in for Minecraft's ResourceLocation, intermediary name: a namespace and a path.
 */
public class class_2960 implements Comparable<class_2960> {
    private final String namespace;
    private final String path;

    /**
     * No check of namespace or path characters; ResourceLocation throws on invalid ones.
     */
    protected class_2960(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public String method_12836() {
        return namespace;
    }

    public String method_12832() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2960 location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public int compareTo(class_2960 other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
