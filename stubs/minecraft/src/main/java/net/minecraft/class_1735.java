package net.minecraft;

/**
 * Stand-in for Minecraft's Slot, intermediary name: one slot of a container.
 */
public class class_1735 {
    private final class_1263 container;
    private final int index;

    public class_1735(class_1263 container, int index) {
        this.container = container;
        this.index = index;
    }

    public class_1799 method_7677() {
        return container.method_5438(index);
    }

    public void method_7673(class_1799 stack) {
        container.method_5447(index, stack);
    }
}
