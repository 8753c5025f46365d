package gg.cyreria.streamgames.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Each gift handler checks coin tiers from highest to lowest and returns after the first match, so
 * only one tier applies. Each tier rolls once between help and hinder. Coins below 1 match no tier
 * and do nothing.
 */
public class PrototypeChallengeMode extends GameMode implements Listener {

    private final Random random = new Random();
    /**
     * This holds the sockets in a fixed order. Its size is used as the upper bound when every
     * filled socket should be ejected.
     */
    private final List<BlockKey> reactorSockets = new ArrayList<>();

    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;

    private Location hotPotatoChargeOrigin;
    private int bombFuse;
    private int bombFreezeSeconds;
    private int hotPotatoRevealSeconds;
    private int hotPotatoHiddenSeconds;
    private int hotPotatoStickyHandsSeconds;
    private int hotPotatoOverloadSeconds;

    private int reactorJamSeconds;
    private int reactorFreezeSeconds;
    private int reactorDoorOpenSeconds;
    private int reactorRadiationSeconds;
    private int reactorHoldSeconds;

    private int portalLockSeconds;
    private int portalCorruption;
    private boolean portalGiftedThisRound;

    private int timeTwisterClockstopSeconds;
    private int timeTwisterSpeedUpSeconds;
    private int timeTwisterReverseSeconds;
    private int timeTwisterWidenSeconds;
    private int timeTwisterShieldSeconds;
    private int timeTwisterOverdriveSeconds;

    private int gravityLockSeconds;
    private int gravityAutoSurgeCooldown;

    private BlockKey hotPotatoActiveSink;

    private void giftReactorRush(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }

