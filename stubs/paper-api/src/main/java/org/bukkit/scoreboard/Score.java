// Stand-in for the Paper API: an entry's score in an objective, implemented by the stand-in server.
package org.bukkit.scoreboard;

public interface Score {
    void setScore(int score);
}
