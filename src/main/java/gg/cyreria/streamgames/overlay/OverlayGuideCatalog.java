/*
 * Keeps a fixed table of per-mode gift guides and serves it in two shapes: a nested map snapshot
 * and colored sidebar text lines. Every public call first normalizes the mode id, then looks it
 * up, falling back to the freestyle guide, so any input resolves to some guide. Each guide lists
 * coin tiers in ascending order with a short label. Every mode uses the tiers 1, 5, 99, 499 and
 * 999, and parkourclimb adds a 30 tier. For the sidebar, each label is wrapped by ChatLine, which
 * tries one, two and then three lines. It keeps the split whose longest line overflows least and
 * breaks ties with a balance score.
 */
package gg.cyreria.streamgames.overlay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.ChatColor;

public final class OverlayGuideCatalog {
    /**
     * Built once at class initialization and unmodifiable afterwards. Callers only ever look it up
     * by key, so the unspecified iteration order of the copied map does not matter.
     */
    private static final Map<String, ModeGuide> GUIDES = buildGuides();
    /**
     * Character budget for the visible text of one sidebar line. Color codes are added after
     * wrapping and are not counted against it. For coins 999 the prefix "999+ " has 5 characters,
     * which leaves 23 for the first line of the label.
     */
    private static final int SIDEBAR_TOTAL_WIDTH = 28;
    /**
     * Matches the two spaces placed before every continuation line in format. The continuation
     * budget is therefore 28 - 2 = 26 characters.
     */
    private static final int SIDEBAR_CONTINUATION_PREFIX_LENGTH = 2;
    /**
     * Upper bound on the lines tried per entry. bestWrap only handles 1 to 3 limits, so a value
     * above 3 would make wrapText throw IllegalArgumentException.
     */
    private static final int SIDEBAR_MAX_ENTRY_LINES = 3;

    private OverlayGuideCatalog() {
    }

    /**
     * The modeId written out is the resolved guide id, not the caller's input. "PotionRoulette"
     * reports "zombieonslaught", and an unknown or null id reports "freestyle". Entries keep tier
     * order, and visible is passed through unchanged.
     */
    public static Map<String, Object> snapshot(String modeId, boolean visible) {
        ModeGuide guide = guideFor(modeId);
        List<Map<String, Object>> entries = guide.entries().stream()
                .map(entry -> {
                    Map<String, Object> data = new LinkedHashMap<>();
                    data.put("coins", entry.coins());
                    data.put("label", entry.label());
                    return data;
                })
                .toList();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("visible", visible);
        data.put("modeId", guide.id());
        data.put("modeName", guide.name());
        data.put("entries", entries);
        return data;
    }

    /**
     * Uses the same fallback as snapshot, so unknown ids return "Freestyle" rather than null.
     */
    public static String modeName(String modeId) {
        return guideFor(modeId).name();
    }

    /**
     * Flattens the entries in tier order, and each entry contributes its own one to three lines. A
     * five-tier guide therefore yields between 5 and 15 lines, and parkourclimb yields between 6
     * and 18.
     */
    public static List<String> sidebarLines(String modeId) {
        List<String> lines = new ArrayList<>();
        for (GuideEntry entry : guideFor(modeId).entries()) {
            lines.addAll(ChatLine.format(entry.coins(), entry.label()));
        }
        return lines;
    }

    /**
     * The default is fetched from GUIDES itself, and "freestyle" is always registered, so the
     * result is never null.
     */
    private static ModeGuide guideFor(String modeId) {
        return GUIDES.getOrDefault(normalize(modeId), GUIDES.get("freestyle"));
    }

    /**
     * The "none" test runs on the untrimmed input. " none " passes it, becomes "none" after
     * trimming, matches no key, and still lands on freestyle through the getOrDefault fallback.
     */
    private static String normalize(String modeId) {
        if (modeId == null || modeId.isBlank() || "none".equalsIgnoreCase(modeId)) {
            return "freestyle";
        }
        String normalized = modeId.trim().toLowerCase(Locale.ROOT);
        // "potionroulette" has no guide of its own and shares the Zombie Onslaught table.
        return "potionroulette".equals(normalized) ? "zombieonslaught" : normalized;
    }

