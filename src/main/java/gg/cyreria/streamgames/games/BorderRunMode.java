/*
 * Runs a timed survival round in a rebuilt square arena whose world border contracts step by step,
 * while viewer gifts spawn mobs, grow trees, drop loot or squeeze the border. start resolves the
 * arena anchor, builds and records the terrain, snapshots and reconfigures the world border, picks
 * and equips a streamer, registers listeners and launches a one-second countdown task. The
 * countdown drives contractions, ambient mob spawns and the win check, while the death and quit
 * listeners can end the round early through finishRound. finishRound records the outcome once and
 * asks the game manager on a later tick to stop the active game. stop cancels tasks, removes
 * tracked mobs and loose drops, and restores the saved border and blocks; only blocks changed
 * through setTrackedType and mobs spawned through spawnMobNearCentre are tracked for that cleanup.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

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
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Registered as a listener only for the life of a round: start registers it and stop unregisters
 * all of its handlers, so the event methods below receive nothing between rounds.
 */
public class BorderRunMode extends GameMode implements Listener {

    /**
     * Round length in seconds when the config has no game.borderrun.round-seconds value; start
     * clamps the configured value into 120..MAX_ROUND_SECONDS.
     */
    private static final int DEFAULT_ROUND_SECONDS = 300;
    private static final int MAX_ROUND_SECONDS = DEFAULT_ROUND_SECONDS;
    /**
     * Starting side length of the square border in blocks; with the border centred on the middle
     * of the centre block, 53 covers 26 blocks on either side of it.
     */
    private static final double INITIAL_BORDER_SIZE = 53.0;
    /**
     * Lower limit for both the scheduled contraction and temporary squeezes.
     */
    private static final double MIN_BORDER_SIZE = 5.0;
    /**
     * Seconds between contractions, and also the divisor that sets how many contraction steps a
     * round gets (300 / 30 = 10).
     */
    private static final int BORDER_TICK_INTERVAL_SECONDS = 30;
    /**
     * The first contraction fires this many seconds after the countdown starts, rather than after
     * a full interval.
     */
    private static final int FIRST_SHRINK_DELAY_SECONDS = 10;
    private static final int AMBIENT_PRESSURE_INTERVAL_SECONDS = 25;
    /**
     * Squeeze widths: the first gift takes 10 blocks off the side length, each further gift during
     * an active squeeze adds 4 more, up to 24 in total.
     */
    private static final double TEMPORARY_SHRINK_BASE_WIDTH = 10.0;
    private static final double TEMPORARY_SHRINK_STACK_WIDTH = 4.0;
    private static final double TEMPORARY_SHRINK_MAX_WIDTH = 24.0;

    /**
     * Counted from the most recent squeeze gift, since each new gift reschedules the restore task.
     */
    private static final int TEMPORARY_SHRINK_DURATION_SECONDS = 30;
    /**
     * The rebuilt arena spans 30 blocks each way from the centre block, a 61 x 61 square, wider
     * than the starting border.
     */
    private static final int BUILD_HALF_SIZE = 30;
    /**
     * Tuning for randomCentralSpawnLocation: the inset from the border edge, the fraction of the
     * half-width used as the spawn box, and the preferred minimum gap from the streamer.
     */
    private static final double CENTER_SPAWN_INSET = 1.5;
    private static final double CENTER_SPAWN_RATIO = 0.45;
    private static final double CENTER_SPAWN_MIN_DISTANCE = 4.0;
    /**
     * Pool for the one-coin passive spawn, picked uniformly.
     */
    private static final List<EntityType> ONE_COIN_PASSIVE_MOBS = List.of(
            EntityType.COW,
            EntityType.PIG,
            EntityType.SHEEP,
            EntityType.CHICKEN,
            EntityType.RABBIT,
            EntityType.GOAT);
    /**
     * Pool for the timed ambient spawns, picked uniformly.
     */
    private static final List<EntityType> AMBIENT_HOSTILE_MOBS = List.of(
            EntityType.ZOMBIE,
            EntityType.SKELETON,
            EntityType.CREEPER);

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();
    /**
     * Pre-round block data per changed position, keyed by world name and coordinates and written
     * only the first time a position is touched, so restoreTerrain returns each block to its state
     * before the round.
     */
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    /**
     * Original tile state (container contents, sign text) for changed positions, restored on stop.
     */
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
    /**
     * UUIDs of mobs spawned by this mode; their drops and experience are cleared on death, and any
     * still present are removed on stop.
     */
    private final Set<UUID> spawnedEntities = new HashSet<>();

    private boolean running;
    /**
     * Null while the round is unfinished; finishRound sets it to "win" or "fail" and uses it to
     * ignore repeat calls.
     */
    private String completedState;

    private int centerX;
    private int centerZ;
    private int floorY;
    private int roundSeconds;
    private int remainingSeconds;
    private int elapsedSeconds;
    /**
     * Seconds until the next contraction, counted down by the countdown task and reported in the
     * state map.
     */
    private int nextShrinkCountdown;
    private int nextAmbientPressureCountdown;
    /**
     * shrinkEventsTotal is the number of contraction steps that reach MIN_BORDER_SIZE;
     * shrinkEventsCompleted counts the steps taken so far and is capped at that total.
     */
    private int shrinkEventsTotal;
    private int shrinkEventsCompleted;
    /**
     * Non-air blocks broken by the streamer inside the border.
     */
    private int resourcesGathered;
    /**
     * freezeConsumed marks that this round's single freeze gift was used; freezePending holds the
     * freeze until the next contraction falls due.
     */
    private boolean freezeConsumed;
    private boolean freezePending;
    /**
     * While a squeeze is active, the visible border is nominalBorderSize minus
     * temporaryShrinkWidth; nominalBorderSize alone follows the contraction schedule.
     */
    private boolean temporaryShrinkActive;
    private double temporaryShrinkWidth;
    private double nominalBorderSize;
    private UUID streamerId;
    private Location spawnLocation;
    private World world;
    /**
     * World border settings captured at start and written back by restoreWorldBorder.
     */
    private BorderSnapshot borderSnapshot;
    private BukkitTask countdownTask;

    private BukkitTask temporaryShrinkTask;

