package gg.cyreria.streamgames.games;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Runs two challenge rounds on one arena: Hot Potato, which tracks cooler sinks, and Time Twister,
 * which sweeps clock hands across the floor around (centerX, centerZ).
 */
public class PrototypeChallengeMode extends GameMode implements Listener {
    private static final int HOT_POTATO_REVEAL_SECONDS = 4;
    /**
     * One advance turns a hand 45 degrees, so a full turn takes eight advances. With overdrive and
     * speed-up both active the step is 45 x 2.0 x 1.5 = 135 degrees.
     */
    private static final double TIME_TWISTER_HAND_STEP = Math.PI / 4.0;
    private static final int TIME_TWISTER_MAX_HANDS = 5;
    private static final double TIME_TWISTER_SPEED_MULTIPLIER = 1.5;
    private static final double TIME_TWISTER_OVERDRIVE_MULTIPLIER = 2.0;
    private static final double TIME_TWISTER_HAND_DAMAGE = 2.0;
    private static final double TIME_TWISTER_HAND_KNOCKBACK = 0.75;

    private final List<BlockKey> hotPotatoSinkKeys = new ArrayList<>();
    private final Set<BlockKey> hotPotatoCheckpointSinks = new HashSet<>();
    private final List<ClockHand> timeTwisterHands = new ArrayList<>();
    private final Set<BlockKey> timeTwisterMarkedTiles = new HashSet<>();

    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;
    private int roundSeconds;
    private int remainingSeconds;
    private Location spawnLocation;
    private Location hotPotatoChargeOrigin;
    private int bombFuse;
    private int hotPotatoRevealSeconds;
    private int hotPotatoHiddenSeconds;
    private int hotPotatoOverloadSeconds;
    private int timeTwisterNaturalHandCount;
    private int timeTwisterClockstopSeconds;
    private int timeTwisterSpeedUpSeconds;
    private int timeTwisterReverseSeconds;
    private int timeTwisterWidenSeconds;
    private int timeTwisterShieldSeconds;
    private int timeTwisterOverdriveSeconds;
    private int timeTwisterDamageCooldownSeconds;
    private BlockKey hotPotatoActiveSink;

    /**
     * Natural hands use Integer.MAX_VALUE as despawnSecond, so the expiry prune never removes
     * them. Temporary hands expire at despawnSecond.
     */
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

    private record BlockKey(String worldName, int x, int y, int z) {

    }

    /**
     * There is no active sink, so nothing shows. Otherwise the sink shows during the reveal
     * window, or once the hidden countdown is no longer positive.
     */
    private boolean hotPotatoSinkVisible() {
        return hotPotatoActiveSink != null
                && (hotPotatoRevealSeconds > 0 || hotPotatoHiddenSeconds <= 0);
    }

    private String hotPotatoSinkLabel(BlockKey sink) {
        if (sink == null) {
            return "";
        }
        // Z is checked before X, so a diagonal sink is named North or South. North is smaller Z,
        // as in Minecraft. "Center" means both coordinates match the centre.
        if (sink.z() < centerZ) {
            return "North";
        }
        if (sink.z() > centerZ) {
            return "South";
        }
        if (sink.x() > centerX) {
            return "East";
        }
        if (sink.x() < centerX) {
            return "West";
        }
        return "Center";
    }

    /**
     * Rewrites every sink. Only the active sink, and only while it is visible, gets the lit floor.
     * Checkpoint sinks also keep water, and the block above each cauldron is cleared.
     */
    private void refreshHotPotatoSinks() {
        if (world == null || hotPotatoSinkKeys.isEmpty()) {
            return;
        }
        boolean sinkVisible = hotPotatoSinkVisible();
        for (BlockKey sink : hotPotatoSinkKeys) {
            boolean activeSink = hotPotatoActiveSink != null && hotPotatoActiveSink.equals(sink);
            boolean checkpointSink = hotPotatoCheckpointSinks.contains(sink);
            setTrackedType(sink.x(), floorY, sink.z(),
                    activeSink && sinkVisible ? Material.SEA_LANTERN : Material.POLISHED_BASALT);
            setTrackedType(sink.x(), sink.y(), sink.z(),
                    checkpointSink || (activeSink && sinkVisible) ? Material.WATER_CAULDRON : Material.CAULDRON);
            setTrackedType(sink.x(), sink.y() + 1, sink.z(), Material.AIR);
        }
    }

