/*
 * Holds two fixed loot tables keyed by world-boss entity type: gear pools and crafting materials.
 * Both tables hold item factories rather than items, so every call to getDrops or rollMaterials
 * calls the factories again and no ItemStack is stored in the table. getDrops builds every item in
 * a type's gear pool, leaving any random choice to the caller. rollMaterials gives each material
 * its own independent chance roll. A type missing from a table gets an empty list rather than
 * null. Both tables cover the same six entity types.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.utils.ItemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;

import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

/**
 * Static-only holder with no mutable state, so it can be read from any thread.
 */
public class WorldBossGearDropTable {

    /**
     * Map.of and List.of make the table immutable, and a duplicate key would throw while the class
     * initialises. List order is the order getDrops returns. Pool sizes are 21 for Piglin Brute
     * and Zombified Piglin, 22 for Warden and Witch, 24 for Ravager and 19 for Evoker.
     */
    private static final Map<EntityType, List<Supplier<ItemStack>>> POOLS = Map.of(
            // Piglin Brute
            EntityType.PIGLIN_BRUTE, List.of(
                    ItemUtils::getDragonSlayer,
                    ItemUtils::getCompositeBow,
                    ItemUtils::getDragHelm,
                    ItemUtils::getDragChest,
                    ItemUtils::getDragLeg,
                    ItemUtils::getDragBoots,
                    ItemUtils::getChampHelm,
                    ItemUtils::getChampionChest,
                    ItemUtils::getChampLeg,
                    ItemUtils::getChampBoots,
                    ItemUtils::getKalPa,
                    ItemUtils::getKalA,
                    ItemUtils::getKalH,
                    ItemUtils::getKalS,
                    ItemUtils::getZtDagger,
                    ItemUtils::getZtEnderBlade,
                    ItemUtils::getZtGoldenSplitter,
                    ItemUtils::getZtRoyalSlash,
                    ItemUtils::getZtDaedric,
                    ItemUtils::getMagiScythe,
                    ItemUtils::getWatcherClaymore
            ),

            // Zombified Piglin
            EntityType.ZOMBIFIED_PIGLIN, List.of(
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
                    ItemUtils::getNetherCrossBow,
                    ItemUtils::getZtSpade,
                    ItemUtils::getZtBloodthirst,
                    ItemUtils::getZtYamato,
                    ItemUtils::getYamatoThunderSword,
                    ItemUtils::getBrimstoneClaymore,
                    ItemUtils::getEmberBlade,
                    ItemUtils::getSoulStealer,
                    ItemUtils::getWhisperwind
            ),

            // Warden
            EntityType.WARDEN, List.of(
                    ItemUtils::getHaloHelmet,
                    ItemUtils::getHaloChestPlate,
                    ItemUtils::getHaloLeggings,
                    ItemUtils::getHaloBoots,
                    ItemUtils::getElleHelm,
                    ItemUtils::getElleChest,
                    ItemUtils::getElleLeg,
                    ItemUtils::getElleBoots,
                    ItemUtils::getMythicBlade,
                    ItemUtils::getCreationSplitter,
                    ItemUtils::getZtHoe,
                    ItemUtils::getZtBloodvein,
                    ItemUtils::getZtDemonicGreatsword,
                    ItemUtils::getZtDemonicSword,
                    ItemUtils::getZtLumberjack,
                    ItemUtils::getFrostmorne,
                    ItemUtils::getArcanethyst,
                    ItemUtils::getDemigodsUnholyBlade,
                    ItemUtils::getFallenGodSpear,
                    ItemUtils::getIceWhisper,
                    ItemUtils::getLegendarySword,
                    ItemUtils::getTrueCreationSplitter
            ),

            // Witch
            EntityType.WITCH, List.of(
                    ItemUtils::getBlackSaber,
                    ItemUtils::getTLS,
                    ItemUtils::getWarBow,
                    ItemUtils::getRieslingCrossBow,
                    ItemUtils::blackNHelm,
                    ItemUtils::blackNChest,
                    ItemUtils::blackNLeg,
                    ItemUtils::blackNBoots,
                    ItemUtils::whiteNHelm,
                    ItemUtils::whiteNChest,
                    ItemUtils::whiteNLeg,
                    ItemUtils::whiteNBoots,
                    ItemUtils::getZtLuckyPick,
                    ItemUtils::getZtCorruptedGreatsword,
                    ItemUtils::getZtDeathBringer,
                    ItemUtils::getMurasama,
                    ItemUtils::getAwakenedLichblade,
                    ItemUtils::getDemigodsUnholyHalberd,
                    ItemUtils::getHeroSword,
                    ItemUtils::getHolyMoonlightSword,
                    ItemUtils::getSoulRender,
                    ItemUtils::getWaxweaver
            ),

            // Ravager
            EntityType.RAVAGER, List.of(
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
                    ItemUtils::getAssassinBow,
                    ItemUtils::getCreationWeaver,
                    ItemUtils::getZtDante,
                    ItemUtils::getZtDanteawk,
                    ItemUtils::getZtWolfblade,
                    ItemUtils::getThornedBlade,
                    ItemUtils::getBloodyDeath,
                    ItemUtils::getEdgeOfTheAstralPlane,
                    ItemUtils::getStormbringer,
                    ItemUtils::getStormsEdge,
                    ItemUtils::getThunderbrand,
                    ItemUtils::getThunderbringer
            ),

            // Evoker
            EntityType.EVOKER, List.of(
                    ItemUtils::redNHelm,
                    ItemUtils::redNChest,
                    ItemUtils::redNLeg,
                    ItemUtils::redNBoots,
                    ItemUtils::getGrimDHelm,
                    ItemUtils::getGrimDChest,
                    ItemUtils::getGrimDLeg,
                    ItemUtils::getGrimDBoots,
                    ItemUtils::getCyberKatana,
                    ItemUtils::getFlamaticKatana,
                    ItemUtils::getZtSoftPick,
                    ItemUtils::getZtBlueRose,
                    ItemUtils::getZtGrim,
                    ItemUtils::getZtHolyGreatsword,
                    ItemUtils::getZtHolySword,
                    ItemUtils::getZtInfinity,
                    ItemUtils::getExcalibur,
                    ItemUtils::getStarsEdge,
                    ItemUtils::getWickPiercer
            )
    );

