/*
 * Plans which classes to preload with a breadth-first walk of class-file constant pools. The walk
 * starts from root names and follows references into mezz.jei or the given shared package. It
 * stops at the class budget or when nothing is pending. The result keeps insertion order, with
 * roots first and each class at most once.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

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
     * Roots enter at depth 0; classes at depth 4 are still selected, but their files are not read.
     * Example: with a budget of 2 and three roots, only the first two roots are returned and no
     * file is read.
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
            try (InputStream source = loader.getResourceAsStream(next.name().replace('.', '/') + ".class")) {
                if (source == null) {
                    // A class with no .class resource stays in the plan; it is just not expanded.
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
        char[] text = new char[reader.getMaxStringLength()];
        ArrayList<String> names = new ArrayList<>();
        // Constant pool indices start at 1. getItem gives the offset just past an entry's tag
        // byte, and 0 for the unused slot that follows a long or double entry.
        for (int index = 1; index < reader.getItemCount(); index++) {
            int offset = reader.getItem(index);
            // Tag 7 is CONSTANT_Class, whose name is then read through its UTF-8 index. Array
            // class names fail the prefix test below and are skipped.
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