    private void highlightHotPotatoActiveSink(boolean immediateBurst) {
        if (world == null || hotPotatoActiveSink == null || !hotPotatoSinkVisible()) {
            return;
        }
        Location sinkLocation = new Location(
                world,
                hotPotatoActiveSink.x() + 0.5,
                hotPotatoActiveSink.y() + 0.2,
                hotPotatoActiveSink.z() + 0.5);
        world.spawnParticle(Particle.SPLASH, sinkLocation, immediateBurst ? 18 : 8, 0.18, 0.2, 0.18, 0.02);
        world.spawnParticle(Particle.END_ROD, sinkLocation.clone().add(0.0, 0.9, 0.0), immediateBurst ? 24 : 8, 0.12,
                immediateBurst ? 1.4 : 0.25, 0.12, 0.01);
    }

    private void showHotPotatoTargetTitle(Player player, String title) {
        if (player == null || hotPotatoActiveSink == null) {
            return;
        }
        // Title timings are in ticks: no fade-in, shown for 1 second, then an 8-tick fade-out.
        player.sendTitle(title, ChatColor.YELLOW + "Cooler: " + hotPotatoSinkLabel(hotPotatoActiveSink), 0, 20, 8);
    }

    /**
     * Order matters here. The origin must be set before the fuse is computed, and the fuse reads
     * the sink chosen by the retarget call.
     */
    private void startNextHotPotatoCharge(Player activePlayer, boolean excludeCurrentSink) {
        hotPotatoChargeOrigin = activePlayer == null ? spawnLocation : activePlayer.getLocation().clone();
        hotPotatoHiddenSeconds = 0;
        hotPotatoOverloadSeconds = 0;
        hotPotatoRevealSeconds = HOT_POTATO_REVEAL_SECONDS;
        retargetHotPotatoSink(excludeCurrentSink);
        bombFuse = hotPotatoFuseSeconds(hotPotatoChargeOrigin, hotPotatoActiveSink);
        ensureHotPotatoItem(activePlayer);
        showHotPotatoTargetTitle(activePlayer, ChatColor.GOLD + "Charge Live");
    }

    private void createHotPotatoCheckpointSink(Player activePlayer, int durationSeconds) {
        if (activePlayer == null) {
            return;
        }
        // Aims one block ahead of where the player looks, flattened to horizontal. A nearly
        // straight up or down look falls back to +Z. Rounding the unit vector allows diagonals:
        // facing 45 degrees gives (0.71, 0.71), which becomes (1, 1).
        Vector direction = activePlayer.getLocation().getDirection().setY(0.0);
        if (direction.lengthSquared() < 0.01) {
            direction = new Vector(0.0, 0.0, 1.0);
        }
        direction.normalize();
        int sinkX = activePlayer.getLocation().getBlockX() + (int) Math.round(direction.getX());
        int sinkZ = activePlayer.getLocation().getBlockZ() + (int) Math.round(direction.getZ());
        // If the block ahead is outside the playable area, the sink goes on the player's own block
        // instead.
        if (!isInsidePlayable(sinkX, floorY + 1, sinkZ)) {
            sinkX = activePlayer.getLocation().getBlockX();
            sinkZ = activePlayer.getLocation().getBlockZ();
        }
        BlockKey sinkKey = new BlockKey(world.getName(), sinkX, floorY + 1, sinkZ);
        hotPotatoCheckpointSinks.add(sinkKey);
        placeTemporaryBlock(sinkX, floorY + 1, sinkZ, Material.WATER_CAULDRON, durationSeconds);
        setTrackedType(sinkX, floorY + 2, sinkZ, Material.AIR);
        world.spawnParticle(Particle.SPLASH, sinkX + 0.5, floorY + 1.2, sinkZ + 0.5, 18, 0.25, 0.2, 0.25, 0.02);
    }

