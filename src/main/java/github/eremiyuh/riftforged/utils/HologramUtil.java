/*
 * Shows floating damage text as short-lived TextDisplay entities, either above a hit entity or at
 * a given location. Each public spawn overload picks a random side and a small position jitter,
 * builds the label, and hands off to spawnAt. spawnAt spawns nothing when no player is within 48
 * blocks or the shared ACTIVE count has reached the cap. Otherwise it schedules three tasks: a
 * rise at tick 1, a fall when the rise ends, and removal when the fall ends, with client
 * interpolation doing the motion in between. Crits get larger scale, jitter and arc, and a gold
 * star frame.
 */
package github.eremiyuh.riftforged.utils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Spawns floating damage text with a parabolic arc: each number rises and
 * drifts to the side, then falls back down.
 */
public final class HologramUtil {

    // Rise
    private static final int    RISE_TICKS      = 20;
    /**
     * Per-tick rise, multiplied by the tick count to get the total height: 20 × 0.1 = 2.0 blocks
     * for normal hits, 18 × 0.11 = 1.98 for crits.
     */
    private static final double RISE_DY         = 0.1;

    // Fall, sideways drift and crit overrides
    private static final double RISE_DY_CRIT    = 0.11;
    private static final int    FALL_TICKS      = 25;
    /**
     * Total fall matches total rise (25 × 0.08 = 2.0, 22 × 0.09 = 1.98), so the fall stage ends
     * near the spawn height.
     */
    private static final double FALL_DY         = 0.08;
    private static final double FALL_DY_CRIT    = 0.09;
    private static final int    RISE_TICKS_CRIT  = 18;
    private static final int    FALL_TICKS_CRIT  = 22;
    /**
     * Sideways offset reached at the top of the rise; the fall stage returns x to 0.
     */
    private static final double ARC_WIDTH       = 0.6;
    private static final double ARC_WIDTH_CRIT  = 0.9;

    /**
     * Zero angle makes this the identity rotation, used for both the left and right rotation of
     * every transform.
     */
    private static final AxisAngle4f NO_ROTATION = new AxisAngle4f(0, 0, 1, 0);

    /** Max squared distance from the damage point at which a player will see the hologram (48 blocks). */
    private static final double VIEW_DISTANCE_SQ = 48.0 * 48.0;

    // Cap on holograms alive at once.
    private static final int MAX_ACTIVE_GLOBAL = 150;

    // Per-world overrides of the global cap
    private static final Map<String, Integer> MAX_ACTIVE_PER_WORLD = Map.of();

    /**
     * Shared across all worlds: incremented once per spawned display and decremented only by its
     * removal task.
     */
    private static final AtomicInteger ACTIVE = new AtomicInteger(0);

    private HologramUtil() {}

    public static void spawn(Plugin plugin, Entity entity, String text, int rgb) {
        spawn(plugin, entity, text, rgb, false);
    }

    public static void spawn(Plugin plugin, Entity entity, String text, int rgb, boolean isCrit) {
        if (entity == null || plugin == null) return;
        // Chooses whether the arc drifts toward +x or -x.
        double dir = Math.random() < 0.5 ? 1.0 : -1.0;
        // Spread of ±0.15 blocks, or ±0.3 for crits, so repeated hits do not stack exactly.
        double jx  = (Math.random() - 0.5) * (isCrit ? 0.6 : 0.3);
        double jz  = (Math.random() - 0.5) * (isCrit ? 0.6 : 0.3);
        // Adds to a copy so the entity's own Location is not changed.
        Location loc = entity.getLocation().clone().add(jx, isCrit ? 2.2 : 1.8, jz);
        spawnAt(plugin, loc, entity.getWorld(), buildLabel(text, TextColor.color(rgb), isCrit), isCrit, dir);
    }

    public static void spawn(Plugin plugin, Location location, World world, String text, String hexColor) {
        spawn(plugin, location, world, text, hexColor, false);
    }

