/*
 * Runs one escort outing at a time on a course floating above the arena: start() reads config,
 * snapshots the streamer and world rules, registers the listeners and starts two timers, and
 * stop() undoes all of it. The per-tick task builds the course a slice at a time, then drains
 * queued gifts, draws effects and drives the bearer through the phase cycle APPROACH, CHOOSING, a
 * lane, REFUGE. The per-second task tidies entities, counts down fuel and the round timer, and
 * steers pursuers. Both tasks share the phase, the bearer's position and waypoints, fuel, and the
 * building, won and lost flags, which the gift and event handlers also change.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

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
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Lightable;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Escort mode. A lantern bearer walks a built course from refuge to refuge while the streamer picks the
 * sheltered or the ridge lane at each fork. Gifts map to coin tiers: cache reveal, oil flask, pursuer and
 * two guide lights. Gifts are applied right away on a live course, queued while the course is building or
 * the streamer is dead, and only announced while the streamer is offline. After victory or defeat a gift
 * of 999 coins or more starts a new outing. Progress is kept in lantern-expedition.yml.
 */
public final class WayfarersLanternMode extends GameMode implements Listener {

    public static final String MODE_ID = "lantern";
    /** Scoreboard tag on every entity this mode spawns. */
    private static final String TAG = "tti_lantern";
    /**
     * Extra tag carried only by the bearer's armor stand, on top of TAG.
     */
    private static final String BEARER_TAG = "tti_lantern_bearer";
    /**
     * Blocks along x from one refuge to the next: refuge k stands at x = k * 43 + 3, so the second
     * refuge reached is at x = 89. refillAmount also uses it as the walking distance of one leg.
     */
    private static final int LEG_SIZE = 43;
    /**
     * Appended to gift announcements once the outing is won or lost.
     */
    private static final String OVER = " (run over - 999 starts a new run)";
    /** Blocks placed per tick while the course is building. */
    private static final int BUILD_BUDGET = 1200;

    /**
     * The key is the value written under game.lantern.tiers in the config; the label is what
     * titles and chat show.
     */
    enum Action {
        REVEAL("reveal", "Cache reveal"),
        OIL("oil", "Oil flask +5 s"),
        PURSUER("pursuer", "Pursuer!"),
        GUIDE_12("guide-12", "Guide light +12 s"),
        GUIDE_24("guide-24", "Guide light +24 s");

        final String key;
        final String label;

        Action(String key, String label) {
            this.key = key;
            this.label = label;
        }

        /**
         * Matching ignores case, surrounding spaces, and underscores against hyphens, so
         * "GUIDE_12" and " guide-12 " both give GUIDE_12. A null or unknown key gives null, which
         * loadTiers logs as an invalid tier.
         */
        static Action fromKey(String key) {
            if (key == null) {
                return null;
            }
            for (Action action : values()) {
                if (action.key.equalsIgnoreCase(key.trim().replace('_', '-'))) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * A leg moves through APPROACH, CHOOSING, then SHELTERED or RIDGE, then REFUGE, and walking
     * restarts at APPROACH until the run is won.
     */
    private enum Phase {
        /** The bearer walks from the refuge to the fork. */
        APPROACH,
        /** Waiting at the fork; the sheltered lane is taken when the deadline passes. */
        CHOOSING,
        /**
         * Walking the sheltered route at full speed; reaching the refuge banks 30 m.
         */
        SHELTERED,
        /**
         * Walking the ridge route at walkSpeed times ridgeSpeedFactor; reaching the refuge banks
         * 60 m.
         */
        RIDGE,
        /** At a refuge: before the first leg, between legs and after the run ends. */
        REFUGE
    }

    /**
     * The coin count is kept beside the resolved action because gifts of 999 or more restart a
     * finished run and have their titles delayed.
     */
    private record Gift(Action action, String user, int coins) {
    }

    /**
     * A title to show once the tick counter reaches tick; tick() pops at most one per tick, in
     * queue order.
     */
    private record GiftTitle(long tick, String title, String subtitle) {
    }

    /**
     * Chunk coordinates, the block coordinates shifted right by four.
     */
    private record ChunkKey(int x, int z) {
    }

    private final StreamGamesPlugin plugin;
    private final OverlayState overlay = OverlayState.getInstance();
    private final File expeditionFile;

    /** Progress kept across outings. */
    private LanternExpedition expedition;

    /**
     * The world state of every course cell before this mode first wrote it, keyed by
     * course-relative cell, so restoreBlocks can put the world back.
     */
    private final Map<LanternCourse.Cell, BlockState> originalBlocks = new HashMap<>();
    /**
     * loadedChunks holds every chunk place() has visited. ownedTickets holds only those where this
     * plugin's ticket was newly added, and stop() removes tickets for that set alone.
     */
    private final Set<ChunkKey> loadedChunks = new HashSet<>();
    private final Set<ChunkKey> ownedTickets = new HashSet<>();
    /**
     * Ids of every entity this mode spawned this session; a tagged entity whose id is missing here
     * is removed by reconcileEntities.
     */
    private final Set<UUID> tracked = new HashSet<>();
    /**
     * Insertion order is kept so the first element is the oldest pursuer, the one replaced when
     * the cap is reached.
     */
    private final Set<UUID> pursuers = new LinkedHashSet<>();
    /**
     * FIFO of gifts held while building, while the streamer is dead or respawning, or behind
     * earlier queued gifts.
     */
    private final Deque<Gift> queuedGifts = new ArrayDeque<>();
    private final Deque<GiftTitle> delayedTitles = new ArrayDeque<>();
    /**
     * The bearer's last block steps, newest last, at most 8 and with no consecutive duplicates;
     * pursuers spawn from it.
     */
    private final Deque<LanternCourse.Step> trail = new ArrayDeque<>();
    /**
     * Course-relative points the bearer still has to reach, in order; once it is empty the bearer
     * has arrived.
     */
    private final Deque<LanternCourse.Step> waypoints = new ArrayDeque<>();

    /**
     * Coin threshold to action; resolveAction picks the highest threshold not above the gift.
     */
    private TreeMap<Integer, Action> tiers;
    private World world;
    private LanternCourse course;

    private UUID streamerId;
    private UUID bearerId;
    private UUID healthDisplayId;
    /**
     * The streamer's location, game mode, flight and invulnerability saved at start and restored
     * by stop().
     */
    private Location returnLocation;
    private Location bearerLocation;
    private org.bukkit.GameMode returnMode;
    private boolean returnFlying;
    private boolean returnAllowFlight;
    private boolean returnInvulnerable;
    /**
     * Boxed so stop() can skip restoring the rule when the saved value is null.
     */
    private Boolean previousKeepInventory;
    private Difficulty previousDifficulty;

    private BukkitTask tickTask;
    private BukkitTask secondTask;
    private boolean running;
    private boolean building;
    private boolean won;
    private boolean lost;
    /**
     * True only inside spawn(), so onSpawn lets this mode's own mobs appear inside the course.
     */
    private boolean spawningNow;
    /**
     * Set on respawn; the first tick that finds the streamer alive gives the kit again and clears
     * it.
     */
    private boolean respawnPending;
    /**
     * True while the bearer waits because the streamer is offline, dead, in another world or too
     * far away; shown in the HUD.
     */
    private boolean stalled;
    /**
     * startX, floorY and pathZ are the world origin of the course: the course cell (x, y, z) is
     * the block (startX + x, floorY + y, pathZ + z).
     */
    private int startX;
    private int floorY;
    private int pathZ;
    /** Next cell of the course build. */
    private int buildCursor;
    private int refugesToWin;
    /**
     * Refuges reached this outing; it is also the index of the current leg in course.legs.
     */
    private int refugesThisOuting;
    /**
     * Seconds of lantern fuel left, lowered by one each counted second.
     */
    private int fuel;
    private int fuelCap;
    private int bearerHealth;
    private int bearerMaxHealth;
    private int maxPursuers;
    private int forkSeconds;
    private int maxSeconds;
    private int remainingSeconds;
    /** Distance covered on the current leg, in lane metres. */
    private int legDistance;
    /** Particles per tick for the guide light. */
    private int guideDrops;
    /**
     * Ticks since start(), counted by tick(); every deadline below is compared with it.
     */
    private long ticks;
    /**
     * second() skips the countdown until ticks reaches this, so fuel and time only start to drop
     * 20 ticks after the course is finished.
     */
    private long nextTimerTick;
    private long forkDeadline;
    private long refugeDeadline;
    private long guideUntil;
    private double walkSpeed;
    private double ridgeSpeedFactor;
    /**
     * routeLength is the length of the chosen lane measured when it is chosen; travelled is how
     * much of it the bearer has walked.
     */
    private double routeLength;
    private double travelled;
    private Phase phase = Phase.REFUGE;

    public WayfarersLanternMode(StreamGamesPlugin plugin) {
        super(MODE_ID);
        this.plugin = plugin;
        // Only a path here; the expedition is read in start() and written after each outing
        // begins, each refuge and stop().
        this.expeditionFile = new File(plugin.getDataFolder(), "lantern-expedition.yml");
    }

    /**
     * Used whenever the config yields no valid tier.
     */
    static TreeMap<Integer, Action> defaultTiers() {
        TreeMap<Integer, Action> result = new TreeMap<>();
        result.put(1, Action.REVEAL);
        result.put(5, Action.OIL);
        result.put(99, Action.PURSUER);
        result.put(499, Action.GUIDE_12);
        result.put(999, Action.GUIDE_24);
        return result;
    }

    /**
     * floorEntry finds the highest threshold at or below the coins, and a gift below every
     * threshold falls back to the lowest tier. With the defaults, 150 coins gives 99, PURSUER; 0
     * coins has no floor and gives REVEAL; 1000 gives GUIDE_24.
     */
    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        TreeMap<Integer, Action> resolved = (tiers == null || tiers.isEmpty()) ? defaultTiers() : tiers;
        Map.Entry<Integer, Action> highest = resolved.floorEntry(coins);
        return (highest == null ? resolved.firstEntry() : highest).getValue();
    }

    /**
     * Each key under the section is a coin threshold and each value an action key. Keys that parse
     * to the same number overwrite one another, the later in iteration winning.
     */
    private TreeMap<Integer, Action> loadTiers() {
        TreeMap<Integer, Action> result = new TreeMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("game.lantern.tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Action action = Action.fromKey(section.getString(key));
                // A successful entry continues past the warning; a non-numeric key, a negative
                // number or an unknown action falls through to it.
                try {
                    int coins = Integer.parseInt(key.trim());
                    if (coins >= 0 && action != null) {
                        result.put(coins, action);
                        continue;
                    }
                } catch (NumberFormatException ignored) {
                }
                plugin.getLogger().warning("Wayfarer's Lantern ignoring invalid tier '" + key + "'.");
            }
        }
        return result.isEmpty() ? defaultTiers() : result;
    }