    private int desiredTimeTwisterNaturalHands() {
        // The natural hand count rises as time runs out. With a 60-second round: above 30 seconds
        // left there is 1 hand, 30 or fewer gives 2, 15 or fewer gives 3. The max(1, ...) keeps
        // the thresholds from reaching 0 in very short rounds.
        if (remainingSeconds <= Math.max(1, roundSeconds / 4)) {
            return 3;
        }
        if (remainingSeconds <= Math.max(1, roundSeconds / 2)) {
            return 2;
        }
        return 1;
    }

    /**
     * The count is clamped to 1..3. The first natural hand is kept as the anchor so its angle
     * carries over, and temporary hands are left untouched.
     */
    private void configureTimeTwisterNaturalHands(int handCount) {
        int targetHandCount = Math.max(1, Math.min(3, handCount));
        List<ClockHand> naturalHands = timeTwisterHands.stream().filter(hand -> !hand.temporary).toList();
        if (naturalHands.isEmpty()) {
            // Starts at -pi/2, which points toward -Z.
            timeTwisterHands.add(new ClockHand(-Math.PI / 2.0, false, Integer.MAX_VALUE));
            naturalHands = timeTwisterHands.stream().filter(hand -> !hand.temporary).toList();
        }
        ClockHand anchorHand = naturalHands.getFirst();
        timeTwisterHands.removeIf(hand -> !hand.temporary && hand != anchorHand);
        if (targetHandCount >= 2) {
            timeTwisterHands.add(new ClockHand(normalizeTimeTwisterAngle(anchorHand.angle + Math.PI), false,
                    Integer.MAX_VALUE));
        }
        if (targetHandCount >= 3) {
            // For three hands, the opposite hand just added above is removed again. The three are
            // then spaced 120 degrees apart from the anchor.
            timeTwisterHands.removeIf(hand -> !hand.temporary && hand != anchorHand && hand.despawnSecond == Integer.MAX_VALUE);
            timeTwisterHands.add(new ClockHand(normalizeTimeTwisterAngle(anchorHand.angle + ((Math.PI * 2.0) / 3.0)), false,
                    Integer.MAX_VALUE));
            timeTwisterHands.add(new ClockHand(normalizeTimeTwisterAngle(anchorHand.angle + ((Math.PI * 4.0) / 3.0)), false,
                    Integer.MAX_VALUE));
        }
        timeTwisterNaturalHandCount = targetHandCount;
    }

    private void pruneTimeTwisterTemporaryHands() {
        int currentSecond = currentSecond();
        // A hand is dropped once its despawn second has been reached, not only after it has
        // passed.
        timeTwisterHands.removeIf(hand -> hand.temporary && hand.despawnSecond <= currentSecond);
    }

    private void clearTimeTwisterOverdriveHands() {
        timeTwisterHands.removeIf(hand -> hand.temporary && hand.overdriveManaged);
    }

    /**
     * The hit test treats previousAngle to angle as the swept arc. That arc covers every advance
     * since the last call here.
     */
    private void snapshotTimeTwisterHandAngles() {
        for (ClockHand hand : timeTwisterHands) {
            hand.previousAngle = hand.angle;
        }
    }

    private void advanceTimeTwisterHands(boolean clockstopActive) {
        if (clockstopActive) {
            return;
        }
        double direction = timeTwisterReverseSeconds > 0 ? -1.0 : 1.0;
        double speedMultiplier = currentTimeTwisterHandSpeedMultiplier();
        for (ClockHand hand : timeTwisterHands) {
            // Frozen hands hold their angle, so their sweep stays zero and they cannot hit.
            if (hand.freezeSeconds > 0) {
                continue;
            }
            hand.angle = normalizeTimeTwisterAngle(hand.angle + direction * TIME_TWISTER_HAND_STEP * speedMultiplier);
        }
    }

