// Stand-in for the Paper API: a captured copy of a block, implemented by the stand-in server.
package org.bukkit.block;

public interface BlockState {
    Block getBlock();

    boolean update(boolean force, boolean applyPhysics);
}
