package gg.cyreria.streamgames.games;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs one of several challenge modes chosen by modeType, and is its own event listener. Most
 * handlers do nothing unless running is true and world is set. The mode-specific branches only act
 * when modeType matches.
 */
public class PrototypeChallengeMode extends GameMode implements Listener {
    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final ModeType modeType;
    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    private final List<UUID> spawnedEntities = new ArrayList<>();
    private final List<PortalShuffleFrame> portalFrames = new ArrayList<>();
    private final Set<BlockKey> hotPotatoCheckpointSinks = new HashSet<>();
    private final List<ClockHand> timeTwisterHands = new ArrayList<>();
    private boolean running;
    private String completedState;
    private World world;
    private int floorY;
    private int roundSeconds;
    private int remainingSeconds;
    private Location spawnLocation;
    private Location mazeExit;
    private int modeProgress;
    private int modeTarget;
    private int tileChaosPendingExtraHazards;
    private int bombFuse;
    private int bombFreezeSeconds;
    private int successfulCools;
    private int hotPotatoStickyHandsSeconds;
    private int hotPotatoOverloadSeconds;
    private int lavaLevelY;
    private int platformFreezeSeconds;
    private int platformFastSeconds;
    private int minefieldImmunitySeconds;
    private int reactorJamSeconds;
    private int reactorRadiationSeconds;
    private int reactorHoldSeconds;
    private int portalCorruption;
    private int platformShieldSeconds;
    private int timeTwisterClockstopSeconds;
    private int timeTwisterSpeedUpSeconds;
    private int timeTwisterReverseSeconds;
    private int timeTwisterWidenSeconds;
    private int timeTwisterShieldSeconds;
    private int timeTwisterOverdriveSeconds;
    private int tntSpleefObsidianSeconds;
    private int tntSpleefArmageddonShotsRemaining;
    private int gravityLockSeconds;
    private int gravityAutoSurgeCooldown;
    private boolean gravityInverted;
    private double peakHeight;
    private BlockKey hotPotatoActiveSink;
    private BukkitTask loopTask;
    private BukkitTask bouncyAssistTask;

    /**
     * Equality is by value on the world name and coordinates. That lets onPlayerInteract build a
     * fresh key for a clicked block and match it against hotPotatoCheckpointSinks and
     * hotPotatoActiveSink.
     */
    private record BlockKey(String worldName, int x, int y, int z) {}

