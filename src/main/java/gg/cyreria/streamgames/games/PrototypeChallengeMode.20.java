package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;

public class PrototypeChallengeMode extends GameMode implements Listener {
	private enum TntSpleefTileState {
		SOLID,
		REINFORCED,
		CRACKED,
		OBSIDIAN
	}

	/**
	 * Floor tile keys always use floorY as y, so the same x and z always map to the same key.
	 */
	private record BlockKey(String worldName, int x, int y, int z) {}

	private final StreamGamesPlugin plugin;
	private final Random random = new Random();
	private final ModeType modeType;

	private final List<UUID> spawnedEntities = new ArrayList<>();
	private final Map<BlockKey, TntSpleefTileState> tntSpleefTiles = new HashMap<>();
	private final Map<BlockKey, Integer> tntSpleefChainDepths = new HashMap<>();
	private final List<BlockKey> tntSpleefFloorKeys = new ArrayList<>();
	private final Set<BlockKey> tntSpleefAccentTiles = new HashSet<>();
	private final Set<BlockKey> tntSpleefPlatformTiles = new LinkedHashSet<>();
	private final Map<BlockKey, BukkitTask> tntSpleefArmingTasks = new HashMap<>();
	private final Map<BlockKey, BukkitTask> tntSpleefExplosionTasks = new HashMap<>();
	private final Map<BlockKey, BukkitTask> tntSpleefPlatformRemovalTasks = new HashMap<>();
	private final Map<BlockKey, Integer> tntSpleefSupportTicks = new HashMap<>();
	private final List<BukkitTask> tntSpleefEffectTasks = new ArrayList<>();

	private boolean running;
	private World world;
	private int floorY;
	private Location spawnLocation;
	private int tntSpleefObsidianSeconds;
	private int tntSpleefArmageddonShotsRemaining;
	private double tntSpleefPendingArmageddonRestoreRatio;
	private BukkitTask tntSpleefArmageddonTask;

	/**
	 * Tries 20 random columns in a square of side 2·radius+1 around the streamer. A negative
	 * radius is clamped to 0, so every try hits the streamer's own column. The Y is never below
	 * the floor's top face.
	 */
	private Location nearbyPlayableSpawnLocation(Player streamer, int radius) {
		if (streamer == null || world == null) {
			return null;
		}
		Location base = streamer.getLocation();
		int spawnRadius = Math.max(0, radius);
		double targetY = Math.max(floorY + 1.0, base.getY());
		for (int attempt = 0; attempt < 20; attempt++) {
			int x = base.getBlockX() + random.nextInt(spawnRadius * 2 + 1) - spawnRadius;
			int z = base.getBlockZ() + random.nextInt(spawnRadius * 2 + 1) - spawnRadius;
			if (isInsidePlayable(x, floorY + 1, z)) {
				return ensureBreathableLocation(new Location(world, x + 0.5, targetY, z + 0.5, 0, 0));
			}
		}
		// Returns null when neither the random tries nor the fallback yields a playable column.
		BlockKey fallback = randomPlayableFloorKey(floorY, streamer);
		if (fallback == null) {
			return null;
		}
		return ensureBreathableLocation(new Location(world, fallback.x() + 0.5, Math.max(floorY + 1.0, base.getY()), fallback.z() + 0.5, 0, 0));
	}

	private int clearHostilesInArena() {
		int removed = 0;
		for (Entity entity : world.getEntities()) {
			if (!(entity instanceof Monster monster) || monster.isDead() || !monster.isValid()) {
				continue;
			}
			Location loc = monster.getLocation();
			if (!isInsideArena(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())) {
				continue;
			}
			monster.remove();
			removed++;
		}
		return removed;
	}

