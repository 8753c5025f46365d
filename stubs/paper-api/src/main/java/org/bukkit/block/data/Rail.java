// Stand-in for the Paper API: block data of a rail.
package org.bukkit.block.data;

public interface Rail extends BlockData {
    /**
     * Only EAST_WEST of Bukkit's ten rail shapes is declared.
     */
    enum Shape {
        EAST_WEST
    }

    void setShape(Shape shape);
}
