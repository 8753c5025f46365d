package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.overlay.OverlayState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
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
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class PrototypeChallengeMode extends GameMode implements Listener {
	private final StreamGamesPlugin plugin;
	private final OverlayState overlayState;
	private final Random random = new Random();
	private final ModeType modeType;
	private final List<UUID> spawnedEntities = new ArrayList<>();
	private final List<PortalShuffleFrame> portalFrames = new ArrayList<>();
	private final Set<BlockKey> portalDeadFrames = new HashSet<>();
	private final Map<BlockKey, Integer> timedReverts = new HashMap<>();
	private final Map<BlockKey, Material> timedRevertMaterials = new HashMap<>();

	private boolean running;
	private World world;
	private int centerX;
	private int centerZ;
	private int floorY;
	private Location spawnLocation;

	private int portalLockSeconds;
	private int portalCorruption;
	private int portalHintSeconds;
	private int portalHoldSeconds;
	private int portalRevealSeconds;
	private int portalSectorHintSeconds;
	private PortalShuffleSector portalSectorHint;
	private boolean portalSectorHintFalse;
	private BlockKey portalRealFrame;
	private BlockKey portalCommittedFrame;
	private BlockKey portalHintSlot;
	private Location portalCommitLockLocation;
	private boolean portalHintFalse;
	private boolean portalRevealAll;

	private enum PortalShuffleSector {
		NORTH,
		EAST,
		SOUTH,
		WEST;

		private static PortalShuffleSector fromFrame(PortalShuffleFrame frame) {
			// A nonzero outward Z decides the sector first. A frame with outward X of 0 and Z of 0
			// counts as WEST.
			if (frame.outwardZ() < 0) return NORTH;
			if (frame.outwardZ() > 0) return SOUTH;
			return frame.outwardX() > 0 ? EAST : WEST;
		}

		private boolean contains(PortalShuffleFrame frame) {
			// A null frame belongs to no sector.
			return frame != null && this == fromFrame(frame);
		}
	}

	private record BlockKey(String worldName, int x, int y, int z) {
	}

	private void startPortalShuffleCommit(Player streamer, PortalShuffleFrame frame) {
		if (streamer == null || frame == null || world == null) return;
		portalCommittedFrame = frame.entry();
		portalCommitLockLocation = new Location(
			world,
			frame.centerX(),
			floorY + 1.0,
			frame.centerZ(),
			streamer.getLocation().getYaw(),
			streamer.getLocation().getPitch()
		);
		portalHoldSeconds = 0;
		streamer.teleport(portalCommitLockLocation);
		streamer.setVelocity(new Vector(0, 0, 0));
		streamer.setFallDistance(0.0F);
		// 40 ticks is 2 seconds of Slowness at amplifier 6, and the commit path sets the hold
		// counter back to 0.
		streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 6, false, true, true));
		streamer.sendTitle(ChatColor.LIGHT_PURPLE + "Channeling", ChatColor.GRAY + "Hold still...", 0, 20, 4);
		world.playSound(streamer.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.8F, 1.3F);
		world.spawnParticle(Particle.REVERSE_PORTAL, frame.centerLocation(world, floorY + 1.0), 14, 0.25, 0.65, 0.25, 0.02);
	}

	private void lockPortalShuffleCommitPosition(PlayerMoveEvent event) {
		if (portalCommitLockLocation == null) return;
		Location to = event.getTo();
		if (to == null) return;
		// Movement within 0.02 blocks of the lock point on every axis is allowed through, so the
		// event is not rewritten for tiny drift. Anything further snaps back to the lock point.
		if (Math.abs(to.getX() - portalCommitLockLocation.getX()) <= 0.02
			&& Math.abs(to.getY() - portalCommitLockLocation.getY()) <= 0.02
			&& Math.abs(to.getZ() - portalCommitLockLocation.getZ()) <= 0.02) {
			return;
		}
		Location locked = portalCommitLockLocation.clone();
		// Yaw and pitch come from the move, so the streamer can still look around while held in
		// place.
		locked.setYaw(to.getYaw());
		locked.setPitch(to.getPitch());
		event.setTo(locked);
	}

	private void clearPortalShuffleCommit() {
		portalCommittedFrame = null;
		portalCommitLockLocation = null;
		portalHoldSeconds = 0;
	}

	private void resolvePortalShuffleCommit(Player streamer) {
		BlockKey committed = portalCommittedFrame;
		// The commit state is cleared before any early return, so a vanished or already dead frame
		// still releases the movement lock and resets the hold counter.
		clearPortalShuffleCommit();
		if (committed == null || world == null) return;
		PortalShuffleFrame frame = portalShuffleFrameByKey(committed);
		if (frame == null || portalDeadFrames.contains(committed)) return;
		if (committed.equals(portalRealFrame)) {
			world.spawnParticle(Particle.END_ROD, frame.centerLocation(world, floorY + 1.0), 60, 0.4, 1.0, 0.4, 0.04);
			world.spawnParticle(Particle.TOTEM_OF_UNDYING, frame.centerLocation(world, floorY + 1.0), 18, 0.35, 0.8, 0.35, 0.2);
			world.playSound(frame.centerLocation(world, floorY + 1.0), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.1F);
			finishRound(true, "stepped into the real portal");
			return;
		}
		portalDeadFrames.add(committed);
		// Each wrong pick adds 2 corruption, capped at 10. For example, 9 becomes 10, not 11.
		portalCorruption = Math.min(10, portalCorruption + 2);
		updatePortalShuffleVisuals();
		world.spawnParticle(Particle.SMOKE, frame.centerLocation(world, floorY + 1.0), 30, 0.35, 0.9, 0.35, 0.03);
		world.spawnParticle(Particle.REVERSE_PORTAL, frame.centerLocation(world, floorY + 1.0), 24, 0.25, 0.8, 0.25, 0.04);
		world.playSound(frame.centerLocation(world, floorY + 1.0), Sound.ENTITY_GENERIC_EXPLODE, 0.8F, 0.9F);
		announcePortalShuffleBeat("Wrong portal. That frame collapses. Corruption " + portalCorruption + "/10.");
		// This runs after the frame is marked dead, so a reality shift can never move the real
		// portal onto the frame that just collapsed.
		maybeShiftPortalShuffleReality();
		if (streamer == null) return;
		streamer.damage(3.0);
		// The damage may kill the streamer or end the round, and then the reset teleport is
		// skipped.
		if (!running || streamer.isDead()) return;
		// With no spawn location set, the streamer goes back to a point beside the arena center,
		// passed through ensureBreathableLocation.
		Location reset = spawnLocation == null
			? ensureBreathableLocation(new Location(world, centerX + 0.5, floorY + 1.0, centerZ - 0.5, 0.0F, 0.0F))
			: spawnLocation.clone();
		streamer.teleport(reset);
		streamer.setVelocity(new Vector(0, 0, 0));
		streamer.setFallDistance(0.0F);
	}

	private void maybeShiftPortalShuffleReality() {
		// While the portal lock has seconds left, a wrong pick never moves the real portal.
		if (portalLockSeconds > 0) {
			announcePortalShuffleBeat("The portal holds steady.");
			return;
		}
		// The roll of 0 to 99 shifts when it falls below the chance. At corruption 8 or more the
		// chance is 100, so the shift always happens.
		if (random.nextInt(100) >= portalShuffleRealityShiftChance()) {
			announcePortalShuffleBeat("The portal holds steady.");
			return;
		}
		// The new real frame must be a different alive frame. If none exists, the shift fails and
		// the portal holds.
		if (!shufflePortalShuffleReal(true)) {
			announcePortalShuffleBeat("The portal holds steady.");
			return;
		}
		announcePortalShuffleBeat("The void shifts...");
	}

	private void announcePortalShuffleBeat(String message) {
		Bukkit.broadcastMessage(ChatColor.LIGHT_PURPLE + "[" + modeType.chatPrefix + "] " + message);
		overlayState.recordSystem(modeType.displayName + ": " + message);
	}

	private boolean startPortalShuffleOraclePulse(BlockKey target, int seconds, boolean falseHint) {
		return setPortalShuffleOraclePulse(target, seconds, falseHint, false);
	}

	private boolean stackPortalShuffleOraclePulse(BlockKey target, int seconds, boolean falseHint) {
		return setPortalShuffleOraclePulse(target, seconds, falseHint, true);
	}

	private boolean setPortalShuffleOraclePulse(BlockKey target, int seconds, boolean falseHint, boolean stack) {
		// A null target clears the whole oracle hint rather than leaving stale state.
		if (target == null) {
			portalHintSlot = null;
			portalHintSeconds = 0;
			portalHintFalse = false;
			return false;
		}
		portalHintSlot = target;
		// Stacking adds to the remaining time. Otherwise the time is replaced and never drops
		// below 1 second.
		portalHintSeconds = stack ? stackSeconds(portalHintSeconds, seconds) : Math.max(1, seconds);
		portalHintFalse = falseHint;
		spawnPortalShuffleOracleTrail();
		return true;
	}

	private void stackPortalShuffleReveal(int seconds, boolean revealAll) {
		portalRevealSeconds = stackSeconds(portalRevealSeconds, seconds);
		// The reveal duration stacks, but revealAll is overwritten by the latest call.
		portalRevealAll = revealAll;
	}

	private void stackPortalShuffleSectorHint(PortalShuffleSector sector, int seconds, boolean falseHint) {
		if (sector == null) return;
		portalSectorHint = sector;
		portalSectorHintFalse = falseHint;
		portalSectorHintSeconds = stackSeconds(portalSectorHintSeconds, seconds);
		updatePortalShuffleVisuals();
	}

	private void spawnPortalShuffleOraclePedestalParticles() {
		Location oracle = new Location(world, centerX + 0.5, floorY + 1.3, centerZ + 0.5, 0.0F, 0.0F);
		world.spawnParticle(Particle.PORTAL, oracle, 6, 0.18, 0.28, 0.18, 0.02);
		world.spawnParticle(Particle.ENCHANT, oracle.clone().add(0.0, 0.4, 0.0), 4, 0.12, 0.1, 0.12, 0.01);
	}

	private void spawnPortalShuffleOracleTrail() {
		PortalShuffleFrame frame = portalShuffleFrameByKey(portalHintSlot);
		if (frame == null || world == null) return;
		Location oracle = new Location(world, centerX + 0.5, floorY + 1.4, centerZ + 0.5, 0.0F, 0.0F);
		Location target = frame.centerLocation(world, floorY + 2.0);
		// The step is one eighth of the path, so indices 0 to 8 place 9 points from the oracle to
		// the target inclusive.
		Vector step = target.toVector().subtract(oracle.toVector()).multiply(0.125);
		Particle trail = portalHintFalse ? Particle.SMOKE : Particle.ENCHANT;
		for (int i = 0; i <= 8; i++) {
			Location point = oracle.clone().add(step.clone().multiply(i));
			world.spawnParticle(trail, point, 3, 0.08, 0.08, 0.08, 0.01);
		}
		world.spawnParticle(portalHintFalse ? Particle.SMOKE : Particle.END_ROD, target, portalHintFalse ? 8 : 6, 0.2, 0.45, 0.2, 0.02);
	}

	private void spawnPortalShuffleGlitchParticles() {
		for (PortalShuffleFrame frame : portalFrames) {
			if (portalDeadFrames.contains(frame.entry())) continue;
			Location center = frame.centerLocation(world, floorY + 2.0);
			world.spawnParticle(Particle.REVERSE_PORTAL, center, 8, 0.25, 0.6, 0.25, 0.03);
			world.spawnParticle(Particle.SMOKE, center, 6, 0.2, 0.5, 0.2, 0.01);
		}
	}

	private int countAlivePortalShuffleFrames() {
		// Clamped at 0. This assumes every dead key belongs to a current frame.
		return Math.max(0, portalFrames.size() - portalDeadFrames.size());
	}

	private BlockKey randomPortalShuffleAliveFrame() {
		List<BlockKey> alive = new ArrayList<>();
		for (PortalShuffleFrame frame : portalFrames) {
			if (!portalDeadFrames.contains(frame.entry())) {
				alive.add(frame.entry());
			}
		}
		if (alive.isEmpty()) return null;
		return alive.get(random.nextInt(alive.size()));
	}

	private BlockKey randomPortalShuffleAliveTrap() {
		List<BlockKey> traps = new ArrayList<>();
		for (PortalShuffleFrame frame : portalFrames) {
			// The real frame is never a trap, so eliminating traps can never kill the real portal.
			if (portalDeadFrames.contains(frame.entry()) || frame.entry().equals(portalRealFrame)) continue;
			traps.add(frame.entry());
		}
		if (traps.isEmpty()) return null;
		return traps.get(random.nextInt(traps.size()));
	}

	private BlockKey randomPortalShuffleDeadTrap() {
		List<BlockKey> traps = new ArrayList<>();
		for (BlockKey dead : portalDeadFrames) {
			// The real frame is excluded, so a single resurrection only revives traps.
			if (dead.equals(portalRealFrame)) continue;
			traps.add(dead);
		}
		if (traps.isEmpty()) return null;
		return traps.get(random.nextInt(traps.size()));
	}

	private BlockKey eliminateRandomPortalShuffleTrap() {
		BlockKey trap = randomPortalShuffleAliveTrap();
		if (trap == null) return null;
		portalDeadFrames.add(trap);
		updatePortalShuffleVisuals();
		PortalShuffleFrame frame = portalShuffleFrameByKey(trap);
		if (frame != null) {
			world.spawnParticle(Particle.SMOKE, frame.centerLocation(world, floorY + 2.0), 16, 0.25, 0.7, 0.25, 0.02);
		}
		return trap;
	}

	private BlockKey resurrectRandomPortalShuffleTrap() {
		BlockKey trap = randomPortalShuffleDeadTrap();
		if (trap == null) return null;
		portalDeadFrames.remove(trap);
		updatePortalShuffleVisuals();
		PortalShuffleFrame frame = portalShuffleFrameByKey(trap);
		if (frame != null) {
			world.spawnParticle(Particle.PORTAL, frame.centerLocation(world, floorY + 2.0), 18, 0.25, 0.7, 0.25, 0.03);
		}
		return trap;
	}

	private int resurrectAllPortalShuffleTraps() {
		int resurrected = portalDeadFrames.size();
		if (resurrected <= 0) return 0;
		// The keys are copied before the clear so particles can still be placed at each revived
		// frame.
		List<BlockKey> revived = new ArrayList<>(portalDeadFrames);
		portalDeadFrames.clear();
		updatePortalShuffleVisuals();
		for (BlockKey trap : revived) {
			PortalShuffleFrame frame = portalShuffleFrameByKey(trap);
			if (frame == null) continue;
			world.spawnParticle(Particle.PORTAL, frame.centerLocation(world, floorY + 2.0), 18, 0.25, 0.7, 0.25, 0.03);
		}
		return resurrected;
	}

	private int collapsePortalShuffleToFinalTwo() {
		List<BlockKey> alive = new ArrayList<>();
		for (PortalShuffleFrame frame : portalFrames) {
			if (!portalDeadFrames.contains(frame.entry())) {
				alive.add(frame.entry());
			}
		}
		// With two or fewer alive frames, or no real frame chosen, nothing collapses.
		if (alive.size() <= 2 || portalRealFrame == null) return 0;
		List<BlockKey> traps = new ArrayList<>();
		for (BlockKey key : alive) {
			if (!key.equals(portalRealFrame)) {
				traps.add(key);
			}
		}
		if (traps.isEmpty()) return 0;
		// Keep the real frame and one random trap; collapse the rest.
		BlockKey sparedTrap = traps.get(random.nextInt(traps.size()));
		int collapsed = 0;
		for (BlockKey key : alive) {
			if (key.equals(portalRealFrame) || key.equals(sparedTrap)) continue;
			// Only frames newly added to the dead set are counted.
			if (portalDeadFrames.add(key)) {
				collapsed++;
			}
		}
		updatePortalShuffleVisuals();
		world.spawnParticle(Particle.END_ROD, new Location(world, centerX + 0.5, floorY + 1.5, centerZ + 0.5, 0.0F, 0.0F), 40, 1.8, 1.0, 1.8, 0.05);
		world.playSound(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5, 0.0F, 0.0F),
			Sound.BLOCK_END_GATEWAY_SPAWN, 0.8F, 1.1F);
		return collapsed;
	}

	private int collapsePortalShuffleTraps(int amount) {
		int collapsed = 0;
		// This stops at the first failure, so the result can be less than the amount requested.
		for (int i = 0; i < amount; i++) {
			if (eliminateRandomPortalShuffleTrap() != null) {
				collapsed++;
			} else {
				break;
			}
		}
		return collapsed;
	}

	private boolean shufflePortalShuffleReal(boolean requireDifferent) {
		List<BlockKey> alive = new ArrayList<>();
		for (PortalShuffleFrame frame : portalFrames) {
			if (portalDeadFrames.contains(frame.entry())) continue;
			if (requireDifferent && frame.entry().equals(portalRealFrame)) continue;
			alive.add(frame.entry());
		}
		if (alive.isEmpty()) return false;
		portalRealFrame = alive.get(random.nextInt(alive.size()));
		return true;
	}

	private int portalShuffleRealityShiftChance() {
		// Corruption maps to a shift chance: 0 to 2 gives 45, 3 to 5 gives 60, 6 or 7 gives 80,
		// and 8 or more gives 100.
		if (portalCorruption >= 8) return 100;
		if (portalCorruption >= 6) return 80;
		if (portalCorruption >= 3) return 60;
		return 45;
	}

	private PortalShuffleSector portalShuffleRealSector() {
		PortalShuffleFrame frame = portalShuffleFrameByKey(portalRealFrame);
		return frame == null ? null : PortalShuffleSector.fromFrame(frame);
	}

	private PortalShuffleSector randomPortalShuffleHintSector(boolean excludeRealSector) {
		PortalShuffleSector realSector = portalShuffleRealSector();
		List<PortalShuffleSector> candidates = new ArrayList<>();
		for (PortalShuffleSector sector : PortalShuffleSector.values()) {
			if (excludeRealSector && sector == realSector) continue;
			if (!portalShuffleSectorHasAliveFrame(sector)) continue;
			candidates.add(sector);
		}
		if (candidates.isEmpty()) return null;
		return candidates.get(random.nextInt(candidates.size()));
	}

	private boolean portalShuffleSectorHasAliveFrame(PortalShuffleSector sector) {
		if (sector == null) return false;
		for (PortalShuffleFrame frame : portalFrames) {
			if (portalDeadFrames.contains(frame.entry())) continue;
			if (!sector.contains(frame)) continue;
			return true;
		}
		return false;
	}

	private PortalShuffleFrame portalShuffleFrameByKey(BlockKey key) {
		if (key == null) return null;
		for (PortalShuffleFrame frame : portalFrames) {
			if (frame.entry().equals(key)) return frame;
		}
		return null;
	}

	private boolean consumeNamedMainHandItem(Player player, Material material, String name) {
		ItemStack main = player.getInventory().getItemInMainHand();
		// Only an item whose material and display name both match exactly is consumed.
		if (main == null || main.getType() != material || !main.hasItemMeta()) return false;
		ItemMeta meta = main.getItemMeta();
		if (meta == null || !name.equals(meta.getDisplayName())) return false;
		// The last item empties the hand slot. Otherwise the amount is lowered and the stack is
		// written back to the slot.
		if (main.getAmount() <= 1) {
			player.getInventory().setItemInMainHand(null);
		} else {
			main.setAmount(main.getAmount() - 1);
			player.getInventory().setItemInMainHand(main);
		}
		return true;
	}

	private void placeTemporaryBlock(int x, int y, int z, Material material, int seconds) {
		BlockKey key = new BlockKey(world.getName(), x, y, z);
		// putIfAbsent keeps the first recorded material, so repeated placements on the same block
		// still revert to what was there before the first one.
		timedRevertMaterials.putIfAbsent(key, world.getBlockAt(x, y, z).getType());
		setTrackedType(x, y, z, material);
		// This replaces any earlier deadline with one at least 1 second from now.
		timedReverts.put(key, currentSecond() + Math.max(1, seconds));
	}

	private void placeStackingTemporaryBlock(int x, int y, int z, Material material, int seconds) {
		BlockKey key = new BlockKey(world.getName(), x, y, z);
		timedRevertMaterials.putIfAbsent(key, world.getBlockAt(x, y, z).getType());
		setTrackedType(x, y, z, material);
		// The extension starts from the later of now and the current deadline. For example, a
		// deadline at 50 with now at 40 and 10 seconds gives 60. An expired deadline at 30 gives
		// 50.
		int start = Math.max(currentSecond(), timedReverts.getOrDefault(key, currentSecond()));
		timedReverts.put(key, start + Math.max(1, seconds));
	}

	private void spawnFallingAnvil(Location location) {
		if (location == null || location.getWorld() == null) return;
		FallingBlock falling = location.getWorld().spawnFallingBlock(location, Material.ANVIL.createBlockData());
		// The anvil drops no item when it breaks. Its UUID is tracked with the other spawned
		// entities.
		falling.setDropItem(false);
		falling.setHurtEntities(true);
		spawnedEntities.add(falling.getUniqueId());
	}

	private int spawnMobNearStreamer(EntityType type, int amount) {
		Player streamer = getStreamerPlayer();
		if (streamer == null || streamer.getWorld() == null || world == null) return 0;
		int spawned = 0;
		for (int i = 0; i < amount; i++) {
			Location at = nearbyPlayableSpawnLocation(streamer, 2);
			// A missing spawn point is skipped, not retried, so fewer mobs than requested may
			// appear.
			if (at == null) continue;
			Entity entity = world.spawnEntity(at, type);
			spawnedEntities.add(entity.getUniqueId());
			spawned++;
		}
		return spawned;
	}

	private int spawnTemporaryArenaMob(EntityType type, int seconds) {
		Player streamer = getStreamerPlayer();
		if (streamer == null || streamer.getWorld() == null || world == null) return 0;
		Location at = nearbyPlayableSpawnLocation(streamer, 2);
		if (at == null) return 0;
		Entity entity = world.spawnEntity(at, type);
		spawnedEntities.add(entity.getUniqueId());
		plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
			// The mob may already be dead or gone by the time this runs.
			if (entity.isValid() && !entity.isDead()) {
				entity.remove();
			}
		}, Math.max(20L, seconds * 20L));
		return 1;
	}

}
