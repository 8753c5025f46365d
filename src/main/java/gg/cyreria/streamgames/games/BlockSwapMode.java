/*
 * Runs a timed obstacle run in which one chosen player must cross a generated floor strip while
 * chat messages and coin gifts change the floor blocks under and ahead of them. start reads the
 * anchor and config, saves the player's state and the world rules, registers the listeners and
 * starts a per-tick task and a per-second task. The per-tick task first builds the strip over
 * several ticks, holding the player at the start, then tracks progress, checkpoints, falls and the
 * finish; the per-second task counts down the round and floor-lock timers. Every block changed is
 * first recorded in originalBlocks, so stop can put it back and release chunk tickets, game rules
 * and the player's saved state. Chat and gifts both change the floor through swapSquare and
 * swapRows, which leave the pads and checkpoint rows untouched.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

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
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Registered as a listener only between start and stop, so its event handlers also check running
 * before acting.
 */
public class BlockSwapMode extends GameMode implements Listener {

    public static final String MODE_ID = "blockswap";

    /**
     * Number of build cells placed per tick. With the default length 120 the build volume is 130 *
     * 26 = 3380 cells, so building takes two ticks.
     */
    private static final int BUILD_BUDGET = 3000;

    /**
     * Blocks chosen at random for gift swaps; unlike chat swaps, gifts cannot pick their block.
     */
    private static final Material[] SWAP_POOL = {
            Material.ICE, Material.PACKED_ICE, Material.BLUE_ICE,
            Material.SLIME_BLOCK, Material.HONEY_BLOCK, Material.SOUL_SAND
    };

    /**
     * Maps normalized block names and aliases to materials; it serves chat lookups and also
     * decides which base-block config values are accepted.
     */
    private static final Map<String, Material> CHAT_BLOCKS = createChatBlocks();

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    /**
     * Holds the first state seen at each coordinate; computeIfAbsent keeps that earliest state, so
     * a cell swapped many times is still restored to what the world had before the run.
     */
    private final Map<BlockKey, BlockState> originalBlocks = new HashMap<>();
    /**
     * Chunks already visited during this run, so a ticket is requested only once per chunk.
     */
    private final Set<ChunkKey> loadedChunks = new HashSet<>();
    /**
     * Only the chunks whose ticket was newly added by this mode; stop removes the tickets in this
     * set and leaves others alone.
     */
    private final Set<ChunkKey> ownedTickets = new HashSet<>();
    /**
     * Checkpoint numbers whose title was already shown, so reaching one again after being sent
     * back stays quiet until a new run clears the set.
     */
    private final Set<Integer> announcedCheckpoints = new HashSet<>();
    /**
     * Last accepted chat swap time per lower-cased username, in milliseconds.
     */
    private final Map<String, Long> userChatTimes = new HashMap<>();
    /**
     * Gifts waiting for the build to finish, the player to respawn or earlier gifts to be applied;
     * drained one per tick in arrival order.
     */
    private final Deque<Gift> queuedGifts = new ArrayDeque<>();

    private World world;
    private ArenaAnchor anchor;
    private UUID streamerId;
    /**
     * Player and world settings captured in start and restored in stop.
     */
    private Location returnLocation;
    private org.bukkit.GameMode returnGameMode;
    private boolean returnAllowFlight;
    private boolean returnFlying;
    private boolean returnInvulnerable;
    private Boolean previousKeepInventory;
    private Difficulty previousDifficulty;
    /**
     * Coin thresholds mapped to gift actions; a gift gets the action of the highest threshold not
     * above its coin count.
     */
    private TreeMap<Integer, Action> tiers = defaultTiers();

    private BukkitTask tickTask;
    private BukkitTask secondTask;
    private boolean running;
    private boolean building;
    private boolean won;
    private boolean lost;
    /**
     * First runway column; the runway runs along +X from x0 to x0 + length - 1, centred on runwayZ
     * at height runwayY.
     */
    private int x0;
    private int runwayY;
    private int runwayZ;
    private int length;
    private int checkpointEvery;
    /**
     * Number of checkpoint rows, excluding the start and the finish.
     */
    private int checkpoints;
    private int checkpoint;
    private int maxSeconds;
    private int remainingSeconds;
    /**
     * Floor-lock time left, from 0 to 30 seconds; while above zero, chat and mini swaps land 3
     * blocks ahead instead of under the player.
     */
    private int lockSeconds;
    private int buildCursor;
    private int chatSwaps;
    private int chatDropped;
    /**
     * Counts tick() calls and acts as the clock for the round timer, the lock countdown and the
     * checkpoint grace window.
     */
    private long ticks;
    private long runStartedTick;
    private long nextTimerTick;
    private long nextLockTick;
    private long checkpointReachedTick;
    /**
     * Wall-clock milliseconds, used only for chat rate limits and the invalid-block message
     * throttle.
     */
    private long lastGlobalChat;
    private long lastInvalidBroadcast;
    private long userCooldown;
    private long globalCooldown;
    /**
     * Distance along the runway in blocks, kept between 0 and length.
     */
    private double progress;
    private String lastChatBlock;
    private Material baseBlock = Material.SMOOTH_STONE;

