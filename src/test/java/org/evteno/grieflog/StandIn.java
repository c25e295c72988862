package org.evteno.grieflog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.evteno.standin.StandInServer;

/** The stand-in server under {@code root}, run as the README's start command runs it. */
final class StandIn {

    /** Returns what the server printed for the console lines. */
    static String run(Path root, String lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new StandInServer(root.toFile(), new PrintStream(out, true)).run(new BufferedReader(new StringReader(lines)));
        return out.toString();
    }

    /** Runs SQL on grieflog.db; a query gives the first column of each row. */
    static List<String> sql(Path root, String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + root.resolve("plugins/GriefLog/grieflog.db"));
             Statement st = db.createStatement()) {
            if (st.execute(sql)) {
                for (ResultSet rs = st.getResultSet(); rs.next(); ) {
                    rows.add(rs.getString(1));
                }
            }
        }
        return rows;
    }
}
