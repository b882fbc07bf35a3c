/*
 * Builds a bounded breadth-first list of class names reachable from the roots through class
 * references in class-file constant pools. Only names under mezz.jei. or the shared package are
 * followed. plan seeds the list with the roots in order and deduplicates in discovery order with a
 * LinkedHashSet. It reads each class file as a resource from the loader, and stops expanding at
 * depth 4 or when the budget is full. read pulls the CONSTANT_Class entries out of one class file
 * with ASM's ClassReader.
 */
package org.galderen.jeirewired.fabric12111.shared.jeirewired;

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
        // A budget of 0 or less is rejected with an exception.
        if (maximumClasses < 1) {
            throw new IllegalArgumentException("Class budget must be positive");
        }
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        ArrayDeque<Dependency> pending = new ArrayDeque<>();
        for (String root : roots) {
            // Roots beyond the budget are dropped: with budget 2 and roots A, B, C, the result is
            // [A, B].
            if (selected.size() == maximumClasses) {
                break;
            }
            if (selected.add(root)) {
                pending.addLast(new Dependency(root, 0));
            }
        }
        while (!pending.isEmpty() && selected.size() < maximumClasses) {
            Dependency next = pending.removeFirst();
            // Roots are depth 0, so classes at depths 0 to 3 are read. Classes found at depth 4
            // stay in the list but their references are not read.
            if (next.depth() >= 4) {
                continue;
            }
            // Example: "a.b.C" becomes resource "a/b/C.class".
            try (InputStream source = loader.getResourceAsStream(next.name().replace('.', '/') + ".class")) {
                if (source == null) {
                    // A class with no resource stays in the plan but adds no dependencies.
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
                // Unreadable classes are skipped.
            }
        }
        // Returns an unmodifiable list ordered as roots first, then names in the order
        // breadth-first search found them.
        return List.copyOf(selected);
    }

    private record Dependency(String name, int depth) {
    }

    static List<String> read(InputStream source, String sharedPackage) throws IOException {
        ClassReader reader = new ClassReader(source);
        // The buffer is sized to the longest constant-pool string, which is the size readUTF8
        // needs.
        char[] text = new char[reader.getMaxStringLength()];
        ArrayList<String> names = new ArrayList<>();
        // Constant-pool indexes start at 1; getItem gives 0 for unused slots, such as the second
        // slot of a long or double.
        for (int index = 1; index < reader.getItemCount(); index++) {
            int offset = reader.getItem(index);
            // 7 is the CONSTANT_Class constant pool tag.
            if (offset == 0 || reader.readByte(offset - 1) != 7) {
                continue;
            }
            // Internal names use '/'. Array class entries start with '[' and so never match the
            // prefixes below.
            String name = reader.readUTF8(offset, text).replace('/', '.');
            // The trailing dot stops package "a.b" from matching "a.bc.X". Duplicate names can be
            // returned here; plan removes them.
            if (name.startsWith("mezz.jei.") || name.startsWith(sharedPackage + ".")) {
                names.add(name);
            }
        }
        return names;
    }
}
