/*
 * Runs one arena round: it builds a walled 25x25 room at a configured anchor, recording each block
 * it changes so stop() can put the terrain back, and fills it with armor-stand statues that turn
 * into zombies on a countdown or when gifts arrive. One chosen player, the streamer, is equipped,
 * kept inside by move events, and wins by reaching the exit point once it unlocks by kills or
 * elapsed time, or loses on death or timer expiry. A repeating one-second task drives the timer,
 * auto-unfreezing, exit unlocking and streamer replacement, and getState() exposes a snapshot for
 * the overlay. start() must run before the listener or loop matter, and finishRound() hands the
 * final stop to the game manager on a later tick.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.ArrayList;
import java.util.Comparator;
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
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class FrozenArenaMode extends GameMode implements Listener {
	private static final int ARENA_SIZE = 25;
	/**
	 * Half-width around the center: (25 - 1) / 2 = 12, so a center of 100 gives columns 88..112,
	 * exactly 25 blocks.
	 */
	private static final int ARENA_HALF = (ARENA_SIZE - 1) / 2;
	/**
	 * Floor sits at floorY, walls or air fill floorY+1..floorY+5, and the ceiling is at floorY+6.
	 */
	private static final int ROOM_HEIGHT = 6;
	private static final int DEFAULT_ROUND_SECONDS = 300;
	private static final int DEFAULT_MIN_STATUES = 15;
	private static final int DEFAULT_MAX_STATUES = 20;
	/**
	 * The exit unlocks when either 180 seconds have elapsed or the kill count reaches this
	 * fraction of the placed statues, rounded up.
	 */
	private static final int EXIT_MIN_UNLOCK_SECONDS = 180;
	private static final double EXIT_KILL_RATIO = 0.50;
	/**
	 * Auto-unfreeze fires first 10 seconds after start, then its interval ramps from 15 down to 8
	 * seconds as remaining time falls toward 120.
	 */
	private static final int NO_GIFT_AUTO_UNFREEZE_START_SECONDS = 10;
	private static final int NO_GIFT_AUTO_UNFREEZE_MAX_INTERVAL_SECONDS = 15;
	private static final int NO_GIFT_AUTO_UNFREEZE_MIN_INTERVAL_SECONDS = 8;
	private static final int NO_GIFT_AUTO_UNFREEZE_PEAK_REMAINING_SECONDS = 120;

	private final StreamGamesPlugin plugin;
	private final OverlayState overlayState;
	private final Random random = new Random();
	/**
	 * UUIDs of every stand, zombie and warden spawned here, so stop() can remove them all.
	 */
	private final Set<UUID> spawnedEntities = new HashSet<>();
	/**
	 * Holds the block data seen the first time each position is written; later writes to the same
	 * position keep this first value, so restoring undoes the whole round.
	 */
	private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
	private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
	/**
	 * Slots are only added during placement and never removed, because their indices are the
	 * values stored in activeMobToStatue.
	 */
	private final List<StatueSlot> statues = new ArrayList<>();
	/**
	 * Zombie UUID to its statue index; an entry exists only while that slot is ACTIVE.
	 */
	private final Map<UUID, Integer> activeMobToStatue = new HashMap<>();
	private final List<BlockKey> torchBlocks = new ArrayList<>();

	private boolean running;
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
	private int killCount;
	private int exitKillThreshold;
	/**
	 * Seconds until the next automatic unfreeze; every gift resets it to the current interval.
	 */
	private int autoUnfreezeCountdownSeconds;
	/**
	 * Last three-second bucket in which the locked-exit notice was sent; MIN_VALUE guarantees the
	 * first notice goes out.
	 */
	private int lastExitLockedNoticeBucket;
	private boolean exitUnlocked;
	private UUID streamerId;
	private Location spawnLocation;
	private Location exitLocation;
	private World world;
	private BukkitTask loopTask;

	public FrozenArenaMode(StreamGamesPlugin plugin) {
		super("frozenarena");
		this.plugin = plugin;
		this.overlayState = OverlayState.getInstance();
	}

	@Override
	public void start() {
		ArenaAnchor anchor = resolveAnchor();
		// resolveAnchor returns null only when no world can be found at all.
		if (anchor == null || anchor.world() == null) {
			plugin.getLogger().warning("FrozenArena could not resolve setup world/anchor.");
			return;
		}

		this.world = anchor.world();
		this.centerX = anchor.centerX();
		this.centerZ = anchor.centerZ();
		this.floorY = anchor.floorY();
		// Bounds are inclusive: with centerX 100, minX is 88 and maxX 88 + 24 = 112.
		this.minX = centerX - ARENA_HALF;
		this.maxX = minX + ARENA_SIZE - 1;
		this.minZ = centerZ - ARENA_HALF;
		this.maxZ = minZ + ARENA_SIZE - 1;

		// Round length is clamped to at least 30 seconds whatever the config says.
		this.roundSeconds = Math.max(30, plugin.getConfig().getInt("game.frozenarena.round-seconds", DEFAULT_ROUND_SECONDS));
		this.remainingSeconds = roundSeconds;
		this.killCount = 0;
		this.exitKillThreshold = 0;
		this.autoUnfreezeCountdownSeconds = NO_GIFT_AUTO_UNFREEZE_START_SECONDS;
		this.lastExitLockedNoticeBucket = Integer.MIN_VALUE;
		this.exitUnlocked = false;
		this.running = true;
		this.completedState = null;
		// All per-round collections are reset so a restarted instance carries no slots, block
		// records or mob mappings from a previous round.
		this.spawnedEntities.clear();
		this.originalBlocks.clear();
		this.originalStates.clear();
		this.statues.clear();
		this.activeMobToStatue.clear();
		this.torchBlocks.clear();

		buildArenaTracked();
		placeStatues();
		// Computed after placement because it depends on how many statues actually spawned: 17
		// statues give ceil(8.5) = 9 kills, and zero statues still require 1.
		exitKillThreshold = Math.max(1, (int) Math.ceil(statues.size() * EXIT_KILL_RATIO));

		spawnLocation = anchor.spawnLocation() == null
				? new Location(world, minX + 1.5, floorY + 1, minZ + 1.5, 45f, 0f)
				: anchor.spawnLocation();
		// Exit point is over the block at (maxX-1, maxZ-1) where the blue ice later becomes a
		// beacon; reaching it means coming within 2 blocks (squared distance 4).
		exitLocation = new Location(world, maxX - 1.5, floorY + 1, maxZ - 1.5, -135f, 0f);
		streamerId = pickStreamer(world, spawnLocation);
		Player streamer = getStreamerPlayer();
		if (streamer != null) {
			prepareStreamer(streamer);
		}
		// Registered only after the arena, statues and streamer are ready; stop() unregisters it.
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		startLoop();
		overlayState.recordSystem("Frozen Arena started");
		plugin.refreshOverlayState();
	}

	@Override
	public void stop() {
		// Cleared first so the loop cancels itself and every handler ignores events during
		// cleanup.
		running = false;
		if (loopTask != null) {
			loopTask.cancel();
			loopTask = null;
		}
		HandlerList.unregisterAll(this);

		Player streamer = getStreamerPlayer();
		if (streamer != null) {
			clearEffects(streamer);
		}

		// Players are moved out while the walls still stand, then entities go, then blocks are
		// restored from the records, so no one ends up inside restored terrain.
		evacuatePlayersFromArena();
		removeSpawnedEntities();
		restoreTerrain();

		// A non-null completedState means finishRound already announced the outcome, so only a
		// manual stop gets this message.
		if (completedState == null) {
			overlayState.recordSystem("Frozen Arena stopped");
		}
		plugin.refreshOverlayState();
	}

	@Override
	public void handleEvent(GameEvent event) {
		if (!running || event == null) {
			return;
		}
		// Every event is treated as a gift; only its coin count and username are used.
		onGift(event.getCoins(), event.getUsername());
		plugin.refreshOverlayState();
	}

	private void onGift(int coins, String username) {
		// Any gift postpones the automatic unfreeze by resetting its countdown.
		autoUnfreezeCountdownSeconds = currentAutoUnfreezeIntervalSeconds();
		// Tiers are tested from the highest down, so 500 coins takes only the 499 branch; 0 or
		// fewer coins does nothing besides the countdown reset.
		if (coins >= 999) {
			int unfrozen = unfreezeAllRemaining();
			spawnWarden();
			announceGift(username, "lights shattered: unfroze " + unfrozen + " statue(s) + Warden");
			return;
		}

		if (coins >= 499) {
			Player streamer = getStreamerPlayer();
			if (streamer != null) {
				equipEmergencyAid(streamer);
			}
			announceGift(username, "emergency aid: bonus iron sword + refreshed armor + food supplies");
			return;
		}

		if (coins >= 99) {
			// Speed lasts 200 ticks, 10 seconds at 20 ticks per second, and applies to every
			// active statue zombie, including the ones just woken.
			int unfrozen = unfreezeNearestToStreamer(3);
			buffActiveMobsSpeed(200);
			announceGift(username, "unfroze nearest cluster (" + unfrozen + ") + Speed I (10s)");
			return;
		}

		if (coins >= 5) {
			// For 5 to 98 coins: refreeze the active mob nearest the streamer, or give 3 bread
			// when none is active.
			int refrozen = refreezeNearestToStreamer(1);
			if (refrozen > 0) {
				announceGift(username, "help: refroze 1 active statue mob");
			} else {
				Player streamer = getStreamerPlayer();
				if (streamer != null) {
					givePlayerItems(streamer, new ItemStack(Material.BREAD, 3));
				}
				announceGift(username, "help: dropped 3 bread");
			}
			return;
		}

		if (coins >= 1) {
			int unfrozen = unfreezeRandom(1);
			announceGift(username, "unfroze " + unfrozen + " statue");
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
		// LinkedHashMap keeps the keys in insertion order for whoever serializes the snapshot.
		Map<String, Object> state = new LinkedHashMap<>();
		putTimerState(state);
		state.put("killCount", killCount);
		state.put("exitUnlocked", exitUnlocked);
		state.put("exitKillThreshold", exitKillThreshold);
		state.put("killsNeededForExit", exitKillsNeeded());
		state.put("exitTimeGateSeconds", exitSecondsNeeded());
		state.put("frozenCount", countByState(StatueState.FROZEN));
		state.put("activeCount", countByState(StatueState.ACTIVE));
		state.put("arenaSize", ARENA_SIZE);
		state.put("arenaMap", snapshotMapGrid());
		state.put("statues", snapshotStatues());
		state.put("streamerPos", snapshotStreamerPos());
		state.put("topGifters", overlayState.snapshotTopGifters(5));
		state.put("recentEvents", overlayState.snapshotRecentEvents());
		return state;
	}

	@EventHandler
	public void onPlayerMove(PlayerMoveEvent event) {
		// The exit and spawn points are set only by start(), so these checks skip events before
		// setup.
		if (!running || world == null || spawnLocation == null || exitLocation == null) {
			return;
		}
		// isStreamer also claims the mover as streamer if none is set.
		if (!isStreamer(event.getPlayer())) {
			return;
		}
		Location to = event.getTo();
		if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
			event.getPlayer().teleport(spawnLocation);
			return;
		}
		// Checked before the bounds test: the 2-block radius reaches the exit gap in the maxX
		// wall, so stepping there counts as the exit or gives the locked warning rather than a
		// teleport back.
		if (to.distanceSquared(exitLocation) <= 4.0) {
			if (exitUnlocked) {
				finishRound(true, "reached the exit beacon");
			} else {
				warnExitLocked(event.getPlayer());
			}
			return;
		}
		// Leaving the inner area, including into the wall columns or below floorY, returns the
		// streamer to the entrance.
		if (!isInsideArenaBounds(to)) {
			event.getPlayer().teleport(spawnLocation);
			event.getPlayer().sendMessage(ChatColor.GRAY + "You left the arena bounds. Returned to entrance.");
		}
	}

	@EventHandler
	public void onStreamerDeath(PlayerDeathEvent event) {
		if (!running) {
			return;
		}
		if (isStreamer(event.getEntity())) {
			// The streamer drops nothing and no experience on death.
			event.getDrops().clear();
			event.setDroppedExp(0);
			finishRound(false, "streamer was overwhelmed");
		}
	}

	@EventHandler
	public void onEntityDeath(EntityDeathEvent event) {
		if (!running) {
			return;
		}
		UUID entityId = event.getEntity().getUniqueId();
		// remove() returns an index only for statue zombies; the warden and stands skip straight
		// to the spawnedEntities cleanup below.
		Integer statueIndex = activeMobToStatue.remove(entityId);
		if (statueIndex != null) {
			StatueSlot slot = statues.get(statueIndex);
			slot.state = StatueState.DESTROYED;
			slot.mobId = null;
			Player killer = event.getEntity().getKiller();
			// Only kills by the current streamer count toward the exit threshold; other deaths
			// still mark the slot destroyed.
			if (killer != null && streamerId != null && streamerId.equals(killer.getUniqueId())) {
				killCount++;
				maybeUnlockExit();
			}
			event.getDrops().clear();
			event.setDroppedExp(0);
			plugin.refreshOverlayState();
		}
		spawnedEntities.remove(entityId);
	}

	@EventHandler
	public void onStatueDamage(EntityDamageEvent event) {
		if (!running) {
			return;
		}
		Entity entity = event.getEntity();
		if (!(entity instanceof ArmorStand stand)) {
			return;
		}
		// Only stands still registered as FROZEN in a slot are protected; other armor stands take
		// damage normally.
		if (containsFrozenStand(stand.getUniqueId())) {
			event.setCancelled(true);
		}
	}

	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		// After the streamer leaves, the loop picks a replacement on its next tick.
		if (streamerId != null && streamerId.equals(event.getPlayer().getUniqueId())) {
			clearEffects(event.getPlayer());
			streamerId = null;
		}
	}

	/**
	 * Writes the same shell as buildArenaTracked but with no wall openings, no torch registration
	 * and no block records, so restoreTerrain cannot undo these changes; setType(..., false) skips
	 * physics updates.
	 */
	public static void buildArena(World world, int centerX, int floorY, int centerZ) {
		int minX = centerX - ARENA_HALF;
		int maxX = minX + ARENA_SIZE - 1;
		int minZ = centerZ - ARENA_HALF;
		int maxZ = minZ + ARENA_SIZE - 1;

		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				world.getBlockAt(x, floorY, z).setType(Material.BLACKSTONE, false);

				// Perimeter columns get plank walls; inner columns are cleared to air up to the
				// ceiling.
				boolean edge = x == minX || x == maxX || z == minZ || z == maxZ;
				for (int y = 1; y < ROOM_HEIGHT; y++) {
					world.getBlockAt(x, floorY + y, z).setType(edge ? Material.DARK_OAK_PLANKS : Material.AIR, false);
				}
				world.getBlockAt(x, floorY + ROOM_HEIGHT, z).setType(Material.DARK_OAK_PLANKS, false);
			}
		}

		world.getBlockAt(maxX - 1, floorY, maxZ - 1).setType(Material.BLUE_ICE, false);
		world.getBlockAt(minX + 1, floorY + 1, minZ + 1).setType(Material.TORCH, false);
		world.getBlockAt(maxX - 1, floorY + 1, maxZ - 1).setType(Material.TORCH, false);
	}

	/**
	 * Every write goes through setTrackedType, so each touched position has its original block
	 * recorded before it changes.
	 */
	private void buildArenaTracked() {
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				setTrackedType(x, floorY, z, Material.BLACKSTONE);
				boolean edge = x == minX || x == maxX || z == minZ || z == maxZ;
				for (int y = 1; y < ROOM_HEIGHT; y++) {
					setTrackedType(x, floorY + y, z, edge ? Material.DARK_OAK_PLANKS : Material.AIR);
				}
				setTrackedType(x, floorY + ROOM_HEIGHT, z, Material.DARK_OAK_PLANKS);
			}
		}

		// Entrance + exit openings
		setTrackedType(minX, floorY + 1, minZ + 1, Material.AIR);
		setTrackedType(minX, floorY + 2, minZ + 1, Material.AIR);
		// Two-block-high gap in the maxX wall beside the exit point, matching the entrance gap at
		// minX.
		setTrackedType(maxX, floorY + 1, maxZ - 1, Material.AIR);
		setTrackedType(maxX, floorY + 2, maxZ - 1, Material.AIR);

		// Blue ice marks the exit until maybeUnlockExit swaps it for a beacon.
		setTrackedType(maxX - 1, floorY, maxZ - 1, Material.BLUE_ICE);
		setTrackedType(minX + 1, floorY + 1, minZ + 1, Material.TORCH);
		setTrackedType(maxX - 1, floorY + 1, maxZ - 1, Material.TORCH);
		// Keys are built from the same coordinates as the torches placed just above.
		torchBlocks.add(new BlockKey(world.getName(), minX + 1, floorY + 1, minZ + 1));
		torchBlocks.add(new BlockKey(world.getName(), maxX - 1, floorY + 1, maxZ - 1));
	}

	private void placeStatues() {
		if (world == null) {
			return;
		}
		// Config is clamped so min is at least 1 and max at least min; with defaults 15..20,
		// nextInt(6) picks a target of 15 to 20.
		int minStatues = Math.max(1, plugin.getConfig().getInt("game.frozenarena.min-statues", DEFAULT_MIN_STATUES));
		int maxStatues = Math.max(minStatues, plugin.getConfig().getInt("game.frozenarena.max-statues", DEFAULT_MAX_STATUES));
		int targetCount = minStatues + random.nextInt((maxStatues - minStatues) + 1);
		int attempts = 0;
		// 800 tries cap the rejection loop, so a crowded layout ends with fewer statues than
		// targeted instead of looping forever.
		while (statues.size() < targetCount && attempts < 800) {
			attempts++;
			// nextInt(21) gives minX+2..minX+22, which is maxX-2, leaving at least one free block
			// between statues and walls.
			int x = minX + 2 + random.nextInt(Math.max(1, ARENA_SIZE - 4));
			int z = minZ + 2 + random.nextInt(Math.max(1, ARENA_SIZE - 4));
			// Rejects cells on the reserved path, within 2 blocks of the entrance or exit corner,
			// or already holding a non-destroyed statue.
			if (isPathReserved(x, z) || isNearEntranceOrExit(x, z) || containsStatueAt(x, z)) {
				continue;
			}
			ArmorStand stand = spawnFrozenStand(x, z);
			if (stand == null) {
				continue;
			}
			statues.add(new StatueSlot(x, z, stand.getUniqueId()));
		}
	}

	private ArmorStand spawnFrozenStand(int x, int z) {
		if (world == null) {
			return null;
		}
		// Centered on the block one above the floor, with a random yaw so statues face different
		// ways.
		Location loc = new Location(world, x + 0.5, floorY + 1, z + 0.5, random.nextFloat() * 360f, 0f);
		Entity entity = world.spawnEntity(loc, EntityType.ARMOR_STAND);
		// If the spawn did not yield an armor stand the entity is discarded and the caller skips
		// this cell.
		if (!(entity instanceof ArmorStand stand)) {
			entity.remove();
			return null;
		}
		// No gravity, invulnerable and never despawning, so the stand stays put until unfreeze or
		// cleanup removes it.
		stand.setGravity(false);
		stand.setVisible(true);
		stand.setArms(false);
		stand.setBasePlate(false);
		stand.setInvulnerable(true);
		stand.setSilent(true);
		stand.setRemoveWhenFarAway(false);
		EntityEquipment equipment = stand.getEquipment();
		if (equipment != null) {
			equipment.setHelmet(new ItemStack(Material.ZOMBIE_HEAD));
			equipment.setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
			equipment.setLeggings(new ItemStack(Material.LEATHER_LEGGINGS));
			equipment.setBoots(new ItemStack(Material.LEATHER_BOOTS));
		}
		spawnedEntities.add(stand.getUniqueId());
		return stand;
	}

	private int unfreezeRandom(int amount) {
		if (amount <= 0) {
			return 0;
		}
		// Indices are drawn without replacement, so one call never picks the same slot twice.
		List<Integer> candidates = frozenIndices();
		if (candidates.isEmpty()) {
			return 0;
		}
		int unfrozen = 0;
		for (int i = 0; i < amount && !candidates.isEmpty(); i++) {
			int idx = random.nextInt(candidates.size());
			int statueIndex = candidates.remove(idx);
			if (unfreeze(statueIndex)) {
				unfrozen++;
			}
		}
		return unfrozen;
	}

	private int unfreezeNearestToStreamer(int amount) {
		if (amount <= 0) {
			return 0;
		}
		Player streamer = getStreamerPlayer();
		List<Integer> frozen = frozenIndices();
		if (frozen.isEmpty()) {
			return 0;
		}
		// Without an online streamer there is no reference point, so random frozen statues are
		// chosen instead.
		if (streamer == null) {
			return unfreezeRandom(amount);
		}
		Location at = streamer.getLocation();
		// Sorted by squared distance from the streamer to each statue's center; skipping the
		// square root leaves the order unchanged.
		frozen.sort(Comparator.comparingDouble(index -> {
			StatueSlot slot = statues.get(index);
			return at.distanceSquared(new Location(world, slot.x + 0.5, floorY + 1, slot.z + 0.5));
		}));

		int unfrozen = 0;
		for (int i = 0; i < amount && i < frozen.size(); i++) {
			if (unfreeze(frozen.get(i))) {
				unfrozen++;
			}
		}
		return unfrozen;
	}

	private int unfreezeAllRemaining() {
		int count = 0;
		// frozenIndices builds a new list, so changing slot states inside the loop cannot disturb
		// iteration.
		for (int index : frozenIndices()) {
			if (unfreeze(index)) {
				count++;
			}
		}
		return count;
	}

	private int refreezeNearestToStreamer(int amount) {
		if (amount <= 0) {
			return 0;
		}
		Player streamer = getStreamerPlayer();
		List<Integer> active = activeIndices();
		if (active.isEmpty()) {
			return 0;
		}
		// Without a streamer the list stays in index order, so the lowest-indexed active slots are
		// refrozen first.
		if (streamer != null) {
			Location at = streamer.getLocation();
			active.sort(Comparator.comparingDouble(index -> {
				StatueSlot slot = statues.get(index);
				return at.distanceSquared(new Location(world, slot.x + 0.5, floorY + 1, slot.z + 0.5));
			}));
		}
		int refrozen = 0;
		for (int i = 0; i < amount && i < active.size(); i++) {
			if (refreeze(active.get(i))) {
				refrozen++;
			}
		}
		return refrozen;
	}

	/**
	 * Returns true only for a successful FROZEN to ACTIVE change; bad indices, non-frozen slots or
	 * a failed spawn give false.
	 */
	private boolean unfreeze(int statueIndex) {
		if (statueIndex < 0 || statueIndex >= statues.size() || world == null) {
			return false;
		}
		StatueSlot slot = statues.get(statueIndex);
		if (slot.state != StatueState.FROZEN) {
			return false;
		}

		// The stand is removed before the zombie spawns in the same spot.
		Entity stand = Bukkit.getEntity(slot.standId);
		if (stand != null && stand.isValid()) {
			stand.remove();
		}

		Location spawn = new Location(world, slot.x + 0.5, floorY + 1, slot.z + 0.5, random.nextFloat() * 360f, 0f);
		Entity mob = world.spawnEntity(spawn, EntityType.ZOMBIE);
		// A failed zombie spawn marks the slot DESTROYED so it is never picked again.
		if (!(mob instanceof Zombie zombie)) {
			mob.remove();
			slot.state = StatueState.DESTROYED;
			slot.standId = null;
			return false;
		}
		zombie.setRemoveWhenFarAway(false);
		EntityEquipment equipment = zombie.getEquipment();
		if (equipment != null) {
			equipment.setHelmet(new ItemStack(Material.ZOMBIE_HEAD));
			equipment.setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
			equipment.setLeggings(new ItemStack(Material.LEATHER_LEGGINGS));
			equipment.setBoots(new ItemStack(Material.LEATHER_BOOTS));
		}
		Player streamer = getStreamerPlayer();
		if (streamer != null) {
			zombie.setTarget(streamer);
		}

		// Slot, reverse map and cleanup set are all updated together; onEntityDeath relies on
		// activeMobToStatue to find this slot.
		slot.state = StatueState.ACTIVE;
		slot.standId = null;
		slot.mobId = zombie.getUniqueId();
		activeMobToStatue.put(zombie.getUniqueId(), statueIndex);
		spawnedEntities.add(zombie.getUniqueId());
		world.playSound(spawn, Sound.ENTITY_WITHER_SPAWN, 0.7f, 0.5f);
		world.spawnParticle(Particle.DRAGON_BREATH, spawn.clone().add(0, 1, 0), 35, 0.35, 0.45, 0.35, 0.02, 0.0f);
		return true;
	}

	private boolean extinguishOneTorch() {
		List<BlockKey> lit = new ArrayList<>();
		for (BlockKey key : torchBlocks) {
			Block block = world.getBlockAt(key.x(), key.y(), key.z());
			if (block.getType() == Material.TORCH || block.getType() == Material.SOUL_TORCH) {
				lit.add(key);
			}
		}
		if (lit.isEmpty()) {
			return false;
		}
		BlockKey selected = lit.get(random.nextInt(lit.size()));
		setTrackedType(selected.x(), selected.y(), selected.z(), Material.AIR);
		world.playSound(new Location(world, selected.x() + 0.5, selected.y() + 0.5, selected.z() + 0.5),
				Sound.BLOCK_FIRE_EXTINGUISH, 0.8f, 0.8f);
		return true;
	}

	/**
	 * Reverse of unfreeze: only an ACTIVE slot can go back to FROZEN, and a failed stand spawn
	 * destroys the slot.
	 */
	private boolean refreeze(int statueIndex) {
		if (statueIndex < 0 || statueIndex >= statues.size() || world == null) {
			return false;
		}
		StatueSlot slot = statues.get(statueIndex);
		if (slot.state != StatueState.ACTIVE) {
			return false;
		}

		UUID mobId = slot.mobId;
		if (mobId != null) {
			Entity mob = Bukkit.getEntity(mobId);
			if (mob != null && mob.isValid()) {
				mob.remove();
			}
			// Unmapping the mob keeps the slot out of kill counting and speed buffs once it is
			// frozen again.
			activeMobToStatue.remove(mobId);
			spawnedEntities.remove(mobId);
		}

		ArmorStand stand = spawnFrozenStand(slot.x, slot.z);
		if (stand == null) {
			slot.state = StatueState.DESTROYED;
			slot.standId = null;
			slot.mobId = null;
			return false;
		}

		slot.state = StatueState.FROZEN;
		slot.standId = stand.getUniqueId();
		slot.mobId = null;
		Location freezeAt = new Location(world, slot.x + 0.5, floorY + 1.0, slot.z + 0.5);
		world.playSound(freezeAt, Sound.BLOCK_GLASS_PLACE, 0.8f, 1.25f);
		world.spawnParticle(Particle.SNOWFLAKE, freezeAt.clone().add(0, 1, 0), 18, 0.25, 0.4, 0.25, 0.01);
		return true;
	}

	/**
	 * Amplifier 0 is Speed I; keys are copied so the map can change while looping, and invalid or
	 * missing zombies are skipped.
	 */
	private void buffActiveMobsSpeed(int durationTicks) {
		if (durationTicks <= 0) {
			return;
		}
		for (UUID uuid : new ArrayList<>(activeMobToStatue.keySet())) {
			Entity entity = Bukkit.getEntity(uuid);
			if (!(entity instanceof Zombie zombie) || !zombie.isValid()) {
				continue;
			}
			zombie.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, durationTicks, 0, false, true, true));
			Player streamer = getStreamerPlayer();
			if (streamer != null) {
				zombie.setTarget(streamer);
			}
		}
	}

	/**
	 * The warden spawns at the arena center and is added to spawnedEntities whatever type comes
	 * back, so cleanup removes it too.
	 */
	private void spawnWarden() {
		if (world == null) {
			return;
		}
		Location at = new Location(world, centerX + 0.5, floorY + 1, centerZ + 0.5);
		Entity entity = world.spawnEntity(at, EntityType.WARDEN);
		if (entity instanceof Warden warden) {
			warden.setRemoveWhenFarAway(false);
			Player streamer = getStreamerPlayer();
			if (streamer != null) {
				warden.setTarget(streamer);
			}
		}
		spawnedEntities.add(entity.getUniqueId());
		world.spawnParticle(Particle.SCULK_SOUL, at.clone().add(0, 1, 0), 60, 1.0, 0.6, 1.0, 0.01);
		world.playSound(at, Sound.ENTITY_WARDEN_EMERGE, 1.0f, 0.9f);
	}

	/**
	 * Wipes inventory and armor, fills hunger and saturation, clamps health to the max-health
	 * attribute, moves the player to the spawn, then hands out leather armor, a stone sword, a bow
	 * and 5 arrows.
	 */
	private void prepareStreamer(Player player) {
		player.getInventory().clear();
		player.getInventory().setArmorContents(null);
		player.setFoodLevel(20);
		player.setSaturation(20f);
		clearEffects(player);
		player.setHealth(Math.min(player.getHealth(), player.getAttribute(Attribute.MAX_HEALTH).getValue()));
		if (spawnLocation != null) {
			player.teleport(spawnLocation);
		}
		player.getInventory().setHelmet(new ItemStack(Material.LEATHER_HELMET));
		player.getInventory().setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
		player.getInventory().setLeggings(new ItemStack(Material.LEATHER_LEGGINGS));
		player.getInventory().setBoots(new ItemStack(Material.LEATHER_BOOTS));
		player.getInventory().addItem(new ItemStack(Material.STONE_SWORD, 1));
		player.getInventory().addItem(new ItemStack(Material.BOW, 1));
		player.getInventory().addItem(new ItemStack(Material.ARROW, 5));
	}

	/**
	 * Only blindness, speed and darkness are removed; other effects stay.
	 */
	private void clearEffects(Player player) {
		player.removePotionEffect(PotionEffectType.BLINDNESS);
		player.removePotionEffect(PotionEffectType.SPEED);
		player.removePotionEffect(PotionEffectType.DARKNESS);
	}

	private void equipEmergencyAid(Player player) {
		if (player == null) {
			return;
		}
		refreshEmergencyArmor(player);
		player.setFoodLevel(20);
		// Saturation is raised to at least 12 and never lowered.
		player.setSaturation(Math.max(player.getSaturation(), 12f));
		givePlayerItems(player, new ItemStack(Material.IRON_SWORD, 1), new ItemStack(Material.COOKED_BEEF, 8));
	}

	/**
	 * Each slot is replaced only when empty or ranked below iron: leather (1) becomes iron, while
	 * diamond (5) or a turtle helmet (4, same as iron) is kept.
	 */
	private void refreshEmergencyArmor(Player player) {
		if (player == null) {
			return;
		}
		if (shouldUpgradeArmor(player.getInventory().getHelmet(), Material.IRON_HELMET)) {
			player.getInventory().setHelmet(new ItemStack(Material.IRON_HELMET));
		}
		if (shouldUpgradeArmor(player.getInventory().getChestplate(), Material.IRON_CHESTPLATE)) {
			player.getInventory().setChestplate(new ItemStack(Material.IRON_CHESTPLATE));
		}
		if (shouldUpgradeArmor(player.getInventory().getLeggings(), Material.IRON_LEGGINGS)) {
			player.getInventory().setLeggings(new ItemStack(Material.IRON_LEGGINGS));
		}
		if (shouldUpgradeArmor(player.getInventory().getBoots(), Material.IRON_BOOTS)) {
			player.getInventory().setBoots(new ItemStack(Material.IRON_BOOTS));
		}
	}

	private boolean isEmpty(ItemStack item) {
		return item == null || item.getType().isAir();
	}

	private boolean shouldUpgradeArmor(ItemStack current, Material target) {
		if (isEmpty(current)) {
			return true;
		}
		return armorRank(current.getType()) < armorRank(target);
	}

	/**
	 * Higher rank means better armor; anything not listed, including non-armor items, ranks 0.
	 */
	private int armorRank(Material material) {
		if (material == null) {
			return 0;
		}
		return switch (material) {
			case LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS -> 1;
			case GOLDEN_HELMET, GOLDEN_CHESTPLATE, GOLDEN_LEGGINGS, GOLDEN_BOOTS -> 2;
			case CHAINMAIL_HELMET, CHAINMAIL_CHESTPLATE, CHAINMAIL_LEGGINGS, CHAINMAIL_BOOTS -> 3;
			case IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS, TURTLE_HELMET -> 4;
			case DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS -> 5;
			case NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS -> 6;
			default -> 0;
		};
	}

	private void givePlayerItems(Player player, ItemStack... items) {
		if (player == null || items == null || items.length == 0) {
			return;
		}
		// addItem returns whatever did not fit, keyed by argument index; those stacks drop at the
		// player's feet instead of being lost.
		Map<Integer, ItemStack> leftovers = player.getInventory().addItem(items);
		for (ItemStack leftover : leftovers.values()) {
			player.getWorld().dropItemNaturally(player.getLocation(), leftover);
		}
	}

	private void startLoop() {
		// Runs every 20 ticks after a 20-tick delay, roughly once per second, on the main thread.
		loopTask = new BukkitRunnable() {
			@Override
			public void run() {
				if (!running) {
					cancel();
					loopTask = null;
					return;
				}

				// In a timerless round remainingSeconds never moves, so elapsedSeconds stays 0,
				// the time-based unlock never fires and only kills open the exit.
				if (remainingSeconds > 0 && !isTimerlessRound()) {
					remainingSeconds--;
				}
				tickAutoUnfreeze();
				maybeUnlockExit();

				// A missing or offline streamer is replaced by the player nearest the spawn, who
				// is then re-equipped.
				Player streamer = getStreamerPlayer();
				if (streamer == null) {
					UUID replacement = pickStreamer(world, spawnLocation);
					if (replacement != null) {
						streamerId = replacement;
						streamer = getStreamerPlayer();
						if (streamer != null) {
							prepareStreamer(streamer);
						}
					}
				} else if (exitUnlocked) {
					// Also checked here so a streamer already standing at the exit wins when it
					// unlocks, without needing to move.
					if (exitLocation != null && streamer.getLocation().distanceSquared(exitLocation) <= 4.0) {
						finishRound(true, "reached the exit beacon");
						return;
					}
				}

				// The win check above runs first, so reaching the exit on the last second still
				// counts as a win.
				if (remainingSeconds <= 0 && !isTimerlessRound()) {
					finishRound(false, "timer expired");
					return;
				}
				plugin.refreshOverlayState();
			}
		}.runTaskTimer(plugin, 20L, 20L);
	}

	private boolean isTimerlessRound() {
		return !plugin.getConfigManager().isRoundTimerEnabled();
	}

	/**
	 * Timerless rounds report a mode flag instead of seconds; timed rounds report the formatted
	 * countdown and raw seconds.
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

	private void finishRound(boolean won, String reason) {
		// completedState guards against a second finish from the loop and a move or death event in
		// the same round.
		if (completedState != null) {
			return;
		}

		running = false;
		completedState = won ? "win" : "fail";
		// Cleanup counts are used only for the overlay messages below.
		int removedMobs = removeArenaMobs(world, this::isInArenaFootprint);
		int removedItems = removeArenaItems();

		if (won) {
			Bukkit.broadcastMessage(ChatColor.GREEN + "[FrozenArena] Escaped the darkness! (" + formatDuration(remainingSeconds) + " left, " + killCount + " kills)");
			overlayState.recordSystem("Frozen Arena won: " + reason);
			sendTitleToPlayers(
					ChatColor.GREEN + "Victory!",
					ChatColor.YELLOW + "Frozen Arena cleared",
					Sound.ENTITY_PLAYER_LEVELUP,
					1.0f,
					1.0f
			);
		} else {
			Bukkit.broadcastMessage(ChatColor.RED + "[FrozenArena] Failed: " + reason + ".");
			overlayState.recordSystem("Frozen Arena failed: " + reason);
			sendTitleToPlayers(
					ChatColor.RED + "Defeat",
					ChatColor.GRAY + defeatSubtitle(reason),
					Sound.ENTITY_WITHER_DEATH,
					0.8f,
					1.0f
			);
		}
		if (removedMobs > 0) {
			overlayState.recordSystem("Frozen Arena cleanup: removed " + removedMobs + " arena mobs");
		}
		if (removedItems > 0) {
			overlayState.recordSystem("Frozen Arena cleanup: removed " + removedItems + " loose item drops");
		}
		plugin.refreshOverlayState();

		// The stop runs on a later tick through the scheduler; the name check skips it if another
		// game became active meanwhile.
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
			// with 35 as its second argument.
			player.sendTitle(title, subtitle, 5, outcomeTitleStayTicks(title, 35), 10);
			player.playSound(player.getLocation(), sound, volume, pitch);
		}
	}

	/**
	 * Maps the two fixed reason strings finishRound receives to subtitles; any other reason gets
	 * the generic line.
	 */
	private String defeatSubtitle(String reason) {
		if ("streamer was overwhelmed".equalsIgnoreCase(reason)) {
			return "Froze under mob pressure";
		}
		if ("timer expired".equalsIgnoreCase(reason)) {
			return "Exit beacon not reached in time";
		}
		return "Arena freezeout";
	}

	/**
	 * Only players inside the arena footprint, including the margin above and below, are moved.
	 */
	private void evacuatePlayersFromArena() {
		if (world == null) {
			return;
		}
		Location safe = resolveSafeExitLocation();
		for (Player player : world.getPlayers()) {
			if (!isInArenaFootprint(player.getLocation())) {
				continue;
			}
			player.teleport(safe);
			player.setFallDistance(0f);
		}
	}

	private void removeSpawnedEntities() {
		for (UUID uuid : spawnedEntities) {
			Entity entity = Bukkit.getEntity(uuid);
			if (entity != null && entity.isValid()) {
				entity.remove();
			}
		}
		spawnedEntities.clear();
		activeMobToStatue.clear();
	}

	/**
	 * Each world is looked up by name and skipped if not loaded; saved tile states are re-applied
	 * with forced type and no physics so their contents come back.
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
	 * Vertical range spans 2 blocks below the floor to 2 above the ceiling, floorY-2..floorY+8,
	 * across the full 25x25 area including walls.
	 */
	private boolean isInArenaFootprint(Location location) {
		if (location == null || location.getWorld() == null || !location.getWorld().equals(world)) {
			return false;
		}
		int x = location.getBlockX();
		int y = location.getBlockY();
		int z = location.getBlockZ();
		return y >= floorY - 2
				&& y <= floorY + ROOM_HEIGHT + 2
				&& x >= minX
				&& x <= maxX
				&& z >= minZ
				&& z <= maxZ;
	}

	/**
	 * The world spawn is used unless it lies inside the arena, in which case the point is 8 blocks
	 * past the maxZ wall, level with the arena center.
	 */
	private Location resolveSafeExitLocation() {
		Location candidate = world.getSpawnLocation().clone();
		if (isInArenaFootprint(candidate)) {
			candidate = new Location(world, centerX + 0.5, floorY + 1, maxZ + 8.5, 180f, 0f);
		}
		return ensureBreathableLocation(candidate);
	}

	private int removeArenaItems() {
		if (world == null) {
			return 0;
		}
		int removed = 0;
		for (Item item : world.getEntitiesByClass(Item.class)) {
			if (!item.isValid() || !isInArenaFootprint(item.getLocation())) {
				continue;
			}
			item.remove();
			removed++;
		}
		return removed;
	}

	/**
	 * Starts at the top of the highest block or the candidate height, whichever is higher, then
	 * climbs until both feet and head are air, stopping two below the world's max height.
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

	private void announceGift(String user, String action) {
		Bukkit.broadcastMessage(ChatColor.DARK_AQUA + "[FrozenArena] " + ChatColor.AQUA + user + ChatColor.GRAY + " -> " + ChatColor.WHITE + action);
		overlayState.recordSystem("Frozen Arena: " + user + " " + action);
	}

	/**
	 * Counts down once per tick; starting from 10 the first unfreeze fires on the tenth second,
	 * then the countdown restarts from the current interval even when nothing was left to
	 * unfreeze.
	 */
	private void tickAutoUnfreeze() {
		if (autoUnfreezeCountdownSeconds > 0) {
			autoUnfreezeCountdownSeconds--;
		}
		if (autoUnfreezeCountdownSeconds > 0) {
			return;
		}

		int unfrozen = unfreezeRandom(1);
		if (unfrozen > 0) {
			Bukkit.broadcastMessage(ChatColor.DARK_AQUA + "[FrozenArena] " + ChatColor.GRAY + "The ice cracks and another statue wakes.");
			overlayState.recordSystem("Frozen Arena: the ice cracks and another statue wakes");
		}
		autoUnfreezeCountdownSeconds = currentAutoUnfreezeIntervalSeconds();
	}

	/**
	 * Linear ramp over the part of the round above 120 seconds: with 300 seconds and 210
	 * remaining, window 180, elapsed 90, progress 0.5, giving 15 - 0.5 * 7 = 11.5, rounded to 12.
	 */
	private int currentAutoUnfreezeIntervalSeconds() {
		if (remainingSeconds <= NO_GIFT_AUTO_UNFREEZE_PEAK_REMAINING_SECONDS) {
			return NO_GIFT_AUTO_UNFREEZE_MIN_INTERVAL_SECONDS;
		}
		// Rounds of 120 seconds or less have no ramp window and always use the shortest interval,
		// which also avoids dividing by zero.
		if (roundSeconds <= NO_GIFT_AUTO_UNFREEZE_PEAK_REMAINING_SECONDS) {
			return NO_GIFT_AUTO_UNFREEZE_MIN_INTERVAL_SECONDS;
		}

		int rampWindowSeconds = roundSeconds - NO_GIFT_AUTO_UNFREEZE_PEAK_REMAINING_SECONDS;
		int elapsedIntoRamp = Math.max(0, Math.min(rampWindowSeconds, roundSeconds - remainingSeconds));
		double progress = elapsedIntoRamp / (double) rampWindowSeconds;
		double intervalRange = NO_GIFT_AUTO_UNFREEZE_MAX_INTERVAL_SECONDS - NO_GIFT_AUTO_UNFREEZE_MIN_INTERVAL_SECONDS;
		return (int) Math.round(NO_GIFT_AUTO_UNFREEZE_MAX_INTERVAL_SECONDS - (progress * intervalRange));
	}

	/**
	 * Unlocks once; the beacon is written through setTrackedType, so the original block under the
	 * blue ice still restores correctly.
	 */
	private void maybeUnlockExit() {
		if (exitUnlocked || world == null) {
			return;
		}
		if (killCount >= exitKillThreshold || elapsedSeconds() >= EXIT_MIN_UNLOCK_SECONDS) {
			exitUnlocked = true;
			setTrackedType(maxX - 1, floorY, maxZ - 1, Material.BEACON);
			if (exitLocation != null) {
				world.spawnParticle(Particle.END_ROD, exitLocation.clone().add(0, 1.2, 0), 24, 0.35, 0.7, 0.35, 0.02);
				world.playSound(exitLocation, Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.1f);
			}
			sendTitleToPlayers(
					ChatColor.AQUA + "Exit Revealed",
					ChatColor.WHITE + "The frozen beacon has thawed",
					Sound.BLOCK_BEACON_ACTIVATE,
					0.9f,
					1.0f
			);
			overlayState.recordSystem("Frozen Arena: exit beacon activated");
			plugin.refreshOverlayState();
		}
	}

	private void warnExitLocked(Player player) {
		if (player == null) {
			return;
		}
		// Buckets of three seconds limit the notice to one per window; when the timer is off
		// remainingSeconds never changes, so it is shown only once.
		int noticeBucket = remainingSeconds / 3;
		if (lastExitLockedNoticeBucket == noticeBucket) {
			return;
		}
		lastExitLockedNoticeBucket = noticeBucket;
		player.sendMessage(ChatColor.AQUA + "The exit beacon is still frozen. "
				+ ChatColor.GRAY + "Kill " + exitKillsNeeded() + " more statue mobs or survive " + exitSecondsNeeded() + "s.");
	}

	/**
	 * Never negative; 0 once the exit is open.
	 */
	private int exitKillsNeeded() {
		if (exitUnlocked) {
			return 0;
		}
		return Math.max(0, exitKillThreshold - killCount);
	}

	private int exitSecondsNeeded() {
		if (exitUnlocked) {
			return 0;
		}
		return Math.max(0, EXIT_MIN_UNLOCK_SECONDS - elapsedSeconds());
	}

	/**
	 * Clamped at 0 so a remaining count above the round length never yields negative time.
	 */
	private int elapsedSeconds() {
		return Math.max(0, roundSeconds - remainingSeconds);
	}

	/**
	 * Indices come back in ascending order, which callers may reorder.
	 */
	private List<Integer> frozenIndices() {
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < statues.size(); i++) {
			if (statues.get(i).state == StatueState.FROZEN) {
				indices.add(i);
			}
		}
		return indices;
	}

	private List<Integer> activeIndices() {
		List<Integer> indices = new ArrayList<>();
		for (int i = 0; i < statues.size(); i++) {
			if (statues.get(i).state == StatueState.ACTIVE) {
				indices.add(i);
			}
		}
		return indices;
	}

	private int countByState(StatueState state) {
		int count = 0;
		for (StatueSlot slot : statues) {
			if (slot.state == state) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Destroyed slots no longer block their cell during placement.
	 */
	private boolean containsStatueAt(int x, int z) {
		for (StatueSlot slot : statues) {
			if (slot.x == x && slot.z == z && slot.state != StatueState.DESTROYED) {
				return true;
			}
		}
		return false;
	}

	private boolean containsFrozenStand(UUID entityId) {
		for (StatueSlot slot : statues) {
			if (slot.state == StatueState.FROZEN && entityId.equals(slot.standId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True within 2 blocks (squared distance 4) of the entrance corner (minX+1, minZ+1) or the
	 * exit corner (maxX-1, maxZ-1).
	 */
	private boolean isNearEntranceOrExit(int x, int z) {
		return distanceSq(x, z, minX + 1, minZ + 1) <= 4 || distanceSq(x, z, maxX - 1, maxZ - 1) <= 4;
	}

	/**
	 * Keeps an L-shaped corridor free of statues: a three-wide band along the entrance row from
	 * the entrance to the exit column, then a three-wide band down the exit column to the exit
	 * row.
	 */
	private boolean isPathReserved(int x, int z) {
		int entranceX = minX + 1;
		int entranceZ = minZ + 1;
		int exitX = maxX - 1;
		int exitZ = maxZ - 1;

		boolean firstLeg = z >= entranceZ - 1 && z <= entranceZ + 1 && x >= entranceX && x <= exitX;
		boolean secondLeg = x >= exitX - 1 && x <= exitX + 1 && z >= entranceZ && z <= exitZ;
		return firstLeg || secondLeg;
	}

	private int distanceSq(int x1, int z1, int x2, int z2) {
		int dx = x1 - x2;
		int dz = z1 - z2;
		return dx * dx + dz * dz;
	}

	/**
	 * Inner area only: the wall columns at minX/maxX and minZ/maxZ count as outside, as does
	 * anything below the floor level.
	 */
	private boolean isInsideArenaBounds(Location location) {
		int x = location.getBlockX();
		int z = location.getBlockZ();
		return x >= minX + 1 && x <= maxX - 1 && z >= minZ + 1 && z <= maxZ - 1 && location.getY() >= floorY;
	}

	/**
	 * Coordinates are relative to the arena's min corner, so 0..24 inside; -1 for both when the
	 * streamer is absent or in another world.
	 */
	private Map<String, Object> snapshotStreamerPos() {
		Map<String, Object> data = new LinkedHashMap<>();
		Player streamer = getStreamerPlayer();
		if (streamer == null || streamer.getWorld() == null || !streamer.getWorld().equals(world)) {
			data.put("x", -1);
			data.put("z", -1);
			return data;
		}
		data.put("x", streamer.getLocation().getBlockX() - minX);
		data.put("z", streamer.getLocation().getBlockZ() - minZ);
		return data;
	}

	/**
	 * Indexed [x][z]; 0 is empty, 1 frozen, 2 active, 3 destroyed, and slots outside the grid are
	 * skipped.
	 */
	private int[][] snapshotMapGrid() {
		int[][] grid = new int[ARENA_SIZE][ARENA_SIZE];
		for (StatueSlot slot : statues) {
			int relX = slot.x - minX;
			int relZ = slot.z - minZ;
			if (relX < 0 || relX >= ARENA_SIZE || relZ < 0 || relZ >= ARENA_SIZE) {
				continue;
			}
			grid[relX][relZ] = switch (slot.state) {
				case FROZEN -> 1;
				case ACTIVE -> 2;
				case DESTROYED -> 3;
			};
		}
		return grid;
	}

	private List<Map<String, Object>> snapshotStatues() {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (StatueSlot slot : statues) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("x", slot.x - minX);
			row.put("z", slot.z - minZ);
			row.put("state", switch (slot.state) {
				case FROZEN -> "frozen";
				case ACTIVE -> "active";
				case DESTROYED -> "destroyed";
			});
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Returns null when no streamer is set or the player is offline; callers treat null as no
	 * streamer.
	 */
	private Player getStreamerPlayer() {
		if (streamerId == null) {
			return null;
		}
		Player player = Bukkit.getPlayer(streamerId);
		if (player == null || !player.isOnline()) {
			return null;
		}
		return player;
	}

	/**
	 * Side effect: when no streamer is set, the player being checked is claimed and re-equipped.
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
	 * Prefers the online player in the target world nearest the anchor; with a null anchor every
	 * distance is 0, so the first player in that world wins, and with none in that world the first
	 * online player anywhere is used.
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
	 * Arena world comes from setup.arena.world, then setup.spawn.world, then the server's first
	 * loaded world; coordinates fall back from arena keys to spawn keys to the world spawn.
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

		int resolvedCenterX = plugin.getConfig().getInt(
				"setup.arena.center.x",
				plugin.getConfig().getInt("setup.spawn.x", defaultCenterX)
		);
		int resolvedCenterZ = plugin.getConfig().getInt(
				"setup.arena.center.z",
				plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ)
		);
		// Floor is one below the spawn height: setup.spawn.y of 65 gives floorY 64, and without
		// any key it is the world spawn Y minus 1.
		int resolvedFloorY = plugin.getConfig().getInt(
				"setup.arena.floor-y",
				plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1
		);

		// Centre minus 11 lands on minX+1 and minZ+1, the entrance corner just inside the walls.
		Location fallbackSpawn = new Location(
				anchorWorld,
				resolvedCenterX - (ARENA_HALF - 1) + 0.5,
				resolvedFloorY + 1,
				resolvedCenterZ - (ARENA_HALF - 1) + 0.5,
				45f,
				0f
		);

		String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
		World configuredSpawnWorld = spawnWorldName.isBlank() ? null : Bukkit.getWorld(spawnWorldName);
		Location spawn = fallbackSpawn;

		// A configured spawn is used only if its world exists, matches the arena world and
		// setup.spawn.x is set; a missing or different world logs a warning and keeps the
		// fallback.
		if (!spawnWorldName.isBlank() && configuredSpawnWorld == null) {
			plugin.getLogger().warning("FrozenArena setup.spawn.world '" + spawnWorldName
					+ "' was not found; forcing spawn into arena world '" + anchorWorld.getName() + "'.");
		} else if (configuredSpawnWorld != null && !configuredSpawnWorld.equals(anchorWorld)) {
			plugin.getLogger().warning("FrozenArena setup.spawn.world '" + spawnWorldName
					+ "' differs from arena world '" + anchorWorld.getName()
					+ "'; forcing spawn into arena world.");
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
	 * Records original data and any tile state only on the first write to a position, then changes
	 * the block only when the type differs, without physics updates.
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
		if (block.getType() != type) {
			block.setType(type, false);
		}
	}

	/**
	 * Negative values clamp to 0; 125 seconds formats as "02:05".
	 */
	private String formatDuration(long totalSeconds) {
		long minutes = Math.max(0L, totalSeconds) / 60L;
		long seconds = Math.max(0L, totalSeconds) % 60L;
		return String.format("%02d:%02d", minutes, seconds);
	}

	private enum StatueState {
		FROZEN,
		ACTIVE,
		DESTROYED
	}

	/**
	 * standId is set only while FROZEN and mobId only while ACTIVE; both are null once DESTROYED.
	 */
	private static final class StatueSlot {
		private final int x;
		private final int z;
		private UUID standId;
		private UUID mobId;
		private StatueState state;

		private StatueSlot(int x, int z, UUID standId) {
			this.x = x;
			this.z = z;
			this.standId = standId;
			this.state = StatueState.FROZEN;
		}
	}

	private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {
	}

	/**
	 * Value-equal record used as the map key for recorded blocks, so the same world and
	 * coordinates always hit the same entry.
	 */
	private record BlockKey(String worldName, int x, int y, int z) {
	}
}
