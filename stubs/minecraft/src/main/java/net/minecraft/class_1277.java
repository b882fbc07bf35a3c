package net.minecraft;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Stand-in for Minecraft's SimpleContainer, intermediary name: a fixed number of slots.
 */
public class class_1277 implements Container {
    private final class_1799[] stacks;

    public class_1277(int size) {
        this.stacks = new class_1799[size];
        Arrays.fill(stacks, ItemStack.EMPTY);
    }

    @Override
    public int method_5439() {
        return stacks.length;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return stacks[slot];
    }

    /**
     * Stores the stack as is; SimpleContainer also caps its count and calls setChanged.
     */
    @Override
    public void method_5447(int slot, class_1799 stack) {
        stacks[slot] = stack;
    }
}
