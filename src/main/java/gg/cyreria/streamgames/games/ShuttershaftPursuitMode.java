/*
 * Runs a one-streamer chase through a tunnel built above the configured arena, where a penned wolf
 * follows the streamer's walked path and three shutters fall ahead. start saves the world
 * settings, claims chunks and sets building, so the per-tick task writes the course in slices and
 * then calls startPursuit to seed the trail and pen the hound. While a run is live, each tick
 * records the streamer's floor position into a trail with cumulative distances, drops shutters,
 * checks the goal and moves the hound a fixed distance along the trail; a catch or the per-second
 * countdown ends the run. Viewer gifts resolve to an action through a coin floor lookup, and are
 * applied at once or queued in arrival order. Every block the mode writes goes through write,
 * which keeps each block's first state so stop can restore it, and the event guards protect the
 * course box while running.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Tunnel sprint for a single streamer. A Cave Hound follows the streamer's walked
 * trail while three shutters drop ahead. Gift tiers can mark a soft block,
 * break into a shutter, recall the hound, or rebuild a shutter.
 * Mode id {@value #MODE_ID}.
 */
public class ShuttershaftPursuitMode extends GameMode implements Listener {

    /**
     * Passed to the GameMode constructor as this mode's id.
     */
    public static final String MODE_ID = "shuttershaft";

    /**
     * Scoreboard tag put on the hound; sweepEntities removes any tagged entity whose id is not the
     * current houndId.
     */
    private static final String TAG = "tti_shuttershaft";
    /**
     * Key prefix for round-seconds, hound-speed, hound-delay-seconds and the tiers section.
     */
    private static final String CONFIG = "game.shuttershaft.";

    // Local course coordinates, relative to startX, floorY and pathZ.
    private static final int MIN_X = -4;
    /**
     * Local x runs from -4 to 94 inclusive, so there are 99 columns.
     */
    private static final int MAX_X = 94;
    /**
     * Local z runs from -9 to 9, which gives a WIDTH of 19.
     */
    private static final int MIN_Z = -9;
    private static final int MAX_Z = 9;
    /**
     * Six layers: local y 0 is the floor and local y 5 is the top of the roof.
     */
    private static final int HEIGHT = 6;
    private static final int WIDTH = MAX_Z - MIN_Z + 1;
    /**
     * 99 * 19 * 6 = 11286 cells; at 1500 cells a tick the build finishes on its eighth tick.
     */
    private static final int BUILD_VOLUME = (MAX_X - MIN_X + 1) * WIDTH * HEIGHT;
    // Blocks written per tick while the tunnel is being built.
    private static final int BUILD_BUDGET = 1500;
    /**
     * Local x of the first column of each shutter; a shutter fills that column and the next, at
     * lane height y 1 to 3.
     */
    private static final int[] SHUTTERS = {25, 50, 75};
    /**
     * Z order used by shutterCells, so the centre lane comes before the two side lanes and
     * rebuilds fill the centre first.
     */
    private static final int[] CENTRE_FIRST = {0, -1, 1};
    /**
     * Solid material for each shutter, indexed by shutter number, so the first shutter is yellow
     * and the last is red.
     */
    private static final Material[] BANDS = {
            Material.YELLOW_CONCRETE, Material.ORANGE_CONCRETE, Material.RED_CONCRETE
    };
    /**
     * Material for the soft centre cells of each shutter (z 0, y 1 and 2), the ones the streamer
     * is expected to mine.
     */
    private static final Material[] GLASS = {
            Material.YELLOW_STAINED_GLASS, Material.ORANGE_STAINED_GLASS, Material.RED_STAINED_GLASS
    };
    /**
     * Added to gift messages that arrive after a run has ended when the gift cannot restart it.
     */
    private static final String RUN_OVER = " (run over - 999 starts a new run)";

    /**
     * Gift effects; key is the spelling accepted in the tiers config and label is the wording used
     * in chat.
     */
    enum Action {
        MARK("mark", "a soft-block marker"),
        BREAK_2("break-2", "a pick assist"),
        RECALL("recall", "a hound recall"),
        REBUILD_4("rebuild-4", "a rebuild"),
        REBUILD_8("rebuild-8", "a big rebuild");

        final String key;
        final String label;

        Action(String key, String label) {
            this.key = key;
            this.label = label;
        }

        /**
         * Trims the value, lower-cases it and turns underscores into hyphens, so "REBUILD_4"
         * matches rebuild-4; null or an unknown key gives null.
         */
        static Action fromKey(String raw) {
            if (raw == null) return null;
            String key = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
            for (Action action : values()) {
                if (action.key.equals(key)) return action;
            }
            return null;
        }
    }

    /**
     * Keys are minimum coin counts; resolveAction picks the highest key that does not exceed the
     * gift.
     */
    static TreeMap<Integer, Action> defaultTiers() {
        TreeMap<Integer, Action> result = new TreeMap<>();
        result.put(1, Action.MARK);
        result.put(5, Action.BREAK_2);
        result.put(99, Action.RECALL);
        result.put(499, Action.REBUILD_4);
        result.put(999, Action.REBUILD_8);
        return result;
    }

