/*
 * Drives every game mode, and the handler used when no game runs, through gifts sent as console
 * commands. Each check reads the streamer's chat and the mode's live state map. enable writes
 * config.yml and starts the server, then gives the streamer distinctive settings and snapshots
 * them. start builds on enable, waits for the arena, records the first solid block under the
 * streamer and checks the overlay. gift only looks at messages that arrive after it is sent.
 * stopAndCheckRestore needs both snapshots from start: it requires the floor block to be natural
 * ground again and the streamer's description to match exactly.
 */
package gg.cyreria.streamgames.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameManager;
import gg.cyreria.streamgames.overlay.OverlayState;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Zombie;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import standin.server.StandInServer;

/** The free modes and the freestyle handler, run through the enabled plug-in on the stand-in server. */
class FreeModesTest {

    /**
     * Each test's server root lives here. enable writes the plug-in's config.yml under it before
     * the server starts, and a second start in the same test reuses whatever the first run saved
     * there.
     */
    @TempDir
    Path dir;
    private StandInServer server;
    private GameManager games;
    private Player streamer;
    /**
     * The streamer's description, taken right after enable sets them up, and compared again after
     * tti stop.
     */
    private String before;
    /**
     * The first non-air block under the streamer once the arena is built. Restore checks that it
     * becomes natural ground again.
     */
    private Block arenaFloor;

    @AfterEach
    void stopServer() {
        // The server is still null when a test fails before enable reaches StandInServer.start.
        if (server != null) {
            server.stop();
        }
        // The overlay state is one per JVM; other test classes count gifters from zero.
        OverlayState.getInstance().reset();
    }

    @Test
    void blockBoss() {
        start("blockboss", "", Material.DIAMOND_PICKAXE);
        gift(1, "+10 HP to the block");
        // The +10 gift lands on 8010, so block HP starts at 8000 here. The 99-coin +500 then
        // brings it to 8510.
        assertEquals(8010, state().get("hp"));
        gift(5, "Gave the streamer food");
        assertTrue(holds(Material.BREAD) || holds(Material.GOLDEN_APPLE));
        gift(99, "+500 HP to the block");
        assertEquals(8510, state().get("hp"));
        gift(499, "Spawned 2 zombies around the block");
        assertEquals(2, server.world().getEntitiesByClass(Zombie.class).size());
        gift(999, "Block is already at full strength!");
        assertNotNull(streamer.getPotionEffect(PotionEffectType.MINING_FATIGUE));
        stopAndCheckRestore();
    }

    @Test
    void wheatSprint() {
        start("wheatsprint", "", Material.IRON_HOE);
        gift(1, "Bonemealed 1 crop");
        gift(5, "Removed 5 seconds from the clock");
        // The 5-coin gift takes 5 seconds off, so 295 means the round clock started at 300.
        assertEquals(295, state().get("timerSeconds"));
        gift(99, "Replaced every wheat crop with flowers");
        gift(499, "Reset the score to 0");
        gift(999, "Flooded the field");
        stopAndCheckRestore();
    }

    @Test
    void paintWars() {
        start("paintwars", "", Material.SNOWBALL);
        gift(1, "Painted 1 random block red");
        assertEquals(1, state().get("redCount"));
        gift(5, "Painted a random 2x2 area red");
        gift(99, "Wildcard painted a random 3x3 area");
        gift(499, "Reset the entire grid to white");
        // After the reset all 225 cells count as white, and this includes the one cell the 1-coin
        // gift painted red.
        assertEquals(225, state().get("whiteCount"));
        gift(999, "Spawned Empowered Red Painter (15s)");
        assertEquals(true, state().get("redPainterActive"));
        stopAndCheckRestore();
    }

    @Test
    void parkourClimb() {
        start("parkourclimb", "", null);
        gift(1, "punched you!");
        gift(99, "jailed");
        assertEquals(3, state().get("jailSeconds"));
        // 80 ticks is four seconds at the usual 20 ticks per second, which outlasts the 3-second
        // jail before the next gift arrives.
        server.tick(80);
        gift(5, "Heart Shield!");
        assertEquals(5, state().get("shieldSeconds"));
        // 30 is a tier of this mode only; gifts.yml hands it on as a 5-coin mapping with its coins.
        gift(30, "Slow-fall");
        assertNotNull(streamer.getPotionEffect(PotionEffectType.SLOW_FALLING));
        gift(499, "Level Skip! +1 level");
        assertEquals(1, state().get("level"));
        gift(999, "SENT BACK!");
        stopAndCheckRestore();
    }

