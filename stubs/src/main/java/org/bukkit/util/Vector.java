// Stand-in for the Bukkit API (see README).
package org.bukkit.util;

/**
 * Identity equality here; Bukkit's Vector compares coordinates.
 */
public class Vector {
    protected double x, y, z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public BlockVector toBlockVector() {
        return new BlockVector(x, y, z);
    }
}
