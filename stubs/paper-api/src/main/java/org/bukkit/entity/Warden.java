// Stand-in for the Paper API: a warden.
package org.bukkit.entity;

public interface Warden extends Monster {
}
