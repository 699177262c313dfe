package github.eremiyuh.riftforged.playerrpg;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.utils.GearCatalog;
import github.eremiyuh.riftforged.utils.GearRegistry;

import java.util.Collection;
import java.util.Random;

import net.kyori.adventure.text.Component;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Gear lifecycle logic: socket rolling, socketing, broken state, refinement,
 * level rolling, and lore rendering.
 *
 * <h3>Lore Format (socket-based)</h3>
 * <pre>
 * BROKEN — Repair Required   (only when broken, first line)
 * Sockets:
 *   ● Melee Damage (Lv 50): +25.00%
 *   ● Defense (Lv 22): +40.00
 *   ○ [ Empty Socket ]
 * Refine: 5/12
 * </pre>
 *
 * <h3>Refine UI</h3>
 * The refine level is shown in the lore and as a "+N" display name prefix; the
 * item's attribute modifiers are rewritten to add the refine bonus on top of
 * the archetype values, and HIDE_ATTRIBUTES is removed so the totals show.
 */
public class GearLevelSystem {

    /** Legacy level-prefix marker; lines starting with it are purged. */
    private static final String LEVEL_PREFIX = "Level: ";
    /** The lore prefix that encodes the refine level. */
    private static final String REFINE_PREFIX = "Refine: ";
    /** Broken state lore marker. */
    private static final String BROKEN_LINE = ChatColor.RED + "" + ChatColor.BOLD + "BROKEN — Repair Required";

    private static Riftforged pluginRef;

    private GearLevelSystem() {
    }

    public static void init(Riftforged plugin) {
        pluginRef = plugin;
    }

    // ===== Roll-on-drop =====

    /**
     * Roll socket capacity and stamp an empty gear item. No stats are rolled at
     * drop time — stats exist only via socketed stones.
     */
    public static void initializeDrop(ItemStack item, int mobLevel, Random random) {
        int capacity = rollSocketCapacity(mobLevel, random);
        GearRegistry.setSocketCapacity(item, capacity);
        // Drops start with an empty stat list so any stats present afterwards came only from
        // socketed stones.
        GearRegistry.setGearStatLines(item, java.util.List.of());
        GearRegistry.setConvertedToSocketFormat(item, true);
        renderGearLore(item);
    }

    /**
     * Mob-level-bucketed socket roll.
     * Bucket = clamp(0, 4, (mobLevel-1)/40): L1-40→0, L41-80→1, …, L161+→4.
     * Uniform over 0..(bucket+1).
     */
    static int rollSocketCapacity(int mobLevel, Random random) {
        // Integer division floors toward zero, so mobLevel 0 or below gives 0 and the max clamps
        // the rest; e.g. mobLevel 100 gives (99)/40 = 2, so capacity is uniform over 0..3.
        int bucket = Math.min(4, Math.max(0, (mobLevel - 1) / 40));
        // nextInt is exclusive of its bound, so bucket + 2 yields 0..bucket+1; a level-1 mob
        // yields 0 or 1 sockets, a level-200 mob 0..5.
        return random.nextInt(bucket + 2);
    }

    // ===== Socketing =====

    public enum SocketResult {
        /** Stone was inserted into an empty slot. */
        SOCKETED,
        /** Stone replaced a lower-level stone of the same archetype. */
        REPLACED,
        /** No slot changed — stone level ≤ existing stone of same archetype. */
        ALREADY_HIGHER,
        /** No room: capacity reached and no same-archetype stone to replace. */
        FULL
    }

