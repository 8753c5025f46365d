package gg.cyreria.streamgames.games;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Prototype challenge modes keyed by modeType. The "Seconds" counters drop by one per tick call,
 * so each tick method is meant to run once a second.
 */
public class PrototypeChallengeMode extends GameMode implements Listener {
    private final ModeType modeType;
    private boolean running;
    private World world;

    private int centerX;
    private int centerZ;
    private int floorY;
    private int roundSeconds;
    private int remainingSeconds;
    private long elapsedTicks;
    private long timerPausedTicks;

    private double peakHeight;
    private int modeProgress;
    private int modeTarget;

    private int bombFuse;
    private int bombFreezeSeconds;
    private int successfulCools;
    private int hotPotatoRevealSeconds;
    private int hotPotatoHiddenSeconds;
    private int hotPotatoStickyHandsSeconds;
    private int hotPotatoOverloadSeconds;

    private int platformSameTileSeconds;
    private int minefieldImmunitySeconds;
    private int reactorJamSeconds;
    private int reactorFreezeSeconds;
    private int reactorDoorOpenSeconds;
    private int reactorRadiationSeconds;
    private int reactorHoldSeconds;
    private int reactorCellSpawnCooldown;
    private int portalLockSeconds;
    private int portalCorruption;
    private int portalHintSeconds;
    private int portalHoldSeconds;
    private int portalRevealSeconds;
    private int portalSectorHintSeconds;
    private boolean portalGiftedThisRound;
    private PortalShuffleSector portalSectorHint;
    private boolean portalSectorHintFalse;
    private BlockKey platformCurrentTile;
    private BlockKey platformWarningTile;
    private Material platformWarningRestoreType;
    private BukkitTask platformWarningTask;
    private BlockKey portalRealFrame;
    private BlockKey portalCommittedFrame;
    private BlockKey portalHintSlot;
    private Location portalCommitLockLocation;
    private boolean portalHintFalse;
    private boolean portalRevealAll;

