// Stand-in for the Paper API: an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Declares only a subset of Paper's Player methods.
 */
public interface Player extends HumanEntity {
    boolean isOnline();

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void resetTitle();

    void sendActionBar(String message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    void sendBlockDamage(Location location, float progress, int sourceId);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    float getFlySpeed();

    void setFlySpeed(float value);

    float getWalkSpeed();

    void setWalkSpeed(float value);

    void setSprinting(boolean sprinting);

    float getExp();

    void setExp(float exp);

    int getLevel();

    void setLevel(int level);

    Scoreboard getScoreboard();

    void setScoreboard(Scoreboard scoreboard);
}
