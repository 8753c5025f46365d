/*
 * Command-line updater that takes a server's plugins folder, fetches a version manifest and brings
 * the plugin, a .tfc profile, ServerTap, Paper and the bundled Java up to the manifest's versions.
 * run drives a fixed sequence: it checks the arguments and paths, holds a ServerGuard for the rest
 * of the work, asks plan for a Plan of Change entries, checks free space, then downloads and
 * verifies every artefact into a temporary staging folder. After that it backs up and either
 * applies the changes itself or hands them to a Windows helper for Java upgrades. The Plan flags
 * decide what is backed up and printed, and the staging folder is deleted at the end unless the
 * helper has taken it over.
 */
package gg.cyreria.streamgames.updater;

import java.io.IOException;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Holds only static members; the private constructor below stops anyone creating an instance.
 */
public final class StandaloneUpdater {
    /** Largest accepted download for any one artefact (512 MiB). */
    static final long MAX_DOWNLOAD = 512L * 1024L * 1024L;

    private StandaloneUpdater() {
    }

    public static void main(String[] arguments) {
        // The process exit code is run's result: 0 when the update finishes, when nothing needs
        // changing or after a dry run, and 1 when any exception is caught.
        System.exit(run(arguments));
    }

    /**
     * The first argument must be the plugins folder and options may only follow it. Any failure,
     * including bad usage, is thrown as an exception and reported by the single catch at the end.
     */
    static int run(String[] arguments) {
        System.out.println("TT Interactive - Updater");
        // staging stays null until the temporary folder exists, and handedOff becomes true only
        // after the Windows helper is launched; together they tell finally whether it should
        // delete the folder.
        Path staging = null;
        boolean handedOff = false;
        try {
            if (arguments.length == 0) {
                throw new IOException("Usage: StandaloneUpdater <plugins-directory> "
                                + "[--manifest <url>] [--dry-run]");
            }
            String operatingSystem = System.getProperty("os.name");
            String architecture = System.getProperty("os.arch");
            // The OS is detected by a substring of os.name, and macOS gets its own default
            // manifest URL; a --manifest option replaces either default.
            boolean windows = operatingSystem.toLowerCase(Locale.ROOT).contains("win");
            boolean macos = operatingSystem.toLowerCase(Locale.ROOT).contains("mac");
            String manifestUrl = macos ? "https://dl.vendor.example/minecraft/mac/version.json"
                    : "https://dl.vendor.example/minecraft/version.json";
            boolean dryRun = false;
            // Options are read from index 1 on. --manifest consumes the next argument, so a
            // trailing "--manifest" with nothing after it fails the i + 1 check and lands in the
            // unknown-option error.
            for (int i = 1; i < arguments.length; i++) {
                if (arguments[i].equals("--dry-run")) {
                    dryRun = true;
                } else if (arguments[i].equals("--manifest") && i + 1 < arguments.length) {
                    manifestUrl = arguments[++i];
                } else {
                    throw new IOException("Unknown or incomplete updater option.");
                }
            }
            Path plugins = Path.of(arguments[0]).toAbsolutePath().normalize();
            Path server = plugins.getParent();
            // The folder must exist, have a parent and be named exactly "plugins"; its parent
            // becomes the server root against which every other path is resolved and checked.
            if (server == null || !Files.isDirectory(plugins)
                    || !plugins.getFileName().toString().equals("plugins")) {
                throw new IOException("Choose the server's plugins folder.");
            }
            UpdaterFiles.checkSafe(server, plugins);
            // Runs before a new staging folder is created in the same server root.
            UpdaterFiles.recoverStaging(server, windows);
            List<Path> worlds = UpdaterFiles.worldFolders(server);
            // The guard stays open through planning, downloading and applying, and recheck is
            // called on it again just before any file is touched.
            try (UpdaterFiles.ServerGuard guard =
                    new UpdaterFiles.ServerGuard(server, worlds, windows)) {
                HttpClient client = UpdateSupport.createHttpClient();
                UpdateSupport.VersionManifest manifest =
                        UpdateSupport.fetchManifest(client, manifestUrl, operatingSystem, architecture);
                Plan plan = plan(server, plugins, manifest, windows, macos);
                // A Windows Java upgrade is validated before any download starts, so a rejected
                // plan costs no bandwidth.
                if (windows && plan.javaUpgrade) {
                    WindowsUpdateHelper.validatePlan(server, plan.changes, worlds);
                }
                if (plan.changes.isEmpty()) {
                    System.out.println("Everything available from this manifest is already up to date.");
                    return 0;
                }
                // Worlds are copied into the backup during a Minecraft upgrade, so their full size
                // is added to the download estimate. Math.addExact throws ArithmeticException on
                // overflow, which the catch reports as a failure.
                long required = downloadSpace(plan);
                if (plan.worldUpgrade) {
                    for (Path world : worlds) {
                        required = Math.addExact(required, UpdaterFiles.treeSize(world));
                    }
                }
                UpdaterFiles.requireSpace(server, required);
                // Staging lives inside the server folder under a ".tti-update-" prefix, on the
                // same disk that requireSpace just checked.
                staging = Files.createTempDirectory(server, ".tti-update-");
                for (int index = 0; index < plan.changes.size(); index++) {
                    Change change = plan.changes.get(index);
                    // Every target and every old file is checked again against the server root
                    // before its artefact is downloaded.
                    UpdaterFiles.checkSafe(server, change.target);
                    for (Path old : change.old) {
                        UpdaterFiles.checkSafe(server, old);
                    }
                    if (change.asset != null) {
                        // Staged names use the change's index, for example the third change
                        // becomes download-2, so two changes never share a staged file.
                        change.staged = staging.resolve("download-" + index);
                        System.out.println("Downloading and checking " + change.label + "...");
                        UpdateSupport.downloadVerified(client, change.asset, change.staged, MAX_DOWNLOAD);
                        // Beyond the checksum check in downloadVerified, the Paper jar's detected
                        // version and build must equal the manifest's. Plugin jars must also
                        // declare the expected plugin name.
                        if (change.label.equals("Paper")) {
                            UpdaterFiles.Paper downloaded = UpdaterFiles.detectPaper(change.staged);
                            if (!downloaded.version().equals(UpdaterFiles.text(manifest.paper(), "version"))
                                    || downloaded.build() != UpdateSupport.number(manifest.paper(), "build")) {
                                throw new IOException("Downloaded Paper does not match the manifest version and build.");
                            }
                        }
                        if (change.label.equals("TT Interactive") || change.label.equals("ServerTap")) {
                            String expected = change.label.equals("ServerTap")
                                    ? "ServerTap" : "TTInteractiveStreamGames";
                            if (!expected.equals(UpdaterFiles.jarProperty(change.staged, "name"))) {
                                throw new IOException("Downloaded plugin has the wrong name.");
                            }
                        }
                        // On Windows the Java asset is a zip. It is unpacked into staging/runtime,
                        // and exactly one top-level folder must contain bin/java.exe. That runtime
                        // must report the manifest's feature version and at least
                        // plan.javaMinimum, and the folder is then moved to java.new so that
                        // staged points at the runtime, not the zip.
                        if (change.label.equals("Java") && windows) {
                            Path extracted = staging.resolve("runtime");
                            UpdaterFiles.extractZip(change.staged, extracted);
                            Path runtimeHome;
                            try (Stream<Path> children = Files.list(extracted)) {
                                List<Path> matches = children
                                        .filter(path -> Files.isRegularFile(path.resolve("bin/java.exe")))
                                        .toList();
                                if (matches.size() != 1) {
                                    throw new IOException("The Java archive has an unexpected layout.");
                                }
                                runtimeHome = matches.getFirst();
                            }
                            int feature = UpdaterFiles.executableFeature(runtimeHome.resolve("bin/java.exe"));
                            if (feature != UpdateSupport.number(manifest.jre(), "featureVersion")
                                    || feature < plan.javaMinimum) {
                                throw new IOException("The new Java runtime failed its version check.");
                            }
                            change.staged = staging.resolve("java.new");
                            Files.move(runtimeHome, change.staged);
                        }
                    }
                }
                // A dry run stops after every download has been verified but before recheck,
                // backup or apply; finally still removes the staging folder.
                if (dryRun) {
                    System.out.println("Dry run complete. Downloads verified. Nothing was changed.");
                    return 0;
                }
                guard.recheck();
                // Free space is checked a second time because the downloads now occupy disk: 64
                // MiB of headroom plus every world's size when worlds will be copied.
                long backupSpace = 64L * 1024L * 1024L;
                if (plan.worldUpgrade) {
                    for (Path world : worlds) {
                        backupSpace = Math.addExact(backupSpace, UpdaterFiles.treeSize(world));
                    }
                }
                UpdaterFiles.requireSpace(server, backupSpace);
                // The backup folder is named from the current time to the second. If it already
                // exists, "-" and the first eight characters of a random UUID are appended.
                Path backup = server.resolve("backups/update-"
                        + LocalDateTime.now().format(DateTimeFormatter
                        .ofPattern("yyyyMMdd-HHmmss")));
                if (Files.exists(backup)) {
                    backup = backup.resolveSibling(backup.getFileName() + "-"
                            + UUID.randomUUID().toString().substring(0, 8));
                }
                UpdaterFiles.checkSafe(server, backup);
                Files.createDirectories(backup);
                // RESTORE.txt is written before any world copy or change, and its text depends on
                // whether a world upgrade is planned.
                Files.writeString(backup.resolve("RESTORE.txt"),
                        UpdaterFiles.restoreText(plan.worldUpgrade), StandardCharsets.UTF_8);
                if (plan.worldUpgrade) {
                    System.out.println("Copying worlds to the backup before the Minecraft upgrade...");
                    for (Path world : worlds) {
                        // Each world keeps its path relative to the server root under the backup's
                        // worlds folder.
                        UpdaterFiles.copyTree(world, backup.resolve("worlds").resolve(server.relativize(world)));
                    }
                }
                // A Windows Java upgrade is finished by the helper in a second window using the
                // staging folder, so handedOff keeps finally from deleting it. Every other plan is
                // applied here in this process.
                if (plan.javaUpgrade && windows) {
                    WindowsUpdateHelper.launch(server, staging, backup, plan.changes, worlds,
                            plan.launcherMessage());
                    handedOff = true;
                    System.out.println("A second window will finish the Java and Paper switch.");
                    System.out.println("Wait for Done in that window before running run.bat.");
                } else {
                    UpdaterFiles.apply(server, backup, plan.changes);
                    System.out.println("Done. Backups are in " + server.relativize(backup) + ".");
                    if (plan.tfcChanged) {
                        System.out.println("Re-import the updated profile from the TikFinity Profile folder.");
                    }
                    if (!plan.launcherMessage().isEmpty()) {
                        System.out.println(plan.launcherMessage());
                    }
                }
                return 0;
            }
        } catch (Exception failure) {
            // Prints the exception message, or the exception's class name when the message is
            // null. Every failure except RollbackFailure also prints "Nothing was changed."
            System.out.println(failure.getMessage() == null
                    ? failure.getClass().getSimpleName() : failure.getMessage());
            if (!(failure instanceof UpdaterFiles.RollbackFailure)) {
                System.out.println("Nothing was changed.");
            }
            return 1;
        } finally {
            // A failed delete is only printed and does not change the exit code already chosen.
            if (!handedOff && staging != null) {
                try {
                    UpdaterFiles.deleteTree(staging);
                } catch (IOException ignored) {
                    System.out.println("Could not remove staging folder: " + staging);
                }
            }
        }
    }

