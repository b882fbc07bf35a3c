/*
 * Caps how many distinct items of each family are kept for each enchantment while anvil or
 * grindstone recipes are generated, per thread and per pass. A begin call installs a fresh Context
 * in that pass's ThreadLocal only when sampling is enabled, and the end call removes it.
 * shouldCheck only reads the context, while record claims a slot, so an item counts toward the cap
 * only after record. With no context, shouldCheck answers true and record does nothing. Family
 * keys join an item's kind and registry namespace and are cached across threads.
 */
package org.galderen.jeirewired.forge1211.shared.jeirewired;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

import org.galderen.shared.jeirewired.GeneratedRecipeDiagnostics;

public final class GeneratedRecipeRepresentativeLimiter {
    private static final ThreadLocal<Context> ANVIL = new ThreadLocal<>();
    private static final ThreadLocal<Context> GRINDSTONE = new ThreadLocal<>();
    private static final Map<Item, String> FAMILIES_BY_ITEM = new ConcurrentHashMap<>();
    /**
     * Read once from the system property, defaulting to 3 when missing or unparsable, then clamped
     * to 1..64: 0 becomes 1 and 100 becomes 64.
     */
    private static final int PER_FAMILY_LIMIT = Math.max(1, Math.min(64,
            Integer.getInteger("jeirewired.generatedRecipeRepresentativesPerFamily", 3)));

    private GeneratedRecipeRepresentativeLimiter() {
    }

    public static void beginAnvil() {
        begin(ANVIL);
    }

    public static void endAnvil() {
        ANVIL.remove();
    }

    public static boolean shouldCheckAnvil(Object enchantment, ItemStack stack) {
        return shouldCheck(ANVIL.get(), enchantment, stack);
    }

    public static void recordAnvil(Object enchantment, ItemStack stack) {
        record(ANVIL.get(), enchantment, stack);
    }

    public static void beginGrindstone() {
        begin(GRINDSTONE);
    }

    public static void endGrindstone() {
        GRINDSTONE.remove();
    }

    public static boolean shouldCheckGrindstone(Object enchantment, ItemStack stack) {
        return shouldCheck(GRINDSTONE.get(), enchantment, stack);
    }

    public static void recordGrindstone(Object enchantment, ItemStack stack) {
        record(GRINDSTONE.get(), enchantment, stack);
    }

    private static void begin(ThreadLocal<Context> context) {
        // Cleared first so a pass with sampling off never sees a context left by an earlier pass
        // that was not ended.
        context.remove();
        if (samplingEnabled()) {
            context.set(new Context(PER_FAMILY_LIMIT));
        }
    }

    static boolean samplingEnabled() {
        return GeneratedRecipeDiagnostics.filterEnabled() && Boolean.getBoolean("jeirewired.enableRecipeSampling");
    }