	private int evacuateAmbientLivingFromArena() {
		if (world == null) {
			return 0;
		}
		Location safeBase = resolveSafeArenaExitLocation();
		int moved = 0;
		for (LivingEntity living : world.getLivingEntities()) {
			// Players, hostiles and entities this mode spawned are left in place. Only other
			// living things are moved out.
			if (living instanceof Player || living instanceof Monster || living.isDead() || !living.isValid()) {
				continue;
			}
			if (spawnedEntities.contains(living.getUniqueId())) {
				continue;
			}
			Location loc = living.getLocation();
			if (!isInsideArena(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())) {
				continue;
			}
			// Spreads targets over a 5x5 patch so evacuated mobs do not stack on one block.
			Location target = safeBase.clone().add(random.nextInt(5) - 2, 0, random.nextInt(5) - 2);
			target = ensureBreathableLocation(target);
			living.teleport(target);
			// Resets fall distance so the teleport cannot cause fall damage on arrival.
			living.setFallDistance(0f);
			moved++;
		}
		return moved;
	}

	private int clearLooseItemsInArena() {
		if (world == null) {
			return 0;
		}
		int removed = 0;
		for (Entity entity : world.getEntities()) {
			if (!(entity instanceof Item item) || item.isDead() || !item.isValid()) {
				continue;
			}
			Location loc = item.getLocation();
			if (!isInsideArena(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())) {
				continue;
			}
			item.remove();
			removed++;
		}
		return removed;
	}

	/**
	 * radius must not be negative, because Random.nextInt throws for a bound of 0 or less. If the
	 * result is outside the playable area, the player goes to the spawn point or stays where they
	 * are.
	 */
	private void jitterTeleport(Player player, int radius) {
		int x = player.getLocation().getBlockX() + random.nextInt(radius * 2 + 1) - radius;
		int z = player.getLocation().getBlockZ() + random.nextInt(radius * 2 + 1) - radius;
		Location jitter = new Location(world, x + 0.5, player.getLocation().getY(), z + 0.5, player.getLocation().getYaw(), player.getLocation().getPitch());
		jitter = ensureBreathableLocation(jitter);
		if (!isInsidePlayable(jitter.getBlockX(), jitter.getBlockY(), jitter.getBlockZ())) {
			jitter = spawnLocation == null ? player.getLocation() : spawnLocation;
		}
		player.teleport(jitter);
	}

	/**
	 * Cancels every scheduled tile task, so no arming, explosion or platform callback runs against
	 * a reset floor. The armageddon counters are zeroed with it.
	 */
	private void clearTntSpleefTasks() {
		cancelTntSpleefTileTasks(tntSpleefArmingTasks);
		cancelTntSpleefTileTasks(tntSpleefExplosionTasks);
		clearTntSpleefEmergencyPlatform();
		cancelTntSpleefEffectTasks(tntSpleefEffectTasks);
		if (tntSpleefArmageddonTask != null) {
			tntSpleefArmageddonTask.cancel();
			tntSpleefArmageddonTask = null;
		}
		tntSpleefArmageddonShotsRemaining = 0;
		tntSpleefPendingArmageddonRestoreRatio = 0.0;
	}

	private void cancelTntSpleefTileTasks(Map<BlockKey, BukkitTask> tasks) {
		for (BukkitTask task : tasks.values()) {
			if (task != null) {
				task.cancel();
			}
		}
		tasks.clear();
	}

	private void cancelTntSpleefEffectTasks(List<BukkitTask> tasks) {
		for (BukkitTask task : tasks) {
			if (task != null) {
				task.cancel();
			}
		}
		tasks.clear();
	}

	/**
	 * Removal tasks are cancelled before the tiles are set to air, so none of them fires later on
	 * an emptied platform.
	 */
	private void clearTntSpleefEmergencyPlatform() {
		cancelTntSpleefTileTasks(tntSpleefPlatformRemovalTasks);
		for (BlockKey key : new ArrayList<>(tntSpleefPlatformTiles)) {
			setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
		}
		tntSpleefPlatformTiles.clear();
	}

	private void clearTntSpleefAirspaceBelow() {
		for (int x = playMinX(); x <= playMaxX(); x++) {
			for (int z = playMinZ(); z <= playMaxZ(); z++) {
				// Clears the 8 layers from floorY - 8 to floorY - 1 under the whole playable area.
				for (int y = floorY - 8; y < floorY; y++) {
					setTrackedType(x, y, z, Material.AIR);
				}
			}
		}
	}

