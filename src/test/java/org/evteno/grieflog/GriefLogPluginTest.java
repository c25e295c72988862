/*
 * Checks start-up, shutdown and the rows the block listener produces, by running scripts with
 * StandIn.run and querying grieflog.db with StandIn.sql.
 */
package org.evteno.grieflog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GriefLogPluginTest {

    @Test
    void enablesFromPluginYmlAndDisablesCleanly(@TempDir Path root) throws Exception {
        // A script of just stop prints nothing, yet must leave the default config copied out and
        // an empty block_log table.
        assertEquals("", StandIn.run(root, "stop\n"));
        Path folder = root.resolve("plugins/GriefLog");
        assertTrue(Files.readString(folder.resolve("config.yml")).contains("rollback-batch-size: 250"));
        assertEquals(List.of("0"), StandIn.sql(root, "SELECT count(*) FROM block_log"));
        // The write-ahead log is gone only once the plugin closed the database.
        assertFalse(Files.exists(folder.resolve("grieflog.db-wal")));
    }

    @Test
    void logsBreakPlaceAndExplosion(@TempDir Path root) throws Exception {
        StandIn.run(root, """
                alex at world 0 64 0
                alex break 1 63 1
                alex place 1 63 1 minecraft:glass
                explode world 5 63 5 0
                """);
        // player_uuid IS NOT NULL gives 1 for the player's changes and 0 for the explosion; radius
        // 0 covers only 5 63 5, which is stone because it lies below y 64.
        assertEquals(List.of(
                "break|1|world|1|63|1|minecraft:stone|minecraft:air",
                "place|1|world|1|63|1|minecraft:air|minecraft:glass",
                "explosion|0|world|5|63|5|minecraft:stone|minecraft:air"),
                StandIn.sql(root, "SELECT concat_ws('|', cause, player_uuid IS NOT NULL, world, x, y, z,"
                        + " old_state, new_state) FROM block_log ORDER BY id"));
    }
}
