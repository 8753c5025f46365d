/*
 * Builds the plug-in's parts at enable, links them, and takes them down again at disable. Gifts
 * enter the EventQueue from the command or the webhook receiver, and the queue hands each one to
 * processEvent on the main thread. processEvent records the gift in the shared overlay state and
 * passes it to the active game, and every such change ends in refreshOverlayState. That call
 * pushes the game state to the overlay server and keeps each player's guide sidebar on the current
 * mode. guideSidebarMode is the state that decides when sidebars are rebuilt, and
 * pendingAutoStartGame holds back the start-up game until a player joins.
 */
package gg.cyreria.streamgames;

import gg.cyreria.streamgames.commands.CommandHandler;
import gg.cyreria.streamgames.config.ConfigManager;
import gg.cyreria.streamgames.core.EventQueue;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.core.GameManager;
import gg.cyreria.streamgames.core.RateLimiter;
import gg.cyreria.streamgames.core.StormControl;
import gg.cyreria.streamgames.license.LicenseManager;
import gg.cyreria.streamgames.overlay.OverlayGuideCatalog;
import gg.cyreria.streamgames.overlay.OverlayServer;
import gg.cyreria.streamgames.overlay.OverlayState;
import gg.cyreria.streamgames.updater.UpdateChecker;
import gg.cyreria.streamgames.webhook.WebhookReceiver;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * Creates the plug-in's parts on enable and joins them: config and gifts, licence, game manager,
 * gift queue, command, overlay and webhook servers, update checker and the player listener.
 */
public class StreamGamesPlugin extends JavaPlugin implements Listener {

    /**
     * Objective name of the guide sidebar; hideGuideSidebar also checks for it to tell whether a
     * player's board is still the guide.
     */
    private static final String GUIDE_OBJECTIVE = "tti_guide";
    /**
     * Team names are this prefix plus the line index, from 0 to 14.
     */
    private static final String GUIDE_LINE_TEAM_PREFIX = "tti_guide_";

    /**
     * The same singleton the modes write to, so gifts and system messages from both end up in one
     * overlay state.
     */
    private final OverlayState overlayState = OverlayState.getInstance();

    /**
     * All of these are set in onEnable; gameManager, eventQueue and the two servers can still be
     * null when refreshOverlayState or onDisable run, which is why those methods check.
     */
    private ConfigManager configManager;
    private LicenseManager licenseManager;
    private GameManager gameManager;
    private EventQueue eventQueue;
    /**
     * Null when the overlay is switched off or its port could not be bound.
     */
    private OverlayServer overlayServer;
    /**
     * Null unless the integration mode is webhook and its port was bound.
     */
    private WebhookReceiver webhookReceiver;
    private UpdateChecker updateChecker;
    /**
     * Mode whose guide the sidebars show, or empty while the sidebar is hidden. The sidebars are
     * rebuilt only when this changes, so the frequent overlay refreshes stay cheap.
     */
    private String guideSidebarMode = "";
    /** The default game while its auto-start waits for the streamer to join; null otherwise. */
    private String pendingAutoStartGame;

