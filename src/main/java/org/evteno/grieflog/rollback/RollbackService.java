/*
 * Reverts logged block changes inside a player's selection. The selection and config are read on
 * the calling thread, and LogStorage is queried on an async task. Each entry's old state is then
 * applied from a repeating main-thread task, up to the configured batch size per tick. When every
 * entry has been visited, an async task optionally deletes the restored ids, then reports the
 * count back on the main thread through notify, which drops messages for players who went offline.
 */
package org.evteno.grieflog.rollback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;
import org.evteno.grieflog.GriefLogPlugin;
import org.evteno.grieflog.selection.Selection;
import org.evteno.grieflog.storage.LogEntry;
import org.evteno.grieflog.storage.LogStorage;
import org.evteno.grieflog.util.RegionUtil;

/** Rolls back logged changes inside a drawn region, without blocking the main thread. */
public final class RollbackService {

    private final GriefLogPlugin plugin;
    private final LogStorage storage;

    public RollbackService(GriefLogPlugin plugin, LogStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * Fetch changes in the selection since {@code sinceMillis}, then revert
     * them on the main thread in small, time-sliced batches.
     */
    public void runRollback(Player player, Selection selection, long sinceMillis) {
        UUID playerId = player.getUniqueId();
        World world = selection.world();
        if (world == null) {
            player.sendMessage(ChatColor.RED + "Selection has no world. Re-select.");
            return;
        }

        // Query bounds: prism (AABB of corners) by default, or full world height
        // (X/Z only) for a polygon of three or more corners.
        List<Vector> points = new ArrayList<>(selection.points());
        // points is a copy, not the live corner list, so the async polygon filter uses the corners
        // as they were at the start even if the player re-selects. box holds min X, Y, Z then max
        // X, Y, Z, in the order passed to queryRegion.
        int[] box = RegionUtil.boundingBox(points);
        boolean polygon = points.size() >= 3;
        if (polygon) {
            // Overriding indexes 1 and 4 widens only Y. getMaxHeight is exclusive, so a world
            // spanning -64 to 320 is queried from -64 to 319.
            box[1] = world.getMinHeight();
            box[4] = world.getMaxHeight() - 1;
        }

        String worldName = world.getName();
        boolean deleteOnRollback = plugin.getConfig().getBoolean("delete-on-rollback", true);
        // Clamping to at least 1 makes each tick take at least one entry; a configured 0 or
        // negative size becomes 1.
        int batchSize = Math.max(1,
                plugin.getConfig().getInt("rollback-batch-size", 250));

        // All database access happens off the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            final List<LogEntry> entries;
            try {
                entries = storage.queryRegion(worldName,
                        box[0], box[1], box[2], box[3], box[4], box[5], sinceMillis);
            } catch (Exception ex) {
                plugin.getLogger().warning("Rollback query failed: " + ex.getMessage());
                Bukkit.getScheduler().runTask(plugin,
                        () -> notify(playerId, ChatColor.RED + "Rollback failed: " + ex.getMessage()));
                return;
            }

            // Filter to the polygon footprint. entries arrive newest-first, so
            // applying in order leaves the oldest old_state = original state.
            if (polygon) {
                // The box query returns every entry in the polygon's bounding rectangle; this
                // keeps only those whose X/Z lies inside the polygon, at any height.
                entries.removeIf(e -> !RegionUtil.pointInPolygonXZ(e.x(), e.z(), points));
            }

            if (entries.isEmpty()) {
                Bukkit.getScheduler().runTask(plugin,
                        () -> notify(playerId, ChatColor.YELLOW + "No logged changes to roll back."));
                return;
            }

            final int total = entries.size();
            Bukkit.getScheduler().runTask(plugin,
                    () -> notify(playerId, ChatColor.GOLD + "Rolling back "
                            + ChatColor.YELLOW + total + ChatColor.GOLD + " block change(s)..."));

            // Revert on the main thread, one batch per tick to avoid lag.
            final Iterator<LogEntry> it = entries.iterator();
            // Only entries whose block was actually set are recorded here, so entries skipped for
            // bad data or an unloaded world stay in the log.
            final List<Long> appliedIds = new ArrayList<>(total);

            // Starts one tick later and repeats every tick. For example, 600 entries with batch
            // size 250 are applied over three ticks as 250, 250 and 100, with the iterator and
            // counters carried across ticks.
            new BukkitRunnable() {
                int applied = 0;

                @Override
                public void run() {
                    int processed = 0;
                    while (processed < batchSize && it.hasNext()) {
                        LogEntry entry = it.next();
                        try {
                            BlockData data = Bukkit.createBlockData(entry.oldState());
                            World w = Bukkit.getWorld(entry.world());
                            // The world is resolved by its stored name; if it is not loaded, the
                            // entry is skipped and its id is not recorded.
                            if (w == null) continue;
                            Block block = w.getBlockAt(entry.x(), entry.y(), entry.z());
                            // With physics off, restoring one block triggers no updates in its
                            // neighbours, which may still be waiting further down the list.
                            block.setBlockData(data, false);
                            appliedIds.add(entry.id());
                            applied++;
                        } catch (IllegalArgumentException badData) {
                            // Unknown/invalid stored state — skip, keep rolling back.
                            plugin.getLogger().warning(
                                    "Skipping entry " + entry.id() + " — invalid block data: "
                                            + entry.oldState());
                        }
                        processed++;
                    }

                    // The check follows the batch, so the last partial batch is applied before the
                    // timer is cancelled.
                    if (!it.hasNext()) {
                        cancel();
                        final int finalApplied = applied;
                        // Persist removal of the entries we actually rolled back.
                        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                            // With delete-on-rollback false, the restored entries stay logged and
                            // could be rolled back again.
                            if (deleteOnRollback) {
                                try {
                                    storage.deleteByIds(appliedIds);
                                } catch (Exception ex) {
                                    plugin.getLogger().warning(
                                            "Failed to delete rolled-back entries: " + ex.getMessage());
                                }
                            }
                            Bukkit.getScheduler().runTask(plugin,
                                    () -> RollbackService.this.notify(playerId, ChatColor.GREEN + "Rollback complete. "
                                            + "Restored " + ChatColor.YELLOW + finalApplied
                                            + ChatColor.GREEN + " block(s)."));
                        });
                    }
                }
            }.runTaskTimer(plugin, 1L, 1L);
        });
    }

    private void notify(UUID uuid, String message) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && player.isOnline()) {
            player.sendMessage(message);
        }
    }
}