    /**
     * Each boss has two or three materials. Each entry is rolled separately in rollMaterials, so a
     * longer list means more expected drops at the same chance.
     */
    private static final Map<EntityType, List<Supplier<ItemStack>>> MATERIALS = Map.of(
            EntityType.PIGLIN_BRUTE, List.of(
                    ItemUtils::getMoltenPiglinTusk,
                    ItemUtils::getCindermawScale,
                    ItemUtils::getBloodforgedGoldShard),
            EntityType.ZOMBIFIED_PIGLIN, List.of(
                    ItemUtils::getGoldrotMarrow,
                    ItemUtils::getWitheredGoldDust),
            EntityType.RAVAGER, List.of(
                    ItemUtils::getBonecrusherHide,
                    ItemUtils::getSplinteredHorn,
                    ItemUtils::getWarpathSinew),
            EntityType.EVOKER, List.of(
                    ItemUtils::getHexweaverTotemShard,
                    ItemUtils::getIllusoryIchor),
            EntityType.WARDEN, List.of(
                    ItemUtils::getDirewailSculkNode,
                    ItemUtils::getResonantEchoShard,
                    ItemUtils::getDeepDarkMarrow),
            EntityType.WITCH, List.of(
                    ItemUtils::getHexbrewersBile,
                    ItemUtils::getCauldronBoundEssence)
    );

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private WorldBossGearDropTable() {
    }

    /**
     * Makes one nextDouble call per listed material and keeps the material when the roll is
     * strictly below chancePerMaterial. A chance of 0 or less drops nothing, and 1 or more drops
     * everything. For example, at 0.25 each of a Ravager's three materials drops with 25% odds,
     * giving 0.75 items on average and anywhere from 0 to 3. Drops keep list order.
     */
    public static List<ItemStack> rollMaterials(EntityType type, Random random, double chancePerMaterial) {
        List<Supplier<ItemStack>> materials = MATERIALS.get(type);
        // An unknown type returns an immutable empty list and uses no random values. A known type
        // returns a mutable ArrayList, so callers cannot rely on either kind.
        if (materials == null || materials.isEmpty()) return List.of();

        List<ItemStack> drops = new ArrayList<>();
        for (Supplier<ItemStack> material : materials) {
            if (random.nextDouble() < chancePerMaterial) {
                drops.add(material.get());
            }
        }
        return drops;
    }

    /**
     * Returns the factories themselves, not built items, so callers must call get() to create each
     * stack. An unknown type yields an immutable empty list.
     */
    public static List<Supplier<ItemStack>> materialsFor(EntityType type) {
        return MATERIALS.getOrDefault(type, List.of());
    }

    /**
     * The key set of Map.of is immutable, and its iteration order is unspecified, so callers
     * should not depend on the order.
     */
    public static Set<EntityType> materialBossTypes() {
        return MATERIALS.keySet();
    }

    /**
     * Builds one item from every supplier in the pool, for example all 24 for a Ravager, rather
     * than picking one. Stream.toList() returns an unmodifiable list, and an unknown type returns
     * an empty one.
     */
    public static List<ItemStack> getDrops(EntityType type) {
        List<Supplier<ItemStack>> pool = POOLS.get(type);
        if (pool == null) return List.of();
        return pool.stream().map(Supplier::get).toList();
    }
}
