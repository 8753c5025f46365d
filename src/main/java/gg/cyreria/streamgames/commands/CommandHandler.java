/*
 * Turns the plugin's single command into actions on the game manager, event queue, config and
 * license manager, and offers tab completions for the same words. onCommand picks a handler from
 * the first argument. Each handler checks permissions and arguments, then calls the shared
 * services and reports back with & colour codes through send. Gift commands build GameEvents and
 * put them on the EventQueue. The auto-test feature keeps its state in fields shared between its
 * start, stop and status commands and a chain of scheduled tasks, each of which queues one random
 * gift and then schedules the next.
 */
package gg.cyreria.streamgames.commands;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.config.ConfigManager;
import gg.cyreria.streamgames.config.GiftMapping;
import gg.cyreria.streamgames.core.EventQueue;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.core.GameManager;
import gg.cyreria.streamgames.games.BlockBossMode;
import gg.cyreria.streamgames.license.LicenseManager;
import gg.cyreria.streamgames.updater.UpdateChecker;
import gg.cyreria.streamgames.updater.UpdateCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * One instance serves as both executor and tab completer. The auto-test fields below are the only
 * state it changes after construction.
 */
public class CommandHandler implements CommandExecutor, TabCompleter {

    private final StreamGamesPlugin plugin;
    private final ConfigManager configManager;
    private final EventQueue eventQueue;
    private final GameManager gameManager;
    /**
     * Epoch milliseconds supplied by the caller. The status command subtracts it from the current
     * time to report uptime.
     */
    private final long startedAtMs;

    /**
     * Shared by the auto-test delay roll and the tier pick, so both draw from one sequence.
     */
    private final Random random = new Random();
    /**
     * Handle of the pending auto-test task. The task sets it to null once it starts running, so a
     * stop never cancels a task that has already finished.
     */
    private BukkitTask autoTestTask;
    /**
     * A non-blank value means an auto-test run is active; isAutoTestRunning reads nothing else.
     * Stopping resets it to blank.
     */
    private String autoTestUser = "";
    /**
     * These defaults are overwritten on every auto-test start, whose own defaults are 5 and 15
     * seconds.
     */
    private int autoTestMinDelaySeconds = 10;
    private int autoTestMaxDelaySeconds = 15;
    private boolean autoTestBypass;
    /**
     * Counts the events queued since the current run started. Status reports it, and it resets on
     * start and on stop.
     */
    private int autoTestQueuedCount;
    /**
     * Start time of the current run in epoch milliseconds. Stopping sets it to 0.
     */
    private long autoTestStartedAtMs;

