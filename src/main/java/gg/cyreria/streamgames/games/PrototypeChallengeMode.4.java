package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Runs one prototype mode chosen by modeType. Arena, timer and streamer state live here, and a
 * repeating once-per-second loop drives them.
 */
public class PrototypeChallengeMode extends GameMode implements Listener {
    private final StreamGamesPlugin plugin;
    private final ModeType modeType;
    private final Map<BlockKey, TileChaosHazardState> tileChaosWarningTiles = new HashMap<>();
    private final Map<BlockKey, TileChaosHazardState> tileChaosCollapsedTiles = new HashMap<>();

    private boolean running;
    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;
    private int roundSeconds;
    private int remainingSeconds;
    private long elapsedTicks;
    private long timerPausedTicks;

    private UUID streamerId;
    private Location spawnLocation;

    private Location hotPotatoChargeOrigin;
    private int modeProgress;
    private int modeTarget;
    private int tileChaosNextSpinSecond;

    private int bombFuse;
    private int lavaFreezeSeconds;
    private int lavaFireRainSeconds;
    private int platformFreezeSeconds;
    private int platformFastSeconds;
    private int platformSpawnGraceSeconds;
    private int platformSameTileSeconds;

    private int reactorHoldSeconds;
    private int portalCorruption;
    private BlockKey platformCurrentTile;
    private BlockKey platformWarningTile;
    private Material platformWarningRestoreType;
    private BukkitTask platformWarningTask;
    private int platformShieldSeconds;
    private double peakHeight;
    private int bouncyAssistCooldownTicks;
    private BlockKey hotPotatoActiveSink;

    private BukkitTask loopTask;
    private BukkitTask bouncyAssistTask;

