/*
 * Builds an ordered catalog of item-producing suppliers once, when the class initializes. The
 * hand-listed gear comes first, then the elytra and future-weapon skins from the ItemUtils tables.
 * Each entry is indexed by a normalized display-name key and by the gear id GearRegistry reports.
 * Lookups by key, by gear id or by named armor set then call the stored supplier, so every caller
 * gets a new ItemStack, and the bulk builders walk the whole catalog and filter by material.
 */
package github.eremiyuh.riftforged.utils;

import github.eremiyuh.riftforged.playerrpg.ElytraSkinTheme;
import github.eremiyuh.riftforged.playerrpg.WorldBossElytraDropTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Catalog of every gear item the plugin can produce.
 *
 * Each item is registered as a supplier that builds a fresh copy on every call,
 * indexed by its display-name key and by its stable gear id.
 *
 * To add new gear, append the supplier to the list in {@link #buildAllItems()}.
 */
public class GearCatalog {

    /** Keyed by display-name key. */
    private static final Map<String, Supplier<ItemStack>> BY_KEY = new LinkedHashMap<>();

    /** Keyed by stable gear id. */
    private static final Map<String, Supplier<ItemStack>> BY_GEAR_ID = new LinkedHashMap<>();

    // -----------------------------------------------------------------------
    // Item catalog  (suppliers that build a fresh copy each call)
    // -----------------------------------------------------------------------

    private static final List<Supplier<ItemStack>> ALL_ITEMS = buildAllItems();

    /**
     * Runs once while ALL_ITEMS is initialized and writes into BY_KEY and BY_GEAR_ID, which works
     * only because those maps are declared, and so constructed, above ALL_ITEMS. Catalog order is
     * the hand-written list, then elytra skins, then future-weapon skins, and the bulk builders
     * keep that order.
     */
    private static List<Supplier<ItemStack>> buildAllItems() {
        // Copied into an ArrayList because List.of is immutable and the skin loops below append to
        // it.
        List<Supplier<ItemStack>> items = new ArrayList<>(List.of(
            ItemUtils::getBlackSaber,
            ItemUtils::getDragonSlayer,
            ItemUtils::getMythicBlade,
            ItemUtils::getTLS,
            ItemUtils::getCreationSplitter,
            ItemUtils::getCreationWeaver,
            ItemUtils::getCyberKatana,
            ItemUtils::getFlamaticKatana,
            ItemUtils::getKatana,
            ItemUtils::getDemonicBlade,
            ItemUtils::getCompositeBow,
            ItemUtils::getWarBow,
            ItemUtils::getAssassinBow,
            ItemUtils::getNetherCrossBow,
            ItemUtils::getRieslingCrossBow,
            ItemUtils::getKalPa,
            ItemUtils::getKalA,
            ItemUtils::getKalH,
            ItemUtils::getKalS,
            ItemUtils::getZtHoe,
            ItemUtils::getZtLuckyPick,
            ItemUtils::getZtSoftPick,
            ItemUtils::getZtSpade,
            ItemUtils::getDragHelm,
            ItemUtils::getDragChest,
            ItemUtils::getDragLeg,
            ItemUtils::getDragBoots,
            ItemUtils::getChampHelm,
            ItemUtils::getChampionChest,
            ItemUtils::getChampLeg,
            ItemUtils::getChampBoots,
            ItemUtils::getFoxHelmet,
            ItemUtils::getFoxChestPlate,
            ItemUtils::getFoxLeggings,
            ItemUtils::getFoxBoots,
            ItemUtils::getGrimGHelm,
            ItemUtils::getGrimGChest,
            ItemUtils::getGrimGLeg,
            ItemUtils::getGrimGBoots,
            ItemUtils::getGrimNethHelm,
            ItemUtils::getGrimNethChest,
            ItemUtils::getGrimNethLeg,
            ItemUtils::getGrimNethBoots,
            ItemUtils::getHaloHelmet,
            ItemUtils::getHaloChestPlate,
            ItemUtils::getHaloLeggings,
            ItemUtils::getHaloBoots,
            ItemUtils::getElleHelm,
            ItemUtils::getElleChest,
            ItemUtils::getElleLeg,
            ItemUtils::getElleBoots,
            ItemUtils::blackNHelm,
            ItemUtils::blackNChest,
            ItemUtils::blackNLeg,
            ItemUtils::blackNBoots,
            ItemUtils::whiteNHelm,
            ItemUtils::whiteNChest,
            ItemUtils::whiteNLeg,
            ItemUtils::whiteNBoots,
            ItemUtils::getAdamantiumHelmet,
            ItemUtils::getAdamantiumChestPlate,
            ItemUtils::getAdamantiumLeggings,
            ItemUtils::getAdamantiumBoots,
            ItemUtils::greenNHelm,
            ItemUtils::greenNChest,
            ItemUtils::greenNLeg,
            ItemUtils::greenNBoots,
            ItemUtils::blueNHelm,
            ItemUtils::blueNChest,
            ItemUtils::blueNLeg,
            ItemUtils::blueNBoots,
            ItemUtils::redNHelm,
            ItemUtils::redNChest,
            ItemUtils::redNLeg,
            ItemUtils::redNBoots,
            ItemUtils::getGrimDHelm,
            ItemUtils::getGrimDChest,
            ItemUtils::getGrimDLeg,
            ItemUtils::getGrimDBoots,
            ItemUtils::getZtBloodthirst,
            ItemUtils::getZtBloodvein,
            ItemUtils::getZtBlueRose,
            ItemUtils::getZtCorruptedGreatsword,
            ItemUtils::getZtDagger,
            ItemUtils::getZtDante,
            ItemUtils::getZtDanteawk,
            ItemUtils::getZtDeathBringer,
            ItemUtils::getZtDemonicGreatsword,
            ItemUtils::getZtDemonicSword,
            ItemUtils::getZtEnderBlade,
            ItemUtils::getZtGoldenSplitter,
            ItemUtils::getZtGrim,
            ItemUtils::getZtHolyGreatsword,
            ItemUtils::getZtHolySword,
            ItemUtils::getZtInfinity,
            ItemUtils::getZtRoyalSlash,
            ItemUtils::getZtWolfblade,
            ItemUtils::getZtYamato,
            ItemUtils::getZtDaedric,
            ItemUtils::getZtLumberjack,
            ItemUtils::getFrostmorne,
            ItemUtils::getMurasama,
            ItemUtils::getThornedBlade,
            ItemUtils::getYamatoThunderSword,
            ItemUtils::getArcanethyst,
            ItemUtils::getAwakenedLichblade,
            ItemUtils::getBloodyDeath,
            ItemUtils::getBrimstoneClaymore,
            ItemUtils::getDemigodsUnholyBlade,
            ItemUtils::getDemigodsUnholyHalberd,
            ItemUtils::getEdgeOfTheAstralPlane,
            ItemUtils::getEmberBlade,
            ItemUtils::getExcalibur,
            ItemUtils::getFallenGodSpear,
            ItemUtils::getHeroSword,
            ItemUtils::getHolyMoonlightSword,
            ItemUtils::getIceWhisper,
            ItemUtils::getLegendarySword,
            ItemUtils::getMagiScythe,
            ItemUtils::getSoulRender,
            ItemUtils::getSoulStealer,
            ItemUtils::getStarsEdge,
            ItemUtils::getStormbringer,
            ItemUtils::getStormsEdge,
            ItemUtils::getThunderbrand,
            ItemUtils::getThunderbringer,
            ItemUtils::getTrueCreationSplitter,
            ItemUtils::getWatcherClaymore,
            ItemUtils::getWaxweaver,
            ItemUtils::getWhisperwind,
            ItemUtils::getWickPiercer
        ));

        // Index the named items first; their display-name keys are reserved so that
        // table-driven skins with the same display name are skipped.
        Set<String> reservedKeys = new HashSet<>();
        for (Supplier<ItemStack> supplier : items) {
            // Each supplier is called once here to read its key and gear id. When two named items
            // share a key or gear id, the later one in the list replaces the earlier in the index,
            // though both stay in the catalog.
            String key = indexItem(supplier);
            if (key != null) reservedKeys.add(key);
        }
        // Elytra skins; those with a world-boss tier get the matching theme applied.
        for (var e : ItemUtils.ELYTRA_SKINS.entrySet()) {
            String id = e.getKey();
            String displayName = e.getValue();
            // The check normalizes the table's raw display name before any skin is built. A skin
            // whose name matches a named item's key (for example, both normalize to
            // "dragons_bane") is dropped from the catalog entirely, not just from the index.
            if (reservedKeys.contains(keyForName(displayName))) continue;
            // tierOf is evaluated now, not inside the lambda, so the tier is fixed when the
            // catalog is built; a null tier selects the plain skin supplier.
            Integer tier = WorldBossElytraDropTable.tierOf(id);
            Supplier<ItemStack> supplier = tier != null
                    ? () -> ElytraSkinTheme.apply(ItemUtils.elytraSkin(id, displayName), id, tier)
                    : () -> ItemUtils.elytraSkin(id, displayName);
            items.add(supplier);
            // Skins are not added to reservedKeys, so two skins sharing a key both enter the
            // catalog and the later one wins in BY_KEY.
            indexItem(supplier);
        }
        // Future-weapon skins, parameterised by base material and texture key.
        for (var e : ItemUtils.FUTURE_WEAPON_SKINS.entrySet()) {
            String key = e.getKey();
            Material material = e.getValue().getKey();
            String displayName = e.getValue().getValue();
            if (reservedKeys.contains(keyForName(displayName))) continue;
            // Captures key, material and displayName from this entry so each call rebuilds the
            // same skin.
            Supplier<ItemStack> supplier = () -> ItemUtils.futureWeaponSkin(key, material, displayName);
            items.add(supplier);
            indexItem(supplier);
        }

        // Wrapping after all appends fixes the contents of ALL_ITEMS; the index maps stay ordinary
        // mutable maps.
        return Collections.unmodifiableList(items);
    }

    /** Builds `supplier`'s item once, indexes it by display-name key and stable
     *  gear id, and returns its display-name key (null if the item is unnamed). */
    private static String indexItem(Supplier<ItemStack> supplier) {
        // The sample is built only to read its name and id, then discarded; later lookups call the
        // supplier again for a fresh stack.
        ItemStack sample = supplier.get();
        String key = keyFor(sample);
        if (key != null) {
            BY_KEY.put(key, supplier);
        }
        // A null gear id leaves the item reachable only by display-name key, and
        // buildAllOfMaterial also skips it.
        String gearId = GearRegistry.getGearId(sample);
        if (gearId != null) {
            BY_GEAR_ID.put(gearId, supplier);
        }
        // Returned even when the put replaced an earlier entry, so the caller reserves the key
        // either way.
        return key;
    }

    // -----------------------------------------------------------------------
    // Named item sets  (set key → ordered list of piece suppliers)
    // -----------------------------------------------------------------------

    private static final Map<String, List<Supplier<ItemStack>>> SETS = new LinkedHashMap<>();

    static {
        // Set pieces are separate method references rather than lookups in BY_KEY, so a set still
        // builds even if its pieces' keys were overwritten in the index; piece order is helmet,
        // chest, legs, boots.
        SETS.put("dragonsbane",
                List.of(ItemUtils::getDragHelm, ItemUtils::getDragChest, ItemUtils::getDragLeg, ItemUtils::getDragBoots));
        SETS.put("champion_petra",
                List.of(ItemUtils::getChampHelm, ItemUtils::getChampionChest, ItemUtils::getChampLeg, ItemUtils::getChampBoots));
        SETS.put("fox",
                List.of(ItemUtils::getFoxHelmet, ItemUtils::getFoxChestPlate, ItemUtils::getFoxLeggings, ItemUtils::getFoxBoots));
        SETS.put("grimdark_gold",
                List.of(ItemUtils::getGrimGHelm, ItemUtils::getGrimGChest, ItemUtils::getGrimGLeg, ItemUtils::getGrimGBoots));
        SETS.put("grimdark_netherite",
                List.of(ItemUtils::getGrimNethHelm, ItemUtils::getGrimNethChest, ItemUtils::getGrimNethLeg, ItemUtils::getGrimNethBoots));
        SETS.put("halo",
                List.of(ItemUtils::getHaloHelmet, ItemUtils::getHaloChestPlate, ItemUtils::getHaloLeggings, ItemUtils::getHaloBoots));
        SETS.put("ellegaard",
                List.of(ItemUtils::getElleHelm, ItemUtils::getElleChest, ItemUtils::getElleLeg, ItemUtils::getElleBoots));
        SETS.put("black_ninja",
                List.of(ItemUtils::blackNHelm, ItemUtils::blackNChest, ItemUtils::blackNLeg, ItemUtils::blackNBoots));
        SETS.put("white_ninja",
                List.of(ItemUtils::whiteNHelm, ItemUtils::whiteNChest, ItemUtils::whiteNLeg, ItemUtils::whiteNBoots));
        SETS.put("adamantium",
                List.of(ItemUtils::getAdamantiumHelmet, ItemUtils::getAdamantiumChestPlate, ItemUtils::getAdamantiumLeggings, ItemUtils::getAdamantiumBoots));
        SETS.put("green_ninja",
                List.of(ItemUtils::greenNHelm, ItemUtils::greenNChest, ItemUtils::greenNLeg, ItemUtils::greenNBoots));
        SETS.put("blue_ninja",
                List.of(ItemUtils::blueNHelm, ItemUtils::blueNChest, ItemUtils::blueNLeg, ItemUtils::blueNBoots));
        SETS.put("red_ninja",
                List.of(ItemUtils::redNHelm, ItemUtils::redNChest, ItemUtils::redNLeg, ItemUtils::redNBoots));
        SETS.put("grimdark_diamond",
                List.of(ItemUtils::getGrimDHelm, ItemUtils::getGrimDChest, ItemUtils::getGrimDLeg, ItemUtils::getGrimDBoots));
    }

    // -----------------------------------------------------------------------
    // By-material bulk builders
    // -----------------------------------------------------------------------

    private static final Set<Material> SWORD_MATERIALS = EnumSet.of(
            Material.WOODEN_SWORD, Material.STONE_SWORD, Material.IRON_SWORD,
            Material.GOLDEN_SWORD, Material.DIAMOND_SWORD, Material.NETHERITE_SWORD);

    /**
     * Bows and crossbows are kept as separate sets and merged in buildAllBows.
     */
    private static final Set<Material> BOW_MATERIALS = EnumSet.of(Material.BOW);
    private static final Set<Material> CROSSBOW_MATERIALS = EnumSet.of(Material.CROSSBOW);

    private static final Set<Material> AXE_MATERIALS = EnumSet.of(
            Material.WOODEN_AXE, Material.STONE_AXE, Material.IRON_AXE,
            Material.GOLDEN_AXE, Material.DIAMOND_AXE, Material.NETHERITE_AXE);

    /**
     * Every supplier in the catalog is invoked on each call, so the cost grows with catalog size
     * and every non-matching stack is built and thrown away. An item qualifies only if its type is
     * in materials and it has a gear id.
     */
    private static List<ItemStack> buildAllOfMaterial(Set<Material> materials) {
        List<ItemStack> result = new ArrayList<>();
        for (Supplier<ItemStack> supplier : ALL_ITEMS) {
            ItemStack item = supplier.get();
            if (materials.contains(item.getType()) && GearRegistry.getGearId(item) != null) {
                result.add(item);
            }
        }
        return result;
    }

    /** Builds every catalog sword-material item with a stable gear id, in catalog order. */
    public static List<ItemStack> buildAllSwords() {
        return buildAllOfMaterial(SWORD_MATERIALS);
    }

    /** Builds every catalog bow- or crossbow-material item with a stable gear id, in catalog order. */
    public static List<ItemStack> buildAllBows() {
        // A fresh EnumSet, so addAll does not alter the shared BOW_MATERIALS constant.
        Set<Material> combined = EnumSet.copyOf(BOW_MATERIALS);
        combined.addAll(CROSSBOW_MATERIALS);
        return buildAllOfMaterial(combined);
    }

    /** Builds every catalog axe-material item with a stable gear id, in catalog order. */
    public static List<ItemStack> buildAllAxes() {
        return buildAllOfMaterial(AXE_MATERIALS);
    }

    /**
     * Static-only utility; no instances.
     */
    private GearCatalog() {}

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    /** Returns the key derived from the item's plain-text display name, or null if unnamed. */
    private static String keyFor(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) {
            // Prefers the component name and wraps the legacy string only when displayName()
            // returns null. Plain-text serialization drops colors and formatting, so two items
            // that differ only in styling get the same key.
            String plain = PlainTextComponentSerializer.plainText().serialize(
                    meta.displayName() != null ? meta.displayName() : Component.text(meta.getDisplayName()));
            return keyForName(plain);
        }
        return null;
    }

    /**
     * Example: "Dragon's Bane Helm" lowercases to "dragon's bane helm", loses the apostrophe to
     * become "dragons bane helm", and each run of characters outside a-z0-9 becomes one
     * underscore, giving "dragons_bane_helm". Non-ASCII letters also collapse to underscores,
     * toLowerCase uses the default locale, and a null name throws NullPointerException.
     */
    private static String keyForName(String displayName) {
        return displayName.toLowerCase().trim().replace("'", "").replaceAll("[^a-z0-9]+", "_");
    }

    /** All registered item display-name keys. */
    public static Set<String> keys() {
        // Returns the live key view of BY_KEY in registration order, not a copy.
        return BY_KEY.keySet();
    }

    /** Build a fresh copy of the item with the given key, or null if not found. */
    public static ItemStack build(String key) {
        // The key is used as given, with no normalization, so callers must pass the normalized
        // form such as "dragons_bane_helm"; a raw display name misses and yields null.
        Supplier<ItemStack> supplier = BY_KEY.get(key);
        return supplier != null ? supplier.get() : null;
    }

    /** Build a fresh copy of the item with stable gear id `gearId`, or null if none matches. */
    public static ItemStack buildByGearId(String gearId) {
        // A miss, including a null gearId, returns null rather than throwing.
        Supplier<ItemStack> supplier = BY_GEAR_ID.get(gearId);
        return supplier != null ? supplier.get() : null;
    }

    /** All registered set keys. */
    public static Set<String> setKeys() {
        // Live view of SETS in the order the static block registered them.
        return SETS.keySet();
    }

    /** Build fresh copies of every piece in the named set, or null if not found. */
    public static List<ItemStack> buildSet(String key) {
        // An unknown set key returns null, not an empty list.
        List<Supplier<ItemStack>> suppliers = SETS.get(key);
        if (suppliers == null) return null;
        // A new mutable list of newly built stacks on every call, so callers may change it without
        // affecting the catalog.
        List<ItemStack> items = new ArrayList<>();
        for (Supplier<ItemStack> supplier : suppliers) {
            items.add(supplier.get());
        }
        return items;
    }
}
