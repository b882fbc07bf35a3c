package net.minecraft;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.Potion;

/**
 * Stand-in for Minecraft's ItemStack, intermediary name: an item, a count and, for potions, the
 * potion it holds.
 */
public class class_1799 {
    /**
     * The empty stack holds a null item, where the game's empty stack holds air.
     */
    public static final class_1799 field_8037 = new ItemStack((class_1792) null);

    protected final Item item;
    protected int count;
    protected Potion potion;

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    public class_1799(class_1792 item, int count) {
        this.item = (Item) item;
        this.count = item == null ? 0 : count;
    }

    public Item method_7909() {
        return item;
    }

    public int method_7947() {
        return count;
    }

    public Potion potion() {
        return potion;
    }

    public boolean method_7960() {
        return item == null || count <= 0;
    }

    /**
     * Copies even an empty stack, whereas the game returns its empty constant.
     */
    public class_1799 method_7972() {
        class_1799 copy = new ItemStack(item, count);
        copy.potion = potion;
        return copy;
    }

    public boolean method_7923() {
        return !method_7960() && item.isGear();
    }

    public static boolean method_7973(class_1799 left, class_1799 right) {
        return left.item == right.item && java.util.Objects.equals(left.potion, right.potion);
    }

    @Override
    public String toString() {
        return count + " " + item + (potion == null ? "" : "[" + potion + "]");
    }
}