    /**
     * Registers each mode under its lowercase id, because normalize lowercases input before
     * lookup. An id containing uppercase letters could never be reached. Registering the same id
     * twice keeps only the later guide.
     */
    private static Map<String, ModeGuide> buildGuides() {
        Map<String, ModeGuide> guides = new LinkedHashMap<>();
        put(guides, "freestyle", "Freestyle",
                "1-3 random passive mobs.",
                "Useful gear or food. Lucky drops can spike.",
                "3 hostile mobs.",
                "TNT rain.",
                "Legendary chaos event.");
        put(guides, "blockboss", "Block Boss",
                "Boss block heals 10 HP.",
                "Food drop.",
                "Boss block heals 500 HP.",
                "2 zombies at the block.",
                "Full boss heal and mining fatigue.");
        put(guides, "paintwars", "Paint Wars",
                "Paint 1 random block red.",
                "Paint a random 2x2 patch red.",
                "Paint a random 3x3 patch blue or red.",
                "Reset the whole board to white.",
                "Empowered Red Painter for 15 seconds.");
        put(guides, "sandsweep", "Sand Sweep",
                "Drop 5 sand blocks.",
                "Drop a 3x3 sand pile.",
                "Bury the platform under 2 fresh sand layers.",
                "TNT rain.",
                "Reset the site and slash mining speed for 15 seconds.");
        put(guides, "wheatsprint", "Wheat Sprint",
                "Bonemeal 1 crop.",
                "Cut time off the clock.",
                "Replace every wheat crop with flowers.",
                "Reset the score to 0.",
                "Flood the field.");
        put(guides, "frozenarena", "Frozen Arena",
                "Unfreeze 1 statue.",
                "Refreeze 1 active statue, or drop bread if none are loose.",
                "Unfreeze 3 statues and speed them up.",
                "Emergency sword, armor refresh, and food.",
                "Unfreeze every statue and summon a Warden.");
        put(guides, "targetgallery", "Target Gallery",
                "1 bonus target.",
                "Turn every target into a bomb for 3 seconds.",
                "Shrink every target to 1x1 for 10 seconds.",
                "10-second blackout and 10 targets.",
                "Reset score to 0 and unleash the challenge Enderman.");
        put(guides, "blastbox", "Blast Box",
                "1 TNT block.",
                "Remove 2 TNT blocks and freeze all fuses for 2.5 seconds.",
                "5 TNT and light the oldest one.",
                "Either freeze every fuse for 5 seconds or add more TNT.",
                "Fill every empty spot with TNT and set all fuses to 4 seconds.");
        put(guides, "towerstand", "Tower Stand",
                "Either heal or queue 1 zombie.",
                "Either Regen II for 5 seconds or queue 1 skeleton.",
                "Either a short defense buff or 5 extra speedy wave mobs.",
                "Either a strong rescue buff or 10 extra mobs with Darkness and Slowness.",
                "Either a huge rescue blessing or a Champion miniboss with 5 escorts.");
        put(guides, "skydash", "Sky Dash",
                "Add helper blocks across the next live gap.",
                "Send back to the last checkpoint.",
                "Collapse part of the path ahead.",
                "Send back to the start and add nausea.",
                "Sky bridge to the final jump and Slow Falling.");
        put(guides, "kingofthehill", "King of the Hill",
                "1 mob on the ramp.",
                "Either Speed II or Slowness I.",
                "Either a dash boost or 2 rolling boulders.",
                "Either a sprint kit or a boulder barrage plus mobs and slowness.",
                "Either a summit rescue burst or a full reset to the bottom with 10 boulders.");
        put(guides, "borderrun", "Border Run",
                "Small random event: mob, tree, or mini supply pack.",
                "Either grow a tree or 2 zombies.",
                "60-second border freeze, or 3 skeletons if already used.",
                "Either a raid wave or a temporary border squeeze.",
                "Either a high-tier supply drop or a Wither.");
        put(guides, "sheepwrangler", "Sheep Wrangler",
                "Extra sheep.",
                "Dye random sheep to scramble colors.",
                "Release wolves to scatter the flock.",
                "Golden Sheep worth bonus points.",
                "Start a stampede and open every pen gate.");
        // Registered directly rather than through put because this mode has a sixth tier at 30
        // coins, and put only accepts the fixed five.
        guides.put("parkourclimb", new ModeGuide("parkourclimb", "Parkour Climb", List.of(
                new GuideEntry(1, "Punch the climber backwards."),
                new GuideEntry(5, "Heart Shield: block punches and jail for 5s."),
                new GuideEntry(30, "Slow-fall for 3s."),
                new GuideEntry(99, "Jail the climber in iron bars for 3s."),
                new GuideEntry(499, "Skip ahead +1 level (bonus level at 53)."),
                new GuideEntry(999, "SENT BACK! Launch back to the previous checkpoint.")
        )));
        put(guides, "dropper", "Dropper",
                "Punch I: knock the streamer off course.",
                "Punch III: a huge punch plus obstacle blocks in the shaft.",
                "Jail for 5 seconds (gifts queue until it ends).",
                "Sent back to the previous checkpoint (launch on levels 1-10).",
                "Instant Reset: back to level 1, no save.");
        put(guides, "blockswap", "Block Swap",
                "Mini Swap: swap a 3x3 patch under the streamer.",
                "Floor Lock: clean the floor and lock it for 10 seconds (stacks to 30).",
                "Big Swap: swap the next 10 runway rows.",
                "Send the streamer back a checkpoint, or swap and launch at the start.",
                "Mega Swap: swap the whole runway (after the run: start a new run).");
        put(guides, "freight", "Faultline Freight",
                "Mark the next ore face, or the lift when both faces are worked.",
                "Add a crate to the trolley or leave it alongside.",
                "Repair a shortcut, then clear rubble when both supports are solid.",
                "Drop four blocks of rubble in the short return tunnel.",
                "Drop eight rubble blocks, or start a new run after victory or defeat.");
        put(guides, "mobspawn", "Typed Mob Spawn",
                "Mob Drop: spawn the last typed mob, or a random weak mob.",
                "Heal: restore health, gain absorption and push nearby mobs away.",
                "Wave: spawn 5 mobs around the streamer.",
                "Boss Rage: heal and empower the boss, or spawn a mini-boss after the run.",
                "Mega Wave: spawn 12 mobs, or start a new run after victory or defeat.");
        put(guides, "railrush", "Rail Rush",
                "Brake: slow the cart for 3 seconds (stacks).",
                "Barricade on the track - the streamer must smash it.",
                "Reverse: roll backwards for 4 seconds.",
                "Sent back to the previous station.",
                "Back to the start (after the run: new run).");
        put(guides, "lantern", "Wayfarer's Lantern",
                "Reveal the lane with the next oil cache.",
                "Add 5 seconds of lantern fuel.",
                "Send a named pursuer after the bearer.",
                "Guide light + 12 s fuel.",
                "Guide light + 24 s fuel, or start a new outing after the run.");
        put(guides, "shuttershaft", "Shuttershaft Pursuit",
                "Mark a soft glass block or light up the hatch.",
                "Break two shutter blocks or give the streamer Haste II.",
                "Recall the hound to its previous lamp or its pen.",
                "Drop the next shutter or rebuild up to four of its blocks.",
                "Rebuild up to eight blocks or start a new run after victory or defeat.");
        put(guides, "warren", "The Locksmith's Warren",
                "Ring the nearest loose key, or the lockboard if all keys are held or hung.",
                "Mark the route home with chalk for 5 seconds.",
                "Release a tracker down the last passage chosen by chat.",
                "Wind the trackers to double speed for 6 seconds.",
                "Wind the trackers for 12 seconds, or start a new run after the escape or defeat.");
        put(guides, "bellwater", "Bellwater Steps",
                "Highlight the next two safe landings for 4 seconds.",
                "Raise a sunk stone or steady the next stone for 4 seconds.",
                "Lay two temporary stones for 10 seconds.",
                "Flood the short crossing for 6 seconds. The outer routes stay open.",
                "Flood the short crossing for 12 seconds, or start a new run after victory or defeat.");
        put(guides, "weirkeeper", "Weirkeeper's Ascent",
                "Mark a sheltered eddy for 3 seconds.",
                "Throw a line to the next foothold.",
                "Calm this stage for 5 seconds, up to 20.",
                "Reverse the arrow's eddy for 6 seconds, up to 30.",
                "Reverse it for 12 seconds, or start a new run after the finish.");
        put(guides, "ferrykitchen", "The Last Ferry Kitchen",
                "Restock an ingredient for the oldest order, or top up the lowest crate.",
                "Wash or supply two clean trays, up to eight on the rack.",
                "Add a double-value rush order, or give a full hatch 5 seconds of patience.",
                "Give passengers 8 seconds of patience, or restock an empty galley.",
                "Give 16 seconds of patience, supply an empty galley, or start a new sailing.");
        put(guides, "quarry", "Quarry of Last Resort",
                "Highlight a seam for the current repair.",
                "Deliver two units of repair material to the workbench.",
                "Reopen a collapsed seam or refill mined ore.",
                "Bury up to four shortcut blocks in rubble.",
                "Bury up to eight shortcut blocks or start a new run after victory or defeat.");
        put(guides, "streamer-vs-viewers", "Streamer vs Viewers",
                "Drop 1 TNT into the diamond box.",
                "Drop 5 TNT into the diamond box.",
                "Rain 20 TNT over 2 seconds with longer fuses.",
                "Shield for 10 seconds: TNT queues and drops when it ends.",
                "Wipe every diamond in the box.");
        put(guides, "ladderclimb", "Ladder Climb",
                "Remove 1 ladder rung.",
                "Either place helper ladders above the climber or trap them in cobwebs.",
                "1 tower archer and remove platform blocks above.",
                "Either a levitation lift or a lava pour.",
                "Either scaffold to the top or send back to the bottom and wreck the tower.");
        put(guides, "idlefarm", "Idle Farm",
                "Worker villager boosts 5 crops.",
                "Either upgrade a plot or add rabbit pests.",
                "Either add a new plot or start a drought.",
                "Either an instant 3x harvest festival or a thunderstorm that stalls plots.",
                "Either a golden harvest rush or a locust swarm with total drought.");
        put(guides, "tilechaos", "Tile Chaos",
                "Rig the next spin with extra crack tiles.",
                "Repair nearby danger tiles and grant Slow Falling.",
                "Shatter the ring around the player.",
                "Telegraph a collapse patch and pop brief levitation.",
                "Rebuild the whole floor and fortify it with bedrock for a few seconds.");
        put(guides, "lavarise", "Lava Rise",
                "Either raise lava by 1 or lower it by 1.",
                "Either drop cobblestone and a temporary platform or remove support blocks below.",
                "Either freeze lava briefly with iron armor or surge lava and fire rain.",
                "Either a 5x5 obsidian platform with a lava drain or lava walls with a surge.",
                "Either drain all lava with diamond armor or flood up and collapse supports.");
        put(guides, "platformparadox", "Platform Paradox",
                "Either place a temporary safety platform or remove an adjacent platform.",
                "Either extend a stable platform chain or turn the current platform to ice.",
                "Either freeze the flicker or speed it up.",
                "Either shift to a reinforced rescue pad or blast backward.",
                "Either create a skywalk rescue or start a lava surge collapse wave.");
        put(guides, "dynamicmaze", "Dynamic Maze",
                "Either remove 1 maze wall or add 1 nearby wall.",
                "Either clear a few path walls with Speed I or add walls and 2 zombies.",
                "Either reveal the exit beam and clear walls or reshuffle walls and spawn a skeleton.",
                "Either carve a corridor toward the exit with Night Vision or reset to start and spawn 4 zombies.",
                "Either fully expose the maze and mark the exit or regenerate the whole maze.");
        put(guides, "minefieldmercy", "Minefield Mercy",
                "Either mark 1 safe tile or place 1 fake safe marker.",
                "Either disarm the nearest mine and reveal 2 safe tiles or arm a hidden mine nearby.",
                "Either reveal 5 safe tiles ahead or blast backward and blind.",
                "Either reveal a shielded safe lane or reshuffle the minefield with fake markers.",
                "Either shield the route and disarm a huge batch of mines or send back to start and reshuffle everything.");
        put(guides, "zombieonslaught", "Zombie Onslaught",
                "Either splash heal or splash harm.",
                "Either Strength I or Weakness.",
                "Either an iron golem ally or 2 zombies and 1 spider.",
                "Either clear nearby hostiles or summon a temporary Warden.",
                "Either 15 seconds of invincibility or strip armor and weapons and add 3 zombies.");
        put(guides, "forgerace", "Forge Race",
                "Either 5 needed materials or delete 3 random inventory items.",
                "Either a full recipe kit or replace the inventory with junk.",
                "Either auto-craft 1 recipe or shatter stations for 20 seconds and scatter the inventory.",
                "Either auto-craft 3 recipes and repair stations or clear the inventory and harden 2 recipes.",
                "Either jump straight to 7 of 8 recipes or do a full hard-mode reset.");
        put(guides, "reactorrush", "Reactor Rush",
                "Either Speed and safe sparks or Slowness with nausea.",
                "Either an energy cell or radioactive waste that blocks sockets.",
                "Either open shortcut doors or seal them and add radiation.",
                "Either instantly fill 1 socket or eject 1 filled socket.",
                "Either freeze meltdown and fill 3 sockets or scramble charged sockets, seal doors, and blast radiation.");
        put(guides, "portalshuffle", "Portal Shuffle",
                "Either eliminate 1 trap portal or resurrect 1 dead trap.",
                "Either mark the correct sector or mark a fake one.",
                "Either collapse trap portals or make every portal glow gold.",
                "Either lock the real portal with a sector hint or force-shuffle it and summon 2 endermen.",
                "Either reveal the real portal and anchor reality or resurrect every trap and reshuffle the board.");
        put(guides, "hotpotato", "Hot Potato",
                "Either add 2 seconds to the fuse or cut 2 seconds from it.",
                "Either reveal the active cooler or reroll it.",
                "Either deploy a checkpoint sink or jam the charge with sticky hands.",
                "Either reset the fuse or halve it and reroll the cooler.",
                "Either freeze the fuse and drop an emergency sink or force an overload countdown.");
        put(guides, "timetwister", "Time Twister",
                "Either Speed or Slowness.",
                "Either freeze the nearest hand or speed all hands up.",
                "Either reverse time and heal 3 HP or add an extra hand.",
                "Either a shield bubble or wider hands.",
                "Either CLOCKSTOP with a full heal or OVERDRIVE with 5 fast hands.");
        put(guides, "gravityflip", "Gravity Flip",
                "Either Levitation I for 2 seconds or a heavy downward pull.",
                "Either a temporary slime platform or a mid-air web trap.",
                "Either Slow Falling for 5 seconds or a phantom.",
                "Either a massive leap jump boost or teleport 10 blocks downward.",
                "Either a water elevator to the top or clear platforms and lock gravity.");
        put(guides, "bouncyarena", "Bouncy Arena",
                "Either expand or shrink the nearest slime platform.",
                "Either Slow Falling II for 5 seconds or turn nearby slime to stone for 3 seconds.",
                "Either a slime safety net or an arrow barrage.",
                "Either a slow-motion lift upward or drop back down with slowness.",
                "Either a honey rescue staircase or reset to the bottom.");
        put(guides, "tntspleef", "TNT Spleef",
                "Either patch or reinforce nearby floor or set off a mini bomb.",
                "Either reinforce nearby tiles or carpet-bomb the arena.",
                "Either an emergency platform or a mega blast.",
                "Either restore 40% of the floor or queue a chain nuke.",
                "Either activate an obsidian fortress or start Armageddon.");
        // Map.copyOf rejects null keys or values, so a null label or id would fail class
        // initialization.
        return Map.copyOf(guides);
    }

