package github.eremiyuh.riftforged.utils;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.ElytraSkinTheme;
import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.playerrpg.WorldBossElytraDropTable;
import github.eremiyuh.riftforged.playerrpg.WorldBossGearDropTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.recipe.CraftingBookCategory;

/**
 * Registers a cross-boss shapeless recipe for every World Boss elytra skin.
 *
 * <p>Two recipes are registered per skin, sharing the same result — one that
 * consumes a vanilla Elytra, one that consumes Phantom Membrane Cases/Bundles
 * instead — each plus the skin's cross-boss materials.
 */
public class ElytraRecipeRegistry {

    private static final EntityType[] BOSSES = {
        EntityType.PIGLIN_BRUTE,
        EntityType.ZOMBIFIED_PIGLIN,
        EntityType.RAVAGER,
        EntityType.EVOKER,
        EntityType.WARDEN,
        EntityType.WITCH
    };

    private static final Set<NamespacedKey> RECIPE_KEYS = new LinkedHashSet<>();

    /**
     * Cross-boss material lookup data for one registered elytra skin recipe.
     *
     * @param skinId          the {@link ElytraSkinTheme#getSkinId} this record describes
     * @param tier            1 or 2
     * @param materials       the 2 or 4 cross-boss material stacks the recipe consumes
     * @param materialBosses  the boss each {@code materials} entry came from; index-aligned
     *                        with {@code materials}
     */
    public record SkinRecipeInfo(
        String skinId,
        int tier,
        List<ItemStack> materials,
        List<EntityType> materialBosses,
        NamespacedKey elytraPathKey,
        List<ItemStack> elytraPathIngredients,
        NamespacedKey membranePathKey,
        List<ItemStack> membranePathIngredients
    ) {}

    /**
     * Skin recipe registrations keyed by skin theme id.
     */
    private static final Map<String, SkinRecipeInfo> RECIPE_INFO_BY_SKIN_ID = new HashMap<>();

    private static NamespacedKey membraneBundleKey;
    private static NamespacedKey membraneCaseKey;

    private ElytraRecipeRegistry() { }

    /**
     * Registers all World Boss elytra skin recipes.
     */
    public static void registerAll(Riftforged plugin) {
        registerMembraneIntermediates(plugin);
        // The rotation repeats, so two skins can pick the same materials, and then the table would
        // always craft the first of them. Each set belongs to the first skin that picks it (n runs
        // as idx does below); registerSkinRecipes moves a later skin's pick to a set no skin picks.
        Map<Set<ItemStack>, Integer> owners = new HashMap<>();
        for (int tier = 1, n = 0; tier <= 2; tier++) {
            for (EntityType ownBoss : BOSSES) {
                for (ItemStack weapon : tier == 1 ? WorldBossElytraDropTable.getDrops(ownBoss, false)
                        : WorldBossElytraDropTable.tier2Drops(ownBoss)) {
                    if (ElytraSkinTheme.getSkinId(weapon) != null) {
                        owners.putIfAbsent(Set.copyOf(pickCrossBossMaterials(ownBoss, tier, n).materials()), n);
                    }
                    n++;
                }
            }
        }
        // The index runs on across both loops and both tiers, so every skin gets a distinct value
        // for rotating material picks. Changing the order of BOSSES or of the drop tables changes
        // which materials each recipe needs.
        int idx = 0;
        for (EntityType ownBoss : BOSSES) {
            for (ItemStack weapon : WorldBossElytraDropTable.getDrops(ownBoss, false)) {
                registerSkinRecipes(plugin, ownBoss, weapon, 1, idx++, owners);
            }
        }
        for (EntityType ownBoss : BOSSES) {
            for (ItemStack weapon : WorldBossElytraDropTable.tier2Drops(ownBoss)) {
                registerSkinRecipes(plugin, ownBoss, weapon, 2, idx++, owners);
            }
        }
    }

