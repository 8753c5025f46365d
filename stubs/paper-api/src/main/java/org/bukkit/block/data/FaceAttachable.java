// Stand-in for the Paper API: block data of a block attached to a floor, wall or ceiling.
package org.bukkit.block.data;

public interface FaceAttachable extends BlockData {
    /**
     * Only FLOOR is declared; Bukkit also has WALL and CEILING.
     */
    enum AttachedFace {
        FLOOR
    }

    void setAttachedFace(AttachedFace face);
}
