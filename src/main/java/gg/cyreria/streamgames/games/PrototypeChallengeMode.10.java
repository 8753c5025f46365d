package gg.cyreria.streamgames.games;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class PrototypeChallengeMode extends GameMode implements Listener {
    private static final Material GRAVITY_FLIP_BASE_MATERIAL = Material.SMOOTH_QUARTZ;
    private static final Material GRAVITY_FLIP_PLATFORM_MATERIAL = Material.LIME_CONCRETE;
    private static final Material GRAVITY_FLIP_GOAL_MATERIAL = Material.LIGHT_BLUE_CONCRETE;

    private enum TntSpleefTileState {
        SOLID,
        REINFORCED,
        CRACKED,
        OBSIDIAN
    }

    /**
     * The world name is part of the key, so the same coordinates in different worlds are different
     * keys.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }

    private final Random random = new Random();
    private final ModeType modeType;
    private final List<UUID> spawnedEntities = new ArrayList<>();
    private final Set<BlockKey> platformTiles = new HashSet<>();
    private final Map<BlockKey, TntSpleefTileState> tntSpleefTiles = new HashMap<>();
    private final Map<BlockKey, Integer> tntSpleefChainDepths = new HashMap<>();
    private final List<BlockKey> tntSpleefFloorKeys = new ArrayList<>();
    private final Set<BlockKey> tntSpleefAccentTiles = new HashSet<>();
    private final List<BlockKey> reactorSockets = new ArrayList<>();
    private final Set<BlockKey> reactorDoorBlocks = new HashSet<>();
    private final List<PortalShuffleFrame> portalFrames = new ArrayList<>();
    private final List<BlockKey> portalRuneSlots = new ArrayList<>();
    private final Set<BlockKey> portalDeadFrames = new HashSet<>();
    private final Set<BlockKey> portalPlacedRunes = new HashSet<>();
    private final List<BlockKey> hotPotatoSinkKeys = new ArrayList<>();
    private final Set<BlockKey> hotPotatoCheckpointSinks = new HashSet<>();
    private final Map<BlockKey, Integer> tntSpleefSupportTicks = new HashMap<>();
    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;
    private long elapsedTicks;
    private Location spawnLocation;
    private Location hotPotatoChargeOrigin;
    private int modeProgress;
    private int modeTarget;
    private int bombFuse;
    private int hotPotatoRevealSeconds;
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
    private int tntSpleefNextDecaySecond;
    private int tntSpleefObsidianSeconds;
    private int tntSpleefArmageddonShotsRemaining;
    private double tntSpleefPendingArmageddonRestoreRatio;
    private long gravityResetMessageUntilTick;
    private BlockKey hotPotatoActiveSink;

    private void launchBouncyStreamerSlowMotion(Player streamer, int blocksUp) {
        if (streamer == null) {
            return;
        }
        Vector velocity = streamer.getVelocity();
        int safeBlocks = Math.max(8, blocksUp);
        // Each levitation level is treated as 0.05 blocks per tick. Example: blocksUp 20 gives 60
        // ticks, 0.333 per tick, round(6.67 - 1) = amplifier 6. Requests below 8 blocks are raised
        // to 8, and the duration stays within 60 to 110 ticks.
        int durationTicks = Math.max(60, Math.min(110, safeBlocks * 3));
        double risePerTick = safeBlocks / (double) durationTicks;
        int levitationAmplifier = (int) Math.round((risePerTick / 0.05) - 1.0);
        levitationAmplifier = Math.max(1, Math.min(7, levitationAmplifier));
        // Horizontal speed is cut to 35%, and upward speed is at least 0.45 so the rise starts at
        // once.
        streamer.setVelocity(new Vector(velocity.getX() * 0.35, Math.max(0.45, velocity.getY()), velocity.getZ() * 0.35));
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, durationTicks, levitationAmplifier, false, true, true));
        // Slow falling lasts 120 ticks longer than the levitation, so the drop after the lift ends
        // is cushioned.
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, durationTicks + 120, 0, false, true, true));
        streamer.setFallDistance(0f);
    }

    private int applyBouncySetback(Player streamer, int blocksDown) {
        if (streamer == null) {
            return 0;
        }
        Location current = streamer.getLocation();
        // The setback is always at least 6 blocks but never below floorY + 1. Example: at floorY +
        // 10 with blocksDown 3, the target is floorY + 4.
        int targetY = Math.max(floorY + 1, current.getBlockY() - Math.max(6, blocksDown));
        Location anchor = new Location(world, current.getX(), targetY, current.getZ(), current.getYaw(), current.getPitch());
        // The landing is chosen from a slime at or below the target first, then the nearest slime
        // anywhere, then the honey spawn pad.
        BlockKey landing = findNearestBouncySlimeAtOrBelow(anchor, targetY);
        if (landing == null) {
            landing = findNearestBouncySlime(anchor);
        }
        Location destination;
        if (landing != null) {
            destination = new Location(world, landing.x() + 0.5, landing.y() + 1.0, landing.z() + 0.5, current.getYaw(), current.getPitch());
        } else {
            destination = bouncySpawnLocation(current.getYaw(), current.getPitch());
        }
        // This is measured before the teleport and clamped at 0, because a fallback landing can be
        // higher than the player.
        int dropped = Math.max(0, current.getBlockY() - destination.getBlockY());
        streamer.teleport(destination);
        streamer.setVelocity(new Vector(0, 0, 0));
        streamer.setFallDistance(0f);
        return dropped;
    }

    private boolean isTouchingBouncyGoalBeacon(Player streamer) {
        if (modeType != ModeType.BOUNCY_ARENA || streamer == null || world == null || !streamer.getWorld().equals(world)) {
            return false;
        }
        int beaconY = floorY + modeTarget + 1;
        Block beacon = world.getBlockAt(centerX, beaconY, centerZ);
        if (beacon.getType() != Material.BEACON) {
            return false;
        }
        BoundingBox playerBox = streamer.getBoundingBox();
        // The 0.03 growth makes a player resting on or flush against the beacon count, since faces
        // that only touch do not overlap.
        BoundingBox beaconBox = new BoundingBox(centerX, beaconY, centerZ, centerX + 1, beaconY + 1, centerZ + 1).expand(0.03);
        return playerBox.overlaps(beaconBox);
    }

    private boolean isTouchingGravityGoalBeacon(Player streamer) {
        if (modeType != ModeType.GRAVITY_FLIP || streamer == null || world == null || !streamer.getWorld().equals(world)) {
            return false;
        }
        int beaconY = floorY + modeTarget + 1;
        Block beacon = world.getBlockAt(centerX, beaconY, centerZ);
        if (beacon.getType() != Material.BEACON) {
            return false;
        }
        BoundingBox playerBox = streamer.getBoundingBox();
        BoundingBox beaconBox = new BoundingBox(centerX, beaconY, centerZ, centerX + 1, beaconY + 1, centerZ + 1).expand(0.03);
        return playerBox.overlaps(beaconBox);
    }

    private boolean isTouchingGravityGoalWinZone(Player streamer) {
        if (modeType != ModeType.GRAVITY_FLIP || streamer == null || world == null || !streamer.getWorld().equals(world)) {
            return false;
        }
        if (isTouchingGravityGoalBeacon(streamer)) {
            return true;
        }
        int goalY = floorY + modeTarget;
        BoundingBox playerBox = streamer.getBoundingBox();
        // This covers the 3x3 columns around the centre, from the goal level to two blocks above
        // it, grown by 0.05.
        BoundingBox islandBox = new BoundingBox(centerX - 1, goalY, centerZ - 1, centerX + 2, goalY + 2, centerZ + 2).expand(0.05);
        return playerBox.overlaps(islandBox);
    }

    private int bouncyUpperY() {
        // The ceiling is 44 blocks above the goal height. Example: modeTarget 30 gives floorY +
        // 74.
        return floorY + Math.max(6, modeTarget + 4 + 40);
    }

    private int gravityUpperY() {
        return floorY + Math.max(6, modeTarget + 20);
    }

    private void maybeSendGravityFlipResetMessage(Player player) {
        if (modeType != ModeType.GRAVITY_FLIP || player == null) {
            return;
        }
        if (elapsedTicks < gravityResetMessageUntilTick) {
            return;
        }
        // Repeat reset messages are suppressed for 60 ticks after one is sent.
        gravityResetMessageUntilTick = elapsedTicks + 60L;
        player.sendMessage(ChatColor.YELLOW + "Gravity Flip reset: you left the tower bounds, so you were sent back to the bottom.");
    }

    private boolean isStandingOnSlime(Player streamer) {
        if (streamer == null || world == null) {
            return false;
        }
        Location location = streamer.getLocation();
        // The check looks half a block below the feet at the centre and four corners ±0.32 out, so
        // standing on a slime edge still counts.
        double footY = location.getY() - 0.5;
        double x = location.getX();
        double z = location.getZ();
        return isSlimeFootBlock(x, footY, z)
                || isSlimeFootBlock(x + 0.32, footY, z + 0.32)
                || isSlimeFootBlock(x + 0.32, footY, z - 0.32)
                || isSlimeFootBlock(x - 0.32, footY, z + 0.32)
                || isSlimeFootBlock(x - 0.32, footY, z - 0.32);
    }

    private boolean isSlimeFootBlock(double x, double y, double z) {
        // Math.floor is used rather than a cast so negative coordinates map to the right block.
        // Example: -0.2 gives -1, where a cast would give 0.
        int blockX = (int) Math.floor(x);
        int blockY = (int) Math.floor(y);
        int blockZ = (int) Math.floor(z);
        return world.getBlockAt(blockX, blockY, blockZ).getType() == Material.SLIME_BLOCK;
    }

    private long packBouncyColumn(int x, int z) {
        // x goes in the high 32 bits, and z is masked so a negative z cannot sign-extend over x.
        // Example: x=1, z=-1 gives 0x00000001FFFFFFFF.
        return (((long) x) << 32) ^ (((long) z) & 0xFFFFFFFFL);
    }

    private Location bouncySpawnLocation(float yaw, float pitch) {
        // Math.floor(3.5) is 3, so the pad sits 3 blocks east of the centre.
        int spawnBlockX = centerX + (int) Math.floor(3.5);
        int spawnBlockZ = centerZ;

        // Keep the honey pad out from under the first bouncy platform.
        if (isUnderInitialBouncyPlatform(spawnBlockX, spawnBlockZ)) {
            // This moves the pad to 5 blocks east of the centre.
            spawnBlockX = centerX + 6 - 1;
        }

        // The pad and its two blocks of headroom are rewritten on every call, so a setback to
        // spawn also rebuilds them.
        setTrackedType(spawnBlockX, floorY, spawnBlockZ, Material.HONEY_BLOCK);
        setTrackedType(spawnBlockX, floorY + 1, spawnBlockZ, Material.AIR);
        setTrackedType(spawnBlockX, floorY + 2, spawnBlockZ, Material.AIR);

        Location spawn = new Location(
                world,
                spawnBlockX + 0.5,
                floorY + 1.0,
                spawnBlockZ + 0.5,
                yaw,
                pitch
        );
        Location firstPadCenter = new Location(
                world,
                centerX + 0.5,
                floorY + 3.0,
                centerZ + 0.5
        );
        // This turns the spawn to face the first pad. The guard skips a near-zero direction
        // vector.
        Vector direction = firstPadCenter.toVector().subtract(spawn.toVector());
        if (direction.lengthSquared() > 0.0001) {
            spawn.setDirection(direction);
        }
        return spawn;
    }

    private boolean isUnderInitialBouncyPlatform(int x, int z) {
        return isInsideBouncyGoalPlatform(x, z);
    }

    private void equipNearBrokenElytra(Player streamer) {
        ItemStack elytra = new ItemStack(Material.ELYTRA, 1);
        ItemMeta meta = elytra.getItemMeta();
        if (meta instanceof Damageable damageable) {
            int maxDurability = elytra.getType().getMaxDurability();
            // This leaves the elytra one point of durability.
            damageable.setDamage(Math.max(0, maxDurability - 1));
            damageable.setDisplayName(ChatColor.RED + "Frayed Elytra");
            elytra.setItemMeta(damageable);
        } else if (meta != null) {
            meta.setDisplayName(ChatColor.RED + "Frayed Elytra");
            elytra.setItemMeta(meta);
        }
        streamer.getInventory().setChestplate(elytra);
    }

    /**
     * This clears slime in the 13x13 columns from the floor to the bouncy ceiling for the given
     * seconds and returns how many blocks it cleared.
     */
    private int clearAllBouncySlimeBlocks(int seconds) {
        int removed = 0;
        int maxY = bouncyUpperY();
        for (int x = centerX - 6; x <= centerX + 6; x++) {
            for (int y = floorY; y <= maxY; y++) {
                for (int z = centerZ - 6; z <= centerZ + 6; z++) {
                    if (world.getBlockAt(x, y, z).getType() == Material.SLIME_BLOCK) {
                        placeTemporaryBlock(x, y, z, Material.AIR, seconds);
                        removed++;
                    }
                }
            }
        }
        return removed;
    }

    private void buildReactorRushArena() {
        fillPlayableFloor(Material.QUARTZ_BLOCK, floorY);
        setTrackedType(centerX, floorY + 1, centerZ, Material.BEACON);
        reactorSockets.clear();
        // The sockets sit two blocks out from the beacon on each axis, and modeTarget later
        // becomes their count.
        int[][] socketOffsets = new int[][]{{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
        for (int[] offset : socketOffsets) {
            BlockKey key = new BlockKey(world.getName(), centerX + offset[0], floorY + 1, centerZ + offset[1]);
            reactorSockets.add(key);
        }
        reactorDoorBlocks.clear();
        for (int x = centerX - 3; x <= centerX + 3; x++) {
            for (int z = centerZ - 3; z <= centerZ + 3; z++) {
                boolean edge = x == centerX - 3 || x == centerX + 3 || z == centerZ - 3 || z == centerZ + 3;
                if (!edge) {
                    continue;
                }
                // Each wall side has a doorway at its midpoint. Doorway blocks are only recorded
                // here, and updateReactorDoors sets them.
                boolean doorway = (x == centerX && Math.abs(z - centerZ) == 3) || (z == centerZ && Math.abs(x - centerX) == 3);
                if (doorway) {
                    reactorDoorBlocks.add(new BlockKey(world.getName(), x, floorY + 1, z));
                    reactorDoorBlocks.add(new BlockKey(world.getName(), x, floorY + 2, z));
                    reactorDoorBlocks.add(new BlockKey(world.getName(), x, floorY + 3, z));
                } else {
                    setTrackedType(x, floorY + 1, z, Material.QUARTZ_BRICKS);
                    setTrackedType(x, floorY + 2, z, Material.QUARTZ_BRICKS);
                    setTrackedType(x, floorY + 3, z, Material.QUARTZ_BRICKS);
                }
            }
        }
        updateReactorDoors();
        updateReactorSocketVisuals();
        modeTarget = reactorSockets.size();
    }

    private void buildPortalShuffleArena() {
        fillPlayableFloor(Material.END_STONE_BRICKS, floorY);
        portalFrames.clear();
        portalDeadFrames.clear();
        portalRuneSlots.clear();
        portalPlacedRunes.clear();
        buildPortalShuffleOraclePedestal();
        buildPortalShuffleFrames();
        // The real frame is picked only after the frames are built, since it is drawn from the
        // alive ones.
        portalRealFrame = randomPortalShuffleAliveFrame();
        portalCommittedFrame = null;
        portalCommitLockLocation = null;
        portalHoldSeconds = 0;
        portalHintSlot = null;
        portalHintSeconds = 0;
        portalHintFalse = false;
        portalRevealSeconds = 0;
        portalRevealAll = false;
        portalSectorHint = null;
        portalSectorHintSeconds = 0;
        portalSectorHintFalse = false;
        updatePortalShuffleVisuals();
        modeProgress = countAlivePortalShuffleFrames();
        modeTarget = 12;
    }

    private void buildHotPotatoArena() {
        fillPlayableFloor(Material.BLACKSTONE, floorY);
        hotPotatoSinkKeys.clear();
        hotPotatoCheckpointSinks.clear();
        for (int offset = -4; offset <= 4; offset++) {
            setTrackedType(centerX + offset, floorY, centerZ, Material.POLISHED_BASALT);
            setTrackedType(centerX, floorY, centerZ + offset, Material.POLISHED_BASALT);
        }
        // The sinks sit at the four ends of the basalt cross, with a cauldron one above the floor
        // and air above that.
        int[][] sinkOffsets = new int[][]{{0, -4}, {4, 0}, {0, 4}, {-4, 0}};
        for (int[] offset : sinkOffsets) {
            int sinkX = centerX + offset[0];
            int sinkZ = centerZ + offset[1];
            hotPotatoSinkKeys.add(new BlockKey(world.getName(), sinkX, floorY + 1, sinkZ));
            setTrackedType(sinkX, floorY, sinkZ, Material.POLISHED_BASALT);
            setTrackedType(sinkX, floorY + 1, sinkZ, Material.CAULDRON);
            setTrackedType(sinkX, floorY + 2, sinkZ, Material.AIR);
        }
        spawnLocation = ensureBreathableLocation(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5, 0f, 0f));
        modeTarget = 8;
        // The origin and the active sink must both be set before the fuse is computed, because the
        // fuse is derived from both.
        hotPotatoChargeOrigin = spawnLocation.clone();
        hotPotatoRevealSeconds = 4;
        retargetHotPotatoSink(false);
        bombFuse = hotPotatoFuseSeconds(hotPotatoChargeOrigin, hotPotatoActiveSink);
        refreshHotPotatoSinks();
    }

    private void buildGravityFlipArena() {
        fillPlayableFloor(GRAVITY_FLIP_BASE_MATERIAL, floorY);
        platformTiles.clear();
        clearGravityFlipAirspace();
        // The offsets circle the centre and then the centre itself, and the cycle repeats as the
        // tower rises.
        int[][] offsets = new int[][] {{3, 0}, {2, 2}, {0, 3}, {-2, 2}, {-3, 0}, {-2, -2}, {0, -3}, {2, -2}, {0, 0}};
        int y = floorY + 3;
        int index = 0;
        // Platforms go every 3 blocks from floorY + 3 and stop short of the goal. Example:
        // modeTarget 20 gives levels 3, 6, 9, 12 and 15. A modeTarget of 5 or less gives no
        // platforms.
        while (y < floorY + modeTarget - 2) {
            int[] offset = offsets[index % offsets.length];
            buildGravityPlatform(centerX + offset[0], centerZ + offset[1], y, 1, GRAVITY_FLIP_PLATFORM_MATERIAL);
            y += 3;
            index++;
        }
        buildGravityPlatform(centerX, centerZ, floorY + modeTarget, 2, GRAVITY_FLIP_GOAL_MATERIAL);
        setTrackedType(centerX, floorY + modeTarget + 1, centerZ, Material.BEACON);
        // The spawn is 5.5 blocks east of the centre. Yaw 90 faces negative X, toward the tower.
        spawnLocation = new Location(world, centerX + 6 - 0.5, floorY + 1.0, centerZ + 0.5, 90f, 0f);
    }

    private void buildTntSpleefArena() {
        // All leftover spleef state is reset before the floor is rebuilt.
        clearTntSpleefEmergencyPlatform();
        clearTntSpleefAirspaceBelow();
        tntSpleefTiles.clear();
        tntSpleefChainDepths.clear();
        tntSpleefFloorKeys.clear();
        tntSpleefAccentTiles.clear();
        tntSpleefObsidianSeconds = 0;
        tntSpleefArmageddonShotsRemaining = 0;
        tntSpleefPendingArmageddonRestoreRatio = 0.0;
        tntSpleefNextDecaySecond = 10;
        tntSpleefSupportTicks.clear();
        for (int x = playMinX(); x <= playMaxX(); x++) {
            for (int z = playMinZ(); z <= playMaxZ(); z++) {
                BlockKey key = new BlockKey(world.getName(), x, floorY, z);
                tntSpleefFloorKeys.add(key);
                // About 15% of the tiles are picked as accents.
                if (random.nextDouble() < 0.15) {
                    tntSpleefAccentTiles.add(key);
                }
                setTntSpleefTileState(key, TntSpleefTileState.SOLID);
            }
        }
        modeTarget = tntSpleefFloorKeys.size();
        // Progress starts equal to the total tile count.
        modeProgress = modeTarget;
        spawnLocation = new Location(world, playMaxX() - 0.5, floorY + 1.0, centerZ + 0.5, 90f, 0f);
    }

    private int createTemporaryGravityPlatform(Player streamer, Material material, int seconds) {
        if (streamer == null) {
            return 0;
        }
        // The platform goes one block under the feet, never below the floor.
        int y = Math.max(floorY, streamer.getLocation().getBlockY() - 1);
        int placed = 0;
        for (int x = streamer.getLocation().getBlockX() - 1; x <= streamer.getLocation().getBlockX() + 1; x++) {
            for (int z = streamer.getLocation().getBlockZ() - 1; z <= streamer.getLocation().getBlockZ() + 1; z++) {
                // A tile is placed only if the space above it is inside the playable area.
                if (isInsidePlayable(x, y + 1, z)) {
                    platformTiles.add(new BlockKey(world.getName(), x, y, z));
                    placeTemporaryBlock(x, y, z, material, seconds);
                    placed++;
                }
            }
        }
        return placed;
    }

    private int createGravityWebTrap(Player streamer, int seconds) {
        if (streamer == null) {
            return 0;
        }
        // Vertical look is ignored. When looking straight up or down, the direction falls back to
        // +Z.
        var direction = streamer.getLocation().getDirection().setY(0);
        if (direction.lengthSquared() < 0.01) {
            direction = new Vector(0, 0, 1);
        }
        direction.normalize();
        // Rounding the unit vector picks the adjacent block ahead, diagonals included.
        int x = streamer.getLocation().getBlockX() + (int) Math.round(direction.getX());
        int y = streamer.getLocation().getBlockY() + 1;
        int z = streamer.getLocation().getBlockZ() + (int) Math.round(direction.getZ());
        // If the block ahead is outside the playable area, the web goes in the streamer's own
        // head-level block.
        if (!isInsidePlayable(x, y, z)) {
            x = streamer.getLocation().getBlockX();
            y = streamer.getLocation().getBlockY() + 1;
            z = streamer.getLocation().getBlockZ();
        }
        placeTemporaryBlock(x, y, z, Material.COBWEB, seconds);
        return 1;
    }

    private int createGravityWaterElevator(int seconds) {
        // The elevator column is one block inside the east edge.
        int x = centerX + playHalf() - 1;
        int z = centerZ;
        int placed = 0;
        // Soul sand under water forms an upward bubble column.
        placeTemporaryBlock(x, floorY, z, Material.SOUL_SAND, seconds);
        for (int y = floorY + 1; y <= floorY + modeTarget; y++) {
            if (isInsidePlayable(x, y, z)) {
                placeTemporaryBlock(x, y, z, Material.WATER, seconds);
                placed++;
            }
        }
        return placed;
    }

    private int spawnGravityFlipPhantom(Player streamer) {
        if (streamer == null || world == null) {
            return 0;
        }
        double minX = centerX - playHalf() + 0.5;
        double maxX = centerX + playHalf() + 0.5;
        double minZ = centerZ - playHalf() + 0.5;
        double maxZ = centerZ + playHalf() + 0.5;
        // This adds a random offset of -2 to 2 blocks on each horizontal axis, clamped to the
        // arena.
        double spawnX = Math.max(minX, Math.min(maxX, streamer.getLocation().getX() + random.nextInt(5) - 2));
        double spawnZ = Math.max(minZ, Math.min(maxZ, streamer.getLocation().getZ() + random.nextInt(5) - 2));
        // The phantom starts 5 blocks above the player, kept at least 6 above the floor and 2
        // below the gravity ceiling. If that ceiling is lower, the floor limit wins.
        double spawnY = Math.max(floorY + 6.0, Math.min(gravityUpperY() - 2.0, streamer.getLocation().getY() + 5));
        Location at = new Location(world, spawnX, spawnY, spawnZ, 0f, 0f);
        Entity entity = world.spawnEntity(at, EntityType.PHANTOM);
        spawnedEntities.add(entity.getUniqueId());
        if (entity instanceof LivingEntity living) {
            // Without this the phantom could despawn when the player moves away.
            living.setRemoveWhenFarAway(false);
        }
        if (entity instanceof Mob mob) {
            mob.setTarget(streamer);
        }
        return 1;
    }
}
