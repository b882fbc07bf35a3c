package net.minecraft.world.item;

import net.minecraft.class_1792;
import net.minecraft.class_1799;

/**
 * Stand-in for Minecraft's ItemStack, under its Mojang and SRG names.
 */
public class ItemStack extends class_1799 {
    public static final ItemStack EMPTY = (ItemStack) field_8037;
    public static final ItemStack f_41583_ = EMPTY;

    public ItemStack(class_1792 item) {
        super(item);
    }

    public ItemStack(class_1792 item, int count) {
        super(item, count);
    }

    public Item getItem() {
        return method_7909();
    }

    public Item m_41720_() {
        return method_7909();
    }

    public int getCount() {
        return method_7947();
    }

    public boolean isEmpty() {
        return method_7960();
    }

    public boolean m_41619_() {
        return method_7960();
    }

    /**
     * Leaves out the check Minecraft's ItemStack makes that the stack is not already enchanted.
     */
    public boolean isEnchantable() {
        return !isEmpty() && item.m_8120_(this);
    }

    public boolean m_41792_() {
        return isEnchantable();
    }

    public ItemStack copy() {
        return (ItemStack) method_7972();
    }

    public static boolean matches(ItemStack left, ItemStack right) {
        return method_7973(left, right);
    }

    public static boolean m_41728_(ItemStack left, ItemStack right) {
        return method_7973(left, right);
    }
}
