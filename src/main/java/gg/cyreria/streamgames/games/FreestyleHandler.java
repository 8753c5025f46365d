/*
 * Turns a viewer's coin gift into an in-game effect on one online player, the one standing closest
 * to their own world's spawn point. handleEvent moves each event onto the server's main thread.
 * applyEvent then picks the target and a coin tier. The tier's handler spawns mobs or TNT, strikes
 * lightning, teleports the player or hands out items from fixed reward tables. The handlers
 * broadcast a chat line and record a system entry in the shared overlay state, and the overlay is
 * refreshed after every event. One Random instance drives every roll, including those made by the
 * repeating task the apocalypse wave starts.
 */
package gg.cyreria.streamgames.games;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class FreestyleHandler {

    /**
     * Number of mobs one apocalypse wave tries to spawn; the repeating task cancels itself on the
     * run after this many attempts.
     */
    private static final int APOCALYPSE_WAVE_SPAWN_COUNT = 11;
    /**
     * Ticks between apocalypse spawns; with 11 spawns and the first at tick 0, the last one lands
     * at tick 400.
     */
    private static final long APOCALYPSE_WAVE_INTERVAL_TICKS = 40L;
    /**
     * Distance in blocks, on the horizontal plane in front of the player, where each apocalypse
     * mob appears.
     */
    private static final double APOCALYPSE_WAVE_FORWARD_DISTANCE = 2.0;
    /**
     * Length of the storage array the slot searches scan; the code treats slots 0 to 8 as the
     * hotbar and 9 to 35 as the main inventory.
     */
    private static final int STORAGE_SLOT_COUNT = 36;
    private static final int HOTBAR_SLOT_COUNT = 9;
    /**
     * Highest replacement score a held item may have and still be swapped out for the emergency
     * water bucket. A single cobblestone scores 80 and is replaced, while a stack of 64 scores 80
     * + 256 = 336 and is kept.
     */
    private static final int REPLACEABLE_HELD_SLOT_MAX_SCORE = 120;

    /**
     * Pool for the lowest tier; one type is drawn uniformly per event, and every mob of that event
     * shares it.
     */
    private static final List<EntityType> PASSIVE_MOBS = List.of(
            EntityType.CHICKEN,
            EntityType.PIG,
            EntityType.SHEEP,
            EntityType.COW,
            EntityType.RABBIT,
            EntityType.CAT,
            EntityType.HORSE,
            EntityType.DONKEY,
            EntityType.LLAMA,
            EntityType.FOX,
            EntityType.PANDA,
            EntityType.TURTLE,
            EntityType.PARROT,
            EntityType.MOOSHROOM,
            EntityType.CAMEL,
            EntityType.FROG,
            EntityType.SNIFFER
    );

    /**
     * Pool for the hostile wave and the apocalypse wave, drawn uniformly and independently for
     * each mob.
     */
    private static final List<EntityType> HOSTILE_MOBS = List.of(
            EntityType.ZOMBIE,
            EntityType.SKELETON,
            EntityType.SPIDER,
            EntityType.CREEPER
    );

    /**
     * Pool for the animal stampede, drawn independently for each animal.
     */
    private static final List<EntityType> STAMPEDE_MOBS = List.of(
            EntityType.COW,
            EntityType.PIG,
            EntityType.SHEEP,
            EntityType.HORSE,
            EntityType.DONKEY,
            EntityType.LLAMA,
            EntityType.CAMEL,
            EntityType.MOOSHROOM,
            EntityType.SNIFFER,
            EntityType.GOAT
    );

    /**
     * Each entry is one equally likely reward, and its label is used as written in chat, titles
     * and overlay lines. Arrows appear twice, so 2 of the 35 entries give arrows.
     */
    private static final List<ItemReward> USEFUL_ITEMS = List.of(
            new ItemReward(Material.GOLDEN_APPLE, 1, "a golden apple"),
            new ItemReward(Material.COOKED_BEEF, 8, "8 steak"),
            new ItemReward(Material.COOKED_CHICKEN, 8, "8 cooked chicken"),
            new ItemReward(Material.COOKED_PORKCHOP, 8, "8 cooked porkchops"),
            new ItemReward(Material.BAKED_POTATO, 12, "12 baked potatoes"),
            new ItemReward(Material.BREAD, 12, "12 bread"),
            new ItemReward(Material.PUMPKIN_PIE, 8, "8 pumpkin pies"),
            new ItemReward(Material.GOLDEN_CARROT, 8, "8 golden carrots"),
            new ItemReward(Material.CARROT, 16, "16 carrots"),
            new ItemReward(Material.HONEY_BOTTLE, 3, "3 honey bottles"),

            new ItemReward(Material.IRON_INGOT, 12, "12 iron ingots"),
            new ItemReward(Material.GOLD_INGOT, 8, "8 gold ingots"),
            new ItemReward(Material.EMERALD, 4, "4 emeralds"),

            new ItemReward(Material.LAPIS_LAZULI, 24, "24 lapis"),
            new ItemReward(Material.REDSTONE, 24, "24 redstone"),
            new ItemReward(Material.COAL, 32, "32 coal"),
            new ItemReward(Material.TORCH, 32, "32 torches"),
            new ItemReward(Material.LADDER, 24, "24 ladders"),
            new ItemReward(Material.OAK_LOG, 24, "24 oak logs"),
            new ItemReward(Material.COBBLESTONE, 64, "64 cobblestone"),
            new ItemReward(Material.OBSIDIAN, 8, "8 obsidian"),

            new ItemReward(Material.IRON_PICKAXE, 1, "an iron pickaxe"),
            new ItemReward(Material.IRON_AXE, 1, "an iron axe"),
            new ItemReward(Material.IRON_SHOVEL, 1, "an iron shovel"),
            new ItemReward(Material.IRON_SWORD, 1, "an iron sword"),
            new ItemReward(Material.SHIELD, 1, "a shield"),
            new ItemReward(Material.BOW, 1, "a bow"),
            new ItemReward(Material.CROSSBOW, 1, "a crossbow"),

            new ItemReward(Material.DIAMOND, 1, "a diamond"),
            new ItemReward(Material.ENDER_PEARL, 1, "an ender pearl"),
            new ItemReward(Material.WATER_BUCKET, 1, "a water bucket"),
            new ItemReward(Material.MILK_BUCKET, 1, "a milk bucket"),
            new ItemReward(Material.EXPERIENCE_BOTTLE, 16, "16 experience bottles"),
            new ItemReward(Material.ARROW, 16, "16 arrows"),
            new ItemReward(Material.ARROW, 32, "32 arrows")
    );

    /**
     * Rare pool shared by the lucky drops, the treasure shower and the jackpot; every entry is a
     * single item.
     */
    private static final List<ItemReward> RARE_LUCKY_DROPS = List.of(
            new ItemReward(Material.TOTEM_OF_UNDYING, 1, "a Totem of Undying"),
            new ItemReward(Material.ENCHANTED_GOLDEN_APPLE, 1, "an Enchanted Golden Apple"),
            new ItemReward(Material.NETHERITE_INGOT, 1, "a Netherite Ingot"),
            new ItemReward(Material.NETHER_STAR, 1, "a Nether Star"),
            new ItemReward(Material.ELYTRA, 1, "an Elytra"),
            new ItemReward(Material.BEACON, 1, "a Beacon")
    );

    private final StreamGamesPlugin plugin;
    /**
     * Singleton overlay captured once and used for the system lines every handler records.
     */
    private final OverlayState overlayState;
    /**
     * Shared by every roll; all uses run on the main thread, because handleEvent dispatches there
     * and Bukkit timer tasks run there too.
     */
    private final Random random = new Random();

    public FreestyleHandler(StreamGamesPlugin plugin) {
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
    }

    /**
     * Entry point that may be called from any thread. Null events are dropped, and off the main
     * thread the work is queued with runTask so all world and inventory access happens on the
     * server thread.
     */
    public void handleEvent(GameEvent event) {
        if (event == null) {
            return;
        }
        if (!Bukkit.isPrimaryThread()) {
            plugin.getServer().getScheduler().runTask(plugin, () -> applyEvent(event));
            return;
        }
        applyEvent(event);
    }

    /**
     * Chooses the effect by checking the coin count against lower bounds from the highest down.
     * 500 coins fall into the TNT tier (at least 499) and 5 coins into the item tier; counts below
     * 1 only get an overlay note.
     */
    private void applyEvent(GameEvent event) {
        try {
            // Null only when nobody is online; the event is then recorded and dropped, not kept
            // for later.
            Player target = pickTargetPlayer();
            if (target == null) {
                overlayState.recordSystem("Freestyle: " + event.getUsername() + " sent " + event.getCoins() + " coin(s) but no players were online");
                return;
            }

            int coins = event.getCoins();
            if (coins >= 999) {
                handleLegendary(event.getUsername(), target);
            } else if (coins >= 499) {
                handleTntRain(event.getUsername(), target);
            } else if (coins >= 99) {
                handleHostileMobWave(event.getUsername(), target);
            } else if (coins >= 5) {
                handleUsefulItemDrop(event.getUsername(), target);
            } else if (coins >= 1) {
                handlePassiveMobSpawn(event.getUsername(), target);
            } else {
                overlayState.recordSystem("Freestyle: " + event.getUsername() + " sent " + coins + " coin(s) with no tier match");
            }
        } finally {
            // Runs on every path, including the no-player return and any exception thrown by a
            // handler.
            plugin.refreshOverlayState();
        }
    }

    /**
     * Spawns one to three mobs of a single passive type around the target, 1 to 4 blocks away at
     * the same height; each spawn may fail on its own.
     */
    private void handlePassiveMobSpawn(String username, Player target) {
        EntityType mobType = PASSIVE_MOBS.get(random.nextInt(PASSIVE_MOBS.size()));
        int spawnCount = randomBetween(1, 3);
        int spawned = 0;

        for (int i = 0; i < spawnCount; i++) {
            Location spawnLocation = randomOffset(target.getLocation(), 1, 4, 0, 0);
            if (spawnEntitySafely(target.getWorld(), spawnLocation, mobType) != null) {
                spawned++;
            }
        }

        // When every spawn failed nothing is announced, so chat and the overlay only report mobs
        // that exist.
        if (spawned <= 0) {
            return;
        }

        String mobName = formatEntityName(mobType);
        // One mob reads as "a " plus the name, more as the count plus the name; a single PIG spawn
        // reads "a pig".
        String quantityLabel = spawned == 1 ? "a " + mobName : spawned + " " + mobName;
        Bukkit.broadcastMessage(ChatColor.GREEN + "[TT Interactive] " + username + " spawned " + quantityLabel + "!");
        overlayState.recordSystem("Freestyle: " + username + " spawned " + quantityLabel);
    }

    /**
     * Rolls three outcomes in order, and each returns once announced. First comes a 1 in 200 ultra
     * drop from the rare pool, then a rare item plus a useful bonus. Otherwise the player gets one
     * useful item, with a chance of a second.
     */
    private void handleUsefulItemDrop(String username, Player target) {
        // The ultra roll comes first, so the lucky roll below only happens in the remaining 199 of
        // 200 cases, for an overall chance of 199/200 × 1/20, about 4.98%.
        if (random.nextInt(200) == 0) {
            ItemReward ultraRare = RARE_LUCKY_DROPS.get(random.nextInt(RARE_LUCKY_DROPS.size()));
            giveItemReward(target, ultraRare);
            announceUltraLuckyDrop(username, ultraRare);
            Bukkit.broadcastMessage(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "[TT Interactive] " + username
                    + " hit an ULTRA LUCKY DROP: " + ultraRare.label() + "!");
            overlayState.recordSystem("Freestyle: " + username + " hit ULTRA lucky drop " + ultraRare.label());
            return;
        }

        // Rare lucky drop branch (~5%).
        if (random.nextInt(20) == 0) {
            ItemReward rare = RARE_LUCKY_DROPS.get(random.nextInt(RARE_LUCKY_DROPS.size()));
            ItemReward bonus = USEFUL_ITEMS.get(random.nextInt(USEFUL_ITEMS.size()));
            giveItemReward(target, rare);
            giveItemReward(target, bonus);
            announceLuckyDrop(target, username, rare, bonus);
            Bukkit.broadcastMessage(ChatColor.AQUA + "[TT Interactive] " + username + " rolled a Lucky Drop! "
                    + rare.label() + " + " + bonus.label() + "!");
            overlayState.recordSystem("Freestyle: " + username + " lucky drop " + rare.label() + " + " + bonus.label());
            return;
        }

        // Primary and bonus are drawn independently, so the bonus can be the same reward as the
        // primary.
        ItemReward primary = USEFUL_ITEMS.get(random.nextInt(USEFUL_ITEMS.size()));
        giveItemReward(target, primary);

        // ~1 in 3 useful tips include a bonus item.
        if (random.nextInt(3) == 0) {
            ItemReward bonus = USEFUL_ITEMS.get(random.nextInt(USEFUL_ITEMS.size()));
            giveItemReward(target, bonus);
            Bukkit.broadcastMessage(ChatColor.GREEN + "[TT Interactive] " + username + " gave you " + primary.label() + " + bonus " + bonus.label() + "!");
            overlayState.recordSystem("Freestyle: " + username + " gave " + primary.label() + " + " + bonus.label());
            return;
        }

        Bukkit.broadcastMessage(ChatColor.GREEN + "[TT Interactive] " + username + " gave you " + primary.label() + "!");
        overlayState.recordSystem("Freestyle: " + username + " gave " + primary.label());
    }

    /**
     * Shows the lucky drop only to the receiving player; the title timings are ticks of fade-in,
     * stay and fade-out (5, 45, 10).
     */
    private void announceLuckyDrop(Player target, String username, ItemReward rare, ItemReward bonus) {
        if (target == null) {
            return;
        }
        target.sendTitle(ChatColor.AQUA + "Lucky Drop!",
                ChatColor.YELLOW + username + ChatColor.GRAY + ": " + rare.label() + " + " + bonus.label(),
                5,
                45,
                10);
        target.playSound(target.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 0.9F, 1.25F);
    }

    /**
     * Unlike the normal lucky drop, the ultra drop's title and sound go to every online player,
     * not only the recipient.
     */
    private void announceUltraLuckyDrop(String username, ItemReward ultraRare) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(ChatColor.LIGHT_PURPLE + "" + ChatColor.BOLD + "ULTRA LUCKY DROP!",
                    ChatColor.GOLD + username + ChatColor.GRAY + ": " + ultraRare.label(),
                    5,
                    60,
                    12);
            player.playSound(player.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 0.8F);
        }
    }

    /**
     * Always asks for three mobs and announces three, whether or not each spawn succeeded.
     */
    private void handleHostileMobWave(String username, Player target) {
        spawnHostileMobWave(target, 3);
        Bukkit.broadcastMessage(ChatColor.RED + "[TT Interactive] " + username + " spawned 3 hostile mobs!");
        overlayState.recordSystem("Freestyle: " + username + " spawned 3 hostile mobs");
    }

    /**
     * TNT tier: 5 primed TNT 3 to 5 blocks out and 8 to 12 blocks above the target's feet, each
     * with an 80-tick fuse.
     */
    private void handleTntRain(String username, Player target) {
        spawnTntRain(target, 5, 3, 5, 8, 12, 80);
        Bukkit.broadcastMessage(ChatColor.RED + "" + ChatColor.BOLD + "[TT Interactive] " + username + " triggered TNT rain!");
        overlayState.recordSystem("Freestyle: " + username + " triggered TNT rain");
    }

    /**
     * Draws 0 to 11 with equal chance, so each of the eleven named cases has a 1 in 12 chance, and
     * the default jackpot takes roll 11, also 1 in 12.
     */
    private void handleLegendary(String username, Player target) {
        int roll = random.nextInt(12);
        String eventName;

        switch (roll) {
            case 0 -> {
                spawnWarden(target);
                eventName = "Warden Ambush";
            }
            case 1 -> {
                spawnTntRain(target, 15, 5, 8, 10, 15, 100);
                eventName = "Massive TNT Rain";
            }
            case 2 -> {
                triggerLightningStorm(target);
                eventName = "Lightning Storm";
            }
            case 3 -> {
                // The bucket is placed before the teleport so it is already in the inventory when
                // the player is lifted.
                placeEmergencyWaterBucket(target);
                launchPlayer(target);
                eventName = "Sky Launch";
            }
            case 4 -> {
                spawnBossPack(target);
                eventName = "Boss Pack Ambush";
            }
            case 5 -> {
                spawnNetherInvasion(target);
                eventName = "Nether Invasion";
            }
            case 6 -> {
                triggerMeteorChaos(target);
                eventName = "Meteor Chaos";
            }
            case 7 -> {
                dropLegendaryTreasureShower(target);
                eventName = "Legendary Treasure Shower";
            }
            case 8 -> {
                spawnAnimalStampede(target);
                eventName = "Animal Stampede";
            }
            case 9 -> {
                triggerApocalypseWave(target);
                eventName = "Apocalypse Wave";
            }
            case 10 -> {
                // A smaller TNT rain than case 1, with a 70-tick fuse, followed by the same
                // bucket-then-launch order as the sky launch.
                spawnTntRain(target, 10, 4, 7, 8, 14, 70);
                placeEmergencyWaterBucket(target);
                launchPlayer(target);
                eventName = "Rocket TNT Combo";
            }
            default -> {
                grantLegendaryJackpot(target);
                eventName = "Legendary Jackpot";
            }
        }

        Bukkit.broadcastMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "[TT Interactive] " + username
                + " triggered a LEGENDARY event - " + eventName + "!");
        overlayState.recordSystem("Freestyle: " + username + " triggered LEGENDARY event - " + eventName);
    }

    /**
     * A radius range of 5 to 5 puts the warden exactly 5 blocks from the player, in a random
     * direction at foot height.
     */
    private void spawnWarden(Player target) {
        spawnEntitySafely(target.getWorld(), randomOffset(target.getLocation(), 5, 5, 0, 0), EntityType.WARDEN);
    }

    /**
     * Five strikes at random points 1 to 10 blocks around the target at its current height, then
     * three creepers 3 to 6 blocks out, charged when the spawn returns a Creeper.
     */
    private void triggerLightningStorm(Player target) {
        World world = target.getWorld();
        Location base = target.getLocation();
        for (int i = 0; i < 5; i++) {
            world.strikeLightning(randomOffset(base, 1, 10, 0, 0));
        }
        for (int i = 0; i < 3; i++) {
            Entity entity = spawnEntitySafely(world, randomOffset(base, 3, 6, 0, 0), EntityType.CREEPER);
            // spawnEntitySafely returns null on failure, so this pattern match also skips failed
            // spawns.
            if (entity instanceof Creeper creeper) {
                creeper.setVisualFire(false);
                creeper.setPowered(true);
            }
        }
    }

    /**
     * Places the ravager one block further out (5 to 8) than the three smaller mobs (4 to 7).
     */
    private void spawnBossPack(Player target) {
        World world = target.getWorld();
        Location base = target.getLocation();
        spawnEntitySafely(world, randomOffset(base, 5, 8, 0, 0), EntityType.RAVAGER);
        spawnEntitySafely(world, randomOffset(base, 4, 7, 0, 0), EntityType.VINDICATOR);
        spawnEntitySafely(world, randomOffset(base, 4, 7, 0, 0), EntityType.VINDICATOR);
        spawnEntitySafely(world, randomOffset(base, 4, 7, 0, 0), EntityType.WITCH);
    }

    /**
     * Seven mobs in total: three wither skeletons, then two rounds of one blaze and one enderman,
     * all 4 to 7 blocks away.
     */
    private void spawnNetherInvasion(Player target) {
        World world = target.getWorld();
        Location base = target.getLocation();
        for (int i = 0; i < 3; i++) {
            spawnEntitySafely(world, randomOffset(base, 4, 7, 0, 0), EntityType.WITHER_SKELETON);
        }
        for (int i = 0; i < 2; i++) {
            spawnEntitySafely(world, randomOffset(base, 4, 7, 0, 0), EntityType.BLAZE);
            spawnEntitySafely(world, randomOffset(base, 4, 7, 0, 0), EntityType.ENDERMAN);
        }
    }

    /**
     * The largest TNT rain in the handler: 24 blocks of TNT 4 to 10 out and 12 to 22 up with a
     * 50-tick fuse, plus six lightning strikes up to 12 blocks away.
     */
    private void triggerMeteorChaos(Player target) {
        spawnTntRain(target, 24, 4, 10, 12, 22, 50);
        World world = target.getWorld();
        Location base = target.getLocation();
        for (int i = 0; i < 6; i++) {
            world.strikeLightning(randomOffset(base, 2, 12, 0, 0));
        }
    }

    /**
     * Gives 3 to 6 useful rewards and 1 to 2 rare ones, each drawn independently, so repeats are
     * possible; whatever does not fit is dropped at the player.
     */
    private void dropLegendaryTreasureShower(Player target) {
        int usefulDrops = randomBetween(3, 6);
        for (int i = 0; i < usefulDrops; i++) {
            giveItemReward(target, USEFUL_ITEMS.get(random.nextInt(USEFUL_ITEMS.size())));
        }

        int rareDrops = randomBetween(1, 2);
        for (int i = 0; i < rareDrops; i++) {
            giveItemReward(target, RARE_LUCKY_DROPS.get(random.nextInt(RARE_LUCKY_DROPS.size())));
        }
    }

    /**
     * Spawns 32 to 48 animals 5 to 18 blocks out and 0 to 1 block up, with each animal's type
     * drawn separately.
     */
    private void spawnAnimalStampede(Player target) {
        World world = target.getWorld();
        Location base = target.getLocation();
        int count = randomBetween(32, 48);
        int spawned = 0;

        for (int i = 0; i < count; i++) {
            EntityType mobType = STAMPEDE_MOBS.get(random.nextInt(STAMPEDE_MOBS.size()));
            Location spawn = randomOffset(base, 5, 18, 0, 1);
            if (spawnEntitySafely(world, spawn, mobType) != null) {
                spawned++;
            }
        }

        // The effects apply only when at least one animal spawned: Slowness II (amplifier 1) for
        // 200 ticks and Nausea for 160 ticks.
        if (spawned > 0) {
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 200, 1, false, true, true), true);
            target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 160, 0, false, true, true), true);
        }
    }

    /**
     * Two rare and two useful rewards, each drawn with replacement, so the same reward can come
     * twice.
     */
    private void grantLegendaryJackpot(Player target) {
        giveItemReward(target, RARE_LUCKY_DROPS.get(random.nextInt(RARE_LUCKY_DROPS.size())));
        giveItemReward(target, RARE_LUCKY_DROPS.get(random.nextInt(RARE_LUCKY_DROPS.size())));
        giveItemReward(target, USEFUL_ITEMS.get(random.nextInt(USEFUL_ITEMS.size())));
        giveItemReward(target, USEFUL_ITEMS.get(random.nextInt(USEFUL_ITEMS.size())));
    }

    /**
     * Teleports the player 140 blocks above the current spot, shifted by a whole number from -6 to
     * 6 on each horizontal axis. Rolls of 3 and -2 move the player by (3, 140, -2).
     */
    private void launchPlayer(Player target) {
        Location current = target.getLocation();
        Location launch = current.clone().add(randomBetween(-6, 6), 140.0, randomBetween(-6, 6));
        target.teleport(launch);
        target.addPotionEffect(new PotionEffect(PotionEffectType.NAUSEA, 160, 0, false, true, true), true);
        // The location is read again after the teleport, so the sound plays where the player now
        // is.
        target.playSound(target.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0F, 0.7F);
    }

    /**
     * Puts a water bucket where the player can reach it before a launch. An existing bucket is
     * moved rather than a second one added, and whatever it displaces is swapped, stashed or
     * dropped.
     */
    private void placeEmergencyWaterBucket(Player target) {
        if (target == null) {
            return;
        }

        PlayerInventory inventory = target.getInventory();
        int targetSlot = pickEmergencyWaterBucketSlot(inventory);
        // A negative slot means none could be picked, so the bucket is simply added like any other
        // reward.
        if (targetSlot < 0) {
            giveItemReward(target, new ItemReward(Material.WATER_BUCKET, 1, "a water bucket"));
            return;
        }

        ItemStack[] contents = inventory.getStorageContents();
        // Finds the first water bucket across the storage slots; if it already sits in the chosen
        // slot, the inventory is left as it is.
        int existingWaterSlot = findStorageSlot(contents, Material.WATER_BUCKET);
        if (existingWaterSlot == targetSlot) {
            return;
        }

        // Copies are taken before the array is edited, because the bucket may come from one slot
        // and overwrite another.
        ItemStack displaced = cloneItem(contents[targetSlot]);
        ItemStack bucket = existingWaterSlot >= 0
                ? cloneItem(contents[existingWaterSlot])
                : new ItemStack(Material.WATER_BUCKET, 1);

        contents[targetSlot] = bucket;
        // Clearing the old bucket slot leaves the player with one moved bucket rather than two.
        if (existingWaterSlot >= 0) {
            contents[existingWaterSlot] = null;
        }

        if (!isEmpty(displaced)) {
            // When the bucket came from another slot, that slot was just emptied, so the displaced
            // item simply swaps into it.
            if (existingWaterSlot >= 0 && existingWaterSlot != targetSlot && isEmpty(contents[existingWaterSlot])) {
                contents[existingWaterSlot] = displaced;
            } else {
                contents[targetSlot] = bucket;
                // The array is written back before stashOrDropItem, so addItem works on the
                // updated inventory and cannot stack the displaced item back into the bucket's
                // slot.
                inventory.setStorageContents(contents);
                stashOrDropItem(target, displaced);
                return;
            }
        }

        inventory.setStorageContents(contents);
    }

    /**
     * Chooses a slot in a fixed order of priority. The order is: the held slot if it already holds
     * water, any hotbar water, an empty held slot, a held item scoring at most 120, the nearest
     * empty hotbar slot and the lowest-scoring hotbar slot. After those come water, then an empty
     * slot, then the lowest-scoring slot in the main inventory.
     */
    private int pickEmergencyWaterBucketSlot(PlayerInventory inventory) {
        if (inventory == null) {
            return -1;
        }

        ItemStack[] contents = inventory.getStorageContents();
        // Clamped to 0 to 8 so the held index is a valid hotbar index for the searches below.
        int heldSlot = clampSlot(inventory.getHeldItemSlot(), 0, HOTBAR_SLOT_COUNT - 1);

        if (slotContains(contents, heldSlot, Material.WATER_BUCKET)) {
            return heldSlot;
        }

        int existingHotbarWater = findSlot(contents, 0, HOTBAR_SLOT_COUNT - 1, Material.WATER_BUCKET);
        if (existingHotbarWater >= 0) {
            return existingHotbarWater;
        }

        if (isEmpty(contents[heldSlot])) {
            return heldSlot;
        }

        // A held stack of 10 dirt scores 80 + 40 = 120 and is replaced, while 11 dirt scores 124
        // and the search moves on.
        if (itemReplacementScore(contents[heldSlot]) <= REPLACEABLE_HELD_SLOT_MAX_SCORE) {
            return heldSlot;
        }

        int emptyHotbar = findNearestEmptyHotbarSlot(contents, heldSlot);
        if (emptyHotbar >= 0) {
            return emptyHotbar;
        }

        int cheapestHotbar = findLeastValuableSlot(contents, 0, HOTBAR_SLOT_COUNT - 1);
        if (cheapestHotbar >= 0) {
            return cheapestHotbar;
        }

        int existingMainWater = findSlot(contents, HOTBAR_SLOT_COUNT, STORAGE_SLOT_COUNT - 1, Material.WATER_BUCKET);
        if (existingMainWater >= 0) {
            return existingMainWater;
        }

        int emptyMain = findEmptySlot(contents, HOTBAR_SLOT_COUNT, STORAGE_SLOT_COUNT - 1);
        if (emptyMain >= 0) {
            return emptyMain;
        }

        return findLeastValuableSlot(contents, HOTBAR_SLOT_COUNT, STORAGE_SLOT_COUNT - 1);
    }

    /**
     * Scans from slot 0 up to the smaller of the array length and 36, returning the lowest slot
     * holding the material, or -1.
     */
    private int findStorageSlot(ItemStack[] contents, Material material) {
        if (contents == null) {
            return -1;
        }
        for (int slot = 0; slot < Math.min(contents.length, STORAGE_SLOT_COUNT); slot++) {
            if (slotContains(contents, slot, material)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Searches an inclusive range clipped to the array and returns the first match or -1; a null
     * array or material also yields -1.
     */
    private int findSlot(ItemStack[] contents, int start, int end, Material material) {
        if (contents == null || material == null) {
            return -1;
        }
        int from = Math.max(0, start);
        int to = Math.min(contents.length - 1, end);
        for (int slot = from; slot <= to; slot++) {
            if (slotContains(contents, slot, material)) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Walks outward from the held slot one step at a time, checking right before left at each
     * distance, so from slot 4 the order is 5, 3, 6, 2, 7, 1, 8, 0. Indexes reach up to 8, so the
     * array must cover the whole hotbar.
     */
    private int findNearestEmptyHotbarSlot(ItemStack[] contents, int heldSlot) {
        if (contents == null || contents.length == 0) {
            return -1;
        }
        for (int offset = 1; offset < HOTBAR_SLOT_COUNT; offset++) {
            int right = heldSlot + offset;
            if (right < HOTBAR_SLOT_COUNT && isEmpty(contents[right])) {
                return right;
            }
            int left = heldSlot - offset;
            if (left >= 0 && isEmpty(contents[left])) {
                return left;
            }
        }
        return -1;
    }

    /**
     * Returns the first empty slot in the clipped inclusive range, or -1.
     */
    private int findEmptySlot(ItemStack[] contents, int start, int end) {
        if (contents == null) {
            return -1;
        }
        int from = Math.max(0, start);
        int to = Math.min(contents.length - 1, end);
        for (int slot = from; slot <= to; slot++) {
            if (isEmpty(contents[slot])) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * Returns at once on an empty slot. Otherwise it returns the lowest replacement score, and
     * ties keep the earliest slot because the comparison is strict. The result is -1 only when the
     * clipped range has no slots.
     */
    private int findLeastValuableSlot(ItemStack[] contents, int start, int end) {
        if (contents == null) {
            return -1;
        }
        int from = Math.max(0, start);
        int to = Math.min(contents.length - 1, end);
        int bestSlot = -1;
        int bestScore = Integer.MAX_VALUE;
        for (int slot = from; slot <= to; slot++) {
            ItemStack stack = contents[slot];
            if (isEmpty(stack)) {
                return slot;
            }
            int score = itemReplacementScore(stack);
            if (score < bestScore) {
                bestScore = score;
                bestSlot = slot;
            }
        }
        return bestSlot;
    }

    /**
     * Bounds and emptiness are checked first, so an out-of-range index or an air stack never
     * matches any material.
     */
    private boolean slotContains(ItemStack[] contents, int slot, Material material) {
        return contents != null && slot >= 0 && slot < contents.length && !isEmpty(contents[slot]) && contents[slot].getType() == material;
    }

    /**
     * Treats null, any air type and non-positive amounts alike as empty.
     */
    private boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    /**
     * Empty stacks become null, so assigning the result back into the storage array clears that
     * slot.
     */
    private ItemStack cloneItem(ItemStack stack) {
        return isEmpty(stack) ? null : stack.clone();
    }

    /**
     * Adds the stack to the inventory and drops, at the player's location, any part addItem hands
     * back as leftover.
     */
    private void stashOrDropItem(Player target, ItemStack stack) {
        if (target == null || isEmpty(stack)) {
            return;
        }
        Map<Integer, ItemStack> leftover = target.getInventory().addItem(stack);
        for (ItemStack remainder : leftover.values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), remainder);
        }
    }

    /**
     * A higher score means more worth keeping. The first matching branch sets the base, which
     * stays 200 for anything unmatched. Stacks of more than one add 4 per item, up to 400, so 16
     * arrows score 120 + 64 = 184 and 64 wheat seeds score 40 + 256 = 296.
     */
    private int itemReplacementScore(ItemStack stack) {
        if (isEmpty(stack)) {
            return Integer.MIN_VALUE;
        }

        Material type = stack.getType();
        String name = type.name();
        int score = 200;

        // Returns early with a score no other item reaches; the highest other score is 20000 plus
        // a 400 stack bonus.
        if (type == Material.WATER_BUCKET) {
            return 50000;
        }
        if (type == Material.TOTEM_OF_UNDYING || type == Material.ELYTRA || type == Material.NETHER_STAR) {
            score = 20000;
        } else if (type == Material.ENCHANTED_GOLDEN_APPLE || type == Material.NETHERITE_INGOT || type == Material.BEACON) {
            score = 15000;
        } else if (type == Material.SHIELD || type == Material.BOW || type == Material.CROSSBOW || type == Material.TRIDENT
                || type == Material.ENDER_PEARL || type == Material.LAVA_BUCKET || type == Material.MILK_BUCKET) {
            score = 8000;
        } else if (name.endsWith("_SWORD") || name.endsWith("_AXE") || name.endsWith("_PICKAXE")
                || name.endsWith("_SHOVEL") || name.endsWith("_HOE") || name.endsWith("_HELMET")
                || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS")) {
            score = 7000;
        } else if (stack.getItemMeta() != null && (stack.getItemMeta().hasEnchants() || stack.getItemMeta().hasDisplayName())) {
            score = 6000;
        } else if (type.isEdible() || type == Material.GOLDEN_APPLE || type == Material.EXPERIENCE_BOTTLE) {
            score = 1200;
        } else if (type.isBlock()) {
            if (type == Material.COBBLESTONE || type == Material.DIRT || type == Material.NETHERRACK
                    || type == Material.COBBLED_DEEPSLATE || type == Material.SAND || type == Material.GRAVEL) {
                score = 80;
            } else {
                score = 300;
            }
        } else if (name.contains("SEEDS") || name.contains("FLOWER") || name.contains("SAPLING")
                || type == Material.ROTTEN_FLESH || type == Material.STRING || type == Material.BONE
                || type == Material.SPIDER_EYE) {
            score = 40;
        } else if (type == Material.ARROW || type == Material.SNOWBALL || type == Material.EGG) {
            score = 120;
        }

        if (stack.getAmount() > 1) {
            score += Math.min(400, stack.getAmount() * 4);
        }

        return score;
    }

    /**
     * Bounds slot to the range from min to max; with bounds 0 and 8, a value of 12 becomes 8.
     */
    private int clampSlot(int slot, int min, int max) {
        return Math.max(min, Math.min(max, slot));
    }

    /**
     * Spawns count TNT entities at random points on rings around the target, at whole-block
     * heights above its feet. The fuse is set only when the spawn returns a primed TNT.
     */
    private void spawnTntRain(Player target, int count, int minHorizontal, int maxHorizontal, int minHeight, int maxHeight, int fuseTicks) {
        World world = target.getWorld();
        Location base = target.getLocation();
        for (int i = 0; i < count; i++) {
            Entity entity = spawnEntitySafely(world, randomOffset(base, minHorizontal, maxHorizontal, minHeight, maxHeight), EntityType.TNT);
            if (entity instanceof TNTPrimed tntPrimed) {
                tntPrimed.setFuseTicks(fuseTicks);
            }
        }
    }

    /**
     * Each mob picks its own hostile type and its own point 2 to 6 blocks away at the target's
     * height.
     */
    private void spawnHostileMobWave(Player target, int count) {
        World world = target.getWorld();
        Location base = target.getLocation();
        for (int i = 0; i < count; i++) {
            EntityType mobType = HOSTILE_MOBS.get(random.nextInt(HOSTILE_MOBS.size()));
            spawnEntitySafely(world, randomOffset(base, 2, 6, 0, 0), mobType);
        }
    }

    /**
     * Starts a repeating task that begins at once and spawns one hostile mob every 40 ticks in
     * front of the target. It cancels itself once 11 mobs have been attempted, or when the target
     * leaves or dies. A wave therefore lasts at most about 20 seconds at the standard 20 ticks per
     * second.
     */
    private void triggerApocalypseWave(Player target) {
        if (target == null) {
            return;
        }

        new BukkitRunnable() {
            // Counts attempts rather than successes, since it goes up whether or not the spawn
            // returned an entity.
            private int spawnedCount;

            @Override
            public void run() {
                if (spawnedCount >= APOCALYPSE_WAVE_SPAWN_COUNT) {
                    cancel();
                    return;
                }

                // Checked on each run, so a player who logs out or dies mid-wave ends the wave
                // instead of facing the rest of the mobs.
                if (!target.isOnline() || target.isDead()) {
                    cancel();
                    return;
                }

                EntityType mobType = HOSTILE_MOBS.get(random.nextInt(HOSTILE_MOBS.size()));
                // The location is worked out again on each run, so mobs appear wherever the player
                // is facing at that moment.
                spawnEntitySafely(target.getWorld(), apocalypseWaveSpawnLocation(target), mobType);
                spawnedCount++;
            }
        }.runTaskTimer(plugin, 0L, APOCALYPSE_WAVE_INTERVAL_TICKS);
    }

    /**
     * Uses only the horizontal part of the look direction. When the player looks straight up or
     * down that part is near zero, so it falls back to +Z rather than normalizing a zero vector.
     * The unit vector times 2.0 gives a point two blocks ahead at foot height.
     */
    private Location apocalypseWaveSpawnLocation(Player target) {
        Location base = target.getLocation().clone();
        Vector forward = base.getDirection().setY(0.0);
        if (forward.lengthSquared() < 1.0e-6) {
            forward = new Vector(0.0, 0.0, 1.0);
        } else {
            forward.normalize();
        }
        return base.add(forward.multiply(APOCALYPSE_WAVE_FORWARD_DISTANCE));
    }

    /**
     * Returns null when nobody is online and the only player when there is one. Otherwise it
     * returns the player with the smallest squared distance to their own world's spawn, and ties
     * keep the first player in iteration order.
     */
    private Player pickTargetPlayer() {
        Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
        if (onlinePlayers.isEmpty()) {
            return null;
        }

        if (onlinePlayers.size() == 1) {
            return onlinePlayers.iterator().next();
        }

        Player closest = null;
        double bestDistance = Double.MAX_VALUE;
        for (Player player : onlinePlayers) {
            Location spawn = player.getWorld().getSpawnLocation();
            double distance = player.getLocation().distanceSquared(spawn);
            if (closest == null || distance < bestDistance) {
                closest = player;
                bestDistance = distance;
            }
        }
        return closest == null ? onlinePlayers.iterator().next() : closest;
    }

    /**
     * Picks a whole-block radius between minHorizontal and maxHorizontal and a uniform angle, so
     * the point lies on a circle of that radius; radius 4 at angle 0 gives x + 4, z + 0. The
     * vertical offset is a whole number from its own range, added to a clone of the origin.
     */
    private Location randomOffset(Location origin, int minHorizontal, int maxHorizontal, int minVertical, int maxVertical) {
        int horizontal = randomBetween(minHorizontal, maxHorizontal);
        double angle = random.nextDouble() * (Math.PI * 2.0);
        double offsetX = Math.cos(angle) * horizontal;
        double offsetZ = Math.sin(angle) * horizontal;
        int offsetY = randomBetween(minVertical, maxVertical);
        return origin.clone().add(offsetX, offsetY, offsetZ);
    }

    /**
     * Inclusive at both ends, and returns min when max is not above min; for (-6, 6) it returns -6
     * plus nextInt(13).
     */
    private int randomBetween(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt(max - min + 1);
    }

    /**
     * MOOSHROOM becomes "mooshroom", and each underscore becomes a space.
     */
    private String formatEntityName(EntityType entityType) {
        return entityType.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Builds a new stack of the reward's material and amount, and drops at the player's feet
     * whatever addItem cannot fit, so nothing is lost.
     */
    private void giveItemReward(Player target, ItemReward reward) {
        ItemStack stack = new ItemStack(reward.material(), reward.amount());
        Map<Integer, ItemStack> leftover = target.getInventory().addItem(stack);
        for (ItemStack remainder : leftover.values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), remainder);
        }
    }

    /**
     * Wraps spawnEntity so a failed spawn is logged as a warning and returns null; callers count
     * or change only non-null results.
     */
    private Entity spawnEntitySafely(World world, Location location, EntityType entityType) {
        try {
            return world.spawnEntity(location, entityType);
        } catch (Exception ex) {
            plugin.getLogger().warning("Freestyle spawn failed for " + entityType + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * A fixed reward: the material, the stack size and the text label used in announcements.
     */
    private record ItemReward(Material material, int amount, String label) {
    }
}
