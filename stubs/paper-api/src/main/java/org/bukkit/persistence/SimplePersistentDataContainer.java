// Stand-in for the Paper API: not in the real API; the in-memory PersistentDataContainer that item metas use.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.HashMap;
import org.bukkit.NamespacedKey;

public final class SimplePersistentDataContainer implements PersistentDataContainer, Serializable {
    private final HashMap<NamespacedKey, Object> values = new HashMap<>();

    public SimplePersistentDataContainer() {
    }

    public SimplePersistentDataContainer(SimplePersistentDataContainer other) {
        values.putAll(other.values);
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        values.put(key, type.toPrimitive(value));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null || !type.getPrimitiveType().isInstance(value)) {
            // A value stored as another primitive type gives null here, while Paper throws
            // IllegalArgumentException.
            return null;
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(value));
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SimplePersistentDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