    /**
     * Does nothing if already running or if the session streamer is offline. In both cases running
     * stays false and no task or listener is set up.
     */
    @Override
    public void start() {
        if (running) {
            return;
        }
        streamerId = plugin.getGameManager().getSessionStreamerId();
        Player player = streamer();
        if (player == null) {
            plugin.getLogger().warning("Wayfarer's Lantern needs an online session streamer.");
            return;
        }
        FileConfiguration config = plugin.getConfig();
        // The course is placed relative to the configured arena or spawn.
        String name = config.getString("setup.arena.world", "");
        if (name.isBlank()) {
            name = config.getString("setup.spawn.world", "");
        }
        // An unknown world name makes getWorld return null, so the streamer's own world is used
        // instead.
        world = name.isBlank() ? null : Bukkit.getWorld(name);
        if (world == null) {
            world = player.getWorld();
        }
        // floorY is clamped between the world minimum plus 10 and the maximum minus 30, and
        // Math.clamp rejects a minimum above its maximum, so less than 40 blocks of height cannot
        // place the course.
        if (world.getMaxHeight() - world.getMinHeight() < 40) {
            plugin.getLogger().warning("Wayfarer's Lantern needs 40 blocks of build height.");
            return;
        }
        Location spawn = world.getSpawnLocation();
        // Each coordinate falls back from the arena centre to the configured spawn to the world
        // spawn; the floor defaults to one block below the spawn height.
        int ax = config.getInt("setup.arena.center.x", config.getInt("setup.spawn.x", spawn.getBlockX()));
        int az = config.getInt("setup.arena.center.z", config.getInt("setup.spawn.z", spawn.getBlockZ()));
        int fy = config.getInt("setup.arena.floor-y", config.getInt("setup.spawn.y", spawn.getBlockY()) - 1);

        // The course floats sixty blocks above the arena floor, clamped into the world's build height.
        startX = ax - 80;
        // The course origin sits 80 blocks back on x and 2100 blocks along negative z from the
        // arena centre. For a floor at 64, floorY is 124 unless the clamp moves it.
        pathZ = az - 2100;
        floorY = Math.clamp(fy + 60, world.getMinHeight() + 10, world.getMaxHeight() - 30);

        walkSpeed = Math.clamp(config.getDouble("game.lantern.walk-speed", 2.0), 0.5, 6.0);
        // Math.clamp passes NaN through unchanged, so a non-numeric speed is replaced by the
        // default here.
        if (!Double.isFinite(walkSpeed)) {
            walkSpeed = 2.0;
        }
        // Zero is allowed and makes the fork deadline pass on the tick the bearer reaches the
        // fork.
        forkSeconds = Math.max(0, config.getInt("game.lantern.fork-seconds", 8));
        ridgeSpeedFactor = Math.clamp(config.getDouble("game.lantern.ridge-speed-factor", 0.6), 0.2, 1.0);
        if (!Double.isFinite(ridgeSpeedFactor)) {
            ridgeSpeedFactor = 0.6;
        }
        fuelCap = Math.max(1, config.getInt("game.lantern.fuel-cap", 90));
        bearerMaxHealth = Math.max(1, config.getInt("game.lantern.bearer-health", 20));
        maxPursuers = Math.max(0, config.getInt("game.lantern.max-pursuers", 8));
        refugesToWin = Math.max(1, config.getInt("game.lantern.refuges-to-win", 3));
        maxSeconds = Math.max(1, config.getInt("game.lantern.round-seconds", 600));
        tiers = loadTiers();

        expedition = LanternExpedition.load(expeditionFile, plugin.getLogger());

        returnLocation = player.getLocation();
        returnMode = player.getGameMode();
        returnAllowFlight = player.getAllowFlight();
        returnFlying = player.isFlying();
        returnInvulnerable = player.isInvulnerable();
        // Keep inventory during the run; peaceful is lifted so the zombie pursuers can exist.
        previousKeepInventory = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        previousDifficulty = world.getDifficulty();
        // Set before the listeners are registered, since every handler returns early while running
        // is false.
        running = true;
        world.setGameRule(GameRule.KEEP_INVENTORY, true);
        if (previousDifficulty == Difficulty.PEACEFUL) {
            world.setDifficulty(Difficulty.NORMAL);
        }
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        beginOuting(player);

        // tick starts one tick from now and repeats every tick; second starts after 20 ticks and
        // repeats every 20.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        secondTask = Bukkit.getScheduler().runTaskTimer(plugin, this::second, 20L, 20L);
        overlay.recordSystem("Wayfarer's Lantern started");
        plugin.refreshOverlayState();
    }