    @Override
    public void stop() {
        running = false;
        if (loopTask != null) {
            loopTask.cancel();
            loopTask = null;
        }
        if (bouncyAssistTask != null) {
            bouncyAssistTask.cancel();
            bouncyAssistTask = null;
        }
        clearTntSpleefTasks();
        clearPlatformParadoxExpiryWarnings();
        clearPlatformParadoxWarning(false);
        HandlerList.unregisterAll(this);
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            if (modeType == ModeType.HOT_POTATO) {
                clearHotPotatoItems(streamer);
            }
            if (modeType == ModeType.MINEFIELD_MERCY) {
                restoreMinefieldMovementState(streamer);
            }
            if (modeType == ModeType.TIME_TWISTER) {
                streamer.setInvulnerable(false);
            }
            clearEffects(streamer);
        }
        if (modeType == ModeType.PORTAL_SHUFFLE) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                clearPortalRuneItems(online);
            }
        }
        restoreSavedScoreboards();
        clearHostilesInArena();
        removeSpawnedEntities();
        evacuateAmbientLivingFromArena();
        clearLooseItemsInArena();
        evacuatePlayersFromArena();
        clearTrackedFluids();
        restoreTerrain();
        // A null completedState means the round ended without a result, so only that case records
        // a "stopped" line.
        if (completedState == null) {
            overlayState.recordSystem(modeType.displayName + " stopped");
        }
        plugin.refreshOverlayState();
    }

    @Override
    public void handleEvent(GameEvent event) {
        // Coin events that arrive while the mode is not running, or null events, are dropped
        // without touching the overlay.
        if (!running || event == null) {
            return;
        }
        applyGift(event.getCoins(), event.getUsername());
        plugin.refreshOverlayState();
    }

    @Override public boolean isRunning() { return running; }

    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        // Timerless rounds leave out timerSeconds and timerDirection. Overlay readers should check
        // timerMode before reading those keys.
        if (isTimerlessRound()) {
            state.put("timer", "No timer");
            state.put("timerMode", "off");
        } else {
            state.put("timer", formatDuration(remainingSeconds));
            state.put("timerSeconds", remainingSeconds);
            state.put("timerDirection", "down");
        }
        state.put("maxSeconds", roundSeconds);
        state.put("status", completedState == null ? "running" : completedState);
        // TILE_CHAOS leaves out progress and target and reports its spin, phase and hazard keys
        // instead. FORGE_RACE also exposes modeProgress as score.
        if (modeType != ModeType.TILE_CHAOS) {
            state.put("progress", modeProgress);
            state.put("target", modeTarget);
        }
        if (modeType == ModeType.FORGE_RACE) state.put("score", modeProgress);
        state.put("bombFuse", bombFuse);
        state.put("bombFreeze", bombFreezeSeconds);
        // This is an empty string whenever the sink is hidden, so the overlay never receives a
        // null.
        state.put("hotPotatoTarget", hotPotatoSinkVisible() ? hotPotatoSinkLabel(hotPotatoActiveSink) : "");
        state.put("hotPotatoStickyHands", hotPotatoStickyHandsSeconds);
        state.put("hotPotatoOverload", hotPotatoOverloadSeconds);
        state.put("lavaLevelY", lavaLevelY);
        state.put("lavaRisePct", lavaRisePercent());
        state.put("portalCorruption", portalCorruption);
        state.put("gravityLock", gravityLockSeconds);
        state.put("gravityNextSurge", gravityAutoSurgeCooldown);
        state.put("gravityInverted", gravityInverted);
        state.put("peakHeight", peakHeight);
        if (modeType == ModeType.PORTAL_SHUFFLE) {
            state.put("portalAlive", countAlivePortalShuffleFrames());
            state.put("portalTotal", portalFrames.size());
        }
        if (modeType == ModeType.TILE_CHAOS) {
            state.put("tileChaosNextSpin", tileChaosSecondsUntilNextSpin());
            state.put("tileChaosPhase", tileChaosPhase());
            state.put("tileChaosPendingHazards", tileChaosPendingExtraHazards);
        }
        if (modeType == ModeType.TIME_TWISTER) {
            state.put("timeTwisterHandCount", timeTwisterHands.size());
            state.put("timeTwisterFrozenHandCount", timeTwisterFrozenHandCount());
            state.put("timeTwisterFrozenSeconds", timeTwisterMaxFrozenSeconds());
            state.put("timeTwisterClockstop", timeTwisterClockstopSeconds);
            state.put("timeTwisterSpeedUp", timeTwisterSpeedUpSeconds);
            state.put("timeTwisterReverse", timeTwisterReverseSeconds);
            state.put("timeTwisterWiden", timeTwisterWidenSeconds);
            state.put("timeTwisterShield", timeTwisterShieldSeconds);
            state.put("timeTwisterOverdrive", timeTwisterOverdriveSeconds);
        }
        if (modeType == ModeType.TNT_SPLEEF) {
            state.put("tntSpleefFortress", tntSpleefObsidianSeconds);
            state.put("tntSpleefArmageddonShots", tntSpleefArmageddonShotsRemaining);
        }
        if (modeType == ModeType.PLATFORM_PARADOX) {
            state.put("platformFreeze", platformFreezeSeconds);
            state.put("platformFast", platformFastSeconds);
            state.put("platformShield", platformShieldSeconds);
        }
        if (modeType == ModeType.MINEFIELD_MERCY) {
            Player streamer = getStreamerPlayer();
            // minefieldRowsLeft is left out entirely while the streamer is offline.
            // minefieldShield is always present.
            if (streamer != null) {
                state.put("minefieldRowsLeft", minefieldRowsLeft(streamer.getLocation()));
            }
            state.put("minefieldShield", minefieldImmunitySeconds);
        }
        if (modeType == ModeType.REACTOR_RUSH) {
            state.put("reactorHold", reactorHoldSeconds);
            state.put("reactorDoorOpen", reactorDisplayedDoorOpenSeconds());
            state.put("reactorJam", reactorJamSeconds);
            state.put("reactorRadiation", reactorRadiationSeconds);
            state.put("reactorNextDoorOpen", reactorPassiveDoorNextOpenSeconds());
        }
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!running || world == null) {
            return;
        }
        Block block = event.getBlock();
        if (!block.getWorld().equals(world) || !isInsideArena(block.getX(), block.getY(), block.getZ())) {
            return;
        }
        if (!isStreamer(event.getPlayer())) {
            event.setCancelled(true);
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!running || world == null) {
            return;
        }
        Block block = event.getBlockPlaced();
        if (!block.getWorld().equals(world) || !isInsideArena(block.getX(), block.getY(), block.getZ())) {
            return;
        }
        if (modeType == ModeType.MINEFIELD_MERCY) {
            event.setCancelled(true);
            return;
        }
        if (modeType != ModeType.LAVA_RISE) {
            return;
        }
        if (!isStreamer(event.getPlayer())
                || !isInsidePlayable(block.getX(), block.getY(), block.getZ())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onArenaFluidSpread(BlockFromToEvent event) {
        if (world == null || (originalBlocks.isEmpty() && !running)) {
            return;
        }

        Block source = event.getBlock();
        Block destination = event.getToBlock();
        if (!source.getWorld().equals(world) || !isContainedArenaFluid(source.getType())) {
            return;
        }
        if (isInsideArena(source.getX(), source.getY(), source.getZ())
                || isInsideArena(destination.getX(), destination.getY(), destination.getZ())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!running || world == null || spawnLocation == null) {
            return;
        }
        if (!isStreamer(event.getPlayer())) {
            return;
        }
        if (modeType == ModeType.MINEFIELD_MERCY) {
            enforceMinefieldNoSprint(event.getPlayer());
        }
        // Leaving the arena world sends the streamer back to spawn. BOUNCY_ARENA is the exception
        // and lets it go.
        Location to = event.getTo();
        if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
            if (modeType == ModeType.BOUNCY_ARENA) {
                return;
            }
            maybeSendGravityFlipResetMessage(event.getPlayer());
            event.getPlayer().teleport(spawnLocation);
            return;
        }

        if (modeType == ModeType.BOUNCY_ARENA) {
            // Two blocks below the floor counts as a fatal fall. For example, with floorY 64 a Y
            // of 62.0 or lower kills. Fall distance is raised to at least 40 before the lethal
            // damage.
            if (to.getY() <= floorY - 2.0) {
                event.getPlayer().setFallDistance(Math.max(40.0f, event.getPlayer().getFallDistance()));
                event.getPlayer().damage(1000.0);
                finishRound(false, "died to fall damage");
                return;
            }
            if (isTouchingBouncyGoalBeacon(event.getPlayer())) {
                finishRound(true, "reached the top beacon");
            }
            return;
        }
        if (modeType == ModeType.GRAVITY_FLIP && isTouchingGravityGoalWinZone(event.getPlayer())) {
            finishRound(true, "reached the floating island");
            return;
        }
        // Outside the playable box, each mode decides whether this is a loss. Anything not caught
        // below is sent back to spawn.
        if (!isInsidePlayable(to.getBlockX(), to.getBlockY(), to.getBlockZ())) {
            if (modeType == ModeType.TILE_CHAOS && isInsideTileChaosFallColumn(to.getBlockX(), to.getBlockZ())) {
                // A fall through the glass only loses after dropping 10 blocks under the floor.
                // For example, with floorY 64 the loss happens at block Y 54 or lower.
                if (to.getBlockY() <= floorY - 10) {
                    finishRound(false, "fell through the glass floor");
                }
                return;
            }
            // Only columns above the play area count. Falling outside that XZ range sends the
            // streamer back to spawn instead.
            if (modeType == ModeType.TNT_SPLEEF
                    && to.getBlockX() >= playMinX() && to.getBlockX() <= playMaxX()
                    && to.getBlockZ() >= playMinZ() && to.getBlockZ() <= playMaxZ()) {
                if (to.getY() <= floorY) {
                    finishRound(false, "fell through the spleef floor");
                }
                return;
            }
            if (modeType == ModeType.LAVA_RISE && to.getBlockY() < lavaRisePlayableMinY()) {
                // The loss message depends on whether the lava has reached the floor yet.
                if (lavaLevelY >= floorY) {
                    finishRound(false, "burned in the lava");
                } else {
                    finishRound(false, "fell below the lava pit");
                }
                return;
            }
            if (modeType == ModeType.PLATFORM_PARADOX && to.getBlockY() <= floorY) {
                // A shielded rescue ends the handling for this move. If there is no shield or the
                // rescue fails, the round is lost.
                if (platformShieldSeconds > 0 && rescueShieldedPlatformParadoxFall(event.getPlayer())) {
                    return;
                }
                finishRound(false, "fell into the lava");
                return;
            }
            maybeSendGravityFlipResetMessage(event.getPlayer());
            event.getPlayer().teleport(spawnLocation);
            return;
        }

        if (modeType == ModeType.DYNAMIC_MAZE && mazeExit != null
                && to.getBlockX() == mazeExit.getBlockX() && to.getBlockZ() == mazeExit.getBlockZ()) {
            finishRound(true, "reached the maze exit");
            return;
        }

        if (modeType == ModeType.PORTAL_SHUFFLE) {
            handlePortalShuffleMovement(event);
            // Portal handling can end the round, so nothing after it should run.
            if (!running) {
                return;
            }
        }

        if (modeType == ModeType.MINEFIELD_MERCY) {
            handleMinefieldStep(event.getPlayer(), to);
        }

        // The step only triggers when the block position changes. That stops repeated triggers
        // from small moves within the same block. The block checked is the one directly under the
        // target position.
        if (modeType == ModeType.TNT_SPLEEF) {
            Block below = world.getBlockAt(to.getBlockX(), to.getBlockY() - 1, to.getBlockZ());
            Location from = event.getFrom();
            if (from == null
                    || from.getBlockX() != to.getBlockX()
                    || from.getBlockY() != to.getBlockY()
                    || from.getBlockZ() != to.getBlockZ()) {
                handleTntSpleefStep(event.getPlayer(), below);
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!running || world == null) {
            return;
        }
        if (!isStreamer(event.getPlayer())) {
            return;
        }
        // Interact fires once for each hand, so only the main-hand call is handled.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }

        Block clicked = event.getClickedBlock();
        if (!clicked.getWorld().equals(world)) {
            return;
        }

        if (modeType == ModeType.HOT_POTATO
                && isHotPotatoSinkMaterial(clicked.getType())
                && isInsideArena(clicked.getX(), clicked.getY(), clicked.getZ())) {
            // Cancelling the event suppresses the sink block's normal use even when the cool
            // fails. Checks run in this order: the charge must be held, sticky hands must be off,
            // then the block must be a checkpoint or the active sink.
            event.setCancelled(true);
            ItemStack main = event.getPlayer().getInventory().getItemInMainHand();
            if (!isHotPotato(main)) {
                event.getPlayer().sendActionBar(ChatColor.RED + "Hold the live charge to cool it.");
                return;
            }
            if (hotPotatoStickyHandsSeconds > 0) {
                event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.BLOCK_CHAIN_PLACE, 0.7f, 0.8f);
                event.getPlayer().sendActionBar(ChatColor.RED + "Sticky hands jammed the charge for " + hotPotatoStickyHandsSeconds + "s");
                return;
            }
            BlockKey clickedKey = new BlockKey(world.getName(), clicked.getX(), clicked.getY(), clicked.getZ());
            boolean checkpointSink = hotPotatoCheckpointSinks.contains(clickedKey);
            boolean activeSink = hotPotatoActiveSink != null && hotPotatoActiveSink.equals(clickedKey);
            if (!checkpointSink && !activeSink) {
                event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.7f, 0.8f);
                event.getPlayer().sendActionBar(ChatColor.RED + "Wrong cooler");
                return;
            }

            consumeHotPotatoItem(event.getPlayer());
            successfulCools++;
            modeProgress = successfulCools;
            world.spawnParticle(Particle.SPLASH, clicked.getLocation().add(0.5, 0.8, 0.5), 24, 0.25, 0.2, 0.25, 0.02);
            event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.BLOCK_BUBBLE_COLUMN_UPWARDS_INSIDE, 0.8f, 1.2f);
            // When modeTarget is 0 or less, the first successful cool wins the round.
            if (successfulCools >= modeTarget) {
                finishRound(true, "banked all hot charges");
                return;
            }
            // The next charge is only started when the round continues.
            startNextHotPotatoCharge(event.getPlayer(), true);
            event.getPlayer().sendActionBar(ChatColor.AQUA + "Charge banked! " + successfulCools + "/" + modeTarget);
            return;
        }

        if (modeType == ModeType.REACTOR_RUSH) {
            handleReactorSocketInteract(event.getPlayer(), clicked);
        }
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!running || world == null) {
            return;
        }
        // Spawns with reason CUSTOM pass through, so entities created through the API are not
        // blocked. Every other spawn inside the arena is cancelled.
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM) {
            return;
        }
        Location location = event.getLocation();
        if (!location.getWorld().equals(world)) {
            return;
        }
        if (!isInsideArena(location.getBlockX(), location.getBlockY(), location.getBlockZ())) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler
    public void onArenaEntityDeath(EntityDeathEvent event) {
        // This is not gated on running. Non-player deaths in the arena never drop items or XP, and
        // the dead entity is removed from the tracked list.
        if (world == null) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player || !entity.getWorld().equals(world)) {
            return;
        }
        if (!isInsideArena(entity.getLocation().getBlockX(), entity.getLocation().getBlockY(), entity.getLocation().getBlockZ())) {
            return;
        }
        event.getDrops().clear();
        event.setDroppedExp(0);
        spawnedEntities.remove(entity.getUniqueId());
    }

    @EventHandler
    public void onStreamerDeath(PlayerDeathEvent event) {
        if (!running) {
            return;
        }
        if (!isStreamer(event.getEntity())) {
            return;
        }
        // Drops and XP are cleared for every mode before any mode-specific handling.
        event.getDrops().clear();
        event.setDroppedExp(0);
        if (modeType == ModeType.BOUNCY_ARENA) {
            // In BOUNCY_ARENA the streamer keeps inventory and level. Only a death whose last
            // damage cause was FALL ends the round. Any other death just respawns the streamer.
            event.setKeepInventory(true);
            event.setKeepLevel(true);
            EntityDamageEvent damageEvent = event.getEntity().getLastDamageCause();
            EntityDamageEvent.DamageCause cause = damageEvent == null ? null : damageEvent.getCause();
            if (cause == EntityDamageEvent.DamageCause.FALL) {
                finishRound(false, "died to fall damage");
            }
            return;
        }
        if (modeType == ModeType.DYNAMIC_MAZE) {
            finishRound(false, describeDynamicMazeDefeat(event.getEntity()));
            return;
        }
        if (modeType == ModeType.TIME_TWISTER) {
            finishRound(false, "hit by a clock hand");
            return;
        }
        if (modeType == ModeType.HOT_POTATO) {
            event.getDrops().removeIf(this::isHotPotato);
            event.setDroppedExp(0);
        }
        finishRound(false, "streamer died");
    }

    @EventHandler
    public void onStreamerRespawn(PlayerRespawnEvent event) {
        if (!running || modeType != ModeType.BOUNCY_ARENA || !isStreamer(event.getPlayer())) {
            return;
        }
        Player streamer = event.getPlayer();
        float yaw = streamer.getLocation().getYaw();
        float pitch = streamer.getLocation().getPitch();
        // The respawn point keeps the facing the streamer had at death.
        event.setRespawnLocation(bouncySpawnLocation(yaw, pitch));
        // Preparation is deferred by one tick so it applies to the respawned player. The check is
        // repeated because the round may have ended in the meantime.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (running && isStreamer(streamer)) {
                prepareStreamer(streamer);
                streamer.sendMessage(ChatColor.YELLOW + "Keep bouncing and touch the beacon to win.");
            }
        });
    }

    @EventHandler
    public void onPlayerToggleSprint(PlayerToggleSprintEvent event) {
        if (!running || modeType != ModeType.MINEFIELD_MERCY || !isStreamer(event.getPlayer())) {
            return;
        }
        // Only the start of a sprint is cancelled. Stopping a sprint is always let through.
        if (!event.isSprinting()) {
            return;
        }
        event.setCancelled(true);
        enforceMinefieldNoSprint(event.getPlayer());
    }

    @EventHandler
    public void onPlayerJump(PlayerJumpEvent event) {
        if (!running || modeType != ModeType.MINEFIELD_MERCY || !isStreamer(event.getPlayer())) {
            return;
        }
        // Cancelling the jump alone can leave upward motion, so vertical velocity and fall
        // distance are reset as well.
        event.setCancelled(true);
        event.getPlayer().setVelocity(event.getPlayer().getVelocity().setY(0.0));
        event.getPlayer().setFallDistance(0.0f);
    }
}
