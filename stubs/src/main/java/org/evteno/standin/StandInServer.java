// Stand-in for a Minecraft server (see README): runs the plugin from plugin.yml and console lines.
package org.evteno.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, BukkitScheduler, PluginManager {
    private static final Pattern BLOCK_DATA =
            Pattern.compile("(?:([a-z0-9_.-]+):)?([a-z0-9_./-]+)(\\[[a-z0-9_]+=[a-z0-9_]+(?:,[a-z0-9_]+=[a-z0-9_]+)*\\])?");
    private static final String AIR = "minecraft:air";
    private static final BlockData AIR_DATA = () -> AIR, STONE_DATA = () -> "minecraft:stone";

    private final File root;
    private final PrintStream out;
    private final CommandSender console = message -> say("console", message);
    private final Map<String, W> worlds = new HashMap<>();
    private final Map<String, P> players = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long tick;
    private JavaPlugin plugin;

    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(new File("."), System.out).run(new BufferedReader(new InputStreamReader(System.in)));
    }

    public void run(BufferedReader in) throws Exception {
        Map<String, Object> description;
        try (InputStream yml = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(yml);
        }
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + name), Logger.getLogger(name),
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of()));
        plugin.onEnable();
        for (String line; (line = in.readLine()) != null && !(line = line.trim()).equals("stop"); ) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                try {
                    perform(line.split("\\s+"));
                } catch (RuntimeException ex) {
                    out.println("error: " + line + " (" + ex + ")");
                }
            }
        }
        plugin.onDisable();
    }

    private void perform(String[] w) throws InterruptedException {
        if (w[0].startsWith("/")) {
            command(console, w, 0);
        } else if (w[0].equals("wait")) {
            // Ticks pass only during wait lines, 50 ms each, so tasks run only then; a Bukkit
            // server ticks continuously.
            for (int n = i(w[1]); n > 0; n--) {
                Thread.sleep(50);
                tick();
            }
        } else if (w[0].equals("block")) {
            out.println(String.join(" ", Arrays.copyOfRange(w, 1, 5)) + " = "
                    + blockAt(world(w[1]), w, 2).getBlockData().getAsString());
        } else if (w[0].equals("explode")) {
            W world = world(w[1]);
            int x = i(w[2]), y = i(w[3]), z = i(w[4]), r = i(w[5]);
            List<Block> blocks = new ArrayList<>();
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        Block block = world.getBlockAt(x + dx, y + dy, z + dz);
                        if (!block.getBlockData().getAsString().equals(AIR)) {
                            blocks.add(block);
                        }
                    }
                }
            }
            fire(new EntityExplodeEvent(blocks));
            blocks.forEach(block -> block.setBlockData(AIR_DATA, false));
        } else {
            act(w);
        }
    }

    private void act(String[] w) {
        P player = players.get(w[0]);
        if (w[1].equals("at")) {
            if (player == null) {
                players.put(w[0], player = new P(w[0]));
            }
            player.location = new Location(world(w[2]), i(w[3]), i(w[4]), i(w[5]));
            return;
        }
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException(w[0] + " is not online");
        }
        World world = player.location.getWorld();
        if (w[1].equals("break")) {
            Block block = blockAt(world, w, 2);
            fire(new BlockBreakEvent(block, player));
            // Cleared whatever the handlers did; Bukkit keeps the block when the break event is
            // cancelled.
            block.setBlockData(AIR_DATA, false);
        } else if (w[1].equals("place")) {
            Block block = blockAt(world, w, 2);
            BlockData replaced = block.getBlockData();
            block.setBlockData(createBlockData(w[5]), false);
            fire(new BlockPlaceEvent(block, () -> replaced, player));
        } else if (w[1].equals("quit")) {
            fire(new PlayerQuitEvent(player));
            player.location = null;
        } else if (w[1].startsWith("/")) {
            command(player, w, 1);
        } else {
            throw new IllegalArgumentException("unknown action " + w[1]);
        }
    }

    private void command(CommandSender sender, String[] w, int at) {
        // An unknown label throws and is printed as an error line; Bukkit replies with an
        // unknown-command message.
        String label = w[at].substring(1);
        plugin.getCommand(label).execute(sender, label, Arrays.copyOfRange(w, at + 1, w.length));
    }

    /**
     * Handlers run in getMethods order with no EventPriority or cancellation handling, and only
     * public methods are found. Bukkit sorts by priority and also takes non-public declared
     * handlers.
     */
    private void fire(Event event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException ex) {
                        throw new IllegalStateException(ex);
                    }
                }
            }
        }
    }

    /** Main-thread tasks run here, asynchronous ones each on a thread of its own. */
    private void tick() {
        tick++;
        for (Task task : tasks) {
            if (task.next <= tick) {
                if (task.period > 0) {
                    task.next += task.period;
                } else {
                    tasks.remove(task);
                }
                if (task.async) {
                    new Thread(task.job).start();
                } else {
                    task.job.run();
                }
            }
        }
    }

    private BukkitTask schedule(Runnable job, boolean async, long delay, long period) {
        Task task = new Task();
        task.job = job;
        task.async = async;
        task.period = period;
        task.next = tick + Math.max(1, delay);
        tasks.add(task);
        return task;
    }

    private W world(String name) {
        return worlds.computeIfAbsent(name, n -> new W(n, new HashMap<>()));
    }

    private static int i(String word) {
        return Integer.parseInt(word);
    }

    private static Block blockAt(World world, String[] w, int at) {
        return world.getBlockAt(i(w[at]), i(w[at + 1]), i(w[at + 2]));
    }

    private void say(String who, String message) {
        out.println("[" + who + "] " + ChatColor.stripColor(message));
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BlockData createBlockData(String data) {
        // Any id fitting the pattern is accepted; Bukkit throws IllegalArgumentException for a
        // block it does not know.
        Matcher m = BLOCK_DATA.matcher(data);
        if (!m.matches()) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        String text = (m.group(1) == null ? "minecraft" : m.group(1)) + ":" + m.group(2)
                + (m.group(3) == null ? "" : m.group(3));
        return () -> text;
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.values().stream().filter(p -> p.isOnline() && p.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(listener);
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, false, delay, period);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, true, delay, period);
    }

    private final class Task implements BukkitTask {
        Runnable job;
        boolean async;
        long period, next;

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    /** Blocks never set are stone below y 64 and air from 64 up. */
    private record W(String getName, Map<List<Integer>, BlockData> blocks) implements World {
        @Override
        public int getMinHeight() {
            // Fixed for every world; Bukkit takes the range from the world's dimension.
            return -64;
        }

        @Override
        public int getMaxHeight() {
            return 320;
        }

        @Override
        public Block getBlockAt(int x, int y, int z) {
            return new B(this, x, y, z);
        }
    }

    private record B(W getWorld, int getX, int getY, int getZ) implements Block {
        @Override
        public BlockData getBlockData() {
            return getWorld.blocks.getOrDefault(List.of(getX, getY, getZ), getY < 64 ? STONE_DATA : AIR_DATA);
        }

        @Override
        public void setBlockData(BlockData data, boolean applyPhysics) {
            getWorld.blocks.put(List.of(getX, getY, getZ), data);
        }
    }

    private final class P implements Player {
        final String name;
        final UUID id = UUID.randomUUID();
        /** Null while offline. */
        Location location;

        P(String name) {
            this.name = name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return location != null;
        }

        @Override
        public Location getLocation() {
            return location;
        }

        @Override
        public void sendMessage(String message) {
            say(name, message);
        }
    }
}
