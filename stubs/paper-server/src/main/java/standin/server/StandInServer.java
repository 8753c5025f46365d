// Stand-in for the Paper server: the server itself and the harness that tests use in-process. It loads one plug-in
// (from its jar, or from the class path in tests), keeps the world "world" and the players, dispatches events to
// @EventHandler methods and commands to their executors, and writes what goes to players, broadcasts and the log
// to its output, each line with whom it went to. Ticks are advanced by the caller (tick) or by Main's console loop.
package standin.server;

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
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Unlike Paper there is no nether or end world, no built-in command such as /help, and a fixed
 * version string. Bukkit's static server is set to this one on construction and cleared on stop,
 * so tests can start one server after another in the same process.
 */
public final class StandInServer implements Server, PluginManager {
    /** Who gets the console's replies in messages(...). */
    public static final String CONSOLE = "console";
    /** Where broadcasts are recorded in messages(...), besides each player. */
    public static final String BROADCAST = "broadcast";

    private final PrintStream out;
    private final Path dir;
    private final Scheduler scheduler = new Scheduler();
    private final Scoreboards scoreboards = new Scoreboards();
    private final StandInWorld world = new StandInWorld(this, "world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    /** Every player that has joined, online or not, by name. */
    private final Map<String, Player> known = new ConcurrentHashMap<>();
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Boolean>> grants = new ConcurrentHashMap<>();
    private final Queue<Runnable> nextTick = new ConcurrentLinkedQueue<>();
    private final CommandSender console = new Console();
    private Map<?, ?> permissions = Map.of();
    private JavaPlugin plugin;
    private URLClassLoader jarLoader;
    private boolean stopped;
    private static StandInServer current;

    private record Registration(Listener listener, Plugin plugin, Method method, EventHandler handler) {
    }

    private StandInServer(Path dir, PrintStream out) {
        this.dir = dir;
        this.out = out;
        Bukkit.setServer(this);
        current = this;
        HandlerList.setUnregisterHandler(this::unregister);
    }

    /**
     * Starts a server in dir with the plug-in whose plugin.yml and classes are on the class path (tests). A server
     * left running by an earlier test is stopped first: there is one server per process.
     */
    public static StandInServer start(Path dir) {
        if (current != null) {
            current.stop();
        }
        StandInServer server = new StandInServer(dir, System.out);
        server.load(StandInServer.class.getClassLoader());
        return server;
    }

    /** Starts a server in dir with the plug-in of the jar, writing to out (the console). */
    public static StandInServer start(Path dir, Path pluginJar, PrintStream out) throws IOException {
        StandInServer server = new StandInServer(dir, out);
        server.jarLoader = new URLClassLoader(new URL[] {pluginJar.toUri().toURL()}, StandInServer.class.getClassLoader());
        server.load(server.jarLoader);
        return server;
    }

    private void load(ClassLoader loader) {
        try (InputStream yml = (loader instanceof URLClassLoader jar ? jar.findResource("plugin.yml")
                : loader.getResource("plugin.yml")).openStream()) {
            byte[] bytes = yml.readAllBytes();
            PluginDescriptionFile description = new PluginDescriptionFile(
                    new InputStreamReader(new java.io.ByteArrayInputStream(bytes), StandardCharsets.UTF_8));
            Object yaml = new Yaml(new SafeConstructor(new LoaderOptions())).load(new String(bytes, StandardCharsets.UTF_8));
            if (yaml instanceof Map<?, ?> map && map.get("permissions") instanceof Map<?, ?> declared) {
                permissions = declared;
            }
            Class<?> main = Class.forName(description.getMain(), true, loader);
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            File dataFolder = dir.resolve("plugins").resolve(description.getName()).toFile();
            plugin.init(this, description, dataFolder, loader);
            Logger logger = plugin.getLogger();
            logger.setUseParentHandlers(false);
            Arrays.stream(logger.getHandlers()).forEach(logger::removeHandler);
            logger.addHandler(new LogLines());
            logger.info("Loading " + description.getName() + " v" + description.getVersion());
            plugin.onLoad();
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plug-in", e);
        }
        try {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            plugin.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin();
        }
    }

    // --- harness ---

    public JavaPlugin plugin() {
        return plugin;
    }

    public World world() {
        return world;
    }

    public CommandSender console() {
        return console;
    }

    Scheduler scheduler() {
        return scheduler;
    }

    /** Runs the given number of server ticks on the calling thread (the main thread of a test). */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            for (Runnable r; (r = nextTick.poll()) != null; ) {
                r.run();
            }
            world.tick();
            scheduler.tick();
        }
    }

    void later(Runnable action) {
        nextTick.add(action);
    }

    /**
     * Connects a player (an operator) and fires the join event; an online one is returned. A new name starts at the
     * world spawn; a name that quit comes back as it left, with its state.
     */
    public Player join(String name) {
        synchronized (players) {
            if (players.containsKey(name)) {
                return players.get(name);
            }
        }
        // Every joining player is made an operator here, where the real server reads its operator
        // list.
        Player player = known.computeIfAbsent(name, n -> PlayerImpl.create(this, world, world.getSpawnLocation(), n, true));
        ((PlayerImpl) Backed.of(player)).online = true;
        synchronized (players) {
            players.put(name, player);
        }
        world.add(player);
        out.println("[server] UUID of player " + name + " is " + player.getUniqueId());
        out.println("[server] " + name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Fires the quit event and disconnects the player; false when no such player is online. */
    public boolean quit(String name) {
        Player player = player(name);
        if (player == null) {
            return false;
        }
        callEvent(new PlayerQuitEvent(player));
        ((PlayerImpl) Backed.of(player)).online = false;
        synchronized (players) {
            players.remove(name);
        }
        world.remove(player);
        out.println("[server] " + name + " left the game");
        return true;
    }

    /** The online player of that name, or null. */
    public Player player(String name) {
        synchronized (players) {
            return players.get(name);
        }
    }

    /** Moves the player as its client would, firing the move event. */
    public PlayerMoveEvent move(Player player, Location to) {
        // The player already stands at the target while the event runs; a cancel puts them back.
        Location from = player.getLocation();
        player.teleport(to);
        PlayerMoveEvent event = callEvent(new PlayerMoveEvent(player, from, to.clone()));
        if (event.isCancelled() || !event.getTo().equals(to)) {
            player.teleport(event.isCancelled() ? from : event.getTo());
        }
        return event;
    }

    /** A player breaks a block: the break event, then air there unless it was cancelled (no drops here). */
    public BlockBreakEvent breakBlock(Player player, Block block) {
        BlockBreakEvent event = callEvent(new BlockBreakEvent(block, player));
        if (!event.isCancelled()) {
            block.setType(Material.AIR, true);
        }
        return event;
    }

    /** Grants (true) or denies (false) a permission to a player, over the plugin.yml defaults. */
    public void permit(String playerName, String permission, boolean value) {
        grants.computeIfAbsent(playerName, n -> new ConcurrentHashMap<>()).put(permission, value);
    }

    /** What went to a recipient (a player's name, CONSOLE or BROADCAST), colours stripped, oldest first. */
    public List<String> messages(String recipient) {
        return new ArrayList<>(messages.getOrDefault(recipient, List.of()));
    }

    /** The lines of the sidebar that the player sees, highest score first. */
    public List<String> sidebar(Player player) {
        return Scoreboards.sidebar(player.getScoreboard());
    }

    /** Fires an event to the registered handlers and returns it. */
    public <T extends Event> T callEvent(T event) {
        // Nothing checks the calling thread, where Paper throws IllegalStateException when a
        // synchronous event is fired off the main thread.
        List<Registration> matching = new ArrayList<>();
        for (Registration r : handlers) {
            if (r.method.getParameterTypes()[0].isInstance(event)) {
                matching.add(r);
            }
        }
        matching.sort(Comparator.comparing(r -> r.handler.priority()));
        for (Registration r : matching) {
            if (r.handler.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                r.method.invoke(r.listener, event);
            } catch (InvocationTargetException e) {
                r.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + r.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event;
    }

    /** Runs a command line (without its slash) as the sender, as the server's command map does. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        if (label.startsWith("/")) {
            label = label.substring(1);
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        // Only the plug-in's own commands and their aliases are found, so a line naming a server
        // command such as /help gets the unknown-command reply.
        PluginCommand command = command(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        Map<String, Object> declared = plugin.getDescription().getCommands().get(command.getName());
        Object permission = declared.get("permission");
        if (permission != null && !sender.hasPermission(permission.toString())) {
            Object refusal = declared.get("permission-message");
            sender.sendMessage(refusal != null ? refusal.toString()
                    : ChatColor.RED + "I'm sorry, but you do not have permission to perform this command. "
                            + "Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        CommandExecutor executor = command.getExecutor();
        if (executor == null) {
            return false;
        }
        try {
            if (!executor.onCommand(sender, command, label, args) && declared.get("usage") != null) {
                for (String line : declared.get("usage").toString().replace("<command>", label).split("\n")) {
                    sender.sendMessage(line);
                }
            }
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + plugin.getName(), t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** The completions the command's tab completer offers for a partly typed line. */
    public List<String> complete(CommandSender sender, String partialLine) {
        String[] parts = partialLine.split(" ", -1);
        PluginCommand command = command(parts[0].toLowerCase(Locale.ROOT).replaceFirst("^/", ""));
        TabCompleter completer = command == null ? null : command.getTabCompleter();
        // A line with no space yet gets no completions here, where the real server offers the
        // matching command names.
        if (completer == null || parts.length < 2) {
            return List.of();
        }
        List<String> result = completer.onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return result == null ? List.of() : result;
    }

    private PluginCommand command(String label) {
        if (plugin == null) {
            return null;
        }
        for (Map.Entry<String, Map<String, Object>> e : plugin.getDescription().getCommands().entrySet()) {
            Object aliases = e.getValue().get("aliases");
            boolean alias = aliases instanceof Collection<?> list ? list.contains(label) : label.equals(aliases);
            if (e.getKey().equalsIgnoreCase(label) || alias) {
                return plugin.getCommand(e.getKey());
            }
        }
        return null;
    }

    /**
     * Only direct grants from permit and the plugin.yml default are consulted; permission children
     * and attachments added by the plug-in play no part, unlike the real permission system.
     */
    boolean hasPermission(PlayerImpl player, String permission) {
        Boolean granted = grants.getOrDefault(player.name, Map.of()).get(permission);
        if (granted != null) {
            return granted;
        }
        // An undeclared permission falls to "op", as in Bukkit, so a joined player, always an
        // operator here, has it unless permit denies it.
        Object declared = permissions.get(permission) instanceof Map<?, ?> p ? p.get("default") : null;
        String rule = declared == null ? "op" : declared.toString().toLowerCase(Locale.ROOT);
        return switch (rule) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop" -> !player.op;
            default -> player.op;
        };
    }

    /** Records a line that went to a recipient and writes it to the output with the recipient's name. */
    void deliver(String recipient, String text) {
        String plain = ChatColor.stripColor(text == null ? "" : text);
        String name = recipient.contains(" ") ? recipient.substring(recipient.indexOf(' ') + 1) : recipient;
        String kind = recipient.contains(" ") ? recipient.substring(0, recipient.indexOf(' ')) + " " : "";
        messages.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(kind + plain);
        for (String line : plain.split("\n", -1)) {
            out.println("[" + recipient + "] " + line);
        }
    }

    /** Disables the plug-in (its onDisable, then its tasks and handlers go), and lets another server start. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        disablePlugin();
        for (Player player : getOnlinePlayers()) {
            ((PlayerImpl) Backed.of(player)).online = false;
        }
        scheduler.shutdown();
        if (jarLoader != null) {
            try {
                jarLoader.close();
            } catch (IOException ignored) {
                // the process ends anyway
            }
        }
        HandlerList.setUnregisterHandler(null);
        current = null;
        // Bukkit.setServer refuses a second server while one is set, so the field is cleared by
        // reflection to let the next start succeed.
        try {
            java.lang.reflect.Field server = Bukkit.class.getDeclaredField("server");
            server.setAccessible(true);
            server.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void disablePlugin() {
        if (plugin == null) {
            return;
        }
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
            try {
                plugin.setEnabled(false);
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
            }
        }
        scheduler.cancelTasks(plugin);
        handlers.removeIf(r -> r.plugin == plugin);
    }

    // --- PluginManager ---

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // A disabled owner gets IllegalStateException here, where Bukkit's plugin manager throws
        // IllegalPluginAccessException.
        if (!owner.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        LinkedHashSet<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                owner.getLogger().severe(owner.getName() + " attempted to register an invalid EventHandler method "
                        + "signature \"" + method + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Registration(listener, owner, method, handler));
        }
    }

    private void unregister(Listener listener) {
        handlers.removeIf(r -> r.listener == listener);
    }

    // --- Server ---

    @Override
    public String getVersion() {
        return "stand-in (MC: " + getMinecraftVersion() + ")";
    }

    /**
     * Always this version, whatever the plug-in was built against, where the real server reports
     * its own build.
     */
    @Override
    public String getMinecraftVersion() {
        return "1.21.4";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Entity getEntity(UUID id) {
        return world.entity(id);
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public int broadcastMessage(String message) {
        Collection<? extends Player> online = getOnlinePlayers();
        String plain = ChatColor.stripColor(message);
        for (Player player : online) {
            messages.computeIfAbsent(player.getName(), k -> new CopyOnWriteArrayList<>()).add(plain);
        }
        deliver(BROADCAST, message);
        return online.size();
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ScoreboardManager getScoreboardManager() {
        return scoreboards;
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return Scoreboards.Bar.create(title, color, style);
    }

    @Override
    public BlockData createBlockData(Material material) {
        return BlockDataImpl.create(material);
    }

    @Override
    public boolean isPrimaryThread() {
        // True only on the thread that created this server's scheduler, the one that called start,
        // not on a dedicated server thread.
        return scheduler.isMainThread();
    }

    /** The console: every permission; its replies are recorded under CONSOLE. */
    private final class Console implements CommandSender {
        @Override
        public void sendMessage(String message) {
            deliver(CONSOLE, message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // Every permission is granted, even one whose plugin.yml default is false; the real
            // console is an operator under the normal defaults, so a false default denies it
            // there.
            return true;
        }
    }

    /** The plug-in's log, line by line on the output. */
    private final class LogLines extends Handler {
        @Override
        public void publish(LogRecord record) {
            String message = record.getMessage();
            if (record.getParameters() != null) {
                message = java.text.MessageFormat.format(message, record.getParameters());
            }
            deliver("log", record.getLevel() + " " + message);
            if (record.getThrown() != null) {
                java.io.StringWriter trace = new java.io.StringWriter();
                record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                for (String line : trace.toString().split("\\R")) {
                    out.println("[log] " + line);
                }
            }
        }

        @Override
        public void flush() {
            out.flush();
        }

        @Override
        public void close() {
        }
    }
}
