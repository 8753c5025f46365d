// Stand-in for the Paper API: a minecart.
package org.bukkit.entity;

public interface Minecart extends Vehicle {
    void setMaxSpeed(double speed);

    void setSlowWhenEmpty(boolean slow);
}