    /**
     * Each positional label maps to the tier its parameter name spells: one to 1, five to 5,
     * ninetyNine to 99, fourNineNine to 499 and nineNineNine to 999. Swapping arguments silently
     * moves a label to the wrong tier.
     */
    private static void put(Map<String, ModeGuide> guides, String id, String name,
                            String one, String five, String ninetyNine, String fourNineNine, String nineNineNine) {
        guides.put(id, new ModeGuide(id, name, List.of(
                new GuideEntry(1, one),
                new GuideEntry(5, five),
                new GuideEntry(99, ninetyNine),
                new GuideEntry(499, fourNineNine),
                new GuideEntry(999, nineNineNine)
        )));
    }

    /**
     * The entries list is built with List.of, so it is immutable and never contains null.
     */
    private record ModeGuide(String id, String name, List<GuideEntry> entries) {
    }

    private record GuideEntry(int coins, String label) {
    }

    /**
     * Turns one coin tier and its label into colored sidebar lines. It picks word breaks by
     * scoring every split for one, two and three lines against per-line character limits.
     */
    private static final class ChatLine {
        /**
         * The first line carries the gold "coins+ " prefix, and later lines carry a two-space
         * indent. Both are sized so the visible text stays within SIDEBAR_TOTAL_WIDTH when the
         * wrap fits.
         */
        private static List<String> format(int coins, String description) {
            // Null becomes an empty label, which wrapText turns into a single empty line. The
            // entry then still shows its coin prefix.
            String cleanDescription = description == null ? "" : description;
            // Only one trailing period is removed, and periods inside the label are kept. For
            // example, "Guide light + 12 s fuel." becomes "Guide light + 12 s fuel".
            if (cleanDescription.endsWith(".")) {
                cleanDescription = cleanDescription.substring(0, cleanDescription.length() - 1);
            }
            String coinPrefix = coins + "+ ";
            // For coins 1 the prefix "1+ " has 3 characters, giving a first-line limit of 25. The
            // floor of 8 only takes effect for a prefix longer than 20 characters, which no int
            // value produces.
            int firstLineLimit = Math.max(SIDEBAR_CONTINUATION_PREFIX_LENGTH + 6, SIDEBAR_TOTAL_WIDTH - coinPrefix.length());
            int continuationLimit = Math.max(SIDEBAR_CONTINUATION_PREFIX_LENGTH + 6, SIDEBAR_TOTAL_WIDTH - SIDEBAR_CONTINUATION_PREFIX_LENGTH);
            List<String> wrapped = wrapText(cleanDescription, firstLineLimit, continuationLimit);
            List<String> lines = new ArrayList<>(wrapped.size());
            for (int i = 0; i < wrapped.size(); i++) {
                if (i == 0) {
                    // Color codes go in after wrapping, so they never count toward the width
                    // measured by candidate.
                    lines.add(ChatColor.GOLD + coinPrefix + ChatColor.WHITE + wrapped.get(i));
                } else {
                    lines.add(ChatColor.DARK_GRAY + "  " + ChatColor.WHITE + wrapped.get(i));
                }
            }
            return lines;
        }

