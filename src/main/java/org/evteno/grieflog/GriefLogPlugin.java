/*
 * Starts and stops the plugin. On enable it writes the default config, opens the log storage, and
 * gives one shared storage and one shared selection manager to the block listener and the
 * /grieflog executor. On disable it closes the storage.
 */
package org.evteno.grieflog;

import java.sql.SQLException;

import org.bukkit.plugin.java.JavaPlugin;
import org.evteno.grieflog.command.GriefLogCommand;
import org.evteno.grieflog.listener.BlockLogListener;
import org.evteno.grieflog.rollback.RollbackService;
import org.evteno.grieflog.selection.SelectionManager;
import org.evteno.grieflog.storage.LogStorage;

/** Logs block changes to SQLite and rolls them back inside a selected region. */
public final class GriefLogPlugin extends JavaPlugin {

    private LogStorage storage;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        storage = new LogStorage(this);
        // Opening comes before any listener is registered, so no block event reaches unopened
        // storage; a failure is rethrown unchecked and ends onEnable before anything is
        // registered.
        try {
            storage.init();
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not open the log database", ex);
        }
        SelectionManager selections = new SelectionManager();
        RollbackService rollback = new RollbackService(this, storage);
        getServer().getPluginManager().registerEvents(new BlockLogListener(storage, selections), this);
        getCommand("grieflog").setExecutor(new GriefLogCommand(this, storage, selections, rollback));
    }

    @Override
    public void onDisable() {
        try {
            storage.shutdown();
        } catch (SQLException ex) {
            getLogger().warning("Failed to close the log database: " + ex.getMessage());
        }
    }
}
