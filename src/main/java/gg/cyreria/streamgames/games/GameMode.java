/*
 * Abstract base for the stream game modes. A subclass supplies start, stop, a running flag, event
 * handling and a state map, and it may opt into timerless rounds and chat input, which default to
 * off here. Two helpers are shared: one lengthens outcome titles and one clears mobs from an arena
 * region that is given as a location predicate.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.core.GameEvent;

import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;

/**
 * Base of every game mode. It holds only the mode id; each mode keeps its own plugin, overlay and
 * running state. Constructors must stay cheap and free of side effects, because the game manager
 * builds every registered mode just to ask supportsTimerlessRound().
 */
public abstract class GameMode {

    /**
     * Outcome titles stay at least this long: 3 s for a victory, 6 s for a defeat.
     */
    private static final int VICTORY_TITLE_STAY_TICKS = 60;
    private static final int DEFEAT_TITLE_STAY_TICKS = 120;

    /**
     * Set once by the subclass constructor and never changed; getId returns it as it is.
     */
    private final String id;

    protected GameMode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * A mode that returns without running counts as a failed start; the game manager then calls
     * stop(), so stop() must also cope with a partial start.
     */
    public abstract void start();

    public abstract void stop();

    public abstract boolean isRunning();

    public abstract void handleEvent(GameEvent event);

    /**
     * Never null. The game manager copies the map for the overlay and the HUD.
     */
    public abstract Map<String, Object> getState();

    /**
     * Only modes that can play a round with the round timer switched off override this.
     */
    public boolean supportsTimerlessRound() {
        // Chat input is off by default, so the reply in handleChatInput below is all that a mode
        // without chat offers.
        return false;
    }

    public boolean acceptsChatInput() {
        return false;
    }

    /**
     * The game manager only calls this while acceptsChatInput() is true. Returns the reply for the
     * sender.
     */
    public String handleChatInput(String username, String text) {
        return "No running mode uses chat input.";
    }

    /**
     * Stay time for a title. A "Victory" or "Defeat" title, with or without colour codes, stays
     * at least 60 or 120 ticks; any other title keeps the caller's default. For example
     * ("§cDefeat", 35) gives 120 and ("Cache used", 35) gives 35.
     */
    protected int outcomeTitleStayTicks(String title, int defaultTicks) {
        // Colour codes are stripped, then surrounding spaces are trimmed and the text is
        // lower-cased, so "  VICTORY!" also matches; a null title becomes empty and falls through
        // to the default.
        String plain = title == null ? "" : ChatColor.stripColor(title).trim().toLowerCase(Locale.ROOT);
        if (plain.startsWith("victory")) {
            // Math.max only ever lengthens the stay: a caller default of 200 stays 200.
            return Math.max(defaultTicks, VICTORY_TITLE_STAY_TICKS);
        }
        if (plain.startsWith("defeat")) {
            return Math.max(defaultTicks, DEFEAT_TITLE_STAY_TICKS);
        }
        return defaultTicks;
    }

    /**
     * Removes every mob (hostile or passive, never a player, armor stand or display) whose
     * location the predicate accepts, and returns how many were removed. A null world removes
     * nothing.
     */
    protected int removeArenaMobs(World world, Predicate<Location> inArena) {
        if (world == null) {
            return 0;
        }
        int removed = 0;
        for (Entity entity : world.getEntities()) {
            // The Mob check comes first, so the predicate is only asked about mobs and never about
            // players or other entities.
            if (entity instanceof Mob && inArena.test(entity.getLocation())) {
                entity.remove();
                removed++;
            }
        }
        return removed;
    }
}
