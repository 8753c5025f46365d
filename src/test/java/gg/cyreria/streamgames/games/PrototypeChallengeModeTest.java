/*
 * Exercises each PrototypeChallengeMode variant on a StandInServer. Each round test first confirms
 * that the console start command is refused with a pack message. It then writes arena and spawn
 * config around the streamer, builds and starts the mode directly, and checks its state map, world
 * blocks and broadcasts. A snapshot of a 41 by 41 by 161 block box, taken just before the mode
 * starts, lets changed() prove that the arena was built and later that stop put every block back.
 * Most round tests finish through endsThenRestores, which checks the outcome line, the status and
 * the cleanup.
 */
package gg.cyreria.streamgames.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * Every test gets a fresh server from enable and loses it in stop, so no world, inventory or
 * message state carries from one test to the next.
 */
class PrototypeChallengeModeTest {

    /** The arena box compared before start and after stop: x and z from -20 to 20, y from 40 to 200. */
    private static final int BOX = 20;

    /**
     * JUnit gives each test a new directory, so the server's plugins folder, config and world
     * start empty every time.
     */
    @TempDir
    Path dir;
    private StandInServer server;
    private World world;
    private Player streamer;
    /**
     * Filled by start just before mode.start(); changed() compares against it by index, so
     * changed() and endsThenRestores only work after start has run.
     */
    private Material[] arenaBefore;

    @BeforeEach
    void enable() throws Exception {
        // config.yml is written before the server starts, so the plug-in reads the disabled
        // overlay on enable rather than creating its own defaults.
        Path dataFolder = Files.createDirectories(dir.resolve("plugins").resolve("TTInteractiveStreamGames"));
        Files.writeString(dataFolder.resolve("config.yml"), "overlay:\n  enabled: false\n");
        server = StandInServer.start(dir);
        world = server.world();
        streamer = server.join("streamer");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /**
     * The licence refuses the mode first; then it is set up as GameManager.startGame does past that check (arena
     * anchored at the streamer) and built as its registry does.
     */
    private PrototypeChallengeMode start(String id) {
        server.dispatch(server.console(), "tti start " + id);
        // The last console line must name the pack, and the manager must report no active game,
        // which confirms that the command path refused the mode.
        assertTrue(server.messages("console").getLast().matches(".*" + id + " is part of the .+ pack.*"),
                server.messages("console").toString());
        assertFalse(((StreamGamesPlugin) server.plugin()).getGameManager().hasActiveGame());

        Location at = streamer.getLocation();
        // The highest block in the streamer's column is the floor; spawn is set one block above
        // it, and the +0.5 on x and z centres the streamer on that block.
        int floorY = world.getHighestBlockYAt(at.getBlockX(), at.getBlockZ());
        var config = server.plugin().getConfig();
        config.set("setup.arena.world", world.getName());
        config.set("setup.arena.center.x", at.getBlockX());
        config.set("setup.arena.center.z", at.getBlockZ());
        config.set("setup.arena.floor-y", floorY);
        config.set("setup.spawn.world", world.getName());
        config.set("setup.spawn.x", at.getBlockX() + 0.5);
        config.set("setup.spawn.y", floorY + 1.0);
        config.set("setup.spawn.z", at.getBlockZ() + 0.5);
        // Taken after the config is set but before mode.start, so every block the mode places
        // counts in changed().
        arenaBefore = arena();

        PrototypeChallengeMode mode = new PrototypeChallengeMode((StreamGamesPlugin) server.plugin(), id);
        mode.start();
        assertTrue(mode.isRunning());
        assertEquals("running", mode.getState().get("status"));
        // More than 100 differing blocks is taken as proof that an arena now stands in the box.
        assertTrue(changed() > 100, "arena built: " + changed());
        return mode;
    }

    /** One gift per tier (1, 5, 99, 499, 999): each is announced with an action its guide entry names. */
    private void gifts(PrototypeChallengeMode mode, String prefix, String... actions) {
        // actions[i] pairs with coins[i], so callers pass exactly five actions. Each action is
        // spliced into a regex group as written, which is why callers escape "+" and use "|" for
        // help-or-hinder alternatives; the prefix is spliced in raw after an escaped "[".
        int[] coins = {1, 5, 99, 499, 999};
        for (int i = 0; i < coins.length; i++) {
            List<String> lines = giftLines(mode, coins[i]);
            String action = actions[i];
            assertTrue(lines.stream().anyMatch(line -> line.matches("\\[" + prefix + "] viewer -> (help|hinder): .*(" + action + ").*")),
                    coins[i] + " coins: " + lines);
        }
    }

    private List<String> giftLines(PrototypeChallengeMode mode, int coins) {
        // The broadcast count before the event marks where this gift's lines begin, so the
        // returned sublist holds only the lines the gift produced.
        int seen = server.messages("broadcast").size();
        mode.handleEvent(new GameEvent("viewer", coins, "gift", System.currentTimeMillis(), "Rose", null, true, true));
        List<String> lines = server.messages("broadcast");
        return lines.subList(seen, lines.size());
    }

    private void move(Location to) {
        server.move(streamer, to);
    }

    private Object state(PrototypeChallengeMode mode, String key) {
        return mode.getState().get(key);
    }

    /** Ticks a second at a time until the condition holds; false when it never did within the seconds given. */
    private boolean tickUntil(int seconds, BooleanSupplier condition) {
        // The condition is checked before each 20-tick step and once more after the loop. For
        // example, tickUntil(8, c) runs at most 160 ticks and returns whatever c reports after the
        // last one.
        for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) {
            server.tick(20);
        }
        return condition.getAsBoolean();
    }

