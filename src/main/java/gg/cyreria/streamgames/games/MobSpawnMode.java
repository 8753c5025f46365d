/*
 * Runs a chat-driven survival round: it builds a temporary stone arena offset from a configured
 * anchor, moves one streamer into it with a fixed kit, and spawns a boss that only the streamer
 * can damage. Viewers' chat messages that name an allowed mob, and coin gifts mapped to tiered
 * actions, are pushed onto queues. start() snapshots the player and world settings, registers
 * listeners and schedules a per-tick task and a per-second task. The tick task builds the arena in
 * budgeted slices and then drains the queues, while the second task cleans up, retargets mobs,
 * tracks boss health and counts down. stop() puts back the original blocks, chunk tickets, game
 * rules and player state.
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
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Difficulty;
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
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Slime;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Viewers type mob names in chat to spawn them against the streamer, who must defeat a boss with limited lives. */
public class MobSpawnMode extends GameMode implements Listener {
    /**
     * Passed to the superclass constructor as this mode's identifier.
     */
    public static final String MODE_ID = "mobspawn";

    /**
     * Scoreboard tag that prepare() puts on the boss and on every viewer mob; sweep, removeTagged,
     * pushMobs, onCombust and onEntityDeath use it to tell this mode's entities apart.
     */
    private static final String TAG = "tti_mobspawn";
    /**
     * Added to the boss on top of TAG; onBossHit and onEntityDeath use it to single out the boss.
     */
    private static final String BOSS_TAG = "tti_mobspawn_boss";
    /**
     * Maximum number of arena cells placed per tick by buildBudget. With size 25 the shell has 27
     * * 27 * 8 = 5832 cells, so the build takes two ticks: 3000 cells, then 2832.
     */
    private static final int BUILD_BUDGET = 3000;
    /**
     * Immutable lookup from lowercase mob names, with and without spaces, to the mob that a chat
     * message may spawn.
     */
    private static final Map<String, MobChoice> CHAT_MOBS = createChatMobs();
    /**
     * lookupMob checks these before CHAT_MOBS. A message holding any of them as whole words, or
     * equal to one once spaces are removed, is rejected even if it also names an allowed mob, so
     * "zombie wither" spawns nothing.
     */
    private static final Set<String> BANNED = Set.of("wither", "ender dragon", "dragon", "warden",
            "elder guardian", "guardian", "ghast", "happy ghast", "giant", "illusioner", "evoker",
            "vex", "ravager", "enderman", "shulker", "phantom", "iron golem", "snow golem",
            "wither skeleton", "piglin brute", "creaking", "player", "tnt");
    /**
     * Fallback pool for randomWeak when a gift needs a mob but nobody has typed one yet.
     */
    private static final MobChoice[] WEAK = new MobChoice[] {choice(EntityType.ZOMBIE),
            choice(EntityType.SKELETON), choice(EntityType.SPIDER), choice(EntityType.SLIME),
            choice(EntityType.SILVERFISH)};

    /**
     * Gift effects. Each key is the spelling that tier entries in the config use.
     */
    enum Action {
        MOB_DROP("mob-drop"), HEAL("heal"), WAVE("wave"), BOSS_RAGE("boss-rage"), MEGA_WAVE("mega-wave");

        final String key;

        Action(String key) {
            this.key = key;
        }

        /**
         * Normalizes case and turns underscores and spaces into hyphens, so "MEGA_WAVE", "mega
         * wave" and "Mega-Wave" all resolve to MEGA_WAVE. Null or unknown input gives null, and
         * loadTiers then skips that tier.
         */
        static Action fromKey(String raw) {
            if (raw == null) return null;
            String key = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-').replace(' ', '-');
            for (Action action : values()) if (action.key.equals(key)) return action;
            return null;
        }
    }

    /**
     * Coin thresholds. resolveAction picks the action of the highest threshold that does not
     * exceed the gift's coin count.
     */
    static TreeMap<Integer, Action> defaultTiers() {
        TreeMap<Integer, Action> result = new TreeMap<>();
        result.put(1, Action.MOB_DROP);
        result.put(5, Action.HEAL);
        result.put(99, Action.WAVE);
        result.put(499, Action.BOSS_RAGE);
        result.put(999, Action.MEGA_WAVE);
        return result;
    }

    /**
     * Looks up floorEntry of the coins, with negatives raised to zero. With the default tiers, 100
     * coins gives threshold 99 (WAVE) and 4 coins gives 1 (MOB_DROP). 0 coins has no floor entry,
     * so the lowest tier applies. Null or empty tiers fall back to the defaults.
     */
    static Action resolveAction(TreeMap<Integer, Action> tiers, int coins) {
        if (tiers == null || tiers.isEmpty()) tiers = defaultTiers();
        Map.Entry<Integer, Action> entry = tiers.floorEntry(Math.max(0, coins));
        return (entry == null ? tiers.firstEntry() : entry).getValue();
    }

