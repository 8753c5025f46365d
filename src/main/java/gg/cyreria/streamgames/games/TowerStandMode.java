/*
 * Runs a wave-survival minigame through the Bukkit API. It builds a small glass-floored,
 * barrier-walled arena, picks one online player as the streamer, spawns escalating waves of
 * hostile mobs at the arena edges, and turns viewer gift events into either help or harm for the
 * streamer. A once-per-second loop task drives the phase machine (warmup, fighting, intermission,
 * gameover), while event handlers count tagged mob deaths, protect the floor, keep the streamer
 * inside the walls and pause spawning on disconnect. All spawns pass through a FIFO queue
 * throttled by an alive-mob cap, and every block changed is recorded first so stop() can put the
 * terrain and world time back.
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
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.FireworkEffect;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Firework;
import org.bukkit.entity.IronGolem;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as the "towerstand" game mode and as its own event listener; the listener is registered in
 * start() and unregistered in stop(), so no handler runs outside a game.
 */
public class TowerStandMode extends GameMode implements Listener {
    /**
     * The arena spans centre ±5 blocks on X and Z, an 11x11 square; the outermost ring of that
     * square becomes the barrier wall.
     */
    private static final int ARENA_HALF_SIZE = 5;
    /**
     * Number of block layers above the floor that are either walled (edge ring) or cleared to air
     * (interior).
     */
    private static final int BARRIER_HEIGHT = 4;
    /**
     * Mobs spawn 4 blocks from the centre, one block inside the wall ring at 5, so they always
     * appear within the walls.
     */
    private static final int MOB_SPAWN_EDGE_OFFSET = 4;
    /**
     * isInMobBounds tolerates a mob being up to 2 blocks outside the walls horizontally and 8
     * blocks above the barrier top before cleanupMobTracking treats it as escaped.
     */
    private static final int MOB_ESCAPE_BUFFER_BLOCKS = 2;
    private static final int MOB_ESCAPE_VERTICAL_BUFFER = 8;

    private static final int DEFAULT_WARMUP_SECONDS = 10;
    private static final int DEFAULT_INTERMISSION_SECONDS = 6;
    /**
     * Also the hard upper limit for the configured final wave, because resolveWavePlan only has
     * distinct plans up to wave 10.
     */
    private static final int DEFAULT_FINAL_WAVE = 10;
    private static final int DEFAULT_MAX_ALIVE_MOBS = 40;
    private static final double DEFAULT_MINIBOSS_HEALTH = 50.0;
    private static final int DEFAULT_WAVE_SPIKE_COUNT = 5;
    private static final int CHAMPION_ESCORT_COUNT = 5;

    /**
     * 30 ticks is 1.5 seconds at 20 ticks per second, the pause between the victory title and
     * asking the game manager to stop.
     */
    private static final long VICTORY_STOP_DELAY_TICKS = 30L;
    /**
     * Every mob spawned by spawnMobRequest carries this tag; onEntityDeath ignores any entity
     * without it, so golems and natural mobs never count as kills.
     */
    private static final String MOB_METADATA_KEY = "towerstand_mob";
    private static final String MINIBOSS_METADATA_KEY = "towerstand_miniboss";

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();

    /**
     * aliveMobs holds only wave mobs that are currently spawned and counts against maxAliveMobs;
     * spawnedEntities also holds guardian golems and fireworks so they can be removed in bulk when
     * the game ends.
     */
    private final Set<UUID> aliveMobs = new HashSet<>();
    private final Set<UUID> spawnedEntities = new HashSet<>();
    /**
     * FIFO of mob requests waiting for a free alive slot; flushPendingSpawns drains it from the
     * front.
     */
    private final Deque<SpawnRequest> pendingSpawns = new ArrayDeque<>();
    /**
     * Mob type pool for the current wave, used by gift effects that queue random current-wave
     * mobs.
     */
    private final List<EntityType> currentWaveTypes = new ArrayList<>();
    /**
     * First-seen block data per coordinate, captured before the arena overwrites it;
     * originalStates additionally keeps tile-entity states for blocks that had one.
     */
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();

    private boolean running;
    private boolean gameOver;
    private boolean miniBossActive;
    /**
     * While true, flushPendingSpawns does nothing and requests accumulate in the queue.
     */
    private boolean streamerDisconnected;

    private int warmupSeconds;
    private int intermissionSeconds;
    private int finalWave;
    private int maxAliveMobs;
    private double minibossHealth;
    private int waveSpikeCount;

    private int floorY;
    private int centerX;
    private int centerZ;
    private int currentWave;
    /**
     * Counts mobs that still have to die: raised once per queued request, lowered on a tagged
     * death, a failed spawn, or a tracked mob that vanished or escaped; the fighting phase ends
     * only when it reaches zero.
     */
    private int mobsRemaining;
    /**
     * Display-only total for the overlay; it never decides when a wave ends.
     */
    private int currentWaveTotalMobs;
    private int totalMobsKilled;
    private int phaseTimerSeconds;

    private UUID streamerId;
    private UUID miniBossId;
    private Location streamerSpawn;
    private World world;
    /**
     * previousDaylightCycle is a Boolean so restoreWorldTime can tell "never captured" (null)
     * apart from a real false value.
     */
    private long previousWorldFullTime;
    private Boolean previousDaylightCycle;

    private Phase phase;
    private BukkitTask loopTask;

    /**
     * Phase starts as WARMUP so getState can report a status label even before start() runs.
     */
    public TowerStandMode(StreamGamesPlugin plugin) {
        super("towerstand");
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
        this.phase = Phase.WARMUP;
    }

    /**
     * Order matters: resolve the anchor, clamp config, reset state, record-and-build the arena,
     * freeze night, clear the footprint, place the streamer, then register listeners and start the
     * loop. If no world can be resolved it returns with running still false and nothing
     * registered.
     */
    @Override
    public void start() {
        ArenaAnchor anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning("TowerStand could not resolve setup world/anchor.");
            return;
        }

        this.world = anchor.world();
        this.centerX = anchor.centerX();
        this.centerZ = anchor.centerZ();
        this.floorY = anchor.floorY();

        // Clamping keeps timers non-negative and counts at least 1; finalWave is forced into
        // 1..10, so a configured 15 becomes 10 and 0 becomes 1.
        warmupSeconds = Math.max(0, plugin.getConfig().getInt("game.towerstand.warmup-seconds", DEFAULT_WARMUP_SECONDS));
        intermissionSeconds = Math.max(0, plugin.getConfig().getInt("game.towerstand.intermission-seconds", DEFAULT_INTERMISSION_SECONDS));
        finalWave = Math.max(1, Math.min(DEFAULT_FINAL_WAVE, plugin.getConfig().getInt("game.towerstand.final-wave", DEFAULT_FINAL_WAVE)));
        maxAliveMobs = Math.max(1, plugin.getConfig().getInt("game.towerstand.max-alive-mobs", DEFAULT_MAX_ALIVE_MOBS));
        minibossHealth = Math.max(1.0, plugin.getConfig().getDouble("game.towerstand.miniboss-health", DEFAULT_MINIBOSS_HEALTH));
        waveSpikeCount = Math.max(1, plugin.getConfig().getInt("game.towerstand.wave-spike-count", DEFAULT_WAVE_SPIKE_COUNT));

        running = true;
        gameOver = false;
        miniBossActive = false;
        streamerDisconnected = false;
        previousWorldFullTime = 0L;
        previousDaylightCycle = null;
        currentWave = 0;
        mobsRemaining = 0;
        currentWaveTotalMobs = 0;
        totalMobsKilled = 0;
        phaseTimerSeconds = warmupSeconds;

        aliveMobs.clear();
        spawnedEntities.clear();
        pendingSpawns.clear();
        currentWaveTypes.clear();
        miniBossId = null;
        originalBlocks.clear();
        originalStates.clear();

        // Building first means every block the arena touches is recorded in originalBlocks before
        // it changes; the entity sweeps that follow then operate on the finished footprint.
        buildArenaTracked(centerX, floorY, centerZ);
        forceNightTime();
        // The three cleanup counts are held until the listener and loop are running, then reported
        // to the overlay below.
        int removedStartHostiles = clearHostilesInArena();
        int movedStartAmbient = evacuateAmbientLivingFromArena();
        int removedStartItems = clearLooseItemsInArena();