    /**
     * Insert a rolled stat stone into a gear item's sockets per upgrade rules:
     *  - same-archetype stone already inserted: replace only if level is higher.
     *  - else: fill next empty slot (up to capacity).
     *  - else: no effect.
     *
     * Recomputes the gear item's lore + stored stat lines on success.
     */
    public static SocketResult socketStone(ItemStack target, RollableStat.Line stoneLine) {
        // Copied into a mutable list because the stored list is written back whole via
        // setGearStatLines after edits.
        java.util.List<RollableStat.Line> lines = new java.util.ArrayList<>(GearRegistry.getGearStatLines(target));
        int capacity = GearRegistry.getSocketCapacity(target);

        // Find same-archetype stone (replacement candidate).
        int existingIndex = -1;
        for (int i = 0; i < lines.size(); i++) {
            // Only the first matching archetype is considered; the socket rules keep at most one
            // stone per archetype.
            if (lines.get(i).stat() == stoneLine.stat()) {
                existingIndex = i;
                break;
            }
        }

        if (existingIndex >= 0) {
            // Equal levels count as not higher, so re-socketing a same-level stone changes
            // nothing.
            if (stoneLine.level() <= lines.get(existingIndex).level()) {
                return SocketResult.ALREADY_HIGHER;
            }
            lines.set(existingIndex, stoneLine);
            GearRegistry.setGearStatLines(target, lines);
            renderGearLore(target);
            return SocketResult.REPLACED;
        }

        // Checked only after the replacement path, so a full item can still upgrade an existing
        // archetype.
        if (lines.size() >= capacity) {
            return SocketResult.FULL;
        }

        lines.add(stoneLine);
        GearRegistry.setGearStatLines(target, lines);
        renderGearLore(target);
        return SocketResult.SOCKETED;
    }

    /**
     * Shatters a random subset of inserted stones.
     * Each inserted stone is destroyed with independent 50% probability.
     *
     * @return number of stones shattered (0 if gear has none or item is not gear)
     */
    public static int shatterStonesRandomly(ItemStack item, Random random) {
        if (item == null || !item.hasItemMeta()) return 0;
        if (!GearRegistry.isGearItem(item)) return 0;

        java.util.List<RollableStat.Line> lines = GearRegistry.getGearStatLines(item);
        if (lines.isEmpty()) return 0;

        java.util.List<RollableStat.Line> survivors = new java.util.ArrayList<>();
        int shattered = 0;
        for (RollableStat.Line line : lines) {
            // Each stone rolls independently; with three stones the chance that none shatter is
            // 0.125.
            if (random.nextDouble() < 0.5) {
                shattered++;
                continue;
            }
            survivors.add(line);
        }
        // Nothing is written or re-rendered when every stone survives, leaving the item untouched.
        if (shattered == 0) return 0;

        GearRegistry.setGearStatLines(item, survivors);
        renderGearLore(item);
        return shattered;
    }

    // ===== Level roll =====

    /**
     * Roll a level in [1, maxLevel], skewed toward low levels by squaring the roll.
     */
    public static int rollGearLevel(int maxLevel, Random random) {
        // Covers maxLevel 0 or negative too, so the result is never below 1.
        if (maxLevel <= 1) return 1;
        double skewed = Math.pow(random.nextDouble(), 2.0);
        // Squaring concentrates rolls near 0; e.g. maxLevel 100 and a raw roll of 0.5 gives 1 +
        // floor(0.25 * 100) = 26. The top level is reached only as the roll approaches 1.
        return 1 + (int) Math.floor(skewed * maxLevel);
    }

    // ===== Refinement =====

    public enum RefineResult {
        SUCCESS,
        FAIL,
        /** Item already at +12; cannot refine further. */
        MAX_REACHED
    }

    /**
     * Returns the success chance (0.0-1.0) for refining from {@code currentLevel}
     * up to {@code currentLevel+1}. Only valid for currentLevel in [0, 11]. Refine
     * caps at +12.
     */
    public static double chanceForNextRefine(int currentLevel) {
        if (currentLevel >= 12) return 0.0;
        return switch (currentLevel) {
            case 0, 1, 2, 3, 4, 5 -> 1.0;
            case 6 -> 0.9;
            case 7 -> 0.8;
            case 8 -> 0.6;
            case 9 -> 0.5;
            case 10 -> 0.4;
            // Levels below 0 also fall through to this branch and get 0.1.
            default -> 0.1;        // 11 -> 12
        };
    }

