package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public class PrototypeChallengeMode extends GameMode implements Listener {
    private final StreamGamesPlugin plugin;
    private final Random random = new Random();
    private final ModeType modeType;
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    private final List<UUID> spawnedEntities = new ArrayList<>();
    private final Set<BlockKey> platformTiles = new HashSet<>();
    private final Set<BlockKey> mazeWallTiles = new HashSet<>();
    private final Map<BlockKey, Integer> timedReverts = new HashMap<>();
    private final Map<BlockKey, Material> timedRevertMaterials = new HashMap<>();
    private final Map<BlockKey, BukkitTask> platformParadoxExpiryWarningTasks = new HashMap<>();

    private boolean running;
    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;
    private int roundSeconds;
    private Location spawnLocation;
    private Location mazeExit;
    private int lavaLevelY;
    private int platformSpawnGraceSeconds;
    private int platformSameTileSeconds;
    private BlockKey platformCurrentTile;

    /**
     * Keys compare by value and include the world name.
     */
    private record BlockKey(String worldName, int x, int y, int z) {}

    private void placePlatformParadoxWarningTile(int x, int y, int z, Material material, int seconds) {
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        placeTemporaryBlock(x, y, z, material, seconds);
        // Cancels any warning left from an earlier placement on this tile, so an older task cannot
        // turn the newly placed block red too early.
        cancelPlatformParadoxExpiryWarning(key);

        // Turn the tile red shortly before it expires.
        long warningDelayTicks = Math.max(1L, (seconds * 20L) - 16L);
        // The warning fires 16 ticks before the block's duration ends. For 3 seconds that is 60 -
        // 16 = 44 ticks, and any duration of 0 seconds is clamped to a 1-tick delay.
        BukkitTask warningTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The task removes itself from the map first, so the map only ever holds warnings that
            // have not run yet.
            platformParadoxExpiryWarningTasks.remove(key);
            if (!running || modeType != ModeType.PLATFORM_PARADOX || world == null) {
                return;
            }
            // If the timed revert was cleared or has already run, the tile no longer belongs to
            // this placement and must stay untouched.
            if (!timedReverts.containsKey(key)) {
                return;
            }
            // If the block was changed to another material in the meantime, that change is kept
            // and not painted red.
            if (world.getBlockAt(x, y, z).getType() != material) {
                return;
            }
            setTrackedType(x, y, z, Material.RED_CONCRETE);
        }, warningDelayTicks);
        platformParadoxExpiryWarningTasks.put(key, warningTask);
    }

    private void cancelPlatformParadoxExpiryWarning(BlockKey key) {
        if (key == null) {
            return;
        }
        BukkitTask warningTask = platformParadoxExpiryWarningTasks.remove(key);
        if (warningTask != null) {
            warningTask.cancel();
        }
    }

    private void clearPlatformParadoxExpiryWarnings() {
        for (BukkitTask warningTask : platformParadoxExpiryWarningTasks.values()) {
            if (warningTask != null) {
                warningTask.cancel();
            }
        }
        platformParadoxExpiryWarningTasks.clear();
    }

    private void ensurePlatformAt(int x, int y, int z) {
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        platformTiles.add(key);
        setTrackedType(x, y, z, Material.WHITE_CONCRETE);
    }

    private void teleportStreamerToPlatformKey(Player streamer, BlockKey key) {
        if (streamer == null || key == null) {
            return;
        }
        Location target = ensureBreathableLocation(new Location(
            world,
            key.x + 0.5D,
            key.y + 1.0D,
            key.z + 0.5D,
            streamer.getLocation().getYaw(),
            streamer.getLocation().getPitch()));
        streamer.teleport(target);
    }

    private void resetPlatformParadoxTrackingAfterRelocation(int graceSeconds) {
        platformCurrentTile = null;
        platformSameTileSeconds = 0;
        // Max keeps a longer grace period that is already running instead of shortening it.
        platformSpawnGraceSeconds = Math.max(platformSpawnGraceSeconds, graceSeconds);
        clearPlatformParadoxWarning();
    }

    private BlockKey resolvePlatformParadoxSkywalkAnchor(Player streamer) {
        if (streamer == null || world == null) {
            return null;
        }
        int x = streamer.getLocation().getBlockX();
        int z = streamer.getLocation().getBlockZ();
        if (isInsidePlayable(x, floorY + 1, z)) {
            return new BlockKey(world.getName(), x, floorY + 1, z);
        }
        return findPlatformParadoxRescueTile(streamer, 0);
    }

    private BlockKey findPlatformParadoxRescueTile(Player streamer, int minDistance) {
        // There are three tiers: solid tiles at least minDistance away, then any solid tile, then
        // the spawn column. The method returns null only when all three find nothing.
        BlockKey preferred = bestPlatformParadoxRescueTile(streamer, minDistance * minDistance);
        if (preferred != null) {
            return preferred;
        }

        BlockKey fallback = bestPlatformParadoxRescueTile(streamer, 0D);
        if (fallback != null) {
            return fallback;
        }

        Location safeSpawn = streamer == null ? null : resolvePlatformParadoxSpawn(streamer.getLocation());
        if (safeSpawn == null) {
            return null;
        }
        return new BlockKey(world.getName(), safeSpawn.getBlockX(), floorY + 1, safeSpawn.getBlockZ());
    }

    private BlockKey bestPlatformParadoxRescueTile(Player streamer, double minDistanceSquared) {
        if (streamer == null || world == null) {
            return null;
        }

        double bestDistanceSquared = -1D;
        int bestSupport = -1;
        BlockKey best = null;
        double originX = streamer.getLocation().getX();
        double originZ = streamer.getLocation().getZ();
        // The scan covers the 13 by 13 square around the centre.
        for (int x = centerX - 6; x <= centerX + 6; x++) {
            for (int z = centerZ - 6; z <= centerZ + 6; z++) {
                if (!isInsidePlayable(x, floorY + 1, z)) {
                    continue;
                }
                Material type = world.getBlockAt(x, floorY + 1, z).getType();
                if (!isPlatformParadoxSolidTile(type)) {
                    continue;
                }
                double dx = (x + 0.5D) - originX;
                double dz = (z + 0.5D) - originZ;
                double distanceSquared = (dx * dx) + (dz * dz);
                // A tile whose centre is within half a block of the streamer is skipped. This
                // drops the tile underfoot only when the streamer stands near its centre.
                if (distanceSquared < minDistanceSquared || distanceSquared < 0.25D) {
                    continue;
                }
                // Prefer tiles with the most solid neighbours, then the farthest one.
                int support = countPlatformParadoxSupportNeighbors(x, z);
                // The first candidate always wins because bestSupport starts at -1. When both
                // support and distance are equal, the tile found first in x-then-z order is kept.
                if (support > bestSupport || (support == bestSupport && distanceSquared > bestDistanceSquared)) {
                    bestSupport = support;
                    bestDistanceSquared = distanceSquared;
                    best = new BlockKey(world.getName(), x, floorY + 1, z);
                }
            }
        }
        return best;
    }

    /**
     * This counts the solid tiles among the 8 surrounding tiles on the floorY + 1 layer, giving a
     * value from 0 to 8.
     */
    private int countPlatformParadoxSupportNeighbors(int x, int z) {
        int support = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                int checkX = x + dx;
                int checkZ = z + dz;
                if (isInsidePlayable(checkX, floorY + 1, checkZ) && isPlatformParadoxSolidTile(world.getBlockAt(checkX, floorY + 1, checkZ).getType())) {
                    support++;
                }
            }
        }
        return support;
    }

    private void teleportStreamerToNearestPlatform(Player streamer) {
        // Only tiles that are not air count. Distance is horizontal only and ignores y.
        BlockKey nearest = platformTiles.stream()
            .filter(key -> world.getBlockAt(key.x, key.y, key.z).getType() != Material.AIR)
            .min(Comparator.comparingDouble(key -> {
                double dx = key.x + 0.5D - streamer.getLocation().getX();
                double dz = key.z + 0.5D - streamer.getLocation().getZ();
                return dx * dx + dz * dz;
            }))
            .orElse(null);
        if (nearest == null) {
            return;
        }
        Location target = ensureBreathableLocation(new Location(world, nearest.x + 0.5D, nearest.y + 1.0D, nearest.z + 0.5D, streamer.getLocation().getYaw(), streamer.getLocation().getPitch()));
        streamer.teleport(target);
    }

    private void teleportStreamerToRandomSafeTile(Player streamer) {
        BlockKey safe = randomPlayableFloorKey(floorY, null);
        if (safe == null) {
            return;
        }
        Location destination = ensureBreathableLocation(new Location(world, safe.x + 0.5D, floorY + 1.0D, safe.z + 0.5D, streamer.getLocation().getYaw(), streamer.getLocation().getPitch()));
        streamer.teleport(destination);
    }

    private int removeRandomFloorTiles(int amount, Player streamer) {
        int removed = 0;
        for (int i = 0; i < amount; i++) {
            BlockKey key = randomPlayableFloorKey(floorY, streamer);
            if (key == null) {
                continue;
            }
            // A skipped or null pick still uses up an attempt, so fewer than amount tiles may be
            // removed.
            if (streamer != null && key.x == streamer.getLocation().getBlockX() && key.z == streamer.getLocation().getBlockZ()) {
                continue;
            }
            setTrackedType(key.x, key.y, key.z, Material.AIR);
            removed++;
        }
        return removed;
    }

    private int lavaRiseMaxY() {
        // This is never lower than floorY + 1.
        return floorY + Math.max(1, interiorHeight() - 1);
    }

    private int lavaRisePlayableMinY() {
        // While the lava is below the floor, the range extends two blocks under it.
        return lavaLevelY < floorY ? floorY - 2 : floorY + 1;
    }

    private int lavaRiseArenaMinY() {
        return lavaLevelY < floorY ? floorY - 2 : floorY;
    }

    /**
     * The result is the lava's rise above the floor as a share of roundSeconds / 6. With 120
     * seconds and lava 5 above the floor, that is 5 / 20 = 25%. It can exceed 100, and after a
     * drain (floorY - 1) it is negative, -5 in that example. Rounds under 6 seconds give only 0 or
     * 100.
     */
    private int lavaRisePercent() {
        int noGiftEndRise = roundSeconds / 6;
        if (noGiftEndRise <= 0) {
            return lavaLevelY > floorY ? 100 : 0;
        }
        double actualRise = lavaLevelY - floorY;
        return (int) Math.round((actualRise / noGiftEndRise) * 100.0D);
    }

    private int stackSeconds(int currentSeconds, int addedSeconds) {
        // A negative current value counts as 0 and at least 1 second is added, so (-3, 0) gives 1.
        return Math.max(0, currentSeconds) + Math.max(1, addedSeconds);
    }

    private void stackPotionEffect(Player player, PotionEffectType type, int seconds, int amplifier) {
        if (player == null || type == null) {
            return;
        }
        // Added time stacks on the remaining duration, and the higher amplifier wins. For example,
        // 100 ticks left plus 5 seconds gives 200 ticks.
        int durationTicks = 20 * Math.max(1, seconds);
        PotionEffect existing = player.getPotionEffect(type);
        if (existing != null) {
            durationTicks += existing.getDuration();
        }
        int resolvedAmplifier = existing == null ? amplifier : Math.max(existing.getAmplifier(), amplifier);
        player.addPotionEffect(new PotionEffect(type, durationTicks, resolvedAmplifier, false, true, true), true);
    }

    private void equipArmorSet(Player player, Material helmet, Material chestplate, Material leggings, Material boots) {
        player.getInventory().setHelmet(new ItemStack(helmet, 1));
        player.getInventory().setChestplate(new ItemStack(chestplate, 1));
        player.getInventory().setLeggings(new ItemStack(leggings, 1));
        player.getInventory().setBoots(new ItemStack(boots, 1));
    }

    private void placePlatformAt(int centerBlockX, int centerBlockZ, int y, int radius, Material material) {
        for (int x = centerBlockX - radius; x <= centerBlockX + radius; x++) {
            for (int z = centerBlockZ - radius; z <= centerBlockZ + radius; z++) {
                // Playability is tested one block above y, in the space a player stands in over
                // the placed block.
                if (isInsidePlayable(x, y + 1, z)) {
                    setTrackedType(x, y, z, material);
                }
            }
        }
    }

    private void placeTemporaryPlatformAt(int centerBlockX, int centerBlockZ, int y, int radius, Material material, int seconds) {
        for (int x = centerBlockX - radius; x <= centerBlockX + radius; x++) {
            for (int z = centerBlockZ - radius; z <= centerBlockZ + radius; z++) {
                if (isInsidePlayable(x, y + 1, z)) {
                    placeStackingTemporaryBlock(x, y, z, material, seconds);
                }
            }
        }
    }

    private void raiseLava(int amount) {
        // The lava rises by at least 1 and is capped at lavaRiseMaxY.
        lavaLevelY = Math.min(lavaRiseMaxY(), lavaLevelY + Math.max(1, amount));
        refreshLavaLayers();
    }

    private void lowerLava(int amount) {
        // The level never drops below floorY - 1, which leaves no lava layer at all.
        lavaLevelY = Math.max(floorY - 1, lavaLevelY - Math.max(1, amount));
        refreshLavaLayers();
    }

    private void refreshLavaLayers() {
        for (int x = centerX - 6; x <= centerX + 6; x++) {
            for (int z = centerZ - 6; z <= centerZ + 6; z++) {
                for (int y = floorY; y <= lavaRiseMaxY(); y++) {
                    Block block = world.getBlockAt(x, y, z);
                    BlockKey key = new BlockKey(world.getName(), x, y, z);
                    if (y <= lavaLevelY) {
                        // Rising lava fills only air, so platforms and walls below the level are
                        // never overwritten.
                        if (block.getType().isAir()) {
                            setTrackedType(x, y, z, Material.LAVA);
                        }
                    } else if (block.getType() == Material.LAVA && !timedReverts.containsKey(key)) {
                        setTrackedType(x, y, z, Material.AIR);
                    }
                }
            }
        }
    }

    private void drainLavaCompletely() {
        // Unlike refreshLavaLayers, this removes every lava block in range, temporary ones
        // included.
        lavaLevelY = floorY - 1;
        for (int x = centerX - 6; x <= centerX + 6; x++) {
            for (int z = centerZ - 6; z <= centerZ + 6; z++) {
                for (int y = floorY; y <= lavaRiseMaxY(); y++) {
                    if (world.getBlockAt(x, y, z).getType() == Material.LAVA) {
                        setTrackedType(x, y, z, Material.AIR);
                    }
                }
            }
        }
    }

    private int placeTemporaryLavaWallSourcesAtPlayerHeight(Player streamer, int seconds) {
        if (streamer == null) {
            return 0;
        }

        // The wall base is one block below the feet, clamped to [floorY, lavaRiseMaxY]. Each
        // column gets up to 3 lava blocks, placed only into air.
        int y = Math.max(floorY, Math.min(lavaRiseMaxY(), streamer.getLocation().getBlockY() - 1));
        int px = streamer.getLocation().getBlockX();
        int pz = streamer.getLocation().getBlockZ();
        // These are the four arena edges in line with the streamer's x and z.
        int[][] positions = new int[][] {
            { centerX - 6, pz },
            { centerX + 6, pz },
            { px, centerZ - 6 },
            { px, centerZ + 6 }
        };

        int placed = 0;
        for (int[] pos : positions) {
            boolean columnPlaced = false;
            for (int dy = 0; dy < 3; dy++) {
                int wallY = y + dy;
                if (!isInsideArena(pos[0], wallY, pos[1])) {
                    continue;
                }
                Material current = world.getBlockAt(pos[0], wallY, pos[1]).getType();
                if (!current.isAir()) {
                    continue;
                }
                placeStackingTemporaryBlock(pos[0], wallY, pos[1], Material.LAVA, seconds);
                columnPlaced = true;
            }
            if (columnPlaced) {
                placed++;
            }
        }
        // The count is the number of columns that got at least one block, from 0 to 4.
        return placed;
    }

    private int removeSupportBlocksBelowPlayer(Player streamer, int amount) {
        if (streamer == null) {
            return 0;
        }

        List<BlockKey> supports = new ArrayList<>();
        int px = streamer.getLocation().getBlockX();
        int pz = streamer.getLocation().getBlockZ();
        // The scan stops one block below the feet, so the block the streamer stands in is never
        // counted.
        int topY = Math.min(lavaRiseMaxY(), streamer.getLocation().getBlockY() - 1);
        for (int x = px - 2; x <= px + 2; x++) {
            for (int z = pz - 2; z <= pz + 2; z++) {
                if (!isInsidePlayable(x, floorY + 1, z)) {
                    continue;
                }
                for (int y = floorY + 1; y <= topY; y++) {
                    Material type = world.getBlockAt(x, y, z).getType();
                    if (type == Material.COBBLESTONE || type == Material.OBSIDIAN || type == Material.STONE || type == Material.SAND) {
                        supports.add(new BlockKey(world.getName(), x, y, z));
                    }
                }
            }
        }

        int removed = 0;
        while (removed < amount && !supports.isEmpty()) {
            // Picks are drawn without replacement. The air check skips blocks already gone.
            BlockKey key = supports.remove(random.nextInt(supports.size()));
            if (world.getBlockAt(key.x, key.y, key.z).getType().isAir()) {
                continue;
            }
            setTrackedType(key.x, key.y, key.z, Material.AIR);
            removed++;
        }
        return removed;
    }

    private int collapseLavaRiseStructureToFallingSand() {
        int collapsed = 0;
        for (int y = lavaRiseMaxY(); y >= floorY + 1; y--) {
            for (int x = centerX - 6; x <= centerX + 6; x++) {
                for (int z = centerZ - 6; z <= centerZ + 6; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material type = block.getType();
                    if (type != Material.COBBLESTONE && type != Material.OBSIDIAN && type != Material.STONE && type != Material.SAND) {
                        continue;
                    }

                    BlockKey key = new BlockKey(world.getName(), x, y, z);
                    // computeIfAbsent keeps the first recorded original if the block was already
                    // changed before.
                    originalBlocks.computeIfAbsent(key, ignored -> block.getBlockData().clone());
                    // The type is set directly with physics off, bypassing setTrackedType. Every
                    // matching block becomes falling sand, whatever its material was.
                    block.setType(Material.AIR, false);
                    FallingBlock falling = world.spawnFallingBlock(new Location(world, x + 0.5D, y, z + 0.5D), Material.SAND.createBlockData());
                    // If the falling block cannot land, it disappears instead of dropping an item.
                    falling.setDropItem(false);
                    spawnedEntities.add(falling.getUniqueId());
                    collapsed++;
                }
            }
        }
        return collapsed;
    }

    private int removeRandomSupportBlocks(int amount, Player streamer) {
        int removed = 0;
        for (int i = 0; i < amount; i++) {
            BlockKey key = randomPlayableFloorKey(floorY + 1, streamer);
            if (key == null) {
                continue;
            }
            Material type = world.getBlockAt(key.x, key.y, key.z).getType();
            // Sand is not removed here, unlike in removeSupportBlocksBelowPlayer.
            if (type == Material.COBBLESTONE || type == Material.OBSIDIAN || type == Material.STONE) {
                setTrackedType(key.x, key.y, key.z, Material.AIR);
                removed++;
            }
        }
        return removed;
    }

    private boolean rollHelp(double helpChance) {
        // A chance of 0 or less never helps, and 1 or more always does.
        return random.nextDouble() < helpChance;
    }

    private List<Long> findShortestMazePath(Location origin) {
        if (origin == null || mazeExit == null || world == null) {
            return List.of();
        }

        int startX = origin.getBlockX();
        int startZ = origin.getBlockZ();
        // When the origin is not an open cell, the search starts from the spawn column if that one
        // is open. Otherwise it returns an empty path.
        if (!isMazeOpenCell(startX, startZ) && spawnLocation != null && isMazeOpenCell(spawnLocation.getBlockX(), spawnLocation.getBlockZ())) {
            startX = spawnLocation.getBlockX();
            startZ = spawnLocation.getBlockZ();
        }
        if (!isMazeOpenCell(startX, startZ)) {
            return List.of();
        }

        int goalX = mazeExit.getBlockX();
        int goalZ = mazeExit.getBlockZ();
        long start = packMazeNode(startX, startZ);
        long goal = packMazeNode(goalX, goalZ);
        Deque<Long> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        Map<Long, Long> previous = new HashMap<>();
        queue.add(start);
        visited.add(start);

        // Breadth-first search over open cells.
        int[][] directions = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
        // Breadth-first order over 4-neighbour moves makes the first path that reaches the goal
        // one with the fewest steps.
        while (!queue.isEmpty()) {
            long current = queue.removeFirst();
            if (current == goal) {
                break;
            }
            int x = unpackMazeX(current);
            int z = unpackMazeZ(current);
            for (int[] direction : directions) {
                int nx = x + direction[0];
                int nz = z + direction[1];
                if (!isMazeOpenCell(nx, nz)) {
                    continue;
                }
                long next = packMazeNode(nx, nz);
                if (!visited.add(next)) {
                    continue;
                }
                previous.put(next, current);
                queue.addLast(next);
            }
        }

        // An unreachable goal, including an exit cell that is not open, gives an empty list. When
        // start equals goal, the path is just [start].
        if (!visited.contains(goal)) {
            return List.of();
        }

        List<Long> path = new ArrayList<>();
        Long cursor = goal;
        while (cursor != null) {
            path.add(cursor);
            if (cursor == start) {
                break;
            }
            cursor = previous.get(cursor);
        }
        // The path runs from start to goal, with both ends included.
        Collections.reverse(path);
        return path;
    }

    // Packs x into the high 32 bits and z into the low 32 bits.
    private long packMazeNode(int x, int z) {
        // The mask keeps a negative z from sign-extending into x's half. For example, (1, -1)
        // packs to 0x00000001FFFFFFFF. Because the shifted x has zero low bits, the XOR acts like
        // an OR.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    private int unpackMazeX(long packed) {
        // The arithmetic shift restores a negative x. The int cast in unpackMazeZ keeps only the
        // low 32 bits.
        return (int) (packed >> 32);
    }

    private int unpackMazeZ(long packed) {
        return (int) packed;
    }

    private boolean isMazeWallColumn(int x, int z) {
        // A wall column is recorded only by its bottom block at floorY + 1.
        return mazeWallTiles.contains(new BlockKey(world.getName(), x, floorY + 1, z));
    }

    private boolean isMazeOpenCell(int x, int z) {
        if (!isInsidePlayable(x, floorY + 1, z)) {
            return false;
        }
        if (isMazeWallColumn(x, z)) {
            return false;
        }
        // A cell also counts as closed when any block up to the wall height is not air, even if no
        // wall was placed there.
        for (int dy = 1; dy <= mazeWallHeight(); dy++) {
            if (!world.getBlockAt(x, floorY + dy, z).getType().isAir()) {
                return false;
            }
        }
        return true;
    }

    private boolean canPlaceMazeWallAt(int x, int z, Player streamer) {
        if (!isMazeOpenCell(x, z)) {
            return false;
        }
        if (streamer != null && x == streamer.getLocation().getBlockX() && z == streamer.getLocation().getBlockZ()) {
            return false;
        }
        if (spawnLocation != null && x == spawnLocation.getBlockX() && z == spawnLocation.getBlockZ()) {
            return false;
        }
        // A wall is never placed on the streamer's column, the spawn column or the exit column.
        return mazeExit == null || x != mazeExit.getBlockX() || z != mazeExit.getBlockZ();
    }

    private void setMazeWallColumn(int x, int z) {
        for (int dy = 1; dy <= mazeWallHeight(); dy++) {
            // Clears any pending timed revert and expiry warning on each spot first, so the brick
            // is not tied to an earlier temporary block's timer.
            clearTemporaryBlockOverride(x, floorY + dy, z);
            setTrackedType(x, floorY + dy, z, Material.STONE_BRICKS);
        }
        mazeWallTiles.add(new BlockKey(world.getName(), x, floorY + 1, z));
    }

    private void spawnMazeWallRemovalParticles(int x, int z) {
        world.spawnParticle(Particle.END_ROD, x + 0.5D, floorY + 1.4D, z + 0.5D, 10, 0.18D, 0.35D, 0.18D, 0.01D);
    }

    private void clearTemporaryBlockOverride(int x, int y, int z) {
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        timedReverts.remove(key);
        timedRevertMaterials.remove(key);
        cancelPlatformParadoxExpiryWarning(key);
    }

    private int removeHelpfulMazeWalls(Location origin, int amount, Player streamer, boolean showParticles) {
        // Walls on the shortest path are removed first and random walls fill the remainder. The
        // total can still be less than amount.
        int removed = removeWallsAlongShortestMazePath(origin, amount, showParticles);
        if (removed < amount) {
            removed += removeRandomMazeWalls(amount - removed, streamer, showParticles);
        }
        return removed;
    }

}
