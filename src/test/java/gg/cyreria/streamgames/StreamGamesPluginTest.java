/*
 * End-to-end tests that boot the plugin inside StandInServer from a temporary folder and drive it
 * only through commands, ticks, joins and quits. Before each test, enable writes a config.yml and
 * then starts the server, so the plugin reads that file as it enables; stop shuts the server down
 * afterwards. Results are read back from OverlayState's snapshot, from a player's inventory, game
 * mode and position, from the game manager's active game and from the sidebar.
 */
package gg.cyreria.streamgames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.cyreria.streamgames.core.GameManager;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

class StreamGamesPluginTest {

    @TempDir
    Path dir;
    private StandInServer server;

    @BeforeEach
    void enable() throws Exception {
        // No HTTP listener in tests; the overlay state is read directly.
        Path dataFolder = Files.createDirectories(dir.resolve("plugins").resolve("TTInteractiveStreamGames"));
        // Written before the server starts so the plugin reads it on enable; the limit of 5 TNT
        // per minute is what the storm-control test overflows.
        Files.writeString(dataFolder.resolve("config.yml"), "overlay:\n  enabled: false\nstorm-control:\n  max-tnt-per-minute: 5\n");
        server = StandInServer.start(dir);
        assertTrue(server.plugin().isEnabled());
        // A SEVERE log line means part of enabling failed even though isEnabled is true; the whole
        // log becomes the failure message.
        assertTrue(server.messages("log").stream().noneMatch(line -> line.startsWith("SEVERE")), server.messages("log").toString());
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void giftQueuedByCommandReachesGameManagerAndOverlayState() {
        server.dispatch(server.console(), "tti gift 5 queuedViewer");
        // The command only queues the gift, so a few ticks must pass before the overlay state
        // shows it.
        server.tick(3);

        Map<String, Object> state = OverlayState.getInstance().snapshotState();
        List<?> topGifters = (List<?>) state.get("topGifters");
        // Even with no game running, the gift counts in the top-gifter table as 5 coins and 1
        // gift.
        assertTrue(topGifters.contains(Map.of("username", "queuedViewer", "coins", 5, "gifts", 1)), topGifters.toString());
        // Written by the freestyle handler, which the game manager hands gifts to while no game runs.
        assertTrue(state.get("recentEvents").toString()
                .contains("Freestyle: queuedViewer sent 5 coin(s) but no players were online"), state.toString());
        assertEquals("idle", state.get("status"));
    }

    @Test
    void giftOverStormLimitIsShownButNotPlayedUnlessBypassed() {
        // 499 is tnt-rain with count 5, so with the default overflow action, downgrade, the second overflows.
        server.dispatch(server.console(), "tti gift 499 first");
        server.dispatch(server.console(), "tti gift 499 second");
        // --bypass skips storm control, so the third gift plays although it is over the limit as
        // well.
        server.dispatch(server.console(), "tti gift 499 third --bypass");
        server.tick(3);

        Map<String, Object> state = OverlayState.getInstance().snapshotState();
        // The overflowed gift is still counted among top gifters even though the freestyle handler
        // never played it.
        assertTrue(((List<?>) state.get("topGifters")).contains(Map.of("username", "second", "coins", 499, "gifts", 1)), state.toString());
        String recent = state.get("recentEvents").toString();
        assertTrue(recent.contains("Freestyle: first sent") && recent.contains("Freestyle: third sent"), recent);
        assertFalse(recent.contains("Freestyle: second sent"), recent);
    }

    @Test
    void streamerWhoQuitBeforeTheStopGetsTheirStateBackOnRejoin() {
        Player alex = server.join("alex");
        alex.getInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        alex.setGameMode(GameMode.CREATIVE);
        Location before = alex.getLocation();
        server.dispatch(alex, "tti start blockboss");
        // The quit comes before the stop, so the saved game mode, inventory and position can only
        // be given back when alex joins again.
        server.quit("alex");
        server.dispatch(server.console(), "tti stop");

        alex = server.join("alex");
        assertEquals(GameMode.CREATIVE, alex.getGameMode());
        assertEquals(List.of("DIAMOND x3"), Arrays.stream(alex.getInventory().getContents())
                .filter(Objects::nonNull).map(item -> item.getType() + " x" + item.getAmount()).toList());
        // Only coordinates are compared; toVector leaves out the world, yaw and pitch.
        assertEquals(before.toVector(), alex.getLocation().toVector());
    }

    @Test
    void autoStartWaitsForTheConfiguredStreamerToJoin() throws Exception {
        // Joining once gives alex the UUID that is then written as streamer-uuid for the next
        // start.
        UUID streamer = server.join("alex").getUniqueId();
        // The server is stopped first so that the rewritten config.yml is read by the next start.
        server.stop();
        Files.writeString(dir.resolve("plugins/TTInteractiveStreamGames/config.yml"), "overlay:\n  enabled: false\n"
                + "game:\n  auto-start: true\n  default-game: blockboss\nsetup:\n  streamer-uuid: " + streamer + "\n");
        server = StandInServer.start(dir);
        GameManager games = ((StreamGamesPlugin) server.plugin()).getGameManager();

        // Another player joining must not trigger auto-start; only the configured streamer does.
        server.join("bob");
        server.tick(2);
        assertEquals("none", games.getActiveGameName());
        server.join("alex");
        server.tick(2);
        assertEquals("blockboss", games.getActiveGameName());
    }

    @Test
    void overlayGuideShowsSidebarToPlayersUntilTurnedOff() {
        Player player = server.join("streamer");
        server.dispatch(server.console(), "tti overlay on");
        List<String> sidebar = server.sidebar(player).stream().map(ChatColor::stripColor).toList();
        // Colour codes are stripped before comparing; the first and last lines are the lowest and
        // highest gift tiers.
        assertEquals("1+ 1-3 random passive mobs", sidebar.getFirst());
        assertEquals("999+ Legendary chaos event", sidebar.getLast());

        server.dispatch(server.console(), "tti overlay off");
        // Turning the guide off leaves the player with no sidebar lines at all.
        assertTrue(server.sidebar(player).isEmpty(), server.sidebar(player).toString());
    }
}
