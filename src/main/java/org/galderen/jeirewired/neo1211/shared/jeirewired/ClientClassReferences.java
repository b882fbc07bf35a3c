/*
 * Builds the list of class names to preload by walking breadth-first from the roots over the
 * CONSTANT_Class entries of each class file. ASM's ClassReader reads those files as raw resources,
 * so nothing is loaded while planning. Only names under mezz.jei. or the given shared package are
 * kept, references are followed no more than four levels deep, and the total stays within the
 * budget. The result lists roots first, then names in the order they were found.
 */
package org.galderen.jeirewired.neo1211.shared.jeirewired;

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
     * With a budget of 2 and roots [A, B, C], only A and B are selected, and the walk stops before
     * any class file is read.
     */
    static List<String> plan(List<String> roots, ClassLoader loader, String sharedPackage, int maximumClasses) {
        if (maximumClasses < 1) {
            throw new IllegalArgumentException("Class budget must be positive");
        }
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        ArrayDeque<Dependency> pending = new ArrayDeque<>();
        for (String root : roots) {
            // The budget is checked before each add, so the set never grows beyond maximumClasses.
            if (selected.size() == maximumClasses) {
                break;
            }
            // The set drops duplicate roots, so each name is queued for reading at most once.
            if (selected.add(root)) {
                pending.addLast(new Dependency(root, 0));
            }
        }
        // Using the deque as a FIFO gives breadth-first order. The loop ends once the budget is
        // full, even if names are still waiting.
        while (!pending.isEmpty() && selected.size() < maximumClasses) {
            Dependency next = pending.removeFirst();
            // Only follow references up to four levels away from the roots.
            if (next.depth() >= 4) {
                continue;
            }
            // The resource path is the binary name with dots turned into slashes, so a.b.C becomes
            // a/b/C.class. Classes with no resource are skipped.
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
        // The copy is immutable and keeps insertion order.
        return List.copyOf(selected);
    }

    private record Dependency(String name, int depth) {
    }

    /**
     * Results may repeat names and include the class's own name, because this_class is also a
     * CONSTANT_Class entry; plan removes these through its set.
     */
    static List<String> read(InputStream source, String sharedPackage) throws IOException {
        ClassReader reader = new ClassReader(source);
        // readUTF8 needs a buffer at least as long as the longest constant-pool string.
        char[] text = new char[reader.getMaxStringLength()];
        ArrayList<String> names = new ArrayList<>();
        for (int index = 1; index < reader.getItemCount(); index++) {
            // Slot 0 of the pool is unused, so scanning starts at 1. getItem gives the offset just
            // past the tag byte, so the tag sits at offset - 1. Slots that follow a long or double
            // entry report offset 0.
            int offset = reader.getItem(index);
            // Tag 7 marks a CONSTANT_Class entry in the constant pool.
            if (offset == 0 || reader.readByte(offset - 1) != 7) {
                continue;
            }
            String name = reader.readUTF8(offset, text).replace('/', '.');
            // Array descriptors such as [Lmezz/jei/... fail both prefix tests. The trailing dot
            // keeps a sibling package that merely shares the prefix from matching.
            if (name.startsWith("mezz.jei.") || name.startsWith(sharedPackage + ".")) {
                names.add(name);
            }
        }
        return names;
    }
}