    /**
     * The baby flag only takes effect on zombies in spawnViewer. Record equality (type, name,
     * baby) is what lets recent.remove drop an earlier copy of the same choice.
     */
    private record MobChoice(EntityType type, String name, boolean baby) {}
    private record Gift(Action action, String user, int coins) {}
    /**
     * mini marks a Mini-Boss request. spawnViewer gives it 40 health, permanent glowing and a
     * Mini-Boss name.
     */
    private record SpawnRequest(MobChoice mob, String user, boolean mini) {}
    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY) {}
    private record ChunkKey(int x, int z) {}
    private record BlockKey(int x, int y, int z) {
        static BlockKey of(Block b) { return new BlockKey(b.getX(), b.getY(), b.getZ()); }
    }

    private final StreamGamesPlugin plugin;
    private final OverlayState overlay = OverlayState.getInstance();
    /**
     * The first state seen for each block the build overwrites. computeIfAbsent keeps that first
     * capture, so a later write cannot replace it with an arena block. stop() writes these back in
     * insertion order.
     */
    private final Map<BlockKey, BlockState> originals = new LinkedHashMap<>();
    /**
     * Every chunk the build touched, recorded so that loadChunk asks for a plugin ticket only once
     * per chunk.
     */
    private final Set<ChunkKey> chunks = new HashSet<>();
    /**
     * Only the chunks whose ticket request succeeded, so stop() removes exactly those tickets.
     */
    private final Set<ChunkKey> tickets = new HashSet<>();
    /**
     * Tracked viewer mobs in spawn order. spawnViewer treats the first key as the oldest when it
     * has to evict at mobCap.
     */
    private final LinkedHashMap<UUID, Boolean> viewers = new LinkedHashMap<>();
    /**
     * Gifts that arrived while the streamer was busy, building was under way or earlier gifts were
     * still waiting. tick() applies one per tick, oldest first.
     */
    private final Deque<Gift> gifts = new ArrayDeque<>();
    /**
     * Mob spawns waiting to happen. tick() spawns at most four per tick, so a 12-mob mega wave
     * needs three ticks.
     */
    private final Deque<SpawnRequest> spawns = new ArrayDeque<>();
    /**
     * Up to three distinct mobs most recently typed in chat, newest first. Mega waves cycle
     * through them.
     */
    private final Deque<MobChoice> recent = new ArrayDeque<>();
    /**
     * Time in milliseconds of each user's last accepted spawn, keyed by lowercased name, so "Bob"
     * and "bob" share one cooldown.
     */
    private final Map<String, Long> chatTimes = new HashMap<>();

    private TreeMap<Integer, Action> tiers;
    private World world;
    private ArenaAnchor anchor;
    private UUID streamerId, bossId;
    private Location returnLocation;
    private org.bukkit.GameMode returnGameMode;
    /**
     * spawningNow lets onSpawn allow this mode's own spawns. respawning covers the span from the
     * streamer's death until the respawn event. respawnPending stays set until the next tick
     * re-kits the player. downNotice records whether that death cost a life that should be
     * announced.
     */
    private boolean returnFlight, returnFlying, returnInvulnerable, running, building, won, lost,
            spawningNow, enraged, respawning, respawnPending, downNotice;
    private Boolean oldKeepInventory;
    private Difficulty oldDifficulty;
    private BukkitTask tickTask, secondTask;
    private BossBar bossBar;
    private int centerX, centerZ, floorY, size, half, buildCursor, lives, livesMax, mobCap,
            maxSeconds, remainingSeconds, chatSpawns, chatDropped, rageSeconds;
    private double bossMaxHealth, lastBossHealth, bossDamage;
    /**
     * ticks counts tick() calls and drives nextTimerTick. The cooldown and reject times are
     * wall-clock milliseconds.
     */
    private long userCooldown, globalCooldown, lastGlobalChat, lastReject, ticks, nextTimerTick;
    private MobChoice lastTypedMob;

    public MobSpawnMode(StreamGamesPlugin plugin) {
        super(MODE_ID);
        this.plugin = plugin;
    }

    @Override
    public void start() {
        // Calling start again while a round runs does nothing.
        if (running) return;
        anchor = resolveAnchor();
        // The world needs at least 40 blocks of vertical range so that the clamp on floorY can
        // keep the eight-layer shell inside the build limits.
        if (anchor == null || anchor.world().getMaxHeight() - anchor.world().getMinHeight() < 40) {
            plugin.getLogger().warning("Typed Mob Spawn could not resolve an arena world with sufficient build height.");
            return;
        }
        world = anchor.world();
        // Clamped to 15..41. An even value is bumped to the next odd one so the arena has a center
        // column; for example 26 becomes 27 with half 13.
        size = clamp(plugin.getConfig().getInt("game.mobspawn.size", 25), 15, 41);
        if (size % 2 == 0) size++;
        half = size / 2;
        // The arena is built well away from the configured anchor.
        centerX = anchor.centerX() + 60;
        centerZ = anchor.centerZ() - 1200;
        // Sixty blocks above the anchor floor, but kept at least 10 above the world bottom and at
        // least 30 below its top.
        floorY = clamp(anchor.floorY() + 60, world.getMinHeight() + 10, world.getMaxHeight() - 30);
        livesMax = clamp(plugin.getConfig().getInt("game.mobspawn.lives", 3), 1, 10);
        mobCap = clamp(plugin.getConfig().getInt("game.mobspawn.max-mobs", 24), 4, 60);
        // The configured value is read as an int and clamped to 50..2000. spawnBoss may lower it
        // further if the server caps max health.
        bossMaxHealth = clamp(plugin.getConfig().getInt("game.mobspawn.boss-health", 250), 50, 2000);
        bossDamage = Math.max(1, Math.min(20, plugin.getConfig().getDouble("game.mobspawn.boss-damage", 6.0)));
        // Round length in seconds, used only when the round timer is enabled in config.
        maxSeconds = Math.max(1, plugin.getConfig().getInt("game.mobspawn.round-seconds", 240));
        userCooldown = Math.max(0, plugin.getConfig().getInt("game.mobspawn.chat-user-cooldown-ms", 3000));
        globalCooldown = Math.max(0, plugin.getConfig().getInt("game.mobspawn.chat-global-cooldown-ms", 500));
        tiers = loadTiers();

        // pickStreamer reads world and anchor, so it has to run after they are set above.
        streamerId = pickStreamer();
        Player player = streamer();
        if (player == null) {
            plugin.getLogger().warning("Typed Mob Spawn could not resolve an online streamer.");
            return;
        }
        // Snapshot of the player's mode, flight and invulnerability and of the world's rules.
        // stop() restores all of them.
        returnLocation = player.getLocation().clone();
        returnGameMode = player.getGameMode();
        returnFlight = player.getAllowFlight();
        returnFlying = player.isFlying();
        returnInvulnerable = player.isInvulnerable();
        oldKeepInventory = world.getGameRuleValue(GameRule.KEEP_INVENTORY);
        oldDifficulty = world.getDifficulty();

        lives = livesMax;
        remainingSeconds = maxSeconds;
        lastBossHealth = bossMaxHealth;
        // Per-run state is reset here because the same instance can be started again after stop().
        rageSeconds = chatDropped = chatSpawns = buildCursor = 0;
        lastReject = lastGlobalChat = ticks = 0;
        lastTypedMob = null;
        bossId = null;
        downNotice = respawnPending = respawning = enraged = lost = won = false;
        gifts.clear();
        spawns.clear();
        recent.clear();
        chatTimes.clear();
        viewers.clear();
        // Setting building makes tick() lay out the arena first. Meanwhile chat input is refused
        // and gifts are queued.
        building = running = true;

        // Keeps the kit on death. onDeath also sets keepInventory on the event itself.
        world.setGameRule(GameRule.KEEP_INVENTORY, true);
        // Only a peaceful world is switched to normal, so that hostile mobs can exist in the
        // arena.
        if (oldDifficulty == Difficulty.PEACEFUL) world.setDifficulty(Difficulty.NORMAL);
        player.setGameMode(org.bukkit.GameMode.SURVIVAL);
        player.setFlying(false);
        player.setAllowFlight(false);
        player.setInvulnerable(false);
        kit(player);
        // Removes untagged creatures, plus items, arrows and orbs older than 600 ticks, from the
        // arena box before any blocks are placed.
        sweep(false);

        bossBar = Bukkit.createBossBar("Mob Boss", BarColor.PURPLE, BarStyle.SEGMENTED_10);
        for (Player online : Bukkit.getOnlinePlayers()) bossBar.addPlayer(online);
        // Listeners are registered before the tasks start, so onSpawn is already guarding the area
        // when the first spawn happens.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Runs every tick from the next tick on, and cancels itself once running is false.
        tickTask = new BukkitRunnable() {
            @Override public void run() {
                if (running) {
                    tick();
                } else {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
        // Runs once a second after a one-second delay, and likewise cancels itself once running is
        // false.
        secondTask = new BukkitRunnable() {
            @Override public void run() {
                if (running) {
                    second();
                } else {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
        overlay.recordSystem("Typed Mob Spawn started");
        plugin.refreshOverlayState();
    }

    @Override
    public void stop() {
        // Remembered so that entity removal, title resets and the stop notice happen only when a
        // round was actually live. Blocks, tickets and rules are restored either way.
        boolean wasRunning = running;
        running = false;
        if (tickTask != null) tickTask.cancel();
        if (secondTask != null) secondTask.cancel();
        secondTask = tickTask = null;
        HandlerList.unregisterAll(this);
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }
        gifts.clear();
        spawns.clear();

        Player player = streamer();
        if (player != null) {
            // Removes the effects that heals and respawns apply.
            player.removePotionEffect(PotionEffectType.ABSORPTION);
            player.removePotionEffect(PotionEffectType.RESISTANCE);
            if (returnLocation != null) teleport(player, returnLocation);
            if (returnGameMode != null) player.setGameMode(returnGameMode);
            player.setAllowFlight(returnFlight);
            // Flying is restored only when flight was allowed as well.
            player.setFlying(returnFlying && returnFlight);
            player.setInvulnerable(returnInvulnerable);
        }
        if (wasRunning && world != null) {
            // Removes tracked mobs and the boss, then sweep(true) clears every remaining
            // non-player creature in the arena box.
            removeTagged();
            sweep(true);
        }
        if (world != null) {
            // update(true, false) forces each captured block type back without triggering physics.
            for (BlockState state : originals.values()) state.update(true, false);
            for (ChunkKey key : tickets) world.getChunkAt(key.x(), key.z()).removePluginChunkTicket(plugin);
            if (oldKeepInventory != null) world.setGameRule(GameRule.KEEP_INVENTORY, oldKeepInventory);
            if (oldDifficulty != null) world.setDifficulty(oldDifficulty);
        }
        originals.clear();
        tickets.clear();
        chunks.clear();
        viewers.clear();
        // These are cleared so that a repeated stop() cannot teleport the player or reapply rules
        // a second time.
        oldKeepInventory = null;
        oldDifficulty = null;
        returnLocation = null;
        returnGameMode = null;
        building = false;
        if (wasRunning) {
            for (Player online : Bukkit.getOnlinePlayers()) online.resetTitle();
            overlay.recordSystem("Typed Mob Spawn stopped");
            plugin.refreshOverlayState();
        }
    }

    @Override public boolean isRunning() { return running; }
    @Override public boolean supportsTimerlessRound() { return true; }
    @Override public boolean acceptsChatInput() { return true; }

    /**
     * Total cells in the shell: a (size + 2)-square footprint, walls included, times eight layers
     * from floor to ceiling.
     */
    private int buildVolume() { return (size + 2) * (size + 2) * 8; }

    /**
     * Turns the linear buildCursor into a layer, row and column. Each layer holds width * width
     * cells. With size 15 (half 7, width 17), cell 0 is the corner at dx = dz = -8 on layer 0, and
     * cell 289 is the first cell of layer 1. The cursor survives across ticks, so the build
     * resumes where it stopped.
     */
    private void buildBudget() {
        int width = size + 2;
        for (int budget = BUILD_BUDGET; budget > 0 && buildCursor < buildVolume(); budget--) {
            int cell = buildCursor++;
            int y = cell / (width * width);
            int rem = cell % (width * width);
            int dx = rem / width - half - 1;
            int dz = rem % width - half - 1;
            // The wall ring sits one block outside the playable square, at offset half + 1 from
            // the center.
            boolean wall = Math.abs(dx) == half + 1 || Math.abs(dz) == half + 1;
            // Marks a lantern spot every sixth block from the center on the floor and ceiling
            // grids.
            boolean light = Math.floorMod(dx, 6) == 0 && Math.floorMod(dz, 6) == 0;
            // Layer 0 is the floor, layer 7 the ceiling, and layers 1 to 6 are air inside the
            // walls. The walls are stone bricks, with a lantern band on layer 3 and a glass pane
            // every fourth block along layer 2.
            Material material = y == 0
                    ? wall ? Material.STONE_BRICKS : light ? Material.SEA_LANTERN : Material.POLISHED_ANDESITE
                    : y == 7 ? light ? Material.SEA_LANTERN : Material.SMOOTH_STONE
                    : !wall ? Material.AIR
                    : y == 3 ? Material.SEA_LANTERN
                    : y == 2 && (Math.abs(dx) == half + 1 ? Math.floorMod(dz, 4) == 0 : Math.floorMod(dx, 4) == 0)
                    ? Material.GLASS : Material.STONE_BRICKS;
            int x = centerX + dx;
            int z = centerZ + dz;
            // The chunk is ticketed before the write so it stays loaded until stop() restores it.
            loadChunk(x >> 4, z >> 4);
            Block block = world.getBlockAt(x, floorY + y, z);
            // The original state is captured before the block is overwritten, which is what stop()
            // relies on.
            originals.computeIfAbsent(BlockKey.of(block), ignored -> block.getState());
            block.setBlockData(material.createBlockData(), false);
        }
    }

    private void loadChunk(int x, int z) {
        ChunkKey key = new ChunkKey(x, z);
        // The ticket is requested only the first time a chunk is seen, and is recorded only when
        // the request succeeds.
        if (chunks.add(key) && world.getChunkAt(x, z).addPluginChunkTicket(plugin)) tickets.add(key);
    }

    private void tick() {
        ticks++;
        Player player = streamer();
        // Runs once, on the first tick after onRespawn, while the streamer is alive. It re-kits
        // the player, gives Resistance V (amplifier 4) for 60 ticks, and knocks back nearby mobs,
        // the boss included, within 6 blocks.
        if (player != null && !player.isDead() && !respawning && respawnPending) {
            respawnPending = false;
            kit(player);
            player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 60, 4, false, true, true), true);
            pushMobs(player, 6.0, true);
            // A notice is shown only when the death cost a life in a live run. When the last life
            // was lost, defeat has already shown its own title.
            if (downNotice) {
                announce("Down! " + lives + (lives == 1 ? " life left" : " lives left"));
                title(ChatColor.RED + "Down!", lives + (lives == 1 ? " life left" : " lives left"));
            }
            downNotice = false;
        }

        // While building, the streamer is held at the center every tick. When the cursor reaches
        // the full volume, the countdown is armed one second out and the boss is spawned at full
        // health.
        if (building) {
            buildBudget();
            if (player != null && !player.isDead()) teleport(player, center());
            if (buildCursor >= buildVolume()) {
                building = false;
                nextTimerTick = ticks + 20L;
                spawnBoss(bossMaxHealth);
                overlay.recordSystem("Typed Mob Spawn arena built; the run has started");
                plugin.refreshOverlayState();
            }
            // Returns so that gifts and spawns are not processed until the arena exists.
            return;
        }

        if (player == null) {
            // With the streamer offline, queued gifts are only announced, one per tick. Spawn
            // requests stay queued.
            if (!gifts.isEmpty()) offlineGift(gifts.removeFirst());
            return;
        }
        if (player.isDead() || respawning) return;
        // Pulls the streamer back to the center if they leave the arena box or drop more than
        // three blocks below the floor.
        if (!inArena(player.getLocation()) || player.getLocation().getY() < floorY - 3) teleport(player, center());
        if (!gifts.isEmpty()) applyGift(gifts.removeFirst());
        for (int i = 0; i < 4 && !spawns.isEmpty(); i++) spawnViewer(spawns.removeFirst());
    }

    private void second() {
        // Runs every second: untagged creatures are removed and stale drops cleared, while tagged
        // mobs are left alone.
        sweep(false);
        Player player = streamer();
        if (!building && !won && !lost) {
            // Brings the boss back with its last known health if it vanished without dying. A real
            // death ends the run through victory() before this check can run.
            if (boss() == null) spawnBoss(lastBossHealth);
            LivingEntity boss = boss();
            if (boss != null) {
                tuneBossDamage(boss);
                lastBossHealth = boss.getHealth();
                // Enrage triggers once per run, at half health; with 250 max health that is 125 or
                // less.
                if (!enraged && lastBossHealth <= bossMaxHealth / 2.0) {
                    enraged = true;
                    title(ChatColor.DARK_PURPLE + "BOSS ENRAGED", "");
                    applyBossEffects(boss);
                }
            }
            // Decrements the countdown at most once per 20 tick calls, counted from the moment
            // building finished or a new run began.
            if (ticks >= nextTimerTick) {
                nextTimerTick = ticks + 20L;
                if (!timerless() && --remainingSeconds <= 0) defeat();
            }
        }
        // Refreshes targets every second. target() skips a null, dead or other-world player.
        if (boss() != null) target(boss(), player);
        // When a rage runs out, the permanent enraged effects are re-added, since the timed rage
        // effects were forced over them.
        if (rageSeconds > 0 && --rageSeconds == 0 && boss() != null && enraged) applyBossEffects(boss());

        pruneViewers();
        for (UUID id : viewers.keySet()) {
            Entity entity = Bukkit.getEntity(id);
            if (entity instanceof LivingEntity living) target(living, player);
        }
        updateBossBar();
        plugin.refreshOverlayState();
    }

    /**
     * Replaces the whole inventory and armor with a fixed loadout and restores health, food and
     * saturation. It runs at start, after every respawn and on each new run.
     */
    private void kit(Player player) {
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        player.getInventory().addItem(new ItemStack(Material.DIAMOND_SWORD), new ItemStack(Material.GOLDEN_APPLE, 2),
                new ItemStack(Material.COOKED_BEEF, 16), new ItemStack(Material.BOW), new ItemStack(Material.ARROW, 32));
        player.getInventory().setItemInOffHand(new ItemStack(Material.SHIELD));
        player.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
        player.getInventory().setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
        player.getInventory().setLeggings(new ItemStack(Material.IRON_LEGGINGS));
        player.getInventory().setBoots(new ItemStack(Material.IRON_BOOTS));
        player.setHealth(player.getMaxHealth());
        player.setFoodLevel(20);
        player.setSaturation(20f);
    }

    private void spawnBoss(double health) {
        // Spawned through spawnEntity so that onSpawn lets it through.
        Entity entity = spawnEntity(bossLocation(), EntityType.WITHER_SKELETON);
        if (!(entity instanceof LivingEntity boss)) return;
        bossId = boss.getUniqueId();
        prepare(boss);
        boss.addScoreboardTag(BOSS_TAG);
        boss.setCustomName(ChatColor.DARK_PURPLE + "" + ChatColor.BOLD + "Mob Boss");
        boss.setCustomNameVisible(true);
        setAttribute(boss, Attribute.MAX_HEALTH, bossMaxHealth);
        setAttribute(boss, Attribute.KNOCKBACK_RESISTANCE, 0.6);
        AttributeInstance maxHealth = boss.getAttribute(Attribute.MAX_HEALTH);
        // If the server limits the attribute below the requested value, the limit becomes
        // bossMaxHealth. That keeps the bar, the enrage threshold and the rage heal reachable.
        if (maxHealth != null && maxHealth.getValue() < bossMaxHealth) {
            plugin.getLogger().warning("Typed Mob Spawn boss health is limited by the server to " + maxHealth.getValue());
            bossMaxHealth = maxHealth.getValue();
        }
        // Requested health is clamped to 1..bossMaxHealth, so a respawn asked for with 0 health
        // still starts with 1.
        boss.setHealth(Math.max(1, Math.min(bossMaxHealth, health)));
        lastBossHealth = boss.getHealth();
        EntityEquipment equipment = boss.getEquipment();
        if (equipment != null) {
            equipment.setItemInMainHand(new ItemStack(Material.STONE_SWORD));
            equipment.setItemInMainHandDropChance(0f);
        }
        // Damage and effects follow the current enraged and rage state, so a boss that is
        // respawned mid-run keeps them.
        tuneBossDamage(boss);
        applyBossEffects(boss);
        target(boss, streamer());
        updateBossBar();
    }

    private Entity spawnEntity(Location location, EntityType type) {
        spawningNow = true;
        // The flag is raised only for this call; CreatureSpawnEvent fires inside spawnEntity,
        // where onSpawn reads it. The finally block clears it even when the spawn throws.
        try { return world.spawnEntity(location, type); } finally { spawningNow = false; }
    }

    /**
     * Shifts the base value so that the effective attack damage, modifiers included, equals
     * bossDamage. For example, base 4 with value 9 and target 6 gives a base of 1, which yields 6.
     * The 0.01 tolerance keeps the per-second call from rewriting an already matching value, and
     * the base never goes below 0.
     */
    private void tuneBossDamage(LivingEntity boss) {
        AttributeInstance attack = boss.getAttribute(Attribute.ATTACK_DAMAGE);
        if (attack != null && Math.abs(attack.getValue() - bossDamage) > 0.01) {
            attack.setBaseValue(Math.max(0, attack.getBaseValue() + bossDamage - attack.getValue()));
        }
    }

    /**
     * Marks the entity as this mode's, keeps it from despawning, and makes every equipment slot
     * drop nothing.
     */
    private void prepare(LivingEntity entity) {
        entity.addScoreboardTag(TAG);
        entity.setPersistent(true);
        entity.setRemoveWhenFarAway(false);
        EntityEquipment equipment = entity.getEquipment();
        if (equipment != null) {
            equipment.setItemInMainHandDropChance(0f);
            equipment.setItemInOffHandDropChance(0f);
            equipment.setHelmetDropChance(0f);
            equipment.setChestplateDropChance(0f);
            equipment.setLeggingsDropChance(0f);
            equipment.setBootsDropChance(0f);
        }
    }

    /**
     * The enraged buffs last indefinitely. Rage adds Speed II, Strength and Glowing for
     * rageSeconds * 20 ticks, so 30 seconds gives 600 ticks. Because the rage effects are forced,
     * they take the place of the enraged Speed and Strength while they last.
     */
    private void applyBossEffects(LivingEntity boss) {
        if (enraged) {
            boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, Integer.MAX_VALUE, 0, false, true, true), true);
            boss.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, Integer.MAX_VALUE, 0, false, true, true), true);
        }
        if (rageSeconds > 0) {
            boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, rageSeconds * 20, 1, false, true, true), true);
            boss.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, rageSeconds * 20, 0, false, true, true), true);
            boss.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, rageSeconds * 20, 0, false, true, true), true);
        }
    }

    private void updateBossBar() {
        if (bossBar == null) return;
        LivingEntity boss = boss();
        // A missing boss shows 0 after a win, and its last recorded health otherwise.
        double health = boss == null ? won ? 0 : lastBossHealth : boss.getHealth();
        bossBar.setTitle("Mob Boss");
        // Progress is clamped to 0..1; for example, 125 of 250 shows a half-full bar.
        bossBar.setProgress(Math.max(0, Math.min(1, health / bossMaxHealth)));
    }

    private LivingEntity boss() {
        Entity entity = bossId == null ? null : Bukkit.getEntity(bossId);
        // Returns null for an unknown id, or for an entity that is invalid, dead or not living.
        return entity instanceof LivingEntity living && living.isValid() && !living.isDead() ? living : null;
    }

    private void victory() {
        // Only the first of victory or defeat takes effect; later calls do nothing until newRun
        // clears the flags.
        if (won || lost) return;
        won = true;
        lastBossHealth = 0;
        spawns.clear();
        for (UUID id : new ArrayList<>(viewers.keySet())) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null) poof(entity);
        }
        viewers.clear();
        title(ChatColor.GREEN + "Victory!", "");
        world.spawnParticle(Particle.FIREWORK, effectLocation(), 80, 1.5, 1.5, 1.5, 0.1);
        world.playSound(effectLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1, 1.2f);
        announce("Victory!");
        updateBossBar();
    }

    /**
     * The boss is frozen in place without AI and made invulnerable rather than removed. Only a
     * mega-wave gift, through newRun, starts play again.
     */
    private void defeat() {
        if (won || lost) return;
        lost = true;
        // Keeps the timer display from going negative after the countdown ends.
        remainingSeconds = Math.max(0, remainingSeconds);
        spawns.clear();
        for (UUID id : new ArrayList<>(viewers.keySet())) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null) poof(entity);
        }
        viewers.clear();
        LivingEntity boss = boss();
        if (boss != null) {
            boss.setAI(false);
            boss.setInvulnerable(true);
        }
        title(ChatColor.RED + "Defeat", "");
        world.playSound(effectLocation(), Sound.ENTITY_WITHER_DEATH, 1, 0.8f);
        announce("Defeat!");
    }

    /**
     * Returns a short status string for the caller. Validation runs first, then the rate limits,
     * and only then is the request queued.
     */
    @Override
    public String handleChatInput(String username, String text) {
        if (!running) return "not running";
        if (building) return "building";
        Player player = streamer();
        if (player == null) return "streamer offline";
        String user = safeUser(username);
        String normalized = normalize(text);
        MobChoice mob = lookupMob(normalized);
        if (mob == null) {
            long now = System.currentTimeMillis();
            // At most one "can't be spawned" notice every 5 seconds across all users, and it
            // quotes only the first 16 cleaned characters. Rejected messages do not touch the
            // cooldowns.
            if (now - lastReject >= 5000L) {
                lastReject = now;
                String clean = cleanText(text);
                announce(user + ": '" + clean.substring(0, Math.min(16, clean.length())) + "' can't be spawned here");
            }
            return "rejected";
        }
        long now = System.currentTimeMillis();
        String key = user.toLowerCase(Locale.ROOT);
        // Both a global gap and a per-user gap must have passed. With the 500 ms and 3000 ms
        // defaults: A is accepted at 0 ms, B is dropped at 300 ms (global), A is dropped at 2000
        // ms (own cooldown), and A is accepted again at 3000 ms.
        if (now - lastGlobalChat < globalCooldown || now - chatTimes.getOrDefault(key, 0L) < userCooldown) {
            chatDropped++;
            return "rate limited";
        }
        lastGlobalChat = now;
        chatTimes.put(key, now);
        lastTypedMob = mob;
        chatSpawns++;
        // Moves this mob to the front of the recent list and keeps at most three entries.
        recent.remove(mob);
        recent.addFirst(mob);
        while (recent.size() > 3) recent.removeLast();
        // Only queued here; tick() does the actual spawning, at most four per tick.
        spawns.addLast(new SpawnRequest(mob, user, false));
        announce(user + " spawned a " + mob.name() + "!");
        effect();
        plugin.refreshOverlayState();
        return "spawned " + mob.name();
    }

    @Override
    public void handleEvent(GameEvent event) {
        if (!running || event == null) return;
        // The tier is resolved from the coin count at arrival, so later tier changes do not affect
        // gifts already queued.
        Gift gift = new Gift(resolveAction(tiers, event.getCoins()), safeUser(event.getUsername()), event.getCoins());
        Player player = streamer();
        if (player == null) {
            offlineGift(gift);
        } else if (building || player.isDead() || respawning || respawnPending || !gifts.isEmpty()) {
            gifts.addLast(gift);
            announce(gift.user() + " sent " + actionName(gift.action()) + " (queued)");
            effect();
        } else {
            applyGift(gift);
        }
        plugin.refreshOverlayState();
    }

    private void offlineGift(Gift gift) {
        announce(gift.user() + " sent " + actionName(gift.action()) + " but the streamer is offline");
        effect();
    }

    /**
     * Re-checks the streamer, because queued gifts reach this method later from tick().
     */
    private void applyGift(Gift gift) {
        Player player = streamer();
        if (player == null) {
            offlineGift(gift);
            return;
        }
        // After a win or loss, only a mega wave starts a new run; other gifts still take effect
        // and are announced with a note.
        boolean runOver = won || lost;
        String suffix = runOver && gift.action() != Action.MEGA_WAVE ? " (run over - 999 starts a new run)" : "";
        switch (gift.action()) {
            case MOB_DROP -> {
                // Uses the most recently typed mob, or a random weak one if nothing has been typed
                // yet.
                MobChoice mob = lastTypedMob == null ? randomWeak() : lastTypedMob;
                spawns.addLast(new SpawnRequest(mob, gift.user(), false));
                announce(gift.user() + " dropped a " + mob.name() + "!" + suffix);
            }
            case HEAL -> {
                // Computed before the heal: "maxed" means the player was already at full health
                // and had Absorption.
                boolean maxed = player.getHealth() >= player.getMaxHealth()
                        && player.hasPotionEffect(PotionEffectType.ABSORPTION);
                // Heals 8 points up to the maximum, adds Absorption for 600 ticks (30 s), and
                // pushes non-boss mobs within 4 blocks.
                player.setHealth(Math.min(player.getMaxHealth(), player.getHealth() + 8));
                player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 600, 0, false, true, true), true);
                pushMobs(player, 4.0, false);
                world.spawnParticle(Particle.HEART, player.getLocation().add(0, 1, 0), 18, 0.8, 0.6, 0.8, 0);
                title(ChatColor.GREEN + (maxed ? "Heal MAXED" : "Healed!"), gift.user());
                announce(gift.user() + " sent a heal" + suffix);
            }
            case WAVE -> {
                MobChoice selected = lastTypedMob;
                for (int i = 0; i < 5; i++) {
                    // Five of the last typed mob. With none typed, each of the five is drawn from
                    // the weak pool separately.
                    spawns.addLast(new SpawnRequest(selected == null ? randomWeak() : selected, gift.user(), false));
                }
                String name = selected == null ? "mobs" : selected.name() + "s";
                title(ChatColor.RED + "WAVE!", gift.user() + " sent 5 " + name);
                announce(gift.user() + " sent a wave of 5 " + name + suffix);
            }
            case BOSS_RAGE -> {
                LivingEntity boss = boss();
                // With no live boss or after the run has ended, rage becomes a Mini-Boss
                // vindicator spawn instead.
                if (runOver || boss == null) {
                    spawns.addLast(new SpawnRequest(choice(EntityType.VINDICATOR), gift.user(), true));
                    title(ChatColor.DARK_PURPLE + "MINI-BOSS", gift.user());
                    announce(gift.user() + " sent a Mini-Boss" + suffix);
                } else {
                    // Heals the boss by a quarter of its max, capped; at 250 max, 100 health
                    // becomes 162.5.
                    boss.setHealth(Math.min(bossMaxHealth, boss.getHealth() + bossMaxHealth * 0.25));
                    lastBossHealth = boss.getHealth();
                    // Each rage adds 15 seconds, capped at 45. From 30 it reaches 45 and is not
                    // maxed; from 45 it stays at 45 and counts as maxed.
                    boolean maxed = rageSeconds + 15 > 45;
                    rageSeconds = Math.min(45, rageSeconds + 15);
                    applyBossEffects(boss);
                    // Launches the boss horizontally toward the streamer at speed 1.1 with an
                    // upward 0.65. Normalizing is skipped when both stand on the same column,
                    // because a zero vector cannot be normalized.
                    Vector leap = player.getLocation().toVector().subtract(boss.getLocation().toVector()).setY(0);
                    if (leap.lengthSquared() > 0) leap.normalize().multiply(1.1);
                    boss.setVelocity(leap.setY(0.65));
                    title(ChatColor.DARK_PURPLE + (maxed ? "Boss Rage MAXED" : "BOSS RAGE"), gift.user());
                    announce(gift.user() + " sent Boss Rage" + suffix);
                }
            }
            case MEGA_WAVE -> {
                if (runOver) {
                    newRun(player);
                    announce(gift.user() + " started a NEW RUN!");
                } else {
                    // Twelve spawns cycle through up to three recent mobs. With recent = [creeper,
                    // zombie] that gives six of each, alternating; with no history each one is
                    // random and weak.
                    List<MobChoice> choices = new ArrayList<>(recent);
                    for (int i = 0; i < 12; i++) {
                        spawns.addLast(new SpawnRequest(choices.isEmpty() ? randomWeak()
                                : choices.get(i % choices.size()), gift.user(), false));
                    }
                    // strikeLightningEffect only shows the bolt and does not deal damage.
                    world.strikeLightningEffect(player.getLocation());
                    title(ChatColor.LIGHT_PURPLE + "MEGA WAVE", gift.user());
                    announce(gift.user() + " sent a mega wave!");
                }
            }
        }
        effect();
    }

    /**
     * Resets per-run state and removes every tagged entity, the frozen boss included, before
     * spawning a fresh boss at full health. Chat counters and queued gifts are kept.
     */
    private void newRun(Player player) {
        spawns.clear();
        removeTagged();
        viewers.clear();
        enraged = won = lost = false;
        rageSeconds = 0;
        lives = livesMax;
        remainingSeconds = maxSeconds;
        lastBossHealth = bossMaxHealth;
        nextTimerTick = ticks + 20L;
        teleport(player, center());
        kit(player);
        spawnBoss(bossMaxHealth);
        title(ChatColor.GREEN + "NEW RUN", "");
    }

    private void spawnViewer(SpawnRequest request) {
        Player player = streamer();
        if (player == null || player.isDead()) {
            // Put back at the front so it is retried, in order, once the streamer is alive and
            // online.
            spawns.addFirst(request);
            return;
        }
        pruneViewers();
        // Dead entries are pruned first; then the oldest mobs are removed until there is room.
        // With a cap of 24 and 24 alive, one is removed and the new mob brings the count back to
        // 24.
        while (viewers.size() >= mobCap) {
            UUID oldest = viewers.keySet().iterator().next();
            viewers.remove(oldest);
            Entity existing = Bukkit.getEntity(oldest);
            if (existing != null) poof(existing);
        }
        Entity spawned = spawnEntity(spawnLocation(player), request.mob().type());
        // A spawn that does not yield a living entity is dropped without being tracked.
        if (!(spawned instanceof LivingEntity mob)) return;
        prepare(mob);
        viewers.put(mob.getUniqueId(), Boolean.TRUE);
        mob.setCustomName(ChatColor.YELLOW
                + (request.mini() ? request.user() + "'s Mini-Boss" : request.user()));
        mob.setCustomNameVisible(true);
        if (mob instanceof Zombie zombie) zombie.setBaby(request.mob().baby());
        // The slime size is 1 or 2, because nextInt excludes its upper bound.
        if (mob instanceof Slime slime) slime.setSize(ThreadLocalRandom.current().nextInt(1, 3));
        if (request.mini()) {
            setAttribute(mob, Attribute.MAX_HEALTH, 40);
            mob.setHealth(40);
            mob.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, Integer.MAX_VALUE, 0));
        }
        target(mob, player);
        world.spawnParticle(Particle.CLOUD, mob.getLocation().add(0, 1, 0), 15, 0.4, 0.5, 0.4, 0.02);
        world.playSound(mob.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 0.6f, 1.2f);
    }

    /**
     * First tries 40 random columns within 6 blocks of the player, clamped inside the walls, and
     * accepts one 3 to 6 blocks away with two free blocks. Then it tries 100 random interior
     * columns at least 1.5 blocks away. As a last resort it uses the boss spot.
     */
    private Location spawnLocation(Player player) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        Location at = player.getLocation();
        for (int i = 0; i < 40; i++) {
            int x = clamp(at.getBlockX() + random.nextInt(-6, 7), centerX - half, centerX + half);
            int z = clamp(at.getBlockZ() + random.nextInt(-6, 7), centerZ - half, centerZ + half);
            double distance = Math.hypot(x + 0.5 - at.getX(), z + 0.5 - at.getZ());
            if (distance >= 3 && distance <= 6 && free(x, z)) {
                return new Location(world, x + 0.5, floorY + 1, z + 0.5);
            }
        }
        for (int i = 0; i < 100; i++) {
            int x = centerX + random.nextInt(-half, half + 1);
            int z = centerZ + random.nextInt(-half, half + 1);
            if (free(x, z) && Math.hypot(x + 0.5 - at.getX(), z + 0.5 - at.getZ()) >= 1.5) {
                return new Location(world, x + 0.5, floorY + 1, z + 0.5);
            }
        }
        return bossLocation();
    }

    private boolean free(int x, int z) {
        // A column is usable when the two blocks above the floor are empty, which is enough room
        // for a standard-height mob.
        return world.getBlockAt(x, floorY + 1, z).isEmpty() && world.getBlockAt(x, floorY + 2, z).isEmpty();
    }

    private void target(LivingEntity entity, Player player) {
        // Only Mob entities can hold a target, and only a live player in the arena world is
        // assigned.
        if (entity instanceof Mob mob && player != null && !player.isDead() && player.getWorld().equals(world)) {
            mob.setTarget(player);
        }
    }

    private void pushMobs(Player player, double radius, boolean includeBoss) {
        // getNearbyEntities searches a box, so the distance check below cuts it down to a sphere
        // of the given radius.
        for (Entity entity : world.getNearbyEntities(player.getLocation(), radius, radius, radius)) {
            if (!(entity instanceof LivingEntity mob) || !mob.getScoreboardTags().contains(TAG)) continue;
            if (!includeBoss && mob.getScoreboardTags().contains(BOSS_TAG)) continue;
            if (mob.getLocation().distanceSquared(player.getLocation()) > radius * radius) continue;
            Vector away = mob.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0);
            // A mob standing exactly on the player's column is pushed along +x, so that normalize
            // has a non-zero vector to work with.
            if (away.lengthSquared() < 0.01) away = new Vector(1, 0, 0);
            mob.setVelocity(away.normalize().multiply(1.2).setY(0.5));
        }
    }

    private void pruneViewers() {
        // Drops ids whose entity is gone, invalid or dead, so viewers.size() and the cap count
        // only live mobs.
        viewers.keySet().removeIf(id -> {
            Entity e = Bukkit.getEntity(id);
            return e == null || !e.isValid() || e.isDead();
        });
    }

    private void poof(Entity entity) {
        world.spawnParticle(Particle.CLOUD, entity.getLocation(), 16, 0.4, 0.5, 0.4, 0.02);
        entity.remove();
    }

    /**
     * Removes tracked mobs, then the boss by id, then every TAG-marked entity in the world that
     * was not reached through the map or the boss id.
     */
    private void removeTagged() {
        for (UUID id : viewers.keySet()) {
            Entity entity = Bukkit.getEntity(id);
            if (entity != null) entity.remove();
        }
        Entity boss = bossId == null ? null : Bukkit.getEntity(bossId);
        if (boss != null) boss.remove();
        for (Entity entity : world.getEntities()) if (entity.getScoreboardTags().contains(TAG)) entity.remove();
        viewers.clear();
        bossId = null;
    }

    /**
     * With allLiving false, tagged mobs survive and only stray creatures are removed; with true,
     * every non-player creature in the arena goes. In both cases items, arrows and orbs older than
     * 600 ticks are cleared.
     */
    private void sweep(boolean allLiving) {
        if (world == null) return;
        for (Entity entity : world.getNearbyEntities(arenaBox())) {
            if (entity instanceof LivingEntity && !(entity instanceof Player)
                    && (allLiving || !entity.getScoreboardTags().contains(TAG))) {
                entity.remove();
            } else if ((entity instanceof Item || entity instanceof AbstractArrow || entity instanceof ExperienceOrb)
                    && entity.getTicksLived() > 600) {
                entity.remove();
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onSpawn(CreatureSpawnEvent e) {
        // The guarded zone reaches 8 blocks past the arena box on every side, so spawns just
        // outside the walls are blocked too.
        if (!running || !e.getLocation().getWorld().equals(world)
                || !expandedBox().contains(e.getLocation().toVector())) return;
        String reason = e.getSpawnReason().name();
        // Cancels every spawn this mode did not make. Slime splits, jockey riders and mounts are
        // also cancelled even during its own spawns. The reasons are compared by enum name.
        if (!spawningNow || reason.equals("SLIME_SPLIT") || reason.equals("JOCKEY") || reason.equals("MOUNT")) {
            e.setCancelled(true);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        // Arena blocks are protected from players for the whole round.
        if (running && inArena(e.getBlock().getLocation())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent e) {
        if (running && inArena(e.getBlockPlaced().getLocation())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent e) {
        // The explosion still happens and still damages entities; only arena blocks are removed
        // from its block list.
        if (running) e.blockList().removeIf(b -> inArena(b.getLocation()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onExplode(BlockExplodeEvent e) {
        if (running) e.blockList().removeIf(b -> inArena(b.getLocation()));
    }

    @EventHandler(ignoreCancelled = true)
    public void onIgnite(BlockIgniteEvent e) {
        if (running && inArena(e.getBlock().getLocation())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBurn(BlockBurnEvent e) {
        if (running && inArena(e.getBlock().getLocation())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onChangeBlock(EntityChangeBlockEvent e) {
        if (running && inArena(e.getBlock().getLocation())) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onCombust(EntityCombustEvent e) {
        // Only combustion not caused by another entity is cancelled for tagged mobs, such as
        // sunlight or fire blocks; flame and fire attacks still ignite them.
        if (running && !(e instanceof EntityCombustByEntityEvent)
                && e.getEntity().getScoreboardTags().contains(TAG)) e.setCancelled(true);
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent e) {
        if (!running || !(e.getEntity() instanceof Player player)) return;
        // Fall damage is cancelled only for the streamer and only inside the arena box.
        if (isStreamer(player) && inArena(player.getLocation())
                && e.getCause() == EntityDamageEvent.DamageCause.FALL) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBossHit(EntityDamageEvent e) {
        // Runs at HIGH priority and lets damage through only from the streamer, directly or by a
        // projectile they shot, or from KILL and VOID. Viewer mobs, including skeleton arrows,
        // cannot hurt the boss.
        if (!running || !e.getEntity().getScoreboardTags().contains(BOSS_TAG)) return;
        Entity source = e instanceof EntityDamageByEntityEvent byEntity ? byEntity.getDamager() : null;
        if (source instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) source = shooter;
        boolean byStreamer = source instanceof Player player && isStreamer(player);
        boolean allowedCause = e.getCause() == EntityDamageEvent.DamageCause.KILL
                || e.getCause() == EntityDamageEvent.DamageCause.VOID;
        if (!byStreamer && !allowedCause) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBossDamage(EntityDamageEvent e) {
        // MONITOR with ignoreCancelled sees only damage that actually goes through. For example,
        // health 100 with 7 final damage records 93 before second() reads the real value.
        if (running && bossId != null && bossId.equals(e.getEntity().getUniqueId())
                && e.getEntity() instanceof LivingEntity living) {
            lastBossHealth = Math.max(0, living.getHealth() - e.getFinalDamage());
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent e) {
        // Tagged mobs and the boss drop no items or experience; the boss's death ends the run as a
        // win.
        if (!running || !e.getEntity().getScoreboardTags().contains(TAG)) return;
        e.getDrops().clear();
        e.setDroppedExp(0);
        viewers.remove(e.getEntity().getUniqueId());
        if (e.getEntity().getScoreboardTags().contains(BOSS_TAG)) victory();
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        if (!running || !isStreamer(e.getEntity())) return;
        e.setKeepInventory(true);
        e.getDrops().clear();
        e.setDroppedExp(0);
        respawning = true;
        // A life is lost only while the run is still live; deaths after a win or loss cost
        // nothing.
        downNotice = !won && !lost;
        // Losing the last life triggers defeat. With one life left, the count reaches 0 and
        // downNotice is cleared so that tick() does not also show "Down!".
        if (downNotice && --lives <= 0) {
            lives = 0;
            downNotice = false;
            defeat();
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        if (!running || !isStreamer(e.getPlayer())) return;
        // The streamer respawns at the arena center. respawnPending hands the re-kit over to the
        // next tick, once the player entity is alive.
        e.setRespawnLocation(center());
        respawning = false;
        respawnPending = true;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        // Players who join mid-round are added to the boss bar as well.
        if (running && bossBar != null) bossBar.addPlayer(e.getPlayer());
    }

    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        LivingEntity boss = boss();
        // Status checks building first, then won, then lost.
        state.put("status", building ? "building" : won ? "won" : lost ? "lost" : "running");
        state.put("bossHealth", boss == null ? won ? 0.0 : lastBossHealth : boss.getHealth());
        state.put("bossMaxHealth", bossMaxHealth);
        state.put("lives", lives);
        state.put("livesMax", livesMax);
        state.put("mobs", viewers.size());
        state.put("mobCap", mobCap);
        state.put("lastTypedMob", lastTypedMob == null ? null : lastTypedMob.name());
        state.put("chatSpawns", chatSpawns);
        state.put("chatDropped", chatDropped);
        state.put("rageSeconds", rageSeconds);
        state.put("won", won);
        state.put("lost", lost);
        state.put("maxSeconds", maxSeconds);
        state.put("actionBar", hud());
        // Timer keys are present only when the round timer is enabled; 125 remaining seconds
        // formats as "02:05".
        if (timerless()) {
            state.put("timer", "No timer");
            state.put("timerMode", "off");
        } else {
            state.put("timer", String.format("%02d:%02d", Math.max(0, remainingSeconds) / 60,
                    Math.max(0, remainingSeconds) % 60));
            state.put("timerSeconds", remainingSeconds);
            state.put("timerDirection", "down");
        }
        state.put("topGifters", overlay.snapshotTopGifters(5));
        state.put("recentEvents", overlay.snapshotRecentEvents());
        return state;
    }

    private String hud() {
        // Integer build progress; a cursor of 3000 out of 5832 cells shows 51%.
        if (building) return "Building the arena... " + (100 * buildCursor / buildVolume()) + "%";
        LivingEntity boss = boss();
        double health = boss == null ? won ? 0 : lastBossHealth : boss.getHealth();
        // Health is rounded up, so 0.4 HP still reads as 1 until the boss dies.
        String result = "Boss " + (int) Math.ceil(health) + " / " + (int) bossMaxHealth
                + " HP | Lives " + lives + " | Mobs " + viewers.size() + " / " + mobCap;
        if (lastTypedMob != null) result += " | Last: " + lastTypedMob.name();
        if (won || lost) result += won ? " | VICTORY" : " | DEFEAT";
        return result;
    }

    private TreeMap<Integer, Action> loadTiers() {
        TreeMap<Integer, Action> result = new TreeMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("game.mobspawn.tiers");
        if (section != null) {
            // Each key must parse as a non-negative coin count and map to a known action; anything
            // else is logged and skipped. If no valid tiers remain, the defaults are used.
            for (String key : section.getKeys(false)) {
                Action action = Action.fromKey(section.getString(key));
                try {
                    int coins = Integer.parseInt(key.trim());
                    if (coins >= 0 && action != null) result.put(coins, action);
                    else plugin.getLogger().warning("Typed Mob Spawn ignoring invalid tier '" + key + "'.");
                } catch (NumberFormatException ex) {
                    plugin.getLogger().warning("Typed Mob Spawn ignoring invalid tier '" + key + "'.");
                }
            }
        }
        return result.isEmpty() ? defaultTiers() : result;
    }

    private static Map<String, MobChoice> createChatMobs() {
        Map<String, MobChoice> mobs = new HashMap<>();
        EntityType[] types = {
                EntityType.ZOMBIE, EntityType.HUSK, EntityType.DROWNED, EntityType.ZOMBIE_VILLAGER,
                EntityType.SKELETON, EntityType.STRAY, EntityType.BOGGED, EntityType.SPIDER,
                EntityType.CAVE_SPIDER, EntityType.CREEPER, EntityType.SLIME, EntityType.MAGMA_CUBE,
                EntityType.SILVERFISH, EntityType.ENDERMITE, EntityType.WITCH, EntityType.PILLAGER,
                EntityType.VINDICATOR, EntityType.ZOMBIFIED_PIGLIN, EntityType.PIGLIN, EntityType.HOGLIN,
                EntityType.ZOGLIN, EntityType.BLAZE, EntityType.BREEZE, EntityType.CHICKEN,
                EntityType.PIG, EntityType.COW, EntityType.SHEEP, EntityType.RABBIT,
                EntityType.FROG, EntityType.GOAT, EntityType.LLAMA, EntityType.FOX,
                EntityType.CAT, EntityType.PARROT, EntityType.VILLAGER
        };
        // Each type is registered under its spaced and unspaced name; ZOMBIE_VILLAGER becomes both
        // "zombie villager" and "zombievillager".
        for (EntityType type : types) {
            MobChoice choice = choice(type);
            String key = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
            mobs.put(key, choice);
            mobs.put(key.replace(" ", ""), choice);
        }
        // Aliases are added after the loop so they can reuse the choices it created.
        mobs.put("baby zombie", new MobChoice(EntityType.ZOMBIE, "Baby Zombie", true));
        mobs.put("babyzombie", mobs.get("baby zombie"));
        mobs.put("zombie pigman", mobs.get("zombified piglin"));
        mobs.put("zombiepigman", mobs.get("zombified piglin"));
        mobs.put("pigman", mobs.get("zombified piglin"));
        mobs.put("testificate", mobs.get("villager"));
        return Map.copyOf(mobs);
    }

    private static MobChoice choice(EntityType type) {
        StringBuilder name = new StringBuilder();
        // Title-cases each underscore-separated part of the type name, so ZOMBIFIED_PIGLIN becomes
        // "Zombified Piglin".
        for (String part : type.name().toLowerCase(Locale.ROOT).split("_")) {
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return new MobChoice(type, name.toString(), false);
    }

    private static MobChoice lookupMob(String normalized) {
        StringBuilder filtered = new StringBuilder();
        // Drops filler words, so "spawn a cave spider pls" reduces to "cave spider".
        for (String word : normalized.split(" ")) {
            if (Set.of("spawn", "a", "an", "the", "mob", "please", "pls").contains(word) || word.isEmpty()) continue;
            if (filtered.length() > 0) filtered.append(' ');
            filtered.append(word);
        }
        String text = filtered.toString();
        String padded = " " + text + " ";
        // The banned check covers the whole filtered text, so a banned word anywhere in the
        // message rejects it.
        for (String banned : BANNED) {
            if (padded.contains(" " + banned + " ")
                    || text.replace(" ", "").equals(banned.replace(" ", ""))) return null;
        }
        // Tries an exact match, then the unspaced form, then each word from the left. "big
        // creeper" fails the first two and then matches on "creeper".
        MobChoice result = CHAT_MOBS.get(text);
        if (result == null) result = CHAT_MOBS.get(text.replace(" ", ""));
        if (result != null) return result;
        for (String word : text.split(" ")) {
            result = CHAT_MOBS.get(word);
            if (result != null) return result;
        }
        return null;
    }

    private static String normalize(String raw) {
        // Lowercases the text, turns every character that is not a letter or space into a space,
        // then trims and collapses spaces; "Cave_Spider!!" becomes "cave spider".
        return raw == null ? "" : raw.toLowerCase(Locale.ROOT).replaceAll("[^a-z ]", " ").trim().replaceAll(" +", " ");
    }

    /** Removes color codes and control characters from viewer text, capped at 64 characters. */
    private static String cleanText(String raw) {
        if (raw == null) return "";
        // Removes a section sign or ampersand followed by a color or format code character, in
        // either case, then turns control characters into spaces and collapses whitespace.
        String result = raw.replaceAll("(?i)[\u00a7&][0-9a-fk-orx]", "")
                .replaceAll("[\\p{Cntrl}]", " ").replaceAll("\\s+", " ").trim();
        return result.substring(0, Math.min(64, result.length()));
    }

    /** Keeps only letters, digits, underscores and dots, capped at 16 characters. */
    private static String safeUser(String raw) {
        String user = raw == null ? "" : raw.replaceAll("[^a-zA-Z0-9_.]", "");
        if (user.isEmpty()) return "viewer";
        return user.substring(0, Math.min(16, user.length()));
    }

    private MobChoice randomWeak() {
        // Uniform pick from the five weak mobs.
        return WEAK[ThreadLocalRandom.current().nextInt(WEAK.length)];
    }

    private String actionName(Action action) {
        return switch (action) {
            case MOB_DROP -> "MOB DROP";
            case HEAL -> "HEAL";
            case WAVE -> "WAVE";
            case BOSS_RAGE -> "BOSS RAGE";
            case MEGA_WAVE -> "MEGA WAVE";
        };
    }

    private void announce(String message) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[Typed Mob Spawn] " + ChatColor.WHITE + message);
    }

    private void title(String text, String subtitle) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Fade-in is 0 ticks and fade-out 8; the stay time comes from the inherited
            // outcomeTitleStayTicks, given the title text and 40.
            player.sendTitle(text, ChatColor.YELLOW + subtitle, 0,
                    outcomeTitleStayTicks(text, 40), 8);
        }
    }

    private void effect() {
        if (world == null) return;
        Location at = effectLocation();
        world.spawnParticle(Particle.FIREWORK, at, 20, 0.8, 0.5, 0.8, 0.05);
        world.playSound(at, Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.2f);
    }

    private Location effectLocation() {
        Player player = streamer();
        // Effects play at the streamer when they are in the arena world, and at the arena center
        // otherwise.
        return player == null || !world.equals(player.getWorld()) ? center() : player.getLocation();
    }

    /**
     * Yaw 180 faces north (negative z), toward the boss spot one block inside the north wall.
     */
    private Location center() { return new Location(world, centerX + 0.5, floorY + 1, centerZ + 0.5, 180, 0); }
    private Location bossLocation() { return new Location(world, centerX + 0.5, floorY + 1, centerZ - half + 1.5, 0, 0); }
    /**
     * Covers the walls as well: block coordinates from half + 1 west and north up to the far edge
     * of the east and south walls, and the eight layers from floor to ceiling.
     */
    private BoundingBox arenaBox() { return new BoundingBox(centerX - half - 1, floorY, centerZ - half - 1, centerX + half + 2, floorY + 8, centerZ + half + 2); }
    /**
     * The arena box grown by 8 blocks on every side; onSpawn uses it.
     */
    private BoundingBox expandedBox() { return new BoundingBox(centerX - half - 9, floorY - 8, centerZ - half - 9, centerX + half + 10, floorY + 16, centerZ + half + 10); }
    private boolean inArena(Location location) { return world != null && world.equals(location.getWorld()) && arenaBox().contains(location.toVector()); }

    private void teleport(Player player, Location at) {
        // Velocity is zeroed before and after the teleport and fall distance is reset, so that
        // momentum or an earlier fall cannot hurt the player on arrival.
        player.setVelocity(new Vector());
        player.setFallDistance(0);
        player.teleport(at);
        player.setVelocity(new Vector());
    }

    private static void setAttribute(LivingEntity entity, Attribute attribute, double value) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) instance.setBaseValue(value);
    }

    private boolean timerless() {
        return !plugin.getConfigManager().isRoundTimerEnabled();
    }

    private int clamp(int n, int min, int max) {
        return Math.max(min, Math.min(max, n));
    }

    private Player streamer() {
        Player player = streamerId == null ? null : Bukkit.getPlayer(streamerId);
        // Returns null when no streamer was picked or the player is offline; every caller treats
        // null as "streamer offline".
        return player == null || !player.isOnline() ? null : player;
    }

    private boolean isStreamer(Player player) {
        return player != null && player.getUniqueId().equals(streamerId);
    }

    /**
     * Prefers the session's streamer if they are online. Otherwise it takes the player nearest the
     * anchor in the arena world, then any online player, and returns null only when nobody is
     * online.
     */
    private UUID pickStreamer() {
        UUID session = plugin.getGameManager().getSessionStreamerId();
        Player selected = session == null ? null : Bukkit.getPlayer(session);
        if (selected != null && selected.isOnline()) return session;
        Player best = null;
        double distance = Double.MAX_VALUE;
        Location at = new Location(world, anchor.centerX() + 0.5, anchor.floorY() + 1, anchor.centerZ() + 0.5);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getWorld().equals(world)) continue;
            double candidate = player.getLocation().distanceSquared(at);
            if (best == null || candidate < distance) {
                best = player;
                distance = candidate;
            }
        }
        if (best == null && !Bukkit.getOnlinePlayers().isEmpty()) {
            best = Bukkit.getOnlinePlayers().iterator().next();
        }
        return best == null ? null : best.getUniqueId();
    }

    private ArenaAnchor resolveAnchor() {
        // The world comes from the arena setting, then the spawn setting, then the server's first
        // world.
        String name = plugin.getConfig().getString("setup.arena.world", "");
        if (name.isBlank()) name = plugin.getConfig().getString("setup.spawn.world", "");
        World w = name.isBlank() ? null : Bukkit.getWorld(name);
        if (w == null && !Bukkit.getWorlds().isEmpty()) w = Bukkit.getWorlds().getFirst();
        if (w == null) return null;
        // Coordinates come from the arena settings, then the spawn settings, then the world spawn.
        int x = plugin.getConfig().getInt("setup.arena.center.x", plugin.getConfig().getInt("setup.spawn.x", w.getSpawnLocation().getBlockX()));
        int z = plugin.getConfig().getInt("setup.arena.center.z", plugin.getConfig().getInt("setup.spawn.z", w.getSpawnLocation().getBlockZ()));
        // A configured floor-y is used as is, while the spawn-based fallbacks take the block one
        // below the spawn height.
        int floor = plugin.getConfig().getInt("setup.arena.floor-y", plugin.getConfig().getInt("setup.spawn.y", w.getSpawnLocation().getBlockY()) - 1);
        return new ArenaAnchor(w, x, z, floor);
    }
}
