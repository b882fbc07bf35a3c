/*
 * Expands root class names into a bounded, breadth-first set of classes they reference, reading
 * each class file's constant pool with ASM instead of loading the class. plan keeps a queue of
 * names with their depths and calls read for each class file the loader can find. read returns
 * only the class references under mezz.jei. or the given shared package.
 */
package org.galderen.jeirewired.fabric1211.shared.jeirewired;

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
	 * Returns the roots first in their given order, then discovered names in breadth-first order,
	 * with no duplicates and at most maximumClasses entries. If the roots alone exceed the budget,
	 * the surplus roots are dropped. Example: with a budget of 768 and 60 roots, up to 708
	 * references can be added.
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
			// Roots are depth 0. Names reached at depth 4 are kept in the plan, but their class
			// files are never read, so expansion stops four hops from a root.
			if (next.depth() >= 4) {
				continue;
			}
			// A name with no class resource in this loader is skipped. A malformed class file
			// loses only its own references.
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
		return List.copyOf(selected);
	}

	private record Dependency(String name, int depth) {}

	/**
	 * Walks constant-pool slots from 1, because slot 0 is unused in the class file format; getItem
	 * gives 0 for the unused slot after a long or double constant.
	 */
	static List<String> read(InputStream source, String sharedPackage) throws IOException {
		ClassReader reader = new ClassReader(source);
		char[] text = new char[reader.getMaxStringLength()];
		ArrayList<String> names = new ArrayList<>();
		for (int index = 1; index < reader.getItemCount(); index++) {
			int offset = reader.getItem(index);
			// getItem points just past the tag byte, so offset - 1 holds the tag; 7 is
			// CONSTANT_Class in the class file format.
			if (offset != 0 && reader.readByte(offset - 1) == 7) {
				String name = reader.readUTF8(offset, text).replace('/', '.');
				// Array class entries start with '[' and never match these prefixes; repeats are
				// left for plan's set to drop.
				if (name.startsWith("mezz.jei.") || name.startsWith(sharedPackage + ".")) {
					names.add(name);
				}
			}
		}
		return names;
	}
}
