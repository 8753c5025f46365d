/*
 * Runs a timed farming round: it rebuilds a 10 by 10 wheat field with a moss and barrier ring
 * around an anchor point, and the chosen streamer scores one point for each fully grown wheat
 * block they break until the target is met or the clock runs out. Viewer gifts arrive through
 * handleEvent and, by coin amount, either bonemeal a crop or sabotage the round with clock drains,
 * score resets, flower swaps or floods. Every block changed through setTrackedType keeps its
 * pre-game data in originalBlocks and originalStates, which stop writes back after cancelling the
 * countdown, growth and flood tasks and moving players out. start must run before the handlers and
 * tasks do anything, since they all check running and world, and finishRound ends a round by
 * asking the game manager to stop this mode a few ticks later.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayList;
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
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Chicken;
import org.bukkit.entity.Cow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class WheatSprintMode extends GameMode implements Listener {
    /**
     * Field columns and rows span centerX - 4 through centerX + 5, which is ten blocks;
     * randomFieldLocation draws offsets 0 to FIELD_SIZE - 1 from minX and minZ, so these values
     * must agree. For centerX = 100 the field covers x 96 to 105.
     */
    private static final int FIELD_SIZE = 10;
    private static final int FIELD_HALF_NEG = 4;
    private static final int FIELD_HALF_POS = 5;

    private static final int DEFAULT_TARGET_SCORE = 50;
    private static final int DEFAULT_ROUND_SECONDS = 300;
    private static final int DEFAULT_GROWTH_INTERVAL_TICKS = 40;
    /**
     * Each growth tick, every wheat block has a 9 in 100 chance to gain one age stage.
     */
    private static final int RANDOM_GROWTH_CHANCE_PERCENT = 9;
    /**
     * Barriers stand 4 blocks above the floor on the ring, while buildField clears 5 blocks of air
     * above every column, ring included.
     */
    private static final int BARRIER_HEIGHT = 4;
    private static final int ARENA_CLEAR_HEIGHT = 5;
    /**
     * Used both as seconds drained from the clock and, in timerless rounds, as harvested wheat
     * removed from the score.
     */
    private static final int CLOCK_DRAIN_SECONDS = 5;
    private static final int FLOOD_DURATION_SECONDS = 15;
    /**
     * A win waits 15 ticks before the game manager stop; a loss waits only 1 tick.
     */
    private static final long VICTORY_STOP_DELAY_TICKS = 15L;

    private static final Material BORDER_RING_MATERIAL = Material.MOSS_BLOCK;
    private static final List<Material> FLOWERS = List.of(
        Material.DANDELION,
        Material.POPPY,
        Material.BLUE_ORCHID,
        Material.ALLIUM,
        Material.AZURE_BLUET,
        Material.RED_TULIP,
        Material.ORANGE_TULIP,
        Material.WHITE_TULIP,
        Material.PINK_TULIP,
        Material.OXEYE_DAISY,
        Material.CORNFLOWER,
        Material.LILY_OF_THE_VALLEY
    );

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;

    private final Random random = new Random();
    /**
     * UUIDs of mobs spawned by spawnChicken and spawnCows; removeSpawnedEntities removes those
     * still valid on stop.
     */
    private final Set<UUID> spawnedEntities = new HashSet<>();
    /**
     * Pre-game block data per coordinate, recorded once by setTrackedType on the first change of
     * that block; restoreTerrain replays it and then clears the map.
     */
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    /**
     * Tile-entity states captured alongside originalBlocks for blocks that had one, reapplied
     * after their block data during restore.
     */
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
    /**
     * Per-username gift totals, split by whether the gift was 1 to 4 coins (helpers) or 5 and
     * above (saboteurs).
     */
    private final Map<String, GiftTally> helperTallies = new HashMap<>();
    private final Map<String, GiftTally> saboteurTallies = new HashMap<>();

    private boolean running;
    /**
     * Null while a round is live or after a manual stop, and "win" or "fail" once finishRound has
     * run; it makes finishRound act only once per round and tells stop whether to log a plain stop
     * message.
     */
    private String completedState;

    /**
     * Arena geometry set by start: floorY is the farmland layer and crops sit at floorY + 1; the
     * min and max bounds are the inclusive field edges, with the ring one block outside them.
     */
    private int floorY;
    private int centerX;
    private int centerZ;
    private int minX;
    private int maxX;
    private int minZ;
    private int maxZ;

    private int score;
    private int targetScore;
    private int roundSeconds;
    private int remainingSeconds;
    private int growthIntervalTicks;
    private UUID streamerId;
    private Location spawnLocation;
    private World world;
    /**
     * Wall-clock time in milliseconds when the pending flood drains, or 0 when no flood is
     * pending.
     */
    private long floodDrainDeadlineMs;

    private BukkitTask countdownTask;
    private BukkitTask growthTask;
    private BukkitTask floodDrainTask;

    /**
     * Registers under the id "wheatsprint", which finishRound compares case-insensitively with the
     * game manager's active game name.
     */
    public WheatSprintMode(StreamGamesPlugin plugin) {
        super("wheatsprint");
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    /**
     * Resolves the arena anchor, reads config with floors (target at least 1, round at least 30
     * seconds, growth interval at least 1 tick), resets all per-round state, builds the field and
     * only then registers listeners and starts the tasks. If no world can be resolved it logs a
     * warning and returns without setting running, so the handlers and handleEvent stay inert.
     */
    @Override
    public void start() {
        ArenaAnchor anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("WheatSprint could not resolve setup world/anchor.");
            return;
        }

        this.world = anchor.world();
        this.floorY = anchor.floorY();
        this.centerX = anchor.centerX();
        this.centerZ = anchor.centerZ();
        this.minX = centerX - FIELD_HALF_NEG;
        this.maxX = centerX + FIELD_HALF_POS;
        this.minZ = centerZ - FIELD_HALF_NEG;
        this.maxZ = centerZ + FIELD_HALF_POS;

        this.targetScore = Math.max(1, plugin.getConfig().getInt("game.wheatsprint.target-score", DEFAULT_TARGET_SCORE));
        this.roundSeconds = Math.max(30, plugin.getConfig().getInt("game.wheatsprint.round-seconds", DEFAULT_ROUND_SECONDS));
        this.remainingSeconds = roundSeconds;
        this.growthIntervalTicks = Math.max(1, plugin.getConfig().getInt("game.wheatsprint.growth-interval-ticks", DEFAULT_GROWTH_INTERVAL_TICKS));

        this.score = 0;
        this.floodDrainDeadlineMs = 0L;
        this.running = true;
        this.completedState = null;
        this.spawnedEntities.clear();
        this.originalBlocks.clear();
        this.originalStates.clear();
        this.helperTallies.clear();
        this.saboteurTallies.clear();

        // The field is built before the spawn is computed so ensureBreathableLocation measures the
        // rebuilt center column, not the old terrain.
        buildField();
        // Only the yaw and pitch of the anchor's spawn are kept; the position is always the top of
        // the center column, facing 180 degrees when the anchor has no spawn.
        this.spawnLocation = anchor.spawnLocation() == null
            ? new Location(world, centerX + 0.5, floorY + 1, centerZ + 0.5, 180f, 0f)
            : new Location(world, centerX + 0.5, floorY + 1, centerZ + 0.5,
                anchor.spawnLocation().getYaw(), anchor.spawnLocation().getPitch());
        this.spawnLocation = ensureBreathableLocation(spawnLocation);

        // The online player nearest the spawn in the arena world becomes the streamer; if nobody
        // is online the id stays null and is filled later by the countdown or by isStreamer.
        this.streamerId = pickStreamer(world, spawnLocation);
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamer(streamer);
        }

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startCountdown();
        startGrowthTask();
        overlayState.recordSystem("Wheat Sprint started");
        plugin.refreshOverlayState();
    }

    /**
     * Tear-down order matters: tasks are cancelled first so no runnable changes blocks after
     * restore, listeners are removed so moves and breaks stop being handled, players inside the
     * footprint are moved out before the original blocks return around them, and only then are
     * spawned mobs removed and terrain restored. After finishRound the outcome was already
     * recorded, so no stop message is added.
     */
    @Override
    public void stop() {
        running = false;
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (growthTask != null) {
            growthTask.cancel();
            growthTask = null;
        }

        if (floodDrainTask != null) {
            floodDrainTask.cancel();
            floodDrainTask = null;
        }
        floodDrainDeadlineMs = 0L;

        HandlerList.unregisterAll(this);

        evacuatePlayersBeforeRestore();

        removeSpawnedEntities();
        restoreTerrain();
        if (completedState == null) {
            overlayState.recordSystem("Wheat Sprint stopped");
        }
        plugin.refreshOverlayState();
    }

    /**
     * Routes one gift by coin count, highest tier first: 999 or more floods the field, 499 to 998
     * resets the score, 99 to 498 turns wheat into flowers, 5 to 98 drains the clock, and 1 to 4
     * bonemeals one crop; a 500-coin gift is therefore a score reset. Gifts of 0 coins or less
     * change nothing but still refresh the overlay, and every gift is ignored once running is
     * false.
     */
    @Override
    public void handleEvent(GameEvent event) {
        if (!running) {
            return;
        }

        int coins = event.getCoins();
        if (coins >= 999) {
            recordSaboteur(event);
            int floodSeconds = floodField();
            announce(event.getUsername(), "Flooded the field for " + floodSeconds + " seconds total");
        } else if (coins >= 499) {
            recordSaboteur(event);
            score = 0;
            announce(event.getUsername(), "Reset the score to 0");
        } else if (coins >= 99) {
            recordSaboteur(event);
            replaceCropsWithFlowers();
            announce(event.getUsername(), "Replaced every wheat crop with flowers");
        } else if (coins >= 5) {
            recordSaboteur(event);
            // Without a timer the drain hits the score instead, capped so it never goes below
            // zero: a score of 3 loses 3, a score of 12 loses 5.
            if (isTimerlessRound()) {
                int removed = Math.min(score, CLOCK_DRAIN_SECONDS);
                score -= removed;
                announce(event.getUsername(), "Removed " + removed + " harvested wheat from the score");
            } else {
                int removed = drainRoundClock(CLOCK_DRAIN_SECONDS);
                announce(event.getUsername(), "Removed " + removed + " seconds from the clock (" + formatDuration(remainingSeconds) + " left)");
                // A drain that empties the clock ends the round as a loss at once rather than
                // waiting for the next countdown tick.
                if (remainingSeconds <= 0) {
                    finishRound(false);
                }
            }
        } else if (coins >= 1) {
            recordHelper(event);
            int grown = bonemealRandomCrops(1);
            announce(event.getUsername(), "Bonemealed " + grown + " crop");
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
     * Builds the overlay payload in a fixed key order; the timer keys depend on the mode, and the
     * helper and saboteur lists hold at most five rows each.
     */
    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("score", score);
        state.put("target", targetScore);
        putTimerState(state);
        state.put("maxSeconds", roundSeconds);
        state.put("topHelpers", snapshotTally(helperTallies, 5));
        state.put("topSaboteurs", snapshotTally(saboteurTallies, 5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    /**
     * Scores one point when the streamer breaks a WHEAT block at full age in any field column;
     * immature wheat, flowers, other players' breaks and blocks outside the field columns are
     * ignored. The event is never cancelled, so the break proceeds as normal. Reaching the target
     * ends the round as a win immediately, and finishRound refreshes the overlay itself.
     */
    @EventHandler
    public void onWheatBreak(BlockBreakEvent event) {
        if (!running || world == null) {
            return;
        }

        Block block = event.getBlock();
        if (!block.getWorld().equals(world) || !isInField(block.getX(), block.getZ())) {
            return;
        }

        // If no streamer is set yet, this call makes the breaking player the streamer and resets
        // their inventory.
        if (!isStreamer(event.getPlayer())) {
            return;
        }

        if (block.getType() != Material.WHEAT) {
            return;
        }

        BlockData blockData = block.getBlockData();
        if (!(blockData instanceof Ageable ageable) || ageable.getAge() < ageable.getMaximumAge()) {
            return;
        }

        score++;
        if (score >= targetScore) {
            finishRound(true);
            return;
        }
        plugin.refreshOverlayState();
    }

    /**
     * Keeps the streamer inside the box spanning the ring columns from floorY - 1 up to floorY +
     * 7; stepping outside it or into another world teleports them back to spawn. Other players
     * move freely, but while no streamer is set the first player to move becomes one through
     * isStreamer.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!running || spawnLocation == null || world == null) {
            return;
        }

        if (!isStreamer(event.getPlayer())) {
            return;
        }

        Location to = event.getTo();
        if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
            event.getPlayer().teleport(spawnLocation);
            event.getPlayer().sendMessage(ChatColor.GRAY + "You left the arena. Returned to spawn.");
            return;
        }

        if (isInsidePlayableArena(to)) {
            return;
        }

        event.getPlayer().teleport(spawnLocation);
        event.getPlayer().sendMessage(ChatColor.GRAY + "You left the arena. Returned to spawn.");
    }

    /**
     * Clearing the id lets the countdown pick a replacement on its next tick; until then any
     * player who moves or breaks a block claims the role.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (streamerId != null && streamerId.equals(event.getPlayer().getUniqueId())) {
            streamerId = null;
        }
    }

    /**
     * Works over a 12 by 12 square, the field plus a one-block ring: every column gets dirt below
     * the floor and five blocks of air above, field columns get farmland with wheat, and ring
     * columns get moss. A second pass stacks four barriers on each ring column, and a glass pad
     * with cleared air goes on the center column just past the ring. Every change goes through
     * setTrackedType so restoreTerrain can undo it.
     */
    private void buildField() {
        for (int x = minX - 1; x <= maxX + 1; x++) {
            for (int z = minZ - 1; z <= maxZ + 1; z++) {
                setTrackedType(x, floorY - 1, z, Material.DIRT);
                for (int y = 1; y <= ARENA_CLEAR_HEIGHT; y++) {
                    setTrackedType(x, floorY + y, z, Material.AIR);
                }

                if (isInField(x, z)) {
                    setTrackedType(x, floorY, z, Material.FARMLAND);
                    setTrackedType(x, floorY + 1, z, Material.WHEAT);

                    Block crop = world.getBlockAt(x, floorY + 1, z);
                    // Wheat matures at age 7, so capping the random age at 4 means no crop starts
                    // harvestable; the age is written with physics skipped.
                    if (crop.getBlockData() instanceof Ageable ageable) {
                        int ageCap = Math.min(4, ageable.getMaximumAge());
                        ageable.setAge(random.nextInt(ageCap + 1));
                        crop.setBlockData(ageable, false);
                    }
                } else {
                    setTrackedType(x, floorY, z, BORDER_RING_MATERIAL);
                }
            }
        }

        for (int x = minX - 1; x <= maxX + 1; x++) {
            for (int z = minZ - 1; z <= maxZ + 1; z++) {
                boolean edge = x == minX - 1 || x == maxX + 1 || z == minZ - 1 || z == maxZ + 1;
                if (!edge) {
                    continue;
                }
                for (int y = 1; y <= BARRIER_HEIGHT; y++) {
                    setTrackedType(x, floorY + y, z, Material.BARRIER);
                }
            }
        }

        // With centerZ = 100, maxZ is 105, the ring row is 106 and the pad sits at z 107, just
        // outside the barrier wall; isInRestoreFootprint counts this column too.
        int padX = centerX;
        int padZ = maxZ + 2;
        setTrackedType(padX, floorY, padZ, Material.GLASS);
        for (int y = 1; y <= ARENA_CLEAR_HEIGHT; y++) {
            setTrackedType(padX, floorY + y, padZ, Material.AIR);
        }
    }

    /**
     * Runs once per second, starting one second in, and cancels itself on the first tick after
     * running turns false. Each tick it decrements the clock unless the round is timerless,
     * replaces a missing streamer with the nearest online player in the arena world, or tops a
     * present streamer's seeds back to 64 when they fall below 32 (10 seeds gets 54 more). When
     * the clock reaches zero with a timer on, the round ends, won only if the score already meets
     * the target.
     */
    private void startCountdown() {
        countdownTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    cancel();
                    return;
                }

                if (remainingSeconds > 0 && !isTimerlessRound()) {
                    remainingSeconds--;
                }

                Player currentStreamer = getStreamerPlayer();
                if (currentStreamer == null) {
                    UUID replacement = pickStreamer(world, spawnLocation);
                    if (replacement != null) {
                        streamerId = replacement;
                        currentStreamer = getStreamerPlayer();
                        if (currentStreamer != null) {
                            prepareStreamer(currentStreamer);
                        }
                    }
                } else {
                    int seedCount = countSeeds(currentStreamer);
                    if (seedCount < 32) {
                        currentStreamer.getInventory().addItem(new ItemStack(Material.WHEAT_SEEDS, 64 - seedCount));
                    }
                }

                plugin.refreshOverlayState();
                if (remainingSeconds <= 0 && !isTimerlessRound()) {
                    finishRound(score >= targetScore);
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Read fresh on every call, so toggling the round timer mid-round switches both the countdown
     * and the 5 to 98 coin gift effect.
     */
    private boolean isTimerlessRound() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    /**
     * Timerless rounds report "No timer" with timerMode off and no seconds; timed rounds report
     * the formatted time, raw seconds and a down direction.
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
     * Each run rolls growth for every wheat block, every growthIntervalTicks ticks (default 40,
     * two seconds); it stops itself once the round is no longer running.
     */
    private void startGrowthTask() {
        growthTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running || world == null) {
                    growthTask = null;
                    cancel();
                    return;
                }

                advanceRandomWheatGrowth();
            }
        }.runTaskTimer(plugin, growthIntervalTicks, growthIntervalTicks);
    }

    /**
     * Acts at most once per round because completedState is set on the first call. It clears
     * running so gifts and block handling stop, removes mobs within the restore footprint,
     * announces the result to chat, the overlay and the streamer, then schedules the game
     * manager's stopGame. That delayed stop only happens if this mode is still the active game, so
     * a game started meanwhile is left alone.
     */
    private void finishRound(boolean won) {
        if (completedState != null) {
            return;
        }
        running = false;
        completedState = won ? "win" : "fail";

        int removedMobs = removeArenaMobs(world, this::isInRestoreFootprint);

        if (won) {
            Bukkit.broadcastMessage(ChatColor.GREEN + "[WheatSprint] Victory! " + score + "/" + targetScore + " wheat harvested with " + formatDuration(remainingSeconds) + " left.");
            overlayState.recordSystem("Wheat Sprint won: " + score + "/" + targetScore);

            Player streamer = getStreamerPlayer();
            if (streamer != null) {
                streamer.sendTitle(ChatColor.GREEN + "Victory!", ChatColor.YELLOW + "Wheat Sprint cleared", 5, 60, 10);
                streamer.playSound(streamer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
            }
        } else {
            Bukkit.broadcastMessage(ChatColor.RED + "[WheatSprint] Time up! Final score: " + score + "/" + targetScore);
            overlayState.recordSystem("Wheat Sprint failed: " + score + "/" + targetScore);

            Player streamer = getStreamerPlayer();
            if (streamer != null) {
                streamer.sendTitle(ChatColor.RED + "Defeat", ChatColor.GRAY + "Harvest " + score + "/" + targetScore, 5, 120, 10);
                streamer.playSound(streamer.getLocation(), Sound.ENTITY_WITHER_DEATH, 0.8f, 1f);
            }
        }
        if (removedMobs > 0) {
            overlayState.recordSystem("Wheat Sprint cleanup: removed " + removedMobs + " arena mobs");
        }

        plugin.refreshOverlayState();
        long stopDelayTicks = won ? VICTORY_STOP_DELAY_TICKS : 1L;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (plugin.getGameManager().hasActiveGame() && getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
                plugin.getGameManager().stopGame();
                plugin.refreshOverlayState();
            }
        }, stopDelayTicks);
    }

    /**
     * Clears the whole inventory, then moves the player to spawn when one exists and gives 128
     * seeds, an iron hoe and full hunger and saturation.
     */
    private void prepareStreamer(Player player) {
        player.getInventory().clear();
        if (spawnLocation != null) {
            player.teleport(spawnLocation);
        }
        player.getInventory().addItem(new ItemStack(Material.WHEAT_SEEDS, 64));
        player.getInventory().addItem(new ItemStack(Material.WHEAT_SEEDS, 64));
        player.getInventory().addItem(new ItemStack(Material.IRON_HOE, 1));
        player.setFoodLevel(20);
        player.setSaturation(20f);
    }

    /**
     * Spawns one chicken at a random field column, marks it to persist when players are far away
     * and records its UUID so stop removes it.
     */
    private void spawnChicken() {
        if (world == null) {
            return;
        }
        Entity entity = world.spawnEntity(randomFieldLocation(), EntityType.CHICKEN);
        if (entity instanceof Chicken chicken) {
            chicken.setRemoveWhenFarAway(false);
        }
        spawnedEntities.add(entity.getUniqueId());
    }

    /**
     * Same as spawnChicken for count cows; a count of zero or less spawns nothing.
     */
    private void spawnCows(int count) {
        if (world == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            Entity entity = world.spawnEntity(randomFieldLocation(), EntityType.COW);
            if (entity instanceof Cow cow) {
                cow.setRemoveWhenFarAway(false);
            }
            spawnedEntities.add(entity.getUniqueId());
        }
    }

    /**
     * Collects field columns whose floor is still farmland and whose crop layer is any air type,
     * then plants age-0 wheat on up to count of them, chosen at random without repeats. Returns
     * how many were planted, which is less than count when fewer plots are empty, and 0 for a
     * count of zero or below.
     */
    private int plantRandomSeedsOnEmptyFarmland(int count) {
        if (world == null || count <= 0) {
            return 0;
        }

        List<Block> emptyPlots = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                Block farmland = world.getBlockAt(x, floorY, z);
                if (farmland.getType() != Material.FARMLAND) {
                    continue;
                }
                Block crop = world.getBlockAt(x, floorY + 1, z);
                if (crop.getType() == Material.AIR || crop.getType() == Material.CAVE_AIR || crop.getType() == Material.VOID_AIR) {
                    emptyPlots.add(crop);
                }
            }
        }

        int planted = 0;
        for (int i = 0; i < count && !emptyPlots.isEmpty(); i++) {
            int idx = random.nextInt(emptyPlots.size());
            Block crop = emptyPlots.remove(idx);
            setTrackedType(crop.getX(), crop.getY(), crop.getZ(), Material.WHEAT);
            if (crop.getBlockData() instanceof Ageable ageable) {
                ageable.setAge(0);
                crop.setBlockData(ageable, false);
            }
            planted++;
        }
        return planted;
    }

    /**
     * Picks up to count distinct wheat blocks at random and grows each by 2 to 5 stages, capped at
     * the maximum age: a crop at age 4 rolled 5 ends at 7. Returns the number of crops touched,
     * including ones already at full age, and 0 when the field has no wheat, as after a flower
     * swap or flood.
     */
    private int bonemealRandomCrops(int count) {
        if (world == null) {
            return 0;
        }

        List<Block> crops = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                Block crop = world.getBlockAt(x, floorY + 1, z);
                if (crop.getType() == Material.WHEAT) {
                    crops.add(crop);
                }
            }
        }

        if (crops.isEmpty()) {
            return 0;
        }

        int grown = 0;
        for (int i = 0; i < count && !crops.isEmpty(); i++) {
            int idx = random.nextInt(crops.size());
            Block crop = crops.remove(idx);
            if (crop.getBlockData() instanceof Ageable ageable) {
                int growth = 2 + random.nextInt(4);
                ageable.setAge(Math.min(ageable.getMaximumAge(), ageable.getAge() + growth));
                crop.setBlockData(ageable, false);
                grown++;
            }
        }

        return grown;
    }

    /**
     * Takes up to seconds off the clock without going below zero and returns what was actually
     * taken: with 3 seconds left a drain of 5 returns 3.
     */
    private int drainRoundClock(int seconds) {
        if (seconds <= 0) {
            return 0;
        }

        int before = remainingSeconds;
        remainingSeconds = Math.max(0, remainingSeconds - seconds);
        return before - remainingSeconds;
    }

    /**
     * Gives each wheat block an independent 9 percent chance to advance one stage and returns how
     * many did.
     */
    private int advanceRandomWheatGrowth() {
        if (world == null) {
            return 0;
        }

        int grown = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                Block crop = world.getBlockAt(x, floorY + 1, z);
                if (crop.getType() != Material.WHEAT) {
                    continue;
                }
                if (random.nextInt(100) >= RANDOM_GROWTH_CHANCE_PERCENT) {
                    continue;
                }
                if (advanceCropAge(crop, 1)) {
                    grown++;
                }
            }
        }
        return grown;
    }

    /**
     * Advances by at least one stage, clamped to the maximum age, and returns false when the block
     * has no age or is already mature, so callers count only real growth.
     */
    private boolean advanceCropAge(Block crop, int stages) {
        if (!(crop.getBlockData() instanceof Ageable ageable)) {
            return false;
        }
        int nextAge = Math.min(ageable.getMaximumAge(), ageable.getAge() + Math.max(1, stages));
        if (nextAge == ageable.getAge()) {
            return false;
        }
        ageable.setAge(nextAge);
        crop.setBlockData(ageable, false);
        return true;
    }

    /**
     * Every WHEAT block on the crop layer becomes a random flower through setTrackedType, so the
     * flowers are undone on restore; flowers no longer count as wheat for scoring, bonemeal or
     * growth.
     */
    private void replaceCropsWithFlowers() {
        if (world == null) {
            return;
        }
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                Block crop = world.getBlockAt(x, floorY + 1, z);
                if (crop.getType() != Material.WHEAT) {
                    continue;
                }
                Material flower = FLOWERS.get(random.nextInt(FLOWERS.size()));
                setTrackedType(x, floorY + 1, z, flower);
            }
        }
    }

    /**
     * Turns every field floor block into water and clears the crop layer, then schedules one drain
     * task for the pending deadline and returns the seconds until that drain, never less than 15.
     * Floods stack: a first flood drains after 15 seconds, and a second one 5 seconds later pushes
     * the deadline to 30 seconds after the first, so it reports 25 seconds and reschedules the
     * drain 500 ticks out.
     */
    private int floodField() {
        if (world == null) {
            return 0;
        }
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                setTrackedType(x, floorY, z, Material.WATER);
                setTrackedType(x, floorY + 1, z, Material.AIR);
            }
        }
        long now = System.currentTimeMillis();
        long floodDurationMs = FLOOD_DURATION_SECONDS * 1000L;
        // Repeated floods extend the pending drain deadline instead of resetting it
        if (floodDrainDeadlineMs > now) {
            floodDrainDeadlineMs += floodDurationMs;
        } else {
            floodDrainDeadlineMs = now + floodDurationMs;
        }

        // Only one drain task is pending at a time; the old one is cancelled and replaced with one
        // aimed at the extended deadline.
        if (floodDrainTask != null) {
            floodDrainTask.cancel();
        }
        long delayMs = Math.max(50L, floodDrainDeadlineMs - now);
        // Milliseconds convert to 50-millisecond ticks rounding up, so 15000 ms is 300 ticks and
        // 1001 ms is 21.
        long delayTicks = Math.max(1L, (delayMs + 49L) / 50L);
        floodDrainTask = new BukkitRunnable() {
            @Override
            public void run() {
                // If the round has ended by the time the drain fires, it only clears the flood
                // bookkeeping and leaves the blocks to restoreTerrain.
                if (!running || world == null) {
                    floodDrainTask = null;
                    floodDrainDeadlineMs = 0L;
                    return;
                }
                // These writes skip setTrackedType; the same blocks were recorded by the flood, so
                // restore still returns their pre-game data. After draining, the field floor is
                // dirt with nothing on it.
                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        world.getBlockAt(x, floorY, z).setType(Material.DIRT, false);
                        world.getBlockAt(x, floorY + 1, z).setType(Material.AIR, false);
                    }
                }
                floodDrainTask = null;
                floodDrainDeadlineMs = 0L;
                overlayState.recordSystem("Wheat Sprint flood drained");
                plugin.refreshOverlayState();
            }
        }.runTaskLater(plugin, delayTicks);

        long remainingMs = Math.max(0L, floodDrainDeadlineMs - now);
        // Rounds the remaining time up to whole seconds and never reports under the base 15.
        return (int) Math.max(FLOOD_DURATION_SECONDS, (remainingMs + 999L) / 1000L);
    }

    /**
     * Writes back each recorded block's original data with physics off, in hash map order, then
     * forces the saved tile state over it when one was captured. Keys whose world is not loaded
     * are skipped. Both maps are cleared afterwards, so a second call does nothing.
     */
    private void restoreTerrain() {
        for (Map.Entry<BlockKey, BlockData> entry : originalBlocks.entrySet()) {
            BlockKey key = entry.getKey();
            World blockWorld = Bukkit.getWorld(key.worldName());
            if (blockWorld == null) {
                continue;
            }
            blockWorld.getBlockAt(key.x(), key.y(), key.z()).setBlockData(entry.getValue(), false);
            BlockState savedState = originalStates.get(key);
            if (savedState != null) {
                savedState.update(true, false);
            }
        }
        originalBlocks.clear();
        originalStates.clear();
    }

    /**
     * Moves every player in the arena world whose block column lies in the restore footprint to an
     * exit point before blocks are restored around them.
     */
    private void evacuatePlayersBeforeRestore() {
        if (world == null) {
            return;
        }
        Location safeDestination = resolveSafeExitLocation();
        for (Player player : world.getPlayers()) {
            if (!isInRestoreFootprint(player.getLocation())) {
                continue;
            }
            player.teleport(safeDestination);
        }
    }

    /**
     * Uses the world spawn unless it lies within the arena footprint, in which case it picks a
     * point on the center column 18.5 blocks past maxZ, then lifts it into open air.
     */
    private Location resolveSafeExitLocation() {
        Location candidate = world.getSpawnLocation().clone();
        if (isInRestoreFootprint(candidate)) {
            candidate = new Location(world, centerX + 0.5, floorY + 1.0, maxZ + FIELD_SIZE + 8.5, 180f, 0f);
        }
        return ensureBreathableLocation(candidate);
    }

    /**
     * Centers the location on its block, lifts it to at least one above the highest block in that
     * column, then climbs one block at a time until both the feet and head blocks are air. The
     * climb stops two blocks below the world's max height even if no air pair is found, so the
     * loop always ends.
     */
    private Location ensureBreathableLocation(Location candidate) {
        int blockX = candidate.getBlockX();
        int blockZ = candidate.getBlockZ();
        int highestY = world.getHighestBlockYAt(blockX, blockZ);
        Location safe = candidate.clone();
        safe.setX(blockX + 0.5);
        safe.setZ(blockZ + 0.5);
        safe.setY(Math.max(candidate.getY(), highestY + 1.0));

        int maxY = world.getMaxHeight() - 2;
        while (safe.getBlockY() < maxY) {
            org.bukkit.block.Block feet = world.getBlockAt(safe);
            org.bukkit.block.Block head = world.getBlockAt(blockX, safe.getBlockY() + 1, blockZ);
            if (feet.getType().isAir() && head.getType().isAir()) {
                break;
            }
            safe.setY(safe.getY() + 1.0);
        }

        return safe;
    }

    /**
     * Matches by block x and z only, at any height: the field plus its ring, and the single glass
     * pad column. Null locations and ones in other worlds never match.
     */
    private boolean isInRestoreFootprint(Location location) {
        if (location == null || world == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }

        int x = location.getBlockX();
        int z = location.getBlockZ();
        if (x >= minX - 1 && x <= maxX + 1 && z >= minZ - 1 && z <= maxZ + 1) {
            return true;
        }

        return x == centerX && z == maxZ + 2;
    }

    /**
     * Same horizontal box as the footprint without the pad, limited in height from floorY - 1 to
     * floorY + 7, the taller of the barrier and cleared heights plus two.
     */
    private boolean isInsidePlayableArena(Location location) {
        if (location == null || world == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }

        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= minX - 1
            && x <= maxX + 1
            && z >= minZ - 1
            && z <= maxZ + 1
            && y >= floorY - 1
            && y <= floorY + Math.max(BARRIER_HEIGHT, ARENA_CLEAR_HEIGHT) + 2;
    }

    /**
     * Only entities whose UUIDs were recorded by the spawn helpers are removed; ones already gone
     * or invalid are skipped.
     */
    private void removeSpawnedEntities() {
        for (UUID uuid : spawnedEntities) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        spawnedEntities.clear();
    }

    /**
     * Sends the same action text to server chat and to the overlay's event log.
     */
    private void announce(String user, String action) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[WheatSprint] " + ChatColor.AQUA + user + ChatColor.GRAY + " -> " + ChatColor.WHITE + action);
        overlayState.recordSystem("Wheat Sprint: " + user + " " + action);
    }

    /**
     * Keyed by username, so gifts from one name accumulate into one tally.
     */
    private void recordHelper(GameEvent event) {
        helperTallies.computeIfAbsent(event.getUsername(), ignored -> new GiftTally(event.getUsername())).add(event.getCoins());
    }

    private void recordSaboteur(GameEvent event) {
        saboteurTallies.computeIfAbsent(event.getUsername(), ignored -> new GiftTally(event.getUsername())).add(event.getCoins());
    }

    /**
     * Orders tallies by total coins, highest first, and keeps the top limit (at least one) as
     * username, coins and gift-count rows; ties have no defined order since the source is a hash
     * map.
     */
    private List<Map<String, Object>> snapshotTally(Map<String, GiftTally> source, int limit) {
        return source.values().stream()
            .sorted((a, b) -> Integer.compare(b.coins(), a.coins()))
            .limit(Math.max(1, limit))
            .map(tally -> {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("username", tally.username());
                row.put("coins", tally.coins());
                row.put("gifts", tally.gifts());
                return row;
            })
            .toList();
    }

    /**
     * Sums wheat seed counts across every inventory slot, feeding the countdown's refill
     * threshold.
     */
    private int countSeeds(Player player) {
        int total = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == Material.WHEAT_SEEDS) {
                total += item.getAmount();
            }
        }
        return total;
    }

    /**
     * Picks a uniformly random field column and returns its block center one above the floor.
     */
    private Location randomFieldLocation() {
        int x = minX + random.nextInt(FIELD_SIZE);
        int z = minZ + random.nextInt(FIELD_SIZE);
        return new Location(world, x + 0.5, floorY + 1, z + 0.5);
    }

    private boolean isInField(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /**
     * Besides checking identity, claims the streamer role for the given player when none is set
     * and prepares them, which clears their inventory and teleports them to spawn.
     */
    private boolean isStreamer(Player player) {
        if (streamerId == null) {
            streamerId = player.getUniqueId();
            prepareStreamer(player);
            return true;
        }
        return streamerId.equals(player.getUniqueId());
    }

    /**
     * Returns the streamer only while online, so callers treat null as no streamer to act on.
     */
    private Player getStreamerPlayer() {
        if (streamerId == null) {
            return null;
        }
        Player player = Bukkit.getPlayer(streamerId);
        return (player == null || !player.isOnline()) ? null : player;
    }

    /**
     * Chooses the online player in targetWorld closest to anchor by squared distance; with a null
     * anchor every distance is 0 and the first such player wins. If nobody is in that world it
     * falls back to the first online player, and it returns null when nobody is online or the
     * world is null.
     */
    private UUID pickStreamer(World targetWorld, Location anchor) {
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        if (targetWorld == null || Bukkit.getOnlinePlayers().isEmpty()) {
            return null;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getWorld().equals(targetWorld)) {
                continue;
            }
            double dist = anchor == null ? 0 : player.getLocation().distanceSquared(anchor);
            if (best == null || dist < bestDist) {
                best = player;
                bestDist = dist;
            }
        }
        if (best == null) {
            best = Bukkit.getOnlinePlayers().iterator().next();
        }
        return best.getUniqueId();
    }

    /**
     * With anyone online, the arena centers on the first online player's block column, with the
     * floor at the highest block there and at least one above the world minimum. Otherwise the
     * world comes from setup.arena.world, then setup.spawn.world, then the first loaded world, and
     * center and floor come from setup.arena keys, falling back to setup.spawn keys and then the
     * world spawn. Returns null only when no world is loaded.
     */
    private ArenaAnchor resolveAnchor() {
        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            Player streamer = Bukkit.getOnlinePlayers().iterator().next();
            World world = streamer.getWorld();
            int streamerX = streamer.getLocation().getBlockX();
            int streamerZ = streamer.getLocation().getBlockZ();
            int surfaceY = Math.max(world.getMinHeight() + 1, world.getHighestBlockYAt(streamerX, streamerZ));
            Location centerSpawn = new Location(world, streamerX + 0.5, surfaceY + 1.0, streamerZ + 0.5, streamer.getLocation().getYaw(), streamer.getLocation().getPitch());
            return new ArenaAnchor(world, streamerX, streamerZ, surfaceY, centerSpawn);
        }

        String worldName = plugin.getConfig().getString("setup.arena.world", "");
        if (worldName.isBlank()) {
            worldName = plugin.getConfig().getString("setup.spawn.world", "");
        }
        World world = worldName.isBlank() ? null : Bukkit.getWorld(worldName);
        if (world == null && !Bukkit.getWorlds().isEmpty()) {
            world = Bukkit.getWorlds().getFirst();
        }
        if (world == null) {
            return null;
        }

        int defaultCenterX = world.getSpawnLocation().getBlockX();
        int defaultCenterZ = world.getSpawnLocation().getBlockZ();
        int defaultFloorY = world.getSpawnLocation().getBlockY() - 1;

        int resolvedCenterX = plugin.getConfig().getInt("setup.arena.center.x", plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
        int resolvedCenterZ = plugin.getConfig().getInt("setup.arena.center.z", plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
        // Floor falls back to setup.spawn.y minus one; with neither key set the inner default
        // defaultFloorY + 1, minus one, gives one below the world spawn, so a spawn y of 65 yields
        // floor 64.
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y", plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);
        Location fallbackSpawn = new Location(world, resolvedCenterX + 0.5, resolvedFloorY + 1.0, resolvedCenterZ + 0.5, 180f, 0f);

        // The configured spawn coordinates are used only when setup.spawn.world names a loaded
        // world equal to the arena world and setup.spawn.x is present; a missing or different
        // spawn world logs a warning and keeps the fallback at the arena center.
        String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
        World configuredSpawnWorld = spawnWorldName.isBlank() ? null : Bukkit.getWorld(spawnWorldName);
        Location spawn = fallbackSpawn;
        if (!spawnWorldName.isBlank() && configuredSpawnWorld == null) {
            plugin.getLogger().warning("WheatSprint setup.spawn.world '" + spawnWorldName + "' was not found; forcing spawn into arena world '" + world.getName() + "'.");
        } else if (configuredSpawnWorld != null && !configuredSpawnWorld.equals(world)) {
            plugin.getLogger().warning("WheatSprint setup.spawn.world '" + spawnWorldName + "' differs from arena world '" + world.getName() + "'; forcing spawn into arena world.");
        } else if (configuredSpawnWorld != null && plugin.getConfig().contains("setup.spawn.x")) {
            spawn = new Location(world,
                plugin.getConfig().getDouble("setup.spawn.x"),
                plugin.getConfig().getDouble("setup.spawn.y"),
                plugin.getConfig().getDouble("setup.spawn.z"),
                (float) plugin.getConfig().getDouble("setup.spawn.yaw", 180.0),
                (float) plugin.getConfig().getDouble("setup.spawn.pitch", 0.0)
            );
        }

        return new ArenaAnchor(world, resolvedCenterX, resolvedCenterZ, resolvedFloorY, spawn);
    }

    /**
     * Records the block's data, plus its tile state if any, the first time a coordinate is touched
     * in a round, so later changes to the same block never overwrite the pre-game snapshot. The
     * type is set with physics off and only when it differs, though the block is recorded even
     * when nothing changes. Does nothing before a world is set.
     */
    private void setTrackedType(int x, int y, int z, Material type) {
        if (world == null) {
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
        if (block.getType() != type) {
            block.setType(type, false);
        }
    }

    /**
     * Formats as zero-padded minutes and seconds, treating negatives as zero: 125 gives 02:05, and
     * minutes beyond 99 simply grow wider.
     */
    private String formatDuration(long totalSeconds) {
        long minutes = Math.max(0L, totalSeconds) / 60L;
        long seconds = Math.max(0L, totalSeconds) % 60L;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Identifies a block by world name and coordinates so restore can look the world up by name.
     */
    private record BlockKey(String worldName, int x, int y, int z) {}

    /**
     * Arena center, floor height and preferred spawn as resolved by resolveAnchor; start uses only
     * the spawn's yaw and pitch.
     */
    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {}

    /**
     * Running total per username of coins given and number of gifts.
     */
    private static final class GiftTally {
        private final String username;
        private int coins;
        private int gifts;

        private GiftTally(String username) {
            this.username = username;
        }

        /**
         * Negative coin values add nothing to the total but still count as a gift.
         */
        private void add(int coins) {
            this.coins += Math.max(0, coins);
            this.gifts++;
        }

        private String username() {
            return username;
        }

        private int coins() {
            return coins;
        }

        private int gifts() {
            return gifts;
        }
    }
}
