/*
 * Builds a three-chamber water course high above the arena, holds the session streamer there and
 * runs a crossing game in which stones sink after being stood on, falling in costs a rescue rope,
 * and ringing each chamber's bell drains it and opens the next gate. start saves the player and
 * world settings, claims chunk tickets and schedules a per-tick loop and a per-second loop. The
 * tick loop first builds the course in slices, then applies at most one queued gift per tick,
 * checks the streamer's position and advances stone timers. Viewer gifts arrive through
 * handleEvent, map to an action by coin tier, and either apply at once or queue in arrival order.
 * While running, listeners freeze every block in the course box, and stop restores every block the
 * mode changed, the player's state and the world rules.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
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
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.type.Bell;
import org.bukkit.configuration.ConfigurationSection;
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
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public final class BellwaterStepsMode extends GameMode implements Listener {
    public static final String MODE_ID = "bellwater";
    /**
     * Scoreboard tag put on every bell label; removeTagged and sweepCourse use it to find and
     * delete this mode's entities.
     */
    private static final String TAG = "tti_bellwater";
    /**
     * Appended to gift announcements after a win or loss when the gift is below 999 coins, the
     * amount applyGift treats as a restart.
     */
    private static final String RUN_OVER = " (run over - 999 starts a new run)";
    private static final int CHAMBERS = 3;
    private static final int CHAMBER_LENGTH = 18;
    /**
     * Blocks in the course cuboid: 58 x positions (-3 to 54 relative to originX), 8 heights (-1 to
     * 6 relative to floorY) and 13 z positions (-6 to 6), 6032 in all; buildBudget walks one index
     * from 0 up to this.
     */
    private static final int BUILD_VOLUME = 58 * 8 * 13;
    /**
     * Blocks placed per tick while building, so the 6032-block course takes seven ticks: six full
     * slices and a last one of 32.
     */
    private static final int BUILD_BUDGET = 1000;

    /**
     * Gift effects, each with the key used in tier config and the label used in chat
     * announcements.
     */
    enum Action {
        LANDINGS("landings", "a landing hint"),
        RAISE("raise", "a raised stone"),
        TEMP_STONES("temp-stones", "two temporary stones"),
        FLOOD_6("flood-6", "a short flood"),
        FLOOD_12("flood-12", "a long flood");

        final String key;
        final String label;

        Action(String key, String label) {
            this.key = key;
            this.label = label;
        }

        /**
         * Normalises a config value before matching by trimming, lower-casing with the root locale
         * and turning underscores and spaces into hyphens, so 'Temp_Stones' and 'temp stones' both
         * give TEMP_STONES. Null or unknown input gives null, which loadTiers reports as an
         * invalid tier.
         */
        static Action fromKey(String raw) {
            if (raw == null) {
                return null;
            }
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
     * Coin thresholds used when config gives no usable tiers; each call returns a new TreeMap.
     */
    static TreeMap<Integer, Action> defaultTiers() {
        return new TreeMap<>(Map.of(
                1, Action.LANDINGS,
                5, Action.RAISE,
                99, Action.TEMP_STONES,
                499, Action.FLOOD_6,
                999, Action.FLOOD_12));
    }

    /**
     * Picks the action of the highest tier at or below the coin amount; amounts below the lowest
     * tier get the lowest tier. With the defaults, 4 coins gives LANDINGS, 100 gives TEMP_STONES,
     * 0 or a negative amount gives LANDINGS, and 5000 gives FLOOD_12.
     */
    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        if (tiers == null || tiers.isEmpty()) {
            tiers = defaultTiers();
        }
        Map.Entry<Integer, Action> entry = tiers.floorEntry(coins);
        return (entry == null ? tiers.firstEntry() : entry).getValue();
    }

    private final StreamGamesPlugin plugin;
    private final OverlayState overlay = OverlayState.getInstance();
    /**
     * Pre-game state of each block the mode has written; place stores only the first state seen,
     * and stop writes these back in insertion order.
     */
    private final Map<Block, BlockState> originalBlocks = new LinkedHashMap<>();
    /**
     * Only chunks whose ticket this mode actually added, so stop removes just those.
     */
    private final Set<ChunkKey> tickets = new HashSet<>();
    /**
     * Chamber index (0 to 2) mapped to the UUID of its floating bell label.
     */
    private final Map<Integer, UUID> displays = new HashMap<>();
    /**
     * Gifts waiting while the course builds, the streamer is dead or awaiting a kit, or earlier
     * gifts are still waiting.
     */
    private final Deque<Gift> gifts = new ArrayDeque<>();
    private final Map<Cell, Stone> stones = new LinkedHashMap<>();
    /**
     * Cells holding gift-laid stones, mapped to the tick at which each turns back into water.
     */
    private final Map<Cell, Long> temporaryStones = new LinkedHashMap<>();
    /**
     * Dry standing areas per chamber, used by showLandings for hints and by layStones as starting
     * points.
     */
    private final List<Mooring> moorings = new ArrayList<>();

    private TreeMap<Integer, Action> tiers;
    private BukkitTask tickTask;
    private BukkitTask secondTask;
    private World world;
    private UUID streamerId;
    private Location returnLocation;
    private org.bukkit.GameMode returnGameMode;
    private boolean returnFlight;
    private boolean returnFlying;
    private boolean returnInvulnerable;
    /**
     * Boxed so a null rule value read from the world stays null and is not written back by stop.
     */
    private Boolean previousKeepInventory;
    private Difficulty previousDifficulty;
    /**
     * courseBox is the block region of the whole course, tested by inCourse and protectedBlock;
     * spawnBox adds 8 blocks on every side for blocking creature spawns.
     */
    private BoundingBox courseBox;
    private BoundingBox spawnBox;

    private boolean running;
    private boolean building;
    private boolean won;
    private boolean lost;
    /**
     * True only while syncDisplays spawns a label, so onSpawn leaves that spawn alone.
     */
    private boolean spawningNow;
    /**
     * Set on respawn; tick re-kits the streamer once alive, and gifts queue until then.
     */
    private boolean needsKit;
    /**
     * originX, originZ and floorY anchor all relative coordinates: a Cell (x, z) at height y is
     * the world block (originX + x, floorY + y, originZ + z).
     */
    private int originX;
    private int originZ;
    private int floorY;
    /**
     * Next index into the course cuboid for buildBudget; equals BUILD_VOLUME once the build is
     * complete.
     */
    private int buildCursor;
    private int maxSeconds;
    private int remainingSeconds;
    private int ropesMax;
    private int ropes;
    private int bellsRung;
    private int sinkDelay;
    /**
     * How long a stone stays under after sinking, converted from seconds to ticks.
     */
    private long sunkTicks;
    /**
     * Tick counter that every timestamp below is compared against; only start resets it, so
     * timestamps stay valid across new runs. Zero means unset for hintUntil, floodStart,
     * floodUntil and victoryTitleAt.
     */
    private long ticks;
    private long nextTimerTick;
    private long hintUntil;
    private long floodStart;
    private long floodUntil;
    private long victoryTitleAt;

    public BellwaterStepsMode(StreamGamesPlugin plugin) {
        super(MODE_ID);
        this.plugin = plugin;
    }

    @Override
    public void start() {
        if (running) {
            return;
        }
        // The streamer must be online at start; otherwise nothing is changed and the mode stays
        // stopped.
        streamerId = plugin.getGameManager().getSessionStreamerId();
        Player player = streamer();
        if (player == null) {
            plugin.getLogger().warning("Bellwater Steps could not resolve the session streamer.");
            return;
        }
        // The arena world comes from config, falling back to the streamer's world. The 40-block
        // minimum makes the clamp below valid: it needs world min + 10 to stay at or below max -
        // 30.
        world = Bukkit.getWorld(plugin.getConfig().getString("setup.arena.world", player.getWorld().getName()));
        if (world == null || world.getMaxHeight() - world.getMinHeight() < 40) {
            plugin.getLogger().warning("Bellwater Steps needs an arena world with sufficient build height.");
            return;
        }
        Location anchor = player.getLocation();
        // The course sits 60 blocks toward negative x and 3000 toward negative z from the
        // configured centre, and 60 blocks above the configured floor height.
        originX = plugin.getConfig().getInt("setup.arena.center.x", anchor.getBlockX()) - 60;
        originZ = plugin.getConfig().getInt("setup.arena.center.z", anchor.getBlockZ()) - 3000;
        int anchorFloor = plugin.getConfig().getInt("setup.arena.floor-y", anchor.getBlockY() - 1);
        // The clamp leaves room for the base layer at floorY - 1 and the ceiling at floorY + 6.
        floorY = Math.clamp(anchorFloor + 60, world.getMinHeight() + 10, world.getMaxHeight() - 30);
        // BoundingBox treats its maxima as exclusive for points, so this box covers exactly the
        // built blocks: relative x -3 to 54, y -1 to 6, z -6 to 6.
        courseBox = new BoundingBox(originX - 3, floorY - 1, originZ - 6,
                originX + CHAMBERS * CHAMBER_LENGTH + 1, floorY + 7, originZ + 7);
        spawnBox = courseBox.clone().expand(8);
        // Config values are floored: at least 1 round second, 0 ropes, 1 tick of sink delay and 1
        // second under water.
        maxSeconds = Math.max(1, plugin.getConfig().getInt("game.bellwater.round-seconds", 240));
        ropesMax = Math.max(0, plugin.getConfig().getInt("game.bellwater.ropes", 3));
        sinkDelay = Math.max(1, plugin.getConfig().getInt("game.bellwater.sink-delay-ticks", 40));
        sunkTicks = 20L * Math.max(1, plugin.getConfig().getInt("game.bellwater.sunk-seconds", 6));
        tiers = loadTiers();
        // The streamer's position, game mode and flight state plus the world's keepInventory and
        // difficulty are kept so stop can put them back.
        returnLocation = anchor.clone();
        returnGameMode = player.getGameMode();
        returnFlight = player.getAllowFlight();
        returnFlying = player.isFlying();
        returnInvulnerable = player.isInvulnerable();
        previousKeepInventory = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        previousDifficulty = world.getDifficulty();
        // running must be true before listeners are registered, since the handlers check it.
        running = true;
        world.setGameRule(GameRule.KEEP_INVENTORY, true);
        // Peaceful is raised to normal for the run; stop restores the saved difficulty either way.
        if (previousDifficulty == Difficulty.PEACEFUL) {
            world.setDifficulty(Difficulty.NORMAL);
        }
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Takes a ticket on each chunk the course's x and z span overlaps (block >> 4 gives the
        // chunk coordinate), keeping the course loaded.
        for (int cx = (originX - 3) >> 4; cx <= (originX + CHAMBERS * CHAMBER_LENGTH) >> 4; cx++) {
            for (int cz = (originZ - 6) >> 4; cz <= (originZ + 6) >> 4; cz++) {
                if (world.getChunkAt(cx, cz).addPluginChunkTicket(plugin)) {
                    tickets.add(new ChunkKey(cx, cz));
                }
            }
        }
        // Labels and stray entities from any earlier session are cleared before the first run is
        // laid out; the blocks themselves are built by tick.
        removeTagged();
        sweepCourse(false);
        ticks = 0;
        resetRun(player);
        tickTask = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
        secondTask = Bukkit.getScheduler().runTaskTimer(plugin, this::second, 20L, 20L);
        overlay.recordSystem("Bellwater Steps started");
        plugin.refreshOverlayState();
    }

    /**
     * Resets all per-run state, lays out moorings and stones, kits the streamer and moves them to
     * the start. Setting building and rewinding buildCursor makes tick rebuild every block, which
     * also clears mud, temporary stones and open gates from a finished run. Used by start and by a
     * 999-coin gift after a run ends.
     */
    private void resetRun(Player player) {
        building = true;
        bellsRung = 0;
        buildCursor = 0;
        needsKit = false;
        lost = false;
        won = false;
        ropes = ropesMax;
        remainingSeconds = maxSeconds;
        victoryTitleAt = 0L;
        floodStart = floodUntil = hintUntil = 0L;
        temporaryStones.clear();
        stones.clear();
        moorings.clear();
        // Each chamber is 18 rows long in x: rows 0-1 entry platform, rows 2-13 basin, rows 8-9 at
        // z 4-5 and -4 to -5 side ledges, rows 14-16 far platform with the bell on row 15, and row
        // 17 the gated wall.
        for (int k = 0; k < CHAMBERS; k++) {
            int base = k * CHAMBER_LENGTH;
            // Mooring fields are first row, last row, z range, and the z along which temporary
            // stones are laid.
            moorings.add(new Mooring(base, base + 1, -5, 5, 0));
            moorings.add(new Mooring(base + 8, base + 9, -5, -4, -4));
            moorings.add(new Mooring(base + 8, base + 9, 4, 5, 4));
            moorings.add(new Mooring(base + 14, base + 16, -5, 5, 0));
            // Five prismarine stones on the centre line z 0; these are the ones floods take.
            for (int x : new int[]{3, 5, 7, 9, 11}) {
                addStone(base + x, 0, Material.PRISMARINE);
            }
            // Mossy stones along z -4 and z 4, skipping rows 8-9 where the side ledges are.
            for (int z : new int[]{-4, 4}) {
                for (int x : new int[]{3, 5, 7, 11, 12}) {
                    addStone(base + x, z, Material.MOSSY_COBBLESTONE);
                }
            }
        }
        kit(player);
        teleport(player, checkpointLocation());
    }

    private void addStone(int x, int z, Material material) {
        Cell cell = new Cell(x, z);
        stones.put(cell, new Stone(cell, material));
    }

    /**
     * Puts the streamer into survival without flight or invulnerability, empties inventory, armour
     * and offhand, and leaves four cooked beef in the first slot with full health, food and
     * saturation.
     */
    private void kit(Player player) {
        player.setGameMode(org.bukkit.GameMode.SURVIVAL);
        player.setFlying(false);
        player.setAllowFlight(false);
        player.setInvulnerable(false);
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        player.getInventory().setItemInOffHand(null);
        player.getInventory().setHeldItemSlot(0);
        player.getInventory().setItem(0, new ItemStack(Material.COOKED_BEEF, 4));
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(20f);
    }

    @Override
    public void stop() {
        if (!running) {
            return;
        }
        // running goes false first so every handler that checks it stops acting during the
        // teardown below.
        running = false;
        if (tickTask != null) tickTask.cancel();
        if (secondTask != null) secondTask.cancel();
        tickTask = secondTask = null;
        HandlerList.unregisterAll(this);
        Player player = streamer();
        if (player != null) {
            // Flying is restored only if flight is also allowed.
            teleport(player, returnLocation);
            player.setGameMode(returnGameMode);
            player.setAllowFlight(returnFlight);
            player.setFlying(returnFlying && returnFlight);
            player.setInvulnerable(returnInvulnerable);
        }
        // Other players standing inside the course are sent to the world spawn before its blocks
        // are restored.
        for (Player spectator : world.getPlayers()) {
            if (!isStreamer(spectator) && inCourse(spectator.getLocation())) {
                teleport(spectator, world.getSpawnLocation());
            }
        }
        removeTagged();
        // stopping true also removes dropped items inside the course.
        sweepCourse(true);
        // Writes each saved state back with force and without physics, undoing every place call of
        // the session.
        for (BlockState original : originalBlocks.values()) {
            original.update(true, false);
        }
        for (ChunkKey key : tickets) {
            world.getChunkAt(key.x, key.z).removePluginChunkTicket(plugin);
        }
        // A null saved rule is skipped rather than written back.
        if (previousKeepInventory != null) {
            world.setGameRule(GameRule.KEEP_INVENTORY, previousKeepInventory);
        }
        world.setDifficulty(previousDifficulty);
        originalBlocks.clear();
        tickets.clear();
        gifts.clear();
        temporaryStones.clear();
        stones.clear();
        moorings.clear();
        building = false;
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.resetTitle();
        }
        overlay.recordSystem("Bellwater Steps stopped");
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
     * Places up to BUILD_BUDGET blocks, decoding buildCursor x-major, then y, then z: index 0 is
     * (-3, -1, -6), index 13 is (-3, 0, -6) and index 104 is (-2, -1, -6).
     */
    private void buildBudget() {
        int end = Math.min(BUILD_VOLUME, buildCursor + BUILD_BUDGET);
        while (buildCursor < end) {
            int index = buildCursor++;
            int x = index / (8 * 13) - 3;
            int y = (index / 13) % 8 - 1;
            int z = index % 13 - 6;
            place(x, y, z, courseMaterial(x, y, z));
        }
    }

    /**
     * Decides each course block from its relative position. Order matters: ceiling lanterns win
     * over the outer shell, the shell wins over the chamber layout, and only then is the row
     * within the chamber (x % 18) used.
     */
    private Material courseMaterial(int x, int y, int z) {
        // Lanterns where x and z are both multiples of 4 on the ceiling, e.g. (0, 6, 0) and (36,
        // 6, -4).
        if (y == 6 && x % 4 == 0 && z % 4 == 0) {
            return Material.SEA_LANTERN;
        }
        if (x == -3 || x == CHAMBERS * CHAMBER_LENGTH || Math.abs(z) == 6 || y == 6) {
            return Material.PRISMARINE_BRICKS;
        }
        // For entry columns x -2 and -1, Java's % gives -2 and -1, so those columns are never
        // basin, bell or gate.
        int row = x % CHAMBER_LENGTH;
        boolean basin = row >= 2 && row <= 13;
        if (y == -1) {
            return basin ? Material.PRISMARINE : Material.PRISMARINE_BRICKS;
        }
        if (y == 0) {
            // Outside the basin the floor layer is solid, and inside it rows 8-9 at |z| >= 4 form
            // the side ledges. Other basin cells get their stone's material whether sunk or not,
            // or water where no stone is listed.
            if (!basin || row >= 8 && row <= 9 && Math.abs(z) >= 4) {
                return Material.STONE_BRICKS;
            }
            Stone stone = stones.get(new Cell(x, z));
            return stone == null ? Material.WATER : stone.material;
        }
        // Row 17 is the wall between chambers; a 3x3 gate of iron bars at z -1 to 1, y 1 to 3 is
        // the only way through, which ringBell clears for all but the last chamber.
        if (row == 17) {
            return Math.abs(z) <= 1 && y <= 3 ? Material.IRON_BARS : Material.PRISMARINE_BRICKS;
        }
        if (row == 15 && y == 1 && z == 0) {
            return Material.BELL;
        }
        return Material.AIR;
    }

    /**
     * Writes one block at a relative position without physics. Its state is captured before the
     * first write only, so later writes keep the pre-game snapshot that stop restores.
     */
    private void place(int x, int y, int z, Material material) {
        Block block = world.getBlockAt(originX + x, floorY + y, originZ + z);
        originalBlocks.computeIfAbsent(block, Block::getState);
        if (material == Material.BELL) {
            // Bells stand on the floor; bars join north and south so the gate forms one barrier
            // across z.
            Bell bell = (Bell) material.createBlockData();
            bell.setAttachment(Bell.Attachment.FLOOR);
            block.setBlockData(bell, false);
        } else if (material == Material.IRON_BARS) {
            MultipleFacing bars = (MultipleFacing) material.createBlockData();
            bars.setFace(BlockFace.NORTH, true);
            bars.setFace(BlockFace.SOUTH, true);
            block.setBlockData(bars, false);
        } else {
            block.setBlockData(material.createBlockData(), false);
        }
    }

    /**
     * While building, only advances the build and holds the streamer at the checkpoint. After that
     * it applies at most one queued gift, then checks the streamer in this order: being in the
     * water layer triggers a rescue, being within 1.5 blocks of the current bell rings it, and
     * standing on a stone starts its sink delay. Finally it advances the current chamber's stones
     * and expires temporary stones.
     */
    private void tick() {
        ticks++;
        // Victory title shows 25 ticks after finish so it follows the bell title.
        if (won && ticks == victoryTitleAt) {
            title("Victory!", "All three bells rung");
        }
        Player player = streamer();
        boolean present = player != null && !player.isDead();
        if (present && needsKit) {
            kit(player);
            needsKit = false;
        }
        if (building) {
            buildBudget();
            // Teleporting every tick keeps the streamer at the start while blocks appear around
            // them.
            if (present) {
                teleport(player, checkpointLocation());
            }
            // The timer's first decrement comes one second after the build ends.
            if (buildCursor == BUILD_VOLUME) {
                building = false;
                nextTimerTick = ticks + 20L;
                syncDisplays();
                plugin.refreshOverlayState();
            }
            return;
        }

        // An offline streamer drops the gift with an announcement; a dead one leaves it queued. A
        // gift that started a new run sets building again, so the rest of this tick is skipped.
        if (!gifts.isEmpty()) {
            if (player == null) {
                offlineGift(gifts.removeFirst());
            } else if (present) {
                applyGift(gifts.removeFirst(), player);
            }
            if (building) {
                return;
            }
        }

        // feet is null unless the streamer is alive and inside the course box; the checks and
        // stone updates below treat null as no player present.
        Location feet = present && inCourse(player.getLocation()) ? player.getLocation() : null;
        if (!won && !lost && feet != null) {
            Cell here = cellAt(feet);
            // Either test means the streamer is in the water layer: feet below floorY + 0.5, or
            // inside a water block anywhere in the basin.
            if (feet.getY() < floorY + 0.5 || insideBasin(here) && feet.getBlock().getType() == Material.WATER) {
                rescue(player, feet);
                feet = player.getLocation();
            } else if (feet.distanceSquared(bellCentre(bellsRung)) <= 2.25) {
                ringBell();
            } else if (Math.abs(feet.getY() - (floorY + 1)) < 0.02) {
                Stone standing = stones.get(here);
                if (standing != null && here.chamber() == bellsRung && safeLanding(standing) && ticks >= standing.steadyUntil) {
                    standing.sinkAt = ticks + sinkDelay;
                    ripple(here);
                    world.playSound(surface(here), Sound.ENTITY_GENERIC_SPLASH, 0.35f, 1.4f);
                }
            }
        }

        // Only stones of the chamber in progress are updated.
        for (Stone stone : stones.values()) {
            if (stone.cell.chamber() == bellsRung) {
                updateStone(stone, feet);
            }
        }
        expireTemporaryStones(feet);
        // While a landing hint is active its markers are redrawn every 5 ticks around the player's
        // current spot.
        if (ticks < hintUntil && ticks % 5L == 0 && feet != null) {
            showLandings(feet);
        }
    }

    /**
     * Once a second: clears mobs and stray entities from the course, respawns missing labels and
     * counts the round down. Reaching zero loses the run unless the round timer is disabled.
     */
    private void second() {
        sweepCourse(false);
        if (!building) {
            syncDisplays();
        }
        if (!building && !won && !lost && ticks >= nextTimerTick) {
            nextTimerTick = ticks + 20L;
            if (!timerless() && --remainingSeconds <= 0) {
                finish(false, "Out of time");
            }
        }
        plugin.refreshOverlayState();
    }

    /**
     * A stone is under water while its sunk period runs, or, for centre-line stones, while a flood
     * is active and its sink point has passed; a steadied stone's flood sink point moves back to
     * steadyUntil.
     */
    private void updateStone(Stone stone, Location feet) {
        boolean shortFlood = stone.cell.z == 0 && floodUntil > ticks;
        long floodSinkAt = Math.max(floodStart, stone.steadyUntil);
        // Ripples mark a stone about to sink: every 4 ticks during its sink delay and in the 20
        // ticks before a flood takes it.
        boolean floodWarning = shortFlood && ticks < floodSinkAt && ticks >= floodSinkAt - 20L;
        if (!stone.sunk && ticks % 4L == 0 && (stone.sinkAt > ticks || floodWarning)) {
            ripple(stone.cell);
        }
        // Sink delay elapsed: the stone goes under for sunkTicks, so with the default 6 seconds,
        // sinking at tick 140 gives surfaceAt 260.
        if (stone.sinkAt != 0L && ticks >= stone.sinkAt) {
            stone.sinkAt = 0L;
            stone.surfaceAt = ticks + sunkTicks;
        }
        boolean underwater = stone.surfaceAt > ticks || shortFlood && ticks >= floodSinkAt;
        // Blocks are written only when the state changes.
        if (underwater == stone.sunk) {
            return;
        }
        // A stone does not rise into a player standing in its cell at water level; it stays sunk
        // and is retried next tick.
        if (!underwater && occupies(feet, stone.cell, false)) {
            return;
        }
        stone.sunk = underwater;
        place(stone.cell.x, 0, stone.cell.z, underwater ? Material.WATER : stone.material);
        splash(surface(stone.cell));
    }

    /**
     * Safe means raised, no pending sink, and not a centre-line stone during an active flood
     * unless it is steadied.
     */
    private boolean safeLanding(Stone stone) {
        return !stone.sunk && stone.sinkAt == 0L && (stone.cell.z != 0 || floodUntil <= ticks || stone.steadyUntil > ticks);
    }

    /**
     * Turns expired gift stones back into water. A stone stays while the player is anywhere in its
     * column from the floor layer up, so it goes on the first tick after they step off.
     */
    private void expireTemporaryStones(Location feet) {
        temporaryStones.entrySet().removeIf(entry -> {
            if (entry.getValue() <= ticks && !occupies(feet, entry.getKey(), true)) {
                Cell cell = entry.getKey();
                place(cell.x, 0, cell.z, Material.WATER);
                splash(surface(cell));
                return true;
            }
            return false;
        });
    }

    /**
     * Without includeAbove only the floor layer counts (0 <= y - floorY < 1); with it, any height
     * from the floor layer up. Null feet never occupy.
     */
    private boolean occupies(Location feet, Cell cell, boolean includeAbove) {
        if (feet == null || feet.getBlockX() != originX + cell.x || feet.getBlockZ() != originZ + cell.z) {
            return false;
        }
        double height = feet.getY() - floorY;
        return height >= 0 && (height < 1 || includeAbove);
    }

    /**
     * The x bounds also exclude negative x, where % would give negative rows.
     */
    private static boolean insideBasin(Cell cell) {
        int row = cell.x % CHAMBER_LENGTH;
        return cell.x >= 0 && cell.x < CHAMBERS * CHAMBER_LENGTH && row >= 2 && row <= 13 && Math.abs(cell.z) <= 5;
    }

    /**
     * With ropes left one is used; with none left the run is lost. With the default 3 ropes, the
     * fourth fall ends the run.
     */
    private void rescue(Player player, Location water) {
        splash(water);
        teleport(player, checkpointLocation());
        if (ropes == 0) {
            finish(false, "Swept away");
        } else {
            ropes--;
            title("Rescue rope!", ropes + (ropes == 1 ? " rope left" : " ropes left"));
            plugin.refreshOverlayState();
        }
    }

    /**
     * Every basin cell of the current chamber that is water or a temporary stone becomes mud, so
     * the drained chamber can no longer be fallen into.
     */
    private void ringBell() {
        if (building || won || lost) {
            return;
        }
        int base = bellsRung * CHAMBER_LENGTH;
        Location bell = bellCentre(bellsRung);
        for (int x = base + 2; x <= base + 13; x++) {
            for (int z = -5; z <= 5; z++) {
                Cell cell = new Cell(x, z);
                // remove runs first, so a temporary stone stops being tracked even though its cell
                // is not water.
                if (temporaryStones.remove(cell) != null || floorBlock(cell).getType() == Material.WATER) {
                    place(x, 0, z, Material.MUD);
                }
            }
        }
        // Hints and floods belonged to the finished chamber and are cleared.
        hintUntil = floodStart = floodUntil = 0L;
        bellsRung++;
        // base still refers to the chamber just finished, so this opens its row-17 gate; the last
        // chamber's gate stays shut.
        if (bellsRung < CHAMBERS) {
            for (int y = 1; y <= 3; y++) {
                for (int z = -1; z <= 1; z++) {
                    place(base + 17, y, z, Material.AIR);
                }
            }
        }
        world.playSound(bell, Sound.BLOCK_BELL_USE, 1f, 1f);
        world.spawnParticle(Particle.END_ROD, bell, 30, 0.6, 0.6, 0.6, 0.04);
        String label = "Bell " + bellsRung + "/" + CHAMBERS;
        title(label, "Chamber drained");
        announce(label + " rung! Chamber drained.");
        if (bellsRung == CHAMBERS) {
            finish(true, "All three bells rung");
        } else {
            plugin.refreshOverlayState();
        }
    }

    /**
     * Ends the run without stopping the mode: ticks and gifts continue, and a 999-coin gift can
     * start a new run.
     */
    private void finish(boolean victory, String reason) {
        won = victory;
        lost = !victory;
        String outcome = victory ? "Victory!" : "Defeat!";
        if (victory) victoryTitleAt = ticks + 25L; else title(outcome, reason);
        Location at = checkpointLocation();
        world.playSound(at, victory ? Sound.UI_TOAST_CHALLENGE_COMPLETE : Sound.ENTITY_WITHER_DEATH, 0.8f, 1f);
        world.spawnParticle(victory ? Particle.FIREWORK : Particle.SPLASH, at, 45, 0.7, 0.7, 0.7, 0.05);
        announce(outcome + " " + reason);
        overlay.recordSystem("Bellwater Steps " + (victory ? "won" : "lost") + " - " + reason);
        plugin.refreshOverlayState();
    }

    /**
     * Gifts queue whenever the course is building, the streamer is dead or awaiting a kit, or
     * others are already waiting, which keeps arrival order; otherwise they apply at once. An
     * offline streamer means the gift is only announced.
     */
    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) {
            return;
        }
        Gift gift = new Gift(resolveAction(tiers, event.getCoins()), safeUser(event.getUsername()), event.getCoins());
        Player player = streamer();
        if (player == null) {
            offlineGift(gift);
        } else if (building || player.isDead() || needsKit || !gifts.isEmpty()) {
            gifts.addLast(gift);
            announce(gift.user + " sent " + gift.action.label + " (queued)" + endSuffix(gift));
            giftEffect(effectLocation(player));
        } else {
            applyGift(gift, player);
        }
        plugin.refreshOverlayState();
    }

    private void offlineGift(Gift gift) {
        announce(gift.user + " sent " + gift.action.label + " but the streamer is offline");
    }

    private String endSuffix(Gift gift) {
        return (won || lost) && gift.coins < 999 ? RUN_OVER : "";
    }

    /**
     * After a won or lost run, 999 coins or more resets the run whatever the tier action. After a
     * loss, smaller gifts still act on the chamber where the run ended, with RUN_OVER appended.
     */
    private void applyGift(Gift gift, Player player) {
        if ((won || lost) && gift.coins >= 999) {
            resetRun(player);
            title("NEW RUN", "Cross the chambers and ring all three bells");
            announce(gift.user + " started a NEW RUN!");
            giftEffect(checkpointLocation());
            return;
        }
        Location at = effectLocation(player);
        String suffix = endSuffix(gift);
        if (bellsRung == CHAMBERS) {
            announce(gift.user + " sent " + gift.action.label + ". All bells already rung" + suffix);
        } else switch (gift.action) {
            case LANDINGS -> {
                // The hint lasts 80 ticks (4 s).
                hintUntil = ticks + 80L;
                showLandings(at);
                announce(gift.user + " showed the next landings" + suffix);
            }
            case RAISE -> {
                raiseStone(at);
                announce(gift.user + " sent " + gift.action.label + suffix);
            }
            case TEMP_STONES -> {
                int count = layStones(at);
                title(count == 0 ? "No room for stones" : "Stones laid",
                        count == 0 ? "Try the next mooring" : count + (count == 1 ? " stone" : " stones") + " for 10 s");
                announce(gift.user + " sent " + gift.action.label + suffix);
            }
            case FLOOD_6, FLOOD_12 -> {
                flood(gift.action == Action.FLOOD_6 ? 6 : 12);
                announce(gift.user + " sent " + gift.action.label + suffix);
            }
        }
        giftEffect(at);
    }

    /**
     * Marks the two nearest next steps. Candidates are safe stones and live temporary stones of
     * the current chamber, plus a point on each mooring reaching at least nextX, leaving out the
     * far platform mooring (row 14). Cells behind nextX are dropped, the rest sorted by distance,
     * and the far platform cell (row 14, z 0) is added when fewer than two remain.
     */
    private void showLandings(Location at) {
        List<Cell> options = new ArrayList<>();
        for (Stone stone : stones.values()) {
            if (stone.cell.chamber() == bellsRung && safeLanding(stone)) {
                options.add(stone.cell);
            }
        }
        for (Cell cell : temporaryStones.keySet()) {
            if (cell.chamber() == bellsRung && temporaryStones.get(cell) > ticks) {
                options.add(cell);
            }
        }
        // nextX is the relative row just ahead of the player: on row 4 it is 5, so stones on rows
        // 3 and below are dropped.
        int nextX = at.getBlockX() - originX + 1;
        for (Mooring mooring : moorings) {
            if (mooring.chamber() == bellsRung && mooring.lastX >= nextX && mooring.firstX % CHAMBER_LENGTH != 14) {
                // The mooring point is its first row or nextX, whichever is larger, at the
                // player's z clamped into the mooring's z range.
                int x = Math.max(nextX, mooring.firstX);
                int z = Math.clamp(at.getBlockZ() - originZ, mooring.minZ, mooring.maxZ);
                options.add(new Cell(x, z));
            }
        }
        options.removeIf(cell -> cell.x < nextX);
        options.sort(Comparator.comparingDouble(cell -> distanceSquared(cell, at)));
        if (options.size() < 2) {
            options.add(new Cell(bellsRung * CHAMBER_LENGTH + 14, 0));
        }
        for (int i = 0; i < Math.min(2, options.size()); i++) {
            Location top = surface(options.get(i));
            world.spawnParticle(Particle.HAPPY_VILLAGER, top, 6, 0.22, 0.12, 0.22, 0);
            world.spawnParticle(Particle.END_ROD, top, 3, 0.16, 0.08, 0.16, 0.01);
        }
    }

    /**
     * Prefers the nearest sunk stone of the current chamber; if none is sunk, steadies the nearest
     * stone ahead of the player. Either way its timers are cleared and for 80 ticks tick starts no
     * sink and a flood does not take it.
     */
    private void raiseStone(Location at) {
        Comparator<Stone> nearest = Comparator.comparingDouble(stone -> distanceSquared(stone.cell, at));
        Stone target = stones.values().stream()
                .filter(stone -> stone.cell.chamber() == bellsRung && stone.sunk)
                .min(nearest).orElse(null);
        boolean raised = target != null;
        if (target == null) {
            target = stones.values().stream()
                    .filter(stone -> stone.cell.chamber() == bellsRung && originX + stone.cell.x > at.getBlockX())
                    .min(nearest).orElse(null);
        }
        if (target == null) {
            title("Already past the stones", "The bell is on the far platform");
            return;
        }
        target.surfaceAt = 0L;
        target.sinkAt = 0L;
        target.steadyUntil = ticks + 80L;
        // Applies the change at once; occupancy is checked against the gift location.
        updateStone(target, at);
        Location landing = surface(target.cell);
        world.spawnParticle(Particle.BUBBLE_POP, landing, 20, 0.3, 0.25, 0.3, 0.02);
        title(raised ? "Stone raised" : "Steady stone", "Safe for 4 s");
    }

    /**
     * Lays up to two stones on the nearest mooring's middle z, from the row after it to the
     * chamber's row 13, skipping permanent-stone cells, non-water floors and the player's cell.
     * From chamber 0's entry mooring that gives rows 2 and 4; from the far platform the loop has
     * no rows and returns 0.
     */
    private int layStones(Location at) {
        Mooring nearest = moorings.stream()
                .filter(mooring -> mooring.chamber() == bellsRung)
                .min(Comparator.comparingDouble(mooring -> distanceSquared(mooring.nearestCell(at, originX, originZ), at)))
                .orElseThrow();
        int end = bellsRung * CHAMBER_LENGTH + 13;
        int count = 0;
        for (int x = nearest.lastX + 1; x <= end && count < 2; x++) {
            Cell cell = new Cell(x, nearest.middleZ);
            if (!stones.containsKey(cell) && floorBlock(cell).getType() == Material.WATER && !occupies(at, cell, false)) {
                place(x, 0, cell.z, Material.CYAN_TERRACOTTA);
                // Each laid stone lasts 200 ticks (10 s).
                temporaryStones.put(cell, ticks + 200L);
                splash(surface(cell));
                count++;
            }
        }
        return count;
    }

    /**
     * A new flood begins 20 ticks out, leaving time for warning ripples, and cancels pending sinks
     * on centre-line stones. Each call adds seconds*20 ticks, capped at 600 ticks past the later
     * of now and the start. A 6 s flood at tick 1000 runs 1020 to 1140; a 12 s one at tick 1050
     * extends the end to 1380.
     */
    private void flood(int seconds) {
        if (floodUntil <= ticks) {
            floodStart = ticks + 20L;
            floodUntil = floodStart;
            for (Stone stone : stones.values()) {
                if (stone.cell.chamber() == bellsRung && stone.cell.z == 0) {
                    stone.sinkAt = 0L;
                    ripple(stone.cell);
                }
            }
            world.playSound(surface(new Cell(bellsRung * CHAMBER_LENGTH + 7, 0)),
                    Sound.ENTITY_GENERIC_SPLASH, 0.65f, 0.8f);
        }
        long limit = Math.max(ticks, floodStart) + 600L;
        long requested = floodUntil + seconds * 20L;
        floodUntil = Math.min(limit, requested);
        title(requested > limit ? "Flood MAXED" : "Short crossing flooded", requested > limit ? "30 s" : seconds + " s");
    }

    /**
     * Spawns a non-persistent label above each bell where the stored UUID is missing, resolves to
     * nothing, or is no longer valid.
     */
    private void syncDisplays() {
        for (int k = 0; k < CHAMBERS; k++) {
            UUID id = displays.get(k);
            Entity existing = id == null ? null : Bukkit.getEntity(id);
            if (!(existing instanceof TextDisplay) || !existing.isValid()) {
                String label = "Bell " + (k + 1) + "/" + CHAMBERS;
                // finally clears the flag even if the spawn throws.
                spawningNow = true;
                try {
                    TextDisplay display = world.spawn(bellCentre(k).add(0, 1.1, 0), TextDisplay.class, marker -> {
                        marker.addScoreboardTag(TAG);
                        marker.setPersistent(false);
                        marker.setBillboard(Display.Billboard.CENTER);
                        marker.setText(label);
                    });
                    displays.put(k, display.getUniqueId());
                } finally {
                    spawningNow = false;
                }
            }
        }
    }

    /**
     * After the tracked labels, any other non-player entity in the world carrying TAG is removed
     * too.
     */
    private void removeTagged() {
        for (UUID id : displays.values()) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null) {
                entity.remove();
            }
        }
        displays.clear();
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Player) && entity.getScoreboardTags().contains(TAG)) {
                entity.remove();
            }
        }
    }

    /**
     * Inside the course box, removes tagged entities other than current labels and every living
     * non-player entity; items only when stopping.
     */
    private void sweepCourse(boolean stopping) {
        for (Entity entity : world.getNearbyEntities(courseBox)) {
            if (entity instanceof Player) {
                continue;
            }
            if (entity.getScoreboardTags().contains(TAG)) {
                if (!displays.containsValue(entity.getUniqueId())) {
                    entity.remove();
                }
            } else if (entity instanceof LivingEntity || stopping && entity instanceof Item) {
                entity.remove();
            }
        }
    }

    /**
     * Cancels creature spawns within eight blocks of the course while running.
     */
    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent event) {
        Location at = event.getLocation();
        if (running && !spawningNow && world.equals(at.getWorld()) && spawnBox.contains(at.toVector())) {
            event.setCancelled(true);
        }
    }

    /**
     * The block handlers below cancel changes to course blocks while running, whether from
     * players, explosions, fire, fading, forming, spreading, physics or fluids.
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

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplosion(BlockExplodeEvent event) {
        if (running) {
            event.blockList().removeIf(this::protectedBlock);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityExplosion(EntityExplodeEvent event) {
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

    /**
     * Flow is blocked in both directions, so basin water stays in and outside fluids stay out.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        if (protectedBlock(event.getBlock()) || protectedBlock(event.getToBlock())) {
            event.setCancelled(true);
        }
    }

    /**
     * Fall damage is cancelled for any entity inside the course.
     */
    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (running && event.getCause() == EntityDamageEvent.DamageCause.FALL && inCourse(event.getEntity().getLocation())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        if (protectedBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        if (protectedBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    /**
     * On course blocks, bucket use is cancelled and bell clicks are cancelled; a bell rings only
     * when the streamer clicks the current chamber's bell during a live run.
     */
    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (event.getAction() != org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK || block == null || !protectedBlock(block)) {
            return;
        }
        if (event.getMaterial().name().endsWith("BUCKET")) {
            event.setCancelled(true);
            return;
        }
        if (block.getType() != Material.BELL) {
            return;
        }
        event.setCancelled(true);
        if (isStreamer(event.getPlayer()) && !building && !won && !lost
                && block.equals(bellCentre(bellsRung).getBlock())) {
            ringBell();
        }
    }

    /**
     * The streamer loses no items or experience on death.
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        if (running && isStreamer(event.getEntity())) {
            event.setKeepInventory(true);
            event.getDrops().clear();
            event.setDroppedExp(0);
        }
    }

    /**
     * Respawn goes to the checkpoint; the kit is re-applied by the next tick where the streamer is
     * alive.
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (running && isStreamer(event.getPlayer())) {
            event.setRespawnLocation(checkpointLocation());
            needsKit = true;
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (running && isStreamer(player)) {
            teleport(player, checkpointLocation());
            if (!building) {
                syncDisplays();
            }
        }
    }

    /**
     * sunkStones counts only the current chamber, and the timer fields depend on whether the round
     * timer is on: 95 remaining seconds format as 01:35.
     */
    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("status", building ? "building" : won ? "won" : lost ? "lost" : "running");
        state.put("bellsRung", bellsRung);
        state.put("ropes", ropes);
        state.put("ropesMax", ropesMax);
        state.put("sunkStones", (int) stones.values().stream().filter(stone -> stone.sunk && stone.cell.chamber() == bellsRung).count());
        state.put("floodSeconds", floodSeconds());
        state.put("checkpoint", bellsRung);
        state.put("won", won);
        state.put("lost", lost);
        state.put("maxSeconds", maxSeconds);
        state.put("actionBar", hud());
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

    /**
     * While building it shows progress, e.g. buildCursor 3000 gives 3000*100/6032 = 49%. The bell
     * number is capped at 3 so a won run doesn't read Bell 4/3.
     */
    private String hud() {
        if (building) {
            return "Building the chambers... " + buildCursor * 100 / BUILD_VOLUME + "%";
        }
        String result = "Bell " + Math.min(bellsRung + 1, CHAMBERS) + "/" + CHAMBERS
                + " | Ropes " + ropes;
        if (floodSeconds() > 0) {
            result += " | Flood " + floodSeconds() + " s";
        }
        if (won || lost) {
            result += won ? " | VICTORY" : " | DEFEAT";
        }
        return result;
    }

    /**
     * Remaining flood rounded up to whole seconds, measured from the start if it hasn't begun, so
     * the 20-tick lead is excluded. Start 1020, end 1140: tick 1000 gives 6, tick 1130 gives 1,
     * after the end 0.
     */
    private int floodSeconds() {
        return (int) ((Math.max(0, floodUntil - Math.max(ticks, floodStart)) + 19) / 20);
    }

    private boolean timerless() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    /**
     * Each key under game.bellwater.tiers is a coin threshold and its value an action key. Keys
     * that aren't non-negative integers or name unknown actions are logged and skipped; with none
     * valid, the defaults apply.
     */
    private TreeMap<Integer, Action> loadTiers() {
        TreeMap<Integer, Action> result = new TreeMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("game.bellwater.tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Action action = Action.fromKey(section.getString(key));
                try {
                    int coins = Integer.parseInt(key.trim());
                    if (coins >= 0 && action != null) {
                        result.put(coins, action);
                        continue;
                    }
                } catch (NumberFormatException ignored) {
                    // Reported below.
                }
                plugin.getLogger().warning("Bellwater Steps ignoring invalid tier '" + key + "'.");
            }
        }
        return result.isEmpty() ? defaultTiers() : result;
    }

    /**
     * Null when no streamer is set or the streamer is offline.
     */
    private Player streamer() {
        Player player = streamerId == null ? null : Bukkit.getPlayer(streamerId);
        return player != null && player.isOnline() ? player : null;
    }

    private boolean isStreamer(Player player) {
        return player.getUniqueId().equals(streamerId);
    }

    private boolean inCourse(Location at) {
        return world.equals(at.getWorld()) && courseBox.contains(at.toVector());
    }

    private boolean protectedBlock(Block block) {
        return running && world.equals(block.getWorld()) && courseBox.contains(block.getX(), block.getY(), block.getZ());
    }

    /**
     * Before the first bell, the entry area at relative x -1.5; after bell k, row 16 of chamber
     * k-1's far platform. Both stand on the floor layer facing east (yaw -90).
     */
    private Location checkpointLocation() {
        if (bellsRung == 0) {
            return new Location(world, originX - 1.5, floorY + 1, originZ, -90f, 0f);
        }
        return new Location(world, originX + (bellsRung - 1) * CHAMBER_LENGTH + 16.5, floorY + 1, originZ + 0.5, -90f, 0f);
    }

    /**
     * Centre of the bell block on row 15 of the chamber, used for the proximity ring, the bell
     * click check and the labels.
     */
    private Location bellCentre(int chamber) {
        return new Location(world, originX + chamber * CHAMBER_LENGTH + 15.5, floorY + 1.5, originZ + 0.5);
    }

    private Location surface(Cell cell) {
        return new Location(world, originX + cell.x + 0.5, floorY + 1.12, originZ + cell.z + 0.5, -90f, 0f);
    }

    private Block floorBlock(Cell cell) {
        return world.getBlockAt(originX + cell.x, floorY, originZ + cell.z);
    }

    private Cell cellAt(Location at) {
        return new Cell(at.getBlockX() - originX, at.getBlockZ() - originZ);
    }

    /**
     * Horizontal only; height is ignored.
     */
    private double distanceSquared(Cell cell, Location at) {
        double dx = originX + cell.x + 0.5 - at.getX();
        double dz = originZ + cell.z + 0.5 - at.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Clearing fall distance and velocity before and after stops the move from keeping momentum or
     * carrying fall damage.
     */
    private static void teleport(Player player, Location to) {
        player.setFallDistance(0f);
        player.setVelocity(new Vector());
        player.teleport(to);
        player.setVelocity(new Vector());
    }

    /**
     * Gift effects play at the player while inside the course, otherwise at the checkpoint.
     */
    private Location effectLocation(Player player) {
        Location at = player.getLocation();
        return inCourse(at) ? at : checkpointLocation();
    }

    private void giftEffect(Location at) {
        world.spawnParticle(Particle.END_ROD, at.clone().add(0, 1.0, 0), 16, 0.45, 0.45, 0.45, 0.03);
        world.playSound(at, Sound.BLOCK_NOTE_BLOCK_CHIME, 0.85f, 1.3f);
    }

    /**
     * Eight splash and bubble pairs at 45-degree steps on a circle of radius 0.48 around the cell
     * centre.
     */
    private void ripple(Cell cell) {
        Location at = surface(cell);
        for (int i = 0; i < 8; i++) {
            double angle = i * Math.PI / 4.0;
            double x = at.getX() + 0.48 * Math.cos(angle);
            double z = at.getZ() + 0.48 * Math.sin(angle);
            world.spawnParticle(Particle.SPLASH, x, at.getY(), z, 1, 0, 0, 0, 0);
            world.spawnParticle(Particle.BUBBLE_POP, x, at.getY(), z, 1, 0, 0, 0, 0);
        }
    }

    private void splash(Location at) {
        world.spawnParticle(Particle.SPLASH, at, 16, 0.35, 0.15, 0.35, 0.04);
        world.playSound(at, Sound.ENTITY_GENERIC_SPLASH, 0.6f, 1.2f);
    }

    /**
     * Strips colour codes written with § or &, turns control characters into spaces, trims, and
     * keeps at most 32 characters; null or blank gives 'A viewer'.
     */
    private static String safeUser(String username) {
        if (username == null) {
            return "A viewer";
        }
        String user = username
                .replaceAll("(?i)[§&][0-9a-fk-orx]", "")
                .replaceAll("[\\p{Cntrl}]", " ")
                .trim();
        return user.isBlank() ? "A viewer" : user.substring(0, Math.min(32, user.length()));
    }

    /**
     * Shown to every online player with no fade-in and an 8-tick fade-out.
     */
    private void title(String title, String subtitle) {
        int stay = outcomeTitleStayTicks(title, 35);
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendTitle(title, subtitle, 0, stay, 8);
        }
    }

    private void announce(String message) {
        Bukkit.broadcastMessage(ChatColor.AQUA + "[Bellwater Steps] " + ChatColor.WHITE + message);
    }

    private record ChunkKey(int x, int z) {
    }

    /**
     * Course-relative block column. chamber() uses integer division, so entry columns x -3 to -1
     * count as chamber 0.
     */
    private record Cell(int x, int z) {
        int chamber() {
            return x / CHAMBER_LENGTH;
        }
    }

    private record Gift(Action action, String user, int coins) {
    }

    private record Mooring(int firstX, int lastX, int minZ, int maxZ, int middleZ) {
        int chamber() {
            return firstX / CHAMBER_LENGTH;
        }

        /**
         * Clamps the player's relative position into the mooring's rectangle, giving its closest
         * cell.
         */
        Cell nearestCell(Location at, int originX, int originZ) {
            return new Cell(Math.clamp(at.getBlockX() - originX, firstX, lastX),
                    Math.clamp(at.getBlockZ() - originZ, minZ, maxZ));
        }
    }

    /**
     * sinkAt is the tick a scheduled sink happens (0 for none), surfaceAt the tick a sunk stone
     * rises, steadyUntil the end of a raise gift's protection, and sunk whether water currently
     * replaces the stone.
     */
    private static final class Stone {
        final Cell cell;
        final Material material;
        long sinkAt;
        long surfaceAt;
        long steadyUntil;
        boolean sunk;

        Stone(Cell cell, Material material) {
            this.cell = cell;
            this.material = material;
        }
    }
}
