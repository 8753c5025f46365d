/*
 * Runs the admin update command: after a permission check it either installs an update the checker
 * already knows about, or first runs a fresh check off the main thread and then installs.
 * Installing downloads the plugin jar to a temp file on an async task and checks its SHA-256
 * against the checker's value. It then moves the running jar aside to a ".old" backup and moves
 * the new jar into its place, putting the backup back if that move fails. A companion .tfc profile
 * file is refreshed afterwards if the checker supplies one, and async code sends chat messages
 * through sendMain so they go out on the main server thread.
 */
package gg.cyreria.streamgames.updater;

import gg.cyreria.streamgames.StreamGamesPlugin;

import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class UpdateCommand {
    private final StreamGamesPlugin plugin;
    private final UpdateChecker updateChecker;
    /**
     * Built once and reused for both the jar and profile downloads; it never follows redirects
     * itself, so each hop is checked by the support code.
     */
    private final HttpClient httpClient;

    public UpdateCommand(StreamGamesPlugin plugin, UpdateChecker updateChecker) {
        this.plugin = plugin;
        this.updateChecker = updateChecker;
        this.httpClient = UpdateSupport.createHttpClient();
    }

    /**
     * Checks run in a fixed order: permission, then a missing checker, then cached update state,
     * and only then a network check.
     */
    public void execute(CommandSender sender) {
        if (!hasAdminPermission(sender)) return;

        if (updateChecker == null) {
            send(sender, ChatColor.RED + "Update system is not ready yet.");
            return;
        }

        // A result from an earlier check is trusted here, so no new check is made before
        // installing.
        if (updateChecker.isUpdateAvailable()) {
            installUpdateAsync(sender);
            return;
        }

        send(sender, ChatColor.YELLOW + "Checking for updates...");
        // checkNow runs off the main thread; the result is read in a follow-up task on the main
        // thread, so the reply and the install both start from there.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            updateChecker.checkNow();
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!updateChecker.isUpdateAvailable()) {
                    String currentVersion = plugin.getDescription().getVersion();
                    send(sender, ChatColor.GREEN + "You are running the latest version (v" + currentVersion + ")");
                    return;
                }
                installUpdateAsync(sender);
            });
        });
    }

    /**
     * The version and changelog lines are sent at once from the caller's thread, while the
     * download, verify and file moves run on an async task.
     */
    private void installUpdateAsync(CommandSender sender) {
        String currentVersion = plugin.getDescription().getVersion();
        String latestVersion = updateChecker.getLatestVersion();
        String changelog = updateChecker.getChangelog();
        send(sender, ChatColor.AQUA + "Update available: v" + currentVersion + " -> v" + latestVersion);
        if (!changelog.isBlank()) {
            send(sender, ChatColor.GRAY + "Changelog: " + ChatColor.WHITE + changelog);
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Holds the temp file until it is moved into place, so that the finally block deletes
            // it on every early return or failure.
            Path downloadedJar = null;
            try {
                // A blank URL or hash stops the update before anything is downloaded.
                if (updateChecker.getJarUrl().isBlank() || updateChecker.getJarSha256().isBlank()) {
                    sendMain(sender, ChatColor.RED + "Update metadata is incomplete. Please download manually.");
                    return;
                }

                sendMain(sender, ChatColor.YELLOW + "Downloading...");
                downloadedJar = UpdateSupport.downloadToTemp(httpClient, updateChecker.getJarUrl(), "ttinteractive-update-", ".jar");

                sendMain(sender, ChatColor.YELLOW + "Verifying...");
                // On a hash mismatch the return still passes through finally, which deletes the
                // bad download.
                if (!UpdateSupport.sha256Matches(downloadedJar, updateChecker.getJarSha256())) {
                    sendMain(sender, ChatColor.RED + "Download integrity check failed. Try again or download manually.");
                    return;
                }

                Path currentJar = resolveCurrentJarPath();
                // For example plugins/X.jar is backed up as plugins/X.jar.old, replacing any
                // earlier backup.
                Path backupJar = currentJar.resolveSibling(currentJar.getFileName() + ".old");
                Files.createDirectories(currentJar.getParent());

                boolean movedOldJar = false;
                if (Files.exists(currentJar)) {
                    Files.move(currentJar, backupJar, StandardCopyOption.REPLACE_EXISTING);
                    movedOldJar = true;
                }

                try {
                    moveFile(downloadedJar, currentJar);
                    // Cleared after the move so the finally block does not touch the installed
                    // jar.
                    downloadedJar = null;
                } catch (Exception installError) {
                    // Rolls back only when the old jar was moved, the new one did not land and the
                    // backup still exists; the rethrow reaches the outer catch for the failure
                    // message.
                    if (movedOldJar && !Files.exists(currentJar) && Files.exists(backupJar)) {
                        moveFile(backupJar, currentJar);
                    }
                    throw installError;
                }

                // Runs only after the jar is installed; it catches its own errors, so it cannot
                // turn a finished jar install into a failure.
                maybeUpdateTfc(sender, currentJar);
                sendMain(sender, ChatColor.GREEN + "Update installed! Restart the server to apply.");
            } catch (Exception ignored) {
                sendMain(sender, ChatColor.RED + "Update failed. Please try again or download manually.");
            } finally {
                deleteQuietly(downloadedJar);
            }
        });
    }

    /**
     * The profile folder sits in the server root, which is the parent of the plugins directory:
     * for /srv/mc/plugins/X.jar that root is /srv/mc.
     */
    private void maybeUpdateTfc(CommandSender sender, Path currentJar) {
        String tfcUrl = updateChecker.getTfcUrl();
        String tfcSha256 = updateChecker.getTfcSha256();
        if (tfcUrl.isBlank() || tfcSha256.isBlank()) {
            return;
        }

        Path pluginsDir = currentJar.getParent();
        if (pluginsDir == null) {
            return;
        }

        Path serverRoot = pluginsDir.getParent();
        if (serverRoot == null) {
            return;
        }

        Path tikfinityDir = serverRoot.resolve("TikFinity Profile");
        Path downloadedTfc = null;
        try {
            Files.createDirectories(tikfinityDir);
            Path target = resolveTfcTarget(tikfinityDir, tfcUrl);

            // Skips the download when the target already has the expected hash.
            if (Files.exists(target) && UpdateSupport.sha256Matches(target, tfcSha256)) {
                return;
            }

            downloadedTfc = UpdateSupport.downloadToTemp(httpClient, tfcUrl, "ttinteractive-tfc-", ".tfc");
            // A mismatch ends the refresh without a message; the finally block removes the temp
            // file.
            if (!UpdateSupport.sha256Matches(downloadedTfc, tfcSha256)) {
                return;
            }

            moveFile(downloadedTfc, target);
            downloadedTfc = null;
            sendMain(sender, ChatColor.AQUA + "TikFinity profile updated! Re-import \"" + target.getFileName() + "\" from the TikFinity Profile folder.");
        } catch (Exception ignored) {
            // TFC update failure should not block plugin update.
        } finally {
            deleteQuietly(downloadedTfc);
        }
    }

    /**
     * Uses the jar the plugin class was loaded from if that path ends in .jar (any case);
     * otherwise it uses name.jar beside the data folder, or plugins/name.jar relative to the
     * working directory.
     */
    private Path resolveCurrentJarPath() {
        try {
            URI uri = plugin.getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
            Path codeSourcePath = Path.of(uri);
            if (codeSourcePath.toString().toLowerCase().endsWith(".jar")) {
                return codeSourcePath;
            }
        } catch (Exception ignored) {
            // Fall back to conventional plugins path.
        }

        Path pluginsDir = plugin.getDataFolder().toPath().getParent();
        if (pluginsDir != null) {
            return pluginsDir.resolve(plugin.getName() + ".jar");
        }
        return Path.of("plugins", plugin.getName() + ".jar");
    }

    /**
     * Prefers the file named by the URL's last path segment if it exists; otherwise, if the folder
     * holds exactly one .tfc file, that file is overwritten; with none or several, the URL-named
     * path is used.
     */
    private Path resolveTfcTarget(Path tikfinityDir, String tfcUrl) throws Exception {
        String defaultName = UpdateSupport.fileNameFromUrl(tfcUrl, "TT-Interactive-Stream-Games.tfc");
        Path directTarget = tikfinityDir.resolve(defaultName);
        if (Files.exists(directTarget)) {
            return directTarget;
        }

        try (Stream<Path> stream = Files.list(tikfinityDir)) {
            List<Path> tfcFiles = stream
                    .filter(path -> Files.isRegularFile(path) && path.getFileName().toString().toLowerCase().endsWith(".tfc"))
                    .toList();

            if (tfcFiles.size() == 1) {
                return tfcFiles.get(0);
            }
        }

        return directTarget;
    }

    /**
     * An atomic replace is tried first; where the file system refuses it, for example when moving
     * between file stores, a plain replacing move is used instead.
     */
    private void moveFile(Path source, Path target) throws Exception {
        Files.createDirectories(target.getParent());
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private boolean hasAdminPermission(CommandSender sender) {
        // The console and other non-player senders always pass; only players need the permission.
        if (!(sender instanceof Player)) return true;
        if (!sender.hasPermission("ttinteractive.admin")) {
            send(sender, ChatColor.RED + "You don't have permission for this command.");
            send(sender, ChatColor.YELLOW + "If you're the server owner, type: /op YourUsername");
            send(sender, ChatColor.GRAY + "Or add the permission ttinteractive.admin via LuckPerms.");
            return false;
        }
        return true;
    }

    /**
     * Needed for messages sent from async tasks, since it moves the send onto the main thread.
     */
    private void sendMain(CommandSender sender, String message) {
        Bukkit.getScheduler().runTask(plugin, () -> send(sender, message));
    }

    private void send(CommandSender sender, String message) {
        sender.sendMessage(message);
    }

    /**
     * Accepts null, so callers can pass a path that was already handed off.
     */
    private void deleteQuietly(Path path) {
        if (path == null) return;
        try {
            Files.deleteIfExists(path);
        } catch (Exception ignored) {
            // Ignore temp cleanup failures.
        }
    }
}