        /**
         * Returns the wrap with the fewest lines whose every line fits its limit. Only when no
         * one-, two- or three-line split fits does it fall back to the least-overflowing
         * three-line split.
         */
        private static List<String> wrapText(String text, int firstLineLimit, int continuationLimit) {
            if (text == null || text.isBlank()) {
                // A blank label still produces one line, so every entry adds at least one line to
                // the sidebar.
                return List.of("");
            }
            // Splitting on runs of whitespace collapses repeated spaces, so the joined lines may
            // be shorter than the original text.
            List<String> words = List.of(text.trim().split("\\s+"));
            for (int lineCount = 1; lineCount <= SIDEBAR_MAX_ENTRY_LINES; lineCount++) {
                WrapCandidate candidate = bestWrap(words, limits(firstLineLimit, continuationLimit, lineCount));
                // A one-line candidate always exists, because words is never empty at this point.
                // With a single word, the two-line attempt returns null and is skipped.
                if (candidate != null && candidate.maxRatio() <= 1.0D) {
                    return candidate.lines();
                }
            }
            // Reached only when even three lines overflow. The best three-line split is null when
            // the label has fewer than three words, and then the whole label is returned as one
            // overlong line.
            WrapCandidate fallback = bestWrap(words, limits(firstLineLimit, continuationLimit, SIDEBAR_MAX_ENTRY_LINES));
            return fallback == null ? List.of(text) : fallback.lines();
        }

