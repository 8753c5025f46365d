// Stand-in for the Paper API: the animations of a PlayerAnimationEvent.
package org.bukkit.event.player;

public enum PlayerAnimationType {
    /**
     * Paper also has OFF_ARM_SWING.
     */
    ARM_SWING
}
