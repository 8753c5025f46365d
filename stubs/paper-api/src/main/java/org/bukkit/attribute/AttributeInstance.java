// Stand-in for the Paper API: one attribute of an entity, implemented by the stand-in server.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getBaseValue();

    void setBaseValue(double value);

    double getValue();
}
