// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Registry-style potion effect type: each constant knows its minecraft key. */
public abstract class PotionEffectType implements Keyed {

    /**
     * These constants are built straight from their minecraft keys, whereas in Paper they are
     * looked up in the server's effect registry.
     */
    public static final PotionEffectType BAD_OMEN = type("bad_omen");
    public static final PotionEffectType BLINDNESS = type("blindness");
    public static final PotionEffectType DARKNESS = type("darkness");
    public static final PotionEffectType DOLPHINS_GRACE = type("dolphins_grace");
    public static final PotionEffectType FIRE_RESISTANCE = type("fire_resistance");
    public static final PotionEffectType GLOWING = type("glowing");
    public static final PotionEffectType HASTE = type("haste");
    public static final PotionEffectType HUNGER = type("hunger");
    public static final PotionEffectType INVISIBILITY = type("invisibility");
    public static final PotionEffectType LEVITATION = type("levitation");
    public static final PotionEffectType MINING_FATIGUE = type("mining_fatigue");
    public static final PotionEffectType NAUSEA = type("nausea");
    public static final PotionEffectType NIGHT_VISION = type("night_vision");
    public static final PotionEffectType POISON = type("poison");
    public static final PotionEffectType REGENERATION = type("regeneration");
    public static final PotionEffectType RESISTANCE = type("resistance");
    public static final PotionEffectType SLOWNESS = type("slowness");
    public static final PotionEffectType SLOW_FALLING = type("slow_falling");
    public static final PotionEffectType SPEED = type("speed");
    public static final PotionEffectType STRENGTH = type("strength");
    public static final PotionEffectType UNLUCK = type("unluck");
    public static final PotionEffectType WATER_BREATHING = type("water_breathing");
    public static final PotionEffectType WEAKNESS = type("weakness");
    public static final PotionEffectType WITHER = type("wither");

    private final NamespacedKey key;

    private PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }

    private static PotionEffectType type(String id) {
        return new PotionEffectType(NamespacedKey.minecraft(id)) {
        };
    }
}
