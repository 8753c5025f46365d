/*
 * Runs a stream game in which the chosen streamer rides a tagged minecart east along a railway
 * built at a fixed offset from the configured anchor, while viewer gifts, mapped to actions by
 * coin tier, brake, block, reverse or teleport the cart. start() reads the config, records the
 * streamer's and the world's prior state, registers the listeners and starts a per-tick task and a
 * per-second task. tick() first lays the course in budgeted slices while holding the streamer at
 * the start, then drives the cart through controlCart and feeds queued gifts in one at a time;
 * second() counts the timer down and lets barricades expire. Course and barricade blocks go
 * through one helper that records the first original data of each position, so stop() can write
 * the terrain back, release chunk tickets and restore the streamer. Station, theme, HUD text and
 * the win all derive from the single distance value progress.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.Rail;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Player;
import org.bukkit.entity.minecart.RideableMinecart;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.vehicle.VehicleDamageEvent;
import org.bukkit.event.vehicle.VehicleDestroyEvent;
import org.bukkit.event.vehicle.VehicleEntityCollisionEvent;
import org.bukkit.event.vehicle.VehicleExitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Rail Rush: the streamer rides a minecart along a built railway to the
 * finish station, and gifts change the pace of the run. They slam the
 * brakes, lay a barricade, throw the cart into reverse, send the streamer
 * back a station, or send the whole run back to the start.
 *
 * The railway is written block by block with physics disabled, and every
 * original block is remembered so the terrain can be restored on stop.
 *
 * The track is one-dimensional: the streamer only has a "distance along the
 * railway". Stations, themes and barricades are all derived from that
 * distance.
 *
 * A barricade is two real blocks on the rail. It stops the cart short of it,
 * has to be broken by the streamer, and rots away on its own after a while.
 *
 * The course is placed relative to the shared {@code setup.*} anchor.
 */
public class RailRushMode extends GameMode implements Listener {

    /**
     * Identifier handed to the GameMode superclass in the constructor.
     */
    public static final String MODE_ID = "railrush";

    /** How many blocks we place per tick while the course is building. */
    private static final int BUILD_BUDGET = 3000;
    /** Cap on how long stacked brake gifts can hold the streamer (15s). */
    private static final int MAX_BRAKE_TICKS = 15 * 20;
    /** Cap on how long stacked reverse gifts keep pulling him back (20s). */
    private static final int MAX_REVERSE_TICKS = 20 * 20;
    /** Hard cap on live barricades; more gifts just brake instead. */
    private static final int MAX_BARRICADES = 6;
    /** Scoreboard tag stamped onto our cart, so a cart left behind by an
     *  earlier run can be found and removed. */
    private static final String CART_TAG = "tti_railrush_cart";

    /** Cross-section footprint of one course column: 5 wide, 8 high. */
    private static final int SECTION_CELLS = 5 * 8;

    /** Themed segments; the theme changes with each station segment. */
    private static final Theme[] THEMES = new Theme[] {
        new Theme(Material.STONE_BRICKS, Material.SPRUCE_PLANKS, Material.SEA_LANTERN),
        new Theme(Material.DEEPSLATE_BRICKS, Material.WAXED_CUT_COPPER, Material.SHROOMLIGHT),
        new Theme(Material.QUARTZ_BLOCK, Material.GOLD_BLOCK, Material.GLOWSTONE),
        new Theme(Material.PRISMARINE_BRICKS, Material.DARK_PRISMARINE, Material.SEA_LANTERN),
        new Theme(Material.END_STONE_BRICKS, Material.PURPUR_BLOCK, Material.SEA_LANTERN),
        new Theme(Material.RED_NETHER_BRICKS, Material.NETHER_BRICKS, Material.SHROOMLIGHT)
    };

    /**
     * What a gift actually does to the run. Exposed so the tier table can be
     * read from one map instead of being re-derived per coin value in code.
     */
    enum Action {
        /**
         * Each constant carries the lowercase, hyphenated key that fromKey matches against config
         * values.
         */
        BRAKE("brake"),
        BARRICADE("barricade"),
        REVERSE("reverse"),
        STATION_BACK("station-back"),
        BACK_TO_START("back-to-start");

        /**
         * Maps a config value to an action. Input is trimmed, lower-cased with the root locale,
         * and has underscores and spaces turned into hyphens before it is compared with each key.
         * Null or an unmatched value yields null, which loadTiers reports and skips.
         */
        static Action fromKey(String raw) {
            if (raw == null) {
                return null;
            }
            // For example " Station_Back " becomes "station-back" and resolves to STATION_BACK;
            // "back to start" becomes "back-to-start".
            String normalized = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
            for (Action action : values()) {
                if (action.key.equals(normalized)) {
                    return action;
                }
            }
            return null;
        }

        private final String key;

        Action(String key) {
            this.key = key;
        }
    }

    /** The shipped tier table. Overridable via {@code game.railrush.tiers}. */
    static TreeMap<Integer, Action> defaultTiers() {
        // Builds a new map on each call, so callers can keep or change it freely. Keys are coin
        // floors: 1–4 coins brake, 5–98 barricade, 99–498 reverse, 499–998 send back a station,
        // 999 and above back to the start.
        TreeMap<Integer, Action> tiers = new TreeMap<>();
        tiers.put(1, Action.BRAKE);
        tiers.put(5, Action.BARRICADE);
        tiers.put(99, Action.REVERSE);
        tiers.put(499, Action.STATION_BACK);
        tiers.put(999, Action.BACK_TO_START);
        return tiers;
    }

