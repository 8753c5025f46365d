/*
 * Keeps one expedition's progress between runs and moves it to and from a YAML file through
 * Bukkit's YamlConfiguration. load rebuilds the record from the saved keys. When the file is
 * absent or its id does not parse, load instead makes a fresh record with a random id and zero
 * counters. Callers then change refuge, bankedDistance and outings directly and call save, which
 * writes all five keys back. A failed save is only logged, so the values in memory can run ahead
 * of the file.
 */
package gg.cyreria.streamgames.games;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Wayfarer's Lantern progress kept between streams in lantern-expedition.yml: the refuge the next
 * outing starts from, the distance banked so far and the number of outings. Deleting the file
 * starts a new expedition with a new id.
 */
final class LanternExpedition {

    /**
     * Fixed for the life of the record; a new id only ever comes from fresh().
     */
    final UUID id;
    final String name;
    /** Refuges lit over the whole expedition; the next outing starts from this one. */
    int refuge;
    /** Lane metres banked at lit refuges, over every outing. */
    int bankedDistance;
    int outings;

    private LanternExpedition(UUID id, String name, int refuge, int bankedDistance, int outings) {
        this.id = id;
        this.name = name;
        this.refuge = refuge;
        this.bankedDistance = bankedDistance;
        this.outings = outings;
    }

    /**
     * Reads the saved expedition. A missing file, or one without a valid id, gives a new
     * expedition at refuge 0.
     */
    static LanternExpedition load(File file, Logger logger) {
        if (!file.exists()) {
            return fresh();
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        UUID id;
        try {
            // An id that does not parse lands in the catch, and the rest of the file is then
            // ignored, counters included.
            id = UUID.fromString(yaml.getString("id", ""));
        } catch (IllegalArgumentException ex) {
            logger.warning(file.getName() + " has no valid expedition id; starting a new expedition.");
            return fresh();
        }
        // Missing counters default to 0 and a missing name is rebuilt from the id, so a file that
        // holds only an id still loads.
        return new LanternExpedition(id,
                yaml.getString("name", defaultName(id)),
                yaml.getInt("refuge", 0),
                yaml.getInt("banked-distance", 0),
                yaml.getInt("outings", 0));
    }

    void save(File file, Logger logger) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("id", id.toString());
        yaml.set("name", name);
        yaml.set("refuge", refuge);
        yaml.set("banked-distance", bankedDistance);
        yaml.set("outings", outings);
        // An IOException is logged and not rethrown, so the caller goes on with values that were
        // not saved.
        try {
            yaml.save(file);
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Could not save " + file.getName(), ex);
        }
    }

    private static LanternExpedition fresh() {
        UUID id = UUID.randomUUID();
        return new LanternExpedition(id, defaultName(id), 0, 0, 0);
    }

    /** For example "Expedition 3F2A" from an id starting 3f2a. */
    private static String defaultName(UUID id) {
        // Upper-casing with Locale.ROOT keeps the name the same whatever the server's default
        // locale is.
        return "Expedition " + id.toString().substring(0, 4).toUpperCase(Locale.ROOT);
    }
}
