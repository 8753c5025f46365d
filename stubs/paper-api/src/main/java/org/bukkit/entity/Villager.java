// Stand-in for the Paper API: a villager.
package org.bukkit.entity;

public interface Villager extends Ageable {
    enum Profession {
        FARMER
    }

    void setProfession(Profession profession);
}
