// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.attribute;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Registry-style attribute: each constant knows its minecraft key. */
public interface Attribute extends Keyed {

    Attribute ARMOR = attribute("armor");
    Attribute ARMOR_TOUGHNESS = attribute("armor_toughness");
    Attribute ATTACK_DAMAGE = attribute("attack_damage");
    Attribute ATTACK_KNOCKBACK = attribute("attack_knockback");
    Attribute ATTACK_SPEED = attribute("attack_speed");
    Attribute ENTITY_INTERACTION_RANGE = attribute("entity_interaction_range");
    Attribute EXPLOSION_KNOCKBACK_RESISTANCE = attribute("explosion_knockback_resistance");
    Attribute FALL_DAMAGE_MULTIPLIER = attribute("fall_damage_multiplier");
    Attribute FOLLOW_RANGE = attribute("follow_range");
    Attribute GRAVITY = attribute("gravity");
    Attribute JUMP_STRENGTH = attribute("jump_strength");
    Attribute KNOCKBACK_RESISTANCE = attribute("knockback_resistance");
    Attribute MAX_ABSORPTION = attribute("max_absorption");
    Attribute MAX_HEALTH = attribute("max_health");
    Attribute MOVEMENT_SPEED = attribute("movement_speed");
    Attribute SAFE_FALL_DISTANCE = attribute("safe_fall_distance");
    Attribute SCALE = attribute("scale");
    Attribute SWEEPING_DAMAGE_RATIO = attribute("sweeping_damage_ratio");

    NamespacedKey getKey();

    /**
     * Each constant is its own anonymous object holding only its minecraft key, unlike Paper,
     * where the constants are looked up in the server's attribute registry.
     */
    private static Attribute attribute(String id) {
        NamespacedKey key = NamespacedKey.minecraft(id);
        return new Attribute() {
            @Override
            public NamespacedKey getKey() {
                return key;
            }

            @Override
            public String toString() {
                return key.toString();
            }
        };
    }
}