    /**
     * Starts a new outing: clears the previous course, resets the run state and queues a fresh build.
     */
    private void beginOuting(Player player) {
        // Entities are removed and the old course swept before its blocks are restored, because
        // sweepCourse measures its box from the current course. The new LanternCourse is built
        // from the expedition id, the expedition's current refuge number and the number of legs.
        removeTagged();
        if (course != null) {
            sweepCourse(true);
        }
        restoreBlocks();
        course = new LanternCourse(expedition.id, expedition.refuge, refugesToWin);
        sweepCourse(false);
        // Counting the outing and saving happen at once, before the build begins.
        expedition.outings++;
        expedition.save(expeditionFile, plugin.getLogger());

        building = true;
        respawnPending = false;
        stalled = false;
        lost = false;
        won = false;
        legDistance = 0;
        refugesThisOuting = 0;
        buildCursor = 0;
        remainingSeconds = maxSeconds;
        fuel = refillAmount();
        bearerHealth = bearerMaxHealth;
        phase = Phase.REFUGE;
        refugeDeadline = 0L;
        forkDeadline = 0L;
        guideUntil = 0L;
        delayedTitles.clear();
        waypoints.clear();
        trail.clear();

        // The bearer starts on the centre lane at x = 3, standing one block above the floor.
        bearerLocation = position(3, 1.0, 0);
        rememberStep();
        // The streamer's refuge spot (3, 1) gets a floor block and two air blocks at once, so the
        // teleport below lands on solid ground before the build reaches it.
        place(3, 0, 1, Material.POLISHED_ANDESITE);
        place(3, 1, 1, Material.AIR);
        place(3, 2, 1, Material.AIR);
        teleport(player, refugeLocation());
        giveKit(player);
    }

    /** Fuel for one leg: the fork countdown plus the walk to the next refuge, capped. */
    private int refillAmount() {
        // With the defaults (fork 8 s, walk speed 2.0) this is 8 + 3 + 21.5 + 8 = 40.5, rounded up
        // to 41, under the cap of 90. At walk speed 0.5 it would be 105, so the cap of 90 applies.
        return Math.min(fuelCap, (int) Math.ceil(forkSeconds + 3 + LEG_SIZE / walkSpeed + 8.0));
    }

    /**
     * Cancels both tasks and unregisters the listeners first, so nothing changes the course while
     * it is being taken down.
     */
    @Override
    public void stop() {
        if (!running) {
            return;
        }
        if (tickTask != null) {
            tickTask.cancel();
        }
        if (secondTask != null) {
            secondTask.cancel();
        }
        tickTask = null;
        secondTask = null;
        HandlerList.unregisterAll(this);
        Player player = streamer();
        // The streamer is only restored when online at stop time.
        if (player != null) {
            teleport(player, returnLocation);
            player.setGameMode(returnMode);
            player.setAllowFlight(returnAllowFlight);
            // Flying is only turned back on if flight was allowed too, since flying without
            // allowed flight is not permitted.
            player.setFlying(returnFlying && returnAllowFlight);
            player.setInvulnerable(returnInvulnerable);
        }
        // Other players standing in the course volume are sent to the world spawn before its
        // blocks are restored.
        if (course != null) {
            for (Player other : world.getPlayers()) {
                if (!isStreamer(other) && inside(other.getLocation(), 0)) {
                    teleport(other, world.getSpawnLocation());
                }
            }
            sweepCourse(true);
        }
        removeTagged();
        restoreBlocks();
        // Only tickets this mode added are removed, leaving tickets the plugin already held in
        // place.
        for (ChunkKey key : ownedTickets) {
            world.getChunkAt(key.x(), key.z()).removePluginChunkTicket(plugin);
        }
        ownedTickets.clear();
        loadedChunks.clear();
        if (previousKeepInventory != null) {
            world.setGameRule(GameRule.KEEP_INVENTORY, previousKeepInventory);
        }
        world.setDifficulty(previousDifficulty);
        expedition.save(expeditionFile, plugin.getLogger());
        queuedGifts.clear();
        delayedTitles.clear();
        course = null;
        running = false;
        building = false;
        // Clears any title this mode left on screen, including delayed gift titles.
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.resetTitle();
        }
        overlay.recordSystem("Wayfarer's Lantern stopped");
        plugin.refreshOverlayState();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * When this is true and the round timer is off, second() stops counting remainingSeconds and
     * getState reports no timer.
     */
    @Override
    public boolean supportsTimerlessRound() {
        return true;
    }

    /**
     * Null when no id is set, the player is unknown or offline; callers treat null as an offline
     * streamer.
     */
    private Player streamer() {
        Player player = streamerId == null ? null : Bukkit.getPlayer(streamerId);
        return player == null || !player.isOnline() ? null : player;
    }

    /**
     * False whenever streamerId is null, since equals(null) is false.
     */
    private boolean isStreamer(Player player) {
        return player.getUniqueId().equals(streamerId);
    }

    private void giveKit(Player player) {
        player.setGameMode(org.bukkit.GameMode.SURVIVAL);
        player.setFlying(false);
        player.setAllowFlight(false);
        player.setInvulnerable(false);
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(20.0f);
        PlayerInventory inventory = player.getInventory();
        // The inventory and armour are wiped before the kit goes in, so earlier items are not
        // kept.
        inventory.clear();
        inventory.setArmorContents(null);
        inventory.setItem(0, new ItemStack(Material.IRON_SWORD));
        inventory.setHeldItemSlot(0);
        inventory.setItem(1, new ItemStack(Material.COOKED_BEEF, 8));
        inventory.setItemInOffHand(new ItemStack(Material.SHIELD));
    }

    private Location position(int x, double y, int z) {
        // Block coordinates are centred with +0.5 on x and z; yaw -90 faces +x, the direction the
        // course runs.
        return new Location(world, startX + x + 0.5, floorY + y, pathZ + z + 0.5, -90.0f, 0.0f);
    }

    private Location refugeLocation() {
        // The streamer's spot beside the centre lane at the refuge most recently reached; after
        // two refuges this is x = 89, z = 1.
        return position(refugesThisOuting * LEG_SIZE + 3, 1.0, 1);
    }

    private void teleport(Player player, Location to) {
        // Velocity is zeroed before and after, and fall distance reset, so the streamer keeps no
        // momentum and takes no stored fall damage.
        player.setVelocity(new Vector());
        player.setFallDistance(0.0f);
        player.teleport(to);
        player.setVelocity(new Vector());
    }

    /**
     * Writes one course cell, remembering the original block on first touch. Each chunk the course
     * enters gets a plugin chunk ticket for the session.
     */
    private void place(int x, int y, int z, Material material) {
        int wx = startX + x;
        int wz = pathZ + z;
        // The shift by four is a floor division, so negative coordinates land in the right chunk:
        // wx = -1 maps to chunk -1.
        ChunkKey chunk = new ChunkKey(wx >> 4, wz >> 4);
        // The first visit to a chunk loads it and asks for a ticket; a false result means the
        // plugin already held one, so that chunk is not recorded as owned.
        if (loadedChunks.add(chunk)) {
            Chunk loaded = world.getChunkAt(chunk.x(), chunk.z());
            if (loaded.addPluginChunkTicket(plugin)) {
                ownedTickets.add(chunk);
            }
        }
        Block block = world.getBlockAt(wx, floorY + y, wz);
        // Air over air changes nothing, so nothing is recorded or written.
        if (material.isAir() && block.isEmpty()) {
            return;
        }
        // Only the first state of a cell is stored, so a cell written again (a cache emptied, a
        // campfire relit) still restores to the block that stood there before the session.
        originalBlocks.computeIfAbsent(new LanternCourse.Cell(x, y, z), ignored -> block.getState());
        BlockData data = material.createBlockData();
        // A campfire is lit if it stands at or before the refuge just reached. After one refuge
        // the limit is x = 46, so the campfires at 3 and 46 burn and the one at 89 does not.
        if (material == Material.CAMPFIRE && data instanceof Lightable brazier) {
            // Refuges already reached burn lit.
            brazier.setLit(x <= refugesThisOuting * LEG_SIZE + 3);
        }
        // Physics is off so that neighbouring blocks do not update while the course is written.
        block.setBlockData(data, false);
    }

    private void restoreBlocks() {
        for (BlockState original : originalBlocks.values()) {
            // A forced update restores the block even if its type has changed since, again without
            // physics.
            original.update(true, false);
        }
        originalBlocks.clear();
    }

