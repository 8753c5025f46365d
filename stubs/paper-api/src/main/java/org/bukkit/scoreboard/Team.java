// Stand-in for the Paper API: a team of a scoreboard, implemented by the stand-in server.
package org.bukkit.scoreboard;

public interface Team {
    void setPrefix(String prefix);

    void addEntry(String entry);

    boolean hasEntry(String entry);

    void unregister();
}
