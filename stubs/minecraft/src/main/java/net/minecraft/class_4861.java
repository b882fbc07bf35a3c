package net.minecraft;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * Stand-in for Minecraft's ItemCombinerMenu, intermediary name: two input slots and a result slot.
 * Each change of an input recomputes the result.
 */
public class class_4861 extends AbstractContainerMenu {
    protected final SimpleContainer inputSlots = new SimpleContainer(2) {
        @Override
        public void method_5447(int slot, class_1799 stack) {
            super.method_5447(slot, stack);
            method_24928();
        }
    };
    protected final SimpleContainer resultSlots = new SimpleContainer(1);
    public int resultUpdates;

    public class_4861() {
        addSlot(new Slot(inputSlots, 0));
        addSlot(new Slot(inputSlots, 1));
        addSlot(new Slot(resultSlots, 0));
    }

    public void method_24928() {
        resultUpdates++;
    }
}
