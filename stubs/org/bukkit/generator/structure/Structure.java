// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.generator.structure;

import java.util.Objects;
import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A kind of generated structure (village, outpost...); looked up through {@code Registry.STRUCTURE}. */
public abstract class Structure implements Keyed {

    public static final Structure VILLAGE_PLAINS = of("village_plains");
    public static final Structure VILLAGE_DESERT = of("village_desert");
    public static final Structure VILLAGE_SAVANNA = of("village_savanna");
    public static final Structure VILLAGE_SNOWY = of("village_snowy");
    public static final Structure VILLAGE_TAIGA = of("village_taiga");
    public static final Structure PILLAGER_OUTPOST = of("pillager_outpost");
    public static final Structure DESERT_PYRAMID = of("desert_pyramid");
    public static final Structure JUNGLE_PYRAMID = of("jungle_pyramid");
    public static final Structure SWAMP_HUT = of("swamp_hut");
    public static final Structure IGLOO = of("igloo");
    public static final Structure MANSION = of("mansion");

    /**
     * Each constant is built here straight from its key; the Paper API instead looks its constants
     * up in the structure registry.
     */
    private static Structure of(String id) {
        return new Known(NamespacedKey.minecraft(id));
    }

    private static final class Known extends Structure {
        private final NamespacedKey key;

        Known(NamespacedKey key) {
            this.key = Objects.requireNonNull(key, "key");
        }

        @Override
        public NamespacedKey getKey() {
            return key;
        }

        @Override
        public String toString() {
            return "Structure{" + key + "}";
        }
    }
}