    @Test
    void dropper() {
        start("dropper", "", null);
        gift(1, "PUNCH I");
        gift(5, "huge punch");
        gift(99, "jailed you! 5s");
        gift(499, "(queued until jail ends)");
        // The 499-coin gift comes during the 5-second jail, so it is held in the queue rather than
        // applied.
        assertEquals(1, state().get("queued"));
        // 110 ticks is five and a half seconds, longer than the jail, so by now the queued gift
        // has been applied and the queue is empty.
        server.tick(110);
        assertEquals(0, state().get("queued"));
        gift(999, "INSTANT RESET: back to level 1");
        stopAndCheckRestore();
    }

    @Test
    void streamerVsViewers() {
        start("streamer-vs-viewers", "", Material.DIAMOND_BLOCK);
        gift(1, "dropped 1 TNT!");
        gift(5, "dropped 5 TNT!");
        // One TNT from the 1-coin gift and five from the 5-coin gift give 6 primed TNT.
        assertEquals(6, server.world().getEntitiesByClass(TNTPrimed.class).size());
        gift(99, "sent TNT rain! (20 TNT)");
        gift(499, "raised the shield!");
        assertEquals(10, state().get("shieldSeconds"));
        gift(999, "reset the box!");
        stopAndCheckRestore();
        // The 20-TNT rain is still in the world until stop, and stop must clear every primed TNT,
        // not just restore the arena.
        assertTrue(server.world().getEntitiesByClass(TNTPrimed.class).isEmpty());
    }

    @Test
    void faultlineFreight() {
        start("freight", "", Material.STONE_PICKAXE);
        gift(1, "marked the iron face");
        gift(5, "added a crate to the trolley");
        gift(99, "repaired a shortcut support");
        assertEquals(1, state().get("supportsSolid"));
        gift(499, "dropped 4 rubble blocks");
        gift(999, "dropped 8 rubble blocks");
        // 4 rubble blocks from the 499-coin gift plus 8 from the 999-coin gift give 12.
        assertEquals(12, state().get("rubbleBlocks"));
        stopAndCheckRestore();
    }

    @Test
    void wayfarersLantern() {
        start("lantern", "", Material.IRON_SWORD);
        // The starting fuel depends on the mode, so it is read first and the expected total is
        // built on top of it.
        int fuel = (int) state().get("fuelSeconds");
        gift(1, "sent Cache:");
        gift(5, "sent Oil flask +5 s");
        gift(99, "is hunting the lantern");
        assertEquals(1, state().get("pursuers"));
        gift(499, "sent Guide light +12 s");
        gift(999, "sent Guide light +24 s");
        // Only the oil flask and the two guide lights add fuel here, 5 + 12 + 24 = 41 seconds.
        assertEquals(fuel + 5 + 12 + 24, state().get("fuelSeconds"));
        // The streamer keeps up with the bearer until it lights the first refuge and banks the lane's metres.
        for (int i = 0; i < 2000 && state().get("refugeIndex").equals(0); i++) {
            server.world().getEntities().stream().filter(e -> e.getScoreboardTags().contains("tti_lantern_bearer"))
                    .findFirst().ifPresent(bearer -> streamer.teleport(bearer.getLocation()));
            server.tick(1);
        }
        Map<String, Object> banked = state();
        // The state map's text is the failure message, so a stuck run shows where the expedition
        // ended.
        assertEquals(1, banked.get("refugeIndex"), banked.toString());
        stopAndCheckRestore();
        // The next stream carries the expedition on from its saved refuge and distance.
        server.stop();
        start("lantern", "", Material.IRON_SWORD);
        for (String key : List.of("expeditionId", "expeditionName", "refugeIndex", "bankedDistance")) {
            assertEquals(banked.get(key), state().get(key), key);
        }
    }

