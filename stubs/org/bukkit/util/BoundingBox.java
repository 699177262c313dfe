// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.util;

/** An axis-aligned box given by its two corners (min and max are normalised on construction). */
public class BoundingBox implements Cloneable {
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }

    public double getCenterX() { return minX + (maxX - minX) * 0.5; }
    public double getCenterY() { return minY + (maxY - minY) * 0.5; }
    public double getCenterZ() { return minZ + (maxZ - minZ) * 0.5; }

    /** Grows the box by the given amount on every side (a negative amount shrinks it). */
    public BoundingBox expand(double expansion) {
        double nMinX = minX - expansion;
        double nMinY = minY - expansion;
        double nMinZ = minZ - expansion;
        double nMaxX = maxX + expansion;
        double nMaxY = maxY + expansion;
        double nMaxZ = maxZ + expansion;
        // A shrink past the centre collapses that axis onto its centre.
        if (nMinX > nMaxX) { nMinX = nMaxX = getCenterX(); }
        if (nMinY > nMaxY) { nMinY = nMaxY = getCenterY(); }
        if (nMinZ > nMaxZ) { nMinZ = nMaxZ = getCenterZ(); }
        minX = nMinX; minY = nMinY; minZ = nMinZ;
        maxX = nMaxX; maxY = nMaxY; maxZ = nMaxZ;
        return this;
    }

    /** Whether the point lies inside; the max faces are exclusive. */
    public BoundingBox shift(double x, double y, double z) {
        minX += x; minY += y; minZ += z;
        maxX += x; maxY += y; maxZ += z;
        return this;
    }

    public boolean overlaps(BoundingBox other) {
        return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof BoundingBox o)) return false;
        return Double.compare(minX, o.minX) == 0 && Double.compare(minY, o.minY) == 0
                && Double.compare(minZ, o.minZ) == 0 && Double.compare(maxX, o.maxX) == 0
                && Double.compare(maxY, o.maxY) == 0 && Double.compare(maxZ, o.maxZ) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ
                + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }
}
