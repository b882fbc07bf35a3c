/*
 * Builds the preload plan by walking class-file references breadth-first from the given roots,
 * keeping only JEI classes and classes under the shared package. plan drives the walk with a queue
 * of names and depths and a LinkedHashSet that both removes duplicates and fixes the result order.
 * read uses ASM to pull the class references out of one class file's constant pool.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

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
        // A zero or negative budget is rejected rather than yielding an empty plan.
        if (maximumClasses < 1) {
            throw new IllegalArgumentException("Class budget must be positive");
        }
        var selected = new LinkedHashSet<String>();
        var pending = new ArrayDeque<Dependency>();
        // Roots go in first, in order, at depth 0, and roots beyond the budget are dropped; for
        // example, roots [A, B, C] with a budget of 2 give [A, B].
        for (String root : roots) {
            if (selected.size() == maximumClasses) {
                break;
            }
            if (selected.add(root)) {
                pending.addLast(new Dependency(root, 0));
            }
        }
        while (!pending.isEmpty()
            && selected.size() < maximumClasses) {
            // Removing from the front while adding at the back makes the walk breadth-first, so
            // nearer dependencies claim the budget before deeper ones.
            Dependency next = pending.removeFirst();
            // Dependencies are followed at most four levels deep from the roots.
            if (next.depth() >= 4) {
                continue;
            }
            // An unreadable or malformed class file only stops expansion of that class; the walk
            // carries on with the rest of the queue.
            try {
                String resource = next.name()
                    .replace('.', '/') + ".class";
                try (InputStream source =
                         loader.getResourceAsStream(resource)) {
                    // A name with no class file visible through the loader is skipped without
                    // being expanded.
                    if (source == null) {
                        continue;
                    }
                    for (String dependency :
                        read(source, sharedPackage)) {
                        if (selected.size() == maximumClasses) {
                            break;
                        }
                        // Names already selected are neither queued again nor re-read, which also
                        // ends reference cycles.
                        if (selected.add(dependency)) {
                            pending.addLast(new Dependency(
                                dependency,
                                next.depth() + 1));
                        }
                    }
                }
            } catch (IOException
                     | RuntimeException
                     | LinkageError ignored) {
            }
        }
        // Returns an unmodifiable copy in discovery order.
        return List.copyOf(selected);
    }

    /**
     * depth counts hops from a root; a class at depth 4 can still be selected, but its own
     * references are never read.
     */
    private record Dependency(String name, int depth) {
    }

    static List<String> read(
        InputStream source,
        String sharedPackage
    ) throws IOException {
        ClassReader reader = new ClassReader(source);
        // Scratch buffer sized for the longest string in the pool, reused by every readUTF8 call.
        char[] text = new char[reader.getMaxStringLength()];
        var names = new ArrayList<String>();
        // Constant pool numbering starts at 1; slot 0 is not a real entry.
        for (int index = 1;
             index < reader.getItemCount();
             index++) {
            // getItem gives the offset just past an entry's tag byte, or 0 for the unused slot
            // after a long or double, hence the check on the byte at offset - 1.
            int offset = reader.getItem(index);
            // Only CONSTANT_Class entries (tag 7) name referenced classes.
            if (offset == 0
                || reader.readByte(offset - 1) != 7) {
                continue;
            }
            // readUTF8 follows the entry's index to its internal name, such as a/b/C, which
            // becomes the dotted a.b.C form that plan and Class.forName use.
            String name = reader.readUTF8(offset, text)
                .replace('/', '.');
            // The trailing dot keeps out sibling packages that merely share the prefix, and array
            // descriptors start with '[' so they never match.
            if (name.startsWith("mezz.jei.")
                || name.startsWith(sharedPackage + ".")) {
                names.add(name);
            }
        }
        return names;
    }
}