    /** The round ended as the code says (broadcast outcome and status), and stop puts the arena back. */
    private void endsThenRestores(PrototypeChallengeMode mode, String outcome) {
        assertFalse(mode.isRunning());
        // The outcome is a regex alternation wrapped in a group, and a line must end with "] "
        // plus that outcome and a period. The first such line is used, and the full broadcast list
        // is reported when none matches.
        String ending = server.messages("broadcast").stream().filter(line -> line.matches(".*] (" + outcome + ")\\.")).findFirst()
                .orElseThrow(() -> new AssertionError(server.messages("broadcast").toString()));
        // The status must be "win" when the ending line contains "Victory!" and "fail" for
        // anything else.
        assertEquals(ending.contains("Victory!") ? "win" : "fail", state(mode, "status"));
        mode.stop();
        // One tick passes after stop, so the checks below see the world as it is once the server
        // has run a tick.
        server.tick(1);
        assertEquals(0, changed(), "blocks left changed after stop");
        // Only players may remain, so every mob, dropped item or other entity the mode spawned
        // must be gone.
        assertTrue(world.getEntities().stream().allMatch(e -> e instanceof Player), world.getEntities().toString());
        assertTrue(streamer.getActivePotionEffects().isEmpty(), streamer.getActivePotionEffects().toString());
        // The whole log since the server started is scanned, so a warning raised during setup or
        // play fails the test as well.
        assertTrue(server.messages("log").stream().noneMatch(line -> line.startsWith("SEVERE") || line.startsWith("WARNING")),
                server.messages("log").toString());
    }

    private Material[] arena() {
        // 41 x and 41 z columns times 161 layers (y 40 to 200 inclusive) gives 270,641 entries.
        // The x, z, y loop order must stay the same for every call, because changed() compares the
        // arrays index by index.
        Material[] types = new Material[(2 * BOX + 1) * (2 * BOX + 1) * 161];
        int i = 0;
        for (int x = -BOX; x <= BOX; x++) {
            for (int z = -BOX; z <= BOX; z++) {
                for (int y = 40; y <= 200; y++) {
                    types[i++] = world.getBlockAt(x, y, z).getType();
                }
            }
        }
        return types;
    }

