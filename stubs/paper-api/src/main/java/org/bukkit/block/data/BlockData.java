// Stand-in for the Paper API: the data of a block (its type and properties), implemented by the stand-in server.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData extends Cloneable {
    Material getMaterial();

    BlockData clone();
}
