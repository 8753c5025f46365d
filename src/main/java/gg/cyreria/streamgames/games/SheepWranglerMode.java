/*
 * Runs a sheep-herding round inside an arena that it builds around a configured anchor. start
 * resolves the world and centre and records every block before overwriting it. It then builds the
 * field, pens and gates, fills four colored holding pens, picks a streamer, registers its
 * listeners and starts two repeating tasks. The one-second countdown task ticks the timer, rotates
 * the target color and replaces a missing streamer, while the two-second capture task scores sheep
 * standing in the main pen and ends the round at the target. Gift events arriving through
 * handleEvent add sheep, recolor them, release wolves or open gates. finishRound cleans up and
 * asks the game manager to stop the game, and stop cancels tasks, unregisters listeners, evacuates
 * the field and writes the saved blocks back.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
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
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Gate;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityBreedEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * All listener methods and scheduled tasks check the running flag first, so they act only between
 * start and finishRound or stop, even though the listener stays registered until stop.
 */
public class SheepWranglerMode extends GameMode implements Listener {
    /**
     * With a half width of 16 the field covers 33 x 33 blocks, from centre minus 16 to centre plus
     * 16; its outer row holds the oak fence perimeter.
     */
    private static final int FIELD_HALF = 16;
    /**
     * A pen half width of 2 gives a 5 x 5 footprint whose outer ring is fence, which leaves a 3 x
     * 3 interior.
     */
    private static final int PEN_HALF = 2;
    private static final int HOLDING_PEN_HALF = 2;
    /**
     * Holding pens sit 10 blocks diagonally from the centre. With half width 2 they span 8 to 12
     * blocks out, well inside the field's 15-block interior.
     */
    private static final int HOLDING_PEN_OFFSET = 10;
    /**
     * The outer wall ring sits at distance 17, one block outside the field fence: glass at floor
     * level with barrier blocks OUTER_WALL_HEIGHT high above it.
     */
    private static final int OUTER_WALL_HALF = 17;
    private static final int OUTER_WALL_HEIGHT = 4;

    /**
     * The configured round length is clamped in start to at least 60 seconds, so a configured 30
     * becomes 60.
     */
    private static final int DEFAULT_ROUND_SECONDS = 300;
    private static final int DEFAULT_TARGET_SCORE = 10;
    /**
     * Seconds between target color changes. The countdown task also uses it to reset
     * nextColorChangeSeconds after each change.
     */
    private static final int TARGET_CHANGE_INTERVAL_SECONDS = 60;
    /**
     * recentCaptures is trimmed to this many entries, newest first.
     */
    private static final int RECENT_CAPTURE_LIMIT = 10;

    private static final int INITIAL_SHEEP_PER_PEN = 5;

    private static final int TIER_ONE_EXTRA_SHEEP = 1;
    private static final int TIER_FIVE_DYE_COUNT = 2;
    private static final int GOLDEN_SHEEP_POINTS = 3;
    private static final int TIER_999_STAMPEDE_SHEEP = 10;
    private static final int TIER_999_GATE_SECONDS = 8;

    /**
     * Each entry gives a pen centre offset, the color of the sheep spawned in it, and the floor
     * fill and centre blocks. The list order also fixes the order of ALLOWED_COLORS.
     */
    private static final List<HoldingPenSpec> HOLDING_PENS = List.of(
            new HoldingPenSpec(-HOLDING_PEN_OFFSET, -HOLDING_PEN_OFFSET, DyeColor.WHITE, Material.WHITE_CONCRETE, Material.IRON_BLOCK),
            new HoldingPenSpec(HOLDING_PEN_OFFSET, -HOLDING_PEN_OFFSET, DyeColor.ORANGE, Material.ORANGE_CONCRETE, Material.ORANGE_WOOL),
            new HoldingPenSpec(-HOLDING_PEN_OFFSET, HOLDING_PEN_OFFSET, DyeColor.MAGENTA, Material.MAGENTA_CONCRETE, Material.MAGENTA_WOOL),
            new HoldingPenSpec(HOLDING_PEN_OFFSET, HOLDING_PEN_OFFSET, DyeColor.LIGHT_BLUE, Material.LIGHT_BLUE_CONCRETE, Material.LIGHT_BLUE_WOOL)
    );
    /**
     * The four pen colors form the pool for target colors, random sheep colors and dye shuffles,
     * and they are the fixed first keys of sheepByColor.
     */
    private static final List<DyeColor> ALLOWED_COLORS = HOLDING_PENS.stream()
            .map(HoldingPenSpec::sheepColor)
            .toList();

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();
    /**
     * Holds the first-seen block data for every position this mode changes. Later writes to the
     * same position keep the earlier snapshot, so restoreTerrain returns the pre-round block.
     */
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    /**
     * Tile-entity states captured alongside originalBlocks. restoreTerrain re-applies them after
     * the block data so that container-like blocks get their contents back.
     */
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
    /**
     * UUIDs of the sheep and wolves this mode spawned. Only sheep in this set can score or be
     * counted, and these entities are exempt from the ambient evacuation.
     */
    private final Set<UUID> spawnedEntities = new HashSet<>();
    /**
     * Subset of spawnedEntities that score GOLDEN_SHEEP_POINTS. An id leaves the set on capture,
     * on expiry or on death.
     */
    private final Set<UUID> goldenSheep = new HashSet<>();
    /**
     * Positions of every fence gate built for the pens, used to open or close them all together.
     */
    private final List<BlockKey> penGateBlocks = new ArrayList<>();
    /**
     * Capture log shown on the overlay, newest entry first and capped at RECENT_CAPTURE_LIMIT.
     */
    private final ArrayDeque<Map<String, Object>> recentCaptures = new ArrayDeque<>();

    private boolean running;
    /**
     * Null while the round is unresolved and set to "win" or "fail" by finishRound. It makes
     * finishRound run once and stops stop from posting its own message.
     */
    private String completedState;
    private int centerX;
    private int centerZ;
    private int floorY;
    private int score;
    private int targetScore;
    private int roundSeconds;
    private int remainingSeconds;
    /**
     * Seconds until the next target color rotation. The countdown task decrements it and resets it
     * to TARGET_CHANGE_INTERVAL_SECONDS.
     */
    private int nextColorChangeSeconds;
    private DyeColor targetColor;
    private UUID streamerId;
    private Location spawnLocation;
    private World world;
    /**
     * Wall-clock deadline in milliseconds until which the pen gates stay open. Zero means no
     * pending open window.
     */
    private long penGateOpenUntilMs;

    /**
     * Handles for the repeating and delayed tasks. stop cancels all of them and nulls them so that
     * a second stop does nothing extra.
     */
    private BukkitTask countdownTask;
    private BukkitTask captureTask;
    private BukkitTask penGateCloseTask;

