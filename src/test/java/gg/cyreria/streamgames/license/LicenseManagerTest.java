/*
 * Starts a LicenseServer on a free port and writes config that allows a custom endpoint, points
 * license-verify-url at it and lists one key. Enabling the plugin must then log that key as
 * invalid according to the remote endpoint.
 */
package gg.cyreria.streamgames.license;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.license.LicenseServer;
import standin.server.StandInServer;

class LicenseManagerTest {

    @TempDir
    Path dir;

    @Test
    void keyInConfigIsRefusedAtEnable() throws Exception {
        try (LicenseServer licenses = LicenseServer.start(0)) {
            Path data = Files.createDirectories(dir.resolve("plugins").resolve("TTInteractiveStreamGames"));
            Files.writeString(data.resolve("config.yml"), "overlay:\n  enabled: false\nlicense-allow-custom-endpoint: true\n"
                    + "license-verify-url: " + licenses.verifyUrl() + "\nlicense-keys: [ABCD-EFGH-IJKL-MNOP]\n");
            // The plugin is stopped in finally, inside the try-with-resources, so it shuts down
            // before the LicenseServer closes.
            StandInServer server = StandInServer.start(dir);
            try {
                List<String> log = server.messages("log");
                assertTrue(log.stream().anyMatch(line -> line.endsWith(": invalid license key (verified by remote endpoint)")), log.toString());
            } finally {
                server.stop();
            }
        }
    }
}
