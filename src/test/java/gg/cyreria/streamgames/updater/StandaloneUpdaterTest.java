/*
 * Drives the command-line updater's run method, which takes a plugins folder and options and
 * returns an exit code, against a local HTTPS download server. Each test writes version.json with
 * manifest, which also puts the server's port into the jar URL. Tests compare a sorted listing of
 * the server folder before and after to prove that refused or dry runs touch nothing. pluginJar
 * builds the minimal jars used here and by PluginUpdateTest.
 */
package gg.cyreria.streamgames.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.download.DownloadServer;

class StandaloneUpdaterTest {
    @TempDir static Path served;
    static DownloadServer server;
    @TempDir Path root;
    Path plugins;
    Path installed;

    @BeforeAll
    static void startServer() throws Exception {
        DownloadServer.trustInThisJvm();
        // Port 0 takes any free port; manifest reads it back so its URLs point at this server.
        server = DownloadServer.start(served, 0);
        pluginJar(served.resolve("new.jar"), "1.1.0");
    }

    @AfterAll
    static void stopServer() {
        server.close();
    }

    @BeforeEach
    void serverFolder() throws Exception {
        plugins = Files.createDirectories(root.resolve("plugins"));
        // Each test starts from a fresh plugins folder holding an installed 1.0.0 jar.
        installed = pluginJar(plugins.resolve("TTInteractiveStreamGames.jar"), "1.0.0");
    }

    /**
     * Writes a jar whose only entry is plugin.yml with a name and the given version; the tests
     * read that version back with jarProperty.
     */
    static Path pluginJar(Path path, String version) throws Exception {
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(path))) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write(("name: TTInteractiveStreamGames\nversion: " + version + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return path;
    }

    static String manifest(String sha) throws Exception {
        String url = "https://localhost:" + server.port() + "/";
        Files.writeString(served.resolve("version.json"), "{\"latest\":\"1.1.0\",\"jar\":{\"url\":\"" + url
                + "new.jar\",\"sha256\":\"" + sha + "\",\"sizeBytes\":" + Files.size(served.resolve("new.jar")) + "}}");
        return url + "version.json";
    }

    /**
     * Every path under folder, sorted so walk order does not matter; equal listings mean nothing
     * was added, removed or renamed, though changed contents would not show.
     */
    static String listing(Path folder) throws Exception {
        try (Stream<Path> files = Files.walk(folder)) {
            return files.map(Path::toString).sorted().toList().toString();
        }
    }

    @Test
    void dryRunChangesNothingThenRealRunBacksUpAndApplies() throws Exception {
        String url = manifest(UpdateSupport.sha256(served.resolve("new.jar")));
        String before = listing(root);
        // --dry-run exits 0 but must leave the tree exactly as it was.
        assertEquals(0, StandaloneUpdater.run(new String[] {plugins.toString(), "--manifest", url, "--dry-run"}));
        assertEquals(before, listing(root));

        assertEquals(0, StandaloneUpdater.run(new String[] {plugins.toString(), "--manifest", url}));
        assertEquals("1.1.0", UpdaterFiles.jarProperty(installed, "version"));
        // The real run puts a backup folder under backups, beside plugins, holding the old jar at
        // its relative path and a RESTORE.txt.
        try (Stream<Path> backups = Files.list(root.resolve("backups"))) {
            Path backup = backups.findFirst().orElseThrow();
            assertEquals("1.0.0", UpdaterFiles.jarProperty(backup.resolve("plugins/TTInteractiveStreamGames.jar"), "version"));
            assertTrue(Files.exists(backup.resolve("RESTORE.txt")));
        }
    }

    @Test
    void wrongChecksumIsRefusedAndNothingChanges() throws Exception {
        String url = manifest("0".repeat(64));
        String before = listing(root);
        // Exit code 1 and no change at all, not even a backup.
        assertEquals(1, StandaloneUpdater.run(new String[] {plugins.toString(), "--manifest", url}));
        assertEquals(before, listing(root));
        assertEquals("1.0.0", UpdaterFiles.jarProperty(installed, "version"));
    }

    @Test
    void badArgumentOrFolderNotNamedPluginsIsRefused() throws Exception {
        String url = manifest(UpdateSupport.sha256(served.resolve("new.jar")));
        // A repeated --manifest and an unknown --force both fail with 1.
        assertEquals(1, StandaloneUpdater.run(new String[] {plugins.toString(), "--manifest", url, "--manifest"}));
        assertEquals(1, StandaloneUpdater.run(new String[] {plugins.toString(), "--manifest", url, "--force"}));
        assertEquals("1.0.0", UpdaterFiles.jarProperty(installed, "version"));
        Path other = Files.createDirectories(root.resolve("mods"));
        pluginJar(other.resolve("TTInteractiveStreamGames.jar"), "1.0.0");
        // A folder not named plugins is refused even though it holds the jar.
        assertEquals(1, StandaloneUpdater.run(new String[] {other.toString(), "--manifest", url}));
        assertEquals("1.0.0", UpdaterFiles.jarProperty(other.resolve("TTInteractiveStreamGames.jar"), "version"));
        // None of the refused runs made a backup folder.
        assertFalse(Files.exists(root.resolve("backups")));
    }
}
