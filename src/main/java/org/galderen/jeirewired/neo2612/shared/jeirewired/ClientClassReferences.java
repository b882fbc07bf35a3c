/*
 * Chooses which classes to preload by walking class-file constant pools breadth-first from root
 * names, reading bytes through the class loader rather than loading classes. plan seeds the roots,
 * then reads each pending class and queues its references into JEI or the shared package, stopping
 * at a depth limit or the class budget. read does the constant-pool scan with ASM's ClassReader.
 */
package org.galderen.jeirewired.neo2612.shared.jeirewired;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.objectweb.asm.ClassReader;

final class ClientClassReferences {
    /**
     * Depth counts hops from a root; roots are depth 0.
     */
    private record Dependency(String name, int depth) {
    }

    private ClientClassReferences() {
    }

    /**
     * Example with budget 3 and roots [A, B]: A and B are selected; reading A yields C and D, C is
     * added, and the budget then stops the walk. Names reach depth 4 but only depths 0 to 3 are
     * read, and missing or unreadable class files are skipped.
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
        // Keeps insertion order: roots first, then breadth-first discovery.
        return List.copyOf(selected);
    }

    static List<String> read(InputStream source, String sharedPackage) throws IOException {
        ClassReader reader = new ClassReader(source);
        // Buffer sized to the longest constant-pool string, as readUTF8 requires.
        char[] text = new char[reader.getMaxStringLength()];
        ArrayList<String> names = new ArrayList<>();
        // Constant pool indices start at 1, and getItem returns 0 for the unused slot after a long
        // or double entry; the tag byte sits just before the item offset.
        for (int index = 1; index < reader.getItemCount(); index++) {
            int offset = reader.getItem(index);
            // 7 is the constant pool tag of a class reference
            if (offset == 0 || reader.readByte(offset - 1) != 7) {
                continue;
            }
            String name = reader.readUTF8(offset, text).replace('/', '.');
            // Appending the dot matches subpackages but not sibling packages that merely share the
            // prefix.
            if (name.startsWith("mezz.jei.") || name.startsWith(sharedPackage + ".")) {
                names.add(name);
            }
        }
        return names;
    }
}
