/*
 * Tests whether a rectangle overlaps any area in a collection. It iterates directly when the
 * collection's exact class is on a fixed list and delegates to MathUtil.intersects otherwise.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

import java.util.Collection;
import java.util.Objects;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

/**
 * Checks a rectangle against a collection of areas. Known JDK and Guava collections are iterated directly;
 * any other collection goes through JEI's helper.
 */
public final class RectangleIntersections {
    /**
     * Computed once per class from its exact name, so subclasses or wrappers of the listed types
     * take the MathUtil path.
     */
    private static final ClassValue<Boolean> NATIVE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return switch (type.getName()) {
                case "java.util.ArrayList",
                        "java.util.LinkedList",
                        "java.util.HashSet",
                        "java.util.LinkedHashSet",
                        "java.util.Arrays$ArrayList",
                        "java.util.ImmutableCollections$List12",
                        "java.util.ImmutableCollections$ListN",
                        "java.util.ImmutableCollections$Set12",
                        "java.util.ImmutableCollections$SetN",
                        "java.util.Collections$EmptyList",
                        "java.util.Collections$EmptySet",
                        "java.util.Collections$SingletonList",
                        "java.util.Collections$SingletonSet",
                        "com.google.common.collect.RegularImmutableSet",
                        "com.google.common.collect.JdkBackedImmutableSet",
                        "com.google.common.collect.SingletonImmutableSet",
                        "com.google.common.collect.RegularImmutableList",
                        "com.google.common.collect.SingletonImmutableList" -> true;
                default -> false;
            };
        }
    };

    private RectangleIntersections() {
    }

    public static boolean intersects(Collection<ImmutableRect2i> areas, ImmutableRect2i rectangle) {
        // Looked up by the collection's runtime class, so areas must be non-null here.
        if (!NATIVE.get(areas.getClass())) {
            return MathUtil.intersects(areas, rectangle);
        }
        // Fails on a null rectangle even when the collection is empty and the loop would never use
        // it.
        Objects.requireNonNull(rectangle);
        for (ImmutableRect2i area : areas) {
            // Stops at the first overlapping area; an empty collection yields false.
            if (rectangle.intersects(area)) {
                return true;
            }
        }
        return false;
    }
}