    public SheepWranglerMode(StreamGamesPlugin plugin) {
        // The id "sheepwrangler" is what finishRound compares against the game manager's active
        // game name before stopping it.
        super("sheepwrangler");
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    @Override
    public void start() {
        // Without a resolvable world nothing is built or registered, so the mode stays not
        // running.
        ArenaAnchor anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("SheepWrangler could not resolve setup world/anchor.");
            return;
        }

        this.world = anchor.world();
        this.centerX = anchor.centerX();
        this.centerZ = anchor.centerZ();
        this.floorY = anchor.floorY();

        // Values from config are clamped: a round shorter than 60 seconds becomes 60, and a target
        // score below 1 becomes 1.
        this.roundSeconds = Math.max(60, plugin.getConfig().getInt("game.sheepwrangler.round-seconds", DEFAULT_ROUND_SECONDS));
        this.targetScore = Math.max(1, plugin.getConfig().getInt("game.sheepwrangler.target-score", DEFAULT_TARGET_SCORE));
        this.remainingSeconds = roundSeconds;
        this.nextColorChangeSeconds = TARGET_CHANGE_INTERVAL_SECONDS;

        this.score = 0;
        // Passing null lets any of the four pen colors be chosen for the first target.
        this.targetColor = randomTargetColor(null);
        this.penGateOpenUntilMs = 0L;
        this.running = true;
        this.completedState = null;
        // State from any previous run is cleared first, so the restore maps and the entity sets
        // describe only this round.
        this.originalBlocks.clear();
        this.originalStates.clear();
        this.spawnedEntities.clear();
        this.goldenSheep.clear();
        this.penGateBlocks.clear();
        this.recentCaptures.clear();

        // The arena must exist before the clearing and spawning below, because those place sheep
        // on the new floor and test field bounds around it.
        buildArenaTracked();

        // The counts are kept so the cleanup messages can be posted after the start announcement.
        int removedStartHostiles = clearHostilesInField();
        int movedStartAmbient = evacuateAmbientLivingFromField();
        int removedStartItems = clearLooseItemsInField();

        spawnInitialSheep();

        // The spawn location must be resolved before pickStreamer, which measures distance from
        // it, and before prepareStreamer, which teleports the streamer to it.
        spawnLocation = resolveStartingSpawnLocation(anchor.spawnLocation());
        streamerId = pickStreamer(world, spawnLocation);
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamer(streamer);
        }

        // Listeners are registered only once the arena, sheep and streamer are in place. The
        // handlers also check running and world themselves.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startCountdown();
        startCaptureTask();

