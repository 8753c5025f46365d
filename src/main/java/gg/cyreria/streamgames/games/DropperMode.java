/*
 * Runs a timerless stream game in which one chosen streamer falls through a grid of generated
 * stages and viewer coin gifts push them around. Landing in a stage's water pool, or reaching a
 * parkour stage's gold finish, moves them to the next level. start() works out every stage's
 * geometry, saves the streamer's state and the world settings, registers the listeners and starts
 * a per-tick task and a per-second task. The tick task builds the course a fixed number of blocks
 * at a time, runs jail, applies queued gifts in arrival order and checks where the streamer is.
 * Each block the mode changes is saved first, so stop() can put the terrain, the streamer and the
 * world settings back.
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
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
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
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
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Drops the streamer through generated shafts and parkour stages while viewer
 * gifts punch, jail, send back or reset them according to the configured tiers.
 */
public class DropperMode extends GameMode implements Listener {
    public static final String MODE_ID = "dropper";

    /**
     * Caps how many block positions buildBudget visits in one tick, counted across stages, so
     * building the whole course is spread over many ticks.
     */
    private static final int BUILD_BUDGET = 5_000;
    /**
     * Stages sit in a grid of 10 columns, each cell 44 blocks along X and 24 along Z. The widest
     * parkour stage is 38 blocks (finish at 34 plus 4) and every stage is 9 blocks deep, so
     * neighbouring cells never overlap.
     */
    private static final int GRID_COLUMNS = 10;
    private static final int CELL_WIDTH = 44;
    private static final int CELL_DEPTH = 24;
    /**
     * Every stage is 9 blocks deep in Z, and shaft stages are also 9 wide in X. Offset 4 is
     * therefore the centre column, which obstacle planes leave open.
     */
    private static final int SHAFT_WIDTH = 9;
    /**
     * Upper limit on stacked jail time: 600 ticks, or 30 seconds at 20 ticks per second.
     */
    private static final int MAX_JAIL_TICKS = 600;

    /**
     * Stage n uses THEMES[(n-1) % 8], so stage 9 uses Pink again. The materials in each entry are,
     * in order, wall, trim and accent.
     */
    private static final Theme[] THEMES = {
            new Theme("Pink", Material.PINK_CONCRETE, Material.PINK_TERRACOTTA, Material.MAGENTA_CONCRETE),
            new Theme("Stone cliff", Material.STONE, Material.MOSSY_COBBLESTONE, Material.POLISHED_ANDESITE),
            new Theme("Dark gold", Material.DEEPSLATE_BRICKS, Material.NETHER_BRICKS, Material.GOLD_BLOCK),
            new Theme("Ice blue", Material.PACKED_ICE, Material.LIGHT_BLUE_CONCRETE, Material.BLUE_ICE),
            new Theme("Jungle", Material.MOSSY_STONE_BRICKS, Material.GREEN_CONCRETE, Material.BAMBOO_PLANKS),
            new Theme("End purple", Material.PURPUR_BLOCK, Material.END_STONE_BRICKS, Material.PURPLE_CONCRETE),
            new Theme("Quartz", Material.QUARTZ_BLOCK, Material.WHITE_CONCRETE, Material.CYAN_CONCRETE),
            new Theme("Copper", Material.WAXED_CUT_COPPER, Material.ORANGE_TERRACOTTA, Material.PRISMARINE_BRICKS)
    };

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();

    /**
     * Holds the first BlockData seen at each position the mode changed. remember() only writes an
     * entry when none exists, so a later cage or obstacle on the same spot keeps the true original
     * for restoreTerrain.
     */
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
    /**
     * Positions where the course placed a non-air block. Obstacles and jail cages are never put on
     * these.
     */
    private final Set<BlockKey> courseBlocks = new HashSet<>();
    /**
     * Cage positions and what they held before the cage went up. releaseJail writes these back.
     */
    private final Map<BlockKey, BlockData> jailBlocks = new HashMap<>();
    /**
     * Temporary accent blocks with the tick they expire on. The per-second task reverts them once
     * that tick has passed.
     */
    private final Map<BlockKey, TemporaryBlock> obstacles = new HashMap<>();
    /**
     * Indexed by level - 1, and filled once per start by createLayout.
     */
    private final List<Stage> stages = new ArrayList<>();
    private final Deque<Gift> queuedGifts = new ArrayDeque<>();
    /**
     * Titles to show at a later tick. Only giftReset adds to it, and it clears the deque first, so
     * entries stay in atTick order for the peek loop in tick().
     */
    private final Deque<DelayedTitle> delayedTitles = new ArrayDeque<>();
    /**
     * Coin thresholds mapped to actions. A gift uses the entry with the highest threshold that
     * does not exceed its coin count.
     */
    private TreeMap<Integer, Action> tiers = defaultTiers();

    private boolean running;
    private boolean won;
    private World world;
    private ArenaAnchor anchor;
    private UUID streamerId;
    private Location returnLocation;
    private org.bukkit.GameMode returnGameMode;
    private boolean returnAllowFlight;
    private boolean returnFlying;
    private boolean returnInvulnerable;
    private Boolean previousKeepInventory;
    private Difficulty previousDifficulty;

    /**
     * level and checkpoint are 1-based. changeLevel keeps level within 1..levelCount.
     */
    private int level = 1;
    private int checkpoint = 1;
    private int levelCount = 100;
    private int checkpointEvery = 10;
    private int jailDurationTicks = 100;
    private int obstacleDurationTicks = 400;
    private int buildingIndex;
    /**
     * Counts runs of the tick task since start. Every expiry, notice and queue delay is measured
     * in this unit.
     */
    private long ticks;
    /**
     * Earliest tick at which the next queued gift may be applied. This spaces queued gifts 4 ticks
     * apart.
     */
    private long nextQueuedGiftTick;
    private int jailTicks;
    private Location jailCenter;
    /**
     * While true, the streamer must be moved to the current stage's spawn once that stage is
     * built. Position checks and queued gifts wait until then.
     */
    private boolean pendingTeleport;
    private long noticeUntil;
    private String notice = "";
    private BukkitTask tickTask;
    private BukkitTask secondTask;

