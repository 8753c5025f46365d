// Stand-in for the Paper API: block data that can be opened.
package org.bukkit.block.data;

public interface Openable extends BlockData {
    void setOpen(boolean open);
}
