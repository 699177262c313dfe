// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.recipe.CraftingBookCategory;

/** A crafting recipe whose ingredients may lie anywhere in the grid. */
public class ShapelessRecipe implements Recipe, Keyed {

    private static final int MAX_INGREDIENTS = 9;

    private final NamespacedKey key;
    private final ItemStack result;
    private final List<RecipeChoice> ingredients = new ArrayList<>();
    private CraftingBookCategory category = CraftingBookCategory.MISC;

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        this.key = Objects.requireNonNull(key, "key");
        this.result = Objects.requireNonNull(result, "result").clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }

    public void setCategory(CraftingBookCategory category) {
        this.category = Objects.requireNonNull(category, "category");
    }

    public CraftingBookCategory getCategory() {
        return category;
    }

    public ShapelessRecipe addIngredient(Material ingredient) {
        return addIngredient(1, ingredient);
    }

    public ShapelessRecipe addIngredient(int count, Material ingredient) {
        // The nine-ingredient limit is checked once per added choice, so a count that goes past
        // nine adds choices up to the limit and then throws. The Bukkit API checks the whole count
        // before it adds any.
        for (int i = 0; i < count; i++) add(new RecipeChoice.MaterialChoice(ingredient));
        return this;
    }

    public ShapelessRecipe addIngredient(RecipeChoice ingredient) {
        add(Objects.requireNonNull(ingredient, "ingredient"));
        return this;
    }

    private void add(RecipeChoice choice) {
        if (ingredients.size() >= MAX_INGREDIENTS) {
            throw new IllegalArgumentException("A shapeless recipe takes at most " + MAX_INGREDIENTS + " ingredients");
        }
        ingredients.add(choice);
    }

    /** The ingredients in the order they were added. */
    public List<RecipeChoice> getChoiceList() {
        return Collections.unmodifiableList(ingredients);
    }
}
