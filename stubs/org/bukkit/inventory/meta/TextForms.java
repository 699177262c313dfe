// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Converts item text between the legacy section-sign form ("§6§lName") and adventure
 * components, and between components and a plain map form for the object and YAML streams.
 */
final class TextForms {

    private static final char SECTION = '\u00a7';
    private static final String COLOR_CODES = "0123456789abcdef";
    private static final NamedTextColor[] COLORS = {
        NamedTextColor.BLACK, NamedTextColor.DARK_BLUE, NamedTextColor.DARK_GREEN, NamedTextColor.DARK_AQUA,
        NamedTextColor.DARK_RED, NamedTextColor.DARK_PURPLE, NamedTextColor.GOLD, NamedTextColor.GRAY,
        NamedTextColor.DARK_GRAY, NamedTextColor.BLUE, NamedTextColor.GREEN, NamedTextColor.AQUA,
        NamedTextColor.RED, NamedTextColor.LIGHT_PURPLE, NamedTextColor.YELLOW, NamedTextColor.WHITE
    };
    private static final String DECORATION_CODES = "klmno";
    private static final TextDecoration[] DECORATIONS = {
        TextDecoration.OBFUSCATED, TextDecoration.BOLD, TextDecoration.STRIKETHROUGH,
        TextDecoration.UNDERLINED, TextDecoration.ITALIC
    };

    private TextForms() {
    }

    /** Parses legacy text; a single styled run becomes one text component, several become children. */
    static Component fromLegacy(String legacy) {
        List<Component> runs = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        Style style = Style.empty();
        for (int i = 0; i < legacy.length(); i++) {
            char c = legacy.charAt(i);
            if (c == SECTION && i + 1 < legacy.length()) {
                char code = Character.toLowerCase(legacy.charAt(i + 1));
                Style next = null;
                if (code == 'x' && isHexRun(legacy, i)) {
                    StringBuilder hex = new StringBuilder("#");
                    for (int k = 0; k < 6; k++) hex.append(legacy.charAt(i + 3 + 2 * k));
                    next = Style.style(named(TextColor.fromHexString(hex.toString())));
                    i += 13;
                } else if (COLOR_CODES.indexOf(code) >= 0) {
                    next = Style.style(COLORS[COLOR_CODES.indexOf(code)]);
                    i++;
                } else if (DECORATION_CODES.indexOf(code) >= 0) {
                    next = style.decoration(DECORATIONS[DECORATION_CODES.indexOf(code)], true);
                    i++;
                } else if (code == 'r') {
                    next = Style.empty();
                    i++;
                }
                if (next != null) {
                    if (text.length() > 0) {
                        runs.add(Component.text(text.toString(), style));
                        text.setLength(0);
                    }
                    style = next;
                    continue;
                }
            }
            text.append(c);
        }
        if (text.length() > 0 || runs.isEmpty()) runs.add(Component.text(text.toString(), style));
        return runs.size() == 1 ? runs.get(0) : Component.text("").children(runs);
    }

    /** The named colour with the same value when there is one, so comparisons with constants hold. */
    private static TextColor named(TextColor color) {
        if (color == null) return null;
        NamedTextColor named = NamedTextColor.namedColor(color.value());
        return named != null ? named : color;
    }

    private static boolean isHexRun(String s, int i) {
        if (i + 13 >= s.length()) return false;
        for (int k = 0; k < 6; k++) {
            int at = i + 2 + 2 * k;
            if (s.charAt(at) != SECTION || Character.digit(s.charAt(at + 1), 16) < 0) return false;
        }
        return true;
    }

    /** Writes a component as legacy text, emitting codes only where the style changes. */
    static String toLegacy(Component component) {
        StringBuilder out = new StringBuilder();
        Style[] last = {Style.empty()};
        append(component, Style.empty(), out, last);
        return out.toString();
    }

    private static void append(Component component, Style inherited, StringBuilder out, Style[] last) {
        Style style = component.style().merge(inherited, Style.Merge.Strategy.IF_ABSENT_ON_TARGET);
        String content = component instanceof TextComponent text ? text.content()
                : PlainTextComponentSerializer.plainText().serialize(component.children(List.of()));
        if (!content.isEmpty()) {
            if (!sameLegacyStyle(style, last[0])) {
                out.append(codesFor(style));
                last[0] = style;
            }
            out.append(content);
        }
        for (Component child : component.children()) {
            append(child, style, out, last);
        }
    }

    private static boolean sameLegacyStyle(Style a, Style b) {
        if (!java.util.Objects.equals(a.color(), b.color())) return false;
        for (TextDecoration d : DECORATIONS) {
            if ((a.decoration(d) == TextDecoration.State.TRUE) != (b.decoration(d) == TextDecoration.State.TRUE)) {
                return false;
            }
        }
        return true;
    }

    private static String codesFor(Style style) {
        StringBuilder codes = new StringBuilder();
        TextColor color = style.color();
        if (color == null) {
            codes.append(SECTION).append('r');
        } else {
            int named = -1;
            for (int i = 0; i < COLORS.length; i++) {
                if (COLORS[i].value() == color.value()) named = i;
            }
            if (named >= 0) {
                codes.append(SECTION).append(COLOR_CODES.charAt(named));
            } else {
                codes.append(SECTION).append('x');
                for (char h : String.format("%06x", color.value()).toCharArray()) codes.append(SECTION).append(h);
            }
        }
        for (int i = 0; i < DECORATIONS.length; i++) {
            if (style.decoration(DECORATIONS[i]) == TextDecoration.State.TRUE) {
                codes.append(SECTION).append(DECORATION_CODES.charAt(i));
            }
        }
        return codes.toString();
    }

    /** Plain map form: text, optional color "#rrggbb", decoration states, and children under "extra". */
    static Map<String, Object> toMap(Component component) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("text", component instanceof TextComponent text ? text.content()
                : PlainTextComponentSerializer.plainText().serialize(component.children(List.of())));
        if (component.color() != null) map.put("color", component.color().asHexString());
        for (Map.Entry<TextDecoration, TextDecoration.State> e : component.decorations().entrySet()) {
            if (e.getValue() != TextDecoration.State.NOT_SET) {
                map.put(e.getKey().toString(), e.getValue() == TextDecoration.State.TRUE);
            }
        }
        if (!component.children().isEmpty()) {
            List<Object> extra = new ArrayList<>();
            for (Component child : component.children()) extra.add(toMap(child));
            map.put("extra", extra);
        }
        return map;
    }

    static Component fromMap(Object raw) {
        if (!(raw instanceof Map<?, ?> map)) return Component.text(String.valueOf(raw));
        TextComponent.Builder builder = Component.text().content(String.valueOf(map.get("text")));
        if (map.get("color") instanceof String hex) builder.color(named(TextColor.fromHexString(hex)));
        for (TextDecoration d : TextDecoration.values()) {
            if (map.get(d.toString()) instanceof Boolean state) builder.decoration(d, state);
        }
        if (map.get("extra") instanceof List<?> extra) {
            for (Object child : extra) builder.append(fromMap(child));
        }
        return builder.build();
    }
}
