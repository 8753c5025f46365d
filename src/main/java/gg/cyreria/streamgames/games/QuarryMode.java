/*
 * Runs a viewer-driven survival round inside a walled pit that it builds block by block in an
 * arena world and restores when the round ends. start saves the streamer's and the world's
 * settings, claims chunk tickets, registers this listener and schedules tick (every tick) and
 * second (every 20 ticks); stop undoes each of these. tick places the pit in batches and then
 * opens a nomination window, after which one mineral is banned by chat or by default and its seams
 * collapse. The streamer mines regenerating seams, spends six of an allowed mineral at the bench
 * for each of three repairs, and wins by clicking the pump, or loses when the timer runs out.
 * Donation events become gift actions through coin tiers and are queued while the pit builds or
 * the streamer is dead.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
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
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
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
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Quarry of Last Resort: a buildless local survival run.
 */
public class QuarryMode extends GameMode implements Listener {

    /**
     * Identifier handed to the GameMode superclass constructor.
     */
    public static final String MODE_ID = "quarry";

    /**
     * Scoreboard tag put on every entity this mode spawns (overflow ore drops and the text
     * display), so sweepTagged can find them in the world even after their UUID has left the
     * tagged set.
     */
    private static final String TAG = "tti_quarry";
    /**
     * Most blocks buildBudget places per tick. The pit is 33 × 23 × 9 = 6831 blocks, so building
     * takes five ticks: four full batches of 1500 and a last one of 831.
     */
    private static final int BUILD_BUDGET = 1500;

    /**
     * One viewer gift action.
     */
    enum Action {
        HIGHLIGHT("highlight", "a seam highlight"),
        DELIVER("deliver", "a delivery"),
        REOPEN("reopen", "a seam reopen"),
        BURY_4("bury-4", "a cave-in"),
        BURY_8("bury-8", "a big cave-in");

        /**
         * Normalised form that fromKey compares against, in lower case with hyphens.
         */
        private final String key;
        /** Friendly name shown in chat. */
        private final String label;

        Action(String key, String label) {
            this.key = key;
            this.label = label;
        }

        /**
         * Parses an action key ("bury-4", "bury_4", "BURY 4", ...). Returns null if the key names no action.
         */
        static Action fromKey(String raw) {
            if (raw == null) {
                return null;
            }
            // Folds case and turns underscores and spaces into hyphens, so " BURY_4" and "bury 4"
            // both become "bury-4" before the comparison.
            String k = raw.trim().toLowerCase(java.util.Locale.ROOT)
                    .replace('_', '-').replace(' ', '-');
            for (Action action : values()) {
                if (action.key.equals(k)) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * Builds the default voc-tier ladder: coins THRESHOLD (inclusive) → action.
     * TreeMap.floorEntry selects the gift whose threshold is ≤ coins — so 1-4 coins highlights, 5-98
     * delivers, 99-498 reopens, 499-998 buries 4, and 999-1000+ buries 8.
     */
    static TreeMap<Integer, Action> defaultTiers() {
        TreeMap<Integer, Action> tiers = new TreeMap<>();
        tiers.put(1, Action.HIGHLIGHT);
        tiers.put(5, Action.DELIVER);
        tiers.put(99, Action.REOPEN);
        tiers.put(499, Action.BURY_4);
        tiers.put(999, Action.BURY_8);
        return tiers;
    }

    /**
     * Resolves an incoming coin total to the action for the highest tier whose threshold it meets
     * (floor lookup). Falls back to the lowest tier when no threshold is met.
     */
    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        // With a null or empty map the built-in ladder is used, so the floor lookup always has
        // entries.
        if (tiers == null || tiers.isEmpty()) {
            tiers = defaultTiers();
        }
        // Negative totals are clamped to 0. Example with the default ladder: 250 coins floors to
        // the 99 entry, giving REOPEN; 5000 floors to 999, giving BURY_8.
        Map.Entry<Integer, Action> tier = tiers.floorEntry(Math.max(0, coins));
        // Reached only when every threshold is above the coin total, for example 0 coins against a
        // ladder that starts at 1, which yields HIGHLIGHT.
        if (tier == null) {
            tier = tiers.firstEntry();
        }
        return tier.getValue();
    }

    /**
     * Each mineral pairs the ore block placed in its seams with the item that mining gives and
     * that the ban removes; key is the lower-cased label that chat and config are matched against.
     */
    private enum Mineral {
        COPPER("Copper", Material.COPPER_ORE, Material.RAW_COPPER, "copper ore", "raw copper"),
        IRON("Iron", Material.IRON_ORE, Material.RAW_IRON, "iron ore", "raw iron"),
        COAL("Coal", Material.COAL_ORE, Material.COAL, "coal ore"),
        REDSTONE("Redstone", Material.REDSTONE_ORE, Material.REDSTONE, "redstone ore", "red stone", "dust");

        final String label;
        final String key;
        final Material ore;
        final Material item;
        final List<String> aliases;

        Mineral(String label, Material ore, Material item, String... aliases) {
            this.label = label;
            this.key = label.toLowerCase(java.util.Locale.ROOT);
            this.ore = ore;
            this.item = item;
            this.aliases = List.of(aliases);
        }

        /**
         * Exact match only. Each mineral's key is checked, then its aliases, both as written and
         * with spaces removed, so "rawiron" matches IRON. Minerals are tried in declaration order
         * and the first hit wins; null when nothing matches.
         */
        static Mineral match(String input) {
            for (Mineral mineral : values()) {
                if (mineral.key.equals(input)) {
                    return mineral;
                }
                for (String alias : mineral.aliases) {
                    if (alias.equals(input) || alias.replace(" ", "").equals(input)) {
                        return mineral;
                    }
                }
            }
            return null;
        }
    }

    /**
     * One repair stage. seated is the title shown when it is paid for. Either mineral can pay, and
     * in each entry the two differ, so a single ban always leaves one payable option.
     */
    private record Repair(String name, String seated, Mineral primary, Mineral substitute) {}

    private static final List<Repair> REPAIRS = List.of(
            new Repair("Intake Pipe", "Pipe seated!",    Mineral.COPPER, Mineral.IRON),
            new Repair("Gearbox",     "Gearbox seated!", Mineral.IRON,   Mineral.REDSTONE),
            new Repair("Boiler Seal", "Seal seated!",    Mineral.COAL,   Mineral.COPPER)
    );
    /**
     * Units of one mineral a repair consumes. A delivery adds COST / 3 = 2 units to the workbench
     * stock.
     */
    private static final int COST = 6;

    // ---- nomination parsing -----------------------------------------------------------
    private static final Set<String> FILLER = Set.of(
            "ban", "banned", "delete", "remove", "no", "the", "a", "please", "pls", "block");

    /**
     * Pulls the requested material out of a chat line.  The whole phrase is tried first (so "red
     * stone" matches as one alias), then the words joined, then individual words for sentences such as
     * "please ban the raw copper".
     */
    private static Mineral nomination(String raw) {
        // Lower-cases the line and then removes every character other than a–z and space, so
        // digits, underscores and punctuation vanish: "RAW_COPPER!" becomes "rawcopper", which
        // matches through the alias with its space removed.
        String lower = raw.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z ]", "").trim();
        List<String> words = new ArrayList<>();
        for (String word : lower.split(" +")) {
            if (!word.isEmpty() && !FILLER.contains(word)) {
                words.add(word);
            }
        }
        // Whole phrase first, so "red stone" matches the two-word alias; joining the words with no
        // space then catches "red stone" typed as separate words.
        Mineral mineral = Mineral.match(String.join(" ", words));
        if (mineral == null) {
            mineral = Mineral.match(String.join("", words));
        }
        // Falls back to single words in order and stops at the first that names a mineral: "i want
        // iron" gives IRON. No match, or no words left after filtering, returns null.
        for (String word : words) {
            if (mineral != null) {
                break;
            }
            mineral = Mineral.match(word);
        }
        return mineral;
    }

    /**
     * Offset from the pit centre in blocks; y = 0 is the floor layer and y = HEIGHT the ceiling.
     */
    private record Pos(int x, int y, int z) {
        Pos above(int n) {
            return new Pos(x, y + n, z);
        }
    }

