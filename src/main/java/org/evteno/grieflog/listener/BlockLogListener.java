/*
 * Records each break, place and explosion as a LogEntry and passes it to the storage queue. Each
 * entry holds the time, cause, player, world, block coordinates, and old and new block-data
 * strings. When a player quits, their selection is removed from the manager the command also uses.
 */
package org.evteno.grieflog.listener;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.evteno.grieflog.selection.SelectionManager;
import org.evteno.grieflog.storage.LogEntry;
import org.evteno.grieflog.storage.LogStorage;

/** Queues every block change for the log, and drops a player's selection when they leave. */
public final class BlockLogListener implements Listener {

    private static final String AIR = "minecraft:air";

    private final LogStorage storage;
    private final SelectionManager selections;

    public BlockLogListener(LogStorage storage, SelectionManager selections) {
        this.storage = storage;
        this.selections = selections;
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        // Read while the broken block still stands, so the old state is what was destroyed, e.g.
        // minecraft:stone.
        log(event.getPlayer().getUniqueId(), "break", block, block.getBlockData().getAsString(), AIR);
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlock();
        // The block already holds the new data, so the old side comes from the replaced state,
        // e.g. air then glass.
        log(event.getPlayer().getUniqueId(), "place", block,
                event.getBlockReplacedState().getBlockData().getAsString(), block.getBlockData().getAsString());
    }

    @EventHandler
    public void onExplode(EntityExplodeEvent event) {
        for (Block block : event.blockList()) {
            // Explosions have no player, so the UUID is null; each destroyed block gets its own
            // entry.
            log(null, "explosion", block, block.getBlockData().getAsString(), AIR);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        selections.remove(event.getPlayer().getUniqueId());
    }

    private void log(UUID playerUuid, String cause, Block block, String oldState, String newState) {
        storage.enqueue(LogEntry.create(System.currentTimeMillis(), playerUuid, cause,
                block.getWorld().getName(), block.getX(), block.getY(), block.getZ(), oldState, newState));
    }
}
