// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

/** Particle types; some need a data object when spawned (see the nested option classes). */
public enum Particle {
    ANGRY_VILLAGER,
    BLOCK,
    BLOCK_CRUMBLE,
    BLOCK_MARKER,
    CLOUD,
    CRIMSON_SPORE,
    CRIT,
    DRAGON_BREATH,
    DUST,
    DUST_COLOR_TRANSITION,
    DUST_PILLAR,
    EFFECT,
    ELECTRIC_SPARK,
    ENCHANT,
    ENCHANTED_HIT,
    END_ROD,
    ENTITY_EFFECT,
    EXPLOSION,
    FALLING_DUST,
    FIREWORK,
    FLAME,
    FLASH,
    GLOW,
    HAPPY_VILLAGER,
    HEART,
    INSTANT_EFFECT,
    ITEM,
    LARGE_SMOKE,
    LAVA,
    POOF,
    PORTAL,
    REVERSE_PORTAL,
    SCRAPE,
    SCULK_CHARGE,
    SCULK_SOUL,
    SHRIEK,
    SMOKE,
    SNEEZE,
    SNOWFLAKE,
    SONIC_BOOM,
    SOUL,
    SOUL_FIRE_FLAME,
    SPLASH,
    SPORE_BLOSSOM_AIR,
    SQUID_INK,
    SWEEP_ATTACK,
    TINTED_LEAVES,
    TOTEM_OF_UNDYING,
    TRAIL,
    VIBRATION,
    WAX_ON,
    WITCH;

    /** Colour and size for {@link #DUST}. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) {
                throw new IllegalArgumentException("Color cannot be null");
            }
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }

    /** Start colour, end colour and size for {@link #DUST_COLOR_TRANSITION}. */
    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            if (toColor == null) {
                throw new IllegalArgumentException("Color cannot be null");
            }
            this.toColor = toColor;
        }
    }

    /** Colour and power for {@link #EFFECT} and {@link #INSTANT_EFFECT}. */
    public static class Spell {
        private final Color color;
        private final float power;

        public Spell(Color color, float power) {
            if (color == null) {
                throw new IllegalArgumentException("Color cannot be null");
            }
            this.color = color;
            this.power = power;
        }
    }
}
