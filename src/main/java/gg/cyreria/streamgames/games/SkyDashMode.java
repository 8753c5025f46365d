/*
 * Runs a one-player parkour round: platforms are generated ahead of one chosen player along a
 * single compass direction, high above the terrain, with gold checkpoint blocks and a diamond
 * finish row. start reads the config and the arena anchor, then builds the start platform and the
 * first segments. It then registers the listeners and three repeating tasks: a one-second round
 * timer, a five-tick generator that extends the course as the player nears its end, and a
 * forty-tick cleaner that removes segments left far behind. Viewer gifts arrive through
 * handleEvent and, by coin tier, add, repair or remove blocks or teleport the player. Positions
 * are kept as forward and lateral offsets from the anchor block, and relativeBlockLocation turns
 * them into world blocks. Blocks are placed through setTrackedType, which records each position's
 * earlier block so that clearPlacedBlocks can put it back.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Also a Bukkit Listener: start registers it and stop unregisters all of its handlers, so the
 * event methods act only between those two calls, and each of them also checks running.
 */
public class SkyDashMode extends GameMode implements Listener {
    /**
     * The start platform spans -2..2 on both axes (5x5), and its forward edge at 2 is where the
     * first gap is measured from; randomShift also uses 1..3 around this value for sideways moves.
     */
    private static final int START_PLATFORM_HALF_SIZE = 2;

    /**
     * Fallbacks for the game.skydash.* keys; start clamps every value it reads, for example
     * raising the maximum width or gap to at least the configured minimum.
     */
    private static final int DEFAULT_SEGMENT_WIDTH_MIN = 3;
    private static final int DEFAULT_SEGMENT_WIDTH_MAX = 5;
    private static final int DEFAULT_GAP_MIN = 1;
    private static final int DEFAULT_GAP_MAX = 3;
    private static final int DEFAULT_CHECKPOINT_EVERY = 5;

    /**
     * Potion amplifiers, so 1 means Speed II and 2 means Speed III.
     */
    private static final int DEFAULT_SPEED_LEVEL = 1;
    private static final int DEFAULT_BOOST_SPEED_LEVEL = 2;
    /**
     * 100 ticks is 5 seconds at 20 ticks per second; the boost stacks onto an existing effect of
     * the same strength through stackPotionEffectTicks.
     */
    private static final int DEFAULT_BOOST_DURATION_TICKS = 100;

    /**
     * 300 seconds is a five-minute countdown, ignored when the round timer is disabled in config.
     */
    private static final int DEFAULT_ROUND_SECONDS = 300;
    /**
     * With a checkpoint every 5 segments, 8 checkpoints put the diamond finish at segment 8 * 5 =
     * 40.
     */
    private static final int DEFAULT_CHECKPOINT_TARGET = 8;

    private static final int DEFAULT_PATH_EXTEND_SEGMENTS = 2;
    /**
     * Number of blocks one Path Collapse gift removes from the segments ahead of the player.
     */
    private static final int DEFAULT_PATH_COLLAPSE_COUNT = 2;
    private static final int DEFAULT_EARTHQUAKE_REMOVE_PCT = 35;
    private static final int DEFAULT_EARTHQUAKE_NAUSEA_TICKS = 100; // 5 seconds
    private static final int DEFAULT_SKY_BRIDGE_LENGTH = 14;
    /**
     * Converted to ticks by stackPotionEffect, so 12 seconds becomes 240 ticks.
     */
    private static final int DEFAULT_SKY_BRIDGE_SLOW_FALL_SECONDS = 12;
    /**
     * 120 ticks is 6 seconds before a placed barrier block is cleared again.
     */
    private static final int DEFAULT_BARRIER_DURATION_TICKS = 120;
    /**
     * A segment is removed once its furthest block is more than this many blocks behind the
     * player.
     */
    private static final int DEFAULT_CLEANUP_BEHIND_DISTANCE = 30;
    /**
     * Every segment's Y is at least 20 above floorY and above the highest terrain block under its
     * footprint.
     */
    private static final int MIN_GROUND_CLEARANCE_BLOCKS = 20;

    /**
     * A half width of 1 makes bridge rows 3 blocks wide: the centre lane plus one on each side.
     */
    private static final int SKY_BRIDGE_HALF_WIDTH = 1;
    /**
     * Gap Assist tries the straight line first, then one block left, then one right, and stops at
     * the first lane where it placed anything.
     */
    private static final int[] GAP_ASSIST_LANE_ORDER = new int[] { 0, -1, 1 };
    /**
     * The finish row counts as a checkpoint only while its block is still this material.
     */
    private static final Material FINAL_PLATFORM_MATERIAL = Material.DIAMOND_BLOCK;
    /**
     * The bridge route search covers lateral offsets -30..30, which is 61 columns per forward
     * step.
     */
    private static final int BRIDGE_ROUTE_MIN_LATERAL = -30;
    private static final int BRIDGE_ROUTE_MAX_LATERAL = 30;
    /**
     * Sideways step limits for the bridge route: 1 block per forward step first, then 2 if no
     * route fits.
     */
    private static final int BRIDGE_ROUTE_PRIMARY_MAX_SHIFT = 1;
    private static final int BRIDGE_ROUTE_FALLBACK_MAX_SHIFT = 2;
    /**
     * 15 ticks is 0.75 seconds between the victory titles and stopping the game.
     */
    private static final long VICTORY_STOP_DELAY_TICKS = 15L;
    /**
     * Hard segments may sit at most 1 block above the previous one, and their jump load must stay
     * at or below 4.0.
     */
    private static final int MAX_PLAYABLE_HARD_RISE = 1;
    private static final double MAX_HARD_JUMP_LOAD = 4.0D;
    /**
     * Number of random rolls a hard segment gets before the ordered fallback search is used.
     */
    private static final int SEGMENT_GENERATION_ATTEMPTS = 12;
    /**
     * The start scan checks terrain 28 blocks to each side of the course line and 40 blocks past
     * the longest possible course.
     */
    private static final int COURSE_TERRAIN_SCAN_LATERAL = 28;
    private static final int COURSE_TERRAIN_SCAN_BUFFER = 40;

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();

    /**
     * Generated segments, oldest first: generateSegments appends at the end and cleanupOldSegments
     * removes from the front, so their indices only rise along the list.
     */
    private final LinkedList<Segment> segments = new LinkedList<>();
    /**
     * Every block position currently set by the game, as whole-block locations; it decides what
     * counts as the structure for entity cleanup and which positions are put back.
     */
    private final Set<Location> placedBlocks = new HashSet<>();
    /**
     * Block position to segment index. A normal checkpoint is one gold block at a segment's start,
     * while the finish registers every block of the final segment.
     */
    private final Map<Location, Integer> checkpointBlocks = new HashMap<>();
    /**
     * World block data at each position from before the game first changed it, read by
     * clearPlacedBlocks when restoring.
     */
    private final Map<Location, BlockData> originalBlocks = new HashMap<>();
    /**
     * Tile state (container contents, sign text) at each position before the game first changed it.
     */
    private final Map<Location, BlockState> originalStates = new HashMap<>();
    /**
     * Pending one-shot barrier removals; stop and resetCourseToStart cancel them before the blocks
     * are cleared.
     */
    private final Set<BukkitTask> barrierRemovalTasks = new HashSet<>();

    /**
     * The fields below are set from config in start and stay fixed for the round.
     */
    private int segmentWidthMin;
    private int segmentWidthMax;
    private int gapMin;
    private int gapMax;
    private int checkpointEvery;
    private int pathExtendSegments;

    private int speedLevel;
    private int boostSpeedLevel;
    private int boostDurationTicks;

    private int checkpointTarget;
    private int pathCollapseCount;
    private int earthquakeRemovePct;
    private int earthquakeNauseaTicks;
    private int skyBridgeLength;
    private int skyBridgeSlowFallSeconds;
    private int barrierDurationTicks;
    private int cleanupBehindDistance;

    /**
     * Anchor block of the course; forward and lateral offsets are measured from it.
     */
    private int centerX;
    private int centerZ;
    private int floorY;
    /**
     * Base Y of the start platform; segments are kept between 6 below and 24 above it, unless
     * terrain pushes them higher.
     */
    private int platformY;

    /**
     * Player's current forward offset from the anchor, floored and never below 0; maxDistance is
     * the highest value it has reached.
     */
    private int currentDistance;
    private int maxDistance;
    private int checkpointsReached;
    /**
     * Segment index of the last checkpoint stepped on, with 0 meaning none; checkpointsReached is
     * derived from it.
     */
    private int lastCheckpointIndex;
    private int totalSegmentsGenerated;

    /**
     * Generator cursor describing the last built segment; the next candidate is rolled relative to
     * its Y, lateral centre and width.
     */
    private int currentSegmentY;
    private int currentLateralCenter;
    private int currentSegmentWidth;
    /**
     * Forward offset of the last built segment's far end, and the index of that segment, which is
     * also the count built since the last reset.
     */
    private int furthestForward;
    private int nextSegmentIndex;
    private BlockFace forwardFace;
    /**
     * Unit step along the course direction, for example (0, -1) when facing north.
     */
    private int forwardX;
    private int forwardZ;
    /**
     * Unit step to the player's right when facing forward, for example (1, 0) when facing north.
     */
    private int rightX;
    private int rightZ;

    /**
     * Chosen once per round and not replaced while the round runs, even if that player goes
     * offline.
     */
    private UUID streamerId;
    private Location spawnLocation;
    private Location lastCheckpoint;
    private World world;

    /**
     * running gates every task and handler; respawning only shows "respawning" on the overlay;
     * streamerDisconnected pauses generation and cleanup but not the timer.
     */
    private boolean running;
    private boolean respawning;
    private boolean streamerDisconnected;

    /**
     * Null while the round is undecided, then "win" or "fail"; finishRound runs only while it is
     * null.
     */
    private String completedState;

    private BukkitTask generationTask;
    private BukkitTask cleanupTask;
    private BukkitTask respawnStatusTask;
    private BukkitTask roundTimerTask;

    /**
     * remainingSeconds counts down from roundSeconds, one step per timer tick.
     */
    private int roundSeconds;
    private int remainingSeconds;

    /**
     * Sets north as the default axes so the projection helpers have a direction before start picks
     * the real one.
     */
    public SkyDashMode(StreamGamesPlugin plugin) {
        super("skydash");
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
        this.forwardFace = BlockFace.NORTH;
        configureAxes(this.forwardFace);
    }

    /**
     * Builds the round in a fixed order: config, anchor, streamer and direction, platform height,
     * state reset, blocks, entity cleanup, then listeners and tasks.
     */
    @Override
    public void start() {
        // With no configured world and no loaded world, start returns before running is set, so
        // the mode stays not running.
        ArenaAnchor anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("SkyDash could not resolve setup world/anchor.");
            return;
        }

        // Each value is clamped, so a zero or negative round length becomes 1 second and
        // earthquake-remove-pct stays within 1..100.
        roundSeconds = Math.max(1, plugin.getConfig().getInt("game.skydash.round-seconds", DEFAULT_ROUND_SECONDS));
        checkpointTarget = Math.max(1, plugin.getConfig().getInt("game.skydash.checkpoint-target", DEFAULT_CHECKPOINT_TARGET));
        segmentWidthMin = Math.max(1, plugin.getConfig().getInt("game.skydash.segment-width-min", DEFAULT_SEGMENT_WIDTH_MIN));
        segmentWidthMax = Math.max(segmentWidthMin, plugin.getConfig().getInt("game.skydash.segment-width-max", DEFAULT_SEGMENT_WIDTH_MAX));
        gapMin = Math.max(0, plugin.getConfig().getInt("game.skydash.gap-min", DEFAULT_GAP_MIN));
        gapMax = Math.max(gapMin, plugin.getConfig().getInt("game.skydash.gap-max", DEFAULT_GAP_MAX));
        checkpointEvery = Math.max(1, plugin.getConfig().getInt("game.skydash.checkpoint-every", DEFAULT_CHECKPOINT_EVERY));
        pathExtendSegments = Math.max(1, plugin.getConfig().getInt("game.skydash.path-extend-segments", DEFAULT_PATH_EXTEND_SEGMENTS));

        speedLevel = Math.max(0, plugin.getConfig().getInt("game.skydash.speed-level", DEFAULT_SPEED_LEVEL));
        // The boosted speed level is never lower than the normal one.
        boostSpeedLevel = Math.max(speedLevel, plugin.getConfig().getInt("game.skydash.boost-speed-level", DEFAULT_BOOST_SPEED_LEVEL));
        boostDurationTicks = Math.max(1, plugin.getConfig().getInt("game.skydash.boost-duration-ticks", DEFAULT_BOOST_DURATION_TICKS));

        pathCollapseCount = Math.max(1, plugin.getConfig().getInt("game.skydash.path-collapse-count", DEFAULT_PATH_COLLAPSE_COUNT));
        earthquakeRemovePct = Math.max(1, Math.min(100, plugin.getConfig().getInt("game.skydash.earthquake-remove-pct", DEFAULT_EARTHQUAKE_REMOVE_PCT)));
        earthquakeNauseaTicks = Math.max(20, plugin.getConfig().getInt("game.skydash.earthquake-nausea-ticks", DEFAULT_EARTHQUAKE_NAUSEA_TICKS));
        skyBridgeLength = Math.max(1, plugin.getConfig().getInt("game.skydash.sky-bridge-length", DEFAULT_SKY_BRIDGE_LENGTH));
        skyBridgeSlowFallSeconds = Math.max(1, plugin.getConfig().getInt("game.skydash.sky-bridge-slow-fall-seconds", DEFAULT_SKY_BRIDGE_SLOW_FALL_SECONDS));
        barrierDurationTicks = Math.max(20, plugin.getConfig().getInt("game.skydash.barrier-duration-ticks", DEFAULT_BARRIER_DURATION_TICKS));
        cleanupBehindDistance = Math.max(1, plugin.getConfig().getInt("game.skydash.cleanup-behind-distance", DEFAULT_CLEANUP_BEHIND_DISTANCE));

