/*
 * Filesystem and archive helpers for a standalone server updater. They clear or refuse leftover
 * update staging folders, read the installed Paper version and build from its jar, and decide
 * whether a manifest offers an acceptable stable upgrade. They also find plugin jars by their
 * plugin.yml name, probe a Java runtime's feature version, extract a zip within size limits, and
 * lock the server and world files while it is stopped. Changes are applied with a reverse-order
 * rollback. Many helpers pass paths through checkSafe or rejectLink, so links and paths outside
 * the server root are refused before anything is read or written.
 */
package gg.cyreria.streamgames.updater;

import com.sun.nio.file.ExtendedOpenOption;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

final class UpdaterFiles {
    private UpdaterFiles() {}
    /**
     * An empty version means it could not be read and a build of 0 means unknown. knownVersions
     * holds every version found inside the jar, so canUpdatePaper can refuse anything older than
     * any of them.
     */
    record Paper(String version, int build, List<String> knownVersions) {
        /**
         * For example, ("1.21.4", 0) gives "1.21.4 (build unknown)" and ("", 0) gives "unknown
         * version (build unknown)".
         */
        String description() { return (version.isEmpty() ? "unknown version" : version) + (build == 0 ? " (build unknown)" : " build " + build); }
    }

    /**
     * Looks only at root entries named .tti-update-* that contain a pending.json. Such a folder is
     * deleted when Paper and Java are still installed; otherwise the method throws and points at
     * the newest backup's RESTORE.txt. Because it throws at the first unfinished or still-active
     * folder, any later folders are left unexamined.
     */
    static void recoverStaging(Path root, boolean Windows) throws Exception {
        try (Stream<Path> directories = Files.list(root)) {
            for (Path stage : directories.filter(p -> p.getFileName().toString().startsWith(".tti-update-")).toList()) {
                Path pending = stage.resolve("pending.json");
                if (!Files.isRegularFile(pending)) continue; checkSafe(root, stage); checkSafe(root, pending);
                // Reading one byte past the 64 KiB limit detects an oversized file without loading
                // all of it.
                Map<?, ?> data; try (InputStream input = Files.newInputStream(pending)) { byte[] bytes = input.readNBytes(65537); if (bytes.length > 64 * 1024) throw new IOException("Pending update information is too large."); data = UpdateSupport.parseJsonObject(new String(bytes, StandardCharsets.UTF_8)); }
                long parentPid = UpdateSupport.number(data, "parentPid"); Path heartbeat = stage.resolve("helper-running"); checkSafe(root, heartbeat);
                // A non-positive pid counts as no parent, so only a live process with that id
                // blocks recovery.
                boolean parentAlive = parentPid > 0 && ProcessHandle.of(parentPid).map(ProcessHandle::isAlive).orElse(false);
                // A helper counts as still running if its heartbeat file was touched within the
                // last ten minutes.
                boolean helperFresh = Files.exists(heartbeat) && Files.getLastModifiedTime(heartbeat).toMillis() > System.currentTimeMillis() - Duration.ofMinutes(10).toMillis();
                if (parentAlive || helperFresh) throw new IOException("An update is waiting for its finishing window. Wait for Done before running this updater again.");
                Path java = root.resolve(Windows ? "java/bin/java.exe" : "java/bin/java"); Path runtimeArchive = root.resolve("runtime/temurin-jre.tar.gz");
                checkSafe(root, root.resolve("paper.jar")); checkSafe(root, java); checkSafe(root, runtimeArchive);
                // Outside Windows, the runtime archive alone counts as an installed Java, even
                // when no extracted java folder exists.
                if (Files.isRegularFile(root.resolve("paper.jar")) && (Files.isRegularFile(java) || !Windows && Files.isRegularFile(runtimeArchive))) {
                    deleteTree(stage); System.out.println("Removed a stale update staging folder; the installed Paper and Java are intact."); continue;
                }
                // This fallback text is used when no update-* backup folder can be found.
                Path backups = root.resolve("backups"); checkSafe(root, backups); String restore = "the newest backups\\update-*\\RESTORE.txt";
                // Only non-link directories starting with update- are considered, and the newest
                // is picked by its directory modification time.
                if (Files.isDirectory(backups)) try (Stream<Path> entries = Files.list(backups)) { Optional<Path> newest = entries.filter(p -> Files.isDirectory(p, NO_LINKS)).filter(p -> p.getFileName().toString().startsWith("update-")).max(Comparator.comparingLong(p -> p.toFile().lastModified())); if (newest.isPresent()) restore = root.relativize(newest.get().resolve("RESTORE.txt")).toString(); }
                throw new IOException("An unfinished update needs restoring. Keep the server stopped and use " + restore + ".");
            }
        }
    }