    public BlockSwapMode(StreamGamesPlugin plugin) {
        super(MODE_ID);
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    @Override
    public void start() {
        // A second start while a run is active does nothing; the failure returns below happen
        // before any state or world change.
        if (running) return;
        anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("Block Swap could not resolve setup world/anchor.");
            return;
        }
        world = anchor.world();
        // The runway sits 70 above the floor but is then clamped to stay 10 above the world bottom
        // and 30 below its top, which needs this much height.
        if (world.getMaxHeight() - world.getMinHeight() < 40) {
            plugin.getLogger().warning("Block Swap needs at least 40 blocks of build height.");
            return;
        }

        // Length is kept within 60 to 400 and the checkpoint spacing within 1 to length.
        length = clamp(plugin.getConfig().getInt("game.blockswap.length", 120), 60, 400);
        checkpointEvery = clamp(plugin.getConfig().getInt("game.blockswap.checkpoint-every", 30), 1, length);
        // The row at offset length is the finish, so it is excluded: length 120 and spacing 30
        // give (119) / 30 = 3 checkpoints at 30, 60 and 90.
        checkpoints = (length - 1) / checkpointEvery;
        maxSeconds = Math.max(1, plugin.getConfig().getInt("game.blockswap.round-seconds", 240));
        userCooldown = Math.max(0, plugin.getConfig().getInt("game.blockswap.chat-user-cooldown-ms", 3000));
        globalCooldown = Math.max(0, plugin.getConfig().getInt("game.blockswap.chat-global-cooldown-ms", 500));

        String rawBase = plugin.getConfig().getString("game.blockswap.base-block", "SMOOTH_STONE");
        // The base block must be one of the chat block names; anything else, or a name that fails
        // lookup, falls back to smooth stone.
        Material configuredBase = CHAT_BLOCKS.get(normalize(rawBase));
        baseBlock = configuredBase != null ? configuredBase : Material.SMOOTH_STONE;
        if (configuredBase == null) {
            plugin.getLogger().warning("Block Swap base-block is not a safe block; using SMOOTH_STONE.");
        }
        tiers = loadTiers();
        // The course is built 60 blocks west of and 900 blocks north (-Z) of the anchor; with
        // floor 64 the runway height is 134 unless clamped.
        x0 = anchor.centerX() - 60;
        runwayZ = anchor.centerZ() - 900;
        runwayY = clamp(anchor.floorY() + 70, world.getMinHeight() + 10, world.getMaxHeight() - 30);

        streamerId = pickStreamer();
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            plugin.getLogger().warning("Block Swap could not resolve an online streamer.");
            return;
        }

        // Saved before any of the changes below so stop can undo them.
        returnLocation = streamer.getLocation().clone();
        returnGameMode = streamer.getGameMode();
        returnAllowFlight = streamer.getAllowFlight();
        returnFlying = streamer.isFlying();
        returnInvulnerable = streamer.isInvulnerable();
        previousKeepInventory = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        previousDifficulty = world.getDifficulty();

        checkpoint = 0;
        progress = 0;
        remainingSeconds = maxSeconds;
        buildCursor = 0;
        chatSwaps = 0;
        chatDropped = 0;
        lockSeconds = 0;
        ticks = 0;
        // Set far in the past so the short grace window in the checkpoint-back gift cannot apply
        // before a checkpoint is actually reached.
        checkpointReachedTick = -1000L;
        lastGlobalChat = 0L;
        lastInvalidBroadcast = 0L;
        lastChatBlock = null;
        userChatTimes.clear();
        announcedCheckpoints.clear();
        queuedGifts.clear();
        won = false;
        lost = false;
        // building is true so the first tick starts placing blocks and pins the player at the
        // start.
        running = true;
        building = true;

        world.setGameRule(GameRule.KEEP_INVENTORY, true);
        // Difficulty is only raised from peaceful; any other difficulty is left as it was, and
        // stop restores the saved value either way.
        if (previousDifficulty == Difficulty.PEACEFUL) world.setDifficulty(Difficulty.EASY);
        streamer.setGameMode(org.bukkit.GameMode.SURVIVAL);
        streamer.setFlying(false);
        streamer.setAllowFlight(false);
        streamer.setInvulnerable(false);
        streamer.setHealth(streamer.getMaxHealth());
        streamer.setFoodLevel(20);
        streamer.setSaturation(20f);

