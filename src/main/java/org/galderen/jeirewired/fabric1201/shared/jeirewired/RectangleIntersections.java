/*
 * Tests whether a rectangle overlaps any area in a collection. For known JDK and Guava collection
 * classes, matched by name and cached per class, it loops over the areas itself and stops at the
 * first hit. Any other collection is passed unchanged to MathUtil.intersects.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.util.Collection;
import java.util.Objects;

import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.common.util.MathUtil;

public final class RectangleIntersections {
    /**
     * Matches exact class names only, so subclasses and wrapping views fall back to MathUtil.
     */
    private static final ClassValue<Boolean> NATIVE = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            return switch (type.getName()) {
                case "java.util.ArrayList", "java.util.LinkedList", "java.util.HashSet",
                     "java.util.LinkedHashSet", "java.util.Arrays$ArrayList",
                     "java.util.ImmutableCollections$List12", "java.util.ImmutableCollections$ListN",
                     "java.util.ImmutableCollections$Set12", "java.util.ImmutableCollections$SetN",
                     "java.util.Collections$EmptyList", "java.util.Collections$EmptySet",
                     "java.util.Collections$SingletonList", "java.util.Collections$SingletonSet",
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
        if (!NATIVE.get(areas.getClass())) {
            return MathUtil.intersects(areas, rectangle);
        }
        // A null rectangle fails here even when areas is empty.
        Objects.requireNonNull(rectangle);
        for (ImmutableRect2i area : areas) {
            if (rectangle.intersects(area)) {
                return true;
            }
        }
        return false;
    }
}