        /**
         * Only the first line is shortened by the coin prefix. Every later line gets the
         * continuation limit.
         */
        private static int[] limits(int firstLineLimit, int continuationLimit, int lineCount) {
            int[] limits = new int[lineCount];
            limits[0] = firstLineLimit;
            for (int i = 1; i < lineCount; i++) {
                limits[i] = continuationLimit;
            }
            return limits;
        }

        private static WrapCandidate bestWrap(List<String> words, int[] limits) {
            if (words.isEmpty()) {
                return null;
            }

            // Joined for every call but only used in the single-line case.
            String fullLine = join(words);
            return switch (limits.length) {
                case 1 -> candidate(List.of(fullLine), limits);
                case 2 -> bestTwoLineWrap(words, limits);
                case 3 -> bestThreeLineWrap(words, limits);
                // Cannot be reached from wrapText, which asks for 1 to SIDEBAR_MAX_ENTRY_LINES
                // lines, as long as that constant stays at 3 or below.
                default -> throw new IllegalArgumentException("Unsupported line count: " + limits.length);
            };
        }

        /**
         * Tries each split point between words, so neither line is ever empty. A single word
         * leaves the loop empty and returns null.
         */
        private static WrapCandidate bestTwoLineWrap(List<String> words, int[] limits) {
            WrapCandidate best = null;
            for (int firstSplit = 1; firstSplit < words.size(); firstSplit++) {
                WrapCandidate candidate = candidate(List.of(
                        join(words.subList(0, firstSplit)),
                        join(words.subList(firstSplit, words.size()))
                ), limits);
                // Because betterThan requires a strict improvement, an exact tie keeps the earlier
                // split, which has the shorter first line.
                if (candidate != null && candidate.betterThan(best)) {
                    best = candidate;
                }
            }
            return best;
        }

