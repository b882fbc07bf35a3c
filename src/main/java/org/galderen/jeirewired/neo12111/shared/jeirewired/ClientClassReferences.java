/*
 * Expands root class names into a bounded preload list by walking class-file constant pools
 * breadth-first. Each class found is read with ASM. Only CONSTANT_Class references to JEI or the
 * shared package are kept, and each new one is queued one level deeper. Insertion order is
 * preserved, so the result starts with the roots and then follows discovery order.
 */
package org.galderen.jeirewired.neo12111.shared.jeirewired;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.objectweb.asm.ClassReader;

final class ClientClassReferences {
    private ClientClassReferences() {}

    /**
     * Requires maximumClasses >= 1, or it throws. Roots stay in the result even when their
     * bytecode cannot be found.
     */
    static List<String> plan(List<String> roots, ClassLoader loader, String sharedPackage, int maximumClasses) {
        if (maximumClasses < 1) {
            throw new IllegalArgumentException("Class budget must be positive");
        }
        LinkedHashSet<String> selected = new LinkedHashSet<>();
        ArrayDeque<Dependency> pending = new ArrayDeque<>();
        // Duplicate roots are added and queued only once.
        for (String root : roots) {
            if (selected.size() == maximumClasses) break;
            if (selected.add(root)) pending.addLast(new Dependency(root, 0));
        }
        while (!pending.isEmpty() && selected.size() < maximumClasses) {
            Dependency next = pending.removeFirst();
            // Depth 4 entries are selected but never scanned, so the walk reads classes at depths
            // 0 to 3.
            if (next.depth() >= 4) continue;
            try (InputStream source = loader.getResourceAsStream(next.name().replace('.', '/') + ".class")) {
                // A missing resource leaves the name selected but adds no dependencies.
                if (source == null) continue;
                for (String dependency : read(source, sharedPackage)) {
                    if (selected.size() == maximumClasses) break;
                    if (selected.add(dependency)) pending.addLast(new Dependency(dependency, next.depth() + 1));
                }
            } catch (IOException | RuntimeException | LinkageError ignored) {
            }
        }
        return List.copyOf(selected);
    }

    /**
     * depth counts reference hops from the nearest root, starting at 0.
     */
    private record Dependency(String name, int depth) {}

    /**
     * The result follows constant-pool order and includes the class's own name, since this_class
     * is a CONSTANT_Class entry. Array types such as "[Lmezz/jei/X;" fail the prefix test and are
     * dropped.
     */
    static List<String> read(InputStream source, String sharedPackage) throws IOException {
        ClassReader reader = new ClassReader(source);
        // Scratch buffer sized to the longest constant-pool string, as readUTF8 requires.
        char[] text = new char[reader.getMaxStringLength()];
        ArrayList<String> names = new ArrayList<>();
        // Starts at 1 because index 0 of the constant pool is unused. An offset of 0 marks slots
        // with no entry, such as the second slot of long and double constants.
        for (int index = 1; index < reader.getItemCount(); index++) {
            int offset = reader.getItem(index);
            // Constant pool tag 7 is CONSTANT_Class.
            if (offset == 0 || reader.readByte(offset - 1) != 7) continue;
            String name = reader.readUTF8(offset, text).replace('/', '.');
            // The trailing dot stops a package such as "a.b" from matching "a.bc".
            if (name.startsWith("mezz.jei.") || name.startsWith(sharedPackage + ".")) names.add(name);
        }
        return names;
    }
}
