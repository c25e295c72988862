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
        assertEquals("", StandIn.run(root, "stop\n"));
        Path folder = root.resolve("plugins/GriefLog");
        assertTrue(Files.readString(folder.resolve("config.yml")).contains("rollback-batch-size: 250"));
        assertEquals(List.of("0"), StandIn.sql(root, "SELECT count(*) FROM block_log"));
        // The write-ahead log is gone only once the plugin closed the database.
        assertFalse(Files.exists(folder.resolve("grieflog.db-wal")));
    }
}
