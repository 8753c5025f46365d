/*
 * Runs a single-player escape round: the streamer carries three brass keys, one at a time, from
 * the ends of four coloured passages to a lockboard, then leaves through an exit gate, while
 * viewers send silverfish trackers down those passages by chat and trigger effects with coin
 * gifts. start() records the player's and world's settings, takes chunk tickets and registers
 * listeners. The per-tick task then builds the course a slice at a time; once the last cell is
 * placed, startHunt() drops the keys, and every later tick handles pickups, tags, queued gifts and
 * titles. A once-per-second task counts down the round, spawns a tracker when none exist after the
 * quiet period, and re-aims trackers. Every spawned entity carries one scoreboard tag and the
 * first state of every changed block is kept, so stop() can remove the former and put back the
 * latter.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Color;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Silverfish;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.ItemMergeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Registered as a listener only between start() and stop(); most handlers also check running or
 * inside(), so they act only on the streamer or the course area.
 */
public class LocksmithsWarrenMode extends GameMode implements Listener {

    public static final String MODE_ID = "warren";
    private static final String NAME = "The Locksmith's Warren";
    /**
     * Scoreboard tag put on each key item, the lockboard text display and each tracker. resolve()
     * ignores entities without it, and sweep() and removeTagged() use it to find this mode's
     * entities.
     */
    private static final String TAG = "tti_warren";
    private static final String CONFIG = "game.warren.";
    /**
     * Appended to gift announcements once a run has ended; applyGift() starts a new run for a gift
     * of at least 999 coins or one resolving to WIND_12.
     */
    private static final String RUN_OVER = " (run over - 999 starts a new run)";
    /**
     * Relative x and z run from -17 to 17, so WIDTH is 35. VOLUME is 35 * 35 * 5 = 6125 cells,
     * from floor layer y 0 to top layer y 4.
     */
    private static final int HALF = 17;
    private static final int WIDTH = HALF * 2 + 1;
    private static final int VOLUME = WIDTH * WIDTH * 5;
    /**
     * Cells placed per tick while building. 6125 cells take four full slices of 1500 and a fifth
     * of 125, so the build ends on the fifth build tick.
     */
    private static final int BUILD_BUDGET = 1500;
    private static final Particle.DustOptions CHALK = new Particle.DustOptions(Color.WHITE, 0.8f);

    /**
     * Gift effects. key is the config spelling read by fromKey(); label is the text used in chat
     * announcements.
     */
    enum Action {
        RING("ring", "a key ring"),
        CHALK_TRAIL("chalk", "a chalk trail"),
        TRACKER("tracker", "an extra tracker"),
        WIND_6("wind-6", "a winding"),
        WIND_12("wind-12", "a big winding");

        final String key, label;

        Action(String key, String label) {
            this.key = key;
            this.label = label;
        }