    /**
     * Builds the course in x-major order over a box 13 blocks wide (z from -3 to 9) and 6 high, 78
     * cells per x slice, at BUILD_BUDGET cells per tick. Cell 1000 is x = 12, y = 4, z = 9,
     * because 1000 = 12 * 78 + 64, 64 / 13 = 4 and 1000 % 13 = 12.
     */
    private void buildBudget() {
        int width = 13;
        int slice = width * 6;
        int volume = (course.lastX + 1) * slice;
        int end = Math.min(buildCursor + BUILD_BUDGET, volume);
        for (; buildCursor < end; buildCursor++) {
            int cell = buildCursor;
            int x = cell / slice;
            int y = cell % slice / width;
            int z = cell % width - 3;
            place(x, y, z, course.material(x, y, z));
        }
        // Unfinished builds resume from buildCursor on the next tick.
        if (buildCursor < volume) {
            return;
        }
        // Labels for every refuge and, ahead of each fork, for its two lanes.
        for (int k = 0; k <= refugesToWin; k++) {
            int x = k * LEG_SIZE;
            display(position(x + 3, 2.5, -3), "Refuge #" + (expedition.refuge + k));
            // The loop runs once more than there are legs so the final refuge gets its label too.
            if (k == refugesToWin) {
                // The last refuge has no fork after it.
                break;
            }
            display(position(x + 11, 3.2, -2), "Sheltered 30 m");
            display(position(x + 11, 3.2, 2), "Ridge 60 m");
        }
        // Only after the last cell is written does the bearer appear and start its first approach.
        building = false;
        ensureBearer();
        startApproach();
        // The run timer begins once the course is built.
        nextTimerTick = ticks + 20L;
        plugin.refreshOverlayState();
    }

    private void tick() {
        ticks++;
        Player player = streamer();
        // The kit is given on the first tick the respawned streamer is alive, because the respawn
        // event fires before that.
        if (respawnPending && player != null && !player.isDead()) {
            giveKit(player);
            respawnPending = false;
        }
        // Only the head is checked, so a later-due title at the front holds back those behind it.
        if (!delayedTitles.isEmpty() && delayedTitles.peekFirst().tick() <= ticks) {
            GiftTitle next = delayedTitles.removeFirst();
            title(next.title(), next.subtitle());
        }
        // During the build the streamer is held on the refuge spot within 0.1 blocks, and gifts
        // stay queued because the method returns after building a slice.
        if (building) {
            if (player != null && !player.isDead()) {
                Location start = refugeLocation();
                if (player.getWorld() != world || player.getLocation().distanceSquared(start) > 0.01) {
                    teleport(player, start);
                }
                player.setVelocity(new Vector());
                player.setFallDistance(0.0f);
            }
            buildBudget();
            return;
        }
        // Gifts wait while the streamer is dead. With the streamer offline they are drained one
        // per tick with an offline announcement only.
        if (!queuedGifts.isEmpty() && (player == null || !player.isDead())) {
            Gift gift = queuedGifts.removeFirst();
            if (player == null) {
                offlineGift(gift);
            } else {
                applyGift(player, gift);
            }
            // A 999-coin gift after an outcome starts a new outing, so the rest of this tick is
            // skipped while the new course builds.
            if (building) {
                return;
            }
        }
        // Effects and fall recovery still run after a win or loss; only the phase logic below
        // stops.
        tickEffects();
        if (player != null && !player.isDead() && player.getWorld() == world
                && player.getLocation().getY() < floorY - 6) {
            recoverFall(player);
        }
        if (won || lost) {
            return;
        }
        // Every 30 ticks, 1.5 s, the bearer strikes the nearest pursuer.
        if (ticks % 30L == 0L) {
            fend();
        }
        if (phase == Phase.REFUGE) {
            // After a refuge is lit the bearer waits 60 ticks here before walking on. The first
            // approach of an outing is started by buildBudget instead.
            if (ticks >= refugeDeadline) {
                startApproach();
            }
            return;
        }
        if (phase == Phase.CHOOSING) {
            if (player != null && !player.isDead()) {
                checkFootChoice(player.getLocation());
            }
            // Phase is checked again because checkFootChoice may already have chosen a lane this
            // tick.
            if (phase == Phase.CHOOSING && ticks >= forkDeadline) {
                announce("No choice, taking the sheltered path");
                choose(false);
            }
            return;
        }
        // The bearer only walks while the streamer is alive and within twelve blocks of it.
        stalled = player == null || player.isDead() || player.getWorld() != world
                || player.getLocation().distanceSquared(bearerLocation) > 12.0 * 12.0;
        // A stalled bearer keeps its place; fuel and time still drop in second().
        if (!stalled) {
            walk();
        }
    }

    /** Once per second: entity upkeep, then the fuel and round timer countdown. */
    private void second() {
        // Entity upkeep and the course sweep run every second, during the build and after an
        // outcome too.
        reconcileEntities();
        sweepCourse(false);
        if (building || won || lost || ticks < nextTimerTick) {
            plugin.refreshOverlayState();
            return;
        }
        // The next counted second is set from now, so it stays 20 ticks apart from this one.
        nextTimerTick = ticks + 20L;
        // Fuel drops in every phase of a live run, including at the fork and during the refuge
        // pause. An empty lantern is checked before the clock, so when both run out in the same
        // second the lantern is given as the reason.
        fuel--;
        if (!timerless()) {
            remainingSeconds--;
        }
        if (fuel <= 0) {
            defeat("The lantern went out");
        } else if (!timerless() && remainingSeconds <= 0) {
            defeat("Out of time");
        } else {
            pursue();
        }
        plugin.refreshOverlayState();
    }

    /** Sends the bearer from the refuge to the fork of the current leg. */
    private void startApproach() {
        // The single waypoint is the fork, 11 blocks into the current leg on the centre lane.
        phase = Phase.APPROACH;
        waypoints.clear();
        waypoints.add(new LanternCourse.Step(currentLeg().start + 11, 0));
    }

    private LanternCourse.Leg currentLeg() {
        // Indexes legs by refuges reached; getState checks the index against the leg count before
        // calling this.
        return course.legs.get(refugesThisOuting);
    }

    /** Moves the bearer along its waypoints by one tick's walking distance. */
    private void walk() {
        // Each tick's distance in blocks is walkSpeed / 20: 0.1 at the default 2.0, and 0.06 on
        // the ridge at factor 0.6. The loop may pass several waypoints in one tick if leftover
        // budget remains.
        double budget = walkSpeed / 20.0 * (phase == Phase.RIDGE ? ridgeSpeedFactor : 1.0);
        while (budget > 0 && !waypoints.isEmpty()) {
            LanternCourse.Step step = waypoints.getFirst();
            Location target = position(step.x(), 1.0, step.z());
            Vector direction = target.toVector().subtract(bearerLocation.toVector());
            double distance = direction.length();
            double moved = Math.min(budget, distance);
            // A target less than a millionth of a block away is treated as reached without moving,
            // and is then removed because moved equals distance.
            if (distance > 1.0E-6) {
                bearerLocation.setDirection(direction);
                bearerLocation.add(direction.multiply(moved / distance));
                if (phase != Phase.APPROACH) {
                    travelled += moved;
                }
            }
            // The position is snapped to the target's x and z so rounding cannot build up across
            // waypoints.
            if (moved == distance) {
                bearerLocation.setX(target.getX());
                bearerLocation.setZ(target.getZ());
                waypoints.removeFirst();
            }
            budget -= moved;
        }
        // The stand is teleported every tick because its gravity is off and it only moves when
        // placed.
        rememberStep();
        ensureBearer().teleport(bearerLocation);
        syncHealthDisplay();
        if (phase != Phase.APPROACH) {
            // The readout grows in whole metres toward the lane's fixed value.
            int lane = laneValue();
            // On the ridge (60 m), 15 of a 40-block route walked gives floor(60 * 0.375) = 22 m.
            legDistance = (int) Math.floor(lane * Math.min(1.0, travelled / routeLength));
        }
        if (!waypoints.isEmpty()) {
            return;
        }
        // Reaching the fork opens the choice window; reaching the end of a lane lights the next
        // refuge.
        if (phase == Phase.APPROACH) {
            phase = Phase.CHOOSING;
            forkDeadline = ticks + 20L * forkSeconds;
            title("Fork!", "Shelter (left) or Ridge (right)");
        } else {
            lightRefuge();
        }
    }

    private void rememberStep() {
        // Steps are block positions relative to the course origin, so small moves within one block
        // add nothing.
        LanternCourse.Step step = new LanternCourse.Step(
                bearerLocation.getBlockX() - startX, bearerLocation.getBlockZ() - pathZ);
        if (!step.equals(trail.peekLast())) {
            trail.addLast(step);
        }
        while (trail.size() > 8) {
            trail.removeFirst();
        }
    }

