/*
 * Loads the main plugin config and a separate gifts.yml, turns the "mappings" section of gifts.yml
 * into a map keyed by coin amount, and offers typed getters over the main config that fall back to
 * built-in defaults. load() reloads the main config, registers the round-timer default, copies the
 * bundled gifts.yml into the data folder when it is absent, parses it and publishes a freshly
 * built mapping map. Gift lookups return nothing until load() has run. The map is replaced as a
 * whole, so a reader sees either the old set or the new one, never a half-built one.
 */
package gg.cyreria.streamgames.config;

import gg.cyreria.streamgames.StreamGamesPlugin;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    /**
     * Shared by the default registered in load, the getter and the setter, so all three use the
     * same key.
     */
    public static final String ROUND_TIMER_ENABLED_PATH = "game.timer.enabled";

    private final StreamGamesPlugin plugin;
    private File giftsFile;
    private FileConfiguration giftsConfig;
    /**
     * Built completely in a local map, then assigned in one step; readers copy this field into a
     * local before use so one call works on one snapshot. Iteration order follows the key order
     * read from gifts.yml.
     */
    private volatile Map<Integer, GiftMapping> giftMappings = new LinkedHashMap<>();

    public ConfigManager(StreamGamesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Synchronized so two concurrent loads cannot interleave their assignments to giftsFile and
     * giftsConfig.
     */
    public synchronized void load() {
        plugin.reloadConfig();
        plugin.getConfig().addDefault(ROUND_TIMER_ENABLED_PATH, true);
        ensureGiftsFile();
        giftsConfig = YamlConfiguration.loadConfiguration(giftsFile);
        loadGiftMappings();
    }

    public synchronized void reload() {
        load();
    }

    private void ensureGiftsFile() {
        if (!plugin.getDataFolder().exists()) {
            if (!plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().warning("Could not create plugin data folder.");
            }
        }
        giftsFile = new File(plugin.getDataFolder(), "gifts.yml");
        if (!giftsFile.exists()) {
            // Passing false means an existing file is never overwritten, so user edits survive a
            // reload.
            plugin.saveResource("gifts.yml", false);
        }
    }

    /**
     * When the "mappings" section is missing, an empty map is still published, so every later
     * getGiftMapping call returns empty.
     */
    private void loadGiftMappings() {
        Map<Integer, GiftMapping> loadedMappings = new LinkedHashMap<>();
        ConfigurationSection mappingsSection = giftsConfig.getConfigurationSection("mappings");
        if (mappingsSection == null) {
            plugin.getLogger().warning("No 'mappings' section found in gifts.yml.");
            giftMappings = loadedMappings;
            return;
        }

        for (String key : mappingsSection.getKeys(false)) {
            int coins;
            try {
                // Keys are coin amounts written as text, e.g. "100"; a key such as "small" is
                // logged and skipped rather than aborting the load.
                coins = Integer.parseInt(key);
            } catch (NumberFormatException ex) {
                plugin.getLogger().log(Level.WARNING, "Skipping invalid coin key in gifts.yml: " + key, ex);
                continue;
            }

            ConfigurationSection section = mappingsSection.getConfigurationSection(key);
            // Entries under a coin key that are plain values rather than sections are skipped
            // without a warning.
            if (section == null) {
                continue;
            }
            loadedMappings.put(coins, GiftMapping.fromSection(section));
        }

        giftMappings = loadedMappings;
        plugin.getLogger().info("Loaded " + loadedMappings.size() + " gift mappings from gifts.yml.");
    }

    /**
     * Returns the exact coin match, or else the entry with the largest key not above the amount.
     * With keys 1, 10 and 100: 50 coins gives the 10 mapping, 100 gives 100, and 0 gives empty.
     */
    public Optional<GiftMapping> getGiftMapping(int coins) {
        Map<Integer, GiftMapping> mappings = giftMappings;
        GiftMapping exact = mappings.get(coins);
        if (exact != null) {
            return Optional.of(exact);
        }

        return mappings.entrySet().stream()
                .filter(entry -> entry.getKey() <= coins)
                .max(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue);
    }

    /**
     * Wraps the current snapshot; a later reload publishes a new map and does not change a view
     * already returned.
     */
    public Map<Integer, GiftMapping> getGiftMappings() {
        Map<Integer, GiftMapping> mappings = giftMappings;
        return Collections.unmodifiableMap(mappings);
    }

    /**
     * Each getter reads the live config on every call, so values change after a reload without
     * restarting anything; the second argument is the fallback when the key is missing.
     */
    public String getIntegrationMode() {
        return plugin.getConfig().getString("integration.mode", "command");
    }

    public int getWebhookPort() {
        return plugin.getConfig().getInt("integration.webhook-port", 8585);
    }

    public String getWebhookSecret() {
        return plugin.getConfig().getString("integration.webhook-secret", "");
    }

    public boolean isOverlayEnabled() {
        return plugin.getConfig().getBoolean("overlay.enabled", true);
    }

    public int getOverlayPort() {
        return plugin.getConfig().getInt("overlay.port", 8686);
    }

    public boolean isOverlayGuideVisible() {
        return plugin.getConfig().getBoolean("overlay.guide-visible", false);
    }

    public boolean hasEverEnabledOverlayGuide() {
        return plugin.getConfig().getBoolean("overlay.guide-ever-enabled", false);
    }

    /**
     * A value of 0 turns this cooldown off, since RateLimiter only checks windows whose cooldown
     * is above 0.
     */
    public int getGlobalCooldownMs() {
        return plugin.getConfig().getInt("rate-limiting.global-cooldown-ms", 0);
    }

    public int getPerGiftCooldownMs() {
        return plugin.getConfig().getInt("rate-limiting.per-gift-cooldown-ms", 0);
    }

    public int getPerUserCooldownMs() {
        return plugin.getConfig().getInt("rate-limiting.per-user-cooldown-ms", 0);
    }

    public int getMaxTntPerMinute() {
        return plugin.getConfig().getInt("storm-control.max-tnt-per-minute", 30);
    }

    public int getMaxMobsPerMinute() {
        return plugin.getConfig().getInt("storm-control.max-mobs-per-minute", 50);
    }

    public int getMaxEffectsPerMinute() {
        return plugin.getConfig().getInt("storm-control.max-effects-per-minute", 60);
    }

    public String getOverflowAction() {
        return plugin.getConfig().getString("storm-control.overflow-action", "downgrade");
    }

    public int getQueueMaxSize() {
        return plugin.getConfig().getInt("queue.max-size", 200);
    }

    public int getEventsPerTick() {
        return plugin.getConfig().getInt("queue.events-per-tick", 10);
    }

    public String getDefaultGame() {
        return plugin.getConfig().getString("game.default-game", "blockboss");
    }

    public boolean isAutoStartGame() {
        return plugin.getConfig().getBoolean("game.auto-start", false);
    }

    public boolean isRoundTimerEnabled() {
        return plugin.getConfig().getBoolean(ROUND_TIMER_ENABLED_PATH, true);
    }

    /**
     * Changes the in-memory config and writes it to disk straight away.
     */
    public void setRoundTimerEnabled(boolean enabled) {
        plugin.getConfig().set(ROUND_TIMER_ENABLED_PATH, enabled);
        plugin.saveConfig();
    }
}
