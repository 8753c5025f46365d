/*
 * Runs at most one stream game mode at a time and keeps the streamer's own player state safe
 * around it. A start resolves a mode id or alias to a registered factory, captures the chosen
 * streamer's inventory, stats, effects and position into a snapshot, writes that snapshot to a
 * JSON file, clears the player and then builds and starts the mode. Stopping the game, or a failed
 * start, restores the snapshot; if the player is offline or dead, it is queued and retried on
 * join, on respawn or on the next plugin enable through the file. A one-second main-thread task
 * copies the active mode's state map and renders a boss bar timer, an action bar and
 * last-ten-seconds titles from it. Most public methods lock on the manager, while the snapshot
 * file has its own lock and a token that decides which snapshot the disk copy belongs to.
 */
package gg.cyreria.streamgames.core;

import gg.cyreria.lib.gson.Gson;
import gg.cyreria.lib.gson.GsonBuilder;
import gg.cyreria.lib.gson.JsonParseException;
import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.games.BellwaterStepsMode;
import gg.cyreria.streamgames.games.BlastBoxMode;
import gg.cyreria.streamgames.games.BlockBossMode;
import gg.cyreria.streamgames.games.BlockSwapMode;
import gg.cyreria.streamgames.games.BorderRunMode;
import gg.cyreria.streamgames.games.DropperMode;
import gg.cyreria.streamgames.games.FaultlineFreightMode;
import gg.cyreria.streamgames.games.FreestyleHandler;
import gg.cyreria.streamgames.games.FrozenArenaMode;
import gg.cyreria.streamgames.games.GameMode;
import gg.cyreria.streamgames.games.IdleFarmMode;
import gg.cyreria.streamgames.games.KingOfTheHillMode;
import gg.cyreria.streamgames.games.LadderClimbMode;
import gg.cyreria.streamgames.games.LastFerryKitchenMode;
import gg.cyreria.streamgames.games.LocksmithsWarrenMode;
import gg.cyreria.streamgames.games.MobSpawnMode;
import gg.cyreria.streamgames.games.PaintWarsMode;
import gg.cyreria.streamgames.games.ParkourClimbMode;
import gg.cyreria.streamgames.games.PrototypeChallengeMode;
import gg.cyreria.streamgames.games.QuarryMode;
import gg.cyreria.streamgames.games.RailRushMode;
import gg.cyreria.streamgames.games.SandSweepMode;
import gg.cyreria.streamgames.games.SheepWranglerMode;
import gg.cyreria.streamgames.games.ShuttershaftPursuitMode;
import gg.cyreria.streamgames.games.SkyDashMode;
import gg.cyreria.streamgames.games.StreamerVsViewersMode;
import gg.cyreria.streamgames.games.TargetGalleryMode;
import gg.cyreria.streamgames.games.TowerStandMode;
import gg.cyreria.streamgames.games.WayfarersLanternMode;
import gg.cyreria.streamgames.games.WeirkeepersAscentMode;
import gg.cyreria.streamgames.games.WheatSprintMode;
import gg.cyreria.streamgames.license.LicenseManager;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class GameManager {

    /**
     * Applied by canonicalModeId after trimming and lowercasing, so " KOTH" becomes "koth" and
     * then "kingofthehill". An id without an alias passes through unchanged and must match a
     * registry key itself.
     */
    private static final Map<String, String> MODE_ALIASES = Map.of(
            "koth", "kingofthehill",
            "potionroulette", "zombieonslaught"
    );

    /**
     * A copy of the active mode's id and state taken under the manager lock, so the HUD code can
     * render from it without holding the lock while it talks to every online player.
     */
    private record HudSnapshot(String modeId, Map<String, Object> state) {
    }

    /**
     * Only one snapshot file exists in the plugin data folder; each new persisted snapshot
     * overwrites the previous file's contents.
     */
    private static final String SNAPSHOT_FILE_NAME = "player-session-snapshot.json";

    /**
     * Keyed by canonical mode id, the same key startGame passes to announceStartTips, so an alias
     * such as "koth" shows the "kingofthehill" tips. A registered mode with no entry here starts
     * without a tip broadcast. Each entry holds one line for the streamer and one for the viewers.
     */
    private static final Map<String, StartTips> START_TIPS = Map.ofEntries(
            Map.entry("blockboss", new StartTips(
                    "Mine the boss block down to 0 HP before time runs out.",
                    "Send gifts to heal the block and spawn pressure."
            )),
            Map.entry("paintwars", new StartTips(
                    "Throw snowballs to paint blue and reach the target percent.",
                    "Send gifts to repaint red or scramble the arena."
            )),
            Map.entry("sandsweep", new StartTips(
                    "Clear every sand block before time runs out.",
                    "Send gifts to rebury the site or blast holes into the floor."
            )),
            Map.entry("wheatsprint", new StartTips(
                    "Harvest and replant quickly to hit the score target.",
                    "Send gifts to boost growth or sabotage the field."
            )),
            Map.entry("frozenarena", new StartTips(
                    "Survive the arena until the frozen exit beacon thaws, then escape through it.",
                    "Send gifts to unfreeze threats, refreeze a monster, or drop emergency aid."
            )),
            Map.entry("targetgallery", new StartTips(
                    "Hit targets fast to reach the win score.",
                    "Send gifts to spawn tougher targets and disruptions."
            )),
            Map.entry("blastbox", new StartTips(
                    "Defuse TNT blocks before they detonate.",
                    "Send gifts to add TNT pressure or trigger rare saves."
            )),
            Map.entry("towerstand", new StartTips(
                    "Hold the tower through 10 waves.",
                    "Send gifts to spawn mobs, debuff, or occasionally help."
            )),
            Map.entry("skydash", new StartTips(
                    "Reach checkpoint 8 before the timer runs out.",
                    "Send gifts to patch gaps, rewind to checkpoint or start, collapse path, or deploy a rescue bridge."
            )),
            Map.entry("kingofthehill", new StartTips(
                    "Sprint up the ramp and touch the summit beacon.",
                    "Send gifts to roll boulders, spawn threats, or fire speed bursts."
            )),
            Map.entry("borderrun", new StartTips(
                    "Survive inside the border for the full round.",
                    "Send gifts to control spawns, raids, freezes, and supply drops."
            )),
            Map.entry("sheepwrangler", new StartTips(
                    "Each outer pen starts pre-sorted by color. Release the target color and lure it into the gold main pen for points.",
                    "Send gifts to add sheep, scramble colors, or scatter the flock."
            )),
            Map.entry("streamer-vs-viewers", new StartTips(
                    "Fill every cell with diamond blocks, then keep it full through the countdown to win rounds.",
                    "Send TNT to break diamonds, a shield to queue TNT, or a full diamond wipe. Death respawns on the rim with grace."
            )),
            Map.entry("parkourclimb", new StartTips(
                    "Clear 53 short parkour levels. Each gold plate is +1 level; falling costs 1 level.",
                    "Send gifts to punch, jail, shield, slow-fall, skip a level, or send the climber back."
            )),
            Map.entry("dropper", new StartTips(
                    "Drop down 100 shafts and land in the water to clear each level. Checkpoints every 10 levels.",
                    "Send gifts to punch, jail, send back to a checkpoint, or reset to level 1."
            )),
            Map.entry("blockswap", new StartTips(
                    "Run the sky runway to the gold finish before time runs out. Chat can type a block name to swap the floor under you.",
                    "Send gifts to swap the floor, lock it, send you back a checkpoint, or swap the whole runway."
            )),
            Map.entry("mobspawn", new StartTips(
                    "Survive the arena and beat the boss before time runs out. Chat can type a mob name to spawn it on you.",
                    "Send gifts to spawn mobs, heal you, send waves, enrage the boss, or unleash a mega wave."
            )),
            Map.entry("railrush", new StartTips(
                    "Ride the minecart to the finish station before time runs out. Smash barricades to keep moving.",
                    "Send gifts to brake, barricade, reverse, or send the cart back to the start."
            )),
            Map.entry("freight", new StartTips(
                    "Load the trolley at an ore face and bank 16 crates at the lift before the mine closes. Brace the trolley once to carry 8.",
                    "Send gifts to mark faces, add crates, repair shortcuts, or cave in the short tunnel."
            )),
            Map.entry("lantern", new StartTips(
                    "Escort the lantern bearer to 3 new refuges. Pick the sheltered path or the ridge at each fork. Distance is saved for the next stream.",
                    "Send gifts to reveal oil caches, add fuel, send pursuers, or call a guide light."
            )),
            Map.entry("shuttershaft", new StartTips(
                    "Reach the daylight hatch before the cave hound catches you. Mine the glass centre of each shutter or take the long side gallery.",
                    "Send gifts to mark soft blocks, break blocks, recall the hound, or rebuild the shutter ahead."
            )),
            Map.entry("warren", new StartTips(
                    "Find 3 brass keys, carry them one at a time to the lockboard, then escape. Chat types red, blue, green or yellow to send a tracker.",
                    "Send gifts to ring keys, chalk the way home, release trackers, or wind them up."
            )),
            Map.entry("bellwater", new StartTips(
                    "Cross three flooded chambers on sinking stones and ring each bell. Watch the ripples: a stone sinks 2 s after you land on it.",
                    "Send gifts to show landings, raise stones, lay new stones, or flood the short crossing."
            )),
            Map.entry("weirkeeper", new StartTips(
                    "Climb the millrace against the current. Use the calm mossy eddies, cross the current, and crank each wheel to open the next sluice.",
                    "Send gifts to mark eddies, throw a line, calm the water, or reverse an eddy."
            )),
            Map.entry("ferrykitchen", new StartTips(
                    "Chat orders fish pie, beef stew or veg soup. Grab ingredients, prep, cook, plate on a clean tray and serve at the hatch.",
                    "Send gifts to restock, wash trays, add rush orders, or give passengers more patience."
            )),
            Map.entry("quarry", new StartTips(
                    "Repair the pump in 3 stages before time runs out. Chat's first /tti chat nomination bans one material for the whole run.",
                    "Send gifts to highlight seams, deliver substitutes, reopen seams, or bury shortcuts in rubble."
            )),
            Map.entry("ladderclimb", new StartTips(
                    "Climb the tower ladders and reach the gold top.",
                    "Send gifts to remove/add ladders and spawn hazards."
            )),
            Map.entry("idlefarm", new StartTips(
                    "Grow and harvest crops to hit the points target.",
                    "Send gifts to upgrade the farm or unleash pests and weather."
            )),
            Map.entry("tilechaos", new StartTips(
                    "Survive on the shifting glass floor until the timer expires.",
                    "Send gifts to rig the next spin, repair danger tiles, trigger collapse traps, or fortify the floor."
            )),
            Map.entry("lavarise", new StartTips(
                    "Build upward with your starting cobblestone and stay above the lava for 3 minutes.",
                    "Send gifts to drop blocks, drain the lava, or trigger flood-and-collapse effects."
            )),
            Map.entry("platformparadox", new StartTips(
                    "Survive above the lava until the timer ends while platforms flicker in and out.",
                    "Send gifts to freeze patterns, extend chains, or trigger collapse waves."
            )),
            Map.entry("dynamicmaze", new StartTips(
                    "Find the maze exit before the timer runs out.",
                    "Send gifts to reveal routes or reconfigure the maze."
            )),
            Map.entry("minefieldmercy", new StartTips(
                    "Step carefully and reach the goal without detonating mines.",
                    "Send gifts to reveal safe tiles or plant new hazards."
            )),
            Map.entry("zombieonslaught", new StartTips(
                    "Survive the zombie pit while chat rains helpful or harmful potion effects onto you.",
                    "Send gifts to heal, buff, spawn allies, or unleash worse threats."
            )),
            Map.entry("forgerace", new StartTips(
                    "Loot the wall chests, then smelt, brew, craft, and anvil every recipe before time expires.",
                    "Send gifts to drop materials, auto-craft recipes, or shatter the workshop."
            )),
            Map.entry("reactorrush", new StartTips(
                    "Collect energy cells, plug all four sockets, then hold reactor stability for 10 seconds.",
                    "Send gifts to spawn cells, open reactor doors, or overload the core."
            )),
            Map.entry("portalshuffle", new StartTips(
                    "Read the oracle, pick a portal, and commit. Only one frame is real; the rest are traps.",
                    "Send gifts to reveal, eliminate, reshuffle, or resurrect portals."
            )),
            Map.entry("hotpotato", new StartTips(
                    "Dump each live charge into the lit cooler; each route only gives a few spare seconds.",
                    "Send gifts to stretch the fuse, reroll the cooler, or trigger overload panic."
            )),
            Map.entry("timetwister", new StartTips(
                    "Dodge the sweeping clock hands and survive until the timer ends.",
                    "Send gifts to freeze, reverse, widen, or overdrive the clock."
            )),
            Map.entry("gravityflip", new StartTips(
                    "Ride the gravity surges up the tower and reach the beacon island before time runs out.",
                    "Send gifts to boost the climb, drop clutch platforms, or slam the streamer back down."
            )),
            Map.entry("bouncyarena", new StartTips(
                    "Bounce up to the top beacon before time runs out.",
                    "Send gifts to create rescue routes or wipe your bounce pads."
            )),
            Map.entry("tntspleef", new StartTips(
                    "Keep moving as stepped tiles crack and explode while the arena keeps decaying beneath you.",
                    "Send gifts to patch holes, reinforce ground, or unleash full-blast TNT chaos."
            ))
    );

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final FreestyleHandler freestyleHandler;
    private final LicenseManager licenseManager;
    /**
     * Maps lowercase mode id to a factory that builds a fresh mode instance per call. The
     * LinkedHashMap keeps registration order, which is the order listGames and
     * getTimerlessSupportedModeNames report.
     */
    private final Map<String, Supplier<GameMode>> gameRegistry = new LinkedHashMap<>();
    /**
     * HTML escaping is turned off so characters such as '=' in the Base64 item strings are written
     * literally instead of as unicode escapes in the snapshot file.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final File snapshotFile;
    /**
     * Token of the snapshot that belongs on disk; an empty value means no snapshot should be on
     * disk. The async writer only writes when its snapshot's token still matches, and
     * deleteSnapshot compare-and-sets it back to empty, so a write that runs after the restore is
     * skipped instead of leaving a stale file behind.
     */
    private final AtomicReference<String> diskSnapshotToken = new AtomicReference<>("");
    /**
     * Snapshots waiting for their player to be online and alive, keyed by player UUID.
     * handlePlayerJoin and handlePlayerRespawn retry these, and restoreSnapshot removes an entry
     * once it applies.
     */
    private final Map<UUID, PlayerSessionSnapshot> deferredSnapshots = new LinkedHashMap<>();

    private BossBar timerBossBar;
    private BukkitTask hudTask;
    /**
     * The mode id the current boss bar was created for; a different id makes updateTimerBossBar
     * throw the old bar away and build a new one.
     */
    private String timerBossBarModeId = "";
    /**
     * lastCountdownModeId and lastCountdownSecond remember the last final-countdown title sent, so
     * each second from 10 down to 1 is shown once. A second value of -1 means no title is pending
     * for that mode.
     */
    private String lastCountdownModeId = "";
    private int lastCountdownSecond = -1;
    /**
     * The snapshot of the current session or of an earlier session that has not been restored yet.
     * It is cleared only when restoreSnapshot applies a snapshot with the same token, so it can
     * outlive the game that created it.
     */
    private PlayerSessionSnapshot activeSessionSnapshot;
    /**
     * Chat-colour text using '&' codes, set by some failure paths of startGame and read once
     * through consumeLastStartFailureMessage.
     */
    private String lastStartFailureMessage = "";

    /**
     * Null means no game is running; events then go to the freestyle handler and the HUD task
     * clears its displays.
     */
    private GameMode activeGame;

    /**
     * The snapshot file path is fixed here, before any start or recovery can read it. The HUD task
     * begins right away; it draws nothing until a game is active.
     */
    public GameManager(StreamGamesPlugin plugin, LicenseManager licenseManager) {
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
        this.freestyleHandler = new FreestyleHandler(plugin);
        this.licenseManager = licenseManager;
        this.snapshotFile = new File(plugin.getDataFolder(), SNAPSHOT_FILE_NAME);
        registerDefaults();
        startHudTask();
    }

    /**
     * Each lambda builds a new mode object when called, so every start gets fresh mode state.
     * Several ids share PrototypeChallengeMode and differ only by the id string passed in.
     */
    private void registerDefaults() {
        registerGameMode("blockboss", () -> new BlockBossMode(plugin));
        registerGameMode("paintwars", () -> new PaintWarsMode(plugin));
        registerGameMode("sandsweep", () -> new SandSweepMode(plugin));
        registerGameMode("wheatsprint", () -> new WheatSprintMode(plugin));
        registerGameMode("frozenarena", () -> new FrozenArenaMode(plugin));
        registerGameMode("targetgallery", () -> new TargetGalleryMode(plugin));
        registerGameMode("blastbox", () -> new BlastBoxMode(plugin));
        registerGameMode("towerstand", () -> new TowerStandMode(plugin));
        registerGameMode("skydash", () -> new SkyDashMode(plugin));
        registerGameMode("kingofthehill", () -> new KingOfTheHillMode(plugin));
        registerGameMode("borderrun", () -> new BorderRunMode(plugin));
        registerGameMode("sheepwrangler", () -> new SheepWranglerMode(plugin));
        registerGameMode("ladderclimb", () -> new LadderClimbMode(plugin));
        registerGameMode("idlefarm", () -> new IdleFarmMode(plugin));
        registerGameMode("tilechaos", () -> new PrototypeChallengeMode(plugin, "tilechaos"));
        registerGameMode("lavarise", () -> new PrototypeChallengeMode(plugin, "lavarise"));
        registerGameMode("platformparadox", () -> new PrototypeChallengeMode(plugin, "platformparadox"));
        registerGameMode("dynamicmaze", () -> new PrototypeChallengeMode(plugin, "dynamicmaze"));
        registerGameMode("minefieldmercy", () -> new PrototypeChallengeMode(plugin, "minefieldmercy"));
        registerGameMode("zombieonslaught", () -> new PrototypeChallengeMode(plugin, "zombieonslaught"));
        registerGameMode("forgerace", () -> new PrototypeChallengeMode(plugin, "forgerace"));
        registerGameMode("reactorrush", () -> new PrototypeChallengeMode(plugin, "reactorrush"));
        registerGameMode("portalshuffle", () -> new PrototypeChallengeMode(plugin, "portalshuffle"));
        registerGameMode("hotpotato", () -> new PrototypeChallengeMode(plugin, "hotpotato"));
        registerGameMode("timetwister", () -> new PrototypeChallengeMode(plugin, "timetwister"));
        registerGameMode("gravityflip", () -> new PrototypeChallengeMode(plugin, "gravityflip"));
        registerGameMode("bouncyarena", () -> new PrototypeChallengeMode(plugin, "bouncyarena"));
        registerGameMode("tntspleef", () -> new PrototypeChallengeMode(plugin, "tntspleef"));
        registerGameMode("parkourclimb", () -> new ParkourClimbMode(plugin));
        registerGameMode("dropper", () -> new DropperMode(plugin));
        registerGameMode("blockswap", () -> new BlockSwapMode(plugin));
        registerGameMode("mobspawn", () -> new MobSpawnMode(plugin));
        registerGameMode("railrush", () -> new RailRushMode(plugin));
        registerGameMode("freight", () -> new FaultlineFreightMode(plugin));
        registerGameMode("lantern", () -> new WayfarersLanternMode(plugin));
        registerGameMode("shuttershaft", () -> new ShuttershaftPursuitMode(plugin));
        registerGameMode("warren", () -> new LocksmithsWarrenMode(plugin));
        registerGameMode("bellwater", () -> new BellwaterStepsMode(plugin));
        registerGameMode("weirkeeper", () -> new WeirkeepersAscentMode(plugin));
        registerGameMode("ferrykitchen", () -> new LastFerryKitchenMode(plugin));
        registerGameMode("quarry", () -> new QuarryMode(plugin));
        // This factory reads activeSessionSnapshot when it is invoked, not at registration. In
        // startGame that happens after the new snapshot is assigned, so the mode receives the
        // current streamer's UUID; called at another time it gets whatever snapshot is current,
        // possibly null.
        registerGameMode("streamer-vs-viewers", () -> new StreamerVsViewersMode(plugin,
                activeSessionSnapshot == null ? null : activeSessionSnapshot.playerId()));
    }

    /**
     * The id is lowercased with the root locale so lookups do not depend on the server's default
     * locale. Registering an id a second time replaces the earlier factory.
     */
    public synchronized void registerGameMode(String id, Supplier<GameMode> factory) {
        gameRegistry.put(id.toLowerCase(Locale.ROOT), factory);
    }

    /**
     * Passing no requested streamer makes resolveAnchorPlayer rely only on the UUIDs in the
     * config.
     */
    public synchronized boolean startGame(String id) {
        return startGame(id, null);
    }

    /**
     * The steps run in a strict order: validate the mode, restore any leftover snapshot, pick the
     * streamer, capture and persist their state, clear them, re-anchor the arena config, then
     * build and start the mode. If the mode throws or does not report running, it is stopped and
     * the just-captured state is put back. A return of false with an empty failure message means
     * an unknown id, a game already running or a license refusal.
     */
    public synchronized boolean startGame(String id, UUID requestedStreamerId) {
        // Cleared first so a message from an earlier attempt is not reported for this one.
        lastStartFailureMessage = "";
        String key = canonicalModeId(id);
        Supplier<GameMode> factory = gameRegistry.get(key);
        if (factory == null) {
            return false;
        }

        if (activeGame != null) {
            return false;
        }

        if (!licenseManager.canStartMode(key)) {
            return false;
        }

        // An older unrestored snapshot must be put back before a new capture replaces
        // activeSessionSnapshot and overwrites the disk file; otherwise that earlier state would
        // be lost for good.
        if (!forceRestoreExistingSnapshotBeforeStart()) {
            return false;
        }

        Player anchorPlayer = resolveAnchorPlayer(requestedStreamerId);
        if (anchorPlayer == null) {
            lastStartFailureMessage = "&cNo online streamer resolved. Start in-game or set setup.streamer-uuid.";
            return false;
        }

        // The capture happens before anything about the player changes, so a failure here leaves
        // the player untouched and no snapshot recorded.
        final PlayerSessionSnapshot snapshot;
        try {
            snapshot = captureSnapshot(anchorPlayer);
        } catch (Exception ex) {
            plugin.getLogger().warning("Could not capture player snapshot before game start: " + ex.getMessage());
            lastStartFailureMessage = "&cCould not capture your player state. Game not started.";
            return false;
        }

        activeSessionSnapshot = snapshot;
        // Drops any queued older snapshot for the same player, so a later join or respawn cannot
        // apply stale state over the game in progress.
        deferredSnapshots.remove(snapshot.playerId());
        // The token is set before the async write is scheduled, because the writer skips any
        // snapshot whose token is not the current one.
        diskSnapshotToken.set(snapshot.token());
        persistSnapshotAsync(snapshot);
        // Clearing comes only after the snapshot is held in memory and queued for disk, so the
        // cleared items remain recoverable.
        clearPlayerForGame(anchorPlayer);
        // Runs before the mode is built and started, so the setup.arena and setup.spawn config
        // values already reflect the streamer's position when start() runs.
        alignArenaAnchorToStreamer(key, anchorPlayer);

        GameMode candidate = factory.get();
        try {
            // If start() throws, the half-built mode is stopped and the snapshot is restored
            // without deferral. If the player cannot be restored now, the snapshot stays as
            // activeSessionSnapshot and on disk, and the next start attempt forces the restore
            // again.
            candidate.start();
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to start game '" + key + "': " + ex.getMessage());
            safeStop(candidate);
            restoreSnapshotAfterFailedStart(snapshot);
            return false;
        }

        // A mode may return from start() without entering its running state; it is treated like a
        // failed start.
        if (!candidate.isRunning()) {
            safeStop(candidate);
            restoreSnapshotAfterFailedStart(snapshot);
            lastStartFailureMessage = "&cGame failed to initialize and your previous state was restored.";
            return false;
        }

        // The mode becomes active only after a successful start, so events, chat input and the HUD
        // task never see a mode that failed to initialize.
        this.activeGame = candidate;
        announceStartTips(key);
        announceGameStartTitle(key);
        plugin.refreshOverlayState();
        return true;
    }

    /**
     * Returns false only when nothing is running. The finally block restores the streamer and
     * resets the HUD even when the mode's own stop throws; the restore defers when the streamer is
     * offline or dead.
     */
    public synchronized boolean stopGame() {
        if (activeGame == null) {
            return false;
        }
        try {
            activeGame.stop();
        } catch (Exception ex) {
            plugin.getLogger().warning("Error stopping game: " + ex.getMessage());
        } finally {
            restoreActiveSessionSnapshot(true, "game stop");
            activeGame = null;
            clearTimerBossBar();
            lastCountdownModeId = "";
            lastCountdownSecond = -1;
            plugin.refreshOverlayState();
        }
        return true;
    }

    /**
     * With no game running, gift and chat events go to the freestyle handler instead of being
     * dropped.
     */
    public synchronized void handleEvent(GameEvent event) {
        if (activeGame != null) {
            activeGame.handleEvent(event);
        } else {
            freestyleHandler.handleEvent(event);
        }
    }

    /**
     * All three checks must pass; otherwise the caller receives a fixed explanation string instead
     * of the mode's reply.
     */
    public synchronized String handleChatInput(String username, String text) {
        if (activeGame == null || !activeGame.isRunning() || !activeGame.acceptsChatInput()) {
            return "No running mode uses chat input.";
        }
        return activeGame.handleChatInput(username, text);
    }

    public synchronized boolean hasActiveGame() {
        return activeGame != null;
    }

    public synchronized String getActiveGameName() {
        return activeGame == null ? "none" : activeGame.getId();
    }

    public synchronized String getActiveGameDisplayName() {
        return activeGame == null ? "none" : displayModeName(activeGame.getId());
    }

    public synchronized boolean isActiveGameTimerlessSupported() {
        return activeGame != null && activeGame.supportsTimerlessRound();
    }

    /**
     * Calls every registered factory to build a throwaway instance just to ask
     * supportsTimerlessRound, so each mode's constructor runs once per call. Names are returned in
     * registration order.
     */
    public synchronized List<String> getTimerlessSupportedModeNames() {
        return gameRegistry.values().stream()
                .map(Supplier::get)
                .filter(GameMode::supportsTimerlessRound)
                .map(mode -> displayModeName(mode.getId()))
                .toList();
    }

    /**
     * True only while a game is active and the session snapshot belongs to the given player; a
     * null id gives false.
     */
    public synchronized boolean isActiveStreamer(UUID playerId) {
        return playerId != null && activeGame != null && activeSessionSnapshot != null
                && activeSessionSnapshot.playerId().equals(playerId);
    }

    /**
     * May be non-null with no game running, when a snapshot from an earlier session is still
     * waiting to be restored.
     */
    public synchronized UUID getSessionStreamerId() {
        return activeSessionSnapshot == null ? null : activeSessionSnapshot.playerId();
    }

    /**
     * In freestyle the overlay gets the top 5 gifters and recent events; during a game it gets a
     * shallow copy of the mode's state map, so adding or removing keys does not affect the mode's
     * own map.
     */
    public synchronized Map<String, Object> getActiveGameState() {
        if (activeGame == null) {
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("mode", "freestyle");
            state.put("topGifters", overlayState.snapshotTopGifters(5));
            state.put("recentEvents", overlayState.snapshotRecentEvents());
            return state;
        }
        return new LinkedHashMap<>(activeGame.getState());
    }

    /**
     * A row is marked locked only for a DLC mode whose license check fails, and the pack name is
     * added only when the license manager returns one. Non-DLC rows are never marked locked here,
     * although startGame still checks canStartMode for them.
     */
    public synchronized List<Map<String, Object>> listGames() {
        List<Map<String, Object>> games = new ArrayList<>();
        for (String id : gameRegistry.keySet()) {
            boolean isDlc = licenseManager.isDlcMode(id);
            boolean locked = isDlc && !licenseManager.canStartMode(id);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", id);
            row.put("locked", locked);
            if (isDlc) {
                String packName = licenseManager.getPackForMode(id);
                if (packName != null) row.put("pack", packName);
            }
            games.add(row);
        }
        return games;
    }

    /**
     * A null id becomes an empty string, which then fails the registry lookup in startGame unless
     * a mode was registered under that key.
     */
    private String canonicalModeId(String id) {
        if (id == null) return "";
        String normalized = id.trim().toLowerCase(Locale.ROOT);
        return MODE_ALIASES.getOrDefault(normalized, normalized);
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    /**
     * Read-and-clear, so each failure message is shown at most once.
     */
    public synchronized String consumeLastStartFailureMessage() {
        String message = lastStartFailureMessage;
        lastStartFailureMessage = "";
        return message;
    }

    /**
     * Called on plugin enable to recover a snapshot that a crash or restart left on disk. The
     * snapshot is queued before the restore attempt, and the token is set so a successful restore
     * can delete the file. If the streamer is not online yet, it stays queued for
     * handlePlayerJoin.
     */
    public synchronized void recoverOrphanedSnapshotOnEnable() {
        // A snapshot already in memory takes priority over the file, so the disk copy is not
        // loaded a second time.
        if (activeSessionSnapshot != null) {
            return;
        }
        PlayerSessionSnapshot snapshot = loadSnapshotFromDisk();
        if (snapshot == null) {
            return;
        }
        activeSessionSnapshot = snapshot;
        deferredSnapshots.put(snapshot.playerId(), snapshot);
        diskSnapshotToken.set(snapshot.token());
        if (!restoreSnapshot(snapshot, true, "startup recovery")) {
            plugin.getLogger().info("Deferred player state restore until next login for " + snapshot.playerName() + ".");
        }
    }

    /**
     * A queued snapshot for this player is restored on join. Failing that, the session snapshot is
     * used only when its owner rejoins with no game running. The restore allows deferral, so a
     * player who joins dead stays queued until handlePlayerRespawn.
     */
    public synchronized void handlePlayerJoin(Player player) {
        if (player == null) {
            return;
        }
        PlayerSessionSnapshot snapshot = deferredSnapshots.get(player.getUniqueId());
        if (snapshot == null && activeSessionSnapshot != null && activeSessionSnapshot.playerId().equals(player.getUniqueId())) {
            if (activeGame != null && activeGame.isRunning()) {
                // A streamer rejoining mid-game stays cleared until the game ends.
                return;
            }
            snapshot = activeSessionSnapshot;
        }
        if (snapshot == null) {
            return;
        }
        restoreSnapshot(snapshot, true, "player join");
    }

    /**
     * Only queued snapshots are retried here; a streamer respawning during a running game is left
     * as the game set them up.
     */
    public synchronized void handlePlayerRespawn(Player player) {
        if (player == null) {
            return;
        }
        PlayerSessionSnapshot snapshot = deferredSnapshots.get(player.getUniqueId());
        if (snapshot == null) {
            return;
        }
        restoreSnapshot(snapshot, true, "player respawn");
    }

    /**
     * Stops the HUD loop and removes the boss bar from all players. No snapshot is restored here,
     * so an unrestored snapshot file stays on disk for recoverOrphanedSnapshotOnEnable.
     */
    public synchronized void shutdown() {
        if (hudTask != null) {
            hudTask.cancel();
            hudTask = null;
        }
        clearTimerBossBar();
    }

    /**
     * Runs the same render pass as the timer task right away, for callers that want the HUD
     * updated without waiting up to a second. Only the state copy takes the manager lock.
     */
    public void refreshHudNow() {
        HudSnapshot snapshot = snapshotActiveHud();
        if (snapshot == null) {
            clearTimerBossBar();
            lastCountdownModeId = "";
            lastCountdownSecond = -1;
            return;
        }
        TimerView timer = resolveTimer(snapshot.modeId(), snapshot.state());
        updateTimerBossBar(snapshot.modeId(), timer);
        sendProtocolActionBar(snapshot.modeId(), snapshot.state(), timer);
        handleFinalCountdownTitle(snapshot.modeId(), snapshot.state(), timer);
    }

    /**
     * runTaskTimer runs the body on the main server thread every 20 ticks after a 20-tick delay,
     * which is once per second at normal tick rate. With no active game each pass clears the bar
     * and the countdown memory, so a later game starts clean.
     */
    private void startHudTask() {
        hudTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            HudSnapshot snapshot = snapshotActiveHud();
            if (snapshot == null) {
                clearTimerBossBar();
                lastCountdownModeId = "";
                lastCountdownSecond = -1;
                return;
            }
            TimerView timer = resolveTimer(snapshot.modeId(), snapshot.state());
            updateTimerBossBar(snapshot.modeId(), timer);
            sendProtocolActionBar(snapshot.modeId(), snapshot.state(), timer);
            handleFinalCountdownTitle(snapshot.modeId(), snapshot.state(), timer);
        }, 20L, 20L);
    }

    /**
     * The state map is copied while the lock is held, so the mode cannot change it during
     * rendering outside the lock.
     */
    private synchronized HudSnapshot snapshotActiveHud() {
        if (activeGame == null) {
            return null;
        }
        return new HudSnapshot(activeGame.getId(), new LinkedHashMap<>(activeGame.getState()));
    }

    /**
     * A null timer removes the bar. A new bar is built when none exists or the mode changed, so a
     * new game never inherits the previous game's bar. Colour and title are set on every pass
     * because both follow the remaining fraction.
     */
    private void updateTimerBossBar(String modeId, TimerView timer) {
        if (timer == null) {
            clearTimerBossBar();
            return;
        }

        if (timerBossBar == null || !modeId.equals(timerBossBarModeId)) {
            clearTimerBossBar();
            timerBossBar = Bukkit.createBossBar("", timer.color(), BarStyle.SOLID);
            timerBossBarModeId = modeId;
        }

        syncBossBarPlayers();
        timerBossBar.setTitle(timer.bossBarTitle());
        // Progress is clamped to 0..1 before it reaches the boss bar.
        timerBossBar.setProgress(Math.max(0.0, Math.min(1.0, timer.progress())));
        timerBossBar.setColor(timer.color());
    }

    /**
     * Keeps the bar's audience equal to the online players: players who joined since the last pass
     * are added, and players who left are removed. The second loop walks a copy because
     * removePlayer changes the bar's own player list.
     */
    private void syncBossBarPlayers() {
        if (timerBossBar == null) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!timerBossBar.getPlayers().contains(player)) {
                timerBossBar.addPlayer(player);
            }
        }
        for (Player player : new ArrayList<>(timerBossBar.getPlayers())) {
            if (!player.isOnline()) {
                timerBossBar.removePlayer(player);
            }
        }
    }

    /**
     * Shows a large red number each second while 1 to 10 seconds remain, then remembers the mode
     * and second so the same value is not shown twice. For example, remaining 7 sends "7"; if the
     * next pass still reports 7, nothing is sent; at 6 a new title goes out. A state value of
     * Boolean.FALSE under countdownTitleEnabled turns this off; a missing key leaves it on. The
     * 0/18/2 tick fade timing fills about one second, matching the HUD interval.
     */
    private void handleFinalCountdownTitle(String modeId, Map<String, Object> state, TimerView timer) {
        if (state != null && Boolean.FALSE.equals(state.get("countdownTitleEnabled"))) {
            lastCountdownModeId = "";
            lastCountdownSecond = -1;
            return;
        }
        if (timer == null) {
            lastCountdownModeId = "";
            lastCountdownSecond = -1;
            return;
        }

        // A null countdown, as in the Tower Stand fighting phase, turns off the titles and resets
        // the memory.
        Integer countdownSeconds = timer.countdownSeconds();
        if (countdownSeconds == null) {
            lastCountdownModeId = "";
            lastCountdownSecond = -1;
            return;
        }

        int remaining = countdownSeconds;
        if (remaining > 0 && remaining <= 10) {
            if (!modeId.equals(lastCountdownModeId) || remaining != lastCountdownSecond) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    player.sendTitle(
                            ChatColor.RED + String.valueOf(remaining),
                            ChatColor.GOLD + displayModeName(modeId) + ChatColor.GRAY + " ending soon",
                            0,
                            18,
                            2
                    );
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.9f, 1.6f);
                }
                lastCountdownModeId = modeId;
                lastCountdownSecond = remaining;
            }
            return;
        }

        // Outside the 1 to 10 window the second is reset to -1 while the mode is kept, so dropping
        // back into the window shows titles again.
        if (remaining > 10 || remaining <= 0) {
            lastCountdownModeId = modeId;
            lastCountdownSecond = -1;
        }
    }

    /**
     * Each online player gets the same action bar text; a null or blank result sends nothing,
     * which leaves the player's previous action bar to fade on its own.
     */
    private void sendProtocolActionBar(String modeId, Map<String, Object> state, TimerView timer) {
        String actionBar = buildActionBar(modeId, state, timer);
        if (actionBar == null || actionBar.isBlank()) {
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendActionBar(actionBar);
        }
    }

    /**
     * Builds one line from the timer text and mode-specific fields in the state map, joined with
     * dark-grey bars and each part starting in yellow. For example, a timer of "Time 02:05" plus
     * wheatsprint score 12 of 40 gives "Time 02:05 | Score 12/40". A part that begins with its own
     * colour code overrides the yellow. Each field is shown only when its value is a Number, or a
     * String or Boolean where checked.
     */
    private String buildActionBar(String modeId, Map<String, Object> state, TimerView timer) {

        // Block Boss gets no action bar at all, not even the timer part.
        if ("blockboss".equals(modeId)) {
            return null;
        }
        // While the railway is being built, Rail Rush shows only its own status text, or a default
        // line, instead of the timer and stats.
        if ("railrush".equals(modeId) && "building".equals(state.get("status"))) {
            return String.valueOf(state.getOrDefault("actionBar", "Building the railway..."));
        }
        List<String> parts = new ArrayList<>();

        // Only the generic timer produces action bar text; Tower Stand timers leave it null, so
        // their action bar carries only the wave fields.
        if (timer != null && timer.actionBarText() != null && !timer.actionBarText().isBlank()) {
            parts.add(timer.actionBarText());
        }

        switch (modeId) {
            case "wheatsprint" -> {
                Integer score = asInt(state.get("score"));
                Integer target = asInt(state.get("target"));
                if (score != null && target != null) {
                    parts.add("Score " + score + "/" + target);
                }
            }
            case "paintwars" -> {
                Double bluePct = asDouble(state.get("bluePct"));
                Integer targetPct = asInt(state.get("targetPct"));
                if (bluePct != null && targetPct != null) {
                    // round1 keeps one decimal, so 37.46 percent blue shows as "Blue 37.5% / 60%"
                    // when the target is 60.
                    parts.add("Blue " + round1(bluePct) + "% / " + targetPct + "%");
                }
            }
            case "sandsweep" -> {
                Integer sandRemaining = asInt(state.get("sandRemaining"));
                if (sandRemaining != null) {
                    parts.add("Sand Left " + sandRemaining);
                }
            }
            case "frozenarena" -> {
                Integer kills = asInt(state.get("killCount"));
                Integer requiredKills = asInt(state.get("exitKillThreshold"));
                // When the mode does not publish a kill threshold, the bar falls back to the plain
                // kill count.
                if (kills != null && requiredKills != null) {
                    parts.add("Kills: " + kills + "/" + requiredKills);
                } else if (kills != null) {
                    parts.add("Kills: " + kills);
                }
            }
            case "skydash" -> {
                Integer checkpoint = asInt(state.get("checkpoint"));
                Integer checkpointTarget = asInt(state.get("checkpointTarget"));
                Integer distance = asInt(state.get("distance"));
                Integer maxDistance = asInt(state.get("maxDistance"));
                String status = String.valueOf(state.getOrDefault("status", "running"));
                if (checkpoint != null && checkpointTarget != null) {
                    parts.add("Checkpoint " + checkpoint + "/" + checkpointTarget);
                }
                if (distance != null) {
                    parts.add("Distance " + distance);
                }
                if (maxDistance != null) {
                    parts.add("Best " + maxDistance);
                }
                if ("respawning".equalsIgnoreCase(status)) {
                    parts.add(ChatColor.RED + "Respawning");
                }
            }
            case "hotpotato" -> {
                Integer fuse = asInt(state.get("bombFuse"));
                Integer progress = asInt(state.get("progress"));
                Integer target = asInt(state.get("target"));
                Integer stickyHands = asInt(state.get("hotPotatoStickyHands"));
                Integer frozenFuse = asInt(state.get("bombFreeze"));
                Integer overload = asInt(state.get("hotPotatoOverload"));
                Object activeCooler = state.get("hotPotatoTarget");
                String coolerLabel = activeCooler == null ? "" : String.valueOf(activeCooler).trim();
                if (fuse != null) {
                    parts.add("Fuse " + Math.max(0, fuse) + "s");
                }
                if (progress != null && target != null) {
                    parts.add("Charges " + progress + "/" + target);
                }
                // Only one status is shown, in priority order: overload, then jammed hands, then a
                // frozen fuse, otherwise the active cooler's label, or "???" when that label is
                // missing or blank.
                if (overload != null && overload > 0) {
                    parts.add(ChatColor.RED + "Overload " + overload + "s");
                } else if (stickyHands != null && stickyHands > 0) {
                    parts.add(ChatColor.RED + "Hands Jammed " + stickyHands + "s");
                } else if (frozenFuse != null && frozenFuse > 0) {
                    parts.add(ChatColor.AQUA + "Fuse Frozen " + frozenFuse + "s");
                } else {
                    parts.add("Cooler " + (coolerLabel.isEmpty() ? "???" : coolerLabel));
                }
            }
            case "targetgallery" -> {
                Integer score = asInt(state.get("score"));
                Integer winScore = asInt(state.get("winScore"));
                Integer streak = asInt(state.get("streakHits"));
                if (score != null && winScore != null) {
                    parts.add("Score " + score + "/" + winScore);
                }
                if (streak != null) {
                    parts.add("Streak " + streak);
                }
            }
            case "blastbox" -> {
                Integer defused = asInt(state.get("totalDefused"));
                Integer tnt = asInt(state.get("tntCount"));
                if (defused != null) {
                    parts.add("Defused " + defused);
                }
                if (tnt != null) {
                    parts.add("Live TNT " + tnt);
                }
            }
            case "forgerace" -> {
                Integer score = asInt(state.get("score"));
                Integer target = asInt(state.get("target"));
                if (score != null && target != null) {
                    parts.add("Score " + score + "/" + target);
                }
            }
            case "lavarise" -> {
                Integer lavaPct = asInt(state.get("lavaRisePct"));
                if (lavaPct != null) {
                    parts.add("Lava " + lavaPct + "%");
                }
            }
            case "minefieldmercy" -> {
                Integer rowsLeft = asInt(state.get("minefieldRowsLeft"));
                if (rowsLeft != null) {
                    parts.add("Rows Left " + rowsLeft);
                }
                Integer shield = asInt(state.get("minefieldShield"));
                if (shield != null && shield > 0) {
                    parts.add("Shield " + shield + "s");
                }
            }
            case "portalshuffle" -> {
                Integer alive = asInt(state.get("portalAlive"));
                Integer total = asInt(state.get("portalTotal"));
                Integer corruption = asInt(state.get("portalCorruption"));
                if (alive != null && total != null) {
                    parts.add("Portals " + alive + "/" + total);
                }
                if (corruption != null) {
                    parts.add("Corruption " + corruption + "/10");
                }
            }
            case "platformparadox" -> {
                Integer shield = asInt(state.get("platformShield"));
                Integer freeze = asInt(state.get("platformFreeze"));
                Integer fast = asInt(state.get("platformFast"));
                if (shield != null && shield > 0) {
                    parts.add(ChatColor.AQUA + "Shield " + shield + "s");
                }
                if (freeze != null && freeze > 0) {
                    parts.add(ChatColor.AQUA + "Frozen " + freeze + "s");
                }
                if (fast != null && fast > 0) {
                    parts.add(ChatColor.RED + "Fast Flicker " + fast + "s");
                }
            }
            case "reactorrush" -> {
                Integer progress = asInt(state.get("progress"));
                Integer target = asInt(state.get("target"));
                Integer hold = asInt(state.get("reactorHold"));
                Integer doorsOpen = asInt(state.get("reactorDoorOpen"));
                Integer nextDoorOpen = asInt(state.get("reactorNextDoorOpen"));
                Integer jam = asInt(state.get("reactorJam"));
                Integer radiation = asInt(state.get("reactorRadiation"));
                if (progress != null && target != null) {
                    parts.add("Sockets " + progress + "/" + target);
                    // Once every socket is filled, the remaining stabilization time is 10 minus
                    // the hold seconds, never below 0; a hold of 4 shows "Stabilize 6s".
                    if (progress >= target && hold != null) {
                        parts.add(ChatColor.AQUA + "Stabilize " + Math.max(0, 10 - hold) + "s");
                    }
                }
                // Sealed doors hide the access timers, and an open door hides the countdown to the
                // next opening.
                if (jam != null && jam > 0) {
                    parts.add(ChatColor.RED + "Sealed " + jam + "s");
                } else if (doorsOpen != null && doorsOpen > 0) {
                    parts.add(ChatColor.AQUA + "Access " + doorsOpen + "s");
                } else if (nextDoorOpen != null && nextDoorOpen > 0) {
                    parts.add("Next Access " + nextDoorOpen + "s");
                }
                if (radiation != null && radiation > 0) {
                    parts.add(ChatColor.RED + "Radiation " + radiation + "s");
                }
            }
            case "timetwister" -> {
                Integer hands = asInt(state.get("timeTwisterHandCount"));
                Integer frozenHands = asInt(state.get("timeTwisterFrozenHandCount"));
                Integer frozenSeconds = asInt(state.get("timeTwisterFrozenSeconds"));
                Integer clockstop = asInt(state.get("timeTwisterClockstop"));
                Integer speedUp = asInt(state.get("timeTwisterSpeedUp"));
                Integer reverse = asInt(state.get("timeTwisterReverse"));
                Integer widen = asInt(state.get("timeTwisterWiden"));
                Integer shield = asInt(state.get("timeTwisterShield"));
                Integer overdrive = asInt(state.get("timeTwisterOverdrive"));
                if (hands != null) {
                    parts.add("Hands " + hands);
                }
                // An active clockstop replaces the frozen-hands part; the frozen seconds suffix
                // appears only when positive, such as "Frozen 2 (3s)".
                if (clockstop != null && clockstop > 0) {
                    parts.add(ChatColor.AQUA + "Clockstop " + clockstop + "s");
                } else if (frozenHands != null && frozenHands > 0) {
                    String suffix = frozenSeconds != null && frozenSeconds > 0 ? " (" + frozenSeconds + "s)" : "";
                    parts.add(ChatColor.AQUA + "Frozen " + frozenHands + suffix);
                }
                if (shield != null && shield > 0) {
                    parts.add(ChatColor.AQUA + "Shield " + shield + "s");
                }
                if (reverse != null && reverse > 0) {
                    parts.add(ChatColor.GREEN + "Reverse " + reverse + "s");
                }
                if (speedUp != null && speedUp > 0) {
                    parts.add(ChatColor.RED + "Sped Up " + speedUp + "s");
                }
                if (widen != null && widen > 0) {
                    parts.add(ChatColor.RED + "Wide " + widen + "s");
                }
                if (overdrive != null && overdrive > 0) {
                    parts.add(ChatColor.RED + "Overdrive " + overdrive + "s");
                }
            }
            case "tntspleef" -> {
                Integer progress = asInt(state.get("progress"));
                Integer target = asInt(state.get("target"));
                if (progress != null && target != null) {
                    // Floor percentage is progress over target, rounded and clamped to 0..100, red
                    // below 30. Progress 45 of target 60 gives 75 percent in gold; a target of 0
                    // or less shows 0 percent.
                    int pct = target <= 0 ? 0 : Math.max(0, Math.min(100, (int) Math.round((progress * 100.0) / target)));
                    parts.add((pct < 30 ? ChatColor.RED : ChatColor.GOLD) + "Floor " + pct + "%");
                }
            }
            case "gravityflip" -> {
                Integer height = asInt(state.get("progress"));
                Integer target = asInt(state.get("target"));
                Integer gravityLock = asInt(state.get("gravityLock"));
                Integer nextSurge = asInt(state.get("gravityNextSurge"));
                Object gravityInvertedValue = state.get("gravityInverted");
                if (height != null && target != null) {
                    parts.add("Height " + height + "/" + target);
                }
                // An active downdraft hides the next-surge countdown; the surge value is shown as
                // at least 1 second.
                if (gravityLock != null && gravityLock > 0) {
                    parts.add(ChatColor.RED + "Downdraft " + gravityLock + "s");
                } else if (nextSurge != null) {
                    parts.add("Next Surge " + Math.max(1, nextSurge) + "s");
                }
                if (gravityInvertedValue instanceof Boolean gravityInverted) {
                    parts.add(gravityInverted ? ChatColor.AQUA + "Gravity Up" : "Gravity Normal");
                }
            }
            case "towerstand" -> {
                Integer wave = asInt(state.get("wave"));
                Integer finalWave = asInt(state.get("finalWave"));
                Integer remaining = asInt(state.get("mobsRemaining"));
                Integer waveTotal = asInt(state.get("waveTotalMobs"));
                Double hp = asDouble(state.get("streamerHealth"));
                Double maxHp = asDouble(state.get("streamerMaxHealth"));
                Integer phaseTimer = asInt(state.get("timerSeconds"));
                // A missing or non-positive final wave is shown as 10.
                int safeFinalWave = finalWave != null && finalWave > 0 ? finalWave : 10;
                String status = String.valueOf(state.getOrDefault("status", ""));
                // During warmup and intermission the bar shows the upcoming wave, one past the
                // current wave and capped at the final wave. After wave 3 of 10 the intermission
                // reads "Next 4/10".
                if ("warmup".equalsIgnoreCase(status)) {
                    int nextWave = Math.min(safeFinalWave, Math.max(1, (wave == null ? 0 : wave) + 1));
                    parts.add("Wave " + nextWave + "/" + safeFinalWave);
                    if (phaseTimer != null) {
                        parts.add("Starts " + formatDuration(phaseTimer));
                    }
                } else if ("intermission".equalsIgnoreCase(status)) {
                    int nextWave = Math.min(safeFinalWave, Math.max(1, (wave == null ? 0 : wave) + 1));
                    parts.add("Next " + nextWave + "/" + safeFinalWave);
                    if (phaseTimer != null) {
                        parts.add("Starts " + formatDuration(phaseTimer));
                    }
                } else if (wave != null) {
                    parts.add("Wave " + wave + "/" + safeFinalWave);
                }
                // The mob count appears while fighting, or in any phase where mobs are still
                // alive, and includes the wave total only when that total is positive.
                boolean showMobCount = "fighting".equalsIgnoreCase(status)
                        || (remaining != null && remaining > 0);
                if (showMobCount && remaining != null && waveTotal != null && waveTotal > 0) {
                    parts.add("Mobs " + remaining + "/" + waveTotal);
                } else if (showMobCount && remaining != null) {
                    parts.add("Mobs " + remaining);
                }
                if (Boolean.TRUE.equals(state.get("minibossActive"))) {
                    parts.add(ChatColor.LIGHT_PURPLE + "Champion");
                }
                if (hp != null && maxHp != null) {
                    parts.add("HP " + round1(hp) + "/" + round1(maxHp));
                }
            }
            case "kingofthehill" -> {
                Integer pct = asInt(state.get("heightPct"));
                Integer threats = asInt(state.get("threatCount"));
                if (pct != null) {
                    parts.add("Height " + pct + "%");
                }
                if (threats != null) {
                    parts.add("Threats " + threats);
                }
            }
            case "streamer-vs-viewers" -> {
                Double fill = asDouble(state.get("fillPercent"));
                Integer wins = asInt(state.get("wins"));
                Integer countdown = asInt(state.get("countdownRemaining"));
                Integer shield = asInt(state.get("shieldSeconds"));
                Integer grace = asInt(state.get("graceSeconds"));
                if (fill != null) {
                    parts.add("Fill " + round1(fill) + "%");
                }
                if (wins != null) {
                    parts.add("Wins " + wins);
                }
                // A countdown of exactly 0 is still shown as "Hold 0s"; only negative values hide
                // it.
                if (countdown != null && countdown >= 0) {
                    parts.add(ChatColor.YELLOW + "Hold " + countdown + "s");
                }
                if (shield != null && shield > 0) {
                    parts.add(ChatColor.AQUA + "Shield " + shield + "s");
                }
                if (grace != null && grace > 0) {
                    parts.add(ChatColor.AQUA + "Grace " + grace + "s");
                }
                Object notice = state.get("countdownMessage");
                if (notice instanceof String text && !text.isBlank()) {
                    parts.add(ChatColor.RED + text);
                }
            }
            case "dropper" -> {
                Object label = state.get("levelLabel");
                Integer checkpoint = asInt(state.get("checkpoint"));
                Integer jail = asInt(state.get("jailSeconds"));
                Integer queued = asInt(state.get("queued"));
                if (label != null) {
                    parts.add(ChatColor.GOLD + String.valueOf(label));
                }
                if (checkpoint != null) {
                    parts.add("Checkpoint " + checkpoint);
                }
                if (Boolean.TRUE.equals(state.get("building"))) {
                    parts.add("Building level...");
                }
                if (jail != null && jail > 0) {
                    // While jailed, the queued count is shown together with the jail time and
                    // falls back to 0 when missing.
                    parts.add(ChatColor.GRAY + "Jailed " + jail + "s - queued: " + (queued == null ? 0 : queued));
                } else if (queued != null && queued > 0) {
                    parts.add("queued: " + queued);
                }
                if (state.get("notice") instanceof String notice && !notice.isBlank()) {
                    parts.add(notice);
                }
            }
            case "blockswap" -> {
                Integer checkpoint = asInt(state.get("checkpoint"));
                Integer checkpoints = asInt(state.get("checkpoints"));
                Integer progress = asInt(state.get("progress"));
                Integer length = asInt(state.get("length"));
                Integer lock = asInt(state.get("lockSeconds"));
                if (checkpoint != null && checkpoints != null) {
                    parts.add("CP " + checkpoint + " / " + checkpoints);
                }
                if (progress != null && length != null) {
                    parts.add(progress + " / " + length + " m");
                }
                if (lock != null && lock > 0) {
                    parts.add(ChatColor.AQUA + "Lock " + lock + "s");
                }
                if (state.get("lastChatBlock") instanceof String block && !block.isBlank()) {
                    parts.add("Floor: " + block);
                }
                if (Boolean.TRUE.equals(state.get("won"))) {
                    parts.add(ChatColor.GREEN + "VICTORY");
                } else if (Boolean.TRUE.equals(state.get("lost"))) {
                    parts.add(ChatColor.RED + "DEFEAT");
                }
            }
            case "mobspawn" -> {
                Double bossHealth = asDouble(state.get("bossHealth"));
                Double bossMaxHealth = asDouble(state.get("bossMaxHealth"));
                Integer lives = asInt(state.get("lives"));
                Integer mobs = asInt(state.get("mobs"));
                Integer mobCap = asInt(state.get("mobCap"));
                if (bossHealth != null && bossMaxHealth != null) {
                    // Boss health is rounded up, so 0.4 HP left still reads as 1 HP instead of 0.
                    parts.add("Boss " + (int) Math.ceil(bossHealth) + " / " + (int) Math.ceil(bossMaxHealth) + " HP");
                }
                if (lives != null) {
                    parts.add("Lives " + lives);
                }
                if (mobs != null && mobCap != null) {
                    parts.add("Mobs " + mobs + " / " + mobCap);
                }
                if (state.get("lastTypedMob") instanceof String mob && !mob.isBlank()) {
                    parts.add("Last: " + mob);
                }
                if (Boolean.TRUE.equals(state.get("won"))) {
                    parts.add(ChatColor.GREEN + "VICTORY");
                } else if (Boolean.TRUE.equals(state.get("lost"))) {
                    parts.add(ChatColor.RED + "DEFEAT");
                }
            }
            case "railrush" -> {
                Integer station = asInt(state.get("station"));
                Integer stations = asInt(state.get("stations"));
                Integer progress = asInt(state.get("progress"));
                Integer length = asInt(state.get("length"));
                Integer brakes = asInt(state.get("brakeSeconds"));
                Integer reverse = asInt(state.get("reverseSeconds"));
                Integer barricades = asInt(state.get("barricades"));
                if (station != null && stations != null) {
                    parts.add("Station " + station + " / " + stations);
                }
                if (progress != null && length != null) {
                    parts.add(progress + " / " + length + " m");
                }
                if (brakes != null && brakes > 0) {
                    parts.add(ChatColor.RED + "Brakes " + brakes + "s");
                }
                if (reverse != null && reverse > 0) {
                    parts.add(ChatColor.RED + "Reverse " + reverse + "s");
                }
                if (barricades != null && barricades > 0) {
                    parts.add(ChatColor.GOLD + "Barricades " + barricades);
                }
                if (Boolean.TRUE.equals(state.get("won"))) {
                    parts.add(ChatColor.GREEN + "VICTORY");
                } else if (Boolean.TRUE.equals(state.get("lost"))) {
                    parts.add(ChatColor.RED + "DEFEAT");
                }
            }
            // These modes compose their own action bar text in their state under actionBar, and it
            // is passed through as one part.
            case "freight" -> parts.add(String.valueOf(state.get("actionBar")));
            case "lantern" -> parts.add(String.valueOf(state.get("actionBar")));
            case "shuttershaft" -> { if (state.get("actionBar") instanceof String hud) parts.add(hud); }
            case "warren" -> { if (state.get("actionBar") instanceof String hud) parts.add(hud); }
            case "bellwater" -> { if (state.get("actionBar") instanceof String label) parts.add(label); }
            case "weirkeeper" -> { if (state.get("actionBar") instanceof String label) parts.add(label); }
            case "ferrykitchen" -> { if (state.get("actionBar") instanceof String kitchenHud) parts.add(kitchenHud); }
            case "quarry" -> { if (state.get("actionBar") instanceof String label) parts.add(label); }
            case "parkourclimb" -> {
                Object label = state.get("levelLabel");
                Integer shield = asInt(state.get("shieldSeconds"));
                Integer jail = asInt(state.get("jailSeconds"));
                if (label != null) {
                    parts.add(ChatColor.GOLD + String.valueOf(label));
                }
                if (shield != null && shield > 0) {
                    parts.add(ChatColor.AQUA + "Shield " + shield + "s");
                }
                if (jail != null && jail > 0) {
                    parts.add(ChatColor.GRAY + "Jailed " + jail + "s");
                }
            }
            case "ladderclimb" -> {
                Integer pct = asInt(state.get("heightPct"));
                if (pct != null) {
                    parts.add("Height " + pct + "%");
                }
            }
            case "borderrun" -> {
                Integer mobs = asInt(state.get("mobsAlive"));
                Integer resources = asInt(state.get("resourcesGathered"));
                if (mobs != null) {
                    parts.add("Mobs " + mobs);
                }
                if (resources != null) {
                    parts.add("Resources " + resources);
                }
            }
            case "sheepwrangler" -> {
                Integer score = asInt(state.get("score"));
                Integer target = asInt(state.get("targetScore"));
                Object color = state.get("targetColor");
                if (score != null && target != null) {
                    parts.add("Score " + score + "/" + target);
                }
                if (color != null) {
                    // The target colour is uppercased with the root locale, so "lime" shows as
                    // "LIME".
                    parts.add("Target " + String.valueOf(color).toUpperCase(Locale.ROOT));
                }
            }
            case "idlefarm" -> {
                Integer points = asInt(state.get("points"));
                Integer target = asInt(state.get("target"));
                Object manualHarvestMessage = state.get("manualHarvestMessage");
                if (points != null && target != null) {
                    parts.add("Points " + points + "/" + target);
                }
                if (manualHarvestMessage != null) {
                    parts.add(ChatColor.GREEN + String.valueOf(manualHarvestMessage));
                }
            }
            default -> {
            }
        }

        // No parts means no action bar; sendProtocolActionBar then sends nothing.
        if (parts.isEmpty()) {
            return null;
        }
        return ChatColor.YELLOW + String.join(ChatColor.DARK_GRAY + " | " + ChatColor.YELLOW, parts);
    }

    /**
     * Turns a mode's state into boss bar text, a 0..1 fill, a colour and the seconds used by the
     * final countdown, or null for no timer. A win or fail status and the listed modes' building,
     * won and lost phases hide the timer; Tower Stand has its own phase-based bar. Otherwise
     * timerSeconds is required, and its meaning depends on timerDirection.
     */
    private TimerView resolveTimer(String modeId, Map<String, Object> state) {

        // A missing status is read as "running", so modes that publish no status still get a
        // timer.
        String status = String.valueOf(state.getOrDefault("status", "running")).toLowerCase(Locale.ROOT);
        if ("win".equals(status) || "fail".equals(status)) {
            return null;
        }
        if (("blockswap".equals(modeId) || "mobspawn".equals(modeId) || "railrush".equals(modeId)
                || "freight".equals(modeId) || "lantern".equals(modeId) || "shuttershaft".equals(modeId)
                || "warren".equals(modeId) || "bellwater".equals(modeId) || "weirkeeper".equals(modeId)
                || "ferrykitchen".equals(modeId) || "quarry".equals(modeId))
                && ("building".equals(status) || "won".equals(status) || "lost".equals(status))) {
            return null;
        }

        if ("towerstand".equals(modeId)) {
            return resolveTowerStandTimer(state);
        }

        Integer timerSeconds = asInt(state.get("timerSeconds"));
        if (timerSeconds == null) {
            return null;
        }

        // Negative timer values are treated as 0.
        int safeSeconds = Math.max(0, timerSeconds);
        String direction = String.valueOf(state.getOrDefault("timerDirection", "down")).toLowerCase(Locale.ROOT);
        // A total of 0 or less means the length of the round is unknown, so no bar is shown
        // instead of dividing by zero; dropper and streamer-vs-viewers hit this unless their state
        // supplies maxSeconds.
        int totalSeconds = resolveTotalSeconds(modeId, state, direction);
        if (totalSeconds <= 0) {
            return null;
        }

        int remainingSeconds;
        // A count-up timer is elapsed time: with 300 total and 120 elapsed, 180 remain. A
        // count-down timer is already the time left.
        if ("up".equals(direction)) {
            remainingSeconds = Math.max(0, totalSeconds - safeSeconds);
        } else {
            remainingSeconds = safeSeconds;
        }
        // If more time remains than the total, for example after extra time was added, the total
        // is raised so the bar reads full instead of over 100 percent.
        if (remainingSeconds > totalSeconds) {
            totalSeconds = remainingSeconds;
        }

        // For 50 of 240 seconds left the fill is about 0.21 and the colour red; for 180 of 300 it
        // is 0.6 and green.
        double progress = totalSeconds <= 0 ? 0.0 : Math.max(0.0, Math.min(1.0, remainingSeconds / (double) totalSeconds));
        return new TimerView(
                ChatColor.GOLD + displayModeName(modeId) + ChatColor.GRAY + " - " + ChatColor.YELLOW + formatDuration(remainingSeconds) + ChatColor.GRAY + " remaining",
                "Time " + formatDuration(remainingSeconds),
                progress,
                countdownBarColor(progress),
                remainingSeconds
        );
    }

    /**
     * Warmup and intermission drain the bar as their phase timer counts down, using the configured
     * phase lengths; fighting fills it as mobs die. "gameover" and any unknown status give no bar.
     */
    private TimerView resolveTowerStandTimer(Map<String, Object> state) {
        String status = String.valueOf(state.getOrDefault("status", "")).toLowerCase(Locale.ROOT);
        if ("gameover".equals(status)) {
            return null;
        }

        // Missing numbers get defaults: final wave 10, wave 0, mobs 0, phase timer 0; the wave
        // total falls back to the mobs still alive and is at least 1.
        int safeFinalWave = Math.max(1, asInt(state.get("finalWave")) == null ? 10 : asInt(state.get("finalWave")));
        int wave = Math.max(0, asInt(state.get("wave")) == null ? 0 : asInt(state.get("wave")));
        int mobsRemaining = Math.max(0, asInt(state.get("mobsRemaining")) == null ? 0 : asInt(state.get("mobsRemaining")));
        int waveTotal = Math.max(1, asInt(state.get("waveTotalMobs")) == null ? mobsRemaining : asInt(state.get("waveTotalMobs")));
        int phaseTimer = Math.max(0, asInt(state.get("timerSeconds")) == null ? 0 : asInt(state.get("timerSeconds")));

        return switch (status) {
            case "warmup" -> {
                int total = Math.max(1, plugin.getConfig().getInt("game.towerstand.warmup-seconds", 10));
                int nextWave = Math.min(safeFinalWave, Math.max(1, wave + 1));
                // With the default 10-second warmup and 4 seconds left, the fill is 0.4, which is
                // yellow. Passing phaseTimer as the countdown lets the last 10 seconds of a phase
                // trigger titles.
                double progress = Math.max(0.0, Math.min(1.0, phaseTimer / (double) total));
                yield new TimerView(
                        ChatColor.GOLD + displayModeName("towerstand") + ChatColor.GRAY + " - "
                                + ChatColor.YELLOW + "Wave " + nextWave + "/" + safeFinalWave
                                + ChatColor.GRAY + " begins in "
                                + ChatColor.YELLOW + formatDuration(phaseTimer),
                        null,
                        progress,
                        countdownBarColor(progress),
                        phaseTimer
                );
            }
            case "intermission" -> {
                int total = Math.max(1, plugin.getConfig().getInt("game.towerstand.intermission-seconds", 6));
                int nextWave = Math.min(safeFinalWave, Math.max(1, wave + 1));
                double progress = Math.max(0.0, Math.min(1.0, phaseTimer / (double) total));
                yield new TimerView(
                        ChatColor.GOLD + displayModeName("towerstand") + ChatColor.GRAY + " - "
                                + ChatColor.YELLOW + "Wave " + wave + "/" + safeFinalWave
                                + ChatColor.GRAY + " cleared, "
                                + ChatColor.YELLOW + "Wave " + nextWave
                                + ChatColor.GRAY + " in "
                                + ChatColor.YELLOW + formatDuration(phaseTimer),
                        null,
                        progress,
                        countdownBarColor(progress),
                        phaseTimer
                );
            }
            case "fighting" -> {
                // More mobs alive than the recorded total, for example after extra spawns, raises
                // the total so the fill never drops below 0.
                if (mobsRemaining > waveTotal) {
                    waveTotal = mobsRemaining;
                }
                // Fill is the share of the wave already killed: 3 of 12 left gives 0.75, which
                // progressBarColor shows as green. A null countdown keeps titles off during
                // combat.
                double progress = waveTotal <= 0 ? 1.0 : Math.max(0.0, Math.min(1.0, 1.0 - (mobsRemaining / (double) waveTotal)));
                int displayWave = Math.max(1, wave);
                yield new TimerView(
                        ChatColor.GOLD + displayModeName("towerstand") + ChatColor.GRAY + " - "
                                + ChatColor.YELLOW + "Wave " + displayWave + "/" + safeFinalWave
                                + ChatColor.GRAY + " - "
                                + ChatColor.RED + mobsRemaining
                                + ChatColor.GRAY + "/"
                                + ChatColor.YELLOW + waveTotal
                                + ChatColor.GRAY + " mobs left",
                        null,
                        progress,
                        progressBarColor(progress),
                        null
                );
            }
            default -> null;
        };
    }

    /**
     * Colour for a draining timer: above half is green, a quarter to half is yellow, below a
     * quarter is red. Exactly 0.5 is yellow.
     */
    private BarColor countdownBarColor(double progress) {
        if (progress > 0.50) return BarColor.GREEN;
        if (progress >= 0.25) return BarColor.YELLOW;
        return BarColor.RED;
    }

    /**
     * Colour for a filling bar, with higher cut points: 0.75 and up is green, 0.35 up to 0.75 is
     * yellow, below that red.
     */
    private BarColor progressBarColor(double progress) {
        if (progress >= 0.75) return BarColor.GREEN;
        if (progress >= 0.35) return BarColor.YELLOW;
        return BarColor.RED;
    }

    /**
     * Total round length, in order of preference: a positive maxSeconds from the state, then a
     * positive maxRoundSeconds for count-up timers, then the mode's game.<id>.round-seconds config
     * with a built-in default, clamped to at least 1. Modes not listed, including those built on
     * the shared prototype class, get 0 and so show no timer unless their state supplies a total.
     */
    private int resolveTotalSeconds(String modeId, Map<String, Object> state, String direction) {
        Integer stateMax = asInt(state.get("maxSeconds"));
        if (stateMax != null && stateMax > 0) {
            return stateMax;
        }
        if ("up".equals(direction)) {
            Integer maxRound = asInt(state.get("maxRoundSeconds"));
            if (maxRound != null && maxRound > 0) {
                return maxRound;
            }
        }

        return switch (modeId) {
            case "blockboss" -> 300;
            case "paintwars" -> Math.max(1, plugin.getConfig().getInt("game.paintwars.round-seconds", 180));
            case "sandsweep" -> Math.max(1, plugin.getConfig().getInt("game.sandsweep.round-seconds", 180));
            case "wheatsprint" -> Math.max(1, plugin.getConfig().getInt("game.wheatsprint.round-seconds", 300));
            case "frozenarena" -> Math.max(1, plugin.getConfig().getInt("game.frozenarena.round-seconds", 300));
            case "skydash" -> Math.max(1, plugin.getConfig().getInt("game.skydash.round-seconds", 300));
            case "targetgallery" -> Math.max(1, plugin.getConfig().getInt("game.targetgallery.round-seconds", 240));
            case "blastbox" -> Math.max(1, plugin.getConfig().getInt("game.blastbox.round-seconds", 300));
            case "kingofthehill" -> Math.max(1, plugin.getConfig().getInt("game.kingofthehill.round-seconds", 300));
            case "borderrun" -> Math.max(1, plugin.getConfig().getInt("game.borderrun.round-seconds", 480));
            case "sheepwrangler" -> Math.max(1, plugin.getConfig().getInt("game.sheepwrangler.round-seconds", 180));
            case "ladderclimb" -> Math.max(1, plugin.getConfig().getInt("game.ladderclimb.round-seconds", 240));
            case "parkourclimb" -> Math.max(1, plugin.getConfig().getInt("game.parkourclimb.round-seconds", 1800));
            case "dropper" -> 0;
            case "blockswap" -> Math.max(1, plugin.getConfig().getInt("game.blockswap.round-seconds", 240));
            case "mobspawn" -> Math.max(1, plugin.getConfig().getInt("game.mobspawn.round-seconds", 240));
            case "railrush" -> Math.max(1, plugin.getConfig().getInt("game.railrush.round-seconds", 180));
            case "freight" -> Math.max(1, plugin.getConfig().getInt("game.freight.round-seconds", 360));
            case "lantern" -> Math.max(1, plugin.getConfig().getInt("game.lantern.round-seconds", 600));
            case "shuttershaft" -> Math.max(1, plugin.getConfig().getInt("game.shuttershaft.round-seconds", 240));
            case "warren" -> Math.max(1, plugin.getConfig().getInt("game.warren.round-seconds", 240));
            case "bellwater" -> Math.max(1, plugin.getConfig().getInt("game.bellwater.round-seconds", 240));
            case "weirkeeper" -> Math.max(1, plugin.getConfig().getInt("game.weirkeeper.round-seconds", 240));
            case "ferrykitchen" -> Math.max(1, plugin.getConfig().getInt("game.ferrykitchen.round-seconds", 300));
            case "quarry" -> Math.max(1, plugin.getConfig().getInt("game.quarry.round-seconds", 300));
            case "streamer-vs-viewers" -> 0;
            case "idlefarm" -> Math.max(1, plugin.getConfig().getInt("game.idlefarm.round-seconds", 300));
            case "towerstand" -> {
                String status = String.valueOf(state.getOrDefault("status", ""));
                if ("warmup".equalsIgnoreCase(status)) {
                    yield Math.max(1, plugin.getConfig().getInt("game.towerstand.warmup-seconds", 10));
                }
                if ("intermission".equalsIgnoreCase(status)) {
                    yield Math.max(1, plugin.getConfig().getInt("game.towerstand.intermission-seconds", 6));
                }
                yield 0;
            }
            default -> 0;
        };
    }

    /**
     * The title fades in over 5 ticks, holds 35 and fades out over 10, and every online player
     * hears a note block ping.
     */
    private void announceGameStartTitle(String modeId) {
        String name = displayModeName(modeId);
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(ChatColor.GOLD + name, ChatColor.YELLOW + "Game started", 5, 35, 10);
            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 1.2f);
        }
    }

    /**
     * A requested streamer is used only when online; otherwise the configured UUID is tried. No
     * other online player is chosen, so a start from the console needs a configured streamer.
     */
    private Player resolveAnchorPlayer(UUID requestedStreamerId) {
        if (requestedStreamerId != null) {
            Player requested = Bukkit.getPlayer(requestedStreamerId);
            if (requested != null && requested.isOnline()) {
                return requested;
            }
        }
        UUID configuredStreamerId = resolveConfiguredStreamerId();
        if (configuredStreamerId != null) {
            Player configured = Bukkit.getPlayer(configuredStreamerId);
            if (configured != null && configured.isOnline()) {
                return configured;
            }
        }
        return null;
    }

    /**
     * The keys are tried in order and the first non-blank, parseable UUID wins. A malformed value
     * is logged and the search moves on to the next key.
     */
    private UUID resolveConfiguredStreamerId() {
        List<String> keys = List.of(
                "setup.streamer-uuid",
                "setup.streamer.uuid",
                "streamer.uuid",
                "game.streamer-uuid"
        );
        for (String key : keys) {
            String raw = plugin.getConfig().getString(key, "").trim();
            if (raw.isEmpty()) {
                continue;
            }
            try {
                return UUID.fromString(raw);
            } catch (IllegalArgumentException ignored) {
                // Bad config value; continue to later keys.
                plugin.getLogger().warning("Invalid UUID in config key '" + key + "': " + raw);
            }
        }
        return null;
    }

    /**
     * Re-centres the arena on the streamer's block column and writes the arena and spawn into the
     * in-memory config on every start; nothing here saves the config to disk. The floor is the
     * highest block in that column, kept at least one above the world's minimum height.
     */
    private void alignArenaAnchorToStreamer(String modeId, Player anchorPlayer) {
        if (anchorPlayer == null) {
            return;
        }
        Location location = anchorPlayer.getLocation();
        World world = location.getWorld();
        if (world == null) {
            return;
        }

        int centerX = location.getBlockX();
        int centerZ = location.getBlockZ();
        // getHighestBlockYAt gives the top block's Y, so floor + 1 is the air layer directly on
        // top of it.
        int floorY = Math.max(world.getMinHeight() + 1, world.getHighestBlockYAt(centerX, centerZ));
        Location spawnLocation = switch (modeId) {
            // Block Boss spawns two blocks higher and two blocks further along Z than the other
            // modes; the +0.5 offsets centre the player in the block, so a streamer at block X -13
            // spawns at X -12.5.
            case "blockboss" -> new Location(world, centerX + 0.5, floorY + 2.0, centerZ + 2.5, location.getYaw(), location.getPitch());
            default -> new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5, location.getYaw(), location.getPitch());
        };
        // The preferred spot is moved up to the first two-block air gap in the same column before
        // it is stored.
        Location safeSpawn = findSafeSpawn(world, spawnLocation);

        plugin.getConfig().set("setup.arena.world", world.getName());
        plugin.getConfig().set("setup.arena.center.x", centerX);
        plugin.getConfig().set("setup.arena.center.z", centerZ);
        plugin.getConfig().set("setup.arena.floor-y", floorY);
        plugin.getConfig().set("setup.spawn.world", world.getName());
        plugin.getConfig().set("setup.spawn.x", safeSpawn.getX());
        plugin.getConfig().set("setup.spawn.y", safeSpawn.getY());
        plugin.getConfig().set("setup.spawn.z", safeSpawn.getZ());
        plugin.getConfig().set("setup.spawn.yaw", safeSpawn.getYaw());
        plugin.getConfig().set("setup.spawn.pitch", safeSpawn.getPitch());
    }

    /**
     * Guards every start. With no snapshot in memory but a file present, the file is loaded and
     * queued first; an unreadable file blocks starts until it is dealt with by hand. Any pending
     * snapshot is then restored without deferral, so an offline or dead owner also blocks the
     * start, with a message naming them.
     */
    private boolean forceRestoreExistingSnapshotBeforeStart() {
        if (activeSessionSnapshot == null && snapshotFile.exists()) {
            PlayerSessionSnapshot loaded = loadSnapshotFromDisk();
            if (loaded == null) {
                lastStartFailureMessage = "&cFound an unreadable player snapshot file. Restore manually before starting a new game.";
                return false;
            }
            activeSessionSnapshot = loaded;
            deferredSnapshots.put(loaded.playerId(), loaded);
            diskSnapshotToken.set(loaded.token());
        }
        if (activeSessionSnapshot == null) {
            return true;
        }
        if (restoreSnapshot(activeSessionSnapshot, false, "forced restore before new start")) {
            return true;
        }
        lastStartFailureMessage = "&cCannot start a new game until the previous player snapshot is restored for "
                + activeSessionSnapshot.playerName() + ".";
        return false;
    }

    /**
     * Restores the session snapshot if there is one; the deferral choice is passed through
     * unchanged.
     */
    private void restoreActiveSessionSnapshot(boolean deferWhenOffline, String reason) {
        if (activeSessionSnapshot == null) {
            return;
        }
        restoreSnapshot(activeSessionSnapshot, deferWhenOffline, reason);
    }

    /**
     * Restores without deferral, because the player was online a moment ago when captured. If that
     * still fails, the failure message says the state could not be restored automatically.
     */
    private void restoreSnapshotAfterFailedStart(PlayerSessionSnapshot snapshot) {
        if (!restoreSnapshot(snapshot, false, "failed game start")) {
            lastStartFailureMessage = "&cGame failed and your previous player snapshot could not be restored automatically.";
        }
    }

    /**
     * Returns true when the snapshot was applied or was null, false when the player is unavailable
     * or applying threw. A player who is offline, missing or dead counts as unavailable. With
     * deferral allowed, a failed attempt queues the snapshot and keeps it as the session snapshot
     * for the join and respawn hooks.
     */
    private boolean restoreSnapshot(PlayerSessionSnapshot snapshot, boolean deferWhenOffline, String reason) {
        if (snapshot == null) {
            return true;
        }
        Player player = Bukkit.getPlayer(snapshot.playerId());
        boolean unavailable = player == null || !player.isOnline() || player.isDead();
        if (unavailable) {
            if (deferWhenOffline) {
                deferredSnapshots.put(snapshot.playerId(), snapshot);
                activeSessionSnapshot = snapshot;
                plugin.getLogger().info("Queued player snapshot restore for " + snapshot.playerName()
                        + " (" + reason + ") until they are available.");
            }
            return false;
        }

        try {
            applySnapshot(player, snapshot);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to restore snapshot for " + snapshot.playerName()
                    + " (" + reason + "): " + ex.getMessage());
            if (deferWhenOffline) {
                deferredSnapshots.put(snapshot.playerId(), snapshot);
                activeSessionSnapshot = snapshot;
            }
            return false;
        }

        // On success the queue entry is dropped. The session snapshot is cleared only when its
        // token matches, so restoring an older queued snapshot does not clear a newer session.
        deferredSnapshots.remove(snapshot.playerId());
        if (activeSessionSnapshot != null && activeSessionSnapshot.token().equals(snapshot.token())) {
            activeSessionSnapshot = null;
        }
        // deleteSnapshot removes the file only if its token is still the one on disk.
        deleteSnapshot(snapshot);
        return true;
    }

    /**
     * Scans upward from the preferred height, at least one above the world's minimum, for a block
     * with air at feet and head, and centres the player in it. If the column has no such gap, the
     * top usable height is returned without that check.
     */
    private Location findSafeSpawn(World world, Location preferred) {
        int blockX = preferred.getBlockX();
        int blockZ = preferred.getBlockZ();
        int minY = Math.max(world.getMinHeight() + 1, preferred.getBlockY());
        int maxY = world.getMaxHeight() - 2;

        for (int y = minY; y <= maxY; y++) {
            Material feet = world.getBlockAt(blockX, y, blockZ).getType();
            Material head = world.getBlockAt(blockX, y + 1, blockZ).getType();
            if (feet.isAir() && head.isAir()) {
                return new Location(world, blockX + 0.5, y, blockZ + 0.5, preferred.getYaw(), preferred.getPitch());
            }
        }

        return new Location(world, blockX + 0.5, maxY, blockZ + 0.5, preferred.getYaw(), preferred.getPitch());
    }

    /**
     * Each capture gets a fresh random token so its memory, queue and disk copies can be matched.
     * Items are serialized to Base64 at once, so later changes to the live inventory cannot alter
     * the snapshot. The max-health base value is stored, not the value with modifiers, and 20 is
     * used when the attribute is missing. A null world raises IOException, which startGame catches
     * and reports.
     */
    private PlayerSessionSnapshot captureSnapshot(Player player) throws IOException {
        PlayerInventory inventory = player.getInventory();
        Location location = player.getLocation();
        World world = location.getWorld();
        if (world == null) {
            throw new IOException("Player world was null while capturing snapshot.");
        }
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        double maxHealthBase = maxHealth == null ? 20.0 : maxHealth.getBaseValue();
        List<PotionEffectSnapshot> effects = new ArrayList<>();
        for (PotionEffect effect : player.getActivePotionEffects()) {
            effects.add(PotionEffectSnapshot.from(effect));
        }

        return new PlayerSessionSnapshot(
                UUID.randomUUID().toString(),
                player.getUniqueId(),
                player.getName(),
                encodeItemArray(inventory.getContents()),
                encodeItemArray(inventory.getArmorContents()),
                encodeItemArray(new ItemStack[]{inventory.getItemInOffHand()}),
                inventory.getHeldItemSlot(),
                player.getHealth(),
                maxHealthBase,
                player.getFoodLevel(),
                player.getSaturation(),
                player.getLevel(),
                player.getExp(),
                effects,
                player.getGameMode().name(),
                player.getWalkSpeed(),
                player.getFlySpeed(),
                player.getAllowFlight(),
                player.isFlying(),
                player.isInvulnerable(),
                player.getFireTicks(),
                player.getFreezeTicks(),
                player.getFallDistance(),
                world.getName(),
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch(),
                System.currentTimeMillis()
        );
    }

    /**
     * Clears only the inventory, armour, off-hand, held slot and potion effects; health, game
     * mode, flight and location are left for the mode to set.
     */
    private void clearPlayerForGame(Player player) {
        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        inventory.setArmorContents(null);
        inventory.setItemInOffHand(null);
        inventory.setHeldItemSlot(0);
        clearPotionEffects(player);
    }

    /**
     * Puts every captured field back. Potion effects and items are cleared first, so restored
     * effects and items replace the game's instead of mixing with them. Stored values are clamped
     * to the ranges the player setters accept.
     */
    private void applySnapshot(Player player, PlayerSessionSnapshot snapshot) throws IOException, ClassNotFoundException {
        PlayerInventory inventory = player.getInventory();
        clearPotionEffects(player);
        inventory.clear();
        inventory.setArmorContents(null);
        inventory.setItemInOffHand(null);

        ItemStack[] restoredContents = decodeItemArray(snapshot.contentsEncoded());
        ItemStack[] restoredArmor = decodeItemArray(snapshot.armorEncoded());
        ItemStack[] restoredOffHandArray = decodeItemArray(snapshot.offHandEncoded());

        // Item arrays are fitted to the current inventory size: a shorter snapshot leaves the
        // extra slots empty, and a longer one is cut off.
        ItemStack[] normalizedContents = new ItemStack[inventory.getSize()];
        for (int i = 0; i < Math.min(normalizedContents.length, restoredContents.length); i++) {
            normalizedContents[i] = restoredContents[i];
        }
        inventory.setContents(normalizedContents);

        ItemStack[] normalizedArmor = new ItemStack[4];
        for (int i = 0; i < Math.min(normalizedArmor.length, restoredArmor.length); i++) {
            normalizedArmor[i] = restoredArmor[i];
        }
        inventory.setArmorContents(normalizedArmor);

        inventory.setItemInOffHand(restoredOffHandArray.length == 0 ? null : restoredOffHandArray[0]);
        // The held slot is clamped to hotbar slots 0 through 8.
        inventory.setHeldItemSlot(Math.max(0, Math.min(8, snapshot.heldSlot())));

        org.bukkit.GameMode gameMode = parseGameMode(snapshot.gameModeName());
        player.setGameMode(gameMode);
        player.setWalkSpeed(clampSpeed(snapshot.walkSpeed()));
        player.setFlySpeed(clampSpeed(snapshot.flySpeed()));
        player.setAllowFlight(snapshot.allowFlight());
        // Flying is turned on only when flight is allowed or the restored game mode lets the
        // player fly, since Bukkit rejects setFlying(true) when the player may not fly.
        boolean canFlyNow = snapshot.allowFlight() || gameMode == org.bukkit.GameMode.CREATIVE || gameMode == org.bukkit.GameMode.SPECTATOR;
        player.setFlying(canFlyNow && snapshot.flying());
        player.setInvulnerable(snapshot.invulnerable());

        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth != null) {
            // The max-health base is restored before health, so the health clamp below uses the
            // restored maximum, including any modifiers, through getValue.
            maxHealth.setBaseValue(Math.max(1.0, snapshot.maxHealthBase()));
        }
        double currentMaxHealth = maxHealth == null ? 20.0 : maxHealth.getValue();
        // Health is kept between 0.1 and the current maximum, so a record with 0 health does not
        // kill the player and 26 against a maximum of 20 becomes 20.
        double safeHealth = Math.max(0.1, Math.min(currentMaxHealth, snapshot.health()));
        player.setHealth(safeHealth);

        player.setFoodLevel(Math.max(0, Math.min(20, snapshot.foodLevel())));
        player.setSaturation(Math.max(0.0f, snapshot.saturation()));
        player.setLevel(Math.max(0, snapshot.level()));
        player.setExp(Math.max(0.0f, Math.min(1.0f, snapshot.expProgress())));
        player.setFireTicks(snapshot.fireTicks());
        player.setFreezeTicks(Math.max(0, snapshot.freezeTicks()));
        player.setFallDistance(snapshot.fallDistance());
        for (PotionEffectSnapshot effect : snapshot.effects()) {
            // Effects whose key no longer matches a type, or whose key is blank, are skipped
            // instead of failing the whole restore.
            PotionEffectType type = resolvePotionEffectType(effect.key());
            if (type == null) {
                continue;
            }
            PotionEffect rebuilt = new PotionEffect(
                    type,
                    Math.max(1, effect.duration()),
                    Math.max(0, effect.amplifier()),
                    effect.ambient(),
                    effect.particles(),
                    effect.icon()
            );
            // The boolean overload forces the effect onto the player even when a similar effect is
            // already active.
            player.addPotionEffect(rebuilt, true);
        }

        // The teleport comes last, after all other state is in place. If the world is not loaded,
        // everything except the position is restored and a warning is logged.
        World world = Bukkit.getWorld(snapshot.worldName());
        if (world != null) {
            player.teleport(new Location(world, snapshot.x(), snapshot.y(), snapshot.z(), snapshot.yaw(), snapshot.pitch()));
            // Fall distance is set again after the teleport, so the stored value is the one left
            // on the player.
            player.setFallDistance(snapshot.fallDistance());
        } else {
            plugin.getLogger().warning("Could not restore world '" + snapshot.worldName() + "' for snapshot player " + snapshot.playerName() + ".");
        }
    }

    /**
     * Case-insensitive lookup of a game mode name; a blank or unknown name becomes survival.
     */
    private org.bukkit.GameMode parseGameMode(String rawMode) {
        if (rawMode == null || rawMode.isBlank()) {
            return org.bukkit.GameMode.SURVIVAL;
        }
        try {
            return org.bukkit.GameMode.valueOf(rawMode.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return org.bukkit.GameMode.SURVIVAL;
        }
    }

    /**
     * Walk and fly speeds must lie between -1 and 1 for the Bukkit setters, so stored values are
     * clamped to that range.
     */
    private float clampSpeed(float speed) {
        return Math.max(-1.0f, Math.min(1.0f, speed));
    }

    private void clearPotionEffects(Player player) {
        // Iterates over a copy because removing effects changes the player's active effect
        // collection.
        for (PotionEffect effect : new ArrayList<>(player.getActivePotionEffects())) {
            player.removePotionEffect(effect.getType());
        }
    }

    /**
     * Tries the namespaced key first, such as "minecraft:speed", then the legacy uppercase name
     * such as "SPEED"; null when neither matches or the key is blank.
     */
    private PotionEffectType resolvePotionEffectType(String key) {
        if (key == null || key.isBlank()) {
            return null;
        }
        NamespacedKey namespacedKey = NamespacedKey.fromString(key);
        PotionEffectType type = namespacedKey == null ? null : PotionEffectType.getByKey(namespacedKey);
        if (type != null) {
            return type;
        }
        return PotionEffectType.getByName(key.toUpperCase(Locale.ROOT));
    }

    /**
     * The stream holds the array length followed by each item as an object, empty slots included,
     * and the bytes are Base64-encoded so the result fits in a JSON string. The length prefix lets
     * decodeItemArray rebuild the exact slot positions.
     */
    private String encodeItemArray(ItemStack[] items) throws IOException {
        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream output = new BukkitObjectOutputStream(byteStream)) {
            output.writeInt(items.length);
            for (ItemStack item : items) {
                output.writeObject(item);
            }
            output.flush();
            return Base64.getEncoder().encodeToString(byteStream.toByteArray());
        }
    }

    /**
     * Reads the format written by encodeItemArray. A blank string gives an empty array, a negative
     * length gives an empty array, and any decoded object that is not an ItemStack leaves its slot
     * empty. Invalid Base64 or stream data throws to the caller.
     */
    private ItemStack[] decodeItemArray(String encoded) throws IOException, ClassNotFoundException {
        if (encoded == null || encoded.isBlank()) {
            return new ItemStack[0];
        }
        byte[] data = Base64.getDecoder().decode(encoded);
        try (ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
             BukkitObjectInputStream input = new BukkitObjectInputStream(byteStream)) {
            int length = Math.max(0, input.readInt());
            ItemStack[] items = new ItemStack[length];
            for (int i = 0; i < length; i++) {
                Object decoded = input.readObject();
                items[i] = decoded instanceof ItemStack item ? item : null;
            }
            return items;
        }
    }

    /**
     * The file write runs off the main thread, under the file's own lock. If the snapshot was
     * already restored and its token cleared before the task runs, the write is skipped so no
     * stale file appears. A write failure is only logged; the snapshot still exists in memory.
     */
    private void persistSnapshotAsync(PlayerSessionSnapshot snapshot) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            synchronized (snapshotFile) {
                if (!snapshot.token().equals(diskSnapshotToken.get())) {
                    return;
                }
                try {
                    if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                        throw new IOException("Could not create plugin data folder at " + plugin.getDataFolder().getAbsolutePath());
                    }
                    SnapshotDiskRecord record = SnapshotDiskRecord.from(snapshot);
                    Files.writeString(
                            snapshotFile.toPath(),
                            gson.toJson(record),
                            StandardCharsets.UTF_8,
                            StandardOpenOption.CREATE,
                            StandardOpenOption.TRUNCATE_EXISTING,
                            StandardOpenOption.WRITE
                    );
                } catch (IOException ex) {
                    plugin.getLogger().warning("Failed to persist player snapshot: " + ex.getMessage());
                }
            }
        });
    }

    /**
     * Runs under the same lock as the writer. The compare-and-set succeeds only when this snapshot
     * is the one on disk, so restoring an older snapshot cannot delete a newer file, and the token
     * is left empty afterwards.
     */
    private void deleteSnapshot(PlayerSessionSnapshot snapshot) {
        synchronized (snapshotFile) {
            if (!diskSnapshotToken.compareAndSet(snapshot.token(), "")) {
                return;
            }
            try {
                Files.deleteIfExists(snapshotFile.toPath());
            } catch (IOException ex) {
                plugin.getLogger().warning("Failed deleting snapshot file: " + ex.getMessage());
            }
        }
    }

    /**
     * Returns null on a missing, empty, unreadable or malformed file; IllegalArgumentException
     * covers a missing or malformed player UUID raised inside toSnapshot.
     */
    private PlayerSessionSnapshot loadSnapshotFromDisk() {
        if (!snapshotFile.exists()) {
            return null;
        }
        try {
            String json = Files.readString(snapshotFile.toPath(), StandardCharsets.UTF_8);
            SnapshotDiskRecord record = gson.fromJson(json, SnapshotDiskRecord.class);
            if (record == null) {
                plugin.getLogger().warning("Snapshot file existed but contained no data.");
                return null;
            }
            return record.toSnapshot();
        } catch (IOException | JsonParseException | IllegalArgumentException ex) {
            plugin.getLogger().warning("Failed loading snapshot file '" + snapshotFile.getName() + "': " + ex.getMessage());
            return null;
        }
    }

    /**
     * Hides the bar from every player and forgets it, so the next timer builds a new one.
     */
    private void clearTimerBossBar() {
        if (timerBossBar != null) {
            timerBossBar.removeAll();
            timerBossBar = null;
        }
        timerBossBarModeId = "";
    }

    /**
     * Accepts any Number and truncates toward zero, so 7.9 becomes 7; strings such as "12" and
     * missing keys give null, which hides that HUD part.
     */
    private Integer asInt(Object value) {
        if (value instanceof Number number) {
            return number.intValue();
        }
        return null;
    }

    private Double asDouble(Object value) {
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        return null;
    }

    /**
     * Rounds to one decimal place: 37.46 becomes 374.6, rounds to 375 and returns 37.5.
     */
    private double round1(double value) {
        return Math.round(value * 10.0D) / 10.0D;
    }

    /**
     * Minutes:seconds with two digits each; 125 gives "02:05". Minutes are not wrapped into hours,
     * so 3725 gives "62:05", and negative values show "00:00".
     */
    private String formatDuration(int totalSeconds) {
        int safe = Math.max(0, totalSeconds);
        int minutes = safe / 60;
        int seconds = safe % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Stops a mode that failed to start; an exception from its cleanup is logged so it does not
     * hide the original failure.
     */
    private void safeStop(GameMode mode) {
        try {
            mode.stop();
        } catch (Exception ex) {
            plugin.getLogger().warning("Cleanup failed for game '" + mode.getId() + "': " + ex.getMessage());
        }
    }

    /**
     * Sends three chat lines to the whole server: the mode's started line, the streamer's goal and
     * the viewers' options.
     */
    private void announceStartTips(String modeId) {
        StartTips tips = START_TIPS.get(modeId);
        if (tips == null) {
            return;
        }
        Bukkit.broadcastMessage(ChatColor.GOLD + "[TTI] " + ChatColor.AQUA + prettyModeName(modeId));
        Bukkit.broadcastMessage(ChatColor.YELLOW + "Streamer: " + ChatColor.WHITE + tips.streamer());
        Bukkit.broadcastMessage(ChatColor.YELLOW + "Viewers: " + ChatColor.WHITE + tips.viewers());
    }

    /**
     * Unknown ids fall back to the raw id followed by " started".
     */
    private String prettyModeName(String modeId) {
        return switch (modeId) {
            case "blockboss" -> "Block Boss started";
            case "paintwars" -> "Paint Wars started";
            case "sandsweep" -> "Sand Sweep started";
            case "wheatsprint" -> "Wheat Sprint started";
            case "frozenarena" -> "Frozen Arena started";
            case "targetgallery" -> "Target Gallery started";
            case "blastbox" -> "Blast Box started";
            case "towerstand" -> "Tower Stand started";
            case "skydash" -> "Sky Dash started";
            case "kingofthehill" -> "King of the Hill started";
            case "borderrun" -> "Border Run started";
            case "sheepwrangler" -> "Sheep Wrangler started";
            case "ladderclimb" -> "Ladder Climb started";
            case "parkourclimb" -> "Parkour Climb started";
            case "dropper" -> "Dropper started";
            case "blockswap" -> "Block Swap started";
            case "mobspawn" -> "Typed Mob Spawn started";
            case "railrush" -> "Rail Rush started";
            case "freight" -> "Faultline Freight started";
            case "lantern" -> "Wayfarer's Lantern started";
            case "shuttershaft" -> "Shuttershaft Pursuit started";
            case "warren" -> "The Locksmith's Warren started";
            case "bellwater" -> "Bellwater Steps started";
            case "weirkeeper" -> "Weirkeeper's Ascent started";
            case "ferrykitchen" -> "The Last Ferry Kitchen started";
            case "quarry" -> "Quarry of Last Resort started";
            case "streamer-vs-viewers" -> "Streamer vs Viewers started";
            case "idlefarm" -> "Idle Farm started";
            case "tilechaos" -> "Tile Chaos started";
            case "lavarise" -> "Lava Rise started";
            case "platformparadox" -> "Platform Paradox started";
            case "dynamicmaze" -> "Dynamic Maze started";
            case "minefieldmercy" -> "Minefield Mercy started";
            case "zombieonslaught", "potionroulette" -> "Zombie Onslaught started";
            case "forgerace" -> "Forge Race started";
            case "reactorrush" -> "Reactor Rush started";
            case "portalshuffle" -> "Portal Shuffle started";
            case "hotpotato" -> "Hot Potato started";
            case "timetwister" -> "Time Twister started";
            case "gravityflip" -> "Gravity Flip started";
            case "bouncyarena" -> "Bouncy Arena started";
            case "tntspleef" -> "TNT Spleef started";
            default -> modeId + " started";
        };
    }

    /**
     * Used for boss bar titles, start and countdown titles and the timerless mode list; an id with
     * no entry is shown as it is.
     */
    private String displayModeName(String modeId) {
        return switch (modeId) {
            case "blockboss" -> "Block Boss";
            case "paintwars" -> "Paint Wars";
            case "sandsweep" -> "Sand Sweep";
            case "wheatsprint" -> "Wheat Sprint";
            case "frozenarena" -> "Frozen Arena";
            case "targetgallery" -> "Target Gallery";
            case "blastbox" -> "Blast Box";
            case "towerstand" -> "Tower Stand";
            case "skydash" -> "Sky Dash";
            case "kingofthehill" -> "King of the Hill";
            case "borderrun" -> "Border Run";
            case "sheepwrangler" -> "Sheep Wrangler";
            case "ladderclimb" -> "Ladder Climb";
            case "parkourclimb" -> "Parkour Climb";
            case "dropper" -> "Dropper";
            case "blockswap" -> "Block Swap";
            case "mobspawn" -> "Typed Mob Spawn";
            case "railrush" -> "Rail Rush";
            case "freight" -> "Faultline Freight";
            case "lantern" -> "Wayfarer's Lantern";
            case "shuttershaft" -> "Shuttershaft Pursuit";
            case "warren" -> "The Locksmith's Warren";
            case "bellwater" -> "Bellwater Steps";
            case "weirkeeper" -> "Weirkeeper's Ascent";
            case "ferrykitchen" -> "The Last Ferry Kitchen";
            case "quarry" -> "Quarry of Last Resort";
            case "streamer-vs-viewers" -> "Streamer vs Viewers";
            case "idlefarm" -> "Idle Farm";
            case "tilechaos" -> "Tile Chaos";
            case "lavarise" -> "Lava Rise";
            case "platformparadox" -> "Platform Paradox";
            case "dynamicmaze" -> "Dynamic Maze";
            case "minefieldmercy" -> "Minefield Mercy";
            case "zombieonslaught", "potionroulette" -> "Zombie Onslaught";
            case "forgerace" -> "Forge Race";
            case "reactorrush" -> "Reactor Rush";
            case "portalshuffle" -> "Portal Shuffle";
            case "hotpotato" -> "Hot Potato";
            case "timetwister" -> "Time Twister";
            case "gravityflip" -> "Gravity Flip";
            case "bouncyarena" -> "Bouncy Arena";
            case "tntspleef" -> "TNT Spleef";
            default -> modeId;
        };
    }

    private record StartTips(String streamer, String viewers) {
    }

    /**
     * Stored inside each snapshot and written to the file by Gson field by field. The type is kept
     * as its namespaced key string, and a blank key makes applySnapshot skip the effect.
     */
    private record PotionEffectSnapshot(
            String key,
            int duration,
            int amplifier,
            boolean ambient,
            boolean particles,
            boolean icon
    ) {
        private static PotionEffectSnapshot from(PotionEffect effect) {
            String key = effect.getType().getKey() == null ? "" : effect.getType().getKey().toString();
            return new PotionEffectSnapshot(
                    key,
                    effect.getDuration(),
                    effect.getAmplifier(),
                    effect.isAmbient(),
                    effect.hasParticles(),
                    effect.hasIcon()
            );
        }
    }

    /**
     * actionBarText is null for Tower Stand, so its action bar shows only wave data; a null
     * countdownSeconds turns off the final countdown titles.
     */
    private record TimerView(String bossBarTitle, String actionBarText, double progress, BarColor color, Integer countdownSeconds) {
    }

    /**
     * Everything needed to put a player back as they were before a game. The token ties together
     * the in-memory, queued and on-disk copies; items are held as Base64 strings from
     * encodeItemArray, and capturedAt is the capture time in epoch milliseconds.
     */
    private record PlayerSessionSnapshot(
            String token,
            UUID playerId,
            String playerName,
            String contentsEncoded,
            String armorEncoded,
            String offHandEncoded,
            int heldSlot,
            double health,
            double maxHealthBase,
            int foodLevel,
            float saturation,
            int level,
            float expProgress,
            List<PotionEffectSnapshot> effects,
            String gameModeName,
            float walkSpeed,
            float flySpeed,
            boolean allowFlight,
            boolean flying,
            boolean invulnerable,
            int fireTicks,
            int freezeTicks,
            float fallDistance,
            String worldName,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            long capturedAt
    ) {
    }

    /**
     * Mutable mirror of PlayerSessionSnapshot for Gson, with the player UUID held as a string.
     * Fields missing from the JSON keep Java's defaults, such as 0 for numbers and null for
     * strings and lists, until toSnapshot fills them in.
     */
    private static final class SnapshotDiskRecord {
        String token;
        String playerId;
        String playerName;
        String contentsEncoded;
        String armorEncoded;
        String offHandEncoded;
        int heldSlot;
        double health;
        double maxHealthBase;
        int foodLevel;
        float saturation;
        int level;
        float expProgress;
        List<PotionEffectSnapshot> effects;
        String gameModeName;
        float walkSpeed;
        float flySpeed;
        boolean allowFlight;
        boolean flying;
        boolean invulnerable;
        int fireTicks;
        int freezeTicks;
        float fallDistance;
        String worldName;
        double x;
        double y;
        double z;
        float yaw;
        float pitch;
        long capturedAt;

        /**
         * Copies every field one-to-one; the effects list is shared with the snapshot.
         */
        private static SnapshotDiskRecord from(PlayerSessionSnapshot snapshot) {
            SnapshotDiskRecord record = new SnapshotDiskRecord();
            record.token = snapshot.token();
            record.playerId = snapshot.playerId().toString();
            record.playerName = snapshot.playerName();
            record.contentsEncoded = snapshot.contentsEncoded();
            record.armorEncoded = snapshot.armorEncoded();
            record.offHandEncoded = snapshot.offHandEncoded();
            record.heldSlot = snapshot.heldSlot();
            record.health = snapshot.health();
            record.maxHealthBase = snapshot.maxHealthBase();
            record.foodLevel = snapshot.foodLevel();
            record.saturation = snapshot.saturation();
            record.level = snapshot.level();
            record.expProgress = snapshot.expProgress();
            record.effects = snapshot.effects();
            record.gameModeName = snapshot.gameModeName();
            record.walkSpeed = snapshot.walkSpeed();
            record.flySpeed = snapshot.flySpeed();
            record.allowFlight = snapshot.allowFlight();
            record.flying = snapshot.flying();
            record.invulnerable = snapshot.invulnerable();
            record.fireTicks = snapshot.fireTicks();
            record.freezeTicks = snapshot.freezeTicks();
            record.fallDistance = snapshot.fallDistance();
            record.worldName = snapshot.worldName();
            record.x = snapshot.x();
            record.y = snapshot.y();
            record.z = snapshot.z();
            record.yaw = snapshot.yaw();
            record.pitch = snapshot.pitch();
            record.capturedAt = snapshot.capturedAt();
            return record;
        }

        /**
         * A missing player id makes the record unusable and throws, which loadSnapshotFromDisk
         * turns into null. Other gaps get defaults: a fresh token, "unknown" as the name, empty
         * item strings, a max health of 20 when 0 or less, survival mode and no effects. A missing
         * health reads as 0, which applySnapshot raises to 0.1.
         */
        private PlayerSessionSnapshot toSnapshot() {
            if (playerId == null || playerId.isBlank()) {
                throw new IllegalArgumentException("Snapshot playerId was missing.");
            }
            return new PlayerSessionSnapshot(
                    token == null || token.isBlank() ? UUID.randomUUID().toString() : token,
                    UUID.fromString(playerId),
                    playerName == null || playerName.isBlank() ? "unknown" : playerName,
                    contentsEncoded == null ? "" : contentsEncoded,
                    armorEncoded == null ? "" : armorEncoded,
                    offHandEncoded == null ? "" : offHandEncoded,
                    heldSlot,
                    health,
                    maxHealthBase <= 0.0 ? 20.0 : maxHealthBase,
                    foodLevel,
                    saturation,
                    level,
                    expProgress,
                    effects == null ? List.of() : effects,
                    gameModeName == null ? org.bukkit.GameMode.SURVIVAL.name() : gameModeName,
                    walkSpeed,
                    flySpeed,
                    allowFlight,
                    flying,
                    invulnerable,
                    fireTicks,
                    freezeTicks,
                    fallDistance,
                    worldName == null ? "" : worldName,
                    x,
                    y,
                    z,
                    yaw,
                    pitch,
                    capturedAt
            );
        }
    }
}