    /** Lets the streamer pick a lane by stepping into its entrance. */
    private void checkFootChoice(Location at) {
        // Only feet between 0.9 and 2.5 blocks above the floor count, which is standing height on
        // the course floor.
        if (!inside(at, 0)) {
            return;
        }
        double feetY = at.getY();
        if (feetY < floorY + 0.9 || feetY > floorY + 2.5) {
            return;
        }
        // Offsets are from the leg start. x 13 or 14 with |z| at most 1 picks the sheltered lane.
        // x 12 with z 2 or 3, or x 13 or 14 with z 3, picks the ridge. The sheltered test runs
        // first.
        int x = at.getBlockX() - startX - currentLeg().start;
        int z = at.getBlockZ() - pathZ;
        if ((x == 13 || x == 14) && Math.abs(z) <= 1) {
            choose(false);
        } else if (x == 12 && (z == 2 || z == 3) || (x == 13 || x == 14) && z == 3) {
            choose(true);
        }
    }

    private void choose(boolean ridge) {
        // The guard makes the choice happen at most once per fork, whether by foot, by clicking or
        // by deadline.
        if (phase != Phase.CHOOSING || won || lost) {
            return;
        }
        phase = ridge ? Phase.RIDGE : Phase.SHELTERED;
        waypoints.clear();
        waypoints.addAll(currentLeg().route(ridge));
        // The route is measured once so the leg distance readout can follow progress along it.
        Location previous = bearerLocation;
        // The length runs from the bearer's current position through each waypoint in turn, so two
        // hops of 5 and 3 blocks give 8.
        travelled = 0.0;
        routeLength = 0.0;
        for (LanternCourse.Step step : waypoints) {
            Location next = position(step.x(), 1.0, step.z());
            routeLength += previous.distance(next);
            previous = next;
        }
        title(ridge ? "Exposed ridge" : "Sheltered path", laneValue() + " m to bank");
        plugin.refreshOverlayState();
    }

    private int laneValue() {
        return phase == Phase.RIDGE ? 60 : 30;
    }

    private void lightRefuge() {
        // The lane value is read before phase becomes REFUGE, because after that laneValue would
        // return 30 even for a ridge leg.
        int distance = laneValue();
        // The count rises first, so x is the new refuge and its campfire is placed lit.
        refugesThisOuting++;
        int x = refugesThisOuting * LEG_SIZE + 3;
        place(x, 1, -3, Material.CAMPFIRE);
        // Distance and refuge number are banked and saved at each refuge, so they outlast a defeat
        // later in the outing.
        expedition.bankedDistance += distance;
        expedition.refuge++;
        expedition.save(expeditionFile, plugin.getLogger());
        legDistance = 0;
        phase = Phase.REFUGE;
        // A 60-tick pause at the refuge before the next approach.
        refugeDeadline = ticks + 60L;
        // The lantern is refuelled for the next leg.
        fuel = refillAmount();
        String banked = "+" + distance + " m banked";
        title("Refuge lit!", banked);
        announce("Refuge lit! " + banked);
        burst(position(x, 2.0, -3), Particle.FIREWORK, Sound.UI_TOAST_CHALLENGE_COMPLETE, 60);
        // The winning refuge leaves the phase at REFUGE, and won stops all further phase handling.
        // Pending gift titles are cleared so the victory title, 25 ticks later, comes right after
        // "Refuge lit!".
        if (refugesThisOuting == refugesToWin) {
            won = true;
            removePursuers();
            String message = expedition.name + " reached refuge #" + expedition.refuge;
            announce("Victory! " + message);
            delayedTitles.clear();
            delayedTitles.addLast(new GiftTitle(ticks + 25L, ChatColor.GREEN + "Victory!", message));
            overlay.recordSystem(message);
        }
        plugin.refreshOverlayState();
    }

    private void defeat(String reason) {
        // Defeat happens at most once per outing and never during the build.
        if (won || lost || building) {
            return;
        }
        lost = true;
        stalled = false;
        legDistance = 0;
        delayedTitles.clear();
        removePursuers();
        title(ChatColor.RED + "Defeat", reason);
        announce(reason + ". " + expedition.bankedDistance + " m banked");
        burst(bearerLocation, Particle.POOF, Sound.ENTITY_WITHER_DEATH, 25);
        overlay.recordSystem(reason);
        plugin.refreshOverlayState();
    }

    // Entity bookkeeping. Every spawned entity carries the tag and is tracked, so untracked copies
    // can be removed.

    private Entity spawn(Location location, EntityType type) {
        // The flag is raised only around spawnEntity so onSpawn lets this spawn through, and the
        // finally block lowers it even if spawning fails. Persistence keeps the entity when its
        // chunk unloads.
        spawningNow = true;
        try {
            Entity entity = world.spawnEntity(location, type);
            entity.addScoreboardTag(TAG);
            entity.setPersistent(true);
            tracked.add(entity.getUniqueId());
            return entity;
        } finally {
            spawningNow = false;
        }
    }

    private static boolean tagged(Entity entity) {
        return entity.getScoreboardTags().contains(TAG);
    }

    private Entity resolve(UUID id) {
        // Returns null unless the entity is live, in the course world and tagged, so callers
        // recreate it instead of using a stale or foreign entity.
        Entity entity = id == null ? null : Bukkit.getEntity(id);
        return entity == null || !entity.isValid() || entity.isDead() || entity.getWorld() != world
                || !tagged(entity) ? null : entity;
    }

    private ArmorStand ensureBearer() {
        // A missing or invalid stand is discarded and replaced with a new one at bearerLocation.
        if (resolve(bearerId) instanceof ArmorStand stand) {
            return stand;
        }
        discard(bearerId);
        ArmorStand bearer = (ArmorStand) spawn(bearerLocation, EntityType.ARMOR_STAND);
        bearerId = bearer.getUniqueId();
        bearer.addScoreboardTag(BEARER_TAG);
        bearer.setArms(true);
        bearer.setBasePlate(false);
        // No gravity, so the stand keeps the height it is teleported to. Invulnerable and not
        // collidable, so only this mode moves or harms it.
        bearer.setGravity(false);
        bearer.setCollidable(false);
        bearer.setInvulnerable(true);
        bearer.setCustomName(ChatColor.GOLD + "Lantern Bearer");
        bearer.setCustomNameVisible(true);
        EntityEquipment equipment = bearer.getEquipment();
        equipment.setItemInMainHand(new ItemStack(Material.LANTERN));
        equipment.setHelmet(new ItemStack(Material.LEATHER_HELMET));
        equipment.setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
        return bearer;
    }

    private TextDisplay display(Location at, String text) {
        TextDisplay display = (TextDisplay) spawn(at, EntityType.TEXT_DISPLAY);
        display.setBillboard(Display.Billboard.CENTER);
        display.setShadowed(true);
        display.setText(text);
        return display;
    }

    private void syncHealthDisplay() {
        // The label floats 2.5 blocks above the bearer, and its text is only rewritten when the
        // health changes.
        Location at = bearerLocation.clone().add(0.0, 2.5, 0.0);
        String label = "Bearer " + bearerHealth + "/" + bearerMaxHealth;
        if (resolve(healthDisplayId) instanceof TextDisplay display) {
            display.teleport(at);
            if (!label.equals(display.getText())) {
                display.setText(label);
            }
        } else {
            discard(healthDisplayId);
            healthDisplayId = display(at, label).getUniqueId();
        }
    }

    private void reconcileEntities() {
        // Any tagged entity whose id is not in tracked is removed, then dead pursuers are pruned.
        // Once the build is done the bearer and its label are recreated if missing.
        for (Entity entity : world.getEntities()) {
            if (tagged(entity) && !tracked.contains(entity.getUniqueId())) {
                entity.remove();
            }
        }
        prunePursuers();
        if (!building) {
            ensureBearer();
            syncHealthDisplay();
        }
    }

