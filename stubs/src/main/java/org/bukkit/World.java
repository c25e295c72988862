// Stand-in for the Bukkit API (see README).
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    String getName();

    int getMinHeight();

    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);
}