        if (coins >= 999) {
            boolean help = rollHelp(0.50D);
            if (help) {
                reactorFreezeSeconds = stackSeconds(reactorFreezeSeconds, 12);
                stackPotionEffect(streamer, PotionEffectType.REGENERATION, 12, 0);
                int filled = fillNextReactorSockets(3, true);
                world.spawnParticle(Particle.ELECTRIC_SPARK, centerX + 0.5, floorY + 2.0, centerZ + 0.5, 20, 0.8, 0.6, 0.8, 0.02);
                announceGift(username, "help: meltdown frozen for 12s + Regen 12s"
                        + (filled > 0 ? " + filled " + filled + " sockets" : " + all sockets already charged"));
            } else {
                // Passing the full socket count makes every filled socket eligible for ejection.
                // Hold progress is wiped along with them.
                int scrambled = ejectFilledReactorSockets(reactorSockets.size(), false);
                reactorHoldSeconds = 0;
                reactorJamSeconds = stackSeconds(reactorJamSeconds, 12);
                reactorDoorOpenSeconds = 0;
                reactorRadiationSeconds = stackSeconds(reactorRadiationSeconds, 12);
                // The door refresh runs only after the jam and open timers are set, so it sees the
                // sealed state. Zeroing the open timer first keeps a running shortcut from leaving
                // the doors open.
                updateReactorDoors();
                announceGift(username, "hinder: overload scrambled " + scrambled + " sockets + sealed doors for 12s + radiation for 12s");
                // The lift is added to the current velocity rather than replacing it, so existing
                // motion is kept.
                streamer.setVelocity(streamer.getVelocity().add(new Vector(0.0D, 0.55D, 0.0D)));
                world.strikeLightningEffect(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5));
                world.spawnParticle(Particle.EXPLOSION, centerX + 0.5, floorY + 2.0, centerZ + 0.5, 4, 0.18, 0.18, 0.18, 0.0);
                world.spawnParticle(Particle.ELECTRIC_SPARK, centerX + 0.5, floorY + 2.0, centerZ + 0.5, 16, 0.8, 0.8, 0.8, 0.02);
            }
            return;
        }

        if (coins >= 499) {
            boolean help = rollHelp(0.45D);
            if (help) {
                boolean filled = fillNextReactorSocket(true);
                announceGift(username, filled ? "help: instantly filled one socket" : "help: all sockets already charged");
            } else {
                int ejected = ejectFilledReactorSockets(1, true);
                announceGift(username, ejected > 0 ? "hinder: ejected one filled socket" : "hinder: no charged socket to eject");
            }
            return;
        }

        if (coins >= 99) {
            boolean help = rollHelp(0.50D);
            if (help) {
                reactorDoorOpenSeconds = stackSeconds(reactorDoorOpenSeconds, 15);
                // Opening and jamming are exclusive. Each side clears the other's timer before the
                // doors are refreshed.
                reactorJamSeconds = 0;
                updateReactorDoors();
                announceGift(username, "help: shortcut doors opened for 15s");
            } else {
                reactorJamSeconds = stackSeconds(reactorJamSeconds, 10);
                reactorDoorOpenSeconds = 0;
                reactorRadiationSeconds = stackSeconds(reactorRadiationSeconds, 10);
                updateReactorDoors();
                announceGift(username, "hinder: doors sealed for 10s + radiation zone");
            }
            return;
        }

        if (coins >= 5) {
            boolean help = rollHelp(0.55D);
            if (help) {
                spawnReactorEnergyCellNear(streamer.getLocation());
                announceGift(username, "help: spawned an energy cell nearby");
            } else {
                streamer.getInventory().addItem(createReactorWasteItem());
                announceGift(username, "hinder: radioactive waste blocks socket charging");
            }
            return;
        }

        if (coins >= 1) {
            boolean help = rollHelp(0.60D);
            if (help) {
                stackPotionEffect(streamer, PotionEffectType.SPEED, 3, 0);
                world.spawnParticle(Particle.ELECTRIC_SPARK, streamer.getLocation().add(0.0, 1.0, 0.0), 12, 0.35, 0.5, 0.35, 0.02);
                announceGift(username, "help: Speed + safe sparks");
            } else {
                stackPotionEffect(streamer, PotionEffectType.SLOWNESS, 3, 0);
                stackPotionEffect(streamer, PotionEffectType.NAUSEA, 2, 0);
                announceGift(username, "hinder: slowness + screen shake");
            }
        }
    }

    private void giftPortalShuffle(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }
        // This flag is set once a streamer is present, whatever the tier or roll. It is set even
        // when coins are below 1 and nothing else happens.
        portalGiftedThisRound = true;

        if (coins >= 999) {
            boolean help = rollHelp(0.50D);
            if (help) {
                portalLockSeconds = stackSeconds(portalLockSeconds, 12);
                stackPortalShuffleReveal(10, false);
                announceGift(username, "help: truth surge revealed the real portal for 10s + anchored reality for 12s");
            } else {
                // Corruption is capped at 10. For example, 8 + 4 gives 10.
                portalCorruption = Math.min(10, portalCorruption + 4);
                int resurrected = resurrectAllPortalShuffleTraps();
                // Any running lock is dropped before the forced shuffle, so an earlier help lock
                // does not outlast this hinder.
                portalLockSeconds = 0;
                shufflePortalShuffleReal(true);
                jitterTeleport(streamer, 3);
                // 60 ticks is 3s of blindness.
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0, false, true, true));
                announceGift(username, "hinder: void storm resurrected " + resurrected + " dead portals + shuffled reality + corruption +4");
            }
            return;
        }

        if (coins >= 499) {
            boolean help = rollHelp(0.40D);
            if (help) {
                portalLockSeconds = stackSeconds(portalLockSeconds, 30);
                stackPortalShuffleSectorHint(portalShuffleRealSector(), 10, false);
                announceGift(username, "help: real portal locked for 30s + sector hint");
            } else {
                portalLockSeconds = 0;
                portalCorruption = Math.min(10, portalCorruption + 1);
                boolean shifted = shufflePortalShuffleReal(true);
                spawnMobNearStreamer(EntityType.ENDERMAN, 2);
                announceGift(username, shifted
                        ? "hinder: force-shuffled the real portal + 2 endermen + corruption +1"
                        : "hinder: no alternate portal to shuffle to + 2 endermen + corruption +1");
            }
            return;
        }

        if (coins >= 99) {
            boolean help = rollHelp(0.50D);
            if (help) {
                int collapsed = collapsePortalShuffleTraps(3);
                announceGift(username, "help: dimensional narrowing collapsed " + collapsed + " trap portals");
            } else {
                stackPortalShuffleReveal(10, true);
                announceGift(username, "hinder: illusion made every portal glow gold for 10s");
            }
            return;
        }

        if (coins >= 5) {
            boolean help = rollHelp(0.55D);
            if (help) {
                stackPortalShuffleSectorHint(portalShuffleRealSector(), 6, false);
                announceGift(username, "help: oracle marked the correct sector");
            } else {
                // The false sector is drawn separately from the real one used by the help branch.
                PortalShuffleSector falseSector = randomPortalShuffleHintSector(true);
                // The false sector may be null. It is still handed to the hint, and the
                // announcement reports a fizzle in that case.
                stackPortalShuffleSectorHint(falseSector, 6, true);
                announceGift(username, falseSector == null
                        ? "hinder: false oracle fizzled"
                        : "hinder: false oracle marked the wrong sector");
            }
            return;
        }

        if (coins >= 1) {
            boolean help = rollHelp(0.60D);
            if (help) {
                BlockKey removed = eliminateRandomPortalShuffleTrap();
                announceGift(username, removed == null
                        ? "help: no trap portal left to eliminate"
                        : "help: eliminated one trap portal");
            } else {
                BlockKey resurrected = resurrectRandomPortalShuffleTrap();
                if (resurrected != null) {
                    // Corruption rises only when a dead trap actually came back.
                    portalCorruption = Math.min(10, portalCorruption + 1);
                }
                announceGift(username, resurrected == null
                        ? "hinder: no dead trap portal available to resurrect"
                        : "hinder: resurrected a dead trap portal + corruption +1");
            }
        }
    }

    private void giftHotPotato(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }

        if (coins >= 999) {
            // Unlike the other tiers, this top tier and the 99-coin tier use a plain coin flip, so
            // help and hinder are always 50/50 here and cannot be tuned through rollHelp.
            boolean help = random.nextBoolean();
            if (help) {
                // The hot potato timers use Math.max rather than stackSeconds. A repeat gift
                // raises a timer to at least its value but never adds to what is already running,
                // so 4s left plus this gift gives 6s, not 10s.
                bombFreezeSeconds = Math.max(bombFreezeSeconds, 6);
                createHotPotatoCheckpointSink(streamer, 6);
                // 120 ticks is 6s at amplifier 1 (Resistance II), matching the 6s freeze.
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 120, 1, false, true, true));
                hotPotatoRevealSeconds = Math.max(hotPotatoRevealSeconds, 4);
                refreshHotPotatoSinks();
                announceGift(username, "help: fuse frozen for 6s + emergency sink");
            } else {
                hotPotatoOverloadSeconds = Math.max(hotPotatoOverloadSeconds, 4);
                // This only ever shortens the fuse. A fuse of 10 drops to 3, while a fuse already
                // at 2 stays at 2.
                bombFuse = Math.min(bombFuse, 3);
                retargetHotPotatoSink(true);
                hotPotatoRevealSeconds = Math.max(hotPotatoRevealSeconds, 4);
                refreshHotPotatoSinks();
                world.strikeLightningEffect(streamer.getLocation());
                world.spawnParticle(Particle.EXPLOSION, streamer.getLocation().add(0.0, 1.0, 0.0), 4, 0.18, 0.18, 0.18, 0.0);
                world.spawnParticle(Particle.ELECTRIC_SPARK, streamer.getLocation().add(0.0, 1.0, 0.0), 16, 0.45, 0.7, 0.45, 0.02);
                announceGift(username, "hinder: overload countdown engaged");
            }
            return;
        }
        if (coins >= 499) {
            boolean help = rollHelp(0.45D);
            if (help) {
                // The fuse is recomputed from the current charge origin and active sink instead of
                // receiving a fixed bonus.
                bombFuse = hotPotatoFuseSeconds(hotPotatoChargeOrigin, hotPotatoActiveSink);
                hotPotatoRevealSeconds = Math.max(hotPotatoRevealSeconds, 4);
                refreshHotPotatoSinks();
                announceGift(username, "help: coolant burst reset fuse");
            } else {
                // The halved fuse is floored at 1, so this hinder can never set the fuse to zero.
                // For example, 5 becomes 2, and 1 becomes max(1, 0) = 1.
                bombFuse = Math.max(1, bombFuse / 2);
                hotPotatoHiddenSeconds = Math.max(hotPotatoHiddenSeconds, 2);
                retargetHotPotatoSink(true);
                refreshHotPotatoSinks();
                announceGift(username, "hinder: overheat halved fuse");
            }
            return;
        }
        if (coins >= 99) {
            boolean help = random.nextBoolean();
            if (help) {
                createHotPotatoCheckpointSink(streamer, 6);
                hotPotatoRevealSeconds = Math.max(hotPotatoRevealSeconds, 4);
                refreshHotPotatoSinks();
                announceGift(username, "help: checkpoint sink deployed");
            } else {
                hotPotatoStickyHandsSeconds = Math.max(hotPotatoStickyHandsSeconds, 5);
                // 100 ticks is 5s, matching the 5s sticky hands timer.
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 1, false, true, true));
                announceGift(username, "hinder: sticky hands jammed the charge");
            }
            return;
        }
        if (coins >= 5) {
            boolean help = rollHelp(0.55D);
            if (help) {
                hotPotatoRevealSeconds = Math.max(hotPotatoRevealSeconds, 4);
                refreshHotPotatoSinks();
                showHotPotatoTargetTitle(streamer, ChatColor.AQUA + "Cooler Marked");
                announceGift(username, "help: cooler beacon revealed");
            } else {
                hotPotatoHiddenSeconds = Math.max(hotPotatoHiddenSeconds, 3);
                retargetHotPotatoSink(true);
                refreshHotPotatoSinks();
                announceGift(username, "hinder: active cooler rerolled");
            }
            return;
        }
        if (coins >= 1) {
            boolean help = rollHelp(0.60D);
            if (help) {
                // The fuse bonus is capped at 16. For example, 15 + 2 gives 16.
                bombFuse = Math.min(16, bombFuse + 2);
                announceGift(username, "help: +2s fuse");
            } else {
                // The fuse is floored at 1 here as well. For example, 2 - 2 gives 1, not 0.
                bombFuse = Math.max(1, bombFuse - 2);
                announceGift(username, "hinder: -2s fuse");
            }
        }
    }

    private void giftTimeTwister(int coins, String username) {
        // Unlike the other gift handlers, this one continues when no streamer is online. The timer
        // effects still apply, and only the streamer-specific parts are guarded.
        Player streamer = getStreamerPlayer();
        if (coins >= 999) {
            boolean help = rollHelp(0.50D);
            if (help) {
                timeTwisterClockstopSeconds = stackSeconds(timeTwisterClockstopSeconds, 20);
                if (streamer != null) {
                    AttributeInstance maxHealth = streamer.getAttribute(Attribute.MAX_HEALTH);
                    // A missing max-health attribute falls back to 20. The cap is floored at 1 so
                    // setHealth always receives a positive value.
                    double cap = maxHealth == null ? 20.0D : Math.max(1.0D, maxHealth.getValue());
                    streamer.setHealth(cap);
                    world.spawnParticle(Particle.END_ROD, streamer.getLocation().add(0.0, 1.0, 0.0), 36, 0.9, 0.9, 0.9, 0.04);
                    world.playSound(streamer.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0F, 0.8F);
                }
                refreshTimeTwisterHandMarkers();
                announceGift(username, streamer == null
                        ? "help: CLOCKSTOP all hands frozen (20s)"
                        : "help: CLOCKSTOP all hands frozen + full heal (20s)");
            } else {
                timeTwisterOverdriveSeconds = stackSeconds(timeTwisterOverdriveSeconds, 15);
                // The hands are sized to the overdrive timer after stacking, so they last as long
                // as the overdrive does.
                ensureTimeTwisterFiveHands(streamer, timeTwisterOverdriveSeconds);
                if (streamer != null) {
                    world.spawnParticle(Particle.FLAME, streamer.getLocation().add(0.0, 1.0, 0.0), 30, 0.9, 0.8, 0.9, 0.05);
                    world.playSound(streamer.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.7F, 1.4F);
                }
                refreshTimeTwisterHandMarkers();
                announceGift(username, "hinder: OVERDRIVE 5 hands at double speed (15s)");
            }
            return;
        }
        if (coins >= 499) {
            boolean help = rollHelp(0.45D);
            if (help) {
                timeTwisterShieldSeconds = stackSeconds(timeTwisterShieldSeconds, 15);
                if (streamer != null) {
                    syncTimeTwisterShieldState(streamer);
                    world.spawnParticle(Particle.END_ROD, streamer.getLocation().add(0.0, 1.0, 0.0), 18, 0.6, 0.8, 0.6, 0.02);
                }
                announceGift(username, "help: shield bubble (15s)");
            } else {
                timeTwisterWidenSeconds = stackSeconds(timeTwisterWidenSeconds, 12);
                refreshTimeTwisterHandMarkers();
                announceGift(username, "hinder: hands widened (12s)");
            }
            return;
        }
        if (coins >= 99) {
            boolean help = rollHelp(0.50D);
            if (help) {
                timeTwisterReverseSeconds = stackSeconds(timeTwisterReverseSeconds, 8);
                if (streamer != null) {
                    AttributeInstance maxHealth = streamer.getAttribute(Attribute.MAX_HEALTH);
                    double cap = maxHealth == null ? 20.0D : Math.max(1.0D, maxHealth.getValue());
                    // The heal is capped at max health. For example, 18 + 3 on a cap of 20 gives
                    // 20.
                    streamer.setHealth(Math.min(cap, streamer.getHealth() + 3.0D));
                }
                refreshTimeTwisterHandMarkers();
                announceGift(username, streamer == null ? "help: time reversed (8s)" : "help: time reversed + 3 HP (8s)");
            } else {
                spawnOrRefreshTimeTwisterExtraHand(streamer, 20);
                refreshTimeTwisterHandMarkers();
                announceGift(username, "hinder: extra hand spawned (20s)");
            }
            return;
        }
        if (coins >= 5) {
            boolean help = rollHelp(0.55D);
            if (help) {
                freezeNearestTimeTwisterHand(streamer, 5);
                refreshTimeTwisterHandMarkers();
                announceGift(username, "help: nearest hand frozen (5s)");
            } else {
                timeTwisterSpeedUpSeconds = stackSeconds(timeTwisterSpeedUpSeconds, 5);
                refreshTimeTwisterHandMarkers();
                announceGift(username, "hinder: hands sped up (5s)");
            }
            return;
        }
        if (coins >= 1) {
            // Only this tier needs the streamer before rolling. A missing streamer means no roll
            // and no announcement.
            if (streamer == null) {
                return;
            }
            boolean help = rollHelp(0.60D);
            if (help) {
                stackPotionEffect(streamer, PotionEffectType.SPEED, 3, 0);
                announceGift(username, "help: speed boost (3s)");
            } else {
                stackPotionEffect(streamer, PotionEffectType.SLOWNESS, 3, 0);
                announceGift(username, "hinder: slowed (3s)");
            }
        }
    }

    private void giftGravityFlip(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }

        if (coins >= 999) {
            boolean help = rollHelp(0.50D);
            if (help) {
                int placed = createGravityWaterElevator(30);
                announceGift(username, "help: water elevator to the top for 30s (" + placed + " blocks)");
            } else {
                streamer.removePotionEffect(PotionEffectType.LEVITATION);
                streamer.removePotionEffect(PotionEffectType.SLOW_FALLING);
                gravityLockSeconds = Math.max(gravityLockSeconds, 3);
                gravityAutoSurgeCooldown = Math.max(gravityAutoSurgeCooldown, gravityAutoSurgeIntervalSeconds() + 1);
                int removed = clearGravityTowerPlatforms(true);
                announceGift(username, "hinder: cleared " + removed + " tower platforms");
            }
            return;
        }
        if (coins >= 499) {
            boolean help = rollHelp(0.50D);
            if (help) {
                // The amplifier is 9, which is Jump Boost X, and 100 ticks is 5s. Slow Falling for
                // the same span stops the leap's landing from causing fall damage.
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 100, 9, false, true, true));
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 100, 0, false, true, true));
                announceGift(username, "help: massive leap jump boost");
            } else {
                Location current = streamer.getLocation();
                // The drop never goes below one block above the floor. For example, with blockY 15
                // and floorY 10, max(11, 5) gives 11.
                int targetY = Math.max(floorY + 1, current.getBlockY() - 10);
                streamer.teleport(new Location(world, current.getX(), targetY, current.getZ(), current.getYaw(), current.getPitch()));
                // Clearing fall distance stops height built up before the teleport from counting
                // toward fall damage.
                streamer.setFallDistance(0.0f);
                // Levitation and Slow Falling are removed so they cannot cancel the forced
                // descent.
                streamer.removePotionEffect(PotionEffectType.LEVITATION);
                streamer.removePotionEffect(PotionEffectType.SLOW_FALLING);
                gravityLockSeconds = Math.max(gravityLockSeconds, 3);
                // This pushes the automatic surge back by at least one full interval plus one
                // second, so it cannot undo the hinder right away.
                gravityAutoSurgeCooldown = Math.max(gravityAutoSurgeCooldown, gravityAutoSurgeIntervalSeconds() + 1);
                announceGift(username, "hinder: teleported 10 blocks downward");
            }
            return;
        }
        if (coins >= 99) {
            boolean help = rollHelp(0.40D);
            if (help) {
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 100, 0, false, true, true));
                announceGift(username, "help: Slow Falling for 5s");
            } else {
                int spawned = spawnGravityFlipPhantom(streamer);
                announceGift(username, "hinder: spawned " + spawned + " phantom");
            }
            return;
        }
        if (coins >= 5) {
            boolean help = rollHelp(0.60D);
            if (help) {
                int placed = createTemporaryGravityPlatform(streamer, Material.SLIME_BLOCK, 6);
                announceGift(username, "help: spawned temporary slime platform (" + placed + " blocks)");
            } else {
                int placed = createGravityWebTrap(streamer, 6);
                announceGift(username, "hinder: spawned mid-air web (" + placed + " blocks)");
            }
            return;
        }
        if (coins >= 1) {
            boolean help = rollHelp(0.50D);
            if (help) {
                // 40 ticks is 2s, which matches the announced duration.
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 40, 0, false, true, true));
                announceGift(username, "help: Levitation I for 2s");
            } else {
                streamer.removePotionEffect(PotionEffectType.LEVITATION);
                streamer.removePotionEffect(PotionEffectType.SLOW_FALLING);
                // 2s forced fall lock
                gravityLockSeconds = Math.max(gravityLockSeconds, 2);
                // The 1-coin pull postpones the surge by exactly one interval, one second less
                // than the larger hinders.
                gravityAutoSurgeCooldown = Math.max(gravityAutoSurgeCooldown, gravityAutoSurgeIntervalSeconds());
                Vector v = streamer.getVelocity();
                // Horizontal speed is kept at 35% while vertical speed is replaced outright. For
                // example, an x speed of 0.4 becomes 0.14.
                streamer.setVelocity(new Vector(v.getX() * 0.35D, -1.25D, v.getZ() * 0.35D));
                announceGift(username, "hinder: heavy downward pull");
            }
        }
    }
    private enum PortalShuffleSector {
        NORTH, EAST, SOUTH, WEST;
        /**
         * Negative Z counts as north and positive Z as south. When Z is zero the X sign decides,
         * and an X of zero also falls to WEST.
         */
        private static PortalShuffleSector fromFrame(PortalShuffleFrame frame) {
            if (frame.outwardZ() < 0) {
                return NORTH;
            }
            if (frame.outwardZ() > 0) {
                return SOUTH;
            }
            return frame.outwardX() > 0 ? EAST : WEST;
        }
        private boolean contains(PortalShuffleFrame frame) {
            // A null frame belongs to no sector and returns false instead of throwing.
            return frame != null && this == fromFrame(frame);
        }
    }

    /**
     * As a record, it compares by world name and coordinates, so two keys for the same block are
     * equal.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }
}
