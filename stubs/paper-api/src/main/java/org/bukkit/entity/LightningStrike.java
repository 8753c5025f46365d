// Stand-in for the Paper API: a lightning strike.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
