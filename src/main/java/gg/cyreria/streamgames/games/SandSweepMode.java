/*
 * Runs a Bukkit digging round in which one player, the streamer, shovels three layers of sand off
 * a 15x15 wool picture inside a glass-walled box, while viewer gifts bury, bomb or reset the dig
 * site. start() resolves the arena from config, builds it through setTrackedType, registers the
 * listeners and starts a one-second loop. setTrackedType records each block's first-seen data, so
 * stop() can put the terrain back through restoreTerrain. Each gift and each loop tick recounts
 * cover and revealed columns, then evaluateRoundState ends the round as a win when no sand or
 * gravel is left, or as a fail when the timer runs out. finishRound then asks the game manager to
 * stop the mode on the next tick. getState turns the shared instance fields into a map for the
 * overlay.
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
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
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
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class SandSweepMode extends GameMode implements Listener {
    /**
     * Side length of the platform in blocks, and the width and height of every pattern in
     * PATTERNS.
     */
    private static final int GRID_SIZE = 15;
    /**
     * Integer division gives 7, so with centerX 100 the platform spans x 93 to 107, which is
     * exactly 15 columns.
     */
    private static final int GRID_HALF = GRID_SIZE / 2;
    /**
     * The glass wall sits this many blocks outside the platform on every side.
     */
    private static final int CONTAINER_PADDING = 1;
    /**
     * The wall rises from floorY + 1 up to floorY + 8, with the interior between cleared to air.
     */
    private static final int CONTAINER_HEIGHT = 8;
    /**
     * Cover is placed, counted and cleared only in the band floorY + 1 to floorY + 8, so one
     * column holds at most 8 cover blocks.
     */
    private static final int COVER_SCAN_HEIGHT = 8;
    private static final int DEFAULT_ROUND_SECONDS = 180;
    /**
     * Used only by the reset gift; stackPotionEffect turns it into 300 ticks.
     */
    private static final int TIER_999_MINING_FATIGUE_SECONDS = 15;
    /**
     * Potion amplifiers start at 0, so 1 is level II of the effect.
     */
    private static final int TIER_999_MINING_FATIGUE_AMPLIFIER = 1;

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();
    /**
     * Holds the block data each position had before its first change this round; later changes
     * never overwrite it, so restoreTerrain returns pre-round terrain rather than an in-between
     * state.
     */
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    /**
     * Tile-entity snapshots for the same positions, kept only where the original block was a
     * TileState.
     */
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
    /**
     * Both tally maps are keyed by the raw username string; a gift of 999 or more coins is added
     * to both.
     */
    private final Map<String, GiftTally> helperTallies = new HashMap<>();
    private final Map<String, GiftTally> saboteurTallies = new HashMap<>();
    /**
     * UUIDs of the TNT spawned by triggerTntRain; onEntityExplode intercepts only explosions whose
     * UUID is in this set.
     */
    private final Set<UUID> activeTntRainCharges = new HashSet<>();

    /**
     * True from a successful start() until finishRound or stop(); the loop and every listener
     * check it first.
     */
    private boolean running;
    /**
     * Null while a round is in play, then "win" or "fail"; it also guards finishRound against
     * running twice.
     */
    private String completedState;
    private int centerX;
    private int centerZ;
    private int floorY;
    private int minX;
    private int maxX;
    private int minZ;
    private int maxZ;
    private int roundSeconds;
    private int remainingSeconds;
    /**
     * Number of platform columns whose floor shows, recomputed by refreshProgressMetrics.
     */
    private int revealedBlocks;
    /**
     * Total sand and gravel blocks in the cover band over all 225 columns, not a column count;
     * zero wins the round.
     */
    private int sandBlocksRemaining;
    private String patternName;
    private PatternTemplate selectedPattern;
    /**
     * Null until a streamer is picked or claimed, and set back to null when that player quits.
     */
    private UUID streamerId;
    /**
     * Where the streamer is placed on start, on respawn, on a reset and after a fall; onPlayerMove
     * does nothing while it is null.
     */
    private Location spawnLocation;
    private World world;
    private BukkitTask loopTask;

    /**
     * Each template has 15 rows of 15 characters; materialAt reads the row by z offset and the
     * character by x offset, so each row runs west to east and the rows run north to south.
     */
    private static final List<PatternTemplate> PATTERNS = List.of(
            new PatternTemplate(
                    "creeper",
                    Map.of('L', Material.LIME_WOOL, 'B', Material.BLACK_WOOL),
                    List.of(
                            "LLLLLLLLLLLLLLL",
                            "LLLLLLLLLLLLLLL",
                            "LLLBBBLLBBBLLLL",
                            "LLLBBBLLBBBLLLL",
                            "LLLLLLLLLLLLLLL",
                            "LLLLLBBBBBLLLLL",
                            "LLLLLBBBBBLLLLL",
                            "LLLBBLLLBBLLLLL",
                            "LLLBBLLLBBLLLLL",
                            "LLLBBLLLBBLLLLL",
                            "LLLLLLLLLLLLLLL",
                            "LLLLLLLLLLLLLLL",
                            "LLLLLLLLLLLLLLL",
                            "LLLLLLLLLLLLLLL",
                            "LLLLLLLLLLLLLLL"
                    )
            ),
            new PatternTemplate(
                    "heart",
                    Map.of('W', Material.WHITE_WOOL, 'R', Material.RED_WOOL),
                    List.of(
                            "WWWWWWWWWWWWWWW",
                            "WWRRRWWWWRRRWWW",
                            "WRRRRRWWRRRRRWW",
                            "WRRRRRRRRRRRRWW",
                            "WWRRRRRRRRRRWWW",
                            "WWWRRRRRRRRRWWW",
                            "WWWWRRRRRRRWWWW",
                            "WWWWWRRRRRWWWWW",
                            "WWWWWWRRRWWWWWW",
                            "WWWWWWWRWWWWWWW",
                            "WWWWWWWWWWWWWWW",
                            "WWWWWWWWWWWWWWW",
                            "WWWWWWWWWWWWWWW",
                            "WWWWWWWWWWWWWWW",
                            "WWWWWWWWWWWWWWW"
                    )
            ),
            new PatternTemplate(
                    "star",
                    Map.of('B', Material.BLUE_WOOL, 'Y', Material.YELLOW_WOOL),
                    List.of(
                            "BBBBBBBYBBBBBBB",
                            "BBBBBBYYYBBBBBB",
                            "YYYYYYYYYYYYYYY",
                            "BYYYYYYYYYYYYYB",
                            "BBYYYYYYYYYYYBB",
                            "BBBYYYYYYYYYBBB",
                            "BBBBYYYYYYYBBBB",
                            "BBBBBYYYYYBBBBB",
                            "BBBBYYYYYYYBBBB",
                            "BBBYYYYYYYYYBBB",
                            "BBYYYYYYYYYYYBB",
                            "BYYYYYYYYYYYYYB",
                            "YYYYYYYYYYYYYYY",
                            "BBBBBBYYYBBBBBB",
                            "BBBBBBBYBBBBBBB"
                    )
            ),
            new PatternTemplate(
                    "pickaxe",
                    Map.of('G', Material.GRAY_WOOL, 'C', Material.CYAN_WOOL, 'H', Material.BROWN_WOOL),
                    List.of(
                            "GGGGGGCCCGGGGGG",
                            "GGGGGCCCCCGGGGG",
                            "GGGGCCCCCCCGGGG",
                            "GGGCCCCCCCCCGGG",
                            "GGGGCCCCCCCGGGG",
                            "GGGGGCCCCCGGGGG",
                            "GGGGGGCCCGGGGGG",
                            "GGGGGGGCHGGGGGG",
                            "GGGGGGGCHGGGGGG",
                            "GGGGGGGCHGGGGGG",
                            "GGGGGGGCHGGGGGG",
                            "GGGGGGGCHGGGGGG",
                            "GGGGGGGCHGGGGGG",
                            "GGGGGGGCHGGGGGG",
                            "GGGGGGGCHGGGGGG"
                    )
            ),
            new PatternTemplate(
                    "sword",
                    Map.of('B', Material.BLACK_WOOL, 'S', Material.LIGHT_GRAY_WOOL, 'R', Material.RED_WOOL),
                    List.of(
                            "BBBBBBBSBBBBBBB",
                            "BBBBBBBSBBBBBBB",
                            "BBBBBBBSBBBBBBB",
                            "BBBBBBBSBBBBBBB",
                            "BBBBBBBSBBBBBBB",
                            "BBBBBBBSBBBBBBB",
                            "BBBBBBBSBBBBBBB",
                            "BBBBSSSSSSSBBBB",
                            "BBBBBBRSBBBBBBB",
                            "BBBBBBRSBBBBBBB",
                            "BBBBBBRSBBBBBBB",
                            "BBBBBBRSBBBBBBB",
                            "BBBBBRRRBBBBBBB",
                            "BBBBRRRRRBBBBBB",
                            "BBBRRRRRRRBBBBB"
                    )
            )
    );

    /**
     * The id "sandsweep" is also what finishRound compares with the game manager's active game
     * name.
     */
    public SandSweepMode(StreamGamesPlugin plugin) {
        super("sandsweep");
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    @Override
    public void start() {
        // When no world can be resolved, start() returns before running is set, so the mode stays
        // inactive and registers no listeners.
        ArenaAnchor anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("SandSweep could not resolve setup world/anchor.");
            return;
        }

        world = anchor.world();
        centerX = anchor.centerX();
        centerZ = anchor.centerZ();
        floorY = anchor.floorY();
        // Worked bounds: centerX 0 gives minX -7 and maxX 7; the same rule applies on z.
        minX = centerX - GRID_HALF;
        maxX = minX + GRID_SIZE - 1;
        minZ = centerZ - GRID_HALF;
        maxZ = minZ + GRID_SIZE - 1;
        // The config value is raised to at least 30 seconds, so a configured 10 becomes 30; the
        // default is 180.
        roundSeconds = Math.max(30, plugin.getConfig().getInt("game.sandsweep.round-seconds", DEFAULT_ROUND_SECONDS));
        remainingSeconds = roundSeconds;
        revealedBlocks = 0;
        sandBlocksRemaining = 0;
        running = true;
        completedState = null;
        // Clears everything kept from a previous round so tallies, TNT ids and the restore maps
        // start empty.
        originalBlocks.clear();
        originalStates.clear();
        helperTallies.clear();
        saboteurTallies.clear();
        activeTntRainCharges.clear();

        // Only one of the five templates is chosen per round; a 999-coin reset repaints this same
        // pattern.
        selectedPattern = PATTERNS.get(random.nextInt(PATTERNS.size()));
        patternName = selectedPattern.name;
        // The box is built first, then the pattern and cover overwrite the floor and the lower
        // band; both go through setTrackedType, so stop() can undo them.
        buildArenaTracked();
        applyPatternAndCover(selectedPattern);
        // Counts cover before the loop and listeners start, so the first check sees 675 sand
        // blocks (225 columns times 3) rather than zero, which would be read as an instant win.
        refreshProgressMetrics();

        // The cleanups run after the arena is built, and their counts are reported only after the
        // listeners and the loop are running.
        int removedStartHostiles = clearHostilesInArena();
        int movedStartAmbient = evacuateAmbientLivingFromArena();
        int removedStartItems = clearLooseItemsInArena();
        spawnLocation = resolveStartingSpawnLocation(anchor.spawnLocation());
        // The streamer is the online player nearest to the spawn in the arena world; if nobody is
        // online the id stays null until the loop or a listener fills it.
        streamerId = pickStreamer(world, spawnLocation);
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamer(streamer);
        }

        // Listeners stay registered until stop() calls HandlerList.unregisterAll.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startLoop();
        if (removedStartHostiles > 0) {
            overlayState.recordSystem("Sand Sweep cleanup: removed " + removedStartHostiles + " hostile mobs from arena start");
        }
        if (movedStartAmbient > 0) {
            overlayState.recordSystem("Sand Sweep cleanup: moved " + movedStartAmbient + " ambient entities from arena start");
        }
        if (removedStartItems > 0) {
            overlayState.recordSystem("Sand Sweep cleanup: removed " + removedStartItems + " dropped items from arena start");
        }
        overlayState.recordSystem("Sand Sweep started (" + patternName + ")");
        plugin.refreshOverlayState();
    }

    @Override
    public void stop() {
        // Setting running to false first makes the loop cancel itself on its next tick and makes
        // the listeners ignore later events.
        running = false;
        if (loopTask != null) {
            loopTask.cancel();
            loopTask = null;
        }
        // Entities are cleared and players moved out before restoreTerrain, so nobody is left
        // standing where the original blocks come back.
        HandlerList.unregisterAll(this);
        clearHostilesInArena();
        evacuateAmbientLivingFromArena();
        clearLooseItemsInArena();
        clearFallingBlocksInArena();
        clearPrimedTntChargesInArena();
        evacuatePlayersFromArena();
        restoreTerrain();
        // finishRound has already logged a win or a fail, so the plain stop message is kept for
        // rounds ended from outside.
        if (completedState == null) {
            overlayState.recordSystem("Sand Sweep stopped");
        }
        plugin.refreshOverlayState();
    }

    @Override
    public void handleEvent(GameEvent event) {
        // Gifts that arrive before start() or after the round ends are ignored.
        if (!running || event == null) {
            return;
        }

        // After the gift's effect the counts are refreshed and checked at once, so a gift can end
        // the round without waiting for the loop tick.
        onGift(event.getCoins(), event.getUsername());
        refreshProgressMetrics();
        evaluateRoundState();
        plugin.refreshOverlayState();
    }

    /**
     * Tiers are checked from the highest down and each returns, so a gift fires exactly one
     * effect: 500 coins gives TNT rain and 4 coins gives 5 random sand. Gifts of 0 or fewer coins
     * do nothing and are not tallied.
     */
    private void onGift(int coins, String username) {
        // The reset tier is the only one that also counts the gift in the helper tally.
        if (coins >= 999) {
            recordHelper(username, coins);
            recordSaboteur(username, coins);
            resetArenaToRoundStartState();
            announceGift(username, "reset the dig site to round-start state + mining speed cut to 10% for 15s");
            return;
        }

        if (coins >= 499) {
            recordSaboteur(username, coins);
            triggerTntRain();
            announceGift(username, "called down TNT rain");
            return;
        }

        if (coins >= 99) {
            recordSaboteur(username, coins);
            buryEntirePlatform(2);
            announceGift(username, "buried the entire platform (+2 sand layers)");
            return;
        }

        if (coins >= 5) {
            recordSaboteur(username, coins);
            dropSandPileOnRevealedArea();
            announceGift(username, "dropped a 3x3 sand pile on revealed progress");
            return;
        }

        if (coins >= 1) {
            recordSaboteur(username, coins);
            dropRandomSand(5);
            announceGift(username, "dropped 5 sand blocks");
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
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("pattern", patternName);
        state.put("revealed", revealedBlocks);
        // Rounds to two decimals: 100 revealed gives 100 * 10000 / 225 = 4444.44, rounded to 4444
        // and divided by 100 to give 44.44.
        state.put("percentRevealed", Math.round((revealedBlocks * 10000.0 / (GRID_SIZE * GRID_SIZE))) / 100.0);
        putTimerState(state);
        // Only the two tally lists and the recent events take from other sources; the other values
        // are read from fields filled by refreshProgressMetrics and finishRound.
        state.put("status", completedState == null ? "running" : completedState);
        state.put("sandRemaining", sandBlocksRemaining);
        state.put("silhouette", snapshotSilhouette());
        state.put("topHelpers", snapshotTallies(helperTallies, 5));
        state.put("topSaboteurs", snapshotTallies(saboteurTallies, 5));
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

        if (isInsidePlatform(block.getX(), block.getZ())) {
            // isStreamer claims the streamer role for this player when none is set, so the first
            // player to break a block here becomes the streamer and has their inventory reset.
            if (!isStreamer(event.getPlayer())) {
                event.setCancelled(true);
                return;
            }

            // The wool picture at floorY and any block that is not cover cannot be broken, even by
            // the streamer.
            if (block.getY() <= floorY || !isCoverMaterial(block.getType())) {
                event.setCancelled(true);
                return;
            }

            // No item drop/xp reward for gameplay digging.
            event.setDropItems(false);
            event.setExpToDrop(0);
            return;
        }

        if (isInsideContainerFootprint(block.getX(), block.getY(), block.getZ())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!running || world == null || spawnLocation == null) {
            return;
        }
        // As in onBlockBreak, this call claims the streamer role for the moving player when none
        // is set.
        if (!isStreamer(event.getPlayer())) {
            return;
        }
        Location to = event.getTo();
        if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
            event.getPlayer().teleport(spawnLocation);
            event.getPlayer().setVelocity(new Vector(0, 0, 0));
            event.getPlayer().setFallDistance(0f);
            return;
        }
        if (to.getY() < floorY - 2) {
            event.getPlayer().teleport(spawnLocation);
            event.getPlayer().setVelocity(new Vector(0, 0, 0));
            event.getPlayer().setFallDistance(0f);
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Drops and experience are cleared so nothing is left in the arena, and the death message
        // is hidden because finishRound broadcasts its own failure.
        if (!running || world == null || !isStreamer(event.getEntity())) {
            return;
        }
        event.getDrops().clear();
        event.setDroppedExp(0);
        event.setDeathMessage(null);
        finishRound(false, "streamer died");
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        if (streamerId == null || !streamerId.equals(event.getPlayer().getUniqueId())) {
            return;
        }
        if (completedState != null) {
            event.setRespawnLocation(resolveSafeExitLocation());
            return;
        }
        if (running && spawnLocation != null) {
            event.setRespawnLocation(spawnLocation);
        }
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!running || world == null) {
            return;
        }
        if (!(event.getEntity() instanceof TNTPrimed tnt)) {
            return;
        }

        if (!activeTntRainCharges.remove(tnt.getUniqueId())) {
            return;
        }

        // With an empty block list and zero yield the explosion breaks and drops no blocks;
        // applyTntRainBlast then removes only cover.
        event.blockList().clear();
        event.setYield(0f);
        applyTntRainBlast(event.getLocation());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clearing the id lets the loop pick a replacement streamer on its next tick.
        if (streamerId != null && streamerId.equals(event.getPlayer().getUniqueId())) {
            streamerId = null;
        }
    }

    /**
     * Builds the same box as buildArenaTracked plus a white floor and three sand layers, but
     * writes directly, so restoreTerrain cannot undo it. Blocks are set with physics off, so the
     * sand stays put when placed.
     */
    public static void buildArena(World world, int centerX, int floorY, int centerZ) {
        int minX = centerX - GRID_HALF;
        int maxX = minX + GRID_SIZE - 1;
        int minZ = centerZ - GRID_HALF;
        int maxZ = minZ + GRID_SIZE - 1;

        for (int x = minX - CONTAINER_PADDING; x <= maxX + CONTAINER_PADDING; x++) {
            for (int z = minZ - CONTAINER_PADDING; z <= maxZ + CONTAINER_PADDING; z++) {
                boolean border = x == minX - CONTAINER_PADDING
                        || x == maxX + CONTAINER_PADDING
                        || z == minZ - CONTAINER_PADDING
                        || z == maxZ + CONTAINER_PADDING;
                for (int y = 1; y <= CONTAINER_HEIGHT; y++) {
                    world.getBlockAt(x, floorY + y, z).setType(border ? Material.GLASS : Material.AIR, false);
                }
            }
        }

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                world.getBlockAt(x, floorY, z).setType(Material.WHITE_WOOL, false);
                world.getBlockAt(x, floorY + 1, z).setType(Material.SAND, false);
                world.getBlockAt(x, floorY + 2, z).setType(Material.SAND, false);
                world.getBlockAt(x, floorY + 3, z).setType(Material.SAND, false);
            }
        }

    }

    /**
     * Builds a 17x17 ring of glass from floorY + 1 to floorY + 8 around the platform and clears
     * the interior to air, recording each block first so stop() can restore it.
     */
    private void buildArenaTracked() {
        for (int x = minX - CONTAINER_PADDING; x <= maxX + CONTAINER_PADDING; x++) {
            for (int z = minZ - CONTAINER_PADDING; z <= maxZ + CONTAINER_PADDING; z++) {
                boolean border = x == minX - CONTAINER_PADDING
                        || x == maxX + CONTAINER_PADDING
                        || z == minZ - CONTAINER_PADDING
                        || z == maxZ + CONTAINER_PADDING;
                for (int y = 1; y <= CONTAINER_HEIGHT; y++) {
                    setTrackedType(x, floorY + y, z, border ? Material.GLASS : Material.AIR);
                }
            }
        }

        // Glass row just outside the south wall.
        for (int x = minX; x <= maxX; x++) {
            // The south wall is at maxZ + 1, so this one-block-high row sits at maxZ + 2, inside
            // the reach of isInsideContainerFootprint, which extends to maxZ + 3.
            setTrackedType(x, floorY + 1, maxZ + 2, Material.GLASS);
        }
    }

    /**
     * Writes the pattern wool at floorY, sand at floorY + 1 to + 3 and air from + 4 to + 8 in
     * every column. Used at start and on a 999-coin reset; since setTrackedType keeps only the
     * first original, repainting never replaces the saved pre-round terrain.
     */
    private void applyPatternAndCover(PatternTemplate pattern) {
        for (int dx = 0; dx < GRID_SIZE; dx++) {
            for (int dz = 0; dz < GRID_SIZE; dz++) {
                int worldX = minX + dx;
                int worldZ = minZ + dz;

                Material base = pattern.materialAt(dx, dz);
                setTrackedType(worldX, floorY, worldZ, base);
                setTrackedType(worldX, floorY + 1, worldZ, Material.SAND);
                setTrackedType(worldX, floorY + 2, worldZ, Material.SAND);
                setTrackedType(worldX, floorY + 3, worldZ, Material.SAND);
                // Clearing up to the top of the band also removes extra sand piled up by gifts
                // when the site is reset.
                for (int y = 4; y <= COVER_SCAN_HEIGHT; y++) {
                    setTrackedType(worldX, floorY + y, worldZ, Material.AIR);
                }
            }
        }
    }

    private void startLoop() {
        // Runs every 20 ticks after a 20-tick delay, which is once a second at the normal 20 ticks
        // per second.
        loopTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The task cancels itself once running is false, which happens after finishRound
                // or stop().
                if (!running) {
                    cancel();
                    loopTask = null;
                    return;
                }

                // In timerless mode remainingSeconds stays where it is, so switching the timer
                // back on mid-round resumes from that value.
                if (remainingSeconds > 0 && !isTimerlessRound()) {
                    remainingSeconds--;
                }
                Player streamer = getStreamerPlayer();
                // When the streamer is offline or unset, a new one is picked; pickStreamer returns
                // null only when nobody is online, and then the loop retries next tick.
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
                refreshProgressMetrics();
                evaluateRoundState();
                plugin.refreshOverlayState();
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * The win check comes first, so clearing the last sand on the same tick the timer reaches zero
     * counts as a win.
     */
    private void evaluateRoundState() {
        if (completedState != null) {
            return;
        }

        if (sandBlocksRemaining <= 0) {
            finishRound(true, "all sand cleared");
            return;
        }

        if (remainingSeconds <= 0 && !isTimerlessRound()) {
            finishRound(false, "timer expired");
        }
    }

    /**
     * Reads the config manager on every call, so toggling the round timer takes effect from the
     * next tick.
     */
    private boolean isTimerlessRound() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    /**
     * Timerless rounds expose only the text and mode keys; timed rounds expose the formatted time,
     * raw seconds and direction, for example 125 seconds giving "02:05".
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

    /**
     * For each column the band above the floor is scanned: every sand or gravel block adds one to
     * the sand count, and any non-air block marks the column as covered. A column is revealed only
     * when nothing in the band is solid and the floor is not one of the three air types.
     */
    private void refreshProgressMetrics() {
        int revealed = 0;
        int sandCount = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                Block base = world.getBlockAt(x, floorY, z);

                boolean covered = false;
                for (int y = floorY + 1; y <= floorY + COVER_SCAN_HEIGHT; y++) {
                    Material type = world.getBlockAt(x, y, z).getType();
                    if (isCoverMaterial(type)) {
                        sandCount++;
                    }
                    if (!type.isAir()) {
                        covered = true;
                    }
                }

                if (!covered && base.getType() != Material.AIR && base.getType() != Material.CAVE_AIR && base.getType() != Material.VOID_AIR) {
                    revealed++;
                }
            }
        }

        this.revealedBlocks = revealed;
        this.sandBlocksRemaining = sandCount;
    }

    /**
     * Columns are chosen independently, so one column may get several of the five blocks; each
     * block lands in the lowest air gap of its column, and a column already holding 8 blocks in
     * the band gets nothing.
     */
    private void dropRandomSand(int amount) {
        for (int i = 0; i < amount; i++) {
            int x = minX + random.nextInt(GRID_SIZE);
            int z = minZ + random.nextInt(GRID_SIZE);
            placeCoverOnColumn(x, z, 1, Material.SAND);
        }
    }

    /**
     * Chooses the centre among currently revealed columns so the pile lands on progress; with
     * nothing revealed a random column is used instead.
     */
    private void dropSandPileOnRevealedArea() {
        List<int[]> revealed = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (isColumnRevealed(x, z)) {
                    revealed.add(new int[]{x, z});
                }
            }
        }

        int[] center;
        if (revealed.isEmpty()) {
            center = new int[]{minX + random.nextInt(GRID_SIZE), minZ + random.nextInt(GRID_SIZE)};
        } else {
            center = revealed.get(random.nextInt(revealed.size()));
        }

        // The 3x3 square is clipped to the platform, so a pile centred on a corner column places
        // only 4 blocks.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int x = center[0] + dx;
                int z = center[1] + dz;
                if (!isInsidePlatform(x, z)) {
                    continue;
                }
                placeCoverOnColumn(x, z, 1, Material.SAND);
            }
        }
    }

    /**
     * Every column gets `layers` more blocks in its lowest air gaps; a full starting column of 3
     * becomes 5, and the band caps any column at 8.
     */
    private void buryEntirePlatform(int layers) {
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                placeCoverOnColumn(x, z, layers, Material.SAND);
            }
        }
    }

    private void triggerTntRain() {
        if (world == null) {
            return;
        }

        // Spawns 8 primed charges at random platform columns (repeats allowed) at floorY + 6.5,
        // below the top of the wall; fuses run from 26 to 40 ticks.
        for (int i = 0; i < 8; i++) {
            int x = minX + random.nextInt(GRID_SIZE);
            int z = minZ + random.nextInt(GRID_SIZE);
            Location drop = new Location(world, x + 0.5, floorY + CONTAINER_HEIGHT - 1.5, z + 0.5);
            TNTPrimed primed = world.spawn(drop, TNTPrimed.class);
            primed.setFuseTicks(26 + random.nextInt(15));
            activeTntRainCharges.add(primed.getUniqueId());
        }
    }

    /**
     * Clears cover in a 5x5 square around the blast column, keeping only columns whose centres lie
     * within 2.5 blocks horizontally (6.25 is 2.5 squared). For a blast at a block centre, dx 2
     * and dz 2 gives 8 and is skipped while dx 2 and dz 1 gives 5 and is cleared, so 21 columns
     * are hit. The height of the blast is not used.
     */
    private void applyTntRainBlast(Location blast) {
        if (blast == null || world == null) {
            return;
        }

        int centerBlastX = blast.getBlockX();
        int centerBlastZ = blast.getBlockZ();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                int x = centerBlastX + dx;
                int z = centerBlastZ + dz;
                if (!isInsidePlatform(x, z)) {
                    continue;
                }

                double distSq = (x + 0.5 - blast.getX()) * (x + 0.5 - blast.getX())
                        + (z + 0.5 - blast.getZ()) * (z + 0.5 - blast.getZ());
                if (distSq > 6.25) {
                    continue;
                }

                for (int y = floorY + 1; y <= floorY + COVER_SCAN_HEIGHT; y++) {
                    Block cover = world.getBlockAt(x, y, z);
                    // Only sand and gravel are removed, so the wool floor and any other block in
                    // the band survive the blast.
                    if (isCoverMaterial(cover.getType())) {
                        setTrackedType(x, y, z, Material.AIR);
                    }
                }
            }
        }

        world.spawnParticle(Particle.EXPLOSION, blast, 3, 0.3, 0.2, 0.3, 0.01);
        world.playSound(blast, Sound.ENTITY_GENERIC_EXPLODE, 1f, 0.9f);
    }

    /**
     * Each layer scans up from floorY + 1 and fills the first air block, so gaps dug under
     * remaining sand are filled before anything is added on top; once the band is full, further
     * layers are dropped.
     */
    private void placeCoverOnColumn(int x, int z, int layers, Material coverType) {
        for (int i = 0; i < layers; i++) {
            for (int y = floorY + 1; y <= floorY + COVER_SCAN_HEIGHT; y++) {
                Block block = world.getBlockAt(x, y, z);
                if (block.getType().isAir()) {
                    setTrackedType(x, y, z, coverType);
                    break;
                }
            }
        }
    }

    /**
     * A column counts as revealed only when it lies inside the platform, its floor is not air, and
     * every block from floorY + 1 to floorY + 8 is air.
     */
    private boolean isColumnRevealed(int x, int z) {
        if (!isInsidePlatform(x, z)) {
            return false;
        }
        Block base = world.getBlockAt(x, floorY, z);
        if (base.getType().isAir()) {
            return false;
        }
        for (int y = floorY + 1; y <= floorY + COVER_SCAN_HEIGHT; y++) {
            if (!world.getBlockAt(x, y, z).getType().isAir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gravel is counted and may be dug exactly like sand, although this class itself places only
     * sand.
     */
    private boolean isCoverMaterial(Material material) {
        return material == Material.SAND || material == Material.GRAVEL;
    }

    /**
     * Clears the whole inventory each time it runs, so claiming or re-picking a streamer also
     * wipes what they held before.
     */
    private void prepareStreamer(Player player) {
        if (spawnLocation != null) {
            player.teleport(spawnLocation);
        }
        player.getInventory().clear();
        player.setFoodLevel(20);
        player.setSaturation(20f);

        ItemStack shovel = new ItemStack(Material.DIAMOND_SHOVEL, 1);
        ItemMeta meta = shovel.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.AQUA + "Sweep Shovel");
            shovel.setItemMeta(meta);
        }
        // Unsafe enchanting skips the normal level and item checks when adding Efficiency V and
        // Unbreaking III.
        shovel.addUnsafeEnchantment(Enchantment.EFFICIENCY, 5);
        shovel.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);

        player.getInventory().addItem(shovel);
    }

    /**
     * Ends the round once: completedState blocks repeat calls, and running is set to false so the
     * loop and listeners stand down. Entities are cleaned up and the outcome is announced here,
     * but terrain is restored only when the deferred stop reaches stop().
     */
    private void finishRound(boolean won, String reason) {
        if (completedState != null) {
            return;
        }

        running = false;
        completedState = won ? "win" : "fail";

        int removedHostiles = clearHostilesInArena();
        int movedAmbient = evacuateAmbientLivingFromArena();
        int removedItems = clearLooseItemsInArena();
        int removedFalling = clearFallingBlocksInArena();
        int removedTnt = clearPrimedTntChargesInArena();

        if (won) {
            Bukkit.broadcastMessage(ChatColor.GREEN + "[SandSweep] All sand cleared!");
            overlayState.recordSystem("Sand Sweep won: " + reason + " (" + patternName + ")");
            sendTitleToPlayers(
                    ChatColor.GREEN + "Victory!",
                    ChatColor.YELLOW + "All sand cleared",
                    Sound.ENTITY_PLAYER_LEVELUP,
                    1f,
                    1f
            );
        } else {
            Bukkit.broadcastMessage(ChatColor.RED + "[SandSweep] Failed: " + reason + ".");
            overlayState.recordSystem("Sand Sweep failed: " + reason + " (" + patternName + ")");
            sendTitleToPlayers(
                    ChatColor.RED + "Defeat",
                    ChatColor.GRAY + defeatSubtitle(reason),
                    Sound.ENTITY_WITHER_DEATH,
                    0.8f,
                    1f
            );
        }
        if (removedHostiles > 0) {
            overlayState.recordSystem("Sand Sweep cleanup: removed " + removedHostiles + " hostile mobs");
        }
        if (movedAmbient > 0) {
            overlayState.recordSystem("Sand Sweep cleanup: moved " + movedAmbient + " ambient entities");
        }
        if (removedItems > 0) {
            overlayState.recordSystem("Sand Sweep cleanup: removed " + removedItems + " loose arena items");
        }
        if (removedFalling > 0) {
            overlayState.recordSystem("Sand Sweep cleanup: removed " + removedFalling + " falling sand entities");
        }
        if (removedTnt > 0) {
            overlayState.recordSystem("Sand Sweep cleanup: removed " + removedTnt + " active TNT charges");
        }
        plugin.refreshOverlayState();

        // The stop runs on the next tick rather than inside the current event or loop run, and
        // only if this mode is still the active game by id.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (plugin.getGameManager().hasActiveGame()
                    && getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
                plugin.getGameManager().stopGame();
                plugin.refreshOverlayState();
            }
        });
    }

    private void sendTitleToPlayers(String title, String subtitle, Sound sound, float volume, float pitch) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Fade-in is 5 ticks and fade-out 10; the stay time comes from outcomeTitleStayTicks
            // with 35 passed in.
            player.sendTitle(
                    title,
                    subtitle,
                    5,
                    outcomeTitleStayTicks(title, 35),
                    10
            );
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    /**
     * Matches the two reason strings that finishRound receives elsewhere in this class; any other
     * reason falls through to the last text.
     */
    private String defeatSubtitle(String reason) {
        if ("streamer died".equalsIgnoreCase(reason)) {
            return "Buried or blown up";
        }
        if ("timer expired".equalsIgnoreCase(reason)) {
            return "Sand not cleared in time";
        }
        return "Dig route collapsed";
    }

    private void announceGift(String user, String action) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[SandSweep] "
                + ChatColor.AQUA + user
                + ChatColor.GRAY + " -> "
                + ChatColor.WHITE + action);
        overlayState.recordSystem("Sand Sweep: " + user + " " + action);
    }

    /**
     * Indexed as [dx][dz] from the platform's north-west corner: -1 marks an air floor, 1 a
     * revealed column and 0 a covered one.
     */
    private int[][] snapshotSilhouette() {
        int[][] map = new int[GRID_SIZE][GRID_SIZE];
        for (int dx = 0; dx < GRID_SIZE; dx++) {
            for (int dz = 0; dz < GRID_SIZE; dz++) {
                int worldX = minX + dx;
                int worldZ = minZ + dz;
                Block base = world.getBlockAt(worldX, floorY, worldZ);
                if (base.getType().isAir()) {
                    map[dx][dz] = -1;
                } else {
                    map[dx][dz] = isColumnRevealed(worldX, worldZ) ? 1 : 0;
                }
            }
        }
        return map;
    }

    private void recordHelper(String user, int coins) {
        // Each call counts one gift for the user and adds the coins to their total.
        helperTallies.computeIfAbsent(user, ignored -> new GiftTally(user)).add(coins);
    }

    private void recordSaboteur(String user, int coins) {
        saboteurTallies.computeIfAbsent(user, ignored -> new GiftTally(user)).add(coins);
    }

    /**
     * Sorts by coins from high to low; the source is a HashMap, so ties come out in no fixed
     * order. The limit is raised to at least 1 and every row is a fresh map of username, coins and
     * gifts.
     */
    private List<Map<String, Object>> snapshotTallies(Map<String, GiftTally> source, int limit) {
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
     * Inclusive bounds covering exactly the 15x15 wool platform, without the walls.
     */
    private boolean isInsidePlatform(int x, int z) {
        return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /**
     * Covers the walls and interior from the floor up to one block above the wall top (floorY +
     * 9), and on the south side reaches maxZ + 3, past the wall at maxZ + 1 and the glass row at
     * maxZ + 2.
     */
    private boolean isInsideContainerFootprint(int x, int y, int z) {
        return y >= floorY
                && y <= floorY + CONTAINER_HEIGHT + 1
                && x >= minX - CONTAINER_PADDING
                && x <= maxX + CONTAINER_PADDING
                && z >= minZ - CONTAINER_PADDING
                && z <= maxZ + CONTAINER_PADDING + 2;
    }

    /**
     * Positions in another world, or with no world, count as outside.
     */
    private boolean isInsideContainerBounds(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        return isInsideContainerFootprint(
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ()
        );
    }

    /**
     * A larger box than the footprint, from 2 below the floor to 14 above it with 3 extra blocks
     * east, west and north and 5 to the south. It is used only for falling blocks and TNT, which
     * may have moved past the walls.
     */
    private boolean isInsideContainmentCleanupBounds(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return y >= floorY - 2
                && y <= floorY + CONTAINER_HEIGHT + 6
                && x >= minX - CONTAINER_PADDING - 3
                && x <= maxX + CONTAINER_PADDING + 3
                && z >= minZ - CONTAINER_PADDING - 3
                && z <= maxZ + CONTAINER_PADDING + 5;
    }

    /**
     * Removes each live Monster standing in the container footprint and returns how many were
     * removed.
     */
    private int clearHostilesInArena() {
        if (world == null) {
            return 0;
        }
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Monster monster)) {
                continue;
            }
            if (monster.isDead() || !monster.isValid()) {
                continue;
            }
            if (!isInsideContainerBounds(monster.getLocation())) {
                continue;
            }
            monster.remove();
            removed++;
        }
        return removed;
    }

    /**
     * Moves each live non-player, non-monster creature in the footprint near the safe exit instead
     * of removing it, and returns how many were moved.
     */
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
            if (living.isDead() || !living.isValid()) {
                continue;
            }
            if (!isInsideContainerBounds(living.getLocation())) {
                continue;
            }

            // nextInt(5) - 2 gives an offset from -2 to 2 on x and z, so creatures spread over a
            // 5x5 area around the exit.
            Location target = safeBase.clone().add(random.nextInt(5) - 2.0, 0.0, random.nextInt(5) - 2.0);
            target = ensureBreathableLocation(target);
            living.teleport(target);
            living.setFallDistance(0f);
            moved++;
        }
        return moved;
    }

    /**
     * Removes dropped item entities in the footprint, such as drops left by players before or
     * during the round.
     */
    private int clearLooseItemsInArena() {
        if (world == null) {
            return 0;
        }
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Item item)) {
                continue;
            }
            if (item.isDead() || !item.isValid()) {
                continue;
            }
            if (!isInsideContainerBounds(item.getLocation())) {
                continue;
            }
            item.remove();
            removed++;
        }
        return removed;
    }

    /**
     * Removes sand still falling in the wider cleanup box, so it cannot land after the terrain is
     * restored or repainted.
     */
    private int clearFallingBlocksInArena() {
        if (world == null) {
            return 0;
        }
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof FallingBlock fallingBlock)) {
                continue;
            }
            if (fallingBlock.isDead() || !fallingBlock.isValid()) {
                continue;
            }
            if (!isInsideContainmentCleanupBounds(fallingBlock.getLocation())) {
                continue;
            }
            fallingBlock.remove();
            removed++;
        }
        return removed;
    }

    /**
     * Removes any charge from this mode's set wherever it is, plus any other primed TNT in the
     * cleanup box. The set is then emptied, which also drops the ids of charges that exploded or
     * vanished on their own.
     */
    private int clearPrimedTntChargesInArena() {
        if (world == null) {
            activeTntRainCharges.clear();
            return 0;
        }
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof TNTPrimed primed)) {
                continue;
            }
            if (primed.isDead() || !primed.isValid()) {
                continue;
            }
            if (!activeTntRainCharges.contains(primed.getUniqueId())
                    && !isInsideContainmentCleanupBounds(primed.getLocation())) {
                continue;
            }
            primed.remove();
            activeTntRainCharges.remove(primed.getUniqueId());
            removed++;
        }
        activeTntRainCharges.clear();
        return removed;
    }

    private Location resolveStartingSpawnLocation(Location configuredSpawn) {
        // Yaw and pitch come from the configured spawn when there is one; otherwise the player
        // faces yaw 180.
        float yaw = configuredSpawn == null ? 180f : configuredSpawn.getYaw();
        float pitch = configuredSpawn == null ? 0f : configuredSpawn.getPitch();

        int spawnX = centerX;
        int spawnZ = centerZ;
        if (configuredSpawn != null && configuredSpawn.getWorld() != null && configuredSpawn.getWorld().equals(world)) {
            // The configured spawn is clamped onto the platform, so x 200 with maxX 107 becomes
            // 107; spawns in another world fall back to the platform centre.
            spawnX = Math.max(minX, Math.min(maxX, configuredSpawn.getBlockX()));
            spawnZ = Math.max(minZ, Math.min(maxZ, configuredSpawn.getBlockZ()));
        }

        // floorY + 4 is just above the three starting sand layers, and ensureBreathableLocation
        // lifts it further if sand has been piled higher.
        Location fallback = new Location(
                world,
                spawnX + 0.5,
                floorY + 4.0,
                spawnZ + 0.5,
                yaw,
                pitch
        );
        return ensureBreathableLocation(fallback);
    }

    /**
     * Clears arena entities, puts the streamer back at spawn, then repaints the pattern with full
     * cover, undoing both the digging and the sand added by gifts. The streamer also gets stacking
     * mining fatigue.
     */
    private void resetArenaToRoundStartState() {
        if (world == null || selectedPattern == null) {
            return;
        }

        int removedHostiles = clearHostilesInArena();
        int movedAmbient = evacuateAmbientLivingFromArena();
        int removedItems = clearLooseItemsInArena();
        int removedFalling = clearFallingBlocksInArena();
        int removedTnt = clearPrimedTntChargesInArena();
        Player streamer = getStreamerPlayer();

        if (streamer != null && spawnLocation != null) {
            // Teleporting before the repaint moves the streamer out of the way before new sand is
            // written at floorY + 1 to + 3.
            streamer.teleport(spawnLocation);
            streamer.setFallDistance(0f);
        }

        applyPatternAndCover(selectedPattern);
        refreshProgressMetrics();
        if (streamer != null) {
            stackPotionEffect(
                    streamer,
                    PotionEffectType.MINING_FATIGUE,
                    TIER_999_MINING_FATIGUE_SECONDS,
                    TIER_999_MINING_FATIGUE_AMPLIFIER
            );
        }
        if (removedHostiles > 0) {
            overlayState.recordSystem("Sand Sweep reset: removed " + removedHostiles + " hostile mobs");
        }
        if (movedAmbient > 0) {
            overlayState.recordSystem("Sand Sweep reset: moved " + movedAmbient + " ambient entities");
        }
        if (removedItems > 0) {
            overlayState.recordSystem("Sand Sweep reset: removed " + removedItems + " loose items");
        }
        if (removedFalling > 0) {
            overlayState.recordSystem("Sand Sweep reset: removed " + removedFalling + " falling blocks");
        }
        if (removedTnt > 0) {
            overlayState.recordSystem("Sand Sweep reset: removed " + removedTnt + " TNT charges");
        }
    }

    /**
     * If the same effect is already active at the same amplifier, the durations add up: 300 new
     * ticks plus 100 left gives 400. At a different amplifier the higher one is kept with the new
     * duration, and the forced add replaces the old effect.
     */
    private void stackPotionEffect(Player player, PotionEffectType type, int seconds, int amplifier) {
        if (player == null || type == null || seconds <= 0) {
            return;
        }

        // Converts seconds to ticks at 20 per second, never below 20 ticks.
        int durationTicks = Math.max(20, seconds * 20);
        int resolvedAmplifier = amplifier;
        PotionEffect existing = player.getPotionEffect(type);
        if (existing != null && existing.getAmplifier() == amplifier) {
            durationTicks += existing.getDuration();
        } else if (existing != null) {
            resolvedAmplifier = Math.max(amplifier, existing.getAmplifier());
        }

        // The flags turn ambient off and particles and the effect icon on.
        player.addPotionEffect(new PotionEffect(type, durationTicks, resolvedAmplifier, false, true, true), true);
    }

    /**
     * The first touch of a position saves its block data and, for a tile entity, its state
     * snapshot; the block is then set with physics off, so placed sand does not fall.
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
        // Writing only on a type change leaves a block's existing data as it is when it already
        // has the requested type.
        if (block.getType() != type) {
            block.setType(type, false);
        }
    }

    /**
     * Writes each saved block data back with physics off, then reapplies any saved tile state with
     * force on and physics off. Positions in unloaded worlds are skipped, and both maps are
     * emptied so a second call does nothing.
     */
    private void restoreTerrain() {
        for (Map.Entry<BlockKey, BlockData> entry : originalBlocks.entrySet()) {
            BlockKey key = entry.getKey();
            World blockWorld = Bukkit.getWorld(key.worldName());
            if (blockWorld == null) {
                continue;
            }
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
     * Moves every player in the footprint to the safe exit, not only the streamer.
     */
    private void evacuatePlayersFromArena() {
        if (world == null) {
            return;
        }

        Location safe = resolveSafeExitLocation();
        for (Player player : world.getPlayers()) {
            if (!isInsideContainerFootprint(player.getLocation().getBlockX(), player.getLocation().getBlockY(), player.getLocation().getBlockZ())) {
                continue;
            }
            player.teleport(safe);
            player.setFallDistance(0f);
        }
    }

    /**
     * Uses the world spawn unless it falls inside the container footprint. In that case the exit
     * is set at maxZ + 10.5, nine blocks past the south wall at floorY + 2, facing yaw 180, and is
     * then lifted clear of blocks.
     */
    private Location resolveSafeExitLocation() {
        Location candidate = world.getSpawnLocation().clone();
        if (isInsideContainerFootprint(candidate.getBlockX(), candidate.getBlockY(), candidate.getBlockZ())) {
            candidate = new Location(world, centerX + 0.5, floorY + 2.0, maxZ + CONTAINER_PADDING + 9.5, 180f, 0f);
        }
        return ensureBreathableLocation(candidate);
    }

    /**
     * Centres the location on its block and raises it to at least one above the column's highest
     * block. It then climbs one block at a time until the feet and head blocks are both air,
     * stopping at two below the world's max height. For example, candidate y 65 with the highest
     * block at 70 gives y 71.
     */
    private Location ensureBreathableLocation(Location candidate) {
        int blockX = candidate.getBlockX();
        int blockZ = candidate.getBlockZ();
        int highestY = world.getHighestBlockYAt(blockX, blockZ);
        Location safe = candidate.clone();
        safe.setX(blockX + 0.5);
        safe.setZ(blockZ + 0.5);
        safe.setY(Math.max(candidate.getY(), highestY + 1.0));

        int maxY = world.getMaxHeight() - 2;
        while (safe.getBlockY() < maxY) {
            Block feet = world.getBlockAt(safe);
            Block head = world.getBlockAt(blockX, safe.getBlockY() + 1, blockZ);
            if (feet.getType().isAir() && head.getType().isAir()) {
                break;
            }
            safe.setY(safe.getY() + 1.0);
        }
        return safe;
    }

    private Player getStreamerPlayer() {
        if (streamerId == null) {
            return null;
        }
        // Offline players count as no streamer, which makes the loop look for a replacement.
        Player player = Bukkit.getPlayer(streamerId);
        if (player == null || !player.isOnline()) {
            return null;
        }
        return player;
    }

    /**
     * Has a side effect: when no streamer is set, the given player becomes the streamer and is
     * prepared, and true is returned.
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
     * Picks the player in the target world closest to the anchor by squared distance. With a null
     * anchor every distance is 0, so the first player found in that world wins. If nobody is in
     * that world, the first online player anywhere is used.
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
        // The arena world comes from setup.arena.world, then setup.spawn.world, then the first
        // loaded world; null is returned only when no world is loaded.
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
        // Centre x and z fall back from the arena keys to the spawn keys and then to the world
        // spawn.
        int resolvedCenterX = plugin.getConfig().getInt("setup.arena.center.x", plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
        int resolvedCenterZ = plugin.getConfig().getInt("setup.arena.center.z", plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
        // Without setup.arena.floor-y the floor is one below setup.spawn.y, so spawn y 65 gives
        // floor 64; without either it is one below the world spawn.
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y",
                plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);

        // The fallback spawn is at centreZ + 8.5, one block past the platform's south edge;
        // resolveStartingSpawnLocation later clamps it back onto the platform.
        Location fallbackSpawn = new Location(
                anchorWorld,
                resolvedCenterX + 0.5,
                resolvedFloorY + 2.0,
                resolvedCenterZ + GRID_HALF + 1 + 0.5,
                180f,
                0f
        );

        String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
        World configuredSpawnWorld = spawnWorldName.isBlank() ? null : Bukkit.getWorld(spawnWorldName);
        Location spawn = fallbackSpawn;
        // A missing or different spawn world keeps the fallback and logs a warning. A matching
        // world with setup.spawn.x set uses the configured coordinates, and a blank spawn world
        // keeps the fallback silently.
        if (!spawnWorldName.isBlank() && configuredSpawnWorld == null) {
            plugin.getLogger().warning("SandSweep setup.spawn.world '" + spawnWorldName
                    + "' was not found; forcing spawn into arena world '" + anchorWorld.getName() + "'.");
        } else if (configuredSpawnWorld != null && !configuredSpawnWorld.equals(anchorWorld)) {
            plugin.getLogger().warning("SandSweep setup.spawn.world '" + spawnWorldName
                    + "' differs from arena world '" + anchorWorld.getName() + "'; forcing spawn into arena world.");
        } else if (configuredSpawnWorld != null && plugin.getConfig().contains("setup.spawn.x")) {
            spawn = new Location(
                    anchorWorld,
                    plugin.getConfig().getDouble("setup.spawn.x"),
                    plugin.getConfig().getDouble("setup.spawn.y"),
                    plugin.getConfig().getDouble("setup.spawn.z"),
                    (float) plugin.getConfig().getDouble("setup.spawn.yaw", 180.0),
                    (float) plugin.getConfig().getDouble("setup.spawn.pitch", 0.0)
            );
        }

        return new ArenaAnchor(anchorWorld, resolvedCenterX, resolvedCenterZ, resolvedFloorY, spawn);
    }

    /**
     * Negative values show as 00:00, and minutes are not capped, so 125 gives "02:05" and 3600
     * gives "60:00".
     */
    private String formatDuration(long totalSeconds) {
        long minutes = Math.max(0L, totalSeconds) / 60L;
        long seconds = Math.max(0L, totalSeconds) % 60L;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * An immutable pattern made of a name, a character-to-wool palette and the rows of characters.
     */
    private static final class PatternTemplate {
        private final String name;
        private final Map<Character, Material> palette;
        private final List<String> rows;

        private PatternTemplate(String name, Map<Character, Material> palette, List<String> rows) {
            this.name = name;
            this.palette = palette;
            this.rows = rows;
        }

        /**
         * x picks the character within a row and z picks the row; positions out of range and
         * characters not in the palette fall back to white wool.
         */
        private Material materialAt(int x, int z) {
            if (z < 0 || z >= rows.size()) {
                return Material.WHITE_WOOL;
            }
            String row = rows.get(z);
            if (x < 0 || x >= row.length()) {
                return Material.WHITE_WOOL;
            }
            return palette.getOrDefault(row.charAt(x), Material.WHITE_WOOL);
        }
    }

    /**
     * Running totals for one username: coins add only non-negative amounts, while gifts counts
     * every call, including zero-coin ones.
     */
    private static final class GiftTally {
        private final String username;
        private int coins;
        private int gifts;

        private GiftTally(String username) {
            this.username = username;
        }

        private void add(int amount) {
            this.coins += Math.max(0, amount);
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

    /**
     * Record equality makes positions with the same world name and coordinates share one entry in
     * the restore maps.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }

    /**
     * Holds what resolveAnchor works out: the arena world, the centre column, the floor height and
     * a spawn that start() clamps further.
     */
    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {
    }
}
