package net.minecraft;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/**
 * Stand-in for Minecraft's GrindstoneMenu, intermediary name: two input slots and a result slot.
 */
public class class_3803 extends AbstractContainerMenu {
    protected final SimpleContainer repairSlots = new SimpleContainer(2);
    protected final SimpleContainer resultSlots = new SimpleContainer(1);
    public int resultUpdates;

    public class_3803() {
        addSlot(new Slot(repairSlots, 0));
        addSlot(new Slot(repairSlots, 1));
        addSlot(new Slot(resultSlots, 0));
    }

    /**
     * Recomputes the result from the inputs; the stand-in has none to compute.
     */
    protected void method_16695() {
    }
}
