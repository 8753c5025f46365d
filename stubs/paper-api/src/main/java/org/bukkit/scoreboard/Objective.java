// Stand-in for the Paper API: an objective of a scoreboard, implemented by the stand-in server.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

public interface Objective {
    DisplaySlot getDisplaySlot();

    void setDisplaySlot(DisplaySlot slot);

    Score getScore(String entry);

    void numberFormat(NumberFormat format);
}
