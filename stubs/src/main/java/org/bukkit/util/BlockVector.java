// Stand-in for the Bukkit API (see README).
package org.bukkit.util;

public class BlockVector extends Vector {
    public BlockVector(double x, double y, double z) {
        super(x, y, z);
    }
}