        /**
         * Matching is lenient: the input is trimmed and lower-cased, and underscores and spaces
         * become hyphens, so 'Wind_6' or 'wind 6' both give WIND_6. Null or unknown text gives
         * null, which loadTiers() reports as an invalid tier.
         */
        static Action fromKey(String key) {
            if (key == null) {
                return null;
            }
            String normalised = key.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
            for (Action action : values()) {
                if (action.key.equals(normalised)) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * Coin thresholds used when the config gives no valid tiers. A gift maps to the action of the
     * highest threshold not above its coin count.
     */
    static TreeMap<Integer, Action> defaultTiers() {
        TreeMap<Integer, Action> result = new TreeMap<>();
        result.put(1, Action.RING);
        result.put(5, Action.CHALK_TRAIL);
        result.put(99, Action.TRACKER);
        result.put(499, Action.WIND_6);
        result.put(999, Action.WIND_12);
        return result;
    }

    /**
     * floorEntry picks the largest threshold not above coins. With the defaults, 120 coins gives
     * TRACKER (threshold 99) and 999 gives WIND_12. An amount below every threshold, such as 0,
     * falls back to the lowest tier, here RING.
     */
    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        if (tiers == null || tiers.isEmpty()) {
            tiers = defaultTiers();
        }
        Map.Entry<Integer, Action> entry = tiers.floorEntry(coins);
        return (entry == null ? tiers.firstEntry() : entry).getValue();
    }

    /**
     * Each passage leaves the hub in one unit direction (dx, dz): Red toward negative z, Blue
     * positive x, Green positive z, Yellow negative x. floor is its floor colour and wool marks
     * its entrance.
     */
    private enum Passage {
        RED("Red", 0, -1, Material.RED_TERRACOTTA, Material.RED_WOOL),
        BLUE("Blue", 1, 0, Material.BLUE_TERRACOTTA, Material.BLUE_WOOL),
        GREEN("Green", 0, 1, Material.GREEN_TERRACOTTA, Material.GREEN_WOOL),
        YELLOW("Yellow", -1, 0, Material.YELLOW_TERRACOTTA, Material.YELLOW_WOOL);

        final String label;
        final int dx, dz;
        final Material floor, wool;

        Passage(String label, int dx, int dz, Material floor, Material wool) {
            this.label = label;
            this.dx = dx;
            this.dz = dz;
            this.floor = floor;
            this.wool = wool;
        }

        /**
         * Distance from the hub along the passage's direction; for Red (0, -1), a cell at z = -9
         * has depth 9.
         */
        int depth(int x, int z) {
            return x * dx + z * dz;
        }

        /**
         * Sideways offset, perpendicular to the direction and turned the same way for every
         * passage: for Red it equals x, for Blue it equals z. passagePoint() turns depth and
         * across back into x and z.
         */
        int across(int x, int z) {
            return -x * dz + z * dx;
        }

        /**
         * Passage shape in its own frame: a straight run on the centre line from depth 5, just
         * past the 9 by 9 hub, to depth 14. At depth 14 a side branch runs from across 1 to 10,
         * ending in a 3 by 3 alcove centred on depth 14, across 10, where keys and trackers
         * appear.
         */
        boolean contains(int depth, int across) {
            return depth >= 5 && depth <= 14 && across == 0
                    || depth == 14 && across >= 1 && across <= 10
                    || depth >= 13 && depth <= 15 && across >= 9 && across <= 11;
        }
    }

    /**
     * Cached so loops and random picks don't build a new values() array each time.
     */
    private static final Passage[] PASSAGES = Passage.values();
    private final StreamGamesPlugin plugin;
    private final OverlayState overlay = OverlayState.getInstance();
    /**
     * First known state of every block this mode changed, in the order first touched. place() only
     * adds missing entries, so later gate or gold-block changes keep the pre-build state, and
     * stop() writes these back.
     */
    private final Map<Block, BlockState> originals = new LinkedHashMap<>();
    /**
     * Only chunks whose ticket this mode actually added, so stop() removes exactly those tickets.
     */
    private final Set<ChunkKey> tickets = new HashSet<>();
    /**
     * Keys lying in the course; a carried key is not in this list, and a dropped one is re-added
     * through addKey().
     */
    private final List<LooseKey> keys = new ArrayList<>(3);
    /**
     * Tracker entity ids in spawn order, so the first element is the oldest tracker and is evicted
     * first when the cap is reached.
     */
    private final LinkedHashSet<UUID> trackers = new LinkedHashSet<>();
    private final List<Ring> rings = new ArrayList<>();
    /**
     * Gifts waiting until the build is done and the streamer is alive; tick() applies one per
     * tick, first in, first out.
     */
    private final Deque<Gift> gifts = new ArrayDeque<>();
    /**
     * Last accepted chat time in milliseconds per lower-cased username, for the per-user cooldown.
     */
    private final Map<String, Long> chatTimes = new HashMap<>();
    /**
     * Coin threshold to action, read once per start() by loadTiers().
     */
    private TreeMap<Integer, Action> tiers;
    private UUID streamerId, displayId;
    private World world;
    /**
     * courseBox covers the whole built volume. spawnBox is the same box grown by 8 blocks on every
     * side and is where creature spawns are blocked.
     */
    private BoundingBox courseBox, spawnBox;
    /**
     * Streamer state captured in start() and restored in stop().
     */
    private Location returnLocation;
    private org.bukkit.GameMode returnGameMode;
    private boolean returnFlight, returnFlying, returnInvulnerable;
    /**
     * Boxed because the world may report no value for the rule; stop() restores it only when a
     * value was read.
     */
    private Boolean oldKeepInventory;
    private Difficulty oldDifficulty;
    private BukkitTask tickTask, secondTask;
    private int centerX, centerZ, floorY, buildCursor;
    /**
     * spawningNow marks a spawn made by spawnTracker() so onSpawn lets it through.
     * applyingTagDamage marks the hit from tag() so onDamage can keep it from killing.
     * respawnPending defers re-kitting until the streamer is alive again.
     */
    private boolean running, building, won, lost, carrying, spawningNow, applyingTagDamage, respawnPending;
    /**
     * boarded counts keys hung on the lockboard (0 to 3), hearts counts down from heartsMax as the
     * streamer is tagged, and chatDropped counts rate-limited chat commands.
     */
    private int boarded, hearts, heartsMax, maxTrackers, chatDropped;
    private int maxSeconds, remainingSeconds;
    private double trackerSpeed;
    /**
     * ticks counts runs of tick() since start(). graceUntil, windUntil, chalkUntil and the
     * next*Tick fields are tick numbers compared with it, while the cooldowns, lastGlobalChat and
     * lastReject are wall-clock milliseconds.
     */
    private long quietTicks, userCooldown, globalCooldown, lastGlobalChat, lastReject, ticks, nextTimerTick, nextQuietTick, graceUntil, windUntil, chalkUntil;
    /**
     * Ticks at which tick() shows a delayed title. Zero never matches, because ticks is at least 1
     * by the time tick() compares.
     */
    private long gateTitleTick, caughtTitleTick, giftTitleTick;
    private String giftHeading, giftSubtitle;
    /**
     * Whatever sat in hotbar slot 0 before the key replaced it; takeHook() puts it back.
     */
    private ItemStack displacedStack;
    private Random random;
    /**
     * Last passage named in accepted chat. TRACKER gifts, and the first tracker of a winding, go
     * there, or to a random passage while it is null.
     */
    private Passage chosenPassage;

    public LocksmithsWarrenMode(StreamGamesPlugin plugin) {
        super(MODE_ID);
        this.plugin = plugin;
    }

    /**
     * Does nothing if already running, or if the world, height or streamer check fails; only
     * streamerId has been set by then. The course sits 60 blocks toward positive x, 2700 toward
     * negative z and 60 above the anchor. With an anchor floor of 64, floorY is 124, clamped to
     * stay 10 above the world bottom and 30 below its top.
     */
    @Override
    public void start() {
        if (running) {
            return;
        }
        ArenaAnchor anchor = resolveAnchor();
        streamerId = plugin.getGameManager().getSessionStreamerId();
        Player player = streamer();
        // Below 40 blocks of world height, the clamp on floorY would get a minimum above its
        // maximum, which Math.clamp rejects by throwing.
        if (anchor == null || anchor.world().getMaxHeight() - anchor.world().getMinHeight() < 40 || player == null) {
            plugin.getLogger().warning("The Locksmith's Warren needs an arena world with sufficient height and an online streamer.");
            return;
        }

        world = anchor.world();
        centerX = anchor.centerX() + 60;
        centerZ = anchor.centerZ() - 2700;
        floorY = Math.clamp(anchor.floorY() + 60, world.getMinHeight() + 10, world.getMaxHeight() - 30);
        // The upper corners get +1 because block x runs to centerX + 17 inclusive and each block
        // fills one unit, so the box holds exactly the 35 by 35 by 5 cells.
        courseBox = new BoundingBox(centerX - HALF, floorY, centerZ - HALF, centerX + HALF + 1, floorY + 5, centerZ + HALF + 1);
        spawnBox = courseBox.clone().expand(8);
        // Each config value is clamped: round length, hits and tracker cap to at least 1, speed to
        // 0 to 512, and the quiet period and cooldowns to at least 0. quiet-seconds becomes ticks,
        // so 15 s gives 300.
        maxSeconds = Math.max(1, plugin.getConfig().getInt(CONFIG + "round-seconds", 240));
        heartsMax = Math.max(1, plugin.getConfig().getInt(CONFIG + "hits", 3));
        maxTrackers = Math.max(1, plugin.getConfig().getInt(CONFIG + "max-trackers", 6));
        trackerSpeed = Math.clamp(plugin.getConfig().getDouble(CONFIG + "tracker-speed", 0.22), 0.0, 512.0);
        quietTicks = 20L * Math.max(0, plugin.getConfig().getInt(CONFIG + "quiet-seconds", 15));
        userCooldown = Math.max(0, plugin.getConfig().getInt(CONFIG + "chat-user-cooldown-ms", 3000));
        globalCooldown = Math.max(0, plugin.getConfig().getInt(CONFIG + "chat-global-cooldown-ms", 1500));
        tiers = loadTiers();
        // Snapshot taken before kit() and teleport() change the player, so stop() can return them.
        returnLocation = player.getLocation();
        returnGameMode = player.getGameMode();
        returnFlight = player.getAllowFlight();
        returnFlying = player.isFlying();
        returnInvulnerable = player.isInvulnerable();
        oldKeepInventory = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        oldDifficulty = world.getDifficulty();
        // building makes tick() lay the course and hold the player at the hub; the hunt itself
        // starts only when the build ends.
        building = true;
        running = true;
        chatDropped = 0;
        buildCursor = 0;
        lastReject = lastGlobalChat = ticks = 0;
        resetRunState();

        // Keep-inventory is forced on so a death doesn't scatter the kit. Peaceful is raised to
        // Normal because hostile mobs such as silverfish can't stay in a Peaceful world.
        world.setGameRule(GameRule.KEEP_INVENTORY, true);
        if (oldDifficulty == Difficulty.PEACEFUL) {
            world.setDifficulty(Difficulty.NORMAL);
        }
        // Shifting right by 4 floor-divides block coordinates by 16, even for negatives, covering
        // every chunk the course touches so it stays loaded while built and played.
        for (int x = (centerX - HALF) >> 4; x <= (centerX + HALF) >> 4; x++) {
            for (int z = (centerZ - HALF) >> 4; z <= (centerZ + HALF) >> 4; z++) {
                Chunk chunk = world.getChunkAt(x, z);
                if (chunk.addPluginChunkTicket(plugin)) {
                    tickets.add(new ChunkKey(x, z));
                }
            }
        }
        // Leftover tagged entities from an earlier session, and untagged mobs inside the course,
        // are removed before listeners and tasks start.
        removeTagged();
        sweep(false);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Only the hub's centre column is laid now: one floor block and two air blocks. The player
        // teleported to at(0, 0) has somewhere to stand before the slice-by-slice build reaches
        // that spot.
        for (int y = 0; y <= 2; y++) {
            place(0, y, 0, materialAt(0, y, 0));
        }
        kit(player);
        teleport(player, at(0, 0));
        // tick() runs every server tick starting with the next one; second() runs every 20 ticks,
        // the first time after one second.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        secondTask = Bukkit.getScheduler().runTaskTimer(plugin, this::second, 20L, 20L);
        overlay.recordSystem("The Locksmith's Warren started");
        plugin.refreshOverlayState();
    }

    /**
     * Cancels both tasks and unregisters listeners before touching the world, so no tick or event
     * handler runs against half-restored state. It then returns the player, removes tagged
     * entities and any mobs and items in the course, restores blocks, releases chunk tickets and
     * puts back world settings.
     */
    @Override
    public void stop() {
        if (!running) {
            return;
        }
        building = false;
        running = false;
        if (tickTask != null) {
            tickTask.cancel();
        }
        if (secondTask != null) {
            secondTask.cancel();
        }
        tickTask = secondTask = null;
        HandlerList.unregisterAll(this);
        gifts.clear();
        rings.clear();
        chatTimes.clear();

        Player player = streamer();
        if (player != null) {
            teleport(player, returnLocation);
            player.setGameMode(returnGameMode);
            player.setAllowFlight(returnFlight);
            // setFlying(true) is refused while flight is not allowed, so flying is restored only
            // together with flight.
            player.setFlying(returnFlight && returnFlying);
            player.setInvulnerable(returnInvulnerable);
        }
        removeTagged();
        sweep(true);
        // update(true, false) forces the stored type back even if the block changed since, and
        // skips physics so restored blocks don't trigger neighbour updates.
        for (BlockState original : originals.values()) {
            original.update(true, false);
        }
        originals.clear();
        for (ChunkKey chunk : tickets) {
            world.getChunkAt(chunk.x(), chunk.z()).removePluginChunkTicket(plugin);
        }
        tickets.clear();
        if (oldKeepInventory != null) {
            world.setGameRule(GameRule.KEEP_INVENTORY, oldKeepInventory);
        }
        world.setDifficulty(oldDifficulty);
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.resetTitle();
        }
        overlay.recordSystem("The Locksmith's Warren stopped");
        plugin.refreshOverlayState();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public boolean supportsTimerlessRound() {
        return true;
    }

    @Override
    public boolean acceptsChatInput() {
        return true;
    }

    /**
     * Pure function from relative coordinates to the block that belongs there; buildBudget() calls
     * it for every cell. Rules are checked in order and earlier ones win: the lockboard plank row
     * replaces the Red entrance wool at (-1, 2, -5), and the gate bars replace the exit corridor's
     * air.
     */
    private static Material materialAt(int x, int y, int z) {
        // Layer 4 is solid across the whole course and closes the top.
        if (y == 4) {
            return Material.PACKED_MUD;
        }
        if (z == -5 && y == 2 && x >= -3 && x <= -1) {
            return Material.DARK_OAK_PLANKS;
        }
        // The exit corridor runs at x = 3 from z = -5 to -8, leaving the hub through the gate at z
        // = -5 and ending at the emerald floor block at z = -8.
        boolean gate = x == 3 && z == -5;
        if (gate && (y == 1 || y == 2)) {
            return Material.IRON_BARS;
        }
        boolean exit = x == 3 && z >= -8 && z <= -5;
        boolean hub = Math.abs(x) <= 4 && Math.abs(z) <= 4;
        // Hub and exit cells have their floor at 0, air at 1 and 2, and the ceiling at 3.
        if (hub || exit) {
            if (y == 0) {
                return (exit && z == -8) ? Material.EMERALD_BLOCK : Material.COARSE_DIRT;
            }
            if (y < 3) {
                return Material.AIR;
            }
            // Java's % keeps the sign, so -4 % 4 and 4 % 4 are both 0 and lights fall evenly on
            // both sides of the centre; in the hub this puts shroomlights where x and z are each
            // -4, 0 or 4.
            boolean light = z % 4 == 0 && (exit || x % 4 == 0);
            return light ? Material.SHROOMLIGHT : Material.PACKED_MUD;
        }

        for (Passage passage : PASSAGES) {
            int depth = passage.depth(x, z);
            int across = passage.across(x, z);
            // Wool in the wall cells on either side of the first passage cell marks each entrance
            // with its colour.
            if (depth == 5 && Math.abs(across) == 1 && (y == 1 || y == 2)) {
                return passage.wool;
            }
            if (passage.contains(depth, across)) {
                if (y == 0) {
                    return passage.floor;
                }
                if (y < 3) {
                    return Material.AIR;
                }
                // Lights every fourth cell along the centre line and along the depth-14 branch;
                // for example, depth 8, across 0 gives (8 + 0) % 4 == 0.
                boolean light = (across == 0 || depth == 14) && (depth + across) % 4 == 0;
                return light ? Material.SHROOMLIGHT : Material.PACKED_MUD;
            }
        }
        // Anything outside the hub, exit and passages is solid, so the open cells are the only
        // walkable space.
        return Material.PACKED_MUD;
    }

    /**
     * Cells are numbered with x changing fastest, then z, then y, so the floor layer is finished
     * first. Cell 36 gives x = 36 % 35 - 17 = -16, z = 36 / 35 % 35 - 17 = -16 and y = 36 / 1225 =
     * 0. tick() ends the build when buildCursor reaches VOLUME.
     */
    private void buildBudget() {
        int end = Math.min(VOLUME, buildCursor + BUILD_BUDGET);
        while (buildCursor < end) {
            int cell = buildCursor++;
            int x = cell % WIDTH - HALF;
            int z = cell / WIDTH % WIDTH - HALF;
            int y = cell / (WIDTH * WIDTH);
            place(x, y, z, materialAt(x, y, z));
        }
    }

    /**
     * The original state is captured before the block changes, and only the first time a block is
     * touched. Bars get east and west faces so they join as a pane across the wall, which runs
     * along x. Physics updates are skipped for every placement.
     */
    private void place(int x, int y, int z, Material material) {
        Block block = world.getBlockAt(centerX + x, floorY + y, centerZ + z);
        originals.computeIfAbsent(block, Block::getState);
        if (material == Material.IRON_BARS) {
            MultipleFacing bars = (MultipleFacing) material.createBlockData();
            bars.setFace(BlockFace.EAST, true);
            bars.setFace(BlockFace.WEST, true);
            block.setBlockData(bars, false);
        } else {
            block.setType(material, false);
        }
    }

    /**
     * Open turns both gate blocks to air; closed puts the connected bars back.
     */
    private void setGate(boolean open) {
        Material material = open ? Material.AIR : Material.IRON_BARS;
        place(3, 1, -5, material);
        place(3, 2, -5, material);
    }

    /**
     * Resets per-run values only: keys, trackers and the display are cleared separately by
     * removeTagged(), and ticks keeps counting. A fresh Random seeded from ThreadLocalRandom picks
     * the key passages and quiet-spawn passages for this run.
     */
    private void resetRunState() {
        random = new Random(ThreadLocalRandom.current().nextLong());
        hearts = heartsMax;
        remainingSeconds = maxSeconds;
        boarded = 0;
        respawnPending = won = lost = carrying = false;
        displacedStack = null;
        chosenPassage = null;
        caughtTitleTick = gateTitleTick = chalkUntil = windUntil = graceUntil = 0L;
        giftTitleTick = 0L;
        rings.clear();
    }

    /**
     * Shuffles the four passages and puts a key at the alcove centre of the first three, so one
     * passage per run has no key. pickupTick = ticks makes the keys collectable at once, and the
     * timer and quiet-spawn deadlines are set relative to now.
     */
    private void startHunt() {
        List<Passage> alcoves = new ArrayList<>(List.of(PASSAGES));
        Collections.shuffle(alcoves, random);
        for (Passage passage : alcoves.subList(0, 3)) {
            addKey(passagePoint(passage, 14, 10), ticks);
        }
        updateDisplay();
        nextTimerTick = ticks + 20L;
        nextQuietTick = ticks + quietTicks;
    }

    /**
     * removeTagged() runs before startHunt(), so the old keys, trackers and display are gone
     * before new keys and a new display are created. The three lockboard cells go back to planks,
     * replacing any gold blocks from the last run.
     */
    private void newRun(Player player) {
        removeTagged();
        resetRunState();
        for (int x = -3; x <= -1; x++) {
            place(x, 2, -5, Material.DARK_OAK_PLANKS);
        }
        setGate(false);
        kit(player);
        teleport(player, at(0, 0));
        startHunt();
        overlay.recordSystem("The Locksmith's Warren started a new run");
    }

    /**
     * The food goes in slot 1, which is selected, leaving slot 0 free for the brass key that
     * checkKeysAndExit() puts there.
     */
    private void kit(Player player) {
        player.setGameMode(org.bukkit.GameMode.SURVIVAL);
        player.setFlying(false);
        player.setAllowFlight(false);
        player.setInvulnerable(false);
        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        inventory.setArmorContents(null);
        inventory.setItemInOffHand(null);
        inventory.setItem(1, new ItemStack(Material.COOKED_BEEF, 4));
        inventory.setHeldItemSlot(1);
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(20.0f);
    }

    /**
     * Order matters. A pending re-kit after a respawn comes first, and during the build nothing
     * else runs. After the build, delayed titles are shown, a queued gift is applied only with the
     * streamer online and alive, then trackers move and tag, and finally pickups and the exit are
     * checked.
     */
    private void tick() {
        ticks++;
        Player player = streamer();
        // onRespawn only sets the flag; kit() runs here on the first tick the streamer is no
        // longer dead.
        if (player != null && !player.isDead() && respawnPending) {
            respawnPending = false;
            kit(player);
        }
        if (building) {
            buildBudget();
            // The player is held at the hub centre on every build tick until the course is
            // complete.
            if (player != null && !player.isDead()) {
                teleport(player, at(0, 0));
            }
            if (buildCursor == VOLUME) {
                building = false;
                startHunt();
                overlay.recordSystem("The warren is ready");
                plugin.refreshOverlayState();
            }
            return;
        }

        // On the exact tick the winding ends, trackers drop back to base speed, because setSpeed()
        // doubles only while ticks < windUntil.
        if (windUntil == ticks) {
            trackers.forEach(id -> setSpeed(tracker(id)));
        }
        tickRings();
        // Delayed titles fire on their tick only while they still apply: gift and gate titles are
        // skipped once the run is over, and the caught title shows only after a loss.
        if (giftTitleTick == ticks && !won && !lost) {
            title(giftHeading, giftSubtitle);
        }
        if (gateTitleTick == ticks && !won && !lost) {
            title("The exit is open!", "Step onto the emerald pad");
        }
        if (caughtTitleTick == ticks && lost) {
            title("Caught!", "No hearts left");
        }
        // With the streamer offline, one queued gift per tick is announced as missed and
        // discarded; trackers keep clicking but can't tag anyone.
        if (player == null) {
            if (!gifts.isEmpty()) {
                offlineGift(gifts.removeFirst());
            }
            tickTrackers(null);
            return;
        }
        // While the streamer is dead, queued gifts stay queued until the respawn.
        if (player.isDead()) {
            tickTrackers(null);
            return;
        }
        // Leaving the course by any means puts the streamer back at the hub centre.
        if (!inside(player.getLocation())) {
            teleport(player, at(0, 0));
        }
        if (!gifts.isEmpty()) {
            applyGift(gifts.removeFirst(), player);
        }
        tickTrackers(player);
        // Chalk is redrawn every 5 ticks for as long as a chalk trail gift lasts.
        if (ticks < chalkUntil && ticks % 5L == 0L) {
            drawChalk(player);
        }
        if (!won && !lost) {
            checkKeysAndExit(player);
        }
    }

    /**
     * Runs every 20 ticks; reconcileEntities() runs even during the build. The countdown steps at
     * most once per 20 counted ticks, through nextTimerTick, and only while the run is live. With
     * the round timer disabled it never decrements, so only hearts or escape end the run.
     */
    private void second() {
        reconcileEntities();
        if (!building) {
            Player player = streamer();
            if (!won && !lost && ticks >= nextTimerTick) {
                nextTimerTick = ticks + 20L;
                if (!timerless()) {
                    remainingSeconds--;
                    if (remainingSeconds <= 0) {
                        finish(false, "Time ran out");
                    }
                }
            }
            if (player != null && !player.isDead()) {
                // A quiet spawn happens only when no tracker exists and quietTicks have passed
                // since the hunt began or since the last chat-sent or quiet tracker; every second
                // each tracker is also re-aimed at the streamer.
                if (!won && !lost && trackers.isEmpty() && ticks >= nextQuietTick) {
                    Passage passage = randomPassage();
                    spawnTracker(passage, "Warren", player);
                    nextQuietTick = ticks + quietTicks;
                    announce("A clockwork tracker is ticking down the " + passage.label + " passage");
                }
                for (UUID id : trackers) {
                    target(tracker(id), player);
                }
            }
        }
        plugin.refreshOverlayState();
    }

    /**
     * The item is created straight away; pickupTick is the first tick at which it can be
     * collected.
     */
    private void addKey(Location location, long pickupTick) {
        LooseKey key = new LooseKey(location, pickupTick);
        keys.add(key);
        resolveKey(key);
    }

    /**
     * Built fresh each time; isHook() compares against it with isSimilar, so the type and name are
     * what identify the key.
     */
    private ItemStack brassKey() {
        ItemStack hook = new ItemStack(Material.TRIPWIRE_HOOK);
        ItemMeta meta = hook.getItemMeta();
        meta.setDisplayName(ChatColor.GOLD + "Brass Key");
        hook.setItemMeta(meta);
        return hook;
    }

    /**
     * Returns the live key item, or drops a new one at the key's fixed spot when the old one has
     * gone and records the new id. The endless pickup delay and onPickup close the normal pickup
     * path, so collecting goes through checkKeysAndExit(). Unlimited lifetime stops the usual item
     * despawn.
     */
    private Item resolveKey(LooseKey key) {
        Entity existing = resolve(key.entityId);
        if (existing instanceof Item item) {
            return item;
        }
        Item item = world.dropItem(key.location, brassKey());
        item.addScoreboardTag(TAG);
        item.setPickupDelay(Integer.MAX_VALUE);
        item.setUnlimitedLifetime(true);
        item.setGravity(true);
        item.setVelocity(new Vector());
        key.entityId = item.getUniqueId();
        return item;
    }

    /**
     * At most one of three things happens per tick, tried in order. A carried key is hung within
     * 2.5 blocks of the lockboard spot (6.25 is 2.5 squared). With all three hung, standing on the
     * emerald cell wins. Otherwise a loose key within 1.3 blocks whose pickup delay has passed is
     * picked up.
     */
    private void checkKeysAndExit(Player player) {
        Location here = player.getLocation();
        if (carrying && here.distanceSquared(at(-2, -4)) <= 6.25) {
            takeHook(player);
            // Gold fills the plank row from x = -3 to -1 as boarded goes 0, 1, 2.
            place(-3 + boarded, 2, -5, Material.GOLD_BLOCK);
            boarded++;
            title("Key hung " + boarded + "/3", boarded == 3 ? "The exit is open!" : "Find the next brass key");
            flash(at(-2, -4), Sound.BLOCK_BELL_USE);
            updateDisplay();
            if (boarded == 3) {
                setGate(true);
                // tick() shows the gate title 15 ticks later, after the 'Key hung 3/3' title.
                gateTitleTick = ticks + 15L;
                announce("The exit is open!");
            }
            return;
        }

        // Feet must be in the cell above the emerald floor block: block x = 3, z = -8, with y from
        // floorY + 1 up to but not including floorY + 2.
        if (boarded == 3 && here.getBlockX() == centerX + 3 && here.getBlockZ() == centerZ - 8
                && here.getY() >= floorY + 1 && here.getY() < floorY + 2) {
            finish(true, "Out of the warren");
            return;
        }

        Iterator<LooseKey> it = keys.iterator();
        while (it.hasNext()) {
            LooseKey key = it.next();
            Item item = resolveKey(key);
            if (ticks < key.pickupTick || item.getLocation().distanceSquared(here) > 1.3 * 1.3) {
                continue;
            }
            // A second key in reach is refused with a message; the loop stops at the first key in
            // range either way.
            if (carrying) {
                player.sendActionBar("You can only carry one key");
                return;
            }
            item.remove();
            it.remove();
            carrying = true;
            PlayerInventory inventory = player.getInventory();
            // Slot 0's previous item is kept so it can be restored when the key leaves the
            // inventory.
            displacedStack = inventory.getItem(0);
            inventory.setItem(0, brassKey());
            inventory.setHeldItemSlot(0);
            title("Key picked up", "Take it to the lockboard");
            flash(here, Sound.BLOCK_NOTE_BLOCK_CHIME);
            return;
        }
    }

    private void takeHook(Player player) {
        carrying = false;
        player.getInventory().setItem(0, displacedStack);
        displacedStack = null;
    }

    /**
     * Returns a carried key to the course at the centre of the streamer's current cell. If the
     * streamer is outside the course or that cell isn't empty, it goes to the hub centre instead.
     * The 40-tick delay stops the key being collected again straight away, for example right after
     * a tag.
     */
    private void dropCarriedKey(Player player) {
        if (!carrying) {
            return;
        }
        takeHook(player);
        Location here = player.getLocation();
        Location cell = inside(here) ? at(here.getBlockX() - centerX, here.getBlockZ() - centerZ) : at(0, 0);
        if (!cell.getBlock().isEmpty()) {
            cell = at(0, 0);
        }
        addKey(cell, ticks + 40L);
    }

    /**
     * Reuses the text display if it is still live and tagged; otherwise spawns a new one 1.25
     * blocks above the lockboard spot and records its id.
     */
    private void updateDisplay() {
        Entity existing = resolve(displayId);
        TextDisplay display;
        if (existing instanceof TextDisplay text) {
            display = text;
        } else {
            display = world.spawn(at(-2, -4).add(0, 1.25, 0), TextDisplay.class);
            displayId = display.getUniqueId();
            display.addScoreboardTag(TAG);
            display.setBillboard(Display.Billboard.CENTER);
            display.setShadowed(true);
            display.setDefaultBackground(false);
        }
        display.setText(boardLabel());
    }

    /**
     * Marks the run won or lost but leaves the mode running, so the course stays up for a new run.
     * A loss by hearts shows its title 15 ticks later through tick(), after the 'Tagged!' title
     * from tag(). A timeout shows 'Defeat!' at once.
     */
    private void finish(boolean escaped, String reason) {
        won = escaped;
        lost = !escaped;
        String heading = escaped ? "Victory!" : (hearts == 0 ? "Caught!" : "Defeat!");
        if (!escaped && hearts == 0) {
            caughtTitleTick = ticks + 15L;
        } else {
            title(heading, reason);
        }
        announce(heading + " " + reason);
        flash(at(0, 0), escaped ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_WITHER_DEATH);
        overlay.recordSystem("The Locksmith's Warren" + (escaped ? " won" : " lost"));
        plugin.refreshOverlayState();
    }

    /**
     * Dead ids are pruned first so the cap counts live trackers only; at the cap the oldest is
     * removed. spawningNow is set only around the spawn so onSpawn allows it, and the finally
     * clears it even if the spawn throws. The tracker appears at the given passage's alcove,
     * invulnerable and kept from despawning.
     */
    private void spawnTracker(Passage passage, String user, Player player) {
        trackers.removeIf(id -> tracker(id) == null);
        if (trackers.size() >= maxTrackers) {
            Silverfish oldest = tracker(trackers.removeFirst());
            if (oldest != null) {
                poof(oldest);
            }
        }
        spawningNow = true;
        Silverfish mob;
        try {
            mob = world.spawn(passagePoint(passage, 14, 10), Silverfish.class);
        } finally {
            spawningNow = false;
        }
        mob.addScoreboardTag(TAG);
        mob.setCustomName(trackerName(user));
        mob.setCustomNameVisible(true);
        mob.setPersistent(true);
        mob.setRemoveWhenFarAway(false);
        mob.setInvulnerable(true);
        AttributeInstance range = mob.getAttribute(Attribute.FOLLOW_RANGE);
        if (range != null) {
            range.setBaseValue(64.0);
        }
        trackers.add(mob.getUniqueId());
        setSpeed(mob);
        target(mob, player);
        flash(mob.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT);
    }

    /**
     * Speed is doubled while a winding is active; tick() calls this again on the tick the winding
     * ends.
     */
    private void setSpeed(Silverfish mob) {
        if (mob == null) {
            return;
        }
        AttributeInstance speed = mob.getAttribute(Attribute.MOVEMENT_SPEED);
        if (speed != null) {
            speed.setBaseValue(trackerSpeed * (ticks < windUntil ? 2.0 : 1.0));
        }
    }

    /**
     * Sets the target and asks the pathfinder to walk to the player. Skipped for a missing mob,
     * for an absent or dead streamer, or when the streamer is in another world.
     */
    private void target(Silverfish mob, Player player) {
        if (mob == null || player == null || player.isDead() || !world.equals(player.getWorld())) {
            return;
        }
        mob.setTarget(player);
        mob.getPathfinder().moveTo(player, 1.0);
    }

    /**
     * Clicks and sparks every 10 ticks, or every 5 at higher pitch while wound. A tag needs the
     * streamer within 1 block horizontally and less than 1.5 vertically. Nothing tags without a
     * live streamer, after the run ends, or during the 60-tick grace after a tag. The tagging
     * tracker is removed.
     */
    private void tickTrackers(Player player) {
        Location here = player == null ? null : player.getLocation();
        Iterator<UUID> it = trackers.iterator();
        while (it.hasNext()) {
            Silverfish mob = tracker(it.next());
            if (mob == null) {
                it.remove();
                continue;
            }
            Location there = mob.getLocation();
            boolean wound = ticks < windUntil;
            if (ticks % (wound ? 5L : 10L) == 0L) {
                world.playSound(there, Sound.BLOCK_NOTE_BLOCK_HAT, 0.8f, wound ? 2.4f : 2f);
                world.spawnParticle(Particle.CRIT, there.clone().add(0, 0.2, 0), 3, 0.12, 0.08, 0.12, 0);
            }
            if (here == null || won || lost || ticks < graceUntil) {
                continue;
            }
            double dx = here.getX() - there.getX();
            double dz = here.getZ() - there.getZ();
            if (dx * dx + dz * dz > 1.0 || Math.abs(here.getY() - there.getY()) >= 1.5) {
                continue;
            }
            it.remove();
            poof(mob);
            tag(player, dx, dz);
        }
    }

    /**
     * The 60-tick grace keeps a second tracker from tagging at once. The 2-point hit only plays
     * the hurt effect: onDamage cancels it if it would leave less than 1 health, and health is
     * then reset to full, so a tag costs a heart rather than health.
     */
    private void tag(Player player, double dx, double dz) {
        graceUntil = ticks + 60L;
        hearts--;
        dropCarriedKey(player);
        applyingTagDamage = true;
        try {
            player.damage(2.0);
        } finally {
            applyingTagDamage = false;
        }
        player.setHealth(player.getMaxHealth());
        // Knockback points from tracker to player: dx = 0.3, dz = -0.4 normalises to (0.6, -0.8),
        // giving a velocity of (0.39, 0.22, -0.52). A tracker exactly underfoot gives a near-zero
        // vector that can't be normalised, so +z is used instead.
        Vector away = new Vector(dx, 0, dz);
        if (away.lengthSquared() < 0.0001) {
            away.setZ(1);
        }
        player.setVelocity(away.normalize().multiply(0.65).setY(0.22));
        title("Tagged!", hearts + (hearts == 1 ? " heart left" : " hearts left"));
        updateDisplay();
        if (hearts == 0) {
            finish(false, "No hearts left");
        }
    }

    private void poof(Entity entity) {
        world.spawnParticle(Particle.POOF, entity.getLocation(), 12, 0.2, 0.2, 0.2, 0.03);
        entity.remove();
    }

    /**
     * Returns a short status: 'building', 'streamer offline', 'rejected', 'rate limited' or 'sent
     * <colour>'. Only messages naming a passage reach the cooldowns, so unparseable chat neither
     * counts as dropped nor starts a cooldown. Its complaint is announced at most once every 5 s
     * across all users.
     */
    @Override
    public String handleChatInput(String username, String text) {
        if (building) {
            return "building";
        }
        Player player = streamer();
        if (player == null || player.isDead()) {
            return "streamer offline";
        }
        String user = safeUser(username);
        String clean = cleanText(text);
        Passage passage = parsePassage(clean);
        long now = System.currentTimeMillis();
        if (passage == null) {
            if (now - lastReject >= 5000L) {
                lastReject = now;
                announce(user + ": '" + clean.substring(0, Math.min(16, clean.length()))
                        + "' isn't a passage (red, blue, green, yellow)");
            }
            return "rejected";
        }
        String key = user.toLowerCase(Locale.ROOT);
        // A message is dropped if any accepted message came within the global cooldown, or this
        // user's last one within the per-user cooldown; names are compared lower-cased.
        if (now - lastGlobalChat < globalCooldown || now - chatTimes.getOrDefault(key, 0L) < userCooldown) {
            chatDropped++;
            plugin.refreshOverlayState();
            return "rate limited";
        }
        chatTimes.put(key, now);
        lastGlobalChat = now;
        // An accepted message also sets where TRACKER gifts go and restarts the quiet-spawn
        // countdown.
        chosenPassage = passage;
        nextQuietTick = ticks + quietTicks;
        spawnTracker(passage, user, player);
        announce(user + " sent a tracker down the " + passage.label + " passage");
        plugin.refreshOverlayState();
        return "sent " + passage.label.toLowerCase(Locale.ROOT);
    }

    /**
     * Every character other than a letter or space becomes a space and filler words are removed;
     * then the first word that is a colour or its initial wins. 'Send it to GREEN!' leaves the
     * words 'it' and 'green', giving GREEN. Empty input splits to one empty word and gives null.
     */
    private static Passage parsePassage(String clean) {
        String words = clean.toLowerCase(Locale.ROOT).replaceAll("[^a-z ]", " ")
                .replaceAll("\\b(send|go|the|to|please|pls|passage|tunnel)\\b", " ");
        for (String word : words.trim().split(" +")) {
            switch (word) {
                case "red", "r" -> { return Passage.RED; }
                case "blue", "b" -> { return Passage.BLUE; }
                case "green", "g" -> { return Passage.GREEN; }
                case "yellow", "y" -> { return Passage.YELLOW; }
                default -> {}
            }
        }
        return null;
    }

    /**
     * Removes colour codes written with § or & plus a code character, turns control and format
     * characters into spaces, collapses whitespace and trims; null becomes an empty string.
     */
    private static String cleanText(String raw) {
        return raw == null ? "" : raw.replaceAll("(?i)[§&][0-9a-fk-orx]", "")
                .replaceAll("[\\p{Cntrl}\\p{Cf}]", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Name for announcements, cut to 32 characters, or 'viewer' if nothing is left.
     */
    private static String safeUser(String username) {
        String clean = cleanText(username);
        return clean.isBlank() ? "viewer" : clean.substring(0, Math.min(32, clean.length()));
    }

    /**
     * Tracker name tags keep only letters, digits and underscores, up to 16, with 'viewer' as the
     * fallback.
     */
    private static String trackerName(String user) {
        String name = user.replaceAll("[^a-zA-Z0-9_]", "");
        return name.isEmpty() ? "viewer" : name.substring(0, Math.min(16, name.length()));
    }

    /**
     * The action is fixed from the coin count when the gift arrives. Gifts join the queue while
     * building, while the streamer is dead, or whenever earlier gifts are still waiting, so they
     * apply in arrival order. With the streamer offline the gift is only announced and is lost.
     */
    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) {
            return;
        }
        Gift gift = new Gift(resolveAction(tiers, event.getCoins()), safeUser(event.getUsername()), event.getCoins());
        Player player = streamer();
        if (player == null) {
            offlineGift(gift);
            return;
        }
        if (building || player.isDead() || !gifts.isEmpty()) {
            gifts.addLast(gift);
            announce(gift.user() + " sent " + gift.action().label + " (queued)" + ((won || lost) ? RUN_OVER : ""));
            flash(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING);
            plugin.refreshOverlayState();
            return;
        }
        applyGift(gift, player);
        plugin.refreshOverlayState();
    }

    private void offlineGift(Gift gift) {
        announce(gift.user() + " sent " + gift.action().label + " but the streamer is offline");
    }

    /**
     * After a win or loss, a gift of 999 or more coins, or any gift resolving to the big winding,
     * starts a new run. Other gifts still take effect on the finished run, and their announcement
     * says how to restart.
     */
    private void applyGift(Gift gift, Player player) {
        boolean over = won || lost;
        if (over && (gift.coins() >= 999 || gift.action() == Action.WIND_12)) {
            newRun(player);
            giftTitle(gift, "NEW RUN", "Find the three brass keys");
            announce(gift.user() + " sent " + gift.action().label + " and started a new run");
        } else {
            String detail = switch (gift.action()) {
                case RING -> ringKey(player);
                case CHALK_TRAIL -> {
                    chalkUntil = ticks + 100L;
                    drawChalk(player);
                    yield " chalked the way home";
                }
                case TRACKER -> {
                    Passage passage = giftPassage();
                    boolean atCap = trackers.size() >= maxTrackers;
                    spawnTracker(passage, gift.user(), player);
                    giftTitle(gift, "Tracker released", passage.label + " passage");
                    yield " released " + gift.action().label + (atCap ? " (trackers MAXED, oldest replaced)" : "");
                }
                case WIND_6 -> wind(gift, player, 6);
                case WIND_12 -> wind(gift, player, 12);
            };
            announce(gift.user() + detail + (over ? RUN_OVER : ""));
        }
        flash(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING);
    }

    /**
     * Ensures at least one tracker exists, then extends the wind from the later of now and its
     * current end, capped at 600 ticks (30 s) from now. With 10 s left, a 12 s winding gives 22 s.
     * With 25 s left it would reach 37 s, so it is MAXED at 30 s and the title shows 30.
     */
    private String wind(Gift gift, Player player, int seconds) {
        trackers.removeIf(id -> tracker(id) == null);
        if (trackers.isEmpty()) {
            spawnTracker(giftPassage(), gift.user(), player);
        }
        long end = Math.max(ticks, windUntil) + seconds * 20L;
        boolean maxed = end > ticks + 600L;
        windUntil = Math.min(end, ticks + 600L);
        trackers.forEach(id -> setSpeed(tracker(id)));
        giftTitle(gift, maxed ? "Wind MAXED" : "Wound up!", "Trackers x2 for " + (maxed ? windSeconds() : seconds) + " s");
        return " sent " + gift.action().label + (maxed ? " (Wind MAXED)" : "");
    }

    /**
     * Gifts under 999 coins show their title at once; larger ones are shown by tick() 50 ticks
     * later. Only one delayed title is held, so a second large gift within that time replaces the
     * first.
     */
    private void giftTitle(Gift gift, String heading, String subtitle) {
        if (gift.coins() < 999) {
            title(heading, subtitle);
            return;
        }
        giftTitleTick = ticks + 50L;
        giftHeading = heading;
        giftSubtitle = subtitle;
    }

    /**
     * Rings the loose key nearest the streamer, measured from the hub centre if the streamer is in
     * another world. With no key lying loose, for example while the last one is carried, it rings
     * the lockboard. The ring is stored so tickRings() repeats the effect.
     */
    private String ringKey(Player player) {
        Location here = world.equals(player.getWorld()) ? player.getLocation() : at(0, 0);
        Location nearest = null;
        double best = Double.MAX_VALUE;
        for (LooseKey key : keys) {
            Location atKey = resolveKey(key).getLocation();
            double distance = atKey.distanceSquared(here);
            if (distance < best) {
                best = distance;
                nearest = atKey;
            }
        }
        Location location = nearest == null ? at(-2, -4) : nearest;
        rings.add(new Ring(location, ticks));
        world.playSound(location, Sound.BLOCK_BELL_USE, 1f, 1.2f);
        ringColumn(location);
        return nearest == null ? " rang the lockboard" : " rang a key";
    }

    /**
     * Each ring lives 40 ticks, with a second chime at tick 20 and a particle column every 4
     * ticks, and is then dropped.
     */
    private void tickRings() {
        Iterator<Ring> it = rings.iterator();
        while (it.hasNext()) {
            Ring ring = it.next();
            long age = ticks - ring.startTick();
            if (age >= 40L) {
                it.remove();
                continue;
            }
            if (age == 20L) {
                world.playSound(ring.location(), Sound.BLOCK_BELL_USE, 1f, 1.2f);
            }
            if (age % 4L == 0L) {
                ringColumn(ring.location());
            }
        }
    }

    /**
     * Six particles 0.25 blocks apart, from 0.25 to 1.5 blocks above the spot.
     */
    private void ringColumn(Location location) {
        for (int i = 1; i <= 6; i++) {
            world.spawnParticle(Particle.END_ROD, location.clone().add(0, 0.25 * i, 0), 1, 0.04, 0, 0.04, 0);
        }
    }

    /**
     * Draws a dotted line home from the streamer's position. Inside a passage the route runs back
     * along the branch to depth 14 if needed, then along the centre line to depth 4 at the hub
     * edge. From the exit corridor it passes (3, -4). It always ends at the lockboard spot, and
     * from a hub cell it goes straight there.
     */
    private void drawChalk(Player player) {
        Location here = player.getLocation();
        if (!inside(here)) {
            return;
        }
        int x = here.getBlockX() - centerX;
        int z = here.getBlockZ() - centerZ;
        List<Location> route = new ArrayList<>();
        route.add(here);
        for (Passage passage : PASSAGES) {
            int depth = passage.depth(x, z);
            int across = passage.across(x, z);
            if (!passage.contains(depth, across)) {
                continue;
            }
            // across > 0 means the branch or alcove; the alcove's far column at across 11 is
            // pulled to 10 so the line starts on the branch axis.
            if (across > 0) {
                route.add(passagePoint(passage, 14, Math.min(across, 10)));
                route.add(passagePoint(passage, 14, 0));
            } else {
                route.add(passagePoint(passage, depth, 0));
            }
            route.add(passagePoint(passage, 4, 0));
            break;
        }
        if (x == 3 && z <= -5 && z >= -8) {
            route.add(at(3, -4));
        }
        route.add(at(-2, -4));

        // offset carries over between segments so dots stay 0.7 apart around corners. A 2.0-long
        // segment draws at 0, 0.7 and 1.4, leaving offset 2.1 - 2.0 = 0.1, so the next segment
        // starts 0.1 in. Zero-length segments are skipped, which also avoids dividing by zero.
        double offset = 0.0;
        for (int segment = 1; segment < route.size(); segment++) {
            Location from = route.get(segment - 1);
            Location to = route.get(segment);
            double dx = to.getX() - from.getX();
            double dz = to.getZ() - from.getZ();
            double length = Math.hypot(dx, dz);
            if (length == 0.0) {
                continue;
            }
            while (offset < length) {
                world.spawnParticle(Particle.DUST, from.getX() + dx * offset / length, floorY + 1.08,
                        from.getZ() + dz * offset / length, 1, 0, 0, 0, 0, CHALK);
                offset += 0.7;
            }
            offset -= length;
        }
        // A final dot marks the lockboard spot itself.
        world.spawnParticle(Particle.DUST, at(-2, -4).add(0, 0.08, 0), 1, 0, 0, 0, 0, CHALK);
    }

    /**
     * Drops dead tracker ids and, except during the build, respawns missing key items and the
     * display; then clears strays from the course.
     */
    private void reconcileEntities() {
        trackers.removeIf(id -> tracker(id) == null);
        if (!building) {
            for (LooseKey key : keys) {
                resolveKey(key);
            }
            if (resolve(displayId) == null) {
                updateDisplay();
            }
        }
        sweep(false);
    }

    /**
     * An id resolves only to an existing, valid, living entity that still carries TAG; anything
     * else counts as gone.
     */
    private Entity resolve(UUID id) {
        Entity entity = id == null ? null : Bukkit.getEntity(id);
        return entity != null && entity.isValid() && !entity.isDead()
                && entity.getScoreboardTags().contains(TAG) ? entity : null;
    }

    private Silverfish tracker(UUID id) {
        return resolve(id) instanceof Silverfish mob ? mob : null;
    }

    /**
     * Inside the course, tagged entities other than the display, a tracker or a key are removed,
     * as are untagged non-player living entities. Untagged items are removed only when stopping.
     */
    private void sweep(boolean stopping) {
        for (Entity entity : world.getNearbyEntities(courseBox)) {
            if (entity instanceof Player) {
                continue;
            }
            if (entity.getScoreboardTags().contains(TAG)) {
                UUID id = entity.getUniqueId();
                if (!id.equals(displayId) && !trackers.contains(id)
                        && keys.stream().noneMatch(key -> id.equals(key.entityId))) {
                    entity.remove();
                }
            } else if (entity instanceof LivingEntity || stopping && entity instanceof Item) {
                entity.remove();
            }
        }
    }

    /**
     * Removes by id without the TAG check that resolve() applies.
     */
    private void removeTracked(UUID id) {
        Entity entity = id == null ? null : Bukkit.getEntity(id);
        if (entity != null) {
            entity.remove();
        }
    }

    /**
     * Removes the remembered entities, then any entity in the world carrying TAG, catching copies
     * not in the lists, and forgets all ids.
     */
    private void removeTagged() {
        trackers.forEach(this::removeTracked);
        for (LooseKey key : keys) {
            removeTracked(key.entityId);
        }
        removeTracked(displayId);
        for (Entity entity : world.getEntities()) {
            if (entity.getScoreboardTags().contains(TAG)) {
                entity.remove();
            }
        }
        trackers.clear();
        keys.clear();
        displayId = null;
    }

    /**
     * Cancels every creature spawn in or near the course unless spawnTracker() is spawning at that
     * moment with reason CUSTOM.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        Location location = event.getLocation();
        if (running && world.equals(location.getWorld()) && spawnBox.contains(location.toVector())) {
            if (!spawningNow || event.getSpawnReason() != CreatureSpawnEvent.SpawnReason.CUSTOM) {
                event.setCancelled(true);
            }
        }
    }

    /**
     * No entity, player or mob, may pick up a tagged item.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        if (event.getItem().getScoreboardTags().contains(TAG)) {
            event.setCancelled(true);
        }
    }

    /**
     * Keeps tagged key items from merging into other items or absorbing them.
     */
    @EventHandler(ignoreCancelled = true)
    public void onMerge(ItemMergeEvent event) {
        if (event.getEntity().getScoreboardTags().contains(TAG) || event.getTarget().getScoreboardTags().contains(TAG)) {
            event.setCancelled(true);
        }
    }

    /**
     * The streamer can't throw the brass key out.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDrop(PlayerDropItemEvent event) {
        if (isStreamer(event.getPlayer()) && isHook(event.getItemDrop().getItemStack())) {
            event.setCancelled(true);
        }
    }

    /**
     * Nor move it to or from the off hand.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSwapHands(PlayerSwapHandItemsEvent event) {
        if (isStreamer(event.getPlayer()) && (isHook(event.getMainHandItem()) || isHook(event.getOffHandItem()))) {
            event.setCancelled(true);
        }
    }

    /**
     * While a key is carried, any inventory click that touches the key, or presses hotbar key 1
     * (button 0, slot 0), is cancelled; getHotbarButton gives -1 for other clicks.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (carrying && streamerId.equals(event.getWhoClicked().getUniqueId())
                && (event.getHotbarButton() == 0 || isHook(event.getCurrentItem()) || isHook(event.getCursor()))) {
            event.setCancelled(true);
        }
    }

    /**
     * The type check is a cheap filter before isSimilar compares against a fresh key.
     */
    private boolean isHook(ItemStack item) {
        return item != null && item.getType() == Material.TRIPWIRE_HOOK && item.isSimilar(brassKey());
    }

    /**
     * Runs at highest priority, so its decision comes after lower-priority handlers. Trackers take
     * no damage and deal none, because tags are handled by distance in tickTrackers(). The
     * streamer takes no fall damage, and the tag hit is cancelled if it would leave less than 1
     * health.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Silverfish && event.getEntity().getScoreboardTags().contains(TAG)) {
            event.setCancelled(true);
        } else if (event instanceof EntityDamageByEntityEvent attack && attack.getDamager().getScoreboardTags().contains(TAG)) {
            event.setCancelled(true);
        } else if (event.getEntity() instanceof Player player && isStreamer(player)
                && (event.getCause() == EntityDamageEvent.DamageCause.FALL
                || applyingTagDamage && player.getHealth() - event.getFinalDamage() < 1.0)) {
            event.setCancelled(true);
        }
    }

    /**
     * The streamer keeps the inventory and drops nothing; a carried key goes back into the course
     * through dropCarriedKey().
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (!isStreamer(event.getEntity())) {
            return;
        }
        event.setKeepInventory(true);
        event.getDrops().clear();
        event.setDroppedExp(0);
        dropCarriedKey(event.getEntity());
    }

    /**
     * The respawn point is the hub centre; the kit is given later from tick().
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (isStreamer(event.getPlayer())) {
            event.setRespawnLocation(at(0, 0));
            respawnPending = true;
        }
    }

    /**
     * Rejoining refreshes keys, display and trackers at once instead of waiting for second().
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (isStreamer(event.getPlayer())) {
            reconcileEntities();
        }
    }

    /**
     * These handlers freeze the course. Breaking, placing, burning, fading, forming, spreading,
     * physics and entity block changes are cancelled inside courseBox, and explosions lose course
     * blocks from their lists. inside() is false once stopped.
     */
    @EventHandler(ignoreCancelled = true) public void onBreak(BlockBreakEvent e) { if (inside(e.getBlock().getLocation())) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true) public void onPlace(BlockPlaceEvent e) { if (inside(e.getBlockPlaced().getLocation())) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true) public void onExplode(BlockExplodeEvent e) { e.blockList().removeIf(b -> inside(b.getLocation())); }
    @EventHandler(ignoreCancelled = true) public void onExplode(EntityExplodeEvent e) { e.blockList().removeIf(b -> inside(b.getLocation())); }
    @EventHandler(ignoreCancelled = true) public void onIgnite(BlockIgniteEvent e) { if (inside(e.getBlock().getLocation())) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true) public void onBurn(BlockBurnEvent e) { if (inside(e.getBlock().getLocation())) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true) public void onChangeBlock(EntityChangeBlockEvent e) { if (inside(e.getBlock().getLocation())) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true) public void onFade(BlockFadeEvent e) { if (inside(e.getBlock().getLocation())) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true) public void onForm(BlockFormEvent e) { if (inside(e.getBlock().getLocation())) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true) public void onSpread(BlockSpreadEvent e) { if (inside(e.getBlock().getLocation())) e.setCancelled(true); }
    @EventHandler(ignoreCancelled = true) public void onPhysics(BlockPhysicsEvent e) { if (inside(e.getBlock().getLocation())) e.setCancelled(true); }

    /**
     * Snapshot for the overlay. Status precedence is building, won, lost, then running, and the
     * timer fields depend on whether the round timer is on.
     */
    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("status", building ? "building" : won ? "won" : lost ? "lost" : "running");
        state.put("keysBoarded", boarded);
        state.put("carrying", carrying);
        state.put("looseKeys", keys.size());
        state.put("hearts", hearts);
        state.put("heartsMax", heartsMax);
        state.put("trackers", trackers.size());
        state.put("windSeconds", windSeconds());
        state.put("chosenPassage", chosenPassage == null ? null : chosenPassage.label.toLowerCase(Locale.ROOT));
        state.put("chatDropped", chatDropped);
        state.put("won", won);
        state.put("lost", lost);
        state.put("maxSeconds", maxSeconds);
        state.put("actionBar", hud());
        if (timerless()) {
            state.put("timer", "No timer");
            state.put("timerMode", "off");
        } else {
            // 125 seconds shows as 02:05.
            state.put("timer", String.format(Locale.ROOT, "%02d:%02d", remainingSeconds / 60, remainingSeconds % 60));
            state.put("timerSeconds", remainingSeconds);
            state.put("timerDirection", "down");
        }
        state.put("topGifters", overlay.snapshotTopGifters(5));
        state.put("recentEvents", overlay.snapshotRecentEvents());
        return state;
    }

