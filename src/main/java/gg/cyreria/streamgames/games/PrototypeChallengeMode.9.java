package gg.cyreria.streamgames.games;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.util.Vector;

public class PrototypeChallengeMode extends GameMode implements Listener {
    private static final Material BOUNCY_RESCUE_MATERIAL = Material.HONEY_BLOCK;

    /**
     * Twelve steps walk the edge of a 4x4 square, each one block up and next to the previous, so
     * the stair spirals upward. Anchors are kept within centre-5..centre+2 so that offsets of up
     * to 3 stay inside the ±6 play area.
     */
    private static final int[][] BOUNCY_RESCUE_STAIR_OFFSETS = {
            {0, 0}, {1, 0}, {2, 0}, {3, 0},
            {3, 1}, {3, 2}, {3, 3},
            {2, 3}, {1, 3}, {0, 3},
            {0, 2}, {0, 1}
    };

    private final Random random = new Random();
    private final ModeType modeType;
    private final List<UUID> spawnedEntities = new ArrayList<>();
    private final Set<BlockKey> platformTiles = new HashSet<>();
    private final Set<Long> bouncyVerticalPadColumns = new HashSet<>();
    private final List<ClockHand> timeTwisterHands = new ArrayList<>();
    private final Set<BlockKey> timeTwisterMarkedTiles = new HashSet<>();
    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;
    private int modeProgress;
    private int modeTarget;
    private int timeTwisterNaturalHandCount;

    /**
     * The world name is part of equality, so the same coordinates in different worlds are separate
     * keys.
     */
    private record BlockKey(String worldName, int x, int y, int z) {}

    /**
     * The floor covers the play square. Hand state is reset before the hands are configured, and
     * markers are refreshed only after that.
     */
    private void buildTimeTwisterArena() {
        int maxX = centerX + playHalf();
        int maxZ = centerZ + playHalf();
        for (int x = centerX - playHalf(); x <= maxX; x++) {
            for (int z = centerZ - playHalf(); z <= maxZ; z++) {
                setTrackedType(x, floorY, z, timeTwisterFloorMaterial(x, z));
            }
        }
        timeTwisterHands.clear();
        timeTwisterMarkedTiles.clear();
        timeTwisterNaturalHandCount = 0;
        configureTimeTwisterNaturalHands(1);
        modeTarget = 100;
        modeProgress = 100;
        refreshTimeTwisterHandMarkers();
    }

