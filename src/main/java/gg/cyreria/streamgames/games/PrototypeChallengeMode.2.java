package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.overlay.OverlayState;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Scoreboard;

public class PrototypeChallengeMode extends GameMode implements Listener {

    private static final ForgeRecipe FORGE_WOODEN_PICKAXE = new ForgeRecipe(
            "Wooden Pickaxe",
            new ItemStack(Material.WOODEN_PICKAXE),
            List.of(ingredient(Material.OAK_PLANKS, 3), ingredient(Material.STICK, 2))
    );

    private static final ForgeRecipe FORGE_STONE_SWORD = new ForgeRecipe(
            "Stone Sword",
            new ItemStack(Material.STONE_SWORD),
            List.of(ingredient(Material.COBBLESTONE, 2), ingredient(Material.STICK, 1))
    );

    private static final ForgeRecipe FORGE_IRON_HELMET = new ForgeRecipe(
            "Iron Helmet",
            new ItemStack(Material.IRON_HELMET),
            List.of(ingredient(Material.IRON_INGOT, 5))
    );

    private static final ForgeRecipe FORGE_GOLDEN_APPLE = new ForgeRecipe(
            "Golden Apple",
            new ItemStack(Material.GOLDEN_APPLE),
            List.of(ingredient(Material.GOLD_INGOT, 8), ingredient(Material.APPLE, 1))
    );

    private static final ForgeRecipe FORGE_ENCHANTING_TABLE = new ForgeRecipe(
            "Enchanting Table",
            new ItemStack(Material.ENCHANTING_TABLE),
            List.of(ingredient(Material.BOOK, 1), ingredient(Material.DIAMOND, 2), ingredient(Material.OBSIDIAN, 4))
    );

    private static final ForgeRecipe FORGE_CAKE = new ForgeRecipe(
            "Cake",
            new ItemStack(Material.CAKE),
            List.of(
                    ingredient(Material.WHEAT, 3),
                    ingredient(Material.SUGAR, 2),
                    ingredient(Material.EGG, 1),
                    ingredient(Material.MILK_BUCKET, 3)
            )
    );

    /**
     * This recipe consumes a name tag and gives back a named one. Its label and result both use
     * the text FORGED.
     */
    private static final ForgeRecipe FORGE_NAME_TAG = new ForgeRecipe(
            "Name Tag \"FORGED\"",
            forgeNamedItem(Material.NAME_TAG, "FORGED", 1),
            List.of(ingredient(Material.NAME_TAG, 1), ingredient(Material.EXPERIENCE_BOTTLE, 2))
    );

    private static final ForgeRecipe FORGE_NETHERITE_INGOT = new ForgeRecipe(
            "Netherite Ingot",
            new ItemStack(Material.NETHERITE_INGOT),
            List.of(ingredient(Material.NETHERITE_SCRAP, 4), ingredient(Material.GOLD_INGOT, 4))
    );

    private static final ForgeRecipe FORGE_END_CRYSTAL = new ForgeRecipe(
            "End Crystal",
            new ItemStack(Material.END_CRYSTAL),
            List.of(
                    ingredient(Material.GLASS, 7),
                    ingredient(Material.GHAST_TEAR, 1),
                    ingredient(Material.ENDER_EYE, 1)
            )
    );

    private static final List<ForgeRecipe> BASE_FORGE_RECIPES = List.of(
            FORGE_WOODEN_PICKAXE,
            FORGE_STONE_SWORD,
            FORGE_IRON_HELMET,
            FORGE_HEALING_POTION,
            FORGE_GOLDEN_APPLE,
            FORGE_ENCHANTING_TABLE,
            FORGE_CAKE,
            FORGE_NAME_TAG
    );

    /**
     * Kept separate from BASE_FORGE_RECIPES, so these two recipes are only offered where this list
     * is used.
     */
    private static final List<ForgeRecipe> HARD_FORGE_RECIPES = List.of(
            FORGE_NETHERITE_INGOT,
            FORGE_END_CRYSTAL
    );

    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {
    }

