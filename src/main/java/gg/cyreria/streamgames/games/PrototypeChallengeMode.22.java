package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public class PrototypeChallengeMode extends GameMode implements Listener {
    private final StreamGamesPlugin plugin;
    private final ModeType modeType;
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;


    private void evacuatePlayersFromArena() {
        if (world == null) {
            return;
        }
        // The exit point is resolved once and shared by every player moved.
        Location safe = resolveSafeArenaExitLocation();
        for (Player player : world.getPlayers()) {
            Location location = player.getLocation();
            if (!isInsideArena(location.getBlockX(), location.getBlockY(), location.getBlockZ())) {
                continue;
            }
            player.teleport(safe);
            // The fall distance is cleared so the teleport does not end in fall damage.
            player.setFallDistance(0F);
        }
    }

    private Location resolveSafeArenaExitLocation() {
        if (world == null) {
            return null;
        }
        Location safe = ensureBreathableLocation(world.getSpawnLocation().clone());
        if (!isInsideArena(safe.getBlockX(), safe.getBlockY(), safe.getBlockZ())) {
            return safe;
        }
        // World spawn lies inside the arena: place the player just south of it instead.
        return ensureBreathableLocation(new Location(
                world,
                centerX + 0.5D,
                floorY + 2D,
                centerZ + arenaHalf() + 5.5D,
                180F,
                0F
        ));
    }

    private void restoreTerrain() {
        for (Map.Entry<BlockKey, BlockData> entry : originalBlocks.entrySet()) {
            BlockKey key = entry.getKey();
            World blockWorld = Bukkit.getWorld(key.worldName());
            if (blockWorld == null) {
                continue;
            }
            // Physics is off so restored blocks do not trigger neighbour updates or fluid flow
            // while the arena is rebuilt.
            blockWorld.getBlockAt(key.x(), key.y(), key.z()).setBlockData(entry.getValue(), false);
        }
        // Entries whose world is not loaded are skipped above, and they are still dropped here.
        originalBlocks.clear();
    }

    private void setTrackedType(int x, int y, int z, Material type) {
        if (world == null) {
            return;
        }
        Block block = world.getBlockAt(x, y, z);
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        // Only the first snapshot of a position is kept, so repeated edits still restore the block
        // as it was before the game. The snapshot is recorded even when the type already matches.
        originalBlocks.computeIfAbsent(key, ignored -> block.getBlockData().clone());
        if (block.getType() != type) {
            block.setType(type, false);
        }
    }

    private boolean isContainedArenaFluid(Material type) {
        return type == Material.LAVA || type == Material.WATER || type == Material.BUBBLE_COLUMN;
    }

    private ArenaAnchor resolveAnchor() {
        // The world is taken from setup.arena.world, then setup.spawn.world, then the first loaded
        // world. If no world is loaded, the result is null.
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

        int resolvedCenterX = plugin.getConfig().getInt("setup.arena.center.x",
                plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
        int resolvedCenterZ = plugin.getConfig().getInt("setup.arena.center.z",
                plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
        // The floor sits one block below the spawn Y. Example: spawn.y 65 gives floorY 64, and
        // with no config the floor is one below the world spawn.
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y",
                plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);

        String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
        World configuredSpawnWorld = spawnWorldName.isBlank() ? null : Bukkit.getWorld(spawnWorldName);
        Location spawn = null;
        // An explicit spawn is used only when the spawn world equals the anchor world and
        // setup.spawn.x exists. A missing y or z reads as 0.
        if (configuredSpawnWorld != null
                && configuredSpawnWorld.equals(anchorWorld)
                && plugin.getConfig().contains("setup.spawn.x")) {
            spawn = new Location(
                    anchorWorld,
                    plugin.getConfig().getDouble("setup.spawn.x"),
                    plugin.getConfig().getDouble("setup.spawn.y"),
                    plugin.getConfig().getDouble("setup.spawn.z"),
                    (float) plugin.getConfig().getDouble("setup.spawn.yaw", 180.0D),
                    (float) plugin.getConfig().getDouble("setup.spawn.pitch", 0.0D)
            );
        }
        return new ArenaAnchor(anchorWorld, resolvedCenterX, resolvedCenterZ, resolvedFloorY, spawn);
    }

    private Location resolveDefaultSpawnLocation() {
        Location location = switch (modeType) {
            case PLATFORM_PARADOX -> {
                int spawnX = centerX;
                int spawnZ = centerZ;
                // Move onto a tile whose x + z is even.
                if (((spawnX + spawnZ) & 1) != 0) {
                    // Example: a centre of (3, 4) sums to 7, so X becomes 4 and the sum becomes 8.
                    spawnX++;
                }
                yield new Location(world, spawnX + 0.5D, floorY + 1D, spawnZ + 0.5D, 0F, 0F);
            }
            // Z = centerZ - 0.5 falls in block centerZ - 1. After snapping, this becomes the
            // centre of the block north of the arena centre.
            case REACTOR_RUSH, PORTAL_SHUFFLE -> new Location(world, centerX + 0.5D, floorY + 1D, centerZ - 0.5D, 0F, 0F);
            default -> new Location(world, centerX + 0.5D, floorY + 1D, centerZ + 0.5D, 0F, 0F);
        };
        return ensureBreathableLocation(location);
    }

    private Location resolvePlatformParadoxSpawn(Location candidate) {
        float yaw = candidate == null ? 0F : candidate.getYaw();
        float pitch = candidate == null ? 0F : candidate.getPitch();
        double referenceX = candidate == null ? centerX + 0.5D : candidate.getX();
        double referenceZ = candidate == null ? centerZ + 0.5D : candidate.getZ();

        int minX = centerX - playHalf();
        int maxX = centerX + playHalf();
        int minZ = centerZ - playHalf();
        int maxZ = centerZ + playHalf();

        BlockKey best = null;
        double bestDistance = Double.MAX_VALUE;
        // This scans every tile of the square playable area, (2 * playHalf + 1)^2 tiles. The
        // comparison is strict, so on a tie the tile with the lowest X, then the lowest Z, wins.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!isInitialPlatformParadoxTile(x, z)) {
                    continue;
                }
                double dx = (x + 0.5D) - referenceX;
                double dz = (z + 0.5D) - referenceZ;
                double distance = dx * dx + dz * dz;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new BlockKey(world.getName(), x, floorY + 1, z);
                }
            }
        }

        if (best == null) {
            return ensureBreathableLocation(new Location(world, centerX + 0.5D, floorY + 1D, centerZ + 0.5D, yaw, pitch));
        }

        // The platform is ensured at the chosen tile before the player is placed on it.
        ensurePlatformAt(best.x(), best.y(), best.z());
        return ensureBreathableLocation(new Location(world, best.x() + 0.5D, floorY + 1D, best.z() + 0.5D, yaw, pitch));
    }

    private Location resolveTileChaosSpawn(Location candidate) {
        float yaw = candidate == null ? 0F : candidate.getYaw();
        float pitch = candidate == null ? 0F : candidate.getPitch();
        double x = centerX + 0.5D;
        double z = centerZ + 0.5D;
        // The candidate's X/Z is kept only when it lies inside the playable area. Y is always
        // forced to the floor.
        if (candidate != null && isInsidePlayable(candidate.getBlockX(), floorY + 1, candidate.getBlockZ())) {
            x = candidate.getX();
            z = candidate.getZ();
        }
        return ensureBreathableLocation(new Location(world, x, floorY + 1D, z, yaw, pitch));
    }

    private Location resolveTimeTwisterSpawn(Location candidate) {
        double centerBlockX = centerX + 0.5D;
        double centerBlockZ = centerZ + 0.5D;
        double angle = Math.PI / 2D;
        float pitch = candidate == null ? 0F : candidate.getPitch();
        if (candidate != null) {
            double dx = candidate.getX() - centerBlockX;
            double dz = candidate.getZ() - centerBlockZ;
            // A candidate within half a block of the centre (squared distance at most 0.25) gives
            // no usable direction. It keeps the default angle of pi/2, which points towards +Z.
            if ((dx * dx) + (dz * dz) > 0.25D) {
                angle = normalizeTimeTwisterAngle(Math.atan2(dz, dx));
            }
        }
        // This always evaluates to 4.25 blocks from the centre. ensureBreathableLocation later
        // snaps to a block centre, so the real distance differs slightly. For example, cz + 0.5 +
        // 4.25 becomes cz + 4.5.
        double spawnRadius = Math.max(2D, 4.25D);
        double x = centerBlockX + Math.cos(angle) * spawnRadius;
        double z = centerBlockZ + Math.sin(angle) * spawnRadius;
        // Face the arena center.
        double dx = centerBlockX - x;
        double dz = centerBlockZ - z;
        // In Bukkit, yaw 0 faces +Z. A spawn due south of the centre gives atan2(0, -4.25), which
        // is 180 degrees, so the player faces north. The yaw is taken from the point before
        // snapping.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        return ensureBreathableLocation(new Location(world, x, floorY + 1D, z, yaw, pitch));
    }

    /**
     * Snaps X/Z to the block centre, then raises Y until the feet and head blocks are both air.
     * Inside the arena footprint the search starts no lower than floorY + 1. Outside it, the
     * search starts above the highest block in that column.
     */
    private Location ensureBreathableLocation(Location candidate) {
        if (candidate == null || candidate.getWorld() == null) {
            return candidate;
        }
        World candidateWorld = candidate.getWorld();
        int blockX = candidate.getBlockX();
        int blockZ = candidate.getBlockZ();
        Location safe = candidate.clone();
        safe.setX(blockX + 0.5D);
        safe.setZ(blockZ + 0.5D);
        boolean insideArenaFootprint = world != null
                && candidateWorld.equals(world)
                && isInsideArenaFootprint(blockX, blockZ);
        if (insideArenaFootprint) {
            safe.setY(Math.max(candidate.getY(), floorY + 1D));
        } else {
            int highestY = candidateWorld.getHighestBlockYAt(blockX, blockZ);
            safe.setY(Math.max(candidate.getY(), highestY + 1D));
        }
        // Climb until both feet and head blocks are air.
        int maxY = candidateWorld.getMaxHeight() - 2;
        while (safe.getBlockY() < maxY) {
            Block feet = candidateWorld.getBlockAt(safe);
            Block head = candidateWorld.getBlockAt(blockX, safe.getBlockY() + 1, blockZ);
            if (feet.getType().isAir() && head.getType().isAir()) {
                return safe;
            }
            safe.setY(safe.getY() + 1D);
        }
        // Inside the footprint the first climb starts at floor level and may have run into the
        // cap. This second pass starts again above the highest block in the column. If neither
        // pass finds air below maxY, the location is returned at the cap anyway.
        if (insideArenaFootprint) {
            int highestY = candidateWorld.getHighestBlockYAt(blockX, blockZ);
            safe.setY(Math.max(candidate.getY(), highestY + 1D));
            while (safe.getBlockY() < maxY) {
                Block feet = candidateWorld.getBlockAt(safe);
                Block head = candidateWorld.getBlockAt(blockX, safe.getBlockY() + 1, blockZ);
                if (feet.getType().isAir() && head.getType().isAir()) {
                    return safe;
                }
                safe.setY(safe.getY() + 1D);
            }
            return safe;
        }
        return safe;
    }

    /**
     * The bounds are inclusive, giving a side of 2 * arenaHalf + 1 blocks. Y is not checked.
     */
    private boolean isInsideArenaFootprint(int x, int z) {
        return x >= centerX - arenaHalf()
                && x <= centerX + arenaHalf()
                && z >= centerZ - arenaHalf()
                && z <= centerZ + arenaHalf();
    }

    private String formatDuration(long totalSeconds) {
        // Negative input shows as 00:00. Minutes are not wrapped into hours, so 3725 seconds
        // formats as "62:05".
        long safe = Math.max(0L, totalSeconds);
        long minutes = safe / 60L;
        long seconds = safe % 60L;
        return String.format("%02d:%02d", minutes, seconds);
    }

    private record BlockKey(String worldName, int x, int y, int z) {
    }

    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {
    }

    private enum ModeType {
        TILE_CHAOS("tilechaos", "Tile Chaos", "TileChaos", 180, 100),
        LAVA_RISE("lavarise", "Lava Rise", "LavaRise", 180, 100),
        PLATFORM_PARADOX("platformparadox", "Platform Paradox", "PlatformParadox", 180, 100),
        DYNAMIC_MAZE("dynamicmaze", "Dynamic Maze", "DynamicMaze", 180, 1),
        MINEFIELD_MERCY("minefieldmercy", "Minefield Mercy", "Minefield", 240, 1),
        ZOMBIE_ONSLAUGHT("zombieonslaught", "Zombie Onslaught", "ZombieOnslaught", 180, 100, "potionroulette"),
        FORGE_RACE("forgerace", "Forge Race", "ForgeRace", 300, 8),
        REACTOR_RUSH("reactorrush", "Reactor Rush", "ReactorRush", 180, 20),
        PORTAL_SHUFFLE("portalshuffle", "Portal Shuffle", "PortalShuffle", 180, 12),
        HOT_POTATO("hotpotato", "Hot Potato", "HotPotato", 180, 8),
        TIME_TWISTER("timetwister", "Time Twister", "TimeTwister", 180, 100),
        GRAVITY_FLIP("gravityflip", "Gravity Flip", "GravityFlip", 240, 100),
        BOUNCY_ARENA("bouncyarena", "Bouncy Arena", "BouncyArena", 300, 80),
        TNT_SPLEEF("tntspleef", "TNT Spleef", "TNTSpleef", 180, 100);

        private final String id;
        private final String displayName;
        private final String chatPrefix;
        private final int defaultRoundSeconds;
        private final int defaultTarget;
        private final String legacyId;

        ModeType(String id, String displayName, String chatPrefix, int defaultRoundSeconds, int defaultTarget) {
            this(id, displayName, chatPrefix, defaultRoundSeconds, defaultTarget, "");
        }

        ModeType(String id, String displayName, String chatPrefix, int defaultRoundSeconds, int defaultTarget, String legacyId) {
            this.id = id;
            this.displayName = displayName;
            this.chatPrefix = chatPrefix;
            this.defaultRoundSeconds = defaultRoundSeconds;
            this.defaultTarget = defaultTarget;
            this.legacyId = legacyId == null ? "" : legacyId;
        }

        private String legacyConfigId() {
            // Modes without a legacy id use their normal id.
            return legacyId.isBlank() ? id : legacyId;
        }

        private boolean supportsTimerlessRound() {
            return switch (this) {
                case DYNAMIC_MAZE, MINEFIELD_MERCY, FORGE_RACE, REACTOR_RUSH,
                     PORTAL_SHUFFLE, HOT_POTATO, GRAVITY_FLIP, BOUNCY_ARENA -> true;
                default -> false;
            };
        }

        private static ModeType fromId(String rawId) {
            // Lower-casing with Locale.ROOT makes the match case-insensitive whatever the default
            // locale is. Both the id and the legacy id are accepted, and an unknown value throws.
            String normalized = rawId == null ? "" : rawId.toLowerCase(Locale.ROOT);
            for (ModeType value : values()) {
                if (value.id.equals(normalized) || value.legacyId.equals(normalized)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unsupported prototype mode id: " + rawId);
        }
    }

    private record ForgeIngredient(ItemStack item) {
    }

    private record TileChaosHazardState(
            Material activeMaterial,
            Material fallbackMaterial,
            boolean followTemporaryOverride,
            int resolveSecond,
            int collapseSeconds
    ) {
    }

    private record ForgeRecipe(String label, ItemStack result, List<ForgeIngredient> ingredients) {
    }

    private static final class ForgeRecipeSlot {
        private ForgeRecipe recipe;
        private boolean completed;

        private ForgeRecipeSlot(ForgeRecipe recipe) {
            this.recipe = recipe;
        }

        private ForgeRecipe recipe() {
            return recipe;
        }

        private void setRecipe(ForgeRecipe recipe) {
            this.recipe = recipe;
            // A new recipe always starts uncompleted.
            this.completed = false;
        }

        private boolean completed() {
            return completed;
        }

        private void setCompleted(boolean completed) {
            this.completed = completed;
        }
    }

    private record PortalShuffleFrame(BlockKey entry, boolean xWide, int outwardX, int outwardZ) {
        private double centerX() {
            return entry.x() + (xWide ? 1.0D : 0.5D);
        }

        private double centerZ() {
            return entry.z() + (xWide ? 0.5D : 1.0D);
        }

        /**
         * An X-wide frame is 2 blocks along X, 1 along Z and 3 high; otherwise X and Z swap.
         * Expanding by 0.05 lets a player touching the frame plane count as inside.
         */
        private BoundingBox triggerBox() {
            if (xWide) {
                return new BoundingBox(entry.x(), entry.y(), entry.z(), entry.x() + 2, entry.y() + 3, entry.z() + 1)
                        .expand(0.05D);
            }
            return new BoundingBox(entry.x(), entry.y(), entry.z(), entry.x() + 1, entry.y() + 3, entry.z() + 2)
                    .expand(0.05D);
        }

        private Location centerLocation(World world, double y) {
            return new Location(world, centerX(), y, centerZ(), 0F, 0F);
        }

        /**
         * The marker sits on the second column of the two-block opening, which matches the offset
         * of 1.0 in centerX and centerZ.
         */
        private int markerBlockX() {
            return xWide ? entry.x() + 1 : entry.x();
        }

        private int markerBlockZ() {
            return xWide ? entry.z() : entry.z() + 1;
        }
    }

    private enum PortalShuffleSector {
        NORTH,
        EAST,
        SOUTH,
        WEST;

        private static PortalShuffleSector fromFrame(PortalShuffleFrame frame) {
            // outwardZ is checked first. A frame with both outward values at zero counts as WEST.
            if (frame.outwardZ() < 0) {
                return NORTH;
            }
            if (frame.outwardZ() > 0) {
                return SOUTH;
            }
            return frame.outwardX() > 0 ? EAST : WEST;
        }

        private boolean contains(PortalShuffleFrame frame) {
            return frame != null && this == fromFrame(frame);
        }
    }

    private static final class ClockHand {
        private double angle;
        private double previousAngle;
        private final boolean temporary;
        private int freezeSeconds;
        private int despawnSecond;
        private boolean overdriveManaged;

        private ClockHand(double angle, boolean temporary, int despawnSecond) {
            this(angle, temporary, despawnSecond, false);
        }

        private ClockHand(double angle, boolean temporary, int despawnSecond, boolean overdriveManaged) {
            this.angle = angle;
            // Both angles start equal, so the first movement step begins from the spawn angle.
            this.previousAngle = angle;
            this.temporary = temporary;
            this.despawnSecond = despawnSecond;
            this.overdriveManaged = overdriveManaged;
            this.freezeSeconds = 0;
        }
    }

    private enum TntSpleefTileState {
        SOLID,
        REINFORCED,
        CRACKED,
        OBSIDIAN
    }
}
