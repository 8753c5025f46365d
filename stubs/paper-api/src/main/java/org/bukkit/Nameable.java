// Stand-in for the Paper API: something with a custom name.
package org.bukkit;

public interface Nameable {
    String getCustomName();

    void setCustomName(String name);
}
