/*
 * Runs a farming round inside a fenced 20 by 20 block arena built around a configured anchor,
 * where crops grow by themselves and each harvest adds points toward a target. start() resolves
 * the anchor, builds the arena while recording every block it changes so stop() can put the
 * terrain back, plants four wheat plots, picks a streamer, and registers listeners plus three
 * repeating tasks: a one-second countdown, an auto-harvest every 200 ticks and a growth pass every
 * 40 ticks. Viewer gifts arrive through handleEvent, which picks a helpful or harmful effect by
 * coin tier and a coin flip. Points come from auto-harvest, gift harvests and the streamer
 * breaking mature crops. Reaching the target or running out of time calls finishRound, which asks
 * the game manager to stop the game on a later tick.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class IdleFarmMode extends GameMode implements Listener {

    /**
     * The arena runs from center-10 to center+9 on both X and Z, which is 20 blocks per side; the
     * outermost ring holds the fence and barriers.
     */
    private static final int AREA_HALF = 10;
    /**
     * Barriers fill floorY+2 up to floorY+BARRIER_HEIGHT on the edge ring, above the fence at
     * floorY+1; isInsideFarmArena allows heights up to floorY+BARRIER_HEIGHT+2.
     */
    private static final int BARRIER_HEIGHT = 4;
    private static final int DEFAULT_ROUND_SECONDS = 300;
    private static final int DEFAULT_TARGET_POINTS = 100;
    private static final int STARTING_PLOT_COUNT = 4;
    private static final int MAX_PLOTS = 8;

    /**
     * Sizes for the gift effects: mob counts, and drought lengths in seconds.
     */
    private static final int LIGHT_PEST_RABBIT_COUNT = 2;
    private static final int LOCUST_SILVERFISH_COUNT = 12;
    private static final int LOCUST_RABBIT_COUNT = 4;
    private static final int RANDOM_DROUGHT_SECONDS = 10;
    private static final int GLOBAL_DROUGHT_SECONDS = 15;
    private static final int THUNDERSTORM_PLOT_STRIKES = 2;
    private static final int THUNDERSTORM_PLOT_DROUGHT_SECONDS = 8;
    private static final int THUNDERSTORM_DURATION_SECONDS = 15;

    /**
     * 200 ticks is 10 seconds at the usual 20 ticks per second.
     */
    private static final long AUTO_HARVEST_INTERVAL_TICKS = 200L;
    private static final long BOUNDARY_MESSAGE_COOLDOWN_MS = 2000L;
    /**
     * How long a crop must stay mature before auto-harvest may take it, which leaves the streamer
     * time to harvest it by hand.
     */
    private static final long MANUAL_HARVEST_GRACE_MS = 5000L;
    private static final long MANUAL_HARVEST_MESSAGE_DURATION_MS = 2000L;
    /**
     * Golden Harvest stops short of the target by the larger of 5% of the target (rounded up) and
     * 10 points.
     */
    private static final double GOLDEN_HARVEST_REMAINING_FRACTION = 0.05;
    private static final int GOLDEN_HARVEST_MIN_REMAINING_POINTS = 10;

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();

    /**
     * The block data and tile state each coordinate had before the round first touched it. Only
     * setTrackedType and setTrackedBlockData write these maps, and restoreTerrain replays them.
     */
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
    /**
     * Maps the crop position (floorY+1) of each cell of each active plot to its plot. onBlockBreak
     * and bonemealRandomCrops look cells up here. Entries are not removed during a round, so cells
     * of plots under drought stay mapped.
     */
    private final Map<BlockKey, Plot> cropCells = new HashMap<>();
    /**
     * Melon and pumpkin stem progress from 0 to 100. Each growth stage adds 15, and at 100 the
     * stem is swapped for the fruit.
     */
    private final Map<BlockKey, Integer> stemProgress = new HashMap<>();
    /**
     * When each cell was first seen mature. isAutoHarvestEligible measures the grace period from
     * this time, and plantCell clears it on replant.
     */
    private final Map<BlockKey, Long> matureCropSinceMs = new HashMap<>();
    /**
     * The pending drought-recovery task per plot id. scheduleDroughtRecovery cancels the old task
     * before storing a new one, so each plot has at most one.
     */
    private final Map<Integer, BukkitTask> droughtTasks = new HashMap<>();
    private final List<Plot> activePlots = new ArrayList<>();
    private final List<PlotSlot> allPlotSlots = new ArrayList<>();
    /**
     * spawnedEntities holds every worker and pest UUID so stop() can remove them. workerIds and
     * pestIds are the subsets counted for the overlay.
     */
    private final Set<UUID> spawnedEntities = new HashSet<>();
    private final Set<UUID> workerIds = new HashSet<>();
    private final Set<UUID> pestIds = new HashSet<>();

    /**
     * Cleared by stop() and finishRound. Every task and listener checks it first.
     */
    private boolean running;
    /**
     * Null while the round is in play, and "win" or "fail" once finishRound has run. This keeps
     * finishRound to a single run per round; start() resets it.
     */
    private String completedState;
    private int centerX;
    private int centerZ;
    private int floorY;
    private int roundSeconds;
    private int remainingSeconds;
    private int targetPoints;
    private int harvestPoints;
    /**
     * Each growth tick boosts 2 + growthBoostLevel random crop cells.
     */
    private int growthBoostLevel;
    private long startedAtMs;
    private long lastBoundaryMessageAtMs;
    private long manualHarvestMessageExpiresAtMs;
    private UUID streamerId;
    private Location spawnLocation;
    private World world;
    /**
     * An empty string means there is no manual-harvest message to show.
     */
    private String manualHarvestMessage = "";

    private BukkitTask countdownTask;
    private BukkitTask autoHarvestTask;
    private BukkitTask growthTask;

    /**
     * The mode id "idlefarm" is passed to GameMode. finishRound compares it with the game
     * manager's active game name.
     */
    public IdleFarmMode(StreamGamesPlugin plugin) {
        super("idlefarm");
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    @Override
    public void start() {
        // If no world can be resolved, start() returns before setting running, so no listener or
        // task exists and the mode reports not running.
        ArenaAnchor anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("IdleFarm could not resolve setup world/anchor.");
            return;
        }

        world = anchor.world();
        centerX = anchor.centerX();
        centerZ = anchor.centerZ();
        floorY = anchor.floorY();

        // The round lasts at least 120 seconds even if the config asks for less, and the target is
        // at least 1 point.
        roundSeconds = Math.max(120, plugin.getConfig().getInt("game.idlefarm.round-seconds", DEFAULT_ROUND_SECONDS));
        targetPoints = Math.max(1, plugin.getConfig().getInt("game.idlefarm.target-points", DEFAULT_TARGET_POINTS));
        remainingSeconds = roundSeconds;
        harvestPoints = 0;
        growthBoostLevel = 0;
        startedAtMs = System.currentTimeMillis();
        lastBoundaryMessageAtMs = 0L;
        running = true;
        completedState = null;

        // Drought tasks left from an earlier round are cancelled before the maps are emptied.
        // Clearing droughtTasks alone would leave those tasks scheduled.
        cancelDroughtTasks();
        originalBlocks.clear();
        originalStates.clear();
        cropCells.clear();
        stemProgress.clear();
        matureCropSinceMs.clear();
        droughtTasks.clear();
        activePlots.clear();
        allPlotSlots.clear();
        spawnedEntities.clear();
        workerIds.clear();
        pestIds.clear();

        // The arena is built first so the true pre-round blocks are recorded. Plot farmland and
        // crops placed afterwards overwrite the arena blocks without replacing those recorded
        // originals.
        buildArenaTracked();
        definePlotSlots();

        // Slots 1-4 are the four corner plots. They start as wheat at random ages (seededGrowth
        // true), so growth is already under way when the round begins.
        for (int i = 0; i < Math.min(STARTING_PLOT_COUNT, allPlotSlots.size()); i++) {
            addPlot(allPlotSlots.get(i), CropTier.WHEAT, true);
        }

        // A spawn outside the arena bounds falls back to the default spot, one block inside the
        // south fence, facing yaw 180.
        spawnLocation = anchor.spawnLocation() == null ? defaultSpawnLocation() : anchor.spawnLocation().clone();
        if (!isInsideFarmArena(spawnLocation)) {
            plugin.getLogger().warning("IdleFarm spawn was outside the arena; using default farm spawn instead.");
            spawnLocation = defaultSpawnLocation();
        }
        // The streamer is the online player in the arena world nearest to spawn. It may be null
        // when nobody is online, and then the first player seen by isStreamer, or a later
        // countdown tick, fills it.
        streamerId = pickStreamer(world, spawnLocation);
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamer(streamer);
        }

        // Listeners and tasks are started only after the arena, plots and streamer are ready,
        // since each of them reads that state.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startCountdown();
        startAutoHarvestTask();
        startGrowthTask();

        overlayState.recordSystem("Idle Farm started");
        plugin.refreshOverlayState();
    }

    @Override
    public void stop() {
        // Setting running to false first makes any worker or drought task that still fires return
        // without acting.
        running = false;
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (autoHarvestTask != null) {
            autoHarvestTask.cancel();
            autoHarvestTask = null;
        }
        if (growthTask != null) {
            growthTask.cancel();
            growthTask = null;
        }

        // Drought tasks are cancelled before terrain is restored, so none can replant crops on top
        // of the restored blocks.
        cancelDroughtTasks();
        matureCropSinceMs.clear();
        manualHarvestMessage = "";
        manualHarvestMessageExpiresAtMs = 0L;

        // Listeners are removed, then tracked mobs, and then every recorded block is written back.
        HandlerList.unregisterAll(this);
        removeSpawnedEntities();
        restoreTerrain();

        // When finishRound has already recorded a win or a loss, no extra "stopped" line is added.
        if (completedState == null) {
            overlayState.recordSystem("Idle Farm stopped");
        }
        plugin.refreshOverlayState();
    }

    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) {
            return;
        }

        int coins = event.getCoins();
        String username = event.getUsername();

        // Tiers are tested from the highest down, so each gift runs exactly one tier, and
        // random.nextBoolean picks between its two effects. For example, 500 coins lands in the
        // 499 tier. Zero or negative coins trigger nothing but still reach the win check and the
        // overlay refresh.
        if (coins >= 999) {
            if (random.nextBoolean()) {
                int gained = triggerGoldenHarvest();
                // This is only used for the message, and it is at least 1 even if the gift already
                // met the target.
                int remaining = Math.max(1, targetPoints - harvestPoints);
                announceGift(username, "Golden Harvest! Upgraded all plots to pumpkin, gained " + gained
                        + " points, and left only " + remaining + " to finish");
            } else {
                spawnPests(EntityType.SILVERFISH, LOCUST_SILVERFISH_COUNT);
                spawnPests(EntityType.RABBIT, LOCUST_RABBIT_COUNT);
                applyGlobalDrought(GLOBAL_DROUGHT_SECONDS);
                announceGift(username, "Locust Swarm! Silverfish + rabbits + total drought for " + GLOBAL_DROUGHT_SECONDS + "s");
            }
        } else if (coins >= 499) {
            if (random.nextBoolean()) {
                triggerThunderstorm();
                announceGift(username, "Thunderstorm struck " + THUNDERSTORM_PLOT_STRIKES + " random plots and stalled them for " + THUNDERSTORM_PLOT_DROUGHT_SECONDS + "s");
            } else {
                int gained = harvestAllGrown(3.0);
                announceGift(username, "Harvest Festival! Instant 3x harvest for " + gained + " points");
            }
        } else if (coins >= 99) {
            if (random.nextBoolean()) {
                if (activePlots.size() < MAX_PLOTS) {
                    // A new plot copies the tier most plots already have, and it is planted from
                    // age zero.
                    CropTier tier = mostCommonTier();
                    PlotSlot slot = nextUnusedSlot();
                    if (slot != null) {
                        addPlot(slot, tier);
                        announceGift(username, "Expansion! Added plot " + slot.id() + " with " + tier.displayName + " crops");
                    } else {
                        applyRandomDrought(RANDOM_DROUGHT_SECONDS);
                        announceGift(username, "Expansion fizzled (no slots), triggered drought instead");
                    }
                } else {
                    applyRandomDrought(RANDOM_DROUGHT_SECONDS);
                    announceGift(username, "Expansion cap reached. Triggered drought for " + RANDOM_DROUGHT_SECONDS + "s");
                }
            } else {
                applyRandomDrought(RANDOM_DROUGHT_SECONDS);
                announceGift(username, "Drought! A random plot turned to dirt for " + RANDOM_DROUGHT_SECONDS + "s");
            }
        } else if (coins >= 5) {
            if (random.nextBoolean()) {
                // The growth boost rises only when a plot was actually upgraded.
                boolean upgraded = upgradeLowestTierPlot();
                if (upgraded) {
                    growthBoostLevel++;
                    announceGift(username, "Upgrade! Raised the lowest-tier plot");
                } else {
                    announceGift(username, "All plots already at max tier");
                }
            } else {
                spawnPests(EntityType.RABBIT, LIGHT_PEST_RABBIT_COUNT);
                announceGift(username, "Pests! Spawned " + LIGHT_PEST_RABBIT_COUNT + " rabbits");
            }
        } else if (coins >= 1) {
            spawnWorkerVillager();
            announceGift(username, "Worker villager spawned and boosted 5 crops");
        }

        // Every gift ends with a win check, because several effects add points directly.
        if (harvestPoints >= targetPoints) {
            finishRound(true, "target reached");
        } else {
            plugin.refreshOverlayState();
        }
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
    public Map<String, Object> getState() {
        // A LinkedHashMap keeps the keys in insertion order for the overlay.
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("points", harvestPoints);
        state.put("target", targetPoints);
        state.put("pointsPerMinute", roundToTenth(pointsPerMinute()));
        putTimerState(state);
        state.put("plots", snapshotPlotStatus());
        state.put("activeUpgrades", snapshotUpgrades());
        state.put("workerCount", countAlive(workerIds));
        state.put("pestCount", countAlive(pestIds));
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        // The key is present only while a manual-harvest bonus message is unexpired.
        String activeManualHarvestMessage = currentManualHarvestMessage();
        if (activeManualHarvestMessage != null) {
            state.put("manualHarvestMessage", activeManualHarvestMessage);
        }
        return state;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!running || world == null) {
            return;
        }

        // Breaks by anyone but the streamer are cancelled in every world while the round runs.
        // isStreamer also adopts the breaker as streamer when none is set.
        if (!isStreamer(event.getPlayer())) {
            event.setCancelled(true);
            return;
        }

        Block block = event.getBlock();
        if (!block.getWorld().equals(world)) {
            return;
        }

        // cropCells is keyed at floorY+1, so only crop positions match. Breaking the farmland
        // beneath falls through to the structure check.
        BlockKey key = new BlockKey(world.getName(), block.getX(), block.getY(), block.getZ());
        Plot plot = cropCells.get(key);
        if (plot == null) {
            if (isInsideFarmArena(block.getLocation())) {
                event.setCancelled(true);
                event.getPlayer().sendActionBar(ChatColor.GRAY + "Arena structure cannot be broken");
            }
            return;
        }

        // Crop cells are never actually broken; a mature crop is harvested and replanted instead.
        event.setCancelled(true);
        if (isMatureCrop(block, plot.tier)) {
            // A manual harvest uses a 2x multiplier and skips the grace period. For example, a
            // beetroot cell gives 3 * 2 = 6 points.
            int gained = harvestCell(plot, block.getX(), block.getZ(), 2.0, true);
            if (gained > 0) {
                showManualHarvestBonus(event.getPlayer(), gained);
                if (harvestPoints >= targetPoints) {
                    finishRound(true, "target reached");
                } else {
                    plugin.refreshOverlayState();
                }
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clearing the id lets the next countdown tick, or the next player passed to isStreamer,
        // become the streamer.
        if (streamerId != null && streamerId.equals(event.getPlayer().getUniqueId())) {
            streamerId = null;
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!running || spawnLocation == null || world == null) {
            return;
        }
        // Only the streamer is held in the arena. isStreamer may adopt this mover if no streamer
        // is set.
        if (!isStreamer(event.getPlayer())) {
            return;
        }
        Location to = event.getTo();
        // A move that would leave the arena box or its world sends the streamer back to spawn. The
        // teleport happens on every such move, and only the chat line is rate-limited.
        if (to == null || to.getWorld() == null || !to.getWorld().equals(world) || !isInsideFarmArena(to)) {
            event.getPlayer().teleport(spawnLocation);
            sendBoundaryMessage(event.getPlayer());
        }
    }

    private void startCountdown() {
        // Runs every 20 ticks (one second), starting after the first second. It also replaces a
        // missing streamer on each tick.
        countdownTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    cancel();
                    return;
                }

                // The clock counts down only while the round timer is enabled. In timerless mode
                // remainingSeconds stays where it is and cannot end the round.
                if (remainingSeconds > 0 && !isTimerlessRound()) {
                    remainingSeconds--;
                }
                Player streamer = getStreamerPlayer();
                if (streamer == null) {
                    UUID replacement = pickStreamer(world, spawnLocation);
                    if (replacement != null) {
                        streamerId = replacement;
                        streamer = getStreamerPlayer();
                        if (streamer != null) {
                            prepareStreamer(streamer);
                        }
                    }
                }
                plugin.refreshOverlayState();

                if (remainingSeconds <= 0 && !isTimerlessRound()) {
                    // Time running out still counts as a win if the target was met by then.
                    finishRound(harvestPoints >= targetPoints, harvestPoints >= targetPoints ? "target reached" : "timer expired");
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    private boolean isTimerlessRound() {
        // Timerless whenever the config manager reports the round timer as disabled. The same
        // check gates both the countdown and the timer fields in getState.
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    private void putTimerState(Map<String, Object> state) {
        // The timerless form leaves out timerSeconds and timerDirection.
        if (isTimerlessRound()) {
            state.put("timer", "No timer");
            state.put("timerMode", "off");
            return;
        }
        state.put("timer", formatDuration(remainingSeconds));
        state.put("timerSeconds", remainingSeconds);
        state.put("timerDirection", "down");
    }

    private void startAutoHarvestTask() {
        // Every 10 seconds this harvests at 1x while enforcing the grace period, so a crop is
        // taken only once it has been mature for 5 seconds.
        autoHarvestTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running || world == null) {
                    cancel();
                    return;
                }
                int gained = harvestAllGrown(1.0, false);
                if (gained > 0) {
                    plugin.refreshOverlayState();
                }
                if (harvestPoints >= targetPoints) {
                    finishRound(true, "target reached");
                }
            }
        }.runTaskTimer(plugin, AUTO_HARVEST_INTERVAL_TICKS, AUTO_HARVEST_INTERVAL_TICKS);
    }

    private void startGrowthTask() {
        growthTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running || world == null) {
                    cancel();
                    return;
                }
                // Every 40 ticks, 2 + growthBoostLevel random cells each advance one or two
                // stages. With no upgrades that is 2 cells per tick.
                int boosts = Math.max(1, 2 + growthBoostLevel);
                bonemealRandomCrops(boosts);
            }
        }.runTaskTimer(plugin, 40L, 40L);
    }

    private void buildArenaTracked() {
        // These bounds match isInsideFarmArena, with a 20-block square from center-10 to center+9.
        int minX = centerX - AREA_HALF;
        int maxX = centerX + AREA_HALF - 1;
        int minZ = centerZ - AREA_HALF;
        int maxZ = centerZ + AREA_HALF - 1;

        // Lays dirt under a grass floor and clears five layers of air above it across the whole
        // square.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                setTrackedType(x, floorY - 1, z, Material.DIRT);
                setTrackedType(x, floorY, z, Material.GRASS_BLOCK);
                for (int y = floorY + 1; y <= floorY + 5; y++) {
                    setTrackedType(x, y, z, Material.AIR);
                }
            }
        }

        // An oak fence ring at floorY+1 along the perimeter.
        for (int x = minX; x <= maxX; x++) {
            setTrackedType(x, floorY + 1, minZ, Material.OAK_FENCE);
            setTrackedType(x, floorY + 1, maxZ, Material.OAK_FENCE);
        }
        for (int z = minZ; z <= maxZ; z++) {
            setTrackedType(minX, floorY + 1, z, Material.OAK_FENCE);
            setTrackedType(maxX, floorY + 1, z, Material.OAK_FENCE);
        }

        // Barriers stack from floorY+2 to floorY+BARRIER_HEIGHT on the same perimeter, above the
        // fence.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                boolean edge = x == minX || x == maxX || z == minZ || z == maxZ;
                if (edge) {
                    for (int y = 2; y <= BARRIER_HEIGHT; y++) {
                        setTrackedType(x, floorY + y, z, Material.BARRIER);
                    }
                }
            }
        }

        // Gravel paths cross at the centre along both axes and stop one block short of the fence
        // on each side.
        for (int x = minX + 1; x <= maxX - 1; x++) {
            setTrackedType(x, floorY, centerZ, Material.GRAVEL);
        }
        for (int z = minZ + 1; z <= maxZ - 1; z++) {
            setTrackedType(centerX, floorY, z, Material.GRAVEL);
        }

        // Small hut in the middle of the farm.
        int hutSize = 5;
        // A 5x5 hut spans center-2 to center+2 on both axes. It has plank walls three blocks high
        // on its edge and a spruce slab roof at floorY+4 over the whole square.
        int half = hutSize / 2;
        for (int x = centerX - half; x <= centerX + half; x++) {
            for (int z = centerZ - half; z <= centerZ + half; z++) {
                boolean wall = x == centerX - half || x == centerX + half
                        || z == centerZ - half || z == centerZ + half;
                if (wall) {
                    for (int y = floorY + 1; y <= floorY + 3; y++) {
                        setTrackedType(x, y, z, Material.OAK_PLANKS);
                    }
                }
                setTrackedType(x, floorY + 4, z, Material.SPRUCE_SLAB);
            }
        }

        // A two-block oak door facing south replaces the centre of the hut's north wall (z =
        // center-2). The planks there were already recorded, so restore still returns the block
        // from before the arena.
        Door lowerDoor = (Door) Bukkit.createBlockData(Material.OAK_DOOR);
        lowerDoor.setFacing(BlockFace.SOUTH);
        lowerDoor.setHalf(Bisected.Half.BOTTOM);
        lowerDoor.setOpen(false);
        Door upperDoor = (Door) Bukkit.createBlockData(Material.OAK_DOOR);
        upperDoor.setFacing(BlockFace.SOUTH);
        upperDoor.setHalf(Bisected.Half.TOP);
        upperDoor.setOpen(false);
        setTrackedBlockData(centerX, floorY + 1, centerZ - half, lowerDoor);
        setTrackedBlockData(centerX, floorY + 2, centerZ - half, upperDoor);

    }

    private void definePlotSlots() {
        allPlotSlots.clear();
        // Eight 4x4 slots with inclusive bounds. Slots 1-4 are the corners, 5-6 are the west and
        // east middles, and 7-8 are the north and south middles. All sit 5 to 8 blocks from the
        // centre, beyond the hut's ±2, and the middle slots straddle a gravel path that becomes
        // farmland when planted.
        allPlotSlots.add(new PlotSlot(1, centerX - 8, centerX - 5, centerZ - 8, centerZ - 5));
        allPlotSlots.add(new PlotSlot(2, centerX + 5, centerX + 8, centerZ - 8, centerZ - 5));
        allPlotSlots.add(new PlotSlot(3, centerX - 8, centerX - 5, centerZ + 5, centerZ + 8));
        allPlotSlots.add(new PlotSlot(4, centerX + 5, centerX + 8, centerZ + 5, centerZ + 8));
        allPlotSlots.add(new PlotSlot(5, centerX - 8, centerX - 5, centerZ - 1, centerZ + 2));
        allPlotSlots.add(new PlotSlot(6, centerX + 5, centerX + 8, centerZ - 1, centerZ + 2));
        allPlotSlots.add(new PlotSlot(7, centerX - 1, centerX + 2, centerZ - 8, centerZ - 5));
        allPlotSlots.add(new PlotSlot(8, centerX - 1, centerX + 2, centerZ + 5, centerZ + 8));
    }

    private void addPlot(PlotSlot slot, CropTier tier) {
        // Plots added by gifts are planted from age zero rather than at random ages.
        addPlot(slot, tier, false);
    }

    private void addPlot(PlotSlot slot, CropTier tier, boolean seededGrowth) {
        Plot plot = new Plot(slot.id(), slot.minX(), slot.maxX(), slot.minZ(), slot.maxZ(), tier);
        // The plot joins activePlots before planting, so it is counted even while its cells are
        // being placed.
        activePlots.add(plot);
        applyPlotTier(plot, tier, seededGrowth);
    }

    private void applyPlotTier(Plot plot, CropTier tier) {
        applyPlotTier(plot, tier, false);
    }

    private void applyPlotTier(Plot plot, CropTier tier, boolean seededGrowth) {
        // Also used to re-tier an existing plot. Every cell is then replanted at the new tier from
        // scratch, so current growth is lost. Re-putting the cropCells keys for an existing plot
        // changes nothing.
        plot.tier = tier;
        for (int x = plot.minX; x <= plot.maxX; x++) {
            for (int z = plot.minZ; z <= plot.maxZ; z++) {
                setTrackedType(x, floorY, z, Material.FARMLAND);
                plantCell(plot, x, z, seededGrowth);
                BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
                cropCells.put(key, plot);
            }
        }
    }

    private void plantCell(Plot plot, int x, int z, boolean randomAge) {
        CropTier tier = plot.tier;
        int y = floorY + 1;
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        // Removing the maturity stamp restarts the grace period for the replanted cell.
        matureCropSinceMs.remove(key);
        if (tier == CropTier.MELON || tier == CropTier.PUMPKIN) {
            Material stem = tier == CropTier.MELON ? Material.MELON_STEM : Material.PUMPKIN_STEM;
            setTrackedType(x, y, z, stem);
            Block block = world.getBlockAt(x, y, z);
            if (block.getBlockData() instanceof Ageable ageable) {
                // A seeded stem gets a random age, but progress is capped at 59 (under 100), so it
                // never starts as fruit.
                int age = randomAge ? random.nextInt(ageable.getMaximumAge() + 1) : 0;
                ageable.setAge(age);
                block.setBlockData(ageable, false);
            }
            stemProgress.put(key, randomAge ? random.nextInt(60) : 0);
            return;
        }

        setTrackedType(x, y, z, tier.cropMaterial);
        Block block = world.getBlockAt(x, y, z);
        if (block.getBlockData() instanceof Ageable ageable) {
            // A seeded crop gets a random age from 0 to its maximum inclusive. A crop that lands
            // on the maximum is stamped mature at once, which starts its grace period at planting.
            int age = randomAge ? random.nextInt(Math.max(1, ageable.getMaximumAge() + 1)) : 0;
            ageable.setAge(age);
            block.setBlockData(ageable, false);
        }
        if (isMatureCrop(block, tier)) {
            markCropMature(key);
        }
        // Drops any stem progress left for this cell, since ordinary crops do not use it.
        stemProgress.remove(key);
    }

    private int harvestAllGrown(double multiplier) {
        // Gift harvests skip the grace period and take every mature crop at once.
        return harvestAllGrown(multiplier, true);
    }

    private int harvestAllGrown(double multiplier, boolean ignoreManualHarvestGrace) {
        int gained = 0;
        for (Plot plot : activePlots) {
            // Plots under drought are skipped; their cells hold air anyway. The points are added
            // to harvestPoints inside harvestCell, and the total is returned for messages.
            if (plot.droughtActive) {
                continue;
            }
            for (int x = plot.minX; x <= plot.maxX; x++) {
                for (int z = plot.minZ; z <= plot.maxZ; z++) {
                    gained += harvestCell(plot, x, z, multiplier, ignoreManualHarvestGrace);
                }
            }
        }
        return gained;
    }

    private int harvestCell(Plot plot, int x, int z, double multiplier) {
        return harvestCell(plot, x, z, multiplier, true);
    }

    private int harvestCell(Plot plot, int x, int z, double multiplier, boolean ignoreManualHarvestGrace) {
        Block crop = world.getBlockAt(x, floorY + 1, z);
        if (!isMatureCrop(crop, plot.tier)) {
            return 0;
        }
        BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
        // An auto-harvest check on an unstamped cell stamps it and declines, so such crops wait
        // one full grace period.
        if (!ignoreManualHarvestGrace && !isAutoHarvestEligible(key)) {
            return 0;
        }
        // Points are the tier's points times a multiplier floored at 1.0, then rounded. For
        // example, melon at 3x gives 4 * 3 = 12, and pumpkin at 2x gives 10.
        int gained = (int) Math.round(plot.tier.points * Math.max(1.0, multiplier));
        harvestPoints += gained;
        // The cell is replanted at age zero, which also clears its maturity stamp.
        plantCell(plot, x, z, false);
        return gained;
    }

    private boolean isMatureCrop(Block block, CropTier tier) {
        if (block == null) {
            return false;
        }
        // For melon and pumpkin, only the fruit block standing in the cell counts as mature,
        // because the stem is replaced rather than growing fruit beside it.
        if (tier == CropTier.MELON) {
            return block.getType() == Material.MELON;
        }
        if (tier == CropTier.PUMPKIN) {
            return block.getType() == Material.PUMPKIN;
        }
        // A block of another type, such as the air left by drought, is never mature.
        if (block.getType() != tier.cropMaterial) {
            return false;
        }
        if (block.getBlockData() instanceof Ageable ageable) {
            return ageable.getAge() >= ageable.getMaximumAge();
        }
        return false;
    }

    private void bonemealRandomCrops(int count) {
        if (activePlots.isEmpty()) {
            return;
        }
        // Picks are drawn with replacement from all registered cells. The same cell can be boosted
        // twice, and picks that land in a drought plot are wasted rather than redrawn.
        List<BlockKey> keys = new ArrayList<>(cropCells.keySet());
        if (keys.isEmpty()) {
            return;
        }
        for (int i = 0; i < count; i++) {
            BlockKey key = keys.get(random.nextInt(keys.size()));
            Plot plot = cropCells.get(key);
            if (plot == null || plot.droughtActive) {
                continue;
            }
            advanceGrowth(plot, key.x(), key.z(), 1 + random.nextInt(2));
        }
    }

    private void bonemealAllPlots() {
        for (Plot plot : activePlots) {
            if (plot.droughtActive) {
                continue;
            }
            for (int x = plot.minX; x <= plot.maxX; x++) {
                for (int z = plot.minZ; z <= plot.maxZ; z++) {
                    // 10 stages is enough to fill any stem, since 150 is capped at 100. It also
                    // takes any ordinary crop here to its maximum age.
                    advanceGrowth(plot, x, z, 10);
                }
            }
        }
    }

    private void advanceGrowth(Plot plot, int x, int z, int stages) {
        Block block = world.getBlockAt(x, floorY + 1, z);
        CropTier tier = plot.tier;
        if (tier == CropTier.MELON || tier == CropTier.PUMPKIN) {
            // A fruit already in place only has its maturity stamp set.
            if (block.getType() == tier.fruitMaterial()) {
                markCropMature(new BlockKey(world.getName(), x, floorY + 1, z));
                return;
            }
            // Stems track their own progress; at 100% the stem is replaced by the fruit block.
            BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
            int progress = stemProgress.getOrDefault(key, 0);
            // Each stage adds 15, capped at 100. For example, progress 40 plus 2 stages gives 70,
            // 1 more stage gives 85, and the next stage reaches 100 and places the fruit.
            progress = Math.min(100, progress + (stages * 15));
            stemProgress.put(key, progress);
            if (progress >= 100) {
                setTrackedType(x, floorY + 1, z, tier.fruitMaterial());
                markCropMature(key);
            }
            return;
        }

        // A cell whose block does not match the tier is left alone. This happens, for example,
        // when drought has emptied it.
        if (block.getType() != tier.cropMaterial) {
            return;
        }
        if (block.getBlockData() instanceof Ageable ageable) {
            // Age rises by at least one stage and is capped at the maximum. The data is written
            // without physics and only when the age changed.
            int next = Math.min(ageable.getMaximumAge(), ageable.getAge() + Math.max(1, stages));
            if (next != ageable.getAge()) {
                ageable.setAge(next);
                block.setBlockData(ageable, false);
            }
            if (next >= ageable.getMaximumAge()) {
                // markCropMature keeps the first time a crop is stamped, so repeated boosts at
                // full age do not restart the grace period.
                markCropMature(new BlockKey(world.getName(), x, floorY + 1, z));
            }
        }
    }

    private void spawnWorkerVillager() {
        // The worker appears at a random spot one block inside the fence and is tracked for
        // cleanup and for the overlay count.
        Location loc = randomFarmLocation();
        Villager villager = (Villager) world.spawnEntity(loc, EntityType.VILLAGER);
        villager.setProfession(Villager.Profession.FARMER);
        villager.setRemoveWhenFarAway(false);
        UUID id = villager.getUniqueId();
        spawnedEntities.add(id);
        workerIds.add(id);

        // After 100 ticks (5 seconds) the worker boosts 5 random cells and is removed. If the
        // round has ended by then, the task returns early and stop() has already removed the
        // entity.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                bonemealRandomCrops(5);
                Entity entity = Bukkit.getEntity(id);
                if (entity != null && entity.isValid()) {
                    entity.remove();
                }
                spawnedEntities.remove(id);
                workerIds.remove(id);
                plugin.refreshOverlayState();
            }
        }.runTaskLater(plugin, 100L);
    }

    private void spawnPests(EntityType type, int count) {
        // Pests are only spawned and tracked. Disabling removeWhenFarAway keeps them in place
        // until cleanup in finishRound or stop().
        for (int i = 0; i < count; i++) {
            Location loc = randomFarmLocation();
            Entity entity = world.spawnEntity(loc, type);
            if (entity instanceof LivingEntity living) {
                living.setRemoveWhenFarAway(false);
            }
            spawnedEntities.add(entity.getUniqueId());
            pestIds.add(entity.getUniqueId());
        }
    }

    private boolean upgradeLowestTierPlot() {
        // Chooses the lowest-tier plot that is not yet pumpkin; among equal tiers, the first in
        // activePlots wins. Excluding PUMPKIN keeps ordinal + 1 inside CropTier.values().
        Plot candidate = activePlots.stream()
                .filter(plot -> plot.tier != CropTier.PUMPKIN)
                .min(Comparator.comparingInt(plot -> plot.tier.ordinal()))
                .orElse(null);
        if (candidate == null) {
            return false;
        }
        // Moves the plot one tier up, for example from WHEAT to CARROT, and replants it from
        // scratch.
        CropTier next = CropTier.values()[candidate.tier.ordinal() + 1];
        applyPlotTier(candidate, next);
        return true;
    }

    private CropTier mostCommonTier() {
        // Counts plots per tier. With no plots the result is WHEAT, and ties follow HashMap
        // iteration order, not tier order.
        Map<CropTier, Integer> counts = new HashMap<>();
        for (Plot plot : activePlots) {
            counts.put(plot.tier, counts.getOrDefault(plot.tier, 0) + 1);
        }
        CropTier best = CropTier.WHEAT;
        int bestCount = -1;
        for (Map.Entry<CropTier, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > bestCount) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return best;
    }

    private PlotSlot nextUnusedSlot() {
        // Returns the first slot, in definition order, whose id no active plot uses, or null when
        // all slots are taken.
        for (PlotSlot slot : allPlotSlots) {
            boolean used = activePlots.stream().anyMatch(plot -> plot.id == slot.id());
            if (!used) {
                return slot;
            }
        }
        return null;
    }

    private void applyRandomDrought(int seconds) {
        if (activePlots.isEmpty()) {
            return;
        }
        // Any active plot can be chosen with equal chance, including one already under drought,
        // which then has its drought extended.
        Plot plot = activePlots.get(random.nextInt(activePlots.size()));
        applyDrought(plot, seconds);
    }

    private void applyGlobalDrought(int seconds) {
        for (Plot plot : activePlots) {
            applyDrought(plot, seconds);
        }
    }

    private void applyDrought(Plot plot, int seconds) {
        if (plot == null || seconds <= 0) {
            return;
        }

        // Droughts stack: the new duration is added to any drought still running.
        long nowMs = System.currentTimeMillis();
        long addMs = Math.max(1, seconds) * 1000L;
        long baseMs = Math.max(nowMs, plot.droughtEndsAtMs);
        if (Long.MAX_VALUE - baseMs < addMs) {
            plot.droughtEndsAtMs = Long.MAX_VALUE;
        } else {
            plot.droughtEndsAtMs = baseMs + addMs;
        }

        // Only the first drought strips the plot, turning farmland to dirt and crops to air.
        // Further stacks just push the end time back.
        if (!plot.droughtActive) {
            plot.droughtActive = true;
            for (int x = plot.minX; x <= plot.maxX; x++) {
                for (int z = plot.minZ; z <= plot.maxZ; z++) {
                    setTrackedType(x, floorY, z, Material.DIRT);
                    setTrackedType(x, floorY + 1, z, Material.AIR);
                }
            }
        }

        // The recovery task is rescheduled for the new end time each time a drought is applied.
        scheduleDroughtRecovery(plot);
    }

    private void scheduleDroughtRecovery(Plot plot) {
        BukkitTask existing = droughtTasks.remove(plot.id);
        if (existing != null) {
            existing.cancel();
        }

        // The remaining time is turned into ticks at 50 ms per tick, rounding up. For example,
        // 10,000 ms is 200 ticks and 10,020 ms is 201. A drought already over gets a single tick.
        long remainingMs = plot.droughtEndsAtMs - System.currentTimeMillis();
        if (remainingMs <= 0) {
            remainingMs = 50L;
        }
        long delayTicks = Math.max(1L, (remainingMs / 50L) + ((remainingMs % 50L) == 0L ? 0L : 1L));
        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // The task removes its own entry before anything else, so droughtTasks never holds
                // a finished task.
                droughtTasks.remove(plot.id);
                if (!running) {
                    return;
                }

                long remaining = plot.droughtEndsAtMs - System.currentTimeMillis();
                // If more than one tick remains, because the drought was extended or the server
                // lagged, the check is rescheduled rather than clearing early.
                if (remaining > 50L) {
                    scheduleDroughtRecovery(plot);
                    return;
                }

                clearDrought(plot);
            }
        }.runTaskLater(plugin, delayTicks);
        droughtTasks.put(plot.id, task);
    }

    private void clearDrought(Plot plot) {
        // The guard makes a repeated call harmless. Recovery replants the whole plot at age zero
        // at the plot's current tier.
        if (!plot.droughtActive) {
            return;
        }

        plot.droughtActive = false;
        plot.droughtEndsAtMs = 0L;

        for (int x = plot.minX; x <= plot.maxX; x++) {
            for (int z = plot.minZ; z <= plot.maxZ; z++) {
                setTrackedType(x, floorY, z, Material.FARMLAND);
                plantCell(plot, x, z, false);
            }
        }

        plugin.refreshOverlayState();
    }

    private void cancelDroughtTasks() {
        // Cancels every pending recovery. Plots still marked as in drought stay as they are.
        for (BukkitTask task : droughtTasks.values()) {
            if (task != null) {
                task.cancel();
            }
        }
        droughtTasks.clear();
    }

    private void triggerThunderstorm() {
        if (world == null || activePlots.isEmpty()) {
            return;
        }
        // Shuffling a copy picks up to two distinct plots without reordering activePlots.
        List<Plot> copy = new ArrayList<>(activePlots);
        Collections.shuffle(copy, random);
        int strikes = Math.min(THUNDERSTORM_PLOT_STRIKES, copy.size());
        for (int i = 0; i < strikes; i++) {
            Plot plot = copy.get(i);
            Location strike = new Location(world,
                    plot.minX + random.nextInt((plot.maxX - plot.minX) + 1) + 0.5,
                    floorY + 1,
                    plot.minZ + random.nextInt((plot.maxZ - plot.minZ) + 1) + 0.5
            );
            // strikeLightningEffect only shows the strike. The plot is harmed by the 8 s drought
            // stacked onto it.
            world.strikeLightningEffect(strike);
            applyDrought(plot, THUNDERSTORM_PLOT_DROUGHT_SECONDS);
        }
        world.setStorm(true);
        world.setThundering(true);
        // Storm and thunder last 15 seconds, which is 300 ticks.
        world.setWeatherDuration(THUNDERSTORM_DURATION_SECONDS * 20);
    }

    private int triggerGoldenHarvest() {
        for (Plot plot : activePlots) {
            // Every plot becomes pumpkin and is replanted. The full boost then turns each stem
            // outside a drought plot into a pumpkin.
            applyPlotTier(plot, CropTier.PUMPKIN);
        }
        growthBoostLevel += 2;
        bonemealAllPlots();
        // Jump close to the target but always leave a few points for the players to finish.
        int remainingBuffer = Math.max(GOLDEN_HARVEST_MIN_REMAINING_POINTS,
                (int) Math.ceil(targetPoints * GOLDEN_HARVEST_REMAINING_FRACTION));
        int pointCap = Math.max(0, targetPoints - remainingBuffer);
        int gained = Math.max(0, pointCap - harvestPoints);
        harvestPoints += gained;
        return gained;
    }

    private void markCropMature(BlockKey key) {
        // putIfAbsent keeps the earliest time a crop was seen mature.
        matureCropSinceMs.putIfAbsent(key, System.currentTimeMillis());
    }

    // Auto harvest only takes crops that have been mature for a while, so the streamer can harvest them manually first.
    private boolean isAutoHarvestEligible(BlockKey key) {
        long now = System.currentTimeMillis();
        Long matureSince = matureCropSinceMs.get(key);
        // A cell that matured without being stamped is stamped now and refused, so its grace
        // period starts from this first check.
        if (matureSince == null) {
            matureCropSinceMs.put(key, now);
            return false;
        }
        return (now - matureSince) >= MANUAL_HARVEST_GRACE_MS;
    }

    private List<Map<String, Object>> snapshotPlotStatus() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Plot plot : activePlots) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", plot.id);
            row.put("crop", plot.tier.displayName);
            row.put("growthPct", plotGrowthPercent(plot));
            row.put("drought", plot.droughtActive);
            rows.add(row);
        }
        // Rows are sorted by plot id so the overlay shows the plots in a fixed order.
        rows.sort(Comparator.comparingInt(o -> (Integer) o.get("id")));
        return rows;
    }

    /**
     * Averages growth over all cells of the plot. Stem cells use stemProgress (fruit counts as
     * 100), and ordinary crops use age over maximum age. For example, age 3 of 7 rounds to 43%.
     * Each value is clamped to 0..100 before averaging.
     */
    private int plotGrowthPercent(Plot plot) {
        int total = 0;
        int count = 0;
        for (int x = plot.minX; x <= plot.maxX; x++) {
            for (int z = plot.minZ; z <= plot.maxZ; z++) {
                Block block = world.getBlockAt(x, floorY + 1, z);
                int pct;
                if (plot.tier == CropTier.MELON || plot.tier == CropTier.PUMPKIN) {
                    if (block.getType() == plot.tier.fruitMaterial()) {
                        pct = 100;
                    } else {
                        pct = stemProgress.getOrDefault(new BlockKey(world.getName(), x, floorY + 1, z), 0);
                    }
                } else if (block.getBlockData() instanceof Ageable ageable) {
                    pct = (int) Math.round((ageable.getAge() / (double) ageable.getMaximumAge()) * 100.0);
                } else {
                    pct = 0;
                }
                total += Math.max(0, Math.min(100, pct));
                count++;
            }
        }
        return count == 0 ? 0 : (int) Math.round(total / (double) count);
    }

    private List<String> snapshotUpgrades() {
        List<String> upgrades = new ArrayList<>();
        // Three display lines for the overlay: boost level, plot count out of the cap, and the
        // best tier present.
        upgrades.add("Growth Boost Lv" + growthBoostLevel);
        upgrades.add("Plots " + activePlots.size() + "/" + MAX_PLOTS);
        upgrades.add("Highest Tier: " + highestTier().displayName);
        return upgrades;
    }

    private CropTier highestTier() {
        // Starts at WHEAT, so an empty plot list reports Wheat.
        CropTier best = CropTier.WHEAT;
        for (Plot plot : activePlots) {
            if (plot.tier.ordinal() > best.ordinal()) {
                best = plot.tier;
            }
        }
        return best;
    }

    /**
     * Counts live entities and removes dead or missing ids from the set it is given, so each
     * overlay refresh also trims workerIds or pestIds.
     */
    private int countAlive(Set<UUID> ids) {
        Set<UUID> stale = new HashSet<>();
        int alive = 0;
        for (UUID id : ids) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null && entity.isValid() && !entity.isDead()) {
                alive++;
            } else {
                stale.add(id);
            }
        }
        ids.removeAll(stale);
        return alive;
    }

    private double pointsPerMinute() {
        // Elapsed time is floored at one second (1/60 minute) so the rate stays finite just after
        // start. For example, 45 points over 3 minutes is 15.0 per minute.
        double elapsedMinutes = Math.max(1.0 / 60.0, (System.currentTimeMillis() - startedAtMs) / 60000.0);
        return harvestPoints / elapsedMinutes;
    }

    private String currentManualHarvestMessage() {
        if (manualHarvestMessage.isBlank()) {
            return null;
        }
        // Once expired, the message clears itself, so getState drops the key about 2 seconds after
        // a manual harvest.
        if (System.currentTimeMillis() > manualHarvestMessageExpiresAtMs) {
            manualHarvestMessage = "";
            manualHarvestMessageExpiresAtMs = 0L;
            return null;
        }
        return manualHarvestMessage;
    }

    private void prepareStreamer(Player player) {
        // Clears the whole inventory and gives an iron hoe, full food and full saturation. This
        // runs at start and whenever a new streamer is adopted.
        player.getInventory().clear();
        if (spawnLocation != null) {
            player.teleport(spawnLocation);
        }
        player.getInventory().addItem(new ItemStack(Material.IRON_HOE, 1));
        player.setFoodLevel(20);
        player.setSaturation(20f);
    }

    private void showManualHarvestBonus(Player player, int gained) {
        String message = "+" + gained + " manual harvest bonus";
        // Stored for the overlay until it expires, and also shown on the player's action bar right
        // away.
        manualHarvestMessage = message;
        manualHarvestMessageExpiresAtMs = System.currentTimeMillis() + MANUAL_HARVEST_MESSAGE_DURATION_MS;
        player.sendActionBar(ChatColor.GREEN + message);
    }

    private Location randomFarmLocation() {
        // The X and Z range runs from center-9 to center+8, one block inside the fence on every
        // side.
        int minX = centerX - AREA_HALF + 1;
        int maxX = centerX + AREA_HALF - 2;
        int minZ = centerZ - AREA_HALF + 1;
        int maxZ = centerZ + AREA_HALF - 2;
        int x = minX + random.nextInt((maxX - minX) + 1);
        int z = minZ + random.nextInt((maxZ - minZ) + 1);
        return new Location(world, x + 0.5, floorY + 1, z + 0.5);
    }

    private Location defaultSpawnLocation() {
        // Block z is center+8, one block inside the south fence at center+9, at yaw 180.
        return new Location(world, centerX + 0.5, floorY + 1, centerZ + AREA_HALF - 1.5, 180f, 0f);
    }

    private void finishRound(boolean won, String reason) {
        // Only the first call per round goes through. Later calls from tasks or events return
        // here.
        if (completedState != null) {
            return;
        }

        // Clearing running makes the repeating tasks cancel themselves on their next run.
        running = false;
        completedState = won ? "win" : "fail";
        int removedMobs = removeArenaMobs(world, this::isInsideFarmArena);

        if (won) {
            Bukkit.broadcastMessage(ChatColor.GREEN + "[IdleFarm] Victory! " + harvestPoints + "/" + targetPoints + " points.");
            overlayState.recordSystem("Idle Farm won: " + reason + " (" + harvestPoints + ")");
            sendTitleToPlayers(ChatColor.GREEN + "Victory!", ChatColor.YELLOW + "Idle Farm cleared", Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
        } else {
            Bukkit.broadcastMessage(ChatColor.RED + "[IdleFarm] Failed: " + reason + " (" + harvestPoints + "/" + targetPoints + ").");
            overlayState.recordSystem("Idle Farm failed: " + reason + " (" + harvestPoints + ")");
            sendTitleToPlayers(ChatColor.RED + "Defeat", ChatColor.GRAY + "Points " + harvestPoints + "/" + targetPoints, Sound.ENTITY_WITHER_DEATH, 0.8f, 1f);
        }
        if (removedMobs > 0) {
            overlayState.recordSystem("Idle Farm cleanup: removed " + removedMobs + " arena mobs");
        }

        plugin.refreshOverlayState();

        // The stop is deferred to a scheduled task, so stop() runs after the current task or event
        // handler returns. It stops only if this mode is still the active game.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (plugin.getGameManager().hasActiveGame()
                    && getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
                plugin.getGameManager().stopGame();
                plugin.refreshOverlayState();
            }
        });
    }

    private void sendTitleToPlayers(String title, String subtitle, Sound sound, float volume, float pitch) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Titles fade in over 5 ticks and out over 10. The stay time comes from
            // outcomeTitleStayTicks given the title and 35.
            player.sendTitle(title, subtitle, 5, outcomeTitleStayTicks(title, 35), 10);
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    private void sendBoundaryMessage(Player player) {
        long now = System.currentTimeMillis();
        // One shared timestamp limits the notice to once every 2 seconds.
        if (now - lastBoundaryMessageAtMs < BOUNDARY_MESSAGE_COOLDOWN_MS) {
            return;
        }
        lastBoundaryMessageAtMs = now;
        player.sendMessage(ChatColor.GRAY + "You left the farm bounds. Returned to spawn.");
    }

    private boolean isInsideFarmArena(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        int minX = centerX - AREA_HALF;
        int maxX = centerX + AREA_HALF - 1;
        int minZ = centerZ - AREA_HALF;
        int maxZ = centerZ + AREA_HALF - 1;
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // A block-coordinate test. X and Z must lie in the 20-block square including the fence
        // ring, and Y must run from the dirt layer (floorY-1) up to floorY+BARRIER_HEIGHT+2.
        return x >= minX && x <= maxX
                && z >= minZ && z <= maxZ
                && y >= floorY - 1 && y <= floorY + BARRIER_HEIGHT + 2;
    }

    private void announceGift(String user, String action) {
        // The same text is broadcast in chat and recorded in the overlay's event list.
        Bukkit.broadcastMessage(ChatColor.GOLD + "[IdleFarm] "
                + ChatColor.AQUA + user
                + ChatColor.GRAY + " -> "
                + ChatColor.WHITE + action);
        overlayState.recordSystem("Idle Farm: " + user + " " + action);
    }

    private void removeSpawnedEntities() {
        // Removes every tracked worker and pest still valid, then empties all three id sets.
        for (UUID uuid : spawnedEntities) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        spawnedEntities.clear();
        workerIds.clear();
        pestIds.clear();
    }

    private void restoreTerrain() {
        for (Map.Entry<BlockKey, BlockData> entry : originalBlocks.entrySet()) {
            BlockKey key = entry.getKey();
            World blockWorld = Bukkit.getWorld(key.worldName());
            // Blocks whose world is no longer loaded are skipped, and the maps are cleared
            // afterwards, so those blocks are not restored later.
            if (blockWorld == null) {
                continue;
            }
            // Block data is written back without physics, and any saved tile state is then forced
            // back on top of it.
            blockWorld.getBlockAt(key.x(), key.y(), key.z()).setBlockData(entry.getValue(), false);
            BlockState savedState = originalStates.get(key);
            if (savedState != null) {
                savedState.update(true, false);
            }
        }
        originalBlocks.clear();
        originalStates.clear();
    }

    // Remembers the block's original state the first time it is touched so stop() can restore it.
    private void setTrackedType(int x, int y, int z, Material type) {
        if (world == null) {
            return;
        }
        Block block = world.getBlockAt(x, y, z);
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        // Only the first touch of a coordinate is recorded, so restore returns the block from
        // before the round no matter how often it changed.
        if (!originalBlocks.containsKey(key)) {
            originalBlocks.put(key, block.getBlockData().clone());
            if (block.getState() instanceof TileState tileState) {
                originalStates.put(key, tileState);
            }
        }
        // When the type already matches, the block keeps its current data, such as farmland
        // moisture or crop age.
        if (block.getType() != type) {
            block.setType(type, false);
        }
    }

    private void setTrackedBlockData(int x, int y, int z, BlockData blockData) {
        if (world == null || blockData == null) {
            return;
        }
        Block block = world.getBlockAt(x, y, z);
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        if (!originalBlocks.containsKey(key)) {
            originalBlocks.put(key, block.getBlockData().clone());
            if (block.getState() instanceof TileState tileState) {
                originalStates.put(key, tileState);
            }
        }
        // Unlike setTrackedType, this always writes a copy of the given data, even if the block
        // already matches.
        block.setBlockData(blockData.clone(), false);
    }

    private Player getStreamerPlayer() {
        if (streamerId == null) {
            return null;
        }
        Player player = Bukkit.getPlayer(streamerId);
        // Null when no streamer is set or that player is offline.
        return (player != null && player.isOnline()) ? player : null;
    }

    private boolean isStreamer(Player player) {
        // With no streamer set, the player passed in is adopted and prepared, which clears their
        // inventory and teleports them. Move and break events can therefore assign the streamer.
        if (streamerId == null) {
            streamerId = player.getUniqueId();
            prepareStreamer(player);
            return true;
        }
        return streamerId.equals(player.getUniqueId());
    }

    private UUID pickStreamer(World targetWorld, Location anchor) {
        if (targetWorld == null || Bukkit.getOnlinePlayers().isEmpty()) {
            return null;
        }
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getWorld().equals(targetWorld)) {
                continue;
            }
            // Compares squared distance to the anchor. Players in other worlds are ignored.
            double dist = anchor == null ? 0 : player.getLocation().distanceSquared(anchor);
            if (best == null || dist < bestDist) {
                best = player;
                bestDist = dist;
            }
        }
        // If nobody is in the arena world, the first online player is chosen. The result is null
        // only when nobody is online or the world is null.
        if (best == null) {
            best = Bukkit.getOnlinePlayers().iterator().next();
        }
        return best.getUniqueId();
    }

    private ArenaAnchor resolveAnchor() {
        // The world is taken from setup.arena.world, then setup.spawn.world, then the first loaded
        // world.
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

        int defaultCenterX = anchorWorld.getSpawnLocation().getBlockX();
        int defaultCenterZ = anchorWorld.getSpawnLocation().getBlockZ();
        int defaultFloorY = anchorWorld.getSpawnLocation().getBlockY() - 1;
        // The centre and floor are each taken from the arena keys, then the spawn keys, then the
        // world spawn. The floor is the block under the spawn. For example, spawn y 64 gives
        // floorY 63, and a world spawn at block y 70 gives floor 69 either way.
        int resolvedCenterX = plugin.getConfig().getInt("setup.arena.center.x",
                plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
        int resolvedCenterZ = plugin.getConfig().getInt("setup.arena.center.z",
                plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y",
                plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);

        Location fallbackSpawn = new Location(anchorWorld, resolvedCenterX + 0.5, resolvedFloorY + 1,
                resolvedCenterZ + AREA_HALF - 1.5, 180f, 0f);
        String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
        World configuredSpawnWorld = spawnWorldName.isBlank() ? null : Bukkit.getWorld(spawnWorldName);
        Location spawn = fallbackSpawn;
        // A configured spawn is used only when its world exists, equals the arena world and
        // setup.spawn.x is set. In any other case the fallback near the south fence is used.
        if (!spawnWorldName.isBlank() && configuredSpawnWorld == null) {
            plugin.getLogger().warning("IdleFarm setup.spawn.world '" + spawnWorldName
                    + "' was not found; forcing spawn into arena world '" + anchorWorld.getName() + "'.");
        } else if (configuredSpawnWorld != null && !configuredSpawnWorld.equals(anchorWorld)) {
            plugin.getLogger().warning("IdleFarm setup.spawn.world '" + spawnWorldName
                    + "' differs from arena world '" + anchorWorld.getName() + "'; forcing spawn into arena world.");
        } else if (configuredSpawnWorld != null && plugin.getConfig().contains("setup.spawn.x")) {
            spawn = new Location(
                    anchorWorld,
                    plugin.getConfig().getDouble("setup.spawn.x"),
                    plugin.getConfig().getDouble("setup.spawn.y"),
                    plugin.getConfig().getDouble("setup.spawn.z"),
                    (float) plugin.getConfig().getDouble("setup.spawn.yaw", 180.0),
                    (float) plugin.getConfig().getDouble("setup.spawn.pitch", 0.0)
            );
        }
        return new ArenaAnchor(anchorWorld, resolvedCenterX, resolvedCenterZ, resolvedFloorY, spawn);
    }

    private String formatDuration(long totalSeconds) {
        // Negative values show as 00:00. For example, 125 seconds shows as "02:05".
        long minutes = Math.max(0, totalSeconds) / 60;
        long seconds = Math.max(0, totalSeconds) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    private double roundToTenth(double value) {
        // Rounds to one decimal place. For example, 12.34 becomes 12.3 and 12.35 becomes 12.4.
        return Math.round(value * 10.0) / 10.0;
    }

    /**
     * Includes the world name so keys compare by value across worlds.
     */
    private record BlockKey(String worldName, int x, int y, int z) {}

    /**
     * Inclusive block bounds for one plot position, with id 1 to 8.
     */
    private record PlotSlot(int id, int minX, int maxX, int minZ, int maxZ) {}

    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {}

    /**
     * A planted slot with inclusive bounds. Its tier changes on upgrades, and its drought fields
     * are owned by applyDrought and clearDrought.
     */
    private static final class Plot {
        private final int id;
        private final int minX;
        private final int maxX;
        private final int minZ;
        private final int maxZ;
        private CropTier tier;
        private boolean droughtActive;
        private long droughtEndsAtMs;

        private Plot(int id, int minX, int maxX, int minZ, int maxZ, CropTier tier) {
            this.id = id;
            this.minX = minX;
            this.maxX = maxX;
            this.minZ = minZ;
            this.maxZ = maxZ;
            this.tier = tier;
            this.droughtActive = false;
            this.droughtEndsAtMs = 0L;
        }
    }

    /**
     * Declaration order is the upgrade order, and points is the base score per harvested cell. For
     * melon and pumpkin, cropMaterial is the stem block.
     */
    private enum CropTier {
        WHEAT("Wheat", Material.WHEAT, 1),
        CARROT("Carrot", Material.CARROTS, 2),
        POTATO("Potato", Material.POTATOES, 2),
        BEETROOT("Beetroot", Material.BEETROOTS, 3),
        MELON("Melon", Material.MELON_STEM, 4),
        PUMPKIN("Pumpkin", Material.PUMPKIN_STEM, 5);

        private final String displayName;
        private final Material cropMaterial;
        private final int points;

        CropTier(String displayName, Material cropMaterial, int points) {
            this.displayName = displayName;
            this.cropMaterial = cropMaterial;
            this.points = points;
        }

        /**
         * Returns PUMPKIN for every tier other than MELON, so it is only meaningful for the two
         * stem tiers.
         */
        private Material fruitMaterial() {
            return this == MELON ? Material.MELON : Material.PUMPKIN;
        }
    }
}
