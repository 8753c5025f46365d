/*
 * Holds one immutable gift tier read from gifts.yml; it is built only through fromSection, which
 * fills in defaults for absent keys.
 */
package gg.cyreria.streamgames.config;

import org.bukkit.configuration.ConfigurationSection;

/**
 * What one coin tier of gifts.yml does: the action, the game-event name for game-event actions,
 * and the count that storm control weighs. Built once per load and never changed, so webhook
 * threads can read it without locking.
 */
public final class GiftMapping {

    private final String action;
    private final String event;
    /**
     * Read as an int with no range check, so zero or a negative value passes through as written.
     */
    private final int count;

    private GiftMapping(String action, String event, int count) {
        this.action = action;
        this.event = event;
        this.count = count;
    }

    /**
     * Reads action, event and count from one tier's section, such as mappings.99. Missing keys
     * give an empty action or event and a count of 1.
     */
    public static GiftMapping fromSection(ConfigurationSection section) {
        return new GiftMapping(
                section.getString("action", ""),
                section.getString("event", ""),
                section.getInt("count", 1)
        );
    }

    public String getAction() {
        return action;
    }

    public String getEvent() {
        return event;
    }

    public int getCount() {
        return count;
    }
}
