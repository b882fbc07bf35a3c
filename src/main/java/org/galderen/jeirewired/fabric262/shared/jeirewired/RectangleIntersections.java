/*
 * Tests whether a rectangle overlaps any area in a collection. Collections whose runtime class is
 * one of a fixed list of JDK and Guava types are looped over directly, and any other collection is
 * handed to JEI's MathUtil.intersects.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.Collection;
import java.util.Objects;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

public final class RectangleIntersections {

    /**
     * Types are matched by class name because several listed types are private or package-private
     * nested classes. ClassValue caches the answer per class.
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
        // Matching is by exact class name, so subclasses or wrappers of the listed types still go
        // through MathUtil.
        if (!NATIVE.get(areas.getClass())) {
            return MathUtil.intersects(areas, rectangle);
        }
        // A null rectangle is rejected here even when the native collection is empty.
        Objects.requireNonNull(rectangle);
        for (ImmutableRect2i area : areas) {
            // Stops at the first overlapping area; an empty collection returns false.
            if (rectangle.intersects(area)) {
                return true;
            }
        }
        return false;
    }
}
