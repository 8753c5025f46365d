package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class PrototypeChallengeMode extends GameMode implements Listener {

    private final StreamGamesPlugin plugin;
    private final Random random = new Random();
    private final ModeType modeType;
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    private final List<UUID> spawnedEntities = new ArrayList<>();
    private final Set<BlockKey> platformTiles = new HashSet<>();
    private final Map<BlockKey, TntSpleefTileState> tntSpleefTiles = new HashMap<>();
    private final Map<BlockKey, Integer> tntSpleefChainDepths = new HashMap<>();
    private final List<BlockKey> tntSpleefFloorKeys = new ArrayList<>();
    private final Set<BlockKey> tntSpleefAccentTiles = new HashSet<>();
    /**
     * Insertion order is kept across platform tiles.
     */
    private final Set<BlockKey> tntSpleefPlatformTiles = new LinkedHashSet<>();
    private final Map<BlockKey, BukkitTask> tntSpleefArmingTasks = new HashMap<>();
    private final Map<BlockKey, BukkitTask> tntSpleefExplosionTasks = new HashMap<>();
    private final Map<BlockKey, BukkitTask> tntSpleefPlatformRemovalTasks = new HashMap<>();
    private final List<BukkitTask> tntSpleefEffectTasks = new ArrayList<>();

    private boolean running;
    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;
    private long elapsedTicks;
    private long timerPausedTicks;
    private UUID streamerId;
    private UUID dynamicMazeExitMarkerId;
    private int tntSpleefObsidianSeconds;
    private int tntSpleefArmageddonShotsRemaining;
    private double tntSpleefPendingArmageddonRestoreRatio;
    private BukkitTask tntSpleefArmageddonTask;

    private enum TntSpleefTileState {
        SOLID,
        REINFORCED,
        CRACKED,
        OBSIDIAN
    }

    /**
     * Equality covers the world name as well as coordinates, so keys from different worlds never
     * collide.
     */
    private record BlockKey(String worldName, int x, int y, int z) {}

    private int triggerTntSpleefCarpetBomb(int blasts) {
        if (tntSpleefObsidianSeconds > 0) {
            return 0;
        }
        List<BlockKey> targets = tntSpleefActiveTiles(false);
        Collections.shuffle(targets, random);
        int exploded = 0;
        for (BlockKey key : targets) {
            // The counter only advances when a tile actually explodes, so failed tiles don't use
            // up the budget. Fewer than blasts come back when the floor runs out, and a blasts of
            // 0 or less still stops after the first hit.
            if (explodeTntSpleefTile(key) && ++exploded >= blasts) {
                break;
            }
        }
        return exploded;
    }

    private boolean triggerTntSpleefMiniBomb(Player streamer) {
        if (streamer == null || tntSpleefObsidianSeconds > 0) {
            return false;
        }
        List<BlockKey> nearby = new ArrayList<>();
        int sx = streamer.getLocation().getBlockX();
        int sz = streamer.getLocation().getBlockZ();
        for (BlockKey key : tntSpleefActiveTiles(false)) {
            // A Chebyshev distance of 3 gives a 7x7 square. When it is empty, the whole floor is
            // the pool instead.
            if (Math.max(Math.abs(key.x() - sx), Math.abs(key.z() - sz)) <= 3) {
                nearby.add(key);
            }
        }
        List<BlockKey> pool = nearby.isEmpty() ? tntSpleefActiveTiles(false) : nearby;
        if (pool.isEmpty()) {
            return false;
        }
        BlockKey target = pool.get(random.nextInt(pool.size()));
        return explodeTntSpleefTile(target);
    }

    private int buildTntSpleefEmergencyPlatform(Player streamer) {
        if (streamer == null) {
            return 0;
        }

        int centerBlockX = streamer.getLocation().getBlockX();
        int centerBlockZ = streamer.getLocation().getBlockZ();
        int platformY = floorY + 3;
        List<BlockKey> platformTiles = new ArrayList<>();

        for (int x = centerBlockX - 2; x <= centerBlockX + 2; x++) {
            for (int z = centerBlockZ - 2; z <= centerBlockZ + 2; z++) {
                // The block above the platform must be playable, because that is where the
                // streamer is placed.
                if (!isInsidePlayable(x, platformY + 1, z)) {
                    continue;
                }
                BlockKey key = new BlockKey(world.getName(), x, platformY, z);
                platformTiles.add(key);
                tntSpleefPlatformTiles.add(key);
                setTrackedType(x, platformY, z, Material.LIME_CONCRETE);
                setTrackedType(x, platformY + 1, z, Material.AIR);
                world.spawnParticle(Particle.HAPPY_VILLAGER, x + 0.5, platformY + 0.9, z + 0.5,
                        4, 0.15, 0.05, 0.15, 0.02);
            }
        }

        if (platformTiles.isEmpty()) {
            return 0;
        }

        Location rescue = new Location(world, centerBlockX + 0.5, platformY + 1.0, centerBlockZ + 0.5,
                streamer.getLocation().getYaw(), streamer.getLocation().getPitch());
        streamer.teleport(rescue);
        // 20 ticks of levitation plus a fall-distance reset keep the teleport from hurting the
        // streamer.
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 20, 0, false, true, true));
        streamer.setFallDistance(0.0F);

        // Outer tiles are removed first, the centre last
        platformTiles.sort(Comparator
                .comparingDouble((BlockKey tileKey) -> Math.max(
                        Math.abs(tileKey.x() - centerBlockX),
                        Math.abs(tileKey.z() - centerBlockZ)))
                .reversed());

        for (int i = 0; i < platformTiles.size(); i++) {
            BlockKey key = platformTiles.get(i);
            // An older removal timer for this key is cancelled so it can't remove a platform that
            // was just rebuilt.
            cancelTntSpleefTileTask(tntSpleefPlatformRemovalTasks, key);
            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                tntSpleefPlatformRemovalTasks.remove(key);
                tntSpleefPlatformTiles.remove(key);
                setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
                world.spawnParticle(Particle.BLOCK, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5,
                        10, 0.18, 0.12, 0.18, Material.LIME_CONCRETE.createBlockData());
            }, 240L + i * 4L);
            tntSpleefPlatformRemovalTasks.put(key, task);
        }

        return platformTiles.size();
    }

    private int triggerTntSpleefMegaBlast(Player streamer) {
        if (streamer == null || tntSpleefObsidianSeconds > 0) {
            return 0;
        }
        // Random offset of -4..4 on each axis, then clamped so the blast centre stays inside the
        // play area.
        int blastX = streamer.getLocation().getBlockX() + random.nextInt(9) - 4;
        int blastZ = streamer.getLocation().getBlockZ() + random.nextInt(9) - 4;
        blastX = Math.max(playMinX(), Math.min(playMaxX(), blastX));
        blastZ = Math.max(playMinZ(), Math.min(playMaxZ(), blastZ));
        int exploded = explodeTntSpleefArea(blastX, blastZ, 4, true, streamer);
        if (exploded > 0) {
            world.spawnParticle(Particle.EXPLOSION, blastX + 0.5, floorY + 1.0, blastZ + 0.5,
                    10, 0.45, 0.20, 0.45, 0.01);
            world.playSound(new Location(world, blastX + 0.5, floorY + 0.5, blastZ + 0.5),
                    Sound.ENTITY_GENERIC_EXPLODE, 1.0F, 0.8F);
        }
        return exploded;
    }

    private int queueTntSpleefChainNuke() {
        if (tntSpleefObsidianSeconds > 0) {
            return 0;
        }
        List<BlockKey> targets = tntSpleefActiveTiles(false);
        Collections.shuffle(targets, random);
        // At most 8 tiles, 3 ticks apart, spanning ticks 0 to 21.
        int count = Math.min(8, targets.size());
        for (int i = 0; i < count; i++) {
            BlockKey key = targets.get(i);
            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin,
                    () -> explodeTntSpleefTile(key), i * 3L);
            tntSpleefEffectTasks.add(task);
        }
        return count;
    }

    private void activateTntSpleefObsidianFortress(int seconds) {
        tntSpleefObsidianSeconds = stackSeconds(tntSpleefObsidianSeconds, seconds);
        // Pending arming and explosion tasks are cancelled so no tile detonates once it is
        // obsidian. Tiles already destroyed stay missing.
        cancelTntSpleefTileTasks(tntSpleefArmingTasks);
        cancelTntSpleefTileTasks(tntSpleefExplosionTasks);
        for (BlockKey key : new ArrayList<>(tntSpleefTiles.keySet())) {
            tntSpleefChainDepths.remove(key);
            tntSpleefAccentTiles.remove(key);
            setTntSpleefTileState(key, TntSpleefTileState.OBSIDIAN);
        }
        world.spawnParticle(Particle.PORTAL, new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5),
                48, playHalf() * 0.55, 0.10, playHalf() * 0.55, 0.03);
        world.playSound(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5),
                Sound.ENTITY_ENDER_DRAGON_GROWL, 0.7F, 1.1F);
    }

    /**
     * Every obsidian tile becomes SOLID. Any earlier REINFORCED or CRACKED state is not kept.
     */
    private void endTntSpleefObsidianFortress() {
        for (Map.Entry<BlockKey, TntSpleefTileState> entry : new ArrayList<>(tntSpleefTiles.entrySet())) {
            if (entry.getValue() != TntSpleefTileState.OBSIDIAN) {
                continue;
            }
            tntSpleefAccentTiles.remove(entry.getKey());
            setTntSpleefTileState(entry.getKey(), TntSpleefTileState.SOLID);
        }
        world.playSound(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5),
                Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 0.8F, 1.2F);
    }

    private void queueTntSpleefArmageddon() {
        // Each call adds 20 shots and 0.15 restore ratio, and only one timer runs. Two calls give
        // 40 shots and a 0.30 restore at the end.
        tntSpleefArmageddonShotsRemaining += 20;
        tntSpleefPendingArmageddonRestoreRatio += 0.15;
        if (tntSpleefArmageddonTask != null) {
            return;
        }
        tntSpleefArmageddonTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The task clears its own field so a later call can start a new timer. Remaining
                // shots and ratio are left as they are.
                if (!running || modeType != ModeType.TNT_SPLEEF || world == null) {
                    cancel();
                    // Clearing the field lets the next call start a fresh timer.
                    tntSpleefArmageddonTask = null;
                    return;
                }
                if (tntSpleefArmageddonShotsRemaining <= 0) {
                    cancel();
                    tntSpleefArmageddonTask = null;
                    double restoreRatio = Math.min(1.0, tntSpleefPendingArmageddonRestoreRatio);
                    tntSpleefPendingArmageddonRestoreRatio = 0.0;
                    restoreTntSpleefTiles(restoreRatio, false);
                    return;
                }
                // Shots are held back while the obsidian fortress is active
                if (tntSpleefObsidianSeconds > 0) {
                    return;
                }
                List<BlockKey> candidates = tntSpleefActiveTiles(false);
                if (!candidates.isEmpty()) {
                    BlockKey key = candidates.get(random.nextInt(candidates.size()));
                    explodeTntSpleefArea(key.x(), key.z(), 3, false, null);
                }
                tntSpleefArmageddonShotsRemaining--;
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    private int restoreTntSpleefTiles(double ratio, boolean waveEffect) {
        List<BlockKey> destroyed = new ArrayList<>();
        for (BlockKey key : tntSpleefFloorKeys) {
            if (!tntSpleefTiles.containsKey(key)) {
                destroyed.add(key);
            }
        }
        if (destroyed.isEmpty()) {
            return 0;
        }
        // Farthest from the centre first, so the outer rim is rebuilt before the middle.
        destroyed.sort(Comparator
                .comparingDouble((BlockKey tileKey) -> Math.hypot(tileKey.x() - centerX, tileKey.z() - centerZ))
                .reversed());
        // The ratio is clamped to [0, 1] and at least one tile comes back even at 0. Example: 37
        // destroyed at 0.15 gives ceil(5.55) = 6 tiles.
        int target = Math.max(1, (int) Math.ceil(destroyed.size() * Math.max(0.0, Math.min(1.0, ratio))));
        List<BlockKey> restoreKeys = new ArrayList<>(destroyed.subList(0, Math.min(target, destroyed.size())));
        // The state is fixed when this is called. Delayed batches use it even if the fortress has
        // ended by the time they run.
        TntSpleefTileState targetState = tntSpleefObsidianSeconds > 0 ? TntSpleefTileState.OBSIDIAN : TntSpleefTileState.SOLID;

        if (!waveEffect || restoreKeys.size() == 1) {
            for (BlockKey key : restoreKeys) {
                restoreTntSpleefFloorTile(key, targetState, false);
                world.spawnParticle(Particle.FLAME, key.x() + 0.5, key.y() + 0.8, key.z() + 0.5,
                        4, 0.16, 0.08, 0.16, 0.01);
            }
            return restoreKeys.size();
        }

        // Spread the restore over up to 10 batches within 40 ticks
        int steps = Math.min(10, restoreKeys.size());
        int batchSize = Math.max(1, (int) Math.ceil(restoreKeys.size() / (double) steps));
        for (int step = 0; step < steps; step++) {
            int from = step * batchSize;
            if (from >= restoreKeys.size()) {
                break;
            }
            int to = Math.min(restoreKeys.size(), from + batchSize);
            List<BlockKey> batch = new ArrayList<>(restoreKeys.subList(from, to));
            // Delay is 40 * step / (steps - 1), rounded: 0, 4, 9, 13... This path always has at
            // least 2 keys, so the max(1, ...) guard never changes the divisor.
            long delay = Math.round((40L * step) / (double) Math.max(1, steps - 1));
            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin,
                    () -> {
                        for (BlockKey key : batch) {
                            restoreTntSpleefFloorTile(key, targetState, false);
                            world.spawnParticle(Particle.FLAME, key.x() + 0.5, key.y() + 0.8, key.z() + 0.5,
                                    4, 0.16, 0.08, 0.16, 0.01);
                        }
                    },
                    delay);
            tntSpleefEffectTasks.add(task);
        }
        return restoreKeys.size();
    }

    /**
     * Chain depth and pending tasks for the tile are dropped so an earlier countdown can't destroy
     * it again.
     */
    private void restoreTntSpleefFloorTile(BlockKey key, TntSpleefTileState state, boolean preserveAccent) {
        if (key == null || state == null) {
            return;
        }
        if (!preserveAccent) {
            tntSpleefAccentTiles.remove(key);
        }
        tntSpleefChainDepths.remove(key);
        cancelTntSpleefTileTasks(key);
        setTntSpleefTileState(key, state);
    }

    private boolean reinforceSingleTntSpleefTile(Player streamer) {
        if (streamer == null || tntSpleefObsidianSeconds > 0) {
            return false;
        }
        BlockKey key = tntSpleefFloorKey(streamer.getLocation().getBlockX(), streamer.getLocation().getBlockZ());
        if (!isInsidePlayable(key.x(), floorY + 1, key.z())) {
            return false;
        }
        TntSpleefTileState current = tntSpleefTiles.get(key);
        // Only an existing SOLID or CRACKED tile can be reinforced. Missing tiles are not rebuilt
        // here.
        if (current == null || current == TntSpleefTileState.REINFORCED || current == TntSpleefTileState.OBSIDIAN) {
            return false;
        }
        restoreTntSpleefFloorTile(key, TntSpleefTileState.REINFORCED, false);
        world.spawnParticle(Particle.END_ROD, key.x() + 0.5, floorY + 1.0, key.z() + 0.5,
                6, 0.15, 0.10, 0.15, 0.02);
        return true;
    }

    private int explodeTntSpleefArea(int centerBlockX, int centerBlockZ, int radius,
            boolean knockbackStreamer, Player streamer) {
        List<BlockKey> targets = new ArrayList<>();
        for (BlockKey key : tntSpleefFloorKeys) {
            TntSpleefTileState state = tntSpleefTiles.get(key);
            if (state == null || state == TntSpleefTileState.OBSIDIAN) {
                continue;
            }
            // The 0.2 slack admits near-edge tiles. With radius 4, offset (4,1) at 4.12 is hit but
            // (3,3) at 4.24 is not.
            if (Math.hypot(key.x() - centerBlockX, key.z() - centerBlockZ) > radius + 0.2) {
                continue;
            }
            targets.add(key);
        }
        int exploded = 0;
        for (BlockKey key : targets) {
            if (explodeTntSpleefTile(key)) {
                exploded++;
            }
        }
        if (knockbackStreamer && streamer != null && exploded > 0) {
            // The streamer's own Y is used, so the push is horizontal before Y is set to 0.45.
            // Standing exactly on the blast centre falls back to +Z.
            Vector away = streamer.getLocation().toVector()
                    .subtract(new Vector(centerBlockX + 0.5, streamer.getLocation().getY(), centerBlockZ + 0.5));
            if (away.lengthSquared() < 0.001) {
                away = new Vector(0.0, 0.0, 1.0);
            }
            streamer.setVelocity(away.normalize().multiply(1.0).setY(0.45));
            streamer.setFallDistance(0.0F);
        }
        return exploded;
    }

    /**
     * Returns a new list each call, so callers may shuffle it. The order follows HashMap
     * iteration.
     */
    private List<BlockKey> tntSpleefActiveTiles(boolean includeObsidian) {
        List<BlockKey> active = new ArrayList<>();
        for (Map.Entry<BlockKey, TntSpleefTileState> entry : tntSpleefTiles.entrySet()) {
            if (!includeObsidian && entry.getValue() == TntSpleefTileState.OBSIDIAN) {
                continue;
            }
            active.add(entry.getKey());
        }
        return active;
    }

    private BlockKey randomPlayableFloorKey(int y, Player excludeStreamer) {
        // Picks within a 13x13 square around the centre and skips only the streamer's own column.
        // It returns null after 40 misses and does not check playability.
        for (int attempt = 0; attempt < 40; attempt++) {
            int x = randomBetween(centerX - 6, centerX + 6);
            int z = randomBetween(centerZ - 6, centerZ + 6);
            if (excludeStreamer != null
                    && x == excludeStreamer.getLocation().getBlockX()
                    && z == excludeStreamer.getLocation().getBlockZ()) {
                continue;
            }
            return new BlockKey(world.getName(), x, y, z);
        }
        return null;
    }

    /**
     * Both bounds are inclusive, and an empty or reversed range yields min.
     */
    private int randomBetween(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt((max - min) + 1);
    }

    /**
     * Only horizontal distance from the block centre is measured. Y is ignored.
     */
    private double distanceSq(BlockKey key, Location location) {
        double dx = (key.x() + 0.5) - location.getX();
        double dz = (key.z() + 0.5) - location.getZ();
        return dx * dx + dz * dz;
    }

    private int currentSecond() {
        return (int) (elapsedTicks / 20L);
    }

    /**
     * Paused ticks are subtracted, floored at 0, at 20 ticks per second.
     */
    private int timerSecond() {
        return (int) (Math.max(0L, elapsedTicks - timerPausedTicks) / 20L);
    }

    private boolean isInsideArena(int x, int y, int z) {
        int minY = floorY;
        int maxY = floorY + interiorHeight();
        if (modeType == ModeType.BOUNCY_ARENA) {
            minY = floorY - 4;
            maxY = bouncyUpperY();
        } else if (modeType == ModeType.GRAVITY_FLIP) {
            maxY = gravityUpperY();
        } else if (modeType == ModeType.LAVA_RISE) {
            minY = lavaRiseArenaMinY();
        }
        return y >= minY && y <= maxY
                && x >= centerX - arenaHalf() && x <= centerX + arenaHalf()
                && z >= centerZ - arenaHalf() && z <= centerZ + arenaHalf();
    }

    private boolean isInsidePlayable(int x, int y, int z) {
        if (modeType == ModeType.BOUNCY_ARENA) {
            int minY = floorY - 4;
            int maxY = bouncyUpperY();
            return y >= minY && y <= maxY
                    && x >= playMinX() && x <= playMaxX()
                    && z >= playMinZ() && z <= playMaxZ();
        }
        if (modeType == ModeType.GRAVITY_FLIP) {
            return y >= floorY && y <= gravityUpperY()
                    && x >= playMinX() && x <= playMaxX()
                    && z >= playMinZ() && z <= playMaxZ();
        }
        if (modeType == ModeType.LAVA_RISE) {
            return y >= lavaRisePlayableMinY() && y <= floorY + interiorHeight()
                    && x >= playMinX() && x <= playMaxX()
                    && z >= playMinZ() && z <= playMaxZ();
        }
        // Outside the special modes the floor layer itself is excluded, unlike isInsideArena.
        return y >= floorY + 1 && y <= floorY + interiorHeight()
                && x >= playMinX() && x <= playMaxX()
                && z >= playMinZ() && z <= playMaxZ();
    }

    private boolean isInsideTileChaosFallColumn(int x, int z) {
        return x >= centerX - playHalf() && x <= centerX + playHalf()
                && z >= centerZ - playHalf() && z <= centerZ + playHalf();
    }

    private Player getStreamerPlayer() {
        if (streamerId == null) {
            return null;
        }
        Player player = Bukkit.getPlayer(streamerId);
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * A side effect: when no streamer is set yet, the first player checked becomes the streamer.
     */
    private boolean isStreamer(Player player) {
        if (player == null) {
            return false;
        }
        if (streamerId == null) {
            streamerId = player.getUniqueId();
            return true;
        }
        return streamerId.equals(player.getUniqueId());
    }

    private void clearEffects(Player player) {
        player.getActivePotionEffects().forEach(effect -> player.removePotionEffect(effect.getType()));
    }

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
            // With no anchor every distance is 0, and the strict < keeps the first player found in
            // the world.
            double dist = anchor == null ? 0.0 : player.getLocation().distanceSquared(anchor);
            if (best == null || dist < bestDist) {
                best = player;
                bestDist = dist;
            }
        }
        // With nobody in the target world, any online player is taken, even one in another world.
        if (best == null) {
            best = Bukkit.getOnlinePlayers().iterator().next();
        }
        return best.getUniqueId();
    }

    private void removeSpawnedEntities() {
        for (UUID uuid : spawnedEntities) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        // The list is cleared even for entities already gone, and the maze exit marker id goes
        // with it.
        spawnedEntities.clear();
        dynamicMazeExitMarkerId = null;
    }

    private void clearTrackedFluids() {
        for (BlockKey key : originalBlocks.keySet()) {
            World blockWorld = Bukkit.getWorld(key.worldName());
            if (blockWorld == null) {
                continue;
            }
            Block block = blockWorld.getBlockAt(key.x(), key.y(), key.z());
            if (isContainedArenaFluid(block.getType())) {
                // Physics is off so clearing one fluid block triggers no neighbour updates or
                // flow. Only tracked positions in loaded worlds are touched.
                block.setType(Material.AIR, false);
            }
        }
    }

}
