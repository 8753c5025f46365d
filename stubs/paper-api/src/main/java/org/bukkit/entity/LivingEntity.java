// Stand-in for the Paper API: a living entity.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Declares only a subset of Paper's LivingEntity methods.
 */
public interface LivingEntity extends Attributable, Damageable, ProjectileSource {
    Location getEyeLocation();

    Block getTargetBlockExact(int maxDistance);

    boolean addPotionEffect(PotionEffect effect);

    boolean addPotionEffect(PotionEffect effect, boolean force);

    boolean addPotionEffects(Collection<PotionEffect> effects);

    boolean hasPotionEffect(PotionEffectType type);

    PotionEffect getPotionEffect(PotionEffectType type);

    void removePotionEffect(PotionEffectType type);

    Collection<PotionEffect> getActivePotionEffects();

    EntityEquipment getEquipment();

    Player getKiller();

    void playHurtAnimation(float yaw);

    void setAI(boolean ai);

    void setCanPickupItems(boolean pickup);

    void setCollidable(boolean collidable);

    void setNoDamageTicks(int ticks);

    void setRemoveWhenFarAway(boolean remove);
}
