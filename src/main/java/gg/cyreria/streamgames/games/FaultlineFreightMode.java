/*
 * Runs a timed mining round in a generated mine and turns viewer gifts into events inside it.
 * start picks the location, holds the chunks and starts two timers. tick first builds the mine
 * 1500 blocks per tick; after that, each tick it drags the trolley after the streamer, loads
 * crates, applies one queued gift and banks the load at the lift. second sweeps entities, respawns
 * the trolley and counts the round down. Every block the mode writes goes through write, which
 * remembers the block's first state so stop can put the world back, while the listeners keep
 * anything else from changing blocks inside the course box. won and lost end a run without
 * stopping the mode, and a gift that can restart begins a fresh build.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.minecart.RideableMinecart;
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
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Mine haul for a single streamer. The trolley follows the streamer; each ore mined at one of
 * the two faces loads a crate, and walking onto the lift banks the load. A short return tunnel
 * held by two collapsed supports runs beside the long haulage. Gift tiers can mark a face, add a
 * crate, repair a support or clear rubble, or cave in the short tunnel.
 * Mode id {@value #MODE_ID}.
 */
public class FaultlineFreightMode extends GameMode implements Listener {

    public static final String MODE_ID = "freight";

    /**
     * Scoreboard tag on the trolley; sweepEntities removes any other entity carrying it as a
     * stray.
     */
    private static final String TAG = "tti_freight";
    /**
     * Prefix of this mode's config keys, as in game.freight.round-seconds.
     */
    private static final String CONFIG = "game.freight.";

    // Local course coordinates, relative to startX, floorY and pathZ.
    private static final int MIN_X = -1;
    private static final int MAX_X = 43;
    private static final int MIN_Z = -6;
    private static final int MAX_Z = 13;
    private static final int HEIGHT = 5;
    /**
     * 20 rows, from z -6 to 13 inclusive.
     */
    private static final int WIDTH = MAX_Z - MIN_Z + 1;
    /**
     * 45 columns by 20 rows by 5 layers gives 4500 cells, which BUILD_BUDGET finishes in 3 ticks.
     */
    private static final int BUILD_VOLUME = (MAX_X - MIN_X + 1) * WIDTH * HEIGHT;
    // Blocks written per tick while the mine is being built.
    private static final int BUILD_BUDGET = 1500;
    /**
     * Total crates that must reach the lift to win a run.
     */
    private static final int BANK_TARGET = 16;
    /**
     * Crates the trolley holds before it is braced; bracing raises this to BRACED_CAPACITY.
     */
    private static final int TROLLEY_CAPACITY = 4;
    private static final int BRACED_CAPACITY = 8;
    // Columns of the short return tunnel held by a support.
    private static final int[] SUPPORTS = {11, 21};
    /**
     * Indexed by the face number faceAt returns: 0 for iron and 1 for copper, the same order as
     * FACE_NAMES.
     */
    private static final Material[] ORES = {Material.IRON_ORE, Material.COPPER_ORE};
    private static final String[] FACE_NAMES = {"the iron face", "the copper face"};
    /**
     * Appended to announcements of gifts that arrive after a run has ended and cannot restart it.
     */
    private static final String RUN_OVER = " (run over - 999 starts a new run)";

    /**
     * What a gift does; key is the spelling used under game.freight.tiers, and label is the
     * wording used in announcements.
     */
    enum Action {
        MARK("mark", "a face marker"),
        CRATE("crate", "a crate"),
        REPAIR("repair", "a shortcut repair"),
        RUBBLE_4("rubble-4", "a cave-in"),
        RUBBLE_8("rubble-8", "a big cave-in");

        final String key;
        final String label;

        Action(String key, String label) {
            this.key = key;
            this.label = label;
        }

        static Action fromKey(String raw) {
            if (raw == null) return null;
            // Keys match case-insensitively with underscores read as hyphens, so "RUBBLE_4"
            // resolves to rubble-4.
            String key = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
            for (Action action : values()) {
                if (action.key.equals(key)) return action;
            }
            // Unknown or null keys give null, which loadTiers logs and skips.
            return null;
        }
    }

    /**
     * Maps the smallest coin amount of each tier to its action; a new map is built on every call.
     */
    static TreeMap<Integer, Action> defaultTiers() {
        TreeMap<Integer, Action> result = new TreeMap<>();
        result.put(1, Action.MARK);
        result.put(5, Action.CRATE);
        result.put(99, Action.REPAIR);
        result.put(499, Action.RUBBLE_4);
        result.put(999, Action.RUBBLE_8);
        return result;
    }

