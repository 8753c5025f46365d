/*
 * Drives each licensed mode directly and skips the command layer. enable boots a StandInServer
 * with the overlay off and joins a streamer, whose location becomes home. start prepares the game
 * manager through reflection and builds the mode. gift feeds one coin tier through handleEvent and
 * matches the broadcast text. stopRestores checks that the mode left no trace, and built finds
 * changed blocks by comparing each one with a block far off at the same height. Most tests walk
 * the tiers 1, 5, 99, 499 and 999, then run the clock out or force an end, then stop.
 */
package gg.cyreria.streamgames.games;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.config.GiftMapping;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.core.GameManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Warden;
import org.bukkit.entity.Wolf;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * The DLC modes run behind the licence check, which stays shut: each test does what GameManager.startGame does after
 * that check, builds the mode as the registry does and hands it gifts through handleEvent.
 */
class DlcModesTest {

    @TempDir
    Path dir;
    private StandInServer server;
    private StreamGamesPlugin plugin;
    private Player streamer;
    /**
     * The streamer's location at join; run-based modes must put the streamer back here on stop.
     */
    private Location home;

    @BeforeEach
    void enable() throws Exception {
        Path dataFolder = Files.createDirectories(dir.resolve("plugins").resolve("TTInteractiveStreamGames"));
        Files.writeString(dataFolder.resolve("config.yml"), "overlay:\n  enabled: false\n");
        server = StandInServer.start(dir);
        plugin = (StreamGamesPlugin) server.plugin();
        streamer = server.join("Streamer");
        home = streamer.getLocation();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void towerStand() throws Exception {
        // start leaves the mode already running and anchored on the streamer.
        TowerStandMode mode = start("towerstand", TowerStandMode::new);
        Location arena = arena();
        // The arena is built around the streamer as soon as the mode starts.
        assertFalse(built(arena, 6).isEmpty());
        assertEquals("warmup", mode.getState().get("status"));
        // A pattern with | accepts either of the outcomes a tier can produce.
        gift(mode, 1, "restored|queued 1 zombie");
        gift(mode, 5, "Regeneration II|queued 1 skeleton");
        gift(mode, 99, "Regeneration III|Wave Spike");
        gift(mode, 499, "Divine Power|Horde");
        gift(mode, 999, "Netherite Bulwark|Guardian Blessing|Champion");
        // Each wave ends when its last mob dies; the tenth wins.
        for (int i = 0; i < 400 && mode.isRunning(); i++) {
            server.world().getLivingEntities().stream().filter(e -> e != streamer).forEach(e -> e.setHealth(0));
            server.tick(20);
        }
        // Ten waves were fought, and the tenth gave the win.
        assertEquals(10, mode.getState().get("wave"));
        assertTrue(server.messages("broadcast").stream().anyMatch(m -> m.contains("Victory! Held through wave 10")));
        stopRestores(mode, arena, 8);
    }

    @Test
    void skyDash() throws Exception {
        SkyDashMode mode = start("skydash", SkyDashMode::new);
        Location start = arena();
        // Course size in blocks before any gift, which the later checks compare against.
        int course = built(start, 12).size();
        assertTrue(course > 0);
        assertEquals("running", mode.getState().get("status"));
        gift(mode, 1, "Gap Assist! Added or restored [1-9]");
        assertTrue(built(start, 12).size() > course);
        // Lifting the streamer five blocks makes the recall's return to the start visible.
        streamer.teleport(start.clone().add(0, 5, 0));
        gift(mode, 5, "Checkpoint Recall!");
        assertEquals(start, streamer.getLocation());
        // Radius 40 so that blocks anywhere on the course are counted.
        int before = built(start, 40).size();
        gift(mode, 99, "Path Collapse! Removed [1-9]");
        assertTrue(built(start, 40).size() < before);
        // Back to Start also leaves the streamer with Nausea.
        gift(mode, 499, "Back to Start! Nausea applied");
        assertTrue(streamer.hasPotionEffect(PotionEffectType.NAUSEA));
        gift(mode, 999, "Sky Bridge deployed! [1-9][0-9]* bridge block");
        // Sky Bridge also grants Slow Falling.
        assertTrue(streamer.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        // Running 300 seconds of ticks without the streamer finishing makes the run fail.
        server.tick(300 * 20);
        assertEquals("fail", mode.getState().get("status"));
        stopRestores(mode, start, 12);
    }

    @Test
    void skyDashSetsAViewerOnTheCourseDownOnTheGroundAtStop() throws Exception {
        SkyDashMode mode = start("skydash", SkyDashMode::new);
        Player viewer = server.join("Viewer");
        viewer.teleport(arena());
        // Stopping with a viewer standing where the course was must set the viewer down on the
        // ground.
        mode.stop();
        Location at = viewer.getLocation();
        // One above the highest block means standing on top of the ground.
        assertEquals(server.world().getHighestBlockYAt(at.getBlockX(), at.getBlockZ()) + 1, at.getBlockY());
    }

    @Test
    void frozenArena() throws Exception {
        FrozenArenaMode mode = start("frozenarena", FrozenArenaMode::new);
        Location arena = arena();
        assertFalse(built(arena, 8).isEmpty());
        // Frozen count before any gift; each later check is relative to it.
        int frozen = (int) mode.getState().get("frozenCount");
        gift(mode, 1, "unfroze 1 statue");
        assertEquals(frozen - 1, mode.getState().get("frozenCount"));
        gift(mode, 5, "refroze 1 active statue");
        assertEquals(frozen, mode.getState().get("frozenCount"));
        // gift treats expected as a regex, so the brackets and plus are escaped.
        gift(mode, 99, "unfroze nearest cluster \\(3\\) \\+ Speed I");
        // One statue was thawed and refrozen, so the cluster of three is all that is active.
        assertEquals(3, mode.getState().get("activeCount"));
        gift(mode, 499, "emergency aid");
        assertTrue(Arrays.stream(streamer.getInventory().getContents()).anyMatch(i -> i != null && i.getType() == Material.IRON_SWORD));
        // The top tier thaws the remaining frozen - 3 statues, leaving none frozen.
        gift(mode, 999, "unfroze " + (frozen - 3) + " statue\\(s\\) \\+ Warden");
        assertEquals(0, mode.getState().get("frozenCount"));
        assertEquals(1, server.world().getEntitiesByClass(Warden.class).size());
        server.tick(300 * 20);
        // Once its timer runs out, the mode ends on its own.
        assertFalse(mode.isRunning());
        stopRestores(mode, arena, 8);
    }

    @Test
    void targetGallery() throws Exception {
        TargetGalleryMode mode = start("targetgallery", TargetGalleryMode::new);
        Location arena = arena();
        assertFalse(built(arena, 8).isEmpty());
        gift(mode, 1, "spawned 1 bonus target");
        assertTrue(targets(mode).stream().anyMatch(t -> "bonus".equals(t.get("type"))));
        gift(mode, 5, "turned all targets into bombs");
        // The bomb gift turns every target, so allMatch holds.
        assertTrue(targets(mode).stream().allMatch(t -> "bomb".equals(t.get("type"))));
        gift(mode, 99, "shrunk all targets to 1x1");
        // After shrinking, every target reports size 1.
        assertTrue(targets(mode).stream().allMatch(t -> t.get("size").equals(1)));
        int shown = targets(mode).size();
        gift(mode, 499, "Blackout \\(10s\\) \\+ spawned 10 random target");
        // Ten targets are added on top of those shown before.
        assertEquals(shown + 10, targets(mode).size());
        // The bomb gift's window is still open: the new targets are bombs, and painted as bombs.
        assertTrue(built(arena, 8).stream().noneMatch(b -> List.of(Material.WHITE_WOOL, Material.YELLOW_WOOL, Material.LIME_WOOL).contains(b.getType())));
        gift(mode, 999, "reset score to 0 and spawned weakened Enderman");
        // The top tier spawns exactly one Enderman.
        assertEquals(1, server.world().getEntitiesByClass(Enderman.class).size());
        server.tick(240 * 20);
        assertEquals("fail", mode.getState().get("status"));
        stopRestores(mode, arena, 8);
    }

    @Test
    void blastBox() throws Exception {
        BlastBoxMode mode = start("blastbox", BlastBoxMode::new);
        Location arena = arena();
        assertFalse(built(arena, 6).isEmpty());
        // Invulnerable during the gifts so that early blasts do not end the round before every
        // tier is tried.
        streamer.setInvulnerable(true);
        gift(mode, 1, "spawned 1 TNT");
        assertEquals(1, mode.getState().get("tntCount"));
        gift(mode, 5, "removed 1 TNT \\+ froze fuses");
        assertEquals(0, mode.getState().get("tntCount"));
        assertEquals(true, mode.getState().get("fusesFrozen"));
        gift(mode, 99, "spawned 5 TNT \\+ ignited oldest");
        // detonationCount is read after the one tick that gift runs.
        assertTrue((int) mode.getState().get("detonationCount") > 0);
        gift(mode, 499, "froze all TNT fuses|TNT rain! spawned [1-9]");
        int tnt = (int) mode.getState().get("tntCount");
        gift(mode, 999, "filled all empty spaces with TNT");
        // Filling empty space adds to whatever TNT was left after the 499 tier.
        assertTrue((int) mode.getState().get("tntCount") > tnt);
        // Every fuse is cut to 4 seconds: the blasts kill the streamer and end the round, and the
        // TNT still going off after that breaks nothing.
        streamer.setInvulnerable(false);
        // 400 ticks, twenty seconds, are well past the four-second fuses.
        server.tick(400);
        assertFalse(mode.isRunning());
        assertTrue(server.messages("broadcast").stream().anyMatch(m -> m.contains("Failed: streamer was blown up")));
        stopRestores(mode, arena, 8);
    }

    @Test
    void blastBoxGivesBackAChestItsArenaCovered() throws Exception {
        // A chest two blocks out inside the arena footprint, filled before the mode starts.
        Block block = arena().add(2, 0, 2).getBlock();
        block.setType(Material.CHEST, false);
        ((Chest) block.getState()).getBlockInventory().addItem(new ItemStack(Material.DIAMOND, 3));
        BlastBoxMode mode = start("blastbox", BlastBoxMode::new);
        // Starting the mode clears the chest's space for the arena.
        assertEquals(Material.AIR, block.getType());
        mode.stop();
        assertEquals(Material.CHEST, block.getType());
        // Stop puts the chest back with its items in the first slot.
        assertEquals(new ItemStack(Material.DIAMOND, 3), ((Chest) block.getState()).getBlockInventory().getItem(0));
    }

    @Test
    void sandSweep() throws Exception {
        SandSweepMode mode = start("sandsweep", SandSweepMode::new);
        Location arena = arena();
        assertFalse(built(arena, 8).isEmpty());
        // Sand count at start; drops add to it and the top tier resets to it.
        int sand = (int) mode.getState().get("sandRemaining");
        gift(mode, 1, "dropped 5 sand blocks");
        assertEquals(sand + 5, mode.getState().get("sandRemaining"));
        gift(mode, 5, "dropped a 3x3 sand pile");
        assertTrue((int) mode.getState().get("sandRemaining") > sand + 5);
        gift(mode, 99, "buried the entire platform \\(\\+2 sand layers\\)");
        // Two layers over the platform add more than 400 blocks.
        assertTrue((int) mode.getState().get("sandRemaining") > sand + 400);
        streamer.setInvulnerable(true);
        gift(mode, 499, "called down TNT rain");
        assertFalse(server.world().getEntitiesByClass(TNTPrimed.class).isEmpty());
        // Five seconds let the TNT finish while the streamer cannot be hurt.
        server.tick(100);
        streamer.setInvulnerable(false);
        gift(mode, 999, "reset the dig site");
        assertEquals(sand, mode.getState().get("sandRemaining"));
        // The reset also gives the streamer Mining Fatigue.
        assertTrue(streamer.hasPotionEffect(PotionEffectType.MINING_FATIGUE));
        server.tick(180 * 20);
        assertEquals("fail", mode.getState().get("status"));
        stopRestores(mode, arena, 8);
    }

    @Test
    void kingOfTheHill() throws Exception {
        KingOfTheHillMode mode = start("koth", KingOfTheHillMode::new);
        Location arena = arena();
        assertFalse(built(arena, 6).isEmpty());
        gift(mode, 1, "Spawned a [a-z ]+ on the ramp");
        // The mob count goes from 0 to 1.
        assertEquals(1, mode.getState().get("mobCount"));
        gift(mode, 5, "Heavy footing! Slowness I|Speed II");
        assertTrue(streamer.hasPotionEffect(PotionEffectType.SLOWNESS) || streamer.hasPotionEffect(PotionEffectType.SPEED));
        gift(mode, 99, "Two rolling boulders|Dash boost");
        gift(mode, 499, "Boulder barrage|Sprint kit");
        String said = gift(mode, 999, "Bottom reset! 10 boulders|Summit burst! Teleported 50% up");
        // Only the summit outcome moves the height; the boulder outcome leaves it at 0.
        assertEquals(said.contains("Summit") ? 50 : 0, mode.getState().get("heightPct"));
        server.tick(300 * 20);
        assertFalse(mode.isRunning());
        assertTrue(server.messages("broadcast").stream().anyMatch(m -> m.contains("Failed: timer expired")));
        stopRestores(mode, arena, 8);
    }

    @Test
    void borderRun() throws Exception {
        // The world border size before the mode, which must be back after stop.
        double border = server.world().getWorldBorder().getSize();
        BorderRunMode mode = start("borderrun", BorderRunMode::new);
        Location arena = arena();
        // Radius 26, since this arena is wider than the others.
        assertFalse(built(arena, 26).isEmpty());
        int size = (int) mode.getState().get("borderSize");
        gift(mode, 1, "Spawned|tree|supply");
        gift(mode, 5, "Grew a tree|Spawned 2 zombies");
        gift(mode, 99, "Border Freeze armed");
        // The freeze is armed rather than applied, so freezePending reads true.
        assertEquals(true, mode.getState().get("freezePending"));
        String said = gift(mode, 499, "Raid! 3 pillagers|Border squeeze! Shrunk by 5.0");
        // The message says 5.0 while the size drops by 10; a raid leaves the size as it was.
        assertEquals(said.contains("squeeze") ? size - 10 : size, mode.getState().get("borderSize"));
        said = gift(mode, 999, "Wither Storm|Supply Drop! Chest");
        // Exactly one Wither after the storm outcome, and none otherwise.
        assertEquals(said.contains("Wither") ? 1L : 0L, server.world().getEntities().stream().filter(e -> e.getType() == EntityType.WITHER).count());
        server.tick(300 * 20);
        assertFalse(mode.isRunning());
        // In this mode, outlasting the five minutes is a win.
        assertTrue(server.messages("broadcast").stream().anyMatch(m -> m.contains("Victory! Survived 05:00")));
        stopRestores(mode, arena, 26);
        assertEquals(border, server.world().getWorldBorder().getSize());
    }

    @Test
    void sheepWrangler() throws Exception {
        SheepWranglerMode mode = start("sheepwrangler", SheepWranglerMode::new);
        Location arena = arena();
        assertFalse(built(arena, 12).isEmpty());
        // Sheep at start: the 1-coin gift adds 1, the Golden Sheep 1 and the stampede 10, so 12 in
        // all.
        int sheep = server.world().getEntitiesByClass(Sheep.class).size();
        gift(mode, 1, "Spawned 1 extra sheep");
        assertEquals(sheep + 1, server.world().getEntitiesByClass(Sheep.class).size());
        gift(mode, 5, "Color shuffle: dyed [1-9]");
        gift(mode, 99, "Wolves released");
        assertFalse(server.world().getEntitiesByClass(Wolf.class).isEmpty());
        gift(mode, 499, "Golden Sheep arrived");
        // The Golden Sheep is tallied under yellow.
        assertEquals(1, ((Map<?, ?>) mode.getState().get("sheepByColor")).get("yellow"));
        gift(mode, 999, "Stampede! Spawned 10 sheep and opened all pen gates");
        assertEquals(sheep + 12, server.world().getEntitiesByClass(Sheep.class).size());
        server.tick(300 * 20);
        assertEquals("fail", mode.getState().get("status"));
        stopRestores(mode, arena, 12);
    }

    @Test
    void ladderClimb() throws Exception {
        LadderClimbMode mode = start("ladderclimb", LadderClimbMode::new);
        Location arena = arena();
        assertFalse(built(arena, 8).isEmpty());
        // Rungs at start; the 1-coin gift takes away exactly one.
        int ladders = (int) mode.getState().get("laddersRemaining");
        gift(mode, 1, "Removed 1 random ladder rung");
        assertEquals(ladders - 1, mode.getState().get("laddersRemaining"));
        gift(mode, 5, "Helper ladders placed|Cobweb wall trap");
        gift(mode, 99, "Tower archer spawned \\(1\\)");
        // The one tower archer is a Skeleton.
        assertEquals(1, server.world().getEntitiesByClass(Skeleton.class).size());
        gift(mode, 499, "Elevator lift|Lava Pour");
        gift(mode, 999, "Tower Shake! Sent to the bottom|Scaffold boost");
        server.tick(240 * 20);
        assertFalse(mode.isRunning());
        assertTrue(server.messages("broadcast").stream().anyMatch(m -> m.contains("Failed: timer expired")));
        stopRestores(mode, arena, 8);
    }

    @Test
    void idleFarm() throws Exception {
        IdleFarmMode mode = start("idlefarm", IdleFarmMode::new);
        Location arena = arena();
        assertFalse(built(arena, 10).isEmpty());
        gift(mode, 1, "Worker villager spawned and boosted 5 crops");
        // The 1-coin gift adds exactly one worker.
        assertEquals(1, mode.getState().get("workerCount"));
        gift(mode, 5, "Upgrade! Raised the lowest-tier plot|Pests! Spawned 2 rabbits");
        gift(mode, 99, "Expansion! Added plot 5|Drought!");
        gift(mode, 499, "Thunderstorm struck|Harvest Festival");
        gift(mode, 999, "Golden Harvest|Locust Swarm");
        server.tick(300 * 20);
        assertFalse(mode.isRunning());
        stopRestores(mode, arena, 10);
    }

    @Test
    void railRush() throws Exception {
        RailRushMode mode = start("railrush", RailRushMode::new);
        // A gift while the railway is built waits for the run.
        gift(mode, 1, "BRAKE queued until the railway is built");
        assertEquals(1, mode.getState().get("queued"));
        // Two seconds finish the build; the queued BRAKE then plays, which empties the queue and
        // sets brake time.
        server.tick(40);
        assertEquals("riding", mode.getState().get("status"));
        assertEquals(0, mode.getState().get("queued"));
        assertTrue((int) mode.getState().get("brakeSeconds") > 0);
        Location arena = arena();
        assertFalse(built(arena, 4).isEmpty());
        gift(mode, 5, "blocked the track");
        assertEquals(1, mode.getState().get("barricades"));
        // The run is already at the start, so 99 and 499 fall back to brakes.
        gift(mode, 99, "already at the start - brakes instead");
        gift(mode, 499, "already at the start - 5s brakes");
        gift(mode, 999, "derailed the run! Back to the start");
        // Derailing also clears the barricade set by the 5-coin gift.
        assertEquals(0, mode.getState().get("barricades"));
        server.tick(180 * 20);
        // Three minutes of ticks use up the riding time, and the run is lost.
        assertEquals("lost", mode.getState().get("status"));
        // Once lost, a 999 gift starts a new run, matched in any case through (?i).
        gift(mode, 999, "(?i)new run");
        assertEquals(false, mode.getState().get("lost"));
        stopRestores(mode, arena, 8);
        // Stop returns the streamer exactly to home.
        assertEquals(home, streamer.getLocation());
    }

    @Test
    void blockSwap() throws Exception {
        BlockSwapMode mode = start("blockswap", BlockSwapMode::new);
        // Two seconds bring the mode to running.
        server.tick(40);
        Location arena = arena();
        assertEquals("running", mode.getState().get("status"));
        assertEquals("swapped to Blue Ice", mode.handleChatInput("viewer", "swap to blue ice"));
        // Exactly nine blocks in the arena turn into Blue Ice.
        assertEquals(9, built(arena, 8).stream().filter(b -> b.getType() == Material.BLUE_ICE).count());
        gift(mode, 1, "MINI SWAP");
        gift(mode, 5, "FLOOR LOCK");
        // A floor lock lasts 10 seconds.
        assertEquals(10, mode.getState().get("lockSeconds"));
        gift(mode, 99, "BIG SWAP");
        gift(mode, 499, "BIG SWAP \\+ LAUNCH");
        gift(mode, 999, "MEGA SWAP");
        server.tick(240 * 20);
        assertEquals("lost", mode.getState().get("status"));
        gift(mode, 999, "(?i)new run");
        stopRestores(mode, arena, 8);
        assertEquals(home, streamer.getLocation());
    }

    @Test
    void mobSpawn() throws Exception {
        MobSpawnMode mode = start("mobspawn", MobSpawnMode::new);
        server.tick(40);
        Location arena = arena();
        assertEquals("running", mode.getState().get("status"));
        assertFalse(built(arena, 8).isEmpty());
        // The mob is picked out of free chat text: witch in the sentence spawns a Witch.
        assertEquals("spawned Witch", mode.handleChatInput("viewer", "spawn a witch please"));
        // One tick lets the spawned mob be counted.
        server.tick(1);
        assertEquals(1, mode.getState().get("mobs"));
        gift(mode, 1, "dropped a Witch");
        assertEquals(2, mode.getState().get("mobs"));
        gift(mode, 5, "sent a heal");
        assertTrue(streamer.hasPotionEffect(PotionEffectType.ABSORPTION));
        gift(mode, 99, "sent a wave of 5 Witch");
        server.tick(20);
        // The chat witch, the dropped witch and the wave of 5 make 7.
        assertEquals(7, mode.getState().get("mobs"));
        gift(mode, 499, "sent Boss Rage");
        assertEquals(15, mode.getState().get("rageSeconds"));
        gift(mode, 999, "sent a mega wave");
        // Killing the boss wins the run.
        server.world().getLivingEntities().stream().filter(e -> e.getScoreboardTags().contains("tti_mobspawn_boss"))
                .forEach(boss -> boss.setHealth(0));
        server.tick(1);
        assertEquals("won", mode.getState().get("status"));
        gift(mode, 999, "(?i)new run");
        stopRestores(mode, arena, 8);
        assertEquals(home, streamer.getLocation());
    }

    @Test
    void quarry() throws Exception {
        QuarryMode mode = start("quarry", QuarryMode::new);
        server.tick(40);
        Location arena = arena();
        assertEquals("running", mode.getState().get("status"));
        assertFalse(built(arena, 8).isEmpty());
        // A bare material name is enough to ban it.
        assertEquals("banned iron", mode.handleChatInput("viewer", "iron"));
        assertEquals("iron", mode.getState().get("bannedMaterial"));
        gift(mode, 1, "highlighted the nearest [A-Za-z]+ seam");
        gift(mode, 5, "\\+2 [A-Z][a-z]+");
        // Two of one material were added, so the stock values total 2.
        assertEquals(2, ((Map<?, ?>) mode.getState().get("workbenchStock")).values().stream().mapToInt(v -> (int) v).sum());
        gift(mode, 99, "Seams refilled|reopened");
        gift(mode, 499, "buried 4 shortcut blocks");
        // The 499 tier buries exactly four rubble blocks.
        assertEquals(4, mode.getState().get("rubbleBlocks"));
        gift(mode, 999, "buried [1-8] shortcut blocks");
        server.tick(300 * 20);
        assertEquals("lost", mode.getState().get("status"));
        gift(mode, 999, "(?i)new run");
        stopRestores(mode, arena, 8);
        assertEquals(home, streamer.getLocation());
    }

    @Test
    void warren() throws Exception {
        LocksmithsWarrenMode mode = start("warren", LocksmithsWarrenMode::new);
        server.tick(40);
        Location arena = arena();
        assertEquals("running", mode.getState().get("status"));
        assertFalse(built(arena, 8).isEmpty());
        // The colour in the chat line picks the tunnel, and one tracker is sent.
        assertEquals("sent red", mode.handleChatInput("viewer", "send the red tunnel"));
        assertEquals(1, mode.getState().get("trackers"));
        gift(mode, 1, "rang a key");
        gift(mode, 5, "chalked the way home");
        gift(mode, 99, "released an extra tracker");
        assertEquals(2, mode.getState().get("trackers"));
        // The streamer is told which passage the extra tracker took.
        assertTrue(server.messages("Streamer").stream().anyMatch(m -> ChatColor.stripColor(m).contains("released | Red passage")));
        gift(mode, 499, "sent a winding");
        assertEquals(6, mode.getState().get("windSeconds"));
        gift(mode, 999, "sent a big winding");
        assertEquals(18, mode.getState().get("windSeconds"));
        server.tick(240 * 20);
        assertEquals("lost", mode.getState().get("status"));
        gift(mode, 999, "(?i)new run");
        stopRestores(mode, arena, 8);
        assertEquals(home, streamer.getLocation());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> targets(GameMode mode) {
        // The state map holds the target list as plain objects, hence the unchecked cast.
        return (List<Map<String, Object>>) mode.getState().get("targets");
    }

    // --- helpers ---

    /**
     * Past the licence check GameManager.startGame captures the streamer as the session (modes look their streamer up
     * there), clears their inventory and anchors the arena on them; then the registry's factory builds the mode.
     */
    private <T extends GameMode> T start(String id, Function<StreamGamesPlugin, T> factory) throws Exception {
        GameManager games = plugin.getGameManager();
        // The field is private, so setAccessible is needed before set.
        Field session = GameManager.class.getDeclaredField("activeSessionSnapshot");
        session.setAccessible(true);
        session.set(games, call(games, "captureSnapshot", streamer));
        // Order matters: the snapshot is taken before clearPlayerForGame empties the inventory, so
        // stop has something to restore.
        call(games, "clearPlayerForGame", streamer);
        call(games, "alignArenaAnchorToStreamer", id, streamer);
        // The factory is handed the plugin, as the mode constructors take it.
        T mode = factory.apply(plugin);
        mode.start();
        assertTrue(mode.isRunning());
        return mode;
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first declared method with that name and parameter count; overloads with the
        // same count are not told apart, and inherited methods are not searched.
        Method method = Arrays.stream(target.getClass().getDeclaredMethods())
                .filter(m -> m.getName().equals(name) && m.getParameterCount() == args.length).findFirst().orElseThrow();
        method.setAccessible(true);
        // An exception thrown by the method arrives wrapped in InvocationTargetException.
        return method.invoke(target, args);
    }

    /** Hands the mode a gift as the queue does and returns what was broadcast meanwhile, colours stripped. */
    private String gift(GameMode mode, int coins, String expected) {
        // Tiers come from the bundled gifts.yml; a coin value without a mapping throws here.
        GiftMapping mapping = plugin.getConfigManager().getGiftMapping(coins).orElseThrow();
        int seen = server.messages("broadcast").size();
        // Built with the mapping's action and the current time; the empty string and the two false
        // flags are passed as they stand.
        mode.handleEvent(new GameEvent("viewer", coins, mapping.getAction(), System.currentTimeMillis(), "", mapping,
                false, false));
        // The tick before reading lets anything the gift schedules for the next tick reach the
        // log.
        server.tick(1);
        List<String> said = server.messages("broadcast");
        // Only broadcasts since the gift are joined, one per line.
        String text = ChatColor.stripColor(String.join("\n", said.subList(seen, said.size())));
        // find rather than matches, so the pattern only has to appear somewhere in those lines.
        assertTrue(Pattern.compile(expected).matcher(text).find(), coins + " coins: " + text);
        return text;
    }

    /** Blocks within r of at that differ from untouched ground: the stand-in world is flat, so far off at that height. */
    private List<Block> built(Location at, int r) {
        World world = server.world();
        List<Block> built = new ArrayList<>();
        // A cube of side 2r+1 around at: r of 8 checks 17 cubed, 4913 blocks.
        for (int x = at.getBlockX() - r; x <= at.getBlockX() + r; x++) {
            for (int y = at.getBlockY() - r; y <= at.getBlockY() + r; y++) {
                for (int z = at.getBlockZ() - r; z <= at.getBlockZ() + r; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    // The block 100000 along x at the same y and z is the reference for what
                    // untouched ground looks like at that height.
                    if (block.getType() != world.getBlockAt(x + 100_000, y, z).getType()) {
                        built.add(block);
                    }
                }
            }
        }
        return built;
    }

    /** Stops the mode: the arena around at is ground again, nothing it spawned is left and the world's rules are back. */
    private void stopRestores(GameMode mode, Location at, int r) {
        mode.stop();
        // Two ticks let any cleanup scheduled by stop run before the checks.
        server.tick(2);
        assertFalse(mode.isRunning());
        // Keep-inventory off and daylight cycle on are the rules expected back after stop.
        assertEquals(List.of(false, true), List.of(server.world().getGameRuleValue(GameRule.KEEP_INVENTORY),
                server.world().getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE)));
        List<Block> left = built(at, r);
        assertTrue(left.isEmpty(), left.size() + " blocks left, as " + left.stream().findFirst());
        // Only the streamer may remain: every mob, item or TNT the mode spawned must be gone.
        assertEquals(List.of(streamer), server.world().getEntities());
    }

    private Location arena() {
        // Copied so that callers such as the chest test can add offsets without touching the
        // streamer's location.
        return streamer.getLocation().clone();
    }
}
