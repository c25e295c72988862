/*
 * Drives the plugin with console scripts through StandIn.run and compares the printed replies,
 * block states and log rows. A script line is a player action, a console command, a block query or
 * a wait of that many ticks; the waits give scheduled tasks time to run.
 */
package org.evteno.grieflog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GriefLogCommandTest {

    /**
     * Corners (0,60,0) and (4,66,4); the rollback test shows this covers x and z from 0 to 4 and y
     * from 60 to 66.
     */
    private static final String BOX = """
            alex at world 0 60 0
            alex /gl pos
            alex at world 4 66 4
            alex /gl pos
            """;

    @Test
    void selectsCornersAndAnswersMisuse(@TempDir Path root) throws Exception {
        // After quit, the next pos is corner 1 again, so leaving dropped the selection. The
        // console gets the usage for a purge with no time and a refusal for pos.
        assertEquals("""
                [alex] Corner 1 set at 0, 60, 0.
                [alex] Corner 2 set at 4, 66, 4.
                [alex] Corner 1 set at 4, 66, 4.
                [alex] Not a corner number: x
                [alex] Selection cleared.
                [alex] Corner 1 set at 4, 66, 4.
                [alex] Corner 1 set at 0, 60, 0.
                [alex] /gl pos [n] | clear | rollback <time> | purge <time> (time as 30s, 10m, 2h, 7d)
                [console] /gl pos [n] | clear | rollback <time> | purge <time> (time as 30s, 10m, 2h, 7d)
                [console] Only players can use /gl pos.
                """, StandIn.run(root, BOX + """
                alex /gl pos 1
                alex /gl pos x
                alex /gl clear
                alex /gl pos
                alex quit
                alex at world 0 60 0
                alex /gl pos
                alex /gl rollback 5x
                /gl purge
                /gl pos
                wait 20
                """));
    }

    @Test
    void rollsBackTheChangesInTheBoxSinceTheTimeOnce(@TempDir Path root) throws Exception {
        // Only changes inside the box and after the 1s cut-off count: 1 63 1 is 30 ticks too old,
        // 5 63 4 has x 5, and 1 67 1 has y 67. The second rollback finds nothing left to undo.
        assertTrue(StandIn.run(root, BOX + """
                alex break 1 63 1
                wait 30
                alex break 2 63 2
                alex place 4 66 4 minecraft:glass
                alex break 5 63 4
                alex place 1 67 1 minecraft:glass
                alex /gl rollback 1s
                wait 20
                alex /gl rollback 1s
                wait 20
                block world 1 63 1
                block world 2 63 2
                block world 4 66 4
                block world 5 63 4
                block world 1 67 1
                """).endsWith("""
                [alex] Rolling back 2 block change(s)...
                [alex] Rollback complete. Restored 2 block(s).
                [alex] No logged changes to roll back.
                world 1 63 1 = minecraft:air
                world 2 63 2 = minecraft:stone
                world 4 66 4 = minecraft:air
                world 5 63 4 = minecraft:air
                world 1 67 1 = minecraft:glass
                """));
    }

    @Test
    void rollsBackATriangleAtAnyHeight(@TempDir Path root) throws Exception {
        // A triangle with legs of 10 on x and z. 9 63 9 lies outside (9 + 9 > 10), 5 63 5 sits on
        // the long edge and counts, and y -60 and y 300 are undone although every corner is at y
        // 70.
        assertTrue(StandIn.run(root, """
                alex at world 0 70 0
                alex /gl pos
                alex at world 10 70 0
                alex /gl pos
                alex at world 0 70 10
                alex /gl pos
                alex break 9 63 9
                alex break 5 63 5
                alex break 1 -60 1
                alex place 2 300 2 minecraft:glass
                alex /gl rollback 1h
                wait 20
                block world 9 63 9
                block world 5 63 5
                block world 1 -60 1
                block world 2 300 2
                """).endsWith("""
                [alex] Rollback complete. Restored 3 block(s).
                world 9 63 9 = minecraft:air
                world 5 63 5 = minecraft:stone
                world 1 -60 1 = minecraft:stone
                world 2 300 2 = minecraft:air
                """));
    }

    @Test
    void purgesTheOlderEntries(@TempDir Path root) throws Exception {
        // The first break is about 30 ticks older than the 1s cut-off, so it alone is purged; wait
        // 5 gives the async delete and its reply time to run.
        assertEquals("[console] Purged 1 log entries.\n", StandIn.run(root, """
                alex at world 0 64 0
                alex break 1 63 1
                wait 30
                alex break 2 63 2
                /gl purge 1s
                wait 5
                """));
        assertEquals(List.of("2"), StandIn.sql(root, "SELECT x FROM block_log"));
    }

    @Test
    void skipsAndKeepsAStateThatCannotBeParsed(@TempDir Path root) throws Exception {
        StandIn.run(root, "alex at world 0 64 0\nalex break 1 63 1\n");
        // Every row at this point is the first run's break, now holding a state createBlockData
        // rejects.
        StandIn.sql(root, "UPDATE block_log SET old_state = 'not a block!'");
        // Both entries fall within 1h; only the readable one is restored and its row removed,
        // while the bad row stays.
        assertTrue(StandIn.run(root, BOX + """
                alex break 2 63 2
                alex /gl rollback 1h
                wait 20
                block world 2 63 2
                """).endsWith("""
                [alex] Rolling back 2 block change(s)...
                [alex] Rollback complete. Restored 1 block(s).
                world 2 63 2 = minecraft:stone
                """));
        assertEquals(List.of("not a block!"), StandIn.sql(root, "SELECT old_state FROM block_log"));
    }

    @Test
    void keepsTheEntriesWhenDeleteOnRollbackIsOff(@TempDir Path root) throws Exception {
        Files.createDirectories(root.resolve("plugins/GriefLog"));
        // Written before the first run, so saveDefaultConfig leaves it in place.
        Files.writeString(root.resolve("plugins/GriefLog/config.yml"), "delete-on-rollback: false\n");
        assertTrue(StandIn.run(root, BOX + """
                alex break 1 63 1
                alex /gl rollback 1h
                wait 20
                """).endsWith("[alex] Rollback complete. Restored 1 block(s).\n"));
        assertEquals(List.of("1"), StandIn.sql(root, "SELECT count(*) FROM block_log"));
    }
}