    // ---- geometry (local offsets from the quarry centre) ------------------------------
    private static final int RX = 16, RZ = 11, HEIGHT = 8;
    /**
     * z values of the four openings in the inner wall at x = -3.
     */
    private static final int[] SHORTCUT_Z = {-6, -2, 2, 6};
    private static final Pos BENCH = new Pos(12, 1, -3);
    private static final Pos PUMP = new Pos(12, 1, 3);
    /**
     * Twelve seam bases: four along the wall at x = -15 and four each along the walls at z = -10
     * and z = 10. Each base is the bottom of a three-block ore column.
     */
    private static final List<Pos> SEAM_BASES =
            List.of(
                    new Pos(-15, 1, -7), new Pos(-15, 1, -3), new Pos(-15, 1, 2), new Pos(-15, 1, 7),
                    new Pos(-14, 1, -10), new Pos(-12, 1, -10), new Pos(-10, 1, -10), new Pos(-7, 1, -10),
                    new Pos(-14, 1, 10), new Pos(-12, 1, 10), new Pos(-10, 1, 10), new Pos(-7, 1, 10));
    /**
     * Maps each of the 36 seam blocks (three per base, y 1 to 3) to its base; design, onBreak and
     * restoreOre use it to get from a block to its seam's mineral.
     */
    private final Map<Pos, Pos> seamBases = new LinkedHashMap<>();
    /**
     * Mineral currently assigned to each seam base; lockBan reads it and reopen rewrites it.
     */
    private final Map<Pos, Mineral> seams = new LinkedHashMap<>();

    /**
     * Three copies of each of the four minerals give exactly twelve entries, one per base,
     * shuffled every run. The keys never change, so on a new run put overwrites the old entries
     * and both maps keep their size.
     */
    private void shuffleSeams() {
        List<Mineral> mix = new ArrayList<>();
        for (Mineral mineral : Mineral.values()) {
            mix.addAll(java.util.Collections.nCopies(3, mineral));
        }
        Collections.shuffle(mix);
        for (int i = 0; i < SEAM_BASES.size(); i++) {
            Pos base = SEAM_BASES.get(i);
            seams.put(base, mix.get(i));
            for (int y = 0; y < 3; y++) {
                seamBases.put(base.above(y), base);
            }
        }
    }