    public CommandHandler(StreamGamesPlugin plugin,
                          ConfigManager configManager,
                          EventQueue eventQueue,
                          GameManager gameManager,
                          long startedAtMs) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.eventQueue = eventQueue;
        this.gameManager = gameManager;
        this.startedAtMs = startedAtMs;
    }

    /**
     * Every branch returns true, so the server never falls back to the usage text in the command's
     * registration, even for unknown input.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare command with no arguments shows the help list rather than an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // The subcommand is matched case-insensitively using the root locale. Later arguments are
        // passed on with their case unchanged.
        String sub = args[0].toLowerCase(Locale.ROOT);
        return switch (sub) {
            case "setup" -> handleSetup(sender);
            case "start" -> handleStart(sender, args);
            case "stop" -> handleStop(sender);
            case "overlay" -> handleOverlay(sender, args);
            case "timer" -> handleTimer(sender, args);
            case "list" -> handleList(sender);
            case "license" -> handleLicense(sender, args);
            case "test" -> handleTest(sender, args);
            case "autotest" -> handleAutoTest(sender, args);
            case "reload" -> handleReload(sender);
            case "gift" -> handleGift(sender, args, false);
            case "chat" -> handleChat(sender, args);
            case "status" -> handleStatus(sender);
            case "update" -> handleUpdate(sender);
            case "version" -> handleVersion(sender);
            // Echoes the alias the sender typed, so the help hint matches whichever command name
            // was used.
            default -> {
                send(sender, "&cUnknown subcommand. Use /" + label + " for help.");
                yield true;
            }
        };
    }

    /**
     * Builds the arena under the player and stores both a spawn point and the arena anchor in
     * config.yml, then moves the player to the spawn.
     */
    private boolean handleSetup(CommandSender sender) {
        if (!hasAdminPermission(sender)) {
            return true;
        }

        // The pattern binding gives a typed player for the location and teleport below. Console
        // and other senders are refused here, even though the admin check lets them through.
        if (!(sender instanceof Player player)) {
            send(sender, "&cSetup must be run by a player in-game.");
            return true;
        }

        Location loc = player.getLocation();
        World world = loc.getWorld();
        if (world == null) {
            send(sender, "&cCould not resolve world at your location.");
            return true;
        }

        int centerX = loc.getBlockX();
        int centerZ = loc.getBlockZ();
        // The floor is the block under the player's feet, but never lower than one above the
        // world's minimum height. Standing at y 64 gives 63. Standing at -64 in a world whose
        // minimum is -64 gives max(-63, -65) = -63.
        int floorY = Math.max(world.getMinHeight() + 1, loc.getBlockY() - 1);

        // The arena is built before anything is saved. If saving or teleporting fails afterwards,
        // the blocks are already placed.
        BlockBossMode.buildArena(world, centerX, floorY, centerZ);

        // The spawn is the centre of the block 6 south of the centre, one above the floor, with
        // yaw 180 so the player faces north toward the centre. A centre of (100, 63, 200) gives
        // (100.5, 64, 206.5).
        Location spawn = new Location(world, centerX + 0.5, floorY + 1, centerZ + 6.5, 180.0f, 0.0f);

        // Persist spawn + arena anchor for all games
        plugin.getConfig().set("setup.spawn.world", world.getName());
        plugin.getConfig().set("setup.spawn.x", spawn.getX());
        plugin.getConfig().set("setup.spawn.y", spawn.getY());
        plugin.getConfig().set("setup.spawn.z", spawn.getZ());
        plugin.getConfig().set("setup.spawn.yaw", spawn.getYaw());
        plugin.getConfig().set("setup.spawn.pitch", spawn.getPitch());
        plugin.getConfig().set("setup.arena.world", world.getName());
        plugin.getConfig().set("setup.arena.center.x", centerX);
        plugin.getConfig().set("setup.arena.center.z", centerZ);
        plugin.getConfig().set("setup.arena.floor-y", floorY);
        // saveConfig writes every set value to disk in one go. Without it, the new spawn and
        // anchor would live only in memory until something else saved.
        plugin.saveConfig();

        player.teleport(spawn);

        send(sender, "&aSetup complete. Block Boss arena generated.");
        send(sender, "&7Spawn saved and arena anchor stored for all game modes.");
        return true;
    }

    /**
     * Starts a game by id. The start is refused while another game runs. A failure is explained
     * using the most specific reason available.
     */
    private boolean handleStart(CommandSender sender, String[] args) {
        if (!hasAdminPermission(sender)) {
            return true;
        }

        if (args.length < 2) {
            send(sender, "&cUsage: /ttinteractive start <game>");
            return true;
        }

        String gameId = args[1].toLowerCase(Locale.ROOT);
        // Only one game may run at a time, so this check comes before any start attempt.
        if (gameManager.hasActiveGame()) {
            send(sender, "&cA game is already running: &f" + gameManager.getActiveGameName());
            return true;
        }

        // Console starts pass a null streamer id. A player's own UUID is offered as the streamer.
        UUID requestedStreamerId = sender instanceof Player player ? player.getUniqueId() : null;
        boolean started = gameManager.startGame(gameId, requestedStreamerId);
        if (!started) {
            // An explicit failure message from the game manager wins over both the DLC check and
            // the generic unknown-game reply.
            String startFailure = gameManager.consumeLastStartFailureMessage();
            if (!startFailure.isBlank()) {
                send(sender, startFailure);
                return true;
            }

            // A mode counts as locked only when it is a DLC mode and the license manager also
            // refuses to start it. Any other failure is reported as an unknown game.
            boolean dlcLocked = gameManager.getLicenseManager().isDlcMode(gameId)
                    && !gameManager.getLicenseManager().canStartMode(gameId);
            if (dlcLocked) {
                String packName = gameManager.getLicenseManager().getPackForMode(gameId);
                if (packName != null) {
                    send(sender, "&e\ud83d\udd12 " + gameId + " is part of the " + packName + " pack. Unlock it at &fttshop.example/minecraft");
                } else {
                    send(sender, "&e\ud83d\udd12 " + gameId + " requires a DLC pack. Unlock it at &fttshop.example/minecraft");
                }
                return true;
            }

            send(sender, "&cUnknown game: &f" + gameId);
            return true;
        }

        // The overlay is refreshed only after a successful start, so it reflects the new active
        // game.
        plugin.refreshOverlayState();
        send(sender, "&aStarted game: &f" + gameId);
        return true;
    }

    /**
     * Reports failure when stopGame returns false, which the message treats as no game running.
     * The overlay is refreshed only after a real stop.
     */
    private boolean handleStop(CommandSender sender) {
        if (!hasAdminPermission(sender)) {
            return true;
        }

        if (!gameManager.stopGame()) {
            send(sender, "&cNo active game to stop.");
            return true;
        }

        plugin.refreshOverlayState();
        send(sender, "&aStopped active game.");
        return true;
    }

    /**
     * Controls the in-game gift guide sidebar. The browser overlay URL is printed after every
     * change, because that source stays on regardless of this switch.
     */
    private boolean handleOverlay(CommandSender sender, String[] args) {
        if (!hasAdminPermission(sender)) {
            return true;
        }
        if (args.length < 2) {
            sendOverlayStatus(sender);
            send(sender, "&7Use &f/tti overlay toggle&7, &f/tti overlay on&7, or &f/tti overlay off&7.");
            return true;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        boolean visible;
        // visible is set in every branch that falls through. The status and default branches
        // return early, which keeps the variable definitely assigned below.
        switch (action) {
            case "toggle" -> {
                visible = plugin.toggleOverlayGuideVisible();
                send(sender, visible ? "&aOverlay guide enabled." : "&eOverlay guide disabled.");
            }
            case "on", "enable" -> {
                plugin.setOverlayGuideVisible(true);
                visible = true;
                send(sender, "&aOverlay guide enabled.");
            }
            case "off", "disable" -> {
                plugin.setOverlayGuideVisible(false);
                visible = false;
                send(sender, "&eOverlay guide disabled.");
            }
            case "status" -> {
                sendOverlayStatus(sender);
                return true;
            }
            default -> {
                send(sender, "&cUsage: /ttinteractive overlay <toggle|on|off|status>");
                return true;
            }
        }

        // The sidebar line appears only when the guide ends up visible. The URL line and the
        // config warning follow in both cases.
        if (visible) {
            send(sender, "&7In-game gift guide sidebar enabled.");
        }
        send(sender, "&7Browser source stays live at &fhttp://localhost:" + configManager.getOverlayPort() + "/overlay");
        if (!configManager.isOverlayEnabled()) {
            send(sender, "&cOverlay HTTP server is disabled in config (overlay.enabled: false).");
        }
        return true;
    }

    /**
     * Each change writes the round-timer setting, refreshes the overlay and the HUD at once, then
     * reports how the setting affects any running game.
     */
    private boolean handleTimer(CommandSender sender, String[] args) {
        if (!hasAdminPermission(sender)) {
            return true;
        }
        if (args.length < 2) {
            sendTimerStatus(sender);
            send(sender, "&7Use &f/tti timer on&7, &f/tti timer off&7, &f/tti timer toggle&7, or &f/tti timer status&7.");
            return true;
        }

        // toggle reads the current setting and stores its negation. For example, starting from
        // enabled it writes false and prints the disabled message.
        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            case "on", "enable" -> {
                configManager.setRoundTimerEnabled(true);
                plugin.refreshOverlayState();
                gameManager.refreshHudNow();
                send(sender, "&aRound timer enabled. Supported modes use their normal countdown.");
                sendActiveTimerImpact(sender);
                return true;
            }
            case "off", "disable" -> {
                configManager.setRoundTimerEnabled(false);
                plugin.refreshOverlayState();
                gameManager.refreshHudNow();
                send(sender, "&eRound timer disabled for supported timerless modes.");
                sendActiveTimerImpact(sender);
                return true;
            }
            case "toggle" -> {
                boolean enabled = !configManager.isRoundTimerEnabled();
                configManager.setRoundTimerEnabled(enabled);
                plugin.refreshOverlayState();
                gameManager.refreshHudNow();
                send(sender, enabled
                        ? "&aRound timer enabled. Supported modes use their normal countdown."
                        : "&eRound timer disabled for supported timerless modes.");
                sendActiveTimerImpact(sender);
                return true;
            }
            case "status" -> {
                sendTimerStatus(sender);
                return true;
            }
            default -> {
                send(sender, "&cUsage: /ttinteractive timer <on|off|toggle|status>");
                return true;
            }
        }
    }

    /**
     * Lists the games from the game manager, sorted by id. Locked games show a lock and their
     * pack; unlocked games show a tick and their pack name if they have one.
     */
    private boolean handleList(CommandSender sender) {
        if (!hasPlayPermission(sender)) {
            return true;
        }

        send(sender, "&eAvailable games:");
        List<Map<String, Object>> games = new ArrayList<>(gameManager.listGames());
        // The manager's list is copied before sorting so the returned collection is never
        // reordered. The ids are compared case-insensitively, and a missing id sorts as an empty
        // string.
        games.sort((left, right) -> String.valueOf(left.getOrDefault("id", ""))
                .compareToIgnoreCase(String.valueOf(right.getOrDefault("id", ""))));

        for (Map<String, Object> game : games) {
            String id = String.valueOf(game.getOrDefault("id", "unknown"));
            // Only a Boolean TRUE marks a game locked. A missing or non-Boolean value counts as
            // unlocked.
            boolean locked = Boolean.TRUE.equals(game.get("locked"));
            String pack = game.get("pack") != null ? String.valueOf(game.get("pack")) : null;

            if (locked) {
                // Part of a pack
                String packLabel = pack != null ? pack : "DLC";
                send(sender, "&c\ud83d\udd12 &f" + id + " &7(Part of " + packLabel + ", $9.99 at ttshop.example/minecraft)");
            } else if (pack != null) {
                send(sender, "&a\u2705 &f" + id + " &7(" + pack + ")");
            } else {
                send(sender, "&a\u2705 &f" + id);
            }
        }

        send(sender, "&7Scroll up to see all games.");
        return true;
    }

    /**
     * Handles the add/set, remove, clear, list and status actions. Any other action, or none,
     * falls through to the short summary at the end. Changing or listing keys needs admin
     * permission; viewing status needs only play permission.
     */
    private boolean handleLicense(CommandSender sender, String[] args) {
        if (args.length >= 2) {
            String action = args[1].toLowerCase(Locale.ROOT);

            if ("set".equals(action) || "add".equals(action)) {
                if (!hasAdminPermission(sender)) {
                    return true;
                }

                if (args.length < 3) {
                    send(sender, "&cUsage: /ttinteractive license add <key>");
                    return true;
                }

                // All words after the action are rejoined with spaces. Validation then rejects
                // whitespace, so a key typed as several words fails with the spaces message.
                String key = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
                String validationError = validateLicenseKey(key);
                if (validationError != null) {
                    send(sender, validationError);
                    return true;
                }

                // The notifier reports completion later if verification runs on after this call.
                // The branch below only reflects whether verification was still running when the
                // call returned.
                gameManager.getLicenseManager().addLicenseKey(key, createLicenseStatusNotifier(sender));
                send(sender, "&aLicense key added.");
                if (gameManager.getLicenseManager().isVerificationInProgress()) {
                    send(sender, "&7Verifying license key...");
                    sendLicenseStatusSummary(sender);
                } else {
                    send(sender, "&aLicense verification complete.");
                    sendLicenseStatusSummary(sender);
                }
                return true;
            }

            if ("remove".equals(action)) {
                if (!hasAdminPermission(sender)) {
                    return true;
                }

                if (args.length < 3) {
                    send(sender, "&cUsage: /ttinteractive license remove <key>");
                    return true;
                }

                String key = String.join(" ", Arrays.copyOfRange(args, 2, args.length)).trim();
                // Removal also takes a notifier. The status summary is shown in both branches, so
                // the in-progress check only adds the re-checking line.
                boolean removed = gameManager.getLicenseManager().removeLicenseKey(key, createLicenseStatusNotifier(sender));
                if (removed) {
                    send(sender, "&aLicense key removed.");
                    if (gameManager.getLicenseManager().isVerificationInProgress()) {
                        send(sender, "&7Re-checking DLC access...");
                        sendLicenseStatusSummary(sender);
                    } else {
                        sendLicenseStatusSummary(sender);
                    }
                } else {
                    send(sender, "&cNo matching license key found.");
                }
                return true;
            }

            if ("clear".equals(action)) {
                if (!hasAdminPermission(sender)) {
                    return true;
                }
                // Clear accepts no further words; anything after it gets the usage message instead
                // of being ignored.
                if (args.length > 2) {
                    send(sender, "&cUsage: /ttinteractive license clear");
                    return true;
                }

                gameManager.getLicenseManager().setLicenseKey("");
                send(sender, "&aAll license keys cleared. DLC modes locked.");
                return true;
            }

            if ("list".equals(action)) {
                if (!hasAdminPermission(sender)) {
                    return true;
                }
                // Keys are only ever shown masked, through maskLicenseKey.
                List<String> keys = gameManager.getLicenseManager().getLicenseKeys();
                if (keys.isEmpty()) {
                    send(sender, "&7No license keys registered.");
                    return true;
                }
                send(sender, "&6Registered license keys:");
                for (String k : keys) {
                    send(sender, "&7- &f" + maskLicenseKey(k));
                }
                return true;
            }

            if ("status".equals(action)) {
                if (!hasPlayPermission(sender)) {
                    return true;
                }
                sendLicenseStatusSummary(sender);
                sendPackStatusList(sender);
                return true;
            }
        }

        // Reached with no action or an unrecognised one. The hint lines for adding and getting a
        // key appear only when no keys are registered.
        if (!hasPlayPermission(sender)) {
            return true;
        }

        sendLicenseStatusSummary(sender);
        List<String> keys = gameManager.getLicenseManager().getLicenseKeys();
        if (keys.isEmpty()) {
            send(sender, "&7Add key: &f/tti license add <key>");
            send(sender, "&7Get key: &bttshop.example/minecraft");
        }
        return true;
    }

    /**
     * The status order is verifying, then fully unlocked, then partly unlocked (at least one
     * product), then locked. A verification in progress hides the other three.
     */
    private void sendLicenseStatusSummary(CommandSender sender) {
        boolean verificationInProgress = gameManager.getLicenseManager().isVerificationInProgress();
        var products = gameManager.getLicenseManager().getUnlockedProducts();
        boolean allUnlocked = gameManager.getLicenseManager().isDlcUnlocked();

        send(sender, "&6TT Interactive DLC License");
        if (verificationInProgress) {
            send(sender, "&7DLC status: &bVerifying...");
        } else if (allUnlocked) {
            send(sender, "&7DLC status: &aFully Unlocked &7(all modes)");
        } else if (!products.isEmpty()) {
            send(sender, "&7DLC status: &ePartially Unlocked");
        } else {
            send(sender, "&7DLC status: &cLocked");
        }
    }

    /**
     * Pack details are skipped while verification runs, because the unlocked product set may still
     * change.
     */
    private void sendPackStatusList(CommandSender sender) {
        if (gameManager.getLicenseManager().isVerificationInProgress()) {
            send(sender, "&7Pack unlock details will update after verification completes.");
            return;
        }

        var products = gameManager.getLicenseManager().getUnlockedProducts();
        Map<String, String> displayNames = LicenseManager.getPackDisplayNames();
        java.util.List<String> individualPacks = java.util.List.of(
                "pack_vertical_velocity",
                "pack_last_stand",
                "pack_brain_burn",
                "pack_chaos_core",
                "pack_mini_mayhem",
                "pack_chat_chaos"
        );
        // Either of these two products unlocks every pack in the list above. Otherwise each pack
        // needs its own product id.
        boolean hasAllAccess = products.contains("all_access_season_1") || products.contains("expansion_pack_1");

        for (String packId : individualPacks) {
            String name = displayNames.getOrDefault(packId, packId);
            boolean unlocked = hasAllAccess || products.contains(packId);

            if (unlocked) {
                send(sender, "&a\u2705 &f" + name);
            } else {
                send(sender, "&c\ud83d\udd12 &f" + name + " &7($9.99 at ttshop.example/minecraft)");
            }
        }
    }

    /**
     * Only test gift is accepted. It passes coins and user to the shared gift path with the test
     * flag set.
     */
    private boolean handleTest(CommandSender sender, String[] args) {
        if (!hasAdminPermission(sender)) {
            return true;
        }

        // The shortest form is test gift <coins> <user>, four arguments. The bypass flag is
        // searched for from index 4 onward.
        if (args.length >= 2 && "gift".equalsIgnoreCase(args[1])) {
            if (args.length < 4) {
                send(sender, "&cUsage: /ttinteractive test gift <coins> <user> [--bypass]");
                return true;
            }
            boolean requestBypass = hasBypassFlag(args, 4);
            return handleGiftInternal(sender, args[2], args[3], true, requestBypass);
        }

        send(sender, "&cUsage: /ttinteractive test gift <coins> <user> [--bypass]");
        return true;
    }

    /**
     * Manages the repeating random gift test. Start stores the run settings in fields and
     * schedules the first task; stop and status read and clear those same fields.
     */
    private boolean handleAutoTest(CommandSender sender, String[] args) {
        if (!hasAdminPermission(sender)) {
            return true;
        }

        if (args.length < 2) {
            sendAutoTestUsage(sender);
            return true;
        }

        String action = args[1].toLowerCase(Locale.ROOT);

        if ("start".equals(action)) {
            if (args.length < 3) {
                sendAutoTestUsage(sender);
                return true;
            }

            String userArg = args[2].trim();
            if (userArg.isBlank()) {
                send(sender, "&cUser cannot be empty.");
                return true;
            }

            // These are the defaults when no delay numbers are given. One number sets only the
            // minimum, so 20 alone gives min 20 and max 15, which the range check below rejects.
            int minDelaySeconds = 5;
            int maxDelaySeconds = 15;
            List<Integer> parsedDelayArgs = new ArrayList<>();
            boolean requestBypass = false;

            // Every argument after the user is either --bypass, in any case, or an integer delay.
            // Anything else aborts the start.
            for (int i = 3; i < args.length; i++) {
                if ("--bypass".equalsIgnoreCase(args[i])) {
                    requestBypass = true;
                    continue;
                }

                try {
                    parsedDelayArgs.add(Integer.parseInt(args[i]));
                } catch (NumberFormatException ex) {
                    send(sender, "&cInvalid autotest argument: &f" + args[i]);
                    sendAutoTestUsage(sender);
                    return true;
                }
            }

            // More than two numbers is a usage error rather than being ignored.
            if (parsedDelayArgs.size() > 2) {
                sendAutoTestUsage(sender);
                return true;
            }
            if (!parsedDelayArgs.isEmpty()) {
                minDelaySeconds = parsedDelayArgs.getFirst();
            }
            if (parsedDelayArgs.size() == 2) {
                maxDelaySeconds = parsedDelayArgs.get(1);
            }

            // A minimum of at least 1 second keeps the tick delay positive. Equal bounds are
            // allowed and give a fixed interval.
            if (minDelaySeconds < 1) {
                send(sender, "&cminSeconds must be at least 1.");
                return true;
            }
            if (maxDelaySeconds < minDelaySeconds) {
                send(sender, "&cmaxSeconds must be greater than or equal to minSeconds.");
                return true;
            }

            // Asking for bypass without the override permission refuses the whole start; it does
            // not quietly run without bypass.
            boolean bypass = requestBypass && sender.hasPermission("ttinteractive.override");
            if (requestBypass && !bypass) {
                sendNoPermissionMessage(sender);
                return true;
            }

            // Checked up front so a run is not started that would stop itself on its first tick.
            if (configManager.getGiftMappings().isEmpty()) {
                send(sender, "&cNo gift mappings are loaded. Check gifts.yml then run /tti reload.");
                return true;
            }

            // Any earlier run is cancelled before the fields are overwritten. Without this, its
            // task chain would keep running alongside the new one.
            stopAutoTestInternal();

            autoTestUser = userArg;
            autoTestMinDelaySeconds = minDelaySeconds;
            autoTestMaxDelaySeconds = maxDelaySeconds;
            autoTestBypass = bypass;
            autoTestQueuedCount = 0;
            autoTestStartedAtMs = System.currentTimeMillis();

            // The user field is set first, so the running check inside scheduling passes.
            scheduleNextAutoTestGift();
            send(sender, "&aAuto gift test started for &f" + autoTestUser + "&a.");
            send(sender, "&7Interval: &f" + autoTestMinDelaySeconds + "-" + autoTestMaxDelaySeconds + "s");
            send(sender, "&7Gift tiers: &f" + String.join(", ", mappingKeysAsStrings()));
            send(sender, "&7Stop with: &f/ttinteractive autotest stop");
            return true;
        }

        if ("stop".equals(action)) {
            if (!isAutoTestRunning()) {
                send(sender, "&cAuto gift test is not running.");
                return true;
            }
            stopAutoTestInternal();
            send(sender, "&aAuto gift test stopped.");
            return true;
        }

        if ("status".equals(action)) {
            if (!isAutoTestRunning()) {
                send(sender, "&7Auto gift test: &cstopped");
                return true;
            }

            // Floored at zero in case the clock moves backwards. Whole seconds are truncated, so
            // 1999 ms shows 1s.
            long uptimeSeconds = Math.max(0L, (System.currentTimeMillis() - autoTestStartedAtMs) / 1000L);
            send(sender, "&7Auto gift test: &aactive");
            send(sender, "&7User: &f" + autoTestUser);
            send(sender, "&7Interval: &f" + autoTestMinDelaySeconds + "-" + autoTestMaxDelaySeconds + "s");
            send(sender, "&7Queued events: &f" + autoTestQueuedCount);
            send(sender, "&7Bypass: &f" + (autoTestBypass ? "on" : "off"));
            send(sender, "&7Uptime: &f" + uptimeSeconds + "s");
            return true;
        }

        sendAutoTestUsage(sender);
        return true;
    }

    /**
     * Delegates every reload step to the plugin; the reply names the two files it expects to be
     * reloaded.
     */
    private boolean handleReload(CommandSender sender) {
        if (!hasAdminPermission(sender)) {
            return true;
        }

        plugin.reloadSystems();
        send(sender, "&aReloaded config.yml and gifts.yml.");
        return true;
    }

    /**
     * /ttinteractive chat <user> <text...>
     *
     * Simulates a chat message for games that use chat input.
     */
    private boolean handleChat(CommandSender sender, String[] args) {
        // The user is cleaned and cut to 32 characters and the text to 64. The limits apply after
        // cleaning, so stripped colour codes do not count toward them.
        if (!hasAdminPermission(sender)) {
            return true;
        }

        if (args.length < 3) {
            send(sender, "&cUsage: /ttinteractive chat <user> <text...>");
            return true;
        }

        String user = sanitizeChatInput(args[1]).trim();
        if (user.length() > 32) {
            user = user.substring(0, 32);
        }

        String text = sanitizeChatInput(String.join(" ", Arrays.copyOfRange(args, 2, args.length)));
        if (text.length() > 64) {
            text = text.substring(0, 64);
        }

        // A null status means the game did not use the input. The reply is sent as-is, without the
        // & colour translation that send applies.
        String status = gameManager.handleChatInput(user, text);
        sender.sendMessage(status == null ? "Chat input ignored." : status);
        return true;
    }

    /**
     * Removes § or & colour and format codes, all control characters, and collapses Unicode
     * whitespace runs into single spaces, then trims. For example, "&aHi\t\tthere" becomes "Hi
     * there".
     */
    private String sanitizeChatInput(String value) {
        return value
                .replaceAll("(?i)[§&][0-9a-fk-orx]", "")
                .replaceAll("\\p{Cc}", "")
                .replaceAll("(?U)\\s+", " ")
                .trim();
    }

    /**
     * The dispatcher always passes test=false here. Test gifts reach handleGiftInternal through
     * handleTest instead. The bypass flag is searched for after <coins> <user>, from index 3.
     */
    private boolean handleGift(CommandSender sender, String[] args, boolean test) {
        if (!hasAdminPermission(sender)) {
            return true;
        }

        if (args.length < 3) {
            send(sender, "&cUsage: /ttinteractive gift <coins> <user> [--bypass]");
            return true;
        }

        boolean requestBypass = hasBypassFlag(args, 3);
        return handleGiftInternal(sender, args[1], args[2], test, requestBypass);
    }

    /**
     * Shared by gift and test gift. It parses and checks the coin value, finds the gift mapping
     * for that exact amount, checks bypass permission, then queues one event.
     */
    private boolean handleGiftInternal(CommandSender sender, String coinsArg, String userArg, boolean test,
                                       boolean requestBypass) {
        int coins;
        try {
            coins = Integer.parseInt(coinsArg);
        } catch (NumberFormatException ex) {
            send(sender, "&cInvalid coin value: &f" + coinsArg);
            return true;
        }

        // Zero and negative values are rejected before lookup. A value that is not a number, or
        // one too large for an int, fails at parsing instead.
        if (coins <= 0) {
            send(sender, "&cCoins must be greater than zero.");
            return true;
        }

        // The lookup is by exact coin amount. A value with no mapping is refused, not rounded to a
        // nearby tier.
        Optional<GiftMapping> mappingOpt = configManager.getGiftMapping(coins);
        if (mappingOpt.isEmpty()) {
            send(sender, "&cNo gift mapping found for &f" + coins + "&c coins.");
            return true;
        }

        GiftMapping mapping = mappingOpt.get();

        // As with auto-test, asking for bypass without the override permission refuses the gift
        // rather than queueing it without bypass.
        boolean bypass = requestBypass && sender.hasPermission("ttinteractive.override");
        if (requestBypass && !bypass) {
            sendNoPermissionMessage(sender);
            return true;
        }

        // The event takes its action from the mapping and is stamped with the current time. The
        // test and bypass flags are carried in the event so queue consumers can tell these gifts
        // apart.
        GameEvent event = new GameEvent(
                userArg,
                coins,
                mapping.getAction(),
                System.currentTimeMillis(),
                "",
                mapping,
                test,
                bypass
        );

        // The gift is only queued. Running it is up to the queue's consumer, so the reply below
        // confirms queueing, not the effect.
        eventQueue.enqueue(event);

        if (test) {
            send(sender, "&aQueued test gift for &f" + userArg + "&a (" + coins + " coins).");
        } else {
            send(sender, "&aQueued gift for &f" + userArg + "&a (" + coins + " coins).");
        }
        return true;
    }

    /**
     * Shows the active game, queue fill against its maximum, dropped events, integration mode,
     * overlay state and uptime since the startedAtMs passed in.
     */
    private boolean handleStatus(CommandSender sender) {
        if (!hasPlayPermission(sender)) {
            return true;
        }

        long uptimeSec = Math.max(0L, (System.currentTimeMillis() - startedAtMs) / 1000L);
        send(sender, "&6TT Interactive Stream Games Status");
        send(sender, "&7Active game: &f" + gameManager.getActiveGameName());
        send(sender, "&7Queue: &f" + eventQueue.size() + "&7/&f" + eventQueue.getMaxSize());
        send(sender, "&7Dropped events: &f" + eventQueue.getDroppedCount());
        send(sender, "&7Integration mode: &f" + configManager.getIntegrationMode());
        send(sender, "&7Overlay: &f" + (configManager.isOverlayEnabled() ? "enabled" : "disabled")
                + "&7 on port &f" + configManager.getOverlayPort());
        send(sender, "&7Uptime: &f" + uptimeSec + "s");
        return true;
    }

    /**
     * A null update checker is treated as not ready yet. Otherwise a fresh UpdateCommand is built
     * for each call and does the work.
     */
    private boolean handleUpdate(CommandSender sender) {
        if (!hasAdminPermission(sender)) {
            return true;
        }

        UpdateChecker checker = plugin.getUpdateChecker();
        if (checker == null) {
            send(sender, "&cUpdate system is not ready yet.");
            return true;
        }

        new UpdateCommand(plugin, checker).execute(sender);
        return true;
    }

    /**
     * Prints the version from the plugin description, then update details only once the checker
     * exists and has finished a check.
     */
    private boolean handleVersion(CommandSender sender) {
        if (!hasPlayPermission(sender)) {
            return true;
        }

        String currentVersion = plugin.getDescription().getVersion();
        send(sender, "&6TT Interactive version");
        send(sender, "&7Current: &fv" + currentVersion);

        UpdateChecker checker = plugin.getUpdateChecker();
        // A null checker and a check not yet done both show as still checking.
        if (checker == null || !checker.hasChecked()) {
            send(sender, "&7Update status: &fChecking...");
            return true;
        }

        if (!checker.isUpdateAvailable()) {
            send(sender, "&7Update available: &aNo");
            return true;
        }

        send(sender, "&7Update available: &aYes &7(v" + checker.getLatestVersion() + ")");
        if (!checker.getChangelog().isBlank()) {
            send(sender, "&7Changelog: &f" + checker.getChangelog());
        }
        return true;
    }

    /**
     * This list covers every subcommand the dispatcher accepts, including the license actions. The
     * set alias for add is not listed.
     */
    private void sendHelp(CommandSender sender) {
        send(sender, "&6TT Interactive Stream Games");
        send(sender, "&e/ttinteractive setup");
        send(sender, "&e/ttinteractive start <game>");
        send(sender, "&e/ttinteractive stop");
        send(sender, "&e/ttinteractive overlay <toggle|on|off|status>");
        send(sender, "&e/ttinteractive timer <on|off|toggle|status>");
        send(sender, "&e/ttinteractive list");
        send(sender, "&e/ttinteractive license");
        send(sender, "&e/ttinteractive license add <key>");
        send(sender, "&e/ttinteractive license remove <key>");
        send(sender, "&e/ttinteractive license list");
        send(sender, "&e/ttinteractive license status");
        send(sender, "&e/ttinteractive license clear");
        send(sender, "&e/ttinteractive test gift <coins> <user> [--bypass]");
        send(sender, "&e/ttinteractive autotest start <user> [minSeconds] [maxSeconds] [--bypass]");
        send(sender, "&e/ttinteractive autotest stop");
        send(sender, "&e/ttinteractive autotest status");
        send(sender, "&e/ttinteractive reload");
        send(sender, "&e/ttinteractive gift <coins> <user> [--bypass]");
        send(sender, "&e/ttinteractive chat <user> <text...>");
        send(sender, "&e/ttinteractive status");
        send(sender, "&e/ttinteractive version");
        send(sender, "&e/ttinteractive update");
    }

    /**
     * Console and any other non-player sender always pass. Players need ttinteractive.admin. A
     * false result has already sent the denial text, so callers just return.
     */
    private boolean hasAdminPermission(CommandSender sender) {
        if (!(sender instanceof Player)) {
            return true;
        }
        if (!sender.hasPermission("ttinteractive.admin")) {
            sendNoPermissionMessage(sender);
            return false;
        }
        return true;
    }

    /**
     * Same rule as the admin check, but for ttinteractive.play. The denial text still points to
     * the admin permission.
     */
    private boolean hasPlayPermission(CommandSender sender) {
        if (!(sender instanceof Player)) {
            return true;
        }
        if (!sender.hasPermission("ttinteractive.play")) {
            sendNoPermissionMessage(sender);
            return false;
        }
        return true;
    }

    private void sendNoPermissionMessage(CommandSender sender) {
        send(sender, "&cYou don't have permission for this command.");
        send(sender, "&eIf you're the server owner, type: /op YourUsername");
        send(sender, "&7Or add the permission ttinteractive.admin via LuckPerms.");
    }

    /**
     * Every reply in this class except the chat result goes through here, so & codes become
     * colours.
     */
    private void send(CommandSender sender, String message) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }

    /**
     * The browser URL is built from the configured port and always printed. A warning follows when
     * the overlay HTTP server is switched off in config.
     */
    private void sendOverlayStatus(CommandSender sender) {
        send(sender, "&6Overlay guide");
        send(sender, "&7In-game gift guide sidebar: " + (plugin.isOverlayGuideVisible() ? "&aON" : "&cOFF"));
        send(sender, "&7Browser source always follows the current mode: &fhttp://localhost:"
                + configManager.getOverlayPort() + "/overlay");
        if (!configManager.isOverlayEnabled()) {
            send(sender, "&cOverlay HTTP server is disabled in config (overlay.enabled: false).");
        }
    }

    /**
     * Shows the setting, the names of modes that support timerless rounds, and the effect on the
     * current game.
     */
    private void sendTimerStatus(CommandSender sender) {
        boolean enabled = configManager.isRoundTimerEnabled();
        send(sender, "&6Round timer");
        send(sender, "&7Setting: " + (enabled ? "&aON &7(normal countdowns)" : "&eOFF &7(timerless for supported modes)"));
        send(sender, "&7Timerless modes: &f" + String.join(", ", gameManager.getTimerlessSupportedModeNames()));
        sendActiveTimerImpact(sender);
    }

    /**
     * Three outcomes for a running game: it supports timerless rounds and the timer is on, so it
     * counts down; it supports them and the timer is off, so it is timerless; or it does not
     * support them, so it keeps its timer.
     */
    private void sendActiveTimerImpact(CommandSender sender) {
        if (!gameManager.hasActiveGame()) {
            send(sender, "&7No active game. The setting applies to the next supported round.");
            return;
        }

        String modeName = gameManager.getActiveGameDisplayName();
        boolean supported = gameManager.isActiveGameTimerlessSupported();
        boolean enabled = configManager.isRoundTimerEnabled();

        if (supported && enabled) {
            send(sender, "&7Current mode &f" + modeName + "&7 is using its normal countdown.");
        } else if (supported) {
            send(sender, "&aCurrent mode &f" + modeName + "&a is timerless now.");
        } else {
            send(sender, "&eCurrent mode &f" + modeName + "&e does not support timerless rounds; it keeps its normal timer.");
        }
    }

    /**
     * Builds the callback that reports license verification results to the sender once
     * verification finishes.
     */
    private Runnable createLicenseStatusNotifier(CommandSender sender) {
        // For players only the UUID is kept. The player is looked up again when the callback runs,
        // and nothing is sent if they have gone offline.
        if (sender instanceof Player player) {
            java.util.UUID playerId = player.getUniqueId();
            return () -> {
                org.bukkit.entity.Player onlinePlayer = org.bukkit.Bukkit.getPlayer(playerId);
                if (onlinePlayer == null) {
                    return;
                }
                send(onlinePlayer, "&aLicense verification complete.");
                sendLicenseStatusSummary(onlinePlayer);
            };
        }

        // Non-player senders are captured directly and always get the report.
        return () -> {
            send(sender, "&aLicense verification complete.");
            sendLicenseStatusSummary(sender);
        };
    }

    /**
     * Suggests words based on how many arguments have been typed. Each list is filtered by the
     * partial word through filter, and positions with no suggestions get an empty list.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // With one argument, suggests the same subcommands the dispatcher accepts.
        if (args.length == 1) {
            return filter(Arrays.asList("setup", "start", "stop", "overlay", "timer", "list", "license", "test", "autotest", "reload", "gift", "chat", "status", "version", "update"), args[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if ("overlay".equals(sub) && args.length == 2) {
            return filter(List.of("toggle", "on", "off", "status"), args[1]);
        }
        if ("timer".equals(sub) && args.length == 2) {
            return filter(List.of("toggle", "on", "off", "status"), args[1]);
        }
        // Game ids come live from the game manager, so newly available games appear without a
        // reload.
        if ("start".equals(sub) && args.length == 2) {
            List<String> gameIds = gameManager.listGames().stream()
                    .map(row -> String.valueOf(row.getOrDefault("id", "")))
                    .toList();
            return filter(gameIds, args[1]);
        }
        if ("license".equals(sub) && args.length == 2) {
            return filter(List.of("add", "remove", "list", "status", "set", "clear"), args[1]);
        }
        if ("test".equals(sub)) {
            if (args.length == 2) {
                return filter(List.of("gift"), args[1]);
            }
            // Positions are counted from args[0]. For test gift, index 2 is the coin tier and
            // index 4, after the user, is the bypass flag.
            if (args.length == 3 && "gift".equalsIgnoreCase(args[1])) {
                return filter(mappingKeysAsStrings(), args[2]);
            }
            if (args.length == 5 && "gift".equalsIgnoreCase(args[1])) {
                return filter(List.of("--bypass"), args[4]);
            }
            return List.of();
        }

        if ("autotest".equals(sub)) {
            if (args.length == 2) {
                return filter(List.of("start", "stop", "status"), args[1]);
            }
            // After start and the user, suggests 10 and 15 as the delay bounds, then --bypass.
            if (args.length == 4 && "start".equalsIgnoreCase(args[1])) {
                return filter(List.of("10"), args[3]);
            }
            if (args.length == 5 && "start".equalsIgnoreCase(args[1])) {
                return filter(List.of("15"), args[4]);
            }
            if (args.length == 6 && "start".equalsIgnoreCase(args[1])) {
                return filter(List.of("--bypass"), args[5]);
            }
            return List.of();
        }

        // For gift, index 1 is the coin tier and index 3 is the bypass flag.
        if ("gift".equals(sub) && args.length == 2) {
            return filter(mappingKeysAsStrings(), args[1]);
        }
        if ("gift".equals(sub) && args.length == 4) {
            return filter(List.of("--bypass"), args[3]);
        }

        return List.of();
    }

    /**
     * The flag counts anywhere from startIndex onward, in any case. A negative start is clamped to
     * 0.
     */
    private boolean hasBypassFlag(String[] args, int startIndex) {
        for (int i = Math.max(0, startIndex); i < args.length; i++) {
            if ("--bypass".equalsIgnoreCase(args[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Coin keys come out in the mapping's own iteration order. filter later sorts them as text.
     */
    private List<String> mappingKeysAsStrings() {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<Integer, GiftMapping> entry : configManager.getGiftMappings().entrySet()) {
            keys.add(String.valueOf(entry.getKey()));
        }
        return keys;
    }

    private void sendAutoTestUsage(CommandSender sender) {
        send(sender, "&e/ttinteractive autotest start <user> [minSeconds] [maxSeconds] [--bypass]");
        send(sender, "&e/ttinteractive autotest stop");
        send(sender, "&e/ttinteractive autotest status");
    }

    /**
     * Arms one delayed task. Each task queues a gift and then calls this method again, so the run
     * continues as a chain until stopped.
     */
    private void scheduleNextAutoTestGift() {
        if (!isAutoTestRunning()) {
            return;
        }

        // The delay is uniform over min..max inclusive. With 5 and 15, nextInt(11) adds 0 to 10,
        // giving 5 to 15 seconds. With equal bounds the roll is skipped.
        int delaySeconds = autoTestMinDelaySeconds;
        if (autoTestMaxDelaySeconds > autoTestMinDelaySeconds) {
            delaySeconds += random.nextInt((autoTestMaxDelaySeconds - autoTestMinDelaySeconds) + 1);
        }

        // The delay is in server ticks at 20 per second, so 5 seconds is 100 ticks. It is floored
        // at one tick.
        autoTestTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Cleared first so that a stop during or after this run does not cancel a task that is
            // already executing.
            autoTestTask = null;
            if (!isAutoTestRunning()) {
                return;
            }

            // The tier is picked from the mappings as they are now, so a reload during a run
            // changes the tiers used.
            Integer coins = pickAutoTestCoins();
            if (coins == null) {
                plugin.getLogger().warning("Auto gift test stopped: no gift mappings are loaded.");
                stopAutoTestInternal();
                return;
            }

            Optional<GiftMapping> mappingOpt = configManager.getGiftMapping(coins);
            // If the picked tier has no mapping at lookup time, this round is skipped and the next
            // is scheduled, without queueing anything.
            if (mappingOpt.isEmpty()) {
                scheduleNextAutoTestGift();
                return;
            }

            GiftMapping mapping = mappingOpt.get();
            GameEvent event = new GameEvent(
                    autoTestUser,
                    coins,
                    mapping.getAction(),
                    System.currentTimeMillis(),
                    "",
                    mapping,
                    true,
                    autoTestBypass
            );

            eventQueue.enqueue(event);
            // Counted only after a successful enqueue call. The broadcast then goes to every
            // online player.
            autoTestQueuedCount++;
            plugin.getServer().broadcastMessage(ChatColor.translateAlternateColorCodes('&',
                    "&d[TTI AutoTest]&7 queued tier &f" + coins + "&7 for &f" + autoTestUser + "&7."));

            // Rescheduling happens after queueing. The running check at the top of the next call
            // ends the chain once stopped.
            scheduleNextAutoTestGift();
        }, Math.max(1L, delaySeconds * 20L));
    }

    /**
     * Each loaded coin tier has an equal chance. Null means no mappings are loaded, which the
     * caller treats as a reason to stop.
     */
    private Integer pickAutoTestCoins() {
        List<Integer> keys = new ArrayList<>(configManager.getGiftMappings().keySet());
        if (keys.isEmpty()) {
            return null;
        }
        return keys.get(random.nextInt(keys.size()));
    }

    private boolean isAutoTestRunning() {
        return !autoTestUser.isBlank();
    }

    /**
     * Cancels any pending task and resets all run fields except the delay bounds, which keep their
     * last values until the next start.
     */
    private void stopAutoTestInternal() {
        if (autoTestTask != null) {
            autoTestTask.cancel();
            autoTestTask = null;
        }
        autoTestUser = "";
        autoTestBypass = false;
        autoTestQueuedCount = 0;
        autoTestStartedAtMs = 0L;
    }

    /**
     * Matches prefixes case-insensitively and sorts the result as text. For example, tiers 5, 100
     * and 1000 with an empty prefix come out as 100, 1000, 5.
     */
    private List<String> filter(List<String> values, String prefix) {
        String lowered = prefix.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(v -> v.toLowerCase(Locale.ROOT).startsWith(lowered))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Returns the first error message that applies, or null when the key is accepted. The length
     * and character rules run on the trimmed key.
     */
    private String validateLicenseKey(String key) {
        if (key == null || key.isBlank()) {
            return "&cLicense key cannot be empty.";
        }

        String trimmed = key.trim();
        // TRIAL in any case is accepted only when license-allow-trial is true in config. When
        // accepted, it skips the 12-character minimum.
        if ("TRIAL".equalsIgnoreCase(trimmed)
                && !plugin.getConfig().getBoolean("license-allow-trial", false)) {
            return "&cTRIAL bypass is disabled (set license-allow-trial: true only for local testing).";
        }
        // Any other key must be 12 to 80 characters, checked after trimming.
        if (!"TRIAL".equalsIgnoreCase(trimmed) && trimmed.length() < 12) {
            return "&cLicense key is too short (min 12 characters).";
        }
        if (trimmed.length() > 80) {
            return "&cLicense key is too long (max 80 characters).";
        }
        // Whitespace is reported before control characters, so a tab gets the spaces message.
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (Character.isWhitespace(c)) {
                return "&cLicense key cannot contain spaces.";
            }
            if (Character.isISOControl(c)) {
                return "&cLicense key contains invalid characters.";
            }
        }
        return null;
    }

    /**
     * Masks a key for display. Blank gives a placeholder, TRIAL is shown as is, and four or fewer
     * characters are fully starred.
     */
    private String maskLicenseKey(String value) {
        if (value == null || value.isBlank()) {
            return "(not set)";
        }
        String trimmed = value.trim();
        if ("TRIAL".equalsIgnoreCase(trimmed)) {
            return "TRIAL";
        }
        if (trimmed.length() <= 4) {
            return "*".repeat(trimmed.length());
        }
        // Longer keys show the first two and last two characters. A 12-character key becomes 2
        // shown, 8 stars, 2 shown. A 5-character key "ABCDE" becomes "AB*DE".
        int hiddenLength = Math.max(1, trimmed.length() - 4);
        return trimmed.substring(0, 2) + "*".repeat(hiddenLength) + trimmed.substring(trimmed.length() - 2);
    }
}
