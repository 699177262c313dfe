/*
 * Derives a Deviant's combat stats from the rolled stats summed across its five equipped gear
 * pieces, and computes its max health. updateStats resets temporary stats and then writes every
 * stat from that sum. Melee and ranged damage are zeroed unless the held weapon qualifies for that
 * kind of attack. calculateMaxHealth reads the equip health that updateStats stored, so it should
 * run after it.
 */
package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.playerrpg.RollableStat;
import github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem;
import github.eremiyuh.riftforged.utils.GearRegistry;

import java.util.EnumMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class DeviantStatCalculator {

    public static void updateStats(Deviant d) {
        d.resetTemporaryStats();

        boolean hasValidRanged = isValidRangedWeapon(d);
        boolean hasValidMelee  = isValidMeleeWeapon(d);

        EnumMap<RollableStat, Double> g = GearRegistry.sumRollableStats(
                d.getHelmet(), d.getChestplate(), d.getLeggings(), d.getBoots(), d.getWeapon());

        // Gear Melee Damage counts only with a melee weapon, so a bow carrying Melee Damage 5
        // yields 0 here. A trident passes both weapon checks and keeps both damage types.
        d.setMeleeDmg(hasValidMelee ? g.getOrDefault(RollableStat.MELEE_DAMAGE, 0.0) : 0);
        d.setLongDmg(hasValidRanged ? g.getOrDefault(RollableStat.RANGED_DAMAGE, 0.0) : 0);
        d.setSplashDmg(g.getOrDefault(RollableStat.SPLASH_DAMAGE, 0.0));
        d.setLs(g.getOrDefault(RollableStat.LIFESTEAL, 0.0));
        d.setCrit(g.getOrDefault(RollableStat.CRIT_CHANCE, 0.0));
        // Crit post-bonus and crit resist never come from gear here; they are set to 0 on every
        // update.
        d.setCritPostBonus(0);
        d.setCritDmg(g.getOrDefault(RollableStat.CRIT_DAMAGE, 0.0));
        d.setCritResist(0.0);
        d.setFlee(g.getOrDefault(RollableStat.FLEE, 0.0));
        d.setHit(g.getOrDefault(RollableStat.HIT_RATE, 0.0));
        d.setBonusAttackSpeed(g.getOrDefault(RollableStat.ATTACK_SPEED, 0.0));
        d.setEquipBonusHealth(g.getOrDefault(RollableStat.MAX_HEALTH, 0.0));
        d.setEquipDamageReduction(g.getOrDefault(RollableStat.DAMAGE_REDUCTION, 0.0));
    }

    public static double calculateMaxHealth(Deviant d) {
        // Piglins start from 16 rather than 20, and gear health and scaled vitality are added on
        // top of either base.
        double baseHealth = (d.getType() == DeviantType.PIGLIN) ? 16.0 : 20.0;
        return baseHealth
                + d.getEquipBonusHealth()
                + VanillaAttributeSystem.scaled(d.getVVit(), VanillaAttributeSystem.VIT_MAX_HEALTH_AT_CAP);
    }

    private static boolean isValidRangedWeapon(Deviant d) {
        ItemStack weapon = d.getWeapon();
        if (weapon == null) return false;
        Material type = weapon.getType();
        return type == Material.BOW || type == Material.CROSSBOW || type == Material.TRIDENT;
    }

    private static boolean isValidMeleeWeapon(Deviant d) {
        ItemStack weapon = d.getWeapon();
        if (weapon == null) return false;
        String name = weapon.getType().name();
        // The check matches by enum-name suffix, so every sword and axe material passes, while
        // pickaxes do not, because their names end in "KAXE" rather than "_AXE".
        return name.endsWith("_SWORD") || name.endsWith("_AXE") || name.equals("TRIDENT") || name.equals("MACE");
    }
}
