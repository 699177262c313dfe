/*
 * Rolls RPG stats for a hostile mob and stores them on the mob's persistent data container, then
 * reads them back with defaults when a key is absent. init must run first, since every read and
 * write uses the static keys it creates. rollAndApplyStats picks an archetype from the entity type
 * and splits a level-based point pool across the six stats. It then derives damage, crit, hit and
 * flee values from those stats and writes them all together. Separate setters store only a level,
 * a tier string, a variant flag or a one-time size boost for special world bosses.
 */
package github.eremiyuh.riftforged.playerrpg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Monster;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class MonsterStatCalculator {

    // PDC keys — initialized via init()
    public static NamespacedKey LEVEL_KEY;
    public static NamespacedKey STR_KEY;
    public static NamespacedKey DEX_KEY;
    public static NamespacedKey AGI_KEY;
    public static NamespacedKey VIT_KEY;
    public static NamespacedKey INTEL_KEY;
    public static NamespacedKey LUK_KEY;
    public static NamespacedKey MELEE_DMG_KEY;
    public static NamespacedKey LONG_DMG_KEY;
    public static NamespacedKey SPLASH_DMG_KEY;
    public static NamespacedKey CRIT_KEY;
    public static NamespacedKey CRIT_DMG_KEY;
    public static NamespacedKey CRIT_RESIST_KEY;
    public static NamespacedKey HIT_KEY;
    public static NamespacedKey FLEE_KEY;
    public static NamespacedKey ARCHETYPE_KEY;
    public static NamespacedKey TIER_KEY;
    public static NamespacedKey SPECIAL_WORLD_BOSS_KEY;
    /**
     * Marks that the special world boss size boost has been applied, so it is applied only once
     * per monster.
     */
    public static NamespacedKey SPECIAL_WORLD_BOSS_SCALE_APPLIED_KEY;
    public static NamespacedKey BOSS_VARIANT_KEY;

    /**
     * Scale multipliers for special world bosses: 2.0 doubles model size, and wardens and ravagers
     * get only 1.2.
     */
    private static final double SPECIAL_WORLD_BOSS_SCALE_MULTIPLIER_DEFAULT = 2.0;
    private static final double SPECIAL_WORLD_BOSS_SCALE_MULTIPLIER_WARDEN_RAVAGER = 1.2;

    public enum Stat { STR, DEX, AGI, VIT, INTEL, LUK }

    /**
     * Each archetype names the stat that receives the fixed 30% share of the point pool in
     * rollAndApplyStats.
     */
    public enum Archetype {
        BRUTE(Stat.STR),
        SKIRMISHER(Stat.AGI),
        MARKSMAN(Stat.DEX),
        CASTER(Stat.INTEL),
        ELEMENTALIST(Stat.INTEL),
        SABOTEUR(Stat.STR),
        JUGGERNAUT(Stat.STR);

        private final Stat primary;
        Archetype(Stat primary) { this.primary = primary; }
        public Stat getPrimary() { return primary; }
    }

    /**
     * Initialize PDC keys from a Plugin instance.
     */
    public static void init(Plugin plugin) {
        LEVEL_KEY = new NamespacedKey(plugin, "monster_level");
        STR_KEY = new NamespacedKey(plugin, "monster_str");
        DEX_KEY = new NamespacedKey(plugin, "monster_dex");
        AGI_KEY = new NamespacedKey(plugin, "monster_agi");
        VIT_KEY = new NamespacedKey(plugin, "monster_vit");
        INTEL_KEY = new NamespacedKey(plugin, "monster_intel");
        LUK_KEY = new NamespacedKey(plugin, "monster_luk");
        MELEE_DMG_KEY = new NamespacedKey(plugin, "monster_melee_dmg");
        LONG_DMG_KEY = new NamespacedKey(plugin, "monster_long_dmg");
        SPLASH_DMG_KEY = new NamespacedKey(plugin, "monster_splash_dmg");
        CRIT_KEY = new NamespacedKey(plugin, "monster_crit");
        CRIT_DMG_KEY = new NamespacedKey(plugin, "monster_crit_dmg");
        CRIT_RESIST_KEY = new NamespacedKey(plugin, "monster_crit_resist");
        HIT_KEY = new NamespacedKey(plugin, "monster_hit");
        FLEE_KEY = new NamespacedKey(plugin, "monster_flee");
        ARCHETYPE_KEY = new NamespacedKey(plugin, "monster_archetype");
        TIER_KEY = new NamespacedKey(plugin, "monster_tier");
        SPECIAL_WORLD_BOSS_KEY = new NamespacedKey(plugin, "monster_special_world_boss");
        SPECIAL_WORLD_BOSS_SCALE_APPLIED_KEY = new NamespacedKey(plugin, "monster_special_world_boss_scale_applied");
        BOSS_VARIANT_KEY = new NamespacedKey(plugin, "monster_boss_variant");
    }

    /**
     * Entity types not listed here fall through to BRUTE.
     */
    public static Archetype resolveArchetype(EntityType type) {
        return switch (type) {
            case ZOMBIE, ZOMBIE_VILLAGER, HUSK, DROWNED, ZOMBIFIED_PIGLIN,
                 PIGLIN_BRUTE, VINDICATOR, WARDEN -> Archetype.BRUTE;
            case SPIDER, CAVE_SPIDER, VEX, SILVERFISH, ENDERMITE -> Archetype.SKIRMISHER;
            case SKELETON, STRAY, WITHER_SKELETON, PILLAGER -> Archetype.MARKSMAN;
            case WITCH, EVOKER, WITHER, ELDER_GUARDIAN -> Archetype.CASTER;
            case BLAZE -> Archetype.ELEMENTALIST;
            case CREEPER -> Archetype.SABOTEUR;
            case RAVAGER -> Archetype.JUGGERNAUT;
            default -> Archetype.BRUTE;
        };
    }

    public static void rollAndApplyStats(Monster monster, int level, Random random) {
        // Levels of zero or below are treated as level 1, so the pool is never empty or negative.
        final int effectiveLevel = Math.max(1, level);
        Archetype archetype = resolveArchetype(monster.getType());
        Stat primary = archetype.getPrimary();

        // Level 5 gives a 500-point pool: 150 fixed points to the primary stat and 350 split at
        // random.
        double totalPool = 100.0 * effectiveLevel;
        double presetPoints = totalPool * 0.30;
        double randomPoints = totalPool * 0.70;

        // How many secondary stats are active this time: 1, 2, or 3
        // Other stats get zero points.
        List<Stat> others = new ArrayList<>(EnumSet.complementOf(EnumSet.of(primary)));
        // Shuffling with the supplied Random makes the choice of secondary stats repeatable when
        // the Random is seeded; the list always holds the five non-primary stats.
        Collections.shuffle(others, random);
        // nextInt(3) yields 0 to 2, so one to three secondary stats are drawn from the shuffled
        // list; the rest keep 0.
        int extraCount = 1 + random.nextInt(3);
        List<Stat> rolledStats = new ArrayList<>();
        rolledStats.add(primary);
        rolledStats.addAll(others.subList(0, extraCount));

        double[] weights = new double[rolledStats.size()];
        double weightSum = 0;
        for (int i = 0; i < weights.length; i++) {
            // Adding 0.01 keeps every weight above zero, so weightSum can never be 0 in the
            // division below.
            weights[i] = random.nextDouble() + 0.01;
            weightSum += weights[i];
        }

        Map<Stat, Integer> stats = new EnumMap<>(Stat.class);
        for (Stat s : Stat.values()) stats.put(s, 0);
        stats.put(primary, (int) Math.round(presetPoints));
        for (int i = 0; i < rolledStats.size(); i++) {
            // Each share is rounded on its own, so the shares can add up to a point more or less
            // than randomPoints. At level 1 with weights 0.51 and 1.01, the 70 random points split
            // as 23 and 47, and the primary ends at 30 + 23 = 53.
            int share = (int) Math.round(randomPoints * (weights[i] / weightSum));
            stats.merge(rolledStats.get(i), share, Integer::sum);
        }

        // Derived damage categories.
        int str = stats.get(Stat.STR);
        int dex = stats.get(Stat.DEX);
        int agi = stats.get(Stat.AGI);
        int vit = stats.get(Stat.VIT);
        int intel = stats.get(Stat.INTEL);
        int luk = stats.get(Stat.LUK);

        // Stats count per 100 points: STR 53 and DEX 47 give melee 2.12 + 0.94 = 3.06.
        double meleeDmg = (str / 100.0) * 4.0 + (dex / 100.0) * 2.0;
        double longDmg = (dex / 100.0) * 4.0 + (agi / 100.0) * 2.0;
        double splashDmg = (intel / 100.0) * 8.0 + (dex / 100.0) * 2.0 + (agi / 100.0) * 2.0;

        // LUK 47 gives crit 4.7; critResist divides LUK + AGI + VIT by 30, and hit gives one point
        // per 25 DEX.
        double crit = luk / 10.0;
        // Half of the three damage values added together, plus 10 per 100 LUK.
        double critDmg = 0.5 * (meleeDmg + longDmg + splashDmg) + (luk / 100.0) * 10.0;
        double critResist = (luk + agi + vit) / 30.0;
        double hit = dex / 25.0;
        double flee = agi / 100.0;


        // Every key is overwritten, so calling this again on the same monster replaces the earlier
        // roll entirely.
        PersistentDataContainer pdc = monster.getPersistentDataContainer();
        pdc.set(LEVEL_KEY, PersistentDataType.INTEGER, effectiveLevel);
        pdc.set(STR_KEY, PersistentDataType.INTEGER, str);
        pdc.set(DEX_KEY, PersistentDataType.INTEGER, dex);
        pdc.set(AGI_KEY, PersistentDataType.INTEGER, agi);
        pdc.set(VIT_KEY, PersistentDataType.INTEGER, vit);
        pdc.set(INTEL_KEY, PersistentDataType.INTEGER, intel);
        pdc.set(LUK_KEY, PersistentDataType.INTEGER, luk);
        pdc.set(MELEE_DMG_KEY, PersistentDataType.DOUBLE, meleeDmg);
        pdc.set(LONG_DMG_KEY, PersistentDataType.DOUBLE, longDmg);
        pdc.set(SPLASH_DMG_KEY, PersistentDataType.DOUBLE, splashDmg);
        pdc.set(CRIT_KEY, PersistentDataType.DOUBLE, crit);
        pdc.set(CRIT_DMG_KEY, PersistentDataType.DOUBLE, critDmg);
        pdc.set(CRIT_RESIST_KEY, PersistentDataType.DOUBLE, critResist);
        pdc.set(HIT_KEY, PersistentDataType.DOUBLE, hit);
        pdc.set(FLEE_KEY, PersistentDataType.DOUBLE, flee);
        // The archetype is stored by enum name, so renaming a constant breaks values already saved
        // on monsters.
        pdc.set(ARCHETYPE_KEY, PersistentDataType.STRING, archetype.name());
    }

    /**
     * Only the level is written; stat and damage getters still return their 0 defaults unless
     * stats were rolled.
     */
    public static void setLevelOnly(Monster monster, int level) {
        monster.getPersistentDataContainer().set(
                LEVEL_KEY, PersistentDataType.INTEGER, Math.max(1, level));
    }

    public static void setTier(Monster monster, String tier) {
        monster.getPersistentDataContainer().set(
                TIER_KEY, PersistentDataType.STRING, tier);
    }

    public static void setVariant(Monster monster, boolean variant) {
        // The flag is stored as a byte, 1 or 0, under BOSS_VARIANT_KEY.
        monster.getPersistentDataContainer().set(BOSS_VARIANT_KEY, PersistentDataType.BYTE, (byte) (variant ? 1 : 0));
    }

    public static boolean isVariant(Monster monster) {
        Byte value = monster.getPersistentDataContainer().get(BOSS_VARIANT_KEY, PersistentDataType.BYTE);
        // A missing key reads as not a variant.
        return value != null && value == (byte) 1;
    }

    /**
     * Visual-only overlay for Special World Boss spawns.
     * Gameplay/stat attributes stay unchanged; only model size is enlarged once per spawn.
     */
    public static void markSpecialWorldBossVisualOnly(Monster monster) {
        monster.getPersistentDataContainer().set(SPECIAL_WORLD_BOSS_KEY, PersistentDataType.INTEGER, 1);
        applySpecialWorldBossScale(monster);
    }

    private static void applySpecialWorldBossScale(Monster monster) {
        PersistentDataContainer pdc = monster.getPersistentDataContainer();
        if (pdc.has(SPECIAL_WORLD_BOSS_SCALE_APPLIED_KEY, PersistentDataType.BYTE)) {
            return;
        }

        // The flag is set before the attribute lookup, so a monster with no SCALE attribute is
        // still marked and never retried.
        pdc.set(SPECIAL_WORLD_BOSS_SCALE_APPLIED_KEY, PersistentDataType.BYTE, (byte) 1);

        AttributeInstance scaleAttr = monster.getAttribute(Attribute.SCALE);
        if (scaleAttr == null) {
            return;
        }

        double multiplier = switch (monster.getType()) {
            case WARDEN, RAVAGER -> SPECIAL_WORLD_BOSS_SCALE_MULTIPLIER_WARDEN_RAVAGER;
            default -> SPECIAL_WORLD_BOSS_SCALE_MULTIPLIER_DEFAULT;
        };
    
        // The current base value is multiplied, not replaced: a base of 1.0 becomes 2.0, or 1.2
        // for a warden or ravager.
        scaleAttr.setBaseValue(scaleAttr.getBaseValue() * multiplier);
    }

    /**
     * A missing level reads as 1, matching the lowest level rollAndApplyStats writes; missing
     * stats read as 0.
     */
    public static int getLevel(Monster m) { return getInt(m, LEVEL_KEY, 1); }
    public static int getStr(Monster m) { return getInt(m, STR_KEY, 0); }
    public static int getDex(Monster m) { return getInt(m, DEX_KEY, 0); }
    public static int getAgi(Monster m) { return getInt(m, AGI_KEY, 0); }
    public static int getVit(Monster m) { return getInt(m, VIT_KEY, 0); }
    public static int getIntel(Monster m) { return getInt(m, INTEL_KEY, 0); }
    public static int getLuk(Monster m) { return getInt(m, LUK_KEY, 0); }
    public static double getMeleeDmg(Monster m) { return getDouble(m, MELEE_DMG_KEY, 0.0); }
    public static double getLongDmg(Monster m) { return getDouble(m, LONG_DMG_KEY, 0.0); }
    public static double getSplashDmg(Monster m) { return getDouble(m, SPLASH_DMG_KEY, 0.0); }

    public static double territorySkillMultiplier(Monster boss) {
        // Level 1 gives t = 0 and a multiplier of 1.0, level 90 gives 1.5, and level 46 gives t ≈
        // 0.506 and ≈ 1.25. Levels above 90 stay at 1.5.
        double t = Math.min(1.0, Math.max(0.0, (getLevel(boss) - 1) / 89.0));
        return 1.0 + 0.50 * t;
    }
    public static double getCrit(Monster m) { return getDouble(m, CRIT_KEY, 0.0); }
    public static double getCritDmg(Monster m) { return getDouble(m, CRIT_DMG_KEY, 0.0); }
    public static double getCritResist(Monster m) { return getDouble(m, CRIT_RESIST_KEY, 0.0); }
    public static double getHit(Monster m) { return getDouble(m, HIT_KEY, 0.0); }
    public static double getFlee(Monster m) { return getDouble(m, FLEE_KEY, 0.0); }
    /**
     * An untagged monster counts as tier NORMAL.
     */
    public static String getTier(Monster m) { return getString(m, TIER_KEY, "NORMAL"); }

    public static boolean isWorldBossTier(Monster m) {
        // The comparison is exact and case-sensitive, and an untagged monster is never a world
        // boss.
        return "WORLD_BOSS".equals(getTier(m));
    }

    /**
     * Each helper returns the default only when the key is missing; int, double and string values
     * are read with the same types rollAndApplyStats and setTier write.
     */
    private static int getInt(Monster m, NamespacedKey key, int def) {
        PersistentDataContainer pdc = m.getPersistentDataContainer();
        Integer v = pdc.get(key, PersistentDataType.INTEGER);
        return v != null ? v : def;
    }

    private static double getDouble(Monster m, NamespacedKey key, double def) {
        PersistentDataContainer pdc = m.getPersistentDataContainer();
        Double v = pdc.get(key, PersistentDataType.DOUBLE);
        return v != null ? v : def;
    }

    private static String getString(Monster m, NamespacedKey key, String def) {
        PersistentDataContainer pdc = m.getPersistentDataContainer();
        String v = pdc.get(key, PersistentDataType.STRING);
        return v != null ? v : def;
    }
}
