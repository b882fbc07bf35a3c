package org.galderen.jeirewired.fabric1211.shared.jeirewired;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1753;
import net.minecraft.class_1764;
import net.minecraft.class_1787;
import net.minecraft.class_1792;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_1810;
import net.minecraft.class_1819;
import net.minecraft.class_1820;
import net.minecraft.class_1821;
import net.minecraft.class_1829;
import net.minecraft.class_1835;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Caps how many distinct items per enchantment and item family are checked during one anvil or
 * grindstone pass. State lives in a thread-local Context, so each thread's pass is counted on its
 * own.
 */
public final class GeneratedRecipeRepresentativeLimiter {
    private static final ThreadLocal<Context> ANVIL = new ThreadLocal<>();
    private static final ThreadLocal<Context> GRINDSTONE = new ThreadLocal<>();
    private static final Map<class_1792, String> FAMILIES_BY_ITEM = new ConcurrentHashMap<>();
    /**
     * Read once at class load from a system property, default 3, clamped to 1..64; a value of 0
     * gives 1 and a value of 100 gives 64.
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

    public static boolean shouldCheckAnvil(Object enchantment, class_1799 stack) {
        return shouldCheck(ANVIL.get(), enchantment, stack);
    }

    public static void recordAnvil(Object enchantment, class_1799 stack) {
        record(ANVIL.get(), enchantment, stack);
    }

    public static void beginGrindstone() {
        begin(GRINDSTONE);
    }

    public static void endGrindstone() {
        GRINDSTONE.remove();
    }

    public static boolean shouldCheckGrindstone(Object enchantment, class_1799 stack) {
        return shouldCheck(GRINDSTONE.get(), enchantment, stack);
    }

    public static void recordGrindstone(Object enchantment, class_1799 stack) {
        record(GRINDSTONE.get(), enchantment, stack);
    }

    /**
     * Clears any context left by a pass that never reached end, so stale counts are not reused. No
     * context is set when sampling is off, and then every check passes.
     */
    private static void begin(ThreadLocal<Context> context) {
        context.remove();
        if (samplingEnabled()) {
            context.set(new Context(PER_FAMILY_LIMIT));
        }
    }

    static boolean samplingEnabled() {
        return GeneratedRecipeDiagnostics.filterEnabled()
            && Boolean.getBoolean("jeirewired.enableRecipeSampling");
    }

    /**
     * Fails open: with no context, missing input, or any runtime or linkage failure, the item is
     * checked. Only a refusal is reported to diagnostics.
     */
    private static boolean shouldCheck(Context context, Object enchantment, class_1799 stack) {
        if (context == null || enchantment == null || stack == null || stack.method_7960()) {
            return true;
        }
        try {
            class_1792 item = stack.method_7909();
            boolean shouldCheck = context.shouldConsider(enchantment, familyKey(item), item);
            if (!shouldCheck) {
                GeneratedRecipeDiagnostics.recordRepresentative(false);
            }
            return shouldCheck;
        } catch (RuntimeException | LinkageError ignored) {
            return true;
        }
    }

