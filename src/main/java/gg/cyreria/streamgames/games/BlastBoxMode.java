package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class BlastBoxMode extends GameMode implements Listener {
    /**
     * Half-widths are measured from the centre column: 5 gives an 11x11 footprint with walls at
     * offsets of plus or minus 5, and the playable interior starts at 9x9 before shrinking to 7x7
     * and then 5x5.
     */
    private static final int OUTER_HALF = 5;
    private static final int INITIAL_PLAY_HALF = 4;
    private static final int SHRINKED_PLAY_HALF = 3;
    private static final int FINAL_PLAY_HALF = 2;
    /**
     * Number of air layers above the bedrock floor; the glass roof sits at floorY +
     * INTERIOR_HEIGHT + 1.
     */
    private static final int INTERIOR_HEIGHT = 5;
    private static final int DEFAULT_ROUND_SECONDS = 300;
    /**
     * 160 ticks is 8 seconds at 20 ticks per second.
     */
    private static final int STANDARD_FUSE_TICKS = 160;
    /**
     * Every fuse and spawn counter advances by this amount per loop run, and because 20 is a
     * multiple of 10, the whole-second check in the loop is true on every second run.
     */
    private static final long LOOP_TICKS = 10L;
    /**
     * With 10 added per run, the accumulator spawns on runs 2, 3, 4 and 5 (leftovers 7.5, 5, 2.5,
     * 0), so 4 TNT per 50 ticks.
     */
    private static final double FINAL_MINUTE_SPAWN_INTERVAL_TICKS = 12.5D;
    /**
     * A radius of 1 excludes the 3x3 group of columns centred on the chosen player's block from
     * random spawning.
     */
    private static final int STREAMER_SAFE_SPAWN_RADIUS = 1;

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();

    /**
     * Live TNT keyed by block position; insertion order keeps tickFuses and the tie order in
     * removeOldestTnt in placement order.
     */
    private final Map<BlockKey, TntFuse> tntFuses = new LinkedHashMap<>();
    /**
     * Block data each position had before its first setTrackedType call this round; restoreTerrain
     * writes these back.
     */
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    /**
     * Tile entity states captured with originalBlocks, for positions whose first-seen block had
     * one.
     */
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
    /**
     * UUIDs of primed TNT entities spawned by primeFuse, removed again on stop.
     */
    private final List<UUID> spawnedEntities = new ArrayList<>();

    private boolean running;
    /**
     * Stays null until finishRound sets "win" or "fail"; finishRound and stop both use it to act
     * once per round.
     */
    private String completedState;

    private int centerX;
    private int centerZ;
    private int floorY;
    private int currentPlayHalf;

    private int roundSeconds;
    private int remainingSeconds;
    private int totalDefused;
    private int detonationCount;
    private int defuseStreak;
    /**
     * Ticks carried over between loop runs so that intervals such as 12.5 ticks are kept on
     * average.
     */
    private double spawnAccumulator;
    /**
     * Counted by loop increments from the start of the round, not read from the server clock.
     */
    private long elapsedTicks;
    /**
     * Fuses do not count down while elapsedTicks is below this value.
     */
    private long fuseFrozenUntilTick;

    /**
     * Wall-clock milliseconds of the last defuse; 0 means no defuse yet this round.
     */
    private long lastDefuseMs;

    /**
     * Null means no player is chosen; isStreamer then adopts the first player it is asked about.
     */
    private UUID streamerId;
    private Location spawnLocation;
    private World world;

    private BukkitTask loopTask;

    public BlastBoxMode(StreamGamesPlugin plugin) {
        // Registers this mode under the id "blastbox" with GameMode.
        super("blastbox");
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    @Override
    public void start() {
        ArenaAnchor anchor = resolveAnchor();
        // A null anchor means no world could be found, so the mode never sets running and
        // registers nothing.
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("BlastBox could not resolve setup world/anchor.");
            return;
        }

        this.world = anchor.world();
        this.centerX = anchor.centerX();
        this.centerZ = anchor.centerZ();
        this.floorY = anchor.floorY();
        this.currentPlayHalf = INITIAL_PLAY_HALF;

        // Round length comes from config with a floor of 30 seconds; the default 300 is five
        // minutes.
        this.roundSeconds = Math.max(30, plugin.getConfig().getInt("game.blastbox.round-seconds", DEFAULT_ROUND_SECONDS));
        this.remainingSeconds = roundSeconds;
        this.totalDefused = 0;
        this.detonationCount = 0;
        this.defuseStreak = 0;
        this.spawnAccumulator = 0.0D;
        this.elapsedTicks = 0L;
        this.fuseFrozenUntilTick = 0L;
        this.lastDefuseMs = 0L;
        this.running = true;
        this.completedState = null;

        // Clearing the snapshot maps before building means the restore data reflects the world as
        // it is at this start.
        this.tntFuses.clear();
        this.originalBlocks.clear();
        this.originalStates.clear();
        this.spawnedEntities.clear();

        // Must follow the world and centre assignments, because setTrackedType does nothing while
        // world is null and places blocks relative to these fields.
        buildArenaTracked();

        // Without a configured spawn, the player stands on the centre of the floor, one block
        // above bedrock.
        this.spawnLocation = anchor.spawnLocation() == null
            ? new Location(world, centerX + 0.5D, floorY + 1.0D, centerZ + 0.5D, 0.0f, 0.0f)
            : anchor.spawnLocation();

        // pickStreamer returns null when nobody is online; the loop retries once per second.
        this.streamerId = pickStreamer(world, spawnLocation);
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamer(streamer);
        }

        // Listeners are registered only after the arena and player are set up, so handlers never
        // see half-initialised fields.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startLoop();
        overlayState.recordSystem("Blast Box started");
        plugin.refreshOverlayState();
    }

    @Override
    public void stop() {
        // Clearing running first makes the loop cancel itself and every handler ignore later
        // events during teardown.
        running = false;

        if (loopTask != null) {
            loopTask.cancel();
            loopTask = null;
        }

        HandlerList.unregisterAll(this);

        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            clearEffects(streamer);
        }

        // Live fuses are dropped without detonating; restoreTerrain then overwrites their blocks
        // with the recorded originals.
        tntFuses.clear();
        removeSpawnedEntities();
        // Players are moved out before the box blocks are restored to whatever stood there before.
        evacuatePlayersFromArena();
        restoreTerrain();

        // A non-null completedState means finishRound already recorded the outcome, so no second
        // message is logged.
        if (completedState == null) {
            overlayState.recordSystem("Blast Box stopped");
        }
        plugin.refreshOverlayState();
    }

    @Override
    public void handleEvent(GameEvent event) {
        // Every event is treated as a gift and routed by its coin value.
        if (!running || event == null) {
            return;
        }

        onGift(event.getCoins(), event.getUsername());
        plugin.refreshOverlayState();
    }

    private void onGift(int coins, String user) {
        // Tiers are checked from highest to lowest, so each gift triggers exactly one tier: 500
        // coins lands in the 499 tier, 4 coins in the 1 tier, and 0 or fewer does nothing.
        if (coins >= 999) {
            // 80 ticks is 4 seconds; new TNT is placed with an 80-tick fuse and every existing
            // fuse is cut to at most 80.
            int placed = fillAllEmpty(80);
            for (TntFuse fuse : tntFuses.values()) {
                fuse.remainingTicks = Math.min(fuse.remainingTicks, 80);
            }
            announceGift(user, "filled all empty spaces with TNT (" + placed + "), universal fuse 4s");
            return;
        }

        if (coins >= 499) {
            // Chooses between the two 499-tier effects with even odds.
            boolean buffBranch = random.nextBoolean();
            if (buffBranch) {
                // Viewer save gift: freeze all fuse countdowns.
                extendFuseFreezeTicks(100L);
                announceGift(user, "Viewer save! froze all TNT fuses (+5s)");
            } else {
                // TNT rain gift: fill half of the empty playable spaces.
                int placed = fillFractionOfEmpty(0.50D, STANDARD_FUSE_TICKS);
                announceGift(user, "TNT rain! spawned " + placed + " TNT blocks");
            }
            return;
        }

        if (coins >= 99) {
            int placed = spawnRandomTnt(5, STANDARD_FUSE_TICKS);
            // Igniting skips the fuse entirely, and primeFuse resets the defuse streak.
            boolean ignited = igniteOldestTnt();
            announceGift(user, ignited ? "spawned " + placed + " TNT + ignited oldest" : "spawned " + placed + " TNT");
            return;
        }

        if (coins >= 5) {
            // Gifts of 5 to 98 coins take away up to two of the oldest TNT and add 50 ticks of
            // freeze.
            int removed = removeOldestTnt(2);
            extendFuseFreezeTicks(50L);
            announceGift(user, "viewer assist! removed " + removed + " TNT + froze fuses (+2.5s)");
            return;
        }

        if (coins >= 1) {
            int placed = spawnRandomTnt(1, STANDARD_FUSE_TICKS);
            announceGift(user, "spawned " + placed + " TNT");
        }
    }

    /**
     * Freezes stack from whichever is later, now or the current freeze end: at tick 200 with a
     * freeze until 250, adding 100 gives 350, while at tick 300 it gives 400.
     */
    private void extendFuseFreezeTicks(long addTicks) {
        long safeAddTicks = Math.max(1L, addTicks);
        long base = Math.max(elapsedTicks, fuseFrozenUntilTick);
        // If the sum would overflow, the end is clamped to Long.MAX_VALUE, which keeps fuses
        // frozen for the rest of the round.
        if (Long.MAX_VALUE - base < safeAddTicks) {
            fuseFrozenUntilTick = Long.MAX_VALUE;
            return;
        }
        fuseFrozenUntilTick = base + safeAddTicks;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public Map<String, Object> getState() {
        // Insertion-ordered map of values the overlay shows; all timers are read from the loop's
        // counters.
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("timer", formatDuration(remainingSeconds));
        state.put("timerSeconds", remainingSeconds);
        state.put("timerDirection", "down");
        state.put("tntCount", tntFuses.size());
        state.put("defuseStreak", defuseStreak);
        state.put("totalDefused", totalDefused);
        // Converts the half-width to a side length, for example 4 gives 9.
        state.put("boxSize", currentPlayHalf * 2 + 1);
        state.put("detonationCount", detonationCount);
        // True while the freeze window from extendFuseFreezeTicks is still open.
        state.put("fusesFrozen", elapsedTicks < fuseFrozenUntilTick);
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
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
        if (!isInsideOuterBox(block.getX(), block.getY(), block.getZ())) {
            return;
        }

        // The key includes the world name so it equals the keys placeTnt stores; lookup is by
        // position, so breaking a fuse while it shows a redstone block also counts.
        BlockKey key = new BlockKey(world.getName(), block.getX(), block.getY(), block.getZ());
        TntFuse fuse = tntFuses.get(key);
        if (fuse == null) {
            event.setCancelled(true);
            return;
        }

        // isStreamer may adopt the breaking player when no one is chosen yet.
        if (!isStreamer(event.getPlayer())) {
            event.setCancelled(true);
            return;
        }

        // The block is cleared through setTrackedType so the pre-game data recorded for that
        // position stays untouched.
        event.setDropItems(false);
        tntFuses.remove(key);
        setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
        totalDefused++;

        long nowMs = System.currentTimeMillis();
        // Each defuse within 2000 ms of the previous one extends the streak: defuses at 0 s, 1.5 s
        // and 3.2 s give 1, 2, 3, while a 2.5 s gap resets it to 1.
        if (lastDefuseMs > 0L && nowMs - lastDefuseMs <= 2000L) {
            defuseStreak++;
        } else {
            defuseStreak = 1;
        }
        lastDefuseMs = nowMs;

        // From the fifth chained defuse on, every further defuse reapplies Resistance II
        // (amplifier 1) for 60 ticks, which is three seconds.
        if (defuseStreak >= 5) {
            event.getPlayer().addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60, 1, false, true, true));
            overlayState.recordSystem("Blast Box: Defuse streak shield activated");
            event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.ITEM_TOTEM_USE, 0.7f, 1.3f);
        } else {
            event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.BLOCK_STONE_BUTTON_CLICK_ON, 0.7f, 1.15f);
        }

        plugin.refreshOverlayState();
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        // Only explosions of primed TNT in the arena world are handled.
        if (world == null) {
            return;
        }
        if (!event.getLocation().getWorld().equals(world)) {
            return;
        }
        if (!(event.getEntity() instanceof TNTPrimed)) {
            return;
        }

        // Emptying the block list stops any terrain damage, even after the round has ended, so
        // leftover primed TNT cannot break the box.
        event.blockList().clear();
        if (!running) {
            return;
        }
        Location blast = event.getLocation();
        List<BlockKey> chained = new ArrayList<>();

        // A squared distance of 20 is a radius of about 4.47 blocks between the blast and each TNT
        // block centre: offsets of 4 and 1 give 17 and chain, 4 and 2 give 20 and chain, 5 gives
        // 25 and does not.
        for (BlockKey key : tntFuses.keySet()) {
            double dx = (key.x() + 0.5D) - blast.getX();
            double dy = (key.y() + 0.5D) - blast.getY();
            double dz = (key.z() + 0.5D) - blast.getZ();
            if ((dx * dx) + (dy * dy) + (dz * dz) <= 20.0D) {
                chained.add(key);
            }
        }

        // Keys are gathered first and removed afterwards, because removing while iterating keySet
        // would throw; chained blocks become air and count as detonations without spawning new
        // entities.
        for (BlockKey key : chained) {
            if (tntFuses.remove(key) == null) {
                continue;
            }
            setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
            detonationCount++;
        }

        // Any arena explosion resets the defuse streak.
        defuseStreak = 0;
        plugin.refreshOverlayState();
    }

    @EventHandler
    public void onStreamerDeath(PlayerDeathEvent event) {
        if (!running) {
            return;
        }
        // isStreamer may adopt the dying player if no one is chosen yet.
        if (!isStreamer(event.getEntity())) {
            return;
        }

        // Drops and experience are cleared so the box does not fill with loose items.
        event.getDrops().clear();
        event.setDroppedExp(0);
        finishRound(false, "streamer was blown up");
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
        if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
            event.getPlayer().teleport(spawnLocation);
            return;
        }

        if (!isInsideCurrentPlayable(to.getBlockX(), to.getBlockY(), to.getBlockZ())) {
            event.getPlayer().teleport(spawnLocation);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (streamerId == null) {
            return;
        }

        if (streamerId.equals(event.getPlayer().getUniqueId())) {
            clearEffects(event.getPlayer());
            streamerId = null;
        }
    }

        /**
         * Writes the same box shape as buildArenaTracked straight to the given world with physics
         * off, but records nothing for restoreTerrain and does not need an instance.
         */
        public static void buildArena(World world, int centerX, int floorY, int centerZ) {
                for (int x = centerX - OUTER_HALF; x <= centerX + OUTER_HALF; x++) {
                        for (int z = centerZ - OUTER_HALF; z <= centerZ + OUTER_HALF; z++) {
                                world.getBlockAt(x, floorY, z).setType(Material.BEDROCK, false);

                                boolean wall = x == centerX - OUTER_HALF || x == centerX + OUTER_HALF
                                                || z == centerZ - OUTER_HALF || z == centerZ + OUTER_HALF;

                                for (int y = 1; y <= INTERIOR_HEIGHT; y++) {
                                        Material type = wall ? Material.GLASS : Material.AIR;
                                        world.getBlockAt(x, floorY + y, z).setType(type, false);
                                }

                                world.getBlockAt(x, floorY + INTERIOR_HEIGHT + 1, z).setType(Material.GLASS, false);
                        }
                }
        }

    /**
     * Covers the full 11x11 footprint: bedrock at floorY, glass in the edge columns and air inside
     * for five layers, then a glass roof across everything, each through setTrackedType so it can
     * be undone.
     */
    private void buildArenaTracked() {
        for (int x = centerX - OUTER_HALF; x <= centerX + OUTER_HALF; x++) {
            for (int z = centerZ - OUTER_HALF; z <= centerZ + OUTER_HALF; z++) {
                setTrackedType(x, floorY, z, Material.BEDROCK);

                boolean wall = x == centerX - OUTER_HALF || x == centerX + OUTER_HALF
                        || z == centerZ - OUTER_HALF || z == centerZ + OUTER_HALF;

                for (int y = 1; y <= INTERIOR_HEIGHT; y++) {
                    Material type = wall ? Material.GLASS : Material.AIR;
                    setTrackedType(x, floorY + y, z, type);
                }

                setTrackedType(x, floorY + INTERIOR_HEIGHT + 1, z, Material.GLASS);
            }
        }
    }

    private void startLoop() {
        // The first run comes 10 ticks after start and then every 10 ticks, on the server thread.
        loopTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Cancels the task when the round has ended, since finishRound only clears
                // running.
                if (!running) {
                    cancel();
                    loopTask = null;
                    return;
                }

                // Incremented before any work, so the first run sees 10 ticks and the second sees
                // a full second.
                elapsedTicks += LOOP_TICKS;

                updateDifficulty();
                spawnFromProgression();
                tickFuses();

                // Remaining time is derived from elapsed ticks rather than counted down: 2400
                // ticks with a 300-second round gives 180.
                if (elapsedTicks % 20L == 0L) {
                    remainingSeconds = Math.max(0, roundSeconds - (int) (elapsedTicks / 20L));

                    Player streamer = getStreamerPlayer();
                    // If the chosen player is gone, another is picked and prepared, teleporting
                    // them to the spawn point.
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

                    if (remainingSeconds <= 0) {
                        // Returns without the refresh below because finishRound already refreshes
                        // the overlay.
                        finishRound(true, "survived full timer");
                        return;
                    }
                }

                plugin.refreshOverlayState();
            }
        }.runTaskTimer(plugin, LOOP_TICKS, LOOP_TICKS);
    }

    private void updateDifficulty() {
        // Each shrink is guarded by the current half-width, so it happens once; if both thresholds
        // are passed at once, both shrinks run in order.
        int elapsedSeconds = (int) (elapsedTicks / 20L);

        if (elapsedSeconds >= 120 && currentPlayHalf > SHRINKED_PLAY_HALF) {
            shrinkPlayableBox(SHRINKED_PLAY_HALF);
        }
        if (elapsedSeconds >= 240 && currentPlayHalf > FINAL_PLAY_HALF) {
            shrinkPlayableBox(FINAL_PLAY_HALF);
        }
    }

    private void spawnFromProgression() {
        // Interval and fuse length are read each run, so a new phase takes effect on the next
        // spawn.
        double interval = spawnIntervalTicksForElapsed();
        int fuseTicks = fuseTicksForElapsed();

        spawnAccumulator += LOOP_TICKS;
        // The loop drains every whole interval accumulated, so intervals below 10 ticks would
        // spawn several TNT per run.
        while (spawnAccumulator >= interval) {
            spawnAccumulator -= interval;
            spawnRandomTnt(1, fuseTicks);
        }
    }

    private double spawnIntervalTicksForElapsed() {
        // Spawn gaps by elapsed time: under 60 s 60 ticks (3 s), then 40, 30 from 120 s, 20 from
        // 180 s and 12.5 from 240 s.
        int elapsedSeconds = (int) (elapsedTicks / 20L);
        if (elapsedSeconds >= 240) {
            return FINAL_MINUTE_SPAWN_INTERVAL_TICKS;
        }
        if (elapsedSeconds >= 180) {
            return 20.0D;
        }
        if (elapsedSeconds >= 120) {
            return 30.0D;
        }
        if (elapsedSeconds >= 60) {
            return 40.0D;
        }
        return 60.0D;
    }

    private int fuseTicksForElapsed() {
        // Spawned fuses last 160 ticks (8 s) under 120 s, then 140, 120 from 180 s and 100 (5 s)
        // from 240 s.
        int elapsedSeconds = (int) (elapsedTicks / 20L);
        if (elapsedSeconds >= 240) {
            return 100;
        }
        if (elapsedSeconds >= 180) {
            return 120;
        }
        if (elapsedSeconds >= 120) {
            return 140;
        }
        return STANDARD_FUSE_TICKS;
    }

    private void tickFuses() {
        if (tntFuses.isEmpty()) {
            return;
        }

        List<BlockKey> detonate = new ArrayList<>();
        // While frozen, counts hold but the block colours are still refreshed.
        boolean frozen = elapsedTicks < fuseFrozenUntilTick;

        for (Map.Entry<BlockKey, TntFuse> entry : tntFuses.entrySet()) {
            BlockKey key = entry.getKey();
            TntFuse fuse = entry.getValue();

            if (!frozen) {
                fuse.remainingTicks -= LOOP_TICKS;
            }

            // A fuse reaching zero is collected rather than primed here, because primeFuse removes
            // from the map being iterated.
            if (fuse.remainingTicks <= 0) {
                detonate.add(key);
                continue;
            }

            // In the last 60 ticks the block flashes each run by parity of remainingTicks / 10: 60
            // red, 50 TNT, 40 red, 30 TNT, 20 red, 10 TNT; setTrackedType keeps the first recorded
            // original, so the swaps never affect restore.
            if (fuse.remainingTicks <= 60) {
                boolean showRed = ((fuse.remainingTicks / LOOP_TICKS) % 2) == 0;
                setTrackedType(key.x(), key.y(), key.z(), showRed ? Material.REDSTONE_BLOCK : Material.TNT);
            } else {
                setTrackedType(key.x(), key.y(), key.z(), Material.TNT);
            }
        }

        for (BlockKey key : detonate) {
            primeFuse(key);
        }
    }

    /**
     * Rescans the empty positions before each placement so earlier placements are excluded; stops
     * early when none remain and returns how many were placed.
     */
    private int spawnRandomTnt(int amount, int fuseTicks) {
        int spawned = 0;
        for (int i = 0; i < amount; i++) {
            List<BlockKey> empties = emptyPlayableBlocks();
            if (empties.isEmpty()) {
                break;
            }
            BlockKey key = empties.get(random.nextInt(empties.size()));
            if (placeTnt(key, fuseTicks)) {
                spawned++;
            }
        }
        return spawned;
    }

    /**
     * Places one TNT at a random empty position, then tries its six face neighbours in fixed
     * order, skipping those outside the interior or not air, and tops up the count with random
     * placements until one fails to place.
     */
    private int spawnClusterTnt(int amount, int fuseTicks) {
        List<BlockKey> empties = emptyPlayableBlocks();
        if (empties.isEmpty()) {
            return 0;
        }

        BlockKey base = empties.get(random.nextInt(empties.size()));
        int spawned = 0;
        if (placeTnt(base, fuseTicks)) {
            spawned++;
        }

        int[][] offsets = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}};
        for (int i = 0; i < offsets.length && spawned < amount; i++) {
            int[] offset = offsets[i];
            BlockKey candidate = new BlockKey(base.worldName(), base.x() + offset[0], base.y() + offset[1], base.z() + offset[2]);
            if (!isInsideCurrentPlayable(candidate.x(), candidate.y(), candidate.z())) {
                continue;
            }
            if (!world.getBlockAt(candidate.x(), candidate.y(), candidate.z()).getType().isAir()) {
                continue;
            }
            if (placeTnt(candidate, fuseTicks)) {
                spawned++;
            }
        }

        while (spawned < amount) {
            int before = spawned;
            spawned += spawnRandomTnt(1, fuseTicks);
            if (spawned == before) {
                break;
            }
        }
        return spawned;
    }

    private int fillFractionOfEmpty(double fraction, int fuseTicks) {
        List<BlockKey> empties = emptyPlayableBlocks();
        if (empties.isEmpty()) {
            return 0;
        }

        // The fraction is clamped to 0..1 and the target rounds up: 37 empty positions at 0.5
        // gives 18.5, so 19 TNT.
        int target = (int) Math.ceil(empties.size() * Math.max(0.0D, Math.min(1.0D, fraction)));
        int placed = 0;
        while (placed < target && !empties.isEmpty()) {
            // Each pick is removed from the list, so no position is tried twice.
            BlockKey selected = empties.remove(random.nextInt(empties.size()));
            if (placeTnt(selected, fuseTicks)) {
                placed++;
            }
        }
        return placed;
    }

    private int fillAllEmpty(int fuseTicks) {
        int placed = 0;
        for (BlockKey key : emptyPlayableBlocks()) {
            if (placeTnt(key, fuseTicks)) {
                placed++;
            }
        }
        return placed;
    }

    /**
     * Placement fails outside the current interior, on a non-air block or on an already tracked
     * position; fuses shorter than 10 ticks are raised to 10.
     */
    private boolean placeTnt(BlockKey key, int fuseTicks) {
        if (key == null || !isInsideCurrentPlayable(key.x(), key.y(), key.z())) {
            return false;
        }

        Block block = world.getBlockAt(key.x(), key.y(), key.z());
        if (!block.getType().isAir()) {
            return false;
        }

        if (tntFuses.containsKey(key)) {
            return false;
        }

        setTrackedType(key.x(), key.y(), key.z(), Material.TNT);
        // createdAtTick records placement time for the oldest-first choices in igniteOldestTnt and
        // removeOldestTnt.
        tntFuses.put(key, new TntFuse(elapsedTicks, Math.max(10, fuseTicks)));
        return true;
    }

    private boolean igniteOldestTnt() {
        // Picks the fuse with the smallest createdAtTick; several TNT placed on the same loop run
        // share a value.
        BlockKey oldest = tntFuses.entrySet().stream()
            .min(Comparator.comparingLong(entry -> entry.getValue().createdAtTick))
            .map(Map.Entry::getKey)
            .orElse(null);
        if (oldest == null) {
            return false;
        }
        primeFuse(oldest);
        return true;
    }

    private void primeFuse(BlockKey key) {
        // A missing key returns early, so a position already defused or chained is never primed
        // twice.
        TntFuse removed = tntFuses.remove(key);
        if (removed == null) {
            return;
        }

        setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
        Location at = new Location(world, key.x() + 0.5D, key.y() + 0.5D, key.z() + 0.5D);
        // A zero fuse makes the entity explode on its next update, which then runs onEntityExplode
        // for chaining.
        TNTPrimed primed = world.spawn(at, TNTPrimed.class);
        primed.setFuseTicks(0);
        spawnedEntities.add(primed.getUniqueId());
        detonationCount++;
        defuseStreak = 0;
    }

    /**
     * Scans the initial 9x9 interior and turns every position outside the new half-width into
     * glass, dropping any fuse there without a detonation; going from 4 to 3 converts 81 minus 49
     * = 32 columns of 5 layers, 160 blocks.
     */
    private void shrinkPlayableBox(int newHalf) {
        if (newHalf >= currentPlayHalf) {
            return;
        }

        currentPlayHalf = newHalf;

        List<BlockKey> outside = new ArrayList<>();
        for (int x = centerX - INITIAL_PLAY_HALF; x <= centerX + INITIAL_PLAY_HALF; x++) {
            for (int z = centerZ - INITIAL_PLAY_HALF; z <= centerZ + INITIAL_PLAY_HALF; z++) {
                for (int y = floorY + 1; y <= floorY + INTERIOR_HEIGHT; y++) {
                    if (!isInsideCurrentPlayable(x, y, z)) {
                        outside.add(new BlockKey(world.getName(), x, y, z));
                    }
                }
            }
        }

        for (BlockKey key : outside) {
            tntFuses.remove(key);
            setTrackedType(key.x(), key.y(), key.z(), Material.GLASS);
        }

        // A player left outside the smaller area is moved to the centre of the floor rather than
        // to spawnLocation.
        Player streamer = getStreamerPlayer();
        if (streamer != null && !isInsideCurrentPlayable(streamer.getLocation().getBlockX(), streamer.getLocation().getBlockY(), streamer.getLocation().getBlockZ())) {
            streamer.teleport(new Location(world, centerX + 0.5D, floorY + 1.0D, centerZ + 0.5D));
        }

                overlayState.recordSystem("Blast Box shrank to " + ((currentPlayHalf * 2) + 1) + "x" + ((currentPlayHalf * 2) + 1));
        sendTitleToPlayers(ChatColor.GOLD + "Blast Box", ChatColor.YELLOW + "Arena shrank to " + ((currentPlayHalf * 2) + 1) + "x" + ((currentPlayHalf * 2) + 1), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.2f);
    }

    private List<BlockKey> emptyPlayableBlocks() {
        // Lists air positions in the current interior, skipping whole columns within one block of
        // the chosen player; a player at column (centerX+1, centerZ) excludes x from centerX to
        // centerX+2 and z from centerZ-1 to centerZ+1.
        List<BlockKey> keys = new ArrayList<>();
        // Before start sets running, or after finishRound clears it, no columns are excluded.
        Location streamerLocation = running ? getStreamerLocationForSpawnSafety() : null;

        for (int x = centerX - currentPlayHalf; x <= centerX + currentPlayHalf; x++) {
            for (int z = centerZ - currentPlayHalf; z <= centerZ + currentPlayHalf; z++) {
                if (isInsideStreamerSafeSpawnZone(x, z, streamerLocation)) {
                    continue;
                }

                for (int y = floorY + 1; y <= floorY + INTERIOR_HEIGHT; y++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType().isAir()) {
                        keys.add(new BlockKey(world.getName(), x, y, z));
                    }
                }
            }
        }
        return keys;
    }

    /**
     * Sorts a copy by createdAtTick; the sort is stable, so ties keep placement order from the
     * map, and each removed block becomes air.
     */
    private int removeOldestTnt(int amount) {
        if (amount <= 0 || tntFuses.isEmpty()) {
            return 0;
        }

        List<Map.Entry<BlockKey, TntFuse>> sorted = new ArrayList<>(tntFuses.entrySet());
        sorted.sort(Comparator.comparingLong(entry -> entry.getValue().createdAtTick));

        int removed = 0;
        for (Map.Entry<BlockKey, TntFuse> entry : sorted) {
            if (removed >= amount) {
                break;
            }

            BlockKey key = entry.getKey();
            if (tntFuses.remove(key) == null) {
                continue;
            }

            setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
            removed++;
        }

        return removed;
    }

    /**
     * Returns null when the chosen player is offline or in another world, which turns off the
     * spawn exclusion.
     */
    private Location getStreamerLocationForSpawnSafety() {
        Player streamer = getStreamerPlayer();
        if (streamer == null || !streamer.isOnline() || streamer.getWorld() == null || world == null) {
            return null;
        }
        if (!streamer.getWorld().equals(world)) {
            return null;
        }
        return streamer.getLocation();
    }

    /**
     * A square check on block x and z, not a circular distance.
     */
    private boolean isInsideStreamerSafeSpawnZone(int x, int z, Location streamerLocation) {
        if (streamerLocation == null) {
            return false;
        }

        return Math.abs(x - streamerLocation.getBlockX()) <= STREAMER_SAFE_SPAWN_RADIUS
                && Math.abs(z - streamerLocation.getBlockZ()) <= STREAMER_SAFE_SPAWN_RADIUS;
    }

    /**
     * Includes the floor and roof layers as well as the walls.
     */
    private boolean isInsideOuterBox(int x, int y, int z) {
        return y >= floorY
                && y <= floorY + INTERIOR_HEIGHT + 1
                && x >= centerX - OUTER_HALF
                && x <= centerX + OUTER_HALF
                && z >= centerZ - OUTER_HALF
                && z <= centerZ + OUTER_HALF;
    }

    /**
     * Only the air layers between floor and roof, within the current half-width.
     */
    private boolean isInsideCurrentPlayable(int x, int y, int z) {
        return y >= floorY + 1
                && y <= floorY + INTERIOR_HEIGHT
                && x >= centerX - currentPlayHalf
                && x <= centerX + currentPlayHalf
                && z >= centerZ - currentPlayHalf
                && z <= centerZ + currentPlayHalf;
    }

    /**
     * Teleports, clears the inventory, fills food and saturation, removes the two effects
     * clearEffects handles and gives a named diamond pickaxe with Efficiency V and Unbreaking III.
     */
    private void prepareStreamer(Player player) {
        if (spawnLocation != null) {
            player.teleport(spawnLocation);
        }

        player.getInventory().clear();
        player.setFoodLevel(20);
        player.setSaturation(20.0f);
        clearEffects(player);

        ItemStack pickaxe = new ItemStack(Material.DIAMOND_PICKAXE, 1);
        ItemMeta meta = pickaxe.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + "Blast Defuser");
            pickaxe.setItemMeta(meta);
        }

        pickaxe.addUnsafeEnchantment(Enchantment.EFFICIENCY, 5);
        pickaxe.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
        player.getInventory().addItem(pickaxe);
    }

    private void clearEffects(Player player) {
        // Removes Resistance, which the defuse streak grants, and Absorption.
        player.removePotionEffect(PotionEffectType.ABSORPTION);
        player.removePotionEffect(PotionEffectType.RESISTANCE);
    }

    private void finishRound(boolean won, String reason) {
        // The first outcome wins: a death and a timer finish in the same tick record only one
        // result.
        if (completedState != null) {
            return;
        }

        running = false;
        completedState = won ? "win" : "fail";

        // removeArenaMobs is inherited from GameMode; the predicate limits it to entities inside
        // the outer box.
        int removedMobs = removeArenaMobs(world, location -> isInsideOuterBox(location.getBlockX(), location.getBlockY(), location.getBlockZ()));

        if (won) {
            Bukkit.broadcastMessage(ChatColor.GREEN + "[BlastBox] Survived the blast storm! Defused " + totalDefused + ".");
            overlayState.recordSystem("Blast Box won: " + reason);

            world.spawnParticle(Particle.FIREWORK, centerX + 0.5D, floorY + 2.0D, centerZ + 0.5D, 60, 1.0D, 0.8D, 1.0D, 0.02D);

            sendTitleToPlayers(ChatColor.GREEN + "Victory!", ChatColor.YELLOW + "Blast Box cleared", Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
        } else {
            Bukkit.broadcastMessage(ChatColor.RED + "[BlastBox] Failed: " + reason + ".");
            overlayState.recordSystem("Blast Box failed: " + reason);

            sendTitleToPlayers(ChatColor.RED + "Defeat", ChatColor.GRAY + defeatSubtitle(reason), Sound.ENTITY_WITHER_DEATH, 0.8f, 1.0f);
        }

        if (removedMobs > 0) {
            overlayState.recordSystem("Blast Box cleanup: removed " + removedMobs + " arena mobs");
        }

        plugin.refreshOverlayState();

        // Stopping is deferred to the next tick so stop does not run inside the event handler or
        // loop run that ended the round, and it only happens if this mode is still the active
        // game.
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

    private void announceGift(String user, String action) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[BlastBox] " + ChatColor.AQUA + user + ChatColor.GRAY + " -> " + ChatColor.WHITE + action);
        overlayState.recordSystem("Blast Box: " + user + " " + action);

        // The sound plays at the floor centre for players nearby.
        world.playSound(new Location(world, centerX + 0.5D, floorY + 1.0D, centerZ + 0.5D), Sound.BLOCK_NOTE_BLOCK_SNARE, 0.6f, 0.9f);
    }

    private String defeatSubtitle(String reason) {
        // Matches the reason string onStreamerDeath passes to finishRound.
        if ("streamer was blown up".equalsIgnoreCase(reason)) {
            return "Explosion slipped through";
        }
        return "Defusal line broken";
    }

    private void sendTitleToPlayers(String title, String subtitle, Sound sound, float volume, float pitch) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Titles fade in over 5 ticks and out over 10; outcomeTitleStayTicks is inherited from
            // GameMode and is given 35 as a default.
            player.sendTitle(title, subtitle, 5, outcomeTitleStayTicks(title, 35), 10);
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    private void removeSpawnedEntities() {
        for (UUID uuid : spawnedEntities) {
            // TNT that has already exploded is either gone or no longer valid, so only leftovers
            // are removed.
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        spawnedEntities.clear();
    }

    private void restoreTerrain() {
        // Each world is looked up by name per key; positions in worlds that are no longer loaded
        // are skipped.
        for (Map.Entry<BlockKey, BlockData> entry : originalBlocks.entrySet()) {
            BlockKey key = entry.getKey();
            World blockWorld = Bukkit.getWorld(key.worldName());
            if (blockWorld == null) {
                continue;
            }
            // Block data is written with physics off, then any saved tile state is forced back in,
            // also without physics.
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
     * Only players in the arena world standing inside the outer box are moved, and their fall
     * distance is reset.
     */
    private void evacuatePlayersFromArena() {
        if (world == null) {
            return;
        }

        Location safe = resolveSafeExitLocation();
        for (Player player : world.getPlayers()) {
            if (!isInsideOuterBox(player.getLocation().getBlockX(), player.getLocation().getBlockY(), player.getLocation().getBlockZ())) {
                continue;
            }
            player.teleport(safe);
            player.setFallDistance(0.0f);
        }
    }

    /**
     * Uses the world spawn unless it falls inside the box; otherwise it picks a point 4.5 blocks
     * past the +Z wall, facing back toward the box.
     */
    private Location resolveSafeExitLocation() {
        Location candidate = world.getSpawnLocation().clone();
        if (isInsideOuterBox(candidate.getBlockX(), candidate.getBlockY(), candidate.getBlockZ())) {
            candidate = new Location(world, centerX + 0.5D, floorY + 1.0D, centerZ + OUTER_HALF + 4.5D, 180.0f, 0.0f);
        }
        return ensureBreathableLocation(candidate);
    }

    /**
     * Centres on the block, raises Y to at least one above the highest block (highest 64 gives
     * 65), then climbs until feet and head are both air or the top limit is reached.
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

    /**
     * Returns null when no player is chosen or the chosen one is offline.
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
     * Has a side effect: with no chosen player, the given player is adopted and prepared, teleport
     * and inventory reset included.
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
     * Picks the player in the target world nearest the anchor by squared distance; with a null
     * anchor every distance is 0 and the first one found wins, and with nobody in that world the
     * first online player anywhere is used.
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

    /**
     * World comes from setup.arena.world, then setup.spawn.world, then the first loaded world;
     * centre comes from setup.arena.center, then setup.spawn, then the world spawn.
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
        // The floor is one below the spawn height unless floor-y is set: a spawn y of 65 gives a
        // floor at 64.
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y", plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);

        Location fallbackSpawn = new Location(anchorWorld, resolvedCenterX + 0.5D, resolvedFloorY + 1.0D, resolvedCenterZ + 0.5D, 0.0f, 0.0f);

        String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
        World configuredSpawnWorld = spawnWorldName.isBlank() ? null : Bukkit.getWorld(spawnWorldName);
        Location spawn = fallbackSpawn;
        // A configured spawn point is used only when its world exists and is the arena world and
        // setup.spawn.x is present; otherwise the centre fallback is used and a warning explains
        // why.
        if (!spawnWorldName.isBlank() && configuredSpawnWorld == null) {
            plugin.getLogger().warning("BlastBox setup.spawn.world '" + spawnWorldName
                + "' was not found; forcing spawn into arena world '" + anchorWorld.getName() + "'.");
        } else if (configuredSpawnWorld != null && !configuredSpawnWorld.equals(anchorWorld)) {
            plugin.getLogger().warning("BlastBox setup.spawn.world '" + spawnWorldName
                + "' differs from arena world '" + anchorWorld.getName() + "'; forcing spawn into arena world.");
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

    /**
     * Records the block's data and tile state only on the first touch this round, then writes the
     * new type with physics off, skipping blocks that already have it.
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
     * Negative values show as zero: 185 gives "03:05", and -3 gives "00:00".
     */
    private String formatDuration(long totalSeconds) {
        long minutes = Math.max(0L, totalSeconds) / 60L;
        long seconds = Math.max(0L, totalSeconds) % 60L;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * createdAtTick is fixed for age ordering, while remainingTicks is decremented by the loop and
     * capped by the 999 gift.
     */
    private static final class TntFuse {
        private final long createdAtTick;
        private int remainingTicks;

        private TntFuse(long createdAtTick, int remainingTicks) {
            this.createdAtTick = createdAtTick;
            this.remainingTicks = remainingTicks;
        }
    }

    /**
     * Equality covers the world name and all three coordinates, which is what the tracking maps
     * rely on.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }

    /**
     * Values resolveAnchor computes for start: world, floor centre, floor height and the player's
     * spawn point.
     */
    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {
    }
}
