// Stand-in for the Paper API: a display entity (text or item).
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {
    enum Billboard {
        FIXED,
        CENTER
    }

    /** Block and sky light levels (0 to 15) for a display. */
    record Brightness(int blockLight, int skyLight) {
        public Brightness {
            if (blockLight < 0 || blockLight > 15 || skyLight < 0 || skyLight > 15) {
                throw new IllegalArgumentException("Light levels must be between 0 and 15");
            }
        }
    }

    void setTransformation(Transformation transformation);

    void setBillboard(Billboard billboard);

    void setBrightness(Brightness brightness);

    void setViewRange(float range);

    void setDisplayWidth(float width);

    void setDisplayHeight(float height);
}
