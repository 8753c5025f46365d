// Stand-in for the Paper API: a sheep.
package org.bukkit.entity;

import org.bukkit.material.Colorable;

public interface Sheep extends Ageable, Colorable {
}
