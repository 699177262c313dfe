/*
 * Maps elytra skin ids to one of three stat categories and to a trail color. It stamps an elytra
 * with its skin id and tier as persistent data, plus matching attribute modifiers and lore. init
 * must run first, since every key and modifier is built from static fields it sets. apply does the
 * first stamping and then passes the item to GearRegistry and GearLevelSystem for socket data and
 * gear lore. refreshAttributes later rebuilds modifiers and lore from the tags already stored.
 * Tier 2 and above select the stronger values in both attributes and lore.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.LegacyNamespacePdc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ElytraSkinTheme {

    /**
     * Reads in getSkinId and getTier pass both the current key and the legacy key to
     * LegacyNamespacePdc. Writes in apply use only the current keys.
     */
    public static void init(Riftforged plugin) {
        pluginRef = plugin;
        keySkinId = new NamespacedKey(plugin, "elytra_skin_id");
        keyTier   = new NamespacedKey(plugin, "elytra_tier");
        keySkinIdOld = LegacyNamespacePdc.oldKey("elytra_skin_id");
        keyTierOld   = LegacyNamespacePdc.oldKey("elytra_tier");
    }

    /**
     * Each category selects one block in applyAttributes and one in loreFor. A constant with no
     * case there gets no modifiers and no flavour lines.
     */
    public enum Category { SPEEDSTER, TANK, GLASS_CANNON }

    // ── Elytra category table ─────────────────────────────────────────────────
    private static final Map<String, Category> CATEGORY_BY_ID = Map.ofEntries(
            Map.entry("mondstadt",        Category.SPEEDSTER),
            Map.entry("liyue",            Category.TANK),
            Map.entry("sumeru",           Category.GLASS_CANNON),
            Map.entry("inazuma",          Category.SPEEDSTER),
            Map.entry("fontaine1",        Category.TANK),
            Map.entry("fontaine2",        Category.SPEEDSTER),
            Map.entry("frost",            Category.GLASS_CANNON),
            Map.entry("musa",             Category.TANK),
            Map.entry("zelda_sheikah",         Category.GLASS_CANNON),
            Map.entry("zelda_zonai_wing",      Category.SPEEDSTER),
            Map.entry("zelda_zora",            Category.TANK),
            Map.entry("descension",            Category.TANK),
            Map.entry("feasting",              Category.GLASS_CANNON),
            Map.entry("firstflight",           Category.SPEEDSTER),
            Map.entry("zelda_gerudo",          Category.GLASS_CANNON),
            Map.entry("zelda_goron",           Category.TANK),
            Map.entry("zelda_botw_paraglider", Category.SPEEDSTER),
            Map.entry("companionship",         Category.SPEEDSTER),
            Map.entry("music",            Category.GLASS_CANNON),
            Map.entry("prime",            Category.TANK),
            Map.entry("zt_yellow",        Category.SPEEDSTER),
            Map.entry("zt_yellow_maple",  Category.TANK),
            Map.entry("zt_royal",         Category.GLASS_CANNON),
            Map.entry("zt_blue",          Category.GLASS_CANNON),
            Map.entry("zt_leaf",          Category.SPEEDSTER),
            Map.entry("zt_maple",         Category.TANK),
            Map.entry("zt_dark",          Category.GLASS_CANNON),
            Map.entry("zt_ripped_cape",   Category.SPEEDSTER),
            Map.entry("zt_insect",        Category.TANK),
            Map.entry("zt_jet",           Category.GLASS_CANNON),
            Map.entry("zt_blue_demon",    Category.TANK),
            Map.entry("zt_lesser_demon",  Category.GLASS_CANNON),
            Map.entry("zt_red_demon",     Category.SPEEDSTER),
            Map.entry("zt_true_demon",    Category.TANK),
            Map.entry("zt_green_dragon",  Category.SPEEDSTER),
            Map.entry("zt_red_dragon",    Category.GLASS_CANNON),
            Map.entry("zt_white_dragon",  Category.TANK),
            Map.entry("zt_angel",         Category.SPEEDSTER),
            Map.entry("zt_guardian",      Category.TANK),
            Map.entry("zt_white",         Category.GLASS_CANNON)
    );

    /**
     * Returns null for ids not in the table. skinId must not be null, because maps built by
     * Map.ofEntries throw NullPointerException on a null key.
     */
    public static Category categoryOf(String skinId) { return CATEGORY_BY_ID.get(skinId); }

    // ── Elytra trail particle color table (Color.fromRGB) ────────────────────
    private static final Map<String, Color> TRAIL_BY_ID = Map.ofEntries(
            Map.entry("companionship",  Color.fromRGB(32,  80, 112)),
            Map.entry("descension",     Color.fromRGB(32,  80, 144)),
            Map.entry("feasting",       Color.fromRGB(224, 208, 160)),
            Map.entry("firstflight",    Color.fromRGB(112, 112,  96)),
            Map.entry("fontaine1",      Color.fromRGB(80, 128, 192)),
            Map.entry("fontaine2",      Color.fromRGB(64, 176, 208)),
            Map.entry("frost",          Color.fromRGB(144, 160, 192)),
            Map.entry("inazuma",        Color.fromRGB(160,  80, 208)),
            Map.entry("liyue",          Color.fromRGB(224, 176,  48)),
            Map.entry("mondstadt",      Color.fromRGB(64, 208, 208)),
            Map.entry("musa",           Color.fromRGB(208,  48,  80)),
            Map.entry("music",          Color.fromRGB(176, 160, 128)),
            Map.entry("prime",          Color.fromRGB(48,  64, 128)),
            Map.entry("sumeru",         Color.fromRGB(96, 160,  48)),
            Map.entry("zelda_botw_paraglider", Color.fromRGB(80,  32,  32)),
            Map.entry("zelda_gerudo",          Color.fromRGB(160,  80,   0)),
            Map.entry("zelda_goron",           Color.fromRGB(96,  64,  32)),
            Map.entry("zelda_sheikah",         Color.fromRGB(112,  32,  16)),
            Map.entry("zelda_zonai_wing",      Color.fromRGB(96, 160, 112)),
            Map.entry("zelda_zora",            Color.fromRGB(0, 192, 192)),
            Map.entry("zt_angel",              Color.fromRGB(144, 144, 144)),
            Map.entry("zt_blue_demon",         Color.fromRGB(0,  48,  80)),
            Map.entry("zt_blue",               Color.fromRGB(80, 192, 240)),
            Map.entry("zt_dark",               Color.fromRGB(32,  32,  32)),
            Map.entry("zt_green_dragon",       Color.fromRGB(0,  80,  32)),
            Map.entry("zt_guardian",           Color.fromRGB(64,  32,   0)),
            Map.entry("zt_insect",             Color.fromRGB(208, 208, 208)),
            Map.entry("zt_jet",                Color.fromRGB(0, 176, 240)),
            Map.entry("zt_leaf",               Color.fromRGB(16,  80,   0)),
            Map.entry("zt_lesser_demon",       Color.fromRGB(32,  32,  32)),
            Map.entry("zt_maple",              Color.fromRGB(0, 112,  16)),
            Map.entry("zt_red_demon",          Color.fromRGB(80,   0,   0)),
            Map.entry("zt_red_dragon",         Color.fromRGB(64,   0,   0)),
            Map.entry("zt_ripped_cape",        Color.fromRGB(144,   0,   0)),
            Map.entry("zt_royal",              Color.fromRGB(208,   0,   0)),
            Map.entry("zt_true_demon",         Color.fromRGB(208,   0,   0)),
            Map.entry("zt_white_dragon",       Color.fromRGB(64, 144, 176)),
            Map.entry("zt_white",              Color.fromRGB(208, 208, 208)),
            Map.entry("zt_yellow",             Color.fromRGB(240, 208,  80)),
            Map.entry("zt_yellow_maple",       Color.fromRGB(128,  80,   0))
    );

    /**
     * Same rules as categoryOf: an unknown id gives null, and a null id throws.
     */
    public static Color trailColorOf(String skinId) { return TRAIL_BY_ID.get(skinId); }

    /**
     * These stay null until init runs. The two legacy keys are used only when reading.
     */
    private static NamespacedKey keySkinId;
    private static NamespacedKey keyTier;
    private static Riftforged pluginRef;
    private static org.bukkit.NamespacedKey keySkinIdOld;
    private static org.bukkit.NamespacedKey keyTierOld;

    // ── PDC reads ─────────────────────────────────────────────────────────────

    public static String getSkinId(ItemStack item) {
        // Returns null for null, air or meta-less stacks, and when no string is stored under
        // either key.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        return LegacyNamespacePdc.get(meta.getPersistentDataContainer(), keySkinId, keySkinIdOld, PersistentDataType.STRING);
    }

    public static int getTier(ItemStack item) {
        // Anything unreadable, including an item that was never stamped, counts as tier 1, so
        // callers never receive 0 or null.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return 1;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return 1;
        Integer tier = LegacyNamespacePdc.get(meta.getPersistentDataContainer(), keyTier, keyTierOld, PersistentDataType.INTEGER);
        return tier != null ? tier : 1;
    }

    // ── Apply ─────────────────────────────────────────────────────────────────

    /**
     * Stamps skin + tier PDC tags, category-based attribute modifiers and lore.
     */
    public static ItemStack apply(ItemStack item, String skinId, int tier) {
        // A null skinId throws in this lookup. An unknown id returns the item without tags,
        // modifiers or lore.
        Category cat = CATEGORY_BY_ID.get(skinId);
        if (cat == null) return item;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.getPersistentDataContainer().set(keySkinId, PersistentDataType.STRING, skinId);
        meta.getPersistentDataContainer().set(keyTier,   PersistentDataType.INTEGER, tier);

        // Modifiers are added on top of whatever the meta already carries; only refreshAttributes
        // strips the managed attributes first.
        applyAttributes(meta, cat, tier);
        meta.lore(loreFor(cat, tier));

        // getItemMeta returns a copy, so nothing above reaches the item until this line. It must
        // come before the GearRegistry calls, because setting this meta afterwards would overwrite
        // what they store.
        item.setItemMeta(meta);

        // Sets socket capacity to the maximum and empties the stat lines. renderGearLore then runs
        // last, so it reads these freshly stored values.
        GearRegistry.setSocketCapacity(item, GearRegistry.MAX_SOCKET_CAPACITY);
        GearRegistry.setGearStatLines(item, List.of());
        GearRegistry.setConvertedToSocketFormat(item, true);
        GearLevelSystem.renderGearLore(item);

        return item;
    }

    // ── Category attribute tables ─────────────────────────────────────────────
    // All modifiers use EquipmentSlotGroup.CHEST so they only activate when worn.
    // refreshAttributes removes these managed modifiers before re-applying them.

    private static final Attribute[] MANAGED_ATTRIBUTES = {
            Attribute.MOVEMENT_SPEED,
            Attribute.FALL_DAMAGE_MULTIPLIER,
            Attribute.SAFE_FALL_DISTANCE,
            Attribute.GRAVITY,
            Attribute.ARMOR,
            Attribute.ARMOR_TOUGHNESS,
            Attribute.KNOCKBACK_RESISTANCE,
            Attribute.ATTACK_DAMAGE
    };

    /**
     * Recompute and re-apply the per-category attribute modifiers for an existing
     * elytra based on its current skin id + tier PDC tags.
     *
     * Strips any managed modifiers first so the elytra starts from a clean slate.
     *
     * Returns false if the item isn't an elytra, has no stamped skin id, or has an
     * unrecognized skin id; the item is left unchanged in those cases.
     */
    public static boolean refreshAttributes(ItemStack item) {
        // Unlike apply, this accepts only real elytra items.
        if (item == null || item.getType() != Material.ELYTRA) return false;
        String skinId = getSkinId(item);
        // This null check must come before the map lookup, which throws on a null key.
        if (skinId == null) return false;
        Category cat = CATEGORY_BY_ID.get(skinId);
        if (cat == null) return false;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return false;

        // Wipe any managed modifiers.
        for (Attribute attr : MANAGED_ATTRIBUTES) {
            // removeAttributeModifier(Attribute) drops every modifier on that attribute, not just
            // this class's. The eight attributes cover everything applyAttributes can add, so
            // re-adding never stacks onto old modifiers, even after a skin change to another
            // category.
            meta.removeAttributeModifier(attr);
        }

        // The tier is read back from the tag, defaulting to 1, so a stack stamped tier 2 keeps its
        // stronger values after a refresh.
        int tier = getTier(item);
        applyAttributes(meta, cat, tier);
        meta.lore(loreFor(cat, tier));
        item.setItemMeta(meta);
        return true;
    }

    private static void applyAttributes(ItemMeta meta, Category cat, int tier) {
        // Any tier of 2 or more gets the tier-2 values. Anything lower, including 0 or negatives,
        // gets the base values; there is no third step.
        boolean upgraded = tier >= 2;

        switch (cat) {

            // ADD_SCALAR adds base × amount. With vanilla base movement speed 0.1, the tier-2
            // bonus adds 0.018, for 0.118.
            case SPEEDSTER -> {
                // +10% / +18% movement speed; -25% / -45% fall damage
                meta.addAttributeModifier(Attribute.MOVEMENT_SPEED,
                        modifier("elytra_speed",    upgraded ? 0.18 : 0.10, AttributeModifier.Operation.ADD_SCALAR));
                // A base multiplier of 1.0 with -0.45 becomes 0.55, so a 10-damage fall deals 5.5.
                meta.addAttributeModifier(Attribute.FALL_DAMAGE_MULTIPLIER,
                        modifier("elytra_fall_damage", upgraded ? -0.45 : -0.25, AttributeModifier.Operation.ADD_SCALAR));
                // ADD_NUMBER is flat: vanilla's 3 safe blocks become 7 at tier 1 and 10 at tier 2.
                meta.addAttributeModifier(Attribute.SAFE_FALL_DISTANCE,
                        modifier("elytra_safe_fall",   upgraded ? 7.0  : 4.0,  AttributeModifier.Operation.ADD_NUMBER));
                // Vanilla gravity 0.08 drops to 0.052 at tier 1 and 0.036 at tier 2.
                meta.addAttributeModifier(Attribute.GRAVITY,
                        modifier("elytra_gravity", upgraded ? -0.55 : -0.35, AttributeModifier.Operation.ADD_SCALAR));
            }

            // Armor is a flat 8 at both tiers; only toughness and knockback resistance grow with
            // tier.
            case TANK -> {
                // +8 armor; +2 / +3 toughness; +0 / +10% KB resist
                meta.addAttributeModifier(Attribute.ARMOR,
                        modifier("elytra_armor",       8.0,  AttributeModifier.Operation.ADD_NUMBER));
                meta.addAttributeModifier(Attribute.ARMOR_TOUGHNESS,
                        modifier("elytra_armor_toughness", upgraded ? 3.0 : 2.0, AttributeModifier.Operation.ADD_NUMBER));
                if (upgraded) {
                    // This raises the value BossSkillTargetUtils.resistance reads for
                    // non-explosion knockback. From a base of 0, a worn tier-2 tank elytra scales
                    // a boss impulse to 0.9 of its size.
                    meta.addAttributeModifier(Attribute.KNOCKBACK_RESISTANCE,
                            modifier("elytra_knockback_resistance", 0.10, AttributeModifier.Operation.ADD_NUMBER));
                }
            }

            case GLASS_CANNON -> {
                // +10 / +20 attack damage; -5 / -10 armor (negative → weaker)
                meta.addAttributeModifier(Attribute.ATTACK_DAMAGE,
                        modifier("elytra_damage",    upgraded ? 20.0 : 10.0,  AttributeModifier.Operation.ADD_NUMBER));
                // Shares the elytra_armor key with TANK's armor modifier; an item has one
                // category, so both never land on the same meta.
                meta.addAttributeModifier(Attribute.ARMOR,
                        modifier("elytra_armor",     upgraded ? -10.0 : -5.0, AttributeModifier.Operation.ADD_NUMBER));
            }
        }
    }

    private static AttributeModifier modifier(String keyId, double amount,
                                               AttributeModifier.Operation op) {
        // The key uses the plugin's namespace, so pluginRef must already be set by init. The CHEST
        // slot group makes each modifier count only while the elytra is worn in the chest slot.
        return new AttributeModifier(
                new NamespacedKey(pluginRef, keyId),
                amount, op,
                EquipmentSlotGroup.CHEST
        );
    }

    // ── Lore ──────────────────────────────────────────────────────────────────

    private static List<Component> loreFor(Category cat, int tier) {
        // Builds a fresh list that fully replaces the item's lore when passed to meta.lore.
        List<Component> lore = new ArrayList<>();
        TextColor GRAY    = TextColor.color(0xEEEEEE);
        TextColor PURPLE  = TextColor.color(0xCC99FF);
        // Uses the same tier >= 2 threshold as applyAttributes, so the title color and the "II"
        // suffix always match the stronger stats.
        TextColor tierColor = tier >= 2 ? TextColor.color(0xFFAA00) : TextColor.color(0x55CCFF);

        // The leading blank line separates the flavour text from the item name.
        lore.add(Component.empty());

        switch (cat) {
            case SPEEDSTER -> {
                lore.add(Component.text("Aerodynamic wings built for a feather-light,").color(GRAY));
                lore.add(Component.text("blisteringly fast glide.").color(GRAY));
                lore.add(Component.empty());
                lore.add(((TextComponent) Component.text("\"Faster than the wind, safer than a feather.\"")
                        .color(PURPLE)).decoration(TextDecoration.ITALIC, true));
            }
            case TANK -> {
                lore.add(Component.text("Reinforced wings that shrug off impacts").color(GRAY));
                lore.add(Component.text("without slowing you down.").color(GRAY));
                lore.add(Component.empty());
                lore.add(((TextComponent) Component.text("\"Built to endure, not just to fly.\"")
                        .color(PURPLE)).decoration(TextDecoration.ITALIC, true));
            }
            case GLASS_CANNON -> {
                lore.add(Component.text("Wings honed for devastating power,").color(GRAY));
                lore.add(Component.text("leaving almost nothing for defense.").color(GRAY));
                lore.add(Component.empty());
                lore.add(((TextComponent) Component.text("\"Strike first. There won't be a second chance to.\"")
                        .color(PURPLE)).decoration(TextDecoration.ITALIC, true));
            }
        }

        // A blank line, then the tier title, closes the lore after the category text.
        lore.add(Component.empty());
        lore.add(((TextComponent) Component.text(tier >= 2 ? "World Boss Relic Wings II" : "World Boss Relic Wings")
                .color(tierColor)).decoration(TextDecoration.ITALIC, true));

        return lore;
    }
}
