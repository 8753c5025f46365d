package gg.cyreria.streamgames.games;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameManager;
import java.nio.file.Path;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInServer;

class FaultlineFreightModeTest {

    @TempDir
    Path dir;

    /** Braced once, the trolley takes each face's 8 ore to the lift in one trip; the second trip wins. */
    @Test
    void bankingSixteenCratesWins() {
        StandInServer server = StandInServer.start(dir);
        try {
            Player streamer = server.join("Miner");
            server.dispatch(streamer, "tti start freight");
            // Five ticks give the mode time to place its arena and spawn the tagged trolley before
            // the world is searched.
            server.tick(5);
            GameManager games = ((StreamGamesPlugin) server.plugin()).getGameManager();
            World world = server.world();
            // The trolley waits on the lift at local (1, 1, -1).
            Entity trolley = world.getEntities().stream()
                    .filter(entity -> entity.getScoreboardTags().contains("tti_freight")).findFirst().orElseThrow();
            // The lift is one block further along z than the trolley. Stepping x back by one makes
            // x the arena's local x of 0, so the ore offsets below count from there, while y and z
            // are the lift's own.
            Location lift = trolley.getLocation().add(0, 0, 1);
            int x = lift.getBlockX() - 1;
            int y = lift.getBlockY();
            int z = lift.getBlockZ();

            // Hotbar slot 1 is selected first, so the right-click on the trolley is made with
            // whatever the mode placed in that slot.
            streamer.getInventory().setHeldItemSlot(1);
            server.callEvent(new PlayerInteractEntityEvent(streamer, trolley, EquipmentSlot.HAND));
            for (int face = 0; face < 2; face++) {
                // Standing at local x 38 puts the player between the two faces, and the tick lets
                // the server register the move before any block breaks.
                server.move(streamer, new Location(world, x + 38.5, y, z + 0.5));
                server.tick(1);
                for (int i = 0; i < 4; i++) {
                    for (int up = 0; up < 2; up++) {
                        // Face 0 is four columns at x+35 to x+38 along z-5, and face 1 is four
                        // columns at z-2 to z+1 along x+42. Each column is two blocks high, so
                        // each face gives 4 × 2 = 8 breaks.
                        Block ore = face == 0 ? world.getBlockAt(x + 35 + i, y + up, z - 5)
                                : world.getBlockAt(x + 42, y + up, z - 2 + i);
                        server.breakBlock(streamer, ore);
                    }
                }
                // Coming back to the lift and ticking once is what banks the carried load, giving
                // 8 after the first face and 16 after the second.
                server.move(streamer, lift);
                server.tick(1);
                assertEquals(8 * (face + 1), games.getActiveGameState().get("banked"));
            }
            assertEquals("won", games.getActiveGameState().get("status"));
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails, so the temp
            // directory can be cleaned up.
            server.stop();
        }
    }
}