    /**
     * Does nothing without an active context, and failures are swallowed so recording cannot abort
     * the surrounding pass.
     */
    private static void record(Context context, Object enchantment, class_1799 stack) {
        if (context == null || enchantment == null || stack == null || stack.method_7960()) {
            return;
        }
        try {
            class_1792 item = stack.method_7909();
            if (context.accept(enchantment, familyKey(item), item)) {
                GeneratedRecipeDiagnostics.recordRepresentative(true);
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    /**
     * Cached per item. putIfAbsent makes concurrent callers agree on the first stored key.
     */
    private static String familyKey(class_1792 item) {
        String cached = FAMILIES_BY_ITEM.get(item);
        if (cached != null) {
            return cached;
        }
        class_2960 id = class_7923.field_41178.method_10221(item);
        String calculatedFamily = familyKey(item, id);
        String previous = FAMILIES_BY_ITEM.putIfAbsent(item, calculatedFamily);
        return previous == null ? calculatedFamily : previous;
    }

    /**
     * The first matching instanceof wins, so the order matters if one of these types extends
     * another. The key ends with the namespace of the item's id, e.g. "sword:minecraft", so each
     * namespace is capped separately. An item with no id falls under "unknown".
     */
    static String familyKey(class_1792 item, class_2960 id) {
        String namespace = id == null ? "unknown" : id.method_12836();
        if (item instanceof class_1738 armor) {
            return namespacedFamily("armor:" + armor.method_48398().name(), namespace);
        }
        if (item instanceof class_1829) {
            return namespacedFamily("sword", namespace);
        }
        if (item instanceof class_1743) {
            return namespacedFamily("axe", namespace);
        }
        if (item instanceof class_1810) {
            return namespacedFamily("pickaxe", namespace);
        }
        if (item instanceof class_1821) {
            return namespacedFamily("shovel", namespace);
        }
        if (item instanceof class_1794) {
            return namespacedFamily("hoe", namespace);
        }
        if (item instanceof class_1753) {
            return namespacedFamily("bow", namespace);
        }
        if (item instanceof class_1764) {
            return namespacedFamily("crossbow", namespace);
        }
        if (item instanceof class_1835) {
            return namespacedFamily("trident", namespace);
        }
        if (item instanceof class_1787) {
            return namespacedFamily("fishing_rod", namespace);
        }
        if (item instanceof class_1819) {
            return namespacedFamily("shield", namespace);
        }
        if (item instanceof class_1820) {
            return namespacedFamily("shears", namespace);
        }
        return namespacedFamily("other:" + item.getClass().getName(), namespace);
    }

    static String namespacedFamily(String family, String namespace) {
        return family + ":" + namespace;
    }

    /**
     * Not synchronized, and here only reached through the thread-local slots. Enchantments and
     * items are both compared by identity.
     */
    static final class Context {
        private final int perFamilyLimit;
        private final Map<Object, Map<String, Family>> familiesByEnchantment = new IdentityHashMap<>();

        Context(int perFamilyLimit) {
            this.perFamilyLimit = Math.max(1, perFamilyLimit);
        }

        /**
         * Probes and records in one step. Null input is kept without being recorded.
         */
        boolean keep(Object enchantment, String familyKey, Object itemIdentity) {
            if (enchantment == null || familyKey == null || itemIdentity == null) {
                return true;
            }
            return shouldConsider(enchantment, familyKey, itemIdentity)
                && accept(enchantment, familyKey, itemIdentity);
        }

        /**
         * Read-only probe. It returns false for an item already recorded for this enchantment and
         * family, and for a new item once the family is full. With a limit of 3, the fourth
         * distinct sword is refused.
         */
        boolean shouldConsider(Object enchantment, String familyKey, Object itemIdentity) {
            if (enchantment == null || familyKey == null || itemIdentity == null) {
                return true;
            }

            Map<String, Family> families = this.familiesByEnchantment.get(enchantment);
            if (families == null) {
                return true;
            }
            Family family = families.get(familyKey);
            return family == null || !family.contains(itemIdentity) && family.size < perFamilyLimit;
        }

        /**
         * Returns false for null input, a duplicate or a full family, so callers count only real
         * additions.
         */
        boolean accept(Object enchantment, String familyKey, Object itemIdentity) {
            if (enchantment == null || familyKey == null || itemIdentity == null) {
                return false;
            }

            Map<String, Family> families = this.familiesByEnchantment.get(enchantment);
            if (families == null) {
                families = new HashMap<>();
                this.familiesByEnchantment.put(enchantment, families);
            }
            Family family = families.get(familyKey);
            if (family == null) {
                family = new Family(perFamilyLimit);
                families.put(familyKey, family);
            }
            if (family.contains(itemIdentity) || family.size >= perFamilyLimit) {
                return false;
            }
            family.items[family.size++] = itemIdentity;
            return true;
        }
    }

    /**
     * A fixed array sized to the limit. The linear identity scan stays cheap because the limit is
     * at most 64.
     */
    private static final class Family {
        private final Object[] items;
        private int size;

        private Family(int limit) {
            this.items = new Object[limit];
        }

        private boolean contains(Object item) {
            for (int i = 0; i < this.size; i++) {
                if (this.items[i] == item) {
                    return true;
                }
            }
            return false;
        }
    }
}