    /**
     * Order follows what each part needs: the licence reads the config, the game manager needs
     * the licence, the queue hands gifts to the game manager, and the command and the webhook
     * feed the queue.
     */
    @Override
    public void onEnable() {
        // Taken before any part is built and passed on to the command handler.
        long startedAtMs = System.currentTimeMillis();
        // Writes the bundled config.yml only when no file exists yet, so ConfigManager always has
        // a file to read.
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        configManager.load();

        // Validates synchronously, so canStartMode is settled before the first game starts.
        licenseManager = new LicenseManager(this);

        gameManager = new GameManager(this, licenseManager);
        // Runs before the queue is created and started, so it finishes before any gift can reach
        // the game manager.
        gameManager.recoverOrphanedSnapshotOnEnable();

        // The rate limiter and storm control both read the same ConfigManager the queue gets, and
        // processEvent is the consumer of every gift.
        eventQueue = new EventQueue(this, configManager, new RateLimiter(configManager),
                new StormControl(configManager), this::processEvent);
        eventQueue.start();

        CommandHandler commandHandler = new CommandHandler(this, configManager, eventQueue, gameManager, startedAtMs);
        // Null when plugin.yml does not declare the command; the plug-in still enables, but
        // without the command.
        PluginCommand command = getCommand("ttinteractive");
        if (command != null) {
            command.setExecutor(commandHandler);
            command.setTabCompleter(commandHandler);
        } else {
            getLogger().severe("Command 'ttinteractive' is missing from plugin.yml.");
        }

        if (configManager.isOverlayEnabled()) {
            overlayServer = new OverlayServer(this, configManager.getOverlayPort());
            try {
                overlayServer.startServer();
            } catch (IOException ex) {
                getLogger().warning("Could not start overlay server on port " + configManager.getOverlayPort() + ": " + ex.getMessage());
                // Cleared so that refreshOverlayState and onDisable skip a server that never
                // started.
                overlayServer = null;
            }
        }

        // In the default "command" mode gifts arrive only through /tti gift.
        if ("webhook".equalsIgnoreCase(configManager.getIntegrationMode())) {
            webhookReceiver = new WebhookReceiver(this, configManager.getWebhookPort(), configManager, eventQueue);
            try {
                webhookReceiver.startServer();
            } catch (IOException ex) {
                getLogger().warning("Could not start webhook receiver on port " + configManager.getWebhookPort() + ": " + ex.getMessage());
                // Cleared for the same reason: onDisable then has no receiver to stop.
                webhookReceiver = null;
            }
        }

        updateChecker = new UpdateChecker(this);
        updateChecker.checkAsync();

        // Registered only once every part exists, so the join and respawn handlers never meet a
        // null game manager or update checker.
        getServer().getPluginManager().registerEvents(this, this);
        // First push of the idle state to the overlay, now that the game manager and the queue
        // exist.
        refreshOverlayState();

        if (configManager.isAutoStartGame()) {
            String gameId = configManager.getDefaultGame();
            // startGame reports failure only by returning false; the reason has to be fetched
            // separately.
            if (!gameManager.startGame(gameId)) {
                // Strips "&"-style colour codes so the log reads plain and the prefix check below
                // sees the message's first words.
                String reason = gameManager.consumeLastStartFailureMessage().replaceAll("&[0-9a-fk-or]", "");
                getLogger().warning("Could not auto-start game '" + gameId + "'. " + reason);
                // No streamer is online yet at a server start: tried again as players join.
                if (reason.startsWith("No online streamer")) {
                    pendingAutoStartGame = gameId;
                }
            }
        }
    }

    /**
     * stopGame gives the streamer back their state; shutdown alone only stops the HUD.
     */
    @Override
    public void onDisable() {
        if (gameManager != null) {
            // The game is stopped before the queue is drained, so the streamer's state is given
            // back first.
            gameManager.stopGame();
            gameManager.shutdown();
        }
        if (eventQueue != null) {
            eventQueue.stopAndDrain();
        }
        if (webhookReceiver != null) {
            webhookReceiver.stopServer();
            webhookReceiver = null;
        }
        if (overlayServer != null) {
            overlayServer.stopServer();
            overlayServer = null;
        }
        // Every online player still showing the guide gets the main scoreboard back.
        for (Player player : Bukkit.getOnlinePlayers()) {
            hideGuideSidebar(player);
        }
        // Matches the state after the loop, where no sidebar shows the guide any more.
        guideSidebarMode = "";
    }

    /**
     * The queue's consumer, on the main thread. The gift is recorded first, so a mode that reads
     * the top gifters while handling it already counts it.
     */
    private void processEvent(GameEvent event) {
        overlayState.recordGift(event, event.getAction());
        // Suppressed gifts still count for the overlay and its top gifters, but they never reach
        // the game.
        if (!event.isGameplaySuppressed()) {
            gameManager.handleEvent(event);
        }
        // Runs once per gift, so the overlay sees the new queue size and game state right after
        // each one.
        refreshOverlayState();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        gameManager.handlePlayerJoin(player);
        if (pendingAutoStartGame != null) {
            // A tick later, after the restore above; only the configured streamer can anchor the game.
            getServer().getScheduler().runTask(this, () -> {
                // Checked again inside the task because an earlier join's task may already have
                // started the game; on failure the field stays set and the next join tries again.
                if (pendingAutoStartGame != null && gameManager.startGame(pendingAutoStartGame)) {
                    pendingAutoStartGame = null;
                }
            });
        }
        updateChecker.notifyPlayer(player);
        // A joining player is given the guide board directly; updateGuideSidebar would skip them
        // because the mode has not changed.
        if (!guideSidebarMode.isEmpty()) {
            showGuideSidebar(player, guideSidebarMode);
        }
    }

