package org.galderen.jeirewired.fabric262.shared.jeirewired;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Batched anvil and grindstone menu updates, as the port's Fabric menu mixins drive them. */
class GeneratedMenusTest {
    /** AnvilMenuBatchFabricMixin around setAnvilMenu: true when createResult is to run once. */
    private static boolean setAnvilMenu(AnvilMenu menu, ItemStack left, ItemStack right) {
        boolean changed = !ItemStack.matches(menu.getSlot(0).getItem(), left)
                || !ItemStack.matches(menu.getSlot(1).getItem(), right);
        GeneratedMenuBatchState.beginAnvil(menu, changed);
        // While the body sets the inputs, the update guard skips the menu's slotsChanged.
        assertTrue(GeneratedMenuBatchState.suppresses(menu));
        menu.getSlot(0).set(left);
        menu.getSlot(1).set(right);
        return GeneratedMenuBatchState.finishAnvil(menu);
    }

    @Test
    void anvilBatchRebuildsTheResultOnlyForChangedInputsAndGrindstoneInputsAreSuppressed() {
        AnvilMenu anvil = new AnvilMenu();
        ItemStack stick = new ItemStack(Items.STICK);
        ItemStack planks = new ItemStack(Items.OAK_PLANKS);
        assertTrue(setAnvilMenu(anvil, stick, planks));
        assertFalse(GeneratedMenuBatchState.suppresses(anvil));
        assertFalse(setAnvilMenu(anvil, stick.copy(), planks.copy()));
        assertTrue(setAnvilMenu(anvil, planks, stick));

        // Nested batches of one menu finish once; another menu's begin is refused and not gated.
        AnvilMenu other = new AnvilMenu();
        assertTrue(GeneratedMenuBatchState.beginAnvil(anvil, true));
        assertTrue(GeneratedMenuBatchState.beginAnvil(anvil, false));
        assertFalse(GeneratedMenuBatchState.beginAnvil(other, true));
        assertFalse(GeneratedMenuBatchState.suppresses(other));
        assertFalse(GeneratedMenuBatchState.finishAnvil(other));
        assertFalse(GeneratedMenuBatchState.finishAnvil(anvil));
        assertTrue(GeneratedMenuBatchState.finishAnvil(anvil));
        assertFalse(GeneratedMenuBatchState.finishAnvil(anvil));

        // GrindstoneMenuBatchFabricMixin: inputs set under suppression, the earlier state restored.
        GrindstoneMenu grindstone = new GrindstoneMenu();
        Object outer = GeneratedMenuBatchState.suppress(anvil);
        Object previous = GeneratedMenuBatchState.suppress(grindstone);
        grindstone.getSlot(0).set(stick.copy());
        assertTrue(GeneratedMenuBatchState.suppresses(grindstone));
        GeneratedMenuBatchState.restore(previous);
        assertFalse(GeneratedMenuBatchState.suppresses(grindstone));
        assertTrue(GeneratedMenuBatchState.suppresses(anvil));
        GeneratedMenuBatchState.restore(outer);
        assertFalse(GeneratedMenuBatchState.suppresses(anvil));
    }
}