    public DropperMode(StreamGamesPlugin plugin) {
        super(MODE_ID);
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    /**
     * If the world, the build height or the streamer cannot be resolved, this returns with running
     * still false, so calling start() again begins from scratch.
     */
    @Override
    public void start() {
        if (running) return;
        anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("Dropper could not resolve setup world/anchor.");
            return;
        }
        world = anchor.world();
        // The highest block is floor + 44 (a shaft with height 44), which is maxHeight - 14. The
        // lowest is maxHeight - 58. A 64-block range therefore keeps the whole course inside the
        // world's limits.
        if (world.getMaxHeight() - world.getMinHeight() < 64) {
            plugin.getLogger().warning("Dropper needs a world with at least 64 blocks of build height.");
            return;
        }
        // Config values are clamped: 10 to 100 levels, a checkpoint every 1 to 100 levels, 1 to 30
        // seconds of jail and 1 to 3600 seconds per obstacle. Seconds become ticks, so
        // jail-seconds 5 gives 100 ticks.
        levelCount = Math.max(10, Math.min(100, plugin.getConfig().getInt("game.dropper.levels", 100)));
        checkpointEvery = Math.max(1, Math.min(100, plugin.getConfig().getInt("game.dropper.checkpoint-every", 10)));
        jailDurationTicks = Math.max(1, Math.min(30, plugin.getConfig().getInt("game.dropper.jail-seconds", 5))) * 20;
        obstacleDurationTicks = Math.max(1, Math.min(3_600, plugin.getConfig().getInt("game.dropper.obstacle-seconds", 20))) * 20;
        tiers = loadTiers();
        level = 1;
        checkpoint = 1;
        won = false;
        ticks = 0;
        nextQueuedGiftTick = 0;
        buildingIndex = 0;
        notice = "";
        noticeUntil = 0;
        // createLayout reads world, anchor and levelCount, so it must run after those are set.
        createLayout();
        streamerId = pickStreamer();

        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            plugin.getLogger().warning("Dropper could not resolve an online streamer.");
            return;
        }
        // The streamer's state is saved before anything about them is changed, so stop() can
        // return them exactly as they were.
        returnLocation = streamer.getLocation().clone();
        returnGameMode = streamer.getGameMode();
        returnAllowFlight = streamer.getAllowFlight();
        returnFlying = streamer.isFlying();
        returnInvulnerable = streamer.isInvulnerable();
        previousKeepInventory = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        previousDifficulty = world.getDifficulty();
        // running becomes true before the listeners are registered, so the handlers act from the
        // first event.
        running = true;