    /**
     * Highest tier whose floor the coin value reaches. 0 coins, or anything
     * below the lowest configured tier, still maps to the smallest tier
     * rather than to nothing.
     */
    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        // A null or empty table falls back to the defaults, so the floor lookup below always has
        // an entry to fall back on.
        if (tiers == null || tiers.isEmpty()) {
            tiers = defaultTiers();
        }
        // Negative coin counts are raised to 0 first. floorEntry picks the largest floor at or
        // below the value: 250 coins with the defaults lands on floor 99, which is REVERSE. 0
        // coins finds no floor, because the lowest is 1, so the next step falls back to the first
        // entry, BRAKE.
        Map.Entry<Integer, Action> entry = tiers.floorEntry(Math.max(0, coins));
        if (entry == null) {
            entry = tiers.firstEntry();
        }
        // A null action stored in the table is treated as BRAKE.
        return entry.getValue() == null ? Action.BRAKE : entry.getValue();
    }

    /**
     * Source of the config, logger, game manager and overlay refresh used throughout.
     */
    private final StreamGamesPlugin plugin;
    /**
     * Shared overlay singleton; system lines and gifter and event snapshots are read from and
     * written to it.
     */
    private final OverlayState overlayState;

    /**
     * First data seen at each position written through place(); restoreTerrain writes these back
     * on stop. It is only filled and cleared, never trimmed, so it always holds the whole
     * footprint of the run.
     */
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    /**
     * Tile states of recorded positions that had one, written back after the block data in
     * restoreTerrain.
     */
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
    /**
     * Live barricades keyed by world block x. One barricade per column is allowed, and
     * giftBarricade checks this map to avoid reusing a column. Insertion order means the expiry
     * sweep and clearBarricades visit the oldest first.
     */
    private final Map<Integer, Barricade> barricades = new LinkedHashMap<>();
    /**
     * Every chunk this run has requested, so each chunk is fetched and ticketed at most once.
     */
    private final Set<ChunkKey> loadedChunks = new HashSet<>();
    /**
     * The chunks in loadedChunks where adding the plugin ticket actually succeeded; only these
     * tickets are removed in releaseChunks.
     */
    private final Set<ChunkKey> ownedTickets = new HashSet<>();
    /**
     * Stations already announced in this run. A station passed again after being sent back is not
     * titled twice. The set is cleared on stop and when a 999 gift starts a new run.
     */
    private final Set<Integer> announcedStations = new HashSet<>();
    /** Gifts that arrived while building, while the streamer was dead, or
     *  behind other queued gifts. */
    private final Deque<Gift> queuedGifts = new ArrayDeque<>();
    /** Titles for 999+ coin gifts, shown a little later. */
    private final Deque<DelayedTitle> delayedTitles = new ArrayDeque<>();

    /**
     * Replaced by loadTiers() on each start; resolveAction reads it for every incoming gift.
     */
    private TreeMap<Integer, Action> tiers = defaultTiers();

    /**
     * True from the end of a successful start() until stop(). It gates both scheduled tasks, every
     * listener and handleEvent.
     */
    private boolean running;
    /**
     * True while course cells are still being placed. No cart exists then; gifts are queued and
     * the streamer is held at the start.
     */
    private boolean building;
    /**
     * won and lost are end states that freeze the cart and the counters while the mode keeps
     * running. Only a back-to-start gift or stop() clears them.
     */
    private boolean won;
    private boolean lost;
    /** Set while WE eject/remove/teleport our own cart, so the handlers that
     *  only exist to keep the STREAMER in the cart stand aside instead of
     *  fighting (and cancelling) the operation. */
    private boolean movingCart;

    /**
     * The anchor's world, which holds the course, the cart and the effects. It stays set after
     * stop so repeated stops can still clean up.
     */
    private World world;
    private ArenaAnchor anchor;
    private UUID streamerId;
    /**
     * Kept alongside cart so cartAvailable can look the entity up again when the cached reference
     * is no longer valid, and so the sweep can spare the current cart.
     */
    private UUID cartId;
    private Minecart cart;

    /**
     * Where the streamer stood at start; stop() teleports him back here and then nulls it.
     */
    private Location returnLocation;
    private org.bukkit.GameMode returnGameMode;
    private boolean returnAllowFlight;
    private boolean returnFlying;
    private boolean returnInvulnerable;
    /**
     * Boxed so null can mean "nothing to restore"; stop() writes it back only when it is set.
     */
    private Boolean previousKeepInventory;
    private Difficulty previousDifficulty;

    /**
     * World x of course distance 0. The rail runs along +x at height trackY in row trackZ, and x0
     * + progress is the cart's world x.
     */
    private int x0;
    private int trackY;
    private int trackZ;
    /**
     * These defaults are replaced by clamped config values in start().
     */
    private int length = 480;
    private int stationEvery = 80;
    /**
     * Number of intermediate stations, excluding the finish; computed in start from length and
     * stationEvery.
     */
    private int stations;

    /** Last station passed; drives titles and the HUD. */
    private int checkpoint;
    /**
     * Round length in seconds; remainingSeconds counts down from it once the run starts.
     */
    private int maxSeconds = 180;
    private int remainingSeconds = 180;
    /**
     * Barricade lifetime in ticks. The config gives seconds, which are multiplied by 20.
     */
    private int barricadeDurationTicks = 500;
    private Material barricadeMaterial = Material.HAY_BLOCK;
    /** Normal track speed, in blocks/tick along the course. */
    private double cruiseSpeed = 0.35;
    /** The streamer's position along the course (0 = start block). */
    private double progress;
    /** Where the cart was on the previous tick, so crossing a barricade is
     *  caught even at high forward speed. */
    private double previousCartX;

    /**
     * Index of the next cell to place, from 0 up to buildVolume(). It also drives the building
     * percentage in the HUD.
     */
    private int buildCursor;
    /**
     * Remaining brake ticks, lowered by one each riding tick and capped at MAX_BRAKE_TICKS.
     */
    private int brakeTicks;
    /**
     * Remaining reverse ticks. While above zero the cart runs west and new barricades are placed
     * behind it.
     */
    private int reverseTicks;

    /**
     * Number of tick() calls since start. Every scheduling field below is compared with this
     * counter rather than with server time.
     */
    private long ticks;
    /**
     * Tick at which the current run began; winRound measures elapsed seconds from here.
     */
    private long runStartedTick;
    /**
     * Tick at which the next timer second is due.
     */
    private long nextTimerTick;
    /**
     * Earliest tick for the next recreateCart, so a failing reseat is retried at most every 10
     * ticks.
     */
    private long nextReseatTick;
    /** Drip-feed cursor for queued gifts (multi-gift bursts). */
    private long nextQueuedGiftTick;

    /**
     * Handles kept so stop() can cancel both repeating tasks.
     */
    private BukkitTask tickTask;
    private BukkitTask secondTask;

    /**
     * Only stores collaborators. All world state is set up in start().
     */
    public RailRushMode(StreamGamesPlugin plugin) {
        super(MODE_ID);
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    /**
     * The order matters: the anchor and world come first, then the config values that the geometry
     * needs, and the streamer's state is copied before prepareStreamer changes it. Each early
     * return comes before running is set, so a failed start leaves the mode stopped.
     */
    @Override
    public void start() {
        // A second start() while running does nothing.
        if (running) {
            return;
        }

        // A missing anchor or anchor world aborts the start before anything is changed.
        anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("Rail Rush could not resolve setup world/anchor.");
            return;
        }
        world = anchor.world();

        // A previous run can leave its cart behind. See CART_TAG.
        sweepStrayCarts();

        // The course section is 8 blocks high, and the trackY clamp needs minHeight + 10 to be no
        // more than maxHeight - 30. A world exactly 40 (SECTION_CELLS) blocks tall makes those two
        // bounds equal, so anything shorter is refused.
        if (world.getMaxHeight() - world.getMinHeight() < SECTION_CELLS) {
            plugin.getLogger().warning("Rail Rush needs at least " + SECTION_CELLS + " blocks of build height.");
            return;
        }

        // Each value is clamped to a fixed range: a configured length of 5000 becomes 1000, and a
        // station gap of 5 becomes 20.
        length = clamp(plugin.getConfig().getInt("game.railrush.length", 480), 120, 1000);
        stationEvery = clamp(plugin.getConfig().getInt("game.railrush.station-every", 80), 20, 500);
        maxSeconds = clamp(plugin.getConfig().getInt("game.railrush.round-seconds", 180), 30, 3600);
        // The default of 25 seconds gives 500 ticks.
        barricadeDurationTicks = clamp(plugin.getConfig().getInt("game.railrush.barricade-seconds", 25), 1, 3600) * 20;
        double configuredSpeed = plugin.getConfig().getDouble("game.railrush.cruise-speed", 0.35);
        // NaN or infinite values fall back to 0.35. Otherwise speed is kept within 0.05–0.60, and
        // 0.60 is also the max speed set on the cart in recreateCart.
        cruiseSpeed = Double.isFinite(configuredSpeed) ? Math.max(0.05, Math.min(0.60, configuredSpeed)) : 0.35;
        barricadeMaterial = loadBarricadeMaterial();
        tiers = loadTiers();

        // The course is placed at a fixed offset from the arena anchor, high
        // above the floor.
        x0 = anchor.centerX() - 300;
        // The rail row lies 600 blocks north (−z) of the anchor centre; x0 was set 300 blocks west
        // of it on the line above.
        trackZ = anchor.centerZ() - 600;
        // 60 blocks above the anchor floor, but at least 10 above the world bottom and at least 30
        // below its top, so the 8-high section with its arches fits.
        trackY = clamp(anchor.floorY() + 60, world.getMinHeight() + 10, world.getMaxHeight() - 30);
        // Only station strips strictly before the finish count. With length 480 and stationEvery
        // 80, (479) / 80 gives 5 stations, at distances 80, 160, 240, 320 and 400; distance 480 is
        // the finish.
        stations = (length - 1) / stationEvery;

        // Needs world and anchor, which are set above, to find the player nearest the anchor.
        streamerId = pickStreamer();
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            plugin.getLogger().warning("Rail Rush could not resolve an online streamer.");
            return;
        }

        // Copied before prepareStreamer switches him to survival without flight, so stop() can put
        // back his real state.
        returnLocation = streamer.getLocation().clone();
        returnGameMode = streamer.getGameMode();
        returnAllowFlight = streamer.getAllowFlight();
        returnFlying = streamer.isFlying();
        returnInvulnerable = streamer.isInvulnerable();
        previousKeepInventory = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        previousDifficulty = world.getDifficulty();

        // The run starts at distance 1.5, the same spot holdAtStart and onRespawn use while
        // building. previousCartX matches it so the first barricade-crossing check has a real
        // baseline.
        checkpoint = 0;
        progress = 1.5D;
        previousCartX = x0 + progress;
        remainingSeconds = maxSeconds;
        brakeTicks = 0;
        reverseTicks = 0;
        buildCursor = 0;
        ticks = 0;
        nextReseatTick = 0;
        nextQueuedGiftTick = 0;
        won = false;
        lost = false;
        // Both flags are set before the tasks start, so the very first tick begins placing blocks.
        building = true;
        running = true;

        // Forced on for the run; onDeath also keeps the streamer's items on the death event
        // itself. The original value is restored in stop().
        world.setGameRule(GameRule.KEEP_INVENTORY, true);
        // Only Peaceful is changed, to Easy; stop() restores the recorded difficulty.
        if (previousDifficulty == Difficulty.PEACEFUL) {
            world.setDifficulty(Difficulty.EASY);
        }

        prepareStreamer(streamer);
        // Listeners exist only for the run; stop() unregisters every handler this object holds.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startTasks();

        overlayState.recordSystem("Rail Rush started");
        plugin.refreshOverlayState();
    }

    /**
     * Can run when nothing is running. wasRunning gates only the sweep of other players and the
     * stop messages, while removing carts, restoring terrain, releasing chunks and restoring game
     * rules happen on every call.
     */
    @Override
    public void stop() {
        boolean wasRunning = running;
        // Clearing running first makes both tasks cancel themselves on their next run and makes
        // isOurCart false. The tasks are also cancelled directly below.
        running = false;
        cancelTask(tickTask);
        cancelTask(secondTask);
        tickTask = null;
        secondTask = null;

        // Handlers are removed before the cart and blocks are touched, so none of them reacts to
        // the teardown.
        HandlerList.unregisterAll(this);

        // With running now false, the sweep no longer spares the current cart id, so every tagged
        // cart in the world goes.
        removeCart();
        // Also catch any other tagged cart left in the world.
        sweepStrayCarts();
        // Each barricade column gets its pre-barricade data back. restoreTerrain afterwards writes
        // the recorded pre-course data over the whole footprint.
        clearBarricades();
        queuedGifts.clear();
        delayedTitles.clear();

        // Velocity is zeroed both before and after the teleport. Flying is restored only when
        // flight is also allowed.
        Player streamer = getStreamerPlayer();
        if (streamer != null && returnLocation != null) {
            streamer.setVelocity(new Vector());
            streamer.setFallDistance(0.0F);
            streamer.teleport(returnLocation);
            if (returnGameMode != null) {
                streamer.setGameMode(returnGameMode);
            }
            streamer.setAllowFlight(returnAllowFlight);
            streamer.setFlying(returnFlying && returnAllowFlight);
            streamer.setInvulnerable(returnInvulnerable);
            streamer.setVelocity(new Vector());
        }

        // Every other player has no business standing inside the course that
        // is about to vanish.
        if (wasRunning && world != null) {
            // Any player whose position falls inside the course box is sent to the world spawn
            // before the blocks are reverted under them.
            for (Player player : world.getPlayers()) {
                if (isInCourse(player.getLocation())) {
                    player.teleport(world.getSpawnLocation());
                    player.setVelocity(new Vector());
                    player.setFallDistance(0.0F);
                }
            }
        }

        // Terrain is restored while the chunk tickets are still held; the tickets are dropped
        // afterwards.
        restoreTerrain();
        releaseChunks();

        if (world != null && previousKeepInventory != null) {
            world.setGameRule(GameRule.KEEP_INVENTORY, previousKeepInventory);
        }
        if (world != null && previousDifficulty != null) {
            world.setDifficulty(previousDifficulty);
        }
        // Nulling these makes a second stop() skip the game-rule, difficulty and streamer
        // restoration.
        previousKeepInventory = null;
        previousDifficulty = null;
        returnLocation = null;
        returnGameMode = null;

        building = false;
        brakeTicks = 0;
        reverseTicks = 0;
        announcedStations.clear();

        // Clears whatever title is showing for every online player, not only the streamer.
        if (wasRunning) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.resetTitle();
            }
            overlayState.recordSystem("Rail Rush stopped");
            plugin.refreshOverlayState();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** Rail Rush can run without a round timer. */
    @Override
    public boolean supportsTimerlessRound() {
        return true;
    }

    /**
     * Columns run from x0 - 2 to x0 + length + 4, which is length + 7 columns of 40 cells. With
     * length 480 that is 19480 cells; at 3000 per tick the build finishes on the 7th tick.
     */
    private int buildVolume() {
        // One section per column, from x0 - 2 through x0 + length + 4.
        return (length + 7) * SECTION_CELLS;
    }

    /**
     * Places one budget's worth of course blocks. Each column is
     * SECTION_CELLS cells: 5 across (dz) by 8 high (dy).
     */
    private void buildBudget() {
        // Cells skipped by the rules below still use up the budget, so each tick visits at most
        // 3000 cells whatever is placed.
        int budget = BUILD_BUDGET;
        while (budget-- > 0 && buildCursor < buildVolume()) {
            // Cells are unpacked as: column index = cell / 40, dz = cell % 5 - 2 (−2..2), dy =
            // (cell % 40) / 5 - 1 (−1..6). Cell 87 gives index 2, dz 0 and dy 0, which is the rail
            // cell at course distance 0.
            int cell = buildCursor++;
            int index = cell / SECTION_CELLS; // 0 .. length+6 (slice  x0 - 2 + index)
            int dz = cell % 5 - 2;
            int dy = (cell % SECTION_CELLS) / 5 - 1;

            // The chunk is fetched and ticketed before the block is read, so it stays loaded while
            // the course exists.
            loadChunk((x0 - 2 + index) >> 4, (trackZ + dz) >> 4);
            Block block = world.getBlockAt(x0 - 2 + index, trackY + dy, trackZ + dz);

            // Course distance of this column, from −2 up to length + 4; distance 0 is column x0.
            int offset = index - 2;
            // Themes change every station segment and cycle after six. With stationEvery 80,
            // distance 250 lies in segment 3 and gets the fourth theme. The max() keeps the two
            // negative columns on the first theme.
            Theme theme = THEMES[Math.max(0, offset / stationEvery) % THEMES.length];
            Material material = courseMaterial(offset, dy, dz, theme);
            // Above the deck, the side walls and the upper arch cells only
            // fill air; they never overwrite existing terrain.
            if (material == null || (dy >= 1 && (Math.abs(dz) == 2 || dy >= 4) && !block.getType().isAir())) {
                continue;
            }
            BlockData data = material.createBlockData();
            // Physics is off when blocks are placed, so each rail's shape is set explicitly to run
            // east–west along the course.
            if (data instanceof Rail rail) {
                rail.setShape(Rail.Shape.EAST_WEST);
            }
            // Powered rails are laid already powered.
            if (material == Material.POWERED_RAIL && data instanceof Powerable powerable) {
                powerable.setPowered(true);
            }
            // Goes through place(), so the terrain's first original data is recorded before the
            // overwrite.
            place(block, data);
        }
    }

    /**
     * Returns the block for one cell of a column, AIR to clear the cell, or null to leave it as it
     * is. dy −1 is the deck, dy 0 holds the rail and side walls, and dy 1–6 hold the arches and
     * the headroom.
     */
    private Material courseMaterial(int offset, int dy, int dz, Theme theme) {
        boolean station = isStationStrip(offset);
        // The finish is the column at distance length. It gets a gold deck and a taller gold arch.
        boolean finish = offset == length;
        // Arches stand over stations, the finish line, and every 40th column.
        boolean arch = finish || station || (offset >= 0 && offset < length && offset % 40 == 0);
        // Finish arches reach dy 6 and the others dy 4, which is the top row the section has room
        // for.
        int archHeight = finish ? 6 : 4;

        // This rule covers every column including the run-out beyond both ends: gold at the
        // finish, emerald on station strips (distance 0 among them), and the theme deck otherwise.
        if (dy == -1) {
            return finish ? Material.GOLD_BLOCK : station ? Material.EMERALD_BLOCK : theme.deck();
        }
        if (dy == 0) {
            // floorMod keeps the pattern steady for negative distances: distance −2 gives 4, which
            // is a plain wall.
            if (Math.abs(dz) == 2) {
                // Side walls carry a light on arches and every 6th column.
                return arch || Math.floorMod(offset, 6) == 0 ? theme.light() : theme.wall();
            }
            if (dz == 0) {
                // Every 8th distance gets a powered rail: 0, 8, 16 and so on, while 17 is a plain
                // rail. The two columns before the start get plain rails.
                return Math.floorMod(offset, 8) == 0 ? Material.POWERED_RAIL : Material.RAIL;
            }
            // The cells directly beside the rail at track level are cleared.
            return Material.AIR;
        }
        // Arch cells are the side columns up to the arch height plus the full top row. On the top
        // row the two cells flanking the centre become lights; the centre and the corners become
        // wall, or gold at the finish.
        if (arch && dy <= archHeight && (Math.abs(dz) == 2 || dy == archHeight)) {
            if (dy == archHeight && Math.abs(dz) == 1) {
                return theme.light();
            }
            return finish ? Material.GOLD_BLOCK : theme.wall();
        }
        // Clear the space above the rail; anything else is left as it is.
        if (Math.abs(dz) <= 1 && dy <= 3) {
            return Material.AIR;
        }
        // Outside arches, side cells above track level and everything at dy 4 and higher keep
        // their existing blocks.
        return null;
    }

    /**
     * Distance 0 counts as a strip, which makes the start column emerald, and the finish at
     * distance length never does. The other strips are exactly distances k × stationEvery for
     * stations 1 to stations.
     */
    private boolean isStationStrip(int offset) {
        return offset >= 0 && offset < length && offset % stationEvery == 0;
    }

    /** Remembers the original block, then writes the new data without
     *  physics. */
    private void place(Block block, BlockData data) {
        // Recording has to happen before the write; afterwards the original data is gone.
        remember(block);
        block.setBlockData(data, false);
    }

    private void remember(Block block) {
        // Only the first data seen for a position is kept. Later writes to the same
        // block, such as a barricade on the rail, never replace the pre-course original.
        BlockKey key = BlockKey.of(block);
        if (!originalBlocks.containsKey(key)) {
            originalBlocks.put(key, block.getBlockData().clone());
            // The tile state is kept next to the data, so restoreTerrain can write its contents
            // back after the block type has been reset.
            if (block.getState() instanceof TileState tileState) {
                originalStates.put(key, tileState);
            }
        }
    }

    /**
     * For each recorded position the data is written first without physics, then any saved tile
     * state is applied with update(force = true, applyPhysics = false). The maps are emptied even
     * when no world is set.
     */
    private void restoreTerrain() {
        if (world != null) {
            for (Map.Entry<BlockKey, BlockData> entry : originalBlocks.entrySet()) {
                entry.getKey().block(world).setBlockData(entry.getValue(), false);
                BlockState savedState = originalStates.get(entry.getKey());
                if (savedState != null) {
                    savedState.update(true, false);
                }
            }
        }
        originalBlocks.clear();
        originalStates.clear();
    }

    /**
     * Takes chunk coordinates, which callers get by shifting block coordinates right by 4. A
     * repeat request returns at once because the set already holds the key.
     */
    private void loadChunk(int x, int z) {
        ChunkKey key = new ChunkKey(x, z);
        if (loadedChunks.add(key)) {
            Chunk chunk = world.getChunkAt(x, z);
            // Only a ticket that was newly added here is recorded, so releaseChunks removes no
            // more tickets than this run added.
            if (chunk.addPluginChunkTicket(plugin)) {
                ownedTickets.add(key);
            }
        }
    }

    /**
     * Tickets are removed with the same plugin they were added with; both sets are emptied for the
     * next run.
     */
    private void releaseChunks() {
        if (world != null) {
            for (ChunkKey key : ownedTickets) {
                world.getChunkAt(key.x(), key.z()).removePluginChunkTicket(plugin);
            }
        }
        ownedTickets.clear();
        loadedChunks.clear();
    }

    /**
     * The tick task first runs after 1 tick and then every tick; the second task first runs after
     * 20 ticks and then every 20. Both cancel themselves once running turns false.
     */
    private void startTasks() {
        tickTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    cancel();
                    return;
                }
                tick();
            }
        }.runTaskTimer(plugin, 1L, 1L);

        secondTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    cancel();
                    return;
                }
                second();
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Each tick runs in this order: the counter, building, cart control and the counters, one
     * queued gift, then any due delayed titles. Delayed titles are also shown while building.
     */
    private void tick() {
        ticks++;
        Player streamer = getStreamerPlayer();

        // The tick that places the last cell also sets building to false. The riding branch below
        // is a separate if, so it runs in that same tick.
        if (building) {
            buildBudget();
            // While the railway is building, hold the streamer at the start block.
            if (streamer != null && !streamer.isDead()) {
                holdAtStart(streamer);
            }
            if (buildCursor >= buildVolume()) {
                building = false;
                // Elapsed time is measured from the moment the railway is finished, and the first
                // timer second falls 20 ticks later.
                runStartedTick = ticks;
                nextTimerTick = ticks + 20L;
                overlayState.recordSystem("Rail Rush railway built; the run has started");
                plugin.refreshOverlayState();
            }
        }

        if (!building) {
            // The counters stop draining once the run has ended; winRound and loseRound also set
            // them to zero.
            if (brakeTicks > 0 && !won && !lost) {
                brakeTicks--;
            }
            if (reverseTicks > 0 && !won && !lost) {
                reverseTicks--;
            }

            // Called even when the streamer is absent; controlCart then only holds the cart still.
            controlCart(streamer);

            // Queued gifts land one at a time, every 4 ticks.
            if (!queuedGifts.isEmpty() && ticks >= nextQueuedGiftTick
                    && streamer != null && !streamer.isDead()) {
                // Gifts leave the queue oldest first. A queued gift that arrives while one is
                // waiting still goes to the back of the queue.
                Gift gift = queuedGifts.removeFirst();
                // The next slot is set before the gift is applied. A burst of 5 queued gifts lands
                // at t, t+4, t+8, t+12 and t+16.
                nextQueuedGiftTick = ticks + 4L;
                applyGift(gift);
            }
        }

        // Every delayed title is due 50 ticks after it was queued, and ticks only grows, so the
        // queue is in due order. Stopping at the first title that is not yet due therefore skips
        // none.
        while (!delayedTitles.isEmpty() && delayedTitles.peekFirst().atTick() <= ticks) {
            DelayedTitle title = delayedTitles.removeFirst();
            sendTitle(title.title(), title.subtitle(), 0, 40, 10);
        }
    }

    /**
     * The stray-cart sweep runs every second, so an extra tagged cart lasts at most about a
     * second.
     */
    private void second() {
        sweepStrayCarts();

        // Keep the streamer fed during the run.
        Player streamer = getStreamerPlayer();
        // Hunger and saturation are topped up every second while the streamer is alive.
        if (streamer != null && !streamer.isDead()) {
            streamer.setFoodLevel(20);
            streamer.setSaturation(20.0F);
        }

        // nextTimerTick is checked against the tick counter, so the countdown starts only 20 ticks
        // after the railway is built. With 180 seconds, loseRound is called on the 180th
        // decrement.
        if (!building && !won && !lost && ticks >= nextTimerTick) {
            nextTimerTick = ticks + 20L;
            // The timer setting is read anew each second, so switching the round timer on or off
            // takes effect during a run.
            if (remainingSeconds > 0 && !isTimerlessRound()) {
                remainingSeconds--;
            }
            if (remainingSeconds <= 0 && !isTimerlessRound()) {
                loseRound();
            }
        }

        // Barricades rot away on their own so a stream can never leave the
        // course permanently blocked.
        Iterator<Map.Entry<Integer, Barricade>> iterator = barricades.entrySet().iterator();
        // Expiry is checked only once a second, so a barricade can stand up to 19 ticks past
        // expiresAt.
        while (iterator.hasNext()) {
            Barricade barricade = iterator.next().getValue();
            if (ticks >= barricade.expiresAt) {
                // The blocks are restored, then the entry is removed through the iterator while
                // the map is being walked.
                restoreBarricade(barricade);
                iterator.remove();
                Bukkit.broadcastMessage(ChatColor.YELLOW + "[Rail Rush] Barricade rotted away");
                // railLocation takes a course distance, so the barricade's world x is turned back
                // into one by subtracting x0.
                world.playSound(railLocation(barricade.x - x0), Sound.BLOCK_WOOD_BREAK, 0.6F, 0.7F);
            }
        }

        // Pushes the changed timer, barricade count and HUD to the overlay once a second.
        plugin.refreshOverlayState();
    }

    /**
     * A teleport is issued only when the streamer is in another world or more than about 0.32
     * blocks (squared distance 0.1) from the start spot. Velocity and fall distance are zeroed
     * every tick, and the action bar shows the build percentage.
     */
    private void holdAtStart(Player streamer) {
        Location held = railLocation(1.5D);
        Location at = streamer.getLocation();
        if (!world.equals(at.getWorld()) || at.distanceSquared(held) > 0.1D) {
            streamer.teleport(held);
        }
        streamer.setVelocity(new Vector());
        streamer.setFallDistance(0.0F);
        streamer.sendActionBar(hudLabel());
    }

    /**
     * Also used before each new cart is made, so a streamer who changed mode or took flight is put
     * back into survival without flight.
     */
    private void prepareStreamer(Player streamer) {
        streamer.setGameMode(org.bukkit.GameMode.SURVIVAL);
        streamer.setFlying(false);
        streamer.setAllowFlight(false);
        streamer.setInvulnerable(false);
        streamer.setFallDistance(0.0F);
    }

    // --- Cart lifecycle -------------------------------------------------

    private boolean cartAvailable() {
        // When the cached cart is gone or invalid, the entity is looked up again by its stored id
        // and used if it is a valid minecart.
        if ((cart == null || !cart.isValid()) && cartId != null) {
            Entity reloaded = Bukkit.getEntity(cartId);
            if (reloaded instanceof Minecart minecart && minecart.isValid()) {
                cart = minecart;
            }
        }
        return cart != null && !cart.isDead() && cart.isValid();
    }

    /**
     * Removes tagged Rail Rush minecarts that are NOT the cart this run owns.
     */
    private void sweepStrayCarts() {
        // Only carts carrying CART_TAG are removed. During a run the current cart is spared; once
        // running is false every tagged cart is removed.
        if (world == null) {
            return;
        }
        for (Minecart minecart : world.getEntitiesByClass(Minecart.class)) {
            if (!minecart.getScoreboardTags().contains(CART_TAG)) {
                continue;
            }
            if (running && cartId != null && cartId.equals(minecart.getUniqueId())) {
                continue;
            }
            // movingCart is set around the ejection so onVehicleExit lets it happen; the finally
            // clears the flag even if removal throws.
            movingCart = true;
            try {
                minecart.eject();
                minecart.remove();
            } finally {
                movingCart = false;
            }
        }
    }

    /**
     * True when the streamer is not riding a valid cart on the track.
     */
    private boolean needsReseat(Player streamer) {
        // Any of these means a new cart: the cart is missing or in another world, it has left the
        // rail box (1.5 below to 2 above the track, more than 1.5 from the row centre, or outside
        // x0 - 2 to x0 + length + 3), the streamer is not its passenger or is in another world, or
        // the streamer is more than 4 blocks (squared distance 16) from it.
        if (!cartAvailable() || !world.equals(cart.getWorld())) {
            return true;
        }
        Location at = cart.getLocation();
        return at.getY() < trackY - 1.5D
                || at.getY() > trackY + 2.0D
                || Math.abs(at.getZ() - trackZ - 0.5D) > 1.5D
                || at.getX() < x0 - 2
                || at.getX() > x0 + length + 3
                || !cart.getPassengers().contains(streamer)
                || !world.equals(streamer.getWorld())
                || streamer.getLocation().distanceSquared(at) > 16.0D;
    }

    /**
     * Runs each riding tick: it holds the cart when there is no streamer, reseats him at most
     * every 10 ticks, freezes the cart in the end states, and otherwise picks a barricade stop, a
     * start stop or a velocity. It then turns the cart's x into progress, station announcements
     * and the win check.
     */
    private void controlCart(Player streamer) {
        if (streamer == null || streamer.isDead()) {
            // No streamer to carry: keep the cart still.
            if (cartAvailable()) {
                cart.setVelocity(new Vector());
            }
            return;
        }

        if (needsReseat(streamer)) {
            if (cartAvailable()) {
                cart.setVelocity(new Vector());
            }
            // While the wait runs, the streamer stays unseated with the cart held still.
            if (ticks < nextReseatTick) {
                return;
            }
            nextReseatTick = ticks + 10L;
            recreateCart(streamer);
            // If the new cart still does not carry the streamer, control waits for the next
            // attempt 10 ticks later.
            if (needsReseat(streamer)) {
                return;
            }
        }

        if (won || lost) {
            // Held still once the run is over.
            if (Math.abs(cart.getLocation().getX() - x0 - progress) > 0.01D) {
                teleportCart(progress, streamer);
            }
            if (cartAvailable()) {
                cart.setVelocity(new Vector());
            }
            return;
        }

        double x = cart.getLocation().getX();
        // Reverse wins over brakes: while reverseTicks is above zero the cart heads west whatever
        // brakeTicks holds.
        int direction = reverseTicks > 0 ? -1 : 1;

        Barricade blocking = blockingBarricade(x, direction);
        if (blocking != null) {
            // Park just short of the barricade on the side the cart comes from.
            double safeX = direction > 0 ? blocking.x - 1.2D : blocking.x + 2.2D;
            if ((x - safeX) * direction > 0.0D) {
                teleportCart(safeX - x0, streamer);
                // teleportCart has set progress, so the local x is taken from it again rather than
                // from the old cart position.
                x = x0 + progress;
            }
            if (cartAvailable()) {
                cart.setVelocity(new Vector());
            }
        } else if (direction < 0 && x <= x0) {
            // Back at the start block: nothing left to give back.
            teleportCart(0.0D, streamer);
            x = x0;
            if (cartAvailable()) {
                cart.setVelocity(new Vector());
            }
        } else {
            // Reverse pace, braked crawl, or cruise speed.
            double speed = direction < 0 ? -0.30D : (brakeTicks > 0 ? 0.06D : cruiseSpeed);
            // The velocity is set again on every tick, so the cart keeps the chosen pace: −0.30 in
            // reverse, 0.06 while braked, cruise speed otherwise.
            cart.setVelocity(new Vector(speed, 0.0D, 0.0D));
        }

        // Uses the position read at the start of this tick, so the velocity just set shows up in
        // progress only on the next tick. Progress is clamped to 0..length.
        progress = Math.max(0.0D, Math.min(length, x - x0));
        previousCartX = x;
        checkpoint = stationAt(progress);

        // Announce every station passed, not only the latest one.
        for (int station = 1; station <= checkpoint; station++) {
            if (announcedStations.add(station)) {
                reachStation(station);
            }
        }

        // Progress is clamped to length, so reaching the finish means exactly equal; winRound then
        // parks the cart on the finish column.
        if (progress >= length) {
            winRound();
        }
    }

    /**
     * The nearest live barricade the cart must stop at: one just ahead in the
     * travel direction, one it has passed since the last tick, or one it
     * overlaps.
     */
    private Barricade blockingBarricade(double x, int direction) {
        // Picks the closest barricade by distance to its facing side: the west face x when heading
        // east, the east face x + 1 when heading west. A barricade counts if it is 0 to 1.6 blocks
        // ahead, if the cart has crossed its face since previousCartX, or if the cart lies within
        // x - 0.5 to x + 1.5. A cart at 1048.6 heading east is 1.4 from a barricade at 1050, so it
        // stops.
        Barricade nearest = null;
        double bestDistance = Double.MAX_VALUE;
        for (Barricade barricade : barricades.values()) {
            double face = direction > 0 ? barricade.x : barricade.x + 1.0D;
            double ahead = (face - x) * direction;
            // It was ahead of us one tick ago and is behind us now: the cart
            // passed through it.
            boolean crossed = (face - previousCartX) * direction >= 0.0D && ahead < 0.0D;
            boolean overlapping = x >= barricade.x - 0.5D && x <= barricade.x + 1.5D;
            if ((ahead >= 0.0D && ahead <= 1.6D) || crossed || overlapping) {
                if (Math.abs(ahead) < bestDistance) {
                    bestDistance = Math.abs(ahead);
                    nearest = barricade;
                }
            }
        }
        return nearest;
    }

    /**
     * Drops any old cart, readies the streamer, then loads the chunk at progress, moves the
     * streamer there and spawns a new tagged, invulnerable cart with him as its passenger.
     * movingCart covers the leaveVehicle and the seating so the exit handler stands aside.
     */
    private void recreateCart(Player streamer) {
        removeCart();
        prepareStreamer(streamer);
        Location at = railLocation(progress);
        loadChunk(at.getBlockX() >> 4, at.getBlockZ() >> 4);
        movingCart = true;
        try {
            streamer.leaveVehicle();
            streamer.teleport(at);
            cart = world.spawn(at, RideableMinecart.class);
            cart.addScoreboardTag(CART_TAG);
            cartId = cart.getUniqueId();
            cart.setInvulnerable(true);
            // Matches the 0.60 upper bound of the configured cruise speed; setSlowWhenEmpty(false)
            // keeps the cart from being slowed while it has no passenger.
            cart.setMaxSpeed(0.60D);
            cart.setSlowWhenEmpty(false);
            cart.setVelocity(new Vector());
            cart.addPassenger(streamer);
            // The baseline is reset to the spawn spot so the jump to a new position is not read as
            // crossing a barricade.
            previousCartX = at.getX();
        } finally {
            movingCart = false;
        }
    }

    /** Moves the cart (and the streamer riding it) to a course distance. */
    private void teleportCart(double target, Player streamer) {
        // Progress, baseline and station are updated even without a cart, so the next reseat
        // spawns the new cart at the target.
        progress = Math.max(0.0D, Math.min(length, target));
        previousCartX = x0 + progress;
        checkpoint = stationAt(progress);
        if (!cartAvailable()) {
            return;
        }
        Location at = railLocation(progress);
        movingCart = true;
        try {
            cart.setVelocity(new Vector());
            // The streamer is ejected before the cart moves and seated again once both are at the
            // target.
            cart.eject();
            // A cart that cannot be moved is dropped; the next tick reseats
            // the streamer in a new one.
            if (!cart.teleport(at)) {
                cart.remove();
                cart = null;
                cartId = null;
                return;
            }
            // A dead streamer is left where he is; the empty cart still sits at the target.
            if (streamer != null && !streamer.isDead()) {
                streamer.leaveVehicle();
                streamer.teleport(at);
                streamer.setFallDistance(0.0F);
                streamer.setVelocity(new Vector());
                cart.addPassenger(streamer);
            }
        } finally {
            movingCart = false;
        }
    }

    /**
     * Removes the cached cart and, if it differs, whatever entity still answers to the stored id,
     * then forgets both. movingCart stays set for the whole removal.
     */
    private void removeCart() {
        movingCart = true;
        try {
            if (cart != null) {
                cart.eject();
                cart.remove();
            }
            // The live reference may be stale: remove the cart THIS run owns
            // by id as well.
            if (cartId != null && Bukkit.getEntity(cartId) instanceof Minecart stale) {
                stale.eject();
                stale.remove();
            }
            cart = null;
            cartId = null;
        } finally {
            movingCart = false;
        }
    }

    // --- Track geometry -------------------------------------------------

    /** The cart's resting location for a course distance: on the cart
     *  centreline where the rail is laid, facing east (-90°). */
    private Location railLocation(double distance) {
        // x is not centred within a block, so distance 1.5 is the middle of block x0 + 1; y sits
        // 0.1 above the rail block and z is the row centre. A pitch of 12 tilts the view slightly
        // down.
        return new Location(world, x0 + distance, trackY + 0.1D, trackZ + 0.5D, -90.0F, 12.0F);
    }

    /**
     * Effects follow the live cart when there is one, otherwise the rail spot for progress.
     */
    private Location effectLocation() {
        return cartAvailable() ? cart.getLocation().add(0.0D, 0.3D, 0.0D) : railLocation(progress);
    }

    /**
     * Floors distance by the station gap and clamps it to 0..stations. With 80 and 5 stations, 479
     * gives 5, 160 gives 2, and 480 would give 6 but is clamped to 5.
     */
    private int stationAt(double distance) {
        return Math.min(stations, Math.max(0, (int) Math.floor(distance / stationEvery)));
    }

    /**
     * Shows a title to every online player, plays the effects at the cart and adds a system line
     * to the overlay.
     */
    private void reachStation(int station) {
        sendTitle(ChatColor.GOLD + "STATION " + station, ChatColor.YELLOW + "Keep rolling!", 0, 20, 5);
        world.playSound(effectLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8F, 1.4F);
        world.spawnParticle(Particle.HAPPY_VILLAGER, effectLocation(), 25, 0.6D, 0.8D, 0.6D, 0.0D);
        overlayState.recordSystem("Rail Rush reached station " + station);
    }

    /**
     * The counters are zeroed and the cart parked on the finish. Elapsed seconds are counted
     * whole, rounded down, from the moment the railway finished.
     */
    private void winRound() {
        won = true;
        brakeTicks = 0;
        reverseTicks = 0;
        teleportCart(length, getStreamerPlayer());
        int elapsed = (int) ((ticks - runStartedTick) / 20L);
        sendTitle(ChatColor.GREEN + "Victory!", ChatColor.YELLOW
                + "Rail Rush: finish station reached in " + elapsed + "s", 5,
                outcomeTitleStayTicks("Victory!", 60), 10);
        world.playSound(effectLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.2F);
        world.spawnParticle(Particle.FIREWORK, effectLocation(), 80, 1.5D, 1.5D, 1.5D, 0.1D);
        world.spawnParticle(Particle.TOTEM_OF_UNDYING, effectLocation(), 50, 0.8D, 1.0D, 0.8D, 0.1D);
        Bukkit.broadcastMessage(ChatColor.GREEN + "[Rail Rush] Victory! Finish station reached in " + elapsed + "s!");
        overlayState.recordSystem("Rail Rush won in " + elapsed + "s");
        plugin.refreshOverlayState();
    }

    /**
     * Only stops the cart; the streamer stays seated and the mode keeps running until a 999 gift
     * or stop(). The message reads, for example, "Out of time at station 2 / 5".
     */
    private void loseRound() {
        lost = true;
        brakeTicks = 0;
        reverseTicks = 0;
        if (cartAvailable()) {
            cart.setVelocity(new Vector());
        }
        String message = "Out of time at station " + checkpoint + " / " + stations;
        sendTitle(ChatColor.RED + "Defeat", ChatColor.YELLOW + message, 5, outcomeTitleStayTicks("Defeat", 120), 10);
        world.playSound(effectLocation(), Sound.ENTITY_WITHER_DEATH, 0.8F, 0.8F);
        world.spawnParticle(Particle.SMOKE, effectLocation(), 60, 0.8D, 1.0D, 0.8D, 0.03D);
        Bukkit.broadcastMessage(ChatColor.RED + "[Rail Rush] Defeat: " + message);
        overlayState.recordSystem("Rail Rush lost: " + message);
        plugin.refreshOverlayState();
    }

    // --- Gifts ----------------------------------------------------------

    @Override
    public void handleEvent(GameEvent event) {
        // Gifts before start or after stop are dropped. The action is chosen from the current
        // tiers as the gift arrives. When the streamer is offline only a notice goes out and the
        // gift is not kept. While building, while he is dead, or while other gifts wait, it goes
        // to the back of the queue; otherwise it applies at once.
        if (!running || event == null) {
            return;
        }
        Gift gift = new Gift(resolveAction(tiers, event.getCoins()), displayUser(event.getUsername()), event.getCoins());
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            offlineGift(gift);
        } else if (building || streamer.isDead() || !queuedGifts.isEmpty()) {
            // The cart is not under the streamer right now (or a burst is
            // already waiting): the effect waits until he is actually back.
            queuedGifts.addLast(gift);
            // Players are told why the gift waits, whether for the build or for the streamer.
            String reason = building
                    ? " queued until the railway is built"
                    : " queued for the streamer";
            giftTitle(gift, ChatColor.GOLD + actionName(gift.action()),
                    gift.user() + ": " + actionName(gift.action()) + reason);
            announceGift(gift.user(), ": " + actionName(gift.action()) + reason);
            // Only the streamer hears this cue, at his own position.
            streamer.playSound(streamer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7F, 0.7F);
        } else {
            applyGift(gift);
        }
        plugin.refreshOverlayState();
    }

    /**
     * The gift has no effect on the run. Every online player gets a chime, and a note particle
     * shows at the rail spot for progress.
     */
    private void offlineGift(Gift gift) {
        String message = "[Rail Rush] " + gift.user() + " sent " + gift.coins() + " coins but the streamer is offline";
        plugin.getLogger().info(message);
        Bukkit.broadcastMessage(ChatColor.YELLOW + message);
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7F, 0.7F);
        }
        world.spawnParticle(Particle.NOTE, railLocation(progress), 8, 0.5D, 0.5D, 0.5D, 0.0D);
    }

    /**
     * Queued gifts are applied later, so the online check runs again here. After a win or loss
     * only BACK_TO_START has an effect; any other gift just gets a "run over" notice and effects.
     */
    private void applyGift(Gift gift) {
        if (getStreamerPlayer() == null) {
            offlineGift(gift);
            return;
        }
        if ((won || lost) && gift.action() != Action.BACK_TO_START) {
            giftTitle(gift, ChatColor.GOLD + actionName(gift.action()),
                    gift.user() + " - run over! 999 starts a new run");
            announceGift(gift.user(), "- run over! 999 starts a new run");
            world.spawnParticle(Particle.FIREWORK, effectLocation(), 25, 0.7D, 0.8D, 0.7D, 0.05D);
            world.spawnParticle(Particle.NOTE, effectLocation(), 12, 0.6D, 0.5D, 0.6D, 0.0D);
            world.playSound(effectLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 0.8F, 1.2F);
            return;
        }
        switch (gift.action()) {
            case BRAKE -> giftBrake(gift);
            case BARRICADE -> giftBarricade(gift);
            case REVERSE -> giftReverse(gift);
            case STATION_BACK -> giftStationBack(gift);
            case BACK_TO_START -> giftBackToStart(gift);
        }
    }

    /**
     * maxed is judged before adding: with 260 brake ticks left, 260 + 60 = 320 is over 300, so the
     * title says maxed and the counter stops at 300.
     */
    private void giftBrake(Gift gift) {
        boolean maxed = brakeTicks + 3 * 20 > MAX_BRAKE_TICKS;
        addBrakes(3);
        giftTitle(gift, ChatColor.RED + (maxed ? "BRAKES MAXED" : "BRAKE!"),
                gift.user() + (maxed ? ": brakes topped up to 15s" : " slammed the brakes (+3s)"));
        announceGift(gift.user(), maxed ? "BRAKES MAXED! (15s)" : "slammed the brakes (+3s)");
    }

    /**
     * Adds seconds × 20 ticks up to the 300-tick cap. It is also the fallback when a barricade or
     * reverse cannot be placed.
     */
    private void addBrakes(int seconds) {
        brakeTicks = Math.min(MAX_BRAKE_TICKS, brakeTicks + seconds * 20);
        world.playSound(effectLocation(), Sound.BLOCK_ANVIL_LAND, 0.4F, 0.8F);
        world.spawnParticle(Particle.LAVA, effectLocation(), 10, 0.4D, 0.1D, 0.4D, 0.0D);
        world.spawnParticle(Particle.SMOKE, effectLocation(), 20, 0.5D, 0.2D, 0.5D, 0.02D);
    }

    /**
     * Places two blocks of barricadeMaterial on the rail 10, 13 or 16 blocks ahead in the
     * direction of travel, with an expiry time. When the cap is reached or no candidate fits, 3
     * seconds of brakes are added instead.
     */
    private void giftBarricade(Gift gift) {
        if (barricades.size() >= MAX_BARRICADES) {
            addBrakes(3);
            giftTitle(gift, ChatColor.RED + "BARRICADE", gift.user() + ": Barricade limit - brakes instead!");
            announceGift(gift.user(), "Barricade limit - brakes instead!");
            return;
        }

        int direction = reverseTicks > 0 ? -1 : 1;
        // The block column the cart is in now; candidates are measured from it.
        int origin = (int) Math.floor(x0 + progress);
        int chosen = Integer.MIN_VALUE;
        // Try 10 / 13 / 16 blocks ahead in the travel direction, skipping the
        // course ends, stations and existing barricades.
        for (int attempt = 0; attempt < 3; attempt++) {
            // When heading east from distance 100 the candidates are 110, 113 and 116. With
            // stationEvery 55, distance 110 is a station, so 113 is chosen. While reversing the
            // candidates lie behind the cart.
            int candidate = origin + direction * (10 + 3 * attempt);
            int offset = candidate - x0;
            // Distances up to 1 and from length - 3 on are refused, as are station strips and
            // columns that already hold a barricade.
            if (offset <= 1 || offset >= length - 3 || isStationStrip(offset) || barricades.containsKey(candidate)) {
                continue;
            }
            chosen = candidate;
            break;
        }
        if (chosen == Integer.MIN_VALUE) {
            addBrakes(3);
            giftTitle(gift, ChatColor.RED + "BARRICADE", gift.user() + ": no room - brakes instead");
            announceGift(gift.user(), "no room - brakes instead");
            return;
        }

        Block bottom = world.getBlockAt(chosen, trackY, trackZ);
        Block top = world.getBlockAt(chosen, trackY + 1, trackZ);
        // The data now at rail level and just above is saved, normally the rail and air. Those two
        // blocks are already recorded from the build, and remember keeps that first data, so stop
        // still returns them to the pre-course terrain.
        Barricade barricade = new Barricade(chosen, bottom.getBlockData().clone(), top.getBlockData().clone(),
                ticks + barricadeDurationTicks);
        // Registered before the blocks go down; from the next tick blockingBarricade stops the
        // cart short of it.
        barricades.put(chosen, barricade);
        place(bottom, barricadeMaterial.createBlockData());
        place(top, barricadeMaterial.createBlockData());

        giftTitle(gift, ChatColor.RED + "BARRICADE!", gift.user() + " blocked the track - smash it!");
        announceGift(gift.user(), "blocked the track - smash it!");
        // Centre of the bottom block, one block up, where the placement effects play.
        Location at = bottom.getLocation().add(0.5D, 1.0D, 0.5D);
        world.playSound(at, Sound.BLOCK_WOOD_PLACE, 1.0F, 0.7F);
        world.playSound(effectLocation(), Sound.ENTITY_VILLAGER_NO, 0.9F, 0.8F);
        world.spawnParticle(Particle.CLOUD, at, 35, 0.5D, 0.8D, 0.5D, 0.03D);
    }

    /**
     * Within 2 blocks of the start there is nothing to roll back over, so 4 seconds of brakes are
     * added instead.
     */
    private void giftReverse(Gift gift) {
        if (progress < 2.0D) {
            addBrakes(4);
            giftTitle(gift, ChatColor.RED + "REVERSE!", gift.user() + ": already at the start - brakes instead");
            announceGift(gift.user(), "already at the start - brakes instead");
            return;
        }
        boolean maxed = reverseTicks + 4 * 20 > MAX_REVERSE_TICKS;
        // Each gift adds 4 seconds (80 ticks) up to 400; with 360 left the title says maxed and
        // the counter stops at 400.
        reverseTicks = Math.min(MAX_REVERSE_TICKS, reverseTicks + 4 * 20);
        giftTitle(gift, ChatColor.LIGHT_PURPLE + (maxed ? "REVERSE MAXED" : "REVERSE!"),
                gift.user() + (maxed ? ": reverse topped up to 20s" : " threw it into reverse (4s)"));
        announceGift(gift.user(), maxed ? "REVERSE MAXED! (20s)" : "threw it into reverse (4s)");
        world.playSound(effectLocation(), Sound.BLOCK_PISTON_CONTRACT, 1.0F, 0.6F);
        world.spawnParticle(Particle.REVERSE_PORTAL, effectLocation(), 45, 0.8D, 0.8D, 0.8D, 0.05D);
    }

    /**
     * At or below distance 5 this becomes 5 seconds of brakes. Otherwise the cart is teleported to
     * a station strip and reverse is cancelled.
     */
    private void giftStationBack(Gift gift) {
        if (progress <= 5.0D) {
            addBrakes(5);
            giftTitle(gift, ChatColor.RED + "SENT BACK!", gift.user() + ": already at the start - 5s brakes");
            announceGift(gift.user(), "already at the start - 5s brakes");
            return;
        }
        int current = stationAt(progress);
        // Back to the current station if well past it, otherwise to the one before.
        int target = progress > current * stationEvery + 15 ? current : Math.max(0, current - 1);
        double oldProgress = progress;
        // Captured before the teleport so the departure particles play where the cart was.
        Location old = effectLocation();
        // Barricades lying between the target and the old position are restored and dropped;
        // barricades elsewhere stay.
        clearBarricadesBetween(target * stationEvery, oldProgress);
        reverseTicks = 0;
        teleportCart(target * stationEvery, getStreamerPlayer());

        giftTitle(gift, ChatColor.RED + "SENT BACK!", gift.user() + ": back to station " + target);
        announceGift(gift.user(), "back to station " + target);
        world.spawnParticle(Particle.PORTAL, old, 45, 0.7D, 1.0D, 0.7D, 0.1D);
        world.spawnParticle(Particle.PORTAL, effectLocation(), 45, 0.7D, 1.0D, 0.7D, 0.1D);
        world.playSound(effectLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0F, 0.6F);
    }

    /**
     * During a run this only clears barricades, brakes and reverse and moves the cart to distance
     * 0; the timer keeps counting. After a win or loss it also restarts the timer, the run clock
     * and the station announcements.
     */
    private void giftBackToStart(Gift gift) {
        // After the run has been won or lost, this starts a new run: the
        // timer and the station announcements start over.
        boolean newRun = won || lost;
        clearBarricades();
        brakeTicks = 0;
        reverseTicks = 0;
        won = false;
        lost = false;
        if (newRun) {
            remainingSeconds = maxSeconds;
            runStartedTick = ticks;
            nextTimerTick = ticks + 20L;
            announcedStations.clear();
        }
        teleportCart(0.0D, getStreamerPlayer());

        giftTitle(gift, ChatColor.DARK_RED + (newRun ? "NEW RUN!" : "BACK TO THE START!"),
                gift.user() + " derailed the run!");
        announceGift(gift.user(), newRun
                ? "NEW RUN! Timer reset; back to the start."
                : "derailed the run! Back to the start!");
        world.playSound(effectLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.0F, 0.7F);
        world.playSound(effectLocation(), Sound.ENTITY_WITHER_SPAWN, 0.3F, 1.2F);
        world.spawnParticle(Particle.EXPLOSION_EMITTER, effectLocation(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        overlayState.recordSystem(newRun ? "Rail Rush new run" : "Rail Rush sent back to the start");
    }

    /**
     * Titles for gifts of 999 coins or more are queued to show 50 ticks (2.5 s) later; others show
     * at once. Either way the subtitle is turned yellow.
     */
    private void giftTitle(Gift gift, String title, String subtitle) {
        if (gift.coins() >= 999) {
            delayedTitles.addLast(new DelayedTitle(ticks + 50L, title, ChatColor.YELLOW + subtitle));
        } else {
            sendTitle(title, ChatColor.YELLOW + subtitle, 0, 40, 8);
        }
    }

    /**
     * The range is inclusive and either argument can be the larger one; distances are taken from
     * each barricade's world x minus x0.
     */
    private void clearBarricadesBetween(double from, double to) {
        Iterator<Map.Entry<Integer, Barricade>> iterator = barricades.entrySet().iterator();
        while (iterator.hasNext()) {
            Barricade barricade = iterator.next().getValue();
            double offset = barricade.x - x0;
            if (offset >= Math.min(from, to) && offset <= Math.max(from, to)) {
                restoreBarricade(barricade);
                iterator.remove();
            }
        }
    }

    /**
     * With no world the map is emptied without writing any blocks.
     */
    private void clearBarricades() {
        if (world != null) {
            for (Barricade barricade : barricades.values()) {
                restoreBarricade(barricade);
            }
        }
        barricades.clear();
    }

    /** Puts back the two blocks the barricade replaced. */
    private void restoreBarricade(Barricade barricade) {
        // Writes the data saved when the barricade was placed back over both cells without
        // physics. It serves expiry, smashing the lower block and both clearing methods.
        world.getBlockAt(barricade.x, trackY, trackZ).setBlockData(barricade.bottom, false);
        world.getBlockAt(barricade.x, trackY + 1, trackZ).setBlockData(barricade.top, false);
    }

    /**
     * Names shown in titles and chat; STATION_BACK is shown as "SENT BACK".
     */
    private String actionName(Action action) {
        return switch (action) {
            case BRAKE -> "BRAKE";
            case BARRICADE -> "BARRICADE";
            case REVERSE -> "REVERSE";
            case STATION_BACK -> "SENT BACK";
            case BACK_TO_START -> "BACK TO THE START";
        };
    }

    // --- Cancelled hazards ----------------------------------------------

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleDamage(VehicleDamageEvent event) {
        // isOurCart also requires running, so after stop the handlers would leave every cart alone
        // even before they are unregistered.
        if (isOurCart(event.getVehicle().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleDestroy(VehicleDestroyEvent event) {
        // Keeps the current cart from being broken while the run is on.
        if (isOurCart(event.getVehicle().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /** Keeps the living streamer in the cart unless we move it ourselves. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleExit(VehicleExitEvent event) {
        // Ejections done by this class itself go through untouched.
        if (movingCart) {
            return;
        }
        // Only the living streamer is kept in the current cart; other riders, and a streamer who
        // has died, may leave.
        if (isOurCart(event.getVehicle().getUniqueId())
                && event.getExited() instanceof Player player
                && isStreamer(player) && !player.isDead()) {
            event.setCancelled(true);
        }
    }

    /** Entities neither push our cart nor get picked up by it. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleCollision(VehicleEntityCollisionEvent event) {
        // Both the collision and its side effects are cancelled, so other entities neither move
        // the cart nor get seated in it.
        if (isOurCart(event.getVehicle().getUniqueId())) {
            event.setCancelled(true);
            event.setCollisionCancelled(true);
            event.setPickupCancelled(true);
        }
    }

    /**
     * Requires a running mode and a known cart id; a stale id from an earlier run never matches
     * once running is false.
     */
    private boolean isOurCart(UUID id) {
        return running && cartId != null && cartId.equals(id);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Only the streamer's fall damage is cancelled; other damage and other players are
        // untouched.
        if (!running || !(event.getEntity() instanceof Player player)) {
            return;
        }
        if (isStreamer(player) && event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // The streamer keeps his items and drops nothing; the cart is removed so controlCart makes
        // a new one once he is alive.
        if (!running || !isStreamer(event.getEntity())) {
            return;
        }
        event.setKeepInventory(true);
        event.getDrops().clear();
        // Drop the cart; a new one is made once the streamer is back.
        removeCart();
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // While building he respawns at the held start spot, otherwise at the rail spot for
        // progress; the next controlCart reseats him.
        if (!running || !isStreamer(event.getPlayer())) {
            return;
        }
        // Back where he left off on the track.
        event.setRespawnLocation(building ? railLocation(1.5D) : railLocation(progress));
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Every break inside the course box is cancelled. A barricade block broken by the streamer
        // is then cleared here by hand, and everyone else gets a refusal message.
        Block block = event.getBlock();
        if (!running || !isInCourse(block.getLocation())) {
            return;
        }
        event.setCancelled(true);

        // Barricades are keyed by column x, so the row and height are checked after the lookup;
        // the upper block counts only while it still stands.
        Barricade barricade = barricades.get(block.getX());
        if (isStreamer(event.getPlayer()) && barricade != null
                && block.getZ() == trackZ && (block.getY() == trackY
                || (block.getY() == trackY + 1 && barricade.topPresent))) {
            // Effects read the block BEFORE it is freed.
            BlockData particles = block.getBlockData().clone();

            // Breaking the lower block clears the whole barricade, including an upper block that
            // still stands, and removes it from the map.
            if (block.getY() == trackY) {
                restoreBarricade(barricade);
                barricades.remove(block.getX());
                sendTitle(ChatColor.GREEN + "SMASHED!", ChatColor.YELLOW + "Track cleared!", 0, 25, 6);
            } else {
                // Only the upper block goes; the lower half still blocks the track.
                block.setBlockData(barricade.top, false);
                barricade.topPresent = false;
                event.getPlayer().sendMessage(ChatColor.YELLOW + "[Rail Rush] Smash the lower block to clear the track!");
            }
            world.playSound(block.getLocation(), Sound.BLOCK_WOOD_BREAK, 1.0F, 1.1F);
            // The particles use the data cloned before the block was changed, so they show the
            // barricade material.
            world.spawnParticle(Particle.BLOCK, block.getLocation().add(0.5D, 0.5D, 0.5D), 30, 0.4D, 0.5D, 0.4D, particles);
            plugin.refreshOverlayState();
            return;
        }
        event.getPlayer().sendMessage(ChatColor.RED + "The railway cannot be broken during Rail Rush.");
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Placement anywhere inside the course box is refused for all players while running.
        if (!running || !isInCourse(event.getBlockPlaced().getLocation())) {
            return;
        }
        event.setCancelled(true);
        event.getPlayer().sendMessage(ChatColor.RED + "Blocks cannot be placed during Rail Rush.");
    }

    /** Liquids may not flow into, out of or within the course. */
    @EventHandler(ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        // A flow is cancelled if either its source or its target lies in the course box.
        if (running && (isInCourse(event.getBlock().getLocation()) || isInCourse(event.getToBlock().getLocation()))) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (running) {
            // Course blocks are taken out of the explosion's block list; the blast still happens
            // and breaks anything outside.
            event.blockList().removeIf(block -> isInCourse(block.getLocation()));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (running) {
            event.blockList().removeIf(block -> isInCourse(block.getLocation()));
        }
    }

    // --- State + HUD ----------------------------------------------------

    private boolean isInCourse(Location at) {
        // The box is exactly the build volume: x from x0 - 2 up to but not including x0 + length +
        // 5, z from trackZ - 2 to trackZ + 2, and y from trackY - 1 to trackY + 6.
        return world != null && world.equals(at.getWorld())
                && at.getX() >= x0 - 2 && at.getX() < x0 + length + 5
                && at.getZ() >= trackZ - 2 && at.getZ() < trackZ + 3
                && at.getY() >= trackY - 1 && at.getY() < trackY + 7;
    }

    @Override
    public Map<String, Object> getState() {
        // Insertion order fixes the key order the overlay receives.
        Map<String, Object> state = new LinkedHashMap<>();
        // Building wins over won, won over lost, and "riding" covers everything else.
        state.put("status", building ? "building" : won ? "won" : lost ? "lost" : "riding");
        state.put("progress", (int) Math.floor(progress));
        state.put("length", length);
        state.put("progressLabel", progressLabel());
        state.put("station", checkpoint);
        state.put("stations", stations);
        state.put("brakeSeconds", seconds(brakeTicks));
        state.put("reverseSeconds", seconds(reverseTicks));
        state.put("barricades", barricades.size());
        state.put("queued", queuedGifts.size());
        state.put("won", won);
        state.put("lost", lost);
        state.put("maxSeconds", maxSeconds);
        state.put("actionBar", hudLabel());
        // Timer keys depend on the round-timer setting.
        putTimerState(state);
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    /** True when the round timer is disabled in the config. */
    private boolean isTimerlessRound() {
        // Read on every call, so the config can change during a run.
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    /**
     * Without a timer, timerSeconds and timerDirection are left out rather than set to zero.
     */
    private void putTimerState(Map<String, Object> state) {
        if (isTimerlessRound()) {
            state.put("timer", "No timer");
            state.put("timerMode", "off");
            return;
        }
        state.put("timer", formatDuration(remainingSeconds));
        state.put("timerSeconds", remainingSeconds);
        state.put("timerDirection", "down");
    }

    /**
     * Negative values show as 00:00; 125 seconds shows as "02:05".
     */
    private String formatDuration(int totalSeconds) {
        int safe = Math.max(0, totalSeconds);
        int minutes = safe / 60;
        int seconds = safe % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /** The progress bar unit: metres along the railway. */
    private String progressLabel() {
        // The whole metres travelled over the course length, such as "237 / 480 m".
        return (int) Math.floor(progress) + " / " + length + " m";
    }

    /**
     * While building it shows only the percentage, rounded down: a cursor of 9000 out of 19480
     * gives 46%.
     */
    private String hudLabel() {
        if (building) {
            return "Building the railway... " + (buildCursor * 100 / buildVolume()) + "%";
        }
        // Brakes, reverse, barricades and the result are appended only when they apply.
        String label = "Station " + checkpoint + " / " + stations + " | " + progressLabel();
        if (brakeTicks > 0) {
            label += " | Brakes " + seconds(brakeTicks) + "s";
        }
        if (reverseTicks > 0) {
            label += " | Reverse " + seconds(reverseTicks) + "s";
        }
        if (!barricades.isEmpty()) {
            label += " | Barricades " + barricades.size();
        }
        if (won || lost) {
            label += won ? " | VICTORY" : " | DEFEAT";
        }
        return label;
    }

    // --- Configuration --------------------------------------------------

    private TreeMap<Integer, Action> loadTiers() {
        // A configured table replaces the shipped one entirely. A key that is not an integer, a
        // negative coin value or an unknown action is skipped with a warning, and if nothing valid
        // remains the defaults are used.
        TreeMap<Integer, Action> loaded = new TreeMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("game.railrush.tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Action action = Action.fromKey(section.getString(key));
                try {
                    // Keys are trimmed before parsing, so " 99 " is read as 99.
                    int coins = Integer.parseInt(key.trim());
                    if (action != null && coins >= 0) {
                        loaded.put(coins, action);
                    } else {
                        plugin.getLogger().warning("Rail Rush ignoring tier '" + key + "': unknown action.");
                    }
                } catch (NumberFormatException ex) {
                    plugin.getLogger().warning("Rail Rush ignoring tier '" + key + "': not a coin value.");
                }
            }
        }
        return loaded.isEmpty() ? defaultTiers() : loaded;
    }

    /**
     * Falls back to hay with a warning for any name matchMaterial does not know, and for materials
     * that are not solid blocks, fall under gravity, are unbreakable (negative hardness), are TNT,
     * or can be interacted with.
     */
    private Material loadBarricadeMaterial() {
        String raw = plugin.getConfig().getString("game.railrush.barricade-block", "HAY_BLOCK");
        Material material = Material.matchMaterial(raw == null ? "HAY_BLOCK" : raw);
        // It must be a solid block that does not fall, can be broken, and is
        // neither TNT nor an interactable block.
        if (material == null || !material.isBlock() || !material.isSolid() || material.hasGravity()
                || material.getHardness() < 0
                || material == Material.TNT || material.isInteractable()) {
            plugin.getLogger().warning("Rail Rush barricade-block must be a stable, breakable solid block; using HAY_BLOCK.");
            return Material.HAY_BLOCK;
        }
        return material;
    }

    // --- Shared helpers -------------------------------------------------

    private void announceGift(String user, String message) {
        // Sent to every player as a gold tag, the viewer in aqua and the message in white.
        Bukkit.broadcastMessage(ChatColor.GOLD + "[Rail Rush] "
                + ChatColor.AQUA + user
                + ChatColor.WHITE + " " + message);
    }

    /**
     * Null or blank names become "A viewer".
     */
    private String displayUser(String username) {
        return username == null || username.isBlank() ? "A viewer" : username;
    }

    /**
     * Every online player gets the title, wherever they are.
     */
    private void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    /**
     * Rounds up to whole seconds: 21 ticks show as 2, 20 as 1 and 0 as 0.
     */
    private int seconds(int durationTicks) {
        return (durationTicks + 19) / 20;
    }

    /**
     * Used for every integer config value read in start().
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void cancelTask(BukkitTask task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Returns null when no streamer is set or the player is offline; callers use null as "streamer
     * absent".
     */
    private Player getStreamerPlayer() {
        if (streamerId == null) {
            return null;
        }
        Player player = Bukkit.getPlayer(streamerId);
        return player != null && player.isOnline() ? player : null;
    }

    private boolean isStreamer(Player player) {
        return player != null && streamerId != null && streamerId.equals(player.getUniqueId());
    }

    /**
     * The session's streamer wins if online. Otherwise the player in the course world closest to
     * the point above the anchor centre is picked, and failing that the first online player in any
     * world. Null comes back only when nobody is online.
     */
    private UUID pickStreamer() {
        UUID sessionStreamer = plugin.getGameManager().getSessionStreamerId();
        if (sessionStreamer != null) {
            Player selected = Bukkit.getPlayer(sessionStreamer);
            if (selected != null && selected.isOnline()) {
                return sessionStreamer;
            }
        }
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            return null;
        }
        // Otherwise pick the player in the course world closest to the setup anchor.
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        // The point sits at the centre of the anchor block, one block above the floor.
        Location at = new Location(world, anchor.centerX() + 0.5D, anchor.floorY() + 1.0D, anchor.centerZ() + 0.5D);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getWorld().equals(world)) {
                continue;
            }
            double distance = player.getLocation().distanceSquared(at);
            if (best == null || distance < bestDist) {
                best = player;
                bestDist = distance;
            }
        }
        if (best == null) {
            // No one is in the course world, so an arbitrary online player is chosen; the list is
            // known not to be empty here.
            best = Bukkit.getOnlinePlayers().iterator().next();
        }
        return best.getUniqueId();
    }

    /**
     * The world comes from setup.arena.world, else setup.spawn.world, else the first loaded world.
     * Centre coordinates come from setup.arena.center, else setup.spawn, else the world spawn.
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

        int defaultX = anchorWorld.getSpawnLocation().getBlockX();
        int defaultZ = anchorWorld.getSpawnLocation().getBlockZ();
        int defaultFloor = anchorWorld.getSpawnLocation().getBlockY() - 1;
        int x = plugin.getConfig().getInt("setup.arena.center.x", plugin.getConfig().getInt("setup.spawn.x", defaultX));
        int z = plugin.getConfig().getInt("setup.arena.center.z", plugin.getConfig().getInt("setup.spawn.z", defaultZ));
        // The floor is setup.arena.floor-y, else setup.spawn.y minus 1, else one below the world
        // spawn block; a spawn y of 64 gives floor 63.
        int floor = plugin.getConfig().getInt("setup.arena.floor-y",
                plugin.getConfig().getInt("setup.spawn.y", defaultFloor + 1) - 1);
        return new ArenaAnchor(anchorWorld, x, z, floor);
    }

    /**
     * World, centre column and floor height that the course offsets are measured from.
     */
    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY) {
    }

    /**
     * Value record used as a map key for recorded blocks; block() looks the position up again in a
     * given world.
     */
    private record BlockKey(int x, int y, int z) {
        static BlockKey of(Block block) {
            return new BlockKey(block.getX(), block.getY(), block.getZ());
        }

        Block block(World world) {
            return world.getBlockAt(x, y, z);
        }
    }

    /**
     * Chunk coordinates for the loaded and ticketed sets.
     */
    private record ChunkKey(int x, int z) {
    }

    /**
     * Deck blocks go under the rail, wall blocks into side walls and arches, and light blocks into
     * lamps and arch tops.
     */
    private record Theme(Material deck, Material wall, Material light) {
    }

    /**
     * The action is fixed when the gift arrives; the coin count is kept for the 999 title delay
     * and the offline notice.
     */
    private record Gift(Action action, String user, int coins) {
    }

    /**
     * A title waiting in delayedTitles until the tick counter reaches atTick.
     */
    private record DelayedTitle(long atTick, String title, String subtitle) {
    }

    /**
     * One barricade column. Only topPresent changes after creation.
     */
    private static final class Barricade {
        /**
         * World block x of both blocks, and the key in the barricades map.
         */
        final int x;
        /**
         * bottom and top hold the data at rail level and just above from before the barricade was
         * placed; restoreBarricade writes them back.
         */
        final BlockData bottom;
        final BlockData top;
        /**
         * Measured on the tick counter; second() restores the barricade once ticks reach this
         * value.
         */
        final long expiresAt;
        // Whether the upper barricade block is still standing.
        boolean topPresent = true;

        Barricade(int x, BlockData bottom, BlockData top, long expiresAt) {
            this.x = x;
            this.bottom = bottom;
            this.top = top;
            this.expiresAt = expiresAt;
        }
    }
}