    private final Set<BlockKey> platformTiles = new HashSet<>();
    private final List<BlockKey> minePathTiles = new ArrayList<>();
    private final Map<BlockKey, TntSpleefTileState> tntSpleefTiles = new HashMap<>();
    private final List<BlockKey> tntSpleefFloorKeys = new ArrayList<>();
    private int tntSpleefNextDecaySecond;
    private int tntSpleefObsidianSeconds;
    private int tileChaosPendingExtraHazards;
    private int tileChaosPendingAutoRepairs;
    private Location mineGoal;
    private final List<BlockKey> reactorSockets = new ArrayList<>();
    private final Set<BlockKey> reactorFilledSockets = new HashSet<>();
    private final List<PortalShuffleFrame> portalFrames = new ArrayList<>();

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
            this.previousAngle = angle;
            this.temporary = temporary;
            this.despawnSecond = despawnSecond;
            this.overdriveManaged = overdriveManaged;
            this.freezeSeconds = 0;
        }
    }

    private final List<ClockHand> timeTwisterHands = new ArrayList<>();
    private int timeTwisterNaturalHandCount;
    private int timeTwisterClockstopSeconds;
    private int timeTwisterSpeedUpSeconds;
    private int timeTwisterReverseSeconds;
    private int timeTwisterWidenSeconds;
    private int timeTwisterShieldSeconds;
    private int timeTwisterOverdriveSeconds;
    private int timeTwisterDamageCooldownSeconds;

    private int gravityLockSeconds;
    private int gravityAutoSurgeCooldown;
    private boolean gravityInverted;

    /**
     * Records compare by value, so a rebuilt key for the same world and coordinates matches in
     * platformTiles, the tile maps and equals checks.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }

    /**
     * Runs when the warning task fires. The task field is nulled first so the clear below does not
     * cancel the task that is running. The tile collapses only if it is still red concrete and the
     * streamer stands on it.
     */
    private void resolvePlatformParadoxWarning() {
        platformWarningTask = null;
        if (!running || modeType != ModeType.PLATFORM_PARADOX || platformWarningTile == null || world == null) {
            clearPlatformParadoxWarning(false);
            return;
        }
        BlockKey tile = platformWarningTile;
        // Something else already changed the tile, so the warning is dropped without restoring
        // over that change.
        if (world.getBlockAt(tile.x(), tile.y(), tile.z()).getType() != Material.RED_CONCRETE) {
            clearPlatformParadoxWarning(false);
            return;
        }
        Player streamer = getStreamerPlayer();
        BlockKey currentTile = currentPlatformParadoxTile(streamer);
        if (currentTile != null && tile.equals(currentTile)) {
            collapsePlatformParadoxWarningTile(streamer, tile);
            return;
        }
        // The streamer left the warned tile: restore it instead of collapsing it.
        clearPlatformParadoxWarning(true);
    }

    private void clearPlatformParadoxWarning() {
        clearPlatformParadoxWarning(true);
    }

    /**
     * Warning state is forgotten before any early return, so it is reset even when no block gets
     * restored.
     */
    private void clearPlatformParadoxWarning(boolean restoreBlock) {
        if (platformWarningTask != null) {
            platformWarningTask.cancel();
            platformWarningTask = null;
        }
        BlockKey warningTile = platformWarningTile;
        Material restoreType = platformWarningRestoreType;
        platformWarningTile = null;
        platformWarningRestoreType = null;
        if (!restoreBlock || warningTile == null || restoreType == null || world == null) {
            return;
        }
        // Restores only a tile that still shows the warning colour, leaving any later change
        // alone.
        if (world.getBlockAt(warningTile.x(), warningTile.y(), warningTile.z()).getType() == Material.RED_CONCRETE) {
            setTrackedType(warningTile.x(), warningTile.y(), warningTile.z(), restoreType);
        }
    }

    private void collapsePlatformParadoxWarningTile(Player streamer, BlockKey currentTile) {
        if (currentTile == null) {
            clearPlatformParadoxWarning(false);
            return;
        }
        Block block = world.getBlockAt(currentTile.x(), currentTile.y(), currentTile.z());
        // Copied before the tile becomes air so the break particles show the tile's former look.
        BlockData collapseData = block.getBlockData().clone();
        // Cleared without restoring, otherwise the red concrete would be set back just before
        // removal.
        clearPlatformParadoxWarning(false);
        platformTiles.remove(currentTile);
        setTrackedType(currentTile.x(), currentTile.y(), currentTile.z(), Material.AIR);
        world.spawnParticle(Particle.BLOCK,
                currentTile.x() + 0.5,
                currentTile.y() + 0.5,
                currentTile.z() + 0.5,
                10,
                0.22,
                0.18,
                0.22,
                0.0,
                collapseData);
        world.playSound(new Location(world, currentTile.x() + 0.5, currentTile.y() + 0.5, currentTile.z() + 0.5),
                Sound.BLOCK_STONE_BREAK,
                0.85f,
                0.9f);
        platformCurrentTile = null;
        platformSameTileSeconds = 0;
        if (streamer != null && streamer.isValid() && !streamer.isDead()) {
            // 40 ticks of Slow Falling (2 s) and a zeroed fall distance soften the drop through
            // the removed tile.
            streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 40, 0, false, true, true));
            streamer.setFallDistance(0f);
        }
    }

    private void tickDynamicMaze(Player streamer) {
        if (currentSecond() % 5 == 0) {
            world.spawnParticle(Particle.END_ROD, streamer.getLocation().add(0, 1, 0), 2, 0.2, 0.2, 0.2, 0.0);
        }
    }

    private void tickMinefieldMercy(Player streamer) {
        enforceMinefieldNoSprint(streamer);
        // Never below 1. A 20-tile path gives 19; an empty or one-tile path gives 1.
        modeTarget = Math.max(1, minePathTiles.size() - 1);
        // A negative index from the lookup shows as 0 progress.
        modeProgress = Math.max(0, findNearestMinefieldPathIndex(streamer.getLocation(), false));
        int second = currentSecond();
        if (minefieldImmunitySeconds > 0) {
            minefieldImmunitySeconds--;
            world.spawnParticle(Particle.TOTEM_OF_UNDYING, streamer.getLocation().add(0, 1, 0), 6, 0.25, 0.45, 0.25, 0.01);
        }
        // Reveals the path ahead at seconds 5, 13, 21, 29 and so on.
        if (second >= 5 && (second - 5) % 8 == 0) {
            revealMinefieldPathAhead(streamer.getLocation(), 2, 5);
        }
        // Squared distance under 1.0 means within one block of the goal.
        if (mineGoal != null && streamer.getLocation().distanceSquared(mineGoal) < 1.0) {
            finishRound(true, "reached the safe goal");
        }
    }

    private void tickZombieOnslaught(Player streamer) {
        int second = currentSecond();
        if (second == 5) {
            spawnMobNearStreamer(EntityType.ZOMBIE, 1);
        }
        if (second > 0 && second % 16 == 0) {
            spawnMobNearStreamer(EntityType.ZOMBIE, 1);
        }
        // Multiples of 32 are also multiples of 16, so at second 32 two zombies spawn.
        if (second > 0 && second % 32 == 0) {
            spawnMobNearStreamer(EntityType.ZOMBIE, 1);
        }
    }

    private void tickForgeRace(Player streamer) {
        int completed = consumeCraftedForgeRecipes(streamer);
        updateForgeRaceSidebar(streamer);
        // The completion check runs only on ticks where something was crafted.
        if (completed > 0) {
            finishForgeRaceIfComplete();
        }
    }

    private void tickReactorRush(Player streamer) {
        if (reactorFreezeSeconds > 0) {
            reactorFreezeSeconds--;
            // Takes back one second of ticks (20), clamped at 0, so frozen seconds do not count
            // against elapsed time.
            elapsedTicks = Math.max(0L, elapsedTicks - 20L);
            if (isTimerlessRound()) {
                timerPausedTicks = Math.max(0L, timerPausedTicks - 20L);
            }
        }
        if (reactorDoorOpenSeconds > 0) {
            reactorDoorOpenSeconds--;
        }
        if (reactorJamSeconds > 0) {
            reactorJamSeconds--;
        }
        if (reactorRadiationSeconds > 0) {
            reactorRadiationSeconds--;
            // 20.25 is 4.5 squared, so Wither applies within 4.5 blocks of the point above the
            // centre. Its 40 ticks are renewed each second while in range.
            if (streamer.getLocation().distanceSquared(new Location(world, centerX + 0.5, floorY + 1, centerZ + 0.5)) <= 20.25) {
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 40, 0, false, true, true));
                world.spawnParticle(Particle.SMOKE, streamer.getLocation().add(0, 1, 0), 8, 0.5, 0.6, 0.5, 0.02);
            }
        }
        if (reactorCellSpawnCooldown > 0) {
            reactorCellSpawnCooldown--;
        }
        updateReactorDoors();
        ensureReactorEnergyCells();
        updateReactorSocketVisuals();
        modeProgress = reactorFilledSockets.size();
        modeTarget = reactorSockets.size();
        // Counts consecutive seconds with every socket filled and resets when any empties. The
        // modeTarget check stops an empty socket list from counting as complete.
        if (modeProgress >= modeTarget && modeTarget > 0) {
            reactorHoldSeconds++;
        } else {
            reactorHoldSeconds = 0;
        }
    }

    private void tickPortalShuffle(Player streamer) {
        int second = currentSecond();
        if (portalLockSeconds > 0) {
            portalLockSeconds--;
        }
        if (portalRevealSeconds > 0) {
            portalRevealSeconds--;
            if (portalRevealSeconds <= 0) {
                portalRevealAll = false;
            }
        }
        if (portalSectorHintSeconds > 0) {
            portalSectorHintSeconds--;
            if (portalSectorHintSeconds <= 0) {
                portalSectorHint = null;
                portalSectorHintFalse = false;
            }
        }
        if (portalHintSeconds > 0) {
            portalHintSeconds--;
            spawnPortalShuffleOracleTrail();
            if (portalHintSeconds <= 0) {
                portalHintSlot = null;
                portalHintFalse = false;
            }
        }
        // Corruption: +1 every 30s up to 10, otherwise -1 every 6s while below 10. Below 5 the oracle
        // may point at the real frame late in an ungifted round; at 8+ it points at a trap.
        if (second > 0 && second % 30 == 0 && portalCorruption < 10) {
            // 30 is a multiple of 6, so a rise second never also decays. Example: 3 at second 30
            // becomes 4, then drops at 36, 42, 48 and 54 back to 0. Once at 10 it never decays.
            portalCorruption = Math.min(10, portalCorruption + 1);
            announcePortalShuffleBeat("Corruption intensifies: " + portalCorruption + "/10.");
        } else if (portalCorruption > 0 && portalCorruption < 10 && second > 0 && second % 6 == 0) {
            portalCorruption--;
        }
        if (portalCorruption < 5 && portalCommittedFrame == null && portalHintSeconds <= 0 && !portalGiftedThisRound && remainingSeconds <= 60 && second > 0 && second % 20 == 0) {
            startPortalShuffleOraclePulse(portalRealFrame, 2, false);
        }
        // Cannot fire in the same round state as the truthful pulse, because corruption cannot be
        // both below 5 and 8 or more.
        if (portalCorruption >= 8 && portalCommittedFrame == null && portalHintSeconds <= 0 && second > 0 && second % 12 == 0) {
            startPortalShuffleOraclePulse(randomPortalShuffleAliveTrap(), 2, true);
        }
        if (portalCommittedFrame != null) {
            portalHoldSeconds++;
            if (portalCommitLockLocation != null) {
                // While a commit lock is set, the streamer is held in place and cannot take fall
                // damage from it.
                streamer.setVelocity(new Vector(0, 0, 0));
                streamer.setFallDistance(0f);
            }
            if (portalHoldSeconds >= 2) {
                resolvePortalShuffleCommit(streamer);
                // Resolving a commit can end the round, so nothing else runs afterward.
                if (!running) {
                    return;
                }
            }
        }
        if (portalCorruption >= 8) {
            spawnPortalShuffleGlitchParticles();
        }
        spawnPortalShuffleOraclePedestalParticles();
        updatePortalShuffleVisuals();
        modeProgress = countAlivePortalShuffleFrames();
        // The target is at least 12 even with fewer frames.
        modeTarget = Math.max(12, portalFrames.size());
    }

    private void tickHotPotato(Player streamer) {
        ensureHotPotatoItem(streamer);
        // The fuse does not burn while frozen. There is no lower bound on it here.
        if (bombFreezeSeconds > 0) {
            bombFreezeSeconds--;
            world.spawnParticle(Particle.SNOWFLAKE, streamer.getLocation().add(0, 1, 0), 6, 0.3, 0.5, 0.3, 0.01);
        } else {
            bombFuse--;
        }
        if (hotPotatoRevealSeconds > 0) hotPotatoRevealSeconds--;
        if (hotPotatoHiddenSeconds > 0) hotPotatoHiddenSeconds--;
        if (hotPotatoStickyHandsSeconds > 0) hotPotatoStickyHandsSeconds--;
        if (hotPotatoOverloadSeconds > 0) {
            hotPotatoOverloadSeconds--;
            world.spawnParticle(Particle.ELECTRIC_SPARK, streamer.getLocation().add(0, 1, 0), 16, 0.45, 0.7, 0.45, 0.03);
            world.playSound(streamer.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.45f, 1.4f);
        }
        modeProgress = successfulCools;
        refreshHotPotatoSinks();
        highlightHotPotatoActiveSink(hotPotatoRevealSeconds > 0 || hotPotatoOverloadSeconds > 0);
    }

    private void tickTimeTwister(Player streamer) {
        currentSecond();
        if (timeTwisterNaturalHandCount != desiredTimeTwisterNaturalHands()) {
            configureTimeTwisterNaturalHands(desiredTimeTwisterNaturalHands());
        }
        // Captured before the countdown, so the last clockstop second still freezes the hands.
        boolean clockstopWasActive = timeTwisterClockstopSeconds > 0;
        if (timeTwisterClockstopSeconds > 0) {
            timeTwisterClockstopSeconds--;
            if (timeTwisterClockstopSeconds == 0) {
                world.playSound(new Location(world, centerX + 0.5, floorY + 1, centerZ + 0.5), Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 0.9f, 1.2f);
            }
        }
        if (timeTwisterSpeedUpSeconds > 0) {
            timeTwisterSpeedUpSeconds--;
        }
        if (timeTwisterReverseSeconds > 0) {
            timeTwisterReverseSeconds--;
        }
        if (timeTwisterWidenSeconds > 0) {
            timeTwisterWidenSeconds--;
        }
        if (timeTwisterShieldSeconds > 0) {
            timeTwisterShieldSeconds--;
            syncTimeTwisterShieldState(streamer);
            world.spawnParticle(Particle.END_ROD, streamer.getLocation().add(0, 1, 0), 16, 0.45, 0.7, 0.45, 0.02);
        } else {
            // Synced on both branches so the shield state drops on the same tick it expires.
            syncTimeTwisterShieldState(streamer);
        }
        if (timeTwisterOverdriveSeconds > 0) {
            timeTwisterOverdriveSeconds--;
            world.spawnParticle(Particle.FLAME, new Location(world, centerX + 0.5, floorY + 1, centerZ + 0.5), 24, playHalf() * 0.7, 0.3, playHalf() * 0.7, 0.02);
            if (timeTwisterOverdriveSeconds == 0) {
                clearTimeTwisterOverdriveHands();
            }
        }
        if (timeTwisterDamageCooldownSeconds > 0) {
            timeTwisterDamageCooldownSeconds--;
        }
        // Per-hand freezes do not count down during a clockstop.
        if (!clockstopWasActive) {
            for (ClockHand hand : timeTwisterHands) {
                if (hand.freezeSeconds > 0) {
                    hand.freezeSeconds--;
                }
            }
        }
        pruneTimeTwisterTemporaryHands();
        // Taken before advancing, so each hand's previousAngle keeps the angle from the last
        // second.
        snapshotTimeTwisterHandAngles();
        advanceTimeTwisterHands(clockstopWasActive);
        renderTimeTwisterHands();
        ClockHand hitHand = findTimeTwisterHitHand(streamer);
        if (hitHand != null) {
            hitByTimeTwisterHand(streamer, hitHand);
        }
        modeProgress = timeTwisterHealthPct(streamer);
        modeTarget = 100;
    }

    private void tickGravityFlip(Player streamer) {
        // A gravity lock pauses the surge cooldown; it does not reset it.
        if (gravityLockSeconds > 0) {
            gravityLockSeconds--;
        } else if (gravityAutoSurgeCooldown > 0) {
            gravityAutoSurgeCooldown--;
        }
        // Gravity counts as inverted exactly while the streamer has Levitation.
        gravityInverted = streamer.hasPotionEffect(PotionEffectType.LEVITATION);
        if (gravityLockSeconds <= 0 && gravityAutoSurgeCooldown <= 0) {
            triggerGravityAutoSurge(streamer);
            gravityAutoSurgeCooldown = gravityAutoSurgeIntervalSeconds();
        }
        // Height is measured above floorY + 1, never negative, and the peak only rises. Example: Y
        // at floorY + 7.8 gives a peak of 6.8 and progress of 6, capped at modeTarget.
        peakHeight = Math.max(peakHeight, Math.max(0, streamer.getLocation().getY() - (floorY + 1.0)));
        modeProgress = Math.min(modeTarget, Math.max(0, (int) Math.floor(peakHeight)));
        keepGravityFlipPhantomsInBounds(streamer);
        if (isTouchingGravityGoalWinZone(streamer)) {
            finishRound(true, "reached the floating island");
            return;
        }
    }

    private void tickBouncyArena(Player streamer) {
        refreshBouncyTimerlessJumpBoost(streamer);
        // Reads peakHeight without updating it here.
        modeProgress = Math.min(modeTarget, Math.max(0, (int) Math.floor(peakHeight)));
        if (isTouchingBouncyGoalBeacon(streamer)) {
            finishRound(true, "reached the top beacon");
        }
    }

    private void refreshBouncyTimerlessJumpBoost(Player streamer) {
        if (!isTimerlessRound() || streamer == null) return;
        // 80 ticks (4 s) at amplifier 1 (Jump Boost II), renewed every call so the effect never
        // lapses in timerless rounds.
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 4 * 20, 1, false, true, true), true);
    }

    private void tickTntSpleef(Player streamer) {
        Set<BlockKey> supportedTiles = tickTntSpleefSupport(streamer);
        if (tntSpleefObsidianSeconds > 0) {
            tntSpleefObsidianSeconds--;
            if (tntSpleefObsidianSeconds == 0) {
                endTntSpleefObsidianFortress();
            } else {
                world.spawnParticle(Particle.PORTAL, new Location(world, centerX + 0.5, floorY + 1, centerZ + 0.5), 24, playHalf() * 0.55, 0.1, playHalf() * 0.55, 0.02);
            }
        }

        int now = currentSecond();
        // The first decay comes at second 10, then every 10 s.
        if (tntSpleefNextDecaySecond <= 0) {
            tntSpleefNextDecaySecond = 10;
        }
        // Decay waits while the fortress stands, but the due second does not move. The checks then
        // catch up one per tick. Example: due at 30, fortress ends at 45, so cracks fall at 45
        // (next due 40) and at 46 (next due 50).
        if (tntSpleefObsidianSeconds <= 0 && now >= tntSpleefNextDecaySecond) {
            // Integer half of the round. With 120 s, the heavier 4 to 6 cracks start once 60 s or
            // fewer remain.
            int cracks = remainingSeconds <= roundSeconds / 2 ? randomBetween(4, 6) : randomBetween(2, 4);
            autoCrackTntSpleefTiles(cracks, supportedTiles);
            tntSpleefNextDecaySecond += 10;
        }
        spawnTntSpleefCrackedTileSmoke();
        // Progress is the count of tiles still tracked, out of the full floor.
        modeProgress = tntSpleefTiles.size();
        modeTarget = tntSpleefFloorKeys.size();
    }

    /**
     * Tiers are checked from the top, so each gift triggers only its highest tier. Zero or
     * negative coins do nothing.
     */
    private void giftTileChaos(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (coins >= 999) {
            resetTileChaosSpinState();
            repairTileChaosToFull(Material.WHITE_STAINED_GLASS);
            fortifyTileChaosFloor(Material.BEDROCK, 20);
            syncTileChaosIntegrity();
            announceGift(username, "help: rebuilt the whole floor + bedrock for 20s");
            return;
        }
        if (coins >= 499) {
            int warned = queueTileChaosCollapsePatch(streamer, 2, 2, 3);
            if (warned > 0 && streamer != null) {
                stackPotionEffect(streamer, PotionEffectType.LEVITATION, 1, 0);
            }
            if (warned > 0) announceGift(username, "hinder: telegraphed " + warned + " collapse tiles + brief Levitation");
            else announceGift(username, "hinder: fortified floor blocked the collapse trap");
            return;
        }
        if (coins >= 99) {
            // Without a streamer this tier returns with no announcement.
            if (streamer == null) return;
            int shattered = shatterTileChaosRing(streamer);
            syncTileChaosIntegrity();
            if (shattered > 0) announceGift(username, "hinder: shattered ring around player");
            else announceGift(username, "hinder: fortified floor blocked the ring shatter");
            return;
        }
        if (coins >= 5) {
            int repaired = repairTileChaosTilesNearPlayer(streamer, 2, Material.WHITE_STAINED_GLASS);
            if (streamer != null) stackPotionEffect(streamer, org.bukkit.potion.PotionEffectType.SLOW_FALLING, 5, 0);
            syncTileChaosIntegrity();
            if (repaired > 0) announceGift(username, "help: repaired " + repaired + " nearby danger tiles + Slow Falling");
            else {
                // If nothing nearby needed repair, two auto-repairs are banked for later crack
                // tiles.
                tileChaosPendingAutoRepairs += 2;
                announceGift(username, "help: next 2 crack tiles will auto-repair + Slow Falling");
            }
            return;
        }
        if (coins >= 1) {
            // 1 to 4 coins add that many extra crack tiles to the next spin.
            int extraHazards = Math.max(1, coins * 1);
            tileChaosPendingExtraHazards += extraHazards;
            announceGift(username, "hinder: next spin rigged with +" + extraHazards + " crack tiles");
        }
    }
}
