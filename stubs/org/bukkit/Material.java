// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

import org.bukkit.block.data.BlockData;

import java.util.Locale;
import java.util.Set;

/**
 * Item and block types. Per-type facts (air, solidity, durability, stack size...) come from small
 * rules over the constant name rather than per-constant tables.
 */
public enum Material {
    AIR,
    AMETHYST_SHARD,
    ANVIL,
    ARROW,
    BARRIER,
    BLACK_STAINED_GLASS_PANE,
    BLAZE_ROD,
    BOLT_ARMOR_TRIM_SMITHING_TEMPLATE,
    BOOK,
    BOW,
    CHAINMAIL_BOOTS,
    CHAINMAIL_CHESTPLATE,
    CHAINMAIL_HELMET,
    CHAINMAIL_LEGGINGS,
    CHEST,
    COARSE_DIRT,
    COAST_ARMOR_TRIM_SMITHING_TEMPLATE,
    COMPARATOR,
    COMPASS,
    COPPER_INGOT,
    CROSSBOW,
    CYAN_STAINED_GLASS_PANE,
    DECORATED_POT,
    DIAMOND,
    DIAMOND_AXE,
    DIAMOND_BOOTS,
    DIAMOND_CHESTPLATE,
    DIAMOND_HELMET,
    DIAMOND_HOE,
    DIAMOND_LEGGINGS,
    DIAMOND_PICKAXE,
    DIAMOND_SHOVEL,
    DIAMOND_SWORD,
    DIRT,
    DUNE_ARMOR_TRIM_SMITHING_TEMPLATE,
    ECHO_SHARD,
    ELYTRA,
    EMERALD,
    EMERALD_BLOCK,
    ENCHANTED_BOOK,
    ENCHANTED_GOLDEN_APPLE,
    ENCHANTING_TABLE,
    ENDER_PEARL,
    EVOKER_SPAWN_EGG,
    EXPERIENCE_BOTTLE,
    EYE_ARMOR_TRIM_SMITHING_TEMPLATE,
    FEATHER,
    FERMENTED_SPIDER_EYE,
    FIRE,
    FIREWORK_ROCKET,
    FLINT_AND_STEEL,
    FLOW_ARMOR_TRIM_SMITHING_TEMPLATE,
    GHAST_TEAR,
    GLISTERING_MELON_SLICE,
    GLOWSTONE_DUST,
    GOLDEN_APPLE,
    GOLDEN_AXE,
    GOLDEN_BOOTS,
    GOLDEN_CARROT,
    GOLDEN_CHESTPLATE,
    GOLDEN_HELMET,
    GOLDEN_LEGGINGS,
    GOLDEN_SWORD,
    GOLD_INGOT,
    GOLD_NUGGET,
    GRASS_BLOCK,
    GRAY_DYE,
    GRAY_STAINED_GLASS_PANE,
    GRINDSTONE,
    HEART_OF_THE_SEA,
    HOST_ARMOR_TRIM_SMITHING_TEMPLATE,
    ICE,
    IRON_AXE,
    IRON_BOOTS,
    IRON_CHESTPLATE,
    IRON_HELMET,
    IRON_INGOT,
    IRON_LEGGINGS,
    IRON_SWORD,
    KNOWLEDGE_BOOK,
    LAPIS_LAZULI,
    LAVA,
    LEATHER_BOOTS,
    LEATHER_CHESTPLATE,
    LEATHER_HELMET,
    LEATHER_LEGGINGS,
    LIME_DYE,
    LIME_STAINED_GLASS_PANE,
    LINGERING_POTION,
    MAGMA_BLOCK,
    MAGMA_CREAM,
    MAP,
    MILK_BUCKET,
    NAME_TAG,
    NETHERITE_AXE,
    NETHERITE_BLOCK,
    NETHERITE_BOOTS,
    NETHERITE_CHESTPLATE,
    NETHERITE_HELMET,
    NETHERITE_HOE,
    NETHERITE_INGOT,
    NETHERITE_LEGGINGS,
    NETHERITE_PICKAXE,
    NETHERITE_SHOVEL,
    NETHERITE_SWORD,
    NETHER_PORTAL,
    NETHER_STAR,
    OAK_DOOR,
    OBSIDIAN,
    OMINOUS_TRIAL_KEY,
    ORANGE_STAINED_GLASS_PANE,
    PAPER,
    PHANTOM_MEMBRANE,
    PIGLIN_BRUTE_SPAWN_EGG,
    PIGLIN_HEAD,
    PLAYER_HEAD,
    POTION,
    RABBIT_FOOT,
    RABBIT_HIDE,
    RAISER_ARMOR_TRIM_SMITHING_TEMPLATE,
    RAVAGER_SPAWN_EGG,
    REDSTONE,
    RED_STAINED_GLASS_PANE,
    RIB_ARMOR_TRIM_SMITHING_TEMPLATE,
    SCULK,
    SCULK_SHRIEKER,
    SENTRY_ARMOR_TRIM_SMITHING_TEMPLATE,
    SHAPER_ARMOR_TRIM_SMITHING_TEMPLATE,
    SHEARS,
    SHIELD,
    SILENCE_ARMOR_TRIM_SMITHING_TEMPLATE,
    SKELETON_SKULL,
    SNOUT_ARMOR_TRIM_SMITHING_TEMPLATE,
    SPAWNER,
    SPECTRAL_ARROW,
    SPIDER_EYE,
    SPIRE_ARMOR_TRIM_SMITHING_TEMPLATE,
    SPLASH_POTION,
    STONE,
    STONE_AXE,
    STONE_SWORD,
    TIDE_ARMOR_TRIM_SMITHING_TEMPLATE,
    TOTEM_OF_UNDYING,
    TRIAL_KEY,
    TRIDENT,
    TURTLE_HELMET,
    TURTLE_SCUTE,
    VEX_ARMOR_TRIM_SMITHING_TEMPLATE,
    WARDEN_SPAWN_EGG,
    WARD_ARMOR_TRIM_SMITHING_TEMPLATE,
    WATER,
    WAYFINDER_ARMOR_TRIM_SMITHING_TEMPLATE,
    WILD_ARMOR_TRIM_SMITHING_TEMPLATE,
    WITCH_SPAWN_EGG,
    WOLF_SPAWN_EGG,
    WOODEN_AXE,
    WOODEN_SWORD,
    WRITTEN_BOOK,
    ZOMBIE_HEAD,
    ZOMBIFIED_PIGLIN_SPAWN_EGG
;