    /**
     * A missing "stable" key counts as stable; only a Boolean false rejects. A channel, if
     * present, must be STABLE in any case, so {"channel":"beta"} is rejected.
     */
    static boolean stable(Map<?, ?> manifest) { return !Boolean.FALSE.equals(manifest.get("stable")) && (!manifest.containsKey("channel") || "STABLE".equalsIgnoreCase(text(manifest, "channel"))); }

    /**
     * The manifest must carry a dotted numeric version, a positive build and javaMinimum, and be
     * stable. It is refused if its version compares below any version bundled in the local jar. A
     * higher version is accepted. An equal version is accepted when the local build is unknown or
     * not newer: local 1.21.4 build 200 against manifest 1.21.4 build 200 is accepted, while
     * manifest 1.21.3 is refused. An empty local version always compares as older.
     */
    static boolean canUpdatePaper(Paper local, Map<?, ?> manifest) {
        String version = text(manifest, "version"); if (!version.matches("[0-9]+(\\.[0-9]+)+") || UpdateSupport.number(manifest, "build") <= 0 || UpdateSupport.number(manifest, "javaMinimum") <= 0 || !stable(manifest)) return false;
        for (String knownVersion : local.knownVersions) if (UpdateSupport.compareVersions(version, knownVersion) < 0) return false;
        int comparison = local.version.isEmpty() ? 1 : UpdateSupport.compareVersions(version, local.version);
        return comparison > 0 || comparison == 0 && (local.build == 0 || UpdateSupport.number(manifest, "build") >= local.build);
    }

    /**
     * Takes the version from version.json first, then raises it to the highest bundled paper-api
     * library version. For example, an entry under paper-api/1.21.4.build.130-stable/ yields
     * version 1.21.4 and build 130. A missing file returns an empty Paper, and a non-zip file
     * returns whatever was gathered before the ZipException.
     */
    static Paper detectPaper(Path paperJar) throws Exception {
        String version = ""; int build = 0; List<String> knownVersions = new ArrayList<>();
        if (!Files.exists(paperJar)) return new Paper(version, build, knownVersions);
        try (ZipFile zip = new ZipFile(paperJar.toFile())) {
            // Any failure reading version.json is ignored and leaves the version empty; at most 1
            // MiB is read.
            ZipEntry versionEntry = zip.getEntry("version.json"); if (versionEntry != null) try (InputStream input = zip.getInputStream(versionEntry)) { version = text(UpdateSupport.parseJsonObject(new String(input.readNBytes(1024 * 1024), StandardCharsets.UTF_8)), "id"); if (!version.matches("[0-9]+(\\.[0-9]+)+")) version = ""; if (!version.isEmpty()) knownVersions.add(version); } catch (Exception ignored) {}
            Enumeration<? extends ZipEntry> entries = zip.entries(); Pattern api = Pattern.compile("META-INF/libraries/io/papermc/paper/paper-api/([0-9]+(?:\\.[0-9]+)+)(?:\\.build\\.(\\d+)-stable|-[^/]+)?/.*");
            while (entries.hasMoreElements()) { Matcher match = api.matcher(entries.nextElement().getName()); if (match.matches()) { knownVersions.add(match.group(1)); if (version.isEmpty() || UpdateSupport.compareVersions(match.group(1), version) > 0) version = match.group(1); if (match.group(2) != null && match.group(1).equals(version)) build = Math.max(build, Integer.parseInt(match.group(2))); } }
            // This fallback runs only when no build was found. A leading number is taken from
            // Implementation-Version, optionally after git-Paper-, so "git-Paper-196 (MC: 1.20.1)"
            // gives build 196.
            ZipEntry manifestEntry = zip.getEntry("META-INF/MANIFEST.MF"); if (build == 0 && manifestEntry != null) try (InputStream input = zip.getInputStream(manifestEntry)) { String implementation = new Manifest(input).getMainAttributes().getValue("Implementation-Version"); if (implementation != null) { Matcher buildMatch = Pattern.compile("^(?:git-Paper-)?(\\d+)(?:-|\\s|$)").matcher(implementation); if (buildMatch.find()) build = Integer.parseInt(buildMatch.group(1)); } }
        } catch (ZipException ignored) {}
        return new Paper(version, build, knownVersions);
    }

