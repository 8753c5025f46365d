// Stand-in for the Paper API: the base of plug-ins, named by their description.
package org.bukkit.plugin;

public abstract class PluginBase implements Plugin {
    @Override
    public final String getName() {
        return getDescription().getName();
    }

    @Override
    public final int hashCode() {
        return getName().hashCode();
    }

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof Plugin other && getName().equals(other.getName());
    }
}
