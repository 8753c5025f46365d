/*
 * Runs a Bukkit minigame in which the session streamer climbs a course of three rising stages.
 * Each viewer gift is mapped by its coin amount to an action that marks an eddy, pulls the
 * streamer, calms the water or reverses the current. start saves the keep-inventory rule and the
 * difficulty, adds chunk tickets and schedules tick every tick and second every 20 ticks. tick
 * first places the course in batches, then applies at most one queued gift per tick, pushes the
 * streamer and checks washouts, cranks and the finish. All timed state is compared with ticks,
 * which only tick advances.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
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
import org.bukkit.block.data.FaceAttachable;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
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
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Weirkeeper's Ascent: the streamer climbs a three-stage millrace against a current while viewer
 * gifts help or hinder. Each gift is resolved to an action through the coin tiers in
 * {@code game.weirkeeper.tiers}.
 *
 * Crossing an eddy (x = stage*19 + 3..18) with |z| <= 3 while on the surface:
 *   z*side 2-3 shelter - no current unless surge-reversed
 *   elsewhere          - the current pushes back toward the ledge
 * Cranking the grindstone at the next stage start opens its gate and banks the ledge.
 */
public class WeirkeepersAscentMode extends GameMode implements Listener {

    /**
     * Identifier handed to the GameMode constructor.
     */
    public static final String MODE_ID = "weirkeeper";

    private static final String NAME = "Weirkeeper's Ascent";
    /**
     * Scoreboard tag put on the entity this mode spawns; removeTagged and sweepCourse find such
     * entities by it.
     */
    private static final String TAG = "tti_weirkeeper";
    /**
     * Appended to gift announcements after the run is won or lost, for gifts under 999 coins,
     * because only a 999-coin gift restarts the run.
     */
    private static final String RUN_OVER = " (run over - 999 starts a new run)";

    /**
     * Number of stages and so of wheels to crank; wheels counts up to this value, and the finish
     * is checked only once it is reached.
     */
    private static final int STAGES = 3;
    /**
     * Columns per stage: stage s starts at local x s*19, its first three columns form a ledge
     * (0..2, 19..21, 38..40, 57..59) and columns 3..18 hold its three eddies.
     */
    private static final int STRIDE = 19;
    /** Height gained per stage. */
    private static final int RISE = 8;
    /**
     * First local column of the finish ledge; 3*19 = 57, so the last wheel ledge is 57..59 and the
     * finish runs from 60 to LAST_X.
     */
    private static final int GAUGE_X = 60;
    /** Last course column of the finish ledge. */
    private static final int LAST_X = GAUGE_X + 2;
    /** Highest course row above the floor. */
    private static final int TOP_Y = 29;
    /** Cells in the build volume, and how many cells one build tick places. */
    private static final int BUILD_VOLUME = (LAST_X + 2) * 30 * 9;
    /**
     * The volume covers x -1..62, 30 rows and z -4..4, so 64*30*9 = 17280 cells; at 1500 per tick
     * the build takes 12 ticks, and the last tick places 780.
     */
    private static final int BUILD_BUDGET = 1500;
    /**
     * Colour and size of the dust points drawn by arrowPoint.
     */
    private static final Particle.DustOptions BLUE =
            new Particle.DustOptions(Color.BLUE, 1.4f);
    /**
     * Built once in stage-then-x order; eddyAt, nextEddy and throwLine each return the first match
     * in this order.
     */
    private static final List<Eddy> EDDIES = createEddies();

    /** The five gift outcomes. */
    enum Action {
        /**
         * key is the config spelling that fromKey matches; label is the phrase used in chat
         * announcements.
         */
        MARK_EDDY("mark-eddy", "an eddy marker"),
        LINE("line", "a throw line"),
        CALM("calm", "a sluice close"),
        REVERSE_6("reverse-6", "a surge"),
        REVERSE_12("reverse-12", "a big surge");

        final String key;
        final String label;

        Action(String key, String label) {
            this.key = key;
            this.label = label;
        }

