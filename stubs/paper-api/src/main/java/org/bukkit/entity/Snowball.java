// Stand-in for the Paper API: a thrown snowball.
package org.bukkit.entity;

public interface Snowball extends Projectile {
}
