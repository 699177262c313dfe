// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

/** An opaque RGB colour (each channel 0-255). */
public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color BLUE = fromRGB(0x0000FF);

    /**
     * Bukkit's Color also stores an alpha channel. This stub keeps only red, green and blue, so
     * every colour it builds is opaque.
     */
    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        checkChannel("red", red);
        checkChannel("green", green);
        checkChannel("blue", blue);
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    private static void checkChannel(String name, int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(name + " is not between 0-255: " + value);
        }
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red, green, blue);
    }

    /** From a 0xRRGGBB integer; bits above the low 24 are rejected. */
    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) {
            throw new IllegalArgumentException("Extraneous data in: " + Integer.toHexString(rgb));
        }
        return new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Color c && c.red == red && c.green == green && c.blue == blue;
    }

    @Override
    public int hashCode() {
        return (red << 16) | (green << 8) | blue;
    }

    @Override
    public String toString() {
        return "Color:[rgb0x" + String.format("%06X", hashCode()) + "]";
    }
}