    /**
     * Starts at 256 MiB and adds each asset's sizeBytes, using MAX_DOWNLOAD when the size is zero
     * or negative. Java counts four times its size in total. For example, a 40 MiB plugin and a 50
     * MiB Java give 256 + 40 + 50 + 150 = 496 MiB. Changes without an asset add nothing.
     */
    static long downloadSpace(Plan plan) {
        long needed = 256L * 1024L * 1024L;
        for (Change change : plan.changes) {
            if (change.asset == null) {
                continue;
            }
            long sizeBytes = UpdateSupport.number(change.asset, "sizeBytes");
            long size = sizeBytes > 0L ? sizeBytes : MAX_DOWNLOAD;
            needed = Math.addExact(needed, size);
            if (change.label.equals("Java")) {
                needed = Math.addExact(needed, Math.multiplyExact(size, 3L));
            }
        }
        return needed;
    }

    /**
     * Changes are added in a fixed order: plugin, profile, ServerTap, Java (with a checksum and an
     * old-Java entry off Windows), then Paper. Most items print a status line as they are decided,
     * and any overlap between targets fails the whole plan.
     */
    static Plan plan(Path server, Path plugins, UpdateSupport.VersionManifest manifest,
            boolean windows, boolean macos) throws Exception {
        Plan plan = new Plan();
        List<Path> current = UpdaterFiles.namedJars(plugins, "TTInteractiveStreamGames");
        // Two or more plugin jars stop the update. When none exist, the default filename is the
        // target and the installed version reads as "0.0.0".
        if (current.size() > 1) {
            throw new IOException("More than one TT Interactive JAR is installed. Keep one before updating.");
        }
        Path plugin = current.isEmpty() ? plugins.resolve("TTInteractiveStreamGames.jar") : current.getFirst();
        String installed = Files.exists(plugin) ? UpdaterFiles.jarProperty(plugin, "version") : "0.0.0";
        if (UpdateSupport.compareVersions(manifest.latestVersion(), installed) > 0) {
            UpdaterFiles.requireAsset(manifest.jar(), "TT Interactive");
            plan.add("TT Interactive", plugin, UpdaterFiles.existing(plugin), manifest.jar());
            System.out.println("TT Interactive v" + installed + " -> v" + manifest.latestVersion());
        } else {
            System.out.println("TT Interactive v" + installed + " is already up to date.");
        }
        if (UpdaterFiles.available(manifest.tfc())) {
            // The target name comes from the profile URL, with a fallback name. If that file is
            // missing but the folder holds exactly one .tfc file, that file is replaced instead,
            // and a change is planned only when its SHA-256 differs from the manifest's.
            Path profileFolder = server.resolve("TikFinity Profile");
            Path tfc = profileFolder.resolve(UpdaterFiles.safeFilename(
                    UpdateSupport.fileNameFromUrl(manifest.tfcUrl(), "TT-Interactive-Stream-Games.tfc")));
            if (!Files.exists(tfc) && Files.isDirectory(profileFolder)) {
                try (Stream<Path> children = Files.list(profileFolder)) {
                    List<Path> profiles = children
                            .filter(path -> Files.isRegularFile(path)
                                    && path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".tfc"))
                            .toList();
                    if (profiles.size() == 1) {
                        tfc = profiles.getFirst();
                    }
                }
            }
            if (!UpdateSupport.sha256Matches(tfc, manifest.tfcSha256())) {
                plan.add("TikFinity profile", tfc, UpdaterFiles.existing(tfc), manifest.tfc());
                plan.tfcChanged = true;
                System.out.println("TikFinity profile will be refreshed.");
            }
        }
        List<Path> serverTaps = UpdaterFiles.namedJars(plugins, "ServerTap");
        if (UpdaterFiles.available(manifest.serverTap())) {
            // ServerTap is skipped only when exactly one ServerTap jar exists and its hash
            // matches. Otherwise every ServerTap jar found counts as old for this change, and the
            // target must end in .jar and must not be some other existing file.
            if (serverTaps.size() == 1 && UpdateSupport.sha256Matches(
                    serverTaps.getFirst(), UpdaterFiles.text(manifest.serverTap(), "sha256"))) {
                System.out.println("ServerTap is already up to date.");
            } else {
                Path target = plugins.resolve(UpdaterFiles.filename(manifest.serverTap(), "ServerTap.jar"));
                if (!target.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                    throw new IOException("ServerTap's filename must end in .jar.");
                }
                if (Files.exists(target) && !serverTaps.contains(target)) {
                    throw new IOException("ServerTap's target filename is already used by another file.");
                }
                plan.add("ServerTap", target, serverTaps, manifest.serverTap());
                System.out.println("ServerTap will be updated.");
            }
        } else {
            System.out.println("ServerTap auto-update is not available from this manifest yet; "
                    + "plugin checks still continue.");
        }
        Path paperJar = server.resolve("paper.jar");
        // Both paths are checked against the server root before they are read.
        UpdaterFiles.checkSafe(server, paperJar);
        UpdaterFiles.checkSafe(server, server.resolve("java/release"));
        UpdaterFiles.Paper paper = UpdaterFiles.detectPaper(paperJar);
        plan.javaMinimum = (int) UpdateSupport.number(manifest.paper(), "javaMinimum");
        plan.minecraftVersion = UpdaterFiles.text(manifest.paper(), "version");
        // A feature version of 0 means the runtime could not be identified. On macOS the
        // manifest's feature version is assumed instead when the bundled archive's hash equals the
        // manifest's Java hash.
        int runtimeFeature = UpdaterFiles.runtimeFeature(server.resolve("java"), windows);
        if (macos && runtimeFeature == 0) {
            Path macosArchive = server.resolve("runtime/temurin-jre.tar.gz");
            if (UpdaterFiles.available(manifest.jre())
                    && UpdateSupport.sha256Matches(macosArchive, UpdaterFiles.text(manifest.jre(), "sha256"))) {
                runtimeFeature = (int) UpdateSupport.number(manifest.jre(), "featureVersion");
            }
        }
        boolean paperChanged = false;
        // Computed before the availability check, because the Java decision below also uses it.
        boolean paperMatches = UpdateSupport.sha256Matches(paperJar, UpdaterFiles.text(manifest.paper(), "sha256"));
        if (!UpdaterFiles.available(manifest.paper())) {
            System.out.println("Paper/Java auto-update is not available from this manifest yet; "
                    + "your plugin was still checked.");
        } else {
            // An unstable Paper build refuses the whole update by throwing, instead of merely
            // skipping Paper.
            if (!UpdaterFiles.stable(manifest.paper())) {
                throw new IOException("The manifest's Paper build is not stable. Update refused.");
            }
            if (paperMatches) {
                System.out.println("Paper " + paper.description() + " is already up to date.");
            } else if (!UpdaterFiles.canUpdatePaper(paper, manifest.paper())) {
                System.out.println("Paper was skipped: its version, build or Java requirements could not "
                        + "be confirmed, or the installed Paper is newer.");
            } else {
                paperChanged = true;
                System.out.println("Paper " + paper.description() + " -> " + plan.minecraftVersion
                        + " build " + UpdateSupport.number(manifest.paper(), "build"));
                if (paper.version().isEmpty()) {
                    System.out.println("Installed Paper version could not be fully detected; "
                            + "backing up worlds before replacing it.");
                }
            }
        }
        // Java is upgraded only when a minimum is set, the runtime is below it, and Paper is
        // either being replaced or already matches. Example: minimum 21, runtime 17, Paper
        // matching gives true. When no suitable Java download exists, or the OS is neither Windows
        // nor macOS, the Paper change is dropped as well.
        boolean javaUpdate = plan.javaMinimum > 0 && runtimeFeature < plan.javaMinimum
                && (paperChanged || paperMatches);
        if (javaUpdate && (!UpdaterFiles.available(manifest.jre())
                || UpdateSupport.number(manifest.jre(), "featureVersion") < plan.javaMinimum
                || (!windows && !macos))) {
            System.out.println("Paper/Java update skipped: a suitable Java download is not available "
                    + "from this manifest yet.");
            paperChanged = false;
        } else if (javaUpdate) {
            plan.javaUpgrade = true;
            System.out.println("Java " + (runtimeFeature == 0 ? "unknown" : runtimeFeature)
                    + " -> " + UpdateSupport.number(manifest.jre(), "featureVersion"));
            // Windows replaces the java folder. Elsewhere the runtime archive is replaced, a
            // checksum file with no asset gets its content in sha256sum form ("<hash>
            // temurin-jre.tar.gz"), and an assetless "Old Java" change targets the java folder.
            if (windows) {
                plan.add("Java", server.resolve("java"), UpdaterFiles.existing(server.resolve("java")),
                        manifest.jre());
            } else {
                plan.add("Java", server.resolve("runtime/temurin-jre.tar.gz"),
                        UpdaterFiles.existing(server.resolve("runtime/temurin-jre.tar.gz")), manifest.jre());
                Change checksum = plan.add("Java checksum", server.resolve("runtime/temurin-jre.sha256"),
                        UpdaterFiles.existing(server.resolve("runtime/temurin-jre.sha256")), null);
                checksum.content = UpdaterFiles.text(manifest.jre(), "sha256") + "  temurin-jre.tar.gz\n";
                plan.add("Old Java", server.resolve("java"), UpdaterFiles.existing(server.resolve("java")), null);
            }
        } else {
            System.out.println("Java " + (runtimeFeature == 0 ? "unknown" : runtimeFeature)
                    + " needs no update.");
        }
        if (paperChanged) {
            // A world upgrade is planned whenever the detected Paper version differs from the
            // manifest's, including when detection returned an empty version.
            plan.worldUpgrade = !paper.version().equals(plan.minecraftVersion);
            plan.add("Paper", paperJar, UpdaterFiles.existing(paperJar), manifest.paper());
        }
        Set<Path> targets = new HashSet<>();
        // HashSet.add returns false on a repeated path, so two changes aimed at the same file fail
        // the plan.
        for (Change change : plan.changes) {
            if (!targets.add(change.target)) {
                throw new IOException("Manifest filenames overlap.");
            }
        }
        return plan;
    }

    /**
     * One planned file replacement. label selects the extra checks in run, old lists the files
     * this change supersedes, staged is set only during download, and content is used by changes
     * that have no asset.
     */
    static final class Change {
        final String label;
        final Path target;
        final List<Path> old;
        final Map<?, ?> asset;
        Path staged;
        String content;

        Change(String label, Path target, List<Path> old, Map<?, ?> asset) {
            this.label = label;
            this.target = target;
            // List.copyOf makes the list unmodifiable and throws on null elements.
            this.old = List.copyOf(old);
            this.asset = asset;
        }
    }

    /**
     * Collects the changes in order with flags read later by run: worldUpgrade for world backups
     * and the launcher message, javaUpgrade for the Windows hand-off, and tfcChanged for the
     * profile reminder.
     */
    static final class Plan {
        final List<Change> changes = new ArrayList<>();
        boolean worldUpgrade;
        boolean javaUpgrade;
        boolean tfcChanged;
        int javaMinimum;
        String minecraftVersion = "";

        Change add(String label, Path target, List<Path> old, Map<?, ?> asset) {
            Change change = new Change(label, target, old, asset);
            changes.add(change);
            return change;
        }

        /**
         * Returns an empty string unless a world upgrade is planned; run prints it only when it is
         * not empty and also passes it to the Windows helper.
         */
        String launcherMessage() {
            return worldUpgrade ? "Your Minecraft Launcher must use Java Edition "
                    + minecraftVersion + " to join. If your launcher is newer than Paper, "
                    + "see https://vendor.example/minecraft/paper-version/" : "";
        }
    }
}