    /**
     * The box spans ±6 around the centre and runs from just above the floor to gravityUpperY()
     * inclusive.
     */
    private void clearGravityFlipAirspace() {
        int minX = centerX - 6;
        int maxX = centerX + 6;
        int minY = floorY + 1;
        int maxY = gravityUpperY();
        int minZ = centerZ - 6;
        int maxZ = centerZ + 6;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    setTrackedType(x, y, z, Material.AIR);
                }
            }
        }
    }

    private void buildGravityPlatform(int centerBlockX, int centerBlockZ, int y, int radius, Material material) {
        int minX = centerBlockX - radius;
        int maxX = centerBlockX + radius;
        int minZ = centerBlockZ - radius;
        int maxZ = centerBlockZ + radius;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Tiles outside the ±6 area are skipped and not recorded, so platformTiles only
                // holds blocks that were actually placed.
                if (x < centerX - 6 || x > centerX + 6 || z < centerZ - 6 || z > centerZ + 6) {
                    continue;
                }
                platformTiles.add(new BlockKey(world.getName(), x, y, z));
                setTrackedType(x, y, z, material);
            }
        }
    }

    /**
     * Outer half-width, including walls. playHalf() is the walkable part inside it.
     */
    private int arenaHalf() {
        if (modeType == ModeType.DYNAMIC_MAZE)
            return 16; // Bigger maze
        if (modeType == ModeType.MINEFIELD_MERCY)
            return 14; // Larger minefield
        if (modeType == ModeType.PORTAL_SHUFFLE)
            return 14;
        if (modeType == ModeType.TNT_SPLEEF)
            return 9; // 19x19 blocks
        return 7;
    }

    private int playHalf() {
        if (modeType == ModeType.DYNAMIC_MAZE)
            return 15;
        if (modeType == ModeType.MINEFIELD_MERCY)
            return 12;
        if (modeType == ModeType.PORTAL_SHUFFLE)
            return 13;
        return 6;
    }

    /**
     * TNT_SPLEEF bounds are asymmetric, -7..+8, reaching one block further on the positive side.
     * They ignore playHalf(), which returns 6 for that mode.
     */
    private int playMinX() {
        if (modeType == ModeType.TNT_SPLEEF)
            return centerX - 7; // 16x16 playable floor
        return centerX - playHalf();
    }

    private int playMaxX() {
        if (modeType == ModeType.TNT_SPLEEF)
            return centerX + 8;
        return centerX + playHalf();
    }

    private int playMinZ() {
        if (modeType == ModeType.TNT_SPLEEF)
            return centerZ - 7;
        return centerZ - playHalf();
    }

    private int playMaxZ() {
        if (modeType == ModeType.TNT_SPLEEF)
            return centerZ + 8;
        return centerZ + playHalf();
    }

    private int wallHeight() {
        if (modeType == ModeType.DYNAMIC_MAZE)
            return 3;
        if (modeType == ModeType.LAVA_RISE)
            return 100;
        if (modeType == ModeType.TNT_SPLEEF)
            return 4;
        return 4;
    }

    private int interiorHeight() {
        if (modeType == ModeType.LAVA_RISE)
            return 100;
        if (modeType == ModeType.TNT_SPLEEF)
            return 5; // Shorter ceiling
        return 6;
    }

    private int mazeWallHeight() {
        return modeType == ModeType.DYNAMIC_MAZE ? 3 : 2;
    }

    private Material floorMaterialForMode() {
        return switch (modeType) {
            case BOUNCY_ARENA -> Material.SLIME_BLOCK;
            case HOT_POTATO -> Material.BLACKSTONE;
            default -> Material.SMOOTH_STONE;
        };
    }

    private void clearBouncyAirspace() {
        int minX = centerX - 6;
        int maxX = centerX + 6;
        int minY = floorY + 1;
        int maxY = bouncyUpperY();
        int minZ = centerZ - 6;
        int maxZ = centerZ + 6;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    setTrackedType(x, y, z, Material.AIR);
                }
            }
        }
    }

    /**
     * Empties the 10 layers under the floor across the whole arenaHalf() square.
     */
    private void clearTileChaosAirspace() {
        int minX = centerX - arenaHalf();
        int maxX = centerX + arenaHalf();
        int minY = floorY - 10;
        int maxY = floorY - 1;
        int minZ = centerZ - arenaHalf();
        int maxZ = centerZ + arenaHalf();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    setTrackedType(x, y, z, Material.AIR);
                }
            }
        }
    }

    private void buildBouncyFloor() {
        for (int x = centerX - 6; x <= centerX + 6; x++) {
            for (int z = centerZ - 6; z <= centerZ + 6; z++) {
                // Checkered pattern: Slime and Honey
                Material mat = ((x + z) & 1) == 0 ? Material.SLIME_BLOCK : Material.HONEY_BLOCK;
                setTrackedType(x, floorY, z, mat);
            }
        }
    }

    /**
     * Pads are 3x3 slime layers every 3 blocks, from floorY + 3 up to below goalY - 1, cycling
     * through five centre offsets. With modeTarget 20 they sit at +3, +6, …, +18. Their columns
     * are recorded so the rescue staircase can route around them.
     */
    private void buildBouncyVerticalPads() {
        bouncyVerticalPadColumns.clear();
        int[][] offsets = { { 0, 0 }, { 3, 2 }, { -3, -2 }, { 2, -3 }, { -2, 3 } };
        int goalY = floorY + modeTarget;
        int y = floorY + 3;
        int i = 0;
        while (y < goalY - 1) {
            int offsetIndex = i % offsets.length;
            int dx = offsets[offsetIndex][0];
            int dz = offsets[offsetIndex][1];
            // Near the goal the centre offset is swapped for the next one, so the column under the
            // gold platform stays open. With modeTarget 20 this happens at +18, where the cycle is
            // back at index 0.
            if (y >= goalY - 3 && dx == 0 && dz == 0) {
                offsetIndex = (offsetIndex + 1) % offsets.length;
                dx = offsets[offsetIndex][0];
                dz = offsets[offsetIndex][1];
            }

            for (int ox = -1; ox <= 1; ox++) {
                for (int oz = -1; oz <= 1; oz++) {
                    int x = centerX + dx + ox;
                    int z = centerZ + dz + oz;
                    if (x < centerX - 6 || x > centerX + 6 || z < centerZ - 6 || z > centerZ + 6) {
                        continue;
                    }
                    if (y >= goalY - 3 && Math.abs(x - centerX) <= 1 && Math.abs(z - centerZ) <= 1) {
                        continue; // keep the final goal area safe to land on
                    }
                    setTrackedType(x, y, z, Material.SLIME_BLOCK);
                    bouncyVerticalPadColumns.add(packBouncyColumn(x, z));
                }
            }

            y += 3;
            i++;
        }
    }

    private void buildBouncyGoalMarker() {
        int goalY = floorY + modeTarget;
        for (int x = centerX - 1; x <= centerX + 1; x++) {
            for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                setTrackedType(x, goalY, z, Material.GOLD_BLOCK);
            }
        }
        setTrackedType(centerX, goalY + 1, centerZ, Material.BEACON);
    }

    /**
     * The stair starts at the streamer's height, clamped to floorY + 1..goalY. For example, with
     * floorY 64, modeTarget 20 and the streamer at 70, it places steps at 70..84. The return value
     * counts both the steps and the bridge.
     */
    private int buildBouncyRescueStaircase(Player streamer) {
        int placed = 0;
        int goalY = floorY + modeTarget;
        int lowestY = floorY + 1;
        int startY = lowestY;
        if (streamer != null) {
            startY = Math.max(lowestY, Math.min(goalY, streamer.getLocation().getBlockY()));
        }
        int[] anchor = pickBouncyStairAnchor(streamer);
        int anchorX = anchor[0];
        int anchorZ = anchor[1];
        int steps = Math.max(0, goalY - startY + 1);
        int lastX = anchorX;
        // Starts one below the first step, so the bridge still has a start point if the very first
        // step is skipped.
        int lastY = startY - 1;
        int lastZ = anchorZ;
        for (int step = 0; step < steps; step++) {
            int[] offset = BOUNCY_RESCUE_STAIR_OFFSETS[step % BOUNCY_RESCUE_STAIR_OFFSETS.length];
            int x = anchorX + offset[0];
            int z = anchorZ + offset[1];
            int y = startY + step;
            if (y == goalY && isInsideBouncyGoalPlatform(x, z)) {
                break; // never raise a step into the finish area
            }
            placeBouncyRescueStep(x, y, z);
            lastX = x;
            lastY = y;
            lastZ = z;
            placed++;
        }

        // Only false when modeTarget is below 1, because startY is then clamped above goalY.
        if (steps > 0) {
            placed += buildBouncyGoalBridge(lastX, lastY, lastZ, goalY);
        }
        // Rebuilt last because clearing around bridge steps at goalY can remove gold blocks at the
        // platform edge.
        buildBouncyGoalMarker();
        return placed;
    }

    /**
     * Grows the platform's bounding box by one block on each side and fills the whole rectangle,
     * gaps included, at the start block's height. The return value counts only blocks that were
     * not already slime.
     */
    private int expandNearestSlimePlatform(Player streamer) {
        if (streamer == null) {
            return 0;
        }
        BlockKey nearest = findNearestBouncySlime(streamer.getLocation());
        if (nearest == null) {
            return 0;
        }

        Set<BlockKey> platform = collectSlimePlatform(nearest);
        if (platform.isEmpty()) {
            return 0;
        }

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int y = nearest.y();
        for (BlockKey key : platform) {
            minX = Math.min(minX, key.x());
            maxX = Math.max(maxX, key.x());
            minZ = Math.min(minZ, key.z());
            maxZ = Math.max(maxZ, key.z());
        }

        int changed = 0;
        for (int x = minX - 1; x <= maxX + 1; x++) {
            for (int z = minZ - 1; z <= maxZ + 1; z++) {
                if (x < centerX - 6 || x > centerX + 6 || z < centerZ - 6 || z > centerZ + 6) {
                    continue;
                }
                Block block = world.getBlockAt(x, y, z);
                if (block.getType() != Material.SLIME_BLOCK) {
                    setTrackedType(x, y, z, Material.SLIME_BLOCK);
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Removes exactly one random block of the connected layer.
     */
    private int shrinkNearestSlimePlatform(Player streamer) {
        if (streamer == null) {
            return 0;
        }
        BlockKey nearest = findNearestBouncySlime(streamer.getLocation());
        if (nearest == null) {
            return 0;
        }

        Set<BlockKey> platform = collectSlimePlatform(nearest);
        if (platform.isEmpty()) {
            return 0;
        }

        List<BlockKey> candidates = new ArrayList<>(platform);
        BlockKey remove = candidates.get(random.nextInt(candidates.size()));
        setTrackedType(remove.x(), remove.y(), remove.z(), Material.AIR);
        return 1;
    }

    /**
     * streamer must be non-null; there is no check here.
     */
    private boolean turnNearestBouncySlimeToStone(Player streamer, int seconds) {
        BlockKey nearest = findNearestBouncySlime(streamer.getLocation());
        if (nearest == null) {
            return false;
        }
        placeTemporaryBlock(nearest.x(), nearest.y(), nearest.z(), Material.STONE, seconds);
        return true;
    }

    /**
     * Scans up to max(6, modeTarget + 4) above the floor, so the search reaches past the goal
     * height. Distances are squared and measured to block centres. On a tie, the first block in x,
     * y, z scan order wins.
     */
    private BlockKey findNearestBouncySlime(Location origin) {
        if (origin == null) {
            return null;
        }
        double bestDistance = Double.MAX_VALUE;
        BlockKey best = null;
        int minX = centerX - 6;
        int maxX = centerX + 6;
        int minY = floorY;
        int maxY = floorY + Math.max(6, modeTarget + 4);
        int minZ = centerZ - 6;
        int maxZ = centerZ + 6;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType() != Material.SLIME_BLOCK) {
                        continue;
                    }
                    double dx = (x + 0.5) - origin.getX();
                    double dy = (y + 0.5) - origin.getY();
                    double dz = (z + 0.5) - origin.getZ();
                    double d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 < bestDistance) {
                        bestDistance = d2;
                        best = new BlockKey(world.getName(), x, y, z);
                    }
                }
            }
        }
        return best;
    }

    private BlockKey findNearestBouncySlimeAtOrBelow(Location origin, int maxYInclusive) {
        if (origin == null) {
            return null;
        }
        int minY = floorY;
        // Returns null when the cap lies below the floor.
        int maxY = Math.min(maxYInclusive, floorY + Math.max(6, modeTarget + 4));
        if (maxY < minY) {
            return null;
        }
        double bestDistance = Double.MAX_VALUE;
        BlockKey best = null;
        int minX = centerX - 6;
        int maxX = centerX + 6;
        int minZ = centerZ - 6;
        int maxZ = centerZ + 6;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType() != Material.SLIME_BLOCK) {
                        continue;
                    }
                    double dx = (x + 0.5) - origin.getX();
                    double dy = (y + 0.5) - origin.getY();
                    double dz = (z + 0.5) - origin.getZ();
                    double d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 < bestDistance) {
                        bestDistance = d2;
                        best = new BlockKey(world.getName(), x, y, z);
                    }
                }
            }
        }
        return best;
    }

    /**
     * Flood fill over four neighbours within a single y layer, bounded by the ±6 play area. The
     * start key is added without checking its type.
     */
    private Set<BlockKey> collectSlimePlatform(BlockKey start) {
        Set<BlockKey> result = new HashSet<>();
        if (start == null) {
            return result;
        }
        Deque<BlockKey> queue = new ArrayDeque<>();
        queue.add(start);
        result.add(start);
        int[][] directions = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
        while (!queue.isEmpty()) {
            BlockKey current = queue.removeFirst();
            for (int[] direction : directions) {
                int nx = current.x() + direction[0];
                int nz = current.z() + direction[1];
                if (nx < centerX - 6 || nx > centerX + 6 || nz < centerZ - 6 || nz > centerZ + 6) {
                    continue;
                }
                BlockKey neighbor = new BlockKey(world.getName(), nx, current.y(), nz);
                if (result.contains(neighbor)) {
                    continue;
                }
                if (world.getBlockAt(nx, current.y(), nz).getType() != Material.SLIME_BLOCK) {
                    continue;
                }
                result.add(neighbor);
                queue.addLast(neighbor);
            }
        }
        return result;
    }

    /**
     * With no streamer, the centre is preferred. If every anchor's outline crosses a pad column,
     * the clamped fallback at centre - 2 is returned without checking it.
     */
    private int[] pickBouncyStairAnchor(Player streamer) {
        int minX = centerX - 6 + 1;
        int maxX = centerX + 6 - 4;
        int minZ = centerZ - 6 + 1;
        int maxZ = centerZ + 6 - 4;

        int preferredX = streamer == null ? centerX : streamer.getLocation().getBlockX();
        int preferredZ = streamer == null ? centerZ : streamer.getLocation().getBlockZ();
        preferredX = Math.max(minX, Math.min(maxX, preferredX));
        preferredZ = Math.max(minZ, Math.min(maxZ, preferredZ));

        int bestX = preferredX;
        int bestZ = preferredZ;
        double bestDist = Double.MAX_VALUE;
        boolean found = false;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!isBouncyStairAnchorClear(x, z)) {
                    continue;
                }
                double dx = x - preferredX;
                double dz = z - preferredZ;
                double dist = dx * dx + dz * dz;
                // A strict comparison keeps the first anchor scanned among equal distances.
                if (!found || dist < bestDist) {
                    found = true;
                    bestDist = dist;
                    bestX = x;
                    bestZ = z;
                }
            }
        }

        if (found) {
            return new int[] { bestX, bestZ };
        }

        return new int[] {
                Math.max(minX, Math.min(maxX, centerX - 2)),
                Math.max(minZ, Math.min(maxZ, centerZ - 2))
        };
    }

    private boolean isBouncyStairAnchorClear(int anchorX, int anchorZ) {
        for (int[] offset : BOUNCY_RESCUE_STAIR_OFFSETS) {
            int x = anchorX + offset[0];
            int z = anchorZ + offset[1];
            if (x < centerX - 6 || x > centerX + 6 || z < centerZ - 6 || z > centerZ + 6) {
                return false;
            }
            if (bouncyVerticalPadColumns.contains(packBouncyColumn(x, z))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Path order: leave the goal 3x3 sideways at the current height, climb straight to goalY, then
     * walk along x and then z to the target beside the platform.
     */
    private int buildBouncyGoalBridge(int startX, int startY, int startZ, int goalY) {
        int[] target = pickBouncyGoalBridgeTarget(startX, startZ);
        int placed = 0;
        int x = startX;
        int y = startY;
        int z = startZ;

        // Step sideways out of the goal platform before climbing
        while (y < goalY && isInsideBouncyGoalPlatform(x, z)) {
            if (x != target[0]) {
                x += Integer.compare(target[0], x);
            } else if (z != target[1]) {
                z += Integer.compare(target[1], z);
            }
            placeBouncyRescueStep(x, y, z);
            placed++;
        }

        while (y < goalY) {
            y++;
            placeBouncyRescueStep(x, y, z);
            placed++;
        }

        while (x != target[0]) {
            x += Integer.compare(target[0], x);
            placeBouncyRescueStep(x, goalY, z);
            placed++;
        }
        while (z != target[1]) {
            z += Integer.compare(target[1], z);
            placeBouncyRescueStep(x, goalY, z);
            placed++;
        }
        return placed;
    }

    /**
     * Chooses the side of the dominant axis and clamps the other coordinate to ±1, so the target
     * touches a platform face. For example, a start offset of (+4, -3) gives (cx + 2, cz - 1).
     */
    private int[] pickBouncyGoalBridgeTarget(int startX, int startZ) {
        int dx = startX - centerX;
        int dz = startZ - centerZ;
        if (Math.abs(dx) >= Math.abs(dz)) {
            int side = dx >= 0 ? 1 : -1;
            int tz = Math.max(centerZ - 1, Math.min(centerZ + 1, startZ));
            return new int[] { centerX + (2 * side), tz };
        }
        int side = dz >= 0 ? 1 : -1;
        int tx = Math.max(centerX - 1, Math.min(centerX + 1, startX));
        return new int[] { tx, centerZ + (2 * side) };
    }

    private boolean isInsideBouncyGoalPlatform(int x, int z) {
        return x >= centerX - 1 && x <= centerX + 1 && z >= centerZ - 1 && z <= centerZ + 1;
    }

    private void placeBouncyRescueStep(int x, int y, int z) {
        clearBouncyRescueInterference(x, y, z);
        setTrackedType(x, y, z, BOUNCY_RESCUE_MATERIAL);
    }

    /**
     * Clears a 3x3 area at the step's level and two layers above it, for headroom. The step cell
     * itself is skipped at dy 0 and then replaced by the caller. Nothing below the step is
     * touched, so a step one level lower survives.
     */
    private void clearBouncyRescueInterference(int x, int y, int z) {
        for (int dy = 0; dy <= 2; dy++) {
            int clearY = y + dy;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int bx = x + dx;
                    int bz = z + dz;
                    if (bx < centerX - 6 || bx > centerX + 6 || bz < centerZ - 6 || bz > centerZ + 6) {
                        continue;
                    }
                    if (dy == 0 && dx == 0 && dz == 0) {
                        continue;
                    }
                    setTrackedType(bx, clearY, bz, Material.AIR);
                }
            }
        }
    }

    /**
     * Placed at least one block below the streamer and never below floorY. For example, feet at 80
     * with blocksBelow 3 gives 77, and blocksBelow 0 is treated as 1. streamer must be non-null.
     */
    private int placeBouncySafetyNet(Player streamer, int blocksBelow) {
        int y = Math.max(floorY, streamer.getLocation().getBlockY() - Math.max(1, blocksBelow));
        int placed = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int x = streamer.getLocation().getBlockX() + dx;
                int z = streamer.getLocation().getBlockZ() + dz;
                if (x < centerX - 6 || x > centerX + 6 || z < centerZ - 6 || z > centerZ + 6) {
                    continue;
                }
                setTrackedType(x, y, z, Material.SLIME_BLOCK);
                placed++;
            }
        }
        return placed;
    }

    /**
     * Arrows are spaced evenly around a circle, jittered by up to 0.25 rad, 3–5 blocks out and 3–5
     * blocks above a point one block over the feet. Each is aimed at that point with speed 2 and
     * spread 8. A count of 0 or less spawns nothing.
     */
    private int spawnBouncyArrowBarrage(Player streamer, int count) {
        int spawned = 0;
        Location target = streamer.getLocation().add(0, 1, 0);
        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2D * i / Math.max(1, count)) + (random.nextDouble() * 0.25);
            double radius = 3.0 + (random.nextDouble() * 2.0);
            Location spawn = target.clone()
                    .add(Math.cos(angle) * radius, 3.0 + (random.nextDouble() * 2.0), Math.sin(angle) * radius);
            Vector direction = target.toVector().subtract(spawn.toVector());
            // Normalizing a zero-length vector gives NaN, so a near-zero direction falls back to
            // straight down.
            if (direction.lengthSquared() < 0.01) {
                direction = new Vector(0, -1, 0);
            } else {
                direction.normalize();
            }
            Arrow arrow = world.spawnArrow(spawn, direction, 2.0F, 8.0F);
            // Pickup is disallowed so players cannot collect the arrows. Each UUID is kept in
            // spawnedEntities.
            arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
            spawnedEntities.add(arrow.getUniqueId());
            spawned++;
        }
        return spawned;
    }
}
