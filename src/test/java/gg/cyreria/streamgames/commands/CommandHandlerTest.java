/*
 * Tests for the tti command tree, each run against a StandInServer started with only the config
 * lines that test needs. start writes config.yml and boots the server. run returns only the
 * replies one command produced, by slicing the sender's message log at its size before and after
 * dispatch, and broadcasts counts server-wide lines that contain a text. Tests check replies word
 * for word, along with side effects such as blocks built, config written back, gifts played or
 * dropped, and permission refusals. stop shuts the server down only if the test got as far as
 * starting it.
 */
package gg.cyreria.streamgames.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.license.LicenseServer;
import standin.server.StandInServer;

class CommandHandlerTest {

    /**
     * The exact reply for a locked mode; both the start test and the licence test expect it, the
     * second showing that a refused key leaves the mode locked.
     */
    private static final String LOCKED_SKYDASH =
            "\ud83d\udd12 skydash is part of the Vertical Velocity pack. Unlock it at ttshop.example/minecraft";

    @TempDir
    Path dir;
    private StandInServer server;

    @AfterEach
    void stop() {
        // A test that fails before start has no server to stop.
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the server with these config.yml lines; the overlay's HTTP server stays off. */
    private void start(String... config) throws Exception {
        Path data = Files.createDirectories(dir.resolve("plugins").resolve("TTInteractiveStreamGames"));
        // Each argument becomes one line after the overlay block, so a caller can pass a nested
        // YAML section as one string with embedded newlines.
        Files.writeString(data.resolve("config.yml"), "overlay:\n  enabled: false\n" + String.join("\n", config) + "\n");
        server = StandInServer.start(dir);
        assertTrue(server.plugin().isEnabled());
    }

    /** Runs the command line as the sender and returns the lines it was sent in reply. */
    private List<String> run(CommandSender sender, String line) {
        // Replies to a player are logged under the player's name, and console replies under
        // StandInServer.CONSOLE.
        String recipient = sender instanceof Player player ? player.getName() : StandInServer.CONSOLE;
        int before = server.messages(recipient).size();
        server.dispatch(sender, line);
        List<String> lines = server.messages(recipient);
        // Only lines added after the size taken before dispatch are returned: with 4 lines before
        // and 6 after, the result is the last two.
        return lines.subList(before, lines.size());
    }

    private List<String> console(String line) {
        return run(server.console(), line);
    }

    private long broadcasts(String text) {
        return server.messages(StandInServer.BROADCAST).stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void setupBuildsArenaAroundPlayerAndSavesSpawnButNotFromConsole() throws Exception {
        start();
        // Setup needs a player's position, so from the console it only replies with a refusal.
        assertEquals(List.of("Setup must be run by a player in-game."), console("tti setup"));

        Player player = server.join("streamer");
        run(player, "tti setup");
        // The floor is one below spawn height; the checks below sample the centre block, a floor
        // corner at 7, -7 and a wall block four above the floor.
        int floor = player.getWorld().getSpawnLocation().getBlockY() - 1;
        assertEquals(Material.DIAMOND_BLOCK, server.world().getBlockAt(0, floor + 1, 0).getType());
        assertEquals(Material.GLASS, server.world().getBlockAt(7, floor, -7).getType());
        assertEquals(Material.BARRIER, server.world().getBlockAt(7, floor + 4, 0).getType());
        // The player is moved to the saved spawn, centred on the block and facing yaw 180.
        assertEquals(new Location(server.world(), 0.5, floor + 1, 6.5, 180f, 0f), player.getLocation());
        String saved = Files.readString(dir.resolve("plugins/TTInteractiveStreamGames/config.yml"));
        // The floor height and the spawn's z are written back into config.yml.
        assertTrue(saved.contains("floor-y: " + floor) && saved.contains("z: 6.5"), saved);
    }

    @Test
    void startRefusesUnknownRunningAndLockedGamesAndStopEndsTheGame() throws Exception {
        start();
        Player player = server.join("streamer");
        assertEquals(List.of("Unknown game: nosuchgame"), console("tti start nosuchgame"));
        // Game ids match regardless of case: SkyDash finds skydash, which is then refused as
        // locked.
        assertEquals(List.of(LOCKED_SKYDASH), run(player, "tti start SkyDash"));
        assertTrue(run(player, "tti start blockboss").contains("Started game: blockboss"));
        // Only one game runs at a time, and a second start names the game that is running.
        assertEquals(List.of("A game is already running: blockboss"), run(player, "tti start paintwars"));

        assertEquals(List.of("Stopped active game."), console("tti stop"));
        // A second stop finds nothing left to end.
        assertEquals(List.of("No active game to stop."), console("tti stop"));
    }

    @Test
    void listShowsFreeModesAndLockedModesWithTheirPack() throws Exception {
        start();
        List<String> list = console("tti list");
        assertTrue(list.contains("\u2705 blockboss"), list.toString());
        assertTrue(list.contains("\ud83d\udd12 skydash (Part of Vertical Velocity, $9.99 at ttshop.example/minecraft)"), list.toString());
        // Exactly 30 lines begin with the same prefix the locked skydash line uses.
        assertEquals(30, list.stream().filter(line -> line.startsWith("\ud83d\udd12")).count());
    }

    @Test
    void statusReportsActiveGameQueueAndOverlay() throws Exception {
        start();
        List<String> status = console("tti status");
        // The first reply line is a header and is skipped; the queue is shown as used over
        // capacity.
        assertEquals(List.of("Active game: none", "Queue: 0/200", "Dropped events: 0", "Integration mode: command",
                "Overlay: disabled on port 8686"), status.subList(1, 6));
    }

    @Test
    void overlayToggleTurnsTheGuideOnAndStatusSaysSo() throws Exception {
        start();
        // From the default state, toggle turns the guide on.
        assertEquals("Overlay guide enabled.", console("tti overlay toggle").getFirst());
        assertTrue(console("tti overlay status").contains("In-game gift guide sidebar: ON"));
        // An unknown overlay argument gets only the usage line.
        assertEquals(List.of("Usage: /ttinteractive overlay <toggle|on|off|status>"), console("tti overlay sideways"));
    }

    @Test
    void timerOffIsKeptInConfigAndDropsTheCountdownFromTheHud() throws Exception {
        start();
        Player player = server.join("streamer");
        run(player, "tti start wheatsprint");
        // Twenty ticks, one second, let the HUD send its first action-bar line.
        server.tick(20);
        assertTrue(server.messages("streamer").getLast().startsWith("actionbar Time "), server.messages("streamer").getLast());

        assertEquals(List.of("Round timer disabled for supported timerless modes.", "Current mode Wheat Sprint is timerless now."),
                console("tti timer off"));
        // With the timer off, the action bar shows only the score, 0 of 50.
        assertEquals("actionbar Score 0/50", server.messages("streamer").getLast());
        // The change is written to config.yml as well as applied to the running mode.
        assertTrue(Files.readString(dir.resolve("plugins/TTInteractiveStreamGames/config.yml")).contains("enabled: false"));
        assertEquals(List.of("Usage: /ttinteractive timer <on|off|toggle|status>"), console("tti timer later"));
    }

    @Test
    void reloadRereadsConfigAndGifts() throws Exception {
        start();
        Path data = dir.resolve("plugins/TTInteractiveStreamGames");
        // Both files are replaced on disk while the server runs; only reload makes the plugin read
        // them.
        Files.writeString(data.resolve("config.yml"), "overlay:\n  enabled: false\n  port: 9999\n");
        // gifts.yml now maps only 3 coins, so 1 coin is below every tier and has no mapping.
        Files.writeString(data.resolve("gifts.yml"), "mappings:\n  3:\n    action: give-item\n");

        assertEquals(List.of("Reloaded config.yml and gifts.yml."), console("tti reload"));
        assertTrue(console("tti status").contains("Overlay: disabled on port 9999"));
        assertEquals(List.of("No gift mapping found for 1 coins."), console("tti gift 1 viewer"));
    }

    @Test
    void giftIsRateLimitedAndStormControlledAsConfiguredUnlessBypassed() throws Exception {
        // A 60-second per-user cooldown, plus a limit of two mobs a minute with overflow dropped.
        start("rate-limiting:\n  per-user-cooldown-ms: 60000",
                "storm-control:\n  max-mobs-per-minute: 2\n  overflow-action: drop");
        server.join("streamer");
        for (String line : List.of("tti gift 1 ann", "tti gift 1 ann", "tti gift 1 ben", "tti gift 1 cid", "tti gift 1 dee --bypass")) {
            // Every gift is accepted and queued at first; cooldown and storm control act only when
            // the queue plays it.
            assertTrue(console(line).getFirst().startsWith("Queued gift for "));
            // One tick after each gift lets the queue play it before the next one is sent.
            server.tick(1);
        }
        // ann's second gift is inside her cooldown; cid's would be the third mob of the minute.
        assertEquals(List.of(1L, 1L, 0L, 1L), List.of(broadcasts("ann spawned"), broadcasts("ben spawned"),
                broadcasts("cid spawned"), broadcasts("dee spawned")));
        // Two gifts were refused, but the status counts one dropped event.
        assertTrue(console("tti status").contains("Dropped events: 1"));
        assertEquals(List.of("Invalid coin value: lots"), console("tti gift lots ann"));
    }

    @Test
    void testGiftIsQueuedForTheRunningGame() throws Exception {
        start();
        Player player = server.join("streamer");
        run(player, "tti start blockboss");
        // With blockboss running, the queued test gift is played by that game and broadcast under
        // its tag.
        assertEquals(List.of("Queued test gift for tester (10 coins)."), console("tti test gift 10 tester"));
        server.tick(1);
        assertEquals(1, broadcasts("[BlockBoss] tester -> "));
        // Without a user the command replies with its usage line.
        assertEquals(List.of("Usage: /ttinteractive test gift <coins> <user> [--bypass]"), console("tti test gift 10"));
    }

    @Test
    void autotestQueuesGiftsUntilStopped() throws Exception {
        start();
        // The numbers after the user are the minimum and maximum seconds; a maximum below the
        // minimum is refused.
        assertEquals(List.of("maxSeconds must be greater than or equal to minSeconds."), console("tti autotest start bot 5 2"));
        assertEquals("Auto gift test started for bot.", console("tti autotest start bot 1 1").getFirst());
        // With both bounds at 1 second, 41 ticks see exactly two queued tiers.
        server.tick(41);
        assertEquals(2, broadcasts("[TTI AutoTest] queued tier "));
        assertTrue(console("tti autotest status").contains("Queued events: 2"));

        assertEquals(List.of("Auto gift test stopped."), console("tti autotest stop"));
        // After stop no further tier is queued, so the count stays at 2 through another 40 ticks.
        server.tick(40);
        assertEquals(2, broadcasts("[TTI AutoTest] queued tier "));
        assertEquals(List.of("Auto gift test: stopped"), console("tti autotest status"));
    }

    @Test
    void chatReachesAModeThatTakesChatInput() throws Exception {
        start();
        Player player = server.join("streamer");
        // Chat is refused until a mode that reads chat input is running.
        assertEquals(List.of("No running mode uses chat input."), console("tti chat ann fish pie"));
        run(player, "tti start ferrykitchen");
        server.tick(10);

        // The user name may carry a & colour code; the broadcast check below only needs ann
        // ordered Fish Pie somewhere.
        assertEquals(List.of("ordered"), console("tti chat &cann fish pie"));
        assertEquals(1, broadcasts("ann ordered Fish Pie"));
        assertEquals(List.of("Usage: /ttinteractive chat <user> <text...>"), console("tti chat ann"));
    }

    @Test
    void licenseKeyRefusedByTheLicenceServerLeavesDlcLocked() throws Exception {
        // Port 0 lets the licence server take any free port; the custom-endpoint flag lets the
        // plugin use that verify URL.
        try (LicenseServer licenses = LicenseServer.start(0)) {
            start("license-allow-custom-endpoint: true", "license-verify-url: " + licenses.verifyUrl());
            // Keys under 12 characters are refused before anything is sent for verification.
            assertEquals(List.of("License key is too short (min 12 characters)."), console("tti license add SHORT"));

            assertEquals("License key added.", console("tti license add ABCD-EFGH-IJKL-MNOP").getFirst());
            // Verification does not finish within the command, so the loop ticks and sleeps for up
            // to about five seconds until the console reports it.
            for (int i = 0; i < 500 && !server.messages(StandInServer.CONSOLE).contains("License verification complete."); i++) {
                server.tick(1);
                Thread.sleep(10);
            }
            assertTrue(console("tti license status").contains("DLC status: Locked"));
            // Listed keys show only the first and last two characters: the 19-character key keeps
            // AB and OP with 15 stars between.
            assertEquals(List.of("Registered license keys:", "- AB***************OP"), console("tti license list"));
            assertEquals(List.of(LOCKED_SKYDASH), run(server.join("streamer"), "tti start skydash"));
            // Refused by the stand-in, not failed for want of an answer.
            assertTrue(server.messages("log").stream().noneMatch(line -> line.contains("verification failed")), server.messages("log").toString());

            assertEquals(List.of("No matching license key found."), console("tti license remove nothing-like-it"));
            // A fragment of the key, MNOP, is enough to find and remove it.
            assertEquals("License key removed.", console("tti license remove MNOP").getFirst());
            assertEquals(List.of("No license keys registered."), console("tti license list"));
            // clear takes no arguments, so any extra word gives the usage line.
            assertEquals(List.of("Usage: /ttinteractive license clear"), console("tti license clear now"));
        }
    }

    @Test
    void tabCompletesSubcommandsAndGameIds() throws Exception {
        start();
        // Completions match the typed prefix and come back in string order.
        assertEquals(List.of("setup", "start", "status", "stop"), server.complete(server.console(), "tti s"));
        // Prefix matching ignores case: SK still finds skydash.
        assertEquals(List.of("skydash"), server.complete(server.console(), "tti start SK"));
        // Coin tiers are offered as strings in string order, so 499 comes before 5.
        assertEquals(List.of("1", "499", "5", "99", "999"), server.complete(server.console(), "tti gift "));
    }

    @Test
    void playersNeedAdminForGameCommandsAndOverrideForBypass() throws Exception {
        start();
        Player player = server.join("viewer");
        // permit with false takes the permission away from this player.
        server.permit("viewer", "ttinteractive.admin", false);
        assertEquals("You don't have permission for this command.", run(player, "tti start blockboss").getFirst());
        // list stays open to a player without admin.
        assertEquals("Available games:", run(player, "tti list").getFirst());

        server.permit("viewer", "ttinteractive.play", false);
        // Without play as well, even status is refused.
        assertEquals("You don't have permission for this command.", run(player, "tti status").getFirst());

        server.permit("viewer", "ttinteractive.admin", true);
        server.permit("viewer", "ttinteractive.override", false);
        assertEquals("Queued gift for ann (5 coins).", run(player, "tti gift 5 ann").getFirst());
        // --bypass needs override on top of admin.
        assertEquals("You don't have permission for this command.", run(player, "tti gift 5 ann --bypass").getFirst());
    }
}
