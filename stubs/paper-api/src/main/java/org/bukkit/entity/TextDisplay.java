// Stand-in for the Paper API: a floating text display.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {
    String getText();

    void setText(String text);

    void setLineWidth(int width);

    void setBackgroundColor(Color color);

    void setDefaultBackground(boolean defaultBackground);

    void setTextOpacity(byte opacity);

    void setShadowed(boolean shadow);

    void setSeeThrough(boolean seeThrough);
}
