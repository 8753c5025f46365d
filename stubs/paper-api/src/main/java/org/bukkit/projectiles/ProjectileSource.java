// Stand-in for the Paper API: something that can launch projectiles.
package org.bukkit.projectiles;

/**
 * Lacks the real interface's launchProjectile methods.
 */
public interface ProjectileSource {
}
