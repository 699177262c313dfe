/*
 * Gives custom gear its combat attributes from a fixed table that maps each gear id to one of ten
 * archetypes. The public entry point apply looks the id up and clears every modifier on the item
 * for a managed set of attributes. It then has applyAttributes add the archetype's modifiers, and
 * for anything other than a netherite sword or axe it adds slot-based armor and toughness itself.
 * Plugin-owned modifier keys take the namespace stored by init, so init must run before apply.
 * slotGroupFor turns an equipment slot into the group that apply expects.
 */
package github.eremiyuh.riftforged.utils;

import github.eremiyuh.riftforged.Riftforged;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class GearArchetype {

    /**
     * Plugin whose namespace prefixes every key built by modifier; it stays null until init is
     * called.
     */
    private static Riftforged pluginRef;

    /**
     * Each constant has its own case in applyAttributes, and some also have entries in the two
     * armor bonus tables; a new constant with no case there gets no archetype modifiers.
     */
    public enum Archetype {
        BRUISER,
        FULL_TANK,
        GUARDIAN,
        BERSERKER,
        ASSASSIN,
        DUELIST,
        SKIRMISHER,
        EXECUTIONER,
        VANGUARD,
        JUGGERNAUT
    }

    /**
     * Must be called once before any apply, because modifier builds its NamespacedKey from this
     * reference.
     */
    public static void init(Riftforged plugin){ pluginRef = plugin; }

    /**
     * Every modifier on these attributes is removed at the start of apply, whether this class
     * added it or not. An attribute that a case adds must be listed here, or a second apply on the
     * same item would add a modifier on top of the one left from the first.
     */
    private static final Attribute[] MANAGED_ATTRIBUTES = new Attribute[] {
        Attribute.ATTACK_DAMAGE,
        Attribute.ATTACK_SPEED,
        Attribute.ARMOR,
        Attribute.ARMOR_TOUGHNESS,
        Attribute.MAX_HEALTH,
        Attribute.ATTACK_KNOCKBACK,
        Attribute.SWEEPING_DAMAGE_RATIO,
        Attribute.MOVEMENT_SPEED,
        Attribute.FALL_DAMAGE_MULTIPLIER,
        Attribute.SAFE_FALL_DISTANCE,
        Attribute.JUMP_STRENGTH,
        Attribute.ENTITY_INTERACTION_RANGE
    };

    /**
     * Gear ids not in this table are left untouched by apply. Map.ofEntries rejects duplicate keys
     * when the class loads, so an id can be listed only once even though several archetypes share
     * many ids.
     */
    private static final java.util.Map<String, Archetype> ARCHETYPE_BY_GEAR_ID = java.util.Map.ofEntries(
        // --- Weapons ---
        java.util.Map.entry("dark_blade", Archetype.BRUISER),
        java.util.Map.entry("mythic_blade", Archetype.BRUISER),
        java.util.Map.entry("creation_weaver", Archetype.BRUISER),

        java.util.Map.entry("dragon_slaying_blade", Archetype.VANGUARD),
        java.util.Map.entry("toxic_long_sword", Archetype.VANGUARD),
        java.util.Map.entry("creation_splitter", Archetype.VANGUARD),

        java.util.Map.entry("ztbow_blue_rose", Archetype.VANGUARD),
        java.util.Map.entry("ztbow_royal_slash", Archetype.VANGUARD),
        java.util.Map.entry("ztbow_lumberjack", Archetype.VANGUARD),

        java.util.Map.entry("cyber_katana", Archetype.ASSASSIN),
        java.util.Map.entry("ztbow_bloodvein", Archetype.ASSASSIN),
        java.util.Map.entry("ztbow_demonic_sword", Archetype.ASSASSIN),
        java.util.Map.entry("ztbow_ender_blade", Archetype.ASSASSIN),
        java.util.Map.entry("ztbow_dagger", Archetype.ASSASSIN),

        java.util.Map.entry("flamatic_katana", Archetype.BERSERKER),
        java.util.Map.entry("ztbow_bloodthirst", Archetype.BERSERKER),
        java.util.Map.entry("ztbow_death_bringer", Archetype.BERSERKER),
        java.util.Map.entry("ztbow_demonic_greatsword", Archetype.BERSERKER),

        java.util.Map.entry("ztbow_corrupted_greatsword", Archetype.EXECUTIONER),
        java.util.Map.entry("ztbow_golden_splitter", Archetype.EXECUTIONER),
        java.util.Map.entry("ztbow_holy_sword", Archetype.EXECUTIONER),

        java.util.Map.entry("ztbow_dante", Archetype.DUELIST),
        java.util.Map.entry("ztbow_danteawk", Archetype.DUELIST),
        java.util.Map.entry("ztbow_grim", Archetype.DUELIST),
        java.util.Map.entry("ztbow_infinity", Archetype.DUELIST),
        java.util.Map.entry("ztbow_yamato", Archetype.DUELIST),

        java.util.Map.entry("ztbow_holy_greatsword", Archetype.GUARDIAN),
        java.util.Map.entry("ztbow_wolfblade", Archetype.SKIRMISHER),

        java.util.Map.entry("frostmorne", Archetype.EXECUTIONER),
        java.util.Map.entry("murasama", Archetype.BERSERKER),
        java.util.Map.entry("thorned_blade", Archetype.DUELIST),
        java.util.Map.entry("bow2_yamato", Archetype.ASSASSIN),
        java.util.Map.entry("arcanethyst", Archetype.SKIRMISHER),
        java.util.Map.entry("awakened_lichblade", Archetype.DUELIST),
        java.util.Map.entry("bloodydeath", Archetype.EXECUTIONER),
        java.util.Map.entry("brimstone_claymore", Archetype.VANGUARD),
        java.util.Map.entry("demigodsunholyblade", Archetype.EXECUTIONER),
        java.util.Map.entry("demigodsunholyhalberd", Archetype.BRUISER),
        java.util.Map.entry("edgeoftheastralplane", Archetype.ASSASSIN),
        java.util.Map.entry("emberblade", Archetype.BERSERKER),
        java.util.Map.entry("excalibur", Archetype.GUARDIAN),
        java.util.Map.entry("fallengodspear", Archetype.VANGUARD),
        java.util.Map.entry("herosword", Archetype.EXECUTIONER),
        java.util.Map.entry("holymoonlightsword", Archetype.GUARDIAN),
        java.util.Map.entry("icewhisper", Archetype.SKIRMISHER),
        java.util.Map.entry("legendarysword", Archetype.BRUISER),
        java.util.Map.entry("magiscythe", Archetype.EXECUTIONER),
        java.util.Map.entry("soulrender", Archetype.EXECUTIONER),
        java.util.Map.entry("soulstealer", Archetype.ASSASSIN),
        java.util.Map.entry("stars_edge", Archetype.SKIRMISHER),
        java.util.Map.entry("stormbringer", Archetype.VANGUARD),
        java.util.Map.entry("storms_edge", Archetype.SKIRMISHER),
        java.util.Map.entry("thunderbrand", Archetype.BRUISER),
        java.util.Map.entry("thunderbringer", Archetype.VANGUARD),
        java.util.Map.entry("truecreationsplitter", Archetype.BRUISER),
        java.util.Map.entry("watcher_claymore", Archetype.GUARDIAN),
        java.util.Map.entry("waxweaver", Archetype.DUELIST),
        java.util.Map.entry("whisperwind", Archetype.ASSASSIN),
        java.util.Map.entry("wickpiercer", Archetype.DUELIST),

        // --- Armor pieces ---
        java.util.Map.entry("dragonhide_ward", Archetype.BRUISER),
        java.util.Map.entry("keen_eye", Archetype.BRUISER),
        java.util.Map.entry("steady_footing", Archetype.BRUISER),
        java.util.Map.entry("hunters_stride", Archetype.BRUISER),
        java.util.Map.entry("petravein_regen", Archetype.FULL_TANK),
        java.util.Map.entry("warlords_focus", Archetype.FULL_TANK),
        java.util.Map.entry("bulwark_stance", Archetype.FULL_TANK),
        java.util.Map.entry("earthshaker_step", Archetype.FULL_TANK),

        java.util.Map.entry("nimble_core", Archetype.SKIRMISHER),
        java.util.Map.entry("fox_sense", Archetype.SKIRMISHER),
        java.util.Map.entry("swift_legs", Archetype.SKIRMISHER),
        java.util.Map.entry("silent_paws", Archetype.SKIRMISHER),

        java.util.Map.entry("golden_bulwark", Archetype.JUGGERNAUT),
        java.util.Map.entry("gilded_greed", Archetype.JUGGERNAUT),
        java.util.Map.entry("molten_legguards", Archetype.JUGGERNAUT),
        java.util.Map.entry("heavy_steps", Archetype.JUGGERNAUT),

        java.util.Map.entry("netherite_core", Archetype.FULL_TANK),
        java.util.Map.entry("iron_will", Archetype.FULL_TANK),
        java.util.Map.entry("grim_stability", Archetype.FULL_TANK),
        java.util.Map.entry("grounded", Archetype.FULL_TANK),

        java.util.Map.entry("sanctified_core", Archetype.GUARDIAN),
        java.util.Map.entry("halo_sight", Archetype.GUARDIAN),
        java.util.Map.entry("blessed_guard", Archetype.GUARDIAN),
        java.util.Map.entry("grace_step", Archetype.GUARDIAN),

        java.util.Map.entry("reinforced_plating", Archetype.SKIRMISHER),
        java.util.Map.entry("tinkers_sight", Archetype.SKIRMISHER),
        java.util.Map.entry("servo_legs", Archetype.SKIRMISHER),
        java.util.Map.entry("piston_step", Archetype.SKIRMISHER),

        java.util.Map.entry("umbral_guard", Archetype.ASSASSIN),
        java.util.Map.entry("shadow_veil", Archetype.ASSASSIN),
        java.util.Map.entry("silent_step", Archetype.ASSASSIN),
        java.util.Map.entry("shadow_dash", Archetype.ASSASSIN),

        java.util.Map.entry("light_guard", Archetype.DUELIST),
        java.util.Map.entry("clear_mind", Archetype.DUELIST),
        java.util.Map.entry("swift_steps", Archetype.DUELIST),
        java.util.Map.entry("featherfall", Archetype.DUELIST),

        java.util.Map.entry("verdant_core", Archetype.GUARDIAN),
        java.util.Map.entry("poison_ward", Archetype.GUARDIAN),
        java.util.Map.entry("thicket_legs", Archetype.GUARDIAN),
        java.util.Map.entry("leaf_step", Archetype.GUARDIAN),

        java.util.Map.entry("frost_core", Archetype.VANGUARD),
        java.util.Map.entry("tidal_sight", Archetype.VANGUARD),
        java.util.Map.entry("tide_legs", Archetype.VANGUARD),
        java.util.Map.entry("glide_step", Archetype.VANGUARD),

        java.util.Map.entry("ember_core", Archetype.BERSERKER),
        java.util.Map.entry("blood_focus", Archetype.BERSERKER),
        java.util.Map.entry("scarlet_legs", Archetype.BERSERKER),
        java.util.Map.entry("cinder_step", Archetype.BERSERKER),

        java.util.Map.entry("adamant_core", Archetype.JUGGERNAUT),
        java.util.Map.entry("adamant_will", Archetype.JUGGERNAUT),
        java.util.Map.entry("adamant_legs", Archetype.JUGGERNAUT),
        java.util.Map.entry("adamant_step", Archetype.JUGGERNAUT),

        java.util.Map.entry("spectral_core", Archetype.SKIRMISHER),
        java.util.Map.entry("mind_ward", Archetype.SKIRMISHER),
        java.util.Map.entry("arcane_legs", Archetype.SKIRMISHER),
        java.util.Map.entry("phase_step", Archetype.SKIRMISHER)
    );

    /**
     * Flat toughness every non-weapon piece gets before the archetype bonuses, whatever its slot.
     */
    private static final double ARMOR_TOUGHNESS_BASE = 3.0;

    /**
     * Only the four armor slots keep their own group. Every other slot, including both hands,
     * falls to ANY, which gives 0 base armor in armorBaseArmor and the "any" key suffix.
     */
    public static EquipmentSlotGroup slotGroupFor(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> EquipmentSlotGroup.HEAD;
            case CHEST -> EquipmentSlotGroup.CHEST;
            case LEGS -> EquipmentSlotGroup.LEGS;
            case FEET -> EquipmentSlotGroup.FEET;
            default -> EquipmentSlotGroup.ANY;
        };
    }

    /**
     * Returns the same ItemStack it was given, changed in place when the id is known; every early
     * exit returns it unchanged.
     */
    public static ItemStack apply(ItemStack item, String gearId, EquipmentSlotGroup slotGroup) {
        // The id check comes before the table lookup, so a null id never reaches the map.
        if (item == null || gearId == null) return item;
        Archetype archetype = ARCHETYPE_BY_GEAR_ID.get(gearId);
        if (archetype == null) return item;

        // Modifiers are built on this meta copy and only take effect once it is written back at
        // the end.
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        // Clearing first makes repeated calls idempotent: a second apply on the same item rebuilds
        // the same set instead of stacking, and a gear id whose archetype changed loses the old
        // archetype's stats.
        for (Attribute attribute : MANAGED_ATTRIBUTES) {
            meta.removeAttributeModifier(attribute);
        }

        Material type = item.getType();
        // Only these two materials count as weapons; any other material, even one held in the
        // hand, is treated as an armor piece.
        boolean weapon = type == Material.NETHERITE_SWORD || type == Material.NETHERITE_AXE;
        // Adds the archetype's stats first; on weapons this already includes the tank armor, which
        // is why the armor block below is skipped for them and the two "archetype_armor" keys
        // never meet.
        applyAttributes(meta, archetype, slotGroup, type);

        if (!weapon) {
            // Both bonuses go to armor and toughness alike. For FULL_TANK this is 4 + 2 = 6, so a
            // chestplate gets 8 + 6 = 14 armor and 3 + 6 = 9 toughness; a SKIRMISHER boot gets 0 +
            // 1 = 1, so 3 + 1 = 4 armor and 4 toughness.
            double tankAmount = archetypeTankBonus(archetype) + noDamageArmorBonus(archetype);
            // The slot's base armor is part of this one modifier, so a piece whose group is ANY or
            // MAINHAND gets only the tank amount.
            meta.addAttributeModifier(Attribute.ARMOR, modifier(
                "archetype_armor",
                armorBaseArmor(slotGroup) + tankAmount,
                AttributeModifier.Operation.ADD_NUMBER,
                slotGroup
            ));
            // Toughness ignores the slot: every piece of one archetype gets the same value, from
            // 3.0 to 9.0.
            meta.addAttributeModifier(Attribute.ARMOR_TOUGHNESS, modifier(
                "archetype_armor_toughness",
                ARMOR_TOUGHNESS_BASE + tankAmount,
                AttributeModifier.Operation.ADD_NUMBER,
                slotGroup
            ));
        }

        // Without writing the meta back, none of the removals or additions above would reach the
        // item.
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Armor added on top of the slot base for armor pieces, and the only armor a weapon gets;
     * ASSASSIN, BERSERKER, EXECUTIONER and SKIRMISHER get none.
     */
    private static double archetypeTankBonus(Archetype archetype) {
        return switch (archetype) {
            case FULL_TANK -> 4.0;
            case GUARDIAN, JUGGERNAUT, VANGUARD -> 3.0;
            case BRUISER, DUELIST -> 2.0;
            default -> 0.0;
        };
    }

    /**
     * Extra armor and toughness for archetypes whose armor pieces add little or no attack damage;
     * it is applied to armor pieces only, never to weapons.
     */
    private static double noDamageArmorBonus(Archetype archetype) {
        return switch (archetype) {
            case FULL_TANK -> 2.0;
            case GUARDIAN, SKIRMISHER -> 1.0;
            default -> 0.0;
        };
    }

    /**
     * Anything that is not the axe uses the sword value, so callers should only pass the two
     * weapon materials.
     */
    private static double weaponBaseDamage(Material type) {
        return (type == Material.NETHERITE_AXE) ? 9.0 : 7.0;
    }

    /**
     * Negative amounts slow attacks; the axe's -3.0 is slower than the sword's -2.4.
     */
    private static double weaponBaseSpeed(Material type) {
        return (type == Material.NETHERITE_AXE) ? -3.0 : -2.4;
    }

    /**
     * Uses identity comparisons against the group constants; any other group, such as ANY, gets no
     * base armor.
     */
    private static double armorBaseArmor(EquipmentSlotGroup slot) {
        if (slot == EquipmentSlotGroup.CHEST) return 8.0;
        if (slot == EquipmentSlotGroup.LEGS) return 6.0;
        if (slot == EquipmentSlotGroup.HEAD || slot == EquipmentSlotGroup.FEET) return 3.0;
        return 0.0;
    }

    /**
     * Used by every archetype that changes attack speed. A weapon gets the base speed plus the
     * flat bonus as two separate modifiers, while an armor piece gets only a tenth of the bonus,
     * so BERSERKER boots add 0.2 and a BERSERKER sword adds -2.4 and +2.0.
     */
    private static void addAttackSpeed(ItemMeta meta,
                                       boolean weapon,
                                       double weaponBaseSpeed,
                                       double flatBonus,
                                       EquipmentSlotGroup slot) {
        // The base speed is re-added because the removal in apply cleared every attack speed
        // modifier. Its key is in the minecraft namespace with no slot suffix, so it does not
        // collide with the plugin-keyed bonus below.
        if (weapon) {
            meta.addAttributeModifier(Attribute.ATTACK_SPEED, new AttributeModifier(
                NamespacedKey.minecraft("base_attack_speed"),
                weaponBaseSpeed,
                AttributeModifier.Operation.ADD_NUMBER,
                slot
            ));
        }
        // Called with a 0.0 bonus, this still adds a zero-valued modifier under
        // "archetype_attack_speed".
        double amount = weapon ? flatBonus : (flatBonus / 10.0);
        meta.addAttributeModifier(Attribute.ATTACK_SPEED, modifier(
            "archetype_attack_speed",
            amount,
            AttributeModifier.Operation.ADD_NUMBER,
            slot
        ));
    }

    /**
     * Adds one archetype's modifiers to meta, scoped to slot; each modifier key is used at most
     * once per call, so the base names stay unique within one item.
     */
    private static void applyAttributes(ItemMeta meta,
                                        Archetype archetype,
                                        EquipmentSlotGroup slot,
                                        Material type) {
        // Recomputed from type with the same rule as apply, so both sides agree on what counts as
        // a weapon.
        boolean weapon = type == Material.NETHERITE_SWORD || type == Material.NETHERITE_AXE;
        // On armor pieces both bases are 0, so the damage cases below reduce to their small armor
        // bonus, such as +2 for BRUISER.
        double baseDamage = weapon ? weaponBaseDamage(type) : 0.0;
        double baseSpeed = weapon ? weaponBaseSpeed(type) : 0.0;

        // The switch has no default: every constant has a case, and one without a case would get
        // only the weapon armor below.
        switch (archetype) {

            // On a netherite sword this is 7 + 6 = 13 damage, on an axe 9 + 6 = 15; armor pieces
            // add 2. Armor pieces of this archetype get no attack speed modifier at all.
            case BRUISER -> {
                meta.addAttributeModifier(Attribute.ATTACK_DAMAGE, modifier(
                    "archetype_attack_damage",
                    baseDamage + (weapon ? 6 : 2),
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                meta.addAttributeModifier(Attribute.MAX_HEALTH, modifier(
                    "archetype_max_health",
                    2.0,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                meta.addAttributeModifier(Attribute.SAFE_FALL_DISTANCE, modifier(
                    "archetype_safe_fall",
                    2.0,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                // Knockback and the base attack speed are weapon-only here, so armor pieces keep
                // just damage, health and safe fall.
                if (weapon) {
                    meta.addAttributeModifier(Attribute.ATTACK_KNOCKBACK, modifier(
                        "archetype_attack_knockback",
                        0.3,
                        AttributeModifier.Operation.ADD_NUMBER,
                        slot
                    ));
                }
                if (weapon) {
                    addAttackSpeed(meta, true, baseSpeed, 0.0, slot);
                }
            }

            // Adds no attack damage at all, so a FULL_TANK weapon keeps only its base attack speed
            // and the armor added after the switch.
            case FULL_TANK -> {
                meta.addAttributeModifier(Attribute.MAX_HEALTH, modifier(
                    "archetype_max_health",
                    2.0,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                // ADD_SCALAR scales the attribute's base, so -0.15 means about 15% less fall
                // damage.
                meta.addAttributeModifier(Attribute.FALL_DAMAGE_MULTIPLIER, modifier(
                    "archetype_fall_damage",
                    -0.15,
                    AttributeModifier.Operation.ADD_SCALAR,
                    slot
                ));
                meta.addAttributeModifier(Attribute.SAFE_FALL_DISTANCE, modifier(
                    "archetype_safe_fall",
                    4.0,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                if (weapon) addAttackSpeed(meta, true, baseSpeed, 0.0, slot);
            }

            // Armor pieces get only health and fall protection; the speed, base attack speed and
            // damage below are for weapons only.
            case GUARDIAN -> {
                meta.addAttributeModifier(Attribute.MAX_HEALTH, modifier(
                    "archetype_max_health",
                    2.0,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                meta.addAttributeModifier(Attribute.SAFE_FALL_DISTANCE, modifier(
                    "archetype_safe_fall",
                    3.0,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                meta.addAttributeModifier(Attribute.FALL_DAMAGE_MULTIPLIER, modifier(
                    "archetype_fall_damage",
                    -0.1,
                    AttributeModifier.Operation.ADD_SCALAR,
                    slot
                ));
                if (weapon) {
                    meta.addAttributeModifier(Attribute.MOVEMENT_SPEED, modifier(
                        "archetype_movement_speed",
                        0.03,
                        AttributeModifier.Operation.ADD_SCALAR,
                        slot
                    ));
                }
                if (weapon) addAttackSpeed(meta, true, baseSpeed, 0.0, slot);
                // A flat 8.0 with no base damage added, so sword and axe deal the same here.
                if (weapon) {
                    meta.addAttributeModifier(Attribute.ATTACK_DAMAGE, modifier(
                        "archetype_attack_damage",
                        8.0,
                        AttributeModifier.Operation.ADD_NUMBER,
                        slot
                    ));
                }
            }

            // Same damage rule as BRUISER, plus a full +2.0 attack speed on weapons, or +0.2 on
            // armor pieces through addAttackSpeed.
            case BERSERKER -> {
                meta.addAttributeModifier(Attribute.ATTACK_DAMAGE, modifier(
                    "archetype_attack_damage",
                    baseDamage + (weapon ? 6 : 2),
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                // Called for armor pieces too, so each BERSERKER piece adds a small attack speed
                // bonus.
                addAttackSpeed(meta, weapon, baseSpeed, 2.0, slot);
                meta.addAttributeModifier(Attribute.SWEEPING_DAMAGE_RATIO, modifier(
                    "archetype_sweeping",
                    0.15,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                meta.addAttributeModifier(Attribute.ATTACK_KNOCKBACK, modifier(
                    "archetype_attack_knockback",
                    0.4,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                if (weapon) {
                    meta.addAttributeModifier(Attribute.ENTITY_INTERACTION_RANGE, modifier(
                        "archetype_interaction_range",
                        0.3,
                        AttributeModifier.Operation.ADD_NUMBER,
                        slot
                    ));
                }
            }

            // Lowest damage bonus among the archetypes that use one, +4 on weapons and +1 on
            // armor, traded for attack speed, movement speed and jump strength on every piece.
            case ASSASSIN -> {
                meta.addAttributeModifier(Attribute.ATTACK_DAMAGE, modifier(
                    "archetype_attack_damage",
                    baseDamage + (weapon ? 4 : 1),
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                addAttackSpeed(meta, weapon, baseSpeed, 2.0, slot);
                meta.addAttributeModifier(Attribute.MOVEMENT_SPEED, modifier(
                    "archetype_movement_speed",
                    0.04,
                    AttributeModifier.Operation.ADD_SCALAR,
                    slot
                ));
                meta.addAttributeModifier(Attribute.JUMP_STRENGTH, modifier(
                    "archetype_jump_strength",
                    0.03,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                // Fall protection applies only when the weapon is held, not from armor pieces.
                if (weapon) {
                    meta.addAttributeModifier(Attribute.FALL_DAMAGE_MULTIPLIER, modifier(
                        "archetype_fall_damage",
                        -0.1,
                        AttributeModifier.Operation.ADD_SCALAR,
                        slot
                    ));
                }
            }

            // A middle damage bonus: sword 7 + 5 = 12, armor +1; every piece also gets +1.0 attack
            // speed, or +0.1 on armor pieces.
            case DUELIST -> {
                meta.addAttributeModifier(Attribute.ATTACK_DAMAGE, modifier(
                    "archetype_attack_damage",
                    baseDamage + (weapon ? 5 : 1),
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                addAttackSpeed(meta, weapon, baseSpeed, 1.0, slot);
                meta.addAttributeModifier(Attribute.SAFE_FALL_DISTANCE, modifier(
                    "archetype_safe_fall",
                    1.0,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                if (weapon) {
                    meta.addAttributeModifier(Attribute.ATTACK_KNOCKBACK, modifier(
                        "archetype_attack_knockback",
                        0.2,
                        AttributeModifier.Operation.ADD_NUMBER,
                        slot
                    ));
                }
            }

            // Armor pieces get no attack damage, only speed, mobility and fall protection.
            case SKIRMISHER -> {
                addAttackSpeed(meta, weapon, baseSpeed, 1.0, slot);
                meta.addAttributeModifier(Attribute.MOVEMENT_SPEED, modifier(
                    "archetype_movement_speed",
                    0.06,
                    AttributeModifier.Operation.ADD_SCALAR,
                    slot
                ));
                meta.addAttributeModifier(Attribute.JUMP_STRENGTH, modifier(
                    "archetype_jump_strength",
                    0.04,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                meta.addAttributeModifier(Attribute.FALL_DAMAGE_MULTIPLIER, modifier(
                    "archetype_fall_damage",
                    -0.2,
                    AttributeModifier.Operation.ADD_SCALAR,
                    slot
                ));
                if (weapon) {
                    meta.addAttributeModifier(Attribute.ENTITY_INTERACTION_RANGE, modifier(
                        "archetype_interaction_range",
                        0.2,
                        AttributeModifier.Operation.ADD_NUMBER,
                        slot
                    ));
                }
                // Like GUARDIAN, a flat 8.0 that ignores the weapon's base damage.
                if (weapon) {
                    meta.addAttributeModifier(Attribute.ATTACK_DAMAGE, modifier(
                        "archetype_attack_damage",
                        8.0,
                        AttributeModifier.Operation.ADD_NUMBER,
                        slot
                    ));
                }
            }

            // Interaction range, knockback and sweeping are added to armor pieces as well as
            // weapons.
            case EXECUTIONER -> {
                meta.addAttributeModifier(Attribute.ATTACK_DAMAGE, modifier(
                    "archetype_attack_damage",
                    baseDamage + (weapon ? 6 : 2),
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                addAttackSpeed(meta, weapon, baseSpeed, 1.0, slot);
                meta.addAttributeModifier(Attribute.ENTITY_INTERACTION_RANGE, modifier(
                    "archetype_interaction_range",
                    0.5,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                meta.addAttributeModifier(Attribute.ATTACK_KNOCKBACK, modifier(
                    "archetype_attack_knockback",
                    0.3,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                meta.addAttributeModifier(Attribute.SWEEPING_DAMAGE_RATIO, modifier(
                    "archetype_sweeping",
                    0.1,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
            }

            // Sweeping and knockback go on every piece; safe fall and the base attack speed only
            // on weapons.
            case VANGUARD -> {
                meta.addAttributeModifier(Attribute.ATTACK_DAMAGE, modifier(
                    "archetype_attack_damage",
                    baseDamage + (weapon ? 5 : 1),
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                meta.addAttributeModifier(Attribute.SWEEPING_DAMAGE_RATIO, modifier(
                    "archetype_sweeping",
                    0.1,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                meta.addAttributeModifier(Attribute.ATTACK_KNOCKBACK, modifier(
                    "archetype_attack_knockback",
                    0.3,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                if (weapon) {
                    meta.addAttributeModifier(Attribute.SAFE_FALL_DISTANCE, modifier(
                        "archetype_safe_fall",
                        2.0,
                        AttributeModifier.Operation.ADD_NUMBER,
                        slot
                    ));
                }
                if (weapon) addAttackSpeed(meta, true, baseSpeed, 0.0, slot);
            }

            // Gets the largest knockback, 0.5, on every piece, armor included.
            case JUGGERNAUT -> {
                meta.addAttributeModifier(Attribute.ATTACK_DAMAGE, modifier(
                    "archetype_attack_damage",
                    baseDamage + (weapon ? 4 : 1),
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                meta.addAttributeModifier(Attribute.ATTACK_KNOCKBACK, modifier(
                    "archetype_attack_knockback",
                    0.5,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                meta.addAttributeModifier(Attribute.SAFE_FALL_DISTANCE, modifier(
                    "archetype_safe_fall",
                    2.0,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
                if (weapon) addAttackSpeed(meta, true, baseSpeed, 0.0, slot);
            }
        }

        // Weapons carry the archetype's tank bonus as plain armor
        if (weapon) {
            // Armor pieces get the tank bonus through apply instead, together with the slot base.
            double tankBonus = archetypeTankBonus(archetype);
            // Zero-bonus archetypes get no armor modifier at all, rather than a zero-valued one.
            if (tankBonus != 0.0) {
                meta.addAttributeModifier(Attribute.ARMOR, modifier(
                    "archetype_armor",
                    tankBonus,
                    AttributeModifier.Operation.ADD_NUMBER,
                    slot
                ));
            }
        }
    }

    /**
     * Builds every plugin-owned modifier; the key is the base name plus the slot suffix, so
     * "archetype_armor" on a chestplate becomes "archetype_armor_chest".
     */
    private static AttributeModifier modifier(String key,
                                              double amount,
                                              AttributeModifier.Operation op,
                                              EquipmentSlotGroup slot) {
        // Depends on pluginRef being set by init beforehand.
        return new AttributeModifier(
            new NamespacedKey(pluginRef, key + "_" + slotSuffix(slot)),
            amount,
            op,
            slot
        );
    }

    /**
     * Compared with equals against the known groups; any other group gets the shared "slot"
     * suffix.
     */
    private static String slotSuffix(EquipmentSlotGroup slot) {
        if (slot.equals(EquipmentSlotGroup.MAINHAND)) return "mainhand";
        if (slot.equals(EquipmentSlotGroup.HEAD)) return "head";
        if (slot.equals(EquipmentSlotGroup.CHEST)) return "chest";
        if (slot.equals(EquipmentSlotGroup.LEGS)) return "legs";
        if (slot.equals(EquipmentSlotGroup.FEET)) return "feet";
        if (slot.equals(EquipmentSlotGroup.ANY)) return "any";
        return "slot";
    }

}