    private static void registerMembraneIntermediates(Riftforged plugin) {
        NamespacedKey k1 = new NamespacedKey(plugin, "phantom_membrane_bundle");
        ShapelessRecipe r1 = new ShapelessRecipe(k1, ItemUtils.getPhantomMembraneBundle());
        r1.setCategory(CraftingBookCategory.MISC);
        // Nine membranes make one bundle; a case needs a bundle plus three more membranes, so
        // twelve membranes in all.
        r1.addIngredient(9, Material.PHANTOM_MEMBRANE);
        Bukkit.addRecipe(r1);
        RECIPE_KEYS.add(k1);
        membraneBundleKey = k1;

        NamespacedKey k2 = new NamespacedKey(plugin, "phantom_membrane_case");
        ShapelessRecipe r2 = new ShapelessRecipe(k2, ItemUtils.getPhantomMembraneCase());
        r2.setCategory(CraftingBookCategory.MISC);
        // ExactChoice matches only the custom bundle item, so a plain item of the same material
        // cannot stand in for it.
        r2.addIngredient(new RecipeChoice.ExactChoice(ItemUtils.getPhantomMembraneBundle()));
        r2.addIngredient(3, Material.PHANTOM_MEMBRANE);
        Bukkit.addRecipe(r2);
        RECIPE_KEYS.add(k2);
        membraneCaseKey = k2;
    }

    private static void registerSkinRecipes(Riftforged plugin, EntityType ownBoss,
                                            ItemStack weapon, int tier, int itemIdx,
                                            Map<Set<ItemStack>, Integer> owners) {
        String skinId = ElytraSkinTheme.getSkinId(weapon);
        if (skinId == null) return;

        // The result stack is put into socket format and its lore rendered before it is used as
        // the recipe result. Crafted copies then already carry one socket and no stat lines.
        GearRegistry.setSocketCapacity(weapon, 1);
        GearRegistry.setGearStatLines(weapon, java.util.List.of());
        GearRegistry.setConvertedToSocketFormat(weapon, true);
        GearLevelSystem.renderGearLore(weapon);

        CrossBossMaterials selection = pickCrossBossMaterials(ownBoss, tier, itemIdx);
        // A pick owned by an earlier skin moves on one index at a time until it reaches a set that
        // no skin owns, and takes that one.
        for (int shift = 1; owners.computeIfAbsent(Set.copyOf(selection.materials()), k -> itemIdx) != itemIdx; shift++) {
            selection = pickCrossBossMaterials(ownBoss, tier, itemIdx + shift);
        }
        List<ItemStack> materials = selection.materials();

        // Both keys come from the skin id. Two drops with the same skin id would clash on these
        // keys and on RECIPE_INFO_BY_SKIN_ID.
        NamespacedKey keyA = new NamespacedKey(plugin, "elytra_recipe_" + skinId + "_elytra");
        ShapelessRecipe recipeA = new ShapelessRecipe(keyA, weapon);
        recipeA.setCategory(CraftingBookCategory.EQUIPMENT);
        recipeA.addIngredient(Material.ELYTRA);
        for (ItemStack m : materials) {
            recipeA.addIngredient(new RecipeChoice.ExactChoice(m));
        }
        Bukkit.addRecipe(recipeA);

        NamespacedKey keyB = new NamespacedKey(plugin, "elytra_recipe_" + skinId + "_membrane");
        ShapelessRecipe recipeB = new ShapelessRecipe(keyB, weapon);
        recipeB.setCategory(CraftingBookCategory.EQUIPMENT);
        List<ItemStack> membraneIngredients = new ArrayList<>();
        // Tier 2 takes five cases, which is sixty membranes. Tier 1 takes one case and two
        // bundles, which is thirty.
        if (tier >= 2) {
            ItemStack caseQty = ItemUtils.getPhantomMembraneCase();
            // The display list holds one stack with amount 5. The recipe itself needs five
            // separate single-case ingredients, added in the loop below.
            caseQty.setAmount(5);
            membraneIngredients.add(caseQty);
            for (int i = 0; i < 5; i++) {
                recipeB.addIngredient(new RecipeChoice.ExactChoice(ItemUtils.getPhantomMembraneCase()));
            }
        } else {
            membraneIngredients.add(ItemUtils.getPhantomMembraneCase());
            ItemStack bundleQty = ItemUtils.getPhantomMembraneBundle();
            bundleQty.setAmount(2);
            membraneIngredients.add(bundleQty);
            recipeB.addIngredient(new RecipeChoice.ExactChoice(ItemUtils.getPhantomMembraneCase()));
            for (int i = 0; i < 2; i++) {
                recipeB.addIngredient(new RecipeChoice.ExactChoice(ItemUtils.getPhantomMembraneBundle()));
            }
        }
        membraneIngredients.addAll(materials);
        for (ItemStack m : materials) {
            recipeB.addIngredient(new RecipeChoice.ExactChoice(m));
        }
        Bukkit.addRecipe(recipeB);

        RECIPE_KEYS.add(keyA);
        RECIPE_KEYS.add(keyB);
        // These lists feed recipe lookup and display only. They mirror the ingredients that were
        // added to each recipe.
        List<ItemStack> elytraIngredients = new ArrayList<>();
        elytraIngredients.add(new ItemStack(Material.ELYTRA));
        elytraIngredients.addAll(materials);
        RECIPE_INFO_BY_SKIN_ID.put(skinId, new SkinRecipeInfo(
            skinId, tier, materials, selection.bosses(),
            keyA, elytraIngredients,
            keyB, membraneIngredients));
    }