    @Test
    void shuttershaftPursuit() {
        start("shuttershaft", "", Material.STONE_PICKAXE);
        gift(1, "marked a soft block");
        gift(99, "recalled the hound");
        gift(499, "dropped the next shutter");
        gift(5, "broke 2 blocks in the shutter");
        gift(999, "added 2 blocks to the shutter");
        stopAndCheckRestore();
    }

    @Test
    void bellwaterSteps() {
        start("bellwater", "", Material.COOKED_BEEF);
        gift(1, "showed the next landings");
        gift(5, "sent a raised stone");
        gift(99, "sent two temporary stones");
        gift(499, "sent a short flood");
        assertEquals(6, state().get("floodSeconds"));
        gift(999, "sent a long flood");
        // The short flood gave 6 seconds, so the long flood adds 12 on top to reach 18.
        assertEquals(18, state().get("floodSeconds"));
        stopAndCheckRestore();
    }

    @Test
    void weirkeepersAscent() {
        start("weirkeeper", "", Material.COOKED_BEEF);
        gift(1, "marked an eddy");
        gift(5, "sent a throw line");
        gift(99, "sent a sluice close");
        assertEquals(5, state().get("calmSeconds"));
        gift(499, "sent a surge");
        gift(999, "sent a big surge");
        // The surge gave 6 seconds and the big surge adds 12, giving 18. The coin-boundary test
        // below sees 12 from the big surge alone.
        assertEquals(18, state().get("surgeSeconds"));
        stopAndCheckRestore();
    }

    @Test
    void lastFerryKitchen() {
        start("ferrykitchen", "", null);
        server.dispatch(server.console(), "tti chat viewerA fish pie");
        // A chat order is answered to the console sender, not the streamer, so CONSOLE's messages
        // are checked here.
        assertEquals("ordered", server.messages(StandInServer.CONSOLE).getLast());
        gift(1, "restocked");
        gift(5, "sent a tray wash");
        assertEquals(6, state().get("cleanTrays"));
        gift(99, "sent a rush order");
        // Three orders include the one placed by chat above.
        assertEquals(3, ((List<?>) state().get("orders")).size());
        gift(499, "sent a patience boost (Patience +8 s)");
        gift(999, "sent a big patience boost (Patience +16 s)");
        stopAndCheckRestore();
    }

    /** With no game running, each tier acts on the one online player. */
    @Test
    void freestyleHandler() {
        // Only enable runs here, so no mode is started and gifts go to the freestyle handler.
        enable("");
        gift(1, "spawned");
        assertFalse(server.world().getEntitiesByClass(Mob.class).isEmpty());
        gift(5, "viewer5");
        assertTrue(Arrays.stream(streamer.getInventory().getContents()).filter(Objects::nonNull).count() > 1);
        int mobs = server.world().getEntitiesByClass(Mob.class).size();
        gift(99, "spawned 3 hostile mobs!");
        // The mob count is read just before the 99-coin gift, so the check does not depend on mobs
        // left from the first gift.
        assertEquals(mobs + 3, server.world().getEntitiesByClass(Mob.class).size());
        gift(499, "triggered TNT rain!");
        assertEquals(5, server.world().getEntitiesByClass(TNTPrimed.class).size());
        gift(999, "triggered a LEGENDARY event");
        // The 999-coin event is handled without a game, so the overlay stays idle.
        assertEquals("idle", OverlayState.getInstance().snapshotState().get("status"));
    }

    /** A gift's tier is the highest one not above its coins, in the mode's own table. */
    @Test
    void coinsBetweenTiersTakeTheTierBelow() {
        start("weirkeeper", "", Material.COOKED_BEEF);
        // 50 coins falls between the 5 and 99 tiers, so it acts as 5. Likewise 498 acts as 99 and
        // 5000 acts as 999.
        gift(50, "sent a throw line");
        gift(498, "sent a sluice close");
        gift(5000, "sent a big surge");
        // Only the big surge fires here (the 498-coin gift maps to the sluice close), so the 12
        // seconds come from it alone.
        assertEquals(12, state().get("surgeSeconds"));
    }

