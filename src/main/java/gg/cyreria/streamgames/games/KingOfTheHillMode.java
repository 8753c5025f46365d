/*
 * Runs a King of the Hill round. It builds a stair ramp with glass-walled sides, a start pad and a
 * summit platform with a beacon around a configured centre, and snapshots every block it changes
 * so stop can put the terrain back. One online player is the climber: the player is tracked by
 * UUID and re-picked when missing. Coming within 2 blocks of the beacon wins, and an enabled timer
 * running out loses. Gift events pick a tier by coin amount and mostly flip a coin between helping
 * the climber (speed, pushes, clearing threats) and sabotaging them (boulders, mobs, slowness,
 * reset). Three repeating tasks share the entity and boulder collections (a one-second countdown,
 * a boulder mover every 2 ticks and a 15-second ambient spawner), and start must run before
 * everything else.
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
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class KingOfTheHillMode extends GameMode implements Listener {
    /**
     * Scoreboard tag put on each boulder slime. Cleanup and mob counting test for it to tell
     * boulders apart from ordinary mobs in spawnedEntities.
     */
    private static final String BOULDER_TAG = "ttinteractive:kinghill:boulder";
    private static final int DEFAULT_ROUND_SECONDS = 300;
    private static final int BASE_RAMP_LENGTH = 72;
    /**
     * Desired ramp length in steps. Each step rises one block, so a full ramp climbs 216 blocks;
     * resolveRampLength lowers it when the world height leaves less room.
     */
    private static final int TARGET_RAMP_LENGTH = 216;
    /**
     * Lateral offsets run from -2 to 2, giving a ramp five blocks wide with glass walls at offsets
     * -3 and 3.
     */
    private static final int RAMP_HALF = 2;
    /**
     * The start pad covers steps -4 to -1 behind the ramp foot and is seven blocks wide (offsets
     * -3 to 3).
     */
    private static final int START_PAD_DEPTH = 4;
    private static final int START_PAD_HALF = 3;
    /**
     * The summit platform covers the six steps from rampLength to trackEndStep(), and is seven
     * blocks wide.
     */
    private static final int TOP_PLATFORM_DEPTH = 6;
    private static final int TOP_PLATFORM_HALF = 3;
    /**
     * Number of glass layers stacked above each wall's stone bricks.
     */
    private static final int SIDE_WALL_HEIGHT = 3;

    /**
     * Boulders advance one step per run of the boulder task, so with a 2-tick period they travel
     * ten steps per second.
     */
    private static final long BOULDER_TICK_INTERVAL = 2L;
    /**
     * Ambient pressure first fires after 5 seconds and then repeats every 15 seconds, at 20 ticks
     * per second.
     */
    private static final long AMBIENT_PRESSURE_INITIAL_DELAY_TICKS = 100L;
    private static final long AMBIENT_PRESSURE_INTERVAL_TICKS = 300L;
    private static final double BOULDER_HIT_RADIUS = 1.8D;
    /**
     * Factor applied to a spawned monster's base movement speed.
     */
    private static final double MOB_SPEED_MULTIPLIER = 2.0D;
    /**
     * Mobs spawn between 4 and 16 steps, inclusive, ahead of the streamer's projected step.
     */
    private static final int MOB_MIN_AHEAD = 4;
    private static final int MOB_MAX_AHEAD = 16;

    /**
     * Effect lengths in seconds. stackPotionEffect converts them to ticks by multiplying by 20.
     */
    private static final int LOW_SPEED_SECONDS = 4;
    private static final int LOW_SLOW_SECONDS = 4;
    private static final int MID_SPEED_SECONDS = 6;
    private static final int HIGH_SPEED_SECONDS = 10;
    private static final int HIGH_SLOW_SECONDS = 6;
    private static final int LEGENDARY_SLOW_SECONDS = 4;

    /**
     * Uniform random pool for single-mob gifts, mob packs and ambient spawns.
     */
    private static final List<EntityType> RAMP_MOBS = List.of(
            EntityType.ZOMBIE,
            EntityType.SKELETON,
            EntityType.SPIDER,
            EntityType.HUSK
    );

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();

    /**
     * First-seen block data for every block the arena changed, keyed by world name and
     * coordinates. restoreTerrain writes these back.
     */
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    /**
     * Tile-entity snapshots for changed blocks that had one. They are reapplied after their block
     * data so that tile data returns too.
     */
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
    /**
     * Wall and rear-barrier blocks whose breaking is cancelled in onBlockBreak. Stair, floor and
     * cleared blocks are not in this set.
     */
    private final Set<BlockKey> protectedBarrierBlocks = new HashSet<>();
    /**
     * UUIDs of every mob and boulder this round spawned. Entries for dead or missing entities are
     * pruned lazily by the counting and clearing methods.
     */
    private final Set<UUID> spawnedEntities = new HashSet<>();
    /**
     * Movement records for live boulders. Because the records are immutable, each boulder tick
     * builds replacements.
     */
    private final List<HazardBall> activeBoulders = new ArrayList<>();
    /**
     * Per-username coin and gift tallies for helpful and sabotaging gifts. Usernames are the keys,
     * so gifts from the same name accumulate.
     */
    private final Map<String, GiftTally> helperTallies = new HashMap<>();
    private final Map<String, GiftTally> saboteurTallies = new HashMap<>();

    /**
     * Gates every handler and task. stop and finishRound set it false, after which each repeating
     * task cancels itself on its next run.
     */
    private boolean running;
    /**
     * Null while a round is in progress. finishRound sets it to "win" or "fail", so a second
     * finish is ignored and stop skips its "stopped" message.
     */
    private String completedState;
    private int centerX;
    private int centerZ;
    private int floorY;
    /**
     * Number of stair steps. It also fixes topPlatformY and trackEndStep().
     */
    private int rampLength;
    private int roundSeconds;
    /**
     * Counts down once per second, but only while the round timer is enabled.
     */
    private int remainingSeconds;
    private int topPlatformY;
    /**
     * Block-coordinate box around the whole arena, from computeBounds. It is used for
     * out-of-bounds checks, end-of-round mob removal and evacuation.
     */
    private int minX;
    private int maxX;
    private int minZ;
    private int maxZ;
    /**
     * Unit vector along one horizontal axis, pointing up the ramp. Exactly one of forwardX and
     * forwardZ is nonzero.
     */
    private int forwardX;
    private int forwardZ;
    /**
     * Forward turned a quarter turn, so positive lateral offsets lie on the right-hand side of
     * someone facing up the ramp.
     */
    private int rightX;
    private int rightZ;
    /**
     * Facing given to every stair block; it also sets the yaw of player locations.
     */
    private BlockFace rampFacing;
    /**
     * UUID of the climbing player. It is cleared on quit and then re-picked by the countdown or
     * adopted by isStreamer.
     */
    private UUID streamerId;
    private Location spawnLocation;
    /**
     * Centre of the beacon block. Coming within 2 blocks of it wins the round.
     */
    private Location beaconLocation;
    private World world;
    private BukkitTask countdownTask;
    private BukkitTask boulderTask;
    private BukkitTask ambientPressureTask;

    /**
     * Id passed to GameMode. finishRound compares it with the active game name before stopping.
     */
    public KingOfTheHillMode(StreamGamesPlugin plugin) {
        super("kingofthehill");
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    @Override
    public void start() {
        // The anchor supplies the world, centre, floor level, and the location whose look
        // direction sets the ramp direction.
        ArenaAnchor anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("KingOfTheHill could not resolve setup world/anchor.");
            return;
        }

        this.world = anchor.world();
        this.centerX = anchor.centerX();
        this.centerZ = anchor.centerZ();
        this.floorY = anchor.floorY();
        // Must run after world and floorY are set. Example: a floor at 63 in a world with max
        // height 320 leaves 320-63-6 = 251, so the full 216 steps fit and topPlatformY becomes
        // 63+1+216 = 280.
        this.rampLength = resolveRampLength();
        // Configured rounds shorter than 60 seconds are raised to 60.
        this.roundSeconds = Math.max(60, plugin.getConfig().getInt("game.kingofthehill.round-seconds", DEFAULT_ROUND_SECONDS));
        this.remainingSeconds = roundSeconds;
        // The last stair sits at floorY+rampLength, so the summit surface is one block higher than
        // that stair.
        this.topPlatformY = floorY + 1 + rampLength;

        this.running = true;
        this.completedState = null;
        // These collections are cleared so that state from an earlier round cannot leak into this
        // one.
        this.originalBlocks.clear();
        this.originalStates.clear();
        this.protectedBarrierBlocks.clear();
        this.spawnedEntities.clear();
        this.activeBoulders.clear();
        this.helperTallies.clear();
        this.saboteurTallies.clear();
        // Orientation must come before computeBounds and the build, since every track coordinate
        // uses the forward and right vectors.
        resolveRampOrientation(anchor.spawnLocation());
        computeBounds();

        // Building records the original blocks. It also sets beaconLocation, which the win checks
        // need.
        buildArenaTracked();
        // Step -3 is the second pad row in front of the rear barrier, in the centre lane.
        spawnLocation = playerLocationForStep(-3);
        // Picks the nearest player in the arena world to the spawn point. The result is null when
        // nobody is online.
        streamerId = pickStreamer(world, spawnLocation);

        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamer(streamer);
        }

        // Listeners are registered only after the arena exists, and the tasks start last, so they
        // see a complete setup.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startCountdown();
        startBoulderTask();
        startAmbientPressureTask();
        overlayState.recordSystem("King of the Hill started");
        plugin.refreshOverlayState();
    }

    @Override
    public void stop() {
        // Clearing running first makes any task or delayed callback that still fires do nothing.
        running = false;

        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (boulderTask != null) {
            boulderTask.cancel();
            boulderTask = null;
        }
        if (ambientPressureTask != null) {
            ambientPressureTask.cancel();
            ambientPressureTask = null;
        }

        // Unregistering this listener ends block protection and the movement checks.
        HandlerList.unregisterAll(this);

        // Only effects this mode can grant are removed. The streamer's inventory is left as
        // prepareStreamer set it.
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            streamer.removePotionEffect(PotionEffectType.SPEED);
            streamer.removePotionEffect(PotionEffectType.SLOWNESS);
            streamer.removePotionEffect(PotionEffectType.JUMP_BOOST);
            streamer.removePotionEffect(PotionEffectType.SLOW_FALLING);
            streamer.removePotionEffect(PotionEffectType.RESISTANCE);
        }

        // Entities are removed first. Players inside the arena are then moved out before the ramp
        // vanishes beneath them, and only then are blocks restored.
        removeSpawnedEntities();
        evacuatePlayersBeforeRestore();
        restoreTerrain();
        protectedBarrierBlocks.clear();

        // A null completedState means the round ended without a win or loss being recorded.
        if (completedState == null) {
            overlayState.recordSystem("King of the Hill stopped");
        }
        plugin.refreshOverlayState();
    }

    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) {
            return;
        }

        // Tiers are checked from the highest threshold down, so, for example, 500 coins lands in
        // the 499 tier. Apart from the 1-4 coin tier, each tier flips a fair coin between a
        // sabotage and a help effect. Amounts of 0 or less trigger nothing but still refresh the
        // overlay.
        int coins = event.getCoins();
        String username = event.getUsername();
        if (coins >= 999) {
            // Top sabotage: the streamer goes back to the start, then 10 boulders roll one second
            // apart, beginning after one second.
            if (random.nextBoolean()) {
                recordSaboteur(event);
                Player streamer = getStreamerPlayer();
                if (streamer != null) {
                    teleportToStart(streamer, false);
                }
                spawnBoulderWave(10, 20L, 20L);
                announceGift(username, "Bottom reset! 10 boulders are rolling down the ramp");
            } else {
                recordHelper(event);
                // This count covers only the 8-block pass. launchSummitBurst then clears a
                // 10-block radius again and logs its own count.
                int cleared = clearNearbyThreats(8.0D);
                launchSummitBurst();
                announceGift(username, "Summit burst! Teleported 50% up the ramp and cleared " + cleared + " nearby threats");
            }
        } else if (coins >= 499) {
            if (random.nextBoolean()) {
                recordSaboteur(event);
                // Six boulders: the first right away, then one every 1.5 seconds.
                spawnBoulderWave(6, 30L);
                int spawned = spawnRampMobPack(3, MOB_MIN_AHEAD, MOB_MAX_AHEAD);
                Player streamer = getStreamerPlayer();
                if (streamer != null) {
                    applySlowness(streamer, HIGH_SLOW_SECONDS, 0);
                }
                announceGift(username, "Boulder barrage! 6 boulders, " + spawned + " monsters, and Slowness I");
            } else {
                recordHelper(event);
                int cleared = clearNearbyThreats(6.0D);
                Player streamer = getStreamerPlayer();
                if (streamer != null) {
                    // Amplifier 2 is Speed III. The resistance lasts 120 ticks, which is six
                    // seconds.
                    pushStreamerUpRamp(streamer, 1.05D, 0.25D);
                    applySpeed(streamer, HIGH_SPEED_SECONDS, 2);
                    streamer.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 120, 0, false, true, true), true);
                }
                announceGift(username, "Sprint kit! Dash up the ramp and cleared " + cleared + " nearby threats");
            }
        } else if (coins >= 99) {
            if (random.nextBoolean()) {
                recordSaboteur(event);
                // Two boulders, one second apart.
                spawnBoulderWave(2, 20L);
                announceGift(username, "Two rolling boulders released from the summit");
            } else {
                recordHelper(event);
                Player streamer = getStreamerPlayer();
                if (streamer != null) {
                    pushStreamerUpRamp(streamer, 0.85D, 0.18D);
                    applySpeed(streamer, MID_SPEED_SECONDS, 1);
                }
                announceGift(username, "Dash boost! Burst of speed up the ramp");
            }
        } else if (coins >= 5) {
            if (random.nextBoolean()) {
                recordSaboteur(event);
                Player streamer = getStreamerPlayer();
                if (streamer != null) {
                    // Slowness durations add up, so repeated small gifts lengthen the effect.
                    stackSlowness(streamer, LOW_SLOW_SECONDS, 0);
                }
                announceGift(username, "Heavy footing! Slowness I for " + LOW_SLOW_SECONDS + " seconds");
            } else {
                recordHelper(event);
                Player streamer = getStreamerPlayer();
                if (streamer != null) {
                    // Amplifier 1 is Speed II, matching the announced text.
                    stackSpeed(streamer, LOW_SPEED_SECONDS, 1);
                }
                announceGift(username, "Speed II for " + LOW_SPEED_SECONDS + " seconds");
            }
        } else if (coins >= 1) {
            // The lowest tier always sabotages, with one random mob placed ahead of the streamer.
            recordSaboteur(event);
            EntityType type = RAMP_MOBS.get(random.nextInt(RAMP_MOBS.size()));
            boolean spawned = spawnRampMobAhead(type, MOB_MIN_AHEAD, MOB_MAX_AHEAD);
            if (spawned) {
                announceGift(username, "Spawned a " + formatEntityName(type) + " on the ramp");
            } else {
                announceGift(username, "Tried to spawn a " + formatEntityName(type) + " but it failed");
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

    @Override
    public Map<String, Object> getState() {
        Location streamerLocation = getStreamerLocation();
        int heightPct = heightPercent(streamerLocation);
        // Both counts also prune dead entity IDs from the tracking collections as a side effect.
        int mobCount = countTrackedMobs();
        int boulderCount = countActiveBoulders();

        Map<String, Object> state = new LinkedHashMap<>();
        state.put("heightPct", heightPct);
        // trackStep ranges from -4 on the pad to trackEndStep() at the summit.
        state.put("trackStep", currentTrackStep(streamerLocation));
        putTimerState(state);
        state.put("mobCount", mobCount);
        state.put("boulderCount", boulderCount);
        state.put("threatCount", mobCount + boulderCount);
        state.put("topHelpers", snapshotTally(helperTallies, 5));
        state.put("topSaboteurs", snapshotTally(saboteurTallies, 5));
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!running || world == null) {
            return;
        }

        Player player = event.getPlayer();
        // isStreamer also adopts this player as streamer when none is set.
        if (!isStreamer(player)) {
            return;
        }

        Location to = event.getTo();
        // Leaving the arena world sends the streamer back silently.
        if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
            teleportToStart(player, false);
            return;
        }

        // Leaving the arena box, or falling to floorY-2 or lower, counts as being knocked off and
        // sends a message.
        if (!isInRampBounds(to) || to.getY() <= floorY - 2) {
            teleportToStart(player, true);
            return;
        }

        // A squared distance of 4 is a 2-block radius around the beacon centre.
        if (beaconLocation != null && to.distanceSquared(beaconLocation) <= 4.0D) {
            finishRound(true, "reached the summit beacon");
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!running || world == null || !isStreamer(event.getEntity())) {
            return;
        }
        // The teleport runs two ticks after the death event. It rechecks that a round is still
        // running and that the streamer is online.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player streamer = getStreamerPlayer();
            if (streamer != null && running) {
                teleportToStart(streamer, false);
            }
        }, 2L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clearing the id lets the next countdown run pick a replacement, or lets the next player
        // to move be adopted.
        if (streamerId != null && streamerId.equals(event.getPlayer().getUniqueId())) {
            streamerId = null;
        }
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
        // Built the same way as in setProtectedBarrierType, so record equality matches.
        BlockKey key = new BlockKey(world.getName(), block.getX(), block.getY(), block.getZ());
        // Ramp stairs and floor blocks can still be broken. Their snapshots in originalBlocks
        // restore them at stop.
        if (!protectedBarrierBlocks.contains(key)) {
            return;
        }
        event.setCancelled(true);
        event.getPlayer().sendMessage(ChatColor.RED + "The course barriers are unbreakable.");
    }

    private void startCountdown() {
        // Runs once per second, starting one second after start.
        countdownTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    cancel();
                    return;
                }

                // With the timer disabled, remainingSeconds stays fixed and the round ends only at
                // the beacon or through an outside stop.
                if (remainingSeconds > 0 && !isTimerlessRound()) {
                    remainingSeconds--;
                }

                Player streamer = getStreamerPlayer();
                if (streamer == null) {
                    // A replacement is chosen the same way as at start and gets the same inventory
                    // reset and teleport.
                    UUID replacement = pickStreamer(world, spawnLocation);
                    if (replacement != null) {
                        streamerId = replacement;
                        streamer = getStreamerPlayer();
                        if (streamer != null) {
                            prepareStreamer(streamer);
                        }
                    }
                } else if (beaconLocation != null && streamer.getLocation().distanceSquared(beaconLocation) <= 4.0D) {
                    finishRound(true, "reached the summit beacon");
                    return;
                }

                // Called for their pruning side effect. The counts themselves are discarded here.
                countTrackedMobs();
                countActiveBoulders();
                plugin.refreshOverlayState();

                // Checked after the decrement, so a 300-second round fails on the 300th run.
                if (remainingSeconds <= 0 && !isTimerlessRound()) {
                    finishRound(false, "timer expired");
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Read on every call, so changing the config setting takes effect mid-round.
     */
    private boolean isTimerlessRound() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    /**
     * In timerless mode the state has no timerSeconds key. Otherwise, for example, 125 seconds is
     * shown as "02:05".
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

    private void startBoulderTask() {
        // The first run is immediate, then one run every BOULDER_TICK_INTERVAL ticks.
        boulderTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    cancel();
                    return;
                }
                tickBoulders();
            }
        }.runTaskTimer(plugin, 0L, BOULDER_TICK_INTERVAL);
    }

    private void startAmbientPressureTask() {
        ambientPressureTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    cancel();
                    return;
                }
                // Each cycle adds one boulder from the summit and one mob ahead of the streamer,
                // whether or not gifts arrive.
                spawnRollingBoulder();
                EntityType type = RAMP_MOBS.get(random.nextInt(RAMP_MOBS.size()));
                spawnRampMobAhead(type, MOB_MIN_AHEAD, MOB_MAX_AHEAD);
            }
        }.runTaskTimer(plugin, AMBIENT_PRESSURE_INITIAL_DELAY_TICKS, AMBIENT_PRESSURE_INTERVAL_TICKS);
    }

    /**
     * The first write to a coordinate captures its original block, and later writes from a
     * following section keep that snapshot.
     */
    private void buildArenaTracked() {
        buildStartPad();
        buildRamp();
        buildTopPlatform();
    }

    private void buildStartPad() {
        // Each pad row gets a stone-brick base, a smooth-stone walking surface at floorY+1 and
        // three blocks of headroom. It then gets walls at offsets -4 and 4.
        for (int step = -START_PAD_DEPTH; step <= -1; step++) {
            for (int lateral = -START_PAD_HALF; lateral <= START_PAD_HALF; lateral++) {
                int x = trackX(step, lateral);
                int z = trackZ(step, lateral);
                setTrackedType(x, floorY, z, Material.STONE_BRICKS);
                setTrackedType(x, floorY + 1, z, Material.SMOOTH_STONE);
                clearAbove(x, floorY + 2, floorY + 4, z);
            }
            buildLaneWalls(step, START_PAD_HALF, floorY + 1);
        }
        buildRearBarrier();
    }

    private void buildRamp() {
        // Step s puts a stair at floorY+1+s on a stone-brick support. Example: step 0 sits level
        // with the pad surface, and step 10 is 10 blocks higher.
        for (int step = 0; step < rampLength; step++) {
            int stairY = floorY + 1 + step;
            for (int lateral = -RAMP_HALF; lateral <= RAMP_HALF; lateral++) {
                int x = trackX(step, lateral);
                int z = trackZ(step, lateral);
                setTrackedType(x, stairY - 1, z, Material.STONE_BRICKS);
                setTrackedStair(x, stairY, z);
                clearAbove(x, stairY + 1, stairY + 3, z);
            }
            // The walls at offsets -3 and 3 are anchored to the stair height, so they climb with
            // the ramp.
            buildLaneWalls(step, RAMP_HALF, stairY);
        }
    }

    private void buildTopPlatform() {
        // Six platform rows at topPlatformY, one block above the last stair.
        for (int step = rampLength; step <= trackEndStep(); step++) {
            for (int lateral = -TOP_PLATFORM_HALF; lateral <= TOP_PLATFORM_HALF; lateral++) {
                int x = trackX(step, lateral);
                int z = trackZ(step, lateral);
                setTrackedType(x, topPlatformY - 1, z, Material.STONE_BRICKS);
                setTrackedType(x, topPlatformY, z, Material.SMOOTH_STONE);
                clearAbove(x, topPlatformY + 1, topPlatformY + 4, z);
            }
            buildLaneWalls(step, TOP_PLATFORM_HALF, topPlatformY);
        }

        // The beacon stands in the centre lane of the second-to-last row, on an iron block that
        // replaces that surface block. The air above the beacon is kept clear.
        int beaconStep = trackEndStep() - 1;
        beaconLocation = new Location(world, trackX(beaconStep, 0) + 0.5D, topPlatformY + 1.0D, trackZ(beaconStep, 0) + 0.5D);
        setTrackedType(trackX(beaconStep, 0), topPlatformY, trackZ(beaconStep, 0), Material.IRON_BLOCK);
        setTrackedType(trackX(beaconStep, 0), topPlatformY + 1, trackZ(beaconStep, 0), Material.BEACON);
        setTrackedType(trackX(beaconStep, 0), topPlatformY + 2, trackZ(beaconStep, 0), Material.AIR);
    }

    private void buildLaneWalls(int step, int halfWidth, int floorBlockY) {
        // Walls sit one block outside the walkway on each side; for a ramp half of 2 that is
        // offsets -3 and 3. Each wall is two stone bricks topped at walkway level, with glass
        // above. The air written by clearAbove is overwritten by glass, but the snapshot
        // clearAbove took is the one kept.
        for (int wallOffset : new int[]{-(halfWidth + 1), halfWidth + 1}) {
            int x = trackX(step, wallOffset);
            int z = trackZ(step, wallOffset);
            setProtectedBarrierType(x, floorBlockY - 1, z, Material.STONE_BRICKS);
            setProtectedBarrierType(x, floorBlockY, z, Material.STONE_BRICKS);
            clearAbove(x, floorBlockY + 1, floorBlockY + SIDE_WALL_HEIGHT, z);
            for (int y = floorBlockY + 1; y <= floorBlockY + SIDE_WALL_HEIGHT; y++) {
                setProtectedBarrierType(x, y, z, Material.GLASS);
            }
        }
    }

    private void buildRearBarrier() {
        // Closes the back of the pad one step behind its last row. It spans offsets -4 to 4 so
        // that it meets both pad walls.
        int barrierStep = -START_PAD_DEPTH - 1;
        int floorBlockY = floorY + 1;
        for (int lateral = -(START_PAD_HALF + 1); lateral <= START_PAD_HALF + 1; lateral++) {
            int x = trackX(barrierStep, lateral);
            int z = trackZ(barrierStep, lateral);
            setProtectedBarrierType(x, floorBlockY - 1, z, Material.STONE_BRICKS);
            setProtectedBarrierType(x, floorBlockY, z, Material.STONE_BRICKS);
            clearAbove(x, floorBlockY + 1, floorBlockY + SIDE_WALL_HEIGHT, z);
            for (int y = floorBlockY + 1; y <= floorBlockY + SIDE_WALL_HEIGHT; y++) {
                setProtectedBarrierType(x, y, z, Material.GLASS);
            }
        }
    }

    /**
     * Inclusive at both ends. It goes through setTrackedType, so cleared blocks are restored
     * later.
     */
    private void clearAbove(int x, int minY, int maxY, int z) {
        for (int y = minY; y <= maxY; y++) {
            setTrackedType(x, y, z, Material.AIR);
        }
    }

    /**
     * Uses the same first-snapshot rule as setTrackedType. The stair is then turned to rampFacing
     * so the steps climb in the forward direction; both writes skip physics updates.
     */
    private void setTrackedStair(int x, int y, int z) {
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
        block.setType(Material.STONE_BRICK_STAIRS, false);
        BlockData data = block.getBlockData();
        if (data instanceof Stairs stairs) {
            stairs.setFacing(rampFacing);
            block.setBlockData(stairs, false);
        }
    }

    /**
     * Clears the whole inventory and moves the player to the start pad. It then hands out Feather
     * Falling II boots, a stone sword and two golden apples, and fills hunger and saturation.
     */
    private void prepareStreamer(Player player) {
        player.getInventory().clear();
        if (spawnLocation != null) {
            player.teleport(spawnLocation);
        }

        ItemStack boots = new ItemStack(Material.LEATHER_BOOTS, 1);
        ItemMeta bootsMeta = boots.getItemMeta();
        if (bootsMeta != null) {
            bootsMeta.addEnchant(Enchantment.FEATHER_FALLING, 2, true);
            boots.setItemMeta(bootsMeta);
        }
        player.getInventory().setBoots(boots);
        player.getInventory().addItem(new ItemStack(Material.STONE_SWORD, 1));
        player.getInventory().addItem(new ItemStack(Material.GOLDEN_APPLE, 2));
        player.setFoodLevel(20);
        player.setSaturation(20.0F);
        player.setFallDistance(0.0F);
    }

    /**
     * Does nothing before the spawn point exists. Fall distance is reset so the teleport does not
     * carry fall damage with it.
     */
    private void teleportToStart(Player player, boolean notify) {
        if (spawnLocation == null) {
            return;
        }
        player.teleport(spawnLocation);
        player.setFallDistance(0.0F);
        if (notify) {
            player.sendMessage(ChatColor.RED + "Knocked off the course! Back to the bottom.");
        }
    }

    /**
     * Stacks rather than replaces, the same as stackSpeed.
     */
    private void applySpeed(Player player, int seconds, int amplifier) {
        stackSpeed(player, seconds, amplifier);
    }

    private void applySlowness(Player player, int seconds, int amplifier) {
        stackSlowness(player, seconds, amplifier);
    }

    private void stackSpeed(Player player, int seconds, int amplifier) {
        stackPotionEffect(player, PotionEffectType.SPEED, seconds, amplifier);
    }

    private void stackSlowness(Player player, int seconds, int amplifier) {
        stackPotionEffect(player, PotionEffectType.SLOWNESS, seconds, amplifier);
    }

    private void stackPotionEffect(Player player, PotionEffectType type, int seconds, int amplifier) {
        if (player == null || type == null) {
            return;
        }
        int durationTicks = 20 * seconds;
        PotionEffect existing = player.getPotionEffect(type);
        if (existing != null) {
            durationTicks += existing.getDuration();
        }
        int resolvedAmplifier = existing == null ? amplifier : Math.max(existing.getAmplifier(), amplifier);
        player.addPotionEffect(new PotionEffect(type, durationTicks, resolvedAmplifier, false, true, true), true);
    }

    private void pushStreamerUpRamp(Player player, double horizontal, double vertical) {
        if (player == null) {
            return;
        }
        // The velocity is replaced, not added to. Example: facing east with horizontal 1.05 and
        // vertical 0.25 gives (1.05, 0.25, 0).
        Vector push = new Vector(forwardX, 0.0D, forwardZ).multiply(horizontal).setY(vertical);
        player.setVelocity(push);
        player.setFallDistance(0.0F);
    }

    private void launchSummitBurst() {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }
        // Threats are cleared around the streamer's position before the teleport.
        int cleared = clearNearbyThreats(10.0D);
        // Order: teleport, then push from the new spot, then stack Speed III for 12 seconds, and
        // add Slow Falling for 8 seconds and Resistance for 6 seconds.
        teleportStreamerHalfwayUpRamp(streamer);
        pushStreamerUpRamp(streamer, 1.35D, 0.5D);
        applySpeed(streamer, 12, 2);
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 160, 0, false, true, true), true);
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 120, 0, false, true, true), true);
        streamer.playSound(streamer.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0F, 1.15F);
        overlayState.recordSystem("King of the Hill helper burst cleared " + cleared + " nearby threats");
    }

    private void teleportStreamerHalfwayUpRamp(Player player) {
        if (player == null) {
            return;
        }
        Location current = player.getLocation();
        // Pad positions count as step 0. Example with end step 221: from step 21, the remaining
        // 200 steps halve to a target of 121. From the pad the target is ceil(221 × 0.5) = 111,
        // and at the end step nothing happens.
        int currentStep = Math.max(0, currentTrackStep(current));
        int remainingSteps = Math.max(0, trackEndStep() - currentStep);
        if (remainingSteps <= 0) {
            return;
        }
        int targetStep = currentStep + (int) Math.ceil(remainingSteps * 0.50D);
        // The lateral offset and view direction are kept, with the offset clamped to the ramp
        // width.
        int lateralOffset = currentLateralOffset(current);
        Location target = playerLocationForStep(targetStep, lateralOffset);
        target.setYaw(current.getYaw());
        target.setPitch(current.getPitch());
        player.teleport(target);
        player.setFallDistance(0.0F);
    }

    private int clearNearbyThreats(double radius) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return 0;
        }
        int cleared = 0;
        double radiusSq = radius * radius;
        // IDs are collected and removed after the loop, so spawnedEntities is not changed while it
        // is iterated. Dead entries are dropped too but are not counted.
        Set<UUID> removed = new HashSet<>();

        for (UUID uuid : spawnedEntities) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity == null || !entity.isValid() || entity.isDead()) {
                removed.add(uuid);
                continue;
            }
            if (!entity.getWorld().equals(streamer.getWorld())) {
                continue;
            }
            if (entity.getLocation().distanceSquared(streamer.getLocation()) > radiusSq) {
                continue;
            }
            entity.remove();
            removed.add(uuid);
            cleared++;
        }

        if (!removed.isEmpty()) {
            spawnedEntities.removeAll(removed);
            // Boulders are also in spawnedEntities, so their movement records must go with them.
            activeBoulders.removeIf(ball -> removed.contains(ball.entityId()));
        }
        return cleared;
    }

    private int spawnRampMobPack(int count, int minAhead, int maxAhead) {
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            EntityType type = RAMP_MOBS.get(random.nextInt(RAMP_MOBS.size()));
            if (spawnRampMobAhead(type, minAhead, maxAhead)) {
                spawned++;
            }
        }
        // Only successful spawns are counted, so the announced number can be below count.
        return spawned;
    }

    private boolean spawnRampMobAhead(EntityType type, int minAhead, int maxAhead) {
        Player streamer = getStreamerPlayer();
        if (streamer == null || world == null || type == null) {
            return false;
        }
        int currentStep = Math.max(0, currentTrackStep(streamer.getLocation()));
        // Example: from step 200 with a roll of 10, the mob appears at step 210. From step 218
        // with a roll of 16, the target clamps to trackEndStep()-1. Steps 0 and 1 are never used.
        int targetStep = clamp(currentStep + randomBetween(minAhead, maxAhead), 2, trackEndStep() - 1);
        int lateral = randomBetween(-RAMP_HALF, RAMP_HALF);
        // Y is one above the block at that step, so the mob stands on the stair or surface.
        Location spawn = new Location(world, trackX(targetStep, lateral) + 0.5D, stepFloorY(targetStep) + 1.0D, trackZ(targetStep, lateral) + 0.5D);

        Entity entity;
        try {
            entity = world.spawnEntity(spawn, type);
        } catch (Exception ex) {
            plugin.getLogger().warning("KingOfTheHill failed to spawn " + type + ": " + ex.getMessage());
            return false;
        }

        if (entity instanceof LivingEntity living) {
            // Keeps the mob from despawning at a distance. Only monsters get the doubled speed.
            living.setRemoveWhenFarAway(false);
            if (living instanceof Monster) {
                AttributeInstance movementSpeed = living.getAttribute(Attribute.MOVEMENT_SPEED);
                if (movementSpeed != null) {
                    movementSpeed.setBaseValue(movementSpeed.getBaseValue() * MOB_SPEED_MULTIPLIER);
                }
            }
        }
        spawnedEntities.add(entity.getUniqueId());
        return true;
    }

    private void spawnBoulderWave(int count, long spacingTicks) {
        spawnBoulderWave(count, 0L, spacingTicks);
    }

    private void spawnBoulderWave(int count, long initialDelayTicks, long spacingTicks) {
        // Each run spawns one boulder, and the task cancels itself once all are out or the round
        // has ended. Example: count 10, delay 20, spacing 20 spawns the first boulder after 1
        // second and the last after 10. Delays below 0 and spacings below 1 tick are raised.
        new BukkitRunnable() {
            private int remaining = count;

            @Override
            public void run() {
                if (!running || remaining <= 0) {
                    cancel();
                    return;
                }
                spawnRollingBoulder();
                remaining--;
            }
        }.runTaskTimer(plugin, Math.max(0L, initialDelayTicks), Math.max(1L, spacingTicks));
    }

    private void spawnRollingBoulder() {
        if (world == null) {
            return;
        }
        // Boulders start at the summit end step, in a random lane of the five-wide ramp.
        int lateral = randomBetween(-RAMP_HALF, RAMP_HALF);
        Location spawn = boulderLocationForStep(trackEndStep(), lateral);
        Entity entity;
        try {
            entity = world.spawnEntity(spawn, EntityType.SLIME);
        } catch (Exception ex) {
            plugin.getLogger().warning("KingOfTheHill failed to spawn boulder slime: " + ex.getMessage());
            return;
        }
        if (entity instanceof Slime slime) {
            // With AI and gravity off, the slime moves only when tickBoulders teleports it.
            // Invulnerability keeps it from being killed on the way down.
            slime.setSize(3);
            slime.setAI(false);
            slime.setGravity(false);
            slime.setSilent(true);
            slime.setInvulnerable(true);
            slime.setRemoveWhenFarAway(false);
            slime.addScoreboardTag(BOULDER_TAG);
        }
        spawnedEntities.add(entity.getUniqueId());
        // The record starts at trackEndStep(). tickBoulders then moves it down one step per run.
        activeBoulders.add(new HazardBall(entity.getUniqueId(), trackEndStep(), lateral));
    }

    private void tickBoulders() {
        if (activeBoulders.isEmpty()) {
            cleanupBottomBoulders();
            return;
        }
        // Tagged slimes already at the bottom are removed first, including any that have no
        // movement record.
        cleanupBottomBoulders();
        List<HazardBall> updated = new ArrayList<>();
        for (HazardBall ball : activeBoulders) {
            Entity entity = Bukkit.getEntity(ball.entityId());
            if (!(entity instanceof Slime slime) || !slime.isValid() || slime.isDead()) {
                spawnedEntities.remove(ball.entityId());
                continue;
            }
            // A boulder visits steps trackEndStep() down to 1. It is removed once its next step
            // would be 0, or once it already sits at or behind the ramp foot. Example: from step
            // 221 that takes 221 runs, about 22 seconds at ten runs per second.
            if (ball.trackStep() <= 0 || isAtOrBehindRampBottom(slime.getLocation())) {
                slime.remove();
                spawnedEntities.remove(ball.entityId());
                continue;
            }
            Location target = boulderLocationForStep(ball.trackStep(), ball.lateralOffset());
            // The hit test uses the new position on every run, so a streamer who stays within
            // reach is hit again each run. Each hit stacks two more seconds of Slowness.
            slime.teleport(target);
            hitStreamerWithBoulder(target);
            updated.add(new HazardBall(ball.entityId(), ball.trackStep() - 1, ball.lateralOffset()));
        }
        // The list is rebuilt from the step-decremented copies. Dead or finished boulders are
        // simply left out.
        activeBoulders.clear();
        activeBoulders.addAll(updated);
    }

    private void cleanupBottomBoulders() {
        // Covers tagged slimes whose movement record is gone, so that no boulder is left at the
        // foot of the ramp.
        Set<UUID> removed = new HashSet<>();
        for (UUID uuid : spawnedEntities) {
            Entity entity = Bukkit.getEntity(uuid);
            if (!(entity instanceof Slime slime)) {
                continue;
            }
            if (!slime.getScoreboardTags().contains(BOULDER_TAG)) {
                continue;
            }
            if (!isAtOrBehindRampBottom(slime.getLocation())) {
                continue;
            }
            slime.remove();
            removed.add(uuid);
        }
        if (!removed.isEmpty()) {
            spawnedEntities.removeAll(removed);
            activeBoulders.removeIf(ball -> removed.contains(ball.entityId()));
        }
    }

    private void hitStreamerWithBoulder(Location boulderLocation) {
        Player streamer = getStreamerPlayer();
        if (streamer == null || boulderLocation == null || !streamer.getWorld().equals(world)) {
            return;
        }
        // 3.24 is the squared boulder hit radius (1.8 blocks)
        if (streamer.getLocation().distanceSquared(boulderLocation) > 3.24D) {
            return;
        }

        // Knockback points down the ramp: 1.15 blocks per tick horizontally and 0.368 upward. It
        // is added to a quarter of the current velocity.
        Vector knockback = new Vector(-forwardX, 0.32D, -forwardZ).multiply(1.15D);
        streamer.setVelocity(streamer.getVelocity().multiply(0.25D).add(knockback));
        streamer.setFallDistance(0.0F);
        streamer.playSound(streamer.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.8F, 0.85F);
        applySlowness(streamer, 2, 0);
    }

    private int countTrackedMobs() {
        // Counts tracked monsters in the arena world, skipping boulder slimes by their tag.
        // Missing or dead entries are removed from both collections.
        int count = 0;
        Set<UUID> stale = new HashSet<>();
        for (UUID uuid : spawnedEntities) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity == null || !entity.isValid() || entity.isDead()) {
                stale.add(uuid);
                continue;
            }
            if (entity.getScoreboardTags().contains(BOULDER_TAG)) {
                continue;
            }
            if (!entity.getWorld().equals(world)) {
                continue;
            }
            if (entity instanceof Monster) {
                count++;
            }
        }
        spawnedEntities.removeAll(stale);
        activeBoulders.removeIf(ball -> stale.contains(ball.entityId()));
        return count;
    }

    private int countActiveBoulders() {
        Set<UUID> stale = new HashSet<>();
        int count = 0;
        // Counts boulder records whose entity still exists, and drops the rest from both
        // collections.
        for (HazardBall ball : activeBoulders) {
            Entity entity = Bukkit.getEntity(ball.entityId());
            if (entity == null || !entity.isValid() || entity.isDead()) {
                stale.add(ball.entityId());
            } else {
                count++;
            }
        }
        if (!stale.isEmpty()) {
            activeBoulders.removeIf(ball -> stale.contains(ball.entityId()));
            spawnedEntities.removeAll(stale);
        }
        return count;
    }

    /**
     * Only the first call per round does anything.
     */
    private void finishRound(boolean won, String reason) {
        if (completedState != null) {
            return;
        }
        // Setting running false first makes the repeating tasks cancel on their next run.
        running = false;
        completedState = won ? "win" : "fail";
        // Inherited helper, given isInRampBounds as the area filter.
        int removedMobs = removeArenaMobs(world, this::isInRampBounds);

        if (won) {
            Bukkit.broadcastMessage(ChatColor.GREEN + "[KingHill] Victory! " + reason + ".");
            overlayState.recordSystem("King of the Hill won: " + reason);
            if (world != null) {
                // Falls back to the spawn point if no beacon location was set.
                world.playSound(beaconLocation == null ? spawnLocation : beaconLocation, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.15F);
            }
            sendTitleToPlayers(ChatColor.GREEN + "Victory!", ChatColor.YELLOW + "King of the Hill cleared", Sound.ENTITY_PLAYER_LEVELUP, 1.0F, 1.0F);
        } else {
            Bukkit.broadcastMessage(ChatColor.RED + "[KingHill] Failed: " + reason + ".");
            overlayState.recordSystem("King of the Hill failed: " + reason);
            sendTitleToPlayers(ChatColor.RED + "Defeat", ChatColor.GRAY + defeatSubtitle(reason), Sound.ENTITY_WITHER_DEATH, 0.8F, 1.0F);
        }
        if (removedMobs > 0) {
            overlayState.recordSystem("King of the Hill cleanup: removed " + removedMobs + " arena mobs");
        }
        plugin.refreshOverlayState();

        // Stopping is deferred to a later tick rather than done inside the current task or event.
        // It happens only if this mode is still the active game at that point.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (plugin.getGameManager().hasActiveGame()
                    && this.getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
                plugin.getGameManager().stopGame();
                plugin.refreshOverlayState();
            }
        });
    }

    private void sendTitleToPlayers(String title, String subtitle, Sound sound, float volume, float pitch) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Fade in takes 5 ticks and fade out 10. The stay time comes from the inherited
            // outcomeTitleStayTicks, with 35 as its argument.
            player.sendTitle(title, subtitle, 5, outcomeTitleStayTicks(title, 35), 10);
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    private String defeatSubtitle(String reason) {
        // Every reason other than "timer expired" gets the knocked-off subtitle.
        if ("timer expired".equalsIgnoreCase(reason)) {
            return "Summit beacon not reached in time";
        }
        return "Knocked off the ramp too many times";
    }

    /**
     * Returns false for other worlds. The height range runs from two below floorY to six above the
     * summit surface.
     */
    private boolean isInRampBounds(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ && y >= floorY - 2 && y <= topPlatformY + 6;
    }

    private boolean isAtOrBehindRampBottom(Location location) {
        // Uses the projected step, so anything at step 0 or on the pad side counts.
        return location != null && currentTrackStep(location) <= 0;
    }

    private void announceGift(String user, String actionText) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[KingHill] " + ChatColor.AQUA + user + ChatColor.GRAY + " -> " + ChatColor.WHITE + actionText);
        overlayState.recordSystem("King of the Hill: " + user + " " + actionText);
    }

    private void recordHelper(GameEvent event) {
        // Records the gift even when the effect had no streamer to act on. GiftTally ignores
        // negative coin values but still counts the gift.
        helperTallies.computeIfAbsent(event.getUsername(), ignored -> new GiftTally(event.getUsername())).add(event.getCoins());
    }

    private void recordSaboteur(GameEvent event) {
        saboteurTallies.computeIfAbsent(event.getUsername(), ignored -> new GiftTally(event.getUsername())).add(event.getCoins());
    }

    /**
     * Highest coin totals come first, and ties come out in HashMap order. A limit below 1 is
     * treated as 1.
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
     * Projects the offset from the centre block's middle onto the forward axis, ignoring lateral
     * offset and height. Example: forward east, centerX 100 and x 110.3 give 9.8, which rounds to
     * 10. Null gives -4, the pad's rear row, and results are clamped to -4..trackEndStep().
     */
    private int currentTrackStep(Location location) {
        if (location == null) {
            return -START_PAD_DEPTH;
        }
        double dx = location.getX() - (centerX + 0.5D);
        double dz = location.getZ() - (centerZ + 0.5D);
        int projected = (int) Math.round((dx * forwardX) + (dz * forwardZ));
        return clamp(projected, -START_PAD_DEPTH, trackEndStep());
    }

    private int heightPercent(Location location) {
        // Pad positions count as 0. Example: step 110 with end step 221 gives 49.8, which rounds
        // to 50.
        int clampedStep = Math.max(0, currentTrackStep(location));
        double pct = (clampedStep / (double) Math.max(1, trackEndStep())) * 100.0D;
        return (int) Math.round(Math.max(0.0D, Math.min(100.0D, pct)));
    }

    private Location getStreamerLocation() {
        Player streamer = getStreamerPlayer();
        return streamer == null ? null : streamer.getLocation();
    }

    /**
     * Example: forward south (0,1) makes right (-1,0). Then trackX(10, 2) is centerX - 2 and
     * trackZ(10, 2) is centerZ + 10.
     */
    private int trackX(int step, int lateralOffset) {
        return centerX + (forwardX * step) + (rightX * lateralOffset);
    }

    private int trackZ(int step, int lateralOffset) {
        return centerZ + (forwardZ * step) + (rightZ * lateralOffset);
    }

    /**
     * Height of the block a player stands on at a step: the pad surface, the stair, or the summit
     * surface.
     */
    private int stepFloorY(int step) {
        if (step < 0) {
            return floorY + 1;
        }
        if (step < rampLength) {
            return floorY + 1 + step;
        }
        return topPlatformY;
    }

    /**
     * Last summit row. Example: rampLength 216 gives 216 + 6 - 1 = 221.
     */
    private int trackEndStep() {
        return rampLength + TOP_PLATFORM_DEPTH - 1;
    }

    private Location playerLocationForStep(int step) {
        return playerLocationForStep(step, 0);
    }

    /**
     * The lateral offset is clamped to ±2 even on the wider pad and platform. The yaw faces up the
     * ramp, and the feet are one block above the step's surface.
     */
    private Location playerLocationForStep(int step, int lateralOffset) {
        int clamped = clamp(step, -START_PAD_DEPTH, trackEndStep());
        int clampedLateral = clamp(lateralOffset, -RAMP_HALF, RAMP_HALF);
        return new Location(world,
                trackX(clamped, clampedLateral) + 0.5D,
                stepFloorY(clamped) + 1.0D,
                trackZ(clamped, clampedLateral) + 0.5D,
                yawForFacing(rampFacing),
                0.0F);
    }

    /**
     * Same projection as currentTrackStep, but onto the right axis and clamped to the ramp width.
     */
    private int currentLateralOffset(Location location) {
        if (location == null) {
            return 0;
        }
        double dx = location.getX() - (centerX + 0.5D);
        double dz = location.getZ() - (centerZ + 0.5D);
        int projected = (int) Math.round((dx * rightX) + (dz * rightZ));
        return clamp(projected, -RAMP_HALF, RAMP_HALF);
    }

    /**
     * Steps are clamped to 0..trackEndStep(), while the lateral offset is used as given. Y is 0.65
     * above the block's base.
     */
    private Location boulderLocationForStep(int step, int lateralOffset) {
        int clamped = clamp(step, 0, trackEndStep());
        return new Location(world,
                trackX(clamped, lateralOffset) + 0.5D,
                stepFloorY(clamped) + 0.65D,
                trackZ(clamped, lateralOffset) + 0.5D);
    }

    private void computeBounds() {
        int sampledMinX = Integer.MAX_VALUE;
        int sampledMaxX = Integer.MIN_VALUE;
        int sampledMinZ = Integer.MAX_VALUE;
        int sampledMaxZ = Integer.MIN_VALUE;

        // Samples every cell from the rear barrier (step -5) to one step past the end, at offsets
        // ±4 (the wall positions of the wide sections), then widens the box by one block. Example:
        // forward east at centre (0,0) with end step 221 gives x from -6 to 223 and z from -5 to
        // 5.
        for (int step = -START_PAD_DEPTH - 1; step <= trackEndStep() + 1; step++) {
            for (int lateral = -TOP_PLATFORM_HALF - 1; lateral <= TOP_PLATFORM_HALF + 1; lateral++) {
                int x = trackX(step, lateral);
                int z = trackZ(step, lateral);
                sampledMinX = Math.min(sampledMinX, x);
                sampledMaxX = Math.max(sampledMaxX, x);
                sampledMinZ = Math.min(sampledMinZ, z);
                sampledMaxZ = Math.max(sampledMaxZ, z);
            }
        }

        minX = sampledMinX - 1;
        maxX = sampledMaxX + 1;
        minZ = sampledMinZ - 1;
        maxZ = sampledMaxZ + 1;
    }

    /**
     * Snaps the reference's horizontal look direction to the nearest axis, with a tie going to the
     * Z axis. A null reference uses yaw 0, and looking straight up or down gives a zero vector;
     * both end up facing south (+Z). Example: yaw -90 looks toward +X, so the ramp runs east.
     */
    private void resolveRampOrientation(Location reference) {
        Location source = reference == null
                ? new Location(world, centerX + 0.5D, floorY + 2.0D, centerZ + 0.5D, 0.0F, 0.0F)
                : reference.clone();
        Vector flat = source.getDirection().setY(0.0D);
        if (flat.lengthSquared() < 0.000001D) {
            flat = new Vector(0.0D, 0.0D, 1.0D);
        }

        if (Math.abs(flat.getX()) > Math.abs(flat.getZ())) {
            forwardX = flat.getX() >= 0.0D ? 1 : -1;
            forwardZ = 0;
            rampFacing = forwardX > 0 ? BlockFace.EAST : BlockFace.WEST;
        } else {
            forwardX = 0;
            forwardZ = flat.getZ() >= 0.0D ? 1 : -1;
            rampFacing = forwardZ > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
        }

        // Right is forward turned to the right-hand side: south (0,1) gives (-1,0), which is west.
        rightX = -forwardZ;
        rightZ = forwardX;
    }

    private int resolveRampLength() {
        if (world == null) {
            return TARGET_RAMP_LENGTH;
        }
        // A negative allowance becomes 0 steps, and a null world gets the full 216.
        int maxAllowed = world.getMaxHeight() - floorY - TOP_PLATFORM_DEPTH;
        int resolved = Math.max(0, Math.min(TARGET_RAMP_LENGTH, maxAllowed));
        if (resolved < TARGET_RAMP_LENGTH) {
            plugin.getLogger().warning("KingOfTheHill ramp length capped at " + resolved + " blocks because the arena floor is too close to world height.");
        }
        return resolved;
    }

    private float yawForFacing(BlockFace face) {
        return switch (face) {
            case NORTH -> 180.0F;
            case SOUTH -> 0.0F;
            case EAST -> -90.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
    }

    /**
     * Inclusive at both ends. Returns min when the range is empty or holds a single value.
     */
    private int randomBetween(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt((max - min) + 1);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Example: HUSK becomes "husk", and any underscore becomes a space.
     */
    private String formatEntityName(EntityType type) {
        return type.name().toLowerCase().replace('_', ' ');
    }

    /**
     * Removes every tracked entity that still exists, then forgets all IDs and boulder records.
     */
    private void removeSpawnedEntities() {
        for (UUID uuid : spawnedEntities) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        spawnedEntities.clear();
        activeBoulders.clear();
    }

    /**
     * Block data is written without physics, then any saved tile state is forced back over it.
     * Entries whose world is no longer loaded are skipped but still cleared.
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
     * Only players inside the arena box are moved, and each has fall distance reset.
     */
    private void evacuatePlayersBeforeRestore() {
        if (world == null) {
            return;
        }
        Location safe = resolveSafeExitLocation();
        for (Player player : world.getPlayers()) {
            if (!isInRampBounds(player.getLocation())) {
                continue;
            }
            player.teleport(safe);
            player.setFallDistance(0.0F);
        }
    }

    /**
     * Uses the world spawn unless it lies inside the arena's X/Z bounds. In that case it uses a
     * point 3 blocks past maxX at the centre Z, facing east. The result is centred on its block
     * and raised to one above the highest block there if it is lower.
     */
    private Location resolveSafeExitLocation() {
        Location candidate = world.getSpawnLocation().clone();
        if (candidate.getBlockX() >= minX && candidate.getBlockX() <= maxX && candidate.getBlockZ() >= minZ && candidate.getBlockZ() <= maxZ) {
            candidate = new Location(world, maxX + 3.5D, floorY + 2.0D, centerZ + 0.5D, -90.0F, 0.0F);
        }
        int blockX = candidate.getBlockX();
        int blockZ = candidate.getBlockZ();
        int highestY = world.getHighestBlockYAt(blockX, blockZ);
        Location safe = candidate.clone();
        safe.setX(blockX + 0.5D);
        safe.setZ(blockZ + 0.5D);
        safe.setY(Math.max(candidate.getY(), highestY + 1.0D));
        return safe;
    }

    private void setTrackedType(int x, int y, int z, Material type) {
        if (world == null) {
            return;
        }
        Block block = world.getBlockAt(x, y, z);
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        // Only the first snapshot of a block is kept, so later overwrites at the
        // same spot (a cleared cell that then becomes glass, or pad and ramp walls that overlap)
        // still restore the block that was there before the round. The clone keeps the stored
        // snapshot from following later changes to the block.
        if (!originalBlocks.containsKey(key)) {
            originalBlocks.put(key, block.getBlockData().clone());
            if (block.getState() instanceof TileState tileState) {
                originalStates.put(key, tileState);
            }
        }
        // Skipping same-type writes leaves an existing block's data untouched.
        if (block.getType() != type) {
            block.setType(type, false);
        }
    }

    /**
     * Air writes are tracked for restore but are never protected.
     */
    private void setProtectedBarrierType(int x, int y, int z, Material type) {
        setTrackedType(x, y, z, type);
        if (world == null || type == Material.AIR) {
            return;
        }
        protectedBarrierBlocks.add(new BlockKey(world.getName(), x, y, z));
    }

    /**
     * Returns null when no streamer is set or the player is offline.
     */
    private Player getStreamerPlayer() {
        if (streamerId == null) {
            return null;
        }
        Player player = Bukkit.getPlayer(streamerId);
        if (player == null || !player.isOnline()) {
            return null;
        }
        return player;
    }

    /**
     * Side effect: with no streamer set, the player passed in is adopted and given the streamer
     * kit.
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
     * Picks the player in the target world closest to anchor; with a null anchor every distance is
     * 0, so the first player found wins. If nobody is in that world, any online player is taken,
     * and onPlayerMove then sends them to the start on their first move.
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
            double dist = anchor == null ? 0.0D : player.getLocation().distanceSquared(anchor);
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
        // The world comes from setup.arena.world, then setup.spawn.world, then the first loaded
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

        // Each coordinate prefers the arena setting, then the spawn setting, then the world spawn.
        // In both fallbacks the floor is one below the spawn Y, the block under a standing player.
        int resolvedCenterX = plugin.getConfig().getInt("setup.arena.center.x", plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
        int resolvedCenterZ = plugin.getConfig().getInt("setup.arena.center.z", plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y", plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);

        // Stands on the pad surface (floorY+1) above the centre, looking south.
        Location fallbackSpawn = new Location(anchorWorld, resolvedCenterX + 0.5D, resolvedFloorY + 2.0D, resolvedCenterZ + 0.5D, 0.0F, 0.0F);

        String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
        World configuredSpawnWorld = spawnWorldName.isBlank() ? null : Bukkit.getWorld(spawnWorldName);

        // The configured spawn is used only when its world exists, matches the arena world and
        // setup.spawn.x is set. start uses it only to orient the ramp, through its yaw.
        Location spawn = fallbackSpawn;
        if (!spawnWorldName.isBlank() && configuredSpawnWorld == null) {
            plugin.getLogger().warning("KingOfTheHill setup.spawn.world '" + spawnWorldName + "' was not found; forcing spawn into arena world '" + anchorWorld.getName() + "'.");
        } else if (configuredSpawnWorld != null && !configuredSpawnWorld.equals(anchorWorld)) {
            plugin.getLogger().warning("KingOfTheHill setup.spawn.world '" + spawnWorldName + "' differs from arena world '" + anchorWorld.getName() + "'; forcing spawn into arena world.");
        } else if (configuredSpawnWorld != null && plugin.getConfig().contains("setup.spawn.x")) {
            spawn = new Location(anchorWorld,
                    plugin.getConfig().getDouble("setup.spawn.x"),
                    plugin.getConfig().getDouble("setup.spawn.y"),
                    plugin.getConfig().getDouble("setup.spawn.z"),
                    (float) plugin.getConfig().getDouble("setup.spawn.yaw", 0.0D),
                    (float) plugin.getConfig().getDouble("setup.spawn.pitch", 0.0D));
        }

        return new ArenaAnchor(anchorWorld, resolvedCenterX, resolvedCenterZ, resolvedFloorY, spawn);
    }

    private String formatDuration(long totalSeconds) {
        long minutes = Math.max(0L, totalSeconds) / 60L;
        long seconds = Math.max(0L, totalSeconds) % 60L;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * The world name is part of the key, so equal coordinates in different worlds stay separate.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }

    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {
    }

    /**
     * trackStep is the step the boulder is drawn at on its next tick.
     */
    private record HazardBall(UUID entityId, int trackStep, int lateralOffset) {
    }

    /**
     * Running coin total and gift count for one username.
     */
    private static final class GiftTally {
        private final String username;
        private int coins;
        private int gifts;

        private GiftTally(String username) {
            this.username = username;
        }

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