    /**
     * Equality compares world name and coordinates, so equal tiles match as map keys and in tile
     * comparisons.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }

    @EventHandler
    public void onStreamerDamage(EntityDamageEvent event) {
        // Cancels damage only for the streamer, only in PLATFORM_PARADOX, and only while shield
        // seconds remain.
        if (!running || modeType != ModeType.PLATFORM_PARADOX || platformShieldSeconds <= 0)
            return;
        if (!(event.getEntity() instanceof Player player) || !isStreamer(player))
            return;
        event.setCancelled(true);
        // Fall distance is reset so a fall taken while shielded does not hurt on a landing after
        // the shield ends.
        player.setFallDistance(0f);
        player.setFireTicks(0);
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!running || world == null || event.getLocation() == null)
            return;
        if (!event.getLocation().getWorld().equals(world))
            return;
        // Explosions in the arena world still happen but break no blocks. This covers the whole
        // world, not just the arena.
        event.blockList().clear();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The scoreboard is restored on every quit, even when no round is running.
        restoreSavedScoreboard(event.getPlayer());

        if (modeType == ModeType.PORTAL_SHUFFLE) {
            clearPortalRuneItems(event.getPlayer());
        }

        if (streamerId != null && streamerId.equals(event.getPlayer().getUniqueId())) {
            clearEffects(event.getPlayer());
            // With no streamer set, the next loop run picks and prepares a replacement.
            streamerId = null;
        }
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        if (!running || modeType != ModeType.HOT_POTATO)
            return;
        if (!isStreamer(event.getPlayer()))
            return;

        ItemStack dropped = event.getItemDrop().getItemStack();
        if (!isHotPotato(dropped))
            return;

        // Cancelling the drop keeps the stack with the player, and the spawned item entity is
        // removed as well.
        event.setCancelled(true);
        event.getItemDrop().remove();
        event.getPlayer().sendActionBar(ChatColor.RED + "Dump the charge in a cooler, not on the floor.");
    }

    private void startLoop() {
        // Runs every 20 ticks, so once per second, with the first run one second after start.
        loopTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    cancel();
                    loopTask = null;
                    return;
                }

                elapsedTicks += 20L;
                if (isTimerlessRound()) {
                    // In timerless rounds the paused ticks grow in step with elapsedTicks.
                    timerPausedTicks += 20L;
                }
                remainingSeconds = Math.max(0, roundSeconds - timerSecond());

                Player streamer = getStreamerPlayer();
                if (streamer == null) {
                    // A replacement streamer is teleported and re-equipped by prepareStreamer,
                    // just like at round start.
                    UUID replacement = pickStreamer(world, spawnLocation);
                    if (replacement != null) {
                        streamerId = replacement;
                        streamer = getStreamerPlayer();
                        if (streamer != null) {
                            prepareStreamer(streamer);
                        }
                    }
                }

                if (streamer != null) {
                    tickMode(streamer);
                }
                tickTemporaryMaterials();
                // Recomputed after the mode tick and temporary materials, so the end checks and
                // overlay see any change made during this second.
                remainingSeconds = Math.max(0, roundSeconds - timerSecond());

                // Mode-specific end conditions are checked before the timer. The first match ends
                // the round, and the overlay refresh is skipped for that run.
                if (modeType == ModeType.PORTAL_SHUFFLE && portalCorruption >= 10) {
                    finishRound(false, "portal corruption overloaded");
                    return;
                }
                if (modeType == ModeType.FORGE_RACE && modeProgress >= modeTarget) {
                    finishRound(true, "completed all forge objectives");
                    return;
                }
                // A win needs both full progress and at least 10 seconds of reactor hold.
                if (modeType == ModeType.REACTOR_RUSH && modeProgress >= modeTarget && reactorHoldSeconds >= 10) {
                    finishRound(true, "reactor fully charged");
                    return;
                }
                if (modeType == ModeType.TNT_SPLEEF && streamer != null
                        && streamer.getLocation().getY() <= floorY) {
                    finishRound(false, "fell through the spleef floor");
                    return;
                }
                if (modeType == ModeType.HOT_POTATO && bombFuse <= 0) {
                    if (streamer != null) {
                        // Power 2.0 with no fire and no block breaking, purely as a visual and
                        // damage cue.
                        world.createExplosion(streamer.getLocation(), 2.0f, false, false);
                    }
                    finishRound(false, "the hot potato detonated");
                    return;
                }

                // Timerless rounds never end on time. Otherwise timesOutAsLoss decides whether
                // running out the clock is a win or a loss.
                if (remainingSeconds <= 0 && !isTimerlessRound()) {
                    if (timesOutAsLoss()) {
                        finishRound(false, "time expired");
                    } else {
                        finishRound(true, "survived full timer");
                    }
                    return;
                }

                plugin.refreshOverlayState();
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    private void startBouncyAssistLoop() {
        if (modeType != ModeType.BOUNCY_ARENA) {
            return;
        }
        // Runs every tick, and the cooldown below counts ticks, not seconds.
        bouncyAssistTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running || modeType != ModeType.BOUNCY_ARENA || world == null) {
                    cancel();
                    bouncyAssistTask = null;
                    return;
                }
                Player streamer = getStreamerPlayer();
                if (streamer == null || !streamer.getWorld().equals(world)) {
                    return;
                }

                if (bouncyAssistCooldownTicks > 0) {
                    // The cooldown is decremented before the check. After it is set to 8, the next
                    // relaunch can happen 8 ticks later at the earliest.
                    bouncyAssistCooldownTicks--;
                }

                if (bouncyAssistCooldownTicks > 0 || !streamer.isOnGround()) {
                    return;
                }
                if (!isStandingOnSlime(streamer)) {
                    return;
                }

                // Relaunch upward, scaled slightly by the landing speed and capped.
                Vector velocity = streamer.getVelocity();
                double incomingFall = Math.max(0.0, -velocity.getY());
                // A standing landing gives 1.08, and a fall speed of 1.0 gives 1.08 + 0.12 = 1.20.
                // The 1.22 cap is reached from a fall speed of about 1.17 upward.
                double boost = Math.min(1.22, 1.08 + (incomingFall * 0.12));
                // Horizontal speed keeps 92% on each bounce, so sideways drift decays over
                // repeated bounces.
                streamer.setVelocity(new Vector(velocity.getX() * 0.92, boost, velocity.getZ() * 0.92));
                streamer.setFallDistance(0f);
                streamer.playSound(streamer.getLocation(), Sound.BLOCK_SLIME_BLOCK_STEP, 0.8f, 1.05f);
                bouncyAssistCooldownTicks = 8;
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void tickMode(Player streamer) {
        // Height is measured from floorY and only ever grows during the round.
        peakHeight = Math.max(peakHeight, streamer.getLocation().getY() - floorY);

        switch (modeType) {
            case TILE_CHAOS -> tickTileChaos(streamer);
            case LAVA_RISE -> tickLavaRise(streamer);
            case PLATFORM_PARADOX -> tickPlatformParadox(streamer);
            case DYNAMIC_MAZE -> tickDynamicMaze(streamer);
            case MINEFIELD_MERCY -> tickMinefieldMercy(streamer);
            case ZOMBIE_ONSLAUGHT -> tickZombieOnslaught(streamer);
            case FORGE_RACE -> tickForgeRace(streamer);
            case REACTOR_RUSH -> tickReactorRush(streamer);
            case PORTAL_SHUFFLE -> tickPortalShuffle(streamer);
            case HOT_POTATO -> tickHotPotato(streamer);
            case TIME_TWISTER -> tickTimeTwister(streamer);
            case GRAVITY_FLIP -> tickGravityFlip(streamer);
            case BOUNCY_ARENA -> tickBouncyArena(streamer);
            case TNT_SPLEEF -> tickTntSpleef(streamer);
            default -> {
            }
        }
    }

    private void applyGift(int coins, String username) {
        // Zero or negative coin amounts are ignored before any mode handler runs.
        if (coins <= 0) {
            return;
        }
        switch (modeType) {
            case TILE_CHAOS -> giftTileChaos(coins, username);
            case LAVA_RISE -> giftLavaRise(coins, username);
            case PLATFORM_PARADOX -> giftPlatformParadox(coins, username);
            case DYNAMIC_MAZE -> giftDynamicMaze(coins, username);
            case MINEFIELD_MERCY -> giftMinefieldMerch(coins, username);
            case ZOMBIE_ONSLAUGHT -> giftZombieOnslaught(coins, username);
            case FORGE_RACE -> giftForgeRace(coins, username);
            case REACTOR_RUSH -> giftReactorRush(coins, username);
            case PORTAL_SHUFFLE -> giftPortalShuffle(coins, username);
            case HOT_POTATO -> giftHotPotato(coins, username);
            case TIME_TWISTER -> giftTimeTwister(coins, username);
            case GRAVITY_FLIP -> giftGravityFlip(coins, username);
            case BOUNCY_ARENA -> giftBouncyArena(coins, username);
            case TNT_SPLEEF -> giftTntSpleef(coins, username);
            default -> {
            }
        }
    }

    private void buildBaseArena() {
        // The arena is a square of side 2 * arenaHalf + 1, so arenaHalf 10 gives 21 by 21. Every
        // column, boundary included, gets a floor block.
        int arenaHalf = arenaHalf();
        int wallHeight = wallHeight();
        int interiorHeight = interiorHeight();

        for (int x = centerX - arenaHalf; x <= centerX + arenaHalf; x++) {
            for (int z = centerZ - arenaHalf; z <= centerZ + arenaHalf; z++) {
                boolean boundary = x == (centerX - arenaHalf)
                        || x == (centerX + arenaHalf)
                        || z == (centerZ - arenaHalf)
                        || z == (centerZ + arenaHalf);

                setTrackedType(x, floorY, z, floorMaterialForMode());
                for (int y = 1; y <= wallHeight; y++) {
                    // Only the outer ring gets barriers, and only up to wallHeight. Everything
                    // above that up to interiorHeight is cleared to air.
                    setTrackedType(x, floorY + y, z, boundary ? Material.BARRIER : Material.AIR);
                }
                for (int y = wallHeight + 1; y <= interiorHeight; y++) {
                    setTrackedType(x, floorY + y, z, Material.AIR);
                }
            }
        }
    }

    private void buildModeSpecificArena() {
        switch (modeType) {
            case TILE_CHAOS -> {
                clearTileChaosAirspace();
                fillPlayableFloor(Material.WHITE_STAINED_GLASS, floorY);
                modeTarget = tileChaosTileCount();
                // Progress starts at the full tile count, meaning every tile is intact.
                modeProgress = modeTarget;
                tileChaosNextSpinSecond = tileChaosSpinIntervalSeconds();
            }
            case LAVA_RISE -> {
                fillPlayableFloor(Material.LAVA, floorY);
                placeCenterPlatform(Material.COBBLESTONE, floorY + 1, 1);
                // Up to 24 extra stepping stones. Null keys are skipped and repeated keys
                // overwrite the same block, so fewer may appear.
                for (int i = 0; i < 24; i++) {
                    BlockKey key = randomPlayableFloorKey(floorY + 1, null);
                    if (key == null) {
                        continue;
                    }
                    setTrackedType(key.x(), key.y(), key.z(), Material.COBBLESTONE);
                }
            }
            case PLATFORM_PARADOX -> buildPlatformParadoxArena();
            case DYNAMIC_MAZE -> {
                fillPlayableFloor(Material.POLISHED_ANDESITE, floorY);
                generateMaze();
            }
            case MINEFIELD_MERCY -> {
                buildMinefieldFloor();
                generateMinefield();
            }
            case ZOMBIE_ONSLAUGHT -> fillPlayableFloor(Material.STONE_BRICKS, floorY);
            case FORGE_RACE -> buildForgeRaceArena();
            case REACTOR_RUSH -> buildReactorRushArena();
            case PORTAL_SHUFFLE -> buildPortalShuffleArena();
            case HOT_POTATO -> buildHotPotatoArena();
            case TIME_TWISTER -> buildTimeTwisterArena();
            case GRAVITY_FLIP -> buildGravityFlipArena();
            case BOUNCY_ARENA -> {
                clearBouncyAirspace();
                buildBouncyFloor();
                buildBouncyVerticalPads();
                buildBouncyGoalMarker();
            }
            case TNT_SPLEEF -> buildTntSpleefArena();
            default -> {
            }
        }
    }

    private void prepareStreamer(Player player) {
        if (modeType == ModeType.MINEFIELD_MERCY) {
            teleportToMinefieldStart(player);
        } else if (spawnLocation != null) {
            player.teleport(spawnLocation);
        }

        if (modeType == ModeType.PLATFORM_PARADOX) {
            // Platform tracking is reset every time a streamer is prepared, giving 3 grace seconds
            // before a warning can start.
            clearPlatformParadoxWarning(true);
            platformCurrentTile = null;
            platformSameTileSeconds = 0;
            platformSpawnGraceSeconds = 3;
            platformShieldSeconds = 0;
        }
        if (modeType == ModeType.MINEFIELD_MERCY) {
            enforceMinefieldNoSprint(player);
        }

        player.getInventory().clear();
        player.setHealth(player.getAttribute(Attribute.MAX_HEALTH).getValue());
        // Food is left untouched in MINEFIELD_MERCY, so whatever enforceMinefieldNoSprint set just
        // before is not overwritten.
        if (modeType != ModeType.MINEFIELD_MERCY) {
            player.setFoodLevel(20);
            player.setSaturation(20f);
        }
        // Effects are cleared before the mode kit, so the potion effects given below survive.
        clearEffects(player);
        if (modeType == ModeType.TIME_TWISTER) {
            player.setInvulnerable(false);
        }

        switch (modeType) {
            case LAVA_RISE -> {
                player.getInventory().addItem(new ItemStack(Material.COBBLESTONE, 32));
            }
            case ZOMBIE_ONSLAUGHT -> {
                player.getInventory().addItem(new ItemStack(Material.IRON_SWORD, 1));
                player.getInventory().addItem(new ItemStack(Material.COOKED_BEEF, 16));
            }
            case FORGE_RACE -> prepareForgeRacePlayer(player);
            case HOT_POTATO -> {
                clearHotPotatoItems(player);
                // The origin is taken after the teleport above, so the fuse is based on the spawn
                // point and the active sink.
                hotPotatoChargeOrigin = player.getLocation().clone();
                bombFuse = hotPotatoFuseSeconds(hotPotatoChargeOrigin, hotPotatoActiveSink);
                giveHotPotatoItem(player);
                showHotPotatoTargetTitle(player, ChatColor.GOLD + "Charge Live");
            }
            case BOUNCY_ARENA -> {
                // Lasts one second longer than the round. For example, 120 seconds gives 2420
                // ticks. Amplifier 1 is level II.
                player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, roundSeconds * 20 + 20, 1, false, true, true));
            }
            case TNT_SPLEEF -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, roundSeconds * 20 + 20, 0, false, true, true));
            }
            default -> {
            }
        }
    }

    private void tickTileChaos(Player streamer) {
        int now = currentSecond();

        // Warnings are resolved before rebuilds, within the same second.
        resolveTileChaosWarnings(now);
        resolveTileChaosRebuilds(now);

        // A due spin waits until no tile is warning or collapsed, so spins never overlap.
        if (now >= tileChaosNextSpinSecond && tileChaosWarningTiles.isEmpty() && tileChaosCollapsedTiles.isEmpty()) {
            triggerTileChaosSpin(streamer);
        }

        syncTileChaosIntegrity();
    }

    private void tickLavaRise(Player streamer) {
        // Each freeze second pauses the rise. Without a freeze, lava rises by 1 on every loop
        // second divisible by 6.
        if (lavaFreezeSeconds > 0) {
            lavaFreezeSeconds--;
        } else {
            int tick = currentSecond();
            if (tick % 6 == 0) {
                raiseLava(1);
            }
        }

        refreshLavaLayers();

        if (lavaFireRainSeconds > 0) {
            lavaFireRainSeconds--;
            world.spawnParticle(Particle.FLAME, streamer.getLocation().add(0, 2.5, 0), 18, 1.8, 1.0, 1.8, 0.03);
            world.spawnParticle(Particle.LAVA, streamer.getLocation().add(0, 2.5, 0), 8, 1.5, 1.0, 1.5, 0.02);
            // Keeps at least 60 fire ticks, which is 3 seconds. The extra 1.0 damage each second
            // is skipped with fire resistance.
            streamer.setFireTicks(Math.max(streamer.getFireTicks(), 60));
            if (!streamer.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE)) {
                streamer.damage(1.0);
            }
        }

        // Ambient heat cues around the streamer.
        if (currentSecond() % 6 == 0) {
            world.spawnParticle(Particle.LAVA, streamer.getLocation(), 6, 0.5, 0.2, 0.5, 0.01);
        }
    }

    private void tickPlatformParadox(Player streamer) {
        trackPlatformParadoxTile(streamer);

        if (platformShieldSeconds > 0) {
            platformShieldSeconds--;
        }
        if (platformSpawnGraceSeconds > 0) {
            platformSpawnGraceSeconds--;
        }

        if (platformFreezeSeconds > 0) {
            platformFreezeSeconds--;
        }
        if (platformFastSeconds > 0) {
            platformFastSeconds--;
        }

        // Only one warning exists at a time. It needs the grace period over and 4 or more seconds
        // on the same tile.
        if (platformWarningTile == null
                && platformSpawnGraceSeconds <= 0
                && platformSameTileSeconds >= 4) {
            startPlatformParadoxWarning(platformCurrentTile);
        }

        // Platforms toggle 6 at a time every other second, or 10 every second during fast mode.
        // Freeze stops toggling entirely.
        int interval = platformFastSeconds > 0 ? 1 : 2;
        if (platformFreezeSeconds <= 0 && currentSecond() % interval == 0) {
            int amount = platformFastSeconds > 0 ? 10 : 6;
            if (amount > 0) {
                toggleRandomPlatforms(streamer, amount);
            }
        }
    }

    private void trackPlatformParadoxTile(Player streamer) {
        BlockKey currentTile = currentPlatformParadoxTile(streamer);
        if (currentTile == null) {
            // Leaving the tile layer resets the count, so standing time is never carried across a
            // gap.
            platformCurrentTile = null;
            platformSameTileSeconds = 0;
            return;
        }
        if (currentTile.equals(platformCurrentTile)) {
            platformSameTileSeconds++;
            return;
        }
        platformCurrentTile = currentTile;
        // The first second on a new tile counts as 1, so a warning can start on the fourth
        // consecutive second.
        platformSameTileSeconds = 1;
    }

    private BlockKey currentPlatformParadoxTile(Player streamer) {
        if (streamer == null || world == null || !streamer.getWorld().equals(world)) {
            return null;
        }

        int x = streamer.getLocation().getBlockX();
        int z = streamer.getLocation().getBlockZ();
        // The tile layer is always floorY + 1 under the streamer's column, whatever the streamer's
        // height, so a jump does not reset the count.
        if (!isInsidePlayable(x, floorY + 1, z)) {
            return null;
        }

        if (!isPlatformParadoxSolidTile(world.getBlockAt(x, floorY + 1, z).getType())) {
            return null;
        }

        return new BlockKey(world.getName(), x, floorY + 1, z);
    }

    private void startPlatformParadoxWarning(BlockKey tile) {
        if (tile == null || world == null) {
            return;
        }
        // Any earlier warning is cleared and restored first, so only one warning task is pending.
        clearPlatformParadoxWarning(true);
        Block block = world.getBlockAt(tile.x(), tile.y(), tile.z());
        Material currentType = block.getType();
        if (!isPlatformParadoxSolidTile(currentType)) {
            return;
        }
        platformWarningTile = tile;
        // The original material is kept so the tile can be restored after the red warning.
        platformWarningRestoreType = currentType;
        setTrackedType(tile.x(), tile.y(), tile.z(), Material.RED_CONCRETE);
        // Resolves 16 ticks (0.8 seconds) later.
        platformWarningTask = plugin.getServer().getScheduler().runTaskLater(plugin, this::resolvePlatformParadoxWarning, 16L);
    }

}
