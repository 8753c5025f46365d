/*
 * A minigame in which the streamer fills a bedrock box with diamond blocks while viewer gifts drop
 * primed TNT on it, raise a shield, or clear the box. start() reads config, finds dry ground,
 * snapshots and builds the box, saves and strips the streamer's state, registers the listeners and
 * starts a per-tick and a per-second task; stop() reverses each step and writes the snapshot back.
 * Gifts arrive through handleEvent and become TNT waves in a priority queue, which tick() drains
 * on a TNT clock that pauses while the shield or respawn grace holds drops back. tick() also
 * recounts diamonds and runs a win countdown that any recount short of full cancels. The listeners
 * allow only diamond building inside, protect the shell, and reduce explosions near the arena to
 * interior diamond blocks.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Both tasks are synchronous scheduler timers, so they and the listeners below read and write
 * these fields on the server's main thread.
 */
public class StreamerVsViewersMode extends GameMode implements Listener {
    public static final String MODE_ID = "streamer-vs-viewers";
    private static final String CONFIG = "game.streamer-vs-viewers.";
    /**
     * The spawn budget per tick is min(MAX_TNT_PER_TICK, MAX_LIVE_TNT - live count); with 58 TNT
     * alive it is 2, and at 60 or more nothing spawns and the waves wait.
     */
    private static final int MAX_TNT_PER_TICK = 4;
    private static final int MAX_LIVE_TNT = 60;
    /**
     * Extra air layers above the wall tops that are cleared and snapshotted, so the snapshot runs
     * from floorY - 1 to floorY + size + HEADROOM.
     */
    private static final int HEADROOM = 5;

    private final StreamGamesPlugin plugin;
    private final UUID streamerId;
    private final Random random = new Random();
    /**
     * Every block of the box cuboid as it was before building; its key set is also what inSnapshot
     * tests, and stop() writes it back.
     */
    private final Map<Cell, BlockData> originalBlocks = new LinkedHashMap<>();
    /**
     * Tile-entity states captured beside the block data, written back after the plain block data
     * during stop().
     */
    private final Map<Cell, BlockState> originalTiles = new HashMap<>();
    /**
     * Keyed by entity id so an explosion can be matched to TNT this mode spawned; its size also
     * limits the spawn budget.
     */
    private final Map<UUID, TNTPrimed> liveTnt = new HashMap<>();
    /**
     * Ordered by due TNT tick, then by enqueue order, so waves due on the same tick fire in the
     * order gifts arrived.
     */
    private final PriorityQueue<TntWave> waves = new PriorityQueue<>(Comparator.comparingLong((TntWave wave) -> wave.nextTick).thenComparingLong(wave -> wave.order));
    /**
     * Coin thresholds mapped to actions; resolveAction picks the highest threshold not above the
     * gift's coins.
     */
    private TreeMap<Integer, Action> tiers = defaultTiers();
    private World world;
    private int minX;
    private int minZ;
    private int floorY;
    private int size;
    private int countdownSeconds;
    private int shieldSeconds;
    private int respawnGraceSeconds;
    /**
     * -1 means no countdown is running; 0 or more is the seconds left.
     */
    private int countdownRemaining = -1;
    private int filled;
    private int wins;
    /**
     * tick counts main-task ticks since start; tntTick advances only while TNT is not held, so
     * wave delays freeze during shield and grace.
     */
    private long tick;
    private long tntTick;
    /**
     * shieldUntil and graceUntil are absolute values of tick, not durations.
     */
    private long shieldUntil;
    private long graceUntil;
    private long shieldDurationTicks;
    private long countdownStarted;
    private long nextWaveOrder;
    /**
     * Sum of the TNT still waiting in all waves, shown on the shield bar and in the overlay state.
     */
    private long queuedTnt;
    /**
     * Value of tick until which countdownNotice is reported by getState().
     */
    private long noticeUntil;
    private String countdownNotice = "";
    private String resetMode;
    private boolean running;
    private boolean fillDirty;
    private boolean respawning;
    private boolean respawnNoticePending;
    private Location returnLocation;
    /**
     * Snapshot of the streamer's own state; a null savedInventory means nothing is saved, which
     * second() uses to re-prepare a returning streamer.
     */
    private Player savedPlayer;
    private ItemStack[] savedInventory;
    private org.bukkit.GameMode savedGameMode;
    private int savedHeldSlot;
    private boolean savedInvulnerable;
    private boolean savedAllowFlight;
    private boolean savedFlying;
    private Collection<PotionEffect> savedEffects;
    private BukkitTask tickTask;
    private BukkitTask secondTask;
    private BossBar shieldBar;

    public StreamerVsViewersMode(StreamGamesPlugin plugin, UUID streamerId) {
        super(MODE_ID);
        this.plugin = plugin;
        this.streamerId = streamerId;
    }

