// Stand-in for the Paper server: block data. Each material gets the block-data interfaces of its kind (crops are
// Ageable, doors are Door, iron bars are MultipleFacing, ...); the values set on it are kept and read back.
package standin.server;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

final class BlockDataImpl extends Backed {
    private static final String DATA = "org.bukkit.block.data";
    private static final String TYPE = "org.bukkit.block.data.type";

    private final Material material;
    private final Set<BlockFace> faces = EnumSet.noneOf(BlockFace.class);

    private BlockDataImpl(Material material) {
        this.material = material;
    }

    static BlockData create(Material material) {
        return new BlockDataImpl(material).bind(interfaces(material.name()));
    }

    /** The block-data interfaces of a material, as far as the API stand-in declares them. */
    static List<Class<?>> interfaces(String name) {
        List<Class<?>> out = new ArrayList<>();
        out.add(BlockData.class);
        if (name.endsWith("_TRAPDOOR")) {
            out.addAll(present(TYPE, "TrapDoor"));
            out.addAll(present(DATA, "Bisected", "Directional", "Openable", "Powerable", "Waterlogged"));
        } else if (name.endsWith("_DOOR")) {
            out.addAll(present(TYPE, "Door"));
            out.addAll(present(DATA, "Bisected", "Directional", "Openable", "Powerable"));
        } else if (name.endsWith("_FENCE_GATE")) {
            out.addAll(present(TYPE, "Gate"));
            out.addAll(present(DATA, "Directional", "Openable", "Powerable"));
        } else if (name.endsWith("_STAIRS")) {
            out.addAll(present(TYPE, "Stairs"));
            out.addAll(present(DATA, "Bisected", "Directional", "Waterlogged"));
        } else if (name.endsWith("_SLAB")) {
            out.addAll(present(TYPE, "Slab"));
            out.addAll(present(DATA, "Waterlogged"));
        } else if (name.endsWith("_FENCE") || name.equals("IRON_BARS") || name.endsWith("GLASS_PANE")) {
            out.addAll(present(DATA, "MultipleFacing", "Waterlogged"));
        } else if (name.endsWith("_SIGN")) {
            out.addAll(present(DATA, "Rotatable", "Waterlogged"));
        } else if (name.endsWith("_HEAD") || name.endsWith("_SKULL")) {
            out.addAll(present(DATA, "Rotatable"));
        }
        switch (name) {
            case "WHEAT", "CARROTS", "POTATOES", "BEETROOTS", "MELON_STEM", "PUMPKIN_STEM", "NETHER_WART" ->
                    out.addAll(present(DATA, "Ageable"));
            case "LADDER" -> {
                out.addAll(present(TYPE, "Ladder"));
                out.addAll(present(DATA, "Directional", "Waterlogged"));
            }
            case "LANTERN", "SOUL_LANTERN" -> {
                out.addAll(present(TYPE, "Lantern"));
                out.addAll(present(DATA, "Waterlogged"));
            }
            case "BELL" -> {
                out.addAll(present(TYPE, "Bell"));
                out.addAll(present(DATA, "Directional", "Powerable"));
            }
            case "WATER", "LAVA", "WATER_CAULDRON" -> out.addAll(present(DATA, "Levelled"));
            case "REDSTONE_LAMP", "REDSTONE_ORE" -> out.addAll(present(DATA, "Lightable"));
            case "CAMPFIRE", "SOUL_CAMPFIRE" -> out.addAll(present(DATA, "Lightable", "Directional", "Waterlogged"));
            case "FURNACE", "SMOKER", "BLAST_FURNACE" -> out.addAll(present(DATA, "Lightable", "Directional"));
            case "CHEST", "BARREL" -> out.addAll(present(DATA, "Directional"));
            case "RAIL" -> out.addAll(present(DATA, "Rail"));
            case "POWERED_RAIL" -> out.addAll(present(DATA, "Rail", "Powerable"));
            case "GRINDSTONE" -> out.addAll(present(DATA, "Directional", "FaceAttachable"));
            case "TRIPWIRE_HOOK" -> out.addAll(present(DATA, "Directional", "Powerable"));
            case "LIGHTNING_ROD" -> out.addAll(present(DATA, "Directional", "Powerable", "Waterlogged"));
            // A block Paper gives data interfaces to but not named above, such as a log
            // (Orientable), gets BlockData alone, so a cast to that interface fails.
            default -> {
                // a plain block: BlockData alone
            }
        }
        return out;
    }

    public Material getMaterial() {
        return material;
    }

    public BlockData clone() {
        BlockDataImpl copy = new BlockDataImpl(material);
        copy.props.putAll(props);
        copy.faces.addAll(faces);
        return copy.bind(List.of(self.getClass().getInterfaces()));
    }

    public int getMaximumAge() {
        return switch (material.name()) {
            case "BEETROOTS", "NETHER_WART" -> 3;
            default -> 7;
        };
    }

    public void setFace(BlockFace face, boolean has) {
        if (has) {
            faces.add(face);
        } else {
            faces.remove(face);
        }
    }

    /**
     * Only values set so far appear, in Java map and set form, e.g. minecraft:oak_door{Open=true};
     * Paper lists every property of the block in square brackets.
     */
    public String getAsString() {
        return "minecraft:" + material.name().toLowerCase(java.util.Locale.ROOT) + (props.isEmpty() ? "" : props)
                + (faces.isEmpty() ? "" : faces);
    }

    @Override
    public String toString() {
        return getAsString();
    }

    /** Two block data are equal when their material and every value set on them are equal. */
    @Override
    public boolean equals(Object other) {
        // A value set to its default still counts: a new door and one after setOpen(false) differ
        // here, though Paper treats both as the same closed door.
        return Backed.of(other) instanceof BlockDataImpl that && material == that.material
                && props.equals(that.props) && faces.equals(that.faces);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + props.hashCode();
    }
}