    /**
     * Scans only the top level of the plugins folder, and only non-link regular files ending in
     * .jar in any case. Jars without a plugin.yml yield "" and never match a non-empty name.
     */
    static List<Path> namedJars(Path plugins, String name) throws Exception {
        try (Stream<Path> files = Files.list(plugins)) { List<Path> matches = new ArrayList<>(); for (Path jar : files.filter(p -> Files.isRegularFile(p, NO_LINKS) && p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")).toList()) if (name.equalsIgnoreCase(jarProperty(jar, "name"))) matches.add(jar); return matches; }
    }

    /**
     * Matches the key only at the start of a line, so indented nested keys are ignored. The value
     * is trimmed and one surrounding quote is stripped from each end, so name: "ServerTap" gives
     * ServerTap. Non-zip files and a missing plugin.yml give "".
     */
    static String jarProperty(Path jar, String property) throws Exception {
        try (ZipFile zip = new ZipFile(jar.toFile())) { ZipEntry entry = zip.getEntry("plugin.yml"); if (entry == null) return ""; try (InputStream input = zip.getInputStream(entry)) { Matcher match = Pattern.compile("(?m)^" + Pattern.quote(property) + ":\\s*([^\\r\\n]+)").matcher(new String(input.readNBytes(1024 * 1024), StandardCharsets.UTF_8)); return match.find() ? match.group(1).trim().replaceAll("^['\"]|['\"]$", "") : ""; } }
        catch (ZipException ignored) { return ""; }
    }

    /**
     * Takes the first digit run at the start or after a quote or whitespace, skipping a leading
     * "1.". So "1.8.0_392" gives 8, "21.0.2" gives 21, "\"17.0.9\"" gives 17, and no digits gives
     * 0.
     */
    static int feature(String version) { Matcher match = Pattern.compile("(?:^|[\"\\s])(?:1\\.)?(\\d+)").matcher(version); return match.find() ? Integer.parseInt(match.group(1)) : 0; }

    /**
     * Prefers the release file: a line JAVA_VERSION="21.0.2" leaves the quoted text, which feature
     * reads as 21. Without such a line it runs bin/java, and with neither it returns 0.
     */
    static int runtimeFeature(Path java, boolean windows) throws Exception {
        Path release = java.resolve("release"); if (Files.isRegularFile(release)) for (String line : Files.readAllLines(release)) if (line.startsWith("JAVA_VERSION=")) return feature(line.substring("JAVA_VERSION=".length()));
        Path executable = java.resolve(windows ? "bin/java.exe" : "bin/java"); return Files.isRegularFile(executable) ? executableFeature(executable) : 0;
    }

    /**
     * Standard error is merged into the output because java -version prints there. The process
     * gets thirty seconds before it is killed. Output is read only after exit and is capped at
     * 8192 bytes; the text version "21.0.2" yields 21.
     */
    static int executableFeature(Path executable) throws Exception {
        Process process = new ProcessBuilder(executable.toString(), "-version").redirectErrorStream(true).start();
        try { if (!process.waitFor(30, TimeUnit.SECONDS)) { process.destroyForcibly(); throw new IOException("Java version check timed out."); } if (process.exitValue() != 0) throw new IOException("Java could not start."); Matcher match = Pattern.compile("version\\s+\"([^\"]+)\"").matcher(new String(process.getInputStream().readNBytes(8192), StandardCharsets.UTF_8)); return match.find() ? feature(match.group(1)) : 0; }
        finally { process.getInputStream().close(); }
    }

    /**
     * Backslashes become slashes before checking, so Windows-style names are tested the same way.
     * Absolute names, drive-style colons and NUL are refused. For example, "../x" normalizes
     * outside root and is rejected, while "bin/java" resolves under it.
     */
    static Path zipTarget(Path root, String name) throws IOException {
        String portableName = name.replace('\\', '/'); if (portableName.startsWith("/") || portableName.contains(":") || portableName.indexOf('\0') >= 0) throw new IOException("Unsafe path in Java archive."); Path target = root.resolve(portableName).normalize(); if (!target.startsWith(root.normalize())) throw new IOException("Unsafe path in Java archive."); return target;
    }

    /**
     * Caps extraction at 50,000 entries and 2 GiB of written bytes (2L << 30). CREATE_NEW makes an
     * existing file abort the extraction. Parents are created for each file because archives may
     * omit directory entries. Files already written stay in place if a limit is hit.
     */
    static void extractZip(Path archive, Path target) throws IOException {
        Files.createDirectories(target); long extractedBytes = 0; int entryCount = 0;
        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(archive))) { byte[] buffer = new byte[65536]; ZipEntry entry; while ((entry = input.getNextEntry()) != null) { if (++entryCount > 50_000) throw new IOException("Java archive has too many entries."); Path destination = zipTarget(target, entry.getName()); if (entry.isDirectory()) { Files.createDirectories(destination); continue; } Files.createDirectories(destination.getParent()); try (OutputStream output = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW)) { int read; while ((read = input.read(buffer)) != -1) { extractedBytes += read; if (extractedBytes > 2L << 30) throw new IOException("Java archive is too large when extracted."); output.write(buffer, 0, read); } } } }
    }