    /** Gifts that arrive while the course is being built wait, then act once it stands. */
    @ParameterizedTest
    @CsvSource({
            "dropper, 5, (queued for the streamer), huge punch",
            "freight, 99, sent a shortcut repair (queued), repaired a shortcut support",
            "lantern, 5, sent Oil flask +5 s (queued), sent Oil flask +5 s",
            "shuttershaft, 99, sent a hound recall (queued), recalled the hound",
            "bellwater, 499, sent a short flood (queued), sent a short flood",
            "weirkeeper, 99, sent a sluice close (queued), sent a sluice close",
            "ferrykitchen, 5, sent a tray wash (queued), sent a tray wash"
    })
    void giftsWhileBuildingAreQueued(String mode, int coins, String queued, String applied) {
        // start is not used because it waits for the build. The gift has to be sent in the same
        // tick as the start command, while the arena is still building.
        enable("");
        server.dispatch(streamer, "tti start " + mode);
        server.dispatch(server.console(), "tti gift " + coins + " early");
        awaitBuilt();
        server.tick(30);
        List<String> seen = server.messages(streamer.getName());
        // The queued notice is located first, so the applied message must come after it. A message
        // containing "queued" does not count as applying the gift.
        int queuedAt = seen.indexOf(seen.stream().filter(m -> m.contains(queued)).findFirst().orElseThrow());
        assertTrue(seen.subList(queuedAt, seen.size()).stream().anyMatch(m -> m.contains(applied) && !m.contains("queued")), seen.toString());
    }

    /** Each timed mode ends when its round timer runs out; the overlay then shows the loss or idle. */
    @ParameterizedTest
    @CsvSource({
            "blockboss, max-round-seconds", "paintwars, round-seconds", "parkourclimb, round-seconds",
            "freight, round-seconds", "lantern, round-seconds", "shuttershaft, round-seconds",
            "bellwater, round-seconds", "weirkeeper, round-seconds", "ferrykitchen, round-seconds"
    })
    void roundTimerEndsTheRun(String mode, String key) {
        // The extra YAML sets game.<mode>.<key> to 2 seconds. For example, freight gets "game:\n
        // freight:\n    round-seconds: 2".
        start(mode, "game:\n  " + mode + ":\n    " + key + ": 2\n", null);
        // 100 ticks is five seconds at 20 per second, which leaves room past the 2-second timer
        // for the mode to end itself.
        server.tick(100);
        Object status = OverlayState.getInstance().snapshotState().get("status");
        assertTrue("lost".equals(status) || "idle".equals(status), mode + " " + status);
        stopAndCheckRestore();
    }

    // --- shared steps ---

