// Stand-in for the Paper API: a minecart that can be ridden.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Minecart;

public interface RideableMinecart extends Minecart {
}
