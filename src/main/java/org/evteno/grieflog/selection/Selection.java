package org.evteno.grieflog.selection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * A region selection of up to four block-aligned corners in a single world.
 * Points can be placed incrementally 1→4.
 */
public final class Selection {

    /** Max corners in a polygonal selection. */
    public static final int MAX_POINTS = 4;

    /**
     * Null until the first corner is set, and again after clear().
     */
    private World world;
    /**
     * Never holds more than MAX_POINTS corners.
     */
    private final List<Vector> points = new ArrayList<>(MAX_POINTS);

    public int size() {
        return points.size();
    }

    /** Unmodifiable view of the corners (block-aligned XYZ). */
    public List<Vector> points() {
        return Collections.unmodifiableList(points);
    }

    public World world() {
        return world;
    }

    public void clear() {
        world = null;
        points.clear();
    }

    /**
     * Set corner point {@code n} (1-based). An index of an existing corner
     * overwrites that corner; any other index appends the next corner, or
     * overwrites the 4th corner once all four are set. Clears the selection
     * if the world changed. Returns the corner index actually used.
     */
    public int setPoint(int n, Location location) {
        if (location == null || location.getWorld() == null) {
            throw new IllegalArgumentException("location must have a world");
        }
        // Corners from another world are discarded, so all stored corners share one world.
        if (world != null && !world.equals(location.getWorld())) {
            clear();
        }
        world = location.getWorld();
        Vector block = location.toVector().toBlockVector();
        int index = n;
        // Out-of-range indexes are remapped. With 2 corners, n=0 or n=9 becomes 3 and appends.
        // With 4 corners, min(4, 3)+1 = 4, overwriting the last one.
        if (index < 1 || index > points.size()) {
            index = Math.min(points.size(), MAX_POINTS - 1) + 1;
            if (points.size() >= MAX_POINTS) {
                index = MAX_POINTS;
            }
        }
        if (index <= points.size()) {
            points.set(index - 1, block);
        } else {
            points.add(block);
        }
        return index;
    }

    /** Append to the next free corner slot (1 → 4). */
    public int addPoint(Location location) {
        // With four corners set, size+1 is 5, which setPoint maps to overwriting corner 4.
        return setPoint(points.size() + 1, location);
    }
}