    /**
     * Attempt one refine step on the target gear item. On success increments the
     * refine level and re-renders lore and attribute modifiers. On fail, stays at
     * the current refine level. No-op at +12.
     */
    public static RefineResult refineItem(ItemStack target, Random random) {
        int current = GearRegistry.getRefineLevel(target);
        if (current >= GearRegistry.MAX_REFINE) return RefineResult.MAX_REACHED;
        // Strict less-than makes a 1.0 chance always succeed, since nextDouble is below 1.
        boolean success = random.nextDouble() < chanceForNextRefine(current);
        if (success) {
            GearRegistry.setRefineLevel(target, current + 1);
        }
        // Rendering also rebuilds the display name and attribute modifiers from the current refine
        // level.
        renderGearLore(target); // Even on fail the lore updates.
        return success ? RefineResult.SUCCESS : RefineResult.FAIL;
    }

    // ===== Lore rendering =====

    /**
     * Rewrite all gear-managed lines in the item's lore, apply the refine-prefixed
     * display name, and add the refine attribute bonus. Idempotent.
     */
    public static void renderGearLore(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return;
        if (!GearRegistry.isGearItem(item)) return;

        // Elytra attributes are refreshed before the meta is read below, so that refresh is part
        // of the meta this method rewrites.
        if (item.getType() == org.bukkit.Material.ELYTRA) {
            ElytraSkinTheme.refreshAttributes(item);
        }

        java.util.List<RollableStat.Line> lines = GearRegistry.getGearStatLines(item);
        int capacity = GearRegistry.getSocketCapacity(item);
        int refine = GearRegistry.getRefineLevel(item);
        String gearId = GearRegistry.getGearId(item);
        ItemStack canonical = gearId != null ? GearCatalog.buildByGearId(gearId) : null;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        java.util.List<String> lore = meta.hasLore()
                ? new java.util.ArrayList<>(meta.getLore())
                : new java.util.ArrayList<>();

        // Purge gear-managed lines and rebuild.
        lore.removeIf(GearLevelSystem::isManagedLine);

        // Socket block.
        lore.add(ChatColor.GRAY + "Sockets:");
        if (capacity == 0) {
            lore.add(ChatColor.DARK_GRAY + "  Not Socketed");
        } else {
            for (int i = 0; i < capacity; i++) {
                // Capacity drives the row count, so lines beyond capacity are stored but not
                // shown.
                if (i < lines.size()) {
                    RollableStat.Line line = lines.get(i);
                    lore.add(line.stat().color()
                            + "  ● " + line.stat().displayName()
                            + " (Lv " + line.level() + "): "
                            + line.stat().formatValue(line.value()));
                } else {
                    lore.add(ChatColor.DARK_GRAY + "  ○ [ Empty Socket ]");
                }
            }
        }

        // Refine line.
        lore.add(ChatColor.GOLD + REFINE_PREFIX + refine + "/12");

        if (GearRegistry.isBroken(item)) {
            // Inserted at index 0 after the rebuild so the broken marker is always the first lore
            // line.
            lore.add(0, BROKEN_LINE);
        }

        meta.setLore(lore);
        meta.removeItemFlags(ItemFlag.HIDE_ATTRIBUTES);
        // Both helpers leave the name and modifiers untouched when the gear id has no canonical
        // item.
        applyRefinedDisplayName(meta, canonical, refine);
        applyRefineAttributes(item, meta, canonical, refine);

        item.setItemMeta(meta);
    }