    /**
     * Reads server.properties as ISO-8859-1, the encoding Properties files use. Only the first
     * level-name line is handed to Properties so its escapes and separators are decoded. A blank
     * name falls back to world. For level-name=survival it returns whichever of survival,
     * survival_nether and survival_the_end exist as directories.
     */
    static List<Path> worldFolders(Path root) throws IOException {
        String name = "world"; Path properties = root.resolve("server.properties"); if (Files.isRegularFile(properties)) try (BufferedReader reader = Files.newBufferedReader(properties, StandardCharsets.ISO_8859_1)) { String line; while ((line = reader.readLine()) != null) if (line.stripLeading().matches("level-name(?:\\s*[:=]|\\s+).*$")) { Properties parsed = new Properties(); parsed.load(new StringReader(line)); name = parsed.getProperty("level-name", "world"); break; } }
        if (name.isBlank()) name = "world"; List<Path> result = new ArrayList<>(); for (String suffix : List.of("", "_nether", "_the_end")) { Path candidate = root.resolve(name + suffix).normalize(); if (!candidate.startsWith(root) || candidate.equals(root)) throw new IOException("World folder is outside this server. Update refused."); checkSafe(root, candidate); if (Files.isDirectory(candidate)) result.add(candidate); }
        return result;
    }

    /**
     * Holds the updater coordination lock plus a lock on every existing world session.lock; on
     * Windows it also checks that paper.jar is not held open. Any failure while building it
     * releases everything taken so far. The failure then surfaces as STOP_MESSAGE with the real
     * cause attached, even when another updater is the cause.
     */
    static final class ServerGuard implements AutoCloseable {
        /**
         * updaterLock records whether this guard owns the coordination lock, so close deletes the
         * lock file only in that case.
         */
        final List<FileChannel> channels = new ArrayList<>(); final List<FileLock> locks = new ArrayList<>(); final Path root; final boolean windows; boolean updaterLock;
        ServerGuard(Path root, List<Path> worlds, boolean windows) throws IOException {
            this.root = root; this.windows = windows;
            try {
                // tryLock returns null when another process holds the lock. That case throws
                // before updaterLock is set, so the other updater's lock file is kept.
                Path coordination = root.resolve(".tti-updater.lock"); UpdaterFiles.checkSafe(root, coordination); FileChannel channel = FileChannel.open(coordination, StandardOpenOption.CREATE, StandardOpenOption.WRITE); channels.add(channel); FileLock lock = channel.tryLock(); if (lock == null) throw new IOException("Another updater is already running."); locks.add(lock); updaterLock = true;
                // session.lock is opened without CREATE, and absent files are skipped. A null
                // tryLock is treated as the server still running.
                for (Path world : worlds) { Path sessionLock = world.resolve("session.lock"); if (!Files.exists(sessionLock)) continue; FileChannel worldChannel = FileChannel.open(sessionLock, StandardOpenOption.WRITE); channels.add(worldChannel); FileLock worldLock = worldChannel.tryLock(); if (worldLock == null) throw new IOException(UpdaterFiles.STOP_MESSAGE); locks.add(worldLock); }
                recheck();
            } catch (Exception first) { close(); throw new IOException(UpdaterFiles.STOP_MESSAGE, first); }
        }
        /**
         * Package-visible, so it can be called again after construction to confirm paper.jar is
         * still free.
         */
        void recheck() throws IOException {
            if (!windows || !Files.exists(root.resolve("paper.jar"))) return;
            // Opening paper.jar without sharing fails while a running server still holds it.
            try (FileChannel lock = FileChannel.open(root.resolve("paper.jar"), Set.of(StandardOpenOption.WRITE, ExtendedOpenOption.NOSHARE_READ, ExtendedOpenOption.NOSHARE_WRITE, ExtendedOpenOption.NOSHARE_DELETE))) { } catch (IOException lockedFile) { throw new IOException(UpdaterFiles.STOP_MESSAGE, lockedFile); }
        }
        /**
         * Locks are released before their channels, and each close swallows its own error so every
         * resource still gets released.
         */
        @Override public void close() { for (FileLock lock : locks) try { lock.close(); } catch (IOException ignored) {} for (FileChannel channel : channels) try { channel.close(); } catch (IOException ignored) {} if (updaterLock) try { Files.deleteIfExists(root.resolve(".tti-updater.lock")); } catch (IOException ignored) {} }
    }