    /**
     * Blocks are keyed by world name and integer coordinates. Keys from different worlds never
     * collide even at the same x, y, z.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }

    private record ForgeRecipe(String label, ItemStack result, List<ForgeIngredient> ingredients) {
    }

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
         * Assigning a new recipe always clears completed, so a swapped-in recipe starts
         * unfinished.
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

    private enum TntSpleefTileState {
        SOLID,
        REINFORCED,
        CRACKED,
        OBSIDIAN
    }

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

        /**
         * previousAngle starts equal to angle, so the first comparison between the two sees no
         * movement.
         */
        private ClockHand(double angle, boolean temporary, int despawnSecond, boolean overdriveManaged) {
            this.angle = angle;
            this.previousAngle = angle;
            this.temporary = temporary;
            this.despawnSecond = despawnSecond;
            this.overdriveManaged = overdriveManaged;
            this.freezeSeconds = 0;
        }
    }

    private record TileChaosHazardState(
            Material activeMaterial,
            Material fallbackMaterial,
            boolean followTemporaryOverride,
            int resolveSecond,
            int collapseSeconds
    ) {
    }

    private enum PortalShuffleSector {
        NORTH,
        EAST,
        SOUTH,
        WEST;

        /**
         * Z is checked before X, so a frame with any nonzero outwardZ is NORTH or SOUTH regardless
         * of outwardX. Negative Z is north, as in Minecraft. A frame with both components 0 falls
         * through to WEST.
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

        /**
         * Null-safe: a null frame is in no sector.
         */
        private boolean contains(PortalShuffleFrame frame) {
            return frame != null && this == fromFrame(frame);
        }
    }

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();
    private final ModeType modeType;

    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    private final List<UUID> spawnedEntities = new ArrayList<>();
    private final Set<BlockKey> platformTiles = new HashSet<>();
    private final Set<BlockKey> mineTiles = new HashSet<>();
    private final Set<BlockKey> fakeSafeMineTiles = new HashSet<>();
    private final Set<BlockKey> mineGuaranteedSafeTiles = new HashSet<>();
    private final List<BlockKey> minePathTiles = new ArrayList<>();
    private final Map<BlockKey, TntSpleefTileState> tntSpleefTiles = new HashMap<>();
    private final Map<BlockKey, Integer> tntSpleefChainDepths = new HashMap<>();
    private final List<BlockKey> tntSpleefFloorKeys = new ArrayList<>();
    private final Set<BlockKey> tntSpleefAccentTiles = new HashSet<>();
    /**
     * Insertion-ordered, so iteration follows the order tiles were added.
     */
    private final Set<BlockKey> tntSpleefPlatformTiles = new LinkedHashSet<>();
    private final Set<BlockKey> mazeWallTiles = new HashSet<>();
    private final Set<Long> bouncyVerticalPadColumns = new HashSet<>();
    private final List<BlockKey> reactorSockets = new ArrayList<>();
    private final Set<BlockKey> reactorFilledSockets = new HashSet<>();
    private final Set<BlockKey> reactorDoorBlocks = new HashSet<>();
    private final List<PortalShuffleFrame> portalFrames = new ArrayList<>();
    private final List<BlockKey> portalRuneSlots = new ArrayList<>();
    private final Set<BlockKey> portalDeadFrames = new HashSet<>();
    private final Set<BlockKey> portalPlacedRunes = new HashSet<>();
    private final List<ForgeRecipeSlot> forgeRecipeSlots = new ArrayList<>();
    private final List<BlockKey> hotPotatoSinkKeys = new ArrayList<>();
    private final Set<BlockKey> hotPotatoCheckpointSinks = new HashSet<>();
    private final Map<BlockKey, Integer> timedReverts = new HashMap<>();
    private final Map<BlockKey, Material> timedRevertMaterials = new HashMap<>();
    private final Map<BlockKey, TileChaosHazardState> tileChaosWarningTiles = new HashMap<>();
    private final Map<BlockKey, TileChaosHazardState> tileChaosCollapsedTiles = new HashMap<>();
    private final List<ClockHand> timeTwisterHands = new ArrayList<>();
    private final Set<BlockKey> timeTwisterMarkedTiles = new HashSet<>();
    private final Map<BlockKey, BukkitTask> platformParadoxExpiryWarningTasks = new HashMap<>();
    private final Map<BlockKey, BukkitTask> tntSpleefArmingTasks = new HashMap<>();
    private final Map<BlockKey, BukkitTask> tntSpleefExplosionTasks = new HashMap<>();
    private final Map<BlockKey, BukkitTask> tntSpleefPlatformRemovalTasks = new HashMap<>();
    private final Map<BlockKey, Integer> tntSpleefSupportTicks = new HashMap<>();
    private final List<BukkitTask> tntSpleefEffectTasks = new ArrayList<>();
    /**
     * Insertion-ordered, so stations iterate in placement order.
     */
    private final Map<BlockKey, Material> forgeStations = new LinkedHashMap<>();
    private final Map<UUID, Scoreboard> savedPlayerScoreboards = new HashMap<>();

    private boolean running;
    private String completedState;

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
    private Location mazeExit;
    private Location mineGoal;
    private Location hotPotatoChargeOrigin;
    private UUID dynamicMazeExitMarkerId;

    private int modeProgress;
    private int modeTarget;
    private int tileChaosNextSpinSecond;
    private int tileChaosPendingExtraHazards;
    private int tileChaosPendingAutoRepairs;

    // Bomb Squad
    private int bombFuse;
    private int bombFreezeSeconds;
    private int successfulCools;

    // Hot Potato
    private int hotPotatoRevealSeconds;
    private int hotPotatoHiddenSeconds;
    private int hotPotatoStickyHandsSeconds;
    private int hotPotatoOverloadSeconds;

    // Lava Rise
    private int lavaLevelY;
    private int lavaFreezeSeconds;
    private int lavaFireRainSeconds;

    private int platformFreezeSeconds;
    private int platformFastSeconds;
    private int platformSpawnGraceSeconds;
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
    private int portalTimeFreezeSeconds;
    private int portalRuneSpawnCooldown;
    private boolean portalGiftedThisRound;
    private PortalShuffleSector portalSectorHint;
    private boolean portalSectorHintFalse;
    private BlockKey platformCurrentTile;
    private BlockKey platformWarningTile;
    private Material platformWarningRestoreType;
    private BukkitTask platformWarningTask;
    private int platformShieldSeconds;

    private BlockKey portalRealFrame;
    private BlockKey portalCommittedFrame;
    private BlockKey portalHintSlot;
    private Location portalCommitLockLocation;
    private boolean portalHintFalse;
    private boolean portalRevealAll;

    // Time Twister
    private int timeTwisterNaturalHandCount;
    private int timeTwisterClockstopSeconds;
    private int timeTwisterSpeedUpSeconds;
    private int timeTwisterReverseSeconds;
    private int timeTwisterWidenSeconds;
    private int timeTwisterShieldSeconds;
    private int timeTwisterOverdriveSeconds;
    private int timeTwisterDamageCooldownSeconds;

    private int tntSpleefNextDecaySecond;
    private int tntSpleefObsidianSeconds;
    private int tntSpleefArmageddonShotsRemaining;
    private double tntSpleefPendingArmageddonRestoreRatio;

    private int gravityLockSeconds;
    private int gravityAutoSurgeCooldown;
    private long gravityResetMessageUntilTick;
    private boolean gravityInverted;
    private double peakHeight;
    private int bouncyAssistCooldownTicks;
    private BlockKey hotPotatoActiveSink;

    private BukkitTask loopTask;
    private BukkitTask bouncyAssistTask;
    private BukkitTask tntSpleefArmageddonTask;

    /**
     * The id is lowercased with Locale.ROOT, so the result does not depend on the server's default
     * locale. ModeType.fromId receives the id unchanged.
     */
    public PrototypeChallengeMode(StreamGamesPlugin plugin, String modeId) {
        super(modeId.toLowerCase(Locale.ROOT));
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
        this.modeType = ModeType.fromId(modeId);
    }

    /**
     * An unknown mode id makes ModeType.fromId throw IllegalArgumentException. Here that is
     * reported as false instead of propagating.
     */
    public static boolean supportsTimerlessRound(String modeId) {
        try {
            return ModeType.fromId(modeId).supportsTimerlessRound();
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Names follow ModeType declaration order. Stream.toList returns an unmodifiable list.
     */
    public static List<String> timerlessSupportedDisplayNames() {
        return Arrays.stream(ModeType.values())
                .filter(ModeType::supportsTimerlessRound)
                .map(mode -> mode.displayName)
                .toList();
    }

    /**
     * A round is timerless only when the mode supports it and the config has the round timer
     * turned off.
     */
    private boolean isTimerlessRound() {
        return supportsTimerlessRound() && !plugin.getConfigManager().isRoundTimerEnabled();
    }

    @Override
    public boolean supportsTimerlessRound() {
        return modeType.supportsTimerlessRound();
    }

    @Override
    public void start() {
        // If the anchor or its world can't be resolved, start() returns before anything is reset,
        // so running, the timers and every collection keep whatever state they already had.
        ArenaAnchor anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning(modeType.displayName + " could not resolve setup world/anchor.");
            return;
        }

        this.world = anchor.world();
        this.centerX = anchor.centerX();
        this.centerZ = anchor.centerZ();
        this.floorY = anchor.floorY();
        // Tile Chaos plays ten blocks above the anchor floor. This offset is applied before
        // lavaLevelY and the arena build read floorY, so both use the raised height.
        if (modeType == ModeType.TILE_CHAOS) {
            this.floorY += 10;
        }

        // Lookup order: the key under the lowercased mode id, then the key under the legacy id,
        // then the mode default. The mode-id key wins whenever it is present, even if its value is
        // lower.
        String roundSecondsKey = "game." + getId() + ".round-seconds";
        int configuredRoundSeconds = plugin.getConfig().contains(roundSecondsKey)
                ? plugin.getConfig().getInt(roundSecondsKey, modeType.defaultRoundSeconds)
                : plugin.getConfig().getInt("game." + modeType.legacyConfigId() + ".round-seconds", modeType.defaultRoundSeconds);
        // Rounds are never shorter than 60 seconds. A configured 30 becomes 60, and 90 stays 90.
        this.roundSeconds = Math.max(60, configuredRoundSeconds);

        this.remainingSeconds = roundSeconds;
        this.elapsedTicks = 0L;
        this.timerPausedTicks = 0L;
        this.running = true;
        this.completedState = null;

        this.modeProgress = 0;
        this.modeTarget = modeType.defaultTarget;

        if (modeType == ModeType.BOUNCY_ARENA) {
            // The configured target height has a floor of 10. A config value of 4 yields a target
            // of 10.
            modeTarget = Math.max(10, plugin.getConfig().getInt("game.bouncyarena.target-height", modeType.defaultTarget));
        } else if (modeType == ModeType.GRAVITY_FLIP) {
            // Gravity Flip ignores the mode default and always targets 50.
            modeTarget = 50;
        }

        this.bombFuse = 12;
        this.bombFreezeSeconds = 0;
        this.successfulCools = 0;
        this.hotPotatoRevealSeconds = 0;
        this.hotPotatoHiddenSeconds = 0;
        this.hotPotatoStickyHandsSeconds = 0;
        this.hotPotatoOverloadSeconds = 0;
        this.lavaLevelY = floorY;
        this.lavaFreezeSeconds = 0;
        this.lavaFireRainSeconds = 0;
        this.platformFreezeSeconds = 0;
        this.platformFastSeconds = 0;
        this.platformSpawnGraceSeconds = 0;
        this.platformSameTileSeconds = 0;
        this.platformWarningRestoreType = null;
        this.platformWarningTask = null;
        this.platformShieldSeconds = 0;
        this.tileChaosNextSpinSecond = 0;
        this.tileChaosPendingExtraHazards = 0;
        this.tileChaosPendingAutoRepairs = 0;
        this.minefieldImmunitySeconds = 0;
        this.reactorJamSeconds = 0;
        this.reactorFreezeSeconds = 0;
        this.reactorDoorOpenSeconds = 0;
        this.reactorRadiationSeconds = 0;
        this.reactorHoldSeconds = 0;
        // Only Reactor Rush starts with a nonzero cell spawn cooldown. Every other mode starts at
        // 0.
        this.reactorCellSpawnCooldown = modeType == ModeType.REACTOR_RUSH ? 8 : 0;
        this.portalLockSeconds = 0;
        this.portalCorruption = 0;
        this.portalHintSeconds = 0;
        this.portalHoldSeconds = 0;
        this.portalRevealSeconds = 0;
        this.portalSectorHintSeconds = 0;
        this.portalTimeFreezeSeconds = 0;
        this.portalRuneSpawnCooldown = 0;
        this.portalGiftedThisRound = false;
        this.portalSectorHint = null;
        this.portalSectorHintFalse = false;
        this.platformCurrentTile = null;
        this.platformWarningTile = null;
        this.platformWarningRestoreType = null;
        this.portalRealFrame = null;
        this.portalCommittedFrame = null;
        this.portalHintSlot = null;
        this.portalCommitLockLocation = null;
        this.portalHintFalse = false;
        this.portalRevealAll = false;

        this.timeTwisterNaturalHandCount = 0;
        this.timeTwisterClockstopSeconds = 0;
        this.timeTwisterSpeedUpSeconds = 0;
        this.timeTwisterReverseSeconds = 0;
        this.timeTwisterWidenSeconds = 0;
        this.timeTwisterShieldSeconds = 0;
        this.timeTwisterOverdriveSeconds = 0;
        this.timeTwisterDamageCooldownSeconds = 0;
        this.tntSpleefNextDecaySecond = 10;
        this.tntSpleefObsidianSeconds = 0;
        this.tntSpleefArmageddonShotsRemaining = 0;
        this.tntSpleefPendingArmageddonRestoreRatio = 0.0d;

        this.gravityLockSeconds = 0;
        // Only Gravity Flip starts with an auto-surge cooldown of 3. Every other mode starts at 0.
        this.gravityAutoSurgeCooldown = modeType == ModeType.GRAVITY_FLIP ? 3 : 0;
        this.gravityResetMessageUntilTick = 0L;
        this.gravityInverted = false;
        this.peakHeight = 0.0d;
        this.bouncyAssistCooldownTicks = 0;
        this.hotPotatoActiveSink = null;
        this.hotPotatoChargeOrigin = null;

        // spawnLocation is cleared before the arena is built and checked again afterwards. That
        // lets the mode-specific build supply its own spawn, and the anchor fallback is used only
        // when it does not.
        this.spawnLocation = null;
        this.mazeExit = null;
        this.mineGoal = null;
        this.dynamicMazeExitMarkerId = null;

        // The per-round collections and pending tasks are emptied before the arena is built, so
        // this round's build starts from empty state when the instance is reused.
        this.platformTiles.clear();
        this.mineTiles.clear();
        this.fakeSafeMineTiles.clear();
        this.mineGuaranteedSafeTiles.clear();
        this.minePathTiles.clear();
        this.tntSpleefTiles.clear();
        this.tntSpleefChainDepths.clear();
        this.tntSpleefFloorKeys.clear();
        this.tntSpleefAccentTiles.clear();
        this.tntSpleefPlatformTiles.clear();
        this.mazeWallTiles.clear();
        this.bouncyVerticalPadColumns.clear();
        this.reactorSockets.clear();
        this.reactorFilledSockets.clear();
        this.reactorDoorBlocks.clear();
        this.portalFrames.clear();
        this.portalRuneSlots.clear();
        this.portalDeadFrames.clear();
        this.portalPlacedRunes.clear();
        this.forgeRecipeSlots.clear();
        this.forgeStations.clear();
        this.hotPotatoSinkKeys.clear();
        this.hotPotatoCheckpointSinks.clear();
        this.tileChaosWarningTiles.clear();
        this.tileChaosCollapsedTiles.clear();
        this.timeTwisterHands.clear();
        this.timeTwisterMarkedTiles.clear();
        clearTntSpleefTasks();
        this.timedReverts.clear();
        this.timedRevertMaterials.clear();
        clearPlatformParadoxExpiryWarnings();
        this.spawnedEntities.clear();
        this.originalBlocks.clear();

        buildBaseArena();
        buildModeSpecificArena();
        // Arena cleanup runs after both build steps, so it covers the finished arena. Each count
        // is reported to the overlay only when it is nonzero.
        int removedStartHostiles = clearHostilesInArena();
        if (removedStartHostiles > 0) {
            overlayState.recordSystem(modeType.displayName + " cleanup: removed " + removedStartHostiles + " hostile mobs from arena start");
        }
        int movedStartAmbient = evacuateAmbientLivingFromArena();
        if (movedStartAmbient > 0) {
            overlayState.recordSystem(modeType.displayName + " cleanup: moved " + movedStartAmbient + " ambient entities from arena start");
        }
        int removedStartItems = clearLooseItemsInArena();
        if (removedStartItems > 0) {
            overlayState.recordSystem(modeType.displayName + " cleanup: removed " + removedStartItems + " dropped items from arena start");
        }

        // With no anchor spawn, the default spawn is used. An anchor spawn is passed through
        // ensureBreathableLocation first.
        if (spawnLocation == null) {
            spawnLocation = anchor.spawnLocation() == null ? resolveDefaultSpawnLocation() : ensureBreathableLocation(anchor.spawnLocation());
        }
        // The per-mode spawn adjustments below each take the current spawnLocation as input, so
        // they run after the fallback above has produced a non-null base.
        if (modeType == ModeType.PLATFORM_PARADOX) {
            spawnLocation = resolvePlatformParadoxSpawn(spawnLocation);
        }
        if (modeType == ModeType.TILE_CHAOS) {
            spawnLocation = resolveTileChaosSpawn(spawnLocation);
        }
        if (modeType == ModeType.TIME_TWISTER) {
            spawnLocation = resolveTimeTwisterSpawn(spawnLocation);
        }
        // Bouncy Arena replaces the spawn entirely. It keeps only the anchor's facing, using yaw
        // and pitch 0 when the anchor has no spawn.
        if (modeType == ModeType.BOUNCY_ARENA) {
            float yaw = anchor.spawnLocation() == null ? 0.0f : anchor.spawnLocation().getYaw();
            float pitch = anchor.spawnLocation() == null ? 0.0f : anchor.spawnLocation().getPitch();
            spawnLocation = bouncySpawnLocation(yaw, pitch);
        }

        // The streamer is chosen only after spawnLocation is final, because it is passed to
        // pickStreamer.
        streamerId = pickStreamer(world, spawnLocation);
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamer(streamer);
        }

        // The listener is registered before the loops start, so events are already handled when
        // the first loop tick runs.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startLoop();
        startBouncyAssistLoop();
        overlayState.recordSystem(modeType.displayName + " started");
        plugin.refreshOverlayState();
    }

}