    private String boardLabel() {
        return "Keys " + boarded + "/3 | Hearts " + hearts + "/" + heartsMax;
    }

    /**
     * During the build it shows integer progress: buildCursor 3000 gives 3000 * 100 / 6125 = 48%.
     */
    private String hud() {
        if (building) {
            return "Building the warren... " + buildCursor * 100 / VOLUME + "%";
        }
        String label = boardLabel() + (carrying ? " | Carrying key" : "")
                + " | Trackers " + trackers.size();
        if (windSeconds() > 0) {
            label += " | Wound " + windSeconds() + " s";
        }
        if (won || lost) {
            label += won ? " | VICTORY" : " | DEFEAT";
        }
        return label;
    }

    /**
     * Reads game.warren.tiers as coin-threshold keys mapped to action keys. Negative, non-numeric
     * or unknown entries are skipped with a warning, and if none survive the default tiers are
     * used.
     */
    private TreeMap<Integer, Action> loadTiers() {
        TreeMap<Integer, Action> loaded = new TreeMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(CONFIG + "tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Action action = Action.fromKey(section.getString(key, ""));
                try {
                    int coins = Integer.parseInt(key.trim());
                    if (coins < 0 || action == null) {
                        plugin.getLogger().warning("The Locksmith's Warren ignoring invalid tier '" + key + "'.");
                    } else {
                        loaded.put(coins, action);
                    }
                } catch (NumberFormatException ex) {
                    plugin.getLogger().warning("The Locksmith's Warren ignoring non-numeric tier '" + key + "'.");
                }
            }
        }
        return loaded.isEmpty() ? defaultTiers() : loaded;
    }

