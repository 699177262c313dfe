package github.eremiyuh.riftforged.playerrpg;

import java.text.DecimalFormat;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.Material;

/**
 * The typed, per-level secondary stats carried by gear and enchantment stones. Each stat has a
 * per-level value, a display unit, a colour and the material of its stone; {@link #random} picks
 * one with equal chance per stat.
 *
 * <p>Stored on the item as a {@code <Lv N> <Stat Name>: value<unit>} lore line, which the
 * {@code match*} helpers below read back.
 */
public enum RollableStat {

    /**
     * Per-level values are multiplied by the level in valueAtLevel; a level 10 Crit Chance line
     * holds 0.1, shown as "10%".
     */
    CRIT_CHANCE("Crit Chance", 0.01, Unit.FRACTION_PERCENT, ChatColor.RED, Material.ECHO_SHARD),
    CRIT_DAMAGE("Crit Damage", 0.24, Unit.FLAT, ChatColor.DARK_RED, Material.GHAST_TEAR),
    MELEE_DAMAGE("Melee Damage", 0.3, Unit.FLAT, ChatColor.GOLD, Material.MAGMA_CREAM),
    RANGED_DAMAGE("Ranged Damage", 0.3, Unit.FLAT, ChatColor.YELLOW, Material.PHANTOM_MEMBRANE),
    SPLASH_DAMAGE("Splash Damage", 0.3, Unit.FLAT, ChatColor.LIGHT_PURPLE, Material.FERMENTED_SPIDER_EYE),
    ATTACK_SPEED("Attack Speed", 0.0025, Unit.FRACTION_PERCENT, ChatColor.DARK_PURPLE, Material.RABBIT_FOOT),
    LIFESTEAL("Lifesteal", 0.02, Unit.FRACTION_PERCENT, ChatColor.DARK_GREEN, Material.GLISTERING_MELON_SLICE),
    HIT_RATE("Hit Rate", 0.3, Unit.FLAT, ChatColor.BLUE, Material.SPIDER_EYE),
    FLEE("Flee", 0.03, Unit.FLAT, ChatColor.DARK_GRAY, Material.RABBIT_HIDE),
    DAMAGE_REDUCTION("Damage Reduction", 0.02, Unit.FLAT, ChatColor.WHITE, Material.TURTLE_SCUTE),
    MAX_HEALTH("Max Health", 0.5, Unit.FLAT, ChatColor.GRAY, Material.HEART_OF_THE_SEA);

    /**
     * FLAT prints the raw value, FRACTION_PERCENT multiplies by 100 and appends "%".
     */
    public enum Unit { FLAT, FRACTION_PERCENT }

    /**
     * At most four decimals with no trailing zeros, so 0.0025 prints as "0.0025" and 0.3 * 3
     * prints as "0.9".
     */
    private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("#.####");

    private final String displayName;
    private final double perLevelValue;
    private final Unit unit;
    private final ChatColor color;
    private final Material stoneMaterial;