    /** Placeable blocks whose names carry no block-like suffix. */
    private static final Set<String> PLAIN_BLOCKS = Set.of(
            "AIR", "ANVIL", "BARRIER", "CHEST", "COARSE_DIRT", "COMPARATOR", "DECORATED_POT", "DIRT",
            "ENCHANTING_TABLE", "FIRE", "GRINDSTONE", "ICE", "LAVA", "NETHER_PORTAL", "OBSIDIAN", "SCULK",
            "SCULK_SHRIEKER", "SPAWNER", "STONE", "WATER");

    /** Blocks that nothing can stand in or collide with. */
    private static final Set<String> NON_SOLID_BLOCKS = Set.of(
            "AIR", "COMPARATOR", "FIRE", "LAVA", "NETHER_PORTAL", "WATER");

    /** Blocks that react to a right click (doors are matched by suffix). */
    private static final Set<String> INTERACTABLE_BLOCKS = Set.of(
            "ANVIL", "CHEST", "COMPARATOR", "DECORATED_POT", "ENCHANTING_TABLE", "GRINDSTONE");

    /** Whether this is an air block. */
    public boolean isAir() {
        return this == AIR;
    }

    /** Whether this is a block type (as opposed to an item-only type). */
    private boolean isBlock() {
        String n = name();
        return PLAIN_BLOCKS.contains(n) || n.endsWith("_BLOCK") || n.endsWith("_STAINED_GLASS_PANE")
                || n.endsWith("_DOOR") || n.endsWith("_HEAD") || n.endsWith("_SKULL");
    }

    /** Whether this is a block entities collide with. */
    public boolean isSolid() {
        return isBlock() && !NON_SOLID_BLOCKS.contains(name());
    }

    /** Whether right-clicking this block does something by itself (opens a screen, toggles...). */
    public boolean isInteractable() {
        return INTERACTABLE_BLOCKS.contains(name()) || name().endsWith("_DOOR");
    }

    /** Uses before breaking for tools, weapons and armour; 0 for everything else. */
    public short getMaxDurability() {
        String n = name();
        switch (n) {
            case "BOW": return 384;
            case "CROSSBOW": return 465;
            case "TRIDENT": return 250;
            case "SHIELD": return 336;
            case "ELYTRA": return 432;
            case "SHEARS": return 238;
            case "FLINT_AND_STEEL": return 64;
            case "TURTLE_HELMET": return 275;
            default: break;
        }
        int cut = n.indexOf('_');
        if (cut < 0) return 0;
        String tier = n.substring(0, cut);
        String piece = n.substring(cut + 1);
        switch (piece) {
            case "SWORD", "AXE", "PICKAXE", "SHOVEL", "HOE" -> {
                return (short) switch (tier) {
                    case "WOODEN" -> 59;
                    case "STONE" -> 131;
                    case "IRON" -> 250;
                    case "GOLDEN" -> 32;
                    case "DIAMOND" -> 1561;
                    case "NETHERITE" -> 2031;
                    default -> 0;
                };
            }
            case "HELMET", "CHESTPLATE", "LEGGINGS", "BOOTS" -> {
                int multiplier = switch (tier) {
                    case "LEATHER" -> 5;
                    case "CHAINMAIL", "IRON" -> 15;
                    case "GOLDEN" -> 7;
                    case "DIAMOND" -> 33;
                    case "NETHERITE" -> 37;
                    default -> 0;
                };
                int base = switch (piece) {
                    case "HELMET" -> 11;
                    case "CHESTPLATE" -> 16;
                    case "LEGGINGS" -> 15;
                    default -> 13;
                };
                return (short) (base * multiplier);
            }
            default -> {
                return 0;
            }
        }
    }

    /** How many fit in one inventory slot: 1 for damageable and single-use items, 16 for a few, else 64. */
    public int getMaxStackSize() {
        String n = name();
        if (getMaxDurability() > 0 || n.endsWith("POTION") || n.endsWith("_BUCKET")
                || n.equals("ENCHANTED_BOOK") || n.equals("TOTEM_OF_UNDYING") || n.equals("KNOWLEDGE_BOOK")) {
            return 1;
        }
        if (n.equals("ENDER_PEARL") || n.equals("WRITTEN_BOOK")) {
            return 16;
        }
        return 64;
    }

    /** A default block state of this block type (the server builds it). */
    public BlockData createBlockData() {
        return Bukkit.createBlockData(this);
    }

    /**
     * Looks a material up by name, ignoring case, an optional "minecraft:" prefix, and spaces or
     * hyphens in place of underscores; null when nothing matches.
     */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String filtered = name.trim();
        if (filtered.toLowerCase(Locale.ROOT).startsWith(NamespacedKey.MINECRAFT + ":")) {
            filtered = filtered.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replace('-', '_');
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
