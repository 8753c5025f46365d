package gg.cyreria.streamgames.games;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class PrototypeChallengeMode extends GameMode implements Listener {
    private final Random random = new Random();
    private final Set<BlockKey> mineTiles = new HashSet<>();
    private final Set<BlockKey> fakeSafeMineTiles = new HashSet<>();
    private final List<BlockKey> minePathTiles = new ArrayList<>();
    private final Map<BlockKey, Integer> timedReverts = new HashMap<>();
    private final Map<BlockKey, Material> timedRevertMaterials = new HashMap<>();
    private final Map<BlockKey, TileChaosHazardState> tileChaosWarningTiles = new HashMap<>();
    private final Map<BlockKey, TileChaosHazardState> tileChaosCollapsedTiles = new HashMap<>();
    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;
    private int remainingSeconds;
    private Location spawnLocation;
    private Location mineGoal;
    private int modeProgress;
    private int modeTarget;
    private int tileChaosNextSpinSecond;
    private int tileChaosPendingExtraHazards;
    private int tileChaosPendingAutoRepairs;
    private int minefieldImmunitySeconds;

    private record TileChaosHazardState(Material activeMaterial, Material fallbackMaterial,
            boolean followTemporaryOverride, int resolveSecond, int collapseSeconds) {}

    private record BlockKey(String worldName, int x, int y, int z) {}

    /**
     * Collects up to count distinct mines inside a square of laneRadius around each path tile,
     * walking forward from the nearest path index. Only after that are they removed along with
     * their markers. The linked set drops repeats from overlapping squares and keeps path order.
     */
    private int clearMinesNearPathAhead(Location location, int count, int laneRadius) {
        if (location == null || minePathTiles.isEmpty() || count <= 0) {
            return 0;
        }
        int startIndex = Math.max(0, findNearestMinefieldPathIndex(location, false));
        Set<BlockKey> impacted = new LinkedHashSet<>();
        for (int i = startIndex; i < minePathTiles.size() && impacted.size() < count; i++) {
            BlockKey path = minePathTiles.get(i);
            for (int dx = -laneRadius; dx <= laneRadius && impacted.size() < count; dx++) {
                for (int dz = -laneRadius; dz <= laneRadius && impacted.size() < count; dz++) {
                    int x = path.x() + dx;
                    int z = path.z() + dz;
                    if (!isMinefieldInnerTile(x, z)) {
                        continue;
                    }
                    // Mines are keyed at floorY, while their carpet markers sit one block higher.
                    BlockKey key = new BlockKey(world.getName(), x, floorY, z);
                    if (mineTiles.contains(key)) {
                        impacted.add(key);
                    }
                }
            }
        }
        int cleared = 0;
        for (BlockKey key : impacted) {
            mineTiles.remove(key);
            fakeSafeMineTiles.remove(key);
            setTrackedType(key.x(), floorY + 1, key.z(), Material.AIR);
            cleared++;
        }
        return cleared;
    }

    private int clearMinesAlongPathAhead(Location location, int count) {
        if (location == null || minePathTiles.isEmpty()) {
            return 0;
        }
        int startIndex = Math.max(0, findNearestMinefieldPathIndex(location, false));
        int cleared = 0;
        for (int i = startIndex; i < minePathTiles.size() && cleared < count; i++) {
            BlockKey key = minePathTiles.get(i);
            // Only path tiles that actually held a mine count toward count.
            if (mineTiles.remove(key)) {
                fakeSafeMineTiles.remove(key);
                setTrackedType(key.x(), floorY + 1, key.z(), Material.AIR);
                cleared++;
            }
        }
        return cleared;
    }

    /**
     * Only the mine bookkeeping is removed; any marker block above stays in place.
     */
    private void clearMineAt(Location location) {
        if (location == null) {
            return;
        }
        BlockKey key = new BlockKey(world.getName(), location.getBlockX(), floorY, location.getBlockZ());
        mineTiles.remove(key);
        fakeSafeMineTiles.remove(key);
    }

    /**
     * Ties keep the earliest index. If every tile is skipped because requireCurrentSafe is set, 0
     * is still returned.
     */
    private int findNearestMinefieldPathIndex(Location location, boolean requireCurrentSafe) {
        if (location == null || minePathTiles.isEmpty()) {
            return -1;
        }
        int bestIndex = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < minePathTiles.size(); i++) {
            BlockKey key = minePathTiles.get(i);
            if (requireCurrentSafe && mineTiles.contains(key)) {
                continue;
            }
            double distance = distanceSq(key, location);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Moves back at least one path step, then keeps stepping back past mined tiles, but never
     * below index 0, even if that tile is mined. For example, current 10 with steps 3 targets 7;
     * if 7 and 6 are mined, the player lands on 5 and 5 is returned.
     */
    private int pushMinefieldPlayerBack(Player player, int steps) {
        if (player == null || minePathTiles.isEmpty()) {
            return 0;
        }
        int currentIndex = Math.max(0, findNearestMinefieldPathIndex(player.getLocation(), false));
        int targetIndex = Math.max(0, currentIndex - Math.max(1, steps));
        while (targetIndex > 0 && mineTiles.contains(minePathTiles.get(targetIndex))) {
            targetIndex--;
        }
        BlockKey target = minePathTiles.get(targetIndex);
        // The player is placed at the block centre, one above the floor, and keeps their facing.
        Location destination = ensureBreathableLocation(new Location(
                world,
                target.x() + 0.5D,
                floorY + 1.0D,
                target.z() + 0.5D,
                player.getLocation().getYaw(),
                player.getLocation().getPitch()));
        player.teleport(destination);
        return Math.max(0, currentIndex - targetIndex);
    }

    private void teleportToMinefieldStart(Player player) {
        if (player == null || spawnLocation == null) {
            return;
        }
        clearHostilesInArena();
        enforceMinefieldNoSprint(player);
        player.teleport(spawnLocation);
    }

    private void enforceMinefieldNoSprint(Player player) {
        if (player == null) {
            return;
        }
        player.setSprinting(false);
        // A hunger level of 6 or below is where vanilla stops sprinting. Both values are only ever
        // lowered here, never raised.
        if (player.getFoodLevel() > 6) {
            player.setFoodLevel(6);
        }
        if (player.getSaturation() > 0.0F) {
            player.setSaturation(0.0F);
        }
    }

    private void restoreMinefieldMovementState(Player player) {
        if (player == null) {
            return;
        }
        player.setSprinting(false);
        // 20 is the vanilla maximum for both food and saturation.
        player.setFoodLevel(20);
        player.setSaturation(20.0F);
    }

    /**
     * Grants stack. A negative stored value counts as 0, and at least one second is added, so 3
     * left plus a grant of 0 gives 4.
     */
    private int grantMinefieldImmunity(int seconds) {
        minefieldImmunitySeconds = Math.max(0, minefieldImmunitySeconds) + Math.max(1, seconds);
        return minefieldImmunitySeconds;
    }

    private int minefieldRowsLeft(Location location) {
        if (location == null || mineGoal == null) {
            return 0;
        }
        // Rows are counted toward smaller Z. Being level with or past the goal gives 0.
        return Math.max(0, location.getBlockZ() - mineGoal.getBlockZ());
    }

    /**
     * Drops timed-revert bookkeeping for the marker layer and removes any carpet there, across the
     * whole play square including its edge.
     */
    private void clearMinefieldMarkers() {
        if (world == null) {
            return;
        }
        for (int x = centerX - playHalf(); x <= centerX + playHalf(); x++) {
            for (int z = centerZ - playHalf(); z <= centerZ + playHalf(); z++) {
                BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
                timedReverts.remove(key);
                timedRevertMaterials.remove(key);
                Material type = world.getBlockAt(x, floorY + 1, z).getType();
                if (type.name().endsWith("_CARPET")) {
                    setTrackedType(x, floorY + 1, z, Material.AIR);
                }
            }
        }
    }

    private int minefieldInnerDiameter() {
        // Excludes the outer ring. For example, playHalf 12 gives 23.
        return playHalf() * 2 - 1;
    }


    private int minefieldTargetMineCount() {
        // 529 is 23 squared, so playHalf 12 gives the base 65 mines. playHalf 16 gives 31 squared,
        // 961, which scales to about 118. The count never drops below 65.
        double scale = (minefieldInnerDiameter() * minefieldInnerDiameter()) / 529.0D;
        return Math.max(65, (int) Math.round(65.0D * scale));
    }

    private boolean isMinefieldMarkerActive(BlockKey key) {
        if (world == null || key == null) {
            return false;
        }
        return world.getBlockAt(key.x(), floorY + 1, key.z()).getType() == Material.LIME_CARPET;
    }

    private boolean isMinefieldGoalTile(BlockKey key) {
        if (key == null || mineGoal == null) {
            return false;
        }
        return key.x() == mineGoal.getBlockX() && key.z() == mineGoal.getBlockZ();
    }

    private int tileChaosTileCount() {
        // Includes the edge ring. For example, playHalf 12 gives 25 x 25 = 625 tiles.
        int diameter = playHalf() * 2 + 1;
        return diameter * diameter;
    }


    private int tileChaosSpinIntervalSeconds() {
        if (remainingSeconds <= 45) {
            return 4;
        }
        if (remainingSeconds <= 105) {
            return 5;
        }
        return 6;
    }

    private int tileChaosCollapseSeconds() {
        // Collapsed tiles stay open longer in the last 45 seconds.
        return remainingSeconds <= 45 ? 3 : 2;
    }

    private int tileChaosBaseHazardCount() {
        if (remainingSeconds <= 45) {
            return 10;
        }
        if (remainingSeconds <= 105) {
            return 8;
        }
        return 6;
    }

    /**
     * While warnings are pending, this reports the time until the earliest one resolves. After
     * that it reports the earliest rebuild, and only when both maps are empty does it report the
     * next spin.
     */
    private int tileChaosSecondsUntilNextSpin() {
        int now = currentSecond();
        if (!tileChaosWarningTiles.isEmpty()) {
            return Math.max(0, tileChaosWarningTiles.values().stream()
                    .mapToInt(TileChaosHazardState::resolveSecond)
                    .min()
                    .orElse(now) - now);
        }
        if (!tileChaosCollapsedTiles.isEmpty()) {
            return Math.max(0, tileChaosCollapsedTiles.values().stream()
                    .mapToInt(TileChaosHazardState::resolveSecond)
                    .min()
                    .orElse(now) - now);
        }
        return Math.max(0, tileChaosNextSpinSecond - now);
    }

    private String tileChaosPhase() {
        if (!tileChaosWarningTiles.isEmpty()) {
            return "warning";
        }
        if (!tileChaosCollapsedTiles.isEmpty()) {
            return "collapsed";
        }
        return "idle";
    }

    private void resolveTileChaosWarnings(int now) {
        if (tileChaosWarningTiles.isEmpty()) {
            return;
        }
        // Due keys are collected into a list first so the map is not changed while its entries are
        // being streamed.
        List<BlockKey> toCollapse = tileChaosWarningTiles.entrySet().stream()
                .filter(entry -> entry.getValue().resolveSecond() <= now)
                .map(Map.Entry::getKey)
                .toList();
        for (BlockKey key : toCollapse) {
            TileChaosHazardState state = tileChaosWarningTiles.remove(key);
            if (state == null) {
                continue;
            }
            // Each pending auto-repair saves one due tile from collapsing and restores it instead.
            // Once the counter reaches zero, the remaining due tiles collapse.
            if (tileChaosPendingAutoRepairs > 0) {
                tileChaosPendingAutoRepairs--;
                setTrackedType(key.x(), key.y(), key.z(), resolveTileChaosRestoreMaterial(key, state, now));
                world.spawnParticle(Particle.BLOCK, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5, 8, 0.18, 0.18, 0.18,
                        Material.WHITE_STAINED_GLASS.createBlockData());
                continue;
            }
            setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
            world.spawnParticle(Particle.BLOCK, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5, 8, 0.18, 0.18, 0.18,
                    Material.RED_STAINED_GLASS.createBlockData());
            // A collapsed tile stays air for at least one second. Its new state keeps the captured
            // materials, and collapseSeconds is set to 0 because it has already been used.
            tileChaosCollapsedTiles.put(key, new TileChaosHazardState(
                    state.activeMaterial(),
                    state.fallbackMaterial(),
                    state.followTemporaryOverride(),
                    now + Math.max(1, state.collapseSeconds()),
                    0));
        }
    }

    private void resolveTileChaosRebuilds(int now) {
        if (tileChaosCollapsedTiles.isEmpty()) {
            return;
        }
        List<BlockKey> toRebuild = tileChaosCollapsedTiles.entrySet().stream()
                .filter(entry -> entry.getValue().resolveSecond() <= now)
                .map(Map.Entry::getKey)
                .toList();
        for (BlockKey key : toRebuild) {
            TileChaosHazardState state = tileChaosCollapsedTiles.remove(key);
            if (state == null) {
                continue;
            }
            setTrackedType(key.x(), key.y(), key.z(), resolveTileChaosRestoreMaterial(key, state, now));
        }
    }

    private void syncTileChaosIntegrity() {
        int intact = 0;
        for (int x = centerX - playHalf(); x <= centerX + playHalf(); x++) {
            for (int z = centerZ - playHalf(); z <= centerZ + playHalf(); z++) {
                if (world.getBlockAt(x, floorY, z).getType() != Material.AIR) {
                    intact++;
                }
            }
        }
        modeTarget = tileChaosTileCount();
        modeProgress = intact;
    }

    /**
     * While the tile's temporary override is still running at now, the override material is put
     * back. Once it has expired, the fallback is used. A null state gives white stained glass.
     */
    private Material resolveTileChaosRestoreMaterial(BlockKey key, TileChaosHazardState state, int now) {
        if (state == null) {
            return Material.WHITE_STAINED_GLASS;
        }
        if (state.followTemporaryOverride()) {
            Integer revertAt = timedReverts.get(key);
            if (revertAt != null && revertAt > now) {
                return state.activeMaterial();
            }
        }
        return state.fallbackMaterial();
    }

    private void clearTileChaosHazardState(BlockKey key) {
        tileChaosWarningTiles.remove(key);
        tileChaosCollapsedTiles.remove(key);
    }

    private boolean isTileChaosIntact(BlockKey key) {
        return key != null && world.getBlockAt(key.x(), key.y(), key.z()).getType() != Material.AIR;
    }

    private boolean isTileChaosFortified(BlockKey key) {
        if (key == null) {
            return false;
        }
        Material type = world.getBlockAt(key.x(), key.y(), key.z()).getType();
        // Fortified means a timed revert is pending and the block is bedrock or obsidian. Either
        // condition alone is not enough.
        return timedReverts.containsKey(key) && (type == Material.BEDROCK || type == Material.OBSIDIAN);
    }

    private BlockKey tileChaosFloorKeyAt(int x, int z) {
        // The standing space above the floor is checked, but the key returned is for the floor
        // block.
        if (!isInsidePlayable(x, floorY + 1, z)) {
            return null;
        }
        return new BlockKey(world.getName(), x, floorY, z);
    }


    // Picks the longest run (up to two tiles) of intact floor in one direction next to the streamer,
    // which is kept free of hazards so there is always a way out.
    private Set<BlockKey> chooseTileChaosEscapeCluster(Player streamer) {
        Set<BlockKey> reserved = new HashSet<>();
        if (streamer == null) {
            return reserved;
        }
        BlockKey current = tileChaosFloorKeyAt(streamer.getLocation().getBlockX(), streamer.getLocation().getBlockZ());
        if (current == null) {
            return reserved;
        }
        int[][] directions = new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        List<int[]> order = new ArrayList<>(Arrays.asList(directions));
        // Shuffling before the strict greater-than test below makes ties between equally long runs
        // fall to a random direction.
        Collections.shuffle(order, random);
        int bestRun = 0;
        List<BlockKey> best = List.of();
        for (int[] direction : order) {
            List<BlockKey> candidate = new ArrayList<>();
            for (int step = 1; step <= 2; step++) {
                BlockKey next = tileChaosFloorKeyAt(current.x() + direction[0] * step, current.z() + direction[1] * step);
                if (next == null || !isTileChaosIntact(next)) {
                    break;
                }
                candidate.add(next);
            }
            if (candidate.size() <= bestRun) {
                continue;
            }
            bestRun = candidate.size();
            best = candidate;
        }
        reserved.addAll(best);
        return reserved;
    }

    private List<BlockKey> selectTileChaosSpinTargets(Player streamer, int desiredCount) {
        Set<BlockKey> selected = new LinkedHashSet<>();
        Set<BlockKey> reserved = chooseTileChaosEscapeCluster(streamer);
        BlockKey current = streamer == null ? null : tileChaosFloorKeyAt(streamer.getLocation().getBlockX(), streamer.getLocation().getBlockZ());
        // The tile under the streamer is only targeted when an escape run was found,
        // currentSecond() is at least 8, and the tile is intact and not fortified. It is added
        // without checking desiredCount.
        if (current != null && !reserved.isEmpty() && currentSecond() >= 8 && isTileChaosIntact(current) && !isTileChaosFortified(current)) {
            selected.add(current);
        }
        List<BlockKey> nearby = new ArrayList<>();
        List<BlockKey> all = new ArrayList<>();
        for (int x = centerX - playHalf(); x <= centerX + playHalf(); x++) {
            for (int z = centerZ - playHalf(); z <= centerZ + playHalf(); z++) {
                BlockKey key = new BlockKey(world.getName(), x, floorY, z);
                if (!isTileChaosIntact(key) || isTileChaosFortified(key) || reserved.contains(key) || selected.contains(key)) {
                    continue;
                }
                all.add(key);
                // Chebyshev distance of at most 2 is a 5x5 square around the streamer. These tiles
                // are offered first so hazards land close to the streamer.
                if (streamer != null && Math.max(
                        Math.abs(x - streamer.getLocation().getBlockX()),
                        Math.abs(z - streamer.getLocation().getBlockZ())) <= 2) {
                    nearby.add(key);
                }
            }
        }
        Collections.shuffle(nearby, random);
        for (BlockKey key : nearby) {
            if (selected.size() >= desiredCount) {
                break;
            }
            selected.add(key);
        }
        // The full list also contains the nearby tiles. The linked set ignores repeats, so tiles
        // already picked are not counted twice. The result can be shorter than desiredCount.
        Collections.shuffle(all, random);
        for (BlockKey key : all) {
            if (selected.size() >= desiredCount) {
                break;
            }
            selected.add(key);
        }
        return new ArrayList<>(selected);
    }

    /**
     * Tiles that are air, fortified or already collapsed are skipped. A tile that is already
     * warned keeps the materials it first captured. Its resolve second and collapse length can
     * only be pushed later or longer, never shortened.
     */
    private void queueTileChaosWarnings(Collection<BlockKey> keys, int warningSeconds, int collapseSeconds) {
        int now = currentSecond();
        for (BlockKey key : keys) {
            if (key == null || !isTileChaosIntact(key) || isTileChaosFortified(key) || tileChaosCollapsedTiles.containsKey(key)) {
                continue;
            }
            TileChaosHazardState existing = tileChaosWarningTiles.get(key);
            if (existing != null) {
                tileChaosWarningTiles.put(key, new TileChaosHazardState(
                        existing.activeMaterial(),
                        existing.fallbackMaterial(),
                        existing.followTemporaryOverride(),
                        Math.max(existing.resolveSecond(), now + Math.max(1, warningSeconds)),
                        Math.max(existing.collapseSeconds(), collapseSeconds)));
                continue;
            }
            // The block type is read here, before it is turned to red glass below, so the tile can
            // be restored to what it was rather than to the warning glass.
            Material activeMaterial = world.getBlockAt(key.x(), key.y(), key.z()).getType();
            boolean followTemporaryOverride = timedReverts.containsKey(key);
            // If a timed revert is pending, the tile later falls back to the material that revert
            // would restore, or white stained glass if none is recorded. Otherwise it falls back
            // to its current type.
            Material fallbackMaterial = followTemporaryOverride
                    ? timedRevertMaterials.getOrDefault(key, Material.WHITE_STAINED_GLASS)
                    : activeMaterial;
            tileChaosWarningTiles.put(key, new TileChaosHazardState(
                    activeMaterial,
                    fallbackMaterial,
                    followTemporaryOverride,
                    now + Math.max(1, warningSeconds),
                    Math.max(1, collapseSeconds)));
            setTrackedType(key.x(), key.y(), key.z(), Material.RED_STAINED_GLASS);
        }
    }

    private void triggerTileChaosSpin(Player streamer) {
        // Extra hazards are only cleared when at least one target was queued. If none was queued,
        // they carry over to the next spin, while the next spin is still scheduled.
        int hazards = tileChaosBaseHazardCount() + Math.max(0, tileChaosPendingExtraHazards);
        List<BlockKey> targets = selectTileChaosSpinTargets(streamer, hazards);
        if (!targets.isEmpty()) {
            queueTileChaosWarnings(targets, 2, tileChaosCollapseSeconds());
            tileChaosPendingExtraHazards = 0;
        }
        tileChaosNextSpinSecond = currentSecond() + tileChaosSpinIntervalSeconds();
    }

    private void repairTileChaosToFull(Material material) {
        for (int x = centerX - playHalf(); x <= centerX + playHalf(); x++) {
            for (int z = centerZ - playHalf(); z <= centerZ + playHalf(); z++) {
                setTrackedType(x, floorY, z, material);
            }
        }
    }

    /**
     * Every warned or collapsed tile is restored before the maps are cleared, and the pending
     * counters are dropped.
     */
    private void resetTileChaosSpinState() {
        int now = currentSecond();
        for (Map.Entry<BlockKey, TileChaosHazardState> entry : tileChaosWarningTiles.entrySet()) {
            BlockKey key = entry.getKey();
            setTrackedType(key.x(), key.y(), key.z(), resolveTileChaosRestoreMaterial(key, entry.getValue(), now));
        }
        for (Map.Entry<BlockKey, TileChaosHazardState> entry : tileChaosCollapsedTiles.entrySet()) {
            BlockKey key = entry.getKey();
            setTrackedType(key.x(), key.y(), key.z(), resolveTileChaosRestoreMaterial(key, entry.getValue(), now));
        }
        tileChaosWarningTiles.clear();
        tileChaosCollapsedTiles.clear();
        tileChaosPendingExtraHazards = 0;
        tileChaosPendingAutoRepairs = 0;
        tileChaosNextSpinSecond = now + tileChaosSpinIntervalSeconds();
    }

    /**
     * Candidates are air tiles plus any tile in a warning or collapse phase, nearest first when a
     * streamer is given. The hazard state and override are cleared before setting the block, so
     * the repaired tile is not later collapsed or reverted. An amount of 0 or less repairs
     * nothing.
     */
    private int repairTileChaosTilesNearPlayer(Player streamer, int amount, Material material) {
        List<BlockKey> candidates = new ArrayList<>();
        for (int x = centerX - playHalf(); x <= centerX + playHalf(); x++) {
            for (int z = centerZ - playHalf(); z <= centerZ + playHalf(); z++) {
                BlockKey key = new BlockKey(world.getName(), x, floorY, z);
                if (world.getBlockAt(x, floorY, z).getType() == Material.AIR
                        || tileChaosWarningTiles.containsKey(key)
                        || tileChaosCollapsedTiles.containsKey(key)) {
                    candidates.add(key);
                }
            }
        }
        if (streamer != null) {
            candidates.sort(Comparator.comparingDouble(key -> distanceSq(key, streamer.getLocation())));
        } else {
            Collections.shuffle(candidates, random);
        }
        int repaired = 0;
        for (BlockKey key : candidates) {
            if (repaired >= amount) {
                break;
            }
            clearTileChaosHazardState(key);
            clearTemporaryBlockOverride(key.x(), key.y(), key.z());
            setTrackedType(key.x(), key.y(), key.z(), material);
            repaired++;
        }
        return repaired;
    }

    private int queueTileChaosCollapsePatch(Player streamer, int radius, int warningSeconds, int collapseSeconds) {
        if (streamer == null) {
            return 0;
        }
        List<BlockKey> warned = new ArrayList<>();
        int px = streamer.getLocation().getBlockX();
        int pz = streamer.getLocation().getBlockZ();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockKey key = tileChaosFloorKeyAt(px + dx, pz + dz);
                if (key == null || !isTileChaosIntact(key) || isTileChaosFortified(key)) {
                    continue;
                }
                warned.add(key);
            }
        }
        queueTileChaosWarnings(warned, warningSeconds, collapseSeconds);
        // The count includes tiles that were already warned; for those, only their timers were
        // extended.
        return warned.size();
    }

}
