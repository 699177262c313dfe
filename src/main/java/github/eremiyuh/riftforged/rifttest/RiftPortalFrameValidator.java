package github.eremiyuh.riftforged.rifttest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Immediate geometry validation for a right-clicked frame block, called
 * directly from a PlayerInteractEvent handler so the player gets instant
 * feedback.
 */
public final class RiftPortalFrameValidator {

    public enum Axis { X, Z }

    /** A validated frame: {@code axis} is the horizontal axis the frame
     *  spans, {@code fixedCoord} the perpendicular coordinate that holds
     *  constant across the whole frame, {@code minU}/{@code maxU} and
     *  {@code minY}/{@code maxY} the border bounds, and
     *  {@code interiorCells} the (air) cells inside the border. */
    public record FrameShape(Axis axis, int fixedCoord, int minU, int maxU,
                             int minY, int maxY, List<Location> interiorCells) {
    }

    private RiftPortalFrameValidator() {
    }

    /** Returns null if {@code clicked} isn't part of a valid closed
     *  rectangular frame, or a FrameShape describing it if it is —
     *  trying the X axis first, then the Z axis. */
    public static FrameShape validate(Block clicked, Material frameMaterial,
                                      int minInteriorWidth, int minInteriorHeight,
                                      int maxInteriorWidth, int maxInteriorHeight) {
        FrameShape onXAxis = tryAxis(clicked, frameMaterial, Axis.X,
            minInteriorWidth, minInteriorHeight, maxInteriorWidth, maxInteriorHeight);
        if (onXAxis != null) return onXAxis;
        return tryAxis(clicked, frameMaterial, Axis.Z,
            minInteriorWidth, minInteriorHeight, maxInteriorWidth, maxInteriorHeight);
    }

    private static FrameShape tryAxis(Block clicked, Material frameMaterial, Axis axis,
                               int minW, int minH, int maxW, int maxH) {
        World world = clicked.getWorld();
        // the plane's fixed coordinate (perpendicular to the chosen axis);
        // u = the varying horizontal coord within the plane, v = Y.
        int fixedCoord = axis == Axis.X ? clicked.getZ() : clicked.getX();
        int startU = axis == Axis.X ? clicked.getX() : clicked.getZ();
        int startY = clicked.getY();
        // safety valve: if the connected frame-material region grows this
        // large, it can't be a frame within the size limits
        int maxCells = (maxW + 2) * (maxH + 2) * 2;

        Set<Long> border = new HashSet<>();
        Deque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{startU, startY});
        border.add(key(startU, startY));
        int minU = startU, maxU = startU, minY = startY, maxY = startY;

        while (!queue.isEmpty()) {
            // Checked before each poll, so an unbounded connected mass of frame material stops the
            // search early instead of loading many chunks.
            if (border.size() > maxCells) return null;
            int[] cur = queue.poll();
            int u = cur[0], y = cur[1];
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            // Four-neighbour connectivity within the plane only; diagonal or off-plane frame
            // blocks are not joined to the region.
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nu = u + d[0], ny = y + d[1];
                long k = key(nu, ny);
                if (border.contains(k)) continue;
                if (blockAt(world, axis, fixedCoord, nu, ny).getType() == frameMaterial) {
                    border.add(k);
                    queue.add(new int[]{nu, ny});
                }
            }
        }

        int width = maxU - minU + 1;
        int height = maxY - minY + 1;
        int interiorWidth = width - 2;
        int interiorHeight = height - 2;
        if (interiorWidth < minW || interiorWidth > maxW
            || interiorHeight < minH || interiorHeight > maxH) {
            return null;
        }

        // every cell on the bounding rectangle's outer ring must be a
        // frame block.
        for (int u = minU; u <= maxU; u++) {
            // Every cell on the top and bottom rows of the bounding box must be present.
            if (!border.contains(key(u, minY)) || !border.contains(key(u, maxY))) return null;
        }
        for (int y = minY; y <= maxY; y++) {
            if (!border.contains(key(minU, y)) || !border.contains(key(maxU, y))) return null;
        }

        // a rectangular ring has exactly perimeter-count cells, so any extra
        // connected frame block means something protrudes into the interior.
        int expectedPerimeter = 2 * width + 2 * (height - 2);
        if (border.size() != expectedPerimeter) return null;

        List<Location> interior = new ArrayList<>();
        for (int u = minU + 1; u <= maxU - 1; u++) {
            for (int y = minY + 1; y <= maxY - 1; y++) {
                Block b = blockAt(world, axis, fixedCoord, u, y);
                // Any non-air interior cell rejects the frame, so an obstructed interior fails the
                // same way a malformed border does.
                if (!b.getType().isAir()) return null;
                interior.add(b.getLocation());
            }
        }

        return new FrameShape(axis, fixedCoord, minU, maxU, minY, maxY, interior);
    }

    /** Converts planar (u, y) coordinates back to a real world
     *  block, given which horizontal axis {@code u} lies along and the
     *  plane's fixed coordinate. */
    private static Block blockAt(World world, Axis axis, int fixedCoord, int u, int y) {
        return axis == Axis.X
            ? world.getBlockAt(u, y, fixedCoord)
            : world.getBlockAt(fixedCoord, y, u);
    }

    /** packs (u, y) into one long for the flood-fill's visited set. */
    private static long key(int u, int y) {
        // The high 32 bits hold u and the low 32 bits hold y; masking y stops a negative y from
        // sign-extending over u's bits, so each pair gets a distinct key.
        return ((long) u << 32) ^ (y & 0xFFFFFFFFL);
    }
}