    /** Removes foreign mobs, and optionally dropped items, from the course volume. Players stay. */
    private void sweepCourse(boolean removeItems) {
        // The box spans the same cells as inside(): x from 0 to lastX, y from 0 to 5, z from -3 to
        // 9, with the far edges one block further to cover whole blocks.
        BoundingBox box = new BoundingBox(startX, floorY, pathZ - 3,
                startX + course.lastX + 1, floorY + 5 + 1,
                pathZ + 9 + 1);
        for (Entity entity : world.getNearbyEntities(box)) {
            // Tagged living entities, the pursuers and the bearer's stand, are kept; dropped items
            // go only when removeItems is true.
            if (entity instanceof LivingEntity && !(entity instanceof Player) && !tagged(entity)) {
                entity.remove();
            } else if (removeItems && entity instanceof Item) {
                entity.remove();
            }
        }
    }

    private void discard(UUID id) {
        if (id == null) {
            return;
        }
        // The id leaves tracked even if the entity is already gone, and an entity found under it
        // is only removed if it carries the tag.
        tracked.remove(id);
        Entity entity = Bukkit.getEntity(id);
        if (entity != null && tagged(entity)) {
            entity.remove();
        }
    }

    private void removeTagged() {
        // The set is copied because discard removes from tracked while it is being walked; the
        // world scan then catches tagged entities that were never tracked.
        for (UUID id : List.copyOf(tracked)) {
            discard(id);
        }
        for (Entity entity : world.getEntities()) {
            if (tagged(entity)) {
                entity.remove();
            }
        }
        pursuers.clear();
        healthDisplayId = null;
        bearerId = null;
    }

    private void prunePursuers() {
        Iterator<UUID> it = pursuers.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Entity entity = resolve(id);
            // A pursuer that no longer resolves to a zombie, or has fallen more than six blocks
            // below the floor, is dropped.
            if (!(entity instanceof Zombie) || entity.getLocation().getY() < floorY - 6) {
                it.remove();
                discard(id);
            }
        }
    }

    /** Where a new pursuer spawns: six steps back along the bearer's trail, or six blocks behind it. */
    private Location pursuerLocation() {
        // Seven entries are needed: the newest, then six more taken from the descending iterator,
        // which gives the seventh newest step. Otherwise the spawn is six blocks back on x on the
        // centre lane, never before x = 0.
        if (trail.size() >= 7) {
            Iterator<LanternCourse.Step> behind = trail.descendingIterator();
            LanternCourse.Step step = behind.next();
            for (int i = 0; i < 6; i++) {
                step = behind.next();
            }
            return position(step.x(), 1.0, step.z());
        }
        int x = Math.max(0, bearerLocation.getBlockX() - startX - 6);
        return position(x, 1.0, 0);
    }

    private String spawnPursuer(String user) {
        prunePursuers();
        String note = "";
        // A cap of zero spawns nothing and reports MAXED.
        if (maxPursuers == 0) {
            return "Pursuers MAXED";
        }
        if (pursuers.size() >= maxPursuers) {
            note = "Pursuers MAXED, oldest replaced";
            // The first element in insertion order is the oldest pursuer, and it is removed with a
            // puff.
            UUID oldest = pursuers.iterator().next();
            pursuers.remove(oldest);
            poof(oldest);
        }
        Zombie mob = (Zombie) spawn(pursuerLocation(), EntityType.ZOMBIE);
        mob.setBaby(false);
        mob.setCanPickupItems(false);
        mob.setRemoveWhenFarAway(false);
        // No random equipment on pursuers.
        mob.getEquipment().clear();
        mob.setCustomName(user);
        mob.setCustomNameVisible(true);
        pursuers.add(mob.getUniqueId());
        // The target is cleared and the pathfinder sent toward the bearer at speed 1.15. After an
        // outcome the mob is spawned with AI off, so it stands still.
        mob.setTarget(null);
        if (!won && !lost) {
            mob.getPathfinder().moveTo(bearerLocation, 1.15);
        } else {
            mob.setAI(false);
        }
        return note;
    }

    /** Steers the pursuers at the bearer; each one within reach deals two damage. */
    private void pursue() {
        // Bearer health is this counter, not the stand's, since the stand is invulnerable. Three
        // pursuers with two inside 1.6 blocks deal 4, taking 20 down to 16.
        int damage = 0;
        for (UUID id : pursuers) {
            if (!(resolve(id) instanceof Zombie mob)) {
                continue;
            }
            mob.setTarget(null);
            mob.getPathfinder().moveTo(bearerLocation, 1.15);
            if (mob.getLocation().distanceSquared(bearerLocation) <= 1.6 * 1.6) {
                damage += 2;
            }
        }
        if (damage == 0) {
            return;
        }
        bearerHealth = Math.max(0, bearerHealth - damage);
        syncHealthDisplay();
        if (bearerHealth == 0) {
            defeat("The bearer fell");
        }
    }

    /** Damages and knocks back the nearest pursuer within four blocks of the bearer. */
    private void fend() {
        Zombie nearest = null;
        // 16 is four blocks squared; with <= a pursuer at the same distance as the current best
        // replaces it.
        double best = 16.0;
        for (UUID id : pursuers) {
            if (!(resolve(id) instanceof Zombie mob)) {
                continue;
            }
            double distance = mob.getLocation().distanceSquared(bearerLocation);
            if (distance <= best) {
                best = distance;
                nearest = mob;
            }
        }
        if (nearest == null) {
            return;
        }
        Location at = nearest.getLocation();
        Vector away = at.toVector().subtract(bearerLocation.toVector()).setY(0);
        // A pursuer standing on the bearer's spot is pushed toward -x, back along the course.
        if (away.lengthSquared() < 1.0E-4) {
            away = new Vector(-1, 0, 0);
        }
        // Five damage, then a knockback of 0.6 horizontally and 0.3 up if the zombie lives.
        nearest.damage(5.0);
        if (!nearest.isDead()) {
            nearest.setVelocity(away.normalize().multiply(0.60).setY(0.3));
        }
        world.spawnParticle(Particle.FLAME, at.add(0, 1, 0), 12, 0.3, 0.3, 0.3, 0.02);
    }

    private void poof(UUID id) {
        Entity mob = resolve(id);
        if (mob != null) {
            world.spawnParticle(Particle.POOF, mob.getLocation().add(0, 1, 0), 14, 0.3, 0.5, 0.3, 0.02);
        }
        discard(id);
    }

    private void removePursuers() {
        for (UUID id : pursuers) {
            poof(id);
        }
        pursuers.clear();
    }

    @Override
    public void handleEvent(GameEvent event) {
        // Gifts are ignored entirely while the mode is not running.
        if (!running || event == null) {
            return;
        }
        String raw = event.getUsername();
        // The name keeps only letters, digits and underscores, cut to 16 characters, and becomes
        // "viewer" if nothing is left; "Ana-Bell!" becomes "AnaBell".
        String user = raw == null ? "" : raw.replaceAll("[^A-Za-z0-9_]", "");
        user = user.isEmpty() ? "viewer" : user.substring(0, Math.min(16, user.length()));
        Gift gift = new Gift(resolveAction(tiers, event.getCoins()), user, event.getCoins());
        Player player = streamer();
        // Offline gifts are announced and dropped, not queued.
        if (player == null) {
            offlineGift(gift);
            return;
        }
        // A non-empty queue also queues the new gift, so gifts always apply in arrival order.
        if (building || player.isDead() || respawnPending || !queuedGifts.isEmpty()) {
            queuedGifts.addLast(gift);
            announce(user + " sent " + gift.action().label + " (queued)" + (won || lost ? OVER : ""));
            burst(player.getLocation(), Particle.END_ROD, Sound.BLOCK_NOTE_BLOCK_PLING, 12);
        } else {
            applyGift(player, gift);
        }
        plugin.refreshOverlayState();
    }

    private void offlineGift(Gift gift) {
        announce(gift.user() + " sent " + gift.action().label + " but the streamer is offline");
    }