        static Action fromKey(String raw) {
            if (raw == null) {
                return null;
            }
            // Normalises the input so "REVERSE_6", " reverse 6 " and "reverse-6" all match the
            // same key; any other text yields null.
            String key = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
            for (Action action : values()) {
                if (action.key.equals(key)) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * Thresholds used when the config gives no valid tier: 1-4 coins mark an eddy, 5-98 throw a
     * line, 99-498 calm the water, 499-998 give a 6 s surge, and 999 or more a 12 s surge.
     */
    static TreeMap<Integer, Action> defaultTiers() {
        TreeMap<Integer, Action> tiers = new TreeMap<>();
        tiers.put(1, Action.MARK_EDDY);
        tiers.put(5, Action.LINE);
        tiers.put(99, Action.CALM);
        tiers.put(499, Action.REVERSE_6);
        tiers.put(999, Action.REVERSE_12);
        return tiers;
    }

    /** The tier action for a gift: the highest tier at or below its coin amount, else the lowest tier. */
    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        // A missing or empty map falls back to the defaults, so floorEntry and firstEntry always
        // find an entry.
        if (tiers == null || tiers.isEmpty()) {
            tiers = defaultTiers();
        }
        // floorEntry picks the highest threshold not above coins, so with the defaults 250 coins
        // resolve to the 99 tier, CALM. Below the lowest threshold (0 coins, for example) it is
        // null and the lowest tier is used instead.
        Map.Entry<Integer, Action> entry = tiers.floorEntry(coins);
        return (entry != null ? entry : tiers.firstEntry()).getValue();
    }

    /** One eddy zone of a stage: its columns and the side that holds the shelter. */
    private record Eddy(int stage, int number, int startX, int endX, int side) {

        /** Shelter channel (z*side 2-3). */
        boolean shelters(int z) {
            // For side -1 this holds at z -3 and -2, for side 1 at z 2 and 3; the middle channel,
            // |z| <= 1, never shelters.
            return z * side() >= 2 && z * side() <= 3;
        }

        /** Label shown on the overlay. */
        String label() {
            // The stage is shown counting from one; the eddy number is shown as created, 1..3.
            return "Stage " + (stage + 1) + ", eddy " + number
                    + (side < 0 ? " (left)" : " (right)");
        }
    }

    /**
     * Each stage gets three eddies, offset by stage*19: columns 3-7 sheltered on the negative-z
     * side, 8-13 on the positive side, and 14-18 on the negative side again.
     */
    private static List<Eddy> createEddies() {
        List<Eddy> eddies = new ArrayList<>();
        for (int stage = 0; stage < STAGES; stage++) {
            int base = stage * STRIDE;
            eddies.add(new Eddy(stage, 1, base + 3, base + 7, -1));
            eddies.add(new Eddy(stage, 2, base + 8, base + 13, 1));
            eddies.add(new Eddy(stage, 3, base + 14, base + 18, -1));
        }
        // Immutable list. The records also serve as keys in reversedUntil and highlightedUntil,
        // which works through record component equality.
        return List.copyOf(eddies);
    }

    /** The eddy whose footprint covers this local course column, or null outside a stage zone. */
    private static Eddy eddyAt(int x) {
        // Linear scan. Ledge and finish columns fall in no range and return null, which
        // courseMaterial uses to draw the ledges.
        for (Eddy eddy : EDDIES) {
            if (x >= eddy.startX() && x <= eddy.endX()) {
                return eddy;
            }
        }
        return null;
    }

    /** Local surface height above the floor for a course column, rising half a block per eddy column. */
    private static double surface(int x) {
        // Columns are clamped to 0..57, so the finish columns stay at the top height. For example,
        // x 10 gives 1 + 0 + (10-2)*0.5 = 5, x 19 gives 1 + 8 = 9, and any x >= 57 gives 25. The
        // first three columns of a stride stay level because the extra term is held at zero.
        int row = Math.clamp(x, 0, GAUGE_X - 3);
        return 1 + RISE * (row / STRIDE) + Math.max(0, (row % STRIDE) - 2) * 0.5;
    }

    /**
     * Chunk coordinates of a ticket that this mode itself added, so that stop removes only those.
     */
    private record ChunkKey(int x, int z) {
    }

    /** A resolved gift: its action, sender, coins and the earliest tick its title may show. */
    private record Gift(Action action, String user, int coins, long titleAfter) {
    }

    /** A gift title held back until a given tick. */
    private record GiftTitle(String text, String subtitle, long showAt) {
    }

    private final StreamGamesPlugin plugin;
    private final OverlayState overlay = OverlayState.getInstance();

    /**
     * Original state of each block the course changed, captured on the first change only; the
     * LinkedHashMap keeps placement order for the restore in stop.
     */
    private final Map<Block, BlockState> originalBlocks = new LinkedHashMap<>();
    private final Set<ChunkKey> ownedTickets = new HashSet<>();
    /**
     * Holds gifts while the course is building, while the streamer is dead or waiting for the kit,
     * or while earlier gifts are still queued; tick takes one per tick.
     */
    private final Deque<Gift> queuedGifts = new ArrayDeque<>();
    /**
     * Tick at which a surge on an eddy ends; an entry at or before ticks is inactive, and second
     * prunes it.
     */
    private final Map<Eddy, Long> reversedUntil = new HashMap<>();
    /**
     * Tick until which an eddy's shelter marker is drawn.
     */
    private final Map<Eddy, Long> highlightedUntil = new HashMap<>();

    /**
     * Coin thresholds mapped to actions, loaded once at start.
     */
    private TreeMap<Integer, Action> tiers;
    private World world;
    /**
     * Course cells used by inCourse for block protection, teleports and sweeping; set by
     * resolveCourse.
     */
    private BoundingBox courseBox;
    private BoundingBox spawnBox;
    /**
     * Session streamer captured at start; streamer() turns it into an online player or null.
     */
    private UUID streamerId;
    /**
     * Entity id of the gauge display, so ensureGauge can reuse it and sweepCourse can leave it
     * alone.
     */
    private UUID gaugeId;
    /**
     * Where the streamer stood at start; stop teleports them back there.
     */
    private Location returnLocation;
    private Difficulty previousDifficulty;
    /**
     * Restored by stop; if the world reports no value for the rule, it stays null and stop leaves
     * the rule as it is.
     */
    private Boolean previousKeepInventory;
    private BukkitTask tickTask;
    private BukkitTask secondTask;
    /**
     * At most one delayed title; a newer delayed gift title replaces an older one.
     */
    private GiftTitle pendingGiftTitle;

    private boolean running;
    /** True while the course is still being placed; gameplay pauses and gifts queue. */
    private boolean building;
    private boolean won;
    private boolean lost;
    /** Set only while the plugin itself spawns the gauge so the spawn veto leaves it be. */
    private boolean spawningNow;
    /** Set on respawn; the kit is handed out on the next tick the streamer is alive. */
    private boolean needsKit;
    /**
     * World coordinates of the local course origin: local x and z are added to x0 and z0, and
     * local y to floorY.
     */
    private int x0;
    private int z0;
    private int floorY;
    /**
     * Index of the next cell to place, from 0 to BUILD_VOLUME; building ends when it equals
     * BUILD_VOLUME.
     */
    private int buildCursor;
    /**
     * Wheels cranked so far, 0..STAGES; it is also the checkpoint ledge index and the stage whose
     * eddies are active.
     */
    private int wheels;
    private int washouts;
    private int maxSeconds;
    /**
     * Counted down by second only while the round timer is enabled.
     */
    private int remainingSeconds;
    /**
     * Speed set along -x on the streamer each tick inside an active eddy.
     */
    private double currentStrength;
    private long ticks;
    /**
     * While greater than ticks, no eddy pushes and drawWater draws nothing.
     */
    private long calmUntil;
    /**
     * Earliest tick at which the next second of the round timer may elapse.
     */
    private long nextTimerTick;

    public WeirkeepersAscentMode(StreamGamesPlugin plugin) {
        super(MODE_ID);
        this.plugin = plugin;
    }

    @Override
    public void start() {
        // A second start while running is ignored, so state and tasks are never doubled.
        if (running) {
            return;
        }
        this.streamerId = plugin.getGameManager().getSessionStreamerId();
        Player player = streamer();
        // Both checks run before any state changes, so a failed start leaves the world as it was.
        if (player == null || !resolveCourse()) {
            plugin.getLogger().warning(NAME + " needs an online session streamer and a suitable setup world.");
            return;
        }

        // At least one second; the config default is 240.
        maxSeconds = Math.max(1, plugin.getConfig().getInt("game.weirkeeper.round-seconds", 240));
        double configuredStrength = plugin.getConfig().getDouble("game.weirkeeper.current-strength", 0.16);
        // NaN or infinite values fall back to 0.16; other values are held to 0.05..1.0, so 2.5
        // becomes 1.0.
        currentStrength = Double.isFinite(configuredStrength)
                ? Math.clamp(configuredStrength, 0.05, 1.0) : 0.16;
        tiers = loadTiers();
        returnLocation = player.getLocation();
        previousKeepInventory = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        previousDifficulty = world.getDifficulty();
        buildCursor = 0;
        ticks = 0;
        // resetProgress reads maxSeconds and ticks, so both are set before this call.
        resetProgress();
        running = true;
        building = true;

        // The rule is changed only after its previous value was read above, so stop can put it
        // back.
        world.setGameRule(GameRule.KEEP_INVENTORY, true);
        // Peaceful is raised to Normal; stop restores the saved difficulty in every case.
        if (previousDifficulty == Difficulty.PEACEFUL) {
            world.setDifficulty(Difficulty.NORMAL);
        }
        // Keep the course chunks loaded; only tickets added here are removed on stop.
        for (int x = (x0 - 1) >> 4; x <= (x0 + LAST_X) >> 4; x++) {
            // Shifting by 4 turns block coordinates into chunk coordinates, covering every chunk
            // from x0-1 to x0+LAST_X and from z0-4 to z0+4.
            for (int z = (z0 - 4) >> 4; z <= (z0 + 4) >> 4; z++) {
                if (world.getChunkAt(x, z).addPluginChunkTicket(plugin)) {
                    ownedTickets.add(new ChunkKey(x, z));
                }
            }
        }

        // Clears tagged entities from any earlier run before anything is placed.
        removeTagged();
        sweepCourse(false);
        player.setGameMode(org.bukkit.GameMode.SURVIVAL);
        player.setFlying(false);
        player.setAllowFlight(false);
        player.setInvulnerable(false);
        // The kit is handed out at once; the course is then placed over the next ticks while tick
        // holds the streamer on ledge 0.
        giveKit(player);

        // Listeners are registered before the tasks start, so course protection is active from the
        // first build tick.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The tick task starts one tick later and the second task after 20 ticks.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        secondTask = Bukkit.getScheduler().runTaskTimer(plugin, this::second, 20L, 20L);
        overlay.recordSystem(NAME + " started");
        plugin.refreshOverlayState();
    }

    /** Picks the course world and places the course relative to the configured arena or spawn. */
    private boolean resolveCourse() {
        FileConfiguration config = plugin.getConfig();
        // The arena world is preferred over the spawn world; if neither names a loaded world, the
        // first loaded world is used.
        String worldName = config.getString("setup.arena.world", "");
        if (worldName.isBlank()) {
            worldName = config.getString("setup.spawn.world", "");
        }
        this.world = worldName.isBlank() ? null : Bukkit.getWorld(worldName);
        if (world == null && !Bukkit.getWorlds().isEmpty()) {
            this.world = Bukkit.getWorlds().getFirst();
        }
        // A world under 40 blocks tall is rejected. This also keeps the clamp bounds below in
        // order, because (max - 30) - (min + 10) equals height - 40.
        if (world == null || world.getMaxHeight() - world.getMinHeight() < 40) {
            return false;
        }
        Location spawn = world.getSpawnLocation();
        // The center comes from the arena setting, else the spawn setting, else the world spawn;
        // the origin is then offset by GAUGE_X along x and by -3300 along z.
        this.x0 = config.getInt("setup.arena.center.x", config.getInt("setup.spawn.x", spawn.getBlockX())) + GAUGE_X;
        this.z0 = config.getInt("setup.arena.center.z", config.getInt("setup.spawn.z", spawn.getBlockZ())) - 3300;
        // Without a floor-y setting, the spawn y minus one is taken as the ground.
        int detectedGroundY = config.getInt("setup.arena.floor-y",
                config.getInt("setup.spawn.y", spawn.getBlockY()) - 1);
        // Lift the course 60 blocks above the detected ground, kept within the world's build height.
        this.floorY = Math.clamp(detectedGroundY + 60,
                world.getMinHeight() + 10, world.getMaxHeight() - TOP_Y - 1);
        // Course cells; creature spawns are vetoed in a wider margin around them.
        this.courseBox = new BoundingBox(x0 - 1, floorY, z0 - 4, x0 + LAST_X + 1, floorY + TOP_Y + 1, z0 + 5);
        // Eight blocks of margin on every side of courseBox.
        this.spawnBox = courseBox.clone().expand(8);
        return true;
    }

    private TreeMap<Integer, Action> loadTiers() {
        TreeMap<Integer, Action> loaded = new TreeMap<>();
        // Keys are coin thresholds and values are action keys.
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("game.weirkeeper.tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                // An unknown action and a bad or negative number both reach the same warning
                // through the thrown NumberFormatException, and the entry is skipped; two keys
                // that parse to the same number leave the later one.
                Action action = Action.fromKey(section.getString(key));
                try {
                    int coins = Integer.parseInt(key.trim());
                    if (action == null || coins < 0) {
                        throw new NumberFormatException();
                    }
                    loaded.put(coins, action);
                } catch (NumberFormatException ex) {
                    plugin.getLogger().warning(NAME + " ignoring invalid tier '" + key + "'.");
                }
            }
        }
        // If nothing valid remains, the defaults are used, so tiers is never empty.
        return loaded.isEmpty() ? defaultTiers() : loaded;
    }