    /**
     * Predicate used for purging gear-managed lines. A line is managed if it is
     * one of the section headers, a socket entry, the level or refine line, the
     * broken marker, or a stat-prefixed line.
     */
    private static boolean isManagedLine(String line) {
        if (line == null) return false;
        String stripped = ChatColor.stripColor(line);
        if (stripped == null) return false;
        if (stripped.equals("Sockets:")) return true;
        if (stripped.startsWith("  ● ") || stripped.equals("  ○ [ Empty Socket ]")) return true;
        if (stripped.equals("  Not Socketed")) return true;
        if (stripped.startsWith(LEVEL_PREFIX)) return true;
        if (stripped.startsWith(REFINE_PREFIX)) return true;
        if (stripped.equals(ChatColor.stripColor(BROKEN_LINE))) return true;
        // Legacy stat-prefixed lines.
        if (RollableStat.matchLorePrefix(line) != null) return true;
        return false;
    }

    /**
     * Replace the item's display name with "+N <canonical name>" where N is the
     * refine level. Non-refined items (N=0) keep the canonical name unchanged.
     * The refine prefix inherits the canonical name's base color.
     */
    private static void applyRefinedDisplayName(ItemMeta meta, ItemStack canonical, int refine) {
        if (canonical == null || !canonical.hasItemMeta()) return;
        ItemMeta canonicalMeta = canonical.getItemMeta();
        if (canonicalMeta == null || !canonicalMeta.hasDisplayName()) return;

        Component baseName = canonicalMeta.displayName();
        Component newName;
        // Refine levels of 0 or below fall back to the canonical name, which also drops any "+N"
        // from an earlier render.
        if (refine <= 0) {
            newName = baseName;
        } else {
            // Prefix "+N " in inherited color; then the canonical component.
            newName = Component.text("+" + refine + " ")
                    .color(baseName.color())
                    .append(baseName);
        }
        meta.displayName(newName);
    }

    /**
     * Replace the appropriate attribute modifier on the item with an updated value
     * = archetypeBase + refineBonus, so the attribute tooltip block reflects
     * total stats.
     */
    private static void applyRefineAttributes(ItemStack item, ItemMeta meta, ItemStack canonical, int refine) {
        Material type = item.getType();
        String name = type.name();

        Attribute attribute;
        AttributeModifier.Operation operation;
        double perRefine;
        EquipmentSlotGroup slot;
        String keyId;

        // Names are matched by suffix, so any material ending in _SWORD or _AXE takes the melee
        // mapping.
        if (name.endsWith("_SWORD") || name.endsWith("_AXE")) {
            attribute = Attribute.ATTACK_DAMAGE;
            operation = AttributeModifier.Operation.ADD_NUMBER;
            perRefine = MELEE_DAMAGE_PER_REFINE;
            slot = EquipmentSlotGroup.MAINHAND;
            keyId = "refine_melee_damage";
        } else if (type == Material.BOW || type == Material.CROSSBOW) {
            attribute = Attribute.MOVEMENT_SPEED;
            operation = AttributeModifier.Operation.ADD_SCALAR;
            perRefine = BOW_SPEED_PERCENT_PER_REFINE;
            slot = EquipmentSlotGroup.MAINHAND;
            keyId = "refine_bow_speed";
        } else if (name.endsWith("_HELMET")) {
            attribute = Attribute.ARMOR;
            operation = AttributeModifier.Operation.ADD_NUMBER;
            perRefine = ARMOR_PER_REFINE;
            slot = EquipmentSlotGroup.HEAD;
            keyId = "refine_armor";
        } else if (name.endsWith("_CHESTPLATE")) {
            attribute = Attribute.ARMOR;
            operation = AttributeModifier.Operation.ADD_NUMBER;
            perRefine = ARMOR_PER_REFINE;
            slot = EquipmentSlotGroup.CHEST;
            keyId = "refine_armor";
        } else if (name.endsWith("_LEGGINGS")) {
            attribute = Attribute.ARMOR;
            operation = AttributeModifier.Operation.ADD_NUMBER;
            perRefine = ARMOR_PER_REFINE;
            slot = EquipmentSlotGroup.LEGS;
            keyId = "refine_armor";
        } else if (name.endsWith("_BOOTS")) {
            attribute = Attribute.ARMOR;
            operation = AttributeModifier.Operation.ADD_NUMBER;
            perRefine = ARMOR_PER_REFINE;
            slot = EquipmentSlotGroup.FEET;
            keyId = "refine_armor";
        } else {
            return; // No mapped attribute for this gear type.
        }

        double baseAmount = archetypeBaseAmount(canonical, attribute);
        // For melee, e.g. a base of 6.0 at +5 gives 6.0 + 0.1 * 5 = 6.5 attack damage.
        double total = baseAmount + perRefine * refine;

        // Armor pieces share one key because each is bound to its own slot group.
        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(pluginRef, keyId);
        // A zero total removes the attribute entirely instead of writing a zero-valued modifier.
        AttributeModifier replacement = total != 0
                ? new AttributeModifier(key, total, operation, slot)
                : null;

        // Rebuild attribute multimap, replacing any prior entry for this attribute.
        Multimap<Attribute, AttributeModifier> existing = meta.hasAttributeModifiers()
                ? meta.getAttributeModifiers()
                : LinkedListMultimap.create();

        Multimap<Attribute, AttributeModifier> rebuilt = com.google.common.collect.LinkedListMultimap.create();
        boolean inserted = false;
        for (java.util.Map.Entry<Attribute, AttributeModifier> entry : existing.entries()) {
            // Every existing modifier for this attribute is dropped, including ones from other
            // keys; the single replacement takes the first one's position to keep order.
            if (entry.getKey() == attribute) {
                if (!inserted && replacement != null) {
                    rebuilt.put(attribute, replacement);
                    inserted = true;
                }
                // Skip existing instance (replaced or dropped).
            } else {
                rebuilt.put(entry.getKey(), entry.getValue());
            }
        }
        // Appended at the end when the item had no prior modifier for this attribute.
        if (!inserted && replacement != null) {
            rebuilt.put(attribute, replacement);
        }
        meta.setAttributeModifiers(rebuilt);
    }

