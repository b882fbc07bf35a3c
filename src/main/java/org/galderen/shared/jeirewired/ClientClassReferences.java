/*
 * Builds the preload plan by breadth-first search from root class names. Each class file is read
 * through ASM, and its class-constant entries are followed only into mezz.jei or the shared
 * package. Stops at a class-count budget or a depth limit. Returns names in discovery order, roots
 * first.
 */
package org.galderen.shared.jeirewired;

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

    static List<String> plan(
            List<String> roots,
            ClassLoader loader,
            String sharedPackage,
            int maximumClasses
    ) {
        // A budget below one would leave nothing to select, so it is rejected instead of returning
        // an empty plan.
        if (maximumClasses < 1) {
            throw new IllegalArgumentException("Class budget must be positive");
        }
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        ArrayDeque<Dependency> pending = new ArrayDeque<>();
        // Duplicate roots are kept once. If the roots alone exceed the budget, the later ones are
        // dropped.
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
            // Roots are depth 0, so only classes at depths 0 to 3 are scanned. A class found at
            // depth 4 stays in the plan but its own references are not read.
            if (next.depth() >= 4) {
                continue;
            }
            // A class with no resource under its slash-separated name, such as one another loader
            // provides, is skipped but stays selected.
            try (InputStream source = loader.getResourceAsStream(next.name().replace('.', '/') + ".class")) {
                if (source == null) {
                    continue;
                }
                for (String dependency : read(source, sharedPackage)) {
                    // The budget is checked per reference, so a scan can stop partway through one
                    // class file.
                    if (selected.size() == maximumClasses) {
                        break;
                    }
                    if (selected.add(dependency)) {
                        pending.addLast(new Dependency(dependency, next.depth() + 1));
                    }
                }
            } catch (IOException | RuntimeException | LinkageError ignored) {
                // Unreadable class files are skipped.
            }
        }
        // Returns an unmodifiable list in insertion order, breadth-first.
        return List.copyOf(selected);
    }

    private record Dependency(String name, int depth) {
    }

    static List<String> read(
            InputStream source,
            String sharedPackage
    ) throws IOException {
        ClassReader reader = new ClassReader(source);
        // Sized to the longest constant-pool string so that readUTF8 can decode any entry into it.
        char[] text = new char[reader.getMaxStringLength()];
        ArrayList<String> names = new ArrayList<>();
        // Constant-pool index 0 is unused in the class file format, so the scan starts at 1.
        for (int index = 1; index < reader.getItemCount(); index++) {
            int offset = reader.getItem(index);
            // getItem gives 0 for the unused slot after a long or double constant. The byte just
            // before an entry's offset is its tag, and tag 7 marks a class reference.
            if (offset != 0 && reader.readByte(offset - 1) == 7) {
                String name = reader.readUTF8(offset, text).replace('/', '.');
                // Adding the dot makes this a package check, not a plain prefix match. Array
                // descriptors begin with '[' and so never match. The class's own name also passes
                // the filter; the caller's set removes the repeat.
                if (name.startsWith("mezz.jei.") || name.startsWith(sharedPackage + ".")) {
                    names.add(name);
                }
            }
        }
        return names;
    }
}
