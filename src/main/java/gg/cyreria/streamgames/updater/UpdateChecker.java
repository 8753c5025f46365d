/*
 * Checks the version manifest from inside the running plugin and reports newer plugin or Paper
 * releases. checkNow fetches and compares, stores the results in volatile fields and logs each new
 * version or notice only once. checkAsync runs checkNow off the main thread and then notifies
 * online admins on the main thread. notifyPlayer tells each admin at most once per successful
 * check, because checkNow clears the set of notified players.
 */
package gg.cyreria.streamgames.updater;

import gg.cyreria.streamgames.StreamGamesPlugin;

import java.net.http.HttpClient;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class UpdateChecker {
    private final StreamGamesPlugin plugin;
    private final HttpClient httpClient;

    /**
     * Concurrent because checkNow clears it on a worker thread while notifyPlayer adds to it on
     * the main thread.
     */
    private final Set<UUID> notifiedPlayers = ConcurrentHashMap.newKeySet();

    /**
     * Volatile because an asynchronous task writes these fields and main-thread code reads them.
     */
    private volatile boolean checked;
    private volatile boolean updateAvailable;
    private volatile String paperNotice = "";
    /**
     * This, lastLoggedVersion and lastCriticalVersion remember what was last logged, so repeated
     * checks do not log the same warning twice.
     */
    private volatile String lastPaperNotice = "";
    private volatile String latestVersion = "";
    private volatile String minSupportedVersion = "";
    private volatile String changelog = "";
    private volatile String jarUrl = "";

    private volatile String jarSha256 = "";

    private volatile String tfcUrl = "";

    private volatile String tfcSha256 = "";

    private volatile String lastLoggedVersion = "";

    private volatile String lastCriticalVersion = "";

    public UpdateChecker(StreamGamesPlugin plugin) {
        this.plugin = plugin;
        this.httpClient = UpdateSupport.createHttpClient();
    }

    public void checkAsync() {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean hasUpdate = checkNow();
            // No main-thread task is scheduled unless there is a plugin update or a Paper notice.
            if (!hasUpdate && paperNotice.isEmpty()) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                for (Player online : Bukkit.getOnlinePlayers()) {
                    if (online.hasPermission("ttinteractive.admin")) notifyPlayer(online);
                }
            });
        });
    }

    public boolean checkNow() {
        try {
            UpdateSupport.VersionManifest manifest = UpdateSupport.fetchManifest(httpClient);
            String currentVersion = plugin.getDescription().getVersion();

            // Only notify when the remote version is strictly newer than
            // what's running.
            boolean newerVersion = UpdateSupport.compareVersions(manifest.latestVersion(), currentVersion) > 0;

            // Critical only when a minimum is published and the running version compares below it.
            boolean critical = !manifest.minSupportedVersion().isBlank()
                    && UpdateSupport.compareVersions(currentVersion, manifest.minSupportedVersion()) < 0;

            String paperVersion = UpdateSupport.asString(manifest.paper().get("version"));
            String runningMinecraft = Bukkit.getMinecraftVersion();
            // A newer Minecraft version, or the same version with a known running build lower than
            // the manifest's build, triggers the notice. For example, running build 100 against
            // manifest build 120 of the same version yields "... build 120 is available (you're on
            // ... build 100)".
            boolean newerPaper = !paperVersion.isBlank()
                    && UpdateSupport.compareVersions(paperVersion, runningMinecraft) > 0;
            int runningBuild = UpdateSupport.runningPaperBuild(runningMinecraft, Bukkit.getVersion());
            boolean newerBuild = paperVersion.equals(runningMinecraft)
                    && runningBuild > 0
                    && UpdateSupport.number(manifest.paper(), "build") > runningBuild;
            String availablePaper = paperVersion + (newerBuild
                    ? " build " + UpdateSupport.number(manifest.paper(), "build") : "");
            String installedPaper = runningMinecraft + (newerBuild ? " build " + runningBuild : "");
            // An empty notice means Paper is current; both checkAsync and notifyPlayer treat empty
            // as "nothing to say".
            paperNotice = newerPaper || newerBuild
                    ? "Paper " + availablePaper + " is available (you're on " + installedPaper
                        + "). Stop the server and run update.bat (Mac: Update TT Interactive.command) "
                        + "to update Paper, Java and ServerTap." : "";
            if (!paperNotice.isEmpty() && !paperNotice.equals(lastPaperNotice)) {
                plugin.getLogger().warning(paperNotice);
                lastPaperNotice = paperNotice;
            }

            // Store results
            this.checked = true;
            this.updateAvailable = newerVersion;
            this.latestVersion = manifest.latestVersion();
            this.minSupportedVersion = manifest.minSupportedVersion();
            this.changelog = manifest.changelog();
            this.jarUrl = manifest.jarUrl();
            this.jarSha256 = manifest.jarSha256();
            this.tfcUrl = manifest.tfcUrl();
            this.tfcSha256 = manifest.tfcSha256();

            if (newerVersion && !latestVersion.equals(lastLoggedVersion)) {
                plugin.getLogger().info("Update available! v" + currentVersion + " -> v" + latestVersion);
                if (!changelog.isBlank()) {
                    plugin.getLogger().info("What's new: " + changelog);
                }

                if (!jarUrl.isBlank()) {
                    plugin.getLogger().info("Run /tti update, or stop the server and run update.bat "
                            + "(Mac: Update TT Interactive.command), or download: " + jarUrl);
                }
                lastLoggedVersion = latestVersion;
            }

            if (critical && !minSupportedVersion.equals(lastCriticalVersion)) {
                plugin.getLogger().warning("CRITICAL: Your version is no longer supported. Please update immediately.");
                lastCriticalVersion = minSupportedVersion;
            }

            // Clearing after each successful check means every admin is told again after the next
            // check.
            notifiedPlayers.clear();

            return newerVersion;
        } catch (Exception ignored) {
            // Never crash on update check failure
        }
        return false;
    }

    public void notifyPlayer(Player player) {
        if (player == null || !player.hasPermission("ttinteractive.admin")) return;
        // Set.add returns false for a player already told since the last check, which ends the
        // method before any message is sent.
        if ((!updateAvailable && paperNotice.isEmpty()) || !notifiedPlayers.add(player.getUniqueId())) return;
        if (!paperNotice.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "[TT Interactive] " + paperNotice);
        }
        // The Paper notice above is sent even when the plugin itself is up to date.
        if (!updateAvailable) return;

        String updateLine = ChatColor.AQUA + "[TT Interactive] " + ChatColor.WHITE + "Update available: "
                + ChatColor.GREEN + "v" + latestVersion;
        if (!changelog.isBlank()) {
            updateLine += ChatColor.GRAY + " - " + changelog;
        }
        player.sendMessage(updateLine);

        player.sendMessage(ChatColor.AQUA + "[TT Interactive] " + ChatColor.WHITE
                + "Run " + ChatColor.YELLOW + "/tti update " + ChatColor.WHITE
                + "or stop the server and run update.bat (Mac: Update TT Interactive.command), "
                + "or download from " + ChatColor.YELLOW + "vendor.example/minecraft");

        // Criticality is recomputed from the stored minimum against the running version, because
        // checkNow keeps only the minimum and not the flag.
        String currentVersion = plugin.getDescription().getVersion();
        boolean critical = !minSupportedVersion.isBlank()
                && UpdateSupport.compareVersions(currentVersion, minSupportedVersion) < 0;
        if (critical) {
            player.sendMessage(ChatColor.RED + "[TT Interactive] " + ChatColor.WHITE
                    + "CRITICAL: Your version is no longer supported. Please update immediately.");
        }
    }

    public boolean hasChecked() { return checked; }
    public boolean isUpdateAvailable() { return updateAvailable; }
    public String getLatestVersion() { return latestVersion; }
    public String getChangelog() { return changelog; }
    public String getJarUrl() { return jarUrl; }

    public String getJarSha256() { return jarSha256; }

    public String getTfcUrl() { return tfcUrl; }

    public String getTfcSha256() { return tfcSha256; }
}
