// Stand-in for the Paper API: something that holds plug-in metadata.
package org.bukkit.metadata;

public interface Metadatable {
    boolean hasMetadata(String metadataKey);

    void setMetadata(String metadataKey, MetadataValue newMetadataValue);
}
