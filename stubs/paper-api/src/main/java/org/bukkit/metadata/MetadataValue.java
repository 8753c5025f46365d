// Stand-in for the Paper API: one plug-in's metadata value.
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();
}
