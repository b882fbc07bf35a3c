/*
 * Builds an ordered list of class names to preload by reading class files as resources and
 * scanning their constant pools with ASM, so planning itself loads none of the scanned classes.
 * plan walks breadth-first from the roots and uses read to get the class names each class file
 * refers to. Only names under mezz.jei. or the given package are kept and followed.
 */
package org.galderen.jeirewired.fabric1201.shared.jeirewired;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.objectweb.asm.ClassReader;

/** Verifier-free static-dependency reader for deterministic warm-up class planning. */
final class ClientClassReferences {
    private record Dependency(String name, int depth) {}

    private ClientClassReferences() {
    }

    /**
     * Roots are taken in order, deduplicated, and cut off at the budget. A root at depth 0 is
     * read, and its new references enter at depth 1, and so on. Classes at depth 4 stay in the
     * plan but are never read, so the walk reaches at most four hops from a root.
     */
    static List<String> plan(List<String> roots, ClassLoader loader, String sharedPackage, int maximumClasses) {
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
            // For example, a.b.C becomes the resource a/b/C.class. When the loader has no such
            // resource, the name stays in the plan but adds no dependencies.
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
        // Set insertion order makes the result deterministic: roots first, then discoveries in
        // breadth-first order.
        return List.copyOf(selected);
    }

    /**
     * Constant pool index 0 is unused, and getItem gives 0 for the slot after a long or double
     * entry, hence the start at 1 and the zero check. One buffer sized to the longest string
     * serves every readUTF8 call. Internal names such as a/b/C become dotted names, and array
     * descriptors starting with [ never match the prefixes.
     */
    static List<String> read(InputStream source, String sharedPackage) throws IOException {
        ClassReader reader = new ClassReader(source);
        char[] text = new char[reader.getMaxStringLength()];
        ArrayList<String> names = new ArrayList<>();
        for (int index = 1; index < reader.getItemCount(); index++) {
            int offset = reader.getItem(index);
            // 7 is the CONSTANT_Class tag of the constant pool
            if (offset == 0 || reader.readByte(offset - 1) != 7) {
                continue;
            }
            String name = reader.readUTF8(offset, text).replace('/', '.');
            if (name.startsWith("mezz.jei.") || name.startsWith(sharedPackage + ".")) {
                names.add(name);
            }
        }
        return names;
    }
}