        announceTargetColor();
        if (removedStartHostiles > 0) {
            overlayState.recordSystem("Sheep Wrangler cleanup: removed " + removedStartHostiles + " hostile mobs from arena start");
        }
        if (movedStartAmbient > 0) {
            overlayState.recordSystem("Sheep Wrangler cleanup: moved " + movedStartAmbient + " ambient entities from arena start");
        }
        if (removedStartItems > 0) {
            overlayState.recordSystem("Sheep Wrangler cleanup: removed " + removedStartItems + " dropped items from arena start");
        }
        overlayState.recordSystem("Sheep Wrangler started");
        plugin.refreshOverlayState();
    }

    @Override
    public void stop() {
        // Clearing running first makes any task body or delayed runnable that still fires return
        // without acting.
        running = false;
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (captureTask != null) {
            captureTask.cancel();
            captureTask = null;
        }
        if (penGateCloseTask != null) {
            penGateCloseTask.cancel();
            penGateCloseTask = null;
        }
        penGateOpenUntilMs = 0L;
        // Gates are closed and the pending deadline reset before the blocks they stand on are
        // restored.
        setPenGatesOpen(false);
        HandlerList.unregisterAll(this);

        // Spawned sheep and wolves are removed, and the set cleared, before the ambient evacuation
        // runs, and players are moved out before restoreTerrain writes the original blocks back
        // around them.
        clearHostilesInField();
        removeSpawnedEntities();
        evacuateAmbientLivingFromField();
        clearLooseItemsInField();
        evacuatePlayersFromArena();
        restoreTerrain();

        // A non-null completedState means finishRound already broadcast the outcome, so the plain
        // stopped message is skipped.
        if (completedState == null) {
            overlayState.recordSystem("Sheep Wrangler stopped");
        }
        plugin.refreshOverlayState();
    }

    @Override
    public void handleEvent(GameEvent event) {
        // Tiers are tested from highest to lowest, so each event triggers exactly one effect. For
        // example 500 coins falls to the golden sheep tier, and 0 or negative coins triggers
        // nothing, but the overlay is still refreshed.
        if (!running || event == null) {
            return;
        }
        int coins = event.getCoins();
        String username = event.getUsername();
        if (coins >= 999) {
            spawnRandomSheep(TIER_999_STAMPEDE_SHEEP);
            openPenGatesForSeconds(TIER_999_GATE_SECONDS);
            announceGift(username, "Stampede! Spawned " + TIER_999_STAMPEDE_SHEEP + " sheep and opened all pen gates for " + TIER_999_GATE_SECONDS + "s");
        } else if (coins >= 499) {
            spawnGoldenSheep();
            announceGift(username, "Golden Sheep arrived: capture in the main pen for +" + GOLDEN_SHEEP_POINTS + " points");
        } else if (coins >= 99) {
            spawnWolves(2, 15);
            announceGift(username, "Wolves released! Flock scatter for 15 seconds");
        } else if (coins >= 5) {
            int dyed = dyeRandomSheep(TIER_FIVE_DYE_COUNT);
            announceGift(username, "Color shuffle: dyed " + dyed + " sheep");
        } else if (coins >= 1) {
            spawnRandomSheep(TIER_ONE_EXTRA_SHEEP);
            announceGift(username, "Spawned " + TIER_ONE_EXTRA_SHEEP + " extra sheep");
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

    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("score", score);
        state.put("targetScore", targetScore);
        state.put("targetColor", targetColor.name().toLowerCase());
        state.put("targetColorHex", colorHex(targetColor));
        putTimerState(state);
        state.put("status", completedState == null ? "running" : completedState);
        state.put("nextColorChange", nextColorChangeSeconds);
        state.put("sheepByColor", snapshotSheepByColor());
        state.put("recentCaptures", new ArrayList<>(recentCaptures));
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (streamerId != null && streamerId.equals(event.getPlayer().getUniqueId())) {
            streamerId = null;
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!running || world == null || spawnLocation == null) {
            return;
        }
        if (!isStreamer(event.getPlayer())) {
            return;
        }
        Location to = event.getTo();
        // A move with no destination world, or a move into another world, sends the streamer back
        // to the spawn location with momentum and fall damage cleared.
        if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
            event.getPlayer().teleport(spawnLocation);
            event.getPlayer().setVelocity(new Vector(0, 0, 0));
            event.getPlayer().setFallDistance(0f);
            return;
        }
        if (isInsideFieldBounds(to)) {
            return;
        }

        // Leaving the field volume clamps the player back inside near where they crossed instead
        // of sending them to the spawn point.
        Location safeReturn = resolveFieldReturnLocation(to);
        event.getPlayer().teleport(safeReturn);
        event.getPlayer().setVelocity(new Vector(0, 0, 0));
        event.getPlayer().setFallDistance(0f);
        event.getPlayer().sendMessage(ChatColor.GRAY + "You left the field. Returned inside.");
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!running || world == null) {
            return;
        }
        Block block = event.getBlock();
        if (!block.getWorld().equals(world)) {
            return;
        }
        if (!isInsideFieldFootprint(block.getX(), block.getZ())) {
            return;
        }
        if (block.getY() > floorY) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        if (!running || world == null) {
            return;
        }
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (!isStreamer(event.getPlayer())) {
            return;
        }
        if (!(event.getRightClicked() instanceof Sheep sheep)) {
            return;
        }
        if (!sheep.getWorld().equals(world)) {
            return;
        }
        if (!isInsideFieldBounds(sheep.getLocation())) {
            return;
        }
        ItemStack held = event.getPlayer().getInventory().getItemInMainHand();
        if (held.getType() == Material.WHEAT) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onEntityBreed(EntityBreedEvent event) {
        if (!running || world == null) {
            return;
        }
        if (!(event.getEntity() instanceof Sheep sheep) || !sheep.getWorld().equals(world)) {
            return;
        }
        if (!isInsideFieldBounds(sheep.getLocation())) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!running || world == null) {
            return;
        }
        if (!event.getLocation().getWorld().equals(world) || !isInsideFieldBounds(event.getLocation())) {
            return;
        }
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        if (!running || world == null) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player) {
            return;
        }
        if (!entity.getWorld().equals(world) || !isInsideFieldBounds(entity.getLocation())) {
            return;
        }
        event.getDrops().clear();
        event.setDroppedExp(0);
        spawnedEntities.remove(entity.getUniqueId());
        goldenSheep.remove(entity.getUniqueId());
    }

    /**
     * Runs every 20 ticks, about once a second, starting after one second. In a timerless round
     * remainingSeconds never changes and the timer never ends the round, but the color rotation
     * still runs.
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
                if (nextColorChangeSeconds > 0) {
                    nextColorChangeSeconds--;
                }
                // If the streamer has gone offline, another player is picked and prepared each
                // tick until one is found.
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
                // Example: when nextColorChangeSeconds goes from 1 to 0 on this tick, a color
                // other than the current target is chosen, the counter resets to 60 and the change
                // is announced.
                if (nextColorChangeSeconds <= 0) {
                    targetColor = randomTargetColor(targetColor);
                    nextColorChangeSeconds = TARGET_CHANGE_INTERVAL_SECONDS;
                    announceTargetColor();
                }
                plugin.refreshOverlayState();

                // The capture task usually ends the round as soon as the score reaches the target,
                // so this branch normally reports a failed "timer expired". finishRound clears
                // running, and the next tick cancels this task.
                if (remainingSeconds <= 0 && !isTimerlessRound()) {
                    finishRound(score >= targetScore, score >= targetScore ? "target reached" : "timer expired");
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    private boolean isTimerlessRound() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    /**
     * Timerless rounds publish only a label and mode. Timed rounds add the formatted and raw
     * seconds, for example 125 seconds gives "02:05".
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

    private void startCaptureTask() {
        // Runs every 40 ticks, about every two seconds. Each sheep standing in the main pen's
        // inner 3 x 3 is scored and removed. The score can drop below zero, and finishing returns
        // at once, leaving the rest of the captured list to finishRound's entity removal.
        captureTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running || world == null) {
                    cancel();
                    return;
                }
                List<Sheep> captured = sheepInScoringPen();
                if (captured.isEmpty()) {
                    return;
                }
                for (Sheep sheep : captured) {
                    int delta;
                    String label;
                    // goldenSheep.remove returns true only the first time, so a golden sheep
                    // scores its bonus once whatever its wool color. Example: with orange
                    // targeted, capturing an orange, a white and a golden sheep gives +1, -1 and
                    // +3, a net of +3.
                    if (goldenSheep.remove(sheep.getUniqueId())) {
                        delta = GOLDEN_SHEEP_POINTS;
                        label = "golden";
                    } else {
                        DyeColor color = sheep.getColor();
                        label = color.name().toLowerCase();
                        delta = (color == targetColor) ? 1 : -1;
                    }
                    score += delta;
                    addCaptureEntry(label, delta, score);
                    spawnedEntities.remove(sheep.getUniqueId());
                    // Removing the sheep stops it from scoring again on the next cycle.
                    sheep.remove();
                    if (score >= targetScore) {
                        finishRound(true, "score target reached");
                        return;
                    }
                }
                // The overlay is refreshed only when something was captured and the round did not
                // end, because finishRound refreshes it itself.
                plugin.refreshOverlayState();
            }
        }.runTaskTimer(plugin, 40L, 40L);
    }

    /**
     * Build order matters because later writes overwrite earlier ones: first the outer glass and
     * barrier ring at distance 17, then the field as dirt under grass with four layers of air
     * above, then the fence perimeter at distance 16, then the pens on top.
     */
    private void buildArenaTracked() {
        for (int x = centerX - OUTER_WALL_HALF; x <= centerX + OUTER_WALL_HALF; x++) {
            for (int z = centerZ - OUTER_WALL_HALF; z <= centerZ + OUTER_WALL_HALF; z++) {
                boolean edge = Math.abs(x - centerX) == OUTER_WALL_HALF || Math.abs(z - centerZ) == OUTER_WALL_HALF;
                if (!edge) {
                    continue;
                }
                setTrackedType(x, floorY, z, Material.GLASS);
                for (int y = 1; y <= OUTER_WALL_HEIGHT; y++) {
                    setTrackedType(x, floorY + y, z, Material.BARRIER);
                }
            }
        }

        for (int x = centerX - FIELD_HALF; x <= centerX + FIELD_HALF; x++) {
            for (int z = centerZ - FIELD_HALF; z <= centerZ + FIELD_HALF; z++) {
                setTrackedType(x, floorY - 1, z, Material.DIRT);
                setTrackedType(x, floorY, z, Material.GRASS_BLOCK);
                // The air layers from floorY + 1 to floorY + 4 clear anything standing on the
                // field, and the fence loops below then replace part of the lowest layer.
                for (int y = floorY + 1; y <= floorY + 4; y++) {
                    setTrackedType(x, y, z, Material.AIR);
                }
            }
        }

        for (int x = centerX - FIELD_HALF; x <= centerX + FIELD_HALF; x++) {
            setTrackedType(x, floorY + 1, centerZ - FIELD_HALF, Material.OAK_FENCE);
            setTrackedType(x, floorY + 1, centerZ + FIELD_HALF, Material.OAK_FENCE);
        }
        for (int z = centerZ - FIELD_HALF; z <= centerZ + FIELD_HALF; z++) {
            setTrackedType(centerX - FIELD_HALF, floorY + 1, z, Material.OAK_FENCE);
            setTrackedType(centerX + FIELD_HALF, floorY + 1, z, Material.OAK_FENCE);
        }

        // The gate list is rebuilt from scratch here, so it ends with the 12 gates the pens add:
        // four for the main pen and two for each holding pen.
        penGateBlocks.clear();
        buildMainPenTracked();
        for (HoldingPenSpec spec : HOLDING_PENS) {
            buildHoldingPenTracked(spec);
        }
        setPenGatesOpen(false);
    }

    private void buildMainPenTracked() {
        // fillPenFloor places yellow concrete at the centre, which the next line replaces with
        // gold, so the main pen floor ends white with a gold middle.
        fillPenFloor(centerX, centerZ, PEN_HALF, Material.WHITE_CONCRETE, Material.YELLOW_CONCRETE);
        setTrackedType(centerX, floorY, centerZ, Material.GOLD_BLOCK);
        buildPenFenceRing(centerX, centerZ, PEN_HALF);

        // One gate replaces the middle fence post of each side of the main pen, so the pen can be
        // entered from all four directions.
        setTrackedGate(centerX, floorY + 1, centerZ - PEN_HALF, BlockFace.NORTH);
        setTrackedGate(centerX, floorY + 1, centerZ + PEN_HALF, BlockFace.SOUTH);
        setTrackedGate(centerX - PEN_HALF, floorY + 1, centerZ, BlockFace.WEST);
        setTrackedGate(centerX + PEN_HALF, floorY + 1, centerZ, BlockFace.EAST);
    }

    /**
     * Each holding pen gets gates on its two sides that face the field centre. For the pen at
     * offset (-10, -10), the gates go at penCenterX + 2 facing east and at penCenterZ + 2 facing
     * south.
     */
    private void buildHoldingPenTracked(HoldingPenSpec spec) {
        int penCenterX = centerX + spec.offsetX();
        int penCenterZ = centerZ + spec.offsetZ();
        fillPenFloor(penCenterX, penCenterZ, HOLDING_PEN_HALF, spec.floorFill(), spec.floorCenter());
        buildPenFenceRing(penCenterX, penCenterZ, HOLDING_PEN_HALF);
        setTrackedGate(penCenterX + (spec.offsetX() < 0 ? HOLDING_PEN_HALF : -HOLDING_PEN_HALF), floorY + 1, penCenterZ,
                spec.offsetX() < 0 ? BlockFace.EAST : BlockFace.WEST);
        setTrackedGate(penCenterX, floorY + 1, penCenterZ + (spec.offsetZ() < 0 ? HOLDING_PEN_HALF : -HOLDING_PEN_HALF),
                spec.offsetZ() < 0 ? BlockFace.SOUTH : BlockFace.NORTH);
    }

    /**
     * Fills the (2 * half + 1) square at floor level and then overwrites its centre block.
     */
    private void fillPenFloor(int penCenterX, int penCenterZ, int half, Material fill, Material center) {
        for (int x = penCenterX - half; x <= penCenterX + half; x++) {
            for (int z = penCenterZ - half; z <= penCenterZ + half; z++) {
                setTrackedType(x, floorY, z, fill);
            }
        }
        setTrackedType(penCenterX, floorY, penCenterZ, center);
    }

    /**
     * Places fences only on the perimeter of the square one block above the floor. A half width of
     * 2 gives 16 fence blocks around a 3 x 3 interior.
     */
    private void buildPenFenceRing(int penCenterX, int penCenterZ, int half) {
        for (int x = penCenterX - half; x <= penCenterX + half; x++) {
            for (int z = penCenterZ - half; z <= penCenterZ + half; z++) {
                boolean edge = x == penCenterX - half || x == penCenterX + half || z == penCenterZ - half || z == penCenterZ + half;
                if (edge) {
                    setTrackedType(x, floorY + 1, z, Material.OAK_FENCE);
                }
            }
        }
    }

    /**
     * The block goes through setTrackedType first, so its original data is snapshotted before it
     * becomes a gate. Facing and closed state are applied without physics updates, and the
     * position is remembered for setPenGatesOpen.
     */
    private void setTrackedGate(int x, int y, int z, BlockFace facing) {
        setTrackedType(x, y, z, Material.OAK_FENCE_GATE);
        Block block = world.getBlockAt(x, y, z);
        BlockData data = block.getBlockData();
        if (data instanceof Gate gate) {
            gate.setFacing(facing);
            gate.setOpen(false);
            block.setBlockData(gate, false);
        }
        penGateBlocks.add(new BlockKey(world.getName(), x, y, z));
    }

    /**
     * Positions that are no longer gates, for example because a player broke one, are skipped. The
     * world of the mode is used, not the name stored in the key.
     */
    private void setPenGatesOpen(boolean open) {
        for (BlockKey key : penGateBlocks) {
            Block block = world.getBlockAt(key.x(), key.y(), key.z());
            BlockData data = block.getBlockData();
            if (data instanceof Gate gate) {
                gate.setOpen(open);
                block.setBlockData(gate, false);
            }
        }
    }

    /**
     * The open window extends from the later of now and the current deadline, so stacked gifts add
     * up. Example: gates open until now plus 3 seconds, and another 8-second gift moves the
     * deadline to now plus 11 seconds. A seconds value below 1 counts as 1.
     */
    private void openPenGatesForSeconds(int seconds) {
        long addMs = Math.max(1, seconds) * 1000L;
        long nowMs = System.currentTimeMillis();
        long baseMs = Math.max(nowMs, penGateOpenUntilMs);
        // If adding the window would pass Long.MAX_VALUE, the deadline is pinned at Long.MAX_VALUE
        // instead of wrapping negative.
        if (Long.MAX_VALUE - baseMs < addMs) {
            penGateOpenUntilMs = Long.MAX_VALUE;
        } else {
            penGateOpenUntilMs = baseMs + addMs;
        }
        setPenGatesOpen(true);
        schedulePenGateClose();
    }

    /**
     * Keeps at most one close task by cancelling the previous one. The time left is converted to
     * ticks at 50 ms per tick, rounding up: 8000 ms gives 160 ticks and 8020 ms gives 161. A
     * deadline already passed gives a single tick.
     */
    private void schedulePenGateClose() {
        if (penGateCloseTask != null) {
            penGateCloseTask.cancel();
            penGateCloseTask = null;
        }
        long remainingMs = penGateOpenUntilMs - System.currentTimeMillis();
        if (remainingMs <= 0L) {
            remainingMs = 50L;
        }
        long delayTicks = Math.max(1L, (remainingMs / 50L) + ((remainingMs % 50L == 0L) ? 0L : 1L));
        penGateCloseTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The handle is cleared before a possible reschedule, so schedulePenGateClose does
                // not cancel the task that is currently running.
                penGateCloseTask = null;
                if (!running) {
                    return;
                }
                long remaining = penGateOpenUntilMs - System.currentTimeMillis();
                // If the deadline moved more than one tick into the future, because of a later
                // gift or server lag, the close is rescheduled instead of happening early.
                if (remaining > 50L) {
                    schedulePenGateClose();
                    return;
                }
                penGateOpenUntilMs = 0L;
                setPenGatesOpen(false);
            }
        }.runTaskLater(plugin, delayTicks);
    }

    /**
     * Five sheep per pen across four pens gives 20 starting sheep, each matching the color of its
     * pen.
     */
    private void spawnInitialSheep() {
        for (HoldingPenSpec spec : HOLDING_PENS) {
            spawnSheepInHoldingPen(spec, INITIAL_SHEEP_PER_PEN);
        }
    }

    /**
     * Sheep are placed on free field blocks with a uniformly random pen color, so they may already
     * match the target. Turning off far-away removal keeps them from despawning mid-round.
     */
    private void spawnRandomSheep(int count) {
        for (int i = 0; i < count; i++) {
            Location spawn = randomFieldLocationOutsidePen();
            Sheep sheep = (Sheep) world.spawnEntity(spawn, EntityType.SHEEP);
            sheep.setColor(ALLOWED_COLORS.get(random.nextInt(ALLOWED_COLORS.size())));
            sheep.setRemoveWhenFarAway(false);
            spawnedEntities.add(sheep.getUniqueId());
        }
    }

    /**
     * Every sheep gets the pen's color and is tracked, so it can later score or be recolored.
     */
    private void spawnSheepInHoldingPen(HoldingPenSpec spec, int count) {
        for (int i = 0; i < count; i++) {
            Sheep sheep = (Sheep) world.spawnEntity(randomHoldingPenLocation(spec), EntityType.SHEEP);
            sheep.setColor(spec.sheepColor());
            sheep.setRemoveWhenFarAway(false);
            spawnedEntities.add(sheep.getUniqueId());
        }
    }

    /**
     * Shuffles the live tracked sheep and recolors the first count of them. It returns how many
     * changed, which is fewer than count when fewer sheep are alive: one live sheep with count 2
     * returns 1.
     */
    private int dyeRandomSheep(int count) {
        List<Sheep> sheep = liveSheep();
        if (sheep.isEmpty()) {
            return 0;
        }
        Collections.shuffle(sheep, random);
        int changed = 0;
        for (Sheep target : sheep) {
            DyeColor current = target.getColor();
            // Passing the current color makes each pen-colored sheep take a different pen color. A
            // golden sheep's yellow isn't in the pool, so it gets any of the four colors and keeps
            // its golden bonus, because that bonus is tracked by UUID.
            DyeColor next = randomTargetColor(current);
            target.setColor(next);
            changed++;
            if (changed >= count) {
                break;
            }
        }
        return changed;
    }

    /**
     * Spawns wolves one block inside a random side of the fence, with Speed amplifier 1 for the
     * given number of seconds. They are removed when that time runs out, whether or not the round
     * is still running.
     */
    private void spawnWolves(int count, int seconds) {
        List<UUID> wolfIds = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Location spawn = randomFieldEdgeLocation();
            Wolf wolf = (Wolf) world.spawnEntity(spawn, EntityType.WOLF);
            wolf.setAdult();
            wolf.setAngry(false);
            // Duration is in ticks, so 15 seconds becomes 300 ticks.
            wolf.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, seconds * 20, 1, false, true, false));
            wolf.setRemoveWhenFarAway(false);
            spawnedEntities.add(wolf.getUniqueId());
            wolfIds.add(wolf.getUniqueId());
        }
        new BukkitRunnable() {
            @Override
            public void run() {
                for (UUID id : wolfIds) {
                    Entity entity = Bukkit.getEntity(id);
                    if (entity != null && entity.isValid()) {
                        entity.remove();
                    }
                    spawnedEntities.remove(id);
                }
            }
        }.runTaskLater(plugin, seconds * 20L);
    }

    /**
     * The golden sheep is yellow, glowing and carries a visible name. If it isn't captured within
     * 600 ticks, about 30 seconds, it is removed and untracked.
     */
    private void spawnGoldenSheep() {
        Location spawn = randomFieldLocationOutsidePen();
        Sheep sheep = (Sheep) world.spawnEntity(spawn, EntityType.SHEEP);
        sheep.setColor(DyeColor.YELLOW);
        sheep.setGlowing(true);
        sheep.setCustomName(ChatColor.GOLD + "Golden Sheep (+" + GOLDEN_SHEEP_POINTS + ")");
        sheep.setCustomNameVisible(true);
        sheep.setRemoveWhenFarAway(false);
        UUID id = sheep.getUniqueId();
        spawnedEntities.add(id);
        goldenSheep.add(id);
        new BukkitRunnable() {
            @Override
            public void run() {
                // After the round has ended, removeSpawnedEntities has already removed this sheep
                // and cleared both sets, so the expiry does nothing.
                if (!running) {
                    return;
                }
                Entity entity = Bukkit.getEntity(id);
                if (entity != null && entity.isValid()) {
                    entity.remove();
                }
                spawnedEntities.remove(id);
                goldenSheep.remove(id);
            }
        }.runTaskLater(plugin, 600L);
    }

    private List<Sheep> sheepInScoringPen() {
        List<Sheep> captured = new ArrayList<>();
        for (Sheep sheep : liveSheep()) {
            Location loc = sheep.getLocation();
            if (isInsideScoringPen(loc)) {
                captured.add(sheep);
            }
        }
        return captured;
    }

    /**
     * Turns tracked UUIDs into loaded, valid, living sheep. Wolves are filtered out by type, and
     * ids that resolve to no entity stay in the set but are skipped.
     */
    private List<Sheep> liveSheep() {
        List<Sheep> sheep = new ArrayList<>();
        for (UUID id : spawnedEntities) {
            Entity entity = Bukkit.getEntity(id);
            if (entity instanceof Sheep found && found.isValid() && !found.isDead()) {
                sheep.add(found);
            }
        }
        return sheep;
    }

    /**
     * Tests only block X and Z, so any height above or below the pen counts. Example: a sheep in
     * the fence column at centreX + 2 is not counted.
     */
    private boolean isInsideScoringPen(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        int x = location.getBlockX();
        int z = location.getBlockZ();
        // Only the interior of the main pen counts, not the fence ring itself.
        return x >= (centerX - 1) && x <= (centerX + 1) && z >= (centerZ - 1) && z <= (centerZ + 1);
    }

    /**
     * nextInt(31) gives offsets 0 to 30, so positions run from centre minus 15 to centre plus 15,
     * inside the fence. Up to 30 tries skip any pen footprint, after which a fixed point near the
     * south fence is used.
     */
    private Location randomFieldLocationOutsidePen() {
        for (int attempt = 0; attempt < 30; attempt++) {
            int x = centerX - FIELD_HALF + 1 + random.nextInt((FIELD_HALF * 2) - 1);
            int z = centerZ - FIELD_HALF + 1 + random.nextInt((FIELD_HALF * 2) - 1);
            if (!isInsideAnyPenBounds(x, z)) {
                return new Location(world, x + 0.5, floorY + 1.0, z + 0.5);
            }
        }
        return new Location(world, centerX + 0.5, floorY + 1.0, centerZ + FIELD_HALF - 1.5);
    }

    /**
     * Picks one of the four sides, then a position one block inside that side's fence and random
     * along it across the same -15 to +15 range.
     */
    private Location randomFieldEdgeLocation() {
        int edge = random.nextInt(4);
        int x;
        int z;
        if (edge == 0) {
            x = centerX - FIELD_HALF + 1;
            z = centerZ - FIELD_HALF + 1 + random.nextInt((FIELD_HALF * 2) - 1);
        } else if (edge == 1) {
            x = centerX + FIELD_HALF - 1;
            z = centerZ - FIELD_HALF + 1 + random.nextInt((FIELD_HALF * 2) - 1);
        } else if (edge == 2) {
            z = centerZ - FIELD_HALF + 1;
            x = centerX - FIELD_HALF + 1 + random.nextInt((FIELD_HALF * 2) - 1);
        } else {
            z = centerZ + FIELD_HALF - 1;
            x = centerX - FIELD_HALF + 1 + random.nextInt((FIELD_HALF * 2) - 1);
        }
        return new Location(world, x + 0.5, floorY + 1.0, z + 0.5);
    }

    /**
     * Footprints include each pen's fence ring, so a spawn is never placed on a fence post of any
     * pen.
     */
    private boolean isInsideAnyPenBounds(int x, int z) {
        if (isInsideMainPenBounds(x, z)) {
            return true;
        }
        for (HoldingPenSpec spec : HOLDING_PENS) {
            int penCenterX = centerX + spec.offsetX();
            int penCenterZ = centerZ + spec.offsetZ();
            if (x >= (penCenterX - HOLDING_PEN_HALF) && x <= (penCenterX + HOLDING_PEN_HALF)
                    && z >= (penCenterZ - HOLDING_PEN_HALF) && z <= (penCenterZ + HOLDING_PEN_HALF)) {
                return true;
            }
        }
        return false;
    }

    private boolean isInsideMainPenBounds(int x, int z) {
        return x >= (centerX - PEN_HALF) && x <= (centerX + PEN_HALF) && z >= (centerZ - PEN_HALF) && z <= (centerZ + PEN_HALF);
    }

    /**
     * Time is stored in epoch seconds. New entries go to the front and the oldest are dropped past
     * the limit.
     */
    private void addCaptureEntry(String label, int delta, int total) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("label", label);
        entry.put("delta", delta);
        entry.put("total", total);
        entry.put("time", System.currentTimeMillis() / 1000L);
        recentCaptures.addFirst(entry);
        while (recentCaptures.size() > RECENT_CAPTURE_LIMIT) {
            recentCaptures.pollLast();
        }
    }

    private void announceTargetColor() {
        // Underscores become spaces for display, so LIGHT_BLUE is shown as "LIGHT BLUE".
        String pretty = targetColor.name().replace('_', ' ');
        Bukkit.broadcastMessage(ChatColor.AQUA + "[SheepWrangler] Target: " + chatColor(targetColor) + pretty.toUpperCase());
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            streamer.sendMessage(ChatColor.GOLD + "Target: " + chatColor(targetColor) + pretty.toUpperCase()
                    + ChatColor.GRAY + " -> release that color from its pen and score only in the gold main pen");
            streamer.playSound(streamer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.8f, 1.4f);
        }
        overlayState.recordSystem("Sheep Wrangler target: " + pretty.toLowerCase());
    }

    /**
     * The excluded color is removed only when it is in the pool and the pool has more than one
     * color. Example: excluding ORANGE leaves three choices, while excluding YELLOW or null leaves
     * all four.
     */
    private DyeColor randomTargetColor(DyeColor exclude) {
        List<DyeColor> pool = new ArrayList<>(ALLOWED_COLORS);
        if (exclude != null && pool.size() > 1) {
            pool.remove(exclude);
        }
        return pool.get(random.nextInt(pool.size()));
    }

    private String colorHex(DyeColor color) {
        // Overlay hex string for each dye color. Colors not listed return the same string as
        // WHITE.
        return switch (color) {
            case WHITE -> "#FFFFFF";
            case ORANGE -> "#F9801D";
            case MAGENTA -> "#C74EBD";
            case LIGHT_BLUE -> "#3AB3DA";
            case YELLOW -> "#FED83D";
            case LIME -> "#80C71F";
            case PINK -> "#F38BAA";
            case CYAN -> "#169C9C";
            case BLUE -> "#3C44AA";
            case RED -> "#B02E26";
            case GREEN -> "#5E7C16";
            default -> "#FFFFFF";
        };
    }

    private ChatColor chatColor(DyeColor color) {
        // Chat color used when announcing a target. Unlisted dye colors fall back to white.
        return switch (color) {
            case WHITE -> ChatColor.WHITE;
            case ORANGE -> ChatColor.GOLD;
            case MAGENTA -> ChatColor.LIGHT_PURPLE;
            case LIGHT_BLUE -> ChatColor.AQUA;
            case YELLOW -> ChatColor.YELLOW;
            case LIME -> ChatColor.GREEN;
            case PINK -> ChatColor.LIGHT_PURPLE;
            case CYAN -> ChatColor.DARK_AQUA;
            case BLUE -> ChatColor.BLUE;
            case RED -> ChatColor.RED;
            case GREEN -> ChatColor.DARK_GREEN;
            default -> ChatColor.WHITE;
        };
    }

    /**
     * Starts with every pen color at zero so the overlay always sees those four keys in pen order.
     * Colors outside the pool, such as a golden sheep's yellow, are appended only when present.
     */
    private Map<String, Integer> snapshotSheepByColor() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (DyeColor color : ALLOWED_COLORS) {
            counts.put(color.name().toLowerCase(), 0);
        }
        for (Sheep sheep : liveSheep()) {
            String key = sheep.getColor().name().toLowerCase();
            counts.put(key, counts.getOrDefault(key, 0) + 1);
        }
        return counts;
    }

    /**
     * The random offset in [-1, 1) plus the 0.5 block centring gives coordinates from penCenter -
     * 0.5 up to penCenter + 1.5, so sheep land on the 3 x 3 interior inside the fence ring.
     */
    private Location randomHoldingPenLocation(HoldingPenSpec spec) {
        int penCenterX = centerX + spec.offsetX();
        int penCenterZ = centerZ + spec.offsetZ();
        double x = penCenterX + (random.nextDouble() * 2.0 - 1.0);
        double z = penCenterZ + (random.nextDouble() * 2.0 - 1.0);
        return new Location(world, x + 0.5, floorY + 1.0, z + 0.5);
    }

    /**
     * Replaces the inventory with a single wheat to lure sheep, since feeding them is cancelled,
     * and restores hunger and saturation.
     */
    private void prepareStreamer(Player player) {
        player.getInventory().clear();
        if (spawnLocation != null) {
            player.teleport(spawnLocation);
        }
        player.getInventory().addItem(new ItemStack(Material.WHEAT, 1));
        player.setFoodLevel(20);
        player.setSaturation(20f);
    }

    /**
     * Runs only once per round because of the completedState guard. Clearing running makes both
     * repeating tasks cancel themselves on their next tick.
     */
    private void finishRound(boolean won, String reason) {
        if (completedState != null) {
            return;
        }
        running = false;
        completedState = won ? "win" : "fail";

        int removedHostiles = clearHostilesInField();
        int movedAmbient = evacuateAmbientLivingFromField();
        int removedItems = clearLooseItemsInField();
        // The counts are collected before the outcome message and reported after it.
        removeSpawnedEntities();

        if (won) {
            Bukkit.broadcastMessage(ChatColor.GREEN + "[SheepWrangler] Victory! Score " + score + "/" + targetScore + ".");
            overlayState.recordSystem("Sheep Wrangler won: " + reason + " (" + score + ")");
            if (world != null) {
                world.playSound(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
            }
            sendTitleToPlayers(ChatColor.GREEN + "Victory!", ChatColor.YELLOW + "Sheep Wrangler cleared", Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        } else {
            Bukkit.broadcastMessage(ChatColor.RED + "[SheepWrangler] Failed: " + reason + " (" + score + ").");
            overlayState.recordSystem("Sheep Wrangler failed: " + reason + " (" + score + ")");
            sendTitleToPlayers(ChatColor.RED + "Defeat", ChatColor.GRAY + "Score " + score + "/" + targetScore, Sound.ENTITY_WITHER_DEATH, 0.8f, 1.0f);
        }
        if (removedHostiles > 0) {
            overlayState.recordSystem("Sheep Wrangler cleanup: removed " + removedHostiles + " hostile mobs");
        }
        if (movedAmbient > 0) {
            overlayState.recordSystem("Sheep Wrangler cleanup: moved " + movedAmbient + " ambient entities");
        }
        if (removedItems > 0) {
            overlayState.recordSystem("Sheep Wrangler cleanup: removed " + removedItems + " loose arena items");
        }

        plugin.refreshOverlayState();

        // Stopping is deferred to a later tick, so it doesn't run inside the task that called
        // finishRound. It happens only if this mode is still the active game, compared by id
        // ignoring case.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (!plugin.getGameManager().hasActiveGame()) {
                return;
            }
            if (!getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
                return;
            }
            plugin.getGameManager().stopGame();
            plugin.refreshOverlayState();
        });
    }

    private void sendTitleToPlayers(String title, String subtitle, Sound sound, float volume, float pitch) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each title fades in over 5 ticks and out over 10, with its stay time taken from
            // outcomeTitleStayTicks.
            player.sendTitle(title, subtitle, 5, outcomeTitleStayTicks(title, 35), 10);
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    private void announceGift(String user, String actionText) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[SheepWrangler] " + ChatColor.AQUA + user + ChatColor.GRAY + " -> " + ChatColor.WHITE + actionText);
        overlayState.recordSystem("Sheep Wrangler: " + user + " " + actionText);
    }

    /**
     * Removes every tracked entity that still resolves and is valid, then empties both tracking
     * sets, including ids that no longer resolve.
     */
    private void removeSpawnedEntities() {
        for (UUID uuid : spawnedEntities) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        spawnedEntities.clear();
        goldenSheep.clear();
    }

    /**
     * The field volume is the 33 x 33 footprint from floorY - 2 up to floorY + OUTER_WALL_HEIGHT +
     * 2. With floorY 64 that covers Y 62 to 70.
     */
    private boolean isInsideFieldBounds(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        int y = location.getBlockY();
        return isInsideFieldFootprint(location.getBlockX(), location.getBlockZ()) && y >= floorY - 2 && y <= floorY + OUTER_WALL_HEIGHT + 2;
    }

    private boolean isInsideFieldFootprint(int x, int z) {
        return x >= centerX - FIELD_HALF && x <= centerX + FIELD_HALF && z >= centerZ - FIELD_HALF && z <= centerZ + FIELD_HALF;
    }

    /**
     * Only Monster entities inside the field volume are removed and counted. Wolves and sheep are
     * not Monster types and stay.
     */
    private int clearHostilesInField() {
        if (world == null) {
            return 0;
        }

        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Monster monster)) {
                continue;
            }
            if (monster.isDead() || !monster.isValid() || !isInsideFieldBounds(monster.getLocation())) {
                continue;
            }
            monster.remove();
            removed++;
        }
        return removed;
    }

    /**
     * Non-player, non-monster mobs that this mode did not spawn are moved out of the field. Each
     * is spread within two blocks of the exit point and then lifted to a breathable spot.
     */
    private int evacuateAmbientLivingFromField() {
        if (world == null) {
            return 0;
        }

        Location safeBase = resolveSafeExitLocation();
        int moved = 0;
        for (LivingEntity living : world.getLivingEntities()) {
            if (living instanceof Player || living instanceof Monster) {
                continue;
            }
            if (living.isDead() || !living.isValid()) {
                continue;
            }
            if (spawnedEntities.contains(living.getUniqueId())) {
                continue;
            }
            if (!isInsideFieldBounds(living.getLocation())) {
                continue;
            }

            Location target = ensureBreathableLocation(safeBase.clone().add(random.nextInt(5) - 2, 0, random.nextInt(5) - 2));
            living.teleport(target);
            living.setFallDistance(0f);
            moved++;
        }
        return moved;
    }

    private int clearLooseItemsInField() {
        if (world == null) {
            return 0;
        }

        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Item item)) {
                continue;
            }
            if (item.isDead() || !item.isValid() || !isInsideFieldBounds(item.getLocation())) {
                continue;
            }
            item.remove();
            removed++;
        }
        return removed;
    }

    /**
     * Every player inside the field volume, the streamer included, is sent to the same exit point
     * with momentum and fall distance reset.
     */
    private void evacuatePlayersFromArena() {
        if (world == null) {
            return;
        }
        Location safe = resolveSafeExitLocation();
        for (Player player : world.getPlayers()) {
            if (!isInsideFieldBounds(player.getLocation())) {
                continue;
            }
            player.teleport(safe);
            player.setVelocity(new Vector(0, 0, 0));
            player.setFallDistance(0f);
        }
    }

    /**
     * Uses the world spawn unless it lies inside the field. In that case it uses a point four
     * blocks beyond the south fence, facing back toward the arena with yaw 180.
     */
    private Location resolveSafeExitLocation() {
        Location candidate = world.getSpawnLocation().clone();
        if (isInsideFieldBounds(candidate)) {
            candidate = new Location(world, centerX + 0.5, floorY + 2.0, centerZ + FIELD_HALF + 4.5, 180f, 0f);
        }
        return ensureBreathableLocation(candidate);
    }

    /**
     * A configured spawn is kept only if it is still inside the field after being lifted to a
     * breathable spot. Otherwise a point just inside the south fence is used, keeping the
     * configured yaw and pitch.
     */
    private Location resolveStartingSpawnLocation(Location configuredSpawn) {
        Location fallback = new Location(world, centerX + 0.5, floorY + 1.0, centerZ + FIELD_HALF - 1.5, 180f, 0f);
        if (configuredSpawn == null) {
            return ensureBreathableLocation(fallback);
        }
        Location safeConfigured = ensureBreathableLocation(configuredSpawn.clone());
        if (isInsideFieldBounds(safeConfigured)) {
            return safeConfigured;
        }
        fallback.setYaw(safeConfigured.getYaw());
        fallback.setPitch(safeConfigured.getPitch());
        return ensureBreathableLocation(fallback);
    }

    /**
     * Clamps X and Z to 1.5 blocks inside the fence and puts the player at floor height. Example:
     * with centreX 0 the range is -14.5 to 14.5, so a player crossing at X 20 returns to 14.5.
     */
    private Location resolveFieldReturnLocation(Location reference) {
        double minX = centerX - FIELD_HALF + 1.5;
        double maxX = centerX + FIELD_HALF - 1.5;
        double minZ = centerZ - FIELD_HALF + 1.5;
        double maxZ = centerZ + FIELD_HALF - 1.5;

        Location clamped = new Location(
                world,
                Math.max(minX, Math.min(maxX, reference.getX())),
                floorY + 1.0,
                Math.max(minZ, Math.min(maxZ, reference.getZ())),
                reference.getYaw(),
                reference.getPitch()
        );
        Location safe = ensureBreathableLocation(clamped);
        // If the breathable search had to climb above the field volume, the spawn location is used
        // instead.
        if (isInsideFieldBounds(safe)) {
            return safe;
        }
        return spawnLocation.clone();
    }

    /**
     * Snaps to the block centre and starts no lower than one above the column's highest block. It
     * then climbs until both the feet and head blocks are air, or until two below the world's
     * maximum height. Example: with the highest block at 64 and a candidate Y of 62, the search
     * starts at 65.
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
            Block feet = world.getBlockAt(safe);
            Block head = world.getBlockAt(blockX, safe.getBlockY() + 1, blockZ);
            if (feet.getType().isAir() && head.getType().isAir()) {
                break;
            }
            safe.setY(safe.getY() + 1.0);
        }
        return safe;
    }

    /**
     * Block data is written back without physics, and then any saved tile state is forced back
     * over it. Keys whose world is not loaded are skipped and discarded when the maps clear.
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
     * The original data is snapshotted only on the first touch of a position, so the grass, pen
     * concrete and gate written to one spot still restore the pre-round block. Blocks that already
     * have the type are not rewritten, and writes skip physics updates.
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
     * Returns the streamer only while the stored id resolves to an online player. Otherwise it
     * returns null without clearing the id.
     */
    private Player getStreamerPlayer() {
        if (streamerId == null) {
            return null;
        }
        Player player = Bukkit.getPlayer(streamerId);
        if (player != null && player.isOnline()) {
            return player;
        }
        return null;
    }

    /**
     * Has a side effect: when no streamer is set, the player being checked becomes the streamer
     * and is prepared at once.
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
     * Chooses the online player in the target world closest to the anchor by squared distance.
     * With no anchor the first player in that world wins. If nobody is in that world, the first
     * online player anywhere is chosen, and null is returned when nobody is online.
     */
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
            double dist = anchor == null ? 0.0 : player.getLocation().distanceSquared(anchor);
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
     * The world comes from setup.arena.world, then setup.spawn.world, then the first loaded world.
     * Centre and floor use the arena keys first, then the spawn keys, then the world spawn.
     * Example: setup.spawn.y 65 with no floor-y gives a floor of 64.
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

        int defaultCenterX = anchorWorld.getSpawnLocation().getBlockX();
        int defaultCenterZ = anchorWorld.getSpawnLocation().getBlockZ();
        int defaultFloorY = anchorWorld.getSpawnLocation().getBlockY() - 1;

        int resolvedCenterX = plugin.getConfig().getInt("setup.arena.center.x", plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
        int resolvedCenterZ = plugin.getConfig().getInt("setup.arena.center.z", plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y", plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);

        // A configured spawn replaces this fallback only when its world exists, equals the arena
        // world and setup.spawn.x is set. A missing or different spawn world logs a warning and
        // keeps the fallback.
        Location fallbackSpawn = new Location(anchorWorld, resolvedCenterX + 0.5, resolvedFloorY + 1.0, resolvedCenterZ + FIELD_HALF - 1.5, 180f, 0f);
        String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
        World configuredSpawnWorld = spawnWorldName.isBlank() ? null : Bukkit.getWorld(spawnWorldName);
        Location spawn = fallbackSpawn;
        if (!spawnWorldName.isBlank() && configuredSpawnWorld == null) {
            plugin.getLogger().warning("SheepWrangler setup.spawn.world '" + spawnWorldName
                    + "' was not found; forcing spawn into arena world '" + anchorWorld.getName() + "'.");
        } else if (configuredSpawnWorld != null && !configuredSpawnWorld.equals(anchorWorld)) {
            plugin.getLogger().warning("SheepWrangler setup.spawn.world '" + spawnWorldName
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

    /**
     * Negative values show as "00:00", and minutes don't wrap into hours, so 3600 seconds shows as
     * "60:00".
     */
    private String formatDuration(long totalSeconds) {
        long minutes = Math.max(0L, totalSeconds) / 60L;
        long seconds = Math.max(0L, totalSeconds) % 60L;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Map key for a block position: the world name and coordinates, compared by record equality.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }

    /**
     * Describes one holding pen: its centre offset from the arena centre, its sheep color and its
     * floor blocks.
     */
    private record HoldingPenSpec(int offsetX, int offsetZ, DyeColor sheepColor, Material floorFill, Material floorCenter) {
    }

    /**
     * Result of resolveAnchor: the arena world, its centre and floor level, and the spawn location
     * to start from.
     */
    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {
    }
}
