/*
 * Builds one course in memory as a map from relative cells to materials, and keeps the per-leg
 * data the mode reads. The constructor lays all refuges first, then for each leg the approach, the
 * fork posts, the roofed lane, a seeded cache and the winding ridge floor. Later puts overwrite
 * earlier ones, except ridge floor, which never replaces a block. Callers read blocks through
 * material(), which answers AIR off the map, and read legs, whose cacheUsed and revealTicks are
 * the only fields that can change.
 */
package gg.cyreria.streamgames.games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Material;

/**
 * The Wayfarer's Lantern course for one outing, in cells relative to its origin: x runs along the
 * course from 0 to lastX, y from the floor at 0 up to 5, and z across it from -3 to 9 with the
 * centre line at z 0. Refuge k stands at x = k × 43 + 3 on a 7 × 7 floor. Leg k starts at
 * x = k × 43, walks to the fork at start + 11, and from there the sheltered lane runs straight on
 * z -1..1 under a roof while the ridge lane swings out to z 6; both end on the next refuge. Each
 * leg hides one oil cache (a barrel) in one of its lanes. Where it lies comes from the expedition
 * id and the refuge number, so a refuge's leg looks the same on every outing of the expedition.
 */
final class LanternCourse {

    /** Blocks from one refuge to the next, the same as the mode's LEG_SIZE. */
    private static final int LEG_SIZE = 43;

    /** One block of the course, relative to the course origin. */
    record Cell(int x, int y, int z) {
    }

    /** One walking cell on the lane level, relative to the course origin. */
    record Step(int x, int z) {
    }

    /**
     * Data for one leg. start is the leg's first x, so its own refuge centre is at start + 3 and
     * the next one at start + 46.
     */
    static final class Leg {
        final int start;
        final Cell cache;
        final boolean ridgeCache;
        boolean cacheUsed;
        /** Ticks left of a cache reveal's particle pulse. */
        int revealTicks;
        private final List<Step> shelteredRoute;
        private final List<Step> ridgeRoute;

        private Leg(int start, Cell cache, boolean ridgeCache) {
            this.start = start;
            this.cache = cache;
            this.ridgeCache = ridgeCache;
            // Both routes go from the fork at start + 11 to the next refuge's centre at
            // start + 46.
            this.shelteredRoute = List.of(new Step(start + LEG_SIZE + 3, 0));
            // The ridge leaves the centre line at the fork and is at z 3 by start + 12. It holds
            // that to start + 14, swings out to z 6 by start + 17 and runs straight to start + 37.
            // It then comes back through z 3 at start + 40.
            this.ridgeRoute = List.of(
                    new Step(start + 12, 3),
                    new Step(start + 14, 3),
                    new Step(start + 17, 6),
                    new Step(start + 37, 6),
                    new Step(start + 40, 3),
                    new Step(start + LEG_SIZE + 3, 0));
        }

        /** The bearer's waypoints from the fork to the next refuge along the chosen lane. */
        List<Step> route(boolean ridge) {
            return ridge ? ridgeRoute : shelteredRoute;
        }
    }

    final List<Leg> legs;
    /** The last x cell of the course: the far edge of the final refuge. */
    final int lastX;
    /** Every non-air cell. */
    private final Map<Cell, Material> blocks = new HashMap<>();