    public BorderRunMode(StreamGamesPlugin plugin) {
        super("borderrun");
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    @Override
    public void start() {
        ArenaAnchor anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("BorderRun could not resolve setup world/anchor.");
            return;
        }

        this.world = anchor.world();
        this.centerX = anchor.centerX();
        this.centerZ = anchor.centerZ();
        this.floorY = anchor.floorY();
        // The configured length is clamped into 120..300 seconds: 600 becomes 300 and 60 becomes
        // 120.
        int configuredRoundSeconds = plugin.getConfig().getInt("game.borderrun.round-seconds", DEFAULT_ROUND_SECONDS);
        this.roundSeconds = Math.max(120, Math.min(MAX_ROUND_SECONDS, configuredRoundSeconds));
        this.remainingSeconds = roundSeconds;
        this.elapsedSeconds = 0;
        this.nextShrinkCountdown = FIRST_SHRINK_DELAY_SECONDS;
        this.nextAmbientPressureCountdown = ambientPressureIntervalSecondsForElapsed(0);
        // A 300-second round gets 10 contraction steps and a 120-second round gets 4. With the
        // first step at 10 seconds and then one every 30, a 300-second round takes its tenth step
        // at 280 seconds and reaches the minimum size, unless a freeze pushes the steps later.
        this.shrinkEventsTotal = Math.max(1, roundSeconds / BORDER_TICK_INTERVAL_SECONDS);
        this.shrinkEventsCompleted = 0;
        this.resourcesGathered = 0;
        this.freezeConsumed = false;
        this.freezePending = false;
        this.temporaryShrinkActive = false;
        this.temporaryShrinkWidth = 0.0;
        this.nominalBorderSize = INITIAL_BORDER_SIZE;
        this.running = true;
        this.completedState = null;
        // Clears tracking left from an earlier round before building, so this round's originals
        // come from the world as it is now.
        this.originalBlocks.clear();
        this.originalStates.clear();
        this.spawnedEntities.clear();

        // Build first, then snapshot, then resize: the snapshot has to capture the border before
        // configureWorldBorder changes it.
        buildArenaTracked();
        this.borderSnapshot = snapshotWorldBorder();
        configureWorldBorder(INITIAL_BORDER_SIZE);

        // If the anchor carries no spawn, the streamer stands on top of the centre floor block.
        this.spawnLocation = anchor.spawnLocation() == null
                ? new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5, 0f, 0f)
                : anchor.spawnLocation();

