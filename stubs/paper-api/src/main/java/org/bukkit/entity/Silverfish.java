// Stand-in for the Paper API: a silverfish.
package org.bukkit.entity;

public interface Silverfish extends Monster {
}