    /**
     * Resolves which boss drop tables a skin's materials come from.
     */
    private record CrossBossMaterials(List<ItemStack> materials, List<EntityType> bosses) {}

    private static CrossBossMaterials pickCrossBossMaterials(EntityType ownBoss, int tier, int itemIdx) {
        int ownIdx = indexOf(ownBoss);
        List<EntityType> sources = new ArrayList<>();
        sources.add(ownBoss);
        // Tier 1 takes one extra boss and tier 2 takes three. With the own boss included that
        // gives 2 or 4 materials, matching SkinRecipeInfo.
        int extra = tier >= 2 ? 3 : 1;
        for (int k = 0; k < extra; k++) {
            // The step is always 1 to 5 and there are six bosses, so an extra source is never the
            // own boss. Example: ownIdx 0, itemIdx 7, k 0 gives step 3, which is EVOKER.
            int step = 1 + (itemIdx + k) % 5;
            sources.add(BOSSES[(ownIdx + step) % BOSSES.length]);
        }
        List<ItemStack> result = new ArrayList<>(sources.size());
        for (int s = 0; s < sources.size(); s++) {
            List<Supplier<ItemStack>> pool = WorldBossGearDropTable.materialsFor(sources.get(s));
            // Offsetting by s means two sources never pick from the same pool position, unless the
            // pool sizes wrap around.
            result.add(pool.get((itemIdx + s) % pool.size()).get());
        }
        return new CrossBossMaterials(result, sources);
    }

    private static int indexOf(EntityType boss) {
        for (int i = 0; i < BOSSES.length; i++) {
            if (BOSSES[i] == boss) return i;
        }
        // Any boss passed in must be one of BOSSES; pickCrossBossMaterials depends on this.
        throw new IllegalArgumentException("Not a recognized World Boss type: " + boss);
    }

    public static Set<NamespacedKey> allRecipeKeys() {
        // This is a read-only view, not a copy, so later registrations show up through it.
        return Collections.unmodifiableSet(RECIPE_KEYS);
    }

    public static SkinRecipeInfo infoFor(String skinId) {
        return RECIPE_INFO_BY_SKIN_ID.get(skinId);
    }

    public static NamespacedKey membraneBundleKey() { return membraneBundleKey; }
    public static NamespacedKey membraneCaseKey() { return membraneCaseKey; }
}