    private double currentTimeTwisterHandSpeedMultiplier() {
        double multiplier = 1.0;
        if (timeTwisterOverdriveSeconds > 0) {
            multiplier *= TIME_TWISTER_OVERDRIVE_MULTIPLIER;
        }
        if (timeTwisterSpeedUpSeconds > 0) {
            multiplier *= TIME_TWISTER_SPEED_MULTIPLIER;
        }
        return multiplier;
    }

    private int currentTimeTwisterHandWidth() {
        return timeTwisterWidenSeconds > 0 ? 3 : 1;
    }

    private void renderTimeTwisterHands() {
        // Old tiles are restored first, so tiles the hand has left go back to floor before the new
        // positions are marked.
        restoreTimeTwisterHandMarkers();
        int handWidth = currentTimeTwisterHandWidth();
        for (ClockHand hand : timeTwisterHands) {
            Set<BlockKey> handTiles = timeTwisterHandTiles(hand, handWidth);
            markTimeTwisterHandTiles(handTiles, hand);
            spawnTimeTwisterHandParticles(handTiles, hand);
        }
    }

    private void refreshTimeTwisterHandMarkers() {
        restoreTimeTwisterHandMarkers();
        int handWidth = currentTimeTwisterHandWidth();
        for (ClockHand hand : timeTwisterHands) {
            Set<BlockKey> handTiles = timeTwisterHandTiles(hand, handWidth);
            markTimeTwisterHandTiles(handTiles, hand);
        }
    }

    private void restoreTimeTwisterHandMarkers() {
        for (BlockKey tile : timeTwisterMarkedTiles) {
            setTrackedType(tile.x(), tile.y(), tile.z(), timeTwisterFloorMaterial(tile.x(), tile.z()));
        }
        timeTwisterMarkedTiles.clear();
    }

    private Set<BlockKey> timeTwisterHandTiles(ClockHand hand, int handWidth) {
        Set<BlockKey> tiles = new LinkedHashSet<>();
        double directionX = Math.cos(hand.angle);
        double directionZ = Math.sin(hand.angle);
        double perpendicularX = -directionZ;
        double perpendicularZ = directionX;
        // A width of 1 gives only the centre line. A width of 3 adds one tile on each side.
        int width = Math.max(0, handWidth / 2);
        // Samples every 0.45 blocks, below one tile, so no tile along the ray is skipped. The
        // LinkedHashSet drops repeated hits on the same tile and keeps the order from the hub
        // outward.
        for (double distance = 0.0; distance <= timeTwisterHandReach() + 0.01; distance += 0.45) {
            double baseX = centerX + directionX * distance;
            double baseZ = centerZ + directionZ * distance;
            for (int side = -width; side <= width; side++) {
                int tileX = (int) Math.round(baseX + perpendicularX * side);
                int tileZ = (int) Math.round(baseZ + perpendicularZ * side);
                // Playability is checked one block above the floor, but the floor block itself is
                // the one recorded.
                if (isInsidePlayable(tileX, floorY + 1, tileZ)) {
                    tiles.add(new BlockKey(world.getName(), tileX, floorY, tileZ));
                }
            }
        }
        return tiles;
    }

    private void markTimeTwisterHandTiles(Set<BlockKey> tiles, ClockHand hand) {
        Material handMaterial = timeTwisterHandMaterial(hand);
        for (BlockKey tile : tiles) {
            setTrackedType(tile.x(), tile.y(), tile.z(), handMaterial);
            timeTwisterMarkedTiles.add(tile);
        }
    }

    private void spawnTimeTwisterHandParticles(Set<BlockKey> tiles, ClockHand hand) {
        Particle particle = timeTwisterHandParticle(hand);
        for (BlockKey tile : tiles) {
            world.spawnParticle(particle, tile.x() + 0.5, floorY + 1.05, tile.z() + 0.5, 1, 0.04, 0.05, 0.04, 0.0);
        }
    }

    private Material timeTwisterHandMaterial(ClockHand hand) {
        if (hand.freezeSeconds > 0) {
            return Material.LIGHT_BLUE_CONCRETE;
        }
        return Material.MAGMA_BLOCK;
    }

