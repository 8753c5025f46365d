package gg.cyreria.streamgames.games;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * Each gift handler checks coin tiers from highest to lowest and returns after the first match, so
 * exactly one tier fires. Coins below 1 do nothing.
 */
public class PrototypeChallengeMode extends GameMode implements Listener {
    private final Random random = new Random();
    /**
     * These are the route tiles of the minefield. Their count is the range the top help tier uses
     * to cover the whole path.
     */
    private final List<BlockKey> minePathTiles = new ArrayList<>();
    /**
     * This is the final craft set by the 999-coin help in the forge race. It is static, so every
     * instance shares it.
     */
    private static final ForgeRecipe FORGE_WOODEN_PICKAXE = new ForgeRecipe(
            "Wooden Pickaxe",
            new ItemStack(Material.WOODEN_PICKAXE),
            List.of(
                    ingredient(Material.OAK_PLANKS, 3),
                    ingredient(Material.STICK, 2)
            )
    );
    private World world;

    private int centerX;
    private int centerZ;
    private int floorY;
    private Location spawnLocation;

    private int lavaLevelY;
    private int lavaFreezeSeconds;
    private int lavaFireRainSeconds;
    private int platformFreezeSeconds;
    private int platformFastSeconds;
    private int platformShieldSeconds;
    /**
     * Help branches that act on the player also require a streamer. Without one, a successful help
     * roll still falls through to the hinder branch.
     */
    private void giftLavaRise(int coins, String username) {
        Player streamer = getStreamerPlayer();

        if (coins >= 999) {
            if (rollHelp(0.50) && streamer != null) {
                drainLavaCompletely();
                lavaFreezeSeconds = stackSeconds(lavaFreezeSeconds, 20);
                equipArmorSet(streamer,
                        Material.DIAMOND_HELMET,
                        Material.DIAMOND_CHESTPLATE,
                        Material.DIAMOND_LEGGINGS,
                        Material.DIAMOND_BOOTS
                );
                stackPotionEffect(streamer, PotionEffectType.FIRE_RESISTANCE, 20, 0);
                announceGift(username, "help: drained all lava + diamond armor + Fire Resistance");
            } else {
                // With no streamer the target is just above the floor. Otherwise it is three
                // blocks below the feet, so a player at Y 70 gives 67.
                int targetY = streamer == null ? floorY + 1 : streamer.getLocation().getBlockY() - 3;
                // The lava level can only go up here, capped at lavaRiseMaxY. Example: level 60,
                // cap 80, target 67 gives 67. If the level is already 70, it stays 70.
                lavaLevelY = Math.max(lavaLevelY, Math.min(lavaRiseMaxY(), targetY));
                // The lava blocks are brought to the new level before the support structure is
                // collapsed.
                refreshLavaLayers();
                int collapsed = collapseLavaRiseStructureToFallingSand();
                announceGift(username, "hinder: arena flooded to just below the player + collapsed " + collapsed + " support blocks into falling sand");
            }
            return;
        }

        if (coins >= 499) {
            if (rollHelp(0.50) && streamer != null) {
                // A radius of 2 gives a 5x5 square (2 * 2 + 1) one block under the feet.
                placePlatformAt(
                        streamer.getLocation().getBlockX(),
                        streamer.getLocation().getBlockZ(),
                        streamer.getLocation().getBlockY() - 1,
                        2,
                        Material.OBSIDIAN
                );
                lowerLava(10);
                announceGift(username, "help: 5x5 obsidian platform + lava drained 10 blocks");
            } else {
                // This branch is also reached when the streamer is null, so null is passed on
                // here.
                int placed = placeTemporaryLavaWallSourcesAtPlayerHeight(streamer, 8);
                raiseLava(8);
                announceGift(username, "hinder: spawned " + placed + " lava wall columns for 8s + lava surged 8 blocks");
            }
            return;
        }

        if (coins >= 99) {
            if (rollHelp(0.40) && streamer != null) {
                lavaFreezeSeconds = stackSeconds(lavaFreezeSeconds, 12);
                equipArmorSet(streamer,
                        Material.IRON_HELMET,
                        Material.IRON_CHESTPLATE,
                        Material.IRON_LEGGINGS,
                        Material.IRON_BOOTS
                );
                announceGift(username, "help: lava frozen for 12s + iron armor");
            } else {
                raiseLava(5);
                lavaFireRainSeconds = stackSeconds(lavaFireRainSeconds, 3);
                announceGift(username, "hinder: lava surged 5 blocks + fire rain");
            }
            return;
        }

        if (coins >= 5) {
            if (rollHelp(0.50) && streamer != null) {
                streamer.getInventory().addItem(new ItemStack(Material.COBBLESTONE, 16));
                // A radius of 1 gives a 3x3 pad under the feet. The last argument is its lifetime,
                // matching the 8 in the gift message.
                placeTemporaryPlatformAt(
                        streamer.getLocation().getBlockX(),
                        streamer.getLocation().getBlockZ(),
                        streamer.getLocation().getBlockY() - 1,
                        1,
                        Material.COBBLESTONE,
                        8
                );
                announceGift(username, "help: dropped 16 cobblestone + temporary platform");
            } else {
                int removed = removeSupportBlocksBelowPlayer(streamer, 8);
                announceGift(username, "hinder: removed " + removed + " support blocks from below the player");
            }
            return;
        }

        if (coins >= 1) {
            // The smallest tier changes only the lava level, so it needs no streamer.
            if (rollHelp(0.50)) {
                lowerLava(1);
                announceGift(username, "help: lowered lava by 1");
            } else {
                raiseLava(1);
                announceGift(username, "hinder: raised lava by 1");
            }
        }
    }