        world = anchor.world();
        centerX = anchor.centerX();
        centerZ = anchor.centerZ();
        floorY = anchor.floorY();

        // Centre of the anchor block, one above the floor; used only to find the player nearest
        // the arena.
        Location orientationAnchor = new Location(world, centerX + 0.5D, floorY + 1.0D, centerZ + 0.5D);
        // May be null when no player is online; the generation task then retries through
        // ensureStreamerSelected.
        streamerId = pickStreamer(world, orientationAnchor);
        Player orientationPlayer = getStreamerPlayer();
        // The direction the player faces, snapped to a cardinal, becomes the forward axis. It must
        // be set before minimumCoursePlatformY, which scans terrain along that axis.
        BlockFace startFace = resolveForwardFace(orientationPlayer, orientationAnchor);
        configureAxes(startFace);

        // The platform sits at 100 or higher, and at least 20 above the tallest terrain in the
        // scanned corridor. For example, floor 64 with a tallest column at 92 gives max(max(100,
        // 64), 112) = 112.
        platformY = Math.max(Math.max(100, floorY), minimumCoursePlatformY());
        running = true;
        respawning = false;
        streamerDisconnected = false;
        completedState = null;
        remainingSeconds = roundSeconds;

        currentDistance = 0;
        maxDistance = 0;
        checkpointsReached = 0;
        lastCheckpointIndex = 0;
        totalSegmentsGenerated = 0;
        // The start platform stands in as the previous segment: 5 wide, centred on lateral 0,
        // ending at forward 2.
        currentSegmentY = platformY;
        currentLateralCenter = 0;
        currentSegmentWidth = START_PLATFORM_HALF_SIZE * 2 + 1;
        furthestForward = START_PLATFORM_HALF_SIZE;
        nextSegmentIndex = 0;

        // Emptied before building, so positions from an earlier round cannot mix with this round's
        // tracking.
        segments.clear();
        placedBlocks.clear();
        checkpointBlocks.clear();
        originalBlocks.clear();
        originalStates.clear();
        barrierRemovalTasks.clear();

        // One block above the centre of the platform, facing the forward direction.
        spawnLocation = new Location(world, centerX + 0.5D, platformY + 1.0D, centerZ + 0.5D, yawForFace(startFace), 0.0F);
        lastCheckpoint = spawnLocation.clone();

        buildStartingPlatform();
        // The first eight segments are forced EASY, whatever their distance.
        generateSegments(8, Difficulty.EASY);
        // Runs after building, since the new blocks may enclose mobs or items; the counts are
        // reported once the tasks have started.
        int removedStartHostiles = clearHostilesOnStructure();
        int movedStartAmbient = evacuateAmbientLivingFromStructure();
        int removedStartItems = clearLooseItemsOnStructure();

        // An offline or missing player is prepared later, when ensureStreamerSelected or
        // onPlayerJoin finds them.
        if (orientationPlayer != null) {
            prepareStreamerOnStart(orientationPlayer);
        }

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startRoundTimerTask();
        startGenerationTask();
        startCleanupTask();
        if (removedStartHostiles > 0) {
            overlayState.recordSystem("Sky Dash cleanup: removed " + removedStartHostiles + " hostile mobs from structure start");
        }
        if (movedStartAmbient > 0) {
            overlayState.recordSystem("Sky Dash cleanup: moved " + movedStartAmbient + " ambient entities from structure start");
        }
        if (removedStartItems > 0) {
            overlayState.recordSystem("Sky Dash cleanup: removed " + removedStartItems + " dropped items from structure start");
        }