    /**
     * Rounds the remaining wind ticks up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2, and
     * an expired wind gives 0.
     */
    private int windSeconds() {
        return (int) ((Math.max(0L, windUntil - ticks) + 19L) / 20L);
    }

    private boolean timerless() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    private Passage randomPassage() {
        return PASSAGES[random.nextInt(PASSAGES.length)];
    }

    private Passage giftPassage() {
        return chosenPassage == null ? randomPassage() : chosenPassage;
    }

    /**
     * Centre of a relative cell at foot height, one above the floor, facing yaw 180, which is
     * toward negative z, where the lockboard and exit lie.
     */
    private Location at(int x, int z) {
        return new Location(world, centerX + x + 0.5, floorY + 1, centerZ + z + 0.5, 180f, 0f);
    }

    /**
     * Inverse of depth() and across(): Red at depth 14, across 10 gives x = 10, z = -14, the Red
     * alcove centre.
     */
    private Location passagePoint(Passage p, int depth, int across) {
        return at(depth * p.dx - across * p.dz, depth * p.dz + across * p.dx);
    }

    /**
     * Always false when not running.
     */
    private boolean inside(Location at) {
        return running && world.equals(at.getWorld()) && courseBox.contains(at.toVector());
    }

    /**
     * Null when no streamer is set or the player is offline.
     */
    private Player streamer() {
        Player player = streamerId == null ? null : Bukkit.getPlayer(streamerId);
        return player != null && player.isOnline() ? player : null;
    }