    /**
     * Lays out refugesToWin legs from the expedition's refuge number refuge.
     */
    LanternCourse(UUID id, int refuge, int refugesToWin) {
        List<Leg> built = new ArrayList<>();
        // Refuges first, so the lanes that reach them keep the refuge floor.
        for (int k = 0; k <= refugesToWin; k++) {
            // With refugesToWin 2, the refuge centres are x 3, 46 and 89, and each floor spans x -
            // 3..x + 3 and z -3..3, with a campfire on the middle of its z -3 edge.
            int x = k * LEG_SIZE + 3;
            fill(x - 3, x + 3, 0, -3, 3, Material.POLISHED_ANDESITE);
            blocks.put(new Cell(x, 1, -3), Material.CAMPFIRE);
        }
        for (int k = 0; k < refugesToWin; k++) {
            int start = k * LEG_SIZE;
            // The approach from the refuge and the fork, with the shelter post (left) and the
            // ridge post (right) that the streamer can click.
            fill(start + 7, start + 12, 0, -1, 1, Material.POLISHED_ANDESITE);
            // The fork widens to z -2..3 so that the shelter posts at z -2 and the copper ridge
            // posts at z 2 stand on floor.
            fill(start + 11, start + 12, 0, -2, 3, Material.POLISHED_ANDESITE);
            fill(start + 11, start + 11, 1, -2, -2, Material.SPRUCE_LOG);
            fill(start + 11, start + 11, 2, -2, -2, Material.SPRUCE_LOG);
            fill(start + 11, start + 11, 1, 2, 2, Material.COPPER_BLOCK);
            fill(start + 11, start + 11, 2, 2, 2, Material.COPPER_BLOCK);
            // The sheltered lane: three wide, with posts every six blocks under a slab roof.
            fill(start + 13, start + 42, 0, -1, 1, Material.SPRUCE_PLANKS);
            fill(start + 13, start + 42, 3, -2, 2, Material.SPRUCE_SLAB);
            // Posts stand at start + 13, 19, 25, 31 and 37 on both sides, two blocks tall under
            // the roof at y 3.
            for (int x = start + 13; x <= start + 37; x += 6) {
                fill(x, x, 1, -2, -2, Material.SPRUCE_LOG);
                fill(x, x, 2, -2, -2, Material.SPRUCE_LOG);
                fill(x, x, 1, 2, 2, Material.SPRUCE_LOG);
                fill(x, x, 2, 2, 2, Material.SPRUCE_LOG);
            }

            // The seed mixes the expedition id with the leg's absolute refuge number refuge + k.
            // The draws below (side, then x, then the sheltered z side) must keep their order, or
            // the same seed yields a different cache.
            Random random = new Random(id.getMostSignificantBits() ^ id.getLeastSignificantBits()
                    ^ (refuge + k) * 0x9E3779B97F4A7C15L);
            boolean ridgeCache = random.nextBoolean();
            // Ridge caches land on x start + 18..start + 35 at z 7, just outside the ridge at z 6.
            // Sheltered caches land on x start + 18..start + 37 at z -1 or 1, resting on the lane
            // planks.
            Leg leg = new Leg(start, ridgeCache
                    // On a one-block ledge beside the straight part of the ridge (x 17..37).
                    ? new Cell(start + 18 + random.nextInt(18), 1, 7)
                    // At one side of the sheltered lane, clear of the bearer on z 0.
                    : new Cell(start + 18 + random.nextInt(20), 1, random.nextBoolean() ? -1 : 1),
                    ridgeCache);
            // The ridge is one block wide and follows the bearer's route, in steps on the
            // diagonals so it can be walked.
            Step from = new Step(start + 11, 0);
            for (Step to : leg.ridgeRoute) {
                ridge(from, to);
                from = to;
            }
            if (ridgeCache) {
                // A ridge cache at z 7 is off the ridge floor, so it gets its own block beneath
                // it.
                blocks.put(new Cell(leg.cache.x(), 0, leg.cache.z()), Material.COBBLED_DEEPSLATE);
            }
            blocks.put(leg.cache, Material.BARREL);
            built.add(leg);
        }
        this.legs = List.copyOf(built);
        // With 2 legs this is 2 × 43 + 6 = 92: the last refuge centre, 89, plus its half-width of
        // 3.
        this.lastX = refugesToWin * LEG_SIZE + 6;
    }

    /** The block for a course cell; AIR for every cell that is not part of the course. */
    Material material(int x, int y, int z) {
        return blocks.getOrDefault(new Cell(x, y, z), Material.AIR);
    }

    /**
     * Both ranges are inclusive and overwrite what was there, so the order of calls in the
     * constructor decides which material wins.
     */
    private void fill(int fromX, int toX, int y, int fromZ, int toZ, Material material) {
        for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) {
                blocks.put(new Cell(x, y, z), material);
            }
        }
    }

    /**
     * Lays ridge floor from one step to the next, moving one cell in x or z at a time so every
     * cell touches the one before it by a side. Floor already there is kept.
     */
    private void ridge(Step from, Step to) {
        int x = from.x();
        int z = from.z();
        int dx = Math.abs(to.x() - x);
        int dz = Math.abs(to.z() - z);
        int sx = Integer.signum(to.x() - x);
        int sz = Integer.signum(to.z() - z);
        // The error term tracks drift from the straight line. For example, from (start + 11, 0) to
        // (start + 12, 3): dx 1, dz 3, error -2, so z steps to 1 and then 2. At error 0 x steps to
        // start + 12, and a last z step reaches 3.
        int error = dx - dz;
        blocks.putIfAbsent(new Cell(x, 0, z), Material.COBBLED_DEEPSLATE);
        while (x != to.x() || z != to.z()) {
            // Steps along whichever axis lags the straight line more.
            if (2 * error >= 0 && x != to.x() || z == to.z()) {
                x += sx;
                error -= dz;
            } else {
                z += sz;
                error += dx;
            }
            blocks.putIfAbsent(new Cell(x, 0, z), Material.COBBLED_DEEPSLATE);
        }
    }
}
