package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class PrototypeChallengeMode extends GameMode implements Listener {
    private record ForgeRecipe(String label, ItemStack result, List<ForgeIngredient> ingredients) {}

    /**
     * Order matters here. Replacements and hard-mode resets take entries from this list by cycling
     * index.
     */
    private static final List<ForgeRecipe> HARD_FORGE_RECIPES = List.of(
            PrototypeChallengeMode.FORGE_NETHERITE_INGOT,
            PrototypeChallengeMode.FORGE_END_CRYSTAL
    );

    private final StreamGamesPlugin plugin;
    private final Random random = new Random();
    private final ModeType modeType;

    private boolean running;
    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;
    private Location spawnLocation;
    private Location mazeExit;
    private UUID dynamicMazeExitMarkerId;
    private final List<UUID> spawnedEntities = new ArrayList<>();
    private final Set<BlockKey> mazeWallTiles = new HashSet<>();
    private final List<ForgeRecipeSlot> forgeRecipeSlots = new ArrayList<>();
    private final Map<BlockKey, Material> forgeStations = new LinkedHashMap<>();

    private int modeProgress;
    private int modeTarget;

    private static final class ForgeRecipeSlot {
        private ForgeRecipe recipe;
        private boolean completed;

        private ForgeRecipeSlot(ForgeRecipe recipe) {
            this.recipe = recipe;
        }

        private ForgeRecipe recipe() {
            return recipe;
        }

        /**
         * Changing a slot's recipe always resets it to not completed.
         */
        private void setRecipe(ForgeRecipe recipe) {
            this.recipe = recipe;
            this.completed = false;
        }

        private boolean completed() {
            return completed;
        }

        private void setCompleted(boolean completed) {
            this.completed = completed;
        }
    }

    private record BlockKey(String worldName, int x, int y, int z) {
    }

    /**
     * Opens walls next to the shortest path from origin to the exit, in path order. Each wall
     * column counts once even when several path cells touch it. An empty path (no route found)
     * removes nothing.
     */
    private int removeWallsAlongShortestMazePath(Location origin, int amount, boolean showParticles) {
        List<Long> path = findShortestMazePath(origin);
        if (path.isEmpty()) {
            return 0;
        }

        List<BlockKey> candidates = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (long packed : path) {
            int x = unpackMazeX(packed);
            int z = unpackMazeZ(packed);
            for (int[] direction : directions) {
                int wx = x + direction[0];
                int wz = z + direction[1];
                if (!isInsidePlayable(wx, floorY + 1, wz) || !isMazeWallColumn(wx, wz)) {
                    continue;
                }
                long wallKey = packMazeNode(wx, wz);
                if (seen.add(wallKey)) {
                    candidates.add(new BlockKey(world.getName(), wx, floorY + 1, wz));
                }
            }
        }

        int removed = 0;
        for (BlockKey key : candidates) {
            clearMazeColumn(key.x(), key.z());
            if (showParticles) {
                spawnMazeWallRemovalParticles(key.x(), key.z());
            }
            removed++;
            // The count is checked after each removal, and the loop also stops when candidates run
            // out. The return value can therefore be below amount.
            if (removed >= amount) {
                break;
            }
        }
        return removed;
    }

    private int removeRandomMazeWalls(int amount, Player streamer, boolean showParticles) {
        int removed = 0;
        // Works on a copy because clearMazeColumn removes entries from mazeWallTiles. Each wall is
        // drawn at most once.
        List<BlockKey> walls = new ArrayList<>(mazeWallTiles);
        while (removed < amount && !walls.isEmpty()) {
            BlockKey key = walls.remove(random.nextInt(walls.size()));
            // The streamer's column and the exit column are skipped without counting toward
            // amount.
            if (streamer != null && key.x() == streamer.getLocation().getBlockX() && key.z() == streamer.getLocation().getBlockZ()) {
                continue;
            }
            if (mazeExit != null && key.x() == mazeExit.getBlockX() && key.z() == mazeExit.getBlockZ()) {
                continue;
            }
            clearMazeColumn(key.x(), key.z());
            if (showParticles) {
                spawnMazeWallRemovalParticles(key.x(), key.z());
            }
            removed++;
        }
        return removed;
    }

    private int addRandomMazeWallsNearPlayer(int amount, Player streamer, int radius) {
        return addRandomMazeWalls(amount, streamer, radius);
    }

    private int addRandomMazeWalls(int amount, Player streamer, int preferredRadius) {
        int added = 0;
        Location origin = streamer == null ? null : streamer.getLocation();
        // The attempt budget is 30 per wall. The first 18 per wall sample a (2r+1)-square around
        // the streamer, and the rest use the whole interior. For example, amount 4 with radius 3
        // gives 72 local tries in a 7x7 square, then 48 arena-wide tries.
        int maxAttempts = amount * 30;
        for (int attempt = 0; attempt < maxAttempts && added < amount; attempt++) {
            int x;
            int z;
            if (origin != null && preferredRadius > 0 && attempt < amount * 18) {
                x = origin.getBlockX() + random.nextInt(preferredRadius * 2 + 1) - preferredRadius;
                z = origin.getBlockZ() + random.nextInt(preferredRadius * 2 + 1) - preferredRadius;
            } else {
                // Bounds stay one block inside playHalf, so the boundary ring is never picked
                // here.
                x = randomBetween(centerX - playHalf() + 1, centerX + playHalf() - 1);
                z = randomBetween(centerZ - playHalf() + 1, centerZ + playHalf() - 1);
            }
            if (!canPlaceMazeWallAt(x, z, streamer)) {
                continue;
            }
            setMazeWallColumn(x, z);
            added++;
        }
        return added;
    }

    private int reshuffleMazeWalls(int amount, Player streamer) {
        int changed = 0;
        // Toggles cells, with 20 tries per change. Wall columns open and open cells close. Cells
        // that are neither are left alone and are not counted.
        for (int attempt = 0; attempt < amount * 20 && changed < amount; attempt++) {
            int x = randomBetween(centerX - playHalf() + 1, centerX + playHalf() - 1);
            int z = randomBetween(centerZ - playHalf() + 1, centerZ + playHalf() - 1);
            if (!isInsidePlayable(x, floorY + 1, z)) {
                continue;
            }
            // The streamer, spawn and exit columns are never flipped, so none of them can be
            // walled in or opened by a reshuffle.
            if ((streamer != null && x == streamer.getLocation().getBlockX() && z == streamer.getLocation().getBlockZ())
                    || (spawnLocation != null && x == spawnLocation.getBlockX() && z == spawnLocation.getBlockZ())
                    || (mazeExit != null && x == mazeExit.getBlockX() && z == mazeExit.getBlockZ())) {
                continue;
            }
            if (isMazeWallColumn(x, z)) {
                clearMazeColumn(x, z);
                changed++;
            } else if (isMazeOpenCell(x, z)) {
                setMazeWallColumn(x, z);
                changed++;
            }
        }
        return changed;
    }

    /**
     * Carves an L-shaped corridor, running along X first and then along Z. The origin column
     * itself is not cleared. Each step opens one column until maxSegments is reached. From (0,0)
     * to an exit at (3,-2) with 4 segments, it opens (1,0), (2,0), (3,0) and (3,-1).
     */
    private int carveCorridorTowardExit(Location origin, int maxSegments) {
        if (mazeExit == null || origin == null || maxSegments <= 0) {
            return 0;
        }

        int carved = 0;
        int x = origin.getBlockX();
        int z = origin.getBlockZ();
        while (x != mazeExit.getBlockX() && carved < maxSegments) {
            x += x < mazeExit.getBlockX() ? 1 : -1;
            clearMazeColumn(x, z);
            carved++;
        }
        while (z != mazeExit.getBlockZ() && carved < maxSegments) {
            z += z < mazeExit.getBlockZ() ? 1 : -1;
            clearMazeColumn(x, z);
            carved++;
        }
        return carved;
    }

    private void revealMazeExitBeam(int seconds) {
        if (mazeExit == null || seconds <= 0) {
            return;
        }
        showDynamicMazeExitMarker(seconds);

        new BukkitRunnable() {
            private int remainingTicks = seconds * 20;

            @Override
            public void run() {
                // Stops on the first tick after the round ends or the exit is cleared. Otherwise
                // it stops once the countdown runs out.
                if (!running || world == null || mazeExit == null || remainingTicks <= 0) {
                    cancel();
                    return;
                }

                int beamTopY = dynamicMazeExitBeamTopY();
                // Draws the beam from the first air layer above the floor up to the capped top, so
                // its height follows the same limit as the marker.
                for (int y = floorY + 1; y <= beamTopY; y++) {
                    world.spawnParticle(Particle.END_ROD, mazeExit.getX(), y + 0.2, mazeExit.getZ(), 4, 0.07, 0.14, 0.07, 0.0);
                }
                world.spawnParticle(Particle.GLOW, mazeExit.getX(), beamTopY + 0.1, mazeExit.getZ(), 14, 0.18, 0.18, 0.18, 0.01);
                world.spawnParticle(Particle.HAPPY_VILLAGER, mazeExit.clone().add(0.0, 0.6, 0.0), 6, 0.2, 0.25, 0.2, 0.0);
                world.spawnParticle(Particle.FIREWORK, mazeExit.getX(), beamTopY + 0.4, mazeExit.getZ(), 10, 0.25, 0.25, 0.25, 0.02);
                // The timer repeats every 10 ticks, so a reveal of N seconds fires N * 2 times.
                // For example, 3 seconds gives 60 ticks and six bursts.
                remainingTicks -= 10;
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    private int dynamicMazeExitBeamTopY() {
        // The beam reaches at least 28 blocks above the floor, or interior height plus 18 if that
        // is more. An interior of 5 gives 28, and an interior of 12 gives 30.
        int desiredTopY = floorY + Math.max(interiorHeight() + 18, 28);
        if (world == null) {
            return desiredTopY;
        }
        // Kept two blocks under the build limit, so the marker placed 2.5 above still sits near
        // the top of the world.
        return Math.min(world.getMaxHeight() - 2, desiredTopY);
    }

    private void showDynamicMazeExitMarker(int seconds) {
        if (world == null || mazeExit == null || seconds <= 0) {
            return;
        }

        // Only one exit marker exists at a time. A new reveal removes the old one before spawning
        // its own.
        removeDynamicMazeExitMarker();
        Location displayLocation = new Location(
                world,
                mazeExit.getX(),
                dynamicMazeExitBeamTopY() + 2.5,
                mazeExit.getZ()
        );
        Entity entity = world.spawnEntity(displayLocation, EntityType.TEXT_DISPLAY);
        if (!(entity instanceof TextDisplay display)) {
            entity.remove();
            return;
        }

        // The marker is also added to the spawned-entity list, so round cleanup covers it even if
        // the timed removal never runs.
        spawnedEntities.add(display.getUniqueId());
        dynamicMazeExitMarkerId = display.getUniqueId();
        display.setBillboard(Display.Billboard.CENTER);
        display.setSeeThrough(true);
        display.setShadowed(true);
        display.setViewRange(4.0F);
        display.setDisplayWidth(6.0F);
        display.setDisplayHeight(3.0F);
        display.setBrightness(new Display.Brightness(15, 15));
        display.setDefaultBackground(false);
        display.setBackgroundColor(Color.fromARGB(96, 12, 12, 12));
        // (byte) -1 is 0xFF, which means fully opaque text.
        display.setTextOpacity((byte) -1);
        display.setTransformation(new Transformation(
                new Vector3f(0.0F, 0.0F, 0.0F),
                new Quaternionf(),
                new Vector3f(2.2F, 2.2F, 2.2F),
                new Quaternionf()
        ));
        display.setText(ChatColor.GOLD + "EXIT\n" + ChatColor.YELLOW + "DOWN HERE");
        UUID markerId = display.getUniqueId();
        // Only remove the marker if it has not been replaced by a newer one in the meantime.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (dynamicMazeExitMarkerId != null && dynamicMazeExitMarkerId.equals(markerId)) {
                removeDynamicMazeExitMarker();
            }
        }, seconds * 20L);
    }

    private void removeDynamicMazeExitMarker() {
        if (dynamicMazeExitMarkerId == null) {
            return;
        }
        // The entity may already be gone or unloaded. The stored id is cleared either way, so the
        // next reveal starts fresh.
        Entity entity = Bukkit.getEntity(dynamicMazeExitMarkerId);
        if (entity != null && entity.isValid()) {
            entity.remove();
        }
        dynamicMazeExitMarkerId = null;
    }

    private void applyMazeGlassReveal(int seconds) {
        if (seconds <= 0 || mazeWallTiles.isEmpty()) {
            return;
        }

        // Iterates a copy of the wall set. Glass covers the full wall height starting at the keyed
        // layer, floorY + 1, and reverts after the given seconds.
        for (BlockKey key : new ArrayList<>(mazeWallTiles)) {
            for (int dy = 0; dy < mazeWallHeight(); dy++) {
                placeTemporaryBlock(key.x(), key.y() + dy, key.z(), Material.GLASS, seconds);
            }
        }
    }

    private void clearMazeColumn(int x, int z) {
        // Each layer's temporary override is dropped before that layer is set to air.
        for (int dy = 1; dy <= mazeWallHeight(); dy++) {
            clearTemporaryBlockOverride(x, floorY + dy, z);
            setTrackedType(x, floorY + dy, z, Material.AIR);
        }
        // Wall keys always use floorY + 1 as y, matching how every other method builds them.
        mazeWallTiles.remove(new BlockKey(world.getName(), x, floorY + 1, z));
    }

    /**
     * The corner cell (minX+1, minZ+1) holds the start sign. Spawn therefore tries its neighbours
     * in order: +Z, +X, -Z, -X. It falls back to the corner cell only if all four are walls or
     * outside the play area.
     */
    private Location resolveMazeSpawnLocation(int minX, int minZ) {
        int startX = minX + 1;
        int startZ = minZ + 1;
        int[][] offsets = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
        for (int[] offset : offsets) {
            int candidateX = startX + offset[0];
            int candidateZ = startZ + offset[1];
            if (isInsidePlayable(candidateX, floorY + 1, candidateZ) && !isMazeWallColumn(candidateX, candidateZ)) {
                return ensureBreathableLocation(new Location(world, candidateX + 0.5, floorY + 1.0, candidateZ + 0.5, 0.0F, 0.0F));
            }
        }
        return ensureBreathableLocation(new Location(world, startX + 0.5, floorY + 1.0, startZ + 0.5, 0.0F, 0.0F));
    }

    private void placeMazeStartMarker(int minX, int minZ) {
        int markerX = minX + 1;
        int markerZ = minZ + 1;
        int signY = floorY + 1;
        setTrackedType(markerX, signY, markerZ, Material.OAK_SIGN);
        // Clears the block above the sign so the marker is never buried under a wall layer.
        setTrackedType(markerX, signY + 1, markerZ, Material.AIR);

        Block signBlock = world.getBlockAt(markerX, signY, markerZ);
        BlockData data = signBlock.getBlockData();
        if (data instanceof Rotatable rotatable) {
            rotatable.setRotation(mazeStartMarkerRotation(markerX, markerZ));
            // Block data and the sign state are written with physics off.
            signBlock.setBlockData(rotatable, false);
        }
        if (signBlock.getState() instanceof Sign sign) {
            applyMazeStartMarkerText(sign, Side.FRONT);
            applyMazeStartMarkerText(sign, Side.BACK);
            sign.update(true, false);
        }
    }

    private BlockFace mazeStartMarkerRotation(int markerX, int markerZ) {
        if (spawnLocation == null) {
            return BlockFace.EAST;
        }
        int dx = spawnLocation.getBlockX() - markerX;
        int dz = spawnLocation.getBlockZ() - markerZ;
        // Ties go to the X axis. A spawn one block south (+Z) of the sign gives SOUTH. A missing
        // spawn, or a spawn on the sign's own cell, gives EAST.
        if (Math.abs(dx) >= Math.abs(dz) && dx != 0) {
            return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        }
        if (dz != 0) {
            return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
        }
        return BlockFace.EAST;
    }

    private void applyMazeStartMarkerText(Sign sign, Side side) {
        sign.getSide(side).setLine(0, "START");
        sign.getSide(side).setLine(1, "HERE");
        sign.getSide(side).setColor(DyeColor.BLACK);
        sign.getSide(side).setGlowingText(false);
    }

    private void buildForgeRaceArena() {
        fillPlayableFloor(Material.DEEPSLATE_TILES, floorY);
        // Spawn is the centre of the cell four blocks north of the central crafting table.
        spawnLocation = ensureBreathableLocation(new Location(world, centerX + 0.5, floorY + 1.0, centerZ - 3.5, 0.0F, 0.0F));

        // Cleared before re-registering, so a rebuilt arena keeps no stations from an earlier
        // layout.
        forgeStations.clear();
        registerForgeStation(centerX, centerZ, Material.CRAFTING_TABLE);
        registerForgeStation(centerX + 1, centerZ, Material.FURNACE);
        registerForgeStation(centerX - 1, centerZ, Material.ANVIL);
        registerForgeStation(centerX, centerZ + 1, Material.BREWING_STAND);

        // One supply chest sits against each of the four walls, offset two blocks sideways from
        // the centre line.
        int wall = playHalf();
        placeForgeSupplyChest(centerX - 2, centerZ - wall,
                new ItemStack(Material.OAK_PLANKS, 48),
                new ItemStack(Material.STICK, 24),
                new ItemStack(Material.COBBLESTONE, 32),
                new ItemStack(Material.BOOK, 6),
                new ItemStack(Material.APPLE, 6)
        );
        placeForgeSupplyChest(centerX + 2, centerZ + wall,
                new ItemStack(Material.RAW_IRON, 32),
                new ItemStack(Material.RAW_GOLD, 40),
                new ItemStack(Material.COAL, 32),
                new ItemStack(Material.SAND, 48),
                new ItemStack(Material.OBSIDIAN, 10)
        );
        placeForgeSupplyChest(centerX - wall, centerZ + 2,
                forgePotionItem(PotionType.WATER, 8),
                new ItemStack(Material.NETHER_WART, 12),
                new ItemStack(Material.GLISTERING_MELON_SLICE, 6),
                new ItemStack(Material.BLAZE_POWDER, 16),
                new ItemStack(Material.GHAST_TEAR, 6),
                new ItemStack(Material.ENDER_EYE, 8)
        );
        placeForgeSupplyChest(centerX + wall, centerZ - 2,
                new ItemStack(Material.DIAMOND, 8),
                new ItemStack(Material.WHEAT, 18),
                new ItemStack(Material.SUGAR, 12),
                new ItemStack(Material.EGG, 8),
                new ItemStack(Material.MILK_BUCKET, 8),
                new ItemStack(Material.NAME_TAG, 4),
                new ItemStack(Material.EXPERIENCE_BOTTLE, 16),
                new ItemStack(Material.NETHERITE_SCRAP, 24)
        );

        // The board is loaded last, after stations and chests exist.
        loadForgeBaseRecipeBoard();
    }

    private void registerForgeStation(int x, int z, Material material) {
        setTrackedType(x, floorY + 1, z, material);
        forgeStations.put(new BlockKey(world.getName(), x, floorY + 1, z), material);
    }

    private void placeForgeSupplyChest(int x, int z, ItemStack... items) {
        setTrackedType(x, floorY + 1, z, Material.CHEST);
        // A solid block above a chest stops it from opening, so that space is set to air.
        setTrackedType(x, floorY + 2, z, Material.AIR);
        if (!(world.getBlockAt(x, floorY + 1, z).getState() instanceof Chest chest)) {
            return;
        }
        // Starts from an empty inventory and adds clones, so the caller's stacks are never
        // modified. Null items are skipped. If the block did not become a chest, nothing is
        // stocked.
        chest.getBlockInventory().clear();
        for (ItemStack item : items) {
            if (item != null) {
                chest.getBlockInventory().addItem(item.clone());
            }
        }
    }

    private void prepareForgeRacePlayer(Player player) {
        ensureForgeRaceSidebar(player);
        updateForgeRaceSidebar(player);
        player.sendMessage(ChatColor.YELLOW + "Loot the wall chests, then smelt, brew, craft, and anvil every recipe on the board.");
        player.sendMessage(ChatColor.GRAY + "Brew a Potion of Healing and rename a Name Tag to FORGED on the anvil.");
    }

    private void finishForgeRaceIfComplete() {
        // Progress is synced first so the check below uses the current board.
        syncForgeRaceProgress();
        if (!running || modeType != ModeType.FORGE_RACE || modeProgress < modeTarget) {
            return;
        }
        finishRound(true, "completed all forge objectives");
    }

    private void loadForgeBaseRecipeBoard() {
        forgeRecipeSlots.clear();
        for (ForgeRecipe recipe : BASE_FORGE_RECIPES) {
            forgeRecipeSlots.add(new ForgeRecipeSlot(recipe));
        }
        syncForgeRaceProgress();
    }

    private void resetForgeRecipesToHardMode() {
        forgeRecipeSlots.clear();
        // The board keeps the base board's size and cycles through the hard list. With five base
        // recipes, the board becomes netherite, crystal, netherite, crystal, netherite.
        for (int i = 0; i < BASE_FORGE_RECIPES.size(); i++) {
            forgeRecipeSlots.add(new ForgeRecipeSlot(HARD_FORGE_RECIPES.get(i % HARD_FORGE_RECIPES.size())));
        }
        syncForgeRaceProgress();
    }

    private int replaceRemainingForgeRecipesWithHarder(int count) {
        List<Integer> pending = pendingForgeRecipeIndexes();
        int replaced = 0;
        int hardIndex = 0;
        while (replaced < count && !pending.isEmpty()) {
            // Only pending slots are touched, chosen at random. Hard recipes are handed out in
            // list order, so the first replacement is always the netherite ingot.
            int slotIndex = pending.remove(random.nextInt(pending.size()));
            forgeRecipeSlots.get(slotIndex).setRecipe(HARD_FORGE_RECIPES.get(hardIndex % HARD_FORGE_RECIPES.size()));
            replaced++;
            hardIndex++;
        }
        syncForgeRaceProgress();
        return replaced;
    }

    private int completeForgeRecipes(int count) {
        List<Integer> pending = pendingForgeRecipeIndexes();
        int completed = 0;
        while (completed < count && !pending.isEmpty()) {
            int slotIndex = pending.remove(random.nextInt(pending.size()));
            forgeRecipeSlots.get(slotIndex).setCompleted(true);
            completed++;
        }
        syncForgeRaceProgress();
        return completed;
    }

    private void setForgeRaceToFinalCraft(ForgeRecipe finalRecipe) {
        if (finalRecipe == null || forgeRecipeSlots.isEmpty()) {
            syncForgeRaceProgress();
            return;
        }
        List<Integer> pending = pendingForgeRecipeIndexes();
        // The final craft goes into the first pending index, or into the last slot if everything
        // is already done. Every other slot is marked complete, so only this one counts toward the
        // target.
        int finalIndex = pending.isEmpty() ? forgeRecipeSlots.size() - 1 : pending.get(0);
        for (int i = 0; i < forgeRecipeSlots.size(); i++) {
            ForgeRecipeSlot slot = forgeRecipeSlots.get(i);
            if (i == finalIndex) {
                slot.setRecipe(finalRecipe);
                slot.setCompleted(false);
            } else {
                slot.setCompleted(true);
            }
        }
        syncForgeRaceProgress();
    }

    private ForgeRecipe pickRandomPendingForgeRecipe() {
        List<Integer> pending = pendingForgeRecipeIndexes();
        // Returns null when every slot on the board is complete.
        if (pending.isEmpty()) {
            return null;
        }
        return forgeRecipeSlots.get(pending.get(random.nextInt(pending.size()))).recipe();
    }

}