    /**
     * Deferred by one tick: during the event the player is still dead, and a teleport would be
     * overridden by the respawn location.
     */
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // The player reference is captured now, and the respawn handling runs on the next tick.
        getServer().getScheduler().runTask(this, () -> gameManager.handlePlayerRespawn(player));
    }

    public GameManager getGameManager() {
        return gameManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Null until onEnable has created it.
     */
    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }

    /**
     * Pushes the active game's state, the queue and the gift guide to the overlay state and its
     * event stream, and keeps the guide sidebar on the current mode. Main thread only.
     */
    public void refreshOverlayState() {
        // Modes and the game manager call this while the plug-in is still being enabled.
        if (gameManager == null) {
            return;
        }
        String game = gameManager.getActiveGameName();
        Map<String, Object> data = gameManager.getActiveGameState();
        // An active game whose state has no status key counts as running; with no active game the
        // status is idle.
        String status = gameManager.hasActiveGame() ? String.valueOf(data.getOrDefault("status", "running")) : "idle";
        overlayState.updateGameState(game, status, data);
        // eventQueue is still null during the calls that come before it is created in onEnable.
        if (eventQueue != null) {
            overlayState.updateQueue(eventQueue.size(), eventQueue.getMaxSize());
        }
        // The guide snapshot is rebuilt on every refresh and carries the current visibility flag.
        overlayState.updateGuide(OverlayGuideCatalog.snapshot(game, isOverlayGuideVisible()));
        if (overlayServer != null) {
            overlayServer.broadcastEvent("state", overlayState.snapshotState());
        }
        // Cheap unless the mode or the visibility has changed since the last call.
        updateGuideSidebar(game);
    }

    public boolean isOverlayGuideVisible() {
        return configManager.isOverlayGuideVisible();
    }

    public void setOverlayGuideVisible(boolean visible) {
        // Written straight into the plug-in's config and saved to disk, then the overlay and the
        // sidebars are refreshed.
        getConfig().set("overlay.guide-visible", visible);
        saveConfig();
        refreshOverlayState();
    }

    /**
     * Returns the new value so the caller can report it.
     */
    public boolean toggleOverlayGuideVisible() {
        boolean visible = !isOverlayGuideVisible();
        setOverlayGuideVisible(visible);
        return visible;
    }

    /**
     * Rereads config.yml and gifts.yml, then the queue limits and the licence. The overlay and
     * webhook servers keep the ports they were started with.
     */
    public void reloadSystems() {
        // The config is read first, because the queue and the licence take their settings from it.
        configManager.reload();
        eventQueue.reloadSettings();
        licenseManager.reload();
        refreshOverlayState();
    }

    private void updateGuideSidebar(String modeId) {
        // A hidden guide maps to the empty string, the same value that marks a hidden sidebar, so
        // switching visibility off hides every sidebar once.
        String wanted = isOverlayGuideVisible() ? modeId : "";
        // When neither the mode nor the visibility has changed, no player's board is touched.
        if (wanted.equals(guideSidebarMode)) {
            return;
        }
        guideSidebarMode = wanted;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (wanted.isEmpty()) {
                hideGuideSidebar(player);
            } else {
                showGuideSidebar(player, wanted);
            }
        }
    }

    /**
     * Each line is a team prefix on an invisible colour-code entry, so repeated lines stay
     * distinct. The sidebar holds at most 15 lines.
     */
    private void showGuideSidebar(Player player, String modeId) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) {
            return;
        }
        // Each player gets a fresh board, so the main scoreboard is never changed by the guide.
        Scoreboard board = manager.getNewScoreboard();
        Objective objective = board.registerNewObjective(GUIDE_OBJECTIVE, Criteria.DUMMY,
                ChatColor.GOLD + OverlayGuideCatalog.modeName(modeId));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        // Hides the score numbers at the right edge of the sidebar.
        objective.numberFormat(NumberFormat.noStyle());
        List<String> lines = OverlayGuideCatalog.sidebarLines(modeId);
        // The sidebar shows at most 15 entries, and 15 also stays within the number of ChatColor
        // values used as entry names.
        int count = Math.min(15, lines.size());
        for (int i = 0; i < count; i++) {
            // Each entry is a distinct colour code, which renders as nothing, so only the team
            // prefix is visible.
            String entry = ChatColor.values()[i].toString();
            Team team = board.registerNewTeam(GUIDE_LINE_TEAM_PREFIX + i);
            team.addEntry(entry);
            team.setPrefix(lines.get(i));
            // Scores count down from count to 1 so the first line sorts to the top; three lines
            // get 3, 2 and 1.
            objective.getScore(entry).setScore(count - i);
        }
        player.setScoreboard(board);
    }

    /**
     * Only a player still showing the guide is put back on the main scoreboard; a board a mode
     * has set since is left alone.
     */
    private void hideGuideSidebar(Player player) {
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager != null && player.getScoreboard().getObjective(GUIDE_OBJECTIVE) != null) {
            player.setScoreboard(manager.getMainScoreboard());
        }
    }
}
