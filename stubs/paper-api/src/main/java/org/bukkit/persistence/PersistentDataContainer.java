// Stand-in for the Paper API: typed plug-in data stored by key.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** The value under the key, or null when there is none or it was stored as another primitive type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