    /**
     * Look up the archetype's base modifier amount from the canonical item for
     * the given attribute. Returns 0 if none.
     */
    private static double archetypeBaseAmount(ItemStack canonical, Attribute attribute) {
        if (canonical == null || !canonical.hasItemMeta()) return 0;
        ItemMeta canonicalMeta = canonical.getItemMeta();
        if (canonicalMeta == null) return 0;
        // Summed regardless of operation or slot, so mixed modifiers on the canonical item add
        // together into one base.
        Collection<AttributeModifier> mods = canonicalMeta.getAttributeModifiers(attribute);
        if (mods == null) return 0;
        double sum = 0;
        for (AttributeModifier mod : mods) {
            sum += mod.getAmount();
        }
        return sum;
    }

    /**
     * Set or clear the broken state and its lore marker.
     */
    public static void setBrokenState(ItemStack item, boolean broken) {
        if (item == null || !item.hasItemMeta()) return;
        GearRegistry.setBroken(item, broken);

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;
        java.util.List<String> lore = meta.hasLore()
                ? new java.util.ArrayList<>(meta.getLore())
                : new java.util.ArrayList<>();

        // stripColor is called twice; the null check on the first guards the second.
        lore.removeIf(line -> ChatColor.stripColor(line) != null
                && ChatColor.stripColor(line).equals(ChatColor.stripColor(BROKEN_LINE)));
        if (broken) {
            lore.add(0, BROKEN_LINE);
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
    }

    private static final double MELEE_DAMAGE_PER_REFINE = 0.1;

    private static final double ARMOR_PER_REFINE = 0.1;

    /**
     * Applied with ADD_SCALAR, so each refine adds one sixtieth; +12 gives 0.2 on top of the base.
     */
    private static final double BOW_SPEED_PERCENT_PER_REFINE = 0.016666666666666666;
}
