/*
 * Builds a breadth-first list of class names to preload. Starting from the roots, it reads each
 * class file through the loader and collects its constant-pool class references that fall in the
 * JEI packages or the given package. New names are queued one level deeper until the class cap is
 * reached. Roots come first in their given order, then discovered names in the order found.
 */
package org.galderen.jeirewired.fabric263.shared.jeirewired;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.objectweb.asm.ClassReader;

final class ClientClassReferences {
    private ClientClassReferences() {
    }

    static List<String> plan(List<String> roots, ClassLoader loader, String sharedPackage, int maximumClasses) {
        if (maximumClasses < 1) {
            throw new IllegalArgumentException("Class budget must be positive");
        }
        // The insertion-ordered set removes duplicates and fixes the output order.
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        ArrayDeque<Dependency> pending = new ArrayDeque<>();
        for (String root : roots) {
            // When the roots alone exceed the cap, only the first maximumClasses are kept.
            if (selected.size() == maximumClasses) {
                break;
            }
            if (selected.add(root)) {
                pending.addLast(new Dependency(root, 0));
            }
        }
        while (!pending.isEmpty() && selected.size() < maximumClasses) {
            Dependency next = pending.removeFirst();
            // Roots are depth 0. A class at depth 4 can still be listed, but its own references
            // are not read, so the plan reaches at most four references away from a root.
            if (next.depth() >= 4) {
                continue;
            }
            // A class with no resource, or one that fails to read or parse, is skipped but stays
            // in the plan.
            try (InputStream source = loader.getResourceAsStream(next.name().replace('.', '/') + ".class")) {
                if (source == null) {
                    continue;
                }
                for (String dependency : read(source, sharedPackage)) {
                    if (selected.size() == maximumClasses) {
                        break;
                    }
                    if (selected.add(dependency)) {
                        pending.addLast(new Dependency(dependency, next.depth() + 1));
                    }
                }
            } catch (IOException | RuntimeException | LinkageError ignored) {
            }
        }
        return List.copyOf(selected);
    }

    private record Dependency(String name, int depth) {
    }

    static List<String> read(InputStream source, String sharedPackage) throws IOException {
        ClassReader reader = new ClassReader(source);
        // Sized to the longest constant-pool string so readUTF8 can decode any entry into it.
        char[] text = new char[reader.getMaxStringLength()];
        ArrayList<String> names = new ArrayList<>();
        // Constant-pool index 0 is unused, so the scan starts at 1. An offset of 0 marks a slot
        // with no entry, such as the second half of a long or double constant.
        for (int index = 1; index < reader.getItemCount(); index++) {
            int offset = reader.getItem(index);
            // 7 is the constant pool tag of a CONSTANT_Class entry
            if (offset == 0 || reader.readByte(offset - 1) != 7) {
                continue;
            }
            String name = reader.readUTF8(offset, text).replace('/', '.');
            // The trailing dot limits matches to that package and its subpackages, excluding
            // packages that merely share the prefix.
            if (name.startsWith("mezz.jei.") || name.startsWith(sharedPackage + ".")) {
                names.add(name);
            }
        }
        return names;
    }
}
