// Stand-in for the Paper API: the meta of a potion.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public interface PotionMeta extends ItemMeta {
    PotionType getBasePotionType();

    void setBasePotionType(PotionType type);

    boolean addCustomEffect(PotionEffect effect, boolean overwrite);

    PotionMeta clone();
}