    private void applyGift(Player player, Gift gift) {
        // After a win or loss, 999 coins or more starts a new outing whatever the action is.
        // Smaller gifts still show their effect, but their fuel is only reported.
        boolean over = won || lost;
        if (over && gift.coins() >= 999) {
            beginOuting(player);
            String summary = expedition.name + ", " + expedition.bankedDistance + " m banked";
            giftTitle(gift, "NEW OUTING", summary);
            announce(gift.user() + " started a new outing. " + summary);
            burst(refugeLocation(), Particle.FIREWORK, Sound.UI_TOAST_CHALLENGE_COMPLETE, 45);
            return;
        }
        String label = gift.action().label;
        String subtitle = "from " + gift.user();
        String detail = "";
        switch (gift.action()) {
            case REVEAL -> {
                LanternCourse.Leg leg = revealTarget();
                if (leg != null) {
                    // 100 ticks of pulsing: tickEffects counts this down and draws the column
                    // every fifth tick.
                    leg.revealTicks = 100;
                    label = "Cache: " + (leg.ridgeCache ? "Ridge" : "Shelter");
                    cacheParticles(leg);
                } else {
                    label = "No further cache to reveal";
                }
                subtitle = "revealed by " + gift.user();
                burst(player.getLocation(), Particle.END_ROD, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 12);
            }
            case OIL -> {
                detail = addFuel(5, over);
                burst(bearerLocation, Particle.FLAME, Sound.BLOCK_NOTE_BLOCK_PLING, 20);
            }
            case PURSUER -> {
                // After an outcome the pursuer is still spawned, with AI off.
                detail = spawnPursuer(gift.user());
                subtitle = gift.user() + " is hunting the lantern";
                burst(pursuerLocation(), Particle.SMOKE, Sound.ENTITY_ZOMBIE_AMBIENT, 24);
            }
            case GUIDE_12, GUIDE_24 -> {
                boolean large = gift.action() == Action.GUIDE_24;
                detail = addFuel(large ? 24 : 12, over);
                // The guide light lasts 40 ticks with 12 or 6 particles per tick.
                guideUntil = ticks + 40L;
                guideDrops = large ? 12 : 6;
                burst(bearerLocation, Particle.END_ROD, Sound.BLOCK_AMETHYST_BLOCK_CHIME, large ? 48 : 24);
            }
        }
        if (!detail.isEmpty()) {
            subtitle = subtitle + " | " + detail;
        }
        giftTitle(gift, label, subtitle);
        announce(gift.user() + " sent " + label + (detail.isEmpty() ? "" : ". " + detail) + (over ? OVER : ""));
    }

    private String addFuel(int amount, boolean cosmetic) {
        // Reports when the fuel would go past the cap.
        boolean full = (long) fuel + amount > fuelCap;
        if (!cosmetic) {
            fuel = (int) Math.min(fuelCap, (long) fuel + amount);
        }
        return full ? "Lantern full (MAXED)" : "";
    }

    /** Finds the next leg whose cache is still unused. */
    private LanternCourse.Leg revealTarget() {
        if (course == null) {
            return null;
        }
        int index = refugesThisOuting;
        // Once the bearer is past the current fork, look from the next leg on.
        if (index < course.legs.size() && bearerLocation.getBlockX() > startX + currentLeg().start + 12) {
            // Past the fork means beyond x = start + 12; the index check runs first, so currentLeg
            // is never asked for a leg past the end.
            index++;
        }
        // Returns the first leg from there whose cache is unused, or null when none is left.
        for (; index < course.legs.size(); index++) {
            LanternCourse.Leg leg = course.legs.get(index);
            if (!leg.cacheUsed) {
                return leg;
            }
        }
        return null;
    }

    private void cacheParticles(LanternCourse.Leg leg) {
        LanternCourse.Cell cache = leg.cache;
        Location at = position(cache.x(), 2.0, cache.z());
        // A column of five puffs 0.8 blocks apart, from 2.0 to 5.2 above the floor; the final true
        // argument forces the particles to show to distant players.
        for (int i = 0; i < 5; i++) {
            world.spawnParticle(Particle.HAPPY_VILLAGER, at, 3, 0.15, 0.10, 0.15, 0.0, null, true);
            world.spawnParticle(Particle.END_ROD, at, 2, 0.12, 0.10, 0.12, 0.01, null, true);
            at.add(0.0, 0.8, 0.0);
        }
    }

    /** Pulses revealed caches and draws the guide light above the bearer. */
    private void tickEffects() {
        for (LanternCourse.Leg leg : course.legs) {
            // Pre-decrement from 100 fires at 95, 90 and so on down to 0, twenty pulses in all.
            if (leg.revealTicks > 0 && --leg.revealTicks % 5 == 0) {
                cacheParticles(leg);
            }
        }
        if (ticks <= guideUntil) {
            // The height cycles every 10 ticks from 1.2 to 3.45 blocks above the bearer.
            Location at = bearerLocation.clone().add(0.0, 1.2 + (guideUntil - ticks) % 10L * 0.25, 0.0);
            world.spawnParticle(Particle.END_ROD, at, guideDrops, 0.35, 0.12, 0.35, 0.015);
        }
    }

    private void giftTitle(Gift gift, String label, String subtitle) {
        // Gifts of 999 or more show their title 45 ticks later, through delayedTitles.
        if (gift.coins() >= 999) {
            // Large gifts show their title after a short delay.
            delayedTitles.addLast(new GiftTitle(ticks + 45L, label, subtitle));
        } else {
            title(label, subtitle);
        }
    }

