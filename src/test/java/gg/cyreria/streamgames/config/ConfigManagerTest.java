/*
 * Checks gift tier lookup without a running server. The plugin is initialised by hand on a
 * temporary data folder so that ConfigManager can load the bundled gifts.yml. A lookup returns the
 * mapping for an exact tier, otherwise the highest tier below the coin value, and nothing below
 * the lowest tier.
 */
package gg.cyreria.streamgames.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.cyreria.streamgames.StreamGamesPlugin;

import java.nio.file.Path;

import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigManagerTest {

    @Test
    void giftMappingIsExactTierElseHighestTierBelow(@TempDir Path dataFolder) {
        StreamGamesPlugin plugin = new StreamGamesPlugin();
        // No server is passed to init; loading the gift config needs only the description and the
        // data folder.
        plugin.init(null, new PluginDescriptionFile("TTInteractiveStreamGames", "test",
                StreamGamesPlugin.class.getName()), dataFolder.toFile(), getClass().getClassLoader());
        ConfigManager configManager = new ConfigManager(plugin);
        // Writes the bundled gifts.yml into the empty data folder and reads it.
        configManager.load();

        assertEquals("legendary", configManager.getGiftMapping(999).orElseThrow().getEvent());
        // 150 has no tier of its own, so it takes the highest tier below it, a spawn-mob with
        // count 3.
        GiftMapping between = configManager.getGiftMapping(150).orElseThrow();
        assertEquals("spawn-mob", between.getAction());
        assertEquals(3, between.getCount());
        // 0 is below every tier, so there is no mapping.
        assertTrue(configManager.getGiftMapping(0).isEmpty());
    }
}