    /**
     * A null or empty map falls back to the defaults. floorEntry picks the highest tier at or
     * below the coin count, so with the defaults 150 coins gives RECALL. A count below every key,
     * such as 0, gets the lowest tier (MARK) instead of nothing.
     */
    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        if (tiers == null || tiers.isEmpty()) tiers = defaultTiers();
        Map.Entry<Integer, Action> entry = tiers.floorEntry(coins);
        return entry == null ? tiers.firstEntry().getValue() : entry.getValue();
    }

    private record Gift(Action action, String user, int coins) {
        /**
         * True for any gift of 999 coins or more whatever its tier, and for a REBUILD_8 gift of
         * any amount.
         */
        boolean canRestart() {
            return coins >= 999 || action == Action.REBUILD_8;
        }
    }

    /**
     * distance is the path length from the first trail point to this one, summed segment by
     * segment.
     */
    private record TrailPoint(Location at, double distance) {
    }

    private final StreamGamesPlugin plugin;
    private final OverlayState overlay = OverlayState.getInstance();
    /**
     * First state seen for each block the mode writes; computeIfAbsent keeps the earliest one, so
     * later writes never replace what stop restores.
     */
    private final Map<Block, BlockState> originalBlocks = new LinkedHashMap<>();
    /**
     * Only chunks whose addPluginChunkTicket call returned true are kept, so stop removes only the
     * tickets this mode added.
     */
    private final Set<Chunk> ownedTickets = new HashSet<>();
    /**
     * Cells placed by rebuild gifts; breaks remove them, and the set's size is reported in
     * getState.
     */
    private final Set<Block> giftBlocks = new HashSet<>();
    /**
     * Marked block mapped to the tick at which its marker expires.
     */
    private final Map<Block, Long> markers = new HashMap<>();
    /**
     * Gifts waiting to be applied, oldest first; tick takes at most one per tick.
     */
    private final Deque<Gift> queuedGifts = new ArrayDeque<>();
    /**
     * Per shutter, whether it has fallen in the current run; this stops the tick loop from
     * dropping it twice.
     */
    private final boolean[] dropped = new boolean[SHUTTERS.length];
    /**
     * Floor positions the streamer has walked; the hound follows them in order, and respawns and
     * out-of-course returns use the last one.
     */
    private final List<TrailPoint> trail = new ArrayList<>();

    private TreeMap<Integer, Action> tiers;
    private World world;
    private int startX;
    private int floorY;
    private int pathZ;
    private BoundingBox courseBox;
    private BoundingBox spawnBox;
    private UUID streamerId;
    private UUID houndId;
    private Location returnLocation;
    /**
     * The hound's logical position; with its AI and gravity off, the wolf is teleported here
     * instead of moving on its own.
     */
    private Location houndAt;
    /**
     * Boxed so stop can skip restoring when no value was read.
     */
    private Boolean oldKeepInventory;
    private Difficulty oldDifficulty;
    private BukkitTask tickTask;
    private BukkitTask secondTask;
    private BossBar houndBar;
    private boolean running;
    private boolean building;
    private boolean won;
    private boolean lost;
    private boolean houndReleased;
    /**
     * Set only around the hound's own spawn, so onSpawn lets that one spawn through.
     */
    private boolean spawningNow;
    /**
     * Set on respawn and cleared by tick once the streamer is alive again, so the kit goes to a
     * live player.
     */
    private boolean needsKit;
    /**
     * While true the release delay has not started; it starts when the streamer first passes local
     * x 2.5.
     */
    private boolean waitingForFirstMove;
    /**
     * Next cell index in build order, from 0 to BUILD_VOLUME; getState turns it into a percentage.
     */
    private int buildCursor;
    /**
     * Index of the last trail point the hound has reached; the hound always heads for the point
     * after it.
     */
    private int lastReached;
    /**
     * Index of the shutter ahead of the streamer, from 0 to 3, kept only for getState.
     */
    private int nextShutter;
    private int maxSeconds;
    private int remainingSeconds;
    private double houndSpeed;
    /**
     * Counted by the tick task; the second task and the release delay use it as their clock.
     */
    private long ticks;
    /**
     * Tick at which the hound is released; Long.MAX_VALUE while waiting for the first move.
     */
    private long releaseTick;
    private long delayTicks;
    /**
     * The countdown drops a second only once ticks reaches this value, so seconds follow game
     * ticks rather than calls to second.
     */
    private long nextTimerTick;

    public ShuttershaftPursuitMode(StreamGamesPlugin plugin) {
        super(MODE_ID);
        this.plugin = plugin;
    }

    @Override
    public void start() {
        // Stops a second start while a run is active.
        if (running) return;
        streamerId = plugin.getGameManager().getSessionStreamerId();
        Player streamer = streamer();
        // If there is no streamer or no course, the method returns with running still false, so
        // stop and handleEvent stay idle.
        if (streamer == null || !locateCourse()) {
            plugin.getLogger().warning("Shuttershaft Pursuit needs an online streamer and sufficient build height.");
            return;
        }

        // round-seconds is kept at 1 or more, hound-speed is clamped to 1 to 8 blocks a second,
        // and the delay is turned into ticks (the default 6 seconds gives 120) with negatives
        // treated as 0.
        maxSeconds = Math.max(1, plugin.getConfig().getInt(CONFIG + "round-seconds", 240));
        houndSpeed = Math.clamp(plugin.getConfig().getDouble(CONFIG + "hound-speed", 3.2), 1.0, 8.0);
        delayTicks = 20L * Math.max(0, plugin.getConfig().getInt(CONFIG + "hound-delay-seconds", 6));
        tiers = loadTiers();
        // Taken before any teleport, so stop sends the streamer back to where they stood.
        returnLocation = streamer.getLocation();
        // Both world settings are saved before they are changed below, so stop can put them back.
        oldKeepInventory = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        oldDifficulty = world.getDifficulty();
        // building makes the first ticks write the course and hold the streamer at the start
        // instead of running the chase.
        building = true;
        running = true;
        won = lost = houndReleased = needsKit = false;
        nextShutter = 0;
        buildCursor = 0;
        ticks = 0;
        remainingSeconds = maxSeconds;
        Arrays.fill(dropped, false);

        world.setGameRule(GameRule.KEEP_INVENTORY, true);
        // A peaceful world is raised to normal difficulty for the run; stop restores the saved
        // difficulty.
        if (oldDifficulty == Difficulty.PEACEFUL) {
            world.setDifficulty(Difficulty.NORMAL);
        }
        // Registered after running is set, because every guard checks running.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        holdChunks();
        // Clears leftover tagged entities and any mobs inside the course before building; items
        // are left alone.
        sweepEntities(false);
        giveKit(streamer);

        houndBar = Bukkit.createBossBar("Cave Hound in the pen", BarColor.RED, BarStyle.SOLID);
        for (Player online : Bukkit.getOnlinePlayers()) {
            houndBar.addPlayer(online);
        }
        // The game loop runs every tick from the next tick; the countdown and upkeep run once a
        // second.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        secondTask = Bukkit.getScheduler().runTaskTimer(plugin, this::second, 20L, 20L);
        overlay.recordSystem("Shuttershaft Pursuit started");
        plugin.refreshOverlayState();
    }

    private boolean locateCourse() {
        // The world comes from setup.arena.world, then setup.spawn.world, then the first loaded
        // world.
        String worldName = plugin.getConfig().getString("setup.arena.world", "");
        if (worldName.isBlank()) {
            worldName = plugin.getConfig().getString("setup.spawn.world", "");
        }
        world = worldName.isBlank() ? null : Bukkit.getWorld(worldName);
        if (world == null && !Bukkit.getWorlds().isEmpty()) {
            world = Bukkit.getWorlds().getFirst();
        }
        // The world needs at least HEIGHT + 34 = 40 blocks of vertical range.
        if (world == null || world.getMaxHeight() - world.getMinHeight() < HEIGHT + 34) {
            return false;
        }

        Location fallback = world.getSpawnLocation();
        int worldX = plugin.getConfig().getInt("setup.spawn.x", fallback.getBlockX());
        int worldZ = plugin.getConfig().getInt("setup.spawn.z", fallback.getBlockZ());
        // One below the spawn height, because spawn y is where a player stands and the floor is
        // the block under it.
        int floor = plugin.getConfig().getInt("setup.spawn.y", fallback.getBlockY()) - 1;

        // The course is offset from the arena centre and lifted 60 blocks above its floor.
        startX = plugin.getConfig().getInt("setup.arena.center.x", worldX) - 60;
        pathZ = plugin.getConfig().getInt("setup.arena.center.z", worldZ) - 2400;
        // Example: centre x 0, z 0 and floor 64 give startX -60, pathZ -2400 and floorY 124; the
        // clamp keeps floorY between 10 above the world bottom and 30 below its top.
        floorY = Math.clamp(plugin.getConfig().getInt("setup.arena.floor-y", floor) + 60,
                world.getMinHeight() + 10, world.getMaxHeight() - 30);

        // The maxima get +1 because a block at x fills x to x+1; the y extent covers the six
        // layers floorY to floorY+5.
        courseBox = new BoundingBox(
                startX + MIN_X, floorY, pathZ + MIN_Z,
                startX + MAX_X + 1, floorY + HEIGHT, pathZ + MAX_Z + 1);
        // Eight blocks wider on every side; used only to cancel creature spawns near the course.
        spawnBox = courseBox.clone().expand(8);
        return true;
    }

    private void holdChunks() {
        // Shifting right by 4 turns block coordinates into chunk coordinates and rounds down for
        // negatives too, so startX -60 covers chunks -4 to 2 (blocks -64 to 34).
        for (int x = (startX + MIN_X) >> 4; x <= (startX + MAX_X) >> 4; x++) {
            for (int z = (pathZ + MIN_Z) >> 4; z <= (pathZ + MAX_Z) >> 4; z++) {
                Chunk chunk = world.getChunkAt(x, z);
                if (chunk.addPluginChunkTicket(plugin)) ownedTickets.add(chunk);
            }
        }
    }

    /**
     * Each key is a coin threshold and each value an action key. Entries that are not numbers, are
     * negative or name an unknown action are logged and skipped, and if none are valid the
     * defaults are used.
     */
    private TreeMap<Integer, Action> loadTiers() {
        TreeMap<Integer, Action> result = new TreeMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(CONFIG + "tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // Parsed before the try so a bad action and a bad number fall through to the same
                // warning.
                Action action = Action.fromKey(section.getString(key));
                try {
                    int coins = Integer.parseInt(key.trim());
                    if (coins >= 0 && action != null) {
                        result.put(coins, action);
                        continue;
                    }
                } catch (NumberFormatException ignored) {
                }
                plugin.getLogger().warning("Shuttershaft Pursuit ignoring invalid tier '" + key + "'.");
            }
        }
        return result.isEmpty() ? defaultTiers() : result;
    }

    @Override
    public void stop() {
        if (!running) return;
        // Cleared first; handleEvent and every guard check running.
        running = false;
        if (tickTask != null) tickTask.cancel();
        if (secondTask != null) secondTask.cancel();
        HandlerList.unregisterAll(this);
        if (houndBar != null) houndBar.removeAll();

        Player streamer = streamer();
        if (streamer != null) {
            // Removes any Haste left from a pick-assist gift.
            streamer.removePotionEffect(PotionEffectType.HASTE);
            teleport(streamer, returnLocation);
        }
        // houndId is cleared before the sweep, so sweepEntities(true) removes every tagged entity,
        // plus items and mobs inside the course.
        Entity hound = houndId == null ? null : Bukkit.getEntity(houndId);
        if (hound != null) hound.remove();
        houndId = null;
        sweepEntities(true);
        for (BlockState state : originalBlocks.values()) {
            // Forced restore without physics; the entries go back in the order the blocks were
            // first written.
            state.update(true, false);
        }
        originalBlocks.clear();
        for (Chunk chunk : ownedTickets) {
            chunk.removePluginChunkTicket(plugin);
        }
        ownedTickets.clear();
        if (oldKeepInventory != null) world.setGameRule(GameRule.KEEP_INVENTORY, oldKeepInventory);
        world.setDifficulty(oldDifficulty);
        queuedGifts.clear();
        giftBlocks.clear();
        markers.clear();
        trail.clear();
        houndAt = null;
        building = false;
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Clears any shutter or outcome title still showing.
            online.resetTitle();
        }
        overlay.recordSystem("Shuttershaft Pursuit stopped");
        plugin.refreshOverlayState();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** This mode can run without a round timer. */
    @Override
    public boolean supportsTimerlessRound() {
        return true;
    }

    private Player streamer() {
        // Null when there is no session streamer id, or when that player cannot be found or is not
        // online.
        Player player = streamerId == null ? null : Bukkit.getPlayer(streamerId);
        return player == null || !player.isOnline() ? null : player;
    }

    /**
     * Puts the player in survival without flight or invulnerability, empties the inventory, armour
     * and offhand, gives a stone pickaxe and four cooked beef, and refills health and hunger. Used
     * at start, after a respawn and for a new run.
     */
    private void giveKit(Player player) {
        player.setGameMode(org.bukkit.GameMode.SURVIVAL);
        player.setFlying(false);
        player.setAllowFlight(false);
        player.setInvulnerable(false);
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        player.getInventory().setItemInOffHand(null);
        player.getInventory().setHeldItemSlot(0);
        player.getInventory().addItem(
                new ItemStack(Material.STONE_PICKAXE),
                new ItemStack(Material.COOKED_BEEF, 4));
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(20f);
    }

    private Location onFloor(int localX, int localZ) {
        // Centre of the cell, standing on the floor; yaw -90 faces positive x, toward the goal.
        return new Location(world, startX + localX + 0.5, floorY + 1, pathZ + localZ + 0.5, -90f, 0f);
    }

    private void teleport(Player player, Location location) {
        // Resets fall distance and velocity around the teleport, so a fall or a jump does not
        // carry over.
        player.setFallDistance(0f);
        player.teleport(location);
        player.setVelocity(new Vector());
    }

    private Block block(int localX, int localY, int localZ) {
        return world.getBlockAt(startX + localX, floorY + localY, pathZ + localZ);
    }

    private void write(Block block, BlockData data) {
        // Records the block's state before its first change, then sets the data with physics off
        // so neighbouring blocks are not updated.
        originalBlocks.computeIfAbsent(block, Block::getState);
        block.setBlockData(data, false);
    }

    private void buildBudget() {
        // Writes at most BUILD_BUDGET cells per call and never passes BUILD_VOLUME.
        int end = Math.min(BUILD_VOLUME, buildCursor + BUILD_BUDGET);
        while (buildCursor < end) {
            int index = buildCursor++;
            // Cells are ordered x-major, then z, then y.
            int x = MIN_X + (index / (WIDTH * HEIGHT));
            // Each x column holds WIDTH * HEIGHT = 114 cells; for example, index 120 gives x = -4
            // + 1 = -3, z = -9 + (20 % 19) = -8 and y = 0.
            int z = MIN_Z + ((index / HEIGHT) % WIDTH);
            int localY = index % HEIGHT;
            BlockData data = courseMaterial(x, localY, z).createBlockData();
            // Only the lamp above the pen starts lit.
            if (data instanceof Lightable lamp) lamp.setLit(x == 0);
            // Bisected blocks (the hatch trapdoor) are set to their top half.
            if (data instanceof Bisected hatch) hatch.setHalf(Bisected.Half.TOP);
            write(block(x, localY, z), data);
        }
    }

    /**
     * The material of one course cell: a three-wide lane with a gold goal and a trapdoor
     * hatch at its far end, a side gallery around each shutter, and deepslate everywhere else.
     */
    private static Material courseMaterial(int localX, int localY, int localZ) {
        // The lane covers local x -3 to 91 and z -1 to 1; its floor is gold from x 89, the goal
        // area, and it is open for three blocks above the floor.
        if (localX >= -3 && localX <= 91 && Math.abs(localZ) <= 1) {
            if (localY == 0) return localX >= 89 ? Material.GOLD_BLOCK : Material.POLISHED_DEEPSLATE;
            if (localY <= 3) return Material.AIR;
            // Above the goal, the centre cell at y 4 is the trapdoor and y 5 is open.
            if (localX == 89 && localZ == 0) return localY == 4 ? Material.OAK_TRAPDOOR : Material.AIR;
            // Ceiling lights in the centre column: redstone lamps at x 0 and six before each
            // shutter (19, 44 and 69), and sea lanterns at other multiples of 5.
            if (localY == 4 && localZ == 0) {
                if (localX == 0) return Material.REDSTONE_LAMP;
                for (int shutter : SHUTTERS) {
                    if (localX == shutter - 6) return Material.REDSTONE_LAMP;
                }
                if (localX % 5 == 0) return Material.SEA_LANTERN;
            }
        }
        for (int shutter : SHUTTERS) {
            int rel = localX - shutter;
            // The gallery spans 8 columns before a shutter to 9 after it; for shutter 25 that is x
            // 17 to 34, with openings at x 17 and 18 and at x 33 and 34.
            if (rel >= -8 && rel <= 9) {
                // side openings connect the lane to the gallery at both ends
                boolean opening = (rel <= -7 || rel >= 8) && localZ >= -3 && localZ <= -2;
                // The gallery is three wide: z -8 to -6 beside the shutter and z -6 to -4 near its
                // ends. The shared z -6 joins the two parts, and the openings at z -3 and -2 link
                // z -4 to the lane edge at z -1.
                int outer = rel >= -3 && rel <= 4 ? -8 : -6;
                if (opening || localZ >= outer && localZ <= outer + 2) {
                    if (localY == 0) return Material.MOSSY_COBBLESTONE;
                    if (localY <= 2) return Material.AIR;
                    // The gallery is two blocks high, with a sea lantern in its ceiling every 5 x
                    // along its middle row.
                    if (localY == 3 && localX % 5 == 0 && localZ == outer + 1) return Material.SEA_LANTERN;
                }
            }
        }
        return Material.DEEPSLATE;
    }

    private void tick() {
        ticks++;
        Player streamer = streamer();
        // The kit is given once the respawned streamer is alive.
        if (needsKit && streamer != null && !streamer.isDead()) {
            giveKit(streamer);
            needsKit = false;
        }
        // While building, the streamer is held at the start each tick. When the last cell is
        // written the chase begins, and the return keeps gameplay from running on a build tick.
        if (building) {
            buildBudget();
            if (streamer != null && !streamer.isDead()) teleport(streamer, onFloor(1, 0));
            if (buildCursor >= BUILD_VOLUME) {
                building = false;
                startPursuit();
                overlay.recordSystem("The tunnel is ready");
                plugin.refreshOverlayState();
            }
            return;
        }
        // Redraws live markers every 5 ticks and drops expired ones.
        if (ticks % 5L == 0L) showMarkers();
        if (streamer == null) {
            // With the streamer offline, one queued gift per tick is announced as missed and
            // dropped.
            if (!queuedGifts.isEmpty()) offlineGift(queuedGifts.removeFirst());
            return;
        }
        // A dead streamer leaves the queue untouched until they respawn.
        if (streamer.isDead()) return;
        if (!inCourse(streamer.getLocation())) {
            // Anyone leaving the course box is put back on the last trail point.
            teleport(streamer, trail.getLast().at());
            return;
        }
        // Queued gifts are still applied after a run ends, so a restart gift in the queue can
        // start a new run.
        if (!queuedGifts.isEmpty()) applyGift(streamer, queuedGifts.removeFirst());
        if (won || lost) return;

        Location location = streamer.getLocation();
        Location floor = floorPosition(location);
        // A point is added only after a move of at least 0.25 blocks (0.0625 squared).
        // floorPosition drops the height to the standing surface, so jumps do not put points in
        // the air.
        if (floor.distanceSquared(trail.getLast().at()) >= 0.0625) appendPoint(floor);
        nextShutter = nextShutterAhead(location);
        for (int i = 0; i < SHUTTERS.length; i++) {
            // A shutter drops once the streamer's block x reaches six short of it (local 19, 44 or
            // 69), the column of its warning lamp.
            if (!dropped[i] && location.getBlockX() >= startX + SHUTTERS[i] - 6) {
                dropShutter(i, streamer);
            }
        }

        // The win needs feet on the gold floor: local x 89 to 91, within one block of the centre
        // lane and at floor height.
        if (location.getBlockX() >= startX + 89 && location.getBlockX() <= startX + 91
                && Math.abs(location.getBlockZ() - pathZ) <= 1
                && location.getBlockY() == floorY + 1) {
            finish(true, "You reached the daylight hatch");
            return;
        }
        // Starting at local x 1.5, the streamer must move a block forward before the release delay
        // starts; with a 120-tick delay and a first move at tick 300, the hound leaves at tick
        // 420.
        if (waitingForFirstMove && location.getX() >= startX + 2.5) {
            waitingForFirstMove = false;
            releaseTick = ticks + delayTicks;
        }
        if (ticks >= releaseTick) houndReleased = true;

        Wolf hound = ensureHound();
        if (ticks % 60L == 0L) {
            // A growl every 60 ticks, louder when the streamer is within 8 blocks (64 squared) of
            // the hound.
            boolean close = location.distanceSquared(houndAt) <= 64.0;
            world.playSound(houndAt, Sound.ENTITY_WOLF_GROWL, close ? 1.6f : 0.8f, 0.9f);
        }
        if (houndReleased && hound != null) {
            advanceHound(hound);
            double gapX = location.getX() - houndAt.getX();
            double gapZ = location.getZ() - houndAt.getZ();
            // A catch needs a flat distance of at most 1.2 blocks (1.44 squared) and a height gap
            // under 1.5; it is checked only after release.
            if (gapX * gapX + gapZ * gapZ <= 1.44
                    && Math.abs(location.getY() - houndAt.getY()) < 1.5) {
                finish(false, "The hound caught you");
            }
        }
    }

    private void second() {
        sweepEntities(false);
        if (!building) {
            ensureHound();
            updateHoundBar();
            // During building the countdown does not run, and after a run ends it is frozen.
            if (!won && !lost && ticks >= nextTimerTick) {
                nextTimerTick = ticks + 20L;
                // With the timer off, nextTimerTick still advances but no second is taken;
                // reaching zero ends the run as a loss.
                if (!timerless() && --remainingSeconds <= 0) {
                    finish(false, "Out of time");
                }
            }
        }
        plugin.refreshOverlayState();
    }

    /**
     * Called after the build and from newRun. It seeds the trail with the pen at local x -2, the
     * first lamp at 0 and the start at 1, at path distances 0, 2 and 3, and then pens the hound at
     * the first point.
     */
    private void startPursuit() {
        nextShutter = 0;
        lost = won = false;
        remainingSeconds = maxSeconds;
        nextTimerTick = ticks + 20L;
        trail.clear();
        appendPoint(onFloor(-2, 0));
        appendPoint(onFloor(0, 0));
        appendPoint(onFloor(1, 0));
        returnHoundTo(0);
        updateHoundBar();
    }

    /**
     * Walks down from the player's block while the block below is air, never lower than standing
     * on the floor. A jump at floorY+2.3 stands on floorY+1, so the point is given that height,
     * with x and z unchanged.
     */
    private Location floorPosition(Location location) {
        int y = location.getBlockY();
        while (y > floorY + 1
                && world.getBlockAt(location.getBlockX(), y - 1, location.getBlockZ()).getType().isAir()) {
            y--;
        }
        Location result = location.clone();
        result.setY(y);
        return result;
    }

    private void appendPoint(Location location) {
        double distance = 0.0;
        if (!trail.isEmpty()) {
            TrailPoint last = trail.getLast();
            // Cumulative length: the previous point's distance plus the straight line from it.
            distance = last.distance() + last.at().distance(location);
        }
        trail.add(new TrailPoint(location, distance));
    }

    private Wolf hound() {
        Entity entity = houndId == null ? null : Bukkit.getEntity(houndId);
        // Null when no id is known, or when the entity is missing, is not a wolf, is no longer
        // valid or is dead.
        return entity instanceof Wolf wolf && wolf.isValid() && !wolf.isDead() ? wolf : null;
    }

    private Wolf ensureHound() {
        Wolf existing = hound();
        if (existing != null) return existing;
        // Marks this as the mode's own spawn so onSpawn does not cancel it; the finally block
        // clears the flag even if the spawn throws.
        spawningNow = true;
        try {
            // The wolf is set up in the spawn callback, before it is added to the world: tagged,
            // named, no AI or gravity, invulnerable and persistent, so only advanceHound moves it.
            Wolf wolf = world.spawn(houndAt, Wolf.class, spawned -> {
                spawned.addScoreboardTag(TAG);
                spawned.setCustomName(ChatColor.RED + "Cave Hound");
                spawned.setCustomNameVisible(true);
                spawned.setAdult();
                spawned.setAI(false);
                spawned.setGravity(false);
                spawned.setInvulnerable(true);
                spawned.setSilent(false);
                spawned.setCollidable(false);
                spawned.setPersistent(true);
                spawned.setRemoveWhenFarAway(false);
            });
            houndId = wolf.getUniqueId();
            // The id is kept even when the new wolf is not valid, and null is returned in that
            // case.
            return wolf.isValid() ? wolf : null;
        } finally {
            spawningNow = false;
        }
    }

    private void advanceHound(Wolf wolf) {
        // Blocks per tick; the default 3.2 blocks a second gives 0.16.
        double budget = houndSpeed / 20.0;
        // Already at the newest point, so it neither moves nor teleports.
        if (lastReached == trail.size() - 1) return;
        // Spends the budget along trail segments. If the next point is 0.1 away with 0.16 to
        // spend, the hound reaches it, lastReached advances, and the remaining 0.06 moves it
        // partway toward the following point.
        while (budget > 0.0 && lastReached < trail.size() - 1) {
            Vector toNext = trail.get(lastReached + 1).at().toVector().subtract(houndAt.toVector());
            double distance = toNext.length();
            if (distance > 0.0) houndAt.setDirection(toNext);
            if (budget < distance) {
                // multiply scales toNext in place, so only the budget's share of the segment is
                // added.
                houndAt.add(toNext.multiply(budget / distance));
                break;
            }
            houndAt.add(toNext);
            budget -= distance;
            lastReached++;
        }
        wolf.teleport(houndAt);
    }

    private double houndDistance() {
        if (trail.isEmpty()) return 0.0;
        TrailPoint nearest = trail.get(lastReached);
        // Remaining path: the last point's cumulative distance, minus that of the point the hound
        // last reached, minus the hound's straight-line progress past it. For example, 40 - 25 -
        // 1.5 = 13.5, with negatives clamped to 0.
        return Math.max(0.0, trail.getLast().distance() - nearest.distance() - nearest.at().distance(houndAt));
    }

    private void updateHoundBar() {
        double distance = houndDistance();
        houndBar.setTitle("Cave Hound " + Math.round(distance) + " m behind");
        // Full bar at 30 blocks or more; a distance of 13.5 shows "14 m" at 0.45.
        houndBar.setProgress(Math.min(1.0, distance / 30.0));
    }

    private void returnHoundTo(int trailIndex) {
        lastReached = trailIndex;
        // Cloned, because advanceHound moves houndAt in place and would otherwise move the trail
        // point too.
        houndAt = trail.get(trailIndex).at().clone();
        // Back in the pen the release waits for the first move again. If the streamer is already
        // past x 2.5, the next tick restarts the full delay.
        if (trailIndex == 0) {
            waitingForFirstMove = true;
            releaseTick = Long.MAX_VALUE;
            houndReleased = false;
        }
        Wolf wolf = ensureHound();
        if (wolf != null) wolf.teleport(houndAt);
    }

    private int previousLampPoint() {
        double currentX = houndAt.getX();
        // Walks back from lastReached. It returns the first point whose x lies at or before a lamp
        // centre (local 0, 19, 44 or 69, plus 0.5) that the hound has passed since that point,
        // with the span running up to the hound, or up to the point after it further back. If no
        // lamp is found it returns 0, the pen.
        for (int i = lastReached; i >= 0; i--) {
            double pointX = trail.get(i).at().getX();
            for (int k = SHUTTERS.length - 1; k >= -1; k--) {
                // k = -1 stands for the pen lamp at local x 0.
                int lampLocal = k < 0 ? 0 : SHUTTERS[k] - 6;
                double lampX = startX + lampLocal + 0.5;
                if (pointX <= lampX && lampX < currentX) return i;
            }
            currentX = pointX;
        }
        return 0;
    }

    /**
     * Marks the outcome and shows effects at the streamer's last trail point. The mode keeps
     * running: the streamer stays in the tunnel until a restart gift or stop.
     */
    private void finish(boolean win, String reason) {
        won = win;
        lost = !win;
        String title = win ? "Victory!" : "Defeat";
        title((win ? ChatColor.GREEN : ChatColor.RED).toString() + title, reason);
        Location at = trail.getLast().at();
        world.spawnParticle(win ? Particle.FIREWORK : Particle.POOF, at, 36, 0.6, 0.8, 0.6, 0.04);
        world.playSound(at, win ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_WITHER_DEATH, 0.9f, 1.0f);
        announce((win ? "Victory! " : "Defeat! ") + reason + ".");
        overlay.recordSystem("Shuttershaft Pursuit finished. " + reason + ".");
        updateHoundBar();
        plugin.refreshOverlayState();
    }

    private int nextShutterAhead(Location location) {
        for (int i = 0; i < SHUTTERS.length; i++) {
            // Returns the first shutter whose second column is not behind the streamer; local
            // block x 26 still counts shutter 0 as ahead, and x 27 moves to shutter 1. Returns 3
            // once all are passed.
            if (location.getBlockX() <= startX + SHUTTERS[i] + 1) return i;
        }
        return SHUTTERS.length;
    }

    private List<Block> shutterCells(int shutterIndex) {
        // 2 columns * 3 z * 3 heights = 18 cells, listed by x, then z in centre-first order, then
        // y from 1 to 3.
        List<Block> cells = new ArrayList<>(18);
        for (int x = SHUTTERS[shutterIndex]; x <= SHUTTERS[shutterIndex] + 1; x++) {
            for (int z : CENTRE_FIRST) {
                for (int y = 1; y <= 3; y++) cells.add(block(x, y, z));
            }
        }
        return cells;
    }

    private boolean softCentre(Block block) {
        // The lower two centre cells of a shutter, the ones that become glass.
        return block.getZ() == pathZ && block.getY() <= floorY + 2;
    }

    private boolean canFill(Block block, Player streamer, Wolf hound) {
        // Only air cells that overlap neither the streamer's nor the hound's box can be filled, so
        // nobody is sealed inside a block; a streamer in another world never blocks a cell.
        if (!block.getType().isAir()) return false;
        BoundingBox occupied = BoundingBox.of(block);
        return (!world.equals(streamer.getWorld()) || !occupied.overlaps(streamer.getBoundingBox()))
                && (hound == null || !occupied.overlaps(hound.getBoundingBox()));
    }

    private void dropShutter(int shutterIndex, Player streamer) {
        // Marked dropped before filling, so it counts as dropped even where occupied cells are
        // left as gaps.
        dropped[shutterIndex] = true;
        Wolf hound = ensureHound();
        for (Block block : shutterCells(shutterIndex)) {
            if (!canFill(block, streamer, hound)) continue;
            // A full drop gives 4 glass cells (two columns by two heights at z 0) and 14 solid
            // cells.
            Material material = softCentre(block) ? GLASS[shutterIndex] : BANDS[shutterIndex];
            write(block, material.createBlockData());
        }
        setWarningLamp(shutterIndex, true);
        Location at = onFloor(SHUTTERS[shutterIndex], 0);
        blockParticles(at, BANDS[shutterIndex].createBlockData());
        world.playSound(at, Sound.BLOCK_ANVIL_LAND, 1.0f, 0.85f);
        title(ChatColor.GOLD + "Shutter!", "Mine the glass or take the gallery");
    }

    private void setWarningLamp(int shutterIndex, boolean lit) {
        // The warning lamp sits in the ceiling six columns before its shutter.
        Block lamp = block(SHUTTERS[shutterIndex] - 6, 4, 0);
        Lightable data = (Lightable) Material.REDSTONE_LAMP.createBlockData();
        data.setLit(lit);
        write(lamp, data);
    }

    private void blockParticles(Location location, BlockData data) {
        world.spawnParticle(Particle.BLOCK, location, 18, 0.35, 0.4, 0.35, 0.05, data);
    }

    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) return;
        int coins = event.getCoins();
        // Keeps letters, digits, underscores and dots, cuts the name to 32 characters, and falls
        // back to "A viewer" when nothing is left.
        String user = event.getUsername() == null ? "" : event.getUsername().replaceAll("[^a-zA-Z0-9_.]", "");
        Gift gift = new Gift(resolveAction(tiers, coins),
                user.isEmpty() ? "A viewer" : user.substring(0, Math.min(32, user.length())),
                coins);
        Player streamer = streamer();
        // For an offline streamer the gift is only announced, never applied or queued.
        if (streamer == null) {
            offlineGift(gift);
        } else if (building || streamer.isDead() || !queuedGifts.isEmpty()) {
            queuedGifts.addLast(gift);
            String message = gift.user() + " sent " + gift.action().label + " (queued)"
                    + ((won || lost) && !gift.canRestart() ? RUN_OVER : "");
            announce(message);
            feedback(streamer, Sound.BLOCK_NOTE_BLOCK_PLING);
        } else {
            applyGift(streamer, gift);
        }
        plugin.refreshOverlayState();
    }

    private void offlineGift(Gift gift) {
        announce(gift.user() + " sent " + gift.action().label + " but the streamer is offline");
    }

    private void applyGift(Player streamer, Gift gift) {
        // After a win or loss, a restart-capable gift starts a new run in place of its action. Any
        // other gift still takes effect, and its message gets the run-over note.
        boolean over = won || lost;
        if (over && gift.canRestart()) {
            newRun(streamer);
            title(ChatColor.GREEN + "NEW RUN", "Reach the daylight hatch");
            announce(gift.user() + " sent " + gift.action().label + " and started a new run");
            feedback(streamer, Sound.UI_TOAST_CHALLENGE_COMPLETE);
            return;
        }
        // Worked out once, so every action targets the same next shutter.
        int ahead = nextShutterAhead(streamer.getLocation());
        String result = switch (gift.action()) {
            case MARK -> mark(streamer, ahead);
            case BREAK_2 -> breakBlocks(streamer, ahead);
            case RECALL -> recall(streamer);
            case REBUILD_4 -> rebuild(streamer, gift, ahead, 4);
            case REBUILD_8 -> rebuild(streamer, gift, ahead, 8);
        };
        String message = gift.user() + " " + result;
        announce(over ? "With " + gift.action().label + ", " + message + RUN_OVER : message);
        updateHoundBar();
    }

    private void newRun(Player streamer) {
        for (int i = 0; i < SHUTTERS.length; i++) {
            // Clears every shutter cell through write, so original states stay recorded, and turns
            // the warning lamps off.
            for (Block block : shutterCells(i)) write(block, Material.AIR.createBlockData());
            setWarningLamp(i, false);
        }
        Arrays.fill(dropped, false);
        giftBlocks.clear();
        markers.clear();
        streamer.removePotionEffect(PotionEffectType.HASTE);
        teleport(streamer, onFloor(1, 0));
        giveKit(streamer);
        // Resets the trail, countdown and hound. houndId is kept, so the same wolf is teleported
        // back to the pen.
        startPursuit();
        overlay.recordSystem("Shuttershaft Pursuit started a new run");
    }

    private String mark(Player streamer, int ahead) {
        Block target = null;
        int streamerX = streamer.getLocation().getBlockX();
        // Scans from the shutter ahead for a soft centre cell not behind the streamer. On a
        // shutter not yet dropped that is the lowest first-column centre cell; on a dropped one it
        // is the first that is still glass.
        for (int shutter = ahead; shutter < SHUTTERS.length && target == null; shutter++) {
            for (Block candidate : shutterCells(shutter)) {
                if (candidate.getX() < streamerX || !softCentre(candidate)) continue;
                if (!dropped[shutter] || candidate.getType() == GLASS[shutter]) {
                    target = candidate;
                    break;
                }
            }
        }
        boolean hatch = target == null;
        // With no soft cell left, the cell above the goal floor is marked instead.
        if (hatch) target = block(89, 1, 0);
        // Visible for 100 ticks and redrawn every 5; marking the same block again restarts its
        // time.
        markers.put(target, ticks + 100L);
        showMarker(target);
        feedback(streamer, Sound.BLOCK_NOTE_BLOCK_CHIME);
        return hatch ? "marked the daylight hatch" : "marked a soft block";
    }

    private void showMarkers() {
        // Removes expired markers through the value view, which also removes their keys.
        markers.values().removeIf(expiresAt -> ticks >= expiresAt);
        for (Block block : markers.keySet()) showMarker(block);
    }

    private void showMarker(Block block) {
        // Block locations are their lowest corner; -0.1 x puts the column just in front of the
        // face the streamer approaches, centred on z.
        Location location = block.getLocation().add(-0.1, 0.15, 0.5);
        for (int i = 0; i < 3; i++) {
            world.spawnParticle(Particle.HAPPY_VILLAGER, location, 2, 0.07, 0.07, 0.07, 0.0);
            world.spawnParticle(Particle.END_ROD, location, 1, 0.04, 0.04, 0.04, 0.01);
            location.add(0, 0.45, 0);
        }
    }

    private String breakBlocks(Player streamer, int ahead) {
        // Works on the first dropped shutter at or ahead of the streamer that still has glass or
        // solid cells not behind them; shutters not yet dropped are skipped.
        for (int shutter = ahead; shutter < SHUTTERS.length; shutter++) {
            if (!dropped[shutter]) continue;
            Material glass = GLASS[shutter];
            Material band = BANDS[shutter];
            List<Block> cells = shutterCells(shutter);
            int streamerX = streamer.getLocation().getBlockX();
            cells.removeIf(candidate -> candidate.getX() < streamerX
                    || candidate.getType() != glass && candidate.getType() != band);
            if (cells.isEmpty()) continue;
            // Glass comes first (false sorts before true), then cells nearer the centre lane, so
            // the two easiest cells are cleared.
            cells.sort(Comparator.comparing((Block candidate) -> candidate.getType() != glass)
                    .thenComparingInt(candidate -> Math.abs(candidate.getZ() - pathZ)));
            int limit = Math.min(2, cells.size());
            for (Block block : cells.subList(0, limit)) {
                Location effect = block.getLocation().add(0.5, 0.5, 0.5);
                blockParticles(effect, block.getBlockData());
                world.playSound(effect, block.getType() == glass
                        ? Sound.BLOCK_GLASS_BREAK : Sound.BLOCK_STONE_BREAK, 1.0f, 1.0f);
                write(block, Material.AIR.createBlockData());
                // Keeps the gift-block count in step when a rebuilt cell is broken.
                giftBlocks.remove(block);
            }
            String blockCount = limit == 1 ? "1 block" : "2 blocks";
            title(ChatColor.AQUA + "+" + blockCount + " broken", "");
            feedback(streamer, Sound.BLOCK_NOTE_BLOCK_PLING);
            return "broke " + blockCount + " in the shutter";
        }
        // If no shutter has blocks to break, the gift gives Haste II (amplifier 1) for 120 ticks,
        // 6 seconds.
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 120, 1, false, true, true));
        title(ChatColor.AQUA + "Sharper pick", "Haste II for 6 seconds");
        feedback(streamer, Sound.BLOCK_NOTE_BLOCK_PLING);
        return "gave the streamer a sharper pick for 6 seconds";
    }

    private String recall(Player streamer) {
        Location previous = houndAt.clone();
        int target = previousLampPoint();
        // True when the hound is still on the first trail point, within 0.01 blocks of it.
        boolean alreadyAtPen = lastReached == 0
                && previous.distanceSquared(trail.getFirst().at()) < 0.0001;
        returnHoundTo(target);
        world.spawnParticle(Particle.POOF, previous, 24, 0.3, 0.4, 0.3, 0.05);
        world.spawnParticle(Particle.POOF, houndAt, 24, 0.3, 0.4, 0.3, 0.05);
        feedback(streamer, Sound.ENTITY_WOLF_WHINE);
        String place = target == 0 ? "the pen" : "its previous lamp";
        title(ChatColor.AQUA + "Hound recalled", alreadyAtPen
                ? "Already in the pen. Head start renewed!" : "Back to " + place);
        return "recalled the hound to " + place;
    }

    private String rebuild(Player streamer, Gift gift, int ahead, int limit) {
        feedback(streamer, Sound.BLOCK_ANVIL_LAND);
        if (ahead == SHUTTERS.length) {
            title(ChatColor.GOLD + "All shutters passed", "");
            return "found all three shutters already behind the streamer";
        }
        // If the next shutter has not fallen, it is dropped first; the fill then adds up to limit
        // solid cells in centre-first order, even in the glass positions.
        boolean wasDropped = dropped[ahead];
        if (!wasDropped) dropShutter(ahead, streamer);
        Wolf hound = ensureHound();
        int placed = 0;
        boolean sawAir = false;
        for (Block block : shutterCells(ahead)) {
            if (block.getType().isAir()) sawAir = true;
            if (!canFill(block, streamer, hound)) continue;
            write(block, BANDS[ahead].createBlockData());
            giftBlocks.add(block);
            blockParticles(block.getLocation().add(0.5, 0.5, 0.5), block.getBlockData());
            if (++placed == limit) break;
        }
        // No cell placed means either the fresh drop filled everything, or every remaining gap is
        // occupied, or the face is already solid; sawAir tells the last two apart.
        if (placed == 0) {
            if (!wasDropped) {
                title(ChatColor.GOLD + "Shutter dropped!", gift.user() + " dropped the next shutter");
                return "dropped the next shutter";
            }
            String reason = sawAir ? "Shutter gaps occupied" : "Shutter already solid";
            title(ChatColor.GOLD + reason, "");
            return sawAir ? "found the remaining gaps occupied" : "found the shutter already solid";
        }
        String addition = "added " + placed + (placed == 1 ? " block" : " blocks");
        String titleText = limit == 8 ? "Face rebuilt x8" : "Face rebuilt";
        title(ChatColor.GOLD + titleText, gift.user() + " " + addition);
        return addition + " to the shutter";
    }

    private void feedback(Player streamer, Sound sound) {
        // Effects play at chest height, one block above the streamer's feet.
        Location location = streamer.getLocation().add(0, 1, 0);
        streamer.getWorld().spawnParticle(Particle.END_ROD, location, 12, 0.3, 0.4, 0.3, 0.04);
        streamer.getWorld().playSound(location, sound, 0.9f, 1.1f);
    }

    private void announce(String message) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[Shuttershaft Pursuit] "
                + ChatColor.WHITE + message);
    }

    private void title(String heading, String detail) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Fades in over 0 ticks and out over 8; the stay time is what outcomeTitleStayTicks
            // returns for this heading and 40.
            online.sendTitle(heading, ChatColor.YELLOW + detail,
                    0, outcomeTitleStayTicks(heading, 40), 8);
        }
    }

    private boolean inCourse(Location location) {
        // The box test uses exact coordinates, so a player exactly on the far face at startX + 95
        // counts as outside.
        return world.equals(location.getWorld()) && courseBox.contains(location.toVector());
    }

    private boolean protectedBlock(Block block) {
        // Course blocks are protected only while a run is active.
        return running && inCourse(block.getLocation());
    }

    private void sweepEntities(boolean andItems) {
        for (Entity entity : world.getEntities()) {
            if (entity instanceof Player) continue;
            // Tagged entities other than the current hound are always removed. Other non-player
            // living entities inside the course go too, and items as well when andItems is set.
            if (entity.getScoreboardTags().contains(TAG)) {
                if (!entity.getUniqueId().equals(houndId)) entity.remove();
            } else if ((entity instanceof LivingEntity || andItems && entity instanceof Item)
                    && inCourse(entity.getLocation())) {
                entity.remove();
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        Location location = event.getLocation();
        // Cancels every creature spawn within 8 blocks of the course except the hound's own.
        if (running && !spawningNow && world.equals(location.getWorld())
                && spawnBox.contains(location.toVector())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!protectedBlock(block)) return;
        // The only breaks allowed are cells of a dropped shutter's columns in the three-wide lane
        // at heights 1 to 3 that are still that shutter's band or glass. They give no drops or
        // experience, and every other break in the course is cancelled, even while building.
        if (!building && block.getY() > floorY && block.getY() <= floorY + 3
                && Math.abs(block.getZ() - pathZ) <= 1) {
            for (int i = 0; i < SHUTTERS.length; i++) {
                int relative = block.getX() - startX - SHUTTERS[i];
                if (dropped[i] && relative >= 0 && relative <= 1
                        && (block.getType() == BANDS[i] || block.getType() == GLASS[i])) {
                    event.setDropItems(false);
                    event.setExpToDrop(0);
                    giftBlocks.remove(block);
                    return;
                }
            }
        }
        event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (protectedBlock(event.getBlockPlaced())) {
            event.setCancelled(true);
        } else if (event instanceof BlockMultiPlaceEvent multi
                && multi.getReplacedBlockStates().stream().anyMatch(state -> protectedBlock(state.getBlock()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplosion(BlockExplodeEvent event) {
        // Course blocks are taken out of the blast list, so explosions still break blocks outside
        // the course.
        event.blockList().removeIf(this::protectedBlock);
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplosion(EntityExplodeEvent event) {
        event.blockList().removeIf(this::protectedBlock);
    }

    @EventHandler(ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        // This and the handlers below cancel fire, burning, entity, fading, forming, spreading and
        // physics changes to course blocks.
        if (protectedBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (protectedBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onChange(EntityChangeBlockEvent event) {
        if (protectedBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        if (protectedBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onForm(BlockFormEvent event) {
        if (protectedBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event) {
        if (protectedBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        if (protectedBlock(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // No fall damage for a player inside the course.
        if (running && event.getCause() == EntityDamageEvent.DamageCause.FALL
                && event.getEntity() instanceof Player player && inCourse(player.getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (running && event.getEntity().getUniqueId().equals(streamerId)) {
            // The streamer keeps their inventory on death, with no item or experience drops.
            event.setKeepInventory(true);
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (!running || !event.getPlayer().getUniqueId().equals(streamerId)) return;
        // Respawns at the start while building, otherwise at the last trail point; the kit follows
        // on the first tick alive.
        event.setRespawnLocation(building ? onFloor(1, 0) : trail.getLast().at());
        needsKit = true;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!running) return;
        // Late joiners get the hound bar, and a returning streamer gets the hound respawned if it
        // is gone.
        houndBar.addPlayer(event.getPlayer());
        if (!building && event.getPlayer().getUniqueId().equals(streamerId)) ensureHound();
    }

    /** True when the plugin's round timer is switched off. */
    private boolean timerless() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        int droppedCount = 0;
        for (boolean value : dropped) {
            if (value) droppedCount++;
        }
        double houndDistance = houndDistance();
        // Status order is building, then won, then lost, then running.
        state.put("status", building ? "building" : won ? "won" : lost ? "lost" : "running");
        state.put("nextShutter", nextShutter);
        state.put("shuttersDropped", droppedCount);
        state.put("houndDistance", houndDistance);
        state.put("houndReleased", houndReleased);
        state.put("giftBlocks", giftBlocks.size());
        state.put("won", won);
        state.put("lost", lost);
        state.put("maxSeconds", maxSeconds);
        String actionBar;
        if (building) {
            // Integer percentage; 4500 written cells shows 39%.
            actionBar = "Building the tunnel... "
                    + buildCursor * 100 / BUILD_VOLUME + "%";
        } else {
            // nextShutter can be 3 once all are passed, so it is capped to show 3/3.
            actionBar = "Shutter " + Math.min(nextShutter + 1, SHUTTERS.length)
                    + "/" + SHUTTERS.length + " | Hound " + Math.round(houndDistance) + " m";
        }
        if (won || lost) {
            actionBar += won ? " | VICTORY" : " | DEFEAT";
        }
        state.put("actionBar", actionBar);
        if (timerless()) {
            state.put("timer", "No timer");
            state.put("timerMode", "off");
        } else {
            // Minutes and seconds, zero-padded; 125 seconds shows 02:05.
            String timer = String.format(Locale.ROOT, "%02d:%02d",
                    remainingSeconds / 60, remainingSeconds % 60);
            state.put("timer", timer);
            state.put("timerSeconds", remainingSeconds);
            state.put("timerDirection", "down");
        }
        state.put("topGifters", overlay.snapshotTopGifters(5));
        state.put("recentEvents", overlay.snapshotRecentEvents());
        return state;
    }
}
