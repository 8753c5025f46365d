// Stand-in for the Paper API: a chicken.
package org.bukkit.entity;

public interface Chicken extends Ageable {
}