    private void giftPlatformParadox(int coins, String username) {
        Player streamer = getStreamerPlayer();

        if (coins >= 999) {
            if (rollHelp(0.50) && streamer != null) {
                int placed = triggerPlatformParadoxSkywalk(streamer);
                announceGift(username, "help: " + placed + "-tile skywalk + 18s rescue shield");
            } else {
                // The hinder also runs with a null streamer, and the lava surge fires either way.
                int collapsed = triggerPlatformParadoxCollapseWave(streamer);
                triggerPlatformLavaSurge(18);
                announceGift(username, "hinder: lava surge + telegraphed collapse wave targeting " + collapsed + " platforms");
            }
            return;
        }

        // If the help roll fails and there is no streamer, this tier does nothing and announces
        // nothing.
        if (coins >= 499) {
            if (rollHelp(0.45) && streamer != null) {
                int reinforced = triggerPlatformParadoxRescueShift(streamer);
                announceGift(username, "help: rescue shift to a reinforced pad (" + reinforced + " tiles)");
            } else if (streamer != null) {
                // While the skywalk shield timer is above zero, the blast is cancelled entirely.
                // The return skips the push and the plain knockback announcement.
                if (platformShieldSeconds > 0) {
                    streamer.playSound(streamer.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.9F, 1.2F);
                    streamer.sendActionBar(ChatColor.AQUA + "Skywalk shield blocked the knockback blast.");
                    announceGift(username, "hinder: knockback blast blocked by skywalk shield");
                    return;
                }
                // The push points horizontally away from the arena centre. The player's own Y
                // replaces the centre's Y so the push has no vertical part, and the +0.5 aims at
                // the middle of the centre block. Example: centre 0,0 and player at 3.5, 64, 0.5
                // gives (3, 0, 0), which normalizes to (1, 0, 0).
                Vector away = streamer.getLocation().toVector().subtract(new Vector(centerX + 0.5, streamer.getLocation().getY(), centerZ + 0.5));
                // Standing exactly on the arena centre leaves a zero vector, and normalizing a
                // zero vector gives NaN components. The fallback pushes along +X instead.
                if (away.lengthSquared() < 0.000001) {
                    away = new Vector(1, 0, 0);
                } else {
                    away.normalize();
                }
                // setY runs after multiply, so the lift is always 0.4 whatever the distance. The
                // example above becomes a velocity of (0.8, 0.4, 0).
                streamer.setVelocity(away.multiply(0.8).setY(0.4));
                announceGift(username, "hinder: knockback blast");
            }
            return;
        }

        if (coins >= 99) {
            // Both outcomes only adjust flicker timers, so no streamer check is needed.
            if (rollHelp(0.50)) {
                platformFreezeSeconds = stackSeconds(platformFreezeSeconds, 8);
                announceGift(username, "help: platform flicker frozen for 8s");
            } else {
                platformFastSeconds = stackSeconds(platformFastSeconds, 8);
                announceGift(username, "hinder: flicker accelerated for 8s");
            }
            return;
        }

        if (coins >= 5) {
            if (rollHelp(0.55) && streamer != null) {
                buildTemporaryPlatformTrail(streamer, 4, Material.WHITE_CONCRETE, 6);
                announceGift(username, "help: stable platform chain extended for 6s");
            } else if (streamer != null) {
                makeCurrentPlatformSlippery(streamer, 6);
                announceGift(username, "hinder: current platform turned to ice for 6s");
            }
            return;
        }

        if (coins >= 1) {
            if (rollHelp(0.60) && streamer != null) {
                placeTemporarySafetyPlatform(streamer, 3);
                announceGift(username, "help: temporary safety platform under streamer");
            } else {
                int removed = removeAdjacentPlatform(streamer);
                announceGift(username, "hinder: removed " + removed + " adjacent platform");
            }
        }
    }

