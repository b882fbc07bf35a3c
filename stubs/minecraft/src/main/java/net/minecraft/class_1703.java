package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.inventory.Slot;

/**
 * Stand-in for Minecraft's AbstractContainerMenu, intermediary name: its slots.
 */
public class class_1703 {
    protected final List<Slot> slots = new ArrayList<>();

    public class_1735 method_7611(int index) {
        return slots.get(index);
    }

    /**
     * Sets no slot index, unlike AbstractContainerMenu.
     */
    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }
}
