// Stand-in for the Paper API: a mob with a baby and an adult form.
package org.bukkit.entity;

public interface Ageable extends Mob {
    void setAdult();
}
