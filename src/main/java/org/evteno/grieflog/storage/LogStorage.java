/*
 * Persists block-change entries to a SQLite file through one shared JDBC connection. Any thread
 * can enqueue into a lock-free queue, and a repeating async timer started by init drains it in one
 * transaction per flush. flush, queryRegion, deleteByIds and purgeOlderThan all synchronize on
 * this instance, so the timer thread and callers never use the connection at once. init must run
 * first, since the connection stays null until then.
 */
package org.evteno.grieflog.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.scheduler.BukkitTask;
import org.evteno.grieflog.GriefLogPlugin;

/**
 * Async SQLite store for block change logs.
 *
 * <p>Block changes are write-queued in memory and flushed to disk in batched
 * transactions on a timer, so the main server thread never blocks on I/O.
 * Rollback lookups query the same connection and pull any pending writes
 * first, so logged changes are always visible to queries.
 */
public final class LogStorage {

    private final GriefLogPlugin plugin;

    /**
     * Null until init; flush returns early while it is null, leaving entries queued.
     */
    private Connection connection;
    private final ConcurrentLinkedQueue<LogEntry> queue = new ConcurrentLinkedQueue<>();
    private BukkitTask flushTask;

    public LogStorage(GriefLogPlugin plugin) {
        this.plugin = plugin;
    }

    /** Open the SQLite database and create tables. Safe to call from onEnable. */
    public void init() throws SQLException {
        File dir = plugin.getDataFolder();
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        File dbFile = new File(dir, "grieflog.db");

        try {
            // Loading the driver class registers it with DriverManager; a missing driver is
            // rethrown as SQLException, so callers handle one exception type.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException ex) {
            throw new SQLException("SQLite JDBC driver not found", ex);
        }

        this.connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

        try (Statement st = connection.createStatement()) {
            // WAL lets reads proceed alongside a write, and synchronous=NORMAL syncs to disk less
            // often than the default FULL.
            st.execute("PRAGMA journal_mode=WAL;");
            st.execute("PRAGMA synchronous=NORMAL;");
            // id is assigned by SQLite on insert, since flush never sets it, replacing the -1
            // placeholder of unsaved entries. player_uuid is nullable, matching the setNull branch
            // in flush.
            st.execute(
                    "CREATE TABLE IF NOT EXISTS block_log (\n"
                            + "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                            + "  ts INTEGER NOT NULL,\n"
                            + "  player_uuid TEXT,\n"
                            + "  cause TEXT NOT NULL,\n"
                            + "  world TEXT NOT NULL,\n"
                            + "  x INTEGER NOT NULL,\n"
                            + "  y INTEGER NOT NULL,\n"
                            + "  z INTEGER NOT NULL,\n"
                            + "  old_state TEXT NOT NULL,\n"
                            + "  new_state TEXT NOT NULL\n"
                            + ");\n"
            );
            // This index leads with world and x, the equality and first range filter of
            // queryRegion; idx_log_ts serves the ts filter of purgeOlderThan.
            st.execute("CREATE INDEX IF NOT EXISTS idx_log_region ON block_log (world, x, z, y, ts);");
            st.execute("CREATE INDEX IF NOT EXISTS idx_log_ts ON block_log (ts);");
        }

        long interval = Math.max(1L, plugin.getConfig().getLong("flush-interval-ticks", 20L));
        this.flushTask = plugin.getServer()
                .getScheduler()
                .runTaskTimerAsynchronously(plugin, this::flush, interval, interval);
    }

    /** Stop the flush timer, write out any remaining queued entries and close the database. */
    public void shutdown() throws SQLException {
        if (flushTask != null) {
            flushTask.cancel();
        }
        // Cancelling does not stop a flush already running, but flush is synchronized, so this
        // final flush waits for it and then writes whatever is left before the connection closes.
        flush();
        if (connection != null && !connection.isClosed()) {
            connection.close();
        }
    }

    /** Queue a block change for asynchronous write. Safe from any thread. */
    public void enqueue(LogEntry entry) {
        // The queue is unbounded and offer does not block, so callers on the main thread never
        // wait for the database.
        queue.offer(entry);
    }