        world.setGameRule(GameRule.KEEP_INVENTORY, true);
        if (previousDifficulty == Difficulty.PEACEFUL) world.setDifficulty(Difficulty.EASY);
        streamer.setGameMode(org.bukkit.GameMode.SURVIVAL);
        streamer.setFlying(false);
        streamer.setAllowFlight(false);
        streamer.setInvulnerable(false);
        // The streamer is not moved here. The tick task teleports them on the first tick that
        // stage 1 has finished building.
        pendingTeleport = true;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startTasks();
        overlayState.recordSystem("Dropper started");
        plugin.refreshOverlayState();
    }

    @Override
    public void stop() {
        // Nothing is announced unless the game was running, so calling stop() after a failed
        // start() stays silent.
        boolean wasRunning = running;
        running = false;
        // Tasks and listeners are removed first, so no tick builds or moves anything while the
        // terrain is being restored.
        cancelTask(tickTask);
        cancelTask(secondTask);
        tickTask = null;
        secondTask = null;
        HandlerList.unregisterAll(this);
        releaseJail();
        clearObstacles();
        queuedGifts.clear();
        delayedTitles.clear();
        pendingTeleport = false;

        Player streamer = getStreamerPlayer();
        // returnLocation is only set after a successful snapshot in start(), so a streamer whose
        // start failed is left where they are.
        if (streamer != null && returnLocation != null) {
            streamer.setVelocity(new Vector());
            streamer.setFallDistance(0);
            streamer.teleport(returnLocation);
            if (returnGameMode != null) streamer.setGameMode(returnGameMode);
            streamer.setAllowFlight(returnAllowFlight);
            // Flying is only turned back on if flight is allowed again, because setting flying
            // without allowFlight is not permitted.
            streamer.setFlying(returnFlying && returnAllowFlight);
            streamer.setInvulnerable(returnInvulnerable);
        }
        if (world != null) {
            // Anyone still inside a stage volume is sent to world spawn before the course is
            // removed. This needs stages, which is cleared only afterwards.
            for (Player player : world.getPlayers()) {
                if (isInCourse(player.getLocation())) {
                    player.teleport(world.getSpawnLocation());
                    player.setVelocity(new Vector());
                    player.setFallDistance(0);
                }
            }
        }
        restoreTerrain();
        if (world != null && previousKeepInventory != null) {
            world.setGameRule(GameRule.KEEP_INVENTORY, previousKeepInventory);
        }
        if (world != null && previousDifficulty != null) world.setDifficulty(previousDifficulty);
        previousKeepInventory = null;
        previousDifficulty = null;
        returnLocation = null;
        returnGameMode = null;
        courseBlocks.clear();
        stages.clear();
        // Titles are reset only when a game actually ended, so an idle stop() does not wipe other
        // modes' titles.
        if (wasRunning) {
            for (Player player : Bukkit.getOnlinePlayers()) player.resetTitle();
            overlayState.recordSystem("Dropper stopped");
            plugin.refreshOverlayState();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * The game ends only on victory or stop(). getState reports "No timer" accordingly.
     */
    @Override
    public boolean supportsTimerlessRound() {
        return true;
    }

    /**
     * Only fixes each stage's geometry; buildBudget places the blocks later. For 100 levels, stage
     * 13 lands at anchor X + 488 and Z + 424, in column 2 of row 1.
     */
    private void createLayout() {
        stages.clear();
        int floor = world.getMaxHeight() - 58;
        for (int n = 1; n <= levelCount; n++) {
            int x = anchor.centerX() + 400 + ((n - 1) % GRID_COLUMNS) * CELL_WIDTH;
            int z = anchor.centerZ() + 400 + ((n - 1) / GRID_COLUMNS) * CELL_DEPTH;
            // Every fifth level starting at 3 (3, 8, 13, and so on) is parkour, except the last
            // level.
            boolean parkour = n % 5 == 3 && n != levelCount;
            Theme theme = THEMES[(n - 1) % THEMES.length];
            List<Jump> jumps = new ArrayList<>();
            int width;
            int bottom = floor;
            // Shaft height grows from 36 toward 44 with n. Integer division gives height 36 for n
            // = 3 and 44 only at n = levelCount.
            int height = 36 + (n * 8 / levelCount);
            int platformY = bottom + height - 4;
            int finishX = -1;
            // Parkour stages are raised 24 blocks and are only 12 tall, with a walking layer 4
            // above their floor.
            if (parkour) {
                bottom += 24;
                height = 12;
                platformY = bottom + 4;
                int cursor = 3;
                // For n = 3 there are 7 jumps. The first has gap 2 and covers x 6 to 7 at z 3; the
                // second has gap 1 and covers x 9 to 10 at z 4. Each jump moves the cursor 3 or 4
                // blocks further along X.
                for (int j = 0; j < 4 + (n % 4); j++) {
                    int gap = 1 + ((n + j) % 2);
                    int start = cursor + gap + 1;
                    jumps.add(new Jump(start, start + 1, 4 + (j % 3 - 1)));
                    cursor = start + 1;
                }
                // The finish sits 3 blocks after the last jump, with a 4-block pad and wall past
                // it.
                finishX = cursor + 3;
                width = finishX + 4;
            } else {
                width = SHAFT_WIDTH;
            }
            // Pool size shrinks with difficulty. With 100 levels, stages 1 to 33 get 3x3, 34 to 80
            // get 2x2 and the rest 1x1.
            int poolSize = n <= levelCount / 3 ? 3 : n <= levelCount * 4 / 5 ? 2 : 1;
            Stage stage = new Stage(n, x, z, bottom, height, width, platformY, parkour, finishX, poolSize, theme, jumps);
            stages.add(stage);
        }
    }

    /**
     * Walks stages in order and visits each cell of a box width × 9 × (height + 1), with x
     * changing fastest, then z, then y. A 9-wide, 36-tall shaft has 2997 cells, so one 5000 budget
     * finishes it and gets 2003 cells into the next stage.
     */
    private void buildBudget() {
        int budget = BUILD_BUDGET;
        while (budget > 0 && buildingIndex < stages.size()) {
            Stage stage = stages.get(buildingIndex);
            int volume = stage.width * SHAFT_WIDTH * (stage.height + 1);
            while (budget > 0 && stage.buildCursor < volume) {
                int cell = stage.buildCursor++;
                int dx = cell % stage.width;
                int dz = (cell / stage.width) % SHAFT_WIDTH;
                int dy = cell / (stage.width * SHAFT_WIDTH);
                Material material = courseMaterial(stage, dx, dy, dz);
                Block block = world.getBlockAt(stage.x + dx, stage.bottom + dy, stage.z + dz);
                BlockKey key = BlockKey.of(block);
                // Every solid course cell is recorded, even when the world already held that
                // material, so obstacles and cages never land on it.
                if (material != Material.AIR) courseBlocks.add(key);
                // Water is written even where the block is already water, which resets it to
                // default water data. Other materials are only written when the type differs.
                if (material == Material.WATER) {
                    remember(block);
                    block.setBlockData(Material.WATER.createBlockData(), false);
                } else if (block.getType() != material) {
                    remember(block);
                    block.setType(material, false);
                }
                budget--;
            }
            // A stage is marked built only once its last cell is placed. Teleports and position
            // checks wait on this flag.
            if (stage.buildCursor == volume) {
                stage.built = true;
                buildingIndex++;
            }
        }
    }

    /**
     * Takes coordinates relative to the stage's corner, with y counted from stage.bottom, and
     * returns the block for that cell.
     */
    private Material courseMaterial(Stage stage, int x, int y, int z) {
        Theme theme = stage.theme;
        // The floor and ceiling layers are solid, with trim where (x + z) is a multiple of 5. The
        // ceiling lies above the spawn at platformY + 1, so each stage is closed on top.
        if (y == 0 || y == stage.height) return (x + z) % 5 == 0 ? theme.trim() : theme.wall();
        // The outer ring is wall, with a trim band every 6 layers and sea lanterns scattered on
        // the layers between the bands.
        if (x == 0 || x == stage.width - 1 || z == 0 || z == SHAFT_WIDTH - 1) {
            if (y % 6 == 3 && (x + z) % 3 == 1) return Material.SEA_LANTERN;
            return y % 6 == 0 ? theme.trim() : theme.wall();
        }

        int absoluteY = stage.bottom + y;
        if (stage.parkour) {
            // On parkour stages only the walking layer has blocks. It holds a start pad at x ≤ 3,
            // a finish pad from finishX - 1, and 3-wide accent jumps centred on each jump's z.
            // Everything else is air.
            if (absoluteY == stage.platformY) {
                if (x <= 3 || x >= stage.finishX - 1) return x == stage.finishX && z == 4 ? Material.GOLD_BLOCK : theme.trim();
                for (Jump jump : stage.jumps) {
                    if (x >= jump.startX() && x <= jump.endX() && Math.abs(z - jump.z()) <= 1) return theme.accent();
                }
            }
            if (absoluteY == stage.platformY + 1 && x == stage.finishX && z == 4) return Material.LIGHT_WEIGHTED_PRESSURE_PLATE;
            return Material.AIR;
        }

        // Layer 1 of a shaft is the floor the streamer must hit: water over the pool footprint and
        // trim everywhere else.
        if (y == 1) return stage.inPoolXZ(stage.x + x, stage.z + z) ? Material.WATER : theme.trim();
        // The entry ledge on the spawn layer at x ≤ 2 gives the streamer a place to stand before
        // dropping.
        if (absoluteY == stage.platformY && x <= 2) return theme.trim();
        int spacing = stage.number <= levelCount / 3 ? 8 : stage.number <= levelCount * 2 / 3 ? 7 : 6;
        // Obstacle planes begin at layer 7 and repeat every spacing layers, stopping 6 below the
        // platform. Example: stage 1 of 100, height 36 and spacing 8 gives planes at layers 7, 15
        // and 23.
        if (y < 7 || absoluteY > stage.platformY - 6 || (y - 7) % spacing != 0) return Material.AIR;
        int plane = (y - 7) / spacing;
        // Each plane has a hole of gap × gap whose place shifts with stage and plane. For stage 1,
        // plane 0, the 3x3 hole covers x 3 to 5 and z 3 to 5. The centre column (4, 4) is always
        // open as well.
        int gap = stage.number <= levelCount / 3 ? 3 : stage.number <= levelCount * 4 / 5 ? 2 : 1;
        int gapX = gap == 3 ? 3 + ((stage.number + plane) % 3 - 1) : gap == 2 ? 3 + ((stage.number + plane) % 2) : 4;
        int gapZ = gap == 3 ? 3 + ((stage.number + plane * 2) % 3 - 1) : gap == 2 ? 3 + (plane % 2) : 4;
        if ((x >= gapX && x < gapX + gap && z >= gapZ && z < gapZ + gap) || (x == 4 && z == 4)) return Material.AIR;
        // The plane's solid shape rotates between a full slab, stripes on even x, a ring at
        // distance 2 from the centre, and a cross through the centre.
        int pattern = (stage.number + plane) % 4;
        boolean obstacle = switch (pattern) {
            case 0 -> true;
            case 1 -> x % 2 == 0;
            case 2 -> Math.max(Math.abs(x - 4), Math.abs(z - 4)) == 2;
            case 3 -> x == 4 || z == 4;
            default -> throw new IllegalStateException("Unknown obstacle pattern");
        };
        // In the last third of the levels, every even plane becomes a full slab with only its hole
        // open.
        if (stage.number > levelCount * 2 / 3 && plane % 2 == 0) obstacle = true;
        return obstacle ? theme.accent() : Material.AIR;
    }

    /**
     * Only the first change to a position is saved. The tile state comes from getState(), which
     * Bukkit returns as a snapshot, so it keeps the block's contents from before the change.
     */
    private void remember(Block block) {
        BlockKey key = BlockKey.of(block);
        if (!originalBlocks.containsKey(key)) {
            originalBlocks.put(key, block.getBlockData().clone());
            if (block.getState() instanceof TileState tileState) originalStates.put(key, tileState);
        }
    }

    /**
     * Block data is written first and then any saved tile state is forced back without physics.
     * Both maps are then emptied, so the next start records fresh originals.
     */
    private void restoreTerrain() {
        if (world != null) {
            for (Map.Entry<BlockKey, BlockData> entry : originalBlocks.entrySet()) {
                entry.getKey().block(world).setBlockData(entry.getValue(), false);
                BlockState savedState = originalStates.get(entry.getKey());
                if (savedState != null) savedState.update(true, false);
            }
        }
        originalBlocks.clear();
        originalStates.clear();
    }

    /**
     * Each gift's action is chosen from its coin count. If the streamer is offline or dead, the
     * gift is announced and dropped, not queued.
     */
    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) return;
        Gift gift = new Gift(resolveAction(tiers, event.getCoins()), displayUser(event.getUsername()), event.getCoins());
        Player streamer = getStreamerPlayer();
        if (streamer == null || streamer.isDead()) {
            String message = "Dropper: " + gift.user() + " sent " + gift.coins() + " but the streamer is offline";
            plugin.getLogger().info(message);
            Bukkit.broadcastMessage(ChatColor.YELLOW + message);
            return;
        } else if (gift.action() == Action.INSTANT_RESET) {
            applyGift(gift);
        } else if (gift.action() == Action.JAIL && jailTicks > 0) {
            giftJail(gift, streamer);
        } else if (jailTicks > 0 || pendingTeleport || !queuedGifts.isEmpty()) {
            queuedGifts.addLast(gift);
            announceGift(gift.user(), jailTicks > 0 ? "(queued until jail ends)" : "(queued for the streamer)");
            streamer.playSound(streamer.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.7f, 0.7f);
        } else {
            applyGift(gift);
        }
        plugin.refreshOverlayState();
    }

    /**
     * Checks the streamer again because queued gifts may be applied long after they arrived.
     */
    private void applyGift(Gift gift) {
        Player streamer = getStreamerPlayer();
        if (streamer == null || streamer.isDead()) {
            String message = "Dropper: " + gift.user() + " sent " + gift.coins() + " but the streamer is offline";
            plugin.getLogger().info(message);
            Bukkit.broadcastMessage(ChatColor.YELLOW + message);
            return;
        }
        switch (gift.action()) {
            case PUNCH_I -> giftPunch(gift, streamer, false);
            case PUNCH_III -> giftPunch(gift, streamer, true);
            case JAIL -> giftJail(gift, streamer);
            case SENT_BACK -> giftSentBack(gift, streamer);
            case INSTANT_RESET -> giftReset(gift, streamer);
        }
    }

    /**
     * Pushes the streamer horizontally away from the walls via outward(), at 0.9 or 2.0 speed with
     * an upward boost of 0.35 or 0.6. The strong version in a shaft also places obstacles below
     * the streamer.
     */
    private void giftPunch(Gift gift, Player streamer, boolean strong) {
        Vector velocity = outward(streamer.getLocation()).multiply(strong ? 2.0 : 0.9);
        velocity.setY(strong ? 0.6 : 0.35);
        streamer.setVelocity(velocity);
        Location at = streamer.getLocation().add(0, 1, 0);
        world.spawnParticle(Particle.CRIT, at, 25, 0.4, 0.5, 0.4, 0.2);
        world.spawnParticle(Particle.SWEEP_ATTACK, at, 2, 0.2, 0.2, 0.2, 0);
        world.playSound(at, Sound.ENTITY_PLAYER_ATTACK_STRONG, 1, strong ? 0.6f : 1.0f);
        if (strong) {
            Stage stage = currentStage();
            if (stage.parkour) {
                announceGift(gift.user(), "huge punch! Obstacles land in the next shaft.");
            } else {
                int added = addObstacles(streamer, stage);
                announceGift(gift.user(), "huge punch + " + added + " obstacle blocks!");
            }
        }
        sendTitle(ChatColor.RED + (strong ? "PUNCH III" : "PUNCH I"),
                ChatColor.YELLOW + gift.user() + (strong ? " + obstacles!" : " punched you!"), 0, 30, 6);
    }

    /**
     * On parkour stages the push is mostly along ±Z with a little X jitter, which is across the
     * jump line. On a shaft's entry ledge it is +X, into the shaft. Anywhere else it points away
     * from the shaft centre at offset 4.5.
     */
    private Vector outward(Location at) {
        Stage stage = currentStage();
        if (stage.parkour) {
            return new Vector((random.nextDouble() - 0.5) * 0.6, 0, random.nextBoolean() ? 1 : -1).normalize();
        }
        if (at.getY() >= stage.platformY + 0.5 && at.getX() < stage.x + 3.2) {
            return new Vector(1, 0, (random.nextDouble() - 0.5) * 1.2).normalize();
        }
        Vector out = new Vector(at.getX() - (stage.x + 4.5), 0, at.getZ() - (stage.z + 4.5));
        // Within about 0.32 blocks of the centre, the offset is too short to give a reliable
        // direction, so a random horizontal angle is used instead.
        if (out.lengthSquared() < 0.1) {
            double angle = random.nextDouble() * Math.PI * 2;
            out = new Vector(Math.cos(angle), 0, Math.sin(angle));
        }
        return out.normalize();
    }

    /**
     * Tries up to 120 random spots to place 3 to 5 accent blocks below the streamer. With bottom
     * 100, platformY 132 and the streamer at y 110, y ranges over 104 to 107. If the streamer is
     * below bottom + 7, nothing is placed and 0 is returned.
     */
    private int addObstacles(Player streamer, Stage stage) {
        int wanted = 3 + random.nextInt(3);
        int maxY = Math.min(stage.platformY - 1, streamer.getLocation().getBlockY() - 3);
        int minY = stage.bottom + 4;
        if (maxY < minY) return 0;
        int added = 0;
        for (int attempts = 0; attempts < 120 && added < wanted; attempts++) {
            int x = stage.x + 1 + random.nextInt(SHAFT_WIDTH - 2);
            int z = stage.z + 1 + random.nextInt(SHAFT_WIDTH - 2);
            int y = minY + random.nextInt(maxY - minY + 1);
            // The centre column and the space just above the pool are kept clear, so the drop and
            // the landing are never fully blocked.
            if ((x == stage.x + 4 && z == stage.z + 4) || (stage.inPoolXZ(x, z) && y <= stage.bottom + 3)) continue;
            Block block = world.getBlockAt(x, y, z);
            BlockKey key = BlockKey.of(block);
            // Only plain air is filled. Course, cage and existing obstacle positions are skipped,
            // so each position has a single owner when it is restored.
            if (!block.getType().isAir() || courseBlocks.contains(key) || jailBlocks.containsKey(key) || obstacles.containsKey(key)) continue;
            // The previous data is cloned before the block changes; clearObstacles and the expiry
            // loop write this value back.
            BlockData previous = block.getBlockData().clone();
            remember(block);
            block.setType(stage.theme.accent(), false);
            obstacles.put(key, new TemporaryBlock(previous, ticks + obstacleDurationTicks));
            world.spawnParticle(Particle.CRIT, block.getLocation().add(0.5, 0.5, 0.5), 8, 0.3, 0.3, 0.3, 0);
            added++;
        }
        return added;
    }

    /**
     * A second jail adds time up to the cap: 50 ticks left plus a 100-tick sentence gives 150. A
     * first jail centres the streamer on their block in X and Z, keeps their height, and builds
     * the cage before teleporting them in.
     */
    private void giftJail(Gift gift, Player streamer) {
        if (jailTicks > 0) {
            jailTicks = Math.min(MAX_JAIL_TICKS, jailTicks + jailDurationTicks);
        } else {
            jailTicks = jailDurationTicks;
            Location at = streamer.getLocation();
            jailCenter = at.clone();
            jailCenter.setX(at.getBlockX() + 0.5);
            jailCenter.setZ(at.getBlockZ() + 0.5);
            buildJailCage(jailCenter);
            streamer.teleport(jailCenter);
        }
        streamer.setVelocity(new Vector());
        Location at = streamer.getLocation().add(0, 1, 0);
        world.spawnParticle(Particle.SMOKE, at, 30, 0.6, 0.8, 0.6, 0.02);
        world.playSound(at, Sound.BLOCK_IRON_DOOR_CLOSE, 1, 0.7f);
        world.playSound(at, Sound.BLOCK_ANVIL_LAND, 0.6f, 1.6f);
        sendTitle(ChatColor.GRAY + "JAILED", ChatColor.RED + gift.user() + " jailed you! " + jailSeconds() + "s", 0, 30, 6);
        announceGift(gift.user(), "jailed you! " + jailSeconds() + "s (gifts queue until it ends)");
    }

    /**
     * Builds a 3x3 cage five layers tall, from one below the streamer's feet to three above. The
     * layer under their feet and the top layer are glass, and the sides are iron bars.
     */
    private void buildJailCage(Location center) {
        Stage stage = currentStage();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 3; dy++) {
                    // Leave the column the streamer stands in open.
                    if (dx == 0 && dz == 0 && dy >= 0 && dy <= 2) continue;
                    int y = center.getBlockY() + dy;
                    if (y < world.getMinHeight() || y >= world.getMaxHeight()) continue;
                    Block block = world.getBlockAt(center.getBlockX() + dx, y, center.getBlockZ() + dz);
                    BlockKey key = BlockKey.of(block);
                    // Only air inside the current stage is used, and course and obstacle blocks
                    // are skipped. Those positions are therefore absent from jailBlocks and are
                    // not touched on release.
                    if (!stage.contains(block.getLocation()) || !block.getType().isAir() || courseBlocks.contains(key)
                            || obstacles.containsKey(key)) continue;
                    // The cage's previous block is saved here and also through remember(), so
                    // restoreTerrain still covers it if release never runs.
                    jailBlocks.put(key, block.getBlockData().clone());
                    remember(block);
                    block.setType(dy == -1 || dy == 3 ? Material.GLASS : Material.IRON_BARS, false);
                }
            }
        }
    }

    /**
     * Writes back only the cage blocks. The entries in originalBlocks stay until restoreTerrain.
     */
    private void releaseJail() {
        jailTicks = 0;
        jailCenter = null;
        if (world != null) {
            for (Map.Entry<BlockKey, BlockData> entry : jailBlocks.entrySet()) {
                entry.getKey().block(world).setBlockData(entry.getValue(), false);
            }
        }
        jailBlocks.clear();
    }

    /**
     * With a checkpoint every 10 levels: level 25 with checkpoint 21 goes back to 21; level 21
     * with checkpoint 21 goes to 11 and makes 11 the checkpoint. On levels up to checkpointEvery,
     * or after victory, the streamer is launched instead.
     */
    private void giftSentBack(Gift gift, Player streamer) {
        if (!won && level > checkpointEvery) {
            int target = level > checkpoint ? checkpoint : Math.max(1, checkpoint - checkpointEvery);
            changeLevel(target);
            checkpoint = target;
            sendTitle(ChatColor.RED + "SENT BACK!", ChatColor.YELLOW + gift.user() + ": back to level " + target, 0, 40, 8);
            world.playSound(streamer.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1, 0.6f);
            world.spawnParticle(Particle.CLOUD, streamer.getLocation().add(0, 1, 0), 30, 0.6, 0.5, 0.6, 0.1);
        } else {
            Vector launch = outward(streamer.getLocation()).multiply(1.8).setY(1.5);
            streamer.setVelocity(launch);
            Location at = streamer.getLocation().add(0, 0.5, 0);
            world.spawnParticle(Particle.EXPLOSION, at, 3, 0.4, 0.4, 0.4, 0);
            world.playSound(at, Sound.ENTITY_GENERIC_EXPLODE, 1, 0.8f);
            sendTitle(ChatColor.GOLD + "LAUNCHED!", ChatColor.YELLOW + gift.user() + " launched you!", 0, 35, 8);
        }
    }

    /**
     * Clears jail, obstacles, the queue, pending titles and the checkpoint before moving the
     * streamer to level 1.
     */
    private void giftReset(Gift gift, Player streamer) {
        releaseJail();
        clearObstacles();
        queuedGifts.clear();
        delayedTitles.clear();
        noticeUntil = 0;
        won = false;
        checkpoint = 1;
        changeLevel(1);
        String subtitle = ChatColor.YELLOW + gift.user() + ": back to level 1, no save!";
        // Gifts of 999 coins or more show their title 50 ticks later, through the tick loop,
        // instead of at once.
        if (gift.coins() >= 999) {
            delayedTitles.addLast(new DelayedTitle(ticks + 50, ChatColor.DARK_RED + "INSTANT RESET", subtitle));
        } else {
            sendTitle(ChatColor.DARK_RED + "INSTANT RESET", subtitle, 0, 40, 10);
        }
        announceGift(gift.user(), "INSTANT RESET: back to level 1, no save!");
        world.playSound(streamer.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1, 0.5f);
        world.spawnParticle(Particle.EXPLOSION, streamer.getLocation().add(0, 1, 0), 5, 0.6, 0.8, 0.6, 0);
        overlayState.recordSystem("Dropper reset to level 1");
    }

    private void clearObstacles() {
        if (world != null) {
            for (Map.Entry<BlockKey, TemporaryBlock> entry : obstacles.entrySet()) {
                entry.getKey().block(world).setBlockData(entry.getValue().previous(), false);
            }
        }
        obstacles.clear();
    }

    /**
     * The tick task runs every tick starting after 1 tick. The second task runs every 20 ticks.
     * Each cancels itself once running is false, in case stop() did not cancel it.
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
                Player streamer = getStreamerPlayer();
                if (streamer != null && !streamer.isDead()) {
                    // Hunger is kept full once a second for the whole game.
                    streamer.setFoodLevel(20);
                    streamer.setSaturation(20);
                }
                // Obstacles expire here, not in the per-tick task, so an obstacle can outlast its
                // expiry by up to 20 ticks.
                Iterator<Map.Entry<BlockKey, TemporaryBlock>> iterator = obstacles.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<BlockKey, TemporaryBlock> entry = iterator.next();
                    if (ticks >= entry.getValue().expiresAt()) {
                        entry.getKey().block(world).setBlockData(entry.getValue().previous(), false);
                        iterator.remove();
                    }
                }
                plugin.refreshOverlayState();
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * The order matters: build first so a pending teleport can happen this tick, then run jail,
     * then at most one queued gift, then the position check, titles and HUD.
     */
    private void tick() {
        ticks++;
        buildBudget();
        Player streamer = getStreamerPlayer();
        if (pendingTeleport && streamer != null && !streamer.isDead()) {
            if (currentStage().built) teleportToTop(streamer);
            else streamer.setVelocity(new Vector());
        }
        if (jailTicks > 0) {
            jailTicks--;
            if (jailTicks == 0) {
                releaseJail();
                // The first queued gift waits 4 ticks after release, so it does not land on the
                // same tick the cage disappears.
                nextQueuedGiftTick = ticks + 4;
            } else if (streamer != null && !streamer.isDead() && jailCenter != null) {
                Location at = streamer.getLocation();
                // The streamer is pulled back if they leave the world or move more than 0.1 blocks
                // (distance squared 0.01) from the jail centre. Their head rotation is kept.
                if (!at.getWorld().equals(jailCenter.getWorld()) || at.distanceSquared(jailCenter) > 0.01) {
                    Location held = jailCenter.clone();
                    held.setYaw(at.getYaw());
                    held.setPitch(at.getPitch());
                    streamer.teleport(held);
                }
                streamer.setVelocity(new Vector());
            }
        }
        if (jailTicks == 0 && !pendingTeleport && !queuedGifts.isEmpty() && ticks >= nextQueuedGiftTick
                && streamer != null && !streamer.isDead()) {
            Gift gift = queuedGifts.removeFirst();
            nextQueuedGiftTick = ticks + 4;
            applyGift(gift);
        }
        if (streamer != null && !streamer.isDead() && !pendingTeleport && jailTicks == 0) checkPosition(streamer, streamer.getLocation());
        while (!delayedTitles.isEmpty() && delayedTitles.peekFirst().atTick() <= ticks) {
            DelayedTitle title = delayedTitles.removeFirst();
            sendTitle(title.title(), title.subtitle(), 0, 40, 10);
        }
        // The HUD is refreshed in the action bar every 4 ticks.
        if (ticks % 4 == 0 && streamer != null) streamer.sendActionBar(hudLabel());
    }

    /**
     * A hit is a shaft pool touched by the feet or eyes, or the parkour finish; it clears the
     * level. After victory it only returns the streamer to the top of the last stage.
     */
    private void checkPosition(Player streamer, Location at) {
        if (pendingTeleport || jailTicks > 0 || at == null || at.getWorld() == null) return;
        Stage stage = currentStage();
        if (!stage.built) return;
        boolean inWorld = at.getWorld().equals(world);
        if (inWorld && (isInPool(stage, at) || (!stage.parkour && isInPool(stage, streamer.getEyeLocation())) || (stage.parkour && stage.isFinish(at)))) {
            if (won) teleportToTop(streamer);
            else clearLevel(streamer);
            return;
        }
        // A miss is leaving the world or the stage footprint, falling below the floor, or standing
        // on a solid block lower than platformY - 1. Standing on the entry ledge or a jump, at
        // platformY + 1, does not count; landing on an obstacle plane does.
        boolean missed = !inWorld
                || !stage.containsHorizontal(at)
                || at.getY() < stage.bottom
                || (streamer.isOnGround() && at.getY() < stage.platformY - 1 && at.clone().subtract(0, 0.05, 0).getBlock().getType().isSolid());
        if (missed) failLevel(streamer);
    }

    /**
     * Counts only a shaft whose pool layer at bottom + 1 holds water at that spot.
     */
    private boolean isInPool(Stage stage, Location at) {
        return !stage.parkour && at.getWorld() != null && at.getWorld().equals(world)
                && stage.inPoolXZ(at.getBlockX(), at.getBlockZ()) && at.getBlockY() == stage.bottom + 1
                && at.getBlock().getType() == Material.WATER;
    }

    private void clearLevel(Player streamer) {
        int cleared = level;
        clearObstacles();
        world.spawnParticle(Particle.HAPPY_VILLAGER, streamer.getLocation().add(0, 1, 0), 20, 0.5, 0.5, 0.5, 0);
        world.playSound(streamer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.8f, 1.4f);
        // Clearing the final level wins instead of advancing.
        if (cleared >= levelCount) {
            winRound(streamer);
            return;
        }
        changeLevel(cleared + 1);
        // Checkpoints fall on levels 1, 1 + every, 1 + 2×every, and so on. With every = 10,
        // clearing level 10 moves to level 11 and makes 11 the checkpoint.
        if ((level - 1) % checkpointEvery == 0) {
            checkpoint = level;
            sendTitle(ChatColor.GOLD + "CHECKPOINT!", ChatColor.YELLOW + "Level " + level, 0, 35, 8);
            world.playSound(streamer.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.9f, 1.2f);
            overlayState.recordSystem("Dropper checkpoint: level " + level);
        } else {
            sendTitle(ChatColor.GREEN + "LEVEL " + cleared + " CLEARED", "", 0, 18, 4);
        }
        plugin.refreshOverlayState();
    }

    /**
     * The target is clamped to 1..levelCount. If the new stage is not built yet, pendingTeleport
     * stays true and the tick loop teleports later.
     */
    private void changeLevel(int target) {
        releaseJail();
        clearObstacles();
        level = Math.max(1, Math.min(levelCount, target));
        pendingTeleport = true;
        Player streamer = getStreamerPlayer();
        if (streamer != null && !streamer.isDead() && currentStage().built) teleportToTop(streamer);
    }

    /**
     * If the stage is still building, this keeps pendingTeleport set and returns. Otherwise it
     * places the streamer at the spawn and clears their velocity, fall distance and the pending
     * flag.
     */
    private void teleportToTop(Player streamer) {
        Stage stage = currentStage();
        if (!stage.built) {
            pendingTeleport = true;
            return;
        }
        streamer.teleport(stage.spawn(world));
        streamer.setVelocity(new Vector());
        streamer.setFallDistance(0);
        pendingTeleport = false;
    }

    private void failLevel(Player streamer) {
        teleportToTop(streamer);
        notice = "Missed! Try again";
        // The notice lasts 40 ticks, two seconds.
        noticeUntil = ticks + 40;
        streamer.sendActionBar(hudLabel());
        streamer.playSound(streamer.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.7f, 1.1f);
    }

    /**
     * After victory the streamer stays on the last stage. Later clears only send them back to its
     * top, through the won branch in checkPosition.
     */
    private void winRound(Player streamer) {
        won = true;
        releaseJail();
        teleportToTop(streamer);
        Location at = streamer.getLocation().add(0, 1, 0);
        world.spawnParticle(Particle.END_ROD, at, 100, 2.0, 1.5, 2.0, 0.15);
        world.spawnParticle(Particle.HAPPY_VILLAGER, at, 60, 1.5, 1.0, 1.5, 0.1);
        sendTitle(ChatColor.GREEN + "Victory!", ChatColor.YELLOW + "Dropper: " + levelCount + " levels cleared", 5, outcomeTitleStayTicks("Victory!", 35), 10);
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1, 1.2f);
        }
        Bukkit.broadcastMessage(ChatColor.GREEN + "[Dropper] Victory! All " + levelCount + " levels cleared!");
        overlayState.recordSystem("Dropper won: all " + levelCount + " levels cleared");
        plugin.refreshOverlayState();
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // While jailed, every move is redirected to the jail centre, keeping only the new head
        // rotation.
        if (!running || !isStreamer(event.getPlayer()) || event.getTo() == null) return;
        if (jailTicks > 0 && jailCenter != null) {
            Location held = jailCenter.clone();
            held.setYaw(event.getTo().getYaw());
            held.setPitch(event.getTo().getPitch());
            event.setTo(held);
            event.getPlayer().setVelocity(new Vector());
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!running || !(event.getEntity() instanceof Player player) || !isStreamer(player)) return;
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            Stage stage = currentStage();
            if (isInPool(stage, player.getLocation()) || isInPool(stage, player.getEyeLocation())) event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Inventory survives because start() turned on keepInventory. The notice lasts 80 ticks,
        // and the tick loop re-teleports the streamer once they are alive.
        if (!running || !isStreamer(event.getEntity())) return;
        releaseJail();
        pendingTeleport = true;
        notice = "Missed! Try again";
        noticeUntil = ticks + 80;
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (!running || !isStreamer(event.getPlayer())) return;
        Stage stage = currentStage();
        // The streamer respawns at the current stage's spawn if it is built, or else at their
        // starting location until building catches up.
        event.setRespawnLocation(stage.built ? stage.spawn(world) : returnLocation.clone());
        pendingTeleport = true;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Jail ends on quit, and pendingTeleport puts the streamer back on their stage when they
        // return.
        if (!running || !isStreamer(event.getPlayer())) return;
        releaseJail();
        pendingTeleport = true;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (running && isStreamer(event.getPlayer())) pendingTeleport = true;
    }

    /**
     * Breaking or placing blocks anywhere inside a stage volume is refused while running.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!running || !isInCourse(event.getBlock().getLocation())) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(ChatColor.RED + "The course cannot be broken during Dropper.");
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!running || !isInCourse(event.getBlockPlaced().getLocation())) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(ChatColor.RED + "Blocks cannot be placed during Dropper.");
    }

    /**
     * Flow is cancelled when either end is inside the course. This stops pool water from spreading
     * and outside liquids from flowing in.
     */
    @EventHandler(ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        if (!running) return;
        if (isInCourse(event.getBlock().getLocation()) || isInCourse(event.getToBlock().getLocation())) {
            event.setCancelled(true);
        }
    }

    /**
     * Explosions keep their other effects but drop any block inside a stage from their list.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!running) return;
        event.blockList().removeIf(block -> isInCourse(block.getLocation()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (!running) return;
        event.blockList().removeIf(block -> isInCourse(block.getLocation()));
    }

    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("level", level);
        state.put("levelTarget", levelCount);
        state.put("levelLabel", levelLabel());
        state.put("checkpoint", checkpoint);
        state.put("jailSeconds", jailSeconds());
        state.put("queued", queuedGifts.size());
        // When no layout exists, the theme is reported as "Pink" and the level type as "shaft".
        Stage stage = stages.isEmpty() ? null : currentStage();
        state.put("levelType", stage != null && stage.parkour ? "parkour" : "shaft");
        state.put("theme", stage == null ? "Pink" : stage.theme.name());
        state.put("building", pendingTeleport && stage != null && !stage.built);
        // The notice is reported only until its expiry tick, otherwise as an empty string.
        state.put("notice", ticks < noticeUntil ? notice : "");
        state.put("won", won);
        state.put("status", won ? "win" : "running");
        state.put("timer", "No timer");
        state.put("timerMode", "off");
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    private String levelLabel() {
        return "LEVEL " + level + " / " + levelCount;
    }

    /**
     * Rounds up to whole seconds: 21 ticks shows 2, 20 shows 1 and 0 shows 0.
     */
    private int jailSeconds() {
        return (jailTicks + 19) / 20;
    }

    private String hudLabel() {
        String label = ChatColor.GOLD + levelLabel() + ChatColor.GRAY + " | Checkpoint " + checkpoint;
        if (pendingTeleport && !currentStage().built) label += " | Building level...";
        if (jailTicks > 0) label += " | Jailed " + jailSeconds() + "s - queued: " + queuedGifts.size();
        else if (!queuedGifts.isEmpty()) label += " | queued: " + queuedGifts.size();
        if (ticks < noticeUntil) label += " | " + notice;
        return label;
    }

    /**
     * Assumes a layout exists and that level is within 1..levelCount.
     */
    private Stage currentStage() {
        return stages.get(level - 1);
    }

    /**
     * Checks every stage's box in turn. Positions in other worlds are never inside the course.
     */
    private boolean isInCourse(Location at) {
        if (world == null || at.getWorld() == null || !world.equals(at.getWorld())) return false;
        for (Stage stage : stages) {
            if (stage.contains(at)) return true;
        }
        return false;
    }

    /**
     * Config keys are coin thresholds and values are action names. Entries that are not numbers,
     * are negative or have an unknown action are logged and skipped. If no entry is valid, the
     * defaults are used.
     */
    private TreeMap<Integer, Action> loadTiers() {
        TreeMap<Integer, Action> loaded = new TreeMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("game.dropper.tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Action action = Action.fromKey(section.getString(key));
                try {
                    int coins = Integer.parseInt(key.trim());
                    if (action == null || coins < 0) {
                        plugin.getLogger().warning("Dropper ignoring tier '" + key + "': unknown action.");
                    } else {
                        loaded.put(coins, action);
                    }
                } catch (NumberFormatException ex) {
                    plugin.getLogger().warning("Dropper ignoring tier '" + key + "': not a coin value.");
                }
            }
        }
        return loaded.isEmpty() ? defaultTiers() : loaded;
    }

    private void announceGift(String user, String message) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[Dropper] " + ChatColor.AQUA + user + ChatColor.WHITE + " " + message);
    }

    private String displayUser(String username) {
        return username == null || username.isBlank() ? "A viewer" : username;
    }

    private void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        for (Player player : Bukkit.getOnlinePlayers()) player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    private void cancelTask(BukkitTask task) {
        if (task != null) task.cancel();
    }

    private Player getStreamerPlayer() {
        if (streamerId == null) return null;
        Player player = Bukkit.getPlayer(streamerId);
        return player != null && player.isOnline() ? player : null;
    }

    private boolean isStreamer(Player player) {
        return player != null && streamerId != null && streamerId.equals(player.getUniqueId());
    }

    /**
     * Picks the online player in the arena world nearest to the point just above the anchor floor.
     * If none is in that world, the first online player is used. Returns null when nobody is
     * online.
     */
    private UUID pickStreamer() {
        if (Bukkit.getOnlinePlayers().isEmpty()) return null;
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        Location at = new Location(world, anchor.centerX() + 0.5, anchor.floorY() + 1, anchor.centerZ() + 0.5);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getWorld().equals(world)) continue;
            double dist = player.getLocation().distanceSquared(at);
            if (best == null || dist < bestDist) {
                best = player;
                bestDist = dist;
            }
        }
        if (best == null) best = Bukkit.getOnlinePlayers().iterator().next();
        return best.getUniqueId();
    }

    /**
     * The world is setup.arena.world, then setup.spawn.world, then the first loaded world. The
     * centre falls back from the arena keys to the spawn keys to the world spawn. The floor is one
     * below setup.spawn.y when floor-y is absent, so spawn.y 70 gives 69.
     */
    private ArenaAnchor resolveAnchor() {
        String worldName = plugin.getConfig().getString("setup.arena.world", "");
        if (worldName.isBlank()) worldName = plugin.getConfig().getString("setup.spawn.world", "");
        World anchorWorld = worldName.isBlank() ? null : Bukkit.getWorld(worldName);
        if (anchorWorld == null && !Bukkit.getWorlds().isEmpty()) anchorWorld = Bukkit.getWorlds().getFirst();
        if (anchorWorld == null) return null;
        int defaultX = anchorWorld.getSpawnLocation().getBlockX();
        int defaultZ = anchorWorld.getSpawnLocation().getBlockZ();
        int defaultFloor = anchorWorld.getSpawnLocation().getBlockY() - 1;
        int x = plugin.getConfig().getInt("setup.arena.center.x", plugin.getConfig().getInt("setup.spawn.x", defaultX));
        int z = plugin.getConfig().getInt("setup.arena.center.z", plugin.getConfig().getInt("setup.spawn.z", defaultZ));
        int floor = plugin.getConfig().getInt("setup.arena.floor-y", plugin.getConfig().getInt("setup.spawn.y", defaultFloor + 1) - 1);
        return new ArenaAnchor(anchorWorld, x, z, floor);
    }

    enum Action {
        PUNCH_I("punch-i"),
        PUNCH_III("punch-iii"),
        JAIL("jail"),
        SENT_BACK("sent-back"),
        INSTANT_RESET("instant-reset");

        private final String key;

        Action(String key) {
            this.key = key;
        }

        /**
         * Ignores case, surrounding spaces, underscores and inner spaces, so "PUNCH_III" and
         * "punch iii" both give PUNCH_III. Unknown names give null.
         */
        static Action fromKey(String raw) {
            if (raw == null) return null;
            String normalized = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
            for (Action action : values()) {
                if (action.key.equals(normalized)) return action;
            }
            return null;
        }
    }

    /**
     * With these tiers, 1 to 4 coins punch, 5 to 98 punch harder, 99 to 498 jail, 499 to 998 send
     * back, and 999 or more reset.
     */
    static TreeMap<Integer, Action> defaultTiers() {
        TreeMap<Integer, Action> tiers = new TreeMap<>();
        tiers.put(1, Action.PUNCH_I);
        tiers.put(5, Action.PUNCH_III);
        tiers.put(99, Action.JAIL);
        tiers.put(499, Action.SENT_BACK);
        tiers.put(999, Action.INSTANT_RESET);
        return tiers;
    }

    /**
     * Negative coins count as 0. Below the lowest threshold, the lowest tier's action applies.
     * With the defaults, 0 coins gives PUNCH_I and 250 gives JAIL.
     */
    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        if (tiers == null || tiers.isEmpty()) tiers = defaultTiers();
        Map.Entry<Integer, Action> entry = tiers.floorEntry(Math.max(0, coins));
        if (entry == null) entry = tiers.firstEntry();
        return entry.getValue() == null ? Action.PUNCH_I : entry.getValue();
    }

    private record Theme(String name, Material wall, Material trim, Material accent) {}
    private record Jump(int startX, int endX, int z) {}
    /**
     * Holds coordinates only, with no world, so every map keyed by it refers to the single game
     * world.
     */
    private record BlockKey(int x, int y, int z) {
        static BlockKey of(Block block) {
            return new BlockKey(block.getX(), block.getY(), block.getZ());
        }

        Block block(World world) {
            return world.getBlockAt(x, y, z);
        }
    }

    private record TemporaryBlock(BlockData previous, long expiresAt) {}
    private record Gift(Action action, String user, int coins) {}
    private record DelayedTitle(long atTick, String title, String subtitle) {}
    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY) {}

    /**
     * Holds a stage's fixed geometry plus its build progress. buildCursor is the next cell to
     * place, and built turns true once every cell is placed.
     */
    private static final class Stage {
        final int number, x, z, bottom, height, width, platformY, finishX, poolSize;
        final boolean parkour;
        final Theme theme;
        final List<Jump> jumps;
        int buildCursor;
        boolean built;

        Stage(int number, int x, int z, int bottom, int height, int width, int platformY, boolean parkour,
              int finishX, int poolSize, Theme theme, List<Jump> jumps) {
            this.number = number;
            this.x = x;
            this.z = z;
            this.bottom = bottom;
            this.height = height;
            this.width = width;
            this.platformY = platformY;
            this.parkour = parkour;
            this.finishX = finishX;
            this.poolSize = poolSize;
            this.built = false;
            this.theme = theme;
            this.jumps = jumps;
        }

        /**
         * Puts the streamer on the entry ledge or start pad, on the middle row, facing +X and
         * looking slightly down.
         */
        Location spawn(World world) {
            return new Location(world, x + 1.5, platformY + 1.0, z + 4.5, -90f, 18f);
        }

        boolean containsHorizontal(Location at) {
            return at.getX() >= x && at.getX() < x + width
                    && at.getZ() >= z && at.getZ() < z + SHAFT_WIDTH;
        }

        /**
         * The vertical range matches the built box, from bottom through bottom + height inclusive.
         */
        boolean contains(Location at) {
            return containsHorizontal(at) && at.getY() >= bottom && at.getY() < bottom + height + 1;
        }

        /**
         * A 3x3 pool covers offsets 3 to 5, a 2x2 pool 4 to 5 and a 1x1 pool only 4. Each one
         * includes the centre column that every obstacle plane leaves open.
         */
        boolean inPoolXZ(int px, int pz) {
            int start = poolSize == 3 ? 3 : 4;
            return px >= x + start && px < x + start + poolSize && pz >= z + start && pz < z + start + poolSize;
        }

        /**
         * This is the pressure plate above the gold block. The feet must be within a quarter block
         * above platformY + 1.
         */
        boolean isFinish(Location at) {
            return at.getBlockX() == x + finishX && at.getBlockZ() == z + 4
                    && at.getY() >= platformY + 1 && at.getY() < platformY + 1.25;
        }
    }
}