        /**
         * Tries every pair of split points with all three lines non-empty, which is roughly n²/2
         * candidates for n words. Fewer than three words yields null.
         */
        private static WrapCandidate bestThreeLineWrap(List<String> words, int[] limits) {
            WrapCandidate best = null;
            for (int firstSplit = 1; firstSplit < words.size() - 1; firstSplit++) {
                for (int secondSplit = firstSplit + 1; secondSplit < words.size(); secondSplit++) {
                    WrapCandidate candidate = candidate(List.of(
                            join(words.subList(0, firstSplit)),
                            join(words.subList(firstSplit, secondSplit)),
                            join(words.subList(secondSplit, words.size()))
                    ), limits);
                    if (candidate != null && candidate.betterThan(best)) {
                        best = candidate;
                    }
                }
            }
            return best;
        }

        /**
         * Scores a split on two measures. maxRatio is the worst line's length divided by its
         * limit, so any value above 1.0 means that line overflows. balancePenalty sums the squared
         * ratios and adds a small cost for awkward continuation starts. Example: "Reset the whole
         * board to white" at coins 499 has limits 23 and 26. It is 30 characters, a ratio of 1.30
         * on one line. Split as "Reset the whole" / "board to white" it scores 15/23 ≈ 0.65 and
         * 14/26 ≈ 0.54, giving a maxRatio of 0.65. That beats "Reset the whole board" / "to white"
         * at 21/23 ≈ 0.91.
         */
        private static WrapCandidate candidate(List<String> lines, int[] limits) {
            if (lines.isEmpty()) {
                return null;
            }
            double maxRatio = 0.0D;
            double balancePenalty = 0.0D;
            for (int i = 0; i < lines.size(); i++) {
                // Floors the limit at 1 so a zero or negative limit cannot divide by zero.
                int limit = Math.max(1, limits[i]);
                double ratio = (double) lines.get(i).length() / (double) limit;
                maxRatio = Math.max(maxRatio, ratio);
                // Squaring favors even splits. Two lines at 0.5 each score 0.5, while 0.9 and 0.1
                // score 0.82.
                balancePenalty += ratio * ratio;
                // The first line is exempt, since its first word is the label's first word in
                // every split.
                if (i > 0) {
                    balancePenalty += continuationPenalty(lines.get(i));
                }
            }
            return new WrapCandidate(lines, maxRatio, balancePenalty);
        }

