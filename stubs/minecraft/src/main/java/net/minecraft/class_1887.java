package net.minecraft;

/**
 * Stand-in for Minecraft's Enchantment, intermediary name: which gear it applies to, and whether it
 * is a curse.
 */
public class class_1887 {
    protected final Class<? extends class_1792> gear;
    protected final boolean curse;

    public class_1887(Class<? extends class_1792> gear, boolean curse) {
        this.gear = gear;
        this.curse = curse;
    }

    public boolean method_8192(class_1799 stack) {
        return !stack.method_7960() && gear.isInstance(stack.method_7909());
    }

    public boolean method_8195() {
        return curse;
    }
}
