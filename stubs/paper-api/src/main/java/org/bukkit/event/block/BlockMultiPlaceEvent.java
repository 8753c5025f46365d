// Stand-in for the Paper API: a player places a block made of several blocks (a bed, a door).
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private final List<BlockState> states;

    public BlockMultiPlaceEvent(List<BlockState> states, Block placedBlock, Player player) {
        super(placedBlock, player);
        this.states = states;
    }

    /**
     * Returns the list as passed, still mutable; Paper hands out an immutable copy.
     */
    public List<BlockState> getReplacedBlockStates() {
        return states;
    }
}
