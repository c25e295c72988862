// Stand-in for the Bukkit API (see README).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Not cancellable and without the against-block or item, unlike Bukkit.
 */
public class BlockPlaceEvent extends Event {
    private final Block block;
    private final BlockState replaced;
    private final Player player;

    public BlockPlaceEvent(Block block, BlockState replaced, Player player) {
        this.block = block;
        this.replaced = replaced;
        this.player = player;
    }

    public Block getBlock() {
        return block;
    }

    public BlockState getBlockReplacedState() {
        return replaced;
    }

    public Player getPlayer() {
        return player;
    }
}