        overlayState.recordSystem("Sky Dash started (facing " + forwardFace.name() + ")");
        plugin.refreshOverlayState();
    }

    /**
     * Tears the round down: flags first, then tasks, listeners, people, entities and blocks.
     */
    @Override
    public void stop() {
        // Cleared first, so any task body or handler that still runs returns at its running check.
        running = false;
        respawning = false;

        if (roundTimerTask != null) {
            roundTimerTask.cancel();
            roundTimerTask = null;
        }
        if (generationTask != null) {
            generationTask.cancel();
            generationTask = null;
        }
        if (cleanupTask != null) {
            cleanupTask.cancel();
            cleanupTask = null;
        }
        if (respawnStatusTask != null) {
            respawnStatusTask.cancel();
            respawnStatusTask = null;
        }

        // Cancels pending barrier removals before the blocks are restored below.
        for (BukkitTask task : new ArrayList<>(barrierRemovalTasks)) {
            task.cancel();
        }
        barrierRemovalTasks.clear();

        HandlerList.unregisterAll(this);

        // Players are moved off before blocks vanish. Entity cleanup runs while placedBlocks still
        // describes the structure, because isInsidePlacedStructure depends on it.
        // clearPlacedBlocks comes last and empties that set.
        evacuatePlayersBeforeCleanup();
        clearHostilesOnStructure();
        evacuateAmbientLivingFromStructure();
        clearLooseItemsOnStructure();
        clearPlacedBlocks();
        segments.clear();
        checkpointBlocks.clear();

        // Only reachable while online; a player who quit during the round already had effects and
        // invulnerability cleared in onPlayerQuit.
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            clearEffects(streamer);
            streamer.setInvulnerable(false);
        }

        overlayState.recordSystem("Sky Dash stopped");
        plugin.refreshOverlayState();
    }

    /**
     * The active player is always moved, and any other player only when their feet, head or the
     * block below is a placed block.
     */
    private void evacuatePlayersBeforeCleanup() {
        if (world == null) {
            return;
        }

        UUID activeStreamer = streamerId;
        // One destination is resolved and shared by every player moved.
        Location safeDestination = resolveSafeExitLocation();
        for (Player player : world.getPlayers()) {
            boolean isActiveStreamer = activeStreamer != null && activeStreamer.equals(player.getUniqueId());
            if (!isActiveStreamer && !isOnPlacedStructure(player.getLocation())) {
                continue;
            }
            player.teleport(safeDestination);
            // Zeroed velocity and fall distance keep momentum or fall damage from carrying over
            // the teleport.
            player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
            player.setFallDistance(0.0F);
        }
    }

    /**
     * True when the feet block, the block below or the head block of the location is a placed
     * block.
     */
    private boolean isOnPlacedStructure(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        Location feet = toBlockLocation(location);
        Location below = toBlockLocation(location.clone().subtract(0.0D, 1.0D, 0.0D));
        Location head = toBlockLocation(location.clone().add(0.0D, 1.0D, 0.0D));
        return placedBlocks.contains(feet) || placedBlocks.contains(below) || placedBlocks.contains(head);
    }

    /**
     * Uses the world spawn unless it lies on the course. In that case it uses a point 40 blocks
     * along +Z from the anchor at floorY + 2, and either point is then made breathable.
     */
    private Location resolveSafeExitLocation() {
        Location candidate = world.getSpawnLocation().clone();
        if (isOnPlacedStructure(candidate)) {
            candidate = new Location(world, centerX + 0.5D, floorY + 2.0D, centerZ + 40.5D, yawForFace(forwardFace), 0.0F);
        }
        return ensureBreathableLocation(candidate);
    }

    /**
     * Centres on the block and lifts the target above the highest block of that column that the
     * game did not place. It then climbs until feet and head are both air, stopping 2 below the
     * build height.
     */
    private Location ensureBreathableLocation(Location candidate) {
        int blockX = candidate.getBlockX();
        int blockZ = candidate.getBlockZ();
        int highestY = world.getHighestBlockYAt(blockX, blockZ);
        // Walks down past the game's own blocks and air, so the result lands on terrain under the
        // course rather than on top of it.
        while (highestY > world.getMinHeight()
                && (placedBlocks.contains(new Location(world, blockX, highestY, blockZ))
                        || world.getBlockAt(blockX, highestY, blockZ).getType().isAir())) {
            highestY--;
        }
        Location safe = candidate.clone();
        safe.setX(blockX + 0.5D);
        safe.setZ(blockZ + 0.5D);
        // Only raises the candidate. For example, a candidate at Y 70 over ground topped at 80
        // becomes 81, while a candidate at Y 90 stays at 90.
        safe.setY(Math.max(candidate.getY(), highestY + 1.0D));
        safe.setYaw(yawForFace(forwardFace));
        safe.setPitch(0.0F);

        // Rises one block at a time until both feet and head are air, giving up 2 below the build
        // limit.
        int maxY = world.getMaxHeight() - 2;
        while (safe.getBlockY() < maxY) {
            Material feetType = world.getBlockAt(blockX, safe.getBlockY(), blockZ).getType();
            Material headType = world.getBlockAt(blockX, safe.getBlockY() + 1, blockZ).getType();
            if (feetType.isAir() && headType.isAir()) {
                break;
            }
            safe.setY(safe.getY() + 1.0D);
        }
        return safe;
    }

    /**
     * Tiers are checked from the highest down, so each gift triggers one action: 999+ Sky Bridge,
     * 499-998 Back to Start, 99-498 Path Collapse, 5-98 Checkpoint Recall, 1-4 Gap Assist. For
     * example, 500 coins sends the player to the start. Zero or fewer coins only refresh the
     * overlay.
     */
    @Override
    public void handleEvent(GameEvent event) {
        if (!running) {
            return;
        }

        int coins = event.getCoins();
        // The bridge count is the number of distinct gold positions placed, and Slow Falling is
        // added only when at least one was placed.
        if (coins >= 999) {
            int generated = generateSkyBridge();
            if (generated > 0) {
                Player streamer = getStreamerPlayer();
                if (streamer != null) {
                    stackPotionEffect(streamer, PotionEffectType.SLOW_FALLING, skyBridgeSlowFallSeconds, 0);
                }
                announceGift(event.getUsername(), "Sky Bridge deployed! " + generated + " bridge block(s) to the final jump + Slow Falling " + skyBridgeSlowFallSeconds + "s");
            } else {
                announceGift(event.getUsername(), "Sky Bridge fizzled (no checkpoint route available)");
            }
        } else if (coins >= 499) {
            // Nausea is applied only after a successful teleport; the course is rebuilt inside
            // sendStreamerToStart.
            boolean sent = sendStreamerToStart();
            if (sent) {
                applyEarthquake();
                announceGift(event.getUsername(), "Back to Start! Nausea applied");
            } else {
                announceGift(event.getUsername(), "Back to Start fizzled (streamer unavailable)");
            }
        } else if (coins >= 99) {
            // Targets segments ahead of the player, gathering at least 2 segments and
            // pathCollapseCount removable blocks when the course has that many.
            int removed = collapseFromAheadSegmentsByCount(2, pathCollapseCount);
            if (removed > 0) {
                announceGift(event.getUsername(), "Path Collapse! Removed " + removed + " block(s)");
            } else {
                announceGift(event.getUsername(), "Path Collapse fizzled (no collapsible path ahead)");
            }
        } else if (coins >= 5) {
            boolean sent = sendStreamerToCheckpoint();
            if (sent) {
                announceGift(event.getUsername(), "Checkpoint Recall!");
            } else {
                announceGift(event.getUsername(), "Checkpoint Recall fizzled (streamer unavailable)");
            }
        } else if (coins >= 1) {
            // Returns 1 when a collapsed block was repaired, otherwise the number of helper blocks
            // added in one lane.
            int placed = deployGapAssist();
            if (placed > 0) {
                announceGift(event.getUsername(), "Gap Assist! Added or restored " + placed + " helper block(s)");
            } else {
                announceGift(event.getUsername(), "Gap Assist fizzled (no live gap ahead)");
            }
        }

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

    /**
     * The LinkedHashMap keeps the keys in insertion order for the overlay. A finished state takes
     * priority over the respawning flag.
     */
    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("distance", currentDistance);
        state.put("maxDistance", maxDistance);
        state.put("checkpoint", checkpointsReached);
        state.put("checkpointIndex", lastCheckpointIndex);
        state.put("checkpointTarget", checkpointTarget);
        state.put("segmentsGenerated", totalSegmentsGenerated);
        putTimerState(state);
        state.put("maxSeconds", roundSeconds);
        state.put("status", completedState == null ? (respawning ? "respawning" : "running") : completedState);
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    /**
     * Cancels spawns in or on the course, except those with the CUSTOM reason, which is the reason
     * Bukkit reports for plugin spawns.
     */
    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!running || world == null || !event.getLocation().getWorld().equals(world)) {
            return;
        }
        if (!isInsidePlacedStructure(event.getLocation())) {
            return;
        }

        CreatureSpawnEvent.SpawnReason reason = event.getSpawnReason();
        // Any other reason, natural spawning included, is cancelled.
        if (reason == CreatureSpawnEvent.SpawnReason.CUSTOM) {
            return;
        }
        event.setCancelled(true);
    }

    /**
     * Non-player deaths on the course drop no items and no experience.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        if (!running || world == null) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player) {
            return;
        }
        if (!entity.getWorld().equals(world) || !isInsidePlacedStructure(entity.getLocation())) {
            return;
        }
        event.getDrops().clear();
        event.setDroppedExp(0);
    }

    /**
     * Tracks only the active player. Leaving the world or falling too far returns them to the
     * checkpoint; otherwise it tests for a new checkpoint.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!running || world == null || !isStreamer(event.getPlayer())) {
            return;
        }

        Location to = event.getTo();
        // A move into another world counts as leaving the course.
        if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
            teleportToCheckpoint(event.getPlayer());
            return;
        }

        // Distance updates before the fall test, so it briefly reflects the falling position until
        // teleportToCheckpoint updates it again.
        updateDistance(to);
        // Segments may sit as low as platformY - 6, so this fires about 4 blocks below the lowest
        // standing surface. For example, with platformY 112 it fires below Y 102.
        if (to.getY() < platformY - 10) {
            teleportToCheckpoint(event.getPlayer());
            return;
        }

        // Runs only for a move that stays on the course height band.
        checkCheckpointStep(event.getPlayer(), to);
    }

    /**
     * Effects and invulnerability are cleared at once, since the player may come back outside a
     * round.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!running || streamerId == null || !streamerId.equals(event.getPlayer().getUniqueId())) {
            return;
        }

        clearEffects(event.getPlayer());
        event.getPlayer().setInvulnerable(false);
        // Pauses generation and cleanup; the round timer keeps counting.
        streamerDisconnected = true;
        overlayState.recordSystem("Sky Dash: streamer disconnected, generation paused");
        Bukkit.broadcastMessage(ChatColor.YELLOW + "[SkyDash] Streamer disconnected. Generation paused.");
        plugin.refreshOverlayState();
    }

    /**
     * Only the player chosen for this round resumes play here.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!running || streamerId == null || !streamerId.equals(event.getPlayer().getUniqueId())) {
            return;
        }

        streamerDisconnected = false;
        // Teleports them back to the last checkpoint and restores food, invulnerability and speed.
        prepareStreamerOnReconnect(event.getPlayer());
        overlayState.recordSystem("Sky Dash: streamer reconnected");
        Bukkit.broadcastMessage(ChatColor.GREEN + "[SkyDash] Streamer reconnected. Generation resumed.");
        plugin.refreshOverlayState();
    }

    /**
     * The inventory and level are kept and nothing drops. respawning is cleared again by the
     * delayed task started in onPlayerRespawn.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!running || !isStreamer(event.getEntity())) {
            return;
        }

        // Keep-inventory still clears the drop list, so nothing is duplicated on the ground.
        event.setKeepInventory(true);
        event.setKeepLevel(true);
        event.getDrops().clear();
        event.setDroppedExp(0);
        respawning = true;
        plugin.refreshOverlayState();
    }

    /**
     * Respawns the player at the last checkpoint instead of the world or bed spawn.
     */
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        if (!running || !isStreamer(event.getPlayer())) {
            return;
        }

        Location checkpoint = resolveCheckpointLocation();
        // The respawn location comes from resolveCheckpointLocation, with the yaw turned to the
        // forward direction.
        event.setRespawnLocation(checkpoint);
        // The rest runs one tick later and rechecks running, streamer and online status, since the
        // round may end or the player leave in between.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            Player player = event.getPlayer();
            if (!running || !isStreamer(player) || !player.isOnline()) {
                return;
            }

            prepareStreamerOnReconnect(player);
            player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0F, 1.0F);
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 10, 0, false, true, true));
            scheduleRespawnStatusClear(10L);
            plugin.refreshOverlayState();
        }, 1L);
    }

    /**
     * Every 5 ticks, after a 5-tick delay, this keeps the player fed, fast and invulnerable,
     * updates distance, and extends the course.
     */
    private void startGenerationTask() {
        generationTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Cancels itself once the round stops, in case stop was not the path that ended
                // it.
                if (!running) {
                    generationTask = null;
                    cancel();
                    return;
                }

                // Picks a player if none was chosen at start, for example when nobody was online
                // then.
                ensureStreamerSelected();
                Player streamer = getStreamerPlayer();
                // An offline chosen player marks the round disconnected, which the join handler
                // clears.
                if (streamer == null) {
                    if (streamerId != null) {
                        streamerDisconnected = true;
                    }
                    plugin.refreshOverlayState();
                    return;
                }

                // Stays paused after a quit until onPlayerJoin clears the flag, even if
                // getStreamerPlayer succeeds.
                if (streamerDisconnected) {
                    plugin.refreshOverlayState();
                    return;
                }

                // Reapplied each run, since effects or invulnerability may be removed by other
                // means.
                sustainStreamer(streamer);
                updateDistance(streamer.getLocation());

                // Adds 5 segments when the player is within 15 blocks of the course end and the
                // finish is not built yet. For example, furthestForward 60 and distance 46 leave
                // 14, so it generates.
                if (nextSegmentIndex < finalCheckpointSegmentIndex() && (furthestForward - currentDistance) <= 15) {
                    generateSegments(5, null);
                }

                plugin.refreshOverlayState();
            }
        }.runTaskTimer(plugin, 5L, 5L);
    }

    /**
     * Once a second, after a one-second delay, counts down and ends the round as failed when time
     * runs out.
     */
    private void startRoundTimerTask() {
        roundTimerTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    roundTimerTask = null;
                    cancel();
                    return;
                }

                // The count freezes while the timer is disabled in config, so a timerless round
                // never fails on time.
                if (remainingSeconds > 0 && !isTimerlessRound()) {
                    remainingSeconds--;
                }
                // For example, 1 remaining second becomes 0 on this tick and ends the round as
                // failed.
                if (remainingSeconds <= 0 && !isTimerlessRound()) {
                    finishRound(false, "timer expired");
                    roundTimerTask = null;
                    cancel();
                    return;
                }

                plugin.refreshOverlayState();
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Read on every call, so toggling the timer in config takes effect on the next tick.
     */
    private boolean isTimerlessRound() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    /**
     * Timerless rounds publish only the text and mode keys; timed rounds publish mm:ss, the raw
     * seconds and a down direction.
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
     * Every 40 ticks removes segments far behind the player; it pauses while the player is
     * offline.
     */
    private void startCleanupTask() {
        cleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    cleanupTask = null;
                    cancel();
                    return;
                }

                // While disconnected, the course behind the player is kept as it is.
                if (streamerDisconnected) {
                    return;
                }

                Player streamer = getStreamerPlayer();
                if (streamer == null) {
                    return;
                }

                // The player's forward offset, floored at 0, is compared against segment ends in
                // cleanupOldSegments.
                int playerForward = Math.max(0, projectForwardDistance(streamer.getLocation()));
                boolean removed = cleanupOldSegments(playerForward);
                if (removed) {
                    plugin.refreshOverlayState();
                }
            }
        }.runTaskTimer(plugin, 40L, 40L);
    }

    /**
     * Acts only while no player has been chosen; once one is set it is never replaced by this
     * method.
     */
    private void ensureStreamerSelected() {
        if (streamerId != null || world == null) {
            return;
        }

        UUID selected = pickStreamer(world, spawnLocation);
        if (selected == null) {
            return;
        }

        streamerId = selected;
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamerOnStart(streamer);
            streamerDisconnected = false;
        }
    }

    /**
     * Invulnerability is forced and food and saturation are topped up to 20.
     */
    private void sustainStreamer(Player player) {
        if (player == null) {
            return;
        }

        player.setInvulnerable(true);
        if (player.getFoodLevel() < 20) {
            player.setFoodLevel(20);
        }
        if (player.getSaturation() < 20.0F) {
            player.setSaturation(20.0F);
        }

        PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
        // Speed is reapplied when missing, weaker than speedLevel, or down to 40 ticks or less. A
        // stronger level, such as a boost, is left in place until it runs low.
        if (speed == null || speed.getAmplifier() < speedLevel || speed.getDuration() <= 40) {
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, speedLevel, false, true, true));
        }
    }

    /**
     * Clears the inventory, which onPlayerJoin and respawn do not, then teleports to the
     * checkpoint and gives the base effects.
     */
    private void prepareStreamerOnStart(Player player) {
        player.getInventory().clear();
        player.teleport(resolveCheckpointLocation());
        player.setFoodLevel(20);
        player.setSaturation(20.0F);
        player.setInvulnerable(true);
        clearEffects(player);
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, speedLevel, false, true, true));
    }

    /**
     * Same as prepareStreamerOnStart but keeps the inventory.
     */
    private void prepareStreamerOnReconnect(Player player) {
        player.teleport(resolveCheckpointLocation());
        player.setFoodLevel(20);
        player.setSaturation(20.0F);
        player.setInvulnerable(true);
        clearEffects(player);
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, speedLevel, false, true, true));
    }

    /**
     * Removes only the four effect types this mode applies; any other effect stays.
     */
    private void clearEffects(Player player) {
        player.removePotionEffect(PotionEffectType.SPEED);
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        player.removePotionEffect(PotionEffectType.NAUSEA);
        player.removePotionEffect(PotionEffectType.SLOW_FALLING);
    }

    /**
     * A world-aligned 5x5 of stone bricks at platformY. It is not a Segment, so cleanupOldSegments
     * never removes it.
     */
    private void buildStartingPlatform() {
        for (int dx = -START_PLATFORM_HALF_SIZE; dx <= START_PLATFORM_HALF_SIZE; dx++) {
            for (int dz = -START_PLATFORM_HALF_SIZE; dz <= START_PLATFORM_HALF_SIZE; dz++) {
                setTrackedType(new Location(world, centerX + dx, platformY, centerZ + dz), Material.STONE_BRICKS);
            }
        }
    }

    /**
     * maxDistance only ever grows; resets set currentDistance but leave the maximum alone.
     */
    private void updateDistance(Location location) {
        int distance = Math.max(0, projectForwardDistance(location));
        currentDistance = distance;
        if (distance > maxDistance) {
            maxDistance = distance;
        }
    }

    /**
     * Dot product of the offset from the anchor block's centre with the forward unit vector,
     * floored. For example, facing north (0, -1) at z = centerZ - 3.2 gives dz -3.7, so the result
     * is 3.
     */
    private int projectForwardDistance(Location location) {
        if (location == null) {
            return 0;
        }

        double dx = location.getX() - (centerX + 0.5D);
        double dz = location.getZ() - (centerZ + 0.5D);
        // Floor rather than truncation keeps positions just behind the centre at -1, which
        // updateDistance then clamps to 0.
        return (int) Math.floor(dx * forwardX + dz * forwardZ);
    }

    /**
     * Integer version for block positions: the anchor block is 0, and facing east the block at
     * centerX + 7 is 7.
     */
    private int projectForwardBlock(Location blockLocation) {
        int dx = blockLocation.getBlockX() - centerX;
        int dz = blockLocation.getBlockZ() - centerZ;
        return dx * forwardX + dz * forwardZ;
    }

    /**
     * Lateral offset for a block, positive to the right of the forward direction.
     */
    private int projectLateralBlock(Location blockLocation) {
        int dx = blockLocation.getBlockX() - centerX;
        int dz = blockLocation.getBlockZ() - centerZ;
        return dx * rightX + dz * rightZ;
    }

    /**
     * Builds up to count segments, stopping early once the finish segment exists, so repeated
     * calls never go past it.
     */
    private void generateSegments(int count, Difficulty forcedDifficulty) {
        for (int i = 0; i < Math.max(0, count); i++) {
            if (nextSegmentIndex >= finalCheckpointSegmentIndex()) {
                return;
            }

            // Difficulty follows the course length built so far, not the player's position.
            Difficulty difficulty = forcedDifficulty == null ? resolveDifficulty(furthestForward) : forcedDifficulty;
            SegmentCandidate candidate = nextSegmentCandidate(difficulty);
            // The segment about to be built gets the next index. If it is the finish, it is cut to
            // a single row.
            int segmentIndex = nextSegmentIndex + 1;
            if (segmentIndex == finalCheckpointSegmentIndex()) {
                candidate = truncateToFinishSegment(candidate);
            }

            // The cursor moves before building, so the next candidate is rolled relative to this
            // segment.
            currentLateralCenter = candidate.lateralCenter();
            currentSegmentY = candidate.y();
            currentSegmentWidth = candidate.width();

            // Index stored with the segment, in the checkpoint map and in the modulo test below.
            segmentIndex = ++nextSegmentIndex;
            List<Location> segmentBlocks = new ArrayList<>();
            Set<Location> segmentFootprint = new HashSet<>();
            // The start block is at the segment's first row on its lateral centre; normal
            // checkpoints and repair ordering use it.
            Location startBlock = toBlockLocation(relativeBlockLocation(candidate.startForward(), currentLateralCenter, currentSegmentY));
            // Width splits around the centre with the extra block on the left. For example, width
            // 4 gives lateral centre - 2 to centre + 1.
            int left = leftSpan(candidate.width());
            int right = rightSpan(candidate.width());

            // Fills a rectangle from startForward to endForward, inclusive, at one Y; every block
            // also goes into the footprint so that repairs can restore it later.
            for (int forward = candidate.startForward(); forward <= candidate.endForward(); forward++) {
                for (int lateral = currentLateralCenter - left; lateral <= currentLateralCenter + right; lateral++) {
                    Location blockLoc = toBlockLocation(relativeBlockLocation(forward, lateral, currentSegmentY));
                    setTrackedType(blockLoc, Material.STONE_BRICKS);
                    segmentBlocks.add(blockLoc);
                    segmentFootprint.add(blockLoc);
                }
            }

            // The finish segment turns all its blocks to diamond and registers each as a
            // checkpoint. Otherwise every checkpointEvery-th segment turns its start block gold.
            // For example, with every 5 and target 8, segments 5, 10 ... 35 get gold and 40 is
            // diamond.
            if (segmentIndex == finalCheckpointSegmentIndex()) {
                for (Location blockLoc : segmentBlocks) {
                    setTrackedType(blockLoc, FINAL_PLATFORM_MATERIAL);
                    checkpointBlocks.put(toBlockLocation(blockLoc), segmentIndex);
                }
            } else if ((segmentIndex % checkpointEvery) == 0) {
                setTrackedType(startBlock, Material.GOLD_BLOCK);
                checkpointBlocks.put(startBlock, segmentIndex);
            }

            // The segment keeps its own block list, which collapses shrink and repairs grow, and
            // its fixed footprint.
            segments.add(new Segment(segmentIndex, startBlock, segmentBlocks, segmentFootprint));
            totalSegmentsGenerated++;
            // The next gap is measured from this end.
            furthestForward = candidate.endForward();
        }
    }

    /**
     * Bridges from the block under the last checkpoint to the furthest block of the segment before
     * the finish, so the final jump is still left to the player.
     */
    private int generateSkyBridge() {
        BridgeTarget target = resolveSkyBridgeTarget();
        if (target == null) {
            return 0;
        }

        // A route with 1-block sideways steps is tried first; 2-block steps only if that finds
        // nothing.
        List<BridgeStep> route = resolveSkyBridgeRoute(target, BRIDGE_ROUTE_PRIMARY_MAX_SHIFT);
        if (route.isEmpty()) {
            route = resolveSkyBridgeRoute(target, BRIDGE_ROUTE_FALLBACK_MAX_SHIFT);
        }
        if (route.isEmpty()) {
            return 0;
        }

        // Steps differ in forward offset, so positions never repeat. A 10-step route gives 30
        // blocks.
        Set<Location> bridgeBlocks = new HashSet<>();
        for (BridgeStep step : route) {
            for (int widthOffset = -SKY_BRIDGE_HALF_WIDTH; widthOffset <= SKY_BRIDGE_HALF_WIDTH; widthOffset++) {
                Location blockLoc = toBlockLocation(relativeBlockLocation(step.forward(), step.lateralCenter() + widthOffset, step.y()));
                setTrackedType(blockLoc, Material.GOLD_BLOCK);
                bridgeBlocks.add(blockLoc);
            }
        }
        // Every route has at least 2 steps, so a placed bridge reports at least 6 blocks.
        return bridgeBlocks.size();
    }

    /**
     * Dynamic programming over forward steps and lateral columns -30..30. Each step's Y is fixed
     * by straight interpolation, and the search only picks the lateral lane. The cost is 3 per
     * block of distance from the straight line, plus 4 per block of sideways shift. The first and
     * last steps are pinned to the start and end lanes.
     */
    private List<BridgeStep> resolveSkyBridgeRoute(BridgeTarget target, int maxShiftPerStep) {
        int startForward = projectForwardBlock(target.startBlock());
        int endForward = projectForwardBlock(target.endBlock());
        if (endForward <= startForward) {
            return Collections.emptyList();
        }

        int startLateral = projectLateralBlock(target.startBlock());
        int endLateral = projectLateralBlock(target.endBlock());
        int startY = target.startBlock().getBlockY();
        int endY = target.endBlock().getBlockY();
        int startSupportEndForward = resolveBridgeSupportEndForward(target.startBlock());
        int endSupportStartForward = resolveBridgeSupportStartForward(target.endBlock());

        // Inclusive, so a target from forward 10 to 14 has 5 steps.
        int routeLength = endForward - startForward + 1;
        int lateralCount = BRIDGE_ROUTE_MAX_LATERAL - BRIDGE_ROUTE_MIN_LATERAL + 1;
        int[][] costs = new int[routeLength][lateralCount];
        int[][] previous = new int[routeLength][lateralCount];
        int[] stepY = new int[routeLength];
        // A quarter of the int range, so adding step costs to it cannot overflow.
        final int inf = Integer.MAX_VALUE / 4;

        for (int step = 0; step < routeLength; step++) {
            Arrays.fill(costs[step], inf);
            Arrays.fill(previous[step], -1);
        }

        // Always at least 1, because the route length is at least 2 after the check above.
        int totalSteps = Math.max(1, endForward - startForward);
        for (int step = 0; step < routeLength; step++) {
            int forward = startForward + step;
            double progress = (double) (forward - startForward) / (double) totalSteps;
            // Rounded linear interpolation. For example, Y 112 to 114 over 4 steps gives 112, 113,
            // 113, 114, 114.
            stepY[step] = interpolateInt(startY, endY, progress);
            int idealLateral = interpolateInt(startLateral, endLateral, progress);

            for (int lateralIndex = 0; lateralIndex < lateralCount; lateralIndex++) {
                int lateral = BRIDGE_ROUTE_MIN_LATERAL + lateralIndex;
                // Only the start lane is allowed on the first step and only the end lane on the
                // last step.
                if (step == 0 && lateral != startLateral) {
                    continue;
                }
                if (step == routeLength - 1 && lateral != endLateral) {
                    continue;
                }
                // Lanes blocked by terrain or headroom get no cost, so no path can pass through
                // them.
                if (!isSkyBridgeLaneClear(forward, lateral, stepY[step], startSupportEndForward, endSupportStartForward)) {
                    continue;
                }

                // Example: from lane 0 to lane 4 over 5 steps with 1-block shifts, the only path
                // is 0, 1, 2, 3, 4. It follows the ideal line exactly and costs 4 per shift, 16 in
                // total.
                int baseCost = Math.abs(lateral - idealLateral) * 3;
                if (step == 0) {
                    costs[step][lateralIndex] = baseCost;
                    continue;
                }

                // Only reachable neighbours within the shift limit are considered; ties keep the
                // lowest previous index.
                for (int previousIndex = 0; previousIndex < lateralCount; previousIndex++) {
                    if (costs[step - 1][previousIndex] >= inf) {
                        continue;
                    }
                    int previousLateral = BRIDGE_ROUTE_MIN_LATERAL + previousIndex;
                    int shift = Math.abs(lateral - previousLateral);
                    if (shift > maxShiftPerStep) {
                        continue;
                    }
                    // Strictly lower costs replace the stored cost, so the first of equal options
                    // wins.
                    int candidateCost = costs[step - 1][previousIndex] + baseCost + shift * 4;
                    if (candidateCost < costs[step][lateralIndex]) {
                        costs[step][lateralIndex] = candidateCost;
                        previous[step][lateralIndex] = previousIndex;
                    }
                }
            }
        }

        // An end lane outside -30..30 or unreachable yields an empty route, which the caller
        // treats as a fizzle.
        int endIndex = endLateral - BRIDGE_ROUTE_MIN_LATERAL;
        if (endIndex < 0 || endIndex >= lateralCount || costs[routeLength - 1][endIndex] >= inf) {
            return Collections.emptyList();
        }

        List<BridgeStep> route = new ArrayList<>();
        int lateralIndex = endIndex;
        // Walks back through the previous links from the end, inserting each step at the front so
        // the list runs start to end.
        for (int step = routeLength - 1; step >= 0; step--) {
            route.add(0, new BridgeStep(startForward + step, BRIDGE_ROUTE_MIN_LATERAL + lateralIndex, stepY[step]));
            lateralIndex = previous[step][lateralIndex];
            // A missing link before the first step means the chain is broken; no partial route is
            // returned.
            if (step > 0 && lateralIndex < 0) {
                return Collections.emptyList();
            }
        }
        return route;
    }

    /**
     * Checks all three columns of one bridge row: two blocks of headroom must be air everywhere.
     */
    private boolean isSkyBridgeLaneClear(int forward, int lateralCenter, int y, int startSupportEndForward, int endSupportStartForward) {
        // Over the segments at either end the floor may be anything. In between, the floor must be
        // air or gold, so the bridge can cross earlier bridges or helper blocks.
        boolean supportedForward = forward <= startSupportEndForward || forward >= endSupportStartForward;
        for (int widthOffset = -SKY_BRIDGE_HALF_WIDTH; widthOffset <= SKY_BRIDGE_HALF_WIDTH; widthOffset++) {
            Location floorLoc = toBlockLocation(relativeBlockLocation(forward, lateralCenter + widthOffset, y));
            if (!supportedForward) {
                Material floorType = world.getBlockAt(floorLoc).getType();
                if (!floorType.isAir() && floorType != Material.GOLD_BLOCK) {
                    return false;
                }
            }
            // Headroom is checked even over the supporting segments, so a blocked spot there
            // rejects the lane.
            for (int clearanceY = y + 1; clearanceY <= y + 2; clearanceY++) {
                Material clearanceType = world.getBlockAt(floorLoc.getBlockX(), clearanceY, floorLoc.getBlockZ()).getType();
                if (!clearanceType.isAir()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Forward offset up to which the start block is supported: the end of its segment, or the
     * start platform edge when it is not in any segment.
     */
    private int resolveBridgeSupportEndForward(Location startBlock) {
        Segment supportSegment = findSegmentContainingBlock(startBlock);
        if (supportSegment != null) {
            return segmentFurthestForward(supportSegment);
        }
        return START_PLATFORM_HALF_SIZE;
    }

    /**
     * Forward offset from which the end block is supported: its segment's first row, or the
     * block's own offset when it is in no segment.
     */
    private int resolveBridgeSupportStartForward(Location endBlock) {
        Segment supportSegment = findSegmentContainingBlock(endBlock);
        if (supportSegment != null) {
            return segmentStartForward(supportSegment);
        }
        return projectForwardBlock(endBlock);
    }

    /**
     * A repair takes priority: if any collapsed block ahead can be restored, exactly one is placed
     * and 1 is returned.
     */
    private int deployGapAssist() {
        // Only segments that start ahead of the player are repaired.
        int repaired = repairCollapsedPathAhead();
        if (repaired > 0) {
            return repaired;
        }

        // Each gap ahead gets a diagonal line from the previous segment's start to the next
        // segment's start across the empty rows. Lanes are tried in order, and the first lane that
        // adds any block ends the call.
        for (GapAssistTarget target : resolveGapAssistTargets()) {
            int totalSteps = Math.max(1, target.endForward() - target.startForward());
            // Existing gold is skipped, so repeated gifts fill the centre lane, then the left,
            // then the right, and then move to the next gap.
            for (int widthOffset : GAP_ASSIST_LANE_ORDER) {
                Set<Location> helperBlocks = new HashSet<>();
                for (int forward = target.startForward(); forward <= target.endForward(); forward++) {
                    double progress = (double) (forward - target.startForward()) / (double) totalSteps;
                    int lateral = interpolateInt(target.startLateral(), target.endLateral(), progress) + widthOffset;
                    int y = interpolateInt(target.startY(), target.endY(), progress);
                    Location blockLoc = toBlockLocation(relativeBlockLocation(forward, lateral, y));
                    // Gold blocks count as already filled, whichever feature placed them.
                    if (world.getBlockAt(blockLoc).getType() == Material.GOLD_BLOCK) {
                        continue;
                    }
                    setTrackedType(blockLoc, Material.GOLD_BLOCK);
                    helperBlocks.add(blockLoc);
                }
                // Helper blocks belong to no segment, so cleanupOldSegments never removes them;
                // only clearPlacedBlocks does.
                if (!helperBlocks.isEmpty()) {
                    return helperBlocks.size();
                }
            }
        }
        return 0;
    }

    /**
     * Restores a single missing block in the first segment ahead of the player that has one, and
     * returns 1; returns 0 when nothing is missing.
     */
    private int repairCollapsedPathAhead() {
        Player streamer = getStreamerPlayer();
        // Uses the last recorded distance when the player is offline.
        int playerForward = streamer == null ? currentDistance : Math.max(0, projectForwardDistance(streamer.getLocation()));

        for (Segment segment : segments) {
            if (segmentStartForward(segment) <= playerForward) {
                continue;
            }
            Location repairBlock = findMissingSegmentBlock(segment);
            if (repairBlock == null) {
                continue;
            }
            setTrackedType(repairBlock, Material.STONE_BRICKS);
            // Added back to the block list, so later collapses and removals see it again.
            segment.blocks().add(repairBlock);
            return 1;
        }
        return 0;
    }

    /**
     * Picks the missing footprint position with the lowest forward offset, breaking ties by
     * closeness to the segment's start lane, so repairs fill the near edge from the centre
     * outwards.
     */
    private Location findMissingSegmentBlock(Segment segment) {
        Set<Location> currentBlocks = new HashSet<>(segment.blocks());
        int centerLateral = projectLateralBlock(segment.startLocation());
        Location best = null;
        int bestForward = Integer.MAX_VALUE;
        int bestLateralDelta = Integer.MAX_VALUE;

        for (Location blockLoc : segment.footprint()) {
            Location normalized = toBlockLocation(blockLoc);
            if (currentBlocks.contains(normalized)) {
                continue;
            }
            int forward = projectForwardBlock(normalized);
            int lateralDelta = Math.abs(projectLateralBlock(normalized) - centerLateral);
            // The first missing position always wins, and later ones replace it only when strictly
            // closer.
            if (best == null
                    || forward < bestForward
                    || (forward == bestForward && lateralDelta < bestLateralDelta)) {
                best = normalized;
                bestForward = forward;
                bestLateralDelta = lateralDelta;
            }
        }
        return best;
    }

    /**
     * Keeps width, gap, lane and Y but makes the finish a single row at the candidate's start.
     */
    private SegmentCandidate truncateToFinishSegment(SegmentCandidate candidate) {
        return new SegmentCandidate(
                candidate.width(),
                candidate.gap(),
                1,
                candidate.lateralCenter(),
                candidate.y(),
                candidate.startForward(),
                candidate.startForward());
    }

    /**
     * EASY and MEDIUM use a single roll. HARD rolls up to 12 times and takes the first playable
     * one. If none is playable it runs the ordered fallback search, and last the lowest-load roll.
     */
    private SegmentCandidate nextSegmentCandidate(Difficulty difficulty) {
        int previousCenter = currentLateralCenter;
        int previousY = currentSegmentY;
        int previousWidth = currentSegmentWidth;

        // Non-hard segments are never checked for playability.
        if (difficulty != Difficulty.HARD) {
            return rollSegmentCandidate(difficulty, previousCenter, previousY);
        }

        SegmentCandidate safest = null;
        double safestLoad = Double.MAX_VALUE;
        // The lowest-load roll is remembered in case no candidate passes.
        for (int attempt = 0; attempt < SEGMENT_GENERATION_ATTEMPTS; attempt++) {
            SegmentCandidate candidate = rollSegmentCandidate(difficulty, previousCenter, previousY);
            if (isPlayableHardTransition(previousWidth, previousCenter, previousY, candidate)) {
                return candidate;
            }
            double load = hardJumpLoad(previousWidth, previousCenter, previousY, candidate);
            if (safest == null || load < safestLoad) {
                safest = candidate;
                safestLoad = load;
            }
        }

        // Deterministic search over fixed gap, width, length, shift and rise choices.
        SegmentCandidate fallback = buildFallbackHardCandidate(previousWidth, previousCenter, previousY);
        if (fallback != null) {
            return fallback;
        }

        // Reached only when no roll and no fallback fit the limits, for example when terrain
        // forces every option too high.
        plugin.getLogger().warning("SkyDash could not find a fully validated hard segment; using the safest rolled candidate.");
        return safest == null ? rollSegmentCandidate(difficulty, previousCenter, previousY) : safest;
    }

    /**
     * Random width, gap and length come from the difficulty's ranges. The lane moves 1 to 3 blocks
     * left or right, clamped to ±24, and Y moves by the difficulty's delta, then is lifted for
     * terrain clearance.
     */
    private SegmentCandidate rollSegmentCandidate(Difficulty difficulty, int previousCenter, int previousY) {
        int width = randomInRange(
                difficulty.widthMin(segmentWidthMin, segmentWidthMax),
                difficulty.widthMax(segmentWidthMin, segmentWidthMax));
        int gap = randomInRange(
                difficulty.gapMin(gapMin, gapMax),
                difficulty.gapMax(gapMin, gapMax));
        int length = randomInRange(difficulty.lengthMin(), difficulty.lengthMax());

        // With the platform half size of 2, the magnitude is 1 to 3 and never 0, so every rolled
        // segment moves sideways.
        int lateralShift = randomShift(START_PLATFORM_HALF_SIZE - 1, START_PLATFORM_HALF_SIZE + 1);
        int lateralCenter = clamp(previousCenter + lateralShift, -24, 24);
        // The vertical change is drawn independently of width and gap.
        int verticalDelta = difficulty.verticalDelta(random);

        // The gap counts empty rows. For example, furthestForward 2, gap 2 and length 3 give rows
        // 5 to 7 and leave rows 3 and 4 empty.
        int segmentStartForward = furthestForward + gap + 1;
        int segmentEndForward = segmentStartForward + length - 1;
        // Y stays within 6 below and 24 above platformY before terrain clearance is applied.
        int targetSegmentY = clamp(previousY + verticalDelta, platformY - 6, platformY + 24);
        int minimumSegmentY = minimumStructureY(segmentStartForward, segmentEndForward,
                lateralCenter - leftSpan(width), lateralCenter + rightSpan(width));
        // Terrain clearance may lift Y above the clamp, which can make a hard candidate fail the
        // rise check.
        int segmentY = Math.max(targetSegmentY, minimumSegmentY);
        return new SegmentCandidate(width, gap, length, lateralCenter, segmentY, segmentStartForward, segmentEndForward);
    }

    /**
     * Tries candidates in a fixed order of preference and returns the first that passes
     * isPlayableHardTransition, or null when none does.
     */
    private SegmentCandidate buildFallbackHardCandidate(int previousWidth, int previousCenter, int previousY) {
        int[] gaps = new int[] { 3, 2, 1 };
        int[] widths = new int[] { 3, 4, 2 };
        int[] lengths = new int[] { 2, 1 };
        int[] shifts = new int[] { 0, 1, -1, 2, -2 };
        int[] rises = new int[] { 0, 1, -1 };

        // Gaps are tried largest first, then widths 3, 4, 2 and shorter lengths. Straight lanes
        // and flat rises come before sideways moves and drops.
        for (int gap : gaps) {
            for (int width : widths) {
                // Widths above the configured maximum are skipped. If it is below 2, every width
                // is skipped and the search returns null.
                if (width > segmentWidthMax) {
                    continue;
                }
                for (int length : lengths) {
                    for (int shift : shifts) {
                        int lateralCenter = clamp(previousCenter + shift, -24, 24);
                        int startForward = furthestForward + gap + 1;
                        int endForward = startForward + length - 1;
                        for (int rise : rises) {
                            int targetY = clamp(previousY + rise, platformY - 6, platformY + 24);
                            int minimumSegmentY = minimumStructureY(startForward, endForward,
                                    lateralCenter - leftSpan(width), lateralCenter + rightSpan(width));
                            SegmentCandidate candidate = new SegmentCandidate(
                                    width,
                                    gap,
                                    length,
                                    lateralCenter,
                                    Math.max(targetY, minimumSegmentY),
                                    startForward,
                                    endForward);
                            // Terrain clearance can raise Y above the rise limit, so even the flat
                            // option may fail.
                            if (isPlayableHardTransition(previousWidth, previousCenter, previousY, candidate)) {
                                return candidate;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Playable means a rise of at most 1 block and a jump load of at most 4.0.
     */
    private boolean isPlayableHardTransition(int previousWidth, int previousCenter, int previousY, SegmentCandidate candidate) {
        if (candidate == null) {
            return false;
        }
        int rise = candidate.y() - previousY;
        if (rise > MAX_PLAYABLE_HARD_RISE) {
            return false;
        }
        return hardJumpLoad(previousWidth, previousCenter, previousY, candidate) <= MAX_HARD_JUMP_LOAD;
    }

    /**
     * Load is the gap, plus 0.5 per block of rise and per block of edge-to-edge sideways distance,
     * plus 0.25 for each end that is 2 or fewer wide, minus up to 0.5 for a drop. For example, gap
     * 3, rise 1, shift 1 and width 3 give 4.0, which passes. Gap 4 onto width 2 gives 4.25, which
     * fails.
     */
    private double hardJumpLoad(int previousWidth, int previousCenter, int previousY, SegmentCandidate candidate) {
        int rise = candidate.y() - previousY;
        int lateralShift = minimumLateralShift(previousCenter, previousWidth, candidate.lateralCenter(), candidate.width());
        double load = candidate.gap();
        load += 0.5D * Math.max(0, rise);
        load += 0.5D * lateralShift;
        if (previousWidth <= 2) {
            load += 0.25D;
        }
        if (candidate.width() <= 2) {
            load += 0.25D;
        }
        if (rise < 0) {
            load -= Math.min(0.5D, 0.25D * -rise);
        }
        return load;
    }

    /**
     * Distance between the two segments' lateral extents, 0 when they overlap. For example, centre
     * 0 width 3 spans -1..1 and centre 4 width 3 spans 3..5, giving 2.
     */
    private int minimumLateralShift(int previousCenter, int previousWidth, int nextCenter, int nextWidth) {
        int previousMin = previousCenter - leftSpan(previousWidth);
        int previousMax = previousCenter + rightSpan(previousWidth);
        int nextMin = nextCenter - leftSpan(nextWidth);
        int nextMax = nextCenter + rightSpan(nextWidth);

        if (previousMax < nextMin) {
            return nextMin - previousMax;
        }
        if (nextMax < previousMin) {
            return previousMin - nextMax;
        }
        return 0;
    }

    /**
     * Removes segments from the oldest onwards while each ends more than cleanupBehindDistance
     * behind the player. It stops at the first segment that is still close or that holds the last
     * reached checkpoint, so later segments are never removed out of order.
     */
    private boolean cleanupOldSegments(int playerForward) {
        boolean removedAny = false;
        while (!segments.isEmpty()) {
            Segment first = segments.getFirst();
            // Keeping the checkpoint segment keeps the respawn floor in place.
            if (lastCheckpointIndex > 0 && first.index() == lastCheckpointIndex) {
                break;
            }

            int segmentEnd = segmentFurthestForward(first);
            // Example: player at 60 with a distance of 30 removes a segment ending at 25 (35
            // behind) but keeps one ending at 30 (exactly 30 behind).
            if ((playerForward - segmentEnd) <= cleanupBehindDistance) {
                break;
            }

            removeSegment(first);
            segments.removeFirst();
            removedAny = true;
        }
        return removedAny;
    }

    /**
     * Turns each current block to air and drops its checkpoint entries. Iterating a copy keeps the
     * list unchanged while blocks are cleared.
     */
    private void removeSegment(Segment segment) {
        for (Location blockLoc : new ArrayList<>(segment.blocks())) {
            clearTrackedBlock(blockLoc);
        }
        // Removes every checkpoint position tagged with this segment's index, the finish row
        // included.
        checkpointBlocks.entrySet().removeIf(entry -> entry.getValue() == segment.index());
    }

    /**
     * Uses the blocks still present, so after a collapse of its last row a segment's end moves
     * back.
     */
    private int segmentFurthestForward(Segment segment) {
        int max = projectForwardBlock(segment.startLocation());
        for (Location blockLoc : segment.blocks()) {
            max = Math.max(max, projectForwardBlock(blockLoc));
        }
        return max;
    }

    private int segmentStartForward(Segment segment) {
        return projectForwardBlock(segment.startLocation());
    }

    /**
     * Triggers on the block under the player's feet, only for a higher checkpoint index than
     * before, and only while that block still has its checkpoint material.
     */
    private void checkCheckpointStep(Player player, Location to) {
        // One block below the feet position is the block being stood on.
        Location standingOn = toBlockLocation(to.clone().subtract(0.0D, 1.0D, 0.0D));
        Integer checkpointIndex = checkpointBlocks.get(standingOn);
        // Gold from bridges or gap assist is not in checkpointBlocks, so it never counts as a
        // checkpoint.
        if (checkpointIndex == null || checkpointIndex <= lastCheckpointIndex) {
            return;
        }
        // A checkpoint block overwritten by something else no longer counts.
        if (!isActiveCheckpointBlock(standingOn, checkpointIndex)) {
            return;
        }

        lastCheckpointIndex = checkpointIndex;
        // The checkpoint count is the segment index divided by checkpointEvery, at least 1. For
        // example, index 15 with every 5 gives 3, and the finish at 40 gives 8.
        checkpointsReached = Math.max(checkpointsReached, Math.max(1, checkpointIndex / Math.max(1, checkpointEvery)));
        lastCheckpoint = new Location(
                world,
                standingOn.getBlockX() + 0.5D,
                standingOn.getBlockY() + 1.0D,
                standingOn.getBlockZ() + 0.5D,
                player.getLocation().getYaw(),
                0.0F);

        player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0F, 1.4F);
        world.spawnParticle(Particle.HAPPY_VILLAGER, lastCheckpoint, 10, 0.4D, 0.25D, 0.4D, 0.0D);
        world.spawnParticle(Particle.HEART, lastCheckpoint, 3, 0.3D, 0.2D, 0.3D, 0.0D);
        overlayState.recordSystem("Sky Dash checkpoint " + checkpointsReached + "/" + checkpointTarget + " reached");
        plugin.refreshOverlayState();

        // Reaching the target count wins. With the default settings that happens only on the
        // diamond finish row.
        if (checkpointsReached >= checkpointTarget) {
            finishRound(true, "reached checkpoint " + checkpointTarget);
        }
    }

    /**
     * The finish index must be diamond; every other checkpoint must be gold.
     */
    private boolean isActiveCheckpointBlock(Location blockLoc, int checkpointIndex) {
        Material type = world.getBlockAt(blockLoc).getType();
        if (checkpointIndex == finalCheckpointSegmentIndex()) {
            return type == FINAL_PLATFORM_MATERIAL;
        }
        return type == Material.GOLD_BLOCK;
    }

    /**
     * respawning is shown for 10 ticks, the same as the half-second of blindness.
     */
    private void teleportToCheckpoint(Player player) {
        Location checkpoint = resolveCheckpointLocation();
        // Set before teleporting; scheduleRespawnStatusClear clears it 10 ticks later.
        respawning = true;
        player.teleport(checkpoint);
        player.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        player.setFallDistance(0.0F);
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0F, 1.0F);
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 10, 0, false, true, true));
        updateDistance(checkpoint);
        scheduleRespawnStatusClear(10L);
        plugin.refreshOverlayState();
    }

    private boolean sendStreamerToCheckpoint() {
        return sendStreamerTo(resolveCheckpointLocation());
    }

    /**
     * Rebuilds the whole course and resets checkpoint progress before teleporting; maxDistance is
     * kept.
     */
    private boolean sendStreamerToStart() {
        Player streamer = getStreamerPlayer();
        Location start = resolveStartLocation();
        if (streamer == null || start == null) {
            return false;
        }

        // Runs before the counters reset and the teleport, so the player lands on the newly built
        // platform.
        resetCourseToStart();
        checkpointsReached = 0;
        lastCheckpointIndex = 0;
        lastCheckpoint = start.clone();
        return sendStreamerTo(start);
    }

    /**
     * Cancels barriers, restores every placed block, rebuilds the start platform and then
     * generates every segment up to the finish at once, instead of five at a time.
     */
    private void resetCourseToStart() {
        // Cancelled first, so no removal task fires on a position that is being rebuilt.
        for (BukkitTask task : new HashSet<>(barrierRemovalTasks)) {
            task.cancel();
        }
        barrierRemovalTasks.clear();
        // Also empties originalBlocks, so the rebuild records the restored blocks again as its
        // originals.
        clearPlacedBlocks();
        checkpointBlocks.clear();
        segments.clear();

        currentDistance = 0;
        totalSegmentsGenerated = 0;
        currentSegmentY = platformY;
        currentLateralCenter = 0;
        currentSegmentWidth = START_PLATFORM_HALF_SIZE * 2 + 1;
        furthestForward = START_PLATFORM_HALF_SIZE;
        nextSegmentIndex = 0;
        buildStartingPlatform();
        // Difficulty follows furthestForward again, so the rebuilt course ramps from easy to hard
        // along its length.
        generateSegments(finalCheckpointSegmentIndex(), null);
    }

    /**
     * The yaw is turned to the forward direction and the pitch levelled. Momentum and fall
     * distance are cleared, and distance updates to the destination.
     */
    private boolean sendStreamerTo(Location destination) {
        Player streamer = getStreamerPlayer();
        if (streamer == null || destination == null) {
            return false;
        }

        Location resolved = destination.clone();
        resolved.setYaw(yawForFace(forwardFace));
        resolved.setPitch(0.0F);
        streamer.teleport(resolved);
        streamer.setVelocity(new Vector(0.0D, 0.0D, 0.0D));
        streamer.setFallDistance(0.0F);
        streamer.playSound(streamer.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0F, 1.0F);
        updateDistance(resolved);
        return true;
    }

    /**
     * Replaces any pending clear, so only the latest teleport's timer clears respawning; the delay
     * is at least 1 tick.
     */
    private void scheduleRespawnStatusClear(long ticks) {
        if (respawnStatusTask != null) {
            respawnStatusTask.cancel();
        }
        respawnStatusTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            respawning = false;
            respawnStatusTask = null;
            plugin.refreshOverlayState();
        }, Math.max(1L, ticks));
    }

    /**
     * Stacks the boost level onto the player's speed for boostDurationTicks.
     */
    private void applySpeedBoost() {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }
        stackPotionEffectTicks(streamer, PotionEffectType.SPEED, boostDurationTicks, boostSpeedLevel);
    }

    /**
     * Nausea stacks with any existing nausea of amplifier 0.
     */
    private void applyEarthquake() {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }
        stackPotionEffectTicks(streamer, PotionEffectType.NAUSEA, earthquakeNauseaTicks, 0);
    }

    /**
     * Puts a barrier on top of a random solid block of the next segment ahead, and schedules its
     * removal after barrierDurationTicks.
     */
    private boolean placeBarrierInNextSegment() {
        Segment target = findNextSegmentAhead();
        if (target == null) {
            return false;
        }

        List<Location> candidates = new ArrayList<>();
        for (Location blockLoc : target.blocks()) {
            // Only blocks that are not plain air are candidates, so collapsed positions are
            // skipped.
            if (world.getBlockAt(blockLoc).getType() != Material.AIR) {
                candidates.add(blockLoc);
            }
        }
        if (candidates.isEmpty()) {
            return false;
        }

        Location base = candidates.get(random.nextInt(candidates.size()));
        // The barrier goes one block above the floor, in the space a player walks through.
        Location barrierLoc = toBlockLocation(base.clone().add(0.0D, 1.0D, 0.0D));
        setTrackedType(barrierLoc, Material.BARRIER);

        // The one-element array lets the task remove its own handle from the set once it runs.
        BukkitTask[] holder = new BukkitTask[1];
        holder[0] = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            barrierRemovalTasks.remove(holder[0]);
            clearTrackedBlock(barrierLoc);
        }, barrierDurationTicks);
        barrierRemovalTasks.add(holder[0]);
        return true;
    }

    /**
     * Returns the first segment starting past the player, or the last segment when all start at or
     * behind them.
     */
    private Segment findNextSegmentAhead() {
        Player streamer = getStreamerPlayer();
        int playerForward = streamer == null ? currentDistance : Math.max(0, projectForwardDistance(streamer.getLocation()));
        for (Segment segment : segments) {
            if (segmentStartForward(segment) > playerForward) {
                return segment;
            }
        }
        // Null only when no segments exist.
        return segments.isEmpty() ? null : segments.getLast();
    }

    /**
     * Removes removeCount random non-checkpoint blocks from at least segmentsAheadCount segments
     * ahead.
     */
    private int collapseFromAheadSegmentsByCount(int segmentsAheadCount, int removeCount) {
        List<Segment> targets = collectSegmentsAheadForCollapse(segmentsAheadCount, removeCount);
        if (targets.isEmpty()) {
            return 0;
        }
        return collapseRandomBlocks(targets, Math.max(1, removeCount));
    }

    /**
     * Removes a percentage of the blocks in the next segments ahead, rounded up, at least 1. For
     * example, 36 blocks at 35 percent gives ceil(12.6) = 13.
     */
    private int collapseFromAheadSegments(int segmentsAheadCount, int removePct) {
        List<Segment> targets = collectSegmentsAhead(segmentsAheadCount);
        if (targets.isEmpty()) {
            return 0;
        }

        int totalBlocks = 0;
        for (Segment segment : targets) {
            totalBlocks += segment.blocks().size();
        }
        if (totalBlocks <= 0) {
            return 0;
        }

        // Checkpoint blocks count toward the total but are never removed.
        int removeCount = Math.max(1, (int) Math.ceil(totalBlocks * (Math.max(1, Math.min(100, removePct)) / 100.0D)));
        return collapseRandomBlocks(targets, removeCount);
    }

    /**
     * Takes up to count segments that start past the player, in course order.
     */
    private List<Segment> collectSegmentsAhead(int count) {
        int limit = Math.max(1, count);
        Player streamer = getStreamerPlayer();
        int playerForward = streamer == null ? currentDistance : Math.max(0, projectForwardDistance(streamer.getLocation()));
        List<Segment> result = new ArrayList<>();
        for (Segment segment : segments) {
            if (segmentStartForward(segment) <= playerForward) {
                continue;
            }
            result.add(segment);
            if (result.size() >= limit) {
                break;
            }
        }
        return result;
    }

    /**
     * Adds segments ahead of the player that have removable blocks until both the segment goal and
     * the block goal are met. It returns fewer when the course ends first.
     */
    private List<Segment> collectSegmentsAheadForCollapse(int minimumSegments, int minimumBlocks) {
        int segmentGoal = Math.max(1, minimumSegments);
        int blockGoal = Math.max(1, minimumBlocks);
        Player streamer = getStreamerPlayer();
        int playerForward = streamer == null ? currentDistance : Math.max(0, projectForwardDistance(streamer.getLocation()));
        List<Segment> result = new ArrayList<>();
        int removableBlocks = 0;

        for (Segment segment : segments) {
            if (segmentStartForward(segment) <= playerForward) {
                continue;
            }
            int segmentRemovableBlocks = removableBlockCount(segment);
            if (segmentRemovableBlocks <= 0) {
                continue;
            }

            result.add(segment);
            removableBlocks += segmentRemovableBlocks;
            // For example, with goals 2 and 2, two segments of 6 removable blocks each stop the
            // search.
            if (result.size() >= segmentGoal && removableBlocks >= blockGoal) {
                break;
            }
        }
        return result;
    }

    /**
     * Counts blocks not registered as checkpoints. The finish segment's blocks are all
     * checkpoints, so it counts 0.
     */
    private int removableBlockCount(Segment segment) {
        int count = 0;
        for (Location blockLoc : segment.blocks()) {
            if (checkpointBlocks.containsKey(toBlockLocation(blockLoc))) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Pools the non-checkpoint blocks of the targets, shuffles them, and clears the first
     * requested number, or all of them if fewer.
     */
    private int collapseRandomBlocks(List<Segment> targets, int requestedCount) {
        Set<Location> unique = new HashSet<>();
        for (Segment segment : targets) {
            for (Location blockLoc : segment.blocks()) {
                if (checkpointBlocks.containsKey(toBlockLocation(blockLoc))) {
                    continue;
                }
                unique.add(blockLoc);
            }
        }
        if (unique.isEmpty()) {
            return 0;
        }

        List<Location> candidates = new ArrayList<>(unique);
        Collections.shuffle(candidates, random);
        // The count is at least 1 and never more than the pool.
        int removeCount = Math.min(Math.max(1, requestedCount), candidates.size());
        Set<Location> removed = new HashSet<>();

        for (int i = 0; i < removeCount; i++) {
            Location loc = candidates.get(i);
            removed.add(loc);
            clearTrackedBlock(loc);
        }

        // Removed positions leave the block lists but stay in the footprints, so
        // repairCollapsedPathAhead can restore them.
        for (Segment segment : targets) {
            segment.blocks().removeIf(removed::contains);
        }
        return removed.size();
    }

    /**
     * Forward times the forward vector plus lateral times the right vector. For example, facing
     * north, forward 5 and lateral 2 give x = centerX + 2 and z = centerZ - 5.
     */
    private Location relativeBlockLocation(int forward, int lateral, int y) {
        int x = centerX + forward * forwardX + lateral * rightX;
        int z = centerZ + forward * forwardZ + lateral * rightZ;
        return new Location(world, x, y, z);
    }

    /**
     * At least 20 above floorY and above the highest block of each column of the 5x5 platform.
     */
    private int minimumStartPlatformY() {
        int requiredY = floorY + MIN_GROUND_CLEARANCE_BLOCKS;
        for (int dx = -START_PLATFORM_HALF_SIZE; dx <= START_PLATFORM_HALF_SIZE; dx++) {
            for (int dz = -START_PLATFORM_HALF_SIZE; dz <= START_PLATFORM_HALF_SIZE; dz++) {
                requiredY = Math.max(requiredY,
                        world.getHighestBlockYAt(centerX + dx, centerZ + dz) + MIN_GROUND_CLEARANCE_BLOCKS);
            }
        }
        return requiredY;
    }

    /**
     * Extends the start check over the whole corridor the course could use, so the platform Y
     * clears terrain along the entire route.
     */
    private int minimumCoursePlatformY() {
        int requiredY = minimumStartPlatformY();
        int scanForward = courseTerrainScanForwardDistance();
        for (int forward = 0; forward <= scanForward; forward++) {
            for (int lateral = -COURSE_TERRAIN_SCAN_LATERAL; lateral <= COURSE_TERRAIN_SCAN_LATERAL; lateral++) {
                Location footprint = relativeBlockLocation(forward, lateral, 0);
                requiredY = Math.max(requiredY,
                        world.getHighestBlockYAt(footprint.getBlockX(), footprint.getBlockZ()) + MIN_GROUND_CLEARANCE_BLOCKS);
            }
        }
        return requiredY;
    }

    /**
     * The longest possible course is finish index times the hard gap max plus hard length max,
     * plus a 40-block buffer, with a floor of 80. With the default settings that is 40 * (4 + 2) +
     * 40 = 280.
     */
    private int courseTerrainScanForwardDistance() {
        int victorySegments = finalCheckpointSegmentIndex();
        int maxForwardPerSegment = Difficulty.HARD.gapMax(gapMin, gapMax) + Difficulty.HARD.lengthMax();
        return Math.max(80, victorySegments * Math.max(1, maxForwardPerSegment) + COURSE_TERRAIN_SCAN_BUFFER);
    }

    /**
     * The finish segment's index, checkpointTarget times checkpointEvery, at least 1.
     */
    private int finalCheckpointSegmentIndex() {
        return Math.max(1, checkpointTarget * checkpointEvery);
    }

    /**
     * Lowest allowed Y for a segment covering the given forward and lateral ranges: 20 above
     * floorY or above the highest terrain under any of its columns.
     */
    private int minimumStructureY(int startForward, int endForward, int minLateral, int maxLateral) {
        int requiredY = floorY + MIN_GROUND_CLEARANCE_BLOCKS;
        for (int forward = startForward; forward <= endForward; forward++) {
            for (int lateral = minLateral; lateral <= maxLateral; lateral++) {
                Location footprint = relativeBlockLocation(forward, lateral, 0);
                requiredY = Math.max(requiredY,
                        world.getHighestBlockYAt(footprint.getBlockX(), footprint.getBlockZ()) + MIN_GROUND_CLEARANCE_BLOCKS);
            }
        }
        return requiredY;
    }

    /**
     * Half the width rounded down; the right span takes what remains, so left + 1 + right always
     * equals width. Width 5 gives 2 and 2, width 4 gives 2 and 1.
     */
    private int leftSpan(int width) {
        return Math.max(0, width / 2);
    }

    private int rightSpan(int width) {
        return Math.max(0, width - leftSpan(width) - 1);
    }

    /**
     * Resolves the bridge endpoints and may build every remaining segment first. It returns null
     * when the approach block is missing or not ahead of the start.
     */
    private BridgeTarget resolveSkyBridgeTarget() {
        Location startBlock = resolveSkyBridgeStartBlock();
        if (startBlock == null) {
            return null;
        }

        // Needed because the approach segment may not exist yet; this can generate many segments
        // in one call.
        if (!ensureFinalCheckpointGenerated()) {
            return null;
        }
        Location finishBlock = resolveCheckpointAnchorBlock(finalCheckpointSegmentIndex());
        if (finishBlock == null) {
            return null;
        }
        // The bridge ends on the approach segment, not on the finish row, so the player still
        // makes the last jump.
        Location endBlock = resolveFinalApproachBlock(finishBlock);
        if (endBlock == null || projectForwardBlock(endBlock) <= projectForwardBlock(startBlock)) {
            return null;
        }
        return new BridgeTarget(startBlock, endBlock);
    }

    /**
     * The block under the saved checkpoint, or the platform centre.
     */
    private Location resolveSkyBridgeStartBlock() {
        Location checkpoint = resolveCheckpointLocation();
        if (checkpoint != null) {
            return toBlockLocation(checkpoint.clone().subtract(0.0D, 1.0D, 0.0D));
        }
        return toBlockLocation(new Location(world, centerX + 0.5D, platformY, centerZ + 0.5D));
    }

    /**
     * Walks the segments in order, treating those at or behind the player as the previous one. For
     * each segment ahead it describes the empty rows between the previous segment's end and its
     * start. For example, a previous segment ending at 12 and the next starting at 15 gives rows
     * 13 and 14.
     */
    private List<GapAssistTarget> resolveGapAssistTargets() {
        Player streamer = getStreamerPlayer();
        int playerForward = streamer == null ? currentDistance : Math.max(0, projectForwardDistance(streamer.getLocation()));
        Segment previous = null;
        List<GapAssistTarget> targets = new ArrayList<>();

        for (Segment segment : segments) {
            if (segmentStartForward(segment) <= playerForward) {
                previous = segment;
                continue;
            }

            // With no segment behind the player, the gap starts just past the start platform.
            int startForward = previous == null
                    ? START_PLATFORM_HALF_SIZE + 1
                    : segmentFurthestForward(previous) + 1;
            int endForward = segmentStartForward(segment) - 1;
            if (endForward >= startForward) {
                // Lanes and heights come from the segments' start blocks, or from lane 0 and
                // platformY at the platform.
                int startLateral = previous == null ? 0 : projectLateralBlock(previous.startLocation());
                int endLateral = projectLateralBlock(segment.startLocation());
                int startY = previous == null ? platformY : previous.startLocation().getBlockY();
                int endY = segment.startLocation().getBlockY();
                targets.add(new GapAssistTarget(startForward, endForward, startLateral, endLateral, startY, endY));
            }
            previous = segment;
        }
        return targets;
    }

    /**
     * Builds every missing segment up to the finish at once; returns whether the finish now
     * exists.
     */
    private boolean ensureFinalCheckpointGenerated() {
        if (nextSegmentIndex >= finalCheckpointSegmentIndex()) {
            return true;
        }
        // generateSegments stops at the finish, so the count here is exact.
        generateSegments(finalCheckpointSegmentIndex() - nextSegmentIndex, null);
        return nextSegmentIndex >= finalCheckpointSegmentIndex();
    }

    /**
     * The segment's start block when the segment is still listed, otherwise any checkpoint
     * position with that index.
     */
    private Location resolveCheckpointAnchorBlock(int checkpointIndex) {
        Segment checkpointSegment = findSegmentByIndex(checkpointIndex);
        if (checkpointSegment != null) {
            return toBlockLocation(checkpointSegment.startLocation());
        }

        // HashMap order is unspecified, so for the finish row any of its blocks may be returned.
        for (Map.Entry<Location, Integer> entry : checkpointBlocks.entrySet()) {
            if (entry.getValue() != null && entry.getValue() == checkpointIndex) {
                return toBlockLocation(entry.getKey());
            }
        }
        return null;
    }

    private Segment findSegmentByIndex(int segmentIndex) {
        for (Segment segment : segments) {
            if (segment.index() == segmentIndex) {
                return segment;
            }
        }
        return null;
    }

    /**
     * Scans every block of every segment, so the cost grows with the course length.
     */
    private Segment findSegmentContainingBlock(Location block) {
        Location normalized = toBlockLocation(block);
        for (Segment segment : segments) {
            for (Location blockLoc : segment.blocks()) {
                if (normalized.equals(toBlockLocation(blockLoc))) {
                    return segment;
                }
            }
        }
        return null;
    }

    /**
     * The furthest-forward block of the segment just before the finish, with ties broken by
     * lateral closeness to the finish block.
     */
    private Location resolveFinalApproachBlock(Location finishBlock) {
        int approachSegmentIndex = finalCheckpointSegmentIndex() - 1;
        if (approachSegmentIndex < 1) {
            return null;
        }

        Segment approachSegment = findSegmentByIndex(approachSegmentIndex);
        if (approachSegment == null) {
            return null;
        }

        int finishLateral = projectLateralBlock(finishBlock);
        Location best = null;
        int bestForward = Integer.MIN_VALUE;
        int bestLateralDelta = Integer.MAX_VALUE;

        // The block list is used, so collapsed positions are skipped.
        for (Location blockLoc : approachSegment.blocks()) {
            int forward = projectForwardBlock(blockLoc);
            int lateralDelta = Math.abs(projectLateralBlock(blockLoc) - finishLateral);
            if (best == null
                    || forward > bestForward
                    || (forward == bestForward && lateralDelta < bestLateralDelta)) {
                best = toBlockLocation(blockLoc);
                bestForward = forward;
                bestLateralDelta = lateralDelta;
            }
        }
        return best;
    }

    /**
     * Rounds half up. For example, 0 to 3 at progress 0.5 gives 1.5, which becomes 2.
     */
    private int interpolateInt(int start, int end, double progress) {
        return (int) Math.round(start + (end - start) * progress);
    }

    /**
     * Sets the forward vector from the cardinal face and the right vector as that face turned
     * clockwise seen from above. Facing north, right is east (1, 0); facing east, right is south
     * (0, 1).
     */
    private void configureAxes(BlockFace face) {
        BlockFace cardinal = cardinalFace(face);
        forwardFace = cardinal;
        forwardX = cardinal.getModX();
        forwardZ = cardinal.getModZ();

        // Each case is the forward vector rotated a quarter turn clockwise.
        switch (cardinal) {
            case NORTH -> {
                rightX = 1;
                rightZ = 0;
            }
            case SOUTH -> {
                rightX = -1;
                rightZ = 0;
            }
            case EAST -> {
                rightX = 0;
                rightZ = 1;
            }
            case WEST -> {
                rightX = 0;
                rightZ = -1;
            }
            default -> {
                rightX = 1;
                rightZ = 0;
            }
        }
    }

    /**
     * Uses the given player's facing, then the facing of the player nearest the anchor, then
     * north.
     */
    private BlockFace resolveForwardFace(Player reference, Location anchor) {
        if (reference != null) {
            return cardinalFace(reference.getFacing());
        }

        Location referenceAnchor = anchor != null ? anchor : spawnLocation;
        if (referenceAnchor == null && world != null) {
            referenceAnchor = new Location(world, centerX + 0.5D, floorY + 1.0D, centerZ + 0.5D);
        }
        Player nearest = findNearestPlayer(world, referenceAnchor);
        if (nearest != null) {
            return cardinalFace(nearest.getFacing());
        }
        return BlockFace.NORTH;
    }

    /**
     * Snaps the sixteen compass faces to four: northeast and northwest become north, southeast and
     * southwest become south. Up, down and self become north.
     */
    private BlockFace cardinalFace(BlockFace face) {
        if (face == null) {
            return BlockFace.NORTH;
        }

        return switch (face) {
            case NORTH, NORTH_NORTH_EAST, NORTH_NORTH_WEST, NORTH_EAST, NORTH_WEST -> BlockFace.NORTH;
            case SOUTH, SOUTH_SOUTH_EAST, SOUTH_SOUTH_WEST, SOUTH_EAST, SOUTH_WEST -> BlockFace.SOUTH;
            case EAST, EAST_NORTH_EAST, EAST_SOUTH_EAST -> BlockFace.EAST;
            case WEST, WEST_NORTH_WEST, WEST_SOUTH_WEST -> BlockFace.WEST;
            default -> BlockFace.NORTH;
        };
    }

    /**
     * Minecraft yaw: 0 faces south, 90 west, 180 north and -90 east.
     */
    private float yawForFace(BlockFace face) {
        return switch (cardinalFace(face)) {
            case NORTH -> 180.0F;
            case SOUTH -> 0.0F;
            case EAST -> -90.0F;
            case WEST -> 90.0F;
            default -> 180.0F;
        };
    }

    /**
     * Records the original once, sets the material without physics updates, and marks the position
     * as placed.
     */
    private void setTrackedType(Location location, Material material) {
        if (world == null || location == null) {
            return;
        }

        Location blockLoc = toBlockLocation(location);
        Block block = world.getBlockAt(blockLoc);
        // Only the data seen the first time this position was touched is kept.
        // Overwriting an already placed block, such as gold over stone bricks or a bridge over a
        // segment, therefore still remembers the world's block from before the game.
        if (!originalBlocks.containsKey(blockLoc)) {
            originalBlocks.put(blockLoc, block.getBlockData().clone());
            // Container contents and sign text live in the tile state, so it is kept beside the
            // block data for restoring.
            if (block.getState() instanceof TileState tileState) {
                originalStates.put(blockLoc, tileState);
            }
        }
        // Skipped when the block already has this material, so no needless block update happens.
        if (block.getType() != material) {
            block.setType(material, false);
        }
        // Every tracked position goes in as a whole-block location, matching the lookups
        // elsewhere.
        placedBlocks.add(blockLoc);
    }

    /**
     * Sets the block to air without physics and forgets it as placed and as a checkpoint.
     */
    private void clearTrackedBlock(Location location) {
        if (world == null || location == null) {
            return;
        }
        Location blockLoc = toBlockLocation(location);
        Material type = world.getBlockAt(blockLoc).getType();
        if (type != Material.AIR && type != Material.CAVE_AIR && type != Material.VOID_AIR) {
            world.getBlockAt(blockLoc).setType(Material.AIR, false);
        }
        placedBlocks.remove(blockLoc);
        // A cleared checkpoint can no longer be triggered, even if something is placed there
        // later.
        checkpointBlocks.remove(blockLoc);
    }

    /**
     * Writes back the recorded block and tile state for every placed position, and turns positions
     * with no record into air.
     */
    private void clearPlacedBlocks() {
        if (world == null) {
            return;
        }
        for (Location location : new HashSet<>(placedBlocks)) {
            BlockData original = originalBlocks.get(location);
            // Restores through setBlockData without physics, so neighbours are not updated during
            // the rollback.
            if (original != null) {
                world.getBlockAt(location).setBlockData(original, false);
                BlockState savedState = originalStates.get(location);
                if (savedState != null) {
                    // Forced so the saved state applies even though the block was changed, without
                    // physics updates.
                    savedState.update(true, false);
                }
                continue;
            }
            Material type = world.getBlockAt(location).getType();
            if (type != Material.AIR && type != Material.CAVE_AIR && type != Material.VOID_AIR) {
                world.getBlockAt(location).setType(Material.AIR, false);
            }
        }
        // All three maps are emptied, so later placements record fresh originals.
        placedBlocks.clear();
        originalBlocks.clear();
        originalStates.clear();
    }

    /**
     * Broadcasts to every player and logs the same line to the overlay.
     */
    private void announceGift(String user, String action) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[SkyDash] " + ChatColor.AQUA + user + ChatColor.GRAY + " -> " + ChatColor.WHITE + action);
        overlayState.recordSystem("Sky Dash: " + user + " " + action);
    }

    /**
     * Ends the round once: the completed state guards against a second call, for example when a
     * checkpoint arrives on the same tick the timer runs out.
     */
    private void finishRound(boolean won, String reason) {
        if (completedState != null) {
            return;
        }

        // running drops at once, so the repeating tasks cancel themselves and the handlers ignore
        // further events.
        running = false;
        respawning = false;
        completedState = won ? "win" : "fail";

        // Entities are cleaned while the blocks still stand, because isInsidePlacedStructure
        // depends on placedBlocks.
        int removedHostiles = clearHostilesOnStructure();
        int movedAmbient = evacuateAmbientLivingFromStructure();
        int removedItems = clearLooseItemsOnStructure();

        if (won) {
            Bukkit.broadcastMessage(ChatColor.GREEN + "[SkyDash] Victory! Checkpoint " + checkpointsReached + "/" + checkpointTarget + ".");
            overlayState.recordSystem("Sky Dash won: " + reason + " (" + checkpointsReached + "/" + checkpointTarget + ")");
            if (world != null) {
                Location victoryCue = lastCheckpoint == null ? resolveCheckpointLocation() : lastCheckpoint;
                world.playSound(victoryCue, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.15F);
            }
            sendTitleToPlayers(ChatColor.GREEN + "Victory!",
                    ChatColor.YELLOW + "Checkpoint " + checkpointTarget + " reached",
                    Sound.ENTITY_PLAYER_LEVELUP,
                    1.0F,
                    1.0F);
        } else {
            Bukkit.broadcastMessage(ChatColor.RED + "[SkyDash] Failed: " + reason + " (checkpoint " + checkpointsReached + "/" + checkpointTarget + ").");
            overlayState.recordSystem("Sky Dash failed: " + reason + " (" + checkpointsReached + "/" + checkpointTarget + ")");
            sendTitleToPlayers(ChatColor.RED + "Defeat",
                    ChatColor.GRAY + "Checkpoint " + checkpointsReached + "/" + checkpointTarget,
                    Sound.ENTITY_WITHER_DEATH,
                    0.8F,
                    1.0F);
        }

        if (removedHostiles > 0) {
            overlayState.recordSystem("Sky Dash cleanup: removed " + removedHostiles + " hostile mobs");
        }
        if (movedAmbient > 0) {
            overlayState.recordSystem("Sky Dash cleanup: moved " + movedAmbient + " ambient entities");
        }
        if (removedItems > 0) {
            overlayState.recordSystem("Sky Dash cleanup: removed " + removedItems + " loose structure items");
        }

        plugin.refreshOverlayState();
        // A win waits 15 ticks so the titles and sounds play on the course; a loss stops after 1
        // tick.
        long stopDelayTicks = won ? VICTORY_STOP_DELAY_TICKS : 1L;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Stops the game only if this mode is still the active one, so a game started in
            // between is not ended.
            if (plugin.getGameManager().hasActiveGame()
                    && getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
                plugin.getGameManager().stopGame();
                plugin.refreshOverlayState();
            }
        }, stopDelayTicks);
    }

    /**
     * Sends the outcome title and sound to every online player, not only the active one.
     */
    private void sendTitleToPlayers(String title, String subtitle, Sound sound, float volume, float pitch) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Fades in over 5 ticks and out over 10; the stay time comes from
            // outcomeTitleStayTicks with 35 as its second argument.
            player.sendTitle(title, subtitle, 5, outcomeTitleStayTicks(title, 35), 10);
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    /**
     * Negative values show as 00:00. For example, 125 seconds shows as 02:05.
     */
    private String formatDuration(int totalSeconds) {
        int safe = Math.max(0, totalSeconds);
        int minutes = safe / 60;
        int seconds = safe % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Converts seconds to ticks with a minimum of 20. For example, 12 seconds gives 240 ticks.
     */
    private void stackPotionEffect(Player player, PotionEffectType type, int seconds, int amplifier) {
        stackPotionEffectTicks(player, type, Math.max(20, seconds * 20), amplifier);
    }

    /**
     * With the same amplifier the durations add. For example, 60 ticks left plus 100 gives 160.
     * With a different amplifier the stronger one is used for the new duration only.
     */
    private void stackPotionEffectTicks(Player player, PotionEffectType type, int durationTicks, int amplifier) {
        if (player == null || type == null || durationTicks <= 0) {
            return;
        }

        int resolvedAmplifier = amplifier;
        PotionEffect existing = player.getPotionEffect(type);
        // The amplifier compares against the requested level, not the resolved one.
        if (existing != null && existing.getAmplifier() == amplifier) {
            durationTicks += existing.getDuration();
        } else if (existing != null) {
            resolvedAmplifier = Math.max(amplifier, existing.getAmplifier());
        }
        // Passed with force set, so the new effect replaces the existing one.
        player.addPotionEffect(new PotionEffect(type, durationTicks, resolvedAmplifier, false, true, true), true);
    }

    /**
     * Removes monsters whose feet, head or standing block is a placed block, and returns how many
     * were removed.
     */
    private int clearHostilesOnStructure() {
        if (world == null) {
            return 0;
        }

        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Monster monster) || monster.isDead() || !monster.isValid()) {
                continue;
            }
            if (!isInsidePlacedStructure(monster.getLocation())) {
                continue;
            }
            monster.remove();
            removed++;
        }
        return removed;
    }

    /**
     * Teleports non-monster, non-player living entities off the course to near the safe exit, and
     * returns how many moved.
     */
    private int evacuateAmbientLivingFromStructure() {
        if (world == null) {
            return 0;
        }

        Location safeBase = resolveSafeExitLocation();
        int moved = 0;
        for (LivingEntity living : world.getLivingEntities()) {
            if (living instanceof Player || living instanceof Monster) {
                continue;
            }
            if (living.isDead() || !living.isValid() || !isInsidePlacedStructure(living.getLocation())) {
                continue;
            }
            // Each entity lands within 2 blocks of the exit on both axes, then is lifted to
            // breathable air.
            Location target = ensureBreathableLocation(safeBase.clone().add(random.nextInt(5) - 2, 0.0D, random.nextInt(5) - 2));
            living.teleport(target);
            living.setFallDistance(0.0F);
            moved++;
        }
        return moved;
    }

    /**
     * Removes dropped item entities on the course and returns the count.
     */
    private int clearLooseItemsOnStructure() {
        if (world == null) {
            return 0;
        }

        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Item item) || item.isDead() || !item.isValid()) {
                continue;
            }
            if (!isInsidePlacedStructure(item.getLocation())) {
                continue;
            }
            item.remove();
            removed++;
        }
        return removed;
    }

    private boolean isStreamer(Player player) {
        return streamerId != null && streamerId.equals(player.getUniqueId());
    }

    /**
     * Null when no player is chosen or the chosen player is offline.
     */
    private Player getStreamerPlayer() {
        if (streamerId == null) {
            return null;
        }
        Player player = Bukkit.getPlayer(streamerId);
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * Nearest online player in the given world by squared distance. It falls back to any online
     * player when none is in that world, and returns null only when nobody is online.
     */
    private Player findNearestPlayer(World targetWorld, Location anchor) {
        if (targetWorld == null || Bukkit.getOnlinePlayers().isEmpty()) {
            return null;
        }

        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getWorld().equals(targetWorld)) {
                continue;
            }
            // Without an anchor every distance is 0, so the first player in that world wins.
            double distance = anchor == null ? 0.0D : player.getLocation().distanceSquared(anchor);
            if (best == null || distance < bestDist) {
                best = player;
                bestDist = distance;
            }
        }

        // The fallback player may be in another world.
        if (best == null) {
            best = Bukkit.getOnlinePlayers().iterator().next();
        }
        return best;
    }

    private UUID pickStreamer(World targetWorld, Location anchor) {
        Player nearest = findNearestPlayer(targetWorld, anchor);
        return nearest == null ? null : nearest.getUniqueId();
    }

    /**
     * Falls back from the last checkpoint to the spawn, then to the platform centre. The yaw is
     * always reset to the forward direction and the pitch to level.
     */
    private Location resolveCheckpointLocation() {
        Location checkpoint = lastCheckpoint == null ? spawnLocation : lastCheckpoint;
        if (checkpoint == null) {
            return new Location(world, centerX + 0.5D, platformY + 1.0D, centerZ + 0.5D, yawForFace(forwardFace), 0.0F);
        }

        Location resolved = checkpoint.clone();
        resolved.setYaw(yawForFace(forwardFace));
        resolved.setPitch(0.0F);
        return resolved;
    }

    /**
     * The spawn point with the yaw reset to the forward direction, or the platform centre when no
     * spawn is set.
     */
    private Location resolveStartLocation() {
        if (spawnLocation == null) {
            return new Location(world, centerX + 0.5D, platformY + 1.0D, centerZ + 0.5D, yawForFace(forwardFace), 0.0F);
        }
        Location resolved = spawnLocation.clone();
        resolved.setYaw(yawForFace(forwardFace));
        resolved.setPitch(0.0F);
        return resolved;
    }

    /**
     * World from setup.arena.world, then setup.spawn.world, then the first loaded world. Centre
     * from arena.center, then spawn, then the world spawn.
     */
    private ArenaAnchor resolveAnchor() {
        String worldName = plugin.getConfig().getString("setup.arena.world", "");
        if (worldName.isBlank()) {
            worldName = plugin.getConfig().getString("setup.spawn.world", "");
        }

        World anchorWorld = worldName.isBlank() ? null : Bukkit.getWorld(worldName);
        // A configured world name that is not loaded also falls back to the first loaded world.
        if (anchorWorld == null && !Bukkit.getWorlds().isEmpty()) {
            anchorWorld = Bukkit.getWorlds().getFirst();
        }
        if (anchorWorld == null) {
            return null;
        }

        int defaultCenterX = anchorWorld.getSpawnLocation().getBlockX();
        int defaultCenterZ = anchorWorld.getSpawnLocation().getBlockZ();
        int defaultFloorY = anchorWorld.getSpawnLocation().getBlockY() - 1;

        int resolvedCenterX = plugin.getConfig().getInt("setup.arena.center.x",
                plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
        int resolvedCenterZ = plugin.getConfig().getInt("setup.arena.center.z",
                plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
        // floorY is one below the spawn Y. For example, spawn.y 65 gives floor 64, and with no
        // spawn.y the world spawn's Y minus 1 is used.
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y",
                plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);
        return new ArenaAnchor(anchorWorld, resolvedCenterX, resolvedCenterZ, resolvedFloorY);
    }

    /**
     * Drops fractions, yaw and pitch, so Locations compare and hash equal for the same block;
     * every set and map key goes through this.
     */
    private Location toBlockLocation(Location location) {
        return new Location(location.getWorld(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * Same feet, below and head test as isOnPlacedStructure, also returning false before a world
     * is set.
     */
    private boolean isInsidePlacedStructure(Location location) {
        if (location == null || location.getWorld() == null || world == null || !location.getWorld().equals(world)) {
            return false;
        }
        Location feet = toBlockLocation(location);
        Location below = toBlockLocation(location.clone().subtract(0.0D, 1.0D, 0.0D));
        Location head = toBlockLocation(location.clone().add(0.0D, 1.0D, 0.0D));
        return placedBlocks.contains(feet) || placedBlocks.contains(below) || placedBlocks.contains(head);
    }

    /**
     * Magnitude is drawn from the range and then given a random sign, so the result is never 0
     * when minMagnitude is at least 1.
     */
    private int randomShift(int minMagnitude, int maxMagnitude) {
        int magnitude = randomInRange(Math.max(1, minMagnitude), Math.max(minMagnitude, maxMagnitude));
        return random.nextBoolean() ? magnitude : -magnitude;
    }

    /**
     * Inclusive at both ends, and swaps reversed bounds. For example, 2 and 4 give 2, 3 or 4.
     */
    private int randomInRange(int min, int max) {
        int low = Math.min(min, max);
        int high = Math.max(min, max);
        if (low == high) {
            return low;
        }
        return low + random.nextInt(high - low + 1);
    }

    /**
     * Limits value to min..max inclusive.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Easy below 50 blocks of course, medium below 150, hard after that; measured from the
     * generator's position, not the player's.
     */
    private Difficulty resolveDifficulty(int distance) {
        if (distance < 50) {
            return Difficulty.EASY;
        }
        if (distance < 150) {
            return Difficulty.MEDIUM;
        }
        return Difficulty.HARD;
    }

    /**
     * blocks is mutable, shrinking on collapse and growing on repair; footprint keeps the full
     * rectangle generated.
     */
    private record Segment(int index, Location startLocation, List<Location> blocks, Set<Location> footprint) {}

    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY) {}

    /**
     * Forward offsets run from startForward to endForward inclusive; gap is the number of empty
     * rows before startForward.
     */
    private record SegmentCandidate(int width, int gap, int length, int lateralCenter, int y, int startForward, int endForward) {}

    private record BridgeTarget(Location startBlock, Location endBlock) {}

    private record BridgeStep(int forward, int lateralCenter, int y) {}

    /**
     * Empty rows from startForward to endForward, with the lanes and heights of the segments on
     * either side.
     */
    private record GapAssistTarget(int startForward, int endForward, int startLateral, int endLateral, int startY, int endY) {}

    /**
     * Turns the configured width and gap ranges into narrower ranges per tier. With the default
     * settings the widths are 4-5, 3-4 and 2-3, and the gaps 1-2, 2-3 and 2-4.
     */
    private enum Difficulty {
        EASY,
        MEDIUM,
        HARD;

        /**
         * EASY never goes below 4 wide, and HARD uses one less than the configured minimum, within
         * 2..3.
         */
        private int widthMin(int configuredMin, int configuredMax) {
            return switch (this) {
                case EASY -> Math.max(4, configuredMin);
                case MEDIUM -> Math.max(3, Math.min(4, configuredMin));
                case HARD -> Math.max(2, Math.min(3, configuredMin - 1));
            };
        }

        private int widthMax(int configuredMin, int configuredMax) {
            return switch (this) {
                case EASY -> Math.max(widthMin(configuredMin, configuredMax), Math.min(5, configuredMax));
                case MEDIUM -> Math.max(widthMin(configuredMin, configuredMax), Math.min(4, configuredMax));
                case HARD -> Math.max(widthMin(configuredMin, configuredMax), Math.min(3, configuredMax - 1));
            };
        }

        /**
         * MEDIUM and HARD add one to the configured minimum gap, with at least 2.
         */
        private int gapMin(int configuredMin, int configuredMax) {
            return switch (this) {
                case EASY -> Math.max(1, configuredMin);
                case MEDIUM -> Math.max(2, configuredMin + 1);
                case HARD -> Math.max(2, configuredMin + 1);
            };
        }

        private int gapMax(int configuredMin, int configuredMax) {
            return switch (this) {
                case EASY -> Math.max(gapMin(configuredMin, configuredMax), Math.min(2, configuredMax));
                case MEDIUM -> Math.max(gapMin(configuredMin, configuredMax), Math.min(3, configuredMax + 1));
                case HARD -> Math.max(gapMin(configuredMin, configuredMax), Math.min(4, configuredMax + 1));
            };
        }

        private int lengthMin() {
            return switch (this) {
                case EASY -> 2;
                case MEDIUM -> 2;
                case HARD -> 1;
            };
        }

        private int lengthMax() {
            return switch (this) {
                case EASY -> 4;
                case MEDIUM -> 3;
                case HARD -> 2;
            };
        }

        /**
         * EASY stays flat. MEDIUM stays flat 65 percent of the time and otherwise moves 1 up or
         * down. HARD is flat 30 percent, 1 up 30 percent and 2 down 40 percent.
         */
        private int verticalDelta(Random random) {
            return switch (this) {
                case EASY -> 0;
                case MEDIUM -> {
                    int roll = random.nextInt(100);
                    yield roll < 65 ? 0 : (random.nextBoolean() ? 1 : -1);
                }
                case HARD -> {
                    int roll = random.nextInt(100);
                    yield roll < 30 ? 0 : (roll < 60 ? 1 : -2);
                }
            };
        }
    }
}
