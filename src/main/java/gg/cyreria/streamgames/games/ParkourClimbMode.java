/*
 * Runs a parkour climb minigame for one online climber. start() reads the arena anchor and
 * settings from config, then builds 53 stages of blocks above the local terrain, recording each
 * replaced block so stop() can put it back. It then picks the climber, registers this class as a
 * listener and starts a per-tick task and a per-second task. Viewer gifts reach handleEvent, which
 * maps the coin amount to an Action that helps or hinders the climber. tick() counts down the
 * shield, jail and sent-back timers and checks the climber's position against stages.get(level) to
 * advance or drop a level; reaching the top starts a victory lap and a delayed stop. stop() must
 * follow start() to cancel the tasks, unregister the listeners and restore the terrain.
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
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class ParkourClimbMode extends GameMode implements Listener {
    public static final String MODE_ID = "parkourclimb";

    /**
     * Number of stages built and the level that wins the round; it also sets the row count
     * (ceil(53 / 9) = 6) and how far below the world's height limit the course must start.
     */
    static final int LEVEL_COUNT = 53;
    /**
     * Levels 10, 20, 30 and so on are checkpoints: they get a checkpoint title on arrival, and a
     * sent-back gift drops the climber to the previous multiple of this value.
     */
    static final int CHECKPOINT_EVERY = 10;

    /**
     * Both defaults are in seconds: 1800 is a 30-minute round, and 10 is how long the climber
     * stays at the summit after winning before the mode stops.
     */
    private static final int DEFAULT_ROUND_SECONDS = 1800;
    private static final int DEFAULT_VICTORY_LAP_SECONDS = 10;

    /**
     * Layout: stages sit in rows of 9 lanes spaced 7 blocks apart along Z, so a row spans 8 * 7 =
     * 56 blocks, and rows are 50 blocks apart along X starting 8 blocks past the anchor.
     */
    private static final int LANES_PER_ROW = 9;
    private static final int LANE_SPACING = 7;
    private static final int ROW_SPACING = 50;
    private static final int COURSE_OFFSET_X = 8;
    /**
     * The course base sits at least 12 blocks above the highest sampled terrain, and the climber
     * counts as fallen 3 blocks below a stage's lowest jump block.
     */
    private static final int MIN_GROUND_CLEARANCE = 12;
    private static final int FALL_MARGIN = 3;

    /**
     * Durations are in server ticks (20 per second): each shield gift adds 100 ticks (5 s) and
     * each jail lasts 60 ticks (3 s); slow-fall is in seconds and punch damage is 2.0 health.
     */
    private static final int PUNCH_TICKS_SHIELD = 100;
    private static final int JAIL_TICKS = 60;
    private static final int SLOW_FALL_SECONDS = 3;
    private static final double PUNCH_DAMAGE = 2.0;

    /**
     * Jump block colour per row, picked by row index modulo 6; with 6 rows every row gets its own
     * colour.
     */
    private static final Material[] ROW_MATERIALS = {
            Material.LIME_CONCRETE, Material.YELLOW_CONCRETE, Material.ORANGE_CONCRETE,
            Material.RED_CONCRETE, Material.MAGENTA_CONCRETE, Material.PURPLE_CONCRETE
    };

    /**
     * Gift outcomes; each key is the spelling accepted as a tier value in config.
     */
    enum Action {
        PUNCH("punch"),
        SHIELD("shield"),
        SLOW_FALL("slow-fall"),
        JAIL("jail"),
        LEVEL_UP("level-up"),
        SENT_BACK("sent-back");

        private final String key;

        Action(String key) {
            this.key = key;
        }

        String key() {
            return key;
        }

        /**
         * Normalizes case, spaces and underscores before matching, so " Slow_Fall" and "slow fall"
         * both give SLOW_FALL; null or an unknown key gives null, which loadTiers rejects.
         */
        static Action fromKey(String raw) {
            if (raw == null) {
                return null;
            }
            String normalized = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
            for (Action action : values()) {
                if (action.key.equals(normalized)) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * Coin thresholds read as lower bounds: with these, 1 to 4 coins punch, 5 to 29 shield, 30 to
     * 98 slow-fall, 99 to 498 jail, 499 to 998 level-up, and 999 or more send back.
     */
    static TreeMap<Integer, Action> defaultTiers() {
        TreeMap<Integer, Action> tiers = new TreeMap<>();
        tiers.put(1, Action.PUNCH);
        tiers.put(5, Action.SHIELD);
        tiers.put(30, Action.SLOW_FALL);
        tiers.put(99, Action.JAIL);
        tiers.put(499, Action.LEVEL_UP);
        tiers.put(999, Action.SENT_BACK);
        return tiers;
    }

    /**
     * floorEntry picks the highest threshold not above the coins, so 120 coins gives the 99 entry,
     * JAIL. Amounts below the lowest threshold, including 0 or negative ones clamped to 0, fall
     * back to the first tier (PUNCH with the defaults), and a null action also becomes PUNCH.
     */
    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        if (tiers == null || tiers.isEmpty()) {
            tiers = defaultTiers();
        }
        Map.Entry<Integer, Action> entry = tiers.floorEntry(Math.max(0, coins));
        if (entry == null) {
            entry = tiers.firstEntry();
        }
        return entry.getValue() == null ? Action.PUNCH : entry.getValue();
    }

    /**
     * World and block coordinates that resolveAnchor produces and start() copies into fields.
     */
    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY) {
    }

    /**
     * Value key for a block position; record equality lets it key originalBlocks and the course
     * and jail sets.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
        static BlockKey of(Block block) {
            return new BlockKey(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
        }
    }

    /**
     * One generated stage: spawn is above its start pad, endSpot above the gold block, plate and
     * plateBase are the pressure plate and the block under it, minY is its lowest jump, laneZ is
     * its lane centre, and startX and endX bound its X range for fall detection.
     */
    private record Stage(
            int index,
            Location spawn,
            Location endSpot,
            BlockKey plate,
            BlockKey plateBase,
            int minY,
            int laneZ,
            int startX,
            int endX
    ) {
        /**
         * Compares coordinates only; checkPosition has already confirmed the world before calling
         * this.
         */
        boolean isPlate(Block block) {
            return block.getX() == plate.x()
                    && block.getY() == plate.y()
                    && block.getZ() == plate.z();
        }

        boolean isPlateBase(Block block) {
            return block.getX() == plateBase.x()
                    && block.getY() == plateBase.y()
                    && block.getZ() == plateBase.z();
        }
    }

    /**
     * Per-name running totals for the overlay: add clamps negative coin values to 0 but still
     * counts the gift.
     */
    private static final class GiftTally {
        private final String username;
        private int coins;
        private int gifts;

        private GiftTally(String username) {
            this.username = username;
        }

        private void add(int coins) {
            this.coins += Math.max(0, coins);
            this.gifts++;
        }
    }

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();
    /**
     * Block data each changed position held before the first change, for course and jail blocks
     * alike; it is written only on first touch, so placing over a block twice keeps the true
     * original. originalStates holds tile-entity states for the same keys.
     */
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
    /**
     * courseBlocks lets the jail builder avoid overwriting the course; jailBlocks lists the cage
     * bars currently standing.
     */
    private final Set<BlockKey> courseBlocks = new HashSet<>();
    private final Set<BlockKey> jailBlocks = new HashSet<>();
    /**
     * Fireworks spawned by this mode, removed by UUID in stop().
     */
    private final Set<UUID> spawnedEntities = new HashSet<>();
    /**
     * Indexed by level: stages.get(level) is the stage the climber is currently on, and level ==
     * stages.size() means the round is won.
     */
    private final List<Stage> stages = new ArrayList<>();
    /**
     * Both maps are keyed by display name, so every anonymous viewer shares the "A viewer" tally.
     */
    private final Map<String, GiftTally> helperTallies = new HashMap<>();
    private final Map<String, GiftTally> saboteurTallies = new HashMap<>();

    /**
     * Replaced from config by loadTiers() on each start().
     */
    private TreeMap<Integer, Action> tiers = defaultTiers();
    private boolean running;
    /**
     * Stays null while the round is undecided, then becomes "win" or "fail"; winRound and
     * loseRound return early once it is set, and stop() skips its own "stopped" message when it is
     * set.
     */
    private String completedState;
    /**
     * After a win the climber stays at the summit, the timer stops counting, and only falling
     * below the summit is checked.
     */
    private boolean victoryLap;

    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;
    /**
     * Y of stage 0's start pad; stage i starts at baseY + i.
     */
    private int baseY;
    /**
     * Course bounding box used by isInCourseBounds for block protection, player evacuation and
     * arena mob removal.
     */
    private int minCourseX;
    private int maxCourseX;
    private int minCourseZ;
    private int maxCourseZ;
    private int minCourseY;
    private int maxCourseY;

    /**
     * Current stage index from 0 to LEVEL_COUNT; LEVEL_COUNT means the round was won.
     */
    private int level;
    /**
     * Level-up gifts received after reaching the top; shown as "+n" after the level.
     */
    private long bonusLevels;
    private int roundSeconds;
    private int remainingSeconds;
    private int victoryLapSeconds;

    /**
     * Counts down one per tick in tick(); above zero, punches and jails are blocked.
     */
    private int shieldTicks;
    private int jailTicks;
    private Location jailCenter;
    /**
     * Delay before a sent-back teleport; while it runs, position checks pause so the launch is not
     * treated as a fall. pendingSentBackLevel is -1 when no teleport is queued.
     */
    private int sentBackTicks;
    private int pendingSentBackLevel = -1;
    /**
     * True only during the climber's own punch damage call, so onDamage lets that damage through
     * instead of cancelling it.
     */
    private boolean applyingPunchDamage;

    /**
     * UUID of the climber; it becomes null on quit, and the per-second task then picks a
     * replacement.
     */
    private UUID streamerId;
    private BukkitTask tickTask;
    private BukkitTask secondTask;
    private BukkitTask stopTask;

    public ParkourClimbMode(StreamGamesPlugin plugin) {
        super(MODE_ID);
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    /**
     * Order matters: the course is built before picking the climber because pickStreamer measures
     * distance from the anchor and prepareStreamer teleports onto a stage. If no world resolves,
     * the method returns with running still false.
     */
    @Override
    public void start() {
        ArenaAnchor anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("ParkourClimb could not resolve setup world/anchor.");
            return;
        }
        this.world = anchor.world();
        this.centerX = anchor.centerX();
        this.centerZ = anchor.centerZ();
        this.floorY = anchor.floorY();
        // Round length is clamped to at least 1 second, so a zero or negative config value cannot
        // end the round at once.
        this.roundSeconds = Math.max(1, plugin.getConfig().getInt("game.parkourclimb.round-seconds", DEFAULT_ROUND_SECONDS));
        this.remainingSeconds = roundSeconds;
        this.victoryLapSeconds = Math.max(1, plugin.getConfig().getInt("game.parkourclimb.victory-lap-seconds", DEFAULT_VICTORY_LAP_SECONDS));
        this.tiers = loadTiers();
        this.running = true;
        this.completedState = null;
        this.victoryLap = false;
        this.level = 0;
        this.bonusLevels = 0L;
        this.shieldTicks = 0;
        this.jailTicks = 0;
        this.jailCenter = null;
        this.sentBackTicks = 0;
        this.pendingSentBackLevel = -1;
        // Resets all per-round collections so this round records and restores only its own blocks.
        this.originalBlocks.clear();
        this.originalStates.clear();
        this.courseBlocks.clear();
        this.jailBlocks.clear();
        this.spawnedEntities.clear();
        this.stages.clear();
        this.helperTallies.clear();
        this.saboteurTallies.clear();

        buildCourse();
        streamerId = pickStreamer();
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamer(streamer);
        }

        // Listeners are registered only after the course exists, so block protection and position
        // handling always see valid bounds and stages.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startTasks();
        overlayState.recordSystem("Parkour Climb started");
        plugin.refreshOverlayState();
    }

    /**
     * running goes false first so both repeating tasks cancel themselves even if a cancel call is
     * missed. Unregistering the listeners stops damage cancelling and block protection before the
     * terrain changes back.
     */
    @Override
    public void stop() {
        running = false;
        cancelTask(tickTask);
        cancelTask(secondTask);
        cancelTask(stopTask);
        tickTask = null;
        secondTask = null;
        stopTask = null;
        HandlerList.unregisterAll(this);
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            streamer.removePotionEffect(PotionEffectType.GLOWING);
            streamer.removePotionEffect(PotionEffectType.SLOW_FALLING);
        }
        clearJailBlocks();
        removeSpawnedEntities();
        // Players inside the course box are moved to world spawn before the original blocks are
        // written back under them.
        evacuatePlayersBeforeRestore();
        restoreTerrain();
        courseBlocks.clear();
        stages.clear();
        // A win or loss has already posted its own outcome message, so "stopped" is recorded only
        // for a stop that came before a result.
        if (completedState == null) {
            overlayState.recordSystem("Parkour Climb stopped");
        }
        plugin.refreshOverlayState();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Tells the game framework this mode can run with the round timer disabled; isTimerlessRound
     * reads that setting from config.
     */
    @Override
    public boolean supportsTimerlessRound() {
        return true;
    }

    /**
     * Punch, jail and sent-back count as sabotage and the other three as help. The gift is tallied
     * before its effect runs, so blocked or no-climber gifts still count toward the overlay.
     */
    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) {
            return;
        }
        String user = displayUser(event.getUsername());
        // Coins are mapped through the tiers loaded at start, not the defaults, unless no valid
        // tier was configured.
        Action action = resolveAction(tiers, event.getCoins());
        switch (action) {
            case PUNCH -> {
                recordSaboteur(event);
                giftPunch(user);
            }
            case SHIELD -> {
                recordHelper(event);
                giftShield(user);
            }
            case SLOW_FALL -> {
                recordHelper(event);
                giftSlowFall(user);
            }
            case JAIL -> {
                recordSaboteur(event);
                giftJail(user);
            }
            case LEVEL_UP -> {
                recordHelper(event);
                giftLevelUp(user);
            }
            case SENT_BACK -> {
                recordSaboteur(event);
                giftSentBack(user);
            }
            default -> {
            }
        }
        plugin.refreshOverlayState();
    }

    /**
     * Shield blocks the punch without using up any shield time; with no climber online only the
     * announcement is made.
     */
    private void giftPunch(String user) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            announceGift(user, "punched the air (no climber online)");
            return;
        }
        if (shieldTicks > 0) {
            shieldBlocked(streamer, user, "punch");
            return;
        }
        // Knockback goes opposite the facing direction: the horizontal look vector is reversed and
        // scaled to 0.95, then 0.45 is added upward; when looking straight up or down the
        // horizontal part is near zero, so +X is used, giving a push toward -X.
        Location loc = streamer.getLocation();
        Vector back = loc.getDirection().setY(0);
        if (back.lengthSquared() < 0.0001) {
            back = new Vector(1, 0, 0);
        }
        back.normalize().multiply(-0.95);
        back.setY(0.45);
        streamer.setVelocity(back);
        // Only deal real damage while the climber has health to spare; otherwise just show the hurt animation.
        if (streamer.getHealth() > PUNCH_DAMAGE + 4.0) {
            // The flag is set before damage() so onDamage lets this hit through; finally resets it
            // even if damage throws. The damage only happens when health is above PUNCH_DAMAGE + 4
            // = 6.
            applyingPunchDamage = true;
            try {
                streamer.damage(PUNCH_DAMAGE);
            } finally {
                applyingPunchDamage = false;
            }
        } else {
            streamer.playHurtAnimation(0F);
        }
        world.spawnParticle(Particle.SWEEP_ATTACK, loc.clone().add(0, 1, 0), 2, 0.2, 0.2, 0.2, 0);
        world.spawnParticle(Particle.CRIT, loc.clone().add(0, 1, 0), 25, 0.4, 0.5, 0.4, 0.3);
        world.playSound(loc, Sound.ENTITY_PLAYER_ATTACK_STRONG, 1F, 0.8F);
        showSubtitle(ChatColor.RED + user + " punched you!");
        announceGift(user, "punched you!");
    }

    /**
     * Shield time stacks: two gifts in a row give 200 ticks, shown as 10 s, and the glowing effect
     * is reapplied for the full remaining time.
     */
    private void giftShield(String user) {
        Player streamer = getStreamerPlayer();
        shieldTicks += PUNCH_TICKS_SHIELD;
        if (streamer != null) {
            streamer.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, shieldTicks, 0, false, false, true), true);
            Location loc = streamer.getLocation();
            world.spawnParticle(Particle.TOTEM_OF_UNDYING, loc.clone().add(0, 1, 0), 40, 0.5, 0.8, 0.5, 0.2);
            world.playSound(loc, Sound.ITEM_ARMOR_EQUIP_DIAMOND, 1F, 1.2F);
        }
        showSubtitle(ChatColor.AQUA + user + " shielded you! " + ChatColor.WHITE + (shieldTicks / 20) + "s");
        announceGift(user, "Heart Shield! Punches and jail are blocked for " + (shieldTicks / 20) + "s");
    }

    /**
     * Slow-fall stacks on top of any remaining effect and cannot be blocked; with no climber it is
     * only announced.
     */
    private void giftSlowFall(String user) {
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            stackPotionEffect(streamer, PotionEffectType.SLOW_FALLING, SLOW_FALL_SECONDS);
            Location loc = streamer.getLocation();
            world.spawnParticle(Particle.CLOUD, loc.clone().add(0, 0.2, 0), 30, 0.5, 0.1, 0.5, 0.02);
            world.spawnParticle(Particle.END_ROD, loc.clone().add(0, 1, 0), 15, 0.4, 0.6, 0.4, 0.02);
            world.playSound(loc, Sound.ENTITY_PHANTOM_FLAP, 1F, 1.4F);
        }
        showSubtitle(ChatColor.WHITE + user + " gave you slow-fall!");
        announceGift(user, "Feather Fall! Slow-fall for " + SLOW_FALL_SECONDS + "s");
    }

    /**
     * Jail is blocked by an active shield, like punch; with no climber the gift only announces.
     */
    private void giftJail(String user) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            announceGift(user, "tried to jail an empty course");
            return;
        }
        if (shieldTicks > 0) {
            shieldBlocked(streamer, user, "jail");
            return;
        }
        // A second jail while one is active only extends the time (60 more ticks) and leaves the
        // existing cage and centre in place.
        if (jailTicks > 0 && jailCenter != null) {
            jailTicks += JAIL_TICKS;
        } else {
            jailTicks = JAIL_TICKS;
            Location feet = streamer.getLocation();
            // The centre is the middle of the feet block horizontally, with the feet Y kept, so
            // onPlayerMove has a fixed point to pin the climber to.
            jailCenter = new Location(world, feet.getBlockX() + 0.5, feet.getY(), feet.getBlockZ() + 0.5);
            buildJailCage(feet.getBlock());
            // Horizontal motion is removed and upward motion is cut to zero, while a downward
            // speed is kept so the climber still falls onto the cage floor.
            streamer.setVelocity(new Vector(0, Math.min(0, streamer.getVelocity().getY()), 0));
        }
        Location loc = streamer.getLocation();
        world.spawnParticle(Particle.SMOKE, loc.clone().add(0, 1, 0), 30, 0.6, 0.8, 0.6, 0.02);
        world.playSound(loc, Sound.BLOCK_IRON_DOOR_CLOSE, 1F, 0.7F);
        world.playSound(loc, Sound.BLOCK_ANVIL_LAND, 0.6F, 1.6F);
        sendTitle(ChatColor.GRAY + "JAILED", ChatColor.RED + user + " jailed you!", 0, 30, 6);
        announceGift(user, "jailed you! (" + Math.max(1, jailTicks / 20) + "s)");
    }

    /**
     * At the top, a level-up only adds a bonus level and fireworks at the climber, or at the
     * summit if nobody is online; below the top it advances one stage.
     */
    private void giftLevelUp(String user) {
        Player streamer = getStreamerPlayer();
        if (level >= LEVEL_COUNT) {
            bonusLevels++;
            launchFireworks(streamer == null ? summitLocation() : streamer.getLocation(), 2);
            sendTitle(ChatColor.GOLD + String.valueOf(LEVEL_COUNT) + " " + ChatColor.YELLOW + "+" + bonusLevels,
                    ChatColor.GREEN + user + " added a bonus level!", 0, 30, 8);
            announceGift(user, "Bonus level! " + LEVEL_COUNT + " +" + bonusLevels);
            return;
        }
        // Releasing the jail first removes the cage bars and the position pin before the climber
        // is teleported to the next stage.
        releaseJail();
        announceGift(user, "Level Skip! +1 level");
        advanceLevel(streamer, ChatColor.GREEN + user + " skipped you ahead!");
    }

    /**
     * Sent-back is not blocked by the shield, and it always frees a jailed climber before the
     * launch.
     */
    private void giftSentBack(String user) {
        Player streamer = getStreamerPlayer();
        releaseJail();
        // Only climbers at level 10 or above lose progress, and never during the victory lap;
        // below level 10 the gift just launches them.
        boolean dropCheckpoint = !victoryLap && level >= CHECKPOINT_EVERY;
        if (streamer != null) {
            Location loc = streamer.getLocation();
            Vector back = loc.getDirection().setY(0);
            if (back.lengthSquared() < 0.0001) {
                back = new Vector(1, 0, 0);
            }
            back.normalize().multiply(-1.8);
            // A stronger launch than a punch: the reversed facing direction is scaled to 1.8 with
            // 1.1 upward.
            back.setY(1.1);
            streamer.setVelocity(back);
            world.spawnParticle(Particle.EXPLOSION, loc.clone().add(0, 0.5, 0), 3, 0.3, 0.3, 0.3, 0);
            world.spawnParticle(Particle.CLOUD, loc, 40, 0.6, 0.3, 0.6, 0.15);
            world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 0.9F, 1.1F);
        }
        if (dropCheckpoint) {
            // For example, at level 25 the target is 20, and at level 20 it is 10, because a
            // climber already on a checkpoint drops to the one before it.
            int target = previousCheckpoint(level);
            // The teleport back happens in tick() once the launch has played out.
            pendingSentBackLevel = target;
            // 20 ticks is one second of launch before tick() teleports the climber to the target
            // stage.
            sentBackTicks = 20;
            sendTitle(ChatColor.DARK_RED + "" + ChatColor.BOLD + "SENT BACK!",
                    ChatColor.RED + user + ChatColor.GRAY + " • " + checkpointLabel(target), 0, 40, 10);
            announceGift(user, "SENT BACK! " + checkpointLabel(target) + " (level " + level + " -> " + target + ")");
        } else {
            sentBackTicks = 0;
            sendTitle(ChatColor.DARK_RED + "" + ChatColor.BOLD + "SENT BACK!",
                    ChatColor.RED + user + " launched you!", 0, 40, 10);
            announceGift(user, "SENT BACK! Launched the climber");
        }
    }

    /**
     * Subtracting 1 before rounding down is what sends a climber on an exact checkpoint further
     * back: level 10 gives (9 / 10) * 10 = 0, and level 0 also gives 0 thanks to the clamp.
     */
    static int previousCheckpoint(int fromLevel) {
        return Math.max(0, ((fromLevel - 1) / CHECKPOINT_EVERY) * CHECKPOINT_EVERY);
    }

    private static String checkpointLabel(int checkpointLevel) {
        return checkpointLevel <= 0 ? "BACK TO THE START" : "BACK TO CHECKPOINT " + checkpointLevel;
    }

    /**
     * Shared feedback for punch and jail when the shield is active; it does not shorten the
     * shield.
     */
    private void shieldBlocked(Player streamer, String user, String what) {
        Location loc = streamer.getLocation().add(0, 1, 0);
        world.spawnParticle(Particle.ELECTRIC_SPARK, loc, 40, 0.5, 0.7, 0.5, 0.3);
        world.spawnParticle(Particle.ENCHANTED_HIT, loc, 30, 0.6, 0.8, 0.6, 0.4);
        world.playSound(loc, Sound.ITEM_SHIELD_BLOCK, 1F, 1F);
        showSubtitle(ChatColor.AQUA + "Shield blocked " + user + "'s " + what + "!");
        announceGift(user, "tried to " + what + " you, but the shield blocked it!");
    }

    /**
     * Level is capped at LEVEL_COUNT; reaching it hands over to winRound, which teleports to the
     * summit instead of to a stage.
     */
    private void advanceLevel(Player streamer, String subtitleOverride) {
        // For example, on stage 52 the climber moves to level 53 and wins; on stage 8 they move to
        // level 9 and are teleported to stage 9's start pad.
        level = Math.min(LEVEL_COUNT, level + 1);
        if (level >= LEVEL_COUNT) {
            winRound();
            return;
        }

        if (streamer != null) {
            teleportToStage(streamer, level);
            world.spawnParticle(Particle.HAPPY_VILLAGER, streamer.getLocation().add(0, 1, 0), 15, 0.4, 0.5, 0.4, 0);
        }
        // Arrival on a multiple of 10 shows the checkpoint title instead of the normal level title
        // and ignores the given subtitle.
        if (level % CHECKPOINT_EVERY == 0) {
            sendTitle(ChatColor.GOLD + "Checkpoint!", ChatColor.YELLOW + "LEVEL " + level + " / " + LEVEL_COUNT,
                    0, 40, 10);
            playSoundAll(Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.8F, 1.3F);
            overlayState.recordSystem("Parkour Climb checkpoint: level " + level);
        } else {
            sendTitle(ChatColor.GREEN + "LEVEL " + level + " / " + LEVEL_COUNT,
                    subtitleOverride == null ? "" : subtitleOverride, 0, 25, 6);
            playSoundAll(Sound.ENTITY_PLAYER_LEVELUP, 0.7F, 1.4F);
        }
        plugin.refreshOverlayState();
    }

    /**
     * Called for out-of-bounds positions, lava or void damage, death, and drops below the summit
     * during the victory lap. It always frees a jail and clears fall distance so the teleport
     * lands without fall damage.
     */
    private void handleFall(Player streamer) {
        releaseJail();
        streamer.setFallDistance(0F);
        if (victoryLap) {
            Location summit = summitLocation();
            if (summit != null) {
                streamer.teleport(summit);
                streamer.setVelocity(new Vector());
            }
            return;
        }
        // A fall drops one level and restarts at that stage's pad: falling on stage 12 puts the
        // climber at stage 11's spawn, while a fall on stage 0 just restarts it and shows "FELL!".
        boolean dropped = level > 0;
        level = Math.max(0, level - 1);
        teleportToStage(streamer, level);
        world.playSound(streamer.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.8F, 1F);
        sendTitle(ChatColor.RED + (dropped ? "-1 LEVEL" : "FELL!"),
                ChatColor.GRAY + "LEVEL " + level + " / " + LEVEL_COUNT, 0, 25, 6);
        plugin.refreshOverlayState();
    }

    /**
     * Guarded by completedState so a second trigger does nothing. running stays true during the
     * victory lap so tick() keeps watching for drops below the summit.
     */
    private void winRound() {
        if (completedState != null) {
            return;
        }
        completedState = "win";
        // level is forced to LEVEL_COUNT so position checks stop (level == stages.size()) and the
        // overlay shows 53 / 53.
        victoryLap = true;
        level = LEVEL_COUNT;
        Location summit = summitLocation();
        Player streamer = getStreamerPlayer();
        if (streamer != null && summit != null) {
            streamer.teleport(summit);
            streamer.setVelocity(new Vector());
            streamer.setFallDistance(0F);
        }
        launchFireworks(summit, 5);
        Bukkit.broadcastMessage(ChatColor.GREEN + "[ParkourClimb] Victory! Reached level " + LEVEL_COUNT + ".");
        overlayState.recordSystem("Parkour Climb won: reached level " + LEVEL_COUNT);
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(ChatColor.GREEN + "Victory!",
                    ChatColor.YELLOW + "Parkour Climb: " + LEVEL_COUNT + " / " + LEVEL_COUNT + " cleared",
                    5, outcomeTitleStayTicks("Victory!", 35), 10);
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1F, 1.2F);
        }
        plugin.refreshOverlayState();
        // The stop waits victoryLapSeconds * 20 ticks (200 ticks at the 10-second default); the
        // task is kept in stopTask so stop() can cancel it.
        stopTask = plugin.getServer().getScheduler().runTaskLater(plugin, this::requestStop, victoryLapSeconds * 20L);
    }

    /**
     * Setting running false here makes both repeating tasks cancel themselves on their next run;
     * the stop itself runs on the next server tick.
     */
    private void loseRound(String reason) {
        if (completedState != null) {
            return;
        }
        completedState = "fail";
        running = false;
        Bukkit.broadcastMessage(ChatColor.RED + "[ParkourClimb] Failed: " + reason + ".");
        overlayState.recordSystem("Parkour Climb failed: " + reason);
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(ChatColor.RED + "Defeat", ChatColor.GRAY + "Reached level " + level + " / " + LEVEL_COUNT,
                    5, outcomeTitleStayTicks("Defeat", 35), 10);
            player.playSound(player.getLocation(), Sound.ENTITY_WITHER_DEATH, 0.8F, 1F);
        }
        plugin.refreshOverlayState();
        plugin.getServer().getScheduler().runTask(plugin, this::requestStop);
    }

    /**
     * The manager is only asked to stop when this mode is the active game by id, so a late call
     * cannot stop another mode that has started since.
     */
    private void requestStop() {
        running = false;
        if (plugin.getGameManager().hasActiveGame()
                && getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
            plugin.getGameManager().stopGame();
            plugin.refreshOverlayState();
        }
    }

    /**
     * The tick task runs every tick after a one-tick delay; the per-second task runs every 20
     * ticks and handles the timer, climber replacement and hunger.
     */
    private void startTasks() {
        // Each task checks running itself and cancels, so setting running false is enough to end
        // them.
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

        // The countdown only runs with the round timer enabled and outside the victory lap; for
        // example a 1800-second round loses on the 1800th run.
        secondTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    cancel();
                    return;
                }
                if (!victoryLap && remainingSeconds > 0 && !isTimerlessRound()) {
                    remainingSeconds--;
                }
                // When the climber is offline the nearest online player becomes the new climber
                // and is placed on the current stage; otherwise hunger and saturation are topped
                // up.
                Player streamer = getStreamerPlayer();
                if (streamer == null) {
                    UUID replacement = pickStreamer();
                    if (replacement != null) {
                        streamerId = replacement;
                        Player found = getStreamerPlayer();
                        if (found != null) {
                            prepareStreamer(found);
                        }
                    }
                } else {
                    if (streamer.getFoodLevel() < 20) {
                        streamer.setFoodLevel(20);
                    }
                    streamer.setSaturation(20F);
                }
                plugin.refreshOverlayState();
                // The loss is checked after the decrement, so it fires in the same second the
                // counter reaches 0.
                if (!victoryLap && remainingSeconds <= 0 && !isTimerlessRound()) {
                    loseRound("timer expired");
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Timers are updated before the position check, so a jail that runs out this tick is released
     * before movement is judged.
     */
    private void tick() {
        Player streamer = getStreamerPlayer();
        // The shield counts down by one per tick.
        if (shieldTicks > 0) {
            shieldTicks--;
            // Orbiting particle ring around the shielded climber.
            if (streamer != null && shieldTicks % 4 == 0) {
                // Particles are drawn every 4th tick as 4 points 90 degrees apart on a 0.8-block
                // ring; the angle repeats every 40 ticks, for example shieldTicks 20 gives angle
                // 20 / 40 * 2π = π.
                Location loc = streamer.getLocation();
                double angle = (shieldTicks % 40) / 40.0 * Math.PI * 2;
                for (int i = 0; i < 4; i++) {
                    double a = angle + i * Math.PI / 2.0;
                    world.spawnParticle(Particle.END_ROD, loc.clone().add(Math.cos(a) * 0.8, 1.0, Math.sin(a) * 0.8),
                            1, 0, 0, 0, 0);
                }
            }
            // The glow was applied for the shield's length, but it is removed here as well so it
            // ends together with the shield.
            if (shieldTicks == 0 && streamer != null) {
                streamer.removePotionEffect(PotionEffectType.GLOWING);
                streamer.sendActionBar(ChatColor.GRAY + "Shield faded");
            }
        }
        // When the jail runs out the cage is removed and the position pin lifted.
        if (jailTicks > 0) {
            jailTicks--;
            if (jailTicks == 0) {
                releaseJail();
            }
        }
        // Level is set even if the climber went offline meanwhile; the teleport only happens when
        // they are online.
        if (sentBackTicks > 0) {
            sentBackTicks--;
            if (sentBackTicks == 0 && pendingSentBackLevel >= 0) {
                level = Math.max(0, pendingSentBackLevel);
                pendingSentBackLevel = -1;
                if (streamer != null) {
                    teleportToStage(streamer, level);
                }
                sendTitle(ChatColor.RED + checkpointLabel(level),
                        ChatColor.GRAY + "LEVEL " + level + " / " + LEVEL_COUNT, 0, 30, 8);
                plugin.refreshOverlayState();
            }
        }

        // Stage checks run only while the round is undecided; after a win the only check is a drop
        // below the summit, which returns the climber there.
        if (streamer != null && completedState == null) {
            checkPosition(streamer, streamer.getLocation());
        } else if (streamer != null && victoryLap && isBelowSummit(streamer.getLocation())) {
            handleFall(streamer);
        }
    }

    /**
     * Ignores other worlds, the sent-back delay, and any level without a stage, including
     * LEVEL_COUNT after a win.
     */
    private void checkPosition(Player streamer, Location at) {
        if (at == null || at.getWorld() == null || !at.getWorld().equals(world)) {
            return;
        }
        if (sentBackTicks > 0) {
            return;
        }
        if (level < 0 || level >= stages.size()) {
            return;
        }
        Stage stage = stages.get(level);
        Block feet = at.getBlock();
        // Standing in the plate block, or on the block 0.2 below the feet being the gold block
        // under it, counts as reaching the end and advances the level.
        if (stage.isPlate(feet) || stage.isPlateBase(at.clone().subtract(0, 0.2, 0).getBlock())) {
            advanceLevel(streamer, null);
            return;
        }
        // Counts as a fall when more than 3 blocks below the stage's lowest jump (minY 70 falls
        // below 67), standing in lava or water, more than 6 blocks off the lane centre in Z (lanes
        // are 7 apart), or more than 4 blocks past either end in X.
        if (at.getY() < stage.minY() - FALL_MARGIN
                || feet.getType() == Material.LAVA
                || feet.getType() == Material.WATER
                || Math.abs(at.getZ() - (stage.laneZ() + 0.5)) > 6.0
                || at.getX() < stage.startX() - 4.0
                || at.getX() > stage.endX() + 4.0) {
            handleFall(streamer);
        }
    }

    /**
     * True once the climber is more than 4 blocks below the summit spot; a summit Y of 123 gives a
     * drop below 119.
     */
    private boolean isBelowSummit(Location at) {
        Location summit = summitLocation();
        return at != null && summit != null && at.getWorld() != null && at.getWorld().equals(world)
                && at.getY() < summit.getY() - 1.0 - FALL_MARGIN;
    }

    /**
     * Only acts on the climber while jailed; 0.09 is a 0.3-block radius squared, so small drifts
     * are allowed.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!running || jailTicks <= 0 || jailCenter == null || !isStreamer(event.getPlayer())) {
            return;
        }
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        // Keep the jailed climber pinned to the cage centre horizontally.
        double dx = to.getX() - jailCenter.getX();
        double dz = to.getZ() - jailCenter.getZ();
        // Only X and Z are reset; Y is left alone so the climber can still fall or jump inside the
        // cage.
        if (dx * dx + dz * dz > 0.09) {
            Location held = to.clone();
            held.setX(jailCenter.getX());
            held.setZ(jailCenter.getZ());
            event.setTo(held);
        }
    }

    /**
     * At HIGH priority, all damage to the climber is cancelled except the mode's own punch,
     * including fall damage; lava and void damage also count as a fall.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onDamage(EntityDamageEvent event) {
        if (!running || !(event.getEntity() instanceof Player player) || !isStreamer(player)) {
            return;
        }
        if (applyingPunchDamage) {
            return;
        }
        event.setCancelled(true);
        if (event.getCause() == EntityDamageEvent.DamageCause.LAVA
                || event.getCause() == EntityDamageEvent.DamageCause.VOID) {
            handleFall(player);
        }
    }

    /**
     * A climber who dies is returned to the course by handleFall two ticks later, after the death
     * has been processed, and only if the round is still running.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        if (!running || !isStreamer(event.getEntity())) {
            return;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Player streamer = getStreamerPlayer();
            if (streamer != null && running) {
                handleFall(streamer);
            }
        }, 2L);
    }

    /**
     * Respawn happens at the current stage's pad; after a win (level == stages.size()) the respawn
     * location is left unchanged.
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (!running || !isStreamer(event.getPlayer()) || level >= stages.size()) {
            return;
        }
        event.setRespawnLocation(stages.get(Math.max(0, level)).spawn());
    }

    /**
     * Clearing streamerId lets the per-second task choose a new climber; the jail is released so
     * its bars do not stay behind.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (streamerId != null && streamerId.equals(event.getPlayer().getUniqueId())) {
            releaseJail();
            streamerId = null;
        }
    }

    /**
     * Applies to every player within the course box plus a 2-block margin, not only the climber.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (running && isInCourseBounds(event.getBlock().getLocation())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "The course cannot be broken during Parkour Climb.");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (running && isInCourseBounds(event.getBlockPlaced().getLocation())) {
            event.setCancelled(true);
            event.getPlayer().sendMessage(ChatColor.RED + "You cannot build on the course during Parkour Climb.");
        }
    }

    /**
     * Fills a 3x3x3 box from the feet up with iron bars, leaving the feet and head cells empty;
     * the centre of the top layer is the roof, so at most 25 bars are placed.
     */
    private void buildJailCage(Block feet) {
        int fx = feet.getX();
        int fy = feet.getY();
        int fz = feet.getZ();
        for (int dy = 0; dy <= 2; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    boolean inside = dx == 0 && dz == 0 && dy < 2;
                    if (inside) {
                        continue;
                    }
                    Block block = world.getBlockAt(fx + dx, fy + dy, fz + dz);
                    BlockKey key = BlockKey.of(block);
                    // Course blocks and any non-air block are left as they are, so the cage can be
                    // partial; the floor is the block below the feet and is not part of the box.
                    if (courseBlocks.contains(key) || !block.getType().isAir()) {
                        continue;
                    }
                    // computeIfAbsent keeps the first recorded original, so a cage built twice
                    // over the same spot still remembers the block from before the first one.
                    originalBlocks.computeIfAbsent(key, ignored -> block.getBlockData().clone());
                    block.setType(Material.IRON_BARS, true);
                    jailBlocks.add(key);
                }
            }
        }
    }

    /**
     * Safe to call at any time; wasJailed only decides whether the door sound plays, so releasing
     * when not jailed is silent.
     */
    private void releaseJail() {
        boolean wasJailed = jailTicks > 0 || !jailBlocks.isEmpty();
        jailTicks = 0;
        jailCenter = null;
        clearJailBlocks();
        Player streamer = getStreamerPlayer();
        if (wasJailed && streamer != null && running) {
            world.playSound(streamer.getLocation(), Sound.BLOCK_IRON_DOOR_OPEN, 0.8F, 1.2F);
        }
    }

    /**
     * Only positions still holding iron bars are reverted, to their recorded data or to air; the
     * originalBlocks entry is kept, so restoreTerrain writes it again at stop.
     */
    private void clearJailBlocks() {
        for (BlockKey key : jailBlocks) {
            World blockWorld = Bukkit.getWorld(key.worldName());
            if (blockWorld == null) {
                continue;
            }
            Block block = blockWorld.getBlockAt(key.x(), key.y(), key.z());
            if (block.getType() != Material.IRON_BARS) {
                continue;
            }
            BlockData original = originalBlocks.get(key);
            if (original != null) {
                block.setBlockData(original, false);
            } else {
                block.setType(Material.AIR, false);
            }
        }
        jailBlocks.clear();
    }

    /**
     * Six rows of 50 blocks make the X span 300 blocks from centerX + 8; Z spans centerZ ± (28 +
     * 4).
     */
    private void buildCourse() {
        int rows = (int) Math.ceil((double) LEVEL_COUNT / LANES_PER_ROW);
        minCourseX = centerX + COURSE_OFFSET_X;
        maxCourseX = minCourseX + rows * ROW_SPACING;
        minCourseZ = centerZ - ((LANES_PER_ROW - 1) * LANE_SPACING / 2) - 4;
        maxCourseZ = centerZ + ((LANES_PER_ROW - 1) * LANE_SPACING / 2) + 4;

        // Terrain is sampled every 8 blocks across the box, and the floor Y is a lower bound for
        // the result.
        int highestTerrain = floorY;
        for (int x = minCourseX; x <= maxCourseX; x += 8) {
            for (int z = minCourseZ; z <= maxCourseZ; z += 8) {
                highestTerrain = Math.max(highestTerrain, world.getHighestBlockYAt(x, z));
            }
        }
        // For example, a 320 height limit gives a ceiling of 255; floorY 64 with highest terrain
        // 80 gives baseY = min(255, max(84, 92)) = 92.
        int ceiling = world.getMaxHeight() - LEVEL_COUNT - 12;
        baseY = Math.min(ceiling, Math.max(floorY + 20, highestTerrain + MIN_GROUND_CLEARANCE));
        // The top bound covers the highest possible plate: the last stage starts at baseY + 52,
        // its at most 8 jumps each rise by at most 1, and the plate sits 1 above, giving baseY +
        // 61.
        minCourseY = baseY - 2;
        maxCourseY = baseY + LEVEL_COUNT + 8;

        // One seed per course, derived per stage so each stage layout is independent.
        long seed = random.nextLong();
        // Each stage gets its own Random seeded from the course seed and its index, so one stage's
        // layout does not depend on how many numbers the others used.
        for (int i = 0; i < LEVEL_COUNT; i++) {
            stages.add(buildStage(i, new Random(seed + i * 7919L)));
        }
    }

    /**
     * Stages fill lanes in order along Z and then move to the next row along X, each starting one
     * block higher than the one before.
     */
    private Stage buildStage(int index, Random rng) {
        int row = index / LANES_PER_ROW;
        int lane = index % LANES_PER_ROW;
        // For example, index 13 is row 1, lane 4: ox = minCourseX + 50 and oz = centerZ + (4 - 4)
        // * 7 = centerZ.
        int ox = minCourseX + row * ROW_SPACING;
        int oz = centerZ + (lane - (LANES_PER_ROW - 1) / 2) * LANE_SPACING;
        int startY = baseY + index;
        Material jumpMaterial = ROW_MATERIALS[row % ROW_MATERIALS.length];
        // Difficulty goes from 0 at stage 0 to 1 at stage 52 and scales the jump count and the
        // chance of rises and side shifts.
        double difficulty = index / (double) (LEVEL_COUNT - 1);

        // A 3x3 stone brick start pad covering ox to ox + 2 and oz - 1 to oz + 1.
        int minY = startY;
        for (int dx = 0; dx <= 2; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                placeCourse(ox + dx, startY, oz + dz, Material.STONE_BRICKS);
            }
        }
        // The spawn is on the pad's centre block, facing yaw -90 (+X), the direction the jumps
        // run.
        Location spawn = new Location(world, ox + 1.5, startY + 1.0, oz + 0.5, -90F, 0F);

        // 5 jumps at stage 0 up to 8 at stage 52; stage 26 has difficulty 0.5 and round(1.5) = 2,
        // giving 7.
        int jumps = 5 + (int) Math.round(difficulty * 3.0);
        // Gaps are 1 to 2 blocks before stage 10 and 1 to 3 after; jump blocks are 3 wide in Z
        // before stage 15 and 1 wide after.
        int maxGap = index < 10 ? 2 : 3;
        int halfWidth = index < 15 ? 1 : 0;
        int cursorX = ox + 2;
        int lateral = 0;
        int y = startY;
        for (int j = 0; j < jumps; j++) {
            // Each jump draws its gap first; a rise or a side shift then caps it at 2.
            int gap = 1 + rng.nextInt(maxGap);
            int dy = 0;
            double roll = rng.nextDouble();
            // Rise chance grows from 25% to 50% with difficulty; a 10% chance of a one-block drop
            // only applies while above the start height, so no jump goes below startY.
            if (roll < 0.25 + 0.25 * difficulty) {
                dy = 1;
            } else if (roll > 0.9 && y > startY) {
                dy = -1;
            }
            if (dy == 1) {
                gap = Math.min(gap, 2);
            }
            // From stage 8 on, a side shift of one block has a 20% to 50% chance, and the total
            // offset stays within ±2 of the lane centre.
            if (index >= 8 && rng.nextDouble() < 0.20 + 0.30 * difficulty) {
                int shift = rng.nextBoolean() ? 1 : -1;
                if (Math.abs(lateral + shift) <= 2) {
                    lateral += shift;
                    gap = Math.min(gap, 2);
                }
            }
            // Jump length along X is 1 or 2 blocks: an even chance before stage 20, then only a
            // 30% chance of 2.
            int width = index < 20
                    ? 1 + rng.nextInt(2)
                    : 1 + (rng.nextDouble() < 0.30 ? 1 : 0);
            y += dy;
            minY = Math.min(minY, y);
            // gap counts the empty blocks between: with cursorX 102 and gap 2, blocks 103 and 104
            // stay empty and the jump starts at 105.
            int blockStart = cursorX + gap + 1;
            for (int w = 0; w < width; w++) {
                for (int dz = -halfWidth; dz <= halfWidth; dz++) {
                    placeCourse(blockStart + w, y, oz + lateral + dz, jumpMaterial);
                }
            }
            // The cursor ends on the last placed X, so the next gap is measured from the far edge
            // of this jump.
            cursorX = blockStart + width - 1;
        }

        // The end pad is 3x3 at the last jump's height, centred on the final side offset, with a
        // gold block in the middle under the plate.
        int endGap = 1 + rng.nextInt(2);
        int padStart = cursorX + endGap + 1;
        int padZ = oz + lateral;
        for (int dx = 0; dx <= 2; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                boolean centre = dx == 1 && dz == 0;
                placeCourse(padStart + dx, y, padZ + dz, centre ? Material.GOLD_BLOCK : Material.POLISHED_ANDESITE);
            }
        }
        // Glowstone corners mark the stage whose plate leads to a checkpoint: index 9 completes
        // into level 10.
        if (index > 0 && (index + 1) % CHECKPOINT_EVERY == 0) {
            placeCourse(padStart, y, padZ - 1, Material.GLOWSTONE);
            placeCourse(padStart + 2, y, padZ + 1, Material.GLOWSTONE);
        }
        // The plate sits one block above the gold block; both keys are stored for checkPosition.
        BlockKey plate = new BlockKey(world.getName(), padStart + 1, y + 1, padZ);
        placeCourse(padStart + 1, y + 1, padZ, Material.LIGHT_WEIGHTED_PRESSURE_PLATE);
        BlockKey plateBase = new BlockKey(world.getName(), padStart + 1, y, padZ);
        Location endSpot = new Location(world, padStart + 1.5, y + 1.0, padZ + 0.5, -90F, 0F);
        // laneZ is the unshifted lane centre, and endX is the end pad's far column, which
        // checkPosition extends by 4 blocks.
        return new Stage(index, spawn, endSpot, plate, plateBase, minY, oz, ox, padStart + 2);
    }

    /**
     * Records the original block and any tile state only on first touch, then places without
     * physics so nearby blocks are not updated.
     */
    private void placeCourse(int x, int y, int z, Material type) {
        Block block = world.getBlockAt(x, y, z);
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        if (!originalBlocks.containsKey(key)) {
            originalBlocks.put(key, block.getBlockData().clone());
            if (block.getState() instanceof TileState tileState) {
                originalStates.put(key, tileState);
            }
        }
        block.setType(type, false);
        courseBlocks.add(key);
    }

    /**
     * The index is clamped to the stage range, so LEVEL_COUNT maps to the last stage; velocity and
     * fall distance are cleared so the arrival is still.
     */
    private void teleportToStage(Player player, int stageIndex) {
        if (player == null || stages.isEmpty()) {
            return;
        }
        Stage stage = stages.get(Math.max(0, Math.min(stages.size() - 1, stageIndex)));
        player.teleport(stage.spawn());
        player.setVelocity(new Vector());
        player.setFallDistance(0F);
        player.playSound(stage.spawn(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.6F, 1.2F);
    }

    /**
     * Returns a clone of the last stage's end spot, so callers can change it without moving the
     * stored location.
     */
    private Location summitLocation() {
        if (stages.isEmpty()) {
            return null;
        }
        return stages.get(stages.size() - 1).endSpot().clone();
    }

    /**
     * Block coordinates are compared with a 2-block margin around the course box on every axis.
     */
    private boolean isInCourseBounds(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        return x >= minCourseX - 2 && x <= maxCourseX + 2
                && z >= minCourseZ - 2 && z <= maxCourseZ + 2
                && y >= minCourseY - 2 && y <= maxCourseY + 2;
    }

    /**
     * Reads entries such as "250: jail" from the tiers section; keys that are not integers, are
     * negative or name an unknown action are skipped with a warning.
     */
    private TreeMap<Integer, Action> loadTiers() {
        TreeMap<Integer, Action> loaded = new TreeMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("game.parkourclimb.tiers");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Action action = Action.fromKey(section.getString(key));
                try {
                    int coins = Integer.parseInt(key.trim());
                    // A negative coin key is rejected with the same "unknown action" message as a
                    // bad action name.
                    if (action == null || coins < 0) {
                        plugin.getLogger().warning("ParkourClimb ignoring tier '" + key + "': unknown action.");
                        continue;
                    }
                    loaded.put(coins, action);
                } catch (NumberFormatException ex) {
                    plugin.getLogger().warning("ParkourClimb ignoring tier '" + key + "': not a coin value.");
                }
            }
        }
        // If no entry is valid, or the section is missing, the defaults are used, so resolveAction
        // always gets a non-empty map.
        return loaded.isEmpty() ? defaultTiers() : loaded;
    }

    /**
     * Fireworks appear within ±2 blocks horizontally and 0.5 above the given spot; power 0 gives
     * the shortest flight before bursting.
     */
    private void launchFireworks(Location at, int count) {
        if (at == null || world == null) {
            return;
        }
        Color[] colors = {Color.YELLOW, Color.LIME, Color.AQUA, Color.FUCHSIA, Color.ORANGE};
        for (int i = 0; i < count; i++) {
            Location spot = at.clone().add(random.nextDouble() * 4.0 - 2.0, 0.5, random.nextDouble() * 4.0 - 2.0);
            Firework firework = world.spawn(spot, Firework.class, fw -> {
                FireworkMeta meta = fw.getFireworkMeta();
                meta.addEffect(FireworkEffect.builder()
                        .with(random.nextBoolean() ? FireworkEffect.Type.BALL_LARGE : FireworkEffect.Type.STAR)
                        .withColor(colors[random.nextInt(colors.length)], Color.WHITE)
                        .withFade(Color.YELLOW)
                        .trail(true)
                        .flicker(true)
                        .build());
                meta.setPower(0);
                fw.setFireworkMeta(meta);
            });
            spawnedEntities.add(firework.getUniqueId());
        }
        world.playSound(at, Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1F, 1F);
    }

    /**
     * Adds to any remaining duration: 40 ticks left plus 3 s gives a 100-tick effect.
     */
    private void stackPotionEffect(Player player, PotionEffectType type, int seconds) {
        int durationTicks = seconds * 20;
        PotionEffect existing = player.getPotionEffect(type);
        if (existing != null && existing.getDuration() > 0) {
            durationTicks += existing.getDuration();
        }
        player.addPotionEffect(new PotionEffect(type, durationTicks, 0, false, true, true), true);
    }

    /**
     * Empties the inventory, fills hunger and removes slow-fall, levitation and glowing, then
     * places the climber at the summit during the victory lap or at the current stage otherwise.
     */
    private void prepareStreamer(Player player) {
        player.getInventory().clear();
        player.setFoodLevel(20);
        player.setSaturation(20F);
        player.setFallDistance(0F);
        player.removePotionEffect(PotionEffectType.SLOW_FALLING);
        player.removePotionEffect(PotionEffectType.LEVITATION);
        player.removePotionEffect(PotionEffectType.GLOWING);
        if (victoryLap) {
            Location summit = summitLocation();
            if (summit != null) {
                player.teleport(summit);
            }
        } else {
            teleportToStage(player, level);
        }
    }

    private void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    /**
     * Sends a single-space title with the subtitle for 25 ticks, so the subtitle text appears on
     * its own.
     */
    private void showSubtitle(String subtitle) {
        sendTitle(" ", subtitle, 0, 25, 6);
    }

    private void playSoundAll(Sound sound, float volume, float pitch) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    /**
     * Each gift message is both broadcast in chat and recorded in the overlay's event feed.
     */
    private void announceGift(String user, String action) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[ParkourClimb] " + ChatColor.AQUA + user
                + ChatColor.GRAY + " -> " + ChatColor.WHITE + action);
        overlayState.recordSystem("Parkour Climb: " + user + " " + action);
    }

    /**
     * A null or blank name becomes "A viewer", which is also the key for the tallies.
     */
    private String displayUser(String username) {
        return username == null || username.isBlank() ? "A viewer" : username;
    }

    private void recordHelper(GameEvent event) {
        helperTallies.computeIfAbsent(displayUser(event.getUsername()), GiftTally::new).add(event.getCoins());
    }

    private void recordSaboteur(GameEvent event) {
        saboteurTallies.computeIfAbsent(displayUser(event.getUsername()), GiftTally::new).add(event.getCoins());
    }

    /**
     * Sorted by coins, highest first, and cut to the limit (at least 1); each row keeps the key
     * order username, coins, gifts.
     */
    private List<Map<String, Object>> snapshotTally(Map<String, GiftTally> source, int limit) {
        return source.values().stream()
                .sorted((a, b) -> Integer.compare(b.coins, a.coins))
                .limit(Math.max(1, limit))
                .map(tally -> {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("username", tally.username);
                    row.put("coins", tally.coins);
                    row.put("gifts", tally.gifts);
                    return row;
                })
                .toList();
    }

    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("level", level);
        state.put("levelTarget", LEVEL_COUNT);
        state.put("bonusLevels", bonusLevels);
        state.put("levelLabel", levelLabel());
        // The checkpoint rounds the level down to a multiple of 10: level 27 shows 20.
        state.put("checkpoint", (level / CHECKPOINT_EVERY) * CHECKPOINT_EVERY);
        // Seconds round up so a shield or jail with time left never shows 0: 21 ticks shows 2.
        state.put("shieldSeconds", (int) Math.ceil(shieldTicks / 20.0));
        state.put("jailSeconds", (int) Math.ceil(jailTicks / 20.0));
        state.put("victoryLap", victoryLap);
        putTimerState(state);
        state.put("topHelpers", snapshotTally(helperTallies, 5));
        state.put("topSaboteurs", snapshotTally(saboteurTallies, 5));
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    /**
     * For example "LEVEL 53 / 53 +2" after two bonus levels.
     */
    String levelLabel() {
        String label = "LEVEL " + level + " / " + LEVEL_COUNT;
        return bonusLevels > 0 ? label + " +" + bonusLevels : label;
    }

    private boolean isTimerlessRound() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    /**
     * With the timer off only the label and mode are sent; otherwise the countdown value,
     * direction and round length are added for the overlay.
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
        state.put("maxSeconds", roundSeconds);
    }

    /**
     * 1800 seconds formats as "30:00" and 65 as "01:05"; negative input shows "00:00", and 100
     * minutes or more print three digits.
     */
    private String formatDuration(long totalSeconds) {
        long minutes = Math.max(0, totalSeconds) / 60;
        long seconds = Math.max(0, totalSeconds) % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Fireworks that are still valid are removed by UUID, then the course-bounds test is passed to
     * removeArenaMobs for the course world.
     */
    private void removeSpawnedEntities() {
        for (UUID uuid : spawnedEntities) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        spawnedEntities.clear();
        if (world != null) {
            removeArenaMobs(world, this::isInCourseBounds);
        }
    }

    /**
     * Only players inside the course box are moved, to the centre of the world spawn block, raised
     * to at least one above the highest block there.
     */
    private void evacuatePlayersBeforeRestore() {
        if (world == null) {
            return;
        }
        for (Player player : world.getPlayers()) {
            if (!isInCourseBounds(player.getLocation())) {
                continue;
            }
            Location safe = world.getSpawnLocation().clone();
            int highest = world.getHighestBlockYAt(safe.getBlockX(), safe.getBlockZ());
            safe.setX(safe.getBlockX() + 0.5);
            safe.setZ(safe.getBlockZ() + 0.5);
            safe.setY(Math.max(safe.getY(), highest + 1.0));
            player.teleport(safe);
            player.setVelocity(new Vector());
            player.setFallDistance(0F);
        }
    }

    /**
     * Writes every recorded original back without physics, then forces saved tile states to update
     * so their contents come back too.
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
     * Tolerates a task that was never started.
     */
    private void cancelTask(BukkitTask task) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Returns null when there is no climber or they are offline, so every caller handles the null
     * case.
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
     * Picks the online player in the course world nearest to the anchor by squared distance; if
     * none are in that world, the first online player anywhere is used, and null is returned only
     * when nobody is online.
     */
    private UUID pickStreamer() {
        if (Bukkit.getOnlinePlayers().isEmpty()) {
            return null;
        }
        // Prefer the player closest to the arena anchor in the course world.
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        Location anchor = new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getWorld().equals(world)) {
                continue;
            }
            double dist = player.getLocation().distanceSquared(anchor);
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
     * The world comes from setup.arena.world, then setup.spawn.world, then the first loaded world;
     * null is returned only when no world is loaded.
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

        // Coordinates fall back in the same order: the arena centre, then the setup spawn, then
        // the world spawn.
        int defaultCenterX = anchorWorld.getSpawnLocation().getBlockX();
        int defaultCenterZ = anchorWorld.getSpawnLocation().getBlockZ();
        int defaultFloorY = anchorWorld.getSpawnLocation().getBlockY() - 1;
        int resolvedCenterX = plugin.getConfig().getInt("setup.arena.center.x",
                plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
        int resolvedCenterZ = plugin.getConfig().getInt("setup.arena.center.z",
                plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
        // The floor is the block under the spawn Y: setup.spawn.y 65 gives a floor of 64, and with
        // no setup at all the world spawn Y minus 1 is used.
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y",
                plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);
        return new ArenaAnchor(anchorWorld, resolvedCenterX, resolvedCenterZ, resolvedFloorY);
    }
}
