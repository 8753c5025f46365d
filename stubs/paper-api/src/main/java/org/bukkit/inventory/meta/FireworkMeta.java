// Stand-in for the Paper API: the meta of a firework rocket.
package org.bukkit.inventory.meta;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffect(FireworkEffect effect);

    void setPower(int power);

    FireworkMeta clone();
}