    /**
     * True only at x = -3 with z in SHORTCUT_Z, at any height; design uses it to mark the floor
     * under the openings and to leave the openings in the wall.
     */
    private boolean shortcutColumn(Pos p) {
        if (p.x() != -3) {
            return false;
        }
        for (int z : SHORTCUT_Z) {
            if (p.z() == z) {
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the block for one local position. The checks run in priority order: floor and
     * ceiling, outer walls, inner wall, bench, pump, seam ore, then air. Lanterns use Java's
     * signed remainder, so x and z of -12, -6, 0, 6 and 12 all give 0, producing a 5 × 5 grid of
     * lights on the floor and ceiling.
     */
    private Material design(Pos p) {
        boolean ceiling = p.y() == HEIGHT;
        if (p.y() == 0 || ceiling) {
            if (!ceiling && shortcutColumn(p)) {
                return Material.YELLOW_CONCRETE; // walking bypass, buryable with mud
            }
            return p.x() % 6 == 0 && p.z() % 6 == 0 ? Material.SEA_LANTERN : Material.SMOOTH_STONE;
        }
        if (Math.abs(p.x()) == RX || Math.abs(p.z()) == RZ) {
            return Material.STONE_BRICKS;
        }
        // The inner wall runs from z = -8 to z = 10 (z = 11 is the outer wall) at heights 1 to 4.
        // Heights 1 and 2 stay open at the four shortcut columns, which gives the eight blocks
        // that bury can fill.
        if (p.x() == -3 && p.z() >= -8 && p.y() <= 4 && !(p.y() <= 2 && shortcutColumn(p))) {
            return Material.STONE_BRICKS; // shortcut wall with 4 small openings
        }
        if (p.equals(BENCH)) {
            return Material.SMITHING_TABLE;
        }
        if (p.equals(PUMP)) {
            return Material.BLAST_FURNACE;
        }
        Pos base = seamBases.get(p);
        if (base == null) {
            return Material.AIR;
        }
        // Seam columns show their mineral's ore. After the build, lockBan, restoreOre and reopen
        // are what change them.
        return seams.get(base).ore;
    }

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState = OverlayState.getInstance();
    /**
     * State of each block before this mode first overwrote it; place records only the first, so
     * stop restores the world and not an in-game state.
     */
    private final Map<Pos, BlockState> originalBlocks = new LinkedHashMap<>();
    /**
     * Only chunks whose ticket this mode added, so stop removes just those tickets.
     */
    private final Set<Chunk> ownedTickets = new HashSet<>();
    /**
     * UUIDs of entities this mode spawned and tagged; sweepTagged prunes entries whose entity is
     * gone or invalid.
     */
    private final Set<UUID> tagged = new HashSet<>();
    /**
     * Workbench stock from delivery gifts. available counts it, and consume spends it before the
     * inventory.
     */
    private final Map<Mineral, Integer> stock = new EnumMap<>(Mineral.class);
    /**
     * Mined seam block mapped to the tick at which its ore returns; tick restores due entries.
     */
    private final Map<Pos, Long> regeneration = new LinkedHashMap<>();
    /**
     * Packed mud placed by bury; onBreak lets these be dug out without a drop.
     */
    private final Set<Pos> rubble = new HashSet<>();
    /**
     * Lower-cased viewer name mapped to the wall-clock milliseconds of their last accepted chat
     * line.
     */
    private final Map<String, Long> userChatTimes = new HashMap<>();
    /**
     * First-in, first-out queue of gifts; tick applies at most one per tick.
     */
    private final Deque<Gift> queuedGifts = new ArrayDeque<>();
    /**
     * Highlighted seam block mapped to the tick at which its sparkle stops.
     */
    private final Map<Pos, Long> highlights = new HashMap<>();
    // ---- voc gift tiers ---------------------------------------------------------------
    /** Coin-threshold tiers; resolved fresh from config every round in {@link #start()}. */
    private TreeMap<Integer, Action> tiers;

    private World world;
    private int centerX;
    private int floorY;
    private int centerZ;
    private BoundingBox courseBox;
    private BoundingBox spawnBox;
    private UUID streamerId;
    private UUID displayId;
    private Location returnLocation;
    private org.bukkit.GameMode returnGameMode;
    private boolean returnFlight;
    private boolean returnFlying;
    private boolean returnInvulnerable;
    private Boolean previousKeepInventory;
    private Difficulty previousDifficulty;
    private BukkitTask tickTask;
    private BukkitTask secondTask;
    private boolean running;
    private boolean building;
    private boolean won;
    private boolean lost;
    /**
     * True only while updateDisplay spawns its text display, so onSpawn lets that one spawn
     * through.
     */
    private boolean spawningNow;
    /**
     * Set on respawn; tick gives the kit once the streamer is alive again.
     */
    private boolean kitOnRespawn;
    /**
     * Next linear index for buildBudget, from 0 to the block total.
     */
    private int buildCursor;
    /**
     * Number of repairs seated, from 0 to REPAIRS.size(); at the maximum the pump can be started.
     */
    private int stage;
    /**
     * Count of chat lines refused by the cooldowns, reported in getState.
     */
    private int chatDropped;
    private int maxSeconds;
    private int remainingSeconds;
    private int nominationSeconds;
    private int regenSeconds;
    /**
     * Tick counter advanced once per tick; every deadline and regeneration time is measured
     * against it.
     */
    private long ticks;
    private long nextTimerTick;
    private long nominationDeadline;
    private long userCooldown;
    private long globalCooldown;
    private long lastGlobalChat;
    private long lastChatNotice;
    private long lastBanWarning;
    private Mineral banned;
    private Mineral defaultBan;
    private String bannedBy;

    /**
     * One gift waiting to be applied; coins is kept because a finished run restarts only on 999 or
     * more, whatever the tiers are.
     */
    private record Gift(Action action, String user, int coins) {}

    public QuarryMode(StreamGamesPlugin plugin) {
        super(MODE_ID);
        this.plugin = plugin;
    }

    /**
     * Reads config and the anchor, saves the streamer's state, claims chunks, registers events and
     * starts both tasks. Any early return leaves nothing registered and running false. The pit
     * itself is built afterwards by tick, not here.
     */
    @Override
    public void start() {
        if (running) {
            return;
        }
        ArenaAnchor anchor = resolveAnchor();
        // A height span under 40 is refused, because the pit needs HEIGHT plus the margins used by
        // the clamp below.
        if (anchor == null || anchor.world().getMaxHeight() - anchor.world().getMinHeight() < 40) {
            plugin.getLogger().warning("Quarry of Last Resort needs an arena world with sufficient build height.");
            return;
        }

        world = anchor.world();
        // Puts the pit 60 blocks below the anchor on x and 1500 below it on z, and 60 blocks above
        // its floor.
        centerX = anchor.centerX() - 60;
        centerZ = anchor.centerZ() - 1500;
        // Keeps the floor 10 blocks above the world's bottom and leaves HEIGHT + 22 blocks above
        // it. Example in a -64..320 world: the range is -54..290, so an anchor floor of 64 becomes
        // 124.
        floorY = clamp(anchor.floorY() + 60, world.getMinHeight() + 10, world.getMaxHeight() - HEIGHT - 22);
        courseBox = new BoundingBox(centerX - RX, floorY, centerZ - RZ, centerX + RX + 1, floorY + HEIGHT + 1, centerZ + RZ + 1);
        spawnBox = courseBox.clone().expand(8.0);
        maxSeconds = Math.max(1, plugin.getConfig().getInt("game.quarry.round-seconds", 300));
        nominationSeconds = Math.max(0, plugin.getConfig().getInt("game.quarry.nomination-seconds", 10));
        // An unknown config value resolves to null and falls back to COAL just below.
        defaultBan = Mineral.match(plugin.getConfig().getString("game.quarry.default-ban", "coal").trim().toLowerCase(java.util.Locale.ROOT));
        if (defaultBan == null) {
            defaultBan = Mineral.COAL;
        }
        regenSeconds = Math.max(1, plugin.getConfig().getInt("game.quarry.seam-regen-seconds", 8));
        userCooldown = Math.max(0, plugin.getConfig().getInt("game.quarry.chat-user-cooldown-ms", 3000));
        globalCooldown = Math.max(0, plugin.getConfig().getInt("game.quarry.chat-global-cooldown-ms", 500));
        tiers = loadTiers();

        streamerId = plugin.getGameManager().getSessionStreamerId();
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            plugin.getLogger().warning("Quarry of Last Resort could not resolve an online streamer.");
            return;
        }

        // Captured before anything is changed, so stop can put the streamer and the world back.
        returnLocation = streamer.getLocation().clone();
        returnGameMode = streamer.getGameMode();
        returnFlight = streamer.getAllowFlight();
        returnFlying = streamer.isFlying();
        returnInvulnerable = streamer.isInvulnerable();
        previousKeepInventory = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        previousDifficulty = world.getDifficulty();

        building = true;
        running = true;
        buildCursor = 0;
        ticks = 0;
        resetRun();
        world.setGameRule(GameRule.KEEP_INVENTORY, true);
        // Only Peaceful is raised, to Normal; any other difficulty is left as it is. stop restores
        // the saved value either way.
        if (previousDifficulty == Difficulty.PEACEFUL) {
            world.setDifficulty(Difficulty.NORMAL);
        }
        // ">> 4" turns block coordinates into chunk coordinates, so every chunk the footprint
        // touches gets a ticket. Example: x from -16 to 16 spans chunks -1 to 1.
        for (int chunkX = (centerX - RX) >> 4; chunkX <= (centerX + RX) >> 4; chunkX++) {
            for (int chunkZ = (centerZ - RZ) >> 4; chunkZ <= (centerZ + RZ) >> 4; chunkZ++) {
                Chunk chunk = world.getChunkAt(chunkX, chunkZ);
                // addPluginChunkTicket returns false when this plugin already holds that chunk's
                // ticket; such chunks are left out of ownedTickets so stop does not release a
                // ticket it did not add.
                if (chunk.addPluginChunkTicket(plugin)) {
                    ownedTickets.add(chunk);
                }
            }
        }

        // Forced sweep first drops every tagged entity left in the world, then stray mobs near the
        // pit are removed before building starts.
        sweepTagged(true);
        sweepCourse(false);
        streamer.setGameMode(org.bukkit.GameMode.SURVIVAL);
        streamer.setFlying(false);
        streamer.setAllowFlight(false);
        streamer.setInvulnerable(false);
        kit(streamer);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // tick begins after 1 tick and repeats every tick; second begins after 20 ticks and
        // repeats every 20.
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        secondTask = Bukkit.getScheduler().runTaskTimer(plugin, this::second, 20L, 20L);
        overlayState.recordSystem("Quarry of Last Resort started");
        plugin.refreshOverlayState();
    }

    /**
     * Reverses start: cancels the tasks, unregisters handlers and drops queued gifts, returns the
     * players, clears entities, restores the saved blocks, releases tickets and restores the game
     * rule and difficulty.
     */
    @Override
    public void stop() {
        if (!running) {
            return;
        }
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
        queuedGifts.clear();

        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            teleportTo(streamer, returnLocation);
            streamer.setGameMode(returnGameMode);
            streamer.setAllowFlight(returnFlight);
            // Flying is restored only if flight is also allowed, since a player cannot fly with
            // flight disabled.
            streamer.setFlying(returnFlight && returnFlying);
            streamer.setInvulnerable(returnInvulnerable);
        }
        // Other players still inside the pit go to world spawn before the blocks around them are
        // restored.
        for (Player player : world.getPlayers()) {
            if (!isStreamer(player) && inside(player.getLocation())) {
                teleportTo(player, world.getSpawnLocation());
            }
        }
        sweepTagged(true);
        sweepCourse(true);
        for (BlockState state : originalBlocks.values()) {
            // Forced update with physics off writes back each saved block state, including ones
            // the pit replaced with air.
            state.update(true, false);
        }
        originalBlocks.clear();
        for (Chunk chunk : ownedTickets) {
            chunk.removePluginChunkTicket(plugin);
        }
        ownedTickets.clear();
        // Null when the rule value could not be read in start; the rule is then left as it is.
        if (previousKeepInventory != null) {
            world.setGameRule(GameRule.KEEP_INVENTORY, previousKeepInventory);
        }
        world.setDifficulty(previousDifficulty);
        banned = null;
        bannedBy = null;
        building = false;
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.resetTitle();
        }
        overlayState.recordSystem("Quarry of Last Resort stopped");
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
    public boolean acceptsChatInput() {
        return true;
    }

    /**
     * Resets counters and per-run collections and reshuffles which mineral each seam holds. It
     * places no blocks, so callers refill the seams themselves.
     */
    private void resetRun() {
        stage = 0;
        remainingSeconds = maxSeconds;
        chatDropped = 0;
        banned = null;
        bannedBy = null;
        kitOnRespawn = false;
        won = false;
        lost = false;
        regeneration.clear();
        highlights.clear();
        rubble.clear();
        stock.clear();
        userChatTimes.clear();
        lastGlobalChat = 0;
        lastChatNotice = 0;
        lastBanWarning = 0;
        shuffleSeams();
    }

    /**
     * Clears the inventory, armour, off-hand and cursor, then gives an Efficiency III iron pickaxe
     * in slot 0 and 8 cooked beef in slot 1, and restores health, hunger and saturation to full.
     */
    private void kit(Player player) {
        player.closeInventory();
        player.setItemOnCursor(null);
        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        inventory.setArmorContents(null);
        inventory.setItemInOffHand(null);
        ItemStack pickaxe = new ItemStack(Material.IRON_PICKAXE);
        pickaxe.addEnchantment(Enchantment.EFFICIENCY, 3);
        inventory.setItem(0, pickaxe);
        inventory.setItem(1, new ItemStack(Material.COOKED_BEEF, 8));
        inventory.setHeldItemSlot(0);
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(20.0f);
    }

    /**
     * Stands on the floor 1.5 blocks short of the bench column on x and midway between the bench
     * (z = -3) and the pump (z = 3).
     */
    private Location startLocation() {
        return new Location(world, centerX + 10.5D, floorY + 1D, centerZ + 0.5D, 90.0f, 0.0f);
    }

    private boolean inside(Location location) {
        // The box's upper corner is set one block past the edge in start, so positions in the
        // outermost blocks count as inside.
        return world.equals(location.getWorld()) && courseBox.contains(location.toVector());
    }

    private Block block(Pos p) {
        return world.getBlockAt(centerX + p.x(), floorY + p.y(), centerZ + p.z());
    }

    /**
     * Inverse of block: converts a world block back into a local offset.
     */
    private Pos local(Block block) {
        return new Pos(block.getX() - centerX, block.getY() - floorY, block.getZ() - centerZ);
    }

    private Location centre(Pos p) {
        return block(p).getLocation().add(0.5D, 0.5D, 0.5D);
    }

    /**
     * Records the world state only on the first write to a position, then sets the block with
     * physics off so neighbours do not react during the build.
     */
    private void place(Pos p, Material material) {
        Block target = block(p);
        originalBlocks.computeIfAbsent(p, ignored -> target.getState());
        target.setBlockData(material.createBlockData(), false);
    }

    /**
     * Places the next batch in layer order: y = index / 759, x = (index % 759) / 23 - 16, z =
     * index % 23 - 11. Example: index 760 gives y 1, x -16 and z -10.
     */
    private void buildBudget() {
        int width = RX * 2 + 1, length = RZ * 2 + 1, height = HEIGHT + 1;
        int layerSize = width * length, total = layerSize * height;
        for (int i = 0; i < BUILD_BUDGET && buildCursor < total; i++) {
            int index = buildCursor++;
            Pos p = new Pos((index % layerSize) / length - RX, index / layerSize, index % length - RZ);
            place(p, design(p));
        }
        // buildCursor never passes total, so this fires once, in the same tick that places the
        // last block; building then turns false and buildBudget is not called again.
        if (buildCursor == total) {
            building = false;
            openNominations();
        }
    }

    /**
     * Sets the nomination deadline and arms the once-per-second round timer. With zero nomination
     * seconds the default ban is locked at once instead of waiting for the next tick.
     */
    private void openNominations() {
        nominationDeadline = ticks + nominationSeconds * 20L;
        nextTimerTick = ticks + 20L;
        announce("Nominate copper, iron, coal or redstone. If nobody nominates in " + nominationSeconds
                + " s, " + defaultBan.label + " is banned");
        if (nominationSeconds == 0) {
            lockBan(defaultBan, null);
        } else {
            changed();
        }
    }

    /**
     * Per-tick loop. It applies a pending respawn kit, advances the build, locks the default ban
     * when the deadline passes, restores due ores, keeps the streamer inside, applies one queued
     * gift and refreshes seam highlights.
     */
    private void tick() {
        ticks++;
        Player streamer = getStreamerPlayer();
        if (streamer != null && !streamer.isDead() && kitOnRespawn) {
            kitOnRespawn = false;
            kit(streamer);
        }
        if (building) {
            buildBudget();
            // While the pit builds, the streamer is held at the start point every tick.
            if (streamer != null && !streamer.isDead()) {
                teleportTo(streamer, startLocation());
            }
            return;
        }
        if (!won && !lost) {
            if (banned == null && ticks >= nominationDeadline) {
                lockBan(defaultBan, null);
            }
            // Each due entry restores its ore and is removed in the same pass; the check stops
            // once the run is won or lost, so mined seams then stay empty.
            regeneration.entrySet().removeIf(entry -> {
                if (ticks < entry.getValue()) {
                    return false;
                }
                restoreOre(entry.getKey());
                return true;
            });
        }
        // A streamer found outside the pit, for example after falling through it or teleporting
        // away, is pulled back to the start.
        if (streamer != null && !streamer.isDead() && !inside(streamer.getLocation())) {
            teleportTo(streamer, startLocation());
        }
        // At most one gift per tick keeps each one visible. Gifts wait while the streamer is dead;
        // with the streamer offline, applyGift announces the gift and discards it.
        if (!queuedGifts.isEmpty() && (streamer == null || !streamer.isDead())) {
            applyGift(queuedGifts.removeFirst(), streamer);
        }
        highlights.entrySet().removeIf(entry -> ticks >= entry.getValue());
        if (ticks % 5 == 0) {
            // Every 5 ticks, a quarter second, each live highlight sparkles again.
            highlights.keySet().forEach(this::sparkle);
        }
    }

    /**
     * Once-per-second loop. It removes tagged strays and mobs, strips banned items from the
     * streamer, shows pump smoke when all repairs are in, counts the timer down and refreshes the
     * display and overlay.
     */
    private void second() {
        sweepTagged(false);
        sweepCourse(false);
        Player streamer = getStreamerPlayer();
        if (streamer != null && enforceBan(streamer)) {
            purgeInventory(streamer);
        }
        if (!building && !won && !lost) {
            if (stage == REPAIRS.size()) {
                particles(centre(PUMP).add(0.0D, 0.7D, 0.0D), Particle.SMOKE);
            }
            // nextTimerTick limits the countdown to once per 20 elapsed ticks of the tick task. In
            // a timerless round remainingSeconds stays at its start value.
            if (ticks >= nextTimerTick) {
                nextTimerTick = ticks + 20L;
                if (!isTimerlessRound() && --remainingSeconds <= 0) {
                    finish(false);
                }
            }
        }
        changed();
    }

    /**
     * Mineral the bench currently asks for: the primary unless it is banned. Every caller checks
     * that stage is below the repair count, since REPAIRS.get would otherwise be out of range.
     */
    private Mineral displayedOption() {
        Repair repair = REPAIRS.get(stage);
        return repair.primary() == banned ? repair.substitute() : repair.primary();
    }

    private int nominationSecondsLeft() {
        if (banned != null || won || lost) {
            return 0;
        }
        if (building) {
            return nominationSeconds;
        }
        // Rounds the ticks left up to whole seconds: 41 ticks gives (41 + 19) / 20 = 3, and a
        // passed deadline gives 0.
        return (int) Math.max(0L, (nominationDeadline - ticks + 19L) / 20L);
    }

    /**
     * Returns a short status for the caller: "building", "run over", "rate limited", "rejected",
     * "ban locked" or "banned <key>". Only the first valid nomination of a run changes anything.
     */
    @Override
    public String handleChatInput(String userName, String rawMessage) {
        if (building) {
            return "building";
        }
        if (!running || won || lost) {
            return "run over";
        }
        String user = safeUser(userName);
        String normalized = user.toLowerCase(java.util.Locale.ROOT);
        long now = System.currentTimeMillis();
        long lastUser = userChatTimes.getOrDefault(normalized, 0L);
        // The 500 ms global window (default) and the 3000 ms per-viewer window are both measured
        // in wall-clock milliseconds; a refused line only increments chatDropped.
        if (now - lastGlobalChat < globalCooldown || now - lastUser < userCooldown) {
            chatDropped++;
            return "rate limited";
        }
        // Recorded before parsing, so a line that names no mineral still starts that viewer's
        // cooldown.
        lastGlobalChat = now;
        userChatTimes.put(normalized, now);

        String clean = cleanText(rawMessage);
        Mineral requested = nomination(clean);
        if (requested == null) {
            String snippet = clean.substring(0, Math.min(16, clean.length()));
            chatNotice(user + ": '" + snippet + "' isn't a quarry material (copper, iron, coal, redstone)", now);
            return "rejected";
        }
        // A ban already in place, including the default one, blocks every later nomination until
        // the next run.
        if (banned != null) {
            chatNotice(banned.label + " is already banned this run", now);
            return "ban locked";
        }
        lockBan(requested, user);
        return "banned " + requested.key;
    }

    /**
     * At most one notice per 5 s is broadcast; notices inside that window are dropped, not queued.
     */
    private void chatNotice(String message, long now) {
        if (now - lastChatNotice >= 5000) {
            lastChatNotice = now;
            announce(message);
        }
    }

    /**
     * Collapses every seam of the mineral (restoreOre turns banned seams into cobbled deepslate),
     * cancels their regeneration and highlights, announces the ban and strips the item from the
     * streamer at once. bannedBy becomes "default" when no viewer is named.
     */
    private void lockBan(Mineral mineral, String user) {
        banned = mineral;
        bannedBy = user == null ? "default" : user;
        for (Map.Entry<Pos, Mineral> seam : seams.entrySet()) {
            if (seam.getValue() == mineral) {
                refillColumn(seam.getKey());
                particles(centre(seam.getKey().above(1)), Particle.CLOUD);
            }
        }
        highlights.keySet().removeIf(p -> seams.get(seamBases.get(p)) == banned);
        String detail = user == null ? "Nobody nominated, default ban" : user + " nominated it";
        title("BANNED: " + mineral.label, detail);
        announce("BANNED: " + mineral.label + ". " + detail);
        world.playSound(startLocation(), Sound.BLOCK_STONE_BREAK, 1.0f, 0.7f);
        Player streamer = getStreamerPlayer();
        if (streamer != null && enforceBan(streamer)) {
            purgeInventory(streamer);
        }
        changed();
    }

    /**
     * Banned seams get cobbled deepslate, which onBreak refuses because it is not the seam's ore.
     */
    private void restoreOre(Pos p) {
        Mineral mineral = seams.get(seamBases.get(p));
        place(p, mineral == banned ? Material.COBBLED_DEEPSLATE : mineral.ore);
    }

    /**
     * Removes the column's pending regeneration before restoring it, so a later regeneration pass
     * cannot overwrite the refill.
     */
    private void refillColumn(Pos base) {
        for (int y = 0; y < 3; y++) {
            Pos pos = base.above(y);
            regeneration.remove(pos);
            restoreOre(pos);
        }
    }

    /**
     * The ban applies only to the streamer while a ban is active and the streamer stands inside
     * the pit.
     */
    private boolean enforceBan(Player player) {
        return running && banned != null && isStreamer(player) && inside(player.getLocation());
    }

    private boolean isBannedItem(ItemStack item) {
        return banned != null && item != null && item.getType() == banned.item;
    }

    /**
     * Clears every inventory slot holding the banned item, then the cursor, and warns only if
     * something was removed.
     */
    private void purgeInventory(Player streamer) {
        PlayerInventory inventory = streamer.getInventory();
        boolean removed = false;
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (isBannedItem(inventory.getItem(slot))) {
                inventory.setItem(slot, null);
                removed = true;
            }
        }
        if (isBannedItem(streamer.getItemOnCursor())) {
            streamer.setItemOnCursor(null);
            removed = true;
        }
        if (removed) {
            banWarning(streamer);
        }
    }