    private Particle timeTwisterHandParticle(ClockHand hand) {
        if (timeTwisterClockstopSeconds > 0) {
            return Particle.ASH;
        }
        if (hand.freezeSeconds > 0) {
            return Particle.SOUL_FIRE_FLAME;
        }
        if (timeTwisterReverseSeconds > 0) {
            return Particle.HAPPY_VILLAGER;
        }
        return Particle.FLAME;
    }

    private ClockHand findTimeTwisterHitHand(Player watched) {
        if (watched == null || timeTwisterHands.isEmpty()) {
            return null;
        }
        int handWidth = currentTimeTwisterHandWidth();
        // When several hands touch the player, the first hand in list order wins.
        for (ClockHand hand : timeTwisterHands) {
            if (isTouchingTimeTwisterHand(watched, hand, handWidth)) {
                return hand;
            }
        }
        return null;
    }

    // A hand only hits while moving: the player must lie inside the arc it swept since the last snapshot.
    private boolean isTouchingTimeTwisterHand(Player watched, ClockHand hand, int handWidth) {
        if (watched == null || hand == null) {
            return false;
        }
        Location location = watched.getLocation();
        double relativeX = location.getX() - (centerX + 0.5);
        double relativeZ = location.getZ() - (centerZ + 0.5);
        double horizontalDistance = Math.hypot(relativeX, relativeZ);
        // The half-width is at least 0.85 blocks. A width of 3 gives 1.5 + 0.35 = 1.85.
        double handHalfWidth = Math.max(0.85, handWidth * 0.5 + 0.35);
        if (horizontalDistance > timeTwisterHandReach() + handHalfWidth) {
            return false;
        }
        double swept = signedTimeTwisterAngleDelta(hand.previousAngle, hand.angle);
        // A hand that did not move since the snapshot never hits (clockstop or frozen).
        if (Math.abs(swept) < 0.000001) {
            return false;
        }
        // Close to the hub the arc is too narrow to test by angle, so anyone within 2 blocks plus
        // the half-width is hit.
        if (horizontalDistance <= 2.0 + handHalfWidth) {
            return true;
        }
        double playerAngle = normalizeTimeTwisterAngle(Math.atan2(relativeZ, relativeX));
        // The angular tolerance shrinks with distance. Half-width 0.85 at 5 blocks gives
        // atan(0.17), about 0.17 rad.
        double angleWindow = Math.atan2(handHalfWidth, Math.max(0.35, horizontalDistance));
        return isInsideTimeTwisterSweep(playerAngle, hand.previousAngle, swept, angleWindow);
    }

    private boolean isInsideTimeTwisterSweep(double angle, double previousAngle, double swept, double tolerance) {
        double relative = signedTimeTwisterAngleDelta(previousAngle, angle);
        // Handles both turning directions, with tolerance at both ends of the arc.
        if (swept > 0.0) {
            return relative >= -tolerance && relative <= swept + tolerance;
        }
        return relative <= tolerance && relative >= swept - tolerance;
    }

    private double signedTimeTwisterAngleDelta(double from, double to) {
        // Folds the difference by one turn so crossing the wrap point counts the short way round.
        // A raw -340 degrees becomes +20.
        double delta = normalizeTimeTwisterAngle(to) - normalizeTimeTwisterAngle(from);
        if (delta > Math.PI) {
            delta -= Math.PI * 2.0;
        } else if (delta < -Math.PI) {
            delta += Math.PI * 2.0;
        }
        return delta;
    }

    private void hitByTimeTwisterHand(Player watched, ClockHand hand) {
        // The shield and a one-second cooldown both block hits. This limits a player to one hit
        // per cooldown even if several hands touch.
        if (watched == null || timeTwisterDamageCooldownSeconds > 0 || timeTwisterShieldSeconds > 0) {
            return;
        }
        timeTwisterDamageCooldownSeconds = 1;
        watched.damage(TIME_TWISTER_HAND_DAMAGE);
        watched.setVelocity(timeTwisterKnockbackVector(watched, hand.angle));
        // Resets fall distance so the knockback does not add fall damage on landing.
        watched.setFallDistance(0.0F);
        world.playSound(watched.getLocation(), Sound.ENTITY_BLAZE_HURT, 0.8F, 1.2F);
        world.spawnParticle(Particle.LAVA, watched.getLocation().add(0.0, 0.8, 0.0), 8, 0.25, 0.3, 0.25, 0.02);
    }