	private Set<BlockKey> tickTntSpleefSupport(Player streamer) {
		Set<BlockKey> supportedTiles = currentTntSpleefSupportTiles(streamer);
		// Leaving the floor entirely resets every counter.
		if (supportedTiles.isEmpty()) {
			tntSpleefSupportTicks.clear();
			return supportedTiles;
		}

		// Tiles the streamer keeps standing on for 60 ticks get armed.
		tntSpleefSupportTicks.keySet().removeIf(key -> !supportedTiles.contains(key));
		for (BlockKey key : supportedTiles) {
			TntSpleefTileState state = tntSpleefTiles.get(key);
			if (state == null || state == TntSpleefTileState.CRACKED || state == TntSpleefTileState.OBSIDIAN) {
				tntSpleefSupportTicks.remove(key);
				continue;
			}
			if (tntSpleefArmingTasks.containsKey(key) || tntSpleefExplosionTasks.containsKey(key)) {
				tntSpleefSupportTicks.remove(key);
				continue;
			}
			// Each call adds 20 ticks, which matches a once-per-second tick. A tile is armed on
			// the third straight call that finds the streamer on it.
			int supportedTicks = tntSpleefSupportTicks.getOrDefault(key, 0) + 20;
			if (supportedTicks < 60) {
				tntSpleefSupportTicks.put(key, supportedTicks);
				continue;
			}
			tntSpleefSupportTicks.remove(key);
			armTntSpleefTile(key, 1);
		}
		return supportedTiles;
	}

