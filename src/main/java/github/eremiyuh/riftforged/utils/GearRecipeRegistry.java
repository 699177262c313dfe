/*
 * Builds a shapeless crafting recipe for each gear-tagged item that the listed bosses drop, and
 * keeps lookup tables for later queries. registerAll walks the bosses in array order and each
 * boss's drop list in turn. Each output is first reset to the socket format. It then becomes
 * either a tool recipe (diamond tool, one material from the same boss, a netherite ingot) or a
 * gear recipe (gear core, two materials from two bosses, one to three currencies). The tables stay
 * empty until registerAll runs, so the lookup methods return null or empty results before then.
 */
package github.eremiyuh.riftforged.utils;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.playerrpg.WorldBossGearDropTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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

public class GearRecipeRegistry {

    /**
     * Seven currencies; pickCurrencies takes a run of one to three consecutive entries, wrapping
     * past the end back to DIAMOND.
     */
    private static final Material[] CURRENCIES = {
            Material.DIAMOND, Material.GOLD_INGOT, Material.LAPIS_LAZULI,
            Material.EMERALD, Material.IRON_INGOT, Material.COPPER_INGOT,
            Material.ENDER_PEARL
    };

    /**
     * Array order matters: the index becomes the boss term in pickCurrencies, and
     * pickCrossBossMaterials maps a seed to a boss with seed % 6.
     */
    private static final EntityType[] BOSSES = {
            EntityType.PIGLIN_BRUTE, EntityType.ZOMBIFIED_PIGLIN,
            EntityType.RAVAGER,      EntityType.EVOKER,
            EntityType.WARDEN,       EntityType.WITCH
    };

    /**
     * materialBosses runs parallel to materials: entry k names the boss whose pool supplied
     * material k.
     */
    public record RecipeInfo(
            NamespacedKey key,
            EntityType boss,
            List<ItemStack> materials,
            List<EntityType> materialBosses,
            List<Material> currencies
    ) {}

    private record CrossBossMaterials(
            List<ItemStack> materials,
            List<EntityType> bosses
    ) {}

    /**
     * Tool recipes use one material from the dropping boss's own pool, so there is a single
     * ItemStack rather than a list.
     */
    public record ToolRecipeInfo(
            NamespacedKey key,
            EntityType boss,
            Material diamondTool,
            ItemStack material
    ) {}

    /**
     * Holds keys of both gear and tool recipes, unlike the two per-kind maps below.
     */
    private static final Map<NamespacedKey, EntityType> RECIPE_BOSS = new HashMap<>();
    private static final Map<String, RecipeInfo> RECIPE_INFO_BY_GEAR_ID = new HashMap<>();
    private static final Map<String, ToolRecipeInfo> TOOL_RECIPE_INFO_BY_GEAR_ID = new HashMap<>();
    /**
     * LinkedHashSet keeps keys in registration order, so allRecipeKeys lists them boss by boss and
     * drop by drop.
     */
    private static final Set<NamespacedKey> RECIPE_KEYS = new LinkedHashSet<>();

    private GearRecipeRegistry() {}

    public static void registerAll(Riftforged plugin) {
        // seed counts every drop across all bosses. The for-update advances it even on continue,
        // so skipped and tool drops still use up a seed.
        int seed = 0;
        // Each entry is [material set, currency set]. The sets ignore order because a shapeless
        // recipe does too, and two equal materials collapse to one element.
        Set<List<Set<?>>> taken = new HashSet<>();
        for (int b = 0; b < BOSSES.length; b++) {
            EntityType boss = BOSSES[b];
            List<ItemStack> items = WorldBossGearDropTable.getDrops(boss);

            for (int i = 0; i < items.size(); i++, seed++) {
                ItemStack output = items.get(i);
                String gearId = GearRegistry.getGearId(output);
                // Drops with no gear id get no recipe.
                if (gearId == null) continue;

                // Normalize the result item (and its lore) to the socket format.
                GearRegistry.setSocketCapacity(output, 0);
                // An empty list is written as an empty string, which getGearStatLines reads as "no
                // lines" without falling back to lore.
                GearRegistry.setGearStatLines(output, java.util.List.of());
                GearRegistry.setConvertedToSocketFormat(output, true);
                GearLevelSystem.renderGearLore(output);

                // Tools skip the collision check and the seed-based material pick entirely.
                if (TelekinesisTools.isTelekinesisTool(gearId)) {
                    registerToolRecipe(plugin, gearId, output, boss, i);
                    continue;
                }

                // Two materials from two *different* bosses, cycling with the seed.
                CrossBossMaterials crossBoss = pickCrossBossMaterials(seed);

                // 1..3 currencies rotated per drop.
                List<Material> chosenCurrencies = pickCurrencies(b, i);
                // The rotations repeat: when an earlier recipe already takes these ingredients, the
                // material pick moves on one seed at a time until they are free, so each recipe
                // crafts its own item.
                for (int shift = 1; !taken.add(List.of(Set.copyOf(crossBoss.materials()), Set.copyOf(chosenCurrencies))); shift++) {
                    // Only the materials move; the currencies stay fixed. Retry k draws from seed
                    // + k, which can land on a later drop's own pick, and that drop then moves on
                    // in its own turn.
                    crossBoss = pickCrossBossMaterials(seed + shift);
                }

                // The key depends only on gearId, so the same gearId dropped by two bosses would
                // produce the same key twice.
                NamespacedKey key = new NamespacedKey(plugin, "gear_recipe_" + gearId);
                ShapelessRecipe recipe = new ShapelessRecipe(key, output);
                recipe.setCategory(CraftingBookCategory.EQUIPMENT);

                // ExactChoice matches the full item, metadata included. The MaterialChoice
                // currencies below accept any stack of that type.
                recipe.addIngredient(new RecipeChoice.ExactChoice(ItemUtils.getGearCoreItem()));
                for (ItemStack material : crossBoss.materials()) {
                    recipe.addIngredient(new RecipeChoice.ExactChoice(material));
                }
                for (Material currency : chosenCurrencies) {
                    recipe.addIngredient(new RecipeChoice.MaterialChoice(currency));
                }
                Bukkit.addRecipe(recipe);
                RECIPE_BOSS.put(key, boss);
                RECIPE_KEYS.add(key);
                // The stored materials are the same ArrayList that pickCrossBossMaterials built,
                // not a copy.
                RECIPE_INFO_BY_GEAR_ID.put(gearId, new RecipeInfo(key, boss, crossBoss.materials(), crossBoss.bosses(), chosenCurrencies));
            }
        }
    }

