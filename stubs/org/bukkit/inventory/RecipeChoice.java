// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import org.bukkit.Material;

/** What a recipe slot accepts. */
public interface RecipeChoice extends Predicate<ItemStack> {

    @Override
    boolean test(ItemStack item);

    /** Accepts items similar to one of the given stacks (type and meta, any amount). */
    final class ExactChoice implements RecipeChoice {
        private final List<ItemStack> choices;

        public ExactChoice(ItemStack stack) {
            this.choices = List.of(Objects.requireNonNull(stack, "stack").clone());
        }

        public List<ItemStack> getChoices() {
            return choices;
        }

        @Override
        public boolean test(ItemStack item) {
            for (ItemStack choice : choices) {
                if (choice.isSimilar(item)) return true;
            }
            return false;
        }
    }

    /** Accepts any item of one of the given materials. */
    final class MaterialChoice implements RecipeChoice {
        private final List<Material> choices;

        public MaterialChoice(Material material) {
            this.choices = List.of(Objects.requireNonNull(material, "material"));
        }

        public List<Material> getChoices() {
            return choices;
        }

        @Override
        public boolean test(ItemStack item) {
            return item != null && choices.contains(item.getType());
        }
    }
}
