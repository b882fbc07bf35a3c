/*
 * Plans which classes to preload by walking class-file references breadth-first from a list of
 * roots. plan takes the roots in order, then reads each pending class file through the class
 * loader and queues each newly seen referenced class within the JEI packages or the given shared
 * package, stopping once the name budget is full. read pulls those names out of one class file's
 * constant pool with ASM.
 */
package org.galderen.jeirewired.fabric2612.shared.jeirewired;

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
     * Result keeps discovery order, roots first and then names by depth, each name once; e.g. with
     * maximum 2 and three roots only the first two come back and no class file is read.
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
            // Roots are depth 0; a class at depth 4 can still be selected, but its own references
            // are not read, which bounds the walk to four hops.
            if (next.depth() >= 4) {
                continue;
            }
            try (InputStream source = loader.getResourceAsStream(
                next.name().replace('.', '/') + ".class")) {
                // A class the loader has no resource for stays in the result but is not expanded.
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
        // Sized to the longest string in the pool so readUTF8 always has room.
        char[] text = new char[reader.getMaxStringLength()];
        ArrayList<String> names = new ArrayList<>();
        // Constant pool index 0 holds no entry, so scanning starts at 1.
        for (int index = 1; index < reader.getItemCount(); index++) {
            // ASM gives offset 0 for slots with no entry of their own, such as the second slot of
            // a long or double.
            int offset = reader.getItem(index);
            // 7 is the constant pool tag of a CONSTANT_Class entry
            if (offset == 0 || reader.readByte(offset - 1) != 7) {
                continue;
            }
            String name = reader.readUTF8(offset, text).replace('/', '.');
            // Array names start with '[' and so never match; the trailing dot keeps packages that
            // merely share the text prefix out.
            if (name.startsWith("mezz.jei.") || name.startsWith(sharedPackage + ".")) {
                names.add(name);
            }
        }
        return names;
    }

}
