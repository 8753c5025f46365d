// Stand-in for the Paper API: block data of a bell.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Powerable;

public interface Bell extends Directional, Powerable {
    /**
     * Only FLOOR is declared; Bukkit also has CEILING, SINGLE_WALL and DOUBLE_WALL.
     */
    enum Attachment {
        FLOOR
    }

    void setAttachment(Attachment attachment);
}
