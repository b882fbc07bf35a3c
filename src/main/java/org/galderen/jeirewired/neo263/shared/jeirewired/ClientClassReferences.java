/*
 * Computes the class list that ClientClassPreloader loads. Starting from the root names, it reads
 * each class file's constant pool with ASM and follows the referenced class names breadth-first.
 * Only names under mezz.jei. or the given shared package are kept. The result keeps first-seen
 * order, has no duplicates and holds at most maximumClasses names. A class whose bytes cannot be
 * found or read stays in the list but adds no further names.
 */
package org.galderen.jeirewired.neo263.shared.jeirewired;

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

    static List<String> plan(List<String> roots,
                             ClassLoader loader,
                             String sharedPackage,
                             int maximumClasses) {
        // The budget checks below compare with ==, so a negative budget would let every root
        // through. A zero budget is rejected here rather than returning an empty plan.
        if (maximumClasses < 1) {
            throw new IllegalArgumentException("Class budget must be positive");
        }
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        ArrayDeque<Dependency> pending = new ArrayDeque<>();
        // Roots are selected first at depth 0, in the given order. A repeated root is skipped, and
        // roots past the budget are dropped.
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
            // A class at depth 4 is kept but its own references are not read. Selected names
            // therefore lie at most four reference hops from a root.
            if (next.depth() >= 4) {
                continue;
            }
            // Binary name to resource path, e.g. mezz.jei.gui.search.Token becomes
            // mezz/jei/gui/search/Token.class.
            try (InputStream source = loader.getResourceAsStream(next.name()
                .replace('.', '/') + ".class")) {
                if (source == null) {
                    continue;
                }
                for (String dependency : read(source, sharedPackage)) {
                    if (selected.size() == maximumClasses) {
                        break;
                    }
                    // The set rejects names already selected, so each class is read at most once
                    // and reference cycles end.
                    if (selected.add(dependency)) {
                        pending.addLast(new Dependency(
                            dependency,
                            next.depth() + 1));
                    }
                }
            } catch (IOException | RuntimeException | LinkageError ignored) {
            }
        }
        return List.copyOf(selected);
    }

    private record Dependency(String name, int depth) {
    }

    /**
     * Returns the mezz.jei. and shared-package class names found in the constant pool of one class
     * file, including the class's own name. Index 0 of the constant pool is unused, and getItem
     * gives 0 for the empty slot after a long or double entry. offset - 1 is the entry's tag byte.
     */
    static List<String> read(InputStream source, String sharedPackage) throws IOException {
        ClassReader reader = new ClassReader(source);
        // Scratch buffer sized to the longest string in the pool, as readUTF8 needs.
        char[] text = new char[reader.getMaxStringLength()];
        ArrayList<String> names = new ArrayList<>();
        for (int index = 1; index < reader.getItemCount(); index++) {
            int offset = reader.getItem(index);
            // 7 is the constant pool tag of a CONSTANT_Class entry
            if (offset == 0 || reader.readByte(offset - 1) != 7) {
                continue;
            }
            // Array entries read as descriptors such as [Lmezz/jei/... and fail the prefix test
            // below, so they are dropped.
            String name = reader.readUTF8(offset, text).replace('/', '.');
            // The trailing dot stops a sibling package from matching; for example, shared package
            // a.b does not match a.bc.X.
            if (name.startsWith("mezz.jei.")
                || name.startsWith(sharedPackage + ".")) {
                names.add(name);
            }
        }
        return names;
    }
}
