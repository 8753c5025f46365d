package gg.cyreria.streamgames.games;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class PrototypeChallengeMode extends GameMode implements Listener {
    /**
     * Items are recognised by material plus this exact coloured name, so changing a colour or text
     * stops matching items already in the world.
     */
    private static final String REACTOR_CELL_NAME = ChatColor.GOLD + "Energy Cell";
    private static final String REACTOR_WASTE_NAME = ChatColor.DARK_GREEN + "Radioactive Waste";
    private static final String PORTAL_RUNE_NAME = ChatColor.LIGHT_PURPLE + "Correct Rune";
    private static final String PORTAL_CORRUPTED_RUNE_NAME = ChatColor.DARK_PURPLE + "Corrupted Rune";

    private final Random random = new Random();
    private final ModeType modeType;
    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;

    private final List<UUID> spawnedEntities = new ArrayList<>();

    private final List<BlockKey> reactorSockets = new ArrayList<>();
    private final Set<BlockKey> reactorFilledSockets = new HashSet<>();
    private final Set<BlockKey> reactorDoorBlocks = new HashSet<>();

    private final List<PortalShuffleFrame> portalFrames = new ArrayList<>();
    private final Set<BlockKey> portalDeadFrames = new HashSet<>();

    private int reactorJamSeconds;
    private int reactorDoorOpenSeconds;
    private int reactorHoldSeconds;
    private int reactorCellSpawnCooldown;

    private int portalRevealSeconds;
    private PortalShuffleSector portalSectorHint;
    private boolean portalSectorHintFalse;
    private BlockKey portalRealFrame;
    private BlockKey portalCommittedFrame;
    private boolean portalRevealAll;

    private record BlockKey(String worldName, int x, int y, int z) {}
    private double timeTwisterAngleDistance(double left, double right) {
        double normalizedLeft = normalizeTimeTwisterAngle(left);
        double normalizedRight = normalizeTimeTwisterAngle(right);
        double diff = Math.abs(normalizedLeft - normalizedRight);
        // Shortest way round the circle: 0.1 and 2π − 0.1 are 0.2 apart, not 2π − 0.2.
        return Math.min(diff, Math.PI * 2.0 - diff);
    }
    private double normalizeTimeTwisterAngle(double angle) {
        // Java's % keeps the sign of the dividend, so negative angles are shifted up: −π/2 becomes
        // 3π/2. The result lies in [0, 2π).
        double normalized = angle % (Math.PI * 2.0);
        if (normalized < 0) {
            normalized += Math.PI * 2.0;
        }
        return normalized;
    }
    private double timeTwisterHandReach() {
        // Corner distance of the square play area: with a half-width of 10 this is about 14.14.
        return Math.hypot(PrototypeChallengeMode.this.playHalf(), PrototypeChallengeMode.this.playHalf());
    }
    private Material timeTwisterFloorMaterial(int x, int z) {
        double distance = Math.hypot(x - centerX, z - centerZ);
        // Gold disc measured from the block's corner coordinate: offset (2,1) gives 2.236 and is
        // gold, offset (2,2) gives 2.83 and is stone.
        if (distance <= 2.25) {
            return Material.GOLD_BLOCK;
        }
        return Material.STONE_BRICKS;
    }
    private ItemStack createReactorEnergyCellItem() {
        ItemStack item = new ItemStack(Material.RAW_GOLD, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(REACTOR_CELL_NAME);
            item.setItemMeta(meta);
        }
        return item;
    }
    private boolean isReactorEnergyCell(ItemStack item) {
        if (item == null || item.getType() != Material.RAW_GOLD || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && REACTOR_CELL_NAME.equals(meta.getDisplayName());
    }
    private ItemStack createReactorWasteItem() {
        ItemStack item = new ItemStack(Material.SLIME_BALL, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(REACTOR_WASTE_NAME);
            item.setItemMeta(meta);
        }
        return item;
    }
    private boolean isReactorWaste(ItemStack item) {
        if (item == null || item.getType() != Material.SLIME_BALL || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && REACTOR_WASTE_NAME.equals(meta.getDisplayName());
    }
    private ItemStack createPortalRuneItem(boolean corrupted) {
        ItemStack item = new ItemStack(Material.AMETHYST_SHARD, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(corrupted ? PORTAL_CORRUPTED_RUNE_NAME : PORTAL_RUNE_NAME);
            item.setItemMeta(meta);
        }
        return item;
    }
    private boolean isPortalRune(ItemStack item) {
        if (item == null || item.getType() != Material.AMETHYST_SHARD || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && (PORTAL_RUNE_NAME.equals(meta.getDisplayName())
                || PORTAL_CORRUPTED_RUNE_NAME.equals(meta.getDisplayName()));
    }
    private boolean isCorruptedPortalRune(ItemStack item) {
        if (!isPortalRune(item)) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && PORTAL_CORRUPTED_RUNE_NAME.equals(meta.getDisplayName());
    }
    private boolean hasCorrectPortalRune(Player player) {
        if (player == null) {
            return false;
        }
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            // Corrupted runes also pass isPortalRune, so they are excluded here. Every slot index
            // is scanned, not just the hotbar.
            if (isPortalRune(item) && !isCorruptedPortalRune(item)) {
                return true;
            }
        }
        return false;
    }
    private void clearPortalRuneItems(Player player) {
        if (player == null) {
            return;
        }
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            // Removes correct and corrupted runes alike.
            if (isPortalRune(item)) {
                inventory.setItem(slot, null);
            }
        }
    }
    private void spawnReactorEnergyCellNear(Location around) {
        if (world == null || around == null) {
            return;
        }
        Location dropAt = nearbyPlayableDropLocation(around, 2, floorY + 1.2);
        if (dropAt == null) {
            return;
        }
        Item item = world.dropItem(dropAt, createReactorEnergyCellItem());
        // No pickup delay and zero velocity keep the cell where it was placed and let it be
        // grabbed immediately. Its UUID is tracked so it can be removed with the other spawned
        // entities.
        item.setPickupDelay(0);
        item.setVelocity(new Vector(0, 0, 0));
        item.setGlowing(true);
        spawnedEntities.add(item.getUniqueId());
        // The cooldown is set only when a cell actually drops, so a failed placement lets the next
        // check retry at once.
        reactorCellSpawnCooldown = 8;
        world.spawnParticle(Particle.ELECTRIC_SPARK, dropAt, 12, 0.25, 0.35, 0.25, 0.02);
    }
    private Location nearbyPlayableDropLocation(Location around, int radius, double minimumY) {
        if (world == null || around == null) {
            return null;
        }
        int spawnRadius = Math.max(0, radius);
        double targetY = Math.max(minimumY, around.getY());
        for (int i = 0; i < 20; i++) {
            // Offset is uniform in [−r, r]: radius 2 gives nextInt(5) − 2, so −2 to 2. Clamping
            // the radius keeps the nextInt bound at least 1.
            int x = around.getBlockX() + random.nextInt(spawnRadius * 2 + 1) - spawnRadius;
            int z = around.getBlockZ() + random.nextInt(spawnRadius * 2 + 1) - spawnRadius;
            // Only the column is tested at floor level; the returned height is targetY, which is
            // never below minimumY.
            if (isInsidePlayable(x, floorY + 1, z)) {
                return ensureBreathableLocation(new Location(world, x + 0.5, targetY, z + 0.5, 0f, 0f));
            }
        }
        // After 20 missed samples any playable floor block is used. This returns null only when
        // none exists.
        BlockKey fallback = randomPlayableFloorKey(floorY, null);
        if (fallback == null) {
            return null;
        }
        return ensureBreathableLocation(new Location(world, fallback.x() + 0.5,
                Math.max(minimumY, around.getY()), fallback.z() + 0.5, 0f, 0f));
    }

    private void ensureReactorEnergyCells() {
        if (modeType != ModeType.REACTOR_RUSH || world == null || reactorCellSpawnCooldown > 0) {
            return;
        }
        int active = 0;
        for (Entity entity : world.getEntities()) {
            if (entity instanceof Item item && isReactorEnergyCell(item.getItemStack())) {
                active++;
            }
        }
        // At most one loose cell exists at a time. Only dropped item entities are counted, so a
        // cell in a player's inventory lets another spawn. Spawning stops once every socket is
        // filled.
        if (active >= 1 || reactorFilledSockets.size() >= reactorSockets.size()) {
            return;
        }
        // Corners are inset by one block from the play edge.
        int[][] spawns = new int[][]{
                {centerX - playHalf() + 1, centerZ - playHalf() + 1},
                {centerX + playHalf() - 1, centerZ - playHalf() + 1},
                {centerX - playHalf() + 1, centerZ + playHalf() - 1},
                {centerX + playHalf() - 1, centerZ + playHalf() - 1}
        };
        int[] spawn = spawns[random.nextInt(spawns.length)];
        spawnReactorEnergyCellNear(new Location(world, spawn[0] + 0.5, floorY + 1.0, spawn[1] + 0.5));
    }

    private void updateReactorSocketVisuals() {
        for (BlockKey socket : reactorSockets) {
            setTrackedType(socket.x(), socket.y(), socket.z(),
                    reactorFilledSockets.contains(socket) ? Material.SEA_LANTERN : Material.REDSTONE_LAMP);
        }
    }

    private void updateReactorDoors() {
        // A jam overrides both the timed opening and the passive window, so jammed doors always
        // render as iron bars.
        boolean open = reactorJamSeconds <= 0 && (reactorDoorOpenSeconds > 0 || reactorPassiveDoorWindowActive());
        for (BlockKey door : reactorDoorBlocks) {
            setTrackedType(door.x(), door.y(), door.z(), open ? Material.AIR : Material.IRON_BARS);
        }
    }
    private boolean reactorPassiveDoorWindowActive() {
        if (modeType != ModeType.REACTOR_RUSH || reactorJamSeconds > 0) {
            return false;
        }
        int second = currentSecond();
        if (second < 10) {
            return false;
        }
        int cycleSecond = second - 10;
        // Passive doors open from second 10 in a 12-second cycle and stay open for its first 5
        // seconds: seconds 10–14 open, 15–21 shut, 22 opens again.
        return cycleSecond % 12 < 5;
    }
    private int reactorPassiveDoorWindowRemainingSeconds() {
        if (!reactorPassiveDoorWindowActive()) {
            return 0;
        }
        // At second 12 the cycle position is 2, so 3 seconds remain; inside the window the
        // position is below 5, so the result is 1 to 5.
        int cycleSecond = currentSecond() - 10;
        int cyclePosition = cycleSecond % 12;
        return Math.max(1, 5 - cyclePosition);
    }
    private int reactorPassiveDoorNextOpenSeconds() {
        if (modeType != ModeType.REACTOR_RUSH || reactorJamSeconds > 0
                || reactorDoorOpenSeconds > 0 || reactorPassiveDoorWindowActive()) {
            return 0;
        }
        int second = currentSecond();
        if (second < 10) {
            // Before the first cycle the countdown runs to second 10; after that, at second 17
            // (position 7) it is 12 − 7 = 5. A result of 0 means no countdown is shown, because
            // the doors are jammed, already open, or the mode is not REACTOR_RUSH.
            return 10 - second;
        }
        int cycleSecond = second - 10;
        int cyclePosition = cycleSecond % 12;
        return Math.max(1, 12 - cyclePosition);
    }
    private int reactorDisplayedDoorOpenSeconds() {
        if (reactorJamSeconds > 0) {
            return 0;
        }
        return Math.max(reactorDoorOpenSeconds, reactorPassiveDoorWindowRemainingSeconds());
    }

    private boolean isInsideReactorCore(Location location) {
        if (location == null || location.getWorld() == null || world == null || !location.getWorld().equals(world)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // Core is a 5×5 area centred on the center column, one to three blocks above the floor.
        return y >= floorY + 1 && y <= floorY + 3
                && x >= centerX - 2 && x <= centerX + 2
                && z >= centerZ - 2 && z <= centerZ + 2;
    }

    private void handleReactorSocketInteract(Player player, Block clicked) {
        // Needs a non-null world. Keys compare by world name as well as coordinates, so the key
        // must be built the same way as the socket keys.
        BlockKey key = new BlockKey(world.getName(), clicked.getX(), clicked.getY(), clicked.getZ());
        if (!reactorSockets.contains(key)) {
            return;
        }
        if (!isInsideReactorCore(player.getLocation())) {
            player.sendMessage(ChatColor.RED + "Step inside the reactor chamber to charge sockets.");
            player.playSound(player.getLocation(), Sound.BLOCK_IRON_DOOR_CLOSE, 0.7f, 0.8f);
            return;
        }
        if (reactorFilledSockets.contains(key)) {
            player.sendMessage(ChatColor.YELLOW + "That socket is already filled.");
            return;
        }
        if (hasReactorWaste(player)) {
            player.sendMessage(ChatColor.RED + "Drop the radioactive waste before charging a socket.");
            player.playSound(player.getLocation(), Sound.BLOCK_REDSTONE_TORCH_BURNOUT, 0.8f, 0.8f);
            return;
        }
        // The cell is consumed only after every earlier check passes, so a refused socket never
        // costs the player a cell.
        if (!consumeNamedMainHandItem(player, Material.RAW_GOLD, REACTOR_CELL_NAME)) {
            player.sendMessage(ChatColor.GOLD + "Hold an Energy Cell to charge this socket.");
            return;
        }
        reactorFilledSockets.add(key);
        // Any change to the filled set resets the hold timer; the fill and eject paths do the
        // same.
        reactorHoldSeconds = 0;
        updateReactorSocketVisuals();
        player.playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.8f, 1.2f);
        world.spawnParticle(Particle.ELECTRIC_SPARK, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5,
                14, 0.2, 0.2, 0.2, 0.02);
        player.sendMessage(ChatColor.AQUA + "Socket charged! " + reactorFilledSockets.size()
                + "/" + reactorSockets.size());
    }

    private boolean fillNextReactorSocket(boolean visuals) {
        return fillNextReactorSockets(1, visuals) > 0;
    }

    private int fillNextReactorSockets(int amount, boolean visuals) {
        int filled = 0;
        for (BlockKey socket : reactorSockets) {
            // A non-positive amount is treated as 1. Sockets are filled in list order, not at
            // random.
            if (filled >= Math.max(1, amount)) {
                break;
            }
            if (reactorFilledSockets.contains(socket)) {
                continue;
            }
            reactorFilledSockets.add(socket);
            reactorHoldSeconds = 0;
            if (visuals) {
                updateReactorSocketVisuals();
                world.spawnParticle(Particle.ELECTRIC_SPARK, socket.x() + 0.5, socket.y() + 0.5, socket.z() + 0.5,
                        14, 0.2, 0.2, 0.2, 0.02);
            }
            filled++;
        }
        return filled;
    }

    private int ejectFilledReactorSockets(int amount, boolean dropCells) {
        // Works on a copy so sockets can be removed from the set while picking. A non-positive
        // amount ejects nothing, unlike fillNextReactorSockets.
        List<BlockKey> filled = new ArrayList<>(reactorFilledSockets);
        int ejected = 0;
        while (ejected < amount && !filled.isEmpty()) {
            BlockKey socket = filled.remove(random.nextInt(filled.size()));
            reactorFilledSockets.remove(socket);
            reactorHoldSeconds = 0;
            if (dropCells) {
                Location dropAt = new Location(world,
                        socket.x() + 0.5, socket.y() + 1.0, socket.z() + 0.5, 0f, 0f);
                Item item = world.dropItem(dropAt, createReactorEnergyCellItem());
                item.setPickupDelay(0);
                // A small upward push pops the cell out above its socket.
                item.setVelocity(new Vector(0, 0.15, 0));
                spawnedEntities.add(item.getUniqueId());
            }
            world.spawnParticle(Particle.SMOKE, socket.x() + 0.5, socket.y() + 0.5, socket.z() + 0.5,
                    8, 0.2, 0.2, 0.2, 0.02);
            ejected++;
        }
        // Runs once after the loop, even when nothing was ejected.
        updateReactorSocketVisuals();
        return ejected;
    }

    private boolean hasReactorWaste(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (isReactorWaste(item)) {
                return true;
            }
        }
        return false;
    }
    private void buildPortalShuffleOraclePedestal() {
        // Crying obsidian marks the center, with four obsidian floor blocks set into the floor
        // around it.
        setTrackedType(centerX, floorY + 1, centerZ, Material.CRYING_OBSIDIAN);
        setTrackedType(centerX + 1, floorY, centerZ, Material.OBSIDIAN);
        setTrackedType(centerX - 1, floorY, centerZ, Material.OBSIDIAN);
        setTrackedType(centerX, floorY, centerZ + 1, Material.OBSIDIAN);
        setTrackedType(centerX, floorY, centerZ - 1, Material.OBSIDIAN);
    }
    private void buildPortalShuffleFrames() {
        // Three frames per side at offsets −8, 0 and 8, twelve blocks out, twelve frames in total.
        // Each entry key is the first of the frame's two open columns.
        int[] sideOffsets = new int[]{-8, 0, 8};
        for (int offset : sideOffsets) {
            addPortalShuffleFrame(centerX + offset - 1, centerZ - 12, true, 0, -1);
            addPortalShuffleFrame(centerX + offset - 1, centerZ + 12, true, 0, 1);
            addPortalShuffleFrame(centerX + 12 - 1, centerZ + offset - 1, false, 1, 0);
            addPortalShuffleFrame(centerX - 12, centerZ + offset - 1, false, -1, 0);
        }
    }
    private void addPortalShuffleFrame(int entryX, int entryZ, boolean xWide, int outwardX, int outwardZ) {
        portalFrames.add(new PortalShuffleFrame(
                new BlockKey(world.getName(), entryX, floorY + 1, entryZ),
                xWide, outwardX, outwardZ));
    }
    private void updatePortalShuffleVisuals() {
        for (PortalShuffleFrame frame : portalFrames) {
            renderPortalShuffleFrame(frame);
        }
    }
    private void renderPortalShuffleFrame(PortalShuffleFrame frame) {
        BlockKey entry = frame.entry();
        boolean dead = portalDeadFrames.contains(entry);
        // Priority is dead, then revealed, then sector hint, then plain. Reveal-all lights every
        // live frame, but the marker column appears only for a single exact reveal.
        boolean glowing = !dead && portalRevealSeconds > 0
                && (portalRevealAll || entry.equals(portalRealFrame));
        boolean exactReveal = !dead && portalRevealSeconds > 0
                && !portalRevealAll && entry.equals(portalRealFrame);
        boolean sectorHint = !dead && portalSectorHint != null && portalSectorHint.contains(frame);
        Material backing;
        Material cap;
        if (dead) {
            backing = Material.GRAY_STAINED_GLASS;
            cap = Material.GRAY_STAINED_GLASS;
        } else if (glowing) {
            backing = Material.YELLOW_STAINED_GLASS;
            cap = Material.GLOWSTONE;
        } else if (sectorHint) {
            // A false sector hint uses orange and shroomlight instead of light blue and sea
            // lantern.
            backing = portalSectorHintFalse ? Material.ORANGE_STAINED_GLASS : Material.LIGHT_BLUE_STAINED_GLASS;
            cap = portalSectorHintFalse ? Material.SHROOMLIGHT : Material.SEA_LANTERN;
        } else {
            backing = Material.PURPLE_STAINED_GLASS;
            cap = Material.PURPLE_STAINED_GLASS;
        }
        // Frame is four blocks wide and five tall: an obsidian border around a 2×3 opening cleared
        // to air. Backing is set one block outward, with the cap in its top row. Every block is
        // rewritten, so re-rendering after any state change is enough.
        if (frame.xWide()) {
            int z = entry.z();
            int left = entry.x() - 1;
            int right = entry.x() + 2;
            for (int x = left; x <= right; x++) {
                setTrackedType(x, floorY, z, Material.OBSIDIAN);
                setTrackedType(x, floorY + 4, z, Material.OBSIDIAN);
            }
            for (int y = floorY + 1; y <= floorY + 3; y++) {
                setTrackedType(left, y, z, Material.OBSIDIAN);
                setTrackedType(right, y, z, Material.OBSIDIAN);
                for (int x = entry.x(); x <= entry.x() + 1; x++) {
                    setTrackedType(x, y, z, Material.AIR);
                    setTrackedType(x, y, z + frame.outwardZ(), y == floorY + 3 ? cap : backing);
                }
            }
        } else {
            int x = entry.x();
            int north = entry.z() - 1;
            int south = entry.z() + 2;
            for (int z = north; z <= south; z++) {
                setTrackedType(x, floorY, z, Material.OBSIDIAN);
                setTrackedType(x, floorY + 4, z, Material.OBSIDIAN);
            }
            for (int y = floorY + 1; y <= floorY + 3; y++) {
                setTrackedType(x, y, north, Material.OBSIDIAN);
                setTrackedType(x, y, south, Material.OBSIDIAN);
                for (int z = entry.z(); z <= entry.z() + 1; z++) {
                    setTrackedType(x, y, z, Material.AIR);
                    setTrackedType(x + frame.outwardX(), y, z, y == floorY + 3 ? cap : backing);
                }
            }
        }
        setTrackedType(frame.markerBlockX(), floorY + 6, frame.markerBlockZ(),
                exactReveal ? Material.GLOWSTONE : Material.AIR);
        setTrackedType(frame.markerBlockX(), floorY + 7, frame.markerBlockZ(),
                exactReveal ? Material.LIGHTNING_ROD : Material.AIR);
    }

    private void handlePortalShuffleMovement(PlayerMoveEvent event) {
        Player streamer = event.getPlayer();
        if (streamer == null || world == null) {
            return;
        }
        // Once a frame is committed, every move goes to the commit lock and no other frame can
        // trigger.
        if (portalCommittedFrame != null) {
            lockPortalShuffleCommitPosition(event);
            return;
        }
        PortalShuffleFrame frame = currentPortalShuffleFrame(streamer);
        if (frame == null || portalDeadFrames.contains(frame.entry())) {
            return;
        }
        startPortalShuffleCommit(streamer, frame);
    }

    private PortalShuffleFrame currentPortalShuffleFrame(Player streamer) {
        if (streamer == null || world == null) {
            return null;
        }
        BoundingBox playerBox = streamer.getBoundingBox();
        for (PortalShuffleFrame frame : portalFrames) {
            // The first overlapping frame in list order wins. Dead frames are rejected by the
            // caller, not here.
            if (playerBox.overlaps(frame.triggerBox())) {
                return frame;
            }
        }
        return null;
    }

}