	private Set<BlockKey> currentTntSpleefSupportTiles(Player streamer) {
		Set<BlockKey> supportedTiles = new LinkedHashSet<>();
		if (streamer == null || world == null || !world.equals(streamer.getWorld()) || tntSpleefObsidianSeconds > 0) {
			return supportedTiles;
		}
		BoundingBox box = streamer.getBoundingBox();
		// The floor's top face is at floorY + 1. A box bottom more than 0.75 above it counts as
		// airborne and supports nothing.
		if (box.getMinY() > floorY + 1.75) {
			return supportedTiles;
		}
		// The epsilon keeps a box edge lying exactly on a block boundary from counting the next
		// block. For example, maxX 11.0 floors to tile 10, not 11, while minX 10.7 with maxX 11.3
		// covers tiles 10 and 11.
		int minX = (int) Math.floor(box.getMinX() + 0.000001);
		int maxX = (int) Math.floor(box.getMaxX() - 0.000001);
		int minZ = (int) Math.floor(box.getMinZ() + 0.000001);
		int maxZ = (int) Math.floor(box.getMaxZ() - 0.000001);
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				if (isInsidePlayable(x, floorY + 1, z)) {
					supportedTiles.add(tntSpleefFloorKey(x, z));
				}
			}
		}
		return supportedTiles;
	}

	private void handleTntSpleefStep(Player streamer, Block below) {
		if (streamer == null || below == null) {
			return;
		}
		if (below.getY() != floorY || tntSpleefObsidianSeconds > 0) {
			return;
		}
		if (!isInsidePlayable(below.getX(), floorY + 1, below.getZ())) {
			return;
		}
		armTntSpleefTile(tntSpleefFloorKey(below.getX(), below.getZ()), 1);
	}

	/**
	 * Arming takes 10 ticks, then cracking takes 30 more, so a tile vanishes about 40 ticks after
	 * it is stepped on. A reinforced tile is not armed: it drops to solid and returns false, so it
	 * takes a second hit to break. Nothing arms while obsidian seconds remain.
	 */
	private boolean armTntSpleefTile(BlockKey key, int chainDepth) {
		if (!running || modeType != ModeType.TNT_SPLEEF || world == null || key == null || tntSpleefObsidianSeconds > 0) {
			return false;
		}
		TntSpleefTileState state = tntSpleefTiles.get(key);
		if (state == null || state == TntSpleefTileState.CRACKED || state == TntSpleefTileState.OBSIDIAN) {
			return false;
		}
		if (state == TntSpleefTileState.REINFORCED) {
			tntSpleefAccentTiles.remove(key);
			setTntSpleefTileState(key, TntSpleefTileState.SOLID);
			world.spawnParticle(Particle.END_ROD, key.x() + 0.5, key.y() + 1.0, key.z() + 0.5, 8, 0.25, 0.1, 0.25, 0.02);
			tntSpleefSupportTicks.remove(key);
			return false;
		}
		if (tntSpleefArmingTasks.containsKey(key) || tntSpleefExplosionTasks.containsKey(key)) {
			return false;
		}
		// The task removes its own entry before cracking, so the cancel inside crackTntSpleefTile
		// finds nothing and never cancels the task that is running.
		BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
			tntSpleefArmingTasks.remove(key);
			crackTntSpleefTile(key, chainDepth);
		}, 10L);
		tntSpleefArmingTasks.put(key, task);
		tntSpleefSupportTicks.remove(key);
		return true;
	}

	private boolean crackTntSpleefTile(BlockKey key) {
		return crackTntSpleefTile(key, 0);
	}

	/**
	 * Depth 0 means this tile's explosion will crack its eight neighbours. Any depth of 1 or more
	 * explodes alone. Stepping and auto-cracking pass depth 1, so only the one-argument overload
	 * starts a chain.
	 */
	private boolean crackTntSpleefTile(BlockKey key, int chainDepth) {
		if (!running || modeType != ModeType.TNT_SPLEEF || world == null || key == null || tntSpleefObsidianSeconds > 0) {
			return false;
		}
		// A direct crack replaces any pending arm on the same tile, so the tile cannot be cracked
		// twice.
		cancelTntSpleefTileTask(tntSpleefArmingTasks, key);
		TntSpleefTileState state = tntSpleefTiles.get(key);
		if (state == null || state == TntSpleefTileState.CRACKED || state == TntSpleefTileState.OBSIDIAN) {
			return false;
		}
		if (state == TntSpleefTileState.REINFORCED) {
			tntSpleefAccentTiles.remove(key);
			setTntSpleefTileState(key, TntSpleefTileState.SOLID);
			return false;
		}
		tntSpleefAccentTiles.remove(key);
		tntSpleefChainDepths.put(key, Math.max(0, chainDepth));
		setTntSpleefTileState(key, TntSpleefTileState.CRACKED);
		world.spawnParticle(Particle.SMOKE, key.x() + 0.5, key.y() + 0.95, key.z() + 0.5, 10, 0.18, 0.08, 0.18, 0.02);
		BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
			tntSpleefExplosionTasks.remove(key);
			explodeTntSpleefTile(key);
		}, 30L);
		tntSpleefExplosionTasks.put(key, task);
		return true;
	}

	private boolean explodeTntSpleefTile(BlockKey key) {
		if (!running || modeType != ModeType.TNT_SPLEEF || world == null || key == null || tntSpleefObsidianSeconds > 0) {
			return false;
		}
		cancelTntSpleefTileTasks(key);
		int chainDepth = tntSpleefChainDepths.getOrDefault(key, 0);
		tntSpleefChainDepths.remove(key);
		// The state is removed from the map here, so a second explosion of the same key returns
		// false.
		TntSpleefTileState state = tntSpleefTiles.remove(key);
		if (state == null || state == TntSpleefTileState.OBSIDIAN) {
			return false;
		}
		tntSpleefAccentTiles.remove(key);
		setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
		world.spawnParticle(Particle.EXPLOSION, key.x() + 0.5, key.y() + 1.0, key.z() + 0.5, 4, 0.15, 0.1, 0.15, 0.0);
		world.spawnParticle(Particle.BLOCK, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5, 12, 0.3, 0.3, 0.3, Material.ORANGE_CONCRETE.createBlockData());
		world.playSound(new Location(world, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5), Sound.ENTITY_GENERIC_EXPLODE, 0.6f, 1.2f);
		// Only a first-level explosion cracks its neighbours, so chains stop after one step.
		if (chainDepth < 1) {
			int nextDepth = chainDepth + 1;
			for (int x = key.x() - 1; x <= key.x() + 1; x++) {
				for (int z = key.z() - 1; z <= key.z() + 1; z++) {
					if (x == key.x() && z == key.z()) {
						continue;
					}
					if (!isInsidePlayable(x, floorY + 1, z)) {
						continue;
					}
					crackTntSpleefTile(tntSpleefFloorKey(x, z), nextDepth);
				}
			}
		}
		return true;
	}

	private void cancelTntSpleefTileTasks(BlockKey key) {
		cancelTntSpleefTileTask(tntSpleefArmingTasks, key);
		cancelTntSpleefTileTask(tntSpleefExplosionTasks, key);
	}

	private void cancelTntSpleefTileTask(Map<BlockKey, BukkitTask> tasks, BlockKey key) {
		BukkitTask task = tasks.remove(key);
		if (task != null) {
			task.cancel();
		}
	}

	private void setTntSpleefTileState(BlockKey key, TntSpleefTileState state) {
		if (key == null || state == null) {
			return;
		}
		tntSpleefTiles.put(key, state);
		setTrackedType(key.x(), key.y(), key.z(), tntSpleefMaterial(key, state));
	}

	private Material tntSpleefMaterial(BlockKey key, TntSpleefTileState state) {
		return switch (state) {
			// Accent tiles show red only while solid. Any change of state removes the accent
			// first.
			case SOLID -> tntSpleefAccentTiles.contains(key) ? Material.RED_CONCRETE : Material.ORANGE_CONCRETE;
			case REINFORCED -> Material.CYAN_CONCRETE;
			case CRACKED -> Material.YELLOW_CONCRETE;
			case OBSIDIAN -> Material.OBSIDIAN;
		};
	}

	private BlockKey tntSpleefFloorKey(int x, int z) {
		return new BlockKey(world.getName(), x, floorY, z);
	}

	private void autoCrackTntSpleefTiles(int amount, Set<BlockKey> supportedTiles) {
		List<BlockKey> candidates = new ArrayList<>();
		for (Map.Entry<BlockKey, TntSpleefTileState> entry : tntSpleefTiles.entrySet()) {
			BlockKey key = entry.getKey();
			TntSpleefTileState state = entry.getValue();
			if (state == TntSpleefTileState.CRACKED || state == TntSpleefTileState.OBSIDIAN) {
				continue;
			}
			if (isNearTntSpleefSupport(key, supportedTiles)) {
				continue;
			}
			candidates.add(key);
		}
		// If every tile is next to the streamer, the distance rule is dropped so cracking still
		// happens.
		if (candidates.isEmpty()) {
			for (Map.Entry<BlockKey, TntSpleefTileState> entry : tntSpleefTiles.entrySet()) {
				if (entry.getValue() != TntSpleefTileState.CRACKED && entry.getValue() != TntSpleefTileState.OBSIDIAN) {
					candidates.add(entry.getKey());
				}
			}
		}
		Collections.shuffle(candidates, random);
		int cracked = 0;
		// Only successful cracks count toward amount. Because the check comes after the increment,
		// an amount of 0 or less still cracks one tile if any candidate succeeds.
		for (BlockKey key : candidates) {
			if (crackTntSpleefTile(key, 1)) {
				cracked++;
				if (cracked >= amount) {
					break;
				}
			}
		}
	}

	/**
	 * Uses Chebyshev distance, so the 8 tiles around a supported tile and the tile itself count as
	 * near.
	 */
	private boolean isNearTntSpleefSupport(BlockKey key, Set<BlockKey> supportedTiles) {
		for (BlockKey supported : supportedTiles) {
			if (Math.max(Math.abs(key.x() - supported.x()), Math.abs(key.z() - supported.z())) <= 1) {
				return true;
			}
		}
		return false;
	}

	private void spawnTntSpleefCrackedTileSmoke() {
		for (Map.Entry<BlockKey, TntSpleefTileState> entry : tntSpleefTiles.entrySet()) {
			if (entry.getValue() != TntSpleefTileState.CRACKED) {
				continue;
			}
			BlockKey key = entry.getKey();
			world.spawnParticle(Particle.SMOKE, key.x() + 0.5, key.y() + 0.95, key.z() + 0.5, 6, 0.18, 0.08, 0.18, 0.01);
		}
	}

	private int patchTntSpleefNearStreamer(Player streamer) {
		BlockKey center = pickTntSpleefPatchCenter(streamer);
		if (center == null) {
			return 0;
		}
		int restored = 0;
		// While obsidian seconds remain, patches are laid as obsidian.
		TntSpleefTileState targetState = tntSpleefObsidianSeconds > 0 ? TntSpleefTileState.OBSIDIAN : TntSpleefTileState.SOLID;
		for (int x = center.x() - 1; x <= center.x() + 1; x++) {
			for (int z = center.z() - 1; z <= center.z() + 1; z++) {
				if (!isInsidePlayable(x, floorY + 1, z)) {
					continue;
				}
				BlockKey key = tntSpleefFloorKey(x, z);
				TntSpleefTileState previous = tntSpleefTiles.get(key);
				if (previous != targetState || previous == null) {
					restored++;
				}
				restoreTntSpleefFloorTile(key, targetState, false);
				world.spawnParticle(Particle.HAPPY_VILLAGER, x + 0.5, floorY + 1.0, z + 0.5, 6, 0.2, 0.1, 0.2, 0.02);
			}
		}
		return restored;
	}

	/**
	 * Holes and cracked tiles within 4 blocks of the streamer are preferred, then any such tile on
	 * the floor. If there are none, it falls back to the streamer's own column. With no streamer,
	 * it returns a random floor key, or null if the floor list is empty.
	 */
	private BlockKey pickTntSpleefPatchCenter(Player streamer) {
		if (streamer == null) {
			return tntSpleefFloorKeys.isEmpty() ? null : tntSpleefFloorKeys.get(random.nextInt(tntSpleefFloorKeys.size()));
		}
		List<BlockKey> candidates = new ArrayList<>();
		int sx = streamer.getLocation().getBlockX();
		int sz = streamer.getLocation().getBlockZ();
		for (BlockKey key : tntSpleefFloorKeys) {
			if (Math.max(Math.abs(key.x() - sx), Math.abs(key.z() - sz)) > 4) {
				continue;
			}
			TntSpleefTileState state = tntSpleefTiles.get(key);
			if (state == null || state == TntSpleefTileState.CRACKED) {
				candidates.add(key);
			}
		}
		if (candidates.isEmpty()) {
			for (BlockKey key : tntSpleefFloorKeys) {
				TntSpleefTileState state = tntSpleefTiles.get(key);
				if (state == null || state == TntSpleefTileState.CRACKED) {
					candidates.add(key);
				}
			}
		}
		if (candidates.isEmpty()) {
			return tntSpleefFloorKey(sx, sz);
		}
		return candidates.get(random.nextInt(candidates.size()));
	}

	private int reinforceTntSpleefAroundStreamer(Player streamer) {
		if (streamer == null) {
			return 0;
		}
		int changed = 0;
		// While obsidian seconds remain, reinforcing places obsidian instead.
		TntSpleefTileState targetState = tntSpleefObsidianSeconds > 0 ? TntSpleefTileState.OBSIDIAN : TntSpleefTileState.REINFORCED;
		int sx = streamer.getLocation().getBlockX();
		int sz = streamer.getLocation().getBlockZ();
		for (int x = sx - 2; x <= sx + 2; x++) {
			for (int z = sz - 2; z <= sz + 2; z++) {
				// The 2.2 radius keeps offsets up to (2,0) and (1,1) but drops (2,1) at about 2.24
				// and (2,2) at about 2.83. That leaves 13 tiles.
				if (Math.hypot(x - sx, z - sz) > 2.2) {
					continue;
				}
				if (!isInsidePlayable(x, floorY + 1, z)) {
					continue;
				}
				BlockKey key = tntSpleefFloorKey(x, z);
				TntSpleefTileState previous = tntSpleefTiles.get(key);
				if (previous != targetState || previous == null) {
					changed++;
				}
				restoreTntSpleefFloorTile(key, targetState, false);
				world.spawnParticle(Particle.END_ROD, x + 0.5, floorY + 1.0, z + 0.5, 6, 0.15, 0.1, 0.15, 0.02);
			}
		}
		return changed;
	}

}
