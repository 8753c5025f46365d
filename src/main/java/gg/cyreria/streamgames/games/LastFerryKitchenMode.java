/*
 * Runs a cooking minigame for one streamer inside a temporary galley built from blocks high above
 * the arena anchor and far from it. start() saves the streamer's state and the world settings,
 * takes chunk tickets and schedules a per-tick loop and a per-second loop. The tick loop first
 * lays the galley in batches, then applies queued gifts and advances the stove, the sink and each
 * order's patience; the second loop clears stray entities, returns saved items and runs the
 * countdown. Chat messages become orders through handleChatInput, coin gifts become actions
 * through a tier ladder, and right-clicks on station blocks move tagged items from crate to prep
 * board, stove, tray and hatch. stop() reverses these changes, restoring blocks, player state,
 * chunk tickets and world rules.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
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
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Lantern;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.ItemDisplay;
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
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Last Ferry Kitchen: a chat-ordered main-hand craft-and-serve sailing shift.
 *
 * Gift events are queued while the streamer is not ready and applied one per tick. Dishes are carried by
 * item tags; coin-tier actions change the live shift.
 */
public class LastFerryKitchenMode extends GameMode implements Listener {

    public static final String MODE_ID = "ferrykitchen";
    /**
     * Prefix for every key read by setting() and loadTiers(); for example "quota" is read as
     * game.ferrykitchen.quota.
     */
    private static final String CONFIG = "game.ferrykitchen.";
    private static final String NAME = "The Last Ferry Kitchen";
    /**
     * Scoreboard tag put on every display entity this mode spawns; sweep() and removeEntity() only
     * delete entities that carry it, and the galley mob cleanup leaves them alone.
     */
    private static final String TAG = "tti_ferrykitchen";
    /**
     * Added to gift announcements after a win or loss, because then only the top tier
     * (PATIENCE_16) restarts the sailing.
     */
    private static final String SAILING_OVER = " (sailing over - 999 starts a new one)";

    /**
     * Galley footprint in blocks, centred on centerX/centerZ; because both sizes are odd, local
     * coordinates run from -8 to 8 across X and -6 to 6 across Z.
     */
    private static final int WIDTH = 17;
    private static final int DEPTH = 13;
    /**
     * Six layers of 17 by 13 make 1326 blocks. At BUILD_BUDGET per tick the build takes seven
     * ticks: six full batches of 192 and one of 174.
     */
    private static final int BUILD_VOLUME = WIDTH * DEPTH * 6;
    private static final int BUILD_BUDGET = 192;
    /**
     * Once this many orders wait, chat orders are refused and rush gifts become a patience boost
     * instead.
     */
    private static final int MAX_ORDERS = 6;
    private static final int TRAY_CAP = 8;

    /**
     * Words that menuChoice skips before it looks for dish words; they are all lower case because
     * the message is lower-cased first.
     */
    private static final Set<String> FILLER = Set.of(
            "i", "id", "like", "want", "please", "pls", "a", "an",
            "the", "one", "can", "have", "order", "some"
    );

    /**
     * Gift action. Coin thresholds are configurable, but each action has a fixed effect.
     */
    enum Action {
        RESTOCK("restock", "a restock"),
        WASH("wash", "a tray wash"),
        RUSH("rush", "a rush order"),
        PATIENCE_8("patience-8", "a patience boost"),
        PATIENCE_16("patience-16", "a big patience boost");

        final String key;
        final String label;

        Action(String key, String label) {
            this.key = key;
            this.label = label;
        }

        /**
         * Normalises case, spaces and underscores to the hyphenated key, so "Patience_8" and
         * "patience 8" both resolve to PATIENCE_8; null or unknown input gives null, which
         * loadTiers reports as an invalid tier.
         */
        static Action fromKey(String raw) {
            if (raw == null) {
                return null;
            }
            String key = raw.trim().toLowerCase(Locale.ROOT)
                    .replace('_', '-')
                    .replace(' ', '-');
            for (Action action : values()) {
                if (action.key.equals(key)) {
                    return action;
                }
            }
            return null;
        }
    }

    /** The five-tier ladder used when the configuration has no valid tiers. */
    static TreeMap<Integer, Action> defaultTiers() {
        // Map.of has no order, so the TreeMap sorts the thresholds; floorEntry in resolveAction
        // relies on that sorting.
        return new TreeMap<>(Map.of(
                1, Action.RESTOCK,
                5, Action.WASH,
                99, Action.RUSH,
                499, Action.PATIENCE_8,
                999, Action.PATIENCE_16
        ));
    }