    // Pushes the player sideways away from the hand, toward the side of it they stand on.
    private Vector timeTwisterKnockbackVector(Player watched, double handAngle) {
        double directionX = Math.cos(handAngle);
        double directionZ = Math.sin(handAngle);
        double relativeX = watched.getLocation().getX() - (centerX + 0.5);
        double relativeZ = watched.getLocation().getZ() - (centerZ + 0.5);
        // Cross product of the hand direction and the player offset. Its sign tells which side of
        // the hand line the player stands on.
        double side = directionX * relativeZ - directionZ * relativeX;
        Vector knockback = side >= 0.0 ? new Vector(-directionZ, 0.18, directionX)
                : new Vector(directionZ, 0.18, -directionX);
        if (knockback.lengthSquared() < 0.001) {
            knockback = new Vector(directionZ, 0.18, -directionX);
        }
        // After normalising, the push is about 0.74 horizontal and 0.13 upward.
        return knockback.normalize().multiply(TIME_TWISTER_HAND_KNOCKBACK);
    }

    private void freezeNearestTimeTwisterHand(Player watched, int freezeSeconds) {
        // Prefers the closest unfrozen hand by angle. If every hand is frozen, the closest frozen
        // hand is extended instead.
        ClockHand targetedHand = findNearestTimeTwisterHand(watched, true);
        if (targetedHand != null) {
            targetedHand.freezeSeconds = stackSeconds(targetedHand.freezeSeconds, freezeSeconds);
        }
    }

    private ClockHand findNearestTimeTwisterHand(Player watched, boolean preferUnfrozen) {
        if (timeTwisterHands.isEmpty()) {
            return null;
        }
        double playerAngle = timeTwisterPlayerAngle(watched);
        ClockHand targetedHand = null;
        double smallestDistance = Double.MAX_VALUE;
        for (ClockHand hand : timeTwisterHands) {
            if (preferUnfrozen && hand.freezeSeconds > 0) {
                continue;
            }
            double distance = timeTwisterAngleDistance(playerAngle, hand.angle);
            if (distance < smallestDistance) {
                smallestDistance = distance;
                targetedHand = hand;
            }
        }
        if (targetedHand == null && preferUnfrozen) {
            // Recursion is at most one level deep, because the retry passes false.
            return findNearestTimeTwisterHand(watched, false);
        }
        return targetedHand;
    }

    /**
     * Adds a temporary hand at the player's angle while there are fewer than five hands. At the
     * cap it reuses the temporary hand that expires soonest. If none is temporary, nothing
     * changes.
     */
    private void spawnOrRefreshTimeTwisterExtraHand(Player watched, int durationSeconds) {
        double angle = watched == null
                ? (timeTwisterHands.isEmpty() ? -Math.PI / 2.0 : timeTwisterHands.getFirst().angle)
                : timeTwisterPlayerAngle(watched);
        int despawnSecond = stackedTimeTwisterExpiry(0, durationSeconds);
        if (timeTwisterHands.size() < TIME_TWISTER_MAX_HANDS) {
            timeTwisterHands.add(new ClockHand(angle, true, despawnSecond, false));
            return;
        }
        ClockHand replacedHand = timeTwisterHands.stream().filter(hand -> hand.temporary)
                .min(Comparator.comparingInt(hand -> hand.despawnSecond)).orElse(null);
        if (replacedHand != null) {
            replacedHand.angle = angle;
            replacedHand.despawnSecond = stackedTimeTwisterExpiry(replacedHand.despawnSecond, durationSeconds);
            // Clears the overdrive flag so ending overdrive does not remove this hand.
            replacedHand.overdriveManaged = false;
        }
    }