        // Listeners and tasks start last, after all state above is ready for them.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startTasks();
        overlayState.recordSystem("Block Swap started");
        plugin.refreshOverlayState();
    }

    @Override
    public void stop() {
        // Restoring still runs when the mode was not running, but player teleports, entity sweeps
        // and messages happen only for a run that was active.
        boolean wasRunning = running;
        running = false;
        if (tickTask != null) tickTask.cancel();
        if (secondTask != null) secondTask.cancel();
        tickTask = null;
        secondTask = null;
        // Unregistering before restoring blocks means the floor-protection handlers no longer
        // cancel physics for the restored blocks.
        HandlerList.unregisterAll(this);
        queuedGifts.clear();

        Player streamer = getStreamerPlayer();
        if (streamer != null && returnLocation != null) {
            teleportTo(streamer, returnLocation);
            if (returnGameMode != null) streamer.setGameMode(returnGameMode);
            streamer.setAllowFlight(returnAllowFlight);
            // Flying is turned back on only if flight was allowed, since a player cannot fly
            // without it.
            streamer.setFlying(returnFlying && returnAllowFlight);
            streamer.setInvulnerable(returnInvulnerable);
        }
        if (wasRunning && world != null) {
            for (Player player : world.getPlayers()) {
                // Other players left inside the course are sent to world spawn so they are not
                // stranded once the blocks are restored.
                if (!isStreamer(player) && isInCourse(player.getLocation())) teleportTo(player, world.getSpawnLocation());
            }
        }

        if (wasRunning && world != null) {
            sweepCourseEntities();
        }
        if (world != null) {
            for (BlockState original : originalBlocks.values()) {
                // Forces each saved state back without triggering physics updates on neighbouring
                // blocks.
                original.update(true, false);
            }
            for (ChunkKey key : ownedTickets) {
                world.getChunkAt(key.x(), key.z()).removePluginChunkTicket(plugin);
            }
            if (previousKeepInventory != null) world.setGameRule(GameRule.KEEP_INVENTORY, previousKeepInventory);
            if (previousDifficulty != null) world.setDifficulty(previousDifficulty);
        }

        originalBlocks.clear();
        ownedTickets.clear();
        loadedChunks.clear();
        previousKeepInventory = null;
        previousDifficulty = null;
        returnLocation = null;
        returnGameMode = null;
        building = false;
        if (wasRunning) {
            for (Player player : Bukkit.getOnlinePlayers()) player.resetTitle();
            overlayState.recordSystem("Block Swap stopped");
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
    public boolean acceptsChatInput() {
        return true;
    }

    /**
     * The build covers length + 10 columns, from 5 before x0 to 5 past the finish, and each column
     * has 5 floor cells plus 21 air cells.
     */
    private int buildVolume() {
        return (length + 10) * 26;
    }

    /**
     * Each call places up to BUILD_BUDGET cells, continuing from buildCursor, so a large runway is
     * spread over several ticks.
     */
    private void buildBudget() {
        int budget = BUILD_BUDGET;
        while (budget-- > 0 && buildCursor < buildVolume()) {
            // Each column holds 5 floor cells followed by a 7 x 3 air clearance above them.
            int cell = buildCursor++;
            // The cursor walks column by column from x0 - 5; for example cell 30 is column 1 (x0 -
            // 4), index 4, the floor cell at runwayZ + 2.
            int x = x0 - 5 + (cell / 26);
            int index = cell % 26;
            int y;
            int z;
            Material material;
            if (index < 5) {
                y = runwayY;
                // Floor indexes 0 to 4 map to z from runwayZ - 2 to runwayZ + 2.
                z = runwayZ + index - 2;
                int offset = x - x0;
                // Columns before x0 form the start pad, the 5 columns from x0 + length are the
                // gold finish pad, and checkpoint rows are emerald.
                material = offset < 0 ? baseBlock
                        : offset >= length ? Material.GOLD_BLOCK
                        : isCheckpointRow(offset) ? Material.EMERALD_BLOCK : baseBlock;
            } else {
                int air = index - 5;
                // Air indexes 0 to 20 cover 3 layers above the floor, each 7 wide from runwayZ - 3
                // to runwayZ + 3.
                y = runwayY + 1 + (air / 7);
                z = runwayZ + (air % 7) - 3;
                material = Material.AIR;
            }
            // Block coordinates shift right by 4 to get chunk coordinates; the chunk is ticketed
            // before any block in it is placed.
            loadChunk(x >> 4, z >> 4);
            place(world.getBlockAt(x, y, z), material);
        }
    }

    private void place(Block block, Material material) {
        // The original state is captured before the first change to this coordinate; physics is
        // off so neighbours do not react to the new block.
        originalBlocks.computeIfAbsent(BlockKey.of(block), ignored -> block.getState());
        block.setBlockData(material.createBlockData(), false);
    }

    private void loadChunk(int x, int z) {
        ChunkKey key = new ChunkKey(x, z);
        if (loadedChunks.add(key)) {
            Chunk chunk = world.getChunkAt(x, z);
            // addPluginChunkTicket returns false when this plugin already holds a ticket there,
            // and such chunks are not recorded for removal.
            if (chunk.addPluginChunkTicket(plugin)) ownedTickets.add(key);
        }
    }

    /**
     * Offset 0 and the finish are excluded, so only interior multiples of the spacing are
     * checkpoints.
     */
    private boolean isCheckpointRow(int offset) {
        return offset > 0 && offset < length && offset % checkpointEvery == 0;
    }

    /**
     * Only the 5-wide runway inside the strip can change; pads, checkpoint rows and anything off
     * the centre line's two neighbours are refused.
     */
    private boolean isSwappable(int x, int z) {
        int offset = x - x0;
        return offset >= 0 && offset < length && Math.abs(z - runwayZ) <= 2 && !isCheckpointRow(offset);
    }

    private void swapCell(int x, int z, Material material) {
        if (isSwappable(x, z)) place(world.getBlockAt(x, runwayY, z), material);
    }

    private void swapSquare(Player player, int ahead, Material material) {
        Location at = player.getLocation();
        // The 3 x 3 centre is clamped so the whole square stays on the runway; a player at x0 - 3
        // with ahead 0 gets centre x0 + 1, covering x0 to x0 + 2.
        int x = clamp(at.getBlockX() + ahead, x0 + 1, x0 + length - 2);
        int z = clamp(at.getBlockZ(), runwayZ - 1, runwayZ + 1);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) swapCell(x + dx, z + dz, material);
        }
        // Called after every swap because a new block may now fill the space the player's feet
        // occupy.
        liftStreamerOutOfFloor();
    }

    private void swapRows(int first, int last, Material material) {
        // Rows are clamped to the runway, so callers may pass ranges that run past either end.
        for (int x = Math.max(x0, first); x <= Math.min(x0 + length - 1, last); x++) {
            for (int z = runwayZ - 2; z <= runwayZ + 2; z++) swapCell(x, z, material);
        }
        liftStreamerOutOfFloor();
    }

    /**
     * If the player's feet are inside the floor layer, from runwayY up to runwayY + 1, and the
     * block there is now solid, they are moved onto its top.
     */
    private void liftStreamerOutOfFloor() {
        Player player = getStreamerPlayer();
        if (player == null || world == null || !world.equals(player.getWorld())) return;
        Location at = player.getLocation();
        if (at.getY() < runwayY || at.getY() >= runwayY + 1.0) return;
        if (!world.getBlockAt(at.getBlockX(), runwayY, at.getBlockZ()).getType().isSolid()) return;
        Vector velocity = player.getVelocity();
        at = at.clone();
        at.setY(runwayY + 1.0);
        player.teleport(at);
        // Horizontal velocity is kept so running continues; only downward speed is dropped.
        player.setVelocity(velocity.setY(Math.max(0, velocity.getY())));
    }

    /**
     * Swaps 10 rows just ahead of the player, 3 ahead while the floor is locked or 1 otherwise.
     */
    private void bigSwap(Player player, Material material) {
        int origin = clamp(player.getLocation().getBlockX(), x0 - 1, x0 + length);
        int first = origin + (lockSeconds > 0 ? 3 : 1);
        // Near the finish there is no room ahead, so the 10 rows end just behind the player:
        // length 120 and origin x0 + 115 without lock give rows x0 + 105 to x0 + 114.
        if (x0 + length - first < 10) {
            int last = Math.min(x0 + length - 1, origin - (lockSeconds > 0 ? 2 : 1));
            swapRows(last - 9, last, material);
        } else {
            swapRows(first, first + 9, material);
        }
    }

    /**
     * The tick task runs every tick from the next tick and the second task every 20 ticks; both
     * cancel themselves once running turns false.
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

    private void tick() {
        ticks++;
        Player streamer = getStreamerPlayer();
        // During building the player is pinned to the start with zero velocity; the 0.1 limit is a
        // squared distance, so small drift is corrected at once.
        if (building) {
            buildBudget();
            if (streamer != null && !streamer.isDead()) {
                Location start = startLocation();
                if (!world.equals(streamer.getWorld()) || streamer.getLocation().distanceSquared(start) > 0.1) teleportTo(streamer, start);
                streamer.setVelocity(new Vector());
            }
            // When the last cell is placed, the run clock and the first timer second are set from
            // the current tick.
            if (buildCursor >= buildVolume()) {
                building = false;
                runStartedTick = ticks;
                nextTimerTick = ticks + 20L;
                overlayState.recordSystem("Block Swap runway built; the run has started");
                plugin.refreshOverlayState();
            }
            return;
        }
        if (streamer == null) {
            // With the player offline, queued gifts are drained one per tick as offline notices
            // instead of waiting.
            if (!queuedGifts.isEmpty()) offlineGift(queuedGifts.removeFirst());
            return;
        }
        // While the player is dead, queued gifts stay queued until respawn.
        if (streamer.isDead()) return;
        if (!queuedGifts.isEmpty()) applyGift(queuedGifts.removeFirst());

        Location at = streamer.getLocation();
        // Falling more than 6 blocks below the floor returns the player to their checkpoint; the
        // location is read again because the teleport moved them.
        if (world.equals(at.getWorld()) && at.getY() < runwayY - 6) {
            fell(streamer);
            at = streamer.getLocation();
        }
        if (!world.equals(at.getWorld())) return;
        progress = Math.max(0, Math.min(length, at.getX() - x0));
        // Checkpoints and the finish count only inside the runway's z band and up to 4 blocks
        // above the floor, and only until the run is won or lost.
        if (!won && !lost && Math.abs(at.getZ() - (runwayZ + 0.5)) <= 2.5 && at.getY() >= runwayY && at.getY() <= runwayY + 4) {
            // For example progress 65 with spacing 30 reaches checkpoint 2; the cap keeps the
            // finish from counting as a checkpoint.
            int reached = Math.min(checkpoints, (int) progress / checkpointEvery);
            if (reached > checkpoint) {
                checkpoint = reached;
                checkpointReachedTick = ticks;
                if (announcedCheckpoints.add(checkpoint)) {
                    sendTitle(ChatColor.GREEN + "Checkpoint " + checkpoint + " / " + checkpoints, "", 0, 35, 8);
                    world.playSound(at, Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8f, 1.2f);
                }
            }
            // The win zone is the 5-column gold pad past the last runway row.
            if (at.getX() >= x0 + length && at.getX() < x0 + length + 5) winRound();
        }
    }

    private void second() {
        // Removes every non-player entity in the course box once per second.
        sweepCourseEntities();
        Player streamer = getStreamerPlayer();
        if (streamer != null && !streamer.isDead()) {
            streamer.setFoodLevel(20);
            streamer.setSaturation(20f);
        }
        // The lock drops by one second each time 20 ticks have passed since the last step;
        // nextLockTick is first set when a lock starts.
        if (lockSeconds > 0 && ticks >= nextLockTick) {
            lockSeconds--;
            nextLockTick = ticks + 20L;
        }
        // The round timer does not run during building or after an outcome; in timerless rounds
        // remainingSeconds never changes.
        if (!building && !won && !lost && ticks >= nextTimerTick) {
            nextTimerTick = ticks + 20L;
            if (!isTimerlessRound() && --remainingSeconds <= 0) loseRound();
        }
        plugin.refreshOverlayState();
    }

    /**
     * The checkpoint is kept; only the position and progress go back to it.
     */
    private void fell(Player player) {
        teleportTo(player, checkpointLocation(checkpoint));
        progress = checkpoint * checkpointEvery;
        announce("Fell! Back to checkpoint " + checkpoint);
        world.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.8f);
    }

    private void winRound() {
        won = true;
        // Whole seconds since the runway was finished, truncated: 1250 ticks give 62 s.
        int elapsed = (int) ((ticks - runStartedTick) / 20L);
        sendTitle(ChatColor.GREEN + "Victory!",
                ChatColor.YELLOW + "Finish reached in " + elapsed + "s", 5, outcomeTitleStayTicks("Victory!", 60), 10);
        Location at = effectLocation();
        world.playSound(at, Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.2f);
        world.spawnParticle(Particle.FIREWORK, at, 80, 1.5, 1.5, 1.5, 0.1);
        announce("Victory! Finish reached in " + elapsed + "s!");
        overlayState.recordSystem("Block Swap won in " + elapsed + "s");
        plugin.refreshOverlayState();
    }

    private void loseRound() {
        lost = true;
        sendTitle(ChatColor.RED + "Defeat",
                ChatColor.YELLOW + "Out of time!", 5, outcomeTitleStayTicks("Defeat", 120), 10);
        world.playSound(effectLocation(), Sound.ENTITY_WITHER_DEATH, 0.8f, 0.8f);
        announce("Defeat: out of time!");
        overlayState.recordSystem("Block Swap lost: out of time");
        plugin.refreshOverlayState();
    }

    /**
     * Returns a short status string for the caller; invalid or rate-limited messages change
     * nothing on the floor.
     */
    @Override
    public String handleChatInput(String username, String text) {
        if (building) return "building";
        Player streamer = getStreamerPlayer();
        if (streamer == null || streamer.isDead()) return "streamer offline";
        String user = safeUser(username);
        String safeText = cleanText(text);
        Material material = lookupChatBlock(safeText);
        long now = System.currentTimeMillis();
        if (material == null) {
            // Invalid messages are always rejected, but at most one notice is broadcast every 5
            // seconds.
            if (now - lastInvalidBroadcast >= 5000L) {
                lastInvalidBroadcast = now;
                // The echoed text is cut to 16 characters.
                String preview = safeText.substring(0, Math.min(16, safeText.length()));
                announce(user + ": '" + preview + "' isn't a swappable block");
            }
            return "rejected";
        }
        String key = user.toLowerCase(Locale.ROOT);
        // The global limit is checked together with the per-user limit; with the default 3000 ms a
        // user sending at 0 and 2500 ms is dropped, and again at 3000 ms is accepted.
        if (now - lastGlobalChat < globalCooldown || now - userChatTimes.getOrDefault(key, 0L) < userCooldown) {
            chatDropped++;
            plugin.refreshOverlayState();
            return "rate limited";
        }
        // Only accepted swaps update the timestamps, so rejected or dropped messages do not extend
        // anyone's cooldown.
        lastGlobalChat = now;
        userChatTimes.put(key, now);
        swapSquare(streamer, lockSeconds > 0 ? 3 : 0, material);
        lastChatBlock = displayBlock(material);
        chatSwaps++;
        announce(user + " swapped the floor to " + lastChatBlock + (lockSeconds > 0 ? " (floor locked)" : ""));
        effect();
        plugin.refreshOverlayState();
        return "swapped to " + lastChatBlock;
    }

    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) return;
        // The action is resolved from the coin count at arrival, using the tiers loaded by start.
        Gift gift = new Gift(resolveAction(tiers, event.getCoins()), safeUser(event.getUsername()), event.getCoins());
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            offlineGift(gift);
        } else if (building || streamer.isDead() || !queuedGifts.isEmpty()) {
            queuedGifts.addLast(gift);
            announce(gift.user() + " sent " + actionName(gift.action()) + " (queued)");
            streamer.playSound(streamer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7f, 0.7f);
        } else {
            applyGift(gift);
        }
        plugin.refreshOverlayState();
    }

    private void offlineGift(Gift gift) {
        announce(gift.user() + " sent " + actionName(gift.action()) + " but the streamer is offline");
        world.spawnParticle(Particle.NOTE, effectLocation(), 8, 0.5, 0.5, 0.5, 0.0);
        world.playSound(effectLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7f, 0.7f);
    }

    private void applyGift(Gift gift) {
        Player player = getStreamerPlayer();
        if (player == null) {
            offlineGift(gift);
            return;
        }
        // Captured before the switch, because the mega-swap branch clears won and lost but the
        // suffix below must still reflect the old outcome.
        boolean runOver = won || lost;
        String label = actionName(gift.action());
        switch (gift.action()) {
            case MINI_SWAP -> swapSquare(player, lockSeconds > 0 ? 3 : 0, randomBlock());
            case FLOOR_LOCK -> {
                swapSquare(player, 0, baseBlock);
                // Each lock adds 10 seconds, capped at 30; 25 + 10 is capped to 30 and labelled as
                // maxed.
                boolean maxed = lockSeconds + 10 > 30;
                // The countdown step is scheduled only when a new lock starts, so adding time to a
                // running lock does not delay its next second.
                if (lockSeconds == 0) nextLockTick = ticks + 20L;
                lockSeconds = Math.min(30, lockSeconds + 10);
                if (maxed) label = "Floor Lock MAXED";
            }
            case BIG_SWAP -> bigSwap(player, randomBlock());
            case CHECKPOINT_BACK -> {
                // With no checkpoint to lose, or after the run ended, this tier becomes a big swap
                // plus an upward launch.
                if (runOver || checkpoint == 0) {
                    bigSwap(player, randomBlock());
                    player.setVelocity(new Vector(0, 0.9, 0));
                    label = "BIG SWAP + LAUNCH";
                } else {
                    // Goes back one checkpoint, or two if the current one was reached within the
                    // last 60 ticks: checkpoint 2 reached 40 ticks ago gives target 0.
                    int target = Math.max(0, checkpoint - 1 - (ticks - checkpointReachedTick < 60L ? 1 : 0));
                    checkpoint = target;
                    // Reset so a second gift right after does not get the extra step again.
                    checkpointReachedTick = -1000L;
                    progress = target * checkpointEvery;
                    teleportTo(player, checkpointLocation(target));
                    label = "BACK TO CHECKPOINT " + target;
                }
            }
            case MEGA_SWAP -> {
                lockSeconds = 0;
                // After a win or loss this resets the whole runway to the base block and starts a
                // new run from the start with a full timer.
                if (runOver) {
                    swapRows(x0, x0 + length - 1, baseBlock);
                    won = false;
                    lost = false;
                    checkpoint = 0;
                    checkpointReachedTick = -1000L;
                    progress = 0;
                    remainingSeconds = maxSeconds;
                    runStartedTick = ticks;
                    nextTimerTick = ticks + 20L;
                    announcedCheckpoints.clear();
                    lastChatBlock = null;
                    teleportTo(player, startLocation());
                    label = "NEW RUN!";
                } else {
                    swapRows(x0, x0 + length - 1, randomBlock());
                }
            }
        }
        // After an outcome, every action except the mega swap tells viewers that a 999-coin gift
        // starts a new run.
        String suffix = runOver && gift.action() != Action.MEGA_SWAP
                ? " (run over - 999 starts a new run)" : "";
        announce(gift.user() + ": " + label + suffix);
        // Gifts of 999 coins or more get only the chat broadcast and the effect, with no title.
        if (gift.coins() < 999) {
            sendTitle(ChatColor.GOLD + label,
                    ChatColor.YELLOW + gift.user() + suffix, 0, 40, 8);
        }
        effect();
    }

    private Material randomBlock() {
        return SWAP_POOL[ThreadLocalRandom.current().nextInt(SWAP_POOL.length)];
    }

    private String actionName(Action action) {
        return switch (action) {
            case MINI_SWAP -> "MINI SWAP";
            case FLOOR_LOCK -> "FLOOR LOCK";
            case BIG_SWAP -> "BIG SWAP";
            case CHECKPOINT_BACK -> "CHECKPOINT BACK";
            case MEGA_SWAP -> "MEGA SWAP";
        };
    }

    private void effect() {
        Location at = effectLocation();
        world.spawnParticle(Particle.FIREWORK, at, 25, 0.8, 0.4, 0.8, 0.05);
        world.playSound(at, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.2f);
    }

    /**
     * Falls off the runway are handled by the checkpoint teleport, so fall damage to the player is
     * cancelled.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (running && event.getEntity() instanceof Player player
                && isStreamer(player) && event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (running && courseBox().contains(event.getLocation().toVector())) {
            event.setCancelled(true);
        }
    }

    /**
     * A box somewhat larger than the built course, used both to block mob spawns and to sweep
     * entities.
     */
    private BoundingBox courseBox() {
        return new BoundingBox(x0 - 7, runwayY - 3, runwayZ - 5,
                x0 + length + 7, runwayY + 8, runwayZ + 6);
    }

    /**
     * Dropped items and every other non-player entity inside the box are removed.
     */
    private void sweepCourseEntities() {
        if (world == null) return;
        for (Entity entity : world.getNearbyEntities(courseBox())) {
            if (!(entity instanceof Player) && entity.isValid()) entity.remove();
        }
    }

    /**
     * The player's items are kept and nothing drops when they die during the run.
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (running && isStreamer(event.getEntity())) {
            event.setKeepInventory(true);
            event.getDrops().clear();
            announce("Fell! Back to checkpoint " + checkpoint);
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (running && isStreamer(event.getPlayer())) {
            // Respawn is at the start while building, else at the current checkpoint, and progress
            // is reset to match.
            event.setRespawnLocation(building ? startLocation() : checkpointLocation(checkpoint));
            progress = checkpoint * checkpointEvery;
            world.playSound(checkpointLocation(checkpoint), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.8f);
        }
    }

    /**
     * The course here is the whole built volume, floor plus air clearance, so players cannot edit
     * it by hand.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (running && isInCourse(event.getBlock().getLocation())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (running && isInCourse(event.getBlockPlaced().getLocation())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplosion(BlockExplodeEvent event) {
        // Explosions still happen, but blocks inside the course are removed from their break list.
        if (running) event.blockList().removeIf(block -> isInCourse(block.getLocation()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplosion(EntityExplodeEvent event) {
        if (running) event.blockList().removeIf(block -> isInCourse(block.getLocation()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        // Fade, form, spread and physics events on the floor layer are cancelled, which keeps ice
        // from melting and blocks from updating.
        if (running && isFloor(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onForm(BlockFormEvent event) {
        if (running && isFloor(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event) {
        if (running && isFloor(event.getBlock())) event.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        if (running && isFloor(event.getBlock())) event.setCancelled(true);
    }

    /**
     * Covers the floor layer including both pads, from x0 - 5 to x0 + length + 4.
     */
    private boolean isFloor(Block block) {
        return world != null && world.equals(block.getWorld())
                && block.getY() == runwayY
                && block.getX() >= x0 - 5 && block.getX() < x0 + length + 5
                && Math.abs(block.getZ() - runwayZ) <= 2;
    }

    /**
     * Matches the build volume: 7 wide around runwayZ, from the floor up to 3 blocks above it.
     */
    private boolean isInCourse(Location at) {
        return world != null && world.equals(at.getWorld())
                && at.getBlockX() >= x0 - 5 && at.getBlockX() < x0 + length + 5
                && Math.abs(at.getBlockZ() - runwayZ) <= 3
                && at.getBlockY() >= runwayY && at.getBlockY() <= runwayY + 3;
    }

    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        // Building takes priority over an outcome, and won over lost.
        state.put("status", building ? "building" : won ? "won" : lost ? "lost" : "running");
        state.put("progress", (int) Math.floor(progress));
        state.put("length", length);
        state.put("progressLabel", progressLabel());
        state.put("checkpoint", checkpoint);
        state.put("checkpoints", checkpoints);
        state.put("lockSeconds", lockSeconds);
        state.put("lastChatBlock", lastChatBlock);
        state.put("chatSwaps", chatSwaps);
        state.put("chatDropped", chatDropped);
        state.put("won", won);
        state.put("lost", lost);
        state.put("maxSeconds", maxSeconds);
        state.put("actionBar", hudLabel());
        if (isTimerlessRound()) {
            state.put("timer", "No timer");
            state.put("timerMode", "off");
        } else {
            // Minutes and seconds with two digits each: 245 seconds show as 04:05.
            state.put("timer", String.format("%02d:%02d",
                    Math.max(0, remainingSeconds) / 60, Math.max(0, remainingSeconds) % 60));
            state.put("timerSeconds", remainingSeconds);
            state.put("timerDirection", "down");
        }
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    private String progressLabel() {
        return (int) Math.floor(progress) + " / " + length + " m";
    }

    private String hudLabel() {
        if (building) {
            // Integer percent of the build done: 3000 of 3380 cells shows 88%.
            return "Building the runway... " + (buildCursor * 100 / buildVolume()) + "%";
        }
        String label = "CP " + checkpoint + " / " + checkpoints + " | " + progressLabel();
        if (lockSeconds > 0) label += " | Lock " + lockSeconds + "s";
        if (lastChatBlock != null) label += " | Floor: " + lastChatBlock;
        if (won || lost) label += won ? " | VICTORY" : " | DEFEAT";
        return label;
    }

    private boolean isTimerlessRound() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    /**
     * Config keys are coin amounts and values are action names; entries with a non-numeric key, a
     * negative amount or an unknown action are skipped with a warning.
     */
    private TreeMap<Integer, Action> loadTiers() {
        TreeMap<Integer, Action> loaded = new TreeMap<>();
        ConfigurationSection section = plugin.getConfig()
                .getConfigurationSection("game.blockswap.tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Action action = Action.fromKey(section.getString(key));
                try {
                    int coins = Integer.parseInt(key.trim());
                    if (action == null || coins < 0) {
                        plugin.getLogger().warning(
                                "Block Swap ignoring tier '" + key + "': unknown action.");
                    } else {
                        loaded.put(coins, action);
                    }
                } catch (NumberFormatException ex) {
                    plugin.getLogger().warning(
                            "Block Swap ignoring tier '" + key + "': not a coin value.");
                }
            }
        }
        // If no entry survives, the default tiers are used.
        return loaded.isEmpty() ? defaultTiers() : loaded;
    }

    static TreeMap<Integer, Action> defaultTiers() {
        TreeMap<Integer, Action> result = new TreeMap<>();
        result.put(1, Action.MINI_SWAP);
        result.put(5, Action.FLOOR_LOCK);
        result.put(99, Action.BIG_SWAP);
        result.put(499, Action.CHECKPOINT_BACK);
        result.put(999, Action.MEGA_SWAP);
        return result;
    }

    /**
     * floorEntry picks the highest threshold not above the coins: 150 gives BIG_SWAP and 1000
     * gives MEGA_SWAP.
     */
    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        if (tiers == null || tiers.isEmpty()) tiers = defaultTiers();
        Map.Entry<Integer, Action> entry = tiers.floorEntry(Math.max(0, coins));
        // Below the lowest threshold, such as 0 coins with the defaults, the lowest tier applies.
        if (entry == null) entry = tiers.firstEntry();
        return entry.getValue();
    }

    /**
     * Each material gets its spaced name, its underscored name and, for names ending in block, the
     * short form: GOLD_BLOCK gives gold block, gold_block and gold.
     */
    private static Map<String, Material> createChatBlocks() {
        Map<String, Material> blocks = new HashMap<>();
        Material[] materials = {
                Material.STONE, Material.COBBLESTONE, Material.STONE_BRICKS,
                Material.SMOOTH_STONE, Material.DEEPSLATE, Material.BRICKS,
                Material.DIRT, Material.GRASS_BLOCK, Material.MOSS_BLOCK, Material.MUD,
                Material.CLAY, Material.SNOW_BLOCK, Material.ICE, Material.PACKED_ICE,
                Material.BLUE_ICE, Material.SLIME_BLOCK, Material.HONEY_BLOCK,
                Material.SOUL_SAND, Material.SOUL_SOIL, Material.SPONGE, Material.HAY_BLOCK,
                Material.OAK_PLANKS, Material.SPRUCE_PLANKS, Material.BIRCH_PLANKS,
                Material.DARK_OAK_PLANKS, Material.GLASS,
                Material.WHITE_WOOL, Material.ORANGE_WOOL, Material.MAGENTA_WOOL,
                Material.LIGHT_BLUE_WOOL, Material.YELLOW_WOOL, Material.LIME_WOOL,
                Material.PINK_WOOL, Material.GRAY_WOOL, Material.LIGHT_GRAY_WOOL,
                Material.CYAN_WOOL, Material.PURPLE_WOOL, Material.BLUE_WOOL,
                Material.BROWN_WOOL, Material.GREEN_WOOL, Material.RED_WOOL,
                Material.BLACK_WOOL, Material.TERRACOTTA, Material.SANDSTONE,
                Material.QUARTZ_BLOCK, Material.PURPUR_BLOCK, Material.PRISMARINE,
                Material.END_STONE, Material.NETHERRACK, Material.NETHER_BRICKS,
                Material.GLOWSTONE, Material.SEA_LANTERN, Material.PUMPKIN, Material.MELON,
                Material.BOOKSHELF, Material.OBSIDIAN,
                Material.GOLD_BLOCK, Material.IRON_BLOCK, Material.DIAMOND_BLOCK
        };
        for (Material material : materials) {
            String name = material.name().toLowerCase(Locale.ROOT).replace('_', ' ');
            blocks.put(name, material);
            blocks.put(name.replace(' ', '_'), material);
            if (name.endsWith(" block")) blocks.put(name.substring(0, name.length() - 6), material);
        }
        blocks.put("grass", Material.GRASS_BLOCK);
        blocks.put("moss", Material.MOSS_BLOCK);
        blocks.put("snow", Material.SNOW_BLOCK);
        blocks.put("slime", Material.SLIME_BLOCK);
        blocks.put("honey", Material.HONEY_BLOCK);
        blocks.put("hay", Material.HAY_BLOCK);
        blocks.put("wood", Material.OAK_PLANKS);
        blocks.put("planks", Material.OAK_PLANKS);
        blocks.put("wool", Material.WHITE_WOOL);
        blocks.put("quartz", Material.QUARTZ_BLOCK);
        blocks.put("purpur", Material.PURPUR_BLOCK);
        // The finished map is immutable, so the static lookup cannot be changed later.
        return Map.copyOf(blocks);
    }

    /**
     * Lower-cases and turns underscores and any other non-alphanumeric characters into single
     * spaces: Blue_Ice!! becomes blue ice.
     */
    private static String normalize(String text) {
        if (text == null) return "";
        return text.toLowerCase(Locale.ROOT).replace('_', ' ').replaceAll("[^a-z0-9 ]", " ")
                .trim().replaceAll(" +", " ");
    }

    /**
     * Leading words block, swap and to are dropped, then the whole remainder is tried, then each
     * word in order: swap to blue ice gives BLUE_ICE and i want slime gives SLIME_BLOCK.
     */
    private static Material lookupChatBlock(String text) {
        String normalized = normalize(text);
        while (!normalized.isEmpty()) {
            String[] parts = normalized.split(" ", 2);
            if (parts[0].equals("block") || parts[0].equals("swap") || parts[0].equals("to")) {
                normalized = parts.length == 1 ? "" : parts[1];
                continue;
            }
            break;
        }
        Material found = lookupName(normalized);
        if (found != null) return found;
        for (String word : normalized.split(" ")) {
            found = lookupName(word);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Tries the name as given, then with underscores, then without a trailing block word.
     */
    private static Material lookupName(String name) {
        Material result = CHAT_BLOCKS.get(name);
        if (result == null) result = CHAT_BLOCKS.get(name.replace(' ', '_'));
        if (result == null && name.endsWith(" block")) result = CHAT_BLOCKS.get(name.substring(0, name.length() - 6));
        return result;
    }

    private static String cleanText(String value) {
        if (value == null) return "";
        // Removes two-character colour codes starting with the section sign or an ampersand, turns
        // control characters into spaces, collapses whitespace and cuts to 64 characters.
        String result = value.replaceAll("(?i)[\u00a7&][0-9a-fk-orx]", "")
                .replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        return result.substring(0, Math.min(64, result.length()));
    }

    /**
     * Blank names become A viewer; others are cut to 32 characters.
     */
    private static String safeUser(String username) {
        String user = cleanText(username);
        if (user.isBlank()) return "A viewer";
        return user.substring(0, Math.min(32, user.length()));
    }

    /**
     * Turns the enum name into title case: BLUE_ICE becomes Blue Ice.
     */
    private static String displayBlock(Material material) {
        String[] words = material.name().toLowerCase(Locale.ROOT).replace('_', ' ').split(" ");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (result.length() > 0) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    private void announce(String message) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[Block Swap] " + ChatColor.WHITE + message);
    }

    private void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    /**
     * On the start pad 2.5 blocks before x0, centred on the runway, facing +X along it.
     */
    private Location startLocation() {
        return new Location(world, x0 - 2.5, runwayY + 1, runwayZ + 0.5, -90f, 0f);
    }

    /**
     * The centre of checkpoint row number; with spacing 30, checkpoint 2 is at x0 + 60.5. Zero or
     * less means the start.
     */
    private Location checkpointLocation(int number) {
        return number <= 0 ? startLocation()
                : new Location(world, x0 + number * checkpointEvery + 0.5, runwayY + 1, runwayZ + 0.5, -90f, 0f);
    }

    /**
     * Falls back to the checkpoint position when the player is offline or in another world.
     */
    private Location effectLocation() {
        Player player = getStreamerPlayer();
        return player != null && world.equals(player.getWorld()) ? player.getLocation() : checkpointLocation(checkpoint);
    }

    /**
     * Velocity is cleared before and after the teleport and fall distance reset, so the player
     * keeps no momentum and takes no fall damage from the move.
     */
    private void teleportTo(Player player, Location location) {
        player.setVelocity(new Vector());
        player.setFallDistance(0f);
        player.teleport(location);
        player.setVelocity(new Vector());
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns null when no player was chosen or the chosen player is offline.
     */
    private Player getStreamerPlayer() {
        if (streamerId == null) return null;
        Player player = Bukkit.getPlayer(streamerId);
        return player != null && player.isOnline() ? player : null;
    }

    private boolean isStreamer(Player player) {
        return player != null && streamerId != null && streamerId.equals(player.getUniqueId());
    }

    /**
     * Prefers the session's chosen player if online; otherwise the online player nearest the
     * anchor in the arena world, else any online player, else null.
     */
    private UUID pickStreamer() {
        UUID session = plugin.getGameManager().getSessionStreamerId();
        if (session != null) {
            Player selected = Bukkit.getPlayer(session);
            if (selected != null && selected.isOnline()) return session;
        }
        if (Bukkit.getOnlinePlayers().isEmpty()) return null;
        Player best = null;
        double distance = Double.MAX_VALUE;
        Location at = new Location(world, anchor.centerX() + 0.5, anchor.floorY() + 1.0, anchor.centerZ() + 0.5);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getWorld().equals(world)) continue;
            double candidate = player.getLocation().distanceSquared(at);
            if (best == null || candidate < distance) {
                best = player;
                distance = candidate;
            }
        }
        if (best == null) best = Bukkit.getOnlinePlayers().iterator().next();
        return best.getUniqueId();
    }

    /**
     * The world comes from the arena setting, then the spawn setting, then the first loaded world;
     * coordinates fall back from arena to spawn to the world spawn.
     */
    private ArenaAnchor resolveAnchor() {
        String worldName = plugin.getConfig().getString("setup.arena.world", "");
        if (worldName.isBlank()) worldName = plugin.getConfig().getString("setup.spawn.world", "");
        World anchorWorld = worldName.isBlank() ? null : Bukkit.getWorld(worldName);
        if (anchorWorld == null && !Bukkit.getWorlds().isEmpty()) anchorWorld = Bukkit.getWorlds().getFirst();
        if (anchorWorld == null) return null;
        int defaultX = anchorWorld.getSpawnLocation().getBlockX();
        int defaultZ = anchorWorld.getSpawnLocation().getBlockZ();
        // The floor is one block below the spawn height: with no config and spawn y 65 the floor
        // is 64.
        int defaultFloor = anchorWorld.getSpawnLocation().getBlockY() - 1;
        int x = plugin.getConfig().getInt("setup.arena.center.x", plugin.getConfig().getInt("setup.spawn.x", defaultX));
        int z = plugin.getConfig().getInt("setup.arena.center.z", plugin.getConfig().getInt("setup.spawn.z", defaultZ));
        int floor = plugin.getConfig().getInt("setup.arena.floor-y",
                plugin.getConfig().getInt("setup.spawn.y", defaultFloor + 1) - 1);
        return new ArenaAnchor(anchorWorld, x, z, floor);
    }

    /**
     * Gift actions named in the config tiers by their hyphenated keys.
     */
    enum Action {
        MINI_SWAP("mini-swap"),
        FLOOR_LOCK("floor-lock"),
        BIG_SWAP("big-swap"),
        CHECKPOINT_BACK("checkpoint-back"),
        MEGA_SWAP("mega-swap");

        private final String key;

        Action(String key) {
            this.key = key;
        }

        static Action fromKey(String raw) {
            if (raw == null) return null;
            // Trims, lower-cases and turns underscores and spaces into hyphens, so Big_Swap
            // matches big-swap; unknown names give null.
            String key = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
            for (Action action : values()) {
                if (action.key.equals(key)) return action;
            }
            return null;
        }
    }

    private record Gift(Action action, String user, int coins) {}

    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY) {}

    /**
     * Chunk coordinates, not block coordinates.
     */
    private record ChunkKey(int x, int z) {}

    /**
     * Block coordinates used as the key for saved original states.
     */
    private record BlockKey(int x, int y, int z) {
        static BlockKey of(Block block) {
            return new BlockKey(block.getX(), block.getY(), block.getZ());
        }

        Block block(World world) {
            return world.getBlockAt(x, y, z);
        }
    }
}