        // Aims at the centre block, one above the floor, facing yaw 180; ensureBreathableLocation
        // lifts it above the column's highest block if that is higher and then climbs to a
        // two-block air gap.
        this.streamerSpawn = ensureBreathableLocation(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5, 180.0f, 0.0f));
        // Returns null when nobody is online; the loop's ensureStreamerSelected then keeps
        // retrying every second.
        this.streamerId = pickStreamer(world, streamerSpawn);

        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamerOnStart(streamer);
        }

        setPhase(Phase.WARMUP, warmupSeconds);

        // Registering before startLoop ensures the first loop tick and any gift already see the
        // move, death and spawn handlers active.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startLoop();

        if (removedStartHostiles > 0) {
            overlayState.recordSystem("Tower Stand cleanup: removed " + removedStartHostiles + " hostile mobs from arena start");
        }
        if (movedStartAmbient > 0) {
            overlayState.recordSystem("Tower Stand cleanup: moved " + movedStartAmbient + " ambient entities from arena start");
        }
        if (removedStartItems > 0) {
            overlayState.recordSystem("Tower Stand cleanup: removed " + removedStartItems + " loose items from arena start");
        }

        overlayState.recordSystem("Tower Stand started");
        plugin.refreshOverlayState();
    }

    /**
     * Cancels the loop and unregisters handlers first so no tick or event runs during teardown,
     * then moves players out before restoreTerrain so nobody is standing inside blocks as they
     * return. Safe to reach after triggerGameOver, because every step tolerates already-cleared
     * state.
     */
    @Override
    public void stop() {
        running = false;

        if (loopTask != null) {
            loopTask.cancel();
            loopTask = null;
        }

        HandlerList.unregisterAll(this);
        // Cleared early so nothing queued can be spawned by a late call while the arena is being
        // dismantled.
        pendingSpawns.clear();
        evacuatePlayersFromArena();

        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            clearStreamerDebuffs(streamer);
            streamer.setInvulnerable(false);
        }

        // Sweeps monsters in the footprint, then removes tracked golems and fireworks wherever
        // they stand.
        clearHostilesInArena();
        removeSpawnedEntities();
        evacuateAmbientLivingFromArena();
        clearLooseItemsInArena();
        restoreWorldTime();
        // Terrain is restored last, after all entity sweeps have used the arena footprint.
        restoreTerrain();

        aliveMobs.clear();
        miniBossId = null;
        miniBossActive = false;
        currentWaveTotalMobs = 0;

        // gameOver is set by defeat and victory, which already broadcast their own result, so the
        // generic stopped message only appears for a manual stop.
        if (!gameOver) {
            overlayState.recordSystem("Tower Stand stopped");
        }
        plugin.refreshOverlayState();
    }

    /**
     * Captures the world clock and daylight rule before changing them so restoreWorldTime can undo
     * both; with the cycle off the world stays at night for the whole game.
     */
    private void forceNightTime() {
        if (world == null) {
            return;
        }

        this.previousWorldFullTime = world.getFullTime();
        this.previousDaylightCycle = world.getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE);

        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        world.setTime(18_000L); // Midnight: stable night state for arena survival.
    }

    private void restoreWorldTime() {
        if (world == null) {
            return;
        }

        // setFullTime restores the absolute clock, including the day count, rather than only the
        // time of day.
        world.setFullTime(previousWorldFullTime);
        if (previousDaylightCycle != null) {
            world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, previousDaylightCycle);
        }
    }

    /**
     * Maps the coin value to one of five tiers (999+, 499+, 99+, 5+, 1+), each a coin flip between
     * helping and hindering the streamer. Helpful branches require the streamer to be online; with
     * nobody online the flip falls through to the harmful branch. Values below 1 change nothing
     * but still flush the queue and refresh the overlay.
     */
    @Override
    public void handleEvent(GameEvent event) {
        if (!running || phase == Phase.GAMEOVER) {
            return;
        }

        int coins = event.getCoins();
        String username = event.getUsername();
        Player streamer = getStreamerPlayer();

        // Top tier: half the time a gift for the streamer, otherwise a champion with escorts.
        // Within the gift, Bulwark needs an online streamer and a second flip; Guardian Blessing
        // is the fallback and still summons the golem when the streamer is offline.
        if (coins >= 999) {
            if (random.nextBoolean()) {
                if (streamer != null && random.nextBoolean()) {
                    grantNetheriteBulwark(streamer);
                    announceGift(username, "granted Netherite Bulwark: auto-equipped full netherite armor (Protection IV, Unbreaking III)");
                } else {
                    // healed stays 0 when offline, and the message is assembled from whichever
                    // parts actually happened.
                    double healed = streamer == null ? 0.0 : grantGuardianBlessing(streamer);
                    boolean guardianSummoned = summonGuardianAngel(username);
                    StringBuilder message = new StringBuilder("granted Guardian Blessing");
                    if (streamer != null) {
                        message.append(": restored ").append(describeHealing(healed))
                            .append(", gave ").append(5).append(" enchanted golden apples");
                        if (guardianSummoned) {
                            message.append(", and summoned Guardian Angel (iron golem) for 60s");
                        }
                    } else if (guardianSummoned) {
                        message.append(": summoned Guardian Angel (iron golem) for 60s");
                    } else {
                        message.append(": no valid streamer target for apples or healing");
                    }
                    announceGift(username, message.toString());
                }
            } else {
                // The champion is queued before its escorts, so in the FIFO queue it spawns first
                // once slots free up.
                queueMiniBoss(username);
                enqueueRandomWaveMobs(CHAMPION_ESCORT_COUNT);
                announceGift(username, "queued Champion miniboss zombie (" + formatNumber(minibossHealth) + " HP, diamond armor, Speed I, Strength I) + 5 escort mobs");
            }
        } else if (coins >= 499) {
            if (random.nextBoolean() && streamer != null) {
                double healed = grantDivinePower(streamer);
                announceGift(username, "granted Divine Power: restored " + describeHealing(healed)
                    + ", cleared Darkness and Slowness, and granted Resistance I, Strength I, and Absorption I for 8s");
            } else {
                // Queues twice the configured spike count (default 5, so 10 mobs); the debuffs
                // stack onto any remaining Darkness and Slowness via stackPotionEffect.
                enqueueRandomWaveMobs(waveSpikeCount * 2);
                if (streamer != null) {
                    stackPotionEffect(streamer, PotionEffectType.DARKNESS, 8, 1);
                    stackPotionEffect(streamer, PotionEffectType.SLOWNESS, 6, 0);
                }
                announceGift(username, "triggered Horde: queued 10 extra current-wave mobs, applied Darkness for 8s and Slowness for 6s");
            }
        } else if (coins >= 99) {
            if (random.nextBoolean() && streamer != null) {
                stackPotionEffect(streamer, PotionEffectType.REGENERATION, 6, 2);
                stackPotionEffect(streamer, PotionEffectType.RESISTANCE, 4, 0);
                stackPotionEffect(streamer, PotionEffectType.GLOWING, 5, 0);
                world.spawnParticle(Particle.TOTEM_OF_UNDYING, streamer.getEyeLocation(), 50, 0.5, 0.5, 0.5, 0.1);
                announceGift(username, "applied Regeneration III for 6s, Resistance I for 4s, and Glowing for 5s");
            } else {
                enqueueRandomWaveMobs(waveSpikeCount);
                // Only mobs already spawned get the speed boost; the ones just queued do not. The
                // effect is 160 ticks (8 s) at amplifier 0, and the force flag overrides an
                // existing Speed effect.
                for (UUID mobId : new HashSet<>(aliveMobs)) {
                    Entity entity = Bukkit.getEntity(mobId);
                    if (entity instanceof LivingEntity living && entity.isValid() && !entity.isDead()) {
                        living.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20 * 8, 0, false, true, true), true);
                    }
                }
                announceGift(username, "triggered Wave Spike: queued 5 extra current-wave mobs, active mobs gain Speed I for 8s");
            }
        } else if (coins >= 5) {
            if (random.nextBoolean() && streamer != null) {
                stackPotionEffect(streamer, PotionEffectType.REGENERATION, 5, 1);
                world.spawnParticle(Particle.HEART, streamer.getEyeLocation(), 10, 0.5, 0.5, 0.5, 0.1);
                announceGift(username, "applied Regeneration II for 5s");
            } else {
                enqueueSpecificMob(EntityType.SKELETON, 1);
                announceGift(username, "queued 1 skeleton");
            }
        } else if (coins >= 1) {
            if (random.nextBoolean() && streamer != null) {
                double healed = healPlayer(streamer, 4.0);
                announceGift(username, "restored " + describeHealing(healed));
            } else {
                enqueueSpecificMob(EntityType.ZOMBIE, 1);
                announceGift(username, "queued 1 zombie");
            }
        }

        // Flushing right away makes gift mobs appear immediately instead of waiting up to a second
        // for the next loop tick.
        flushPendingSpawns();
        plugin.refreshOverlayState();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Builds the overlay payload in insertion order via LinkedHashMap. Streamer health reads 0 and
     * max health defaults to 20 when the streamer is offline or has no max-health attribute;
     * counters are clamped at 0 and health is rounded to one decimal.
     */
    @Override
    public Map<String, Object> getState() {
        Player streamer = getStreamerPlayer();
        double streamerHealth = streamer == null ? 0.0 : streamer.getHealth();
        double streamerMaxHealth = 20.0;
        if (streamer != null) {
            AttributeInstance attr = streamer.getAttribute(Attribute.MAX_HEALTH);
            if (attr != null) {
                streamerMaxHealth = attr.getValue();
            }
        }

        Map<String, Object> state = new LinkedHashMap<>();
        state.put("wave", currentWave);
        state.put("finalWave", finalWave);
        state.put("mobsRemaining", Math.max(0, mobsRemaining));
        state.put("waveTotalMobs", Math.max(0, currentWaveTotalMobs));
        state.put("mobsKilled", Math.max(0, totalMobsKilled));
        state.put("streamerHealth", round1(streamerHealth));
        state.put("streamerMaxHealth", round1(streamerMaxHealth));
        state.put("status", phase.label);
        state.put("timerSeconds", Math.max(0, phaseTimerSeconds));
        state.put("countdownTitleEnabled", false);
        state.put("minibossActive", miniBossActive);
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    /**
     * Handles only tagged mobs that die in the arena world: clears their loot and XP, and takes
     * them out of tracking and the remaining count. Removing the UUID from aliveMobs here keeps
     * cleanupMobTracking from counting the same mob a second time.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        if (!running) {
            return;
        }

        Entity entity = event.getEntity();
        if (world == null || entity instanceof Player || !entity.getWorld().equals(world)) {
            return;
        }

        if (!entity.hasMetadata(MOB_METADATA_KEY)) {
            return;
        }

        event.getDrops().clear();
        event.setDroppedExp(0);

        UUID entityId = entity.getUniqueId();
        aliveMobs.remove(entityId);
        spawnedEntities.remove(entityId);

        // The guard keeps the counter from going negative when a mob dies after its count was
        // already dropped elsewhere.
        if (mobsRemaining > 0) {
            mobsRemaining--;
        }
        totalMobsKilled++;

        // A champion death clears the mini-boss flags and celebrates; the colour codes are
        // stripped from the custom name so the overlay and broadcast get plain text.
        if (entity.hasMetadata(MINIBOSS_METADATA_KEY)) {
            miniBossActive = false;
            miniBossId = null;
            String rawName = entity.getCustomName();
            String cleanName = rawName == null ? "Champion" : ChatColor.stripColor(rawName);
            Bukkit.broadcastMessage(ChatColor.LIGHT_PURPLE + "[TowerStand] " + ChatColor.GOLD + cleanName + ChatColor.LIGHT_PURPLE + " was defeated!");
            overlayState.recordSystem("Tower Stand mini-boss defeated: " + cleanName);
            launchFirework(entity.getLocation(), Color.ORANGE, Color.YELLOW);
        }

        plugin.refreshOverlayState();
    }

    /**
     * Cancels every non-CUSTOM creature spawn inside the arena footprint. Mobs spawned through
     * World.spawnEntity arrive with reason CUSTOM and pass, while natural spawns in the arena are
     * blocked.
     */
    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!running || world == null) {
            return;
        }

        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM) {
            return;
        }

        Location location = event.getLocation();
        if (!location.getWorld().equals(world)) {
            return;
        }

        if (isInArenaFootprint(location)) {
            event.setCancelled(true);
        }
    }

    /**
     * Blocks digging of the glass floor layer only; the walls are barriers and the interior is
     * air.
     */
    @EventHandler
    public void onBlockDamage(BlockDamageEvent event) {
        if (!running || world == null) {
            return;
        }

        if (isProtectedFloorBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!running || world == null) {
            return;
        }

        if (isProtectedFloorBlock(event.getBlock())) {
            event.setCancelled(true);
        }
    }

    /**
     * Only the streamer's death ends the game; drops and XP are cleared so nothing is left behind,
     * and the death spot becomes the defeat firework position.
     */
    @EventHandler
    public void onStreamerDeath(PlayerDeathEvent event) {
        if (!running || phase == Phase.GAMEOVER) {
            return;
        }
        if (!isStreamer(event.getEntity())) {
            return;
        }

        event.getDrops().clear();
        event.setDroppedExp(0);
        triggerGameOver(event.getEntity().getLocation());
    }

    /**
     * Strips Slowness and Darkness and invulnerability from the streamer on the way out, then
     * flags the disconnect so flushPendingSpawns stops. Queued requests are kept, not cleared.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!running || streamerId == null) {
            return;
        }
        if (!streamerId.equals(event.getPlayer().getUniqueId())) {
            return;
        }

        clearStreamerDebuffs(event.getPlayer());
        event.getPlayer().setInvulnerable(false);
        streamerDisconnected = true;
        overlayState.recordSystem("Tower Stand: streamer disconnected, spawning paused");
        Bukkit.broadcastMessage(ChatColor.YELLOW + "[TowerStand] Streamer disconnected. Spawning paused.");
        plugin.refreshOverlayState();
    }

    /**
     * The flag is reset before flushing so the backlog queued while the streamer was away spawns
     * immediately; the streamer is also returned to the arena spawn.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!running || streamerId == null) {
            return;
        }
        if (!streamerId.equals(event.getPlayer().getUniqueId())) {
            return;
        }

        streamerDisconnected = false;
        prepareStreamerOnReconnect(event.getPlayer());
        overlayState.recordSystem("Tower Stand: streamer reconnected");
        Bukkit.broadcastMessage(ChatColor.GREEN + "[TowerStand] Streamer reconnected. Spawning resumed.");
        flushPendingSpawns();
        plugin.refreshOverlayState();
    }

    /**
     * Teleports the streamer back to the spawn on any move that leaves the arena world, strays
     * more than 5.9 blocks on X or Z from the centre block's middle, or drops below floorY - 1.
     */
    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!running || world == null || streamerSpawn == null) {
            return;
        }
        if (!isStreamer(event.getPlayer())) {
            return;
        }

        Location to = event.getTo();
        if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
            event.getPlayer().teleport(streamerSpawn);
            return;
        }

        // The walls occupy 4.5 to 5.5 blocks from the centre point, so 5.9 only trips once the
        // player is past the wall's outer face. Example with centreX 100: x 106.5 gives |106.5 -
        // 100.5| = 6 > 5.9, so the player is returned.
        boolean outsideBounds = Math.abs(to.getX() - (centerX + 0.5)) > 5.9
                || Math.abs(to.getZ() - (centerZ + 0.5)) > 5.9
                || to.getY() < floorY - 1;

        if (outsideBounds) {
            event.getPlayer().teleport(streamerSpawn);
            event.getPlayer().sendMessage(ChatColor.GRAY + "You left the arena. Returned to center.");
        }
    }

    /**
     * Runs every 20 ticks (1 s) after a 1 s delay. Each tick selects and sustains the streamer,
     * prunes tracking before flushing so freed slots are used the same tick, then advances the
     * current phase and refreshes the overlay.
     */
    private void startLoop() {
        this.loopTask = new BukkitRunnable() {
            @Override
            public void run() {
                // Once running is false, after defeat, victory or stop, the task cancels itself on
                // its next run.
                if (!running) {
                    loopTask = null;
                    cancel();
                    return;
                }

                ensureStreamerSelected();
                sustainStreamer();
                cleanupMobTracking();
                flushPendingSpawns();

                switch (phase) {
                    case WARMUP -> tickWarmup();
                    case FIGHTING -> tickFight();
                    case INTERMISSION -> tickIntermission();
                    case GAMEOVER -> {
                        // No timer logic needed once gameover is set.
                    }
                }

                plugin.refreshOverlayState();
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * Counts down one per loop tick: a 10 s warmup starts wave 1 on the tenth tick, and a 0 s
     * warmup starts it on the first.
     */
    private void tickWarmup() {
        if (phaseTimerSeconds > 0) {
            phaseTimerSeconds--;
        }
        if (phaseTimerSeconds <= 0) {
            startNextWave();
        }
    }

    /**
     * mobsRemaining includes queued requests, so a wave stays open until every queued mob has
     * spawned and died, been dropped as failed, or been pruned.
     */
    private void tickFight() {
        if (mobsRemaining > 0) {
            return;
        }
        if (currentWave >= finalWave) {
            triggerVictory();
        } else {
            startIntermission();
        }
    }

    private void tickIntermission() {
        if (phaseTimerSeconds > 0) {
            phaseTimerSeconds--;
        }
        if (phaseTimerSeconds <= 0) {
            startNextWave();
        }
    }

    /**
     * Guarded so it cannot run after game over, and it turns into victory if called when the final
     * wave is already done.
     */
    private void startNextWave() {
        if (!running || phase == Phase.GAMEOVER) {
            return;
        }
        if (currentWave >= finalWave) {
            triggerVictory();
            return;
        }

        // Mobs still counted from gifts during warmup or intermission carry into the new wave.
        // Example: 3 queued gift mobs plus wave 2's plan of 8 gives a displayed total of 11, and
        // all 11 must die.
        int carryoverMobs = Math.max(0, mobsRemaining);
        currentWave++;
        currentWaveTypes.clear();
        currentWaveTypes.addAll(resolveWaveTypes(currentWave));

        WavePlan wavePlan = resolveWavePlan(currentWave);
        currentWaveTotalMobs = carryoverMobs + wavePlan.totalMobs();
        // enqueueWavePlan runs before setPhase(FIGHTING), so enqueueSpecificMob does not add the
        // plan's mobs to currentWaveTotalMobs a second time.
        enqueueWavePlan(wavePlan);
        setPhase(Phase.FIGHTING, 0);

        Bukkit.broadcastMessage(ChatColor.GOLD + "[TowerStand] Wave " + currentWave + "/" + finalWave
            + " begins!" + ChatColor.GRAY + " (" + currentWaveTotalMobs + " mobs)");
        overlayState.recordSystem("Tower Stand wave " + currentWave + "/" + finalWave + " started");
        flushPendingSpawns();
    }

    /**
     * With a 0 s intermission the next wave starts within this same call instead of waiting a
     * tick.
     */
    private void startIntermission() {
        if (!running || phase == Phase.GAMEOVER) {
            return;
        }
        if (currentWave >= finalWave) {
            triggerVictory();
            return;
        }

        setPhase(Phase.INTERMISSION, intermissionSeconds);
        Bukkit.broadcastMessage(ChatColor.AQUA + "[TowerStand] Wave " + currentWave + "/" + finalWave + " cleared."
            + ChatColor.GRAY + " Next wave in " + intermissionSeconds + "s.");
        overlayState.recordSystem("Tower Stand wave " + currentWave + "/" + finalWave + " cleared");

        if (intermissionSeconds <= 0) {
            startNextWave();
        }
    }

    private void setPhase(Phase next, int timerSeconds) {
        this.phase = next;
        this.phaseTimerSeconds = Math.max(0, timerSeconds);
    }

    /**
     * During a fight, the extra mobs are added to the displayed total directly; outside a fight
     * they are picked up as carryover when the next wave starts. Before wave 1 the pool comes from
     * resolveWaveTypes(1), which yields zombies only.
     */
    private void enqueueRandomWaveMobs(int count) {
        int safeCount = Math.max(0, count);
        if (safeCount == 0) {
            return;
        }

        if (phase == Phase.FIGHTING) {
            currentWaveTotalMobs += safeCount;
        }

        List<EntityType> types = currentWaveTypes.isEmpty()
                ? resolveWaveTypes(Math.max(1, currentWave))
                : currentWaveTypes;
        enqueueRandomMobs(safeCount, types);
    }

    /**
     * Each request adds one to mobsRemaining; the wave plan also goes through here, one call per
     * WaveSpawn.
     */
    private void enqueueSpecificMob(EntityType type, int count) {
        int safeCount = Math.max(0, count);
        if (safeCount == 0) {
            return;
        }

        if (phase == Phase.FIGHTING) {
            currentWaveTotalMobs += safeCount;
        }

        for (int i = 0; i < safeCount; i++) {
            pendingSpawns.addLast(new SpawnRequest(type, false, ""));
            mobsRemaining++;
        }
    }

    /**
     * A zombie request flagged as mini-boss; the gifter name later becomes the champion's display
     * name.
     */
    private void queueMiniBoss(String username) {
        pendingSpawns.addLast(new SpawnRequest(EntityType.ZOMBIE, true, username));
        mobsRemaining++;
        if (phase == Phase.FIGHTING) {
            currentWaveTotalMobs++;
        }
    }

    /**
     * Each mob's type is drawn uniformly from the pool; a null or empty pool falls back to
     * zombies.
     */
    private void enqueueRandomMobs(int count, List<EntityType> types) {
        int safeCount = Math.max(0, count);
        if (safeCount == 0) {
            return;
        }

        List<EntityType> pool = types == null || types.isEmpty() ? List.of(EntityType.ZOMBIE) : types;
        for (int i = 0; i < safeCount; i++) {
            EntityType type = pool.get(random.nextInt(pool.size()));
            pendingSpawns.addLast(new SpawnRequest(type, false, ""));
            mobsRemaining++;
        }
    }

    /**
     * Fills only the free alive slots: with a cap of 40 and 37 alive, 3 requests spawn and the
     * rest wait. It does nothing while no streamer is chosen, the streamer is offline, or the game
     * is over.
     */
    private void flushPendingSpawns() {
        if (!running || world == null || phase == Phase.GAMEOVER) {
            return;
        }
        if (streamerId == null || streamerDisconnected) {
            return;
        }

        int alive = aliveMobs.size();
        int slots = Math.max(0, maxAliveMobs - alive);

        while (slots > 0 && !pendingSpawns.isEmpty()) {
            SpawnRequest request = pendingSpawns.pollFirst();
            if (request == null) {
                break;
            }

            // A failed spawn does not use a slot, but its count is dropped from mobsRemaining so
            // the wave can still finish.
            boolean spawned = spawnMobRequest(request);
            if (spawned) {
                slots--;
            } else if (mobsRemaining > 0) {
                mobsRemaining--;
            }
        }
    }

    /**
     * Places the mob at a random edge spot inside the walls; a spawn that throws, or one that
     * produces a non-living entity, counts as failed.
     */
    private boolean spawnMobRequest(SpawnRequest request) {
        if (world == null) {
            return false;
        }

        Location spawn = randomEdgeSpawnLocation();
        Entity entity;
        try {
            entity = world.spawnEntity(spawn, request.type());
        } catch (Exception ex) {
            plugin.getLogger().warning("TowerStand failed to spawn mob: " + ex.getMessage());
            return false;
        }

        if (!(entity instanceof LivingEntity living)) {
            entity.remove();
            return false;
        }

        configureBaseMob(living);
        // Only a flagged request whose entity really is a zombie gets the champion setup.
        if (request.miniBoss() && living instanceof Zombie zombie) {
            configureMiniBoss(zombie, request.gifterName());
        }

        aliveMobs.add(entity.getUniqueId());
        spawnedEntities.add(entity.getUniqueId());
        return true;
    }

    /**
     * Persistence and no despawn-when-far keep tracked mobs from vanishing and skewing the counts;
     * the metadata tag is what onEntityDeath filters on.
     */
    private void configureBaseMob(LivingEntity living) {
        living.setRemoveWhenFarAway(false);
        living.setCanPickupItems(false);
        living.setPersistent(true);
        living.setMetadata(MOB_METADATA_KEY, new FixedMetadataValue(plugin, true));
        applyZeroDropChances(living);
    }

    /**
     * Raises the base max-health attribute before setting current health, since health cannot
     * exceed the maximum. Example: the default 50 gives a 50 HP champion.
     */
    private void configureMiniBoss(Zombie zombie, String gifterName) {
        zombie.setMetadata(MINIBOSS_METADATA_KEY, new FixedMetadataValue(plugin, true));

        String championOwner = gifterName == null || gifterName.isBlank() ? "Viewer" : gifterName;
        zombie.setCustomName(ChatColor.GOLD + championOwner + " Champion");
        zombie.setCustomNameVisible(true);

        AttributeInstance maxHealth = zombie.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            maxHealth.setBaseValue(minibossHealth);
        }
        zombie.setHealth(Math.min(minibossHealth, zombie.getMaxHealth()));

        EntityEquipment equipment = zombie.getEquipment();
        if (equipment != null) {
            equipment.setHelmet(new ItemStack(Material.DIAMOND_HELMET));
            equipment.setChestplate(new ItemStack(Material.DIAMOND_CHESTPLATE));
            equipment.setLeggings(new ItemStack(Material.DIAMOND_LEGGINGS));
            equipment.setBoots(new ItemStack(Material.DIAMOND_BOOTS));
        }
        // Re-applied after equipping so the newly given diamond armour is also set to a zero drop
        // chance.
        applyZeroDropChances(zombie);

        zombie.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 0, false, true, true));
        zombie.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, Integer.MAX_VALUE, 0, false, true, true));

        miniBossActive = true;
        miniBossId = zombie.getUniqueId();
    }

    /**
     * Clears Slowness and Darkness, heals to full, and stacks 8 s of Resistance, Strength and
     * Absorption at amplifier 0; returns the HP actually restored for the announcement.
     */
    private double grantDivinePower(Player streamer) {
        if (streamer == null) {
            return 0.0;
        }
        clearStreamerDebuffs(streamer);
        double healed = fullyHealPlayer(streamer);
        stackPotionEffect(streamer, PotionEffectType.RESISTANCE, 8, 0);
        stackPotionEffect(streamer, PotionEffectType.STRENGTH, 8, 0);
        stackPotionEffect(streamer, PotionEffectType.ABSORPTION, 8, 0);
        World streamerWorld = streamer.getWorld();
        streamerWorld.spawnParticle(Particle.TOTEM_OF_UNDYING, streamer.getEyeLocation(), 100, 0.5, 0.5, 0.5, 0.1);
        streamerWorld.playSound(streamer.getLocation(), Sound.ITEM_TOTEM_USE, 1.0f, 1.0f);
        return healed;
    }

    /**
     * Heals to full and gives 5 enchanted golden apples; any that do not fit in the inventory are
     * dropped at the streamer's feet.
     */
    private double grantGuardianBlessing(Player streamer) {
        if (streamer == null) {
            return 0.0;
        }
        double healed = fullyHealPlayer(streamer);
        Map<Integer, ItemStack> leftover = streamer.getInventory().addItem(new ItemStack(Material.ENCHANTED_GOLDEN_APPLE, 5));
        for (ItemStack item : leftover.values()) {
            streamer.getWorld().dropItemNaturally(streamer.getLocation(), item);
        }
        return healed;
    }

    /**
     * Existing armour is stashed into the inventory, or dropped, before the enchanted netherite
     * set replaces it.
     */
    private void grantNetheriteBulwark(Player streamer) {
        if (streamer == null) {
            return;
        }
        equipArmorSet(
            streamer,
            createEnchantedArmor(Material.NETHERITE_HELMET),
            createEnchantedArmor(Material.NETHERITE_CHESTPLATE),
            createEnchantedArmor(Material.NETHERITE_LEGGINGS),
            createEnchantedArmor(Material.NETHERITE_BOOTS)
        );
    }

    /**
     * The golem goes into spawnedEntities but not aliveMobs and carries no mob tag, so it never
     * counts toward the cap or the wave. A delayed task removes it after 1200 ticks (60 s), and
     * the end-of-game sweep removes it sooner if needed.
     */
    private boolean summonGuardianAngel(String username) {
        if (world == null) {
            return false;
        }
        Entity entity;
        try {
            entity = world.spawnEntity(randomEdgeSpawnLocation(), EntityType.IRON_GOLEM);
        } catch (Exception ex) {
            plugin.getLogger().warning("TowerStand failed to spawn guardian golem: " + ex.getMessage());
            return false;
        }

        if (!(entity instanceof IronGolem golem)) {
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
            return false;
        }

        golem.setCustomName(ChatColor.GREEN + (username == null || username.isBlank() ? "Viewer" : username) + "'s Guardian");
        golem.setCustomNameVisible(true);
        golem.setPersistent(true);
        golem.setRemoveWhenFarAway(false);
        golem.setCanPickupItems(false);

        UUID guardianId = golem.getUniqueId();
        spawnedEntities.add(guardianId);
        // Untracks first so removeSpawnedEntities will not try the same entity again, then removes
        // the golem only if it still exists.
        new BukkitRunnable() {
            @Override
            public void run() {
                spawnedEntities.remove(guardianId);
                Entity guardian = Bukkit.getEntity(guardianId);
                if (guardian != null && guardian.isValid()) {
                    guardian.remove();
                }
            }
        }.runTaskLater(plugin, 20L * 60L);

        world.playSound(golem.getLocation(), Sound.ENTITY_IRON_GOLEM_REPAIR, 1.0f, 1.0f);
        return true;
    }

    /**
     * Zero chances on every slot mean killed mobs never drop the equipment they hold or wear.
     */
    private void applyZeroDropChances(LivingEntity entity) {
        EntityEquipment equipment = entity.getEquipment();
        if (equipment == null) {
            return;
        }
        equipment.setItemInMainHandDropChance(0.0f);
        equipment.setItemInOffHandDropChance(0.0f);
        equipment.setHelmetDropChance(0.0f);
        equipment.setChestplateDropChance(0.0f);
        equipment.setLeggingsDropChance(0.0f);
        equipment.setBootsDropChance(0.0f);
    }

    /**
     * Reconciles tracked mobs with the world each tick. A living mob in the arena world within mob
     * bounds is kept; one outside the bounds is removed as escaped. A valid mob elsewhere is kept,
     * and a missing, invalid or dead one is untracked and subtracted from mobsRemaining.
     */
    private void cleanupMobTracking() {
        int escapedRemoved = 0;
        for (UUID mobId : new HashSet<>(aliveMobs)) {
            Entity entity = Bukkit.getEntity(mobId);
            if (entity instanceof LivingEntity living && entity.isValid() && !entity.isDead() && entity.getWorld() != null && entity.getWorld().equals(world)) {
                if (isInMobBounds(living.getLocation())) {
                    continue;
                }
                entity.remove();
                escapedRemoved++;
            } else if (entity != null && entity.isValid() && !entity.isDead()) {
                continue;
            }

            aliveMobs.remove(mobId);
            spawnedEntities.remove(mobId);
            if (mobsRemaining > 0) {
                mobsRemaining--;
            }
            // If the vanished mob was the champion, the mini-boss flags are cleared so the overlay
            // stops showing it.
            if (miniBossId != null && miniBossId.equals(mobId)) {
                miniBossId = null;
                miniBossActive = false;
            }
        }
        if (escapedRemoved > 0) {
            overlayState.recordSystem("Tower Stand cleanup: removed " + escapedRemoved + " escaped tracked mob" + (escapedRemoved == 1 ? "" : "s"));
        }
    }

    private void applyHighTierDebuff() {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }
        stackPotionEffect(streamer, PotionEffectType.SLOWNESS, 10, 1);
        stackPotionEffect(streamer, PotionEffectType.DARKNESS, 10, 0);
    }

    @SuppressWarnings("unused")
    private boolean giveGoldenAppleToStreamer() {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return false;
        }

        Map<Integer, ItemStack> leftover = streamer.getInventory().addItem(new ItemStack(Material.GOLDEN_APPLE, 1));
        return leftover.isEmpty();
    }

    /**
     * Moves the streamer to the spawn, clears the inventory and the tracked debuffs, and hands out
     * a diamond sword with a full iron armour set, plus full food, saturation and health.
     */
    private void prepareStreamerOnStart(Player player) {
        player.teleport(streamerSpawn);
        player.getInventory().clear();
        clearStreamerDebuffs(player);

        player.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD, 1));
        player.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET, 1));
        player.getInventory().setChestplate(new ItemStack(Material.IRON_CHESTPLATE, 1));
        player.getInventory().setLeggings(new ItemStack(Material.IRON_LEGGINGS, 1));
        player.getInventory().setBoots(new ItemStack(Material.IRON_BOOTS, 1));

        player.setInvulnerable(false);
        player.setFoodLevel(20);
        player.setSaturation(20.0f);

        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            player.setHealth(Math.min(maxHealth.getValue(), player.getMaxHealth()));
        }
    }

    /**
     * Unlike the start setup, this keeps the inventory and health as they were and only
     * repositions and refeeds the streamer.
     */
    private void prepareStreamerOnReconnect(Player player) {
        player.teleport(streamerSpawn);
        player.setInvulnerable(false);
        player.setFoodLevel(20);
        player.setSaturation(20.0f);
    }

    private void clearStreamerDebuffs(Player player) {
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.removePotionEffect(PotionEffectType.DARKNESS);
    }

    /**
     * Picks a streamer only while none is chosen; once streamerId is set it is never re-picked,
     * even while that player is offline.
     */
    private void ensureStreamerSelected() {
        if (streamerId != null) {
            return;
        }
        if (world == null) {
            return;
        }
        UUID selected = pickStreamer(world, streamerSpawn);
        if (selected == null) {
            return;
        }
        streamerId = selected;
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamerOnStart(streamer);
            streamerDisconnected = false;
        }
    }

    /**
     * Keeps food and saturation topped at 20 so hunger never matters. The disconnected flag also
     * follows the chosen streamer's online state here, independent of the quit and join events.
     */
    private void sustainStreamer() {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            if (streamerId != null) {
                streamerDisconnected = true;
            }
            return;
        }

        streamerDisconnected = false;
        if (streamer.getFoodLevel() < 20) {
            streamer.setFoodLevel(20);
        }
        if (streamer.getSaturation() < 20.0f) {
            streamer.setSaturation(20.0f);
        }
        // Cleared every tick, so the streamer stays damageable throughout the game.
        streamer.setInvulnerable(false);
    }

    /**
     * Idempotent through the GAMEOVER check. Setting running false makes every handler return
     * early and lets the loop cancel itself. The stop request is scheduled for the next server
     * tick instead of being made inside the death event, and only if this mode is still the active
     * game.
     */
    private void triggerGameOver(Location source) {
        if (phase == Phase.GAMEOVER) {
            return;
        }

        gameOver = true;
        running = false;
        setPhase(Phase.GAMEOVER, 0);
        int removedHostiles = clearHostilesInArena();
        removeSpawnedEntities();
        int movedAmbient = evacuateAmbientLivingFromArena();
        int removedItems = clearLooseItemsInArena();
        aliveMobs.clear();
        pendingSpawns.clear();
        miniBossId = null;
        miniBossActive = false;
        currentWaveTotalMobs = 0;

        Bukkit.broadcastMessage(ChatColor.RED + "[TowerStand] GAME OVER! Final wave: " + currentWave
            + ChatColor.GRAY + " | " + ChatColor.RED + "Total kills: " + totalMobsKilled);
        overlayState.recordSystem("Tower Stand game over: wave " + currentWave + ", kills " + totalMobsKilled);
        if (removedHostiles > 0) {
            overlayState.recordSystem("Tower Stand cleanup: removed " + removedHostiles + " hostile mobs");
        }
        if (movedAmbient > 0) {
            overlayState.recordSystem("Tower Stand cleanup: moved " + movedAmbient + " ambient entities");
        }
        if (removedItems > 0) {
            overlayState.recordSystem("Tower Stand cleanup: removed " + removedItems + " loose arena items");
        }

        sendTitleToPlayers(
            ChatColor.RED + "Defeat",
            ChatColor.GRAY + "Tower fell at wave " + currentWave,
            Sound.ENTITY_WITHER_DEATH,
            0.8f,
            1.0f
        );

        // Fires one block above the death spot, or over the arena centre when no location was
        // given.
        Location fireworkLoc = source == null || world == null ? null : source.clone().add(0.0, 1.0, 0.0);
        if (fireworkLoc == null && world != null) {
            fireworkLoc = new Location(world, centerX + 0.5, floorY + 1.5, centerZ + 0.5);
        }
        launchFirework(fireworkLoc, Color.RED, Color.MAROON);

        plugin.refreshOverlayState();
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (plugin.getGameManager().hasActiveGame() && getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
                plugin.getGameManager().stopGame();
                plugin.refreshOverlayState();
            }
        });
    }

    /**
     * Mirrors triggerGameOver, but celebrates at the arena centre and delays the stop request by
     * VICTORY_STOP_DELAY_TICKS so the title and firework play out first.
     */
    private void triggerVictory() {
        if (phase == Phase.GAMEOVER) {
            return;
        }
        gameOver = true;
        running = false;
        setPhase(Phase.GAMEOVER, 0);
        int removedHostiles = clearHostilesInArena();
        removeSpawnedEntities();
        int movedAmbient = evacuateAmbientLivingFromArena();
        int removedItems = clearLooseItemsInArena();
        aliveMobs.clear();
        pendingSpawns.clear();
        miniBossId = null;
        miniBossActive = false;
        currentWaveTotalMobs = 0;

        Bukkit.broadcastMessage(ChatColor.GREEN + "[TowerStand] Victory! Held through wave " + finalWave
            + ChatColor.GRAY + " | " + ChatColor.GREEN + "Total kills: " + totalMobsKilled);
        overlayState.recordSystem("Tower Stand won: held through wave " + finalWave + " (" + totalMobsKilled + " kills)");
        if (removedHostiles > 0) {
            overlayState.recordSystem("Tower Stand cleanup: removed " + removedHostiles + " hostile mobs");
        }
        if (movedAmbient > 0) {
            overlayState.recordSystem("Tower Stand cleanup: moved " + movedAmbient + " ambient entities");
        }
        if (removedItems > 0) {
            overlayState.recordSystem("Tower Stand cleanup: removed " + removedItems + " loose arena items");
        }

        sendTitleToPlayers(
            ChatColor.GREEN + "Victory!",
            ChatColor.YELLOW + "Tower held through wave " + finalWave,
            Sound.ENTITY_PLAYER_LEVELUP,
            1.0f,
            1.0f
        );

        if (world != null) {
            world.spawnParticle(Particle.FIREWORK, centerX + 0.5, floorY + 2.0, centerZ + 0.5, 60, 1.0, 0.8, 1.0, 0.02);
        }
        Location fireworkLoc = world == null ? null : new Location(world, centerX + 0.5, floorY + 1.5, centerZ + 0.5);
        launchFirework(fireworkLoc, Color.LIME, Color.YELLOW);

        plugin.refreshOverlayState();
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (plugin.getGameManager().hasActiveGame() && getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
                plugin.getGameManager().stopGame();
                plugin.refreshOverlayState();
            }
        }, VICTORY_STOP_DELAY_TICKS);
    }

    /**
     * Sends to every online player, not just those in the arena world. The timings are in ticks: 5
     * to fade in, the stay time from outcomeTitleStayTicks with 35 passed in, and 10 to fade out.
     */
    private void sendTitleToPlayers(String title, String subtitle, Sound sound, float volume, float pitch) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(title, subtitle, 5, outcomeTitleStayTicks(title, 35), 10);
            player.playSound(player.getLocation(), sound, volume, pitch);
        }
    }

    /**
     * A single large-ball firework with a trail; it is tracked in spawnedEntities so the
     * end-of-game sweep can remove it.
     */
    private void launchFirework(Location location, Color primary, Color fade) {
        if (world == null || location == null) {
            return;
        }
        Firework firework = world.spawn(location, Firework.class);
        FireworkMeta meta = firework.getFireworkMeta();
        meta.setPower(1);
        meta.addEffect(FireworkEffect.builder()
                .with(FireworkEffect.Type.BALL_LARGE)
                .withColor(primary)
                .withFade(fade)
                .trail(true)
                .build());
        firework.setFireworkMeta(meta);
        spawnedEntities.add(firework.getUniqueId());
    }

    /**
     * Removes golems, fireworks and any still-tracked mobs wherever they are, then forgets all the
     * IDs.
     */
    private void removeSpawnedEntities() {
        for (UUID id : spawnedEntities) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        spawnedEntities.clear();
    }

    /**
     * Writes back each saved block without physics, then forces any saved tile state back over it.
     * Entries whose world is no longer loaded are skipped and discarded by the final clear.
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
     * Removes any Monster inside the footprint, tracked or not, and returns the count for the
     * overlay.
     */
    private int clearHostilesInArena() {
        if (world == null) {
            return 0;
        }

        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (entity instanceof Monster monster && !monster.isDead() && monster.isValid() && isInArenaFootprint(monster.getLocation())) {
                monster.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Moves non-player, non-monster living entities that this mode did not spawn out of the
     * footprint to the safe exit, scattering each within ±2 blocks so they do not stack. Fall
     * distance is reset so the teleport does not hurt them.
     */
    private int evacuateAmbientLivingFromArena() {
        if (world == null) {
            return 0;
        }

        Location safeBase = resolveSafeExitLocation();
        int moved = 0;
        for (LivingEntity living : world.getLivingEntities()) {
            if (living instanceof Player) {
                continue;
            }
            if (living instanceof Monster) {
                continue;
            }
            if (living.isDead() || !living.isValid()) {
                continue;
            }
            if (spawnedEntities.contains(living.getUniqueId())) {
                continue;
            }
            if (!isInArenaFootprint(living.getLocation())) {
                continue;
            }

            // nextInt(5) - 2 yields -2 to 2 on each horizontal axis.
            Location target = ensureBreathableLocation(safeBase.clone().add(random.nextInt(5) - 2, 0.0, random.nextInt(5) - 2));
            living.teleport(target);
            living.setFallDistance(0.0f);
            moved++;
        }
        return moved;
    }

    /**
     * Deletes dropped item entities inside the footprint and returns how many were removed.
     */
    private int clearLooseItemsInArena() {
        if (world == null) {
            return 0;
        }

        int removed = 0;
        for (Entity entity : world.getEntities()) {
            if (entity instanceof Item item
                    && !item.isDead()
                    && item.isValid()
                    && isInArenaFootprint(item.getLocation())) {
                item.remove();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Sends every player standing in the footprint to one shared safe destination.
     */
    private void evacuatePlayersFromArena() {
        if (world == null) {
            return;
        }

        Location safeDestination = resolveSafeExitLocation();
        for (Player player : world.getPlayers()) {
            if (!isInArenaFootprint(player.getLocation())) {
                continue;
            }
            player.teleport(safeDestination);
            player.setFallDistance(0.0f);
        }
    }

    /**
     * Block-coordinate box covering the 11x11 square from two layers below the floor to two layers
     * above the barrier top (floorY - 2 to floorY + 6 by default), limited to the arena world.
     */
    private boolean isInArenaFootprint(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }

        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        int minX = centerX - ARENA_HALF_SIZE;
        int maxX = centerX + ARENA_HALF_SIZE;
        int minZ = centerZ - ARENA_HALF_SIZE;
        int maxZ = centerZ + ARENA_HALF_SIZE;
        int minY = floorY - 2;
        int maxY = floorY + BARRIER_HEIGHT + 2;

        return y >= minY && y <= maxY && x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /**
     * True only for the floor layer at y == floorY inside the 11x11 square.
     */
    private boolean isProtectedFloorBlock(Block block) {
        if (block == null || world == null || !block.getWorld().equals(world)) {
            return false;
        }

        int x = block.getX();
        int y = block.getY();
        int z = block.getZ();
        int minX = centerX - ARENA_HALF_SIZE;
        int maxX = centerX + ARENA_HALF_SIZE;
        int minZ = centerZ - ARENA_HALF_SIZE;
        int maxZ = centerZ + ARENA_HALF_SIZE;
        return y == floorY && x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /**
     * Wider box than the footprint: ±7 blocks horizontally by default and from the floor up to
     * floorY + 12. A mob below the floor level counts as outside.
     */
    private boolean isInMobBounds(Location location) {
        if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        int minX = centerX - ARENA_HALF_SIZE - MOB_ESCAPE_BUFFER_BLOCKS;
        int maxX = centerX + ARENA_HALF_SIZE + MOB_ESCAPE_BUFFER_BLOCKS;
        int minZ = centerZ - ARENA_HALF_SIZE - MOB_ESCAPE_BUFFER_BLOCKS;
        int maxZ = centerZ + ARENA_HALF_SIZE + MOB_ESCAPE_BUFFER_BLOCKS;
        int minY = floorY;
        int maxY = floorY + BARRIER_HEIGHT + MOB_ESCAPE_VERTICAL_BUFFER;
        return y >= minY && y <= maxY && x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    /**
     * Uses the world spawn unless that lies inside the arena; otherwise a point 11.5 blocks out on
     * the +Z side of the centre, beyond the walls.
     */
    private Location resolveSafeExitLocation() {
        Location candidate = world.getSpawnLocation().clone();
        if (!isInArenaFootprint(candidate)) {
            return ensureBreathableLocation(candidate);
        }
        candidate = new Location(world, centerX + 0.5, floorY + 1.0, centerZ + ARENA_HALF_SIZE + 6.5, 180.0f, 0.0f);
        return ensureBreathableLocation(candidate);
    }

    /**
     * Centres X and Z on the block, starts no lower than one above the column's highest block,
     * then climbs until the feet and head blocks are both air. The search stops at max height
     * minus 2, and the last position is returned if no gap is found. Example: candidate y 64 with
     * highest block 70 starts the search at 71.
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
            var feet = world.getBlockAt(blockX, safe.getBlockY(), blockZ).getType();
            var head = world.getBlockAt(blockX, safe.getBlockY() + 1, blockZ).getType();
            if (feet.isAir() && head.isAir()) {
                break;
            }
            safe.setY(safe.getY() + 1.0);
        }
        return safe;
    }

    /**
     * The same text goes to server chat, with colours, and to the overlay log.
     */
    private void announceGift(String user, String text) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[TowerStand] " + ChatColor.AQUA + user + ChatColor.GRAY + " -> " + ChatColor.WHITE + text);
        overlayState.recordSystem("Tower Stand: " + user + " " + text);
    }

    private void enqueueWavePlan(WavePlan plan) {
        if (plan == null) {
            return;
        }
        for (WaveSpawn spawn : plan.spawns()) {
            enqueueSpecificMob(spawn.type(), spawn.count());
        }
    }

    /**
     * Fixed per-wave plan with waves clamped to 1..10. Totals run 6, 8, 10, 10, 12, 14, 16, 17,
     * 18, 19; skeletons enter at wave 4, spiders at 7, and a witch at 10.
     */
    private WavePlan resolveWavePlan(int waveNumber) {
        int safeWave = Math.max(1, Math.min(DEFAULT_FINAL_WAVE, waveNumber));
        return switch (safeWave) {
            case 1 -> wavePlan(new WaveSpawn(EntityType.ZOMBIE, 6));
            case 2 -> wavePlan(new WaveSpawn(EntityType.ZOMBIE, 8));
            case 3 -> wavePlan(new WaveSpawn(EntityType.ZOMBIE, 10));
            case 4 -> wavePlan(new WaveSpawn(EntityType.ZOMBIE, 8), new WaveSpawn(EntityType.SKELETON, 2));
            case 5 -> wavePlan(new WaveSpawn(EntityType.ZOMBIE, 9), new WaveSpawn(EntityType.SKELETON, 3));
            case 6 -> wavePlan(new WaveSpawn(EntityType.ZOMBIE, 10), new WaveSpawn(EntityType.SKELETON, 4));
            case 7 -> wavePlan(new WaveSpawn(EntityType.ZOMBIE, 10), new WaveSpawn(EntityType.SKELETON, 4), new WaveSpawn(EntityType.SPIDER, 2));
            case 8 -> wavePlan(new WaveSpawn(EntityType.ZOMBIE, 10), new WaveSpawn(EntityType.SKELETON, 4), new WaveSpawn(EntityType.SPIDER, 3));
            case 9 -> wavePlan(new WaveSpawn(EntityType.ZOMBIE, 9), new WaveSpawn(EntityType.SKELETON, 5), new WaveSpawn(EntityType.SPIDER, 4));
            default -> wavePlan(new WaveSpawn(EntityType.ZOMBIE, 9), new WaveSpawn(EntityType.SKELETON, 5), new WaveSpawn(EntityType.SPIDER, 4), new WaveSpawn(EntityType.WITCH, 1));
        };
    }

    /**
     * Wraps the varargs in an immutable list.
     */
    private WavePlan wavePlan(WaveSpawn... spawns) {
        return new WavePlan(List.of(spawns));
    }

    /**
     * Type pool growing with the wave, matching when each type enters the plan table. Example:
     * wave 5 gives zombie and skeleton; waves beyond 10 still give all four.
     */
    private List<EntityType> resolveWaveTypes(int waveNumber) {
        int safeWave = Math.max(1, waveNumber);
        List<EntityType> types = new ArrayList<>();
        types.add(EntityType.ZOMBIE);
        if (safeWave >= 4) {
            types.add(EntityType.SKELETON);
        }
        if (safeWave >= 7) {
            types.add(EntityType.SPIDER);
        }
        if (safeWave >= 10) {
            types.add(EntityType.WITCH);
        }
        return types;
    }

    private Location randomEdgeSpawnLocation() {
        int min = -MOB_SPAWN_EDGE_OFFSET;
        int max = MOB_SPAWN_EDGE_OFFSET;
        boolean alongX = random.nextBoolean();

        int x;
        int z;
        if (alongX) {
            x = centerX + (random.nextBoolean() ? MOB_SPAWN_EDGE_OFFSET : -MOB_SPAWN_EDGE_OFFSET);
            z = centerZ + random.nextInt(max - min + 1) + min;
        } else {
            z = centerZ + (random.nextBoolean() ? MOB_SPAWN_EDGE_OFFSET : -MOB_SPAWN_EDGE_OFFSET);
            x = centerX + random.nextInt(max - min + 1) + min;
        }

        return new Location(world, x + 0.5, floorY + 1.0, z + 0.5);
    }

    private boolean isStreamer(Player player) {
        return streamerId != null && streamerId.equals(player.getUniqueId());
    }

    /**
     * Returns null both when no streamer is chosen and when the chosen player is offline.
     */
    private Player getStreamerPlayer() {
        if (streamerId == null) {
            return null;
        }
        Player player = Bukkit.getPlayer(streamerId);
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * Chooses the player in the target world nearest the anchor by squared distance; with a null
     * anchor all distances are 0, so the first such player wins. If nobody is in that world, the
     * first online player from any world is used.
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

    /**
     * World comes from setup.arena.world, else setup.spawn.world, else the first loaded world. The
     * centre comes from setup.arena.center, else setup.spawn, else the world spawn; the floor is
     * setup.arena.floor-y, else setup.spawn.y - 1, else world spawn Y - 1.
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
        // The default passed to setup.spawn.y is defaultFloorY + 1, so after the - 1 it falls back
        // to world spawn Y - 1. Example: spawn.y 65 gives floor 64.
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y",
            plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);

        return new ArenaAnchor(anchorWorld, resolvedCenterX, resolvedCenterZ, resolvedFloorY);
    }

    @SuppressWarnings("unused")
    private static void buildArena(World world, int centerX, int floorY, int centerZ) {
        for (int dx = -ARENA_HALF_SIZE; dx <= ARENA_HALF_SIZE; dx++) {
            for (int dz = -ARENA_HALF_SIZE; dz <= ARENA_HALF_SIZE; dz++) {
                int x = centerX + dx;
                int z = centerZ + dz;

                world.getBlockAt(x, floorY, z).setType(Material.GLASS, false);

                boolean edge = Math.abs(dx) == ARENA_HALF_SIZE || Math.abs(dz) == ARENA_HALF_SIZE;
                for (int y = 1; y <= BARRIER_HEIGHT; y++) {
                    world.getBlockAt(x, floorY + y, z).setType(edge ? Material.BARRIER : Material.AIR, false);
                }
            }
        }
    }

    /**
     * Lays an 11x11 glass floor at floorY, then BARRIER_HEIGHT layers above it: barriers on the
     * edge ring and air inside, with every change recorded for restoreTerrain.
     */
    private void buildArenaTracked(int centerX, int floorY, int centerZ) {
        for (int dx = -ARENA_HALF_SIZE; dx <= ARENA_HALF_SIZE; dx++) {
            for (int dz = -ARENA_HALF_SIZE; dz <= ARENA_HALF_SIZE; dz++) {
                int x = centerX + dx;
                int z = centerZ + dz;

                setTrackedType(x, floorY, z, Material.GLASS);

                boolean edge = Math.abs(dx) == ARENA_HALF_SIZE || Math.abs(dz) == ARENA_HALF_SIZE;
                for (int y = 1; y <= BARRIER_HEIGHT; y++) {
                    setTrackedType(x, floorY + y, z, edge ? Material.BARRIER : Material.AIR);
                }
            }
        }
    }

    /**
     * Records the original only on the first touch of a coordinate, so a repeated build keeps the
     * pre-game block rather than the arena one. Skips blocks already of the target type, and
     * places without physics.
     */
    private void setTrackedType(int x, int y, int z, Material type) {
        if (world == null) {
            return;
        }

        Block block = world.getBlockAt(x, y, z);
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        if (!originalBlocks.containsKey(key)) {
            originalBlocks.put(key, block.getBlockData().clone());
            // getState yields a snapshot; keeping it lets restoreTerrain write container and other
            // tile contents back with update.
            if (block.getState() instanceof TileState tileState) {
                originalStates.put(key, tileState);
            }
        }
        if (block.getType() != type) {
            block.setType(type, false);
        }
    }
    /**
     * Adds the new duration to whatever remains of the same effect and keeps the higher amplifier.
     * Example: Regeneration amplifier 1 with 60 ticks left plus a 5 s amplifier 1 call becomes 160
     * ticks. Calls with non-positive seconds are ignored.
     */
    private void stackPotionEffect(Player player, PotionEffectType type, int seconds, int amplifier) {
        if (player == null || type == null || seconds <= 0) {
            return;
        }

        int durationTicks = Math.max(20, seconds * 20);
        PotionEffect existing = player.getPotionEffect(type);
        if (existing != null) {
            durationTicks += existing.getDuration();
            amplifier = Math.max(amplifier, existing.getAmplifier());
        }

        player.addPotionEffect(new PotionEffect(type, durationTicks, amplifier, false, true, true), true);
    }

    /**
     * Existing pieces are stashed before being overwritten so the player does not lose them.
     */
    private void equipArmorSet(Player player, ItemStack helmet, ItemStack chestplate, ItemStack leggings, ItemStack boots) {
        if (player == null) {
            return;
        }

        stashArmorPiece(player, player.getInventory().getHelmet());
        stashArmorPiece(player, player.getInventory().getChestplate());
        stashArmorPiece(player, player.getInventory().getLeggings());
        stashArmorPiece(player, player.getInventory().getBoots());

        player.getInventory().setHelmet(helmet);
        player.getInventory().setChestplate(chestplate);
        player.getInventory().setLeggings(leggings);
        player.getInventory().setBoots(boots);
    }

    /**
     * Adds a clone of the piece to the inventory and drops whatever does not fit at the player's
     * feet; empty or air slots are skipped.
     */
    private void stashArmorPiece(Player player, ItemStack armorPiece) {
        if (player == null || armorPiece == null || armorPiece.getType() == Material.AIR) {
            return;
        }

        Map<Integer, ItemStack> leftover = player.getInventory().addItem(armorPiece.clone());
        for (ItemStack item : leftover.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), item);
        }
    }

    /**
     * Unsafe enchanting applies Protection IV and Unbreaking III without the usual level or
     * item-type checks.
     */
    private ItemStack createEnchantedArmor(Material material) {
        ItemStack item = new ItemStack(material, 1);
        item.addUnsafeEnchantment(Enchantment.PROTECTION, 4);
        item.addUnsafeEnchantment(Enchantment.UNBREAKING, 3);
        return item;
    }

    /**
     * Caps at the resolved max and returns the HP actually gained. Example: 18 of 20 healed by 4
     * ends at 20 and returns 2.
     */
    private double healPlayer(Player player, double amount) {
        if (player == null || amount <= 0.0) {
            return 0.0;
        }

        double before = player.getHealth();
        double after = Math.min(resolveMaxHealth(player), before + amount);
        player.setHealth(after);
        return Math.max(0.0, after - before);
    }

    /**
     * Returns the gap that was filled, or 0 when already at full health.
     */
    private double fullyHealPlayer(Player player) {
        if (player == null) {
            return 0.0;
        }

        double before = player.getHealth();
        double after = resolveMaxHealth(player);
        player.setHealth(after);
        return Math.max(0.0, after - before);
    }

    /**
     * Prefers the max-health attribute value and falls back to getMaxHealth when the attribute is
     * absent.
     */
    private double resolveMaxHealth(Player player) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        return maxHealth == null ? player.getMaxHealth() : maxHealth.getValue();
    }

    /**
     * HP is converted to hearts at 2 HP each. Example: 7 becomes "7 HP (3.5 hearts)"; zero or
     * negative reads as already full.
     */
    private String describeHealing(double healedHealthPoints) {
        double safeHealed = Math.max(0.0, healedHealthPoints);
        if (safeHealed <= 0.0) {
            return "0 HP (already at full health)";
        }
        return formatNumber(safeHealed) + " HP (" + formatNumber(safeHealed / 2.0) + " hearts)";
    }

    /**
     * Rounds to one decimal and drops ".0" for whole values. Example: 50.0 becomes "50" and 2.25
     * becomes "2.3".
     */
    private String formatNumber(double value) {
        double rounded = round1(value);
        if (Math.abs(rounded - Math.rint(rounded)) < 1e-9) {
            return Long.toString(Math.round(rounded));
        }
        return Double.toString(rounded);
    }

    /**
     * Math.round rounds halves up, so 22.5 tenths becomes 23, giving 2.3.
     */
    private double round1(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    /**
     * label is the string getState reports as the overlay status.
     */
    private enum Phase {
        WARMUP("warmup"),
        FIGHTING("fighting"),
        INTERMISSION("intermission"),
        GAMEOVER("gameover");

        private final String label;

        Phase(String label) {
            this.label = label;
        }
    }

    /**
     * gifterName is read only for mini-boss requests; the other requests pass an empty string.
     */
    private record SpawnRequest(EntityType type, boolean miniBoss, String gifterName) {
    }

    private record WaveSpawn(EntityType type, int count) {
    }

    /**
     * totalMobs clamps negative counts to 0 so the displayed wave total cannot shrink.
     */
    private record WavePlan(List<WaveSpawn> spawns) {
        private int totalMobs() {
            int total = 0;
            for (WaveSpawn spawn : spawns) {
                total += Math.max(0, spawn.count());
            }
            return total;
        }
    }

    /**
     * World name plus block coordinates; record equality makes it a value key for the terrain
     * maps.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }

    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY) {
    }
}