    private void giftDynamicMaze(int coins, String username) {
        Player streamer = getStreamerPlayer();
        // With no streamer, maze effects are centred on the spawn point. This can be null if
        // spawnLocation was never set.
        Location mazeOrigin = streamer == null ? spawnLocation : streamer.getLocation();

        if (coins >= 999) {
            if (rollHelp(0.50)) {
                applyMazeGlassReveal(12);
                revealMazeExitBeam(12);
                int removed = removeHelpfulMazeWalls(mazeOrigin, 20, streamer, false);
                if (streamer != null) {
                    // Title timings are in ticks: 5 to fade in, 40 to stay and 10 to fade out.
                    streamer.sendTitle(ChatColor.AQUA + "Maze Exposed", ChatColor.YELLOW + "Exit marked + glass reveal 12s", 5, 40, 10);
                }
                announceGift(username, "help: exit marked + glass reveal 12s + cleared " + removed + " walls");
            } else {
                // The maze is rebuilt first, so the teleport lands the player at the start of the
                // new layout.
                generateMaze();
                if (streamer != null && spawnLocation != null) {
                    streamer.teleport(spawnLocation);
                }
                announceGift(username, "hinder: maze regenerated");
            }
            return;
        }

        if (coins >= 499) {
            if (rollHelp(0.40)) {
                int carved = carveCorridorTowardExit(mazeOrigin, 12);
                revealMazeExitBeam(12);
                if (streamer != null) {
                    // 240 ticks is 12 s at 20 ticks per second, matching the "12s" in the message.
                    streamer.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 240, 0, false, true, true));
                    streamer.sendTitle(ChatColor.AQUA + "Maze Sight", ChatColor.YELLOW + "Corridor carved + exit marked", 0, 80, 10);
                    streamer.playSound(streamer.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.8F, 1.35F);
                    world.spawnParticle(Particle.END_ROD, streamer.getLocation().add(0, 1, 0), 18, 0.35D, 0.55D, 0.35D, 0.02D);
                }
                announceGift(username, "help: carved " + carved + " path blocks + Maze Sight 12s");
            } else {
                if (streamer != null && spawnLocation != null) {
                    streamer.teleport(spawnLocation);
                }
                int spawned = spawnMobNearStreamer(EntityType.ZOMBIE, 4);
                announceGift(username, "hinder: reset to start + " + spawned + " zombies");
            }
            return;
        }

        if (coins >= 99) {
            if (rollHelp(0.50)) {
                revealMazeExitBeam(8);
                int removed = removeHelpfulMazeWalls(mazeOrigin, 5, streamer, false);
                if (streamer != null) {
                    // The title stays 160 ticks, which is 8 s, the same length as the exit beam.
                    streamer.sendTitle(ChatColor.GREEN + "Exit Revealed", ChatColor.YELLOW + "Follow the beam", 0, 160, 8);
                }
                announceGift(username, "help: exit beam 8s + cleared " + removed + " walls");
            } else {
                int shifted = reshuffleMazeWalls(15, streamer);
                int spawned = spawnMobNearStreamer(EntityType.SKELETON, 1);
                announceGift(username, "hinder: reshuffled " + shifted + " wall segments + " + spawned + " skeleton");
            }
            return;
        }

        if (coins >= 5) {
            if (rollHelp(0.50)) {
                int removed = removeHelpfulMazeWalls(mazeOrigin, 3, streamer, false);
                if (streamer != null) {
                    // 100 ticks gives 5 s of Speed I.
                    streamer.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 100, 0, false, true, true));
                }
                announceGift(username, "help: cleared " + removed + " path walls + Speed I");
            } else {
                int added = addRandomMazeWallsNearPlayer(3, streamer, 10);
                int spawned = spawnMobNearStreamer(EntityType.ZOMBIE, 2);
                announceGift(username, "hinder: placed " + added + " nearby walls + " + spawned + " zombies");
            }
            return;
        }

        if (coins >= 1) {
            if (rollHelp(0.60)) {
                // Only this 1-coin tier passes true as the last argument.
                int removed = removeHelpfulMazeWalls(mazeOrigin, 1, streamer, true);
                announceGift(username, "help: removed " + removed + " maze wall");
            } else {
                int added = addRandomMazeWallsNearPlayer(1, streamer, 10);
                announceGift(username, "hinder: added " + added + " nearby maze wall");
            }
        }
    }

    /**
     * Every tier here is a plain 50/50 coin flip rather than a rollHelp chance. Help needs a
     * streamer, and only the 1-coin hinder works without one.
     */
    private void giftMinefieldMerch(int coins, String username) {
        Player streamer = getStreamerPlayer();

        if (coins >= 999) {
            if (random.nextBoolean() && streamer != null) {
                int revealed = reinforceMinefieldRemainingPath(streamer.getLocation(), 20);
                int cleared = clearMinePercentage(0.35D);
                // The route's full length is used as the range, so this step covers every
                // remaining route tile.
                int routeCleared = clearMinesAlongPathAhead(streamer.getLocation(), minePathTiles.size());
                int laneCleared = clearMinesNearPathAhead(streamer.getLocation(), 18, 1);
                int shieldSeconds = grantMinefieldImmunity(10);
                streamer.playSound(streamer.getLocation(), Sound.ITEM_TOTEM_USE, 0.6F, 1.4F);
                // The disarmed count is the sum of the three separate clearing passes.
                announceGift(username, "help: full route shielded across " + revealed + " tiles for 20s + disarmed " + (cleared + routeCleared + laneCleared) + " mines + immunity stacked to " + shieldSeconds + "s");
            } else if (streamer != null) {
                // The player is moved to the start before the field is reshuffled. Fake markers
                // are then placed ahead of spawnLocation, which is where the player now stands.
                teleportToMinefieldStart(streamer);
                reshuffleMinefield();
                int fakes = placeFakeSafeTilesAhead(spawnLocation, 6, 20);
                stackPotionEffect(streamer, PotionEffectType.BLINDNESS, 5, 0);
                announceGift(username, "hinder: sent back to the start + reshuffled the minefield + planted " + fakes + " fake markers");
            }
            return;
        }

        if (coins >= 499) {
            if (random.nextBoolean() && streamer != null) {
                int revealed = activateMinefieldShieldLane(streamer, 8, 15);
                int cleared = clearMinesAlongPathAhead(streamer.getLocation(), 8);
                announceGift(username, "help: shield route revealed across " + revealed + " tiles + cleared " + cleared + " trapped route tiles");
            } else if (streamer != null) {
                reshuffleMinefield();
                // This runs after the reshuffle, so the new layout cannot leave a mine on the tile
                // the streamer is standing on.
                clearMineAt(streamer.getLocation());
                int fakes = placeFakeSafeTilesAhead(streamer.getLocation(), 4, 15);
                stackPotionEffect(streamer, PotionEffectType.BLINDNESS, 4, 0);
                announceGift(username, "hinder: minefield reshuffled + " + fakes + " fake markers planted");
            }
            return;
        }

        if (coins >= 99) {
            if (random.nextBoolean() && streamer != null) {
                int shown = revealMinefieldPathAhead(streamer.getLocation(), 5, 12);
                announceGift(username, "help: path drone revealed " + shown + " safe tiles ahead");
            } else if (streamer != null) {
                int pushed = pushMinefieldPlayerBack(streamer, 2);
                streamer.damage(3.0D);
                stackPotionEffect(streamer, PotionEffectType.BLINDNESS, 3, 0);
                world.spawnParticle(Particle.EXPLOSION, streamer.getLocation().add(0, 0.5D, 0), 4, 0.15D, 0.1D, 0.15D, 0.0D);
                announceGift(username, "hinder: blast wave pushed the route back " + pushed + " steps");
            }
            return;
        }

        if (coins >= 5) {
            if (random.nextBoolean() && streamer != null) {
                boolean disarmed = disarmNearestMine(streamer.getLocation());
                int shown = revealMinefieldPathAhead(streamer.getLocation(), 2, 10);
                announceGift(username, (disarmed ? "help: nearest mine disarmed" : "help: no mine nearby to disarm") + " + revealed " + shown + " safe tiles");
            } else if (streamer != null) {
                boolean armed = armMineNear(streamer.getLocation());
                int fakes = placeFakeSafeTilesAhead(streamer.getLocation(), 1, 10);
                announceGift(username, armed
                        ? "hinder: armed hidden mine nearby" + (fakes > 0 ? " + fake marker placed" : "")
                        : "hinder: no nearby tile available to arm");
            }
            return;
        }

        if (coins >= 1) {
            if (random.nextBoolean() && streamer != null) {
                int shown = revealMinefieldPathAhead(streamer.getLocation(), 1, 8);
                announceGift(username, shown > 0 ? "help: marked one safe tile ahead" : "help: no route tile to reveal");
            } else {
                // Without a streamer this falls back to spawnLocation, so the smallest hinder
                // still works with nobody online.
                int fakes = placeFakeSafeTilesAhead(streamer == null ? spawnLocation : streamer.getLocation(), 1, 8);
                announceGift(username, fakes > 0 ? "hinder: fake safe marker placed" : "hinder: no mine tile available to fake");
            }
        }
    }

    private void giftZombieOnslaught(int coins, String username) {
        Player streamer = getStreamerPlayer();
        // Every tier here acts on the player, so with no streamer the gift is dropped without an
        // announcement.
        if (streamer == null) {
            return;
        }

        if (coins >= 999) {
            if (random.nextBoolean()) {
                // Amplifier 2 is level III of the effect.
                stackPotionEffect(streamer, PotionEffectType.RESISTANCE, 15, 2);
                stackPotionEffect(streamer, PotionEffectType.ABSORPTION, 15, 2);
                announceGift(username, "help: invincibility window (15s)");
            } else {
                streamer.getInventory().setArmorContents(null);
                boolean removedSword = removeFirstSword(streamer);
                int foodRemoved = halveEdibleStacks(streamer);
                int spawned = spawnMobNearStreamer(EntityType.ZOMBIE, 3);
                announceGift(username, "hinder: armor stripped" + (removedSword ? " + sword removed" : "") + (foodRemoved > 0 ? " + " + foodRemoved + " food removed" : "") + " + " + spawned + " zombies spawned");
            }
            return;
        }

        if (coins >= 499) {
            if (rollHelp(0.30)) {
                int cleared = clearHostilesInArena();
                announceGift(username, cleared > 0 ? "help: cleared " + cleared + " nearby hostiles" : "help: no nearby hostiles to clear");
            } else {
                int spawned = spawnTemporaryArenaMob(EntityType.WARDEN, 10);
                announceGift(username, "hinder: spawned " + spawned + " Warden for 10s");
            }
            return;
        }

        if (coins >= 99) {
            if (rollHelp(0.60)) {
                int spawned = spawnMobNearStreamer(EntityType.IRON_GOLEM, 1);
                announceGift(username, "help: spawned " + spawned + " iron golem ally");
            } else {
                int zombies = spawnMobNearStreamer(EntityType.ZOMBIE, 2);
                int spiders = spawnMobNearStreamer(EntityType.SPIDER, 1);
                announceGift(username, "hinder: spawned " + zombies + " zombies + " + spiders + " spider");
            }
            return;
        }

        if (coins >= 5) {
            if (random.nextBoolean()) {
                stackPotionEffect(streamer, PotionEffectType.STRENGTH, 8, 0);
                announceGift(username, "help: Strength I for 8s");
            } else {
                stackPotionEffect(streamer, PotionEffectType.WEAKNESS, 8, 0);
                announceGift(username, "hinder: Weakness for 8s");
            }
            return;
        }

        if (coins >= 1) {
            if (random.nextBoolean()) {
                // Instant Health applies once, so a duration of 1 tick is enough. Amplifier 0
                // means level I.
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.INSTANT_HEALTH, 1, 0, false, true, true));
                announceGift(username, "help: splash heal");
            } else {
                // 3.0 damage is one and a half hearts.
                streamer.damage(3.0D);
                announceGift(username, "hinder: splash harm");
            }
        }
    }

    /**
     * Nothing happens and nothing is announced when no streamer is online.
     */
    private void giftForgeRace(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }

        if (coins >= 999) {
            if (rollHelp(0.50)) {
                setForgeRaceToFinalCraft(FORGE_WOODEN_PICKAXE);
                announceGift(username, "help: board set to 7/8 + finish with a Wooden Pickaxe");
                updateForgeRaceSidebar(streamer);
            } else {
                clearPlayerInventory(streamer);
                resetForgeRecipesToHardMode();
                updateForgeRaceSidebar(streamer);
                announceGift(username, "hinder: full reset + all recipes replaced with hardest tier");
            }
            return;
        }

        if (coins >= 499) {
            if (rollHelp(0.40)) {
                completeForgeRecipes(3);
                repairForgeStations();
                sortPlayerInventory(streamer);
                announceGift(username, "help: auto-crafted 3 recipes + repaired stations");
                updateForgeRaceSidebar(streamer);
                // Auto-crafting can fill the board, so the completion check runs after the recipes
                // are completed and the sidebar is updated.
                finishForgeRaceIfComplete();
            } else {
                clearPlayerInventory(streamer);
                int hardened = replaceRemainingForgeRecipesWithHarder(2);
                updateForgeRaceSidebar(streamer);
                announceGift(username, "hinder: inventory cleared + " + hardened + " recipes hardened");
            }
            return;
        }

        if (coins >= 99) {
            if (rollHelp(0.50)) {
                int completed = completeForgeRecipes(1);
                updateForgeRaceSidebar(streamer);
                announceGift(username, completed > 0 ? "help: auto-crafted one recipe" : "help: recipe board already complete");
                // A single auto-craft can also be the last one needed, so completion is checked
                // here too.
                finishForgeRaceIfComplete();
            } else {
                breakForgeStations(20);
                scatterInventoryOnGround(streamer);
                updateForgeRaceSidebar(streamer);
                announceGift(username, "hinder: stations shattered for 20s + inventory scattered");
            }
            return;
        }

        if (coins >= 5) {
            if (rollHelp(0.50)) {
                // This returns null once no recipe is pending, which is handled by the else
                // branch.
                ForgeRecipe recipe = pickRandomPendingForgeRecipe();
                if (recipe != null) {
                    dropForgeRecipeKit(streamer, recipe);
                    announceGift(username, "help: dropped full kit for " + recipe.label());
                } else {
                    announceGift(username, "help: recipe board already complete");
                }
            } else {
                fillInventoryWithForgeJunk(streamer);
                announceGift(username, "hinder: inventory replaced with junk");
            }
            return;
        }

        if (coins >= 1) {
            if (rollHelp(0.55)) {
                // This returns null when nothing is missing, which is handled by the else branch.
                ForgeIngredient ingredient = pickRandomNeededForgeIngredient();
                if (ingredient != null) {
                    dropForgeMaterialNearPlayer(streamer, ingredient.item(), 5);
                    announceGift(username, "help: dropped 5x " + readableForgeItem(ingredient.item()));
                } else {
                    announceGift(username, "help: no missing materials left");
                }
            } else {
                int removed = removeRandomInventoryItems(streamer, 3);
                world.spawnParticle(Particle.CLOUD, streamer.getLocation().add(0, 1, 0), 14, 0.35D, 0.35D, 0.35D, 0.01D);
                announceGift(username, "hinder: removed " + removed + " random inventory items");
            }
        }
    }

    /**
     * One ingredient, wrapping the stack that is dropped or checked.
     */
    private record ForgeIngredient(ItemStack item) {
    }

    /**
     * A forge recipe: the display label, the crafted result and the ingredients needed.
     */
    private record ForgeRecipe(String label, ItemStack result, List<ForgeIngredient> ingredients) {
    }
}
