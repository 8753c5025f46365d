/*
 * Runs a tower-climbing round on a Bukkit server. start builds a walled stone-brick shaft with a
 * water layer, section platforms, guided ladder runs and a gold finish block, and records each
 * changed block so stop can put the terrain back. handleEvent turns gifts into help or sabotage
 * for one chosen player, picked by coin tier, and keeps tallies that getState reports. A
 * once-a-second task counts down, replaces a missing streamer and checks the gold marker, while
 * listeners keep players to the rules. finishRound ends the round once and asks the game manager
 * to stop the mode on the next tick.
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
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Ladder;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Skeleton;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class LadderClimbMode extends GameMode implements Listener {

    /**
     * The tower reaches from floorY to topY = floorY + 80. SECTION_HEIGHT times SECTION_COUNT also
     * equals 80, so the sections split the shaft exactly.
     */
    private static final int TOWER_HEIGHT = 80;
    /**
     * Gives a 9x9 footprint whose outer ring is the wall. For centerX 0 the wall stands at x = -4
     * and x = 4.
     */
    private static final int OUTER_HALF = 4;
    /**
     * The 7x7 interior runs to ±3 from the centre. Ladders sit on the ±3 cells, next to the wall
     * at ±4.
     */
    private static final int INTERIOR_HALF = 3;
    private static final int SECTION_HEIGHT = 10;
    private static final int SECTION_COUNT = 8;
    /**
     * Used when the config key is missing. start raises any configured value below 60 up to 60.
     */
    private static final int DEFAULT_ROUND_SECONDS = 240;

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();
    /**
     * The first-seen block data for every position the mode changes, keyed with the world name.
     * restoreTerrain writes these back in stop.
     */
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    /**
     * Tile states captured alongside originalBlocks, only for blocks that were tile entities on
     * first touch.
     */
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
    /**
     * Every skeleton spawned is added both here and to hostileIds. Only hostileIds is pruned when
     * mobs die, while this set is emptied in stop when its entities are removed.
     */
    private final Set<UUID> spawnedEntities = new HashSet<>();
    private final Set<UUID> hostileIds = new HashSet<>();
    /**
     * Positions where this mode put a ladder. An entry can go stale once the block changes, and
     * liveLadderBlocks and countLiveLadders drop such entries.
     */
    private final Set<BlockKey> ladderBlocks = new HashSet<>();
    /**
     * Every wall-adjacent spot that helper gifts may fill, rebuilt in buildArenaTracked.
     */
    private final List<LadderSpot> ladderCandidates = new ArrayList<>();
    /**
     * Keyed by username, so repeat gifts from one name add into one tally.
     */
    private final Map<String, GiftTally> helperTallies = new HashMap<>();
    private final Map<String, GiftTally> saboteurTallies = new HashMap<>();

    private boolean running;
    /**
     * Stays null while a round is live, then becomes "win" or "fail". finishRound uses it to run
     * only once, and stop checks it to skip its own log line.
     */
    private String completedState;
    private int centerX;
    private int centerZ;
    private int floorY;
    private int roundSeconds;
    private int remainingSeconds;
    private UUID streamerId;
    private Location spawnLocation;
    private Location topMarkerLocation;
    private World world;
    /**
     * Only one poured lava source exists at a time. A new pour or the 20-second cleanup clears the
     * previous one.
     */
    private BlockKey activeLavaSource;
    private BukkitTask countdownTask;
    private BukkitTask lavaCleanupTask;

    public LadderClimbMode(StreamGamesPlugin plugin) {
        // The id also tells finishRound whether the game manager's active game is still this mode.
        super("ladderclimb");
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    /**
     * If no world can be resolved, start returns before running is set, so the round never begins.
     */
    @Override
    public void start() {
        ArenaAnchor anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("LadderClimb could not resolve setup world/anchor.");
            return;
        }

        this.world = anchor.world();
        this.centerX = anchor.centerX();
        this.centerZ = anchor.centerZ();
        this.floorY = anchor.floorY();
        // For example, a configured 30 becomes 60.
        this.roundSeconds = Math.max(60, plugin.getConfig().getInt("game.ladderclimb.round-seconds", DEFAULT_ROUND_SECONDS));
        this.remainingSeconds = roundSeconds;
        this.running = true;
        this.completedState = null;
        // All per-round collections are cleared so nothing from an earlier round leaks into this
        // one. The tracking maps must be empty before buildArenaTracked records fresh snapshots.
        this.originalBlocks.clear();
        this.originalStates.clear();
        this.spawnedEntities.clear();
        this.hostileIds.clear();
        this.ladderBlocks.clear();
        this.ladderCandidates.clear();
        this.helperTallies.clear();
        this.saboteurTallies.clear();
        this.activeLavaSource = null;

        // The arena is built before the streamer is chosen and prepared, so the teleport lands in
        // a finished tower.
        buildArenaTracked();

        this.spawnLocation = anchor.spawnLocation() == null
            ? new Location(world, centerX + 0.5, floorY + 2.0, centerZ + 0.5, 0f, 0f)
            : anchor.spawnLocation();

        // Picks the online player in the arena world nearest the spawn. This can be null when
        // nobody is online; the countdown and move listener fill it in later.
        this.streamerId = pickStreamer(world, spawnLocation);
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamer(streamer);
        }

        // Listeners are registered only while a round runs; stop unregisters them with
        // unregisterAll.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The first tick comes 20 ticks, about one second, after start.
        startCountdown();
        overlayState.recordSystem("Ladder Climb started");
        plugin.refreshOverlayState();
    }

    @Override
    public void stop() {
        // running is cleared first, so any delayed task that fires during or after teardown sees
        // the round as over.
        running = false;
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
        if (lavaCleanupTask != null) {
            lavaCleanupTask.cancel();
            lavaCleanupTask = null;
        }
        HandlerList.unregisterAll(this);
        // Mobs are removed and players moved out before restoreTerrain, so blocks are restored
        // into a tower that nobody is still climbing.
        removeSpawnedEntities();
        evacuatePlayersBeforeRestore();
        restoreTerrain();
        // A null completedState means stop was called from outside rather than through
        // finishRound, which has already logged its own outcome.
        if (completedState == null) {
            overlayState.recordSystem("Ladder Climb stopped");
        }
        plugin.refreshOverlayState();
    }

    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) {
            return;
        }

        // Tiers are checked from the top down, so each gift matches exactly one branch. Zero or
        // negative coins match none, but the overlay is still refreshed.
        int coins = event.getCoins();
        String username = event.getUsername();

        // 999 coins or more. A coin flip either wipes half the live ladders, sends the streamer to
        // the start and spawns three archers, or fills every empty ladder spot above the streamer.
        if (coins >= 999) {
            if (random.nextBoolean()) {
                recordSaboteur(event);
                int removed = removeRandomLaddersAcrossTower(0.5);
                Player streamer = getStreamerPlayer();
                if (streamer != null) {
                    teleportToStart(streamer, false);
                }
                int spawned = spawnTowerArchers(3);
                announceGift(username, "Tower Shake! Sent to the bottom, removed " + removed + " ladders, and spawned " + spawned + " tower archers");
            } else {
                recordHelper(event);
                int placed = scaffoldToTop();
                announceGift(username, "Scaffold boost! Added " + placed + " ladders all the way to the top");
            }
        } else if (coins >= 499) {
            if (random.nextBoolean()) {
                recordSaboteur(event);
                triggerLavaPour();
                announceGift(username, "Lava Pour above the climber (20s)");
            } else {
                recordHelper(event);
                Player streamer = getStreamerPlayer();
                if (streamer != null) {
                    stackPotionEffect(streamer, PotionEffectType.LEVITATION, 10, 0);
                }
                announceGift(username, "Elevator lift! Levitation I for 10s");
            }
        } else if (coins >= 99) {
            recordSaboteur(event);
            int removed = removeNearestPlatformAbove(2);
            int spawned = spawnTowerArchers(1);
            announceGift(username, "Tower archer spawned (" + spawned + ") + removed " + removed + " platform blocks");
        } else if (coins >= 5) {
            if (random.nextBoolean()) {
                recordSaboteur(event);
                int webs = placeCobwebsNearStreamer(3);
                announceGift(username, "Cobweb wall trap: " + webs + " placed");
            } else {
                recordHelper(event);
                int added = placeLaddersAboveStreamer(5);
                announceGift(username, "Helper ladders placed: " + added);
            }
        } else if (coins >= 1) {
            recordSaboteur(event);
            int removed = removeRandomLadderRungs(1);
            announceGift(username, "Removed " + removed + " random ladder rung");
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
        // Finding the streamer location can return null, and section and height then fall back to
        // 1 and 0.
        Location streamer = getStreamerLocation();
        int section = currentSection(streamer);
        int heightPct = heightPercent(streamer);
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("heightPct", heightPct);
        state.put("currentSection", section);
        // The count also prunes stale ladder keys as a side effect.
        state.put("laddersRemaining", countLiveLadders());
        putTimerState(state);
        int hostilesAlive = countAliveHostiles();
        state.put("hostilesAlive", hostilesAlive);
        // Carries the same number as hostilesAlive, under a second key.
        state.put("spidersAlive", hostilesAlive);
        state.put("topHelpers", snapshotTally(helperTallies, 5));
        state.put("topSaboteurs", snapshotTally(saboteurTallies, 5));
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Every player's movement reaches this handler, so the streamer check comes before any
        // teleport.
        if (!running || world == null) {
            return;
        }

        Player player = event.getPlayer();
        // If no streamer is set, isStreamer makes this moving player the streamer and prepares
        // them.
        if (!isStreamer(player)) {
            return;
        }

        // Moving to another world, or to a target with no world, sends the streamer back to spawn
        // without a message.
        Location to = event.getTo();
        if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
            teleportToStart(player, false);
            return;
        }

        // Leaving the bounds box, which is one block wider than the walls, teleports with a
        // warning.
        if (!isInTowerBounds(to)) {
            teleportToStart(player, true);
            return;
        }

        // A squared distance of 4 means within 2 blocks of the gold block's centre. Standing on it
        // puts the feet 0.5 above that centre, which counts as reaching it.
        if (topMarkerLocation != null && to.distanceSquared(topMarkerLocation) <= 4.0) {
            finishRound(true, "reached the gold marker");
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Only the streamer's death is handled. Other players die normally.
        if (!running || !isStreamer(event.getEntity())) {
            return;
        }
        // The teleport runs 2 ticks after the death event rather than inside it, and rechecks
        // running in case the round ended in between.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player streamer = getStreamerPlayer();
            if (streamer != null && running) {
                teleportToStart(streamer, false);
            }
        }, 2L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clearing the id lets the countdown pick a replacement, or lets the next player who moves
        // claim the role through isStreamer.
        if (streamerId != null && streamerId.equals(event.getPlayer().getUniqueId())) {
            streamerId = null;
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!running) {
            return;
        }
        // This applies to every player, not only the streamer, anywhere inside the bounds box.
        if (isInTowerBounds(event.getBlock().getLocation())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "The tower cannot be broken during Ladder Climb.");
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!running) {
            return;
        }
        if (isInTowerBounds(event.getBlockPlaced().getLocation())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "You cannot build in the tower during Ladder Climb.");
        }
    }

    /**
     * Runs every 20 ticks until running goes false. It then cancels itself on its next run; stop
     * also cancels it directly.
     */
    private void startCountdown() {
        countdownTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    cancel();
                    return;
                }

                // With the round timer disabled in config, remainingSeconds freezes, and neither
                // the decrement nor the expiry check runs.
                if (remainingSeconds > 0 && !isTimerlessRound()) {
                    remainingSeconds--;
                }

                // A missing or offline streamer is replaced by the nearest player in the arena
                // world, who is prepared and teleported to spawn.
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
                } else if (topMarkerLocation != null && streamer.getLocation().distanceSquared(topMarkerLocation) <= 4.0) {
                    finishRound(true, "reached the gold marker");
                    return;
                }

                // Called for its side effects: dead mob ids are dropped and live monsters are
                // aimed at the streamer again.
                countAliveHostiles();
                plugin.refreshOverlayState();
                // For example, a 240-second round fails on the tick that brings remainingSeconds
                // to 0.
                if (remainingSeconds <= 0 && !isTimerlessRound()) {
                    finishRound(false, "timer expired");
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Reads the config manager on every call, so toggling the timer mid-round takes effect on the
     * next tick.
     */
    private boolean isTimerlessRound() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    private void putTimerState(Map<String, Object> state) {
        // Timerless state omits timerSeconds and timerDirection and adds timerMode instead.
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
     * Every change goes through setTrackedType or placeLadder, so each touched position is
     * snapshotted for restoreTerrain. Later steps overwrite earlier ones, for example the finish
     * layer replacing interior air at topY.
     */
    private void buildArenaTracked() {
        int topY = floorY + TOWER_HEIGHT;

        // The loop runs to topY + 2, but only layers up to topY take a block here; the two layers
        // above are set separately.
        for (int y = floorY; y <= topY + 2; y++) {
            for (int x = centerX - OUTER_HALF; x <= centerX + OUTER_HALF; x++) {
                for (int z = centerZ - OUTER_HALF; z <= centerZ + OUTER_HALF; z++) {
                    boolean border = x == centerX - OUTER_HALF || x == centerX + OUTER_HALF ||
                        z == centerZ - OUTER_HALF || z == centerZ + OUTER_HALF;

                    // The floor layer is filled across the full 9x9, wall ring included.
                    if (y == floorY) {
                        setTrackedType(x, y, z, Material.STONE_BRICKS);
                        continue;
                    }
                    if (border && y <= topY) {
                        setTrackedType(x, y, z, Material.STONE_BRICKS);
                        continue;
                    }
                    // Interior cells are set to air from floorY + 1 up to topY, clearing whatever
                    // stood there.
                    if (y <= topY) {
                        setTrackedType(x, y, z, Material.AIR);
                    }
                }
            }
        }

        // Safety pool below start in case of falls.
        for (int x = centerX - INTERIOR_HALF; x <= centerX + INTERIOR_HALF; x++) {
            // Sits at floorY + 1, the lowest layer inside the shaft, across the 7x7 interior.
            for (int z = centerZ - INTERIOR_HALF; z <= centerZ + INTERIOR_HALF; z++) {
                setTrackedType(x, floorY + 1, z, Material.WATER);
            }
        }

        // Section platforms.
        for (int section = 1; section < SECTION_COUNT; section++) {
            // Sections 1 to 7 give platforms at floorY + 10 through floorY + 70. The top of
            // section 8 is the finish layer at topY.
            int platformY = floorY + (section * SECTION_HEIGHT);
            for (int x = centerX - 1; x <= centerX + 1; x++) {
                for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                    setTrackedType(x, platformY, z, Material.STONE_BRICKS);
                }
            }
        }

        // Clear headroom above the summit.
        for (int y = topY + 1; y <= topY + 2; y++) {
            // These two layers were outside the wall loop's writes, so this is their first
            // snapshot.
            for (int x = centerX - INTERIOR_HALF; x <= centerX + INTERIOR_HALF; x++) {
                for (int z = centerZ - INTERIOR_HALF; z <= centerZ + INTERIOR_HALF; z++) {
                    setTrackedType(x, y, z, Material.AIR);
                }
            }
        }

        // Gold finish block.
        for (int x = centerX - 1; x <= centerX + 1; x++) {
            for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                // The finish layer is a 3x3 at topY with gold only in the middle cell.
                Material finishType = (x == centerX && z == centerZ) ? Material.GOLD_BLOCK : Material.STONE_BRICKS;
                setTrackedType(x, topY, z, finishType);
            }
        }

        // The block centre of the gold block, used by both win checks.
        this.topMarkerLocation = new Location(world, centerX + 0.5, topY + 0.5, centerZ + 0.5);

        ladderCandidates.clear();
        // Layers floorY + 2 to topY - 1 hold 5 spots per wall and 4 walls, which gives 20 spots
        // per layer and 78 layers. LadderSpot names the face the ladder points, away from its
        // wall.
        for (int y = floorY + 2; y <= topY - 1; y++) {
            for (int offset = -2; offset <= 2; offset += 1) {
                // North wall
                ladderCandidates.add(new LadderSpot(centerX + offset, y, centerZ - INTERIOR_HALF, BlockFace.SOUTH));
                // South wall
                ladderCandidates.add(new LadderSpot(centerX + offset, y, centerZ + INTERIOR_HALF, BlockFace.NORTH));
                // West wall
                ladderCandidates.add(new LadderSpot(centerX - INTERIOR_HALF, y, centerZ + offset, BlockFace.EAST));
                // East wall
                ladderCandidates.add(new LadderSpot(centerX + INTERIOR_HALF, y, centerZ + offset, BlockFace.WEST));
            }
        }

        // Guided ladder runs, one per section, alternating between walls.
        for (int section = 0; section < SECTION_COUNT; section++) {
            // Sections 0 to 7 cycle NORTH, SOUTH, EAST, WEST twice.
            BlockFace wall = switch (section % 4) {
                case 0 -> BlockFace.NORTH;
                case 1 -> BlockFace.SOUTH;
                case 2 -> BlockFace.EAST;
                default -> BlockFace.WEST;
            };
            // Even sections use offset -1 and odd ones +1. So sections 0 and 4 both sit on the
            // north wall at centerX - 1.
            int offset = (section % 2 == 0) ? -1 : 1;
            // Each run starts two blocks above its section's base.
            int startY = floorY + 2 + (section * SECTION_HEIGHT);
            // Each run spans 8 rungs. Section 0 covers floorY + 2 to floorY + 9, and section 7
            // covers floorY + 72 to floorY + 79, where topY - 1 caps it.
            int endY = Math.min(topY - 1, startY + SECTION_HEIGHT - 3);

            for (int y = startY; y <= endY; y++) {
                LadderSpot spot = ladderSpotForWall(wall, offset, y);
                placeLadder(spot);
            }
        }
    }

    /**
     * The wall argument names which wall the ladder hangs on. The returned spot is the interior
     * cell next to that wall, facing back into the shaft, with offset running along the wall.
     */
    private LadderSpot ladderSpotForWall(BlockFace wall, int offset, int y) {
        return switch (wall) {
            case NORTH -> new LadderSpot(centerX + offset, y, centerZ - INTERIOR_HALF, BlockFace.SOUTH);
            case SOUTH -> new LadderSpot(centerX + offset, y, centerZ + INTERIOR_HALF, BlockFace.NORTH);
            case EAST -> new LadderSpot(centerX + INTERIOR_HALF, y, centerZ + offset, BlockFace.WEST);
            default -> new LadderSpot(centerX - INTERIOR_HALF, y, centerZ + offset, BlockFace.EAST);
        };
    }

    /**
     * Only air or a cobweb can be replaced, so walls, platforms, water, lava and existing ladders
     * are left alone.
     */
    private void placeLadder(LadderSpot spot) {
        if (spot == null) {
            return;
        }
        Block block = world.getBlockAt(spot.x(), spot.y(), spot.z());
        if (!block.getType().isAir() && block.getType() != Material.COBWEB) {
            return;
        }

        BlockKey key = new BlockKey(world.getName(), spot.x(), spot.y(), spot.z());
        // Records only block data, not a tile state. computeIfAbsent keeps any earlier snapshot,
        // as setTrackedType does.
        originalBlocks.computeIfAbsent(key, ignored -> block.getBlockData().clone());
        // The false flag skips physics updates for this change.
        block.setType(Material.LADDER, false);

        // Facing is applied after the type change, because a freshly set ladder carries default
        // data that may point the wrong way.
        BlockData data = block.getBlockData();
        if (data instanceof Ladder ladder) {
            ladder.setFacing(spot.facing());
            block.setBlockData(ladder, false);
        }
        ladderBlocks.add(key);
    }

    /**
     * Goes through setTrackedType, so the pre-game snapshot stays and the ladder is simply
     * reverted to air at stop.
     */
    private void removeLadder(BlockKey key) {
        if (key == null || world == null) {
            return;
        }
        setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
        ladderBlocks.remove(key);
    }

    private int removeLaddersAboveStreamer(int count) {
        int section = Math.min(SECTION_COUNT, currentSection(getStreamerLocation()) + 1);
        int minY = floorY + 1 + ((section - 1) * SECTION_HEIGHT);
        int maxY = minY + SECTION_HEIGHT;

        List<BlockKey> candidates = new ArrayList<>();
        for (BlockKey key : ladderBlocks) {
            if (key.y() >= minY && key.y() <= maxY) {
                candidates.add(key);
            }
        }

        Collections.shuffle(candidates, random);
        int removed = 0;
        for (BlockKey key : candidates) {
            if (removed >= count) {
                break;
            }
            removeLadder(key);
            removed++;
        }
        return removed;
    }

    /**
     * Picks count distinct live ladders at random. It returns fewer when fewer exist, and 0 when
     * none do.
     */
    private int removeRandomLadderRungs(int count) {
        List<BlockKey> ladders = liveLadderBlocks();
        if (ladders.isEmpty()) {
            return 0;
        }
        Collections.shuffle(ladders, random);
        int removed = 0;
        for (BlockKey key : ladders) {
            if (removed >= count) {
                break;
            }
            removeLadder(key);
            removed++;
        }
        return removed;
    }

    /**
     * Searches 15 layers, from one above the streamer's block, capped at topY - 1. With the
     * streamer at floorY + 20, that is floorY + 21 to floorY + 35. Only air spots are offered, so
     * each placement really adds a ladder.
     */
    private int placeLaddersAboveStreamer(int count) {
        Location streamer = getStreamerLocation();
        if (streamer == null) {
            return 0;
        }
        int minY = streamer.getBlockY() + 1;
        int maxY = Math.min(floorY + TOWER_HEIGHT - 1, minY + 14);

        List<LadderSpot> options = new ArrayList<>();
        for (LadderSpot spot : ladderCandidates) {
            if (spot.y() < minY || spot.y() > maxY) {
                continue;
            }
            Block block = world.getBlockAt(spot.x(), spot.y(), spot.z());
            if (block.getType().isAir()) {
                options.add(spot);
            }
        }

        Collections.shuffle(options, random);
        int placed = 0;
        for (LadderSpot spot : options) {
            if (placed >= count) {
                break;
            }
            placeLadder(spot);
            placed++;
        }
        return placed;
    }

    /**
     * Candidates come from two pools merged in a set, so a cell found by both counts once. Only
     * air cells are used, and the result is count or fewer.
     */
    private int placeCobwebsNearStreamer(int count) {
        Location streamer = getStreamerLocation();
        if (streamer == null) {
            return 0;
        }
        Set<BlockKey> optionKeys = new HashSet<>();
        int baseX = streamer.getBlockX();
        int baseY = streamer.getBlockY();
        int baseZ = streamer.getBlockZ();
        // A 5x5 box around the streamer's block, from one layer below to one above.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    Block block = world.getBlockAt(baseX + dx, baseY + dy, baseZ + dz);
                    if (block.getType().isAir()) {
                        optionKeys.add(new BlockKey(world.getName(), block.getX(), block.getY(), block.getZ()));
                    }
                }
            }
        }

        // Adds up to 48 random cells from the centre 5x5 columns. nextInt(78) puts y between
        // floorY + 2 and floorY + 79.
        for (int i = 0; i < 48; i++) {
            int x = centerX - 2 + random.nextInt(5);
            int y = floorY + 2 + random.nextInt(TOWER_HEIGHT - 2);
            int z = centerZ - 2 + random.nextInt(5);
            Block block = world.getBlockAt(x, y, z);
            if (block.getType().isAir()) {
                optionKeys.add(new BlockKey(world.getName(), x, y, z));
            }
        }

        List<BlockKey> options = new ArrayList<>(optionKeys);
        Collections.shuffle(options, random);
        int placed = 0;
        for (BlockKey key : options) {
            if (placed >= count) {
                break;
            }
            setTrackedType(key.x(), key.y(), key.z(), Material.COBWEB);
            placed++;
        }
        return placed;
    }

    /**
     * Removes a size-by-size corner of the 3x3 platform, starting at centerX - 1 and centerZ - 1.
     * With size 2 that is at most 4 blocks, and only stone bricks count.
     */
    private int removeNearestPlatformAbove(int size) {
        Location streamer = getStreamerLocation();
        if (streamer == null) {
            return 0;
        }
        // The next multiple of SECTION_HEIGHT above floorY. With floorY 64 and the streamer at y
        // 77.3: 13.3 / 10 floors to 1, plus 1 gives 2, so the target is y 84.
        int nextPlatformY = floorY + (((int) Math.floor((streamer.getY() - floorY) / SECTION_HEIGHT) + 1) * SECTION_HEIGHT);
        // Near the top, the target is held at floorY + 78, two layers below the finish layer.
        if (nextPlatformY > floorY + TOWER_HEIGHT - 2) {
            nextPlatformY = floorY + TOWER_HEIGHT - 2;
        }

        int removed = 0;
        for (int dx = 0; dx < size; dx++) {
            for (int dz = 0; dz < size; dz++) {
                int x = centerX - 1 + dx;
                int z = centerZ - 1 + dz;
                Block block = world.getBlockAt(x, nextPlatformY, z);
                if (block.getType() == Material.STONE_BRICKS) {
                    setTrackedType(x, nextPlatformY, z, Material.AIR);
                    removed++;
                }
            }
        }
        return removed;
    }

    /**
     * Without a streamer the source goes at the top centre. Otherwise it goes 4 blocks above the
     * streamer, clamped to floorY + 4 to topY - 1, with x and z clamped to within 2 of the centre.
     */
    private void triggerLavaPour() {
        Location streamer = getStreamerLocation();
        int lavaX = centerX;
        int lavaY = floorY + TOWER_HEIGHT - 1;
        int lavaZ = centerZ;
        if (streamer != null) {
            lavaX = clamp(streamer.getBlockX(), centerX - INTERIOR_HALF + 1, centerX + INTERIOR_HALF - 1);
            lavaY = clamp(streamer.getBlockY() + 4, floorY + 4, floorY + TOWER_HEIGHT - 1);
            lavaZ = clamp(streamer.getBlockZ(), centerZ - INTERIOR_HALF + 1, centerZ + INTERIOR_HALF - 1);
        }

        // Clearing the old source first keeps only one poured source live.
        if (activeLavaSource != null) {
            setTrackedType(activeLavaSource.x(), activeLavaSource.y(), activeLavaSource.z(), Material.AIR);
        }

        activeLavaSource = new BlockKey(world.getName(), lavaX, lavaY, lavaZ);
        setTrackedType(lavaX, lavaY, lavaZ, Material.LAVA);

        // A fresh pour cancels the pending cleanup, so the new source gets the full 400 ticks,
        // about 20 seconds.
        if (lavaCleanupTask != null) {
            lavaCleanupTask.cancel();
        }
        lavaCleanupTask = new BukkitRunnable() {
            @Override
            public void run() {
                // After the round ends, the cleanup does nothing, and restoreTerrain reverts the
                // cell instead.
                if (!running) {
                    return;
                }
                if (activeLavaSource != null) {
                    setTrackedType(activeLavaSource.x(), activeLavaSource.y(), activeLavaSource.z(), Material.AIR);
                    activeLavaSource = null;
                }
                plugin.refreshOverlayState();
            }
        }.runTaskLater(plugin, 400L);
    }

    private int removeRandomLaddersAcrossTower(double ratio) {
        List<BlockKey> ladders = liveLadderBlocks();
        if (ladders.isEmpty()) {
            return 0;
        }
        Collections.shuffle(ladders, random);
        // For example, 15 live ladders at ratio 0.5 gives 7. A single ladder still gives 1.
        int target = Math.max(1, (int) Math.floor(ladders.size() * ratio));
        int removed = 0;
        for (int i = 0; i < ladders.size() && removed < target; i++) {
            removeLadder(ladders.get(i));
            removed++;
        }
        return removed;
    }

    /**
     * No count limit. Every empty candidate spot from one above the streamer up to topY - 1 gets a
     * ladder, and the number placed is returned.
     */
    private int scaffoldToTop() {
        Location streamer = getStreamerLocation();
        if (streamer == null) {
            return 0;
        }
        int minY = streamer.getBlockY() + 1;
        int maxY = floorY + TOWER_HEIGHT - 1;
        int placed = 0;
        for (LadderSpot spot : ladderCandidates) {
            if (spot.y() < minY || spot.y() > maxY) {
                continue;
            }
            Block block = world.getBlockAt(spot.x(), spot.y(), spot.z());
            if (!block.getType().isAir()) {
                continue;
            }
            placeLadder(spot);
            placed++;
        }
        return placed;
    }

    /**
     * Spots come in archerSpawnOptions order. If fewer spots than count exist, fewer archers
     * spawn, and the return value reports the real number.
     */
    private int spawnTowerArchers(int count) {
        if (world == null || count <= 0) {
            return 0;
        }
        List<Location> options = archerSpawnOptions();
        int spawned = 0;
        for (Location option : options) {
            if (spawned >= count) {
                break;
            }
            Skeleton skeleton = (Skeleton) world.spawnEntity(option, EntityType.SKELETON);
            // Keeps the archer from despawning when players move away.
            skeleton.setRemoveWhenFarAway(false);
            skeleton.setCanPickupItems(false);
            if (skeleton.getEquipment() != null) {
                skeleton.getEquipment().setHelmet(new ItemStack(Material.CHAINMAIL_HELMET));
            }
            Player streamer = getStreamerPlayer();
            if (streamer != null) {
                skeleton.setTarget(streamer);
            }
            // Tracked in both sets: spawnedEntities for removal in stop, and hostileIds for
            // counting and retargeting.
            spawnedEntities.add(skeleton.getUniqueId());
            hostileIds.add(skeleton.getUniqueId());
            spawned++;
        }
        return spawned;
    }

    private List<Location> archerSpawnOptions() {
        List<Location> above = new ArrayList<>();
        List<Location> below = new ArrayList<>();
        Location streamer = getStreamerLocation();
        int topY = floorY + TOWER_HEIGHT;

        // Checks the 3x3 centre of every platform layer from floorY + 10 up to topY, the finish
        // layer included.
        for (int platformY = floorY + SECTION_HEIGHT; platformY <= topY; platformY += SECTION_HEIGHT) {
            for (int x = centerX - 1; x <= centerX + 1; x++) {
                for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                    Block floorBlock = world.getBlockAt(x, platformY, z);
                    Block feetBlock = world.getBlockAt(x, platformY + 1, z);
                    Block headBlock = world.getBlockAt(x, platformY + 2, z);
                    // A spot needs a solid floor and two air blocks above it, so removed platform
                    // blocks stop offering spawns.
                    if (floorBlock.getType() != Material.AIR && feetBlock.getType().isAir() && headBlock.getType().isAir()) {
                        Location spot = new Location(world, x + 0.5, platformY + 1.0, z + 0.5);
                        // Only platforms strictly above the streamer's block count as above. With
                        // no streamer, every spot goes to below.
                        if (streamer != null && platformY > streamer.getBlockY()) {
                            above.add(spot);
                        } else {
                            below.add(spot);
                        }
                    }
                }
            }
        }

        // Shuffling before the stable sort breaks ties in priority at random.
        Collections.shuffle(above, random);
        Collections.shuffle(below, random);
        above.sort((a, b) -> Double.compare(spawnPriority(a, streamer), spawnPriority(b, streamer)));
        below.sort((a, b) -> Double.compare(spawnPriority(a, streamer), spawnPriority(b, streamer)));

        // Spots above the streamer all come before spots below, each group ordered nearest first.
        List<Location> options = new ArrayList<>(above.size() + below.size());
        options.addAll(above);
        options.addAll(below);
        return options;
    }

    /**
     * Lower is preferred. Vertical gap counts fully and horizontal Manhattan distance at a
     * quarter, so a spot 10 above and 2 across scores 10.5. With no streamer, lower platforms come
     * first.
     */
    private double spawnPriority(Location spot, Location streamer) {
        if (spot == null) {
            return Double.MAX_VALUE;
        }
        if (streamer == null) {
            return spot.getY();
        }
        double vertical = Math.abs(spot.getY() - streamer.getY());
        double horizontal = Math.abs(spot.getX() - streamer.getX()) + Math.abs(spot.getZ() - streamer.getZ());
        return vertical + (horizontal * 0.25);
    }

    /**
     * Keys whose block is no longer a ladder are dropped, so ladderBlocks shrinks to live ladders.
     */
    private int countLiveLadders() {
        Set<BlockKey> stale = new HashSet<>();
        int count = 0;
        for (BlockKey key : ladderBlocks) {
            Block block = world.getBlockAt(key.x(), key.y(), key.z());
            if (block.getType() == Material.LADDER) {
                count++;
            } else {
                stale.add(key);
            }
        }
        ladderBlocks.removeAll(stale);
        return count;
    }

    /**
     * Ids whose entity is gone, invalid or dead are pruned. Each live monster is retargeted at the
     * current streamer on every call.
     */
    private int countAliveHostiles() {
        Set<UUID> stale = new HashSet<>();
        int count = 0;
        Player streamer = getStreamerPlayer();
        for (UUID id : hostileIds) {
            Entity entity = Bukkit.getEntity(id);
            if (entity instanceof LivingEntity living && living.isValid() && !living.isDead()) {
                if (streamer != null && entity instanceof Monster monster) {
                    monster.setTarget(streamer);
                }
                count++;
            } else {
                stale.add(id);
            }
        }
        hostileIds.removeAll(stale);
        return count;
    }

    private int currentSection(Location location) {
        if (location == null) {
            return 1;
        }
        // Measured from floorY + 1. At y = floorY + 25.4, relY is 24, 24 / 10 floors to 2, and the
        // section is 3. Results are clamped to 1 through 8.
        int relY = (int) Math.floor(location.getY() - (floorY + 1));
        int section = (int) Math.floor(relY / (double) SECTION_HEIGHT) + 1;
        return Math.max(1, Math.min(SECTION_COUNT, section));
    }

    private int heightPercent(Location location) {
        if (location == null) {
            return 0;
        }
        // The range is floorY + 1 to topY.
        double minY = floorY + 1.0;
        double maxY = floorY + TOWER_HEIGHT;
        double clamped = Math.max(minY, Math.min(maxY, location.getY()));
        // At y = floorY + 40.5 this gives 39.5 / 79 × 100 = 50.
        return (int) Math.round(((clamped - minY) / Math.max(1.0, maxY - minY)) * 100.0);
    }

    private Location getStreamerLocation() {
        Player streamer = getStreamerPlayer();
        return streamer == null ? null : streamer.getLocation();
    }

    private void teleportToStart(Player player, boolean notify) {
        if (player == null || spawnLocation == null) {
            return;
        }
        player.teleport(spawnLocation);
        // Resetting fall distance after the teleport keeps fall damage from the old position from
        // carrying over.
        player.setFallDistance(0f);
        if (notify) {
            player.sendMessage(ChatColor.RED + "Left the tower! Back to the bottom.");
        }
    }

    /**
     * Durations stack, and the stronger amplifier wins. With 60 ticks of Levitation left, adding
     * 10 seconds gives 260 ticks.
     */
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
        // The true force flag replaces the existing effect with the merged one. The three flags
        // set it non-ambient, with particles and an icon.
        player.addPotionEffect(new PotionEffect(type, durationTicks, resolvedAmplifier, false, true, true), true);
    }

    /**
     * Clears the inventory, teleports to spawn, refills food and saturation, and drops Levitation
     * and Slow Falling.
     */
    private void prepareStreamer(Player player) {
        player.getInventory().clear();
        if (spawnLocation != null) {
            player.teleport(spawnLocation);
        }
        player.setFoodLevel(20);
        player.setSaturation(20.0f);
        player.removePotionEffect(PotionEffectType.LEVITATION);
        player.removePotionEffect(PotionEffectType.SLOW_FALLING);
    }

    private void finishRound(boolean won, String reason) {
        // The guard makes repeat calls, such as the move listener and the timer both firing, do
        // nothing.
        if (completedState != null) {
            return;
        }
        running = false;
        completedState = won ? "win" : "fail";
        // Mobs are removed with isInTowerBounds as the filter, and the returned count is logged
        // below.
        int removedMobs = removeArenaMobs(world, this::isInTowerBounds);

        if (won) {
            Bukkit.broadcastMessage(ChatColor.GREEN + "[LadderClimb] Victory! " + reason + ".");
            overlayState.recordSystem("Ladder Climb won: " + reason);
            if (world != null) {
                world.playSound(topMarkerLocation, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.2f);
            }
            sendTitleToPlayers(ChatColor.GREEN + "Victory!", ChatColor.YELLOW + "Ladder Climb cleared", Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        } else {
            Bukkit.broadcastMessage(ChatColor.RED + "[LadderClimb] Failed: " + reason + ".");
            overlayState.recordSystem("Ladder Climb failed: " + reason);
            sendTitleToPlayers(ChatColor.RED + "Defeat", ChatColor.GRAY + defeatSubtitle(reason), Sound.ENTITY_WITHER_DEATH, 0.8f, 1.0f);
        }

        if (removedMobs > 0) {
            overlayState.recordSystem("Ladder Climb cleanup: removed " + removedMobs + " arena mobs");
        }
        plugin.refreshOverlayState();

        // Stopping is deferred to the next tick, since finishRound can run inside a listener or
        // the timer, which stop unregisters and cancels. The active-game check skips the stop if
        // another mode has taken over.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (plugin.getGameManager().hasActiveGame() && getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
                plugin.getGameManager().stopGame();
                plugin.refreshOverlayState();
            }
        });
    }

    /**
     * Goes to every online player, in any world. Fade-in is 5 ticks and fade-out 10, with the stay
     * time coming from outcomeTitleStayTicks.
     */
    private void sendTitleToPlayers(String title, String subtitle, Sound sound, float volume, float pitch) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(title, subtitle, 5, outcomeTitleStayTicks(title, 35), 10);
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    /**
     * Matches the reason string used by the countdown expiry. Any other reason gets the generic
     * subtitle.
     */
    private String defeatSubtitle(String reason) {
        if ("timer expired".equalsIgnoreCase(reason)) {
            return "Gold marker not reached in time";
        }
        return "Tower climb broken";
    }

    /**
     * An 11x11 column, one block past the wall on each side, from floorY - 2 to topY + 2. For
     * centerX 0, x runs from -5 to 5.
     */
    private boolean isInTowerBounds(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= centerX - OUTER_HALF - 1 && x <= centerX + OUTER_HALF + 1 &&
            z >= centerZ - OUTER_HALF - 1 && z <= centerZ + OUTER_HALF + 1 &&
            y >= floorY - 2 && y <= floorY + TOWER_HEIGHT + 2;
    }

    /**
     * Broadcasts to chat and records the same text in the overlay feed.
     */
    private void announceGift(String user, String action) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[LadderClimb] " + ChatColor.AQUA + user + ChatColor.GRAY + " -> " + ChatColor.WHITE + action);
        overlayState.recordSystem("Ladder Climb: " + user + " " + action);
    }

    private void recordHelper(GameEvent event) {
        helperTallies.computeIfAbsent(event.getUsername(), ignored -> new GiftTally(event.getUsername())).add(event.getCoins());
    }

    private void recordSaboteur(GameEvent event) {
        saboteurTallies.computeIfAbsent(event.getUsername(), ignored -> new GiftTally(event.getUsername())).add(event.getCoins());
    }

    /**
     * Sorted by coins, highest first, with at least one row even when limit is 0.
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
     * Only ids in spawnedEntities are removed, and those whose entity is gone are skipped.
     * activeLavaSource is forgotten here, and the lava block is reverted by restoreTerrain.
     */
    private void removeSpawnedEntities() {
        for (UUID uuid : spawnedEntities) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        spawnedEntities.clear();
        hostileIds.clear();
        activeLavaSource = null;
    }

    /**
     * Only players in the arena world and inside the bounds box are moved.
     */
    private void evacuatePlayersBeforeRestore() {
        if (world == null) {
            return;
        }

        Location safe = resolveSafeExitLocation();
        for (Player player : world.getPlayers()) {
            if (!isInTowerBounds(player.getLocation())) {
                continue;
            }
            player.teleport(safe);
            player.setFallDistance(0f);
        }
    }

    /**
     * Positions whose world is no longer loaded are skipped, and their snapshots are still
     * discarded when the maps are cleared.
     */
    private void restoreTerrain() {
        for (Map.Entry<BlockKey, BlockData> entry : originalBlocks.entrySet()) {
            BlockKey key = entry.getKey();
            World blockWorld = Bukkit.getWorld(key.worldName());
            if (blockWorld == null) {
                continue;
            }
            // Writes without physics, then reapplies any captured tile state with a forced update
            // that is also physics-free.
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
     * The world spawn is used unless it lies inside the tower bounds.
     */
    private Location resolveSafeExitLocation() {
        Location candidate = world.getSpawnLocation().clone();
        if (isInTowerBounds(candidate)) {
            // The fallback lies at block x centerX + 7, two blocks past the bounds edge at centerX
            // + 5, facing -90 yaw.
            candidate = new Location(world, centerX + OUTER_HALF + 3.5, floorY + 2.0, centerZ + 0.5, -90f, 0f);
        }

        int blockX = candidate.getBlockX();
        int blockZ = candidate.getBlockZ();
        int highestY = world.getHighestBlockYAt(blockX, blockZ);
        Location safe = candidate.clone();
        safe.setX(blockX + 0.5);
        safe.setZ(blockZ + 0.5);
        // The location is raised to one above the highest block at that column, keeping the
        // candidate's own y if that is higher.
        safe.setY(Math.max(candidate.getY(), highestY + 1.0));
        return safe;
    }

    /**
     * Every block the mode changes goes through here or placeLadder. The first touch of a position
     * snapshots its pre-game data. Only that snapshot is kept when later steps overwrite
     * the same block, so restoreTerrain puts back what stood before the round. The data is cloned
     * so later edits to the live block do not change the snapshot.
     */
    private void setTrackedType(int x, int y, int z, Material type) {
        if (world == null) {
            return;
        }
        Block block = world.getBlockAt(x, y, z);
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        if (!originalBlocks.containsKey(key)) {
            originalBlocks.put(key, block.getBlockData().clone());
            // getState returns a snapshot taken before the type change below. restoreTerrain
            // applies it again through update.
            if (block.getState() instanceof TileState tileState) {
                originalStates.put(key, tileState);
            }
        }
        // Writes of the same material are skipped, so a block that already has that type keeps its
        // current data.
        if (block.getType() != type) {
            block.setType(type, false);
        }
    }

    /**
     * Returns a fresh list of live ladder keys that callers may shuffle, and drops stale keys from
     * ladderBlocks as countLiveLadders does.
     */
    private List<BlockKey> liveLadderBlocks() {
        List<BlockKey> ladders = new ArrayList<>();
        Set<BlockKey> stale = new HashSet<>();
        for (BlockKey key : ladderBlocks) {
            if (world.getBlockAt(key.x(), key.y(), key.z()).getType() == Material.LADDER) {
                ladders.add(key);
            } else {
                stale.add(key);
            }
        }
        ladderBlocks.removeAll(stale);
        return ladders;
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * An id whose player is offline counts the same as no streamer.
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
     * This has a side effect: if no streamer is set, the player asking becomes the streamer and is
     * prepared, teleport included.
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
     * Picks the player in the target world nearest the anchor by squared distance. If none are in
     * that world, the first online player from any world is used. A null anchor gives every
     * candidate distance 0, so the first one found wins.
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

    private ArenaAnchor resolveAnchor() {
        // The world comes from setup.arena.world, then setup.spawn.world, then the first loaded
        // world.
        String worldName = plugin.getConfig().getString("setup.arena.world", "");
        if (worldName.isBlank()) {
            worldName = plugin.getConfig().getString("setup.spawn.world", "");
        }
        World anchorWorld = worldName.isBlank() ? null : Bukkit.getWorld(worldName);
        if (anchorWorld == null && !Bukkit.getWorlds().isEmpty()) {
            anchorWorld = Bukkit.getWorlds().get(0);
        }
        if (anchorWorld == null) {
            return null;
        }

        // Centre and floor fall back from the arena keys, to setup.spawn, to the world spawn.
        int defaultCenterX = anchorWorld.getSpawnLocation().getBlockX();
        int defaultCenterZ = anchorWorld.getSpawnLocation().getBlockZ();
        int defaultFloorY = anchorWorld.getSpawnLocation().getBlockY() - 1;
        int resolvedCenterX = plugin.getConfig().getInt("setup.arena.center.x", plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
        int resolvedCenterZ = plugin.getConfig().getInt("setup.arena.center.z", plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
        // The floor is one below the spawn's y. With setup.spawn.y at 65 and no floor-y set,
        // floorY is 64.
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y", plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);

        Location fallbackSpawn = new Location(anchorWorld, resolvedCenterX + 0.5, resolvedFloorY + 2.0, resolvedCenterZ + 0.5, 0f, 0f);
        String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
        World configuredSpawnWorld = spawnWorldName.isBlank() ? null : Bukkit.getWorld(spawnWorldName);
        Location spawn = fallbackSpawn;
        // Configured spawn coordinates are used only when the spawn world exists, equals the arena
        // world and setup.spawn.x is present. Otherwise the spawn stays at floorY + 2 above the
        // centre.
        if (!spawnWorldName.isBlank() && configuredSpawnWorld == null) {
            plugin.getLogger().warning("LadderClimb setup.spawn.world '" + spawnWorldName + "' was not found; forcing spawn into arena world '" + anchorWorld.getName() + "'.");
        } else if (configuredSpawnWorld != null && !configuredSpawnWorld.equals(anchorWorld)) {
            plugin.getLogger().warning("LadderClimb setup.spawn.world '" + spawnWorldName + "' differs from arena world '" + anchorWorld.getName() + "'; forcing spawn into arena world.");
        } else if (configuredSpawnWorld != null && plugin.getConfig().contains("setup.spawn.x")) {
            spawn = new Location(
                anchorWorld,
                plugin.getConfig().getDouble("setup.spawn.x"),
                plugin.getConfig().getDouble("setup.spawn.y"),
                plugin.getConfig().getDouble("setup.spawn.z"),
                (float) plugin.getConfig().getDouble("setup.spawn.yaw", 0),
                (float) plugin.getConfig().getDouble("setup.spawn.pitch", 0)
            );
        }

        return new ArenaAnchor(
            anchorWorld,
            resolvedCenterX,
            resolvedCenterZ,
            resolvedFloorY,
            spawn
        );
    }

    private String formatDuration(long totalSeconds) {
        // Negative values show as "00:00". For example, 75 seconds gives "01:15".
        long minutes = Math.max(0, totalSeconds) / 60;
        long seconds = Math.max(0, totalSeconds) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Includes the world name, so equal coordinates in different worlds are different keys.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }

    /**
     * facing is the direction the ladder points, which is away from the wall it hangs on.
     */
    private record LadderSpot(int x, int y, int z, BlockFace facing) {
    }

    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {
    }

    /**
     * A running total per username, counting coins and the number of gifts.
     */
    private static final class GiftTally {
        private final String username;
        private int coins;
        private int gifts;

        private GiftTally(String username) {
            this.username = username;
        }

        private void add(int coins) {
            // Negative coins add nothing but still count as a gift. For example, add(-5) leaves
            // coins unchanged and raises gifts by one.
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
