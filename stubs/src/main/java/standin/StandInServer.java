// Stand-in server (not part of the plugin): loads plugins from plugin.yml, runs one console line at
// a time and, after each, the tasks that the line queued. The README lists the lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    static {
        // With one worker CompletableFuture starts a thread per task, which awaitQuiescence can't see.
        if (System.getProperty("java.util.concurrent.ForkJoinPool.common.parallelism") == null) {
            System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "2");
        }
    }

    private final Path root;
    private final PrintStream out;
    private final Thread mainThread = Thread.currentThread();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final Set<String> knownNames;
    private final Set<String> ops;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in timer");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final CommandSender console = new ConsoleSender();
    private String loadingPluginName;

    public StandInServer(Path root, PrintStream out) throws IOException {
        this.root = root;
        this.out = out;
        this.knownNames = readNames("known-players.txt");
        this.ops = readNames("ops.txt");
        worlds.put("world", new StandInWorld(this, "world", World.Environment.NORMAL));
        worlds.put("world_nether", new StandInWorld(this, "world_nether", World.Environment.NETHER));
        worlds.put("world_the_end", new StandInWorld(this, "world_the_end", World.Environment.THE_END));
        Bukkit.setServer(this);
    }

    /** Arguments: plugin jars. Console lines come from standard input until "stop" or its end. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(""), System.out);
        for (String jar : args) {
            URLClassLoader loader = new URLClassLoader(new URL[] {new File(jar).toURI().toURL()},
                    StandInServer.class.getClassLoader());
            server.loadPlugin(loader, loader.findResource("plugin.yml"));
        }
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.run(line);
        }
        server.stop();
    }

    // ---- loading, start and stop ----

    @SuppressWarnings("unchecked")
    public void loadPlugin(ClassLoader loader, URL descriptor) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(in);
        }
        ((Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of())).forEach((name, props) -> {
            Object usage = props == null ? null : props.get("usage");
            // Only usage is read for each command, so its aliases and permission in plugin.yml are
            // ignored here, whereas Bukkit registers the aliases and checks the permission before
            // calling the executor.
            commands.put(name.toLowerCase(), new PluginCommand(name, usage == null ? "/<command>" : usage.toString()));
        });
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((node, props) ->
                permissionDefaults.put(node, String.valueOf(props == null ? "op" : props.getOrDefault("default", "op"))));
        loadingPluginName = (String) yml.get("name");
        plugins.add((JavaPlugin) Class.forName((String) yml.get("main"), true, loader).getDeclaredConstructor().newInstance());
    }

    public void enable() {
        plugins.forEach(plugin -> guarded("enabling " + plugin.getName(), plugin::onEnable));
        drain();
    }

    public void stop() {
        plugins.forEach(plugin -> guarded("disabling " + plugin.getName(), plugin::onDisable));
        timers.shutdownNow();
    }

    public String loadingPluginName() {
        return loadingPluginName;
    }

    public File dataFolderOf(String pluginName) {
        return root.resolve("plugins").resolve(pluginName).toFile();
    }

    public Logger pluginLogger(String pluginName) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + pluginName + "] " + record.getLevel() + ": " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public PluginCommand getCommand(String name) {
        // The command of any loaded plugin is returned here; in Bukkit a plugin's getCommand gives
        // null for a command that another plugin owns.
        return commands.get(name.toLowerCase());
    }

    // ---- console lines ----

    /** Runs one console line, then every task it queued, waiting for the plugin's async work. */
    public void run(String line) {
        String[] words = line.stripLeading().split(" ");
        guarded(line, () -> {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words[1]);
                case "quit" -> quit(words[1]);
                case "op" -> setOp(words[1], true);
                case "deop" -> setOp(words[1], false);
                case "time" -> worlds.values().forEach(world -> print(world.getName() + ": time " + world.getTime()
                        + ", storm " + world.hasStorm() + ", thunder " + world.isThundering()));
                case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                default -> actAs(words[0], line.stripLeading().substring(words[0].length()).stripLeading(), words);
            }
        });
        drain();
    }

    private void actAs(String name, String rest, String[] words) {
        if (name.equals("console")) {
            dispatch(console, rest, false);
            return;
        }
        StandInPlayer player = online(name);
        if (player == null) {
            print(name + " is not online.");
            return;
        }
        if (rest.startsWith("/")) {
            dispatch(player, rest, false);
            return;
        }
        switch (words.length > 1 ? words[1] : "") {
            case "tab" -> dispatch(player, rest.substring(3).stripLeading(), true);
            case "chat" -> chat(player, rest.substring(4).trim());
            case "click" -> click(player, Integer.parseInt(words[2]));
            case "close" -> player.closeInventory();
            case "view" -> printView(player);
            case "give" -> give(player, Material.valueOf(words[2].toUpperCase()), words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "inv" -> printInventory(player);
            case "move" -> travel(new PlayerMoveEvent(player, player.getLocation(), location(player, words, 2)));
            case "bed" -> callEvent(new PlayerBedEnterEvent(player, PlayerBedEnterEvent.BedEnterResult.OK));
            case "wake" -> callEvent(new PlayerBedLeaveEvent(player));
            case "portal" -> travel(new PlayerPortalEvent(player, player.getLocation(), world(words[2]).spawn()));
            case "where" -> {
                Location at = player.getLocation();
                print(name + " is in " + at.getWorld().getName() + " at " + at.getX() + ", " + at.getY() + ", " + at.getZ());
            }
            case "block" -> {
                Location at = location(player, words, 2);
                at.getWorld().getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()).setType(Material.valueOf(words[5].toUpperCase()));
            }
            default -> print("Unknown console line: " + name + " " + rest);
        }
    }

    /** x y z from words[from..], then an optional world name after the block type or the coordinates. */
    private Location location(StandInPlayer player, String[] words, int from) {
        String worldName = null;
        for (int i = from + 3; i < words.length; i++) {
            if (worlds.containsKey(words[i])) {
                worldName = words[i];
            }
        }
        Location at = player.getLocation();
        return new Location(worldName == null ? at.getWorld() : world(worldName), Double.parseDouble(words[from]),
                Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]), at.getYaw(), at.getPitch());
    }

    private void dispatch(CommandSender sender, String commandLine, boolean tab) {
        String[] words = commandLine.substring(1).split(" ", -1);
        String label = words[0];
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!tab) {
            args = Arrays.stream(args).filter(arg -> !arg.isEmpty()).toArray(String[]::new);
        }
        PluginCommand command = getCommand(label);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help.", NamedTextColor.RED));
            return;
        }
        if (tab) {
            List<String> suggestions = command.getTabCompleter() == null ? null
                    : command.getTabCompleter().onTabComplete(sender, command, label, args);
            print("[" + sender.getName() + "] tab: " + (suggestions == null ? "(player names)" : String.join(", ", suggestions)));
            return;
        }
        if (!command.getExecutor().onCommand(sender, command, label, args)) {
            for (String usage : command.getUsage().replace("<command>", label).split("\n")) {
                sender.sendMessage(Component.text(usage));
            }
        }
    }

    private void join(String name) {
        StandInPlayer player = player(name);
        if (player.online) {
            print(name + " is already online.");
            return;
        }
        player.playedBefore = knownNames.contains(player.getName());
        if (player.location == null) {
            player.location = world("world").spawn();
        }
        player.online = true;
        knownNames.add(player.getName());
        writeNames("known-players.txt", knownNames);
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(player.getName() + " joined the game", NamedTextColor.YELLOW));
        callEvent(event);
        if (event.joinMessage() != null) {
            broadcast(event.joinMessage());
        }
    }

    private void quit(String name) {
        StandInPlayer player = online(name);
        if (player == null) {
            print(name + " is not online.");
            return;
        }
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        player.online = false;
        // This fixed line is printed whatever a listener did to the quit message, unlike the join
        // message, which is taken from its event; Paper broadcasts the event's quit message, and
        // none when a listener sets it to null.
        print(player.getName() + " left the game");
    }

    private void setOp(String name, boolean op) {
        if (op) {
            ops.add(player(name).getName().toLowerCase());
        } else {
            ops.remove(name.toLowerCase());
        }
        writeNames("ops.txt", ops);
        print((op ? "Made " : "Made no longer an operator: ") + name + (op ? " a server operator" : ""));
    }

    /** The chat event is fired off the main thread, as on the host. */
    private void chat(StandInPlayer player, String message) {
        Thread thread = new Thread(() -> {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
            callEvent(event);
            if (!event.isCancelled()) {
                // The original text in a fixed format is broadcast to everyone here, so a
                // listener's changes to the event's message, format or recipients have no effect;
                // the game server formats the event's own message for its recipients.
                broadcast(Component.text("<" + player.getName() + "> " + message));
            }
        }, "Chat thread");
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A left click: unless the event is cancelled, the held item and the clicked slot swap; the slot
     * is read again after the event, as a listener may have changed it.
     */
    private void click(StandInPlayer player, int rawSlot) {
        StandInView view = player.view;
        if (view == null || rawSlot < 0 || rawSlot >= view.top().getSize() + StandInPlayerInventory.STORAGE) {
            print(player.getName() + " has no slot " + rawSlot + " open.");
            return;
        }
        StandInInventory inventory = view.inventoryAt(rawSlot);
        int slot = view.slotAt(rawSlot);
        ItemStack clicked = inventory.getItem(slot);
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, clicked);
        callEvent(event);
        if (!event.isCancelled()) {
            // Stacks of the same kind are swapped, not merged, here; a left click in the game adds
            // the held stack onto a matching one.
            ItemStack taken = inventory.getItem(slot);
            inventory.setItem(slot, player.cursor);
            player.cursor = taken;
        }
    }

    private void give(StandInPlayer player, Material type, int amount) {
        int slot = player.getInventory().firstEmpty(StandInPlayerInventory.STORAGE);
        if (slot < 0) {
            print(player.getName() + "'s inventory is full.");
            return;
        }
        player.getInventory().setItem(slot, new ItemStack(type, amount));
    }

    /** A move or portal trip: the player goes unless the event is cancelled. */
    private void travel(PlayerMoveEvent event) {
        callEvent(event);
        if (!event.isCancelled()) {
            ((StandInPlayer) event.getPlayer()).location = event.getTo().clone();
        }
    }

    private void printView(StandInPlayer player) {
        StandInView view = player.view;
        if (view == null) {
            print(player.getName() + " has no inventory open.");
            return;
        }
        print(player.getName() + " sees \"" + plain(view.top().title) + "\"");
        int topSize = view.top().getSize();
        for (int raw = 0; raw < topSize + StandInPlayerInventory.STORAGE; raw++) {
            printItem("  " + raw, view.inventoryAt(raw).getItem(view.slotAt(raw)));
        }
        printItem("  cursor", player.cursor);
    }

    private void printInventory(StandInPlayer player) {
        print(player.getName() + "'s inventory:");
        StandInPlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            String part = slot < StandInPlayerInventory.STORAGE ? "storage" : slot < StandInPlayerInventory.OFF_HAND ? "armour" : "off hand";
            printItem("  " + part + " " + slot, inventory.getItem(slot));
        }
        for (int slot = 0; slot < player.getEnderChest().getSize(); slot++) {
            printItem("  ender chest " + slot, player.getEnderChest().getItem(slot));
        }
    }

    private void printItem(String label, ItemStack item) {
        if (item != null && !item.getType().isAir()) {
            Component name = item.getItemMeta().displayName();
            print(label + ": " + item.getType() + " " + item.getAmount() + (name == null ? "" : " " + plain(name)));
        }
    }

    // ---- players and permissions ----

    private StandInPlayer player(String name) {
        String known = knownNames.stream().filter(name::equalsIgnoreCase).findFirst().orElse(name);
        // Every name gets the offline-mode UUID derived from it here; an online-mode server uses
        // the account's own UUID instead.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + known).getBytes(StandardCharsets.UTF_8));
        return players.computeIfAbsent(uuid, id -> new StandInPlayer(this, known, id));
    }

    private StandInPlayer online(String name) {
        return players.values().stream().filter(p -> p.online && p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    boolean isKnown(String name) {
        return name != null && knownNames.contains(name);
    }

    boolean isOp(String name) {
        return name != null && ops.contains(name.toLowerCase());
    }

    /** plugin.yml's default for the node decides; a node it does not list is the op's only. */
    boolean hasPermission(boolean op, String node) {
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    private Set<String> readNames(String file) throws IOException {
        Path path = root.resolve(file);
        Set<String> names = ConcurrentHashMap.newKeySet();
        if (Files.exists(path)) {
            Files.readAllLines(path).stream().filter(line -> !line.isBlank()).forEach(names::add);
        }
        return names;
    }

    private void writeNames(String file, Set<String> names) {
        guarded("saving " + file, () -> Files.write(root.resolve(file), new LinkedHashSet<>(names)));
    }

    StandInWorld world(String name) {
        StandInWorld world = worlds.get(name);
        if (world == null) {
            throw new IllegalArgumentException("No world " + name);
        }
        return world;
    }

    // ---- Server ----

    @Override
    public World getWorld(String name) {
        // World names must match in case here, whereas CraftBukkit's lookup ignores case.
        return worlds.get(name);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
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
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        StandInPlayer player = players.get(uuid);
        if (player != null) {
            return player;
        }
        return knownNames.stream().map(this::player).filter(p -> p.getUniqueId().equals(uuid)).findFirst()
                .orElseGet(() -> new StandInPlayer(this, null, uuid));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        return player(name);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return knownNames.stream().map(this::player).toArray(OfflinePlayer[]::new);
    }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online)
                .sorted(Comparator.comparing(StandInPlayer::getName)).toList();
    }

    /** An exact name first, else the online player whose name starts with it. */
    @Override
    public StandInPlayer getPlayer(String name) {
        StandInPlayer exact = getPlayerExact(name);
        return exact != null ? exact : getOnlinePlayers().stream()
                .filter(player -> player.getName().toLowerCase().startsWith(name.toLowerCase()))
                .min(Comparator.comparing(player -> player.getName().length())).orElse(null);
    }

    @Override
    public StandInPlayer getPlayer(UUID uuid) {
        StandInPlayer player = players.get(uuid);
        return player != null && player.online ? player : null;
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        return online(name);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size) {
        return createInventory(owner, size, Component.text("Chest"));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        // Any size is accepted here, whereas Bukkit throws IllegalArgumentException unless the
        // size is a multiple of 9 from 9 to 54.
        return new StandInInventory(owner, size, title);
    }

    @Override
    public int broadcast(Component message) {
        Collection<StandInPlayer> online = getOnlinePlayers();
        online.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    // ---- PluginManager: a handler gets events of exactly its parameter's class ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are searched, so a private or package-private handler is never
        // registered here, whereas Bukkit also registers declared handlers that are not public.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            // EventPriority and ignoreCancelled are never consulted here, so handlers run in
            // reflection order and receive events that are already cancelled; Bukkit calls them by
            // priority and skips a cancelled event for handlers that ignore cancelled ones.
            if (handler.getValue().getParameterTypes()[0] == event.getClass()) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (InvocationTargetException e) {
                    print("Could not pass " + event.getClass().getSimpleName() + " to " + handler.getKey().getClass().getSimpleName());
                    e.getCause().printStackTrace(out);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    // ---- BukkitScheduler: tasks for the main thread run after each console line ----

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // A task waits until the current console line is done, not until the next tick, and the
        // plugin argument is ignored here, whereas Bukkit rejects a disabled plugin with
        // IllegalPluginAccessException.
        tasks.add(task);
        return () -> tasks.remove(task);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // Ticks become 50 ms of wall time on a single thread here, and a period of zero or less
        // makes scheduleAtFixedRate throw IllegalArgumentException, whereas Bukkit treats a zero
        // period as one tick.
        ScheduledFuture<?> future = timers.scheduleAtFixedRate(() -> guarded("a timer", task::run),
                delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    private void drain() {
        do {
            for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
                guarded("a task", task::run);
            }
            ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
        } while (!tasks.isEmpty());
    }

    // ---- output ----

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    void print(String line) {
        out.println(line);
    }

    private interface Action {
        void run() throws Exception;
    }

    private void guarded(String what, Action action) {
        try {
            action.run();
        } catch (Exception e) {
            print("Error in " + what + ": " + e);
            e.printStackTrace(out);
        }
    }

    private class ConsoleSender implements CommandSender {
        @Override
        public void sendMessage(Component message) {
            print("[Console] " + plain(message));
        }

        @Override
        public String getName() {
            return "Console";
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    }
}
