// Stand-in for the Bukkit API (see README).
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    BlockData createBlockData(String data);

    World getWorld(String name);

    Player getPlayer(UUID id);
}
