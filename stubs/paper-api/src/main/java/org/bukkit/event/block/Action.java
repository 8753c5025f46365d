// Stand-in for the Paper API: what kind of click a PlayerInteractEvent is.
package org.bukkit.event.block;

public enum Action {
    /**
     * Paper also has left-click, air and physical actions.
     */
    RIGHT_CLICK_BLOCK
}