    private static boolean shouldCheck(Context context, Object enchantment, ItemStack stack) {
        // Missing inputs, and any RuntimeException or LinkageError below, answer true so the stack
        // is checked rather than skipped; only a real skip is reported to the diagnostics.
        if (context == null || enchantment == null || stack == null || stack.isEmpty()) {
            return true;
        }
        try {
            Item item = stack.getItem();
            boolean shouldCheck = context.shouldConsider(enchantment, familyKey(item), item);
            if (!shouldCheck) {
                GeneratedRecipeDiagnostics.recordRepresentative(false);
            }
            return shouldCheck;
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    private static void record(Context context, Object enchantment, ItemStack stack) {
        if (context == null || enchantment == null || stack == null || stack.isEmpty()) {
            return;
        }
        try {
            Item item = stack.getItem();
            // accept is true only when this item newly takes a slot, so only those are reported as
            // representatives.
            if (context.accept(enchantment, familyKey(item), item)) {
                GeneratedRecipeDiagnostics.recordRepresentative(true);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private static String familyKey(Item item) {
        String cached = FAMILIES_BY_ITEM.get(item);
        if (cached != null) {
            return cached;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        // Families are kept per mod namespace rather than shared across mods.
        String family = familyKey(item, id);
        // putIfAbsent makes threads that compute the same item at once agree on the first value
        // stored.
        String previous = FAMILIES_BY_ITEM.putIfAbsent(item, family);
        return previous == null ? family : previous;
    }

    static String familyKey(Item item, ResourceLocation id) {
        String namespace = id == null ? "unknown" : id.getNamespace();
        // The first matching type wins, so the order of these checks decides the family. An iron
        // sword in the minecraft namespace yields sword:minecraft, and an item with no registry id
        // falls in the unknown namespace.
        if (item instanceof ArmorItem armor) {
            return namespacedFamily("armor:" + armor.getType().name(), namespace);
        }
        if (item instanceof SwordItem) {
            return namespacedFamily("sword", namespace);
        }
        if (item instanceof AxeItem) {
            return namespacedFamily("axe", namespace);
        }
        if (item instanceof PickaxeItem) {
            return namespacedFamily("pickaxe", namespace);
        }
        if (item instanceof ShovelItem) {
            return namespacedFamily("shovel", namespace);
        }
        if (item instanceof HoeItem) {
            return namespacedFamily("hoe", namespace);
        }
        if (item instanceof BowItem) {
            return namespacedFamily("bow", namespace);
        }
        if (item instanceof CrossbowItem) {
            return namespacedFamily("crossbow", namespace);
        }
        if (item instanceof TridentItem) {
            return namespacedFamily("trident", namespace);
        }
        if (item instanceof FishingRodItem) {
            return namespacedFamily("fishing_rod", namespace);
        }
        if (item instanceof ShieldItem) {
            return namespacedFamily("shield", namespace);
        }
        if (item instanceof ShearsItem) {
            return namespacedFamily("shears", namespace);
        }
        // Any other item kind gets its own family, keyed by its class name.
        return namespacedFamily("other:" + item.getClass().getName(), namespace);
    }

    static String namespacedFamily(String family, String namespace) {
        return family + ':' + namespace;
    }

    /**
     * Per-enchantment records of kept items. Enchantments are keyed by identity, families by
     * string key, and items are compared by reference.
     */
    static final class Context {
        private final int perFamilyLimit;
        private final Map<Object, Map<String, Family>> familiesByEnchantment = new IdentityHashMap<>();

        Context(int perFamilyLimit) {
            this.perFamilyLimit = Math.max(1, perFamilyLimit);
        }

        /**
         * Checks and claims in one call. A missing argument counts as kept and is not recorded.
         */
        boolean keep(Object enchantment, String familyKey, Object itemIdentity) {
            if (enchantment == null || familyKey == null || itemIdentity == null) {
                return true;
            }
            return shouldConsider(enchantment, familyKey, itemIdentity)
                    && accept(enchantment, familyKey, itemIdentity);
        }

        boolean shouldConsider(Object enchantment, String familyKey, Object itemIdentity) {
            if (enchantment == null || familyKey == null || itemIdentity == null) {
                return true;
            }
            Map<String, Family> families = familiesByEnchantment.get(enchantment);
            if (families == null) {
                return true;
            }
            Family family = families.get(familyKey);
            // True when nothing is recorded yet for the enchantment or family, otherwise only for
            // an item not yet kept while the family has room. With a limit of 3 and swords A, B, C
            // kept for one enchantment, D and a second A both answer false, while another
            // enchantment counts the same items separately.
            return family == null || !family.contains(itemIdentity) && family.size < perFamilyLimit;
        }

        boolean accept(Object enchantment, String familyKey, Object itemIdentity) {
            if (enchantment == null || familyKey == null || itemIdentity == null) {
                return false;
            }
            Map<String, Family> families = familiesByEnchantment.get(enchantment);
            if (families == null) {
                families = new HashMap<>();
                familiesByEnchantment.put(enchantment, families);
            }
            Family family = families.get(familyKey);
            if (family == null) {
                family = new Family(perFamilyLimit);
                families.put(familyKey, family);
            }

            // A repeat or a full family is refused, which also keeps size within the items array.
            if (family.contains(itemIdentity) || family.size >= perFamilyLimit) {
                return false;
            }
            family.items[family.size++] = itemIdentity;
            return true;
        }
    }

    /**
     * A fixed array sized to the limit, at most 64, scanned linearly by reference.
     */
    private static final class Family {
        private final Object[] items;
        private int size;

        private Family(int limit) {
            this.items = new Object[limit];
        }

        private boolean contains(Object item) {
            for (int i = 0; i < size; i++) {
                if (items[i] == item) {
                    return true;
                }
            }
            return false;
        }
    }
}