    RollableStat(String displayName, double perLevelValue, Unit unit, ChatColor color, Material stoneMaterial) {
        this.displayName = displayName;
        this.perLevelValue = perLevelValue;
        this.unit = unit;
        this.color = color;
        this.stoneMaterial = stoneMaterial;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Lore parsing matches on this prefix, so renaming a stat makes lines already on items
     * unreadable.
     */
    public String lorePrefix() {
        return displayName + ": ";
    }

    public double perLevelValue() {
        return perLevelValue;
    }

    public double valueAtLevel(int level) {
        return perLevelValue * level;
    }

    public ChatColor color() {
        return color;
    }

    public Material stoneMaterial() {
        return stoneMaterial;
    }

    /**
     * The model id of this stat's enchantment stone, derived straight from {@link #name()} —
     * every stat has its own model.
     */
    public String stoneModelId() {
        // Renaming an enum constant changes the model id, for example ECHO_SHARD-backed
        // CRIT_CHANCE gives "enchant_stone_crit_chance".
        return "enchant_stone_" + name().toLowerCase();
    }

    public String formatValue(double value) {
        // The switch covers every Unit, so adding a unit without a case here will not compile.
        return switch (unit) {
            case FLAT -> VALUE_FORMAT.format(value);
            case FRACTION_PERCENT -> VALUE_FORMAT.format(value * 100.0) + "%";
        };
    }

    public static RollableStat random(Random random) {
        RollableStat[] all = values();
        // Uniform over declaration order; adding a constant lowers every other stat's chance.
        return all[random.nextInt(all.length)];
    }

    /** A single integrated lore line: which stat, at what level. {@link #value()} derives from both. */
    public record Line(RollableStat stat, int level) {
        public double value() {
            return stat.valueAtLevel(level);
        }
    }

    /** Section-sign or ampersand colour/format codes, stripped before any lore parsing. */
    private static final Pattern COLOR_CODE = Pattern.compile("[§&][0-9a-fk-orA-FK-OR]");
    /**
     * Anchored at the line start and consumes the trailing space, so the stat name must follow
     * directly.
     */
    private static final Pattern LEVEL_TAG = Pattern.compile("^<Lv (\\d+)> ");
    /** Matches a socket lore line: 2-space indent, a bullet, a stat display name, then a level. */
    private static final Pattern SOCKET_LINE = Pattern.compile("^  ● (.+?) \\(Lv (\\d+)\\): ");

    /** Strips colour codes and any leading {@code <Lv N>} tag, then reports which stat (if any) this line belongs to. */
    public static RollableStat matchLorePrefix(String rawLoreLine) {
        if (rawLoreLine == null) {
            return null;
        }
        // Colour codes go first so a coloured "<Lv N>" tag is still found at the start.
        String stripped = COLOR_CODE.matcher(rawLoreLine).replaceAll("");
        // The level tag is optional here: tagged and untagged lines both match.
        stripped = LEVEL_TAG.matcher(stripped).replaceFirst("");
        // First prefix match wins; no current display name is a prefix of another, which keeps
        // this unambiguous.
        for (RollableStat stat : values()) {
            if (stripped.startsWith(stat.lorePrefix())) {
                return stat;
            }
        }
        return null;
    }

    /**
     * Like {@link #matchLorePrefix} but also extracts the line's level. Colour codes are stripped
     * first, so a line may carry colour codes before its {@code <Lv N>} tag; a line without the tag
     * yields {@code null}.
     */
    public static Line matchLoreLineLevel(String rawLoreLine) {
        if (rawLoreLine == null) {
            return null;
        }
        String stripped = COLOR_CODE.matcher(rawLoreLine).replaceAll("");
        Matcher tag = LEVEL_TAG.matcher(stripped);
        // With the "^" anchor a find already means start 0; the check keeps the rule explicit.
        if (!tag.find() || tag.start() != 0) {
            return null;
        }
        int level;
        // The digits can exceed int range, in which case the line is treated as unmatched rather
        // than throwing.
        try {
            level = Integer.parseInt(tag.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
        String rest = stripped.substring(tag.end());
        for (RollableStat stat : values()) {
            if (rest.startsWith(stat.lorePrefix())) {
                return new Line(stat, level);
            }
        }
        return null;
    }

    /**
     * Parses a socket lore line ({@code   ● <stat name> (Lv N): ...} — two-space indent, bullet,
     * stat display name, level) into its {@link Line}. The stat is matched by exact
     * {@link #displayName()}, which is unique across all stats.
     */
    public static Line matchSocketLoreLine(String rawLoreLine) {
        if (rawLoreLine == null) {
            return null;
        }
        String stripped = COLOR_CODE.matcher(rawLoreLine).replaceAll("");
        // Group 1 is lazy, so the name stops at the first " (Lv " that is followed by digits and
        // "): ".
        Matcher m = SOCKET_LINE.matcher(stripped);
        if (!m.find() || m.start() != 0) {
            return null;
        }
        String displayName = m.group(1);
        int level;
        try {
            level = Integer.parseInt(m.group(2));
        } catch (NumberFormatException ignored) {
            return null;
        }
        for (RollableStat stat : values()) {
            // Exact match, unlike the prefix checks above; a trailing space or different case
            // yields null.
            if (stat.displayName().equals(displayName)) {
                return new Line(stat, level);
            }
        }
        return null;
    }
}
