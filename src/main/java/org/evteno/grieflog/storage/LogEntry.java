package org.evteno.grieflog.storage;

import java.util.UUID;

/** A single logged block change. */
public record LogEntry(
        long id,
        long timestampMillis,
        UUID playerUuid,
        String cause,
        String world,
        int x,
        int y,
        int z,
        String oldState,
        String newState
) {
    /** Create an entry not yet stored; its id is -1 until the DB assigns the real one. */
    public static LogEntry create(
            long timestampMillis,
            UUID playerUuid,
            String cause,
            String world,
            int x,
            int y,
            int z,
            String oldState,
            String newState
    ) {
        // flush() ignores the id and the database assigns one. Only entries read back by
        // queryRegion carry ids usable by deleteByIds.
        return new LogEntry(-1L, timestampMillis, playerUuid, cause, world, x, y, z, oldState, newState);
    }
}
