// Stand-in for the Paper API: the two faces of a sign.
package org.bukkit.block.sign;

public enum Side {
    FRONT,
    BACK
}
