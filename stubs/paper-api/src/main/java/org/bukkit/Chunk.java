// Stand-in for the Paper API: a chunk, implemented by the stand-in server.
package org.bukkit;

import org.bukkit.plugin.Plugin;

public interface Chunk {
    boolean addPluginChunkTicket(Plugin plugin);

    boolean removePluginChunkTicket(Plugin plugin);
}
