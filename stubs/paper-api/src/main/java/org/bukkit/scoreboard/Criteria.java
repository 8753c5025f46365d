// Stand-in for the Paper API: what drives an objective's scores; DUMMY means only plug-ins set them.
package org.bukkit.scoreboard;

public interface Criteria {
    /**
     * A fixed lambda; Paper's comes from the server.
     */
    Criteria DUMMY = () -> "dummy";

    String getName();
}