    /**
     * Each change first moves its old paths into the backup under the same relative path, then
     * writes its content (UTF-8, CREATE_NEW) or moves its staged file into place. On success the
     * replaced files stay in the backup. On failure installed paths are deleted and moved files
     * returned in reverse order. A failing rollback becomes RollbackFailure naming the backup;
     * otherwise an IOException wraps the original failure.
     */
    static void apply(Path root, Path backup, List<StandaloneUpdater.Change> changes) throws Exception {
        List<Path[]> moved = new ArrayList<>(); List<Path> installed = new ArrayList<>();
        try {
            for (StandaloneUpdater.Change change : changes) {
                // Each pair is stored as {backup location, original location}, which is the
                // direction a rollback moves it.
                for (Path old : change.old) { Path backupTarget = backup.resolve(root.relativize(old)); move(old, backupTarget); moved.add(new Path[] {backupTarget, old}); }
                // The target is recorded before writing, so a file created but only partly written
                // is still deleted on rollback.
                if (change.content != null) { Files.createDirectories(change.target.getParent()); try (OutputStream out = Files.newOutputStream(change.target, StandardOpenOption.CREATE_NEW)) { installed.add(change.target); out.write(change.content.getBytes(StandardCharsets.UTF_8)); } }
                else if (change.staged != null) { move(change.staged, change.target); installed.add(change.target); }
            }
        } catch (Exception failure) {
            // Installed files are removed before originals come back because move never replaces
            // an existing target.
            try { Collections.reverse(installed); for (Path path : installed) deleteTree(path); Collections.reverse(moved); for (Path[] move : moved) move(move[0], move[1]); }
            catch (Exception rollbackFailure) { throw new RollbackFailure("Update failed and automatic restore could not finish. Keep the server stopped. Restore from " + backup + ". " + rollbackFailure.getMessage()); }
            throw new IOException("Update failed; all replaced files were restored. " + failure.getMessage(), failure);
        }
    }

    /**
     * Without REPLACE_EXISTING, an existing target makes the move fail instead of overwriting it.
     */
    static void move(Path source, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        Files.move(source, target);
    }

    /**
     * Measures usable space on the file store that holds root.
     */
    static void requireSpace(Path root, long required) throws IOException {
        if (Files.getFileStore(root).getUsableSpace() < required) throw new IOException("There is not enough free disk space for downloads and backups.");
    }

    /**
     * The walk includes root itself, and every path is checked so links and special files abort
     * the count. Math.addExact throws on overflow instead of wrapping.
     */
    static long treeSize(Path root) throws IOException {
        long total = 0; try (Stream<Path> paths = Files.walk(root)) { for (Path path : paths.toList()) { rejectLink(path); if (Files.isRegularFile(path, NO_LINKS)) total = Math.addExact(total, Files.size(path)); } }
        return total;
    }

