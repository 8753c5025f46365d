// Stand-in for the Paper API: one face of a sign, implemented by the stand-in server.
package org.bukkit.block.sign;

import org.bukkit.DyeColor;

public interface SignSide {
    void setLine(int index, String line);

    void setColor(DyeColor color);

    void setGlowingText(boolean glowing);
}