    private void ensureTimeTwisterFiveHands(Player watched, int durationSeconds) {
        // Existing temporary hands are only ever lengthened to this expiry, never shortened.
        int temporaryExpirySecond = currentSecond() + Math.max(1, durationSeconds);
        for (ClockHand hand : timeTwisterHands) {
            if (hand.temporary) {
                hand.despawnSecond = Math.max(hand.despawnSecond, temporaryExpirySecond);
            }
        }
        double baseAngle = watched == null
                ? (timeTwisterHands.isEmpty() ? -Math.PI / 2.0 : timeTwisterHands.getFirst().angle)
                : timeTwisterPlayerAngle(watched);
        while (timeTwisterHands.size() < TIME_TWISTER_MAX_HANDS) {
            int currentHandIndex = timeTwisterHands.size();
            // Spacing follows the list index in fifths of a turn. With two hands already present,
            // new ones go at base + 144, 216 and 288 degrees.
            double angle = baseAngle + (Math.PI * 2.0) * currentHandIndex / 5.0;
            timeTwisterHands.add(new ClockHand(normalizeTimeTwisterAngle(angle), true, temporaryExpirySecond, true));
        }
    }

    /**
     * Adds the duration (at least 1) to the later of now and the old expiry. At second 30, an
     * expiry of 34 plus 5 gives 39, and an expired 20 plus 5 gives 35.
     */
    private int stackedTimeTwisterExpiry(int currentExpiry, int durationSeconds) {
        return Math.max(currentSecond(), currentExpiry) + Math.max(1, durationSeconds);
    }

    private int timeTwisterFrozenHandCount() {
        int frozenHandCount = 0;
        for (ClockHand hand : timeTwisterHands) {
            if (hand.freezeSeconds > 0) {
                frozenHandCount++;
            }
        }
        return frozenHandCount;
    }

    private int timeTwisterMaxFrozenSeconds() {
        int maxFrozenSeconds = 0;
        for (ClockHand hand : timeTwisterHands) {
            maxFrozenSeconds = Math.max(maxFrozenSeconds, hand.freezeSeconds);
        }
        return maxFrozenSeconds;
    }

    private int timeTwisterHealthPct(Player watched) {
        if (watched == null) {
            return 0;
        }
        AttributeInstance maxHealthAttribute = watched.getAttribute(Attribute.MAX_HEALTH);
        // Assumes 20 max health when the attribute is absent. The max(1.0, ...) avoids dividing by
        // zero.
        double maxHealth = maxHealthAttribute == null ? 20.0 : Math.max(1.0, maxHealthAttribute.getValue());
        return Math.max(0, Math.min(100, (int) Math.round(watched.getHealth() / maxHealth * 100.0)));
    }

    private void syncTimeTwisterShieldState(Player watched) {
        if (watched == null) {
            return;
        }
        if (timeTwisterShieldSeconds > 0) {
            watched.setInvulnerable(true);
            // Resistance amplifier 3 (level IV) lasts as long as the shield, in ticks.
            watched.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 20 * timeTwisterShieldSeconds, 3, false, true, true), true);
            return;
        }
        if (watched.isInvulnerable()) {
            watched.setInvulnerable(false);
        }
        PotionEffect resistanceEffect = watched.getPotionEffect(PotionEffectType.RESISTANCE);
        // Removes only amplifier-3 Resistance, so Resistance at other levels is kept.
        if (resistanceEffect != null && resistanceEffect.getAmplifier() == 3) {
            watched.removePotionEffect(PotionEffectType.RESISTANCE);
        }
    }

    /**
     * Measured from the centre of the hub block, with the same axes as the hands. A null player
     * reads as angle 0.
     */
    private double timeTwisterPlayerAngle(Player watched) {
        if (watched == null) {
            return 0.0;
        }
        return normalizeTimeTwisterAngle(
                Math.atan2(watched.getLocation().getZ() - (centerZ + 0.5), watched.getLocation().getX() - (centerX + 0.5)));
    }
}
