// Stand-in for the Paper API: an object stream for items. The stand-in's ItemStack is Serializable, so the plain
// Java serialization of ObjectOutputStream does the work.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
