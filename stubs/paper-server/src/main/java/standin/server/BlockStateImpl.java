// Stand-in for the Paper server: a captured copy of a block (type and data, and a chest's contents), which update()
// writes back; chests and signs also reach the block's container and sign text kept by the world.
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper, only CHEST and BARREL blocks get the Chest interface and captured contents, which
 * are copied on capture and copied back by update. In Paper a barrel is a Barrel rather than a
 * Chest, and trapped chests, furnaces, hoppers and other containers also have container states.
 */
final class BlockStateImpl extends Backed {
    private final StandInBlock block;
    private final BlockData data;
    private final ItemStack[] contents;

    private BlockStateImpl(StandInBlock block) {
        this.block = block;
        this.data = block.getBlockData();
        String name = data.getMaterial().name();
        this.contents = name.equals("CHEST") || name.equals("BARREL")
                ? Arrays.stream(container().slots).map(item -> item == null ? null : item.clone()).toArray(ItemStack[]::new)
                : null;
    }

    static BlockState capture(StandInBlock block) {
        BlockStateImpl state = new BlockStateImpl(block);
        String name = state.data.getMaterial().name();
        List<Class<?>> types = new ArrayList<>(List.of(BlockState.class));
        if (state.contents != null) {
            types.addAll(present("org.bukkit.block", "Chest"));
        } else if (name.endsWith("_SIGN")) {
            types.addAll(present("org.bukkit.block", "Sign"));
        }
        return state.bind(types);
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return data.getMaterial();
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    /** Writes the captured type and data (and a chest's contents) back; without force only while the block still has the captured type. */
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && block.getType() != data.getMaterial()) {
            return false;
        }
        block.setBlockData(data, applyPhysics);
        if (contents != null) {
            System.arraycopy(contents, 0, container().slots, 0, contents.length);
        }
        return true;
    }

    public Inventory getBlockInventory() {
        return container();
    }

    private InventoryImpl container() {
        return (InventoryImpl) ((StandInWorld) block.getWorld()).containerAt(block.getX(), block.getY(), block.getZ());
    }

    public SignSide getSide(Side side) {
        return ((StandInWorld) block.getWorld()).signSide(block.getX(), block.getY(), block.getZ(), side);
    }

    /** One side of a sign: colour and glow are kept as properties; nothing reads its lines back, so they are not kept. */
    static final class SideImpl extends Backed {
        static SignSide create() {
            return new SideImpl().bind(List.of(SignSide.class));
        }
    }
}
