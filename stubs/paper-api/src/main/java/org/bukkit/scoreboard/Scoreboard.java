// Stand-in for the Paper API: a scoreboard, implemented by the stand-in server.
package org.bukkit.scoreboard;

public interface Scoreboard {
    Objective registerNewObjective(String name, Criteria criteria, String displayName);

    Objective getObjective(String name);

    Team registerNewTeam(String name);

    Team getTeam(String name);

    void resetScores(String entry);
}