        /**
         * The penalty only ever feeds balancePenalty. betterThan consults that score only when
         * maxRatio ties exactly, so a line starting with a small function word loses only in those
         * ties.
         */
        private static double continuationPenalty(String line) {
            if (line == null || line.isBlank()) {
                return 0.0D;
            }
            // Lines come from joined words and have no leading whitespace, so the first split
            // element is a real word. Matching is case-insensitive.
            String firstWord = line.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
            return switch (firstWord) {
                case "a", "an", "and", "at", "by", "for", "from", "in", "of", "on", "the", "to", "with" -> 0.08D;
                default -> 0.0D;
            };
        }

        private static String join(List<String> words) {
            return String.join(" ", words);
        }
    }

    /**
     * Candidates compare lexicographically. The smaller worst-line ratio wins first, then the
     * lower balance penalty, and an exact tie on both keeps the existing best.
     */
    private record WrapCandidate(List<String> lines, double maxRatio, double balancePenalty) {
        private boolean betterThan(WrapCandidate other) {
            // The first candidate seen always becomes the best.
            if (other == null) {
                return true;
            }
            // Double.compare is used for the tie test, so ratios that are numerically equal fall
            // through to the penalty comparison.
            if (Double.compare(maxRatio, other.maxRatio) != 0) {
                return maxRatio < other.maxRatio;
            }
            return balancePenalty < other.balancePenalty;
        }
    }
}
