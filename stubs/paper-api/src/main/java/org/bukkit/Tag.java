// Stand-in for the Paper API: named groups of materials.
package org.bukkit;

import java.util.EnumSet;

public interface Tag<T> {
    /**
     * These tags hold only the listed materials, so other logs and leaves that Bukkit tags test
     * false here.
     */
    Tag<Material> LOGS = EnumSet.of(Material.OAK_LOG, Material.SPRUCE_LOG, Material.STRIPPED_SPRUCE_LOG)::contains;
    Tag<Material> LEAVES = EnumSet.of(Material.OAK_LEAVES)::contains;

    boolean isTagged(T item);
}
