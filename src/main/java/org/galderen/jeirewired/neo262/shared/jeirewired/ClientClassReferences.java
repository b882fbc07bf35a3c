/*
 * Turns a list of root class names into a bounded preload plan by walking class files
 * breadth-first. It reads each class's constant pool through the given loader and keeps only the
 * referenced names in the handled packages. Names are kept in discovery order until the budget is
 * reached, and classes deeper than the depth limit are listed but not scanned.
 */
package org.galderen.jeirewired.neo262.shared.jeirewired;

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

    /**
     * Roots come first, in their given order with duplicates dropped, followed by dependencies in
     * breadth-first order. The budget counts roots too. Roots have depth 0, and only depths 0 to 3
     * are scanned, so names found at depth 4 are included but never expanded.
     */
    static List<String> plan(
            List<String> roots,
            ClassLoader loader,
            String sharedPackage,
            int maximumClasses
    ) {
        if (maximumClasses < 1) {
            throw new IllegalArgumentException("Class budget must be positive");
        }
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        ArrayDeque<Dependency> pending = new ArrayDeque<>();
        for (String root : roots) {
            if (selected.size() == maximumClasses) {
                break;
            }
            if (selected.add(root)) {
                pending.addLast(new Dependency(root, 0));
            }
        }
        while (!pending.isEmpty() && selected.size() < maximumClasses) {
            Dependency next = pending.removeFirst();
            if (next.depth() >= 4) {
                continue;
            }
            // Converts a binary name to its resource path, for example "a.b.C" becomes
            // "a/b/C.class"; nested names keep their '$'.
            String resource = next.name().replace('.', '/')
                    + ".class";
            try {
                try (InputStream source =
                             loader.getResourceAsStream(
                                     resource
                             )) {
                    // A name the loader cannot find stays in the plan but contributes no
                    // dependencies.
                    if (source == null) {
                        continue;
                    }
                    for (String dependency : read(
                            source,
                            sharedPackage
                    )) {
                        if (selected.size() == maximumClasses) {
                            break;
                        }
                        if (selected.add(dependency)) {
                            pending.addLast(new Dependency(
                                    dependency,
                                    next.depth() + 1
                            ));
                        }
                    }
                }
            } catch (IOException
                     | RuntimeException
                     | LinkageError ignored) {
            }
        }
        // Returns an immutable list that keeps the insertion order of the set.
        return List.copyOf(selected);
    }

    private record Dependency(String name, int depth) {
    }

    /**
     * Returns the CONSTANT_Class names in constant-pool order. It scans the pool directly rather
     * than visiting the whole class.
     */
    static List<String> read(
            InputStream source,
            String sharedPackage
    ) throws IOException {
        ClassReader reader = new ClassReader(source);
        // Sized to the longest string in the pool, so readUTF8 fits any entry.
        char[] text = new char[reader.getMaxStringLength()];
        ArrayList<String> names = new ArrayList<>();
        // Pool indices start at 1. getItem gives 0 for unusable slots, such as the second slot
        // taken by long and double constants.
        for (int index = 1; index < reader.getItemCount(); index++) {
            int offset = reader.getItem(index);
            // 7 is the constant pool tag of CONSTANT_Class entries
            if (offset == 0
                    || reader.readByte(offset - 1)
                    != 7) {
                continue;
            }
            // For a class entry, readUTF8 follows the name index stored at offset. Array entries
            // begin with '[' and so fail the prefix checks below.
            String name =
                    reader.readUTF8(offset, text)
                            .replace('/', '.');
            // The added dot stops packages that only share a text prefix with sharedPackage from
            // matching.
            if (name.startsWith("mezz.jei.")
                    || name.startsWith(sharedPackage + ".")) {
                names.add(name);
            }
        }
        return names;
    }
}
