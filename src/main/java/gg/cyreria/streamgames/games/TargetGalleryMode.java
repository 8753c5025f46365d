/*
 * Runs a single-streamer shooting gallery. It builds an enclosed arena with a glass floor, a
 * barrier ring and a black concrete wall, then spawns wool targets on the wall and scores the
 * streamer's projectile hits. A repeating task advances the mode's own tick counter, expires and
 * spawns targets and counts the timer down; gift events change score, target size, target type or
 * the bounty Enderman. Every block change goes through setTrackedType, which saves the first-seen
 * block so stop() can put the terrain back. Each target is held both by id in activeTargets and
 * per block in blockToTarget, and spawn, removal and shrinking keep the two maps in step.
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
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class TargetGalleryMode extends GameMode implements Listener {
    /**
     * Arena geometry in blocks. WALL_HALF 7 with WALL_WIDTH 15 centres the wall on centerX:
     * wallMinX = centerX - 7 and wallMaxX = centerX + 7.
     */
    private static final int WALL_WIDTH = 15;
    private static final int WALL_HEIGHT = 7;
    private static final int WALL_HALF = 7;
    /**
     * The shooter line sits this many blocks in front of the wall, so with wallZ = centerZ - 5 the
     * streamer stands at centerZ + 5.
     */
    private static final int WALL_DISTANCE = 10;
    private static final int DEFAULT_ROUND_SECONDS = 240;
    private static final int DEFAULT_WIN_SCORE = 2000;
    /**
     * The loop runs every 2 ticks and adds 2 to elapsedTicks, so the "% 16" spawn check and the "%
     * 20" once-a-second check only fire because both numbers are multiples of this step.
     */
    private static final long LOOP_TICKS = 2L;
    private static final int SPAWN_INTERVAL_TICKS = 16;
    private static final long VICTORY_STOP_DELAY_TICKS = 15L;
    /**
     * Gift effect lengths in ticks at 20 ticks per second: 3 s of bombs, 10 s of shrink, 5 s to
     * claim the bounty.
     */
    private static final long BOMB_GIFT_TICKS = 3L * 20L;
    private static final long SHRINK_GIFT_TICKS = 10L * 20L;
    private static final long BOUNTY_WINDOW_TICKS = 5L * 20L;
    /**
     * Static, so best scores by player name are shared by every instance and kept for as long as
     * the class stays loaded.
     */
    private static final Map<String, Integer> SCORE_LEADERBOARD = new HashMap<>();

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();
    /**
     * Targets by id; blockToTarget maps each wall block that a live target covers back to that id,
     * and the hit handler uses it to tell target hits from misses.
     */
    private final Map<Integer, Target> activeTargets = new HashMap<>();
    private final Map<BlockKey, Integer> blockToTarget = new HashMap<>();
    /**
     * First-seen block data for every position this mode changed, filled only by setTrackedType
     * and replayed by restoreTerrain.
     */
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    /**
     * Original tile state (container contents, sign text) for changed positions, restored on stop.
     */
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
    /**
     * Ids of entities this mode spawned (the bounty Enderman). They are skipped by the ambient
     * evacuation and removed on finish and stop.
     */
    private final Set<UUID> spawnedEntities = new HashSet<>();

    private boolean running;
    /**
     * Null while the round is being played; finishRound sets it to "win" or "fail", and that also
     * stops a second finish.
     */
    private String completedState;
    private int centerX;
    private int centerZ;
    private int floorY;
    private int wallZ;
    private int shooterZ;
    private int wallMinX;
    private int wallMaxX;
    private int wallMinY;
    private int wallMaxY;
    private int roundSeconds;
    private int remainingSeconds;
    private int winScore;
    private int score;
    private int streakHits;
    private int shotsTaken;
    private int targetHits;
    private int nextTargetId;
    /**
     * Mode time advanced only by the loop. Every deadline below (target expiry, bomb, shrink,
     * bounty) is compared with this, not with server time.
     */
    private long elapsedTicks;
    private long bombUntilTick;
    private long shrinkUntilTick;
    private UUID streamerId;
    private Location spawnLocation;
    private World world;
    private UUID challengeEndermanId;
    /**
     * Last mode tick at which killing the Enderman still earns the bounty; clearChallengeEntity
     * resets it to 0.
     */
    private long challengeBonusDeadlineTick;
    private BukkitTask loopTask;
    private BukkitTask challengeResolveTask;
    private BukkitTask challengeSabotageTask;

    public TargetGalleryMode(StreamGamesPlugin plugin) {
        super("targetgallery");
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    @Override
    public void start() {
        // The anchor supplies the world, the centre, the floor height and the configured spawn;
        // without a world the round never starts and running stays false.
        ArenaAnchor anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("TargetGallery could not resolve setup world/anchor.");
            return;
        }

        this.world = anchor.world();
        this.centerX = anchor.centerX();
        this.centerZ = anchor.centerZ();
        this.floorY = anchor.floorY();
        // All geometry is derived once here from the anchor, in the same way as the static
        // buildArena, so the tracked build and the hit tests agree on every coordinate.
        this.wallZ = centerZ - 5;
        this.shooterZ = wallZ + WALL_DISTANCE;
        this.wallMinX = centerX - WALL_HALF;
        this.wallMaxX = wallMinX + WALL_WIDTH - 1;
        this.wallMinY = floorY + 1;
        this.wallMaxY = wallMinY + WALL_HEIGHT - 1;
        // Config values are clamped: a round lasts at least 30 seconds and the win score is at
        // least 1.
        this.roundSeconds = Math.max(30, plugin.getConfig().getInt("game.targetgallery.round-seconds", DEFAULT_ROUND_SECONDS));
        this.winScore = Math.max(1, plugin.getConfig().getInt("game.targetgallery.win-score", DEFAULT_WIN_SCORE));

        this.remainingSeconds = roundSeconds;
        this.score = 0;
        this.streakHits = 0;
        this.shotsTaken = 0;
        this.targetHits = 0;
        this.nextTargetId = 1;
        this.elapsedTicks = 0L;
        this.bombUntilTick = 0L;
        this.shrinkUntilTick = 0L;
        this.challengeEndermanId = null;
        this.challengeBonusDeadlineTick = 0L;
        this.running = true;
        this.completedState = null;

        // Clearing the snapshots before building means the blocks saved now record the world as it
        // stands at the start of this round.
        activeTargets.clear();
        blockToTarget.clear();
        originalBlocks.clear();
        originalStates.clear();
        spawnedEntities.clear();
        // The arena is built before the cleanup passes so that hostiles, ambient mobs and items
        // inside the new footprint are found and handled.
        buildArenaTracked();
        int removedStartHostiles = clearHostilesInArena();
        int movedStartAmbient = evacuateAmbientLivingFromArena();
        int removedStartItems = clearLooseItemsInArena();

        // The spawn must be resolved before pickStreamer, which prefers the online player nearest
        // to it.
        this.spawnLocation = resolveStartingSpawnLocation(anchor.spawnLocation());
        this.streamerId = pickStreamer(world, spawnLocation);
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamer(streamer);
        }

        // The listener is registered only after the geometry, streamer and spawn are set, because
        // every handler reads them.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startLoop();

        if (removedStartHostiles > 0) {
            overlayState.recordSystem("Target Gallery cleanup: removed " + removedStartHostiles + " hostile mobs from arena start");
        }
        if (movedStartAmbient > 0) {
            overlayState.recordSystem("Target Gallery cleanup: moved " + movedStartAmbient + " ambient entities from arena start");
        }
        if (removedStartItems > 0) {
            overlayState.recordSystem("Target Gallery cleanup: removed " + removedStartItems + " dropped items from arena start");
        }

        overlayState.recordSystem("Target Gallery started");
        plugin.refreshOverlayState();
    }

    @Override
    public void stop() {
        // Clearing running first makes the loop cancel itself and makes every handler and delayed
        // task that checks it stop acting.
        running = false;
        if (loopTask != null) {
            loopTask.cancel();
            loopTask = null;
        }
        if (challengeResolveTask != null) {
            challengeResolveTask.cancel();
            challengeResolveTask = null;
        }
        if (challengeSabotageTask != null) {
            challengeSabotageTask.cancel();
            challengeSabotageTask = null;
        }
        HandlerList.unregisterAll(this);

        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            streamer.setInvulnerable(false);
            streamer.removePotionEffect(PotionEffectType.BLINDNESS);
        }

        // Target maps are dropped without repainting because restoreTerrain resets those wall
        // blocks anyway.
        activeTargets.clear();
        blockToTarget.clear();
        // Mobs, spawned entities, ambient mobs, items and players are moved or removed first; the
        // terrain is restored last so nothing ends up inside returned blocks.
        clearHostilesInArena();
        removeSpawnedEntities();
        evacuateAmbientLivingFromArena();
        clearLooseItemsInArena();
        evacuatePlayersFromArena();
        restoreTerrain();

        // A round that ended through finishRound has already posted its win or fail message, so
        // only a manual stop is reported here.
        if (completedState == null) {
            overlayState.recordSystem("Target Gallery stopped");
        }
        plugin.refreshOverlayState();
    }

    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) {
            return;
        }
        // Every event is treated as a gift of getCoins() coins from getUsername().
        onGift(event.getCoins(), event.getUsername());
        plugin.refreshOverlayState();
    }

    /**
     * Tiers are checked from the top down, so a gift triggers only its highest tier. For example,
     * 600 coins gives the blackout and not the shrink, and 0 or negative coins do nothing.
     */
    private void onGift(int coins, String username) {
        // 999+ coins: the score goes back to 0 and a bounty Enderman is spawned, or the live one's
        // window is extended.
        if (coins >= 999) {
            score = 0;
            announceGift(username, "reset score to 0 and " + activateChallengeEnderman());
            return;
        }
        // 499 to 998 coins: 10 s of blindness is stacked on the streamer and up to 10 random
        // targets are spawned, fewer if the wall runs out of room.
        if (coins >= 499) {
            Player streamer = getStreamerPlayer();
            if (streamer != null) {
                stackPotionEffect(streamer, PotionEffectType.BLINDNESS, 10, 0);
            }
            int spawned = spawnRandomTargets(10);
            announceGift(username, "Blackout (10s) + spawned " + spawned + " random target(s)");
            return;
        }
        if (coins >= 99) {
            // Stacks on a shrink still running: at tick 100 with the shrink ending at 150, it now
            // ends at 350; new targets are 1x1 until then.
            shrinkUntilTick = extendTimedEffect(shrinkUntilTick, SHRINK_GIFT_TICKS);
            shrinkExistingTargets();
            announceGift(username, "shrunk all targets to 1x1 for 10 seconds");
            return;
        }
        if (coins >= 5) {
            // 5 to 98 coins: every live target becomes a bomb until bombUntilTick, and spawnTarget
            // gives the same window to targets spawned during it.
            bombUntilTick = extendTimedEffect(bombUntilTick, BOMB_GIFT_TICKS);
            forceCurrentTargetsToBombUntil(bombUntilTick);
            announceGift(username, "turned all targets into bombs for 3 seconds");
            return;
        }
        if (coins >= 1) {
            // 1 to 4 coins: one bonus target at the current size (1 while a shrink runs, else 2).
            boolean spawned = spawnTarget(TargetType.BONUS, currentTargetSize());
            announceGift(username, spawned ? "spawned 1 bonus target" : "tried to spawn 1 bonus target, but the wall was full");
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
        state.put("score", score);
        state.put("winScore", winScore);
        state.put("streakHits", streakHits);
        // Multiplier that the next hit would get if the streak goes on is not shown; this is the
        // multiplier for the streak as it stands.
        state.put("streakMultiplier", multiplierForStreak(streakHits));
        state.put("accuracyPct", accuracyPercent());
        putTimerState(state);
        state.put("status", completedState == null ? "running" : completedState);
        state.put("activeTargets", activeTargets.size());
        state.put("targets", snapshotTargets());
        state.put("topScores", snapshotLeaderboard(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        return state;
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!running || world == null) {
            return;
        }
        // Only spawns inside the arena footprint in the arena world are looked at; spawns
        // elsewhere are left alone.
        if (!event.getLocation().getWorld().equals(world) || !isInArenaFootprint(event.getLocation())) {
            return;
        }
        // Spawns with reason CUSTOM, such as plugin calls like world.spawnEntity for the bounty
        // Enderman, are allowed; every other spawn in the footprint is cancelled.
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler
    public void onBlockDamage(BlockDamageEvent event) {
        if (!running || world == null) {
            return;
        }
        // Any non-air block inside the footprint is protected, which covers the floor, barriers,
        // wall, rail and targets.
        if (isProtectedArenaBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!running || world == null) {
            return;
        }
        if (isProtectedArenaBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!running) {
            return;
        }
        Projectile projectile = event.getEntity();
        if (!(projectile.getShooter() instanceof Player shooter)) {
            return;
        }
        // isStreamer also adopts the shooter as streamer when none is set.
        if (!isStreamer(shooter)) {
            return;
        }

        // A shot counts when its projectile lands, whatever it hits, so accuracy is hits divided
        // by projectiles that landed.
        shotsTaken++;
        Entity hitEntity = event.getHitEntity();
        // A hit on the bounty Enderman is handled before any block checks; its location is taken
        // before removal for the effects.
        if (isActiveChallengeEnderman(hitEntity)) {
            projectile.remove();
            if (hitEntity != null) {
                Location hitLocation = hitEntity.getLocation().clone().add(0.0, 1.0, 0.0);
                hitEntity.remove();
                resolveChallengeBounty(shooter, hitLocation);
            }
            return;
        }

        // A projectile that hit some other entity has no hit block and lands here as a miss, as
        // does a block in another world.
        if (event.getHitBlock() == null || !event.getHitBlock().getWorld().equals(world)) {
            resetStreak();
            projectile.remove();
            plugin.refreshOverlayState();
            return;
        }

        // The key is built the same way as in spawnTarget (world name plus block coordinates), so
        // only blocks that belong to a live target match.
        BlockKey key = new BlockKey(world.getName(), event.getHitBlock().getX(), event.getHitBlock().getY(), event.getHitBlock().getZ());
        Integer targetId = blockToTarget.get(key);
        // Hitting the bare wall or any other block breaks the streak and plays a low note.
        if (targetId == null) {
            resetStreak();
            shooter.playSound(shooter.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 0.8F, 0.75F);
            projectile.remove();
            plugin.refreshOverlayState();
            return;
        }

        // A block mapping without a live target is treated as a miss.
        Target target = activeTargets.get(targetId);
        if (target == null) {
            resetStreak();
            projectile.remove();
            plugin.refreshOverlayState();
            return;
        }

        // The type is read before removal because a forced-bomb window can make it differ from
        // baseType.
        TargetType currentType = target.currentType(elapsedTicks);
        removeTarget(target, true);

        // Bombs cost 50, still count as a hit for accuracy, and break the streak.
        if (currentType == TargetType.BOMB) {
            score -= 50;
            targetHits++;
            resetStreak();
            world.spawnParticle(Particle.EXPLOSION, event.getHitBlock().getLocation().add(0.5, 0.5, 0.5), 2, 0.15, 0.15, 0.15, 0.01);
            world.playSound(event.getHitBlock().getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.6F, 1.2F);
        } else {
            // The streak is bumped before the multiplier is looked up, so the fifth hit in a row
            // already scores double: a gold target then gives 25 * 2 = 50.
            streakHits++;
            targetHits++;
            int gained = currentType.points * multiplierForStreak(streakHits);
            score += gained;
            world.playSound(event.getHitBlock().getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.9F, 1.0F);
        }

        projectile.remove();

        // Reaching winScore ends the round at once; finishRound refreshes the overlay itself.
        if (score >= winScore) {
            finishRound(true, "score target reached");
            return;
        }
        plugin.refreshOverlayState();
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        if (!running || world == null) {
            return;
        }
        LivingEntity entity = event.getEntity();
        // Any non-player dying inside the footprint drops no items and no experience.
        if (entity instanceof Player || !entity.getWorld().equals(world) || !isInArenaFootprint(entity.getLocation())) {
            return;
        }
        event.getDrops().clear();
        event.setDroppedExp(0);

        UUID entityId = entity.getUniqueId();
        // The dead entity is dropped from the spawned set so removeSpawnedEntities does not look
        // for it later.
        spawnedEntities.remove(entityId);

        if (!isActiveChallengeEnderman(entity)) {
            return;
        }

        // getKiller is the player credited with the kill, or null; resolveChallengeBounty pays
        // only if that is the streamer and the window is still open.
        resolveChallengeBounty(entity.getKiller(), entity.getLocation().clone().add(0.0, 1.0, 0.0));
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!running || world == null || spawnLocation == null) {
            return;
        }
        // When no streamer is set, the first player whose move arrives here is adopted by
        // isStreamer.
        if (!isStreamer(event.getPlayer())) {
            return;
        }
        Location to = event.getTo();
        // Leaving the arena world in any way sends the streamer back to the spawn with motion and
        // fall distance reset.
        if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
            event.getPlayer().teleport(spawnLocation);
            event.getPlayer().setVelocity(new Vector(0.0, 0.0, 0.0));
            event.getPlayer().setFallDistance(0.0F);
            return;
        }

        // With floorY 64 this fires once the streamer's Y drops below 63, i.e. more than one block
        // under the top of the glass floor.
        if (to.getY() < floorY - 1) {
            event.getPlayer().teleport(spawnLocation);
            event.getPlayer().setVelocity(new Vector(0.0, 0.0, 0.0));
            event.getPlayer().setFallDistance(0.0F);
            event.getPlayer().sendMessage(ChatColor.GRAY + "You fell out of the gallery. Returned to spawn.");
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clearing the id lets the loop's once-a-second check pick a replacement streamer.
        if (streamerId != null && streamerId.equals(event.getPlayer().getUniqueId())) {
            event.getPlayer().setInvulnerable(false);
            streamerId = null;
        }
    }

    /**
     * Builds the same layout as buildArenaTracked but writes blocks directly, saving nothing to
     * restore; the wall rows floorY+1 to floorY+WALL_HEIGHT equal wallMinY to wallMaxY.
     */
    public static void buildArena(World world, int centerX, int floorY, int centerZ) {
        int wallZ = centerZ - 5;
        int shooterZ = wallZ + WALL_DISTANCE;
        int wallMinX = centerX - WALL_HALF;
        int wallMaxX = wallMinX + WALL_WIDTH - 1;

        // Outer box: 21 blocks in X (the 15-block wall plus 3 each side) and 14 in Z (one row
        // behind the wall to two rows behind the shooter line).
        int outerMinX = wallMinX - 3;
        int outerMaxX = wallMaxX + 3;
        int outerMinZ = wallZ - 1;
        int outerMaxZ = shooterZ + 2;

        // Lays the glass floor and clears 9 blocks of air above the whole box; the edge columns
        // are overwritten with barrier next.
        for (int x = outerMinX; x <= outerMaxX; x++) {
            for (int z = outerMinZ; z <= outerMaxZ; z++) {
                world.getBlockAt(x, floorY, z).setType(Material.GLASS, false);
                for (int y = 1; y <= 9; y++) {
                    world.getBlockAt(x, floorY + y, z).setType(Material.AIR, false);
                }
            }
        }

        for (int z = outerMinZ; z <= outerMaxZ; z++) {
            for (int y = 1; y <= 9; y++) {
                world.getBlockAt(outerMinX, floorY + y, z).setType(Material.BARRIER, false);
                world.getBlockAt(outerMaxX, floorY + y, z).setType(Material.BARRIER, false);
            }
        }
        for (int x = outerMinX; x <= outerMaxX; x++) {
            for (int y = 1; y <= 9; y++) {
                world.getBlockAt(x, floorY + y, outerMinZ).setType(Material.BARRIER, false);
                world.getBlockAt(x, floorY + y, outerMaxZ).setType(Material.BARRIER, false);
            }
        }

        for (int x = wallMinX; x <= wallMaxX; x++) {
            for (int y = 1; y <= WALL_HEIGHT; y++) {
                world.getBlockAt(x, floorY + y, wallZ).setType(Material.BLACK_CONCRETE, false);
            }
        }

        // A row of smooth stone, one block high, just behind the shooter line, reaching one block
        // past the wall on each side.
        for (int x = wallMinX - 1; x <= wallMaxX + 1; x++) {
            world.getBlockAt(x, floorY + 1, shooterZ + 1).setType(Material.SMOOTH_STONE, false);
        }
    }

    /**
     * Every block goes through setTrackedType, so a position written twice (air, then barrier)
     * keeps the state it had before the arena was built.
     */
    private void buildArenaTracked() {
        int outerMinX = wallMinX - 3;
        int outerMaxX = wallMaxX + 3;
        int outerMinZ = wallZ - 1;
        int outerMaxZ = shooterZ + 2;

        for (int x = outerMinX; x <= outerMaxX; x++) {
            for (int z = outerMinZ; z <= outerMaxZ; z++) {
                setTrackedType(x, floorY, z, Material.GLASS);
                for (int y = 1; y <= 9; y++) {
                    setTrackedType(x, floorY + y, z, Material.AIR);
                }
            }
        }

        for (int z = outerMinZ; z <= outerMaxZ; z++) {
            for (int y = 1; y <= 9; y++) {
                setTrackedType(outerMinX, floorY + y, z, Material.BARRIER);
                setTrackedType(outerMaxX, floorY + y, z, Material.BARRIER);
            }
        }
        for (int x = outerMinX; x <= outerMaxX; x++) {
            for (int y = 1; y <= 9; y++) {
                setTrackedType(x, floorY + y, outerMinZ, Material.BARRIER);
                setTrackedType(x, floorY + y, outerMaxZ, Material.BARRIER);
            }
        }

        for (int x = wallMinX; x <= wallMaxX; x++) {
            for (int y = wallMinY; y <= wallMaxY; y++) {
                setTrackedType(x, y, wallZ, Material.BLACK_CONCRETE);
            }
        }

        for (int x = wallMinX - 1; x <= wallMaxX + 1; x++) {
            setTrackedType(x, floorY + 1, shooterZ + 1, Material.SMOOTH_STONE);
        }
    }

    private void startLoop() {
        loopTask = new BukkitRunnable() {
            @Override
            public void run() {
                // After finishRound or stop clears running, the next pass cancels the task and
                // drops the handle.
                if (!running) {
                    cancel();
                    loopTask = null;
                    return;
                }

                elapsedTicks += LOOP_TICKS;
                tickTargets();

                // Every 16 mode ticks, i.e. every 0.8 s, a new batch of targets is spawned.
                if (elapsedTicks % SPAWN_INTERVAL_TICKS == 0L) {
                    spawnScheduledBatch();
                }

                if (elapsedTicks % 20L == 0L) {
                    // The timer config is read on every pass, so switching it off mid-round
                    // freezes remainingSeconds where it is.
                    if (remainingSeconds > 0 && !isTimerlessRound()) {
                        remainingSeconds--;
                    }
                    // Once a second, a streamer who has gone offline or left is replaced by the
                    // online player nearest the spawn, who is re-equipped.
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
                    // Only a timed round can end here; the score is re-checked so the outcome
                    // reflects the final score.
                    if (remainingSeconds <= 0 && !isTimerlessRound()) {
                        finishRound(score >= winScore, score >= winScore ? "score target reached" : "timer expired");
                        return;
                    }
                }
                // The overlay is refreshed on every pass, ten times a second.
                plugin.refreshOverlayState();
            }
        }.runTaskTimer(plugin, LOOP_TICKS, LOOP_TICKS);
    }

    private boolean isTimerlessRound() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    /**
     * Timerless rounds report only a label and mode, without timerSeconds; timed rounds report
     * mm:ss, the raw seconds and the count direction.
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

    private void tickTargets() {
        // Expired targets are collected first and removed after the loop, because removeTarget
        // changes activeTargets during iteration.
        List<Target> expired = new ArrayList<>();
        for (Target target : activeTargets.values()) {
            // When a forced-bomb window ends, the target is repainted in its base colour.
            if (target.forcedBombUntilTick > 0L && elapsedTicks >= target.forcedBombUntilTick) {
                target.forcedBombUntilTick = 0L;
                repaintTarget(target);
            }
            if (elapsedTicks >= target.expireAtTick) {
                expired.add(target);
            }
        }
        for (Target target : expired) {
            removeTarget(target, false);
        }
    }

    private void spawnScheduledBatch() {
        // Wave size grows with time played: in a 240 s round at 100 s left, 140 s have passed, the
        // step is 2 and the cap is min(5, 5) = 5, so 1 to 5 targets. At the start the range is 1
        // to 3, and in a timerless round it stays there because remainingSeconds does not fall.
        int elapsedSeconds = Math.max(0, roundSeconds - remainingSeconds);
        int densityStep = elapsedSeconds / 60;
        int maxThisWave = Math.min(5, 3 + densityStep);
        int count = 1 + random.nextInt(Math.max(1, maxThisWave));
        spawnRandomTargets(count);
    }

    /**
     * Each target uses the size in force at that moment; returns how many actually fit, and plays
     * a chime only if at least one did.
     */
    private int spawnRandomTargets(int count) {
        int spawned = 0;
        for (int i = 0; i < count; i++) {
            if (spawnTarget(randomTargetType(), currentTargetSize())) {
                spawned++;
            }
        }
        if (spawned > 0) {
            world.playSound(new Location(world, centerX + 0.5, floorY + 1, wallZ + 0.5), Sound.BLOCK_NOTE_BLOCK_PLING, 0.35F, 1.2F);
        }
        return spawned;
    }

    /**
     * Returns false when there is no world, the size is below 1 or no free square is found;
     * nothing is changed in those cases.
     */
    private boolean spawnTarget(TargetType type, int size) {
        if (world == null || size < 1) {
            return false;
        }

        SpawnPos pos = findSpawnPosition(size);
        if (pos == null) {
            return false;
        }

        Target target = new Target();
        target.id = nextTargetId++;
        target.baseType = type;
        target.size = size;
        target.minX = pos.x;
        target.minY = pos.y;
        // Lifetime is in mode ticks: a bonus target spawned at tick 400 expires at 430, 1.5 s
        // later.
        target.expireAtTick = elapsedTicks + type.lifetimeTicks;
        // A target spawned during a bomb window starts as a bomb and lives at least until the
        // window ends; if bombUntilTick is already past, currentType returns the base type.
        target.forcedBombUntilTick = bombUntilTick;
        if (target.forcedBombUntilTick > elapsedTicks) {
            target.expireAtTick = Math.max(target.expireAtTick, target.forcedBombUntilTick);
        }

        // Blocks are listed column by column from (pos.x, pos.y), so the first entry is the
        // lower-left block, which shrinkExistingTargets keeps.
        List<BlockKey> keys = new ArrayList<>();
        for (int dx = 0; dx < size; dx++) {
            for (int dy = 0; dy < size; dy++) {
                int x = pos.x + dx;
                int y = pos.y + dy;
                setTrackedType(x, y, wallZ, materialForType(target.currentType(elapsedTicks)));
                BlockKey key = new BlockKey(world.getName(), x, y, wallZ);
                keys.add(key);
                blockToTarget.put(key, target.id);
            }
        }
        target.blocks = keys;
        activeTargets.put(target.id, target);
        return true;
    }

    private SpawnPos findSpawnPosition(int size) {
        // Highest start positions that still fit the square on the wall; for size 2 that gives 14
        // columns and 6 rows.
        int maxXStart = wallMaxX - size + 1;
        int maxYStart = wallMaxY - size + 1;
        if (maxXStart < wallMinX || maxYStart < wallMinY) {
            return null;
        }

        // Up to 120 random tries first, then a full scan that starts at a random offset and wraps
        // around, so null is returned only when no free square exists.
        for (int attempt = 0; attempt < 120; attempt++) {
            int x = wallMinX + random.nextInt(maxXStart - wallMinX + 1);
            int y = wallMinY + random.nextInt(maxYStart - wallMinY + 1);
            if (canPlaceTarget(x, y, size)) {
                return new SpawnPos(x, y);
            }
        }

        int width = maxXStart - wallMinX + 1;
        int height = maxYStart - wallMinY + 1;
        int xOffset = random.nextInt(width);
        int yOffset = random.nextInt(height);
        for (int dx = 0; dx < width; dx++) {
            int x = wallMinX + ((xOffset + dx) % width);
            for (int dy = 0; dy < height; dy++) {
                int y = wallMinY + ((yOffset + dy) % height);
                if (canPlaceTarget(x, y, size)) {
                    return new SpawnPos(x, y);
                }
            }
        }
        return null;
    }

    /**
     * Only overlap with other live targets is checked; the wall itself is assumed to be concrete
     * at every free position.
     */
    private boolean canPlaceTarget(int x, int y, int size) {
        for (int dx = 0; dx < size; dx++) {
            for (int dy = 0; dy < size; dy++) {
                BlockKey key = new BlockKey(world.getName(), x + dx, y + dy, wallZ);
                if (blockToTarget.containsKey(key)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The blocks go back to black concrete and leave blockToTarget; with hit set, crit particles
     * show at each block. Callers read the target's type before this.
     */
    private void removeTarget(Target target, boolean hit) {
        activeTargets.remove(target.id);
        for (BlockKey key : target.blocks) {
            blockToTarget.remove(key);
            setTrackedType(key.x(), key.y(), key.z(), Material.BLACK_CONCRETE);
            if (hit) {
                world.spawnParticle(Particle.CRIT, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5, 4, 0.05, 0.05, 0.05, 0.01);
            }
        }
    }

    private void repaintTarget(Target target) {
        Material material = materialForType(target.currentType(elapsedTicks));
        for (BlockKey key : target.blocks) {
            setTrackedType(key.x(), key.y(), key.z(), material);
        }
    }

    private void forceCurrentTargetsToBombUntil(long untilTick) {
        // The end tick is at least one tick ahead, because currentType treats the window as active
        // only while it is strictly greater than now.
        long resolvedUntilTick = Math.max(elapsedTicks + 1L, untilTick);
        for (Target target : activeTargets.values()) {
            target.forcedBombUntilTick = Math.max(target.forcedBombUntilTick, resolvedUntilTick);
            // Expiry is pushed out so targets stay on the wall until their bomb window ends.
            target.expireAtTick = Math.max(target.expireAtTick, resolvedUntilTick);
            repaintTarget(target);
        }
    }

    /**
     * Adds onto an effect still running, else onto now. At tick 200 with none running, adding 60
     * gives 260; a second gift at 220 gives 320. The sum stops at Long.MAX_VALUE instead of
     * overflowing.
     */
    private long extendTimedEffect(long currentUntilTick, long addTicks) {
        long safeAddTicks = Math.max(1L, addTicks);
        long base = Math.max(elapsedTicks, currentUntilTick);
        if (Long.MAX_VALUE - base < safeAddTicks) {
            return Long.MAX_VALUE;
        }
        return base + safeAddTicks;
    }

    /**
     * Each target larger than 1x1 keeps only its lower-left block, so minX and minY stay valid;
     * the others go back to concrete and are unmapped, and the expiry is unchanged.
     */
    private void shrinkExistingTargets() {
        List<Target> targets = new ArrayList<>(activeTargets.values());
        for (Target target : targets) {
            if (target.size <= 1) {
                continue;
            }
            BlockKey keep = target.blocks.getFirst();
            for (BlockKey key : target.blocks) {
                if (key.equals(keep)) {
                    continue;
                }
                blockToTarget.remove(key);
                setTrackedType(key.x(), key.y(), key.z(), Material.BLACK_CONCRETE);
            }
            // A new mutable list replaces the old one, which later code may iterate while this
            // block stays.
            target.blocks = new ArrayList<>(List.of(keep));
            target.size = 1;
            repaintTarget(target);
        }
    }

    private String activateChallengeEnderman() {
        Enderman existing = getActiveChallengeEnderman();
        // While the Enderman is alive and its window is open, the gift adds 5 s to the window and
        // moves the resolve task, instead of spawning a second one.
        if (existing != null && elapsedTicks < challengeBonusDeadlineTick) {
            challengeBonusDeadlineTick = extendTimedEffect(challengeBonusDeadlineTick, BOUNTY_WINDOW_TICKS);
            scheduleChallengeResolve();
            existing.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, existing.getLocation().clone().add(0.0, 1.0, 0.0), 20, 0.3, 0.5, 0.3, 0.02);
            return "extended Enderman bounty by 5s (streamer kill for +500)";
        }

        // Otherwise any earlier Enderman and its tasks are cleared, including one already in
        // sabotage, and a fresh one is placed 1.5 blocks in front of the shooter line.
        clearChallengeEntity();
        Location spawn = new Location(world, centerX + 0.5, floorY + 1.0, shooterZ - 1.5);
        Entity entity = world.spawnEntity(spawn, EntityType.ENDERMAN);
        if (entity instanceof Enderman enderman) {
            // One health point means any hit kills; with AI off it stays put until sabotage starts
            // teleporting it.
            if (enderman.getAttribute(Attribute.MAX_HEALTH) != null) {
                enderman.getAttribute(Attribute.MAX_HEALTH).setBaseValue(1.0D);
            }
            enderman.setHealth(1.0D);
            enderman.setAI(false);
            enderman.setGlowing(true);
            enderman.setCanPickupItems(false);
            enderman.setCarriedBlock(Material.GOLD_BLOCK.createBlockData());
            enderman.setCustomName(ChatColor.GOLD + "Bounty Enderman");
            enderman.setCustomNameVisible(true);
            enderman.setRemoveWhenFarAway(false);
        }
        // The id is stored even if the spawn did not give back an Enderman, so later lookups
        // through getActiveChallengeEnderman return null.
        challengeEndermanId = entity.getUniqueId();
        spawnedEntities.add(challengeEndermanId);
        challengeBonusDeadlineTick = elapsedTicks + BOUNTY_WINDOW_TICKS;
        scheduleChallengeResolve();
        return "spawned weakened Enderman bounty (kill in 5s for +500)";
    }

    /**
     * Sabotage runs every 10 ticks from now: each run teleports the Enderman and destroys up to 2
     * targets. Adding 10 per run to a limit of 200 gives 20 runs, so after 10 s the Enderman is
     * removed.
     */
    private void startChallengeSabotage() {
        if (challengeSabotageTask != null) {
            challengeSabotageTask.cancel();
        }
        challengeSabotageTask = new BukkitRunnable() {
            private int ticks;

            @Override
            public void run() {
                if (!running || challengeEndermanId == null) {
                    cancel();
                    challengeSabotageTask = null;
                    return;
                }
                Entity entity = Bukkit.getEntity(challengeEndermanId);
                // If the Enderman is gone or invalid, sabotage ends and the challenge id is
                // dropped.
                if (!(entity instanceof Enderman enderman) || !enderman.isValid()) {
                    cancel();
                    challengeSabotageTask = null;
                    challengeEndermanId = null;
                    return;
                }

                teleportChallengeEnderman(enderman);
                destroyRandomTargets(2);
                ticks += 10;
                if (ticks >= 200) {
                    enderman.remove();
                    spawnedEntities.remove(challengeEndermanId);
                    challengeEndermanId = null;
                    cancel();
                    challengeSabotageTask = null;
                }
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    private void teleportChallengeEnderman(Enderman enderman) {
        // X covers the 15 wall columns; Z covers wallZ + 1 to wallZ + 9, the open ground between
        // the wall and the shooter line.
        int x = wallMinX + random.nextInt(WALL_WIDTH);
        int z = wallZ + 1 + random.nextInt(Math.max(1, shooterZ - wallZ - 1));
        Location to = new Location(world, x + 0.5, floorY + 1.0, z + 0.5);
        enderman.teleport(to);
        world.spawnParticle(Particle.PORTAL, to.clone().add(0.0, 1.0, 0.0), 40, 0.4, 0.5, 0.4, 0.08);
    }

    private void destroyRandomTargets(int amount) {
        if (activeTargets.isEmpty() || amount <= 0) {
            return;
        }
        // Picks are taken out of a copy, so no target is chosen twice; they are removed without
        // hit effects and score nothing.
        List<Target> all = new ArrayList<>(activeTargets.values());
        int destroy = Math.min(amount, all.size());
        for (int i = 0; i < destroy; i++) {
            Target picked = all.remove(random.nextInt(all.size()));
            removeTarget(picked, false);
        }
    }

    private void clearChallengeEntity() {
        clearChallengeEntity(true);
    }

    /**
     * Cancels both challenge tasks and forgets the Enderman. The entity itself is removed only
     * when removeEntity is true; callers pass false when it is dying or already removed.
     */
    private void clearChallengeEntity(boolean removeEntity) {
        if (challengeResolveTask != null) {
            challengeResolveTask.cancel();
            challengeResolveTask = null;
        }
        if (challengeSabotageTask != null) {
            challengeSabotageTask.cancel();
            challengeSabotageTask = null;
        }
        if (challengeEndermanId != null) {
            Entity entity = Bukkit.getEntity(challengeEndermanId);
            if (removeEntity && entity != null && entity.isValid()) {
                entity.remove();
            }
            spawnedEntities.remove(challengeEndermanId);
            challengeEndermanId = null;
        }
        challengeBonusDeadlineTick = 0L;
    }

    private boolean isActiveChallengeEnderman(Entity entity) {
        return entity != null && challengeEndermanId != null && challengeEndermanId.equals(entity.getUniqueId());
    }

    private void resolveChallengeBounty(Player killer, Location effectLocation) {
        // The window check is inclusive and must run before clearChallengeEntity, which resets the
        // deadline to 0. A kill during sabotage is past the window and pays nothing, but still
        // ends the challenge.
        boolean claimed = elapsedTicks <= challengeBonusDeadlineTick
                && killer != null
                && streamerId != null
                && streamerId.equals(killer.getUniqueId());
        clearChallengeEntity(false);
        if (!claimed) {
            plugin.refreshOverlayState();
            return;
        }

        if (world != null && effectLocation != null) {
            world.spawnParticle(Particle.TOTEM_OF_UNDYING, effectLocation, 20, 0.3, 0.4, 0.3, 0.02);
            world.playSound(effectLocation, Sound.ENTITY_ARROW_HIT_PLAYER, 1.0F, 1.2F);
        }
        // The bounty is a flat 500 with no streak multiplier and does not change the streak or the
        // accuracy counters.
        score += 500;
        overlayState.recordSystem("Target Gallery bounty claimed: +500");
        Bukkit.broadcastMessage(ChatColor.GOLD + "[TargetGallery] Bounty claimed! +500 points.");
        if (score >= winScore) {
            finishRound(true, "bounty clear");
            return;
        }
        plugin.refreshOverlayState();
    }

    /**
     * Targets are 1x1 while a shrink gift is active and 2x2 otherwise.
     */
    private int currentTargetSize() {
        return elapsedTicks < shrinkUntilTick ? 1 : 2;
    }

    private Enderman getActiveChallengeEnderman() {
        if (challengeEndermanId == null) {
            return null;
        }
        Entity entity = Bukkit.getEntity(challengeEndermanId);
        if (entity instanceof Enderman enderman && enderman.isValid()) {
            return enderman;
        }
        return null;
    }

    private void scheduleChallengeResolve() {
        if (challengeResolveTask != null) {
            challengeResolveTask.cancel();
        }
        // Delay in server ticks equals the mode ticks left in the window, at least 1; the task
        // runs once.
        long delay = Math.max(1L, challengeBonusDeadlineTick - elapsedTicks);
        challengeResolveTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The handle is cleared first, because the task has run and does not reschedule
                // itself.
                challengeResolveTask = null;
                if (!running || challengeEndermanId == null) {
                    return;
                }
                // If the deadline is still ahead when this runs, it exits without starting
                // sabotage or rescheduling.
                if (elapsedTicks < challengeBonusDeadlineTick) {
                    return;
                }
                Entity current = Bukkit.getEntity(challengeEndermanId);
                if (current == null || !current.isValid()) {
                    challengeEndermanId = null;
                    return;
                }
                // Unclaimed bounty: the Enderman starts teleporting around and destroying targets.
                startChallengeSabotage();
            }
        }.runTaskLater(plugin, delay);
    }

    /**
     * Out of 100 rolls: 0 to 9 bonus (10%), 10 to 24 bomb (15%), 25 to 44 gold (20%), the rest
     * normal (55%).
     */
    private TargetType randomTargetType() {
        int roll = random.nextInt(100);
        if (roll < 10) {
            return TargetType.BONUS;
        }
        if (roll < 25) {
            return TargetType.BOMB;
        }
        if (roll < 45) {
            return TargetType.GOLD;
        }
        return TargetType.NORMAL;
    }

    private Material materialForType(TargetType type) {
        return switch (type) {
            case NORMAL -> Material.WHITE_WOOL;
            case GOLD -> Material.YELLOW_WOOL;
            case BOMB -> Material.RED_WOOL;
            case BONUS -> Material.LIME_WOOL;
        };
    }

    /**
     * Streaks of 1 to 4 score x1, 5 to 9 x2, 10 to 19 x3 and 20 or more x5.
     */
    private int multiplierForStreak(int streak) {
        if (streak >= 20) {
            return 5;
        }
        if (streak >= 10) {
            return 3;
        }
        if (streak >= 5) {
            return 2;
        }
        return 1;
    }

    private void resetStreak() {
        streakHits = 0;
    }

    private double accuracyPercent() {
        if (shotsTaken <= 0) {
            return 0.0D;
        }
        // Rounded to two decimals: 7 hits from 9 shots gives round(7777.78) = 7778, divided by 100
        // = 77.78.
        return Math.round((double) targetHits * 10000.0D / shotsTaken) / 100.0D;
    }

    /**
     * Teleports to the spawn, empties the inventory, fills food, sets invulnerable and lifts
     * blindness, then gives an Infinity bow; a bow with Infinity still needs one arrow in the
     * inventory, so exactly one is added.
     */
    private void prepareStreamer(Player player) {
        if (spawnLocation != null) {
            player.teleport(spawnLocation);
        }
        player.getInventory().clear();
        player.setFoodLevel(20);
        player.setSaturation(20.0F);
        player.setInvulnerable(true);
        player.removePotionEffect(PotionEffectType.BLINDNESS);

        ItemStack bow = new ItemStack(Material.BOW, 1);
        ItemMeta bowMeta = bow.getItemMeta();
        if (bowMeta != null) {
            bowMeta.addEnchant(Enchantment.INFINITY, 1, true);
            bowMeta.addEnchant(Enchantment.UNBREAKING, 3, true);
            bowMeta.setDisplayName(ChatColor.AQUA + "Gallery Bow");
            bow.setItemMeta(bowMeta);
        }
        player.getInventory().addItem(bow);
        player.getInventory().addItem(new ItemStack(Material.ARROW, 1));
    }

    private void finishRound(boolean won, String reason) {
        // Runs once per round; later calls from the hit handler, bounty or timer return at once.
        if (completedState != null) {
            return;
        }
        running = false;
        completedState = won ? "win" : "fail";

        int removedHostiles = clearHostilesInArena();
        int movedAmbient = evacuateAmbientLivingFromArena();
        int removedItems = clearLooseItemsInArena();
        removeSpawnedEntities();

        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            // Only the player's best score under their current name is kept.
            SCORE_LEADERBOARD.merge(streamer.getName(), score, Math::max);
        }

        if (won) {
            Bukkit.broadcastMessage(ChatColor.GREEN + "[TargetGallery] Victory! Score " + score + "/" + winScore + ".");
            overlayState.recordSystem("Target Gallery won: " + reason + " (" + score + ")");
            if (world != null) {
                // The victory sound plays at the spawn, or at the shooter line when no spawn was
                // resolved.
                Location victoryCue = spawnLocation != null
                        ? spawnLocation
                        : new Location(world, centerX + 0.5, floorY + 1.0, shooterZ + 0.5);
                world.playSound(victoryCue, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.15F);
            }
            sendTitleToPlayers(ChatColor.GREEN + "Victory!", ChatColor.YELLOW + "Target Gallery cleared", Sound.ENTITY_PLAYER_LEVELUP, 1.0F, 1.0F);
        } else {
            Bukkit.broadcastMessage(ChatColor.RED + "[TargetGallery] Time up. Final score: " + score + "/" + winScore + ".");
            overlayState.recordSystem("Target Gallery failed: " + reason + " (" + score + ")");
            sendTitleToPlayers(ChatColor.RED + "Defeat", ChatColor.GRAY + "Score " + score + "/" + winScore, Sound.ENTITY_WITHER_DEATH, 0.8F, 1.0F);
        }
        if (removedHostiles > 0) {
            overlayState.recordSystem("Target Gallery cleanup: removed " + removedHostiles + " hostile mobs");
        }
        if (movedAmbient > 0) {
            overlayState.recordSystem("Target Gallery cleanup: moved " + movedAmbient + " ambient entities");
        }
        if (removedItems > 0) {
            overlayState.recordSystem("Target Gallery cleanup: removed " + removedItems + " loose arena items");
        }
        plugin.refreshOverlayState();

        // The stop is delayed (15 ticks after a win, 1 after a loss) and only goes through if the
        // active game is still this mode, so a game started in between is not stopped.
        long stopDelayTicks = won ? VICTORY_STOP_DELAY_TICKS : 1L;
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (plugin.getGameManager().hasActiveGame() && getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
                plugin.getGameManager().stopGame();
                plugin.refreshOverlayState();
            }
        }, stopDelayTicks);
    }

    private void sendTitleToPlayers(String title, String subtitle, Sound sound, float volume, float pitch) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The stay time comes from outcomeTitleStayTicks with 35 as its second argument; fade
            // in is 5 ticks and fade out 10.
            player.sendTitle(title, subtitle, 5, outcomeTitleStayTicks(title, 35), 10);
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    private void announceGift(String user, String action) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[TargetGallery] " + ChatColor.AQUA + user + ChatColor.GRAY + " -> " + ChatColor.WHITE + action);
        overlayState.recordSystem("Target Gallery: " + user + " " + action);
    }

    /**
     * With the same amplifier, the remaining time is added on: 100 ticks left plus a 10 s gift
     * gives 300. With a different amplifier, the higher one is kept and the duration starts fresh.
     * At least 20 ticks are applied.
     */
    private void stackPotionEffect(Player player, PotionEffectType type, int seconds, int amplifier) {
        if (player == null || type == null || seconds <= 0) {
            return;
        }
        int durationTicks = Math.max(20, seconds * 20);
        PotionEffect existing = player.getPotionEffect(type);
        int resolvedAmplifier = amplifier;
        if (existing != null && existing.getAmplifier() == amplifier) {
            durationTicks += existing.getDuration();
        } else if (existing != null) {
            resolvedAmplifier = Math.max(amplifier, existing.getAmplifier());
        }
        player.addPotionEffect(new PotionEffect(type, durationTicks, resolvedAmplifier, false, true, true), true);
    }

    private List<Map<String, Object>> snapshotTargets() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Target target : activeTargets.values()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", target.id);
            // Positions are given relative to the wall's lower-left block, and secondsLeft is mode
            // ticks divided by 20, never below 0.
            row.put("x", target.minX - wallMinX);
            row.put("y", target.minY - wallMinY);
            row.put("size", target.size);
            row.put("type", target.currentType(elapsedTicks).name().toLowerCase());
            row.put("secondsLeft", Math.max(0.0D, (target.expireAtTick - elapsedTicks) / 20.0D));
            rows.add(row);
        }
        return rows;
    }

    private List<Map<String, Object>> snapshotLeaderboard(int limit) {
        // Entries are sorted by score, highest first; at least one row is returned if the board
        // has any entries.
        return SCORE_LEADERBOARD.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(Math.max(1, limit))
                .map(entry -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("username", entry.getKey());
                    row.put("score", entry.getValue());
                    return row;
                })
                .toList();
    }

    private void evacuatePlayersFromArena() {
        if (world == null) {
            return;
        }
        // Any player standing in the footprint, streamer included, is moved to the safe exit.
        Location safe = resolveSafeExitLocation();
        for (Player player : world.getPlayers()) {
            if (!isInArenaFootprint(player.getLocation())) {
                continue;
            }
            player.teleport(safe);
            player.setFallDistance(0.0F);
        }
    }

    private boolean isInArenaFootprint(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // Block box: the outer ring in X and Z, from two blocks under the floor to three above the
        // wall top.
        return y >= floorY - 2
                && y <= floorY + WALL_HEIGHT + 3
                && x >= wallMinX - 3
                && x <= wallMaxX + 3
                && z >= wallZ - 1
                && z <= shooterZ + 2;
    }

    private int clearHostilesInArena() {
        if (world == null) {
            return 0;
        }
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            // Only Monster subtypes count as hostile; other living entities are handled by the
            // ambient evacuation.
            if (!(entity instanceof Monster monster)) {
                continue;
            }
            if (monster.isDead() || !monster.isValid() || !isInArenaFootprint(monster.getLocation())) {
                continue;
            }
            monster.remove();
            removed++;
        }
        return removed;
    }

    private int evacuateAmbientLivingFromArena() {
        if (world == null) {
            return 0;
        }
        Location safeBase = resolveSafeExitLocation();
        int moved = 0;
        for (LivingEntity living : world.getLivingEntities()) {
            if (living instanceof Player || living instanceof Monster) {
                continue;
            }
            // Mode-spawned entities are skipped here; removeSpawnedEntities deals with them.
            if (living.isDead() || !living.isValid() || spawnedEntities.contains(living.getUniqueId())) {
                continue;
            }
            if (!isInArenaFootprint(living.getLocation())) {
                continue;
            }
            Location target = ensureBreathableLocation(
                    safeBase.clone().add(random.nextInt(5) - 2, 0.0, random.nextInt(5) - 2));
            living.teleport(target);
            living.setFallDistance(0.0F);
            moved++;
        }
        return moved;
    }

    private int clearLooseItemsInArena() {
        if (world == null) {
            return 0;
        }
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Item item)) {
                continue;
            }
            if (item.isDead() || !item.isValid() || !isInArenaFootprint(item.getLocation())) {
                continue;
            }
            item.remove();
            removed++;
        }
        return removed;
    }

    private Location resolveSafeExitLocation() {
        // The world spawn is used unless it falls inside the footprint; then the exit is 6.5
        // blocks beyond the back barrier, facing toward the wall.
        Location candidate = world.getSpawnLocation().clone();
        if (isInArenaFootprint(candidate)) {
            candidate = new Location(world, centerX + 0.5, floorY + 2.0, shooterZ + 8.5, 180.0F, 0.0F);
        }
        return ensureBreathableLocation(candidate);
    }

    private Location resolveStartingSpawnLocation(Location configuredSpawn) {
        Location fallback = new Location(world, centerX + 0.5, floorY + 1.0, shooterZ + 0.5, 180.0F, 0.0F);
        if (configuredSpawn == null) {
            return ensureBreathableLocation(fallback);
        }

        // The configured spawn is lifted to free space first and kept only if it is still inside
        // the arena bounds; otherwise the shooter-line centre is used with the configured facing.
        Location safeConfigured = ensureBreathableLocation(configuredSpawn.clone());
        if (isInsidePlayableBounds(safeConfigured)) {
            return safeConfigured;
        }

        fallback.setYaw(safeConfigured.getYaw());
        fallback.setPitch(safeConfigured.getPitch());
        return ensureBreathableLocation(fallback);
    }

    private boolean isInsidePlayableBounds(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        // Double bounds that reach half a block into the barrier ring in X and the back, allowing
        // height from one block under the floor to three above the wall top.
        double minX = wallMinX - 2.5D;
        double maxX = wallMaxX + 2.5D;
        double minZ = wallZ - 0.5D;
        double maxZ = shooterZ + 2.5D;
        return location.getY() >= floorY - 1
                && location.getY() <= floorY + WALL_HEIGHT + 3
                && location.getX() >= minX
                && location.getX() <= maxX
                && location.getZ() >= minZ
                && location.getZ() <= maxZ;
    }

    /**
     * Centres on the block and starts at least one above the highest block in that column. With Y
     * 65 and the highest block at 70, it starts at 71, then steps up until feet and head are both
     * air, stopping two below the world height.
     */
    private Location ensureBreathableLocation(Location candidate) {
        int blockX = candidate.getBlockX();
        int blockZ = candidate.getBlockZ();
        int highestY = world.getHighestBlockYAt(blockX, blockZ);
        Location safe = candidate.clone();
        safe.setX(blockX + 0.5D);
        safe.setZ(blockZ + 0.5D);
        safe.setY(Math.max(candidate.getY(), highestY + 1.0D));

        int maxY = world.getMaxHeight() - 2;
        while (safe.getBlockY() < maxY) {
            Block feet = world.getBlockAt(safe);
            Block head = world.getBlockAt(blockX, safe.getBlockY() + 1, blockZ);
            if (feet.getType().isAir() && head.getType().isAir()) {
                break;
            }
            safe.setY(safe.getY() + 1.0D);
        }
        return safe;
    }

    private void removeSpawnedEntities() {
        // Entities are looked up by id across all worlds; ids that no longer resolve are just
        // dropped when the set is cleared.
        for (UUID uuid : spawnedEntities) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        spawnedEntities.clear();
        challengeEndermanId = null;
    }

    private void restoreTerrain() {
        for (Map.Entry<BlockKey, BlockData> entry : originalBlocks.entrySet()) {
            BlockKey key = entry.getKey();
            // The world is looked up by the name stored in the key; blocks in a world that is no
            // longer loaded are skipped and their snapshots are lost when the maps are cleared.
            World blockWorld = Bukkit.getWorld(key.worldName());
            if (blockWorld == null) {
                continue;
            }
            // Block data is set first, with physics off; a saved tile state is then forced back
            // without physics to restore its contents.
            blockWorld.getBlockAt(key.x(), key.y(), key.z()).setBlockData(entry.getValue(), false);
            BlockState savedState = originalStates.get(key);
            if (savedState != null) {
                savedState.update(true, false);
            }
        }
        originalBlocks.clear();
        originalStates.clear();
    }

    private void setTrackedType(int x, int y, int z, Material type) {
        if (world == null) {
            return;
        }
        Block block = world.getBlockAt(x, y, z);
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        // Only the first change at a position is saved, so targets repainted many times still
        // restore to the pre-arena block; setType is skipped when the material already matches.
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

    private boolean isProtectedArenaBlock(Block block) {
        if (block == null || world == null || !block.getWorld().equals(world)) {
            return false;
        }
        if (!isInArenaFootprint(block.getLocation())) {
            return false;
        }
        return block.getType() != Material.AIR;
    }

    private Player getStreamerPlayer() {
        if (streamerId == null) {
            return null;
        }
        Player player = Bukkit.getPlayer(streamerId);
        // Returns null for an unset, unknown or offline streamer, which callers treat as "no
        // streamer".
        return player != null && player.isOnline() ? player : null;
    }

    private boolean isStreamer(Player player) {
        // With no streamer set, the given player is adopted and equipped on the spot and this
        // returns true.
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
        // Picks the player in the target world nearest the anchor by squared distance; with no
        // anchor, the first player in that world wins.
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
        // If nobody is in that world, any online player is taken, even from another world; null is
        // returned only when nobody is online.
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

        // Centre and floor use the arena keys, then the spawn keys, then the world spawn. The
        // floor is the block under the feet: a world spawn at Y 65 gives a default floor of 64,
        // and a spawn Y default of 65 minus 1 gives 64 as well.
        int resolvedCenterX = plugin.getConfig().getInt("setup.arena.center.x", plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
        int resolvedCenterZ = plugin.getConfig().getInt("setup.arena.center.z", plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y", plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);
        // Default spawn: centre of the shooter line, facing yaw 180.
        Location fallbackSpawn = new Location(anchorWorld, resolvedCenterX + 0.5, resolvedFloorY + 1.0, (resolvedCenterZ - 5) + WALL_DISTANCE + 0.5, 180.0F, 0.0F);

        String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
        World configuredSpawnWorld = spawnWorldName.isBlank() ? null : Bukkit.getWorld(spawnWorldName);
        Location spawn = fallbackSpawn;
        // The configured spawn coordinates are used only when the spawn world exists, equals the
        // arena world and setup.spawn.x is set; in the other cases the default spawn stays.
        if (!spawnWorldName.isBlank() && configuredSpawnWorld == null) {
            plugin.getLogger().warning("TargetGallery setup.spawn.world '" + spawnWorldName + "' was not found; forcing spawn into arena world '" + anchorWorld.getName() + "'.");
        } else if (configuredSpawnWorld != null && !configuredSpawnWorld.equals(anchorWorld)) {
            plugin.getLogger().warning("TargetGallery setup.spawn.world '" + spawnWorldName + "' differs from arena world '" + anchorWorld.getName() + "'; forcing spawn into arena world.");
        } else if (configuredSpawnWorld != null && plugin.getConfig().contains("setup.spawn.x")) {
            spawn = new Location(
                    anchorWorld,
                    plugin.getConfig().getDouble("setup.spawn.x"),
                    plugin.getConfig().getDouble("setup.spawn.y"),
                    plugin.getConfig().getDouble("setup.spawn.z"),
                    (float) plugin.getConfig().getDouble("setup.spawn.yaw", 180.0D),
                    (float) plugin.getConfig().getDouble("setup.spawn.pitch", 0.0D)
            );
        }

        return new ArenaAnchor(anchorWorld, resolvedCenterX, resolvedCenterZ, resolvedFloorY, spawn);
    }

    private String formatDuration(long totalSeconds) {
        // Negative input is shown as zero; 125 seconds gives "02:05".
        long minutes = Math.max(0L, totalSeconds) / 60L;
        long seconds = Math.max(0L, totalSeconds) % 60L;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Each type holds its base points and its lifetime in mode ticks: normal 4 s, gold 2.5 s, bomb
     * 4 s, bonus 1.5 s.
     */
    private enum TargetType {
        NORMAL(10, 80),
        GOLD(25, 50),
        BOMB(-50, 80),
        BONUS(50, 30);

        private final int points;
        private final int lifetimeTicks;

        TargetType(int points, int lifetimeTicks) {
            this.points = points;
            this.lifetimeTicks = lifetimeTicks;
        }
    }

    /**
     * Mutable per-target record; size and blocks change when a shrink gift lands, and expireAtTick
     * and forcedBombUntilTick can be pushed out by bomb gifts.
     */
    private static final class Target {
        private int id;
        private TargetType baseType;
        private int size;
        private int minX;
        private int minY;
        private long expireAtTick;
        private long forcedBombUntilTick;
        private List<BlockKey> blocks;

        /**
         * A forced-bomb window overrides the base type only while its end tick is strictly after
         * nowTick.
         */
        private TargetType currentType(long nowTick) {
            if (forcedBombUntilTick > nowTick) {
                return TargetType.BOMB;
            }
            return baseType;
        }
    }

    /**
     * A record key compares by value, so keys rebuilt from a hit block match the ones stored when
     * the target was placed.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }

    private record SpawnPos(int x, int y) {
    }

    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {
    }
}
