/*
 * Runs the plug-in's update check and the "tti update" command end to end. A DownloadServer,
 * started once for the class, serves a manifest and a 1.1.0 plug-in jar from a shared temporary
 * directory. Each test rewrites the manifest through enable before starting a fresh StandInServer,
 * and then waits until the UpdateChecker reports that its check is done. The tests then read log,
 * player and console messages, and the installed jar's version property.
 */
package gg.cyreria.streamgames.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.cyreria.streamgames.StreamGamesPlugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.download.DownloadServer;
import standin.server.StandInServer;

/**
 * The plug-in's fixed manifest URL reaches the stand-in download server on 127.0.0.1:443 through
 * -Djdk.net.hosts.file (Surefire's argLine); the plug-in runs in the stand-in Paper server as 1.0.0.
 */
class PluginUpdateTest {
    /**
     * Static, so it is shared by all tests: new.jar is written once in startDownloads, while
     * version.json is rewritten by each test.
     */
    @TempDir static Path served;
    static DownloadServer downloads;
    @TempDir Path dir;
    StandInServer server;
    UpdateChecker checker;

    @BeforeAll
    static void startDownloads() throws Exception {
        DownloadServer.trustInThisJvm();
        downloads = DownloadServer.start(served, 443);
        // The served jar carries version 1.1.0, which matches the "latest" in the manifests that
        // the install tests write.
        StandaloneUpdaterTest.pluginJar(served.resolve("new.jar"), "1.1.0");
    }

    @AfterAll
    static void stopDownloads() {
        downloads.close();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    void enable(String latest, String minSupported, String sha) throws Exception {
        Files.createDirectories(served.resolve("minecraft"));
        // The manifest gives latest, minSupported, a changelog and the jar's address with its
        // expected sha256, which the install tests compare against the downloaded jar.
        Files.writeString(served.resolve("minecraft/version.json"), "{\"latest\":\"" + latest + "\",\"minSupported\":\""
                + minSupported + "\",\"changelog\":\"Faster games\",\"jar\":{\"url\":\"https://downloads.example/new.jar\","
                + "\"sha256\":\"" + sha + "\"}}");
        Path dataFolder = Files.createDirectories(dir.resolve("plugins/TTInteractiveStreamGames"));
        Files.writeString(dataFolder.resolve("config.yml"), "overlay:\n  enabled: false\n");
        server = StandInServer.start(dir);
        checker = ((StreamGamesPlugin) server.plugin()).getUpdateChecker();
        // Waiting for hasChecked makes every test start from a finished check.
        await(checker::hasChecked);
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times, ticking the server and sleeping 20 ms each time, which is about
        // 10 seconds of waiting before the assertion reports the log.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            server.tick(1);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean(), server.messages("log").toString());
    }

    String log() {
        return server.messages("log").toString();
    }

    @Test
    void newerLatestIsLoggedShownToAdminsOnJoinAndByVersion() throws Exception {
        // latest 1.1.0 is newer than the running 1.0.0, and minSupported 1.0.5 is above it, so
        // both the update and the CRITICAL lines are expected.
        enable("1.1.0", "1.0.5", "0".repeat(64));
        // The check is marked done before its lines are logged, so the test waits for them.
        await(() -> log().contains("Update available! v1.0.0 -> v1.1.0"));
        await(() -> log().contains("CRITICAL: Your version is no longer supported"));
        // The player joins after the check, so the join notice comes from the stored result.
        server.join("admin");
        assertTrue(server.messages("admin").toString().contains("Update available: v1.1.0 - Faster games"),
                server.messages("admin").toString());
        server.dispatch(server.console(), "tti version");
        assertTrue(server.messages(StandInServer.CONSOLE).contains("Update available: Yes (v1.1.0)"),
                server.messages(StandInServer.CONSOLE).toString());
    }

    @Test
    void equalOrOlderLatestIsNotShown() throws Exception {
        // latest equals the running 1.0.0 and minSupported 0.9.0 is below it, so neither line may
        // appear.
        enable("1.0.0", "0.9.0", "0".repeat(64));
        server.join("admin");
        server.dispatch(server.console(), "tti version");
        assertFalse(log().contains("Update available") || log().contains("CRITICAL"), log());
        assertFalse(server.messages("admin").toString().contains("Update available"), server.messages("admin").toString());
        assertTrue(server.messages(StandInServer.CONSOLE).contains("Update available: No"),
                server.messages(StandInServer.CONSOLE).toString());
    }

    @Test
    void updateInstallsTheVerifiedJarAndKeepsTheOldOne() throws Exception {
        // The checksum is computed from the served jar itself, so the downloaded file matches.
        enable("1.1.0", "", UpdateSupport.sha256(served.resolve("new.jar")));
        // A 1.0.0 jar at the plug-in's path gives the update a file to replace.
        Path installed = StandaloneUpdaterTest.pluginJar(dir.resolve("plugins/TTInteractiveStreamGames.jar"), "1.0.0");
        server.dispatch(server.console(), "tti update");
        await(() -> server.messages(StandInServer.CONSOLE).toString().contains("Update installed!"));
        assertEquals("1.1.0", UpdaterFiles.jarProperty(installed, "version"));
        // The replaced 1.0.0 jar is kept beside the new one with a ".old" suffix.
        assertEquals("1.0.0", UpdaterFiles.jarProperty(installed.resolveSibling("TTInteractiveStreamGames.jar.old"), "version"));
    }

    @Test
    void updateWithWrongChecksumIsRefused() throws Exception {
        enable("1.1.0", "", "0".repeat(64));
        Path installed = StandaloneUpdaterTest.pluginJar(dir.resolve("plugins/TTInteractiveStreamGames.jar"), "1.0.0");
        server.dispatch(server.console(), "tti update");
        await(() -> server.messages(StandInServer.CONSOLE).toString().contains("Download integrity check failed"));
        assertEquals("1.0.0", UpdaterFiles.jarProperty(installed, "version"));
        // A refused download leaves the installed jar at 1.0.0 and creates no ".old" copy.
        assertFalse(Files.exists(installed.resolveSibling("TTInteractiveStreamGames.jar.old")));
    }
}