    private synchronized void flush() {
        if (queue.isEmpty() || connection == null) {
            return;
        }
        List<LogEntry> batch = new ArrayList<>();
        LogEntry entry;
        while ((entry = queue.poll()) != null) {
            batch.add(entry);
        }
        if (batch.isEmpty()) {
            return;
        }

        final String sql =
                "INSERT INTO block_log (ts, player_uuid, cause, world, x, y, z, old_state, new_state)\n"
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)\n";
        try {
            // With autocommit off, the whole batch is one transaction, committed only after every
            // insert succeeds.
            connection.setAutoCommit(false);
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (LogEntry e : batch) {
                    ps.setLong(1, e.timestampMillis());
                    if (e.playerUuid() != null) {
                        ps.setString(2, e.playerUuid().toString());
                    } else {
                        ps.setNull(2, java.sql.Types.VARCHAR);
                    }
                    ps.setString(3, e.cause());
                    ps.setString(4, e.world());
                    ps.setInt(5, e.x());
                    ps.setInt(6, e.y());
                    ps.setInt(7, e.z());
                    ps.setString(8, e.oldState());
                    ps.setString(9, e.newState());
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            connection.commit();
        } catch (SQLException ex) {
            plugin.getLogger().warning("Failed to flush log batch: " + ex.getMessage());
            // Re-queue so data is not lost; a later flush will retry.
            try {
                // Rolling back discards any rows inserted before the failure, so re-queuing the
                // batch does not write duplicates.
                connection.rollback();
            } catch (SQLException ignored) {
            }
            // Re-queued entries go behind any enqueued meanwhile and so may get higher ids than
            // newer changes; queryRegion sorts by ts first, so its order still follows time.
            queue.addAll(batch);
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException ignored) {
            }
        }
    }

    /**
     * Fetch all logged changes inside the given box, newest first.
     * The caller must invoke this asynchronously.
     */
    public synchronized List<LogEntry> queryRegion(
            String world,
            int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ,
            long sinceMillis
    ) throws SQLException {
        // The lock is reentrant, so flush can be called here while it is held; entries enqueued
        // before this call become visible to the query unless the flush fails.
        flush();

        final List<LogEntry> result = new ArrayList<>();
        // BETWEEN includes both ends and ts >= includes sinceMillis; for equal timestamps, id DESC
        // puts the later-inserted row first.
        final String sql =
                "SELECT id, ts, player_uuid, cause, world, x, y, z, old_state, new_state\n"
                        + "FROM block_log\n"
                        + "WHERE world = ?\n"
                        + "  AND x BETWEEN ? AND ?\n"
                        + "  AND y BETWEEN ? AND ?\n"
                        + "  AND z BETWEEN ? AND ?\n"
                        + "  AND ts >= ?\n"
                        + "ORDER BY ts DESC, id DESC\n";

        // Placeholders take X, Y and Z as min/max pairs, not the min-then-max order of this
        // method's parameters.
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, world);
            ps.setInt(2, minX);
            ps.setInt(3, maxX);
            ps.setInt(4, minY);
            ps.setInt(5, maxY);
            ps.setInt(6, minZ);
            ps.setInt(7, maxZ);
            ps.setLong(8, sinceMillis);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String uuidStr = rs.getString("player_uuid");
                    UUID uuid = uuidStr != null ? UUID.fromString(uuidStr) : null;
                    result.add(new LogEntry(
                            rs.getLong("id"),
                            rs.getLong("ts"),
                            uuid,
                            rs.getString("cause"),
                            rs.getString("world"),
                            rs.getInt("x"),
                            rs.getInt("y"),
                            rs.getInt("z"),
                            rs.getString("old_state"),
                            rs.getString("new_state")
                    ));
                }
            }
        }
        return result;
    }

    /** Delete entries by id (after a successful rollback). Returns rows deleted. */
    public synchronized int deleteByIds(List<Long> ids) throws SQLException {
        if (ids.isEmpty()) {
            return 0;
        }
        int deleted = 0;
        // Ids go in chunks of 500 so each statement has a bounded number of placeholders; 1200
        // ids, for example, run as three deletes of 500, 500 and 200.
        final int chunk = 500;
        for (int from = 0; from < ids.size(); from += chunk) {
            List<Long> sub = ids.subList(from, Math.min(from + chunk, ids.size()));
            StringBuilder sb = new StringBuilder("DELETE FROM block_log WHERE id IN (");
            for (int i = 0; i < sub.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append('?');
            }
            sb.append(')');
            try (PreparedStatement ps = connection.prepareStatement(sb.toString())) {
                for (int i = 0; i < sub.size(); i++) {
                    ps.setLong(i + 1, sub.get(i));
                }
                // With autocommit on, each chunk commits separately; an exception in a later chunk
                // propagates while earlier chunks stay deleted.
                deleted += ps.executeUpdate();
            }
        }
        return deleted;
    }

    /** Delete entries older than the given timestamp. Returns rows deleted. */
    public synchronized int purgeOlderThan(long cutoffMillis) throws SQLException {
        // The comparison is strict, so entries stamped exactly at the cutoff are kept.
        try (PreparedStatement ps = connection.prepareStatement(
                "DELETE FROM block_log WHERE ts < ?")) {
            ps.setLong(1, cutoffMillis);
            return ps.executeUpdate();
        }
    }
}