    private void title(String label, String subtitle) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // No fade-in, fade-out of 8 ticks; the stay time comes from outcomeTitleStayTicks with
            // 35 as the base.
            player.sendTitle(ChatColor.GOLD + label, ChatColor.YELLOW + subtitle, 0, outcomeTitleStayTicks(label, 35), 8);
        }
    }

    private void announce(String line) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[Wayfarer's Lantern] " + ChatColor.WHITE + line);
    }

    private void burst(Location at, Particle particle, Sound sound, int count) {
        at.getWorld().spawnParticle(particle, at.clone().add(0.0, 1.0, 0.0), count, 0.45, 0.60, 0.45, 0.04);
        at.getWorld().playSound(at, sound, 1.0f, 1.0f);
        Player player = streamer();
        // A streamer in another world or more than 16 blocks away also gets a small copy of the
        // effect at their own position.
        if (player != null && (player.getWorld() != at.getWorld()
                || player.getLocation().distanceSquared(at) > 16.0 * 16.0)) {
            Location nearby = player.getLocation().add(0.0, 1.0, 0.0);
            player.spawnParticle(particle, nearby, 8, 0.30, 0.30, 0.30, 0.03);
            player.playSound(nearby, sound, 0.7f, 1.0f);
        }
    }

    // Listeners. Block events are only cancelled inside the course volume.

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Right-clicks on barrels, campfires, copper blocks and spruce logs in the course are
        // cancelled for every player. Only the streamer's main hand during a live run goes on to
        // choose a lane at the fork posts (x = start + 11, y 1 or 2, z -2 sheltered, z 2 ridge) or
        // to open a cache barrel.
        Block block = event.getClickedBlock();
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK || block == null
                || !courseBlock(block)) {
            return;
        }
        Material type = block.getType();
        if (type != Material.BARREL && type != Material.CAMPFIRE
                && type != Material.COPPER_BLOCK && type != Material.SPRUCE_LOG) {
            return;
        }
        // Course blocks cannot be used as normal blocks.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND || !isStreamer(event.getPlayer())
                || building || won || lost) {
            return;
        }
        int x = block.getX() - startX;
        int y = block.getY() - floorY;
        int z = block.getZ() - pathZ;
        if (phase == Phase.CHOOSING && x == currentLeg().start + 11 && (y == 1 || y == 2)) {
            if (z == -2) {
                choose(false);
            }
            if (z == 2) {
                choose(true);
            }
            return;
        }
        if (type != Material.BARREL) {
            return;
        }
        LanternCourse.Cell clicked = new LanternCourse.Cell(x, y, z);
        for (LanternCourse.Leg leg : course.legs) {
            // The clicked cell must be the cache of some leg, in any leg, and still unused.
            if (!leg.cache.equals(clicked) || leg.cacheUsed) {
                continue;
            }
            // Each cache can be used once.
            leg.cacheUsed = true;
            // Clearing revealTicks stops the reveal pulse for a cache that has been taken.
            leg.revealTicks = 0;
            place(x, y, z, Material.AIR);
            String detail = addFuel(10, false);
            title("Cache used", detail.isEmpty() ? "+10 s of fuel" : detail);
            burst(position(x, y, z), Particle.FLAME, Sound.BLOCK_NOTE_BLOCK_PLING, 18);
            plugin.refreshOverlayState();
            return;
        }
    }

    /** Falling off the course loses a live run and puts the streamer back at the refuge. */
    private void recoverFall(Player player) {
        // A live run is lost and the kit renewed; after an outcome or during the build the
        // streamer is only put back at the refuge.
        boolean live = !won && !lost && !building;
        if (live) {
            defeat("You fell");
        }
        teleport(player, refugeLocation());
        if (live) {
            giveKit(player);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (!running || !(event.getEntity() instanceof Player player)
                || !isStreamer(player) || player.getWorld() != world) {
            return;
        }
        // No damage while building, nor from falls on the course.
        if (building || event.getCause() == EntityDamageEvent.DamageCause.FALL && inside(player.getLocation(), 0)) {
            // While building every hit on the streamer is cancelled, and on the course only fall
            // damage is.
            event.setCancelled(true);
        } else if (player.getLocation().getY() < floorY - 6) {
            // Damage below the course counts as a fall.
            event.setCancelled(true);
            // Any damage taken more than six blocks below the floor, such as from the void, is
            // cancelled and treated as a fall.
            recoverFall(player);
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (!running || !isStreamer(event.getEntity())) {
            return;
        }
        // Inventory, drops and experience are kept; defeat does nothing if the outing is already
        // over.
        event.setKeepInventory(true);
        event.getDrops().clear();
        event.setDroppedExp(0);
        defeat("You fell");
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (!running || !isStreamer(event.getPlayer())) {
            return;
        }
        // The streamer respawns at the current refuge; the kit follows on the next tick that finds
        // them alive.
        event.setRespawnLocation(refugeLocation());
        respawnPending = true;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!running || !isStreamer(event.getPlayer())) {
            return;
        }
        // A returning streamer triggers entity upkeep at once instead of waiting for the next
        // second.
        reconcileEntities();
        plugin.refreshOverlayState();
    }

    @EventHandler
    public void onMobDeath(EntityDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!running || !tagged(dead)) {
            return;
        }
        // Tagged mobs drop nothing and leave both id sets; if the bearer's stand dies during a
        // live run, the outing is lost.
        event.getDrops().clear();
        event.setDroppedExp(0);
        tracked.remove(dead.getUniqueId());
        pursuers.remove(dead.getUniqueId());
        if (!won && !lost && dead.getUniqueId().equals(bearerId)) {
            bearerHealth = 0;
            defeat("The bearer fell");
        }
    }

    /**
     * The margin widens the box on every side, below the floor too. With margin 8, x runs from -8
     * to lastX + 8.
     */
    private boolean inside(Location location, int margin) {
        if (!running || course == null || location.getWorld() != world) {
            return false;
        }
        int x = location.getBlockX() - startX;
        int y = location.getBlockY() - floorY;
        int z = location.getBlockZ() - pathZ;
        return x >= -margin && x <= course.lastX + margin
                && y >= -margin && y <= 5 + margin
                && z >= -3 - margin && z <= 9 + margin;
    }

    private boolean courseBlock(Block block) {
        // Also false while not running or with no course, so the block guards below do nothing
        // outside a session.
        return inside(block.getLocation(), 0);
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        if (courseBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlace(BlockPlaceEvent event) {
        if (courseBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockExplode(BlockExplodeEvent event) {
        // Course blocks are taken out of the list, so the explosion still happens but leaves the
        // course standing.
        event.blockList().removeIf(this::courseBlock);
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        event.blockList().removeIf(this::courseBlock);
    }

    @EventHandler
    public void onIgnite(BlockIgniteEvent event) {
        if (courseBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBurn(BlockBurnEvent event) {
        if (courseBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onChangeBlock(EntityChangeBlockEvent event) {
        if (courseBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onFade(BlockFadeEvent event) {
        if (courseBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onForm(BlockFormEvent event) {
        if (courseBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onSpread(BlockSpreadEvent event) {
        if (courseBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPhysics(BlockPhysicsEvent event) {
        if (courseBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onSpawn(CreatureSpawnEvent event) {
        // Other spawns within 8 blocks of the course are cancelled; this mode's own spawns pass
        // while spawningNow is set.
        if (!spawningNow && inside(event.getLocation(), 8)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onCombust(EntityCombustEvent event) {
        // Pursuers do not burn in daylight; only entity-caused combustion goes through.
        if (event.getEntity() instanceof Zombie && tagged(event.getEntity())
                && !(event instanceof EntityCombustByEntityEvent)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onTarget(EntityTargetLivingEntityEvent event) {
        // Tagged mobs never take a target, so pursuers only move where the pathfinder sends them.
        if (event.getTarget() != null && tagged(event.getEntity())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onManipulate(PlayerArmorStandManipulateEvent event) {
        // Stops players taking or swapping the bearer's lantern and armour.
        if (tagged(event.getRightClicked())) {
            event.setCancelled(true);
        }
    }

    private boolean timerless() {
        // True when the round timer is turned off in the config.
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    private String hud() {
        // The base line is always shown; one status suffix is added, checked in the order
        // building, outcome, stalled, fork.
        String result = "Banked " + expedition.bankedDistance + " m | Leg " + legDistance
                + " m | Fuel " + fuel + " s | Bearer " + bearerHealth + "/" + bearerMaxHealth
                + " | Refuges " + refugesThisOuting + "/" + refugesToWin;
        if (building) {
            return result + " | Building the course";
        }
        if (won || lost) {
            return result + (won ? " | VICTORY" : " | DEFEAT");
        }
        if (stalled) {
            return result + " | The bearer waits for you";
        }
        if (phase == Phase.CHOOSING) {
            return result + " | Fork " + forkSecondsLeft() + " s";
        }
        return result;
    }

    private int forkSecondsLeft() {
        // Ticks are rounded up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2.
        return won || lost || phase != Phase.CHOOSING ? 0 : (int) ((Math.max(0L, forkDeadline - ticks) + 19L) / 20L);
    }

    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        // Building is reported first, then won, then lost, otherwise running.
        state.put("status", building ? "building" : won ? "won" : lost ? "lost" : "running");
        state.put("bankedDistance", expedition.bankedDistance);
        state.put("legDistance", legDistance);
        state.put("lane", switch (phase) {
            case APPROACH, REFUGE -> "refuge";
            case CHOOSING -> "choosing";
            case SHELTERED -> "sheltered";
            case RIDGE -> "ridge";
        });
        state.put("fuelSeconds", fuel);
        state.put("fuelCap", fuelCap);
        state.put("bearerHealth", bearerHealth);
        state.put("bearerMaxHealth", bearerMaxHealth);
        state.put("refugesThisOuting", refugesThisOuting);
        state.put("refugesToWin", refugesToWin);
        state.put("refugeIndex", expedition.refuge);
        state.put("expeditionId", expedition.id.toString());
        state.put("expeditionName", expedition.name);
        state.put("forkSecondsLeft", forkSecondsLeft());
        // The lane holding the current leg's cache.
        LanternCourse.Leg leg = course == null || refugesThisOuting >= course.legs.size()
                ? null : currentLeg();
        // Null once every leg of the outing is done.
        state.put("cacheLane", leg == null ? null : leg.ridgeCache ? "ridge" : "sheltered");
        state.put("pursuers", pursuers.size());
        state.put("won", won);
        state.put("lost", lost);
        state.put("maxSeconds", maxSeconds);
        state.put("actionBar", hud());
        if (timerless()) {
            state.put("timer", "No timer");
            state.put("timerMode", "off");
        } else {
            // Minutes and seconds with zero padding: 125 seconds shows 02:05.
            state.put("timer", String.format("%02d:%02d", remainingSeconds / 60, remainingSeconds % 60));
            state.put("timerSeconds", remainingSeconds);
            state.put("timerDirection", "down");
        }
        state.put("topGifters", overlay.snapshotTopGifters(5));
        state.put("recentEvents", overlay.snapshotRecentEvents());
        return state;
    }
}
