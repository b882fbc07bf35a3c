package net.minecraft;

import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Stand-in for Minecraft's GrindstoneMenu, intermediary name.
 */
public class class_3803 extends AbstractContainerMenu {
}
