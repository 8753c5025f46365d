package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class PrototypeChallengeMode extends GameMode implements Listener {
    private final StreamGamesPlugin plugin;
    private final Random random = new Random();
    private final ModeType modeType;
    /**
     * Platform-layer positions at floorY + 1 that this mode has placed. Tile chaos works on floorY
     * itself.
     */
    private final Set<BlockKey> platformTiles = new HashSet<>();
    private boolean running;
    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;
    private int platformFreezeSeconds;
    private int platformShieldSeconds;

    private record BlockKey(String worldName, int x, int y, int z) {
    }

    /**
     * Removes the 8 floor blocks around the streamer. The streamer's own block is kept, so they
     * are not dropped at once. Air and fortified blocks are skipped and not counted.
     */
    private int shatterTileChaosRing(Player streamer) {
        if (streamer == null) {
            return 0;
        }
        int px = streamer.getLocation().getBlockX();
        int pz = streamer.getLocation().getBlockZ();
        int shattered = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                int x = px + dx;
                int z = pz + dz;
                // The playable check uses the layer above the floor, while the removal acts on the
                // floor layer itself.
                if (!isInsidePlayable(x, floorY + 1, z)) {
                    continue;
                }
                BlockKey key = new BlockKey(world.getName(), x, floorY, z);
                Material restore = world.getBlockAt(x, floorY, z).getType();
                if (restore == Material.AIR || isTileChaosFortified(key)) {
                    continue;
                }
                clearTileChaosHazardState(key);
                setTrackedType(x, floorY, z, Material.AIR);
                world.spawnParticle(Particle.BLOCK, x + 0.5, floorY + 0.5, z + 0.5, 10, 0.2, 0.2, 0.2,
                    Material.WHITE_STAINED_GLASS.createBlockData());
                shattered++;
            }
        }
        return shattered;
    }

    /**
     * Covers the whole playable square, (2 * playHalf + 1) blocks per side, including blocks that
     * are currently air.
     */
    private void fortifyTileChaosFloor(Material material, int seconds) {
        for (int x = centerX - playHalf(); x <= centerX + playHalf(); x++) {
            for (int z = centerZ - playHalf(); z <= centerZ + playHalf(); z++) {
                BlockKey key = new BlockKey(world.getName(), x, floorY, z);
                clearTileChaosHazardState(key);
                placeStackingTemporaryBlock(x, floorY, z, material, seconds);
            }
        }
    }

    private void placeTemporarySafetyPlatform(Player streamer, int seconds) {
        if (streamer == null) {
            return;
        }
        int x = streamer.getLocation().getBlockX();
        int z = streamer.getLocation().getBlockZ();
        BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
        platformTiles.add(key);
        placeTemporaryBlock(x, floorY + 1, z, Material.WHITE_CONCRETE, seconds);
    }

    private int triggerPlatformParadoxRescueShift(Player streamer) {
        if (streamer == null || world == null) {
            return 0;
        }
        BlockKey rescue = findPlatformParadoxRescueTile(streamer, 4);
        if (rescue == null) {
            return 0;
        }
        teleportStreamerToPlatformKey(streamer, rescue);
        // A radius 1 pad covers up to 3x3 = 9 tiles, fewer at the arena edge. The 10 seconds here
        // match the action bar text.
        int reinforced = placeTemporaryPlatformParadoxPad(rescue.x(), rescue.z(), 1, Material.OBSIDIAN, 10);
        resetPlatformParadoxTrackingAfterRelocation(4);
        // 80 ticks of slow falling is 4 seconds.
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 80, 0, false, true, true));
        streamer.setVelocity(new Vector(0.0D, 0.22D, 0.0D));
        streamer.setFallDistance(0.0F);
        world.spawnParticle(Particle.PORTAL, streamer.getLocation().add(0.0D, 1.0D, 0.0D), 24, 0.45D, 0.55D, 0.45D, 0.02D);
        world.playSound(streamer.getLocation(), Sound.ITEM_CHORUS_FRUIT_TELEPORT, 0.85F, 1.10F);
        streamer.sendActionBar(ChatColor.AQUA + "Rescue shift: reinforced pad active for 10s.");
        return reinforced;
    }

    private void buildTemporaryPlatformTrail(Player streamer, int length, Material material, int seconds) {
        if (streamer == null) {
            return;
        }
        Location location = streamer.getLocation();
        // The direction is flattened to the horizontal plane. Looking almost straight up or down
        // leaves a near-zero vector, so it falls back to +Z.
        Vector direction = location.getDirection().setY(0.0D);
        if (direction.lengthSquared() < 0.01) {
            direction = new Vector(0, 0, 1);
        }
        direction.normalize();

        int x = location.getBlockX();
        int z = location.getBlockZ();
        for (int i = 0; i < length; i++) {
            // After normalizing, at least one component is about 0.707 or more, so every step
            // moves at least one block. Diagonal views step diagonally.
            x += (int) Math.round(direction.getX());
            z += (int) Math.round(direction.getZ());
            // The trail stops at the first tile outside the playable area and does not skip past
            // it.
            if (!isInsidePlayable(x, floorY + 1, z)) {
                break;
            }
            BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
            platformTiles.add(key);
            placeTemporaryBlock(x, floorY + 1, z, material, seconds);
        }
    }

    private void makeCurrentPlatformSlippery(Player streamer, int seconds) {
        if (streamer == null) {
            return;
        }
        int x = streamer.getLocation().getBlockX();
        int z = streamer.getLocation().getBlockZ();
        // Only turns an existing platform tile to ice. It never creates a tile under a streamer
        // who is over air.
        if (world.getBlockAt(x, floorY + 1, z).getType() == Material.AIR) {
            return;
        }
        BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
        platformTiles.add(key);
        placeTemporaryBlock(x, floorY + 1, z, Material.ICE, seconds);
    }

    /**
     * Checks only the four orthogonal neighbours and removes at most one, chosen at random.
     * Returns 1 if a tile was removed, otherwise 0.
     */
    private int removeAdjacentPlatform(Player streamer) {
        if (streamer == null) {
            return 0;
        }
        int px = streamer.getLocation().getBlockX();
        int pz = streamer.getLocation().getBlockZ();
        List<BlockKey> adjacent = new ArrayList<>();
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] offset : offsets) {
            int x = px + offset[0];
            int z = pz + offset[1];
            if (isInsidePlayable(x, floorY + 1, z) && world.getBlockAt(x, floorY + 1, z).getType() != Material.AIR) {
                adjacent.add(new BlockKey(world.getName(), x, floorY + 1, z));
            }
        }
        if (adjacent.isEmpty()) {
            return 0;
        }
        BlockKey remove = adjacent.get(random.nextInt(adjacent.size()));
        platformTiles.remove(remove);
        setTrackedType(remove.x(), remove.y(), remove.z(), Material.AIR);
        return 1;
    }

    private int triggerPlatformParadoxSkywalk(Player streamer) {
        if (streamer == null || world == null) {
            return 0;
        }
        BlockKey anchor = resolvePlatformParadoxSkywalkAnchor(streamer);
        if (anchor == null) {
            return 0;
        }
        // The walkway is built before the teleport so that the anchor tile exists when the
        // streamer lands on it.
        int placed = buildPlatformParadoxSkywalk(anchor, streamer, 10, 2, Material.LIGHT_BLUE_CONCRETE, 18);
        teleportStreamerToPlatformKey(streamer, anchor);
        grantPlatformParadoxShield(streamer, 18);
        resetPlatformParadoxTrackingAfterRelocation(6);
        platformFreezeSeconds = stackSeconds(platformFreezeSeconds, 18);
        world.spawnParticle(Particle.END_ROD, streamer.getLocation().add(0.0D, 1.0D, 0.0D), 20, 0.55D, 0.35D, 0.55D, 0.03D);
        world.playSound(streamer.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.9F, 1.35F);
        // Shows the stacked shield total after this grant, not just the 18 seconds added here.
        streamer.sendTitle(ChatColor.AQUA + "Skywalk Active", ChatColor.WHITE + "Rescue shield " + platformShieldSeconds + "s", 0, 30, 10);
        return placed;
    }

    private void grantPlatformParadoxShield(Player streamer, int seconds) {
        platformShieldSeconds = stackSeconds(platformShieldSeconds, seconds);
        // Durations are in ticks, at 20 per second. Resistance amplifier 1 is level II.
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 20 * seconds, 0, false, true, true));
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 20 * seconds, 0, false, true, true));
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 20 * seconds, 1, false, true, true));
        streamer.setFallDistance(0.0F);
        streamer.setFireTicks(0);
    }

    private boolean rescueShieldedPlatformParadoxFall(Player streamer) {
        if (streamer == null || world == null) {
            return false;
        }
        BlockKey rescue = findPlatformParadoxRescueTile(streamer, 0);
        if (rescue == null) {
            // With no rescue tile, falls back to a spawn location. If neither exists, the streamer
            // is not moved and false is returned.
            Location fallback = resolvePlatformParadoxSpawn(streamer.getLocation());
            if (fallback == null) {
                return false;
            }
            streamer.teleport(fallback);
        } else {
            teleportStreamerToPlatformKey(streamer, rescue);
        }
        resetPlatformParadoxTrackingAfterRelocation(6);
        streamer.setVelocity(new Vector(0.0D, 0.18D, 0.0D));
        streamer.setFallDistance(0.0F);
        streamer.setFireTicks(0);
        world.spawnParticle(Particle.END_ROD, streamer.getLocation().add(0.0D, 1.0D, 0.0D), 18, 0.4D, 0.45D, 0.4D, 0.03D);
        world.playSound(streamer.getLocation(), Sound.ITEM_TOTEM_USE, 0.75F, 1.45F);
        streamer.sendActionBar(ChatColor.AQUA + "Skywalk shield pulled you back to safety.");
        return true;
    }

    private int triggerPlatformParadoxCollapseWave(Player streamer) {
        List<List<BlockKey>> waveSteps = buildPlatformParadoxCollapseWave(streamer);
        int targeted = 0;
        for (int step = 0; step < waveSteps.size(); step++) {
            List<BlockKey> tiles = waveSteps.get(step);
            if (tiles.isEmpty()) {
                continue;
            }
            targeted += tiles.size();
            // Each step starts 42 ticks after the one before (0, 42, 84). The warning and collapse
            // take 16 ticks, so steps never overlap. The builder never returns empty lists, so the
            // delays stay evenly spaced.
            schedulePlatformParadoxCollapseWaveStep(tiles, step * 42);
        }
        return targeted;
    }

    /**
     * Chooses up to three parallel lines across the 13x13 platform area (centre ±6), 4 blocks
     * apart and centred on the streamer. At most 4 tiles are taken per line and at most 10 in all,
     * e.g. 4 + 4 + 2.
     */
    private List<List<BlockKey>> buildPlatformParadoxCollapseWave(Player streamer) {
        List<List<BlockKey>> waveSteps = new ArrayList<>();
        if (streamer == null || world == null) {
            return waveSteps;
        }

        boolean sweepX = random.nextBoolean();
        int axis = sweepX ? streamer.getLocation().getBlockX() : streamer.getLocation().getBlockZ();
        int minAxis = sweepX ? centerX - 6 : centerZ - 6;
        int maxAxis = sweepX ? centerX + 6 : centerZ + 6;
        List<Integer> requestedLines = new ArrayList<>();
        // Lines are clamped into the area, so several can land on the same edge. Example: centreX
        // 0 and streamer x 5 give 1, 5 and 6 (9 is clamped to 6).
        requestedLines.add(Math.max(minAxis, Math.min(maxAxis, axis - 4)));
        requestedLines.add(Math.max(minAxis, Math.min(maxAxis, axis)));
        requestedLines.add(Math.max(minAxis, Math.min(maxAxis, axis + 4)));
        if (random.nextBoolean()) {
            Collections.reverse(requestedLines);
        }

        // The LinkedHashSet drops lines that clamping made equal, and keeps the possibly reversed
        // sweep order.
        Set<Integer> usedLines = new LinkedHashSet<>(requestedLines);
        int remaining = 10;
        for (int line : usedLines) {
            if (waveSteps.size() >= 3 || remaining <= 0) {
                break;
            }
            List<BlockKey> tiles = collectPlatformParadoxWaveLineTiles(streamer, sweepX, line, Math.min(4, remaining));
            if (tiles.isEmpty()) {
                continue;
            }
            waveSteps.add(tiles);
            remaining -= tiles.size();
        }
        return waveSteps;
    }

    /**
     * Returns the solid platform tiles on one line, nearest to the streamer first. The streamer's
     * own tile is never included, so a wave never targets the block they stand on at build time.
     */
    private List<BlockKey> collectPlatformParadoxWaveLineTiles(Player streamer, boolean sweepX, int line, int limit) {
        List<BlockKey> candidates = new ArrayList<>();
        int playerX = streamer == null ? centerX : streamer.getLocation().getBlockX();
        int playerZ = streamer == null ? centerZ : streamer.getLocation().getBlockZ();
        int minOther = sweepX ? centerZ - 6 : centerX - 6;
        int maxOther = sweepX ? centerZ + 6 : centerX + 6;
        for (int other = minOther; other <= maxOther; other++) {
            int x = sweepX ? line : other;
            int z = sweepX ? other : line;
            if (!isInsidePlayable(x, floorY + 1, z)) {
                continue;
            }
            if (x == playerX && z == playerZ) {
                continue;
            }
            Material type = world.getBlockAt(x, floorY + 1, z).getType();
            if (!isPlatformParadoxSolidTile(type)) {
                continue;
            }
            candidates.add(new BlockKey(world.getName(), x, floorY + 1, z));
        }
        // The +0.5 centre offsets cancel out. The key is the plain squared distance between block
        // coordinates.
        candidates.sort(Comparator.comparingDouble(key -> {
            double dx = (key.x() + 0.5D) - (playerX + 0.5D);
            double dz = (key.z() + 0.5D) - (playerZ + 0.5D);
            return dx * dx + dz * dz;
        }));
        if (candidates.size() <= limit) {
            return candidates;
        }
        // A copy, so later changes to the result never touch the candidate list.
        return new ArrayList<>(candidates.subList(0, limit));
    }

    /**
     * Collapses one wave line in two passes: after delayTicks the tiles turn red as a warning, and
     * 16 ticks later they are removed. The map is filled only by the first pass and read by the
     * second, so only tiles that were actually turned red can collapse. If the mode stops before
     * the first pass, the map stays empty and the second pass does nothing.
     */
    private void schedulePlatformParadoxCollapseWaveStep(List<BlockKey> tiles, int delayTicks) {
        Map<BlockKey, Material> originalTypes = new LinkedHashMap<>();
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!running || modeType != ModeType.PLATFORM_PARADOX || world == null) {
                return;
            }
            for (BlockKey tile : tiles) {
                Material type = world.getBlockAt(tile.x(), tile.y(), tile.z()).getType();
                if (!isPlatformParadoxSolidTile(type)) {
                    continue;
                }
                originalTypes.put(tile, type);
                setTrackedType(tile.x(), tile.y(), tile.z(), Material.RED_STAINED_GLASS);
                world.spawnParticle(Particle.BLOCK, tile.x() + 0.5D, tile.y() + 0.7D, tile.z() + 0.5D, 10, 0.2D, 0.06D, 0.2D, 0.0D,
                    Material.RED_STAINED_GLASS.createBlockData());
            }
            if (!tiles.isEmpty()) {
                BlockKey focus = tiles.get(0);
                world.playSound(new Location(world, focus.x() + 0.5D, focus.y() + 1.0D, focus.z() + 0.5D), Sound.BLOCK_NOTE_BLOCK_SNARE, 0.85F, 0.75F);
            }
        }, delayTicks);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!running || modeType != ModeType.PLATFORM_PARADOX || world == null) {
                return;
            }
            Player currentStreamer = getStreamerPlayer();
            for (Map.Entry<BlockKey, Material> entry : originalTypes.entrySet()) {
                BlockKey tile = entry.getKey();
                Material type = world.getBlockAt(tile.x(), tile.y(), tile.z()).getType();
                // A tile the streamer is standing on when the collapse fires is spared. If it is
                // still red, its type from before the warning goes back; otherwise it is left as
                // it now is.
                if (currentStreamer != null
                    && tile.x() == currentStreamer.getLocation().getBlockX()
                    && tile.z() == currentStreamer.getLocation().getBlockZ()) {
                    if (type == Material.RED_STAINED_GLASS) {
                        setTrackedType(tile.x(), tile.y(), tile.z(), entry.getValue());
                    }
                    continue;
                }
                // Red stained glass counts as solid, so the warning tiles themselves pass this
                // check and are removed.
                if (!isPlatformParadoxSolidTile(type)) {
                    continue;
                }
                clearTemporaryBlockOverride(tile.x(), tile.y(), tile.z());
                platformTiles.remove(tile);
                setTrackedType(tile.x(), tile.y(), tile.z(), Material.AIR);
                world.spawnParticle(Particle.BLOCK, tile.x() + 0.5D, tile.y() + 0.5D, tile.z() + 0.5D, 10, 0.22D, 0.18D, 0.22D, 0.0D,
                    Material.RED_STAINED_GLASS.createBlockData());
            }
            if (!tiles.isEmpty()) {
                BlockKey focus = tiles.get(0);
                world.playSound(new Location(world, focus.x() + 0.5D, focus.y() + 0.5D, focus.z() + 0.5D), Sound.BLOCK_STONE_BREAK, 0.8F, 0.9F);
            }
        }, delayTicks + 16);
    }

    /**
     * Fills only the air cells of the platform layer, so tiles that are already there stay
     * walkable.
     */
    private void triggerPlatformLavaSurge(int seconds) {
        for (int x = centerX - 6; x <= centerX + 6; x++) {
            for (int z = centerZ - 6; z <= centerZ + 6; z++) {
                if (world.getBlockAt(x, floorY + 1, z).getType() != Material.AIR) {
                    continue;
                }
                placeTemporaryBlock(x, floorY + 1, z, Material.LAVA, seconds);
            }
        }
    }

    /**
     * Keeps the count of visible platforms near the 20–28 band. Above 28 it only removes tiles
     * that are present. Below 20 it only fills air. In between it flips random tiles. The count is
     * updated locally, so later iterations see earlier changes without rescanning.
     */
    private int toggleRandomPlatforms(Player streamer, int amount) {
        int toggled = 0;
        int visiblePlatforms = countVisiblePlatformParadoxTiles();
        for (int i = 0; i < amount; i++) {
            BlockKey key;
            if (visiblePlatforms > 28) {
                key = randomPlatformTileByState(streamer, true);
            } else if (visiblePlatforms < 20) {
                key = randomPlatformTileByState(streamer, false);
            } else {
                key = randomPlatformTile(streamer);
            }
            if (key == null) {
                continue;
            }
            // In the middle band, the flip follows membership in platformTiles, not the block that
            // is currently in the world.
            if (platformTiles.remove(key)) {
                setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
                visiblePlatforms = Math.max(0, visiblePlatforms - 1);
                toggled++;
            } else {
                platformTiles.add(key);
                setTrackedType(key.x(), key.y(), key.z(), Material.WHITE_CONCRETE);
                visiblePlatforms++;
                toggled++;
            }
        }
        return toggled;
    }

    /**
     * Returns null only if all 30 tries land on the streamer's tile.
     */
    private BlockKey randomPlatformTile(Player streamer) {
        for (int attempt = 0; attempt < 30; attempt++) {
            int x = randomBetween(centerX - 6, centerX + 6);
            int z = randomBetween(centerZ - 6, centerZ + 6);
            if (streamer == null || x != streamer.getLocation().getBlockX() || z != streamer.getLocation().getBlockZ()) {
                return new BlockKey(world.getName(), x, floorY + 1, z);
            }
        }
        return null;
    }

    private BlockKey randomPlatformTileByState(Player streamer, boolean requirePresent) {
        List<BlockKey> candidates = new ArrayList<>();
        for (int x = centerX - 6; x <= centerX + 6; x++) {
            for (int z = centerZ - 6; z <= centerZ + 6; z++) {
                if (streamer != null && x == streamer.getLocation().getBlockX() && z == streamer.getLocation().getBlockZ()) {
                    continue;
                }
                Material type = world.getBlockAt(x, floorY + 1, z).getType();
                boolean present = isPlatformParadoxSolidTile(type);
                if (present != requirePresent) {
                    continue;
                }
                // When empty tiles are wanted, only air counts, so lava cells are never turned
                // back into platforms here.
                if (requirePresent || type == Material.AIR) {
                    candidates.add(new BlockKey(world.getName(), x, floorY + 1, z));
                }
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        return candidates.get(random.nextInt(candidates.size()));
    }

    private int countVisiblePlatformParadoxTiles() {
        int visible = 0;
        for (int x = centerX - 6; x <= centerX + 6; x++) {
            for (int z = centerZ - 6; z <= centerZ + 6; z++) {
                if (isPlatformParadoxSolidTile(world.getBlockAt(x, floorY + 1, z).getType())) {
                    visible++;
                }
            }
        }
        return visible;
    }

    /**
     * Warning glass and temporary materials count as solid. Only air and lava do not.
     */
    private boolean isPlatformParadoxSolidTile(Material type) {
        return type != Material.AIR && type != Material.LAVA;
    }

    private int placeTemporaryPlatformParadoxPad(int centerXBlock, int centerZBlock, int radius, Material material, int seconds) {
        int placed = 0;
        for (int x = centerXBlock - radius; x <= centerXBlock + radius; x++) {
            for (int z = centerZBlock - radius; z <= centerZBlock + radius; z++) {
                if (!isInsidePlayable(x, floorY + 1, z)) {
                    continue;
                }
                BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
                platformTiles.add(key);
                placePlatformParadoxWarningTile(x, floorY + 1, z, material, seconds);
                placed++;
            }
        }
        return placed;
    }

    private int buildPlatformParadoxSkywalk(BlockKey anchor, Player streamer, int length, int width, Material material, int seconds) {
        if (anchor == null) {
            return 0;
        }
        Vector direction = streamer == null ? new Vector(0, 0, 1) : streamer.getLocation().getDirection().setY(0.0D);
        if (direction.lengthSquared() < 0.01D) {
            direction = new Vector(0, 0, 1);
        }
        // Snaps the look direction to one cardinal axis, and X wins a tie. side is forward turned
        // 90°, e.g. forward (1,0) gives side (0,1).
        int forwardX = Math.abs(direction.getX()) >= Math.abs(direction.getZ()) ? (direction.getX() >= 0.0D ? 1 : -1) : 0;
        int forwardZ = forwardX == 0 ? (direction.getZ() >= 0.0D ? 1 : -1) : 0;
        int sideX = -forwardZ;
        int sideZ = forwardX;
        // The second lane is laid on the side facing the arena centre
        int lateralSign = ((centerX - anchor.x()) * sideX + (centerZ - anchor.z()) * sideZ) >= 0 ? 1 : -1;
        int placed = 0;
        for (int step = 0; step < length; step++) {
            int baseX = anchor.x() + forwardX * step;
            int baseZ = anchor.z() + forwardZ * step;
            for (int lane = 0; lane < width; lane++) {
                // Every lane after the first uses the same offset, so a width above 2 places the
                // same tiles again and still counts them.
                int offset = lane == 0 ? 0 : lateralSign;
                int x = baseX + sideX * offset;
                int z = baseZ + sideZ * offset;
                if (!isInsidePlayable(x, floorY + 1, z)) {
                    continue;
                }
                BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
                platformTiles.add(key);
                placePlatformParadoxWarningTile(x, floorY + 1, z, material, seconds);
                world.spawnParticle(Particle.END_ROD, x + 0.5D, floorY + 1.1D, z + 0.5D, 3, 0.08D, 0.05D, 0.08D, 0.01D);
                placed++;
            }
        }
        return placed;
    }

}