    /**
     * The walk visits parents before children, so each directory exists before its files are
     * copied; the source root maps to target itself. Files named session.lock are skipped. Without
     * REPLACE_EXISTING, any file already in the target aborts the copy.
     */
    static void copyTree(Path source, Path target) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) { for (Path path : paths.toList()) { rejectLink(path); Path destination = target.resolve(source.relativize(path)); if (path.getFileName().toString().equals("session.lock")) continue; if (Files.isDirectory(path, NO_LINKS)) Files.createDirectories(destination); else Files.copy(path, destination, StandardCopyOption.COPY_ATTRIBUTES); } }
    }

    /**
     * Reverse lexical order places children before their parents, so each directory is empty when
     * deleted. A link given as root is deleted itself, because the walk does not follow links.
     */
    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root, NO_LINKS)) return; try (Stream<Path> paths = Files.walk(root)) { for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path); }
    }

    /**
     * Also refuses anything that is neither a file, a directory nor a link. The path must exist or
     * reading its attributes throws.
     */
    static void rejectLink(Path path) throws IOException { if (Files.isSymbolicLink(path) || Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isOther()) throw new IOException("Linked update or world paths are not supported. Update refused."); }
    private static final LinkOption[] NO_LINKS = {LinkOption.NOFOLLOW_LINKS};

    /**
     * The normalized path must lie under root. Then each existing path from the given one up to
     * root is checked for links, so root/plugins/x.jar is refused when plugins is a link. Paths
     * not yet created are skipped, so targets can be checked before they are written.
     */
    static void checkSafe(Path root, Path path) throws IOException {
        if (!path.normalize().startsWith(root)) throw new IOException("Update path is outside the server folder."); for (Path current = path; current != null && current.startsWith(root); current = current.getParent()) if (Files.exists(current, NO_LINKS)) rejectLink(current);
    }

    static List<Path> existing(Path path) { return Files.exists(path) ? List.of(path) : List.of(); }
    /**
     * Both url and sha256 must be non-empty for an asset to count as downloadable.
     */
    static boolean available(Map<?, ?> data) { return !text(data, "url").isEmpty() && !text(data, "sha256").isEmpty(); }
    static void requireAsset(Map<?, ?> data, String name) throws IOException { if (!available(data)) throw new IOException(name + " download metadata is missing."); }
    static String text(Map<?, ?> data, String name) { return UpdateSupport.asString(data.get(name)); }
    /**
     * Both the manifest name and the fallback go through safeFilename.
     */
    static String filename(Map<?, ?> data, String fallback) throws IOException { return safeFilename(text(data, "filename").isEmpty() ? fallback : text(data, "filename")); }
    /**
     * A name must start with a letter or digit and contain only letters, digits, dots,
     * underscores, spaces or hyphens, with no trailing dot or space. So "paper-1.21.jar" passes,
     * while "../x.jar" and "a." are refused.
     */
    static String safeFilename(String name) throws IOException { if (!name.matches("[a-zA-Z0-9][a-zA-Z0-9._ -]*") || name.endsWith(".") || name.endsWith(" ")) throw new IOException("Manifest filename is unsafe."); return name; }

    /**
     * Used for every ServerGuard failure, whatever its cause.
     */
    static final String STOP_MESSAGE = "The server is still running. Type stop in the server window, wait for it to close, then run update.bat again.";
    /**
     * As an IOException subtype, it still reaches handlers for IOException, yet it can be told
     * apart as the case where the automatic restore did not finish.
     */
    static final class RollbackFailure extends IOException { RollbackFailure(String message) { super(message); } }

    /**
     * Newline-joined restore instructions; worlds adds the paragraph on restoring saved worlds
     * together with old Paper and Java.
     */
    static String restoreText(boolean worlds) {
        return "Stop the server before restoring. Keep this backup.\nMove the current versions of the backed-up files/folders out of the server first.\n"
                + "Copy paper.jar, java, plugins/*.jar and TikFinity Profile files from this backup to the same relative paths in the server.\n"
                + "Remove the newly installed ServerTap JAR before restoring a differently named old JAR.\n"
                + "On Mac restore runtime files too. If restoring an older runtime archive without an old java folder, remove the extracted java folder so Start Server.command re-extracts it.\n"
                + (worlds ? "If newer Paper has started, restore ALL saved worlds from worlds/ to their original server-relative paths alongside old Paper and Java. World upgrades cannot be undone without these copies.\n" : "")
                + "User configuration was not changed. Do not merge old and upgraded world data.\n";
    }
}
