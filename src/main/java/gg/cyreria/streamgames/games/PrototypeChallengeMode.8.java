package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.overlay.OverlayState;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class PrototypeChallengeMode extends GameMode implements Listener {

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();

    /** Which challenge mode this instance runs. */
    private final ModeType modeType;

    /** Current game state. */
    private boolean running;
    /**
     * Null while a round is in progress, then "win" or "fail".
     */
    private String completedState;

    /** Arena reference. */
    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;
    private int modeProgress;

    /** Block tracking for modes that mutate/revert the arena. */
    private final Set<BlockKey> platformTiles = new HashSet<>();
    private final Set<BlockKey> hotPotatoCheckpointSinks = new HashSet<>();
    /**
     * Maps each block to the second at which it reverts, compared against currentSecond().
     */
    private final Map<BlockKey, Integer> timedReverts = new HashMap<>();
    /**
     * Optional restore material. When absent, the revert uses the mode's default.
     */
    private final Map<BlockKey, Material> timedRevertMaterials = new HashMap<>();
    private int tntSpleefObsidianSeconds;

    private double peakHeight;

    /**
     * A record, so equality covers the world name and all three coordinates, which makes it usable
     * as a set and map key.
     */
    private record BlockKey(String worldName, int x, int y, int z) {}

    // ── BOUNCY ───────────────────────────────────────────────────────────────

    private void giftBouncyArena(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }

        // Tiers are checked from the highest down, so each gift takes exactly one branch. Coin
        // values below 1, including zero and negatives, do nothing.
        if (coins >= 999) {
            if (random.nextBoolean()) {
                int blocks = buildBouncyRescueStaircase(streamer);
                announceGift(username, "help: built honey rescue staircase (" + blocks + " blocks)");
            } else {
                // Height and progress are cleared, so the reset does not keep credit for the lost
                // climb.
                peakHeight = 0;
                modeProgress = 0;
                streamer.teleport(bouncySpawnLocation(streamer.getLocation().getYaw(), streamer.getLocation().getPitch()));
                // Zeroing velocity and fall distance stops momentum or a stored fall from carrying
                // over the teleport.
                streamer.setVelocity(new Vector(0.0, 0.0, 0.0));
                streamer.setFallDistance(0f);
                // 20 * 10 ticks is 10 s. Amplifier 2 is the third effect level, since amplifiers
                // count from zero.
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20 * 10, 2, false, true, true));
                announceGift(username, "hinder: reset to bottom + Slowness for 10s");
            }
            return;
        }

        if (coins >= 499) {
            if (random.nextBoolean()) {
                launchBouncyStreamerSlowMotion(streamer, 30);
                streamer.playSound(streamer.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 1.2f);
                announceGift(username, "help: slow-motion lift ~30 blocks upward");
            } else {
                int dropped = applyBouncySetback(streamer, 16);
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20 * 7, 2, false, true, true));
                announceGift(username, "hinder: setback drop " + dropped + " blocks + Slowness for 7s");
            }
            return;
        }

        if (coins >= 99) {
            // This tier leans towards hindering: 30% help, 70% arrow barrage.
            if (random.nextDouble() < 0.30) {
                int netBlocks = placeBouncySafetyNet(streamer, 3);
                announceGift(username, "help: deployed slime safety net (" + netBlocks + " blocks)");
            } else {
                int arrows = spawnBouncyArrowBarrage(streamer, 8);
                announceGift(username, "hinder: arrow barrage (" + arrows + ")");
            }
            return;
        }

        if (coins >= 5) {
            // This tier leans towards helping: 60% Slow Falling, and amplifier 1 is level II.
            if (random.nextDouble() < 0.60) {
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 20 * 5, 1, false, true, true));
                announceGift(username, "help: Slow Falling II for 5s");
            } else {
                boolean stoned = turnNearestBouncySlimeToStone(streamer, 3);
                announceGift(username, stoned ? "hinder: nearest slime turned to stone for 3s" : "hinder: no nearby slime found");
            }
            return;
        }

        if (coins >= 1) {
            if (random.nextBoolean()) {
                int added = expandNearestSlimePlatform(streamer);
                announceGift(username, "help: expanded nearest slime platform (" + added + " blocks)");
            } else {
                int removed = shrinkNearestSlimePlatform(streamer);
                announceGift(username, "hinder: removed slime from nearest platform (" + removed + " block)");
            }
        }
    }

    // ── TNT SPLEEF ───────────────────────────────────────────────────────────

    private void giftTntSpleef(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }

        if (coins >= 999) {
            if (rollHelp(0.50)) {
                activateTntSpleefObsidianFortress(15);
                announceGift(username, "help: OBSIDIAN FORTRESS - indestructible floor (15s)!");
            } else {
                queueTntSpleefArmageddon();
                announceGift(username, "hinder: ARMAGEDDON - 20 blasts incoming!");
            }
            return;
        }

        if (coins >= 499) {
            if (rollHelp(0.45)) {
                int restored = restoreTntSpleefTiles(0.40, true);
                announceGift(username, restored > 0 ? "help: restored 40% of the floor!" : "help: rebuild wave had no missing tiles to restore");
            } else {
                int blasts = queueTntSpleefChainNuke();
                announceGift(username, blasts > 0 ? "hinder: CHAIN NUKE - " + blasts + " blast points queued!" : "hinder: chain nuke fizzled");
            }
            return;
        }

        if (coins >= 99) {
            if (rollHelp(0.50)) {
                int restored = buildTntSpleefEmergencyPlatform(streamer);
                announceGift(username, restored > 0 ? "help: emergency platform (12s)" : "help: no room to place an emergency platform");
            } else {
                int removed = triggerTntSpleefMegaBlast(streamer);
                announceGift(username, removed > 0 ? "hinder: MEGA BLAST!" : "hinder: MEGA BLAST! obsidian fortress blocked it");
            }
            return;
        }

        if (coins >= 5) {
            if (rollHelp(0.50)) {
                int reinforced = reinforceTntSpleefAroundStreamer(streamer);
                announceGift(username, reinforced > 0 ? "help: reinforced tiles around you" : "help: reinforced ground was already stable");
            } else {
                int mini = triggerTntSpleefCarpetBomb(5);
                announceGift(username, mini > 0 ? "hinder: carpet bomb - " + mini + " blasts!" : "hinder: carpet bomb fizzled");
            }
            return;
        }

        // The help branch falls back step by step: patch nearby tiles, then report an active
        // obsidian fortress, then reinforce a single tile.
        if (coins >= 1) {
            if (rollHelp(0.55)) {
                int restored = patchTntSpleefNearStreamer(streamer);
                if (restored > 0) {
                    announceGift(username, "help: patched " + restored + " tiles near you");
                } else if (tntSpleefObsidianSeconds > 0) {
                    announceGift(username, "help: fortress kept the floor protected");
                } else {
                    boolean reinforced = reinforceSingleTntSpleefTile(streamer);
                    announceGift(username, reinforced ? "help: reinforced a tile near you" : "help: floor already safe near you");
                }
            } else {
                boolean exploded = triggerTntSpleefMiniBomb(streamer);
                announceGift(username, exploded ? "hinder: mini bomb!" : "hinder: mini bomb! obsidian fortress blocked it");
            }
        }
    }

    // ── Shared tick helpers ──────────────────────────────────────────────────

    private void tickTemporaryMaterials() {
        // Returns early, so the common case of nothing pending skips the stream entirely.
        if (timedReverts.isEmpty()) {
            return;
        }

        int now = currentSecond();
        // Expired keys are first collected into a list, because removing them from timedReverts
        // while streaming over it would fail. An entry is due when its second is at or before now.
        List<BlockKey> expired = timedReverts.entrySet().stream()
                .filter(e -> e.getValue() <= now)
                .map(Map.Entry::getKey)
                .toList();

        for (BlockKey key : expired) {
            timedReverts.remove(key);
            hotPotatoCheckpointSinks.remove(key);
            cancelPlatformParadoxExpiryWarning(key);
            // An explicitly stored material always wins. Without one, a Platform Paradox platform
            // tile goes back to white concrete, and every other block goes back to air. The
            // checkpoint sink and the expiry warning are dropped first, so no stale state outlives
            // the revert.
            Material original = timedRevertMaterials.remove(key);
            if (original != null) {
                setTrackedType(key.x(), key.y(), key.z(), original);
                continue;
            }
            if (modeType == ModeType.PLATFORM_PARADOX && platformTiles.contains(key)) {
                setTrackedType(key.x(), key.y(), key.z(), Material.WHITE_CONCRETE);
            } else {
                setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
            }
        }
    }

    /**
     * Ends the round once: a second call, such as a timeout arriving after a death, returns at the
     * guard, so messages and cleanup never run twice. The result is recorded before cleanup, so
     * anything that checks completedState during cleanup already sees the round as over.
     */
    private void finishRound(boolean won, String reason) {
        if (completedState != null) {
            return;
        }
        running = false;
        completedState = won ? "win" : "fail";

        int clearedHostiles = clearHostilesInArena();
        int evacuatedAmbient = evacuateAmbientLivingFromArena();
        removeSpawnedEntities();
        int clearedItems = clearLooseItemsInArena();

        if (won) {
            Bukkit.broadcastMessage(ChatColor.GREEN + "[" + modeType.chatPrefix + "] Victory! " + reason + ".");
            overlayState.recordSystem(modeType.displayName + " won: " + reason);
            sendTitleToPlayers(ChatColor.GREEN + "Victory!", ChatColor.YELLOW + modeType.displayName + " cleared",
                    Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
            // The +0.5 offsets centre the particles on the middle of the block.
            world.spawnParticle(Particle.FIREWORK, centerX + 0.5, floorY + 2.0, centerZ + 0.5, 40, 0.9, 0.7, 0.9, 0.02);
        } else {
            Bukkit.broadcastMessage(ChatColor.RED + "[" + modeType.chatPrefix + "] Defeat: " + reason + ".");
            overlayState.recordSystem(modeType.displayName + " failed: " + reason);
            sendTitleToPlayers(ChatColor.RED + "Defeat", ChatColor.GRAY + defeatSubtitle(reason),
                    Sound.ENTITY_WITHER_DEATH, 0.8f, 1.0f);
        }
        if (clearedHostiles > 0) {
            overlayState.recordSystem(modeType.displayName + " cleanup: removed " + clearedHostiles + " hostile mobs");
        }
        if (evacuatedAmbient > 0) {
            overlayState.recordSystem(modeType.displayName + " cleanup: moved " + evacuatedAmbient + " ambient entities");
        }
        if (clearedItems > 0) {
            overlayState.recordSystem(modeType.displayName + " cleanup: removed " + clearedItems + " loose arena items");
        }

        plugin.refreshOverlayState();

        // Stops the game 30 ticks later (1.5 s at 20 ticks per second), so the title and sound can
        // play first. The check matches the active game name to this mode's id, ignoring case, so
        // a game started in the meantime is not stopped.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!plugin.getGameManager().hasActiveGame() || !getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
                return;
            }
            plugin.getGameManager().stopGame();
            plugin.refreshOverlayState();
        }, 30L);
    }

    private void announceGift(String user, String action) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[" + modeType.chatPrefix + "] " + ChatColor.AQUA + user + ChatColor.GRAY + " -> " + ChatColor.WHITE + action);
        overlayState.recordSystem(modeType.displayName + ": " + user + " " + action);
        world.playSound(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5), Sound.BLOCK_NOTE_BLOCK_SNARE, 0.55f, 1.0f);
    }

    private void sendTitleToPlayers(String title, String subtitle, Sound sound, float volume, float pitch) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendTitle(title, subtitle, 5, outcomeTitleStayTicks(title, 35), 10);
            online.playSound(online.getLocation(), sound, volume, pitch);
        }
    }

    private String defeatSubtitle(String reason) {
        // Null or blank reasons get a generic per-mode subtitle.
        if (reason == null || reason.isBlank()) {
            return modeType.displayName + " failed";
        }

        // Lowercasing with Locale.ROOT keeps the matches below independent of the server's default
        // locale. Unmatched reasons are returned with their original casing.
        String value = reason.toLowerCase(Locale.ROOT);
        if (modeType == ModeType.DYNAMIC_MAZE) {
            // Maze-specific wording is tried first. A null result falls through to the generic
            // mappings.
            String mazeSubtitle = dynamicMazeDefeatSubtitle(value);
            if (mazeSubtitle != null) {
                return mazeSubtitle;
            }
        }

        if ("streamer died".equals(value)) {
            // This switch has no default, so a new ModeType constant will not compile until it
            // gets a subtitle here.
            return switch (modeType) {
                case TILE_CHAOS -> "Tile trap took the run";
                case LAVA_RISE -> "Lava pressure ended the run";
                case PLATFORM_PARADOX -> "Fell from unstable platforms";
                case DYNAMIC_MAZE -> "Lost in the shifting maze";
                case MINEFIELD_MERCY -> "Minefield detonated the run";
                case ZOMBIE_ONSLAUGHT -> "Zombie onslaught overwhelmed you";
                case FORGE_RACE -> "Forge run collapsed";
                case REACTOR_RUSH -> "Reactor rush ended early";
                case PORTAL_SHUFFLE -> "A trap portal ended the run";
                case HOT_POTATO -> "Detonation pressure got you";
                case TIME_TWISTER -> "Hit by a clock hand";
                case GRAVITY_FLIP -> "Gravity shift took you out";
                case BOUNCY_ARENA -> "Missed the bounce recovery";
                case TNT_SPLEEF -> "Spleef collapse got you";
            };
        }
        if ("time expired".equals(value)) {
            return switch (modeType) {
                case DYNAMIC_MAZE -> "Maze exit not found in time";
                case MINEFIELD_MERCY -> "Goal not reached in time";
                case FORGE_RACE -> "Forge quota missed at buzzer";
                case REACTOR_RUSH -> "Reactor charge missed at buzzer";
                case PORTAL_SHUFFLE -> "No real portal found before time ran out";
                case HOT_POTATO -> "Not enough charges banked in time";
                case GRAVITY_FLIP -> "Floating island not reached in time";
                case BOUNCY_ARENA -> "Top beacon not reached in time";
                default -> "Timer expired";
            };
        }
        if ("died to fall damage".equals(value)) {
            return "Missed the bounce landing";
        }
        // Both phrasings of the clock-hand death map to the same subtitle.
        if ("caught by a clock hand".equals(value) || "hit by a clock hand".equals(value)) {
            return "Hit by a clock hand";
        }
        if ("portal corruption overloaded".equals(value)) {
            return "Portal corruption hit 10/10";
        }
        if ("fell through the spleef floor".equals(value)) {
            return "Fell through the collapsing floor";
        }
        if ("the hot potato detonated".equals(value)) {
            return "Bomb fuse hit zero";
        }
        if ("fell into the void".equals(value)) {
            return "Gravity dropped you into the void";
        }
        return reason;
    }

    /**
     * The modes listed here treat an expired timer as a loss. Their "time expired" subtitles have
     * specific wording, and all other modes share the default.
     */
    private boolean timesOutAsLoss() {
        return switch (modeType) {
            case DYNAMIC_MAZE, MINEFIELD_MERCY, FORGE_RACE, REACTOR_RUSH,
                 PORTAL_SHUFFLE, HOT_POTATO, GRAVITY_FLIP, BOUNCY_ARENA -> true;
            default -> false;
        };
    }

    /**
     * The strings returned here are matched word for word in dynamicMazeDefeatSubtitle, so the two
     * must change together. For example, a CAVE_SPIDER attacker gives "slain by cave spider",
     * which becomes "Cave Spider ambush ended the run".
     */
    private String describeDynamicMazeDefeat(Player player) {
        EntityDamageEvent last = player == null ? null : player.getLastDamageCause();
        if (last == null) {
            return "died in the maze";
        }

        Entity attacker = null;
        if (last instanceof EntityDamageByEntityEvent byEntity) {
            attacker = resolveDynamicMazeAttacker(byEntity.getDamager());
        }

        return switch (last.getCause()) {
            case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK ->
                    attacker == null ? "killed by a hostile mob" : "slain by " + readableEntityType(attacker.getType());
            case PROJECTILE ->
                    attacker == null ? "shot in the maze" : "shot by " + readableEntityType(attacker.getType());
            case SUFFOCATION -> "suffocated in a maze wall";
            case FALL, FLY_INTO_WALL -> "fell in the maze";
            case FIRE, FIRE_TICK, LAVA, HOT_FLOOR -> "burned up in the maze";
            case BLOCK_EXPLOSION, ENTITY_EXPLOSION ->
                    attacker == null ? "blew up in the maze" : "blown up by " + readableEntityType(attacker.getType());
            case DROWNING -> "drowned in the maze";
            case VOID -> "fell out of the maze";
            case MAGIC, POISON, WITHER -> "died to magic in the maze";
            case STARVATION -> "starved in the maze";
            case CRAMMING -> "got crushed in the maze";
            default -> "died in the maze";
        };
    }

    /**
     * A projectile is credited to the entity that shot it, so a skeleton's arrow reads "shot by
     * skeleton". When the shooter is not an entity, the projectile itself is reported.
     */
    private Entity resolveDynamicMazeAttacker(Entity damager) {
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return damager;
    }

    private String dynamicMazeDefeatSubtitle(String normalizedReason) {
        if ("time expired".equals(normalizedReason)) {
            return "Exit not reached before time ran out";
        }
        if (normalizedReason.startsWith("slain by ")) {
            return titleCaseWords(normalizedReason.substring("slain by ".length())) + " ambush ended the run";
        }
        if (normalizedReason.startsWith("shot by ")) {
            return titleCaseWords(normalizedReason.substring("shot by ".length())) + " fire cut off the route";
        }
        if (normalizedReason.startsWith("blown up by ")) {
            return titleCaseWords(normalizedReason.substring("blown up by ".length())) + " blast ended the run";
        }
        return switch (normalizedReason) {
            case "killed by a hostile mob" -> "Hostile mobs blocked the exit";
            case "shot in the maze" -> "Projectile fire ended the run";
            case "suffocated in a maze wall" -> "Wall shift trapped you";
            case "fell in the maze", "died to fall damage" -> "Fell before reaching the exit";
            case "burned up in the maze" -> "Fire damage ended the run";
            case "blew up in the maze" -> "Blast caught you in the maze";
            case "drowned in the maze" -> "Ran out of air in the maze";
            case "fell out of the maze" -> "Dropped out of the maze run";
            case "died to magic in the maze" -> "Magic damage finished the run";
            case "starved in the maze" -> "Ran out of food mid-run";
            case "got crushed in the maze" -> "Crushed before reaching the exit";
            case "died in the maze", "streamer died" -> "The maze run ended in a death";
            default -> null;
        };
    }

    /**
     * A null type reads as "something". Otherwise the enum name is lowercased and underscores
     * become spaces, e.g. ZOMBIE_VILLAGER gives "zombie villager".
     */
    private String readableEntityType(EntityType type) {
        if (type == null) {
            return "something";
        }
        return type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Splits on runs of whitespace and uppercases only the first character of each word. The rest
     * of each word is left unchanged, and blank input gives "".
     */
    private String titleCaseWords(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String[] parts = value.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.toString();
    }

    /**
     * A null location counts as outside. Only block coordinates are compared.
     */
    private boolean isInsideArenaBounds(Location location) {
        if (location == null) {
            return false;
        }
        return isInsideArena(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    // ── Arena builders ───────────────────────────────────────────────────────

    private void fillPlayableFloor(Material material, int y) {
        // Fills an inclusive square with sides of 2 * half + 1 blocks. For example, half = 10
        // covers 21 × 21 = 441 blocks.
        int half = playHalf();
        for (int x = centerX - half; x <= centerX + half; x++) {
            for (int z = centerZ - half; z <= centerZ + half; z++) {
                setTrackedType(x, y, z, material);
            }
        }
    }

    private void buildPlatformParadoxArena() {
        fillPlayableFloor(Material.LAVA, floorY);
        // The ±6 loop covers the whole radius-5 diamond. Keys use floorY + 1, so lookups in
        // platformTiles must use that same y.
        for (int x = centerX - 6; x <= centerX + 6; x++) {
            for (int z = centerZ - 6; z <= centerZ + 6; z++) {
                if (!isInitialPlatformParadoxTile(x, z)) {
                    continue;
                }
                setTrackedType(x, floorY + 1, z, Material.WHITE_CONCRETE);
                platformTiles.add(new BlockKey(world.getName(), x, floorY + 1, z));
            }
        }
    }

    /**
     * Checkerboard parity plus a Manhattan radius of 5 gives a diamond. Parity is taken on
     * absolute coordinates, not relative to the centre. When centerX + centerZ is even, the centre
     * is a tile and there are 25 tiles (1 + 8 + 16 at distances 0, 2, 4). When it is odd, the
     * centre is lava and there are 36 tiles (4 + 12 + 20 at distances 1, 3, 5).
     */
    private boolean isInitialPlatformParadoxTile(int x, int z) {
        return ((x + z) & 1) == 0 && (Math.abs(x - centerX) + Math.abs(z - centerZ)) <= 5;
    }

    private void buildMinefieldFloor() {
        fillPlayableFloor(Material.SMOOTH_STONE, floorY);
    }
}
