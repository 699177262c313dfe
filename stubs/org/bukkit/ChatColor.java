// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

import java.util.regex.Pattern;

/** Legacy section-sign formatting codes; toString() gives the two-character code, e.g. "§c". */
public enum ChatColor {
    DARK_GREEN('2'),
    DARK_AQUA('3'),
    DARK_RED('4'),
    DARK_PURPLE('5'),
    GOLD('6'),
    GRAY('7'),
    DARK_GRAY('8'),
    BLUE('9'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    LIGHT_PURPLE('d'),
    YELLOW('e'),
    WHITE('f'),
    BOLD('l');

    public static final char COLOR_CHAR = '\u00A7';

    /** Any legacy code, including ones this project never names. */
    private static final Pattern STRIP_COLOR_PATTERN = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");

    private final String code;

    ChatColor(char code) {
        this.code = new String(new char[] {COLOR_CHAR, code});
    }

    @Override
    public String toString() {
        return code;
    }

    /** The text without any formatting codes; null stays null. */
    public static String stripColor(String input) {
        if (input == null) return null;
        return STRIP_COLOR_PATTERN.matcher(input).replaceAll("");
    }
}
