/*
 * Runs the /grieflog subcommands: pos and clear edit the sender's selection, rollback hands it and
 * a cut-off time to RollbackService, and purge deletes older log entries on an async task. A time
 * such as 10m becomes the cut-off now minus 10 minutes, in epoch milliseconds. A false return
 * makes the server print the usage.
 */
package org.evteno.grieflog.command;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.evteno.grieflog.GriefLogPlugin;
import org.evteno.grieflog.rollback.RollbackService;
import org.evteno.grieflog.selection.Selection;
import org.evteno.grieflog.selection.SelectionManager;
import org.evteno.grieflog.storage.LogStorage;

/** The /grieflog command; returning false shows plugin.yml's usage. */
public final class GriefLogCommand implements CommandExecutor {

    /** A whole number of seconds, minutes, hours or days: 30s, 10m, 2h, 7d. */
    private static final Pattern TIME = Pattern.compile("(\\d{1,9})([smhd])");
    /**
     * Indexed by the unit letter's place in "smhd", so 2h is 2 × 3,600,000 = 7,200,000 ms.
     */
    private static final long[] UNIT_MILLIS = {1000L, 60_000L, 3_600_000L, 86_400_000L};

    private final GriefLogPlugin plugin;
    private final LogStorage storage;
    private final SelectionManager selections;
    private final RollbackService rollback;

    public GriefLogCommand(GriefLogPlugin plugin, LogStorage storage, SelectionManager selections,
                           RollbackService rollback) {
        this.plugin = plugin;
        this.storage = storage;
        this.selections = selections;
        this.rollback = rollback;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length > 0 ? args[0] : "";
        // Only exactly two arguments give a time, so "purge" or a player's "rollback 5x" leave
        // since null and end in a false return.
        Long since = args.length == 2 ? since(args[1]) : null;
        // Tested before the player check, as purge is the only subcommand the console may run.
        if (sub.equals("purge") && since != null) {
            purge(sender, since);
        } else if (!List.of("pos", "clear", "rollback").contains(sub)) {
            return false;
        } else if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use /" + label + " " + sub + ".");
        } else if (sub.equals("clear")) {
            selections.clear(player);
            player.sendMessage(ChatColor.GOLD + "Selection cleared.");
        } else if (sub.equals("pos")) {
            pos(player, args);
        } else if (since == null) {
            return false;
        } else {
            rollback.runRollback(player, selections.get(player), since);
        }
        return true;
    }

    /**
     * addPoint appends a corner at the player's location and setPoint replaces corner n; both
     * return a 1-based corner number, so corner 2 is points().get(1).
     */
    private void pos(Player player, String[] args) {
        Selection selection = selections.get(player);
        int index;
        try {
            index = args.length > 1
                    ? selection.setPoint(Integer.parseInt(args[1]), player.getLocation())
                    : selection.addPoint(player.getLocation());
        } catch (NumberFormatException ex) {
            // parseInt throws before setPoint runs, so the selection stays unchanged.
            player.sendMessage(ChatColor.RED + "Not a corner number: " + args[1]);
            return;
        }
        Vector corner = selection.points().get(index - 1);
        player.sendMessage(ChatColor.GOLD + "Corner " + index + " set at " + corner.getBlockX() + ", "
                + corner.getBlockY() + ", " + corner.getBlockZ() + ".");
    }

    /** Off the main thread, as RollbackService queries; the reply goes back to it. */
    private void purge(CommandSender sender, long cutoffMillis) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String reply;
            try {
                reply = ChatColor.GREEN + "Purged " + storage.purgeOlderThan(cutoffMillis) + " log entries.";
            } catch (SQLException ex) {
                plugin.getLogger().warning("Purge failed: " + ex.getMessage());
                reply = ChatColor.RED + "Purge failed: " + ex.getMessage();
            }
            // reply is assigned twice, so it is not effectively final; the lambda captures this
            // copy.
            String message = reply;
            Bukkit.getScheduler().runTask(plugin, () -> sender.sendMessage(message));
        });
    }

    /** Now less the given time, or null when it is malformed. */
    private static Long since(String time) {
        // matches() needs the whole word, so 1.5h gives null. At now = 10,000,000, 2h gives
        // 10,000,000 − 7,200,000 = 2,800,000; nine digits at most keep 999,999,999 × 86,400,000
        // well inside a long.
        Matcher m = TIME.matcher(time);
        return m.matches()
                ? System.currentTimeMillis() - Long.parseLong(m.group(1)) * UNIT_MILLIS["smhd".indexOf(m.group(2))]
                : null;
    }
}
