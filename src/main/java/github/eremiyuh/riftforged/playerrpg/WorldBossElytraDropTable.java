/*
 * Maps six boss entity types to fixed tier-1 and tier-2 lists of elytra-skin item factories, built
 * once in the static initializer. Each entry is a Supplier, so every getDrops or tier2Drops call
 * builds fresh ItemStacks instead of sharing instances. Building the pools also fills TIER_BY_ID
 * as a side effect of skin(), which is how tierOf can answer for every id listed here. An entity
 * type not in the table yields empty lists.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.utils.ItemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

/** Tier-1 and tier-2 elytra drops per boss type. */
public class WorldBossElytraDropTable {

    private static final Map<EntityType, List<Supplier<ItemStack>>> TIER1_POOLS;
    private static final Map<EntityType, List<Supplier<ItemStack>>> TIER2_POOLS;

    /**
     * Filled only by skin() while the class initializes, and only read afterwards through tierOf.
     */
    private static final Map<String, Integer> TIER_BY_ID = new HashMap<>();

    /**
     * Records the tier at once, while pool construction runs, but defers item creation. The id is
     * looked up in ItemUtils.ELYTRA_SKINS only when the supplier runs.
     */
    private static Supplier<ItemStack> skin(String id, int tier) {
        TIER_BY_ID.put(id, tier);
        return () -> ElytraSkinTheme.apply(ItemUtils.elytraSkin(id, ItemUtils.ELYTRA_SKINS.get(id)), id, tier);
    }

    static {
        // Map.of gives an immutable map and fails class initialization on a duplicate key. Tier-1
        // pool sizes are 4, 4, 3, 3, 3 and 3 in the order listed.
        TIER1_POOLS = Map.of(
                EntityType.PIGLIN_BRUTE, List.of(
                        skin("mondstadt", 1), skin("liyue", 1),
                        skin("sumeru", 1), skin("inazuma", 1)
                ),
                EntityType.ZOMBIFIED_PIGLIN, List.of(
                        skin("fontaine1", 1), skin("fontaine2", 1),
                        skin("frost", 1), skin("musa", 1)
                ),
                EntityType.WARDEN, List.of(
                        skin("zelda_sheikah", 1), skin("zelda_zonai_wing", 1),
                        skin("zelda_zora", 1)
                ),
                EntityType.WITCH, List.of(
                        skin("descension", 1), skin("feasting", 1),
                        skin("firstflight", 1)
                ),
                EntityType.RAVAGER, List.of(
                        skin("zelda_gerudo", 1), skin("zelda_goron", 1),
                        skin("zelda_botw_paraglider", 1)
                ),
                EntityType.EVOKER, List.of(
                        skin("companionship", 1), skin("music", 1), skin("prime", 1)
                )
        );

        // Tier-2 pool sizes are 3, 3, 4, 4, 3 and 3. The same six types appear as in tier 1.
        TIER2_POOLS = Map.of(
                EntityType.PIGLIN_BRUTE, List.of(
                        skin("zt_yellow", 2), skin("zt_yellow_maple", 2),
                        skin("zt_royal", 2)
                ),
                EntityType.ZOMBIFIED_PIGLIN, List.of(
                        skin("zt_blue", 2), skin("zt_leaf", 2),
                        skin("zt_maple", 2)
                ),
                EntityType.WARDEN, List.of(
                        skin("zt_dark", 2), skin("zt_ripped_cape", 2),
                        skin("zt_insect", 2), skin("zt_jet", 2)
                ),
                EntityType.WITCH, List.of(
                        skin("zt_blue_demon", 2), skin("zt_lesser_demon", 2),
                        skin("zt_red_demon", 2), skin("zt_true_demon", 2)
                ),
                EntityType.RAVAGER, List.of(
                        skin("zt_green_dragon", 2), skin("zt_red_dragon", 2),
                        skin("zt_white_dragon", 2)
                ),
                EntityType.EVOKER, List.of(
                        skin("zt_angel", 2), skin("zt_guardian", 2),
                        skin("zt_white", 2)
                )
        );
    }

    private WorldBossElytraDropTable() {}

    /** Tier-1 pool always; tier-2 pool appended when requested. */
    public static List<ItemStack> getDrops(EntityType type, boolean includeTier2) {
        // For example, WARDEN with includeTier2 gives its 3 tier-1 items followed by its 4 tier-2
        // items, 7 in all, in list order.
        List<ItemStack> drops = new ArrayList<>();
        for (Supplier<ItemStack> supplier : TIER1_POOLS.getOrDefault(type, List.of())) {
            drops.add(supplier.get());
        }
        if (includeTier2) {
            for (Supplier<ItemStack> supplier : TIER2_POOLS.getOrDefault(type, List.of())) {
                drops.add(supplier.get());
            }
        }
        return drops;
    }

    /** The tier-2 items for a type. */
    public static List<ItemStack> tier2Drops(EntityType type) {
        // Same result as the tier-2 half of getDrops, without the tier-1 items.
        List<ItemStack> drops = new ArrayList<>();
        for (Supplier<ItemStack> supplier : TIER2_POOLS.getOrDefault(type, List.of())) {
            drops.add(supplier.get());
        }
        return drops;
    }

    /** Tier for a skin id (1 or 2), or null if unknown. */
    public static Integer tierOf(String skinId) {
        // Null for any id that was not registered through skin().
        return TIER_BY_ID.get(skinId);
    }
}
