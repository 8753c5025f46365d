package gg.cyreria.streamgames.games;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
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
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.util.Vector;

public class PrototypeChallengeMode extends GameMode implements Listener {

	/**
	 * Value equality lets sets be queried by coordinates. Minefield keys use y = floorY.
	 */
	private record BlockKey(String worldName, int x, int y, int z) {}

	private final Random random = new Random();

	private final ModeType modeType;

	private final List<UUID> spawnedEntities = new ArrayList<>();

	private final Set<BlockKey> platformTiles = new HashSet<>();
	private final Set<BlockKey> mineTiles = new HashSet<>();
	private final Set<BlockKey> fakeSafeMineTiles = new HashSet<>();

	/**
	 * Tiles that generation never mines: the path and the start and goal pads.
	 */
	private final Set<BlockKey> mineGuaranteedSafeTiles = new HashSet<>();
	/**
	 * Path tiles in order from start to goal.
	 */
	private final List<BlockKey> minePathTiles = new ArrayList<>();

	private final Set<BlockKey> mazeWallTiles = new HashSet<>();

	private World world;
	private int centerX;
	private int centerZ;
	private int floorY;
	private int remainingSeconds;

	private Location spawnLocation;
	private Location mazeExit;
	private Location mineGoal;

	private int modeProgress;
	private int modeTarget;
	private int minefieldImmunitySeconds;
	/**
	 * Removes tower blocks above the base floor, optionally keeping the goal layer at
	 * floorY+modeTarget. Only blocks that were not already air are counted.
	 */
	private int clearGravityTowerPlatforms(boolean preserveGoalIsland) {
		int removed = 0;
		int goalY = floorY + modeTarget;
		// Iterates a copy so changes to platformTiles during clearing cannot disturb the loop.
		for (BlockKey key : new ArrayList<>(platformTiles)) {
			boolean keepBase = key.y() == floorY;
			boolean keepGoal = preserveGoalIsland && key.y() == goalY;
			if (keepBase || keepGoal) {
				continue;
			}
			if (!world.getBlockAt(key.x(), key.y(), key.z()).getType().isAir()) {
				setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Surges come faster as time runs out: every 7 s above 150 s left, every 6 s down to 91 s,
	 * then every 5 s.
	 */
	private int gravityAutoSurgeIntervalSeconds() {
		if (remainingSeconds <= 90) {
			return 5;
		}
		if (remainingSeconds <= 150) {
			return 6;
		}
		return 7;
	}

	private void triggerGravityAutoSurge(Player streamer) {
		if (streamer == null || world == null) {
			return;
		}

		// In the last 90 seconds the lift is higher and the sound is pitched higher.
		int liftBlocks = remainingSeconds <= 90 ? 7 : 5;
		launchBouncyStreamerSlowMotion(streamer, liftBlocks);

		Location burst = streamer.getLocation().add(0.0, 0.6, 0.0);
		world.spawnParticle(Particle.CLOUD, burst, 14, 0.35, 0.25, 0.35, 0.02);
		world.spawnParticle(Particle.END_ROD, burst.clone().add(0.0, 0.5, 0.0), 10, 0.2, 0.4, 0.2, 0.01);
		streamer.playSound(streamer.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.75f, remainingSeconds <= 90 ? 1.15f : 1.0f);
	}

	private void keepGravityFlipPhantomsInBounds(Player streamer) {
		if (modeType != ModeType.GRAVITY_FLIP || world == null) {
			return;
		}

		// The +0.5 puts the limits on the centres of the edge blocks. Y is held between 4 above
		// the floor and 2 below the upper limit.
		double minX = centerX - playHalf() + 0.5;
		double maxX = centerX + playHalf() + 0.5;
		double minZ = centerZ - playHalf() + 0.5;
		double maxZ = centerZ + playHalf() + 0.5;
		double minY = floorY + 4.0;
		double maxY = gravityUpperY() - 2.0;

		for (UUID uuid : new ArrayList<>(spawnedEntities)) {
			Entity entity = Bukkit.getEntity(uuid);
			if (entity == null || !entity.isValid() || entity.isDead() || entity.getType() != EntityType.PHANTOM || !entity.getWorld().equals(world)) {
				continue;
			}

			Location current = entity.getLocation();
			double targetX = Math.max(minX, Math.min(maxX, current.getX()));
			double targetY = Math.max(minY, Math.min(maxY, current.getY()));
			double targetZ = Math.max(minZ, Math.min(maxZ, current.getZ()));
			// Only a drift past 0.01 teleports, so phantoms already inside are left alone.
			boolean moved = Math.abs(targetX - current.getX()) > 0.01
				|| Math.abs(targetY - current.getY()) > 0.01
				|| Math.abs(targetZ - current.getZ()) > 0.01;

			if (moved) {
				entity.teleport(new Location(world, targetX, targetY, targetZ, current.getYaw(), current.getPitch()));
			}
			// The target is reset on every pass, even when the phantom was not moved.
			if (streamer != null && entity instanceof Mob mob) {
				mob.setTarget(streamer);
			}
		}
	}

	/**
	 * A 5 by 5 obsidian ring one block above the floor. Inside it, only the centre is set.
	 */
	private void buildPortalRing() {
		for (int x = centerX - 2; x <= centerX + 2; x++) {
			for (int z = centerZ - 2; z <= centerZ + 2; z++) {
				boolean edge = x == centerX - 2 || x == centerX + 2 || z == centerZ - 2 || z == centerZ + 2;
				if (edge) {
					setTrackedType(x, floorY + 1, z, Material.OBSIDIAN);
				}
			}
		}
		setTrackedType(centerX, floorY + 1, centerZ, Material.CRYING_OBSIDIAN);
	}

	/**
	 * A (2*radius+1) square, so radius 2 gives 25 blocks.
	 */
	private void placeCenterPlatform(Material material, int y, int radius) {
		for (int x = centerX - radius; x <= centerX + radius; x++) {
			for (int z = centerZ - radius; z <= centerZ + radius; z++) {
				setTrackedType(x, y, z, material);
			}
		}
	}

	/**
	 * Builds a perfect maze on a (2*playHalf+1) square grid. Odd cells are rooms, even cells are
	 * walls, and the outer ring always stays wall. With playHalf 7 the grid is 15 wide, rooms sit
	 * at indices 1 to 13, and the exit is at 13,13.
	 */
	private void generateMaze() {
		int playHalf = playHalf();
		int mazeWallHeight = mazeWallHeight();
		int size = (playHalf * 2) + 1;
		int minX = centerX - playHalf;
		int minZ = centerZ - playHalf;
		boolean[][] open = new boolean[size][size];

		// Carve passages with a randomized depth-first search over odd grid cells
		Deque<int[]> stack = new ArrayDeque<>();
		stack.push(new int[]{1, 1});
		open[1][1] = true;

		while (!stack.isEmpty()) {
			int[] cell = stack.peek();
			List<int[]> neighbors = new ArrayList<>();
			int[][] deltas = new int[][]{{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
			for (int[] delta : deltas) {
				int nx = cell[0] + delta[0];
				int nz = cell[1] + delta[1];
				// Rejecting indices 0 and size-1 keeps the border solid. Skipping open cells means
				// each room is entered once, so the passages form a tree with exactly one route
				// between any two rooms.
				if (nx <= 0 || nx >= size - 1 || nz <= 0 || nz >= size - 1 || open[nx][nz]) {
					continue;
				}
				neighbors.add(new int[]{nx, nz});
			}

			if (neighbors.isEmpty()) {
				stack.pop();
				continue;
			}

			int[] next = neighbors.get(random.nextInt(neighbors.size()));
			// Two rooms are two cells apart, so their midpoint is the wall cell between them,
			// which is opened to join them.
			int wx = (cell[0] + next[0]) / 2;
			int wz = (cell[1] + next[1]) / 2;
			open[wx][wz] = true;
			open[next[0]][next[1]] = true;
			stack.push(next);
		}

		mazeWallTiles.clear();
		for (int gx = 0; gx < size; gx++) {
			for (int gz = 0; gz < size; gz++) {
				int wx = minX + gx;
				int wz = minZ + gz;
				// The start and exit corners are forced open.
				if (open[gx][gz] || (gx == 1 && gz == 1) || (gx == size - 2 && gz == size - 2)) {
					for (int dy = 1; dy <= mazeWallHeight; dy++) {
						setTrackedType(wx, floorY + dy, wz, Material.AIR);
					}
					continue;
				}

				for (int dy = 1; dy <= mazeWallHeight; dy++) {
					setTrackedType(wx, floorY + dy, wz, Material.STONE_BRICKS);
				}
				// Only one key per wall column is recorded, at floorY+1, whatever the wall height.
				mazeWallTiles.add(new BlockKey(world.getName(), wx, floorY + 1, wz));
			}
		}

		// size-2 is the last odd index, so the exit lies in a carved room at the corner opposite
		// the start.
		mazeExit = new Location(world, minX + size - 2 + 0.5, floorY + 1.0, minZ + size - 2 + 0.5);
		setTrackedType(mazeExit.getBlockX(), floorY, mazeExit.getBlockZ(), Material.BEACON);
		setTrackedType(mazeExit.getBlockX(), floorY + 1, mazeExit.getBlockZ(), Material.AIR);
		spawnLocation = resolveMazeSpawnLocation(minX, minZ);

		Player streamer = getStreamerPlayer();
		if (streamer != null) {
			streamer.teleport(spawnLocation);
		}
		placeMazeStartMarker(minX, minZ);
	}

	/**
	 * Every inner tile that is not on the path or a start or goal pad becomes a mine, so the
	 * carved path is the only walkable route. The sets must be cleared and the path built before
	 * the candidate scan.
	 */
	private void generateMinefield() {
		clearMinefieldMarkers();
		mineTiles.clear();
		fakeSafeMineTiles.clear();
		mineGuaranteedSafeTiles.clear();
		minePathTiles.clear();

		int startX = centerX;
		int startZ = minefieldStartZ();
		int goalX = centerX;
		int goalZ = minefieldGoalZ();
		spawnLocation = ensureBreathableLocation(new Location(world, startX + 0.5, floorY + 1.0, startZ + 0.5, 180.0f, 0.0f));
		mineGoal = new Location(world, goalX + 0.5, floorY + 1.0, goalZ + 0.5);

		buildMinefieldPath(startX, startZ, goalX, goalZ);
		addMinefieldSafePad(startX, startZ);
		addMinefieldSafePad(goalX, goalZ);

		List<BlockKey> mineCandidates = new ArrayList<>();
		for (int x = centerX - playHalf() + 1; x <= centerX + playHalf() - 1; x++) {
			for (int z = centerZ - playHalf() + 1; z <= centerZ + playHalf() - 1; z++) {
				BlockKey key = new BlockKey(world.getName(), x, floorY, z);
				if (!mineGuaranteedSafeTiles.contains(key)) {
					mineCandidates.add(key);
				}
			}
		}
		mineTiles.addAll(mineCandidates);

		setTrackedType(startX, floorY, startZ, Material.GOLD_BLOCK);
		setTrackedType(goalX, floorY, goalZ, Material.EMERALD_BLOCK);
		// The target counts steps, not tiles. A 30-tile path gives 29, and the value is never
		// below 1.
		modeTarget = Math.max(1, minePathTiles.size() - 1);
		modeProgress = 0;
	}

	private void handleMinefieldStep(Player player, Location to) {
		BlockKey key = new BlockKey(world.getName(), to.getBlockX(), floorY, to.getBlockZ());
		// The goal is checked before mines, so stepping on it always ends the round.
		if (mineGoal != null && to.getBlockX() == mineGoal.getBlockX() && to.getBlockZ() == mineGoal.getBlockZ()) {
			finishRound(true, "reached the minefield goal");
			return;
		}

		if (!mineTiles.contains(key)) {
			return;
		}

		// A mine is spent once stepped on, even when immunity absorbs it.
		mineTiles.remove(key);
		fakeSafeMineTiles.remove(key);
		world.spawnParticle(Particle.EXPLOSION, to.clone().add(0.0, 0.5, 0.0), 4, 0.1, 0.1, 0.1, 0.0);
		world.playSound(to, Sound.ENTITY_GENERIC_EXPLODE, 0.9f, 1.2f);

		if (minefieldImmunitySeconds > 0) {
			world.spawnParticle(Particle.TOTEM_OF_UNDYING, to.clone().add(0.0, 0.9, 0.0), 12, 0.2, 0.35, 0.2, 0.02);
			player.playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 0.7f, 1.6f);
			return;
		}

		teleportToMinefieldStart(player);
		player.sendMessage(ChatColor.RED + "You triggered a mine and were sent back to the start.");
		// Clearing velocity and fall distance means the respawn starts at rest and carries no fall
		// damage.
		player.setVelocity(new Vector(0.0, 0.0, 0.0));
		player.setFallDistance(0.0f);
	}

	private boolean disarmNearestMine(Location location) {
		BlockKey nearest = mineTiles.stream()
			.min(Comparator.comparingDouble(key -> distanceSq(key, location)))
			.orElse(null);
		if (nearest == null) {
			return false;
		}

		mineTiles.remove(nearest);
		fakeSafeMineTiles.remove(nearest);
		setTrackedType(nearest.x(), nearest.y() + 1, nearest.z(), Material.AIR);
		return true;
	}

	private boolean armMineNear(Location location) {
		if (location == null) {
			return false;
		}

		List<BlockKey> candidates = new ArrayList<>();
		for (int x = location.getBlockX() - 2; x <= location.getBlockX() + 2; x++) {
			// Relative to travel toward lower Z, this window covers one row ahead and two behind,
			// five columns wide.
			for (int z = location.getBlockZ() - 1; z <= location.getBlockZ() + 2; z++) {
				if (!isMinefieldInnerTile(x, z)) {
					continue;
				}
				if (x == location.getBlockX() && z == location.getBlockZ()) {
					continue;
				}
				BlockKey key = new BlockKey(world.getName(), x, floorY, z);
				// The start and goal rows are never armed, and the player's own tile is skipped
				// above.
				if (isMinefieldProtectedTile(key)) {
					continue;
				}
				candidates.add(key);
			}
		}

		// Draws without replacement and stops at the first tile that was not already a mine.
		// Returns false if every candidate already was one.
		while (!candidates.isEmpty()) {
			BlockKey key = candidates.remove(random.nextInt(candidates.size()));
			if (mineTiles.add(key)) {
				return true;
			}
		}
		return false;
	}

	private void markRandomSafeTile() {
		revealMinefieldPathAhead(spawnLocation, 1, 8);
	}

	private void markRandomMineAsFakeSafe() {
		placeFakeSafeTilesAhead(spawnLocation, 1, 8);
	}

	private void showSafeTilesAround(Location location, int count) {
		revealMinefieldPathAhead(location, count, 12);
	}

	private int clearMinePercentage(double ratio) {
		// The ratio is clamped to 0..1 and rounded up, so 10 mines at 0.25 clears 3. Mines are
		// taken in set order, not at random.
		int target = (int) Math.ceil(mineTiles.size() * Math.max(0.0, Math.min(1.0, ratio)));
		int cleared = 0;
		while (cleared < target && !mineTiles.isEmpty()) {
			BlockKey key = mineTiles.stream().findAny().orElse(null);
			if (key == null) {
				break;
			}
			mineTiles.remove(key);
			fakeSafeMineTiles.remove(key);
			setTrackedType(key.x(), floorY + 1, key.z(), Material.AIR);
			cleared++;
		}
		return cleared;
	}

	private void clearCenterLaneMines() {
		mineTiles.removeIf(key -> key.x() == centerX);
	}

	private int activateMinefieldShieldLane(Player streamer, int count, int seconds) {
		if (streamer == null) {
			return 0;
		}
		return revealMinefieldPathAhead(streamer.getLocation(), count, seconds);
	}

	private int detonateMineClusterAhead(Player streamer, double radius) {
		if (streamer == null) {
			return 0;
		}

		// Only horizontal facing counts. Looking straight up or down falls back to -Z, toward the
		// goal. The blast centre is 3 blocks ahead.
		Vector direction = streamer.getLocation().getDirection().setY(0.0);
		if (direction.lengthSquared() < 0.01) {
			direction = new Vector(0, 0, -1);
		}
		direction.normalize().multiply(3.0);
		Location target = streamer.getLocation().clone().add(direction);
		return detonateMinesNear(target, radius, false);
	}

	private int detonateMinesNear(Location location, double radius, boolean removeOnly) {
		double radiusSq = radius * radius;
		// Matches are collected into a list first, so nothing is removed from the set while it is
		// being streamed.
		List<BlockKey> impacted = mineTiles.stream()
			.filter(key -> {
				double dx = key.x() + 0.5 - location.getX();
				double dz = key.z() + 0.5 - location.getZ();
				return (dx * dx) + (dz * dz) <= radiusSq;
			})
			.toList();

		for (BlockKey key : impacted) {
			mineTiles.remove(key);
			fakeSafeMineTiles.remove(key);
			if (!removeOnly) {
				world.spawnParticle(Particle.EXPLOSION, key.x() + 0.5, floorY + 0.8, key.z() + 0.5, 1, 0.1, 0.1, 0.1, 0.0);
			}
		}
		return impacted.size();
	}

	private void reshuffleMinefield() {
		generateMinefield();
	}

	/**
	 * The start is on the last inner row at +Z and the goal is on the first at -Z, so travel runs
	 * toward lower Z.
	 */
	private int minefieldStartZ() {
		return centerZ + playHalf() - 1;
	}

	private int minefieldGoalZ() {
		return centerZ - playHalf() + 1;
	}

	private boolean isMinefieldInnerTile(int x, int z) {
		return x >= centerX - playHalf() + 1
			&& x <= centerX + playHalf() - 1
			&& z >= centerZ - playHalf() + 1
			&& z <= centerZ + playHalf() - 1;
	}

	private boolean isMinefieldProtectedTile(BlockKey key) {
		return key == null || key.z() == minefieldStartZ() || key.z() == minefieldGoalZ();
	}

	private void buildMinefieldPath(int startX, int startZ, int goalX, int goalZ) {
		addMinefieldPathTile(startX, startZ);

		List<int[]> checkpoints = new ArrayList<>();
		// Checkpoints split the rows between start and goal evenly. With 18 rows and 5 segments
		// they sit 4, 7, 11 and 14 rows past the start, each at a random X within lateralSwing of
		// the centre.
		int travelRows = Math.max(1, startZ - goalZ);
		int segmentCount = Math.max(4, (minefieldInnerDiameter() / 4) + 1);
		int lateralSwing = Math.max(4, playHalf() - 2);
		for (int segment = 1; segment < segmentCount; segment++) {
			int checkpointZ = startZ - (int) Math.round((travelRows * segment) / (double) segmentCount);
			checkpointZ = Math.max(goalZ, checkpointZ);
			int checkpointX = randomBetween(centerX - lateralSwing, centerX + lateralSwing);
			checkpoints.add(new int[]{checkpointX, checkpointZ});
		}
		checkpoints.add(new int[]{goalX, goalZ});

		int currentX = startX;
		int currentZ = startZ;
		for (int[] checkpoint : checkpoints) {
			// Each step moves one block along one axis, so the path is edge-connected. Checkpoint
			// Z never increases, so the walker never moves south and every loop ends.
			while (currentX != checkpoint[0] || currentZ != checkpoint[1]) {
				boolean canMoveNorth = currentZ > checkpoint[1];
				// While X still differs, it moves north 65% of the time, which gives a staircase
				// rather than an L shape.
				boolean moveNorth = canMoveNorth && (currentX == checkpoint[0] || random.nextDouble() < 0.65);
				if (moveNorth) {
					currentZ--;
				} else if (currentX < checkpoint[0]) {
					currentX++;
				} else if (currentX > checkpoint[0]) {
					currentX--;
				} else if (canMoveNorth) {
					currentZ--;
				}
				addMinefieldPathTile(currentX, currentZ);
			}
		}
	}

	private void addMinefieldPathTile(int x, int z) {
		BlockKey key = new BlockKey(world.getName(), x, floorY, z);
		// The list keeps first-visit order without duplicates, so a tile's index is its progress
		// along the path.
		if (!minePathTiles.contains(key)) {
			minePathTiles.add(key);
		}
		mineGuaranteedSafeTiles.add(key);
	}

	private void addMinefieldSafePad(int padCenterX, int padZ) {
		for (int x = padCenterX - 1; x <= padCenterX + 1; x++) {
			if (!isMinefieldInnerTile(x, padZ)) {
				continue;
			}
			mineGuaranteedSafeTiles.add(new BlockKey(world.getName(), x, floorY, padZ));
		}
	}

	private void addMinefieldSidePockets() {
		// The first and last path tiles are skipped. At most one pocket is added beside each
		// chosen tile, trying a random side first.
		for (int i = 1; i < minePathTiles.size() - 1; i++) {
			if (random.nextDouble() > 0.45) {
				continue;
			}
			BlockKey key = minePathTiles.get(i);
			int offset = random.nextBoolean() ? -1 : 1;
			BlockKey[] pockets = new BlockKey[]{
				new BlockKey(world.getName(), key.x() + offset, floorY, key.z()),
				new BlockKey(world.getName(), key.x() - offset, floorY, key.z())
			};
			for (BlockKey pocket : pockets) {
				if (!isMinefieldInnerTile(pocket.x(), pocket.z())) {
					continue;
				}
				if (mineGuaranteedSafeTiles.contains(pocket)) {
					continue;
				}
				mineGuaranteedSafeTiles.add(pocket);
				break;
			}
		}
	}

	private int revealMinefieldPathAhead(Location location, int count, int seconds) {
		if (location == null || world == null || minePathTiles.isEmpty()) {
			return 0;
		}

		// Starts one tile past the nearest path tile, so the reveal points ahead rather than under
		// the player. May place fewer than count.
		int startIndex = Math.max(0, findNearestMinefieldPathIndex(location, false));
		if (minePathTiles.size() > 1) {
			startIndex = Math.min(minePathTiles.size() - 1, startIndex + 1);
		}

		int revealed = 0;
		for (int i = startIndex; i < minePathTiles.size() && revealed < count; i++) {
			BlockKey key = minePathTiles.get(i);
			// Mined path tiles, tiles already marked and the goal are left bare.
			if (mineTiles.contains(key) || isMinefieldMarkerActive(key) || isMinefieldGoalTile(key)) {
				continue;
			}
			placeStackingTemporaryBlock(key.x(), floorY + 1, key.z(), Material.LIME_CARPET, seconds);
			revealed++;
		}
		return revealed;
	}

	private int revealMinefieldRemainingPath(Location location, int seconds) {
		if (location == null || minePathTiles.isEmpty()) {
			return 0;
		}

		// Unlike the ahead reveal, this includes the nearest tile itself and has no count limit.
		int startIndex = Math.max(0, findNearestMinefieldPathIndex(location, false));
		int revealed = 0;
		for (int i = startIndex; i < minePathTiles.size(); i++) {
			BlockKey key = minePathTiles.get(i);
			if (mineTiles.contains(key) || isMinefieldMarkerActive(key) || isMinefieldGoalTile(key)) {
				continue;
			}
			placeStackingTemporaryBlock(key.x(), floorY + 1, key.z(), Material.LIME_CARPET, seconds);
			revealed++;
		}
		return revealed;
	}

	private int reinforceMinefieldRemainingPath(Location location, int seconds) {
		if (location == null || minePathTiles.isEmpty()) {
			return 0;
		}

		int startIndex = Math.max(0, findNearestMinefieldPathIndex(location, false));
		int revealed = 0;
		for (int i = startIndex; i < minePathTiles.size(); i++) {
			BlockKey key = minePathTiles.get(i);
			// Active markers are not skipped, so tiles that already carry one get another stacked
			// on.
			if (mineTiles.contains(key) || isMinefieldGoalTile(key)) {
				continue;
			}
			placeStackingTemporaryBlock(key.x(), floorY + 1, key.z(), Material.LIME_CARPET, seconds);
			revealed++;
		}
		return revealed;
	}

	private int placeFakeSafeTilesAhead(Location location, int count, int seconds) {
		if (world == null || mineTiles.isEmpty()) {
			return 0;
		}

		Location reference = location == null ? spawnLocation : location;
		// Prefers mines no more than one row behind the reference, nearest first. If none qualify,
		// any mine may be marked, in set order.
		List<BlockKey> candidates = mineTiles.stream()
			.filter(key -> reference == null || key.z() <= reference.getBlockZ() + 1)
			.sorted(Comparator.comparingDouble(key -> reference == null ? 0.0 : distanceSq(key, reference)))
			.toList();
		if (candidates.isEmpty()) {
			candidates = new ArrayList<>(mineTiles);
		}

		int marked = 0;
		for (BlockKey key : candidates) {
			if (marked >= count) {
				break;
			}
			if (isMinefieldMarkerActive(key)) {
				continue;
			}
			// The decoy uses the same lime carpet as real safe tiles.
			fakeSafeMineTiles.add(key);
			placeStackingTemporaryBlock(key.x(), floorY + 1, key.z(), Material.LIME_CARPET, seconds);
			marked++;
		}
		return marked;
	}

}
