package org.evteno.grieflog.util;

import java.util.List;

import org.bukkit.util.Vector;

/** Block-coordinate geometry of a selection's corners. */
public final class RegionUtil {

    private RegionUtil() {
    }

    /** {minX, minY, minZ, maxX, maxY, maxZ} of the corners' block coordinates. */
    public static int[] boundingBox(List<Vector> points) {
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (Vector point : points) {
            int[] block = {point.getBlockX(), point.getBlockY(), point.getBlockZ()};
            for (int i = 0; i < 3; i++) {
                box[i] = Math.min(box[i], block[i]);
                box[i + 3] = Math.max(box[i + 3], block[i]);
            }
        }
        return box;
    }

    /**
     * Whether the column (x, z) lies in the X/Z polygon through the corners, in their order.
     * Columns on an edge or a corner count as inside.
     */
    public static boolean pointInPolygonXZ(int x, int z, List<Vector> points) {
        boolean inside = false;
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            long xi = points.get(i).getBlockX(), zi = points.get(i).getBlockZ();
            long xj = points.get(j).getBlockX(), zj = points.get(j).getBlockZ();
            boolean onLine = (xj - xi) * (z - zi) == (zj - zi) * (x - xi);
            if (onLine && Math.min(xi, xj) <= x && x <= Math.max(xi, xj)
                    && Math.min(zi, zj) <= z && z <= Math.max(zi, zj)) {
                return true;
            }
            // Even-odd rule: count the edges that a ray towards +X crosses.
            if ((zi > z) != (zj > z) && x < xi + (double) (xj - xi) * (z - zi) / (zj - zi)) {
                inside = !inside;
            }
        }
        return inside;
    }
}