    private int changed() {
        Material[] now = arena();
        int changed = 0;
        for (int i = 0; i < now.length; i++) {
            if (now[i] != arenaBefore[i]) {
                changed++;
            }
        }
        return changed;
    }

    /**
     * Counts one horizontal layer of the box: 41 × 41 = 1,681 positions.
     */
    private int count(Material type, int y) {
        int count = 0;
        for (int x = -BOX; x <= BOX; x++) {
            for (int z = -BOX; z <= BOX; z++) {
                if (world.getBlockAt(x, y, z).getType() == type) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the first match in x-then-z order, centred on the block and one above it, which is a
     * standing spot on its top face; it fails the test when the layer has none.
     */
    private Location find(Material type, int y) {
        for (int x = -BOX; x <= BOX; x++) {
            for (int z = -BOX; z <= BOX; z++) {
                if (world.getBlockAt(x, y, z).getType() == type) {
                    return new Location(world, x + 0.5, y + 1, z + 0.5);
                }
            }
        }
        throw new AssertionError("no " + type + " at y " + y);
    }

    private boolean holds(Material type) {
        // Empty inventory slots come back as null and are skipped.
        return Arrays.stream(streamer.getInventory().getContents()).anyMatch(item -> item != null && item.getType() == type);
    }

    private long entities(EntityType type) {
        return world.getEntities().stream().filter(e -> e.getType() == type).count();
    }

    @Test
    void tileChaosSpinsCracksTilesAndLosesOnAFallThroughTheGlass() {
        PrototypeChallengeMode mode = start("tilechaos");
        int glass = count(Material.WHITE_STAINED_GLASS, 73);
        // The glass floor sits at y 73; its starting count is kept to show cracking and, later,
        // the bedrock rebuild.
        assertEquals(169, glass);
        assertEquals("idle", state(mode, "tileChaosPhase"));
        // The phase leaves "idle" within 8 seconds without any gift, and tiles then start to
        // disappear within another 8.
        assertTrue(tickUntil(8, () -> !"idle".equals(state(mode, "tileChaosPhase"))));
        assertTrue(tickUntil(8, () -> count(Material.WHITE_STAINED_GLASS, 73) < glass));

        gifts(mode, "TileChaos", "rigged with \\+1", "repair", "shatter", "telegraphed|blocked the collapse", "rebuilt the whole floor");
        // After the five gifts, the y 73 layer holds as many bedrock blocks as it held glass at
        // the start.
        assertEquals(glass, count(Material.BEDROCK, 73));
        // y 63 is ten blocks below the floor, which the mode reads as a fall through the glass.
        move(new Location(world, 0.5, 63, 0.5));
        endsThenRestores(mode, "Defeat: fell through the glass floor");
    }

    @Test
    void lavaRiseClimbsEverySixSecondsAndBurnsAStreamerBelowIt() {
        PrototypeChallengeMode mode = start("lavarise");
        assertEquals(Material.LAVA, world.getBlockAt(4, 63, -4).getType());
        assertEquals(63, state(mode, "lavaLevelY"));
        assertEquals(0, count(Material.LAVA, 64));
        // 120 ticks is six seconds, enough for one climb from 63 to 64, which fills more than 100
        // positions of the next layer.
        server.tick(20 * 6);
        assertEquals(64, state(mode, "lavaLevelY"));
        assertTrue(count(Material.LAVA, 64) > 100);

        gifts(mode, "LavaRise", "lava by 1", "cobblestone|support blocks", "lava frozen|lava surged",
                "obsidian platform|lava wall", "drained all lava|arena flooded");
        // y 60 is below the lava level, so either lava outcome is accepted.
        move(new Location(world, 0.5, 60, 0.5));
        endsThenRestores(mode, "Defeat: (burned in the lava|fell below the lava pit)");
    }

    @Test
    void platformParadoxDropsTheTileTheStreamerStaysOnAndLosesInTheLava() {
        PrototypeChallengeMode mode = start("platformparadox");
        assertEquals(25, count(Material.WHITE_CONCRETE, 64));
        Location at = streamer.getLocation();
        // The tile under the streamer's starting column turns to air within 10 seconds while the
        // streamer just stands there.
        assertTrue(tickUntil(10, () -> world.getBlockAt(at.getBlockX(), 64, at.getBlockZ()).getType() == Material.AIR));

        gifts(mode, "PlatformParadox", "safety platform|adjacent platform", "platform chain|ice", "flicker",
                "rescue shift|knockback blast", "skywalk|collapse wave");
        // Gifts may have left a platform shield; the test waits up to 40 seconds for it to reach
        // 0, so that the fall below is not absorbed. The cast needs the state value to be an
        // Integer.
        assertTrue(tickUntil(40, () -> (int) state(mode, "platformShield") == 0));
        move(new Location(world, 0.5, 63, 0.5));
        endsThenRestores(mode, "Defeat: fell into the lava");
    }

    @Test
    void dynamicMazeRunsItsClockAndIsWonAtTheExit() {
        PrototypeChallengeMode mode = start("dynamicmaze");
        assertTrue(count(Material.STONE_BRICKS, 64) > 200);
        server.tick(20 * 5);
        // After 100 ticks the clock reads 175 seconds.
        assertEquals(175, state(mode, "timerSeconds"));

        gifts(mode, "DynamicMaze", "removed 1 maze wall|added 1 nearby maze wall", "path walls|nearby walls",
                "exit beam|reshuffled", "carved|reset to start", "exit marked|maze regenerated");
        // The 999 help lays glass over the walls for 12 s; a maze rebuilt by a 999 hinder in that time keeps its walls.
        while (giftLines(mode, 999).stream().noneMatch(line -> line.contains("exit marked"))) { }
        while (giftLines(mode, 999).stream().noneMatch(line -> line.contains("maze regenerated"))) { }
        int walls = count(Material.STONE_BRICKS, 64);
        // 260 ticks is 13 seconds, one more than the 12-second glass window, so an unchanged wall
        // count shows that the rebuilt maze kept its walls after the glass went away.
        server.tick(20 * 13);
        assertEquals(walls, count(Material.STONE_BRICKS, 64));
        // The beacon at y 63 is the exit; find returns the spot on top of it.
        move(find(Material.BEACON, 63));
        endsThenRestores(mode, "Victory! reached the maze exit");
    }

    @Test
    void minefieldMercyRevealsThePathAheadAndIsWonAtTheGoal() {
        PrototypeChallengeMode mode = start("minefieldmercy");
        // The streamer starts standing on a gold block, and the path ahead is marked with lime
        // carpet within five seconds.
        assertEquals(Material.GOLD_BLOCK, streamer.getLocation().add(0, -1, 0).getBlock().getType());
        assertEquals(0, count(Material.LIME_CARPET, 64));
        server.tick(20 * 5);
        assertTrue(count(Material.LIME_CARPET, 64) > 0);

        // A route that leaves the start row more than 2 tiles aside leaves the 5-coin hinder nothing to arm.
        gifts(mode, "Minefield", "safe tile|fake safe marker", "mine|to arm", "safe tiles ahead|pushed the route back",
                "shield route|reshuffled", "full route shielded|sent back to the start");
        // The emerald block at y 63 is the goal; find places the streamer on top of it.
        move(find(Material.EMERALD_BLOCK, 63));
        endsThenRestores(mode, "Victory! reached the minefield goal");
    }

    @Test
    void zombieOnslaughtSendsZombiesAndEndsWhenTheStreamerDies() {
        PrototypeChallengeMode mode = start("zombieonslaught");
        assertTrue(holds(Material.IRON_SWORD));
        // Exactly one zombie must appear within six seconds, before any gift.
        assertTrue(tickUntil(6, () -> entities(EntityType.ZOMBIE) == 1));

        gifts(mode, "ZombieOnslaught", "splash", "Strength|Weakness", "iron golem|zombies", "hostiles|Warden",
                "invincibility|armor stripped");
        // 1000 damage is far past full health, so the streamer dies at once.
        streamer.damage(1000);
        endsThenRestores(mode, "Defeat: streamer died");
    }

    @Test
    void forgeRaceRunsOutOfTimeWithTheBoardUnfinished() {
        // The round length is set before start, because the mode reads it then; 60 seconds keeps
        // the timeout test short.
        server.plugin().getConfig().set("game.forgerace.round-seconds", 60);
        PrototypeChallengeMode mode = start("forgerace");
        // The first sidebar line, with colour codes stripped, shows an empty 8-objective board.
        assertEquals("Progress: 0/8", ChatColor.stripColor(server.sidebar(streamer).getFirst()));

        gifts(mode, "ForgeRace", "dropped 5x|random inventory items", "full kit|junk", "auto-crafted one|shattered",
                "auto-crafted 3|hardened", "7/8|hardest tier");
        // 61 seconds gives the 60-second round one spare second to end.
        assertTrue(tickUntil(61, () -> !mode.isRunning()));
        endsThenRestores(mode, "Defeat: time expired");
        // The sidebar must be cleared for the streamer once the round is stopped.
        assertTrue(server.sidebar(streamer).isEmpty());
    }

    /** The board takes only the exact results: the healing potion's type and the tag's name count. */
    @Test
    void forgeRecipesTakeOnlyTheirExactResultsAndAFullBoardWins() {
        PrototypeChallengeMode mode = start("forgerace");
        // Clearing the inventory removes any starting kit, so only the items added below count
        // toward progress.
        streamer.getInventory().clear();
        streamer.getInventory().addItem(potion(PotionType.WATER), new ItemStack(Material.NAME_TAG), new ItemStack(Material.STONE_SWORD));
        server.tick(20);
        // Of the three items, the water potion and the unnamed tag do not match their objectives,
        // so only one objective is met.
        assertEquals(1, state(mode, "progress"));

        ItemStack forged = new ItemStack(Material.NAME_TAG);
        ItemMeta meta = forged.getItemMeta();
        meta.setDisplayName(ChatColor.AQUA + "Forged");
        forged.setItemMeta(meta);
        streamer.getInventory().addItem(new ItemStack(Material.WOODEN_PICKAXE), new ItemStack(Material.IRON_HELMET),
                potion(PotionType.HEALING), new ItemStack(Material.GOLDEN_APPLE), new ItemStack(Material.ENCHANTING_TABLE),
                new ItemStack(Material.CAKE));
        // Six more matching results raise the board to 7; the named tag then completes it at 8.
        server.tick(20);
        assertEquals(7, state(mode, "progress"));
        streamer.getInventory().addItem(forged);
        server.tick(20);
        endsThenRestores(mode, "Victory! completed all forge objectives");
    }

    private static ItemStack potion(PotionType type) {
        ItemStack potion = new ItemStack(Material.POTION);
        PotionMeta meta = (PotionMeta) potion.getItemMeta();
        // Sets the potion's base type, which is the property the forge board checks for the
        // healing objective.
        meta.setBasePotionType(type);
        potion.setItemMeta(meta);
        return potion;
    }

    @Test
    void reactorRushDropsCellsAndIsWonWithAllSocketsChargedAndHeld() {
        PrototypeChallengeMode mode = start("reactorrush");
        assertEquals(Material.BEACON, world.getBlockAt(0, 64, 0).getType());
        // The mode drops a cell item within ten seconds; the first dropped item's stack is used as
        // the cell for every socket below.
        assertTrue(tickUntil(10, () -> world.getEntities().stream().anyMatch(Item.class::isInstance)));
        ItemStack cell = world.getEntities().stream().filter(Item.class::isInstance).map(e -> ((Item) e).getItemStack())
                .findFirst().orElseThrow();

        gifts(mode, "ReactorRush", "Speed|slowness", "energy cell|radioactive waste", "doors opened|doors sealed",
                "socket", "meltdown frozen|overload scrambled");
        // The inventory is cleared and the streamer teleported next to the central beacon, so the
        // interactions below reach the sockets two blocks out on each axis.
        streamer.getInventory().clear();
        streamer.teleport(new Location(world, 0.5, 64, 1.5));
        for (int[] socket : new int[][] {{2, 0}, {-2, 0}, {0, 2}, {0, -2}}) {
            // A fresh clone goes into the main hand before each of the four socket clicks, since a
            // socket may use up the cell it is given.
            streamer.getInventory().setItemInMainHand(cell.clone());
            server.callEvent(new PlayerInteractEvent(streamer, Action.RIGHT_CLICK_BLOCK, cell,
                    world.getBlockAt(socket[0], 64, socket[1]), EquipmentSlot.HAND));
        }
        server.tick(20);
        assertEquals(4, state(mode, "progress"));
        // Four charged sockets must then be held for up to 15 seconds before the victory.
        assertTrue(tickUntil(15, () -> !mode.isRunning()));
        endsThenRestores(mode, "Victory! reactor fully charged");
    }

    @Test
    void portalShuffleCorruptsOverTimeAndEndsOnTheRealPortalOrFullCorruption() {
        PrototypeChallengeMode mode = start("portalshuffle");
        assertEquals(12, state(mode, "portalAlive"));
        assertEquals(24, count(Material.PURPLE_STAINED_GLASS, 64));
        // 600 ticks is 30 seconds, which raises corruption from 0 to 1 with no gift.
        server.tick(20 * 30);
        assertEquals(1, state(mode, "portalCorruption"));

        gifts(mode, "PortalShuffle", "trap portal|dead trap", "correct sector|wrong sector", "collapsed|glow gold",
                "real portal locked|force-shuffled", "revealed the real portal|void storm");
        // Walks the 12 spots in front of the portals (4 sides × offsets −8, 0 and 8), three
        // seconds each, resetting health first so trap portals do not kill the streamer. The loop
        // stops as soon as the round ends, and either the real portal or full corruption is
        // accepted.
        for (int side = 0; side < 4 && mode.isRunning(); side++) {
            for (int offset = -8; offset <= 8 && mode.isRunning(); offset += 8) {
                Location[] fronts = {new Location(world, offset, 64, -11.5), new Location(world, offset, 64, 12.5),
                        new Location(world, 11.5, 64, offset), new Location(world, -11.5, 64, offset)};
                streamer.setHealth(20);
                move(fronts[side]);
                server.tick(60);
            }
        }
        endsThenRestores(mode, "Victory! stepped into the real portal|Defeat: portal corruption overloaded");
    }

    @Test
    void hotPotatoBurnsItsFuseBanksAtTheCoolerAndDetonates() {
        PrototypeChallengeMode mode = start("hotpotato");
        // The active cooler shows while revealed at the start.
        assertEquals(3, count(Material.CAULDRON, 64));
        // Four sinks stand at y 64, and exactly one of them shows as a water cauldron.
        assertEquals(1, count(Material.WATER_CAULDRON, 64));
        ItemStack potato = streamer.getInventory().getItemInMainHand();
        assertEquals(Material.BLAZE_POWDER, potato.getType());
        int fuse = (int) state(mode, "bombFuse");
        server.tick(20);
        // The fuse drops by exactly one for each 20 ticks.
        assertEquals(fuse - 1, state(mode, "bombFuse"));
        // Right-clicks the four sinks in turn with the potato until progress rises, so whichever
        // sink is active is reached within four tries.
        for (int[] sink : new int[][] {{0, -4}, {4, 0}, {0, 4}, {-4, 0}}) {
            if ((int) state(mode, "progress") > 0) {
                break;
            }
            server.callEvent(new PlayerInteractEvent(streamer, Action.RIGHT_CLICK_BLOCK, potato,
                    world.getBlockAt(sink[0], 64, sink[1]), EquipmentSlot.HAND));
        }
        assertEquals(1, state(mode, "progress"));

        gifts(mode, "HotPotato", "fuse", "cooler", "checkpoint sink|sticky hands", "reset fuse|halved fuse",
                "fuse frozen|overload countdown");
        // Up to 90 seconds for the fuse or the blast to end the round; the potato must be gone
        // from the inventory afterwards.
        assertTrue(tickUntil(90, () -> !mode.isRunning()));
        // The blast at the streamer's feet is lethal at full health; that death ends the round before the fuse does.
        endsThenRestores(mode, "Defeat: (the hot potato detonated|streamer died)");
        assertFalse(holds(Material.BLAZE_POWDER));
    }

    @Test
    void timeTwisterSweepsItsHandsAndEndsWhenOneKillsTheStreamer() {
        PrototypeChallengeMode mode = start("timetwister");
        assertEquals(1, state(mode, "timeTwisterHandCount"));
        assertTrue(count(Material.MAGMA_BLOCK, 63) > 0);
        Material[] face = arena();
        server.tick(20);
        // One second later the snapshot of the box differs, which shows that the hand moved.
        assertFalse(Arrays.equals(face, arena()), "the hand moved");

        gifts(mode, "TimeTwister", "speed boost|slowed", "hand frozen|sped up", "time reversed|extra hand",
                "shield bubble|widened", "CLOCKSTOP|OVERDRIVE");
        // No escape is attempted, so within 180 seconds a hand reaches the streamer.
        assertTrue(tickUntil(180, () -> !mode.isRunning()));
        endsThenRestores(mode, "Defeat: hit by a clock hand");
    }

    @Test
    void gravityFlipSurgesOnItsOwnAndIsWonOnTheFloatingIsland() {
        PrototypeChallengeMode mode = start("gravityflip");
        // The island's beacon sits 51 blocks above the floor at y 63, at y 114.
        assertEquals(Material.BEACON, world.getBlockAt(0, 63 + 51, 0).getType());
        // Gravity inverts within six seconds without any gift.
        assertTrue(tickUntil(6, () -> Boolean.TRUE.equals(state(mode, "gravityInverted"))));

        gifts(mode, "GravityFlip", "Levitation|downward pull", "slime platform|web", "Slow Falling|phantom",
                "leap|downward", "water elevator|tower platforms");
        move(new Location(world, 0.5, 63 + 51, 0.5));
        endsThenRestores(mode, "Victory! reached the floating island");
    }

    @Test
    void bouncyArenaRelaunchesFromSlimeAndIsWonAtTheTopBeacon() {
        PrototypeChallengeMode mode = start("bouncyarena");
        assertEquals(Material.BEACON, world.getBlockAt(0, 63 + 81, 0).getType());
        // Standing on slime at x 2 must launch the streamer upward at more than 1 block per tick
        // within two ticks.
        move(new Location(world, 2.5, 64, 0.5));
        server.tick(2);
        assertTrue(streamer.getVelocity().getY() > 1, streamer.getVelocity().toString());

        gifts(mode, "BouncyArena", "nearest (slime )?platform", "Slow Falling|stone", "safety net|arrow barrage",
                "lift|setback", "staircase|reset to bottom");
        // y 145 is the block just above the beacon at 63 + 81.
        move(new Location(world, 0.5, 63 + 82, 0.5));
        endsThenRestores(mode, "Victory! reached the top beacon");
    }

    @Test
    void tntSpleefBreaksSteppedTilesAndLosesWhenTheStreamerFallsThrough() {
        PrototypeChallengeMode mode = start("tntspleef");
        // At the start, progress equals the target, which is the number of intact tiles.
        int tiles = (int) state(mode, "target");
        assertEquals(tiles, state(mode, "progress"));
        move(new Location(world, 2.5, 64, 0.5));
        // After 50 ticks of standing at x 2, the tile beneath (at y 63) has broken.
        server.tick(50);
        assertEquals(Material.AIR, world.getBlockAt(2, 63, 0).getType());

        gifts(mode, "TNTSpleef", "patched|reinforced a tile|mini bomb", "reinforced tiles|carpet bomb", "emergency platform|MEGA BLAST",
                "restored|rebuild wave|CHAIN NUKE", "OBSIDIAN FORTRESS|ARMAGEDDON");
        // Moving into the floor layer's height reads as a fall through the spleef floor.
        move(new Location(world, 0.5, 63, 0.5));
        endsThenRestores(mode, "Defeat: fell through the spleef floor");
    }

    /** GameManager's ids and the legacy one: the type, its config key (the current one wins) and the timerless set. */
    @Test
    void modeIdTableAcceptsTheLegacyIdAndReadsItsRoundLength() {
        server.dispatch(server.console(), "tti start potionroulette");
        assertTrue(server.messages("console").getLast().contains("potionroulette is part of the Last Stand pack"));
        StreamGamesPlugin plugin = (StreamGamesPlugin) server.plugin();
        plugin.getConfig().set("game.potionroulette.round-seconds", 90);
        // The legacy spelling "PotionRoulette" is accepted and reported by its lower-case id, and
        // the 90-second config value set before construction shows up as maxSeconds.
        PrototypeChallengeMode legacy = new PrototypeChallengeMode(plugin, "PotionRoulette");
        assertEquals("potionroulette", legacy.getId());
        legacy.start();
        assertEquals(90, state(legacy, "maxSeconds"));
        assertTrue(holds(Material.IRON_SWORD));
        legacy.stop();

        // Setting the game.zombieonslaught.round-seconds key to 30 leaves the round at 60 seconds.
        plugin.getConfig().set("game.zombieonslaught.round-seconds", 30);
        PrototypeChallengeMode current = new PrototypeChallengeMode(plugin, "zombieonslaught");
        current.start();
        assertEquals(60, state(current, "maxSeconds"));
        current.stop();

        // An id outside the table is rejected when the mode is constructed, not when it starts.
        assertThrows(IllegalArgumentException.class, () -> new PrototypeChallengeMode(plugin, "potion"));
        assertEquals(List.of("Dynamic Maze", "Minefield Mercy", "Forge Race", "Reactor Rush", "Portal Shuffle", "Hot Potato",
                "Gravity Flip", "Bouncy Arena"), PrototypeChallengeMode.timerlessSupportedDisplayNames());
        assertFalse(PrototypeChallengeMode.supportsTimerlessRound("potionroulette"));
        assertFalse(PrototypeChallengeMode.supportsTimerlessRound("unknown"));
    }

    /** Each gift takes the highest tier its coins reach; below 1 coin nothing happens. */
    @Test
    void giftsTakeTheHighestTierTheirCoinsReach() {
        PrototypeChallengeMode mode = start("tilechaos");
        // A 0-coin gift produces no broadcast at all.
        assertEquals(List.of(), giftLines(mode, 0));
        // The TreeMap runs the gifts in ascending coin order. Each amount sits just below the next
        // threshold, so it must take the lower tier: for example, 98 reaches 5 but not 99 and
        // gives the 5-coin "repair", and 4 gives the 1-coin action scaled to "+4". 5000 reaches
        // the top tier at 999.
        Map<Integer, String> tiers = new TreeMap<>(Map.of(4, "rigged with \\+4", 98, "repair", 498, "shatter",
                998, "telegraphed", 5000, "rebuilt"));
        // The first new broadcast line for each gift must already be the tier's action line.
        tiers.forEach((coins, action) -> assertTrue(giftLines(mode, coins).getFirst().matches(".*-> (help|hinder): .*" + action + ".*"),
                coins + " coins"));
        mode.stop();
    }
}