    private boolean isStreamer(Player player) {
        return running && player.getUniqueId().equals(streamerId);
    }

    /**
     * Velocity and fall distance are cleared so the player arrives without momentum or built-up
     * fall; velocity is cleared again after the teleport.
     */
    private void teleport(Player player, Location at) {
        player.setVelocity(new Vector());
        player.setFallDistance(0f);
        player.teleport(at);
        player.setVelocity(new Vector());
    }

    /**
     * Uses the location's own world, so it works for any location given.
     */
    private void flash(Location at, Sound sound) {
        World effectWorld = at.getWorld();
        effectWorld.spawnParticle(Particle.END_ROD, at.clone().add(0, 0.6, 0), 10, 0.3, 0.4, 0.3, 0.03);
        effectWorld.playSound(at, sound, 0.9f, 1.2f);
    }

    private void announce(String line) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[The Locksmith's Warren] " + ChatColor.WHITE + line);
    }

    /**
     * Sent to every online player. The stay time comes from outcomeTitleStayTicks with 35 passed
     * in, with no fade-in and an 8-tick fade-out.
     */
    private void title(String heading, String subtitle) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(ChatColor.GOLD + heading, ChatColor.YELLOW + subtitle,
                    0, outcomeTitleStayTicks(heading, 35), 8);
        }
    }

    /**
     * World choice: setup.arena.world, else setup.spawn.world, else the first loaded world; null
     * only if no world is loaded. Coordinates prefer the arena centre, then the spawn settings,
     * then the world spawn, and the default floor is the spawn y minus 1.
     */
    private ArenaAnchor resolveAnchor() {
        String worldName = plugin.getConfig().getString("setup.arena.world", "");
        if (worldName.isBlank()) {
            worldName = plugin.getConfig().getString("setup.spawn.world", "");
        }
        World anchorWorld = worldName.isBlank() ? null : Bukkit.getWorld(worldName);
        if (anchorWorld == null && !Bukkit.getWorlds().isEmpty()) {
            anchorWorld = Bukkit.getWorlds().getFirst();
        }
        if (anchorWorld == null) {
            return null;
        }
        Location spawn = anchorWorld.getSpawnLocation();
        int x = plugin.getConfig().getInt("setup.arena.center.x", plugin.getConfig().getInt("setup.spawn.x", spawn.getBlockX()));
        int z = plugin.getConfig().getInt("setup.arena.center.z", plugin.getConfig().getInt("setup.spawn.z", spawn.getBlockZ()));
        int y = plugin.getConfig().getInt("setup.arena.floor-y", plugin.getConfig().getInt("setup.spawn.y", spawn.getBlockY()) - 1);
        return new ArenaAnchor(anchorWorld, x, z, y);
    }

    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY) {}
    private record ChunkKey(int x, int z) {}
    /**
     * The action is resolved on arrival; coins are kept for the 999-coin checks in applyGift() and
     * giftTitle().
     */
    private record Gift(Action action, String user, int coins) {}
    private record Ring(Location location, long startTick) {}

    /**
     * location is fixed, while entityId changes whenever resolveKey() drops a replacement item.
     */
    private static final class LooseKey {
        final Location location;
        final long pickupTick;
        UUID entityId;

        LooseKey(Location location, long pickupTick) {
            this.location = location;
            this.pickupTick = pickupTick;
        }
    }
}