    public static void spawn(Plugin plugin, Location location, World world, String text, String hexColor, boolean isCrit) {
        if (plugin == null || location == null || world == null) return;
        // An invalid hex string gives null here, which falls through to the purple default.
        TextColor color = hexColor == null ? null : TextColor.fromHexString(hexColor);
        if (color == null) color = TextColor.color(0xAA00FF);
        double dir = Math.random() < 0.5 ? 1.0 : -1.0;
        double jx  = (Math.random() - 0.5) * (isCrit ? 0.6 : 0.3);
        double jz  = (Math.random() - 0.5) * (isCrit ? 0.6 : 0.3);
        // Starts lower than the entity overload (1.2 or 1.6 instead of 1.8 or 2.2).
        Location spawnLoc = location.clone().add(jx, isCrit ? 1.6 : 1.2, jz);
        spawnAt(plugin, spawnLoc, world, buildLabel(text, color, isCrit), isCrit, dir);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static Component buildLabel(String text, TextColor color, boolean isCrit) {
        // A crit shows the text bold in its own color, between gold stars.
        if (isCrit) {
            TextColor gold = TextColor.color(0xFFD700);
            return Component.text("✦ ").color(gold)
                    .append(Component.text(text).color(color).decorate(TextDecoration.BOLD))
                    .append(Component.text(" ✦").color(gold));
        }
        return Component.text(text).color(color);
    }

    /** True when any player in the world is within view distance of the location. */
    private static boolean hasNearbyPlayer(World world, Location loc) {
        // Compares squared distances against VIEW_DISTANCE_SQ, so no square root is needed.
        for (Player p : world.getPlayers()) {
            if (p.getLocation().distanceSquared(loc) <= VIEW_DISTANCE_SQ) return true;
        }
        return false;
    }

    private static void spawnAt(Plugin plugin, Location spawnLoc, World world,
                                Component label, boolean isCrit, double arcSign) {
        if (!hasNearbyPlayer(world, spawnLoc)) return;

        // Looks up a per-world cap by world name; worlds not listed use 150.
        int cap = MAX_ACTIVE_PER_WORLD.getOrDefault(world.getName(), MAX_ACTIVE_GLOBAL);
        if (ACTIVE.get() >= cap) return;
        // Counted before any task is scheduled, so the removal task's decrement always has a
        // matching increment.
        ACTIVE.incrementAndGet();

        TextDisplay display = (TextDisplay) world.spawnEntity(spawnLoc, EntityType.TEXT_DISPLAY);
        display.text(label);
        display.setBillboard(Display.Billboard.CENTER);
        display.setShadowed(true);
        display.setDefaultBackground(false);
        // No gravity and a zero base translation, so only the transformation moves the text.
        display.setGravity(false);
        display.setInvulnerable(true);
        // Not persistent, so a display is not saved with its chunk.
        display.setPersistent(false);

        float    scale    = isCrit ? 1.5f : 1.0f;
        Vector3f scaleVec = new Vector3f(scale, scale, scale);
        int      riseT    = isCrit ? RISE_TICKS_CRIT  : RISE_TICKS;
        int      fallT    = isCrit ? FALL_TICKS_CRIT  : FALL_TICKS;
        double   riseDy   = riseT * (isCrit ? RISE_DY_CRIT  : RISE_DY);
        double   fallDy   = fallT * (isCrit ? FALL_DY_CRIT  : FALL_DY);
        double   arcW     = isCrit ? ARC_WIDTH_CRIT : ARC_WIDTH;

        // Zero duration places the display at the origin with its scale at once, giving the rise a
        // fixed start.
        display.setInterpolationDelay(0);
        display.setInterpolationDuration(0);
        display.setTransformation(new org.bukkit.util.Transformation(
                new Vector3f(0, 0, 0), NO_ROTATION, scaleVec, NO_ROTATION));

        // One tick after spawning, the display interpolates to (±arcW, riseDy, 0) over riseT
        // ticks, for example (±0.6, 2.0, 0) over 20 ticks for a normal hit.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Skips the stage if the display is already gone.
            if (!display.isValid()) return;
            display.setInterpolationDelay(0);
            display.setInterpolationDuration(riseT);
            display.setTransformation(new org.bukkit.util.Transformation(
                    new Vector3f((float)(arcSign * arcW), (float) riseDy, 0),
                    NO_ROTATION, scaleVec, NO_ROTATION));
        }, 1);

        // Starts when the rise ends (tick 21 for a normal hit, 19 for a crit) and moves x back to
        // 0 and y to riseDy − fallDy, which is 0 for a normal hit.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!display.isValid()) return;
            display.setInterpolationDelay(0);
            display.setInterpolationDuration(fallT);
            display.setTransformation(new org.bukkit.util.Transformation(
                    new Vector3f(0, (float)(riseDy - fallDy), 0),
                    NO_ROTATION, scaleVec, NO_ROTATION));
        }, 1 + riseT);

        // Runs at tick 46 for a normal hit or 41 for a crit. It decrements ACTIVE even when the
        // display is already invalid, keeping the count balanced.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            ACTIVE.decrementAndGet();
            if (display.isValid()) display.remove();
        }, 1 + riseT + fallT);
    }
}