    /**
     * Cursors seed and seed+1 are neighbours modulo 6, so the two bosses always differ. Example,
     * seed 7: cursor 7 gives ZOMBIFIED_PIGLIN with pool index (7/6)%size = 1%size, and cursor 8
     * gives RAVAGER with 1%size. The pool index rises by one every six seeds, and an empty pool
     * would divide by zero.
     */
    private static CrossBossMaterials pickCrossBossMaterials(int seed) {
        List<ItemStack> materials = new ArrayList<>(2);
        List<EntityType> bosses = new ArrayList<>(2);

        for (int k = 0; k < 2; k++) {
            int cursor = seed + k;
            EntityType materialBoss = BOSSES[cursor % BOSSES.length];
            List<Supplier<ItemStack>> pool = WorldBossGearDropTable.materialsFor(materialBoss);
            Supplier<ItemStack> supplier = pool.get((cursor / BOSSES.length) % pool.size());
            // Each supplier call builds a fresh stack for this recipe.
            materials.add(supplier.get());
            bosses.add(materialBoss);
        }
        return new CrossBossMaterials(materials, bosses);
    }

    /**
     * The count cycles 1, 2, 3 with the item index, and the start moves two places per boss.
     * Example b=2, i=4: count 2, start (4+4)%7 = 1, giving GOLD_INGOT and LAPIS_LAZULI. Example
     * b=5, i=2: count 3, start 5, giving COPPER_INGOT, ENDER_PEARL, DIAMOND.
     */
    private static List<Material> pickCurrencies(int bossIndex, int itemIndex) {
        int count = 1 + (itemIndex % 3);
        int start = (bossIndex * 2 + itemIndex) % CURRENCIES.length;
        List<Material> chosen = new ArrayList<>(count);
        for (int k = 0; k < count; k++) {
            chosen.add(CURRENCIES[(start + k) % CURRENCIES.length]);
        }
        return chosen;
    }

    /**
     * The material comes from the dropping boss's own pool at itemIndex % pool size, with no check
     * against other recipes.
     */
    private static void registerToolRecipe(Riftforged plugin, String gearId, ItemStack output, EntityType boss, int itemIndex) {
        Material diamondTool = TelekinesisTools.DIAMOND_BASE.get(gearId);
        List<Supplier<ItemStack>> pool = WorldBossGearDropTable.materialsFor(boss);
        ItemStack material = pool.get(itemIndex % pool.size()).get();

        NamespacedKey key = new NamespacedKey(plugin, "gear_recipe_" + gearId);
        ShapelessRecipe recipe = new ShapelessRecipe(key, output);
        recipe.setCategory(CraftingBookCategory.EQUIPMENT);
        // A plain Material ingredient accepts any stack of that type, so the diamond tool and the
        // netherite ingot ignore metadata.
        recipe.addIngredient(diamondTool);
        recipe.addIngredient(new RecipeChoice.ExactChoice(material));
        recipe.addIngredient(Material.NETHERITE_INGOT);
        Bukkit.addRecipe(recipe);
        RECIPE_BOSS.put(key, boss);
        RECIPE_KEYS.add(key);
        TOOL_RECIPE_INFO_BY_GEAR_ID.put(gearId, new ToolRecipeInfo(key, boss, diamondTool, material));
    }

    /**
     * Returns null for tool ids and for unregistered ids.
     */
    public static RecipeInfo infoFor(String gearId) {
        return RECIPE_INFO_BY_GEAR_ID.get(gearId);
    }

    public static ToolRecipeInfo toolInfoFor(String gearId) {
        return TOOL_RECIPE_INFO_BY_GEAR_ID.get(gearId);
    }

    /** Materials used to craft (and therefore repair) the given gear/tool, or empty if unknown. */
    public static List<ItemStack> repairMaterialsFor(String gearId) {
        // A null id gives an empty list rather than a lookup.
        if (gearId == null) return List.of();
        // Tool ids are answered only from the tool table, even if the gear table held an entry.
        if (TelekinesisTools.isTelekinesisTool(gearId)) {
            ToolRecipeInfo info = toolInfoFor(gearId);
            return info == null ? List.of() : List.of(info.material());
        }
        RecipeInfo info = infoFor(gearId);
        return info == null ? List.of() : info.materials();
    }

    public static Set<NamespacedKey> allRecipeKeys() {
        // A read-only view over the live set, so keys registered later also appear in it.
        return Collections.unmodifiableSet(RECIPE_KEYS);
    }
}
