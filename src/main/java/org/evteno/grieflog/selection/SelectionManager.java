/*
 * Keeps one Selection per player UUID in a HashMap: get lazily creates an empty one, clear empties
 * it in place while keeping the object, and remove drops the entry entirely.
 */
package org.evteno.grieflog.selection;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/** Per-player selection state held in memory. */
public final class SelectionManager {

    private final Map<UUID, Selection> selections = new HashMap<>();

    public Selection get(Player player) {
        return selections.computeIfAbsent(player.getUniqueId(), id -> new Selection());
    }

    public void clear(Player player) {
        Selection selection = selections.get(player.getUniqueId());
        if (selection != null) {
            selection.clear();
        }
    }

    public void remove(UUID playerId) {
        selections.remove(playerId);
    }
}
