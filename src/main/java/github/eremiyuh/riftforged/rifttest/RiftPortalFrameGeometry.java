package github.eremiyuh.riftforged.rifttest;

import github.eremiyuh.riftforged.structureeventsoverworld.OverworldStructureEventRegistry.FrameBounds;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Axis;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Everything that runs off a frame's raw bounds (FrameBounds — min/max
 * corners, with min == max on the coordinate the frame doesn't span):
 * ambient particles, perimeter/interior cell enumeration and
 * block/location containment checks.
 */
final class RiftPortalFrameGeometry {

    // ----- Ambient particle aura -----

    /** Particle emitted across a frame's plane. */
    private static final Particle AMBIENT_PARTICLE = Particle.PORTAL;

    private RiftPortalFrameGeometry() {
    }

    /**
     * Assumes the bounds describe a flat frame: if minX equals maxX the frame lies in an X plane
     * and spans Z; anything else is treated as spanning X, including a frame one block wide on
     * both.
     */
    static Axis axisOf(FrameBounds b) {
        // a flat frame has min == max on the coordinate it doesn't span.
        return b.minX() == b.maxX() ? Axis.Z : Axis.X;
    }

    /** The varying horizontal coordinate (u) within a frame's plane, plus
     *  the one fixed coordinate perpendicular to the plane — every helper
     *  below needs the same decomposition, keep it in one place. */
    private static int minU(FrameBounds b, Axis axis) {
        return axis == Axis.X ? b.minX() : b.minZ();
    }

    private static int maxU(FrameBounds b, Axis axis) {
        return axis == Axis.X ? b.maxX() : b.maxZ();
    }

    private static int fixedCoord(FrameBounds b, Axis axis) {
        return axis == Axis.X ? b.minZ() : b.minX();
    }

    /**
     * Maps the planar (u, y) pair back to world x/y/z. For axis X, u is x and the fixed coordinate
     * is z; for axis Z they swap.
     */
    private static Location cellAt(World world, FrameBounds b, Axis axis, int u, int y) {
        int fixed = fixedCoord(b, axis);
        return axis == Axis.X
            ? new Location(world, u, y, fixed)
            : new Location(world, fixed, y, u);
    }

    /** Every (u, y) perimeter cell of a frame — the full outer ring. */
    static List<Location> perimeterCells(World world, FrameBounds b) {
        Axis axis = axisOf(b);
        int minU = minU(b, axis);
        int maxU = maxU(b, axis);
        List<Location> cells = new ArrayList<>();
        for (int u = minU; u <= maxU; u++) {
            for (int y = b.minY(); y <= b.maxY(); y++) {
                // Keeps only cells on the outer edge. For example, a 4 wide by 5 tall frame yields
                // 2*4 + 2*3 = 14 cells.
                if (u == minU || u == maxU || y == b.minY() || y == b.maxY()) {
                    cells.add(cellAt(world, b, axis, u, y));
                }
            }
        }
        return cells;
    }

    /**
     * Cells strictly inside the border. A frame only two cells wide or tall yields an empty list,
     * because the loop bounds cross.
     */
    static List<Location> interiorCells(World world, FrameBounds b) {
        Axis axis = axisOf(b);
        int minU = minU(b, axis);
        int maxU = maxU(b, axis);
        List<Location> cells = new ArrayList<>();
        for (int u = minU + 1; u <= maxU - 1; u++) {
            for (int y = b.minY() + 1; y <= b.maxY() - 1; y++) {
                cells.add(cellAt(world, b, axis, u, y));
            }
        }
        return cells;
    }

    /** Whether a given block lies within this frame's bounds, on the
     *  frame's plane (used by RiftPortalFrameListener's block-break
     *  check). */
    static boolean containsBlock(FrameBounds b, Block block) {
        Axis axis = axisOf(b);
        int fixed = fixedCoord(b, axis);
        int blockFixed = axis == Axis.X ? block.getZ() : block.getX();
        // The block has to lie on the frame's plane; without this check, a block one step in front
        // of or behind the frame would match.
        if (blockFixed != fixed) return false;
        int u = axis == Axis.X ? block.getX() : block.getZ();
        return u >= minU(b, axis) && u <= maxU(b, axis)
            && block.getY() >= b.minY() && block.getY() <= b.maxY();
    }

    /** Whether a given location, in the given world, falls strictly inside
     *  this frame's interior. */
    static boolean containsInterior(World world, FrameBounds b, Location loc) {
        // Block coordinates alone are not enough; a location in another world at the same
        // coordinates must not count.
        if (loc.getWorld() == null || !loc.getWorld().equals(world)) return false;
        Axis axis = axisOf(b);
        int fixed = fixedCoord(b, axis);
        int locFixed = axis == Axis.X ? loc.getBlockZ() : loc.getBlockX();
        if (locFixed != fixed) return false;
        int u = axis == Axis.X ? loc.getBlockX() : loc.getBlockZ();
        int minU = minU(b, axis);
        int maxU = maxU(b, axis);
        // The comparisons are strict, so standing on the border itself does not count as being
        // inside.
        return u > minU && u < maxU
            && loc.getBlockY() > b.minY() && loc.getBlockY() < b.maxY();
    }

    /** Particles per emission; every frame is a plane one block thick, so
     *  the spread is the frame's width/height with a small perpendicular
     *  jitter, centered on the frame. */
    private static final int AMBIENT_PARTICLE_COUNT = 12;

    static void spawnAmbientParticles(World world, FrameBounds bounds) {
        Axis axis = axisOf(bounds);
        // Adding 0.5 moves from the block corner to the block center; for example, y 64..68 gives
        // a center of 66.5.
        double centerY = (bounds.minY() + bounds.maxY()) / 2.0 + 0.5;
        // Subtracting 0.5 trims the spread to roughly the interior. The floor of 0.5 keeps small
        // frames from getting a zero or negative offset; for example, height 5 gives (4/2) - 0.5 =
        // 1.5.
        double halfHeight = Math.max(0.5, (bounds.maxY() - bounds.minY()) / 2.0 - 0.5);
        if (axis == Axis.X) {
            double centerX = (bounds.minX() + bounds.maxX()) / 2.0 + 0.5;
            double halfWidth = Math.max(0.5, (bounds.maxX() - bounds.minX()) / 2.0 - 0.5);
            Location center = new Location(world, centerX, centerY, bounds.minZ() + 0.5);
            // spread across the frame's width/height; negligible depth
            // jitter; small speed so particles drift.
            world.spawnParticle(AMBIENT_PARTICLE, center, AMBIENT_PARTICLE_COUNT,
                halfWidth, halfHeight, 0.05, 0.02);
        } else {
            double centerZ = (bounds.minZ() + bounds.maxZ()) / 2.0 + 0.5;
            double halfWidth = Math.max(0.5, (bounds.maxZ() - bounds.minZ()) / 2.0 - 0.5);
            Location center = new Location(world, bounds.minX() + 0.5, centerY, centerZ);
            world.spawnParticle(AMBIENT_PARTICLE, center, AMBIENT_PARTICLE_COUNT,
                0.05, halfHeight, halfWidth, 0.02);
        }
    }
}