    /** Returns the highest tier at or below the donation, with the lowest tier covering smaller amounts. */
    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        // With the default ladder, 50 coins finds floor 5 and gives WASH, and 1000 coins gives
        // PATIENCE_16. 0 coins has no floor entry, so it falls back to the first tier, RESTOCK. A
        // null or empty ladder is replaced by the defaults.
        TreeMap<Integer, Action> effective = tiers == null || tiers.isEmpty() ? defaultTiers() : tiers;
        Map.Entry<Integer, Action> entry = effective.floorEntry(coins);
        return entry == null ? effective.firstEntry().getValue() : entry.getValue();
    }

    /**
     * Raw crate contents. The key is the lower-cased label and is also the item tag a raw
     * ingredient carries, which prep() matches against.
     */
    private enum Ingredient {
        COD("Cod", Material.COD),
        POTATO("Potato", Material.POTATO),
        BEEF("Beef", Material.BEEF),
        CARROT("Carrot", Material.CARROT);

        final String label;
        final String key;
        final Material material;

        Ingredient(String label, Material material) {
            this.label = label;
            this.key = label.toLowerCase(Locale.ROOT);
            this.material = material;
        }
    }

    /**
     * Each dish needs two different ingredients. The key is the lower-cased constant name
     * (fish_pie) and forms the stage tags "prep:fish_pie", "dish:fish_pie" and "plated:fish_pie".
     */
    private enum Dish {
        FISH_PIE("Fish Pie", Material.PUMPKIN_PIE, Ingredient.COD, Ingredient.POTATO),
        BEEF_STEW("Beef Stew", Material.MUSHROOM_STEW, Ingredient.BEEF, Ingredient.CARROT),
        VEG_SOUP("Veg Soup", Material.BEETROOT_SOUP, Ingredient.CARROT, Ingredient.POTATO);

        final String label;
        final String key;
        final Material material;
        final Ingredient first;
        final Ingredient second;

        Dish(String label, Material material, Ingredient first, Ingredient second) {
            this.label = label;
            this.key = name().toLowerCase(Locale.ROOT);
            this.material = material;
            this.first = first;
            this.second = second;
        }

        /**
         * Compares the whole tag with prefix plus key, so the prefix picks the stage:
         * "dish:beef_stew" with "dish:" gives BEEF_STEW, but with "plated:" it gives null. A null
         * tag never matches.
         */
        static Dish tagged(String tag, String prefix) {
            for (Dish dish : values()) {
                if ((prefix + dish.key).equals(tag)) {
                    return dish;
                }
            }
            return null;
        }

        static Dish random() {
            return values()[ThreadLocalRandom.current().nextInt(values().length)];
        }
    }

    /**
     * Workstation blocks at galley-local (x, z) on the row just above the floor. The four crates
     * line the west side at x = -7, the prep board and stove stand near the north wall, and the
     * sink, rack and hatch stand on the east side at x = 7.
     */
    private enum Station {
        COD(-7, -3, Ingredient.COD),
        POTATO(-7, -1, Ingredient.POTATO),
        BEEF(-7, 1, Ingredient.BEEF),
        CARROT(-7, 3, Ingredient.CARROT),
        PREP(-2, -5, Material.CRAFTING_TABLE),
        STOVE(2, -5, Material.SMOKER),
        SINK(7, 3, Material.WATER_CAULDRON),
        RACK(7, -1, Material.BARREL),
        HATCH(7, -3, Material.SMOOTH_STONE_SLAB);

        final int x;
        final int z;
        final Material material;
        final Ingredient ingredient;

        Station(int x, int z, Ingredient ingredient) {
            this(x, z, Material.BARREL, ingredient);
        }

        Station(int x, int z, Material material) {
            this(x, z, material, null);
        }

        Station(int x, int z, Material material, Ingredient ingredient) {
            this.x = x;
            this.z = z;
            this.material = material;
            this.ingredient = ingredient;
        }

        /**
         * Linear search by local offset; it returns null for any cell without a station, which is
         * how clicks and container opens elsewhere in the galley are ignored.
         */
        static Station at(int x, int z) {
            for (Station station : values()) {
                if (station.x == x && station.z == z) {
                    return station;
                }
            }
            return null;
        }
    }

    /**
     * One waiting order. patienceTicks keeps the starting patience; it is the full-bar reference
     * on the order board and half of the boost cap in boostPatience.
     */
    private static final class Order {
        final int id;
        final Dish dish;
        final String customer;
        final boolean rush;
        final long createdAt;
        final long patienceTicks;
        /**
         * Counted down once per tick by tick(); the order walks out at zero. Boosts can raise it
         * up to twice patienceTicks.
         */
        long patienceLeft;

        Order(int id, Dish dish, String customer, boolean rush, long tick, long patienceTicks) {
            this.id = id;
            this.dish = dish;
            this.customer = customer;
            this.rush = rush;
            this.createdAt = tick;
            this.patienceLeft = patienceTicks;
            this.patienceTicks = patienceTicks;
        }
    }

    /**
     * A coin gift reduced to its action and a cleaned user name, so it can wait in the queue.
     */
    private record Gift(Action action, String user) {
    }

    /**
     * An item taken from a player who quit. slot is an inventory index, -1 for the cursor or -2
     * for a crafting grid cell.
     */
    private record CarriedItem(int slot, ItemStack stack) {
    }

    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY) {
    }

    private final StreamGamesPlugin plugin;
    private final NamespacedKey itemKey;
    private final OverlayState overlay = OverlayState.getInstance();
    /**
     * The original state of each block the build overwrites, kept in build order so stop() can put
     * the world back.
     */
    private final Map<Block, BlockState> originals = new LinkedHashMap<>();
    /**
     * Only chunks whose ticket this mode added, so stop() releases only those.
     */
    private final Set<Chunk> tickets = new HashSet<>();
    /**
     * Display entity ids by key: station constant names for labels, "orders" for the order board,
     * and "board-0"/"board-1" for items shown on the prep board.
     */
    private final Map<String, UUID> displays = new HashMap<>();
    private final Deque<Gift> gifts = new ArrayDeque<>();
    private final List<Order> orders = new ArrayList<>();
    /**
     * Ingredients on the prep board, at most two; the last one added is the first taken back.
     */
    private final List<Ingredient> board = new ArrayList<>(2);
    private final EnumMap<Ingredient, Integer> stock = new EnumMap<>(Ingredient.class);
    /**
     * Time in milliseconds of each lower-cased user's last accepted chat order.
     */
    private final Map<String, Long> chatTimes = new HashMap<>();
    /**
     * Kitchen items saved from players who quit mid-sailing; they are returned on join or by the
     * per-second loop.
     */
    private final Map<UUID, List<CarriedItem>> awayItems = new HashMap<>();

    private TreeMap<Integer, Action> tiers;
    private World world;
    private UUID streamerId;
    private Location returnLocation;
    private org.bukkit.GameMode returnGameMode;
    private boolean returnFlight;
    private boolean returnFlying;
    private boolean returnInvulnerable;
    /**
     * Boxed so a missing game-rule value can be detected and left unchanged on stop.
     */
    private Boolean oldKeepInventory;
    private Difficulty oldDifficulty;
    private BoundingBox galley;
    private BoundingBox spawnBox;
    private BukkitTask tickTask;
    private BukkitTask secondTask;

    private boolean running;
    private boolean building;
    private boolean won;
    private boolean lost;
    /**
     * True only while display() spawns an entity; onSpawn skips its cancel check while it is set.
     */
    private boolean spawningNow;
    /**
     * Set when the streamer respawns. tick() re-kits the streamer once alive, and handleEvent
     * queues gifts until then.
     */
    private boolean respawnPending;
    private int centerX;
    private int centerZ;
    private int floorY;
    /**
     * Next linear index into the galley volume for buildBudget(); building ends when it reaches
     * BUILD_VOLUME.
     */
    private int buildCursor;
    private int quota;
    private int walkoutsMax;
    private int startStock;
    private int startTrays;
    private int maxSeconds;
    private int remainingSeconds;
    private int served;
    private int walkouts;
    private int cleanTrays;
    private int dirtyTrays;
    private int nextId;
    /**
     * Ticks left on the one tray washing at the sink; zero means the sink is idle.
     */
    private int washTicks;
    private int chatDropped;
    private long ticks;
    /**
     * Tick count at which the next countdown second may pass, which keeps build time off the
     * sailing clock.
     */
    private long nextTimerTick;
    private long patienceTicks;
    private long stoveDuration;
    private long quietTicks;
    /**
     * Tick of the newest order from any source; the purser orders only after quietTicks without
     * one.
     */
    private long lastOrderTick;
    private long stoveTicks;
    private long userCooldown;
    private long globalCooldown;
    private long lastGlobalChat;
    /**
     * Time in milliseconds of the last rejection broadcast, shared by every kind of rejection.
     */
    private long lastReject;
    /**
     * Dish on the stove: still cooking while stoveTicks is above zero, ready to collect at zero,
     * and null when the stove is empty.
     */
    private Dish stove;
    /**
     * Pending end-of-sailing subtitle; it stays non-null until the delayed outcome title has been
     * shown.
     */
    private String outcomeSubtitle;
    private long outcomeTitleTick;

    public LastFerryKitchenMode(StreamGamesPlugin plugin) {
        super(MODE_ID);
        this.plugin = plugin;
        // Persistent-data key under which each kitchen item stores its tag string.
        this.itemKey = new NamespacedKey(plugin, "tti_fk");
    }

    @Override
    public void start() {
        if (running) {
            return;
        }
        ArenaAnchor anchor = resolveAnchor();
        this.streamerId = plugin.getGameManager().getSessionStreamerId();
        Player streamer = streamer();
        // Requires at least 40 blocks of build height, because the clamp below keeps floorY
        // between min+10 and max-30, and that range would be empty in a shorter world.
        if (anchor == null || streamer == null
                || anchor.world().getMaxHeight() - anchor.world().getMinHeight() < 40) {
            plugin.getLogger().warning(NAME + " requires an arena world and an online streamer.");
            return;
        }

        this.world = anchor.world();
        // The galley is built well away from the arena anchor.
        this.centerX = anchor.centerX() - 60;
        // The offsets are 60 blocks toward negative X and 3600 toward negative Z from the anchor.
        this.centerZ = anchor.centerZ() - 3_600;
        // Sixty blocks above the anchor floor, clamped into the world: an anchor floor of 64 in a
        // world from -64 to 320 gives floorY 124.
        this.floorY = Math.clamp(anchor.floorY() + 60,
                world.getMinHeight() + 10, world.getMaxHeight() - 30);
        // Covers the 17 by 13 footprint and six layers up from the floor. The max corner is
        // exclusive, hence the +1. inGalley and all block protection use this box.
        this.galley = new BoundingBox(centerX - WIDTH / 2, floorY, centerZ - DEPTH / 2,
                centerX + WIDTH / 2 + 1, floorY + 6, centerZ + DEPTH / 2 + 1);
        // Creature spawns are blocked up to 8 blocks out from the galley on every side.
        this.spawnBox = galley.clone().expand(8.0);

        // Times are read in seconds and turned into ticks at 20 per second. Each is raised to at
        // least 1, so a zero or negative setting still gives orders and cooking a nonzero
        // duration.
        maxSeconds = Math.max(1, setting("round-seconds", 300));
        quota = Math.max(1, setting("quota", 8));
        walkoutsMax = Math.max(1, setting("walkouts", 3));
        patienceTicks = 20L * Math.max(1, setting("patience-seconds", 60));
        stoveDuration = 20L * Math.max(1, setting("stove-seconds", 3));
        quietTicks = 20L * Math.max(1, setting("purser-quiet-seconds", 20));
        startStock = Math.max(0, setting("start-stock", 6));
        startTrays = Math.clamp(setting("start-trays", 4), 0, TRAY_CAP);
        userCooldown = Math.max(0, setting("chat-user-cooldown-ms", 3_000));
        globalCooldown = Math.max(0, setting("chat-global-cooldown-ms", 500));
        tiers = loadTiers();

        // Saves the streamer and world state that stop() restores.
        this.returnLocation = streamer.getLocation();
        returnGameMode = streamer.getGameMode();
        returnFlight = streamer.getAllowFlight();
        returnFlying = streamer.isFlying();
        returnInvulnerable = streamer.isInvulnerable();
        oldKeepInventory = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        oldDifficulty = world.getDifficulty();

        // ticks is zeroed before resetKitchen(), which schedules the first countdown second
        // relative to it.
        building = true;
        running = true;
        buildCursor = 0;
        ticks = 0;
        resetKitchen();

        // Keep every chunk the galley touches loaded for the whole sailing.
        for (int cx = (centerX - WIDTH / 2) >> 4; cx <= (centerX + WIDTH / 2) >> 4; cx++) {
            for (int cz = (centerZ - DEPTH / 2) >> 4; cz <= (centerZ + DEPTH / 2) >> 4; cz++) {
                Chunk chunk = world.getChunkAt(cx, cz);
                // addPluginChunkTicket returns false when this plugin already holds the chunk's
                // ticket. Such chunks are not recorded, so stop() does not release a ticket this
                // sailing did not add.
                if (chunk.addPluginChunkTicket(plugin)) {
                    tickets.add(chunk);
                }
            }
        }

        // Removes leftover tagged displays from an earlier sailing and any mobs already inside the
        // galley box.
        sweep();
        // Deaths keep the inventory during the sailing.
        world.setGameRule(GameRule.KEEP_INVENTORY, true);
        // Peaceful is raised to normal, the only difficulty change made; stop() restores the saved
        // difficulty either way.
        if (oldDifficulty == Difficulty.PEACEFUL) {
            world.setDifficulty(Difficulty.NORMAL);
        }
        // Survival, with flight, flying and invulnerability off, so the streamer walks the galley
        // and can be hurt. kit() then empties the inventory before the move to the start spot.
        streamer.setGameMode(org.bukkit.GameMode.SURVIVAL);
        streamer.setFlying(false);
        streamer.setAllowFlight(false);
        streamer.setInvulnerable(false);
        kit(streamer);
        teleport(streamer, startLocation());
        // The first purser order is placed while the galley is still being built. Its patience
        // does not drain until building finishes, because tick() returns early until then.
        purserOrder();

        // The listeners and both timers exist only between start() and stop(), which unregisters
        // and cancels them.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        secondTask = Bukkit.getScheduler().runTaskTimer(plugin, this::second, 20L, 20L);
        overlay.recordSystem(NAME + " started");
        plugin.refreshOverlayState();
    }

    private int setting(String key, int fallback) {
        return plugin.getConfig().getInt(CONFIG + key, fallback);
    }

    /**
     * Each key in the tiers section is a coin threshold and its value an action key, such as "99:
     * rush". Non-numeric or negative keys and unknown actions are skipped with a warning, and an
     * empty result falls back to defaultTiers().
     */
    private TreeMap<Integer, Action> loadTiers() {
        TreeMap<Integer, Action> configured = new TreeMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(CONFIG + "tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Action action = Action.fromKey(section.getString(key, ""));
                try {
                    int threshold = Integer.parseInt(key.trim());
                    if (threshold >= 0 && action != null) {
                        configured.put(threshold, action);
                        continue;
                    }
                } catch (NumberFormatException ignored) {
                    // Falls through to the warning below.
                }
                plugin.getLogger().warning(NAME + " ignoring invalid tier '" + key + "'.");
            }
        }
        return configured.isEmpty() ? defaultTiers() : configured;
    }

    /**
     * The world is the configured arena world, then the spawn world, then the first loaded world;
     * a configured name that is not loaded also falls through. Centre coordinates fall back from
     * arena settings to spawn settings to the world spawn, and the floor fallback is the spawn Y
     * minus one.
     */
    private ArenaAnchor resolveAnchor() {
        FileConfiguration config = plugin.getConfig();
        String preferredWorld = config.getString("setup.arena.world", "");
        if (preferredWorld.isBlank()) {
            preferredWorld = config.getString("setup.spawn.world", "");
        }
        World resolved = preferredWorld.isBlank() ? null : Bukkit.getWorld(preferredWorld);
        if (resolved == null && !Bukkit.getWorlds().isEmpty()) {
            resolved = Bukkit.getWorlds().getFirst();
        }
        if (resolved == null) {
            return null;
        }
        Location defaultSpawn = resolved.getSpawnLocation();
        return new ArenaAnchor(
                resolved,
                config.getInt("setup.arena.center.x", config.getInt("setup.spawn.x", defaultSpawn.getBlockX())),
                config.getInt("setup.arena.center.z", config.getInt("setup.spawn.z", defaultSpawn.getBlockZ())),
                config.getInt("setup.arena.floor-y",
                        config.getInt("setup.spawn.y", defaultSpawn.getBlockY()) - 1)
        );
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        // running is cleared first, so every guard that checks it treats the sailing as over
        // during teardown.
        running = false;
        if (tickTask != null) {
            tickTask.cancel();
        }
        if (secondTask != null) {
            secondTask.cancel();
        }
        secondTask = null;
        tickTask = null;
        HandlerList.unregisterAll(this);

        // Pending gifts are discarded, not applied.
        gifts.clear();
        clearKitchenItems();
        for (UUID id : displays.values()) {
            removeEntity(id);
        }
        displays.clear();
        // displays was just cleared, so this sweep removes every tagged entity in the world, not
        // only the tracked ones.
        sweep();
        // Removes every item entity inside the galley box, tagged or not, before the blocks are
        // restored.
        for (Entity entity : world.getNearbyEntities(galley)) {
            if (entity instanceof Item) {
                entity.remove();
            }
        }

        Player streamer = streamer();
        if (streamer != null) {
            teleport(streamer, returnLocation);
            streamer.setGameMode(returnGameMode);
            streamer.setAllowFlight(returnFlight);
            // Flying is restored only when flight was allowed, since a player cannot fly without
            // it.
            streamer.setFlying(returnFlight && returnFlying);
            streamer.setInvulnerable(returnInvulnerable);
        }
        // update(true, false) forces each saved type back without physics; insertion order replays
        // the build order from the floor layer up.
        for (BlockState state : originals.values()) {
            state.update(true, false);
        }
        originals.clear();
        for (Chunk chunk : tickets) {
            chunk.removePluginChunkTicket(plugin);
        }
        tickets.clear();
        if (oldKeepInventory != null) {
            world.setGameRule(GameRule.KEEP_INVENTORY, oldKeepInventory);
        }
        world.setDifficulty(oldDifficulty);
        respawnPending = false;
        building = false;
        // Clears any walkout or outcome title still showing.
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.resetTitle();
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

    @Override
    public boolean acceptsChatInput() {
        return true;
    }

    /**
     * Returns all per-sailing counters to their configured starts. It is called from start() and
     * from a restart gift, and leaves the built galley, display entities and tasks in place.
     */
    private void resetKitchen() {
        lost = false;
        won = false;
        outcomeSubtitle = null;
        orders.clear();
        board.clear();
        stove = null;
        chatDropped = 0;
        washTicks = 0;
        dirtyTrays = 0;
        walkouts = 0;
        served = 0;
        lastReject = 0;
        lastGlobalChat = 0;
        stoveTicks = 0;
        chatTimes.clear();
        nextId = 1;
        for (Ingredient ingredient : Ingredient.values()) {
            stock.put(ingredient, startStock);
        }
        cleanTrays = startTrays;
        remainingSeconds = maxSeconds;
        nextTimerTick = ticks + 20L;
    }

    /**
     * Places up to BUILD_BUDGET blocks per call, continuing from buildCursor, so the build is
     * spread over several ticks.
     */
    private void buildBudget() {
        for (int built = 0; built < BUILD_BUDGET && buildCursor < BUILD_VOLUME; built++) {
            int index = buildCursor++;
            // Decodes the index with X changing fastest, then Z, then Y: index 0 is (-8, 0, -6),
            // index 17 is (-8, 0, -5), and index 221 starts layer 1 at (-8, 1, -6).
            int localX = index % WIDTH - WIDTH / 2;
            int localZ = index / WIDTH % DEPTH - DEPTH / 2;
            int localY = index / (WIDTH * DEPTH);
            Block block = world.getBlockAt(centerX + localX, floorY + localY, centerZ + localZ);
            BlockData data = galleyBlock(localX, localY, localZ);
            // Captures the block before its first overwrite; computeIfAbsent keeps that first
            // snapshot if the block is visited again.
            originals.computeIfAbsent(block, Block::getState);
            // Placed without physics, so a hanging lantern on layer 4 stays even though the roof
            // above it is placed one layer later.
            block.setBlockData(data, false);
        }
    }

    /**
     * Chooses the block for one galley cell by precedence: floor, roof, hatch trapdoor, walls with
     * windows, lanterns, stations, then air everywhere else.
     */
    private BlockData galleyBlock(int localX, int localY, int localZ) {
        if (localY == 0) {
            return Material.SPRUCE_PLANKS.createBlockData();
        }
        if (localY == 5) {
            Slab roof = (Slab) Material.SPRUCE_SLAB.createBlockData();
            roof.setType(Slab.Type.TOP);
            return roof;
        }
        // A single trapdoor set into the east wall beside the hatch station.
        if (localX == WIDTH / 2 && localY == 2 && localZ == -3) {
            TrapDoor door = (TrapDoor) Material.SPRUCE_TRAPDOOR.createBlockData();
            door.setFacing(BlockFace.WEST);
            return door;
        }
        // Walls fill the outer ring of every middle layer. On layer 2, cells whose position along
        // the wall is a multiple of 3 become glass, so the north wall has windows at x = -6, -3,
        // 0, 3 and 6.
        if (Math.abs(localX) == WIDTH / 2 || Math.abs(localZ) == DEPTH / 2) {
            int roomSide = Math.abs(localX) == WIDTH / 2 ? localZ : localX;
            return (localY == 2 && roomSide % 3 == 0
                    ? Material.GLASS
                    : Material.STRIPPED_SPRUCE_LOG).createBlockData();
        }
        // Hanging lanterns in the interior where both local X and Z are multiples of 4, giving a 3
        // by 3 grid at -4, 0 and 4.
        if (localY == 4 && localX % 4 == 0 && localZ % 4 == 0) {
            Lantern lamp = (Lantern) Material.LANTERN.createBlockData();
            lamp.setHanging(true);
            return lamp;
        }
        Station station = localY == 1 ? Station.at(localX, localZ) : null;
        if (station == null) {
            return Material.AIR.createBlockData();
        }
        BlockData data = station.material.createBlockData();
        // Directional stations face into the room: the stove faces south, west-side crates face
        // east, and east-side stations face west. The cauldron is set to level 3, which is full.
        if (data instanceof Directional directional) {
            directional.setFacing(station == Station.STOVE ? BlockFace.SOUTH
                    : localX < 0 ? BlockFace.EAST : BlockFace.WEST);
        } else if (data instanceof Levelled water) {
            water.setLevel(3);
        }
        return data;
    }

    /**
     * Per-tick loop. While building, it only places blocks and holds the streamer in place.
     * Afterwards it applies one queued gift and then, unless the sailing is over, advances the
     * stove, the sink and every order's patience, and lets the purser order.
     */
    private void tick() {
        ticks++;
        Player streamer = streamer();
        // Waits until the respawned streamer is alive before kit() heals them and empties their
        // inventory.
        if (respawnPending && streamer != null && !streamer.isDead()) {
            respawnPending = false;
            kit(streamer);
        }
        if (building) {
            buildBudget();
            if (streamer != null && !streamer.isDead()) {
                // Hold the streamer at the start while the galley is built.
                teleport(streamer, startLocation());
            }
            // When the last block is placed, the countdown is rescheduled from this tick, so build
            // ticks do not count against the sailing.
            if (buildCursor == BUILD_VOLUME) {
                building = false;
                nextTimerTick = ticks + 20L;
                refreshDisplays();
                plugin.refreshOverlayState();
            }
            return;
        }

        // Apply at most one queued gift per tick, and none while the streamer is dead.
        if (!gifts.isEmpty() && (streamer == null || !streamer.isDead())) {
            // An offline streamer does not block the queue: each queued gift is still taken and
            // announced as missed.
            applyGift(gifts.removeFirst());
        }
        // After a win or loss only the delayed outcome title runs; the stove, the wash and
        // patience all stop.
        if (won || lost) {
            showOutcomeIfDue();
            return;
        }
        // Decrements before testing. With a 60-tick cook, smoke and the label update at 40, 20 and
        // 0 ticks left, and the update at 0 shows the dish as ready.
        if (stoveTicks > 0 && --stoveTicks % 20L == 0) {
            world.spawnParticle(Particle.SMOKE, above(Station.STOVE), 8, 0.15, 0.15, 0.15, 0.02);
            updateLabel(Station.STOVE);
        }
        // A tray washes for 20 ticks. The dirty tray turns clean only if the rack has room at that
        // moment.
        if (washTicks > 0 && --washTicks == 0) {
            if (cleanTrays < TRAY_CAP) {
                dirtyTrays--;
                cleanTrays++;
            }
            splash();
            updateLabel(Station.SINK);
            updateLabel(Station.RACK);
        }

        Iterator<Order> orderIterator = orders.iterator();
        while (orderIterator.hasNext()) {
            Order order = orderIterator.next();
            // An order with 1 tick of patience walks out on this tick.
            if (--order.patienceLeft > 0) {
                continue;
            }
            orderIterator.remove();
            walkouts++;
            title(ChatColor.RED + order.customer + " walked out", "Walkouts " + walkouts + "/" + walkoutsMax);
            announce(order.customer + " walked out");
            world.playSound(above(Station.HATCH), Sound.BLOCK_IRON_DOOR_CLOSE, 1.0f, 1.0f);
            updateOrderBoard();
            // Ends the sailing on the walkout that reaches walkoutsMax; the remaining orders are
            // not checked this tick.
            if (walkouts >= walkoutsMax) {
                finish(false, "Walkouts!", 24);
                return;
            }
        }
        // The purser orders when fewer than two orders wait and no order came in for a while.
        if (orders.size() < 2 && ticks - lastOrderTick >= quietTicks) {
            purserOrder();
            updateOrderBoard();
        }
    }

    /**
     * Per-second loop: clears stray entities, returns saved items to players who are online again,
     * refreshes every display once built, and runs the countdown.
     */
    private void second() {
        sweep();
        // Iterates over a copy of the keys because returnCarriedItems() may remove entries.
        for (UUID id : List.copyOf(awayItems.keySet())) {
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.isOnline()) {
                returnCarriedItems(player);
            }
        }
        if (!building) {
            refreshDisplays();
        }
        // The clock advances at most once per 20 counted ticks. With the timer disabled,
        // nextTimerTick still moves but remainingSeconds stays the same.
        if (!building && !won && !lost && ticks >= nextTimerTick) {
            nextTimerTick = ticks + 20L;
            if (!timerless() && --remainingSeconds <= 0) {
                finish(false, "The ferry docked", 0);
            }
        }
        plugin.refreshOverlayState();
    }

    /**
     * Records the result, strips every kitchen item, and schedules the outcome title delayTicks
     * later, so a walkout or serve title just sent stays on screen for 24 ticks first; a delay of
     * 0 shows it at once.
     */
    private void finish(boolean victory, String subtitle, int delayTicks) {
        won = victory;
        lost = !victory;
        // Orders stay in the list but stop draining, because tick() returns before the patience
        // loop once the sailing is won or lost.
        clearKitchenItems();
        outcomeSubtitle = subtitle;
        outcomeTitleTick = ticks + delayTicks;
        showOutcomeIfDue();
        announce((victory ? "Victory! " : "Defeat! ") + subtitle);
        effect(Station.HATCH, victory ? Particle.FIREWORK : Particle.CLOUD,
                victory ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.BLOCK_NOTE_BLOCK_BASS);
        overlay.recordSystem(NAME + (victory ? " won" : " lost"));
        plugin.refreshOverlayState();
    }

    /**
     * Shows the pending outcome title once its tick arrives; called from finish() and on every
     * tick after the end.
     */
    private void showOutcomeIfDue() {
        if (outcomeSubtitle != null && ticks >= outcomeTitleTick) {
            title(won ? ChatColor.GREEN + "Victory!" : ChatColor.RED + "Defeat", outcomeSubtitle);
            outcomeSubtitle = null;
        }
    }

    /**
     * Ids count up from 1 in each sailing. Recording the order's tick here restarts the purser's
     * quiet period for chat, rush and purser orders alike.
     */
    private void addOrder(Dish dish, String customer, boolean rush) {
        Order order = new Order(nextId++, dish, customer, rush, ticks, patienceTicks);
        orders.add(order);
        lastOrderTick = order.createdAt;
    }

    private void purserOrder() {
        Dish dish = Dish.random();
        addOrder(dish, "Purser", false);
        announce("The purser ordered " + dish.label);
    }

    /**
     * Returns the dish for the first recognised word, so "beef pie" gives BEEF_STEW. Digits and
     * punctuation become spaces, filler and unknown words are skipped, and a message with no dish
     * word gives null.
     */
    private static Dish menuChoice(String message) {
        String words = message.toLowerCase(Locale.ROOT).replaceAll("[^a-z ]", " ");
        for (String word : words.split(" +")) {
            if (word.isEmpty() || FILLER.contains(word)) {
                continue;
            }
            switch (word) {
                case "fish", "pie" -> {
                    return Dish.FISH_PIE;
                }
                case "beef", "stew" -> {
                    return Dish.BEEF_STEW;
                }
                case "veg", "soup" -> {
                    return Dish.VEG_SOUP;
                }
                default -> {
                    // Continue to the next alphabetic word.
                }
            }
        }
        return null;
    }

    private static String safeUser(String username) {
        // Keeps letters, digits and underscores and cuts the result to 16 characters: "Bob!!"
        // becomes "Bob", and a name with nothing left becomes "passenger".
        String clean = username == null ? "" : username.replaceAll("[^a-zA-Z0-9_]", "");
        return clean.isEmpty() ? "passenger" : clean.substring(0, Math.min(16, clean.length()));
    }

    /**
     * Rejection broadcasts are limited to one per 5 seconds across all users and reasons; further
     * rejections in that window are dropped silently.
     */
    private void reject(long now, String message) {
        if (now - lastReject >= 5_000L) {
            lastReject = now;
            announce(message);
        }
    }

    /**
     * Returns a short status word to the caller. Only an accepted order uses up the global and
     * per-user cooldowns; rate-limited messages are counted in chatDropped, and rejected ones cost
     * nothing.
     */
    @Override
    public String handleChatInput(String username, String message) {
        if (!running) {
            return "not running";
        }
        if (building) {
            return "building";
        }
        // Cooldowns use wall-clock milliseconds, not ticks.
        long now = System.currentTimeMillis();
        if (won || lost) {
            reject(now, "The sailing is over. A 999 gift starts a new sailing.");
            return "run over";
        }
        String user = safeUser(username);
        String userKey = user.toLowerCase(Locale.ROOT);
        // With the defaults, each user may order once per 3 seconds and chat as a whole once per
        // half second. A user's first message is compared against 0 and passes.
        if (now - lastGlobalChat < globalCooldown
                || now - chatTimes.getOrDefault(userKey, 0L) < userCooldown) {
            chatDropped++;
            return "rate limited";
        }

        // Strips colour codes written with the section sign or ampersand, turns other symbols into
        // spaces, and collapses runs of spaces before matching.
        String clean = message == null ? "" : message
                .replaceAll("(?i)[\u00a7&][0-9a-fk-orx]", "")
                .replaceAll("[^a-zA-Z0-9 ']+", " ")
                .trim()
                .replaceAll(" +", " ");
        Dish dish = menuChoice(clean);
        if (dish == null) {
            reject(now, user + ": '" + clean.substring(0, Math.min(clean.length(), 16))
                    + "' isn't on the menu (fish pie, beef stew, veg soup)");
            return "rejected";
        }
        if (orders.size() >= MAX_ORDERS) {
            reject(now, "The hatch is full");
            return "hatch full";
        }
        lastGlobalChat = now;
        chatTimes.put(userKey, now);
        addOrder(dish, user, false);
        announce(user + " ordered " + dish.label);
        updateOrderBoard();
        plugin.refreshOverlayState();
        return "ordered";
    }

    /**
     * Turns a coin event into a gift. The gift is queued while the streamer is online but the
     * galley is building, the streamer is dead or awaiting a re-kit, or earlier gifts still wait,
     * which keeps gifts in order; otherwise it is applied at once.
     */
    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) {
            return;
        }
        Gift gift = new Gift(resolveAction(tiers, event.getCoins()), safeUser(event.getUsername()));
        Player streamer = streamer();
        // An offline streamer skips the queue, so applyGift() announces the gift as missed.
        if (streamer != null && (building || streamer.isDead() || respawnPending || !gifts.isEmpty())) {
            gifts.addLast(gift);
            announce(gift.user + " sent " + gift.action.label + " (queued)"
                    + (won || lost ? SAILING_OVER : ""));
            effect(Station.HATCH, Particle.END_ROD, Sound.BLOCK_NOTE_BLOCK_PLING);
        } else {
            applyGift(gift);
        }
        plugin.refreshOverlayState();
    }

    /**
     * Applies one gift. After a win or loss the normal actions still take effect, with the
     * sailing-over suffix; the top tier instead restarts the sailing in the same galley without
     * rebuilding it.
     */
    private void applyGift(Gift gift) {
        Player streamer = streamer();
        if (streamer == null) {
            announce(gift.user + " sent " + gift.action.label + " but the streamer is offline");
            return;
        }
        String suffix = won || lost ? SAILING_OVER : "";
        String result = switch (gift.action) {
            case RESTOCK -> restock(gift.user);
            case WASH -> washGift(gift);
            case RUSH -> rushGift(gift);
            case PATIENCE_8 -> boostGift(gift, 8);
            case PATIENCE_16 -> {
                if (won || lost) {
                    suffix = "";
                    // Items are cleared before the reset so nothing from the old sailing carries
                    // over; kit() also heals the streamer and empties their inventory.
                    clearKitchenItems();
                    resetKitchen();
                    kit(streamer);
                    teleport(streamer, startLocation());
                    purserOrder();
                    title(ChatColor.GREEN + "NEW SAILING", "The galley is open");
                    effect(Station.HATCH, Particle.FIREWORK, Sound.UI_TOAST_CHALLENGE_COMPLETE);
                    yield gift.user + " started a new sailing";
                }
                yield boostGift(gift, 16);
            }
        };
        announce(result + suffix);
        refreshDisplays();
    }

    /**
     * Adds one unit to the crate most likely needed: the lower-stocked ingredient of the oldest
     * order's dish, or the emptiest crate when no order waits. Ties go to the first in declaration
     * order, so for a Fish Pie order with cod 2 and potato 2, cod is restocked.
     */
    private String restock(String user) {
        Ingredient target;
        if (orders.isEmpty()) {
            target = Collections.min(stock.keySet(), Comparator.comparingInt(stock::get));
        } else {
            Dish dish = orders.getFirst().dish;
            target = stock.get(dish.first) <= stock.get(dish.second) ? dish.first : dish.second;
        }
        stock.merge(target, 1, Integer::sum);
        // Only the crate holding the target ingredient gets the particles and sound.
        for (Station station : Station.values()) {
            if (station.ingredient != target) {
                continue;
            }
            Location particle = above(station);
            world.spawnParticle(Particle.BLOCK, particle, 16, 0.2, 0.2, 0.2,
                    Material.BARREL.createBlockData());
            world.playSound(particle, Sound.BLOCK_BARREL_OPEN, 1.0f, 1.0f);
        }
        return user + " restocked " + target.label;
    }

    private String washGift(Gift gift) {
        int before = cleanTrays;
        // The rack never goes past TRAY_CAP: with 7 clean trays only one is added, and when the
        // rack was already at 8 the announcement says it is maxed.
        int washable = Math.min(2, TRAY_CAP - cleanTrays);
        int currentlyWashing = washTicks > 0 ? 1 : 0;
        int willWash = Math.min(washable, dirtyTrays - currentlyWashing);
        dirtyTrays -= willWash;
        cleanTrays += washable;
        title(ChatColor.AQUA + "Trays washed", cleanTrays == TRAY_CAP
                ? "Clean trays MAXED" : cleanTrays + " clean trays");
        splash();
        return gift.user + " sent " + gift.action.label
                + (before == TRAY_CAP ? " (clean trays MAXED)" : "");
    }

    /**
     * Adds a rush order for a random dish in the gifter's name, which counts as two served dishes.
     * With the hatch full, every order gets 5 seconds of patience instead.
     */
    private String rushGift(Gift gift) {
        String detail;
        if (orders.size() >= MAX_ORDERS) {
            detail = boostPatience(5) ? "Hatch full - patience +5 s" : "Hatch full - patience MAXED";
        } else {
            Dish dish = Dish.random();
            addOrder(dish, gift.user, true);
            detail = dish.label + " for " + gift.user;
        }
        title(ChatColor.GOLD + "Rush order!", detail);
        effect(Station.HATCH, Particle.FIREWORK, Sound.BLOCK_NOTE_BLOCK_PLING);
        return gift.user + " sent " + gift.action.label + " (" + detail + ")";
    }

    /**
     * Adds seconds to every waiting order, each capped at twice its starting patience, and returns
     * false when no order gained anything. With 60 s patience (1200 ticks), an order at 1150 ticks
     * plus 16 s reaches 1470, and one at 2300 stops at 2400.
     */
    private boolean boostPatience(int seconds) {
        boolean changed = false;
        for (Order order : orders) {
            long maximum = order.patienceTicks * 2L;
            long updated = Math.min(maximum, order.patienceLeft + seconds * 20L);
            if (updated > order.patienceLeft) {
                changed = true;
            }
            order.patienceLeft = updated;
        }
        return changed;
    }

    /**
     * With orders waiting it boosts patience. With none, it adds one unit to every crate, or two
     * units plus two clean trays for the 16-second tier.
     */
    private String boostGift(Gift gift, int seconds) {
        String detail;
        if (!orders.isEmpty()) {
            detail = boostPatience(seconds) ? "Patience +" + seconds + " s" : "Patience MAXED";
        } else {
            int reward = seconds == 16 ? 2 : 1;
            stock.replaceAll((ingredient, count) -> count + reward);
            if (seconds == 16) {
                cleanTrays = Math.min(TRAY_CAP, cleanTrays + 2);
            }
            for (Station station : Station.values()) {
                world.spawnParticle(Particle.HAPPY_VILLAGER, above(station), 8, 0.2, 0.2, 0.2);
            }
            detail = "Galley tidied";
        }
        title(ChatColor.GREEN + detail, gift.user);
        effect(Station.HATCH, Particle.END_ROD, Sound.BLOCK_NOTE_BLOCK_PLING);
        return gift.user + " sent " + gift.action.label + " (" + detail + ")";
    }

    /**
     * Every right-click on a galley block is cancelled, whoever makes it, so no normal block use
     * happens. Only a main-hand click by a player standing inside the galley, on the station row,
     * then has an effect.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!running || event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null || !inGalley(block.getLocation())) {
            return;
        }
        event.setCancelled(true);
        Player player = event.getPlayer();
        // Only the main-hand interaction counts.
        if (event.getHand() != EquipmentSlot.HAND || !inGalley(player.getLocation())) {
            return;
        }
        // Clicks do nothing while building or after the sailing ends, and only blocks one above
        // the floor can be stations.
        if (building || won || lost || block.getY() != floorY + 1) {
            return;
        }
        // Block coordinates are turned into galley-local offsets for the station lookup.
        Station station = Station.at(block.getX() - centerX, block.getZ() - centerZ);
        if (station == null) {
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        // The hand state and tag are read once and passed on; the tag is null for any item this
        // mode did not make.
        boolean empty = hand.getType().isAir();
        String tag = tag(hand);
        switch (station) {
            case COD, POTATO, BEEF, CARROT -> takeIngredient(player, station.ingredient, empty);
            case PREP -> prep(player, tag, empty);
            case STOVE -> cook(player, tag, empty);
            case SINK -> startWash(player, empty);
            // A cooked dish (tag "dish:") is plated at either the rack or the hatch. Otherwise the
            // rack hands out a tray and the hatch serves a plated dish; a null dish there only
            // gives a hint.
            case RACK, HATCH -> {
                Dish dish = Dish.tagged(tag, "dish:");
                if (dish != null) {
                    plate(player, dish);
                } else if (station == Station.RACK) {
                    takeTray(player, empty);
                } else {
                    serve(player, Dish.tagged(tag, "plated:"));
                }
            }
        }
        refreshDisplays();
    }

    /**
     * Requires an empty hand, so setting the main hand loses nothing. The crate is checked before
     * it is decremented, so stock never drops below zero.
     */
    private void takeIngredient(Player player, Ingredient ingredient, boolean empty) {
        if (!empty) {
            player.sendActionBar("Use an empty hand to take " + ingredient.label);
        } else if (stock.get(ingredient) == 0) {
            player.sendActionBar(ingredient.label + " crate is empty");
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8f, 1.0f);
        } else {
            stock.merge(ingredient, -1, Integer::sum);
            player.getInventory().setItemInMainHand(rawItem(ingredient));
            player.sendActionBar("Took " + ingredient.label + " - click the prep board");
        }
    }

    /**
     * Order does not matter: a board of potato then cod gives Fish Pie, while two of the same
     * ingredient match nothing.
     */
    private Dish recipe() {
        if (board.size() != 2) {
            return null;
        }
        for (Dish dish : Dish.values()) {
            if (board.contains(dish.first) && board.contains(dish.second)) {
                return dish;
            }
        }
        return null;
    }

    /**
     * An empty hand takes from the board: a finished recipe becomes one raw dish tagged "prep:",
     * otherwise the last ingredient comes back. A held raw ingredient goes onto the board one unit
     * at a time while there is room.
     */
    private void prep(Player player, String tag, boolean empty) {
        if (empty) {
            Dish dish = recipe();
            if (dish != null) {
                board.clear();
                player.getInventory().setItemInMainHand(item(dish.material,
                        dish.label + " (raw)", "prep:" + dish.key));
                player.sendActionBar("Prepared " + dish.label + " - take it to the stove");
            } else if (!board.isEmpty()) {
                Ingredient removed = board.removeLast();
                player.getInventory().setItemInMainHand(rawItem(removed));
                player.sendActionBar("Took " + removed.label + " off the board");
            } else {
                player.sendActionBar("Fish Pie uses cod + potato | Beef Stew uses beef + carrot | Veg Soup uses carrot + potato");
            }
            return;
        }
        if (board.size() == 2) {
            player.sendActionBar("Board full - click with an empty hand");
            return;
        }
        for (Ingredient ingredient : Ingredient.values()) {
            // A held item counts only when its tag equals an ingredient key; dishes, trays and
            // untagged items fall through to the hint.
            if (ingredient.key.equals(tag)) {
                takeOne(player.getInventory(), player.getInventory().getHeldItemSlot());
                board.add(ingredient);
                Dish dish = recipe();
                if (dish != null) {
                    player.sendActionBar(dish.label + " ready to prep - click with an empty hand");
                } else {
                    // Two ingredients that make no recipe are rejected right away.
                    player.sendActionBar(board.size() == 2
                            ? "No recipe - click with an empty hand to take one back"
                            : ingredient.label + " on the board - add another ingredient");
                }
                return;
            }
        }
        player.sendActionBar("Use an ingredient from a galley crate");
    }

    /**
     * The stove holds one dish. While it cooks, clicks only report the time left; once done, an
     * empty hand collects it as a "dish:" item and frees the stove. An empty stove accepts one
     * unit of a "prep:" item.
     */
    private void cook(Player player, String tag, boolean empty) {
        if (stove != null) {
            if (stoveTicks > 0) {
                player.sendActionBar(stove.label + " cooks in " + secondsLeft(stoveTicks) + " s");
            } else if (empty) {
                player.getInventory().setItemInMainHand(item(stove.material, stove.label,
                        "dish:" + stove.key));
                player.sendActionBar("Cooked " + stove.label + " - plate it with a clean tray");
                stove = null;
            } else {
                player.sendActionBar("Collect " + stove.label + " with an empty hand");
            }
            return;
        }

        // Anything other than a prepared dish is refused before the held item is touched.
        Dish dish = Dish.tagged(tag, "prep:");
        if (dish == null) {
            player.sendActionBar("Bring a prepared dish to the stove");
            return;
        }
        takeOne(player.getInventory(), player.getInventory().getHeldItemSlot());
        stove = dish;
        stoveTicks = stoveDuration;
        player.sendActionBar("Cooking " + dish.label);
        effect(Station.STOVE, Particle.SMOKE, Sound.BLOCK_FURNACE_FIRE_CRACKLE);
    }

    /**
     * Moves one clean tray from the rack count into an empty main hand.
     */
    private void takeTray(Player player, boolean empty) {
        if (!empty) {
            player.sendActionBar("Take a clean tray with an empty hand");
        } else if (cleanTrays == 0) {
            player.sendActionBar("No clean trays - wash some at the sink");
        } else {
            cleanTrays--;
            player.getInventory().setItemInMainHand(item(Material.BOWL, "Clean tray", "tray"));
            player.sendActionBar("Hold the cooked dish and click the rack or hatch to plate it");
        }
    }

    /**
     * Needs a tray somewhere in the inventory and the cooked dish in the main hand. One tray and
     * one dish are used; the main hand then holds one plated dish, and any other cooked dishes
     * from that stack move to a free slot.
     */
    private void plate(Player player, Dish dish) {
        PlayerInventory inventory = player.getInventory();
        int traySlot = -1;
        for (int i = 0; i < inventory.getSize(); i++) {
            if ("tray".equals(tag(inventory.getItem(i)))) {
                traySlot = i;
                break;
            }
        }
        if (traySlot < 0) {
            player.sendActionBar("Take a clean tray from the rack first");
            return;
        }
        ItemStack remainder = inventory.getItemInMainHand().clone();
        remainder.setAmount(remainder.getAmount() - 1);
        int freeSlot = inventory.firstEmpty();
        // A single tray leaves its slot empty once used, so that slot can take the rest of the
        // stack: with two cooked pies in hand and one tray in slot 5, slot 5 ends up holding one
        // pie.
        if (inventory.getItem(traySlot).getAmount() == 1) {
            freeSlot = traySlot;
        }
        // Checked before anything is used, so a failed plate leaves the inventory as it was.
        if (remainder.getAmount() > 0 && freeSlot < 0) {
            player.sendActionBar("Free an inventory slot to plate one dish");
            return;
        }
        takeOne(inventory, traySlot);
        if (remainder.getAmount() > 0) {
            inventory.setItem(freeSlot, remainder);
        }
        inventory.setItemInMainHand(item(dish.material, dish.label + " on a tray",
                "plated:" + dish.key));
        player.sendActionBar(dish.label + " plated - serve at the hatch");
    }

    /**
     * Serves the oldest waiting order for this dish, since orders are appended in arrival order.
     * Each serve leaves a dirty tray for the sink.
     */
    private void serve(Player player, Dish dish) {
        if (dish == null) {
            player.sendActionBar("Bring a dish on a tray to serve an order");
            return;
        }
        Iterator<Order> iterator = orders.iterator();
        while (iterator.hasNext()) {
            Order order = iterator.next();
            if (order.dish != dish) {
                continue;
            }
            iterator.remove();
            takeOne(player.getInventory(), player.getInventory().getHeldItemSlot());
            // Rush orders count double, capped at the quota: at 7 of 8 a rush adds 1, so served
            // reaches the quota exactly and the equality check below ends the sailing.
            served += Math.min(order.rush ? 2 : 1, quota - served);
            dirtyTrays++;
            title(ChatColor.GREEN + "Served #" + order.id + " " + dish.label,
                    served + "/" + quota);
            effect(Station.HATCH, Particle.HAPPY_VILLAGER, Sound.ENTITY_PLAYER_LEVELUP);
            announce(order.customer + "'s " + dish.label + " served");
            if (served == quota) {
                finish(true, "Every passenger fed", 24);
            }
            return;
        }
        player.sendActionBar("Nobody ordered " + dish.label);
    }

    /**
     * Starts a 20-tick wash of one tray. It is refused while another tray washes, when there is no
     * dirty tray, or when the rack is already full.
     */
    private void startWash(Player player, boolean empty) {
        if (!empty) {
            player.sendActionBar("Wash a tray with an empty hand");
        } else if (washTicks > 0) {
            player.sendActionBar("A tray is already washing");
        } else if (dirtyTrays == 0) {
            player.sendActionBar("There are no dirty trays");
        } else if (cleanTrays == TRAY_CAP) {
            player.sendActionBar("The clean tray rack is full");
        } else {
            washTicks = 20;
            splash();
            player.sendActionBar("Washing one tray");
        }
    }

    /**
     * Removes one unit from the slot, which must hold an item.
     */
    private static void takeOne(PlayerInventory inventory, int slot) {
        ItemStack stack = inventory.getItem(slot);
        if (stack.getAmount() == 1) {
            inventory.setItem(slot, null);
        } else {
            // Put the rest of a stack back into the slot.
            stack.setAmount(stack.getAmount() - 1);
            inventory.setItem(slot, stack);
        }
    }

    private ItemStack rawItem(Ingredient ingredient) {
        return item(ingredient.material, ingredient.label, ingredient.key);
    }

    /**
     * Builds a single kitchen item with a display name and its tag in persistent data; tag() reads
     * the same key back.
     */
    private ItemStack item(Material material, String name, String tag) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(name);
        meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, tag);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Null for empty slots, items without meta and items without a kitchen tag; every kitchen-item
     * check in this class goes through it.
     */
    private String tag(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return null;
        }
        return stack.getItemMeta().getPersistentDataContainer().get(itemKey, PersistentDataType.STRING);
    }

    /**
     * Updates every station label and the order board, then keeps one item display per board
     * ingredient and removes the display for each empty board position.
     */
    private void refreshDisplays() {
        for (Station station : Station.values()) {
            updateLabel(station);
        }
        updateOrderBoard();
        for (int i = 0; i < 2; i++) {
            String id = "board-" + i;
            if (i >= board.size()) {
                UUID old = displays.remove(id);
                removeEntity(old);
                continue;
            }
            // The two ingredients sit side by side over the prep board, 0.23 blocks either side of
            // its centre.
            Location location = above(Station.PREP).add(i == 0 ? -0.23 : 0.23, -0.08, 0.0);
            ItemDisplay display = display(id, location, ItemDisplay.class, 0.32f);
            Ingredient ingredient = board.get(i);
            ItemStack current = display.getItemStack();
            // The item is replaced only when its material changes, so an unchanged board leaves
            // the entity alone.
            if (current == null || current.getType() != ingredient.material) {
                display.setItemStack(rawItem(ingredient));
            }
        }
    }

    /**
     * Labels float over each station: crates show their stock, the stove shows its dish and
     * seconds left, and the sink and rack show tray counts.
     */
    private void updateLabel(Station station) {
        String text = switch (station) {
            case COD, POTATO, BEEF, CARROT -> station.ingredient.label + " (" + stock.get(station.ingredient) + ")";
            case PREP -> "Prep";
            case STOVE -> stove == null ? "Stove"
                    : "Stove: " + stove.label + (stoveTicks > 0 ? " " + secondsLeft(stoveTicks) + " s" : " ready");
            case SINK -> "Sink (dirty " + dirtyTrays + ")";
            case RACK -> "Clean trays " + cleanTrays;
            case HATCH -> "Serving hatch";
        };
        Location location = above(station).add(0.0, station == Station.PREP ? 0.28 : 0.08, 0.0);
        TextDisplay display = display(station.name(), location, TextDisplay.class, 0.65f);
        // The text is set only when it differs, since this runs every second and after each
        // action.
        if (!text.equals(display.getText())) {
            display.setText(text);
        }
    }

    /**
     * One line per order in list order, then the served and walkout totals, shown on a fixed board
     * near the north wall.
     */
    private void updateOrderBoard() {
        StringJoiner joiner = new StringJoiner("\n");
        for (Order order : orders) {
            // The patience bar is rounded up to tenths of the starting patience and capped at 10,
            // because boosts can push patience past the start. With 1200 ticks, 600 left shows 5
            // bars, 1 left shows 1 bar, and 1800 left shows 10.
            int bars = (int) Math.min(10L,
                    (order.patienceLeft * 10L + order.patienceTicks - 1L) / order.patienceTicks);
            String rush = order.rush ? ChatColor.GOLD + "RUSH " + ChatColor.RESET : "";
            joiner.add(rush + "#" + order.id + " " + order.dish.label + " - " + order.customer
                    + " [" + "|".repeat(bars) + " ".repeat(10 - bars) + "]");
        }
        joiner.add(serviceLabel());
        // Placed 3.5 blocks above the floor and 4.9 blocks toward negative Z from the centre, just
        // in front of the north wall.
        Location location = new Location(world, centerX + 0.5, floorY + 3.5, centerZ + 0.5 - 5.4, 0.0f, 0.0f);
        TextDisplay display = display("orders", location, TextDisplay.class, 0.85f);
        String content = joiner.toString();
        if (!content.equals(display.getText())) {
            display.setText(content);
        }
    }

    /**
     * Returns the tracked display for id if it still exists as a tagged entity of the requested
     * type. Otherwise it spawns a replacement and tracks that, which leaves any old tagged entity
     * for sweep() to remove.
     */
    private <T extends Display> T display(String id, Location location, Class<T> type, float scale) {
        UUID existing = displays.get(id);
        Entity entity = existing == null ? null : Bukkit.getEntity(existing);
        if (type.isInstance(entity) && entity.isValid()
                && entity.getScoreboardTags().contains(TAG)) {
            return type.cast(entity);
        }

        spawningNow = true;
        try {
            T display = world.spawn(location, type, spawned -> {
                spawned.addScoreboardTag(TAG);
                // Non-persistent, so the display is not saved with its chunk.
                spawned.setPersistent(false);
                spawned.setTransformation(new Transformation(
                        new Vector3f(),
                        new Quaternionf(),
                        new Vector3f(scale, scale, scale),
                        new Quaternionf()));
                if (spawned instanceof TextDisplay text) {
                    // The order board keeps a fixed facing, while station labels turn to face each
                    // viewer.
                    text.setBillboard(id.equals("orders")
                            ? Display.Billboard.FIXED : Display.Billboard.CENTER);
                    text.setShadowed(true);
                    text.setLineWidth(340);
                }
            });
            displays.put(id, display.getUniqueId());
            return display;
        } finally {
            spawningNow = false;
        }
    }

    /**
     * Removes tagged entities this mode no longer tracks, then every non-player living entity in
     * the galley box that lacks the tag.
     */
    private void sweep() {
        for (Entity entity : world.getEntities()) {
            if (!entity.getScoreboardTags().contains(TAG)) {
                continue;
            }
            if (!displays.containsValue(entity.getUniqueId())) {
                entity.remove();
            }
        }
        for (Entity entity : world.getNearbyEntities(galley)) {
            if (entity instanceof LivingEntity && !(entity instanceof Player)
                    && !entity.getScoreboardTags().contains(TAG)) {
                entity.remove();
            }
        }
    }

    /**
     * Removes only tagged entities, so a stale id cannot delete an unrelated entity.
     */
    private static void removeEntity(UUID id) {
        Entity entity = id == null ? null : Bukkit.getEntity(id);
        if (entity != null && entity.getScoreboardTags().contains(TAG)) {
            entity.remove();
        }
    }

    /**
     * Discards items saved for absent players, strips kitchen items from online players, and
     * removes any tagged item entity lying in the world.
     */
    private void clearKitchenItems() {
        awayItems.clear();
        for (Player player : Bukkit.getOnlinePlayers()) {
            removeKitchenItems(player, null);
        }
        for (Item item : world.getEntitiesByClass(Item.class)) {
            if (tag(item.getItemStack()) != null) {
                item.remove();
            }
        }
    }

    /**
     * Strips tagged items from the inventory slots, the cursor and the crafting grid of the open
     * view; when saved is not null, each removed stack is copied into it first.
     */
    private void removeKitchenItems(Player player, List<CarriedItem> saved) {
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (tag(stack) == null) {
                continue;
            }
            if (saved != null) {
                saved.add(new CarriedItem(slot, stack.clone()));
            }
            inventory.setItem(slot, null);
        }
        ItemStack cursor = player.getItemOnCursor();
        if (tag(cursor) != null) {
            if (saved != null) {
                saved.add(new CarriedItem(-1, cursor.clone()));
            }
            player.setItemOnCursor(null);
        }
        if (player.getOpenInventory().getTopInventory() instanceof CraftingInventory grid) {
            ItemStack[] matrix = grid.getMatrix();
            boolean changed = false;
            for (int i = 0; i < matrix.length; i++) {
                if (tag(matrix[i]) == null) {
                    continue;
                }
                if (saved != null) {
                    saved.add(new CarriedItem(-2, matrix[i].clone()));
                }
                matrix[i] = null;
                changed = true;
            }
            if (changed) {
                grid.setMatrix(matrix);
            }
        }
    }

    /**
     * Saves and strips a leaving player's kitchen items. Nothing is kept when they carried none or
     * the sailing is already over.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (!running) {
            return;
        }
        Player player = event.getPlayer();
        List<CarriedItem> saved = awayItems.computeIfAbsent(player.getUniqueId(), ignored -> new ArrayList<>());
        removeKitchenItems(player, saved);
        if (saved.isEmpty() || won || lost) {
            awayItems.remove(player.getUniqueId());
        }
    }

    /**
     * Puts saved items back. A cursor item goes to the cursor if it is empty; other items go to
     * their old slot if it is free, or else to the first empty slot. Items that find no room stay
     * saved for the next attempt.
     */
    private void returnCarriedItems(Player player) {
        List<CarriedItem> saved = awayItems.get(player.getUniqueId());
        if (saved == null) {
            return;
        }
        PlayerInventory inventory = player.getInventory();
        saved.removeIf(carried -> {
            // A cursor item that cannot return to the cursor falls through to inventory slots, and
            // crafting-grid items (-2) always do.
            if (carried.slot == -1 && player.getItemOnCursor().getType().isAir()) {
                player.setItemOnCursor(carried.stack);
                return true;
            }
            int slot = carried.slot >= 0 && inventory.getItem(carried.slot) == null
                    ? carried.slot : inventory.firstEmpty();
            if (slot < 0) {
                return false;
            }
            inventory.setItem(slot, carried.stack);
            return true;
        });
        if (saved.isEmpty()) {
            awayItems.remove(player.getUniqueId());
        }
    }

    /**
     * Returns saved items. The streamer is moved back to the start spot when outside the galley or
     * while the galley is building.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!running) {
            return;
        }
        Player player = event.getPlayer();
        returnCarriedItems(player);
        if (player.getUniqueId().equals(streamerId)) {
            if (!inGalley(player.getLocation()) || building) {
                teleport(player, startLocation());
            }
            if (!building) {
                refreshDisplays();
            }
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (!running || !event.getEntity().getUniqueId().equals(streamerId)) {
            return;
        }
        // The streamer keeps everything on death.
        event.setKeepInventory(true);
        event.getDrops().clear();
        event.setDroppedExp(0);
    }

    /**
     * The streamer respawns at the start spot; tick() then re-kits them, which empties the
     * inventory they kept.
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (running && event.getPlayer().getUniqueId().equals(streamerId)) {
            event.setRespawnLocation(startLocation());
            respawnPending = true;
        }
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        Location location = event.getInventory().getLocation();
        // Only containers on the station row inside the galley are checked; inventories with no
        // block location pass through.
        if (!running || location == null || !inGalley(location) || location.getBlockY() != floorY + 1) {
            return;
        }
        // Container-backed workstations never open their inventory.
        if (Station.at(location.getBlockX() - centerX, location.getBlockZ() - centerZ) != null) {
            event.setCancelled(true);
        }
    }

    /**
     * Kitchen items such as raw cod, pies and stews cannot be eaten, so a dish cannot vanish by
     * being consumed.
     */
    @EventHandler(ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        if (running && tag(event.getItem()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!running || !(event.getEntity() instanceof Player player)) {
            return;
        }
        if ((inGalley(player.getLocation()) || player.getUniqueId().equals(streamerId))
                && event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            // No fall damage in the galley or for the streamer.
            event.setCancelled(true);
        }
    }

    /**
     * Creature spawns inside spawnBox in the galley world are cancelled, except while display() is
     * spawning.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        if (!running || spawningNow || !world.equals(event.getLocation().getWorld())) {
            return;
        }
        if (spawnBox.contains(event.getLocation().toVector())) {
            event.setCancelled(true);
        }
    }

    /**
     * While running, each block handler cancels any change to a block inside the galley.
     */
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

    /**
     * Explosions are not cancelled; galley blocks are removed from the blast list, so the rest of
     * the explosion goes ahead.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockExplosion(BlockExplodeEvent event) {
        event.blockList().removeIf(this::protectedBlock);
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplosion(EntityExplodeEvent event) {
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

    /**
     * Every protection handler relies on this single check.
     */
    private boolean protectedBlock(Block block) {
        return running && inGalley(block.getLocation());
    }

    /**
     * Compares the world first, because the bounding box has no world of its own.
     */
    private boolean inGalley(Location location) {
        return world.equals(location.getWorld()) && galley.contains(location.toVector());
    }

    /**
     * Returns the inverse of the config manager's round-timer flag.
     */
    private boolean timerless() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    /**
     * Rounds ticks up to whole seconds: 21 ticks is 2 s, 20 is 1 s, and 0 is 0.
     */
    private static long secondsLeft(long ticks) {
        return (ticks + 19L) / 20L;
    }

    /**
     * Null when the session has no streamer or the streamer is offline.
     */
    private Player streamer() {
        Player player = streamerId == null ? null : Bukkit.getPlayer(streamerId);
        return player == null || !player.isOnline() ? null : player;
    }

    /**
     * Stands on the floor two blocks toward positive Z from the centre, in the open space between
     * the crates and the east stations.
     */
    private Location startLocation() {
        // Face negative Z.
        return new Location(world, centerX + 0.5, floorY + 1, centerZ + 2.5,
                180.0f, 0.0f);
    }

    /**
     * Centre of the station block, a quarter block above its top face.
     */
    private Location above(Station station) {
        return new Location(world, centerX + station.x + 0.5, floorY + 2.25, centerZ + station.z + 0.5);
    }

    /**
     * Velocity is zeroed before and after the teleport and fall distance is reset, so no momentum
     * or pending fall damage carries over.
     */
    private void teleport(Player player, Location destination) {
        player.setVelocity(new Vector());
        player.setFallDistance(0.0f);
        player.teleport(destination);
        player.setVelocity(new Vector());
    }

    /**
     * Empties the whole inventory, armour and off hand, then restores full health, food and
     * saturation; used at start, on restart and after a respawn.
     */
    private void kit(Player player) {
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        player.getInventory().setItemInOffHand(null);
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(20.0f);
    }

    private void announce(String message) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[" + NAME + "] " + ChatColor.WHITE + message);
    }

    /**
     * Sent to every online player, with the subtitle always in yellow.
     */
    private void title(String title, String subtitle) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(title, ChatColor.YELLOW + subtitle, 0, outcomeTitleStayTicks(title, 40), 8);
        }
    }

    private void effect(Station station, Particle particle, Sound sound) {
        Location location = above(station);
        world.spawnParticle(particle, location, 18, 0.25, 0.25, 0.25, 0.03);
        world.playSound(location, sound, 1.0f, 1.0f);
    }

    private void splash() {
        effect(Station.SINK, Particle.SPLASH, Sound.BLOCK_BUBBLE_COLUMN_UPWARDS_INSIDE);
    }

    /**
     * Shared by the order board and the HUD line.
     */
    private String serviceLabel() {
        return "Served " + served + "/" + quota + " | Walkouts " + walkouts + "/" + walkoutsMax;
    }

    /**
     * While building, shows the percentage of blocks placed: 663 of 1326 gives 50%.
     */
    private String hud() {
        if (building) {
            return "Building the galley... " + buildCursor * 100 / BUILD_VOLUME + "%";
        }
        return serviceLabel() + " | Orders " + orders.size()
                + " | Trays " + cleanTrays + " clean " + dirtyTrays + " dirty"
                + (won ? " | VICTORY" : lost ? " | DEFEAT" : "");
    }

    /**
     * Snapshot for the overlay: status, counters, orders with patience in whole seconds, crate
     * stock by ingredient key, trays, stove, board, dropped chat and the timer. Status checks
     * building, then won, then lost. With the timer on, 125 seconds left reads 02:05; with it off,
     * only a "No timer" label is sent.
     */
    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("status", building ? "building" : won ? "won" : lost ? "lost" : "running");
        state.put("served", served);
        state.put("quota", quota);
        state.put("walkouts", walkouts);
        state.put("walkoutsMax", walkoutsMax);
        List<Map<String, Object>> visibleOrders = new ArrayList<>();
        for (Order order : orders) {
            visibleOrders.add(Map.of(
                    "id", order.id,
                    "dish", order.dish.label,
                    "customer", order.customer,
                    "patience", secondsLeft(order.patienceLeft),
                    "rush", order.rush));
        }
        state.put("orders", visibleOrders);
        Map<String, Integer> crates = new LinkedHashMap<>();
        stock.forEach((ingredient, amount) -> crates.put(ingredient.key, amount));
        state.put("stock", crates);
        state.put("cleanTrays", cleanTrays);
        state.put("dirtyTrays", dirtyTrays);
        Map<String, Object> cooking = new LinkedHashMap<>();
        cooking.put("dish", stove == null ? null : stove.label);
        cooking.put("secondsLeft", secondsLeft(stoveTicks));
        state.put("stove", cooking);
        state.put("board", board.stream().map(ingredient -> ingredient.key).toList());
        state.put("chatDropped", chatDropped);
        state.put("won", won);
        state.put("lost", lost);
        state.put("maxSeconds", maxSeconds);
        state.put("actionBar", hud());
        if (timerless()) {
            state.put("timer", "No timer");
            state.put("timerMode", "off");
        } else {
            state.put("timer", String.format(Locale.ROOT, "%02d:%02d",
                    remainingSeconds / 60, remainingSeconds % 60));
            state.put("timerSeconds", remainingSeconds);
            state.put("timerDirection", "down");
        }
        state.put("topGifters", overlay.snapshotTopGifters(5));
        state.put("recentEvents", overlay.snapshotRecentEvents());
        return state;
    }
}