    /**
     * Returns the run to the first ledge; used by start and by a 999-coin restart. It clears
     * pendingGiftTitle, so any new gift title must be set after this call.
     */
    private void resetProgress() {
        wheels = 0;
        washouts = 0;
        calmUntil = 0;
        highlightedUntil.clear();
        reversedUntil.clear();
        needsKit = false;
        won = false;
        lost = false;
        pendingGiftTitle = null;
        remainingSeconds = maxSeconds;
        // The first timer second elapses 20 ticks from now.
        nextTimerTick = ticks + 20L;
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }

        // Flags and tasks are cleared first, so no tick, second or listener runs while the world
        // is being restored.
        building = false;
        running = false;
        if (tickTask != null) {
            tickTask.cancel();
        }
        if (secondTask != null) {
            secondTask.cancel();
        }
        tickTask = null;
        secondTask = null;
        HandlerList.unregisterAll(this);
        // Queued gifts are dropped without being announced.
        queuedGifts.clear();

        Player player = streamer();
        if (player != null) {
            teleport(player, returnLocation);
        }
        // Other players inside courseBox are sent to the world spawn before the blocks around them
        // are restored.
        for (Player watcher : world.getPlayers()) {
            if (!isStreamer(watcher) && inCourse(watcher.getLocation())) {
                teleport(watcher, world.getSpawnLocation());
            }
        }
        removeTagged();
        // Passing true also removes dropped items from the course.
        sweepCourse(true);
        // Put back every block the course replaced.
        for (BlockState state : originalBlocks.values()) {
            // update(true, false) forces the saved block back without physics updates, in
            // placement order.
            state.update(true, false);
        }
        originalBlocks.clear();
        for (ChunkKey key : ownedTickets) {
            world.getChunkAt(key.x(), key.z()).removePluginChunkTicket(plugin);
        }
        ownedTickets.clear();
        // A null saved value leaves the rule as it is.
        if (previousKeepInventory != null) {
            world.setGameRule(GameRule.KEEP_INVENTORY, previousKeepInventory);
        }
        world.setDifficulty(previousDifficulty);
        for (Player watcher : Bukkit.getOnlinePlayers()) {
            watcher.resetTitle();
        }
        overlay.recordSystem(NAME + " stopped");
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
     * Clears the whole inventory, armour and off-hand, puts four cooked beef in the selected first
     * slot, and refills health, food and saturation.
     */
    private void giveKit(Player player) {
        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        inventory.setArmorContents(null);
        inventory.setItemInOffHand(null);
        inventory.setItem(0, new ItemStack(Material.COOKED_BEEF, 4));
        inventory.setHeldItemSlot(0);
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(20f);
    }

