package gg.cyreria.streamgames.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdateSupportTest {

    @Test
    void compareVersionsOrdersSegmentsNumericallyAndReleasesAboveSuffixes() {
        assertTrue(UpdateSupport.compareVersions("1.10.0", "1.9.9") > 0);
        assertEquals(0, UpdateSupport.compareVersions("1.2", "1.2.0+build7"));
        assertTrue(UpdateSupport.compareVersions("1.2.0", "1.2.0-beta") > 0);
        assertTrue(UpdateSupport.compareVersions("1.2.0-beta", "1.2.0") < 0);
        assertTrue(UpdateSupport.compareVersions("1.2.0-alpha", "1.2.0-BETA") < 0);
    }

    @Test
    void parseManifestReadsItsFieldsAndRefusesEmptyOrBrokenJson() throws Exception {
        UpdateSupport.VersionManifest manifest = UpdateSupport.parseManifest(
                "{\"latest\":\"1.1.0\",\"minSupported\":\"1.0.0\",\"jar\":{\"url\":\"https://h/a.jar\",\"sha256\":\"ab\"}}",
                "Linux", "amd64");
        assertEquals("1.1.0", manifest.latestVersion());
        assertEquals("1.0.0", manifest.minSupportedVersion());
        assertEquals("https://h/a.jar", manifest.jarUrl());
        assertEquals("ab", manifest.jarSha256());
        assertThrows(Exception.class, () -> UpdateSupport.parseManifest("{}", "Linux", "amd64"));
        assertThrows(Exception.class, () -> UpdateSupport.parseManifest("{\"latest\":", "Linux", "amd64"));
    }
}