    @Override
    public void start() {
        Player streamer = streamer();
        // Does nothing if already running or if the streamer is offline.
        if (running || streamer == null) return;

        // Clamped to 3..20; the interior holds size³ diamonds, so a configured 25 becomes 20 and
        // needs 8000 blocks.
        size = Math.max(3, Math.min(20, plugin.getConfig().getInt(CONFIG + "size", 10)));
        countdownSeconds = Math.max(1, plugin.getConfig().getInt(CONFIG + "countdown-seconds", 15));
        shieldSeconds = Math.max(1, Math.min(60, plugin.getConfig().getInt(CONFIG + "shield-seconds", 10)));
        respawnGraceSeconds = Math.max(0, Math.min(10, plugin.getConfig().getInt(CONFIG + "respawn-grace-seconds", 2)));
        // Any value other than "half" (case-insensitive) falls back to "full".
        resetMode = "half".equalsIgnoreCase(plugin.getConfig().getString(CONFIG + "reset-mode", "full")) ? "half" : "full";
        tiers = loadTiers();
        world = streamer.getWorld();
        returnLocation = streamer.getLocation().clone();
        // world must be set before this call, since the search reads it; on failure the method
        // returns before running is set, so nothing is built or registered.
        Location center = findDryGround(returnLocation);
        if (center == null) {
            streamer.sendMessage(ChatColor.RED + "No solid dry ground nearby with room for the box.");
            return;
        }

        // center sits one block above the found ground block, so floorY is that ground block and
        // the bedrock floor replaces it.
        floorY = center.getBlockY() - 1;
        // Centres the interior on the found column: with size 10 and center x 100, minX is 95 and
        // the interior spans 95..104.
        minX = center.getBlockX() - size / 2;
        minZ = center.getBlockZ() - size / 2;
        tick = 0;
        tntTick = 0;
        shieldUntil = 0;
        graceUntil = 0;
        wins = 0;
        filled = 0;
        countdownRemaining = -1;
        countdownNotice = "";
        noticeUntil = 0;
        respawning = false;
        respawnNoticePending = false;
        // Must be set before buildBox and prepareStreamer; the streamer is teleported into the
        // finished box, so buildBox has to run first.
        running = true;
        buildBox();
        prepareStreamer(streamer);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The per-tick task starts after one tick; the per-second task first runs after 20 ticks
        // and then every 20.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        secondTask = Bukkit.getScheduler().runTaskTimer(plugin, this::second, 20L, 20L);
        OverlayState.getInstance().recordSystem("Streamer vs Viewers started");
        plugin.refreshOverlayState();
    }

    @Override
    public void stop() {
        // Cleared first so a tick or second callback already queued returns at once.
        running = false;
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        if (secondTask != null) {
            secondTask.cancel();
            secondTask = null;
        }
        HandlerList.unregisterAll(this);
        if (shieldBar != null) {
            shieldBar.removeAll();
            shieldBar = null;
        }
        shieldUntil = 0;
        graceUntil = 0;
        shieldDurationTicks = 0;
        respawning = false;
        respawnNoticePending = false;
        waves.clear();
        queuedTnt = 0;
        // Removes TNT still in flight so nothing explodes after the arena is restored.
        liveTnt.values().forEach(Entity::remove);
        liveTnt.clear();

        // Players standing anywhere in the snapshot are first lifted just above its top layer so
        // the restored terrain does not bury them, then moved to ground found after restore.
        List<Player> evacuated = new ArrayList<>();
        if (world != null && !originalBlocks.isEmpty()) {
            for (Player player : world.getPlayers()) {
                if (inSnapshot(player.getLocation().getBlock())) {
                    evacuated.add(player);
                    player.teleport(new Location(world, minX + 0.5, floorY + size + HEADROOM + 1, minZ + 0.5));
                    player.setFallDistance(0f);
                }
            }
        }
        // Physics is off so neighbouring blocks don't react while the cuboid is written back piece
        // by piece.
        originalBlocks.forEach((cell, data) ->
                world.getBlockAt(cell.x(), cell.y(), cell.z()).setBlockData(data, false));
        // Forces each saved tile state back with its data, again without physics.
        originalTiles.values().forEach(state -> state.update(true, false));
        originalBlocks.clear();
        originalTiles.clear();
        for (Player player : evacuated) {
            Location fallback = findDryGround(player.getLocation());
            if (fallback != null && !player.isDead()) {
                player.teleport(fallback);
                player.setFallDistance(0f);
            }
        }

        // Items are given back even if the streamer is dead, but only a living streamer is
        // teleported back.
        restoreStreamer();
        Player streamer = streamer();
        if (streamer != null && !streamer.isDead() && returnLocation != null) {
            streamer.teleport(returnLocation);
            streamer.setFallDistance(0f);
        }
        countdownRemaining = -1;
        OverlayState.getInstance().recordSystem("Streamer vs Viewers stopped");
        plugin.refreshOverlayState();
    }