        // With nobody online, pickStreamer yields null and no kit is given here; isStreamer can
        // adopt a player later.
        this.streamerId = pickStreamer(world, spawnLocation);
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamer(streamer);
        }

        // Listeners are registered before the countdown starts, so a death in the first second
        // still ends the round.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startCountdown();

        overlayState.recordSystem("Border Run started");
        plugin.refreshOverlayState();
    }

    @Override
    public void stop() {
        // Clearing running first makes a queued chest fill or squeeze restore bail out if it fires
        // after this point.
        this.running = false;
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (temporaryShrinkTask != null) {
            temporaryShrinkTask.cancel();
            temporaryShrinkTask = null;
        }
        temporaryShrinkActive = false;
        temporaryShrinkWidth = 0.0;

        // Cleanup order: listeners off, tracked mobs and loose item drops removed, border
        // restored, then blocks restored.
        HandlerList.unregisterAll(this);
        removeSpawnedEntities();
        removeLooseDropsInArena();
        restoreWorldBorder();
        restoreTerrain();

        // When finishRound has already recorded a win or a failure, no separate stopped note is
        // added.
        if (completedState == null) {
            overlayState.recordSystem("Border Run stopped");
        }
        plugin.refreshOverlayState();
    }

    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) {
            return;
        }

        // The coin amount picks exactly one tier, checked from the highest down: 999+, 499..998,
        // 99..498, 5..98 and 1..4. Zero or negative coins trigger nothing but still refresh the
        // overlay.
        int coins = event.getCoins();
        String username = event.getUsername();

        if (coins >= 999) {
            // Top tier is a coin flip between a Wither near the centre and a supply chest next to
            // the streamer.
            if (random.nextBoolean()) {
                spawnWitherStorm();
                announceGift(username, "Wither Storm! Spawned a Wither near the centre");
            } else {
                boolean delivered = spawnSupplyDrop();
                if (delivered) {
                    announceGift(username, "Supply Drop! Chest delivered with high-tier gear");
                } else {
                    announceGift(username, "Supply Drop failed: no valid delivery spot");
                }
            }
        } else if (coins >= 499) {
            if (random.nextBoolean()) {
                spawnRaidWave();
                announceGift(username, "Raid! 3 pillagers and 1 vindicator deployed near the centre");
            } else {
                // The message reports the per-side reduction returned by applyTemporaryShrink,
                // rounded to a tenth.
                double sideReduction = applyTemporaryShrink();
                announceGift(username, "Border squeeze! Shrunk by " + roundToTenth(sideReduction) + " blocks per side for 30s");
            }
        } else if (coins >= 99) {
            // The freeze works once per round; every later gift in this tier spawns three
            // skeletons instead.
            if (!freezeConsumed) {
                freezeConsumed = true;
                freezePending = true;
                announceGift(username, "Border Freeze armed: next contraction delayed by 60s");
            } else {
                spawnHostilesNearCentre(EntityType.SKELETON, 3);
                announceGift(username, "Freeze spent. Spawned 3 skeletons near the centre instead");
            }
        } else if (coins >= 5) {
            if (random.nextBoolean()) {
                boolean planted = spawnQuickTreeInsideBorder();
                announceGift(username, planted ? "Grew a tree inside the border" : "Tried to grow a tree, no space");
            } else {
                spawnHostilesNearCentre(EntityType.ZOMBIE, 2);
                announceGift(username, "Spawned 2 zombies near the centre");
            }
        } else if (coins >= 1) {
            // Five outcomes with equal chance of 1 in 5: a passive mob, a zombie, a creeper, a
            // small tree or a bread-and-torch pack.
            int roll = random.nextInt(5);
            if (roll == 0) {
                EntityType passive = ONE_COIN_PASSIVE_MOBS.get(random.nextInt(ONE_COIN_PASSIVE_MOBS.size()));
                spawnMobNearCentre(passive);
                announceGift(username, "Spawned " + formatEntityName(passive) + " near the centre");
            } else if (roll == 1) {
                spawnMobNearCentre(EntityType.ZOMBIE);
                announceGift(username, "Spawned a zombie near the centre");
            } else if (roll == 2) {
                spawnMobNearCentre(EntityType.CREEPER);
                announceGift(username, "Spawned a creeper near the centre");
            } else if (roll == 3) {
                boolean planted = spawnQuickTreeInsideBorder();
                announceGift(username, planted
                        ? "Planted a quick tree inside the border"
                        : "Tried to plant a tree, no valid spot");
            } else {
                boolean granted = grantMinorSupplyPack();
                announceGift(username, granted
                        ? "Dropped a mini supply pack (bread + torches)"
                        : "Tried to deliver a mini supply pack, inventory full");
            }
        }

        plugin.refreshOverlayState();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public Map<String, Object> getState() {
        // LinkedHashMap keeps the keys in insertion order; nextExpansion and nextShrink carry the
        // same countdown value.
        Map<String, Object> state = new LinkedHashMap<>();
        // Reads the live border, so an active squeeze or an in-progress animation shows in this
        // size.
        state.put("borderSize", (int) Math.round(world.getWorldBorder().getSize()));
        state.put("timer", formatDuration(remainingSeconds));
        state.put("timerSeconds", remainingSeconds);
        state.put("timerDirection", "down");
        state.put("timeElapsed", elapsedSeconds);
        state.put("nextExpansion", nextShrinkCountdown);
        state.put("nextShrink", nextShrinkCountdown);
        // Besides counting, countMobsInsideBorder prunes stale IDs from spawnedEntities.
        state.put("mobsAlive", countMobsInsideBorder());
        state.put("resourcesGathered", resourcesGathered);
        state.put("freezePending", freezePending);
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!running || world == null) {
            return;
        }
        // Only the streamer's breaks count; if no streamer is chosen yet, isStreamer adopts this
        // player.
        if (!isStreamer(event.getPlayer())) {
            return;
        }
        Block block = event.getBlock();
        if (!block.getWorld().equals(world)) {
            return;
        }
        // Uses the block's corner location with no inset, so the block must lie within the current
        // border.
        if (!isInsideBorder(block.getLocation(), 0.0)) {
            return;
        }
        if (block.getType().isAir()) {
            return;
        }
        // The break itself is never cancelled; this handler only counts it.
        resourcesGathered++;
        plugin.refreshOverlayState();
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!running) {
            return;
        }
        if (isStreamer(event.getEntity())) {
            // The streamer loses items and experience instead of dropping them in the arena, and
            // the round then ends as a failure.
            event.getDrops().clear();
            event.setDroppedExp(0);
            finishRound(false, "overrun in the zone");
        }
    }

    @EventHandler
    public void onTrackedEntityDeath(EntityDeathEvent event) {
        if (!running) {
            return;
        }
        // remove returns true only for IDs this mode spawned, so natural mobs keep their drops;
        // the ID leaves tracking at the same moment.
        if (spawnedEntities.remove(event.getEntity().getUniqueId())) {
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    // Attacks on the streamer originating outside the border are cancelled.
    @EventHandler
    public void onStreamerDamage(EntityDamageByEntityEvent event) {
        if (!running || world == null) {
            return;
        }
        if (!(event.getEntity() instanceof Player player) || !isStreamer(player)) {
            return;
        }

        Location attackerLocation = null;
        Entity damager = event.getDamager();
        // For projectiles the shooter's position is used, so an arrow fired from outside is
        // blocked even when it lands inside; shooters that are not entities fall back to the
        // projectile's own position.
        if (damager instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Entity shooterEntity) {
                attackerLocation = shooterEntity.getLocation();
            } else {
                attackerLocation = projectile.getLocation();
            }
        } else {
            attackerLocation = damager.getLocation();
        }

        // Only the attacker's position matters here, not the streamer's.
        if (attackerLocation != null && !isInsideBorder(attackerLocation, 0.0)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Not gated on running; the completedState check in finishRound prevents a second outcome.
        if (streamerId != null && streamerId.equals(event.getPlayer().getUniqueId())) {
            finishRound(false, "streamer disconnected");
        }
    }

    private void startCountdown() {
        // Runs every 20 ticks, first after one second. Each run advances all counters, ends the
        // round if the streamer is gone, spawns ambient pressure, handles a contraction or freeze,
        // refreshes the overlay and finally checks the timer.
        countdownTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running || world == null) {
                    cancel();
                    return;
                }
                // remainingSeconds stops at zero, while elapsedSeconds keeps counting.
                if (remainingSeconds > 0) {
                    remainingSeconds--;
                }
                elapsedSeconds++;
                nextShrinkCountdown--;
                nextAmbientPressureCountdown--;

                Player streamer = getStreamerPlayer();
                if (streamer == null) {
                    finishRound(false, "streamer disconnected");
                    return;
                }

                // The next interval is chosen from the elapsed time at the moment of spawning: a
                // spawn at 100 seconds schedules the next one 20 seconds later.
                if (nextAmbientPressureCountdown <= 0) {
                    spawnAmbientPressure();
                    nextAmbientPressureCountdown = ambientPressureIntervalSecondsForElapsed(elapsedSeconds);
                }

                if (nextShrinkCountdown <= 0) {
                    // A pending freeze replaces the due contraction with a 60-second wait, instead
                    // of adding 60 seconds to the normal 30.
                    if (freezePending) {
                        freezePending = false;
                        nextShrinkCountdown = 60;
                        Bukkit.broadcastMessage(ChatColor.YELLOW + "[BorderRun] Contraction frozen for 60 seconds.");
                        overlayState.recordSystem("Border Run: contraction frozen for 60s");
                    } else {
                        shrinkBorder();
                        nextShrinkCountdown = BORDER_TICK_INTERVAL_SECONDS;
                    }
                }

                plugin.refreshOverlayState();

                // Checked after this tick's contraction and refresh, so the final second's updates
                // reach the overlay before the win is recorded.
                if (remainingSeconds <= 0) {
                    finishRound(true, "survived full timer");
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    private void buildArenaTracked() {
        // For each column of the 61 x 61 square: dirt under the floor, grass on the floor and five
        // cleared layers above, all recorded for restoration.
        for (int x = centerX - BUILD_HALF_SIZE; x <= centerX + BUILD_HALF_SIZE; x++) {
            for (int z = centerZ - BUILD_HALF_SIZE; z <= centerZ + BUILD_HALF_SIZE; z++) {
                setTrackedType(x, floorY - 1, z, Material.DIRT);
                setTrackedType(x, floorY, z, Material.GRASS_BLOCK);
                for (int y = floorY + 1; y <= floorY + 5; y++) {
                    setTrackedType(x, y, z, Material.AIR);
                }
            }
        }

        // 18 trees and 45 ore nodes at random positions; overlapping picks just overwrite, and the
        // first recorded original for each block stays.
        for (int i = 0; i < 18; i++) {
            spawnAmbientTree();
        }

        for (int i = 0; i < 45; i++) {
            spawnOreNode();
        }
    }

    private void spawnAmbientTree() {
        // nextInt(57) gives offsets of -28..+28 from the centre, so the two-block leaf radius
        // stays inside the 61-wide build square.
        int x = (centerX - BUILD_HALF_SIZE + 2) + random.nextInt((BUILD_HALF_SIZE * 2) - 3);
        int z = (centerZ - BUILD_HALF_SIZE + 2) + random.nextInt((BUILD_HALF_SIZE * 2) - 3);

        // The trunk is 4 or 5 logs tall.
        int height = 4 + random.nextInt(2);
        for (int y = 1; y <= height; y++) {
            setTrackedType(x, floorY + y, z, Material.OAK_LOG);
        }
        // The lower leaf layer sits at the top log's height, so its centre leaf replaces that log.
        int leafY = floorY + height;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // The sum test trims the four corners of each 5 x 5 layer, leaving 21 leaves per
                // layer.
                if (Math.abs(dx) + Math.abs(dz) <= 3) {
                    setTrackedType(x + dx, leafY, z + dz, Material.OAK_LEAVES);
                    setTrackedType(x + dx, leafY + 1, z + dz, Material.OAK_LEAVES);
                }
            }
        }
    }

    private void spawnOreNode() {
        // nextInt(59) gives offsets of -29..+29; the ore replaces the dirt layer under the grass.
        int x = (centerX - BUILD_HALF_SIZE + 1) + random.nextInt((BUILD_HALF_SIZE * 2) - 1);
        int z = (centerZ - BUILD_HALF_SIZE + 1) + random.nextInt((BUILD_HALF_SIZE * 2) - 1);
        Material ore = random.nextBoolean() ? Material.COAL_ORE : Material.IRON_ORE;
        setTrackedType(x, floorY - 1, z, ore);
    }

    private void configureWorldBorder(double size) {
        WorldBorder border = world.getWorldBorder();
        // Centring on the middle of the centre block lines the border up with block edges; size 53
        // spans blocks centerX-26 to centerX+26. Outside the border, damage is 0.2 per block with
        // no buffer, and warnings start at 2 blocks or 2 seconds.
        border.setCenter(centerX + 0.5, centerZ + 0.5);
        border.setSize(size);
        border.setDamageAmount(0.2);
        border.setDamageBuffer(0.0);
        border.setWarningDistance(2);
        border.setWarningTime(2);
    }

    private BorderSnapshot snapshotWorldBorder() {
        WorldBorder border = world.getWorldBorder();
        return new BorderSnapshot(
                border.getCenter().getX(),
                border.getCenter().getZ(),
                border.getSize(),
                border.getDamageAmount(),
                border.getDamageBuffer(),
                border.getWarningDistance(),
                border.getWarningTime());
    }

    private void restoreWorldBorder() {
        if (world == null || borderSnapshot == null) {
            return;
        }
        WorldBorder border = world.getWorldBorder();
        border.setCenter(borderSnapshot.centerX(), borderSnapshot.centerZ());
        border.setSize(borderSnapshot.size());
        border.setDamageAmount(borderSnapshot.damageAmount());
        border.setDamageBuffer(borderSnapshot.damageBuffer());
        border.setWarningDistance(borderSnapshot.warningDistance());
        border.setWarningTime(borderSnapshot.warningTime());
    }

    private void shrinkBorder() {
        WorldBorder border = world.getWorldBorder();
        // The step count is capped, so contractions beyond the schedule stay at the minimum size.
        shrinkEventsCompleted = Math.min(shrinkEventsTotal, shrinkEventsCompleted + 1);
        nominalBorderSize = borderSizeForShrinkEvent(shrinkEventsCompleted);
        // An active squeeze stays applied on top of the new nominal size; the two-argument setSize
        // animates the change over three seconds.
        double visibleSize = visibleBorderSize();
        border.setSize(visibleSize, 3L);

        int wholeSize = (int) Math.round(visibleSize);
        Bukkit.broadcastMessage(ChatColor.YELLOW + "[BorderRun] Border shrank to " + wholeSize + " x " + wholeSize);
        overlayState.recordSystem("Border Run contraction: " + wholeSize + "x" + wholeSize);
        sendTitleToPlayers(
                ChatColor.GOLD + "Zone Shrink!",
                ChatColor.YELLOW + "Border: " + wholeSize + " x " + wholeSize,
                Sound.BLOCK_BEACON_AMBIENT,
                0.8f,
                1.0f);
    }

    // Linearly interpolates the border size from initial to minimum across all shrink events.
    private double borderSizeForShrinkEvent(int shrinkEventNumber) {
        // With 10 steps, step 3 gives progress 0.3 and 53 - 48 * 0.3 = 38.6, rounded to 39; step 1
        // gives 48.2, rounded to 48; step 10 returns 5 directly.
        double range = Math.max(0.0, INITIAL_BORDER_SIZE - MIN_BORDER_SIZE);
        if (range <= 0.0 || shrinkEventsTotal <= 0) {
            return MIN_BORDER_SIZE;
        }
        int clampedEvent = Math.max(0, Math.min(shrinkEventsTotal, shrinkEventNumber));
        if (clampedEvent >= shrinkEventsTotal) {
            return MIN_BORDER_SIZE;
        }
        double progress = (double) clampedEvent / shrinkEventsTotal;
        double interpolated = INITIAL_BORDER_SIZE - (range * progress);
        return Math.max(MIN_BORDER_SIZE, Math.round(interpolated));
    }

    private double applyTemporaryShrink() {
        if (world == null) {
            return 0.0;
        }
        WorldBorder border = world.getWorldBorder();
        // Widths stack as 10, then 14, 18 and 22, and reach 24 on the fifth gift and every gift
        // after it.
        if (temporaryShrinkActive) {
            temporaryShrinkWidth = Math.min(TEMPORARY_SHRINK_MAX_WIDTH,
                    temporaryShrinkWidth + TEMPORARY_SHRINK_STACK_WIDTH);
        } else {
            temporaryShrinkWidth = TEMPORARY_SHRINK_BASE_WIDTH;
            temporaryShrinkActive = true;
        }

        double visibleSize = visibleBorderSize();
        border.setSize(visibleSize, 2L);
        // The reduction is measured against the nominal size after the minimum clamp: nominal 53
        // with width 10 gives visible 43, which is 5 per side; nominal 15 with width 14 clamps to
        // 5, which is also 5 per side rather than 7.
        double sideReduction = Math.max(0.0, (nominalBorderSize - visibleSize) / 2.0);

        // Cancelling the earlier restore task restarts the 30-second window from this gift.
        if (temporaryShrinkTask != null) {
            temporaryShrinkTask.cancel();
        }
        temporaryShrinkTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running || world == null) {
                    return;
                }
                WorldBorder border = world.getWorldBorder();
                // Restores to the nominal size current when the task fires, so a contraction taken
                // during the squeeze is kept.
                border.setSize(nominalBorderSize, 2L);
                temporaryShrinkActive = false;
                temporaryShrinkWidth = 0.0;
                temporaryShrinkTask = null;
                overlayState.recordSystem("Border Run shrink ended");
                plugin.refreshOverlayState();
            }
        }.runTaskLater(plugin, TEMPORARY_SHRINK_DURATION_SECONDS * 20L);

        return sideReduction;
    }

    private double visibleBorderSize() {
        if (!temporaryShrinkActive) {
            return nominalBorderSize;
        }
        return Math.max(MIN_BORDER_SIZE, nominalBorderSize - temporaryShrinkWidth);
    }

    private void spawnWitherStorm() {
        spawnMobNearCentre(EntityType.WITHER);
    }

    private void spawnRaidWave() {
        spawnHostilesNearCentre(EntityType.PILLAGER, 3);
        spawnHostilesNearCentre(EntityType.VINDICATOR, 1);
    }

    private void spawnHostilesNearCentre(EntityType type, int count) {
        for (int i = 0; i < count; i++) {
            spawnMobNearCentre(type);
        }
    }

    private void spawnMobNearCentre(EntityType type) {
        if (world == null) {
            return;
        }
        // Every entity spawned here is tracked by UUID; living ones are also kept from despawning
        // when players move away.
        Location spawn = randomCentralSpawnLocation();
        Entity entity = world.spawnEntity(spawn, type);
        if (entity instanceof LivingEntity living) {
            living.setRemoveWhenFarAway(false);
        }
        spawnedEntities.add(entity.getUniqueId());
    }

    private boolean spawnQuickTreeInsideBorder() {
        if (world == null) {
            return false;
        }
        // Up to 12 random spots at least 2 blocks inside the border. Only the block directly above
        // the floor must be air; the upper logs and the 3 x 3 leaf cap overwrite whatever is
        // there, all through tracking so stop removes them.
        for (int attempt = 0; attempt < 12; attempt++) {
            Location origin = randomInsideBorderLocation(2.0);
            if (origin == null) {
                continue;
            }
            int x = origin.getBlockX();
            int z = origin.getBlockZ();
            if (!world.getBlockAt(x, floorY + 1, z).getType().isAir()) {
                continue;
            }

            for (int y = 1; y <= 4; y++) {
                setTrackedType(x, floorY + y, z, Material.OAK_LOG);
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    setTrackedType(x + dx, floorY + 5, z + dz, Material.OAK_LEAVES);
                }
            }
            return true;
        }
        return false;
    }

    private boolean spawnSupplyDrop() {
        Player streamer = getStreamerPlayer();
        if (streamer == null || world == null) {
            return false;
        }
        Location dropLocation = findSupplyDropLocationNearStreamer(streamer.getLocation());
        if (dropLocation == null) {
            return false;
        }

        int x = dropLocation.getBlockX();
        int y = dropLocation.getBlockY();
        int z = dropLocation.getBlockZ();
        // Placed through setTrackedType, so the chest block is reverted on stop; the loot is
        // written on a later tick.
        setTrackedType(x, y, z, Material.CHEST);
        Block block = world.getBlockAt(x, y, z);
        queueSupplyDropFill(block);
        return true;
    }

    private ItemStack[] buildHighTierSupplyLoot() {
        // Five iron pieces plus three distinct bonuses from a freshly shuffled pool of 13; the bow
        // bonus adds two stacks, so a drop holds 8 or 9 stacks, well within a single chest's 27
        // slots.
        List<ItemStack> loot = new ArrayList<>();

        loot.add(new ItemStack(Material.IRON_HELMET));
        loot.add(new ItemStack(Material.IRON_CHESTPLATE));
        loot.add(new ItemStack(Material.IRON_LEGGINGS));
        loot.add(new ItemStack(Material.IRON_BOOTS));
        loot.add(new ItemStack(Material.IRON_SWORD));

        List<SupplyDropBonus> bonusPool = buildSupplyDropBonusPool();
        Collections.shuffle(bonusPool, random);
        int bonusPicks = Math.min(3, bonusPool.size());
        for (int i = 0; i < bonusPicks; i++) {
            // Items are cloned, so the returned array shares no stack with the pool.
            for (ItemStack item : bonusPool.get(i).items()) {
                loot.add(item.clone());
            }
        }

        return loot.toArray(new ItemStack[0]);
    }

    private List<SupplyDropBonus> buildSupplyDropBonusPool() {
        return new ArrayList<>(List.of(
                new SupplyDropBonus(List.of(new ItemStack(Material.DIAMOND_SWORD))),
                new SupplyDropBonus(List.of(new ItemStack(Material.SHIELD))),
                new SupplyDropBonus(List.of(new ItemStack(Material.CROSSBOW))),
                new SupplyDropBonus(List.of(new ItemStack(Material.ENDER_PEARL, 3))),
                new SupplyDropBonus(List.of(new ItemStack(Material.TOTEM_OF_UNDYING))),
                new SupplyDropBonus(List.of(new ItemStack(Material.GOLDEN_APPLE, 8))),
                new SupplyDropBonus(List.of(createHealingSplashPotion())),
                new SupplyDropBonus(List.of(createTimedSplashPotion(PotionEffectType.STRENGTH, 600, 1))),
                new SupplyDropBonus(List.of(createTimedSplashPotion(PotionEffectType.SPEED, 600, 1))),
                new SupplyDropBonus(List.of(createEnchantedBook(Enchantment.PROTECTION, 4))),
                new SupplyDropBonus(List.of(createEnchantedBook(Enchantment.SHARPNESS, 4))),
                new SupplyDropBonus(List.of(new ItemStack(Material.BOW), new ItemStack(Material.ARROW, 32))),
                new SupplyDropBonus(List.of(new ItemStack(Material.TNT, 4)))));
    }

    private ItemStack createHealingSplashPotion() {
        ItemStack potion = new ItemStack(Material.SPLASH_POTION);
        if (potion.getItemMeta() instanceof PotionMeta meta) {
            // STRONG_HEALING is the level II instant health potion.
            meta.setBasePotionType(PotionType.STRONG_HEALING);
            potion.setItemMeta(meta);
        }
        return potion;
    }

    private ItemStack createTimedSplashPotion(PotionEffectType effectType, int durationTicks, int amplifier) {
        ItemStack potion = new ItemStack(Material.SPLASH_POTION);
        if (potion.getItemMeta() instanceof PotionMeta meta) {
            // At the call sites, 600 ticks is 30 seconds and amplifier 1 is level II; the effect
            // is not ambient but shows particles and an icon, and the true flag overwrites an
            // existing effect of the same type.
            meta.addCustomEffect(new PotionEffect(effectType, durationTicks, amplifier, false, true, true), true);
            potion.setItemMeta(meta);
        }
        return potion;
    }

    private ItemStack createEnchantedBook(Enchantment enchantment, int level) {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        if (book.getItemMeta() instanceof EnchantmentStorageMeta meta) {
            // The true flag lets the stored level exceed the enchantment's normal maximum.
            meta.addStoredEnchant(enchantment, level, true);
            book.setItemMeta(meta);
        }
        return book;
    }

    // Fills the chest one tick later so its tile entity exists.
    private void queueSupplyDropFill(Block chestBlock) {
        if (chestBlock == null) {
            return;
        }
        Bukkit.getScheduler().runTask(plugin, () -> {
            // If the round has ended, or the block is no longer a chest when the task runs,
            // nothing is filled.
            if (!running || world == null) {
                return;
            }
            if (chestBlock.getType() != Material.CHEST) {
                return;
            }

            BlockState blockState = chestBlock.getState();
            if (!(blockState instanceof Chest chest)) {
                plugin.getLogger().warning("BorderRun supply drop chest tile entity not ready at "
                        + chestBlock.getX() + "," + chestBlock.getY() + "," + chestBlock.getZ());
                return;
            }

            // For a placed chest, getBlockInventory is that block's live inventory, so no state
            // update is needed; it is cleared first and the loot then fills slots from 0.
            Inventory inventory = chest.getBlockInventory();
            inventory.clear();
            ItemStack[] loot = buildHighTierSupplyLoot();
            for (int slot = 0; slot < loot.length; slot++) {
                inventory.setItem(slot, loot[slot].clone());
            }
        });
    }

    private Location findSupplyDropLocationNearStreamer(Location base) {
        if (world == null || base == null) {
            return null;
        }

        // Offsets tried in order: the streamer's own column, the four neighbours, the four spots
        // two blocks out on an axis, then the diagonals. Every candidate sits at floorY + 1,
        // whatever the streamer's height.
        int[][] preferredOffsets = {
                {0, 0},
                {1, 0},
                {-1, 0},
                {0, 1},
                {0, -1},
                {2, 0},
                {-2, 0},
                {0, 2},
                {0, -2},
                {1, 1},
                {-1, 1},
                {1, -1},
                {-1, -1}
        };

        for (int[] offset : preferredOffsets) {
            int x = base.getBlockX() + offset[0];
            int z = base.getBlockZ() + offset[1];
            Location candidate = new Location(world, x + 0.5, floorY + 1.0, z + 0.5);
            if (isValidSupplyDropSpot(candidate)) {
                return candidate;
            }
        }

        // Then up to 20 random spots 1.5 blocks inside the border; null if none pass.
        for (int attempt = 0; attempt < 20; attempt++) {
            Location candidate = randomInsideBorderLocation(1.5);
            if (isValidSupplyDropSpot(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private boolean isValidSupplyDropSpot(Location location) {
        if (location == null || world == null) {
            return false;
        }
        // The spot must be at least one block inside the border edge, with air in it and above it,
        // and a non-air, non-liquid block below.
        if (!isInsideBorder(location, 1.0)) {
            return false;
        }

        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        Block target = world.getBlockAt(x, y, z);
        Block above = world.getBlockAt(x, y + 1, z);
        Block below = world.getBlockAt(x, y - 1, z);
        return target.getType().isAir()
                && above.getType().isAir()
                && !below.getType().isAir()
                && !below.isLiquid();
    }

    // Picks a spot near the border centre, keeping some distance from the streamer when possible.
    private Location randomCentralSpawnLocation() {
        WorldBorder border = world.getWorldBorder();
        // At border 53: half = 26.5 - 1.5 = 25, the spawn box half-width is 25 * 0.45 = 11.25 and
        // minDistance is min(4, 13.75) = 4. At border 5: half is floored to 2, the box half-width
        // to 1.5 and minDistance to 1.5.
        double half = Math.max(2.0, (border.getSize() / 2.0) - CENTER_SPAWN_INSET);
        double centreHalf = Math.max(1.5, Math.min(half, half * CENTER_SPAWN_RATIO));
        Player streamer = getStreamerPlayer();
        Location streamerLocation = streamer == null ? null : streamer.getLocation();

        double minDistance = Math.min(CENTER_SPAWN_MIN_DISTANCE, Math.max(1.5, half * 0.55));
        for (int attempt = 0; attempt < 12; attempt++) {
            double x = centerX + 0.5 + ((random.nextDouble() * 2.0) - 1.0) * centreHalf;
            double z = centerZ + 0.5 + ((random.nextDouble() * 2.0) - 1.0) * centreHalf;
            Location candidate = new Location(world, x, floorY + 1.0, z);
            // Up to 12 tries for a point at least minDistance from the streamer; with no streamer
            // online the first candidate is taken. The fallback point anywhere 1.5 blocks inside
            // the border skips the distance check.
            if (streamerLocation == null || candidate.distanceSquared(streamerLocation) >= (minDistance * minDistance)) {
                return candidate;
            }
        }
        return randomInsideBorderLocation(1.5);
    }

    private Location randomInsideBorderLocation(double inset) {
        WorldBorder border = world.getWorldBorder();
        // The half-width is floored at 2, so at size 5 with inset 2 the raw value 0.5 becomes 2
        // and the spread can reach beyond the requested inset. Centre and size come from the live
        // border, so an active squeeze narrows the area.
        double half = Math.max(2.0, (border.getSize() / 2.0) - inset);
        double centerX = border.getCenter().getX();
        double centerZ = border.getCenter().getZ();
        double x = centerX - half + (random.nextDouble() * half * 2.0);
        double z = centerZ - half + (random.nextDouble() * half * 2.0);
        return new Location(world, x + 0.5, floorY + 1.0, z + 0.5);
    }

    private int countMobsInsideBorder() {
        if (world == null) {
            return 0;
        }
        // Drop tracked entities that died, despawned or left the arena world.
        for (UUID uuid : new ArrayList<>(spawnedEntities)) {
            Entity entity = Bukkit.getEntity(uuid);
            // A live, valid entity stays tracked unless it is now in another world; IDs that
            // resolve to nothing, or to a dead or invalid entity, are dropped.
            if (entity instanceof LivingEntity living && !living.isDead() && living.isValid()) {
                if (living.getWorld() == null || !living.getWorld().equals(world)) {
                    spawnedEntities.remove(uuid);
                }
                continue;
            }
            spawnedEntities.remove(uuid);
        }

        // Counts every non-player living entity, tracked or not, within the arena square widened
        // by one block, from two below to 32 above the floor, and at least half a block inside the
        // border.
        int minArenaX = centerX - BUILD_HALF_SIZE - 1;
        int maxArenaX = centerX + BUILD_HALF_SIZE + 1;
        int minArenaZ = centerZ - BUILD_HALF_SIZE - 1;
        int maxArenaZ = centerZ + BUILD_HALF_SIZE + 1;
        int minArenaY = floorY - 2;
        int maxArenaY = floorY + 32;

        int count = 0;
        for (LivingEntity living : world.getLivingEntities()) {
            if (living instanceof Player || living.isDead() || !living.isValid()) {
                continue;
            }
            Location location = living.getLocation();
            int x = location.getBlockX();
            int y = location.getBlockY();
            int z = location.getBlockZ();
            if (x < minArenaX || x > maxArenaX || z < minArenaZ || z > maxArenaZ) {
                continue;
            }
            if (y < minArenaY || y > maxArenaY) {
                continue;
            }
            if (isInsideBorder(location, 0.5)) {
                count++;
            }
        }
        return count;
    }

    private boolean isInsideBorder(Location location, double inset) {
        if (location == null || world == null || location.getWorld() == null ||
                !location.getWorld().equals(world)) {
            return false;
        }
        WorldBorder border = world.getWorldBorder();
        // Square test on both axes, with the inset shrinking the half-width: size 53 with inset
        // 0.5 gives half 26, so offsets up to 26 from the border centre count. If the inset
        // exceeds the half-size, no location is inside.
        double half = (border.getSize() / 2.0) - inset;
        double dx = Math.abs(location.getX() - border.getCenter().getX());
        double dz = Math.abs(location.getZ() - border.getCenter().getZ());
        return dx <= half && dz <= half;
    }

    private void prepareStreamer(Player player) {
        // Clears the whole inventory, then teleports and hands out a wooden sword, a wooden
        // pickaxe and 10 bread, removes slowness and fills food and saturation.
        player.getInventory().clear();
        if (spawnLocation != null) {
            player.teleport(spawnLocation);
        }
        player.getInventory().addItem(new ItemStack(Material.WOODEN_SWORD, 1));
        player.getInventory().addItem(new ItemStack(Material.WOODEN_PICKAXE, 1));
        player.getInventory().addItem(new ItemStack(Material.BREAD, 10));
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.setFoodLevel(20);
        player.setSaturation(20f);
    }

    private void finishRound(boolean won, String reason) {
        // Second and later calls return at once, so a death followed by a quit, or a timer win
        // after a failure, records only one outcome.
        if (completedState != null) {
            return;
        }
        // With running false, the countdown cancels itself on its next run and the listeners
        // ignore further events.
        running = false;
        completedState = won ? "win" : "fail";
        // Mobs are removed using isInsidePlayableArenaBounds as the filter, and the returned count
        // feeds the cleanup note.
        int removedMobs = removeArenaMobs(world, this::isInsidePlayableArenaBounds);

        if (won) {
            Bukkit.broadcastMessage(ChatColor.GREEN + "[BorderRun] Victory! Survived " +
                    formatDuration(roundSeconds) + ".");
            overlayState.recordSystem("Border Run won: " + reason);
            sendTitleToPlayers(
                    ChatColor.GREEN + "Victory!",
                    ChatColor.YELLOW + "Border Run survived",
                    Sound.ENTITY_PLAYER_LEVELUP,
                    1.0f,
                    1.0f);
        } else {
            Bukkit.broadcastMessage(ChatColor.RED + "[BorderRun] Failed: " + reason + ".");
            overlayState.recordSystem("Border Run failed: " + reason);
            sendTitleToPlayers(
                    ChatColor.RED + "Defeat",
                    ChatColor.GRAY + defeatSubtitle(reason),
                    Sound.ENTITY_WITHER_DEATH,
                    0.8f,
                    1.0f);
        }
        if (removedMobs > 0) {
            overlayState.recordSystem("Border Run cleanup: removed " + removedMobs + " arena mobs");
        }
        plugin.refreshOverlayState();
        // Stopping is deferred by a tick and goes through the game manager, and only while a game
        // is active whose name matches this mode's id, so a different game started in the meantime
        // is left running.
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
            // Titles go to every online player, not only the streamer, with a 5-tick fade-in and a
            // 10-tick fade-out.
            player.sendTitle(title, subtitle, 5,
                    outcomeTitleStayTicks(title, 35), 10);
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    private String defeatSubtitle(String reason) {
        // Matches the reason strings that the failure paths pass to finishRound; any other reason
        // gets the generic breach line.
        if ("overrun in the zone".equalsIgnoreCase(reason)) {
            return "Caught by the horde";
        }
        if ("streamer disconnected".equalsIgnoreCase(reason)) {
            return "Run aborted: streamer disconnected";
        }
        return "Border breach: run failed";
    }

    private boolean isInsidePlayableArenaBounds(Location location) {
        if (location == null || world == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        // Same widened square, height window and half-block border inset as the counting loop in
        // countMobsInsideBorder.
        int minArenaX = centerX - BUILD_HALF_SIZE - 1;
        int maxArenaX = centerX + BUILD_HALF_SIZE + 1;
        int minArenaZ = centerZ - BUILD_HALF_SIZE - 1;
        int maxArenaZ = centerZ + BUILD_HALF_SIZE + 1;
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        if (x < minArenaX || x > maxArenaX || z < minArenaZ || z > maxArenaZ) {
            return false;
        }
        if (y < floorY - 2 || y > floorY + 32) {
            return false;
        }
        return isInsideBorder(location, 0.5);
    }

    private void announceGift(String user, String actionText) {
        // Each gift result is both broadcast in chat and recorded on the overlay.
        Bukkit.broadcastMessage(ChatColor.GOLD + "[BorderRun] " + ChatColor.AQUA + user +
                ChatColor.GRAY + " -> " + ChatColor.WHITE + actionText);
        overlayState.recordSystem("Border Run: " + user + " " + actionText);
    }

    private String formatEntityName(EntityType type) {
        // COW becomes "cow"; underscores become spaces.
        return type.name().toLowerCase().replace('_', ' ');
    }

    private double roundToTenth(double value) {
        // 4.25 becomes Math.round(42.5) / 10 = 43 / 10 = 4.3.
        return Math.round(value * 10.0) / 10.0;
    }

    private void removeSpawnedEntities() {
        // Iterates a copy; entities that no longer resolve or are invalid are skipped, and the set
        // is emptied either way.
        for (UUID uuid : new ArrayList<>(spawnedEntities)) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        spawnedEntities.clear();
    }

    private void removeLooseDropsInArena() {
        if (world == null) {
            return;
        }
        // Every item entity in the widened arena square, from two below to ten above the floor, is
        // removed, whoever dropped it.
        int minArenaX = centerX - BUILD_HALF_SIZE - 1;
        int maxArenaX = centerX + BUILD_HALF_SIZE + 1;
        int minArenaZ = centerZ - BUILD_HALF_SIZE - 1;
        int maxArenaZ = centerZ + BUILD_HALF_SIZE + 1;
        for (Item item : world.getEntitiesByClass(Item.class)) {
            Location location = item.getLocation();
            if (location.getBlockX() < minArenaX || location.getBlockX() > maxArenaX) {
                continue;
            }
            if (location.getBlockZ() < minArenaZ || location.getBlockZ() > maxArenaZ) {
                continue;
            }
            if (location.getBlockY() < floorY - 2 || location.getBlockY() > floorY + 10) {
                continue;
            }
            item.remove();
        }
    }

    private void spawnAmbientPressure() {
        EntityType type = AMBIENT_HOSTILE_MOBS.get(random.nextInt(AMBIENT_HOSTILE_MOBS.size()));
        spawnMobNearCentre(type);
        overlayState.recordSystem("Border Run ambient pressure: " + formatEntityName(type));
    }

    // Ambient mob spawns get more frequent as the round goes on.
    private int ambientPressureIntervalSecondsForElapsed(int elapsed) {
        // The interval is 25 seconds until 90 seconds have elapsed, then 20 until 150, 16 until
        // 210, 13 until 270, and 10 from then on.
        if (elapsed >= 270) {
            return 10;
        }
        if (elapsed >= 210) {
            return 13;
        }
        if (elapsed >= 150) {
            return 16;
        }
        if (elapsed >= 90) {
            return 20;
        }
        return AMBIENT_PRESSURE_INTERVAL_SECONDS;
    }

    private boolean grantMinorSupplyPack() {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return false;
        }
        // addItem returns the stacks that did not fit; after a partial fit, what was added stays
        // in the inventory but the result is false.
        Map<Integer, ItemStack> leftover = streamer.getInventory().addItem(
                new ItemStack(Material.BREAD, 4),
                new ItemStack(Material.TORCH, 16));
        return leftover.isEmpty();
    }

    private void restoreTerrain() {
        // Positions whose world is no longer loaded are skipped. Block data is set first without
        // physics, so the block type matches before any saved tile state is forced back on top,
        // also without physics.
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

    // Records the original block data once so the terrain can be restored on stop.
    private void setTrackedType(int x, int y, int z, Material type) {
        if (world == null) {
            return;
        }
        Block block = world.getBlockAt(x, y, z);
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        // A later call on the same position, such as an ore over the arena dirt, keeps the
        // pre-round original instead of overwriting it.
        if (!originalBlocks.containsKey(key)) {
            originalBlocks.put(key, block.getBlockData().clone());
            // The tile state is captured before the block is overwritten, so its contents reflect
            // the pre-round block.
            if (block.getState() instanceof TileState tileState) {
                originalStates.put(key, tileState);
            }
        }
        // Skips setType when the type already matches, leaving that block's data untouched;
        // physics is off, so neighbours are not updated while the arena is built.
        if (block.getType() != type) {
            block.setType(type, false);
        }
    }

    private Player getStreamerPlayer() {
        if (streamerId == null) {
            return null;
        }
        // Null when no streamer is chosen or when that player is offline.
        Player player = Bukkit.getPlayer(streamerId);
        return (player != null && player.isOnline()) ? player : null;
    }

    // Without a chosen streamer, the first player to trigger an event becomes the streamer.
    private boolean isStreamer(Player player) {
        // Adopting a player also runs prepareStreamer, which clears that player's inventory and
        // teleports them to the spawn.
        if (streamerId == null) {
            streamerId = player.getUniqueId();
            prepareStreamer(player);
            return true;
        }
        return streamerId.equals(player.getUniqueId());
    }

    private UUID pickStreamer(World world, Location anchor) {
        if (world == null || Bukkit.getOnlinePlayers().isEmpty()) {
            return null;
        }
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        // Chooses the online player in the arena world with the smallest squared distance to the
        // spawn; if none is in that world, the first online player in the server's iteration
        // order.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getWorld().equals(world)) {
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

    private ArenaAnchor resolveAnchor() {
        // World lookup order: setup.arena.world, then setup.spawn.world, then the server's first
        // world; null only when the server has no worlds.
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

        // Defaults come from the world spawn, with the floor one block below the spawn block.
        int defaultCenterX = anchorWorld.getSpawnLocation().getBlockX();
        int defaultCenterZ = anchorWorld.getSpawnLocation().getBlockZ();
        int defaultFloorY = anchorWorld.getSpawnLocation().getBlockY() - 1;

        int resolvedCenterX = plugin.getConfig().getInt("setup.arena.center.x",
                plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
        int resolvedCenterZ = plugin.getConfig().getInt("setup.arena.center.z",
                plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
        // Floor level: setup.arena.floor-y, else setup.spawn.y minus one (65 gives 64); with
        // neither set, the inner default is defaultFloorY + 1, so subtracting one yields
        // defaultFloorY.
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y",
                plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);

        Location fallbackSpawn = new Location(anchorWorld, resolvedCenterX + 0.5, resolvedFloorY + 1.0,
                resolvedCenterZ + 0.5, 0f, 0f);
        String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
        World configuredSpawnWorld = spawnWorldName.isBlank() ? null : Bukkit.getWorld(spawnWorldName);
        Location spawn = fallbackSpawn;
        // Configured spawn coordinates are used only when setup.spawn.world names a loaded world
        // equal to the arena world and setup.spawn.x exists. A missing or mismatched world logs a
        // warning and keeps the centre spawn, and a blank spawn world keeps it without a warning.
        if (!spawnWorldName.isBlank() && configuredSpawnWorld == null) {
            plugin.getLogger().warning("BorderRun setup.spawn.world '" + spawnWorldName
                    + "' was not found; forcing spawn into arena world '" + anchorWorld.getName() + "'.");
        } else if (configuredSpawnWorld != null && !configuredSpawnWorld.equals(anchorWorld)) {
            plugin.getLogger().warning("BorderRun setup.spawn.world '" + spawnWorldName
                    + "' differs from arena world '" + anchorWorld.getName() + "'; forcing spawn into arena world.");
        } else if (configuredSpawnWorld != null && plugin.getConfig().contains("setup.spawn.x")) {
            spawn = new Location(
                    anchorWorld,
                    plugin.getConfig().getDouble("setup.spawn.x"),
                    plugin.getConfig().getDouble("setup.spawn.y"),
                    plugin.getConfig().getDouble("setup.spawn.z"),
                    (float) plugin.getConfig().getDouble("setup.spawn.yaw", 0.0),
                    (float) plugin.getConfig().getDouble("setup.spawn.pitch", 0.0));
        }
        return new ArenaAnchor(anchorWorld, resolvedCenterX, resolvedCenterZ, resolvedFloorY, spawn);
    }

    private String formatDuration(long totalSeconds) {
        // 300 gives "05:00", 75 gives "01:15", and negative values show as "00:00".
        long minutes = Math.max(0, totalSeconds) / 60;
        long seconds = Math.max(0, totalSeconds) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * The border settings that start captures and stop writes back.
     */
    private record BorderSnapshot(
            double centerX,
            double centerZ,
            double size,
            double damageAmount,
            double damageBuffer,
            int warningDistance,
            int warningTime) {
    }

    /**
     * Identity of a tracked block position; record equality lets it serve as the map key for
     * originals and tile states.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }

    /**
     * Resolved world, centre column, floor level and streamer spawn used by start.
     */
    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {
    }

    /**
     * One bonus pick may carry several stacks, such as the bow with its arrows.
     */
    private record SupplyDropBonus(List<ItemStack> items) {
    }
}