    /** Enables the plug-in (no HTTP listeners) and joins the streamer with some state to give back later. */
    private void enable(String config) {
        try {
            Path data = Files.createDirectories(dir.resolve("plugins").resolve("TTInteractiveStreamGames"));
            // The overlay is always turned off, and any test-specific YAML is appended after it in
            // the same file.
            Files.writeString(data.resolve("config.yml"), "overlay:\n  enabled: false\n" + config);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server = StandInServer.start(dir);
        games = ((StreamGamesPlugin) server.plugin()).getGameManager();
        streamer = server.join("Streamer");
        // Every value set here differs from a fresh player's default: position with yaw and pitch,
        // creative mode, food 7, level 3, health 15, flight, Speed, diamonds held in slot 4 and
        // torches in the off hand. A restore that resets anything to default shows up in describe.
        streamer.teleport(new Location(server.world(), 10.5, 64, 10.5, 30f, 10f));
        streamer.setGameMode(GameMode.CREATIVE);
        streamer.setFoodLevel(7);
        streamer.setLevel(3);
        streamer.setHealth(15);
        streamer.setAllowFlight(true);
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 20000, 1));
        streamer.getInventory().setItem(4, new ItemStack(Material.DIAMOND, 3));
        streamer.getInventory().setHeldItemSlot(4);
        streamer.getInventory().setItemInOffHand(new ItemStack(Material.TORCH, 5));
        before = describe(streamer);
    }

    /** Starts the mode as the streamer and waits out its build: placed on its arena, kitted, shown running with a timer. */
    private void start(String mode, String config, Material kit) {
        enable(config);
        server.dispatch(streamer, "tti start " + mode);
        // The confirmation must be the last message the streamer got, right after the command.
        assertEquals("Started game: " + mode, server.messages(streamer.getName()).getLast());
        awaitBuilt();
        Location at = streamer.getLocation();
        arenaFloor = at.getBlock();
        // The walk stops at the first non-air block straight below the streamer's feet.
        while (arenaFloor.getType().isAir()) {
            arenaFloor = arenaFloor.getRelative(0, -1, 0);
        }
        // That floor block must differ from what natural gives for its height, which proves it
        // belongs to the built arena.
        assertNotEquals(natural(arenaFloor.getY()), arenaFloor.getType(), "arena floor under " + at);
        if (kit != null) {
            assertTrue(holds(kit), Arrays.toString(streamer.getInventory().getContents()));
        }
        // The diamonds from enable must be gone, so each mode is shown to take away the streamer's
        // own inventory while it runs.
        assertFalse(holds(Material.DIAMOND));
        Map<String, Object> overlay = OverlayState.getInstance().snapshotState();
        assertEquals(mode, overlay.get("game"));
        assertEquals("running", overlay.get("status"));
        assertTrue(((Map<?, ?>) overlay.get("data")).containsKey("timer"), overlay.toString());
    }

    private void awaitBuilt() {
        // Waits up to 400 ticks while either the status reads building or a building flag is true.
        // If the build never ends, the loop just runs out and later assertions fail.
        for (int i = 0; i < 400 && ("building".equals(state().get("status")) || Boolean.TRUE.equals(state().get("building"))); i++) {
            server.tick(1);
        }
        // One more tick after the build lets the mode finish its first running tick before the
        // test acts.
        server.tick(1);
    }

    /** Sends a gift by command and checks that the streamer is told what it did. */
    private void gift(int coins, String expected) {
        // Messages already in the streamer's list are skipped, so an earlier message with the same
        // text cannot satisfy this check.
        int seen = server.messages(streamer.getName()).size();
        // The sender's name is viewer followed by the coins, for example viewer99.
        server.dispatch(server.console(), "tti gift " + coins + " viewer" + coins);
        // Three ticks give delayed effects and messages time to appear before they are checked.
        server.tick(3);
        List<String> now = server.messages(streamer.getName());
        List<String> fresh = now.subList(seen, now.size());
        assertTrue(fresh.stream().anyMatch(m -> m.contains(expected)), coins + " coins: " + fresh);
    }

    /** tti stop: the arena is gone and the streamer has their place, inventory and state back. */
    private void stopAndCheckRestore() {
        server.dispatch(streamer, "tti stop");
        server.tick(2);
        assertFalse(games.hasActiveGame());
        assertEquals("idle", OverlayState.getInstance().snapshotState().get("status"));
        // The floor block recorded by start has to be natural ground again. For example, a block
        // at y 62 must be dirt.
        assertEquals(natural(arenaFloor.getY()), arenaFloor.getType());
        // Equal descriptions mean location, mode, food, level, health, flight, effect count, held
        // slot, inventory and off hand all came back.
        assertEquals(before, describe(streamer));
    }

    private boolean holds(Material material) {
        return Arrays.stream(streamer.getInventory().getContents()).anyMatch(item -> item != null && item.getType() == material);
    }

    private Map<String, Object> state() {
        return games.getActiveGameState();
    }

    /** The stand-in world's untouched ground at height y. */
    private static Material natural(int y) {
        // For example, y 64 is air, 63 is grass, 60 to 62 are dirt, and 59 and below are stone.
        return y > 63 ? Material.AIR : y == 63 ? Material.GRASS_BLOCK : y >= 60 ? Material.DIRT : Material.STONE;
    }

    private static String describe(Player player) {
        // Effects are compared only by how many are active, so a different effect of the same
        // count would still match.
        return player.getLocation() + " " + player.getGameMode() + " food " + player.getFoodLevel() + " level " + player.getLevel()
                + " health " + player.getHealth() + " flight " + player.getAllowFlight() + " effects " + player.getActivePotionEffects().size()
                + " held " + player.getInventory().getHeldItemSlot() + " " + Arrays.toString(player.getInventory().getContents())
                + " off " + player.getInventory().getItemInOffHand();
    }
}