    /**
     * Null when no streamer id is set or that player is not online.
     */
    private Player streamer() {
        Player player = streamerId == null ? null : Bukkit.getPlayer(streamerId);
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * Compares with streamerId; a null id matches nobody.
     */
    private boolean isStreamer(Player player) {
        return player.getUniqueId().equals(streamerId);
    }

    /** Places the next BUILD_BUDGET cells of the course layout; called once per tick while building. */
    private void buildCourse() {
        // Cells are numbered x-major: cursor c maps to x = c/270 - 1, y = (c/9) % 30 and z = c % 9
        // - 4. For example, c 275 gives x 0, y 0, z 1.
        int end = Math.min(BUILD_VOLUME, buildCursor + BUILD_BUDGET);
        while (buildCursor < end) {
            int x = buildCursor / (30 * 9) - 1;
            int y = (buildCursor / 9) % 30;
            int z = buildCursor % 9 - 4;
            place(x, y, z, courseMaterial(x, y, z));
            buildCursor++;
        }
    }

    /** The block at one local course cell. */
    private static Material courseMaterial(int x, int y, int z) {
        // Cells are compared against this double height; integer rows equal it only where the
        // surface is whole.
        double surface = surface(x);
        // The back wall is at x -1 and the side walls at z ±4; at x -1 the surface is 1, so glass
        // fills y 0..4.
        if (x < 0 || Math.abs(z) == 4) {
            // Glass back and side walls, up to three blocks above the surface.
            return y <= surface + 3 ? Material.GLASS : Material.AIR;
        }
        if (x >= GAUGE_X) {
            // The lightning rod stands at x 61 on the centre line, at surface height 25.
            if (x == LAST_X - 1 && z == 0 && y == surface) {
                return Material.LIGHTNING_ROD;
            }
            // Gold finish platform under the middle of the top ledge.
            return Math.abs(z) <= 1 && y == surface - 1 ? Material.GOLD_BLOCK : Material.AIR;
        }
        Eddy eddy = eddyAt(x);
        if (eddy == null) {
            // Ledge between stages: the wheel grindstone, a glass gate two columns on, and a stone deck.
            if (x >= STRIDE && x % STRIDE == 0 && z == 3 && y == surface) {
                return Material.GRINDSTONE;
            }
            // Two rows starting at the surface in the third column of ledges 1..3 (x 21, 40, 59),
            // across z -3..3 because z ±4 is wall; setGate opens and closes these same cells.
            if (x >= STRIDE && x % STRIDE == 2 && y >= surface && y < surface + 2) {
                return Material.GLASS;
            }
            // The ledge deck lies one row under the surface.
            return y == surface - 1 ? Material.STONE_BRICKS : Material.AIR;
        }
        // Eddy columns are solid from the stage's base row (stage*8) up to just under the surface,
        // and air elsewhere.
        if (y < eddy.stage() * RISE || y >= surface) {
            return Material.AIR;
        }
        // Half-block surfaces are topped with a slab.
        boolean reducer = y + 0.5 == surface;
        if (Math.abs(z) <= 1) {
            // Open channel down the middle.
            return reducer ? Material.PRISMARINE_SLAB : Material.PRISMARINE;
        }
        if (eddy.shelters(z)) {
            return reducer ? Material.MOSSY_STONE_BRICK_SLAB : Material.MOSSY_STONE_BRICKS;
        }
        // Unsheltered side of the eddy.
        return reducer ? Material.DARK_PRISMARINE_SLAB : Material.DARK_PRISMARINE;
    }

    /** Places relative to the local floor, only touching cells that differ and remembering the original. */
    private void place(int x, int y, int z, Material material) {
        // Local to world: x0 + x, floorY + y, z0 + z.
        Block block = world.getBlockAt(x0 + x, floorY + y, z0 + z);
        // Air over air is skipped before any block data is created.
        if (material == Material.AIR && block.getType() == Material.AIR) {
            return;
        }
        BlockData data = material.createBlockData();
        if (data instanceof FaceAttachable faceAttachable) {
            // Grindstones stand on the floor.
            faceAttachable.setAttachedFace(FaceAttachable.AttachedFace.FLOOR);
        }
        // Cells that already match are not recorded, so only blocks that were really altered are
        // restored.
        if (data.equals(block.getBlockData())) {
            return;
        }
        // The first capture wins, so a gate cell toggled many times is still restored to the block
        // it held before the course.
        originalBlocks.computeIfAbsent(block, Block::getState);
        // false: the block is set without a physics update.
        block.setBlockData(data, false);
    }

    /** Opens (AIR) or closes (GLASS) one gate row at a section ledge, restore-tracked. */
    private void setGate(int ledge, Material material) {
        // The gate sits in the ledge's third column; ledge 1 gives x 21 at surface 9, so rows 9
        // and 10 across z -3..3.
        int x = ledge * STRIDE + 2;
        int baseY = (int) surface(x);
        for (int z = -3; z <= 3; z++) {
            place(x, baseY, z, material);
            place(x, baseY + 1, z, material);
        }
    }

    private void tick() {
        ticks++;
        // A delayed gift title shows on the first tick at or after showAt.
        if (pendingGiftTitle != null && ticks >= pendingGiftTitle.showAt()) {
            title(pendingGiftTitle.text(), pendingGiftTitle.subtitle());
            pendingGiftTitle = null;
        }
        Player player = streamer();
        // The kit waits for a living streamer; needsKit is set by onRespawn.
        if (player != null && !player.isDead() && needsKit) {
            giveKit(player);
            needsKit = false;
        }

        if (building) {
            buildCourse();
            if (player != null && !player.isDead()) {
                // The streamer is held on ledge 0 every tick while cells are placed around them.
                teleport(player, ledgeLocation(0));
            }
            if (buildCursor == BUILD_VOLUME) {
                building = false;
                // The timer restarts 20 ticks after building ends, so build time is not counted,
                // and the gauge is spawned only now.
                nextTimerTick = ticks + 20L;
                ensureGauge();
                overlay.recordSystem("The millrace is ready");
                plugin.refreshOverlayState();
            }
            return;
        }

        if (player == null) {
            // With the streamer offline, queued gifts are announced and discarded, one per tick.
            if (!queuedGifts.isEmpty()) {
                offlineGift(queuedGifts.removeFirst());
            }
            return;
        }
        // A dead streamer keeps the queue until they are alive again.
        if (player.isDead()) {
            return;
        }

        if (!queuedGifts.isEmpty()) {
            applyGift(player, queuedGifts.removeFirst());
        }
        // After the run ends, only gifts are handled; the movement checks stop.
        if (won || lost) {
            return;
        }

        Location at = player.getLocation();
        int lx = at.getBlockX() - x0;
        int lz = at.getBlockZ() - z0;
        int bank = wheels * STRIDE;
        // A washout happens in another world, behind the banked ledge column, or more than 1.5
        // below that ledge's surface. With one wheel, bank is 19 and the limit is floorY + 9 - 1.5
        // = floorY + 7.5.
        if (!world.equals(at.getWorld()) || lx < bank || at.getY() < floorY + surface(bank) - 1.5) {
            // Behind the banked ledge or fallen off the course: back to the checkpoint.
            washouts++;
            teleport(player, ledgeLocation(wheels));
            title("Washed out", "Back to ledge " + wheels);
            effect(player.getLocation(), Particle.SPLASH, Sound.ENTITY_GENERIC_SPLASH);
            return;
        }

        if (wheels == STAGES) {
            // All wheels cranked: standing on the finish platform wins.
            if (lx >= GAUGE_X && lx <= LAST_X && Math.abs(lz) <= 1 && onSurface(at, lx) && player.isOnGround()) {
                finish(true);
            }
            return;
        }

        int nextLedge = wheels + 1;
        int nextX = nextLedge * STRIDE;
        // Block centre of the next wheel column at z 3, half a block above the surface.
        Location alcove = location(nextX, surface(nextX) + 0.5, 3.0);
        // Coming within 1.5 blocks of the alcove cranks the wheel, so walking up to the grindstone
        // is enough; onInteract offers right-click as a second way.
        if (at.distanceSquared(alcove) <= 1.5 * 1.5) {
            crank(player);
            return;
        }

        Eddy eddy = eddyAt(lx);
        // The current applies only in eddies of the current stage, within |z| <= 3, with no calm
        // active and with the player's feet on the surface.
        if (eddy != null && eddy.stage() == wheels
                && Math.abs(lz) <= 3 && calmUntil <= ticks && onSurface(at, lx)
                && (!eddy.shelters(lz) || isReversed(eddy))) {
            // The current pushes back toward the ledge unless calmed or in an unreversed shelter.
            Vector velocity = player.getVelocity();
            // The x speed is replaced, not added, so it holds at -currentStrength; falling speed
            // is held at -0.1 or slower and z speed is damped to 60%.
            player.setVelocity(new Vector(-currentStrength,
                    Math.max(-0.1, velocity.getY()), velocity.getZ() * 0.6));
        }

        // Particles are drawn every 5 ticks and the arrow every 10.
        if (ticks % 5L == 0L) {
            drawWater(lx);
            drawMarkers();
            if (ticks % 10L == 0L) {
                // The arrow targets the next eddy ahead, reversed or not, and is drawn above the
                // next wheel.
                drawArrow(nextEddy(at.getX() - x0, false), nextX);
            }
        }
    }

    /**
     * Runs on its own task every 20 ticks: sweeps mobs, keeps the gauge alive, prunes expired
     * effects and drives the round timer.
     */
    private void second() {
        sweepCourse(false);
        if (!building) {
            ensureGauge();
        }
        // Expired entries are dropped; isReversed and drawMarkers already ignore them.
        reversedUntil.values().removeIf(until -> until <= ticks);
        highlightedUntil.values().removeIf(until -> until <= ticks);
        // One second elapses per 20 counted ticks, because the check uses ticks rather than this
        // task's schedule; building, won and lost pause the timer.
        if (!building && !won && !lost && ticks >= nextTimerTick) {
            nextTimerTick = ticks + 20L;
            // In timerless mode the countdown is skipped but nextTimerTick still advances;
            // reaching zero loses the run.
            if (!timerless() && --remainingSeconds <= 0) {
                finish(false);
            }
        }
        plugin.refreshOverlayState();
    }

    /**
     * True when the feet are within 0.1 of the column's surface height, so a jumping or falling
     * player is not pushed.
     */
    private boolean onSurface(Location at, int x) {
        return Math.abs(at.getY() - (floorY + surface(x))) <= 0.1;
    }

    /** Opens the stage's sluice: the checkpoint moves up and the way resets for the next stage. */
    private void crank(Player player) {
        // Raising wheels moves the checkpoint, and the new ledge's gate is opened.
        wheels++;
        setGate(wheels, Material.AIR);
        // Calm ends, and surges and markers of the stages now passed are dropped.
        calmUntil = 0;
        reversedUntil.keySet().removeIf(eddy -> eddy.stage() < wheels);
        highlightedUntil.keySet().removeIf(eddy -> eddy.stage() < wheels);
        int bank = wheels * STRIDE;
        // A player behind the new bank would be washed out on the next tick, so they are moved
        // onto it.
        if (player.getLocation().getBlockX() < x0 + bank) {
            teleport(player, ledgeLocation(wheels));
        }
        title("Wheel " + wheels + "/" + STAGES, "Sluice open, ledge banked");
        effect(location(bank, surface(bank) + 0.7, 3.0), Particle.SPLASH, Sound.BLOCK_GRINDSTONE_USE);
        plugin.refreshOverlayState();
    }

    /**
     * Called with false when time runs out and with true on the finish platform; it clears timed
     * effects and any delayed title before showing the result.
     */
    private void finish(boolean won) {
        this.won = won;
        lost = !won;
        calmUntil = 0;
        reversedUntil.clear();
        highlightedUntil.clear();
        pendingGiftTitle = null;
        title(won ? "Victory!" : "Defeat!", won ? "The weir is open" : "Out of time");
        announce((won ? "Victory!" : "Defeat!") + " " + (won ? "The weir is open" : "Out of time"));
        effect(ledgeLocation(wheels), won ? Particle.FIREWORK : Particle.SPLASH,
                won ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_WITHER_DEATH);
        overlay.recordSystem(NAME + (won ? " won" : " lost"));
        plugin.refreshOverlayState();
    }

    /** Whether a surge currently reverses this eddy's shelter. */
    private boolean isReversed(Eddy eddy) {
        // A missing entry counts as 0, which is never greater than ticks.
        return reversedUntil.getOrDefault(eddy, 0L) > ticks;
    }

    /** The first eddy ahead of a local x, optionally skipping reversed ones. */
    private Eddy nextEddy(double localX, boolean requireCurrent) {
        // Depends on EDDIES order. An eddy counts as ahead until the player is 2 columns past its
        // start: with start 3, x 4.9 still counts it and x 5.0 does not. Eddies of later stages
        // always count, and the result is null once wheels equals STAGES.
        for (Eddy eddy : EDDIES) {
            boolean ahead = eddy.stage() > wheels
                    || (eddy.stage() == wheels && eddy.startX() > localX - 2.0);
            if (ahead && (!requireCurrent || !isReversed(eddy))) {
                return eddy;
            }
        }
        return null;
    }

    /** Current particles around the streamer within the current stage. */
    private void drawWater(int playerX) {
        if (calmUntil > ticks) {
            return;
        }
        // The range stays inside the current stage's eddy columns, within three columns of the
        // player, so eddyAt is never null below; with the player at x 1 in stage 0, columns 3..4
        // are drawn.
        int start = Math.max(wheels * STRIDE + 3, playerX - 3);
        int end = Math.min((wheels + 1) * STRIDE - 1, playerX + 3);
        for (int x = start; x <= end; x++) {
            Eddy eddy = eddyAt(x);
            for (int z = -3; z <= 3; z++) {
                // A checkerboard that flips every 5 ticks, so only half the cells show particles
                // on each draw.
                if (((ticks / 5L + x + z) & 1L) != 0L) {
                    continue;
                }
                boolean shelter = eddy.shelters(z);
                // The same rule as the push in tick; reversed shelters show bubble pops instead of
                // splashes.
                if (!shelter || isReversed(eddy)) {
                    world.spawnParticle(shelter ? Particle.BUBBLE_POP : Particle.SPLASH,
                            location(x, surface(x) + 0.12, z), 1, 0.14, 0.02, 0.14, 0.01);
                }
            }
        }
    }

    /** Marked eddies: a particle that walks along the shelter cells. */
    private void drawMarkers() {
        for (var entry : highlightedUntil.entrySet()) {
            if (entry.getValue() <= ticks) {
                continue;
            }
            Eddy eddy = entry.getKey();
            // Two samples per column, one per shelter row; for eddy 3..7 there are 10 samples, and
            // phase 7 gives x 6 at z side*3.
            int samples = 2 * (eddy.endX() - eddy.startX() + 1);
            int phase = (int) ((ticks / 5L) % samples);
            int x = eddy.startX() + phase / 2;
            Location point = location(x, surface(x) + 0.25, eddy.side() * (2 + phase % 2));
            world.spawnParticle(Particle.HAPPY_VILLAGER, point, 1);
            world.spawnParticle(Particle.END_ROD, point, 1, 0, 0.05, 0, 0.01);
        }
    }

    /** A blue particle arrow above the next wheel pointing toward the target eddy's side. */
    private void drawArrow(Eddy target, int nextX) {
        if (target == null) {
            return;
        }
        Location base = location(nextX, surface(nextX) + 2.0, 0.0);
        // The shaft is seven points along z from -1.05 to 1.05.
        for (int i = -3; i <= 3; i++) {
            arrowPoint(base, 0.0, target.side() * i * 0.35);
        }
        for (int i = 1; i <= 2; i++) {
            // The head points sit above and below the shaft at z side*0.8 and side*0.55, closing
            // toward the shaft's end on the target side.
            double z = target.side() * (1.05 - i * 0.25);
            arrowPoint(base, i * 0.25, z);
            arrowPoint(base, -i * 0.25, z);
        }
    }

    private void arrowPoint(Location base, double y, double z) {
        world.spawnParticle(Particle.DUST, base.getX(), base.getY() + y, base.getZ() + z, 1,
                0, 0, 0, 0, BLUE);
    }

    @Override
    public void handleEvent(GameEvent event) {
        // Gifts arriving while the mode is not running are ignored.
        if (!running || event == null) {
            return;
        }
        // Gifts of 999 coins or more hold their title back for 50 ticks.
        Gift gift = new Gift(resolveAction(tiers, event.getCoins()), safeUser(event.getUsername()),
                event.getCoins(), event.getCoins() >= 999 ? ticks + 50L : ticks);
        Player player = streamer();
        if (player == null) {
            // Streamer offline: the gift is only announced.
            offlineGift(gift);
        } else if (building || player.isDead() || needsKit || !queuedGifts.isEmpty()) {
            // Hold gifts while building, dead or awaiting the kit, and keep them behind earlier ones.
            queuedGifts.addLast(gift);
            announce(gift.user() + " sent " + gift.action().label + " (queued)" + endSuffix(gift));
            // This effect plays now; the gift itself takes effect later, in tick.
            effect(player.getLocation(), Particle.END_ROD, Sound.BLOCK_NOTE_BLOCK_PLING);
        } else {
            applyGift(player, gift);
        }
    }

    private String endSuffix(Gift gift) {
        // 999-coin gifts get no suffix because applyGift restarts the run with them.
        return (won || lost) && gift.coins() < 999 ? RUN_OVER : "";
    }

    private void offlineGift(Gift gift) {
        announce(gift.user() + " sent " + gift.action().label + " but the streamer is offline");
    }

    /** Resolves one gift against the current stage state; the streamer is online and playing. */
    private void applyGift(Player player, Gift gift) {
        String prefix = gift.user() + " sent " + gift.action().label;
        if (won || lost) {
            if (gift.coins() >= 999) {
                // After the run ends, a 999 gift closes the gates and starts over from the first ledge.
                for (int stage = 1; stage <= STAGES; stage++) {
                    setGate(stage, Material.GLASS);
                }
                // resetProgress runs before giftTitle because it clears any pending title.
                resetProgress();
                teleport(player, ledgeLocation(0));
                giveKit(player);
                giftTitle(gift, "NEW RUN", "Back to the millrace");
                announce(prefix + " and started a new run");
                effect(player.getLocation(), Particle.FIREWORK, Sound.UI_TOAST_CHALLENGE_COMPLETE);
                overlay.recordSystem(NAME + " restarted");
            } else {
                // Other gifts after the end are only announced.
                announce(prefix + RUN_OVER);
                giftEffect(player.getLocation(), gift.action());
            }
            plugin.refreshOverlayState();
            return;
        }

        switch (gift.action()) {
            case MARK_EDDY -> markShelter(player, gift);
            case LINE -> throwLine(player, gift);
            case CALM -> calm(player, gift);
            case REVERSE_6 -> reverse(player, gift, 6);
            case REVERSE_12 -> reverse(player, gift, 12);
        }
        plugin.refreshOverlayState();
    }

    /** Pulls the streamer to the shelter of the next eddy in this stage, or to the next ledge. */
    private void throwLine(Player player, Gift gift) {
        Location before = player.getLocation();
        // First column of the next ledge.
        int minimumX = (wheels + 1) * STRIDE;
        // There is no pull once all wheels are cranked or when the player is already at or past
        // the next ledge.
        if (wheels == STAGES || before.getX() >= x0 + minimumX) {
            announce(gift.user() + " sent " + gift.action().label + ". Already at the ledge");
            giftEffect(before, gift.action());
            return;
        }
        Location destination = ledgeLocation(wheels + 1);
        // Picks the first eddy of the current stage that starts ahead of the player's world x; if
        // there is none, the next ledge.
        for (Eddy eddy : EDDIES) {
            if (eddy.stage() == wheels && x0 + eddy.startX() > before.getX()) {
                // z side*2.5 plus the half-block centring in location lands at block z -2 for
                // negative-side eddies and z 3 for positive-side ones, both shelter cells.
                destination = location(eddy.startX(), surface(eddy.startX()), eddy.side() * 2.5);
                break;
            }
        }
        destination.setYaw(before.getYaw());
        destination.setPitch(before.getPitch());
        if (world.equals(before.getWorld())) {
            // Particle trail along the throw.
            Vector direction = destination.toVector().subtract(before.toVector())
                    .multiply(1.0 / 12.0);
            // add mutates point, so each of the 12 steps moves one twelfth of the way.
            Location point = before.clone().add(0.0, 0.5, 0.0);
            for (int i = 0; i < 12; i++) {
                world.spawnParticle(Particle.END_ROD, point.add(direction), 1);
            }
        }
        teleport(player, destination);
        giftTitle(gift, "Line thrown!", "from " + gift.user());
        announce(gift.user() + " sent " + gift.action().label);
        giftEffect(destination, gift.action());
    }

    /** Highlights the next unreversed eddy for three seconds. */
    private void markShelter(Player player, Gift gift) {
        Eddy eddy = nextEddy(player.getLocation().getX() - x0, true);
        if (eddy != null) {
            // 60 ticks, three seconds.
            highlightedUntil.put(eddy, ticks + 60L);
            announce(gift.user() + " marked an eddy");
        } else {
            announce(gift.user() + " sent " + gift.action().label + ". No sheltered eddy ahead");
        }
        giftEffect(player.getLocation(), gift.action());
    }

    private void calm(Player player, Gift gift) {
        String text = gift.user() + " sent " + gift.action().label;
        // With every wheel cranked, tick no longer applies the current, so no calm is added.
        if (wheels < STAGES) {
            // With 350 ticks of calm left, requested is ticks + 450, capped to ticks + 400, which
            // reports MAXED; any uncapped stack shows "5 s".
            long requested = Math.max(ticks, calmUntil) + 100L;
            calmUntil = Math.min(requested, ticks + 400L);
            boolean maxed = requested > calmUntil;
            giftTitle(gift, maxed ? "Calm MAXED" : "Calm water", maxed ? "20 s" : "5 s");
            if (maxed) {
                text += ". Calm MAXED";
            }
        } else {
            text += ". The water is already calm";
        }
        announce(text);
        giftEffect(player.getLocation(), gift.action());
    }

    private void reverse(Player player, Gift gift, int seconds) {
        // The target is the next eddy ahead including reversed ones, so surges stack on the same
        // eddy.
        Eddy next = nextEddy(player.getLocation().getX() - x0, false);
        String text = gift.user() + " sent " + gift.action().label;
        if (next == null) {
            text += ". Already past the last eddy";
        } else {
            // Stacks onto a running surge, capped at 30 seconds from now.
            long requested = Math.max(ticks, reversedUntil.getOrDefault(next, 0L)) + seconds * 20L;
            // A 12 s surge on an eddy with 25 s left requests ticks + 500 + 240, which is capped
            // to ticks + 600.
            long until = Math.min(requested, ticks + 600L);
            reversedUntil.put(next, until);
            // A reversed eddy no longer shelters, so its marker goes.
            highlightedUntil.remove(next);
            boolean maxed = requested > until;
            giftTitle(gift, maxed ? "Surge MAXED" : "Surge!",
                    maxed ? "30 s" : "Eddy reversed for " + seconds + " s");
            if (maxed) {
                text += ". Surge MAXED";
            }
        }
        announce(text);
        giftEffect(player.getLocation(), gift.action());
    }

    /**
     * Both surge sizes use the same effect.
     */
    private void giftEffect(Location at, Action action) {
        switch (action) {
            case MARK_EDDY -> effect(at, Particle.HAPPY_VILLAGER, Sound.BLOCK_NOTE_BLOCK_CHIME);
            case LINE -> effect(at, Particle.END_ROD, Sound.ENTITY_FISHING_BOBBER_RETRIEVE);
            case CALM -> effect(at, Particle.SPLASH, Sound.BLOCK_NOTE_BLOCK_CHIME);
            case REVERSE_6, REVERSE_12 -> effect(at, Particle.BUBBLE_POP, Sound.ENTITY_GENERIC_SPLASH);
        }
    }

    /** One managed TextDisplay carrying the gauge words; recreated if someone kills it. */
    private void ensureGauge() {
        // The stored entity is reused only while it is a valid TextDisplay carrying the tag;
        // otherwise a new one is spawned at x 61, 1.8 above the finish surface.
        Entity gauge = gaugeId == null ? null : Bukkit.getEntity(gaugeId);
        if (gauge instanceof TextDisplay && gauge.isValid() && gauge.getScoreboardTags().contains(TAG)) {
            return;
        }
        // The flag is cleared in finally even if the spawn throws.
        spawningNow = true;
        try {
            Location spawnAt = location(LAST_X - 1, surface(GAUGE_X) + 1.8, 0.0);
            // world.spawn runs this consumer before the entity is added to the world, so the tag
            // is present from the start.
            TextDisplay display = world.spawn(spawnAt, TextDisplay.class, managed -> {
                managed.addScoreboardTag(TAG);
                managed.setBillboard(Display.Billboard.CENTER);
                managed.setText(ChatColor.GOLD + "GAUGE");
            });
            gaugeId = display.getUniqueId();
        } finally {
            spawningNow = false;
        }
    }

    private void removeTagged() {
        // The stored id is removed first, then a world-wide scan removes tagged non-player
        // entities, including those from an earlier run.
        Entity gauge = gaugeId == null ? null : Bukkit.getEntity(gaugeId);
        if (gauge != null) {
            gauge.remove();
        }
        gaugeId = null;
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Player) && entity.getScoreboardTags().contains(TAG)) {
                entity.remove();
            }
        }
    }

    /** Clears stray tagged entities and mobs from the course; dropped items too when stopping. */
    private void sweepCourse(boolean gameplayStopping) {
        for (Entity entity : world.getNearbyEntities(courseBox)) {
            if (entity instanceof Player) {
                continue;
            }
            // Tagged entities other than the current gauge are removed.
            if (entity.getScoreboardTags().contains(TAG)) {
                if (!entity.getUniqueId().equals(gaugeId)) {
                    entity.remove();
                }
                continue;
            }
            // Non-player living entities are always removed; dropped items only when stopping.
            if (entity instanceof LivingEntity || (gameplayStopping && entity instanceof Item)) {
                entity.remove();
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (!running || event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK || block == null
                || block.getType() != Material.GRINDSTONE || !inCourse(block.getLocation())) {
            return;
        }
        int lx = block.getX() - x0;
        // Only the three wheel grindstones qualify: local x 19, 38 or 57, z 3, at surface height.
        if (lx < STRIDE || lx > STAGES * STRIDE || lx % STRIDE != 0 || block.getZ() != z0 + 3
                || block.getY() != floorY + surface(lx)) {
            return;
        }
        // Wheel grindstones are never used normally; only the streamer's next wheel cranks.
        event.setCancelled(true);
        if (!building && !won && !lost && isStreamer(event.getPlayer()) && lx == (wheels + 1) * STRIDE) {
            crank(event.getPlayer());
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (!running || !isStreamer(event.getEntity())) {
            return;
        }
        // The streamer keeps the inventory, and drops and XP are cleared.
        event.setKeepInventory(true);
        event.getDrops().clear();
        event.setDroppedExp(0);
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (!running || !isStreamer(event.getPlayer())) {
            return;
        }
        // Respawn is at the checkpoint ledge; tick hands out the kit once the streamer is alive.
        event.setRespawnLocation(ledgeLocation(wheels));
        needsKit = true;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!running || !isStreamer(player)) {
            return;
        }
        // The gauge is checked only once building is over; a streamer outside the course is moved
        // to the checkpoint.
        if (!building) {
            ensureGauge();
        }
        if (!inCourse(player.getLocation())) {
            teleport(player, ledgeLocation(wheels));
        }
        plugin.refreshOverlayState();
    }

    /** No fall damage for the streamer on the course. */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (running && event.getEntity() instanceof Player player && isStreamer(player)
                && event.getCause() == EntityDamageEvent.DamageCause.FALL && inCourse(player.getLocation())) {
            event.setCancelled(true);
        }
    }

    /** No creature spawns in or near the course, except the plugin's own gauge. */
    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        Location spawnAt = event.getLocation();
        // spawningNow exempts spawns made inside ensureGauge.
        if (running && !spawningNow && world.equals(spawnAt.getWorld())
                && spawnBox.contains(spawnAt.toVector())) {
            event.setCancelled(true);
        }
    }

    /**
     * The world check comes first, so locations in other worlds are never inside.
     */
    private boolean inCourse(Location location) {
        return world.equals(location.getWorld()) && courseBox.contains(location.toVector());
    }

    /**
     * False whenever the mode is not running, so every block handler below is inert then.
     */
    private boolean protectedBlock(Block block) {
        return running && inCourse(block.getLocation());
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (protectedBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (protectedBlock(event.getBlockPlaced())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(BlockExplodeEvent event) {
        if (running) {
            // The explosion still happens but loses the course blocks from its block list.
            event.blockList().removeIf(this::protectedBlock);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (running) {
            event.blockList().removeIf(this::protectedBlock);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent event) {
        if (protectedBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (protectedBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onChangeBlock(EntityChangeBlockEvent event) {
        if (protectedBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        if (protectedBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onForm(BlockFormEvent event) {
        if (protectedBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpread(BlockSpreadEvent event) {
        if (protectedBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        if (protectedBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        // Counted from one and capped at 3, so it stays 3 after the last wheel.
        int stage = Math.min(STAGES, wheels + 1);
        int calmSeconds = secondsLeft(calmUntil);
        int surgeSeconds = 0;
        // Reports the longest remaining surge across all eddies.
        for (long until : reversedUntil.values()) {
            surgeSeconds = Math.max(surgeSeconds, secondsLeft(until));
        }
        Player player = streamer();
        // When the streamer is offline or in another world, the checkpoint ledge's middle column
        // is used.
        double playerX = player == null || !world.equals(player.getWorld())
                ? wheels * STRIDE + 1.5 : player.getLocation().getX() - x0;
        // The reported eddy is the next one ahead, reversed or not, and is null after the run
        // ends.
        Eddy markedEddy = won || lost ? null : nextEddy(playerX, false);
        state.put("status", building ? "building" : won ? "won" : lost ? "lost" : "running");
        state.put("wheels", wheels);
        state.put("stage", stage);
        state.put("checkpointLedge", wheels);
        state.put("calmSeconds", calmSeconds);
        state.put("surgeSeconds", surgeSeconds);
        state.put("markedEddy", markedEddy == null ? null : markedEddy.label());
        state.put("washouts", washouts);
        state.put("won", won);
        state.put("lost", lost);
        state.put("maxSeconds", maxSeconds);

        // A cursor of 8640 shows 50%.
        String text = building ? "Building the millrace... " + (buildCursor * 100 / BUILD_VOLUME) + "%"
                : "Wheel " + stage + "/" + STAGES;
        if (calmSeconds > 0) {
            text += " | Calm " + calmSeconds + " s";
        }
        if (surgeSeconds > 0) {
            text += " | Surge " + surgeSeconds + " s";
        }
        if (won || lost) {
            text += won ? " | VICTORY" : " | DEFEAT";
        }
        state.put("actionBar", text);

        // Timerless mode sends no timerSeconds or timerDirection fields.
        if (timerless()) {
            state.put("timer", "No timer");
            state.put("timerMode", "off");
        } else {
            state.put("timer", String.format(Locale.ROOT, "%02d:%02d", remainingSeconds / 60, remainingSeconds % 60));
            state.put("timerSeconds", remainingSeconds);
            state.put("timerDirection", "down");
        }
        state.put("topGifters", overlay.snapshotTopGifters(5));
        state.put("recentEvents", overlay.snapshotRecentEvents());
        return state;
    }

    private int secondsLeft(long endTick) {
        // Rounds up: 21 ticks left shows 2, 20 shows 1, and none or past shows 0.
        return (int) ((Math.max(0L, endTick - ticks) + 19L) / 20L);
    }

    private boolean timerless() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    private Location location(double x, double y, double z) {
        // Centres on the block in x and z but not in y; yaw -90 faces +x, along the course.
        return new Location(world, x0 + x + 0.5, floorY + y, z0 + z + 0.5, -90f, 0f);
    }

    private Location ledgeLocation(int ledge) {
        // The middle of the three ledge columns: ledge 1 is x 20 at height 9, and ledge 3 is x 58
        // at height 25.
        int clearX = ledge * STRIDE + 1;
        return location(clearX, surface(clearX), 0.0);
    }

    private void teleport(Player player, Location destination) {
        // Velocity is zeroed before and after, and fall distance is reset, so no momentum or fall
        // damage carries over.
        player.setVelocity(new Vector());
        player.setFallDistance(0f);
        player.teleport(destination);
        player.setVelocity(new Vector());
    }

    private static String safeUser(String username) {
        // Drops every character outside letters, digits, underscore and dot, so "a b-c!" becomes
        // "abc"; the result is cut to 32 characters, and an empty result becomes "A viewer".
        String clean = (username == null ? "" : username).replaceAll("[^a-zA-Z0-9_.]", "");
        return clean.isEmpty() ? "A viewer" : clean.substring(0, Math.min(32, clean.length()));
    }

    private void announce(String message) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[" + NAME + "] " + ChatColor.WHITE + message);
    }

    private void title(String title, String subtitle) {
        // Sent to every online player, with no fade-in and an 8-tick fade-out.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(title, ChatColor.YELLOW + subtitle, 0,
                    outcomeTitleStayTicks(title, 40), 8);
        }
    }

    private void giftTitle(Gift gift, String title, String subtitle) {
        // A gift whose titleAfter is still ahead parks its title for tick to show.
        if (ticks < gift.titleAfter()) {
            pendingGiftTitle = new GiftTitle(title, subtitle, gift.titleAfter());
        } else {
            title(title, subtitle);
        }
    }

    private void effect(Location origin, Particle particle, Sound sound) {
        // Twelve particles 0.6 above the origin; the sound plays at the origin itself.
        origin.getWorld().spawnParticle(particle, origin.clone().add(0, 0.6, 0), 12, 0.4, 0.3, 0.4, 0.02);
        origin.getWorld().playSound(origin, sound, 1f, 1.1f);
    }
}
