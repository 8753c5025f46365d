/*
 * Checks version ordering and manifest parsing in UpdateSupport directly, without a server.
 */
package gg.cyreria.streamgames.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdateSupportTest {

    @Test
    void compareVersionsOrdersSegmentsNumericallyAndReleasesAboveSuffixes() {
        // Segments compare as numbers: 10 beats 9, which text order would not give.
        assertTrue(UpdateSupport.compareVersions("1.10.0", "1.9.9") > 0);
        // Missing segments count as zero and the +build text is ignored.
        assertEquals(0, UpdateSupport.compareVersions("1.2", "1.2.0+build7"));
        assertTrue(UpdateSupport.compareVersions("1.2.0", "1.2.0-beta") > 0);
        assertTrue(UpdateSupport.compareVersions("1.2.0-beta", "1.2.0") < 0);
        // Suffixes compare without regard to case: as text "a" sorts after "B", yet alpha must
        // come first.
        assertTrue(UpdateSupport.compareVersions("1.2.0-alpha", "1.2.0-BETA") < 0);
    }

    @Test
    void parseManifestRefusesEmptyOrBrokenJson() {
        // Both an empty object and cut-off JSON must throw; the last two arguments give an OS name
        // and an architecture.
        assertThrows(Exception.class, () -> UpdateSupport.parseManifest("{}", "Linux", "amd64"));
        assertThrows(Exception.class, () -> UpdateSupport.parseManifest("{\"latest\":", "Linux", "amd64"));
    }
}