    /**
     * Smoke shows on every removal, while the chat message is limited to one per 5 s.
     */
    private void banWarning(Player streamer) {
        particles(streamer.getLocation().add(0.0D, 1.0D, 0.0D), Particle.SMOKE);
        long now = System.currentTimeMillis();
        if (now - lastBanWarning >= 5000) {
            streamer.sendMessage(banned.label + " is banned this run");
            lastBanWarning = now;
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onPickup(EntityPickupItemEvent event) {
        // The dropped item entity is removed as well as the pickup being cancelled, so it cannot
        // be picked up later.
        if (event.getEntity() instanceof Player streamer && enforceBan(streamer) && isBannedItem(event.getItem().getItemStack())) {
            event.setCancelled(true);
            event.getItem().remove();
            banWarning(streamer);
        }
    }

    private boolean bannedIngredient(ItemStack[] matrix) {
        for (ItemStack item : matrix) {
            if (isBannedItem(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels taking the result and empties the result slot whenever a banned item lies anywhere
     * in the crafting grid.
     */
    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (event.getWhoClicked() instanceof Player streamer && enforceBan(streamer)
                && bannedIngredient(event.getInventory().getMatrix())) {
            event.setCancelled(true);
            event.getInventory().setResult(null);
        }
    }

    /**
     * Empties the preview result, so a recipe with a banned ingredient shows no output.
     */
    @EventHandler
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        if (event.getView().getPlayer() instanceof Player streamer && enforceBan(streamer)
                && bannedIngredient(event.getInventory().getMatrix())) {
            event.getInventory().setResult(null);
        }
    }

    /**
     * Runs at HIGHEST priority over blocks inside the pit. Only the streamer may break blocks, and
     * only during play; of all blocks, only cave-in mud and unbanned seam ore may break. Ore goes
     * straight to the inventory and starts regenerating.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!protectedBlock(block)) {
            return;
        }
        Player player = event.getPlayer();
        Pos pos = local(block);
        // Anyone else, or any break while building or after the run ends, is refused.
        if (!isStreamer(player) || building || won || lost) {
            event.setCancelled(true);
            return;
        }
        if (rubble.contains(pos) && block.getType() == Material.PACKED_MUD) {
            rubble.remove(pos); // cave-in mud can be dug out but yields nothing
        } else {
            Mineral mineral = seams.get(seamBases.get(pos));
            // Walls, bench, pump, collapsed seams and already-mined positions all fail one of
            // these tests and are refused.
            if (mineral == null || mineral == banned || block.getType() != mineral.ore) {
                event.setCancelled(true);
                return;
            }
            // addItem returns whatever did not fit; that overflow is dropped at the streamer's
            // feet, tagged for the sweeps and made pickable at once.
            Map<Integer, ItemStack> overflow = player.getInventory().addItem(new ItemStack(mineral.item));
            for (ItemStack stack : overflow.values()) {
                Item item = world.dropItem(player.getLocation(), stack);
                track(item);
                item.setPickupDelay(0);
            }
            // Schedules the ore's return; the default of 8 s is 160 ticks after this one.
            regeneration.put(pos, ticks + regenSeconds * 20L);
            particles(centre(pos), Particle.CRIT);
            world.playSound(centre(pos), Sound.BLOCK_STONE_BREAK, 0.8f, 1.2f);
        }
        // Vanilla drops and experience are suppressed for both mud and ore, since ore was already
        // handed out.
        event.setDropItems(false);
        event.setExpToDrop(0);
        changed();
    }

    /**
     * Right-clicks on the bench or the pump seat a repair or start the pump; the vanilla use of
     * either block is always cancelled, even for other players.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Block clicked = event.getClickedBlock();
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK || clicked == null || !protectedBlock(clicked)) {
            return;
        }
        Pos pos = local(clicked);
        if (!pos.equals(BENCH) && !pos.equals(PUMP)) {
            return;
        }
        // Skips a click that an earlier handler already denied.
        if (event.useInteractedBlock() == Event.Result.DENY) {
            return;
        }
        event.setCancelled(true);
        Player player = event.getPlayer();
        // Interact events fire once per hand, so only the main-hand event acts and a click counts
        // once.
        if (event.getHand() != EquipmentSlot.HAND || !isStreamer(player) || building || won || lost) {
            return;
        }
        if (pos.equals(BENCH)) {
            seatRepair(player);
        } else if (stage == REPAIRS.size()) {
            finish(true);
        } else {
            player.sendMessage("Seat all " + REPAIRS.size() + " repairs first (" + stage + "/" + REPAIRS.size() + ")");
        }
    }

    /**
     * Total for a mineral: workbench stock plus every matching item stack in the inventory.
     */
    private int available(PlayerInventory inventory, Mineral mineral) {
        int total = stock.getOrDefault(mineral, 0);
        for (ItemStack item : inventory.getContents()) {
            if (item != null && item.getType() == mineral.item) {
                total += item.getAmount();
            }
        }
        return total;
    }

    /**
     * Takes COST from stock first, then from inventory slots in order. Example: stock 2 and a
     * stack of 5 leaves stock 0 and a stack of 1. Callers check available first.
     */
    private void consume(PlayerInventory inventory, Mineral mineral) {
        int fromStock = stock.getOrDefault(mineral, 0);
        int taken = Math.min(COST, fromStock);
        stock.put(mineral, fromStock - taken);
        int remaining = COST - taken;
        for (int slot = 0; remaining > 0 && slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null || item.getType() != mineral.item) {
                continue;
            }
            int used = Math.min(remaining, item.getAmount());
            item.setAmount(item.getAmount() - used);
            inventory.setItem(slot, item.getAmount() == 0 ? null : item);
            remaining -= used;
        }
    }

    /**
     * Pays for the current repair with the primary if it is allowed and affordable, otherwise with
     * the substitute. If neither can pay, one message lists what each unbanned option needs.
     */
    private void seatRepair(Player player) {
        if (stage == REPAIRS.size()) {
            player.sendMessage("Start the pump!");
            return;
        }
        PlayerInventory inventory = player.getInventory();
        Repair repair = REPAIRS.get(stage);
        List<String> needs = new ArrayList<>();
        for (Mineral mineral : List.of(repair.primary(), repair.substitute())) {
            if (mineral == banned) {
                continue;
            }
            int available = available(inventory, mineral);
            if (available >= COST) {
                consume(inventory, mineral);
                stage++;
                title(repair.seated(), stage == REPAIRS.size() ? "Start the pump!" : "Next: " + REPAIRS.get(stage).name());
                effect(centre(BENCH).add(0.0D, 1.0D, 0.0D), Particle.HAPPY_VILLAGER, Sound.BLOCK_ANVIL_LAND);
                if (stage == REPAIRS.size()) {
                    particles(centre(PUMP).add(0.0D, 0.7D, 0.0D), Particle.SMOKE);
                }
                changed();
                return;
            }
            needs.add(COST + " " + mineral.label + " (you have " + available + ")");
        }
        player.sendMessage("Need " + String.join(" or ", needs));
    }

    /**
     * Ends the run as won or lost. From then on blocks are frozen, chat is refused and only a gift
     * of 999 or more coins restarts the run.
     */
    private void finish(boolean victory) {
        won = victory;
        lost = !victory;
        String title = won ? "Victory!" : "Defeat";
        String detail = won ? "Pump running" : "The pit flooded";
        title(title, detail);
        announce(title + (won ? " " : ". ") + detail);
        Location effectAt = centre(PUMP).add(0.0D, 1.0D, 0.0D);
        effect(effectAt, won ? Particle.FIREWORK : Particle.SPLASH,
                won ? Sound.BLOCK_PISTON_EXTEND : Sound.BLOCK_BUBBLE_COLUMN_UPWARDS_INSIDE);
        overlayState.recordSystem("Quarry of Last Resort: " + detail);
        changed();
    }

    /**
     * Turns a donation event into a gift through the coin tiers. Gifts queue behind any already
     * waiting, during the build and while the streamer is dead, so they stay in arrival order.
     */
    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) {
            return;
        }
        Gift gift = new Gift(resolveAction(tiers, event.getCoins()), safeUser(event.getUsername()), event.getCoins());
        Player streamer = getStreamerPlayer();
        // With the streamer offline nothing queues, and applyGift announces the gift and discards
        // it.
        if (streamer != null && (building || streamer.isDead() || !queuedGifts.isEmpty())) {
            queuedGifts.addLast(gift);
            announce(gift.user() + " sent " + gift.action().label + " (queued)");
            effect(streamer.getLocation(), Particle.END_ROD, Sound.BLOCK_NOTE_BLOCK_PLING);
            return;
        }
        applyGift(gift, streamer);
    }

    private void applyGift(Gift gift, Player streamer) {
        if (streamer == null) {
            announce(gift.user() + " sent " + gift.action().label + " but the streamer is offline");
            return;
        }
        if (won || lost) {
            // The 999-coin restart check reads the raw coins, not the resolved action, so it holds
            // whatever the configured tiers are.
            if (gift.coins() >= 999) {
                newRun(streamer, gift.user());
            } else {
                announce(gift.user() + " sent " + gift.action().label + " (run over - 999 starts a new run)");
                effect(streamer.getLocation(), Particle.FIREWORK, Sound.BLOCK_NOTE_BLOCK_PLING);
            }
            return;
        }
        // A streamer standing in another world has distances measured from the start point
        // instead.
        Location origin = world.equals(streamer.getWorld()) ? streamer.getLocation() : startLocation();
        switch (gift.action()) {
            case HIGHLIGHT -> highlight(origin, gift.user());
            case DELIVER -> deliver(gift.user());
            case REOPEN -> reopen(origin, gift.user());
            case BURY_4 -> bury(origin, 4, gift.user());
            case BURY_8 -> bury(origin, 8, gift.user());
        }
        changed();
    }

    /**
     * Highlights the nearest minable seam block, preferring the mineral the bench asks for. If
     * none is minable, it picks the unbanned regenerating block due back soonest; if none of those
     * exists either, it just announces that no seam is available.
     */
    private void highlight(Location origin, String user) {
        Mineral preferred = stage < REPAIRS.size() ? displayedOption() : null;
        Pos chosen = null;
        boolean chosenPreferred = false;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<Pos, Pos> entry : seamBases.entrySet()) {
            Pos pos = entry.getKey();
            Mineral mineral = seams.get(entry.getValue());
            if (mineral == banned || regeneration.containsKey(pos) || block(pos).getType() != mineral.ore) {
                continue;
            }
            boolean preferredOre = mineral == preferred;
            // Once a preferred-mineral block is chosen, other minerals are skipped.
            if (chosenPreferred && !preferredOre) {
                continue;
            }
            double distance = centre(pos).distanceSquared(origin);
            // The first preferred-mineral block replaces a closer non-preferred one; after that
            // only distance decides.
            if ((preferredOre && !chosenPreferred) || distance < bestDistance) {
                chosen = pos;
                bestDistance = distance;
                chosenPreferred = preferredOre;
            }
        }
        boolean available = chosen != null;
        boolean fallback = false;
        if (!available) {
            // Fallback: the regenerating, unbanned block with the lowest return tick.
            chosen = regeneration.entrySet().stream()
                    .filter(entry -> seams.get(seamBases.get(entry.getKey())) != banned)
                    .min(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse(null);
            fallback = chosen != null;
        }
        if (chosen != null) {
            Mineral mineral = seams.get(seamBases.get(chosen));
            // The highlight lasts 60 ticks (3 s), sparkling every 5 ticks from tick.
            highlights.put(chosen, ticks + 60L);
            sparkle(chosen);
            announce(user + " highlighted the " + (fallback ? "next " + mineral.label + " seam to regenerate"
                    : "nearest " + mineral.label + " seam"));
        } else {
            particles(origin, Particle.END_ROD);
            announce(user + " looked for a seam, but none are available");
        }
        world.playSound(origin, Sound.BLOCK_NOTE_BLOCK_CHIME, 1.0f, 1.2f);
    }

    private void sparkle(Pos pos) {
        for (int y = 0; y < 3; y++) {
            Location at = centre(pos).add(0.0D, y + 0.5D, 0.0D);
            world.spawnParticle(Particle.HAPPY_VILLAGER, at, 4, 0.25D, 0.2D, 0.25D, 0.0D);
            world.spawnParticle(Particle.END_ROD, at, 2, 0.15D, 0.2D, 0.15D, 0.01D);
        }
    }

    /**
     * Adds COST / 3 = 2 units of the bench's current mineral to the workbench stock; once all
     * repairs are in, nothing is added.
     */
    private void deliver(String user) {
        String detail;
        if (stage == REPAIRS.size()) {
            detail = "Workbench is full, pump ready";
        } else {
            Mineral mineral = displayedOption();
            stock.merge(mineral, COST / 3, Integer::sum);
            detail = "+" + (COST / 3) + " " + mineral.label;
        }
        title(detail, "delivered by " + user);
        announce(user + ": " + detail);
        effect(centre(BENCH).add(0.0D, 1.0D, 0.0D), Particle.HAPPY_VILLAGER, Sound.ENTITY_ITEM_PICKUP);
    }

    /**
     * Reassigns the collapsed seam nearest the origin to the bench's current mineral, or after all
     * repairs to copper (iron when copper is banned), and refills it. With no collapsed seam left,
     * it instead restores every regenerating block at once.
     */
    private void reopen(Location origin, String user) {
        Pos collapsed = seams.entrySet().stream()
                .filter(entry -> entry.getValue() == banned)
                .map(Map.Entry::getKey)
                .min(Comparator.comparingDouble(pos -> centre(pos.above(1)).distanceSquared(origin)))
                .orElse(null);
        if (collapsed != null) {
            // The replacement is never the banned mineral, so the seam stays minable and the
            // collapsed count in getState drops by one.
            Mineral replacement = stage < REPAIRS.size() ? displayedOption()
                    : (banned == Mineral.COPPER ? Mineral.IRON : Mineral.COPPER);
            seams.put(collapsed, replacement);
            refillColumn(collapsed);
            title("Seam reopened", replacement.label + " for the rest of the run");
            announce(user + " reopened a " + replacement.label + " seam");
            effect(centre(collapsed.above(1)), Particle.HAPPY_VILLAGER, Sound.BLOCK_BEACON_ACTIVATE);
            return;
        }
        boolean empty = regeneration.isEmpty();
        for (Pos pos : regeneration.keySet()) {
            restoreOre(pos);
            particles(centre(pos), Particle.END_ROD);
        }
        regeneration.clear();
        title("Seams refilled", empty ? "All seams already full" : user);
        announce(user + ": Seams refilled");
        effect(origin, Particle.END_ROD, Sound.BLOCK_BEACON_ACTIVATE);
    }

    /**
     * Fills empty opening blocks (heights 1 and 2 at the four openings) with mud, nearest opening
     * first, until blocks are placed. BURY_4 fills up to two openings; BURY_8 can fill all eight
     * blocks.
     */
    private void bury(Location origin, int blocks, String user) {
        List<Pos> openings = new ArrayList<>();
        for (int z : SHORTCUT_Z) {
            openings.add(new Pos(-3, 1, z));
        }
        openings.sort(Comparator.comparingDouble(pos -> centre(pos).distanceSquared(origin)));
        int buried = 0;
        for (Pos base : openings) {
            for (int y = 0; y < 2 && buried < blocks; y++) {
                Pos pos = base.above(y);
                // Only air is filled, so openings already buried are passed over and the count
                // moves on to the next opening.
                if (block(pos).getType().isAir()) {
                    place(pos, Material.PACKED_MUD);
                    rubble.add(pos);
                    buried++;
                    rubbleDust(pos);
                }
            }
            if (buried == blocks) {
                break;
            }
        }
        String title = buried == 0 ? "Shortcuts already buried" : (blocks == 8 ? "Big cave-in!" : "Cave-in!");
        String detail = buried == 0 ? "The walking bypass stays open"
                : user + " buried " + buried + " shortcut " + (buried == 1 ? "block" : "blocks");
        title(title, detail);
        announce(buried == 0 ? user + ": " + title : detail);
        if (buried == 0) {
            // openings always holds four entries, so getFirst is the nearest opening to the
            // origin.
            rubbleDust(openings.getFirst());
        }
        effect(centre(openings.getFirst()), Particle.CLOUD, Sound.BLOCK_GRAVEL_PLACE);
    }

    private void rubbleDust(Pos pos) {
        world.spawnParticle(Particle.BLOCK, centre(pos), 20, 0.5D, 0.5D, 0.5D, 0.04D,
                Material.PACKED_MUD.createBlockData());
    }

    /**
     * Clears the mud, removes items lying in the pit, resets the run state, writes the reshuffled
     * ores into every seam, re-kits the streamer and reopens nominations. Walls and other built
     * blocks are not rebuilt.
     */
    private void newRun(Player streamer, String user) {
        for (Pos pos : rubble) {
            place(pos, Material.AIR);
        }
        sweepCourse(true);
        resetRun();
        for (Pos base : seams.keySet()) {
            refillColumn(base);
        }
        teleportTo(streamer, startLocation());
        kit(streamer);
        title("NEW RUN", "Three repairs to start the pump");
        announce(user + " started a new run");
        effect(startLocation(), Particle.FIREWORK, Sound.BLOCK_BEACON_ACTIVATE);
        openNominations();
    }

    /**
     * The tag finds the entity in a world scan; the UUID lets sweepTagged tell this mode's live
     * entities from strays.
     */
    private void track(Entity entity) {
        entity.addScoreboardTag(TAG);
        tagged.add(entity.getUniqueId());
    }

    /**
     * With force, every tagged entity is removed and the set and the display id are cleared.
     * Without force, only entries whose entity is gone or invalid leave the set, and any tagged
     * entity not in the set is removed.
     */
    private void sweepTagged(boolean force) {
        tagged.removeIf(id -> {
            Entity entity = Bukkit.getEntity(id);
            if (force && entity != null) {
                entity.remove();
            }
            return force || entity == null || !entity.isValid();
        });
        for (Entity entity : world.getEntities()) {
            if (entity.getScoreboardTags().contains(TAG) && (force || !tagged.contains(entity.getUniqueId()))) {
                entity.remove();
            }
        }
        if (force) {
            displayId = null;
        }
    }

    /**
     * Removes untagged non-player mobs within 8 blocks of the pit. When asked, it also removes
     * item entities inside the pit itself.
     */
    private void sweepCourse(boolean includePlayerItems) {
        for (Entity entity : world.getNearbyEntities(spawnBox)) {
            if (entity instanceof LivingEntity && !(entity instanceof Player)
                    && !entity.getScoreboardTags().contains(TAG)) {
                entity.remove();
            } else if (includePlayerItems && entity instanceof Item && inside(entity.getLocation())) {
                entity.remove();
            }
        }
    }

    /**
     * Reuses the tracked text display above the bench if it is still valid and tagged, otherwise
     * spawns a new one, then rewrites its lines for the outcome, current repair, stock and ban
     * state.
     */
    private void updateDisplay() {
        if (!running || building) {
            return;
        }
        Entity entity = displayId == null ? null : Bukkit.getEntity(displayId);
        TextDisplay display;
        if (entity instanceof TextDisplay existing && existing.isValid() && existing.getScoreboardTags().contains(TAG)) {
            display = existing;
        } else {
            spawningNow = true;
            try {
                // track runs as the spawn consumer, so the tag and UUID are recorded before the
                // entity appears in the world.
                display = world.spawn(centre(BENCH).add(0.0D, 1.6D, 0.0D), TextDisplay.class, this::track);
            } finally {
                spawningNow = false;
            }
            displayId = display.getUniqueId();
            display.setBillboard(Display.Billboard.CENTER);
            display.setShadowed(true);
            display.setLineWidth(360);
        }

        List<String> lines = new ArrayList<>();
        if (won) {
            lines.add("Victory! Pump running");
        } else if (lost) {
            lines.add("Defeat: The pit flooded");
        } else if (stage == REPAIRS.size()) {
            lines.add("Start the pump!");
        }
        if (stage < REPAIRS.size()) {
            Repair repair = REPAIRS.get(stage);
            lines.add("Stage " + (stage + 1) + "/" + REPAIRS.size() + ": " + repair.name());
            lines.add(recipeOption(repair.primary()) + ChatColor.GRAY + " or " + recipeOption(repair.substitute()));
            Mineral option = displayedOption();
            lines.add("Workbench stock: " + stock.getOrDefault(option, 0) + " " + option.label);
        }
        if (banned != null) {
            lines.add("BANNED: " + banned.label);
        } else if (!won && !lost) {
            lines.add("Nominate a material to ban: /tti chat");
        }
        display.setText(String.join("\n", lines));
    }

    /**
     * Banned options are red and struck through, allowed ones green; RESET ends the colour so the
     * grey " or " that follows shows.
     */
    private String recipeOption(Mineral mineral) {
        String color = mineral == banned
                ? ChatColor.RED.toString() + ChatColor.STRIKETHROUGH : ChatColor.GREEN.toString();
        return color + COST + " " + mineral.label + ChatColor.RESET;
    }

    /**
     * Called after every visible state change so the text display and the overlay stay in step.
     */
    private void changed() {
        updateDisplay();
        plugin.refreshOverlayState();
    }

    // ---- protection -------------------------------------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        // Cancels every creature spawn within 8 blocks of the pit while running, except one made
        // during updateDisplay.
        if (running && !spawningNow && world.equals(event.getLocation().getWorld())
                && spawnBox.contains(event.getLocation().toVector())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Only fall damage to players inside the pit is cancelled; other damage still applies.
        if (running && event.getEntity() instanceof Player && inside(event.getEntity().getLocation())
                && event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        // The streamer keeps the inventory and drops nothing, so mined ore survives a death.
        if (running && isStreamer(event.getEntity())) {
            event.setKeepInventory(true);
            event.getDrops().clear();
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (running && isStreamer(event.getPlayer())) {
            // The streamer respawns at the start point, and tick gives the kit once they are
            // alive.
            event.setRespawnLocation(startLocation());
            kitOnRespawn = true;
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // A returning streamer triggers a sweep of stray tagged entities and a display refresh.
        if (running && isStreamer(event.getPlayer())) {
            sweepTagged(false);
            changed();
        }
    }

    /**
     * Every block inside the pit's bounding box is protected while running; the handlers below
     * cancel changes to those blocks.
     */
    private boolean protectedBlock(Block block) {
        return running && inside(block.getLocation());
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (protectedBlock(event.getBlockPlaced())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(BlockExplodeEvent event) {
        // Explosions keep going, but blocks inside the pit are taken out of their block lists.
        event.blockList().removeIf(this::protectedBlock);
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        event.blockList().removeIf(this::protectedBlock);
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

    @EventHandler(ignoreCancelled = true)
    public void onChangeBlock(EntityChangeBlockEvent event) {
        if (protectedBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    private void particles(Location location, Particle particle) {
        world.spawnParticle(particle, location, 18, 0.4D, 0.45D, 0.4D, 0.04D);
    }

    private void effect(Location location, Particle particle, Sound sound) {
        particles(location, particle);
        world.playSound(location, sound, 1.5f, 1.0f);
    }

    private void announce(String message) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[Quarry of Last Resort] " + ChatColor.WHITE + message);
    }

    /**
     * Sends a title to every online player, with the subtitle in yellow, no fade-in and an 8-tick
     * fade-out; the stay time comes from outcomeTitleStayTicks with 40 as the given default.
     */
    private void title(String title, String subtitle) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(title, ChatColor.YELLOW + subtitle, 0,
                    outcomeTitleStayTicks(title, 40), 8);
        }
    }

    /**
     * Snapshot for the overlay: status, stage, ban, nomination countdown, stock per mineral,
     * collapsed seams, rubble, outcome, HUD line and timer fields. Timerless rounds get "No timer"
     * in place of the countdown fields.
     */
    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("status", building ? "building" : won ? "won" : lost ? "lost" : "running");
        state.put("stage", stage);
        state.put("stageName", stageName());
        state.put("bannedMaterial", banned == null ? null : banned.key);
        state.put("bannedBy", bannedBy);
        state.put("nominationSecondsLeft", nominationSecondsLeft());
        Map<String, Integer> stockState = new LinkedHashMap<>();
        for (Mineral mineral : Mineral.values()) {
            stockState.put(mineral.key, stock.getOrDefault(mineral, 0));
        }
        state.put("workbenchStock", stockState);
        // Counts seams assigned to the banned mineral; reopen lowers this count by reassigning
        // them.
        state.put("collapsedSeams", (int) seams.values().stream().filter(mineral -> mineral == banned).count());
        state.put("rubbleBlocks", rubble.size());
        state.put("pumpStarted", won);
        state.put("chatDropped", chatDropped);
        state.put("won", won);
        state.put("lost", lost);
        state.put("maxSeconds", maxSeconds);
        state.put("actionBar", hudLabel());
        if (isTimerlessRound()) {
            state.put("timer", "No timer");
            state.put("timerMode", "off");
        } else {
            state.put("timer", String.format("%02d:%02d",
                    Math.max(0, remainingSeconds) / 60, Math.max(0, remainingSeconds) % 60));
            state.put("timerSeconds", remainingSeconds);
            state.put("timerDirection", "down");
        }
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    /**
     * The stage number is capped at the repair count, so after three repairs it reads "Stage 3/3
     * Pump ready" rather than 4/3.
     */
    private String hudLabel() {
        if (building) {
            return "Building the quarry...";
        }
        String stagePart = "Stage " + (Math.min(stage + 1, REPAIRS.size())) + "/" + REPAIRS.size() + " " + stageName();
        String banPart = banned != null ? banned.label : (!won && !lost
                ? "nominate (" + nominationSecondsLeft() + "s)" : "none");
        // Before the last repair this shows stock of the bench's current mineral; after it, the
        // sum over all minerals.
        int stockValue = stage < REPAIRS.size()
                ? stock.getOrDefault(displayedOption(), 0) : stock.values().stream().mapToInt(Integer::intValue).sum();
        String hud = stagePart + " | Ban: " + banPart + " | Stock " + stockValue;
        if (won) {
            return hud + " | VICTORY";
        }
        if (lost) {
            return hud + " | DEFEAT";
        }
        return hud;
    }

    private String stageName() {
        if (won) {
            return "Pump running";
        }
        return stage < REPAIRS.size() ? REPAIRS.get(stage).name() : "Pump ready";
    }

    private boolean isTimerlessRound() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    /**
     * Reads "game.quarry.tiers" as coin threshold keys mapped to action names. Keys that are not
     * integers, negative thresholds and unknown actions are logged and skipped; if no tier
     * survives, the default ladder is used.
     */
    private TreeMap<Integer, Action> loadTiers() {
        TreeMap<Integer, Action> tiers = new TreeMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("game.quarry.tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Action action = Action.fromKey(section.getString(key));
                final int threshold;
                try {
                    threshold = Integer.parseInt(key.trim());
                } catch (NumberFormatException ex) {
                    plugin.getLogger().warning("Quarry ignoring tier '" + key + "': not a coin value.");
                    continue;
                }
                if (action == null || threshold < 0) {
                    plugin.getLogger().warning("Quarry ignoring tier '" + key + "': unknown action.");
                    continue;
                }
                tiers.put(threshold, action);
            }
        }
        return tiers.isEmpty() ? defaultTiers() : tiers;
    }

    private static String cleanText(String raw) {
        if (raw == null) {
            return "";
        }
        // Strips colour and format codes written with § or &, turns control characters into
        // spaces, collapses whitespace runs and trims, then caps the result at 64 characters.
        String clean = raw.replaceAll("(?i)[§&][0-9a-fk-orx]", "")
                .replaceAll("[\\p{Cntrl}]", " ")
                .replaceAll("\\s+", " ")
                .trim();
        return clean.substring(0, Math.min(64, clean.length()));
    }

    /**
     * Blank or null names become "A viewer"; the rest are cut to 32 characters.
     */
    private static String safeUser(String raw) {
        String clean = cleanText(raw);
        if (clean.isBlank()) {
            return "A viewer";
        }
        return clean.substring(0, Math.min(32, clean.length()));
    }

    /**
     * Velocity is zeroed before and after the teleport and fall distance reset, so momentum or a
     * long fall carried into the teleport does no damage on arrival.
     */
    private void teleportTo(Player player, Location destination) {
        player.setVelocity(new Vector());
        player.setFallDistance(0.0f);
        player.teleport(destination);
        player.setVelocity(new Vector());
    }

    private int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Null when no session streamer is set or that player is not online.
     */
    private Player getStreamerPlayer() {
        if (streamerId == null) {
            return null;
        }
        Player player = Bukkit.getPlayer(streamerId);
        return player != null && player.isOnline() ? player : null;
    }

    private boolean isStreamer(Player player) {
        return player != null && streamerId != null && streamerId.equals(player.getUniqueId());
    }

    /**
     * The world is taken from the arena setting, then the spawn setting, then the first loaded
     * world; null only when no world is loaded. The centre falls back in the same order to the
     * world spawn.
     */
    private ArenaAnchor resolveAnchor() {
        String worldName = plugin.getConfig().getString("setup.arena.world", "");
        if (worldName.isBlank()) {
            worldName = plugin.getConfig().getString("setup.spawn.world", "");
        }
        World world = worldName.isBlank() ? null : Bukkit.getWorld(worldName);
        if (world == null && !Bukkit.getWorlds().isEmpty()) {
            world = Bukkit.getWorlds().getFirst();
        }
        if (world == null) {
            return null;
        }
        int fallbackX = world.getSpawnLocation().getBlockX();
        int fallbackZ = world.getSpawnLocation().getBlockZ();
        int fallbackY = world.getSpawnLocation().getBlockY() - 1;
        int x = plugin.getConfig().getInt("setup.arena.center.x", plugin.getConfig().getInt("setup.spawn.x", fallbackX));
        int z = plugin.getConfig().getInt("setup.arena.center.z", plugin.getConfig().getInt("setup.spawn.z", fallbackZ));
        // Without arena floor-y the floor is one below the configured or world spawn y: a spawn y
        // of 70 gives a floor of 69.
        int floor = plugin.getConfig().getInt("setup.arena.floor-y", plugin.getConfig().getInt("setup.spawn.y", fallbackY + 1) - 1);
        return new ArenaAnchor(world, x, z, floor);
    }

    /**
     * Reference point in the arena world that start offsets the pit from.
     */
    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY) {}
}