    private void buildBox() {
        // The cuboid is size + 2 wide on x and z and size + HEADROOM + 2 tall; size 10 gives 12 ×
        // 12 × 17 = 2448 snapshotted blocks.
        for (int x = minX - 1; x <= minX + size; x++) {
            for (int z = minZ - 1; z <= minZ + size; z++) {
                for (int y = floorY - 1; y <= floorY + size + HEADROOM; y++) {
                    Block block = world.getBlockAt(x, y, z);
                    Cell cell = Cell.of(block);
                    originalBlocks.put(cell, block.getBlockData().clone());
                    if (block.getState() instanceof TileState tile) originalTiles.put(cell, tile);
                    // The layer under the floor is snapshotted but left as it was.
                    if (y < floorY) continue;
                    // The floor layer is fully bedrock; the outer ring is bedrock only up to
                    // floorY + size; everything inside and above that is air.
                    boolean shell = y == floorY || y <= floorY + size && (x == minX - 1 || x == minX + size || z == minZ - 1 || z == minZ + size);
                    block.setType(shell ? Material.BEDROCK : Material.AIR, false);
                }
            }
        }
        // Makes the first tick count diamonds and settle the countdown state.
        fillDirty = true;
    }

    /**
     * Searches square rings of Chebyshev radius 0 to 32 around the start and returns the spot
     * above the first ground where the box plus headroom fits below the build limit.
     */
    private Location findDryGround(Location start) {
        int startY = start.getBlockY();
        for (int ring = 0; ring <= 32; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Skips the inside of the square so each ring checks only its perimeter
                    // columns.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    Block floor = groundBelow(start.getBlockX() + dx, startY + 2, start.getBlockZ() + dz);
                    // For example, ground at y 300 with size 10 needs 300 + 10 + 5 + 2 = 317 below
                    // a max height of 320.
                    if (floor != null && floor.getY() + size + HEADROOM + 2 < world.getMaxHeight()) {
                        return floor.getLocation().add(0.5, 1.0, 0.5);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans at most 40 blocks down from maxY, clamped at the world's minimum height.
     */
    private Block groundBelow(int x, int maxY, int z) {
        int minY = Math.max(world.getMinHeight(), maxY - 40);
        for (int y = maxY; y >= minY; y--) {
            Block block = world.getBlockAt(x, y, z);
            Material type = block.getType();
            // Any liquid or waterlogged block met on the way down rejects the whole column, even
            // above solid ground.
            if (block.isLiquid() || block.getBlockData() instanceof Waterlogged waterlogged && waterlogged.isWaterlogged()) return null;
            // Logs and leaves count as passable, so trees are looked through rather than built on.
            if (type.isSolid() && !Tag.LOGS.isTagged(type) && !Tag.LEAVES.isTagged(type)) {
                return block.getRelative(0, 1, 0).isLiquid() ? null : block;
            }
        }
        return null;
    }

    private void prepareStreamer(Player streamer) {
        savedPlayer = streamer;
        savedInventory = streamer.getInventory().getContents();
        // Each stack is cloned so the saved copy is unaffected by later changes to the streamer's
        // inventory.
        for (int i = 0; i < savedInventory.length; i++) if (savedInventory[i] != null) savedInventory[i] = savedInventory[i].clone();
        savedGameMode = streamer.getGameMode();
        savedHeldSlot = streamer.getInventory().getHeldItemSlot();
        savedInvulnerable = streamer.isInvulnerable();
        savedAllowFlight = streamer.getAllowFlight();
        savedFlying = streamer.isFlying();
        // A fixed copy of the effects, used both to strip them now and to re-add them in
        // restoreStreamer.
        savedEffects = List.copyOf(streamer.getActivePotionEffects());
        streamer.getInventory().clear();
        for (PotionEffect effect : savedEffects) streamer.removePotionEffect(effect.getType());
        streamer.setGameMode(org.bukkit.GameMode.SURVIVAL);
        streamer.setFlying(false);
        streamer.setAllowFlight(false);
        streamer.setInvulnerable(false);
        streamer.setFoodLevel(20);
        streamer.getInventory().setHeldItemSlot(0);
        // Slot 1 gets the pickaxe; slot 0 is filled with diamonds by topUp and selected above.
        streamer.getInventory().setItem(1, new ItemStack(Material.DIAMOND_PICKAXE));
        topUp(streamer);
        streamer.teleport(safeBoxSpawn());
        streamer.setFallDistance(0f);
    }

    private void restoreStreamer() {
        // Nothing is saved, so a second call after onQuit or a previous stop does nothing.
        if (savedPlayer == null || savedInventory == null) return;
        savedPlayer.getInventory().setContents(savedInventory);
        savedPlayer.getInventory().setHeldItemSlot(savedHeldSlot);
        savedPlayer.setGameMode(savedGameMode);
        savedPlayer.setInvulnerable(savedInvulnerable);
        savedPlayer.setAllowFlight(savedAllowFlight);
        // Flight is resumed only if it was also allowed before.
        savedPlayer.setFlying(savedAllowFlight && savedFlying);
        savedPlayer.addPotionEffects(savedEffects);
        // Clearing these lets second() re-prepare the streamer if they come back while the game
        // runs.
        savedPlayer = null;
        savedInventory = null;
    }

    private void topUp(Player streamer) {
        // Replaces slot 0 with a full stack each time; second() calls this every second, so the
        // diamond supply does not run out.
        streamer.getInventory().setItem(0, new ItemStack(Material.DIAMOND_BLOCK, 64));
        streamer.setFoodLevel(20);
    }

    /**
     * Climbs the centre column from the floor to the first air pair above a solid block, so the
     * streamer lands on top of any stacked diamonds.
     */
    private Location safeBoxSpawn() {
        int x = minX + size / 2;
        int z = minZ + size / 2;
        for (int y = floorY + 1; y <= floorY + size + 1; y++) {
            if (world.getBlockAt(x, y - 1, z).getType().isSolid()
                    && world.getBlockAt(x, y, z).getType().isAir()
                    && world.getBlockAt(x, y + 1, z).getType().isAir()) {
                return new Location(world, x + 0.5, y, z + 0.5);
            }
        }
        // Otherwise the spot is on top of the wall corner at (minX - 1, minZ - 1).
        return new Location(world, minX - 0.5, floorY + size + 1, minZ - 0.5);
    }

    /**
     * Respawn spot on top of the wall: the four wall midpoints first, then the four corners,
     * facing the box centre.
     */
    private Location rimBoxSpawn() {
        int cx = minX + size / 2;
        int cz = minZ + size / 2;
        int[][] candidates = {
                {cx, minZ - 1},
                {minX + size, cz},
                {cx, minZ + size},
                {minX - 1, cz},
                {minX - 1, minZ - 1},
                {minX + size, minZ - 1},
                {minX + size, minZ + size},
                {minX - 1, minZ + size}
        };
        int y = floorY + size + 1;
        for (int[] candidate : candidates) {
            int x = candidate[0];
            int z = candidate[1];
            if (world.getBlockAt(x, y - 1, z).getType().isSolid()
                    && world.getBlockAt(x, y, z).getType().isAir()
                    && world.getBlockAt(x, y + 1, z).getType().isAir()) {
                Location spawn = new Location(world, x + 0.5, y, z + 0.5);
                // A horizontal vector from the spawn to the interior centre, so the streamer faces
                // into the box.
                spawn.setDirection(new Vector(minX + size / 2.0 - spawn.getX(), 0, minZ + size / 2.0 - spawn.getZ()));
                return spawn;
            }
        }
        return safeBoxSpawn();
    }

    /**
     * Strictly less-than: the shield ends on the tick equal to shieldUntil.
     */
    private boolean shieldActive() {
        return tick < shieldUntil;
    }

    private boolean tntHeld() {
        return shieldActive() || tick < graceUntil;
    }

    /**
     * Ceiling division from ticks to seconds: 21 ticks left gives 2, and an expired or zero
     * deadline gives 0.
     */
    private int remainingSeconds(long until) {
        return (int) ((Math.max(0, until - tick) + 19) / 20);
    }

    private void raiseShield() {
        // Stacked shields extend the current one, capped at one minute from now.
        shieldUntil = Math.min(tick + 1200, Math.max(tick, shieldUntil) + shieldSeconds * 20L);
        // Progress is measured against the full remaining span, so the bar refills whenever the
        // shield is extended.
        shieldDurationTicks = shieldUntil - tick;
        if (shieldBar == null) shieldBar = Bukkit.createBossBar("", BarColor.BLUE, BarStyle.SOLID);
        // Only players online now are added; later joiners are added in onJoin.
        for (Player player : Bukkit.getOnlinePlayers()) {
            shieldBar.addPlayer(player);
            player.sendTitle(ChatColor.AQUA + "SHIELD UP!",
                    ChatColor.WHITE + "TNT held for " + remainingSeconds(shieldUntil) + "s", 0, 40, 10);
        }
        updateShieldBar();
    }

    private void updateShieldBar() {
        // Requires shieldBar to be set; callers check it first.
        shieldBar.setTitle("Shield " + remainingSeconds(shieldUntil) + "s - TNT queued: " + queuedTnt);
        shieldBar.setProgress(Math.max(0, Math.min(1, (double) (shieldUntil - tick) / shieldDurationTicks)));
    }

    /**
     * Called from tick() on the first tick after the shield expires; removing the bar is what
     * stops tick() calling it again.
     */
    private void lowerShield() {
        shieldBar.removeAll();
        shieldBar = null;
        shieldUntil = 0;
        shieldDurationTicks = 0;
        String detail = queuedTnt == 0 ? "No TNT queued"
                : queuedTnt + (tick < graceUntil ? " TNT queued until respawn grace ends" : " TNT incoming");
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(ChatColor.AQUA + "Shield down!", ChatColor.WHITE + detail, 0, 40, 10);
            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 1f, 1f);
        }
    }

    /**
     * Particles run along the outer edges of the wall tops, slightly above them; size 10 gives a
     * step of 2 and six particles per edge.
     */
    private void showShieldRim() {
        double minXEdge = minX - 0.5;
        double maxXEdge = minX + size + 0.5;
        double minZEdge = minZ - 0.5;
        double maxZEdge = minZ + size + 0.5;
        double y = floorY + size + 1.1;
        int step = Math.max(2, (size + 1) / 4);
        for (int offset = 0; offset <= size + 1; offset += step) {
            world.spawnParticle(Particle.END_ROD, minXEdge + offset, y, minZEdge, 1, 0, 0, 0, 0);
            world.spawnParticle(Particle.END_ROD, minXEdge + offset, y, maxZEdge, 1, 0, 0, 0, 0);
            world.spawnParticle(Particle.END_ROD, minXEdge, y, minZEdge + offset, 1, 0, 0, 0, 0);
            world.spawnParticle(Particle.END_ROD, maxXEdge, y, minZEdge + offset, 1, 0, 0, 0, 0);
        }
    }

    private void tick() {
        if (!running) return;
        // Incremented first so every deadline check in this call uses the current tick.
        tick++;
        Player streamer = streamer();
        // The respawn title waits until the streamer is alive and onRespawn has run, and is then
        // sent once.
        if (respawnNoticePending && streamer != null && !streamer.isDead() && !respawning) {
            respawnNoticePending = false;
            streamer.sendTitle(ChatColor.AQUA + "Respawned",
                    ChatColor.WHITE + String.valueOf(remainingSeconds(graceUntil)) + "s grace", 0, 40, 10);
            streamer.playSound(streamer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
        }

        // Drops TNT that has exploded or despawned so the live count frees up budget.
        liveTnt.values().removeIf(tnt -> !tnt.isValid() || tnt.isDead());
        if (shieldBar != null) {
            // The bar exists only while a shield is up, so this is where an expired shield is
            // lowered.
            if (!shieldActive()) lowerShield();
            else {
                updateShieldBar();
                if (tick % 5 == 0) showShieldRim();
            }
        }

        // TNT time only advances while nothing holds the drops back.
        if (!tntHeld()) {
            tntTick++;
            int budget = Math.min(MAX_TNT_PER_TICK, MAX_LIVE_TNT - liveTnt.size());
            // A wave drops one TNT per pop and is re-added with a new due tick; with interval 0 it
            // is due again at once, so a 5-TNT wave under a budget of 4 drops 4 now and 1 next
            // tick.
            while (budget > 0 && !waves.isEmpty() && waves.peek().nextTick <= tntTick) {
                TntWave wave = waves.remove();
                spawnTnt(wave.fuse);
                budget--;
                queuedTnt--;
                wave.remaining--;
                if (wave.remaining > 0) {
                    wave.nextTick = tntTick + wave.interval;
                    // Re-added only after nextTick changes, since the queue orders entries only
                    // when they are inserted.
                    waves.add(wave);
                }
            }
        }

        // True on each 20th tick after the countdown started, and never on the start tick itself.
        boolean countdownSecond = countdownRemaining >= 0 && tick > countdownStarted && (tick - countdownStarted) % 20 == 0;
        // Recounts when blocks changed, every 20 ticks, and on each countdown second, so a
        // countdown step never runs on a stale count.
        if (fillDirty || tick % 20 == 0 || countdownSecond) {
            filled = countDiamonds();
            fillDirty = false;
            // Any shortfall cancels; a full box with no countdown starts one from this tick.
            if (filled < totalCells()) cancelCountdown("box no longer full");
            else if (countdownRemaining < 0) {
                countdownStarted = tick;
                countdownRemaining = countdownSeconds;
                countdownNotice = "";
                showCountdown();
            }
        }
        if (countdownSecond && countdownRemaining >= 0) {
            // Derived from elapsed ticks rather than decremented: countdownSeconds 15 with 40
            // ticks elapsed gives 13.
            countdownRemaining = Math.max(0, countdownSeconds - (int) ((tick - countdownStarted) / 20));
            if (countdownRemaining == 0) winRound();
            else showCountdown();
        }
    }

    private void second() {
        if (!running) return;
        Player streamer = streamer();
        // Skipped while the streamer is dead or respawning, so nothing is put in a dead player's
        // inventory.
        if (streamer != null && !streamer.isDead() && !respawning) {
            // Re-strips and re-boxes a streamer whose state was restored by onQuit and who has
            // since come back online.
            if (savedInventory == null) prepareStreamer(streamer);
            topUp(streamer);
        }
        plugin.refreshOverlayState();
    }

    private void showCountdown() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(ChatColor.AQUA + String.valueOf(countdownRemaining),
                    ChatColor.YELLOW + "Keep the box full!", 0, 22, 0);
        }
    }

