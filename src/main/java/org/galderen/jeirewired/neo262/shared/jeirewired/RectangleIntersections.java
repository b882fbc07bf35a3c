/*
 * Checks whether a rectangle overlaps any area in a collection. It loops directly over collections
 * of a fixed set of JDK and Guava classes and passes every other collection type to
 * MathUtil.intersects. The per-class choice is cached by a ClassValue keyed on the exact runtime
 * class name.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

import java.util.Collection;
import java.util.Objects;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

/**
 * Rectangle intersection check that iterates known collection types directly.
 */
public final class RectangleIntersections {
    // Collection classes iterated directly; any other type is handed to MathUtil.
    private static final ClassValue<Boolean> NATIVE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // Matches the exact runtime class by name, so subclasses of these types and unlisted
            // collections are not iterated here.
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

    /**
     * Returns whether the rectangle intersects any of the areas, stopping at the first match.
     */
    public static boolean intersects(Collection<ImmutableRect2i> areas, ImmutableRect2i rectangle) {
        // The lookup uses the collection's runtime class, so a null areas throws before either
        // path runs.
        if (!NATIVE.get(areas.getClass())) {
            return MathUtil.intersects(areas, rectangle);
        }

        // Checked up front so a null rectangle throws even when areas is empty; otherwise an empty
        // collection returns false.
        Objects.requireNonNull(rectangle);
        for (ImmutableRect2i area : areas) {
            if (rectangle.intersects(area)) {
                return true;
            }
        }
        return false;
    }
}