    /**
     * Returns the action of the highest tier at or below coins; with the defaults, 120 coins gives
     * REPAIR and 500 gives RUBBLE_4. A null or empty map falls back to the defaults.
     */
    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        if (tiers == null || tiers.isEmpty()) tiers = defaultTiers();
        // Amounts below the lowest tier fall back to that tier's action.
        Map.Entry<Integer, Action> entry = tiers.floorEntry(coins);
        return entry == null ? tiers.firstEntry().getValue() : entry.getValue();
    }

    /**
     * One gift after its name is cleaned, kept until it is applied; coins are kept because
     * canRestart looks at the amount as well as the action.
     */
    private record Gift(Action action, String user, int coins) {
        boolean canRestart() {
            // 999 coins or more can restart a finished run even when a custom tier maps that
            // amount to another action.
            return coins >= 999 || action == Action.RUBBLE_8;
        }
    }

    private final StreamGamesPlugin plugin;
    private final OverlayState overlay = OverlayState.getInstance();
    /**
     * Maps each block to the state it had before this mode's first write, in write order; stop
     * replays these to undo the mine.
     */
    private final Map<Block, BlockState> originalBlocks = new LinkedHashMap<>();
    /**
     * Chunks whose ticket this run added; see holdChunks.
     */
    private final Set<Chunk> ownedTickets = new HashSet<>();
    /**
     * Packed mud from cave-ins that is still standing; repairs and the streamer's digging remove
     * blocks from it.
     */
    private final Set<Block> rubble = new HashSet<>();
    /**
     * Barrels set down beside a full trolley, oldest first, which collectCrates picks up.
     */
    private final Set<Block> looseCrates = new LinkedHashSet<>();
    /**
     * Maps each marked block to the tick count at which its marker expires.
     */
    private final Map<Block, Long> markers = new HashMap<>();
    /**
     * Gifts waiting while the mine builds, while the streamer is dead, or behind earlier queued
     * gifts; tick applies one per tick.
     */
    private final Deque<Gift> queuedGifts = new ArrayDeque<>();

    /**
     * Coin tiers read at start; resolveAction falls back to the defaults while this is still null.
     */
    private TreeMap<Integer, Action> tiers;
    private World world;
    /**
     * startX, floorY and pathZ are the world coordinates of the local origin; block and onFloor
     * add local offsets to them.
     */
    private int startX;
    private int floorY;
    private int pathZ;
    /**
     * courseBox covers the built volume, and spawnBox is that box grown by 8 blocks on every side.
     */
    private BoundingBox courseBox;
    private BoundingBox spawnBox;
    private UUID streamerId;
    /**
     * The trolley is looked up by UUID each time, and trolley() treats an entity that is missing
     * or no longer valid as gone.
     */
    private UUID trolleyId;
    /**
     * Where the streamer stood at start; stop teleports them back there.
     */
    private Location returnLocation;
    /**
     * Where the trolley is drawn; it is kept even when the entity is gone so ensureTrolley can
     * respawn the trolley in the same place.
     */
    private Location trolleyAt;
    /**
     * World settings saved at start and put back by stop; keepInventory is boxed because the game
     * rule value may be null.
     */
    private Boolean oldKeepInventory;
    private Difficulty oldDifficulty;
    private BukkitTask tickTask;
    private BukkitTask secondTask;
    /**
     * running covers the whole life of the mode; building is true while blocks are still being
     * written, both at start and after each new run.
     */
    private boolean running;
    private boolean building;
    /**
     * finish sets exactly one of won and lost; both are false while a run is in play.
     */
    private boolean won;
    private boolean lost;
    private boolean braced;
    /**
     * Set on respawn so the kit is handed out once the streamer is alive again.
     */
    private boolean needsKit;
    /**
     * Name of the last marked place, for the overlay; empty at the start of each run.
     */
    private String marked = "";
    /**
     * Index of the next cell to write, from 0 up to BUILD_VOLUME.
     */
    private int buildCursor;
    private int load;
    private int banked;
    /**
     * How many of SUPPORTS have been repaired; repair works through them in array order.
     */
    private int solidSupports;
    private int maxSeconds;
    private int remainingSeconds;
    /**
     * Ticks since start, counted by tick; markers and the round timer compare against it.
     */
    private long ticks;
    /**
     * Tick count at which second next takes a second off the clock.
     */
    private long nextTimerTick;

    public FaultlineFreightMode(StreamGamesPlugin plugin) {
        super(MODE_ID);
        this.plugin = plugin;
    }

    @Override
    public void start() {
        if (running) return;
        // The streamer is fixed when the mode starts; no other player takes over during the run.
        streamerId = plugin.getGameManager().getSessionStreamerId();
        Player streamer = streamer();
        // On failure nothing has been changed yet: no game rule, listener, ticket or task is in
        // place.
        if (streamer == null || !locateCourse()) {
            plugin.getLogger().warning("Faultline Freight needs an online streamer and sufficient build height.");
            return;
        }

        // At least 1 second, so a zero or negative config value cannot end a run at once.
        maxSeconds = Math.max(1, plugin.getConfig().getInt(CONFIG + "round-seconds", 360));
        tiers = loadTiers();
        returnLocation = streamer.getLocation();
        oldKeepInventory = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        oldDifficulty = world.getDifficulty();
        building = true;
        running = true;
        won = lost = needsKit = false;
        buildCursor = 0;
        ticks = 0;
        remainingSeconds = maxSeconds;

        // Inventory is kept on death and a peaceful world is raised to normal for the round; stop
        // reverts both.
        world.setGameRule(GameRule.KEEP_INVENTORY, true);
        if (oldDifficulty == Difficulty.PEACEFUL) {
            world.setDifficulty(Difficulty.NORMAL);
        }
        // Registered before any block is built, and running is already true, so the protection
        // handlers cover the very first writes.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        holdChunks();
        // Clears mobs already inside the mine area, and any tagged entities left behind, before
        // the build begins.
        sweepEntities(false);
        giveKit(streamer);

        // tick runs every tick starting one tick from now, and second runs every 20 ticks; both
        // start only after every field is set.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        secondTask = Bukkit.getScheduler().runTaskTimer(plugin, this::second, 20L, 20L);
        overlay.recordSystem("Faultline Freight started");
        plugin.refreshOverlayState();
    }

    private boolean locateCourse() {
        // The arena world comes before the spawn world; with neither set, or with a name that does
        // not load, the server's first world is used.
        String worldName = plugin.getConfig().getString("setup.arena.world", "");
        if (worldName.isBlank()) {
            worldName = plugin.getConfig().getString("setup.spawn.world", "");
        }
        world = worldName.isBlank() ? null : Bukkit.getWorld(worldName);
        if (world == null && !Bukkit.getWorlds().isEmpty()) {
            world = Bukkit.getWorlds().getFirst();
        }
        // At least 40 blocks tall, so the clamp below has room between its bounds.
        if (world == null || world.getMaxHeight() - world.getMinHeight() < 40) {
            return false;
        }

        Location fallback = world.getSpawnLocation();
        // Spawn coordinates default to the world spawn, and the floor is taken as one block below
        // the spawn height.
        int worldX = plugin.getConfig().getInt("setup.spawn.x", fallback.getBlockX());
        int worldZ = plugin.getConfig().getInt("setup.spawn.z", fallback.getBlockZ());
        int floor = plugin.getConfig().getInt("setup.spawn.y", fallback.getBlockY()) - 1;

        // The mine is offset from the arena centre and lifted 60 blocks above its floor.
        startX = plugin.getConfig().getInt("setup.arena.center.x", worldX) - 60;
        pathZ = plugin.getConfig().getInt("setup.arena.center.z", worldZ) - 1800;
        // For example, a floor-y of 64 gives 124, which is then kept between 10 above the world's
        // minimum height and 30 below its maximum.
        floorY = Math.clamp(plugin.getConfig().getInt("setup.arena.floor-y", floor) + 60,
                world.getMinHeight() + 10, world.getMaxHeight() - 30);

        // The max corners get +1 so the box spans whole blocks; vertically it covers local layers
        // 0 to 4.
        courseBox = new BoundingBox(
                startX + MIN_X, floorY, pathZ + MIN_Z,
                startX + MAX_X + 1, floorY + HEIGHT, pathZ + MAX_Z + 1);
        // Creature spawns are blocked within 8 blocks around the mine, not only inside it.
        spawnBox = courseBox.clone().expand(8);
        return true;
    }

    private void holdChunks() {
        // Shifting right by 4 turns block coordinates into chunk coordinates, so the loops cover
        // every chunk the mine touches.
        for (int x = (startX + MIN_X) >> 4; x <= (startX + MAX_X) >> 4; x++) {
            for (int z = (pathZ + MIN_Z) >> 4; z <= (pathZ + MAX_Z) >> 4; z++) {
                Chunk chunk = world.getChunkAt(x, z);
                // Only chunks that gain a new ticket here are recorded, so stop removes just the
                // tickets this run added.
                if (chunk.addPluginChunkTicket(plugin)) ownedTickets.add(chunk);
            }
        }
    }

    /**
     * Each key under game.freight.tiers is a coin amount and each value an action key; bad entries
     * are logged and skipped, and the defaults are used when no entry is valid.
     */
    private TreeMap<Integer, Action> loadTiers() {
        TreeMap<Integer, Action> result = new TreeMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(CONFIG + "tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Action action = Action.fromKey(section.getString(key));
                try {
                    // Trimmed so that a key with spaces still parses; negative amounts are
                    // rejected along with unknown actions.
                    int coins = Integer.parseInt(key.trim());
                    if (coins >= 0 && action != null) {
                        result.put(coins, action);
                        continue;
                    }
                } catch (NumberFormatException ignored) {
                }
                plugin.getLogger().warning("Faultline Freight ignoring invalid tier '" + key + "'.");
            }
        }
        return result.isEmpty() ? defaultTiers() : result;
    }

    @Override
    public void stop() {
        if (!running) return;
        running = false;
        // Tasks and listeners stop first. Blocks are then restored while this run's tickets still
        // hold the chunks, and the tickets are released after.
        if (tickTask != null) tickTask.cancel();
        if (secondTask != null) secondTask.cancel();
        HandlerList.unregisterAll(this);

        Player streamer = streamer();
        // The streamer is sent back before the blocks are restored, so they are out of the mine
        // when it is put back.
        if (streamer != null) teleport(streamer, returnLocation);
        Entity trolley = trolleyId == null ? null : Bukkit.getEntity(trolleyId);
        if (trolley != null) trolley.remove();
        trolleyId = null;
        // With andItems true, dropped items inside the mine are removed as well.
        sweepEntities(true);
        for (BlockState state : originalBlocks.values()) {
            // The restore is forced and runs with physics off.
            state.update(true, false);
        }
        originalBlocks.clear();
        for (Chunk chunk : ownedTickets) {
            chunk.removePluginChunkTicket(plugin);
        }
        ownedTickets.clear();
        // Only restored when a value was read at start.
        if (oldKeepInventory != null) world.setGameRule(GameRule.KEEP_INVENTORY, oldKeepInventory);
        world.setDifficulty(oldDifficulty);
        queuedGifts.clear();
        rubble.clear();
        looseCrates.clear();
        markers.clear();
        trolleyAt = null;
        building = false;
        // Titles from this mode are cleared for every online player, not only the streamer.
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.resetTitle();
        }
        overlay.recordSystem("Faultline Freight stopped");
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

    /**
     * Null for a streamer who is offline or was never set, and callers treat both cases as
     * offline.
     */
    private Player streamer() {
        Player player = streamerId == null ? null : Bukkit.getPlayer(streamerId);
        return player == null || !player.isOnline() ? null : player;
    }

    /**
     * Resets the streamer to a fresh survival kit: an empty inventory without armour, a pickaxe,
     * the brace log and food, with full health and hunger. Used at start, at each new run and
     * after a respawn.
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
        // The brace is a named oak log, but onTrolley accepts any oak log held in the main hand.
        ItemStack brace = new ItemStack(Material.OAK_LOG);
        ItemMeta meta = brace.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.GOLD + "Trolley brace");
            brace.setItemMeta(meta);
        }
        player.getInventory().addItem(
                new ItemStack(Material.STONE_PICKAXE),
                brace,
                new ItemStack(Material.COOKED_BEEF, 4));
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(20f);
    }

    /**
     * Location standing on the floor layer at the centre of a local cell; onFloor(1, 0) is the
     * middle of the lift pad.
     */
    private Location onFloor(int localX, int localZ) {
        // Yaw -90 faces positive X, into the mine.
        return new Location(world, startX + localX + 0.5, floorY + 1, pathZ + localZ + 0.5, -90f, 0f);
    }

    /**
     * Fall distance and velocity are zeroed, so moving a streamer who is falling causes no fall
     * damage or drift afterwards.
     */
    private void teleport(Player player, Location location) {
        player.setFallDistance(0f);
        player.teleport(location);
        player.setVelocity(new Vector());
    }

    private Block block(int localX, int localY, int localZ) {
        return world.getBlockAt(startX + localX, floorY + localY, pathZ + localZ);
    }

    private void write(Block block, BlockData data) {
        // Only the first state seen for a block is kept, so stop puts back what stood before the
        // run. Every write skips physics.
        originalBlocks.computeIfAbsent(block, Block::getState);
        block.setBlockData(data, false);
    }

    private void buildBudget() {
        // Writes up to BUILD_BUDGET cells from the cursor onward; with the cursor at 3000 it
        // writes cells 3000 to 4499 and reaches BUILD_VOLUME.
        int end = Math.min(BUILD_VOLUME, buildCursor + BUILD_BUDGET);
        while (buildCursor < end) {
            int index = buildCursor++;
            // Cells are ordered x-major, then z, then y.
            int x = MIN_X + (index / (WIDTH * HEIGHT));
            int z = MIN_Z + ((index / HEIGHT) % WIDTH);
            int localY = index % HEIGHT;
            write(block(x, localY, z), courseMaterial(x, localY, z).createBlockData());
        }
    }

    /**
     * Floor plan of the short tunnel; both of its ends meet open galleries, at the lift by x 2 and
     * at the face hall by x 33.
     */
    private static boolean shortcut(int localX, int localZ) {
        return localZ == 0 && localX >= 3 && localX <= 32;
    }

    private static boolean support(int localX) {
        return localX == SUPPORTS[0] || localX == SUPPORTS[1];
    }

    /** The face whose ore fills this cell: 0 in the north wall of the face hall, 1 in its end wall, else -1. */
    private static int faceAt(int localX, int localY, int localZ) {
        if (localY < 1 || localY > 2) return -1;
        if (localZ == -5 && localX >= 35 && localX <= 38) return 0;
        if (localX == 42 && localZ >= -2 && localZ <= 1) return 1;
        return -1;
    }

    /**
     * The material of one mine cell: the lift pad at the start, the long haulage that loops out
     * along z 10 to 12 into the face hall, the one-wide short return tunnel straight from the
     * face hall to the lift (closed at both supports), two ore faces, and deepslate elsewhere.
     */
    private static Material courseMaterial(int localX, int localY, int localZ) {
        // Lift pad: x 0 to 2 and z -1 to 1.
        boolean lift = localX >= 0 && localX <= 2 && Math.abs(localZ) <= 1;
        // The open galleries are the lift, a passage from the lift along z 2 to 9, the haulage
        // along z 10 to 12 out to x 41, a drop along x 39 to 41 down to z 5, and the face hall.
        boolean open = lift
                || localX >= 0 && localX <= 2 && localZ >= 2 && localZ <= 9
                || localX >= 0 && localX <= 41 && localZ >= 10 && localZ <= 12
                || localX >= 39 && localX <= 41 && localZ >= 5 && localZ <= 9
                || localX >= 33 && localX <= 41 && localZ >= -4 && localZ <= 4;
        boolean tunnel = shortcut(localX, localZ);
        // On the floor layer: iron under the lift, polished deepslate under the galleries and the
        // tunnel, and plain deepslate under solid rock.
        if (localY == 0) {
            return lift ? Material.IRON_BLOCK : open || tunnel ? Material.POLISHED_DEEPSLATE : Material.DEEPSLATE;
        }
        // The short tunnel is open at heights 1 and 2; a collapsed support fills both.
        if (tunnel && localY <= 2) return support(localX) ? Material.COBBLED_DEEPSLATE : Material.AIR;
        // Galleries are open at layers 1 to 3, and layer 4 is their ceiling.
        if (open && localY <= 3) return Material.AIR;
        int face = faceAt(localX, localY, localZ);
        if (face >= 0) return ORES[face];
        // A light every 6 blocks in the gallery ceilings and along the short tunnel.
        if (localX % 6 == 0 && (open && localY == 4 && localZ % 6 == 0 || tunnel && localY == 3)) {
            return Material.SEA_LANTERN;
        }
        return Material.DEEPSLATE;
    }

    /**
     * The eight ore cells of a face, four wide and two high, taken column by column; they are the
     * same cells faceAt reports.
     */
    private List<Block> faceCells(int face) {
        List<Block> cells = new ArrayList<>(8);
        for (int i = 0; i < 4; i++) {
            for (int y = 1; y <= 2; y++) {
                cells.add(face == 0 ? block(35 + i, y, -5) : block(42, y, -2 + i));
            }
        }
        return cells;
    }

    private int capacity() {
        return braced ? BRACED_CAPACITY : TROLLEY_CAPACITY;
    }

    private void tick() {
        ticks++;
        Player streamer = streamer();
        if (needsKit && streamer != null && !streamer.isDead()) {
            giveKit(streamer);
            needsKit = false;
        }
        // While building, nothing else runs: no markers, gifts, trolley movement or banking.
        if (building) {
            buildBudget();
            // The streamer is held on the lift every tick until the mine is complete.
            if (streamer != null && !streamer.isDead()) teleport(streamer, onFloor(1, 0));
            // Once the last slice is written, startRun resets the run on this same tick.
            if (buildCursor >= BUILD_VOLUME) {
                building = false;
                startRun();
                overlay.recordSystem("The mine is ready");
                plugin.refreshOverlayState();
            }
            return;
        }
        // Markers are redrawn, and expired ones dropped, every 5 ticks.
        if (ticks % 5L == 0L) showMarkers();
        if (streamer == null) {
            // With the streamer offline, queued gifts are taken one per tick and announced as
            // reaching an offline streamer.
            if (!queuedGifts.isEmpty()) offlineGift(queuedGifts.removeFirst());
            return;
        }
        // A dead streamer keeps the queued gifts waiting until they respawn.
        if (streamer.isDead()) return;
        if (!inCourse(streamer.getLocation())) {
            // Leaving the mine sends the streamer back to the lift.
            teleport(streamer, onFloor(1, 0));
            return;
        }
        // Only one queued gift is applied per tick. It runs before the won/lost check, so a
        // restart gift can still start a new run after the finish.
        if (!queuedGifts.isEmpty()) applyGift(streamer, queuedGifts.removeFirst());
        // A restart gift has just set building, so everything else waits for the rebuild.
        if (building) return;
        Location location = streamer.getLocation();
        pullTrolley(location);
        // After a finish the trolley still follows the streamer, but nothing more is loaded or
        // banked.
        if (won || lost) return;

        collectCrates(location);
        // Standing on the lift pad banks the whole load.
        if (load > 0 && location.getBlockX() >= startX && location.getBlockX() <= startX + 2
                && Math.abs(location.getBlockZ() - pathZ) <= 1 && location.getBlockY() == floorY + 1) {
            // For example, a load of 4 with 14 already banked makes 18, which passes 16 and wins.
            banked += load;
            title(ChatColor.GREEN + "+" + load + (load == 1 ? " crate" : " crates") + " banked",
                    banked + "/" + BANK_TARGET + " at the lift");
            world.playSound(location, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
            load = 0;
            if (banked >= BANK_TARGET) finish(true, BANK_TARGET + " crates banked at the lift");
        }
    }

    private void second() {
        // Runs every second, removing mobs that got into the mine and stray tagged entities.
        sweepEntities(false);
        if (!building) {
            // Respawns the trolley at trolleyAt if it was removed or is no longer valid.
            ensureTrolley();
            // Each new run waits one full second before its first decrement.
            if (!won && !lost && ticks >= nextTimerTick) {
                nextTimerTick = ticks + 20L;
                // With the timer on, 360 seconds reach 0 after 360 decrements and the run is lost;
                // with the timer off, the count is left untouched.
                if (!timerless() && --remainingSeconds <= 0) {
                    finish(false, "The mine closed");
                }
            }
        }
        plugin.refreshOverlayState();
    }

    /**
     * Resets every run counter once the mine is built; ticks keeps counting, so nextTimerTick is
     * set relative to it.
     */
    private void startRun() {
        won = lost = braced = false;
        load = banked = solidSupports = 0;
        marked = "";
        remainingSeconds = maxSeconds;
        nextTimerTick = ticks + 20L;
        // The trolley waits on the lift beside the streamer.
        trolleyAt = onFloor(1, -1);
        Minecart trolley = ensureTrolley();
        if (trolley != null) trolley.teleport(trolleyAt);
    }

    private Minecart trolley() {
        Entity entity = trolleyId == null ? null : Bukkit.getEntity(trolleyId);
        return entity instanceof Minecart cart && cart.isValid() ? cart : null;
    }

    private Minecart ensureTrolley() {
        Minecart existing = trolley();
        if (existing != null) return existing;
        // Spawned tagged and invulnerable; the tag lets sweepEntities recognise it, and its UUID
        // becomes trolleyId.
        Minecart cart = world.spawn(trolleyAt, RideableMinecart.class, spawned -> {
            spawned.addScoreboardTag(TAG);
            spawned.setInvulnerable(true);
        });
        trolleyId = cart.getUniqueId();
        // Null when the new cart is not valid, and callers then skip moving it.
        return cart.isValid() ? cart : null;
    }

    /**
     * For example, a trolley 4 blocks behind moves to 1.6 blocks behind on the same line, while
     * one 1.2 blocks away stays where it is.
     */
    private void pullTrolley(Location location) {
        Location target = location.clone();
        // The height is pinned to the standing layer, so the trolley stays on the floor even when
        // the streamer jumps.
        target.setY(floorY + 1);
        // The trolley trails 1.6 blocks behind the streamer and stays put while they come closer.
        Vector gap = trolleyAt.toVector().subtract(target.toVector());
        double distance = gap.length();
        if (distance <= 1.6) return;
        trolleyAt = target.add(gap.multiply(1.6 / distance));
        Minecart trolley = ensureTrolley();
        if (trolley != null) trolley.teleport(trolleyAt);
    }

    private void collectCrates(Location location) {
        // A crate left alongside loads once the streamer is within 2 blocks and the trolley has room.
        Iterator<Block> crates = looseCrates.iterator();
        while (load < capacity() && crates.hasNext()) {
            Block crate = crates.next();
            // Measured from the bottom centre of the crate to the streamer's feet; 4 is 2 squared.
            if (crate.getLocation().add(0.5, 0.0, 0.5).distanceSquared(location) > 4.0) continue;
            // Removed through write; the state first recorded for the cell stays, so stop restores
            // the world from before the run.
            write(crate, Material.AIR.createBlockData());
            crates.remove();
            load++;
            world.playSound(location, Sound.BLOCK_BARREL_OPEN, 0.9f, 1.1f);
        }
    }

    /**
     * Ends the run without stopping the mode: the tasks keep running, the clock stops, and gifts
     * still arrive, but only a restart gift begins again.
     */
    private void finish(boolean win, String reason) {
        won = win;
        lost = !win;
        String title = win ? "Victory!" : "Defeat";
        title((win ? ChatColor.GREEN : ChatColor.RED).toString() + title, reason);
        world.spawnParticle(win ? Particle.FIREWORK : Particle.POOF, trolleyAt, 36, 0.6, 0.8, 0.6, 0.04);
        world.playSound(trolleyAt, win ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_WITHER_DEATH, 0.9f, 1.0f);
        announce((win ? "Victory! " : "Defeat! ") + reason + ".");
        overlay.recordSystem("Faultline Freight finished. " + reason + ".");
        plugin.refreshOverlayState();
    }

    /**
     * Only air cells qualify, so ore, supports, barrels and earlier rubble are never overwritten.
     */
    private boolean canFill(Block block, Player streamer) {
        if (!block.getType().isAir()) return false;
        // Nobody is sealed in: the streamer's box and the trolley's cell stay free.
        return (!world.equals(streamer.getWorld()) || !BoundingBox.of(block).overlaps(streamer.getBoundingBox()))
                && !(block.getX() == trolleyAt.getBlockX() && block.getZ() == trolleyAt.getBlockZ()
                && block.getY() == floorY + 1);
    }

    private void blockParticles(Location location, BlockData data) {
        world.spawnParticle(Particle.BLOCK, location, 18, 0.35, 0.4, 0.35, 0.05, data);
    }

    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) return;
        // Coins are taken as given; resolveAction maps any amount, including amounts below the
        // first tier.
        int coins = event.getCoins();
        // Usernames keep only letters, digits, underscores and dots, up to 32 characters. An empty
        // result becomes "A viewer".
        String user = event.getUsername() == null ? "" : event.getUsername().replaceAll("[^a-zA-Z0-9_.]", "");
        // For example, "big fan!" becomes "bigfan".
        Gift gift = new Gift(resolveAction(tiers, coins),
                user.isEmpty() ? "A viewer" : user.substring(0, Math.min(32, user.length())),
                coins);
        Player streamer = streamer();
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

    /**
     * Gifts for an offline streamer are announced and then dropped; nothing is kept for later.
     */
    private void offlineGift(Gift gift) {
        announce(gift.user() + " sent " + gift.action().label + " but the streamer is offline");
    }

    private void applyGift(Player streamer, Gift gift) {
        boolean over = won || lost;
        // After a finish, a restart gift only restarts the run; its own action is not applied.
        if (over && gift.canRestart()) {
            newRun(streamer);
            title(ChatColor.GREEN + "NEW RUN", "Bank " + BANK_TARGET + " crates at the lift");
            announce(gift.user() + " sent " + gift.action().label + " and started a new run");
            feedback(streamer, Sound.UI_TOAST_CHALLENGE_COMPLETE);
            return;
        }
        // Each action returns the rest of the announcement, the part that follows the gifter's
        // name.
        String result = switch (gift.action()) {
            case MARK -> mark(streamer);
            case CRATE -> addCrate(streamer);
            case REPAIR -> repair(streamer, gift);
            case RUBBLE_4 -> caveIn(streamer, gift, 4);
            case RUBBLE_8 -> caveIn(streamer, gift, 8);
        };
        String message = gift.user() + " " + result;
        // Gifts that cannot restart still take effect after the run ends, and the announcement
        // says the run is over.
        announce(over ? "With " + gift.action().label + ", " + message + RUN_OVER : message);
    }

    private void newRun(Player streamer) {
        // The whole mine is rebuilt, which refills both faces, collapses both supports and clears
        // rubble and loose crates; startRun resets the counters once the build ends.
        building = true;
        // Writing every cell again through write keeps the states recorded in the first build, so
        // stop still restores the world from before the mode began.
        buildCursor = 0;
        won = lost = false;
        rubble.clear();
        looseCrates.clear();
        markers.clear();
        // The streamer is moved and given a new kit at once, and tick keeps them on the lift until
        // the build ends.
        teleport(streamer, onFloor(1, 0));
        giveKit(streamer);
        overlay.recordSystem("Faultline Freight started a new run");
    }

    private String mark(Player streamer) {
        Block target = null;
        String place = "the lift";
        // The first face with ore left is next; once both are worked the lift is marked.
        for (int face = 0; face < ORES.length && target == null; face++) {
            for (Block cell : faceCells(face)) {
                if (cell.getType() == ORES[face]) {
                    target = cell;
                    place = FACE_NAMES[face];
                    break;
                }
            }
        }
        // With both faces worked out, the marker goes on the middle cell of the lift, one block
        // above the floor.
        if (target == null) target = block(1, 1, 0);
        // A marker lasts 100 ticks (5 seconds) and is redrawn every 5 ticks until then.
        markers.put(target, ticks + 100L);
        marked = place;
        showMarker(target);
        feedback(streamer, Sound.BLOCK_NOTE_BLOCK_CHIME);
        return "marked " + place;
    }

    private void showMarkers() {
        // Expired markers are dropped before drawing, so a marker lasts until ticks reach its
        // stored expiry.
        markers.values().removeIf(expiresAt -> ticks >= expiresAt);
        for (Block block : markers.keySet()) showMarker(block);
    }

    private void showMarker(Block block) {
        // Draws a column of three particle puffs 0.45 blocks apart, starting just above the
        // block's floor.
        Location location = block.getLocation().add(0.5, 0.15, 0.5);
        for (int i = 0; i < 3; i++) {
            world.spawnParticle(Particle.HAPPY_VILLAGER, location, 2, 0.07, 0.07, 0.07, 0.0);
            world.spawnParticle(Particle.END_ROD, location, 1, 0.04, 0.04, 0.04, 0.01);
            location.add(0, 0.45, 0);
        }
    }

    private String addCrate(Player streamer) {
        feedback(streamer, Sound.BLOCK_BARREL_OPEN);
        // With room in the trolley, the crate goes straight into the load and nothing is placed.
        if (load < capacity()) {
            load++;
            title(ChatColor.AQUA + "+1 crate", "Trolley " + load + "/" + capacity());
            return "added a crate to the trolley";
        }
        // A full trolley gets the crate set down on the nearest open gallery cell within 2 blocks,
        // never in the short tunnel; with none free it waits on the lift.
        Block spot = null;
        double best = Double.MAX_VALUE;
        int trolleyX = trolleyAt.getBlockX() - startX;
        int trolleyZ = trolleyAt.getBlockZ() - pathZ;
        for (int x = trolleyX - 2; x <= trolleyX + 2; x++) {
            for (int z = trolleyZ - 2; z <= trolleyZ + 2; z++) {
                // Squared distance; the strict comparison keeps the first cell found at each
                // distance, scanning x first and then z.
                double distance = (x - trolleyX) * (x - trolleyX) + (z - trolleyZ) * (z - trolleyZ);
                // courseMaterial must give air at layer 1, so only gallery cells of the built plan
                // qualify, never dug-out ore or rock.
                if (distance >= best || shortcut(x, z) || courseMaterial(x, 1, z) != Material.AIR
                        || !canFill(block(x, 1, z), streamer)) continue;
                spot = block(x, 1, z);
                best = distance;
            }
        }
        for (int x = 0; x <= 2 && spot == null; x++) {
            for (int z = -1; z <= 1 && spot == null; z++) {
                if (canFill(block(x, 1, z), streamer)) spot = block(x, 1, z);
            }
        }
        if (spot == null) {
            title(ChatColor.AQUA + "Trolley full", "No room for another crate");
            return "found no room beside the trolley";
        }
        // Crates stand at layer 1, on the floor, where collectCrates finds them by distance.
        write(spot, Material.BARREL.createBlockData());
        looseCrates.add(spot);
        blockParticles(spot.getLocation().add(0.5, 0.5, 0.5), spot.getBlockData());
        title(ChatColor.AQUA + "+1 crate alongside", "Trolley full - collect it when there is room");
        return "left a crate alongside the trolley";
    }

    private String repair(Player streamer, Gift gift) {
        feedback(streamer, Sound.BLOCK_WOOD_PLACE);
        if (solidSupports < SUPPORTS.length) {
            // Supports are repaired from the lift end: the plug goes, posts and a beam go in.
            int x = SUPPORTS[solidSupports++];
            for (int z = -1; z <= 1; z++) {
                for (int y = 1; y <= 3; y++) {
                    // For each z from -1 to 1: planks across layer 3, logs at the sides in layers
                    // 1 and 2, and air in the tunnel at z 0.
                    Material material = y == 3 ? Material.OAK_PLANKS : z == 0 ? Material.AIR : Material.OAK_LOG;
                    write(block(x, y, z), material.createBlockData());
                }
            }
            blockParticles(onFloor(x, 0), Material.OAK_PLANKS.createBlockData());
            title(ChatColor.GOLD + "Shortcut repaired",
                    "Support " + solidSupports + "/" + SUPPORTS.length + " solid");
            return "repaired a shortcut support";
        }
        // With both supports solid, the 4 rubble blocks nearest the streamer are cleared.
        Location at = streamer.getLocation();
        // Copied to a list so the set can change while clearing, then sorted nearest first by
        // squared distance to the streamer.
        List<Block> cells = new ArrayList<>(rubble);
        cells.sort(Comparator.comparingDouble(cell -> cell.getLocation().distanceSquared(at)));
        int cleared = Math.min(4, cells.size());
        // Rubble the streamer has already dug out is no longer in the set, so only standing rubble
        // is cleared.
        for (Block block : cells.subList(0, cleared)) {
            blockParticles(block.getLocation().add(0.5, 0.5, 0.5), block.getBlockData());
            write(block, Material.AIR.createBlockData());
            rubble.remove(block);
        }
        if (cleared == 0) {
            title(ChatColor.GOLD + "Shortcut clear", "No rubble to clear");
            return "found no rubble to clear";
        }
        String blockCount = cleared + (cleared == 1 ? " rubble block" : " rubble blocks");
        title(ChatColor.AQUA + "Rubble cleared", gift.user() + " cleared " + blockCount);
        return "cleared " + blockCount;
    }

    private String caveIn(Player streamer, Gift gift, int limit) {
        feedback(streamer, Sound.BLOCK_GRAVEL_PLACE);
        // Rubble fills the short tunnel from its middle (x 16) outward, both heights per column,
        // skipping the support columns and anyone standing there.
        List<Block> cells = new ArrayList<>();
        for (int x = 3; x <= 32; x++) {
            if (support(x)) continue;
            for (int y = 1; y <= 2; y++) cells.add(block(x, y, 0));
        }
        // The sort is stable, so ties keep the loop order with lower x and layer 1 first; a limit
        // of 4 fills both layers at x 16 and then at x 15, and 8 goes on to x 17 and x 14.
        cells.sort(Comparator.comparingInt(cell -> Math.abs(cell.getX() - startX - 16)));
        int placed = 0;
        for (Block block : cells) {
            if (placed == limit) break;
            // Cells that are already full, inside the streamer or in the trolley's cell are
            // skipped and do not count toward the limit, so a later cave-in keeps spreading
            // outward.
            if (!canFill(block, streamer)) continue;
            write(block, Material.PACKED_MUD.createBlockData());
            rubble.add(block);
            blockParticles(block.getLocation().add(0.5, 0.5, 0.5), block.getBlockData());
            placed++;
        }
        if (placed == 0) {
            title(ChatColor.GOLD + "Short tunnel choked", "No room for more rubble");
            return "found the short tunnel already choked";
        }
        String blockCount = placed + (placed == 1 ? " rubble block" : " rubble blocks");
        title(ChatColor.GOLD + (limit == 8 ? "Big cave-in!" : "Cave-in!"), gift.user() + " dropped " + blockCount);
        return "dropped " + blockCount + " in the short tunnel";
    }

    private void feedback(Player streamer, Sound sound) {
        Location location = streamer.getLocation().add(0, 1, 0);
        streamer.getWorld().spawnParticle(Particle.END_ROD, location, 12, 0.3, 0.4, 0.3, 0.04);
        streamer.getWorld().playSound(location, sound, 0.9f, 1.1f);
    }

    /**
     * Broadcast to the whole server, not only the streamer.
     */
    private void announce(String message) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[Faultline Freight] "
                + ChatColor.WHITE + message);
    }

    /**
     * Shown to every online player; the stay time comes from outcomeTitleStayTicks, given the
     * heading and a default of 40 ticks.
     */
    private void title(String heading, String detail) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendTitle(heading, ChatColor.YELLOW + detail,
                    0, outcomeTitleStayTicks(heading, 40), 8);
        }
    }

    /**
     * Locations in another world never count as inside the course.
     */
    private boolean inCourse(Location location) {
        return world.equals(location.getWorld()) && courseBox.contains(location.toVector());
    }

    /**
     * Every protection handler goes through this check: blocks are guarded only while the mode
     * runs and only inside courseBox.
     */
    private boolean protectedBlock(Block block) {
        return running && inCourse(block.getLocation());
    }

    private void sweepEntities(boolean andItems) {
        for (Entity entity : world.getEntities()) {
            // Players are never removed.
            if (entity instanceof Player) continue;
            if (entity.getScoreboardTags().contains(TAG)) {
                // Tagged entities other than the current trolley are removed anywhere in the world.
                if (!entity.getUniqueId().equals(trolleyId)) entity.remove();
            } else if ((entity instanceof LivingEntity || andItems && entity instanceof Item)
                    && inCourse(entity.getLocation())) {
                entity.remove();
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        Location location = event.getLocation();
        if (running && world.equals(location.getWorld()) && spawnBox.contains(location.toVector())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!protectedBlock(block)) return;
        // Inside the mine the streamer may dig out rubble, and mine face ore while the trolley has
        // room; each ore loads one crate. Nothing drops. Every other break is cancelled.
        if (!building && event.getPlayer().getUniqueId().equals(streamerId)) {
            // faceAt gets local coordinates, so only cells of the two ore faces report a face.
            int face = faceAt(block.getX() - startX, block.getY() - floorY, block.getZ() - pathZ);
            // Rubble is checked first, and removing it from the set keeps later repairs from
            // counting it.
            if (rubble.remove(block)) {
                event.setDropItems(false);
                event.setExpToDrop(0);
                return;
            }
            // Ore loads a crate only while the cell still holds its face's ore and the run is in
            // play; after a finish the break is cancelled.
            if (face >= 0 && block.getType() == ORES[face] && !won && !lost) {
                if (load < capacity()) {
                    load++;
                    event.setDropItems(false);
                    event.setExpToDrop(0);
                    return;
                }
                // With a full trolley the break is cancelled below, so the ore stays for later.
                title(ChatColor.RED + "Trolley full", "Bank the crates at the lift");
            }
        }
        event.setCancelled(true);
    }

    @EventHandler
    public void onTrolley(PlayerInteractEntityEvent event) {
        if (!running || !event.getRightClicked().getUniqueId().equals(trolleyId)) return;
        // Nobody rides the trolley. The streamer braces it once by using the brace on it.
        event.setCancelled(true);
        Player player = event.getPlayer();
        // This event fires once per hand; only the main-hand one may brace, so one click braces
        // once.
        if (event.getHand() != EquipmentSlot.HAND || !player.getUniqueId().equals(streamerId)
                || braced || building || won || lost
                || player.getInventory().getItemInMainHand().getType() != Material.OAK_LOG) {
            return;
        }
        braced = true;
        // The whole held stack is removed, not just one log.
        player.getInventory().setItemInMainHand(null);
        world.playSound(trolleyAt, Sound.BLOCK_WOOD_PLACE, 1.0f, 0.9f);
        title(ChatColor.GOLD + "Trolley braced", "It now carries " + BRACED_CAPACITY + " crates");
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
        // Explosions still happen, but protected blocks are taken out of their block lists.
        event.blockList().removeIf(this::protectedBlock);
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplosion(EntityExplodeEvent event) {
        event.blockList().removeIf(this::protectedBlock);
    }

    /**
     * This handler and the ones that follow freeze the mine against fire, blocks changed by
     * entities, fading, forming, spreading and physics updates while the mode runs.
     */
    @EventHandler(ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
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
        // Fall damage is cancelled anywhere in the course for any player, not only the streamer.
        if (running && event.getCause() == EntityDamageEvent.DamageCause.FALL
                && event.getEntity() instanceof Player player && inCourse(player.getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (running && event.getEntity().getUniqueId().equals(streamerId)) {
            // The streamer keeps inventory and drops nothing on death during a run.
            event.setKeepInventory(true);
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (!running || !event.getPlayer().getUniqueId().equals(streamerId)) return;
        // Respawn is on the lift; the kit is handed out on the first tick the streamer is alive.
        event.setRespawnLocation(onFloor(1, 0));
        needsKit = true;
    }

    /** True when the plugin's round timer is switched off. */
    private boolean timerless() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        // Building comes first in the status, then won, then lost.
        state.put("status", building ? "building" : won ? "won" : lost ? "lost" : "running");
        state.put("banked", banked);
        state.put("bankTarget", BANK_TARGET);
        state.put("trolleyLoad", load);
        state.put("trolleyCapacity", capacity());
        state.put("braced", braced);
        state.put("cratesAlongside", looseCrates.size());
        state.put("supportsSolid", solidSupports);
        state.put("rubbleBlocks", rubble.size());
        state.put("marked", marked);
        state.put("won", won);
        state.put("lost", lost);
        state.put("maxSeconds", maxSeconds);
        String actionBar;
        if (building) {
            // For example, a cursor of 2250 out of 4500 shows 50%; integer division rounds down.
            actionBar = "Building the mine... " + buildCursor * 100 / BUILD_VOLUME + "%";
        } else {
            actionBar = "Banked " + banked + "/" + BANK_TARGET + " | Trolley " + load + "/" + capacity()
                    + " | Supports " + solidSupports + "/" + SUPPORTS.length + " | Rubble " + rubble.size();
        }
        if (won || lost) {
            actionBar += won ? " | VICTORY" : " | DEFEAT";
        }
        state.put("actionBar", actionBar);
        // With the timer off, timerMode "off" is sent instead of timerSeconds and timerDirection.
        if (timerless()) {
            state.put("timer", "No timer");
            state.put("timerMode", "off");
        } else {
            // E.g. 360 seconds shows as 06:00.
            String timer = String.format(Locale.ROOT, "%02d:%02d",
                    remainingSeconds / 60, remainingSeconds % 60);
            state.put("timer", timer);
            state.put("timerSeconds", remainingSeconds);
            state.put("timerDirection", "down");
        }
        // Top gifters and recent events come from the shared overlay state, not from this mode's
        // own fields.
        state.put("topGifters", overlay.snapshotTopGifters(5));
        state.put("recentEvents", overlay.snapshotRecentEvents());
        return state;
    }
}