    private void cancelCountdown(String reason) {
        // No-op without a running countdown, so cancel reasons are broadcast only once.
        if (countdownRemaining < 0) return;
        countdownRemaining = -1;
        countdownNotice = "Countdown cancelled by " + reason;
        // The notice stays in the overlay state for 80 ticks, about four seconds.
        noticeUntil = tick + 80;
        Bukkit.broadcastMessage(ChatColor.RED + countdownNotice);
        OverlayState.getInstance().recordSystem(countdownNotice);
    }

    private void winRound() {
        wins++;
        countdownRemaining = -1;
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(ChatColor.GREEN + "Round won!", ChatColor.GOLD + "Wins: " + wins, 0, 50, 10);
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
        }
        world.spawnParticle(Particle.TOTEM_OF_UNDYING,
                new Location(world, minX + size / 2.0, floorY + size + 1, minZ + size / 2.0),
                100, size / 2.0, 1.0, size / 2.0, 0.2);
        // A full clear targets size³ blocks, which removes every diamond.
        clearDiamonds(false);
        Player streamer = streamer();
        if (streamer != null && !streamer.isDead()) {
            // The diamonds are gone, so the streamer is put back on the floor at the centre.
            streamer.teleport(safeBoxSpawn());
            streamer.setFallDistance(0f);
        }
        OverlayState.getInstance().recordSystem("Streamer vs Viewers: Round won! Wins: " + wins);
    }

    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) return;
        String username = event.getUsername();
        // Missing or blank names are shown as "A viewer".
        if (username == null || username.isBlank()) username = "A viewer";
        Action action = resolveAction(tiers, event.getCoins());
        String description = switch (action) {
            case TNT_1 -> {
                // Arguments are count, fuse ticks, interval in TNT ticks and start delay in TNT
                // ticks; 60 ticks is a three-second fuse.
                enqueue(1, 60, 0, 0);
                yield "dropped 1 TNT!";
            }
            case TNT_5 -> {
                enqueue(5, 60, 0, 0);
                yield "dropped 5 TNT!";
            }
            case TNT_RAIN -> {
                // One TNT every 2 TNT ticks, so 20 TNT fall over about 40 unheld ticks.
                enqueue(20, 90, 2, 0);
                yield "sent TNT rain! (20 TNT)";
            }
            case TNT_BURST -> {
                enqueue(10, 60, 0, 0);
                // The five follow-up TNT start 4 TNT ticks after the first ten and then drop one
                // every 4 ticks.
                enqueue(5, 60, 4, 4);
                yield "sent a TNT burst! (10 TNT + 5 follow-up)";
            }
            case SHIELD -> {
                raiseShield();
                yield "raised the shield! (" + remainingSeconds(shieldUntil) + "s remaining)";
            }
            case RESET -> {
                // Cancelled before clearing so the broadcast names the gift rather than "box no
                // longer full".
                cancelCountdown("reset gift from " + username);
                int removed = clearDiamonds("half".equals(resetMode));
                yield "reset the box! (" + resetMode + ", " + removed + " diamonds removed)";
            }
        };
        // Shield and reset act at once; TNT gifts are flagged as queued while drops are held.
        if (action != Action.SHIELD && action != Action.RESET && tntHeld()) {
            description += shieldActive() ? " (queued until the shield drops)" : " (queued until the respawn grace ends)";
        }
        if (shieldBar != null) updateShieldBar();
        Bukkit.broadcastMessage(ChatColor.GOLD + "[Streamer vs Viewers] " + ChatColor.AQUA + username
                + ChatColor.WHITE + " " + description);
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.playSound(player.getLocation(),
                    action == Action.SHIELD ? Sound.BLOCK_BEACON_ACTIVATE : Sound.ENTITY_TNT_PRIMED,
                    1f, 1f);
        }
        world.spawnParticle(Particle.FLAME,
                new Location(world, minX + size / 2.0, floorY + size + 1, minZ + size / 2.0),
                24, size / 3.0, 0.5, size / 3.0, 0.02);
        OverlayState.getInstance().recordSystem("Streamer vs Viewers: " + username + " " + description);
        plugin.refreshOverlayState();
    }

    private void enqueue(int count, int fuse, int interval, int delay) {
        // Due tick is measured on the TNT clock, so a delay does not run down while drops are
        // held.
        waves.add(new TntWave(count, fuse, interval, tntTick + delay, nextWaveOrder++));
        queuedTnt += count;
    }

    private void spawnTnt(int fuse) {
        // A random column of the interior, three blocks above its top layer.
        Location location = new Location(world,
                minX + 0.5 + random.nextInt(size),
                floorY + size + 3,
                minZ + 0.5 + random.nextInt(size));
        // Fuse, fire and velocity are set in the spawn callback, before the entity enters the
        // world.
        TNTPrimed tnt = world.spawn(location, TNTPrimed.class, entity -> {
            entity.setFuseTicks(fuse);
            entity.setIsIncendiary(false);
            entity.setVelocity(new Vector(0, -0.05, 0));
        });
        liveTnt.put(tnt.getUniqueId(), tnt);
    }

    private int clearDiamonds(boolean half) {
        // Half mode removes the rounded-up half of the current count, so 7 diamonds gives 4; full
        // mode targets every cell.
        int target = half ? (countDiamonds() + 1) / 2 : totalCells();
        int removed = 0;
        // Works from the top layer down, so a half reset strips the upper part of the stack first.
        for (int y = floorY + size; y > floorY && removed < target; y--) {
            for (int x = minX; x < minX + size && removed < target; x++) {
                for (int z = minZ; z < minZ + size && removed < target; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType() != Material.DIAMOND_BLOCK) continue;
                    block.setType(Material.AIR, false);
                    removed++;
                }
            }
        }
        filled = countDiamonds();
        // Forces the next tick to recheck the countdown against the new count.
        fillDirty = true;
        return removed;
    }

    /**
     * Scans all size³ interior cells; at size 20 that is 8000 lookups, done at least once per
     * second.
     */
    private int countDiamonds() {
        int count = 0;
        for (int x = minX; x < minX + size; x++) {
            for (int z = minZ; z < minZ + size; z++) {
                for (int y = floorY + 1; y <= floorY + size; y++) {
                    if (world.getBlockAt(x, y, z).getType() == Material.DIAMOND_BLOCK) count++;
                }
            }
        }
        return count;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!running) return;
        Block block = event.getBlockPlaced();
        // For every player, not only the streamer: shell and headroom cells take no blocks, and
        // the interior takes only diamond blocks.
        if ((inSnapshot(block) && !isInterior(block)) || (isInterior(block) && block.getType() != Material.DIAMOND_BLOCK)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (!running) return;
        // Interior breaks drop nothing, so the supplied diamonds can't be collected as items.
        if (isShell(event.getBlock())) event.setCancelled(true);
        else if (isInterior(event.getBlock())) event.setDropItems(false);
    }

    /**
     * MONITOR with ignoreCancelled sees only placements that survived the HIGHEST checks above, so
     * only real changes mark the count dirty.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlaced(BlockPlaceEvent event) {
        if (running && isInterior(event.getBlockPlaced())) fillDirty = true;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBroken(BlockBreakEvent event) {
        if (running && isInterior(event.getBlock())) fillDirty = true;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!running) return;
        // Removing the entry both tests ownership and stops tracking the exploded TNT.
        boolean ours = liveTnt.remove(event.getEntity().getUniqueId()) != null;
        // Other explosions are handled only when their origin or any affected block lies within 12
        // blocks of the box.
        if (!ours && !affectsArena(event.getLocation(), event.blockList())) return;
        if (shieldActive()) {
            // During a shield nothing is destroyed and nothing drops.
            event.blockList().clear();
            event.setYield(0);
            return;
        }
        // Only interior diamond blocks may be destroyed; the shell and the outside world are kept.
        event.blockList().removeIf(block -> !isInterior(block) || block.getType() != Material.DIAMOND_BLOCK);
        event.setYield(0);
        fillDirty = true;
        // Non-TNT blasts, such as a creeper, don't cancel here, but the dirty recount on the next
        // tick still cancels if the box is no longer full.
        if (ours || event.getEntity() instanceof TNTPrimed) cancelCountdown("TNT explosion");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!running || !affectsArena(event.getBlock().getLocation(), event.blockList())) return;
        if (shieldActive()) {
            event.blockList().clear();
            event.setYield(0);
            return;
        }
        event.blockList().removeIf(block -> !isInterior(block) || block.getType() != Material.DIAMOND_BLOCK);
        event.setYield(0);
        fillDirty = true;
    }

    private boolean affectsArena(Location location, List<Block> blocks) {
        return inProtectedArea(location.getBlock()) || blocks.stream().anyMatch(this::inProtectedArea);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // The streamer is immune to explosion damage only while TNT is held; other players and
        // other causes are untouched.
        if (!running || !(event.getEntity() instanceof Player player) || !isStreamer(player) || !tntHeld()) return;
        if (event.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                || event.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        // Liquid may not flow into, out of or within the snapshot cuboid.
        if (running && (inSnapshot(event.getBlock()) || inSnapshot(event.getToBlock()))) event.setCancelled(true);
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (!running || !isStreamer(event.getEntity())) return;
        // Keeping inventory and clearing drops stops the pickaxe and diamonds from spilling;
        // respawning pauses second()'s top-up.
        event.setKeepInventory(true);
        event.setKeepLevel(true);
        event.getDrops().clear();
        event.setDroppedExp(0);
        respawning = true;
        respawnNoticePending = false;
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (!running || !isStreamer(event.getPlayer())) return;
        // Respawn on the wall top so the streamer is not dropped into a half-cleared interior.
        event.setRespawnLocation(rimBoxSpawn());
        // With the default 2 seconds this holds TNT for 40 ticks after respawn.
        graceUntil = tick + respawnGraceSeconds * 20L;
        respawning = false;
        respawnNoticePending = true;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Gives late joiners the bar of the current shield.
        if (running && shieldActive() && shieldBar != null) shieldBar.addPlayer(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (!running || !isStreamer(event.getPlayer())) return;
        // The streamer leaves with their own items; second() re-prepares them if they return while
        // the game runs.
        restoreStreamer();
        respawning = false;
        respawnNoticePending = false;
    }

    /**
     * x and z in [min, min + size), y in (floorY, floorY + size]: exactly the size³ cells
     * countDiamonds scans.
     */
    private boolean isInterior(Block block) {
        return world != null && world.equals(block.getWorld())
                && block.getX() >= minX && block.getX() < minX + size
                && block.getZ() >= minZ && block.getZ() < minZ + size
                && block.getY() > floorY && block.getY() <= floorY + size;
    }

    /**
     * The floor, the walls and the untouched layer under the floor; headroom cells are in the
     * snapshot but excluded by the height test.
     */
    private boolean isShell(Block block) {
        return inSnapshot(block) && block.getY() <= floorY + size && !isInterior(block);
    }

    private boolean inSnapshot(Block block) {
        // Cell keys carry no world, so the world has to be compared separately.
        return world != null && world.equals(block.getWorld()) && originalBlocks.containsKey(Cell.of(block));
    }

    /**
     * The interior bounds widened by 12 blocks on every side, including above and below.
     */
    private boolean inProtectedArea(Block block) {
        return world != null && world.equals(block.getWorld())
                && block.getX() >= minX - 12 && block.getX() <= minX + size + 12
                && block.getZ() >= minZ - 12 && block.getZ() <= minZ + size + 12
                && block.getY() >= floorY - 12 && block.getY() <= floorY + size + 12;
    }

    private TreeMap<Integer, Action> loadTiers() {
        TreeMap<Integer, Action> loaded = new TreeMap<>();
        // Keys are coin thresholds and values are action names, for example "50: tnt-burst".
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(CONFIG + "tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Action action = Action.fromKey(section.getString(key));
                try {
                    int coins = Integer.parseInt(key.trim());
                    // Negative thresholds, unknown action names and non-numeric keys are logged
                    // and skipped.
                    if (coins >= 0 && action != null) loaded.put(coins, action);
                    else plugin.getLogger().warning("Streamer vs Viewers ignoring invalid tier '" + key + "'.");
                } catch (NumberFormatException ex) {
                    plugin.getLogger().warning("Streamer vs Viewers ignoring non-coin tier '" + key + "'.");
                }
            }
        }
        // If no valid tier remains, the defaults are used.
        return loaded.isEmpty() ? defaultTiers() : loaded;
    }

    private Player streamer() {
        // Null when the streamer is offline; callers check for this before using the player.
        return streamerId == null ? null : Bukkit.getPlayer(streamerId);
    }

    private boolean isStreamer(Player player) {
        return player.getUniqueId().equals(streamerId);
    }

    private int totalCells() {
        return size * size * size;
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
        // For example, 500 of 1000 cells filled gives 50.0.
        state.put("fillPercent", totalCells() == 0 ? 0.0 : 100.0 * filled / totalCells());
        state.put("filled", filled);
        state.put("total", totalCells());
        state.put("wins", wins);
        state.put("countdownRemaining", countdownRemaining);
        // The cancel reason is reported only until noticeUntil, then replaced by an empty string.
        state.put("countdownMessage", tick < noticeUntil ? countdownNotice : "");
        state.put("liveTnt", liveTnt.size());
        state.put("queuedTnt", queuedTnt);
        state.put("shieldSeconds", remainingSeconds(shieldUntil));
        state.put("graceSeconds", remainingSeconds(graceUntil));
        state.put("resetMode", resetMode);
        state.put("timer", "No timer");
        state.put("timerMode", "off");
        state.put("countdownTitleEnabled", false);
        state.put("topGifters", OverlayState.getInstance().snapshotTopGifters(5));
        state.put("recentEvents", OverlayState.getInstance().snapshotRecentEvents());
        return state;
    }

    enum Action {
        TNT_1,
        TNT_5,
        TNT_RAIN,
        TNT_BURST,
        SHIELD,
        RESET;

        static Action fromKey(String raw) {
            if (raw == null) return null;
            try {
                // Case-insensitive, with dashes and spaces read as underscores, so "tnt-rain" and
                // "TNT rain" both give TNT_RAIN.
                return valueOf(raw.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_'));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /**
     * TNT_BURST has no default tier and is reachable only through configured tiers.
     */
    static TreeMap<Integer, Action> defaultTiers() {
        TreeMap<Integer, Action> result = new TreeMap<>();
        result.put(1, Action.TNT_1);
        result.put(5, Action.TNT_5);
        result.put(99, Action.TNT_RAIN);
        result.put(499, Action.SHIELD);
        result.put(999, Action.RESET);
        return result;
    }

    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        if (tiers == null || tiers.isEmpty()) tiers = defaultTiers();
        // With the defaults, 250 coins gives TNT_RAIN, 1000 gives RESET, and 0 finds no floor
        // entry.
        var entry = tiers.floorEntry(coins);
        // Gifts below the lowest threshold use the lowest tier.
        if (entry == null) entry = tiers.firstEntry();
        return entry.getValue() == null ? Action.TNT_1 : entry.getValue();
    }

    /**
     * Block coordinates only, used as map keys through the record's value equality.
     */
    private record Cell(int x, int y, int z) {
        static Cell of(Block block) {
            return new Cell(block.getX(), block.getY(), block.getZ());
        }

    }

    /**
     * remaining and nextTick change while a wave is out of the queue; tick() removes it before
     * changing them and re-adds it afterwards.
     */
    private static final class TntWave {
        private int remaining;
        private final int fuse;
        private final int interval;
        private long nextTick;
        private final long order;

        private TntWave(int remaining, int fuse, int interval, long nextTick, long order) {
            this.remaining = remaining;
            this.fuse = fuse;
            this.interval = interval;
            this.nextTick = nextTick;
            this.order = order;
        }
    }
}
