package gg.cyreria.streamgames.games;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import gg.cyreria.streamgames.StreamGamesPlugin;
import gg.cyreria.streamgames.core.GameEvent;
import gg.cyreria.streamgames.overlay.OverlayState;
import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Transformation;
import org.bukkit.util.Vector;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Runs one of several challenge modes chosen by modeType, and is its own event listener. Most
 * handlers do nothing unless running is true and world is set. The mode-specific branches only act
 * when modeType matches.
 *
 * Arena, timer and streamer state live here, and a repeating once-per-second loop drives them.
 *
 * Holds the tuning constants for each challenge and the fixed forge recipe table. Durations named
 * SECONDS are whole seconds, and those named TICKS are game ticks at 20 per second.
 *
 * Among the modes, Hot Potato tracks cooler sinks, and Time Twister sweeps clock hands across the
 * floor around (centerX, centerZ).
 */
public class PrototypeChallengeMode extends GameMode implements Listener {

    /**
     * One ingredient, wrapping the required stack that is dropped or checked, so the amount is part
     * of the requirement. The record field is final, but the ItemStack inside it can still be
     * changed; this is why ingredient(ItemStack) stores a clone.
     */
    private record ForgeIngredient(ItemStack item) {
    }

    /**
     * A forge recipe: the display label, the crafted result and the ingredients needed. Ingredients
     * are built with List.of, so the list cannot be changed and cannot hold null entries.
     */
    private record ForgeRecipe(String label, ItemStack result, List<ForgeIngredient> ingredients) {
    }

    private static final int ARENA_HALF = 7;
    /**
     * Each PLAY_HALF here sits one block inside its ARENA_HALF: 7 and 6. The portal and maze pairs
     * follow the same rule (14/13, 16/15), while the minefield uses two blocks (14/12).
     */
    private static final int PLAY_HALF = 6;
    private static final int WALL_HEIGHT = 4;
    private static final int INTERIOR_HEIGHT = 6;
    private static final int LAVA_RISE_WALL_HEIGHT = 100;
    private static final int LAVA_RISE_INTERIOR_HEIGHT = 100;
    private static final int LAVA_RISE_RISE_INTERVAL_SECONDS = 6;
    private static final int LAVA_RISE_WALL_SECONDS = 8;
    private static final int LAVA_RISE_WALL_COLUMN_HEIGHT = 3;
    private static final int LAVA_RISE_499_HINDER_SURGE = 8;
    private static final int PLATFORM_PARADOX_SPAWN_GRACE_SECONDS = 3;
    private static final int PLATFORM_PARADOX_STALL_SECONDS = 4;
    /**
     * At 20 ticks per second, 16 ticks is 0.8 s.
     */
    private static final long PLATFORM_PARADOX_STALL_WARNING_TICKS = 16L;
    private static final int PLATFORM_PARADOX_STALL_SLOW_FALL_SECONDS = 2;
    private static final int PLATFORM_PARADOX_MIN_VISIBLE_PLATFORMS = 20;
    private static final int PLATFORM_PARADOX_MAX_VISIBLE_PLATFORMS = 28;
    private static final int PLATFORM_PARADOX_INITIAL_RADIUS = 5;
    private static final int PLATFORM_PARADOX_TIER1_SAFETY_SECONDS = 3;
    private static final int PLATFORM_PARADOX_TIER5_EFFECT_SECONDS = 6;
    private static final int PLATFORM_PARADOX_TIER99_EFFECT_SECONDS = 8;
    private static final int PLATFORM_PARADOX_RESCUE_MIN_DISTANCE = 4;
    private static final int PLATFORM_PARADOX_RESCUE_PAD_SECONDS = 10;
    private static final int PLATFORM_PARADOX_RESCUE_SLOW_FALL_SECONDS = 4;
    private static final int PLATFORM_PARADOX_RESCUE_GRACE_SECONDS = 4;
    private static final int PLATFORM_PARADOX_SKYWALK_LENGTH = 10;
    private static final int PLATFORM_PARADOX_SKYWALK_WIDTH = 2;
    private static final int PLATFORM_PARADOX_SKYWALK_SECONDS = 18;
    private static final int PLATFORM_PARADOX_SKYWALK_GRACE_SECONDS = 6;
    private static final int PLATFORM_PARADOX_LAVA_SURGE_SECONDS = 18;
    private static final int PLATFORM_PARADOX_COLLAPSE_WAVE_WARNING_TICKS = 16;
    /**
     * 42 ticks is 2.1 s between steps.
     */
    private static final int PLATFORM_PARADOX_COLLAPSE_WAVE_STEP_TICKS = 42;
    private static final int PLATFORM_PARADOX_COLLAPSE_WAVE_STRIDE = 4;
    private static final int PLATFORM_PARADOX_COLLAPSE_WAVE_MAX_STEPS = 3;
    /**
     * This total cap is reached before the per-step cap can be used up. Three steps of at most 4
     * would allow 12, but the total stops at 10.
     */
    private static final int PLATFORM_PARADOX_COLLAPSE_WAVE_MAX_TOTAL = 10;
    private static final int PLATFORM_PARADOX_COLLAPSE_WAVE_MAX_PER_STEP = 4;
    private static final int REACTOR_RUSH_TIER1_SPEED_SECONDS = 3;
    private static final int REACTOR_RUSH_TIER1_HINDER_SLOW_SECONDS = 3;
    private static final int REACTOR_RUSH_TIER1_HINDER_NAUSEA_SECONDS = 2;
    private static final int REACTOR_RUSH_TIER99_HELP_DOOR_SECONDS = 15;
    private static final int REACTOR_RUSH_TIER99_HINDER_JAM_SECONDS = 10;
    private static final int REACTOR_RUSH_TIER99_HINDER_RADIATION_SECONDS = 10;
    private static final int REACTOR_RUSH_TIER999_HELP_FREEZE_SECONDS = 12;
    private static final int REACTOR_RUSH_TIER999_HELP_REGEN_SECONDS = 12;
    private static final int REACTOR_RUSH_TIER999_HINDER_JAM_SECONDS = 12;
    private static final int REACTOR_RUSH_TIER999_HINDER_RADIATION_SECONDS = 12;
    private static final int REACTOR_RUSH_PASSIVE_FIRST_CELL_DELAY_SECONDS = 8;
    private static final int REACTOR_RUSH_PASSIVE_CELL_COOLDOWN_SECONDS = 8;
    private static final int REACTOR_RUSH_PASSIVE_MAX_ACTIVE_CELLS = 1;
    private static final int REACTOR_RUSH_PASSIVE_DOOR_FIRST_OPEN_DELAY_SECONDS = 10;
    private static final int REACTOR_RUSH_PASSIVE_DOOR_INTERVAL_SECONDS = 12;
    private static final int REACTOR_RUSH_PASSIVE_DOOR_OPEN_SECONDS = 5;
    private static final int REACTOR_RUSH_CORE_HALF = 2;
    private static final int PORTAL_SHUFFLE_ARENA_HALF = 14;
    private static final int PORTAL_SHUFFLE_PLAY_HALF = 13;
    private static final int PORTAL_SHUFFLE_TOTAL_PORTALS = 12;
    private static final int PORTAL_SHUFFLE_COMMIT_SECONDS = 2;
    private static final int PORTAL_SHUFFLE_PASSIVE_HINT_INTERVAL = 20;
    private static final int PORTAL_SHUFFLE_PASSIVE_HINT_SECONDS = 2;
    private static final int PORTAL_SHUFFLE_PASSIVE_HINT_START_REMAINING = 60;
    private static final int PORTAL_SHUFFLE_CORRUPTION_TICK_INTERVAL = 30;
    private static final int PORTAL_SHUFFLE_CORRUPTION_DECAY_INTERVAL = 6;
    private static final int PORTAL_SHUFFLE_GLITCH_FALSE_HINT_INTERVAL = 12;
    private static final int PORTAL_SHUFFLE_TIER5_SECTOR_SECONDS = 6;
    private static final int PORTAL_SHUFFLE_TIER99_HELP_ELIMINATIONS = 3;
    private static final int PORTAL_SHUFFLE_TIER99_HINDER_REVEAL_SECONDS = 10;
    private static final int PORTAL_SHUFFLE_TIER499_LOCK_SECONDS = 30;
    private static final int PORTAL_SHUFFLE_TIER499_SECTOR_SECONDS = 10;
    private static final int PORTAL_SHUFFLE_TIER999_REVEAL_SECONDS = 10;
    private static final int PORTAL_SHUFFLE_TIER999_LOCK_SECONDS = 12;
    private static final int PORTAL_SHUFFLE_WRONG_PORTAL_DAMAGE = 3;
    private static final int PORTAL_SHUFFLE_WRONG_PORTAL_CORRUPTION = 2;
    private static final int PORTAL_SHUFFLE_RESURRECT_CORRUPTION = 1;
    private static final int PORTAL_SHUFFLE_FORCE_SHUFFLE_CORRUPTION = 1;
    private static final int PORTAL_SHUFFLE_VOID_STORM_CORRUPTION = 4;
    private static final int PORTAL_SHUFFLE_RING_RADIUS = 12;
    private static final int PORTAL_SHUFFLE_SIDE_PORTAL_SPREAD = 8;
    private static final int MINEFIELD_TOTAL_MINES = 65;
    private static final int MINEFIELD_ARENA_HALF = 14;
    private static final int MINEFIELD_PLAY_HALF = 12;
    private static final int MINEFIELD_BASE_INNER_DIAMETER = 23;
    private static final int MINEFIELD_PASSIVE_HINT_INITIAL_DELAY = 5;
    private static final int MINEFIELD_PASSIVE_HINT_INTERVAL = 8;
    private static final int MINEFIELD_PASSIVE_HINT_COUNT = 2;
    private static final int MINEFIELD_PASSIVE_HINT_SECONDS = 5;
    private static final int MINEFIELD_1_MARKER_SECONDS = 8;
    private static final int MINEFIELD_5_MARKER_SECONDS = 10;
    private static final int MINEFIELD_99_MARKER_SECONDS = 12;
    private static final int MINEFIELD_499_MARKER_SECONDS = 15;
    private static final int MINEFIELD_999_MARKER_SECONDS = 20;
    private static final int MINEFIELD_NO_SPRINT_FOOD_LEVEL = 6;
    private static final int MINEFIELD_999_HELP_IMMUNITY_SECONDS = 10;
    private static final int MINEFIELD_999_HELP_LANE_CLEAR_COUNT = 18;
    private static final int MINEFIELD_999_HELP_LANE_RADIUS = 1;
    private static final int MINEFIELD_99_HINDER_PUSH_STEPS = 2;
    private static final int MINEFIELD_99_HINDER_BLINDNESS_SECONDS = 3;
    private static final int MINEFIELD_499_HINDER_BLINDNESS_SECONDS = 4;
    private static final int MINEFIELD_999_HINDER_BLINDNESS_SECONDS = 5;
    private static final int DYNAMIC_MAZE_ARENA_HALF = 16;
    private static final int DYNAMIC_MAZE_PLAY_HALF = 15;
    private static final int DYNAMIC_MAZE_WALL_HEIGHT = 3;
    private static final int DYNAMIC_MAZE_EXIT_BEAM_MIN_HEIGHT = 28;
    private static final int FORGE_STATION_BREAK_SECONDS = 20;
    private static final String FORGE_SIDEBAR_OBJECTIVE = "tt_forge";
    private static final String FORGE_NAME_TAG_TARGET = "FORGED";
    private static final int GRAVITY_FLIP_GOAL_HEIGHT = 50;
    private static final int GRAVITY_FLIP_VERTICAL_BUFFER = 20;
    private static final int GRAVITY_FLIP_AUTO_SURGE_INITIAL_DELAY = 3;
    private static final int GRAVITY_FLIP_AUTO_SURGE_BASE_INTERVAL = 7;
    private static final int GRAVITY_FLIP_AUTO_SURGE_MID_INTERVAL = 6;
    private static final int GRAVITY_FLIP_AUTO_SURGE_ENDGAME_INTERVAL = 5;
    private static final int GRAVITY_FLIP_AUTO_SURGE_BASE_BLOCKS = 5;
    private static final int GRAVITY_FLIP_AUTO_SURGE_ENDGAME_BLOCKS = 7;
    private static final int GRAVITY_FLIP_PLATFORM_STEP = 3;
    private static final int GRAVITY_FLIP_WATER_ELEVATOR_SECONDS = 30;
    private static final Material GRAVITY_FLIP_BASE_MATERIAL = Material.SMOOTH_QUARTZ;
    private static final Material GRAVITY_FLIP_PLATFORM_MATERIAL = Material.LIME_CONCRETE;
    private static final Material GRAVITY_FLIP_GOAL_MATERIAL = Material.LIGHT_BLUE_CONCRETE;
    private static final int HOT_POTATO_SINK_OFFSET = 4;
    private static final int HOT_POTATO_ROUTE_OVERHEAD_SECONDS = 1;
    private static final int HOT_POTATO_FUSE_LEEWAY_SECONDS = 3;
    private static final int HOT_POTATO_REVEAL_SECONDS = 4;
    private static final int HOT_POTATO_STICKY_SECONDS = 5;
    private static final int HOT_POTATO_OVERLOAD_SECONDS = 4;
    private static final int TNT_SPLEEF_WALL_HEIGHT = 4;
    private static final int TNT_SPLEEF_INTERIOR_HEIGHT = 5;
    private static final int TNT_SPLEEF_ARENA_HALF = 9;
    /**
     * The play range is lopsided: 7 on the negative side and 8 on the positive side, both inside
     * ARENA_HALF 9.
     */
    private static final int TNT_SPLEEF_PLAY_NEGATIVE = 7;
    private static final int TNT_SPLEEF_PLAY_POSITIVE = 8;
    private static final int TNT_SPLEEF_FALL_DEPTH = 8;
    private static final int TNT_SPLEEF_CRACK_DELAY_TICKS = 10;
    private static final int TNT_SPLEEF_EXPLODE_DELAY_TICKS = 30;
    private static final int TNT_SPLEEF_MAX_CHAIN_DEPTH = 1;
    private static final int TNT_SPLEEF_AUTO_DECAY_INTERVAL_SECONDS = 10;
    private static final int TNT_SPLEEF_AUTO_DECAY_EARLY_MIN = 2;
    private static final int TNT_SPLEEF_AUTO_DECAY_EARLY_MAX = 4;
    private static final int TNT_SPLEEF_AUTO_DECAY_LATE_MIN = 4;
    private static final int TNT_SPLEEF_AUTO_DECAY_LATE_MAX = 6;
    /**
     * 60 ticks is 3 s.
     */
    private static final int TNT_SPLEEF_SUPPORT_ARM_TICKS = 60;
    private static final double TNT_SPLEEF_SUPPORT_MAX_HEIGHT_ABOVE_FLOOR = 1.75D;
    private static final int TNT_SPLEEF_AUTO_DECAY_STREAMER_BUFFER = 1;
    private static final double TNT_SPLEEF_ACCENT_RATIO = 0.15D;
    private static final int TNT_SPLEEF_PATCH_RADIUS = 1;
    private static final int TNT_SPLEEF_REINFORCE_RADIUS = 2;
    private static final int TNT_SPLEEF_CARPET_BOMB_BLASTS = 5;
    private static final int TNT_SPLEEF_PLATFORM_RADIUS = 2;
    private static final int TNT_SPLEEF_PLATFORM_Y_OFFSET = 3;
    private static final int TNT_SPLEEF_PLATFORM_SECONDS = 12;
    private static final long TNT_SPLEEF_PLATFORM_RESCUE_TICKS = 20L;
    /**
     * 240 ticks equals PLATFORM_SECONDS of 12 s at 20 ticks per second. If one of these two
     * changes, the other no longer matches it.
     */
    private static final long TNT_SPLEEF_PLATFORM_DELAY_TICKS = 240L;
    private static final long TNT_SPLEEF_PLATFORM_CRUMBLE_INTERVAL_TICKS = 4L;
    private static final int TNT_SPLEEF_MEGA_BLAST_RADIUS = 4;
    private static final int TNT_SPLEEF_CHAIN_NUKE_POINTS = 8;
    private static final long TNT_SPLEEF_CHAIN_NUKE_STAGGER_TICKS = 3L;
    private static final double TNT_SPLEEF_RESTORE_RATIO = 0.40D;
    /**
     * 40 ticks is 2 s.
     */
    private static final long TNT_SPLEEF_RESTORE_WAVE_TICKS = 40L;
    private static final int TNT_SPLEEF_FORTRESS_SECONDS = 15;
    private static final int TNT_SPLEEF_ARMAGEDDON_SHOTS = 20;
    private static final int TNT_SPLEEF_ARMAGEDDON_RADIUS = 3;
    /**
     * 20 shots spaced 10 ticks apart take 200 ticks, which is 10 s.
     */
    private static final int TNT_SPLEEF_ARMAGEDDON_INTERVAL_TICKS = 10;
    private static final double TNT_SPLEEF_ARMAGEDDON_RESTORE_RATIO = 0.15D;
    private static final int TNT_SPLEEF_WARNING_PCT = 30;
    private static final int BOUNCY_MARKER_PADDING = 4;
    private static final int BOUNCY_VERTICAL_BUFFER = 40;
    private static final int BOUNCY_RESET_SLOW_SECONDS = 10;
    private static final int BOUNCY_ASSIST_COOLDOWN_TICKS = 8;
    private static final double BOUNCY_ASSIST_BASE_Y = 1.08;
    private static final double BOUNCY_ASSIST_MAX_Y = 1.22;
    private static final double BOUNCY_ASSIST_HORIZONTAL_DAMPING = 0.92;
    private static final double BOUNCY_CORNER_OFFSET = 0.32;
    private static final int BOUNCY_499_SETBACK_BLOCKS = 16;
    private static final int BOUNCY_499_SETBACK_SLOW_SECONDS = 7;
    private static final int BOUNCY_RESCUE_REQUIRED_HEADROOM_BLOCKS = 2;
    private static final double BOUNCY_SPAWN_SIDE_OFFSET = 3.5;
    private static final Material BOUNCY_RESCUE_MATERIAL = Material.HONEY_BLOCK;
    private static final int TILE_CHAOS_WARNING_SECONDS = 2;
    private static final int TILE_CHAOS_COLLAPSE_SECONDS = 2;
    private static final int TILE_CHAOS_ENDGAME_COLLAPSE_SECONDS = 3;
    private static final int TILE_CHAOS_ELEVATION_BLOCKS = 10;
    private static final int TILE_CHAOS_TIER1_EXTRA_HAZARDS_PER_COIN = 1;
    private static final int TILE_CHAOS_TIER5_REPAIR_COUNT = 2;
    private static final int TILE_CHAOS_TIER5_SLOW_FALL_SECONDS = 5;
    private static final int TILE_CHAOS_TIER499_WARNING_SECONDS = 2;
    private static final int TILE_CHAOS_TIER499_COLLAPSE_SECONDS = 3;
    private static final int TILE_CHAOS_TIER499_RADIUS = 2;
    private static final int TILE_CHAOS_TIER499_LEVITATION_SECONDS = 1;
    private static final int TILE_CHAOS_TIER999_FORTIFY_SECONDS = 20;
    private static final int TIME_TWISTER_CLOCK_RADIUS = 5;
    private static final int TIME_TWISTER_CENTER_RADIUS = 2;
    private static final int TIME_TWISTER_BASE_ROTATION_SECONDS = 8;
    /**
     * This value is pi/4 radians. Multiplied by BASE_ROTATION_SECONDS of 8, it gives 2*pi, exactly
     * one full turn. The two constants only agree on that while both stay unchanged.
     */
    private static final double TIME_TWISTER_BASE_SPEED_RADIANS = 0.7853981633974483;
    private static final int TIME_TWISTER_MAX_HANDS = 5;
    private static final int TIME_TWISTER_TIER1_EFFECT_SECONDS = 3;
    private static final int TIME_TWISTER_TIER5_FREEZE_SECONDS = 5;
    private static final int TIME_TWISTER_TIER5_SPEED_SECONDS = 5;
    private static final double TIME_TWISTER_TIER5_SPEED_MULTIPLIER = 1.5;
    private static final int TIME_TWISTER_TIER99_REVERSE_SECONDS = 8;
    private static final double TIME_TWISTER_TIER99_HEAL_HP = 3.0;
    private static final int TIME_TWISTER_TIER99_EXTRA_HAND_SECONDS = 20;
    private static final int TIME_TWISTER_TIER499_SHIELD_SECONDS = 15;
    private static final int TIME_TWISTER_TIER499_WIDEN_SECONDS = 12;
    private static final int TIME_TWISTER_TIER999_CLOCKSTOP_SECONDS = 20;
    private static final int TIME_TWISTER_TIER999_OVERDRIVE_SECONDS = 15;
    private static final double TIME_TWISTER_OVERDRIVE_MULTIPLIER = 2.0;
    private static final int TIME_TWISTER_DEFAULT_HAND_WIDTH = 1;
    private static final int TIME_TWISTER_WIDE_HAND_WIDTH = 3;
    private static final double TIME_TWISTER_HAND_HIT_DAMAGE = 2.0;
    private static final double TIME_TWISTER_HAND_KNOCKBACK = 0.75;
    private static final int TIME_TWISTER_DAMAGE_COOLDOWN_SECONDS = 1;
    /**
     * The color code is part of each of these strings. Any comparison against an item's display
     * name therefore has to include the color code, not just the plain text. Items are recognised
     * by material plus this exact name, so changing its color or text stops matching items already
     * in the world.
     */
    private static final String REACTOR_CELL_NAME = ChatColor.GOLD + "Energy Cell";
    private static final String REACTOR_WASTE_NAME = ChatColor.DARK_GREEN + "Radioactive Waste";
    private static final String PORTAL_RUNE_NAME = ChatColor.LIGHT_PURPLE + "Correct Rune";
    private static final String PORTAL_CORRUPTED_RUNE_NAME = ChatColor.DARK_PURPLE + "Corrupted Rune";
    /**
     * Traces the 12 edge cells of a 4x4 square in order around its border. The interior 2x2 is
     * left out. Each entry is one step from the entry before it, and the last entry (0,1) is next
     * to the first (0,0). Keep that adjacency if entries are reordered or added.
     *
     * The staircase places each step one block above the one before, so the stair spirals upward.
     * Anchors are kept within centre-5..centre+2 so that offsets of up to 3 stay inside the ±6 play
     * area.
     */
    private static final int[][] BOUNCY_RESCUE_STAIR_OFFSETS = {
            {0, 0}, {1, 0}, {2, 0}, {3, 0},
            {3, 1}, {3, 2}, {3, 3},
            {2, 3}, {1, 3}, {0, 3},
            {0, 2}, {0, 1}
    };

    /**
     * 30 ticks is 1.5 s.
     */
    private static final long OUTCOME_STOP_DELAY_TICKS = 30L;

    /**
     * The amount is taken as given; no range is checked here.
     */
    private static ForgeIngredient ingredient(Material material, int amount) {
        return new ForgeIngredient(new ItemStack(material, amount));
    }

    /**
     * Clones the stack so the recipe keeps its own copy. Later changes to the caller's stack, or
     * to the returned stack, do not reach the recipe.
     */
    private static ForgeIngredient ingredient(ItemStack item) {
        return new ForgeIngredient(item.clone());
    }

    /**
     * Builds a potion with the given base type. If the item's meta is not a PotionMeta, the plain
     * potion stack is returned without a base type.
     */
    private static ItemStack forgePotionItem(PotionType type, int amount) {
        ItemStack item = new ItemStack(Material.POTION, amount);
        ItemMeta meta = item.getItemMeta();
        // In Bukkit, getItemMeta hands back a copy. Changes made to that copy only take effect
        // once setItemMeta writes it back onto the item.
        if (meta instanceof PotionMeta potionMeta) {
            potionMeta.setBasePotionType(type);
            item.setItemMeta(potionMeta);
        }
        return item;
    }

    /**
     * Sets only the display name. When getItemMeta returns null, as it does for air, the item is
     * returned with no name applied.
     */
    private static ItemStack forgeNamedItem(Material material, String displayName, int amount) {
        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(displayName);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Static fields are initialized in the order they appear in the file. These recipes call only
     * static methods and no other static fields, so their position in the file is not constrained.
     *
     * The wooden pickaxe is the final craft set by the 999-coin help in the forge race. It is
     * static, so every instance shares it.
     */
    private static final ForgeRecipe FORGE_WOODEN_PICKAXE = new ForgeRecipe(
            "Wooden Pickaxe",
            new ItemStack(Material.WOODEN_PICKAXE),
            List.of(
                    ingredient(Material.OAK_PLANKS, 3),
                    ingredient(Material.STICK, 2)
            )
    );
    private static final ForgeRecipe FORGE_STONE_SWORD = new ForgeRecipe(
            "Stone Sword",
            new ItemStack(Material.STONE_SWORD),
            List.of(ingredient(Material.COBBLESTONE, 2), ingredient(Material.STICK, 1))
    );
    private static final ForgeRecipe FORGE_IRON_HELMET = new ForgeRecipe(
            "Iron Helmet",
            new ItemStack(Material.IRON_HELMET),
            List.of(ingredient(Material.IRON_INGOT, 5))
    );
    /**
     * The water bottle is built as a potion with base type WATER and then cloned by
     * ingredient(ItemStack). The recipe therefore holds a separate stack from the one created
     * here.
     */
    private static final ForgeRecipe FORGE_HEALING_POTION = new ForgeRecipe("Potion of Healing",
            forgePotionItem(PotionType.HEALING, 1),
            List.of(ingredient(forgePotionItem(PotionType.WATER, 1)), ingredient(Material.NETHER_WART, 1),
                    ingredient(Material.GLISTERING_MELON_SLICE, 1), ingredient(Material.BLAZE_POWDER, 1)));

    private static final ForgeRecipe FORGE_GOLDEN_APPLE = new ForgeRecipe(
            "Golden Apple",
            new ItemStack(Material.GOLDEN_APPLE),
            List.of(ingredient(Material.GOLD_INGOT, 8), ingredient(Material.APPLE, 1))
    );

    private static final ForgeRecipe FORGE_ENCHANTING_TABLE = new ForgeRecipe(
            "Enchanting Table",
            new ItemStack(Material.ENCHANTING_TABLE),
            List.of(ingredient(Material.BOOK, 1), ingredient(Material.DIAMOND, 2), ingredient(Material.OBSIDIAN, 4))
    );

    private static final ForgeRecipe FORGE_CAKE = new ForgeRecipe(
            "Cake",
            new ItemStack(Material.CAKE),
            List.of(
                    ingredient(Material.WHEAT, 3),
                    ingredient(Material.SUGAR, 2),
                    ingredient(Material.EGG, 1),
                    ingredient(Material.MILK_BUCKET, 3)
            )
    );

    /**
     * This recipe consumes a name tag and gives back a named one. Its label and result both use
     * the text FORGED.
     */
    private static final ForgeRecipe FORGE_NAME_TAG = new ForgeRecipe(
            "Name Tag \"FORGED\"",
            forgeNamedItem(Material.NAME_TAG, "FORGED", 1),
            List.of(ingredient(Material.NAME_TAG, 1), ingredient(Material.EXPERIENCE_BOTTLE, 2))
    );

    private static final ForgeRecipe FORGE_NETHERITE_INGOT = new ForgeRecipe(
            "Netherite Ingot",
            new ItemStack(Material.NETHERITE_INGOT),
            List.of(ingredient(Material.NETHERITE_SCRAP, 4), ingredient(Material.GOLD_INGOT, 4))
    );

    private static final ForgeRecipe FORGE_END_CRYSTAL = new ForgeRecipe(
            "End Crystal",
            new ItemStack(Material.END_CRYSTAL),
            List.of(
                    ingredient(Material.GLASS, 7),
                    ingredient(Material.GHAST_TEAR, 1),
                    ingredient(Material.ENDER_EYE, 1)
            )
    );

    private static final List<ForgeRecipe> BASE_FORGE_RECIPES = List.of(
            FORGE_WOODEN_PICKAXE,
            FORGE_STONE_SWORD,
            FORGE_IRON_HELMET,
            FORGE_HEALING_POTION,
            FORGE_GOLDEN_APPLE,
            FORGE_ENCHANTING_TABLE,
            FORGE_CAKE,
            FORGE_NAME_TAG
    );

    /**
     * Kept separate from BASE_FORGE_RECIPES, so these two recipes are only offered where this list
     * is used. Order matters here: replacements and hard-mode resets take entries from this list by
     * cycling index.
     */
    private static final List<ForgeRecipe> HARD_FORGE_RECIPES = List.of(
            FORGE_NETHERITE_INGOT,
            FORGE_END_CRYSTAL
    );

    private record ArenaAnchor(World world, int centerX, int centerZ, int floorY, Location spawnLocation) {
    }

    /**
     * Blocks are keyed by world name and integer coordinates. Keys from different worlds never
     * collide even at the same x, y, z. Equality is by value on the world name and coordinates, so
     * a rebuilt key for the same block equals the original and works as a set or map key. That lets
     * onPlayerInteract build a fresh key for a clicked block and match it against
     * hotPotatoCheckpointSinks and hotPotatoActiveSink. Floor tile keys, the minefield's among
     * them, always use floorY as y, so the same x and z always map to the same key.
     */
    private record BlockKey(String worldName, int x, int y, int z) {
    }

    private static final class ForgeRecipeSlot {
        private ForgeRecipe recipe;
        private boolean completed;

        private ForgeRecipeSlot(ForgeRecipe recipe) {
            this.recipe = recipe;
        }

        private ForgeRecipe recipe() {
            return recipe;
        }

        /**
         * Assigning a new recipe always clears completed, so a swapped-in recipe starts
         * unfinished.
         */
        private void setRecipe(ForgeRecipe recipe) {
            this.recipe = recipe;
            this.completed = false;
        }

        private boolean completed() {
            return completed;
        }

        private void setCompleted(boolean completed) {
            this.completed = completed;
        }
    }

    private enum TntSpleefTileState {
        SOLID,
        REINFORCED,
        CRACKED,
        OBSIDIAN
    }

    /**
     * Natural hands use Integer.MAX_VALUE as despawnSecond, so the expiry prune never removes
     * them. Temporary hands expire at despawnSecond.
     */
    private static final class ClockHand {
        private double angle;
        private double previousAngle;
        private final boolean temporary;
        private int freezeSeconds;
        private int despawnSecond;
        private boolean overdriveManaged;

        private ClockHand(double angle, boolean temporary, int despawnSecond) {
            this(angle, temporary, despawnSecond, false);
        }

        /**
         * previousAngle starts equal to angle, so the first comparison between the two sees no
         * movement.
         */
        private ClockHand(double angle, boolean temporary, int despawnSecond, boolean overdriveManaged) {
            this.angle = angle;
            this.previousAngle = angle;
            this.temporary = temporary;
            this.despawnSecond = despawnSecond;
            this.overdriveManaged = overdriveManaged;
            this.freezeSeconds = 0;
        }
    }

    private record TileChaosHazardState(
            Material activeMaterial,
            Material fallbackMaterial,
            boolean followTemporaryOverride,
            int resolveSecond,
            int collapseSeconds
    ) {
    }

    private enum PortalShuffleSector {
        NORTH,
        EAST,
        SOUTH,
        WEST;

        /**
         * Z is checked before X, so a frame with any nonzero outwardZ is NORTH or SOUTH regardless
         * of outwardX. Negative Z is north, as in Minecraft, and positive Z is south. When Z is
         * zero the X sign decides, and a frame with both components 0 falls through to WEST.
         */
        private static PortalShuffleSector fromFrame(PortalShuffleFrame frame) {
            if (frame.outwardZ() < 0) {
                return NORTH;
            }
            if (frame.outwardZ() > 0) {
                return SOUTH;
            }
            return frame.outwardX() > 0 ? EAST : WEST;
        }

        /**
         * Null-safe: a null frame is in no sector, so this returns false instead of throwing.
         */
        private boolean contains(PortalShuffleFrame frame) {
            return frame != null && this == fromFrame(frame);
        }
    }

    private final StreamGamesPlugin plugin;
    private final OverlayState overlayState;
    private final Random random = new Random();
    /** Which challenge mode this instance runs. */
    private final ModeType modeType;

    private final Map<BlockKey, BlockData> originalBlocks = new HashMap<>();
    private final Map<BlockKey, BlockState> originalStates = new HashMap<>();
    private final List<UUID> spawnedEntities = new ArrayList<>();
    /**
     * Platform-layer positions at floorY + 1 that this mode has placed. Tile chaos works on floorY
     * itself.
     */
    private final Set<BlockKey> platformTiles = new HashSet<>();
    private final Set<BlockKey> mineTiles = new HashSet<>();
    private final Set<BlockKey> fakeSafeMineTiles = new HashSet<>();
    /**
     * Tiles that generation never mines: the path and the start and goal pads.
     */
    private final Set<BlockKey> mineGuaranteedSafeTiles = new HashSet<>();
    /**
     * These are the route tiles of the minefield, in order from start to goal. Their count is the
     * range the top help tier uses to cover the whole path.
     */
    private final List<BlockKey> minePathTiles = new ArrayList<>();
    private final Map<BlockKey, TntSpleefTileState> tntSpleefTiles = new HashMap<>();
    private final Map<BlockKey, Integer> tntSpleefChainDepths = new HashMap<>();
    private final List<BlockKey> tntSpleefFloorKeys = new ArrayList<>();
    private final Set<BlockKey> tntSpleefAccentTiles = new HashSet<>();
    /**
     * Insertion-ordered, so iteration follows the order tiles were added.
     */
    private final Set<BlockKey> tntSpleefPlatformTiles = new LinkedHashSet<>();
    private final Set<BlockKey> mazeWallTiles = new HashSet<>();
    private final Set<Long> bouncyVerticalPadColumns = new HashSet<>();
    /**
     * This holds the sockets in a fixed order. Its size is used as the upper bound when every
     * filled socket should be ejected.
     */
    private final List<BlockKey> reactorSockets = new ArrayList<>();
    private final Set<BlockKey> reactorFilledSockets = new HashSet<>();
    private final Set<BlockKey> reactorDoorBlocks = new HashSet<>();
    private final List<PortalShuffleFrame> portalFrames = new ArrayList<>();
    private final List<BlockKey> portalRuneSlots = new ArrayList<>();
    private final Set<BlockKey> portalDeadFrames = new HashSet<>();
    private final Set<BlockKey> portalPlacedRunes = new HashSet<>();
    private final List<ForgeRecipeSlot> forgeRecipeSlots = new ArrayList<>();
    private final List<BlockKey> hotPotatoSinkKeys = new ArrayList<>();
    private final Set<BlockKey> hotPotatoCheckpointSinks = new HashSet<>();
    /**
     * Maps each block to the second at which it reverts, compared against currentSecond().
     */
    private final Map<BlockKey, Integer> timedReverts = new HashMap<>();
    /**
     * Optional restore material. When absent, the revert uses the mode's default.
     */
    private final Map<BlockKey, Material> timedRevertMaterials = new HashMap<>();
    private final Map<BlockKey, TileChaosHazardState> tileChaosWarningTiles = new HashMap<>();
    private final Map<BlockKey, TileChaosHazardState> tileChaosCollapsedTiles = new HashMap<>();
    private final List<ClockHand> timeTwisterHands = new ArrayList<>();
    private final Set<BlockKey> timeTwisterMarkedTiles = new HashSet<>();
    private final Map<BlockKey, BukkitTask> platformParadoxExpiryWarningTasks = new HashMap<>();
    private final Map<BlockKey, BukkitTask> tntSpleefArmingTasks = new HashMap<>();
    private final Map<BlockKey, BukkitTask> tntSpleefExplosionTasks = new HashMap<>();
    private final Map<BlockKey, BukkitTask> tntSpleefPlatformRemovalTasks = new HashMap<>();
    private final Map<BlockKey, Integer> tntSpleefSupportTicks = new HashMap<>();
    private final List<BukkitTask> tntSpleefEffectTasks = new ArrayList<>();
    /**
     * Insertion-ordered, so stations iterate in placement order; stations break, repair and play
     * effects in that order.
     */
    private final Map<BlockKey, Material> forgeStations = new LinkedHashMap<>();
    private final Map<UUID, Scoreboard> savedPlayerScoreboards = new HashMap<>();

    /** Current game state. */
    private boolean running;
    /**
     * Null while a round is in progress, then "win" or "fail".
     */
    private String completedState;

    /** Arena reference. */
    private World world;
    private int centerX;
    private int centerZ;
    private int floorY;

    private int roundSeconds;
    private int remainingSeconds;
    private long elapsedTicks;
    private long timerPausedTicks;
    private UUID streamerId;
    private Location spawnLocation;
    private Location mazeExit;
    private Location mineGoal;
    private Location hotPotatoChargeOrigin;
    private UUID dynamicMazeExitMarkerId;

    private int modeProgress;
    private int modeTarget;
    private int tileChaosNextSpinSecond;
    private int tileChaosPendingExtraHazards;
    private int tileChaosPendingAutoRepairs;

    // Bomb Squad
    private int bombFuse;
    private int bombFreezeSeconds;
    private int successfulCools;

    // Hot Potato
    private int hotPotatoRevealSeconds;
    private int hotPotatoHiddenSeconds;
    private int hotPotatoStickyHandsSeconds;
    private int hotPotatoOverloadSeconds;

    // Lava Rise
    private int lavaLevelY;
    private int lavaFreezeSeconds;
    private int lavaFireRainSeconds;

    private int platformFreezeSeconds;
    private int platformFastSeconds;
    private int platformSpawnGraceSeconds;
    private int platformSameTileSeconds;
    private int minefieldImmunitySeconds;
    private int reactorJamSeconds;
    private int reactorFreezeSeconds;
    private int reactorDoorOpenSeconds;
    private int reactorRadiationSeconds;
    private int reactorHoldSeconds;
    private int reactorCellSpawnCooldown;
    private int portalLockSeconds;
    private int portalCorruption;
    private int portalHintSeconds;
    private int portalHoldSeconds;
    private int portalRevealSeconds;
    private int portalSectorHintSeconds;
    private int portalTimeFreezeSeconds;
    private int portalRuneSpawnCooldown;
    private boolean portalGiftedThisRound;
    private PortalShuffleSector portalSectorHint;
    private boolean portalSectorHintFalse;
    private BlockKey platformCurrentTile;
    private BlockKey platformWarningTile;
    private Material platformWarningRestoreType;
    private BukkitTask platformWarningTask;
    private int platformShieldSeconds;

    private BlockKey portalRealFrame;
    private BlockKey portalCommittedFrame;
    private BlockKey portalHintSlot;
    private Location portalCommitLockLocation;
    private boolean portalHintFalse;
    private boolean portalRevealAll;

    // Time Twister
    private int timeTwisterNaturalHandCount;
    private int timeTwisterClockstopSeconds;
    private int timeTwisterSpeedUpSeconds;
    private int timeTwisterReverseSeconds;
    private int timeTwisterWidenSeconds;
    private int timeTwisterShieldSeconds;
    private int timeTwisterOverdriveSeconds;
    private int timeTwisterDamageCooldownSeconds;

    private int tntSpleefNextDecaySecond;
    private int tntSpleefObsidianSeconds;
    private int tntSpleefArmageddonShotsRemaining;
    private double tntSpleefPendingArmageddonRestoreRatio;

    private int gravityLockSeconds;
    private int gravityAutoSurgeCooldown;
    private long gravityResetMessageUntilTick;
    private boolean gravityInverted;
    private double peakHeight;
    private int bouncyAssistCooldownTicks;
    private BlockKey hotPotatoActiveSink;

    private BukkitTask loopTask;
    private BukkitTask bouncyAssistTask;
    private BukkitTask tntSpleefArmageddonTask;

    /**
     * The id is lowercased with Locale.ROOT, so the result does not depend on the server's default
     * locale. ModeType.fromId receives the id unchanged.
     */
    public PrototypeChallengeMode(StreamGamesPlugin plugin, String modeId) {
        super(modeId.toLowerCase(Locale.ROOT));
        this.plugin = plugin;
        this.overlayState = OverlayState.getInstance();
        this.modeType = ModeType.fromId(modeId);
    }

    /**
     * An unknown mode id makes ModeType.fromId throw IllegalArgumentException. Here that is
     * reported as false instead of propagating.
     */
    public static boolean supportsTimerlessRound(String modeId) {
        try {
            return ModeType.fromId(modeId).supportsTimerlessRound();
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Names follow ModeType declaration order. Stream.toList returns an unmodifiable list.
     */
    public static List<String> timerlessSupportedDisplayNames() {
        return Arrays.stream(ModeType.values())
                .filter(ModeType::supportsTimerlessRound)
                .map(mode -> mode.displayName)
                .toList();
    }

    /**
     * A round is timerless only when the mode supports it and the config has the round timer
     * turned off.
     */
    private boolean isTimerlessRound() {
        return supportsTimerlessRound() && !plugin.getConfigManager().isRoundTimerEnabled();
    }

    @Override
    public boolean supportsTimerlessRound() {
        return modeType.supportsTimerlessRound();
    }

    @Override
    public void start() {
        // If the anchor or its world can't be resolved, start() returns before anything is reset,
        // so running, the timers and every collection keep whatever state they already had.
        ArenaAnchor anchor = resolveAnchor();
        if (anchor == null || anchor.world() == null) {
            plugin.getLogger().warning(modeType.displayName + " could not resolve setup world/anchor.");
            return;
        }

        this.world = anchor.world();
        this.centerX = anchor.centerX();
        this.centerZ = anchor.centerZ();
        this.floorY = anchor.floorY();
        // Tile Chaos plays ten blocks above the anchor floor. This offset is applied before
        // lavaLevelY and the arena build read floorY, so both use the raised height.
        if (modeType == ModeType.TILE_CHAOS) {
            this.floorY += TILE_CHAOS_ELEVATION_BLOCKS;
        }

        // Lookup order: the key under the lowercased mode id, then the key under the legacy id,
        // then the mode default. The mode-id key wins whenever it is present, even if its value is
        // lower.
        String roundSecondsKey = "game." + getId() + ".round-seconds";
        int configuredRoundSeconds = plugin.getConfig().contains(roundSecondsKey)
                ? plugin.getConfig().getInt(roundSecondsKey, modeType.defaultRoundSeconds)
                : plugin.getConfig().getInt("game." + modeType.legacyConfigId() + ".round-seconds", modeType.defaultRoundSeconds);
        // Rounds are never shorter than 60 seconds. A configured 30 becomes 60, and 90 stays 90.
        this.roundSeconds = Math.max(60, configuredRoundSeconds);

        this.remainingSeconds = roundSeconds;
        this.elapsedTicks = 0L;
        this.timerPausedTicks = 0L;
        this.running = true;
        this.completedState = null;

        this.modeProgress = 0;
        this.modeTarget = modeType.defaultTarget;

        if (modeType == ModeType.BOUNCY_ARENA) {
            // The configured target height has a floor of 10. A config value of 4 yields a target
            // of 10.
            modeTarget = Math.max(10, plugin.getConfig().getInt("game.bouncyarena.target-height", modeType.defaultTarget));
        } else if (modeType == ModeType.GRAVITY_FLIP) {
            // Gravity Flip ignores the mode default and always targets 50.
            modeTarget = GRAVITY_FLIP_GOAL_HEIGHT;
        }

        this.bombFuse = 12;
        this.bombFreezeSeconds = 0;
        this.successfulCools = 0;
        this.hotPotatoRevealSeconds = 0;
        this.hotPotatoHiddenSeconds = 0;
        this.hotPotatoStickyHandsSeconds = 0;
        this.hotPotatoOverloadSeconds = 0;
        this.lavaLevelY = floorY;
        this.lavaFreezeSeconds = 0;
        this.lavaFireRainSeconds = 0;
        this.platformFreezeSeconds = 0;
        this.platformFastSeconds = 0;
        this.platformSpawnGraceSeconds = 0;
        this.platformSameTileSeconds = 0;
        this.platformWarningRestoreType = null;
        this.platformWarningTask = null;
        this.platformShieldSeconds = 0;
        this.tileChaosNextSpinSecond = 0;
        this.tileChaosPendingExtraHazards = 0;
        this.tileChaosPendingAutoRepairs = 0;
        this.minefieldImmunitySeconds = 0;
        this.reactorJamSeconds = 0;
        this.reactorFreezeSeconds = 0;
        this.reactorDoorOpenSeconds = 0;
        this.reactorRadiationSeconds = 0;
        this.reactorHoldSeconds = 0;
        // Only Reactor Rush starts with a nonzero cell spawn cooldown. Every other mode starts at
        // 0.
        this.reactorCellSpawnCooldown = modeType == ModeType.REACTOR_RUSH ? REACTOR_RUSH_PASSIVE_FIRST_CELL_DELAY_SECONDS : 0;
        this.portalLockSeconds = 0;
        this.portalCorruption = 0;
        this.portalHintSeconds = 0;
        this.portalHoldSeconds = 0;
        this.portalRevealSeconds = 0;
        this.portalSectorHintSeconds = 0;
        this.portalTimeFreezeSeconds = 0;
        this.portalRuneSpawnCooldown = 0;
        this.portalGiftedThisRound = false;
        this.portalSectorHint = null;
        this.portalSectorHintFalse = false;
        this.platformCurrentTile = null;
        this.platformWarningTile = null;
        this.platformWarningRestoreType = null;
        this.portalRealFrame = null;
        this.portalCommittedFrame = null;
        this.portalHintSlot = null;
        this.portalCommitLockLocation = null;
        this.portalHintFalse = false;
        this.portalRevealAll = false;

        this.timeTwisterNaturalHandCount = 0;
        this.timeTwisterClockstopSeconds = 0;
        this.timeTwisterSpeedUpSeconds = 0;
        this.timeTwisterReverseSeconds = 0;
        this.timeTwisterWidenSeconds = 0;
        this.timeTwisterShieldSeconds = 0;
        this.timeTwisterOverdriveSeconds = 0;
        this.timeTwisterDamageCooldownSeconds = 0;
        this.tntSpleefNextDecaySecond = TNT_SPLEEF_AUTO_DECAY_INTERVAL_SECONDS;
        this.tntSpleefObsidianSeconds = 0;
        this.tntSpleefArmageddonShotsRemaining = 0;
        this.tntSpleefPendingArmageddonRestoreRatio = 0.0d;

        this.gravityLockSeconds = 0;
        // Only Gravity Flip starts with an auto-surge cooldown of 3. Every other mode starts at 0.
        this.gravityAutoSurgeCooldown = modeType == ModeType.GRAVITY_FLIP ? GRAVITY_FLIP_AUTO_SURGE_INITIAL_DELAY : 0;
        this.gravityResetMessageUntilTick = 0L;
        this.gravityInverted = false;
        this.peakHeight = 0.0d;
        this.bouncyAssistCooldownTicks = 0;
        this.hotPotatoActiveSink = null;
        this.hotPotatoChargeOrigin = null;

        // spawnLocation is cleared before the arena is built and checked again afterwards. That
        // lets the mode-specific build supply its own spawn, and the anchor fallback is used only
        // when it does not.
        this.spawnLocation = null;
        this.mazeExit = null;
        this.mineGoal = null;
        this.dynamicMazeExitMarkerId = null;

        // The per-round collections and pending tasks are emptied before the arena is built, so
        // this round's build starts from empty state when the instance is reused.
        this.platformTiles.clear();
        this.mineTiles.clear();
        this.fakeSafeMineTiles.clear();
        this.mineGuaranteedSafeTiles.clear();
        this.minePathTiles.clear();
        this.tntSpleefTiles.clear();
        this.tntSpleefChainDepths.clear();
        this.tntSpleefFloorKeys.clear();
        this.tntSpleefAccentTiles.clear();
        this.tntSpleefPlatformTiles.clear();
        this.mazeWallTiles.clear();
        this.bouncyVerticalPadColumns.clear();
        this.reactorSockets.clear();
        this.reactorFilledSockets.clear();
        this.reactorDoorBlocks.clear();
        this.portalFrames.clear();
        this.portalRuneSlots.clear();
        this.portalDeadFrames.clear();
        this.portalPlacedRunes.clear();
        this.forgeRecipeSlots.clear();
        this.forgeStations.clear();
        this.hotPotatoSinkKeys.clear();
        this.hotPotatoCheckpointSinks.clear();
        this.tileChaosWarningTiles.clear();
        this.tileChaosCollapsedTiles.clear();
        this.timeTwisterHands.clear();
        this.timeTwisterMarkedTiles.clear();
        clearTntSpleefTasks();
        this.timedReverts.clear();
        this.timedRevertMaterials.clear();
        clearPlatformParadoxExpiryWarnings();
        this.spawnedEntities.clear();
        this.originalBlocks.clear();
        this.originalStates.clear();

        buildBaseArena();
        buildModeSpecificArena();
        // Arena cleanup runs after both build steps, so it covers the finished arena. Each count
        // is reported to the overlay only when it is nonzero.
        int removedStartHostiles = clearHostilesInArena();
        if (removedStartHostiles > 0) {
            overlayState.recordSystem(modeType.displayName + " cleanup: removed " + removedStartHostiles + " hostile mobs from arena start");
        }
        int movedStartAmbient = evacuateAmbientLivingFromArena();
        if (movedStartAmbient > 0) {
            overlayState.recordSystem(modeType.displayName + " cleanup: moved " + movedStartAmbient + " ambient entities from arena start");
        }
        int removedStartItems = clearLooseItemsInArena();
        if (removedStartItems > 0) {
            overlayState.recordSystem(modeType.displayName + " cleanup: removed " + removedStartItems + " dropped items from arena start");
        }

        // With no anchor spawn, the default spawn is used. An anchor spawn is passed through
        // ensureBreathableLocation first.
        if (spawnLocation == null) {
            spawnLocation = anchor.spawnLocation() == null ? resolveDefaultSpawnLocation() : ensureBreathableLocation(anchor.spawnLocation());
        }
        // The per-mode spawn adjustments below each take the current spawnLocation as input, so
        // they run after the fallback above has produced a non-null base.
        if (modeType == ModeType.PLATFORM_PARADOX) {
            spawnLocation = resolvePlatformParadoxSpawn(spawnLocation);
        }
        if (modeType == ModeType.TILE_CHAOS) {
            spawnLocation = resolveTileChaosSpawn(spawnLocation);
        }
        if (modeType == ModeType.TIME_TWISTER) {
            spawnLocation = resolveTimeTwisterSpawn(spawnLocation);
        }
        // Bouncy Arena replaces the spawn entirely. It keeps only the anchor's facing, using yaw
        // and pitch 0 when the anchor has no spawn.
        if (modeType == ModeType.BOUNCY_ARENA) {
            float yaw = anchor.spawnLocation() == null ? 0.0f : anchor.spawnLocation().getYaw();
            float pitch = anchor.spawnLocation() == null ? 0.0f : anchor.spawnLocation().getPitch();
            spawnLocation = bouncySpawnLocation(yaw, pitch);
        }

        // The streamer is chosen only after spawnLocation is final, because it is passed to
        // pickStreamer.
        streamerId = pickStreamer(world, spawnLocation);
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            prepareStreamer(streamer);
        }

        // The listener is registered before the loops start, so events are already handled when
        // the first loop tick runs.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startLoop();
        startBouncyAssistLoop();
        overlayState.recordSystem(modeType.displayName + " started");
        plugin.refreshOverlayState();
    }

    @Override
    public void stop() {
        running = false;
        if (loopTask != null) {
            loopTask.cancel();
            loopTask = null;
        }
        if (bouncyAssistTask != null) {
            bouncyAssistTask.cancel();
            bouncyAssistTask = null;
        }
        clearTntSpleefTasks();
        clearPlatformParadoxExpiryWarnings();
        clearPlatformParadoxWarning(false);
        HandlerList.unregisterAll(this);
        Player streamer = getStreamerPlayer();
        if (streamer != null) {
            if (modeType == ModeType.HOT_POTATO) {
                clearHotPotatoItems(streamer);
            }
            if (modeType == ModeType.MINEFIELD_MERCY) {
                restoreMinefieldMovementState(streamer);
            }
            if (modeType == ModeType.TIME_TWISTER) {
                streamer.setInvulnerable(false);
            }
            clearEffects(streamer);
        }
        if (modeType == ModeType.PORTAL_SHUFFLE) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                clearPortalRuneItems(online);
            }
        }
        restoreSavedScoreboards();
        clearHostilesInArena();
        removeSpawnedEntities();
        evacuateAmbientLivingFromArena();
        clearLooseItemsInArena();
        evacuatePlayersFromArena();
        clearTrackedFluids();
        restoreTerrain();
        // A null completedState means the round ended without a result, so only that case records
        // a "stopped" line.
        if (completedState == null) {
            overlayState.recordSystem(modeType.displayName + " stopped");
        }
        plugin.refreshOverlayState();
    }

    @Override
    public void handleEvent(GameEvent event) {
        // Coin events that arrive while the mode is not running, or null events, are dropped
        // without touching the overlay.
        if (!running || event == null) {
            return;
        }
        applyGift(event.getCoins(), event.getUsername());
        plugin.refreshOverlayState();
    }

    @Override public boolean isRunning() { return running; }

    @Override
    public Map<String, Object> getState() {
        Map<String, Object> state = new LinkedHashMap<>();
        // Timerless rounds leave out timerSeconds and timerDirection. Overlay readers should check
        // timerMode before reading those keys.
        if (isTimerlessRound()) {
            state.put("timer", "No timer");
            state.put("timerMode", "off");
        } else {
            state.put("timer", formatDuration(remainingSeconds));
            state.put("timerSeconds", remainingSeconds);
            state.put("timerDirection", "down");
        }
        state.put("maxSeconds", roundSeconds);
        state.put("status", completedState == null ? "running" : completedState);
        // TILE_CHAOS leaves out progress and target and reports its spin, phase and hazard keys
        // instead. FORGE_RACE also exposes modeProgress as score.
        if (modeType != ModeType.TILE_CHAOS) {
            state.put("progress", modeProgress);
            state.put("target", modeTarget);
        }
        if (modeType == ModeType.FORGE_RACE) state.put("score", modeProgress);
        state.put("bombFuse", bombFuse);
        state.put("bombFreeze", bombFreezeSeconds);
        // This is an empty string whenever the sink is hidden, so the overlay never receives a
        // null.
        state.put("hotPotatoTarget", hotPotatoSinkVisible() ? hotPotatoSinkLabel(hotPotatoActiveSink) : "");
        state.put("hotPotatoStickyHands", hotPotatoStickyHandsSeconds);
        state.put("hotPotatoOverload", hotPotatoOverloadSeconds);
        state.put("lavaLevelY", lavaLevelY);
        state.put("lavaRisePct", lavaRisePercent());
        state.put("portalCorruption", portalCorruption);
        state.put("gravityLock", gravityLockSeconds);
        state.put("gravityNextSurge", gravityAutoSurgeCooldown);
        state.put("gravityInverted", gravityInverted);
        state.put("peakHeight", peakHeight);
        if (modeType == ModeType.PORTAL_SHUFFLE) {
            state.put("portalAlive", countAlivePortalShuffleFrames());
            state.put("portalTotal", portalFrames.size());
        }
        if (modeType == ModeType.TILE_CHAOS) {
            state.put("tileChaosNextSpin", tileChaosSecondsUntilNextSpin());
            state.put("tileChaosPhase", tileChaosPhase());
            state.put("tileChaosPendingHazards", tileChaosPendingExtraHazards);
        }
        if (modeType == ModeType.TIME_TWISTER) {
            state.put("timeTwisterHandCount", timeTwisterHands.size());
            state.put("timeTwisterFrozenHandCount", timeTwisterFrozenHandCount());
            state.put("timeTwisterFrozenSeconds", timeTwisterMaxFrozenSeconds());
            state.put("timeTwisterClockstop", timeTwisterClockstopSeconds);
            state.put("timeTwisterSpeedUp", timeTwisterSpeedUpSeconds);
            state.put("timeTwisterReverse", timeTwisterReverseSeconds);
            state.put("timeTwisterWiden", timeTwisterWidenSeconds);
            state.put("timeTwisterShield", timeTwisterShieldSeconds);
            state.put("timeTwisterOverdrive", timeTwisterOverdriveSeconds);
        }
        if (modeType == ModeType.TNT_SPLEEF) {
            state.put("tntSpleefFortress", tntSpleefObsidianSeconds);
            state.put("tntSpleefArmageddonShots", tntSpleefArmageddonShotsRemaining);
        }
        if (modeType == ModeType.PLATFORM_PARADOX) {
            state.put("platformFreeze", platformFreezeSeconds);
            state.put("platformFast", platformFastSeconds);
            state.put("platformShield", platformShieldSeconds);
        }
        if (modeType == ModeType.MINEFIELD_MERCY) {
            Player streamer = getStreamerPlayer();
            // minefieldRowsLeft is left out entirely while the streamer is offline.
            // minefieldShield is always present.
            if (streamer != null) {
                state.put("minefieldRowsLeft", minefieldRowsLeft(streamer.getLocation()));
            }
            state.put("minefieldShield", minefieldImmunitySeconds);
        }
        if (modeType == ModeType.REACTOR_RUSH) {
            state.put("reactorHold", reactorHoldSeconds);
            state.put("reactorDoorOpen", reactorDisplayedDoorOpenSeconds());
            state.put("reactorJam", reactorJamSeconds);
            state.put("reactorRadiation", reactorRadiationSeconds);
            state.put("reactorNextDoorOpen", reactorPassiveDoorNextOpenSeconds());
        }
        state.put("topGifters", overlayState.snapshotTopGifters(5));
        state.put("recentEvents", overlayState.snapshotRecentEvents());
        return state;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!running || world == null) {
            return;
        }
        Block block = event.getBlock();
        if (!block.getWorld().equals(world) || !isInsideArena(block.getX(), block.getY(), block.getZ())) {
            return;
        }
        if (!isStreamer(event.getPlayer())) {
            event.setCancelled(true);
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!running || world == null) {
            return;
        }
        Block block = event.getBlockPlaced();
        if (!block.getWorld().equals(world) || !isInsideArena(block.getX(), block.getY(), block.getZ())) {
            return;
        }
        if (modeType == ModeType.MINEFIELD_MERCY) {
            event.setCancelled(true);
            return;
        }
        if (modeType != ModeType.LAVA_RISE) {
            return;
        }
        if (!isStreamer(event.getPlayer())
                || !isInsidePlayable(block.getX(), block.getY(), block.getZ())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onArenaFluidSpread(BlockFromToEvent event) {
        if (world == null || (originalBlocks.isEmpty() && !running)) {
            return;
        }

        Block source = event.getBlock();
        Block destination = event.getToBlock();
        if (!source.getWorld().equals(world) || !isContainedArenaFluid(source.getType())) {
            return;
        }
        if (isInsideArena(source.getX(), source.getY(), source.getZ())
                || isInsideArena(destination.getX(), destination.getY(), destination.getZ())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!running || world == null || spawnLocation == null) {
            return;
        }
        if (!isStreamer(event.getPlayer())) {
            return;
        }
        if (modeType == ModeType.MINEFIELD_MERCY) {
            enforceMinefieldNoSprint(event.getPlayer());
        }
        // Leaving the arena world sends the streamer back to spawn. BOUNCY_ARENA is the exception
        // and lets it go.
        Location to = event.getTo();
        if (to == null || to.getWorld() == null || !to.getWorld().equals(world)) {
            if (modeType == ModeType.BOUNCY_ARENA) {
                return;
            }
            maybeSendGravityFlipResetMessage(event.getPlayer());
            event.getPlayer().teleport(spawnLocation);
            return;
        }

        if (modeType == ModeType.BOUNCY_ARENA) {
            // Two blocks below the floor counts as a fatal fall. For example, with floorY 64 a Y
            // of 62.0 or lower kills. Fall distance is raised to at least 40 before the lethal
            // damage.
            if (to.getY() <= floorY - 2.0) {
                event.getPlayer().setFallDistance(Math.max(40.0f, event.getPlayer().getFallDistance()));
                event.getPlayer().damage(1000.0);
                finishRound(false, "died to fall damage");
                return;
            }
            if (isTouchingBouncyGoalBeacon(event.getPlayer())) {
                finishRound(true, "reached the top beacon");
            }
            return;
        }
        if (modeType == ModeType.GRAVITY_FLIP && isTouchingGravityGoalWinZone(event.getPlayer())) {
            finishRound(true, "reached the floating island");
            return;
        }
        // Outside the playable box, each mode decides whether this is a loss. Anything not caught
        // below is sent back to spawn.
        if (!isInsidePlayable(to.getBlockX(), to.getBlockY(), to.getBlockZ())) {
            if (modeType == ModeType.TILE_CHAOS && isInsideTileChaosFallColumn(to.getBlockX(), to.getBlockZ())) {
                // A fall through the glass only loses after dropping 10 blocks under the floor.
                // For example, with floorY 64 the loss happens at block Y 54 or lower.
                if (to.getBlockY() <= floorY - TILE_CHAOS_ELEVATION_BLOCKS) {
                    finishRound(false, "fell through the glass floor");
                }
                return;
            }
            // Only columns above the play area count. Falling outside that XZ range sends the
            // streamer back to spawn instead.
            if (modeType == ModeType.TNT_SPLEEF
                    && to.getBlockX() >= playMinX() && to.getBlockX() <= playMaxX()
                    && to.getBlockZ() >= playMinZ() && to.getBlockZ() <= playMaxZ()) {
                if (to.getY() <= floorY) {
                    finishRound(false, "fell through the spleef floor");
                }
                return;
            }
            if (modeType == ModeType.LAVA_RISE && to.getBlockY() < lavaRisePlayableMinY()) {
                // The loss message depends on whether the lava has reached the floor yet.
                if (lavaLevelY >= floorY) {
                    finishRound(false, "burned in the lava");
                } else {
                    finishRound(false, "fell below the lava pit");
                }
                return;
            }
            if (modeType == ModeType.PLATFORM_PARADOX && to.getBlockY() <= floorY) {
                // A shielded rescue ends the handling for this move. If there is no shield or the
                // rescue fails, the round is lost.
                if (platformShieldSeconds > 0 && rescueShieldedPlatformParadoxFall(event.getPlayer())) {
                    return;
                }
                finishRound(false, "fell into the lava");
                return;
            }
            maybeSendGravityFlipResetMessage(event.getPlayer());
            event.getPlayer().teleport(spawnLocation);
            return;
        }

        if (modeType == ModeType.DYNAMIC_MAZE && mazeExit != null
                && to.getBlockX() == mazeExit.getBlockX() && to.getBlockZ() == mazeExit.getBlockZ()) {
            finishRound(true, "reached the maze exit");
            return;
        }

        if (modeType == ModeType.PORTAL_SHUFFLE) {
            handlePortalShuffleMovement(event);
            // Portal handling can end the round, so nothing after it should run.
            if (!running) {
                return;
            }
        }

        if (modeType == ModeType.MINEFIELD_MERCY) {
            handleMinefieldStep(event.getPlayer(), to);
        }

        // The step only triggers when the block position changes. That stops repeated triggers
        // from small moves within the same block. The block checked is the one directly under the
        // target position.
        if (modeType == ModeType.TNT_SPLEEF) {
            Block below = world.getBlockAt(to.getBlockX(), to.getBlockY() - 1, to.getBlockZ());
            Location from = event.getFrom();
            if (from == null
                    || from.getBlockX() != to.getBlockX()
                    || from.getBlockY() != to.getBlockY()
                    || from.getBlockZ() != to.getBlockZ()) {
                handleTntSpleefStep(event.getPlayer(), below);
            }
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!running || world == null) {
            return;
        }
        if (!isStreamer(event.getPlayer())) {
            return;
        }
        // Interact fires once for each hand, so only the main-hand call is handled.
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getClickedBlock() == null) {
            return;
        }

        Block clicked = event.getClickedBlock();
        if (!clicked.getWorld().equals(world)) {
            return;
        }

        if (modeType == ModeType.HOT_POTATO
                && isHotPotatoSinkMaterial(clicked.getType())
                && isInsideArena(clicked.getX(), clicked.getY(), clicked.getZ())) {
            // Cancelling the event suppresses the sink block's normal use even when the cool
            // fails. Checks run in this order: the charge must be held, sticky hands must be off,
            // then the block must be a checkpoint or the active sink.
            event.setCancelled(true);
            ItemStack main = event.getPlayer().getInventory().getItemInMainHand();
            if (!isHotPotato(main)) {
                event.getPlayer().sendActionBar(ChatColor.RED + "Hold the live charge to cool it.");
                return;
            }
            if (hotPotatoStickyHandsSeconds > 0) {
                event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.BLOCK_CHAIN_PLACE, 0.7f, 0.8f);
                event.getPlayer().sendActionBar(ChatColor.RED + "Sticky hands jammed the charge for " + hotPotatoStickyHandsSeconds + "s");
                return;
            }
            BlockKey clickedKey = new BlockKey(world.getName(), clicked.getX(), clicked.getY(), clicked.getZ());
            boolean checkpointSink = hotPotatoCheckpointSinks.contains(clickedKey);
            boolean activeSink = hotPotatoActiveSink != null && hotPotatoActiveSink.equals(clickedKey);
            if (!checkpointSink && !activeSink) {
                event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.7f, 0.8f);
                event.getPlayer().sendActionBar(ChatColor.RED + "Wrong cooler");
                return;
            }

            consumeHotPotatoItem(event.getPlayer());
            successfulCools++;
            modeProgress = successfulCools;
            world.spawnParticle(Particle.SPLASH, clicked.getLocation().add(0.5, 0.8, 0.5), 24, 0.25, 0.2, 0.25, 0.02);
            event.getPlayer().playSound(event.getPlayer().getLocation(), Sound.BLOCK_BUBBLE_COLUMN_UPWARDS_INSIDE, 0.8f, 1.2f);
            // When modeTarget is 0 or less, the first successful cool wins the round.
            if (successfulCools >= modeTarget) {
                finishRound(true, "banked all hot charges");
                return;
            }
            // The next charge is only started when the round continues.
            startNextHotPotatoCharge(event.getPlayer(), true);
            event.getPlayer().sendActionBar(ChatColor.AQUA + "Charge banked! " + successfulCools + "/" + modeTarget);
            return;
        }

        if (modeType == ModeType.REACTOR_RUSH) {
            handleReactorSocketInteract(event.getPlayer(), clicked);
        }
    }

    @EventHandler
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        if (!running || world == null) {
            return;
        }
        // Spawns with reason CUSTOM pass through, so entities created through the API are not
        // blocked. Every other spawn inside the arena is cancelled.
        if (event.getSpawnReason() == CreatureSpawnEvent.SpawnReason.CUSTOM) {
            return;
        }
        Location location = event.getLocation();
        if (!location.getWorld().equals(world)) {
            return;
        }
        if (!isInsideArena(location.getBlockX(), location.getBlockY(), location.getBlockZ())) {
            return;
        }
        event.setCancelled(true);
    }

    @EventHandler
    public void onArenaEntityDeath(EntityDeathEvent event) {
        // This is not gated on running. Non-player deaths in the arena never drop items or XP, and
        // the dead entity is removed from the tracked list.
        if (world == null) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (entity instanceof Player || !entity.getWorld().equals(world)) {
            return;
        }
        if (!isInsideArena(entity.getLocation().getBlockX(), entity.getLocation().getBlockY(), entity.getLocation().getBlockZ())) {
            return;
        }
        event.getDrops().clear();
        event.setDroppedExp(0);
        spawnedEntities.remove(entity.getUniqueId());
    }

    @EventHandler
    public void onStreamerDeath(PlayerDeathEvent event) {
        if (!running) {
            return;
        }
        if (!isStreamer(event.getEntity())) {
            return;
        }
        // Drops and XP are cleared for every mode before any mode-specific handling.
        event.getDrops().clear();
        event.setDroppedExp(0);
        if (modeType == ModeType.BOUNCY_ARENA) {
            // In BOUNCY_ARENA the streamer keeps inventory and level. Only a death whose last
            // damage cause was FALL ends the round. Any other death just respawns the streamer.
            event.setKeepInventory(true);
            event.setKeepLevel(true);
            EntityDamageEvent damageEvent = event.getEntity().getLastDamageCause();
            EntityDamageEvent.DamageCause cause = damageEvent == null ? null : damageEvent.getCause();
            if (cause == EntityDamageEvent.DamageCause.FALL) {
                finishRound(false, "died to fall damage");
            }
            return;
        }
        if (modeType == ModeType.DYNAMIC_MAZE) {
            finishRound(false, describeDynamicMazeDefeat(event.getEntity()));
            return;
        }
        if (modeType == ModeType.TIME_TWISTER) {
            finishRound(false, "hit by a clock hand");
            return;
        }
        if (modeType == ModeType.HOT_POTATO) {
            event.getDrops().removeIf(this::isHotPotato);
            event.setDroppedExp(0);
        }
        finishRound(false, "streamer died");
    }

    @EventHandler
    public void onStreamerRespawn(PlayerRespawnEvent event) {
        if (!running || modeType != ModeType.BOUNCY_ARENA || !isStreamer(event.getPlayer())) {
            return;
        }
        Player streamer = event.getPlayer();
        float yaw = streamer.getLocation().getYaw();
        float pitch = streamer.getLocation().getPitch();
        // The respawn point keeps the facing the streamer had at death.
        event.setRespawnLocation(bouncySpawnLocation(yaw, pitch));
        // Preparation is deferred by one tick so it applies to the respawned player. The check is
        // repeated because the round may have ended in the meantime.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (running && isStreamer(streamer)) {
                prepareStreamer(streamer);
                streamer.sendMessage(ChatColor.YELLOW + "Keep bouncing and touch the beacon to win.");
            }
        });
    }

    @EventHandler
    public void onPlayerToggleSprint(PlayerToggleSprintEvent event) {
        if (!running || modeType != ModeType.MINEFIELD_MERCY || !isStreamer(event.getPlayer())) {
            return;
        }
        // Only the start of a sprint is cancelled. Stopping a sprint is always let through.
        if (!event.isSprinting()) {
            return;
        }
        event.setCancelled(true);
        enforceMinefieldNoSprint(event.getPlayer());
    }

    @EventHandler
    public void onPlayerJump(PlayerJumpEvent event) {
        if (!running || modeType != ModeType.MINEFIELD_MERCY || !isStreamer(event.getPlayer())) {
            return;
        }
        // Cancelling the jump alone can leave upward motion, so vertical velocity and fall
        // distance are reset as well.
        event.setCancelled(true);
        event.getPlayer().setVelocity(event.getPlayer().getVelocity().setY(0.0));
        event.getPlayer().setFallDistance(0.0f);
    }

    @EventHandler
    public void onStreamerDamage(EntityDamageEvent event) {
        // Cancels damage only for the streamer, only in PLATFORM_PARADOX, and only while shield
        // seconds remain.
        if (!running || modeType != ModeType.PLATFORM_PARADOX || platformShieldSeconds <= 0)
            return;
        if (!(event.getEntity() instanceof Player player) || !isStreamer(player))
            return;
        event.setCancelled(true);
        // Fall distance is reset so a fall taken while shielded does not hurt on a landing after
        // the shield ends.
        player.setFallDistance(0f);
        player.setFireTicks(0);
    }

    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!running || world == null || event.getLocation() == null)
            return;
        if (!event.getLocation().getWorld().equals(world))
            return;
        // Explosions in the arena world still happen but break no blocks. This covers the whole
        // world, not just the arena.
        event.blockList().clear();
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // The scoreboard is restored on every quit, even when no round is running.
        restoreSavedScoreboard(event.getPlayer());

        if (modeType == ModeType.PORTAL_SHUFFLE) {
            clearPortalRuneItems(event.getPlayer());
        }

        if (streamerId != null && streamerId.equals(event.getPlayer().getUniqueId())) {
            clearEffects(event.getPlayer());
            // With no streamer set, the next loop run picks and prepares a replacement.
            streamerId = null;
        }
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        if (!running || modeType != ModeType.HOT_POTATO)
            return;
        if (!isStreamer(event.getPlayer()))
            return;

        ItemStack dropped = event.getItemDrop().getItemStack();
        if (!isHotPotato(dropped))
            return;

        // Cancelling the drop keeps the stack with the player, and the spawned item entity is
        // removed as well.
        event.setCancelled(true);
        event.getItemDrop().remove();
        event.getPlayer().sendActionBar(ChatColor.RED + "Dump the charge in a cooler, not on the floor.");
    }

    private void startLoop() {
        // Runs every 20 ticks, so once per second, with the first run one second after start.
        loopTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running) {
                    cancel();
                    loopTask = null;
                    return;
                }

                elapsedTicks += 20L;
                if (isTimerlessRound()) {
                    // In timerless rounds the paused ticks grow in step with elapsedTicks.
                    timerPausedTicks += 20L;
                }
                remainingSeconds = Math.max(0, roundSeconds - timerSecond());

                Player streamer = getStreamerPlayer();
                if (streamer == null) {
                    // A replacement streamer is teleported and re-equipped by prepareStreamer,
                    // just like at round start.
                    UUID replacement = pickStreamer(world, spawnLocation);
                    if (replacement != null) {
                        streamerId = replacement;
                        streamer = getStreamerPlayer();
                        if (streamer != null) {
                            prepareStreamer(streamer);
                        }
                    }
                }

                if (streamer != null) {
                    tickMode(streamer);
                }
                tickTemporaryMaterials();
                // Recomputed after the mode tick and temporary materials, so the end checks and
                // overlay see any change made during this second.
                remainingSeconds = Math.max(0, roundSeconds - timerSecond());

                // Mode-specific end conditions are checked before the timer. The first match ends
                // the round, and the overlay refresh is skipped for that run.
                if (modeType == ModeType.PORTAL_SHUFFLE && portalCorruption >= 10) {
                    finishRound(false, "portal corruption overloaded");
                    return;
                }
                if (modeType == ModeType.FORGE_RACE && modeProgress >= modeTarget) {
                    finishRound(true, "completed all forge objectives");
                    return;
                }
                // A win needs both full progress and at least 10 seconds of reactor hold.
                if (modeType == ModeType.REACTOR_RUSH && modeProgress >= modeTarget && reactorHoldSeconds >= 10) {
                    finishRound(true, "reactor fully charged");
                    return;
                }
                if (modeType == ModeType.TNT_SPLEEF && streamer != null
                        && streamer.getLocation().getY() <= floorY) {
                    finishRound(false, "fell through the spleef floor");
                    return;
                }
                if (modeType == ModeType.HOT_POTATO && bombFuse <= 0) {
                    if (streamer != null) {
                        // Power 2.0 with no fire and no block breaking, purely as a visual and
                        // damage cue.
                        world.createExplosion(streamer.getLocation(), 2.0f, false, false);
                    }
                    finishRound(false, "the hot potato detonated");
                    return;
                }

                // Timerless rounds never end on time. Otherwise timesOutAsLoss decides whether
                // running out the clock is a win or a loss.
                if (remainingSeconds <= 0 && !isTimerlessRound()) {
                    if (timesOutAsLoss()) {
                        finishRound(false, "time expired");
                    } else {
                        finishRound(true, "survived full timer");
                    }
                    return;
                }

                plugin.refreshOverlayState();
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    private void startBouncyAssistLoop() {
        if (modeType != ModeType.BOUNCY_ARENA) {
            return;
        }
        // Runs every tick, and the cooldown below counts ticks, not seconds.
        bouncyAssistTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (!running || modeType != ModeType.BOUNCY_ARENA || world == null) {
                    cancel();
                    bouncyAssistTask = null;
                    return;
                }
                Player streamer = getStreamerPlayer();
                if (streamer == null || !streamer.getWorld().equals(world)) {
                    return;
                }

                if (bouncyAssistCooldownTicks > 0) {
                    // The cooldown is decremented before the check. After it is set to 8, the next
                    // relaunch can happen 8 ticks later at the earliest.
                    bouncyAssistCooldownTicks--;
                }

                if (bouncyAssistCooldownTicks > 0 || !streamer.isOnGround()) {
                    return;
                }
                if (!isStandingOnSlime(streamer)) {
                    return;
                }

                // Relaunch upward, scaled slightly by the landing speed and capped.
                Vector velocity = streamer.getVelocity();
                double incomingFall = Math.max(0.0, -velocity.getY());
                // A standing landing gives 1.08, and a fall speed of 1.0 gives 1.08 + 0.12 = 1.20.
                // The 1.22 cap is reached from a fall speed of about 1.17 upward.
                double boost = Math.min(BOUNCY_ASSIST_MAX_Y, BOUNCY_ASSIST_BASE_Y + (incomingFall * 0.12));
                // Horizontal speed keeps 92% on each bounce, so sideways drift decays over
                // repeated bounces.
                streamer.setVelocity(new Vector(velocity.getX() * BOUNCY_ASSIST_HORIZONTAL_DAMPING, boost, velocity.getZ() * BOUNCY_ASSIST_HORIZONTAL_DAMPING));
                streamer.setFallDistance(0f);
                streamer.playSound(streamer.getLocation(), Sound.BLOCK_SLIME_BLOCK_STEP, 0.8f, 1.05f);
                bouncyAssistCooldownTicks = BOUNCY_ASSIST_COOLDOWN_TICKS;
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Prototype challenge modes keyed by modeType. The "Seconds" counters drop by one per tick call,
     * so each tick method is meant to run once a second.
     */
    private void tickMode(Player streamer) {
        // Height is measured from floorY and only ever grows during the round.
        peakHeight = Math.max(peakHeight, streamer.getLocation().getY() - floorY);

        switch (modeType) {
            case TILE_CHAOS -> tickTileChaos(streamer);
            case LAVA_RISE -> tickLavaRise(streamer);
            case PLATFORM_PARADOX -> tickPlatformParadox(streamer);
            case DYNAMIC_MAZE -> tickDynamicMaze(streamer);
            case MINEFIELD_MERCY -> tickMinefieldMercy(streamer);
            case ZOMBIE_ONSLAUGHT -> tickZombieOnslaught(streamer);
            case FORGE_RACE -> tickForgeRace(streamer);
            case REACTOR_RUSH -> tickReactorRush(streamer);
            case PORTAL_SHUFFLE -> tickPortalShuffle(streamer);
            case HOT_POTATO -> tickHotPotato(streamer);
            case TIME_TWISTER -> tickTimeTwister(streamer);
            case GRAVITY_FLIP -> tickGravityFlip(streamer);
            case BOUNCY_ARENA -> tickBouncyArena(streamer);
            case TNT_SPLEEF -> tickTntSpleef(streamer);
            default -> {
            }
        }
    }

    /**
     * Each gift handler checks coin tiers from highest to lowest and returns after the first match, so
     * only one tier applies. Each tier rolls once between help and hinder. Coins below 1 match no tier
     * and do nothing.
     */
    private void applyGift(int coins, String username) {
        // Zero or negative coin amounts are ignored before any mode handler runs.
        if (coins <= 0) {
            return;
        }
        switch (modeType) {
            case TILE_CHAOS -> giftTileChaos(coins, username);
            case LAVA_RISE -> giftLavaRise(coins, username);
            case PLATFORM_PARADOX -> giftPlatformParadox(coins, username);
            case DYNAMIC_MAZE -> giftDynamicMaze(coins, username);
            case MINEFIELD_MERCY -> giftMinefieldMercy(coins, username);
            case ZOMBIE_ONSLAUGHT -> giftZombieOnslaught(coins, username);
            case FORGE_RACE -> giftForgeRace(coins, username);
            case REACTOR_RUSH -> giftReactorRush(coins, username);
            case PORTAL_SHUFFLE -> giftPortalShuffle(coins, username);
            case HOT_POTATO -> giftHotPotato(coins, username);
            case TIME_TWISTER -> giftTimeTwister(coins, username);
            case GRAVITY_FLIP -> giftGravityFlip(coins, username);
            case BOUNCY_ARENA -> giftBouncyArena(coins, username);
            case TNT_SPLEEF -> giftTntSpleef(coins, username);
            default -> {
            }
        }
    }

    private void buildBaseArena() {
        // The arena is a square of side 2 * arenaHalf + 1, so arenaHalf 10 gives 21 by 21. Every
        // column, boundary included, gets a floor block.
        int arenaHalf = arenaHalf();
        int wallHeight = wallHeight();
        int interiorHeight = interiorHeight();

        for (int x = centerX - arenaHalf; x <= centerX + arenaHalf; x++) {
            for (int z = centerZ - arenaHalf; z <= centerZ + arenaHalf; z++) {
                boolean boundary = x == (centerX - arenaHalf)
                        || x == (centerX + arenaHalf)
                        || z == (centerZ - arenaHalf)
                        || z == (centerZ + arenaHalf);

                setTrackedType(x, floorY, z, floorMaterialForMode());
                for (int y = 1; y <= wallHeight; y++) {
                    // Only the outer ring gets barriers, and only up to wallHeight. Everything
                    // above that up to interiorHeight is cleared to air.
                    setTrackedType(x, floorY + y, z, boundary ? Material.BARRIER : Material.AIR);
                }
                for (int y = wallHeight + 1; y <= interiorHeight; y++) {
                    setTrackedType(x, floorY + y, z, Material.AIR);
                }
            }
        }
    }

    private void buildModeSpecificArena() {
        switch (modeType) {
            case TILE_CHAOS -> {
                clearTileChaosAirspace();
                fillPlayableFloor(Material.WHITE_STAINED_GLASS, floorY);
                modeTarget = tileChaosTileCount();
                // Progress starts at the full tile count, meaning every tile is intact.
                modeProgress = modeTarget;
                tileChaosNextSpinSecond = tileChaosSpinIntervalSeconds();
            }
            case LAVA_RISE -> {
                fillPlayableFloor(Material.LAVA, floorY);
                placeCenterPlatform(Material.COBBLESTONE, floorY + 1, 1);
                // Up to 24 extra stepping stones. Null keys are skipped and repeated keys
                // overwrite the same block, so fewer may appear.
                for (int i = 0; i < 24; i++) {
                    BlockKey key = randomPlayableFloorKey(floorY + 1, null);
                    if (key == null) {
                        continue;
                    }
                    setTrackedType(key.x(), key.y(), key.z(), Material.COBBLESTONE);
                }
            }
            case PLATFORM_PARADOX -> buildPlatformParadoxArena();
            case DYNAMIC_MAZE -> {
                fillPlayableFloor(Material.POLISHED_ANDESITE, floorY);
                generateMaze();
            }
            case MINEFIELD_MERCY -> {
                buildMinefieldFloor();
                generateMinefield();
            }
            case ZOMBIE_ONSLAUGHT -> fillPlayableFloor(Material.STONE_BRICKS, floorY);
            case FORGE_RACE -> buildForgeRaceArena();
            case REACTOR_RUSH -> buildReactorRushArena();
            case PORTAL_SHUFFLE -> buildPortalShuffleArena();
            case HOT_POTATO -> buildHotPotatoArena();
            case TIME_TWISTER -> buildTimeTwisterArena();
            case GRAVITY_FLIP -> buildGravityFlipArena();
            case BOUNCY_ARENA -> {
                clearBouncyAirspace();
                buildBouncyFloor();
                buildBouncyVerticalPads();
                buildBouncyGoalMarker();
            }
            case TNT_SPLEEF -> buildTntSpleefArena();
            default -> {
            }
        }
    }

    private void prepareStreamer(Player player) {
        if (modeType == ModeType.MINEFIELD_MERCY) {
            teleportToMinefieldStart(player);
        } else if (spawnLocation != null) {
            player.teleport(spawnLocation);
        }

        if (modeType == ModeType.PLATFORM_PARADOX) {
            // Platform tracking is reset every time a streamer is prepared, giving 3 grace seconds
            // before a warning can start.
            clearPlatformParadoxWarning(true);
            platformCurrentTile = null;
            platformSameTileSeconds = 0;
            platformSpawnGraceSeconds = PLATFORM_PARADOX_SPAWN_GRACE_SECONDS;
            platformShieldSeconds = 0;
        }
        if (modeType == ModeType.MINEFIELD_MERCY) {
            enforceMinefieldNoSprint(player);
        }

        player.getInventory().clear();
        player.setHealth(player.getAttribute(Attribute.MAX_HEALTH).getValue());
        // Food is left untouched in MINEFIELD_MERCY, so whatever enforceMinefieldNoSprint set just
        // before is not overwritten.
        if (modeType != ModeType.MINEFIELD_MERCY) {
            player.setFoodLevel(20);
            player.setSaturation(20f);
        }
        // Effects are cleared before the mode kit, so the potion effects given below survive.
        clearEffects(player);
        if (modeType == ModeType.TIME_TWISTER) {
            player.setInvulnerable(false);
        }

        switch (modeType) {
            case LAVA_RISE -> {
                player.getInventory().addItem(new ItemStack(Material.COBBLESTONE, 32));
            }
            case ZOMBIE_ONSLAUGHT -> {
                player.getInventory().addItem(new ItemStack(Material.IRON_SWORD, 1));
                player.getInventory().addItem(new ItemStack(Material.COOKED_BEEF, 16));
            }
            case FORGE_RACE -> prepareForgeRacePlayer(player);
            case HOT_POTATO -> {
                clearHotPotatoItems(player);
                // The origin is taken after the teleport above, so the fuse is based on the spawn
                // point and the active sink.
                hotPotatoChargeOrigin = player.getLocation().clone();
                bombFuse = hotPotatoFuseSeconds(hotPotatoChargeOrigin, hotPotatoActiveSink);
                giveHotPotatoItem(player);
                showHotPotatoTargetTitle(player, ChatColor.GOLD + "Charge Live");
            }
            case BOUNCY_ARENA -> {
                // Lasts one second longer than the round. For example, 120 seconds gives 2420
                // ticks. Amplifier 1 is level II.
                player.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, roundSeconds * 20 + 20, 1, false, true, true));
            }
            case TNT_SPLEEF -> {
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, roundSeconds * 20 + 20, 0, false, true, true));
            }
            default -> {
            }
        }
    }

    private void tickTileChaos(Player streamer) {
        int now = currentSecond();

        // Warnings are resolved before rebuilds, within the same second.
        resolveTileChaosWarnings(now);
        resolveTileChaosRebuilds(now);

        // A due spin waits until no tile is warning or collapsed, so spins never overlap.
        if (now >= tileChaosNextSpinSecond && tileChaosWarningTiles.isEmpty() && tileChaosCollapsedTiles.isEmpty()) {
            triggerTileChaosSpin(streamer);
        }

        syncTileChaosIntegrity();
    }

    private void tickLavaRise(Player streamer) {
        // Each freeze second pauses the rise. Without a freeze, lava rises by 1 on every loop
        // second divisible by 6.
        if (lavaFreezeSeconds > 0) {
            lavaFreezeSeconds--;
        } else {
            if (currentSecond() % LAVA_RISE_RISE_INTERVAL_SECONDS == 0) {
                raiseLava(1);
            }
        }

        refreshLavaLayers();

        if (lavaFireRainSeconds > 0) {
            lavaFireRainSeconds--;
            world.spawnParticle(Particle.FLAME, streamer.getLocation().add(0, 2.5, 0), 18, 1.8, 1.0, 1.8, 0.03);
            world.spawnParticle(Particle.LAVA, streamer.getLocation().add(0, 2.5, 0), 8, 1.5, 1.0, 1.5, 0.02);
            // Keeps at least 60 fire ticks, which is 3 seconds. The extra 1.0 damage each second
            // is skipped with fire resistance.
            streamer.setFireTicks(Math.max(streamer.getFireTicks(), 60));
            if (!streamer.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE)) {
                streamer.damage(1.0);
            }
        }

        // Ambient heat cues around the streamer.
        if (currentSecond() % 6 == 0) {
            world.spawnParticle(Particle.LAVA, streamer.getLocation(), 6, 0.5, 0.2, 0.5, 0.01);
        }
    }

    private void tickPlatformParadox(Player streamer) {
        trackPlatformParadoxTile(streamer);

        if (platformShieldSeconds > 0) {
            platformShieldSeconds--;
        }
        if (platformSpawnGraceSeconds > 0) {
            platformSpawnGraceSeconds--;
        }

        if (platformFreezeSeconds > 0) {
            platformFreezeSeconds--;
        }
        if (platformFastSeconds > 0) {
            platformFastSeconds--;
        }

        // Only one warning exists at a time. It needs the grace period over and 4 or more seconds
        // on the same tile.
        if (platformWarningTile == null
                && platformSpawnGraceSeconds <= 0
                && platformSameTileSeconds >= PLATFORM_PARADOX_STALL_SECONDS) {
            startPlatformParadoxWarning(platformCurrentTile);
        }

        // Platforms toggle 6 at a time every other second, or 10 every second during fast mode.
        // Freeze stops toggling entirely.
        int interval = platformFastSeconds > 0 ? 1 : 2;
        if (platformFreezeSeconds <= 0 && currentSecond() % interval == 0) {
            int amount = platformFastSeconds > 0 ? 10 : 6;
            if (amount > 0) {
                toggleRandomPlatforms(streamer, amount);
            }
        }
    }

    private void trackPlatformParadoxTile(Player streamer) {
        BlockKey currentTile = currentPlatformParadoxTile(streamer);
        if (currentTile == null) {
            // Leaving the tile layer resets the count, so standing time is never carried across a
            // gap.
            platformCurrentTile = null;
            platformSameTileSeconds = 0;
            return;
        }
        if (currentTile.equals(platformCurrentTile)) {
            platformSameTileSeconds++;
            return;
        }
        platformCurrentTile = currentTile;
        // The first second on a new tile counts as 1, so a warning can start on the fourth
        // consecutive second.
        platformSameTileSeconds = 1;
    }

    private BlockKey currentPlatformParadoxTile(Player streamer) {
        if (streamer == null || world == null || !streamer.getWorld().equals(world)) {
            return null;
        }

        int x = streamer.getLocation().getBlockX();
        int z = streamer.getLocation().getBlockZ();
        // The tile layer is always floorY + 1 under the streamer's column, whatever the streamer's
        // height, so a jump does not reset the count.
        if (!isInsidePlayable(x, floorY + 1, z)) {
            return null;
        }

        if (!isPlatformParadoxSolidTile(world.getBlockAt(x, floorY + 1, z).getType())) {
            return null;
        }

        return new BlockKey(world.getName(), x, floorY + 1, z);
    }

    private void startPlatformParadoxWarning(BlockKey tile) {
        if (tile == null || world == null) {
            return;
        }
        // Any earlier warning is cleared and restored first, so only one warning task is pending.
        clearPlatformParadoxWarning(true);
        Block block = world.getBlockAt(tile.x(), tile.y(), tile.z());
        Material currentType = block.getType();
        if (!isPlatformParadoxSolidTile(currentType)) {
            return;
        }
        platformWarningTile = tile;
        // The original material is kept so the tile can be restored after the red warning.
        platformWarningRestoreType = currentType;
        setTrackedType(tile.x(), tile.y(), tile.z(), Material.RED_CONCRETE);
        // Resolves 16 ticks (0.8 seconds) later.
        platformWarningTask = plugin.getServer().getScheduler().runTaskLater(plugin, this::resolvePlatformParadoxWarning, PLATFORM_PARADOX_STALL_WARNING_TICKS);
    }

    /**
     * Runs when the warning task fires. The task field is nulled first so the clear below does not
     * cancel the task that is running. The tile collapses only if it is still red concrete and the
     * streamer stands on it.
     */
    private void resolvePlatformParadoxWarning() {
        platformWarningTask = null;
        if (!running || modeType != ModeType.PLATFORM_PARADOX || platformWarningTile == null || world == null) {
            clearPlatformParadoxWarning(false);
            return;
        }
        BlockKey tile = platformWarningTile;
        // Something else already changed the tile, so the warning is dropped without restoring
        // over that change.
        if (world.getBlockAt(tile.x(), tile.y(), tile.z()).getType() != Material.RED_CONCRETE) {
            clearPlatformParadoxWarning(false);
            return;
        }
        Player streamer = getStreamerPlayer();
        BlockKey currentTile = currentPlatformParadoxTile(streamer);
        if (currentTile != null && tile.equals(currentTile)) {
            collapsePlatformParadoxWarningTile(streamer, tile);
            return;
        }
        // The streamer left the warned tile: restore it instead of collapsing it.
        clearPlatformParadoxWarning(true);
    }

    private void clearPlatformParadoxWarning() {
        clearPlatformParadoxWarning(true);
    }

    /**
     * Warning state is forgotten before any early return, so it is reset even when no block gets
     * restored.
     */
    private void clearPlatformParadoxWarning(boolean restoreBlock) {
        if (platformWarningTask != null) {
            platformWarningTask.cancel();
            platformWarningTask = null;
        }
        BlockKey warningTile = platformWarningTile;
        Material restoreType = platformWarningRestoreType;
        platformWarningTile = null;
        platformWarningRestoreType = null;
        if (!restoreBlock || warningTile == null || restoreType == null || world == null) {
            return;
        }
        // Restores only a tile that still shows the warning colour, leaving any later change
        // alone.
        if (world.getBlockAt(warningTile.x(), warningTile.y(), warningTile.z()).getType() == Material.RED_CONCRETE) {
            setTrackedType(warningTile.x(), warningTile.y(), warningTile.z(), restoreType);
        }
    }

    private void collapsePlatformParadoxWarningTile(Player streamer, BlockKey currentTile) {
        if (currentTile == null) {
            clearPlatformParadoxWarning(false);
            return;
        }
        Block block = world.getBlockAt(currentTile.x(), currentTile.y(), currentTile.z());
        // Copied before the tile becomes air so the break particles show the tile's former look.
        BlockData collapseData = block.getBlockData().clone();
        // Cleared without restoring, otherwise the red concrete would be set back just before
        // removal.
        clearPlatformParadoxWarning(false);
        platformTiles.remove(currentTile);
        setTrackedType(currentTile.x(), currentTile.y(), currentTile.z(), Material.AIR);
        world.spawnParticle(Particle.BLOCK,
                currentTile.x() + 0.5,
                currentTile.y() + 0.5,
                currentTile.z() + 0.5,
                10,
                0.22,
                0.18,
                0.22,
                0.0,
                collapseData);
        world.playSound(new Location(world, currentTile.x() + 0.5, currentTile.y() + 0.5, currentTile.z() + 0.5),
                Sound.BLOCK_STONE_BREAK,
                0.85f,
                0.9f);
        platformCurrentTile = null;
        platformSameTileSeconds = 0;
        if (streamer != null && streamer.isValid() && !streamer.isDead()) {
            // 40 ticks of Slow Falling (2 s) and a zeroed fall distance soften the drop through
            // the removed tile.
            streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 40, 0, false, true, true));
            streamer.setFallDistance(0f);
        }
    }

    private void tickDynamicMaze(Player streamer) {
        if (currentSecond() % 5 == 0) {
            world.spawnParticle(Particle.END_ROD, streamer.getLocation().add(0, 1, 0), 2, 0.2, 0.2, 0.2, 0.0);
        }
    }

    private void tickMinefieldMercy(Player streamer) {
        enforceMinefieldNoSprint(streamer);
        // Never below 1. A 20-tile path gives 19; an empty or one-tile path gives 1.
        modeTarget = Math.max(1, minePathTiles.size() - 1);
        // A negative index from the lookup shows as 0 progress.
        modeProgress = Math.max(0, findNearestMinefieldPathIndex(streamer.getLocation(), false));
        int second = currentSecond();
        if (minefieldImmunitySeconds > 0) {
            minefieldImmunitySeconds--;
            world.spawnParticle(Particle.TOTEM_OF_UNDYING, streamer.getLocation().add(0, 1, 0), 6, 0.25, 0.45, 0.25, 0.01);
        }
        // Reveals the path ahead at seconds 5, 13, 21, 29 and so on.
        if (second >= MINEFIELD_PASSIVE_HINT_INITIAL_DELAY && (second - MINEFIELD_PASSIVE_HINT_INITIAL_DELAY) % MINEFIELD_PASSIVE_HINT_INTERVAL == 0) {
            revealMinefieldPathAhead(streamer.getLocation(), MINEFIELD_PASSIVE_HINT_COUNT, MINEFIELD_PASSIVE_HINT_SECONDS);
        }
        // Squared distance under 1.0 means within one block of the goal.
        if (mineGoal != null && streamer.getLocation().distanceSquared(mineGoal) < 1.0) {
            finishRound(true, "reached the safe goal");
        }
    }

    private void tickZombieOnslaught(Player streamer) {
        int second = currentSecond();
        if (second == 5) {
            spawnMobNearStreamer(EntityType.ZOMBIE, 1);
        }
        if (second > 0 && second % 16 == 0) {
            spawnMobNearStreamer(EntityType.ZOMBIE, 1);
        }
        // Multiples of 32 are also multiples of 16, so at second 32 two zombies spawn.
        if (second > 0 && second % 32 == 0) {
            spawnMobNearStreamer(EntityType.ZOMBIE, 1);
        }
    }

    private void tickForgeRace(Player streamer) {
        int completed = consumeCraftedForgeRecipes(streamer);
        updateForgeRaceSidebar(streamer);
        // The completion check runs only on ticks where something was crafted.
        if (completed > 0) {
            finishForgeRaceIfComplete();
        }
    }

    private void tickReactorRush(Player streamer) {
        if (reactorFreezeSeconds > 0) {
            reactorFreezeSeconds--;
            // Takes back one second of ticks (20), clamped at 0, so frozen seconds do not count
            // against elapsed time.
            elapsedTicks = Math.max(0L, elapsedTicks - 20L);
            if (isTimerlessRound()) {
                timerPausedTicks = Math.max(0L, timerPausedTicks - 20L);
            }
        }
        if (reactorDoorOpenSeconds > 0) {
            reactorDoorOpenSeconds--;
        }
        if (reactorJamSeconds > 0) {
            reactorJamSeconds--;
        }
        if (reactorRadiationSeconds > 0) {
            reactorRadiationSeconds--;
            // 20.25 is 4.5 squared, so Wither applies within 4.5 blocks of the point above the
            // centre. Its 40 ticks are renewed each second while in range.
            if (streamer.getLocation().distanceSquared(new Location(world, centerX + 0.5, floorY + 1, centerZ + 0.5)) <= 20.25) {
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 40, 0, false, true, true));
                world.spawnParticle(Particle.SMOKE, streamer.getLocation().add(0, 1, 0), 8, 0.5, 0.6, 0.5, 0.02);
            }
        }
        if (reactorCellSpawnCooldown > 0) {
            reactorCellSpawnCooldown--;
        }
        updateReactorDoors();
        ensureReactorEnergyCells();
        updateReactorSocketVisuals();
        modeProgress = reactorFilledSockets.size();
        modeTarget = reactorSockets.size();
        // Counts consecutive seconds with every socket filled and resets when any empties. The
        // modeTarget check stops an empty socket list from counting as complete.
        if (modeProgress >= modeTarget && modeTarget > 0) {
            reactorHoldSeconds++;
        } else {
            reactorHoldSeconds = 0;
        }
    }

    private void tickPortalShuffle(Player streamer) {
        int second = currentSecond();
        if (portalLockSeconds > 0) {
            portalLockSeconds--;
        }
        if (portalRevealSeconds > 0) {
            portalRevealSeconds--;
            if (portalRevealSeconds <= 0) {
                portalRevealAll = false;
            }
        }
        if (portalSectorHintSeconds > 0) {
            portalSectorHintSeconds--;
            if (portalSectorHintSeconds <= 0) {
                portalSectorHint = null;
                portalSectorHintFalse = false;
            }
        }
        if (portalHintSeconds > 0) {
            portalHintSeconds--;
            spawnPortalShuffleOracleTrail();
            if (portalHintSeconds <= 0) {
                portalHintSlot = null;
                portalHintFalse = false;
            }
        }
        // Corruption: +1 every 30s up to 10, otherwise -1 every 6s while below 10. Below 5 the oracle
        // may point at the real frame late in an ungifted round; at 8+ it points at a trap.
        if (second > 0 && second % PORTAL_SHUFFLE_CORRUPTION_TICK_INTERVAL == 0 && portalCorruption < 10) {
            // 30 is a multiple of 6, so a rise second never also decays. Example: 3 at second 30
            // becomes 4, then drops at 36, 42, 48 and 54 back to 0. Once at 10 it never decays.
            portalCorruption = Math.min(10, portalCorruption + 1);
            announcePortalShuffleBeat("Corruption intensifies: " + portalCorruption + "/10.");
        } else if (portalCorruption > 0 && portalCorruption < 10 && second > 0 && second % PORTAL_SHUFFLE_CORRUPTION_DECAY_INTERVAL == 0) {
            portalCorruption--;
        }
        if (portalCorruption < 5 && portalCommittedFrame == null && portalHintSeconds <= 0 && !portalGiftedThisRound && remainingSeconds <= PORTAL_SHUFFLE_PASSIVE_HINT_START_REMAINING && second > 0 && second % PORTAL_SHUFFLE_PASSIVE_HINT_INTERVAL == 0) {
            startPortalShuffleOraclePulse(portalRealFrame, PORTAL_SHUFFLE_PASSIVE_HINT_SECONDS, false);
        }
        // Cannot fire in the same round state as the truthful pulse, because corruption cannot be
        // both below 5 and 8 or more.
        if (portalCorruption >= 8 && portalCommittedFrame == null && portalHintSeconds <= 0 && second > 0 && second % PORTAL_SHUFFLE_GLITCH_FALSE_HINT_INTERVAL == 0) {
            startPortalShuffleOraclePulse(randomPortalShuffleAliveTrap(), 2, true);
        }
        if (portalCommittedFrame != null) {
            portalHoldSeconds++;
            if (portalCommitLockLocation != null) {
                // While a commit lock is set, the streamer is held in place and cannot take fall
                // damage from it.
                streamer.setVelocity(new Vector(0, 0, 0));
                streamer.setFallDistance(0f);
            }
            if (portalHoldSeconds >= PORTAL_SHUFFLE_COMMIT_SECONDS) {
                resolvePortalShuffleCommit(streamer);
                // Resolving a commit can end the round, so nothing else runs afterward.
                if (!running) {
                    return;
                }
            }
        }
        if (portalCorruption >= 8) {
            spawnPortalShuffleGlitchParticles();
        }
        spawnPortalShuffleOraclePedestalParticles();
        updatePortalShuffleVisuals();
        modeProgress = countAlivePortalShuffleFrames();
        // The target is at least 12 even with fewer frames.
        modeTarget = Math.max(PORTAL_SHUFFLE_TOTAL_PORTALS, portalFrames.size());
    }

    private void tickHotPotato(Player streamer) {
        ensureHotPotatoItem(streamer);
        // The fuse does not burn while frozen. There is no lower bound on it here.
        if (bombFreezeSeconds > 0) {
            bombFreezeSeconds--;
            world.spawnParticle(Particle.SNOWFLAKE, streamer.getLocation().add(0, 1, 0), 6, 0.3, 0.5, 0.3, 0.01);
        } else {
            bombFuse--;
        }
        if (hotPotatoRevealSeconds > 0) hotPotatoRevealSeconds--;
        if (hotPotatoHiddenSeconds > 0) hotPotatoHiddenSeconds--;
        if (hotPotatoStickyHandsSeconds > 0) hotPotatoStickyHandsSeconds--;
        if (hotPotatoOverloadSeconds > 0) {
            hotPotatoOverloadSeconds--;
            world.spawnParticle(Particle.ELECTRIC_SPARK, streamer.getLocation().add(0, 1, 0), 16, 0.45, 0.7, 0.45, 0.03);
            world.playSound(streamer.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.45f, 1.4f);
        }
        modeProgress = successfulCools;
        refreshHotPotatoSinks();
        highlightHotPotatoActiveSink(hotPotatoRevealSeconds > 0 || hotPotatoOverloadSeconds > 0);
    }

    private void tickTimeTwister(Player streamer) {
        currentSecond();
        if (timeTwisterNaturalHandCount != desiredTimeTwisterNaturalHands()) {
            configureTimeTwisterNaturalHands(desiredTimeTwisterNaturalHands());
        }
        // Captured before the countdown, so the last clockstop second still freezes the hands.
        boolean clockstopWasActive = timeTwisterClockstopSeconds > 0;
        if (timeTwisterClockstopSeconds > 0) {
            timeTwisterClockstopSeconds--;
            if (timeTwisterClockstopSeconds == 0) {
                world.playSound(new Location(world, centerX + 0.5, floorY + 1, centerZ + 0.5), Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 0.9f, 1.2f);
            }
        }
        if (timeTwisterSpeedUpSeconds > 0) {
            timeTwisterSpeedUpSeconds--;
        }
        if (timeTwisterReverseSeconds > 0) {
            timeTwisterReverseSeconds--;
        }
        if (timeTwisterWidenSeconds > 0) {
            timeTwisterWidenSeconds--;
        }
        if (timeTwisterShieldSeconds > 0) {
            timeTwisterShieldSeconds--;
            syncTimeTwisterShieldState(streamer);
            world.spawnParticle(Particle.END_ROD, streamer.getLocation().add(0, 1, 0), 16, 0.45, 0.7, 0.45, 0.02);
        } else {
            // Synced on both branches so the shield state drops on the same tick it expires.
            syncTimeTwisterShieldState(streamer);
        }
        if (timeTwisterOverdriveSeconds > 0) {
            timeTwisterOverdriveSeconds--;
            world.spawnParticle(Particle.FLAME, new Location(world, centerX + 0.5, floorY + 1, centerZ + 0.5), 24, playHalf() * 0.7, 0.3, playHalf() * 0.7, 0.02);
            if (timeTwisterOverdriveSeconds == 0) {
                clearTimeTwisterOverdriveHands();
            }
        }
        if (timeTwisterDamageCooldownSeconds > 0) {
            timeTwisterDamageCooldownSeconds--;
        }
        // Per-hand freezes do not count down during a clockstop.
        if (!clockstopWasActive) {
            for (ClockHand hand : timeTwisterHands) {
                if (hand.freezeSeconds > 0) {
                    hand.freezeSeconds--;
                }
            }
        }
        pruneTimeTwisterTemporaryHands();
        // Taken before advancing, so each hand's previousAngle keeps the angle from the last
        // second.
        snapshotTimeTwisterHandAngles();
        advanceTimeTwisterHands(clockstopWasActive);
        renderTimeTwisterHands();
        ClockHand hitHand = findTimeTwisterHitHand(streamer);
        if (hitHand != null) {
            hitByTimeTwisterHand(streamer, hitHand);
        }
        modeProgress = timeTwisterHealthPct(streamer);
        modeTarget = 100;
    }

    private void tickGravityFlip(Player streamer) {
        // A gravity lock pauses the surge cooldown; it does not reset it.
        if (gravityLockSeconds > 0) {
            gravityLockSeconds--;
        } else if (gravityAutoSurgeCooldown > 0) {
            gravityAutoSurgeCooldown--;
        }
        // Gravity counts as inverted exactly while the streamer has Levitation.
        gravityInverted = streamer.hasPotionEffect(PotionEffectType.LEVITATION);
        if (gravityLockSeconds <= 0 && gravityAutoSurgeCooldown <= 0) {
            triggerGravityAutoSurge(streamer);
            gravityAutoSurgeCooldown = gravityAutoSurgeIntervalSeconds();
        }
        // Height is measured above floorY + 1, never negative, and the peak only rises. Example: Y
        // at floorY + 7.8 gives a peak of 6.8 and progress of 6, capped at modeTarget.
        peakHeight = Math.max(peakHeight, Math.max(0, streamer.getLocation().getY() - (floorY + 1.0)));
        modeProgress = Math.min(modeTarget, Math.max(0, (int) Math.floor(peakHeight)));
        keepGravityFlipPhantomsInBounds(streamer);
        if (isTouchingGravityGoalWinZone(streamer)) {
            finishRound(true, "reached the floating island");
            return;
        }
    }

    private void tickBouncyArena(Player streamer) {
        refreshBouncyTimerlessJumpBoost(streamer);
        // Reads peakHeight without updating it here.
        modeProgress = Math.min(modeTarget, Math.max(0, (int) Math.floor(peakHeight)));
        if (isTouchingBouncyGoalBeacon(streamer)) {
            finishRound(true, "reached the top beacon");
        }
    }

    private void refreshBouncyTimerlessJumpBoost(Player streamer) {
        if (!isTimerlessRound() || streamer == null) return;
        // 80 ticks (4 s) at amplifier 1 (Jump Boost II), renewed every call so the effect never
        // lapses in timerless rounds.
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 4 * 20, 1, false, true, true), true);
    }

    private void tickTntSpleef(Player streamer) {
        Set<BlockKey> supportedTiles = tickTntSpleefSupport(streamer);
        if (tntSpleefObsidianSeconds > 0) {
            tntSpleefObsidianSeconds--;
            if (tntSpleefObsidianSeconds == 0) {
                endTntSpleefObsidianFortress();
            } else {
                world.spawnParticle(Particle.PORTAL, new Location(world, centerX + 0.5, floorY + 1, centerZ + 0.5), 24, playHalf() * 0.55, 0.1, playHalf() * 0.55, 0.02);
            }
        }

        int now = currentSecond();
        // The first decay comes at second 10, then every 10 s.
        if (tntSpleefNextDecaySecond <= 0) {
            tntSpleefNextDecaySecond = TNT_SPLEEF_AUTO_DECAY_INTERVAL_SECONDS;
        }
        // Decay waits while the fortress stands, but the due second does not move. The checks then
        // catch up one per tick. Example: due at 30, fortress ends at 45, so cracks fall at 45
        // (next due 40) and at 46 (next due 50).
        if (tntSpleefObsidianSeconds <= 0 && now >= tntSpleefNextDecaySecond) {
            // Integer half of the round. With 120 s, the heavier 4 to 6 cracks start once 60 s or
            // fewer remain.
            int cracks = remainingSeconds <= roundSeconds / 2 ? randomBetween(TNT_SPLEEF_AUTO_DECAY_LATE_MIN, TNT_SPLEEF_AUTO_DECAY_LATE_MAX) : randomBetween(TNT_SPLEEF_AUTO_DECAY_EARLY_MIN, TNT_SPLEEF_AUTO_DECAY_EARLY_MAX);
            autoCrackTntSpleefTiles(cracks, supportedTiles);
            tntSpleefNextDecaySecond += TNT_SPLEEF_AUTO_DECAY_INTERVAL_SECONDS;
        }
        spawnTntSpleefCrackedTileSmoke();
        // Progress is the count of tiles still tracked, out of the full floor.
        modeProgress = tntSpleefTiles.size();
        modeTarget = tntSpleefFloorKeys.size();
    }

    /**
     * Tiers are checked from the top, so each gift triggers only its highest tier. Zero or
     * negative coins do nothing.
     */
    private void giftTileChaos(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (coins >= 999) {
            resetTileChaosSpinState();
            repairTileChaosToFull(Material.WHITE_STAINED_GLASS);
            fortifyTileChaosFloor(Material.BEDROCK, TILE_CHAOS_TIER999_FORTIFY_SECONDS);
            syncTileChaosIntegrity();
            announceGift(username, "help: rebuilt the whole floor + bedrock for 20s");
            return;
        }
        if (coins >= 499) {
            int warned = queueTileChaosCollapsePatch(streamer, TILE_CHAOS_TIER499_RADIUS, TILE_CHAOS_TIER499_WARNING_SECONDS, TILE_CHAOS_TIER499_COLLAPSE_SECONDS);
            if (warned > 0 && streamer != null) {
                stackPotionEffect(streamer, PotionEffectType.LEVITATION, TILE_CHAOS_TIER499_LEVITATION_SECONDS, 0);
            }
            if (warned > 0) announceGift(username, "hinder: telegraphed " + warned + " collapse tiles + brief Levitation");
            else announceGift(username, "hinder: fortified floor blocked the collapse trap");
            return;
        }
        if (coins >= 99) {
            // Without a streamer this tier returns with no announcement.
            if (streamer == null) return;
            int shattered = shatterTileChaosRing(streamer);
            syncTileChaosIntegrity();
            if (shattered > 0) announceGift(username, "hinder: shattered ring around player");
            else announceGift(username, "hinder: fortified floor blocked the ring shatter");
            return;
        }
        if (coins >= 5) {
            int repaired = repairTileChaosTilesNearPlayer(streamer, TILE_CHAOS_TIER5_REPAIR_COUNT, Material.WHITE_STAINED_GLASS);
            if (streamer != null) stackPotionEffect(streamer, org.bukkit.potion.PotionEffectType.SLOW_FALLING, TILE_CHAOS_TIER5_SLOW_FALL_SECONDS, 0);
            syncTileChaosIntegrity();
            if (repaired > 0) announceGift(username, "help: repaired " + repaired + " nearby danger tiles + Slow Falling");
            else {
                // If nothing nearby needed repair, two auto-repairs are banked for later crack
                // tiles.
                tileChaosPendingAutoRepairs += TILE_CHAOS_TIER5_REPAIR_COUNT;
                announceGift(username, "help: next 2 crack tiles will auto-repair + Slow Falling");
            }
            return;
        }
        if (coins >= 1) {
            // 1 to 4 coins add that many extra crack tiles to the next spin.
            int extraHazards = Math.max(1, coins * TILE_CHAOS_TIER1_EXTRA_HAZARDS_PER_COIN);
            tileChaosPendingExtraHazards += extraHazards;
            announceGift(username, "hinder: next spin rigged with +" + extraHazards + " crack tiles");
        }
    }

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
                int placed = placeTemporaryLavaWallSourcesAtPlayerHeight(streamer, LAVA_RISE_WALL_SECONDS);
                raiseLava(LAVA_RISE_499_HINDER_SURGE);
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
                triggerPlatformLavaSurge(PLATFORM_PARADOX_LAVA_SURGE_SECONDS);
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
                platformFreezeSeconds = stackSeconds(platformFreezeSeconds, PLATFORM_PARADOX_TIER99_EFFECT_SECONDS);
                announceGift(username, "help: platform flicker frozen for 8s");
            } else {
                platformFastSeconds = stackSeconds(platformFastSeconds, PLATFORM_PARADOX_TIER99_EFFECT_SECONDS);
                announceGift(username, "hinder: flicker accelerated for 8s");
            }
            return;
        }

        if (coins >= 5) {
            if (rollHelp(0.55) && streamer != null) {
                buildTemporaryPlatformTrail(streamer, 4, Material.WHITE_CONCRETE, PLATFORM_PARADOX_TIER5_EFFECT_SECONDS);
                announceGift(username, "help: stable platform chain extended for 6s");
            } else if (streamer != null) {
                makeCurrentPlatformSlippery(streamer, PLATFORM_PARADOX_TIER5_EFFECT_SECONDS);
                announceGift(username, "hinder: current platform turned to ice for 6s");
            }
            return;
        }

        if (coins >= 1) {
            if (rollHelp(0.60) && streamer != null) {
                placeTemporarySafetyPlatform(streamer, PLATFORM_PARADOX_TIER1_SAFETY_SECONDS);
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
    private void giftMinefieldMercy(int coins, String username) {
        Player streamer = getStreamerPlayer();

        if (coins >= 999) {
            if (random.nextBoolean() && streamer != null) {
                int revealed = reinforceMinefieldRemainingPath(streamer.getLocation(), MINEFIELD_999_MARKER_SECONDS);
                int cleared = clearMinePercentage(0.35D);
                // The route's full length is used as the range, so this step covers every
                // remaining route tile.
                int routeCleared = clearMinesAlongPathAhead(streamer.getLocation(), minePathTiles.size());
                int laneCleared = clearMinesNearPathAhead(streamer.getLocation(), MINEFIELD_999_HELP_LANE_CLEAR_COUNT, MINEFIELD_999_HELP_LANE_RADIUS);
                int shieldSeconds = grantMinefieldImmunity(MINEFIELD_999_HELP_IMMUNITY_SECONDS);
                streamer.playSound(streamer.getLocation(), Sound.ITEM_TOTEM_USE, 0.6F, 1.4F);
                // The disarmed count is the sum of the three separate clearing passes.
                announceGift(username, "help: full route shielded across " + revealed + " tiles for 20s + disarmed " + (cleared + routeCleared + laneCleared) + " mines + immunity stacked to " + shieldSeconds + "s");
            } else if (streamer != null) {
                // The player is moved to the start before the field is reshuffled. Fake markers
                // are then placed ahead of spawnLocation, which is where the player now stands.
                teleportToMinefieldStart(streamer);
                reshuffleMinefield();
                int fakes = placeFakeSafeTilesAhead(spawnLocation, 6, MINEFIELD_999_MARKER_SECONDS);
                stackPotionEffect(streamer, PotionEffectType.BLINDNESS, MINEFIELD_999_HINDER_BLINDNESS_SECONDS, 0);
                announceGift(username, "hinder: sent back to the start + reshuffled the minefield + planted " + fakes + " fake markers");
            }
            return;
        }

        if (coins >= 499) {
            if (random.nextBoolean() && streamer != null) {
                int revealed = activateMinefieldShieldLane(streamer, 8, MINEFIELD_499_MARKER_SECONDS);
                int cleared = clearMinesAlongPathAhead(streamer.getLocation(), 8);
                announceGift(username, "help: shield route revealed across " + revealed + " tiles + cleared " + cleared + " trapped route tiles");
            } else if (streamer != null) {
                reshuffleMinefield();
                // This runs after the reshuffle, so the new layout cannot leave a mine on the tile
                // the streamer is standing on.
                clearMineAt(streamer.getLocation());
                int fakes = placeFakeSafeTilesAhead(streamer.getLocation(), 4, MINEFIELD_499_MARKER_SECONDS);
                stackPotionEffect(streamer, PotionEffectType.BLINDNESS, MINEFIELD_499_HINDER_BLINDNESS_SECONDS, 0);
                announceGift(username, "hinder: minefield reshuffled + " + fakes + " fake markers planted");
            }
            return;
        }

        if (coins >= 99) {
            if (random.nextBoolean() && streamer != null) {
                int shown = revealMinefieldPathAhead(streamer.getLocation(), 5, MINEFIELD_99_MARKER_SECONDS);
                announceGift(username, "help: path drone revealed " + shown + " safe tiles ahead");
            } else if (streamer != null) {
                int pushed = pushMinefieldPlayerBack(streamer, MINEFIELD_99_HINDER_PUSH_STEPS);
                streamer.damage(3.0D);
                stackPotionEffect(streamer, PotionEffectType.BLINDNESS, MINEFIELD_99_HINDER_BLINDNESS_SECONDS, 0);
                world.spawnParticle(Particle.EXPLOSION, streamer.getLocation().add(0, 0.5D, 0), 4, 0.15D, 0.1D, 0.15D, 0.0D);
                announceGift(username, "hinder: blast wave pushed the route back " + pushed + " steps");
            }
            return;
        }

        if (coins >= 5) {
            if (random.nextBoolean() && streamer != null) {
                boolean disarmed = disarmNearestMine(streamer.getLocation());
                int shown = revealMinefieldPathAhead(streamer.getLocation(), 2, MINEFIELD_5_MARKER_SECONDS);
                announceGift(username, (disarmed ? "help: nearest mine disarmed" : "help: no mine nearby to disarm") + " + revealed " + shown + " safe tiles");
            } else if (streamer != null) {
                boolean armed = armMineNear(streamer.getLocation());
                int fakes = placeFakeSafeTilesAhead(streamer.getLocation(), 1, MINEFIELD_5_MARKER_SECONDS);
                announceGift(username, armed
                        ? "hinder: armed hidden mine nearby" + (fakes > 0 ? " + fake marker placed" : "")
                        : "hinder: no nearby tile available to arm");
            }
            return;
        }

        if (coins >= 1) {
            if (random.nextBoolean() && streamer != null) {
                int shown = revealMinefieldPathAhead(streamer.getLocation(), 1, MINEFIELD_1_MARKER_SECONDS);
                announceGift(username, shown > 0 ? "help: marked one safe tile ahead" : "help: no route tile to reveal");
            } else {
                // Without a streamer this falls back to spawnLocation, so the smallest hinder
                // still works with nobody online.
                int fakes = placeFakeSafeTilesAhead(streamer == null ? spawnLocation : streamer.getLocation(), 1, MINEFIELD_1_MARKER_SECONDS);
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
                breakForgeStations(FORGE_STATION_BREAK_SECONDS);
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

    private void giftReactorRush(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }

        if (coins >= 999) {
            boolean help = rollHelp(0.50D);
            if (help) {
                reactorFreezeSeconds = stackSeconds(reactorFreezeSeconds, REACTOR_RUSH_TIER999_HELP_FREEZE_SECONDS);
                stackPotionEffect(streamer, PotionEffectType.REGENERATION, REACTOR_RUSH_TIER999_HELP_REGEN_SECONDS, 0);
                int filled = fillNextReactorSockets(3, true);
                world.spawnParticle(Particle.ELECTRIC_SPARK, centerX + 0.5, floorY + 2.0, centerZ + 0.5, 20, 0.8, 0.6, 0.8, 0.02);
                announceGift(username, "help: meltdown frozen for 12s + Regen 12s"
                        + (filled > 0 ? " + filled " + filled + " sockets" : " + all sockets already charged"));
            } else {
                // Passing the full socket count makes every filled socket eligible for ejection.
                // Hold progress is wiped along with them.
                int scrambled = ejectFilledReactorSockets(reactorSockets.size(), false);
                reactorHoldSeconds = 0;
                reactorJamSeconds = stackSeconds(reactorJamSeconds, REACTOR_RUSH_TIER999_HINDER_JAM_SECONDS);
                reactorDoorOpenSeconds = 0;
                reactorRadiationSeconds = stackSeconds(reactorRadiationSeconds, REACTOR_RUSH_TIER999_HINDER_RADIATION_SECONDS);
                // The door refresh runs only after the jam and open timers are set, so it sees the
                // sealed state. Zeroing the open timer first keeps a running shortcut from leaving
                // the doors open.
                updateReactorDoors();
                announceGift(username, "hinder: overload scrambled " + scrambled + " sockets + sealed doors for 12s + radiation for 12s");
                // The lift is added to the current velocity rather than replacing it, so existing
                // motion is kept.
                streamer.setVelocity(streamer.getVelocity().add(new Vector(0.0D, 0.55D, 0.0D)));
                world.strikeLightningEffect(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5));
                world.spawnParticle(Particle.EXPLOSION, centerX + 0.5, floorY + 2.0, centerZ + 0.5, 4, 0.18, 0.18, 0.18, 0.0);
                world.spawnParticle(Particle.ELECTRIC_SPARK, centerX + 0.5, floorY + 2.0, centerZ + 0.5, 16, 0.8, 0.8, 0.8, 0.02);
            }
            return;
        }

        if (coins >= 499) {
            boolean help = rollHelp(0.45D);
            if (help) {
                boolean filled = fillNextReactorSocket(true);
                announceGift(username, filled ? "help: instantly filled one socket" : "help: all sockets already charged");
            } else {
                int ejected = ejectFilledReactorSockets(1, true);
                announceGift(username, ejected > 0 ? "hinder: ejected one filled socket" : "hinder: no charged socket to eject");
            }
            return;
        }

        if (coins >= 99) {
            boolean help = rollHelp(0.50D);
            if (help) {
                reactorDoorOpenSeconds = stackSeconds(reactorDoorOpenSeconds, REACTOR_RUSH_TIER99_HELP_DOOR_SECONDS);
                // Opening and jamming are exclusive. Each side clears the other's timer before the
                // doors are refreshed.
                reactorJamSeconds = 0;
                updateReactorDoors();
                announceGift(username, "help: shortcut doors opened for 15s");
            } else {
                reactorJamSeconds = stackSeconds(reactorJamSeconds, REACTOR_RUSH_TIER99_HINDER_JAM_SECONDS);
                reactorDoorOpenSeconds = 0;
                reactorRadiationSeconds = stackSeconds(reactorRadiationSeconds, REACTOR_RUSH_TIER99_HINDER_RADIATION_SECONDS);
                updateReactorDoors();
                announceGift(username, "hinder: doors sealed for 10s + radiation zone");
            }
            return;
        }

        if (coins >= 5) {
            boolean help = rollHelp(0.55D);
            if (help) {
                spawnReactorEnergyCellNear(streamer.getLocation());
                announceGift(username, "help: spawned an energy cell nearby");
            } else {
                streamer.getInventory().addItem(createReactorWasteItem());
                announceGift(username, "hinder: radioactive waste blocks socket charging");
            }
            return;
        }

        if (coins >= 1) {
            boolean help = rollHelp(0.60D);
            if (help) {
                stackPotionEffect(streamer, PotionEffectType.SPEED, REACTOR_RUSH_TIER1_SPEED_SECONDS, 0);
                world.spawnParticle(Particle.ELECTRIC_SPARK, streamer.getLocation().add(0.0, 1.0, 0.0), 12, 0.35, 0.5, 0.35, 0.02);
                announceGift(username, "help: Speed + safe sparks");
            } else {
                stackPotionEffect(streamer, PotionEffectType.SLOWNESS, REACTOR_RUSH_TIER1_HINDER_SLOW_SECONDS, 0);
                stackPotionEffect(streamer, PotionEffectType.NAUSEA, REACTOR_RUSH_TIER1_HINDER_NAUSEA_SECONDS, 0);
                announceGift(username, "hinder: slowness + screen shake");
            }
        }
    }

    private void giftPortalShuffle(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }
        // This flag is set once a streamer is present, whatever the tier or roll. It is set even
        // when coins are below 1 and nothing else happens.
        portalGiftedThisRound = true;

        if (coins >= 999) {
            boolean help = rollHelp(0.50D);
            if (help) {
                portalLockSeconds = stackSeconds(portalLockSeconds, PORTAL_SHUFFLE_TIER999_LOCK_SECONDS);
                stackPortalShuffleReveal(PORTAL_SHUFFLE_TIER999_REVEAL_SECONDS, false);
                announceGift(username, "help: truth surge revealed the real portal for 10s + anchored reality for 12s");
            } else {
                // Corruption is capped at 10. For example, 8 + 4 gives 10.
                portalCorruption = Math.min(10, portalCorruption + PORTAL_SHUFFLE_VOID_STORM_CORRUPTION);
                int resurrected = resurrectAllPortalShuffleTraps();
                // Any running lock is dropped before the forced shuffle, so an earlier help lock
                // does not outlast this hinder.
                portalLockSeconds = 0;
                shufflePortalShuffleReal(true);
                jitterTeleport(streamer, 3);
                // 60 ticks is 3s of blindness.
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0, false, true, true));
                announceGift(username, "hinder: void storm resurrected " + resurrected + " dead portals + shuffled reality + corruption +4");
            }
            return;
        }

        if (coins >= 499) {
            boolean help = rollHelp(0.40D);
            if (help) {
                portalLockSeconds = stackSeconds(portalLockSeconds, PORTAL_SHUFFLE_TIER499_LOCK_SECONDS);
                stackPortalShuffleSectorHint(portalShuffleRealSector(), PORTAL_SHUFFLE_TIER499_SECTOR_SECONDS, false);
                announceGift(username, "help: real portal locked for 30s + sector hint");
            } else {
                portalLockSeconds = 0;
                portalCorruption = Math.min(10, portalCorruption + PORTAL_SHUFFLE_FORCE_SHUFFLE_CORRUPTION);
                boolean shifted = shufflePortalShuffleReal(true);
                spawnMobNearStreamer(EntityType.ENDERMAN, 2);
                announceGift(username, shifted
                        ? "hinder: force-shuffled the real portal + 2 endermen + corruption +1"
                        : "hinder: no alternate portal to shuffle to + 2 endermen + corruption +1");
            }
            return;
        }

        if (coins >= 99) {
            boolean help = rollHelp(0.50D);
            if (help) {
                int collapsed = collapsePortalShuffleTraps(PORTAL_SHUFFLE_TIER99_HELP_ELIMINATIONS);
                announceGift(username, "help: dimensional narrowing collapsed " + collapsed + " trap portals");
            } else {
                stackPortalShuffleReveal(PORTAL_SHUFFLE_TIER99_HINDER_REVEAL_SECONDS, true);
                announceGift(username, "hinder: illusion made every portal glow gold for 10s");
            }
            return;
        }

        if (coins >= 5) {
            boolean help = rollHelp(0.55D);
            if (help) {
                stackPortalShuffleSectorHint(portalShuffleRealSector(), PORTAL_SHUFFLE_TIER5_SECTOR_SECONDS, false);
                announceGift(username, "help: oracle marked the correct sector");
            } else {
                // The false sector is drawn separately from the real one used by the help branch.
                PortalShuffleSector falseSector = randomPortalShuffleHintSector(true);
                // The false sector may be null. It is still handed to the hint, and the
                // announcement reports a fizzle in that case.
                stackPortalShuffleSectorHint(falseSector, PORTAL_SHUFFLE_TIER5_SECTOR_SECONDS, true);
                announceGift(username, falseSector == null
                        ? "hinder: false oracle fizzled"
                        : "hinder: false oracle marked the wrong sector");
            }
            return;
        }

        if (coins >= 1) {
            boolean help = rollHelp(0.60D);
            if (help) {
                BlockKey removed = eliminateRandomPortalShuffleTrap();
                announceGift(username, removed == null
                        ? "help: no trap portal left to eliminate"
                        : "help: eliminated one trap portal");
            } else {
                BlockKey resurrected = resurrectRandomPortalShuffleTrap();
                if (resurrected != null) {
                    // Corruption rises only when a dead trap actually came back.
                    portalCorruption = Math.min(10, portalCorruption + PORTAL_SHUFFLE_RESURRECT_CORRUPTION);
                }
                announceGift(username, resurrected == null
                        ? "hinder: no dead trap portal available to resurrect"
                        : "hinder: resurrected a dead trap portal + corruption +1");
            }
        }
    }

    private void giftHotPotato(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }

        if (coins >= 999) {
            // Unlike the other tiers, this top tier and the 99-coin tier use a plain coin flip, so
            // help and hinder are always 50/50 here and cannot be tuned through rollHelp.
            boolean help = random.nextBoolean();
            if (help) {
                // The hot potato timers use Math.max rather than stackSeconds. A repeat gift
                // raises a timer to at least its value but never adds to what is already running,
                // so 4s left plus this gift gives 6s, not 10s.
                bombFreezeSeconds = Math.max(bombFreezeSeconds, 6);
                createHotPotatoCheckpointSink(streamer, 6);
                // 120 ticks is 6s at amplifier 1 (Resistance II), matching the 6s freeze.
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 120, 1, false, true, true));
                hotPotatoRevealSeconds = Math.max(hotPotatoRevealSeconds, HOT_POTATO_REVEAL_SECONDS);
                refreshHotPotatoSinks();
                announceGift(username, "help: fuse frozen for 6s + emergency sink");
            } else {
                hotPotatoOverloadSeconds = Math.max(hotPotatoOverloadSeconds, HOT_POTATO_OVERLOAD_SECONDS);
                // This only ever shortens the fuse. A fuse of 10 drops to 3, while a fuse already
                // at 2 stays at 2.
                bombFuse = Math.min(bombFuse, 3);
                retargetHotPotatoSink(true);
                hotPotatoRevealSeconds = Math.max(hotPotatoRevealSeconds, HOT_POTATO_REVEAL_SECONDS);
                refreshHotPotatoSinks();
                world.strikeLightningEffect(streamer.getLocation());
                world.spawnParticle(Particle.EXPLOSION, streamer.getLocation().add(0.0, 1.0, 0.0), 4, 0.18, 0.18, 0.18, 0.0);
                world.spawnParticle(Particle.ELECTRIC_SPARK, streamer.getLocation().add(0.0, 1.0, 0.0), 16, 0.45, 0.7, 0.45, 0.02);
                announceGift(username, "hinder: overload countdown engaged");
            }
            return;
        }
        if (coins >= 499) {
            boolean help = rollHelp(0.45D);
            if (help) {
                // The fuse is recomputed from the current charge origin and active sink instead of
                // receiving a fixed bonus.
                bombFuse = hotPotatoFuseSeconds(hotPotatoChargeOrigin, hotPotatoActiveSink);
                hotPotatoRevealSeconds = Math.max(hotPotatoRevealSeconds, HOT_POTATO_REVEAL_SECONDS);
                refreshHotPotatoSinks();
                announceGift(username, "help: coolant burst reset fuse");
            } else {
                // The halved fuse is floored at 1, so this hinder can never set the fuse to zero.
                // For example, 5 becomes 2, and 1 becomes max(1, 0) = 1.
                bombFuse = Math.max(1, bombFuse / 2);
                hotPotatoHiddenSeconds = Math.max(hotPotatoHiddenSeconds, 2);
                retargetHotPotatoSink(true);
                refreshHotPotatoSinks();
                announceGift(username, "hinder: overheat halved fuse");
            }
            return;
        }
        if (coins >= 99) {
            boolean help = random.nextBoolean();
            if (help) {
                createHotPotatoCheckpointSink(streamer, 6);
                hotPotatoRevealSeconds = Math.max(hotPotatoRevealSeconds, HOT_POTATO_REVEAL_SECONDS);
                refreshHotPotatoSinks();
                announceGift(username, "help: checkpoint sink deployed");
            } else {
                hotPotatoStickyHandsSeconds = Math.max(hotPotatoStickyHandsSeconds, HOT_POTATO_STICKY_SECONDS);
                // 100 ticks is 5s, matching the 5s sticky hands timer.
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 1, false, true, true));
                announceGift(username, "hinder: sticky hands jammed the charge");
            }
            return;
        }
        if (coins >= 5) {
            boolean help = rollHelp(0.55D);
            if (help) {
                hotPotatoRevealSeconds = Math.max(hotPotatoRevealSeconds, HOT_POTATO_REVEAL_SECONDS);
                refreshHotPotatoSinks();
                showHotPotatoTargetTitle(streamer, ChatColor.AQUA + "Cooler Marked");
                announceGift(username, "help: cooler beacon revealed");
            } else {
                hotPotatoHiddenSeconds = Math.max(hotPotatoHiddenSeconds, 3);
                retargetHotPotatoSink(true);
                refreshHotPotatoSinks();
                announceGift(username, "hinder: active cooler rerolled");
            }
            return;
        }
        if (coins >= 1) {
            boolean help = rollHelp(0.60D);
            if (help) {
                // The fuse bonus is capped at 16. For example, 15 + 2 gives 16.
                bombFuse = Math.min(16, bombFuse + 2);
                announceGift(username, "help: +2s fuse");
            } else {
                // The fuse is floored at 1 here as well. For example, 2 - 2 gives 1, not 0.
                bombFuse = Math.max(1, bombFuse - 2);
                announceGift(username, "hinder: -2s fuse");
            }
        }
    }

    private void giftTimeTwister(int coins, String username) {
        // Unlike the other gift handlers, this one continues when no streamer is online. The timer
        // effects still apply, and only the streamer-specific parts are guarded.
        Player streamer = getStreamerPlayer();
        if (coins >= 999) {
            boolean help = rollHelp(0.50D);
            if (help) {
                timeTwisterClockstopSeconds = stackSeconds(timeTwisterClockstopSeconds, TIME_TWISTER_TIER999_CLOCKSTOP_SECONDS);
                if (streamer != null) {
                    AttributeInstance maxHealth = streamer.getAttribute(Attribute.MAX_HEALTH);
                    // A missing max-health attribute falls back to 20. The cap is floored at 1 so
                    // setHealth always receives a positive value.
                    double cap = maxHealth == null ? 20.0D : Math.max(1.0D, maxHealth.getValue());
                    streamer.setHealth(cap);
                    world.spawnParticle(Particle.END_ROD, streamer.getLocation().add(0.0, 1.0, 0.0), 36, 0.9, 0.9, 0.9, 0.04);
                    world.playSound(streamer.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0F, 0.8F);
                }
                refreshTimeTwisterHandMarkers();
                announceGift(username, streamer == null
                        ? "help: CLOCKSTOP all hands frozen (20s)"
                        : "help: CLOCKSTOP all hands frozen + full heal (20s)");
            } else {
                timeTwisterOverdriveSeconds = stackSeconds(timeTwisterOverdriveSeconds, TIME_TWISTER_TIER999_OVERDRIVE_SECONDS);
                // The hands are sized to the overdrive timer after stacking, so they last as long
                // as the overdrive does.
                ensureTimeTwisterFiveHands(streamer, timeTwisterOverdriveSeconds);
                if (streamer != null) {
                    world.spawnParticle(Particle.FLAME, streamer.getLocation().add(0.0, 1.0, 0.0), 30, 0.9, 0.8, 0.9, 0.05);
                    world.playSound(streamer.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.7F, 1.4F);
                }
                refreshTimeTwisterHandMarkers();
                announceGift(username, "hinder: OVERDRIVE 5 hands at double speed (15s)");
            }
            return;
        }
        if (coins >= 499) {
            boolean help = rollHelp(0.45D);
            if (help) {
                timeTwisterShieldSeconds = stackSeconds(timeTwisterShieldSeconds, TIME_TWISTER_TIER499_SHIELD_SECONDS);
                if (streamer != null) {
                    syncTimeTwisterShieldState(streamer);
                    world.spawnParticle(Particle.END_ROD, streamer.getLocation().add(0.0, 1.0, 0.0), 18, 0.6, 0.8, 0.6, 0.02);
                }
                announceGift(username, "help: shield bubble (15s)");
            } else {
                timeTwisterWidenSeconds = stackSeconds(timeTwisterWidenSeconds, TIME_TWISTER_TIER499_WIDEN_SECONDS);
                refreshTimeTwisterHandMarkers();
                announceGift(username, "hinder: hands widened (12s)");
            }
            return;
        }
        if (coins >= 99) {
            boolean help = rollHelp(0.50D);
            if (help) {
                timeTwisterReverseSeconds = stackSeconds(timeTwisterReverseSeconds, TIME_TWISTER_TIER99_REVERSE_SECONDS);
                if (streamer != null) {
                    AttributeInstance maxHealth = streamer.getAttribute(Attribute.MAX_HEALTH);
                    double cap = maxHealth == null ? 20.0D : Math.max(1.0D, maxHealth.getValue());
                    // The heal is capped at max health. For example, 18 + 3 on a cap of 20 gives
                    // 20.
                    streamer.setHealth(Math.min(cap, streamer.getHealth() + TIME_TWISTER_TIER99_HEAL_HP));
                }
                refreshTimeTwisterHandMarkers();
                announceGift(username, streamer == null ? "help: time reversed (8s)" : "help: time reversed + 3 HP (8s)");
            } else {
                spawnOrRefreshTimeTwisterExtraHand(streamer, TIME_TWISTER_TIER99_EXTRA_HAND_SECONDS);
                refreshTimeTwisterHandMarkers();
                announceGift(username, "hinder: extra hand spawned (20s)");
            }
            return;
        }
        if (coins >= 5) {
            boolean help = rollHelp(0.55D);
            if (help) {
                freezeNearestTimeTwisterHand(streamer, TIME_TWISTER_TIER5_FREEZE_SECONDS);
                refreshTimeTwisterHandMarkers();
                announceGift(username, "help: nearest hand frozen (5s)");
            } else {
                timeTwisterSpeedUpSeconds = stackSeconds(timeTwisterSpeedUpSeconds, TIME_TWISTER_TIER5_SPEED_SECONDS);
                refreshTimeTwisterHandMarkers();
                announceGift(username, "hinder: hands sped up (5s)");
            }
            return;
        }
        if (coins >= 1) {
            // Only this tier needs the streamer before rolling. A missing streamer means no roll
            // and no announcement.
            if (streamer == null) {
                return;
            }
            boolean help = rollHelp(0.60D);
            if (help) {
                stackPotionEffect(streamer, PotionEffectType.SPEED, TIME_TWISTER_TIER1_EFFECT_SECONDS, 0);
                announceGift(username, "help: speed boost (3s)");
            } else {
                stackPotionEffect(streamer, PotionEffectType.SLOWNESS, TIME_TWISTER_TIER1_EFFECT_SECONDS, 0);
                announceGift(username, "hinder: slowed (3s)");
            }
        }
    }

    private void giftGravityFlip(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }

        if (coins >= 999) {
            boolean help = rollHelp(0.50D);
            if (help) {
                int placed = createGravityWaterElevator(GRAVITY_FLIP_WATER_ELEVATOR_SECONDS);
                announceGift(username, "help: water elevator to the top for 30s (" + placed + " blocks)");
            } else {
                streamer.removePotionEffect(PotionEffectType.LEVITATION);
                streamer.removePotionEffect(PotionEffectType.SLOW_FALLING);
                gravityLockSeconds = Math.max(gravityLockSeconds, 3);
                gravityAutoSurgeCooldown = Math.max(gravityAutoSurgeCooldown, gravityAutoSurgeIntervalSeconds() + 1);
                int removed = clearGravityTowerPlatforms(true);
                announceGift(username, "hinder: cleared " + removed + " tower platforms");
            }
            return;
        }
        if (coins >= 499) {
            boolean help = rollHelp(0.50D);
            if (help) {
                // The amplifier is 9, which is Jump Boost X, and 100 ticks is 5s. Slow Falling for
                // the same span stops the leap's landing from causing fall damage.
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 100, 9, false, true, true));
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 100, 0, false, true, true));
                announceGift(username, "help: massive leap jump boost");
            } else {
                Location current = streamer.getLocation();
                // The drop never goes below one block above the floor. For example, with blockY 15
                // and floorY 10, max(11, 5) gives 11.
                int targetY = Math.max(floorY + 1, current.getBlockY() - 10);
                streamer.teleport(new Location(world, current.getX(), targetY, current.getZ(), current.getYaw(), current.getPitch()));
                // Clearing fall distance stops height built up before the teleport from counting
                // toward fall damage.
                streamer.setFallDistance(0.0f);
                // Levitation and Slow Falling are removed so they cannot cancel the forced
                // descent.
                streamer.removePotionEffect(PotionEffectType.LEVITATION);
                streamer.removePotionEffect(PotionEffectType.SLOW_FALLING);
                gravityLockSeconds = Math.max(gravityLockSeconds, 3);
                // This pushes the automatic surge back by at least one full interval plus one
                // second, so it cannot undo the hinder right away.
                gravityAutoSurgeCooldown = Math.max(gravityAutoSurgeCooldown, gravityAutoSurgeIntervalSeconds() + 1);
                announceGift(username, "hinder: teleported 10 blocks downward");
            }
            return;
        }
        if (coins >= 99) {
            boolean help = rollHelp(0.40D);
            if (help) {
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 100, 0, false, true, true));
                announceGift(username, "help: Slow Falling for 5s");
            } else {
                int spawned = spawnGravityFlipPhantom(streamer);
                announceGift(username, "hinder: spawned " + spawned + " phantom");
            }
            return;
        }
        if (coins >= 5) {
            boolean help = rollHelp(0.60D);
            if (help) {
                int placed = createTemporaryGravityPlatform(streamer, Material.SLIME_BLOCK, 6);
                announceGift(username, "help: spawned temporary slime platform (" + placed + " blocks)");
            } else {
                int placed = createGravityWebTrap(streamer, 6);
                announceGift(username, "hinder: spawned mid-air web (" + placed + " blocks)");
            }
            return;
        }
        if (coins >= 1) {
            boolean help = rollHelp(0.50D);
            if (help) {
                // 40 ticks is 2s, which matches the announced duration.
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 40, 0, false, true, true));
                announceGift(username, "help: Levitation I for 2s");
            } else {
                streamer.removePotionEffect(PotionEffectType.LEVITATION);
                streamer.removePotionEffect(PotionEffectType.SLOW_FALLING);
                // 2s forced fall lock
                gravityLockSeconds = Math.max(gravityLockSeconds, 2);
                // The 1-coin pull postpones the surge by exactly one interval, one second less
                // than the larger hinders.
                gravityAutoSurgeCooldown = Math.max(gravityAutoSurgeCooldown, gravityAutoSurgeIntervalSeconds());
                Vector v = streamer.getVelocity();
                // Horizontal speed is kept at 35% while vertical speed is replaced outright. For
                // example, an x speed of 0.4 becomes 0.14.
                streamer.setVelocity(new Vector(v.getX() * 0.35D, -1.25D, v.getZ() * 0.35D));
                announceGift(username, "hinder: heavy downward pull");
            }
        }
    }

    // ── BOUNCY ───────────────────────────────────────────────────────────────

    private void giftBouncyArena(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }

        // Tiers are checked from the highest down, so each gift takes exactly one branch. Coin
        // values below 1, including zero and negatives, do nothing.
        if (coins >= 999) {
            if (random.nextBoolean()) {
                int blocks = buildBouncyRescueStaircase(streamer);
                announceGift(username, "help: built honey rescue staircase (" + blocks + " blocks)");
            } else {
                // Height and progress are cleared, so the reset does not keep credit for the lost
                // climb.
                peakHeight = 0;
                modeProgress = 0;
                streamer.teleport(bouncySpawnLocation(streamer.getLocation().getYaw(), streamer.getLocation().getPitch()));
                // Zeroing velocity and fall distance stops momentum or a stored fall from carrying
                // over the teleport.
                streamer.setVelocity(new Vector(0.0, 0.0, 0.0));
                streamer.setFallDistance(0f);
                // 20 * 10 ticks is 10 s. Amplifier 2 is the third effect level, since amplifiers
                // count from zero.
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20 * BOUNCY_RESET_SLOW_SECONDS, 2, false, true, true));
                announceGift(username, "hinder: reset to bottom + Slowness for 10s");
            }
            return;
        }

        if (coins >= 499) {
            if (random.nextBoolean()) {
                launchBouncyStreamerSlowMotion(streamer, 30);
                streamer.playSound(streamer.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 1.2f);
                announceGift(username, "help: slow-motion lift ~30 blocks upward");
            } else {
                int dropped = applyBouncySetback(streamer, BOUNCY_499_SETBACK_BLOCKS);
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20 * BOUNCY_499_SETBACK_SLOW_SECONDS, 2, false, true, true));
                announceGift(username, "hinder: setback drop " + dropped + " blocks + Slowness for 7s");
            }
            return;
        }

        if (coins >= 99) {
            // This tier leans towards hindering: 30% help, 70% arrow barrage.
            if (random.nextDouble() < 0.30) {
                int netBlocks = placeBouncySafetyNet(streamer, 3);
                announceGift(username, "help: deployed slime safety net (" + netBlocks + " blocks)");
            } else {
                int arrows = spawnBouncyArrowBarrage(streamer, 8);
                announceGift(username, "hinder: arrow barrage (" + arrows + ")");
            }
            return;
        }

        if (coins >= 5) {
            // This tier leans towards helping: 60% Slow Falling, and amplifier 1 is level II.
            if (random.nextDouble() < 0.60) {
                streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 20 * 5, 1, false, true, true));
                announceGift(username, "help: Slow Falling II for 5s");
            } else {
                boolean stoned = turnNearestBouncySlimeToStone(streamer, 3);
                announceGift(username, stoned ? "hinder: nearest slime turned to stone for 3s" : "hinder: no nearby slime found");
            }
            return;
        }

        if (coins >= 1) {
            if (random.nextBoolean()) {
                int added = expandNearestSlimePlatform(streamer);
                announceGift(username, "help: expanded nearest slime platform (" + added + " blocks)");
            } else {
                int removed = shrinkNearestSlimePlatform(streamer);
                announceGift(username, "hinder: removed slime from nearest platform (" + removed + " block)");
            }
        }
    }

    // ── TNT SPLEEF ───────────────────────────────────────────────────────────

    private void giftTntSpleef(int coins, String username) {
        Player streamer = getStreamerPlayer();
        if (streamer == null) {
            return;
        }

        if (coins >= 999) {
            if (rollHelp(0.50)) {
                activateTntSpleefObsidianFortress(TNT_SPLEEF_FORTRESS_SECONDS);
                announceGift(username, "help: OBSIDIAN FORTRESS - indestructible floor (15s)!");
            } else {
                queueTntSpleefArmageddon();
                announceGift(username, "hinder: ARMAGEDDON - 20 blasts incoming!");
            }
            return;
        }

        if (coins >= 499) {
            if (rollHelp(0.45)) {
                int restored = restoreTntSpleefTiles(TNT_SPLEEF_RESTORE_RATIO, true);
                announceGift(username, restored > 0 ? "help: restored 40% of the floor!" : "help: rebuild wave had no missing tiles to restore");
            } else {
                int blasts = queueTntSpleefChainNuke();
                announceGift(username, blasts > 0 ? "hinder: CHAIN NUKE - " + blasts + " blast points queued!" : "hinder: chain nuke fizzled");
            }
            return;
        }

        if (coins >= 99) {
            if (rollHelp(0.50)) {
                int placed = buildTntSpleefEmergencyPlatform(streamer);
                announceGift(username, placed > 0 ? "help: emergency platform (12s)" : "help: no room to place an emergency platform");
            } else {
                int removed = triggerTntSpleefMegaBlast(streamer);
                announceGift(username, removed > 0 ? "hinder: MEGA BLAST!" : "hinder: MEGA BLAST! obsidian fortress blocked it");
            }
            return;
        }

        if (coins >= 5) {
            if (rollHelp(0.50)) {
                int reinforced = reinforceTntSpleefAroundStreamer(streamer);
                announceGift(username, reinforced > 0 ? "help: reinforced tiles around you" : "help: reinforced ground was already stable");
            } else {
                int blasts = triggerTntSpleefCarpetBomb(TNT_SPLEEF_CARPET_BOMB_BLASTS);
                announceGift(username, blasts > 0 ? "hinder: carpet bomb - " + blasts + " blasts!" : "hinder: carpet bomb fizzled");
            }
            return;
        }

        // The help branch falls back step by step: patch nearby tiles, then report an active
        // obsidian fortress, then reinforce a single tile.
        if (coins >= 1) {
            if (rollHelp(0.55)) {
                int restored = patchTntSpleefNearStreamer(streamer);
                if (restored > 0) {
                    announceGift(username, "help: patched " + restored + " tiles near you");
                } else if (tntSpleefObsidianSeconds > 0) {
                    announceGift(username, "help: fortress kept the floor protected");
                } else {
                    boolean reinforced = reinforceSingleTntSpleefTile(streamer);
                    announceGift(username, reinforced ? "help: reinforced a tile near you" : "help: floor already safe near you");
                }
            } else {
                boolean exploded = triggerTntSpleefMiniBomb(streamer);
                announceGift(username, exploded ? "hinder: mini bomb!" : "hinder: mini bomb! obsidian fortress blocked it");
            }
        }
    }

    // ── Shared tick helpers ──────────────────────────────────────────────────

    private void tickTemporaryMaterials() {
        // Returns early, so the common case of nothing pending skips the stream entirely.
        if (timedReverts.isEmpty()) {
            return;
        }

        int now = currentSecond();
        // Expired keys are first collected into a list, because removing them from timedReverts
        // while streaming over it would fail. An entry is due when its second is at or before now.
        List<BlockKey> expired = timedReverts.entrySet().stream()
                .filter(e -> e.getValue() <= now)
                .map(Map.Entry::getKey)
                .toList();

        for (BlockKey key : expired) {
            timedReverts.remove(key);
            hotPotatoCheckpointSinks.remove(key);
            cancelPlatformParadoxExpiryWarning(key);
            // An explicitly stored material always wins. Without one, a Platform Paradox platform
            // tile goes back to white concrete, and every other block goes back to air. The
            // checkpoint sink and the expiry warning are dropped first, so no stale state outlives
            // the revert.
            Material original = timedRevertMaterials.remove(key);
            if (original != null) {
                setTrackedType(key.x(), key.y(), key.z(), original);
                continue;
            }
            if (modeType == ModeType.PLATFORM_PARADOX && platformTiles.contains(key)) {
                setTrackedType(key.x(), key.y(), key.z(), Material.WHITE_CONCRETE);
            } else {
                setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
            }
        }
    }

    /**
     * Ends the round once: a second call, such as a timeout arriving after a death, returns at the
     * guard, so messages and cleanup never run twice. The result is recorded before cleanup, so
     * anything that checks completedState during cleanup already sees the round as over.
     */
    private void finishRound(boolean won, String reason) {
        if (completedState != null) {
            return;
        }
        running = false;
        completedState = won ? "win" : "fail";

        int clearedHostiles = clearHostilesInArena();
        int evacuatedAmbient = evacuateAmbientLivingFromArena();
        removeSpawnedEntities();
        int clearedItems = clearLooseItemsInArena();

        if (won) {
            Bukkit.broadcastMessage(ChatColor.GREEN + "[" + modeType.chatPrefix + "] Victory! " + reason + ".");
            overlayState.recordSystem(modeType.displayName + " won: " + reason);
            sendTitleToPlayers(ChatColor.GREEN + "Victory!", ChatColor.YELLOW + modeType.displayName + " cleared",
                    Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
            // The +0.5 offsets centre the particles on the middle of the block.
            world.spawnParticle(Particle.FIREWORK, centerX + 0.5, floorY + 2.0, centerZ + 0.5, 40, 0.9, 0.7, 0.9, 0.02);
        } else {
            Bukkit.broadcastMessage(ChatColor.RED + "[" + modeType.chatPrefix + "] Defeat: " + reason + ".");
            overlayState.recordSystem(modeType.displayName + " failed: " + reason);
            sendTitleToPlayers(ChatColor.RED + "Defeat", ChatColor.GRAY + defeatSubtitle(reason),
                    Sound.ENTITY_WITHER_DEATH, 0.8f, 1.0f);
        }
        if (clearedHostiles > 0) {
            overlayState.recordSystem(modeType.displayName + " cleanup: removed " + clearedHostiles + " hostile mobs");
        }
        if (evacuatedAmbient > 0) {
            overlayState.recordSystem(modeType.displayName + " cleanup: moved " + evacuatedAmbient + " ambient entities");
        }
        if (clearedItems > 0) {
            overlayState.recordSystem(modeType.displayName + " cleanup: removed " + clearedItems + " loose arena items");
        }

        plugin.refreshOverlayState();

        // Stops the game 30 ticks later (1.5 s at 20 ticks per second), so the title and sound can
        // play first. The check matches the active game name to this mode's id, ignoring case, so
        // a game started in the meantime is not stopped.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!plugin.getGameManager().hasActiveGame() || !getId().equalsIgnoreCase(plugin.getGameManager().getActiveGameName())) {
                return;
            }
            plugin.getGameManager().stopGame();
            plugin.refreshOverlayState();
        }, OUTCOME_STOP_DELAY_TICKS);
    }

    private void announceGift(String user, String action) {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[" + modeType.chatPrefix + "] " + ChatColor.AQUA + user + ChatColor.GRAY + " -> " + ChatColor.WHITE + action);
        overlayState.recordSystem(modeType.displayName + ": " + user + " " + action);
        world.playSound(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5), Sound.BLOCK_NOTE_BLOCK_SNARE, 0.55f, 1.0f);
    }

    private void sendTitleToPlayers(String title, String subtitle, Sound sound, float volume, float pitch) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            online.sendTitle(title, subtitle, 5, outcomeTitleStayTicks(title, 35), 10);
            online.playSound(online.getLocation(), sound, volume, pitch);
        }
    }

    private String defeatSubtitle(String reason) {
        // Null or blank reasons get a generic per-mode subtitle.
        if (reason == null || reason.isBlank()) {
            return modeType.displayName + " failed";
        }

        // Lowercasing with Locale.ROOT keeps the matches below independent of the server's default
        // locale. Unmatched reasons are returned with their original casing.
        String value = reason.toLowerCase(Locale.ROOT);
        if (modeType == ModeType.DYNAMIC_MAZE) {
            // Maze-specific wording is tried first. A null result falls through to the generic
            // mappings.
            String mazeSubtitle = dynamicMazeDefeatSubtitle(value);
            if (mazeSubtitle != null) {
                return mazeSubtitle;
            }
        }

        if ("streamer died".equals(value)) {
            // This switch has no default, so a new ModeType constant will not compile until it
            // gets a subtitle here.
            return switch (modeType) {
                case TILE_CHAOS -> "Tile trap took the run";
                case LAVA_RISE -> "Lava pressure ended the run";
                case PLATFORM_PARADOX -> "Fell from unstable platforms";
                case DYNAMIC_MAZE -> "Lost in the shifting maze";
                case MINEFIELD_MERCY -> "Minefield detonated the run";
                case ZOMBIE_ONSLAUGHT -> "Zombie onslaught overwhelmed you";
                case FORGE_RACE -> "Forge run collapsed";
                case REACTOR_RUSH -> "Reactor rush ended early";
                case PORTAL_SHUFFLE -> "A trap portal ended the run";
                case HOT_POTATO -> "Detonation pressure got you";
                case TIME_TWISTER -> "Hit by a clock hand";
                case GRAVITY_FLIP -> "Gravity shift took you out";
                case BOUNCY_ARENA -> "Missed the bounce recovery";
                case TNT_SPLEEF -> "Spleef collapse got you";
            };
        }
        if ("time expired".equals(value)) {
            return switch (modeType) {
                case DYNAMIC_MAZE -> "Maze exit not found in time";
                case MINEFIELD_MERCY -> "Goal not reached in time";
                case FORGE_RACE -> "Forge quota missed at buzzer";
                case REACTOR_RUSH -> "Reactor charge missed at buzzer";
                case PORTAL_SHUFFLE -> "No real portal found before time ran out";
                case HOT_POTATO -> "Not enough charges banked in time";
                case GRAVITY_FLIP -> "Floating island not reached in time";
                case BOUNCY_ARENA -> "Top beacon not reached in time";
                default -> "Timer expired";
            };
        }
        if ("died to fall damage".equals(value)) {
            return "Missed the bounce landing";
        }
        // Both phrasings of the clock-hand death map to the same subtitle.
        if ("caught by a clock hand".equals(value) || "hit by a clock hand".equals(value)) {
            return "Hit by a clock hand";
        }
        if ("portal corruption overloaded".equals(value)) {
            return "Portal corruption hit 10/10";
        }
        if ("fell through the spleef floor".equals(value)) {
            return "Fell through the collapsing floor";
        }
        if ("the hot potato detonated".equals(value)) {
            return "Bomb fuse hit zero";
        }
        if ("fell into the void".equals(value)) {
            return "Gravity dropped you into the void";
        }
        return reason;
    }

    /**
     * The modes listed here treat an expired timer as a loss. Their "time expired" subtitles have
     * specific wording, and all other modes share the default.
     */
    private boolean timesOutAsLoss() {
        return switch (modeType) {
            case DYNAMIC_MAZE, MINEFIELD_MERCY, FORGE_RACE, REACTOR_RUSH,
                 PORTAL_SHUFFLE, HOT_POTATO, GRAVITY_FLIP, BOUNCY_ARENA -> true;
            default -> false;
        };
    }

    /**
     * The strings returned here are matched word for word in dynamicMazeDefeatSubtitle, so the two
     * must change together. For example, a CAVE_SPIDER attacker gives "slain by cave spider",
     * which becomes "Cave Spider ambush ended the run".
     */
    private String describeDynamicMazeDefeat(Player player) {
        EntityDamageEvent last = player == null ? null : player.getLastDamageCause();
        if (last == null) {
            return "died in the maze";
        }

        Entity attacker = null;
        if (last instanceof EntityDamageByEntityEvent byEntity) {
            attacker = resolveDynamicMazeAttacker(byEntity.getDamager());
        }

        return switch (last.getCause()) {
            case ENTITY_ATTACK, ENTITY_SWEEP_ATTACK ->
                    attacker == null ? "killed by a hostile mob" : "slain by " + readableEntityType(attacker.getType());
            case PROJECTILE ->
                    attacker == null ? "shot in the maze" : "shot by " + readableEntityType(attacker.getType());
            case SUFFOCATION -> "suffocated in a maze wall";
            case FALL, FLY_INTO_WALL -> "fell in the maze";
            case FIRE, FIRE_TICK, LAVA, HOT_FLOOR -> "burned up in the maze";
            case BLOCK_EXPLOSION, ENTITY_EXPLOSION ->
                    attacker == null ? "blew up in the maze" : "blown up by " + readableEntityType(attacker.getType());
            case DROWNING -> "drowned in the maze";
            case VOID -> "fell out of the maze";
            case MAGIC, POISON, WITHER -> "died to magic in the maze";
            case STARVATION -> "starved in the maze";
            case CRAMMING -> "got crushed in the maze";
            default -> "died in the maze";
        };
    }

    /**
     * A projectile is credited to the entity that shot it, so a skeleton's arrow reads "shot by
     * skeleton". When the shooter is not an entity, the projectile itself is reported.
     */
    private Entity resolveDynamicMazeAttacker(Entity damager) {
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter) {
            return shooter;
        }
        return damager;
    }

    private String dynamicMazeDefeatSubtitle(String normalizedReason) {
        if ("time expired".equals(normalizedReason)) {
            return "Exit not reached before time ran out";
        }
        if (normalizedReason.startsWith("slain by ")) {
            return titleCaseWords(normalizedReason.substring("slain by ".length())) + " ambush ended the run";
        }
        if (normalizedReason.startsWith("shot by ")) {
            return titleCaseWords(normalizedReason.substring("shot by ".length())) + " fire cut off the route";
        }
        if (normalizedReason.startsWith("blown up by ")) {
            return titleCaseWords(normalizedReason.substring("blown up by ".length())) + " blast ended the run";
        }
        return switch (normalizedReason) {
            case "killed by a hostile mob" -> "Hostile mobs blocked the exit";
            case "shot in the maze" -> "Projectile fire ended the run";
            case "suffocated in a maze wall" -> "Wall shift trapped you";
            case "fell in the maze", "died to fall damage" -> "Fell before reaching the exit";
            case "burned up in the maze" -> "Fire damage ended the run";
            case "blew up in the maze" -> "Blast caught you in the maze";
            case "drowned in the maze" -> "Ran out of air in the maze";
            case "fell out of the maze" -> "Dropped out of the maze run";
            case "died to magic in the maze" -> "Magic damage finished the run";
            case "starved in the maze" -> "Ran out of food mid-run";
            case "got crushed in the maze" -> "Crushed before reaching the exit";
            case "died in the maze", "streamer died" -> "The maze run ended in a death";
            default -> null;
        };
    }

    /**
     * A null type reads as "something". Otherwise the enum name is lowercased and underscores
     * become spaces, e.g. ZOMBIE_VILLAGER gives "zombie villager".
     */
    private String readableEntityType(EntityType type) {
        if (type == null) {
            return "something";
        }
        return type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * Splits on runs of whitespace and uppercases only the first character of each word. The rest
     * of each word is left unchanged, and blank input gives "".
     */
    private String titleCaseWords(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        String[] parts = value.trim().split("\\s+");
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                out.append(part.substring(1));
            }
        }
        return out.toString();
    }

    /**
     * A null location counts as outside. Only block coordinates are compared.
     */
    private boolean isInsideArenaBounds(Location location) {
        if (location == null) {
            return false;
        }
        return isInsideArena(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    // ── Arena builders ───────────────────────────────────────────────────────

    private void fillPlayableFloor(Material material, int y) {
        // Fills an inclusive square with sides of 2 * half + 1 blocks. For example, half = 10
        // covers 21 × 21 = 441 blocks.
        int half = playHalf();
        for (int x = centerX - half; x <= centerX + half; x++) {
            for (int z = centerZ - half; z <= centerZ + half; z++) {
                setTrackedType(x, y, z, material);
            }
        }
    }

    private void buildPlatformParadoxArena() {
        fillPlayableFloor(Material.LAVA, floorY);
        // The ±6 loop covers the whole radius-5 diamond. Keys use floorY + 1, so lookups in
        // platformTiles must use that same y.
        for (int x = centerX - PLAY_HALF; x <= centerX + PLAY_HALF; x++) {
            for (int z = centerZ - PLAY_HALF; z <= centerZ + PLAY_HALF; z++) {
                if (!isInitialPlatformParadoxTile(x, z)) {
                    continue;
                }
                setTrackedType(x, floorY + 1, z, Material.WHITE_CONCRETE);
                platformTiles.add(new BlockKey(world.getName(), x, floorY + 1, z));
            }
        }
    }

    /**
     * Checkerboard parity plus a Manhattan radius of 5 gives a diamond. Parity is taken on
     * absolute coordinates, not relative to the centre. When centerX + centerZ is even, the centre
     * is a tile and there are 25 tiles (1 + 8 + 16 at distances 0, 2, 4). When it is odd, the
     * centre is lava and there are 36 tiles (4 + 12 + 20 at distances 1, 3, 5).
     */
    private boolean isInitialPlatformParadoxTile(int x, int z) {
        return ((x + z) & 1) == 0 && (Math.abs(x - centerX) + Math.abs(z - centerZ)) <= PLATFORM_PARADOX_INITIAL_RADIUS;
    }

    private void buildMinefieldFloor() {
        fillPlayableFloor(Material.SMOOTH_STONE, floorY);
    }

    /**
     * The floor covers the play square. Hand state is reset before the hands are configured, and
     * markers are refreshed only after that.
     */
    private void buildTimeTwisterArena() {
        int maxX = centerX + playHalf();
        int maxZ = centerZ + playHalf();
        for (int x = centerX - playHalf(); x <= maxX; x++) {
            for (int z = centerZ - playHalf(); z <= maxZ; z++) {
                setTrackedType(x, floorY, z, timeTwisterFloorMaterial(x, z));
            }
        }
        timeTwisterHands.clear();
        timeTwisterMarkedTiles.clear();
        timeTwisterNaturalHandCount = 0;
        configureTimeTwisterNaturalHands(1);
        modeTarget = 100;
        modeProgress = 100;
        refreshTimeTwisterHandMarkers();
    }

    /**
     * The box spans ±6 around the centre and runs from just above the floor to gravityUpperY()
     * inclusive.
     */
    private void clearGravityFlipAirspace() {
        int minX = centerX - PLAY_HALF;
        int maxX = centerX + PLAY_HALF;
        int minY = floorY + 1;
        int maxY = gravityUpperY();
        int minZ = centerZ - PLAY_HALF;
        int maxZ = centerZ + PLAY_HALF;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    setTrackedType(x, y, z, Material.AIR);
                }
            }
        }
    }

    private void buildGravityPlatform(int centerBlockX, int centerBlockZ, int y, int radius, Material material) {
        int minX = centerBlockX - radius;
        int maxX = centerBlockX + radius;
        int minZ = centerBlockZ - radius;
        int maxZ = centerBlockZ + radius;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Tiles outside the ±6 area are skipped and not recorded, so platformTiles only
                // holds blocks that were actually placed.
                if (x < centerX - PLAY_HALF || x > centerX + PLAY_HALF || z < centerZ - PLAY_HALF || z > centerZ + PLAY_HALF) {
                    continue;
                }
                platformTiles.add(new BlockKey(world.getName(), x, y, z));
                setTrackedType(x, y, z, material);
            }
        }
    }

    /**
     * Outer half-width, including walls. playHalf() is the walkable part inside it.
     */
    private int arenaHalf() {
        if (modeType == ModeType.DYNAMIC_MAZE)
            return DYNAMIC_MAZE_ARENA_HALF; // Bigger maze
        if (modeType == ModeType.MINEFIELD_MERCY)
            return MINEFIELD_ARENA_HALF; // Larger minefield
        if (modeType == ModeType.PORTAL_SHUFFLE)
            return PORTAL_SHUFFLE_ARENA_HALF;
        if (modeType == ModeType.TNT_SPLEEF)
            return TNT_SPLEEF_ARENA_HALF; // 19x19 blocks
        return ARENA_HALF;
    }

    private int playHalf() {
        if (modeType == ModeType.DYNAMIC_MAZE)
            return DYNAMIC_MAZE_PLAY_HALF;
        if (modeType == ModeType.MINEFIELD_MERCY)
            return MINEFIELD_PLAY_HALF;
        if (modeType == ModeType.PORTAL_SHUFFLE)
            return PORTAL_SHUFFLE_PLAY_HALF;
        return PLAY_HALF;
    }

    /**
     * TNT_SPLEEF bounds are asymmetric, -7..+8, reaching one block further on the positive side.
     * They ignore playHalf(), which returns 6 for that mode.
     */
    private int playMinX() {
        if (modeType == ModeType.TNT_SPLEEF)
            return centerX - TNT_SPLEEF_PLAY_NEGATIVE; // 16x16 playable floor
        return centerX - playHalf();
    }

    private int playMaxX() {
        if (modeType == ModeType.TNT_SPLEEF)
            return centerX + TNT_SPLEEF_PLAY_POSITIVE;
        return centerX + playHalf();
    }

    private int playMinZ() {
        if (modeType == ModeType.TNT_SPLEEF)
            return centerZ - TNT_SPLEEF_PLAY_NEGATIVE;
        return centerZ - playHalf();
    }

    private int playMaxZ() {
        if (modeType == ModeType.TNT_SPLEEF)
            return centerZ + TNT_SPLEEF_PLAY_POSITIVE;
        return centerZ + playHalf();
    }

    private int wallHeight() {
        if (modeType == ModeType.DYNAMIC_MAZE)
            return DYNAMIC_MAZE_WALL_HEIGHT;
        if (modeType == ModeType.LAVA_RISE)
            return LAVA_RISE_WALL_HEIGHT;
        if (modeType == ModeType.TNT_SPLEEF)
            return TNT_SPLEEF_WALL_HEIGHT;
        return WALL_HEIGHT;
    }

    private int interiorHeight() {
        if (modeType == ModeType.LAVA_RISE)
            return LAVA_RISE_INTERIOR_HEIGHT;
        if (modeType == ModeType.TNT_SPLEEF)
            return TNT_SPLEEF_INTERIOR_HEIGHT; // Shorter ceiling
        return INTERIOR_HEIGHT;
    }

    private int mazeWallHeight() {
        return modeType == ModeType.DYNAMIC_MAZE ? DYNAMIC_MAZE_WALL_HEIGHT : 2;
    }

    private Material floorMaterialForMode() {
        return switch (modeType) {
            case BOUNCY_ARENA -> Material.SLIME_BLOCK;
            case HOT_POTATO -> Material.BLACKSTONE;
            default -> Material.SMOOTH_STONE;
        };
    }

    private void clearBouncyAirspace() {
        int minX = centerX - PLAY_HALF;
        int maxX = centerX + PLAY_HALF;
        int minY = floorY + 1;
        int maxY = bouncyUpperY();
        int minZ = centerZ - PLAY_HALF;
        int maxZ = centerZ + PLAY_HALF;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    setTrackedType(x, y, z, Material.AIR);
                }
            }
        }
    }

    /**
     * Empties the 10 layers under the floor across the whole arenaHalf() square.
     */
    private void clearTileChaosAirspace() {
        int minX = centerX - arenaHalf();
        int maxX = centerX + arenaHalf();
        int minY = floorY - TILE_CHAOS_ELEVATION_BLOCKS;
        int maxY = floorY - 1;
        int minZ = centerZ - arenaHalf();
        int maxZ = centerZ + arenaHalf();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    setTrackedType(x, y, z, Material.AIR);
                }
            }
        }
    }

    private void buildBouncyFloor() {
        for (int x = centerX - PLAY_HALF; x <= centerX + PLAY_HALF; x++) {
            for (int z = centerZ - PLAY_HALF; z <= centerZ + PLAY_HALF; z++) {
                // Checkered pattern: Slime and Honey
                Material mat = ((x + z) & 1) == 0 ? Material.SLIME_BLOCK : Material.HONEY_BLOCK;
                setTrackedType(x, floorY, z, mat);
            }
        }
    }

    /**
     * Pads are 3x3 slime layers every 3 blocks, from floorY + 3 up to below goalY - 1, cycling
     * through five centre offsets. With modeTarget 20 they sit at +3, +6, …, +18. Their columns
     * are recorded so the rescue staircase can route around them.
     */
    private void buildBouncyVerticalPads() {
        bouncyVerticalPadColumns.clear();
        int[][] offsets = { { 0, 0 }, { 3, 2 }, { -3, -2 }, { 2, -3 }, { -2, 3 } };
        int goalY = floorY + modeTarget;
        int y = floorY + 3;
        int i = 0;
        while (y < goalY - 1) {
            int offsetIndex = i % offsets.length;
            int dx = offsets[offsetIndex][0];
            int dz = offsets[offsetIndex][1];
            // Near the goal the centre offset is swapped for the next one, so the column under the
            // gold platform stays open. With modeTarget 20 this happens at +18, where the cycle is
            // back at index 0.
            if (y >= goalY - 3 && dx == 0 && dz == 0) {
                offsetIndex = (offsetIndex + 1) % offsets.length;
                dx = offsets[offsetIndex][0];
                dz = offsets[offsetIndex][1];
            }

            for (int ox = -1; ox <= 1; ox++) {
                for (int oz = -1; oz <= 1; oz++) {
                    int x = centerX + dx + ox;
                    int z = centerZ + dz + oz;
                    if (x < centerX - PLAY_HALF || x > centerX + PLAY_HALF || z < centerZ - PLAY_HALF || z > centerZ + PLAY_HALF) {
                        continue;
                    }
                    if (y >= goalY - 3 && Math.abs(x - centerX) <= 1 && Math.abs(z - centerZ) <= 1) {
                        continue; // keep the final goal area safe to land on
                    }
                    setTrackedType(x, y, z, Material.SLIME_BLOCK);
                    bouncyVerticalPadColumns.add(packBouncyColumn(x, z));
                }
            }

            y += 3;
            i++;
        }
    }

    private void buildBouncyGoalMarker() {
        int goalY = floorY + modeTarget;
        for (int x = centerX - 1; x <= centerX + 1; x++) {
            for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                setTrackedType(x, goalY, z, Material.GOLD_BLOCK);
            }
        }
        setTrackedType(centerX, goalY + 1, centerZ, Material.BEACON);
    }

    /**
     * The stair starts at the streamer's height, clamped to floorY + 1..goalY. For example, with
     * floorY 64, modeTarget 20 and the streamer at 70, it places steps at 70..84. The return value
     * counts both the steps and the bridge.
     */
    private int buildBouncyRescueStaircase(Player streamer) {
        int placed = 0;
        int goalY = floorY + modeTarget;
        int lowestY = floorY + 1;
        int startY = lowestY;
        if (streamer != null) {
            startY = Math.max(lowestY, Math.min(goalY, streamer.getLocation().getBlockY()));
        }
        int[] anchor = pickBouncyStairAnchor(streamer);
        int anchorX = anchor[0];
        int anchorZ = anchor[1];
        int steps = Math.max(0, goalY - startY + 1);
        int lastX = anchorX;
        // Starts one below the first step, so the bridge still has a start point if the very first
        // step is skipped.
        int lastY = startY - 1;
        int lastZ = anchorZ;
        for (int step = 0; step < steps; step++) {
            int[] offset = BOUNCY_RESCUE_STAIR_OFFSETS[step % BOUNCY_RESCUE_STAIR_OFFSETS.length];
            int x = anchorX + offset[0];
            int z = anchorZ + offset[1];
            int y = startY + step;
            if (y == goalY && isInsideBouncyGoalPlatform(x, z)) {
                break; // never raise a step into the finish area
            }
            placeBouncyRescueStep(x, y, z);
            lastX = x;
            lastY = y;
            lastZ = z;
            placed++;
        }

        // Only false when modeTarget is below 1, because startY is then clamped above goalY.
        if (steps > 0) {
            placed += buildBouncyGoalBridge(lastX, lastY, lastZ, goalY);
        }
        // Rebuilt last because clearing around bridge steps at goalY can remove gold blocks at the
        // platform edge.
        buildBouncyGoalMarker();
        return placed;
    }

    /**
     * Grows the platform's bounding box by one block on each side and fills the whole rectangle,
     * gaps included, at the start block's height. The return value counts only blocks that were
     * not already slime.
     */
    private int expandNearestSlimePlatform(Player streamer) {
        if (streamer == null) {
            return 0;
        }
        BlockKey nearest = findNearestBouncySlime(streamer.getLocation());
        if (nearest == null) {
            return 0;
        }

        Set<BlockKey> platform = collectSlimePlatform(nearest);
        if (platform.isEmpty()) {
            return 0;
        }

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        int y = nearest.y();
        for (BlockKey key : platform) {
            minX = Math.min(minX, key.x());
            maxX = Math.max(maxX, key.x());
            minZ = Math.min(minZ, key.z());
            maxZ = Math.max(maxZ, key.z());
        }

        int changed = 0;
        for (int x = minX - 1; x <= maxX + 1; x++) {
            for (int z = minZ - 1; z <= maxZ + 1; z++) {
                if (x < centerX - PLAY_HALF || x > centerX + PLAY_HALF || z < centerZ - PLAY_HALF || z > centerZ + PLAY_HALF) {
                    continue;
                }
                Block block = world.getBlockAt(x, y, z);
                if (block.getType() != Material.SLIME_BLOCK) {
                    setTrackedType(x, y, z, Material.SLIME_BLOCK);
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * Removes exactly one random block of the connected layer.
     */
    private int shrinkNearestSlimePlatform(Player streamer) {
        if (streamer == null) {
            return 0;
        }
        BlockKey nearest = findNearestBouncySlime(streamer.getLocation());
        if (nearest == null) {
            return 0;
        }

        Set<BlockKey> platform = collectSlimePlatform(nearest);
        if (platform.isEmpty()) {
            return 0;
        }

        List<BlockKey> candidates = new ArrayList<>(platform);
        BlockKey remove = candidates.get(random.nextInt(candidates.size()));
        setTrackedType(remove.x(), remove.y(), remove.z(), Material.AIR);
        return 1;
    }

    /**
     * streamer must be non-null; there is no check here.
     */
    private boolean turnNearestBouncySlimeToStone(Player streamer, int seconds) {
        BlockKey nearest = findNearestBouncySlime(streamer.getLocation());
        if (nearest == null) {
            return false;
        }
        placeTemporaryBlock(nearest.x(), nearest.y(), nearest.z(), Material.STONE, seconds);
        return true;
    }

    /**
     * Scans up to max(6, modeTarget + 4) above the floor, so the search reaches past the goal
     * height. Distances are squared and measured to block centres. On a tie, the first block in x,
     * y, z scan order wins.
     */
    private BlockKey findNearestBouncySlime(Location origin) {
        if (origin == null) {
            return null;
        }
        double bestDistance = Double.MAX_VALUE;
        BlockKey best = null;
        int minX = centerX - PLAY_HALF;
        int maxX = centerX + PLAY_HALF;
        int minY = floorY;
        int maxY = floorY + Math.max(6, modeTarget + 4);
        int minZ = centerZ - PLAY_HALF;
        int maxZ = centerZ + PLAY_HALF;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType() != Material.SLIME_BLOCK) {
                        continue;
                    }
                    double dx = (x + 0.5) - origin.getX();
                    double dy = (y + 0.5) - origin.getY();
                    double dz = (z + 0.5) - origin.getZ();
                    double d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 < bestDistance) {
                        bestDistance = d2;
                        best = new BlockKey(world.getName(), x, y, z);
                    }
                }
            }
        }
        return best;
    }

    private BlockKey findNearestBouncySlimeAtOrBelow(Location origin, int maxYInclusive) {
        if (origin == null) {
            return null;
        }
        int minY = floorY;
        // Returns null when the cap lies below the floor.
        int maxY = Math.min(maxYInclusive, floorY + Math.max(6, modeTarget + 4));
        if (maxY < minY) {
            return null;
        }
        double bestDistance = Double.MAX_VALUE;
        BlockKey best = null;
        int minX = centerX - PLAY_HALF;
        int maxX = centerX + PLAY_HALF;
        int minZ = centerZ - PLAY_HALF;
        int maxZ = centerZ + PLAY_HALF;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    if (block.getType() != Material.SLIME_BLOCK) {
                        continue;
                    }
                    double dx = (x + 0.5) - origin.getX();
                    double dy = (y + 0.5) - origin.getY();
                    double dz = (z + 0.5) - origin.getZ();
                    double d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 < bestDistance) {
                        bestDistance = d2;
                        best = new BlockKey(world.getName(), x, y, z);
                    }
                }
            }
        }
        return best;
    }

    /**
     * Flood fill over four neighbours within a single y layer, bounded by the ±6 play area. The
     * start key is added without checking its type.
     */
    private Set<BlockKey> collectSlimePlatform(BlockKey start) {
        Set<BlockKey> result = new HashSet<>();
        if (start == null) {
            return result;
        }
        Deque<BlockKey> queue = new ArrayDeque<>();
        queue.add(start);
        result.add(start);
        int[][] directions = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
        while (!queue.isEmpty()) {
            BlockKey current = queue.removeFirst();
            for (int[] direction : directions) {
                int nx = current.x() + direction[0];
                int nz = current.z() + direction[1];
                if (nx < centerX - PLAY_HALF || nx > centerX + PLAY_HALF || nz < centerZ - PLAY_HALF || nz > centerZ + PLAY_HALF) {
                    continue;
                }
                BlockKey neighbor = new BlockKey(world.getName(), nx, current.y(), nz);
                if (result.contains(neighbor)) {
                    continue;
                }
                if (world.getBlockAt(nx, current.y(), nz).getType() != Material.SLIME_BLOCK) {
                    continue;
                }
                result.add(neighbor);
                queue.addLast(neighbor);
            }
        }
        return result;
    }

    /**
     * With no streamer, the centre is preferred. If every anchor's outline crosses a pad column,
     * the clamped fallback at centre - 2 is returned without checking it.
     */
    private int[] pickBouncyStairAnchor(Player streamer) {
        int minX = centerX - PLAY_HALF + 1;
        int maxX = centerX + PLAY_HALF - 4;
        int minZ = centerZ - PLAY_HALF + 1;
        int maxZ = centerZ + PLAY_HALF - 4;

        int preferredX = streamer == null ? centerX : streamer.getLocation().getBlockX();
        int preferredZ = streamer == null ? centerZ : streamer.getLocation().getBlockZ();
        preferredX = Math.max(minX, Math.min(maxX, preferredX));
        preferredZ = Math.max(minZ, Math.min(maxZ, preferredZ));

        int bestX = preferredX;
        int bestZ = preferredZ;
        double bestDist = Double.MAX_VALUE;
        boolean found = false;

        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!isBouncyStairAnchorClear(x, z)) {
                    continue;
                }
                double dx = x - preferredX;
                double dz = z - preferredZ;
                double dist = dx * dx + dz * dz;
                // A strict comparison keeps the first anchor scanned among equal distances.
                if (!found || dist < bestDist) {
                    found = true;
                    bestDist = dist;
                    bestX = x;
                    bestZ = z;
                }
            }
        }

        if (found) {
            return new int[] { bestX, bestZ };
        }

        return new int[] {
                Math.max(minX, Math.min(maxX, centerX - 2)),
                Math.max(minZ, Math.min(maxZ, centerZ - 2))
        };
    }

    private boolean isBouncyStairAnchorClear(int anchorX, int anchorZ) {
        for (int[] offset : BOUNCY_RESCUE_STAIR_OFFSETS) {
            int x = anchorX + offset[0];
            int z = anchorZ + offset[1];
            if (x < centerX - PLAY_HALF || x > centerX + PLAY_HALF || z < centerZ - PLAY_HALF || z > centerZ + PLAY_HALF) {
                return false;
            }
            if (bouncyVerticalPadColumns.contains(packBouncyColumn(x, z))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Path order: leave the goal 3x3 sideways at the current height, climb straight to goalY, then
     * walk along x and then z to the target beside the platform.
     */
    private int buildBouncyGoalBridge(int startX, int startY, int startZ, int goalY) {
        int[] target = pickBouncyGoalBridgeTarget(startX, startZ);
        int placed = 0;
        int x = startX;
        int y = startY;
        int z = startZ;

        // Step sideways out of the goal platform before climbing
        while (y < goalY && isInsideBouncyGoalPlatform(x, z)) {
            if (x != target[0]) {
                x += Integer.compare(target[0], x);
            } else if (z != target[1]) {
                z += Integer.compare(target[1], z);
            }
            placeBouncyRescueStep(x, y, z);
            placed++;
        }

        while (y < goalY) {
            y++;
            placeBouncyRescueStep(x, y, z);
            placed++;
        }

        while (x != target[0]) {
            x += Integer.compare(target[0], x);
            placeBouncyRescueStep(x, goalY, z);
            placed++;
        }
        while (z != target[1]) {
            z += Integer.compare(target[1], z);
            placeBouncyRescueStep(x, goalY, z);
            placed++;
        }
        return placed;
    }

    /**
     * Chooses the side of the dominant axis and clamps the other coordinate to ±1, so the target
     * touches a platform face. For example, a start offset of (+4, -3) gives (cx + 2, cz - 1).
     */
    private int[] pickBouncyGoalBridgeTarget(int startX, int startZ) {
        int dx = startX - centerX;
        int dz = startZ - centerZ;
        if (Math.abs(dx) >= Math.abs(dz)) {
            int side = dx >= 0 ? 1 : -1;
            int tz = Math.max(centerZ - 1, Math.min(centerZ + 1, startZ));
            return new int[] { centerX + (2 * side), tz };
        }
        int side = dz >= 0 ? 1 : -1;
        int tx = Math.max(centerX - 1, Math.min(centerX + 1, startX));
        return new int[] { tx, centerZ + (2 * side) };
    }

    private boolean isInsideBouncyGoalPlatform(int x, int z) {
        return x >= centerX - 1 && x <= centerX + 1 && z >= centerZ - 1 && z <= centerZ + 1;
    }

    private void placeBouncyRescueStep(int x, int y, int z) {
        clearBouncyRescueInterference(x, y, z);
        setTrackedType(x, y, z, BOUNCY_RESCUE_MATERIAL);
    }

    /**
     * Clears a 3x3 area at the step's level and two layers above it, for headroom. The step cell
     * itself is skipped at dy 0 and then replaced by the caller. Nothing below the step is
     * touched, so a step one level lower survives.
     */
    private void clearBouncyRescueInterference(int x, int y, int z) {
        for (int dy = 0; dy <= BOUNCY_RESCUE_REQUIRED_HEADROOM_BLOCKS; dy++) {
            int clearY = y + dy;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int bx = x + dx;
                    int bz = z + dz;
                    if (bx < centerX - PLAY_HALF || bx > centerX + PLAY_HALF || bz < centerZ - PLAY_HALF || bz > centerZ + PLAY_HALF) {
                        continue;
                    }
                    if (dy == 0 && dx == 0 && dz == 0) {
                        continue;
                    }
                    setTrackedType(bx, clearY, bz, Material.AIR);
                }
            }
        }
    }

    /**
     * Placed at least one block below the streamer and never below floorY. For example, feet at 80
     * with blocksBelow 3 gives 77, and blocksBelow 0 is treated as 1. streamer must be non-null.
     */
    private int placeBouncySafetyNet(Player streamer, int blocksBelow) {
        int y = Math.max(floorY, streamer.getLocation().getBlockY() - Math.max(1, blocksBelow));
        int placed = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int x = streamer.getLocation().getBlockX() + dx;
                int z = streamer.getLocation().getBlockZ() + dz;
                if (x < centerX - PLAY_HALF || x > centerX + PLAY_HALF || z < centerZ - PLAY_HALF || z > centerZ + PLAY_HALF) {
                    continue;
                }
                setTrackedType(x, y, z, Material.SLIME_BLOCK);
                placed++;
            }
        }
        return placed;
    }

    /**
     * Arrows are spaced evenly around a circle, jittered by up to 0.25 rad, 3–5 blocks out and 3–5
     * blocks above a point one block over the feet. Each is aimed at that point with speed 2 and
     * spread 8. A count of 0 or less spawns nothing.
     */
    private int spawnBouncyArrowBarrage(Player streamer, int count) {
        int spawned = 0;
        Location target = streamer.getLocation().add(0, 1, 0);
        for (int i = 0; i < count; i++) {
            double angle = (Math.PI * 2D * i / Math.max(1, count)) + (random.nextDouble() * 0.25);
            double radius = 3.0 + (random.nextDouble() * 2.0);
            Location spawn = target.clone()
                    .add(Math.cos(angle) * radius, 3.0 + (random.nextDouble() * 2.0), Math.sin(angle) * radius);
            Vector direction = target.toVector().subtract(spawn.toVector());
            // Normalizing a zero-length vector gives NaN, so a near-zero direction falls back to
            // straight down.
            if (direction.lengthSquared() < 0.01) {
                direction = new Vector(0, -1, 0);
            } else {
                direction.normalize();
            }
            Arrow arrow = world.spawnArrow(spawn, direction, 2.0F, 8.0F);
            // Pickup is disallowed so players cannot collect the arrows. Each UUID is kept in
            // spawnedEntities.
            arrow.setPickupStatus(AbstractArrow.PickupStatus.DISALLOWED);
            spawnedEntities.add(arrow.getUniqueId());
            spawned++;
        }
        return spawned;
    }

    private void launchBouncyStreamerSlowMotion(Player streamer, int blocksUp) {
        if (streamer == null) {
            return;
        }
        Vector velocity = streamer.getVelocity();
        int safeBlocks = Math.max(8, blocksUp);
        // Each levitation level is treated as 0.05 blocks per tick. Example: blocksUp 20 gives 60
        // ticks, 0.333 per tick, round(6.67 - 1) = amplifier 6. Requests below 8 blocks are raised
        // to 8, and the duration stays within 60 to 110 ticks.
        int durationTicks = Math.max(60, Math.min(110, safeBlocks * 3));
        double risePerTick = safeBlocks / (double) durationTicks;
        int levitationAmplifier = (int) Math.round((risePerTick / 0.05) - 1.0);
        levitationAmplifier = Math.max(1, Math.min(7, levitationAmplifier));
        // Horizontal speed is cut to 35%, and upward speed is at least 0.45 so the rise starts at
        // once.
        streamer.setVelocity(new Vector(velocity.getX() * 0.35, Math.max(0.45, velocity.getY()), velocity.getZ() * 0.35));
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, durationTicks, levitationAmplifier, false, true, true));
        // Slow falling lasts 120 ticks longer than the levitation, so the drop after the lift ends
        // is cushioned.
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, durationTicks + 120, 0, false, true, true));
        streamer.setFallDistance(0f);
    }

    private int applyBouncySetback(Player streamer, int blocksDown) {
        if (streamer == null) {
            return 0;
        }
        Location current = streamer.getLocation();
        // The setback is always at least 6 blocks but never below floorY + 1. Example: at floorY +
        // 10 with blocksDown 3, the target is floorY + 4.
        int targetY = Math.max(floorY + 1, current.getBlockY() - Math.max(6, blocksDown));
        Location anchor = new Location(world, current.getX(), targetY, current.getZ(), current.getYaw(), current.getPitch());
        // The landing is chosen from a slime at or below the target first, then the nearest slime
        // anywhere, then the honey spawn pad.
        BlockKey landing = findNearestBouncySlimeAtOrBelow(anchor, targetY);
        if (landing == null) {
            landing = findNearestBouncySlime(anchor);
        }
        Location destination;
        if (landing != null) {
            destination = new Location(world, landing.x() + 0.5, landing.y() + 1.0, landing.z() + 0.5, current.getYaw(), current.getPitch());
        } else {
            destination = bouncySpawnLocation(current.getYaw(), current.getPitch());
        }
        // This is measured before the teleport and clamped at 0, because a fallback landing can be
        // higher than the player.
        int dropped = Math.max(0, current.getBlockY() - destination.getBlockY());
        streamer.teleport(destination);
        streamer.setVelocity(new Vector(0, 0, 0));
        streamer.setFallDistance(0f);
        return dropped;
    }

    private boolean isTouchingBouncyGoalBeacon(Player streamer) {
        if (modeType != ModeType.BOUNCY_ARENA || streamer == null || world == null || !streamer.getWorld().equals(world)) {
            return false;
        }
        int beaconY = floorY + modeTarget + 1;
        Block beacon = world.getBlockAt(centerX, beaconY, centerZ);
        if (beacon.getType() != Material.BEACON) {
            return false;
        }
        BoundingBox playerBox = streamer.getBoundingBox();
        // The 0.03 growth makes a player resting on or flush against the beacon count, since faces
        // that only touch do not overlap.
        BoundingBox beaconBox = new BoundingBox(centerX, beaconY, centerZ, centerX + 1, beaconY + 1, centerZ + 1).expand(0.03);
        return playerBox.overlaps(beaconBox);
    }

    private boolean isTouchingGravityGoalBeacon(Player streamer) {
        if (modeType != ModeType.GRAVITY_FLIP || streamer == null || world == null || !streamer.getWorld().equals(world)) {
            return false;
        }
        int beaconY = floorY + modeTarget + 1;
        Block beacon = world.getBlockAt(centerX, beaconY, centerZ);
        if (beacon.getType() != Material.BEACON) {
            return false;
        }
        BoundingBox playerBox = streamer.getBoundingBox();
        BoundingBox beaconBox = new BoundingBox(centerX, beaconY, centerZ, centerX + 1, beaconY + 1, centerZ + 1).expand(0.03);
        return playerBox.overlaps(beaconBox);
    }

    private boolean isTouchingGravityGoalWinZone(Player streamer) {
        if (modeType != ModeType.GRAVITY_FLIP || streamer == null || world == null || !streamer.getWorld().equals(world)) {
            return false;
        }
        if (isTouchingGravityGoalBeacon(streamer)) {
            return true;
        }
        int goalY = floorY + modeTarget;
        BoundingBox playerBox = streamer.getBoundingBox();
        // This covers the 3x3 columns around the centre, from the goal level to two blocks above
        // it, grown by 0.05.
        BoundingBox islandBox = new BoundingBox(centerX - 1, goalY, centerZ - 1, centerX + 2, goalY + 2, centerZ + 2).expand(0.05);
        return playerBox.overlaps(islandBox);
    }

    private int bouncyUpperY() {
        // The ceiling is 44 blocks above the goal height. Example: modeTarget 30 gives floorY +
        // 74.
        return floorY + Math.max(6, modeTarget + 4 + BOUNCY_VERTICAL_BUFFER);
    }

    private int gravityUpperY() {
        return floorY + Math.max(6, modeTarget + GRAVITY_FLIP_VERTICAL_BUFFER);
    }

    private void maybeSendGravityFlipResetMessage(Player player) {
        if (modeType != ModeType.GRAVITY_FLIP || player == null) {
            return;
        }
        if (elapsedTicks < gravityResetMessageUntilTick) {
            return;
        }
        // Repeat reset messages are suppressed for 60 ticks after one is sent.
        gravityResetMessageUntilTick = elapsedTicks + 60L;
        player.sendMessage(ChatColor.YELLOW + "Gravity Flip reset: you left the tower bounds, so you were sent back to the bottom.");
    }

    private boolean isStandingOnSlime(Player streamer) {
        if (streamer == null || world == null) {
            return false;
        }
        Location location = streamer.getLocation();
        // The check looks half a block below the feet at the centre and four corners ±0.32 out, so
        // standing on a slime edge still counts.
        double footY = location.getY() - 0.5;
        double x = location.getX();
        double z = location.getZ();
        return isSlimeFootBlock(x, footY, z)
                || isSlimeFootBlock(x + BOUNCY_CORNER_OFFSET, footY, z + BOUNCY_CORNER_OFFSET)
                || isSlimeFootBlock(x + BOUNCY_CORNER_OFFSET, footY, z - BOUNCY_CORNER_OFFSET)
                || isSlimeFootBlock(x - BOUNCY_CORNER_OFFSET, footY, z + BOUNCY_CORNER_OFFSET)
                || isSlimeFootBlock(x - BOUNCY_CORNER_OFFSET, footY, z - BOUNCY_CORNER_OFFSET);
    }

    private boolean isSlimeFootBlock(double x, double y, double z) {
        // Math.floor is used rather than a cast so negative coordinates map to the right block.
        // Example: -0.2 gives -1, where a cast would give 0.
        int blockX = (int) Math.floor(x);
        int blockY = (int) Math.floor(y);
        int blockZ = (int) Math.floor(z);
        return world.getBlockAt(blockX, blockY, blockZ).getType() == Material.SLIME_BLOCK;
    }

    private long packBouncyColumn(int x, int z) {
        // x goes in the high 32 bits, and z is masked so a negative z cannot sign-extend over x.
        // Example: x=1, z=-1 gives 0x00000001FFFFFFFF.
        return (((long) x) << 32) ^ (((long) z) & 0xFFFFFFFFL);
    }

    private Location bouncySpawnLocation(float yaw, float pitch) {
        // Math.floor(3.5) is 3, so the pad sits 3 blocks east of the centre.
        int spawnBlockX = centerX + (int) Math.floor(BOUNCY_SPAWN_SIDE_OFFSET);
        int spawnBlockZ = centerZ;

        // Keep the honey pad out from under the first bouncy platform.
        if (isUnderInitialBouncyPlatform(spawnBlockX, spawnBlockZ)) {
            // This moves the pad to 5 blocks east of the centre.
            spawnBlockX = centerX + PLAY_HALF - 1;
        }

        // The pad and its two blocks of headroom are rewritten on every call, so a setback to
        // spawn also rebuilds them.
        setTrackedType(spawnBlockX, floorY, spawnBlockZ, Material.HONEY_BLOCK);
        setTrackedType(spawnBlockX, floorY + 1, spawnBlockZ, Material.AIR);
        setTrackedType(spawnBlockX, floorY + 2, spawnBlockZ, Material.AIR);

        Location spawn = new Location(
                world,
                spawnBlockX + 0.5,
                floorY + 1.0,
                spawnBlockZ + 0.5,
                yaw,
                pitch
        );
        Location firstPadCenter = new Location(
                world,
                centerX + 0.5,
                floorY + 3.0,
                centerZ + 0.5
        );
        // This turns the spawn to face the first pad. The guard skips a near-zero direction
        // vector.
        Vector direction = firstPadCenter.toVector().subtract(spawn.toVector());
        if (direction.lengthSquared() > 0.0001) {
            spawn.setDirection(direction);
        }
        return spawn;
    }

    private boolean isUnderInitialBouncyPlatform(int x, int z) {
        return isInsideBouncyGoalPlatform(x, z);
    }

    private void equipNearBrokenElytra(Player streamer) {
        ItemStack elytra = new ItemStack(Material.ELYTRA, 1);
        ItemMeta meta = elytra.getItemMeta();
        if (meta instanceof Damageable damageable) {
            int maxDurability = elytra.getType().getMaxDurability();
            // This leaves the elytra one point of durability.
            damageable.setDamage(Math.max(0, maxDurability - 1));
            damageable.setDisplayName(ChatColor.RED + "Frayed Elytra");
            elytra.setItemMeta(damageable);
        } else if (meta != null) {
            meta.setDisplayName(ChatColor.RED + "Frayed Elytra");
            elytra.setItemMeta(meta);
        }
        streamer.getInventory().setChestplate(elytra);
    }

    /**
     * This clears slime in the 13x13 columns from the floor to the bouncy ceiling for the given
     * seconds and returns how many blocks it cleared.
     */
    private int clearAllBouncySlimeBlocks(int seconds) {
        int removed = 0;
        int maxY = bouncyUpperY();
        for (int x = centerX - PLAY_HALF; x <= centerX + PLAY_HALF; x++) {
            for (int y = floorY; y <= maxY; y++) {
                for (int z = centerZ - PLAY_HALF; z <= centerZ + PLAY_HALF; z++) {
                    if (world.getBlockAt(x, y, z).getType() == Material.SLIME_BLOCK) {
                        placeTemporaryBlock(x, y, z, Material.AIR, seconds);
                        removed++;
                    }
                }
            }
        }
        return removed;
    }

    private void buildReactorRushArena() {
        fillPlayableFloor(Material.QUARTZ_BLOCK, floorY);
        setTrackedType(centerX, floorY + 1, centerZ, Material.BEACON);
        reactorSockets.clear();
        // The sockets sit two blocks out from the beacon on each axis, and modeTarget later
        // becomes their count.
        int[][] socketOffsets = new int[][]{{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
        for (int[] offset : socketOffsets) {
            BlockKey key = new BlockKey(world.getName(), centerX + offset[0], floorY + 1, centerZ + offset[1]);
            reactorSockets.add(key);
        }
        reactorDoorBlocks.clear();
        for (int x = centerX - 3; x <= centerX + 3; x++) {
            for (int z = centerZ - 3; z <= centerZ + 3; z++) {
                boolean edge = x == centerX - 3 || x == centerX + 3 || z == centerZ - 3 || z == centerZ + 3;
                if (!edge) {
                    continue;
                }
                // Each wall side has a doorway at its midpoint. Doorway blocks are only recorded
                // here, and updateReactorDoors sets them.
                boolean doorway = (x == centerX && Math.abs(z - centerZ) == 3) || (z == centerZ && Math.abs(x - centerX) == 3);
                if (doorway) {
                    reactorDoorBlocks.add(new BlockKey(world.getName(), x, floorY + 1, z));
                    reactorDoorBlocks.add(new BlockKey(world.getName(), x, floorY + 2, z));
                    reactorDoorBlocks.add(new BlockKey(world.getName(), x, floorY + 3, z));
                } else {
                    setTrackedType(x, floorY + 1, z, Material.QUARTZ_BRICKS);
                    setTrackedType(x, floorY + 2, z, Material.QUARTZ_BRICKS);
                    setTrackedType(x, floorY + 3, z, Material.QUARTZ_BRICKS);
                }
            }
        }
        updateReactorDoors();
        updateReactorSocketVisuals();
        modeTarget = reactorSockets.size();
    }

    private void buildPortalShuffleArena() {
        fillPlayableFloor(Material.END_STONE_BRICKS, floorY);
        portalFrames.clear();
        portalDeadFrames.clear();
        portalRuneSlots.clear();
        portalPlacedRunes.clear();
        buildPortalShuffleOraclePedestal();
        buildPortalShuffleFrames();
        // The real frame is picked only after the frames are built, since it is drawn from the
        // alive ones.
        portalRealFrame = randomPortalShuffleAliveFrame();
        portalCommittedFrame = null;
        portalCommitLockLocation = null;
        portalHoldSeconds = 0;
        portalHintSlot = null;
        portalHintSeconds = 0;
        portalHintFalse = false;
        portalRevealSeconds = 0;
        portalRevealAll = false;
        portalSectorHint = null;
        portalSectorHintSeconds = 0;
        portalSectorHintFalse = false;
        updatePortalShuffleVisuals();
        modeProgress = countAlivePortalShuffleFrames();
        modeTarget = PORTAL_SHUFFLE_TOTAL_PORTALS;
    }

    private void buildHotPotatoArena() {
        fillPlayableFloor(Material.BLACKSTONE, floorY);
        hotPotatoSinkKeys.clear();
        hotPotatoCheckpointSinks.clear();
        for (int offset = -HOT_POTATO_SINK_OFFSET; offset <= HOT_POTATO_SINK_OFFSET; offset++) {
            setTrackedType(centerX + offset, floorY, centerZ, Material.POLISHED_BASALT);
            setTrackedType(centerX, floorY, centerZ + offset, Material.POLISHED_BASALT);
        }
        // The sinks sit at the four ends of the basalt cross, with a cauldron one above the floor
        // and air above that.
        int[][] sinkOffsets = new int[][]{{0, -HOT_POTATO_SINK_OFFSET}, {HOT_POTATO_SINK_OFFSET, 0}, {0, HOT_POTATO_SINK_OFFSET}, {-HOT_POTATO_SINK_OFFSET, 0}};
        for (int[] offset : sinkOffsets) {
            int sinkX = centerX + offset[0];
            int sinkZ = centerZ + offset[1];
            hotPotatoSinkKeys.add(new BlockKey(world.getName(), sinkX, floorY + 1, sinkZ));
            setTrackedType(sinkX, floorY, sinkZ, Material.POLISHED_BASALT);
            setTrackedType(sinkX, floorY + 1, sinkZ, Material.CAULDRON);
            setTrackedType(sinkX, floorY + 2, sinkZ, Material.AIR);
        }
        spawnLocation = ensureBreathableLocation(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5, 0f, 0f));
        modeTarget = 8;
        // The origin and the active sink must both be set before the fuse is computed, because the
        // fuse is derived from both.
        hotPotatoChargeOrigin = spawnLocation.clone();
        hotPotatoRevealSeconds = HOT_POTATO_REVEAL_SECONDS;
        retargetHotPotatoSink(false);
        bombFuse = hotPotatoFuseSeconds(hotPotatoChargeOrigin, hotPotatoActiveSink);
        refreshHotPotatoSinks();
    }

    private void buildGravityFlipArena() {
        fillPlayableFloor(GRAVITY_FLIP_BASE_MATERIAL, floorY);
        platformTiles.clear();
        clearGravityFlipAirspace();
        // The offsets circle the centre and then the centre itself, and the cycle repeats as the
        // tower rises.
        int[][] offsets = new int[][] {{3, 0}, {2, 2}, {0, 3}, {-2, 2}, {-3, 0}, {-2, -2}, {0, -3}, {2, -2}, {0, 0}};
        int y = floorY + GRAVITY_FLIP_PLATFORM_STEP;
        int index = 0;
        // Platforms go every 3 blocks from floorY + 3 and stop short of the goal. Example:
        // modeTarget 20 gives levels 3, 6, 9, 12 and 15. A modeTarget of 5 or less gives no
        // platforms.
        while (y < floorY + modeTarget - 2) {
            int[] offset = offsets[index % offsets.length];
            buildGravityPlatform(centerX + offset[0], centerZ + offset[1], y, 1, GRAVITY_FLIP_PLATFORM_MATERIAL);
            y += GRAVITY_FLIP_PLATFORM_STEP;
            index++;
        }
        buildGravityPlatform(centerX, centerZ, floorY + modeTarget, 2, GRAVITY_FLIP_GOAL_MATERIAL);
        setTrackedType(centerX, floorY + modeTarget + 1, centerZ, Material.BEACON);
        // The spawn is 5.5 blocks east of the centre. Yaw 90 faces negative X, toward the tower.
        spawnLocation = new Location(world, centerX + PLAY_HALF - 0.5, floorY + 1.0, centerZ + 0.5, 90f, 0f);
    }

    private void buildTntSpleefArena() {
        // All leftover spleef state is reset before the floor is rebuilt.
        clearTntSpleefEmergencyPlatform();
        clearTntSpleefAirspaceBelow();
        tntSpleefTiles.clear();
        tntSpleefChainDepths.clear();
        tntSpleefFloorKeys.clear();
        tntSpleefAccentTiles.clear();
        tntSpleefObsidianSeconds = 0;
        tntSpleefArmageddonShotsRemaining = 0;
        tntSpleefPendingArmageddonRestoreRatio = 0.0;
        tntSpleefNextDecaySecond = TNT_SPLEEF_AUTO_DECAY_INTERVAL_SECONDS;
        tntSpleefSupportTicks.clear();
        for (int x = playMinX(); x <= playMaxX(); x++) {
            for (int z = playMinZ(); z <= playMaxZ(); z++) {
                BlockKey key = new BlockKey(world.getName(), x, floorY, z);
                tntSpleefFloorKeys.add(key);
                // About 15% of the tiles are picked as accents.
                if (random.nextDouble() < TNT_SPLEEF_ACCENT_RATIO) {
                    tntSpleefAccentTiles.add(key);
                }
                setTntSpleefTileState(key, TntSpleefTileState.SOLID);
            }
        }
        modeTarget = tntSpleefFloorKeys.size();
        // Progress starts equal to the total tile count.
        modeProgress = modeTarget;
        spawnLocation = new Location(world, playMaxX() - 0.5, floorY + 1.0, centerZ + 0.5, 90f, 0f);
    }

    private int createTemporaryGravityPlatform(Player streamer, Material material, int seconds) {
        if (streamer == null) {
            return 0;
        }
        // The platform goes one block under the feet, never below the floor.
        int y = Math.max(floorY, streamer.getLocation().getBlockY() - 1);
        int placed = 0;
        for (int x = streamer.getLocation().getBlockX() - 1; x <= streamer.getLocation().getBlockX() + 1; x++) {
            for (int z = streamer.getLocation().getBlockZ() - 1; z <= streamer.getLocation().getBlockZ() + 1; z++) {
                // A tile is placed only if the space above it is inside the playable area.
                if (isInsidePlayable(x, y + 1, z)) {
                    platformTiles.add(new BlockKey(world.getName(), x, y, z));
                    placeTemporaryBlock(x, y, z, material, seconds);
                    placed++;
                }
            }
        }
        return placed;
    }

    private int createGravityWebTrap(Player streamer, int seconds) {
        if (streamer == null) {
            return 0;
        }
        // Vertical look is ignored. When looking straight up or down, the direction falls back to
        // +Z.
        var direction = streamer.getLocation().getDirection().setY(0);
        if (direction.lengthSquared() < 0.01) {
            direction = new Vector(0, 0, 1);
        }
        direction.normalize();
        // Rounding the unit vector picks the adjacent block ahead, diagonals included.
        int x = streamer.getLocation().getBlockX() + (int) Math.round(direction.getX());
        int y = streamer.getLocation().getBlockY() + 1;
        int z = streamer.getLocation().getBlockZ() + (int) Math.round(direction.getZ());
        // If the block ahead is outside the playable area, the web goes in the streamer's own
        // head-level block.
        if (!isInsidePlayable(x, y, z)) {
            x = streamer.getLocation().getBlockX();
            y = streamer.getLocation().getBlockY() + 1;
            z = streamer.getLocation().getBlockZ();
        }
        placeTemporaryBlock(x, y, z, Material.COBWEB, seconds);
        return 1;
    }

    private int createGravityWaterElevator(int seconds) {
        // The elevator column is one block inside the east edge.
        int x = centerX + playHalf() - 1;
        int z = centerZ;
        int placed = 0;
        // Soul sand under water forms an upward bubble column.
        placeTemporaryBlock(x, floorY, z, Material.SOUL_SAND, seconds);
        for (int y = floorY + 1; y <= floorY + modeTarget; y++) {
            if (isInsidePlayable(x, y, z)) {
                placeTemporaryBlock(x, y, z, Material.WATER, seconds);
                placed++;
            }
        }
        return placed;
    }

    private int spawnGravityFlipPhantom(Player streamer) {
        if (streamer == null || world == null) {
            return 0;
        }
        double minX = centerX - playHalf() + 0.5;
        double maxX = centerX + playHalf() + 0.5;
        double minZ = centerZ - playHalf() + 0.5;
        double maxZ = centerZ + playHalf() + 0.5;
        // This adds a random offset of -2 to 2 blocks on each horizontal axis, clamped to the
        // arena.
        double spawnX = Math.max(minX, Math.min(maxX, streamer.getLocation().getX() + random.nextInt(5) - 2));
        double spawnZ = Math.max(minZ, Math.min(maxZ, streamer.getLocation().getZ() + random.nextInt(5) - 2));
        // The phantom starts 5 blocks above the player, kept at least 6 above the floor and 2
        // below the gravity ceiling. If that ceiling is lower, the floor limit wins.
        double spawnY = Math.max(floorY + 6.0, Math.min(gravityUpperY() - 2.0, streamer.getLocation().getY() + 5));
        Location at = new Location(world, spawnX, spawnY, spawnZ, 0f, 0f);
        Entity entity = world.spawnEntity(at, EntityType.PHANTOM);
        spawnedEntities.add(entity.getUniqueId());
        if (entity instanceof LivingEntity living) {
            // Without this the phantom could despawn when the player moves away.
            living.setRemoveWhenFarAway(false);
        }
        if (entity instanceof Mob mob) {
            mob.setTarget(streamer);
        }
        return 1;
    }

	/**
	 * Removes tower blocks above the base floor, optionally keeping the goal layer at
	 * floorY+modeTarget. Only blocks that were not already air are counted.
	 */
	private int clearGravityTowerPlatforms(boolean preserveGoalIsland) {
		int removed = 0;
		int goalY = floorY + modeTarget;
		// Iterates a copy so changes to platformTiles during clearing cannot disturb the loop.
		for (BlockKey key : new ArrayList<>(platformTiles)) {
			boolean keepBase = key.y() == floorY;
			boolean keepGoal = preserveGoalIsland && key.y() == goalY;
			if (keepBase || keepGoal) {
				continue;
			}
			if (!world.getBlockAt(key.x(), key.y(), key.z()).getType().isAir()) {
				setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
				removed++;
			}
		}
		return removed;
	}

	/**
	 * Surges come faster as time runs out: every 7 s above 150 s left, every 6 s down to 91 s,
	 * then every 5 s.
	 */
	private int gravityAutoSurgeIntervalSeconds() {
		if (remainingSeconds <= 90) {
			return GRAVITY_FLIP_AUTO_SURGE_ENDGAME_INTERVAL;
		}
		if (remainingSeconds <= 150) {
			return GRAVITY_FLIP_AUTO_SURGE_MID_INTERVAL;
		}
		return GRAVITY_FLIP_AUTO_SURGE_BASE_INTERVAL;
	}

	private void triggerGravityAutoSurge(Player streamer) {
		if (streamer == null || world == null) {
			return;
		}

		// In the last 90 seconds the lift is higher and the sound is pitched higher.
		int liftBlocks = remainingSeconds <= 90 ? GRAVITY_FLIP_AUTO_SURGE_ENDGAME_BLOCKS : GRAVITY_FLIP_AUTO_SURGE_BASE_BLOCKS;
		launchBouncyStreamerSlowMotion(streamer, liftBlocks);

		Location burst = streamer.getLocation().add(0.0, 0.6, 0.0);
		world.spawnParticle(Particle.CLOUD, burst, 14, 0.35, 0.25, 0.35, 0.02);
		world.spawnParticle(Particle.END_ROD, burst.clone().add(0.0, 0.5, 0.0), 10, 0.2, 0.4, 0.2, 0.01);
		streamer.playSound(streamer.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.75f, remainingSeconds <= 90 ? 1.15f : 1.0f);
	}

	private void keepGravityFlipPhantomsInBounds(Player streamer) {
		if (modeType != ModeType.GRAVITY_FLIP || world == null) {
			return;
		}

		// The +0.5 puts the limits on the centres of the edge blocks. Y is held between 4 above
		// the floor and 2 below the upper limit.
		double minX = centerX - playHalf() + 0.5;
		double maxX = centerX + playHalf() + 0.5;
		double minZ = centerZ - playHalf() + 0.5;
		double maxZ = centerZ + playHalf() + 0.5;
		double minY = floorY + 4.0;
		double maxY = gravityUpperY() - 2.0;

		for (UUID uuid : new ArrayList<>(spawnedEntities)) {
			Entity entity = Bukkit.getEntity(uuid);
			if (entity == null || !entity.isValid() || entity.isDead() || entity.getType() != EntityType.PHANTOM || !entity.getWorld().equals(world)) {
				continue;
			}

			Location current = entity.getLocation();
			double targetX = Math.max(minX, Math.min(maxX, current.getX()));
			double targetY = Math.max(minY, Math.min(maxY, current.getY()));
			double targetZ = Math.max(minZ, Math.min(maxZ, current.getZ()));
			// Only a drift past 0.01 teleports, so phantoms already inside are left alone.
			boolean moved = Math.abs(targetX - current.getX()) > 0.01
				|| Math.abs(targetY - current.getY()) > 0.01
				|| Math.abs(targetZ - current.getZ()) > 0.01;

			if (moved) {
				entity.teleport(new Location(world, targetX, targetY, targetZ, current.getYaw(), current.getPitch()));
			}
			// The target is reset on every pass, even when the phantom was not moved.
			if (streamer != null && entity instanceof Mob mob) {
				mob.setTarget(streamer);
			}
		}
	}

	/**
	 * A 5 by 5 obsidian ring one block above the floor. Inside it, only the centre is set.
	 */
	private void buildPortalRing() {
		for (int x = centerX - 2; x <= centerX + 2; x++) {
			for (int z = centerZ - 2; z <= centerZ + 2; z++) {
				boolean edge = x == centerX - 2 || x == centerX + 2 || z == centerZ - 2 || z == centerZ + 2;
				if (edge) {
					setTrackedType(x, floorY + 1, z, Material.OBSIDIAN);
				}
			}
		}
		setTrackedType(centerX, floorY + 1, centerZ, Material.CRYING_OBSIDIAN);
	}

	/**
	 * A (2*radius+1) square, so radius 2 gives 25 blocks.
	 */
	private void placeCenterPlatform(Material material, int y, int radius) {
		for (int x = centerX - radius; x <= centerX + radius; x++) {
			for (int z = centerZ - radius; z <= centerZ + radius; z++) {
				setTrackedType(x, y, z, material);
			}
		}
	}

	/**
	 * Builds a perfect maze on a (2*playHalf+1) square grid. Odd cells are rooms, even cells are
	 * walls, and the outer ring always stays wall. With playHalf 7 the grid is 15 wide, rooms sit
	 * at indices 1 to 13, and the exit is at 13,13.
	 */
	private void generateMaze() {
		int playHalf = playHalf();
		int mazeWallHeight = mazeWallHeight();
		int size = (playHalf * 2) + 1;
		int minX = centerX - playHalf;
		int minZ = centerZ - playHalf;
		boolean[][] open = new boolean[size][size];

		// Carve passages with a randomized depth-first search over odd grid cells
		Deque<int[]> stack = new ArrayDeque<>();
		stack.push(new int[]{1, 1});
		open[1][1] = true;

		while (!stack.isEmpty()) {
			int[] cell = stack.peek();
			List<int[]> neighbors = new ArrayList<>();
			int[][] deltas = new int[][]{{2, 0}, {-2, 0}, {0, 2}, {0, -2}};
			for (int[] delta : deltas) {
				int nx = cell[0] + delta[0];
				int nz = cell[1] + delta[1];
				// Rejecting indices 0 and size-1 keeps the border solid. Skipping open cells means
				// each room is entered once, so the passages form a tree with exactly one route
				// between any two rooms.
				if (nx <= 0 || nx >= size - 1 || nz <= 0 || nz >= size - 1 || open[nx][nz]) {
					continue;
				}
				neighbors.add(new int[]{nx, nz});
			}

			if (neighbors.isEmpty()) {
				stack.pop();
				continue;
			}

			int[] next = neighbors.get(random.nextInt(neighbors.size()));
			// Two rooms are two cells apart, so their midpoint is the wall cell between them,
			// which is opened to join them.
			int wx = (cell[0] + next[0]) / 2;
			int wz = (cell[1] + next[1]) / 2;
			open[wx][wz] = true;
			open[next[0]][next[1]] = true;
			stack.push(next);
		}

		mazeWallTiles.clear();
		for (int gx = 0; gx < size; gx++) {
			for (int gz = 0; gz < size; gz++) {
				int wx = minX + gx;
				int wz = minZ + gz;
				// The start and exit corners are forced open.
				if (open[gx][gz] || (gx == 1 && gz == 1) || (gx == size - 2 && gz == size - 2)) {
					for (int dy = 1; dy <= mazeWallHeight; dy++) {
						clearTemporaryBlockOverride(wx, floorY + dy, wz);
						setTrackedType(wx, floorY + dy, wz, Material.AIR);
					}
					continue;
				}

				for (int dy = 1; dy <= mazeWallHeight; dy++) {
					clearTemporaryBlockOverride(wx, floorY + dy, wz);
					setTrackedType(wx, floorY + dy, wz, Material.STONE_BRICKS);
				}
				// Only one key per wall column is recorded, at floorY+1, whatever the wall height.
				mazeWallTiles.add(new BlockKey(world.getName(), wx, floorY + 1, wz));
			}
		}

		// size-2 is the last odd index, so the exit lies in a carved room at the corner opposite
		// the start.
		mazeExit = new Location(world, minX + size - 2 + 0.5, floorY + 1.0, minZ + size - 2 + 0.5);
		setTrackedType(mazeExit.getBlockX(), floorY, mazeExit.getBlockZ(), Material.BEACON);
		setTrackedType(mazeExit.getBlockX(), floorY + 1, mazeExit.getBlockZ(), Material.AIR);
		spawnLocation = resolveMazeSpawnLocation(minX, minZ);

		Player streamer = getStreamerPlayer();
		if (streamer != null) {
			streamer.teleport(spawnLocation);
		}
		placeMazeStartMarker(minX, minZ);
	}

	/**
	 * Every inner tile that is not on the path or a start or goal pad becomes a mine, so the
	 * carved path is the only walkable route. The sets must be cleared and the path built before
	 * the candidate scan.
	 */
	private void generateMinefield() {
		clearMinefieldMarkers();
		mineTiles.clear();
		fakeSafeMineTiles.clear();
		mineGuaranteedSafeTiles.clear();
		minePathTiles.clear();

		int startX = centerX;
		int startZ = minefieldStartZ();
		int goalX = centerX;
		int goalZ = minefieldGoalZ();
		spawnLocation = ensureBreathableLocation(new Location(world, startX + 0.5, floorY + 1.0, startZ + 0.5, 180.0f, 0.0f));
		mineGoal = new Location(world, goalX + 0.5, floorY + 1.0, goalZ + 0.5);

		buildMinefieldPath(startX, startZ, goalX, goalZ);
		addMinefieldSafePad(startX, startZ);
		addMinefieldSafePad(goalX, goalZ);

		List<BlockKey> mineCandidates = new ArrayList<>();
		for (int x = centerX - playHalf() + 1; x <= centerX + playHalf() - 1; x++) {
			for (int z = centerZ - playHalf() + 1; z <= centerZ + playHalf() - 1; z++) {
				BlockKey key = new BlockKey(world.getName(), x, floorY, z);
				if (!mineGuaranteedSafeTiles.contains(key)) {
					mineCandidates.add(key);
				}
			}
		}
		mineTiles.addAll(mineCandidates);

		setTrackedType(startX, floorY, startZ, Material.GOLD_BLOCK);
		setTrackedType(goalX, floorY, goalZ, Material.EMERALD_BLOCK);
		// The target counts steps, not tiles. A 30-tile path gives 29, and the value is never
		// below 1.
		modeTarget = Math.max(1, minePathTiles.size() - 1);
		modeProgress = 0;
	}

	private void handleMinefieldStep(Player player, Location to) {
		BlockKey key = new BlockKey(world.getName(), to.getBlockX(), floorY, to.getBlockZ());
		// The goal is checked before mines, so stepping on it always ends the round.
		if (mineGoal != null && to.getBlockX() == mineGoal.getBlockX() && to.getBlockZ() == mineGoal.getBlockZ()) {
			finishRound(true, "reached the minefield goal");
			return;
		}

		if (!mineTiles.contains(key)) {
			return;
		}

		// A mine is spent once stepped on, even when immunity absorbs it.
		mineTiles.remove(key);
		fakeSafeMineTiles.remove(key);
		world.spawnParticle(Particle.EXPLOSION, to.clone().add(0.0, 0.5, 0.0), 4, 0.1, 0.1, 0.1, 0.0);
		world.playSound(to, Sound.ENTITY_GENERIC_EXPLODE, 0.9f, 1.2f);

		if (minefieldImmunitySeconds > 0) {
			world.spawnParticle(Particle.TOTEM_OF_UNDYING, to.clone().add(0.0, 0.9, 0.0), 12, 0.2, 0.35, 0.2, 0.02);
			player.playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 0.7f, 1.6f);
			return;
		}

		teleportToMinefieldStart(player);
		player.sendMessage(ChatColor.RED + "You triggered a mine and were sent back to the start.");
		// Clearing velocity and fall distance means the respawn starts at rest and carries no fall
		// damage.
		player.setVelocity(new Vector(0.0, 0.0, 0.0));
		player.setFallDistance(0.0f);
	}

	private boolean disarmNearestMine(Location location) {
		BlockKey nearest = mineTiles.stream()
			.min(Comparator.comparingDouble(key -> distanceSq(key, location)))
			.orElse(null);
		if (nearest == null) {
			return false;
		}

		mineTiles.remove(nearest);
		fakeSafeMineTiles.remove(nearest);
		setTrackedType(nearest.x(), nearest.y() + 1, nearest.z(), Material.AIR);
		return true;
	}

	private boolean armMineNear(Location location) {
		if (location == null) {
			return false;
		}

		List<BlockKey> candidates = new ArrayList<>();
		for (int x = location.getBlockX() - 2; x <= location.getBlockX() + 2; x++) {
			// Relative to travel toward lower Z, this window covers one row ahead and two behind,
			// five columns wide.
			for (int z = location.getBlockZ() - 1; z <= location.getBlockZ() + 2; z++) {
				if (!isMinefieldInnerTile(x, z)) {
					continue;
				}
				if (x == location.getBlockX() && z == location.getBlockZ()) {
					continue;
				}
				BlockKey key = new BlockKey(world.getName(), x, floorY, z);
				// The start and goal rows are never armed, and the player's own tile is skipped
				// above.
				if (isMinefieldProtectedTile(key)) {
					continue;
				}
				candidates.add(key);
			}
		}

		// Draws without replacement and stops at the first tile that was not already a mine.
		// Returns false if every candidate already was one.
		while (!candidates.isEmpty()) {
			BlockKey key = candidates.remove(random.nextInt(candidates.size()));
			if (mineTiles.add(key)) {
				return true;
			}
		}
		return false;
	}

	private void markRandomSafeTile() {
		revealMinefieldPathAhead(spawnLocation, 1, 8);
	}

	private void markRandomMineAsFakeSafe() {
		placeFakeSafeTilesAhead(spawnLocation, 1, 8);
	}

	private void showSafeTilesAround(Location location, int count) {
		revealMinefieldPathAhead(location, count, 12);
	}

	private int clearMinePercentage(double ratio) {
		// The ratio is clamped to 0..1 and rounded up, so 10 mines at 0.25 clears 3. Mines are
		// taken in set order, not at random.
		int target = (int) Math.ceil(mineTiles.size() * Math.max(0.0, Math.min(1.0, ratio)));
		int cleared = 0;
		while (cleared < target && !mineTiles.isEmpty()) {
			BlockKey key = mineTiles.stream().findAny().orElse(null);
			if (key == null) {
				break;
			}
			mineTiles.remove(key);
			fakeSafeMineTiles.remove(key);
			setTrackedType(key.x(), floorY + 1, key.z(), Material.AIR);
			cleared++;
		}
		return cleared;
	}

	private void clearCenterLaneMines() {
		mineTiles.removeIf(key -> key.x() == centerX);
	}

	private int activateMinefieldShieldLane(Player streamer, int count, int seconds) {
		if (streamer == null) {
			return 0;
		}
		return revealMinefieldPathAhead(streamer.getLocation(), count, seconds);
	}

	private int detonateMineClusterAhead(Player streamer, double radius) {
		if (streamer == null) {
			return 0;
		}

		// Only horizontal facing counts. Looking straight up or down falls back to -Z, toward the
		// goal. The blast centre is 3 blocks ahead.
		Vector direction = streamer.getLocation().getDirection().setY(0.0);
		if (direction.lengthSquared() < 0.01) {
			direction = new Vector(0, 0, -1);
		}
		direction.normalize().multiply(3.0);
		Location target = streamer.getLocation().clone().add(direction);
		return detonateMinesNear(target, radius, false);
	}

	private int detonateMinesNear(Location location, double radius, boolean removeOnly) {
		double radiusSq = radius * radius;
		// Matches are collected into a list first, so nothing is removed from the set while it is
		// being streamed.
		List<BlockKey> impacted = mineTiles.stream()
			.filter(key -> {
				double dx = key.x() + 0.5 - location.getX();
				double dz = key.z() + 0.5 - location.getZ();
				return (dx * dx) + (dz * dz) <= radiusSq;
			})
			.toList();

		for (BlockKey key : impacted) {
			mineTiles.remove(key);
			fakeSafeMineTiles.remove(key);
			if (!removeOnly) {
				world.spawnParticle(Particle.EXPLOSION, key.x() + 0.5, floorY + 0.8, key.z() + 0.5, 1, 0.1, 0.1, 0.1, 0.0);
			}
		}
		return impacted.size();
	}

	private void reshuffleMinefield() {
		generateMinefield();
	}

	/**
	 * The start is on the last inner row at +Z and the goal is on the first at -Z, so travel runs
	 * toward lower Z.
	 */
	private int minefieldStartZ() {
		return centerZ + playHalf() - 1;
	}

	private int minefieldGoalZ() {
		return centerZ - playHalf() + 1;
	}

	private boolean isMinefieldInnerTile(int x, int z) {
		return x >= centerX - playHalf() + 1
			&& x <= centerX + playHalf() - 1
			&& z >= centerZ - playHalf() + 1
			&& z <= centerZ + playHalf() - 1;
	}

	private boolean isMinefieldProtectedTile(BlockKey key) {
		return key == null || key.z() == minefieldStartZ() || key.z() == minefieldGoalZ();
	}

	private void buildMinefieldPath(int startX, int startZ, int goalX, int goalZ) {
		addMinefieldPathTile(startX, startZ);

		List<int[]> checkpoints = new ArrayList<>();
		// Checkpoints split the rows between start and goal evenly. With 18 rows and 5 segments
		// they sit 4, 7, 11 and 14 rows past the start, each at a random X within lateralSwing of
		// the centre.
		int travelRows = Math.max(1, startZ - goalZ);
		int segmentCount = Math.max(4, (minefieldInnerDiameter() / 4) + 1);
		int lateralSwing = Math.max(4, playHalf() - 2);
		for (int segment = 1; segment < segmentCount; segment++) {
			int checkpointZ = startZ - (int) Math.round((travelRows * segment) / (double) segmentCount);
			checkpointZ = Math.max(goalZ, checkpointZ);
			int checkpointX = randomBetween(centerX - lateralSwing, centerX + lateralSwing);
			checkpoints.add(new int[]{checkpointX, checkpointZ});
		}
		checkpoints.add(new int[]{goalX, goalZ});

		int currentX = startX;
		int currentZ = startZ;
		for (int[] checkpoint : checkpoints) {
			// Each step moves one block along one axis, so the path is edge-connected. Checkpoint
			// Z never increases, so the walker never moves south and every loop ends.
			while (currentX != checkpoint[0] || currentZ != checkpoint[1]) {
				boolean canMoveNorth = currentZ > checkpoint[1];
				// While X still differs, it moves north 65% of the time, which gives a staircase
				// rather than an L shape.
				boolean moveNorth = canMoveNorth && (currentX == checkpoint[0] || random.nextDouble() < 0.65);
				if (moveNorth) {
					currentZ--;
				} else if (currentX < checkpoint[0]) {
					currentX++;
				} else if (currentX > checkpoint[0]) {
					currentX--;
				} else if (canMoveNorth) {
					currentZ--;
				}
				addMinefieldPathTile(currentX, currentZ);
			}
		}
	}

	private void addMinefieldPathTile(int x, int z) {
		BlockKey key = new BlockKey(world.getName(), x, floorY, z);
		// The list keeps first-visit order without duplicates, so a tile's index is its progress
		// along the path.
		if (!minePathTiles.contains(key)) {
			minePathTiles.add(key);
		}
		mineGuaranteedSafeTiles.add(key);
	}

	private void addMinefieldSafePad(int padCenterX, int padZ) {
		for (int x = padCenterX - 1; x <= padCenterX + 1; x++) {
			if (!isMinefieldInnerTile(x, padZ)) {
				continue;
			}
			mineGuaranteedSafeTiles.add(new BlockKey(world.getName(), x, floorY, padZ));
		}
	}

	private void addMinefieldSidePockets() {
		// The first and last path tiles are skipped. At most one pocket is added beside each
		// chosen tile, trying a random side first.
		for (int i = 1; i < minePathTiles.size() - 1; i++) {
			if (random.nextDouble() > 0.45) {
				continue;
			}
			BlockKey key = minePathTiles.get(i);
			int offset = random.nextBoolean() ? -1 : 1;
			BlockKey[] pockets = new BlockKey[]{
				new BlockKey(world.getName(), key.x() + offset, floorY, key.z()),
				new BlockKey(world.getName(), key.x() - offset, floorY, key.z())
			};
			for (BlockKey pocket : pockets) {
				if (!isMinefieldInnerTile(pocket.x(), pocket.z())) {
					continue;
				}
				if (mineGuaranteedSafeTiles.contains(pocket)) {
					continue;
				}
				mineGuaranteedSafeTiles.add(pocket);
				break;
			}
		}
	}

	private int revealMinefieldPathAhead(Location location, int count, int seconds) {
		if (location == null || world == null || minePathTiles.isEmpty()) {
			return 0;
		}

		// Starts one tile past the nearest path tile, so the reveal points ahead rather than under
		// the player. May place fewer than count.
		int startIndex = Math.max(0, findNearestMinefieldPathIndex(location, false));
		if (minePathTiles.size() > 1) {
			startIndex = Math.min(minePathTiles.size() - 1, startIndex + 1);
		}

		int revealed = 0;
		for (int i = startIndex; i < minePathTiles.size() && revealed < count; i++) {
			BlockKey key = minePathTiles.get(i);
			// Mined path tiles, tiles already marked and the goal are left bare.
			if (mineTiles.contains(key) || isMinefieldMarkerActive(key) || isMinefieldGoalTile(key)) {
				continue;
			}
			placeStackingTemporaryBlock(key.x(), floorY + 1, key.z(), Material.LIME_CARPET, seconds);
			revealed++;
		}
		return revealed;
	}

	private int revealMinefieldRemainingPath(Location location, int seconds) {
		if (location == null || minePathTiles.isEmpty()) {
			return 0;
		}

		// Unlike the ahead reveal, this includes the nearest tile itself and has no count limit.
		int startIndex = Math.max(0, findNearestMinefieldPathIndex(location, false));
		int revealed = 0;
		for (int i = startIndex; i < minePathTiles.size(); i++) {
			BlockKey key = minePathTiles.get(i);
			if (mineTiles.contains(key) || isMinefieldMarkerActive(key) || isMinefieldGoalTile(key)) {
				continue;
			}
			placeStackingTemporaryBlock(key.x(), floorY + 1, key.z(), Material.LIME_CARPET, seconds);
			revealed++;
		}
		return revealed;
	}

	private int reinforceMinefieldRemainingPath(Location location, int seconds) {
		if (location == null || minePathTiles.isEmpty()) {
			return 0;
		}

		int startIndex = Math.max(0, findNearestMinefieldPathIndex(location, false));
		int revealed = 0;
		for (int i = startIndex; i < minePathTiles.size(); i++) {
			BlockKey key = minePathTiles.get(i);
			// Active markers are not skipped, so tiles that already carry one get another stacked
			// on.
			if (mineTiles.contains(key) || isMinefieldGoalTile(key)) {
				continue;
			}
			placeStackingTemporaryBlock(key.x(), floorY + 1, key.z(), Material.LIME_CARPET, seconds);
			revealed++;
		}
		return revealed;
	}

	private int placeFakeSafeTilesAhead(Location location, int count, int seconds) {
		if (world == null || mineTiles.isEmpty()) {
			return 0;
		}

		Location reference = location == null ? spawnLocation : location;
		// Prefers mines no more than one row behind the reference, nearest first. If none qualify,
		// any mine may be marked, in set order.
		List<BlockKey> candidates = mineTiles.stream()
			.filter(key -> reference == null || key.z() <= reference.getBlockZ() + 1)
			.sorted(Comparator.comparingDouble(key -> reference == null ? 0.0 : distanceSq(key, reference)))
			.toList();
		if (candidates.isEmpty()) {
			candidates = new ArrayList<>(mineTiles);
		}

		int marked = 0;
		for (BlockKey key : candidates) {
			if (marked >= count) {
				break;
			}
			if (isMinefieldMarkerActive(key)) {
				continue;
			}
			// The decoy uses the same lime carpet as real safe tiles.
			fakeSafeMineTiles.add(key);
			placeStackingTemporaryBlock(key.x(), floorY + 1, key.z(), Material.LIME_CARPET, seconds);
			marked++;
		}
		return marked;
	}

    /**
     * Collects up to count distinct mines inside a square of laneRadius around each path tile,
     * walking forward from the nearest path index. Only after that are they removed along with
     * their markers. The linked set drops repeats from overlapping squares and keeps path order.
     */
    private int clearMinesNearPathAhead(Location location, int count, int laneRadius) {
        if (location == null || minePathTiles.isEmpty() || count <= 0) {
            return 0;
        }
        int startIndex = Math.max(0, findNearestMinefieldPathIndex(location, false));
        Set<BlockKey> impacted = new LinkedHashSet<>();
        for (int i = startIndex; i < minePathTiles.size() && impacted.size() < count; i++) {
            BlockKey path = minePathTiles.get(i);
            for (int dx = -laneRadius; dx <= laneRadius && impacted.size() < count; dx++) {
                for (int dz = -laneRadius; dz <= laneRadius && impacted.size() < count; dz++) {
                    int x = path.x() + dx;
                    int z = path.z() + dz;
                    if (!isMinefieldInnerTile(x, z)) {
                        continue;
                    }
                    // Mines are keyed at floorY, while their carpet markers sit one block higher.
                    BlockKey key = new BlockKey(world.getName(), x, floorY, z);
                    if (mineTiles.contains(key)) {
                        impacted.add(key);
                    }
                }
            }
        }
        int cleared = 0;
        for (BlockKey key : impacted) {
            mineTiles.remove(key);
            fakeSafeMineTiles.remove(key);
            setTrackedType(key.x(), floorY + 1, key.z(), Material.AIR);
            cleared++;
        }
        return cleared;
    }

    private int clearMinesAlongPathAhead(Location location, int count) {
        if (location == null || minePathTiles.isEmpty()) {
            return 0;
        }
        int startIndex = Math.max(0, findNearestMinefieldPathIndex(location, false));
        int cleared = 0;
        for (int i = startIndex; i < minePathTiles.size() && cleared < count; i++) {
            BlockKey key = minePathTiles.get(i);
            // Only path tiles that actually held a mine count toward count.
            if (mineTiles.remove(key)) {
                fakeSafeMineTiles.remove(key);
                setTrackedType(key.x(), floorY + 1, key.z(), Material.AIR);
                cleared++;
            }
        }
        return cleared;
    }

    /**
     * Only the mine bookkeeping is removed; any marker block above stays in place.
     */
    private void clearMineAt(Location location) {
        if (location == null) {
            return;
        }
        BlockKey key = new BlockKey(world.getName(), location.getBlockX(), floorY, location.getBlockZ());
        mineTiles.remove(key);
        fakeSafeMineTiles.remove(key);
    }

    /**
     * Ties keep the earliest index. If every tile is skipped because requireCurrentSafe is set, 0
     * is still returned.
     */
    private int findNearestMinefieldPathIndex(Location location, boolean requireCurrentSafe) {
        if (location == null || minePathTiles.isEmpty()) {
            return -1;
        }
        int bestIndex = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < minePathTiles.size(); i++) {
            BlockKey key = minePathTiles.get(i);
            if (requireCurrentSafe && mineTiles.contains(key)) {
                continue;
            }
            double distance = distanceSq(key, location);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Moves back at least one path step, then keeps stepping back past mined tiles, but never
     * below index 0, even if that tile is mined. For example, current 10 with steps 3 targets 7;
     * if 7 and 6 are mined, the player lands on 5 and 5 is returned.
     */
    private int pushMinefieldPlayerBack(Player player, int steps) {
        if (player == null || minePathTiles.isEmpty()) {
            return 0;
        }
        int currentIndex = Math.max(0, findNearestMinefieldPathIndex(player.getLocation(), false));
        int targetIndex = Math.max(0, currentIndex - Math.max(1, steps));
        while (targetIndex > 0 && mineTiles.contains(minePathTiles.get(targetIndex))) {
            targetIndex--;
        }
        BlockKey target = minePathTiles.get(targetIndex);
        // The player is placed at the block centre, one above the floor, and keeps their facing.
        Location destination = ensureBreathableLocation(new Location(
                world,
                target.x() + 0.5D,
                floorY + 1.0D,
                target.z() + 0.5D,
                player.getLocation().getYaw(),
                player.getLocation().getPitch()));
        player.teleport(destination);
        return Math.max(0, currentIndex - targetIndex);
    }

    private void teleportToMinefieldStart(Player player) {
        if (player == null || spawnLocation == null) {
            return;
        }
        clearHostilesInArena();
        enforceMinefieldNoSprint(player);
        player.teleport(spawnLocation);
    }

    private void enforceMinefieldNoSprint(Player player) {
        if (player == null) {
            return;
        }
        player.setSprinting(false);
        // A hunger level of 6 or below is where vanilla stops sprinting. Both values are only ever
        // lowered here, never raised.
        if (player.getFoodLevel() > MINEFIELD_NO_SPRINT_FOOD_LEVEL) {
            player.setFoodLevel(MINEFIELD_NO_SPRINT_FOOD_LEVEL);
        }
        if (player.getSaturation() > 0.0F) {
            player.setSaturation(0.0F);
        }
    }

    private void restoreMinefieldMovementState(Player player) {
        if (player == null) {
            return;
        }
        player.setSprinting(false);
        // 20 is the vanilla maximum for both food and saturation.
        player.setFoodLevel(20);
        player.setSaturation(20.0F);
    }

    /**
     * Grants stack. A negative stored value counts as 0, and at least one second is added, so 3
     * left plus a grant of 0 gives 4.
     */
    private int grantMinefieldImmunity(int seconds) {
        minefieldImmunitySeconds = Math.max(0, minefieldImmunitySeconds) + Math.max(1, seconds);
        return minefieldImmunitySeconds;
    }

    private int minefieldRowsLeft(Location location) {
        if (location == null || mineGoal == null) {
            return 0;
        }
        // Rows are counted toward smaller Z. Being level with or past the goal gives 0.
        return Math.max(0, location.getBlockZ() - mineGoal.getBlockZ());
    }

    /**
     * Drops timed-revert bookkeeping for the marker layer and removes any carpet there, across the
     * whole play square including its edge.
     */
    private void clearMinefieldMarkers() {
        if (world == null) {
            return;
        }
        for (int x = centerX - playHalf(); x <= centerX + playHalf(); x++) {
            for (int z = centerZ - playHalf(); z <= centerZ + playHalf(); z++) {
                BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
                timedReverts.remove(key);
                timedRevertMaterials.remove(key);
                Material type = world.getBlockAt(x, floorY + 1, z).getType();
                if (type.name().endsWith("_CARPET")) {
                    setTrackedType(x, floorY + 1, z, Material.AIR);
                }
            }
        }
    }

    private int minefieldInnerDiameter() {
        // Excludes the outer ring. For example, playHalf 12 gives 23.
        return playHalf() * 2 - 1;
    }

    private int minefieldTargetMineCount() {
        // 529 is 23 squared, so playHalf 12 gives the base 65 mines. playHalf 16 gives 31 squared,
        // 961, which scales to about 118. The count never drops below 65.
        double scale = (minefieldInnerDiameter() * minefieldInnerDiameter()) / 529.0D;
        return Math.max(MINEFIELD_TOTAL_MINES, (int) Math.round(MINEFIELD_TOTAL_MINES * scale));
    }

    private boolean isMinefieldMarkerActive(BlockKey key) {
        if (world == null || key == null) {
            return false;
        }
        return world.getBlockAt(key.x(), floorY + 1, key.z()).getType() == Material.LIME_CARPET;
    }

    private boolean isMinefieldGoalTile(BlockKey key) {
        if (key == null || mineGoal == null) {
            return false;
        }
        return key.x() == mineGoal.getBlockX() && key.z() == mineGoal.getBlockZ();
    }

    private int tileChaosTileCount() {
        // Includes the edge ring. For example, playHalf 12 gives 25 x 25 = 625 tiles.
        int diameter = playHalf() * 2 + 1;
        return diameter * diameter;
    }

    private int tileChaosSpinIntervalSeconds() {
        if (remainingSeconds <= 45) {
            return 4;
        }
        if (remainingSeconds <= 105) {
            return 5;
        }
        return 6;
    }

    private int tileChaosCollapseSeconds() {
        // Collapsed tiles stay open longer in the last 45 seconds.
        return remainingSeconds <= 45 ? TILE_CHAOS_ENDGAME_COLLAPSE_SECONDS : TILE_CHAOS_COLLAPSE_SECONDS;
    }

    private int tileChaosBaseHazardCount() {
        if (remainingSeconds <= 45) {
            return 10;
        }
        if (remainingSeconds <= 105) {
            return 8;
        }
        return 6;
    }

    /**
     * While warnings are pending, this reports the time until the earliest one resolves. After
     * that it reports the earliest rebuild, and only when both maps are empty does it report the
     * next spin.
     */
    private int tileChaosSecondsUntilNextSpin() {
        int now = currentSecond();
        if (!tileChaosWarningTiles.isEmpty()) {
            return Math.max(0, tileChaosWarningTiles.values().stream()
                    .mapToInt(TileChaosHazardState::resolveSecond)
                    .min()
                    .orElse(now) - now);
        }
        if (!tileChaosCollapsedTiles.isEmpty()) {
            return Math.max(0, tileChaosCollapsedTiles.values().stream()
                    .mapToInt(TileChaosHazardState::resolveSecond)
                    .min()
                    .orElse(now) - now);
        }
        return Math.max(0, tileChaosNextSpinSecond - now);
    }

    private String tileChaosPhase() {
        if (!tileChaosWarningTiles.isEmpty()) {
            return "warning";
        }
        if (!tileChaosCollapsedTiles.isEmpty()) {
            return "collapsed";
        }
        return "idle";
    }

    private void resolveTileChaosWarnings(int now) {
        if (tileChaosWarningTiles.isEmpty()) {
            return;
        }
        // Due keys are collected into a list first so the map is not changed while its entries are
        // being streamed.
        List<BlockKey> toCollapse = tileChaosWarningTiles.entrySet().stream()
                .filter(entry -> entry.getValue().resolveSecond() <= now)
                .map(Map.Entry::getKey)
                .toList();
        for (BlockKey key : toCollapse) {
            TileChaosHazardState state = tileChaosWarningTiles.remove(key);
            if (state == null) {
                continue;
            }
            // Each pending auto-repair saves one due tile from collapsing and restores it instead.
            // Once the counter reaches zero, the remaining due tiles collapse.
            if (tileChaosPendingAutoRepairs > 0) {
                tileChaosPendingAutoRepairs--;
                setTrackedType(key.x(), key.y(), key.z(), resolveTileChaosRestoreMaterial(key, state, now));
                world.spawnParticle(Particle.BLOCK, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5, 8, 0.18, 0.18, 0.18,
                        Material.WHITE_STAINED_GLASS.createBlockData());
                continue;
            }
            setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
            world.spawnParticle(Particle.BLOCK, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5, 8, 0.18, 0.18, 0.18,
                    Material.RED_STAINED_GLASS.createBlockData());
            // A collapsed tile stays air for at least one second. Its new state keeps the captured
            // materials, and collapseSeconds is set to 0 because it has already been used.
            tileChaosCollapsedTiles.put(key, new TileChaosHazardState(
                    state.activeMaterial(),
                    state.fallbackMaterial(),
                    state.followTemporaryOverride(),
                    now + Math.max(1, state.collapseSeconds()),
                    0));
        }
    }

    private void resolveTileChaosRebuilds(int now) {
        if (tileChaosCollapsedTiles.isEmpty()) {
            return;
        }
        List<BlockKey> toRebuild = tileChaosCollapsedTiles.entrySet().stream()
                .filter(entry -> entry.getValue().resolveSecond() <= now)
                .map(Map.Entry::getKey)
                .toList();
        for (BlockKey key : toRebuild) {
            TileChaosHazardState state = tileChaosCollapsedTiles.remove(key);
            if (state == null) {
                continue;
            }
            setTrackedType(key.x(), key.y(), key.z(), resolveTileChaosRestoreMaterial(key, state, now));
        }
    }

    private void syncTileChaosIntegrity() {
        int intact = 0;
        for (int x = centerX - playHalf(); x <= centerX + playHalf(); x++) {
            for (int z = centerZ - playHalf(); z <= centerZ + playHalf(); z++) {
                if (world.getBlockAt(x, floorY, z).getType() != Material.AIR) {
                    intact++;
                }
            }
        }
        modeTarget = tileChaosTileCount();
        modeProgress = intact;
    }

    /**
     * While the tile's temporary override is still running at now, the override material is put
     * back. Once it has expired, the fallback is used. A null state gives white stained glass.
     */
    private Material resolveTileChaosRestoreMaterial(BlockKey key, TileChaosHazardState state, int now) {
        if (state == null) {
            return Material.WHITE_STAINED_GLASS;
        }
        if (state.followTemporaryOverride()) {
            Integer revertAt = timedReverts.get(key);
            if (revertAt != null && revertAt > now) {
                return state.activeMaterial();
            }
        }
        return state.fallbackMaterial();
    }

    private void clearTileChaosHazardState(BlockKey key) {
        tileChaosWarningTiles.remove(key);
        tileChaosCollapsedTiles.remove(key);
    }

    private boolean isTileChaosIntact(BlockKey key) {
        return key != null && world.getBlockAt(key.x(), key.y(), key.z()).getType() != Material.AIR;
    }

    private boolean isTileChaosFortified(BlockKey key) {
        if (key == null) {
            return false;
        }
        Material type = world.getBlockAt(key.x(), key.y(), key.z()).getType();
        // Fortified means a timed revert is pending and the block is bedrock or obsidian. Either
        // condition alone is not enough.
        return timedReverts.containsKey(key) && (type == Material.BEDROCK || type == Material.OBSIDIAN);
    }

    private BlockKey tileChaosFloorKeyAt(int x, int z) {
        // The standing space above the floor is checked, but the key returned is for the floor
        // block.
        if (!isInsidePlayable(x, floorY + 1, z)) {
            return null;
        }
        return new BlockKey(world.getName(), x, floorY, z);
    }

    // Picks the longest run (up to two tiles) of intact floor in one direction next to the streamer,
    // which is kept free of hazards so there is always a way out.
    private Set<BlockKey> chooseTileChaosEscapeCluster(Player streamer) {
        Set<BlockKey> reserved = new HashSet<>();
        if (streamer == null) {
            return reserved;
        }
        BlockKey current = tileChaosFloorKeyAt(streamer.getLocation().getBlockX(), streamer.getLocation().getBlockZ());
        if (current == null) {
            return reserved;
        }
        int[][] directions = new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        List<int[]> order = new ArrayList<>(Arrays.asList(directions));
        // Shuffling before the strict greater-than test below makes ties between equally long runs
        // fall to a random direction.
        Collections.shuffle(order, random);
        int bestRun = 0;
        List<BlockKey> best = List.of();
        for (int[] direction : order) {
            List<BlockKey> candidate = new ArrayList<>();
            for (int step = 1; step <= 2; step++) {
                BlockKey next = tileChaosFloorKeyAt(current.x() + direction[0] * step, current.z() + direction[1] * step);
                if (next == null || !isTileChaosIntact(next)) {
                    break;
                }
                candidate.add(next);
            }
            if (candidate.size() <= bestRun) {
                continue;
            }
            bestRun = candidate.size();
            best = candidate;
        }
        reserved.addAll(best);
        return reserved;
    }

    private List<BlockKey> selectTileChaosSpinTargets(Player streamer, int desiredCount) {
        Set<BlockKey> selected = new LinkedHashSet<>();
        Set<BlockKey> reserved = chooseTileChaosEscapeCluster(streamer);
        BlockKey current = streamer == null ? null : tileChaosFloorKeyAt(streamer.getLocation().getBlockX(), streamer.getLocation().getBlockZ());
        // The tile under the streamer is only targeted when an escape run was found,
        // currentSecond() is at least 8, and the tile is intact and not fortified. It is added
        // without checking desiredCount.
        if (current != null && !reserved.isEmpty() && currentSecond() >= 8 && isTileChaosIntact(current) && !isTileChaosFortified(current)) {
            selected.add(current);
        }
        List<BlockKey> nearby = new ArrayList<>();
        List<BlockKey> all = new ArrayList<>();
        for (int x = centerX - playHalf(); x <= centerX + playHalf(); x++) {
            for (int z = centerZ - playHalf(); z <= centerZ + playHalf(); z++) {
                BlockKey key = new BlockKey(world.getName(), x, floorY, z);
                if (!isTileChaosIntact(key) || isTileChaosFortified(key) || reserved.contains(key) || selected.contains(key)) {
                    continue;
                }
                all.add(key);
                // Chebyshev distance of at most 2 is a 5x5 square around the streamer. These tiles
                // are offered first so hazards land close to the streamer.
                if (streamer != null && Math.max(
                        Math.abs(x - streamer.getLocation().getBlockX()),
                        Math.abs(z - streamer.getLocation().getBlockZ())) <= 2) {
                    nearby.add(key);
                }
            }
        }
        Collections.shuffle(nearby, random);
        for (BlockKey key : nearby) {
            if (selected.size() >= desiredCount) {
                break;
            }
            selected.add(key);
        }
        // The full list also contains the nearby tiles. The linked set ignores repeats, so tiles
        // already picked are not counted twice. The result can be shorter than desiredCount.
        Collections.shuffle(all, random);
        for (BlockKey key : all) {
            if (selected.size() >= desiredCount) {
                break;
            }
            selected.add(key);
        }
        return new ArrayList<>(selected);
    }

    /**
     * Tiles that are air, fortified or already collapsed are skipped. A tile that is already
     * warned keeps the materials it first captured. Its resolve second and collapse length can
     * only be pushed later or longer, never shortened.
     */
    private void queueTileChaosWarnings(Collection<BlockKey> keys, int warningSeconds, int collapseSeconds) {
        int now = currentSecond();
        for (BlockKey key : keys) {
            if (key == null || !isTileChaosIntact(key) || isTileChaosFortified(key) || tileChaosCollapsedTiles.containsKey(key)) {
                continue;
            }
            TileChaosHazardState existing = tileChaosWarningTiles.get(key);
            if (existing != null) {
                tileChaosWarningTiles.put(key, new TileChaosHazardState(
                        existing.activeMaterial(),
                        existing.fallbackMaterial(),
                        existing.followTemporaryOverride(),
                        Math.max(existing.resolveSecond(), now + Math.max(1, warningSeconds)),
                        Math.max(existing.collapseSeconds(), collapseSeconds)));
                continue;
            }
            // The block type is read here, before it is turned to red glass below, so the tile can
            // be restored to what it was rather than to the warning glass.
            Material activeMaterial = world.getBlockAt(key.x(), key.y(), key.z()).getType();
            boolean followTemporaryOverride = timedReverts.containsKey(key);
            // If a timed revert is pending, the tile later falls back to the material that revert
            // would restore, or white stained glass if none is recorded. Otherwise it falls back
            // to its current type.
            Material fallbackMaterial = followTemporaryOverride
                    ? timedRevertMaterials.getOrDefault(key, Material.WHITE_STAINED_GLASS)
                    : activeMaterial;
            tileChaosWarningTiles.put(key, new TileChaosHazardState(
                    activeMaterial,
                    fallbackMaterial,
                    followTemporaryOverride,
                    now + Math.max(1, warningSeconds),
                    Math.max(1, collapseSeconds)));
            setTrackedType(key.x(), key.y(), key.z(), Material.RED_STAINED_GLASS);
        }
    }

    private void triggerTileChaosSpin(Player streamer) {
        // Extra hazards are only cleared when at least one target was queued. If none was queued,
        // they carry over to the next spin, while the next spin is still scheduled.
        int hazards = tileChaosBaseHazardCount() + Math.max(0, tileChaosPendingExtraHazards);
        List<BlockKey> targets = selectTileChaosSpinTargets(streamer, hazards);
        if (!targets.isEmpty()) {
            queueTileChaosWarnings(targets, TILE_CHAOS_WARNING_SECONDS, tileChaosCollapseSeconds());
            tileChaosPendingExtraHazards = 0;
        }
        tileChaosNextSpinSecond = currentSecond() + tileChaosSpinIntervalSeconds();
    }

    private void repairTileChaosToFull(Material material) {
        for (int x = centerX - playHalf(); x <= centerX + playHalf(); x++) {
            for (int z = centerZ - playHalf(); z <= centerZ + playHalf(); z++) {
                setTrackedType(x, floorY, z, material);
            }
        }
    }

    /**
     * Every warned or collapsed tile is restored before the maps are cleared, and the pending
     * counters are dropped.
     */
    private void resetTileChaosSpinState() {
        int now = currentSecond();
        for (Map.Entry<BlockKey, TileChaosHazardState> entry : tileChaosWarningTiles.entrySet()) {
            BlockKey key = entry.getKey();
            setTrackedType(key.x(), key.y(), key.z(), resolveTileChaosRestoreMaterial(key, entry.getValue(), now));
        }
        for (Map.Entry<BlockKey, TileChaosHazardState> entry : tileChaosCollapsedTiles.entrySet()) {
            BlockKey key = entry.getKey();
            setTrackedType(key.x(), key.y(), key.z(), resolveTileChaosRestoreMaterial(key, entry.getValue(), now));
        }
        tileChaosWarningTiles.clear();
        tileChaosCollapsedTiles.clear();
        tileChaosPendingExtraHazards = 0;
        tileChaosPendingAutoRepairs = 0;
        tileChaosNextSpinSecond = now + tileChaosSpinIntervalSeconds();
    }

    /**
     * Candidates are air tiles plus any tile in a warning or collapse phase, nearest first when a
     * streamer is given. The hazard state and override are cleared before setting the block, so
     * the repaired tile is not later collapsed or reverted. An amount of 0 or less repairs
     * nothing.
     */
    private int repairTileChaosTilesNearPlayer(Player streamer, int amount, Material material) {
        List<BlockKey> candidates = new ArrayList<>();
        for (int x = centerX - playHalf(); x <= centerX + playHalf(); x++) {
            for (int z = centerZ - playHalf(); z <= centerZ + playHalf(); z++) {
                BlockKey key = new BlockKey(world.getName(), x, floorY, z);
                if (world.getBlockAt(x, floorY, z).getType() == Material.AIR
                        || tileChaosWarningTiles.containsKey(key)
                        || tileChaosCollapsedTiles.containsKey(key)) {
                    candidates.add(key);
                }
            }
        }
        if (streamer != null) {
            candidates.sort(Comparator.comparingDouble(key -> distanceSq(key, streamer.getLocation())));
        } else {
            Collections.shuffle(candidates, random);
        }
        int repaired = 0;
        for (BlockKey key : candidates) {
            if (repaired >= amount) {
                break;
            }
            clearTileChaosHazardState(key);
            clearTemporaryBlockOverride(key.x(), key.y(), key.z());
            setTrackedType(key.x(), key.y(), key.z(), material);
            repaired++;
        }
        return repaired;
    }

    private int queueTileChaosCollapsePatch(Player streamer, int radius, int warningSeconds, int collapseSeconds) {
        if (streamer == null) {
            return 0;
        }
        List<BlockKey> warned = new ArrayList<>();
        int px = streamer.getLocation().getBlockX();
        int pz = streamer.getLocation().getBlockZ();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockKey key = tileChaosFloorKeyAt(px + dx, pz + dz);
                if (key == null || !isTileChaosIntact(key) || isTileChaosFortified(key)) {
                    continue;
                }
                warned.add(key);
            }
        }
        queueTileChaosWarnings(warned, warningSeconds, collapseSeconds);
        // The count includes tiles that were already warned; for those, only their timers were
        // extended.
        return warned.size();
    }

    /**
     * Removes the 8 floor blocks around the streamer. The streamer's own block is kept, so they
     * are not dropped at once. Air and fortified blocks are skipped and not counted.
     */
    private int shatterTileChaosRing(Player streamer) {
        if (streamer == null) {
            return 0;
        }
        int px = streamer.getLocation().getBlockX();
        int pz = streamer.getLocation().getBlockZ();
        int shattered = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                int x = px + dx;
                int z = pz + dz;
                // The playable check uses the layer above the floor, while the removal acts on the
                // floor layer itself.
                if (!isInsidePlayable(x, floorY + 1, z)) {
                    continue;
                }
                BlockKey key = new BlockKey(world.getName(), x, floorY, z);
                Material restore = world.getBlockAt(x, floorY, z).getType();
                if (restore == Material.AIR || isTileChaosFortified(key)) {
                    continue;
                }
                clearTileChaosHazardState(key);
                setTrackedType(x, floorY, z, Material.AIR);
                world.spawnParticle(Particle.BLOCK, x + 0.5, floorY + 0.5, z + 0.5, 10, 0.2, 0.2, 0.2,
                    Material.WHITE_STAINED_GLASS.createBlockData());
                shattered++;
            }
        }
        return shattered;
    }

    /**
     * Covers the whole playable square, (2 * playHalf + 1) blocks per side, including blocks that
     * are currently air.
     */
    private void fortifyTileChaosFloor(Material material, int seconds) {
        for (int x = centerX - playHalf(); x <= centerX + playHalf(); x++) {
            for (int z = centerZ - playHalf(); z <= centerZ + playHalf(); z++) {
                BlockKey key = new BlockKey(world.getName(), x, floorY, z);
                clearTileChaosHazardState(key);
                placeStackingTemporaryBlock(x, floorY, z, material, seconds);
            }
        }
    }

    private void placeTemporarySafetyPlatform(Player streamer, int seconds) {
        if (streamer == null) {
            return;
        }
        int x = streamer.getLocation().getBlockX();
        int z = streamer.getLocation().getBlockZ();
        BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
        platformTiles.add(key);
        placeTemporaryBlock(x, floorY + 1, z, Material.WHITE_CONCRETE, seconds);
    }

    private int triggerPlatformParadoxRescueShift(Player streamer) {
        if (streamer == null || world == null) {
            return 0;
        }
        BlockKey rescue = findPlatformParadoxRescueTile(streamer, PLATFORM_PARADOX_RESCUE_MIN_DISTANCE);
        if (rescue == null) {
            return 0;
        }
        teleportStreamerToPlatformKey(streamer, rescue);
        // A radius 1 pad covers up to 3x3 = 9 tiles, fewer at the arena edge. The 10 seconds here
        // match the action bar text.
        int reinforced = placeTemporaryPlatformParadoxPad(rescue.x(), rescue.z(), 1, Material.OBSIDIAN, PLATFORM_PARADOX_RESCUE_PAD_SECONDS);
        resetPlatformParadoxTrackingAfterRelocation(PLATFORM_PARADOX_RESCUE_GRACE_SECONDS);
        // 80 ticks of slow falling is 4 seconds.
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 80, 0, false, true, true));
        streamer.setVelocity(new Vector(0.0D, 0.22D, 0.0D));
        streamer.setFallDistance(0.0F);
        world.spawnParticle(Particle.PORTAL, streamer.getLocation().add(0.0D, 1.0D, 0.0D), 24, 0.45D, 0.55D, 0.45D, 0.02D);
        world.playSound(streamer.getLocation(), Sound.ITEM_CHORUS_FRUIT_TELEPORT, 0.85F, 1.10F);
        streamer.sendActionBar(ChatColor.AQUA + "Rescue shift: reinforced pad active for 10s.");
        return reinforced;
    }

    private void buildTemporaryPlatformTrail(Player streamer, int length, Material material, int seconds) {
        if (streamer == null) {
            return;
        }
        Location location = streamer.getLocation();
        // The direction is flattened to the horizontal plane. Looking almost straight up or down
        // leaves a near-zero vector, so it falls back to +Z.
        Vector direction = location.getDirection().setY(0.0D);
        if (direction.lengthSquared() < 0.01) {
            direction = new Vector(0, 0, 1);
        }
        direction.normalize();

        int x = location.getBlockX();
        int z = location.getBlockZ();
        for (int i = 0; i < length; i++) {
            // After normalizing, at least one component is about 0.707 or more, so every step
            // moves at least one block. Diagonal views step diagonally.
            x += (int) Math.round(direction.getX());
            z += (int) Math.round(direction.getZ());
            // The trail stops at the first tile outside the playable area and does not skip past
            // it.
            if (!isInsidePlayable(x, floorY + 1, z)) {
                break;
            }
            BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
            platformTiles.add(key);
            placeTemporaryBlock(x, floorY + 1, z, material, seconds);
        }
    }

    private void makeCurrentPlatformSlippery(Player streamer, int seconds) {
        if (streamer == null) {
            return;
        }
        int x = streamer.getLocation().getBlockX();
        int z = streamer.getLocation().getBlockZ();
        // Only turns an existing platform tile to ice. It never creates a tile under a streamer
        // who is over air.
        if (world.getBlockAt(x, floorY + 1, z).getType() == Material.AIR) {
            return;
        }
        BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
        platformTiles.add(key);
        placeTemporaryBlock(x, floorY + 1, z, Material.ICE, seconds);
    }

    /**
     * Checks only the four orthogonal neighbours and removes at most one, chosen at random.
     * Returns 1 if a tile was removed, otherwise 0.
     */
    private int removeAdjacentPlatform(Player streamer) {
        if (streamer == null) {
            return 0;
        }
        int px = streamer.getLocation().getBlockX();
        int pz = streamer.getLocation().getBlockZ();
        List<BlockKey> adjacent = new ArrayList<>();
        int[][] offsets = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] offset : offsets) {
            int x = px + offset[0];
            int z = pz + offset[1];
            if (isInsidePlayable(x, floorY + 1, z) && world.getBlockAt(x, floorY + 1, z).getType() != Material.AIR) {
                adjacent.add(new BlockKey(world.getName(), x, floorY + 1, z));
            }
        }
        if (adjacent.isEmpty()) {
            return 0;
        }
        BlockKey remove = adjacent.get(random.nextInt(adjacent.size()));
        platformTiles.remove(remove);
        setTrackedType(remove.x(), remove.y(), remove.z(), Material.AIR);
        return 1;
    }

    private int triggerPlatformParadoxSkywalk(Player streamer) {
        if (streamer == null || world == null) {
            return 0;
        }
        BlockKey anchor = resolvePlatformParadoxSkywalkAnchor(streamer);
        if (anchor == null) {
            return 0;
        }
        // The walkway is built before the teleport so that the anchor tile exists when the
        // streamer lands on it.
        int placed = buildPlatformParadoxSkywalk(anchor, streamer, PLATFORM_PARADOX_SKYWALK_LENGTH, PLATFORM_PARADOX_SKYWALK_WIDTH, Material.LIGHT_BLUE_CONCRETE, PLATFORM_PARADOX_SKYWALK_SECONDS);
        teleportStreamerToPlatformKey(streamer, anchor);
        grantPlatformParadoxShield(streamer, PLATFORM_PARADOX_SKYWALK_SECONDS);
        resetPlatformParadoxTrackingAfterRelocation(PLATFORM_PARADOX_SKYWALK_GRACE_SECONDS);
        platformFreezeSeconds = stackSeconds(platformFreezeSeconds, PLATFORM_PARADOX_SKYWALK_SECONDS);
        world.spawnParticle(Particle.END_ROD, streamer.getLocation().add(0.0D, 1.0D, 0.0D), 20, 0.55D, 0.35D, 0.55D, 0.03D);
        world.playSound(streamer.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 0.9F, 1.35F);
        // Shows the stacked shield total after this grant, not just the 18 seconds added here.
        streamer.sendTitle(ChatColor.AQUA + "Skywalk Active", ChatColor.WHITE + "Rescue shield " + platformShieldSeconds + "s", 0, 30, 10);
        return placed;
    }

    private void grantPlatformParadoxShield(Player streamer, int seconds) {
        platformShieldSeconds = stackSeconds(platformShieldSeconds, seconds);
        // Durations are in ticks, at 20 per second. Resistance amplifier 1 is level II.
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 20 * seconds, 0, false, true, true));
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 20 * seconds, 0, false, true, true));
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 20 * seconds, 1, false, true, true));
        streamer.setFallDistance(0.0F);
        streamer.setFireTicks(0);
    }

    private boolean rescueShieldedPlatformParadoxFall(Player streamer) {
        if (streamer == null || world == null) {
            return false;
        }
        BlockKey rescue = findPlatformParadoxRescueTile(streamer, 0);
        if (rescue == null) {
            // With no rescue tile, falls back to a spawn location. If neither exists, the streamer
            // is not moved and false is returned.
            Location fallback = resolvePlatformParadoxSpawn(streamer.getLocation());
            if (fallback == null) {
                return false;
            }
            streamer.teleport(fallback);
        } else {
            teleportStreamerToPlatformKey(streamer, rescue);
        }
        resetPlatformParadoxTrackingAfterRelocation(6);
        streamer.setVelocity(new Vector(0.0D, 0.18D, 0.0D));
        streamer.setFallDistance(0.0F);
        streamer.setFireTicks(0);
        world.spawnParticle(Particle.END_ROD, streamer.getLocation().add(0.0D, 1.0D, 0.0D), 18, 0.4D, 0.45D, 0.4D, 0.03D);
        world.playSound(streamer.getLocation(), Sound.ITEM_TOTEM_USE, 0.75F, 1.45F);
        streamer.sendActionBar(ChatColor.AQUA + "Skywalk shield pulled you back to safety.");
        return true;
    }

    private int triggerPlatformParadoxCollapseWave(Player streamer) {
        List<List<BlockKey>> waveSteps = buildPlatformParadoxCollapseWave(streamer);
        int targeted = 0;
        for (int step = 0; step < waveSteps.size(); step++) {
            List<BlockKey> tiles = waveSteps.get(step);
            if (tiles.isEmpty()) {
                continue;
            }
            targeted += tiles.size();
            // Each step starts 42 ticks after the one before (0, 42, 84). The warning and collapse
            // take 16 ticks, so steps never overlap. The builder never returns empty lists, so the
            // delays stay evenly spaced.
            schedulePlatformParadoxCollapseWaveStep(tiles, step * PLATFORM_PARADOX_COLLAPSE_WAVE_STEP_TICKS);
        }
        return targeted;
    }

    /**
     * Chooses up to three parallel lines across the 13x13 platform area (centre ±6), 4 blocks
     * apart and centred on the streamer. At most 4 tiles are taken per line and at most 10 in all,
     * e.g. 4 + 4 + 2.
     */
    private List<List<BlockKey>> buildPlatformParadoxCollapseWave(Player streamer) {
        List<List<BlockKey>> waveSteps = new ArrayList<>();
        if (streamer == null || world == null) {
            return waveSteps;
        }

        boolean sweepX = random.nextBoolean();
        int axis = sweepX ? streamer.getLocation().getBlockX() : streamer.getLocation().getBlockZ();
        int minAxis = sweepX ? centerX - PLAY_HALF : centerZ - PLAY_HALF;
        int maxAxis = sweepX ? centerX + PLAY_HALF : centerZ + PLAY_HALF;
        List<Integer> requestedLines = new ArrayList<>();
        // Lines are clamped into the area, so several can land on the same edge. Example: centreX
        // 0 and streamer x 5 give 1, 5 and 6 (9 is clamped to 6).
        requestedLines.add(Math.max(minAxis, Math.min(maxAxis, axis - PLATFORM_PARADOX_COLLAPSE_WAVE_STRIDE)));
        requestedLines.add(Math.max(minAxis, Math.min(maxAxis, axis)));
        requestedLines.add(Math.max(minAxis, Math.min(maxAxis, axis + PLATFORM_PARADOX_COLLAPSE_WAVE_STRIDE)));
        if (random.nextBoolean()) {
            Collections.reverse(requestedLines);
        }

        // The LinkedHashSet drops lines that clamping made equal, and keeps the possibly reversed
        // sweep order.
        Set<Integer> usedLines = new LinkedHashSet<>(requestedLines);
        int remaining = PLATFORM_PARADOX_COLLAPSE_WAVE_MAX_TOTAL;
        for (int line : usedLines) {
            if (waveSteps.size() >= PLATFORM_PARADOX_COLLAPSE_WAVE_MAX_STEPS || remaining <= 0) {
                break;
            }
            List<BlockKey> tiles = collectPlatformParadoxWaveLineTiles(streamer, sweepX, line, Math.min(PLATFORM_PARADOX_COLLAPSE_WAVE_MAX_PER_STEP, remaining));
            if (tiles.isEmpty()) {
                continue;
            }
            waveSteps.add(tiles);
            remaining -= tiles.size();
        }
        return waveSteps;
    }

    /**
     * Returns the solid platform tiles on one line, nearest to the streamer first. The streamer's
     * own tile is never included, so a wave never targets the block they stand on at build time.
     */
    private List<BlockKey> collectPlatformParadoxWaveLineTiles(Player streamer, boolean sweepX, int line, int limit) {
        List<BlockKey> candidates = new ArrayList<>();
        int playerX = streamer == null ? centerX : streamer.getLocation().getBlockX();
        int playerZ = streamer == null ? centerZ : streamer.getLocation().getBlockZ();
        int minOther = sweepX ? centerZ - PLAY_HALF : centerX - PLAY_HALF;
        int maxOther = sweepX ? centerZ + PLAY_HALF : centerX + PLAY_HALF;
        for (int other = minOther; other <= maxOther; other++) {
            int x = sweepX ? line : other;
            int z = sweepX ? other : line;
            if (!isInsidePlayable(x, floorY + 1, z)) {
                continue;
            }
            if (x == playerX && z == playerZ) {
                continue;
            }
            Material type = world.getBlockAt(x, floorY + 1, z).getType();
            if (!isPlatformParadoxSolidTile(type)) {
                continue;
            }
            candidates.add(new BlockKey(world.getName(), x, floorY + 1, z));
        }
        // The +0.5 centre offsets cancel out. The key is the plain squared distance between block
        // coordinates.
        candidates.sort(Comparator.comparingDouble(key -> {
            double dx = (key.x() + 0.5D) - (playerX + 0.5D);
            double dz = (key.z() + 0.5D) - (playerZ + 0.5D);
            return dx * dx + dz * dz;
        }));
        if (candidates.size() <= limit) {
            return candidates;
        }
        // A copy, so later changes to the result never touch the candidate list.
        return new ArrayList<>(candidates.subList(0, limit));
    }

    /**
     * Collapses one wave line in two passes: after delayTicks the tiles turn red as a warning, and
     * 16 ticks later they are removed. The map is filled only by the first pass and read by the
     * second, so only tiles that were actually turned red can collapse. If the mode stops before
     * the first pass, the map stays empty and the second pass does nothing.
     */
    private void schedulePlatformParadoxCollapseWaveStep(List<BlockKey> tiles, int delayTicks) {
        Map<BlockKey, Material> originalTypes = new LinkedHashMap<>();
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!running || modeType != ModeType.PLATFORM_PARADOX || world == null) {
                return;
            }
            for (BlockKey tile : tiles) {
                Material type = world.getBlockAt(tile.x(), tile.y(), tile.z()).getType();
                if (!isPlatformParadoxSolidTile(type)) {
                    continue;
                }
                originalTypes.put(tile, type);
                setTrackedType(tile.x(), tile.y(), tile.z(), Material.RED_STAINED_GLASS);
                world.spawnParticle(Particle.BLOCK, tile.x() + 0.5D, tile.y() + 0.7D, tile.z() + 0.5D, 10, 0.2D, 0.06D, 0.2D, 0.0D,
                    Material.RED_STAINED_GLASS.createBlockData());
            }
            if (!tiles.isEmpty()) {
                BlockKey focus = tiles.get(0);
                world.playSound(new Location(world, focus.x() + 0.5D, focus.y() + 1.0D, focus.z() + 0.5D), Sound.BLOCK_NOTE_BLOCK_SNARE, 0.85F, 0.75F);
            }
        }, delayTicks);

        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!running || modeType != ModeType.PLATFORM_PARADOX || world == null) {
                return;
            }
            Player currentStreamer = getStreamerPlayer();
            for (Map.Entry<BlockKey, Material> entry : originalTypes.entrySet()) {
                BlockKey tile = entry.getKey();
                Material type = world.getBlockAt(tile.x(), tile.y(), tile.z()).getType();
                // A tile the streamer is standing on when the collapse fires is spared. If it is
                // still red, its type from before the warning goes back; otherwise it is left as
                // it now is.
                if (currentStreamer != null
                    && tile.x() == currentStreamer.getLocation().getBlockX()
                    && tile.z() == currentStreamer.getLocation().getBlockZ()) {
                    if (type == Material.RED_STAINED_GLASS) {
                        setTrackedType(tile.x(), tile.y(), tile.z(), entry.getValue());
                    }
                    continue;
                }
                // Red stained glass counts as solid, so the warning tiles themselves pass this
                // check and are removed.
                if (!isPlatformParadoxSolidTile(type)) {
                    continue;
                }
                clearTemporaryBlockOverride(tile.x(), tile.y(), tile.z());
                platformTiles.remove(tile);
                setTrackedType(tile.x(), tile.y(), tile.z(), Material.AIR);
                world.spawnParticle(Particle.BLOCK, tile.x() + 0.5D, tile.y() + 0.5D, tile.z() + 0.5D, 10, 0.22D, 0.18D, 0.22D, 0.0D,
                    Material.RED_STAINED_GLASS.createBlockData());
            }
            if (!tiles.isEmpty()) {
                BlockKey focus = tiles.get(0);
                world.playSound(new Location(world, focus.x() + 0.5D, focus.y() + 0.5D, focus.z() + 0.5D), Sound.BLOCK_STONE_BREAK, 0.8F, 0.9F);
            }
        }, delayTicks + PLATFORM_PARADOX_COLLAPSE_WAVE_WARNING_TICKS);
    }

    /**
     * Fills only the air cells of the platform layer, so tiles that are already there stay
     * walkable.
     */
    private void triggerPlatformLavaSurge(int seconds) {
        for (int x = centerX - PLAY_HALF; x <= centerX + PLAY_HALF; x++) {
            for (int z = centerZ - PLAY_HALF; z <= centerZ + PLAY_HALF; z++) {
                if (world.getBlockAt(x, floorY + 1, z).getType() != Material.AIR) {
                    continue;
                }
                placeTemporaryBlock(x, floorY + 1, z, Material.LAVA, seconds);
            }
        }
    }

    /**
     * Keeps the count of visible platforms near the 20–28 band. Above 28 it only removes tiles
     * that are present. Below 20 it only fills air. In between it flips random tiles. The count is
     * updated locally, so later iterations see earlier changes without rescanning.
     */
    private int toggleRandomPlatforms(Player streamer, int amount) {
        int toggled = 0;
        int visiblePlatforms = countVisiblePlatformParadoxTiles();
        for (int i = 0; i < amount; i++) {
            BlockKey key;
            if (visiblePlatforms > PLATFORM_PARADOX_MAX_VISIBLE_PLATFORMS) {
                key = randomPlatformTileByState(streamer, true);
            } else if (visiblePlatforms < PLATFORM_PARADOX_MIN_VISIBLE_PLATFORMS) {
                key = randomPlatformTileByState(streamer, false);
            } else {
                key = randomPlatformTile(streamer);
            }
            if (key == null) {
                continue;
            }
            // In the middle band, the flip follows membership in platformTiles, not the block that
            // is currently in the world.
            if (platformTiles.remove(key)) {
                setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
                visiblePlatforms = Math.max(0, visiblePlatforms - 1);
                toggled++;
            } else {
                platformTiles.add(key);
                setTrackedType(key.x(), key.y(), key.z(), Material.WHITE_CONCRETE);
                visiblePlatforms++;
                toggled++;
            }
        }
        return toggled;
    }

    /**
     * Returns null only if all 30 tries land on the streamer's tile.
     */
    private BlockKey randomPlatformTile(Player streamer) {
        for (int attempt = 0; attempt < 30; attempt++) {
            int x = randomBetween(centerX - PLAY_HALF, centerX + PLAY_HALF);
            int z = randomBetween(centerZ - PLAY_HALF, centerZ + PLAY_HALF);
            if (streamer == null || x != streamer.getLocation().getBlockX() || z != streamer.getLocation().getBlockZ()) {
                return new BlockKey(world.getName(), x, floorY + 1, z);
            }
        }
        return null;
    }

    private BlockKey randomPlatformTileByState(Player streamer, boolean requirePresent) {
        List<BlockKey> candidates = new ArrayList<>();
        for (int x = centerX - PLAY_HALF; x <= centerX + PLAY_HALF; x++) {
            for (int z = centerZ - PLAY_HALF; z <= centerZ + PLAY_HALF; z++) {
                if (streamer != null && x == streamer.getLocation().getBlockX() && z == streamer.getLocation().getBlockZ()) {
                    continue;
                }
                Material type = world.getBlockAt(x, floorY + 1, z).getType();
                boolean present = isPlatformParadoxSolidTile(type);
                if (present != requirePresent) {
                    continue;
                }
                // When empty tiles are wanted, only air counts, so lava cells are never turned
                // back into platforms here.
                if (requirePresent || type == Material.AIR) {
                    candidates.add(new BlockKey(world.getName(), x, floorY + 1, z));
                }
            }
        }
        if (candidates.isEmpty()) {
            return null;
        }
        return candidates.get(random.nextInt(candidates.size()));
    }

    private int countVisiblePlatformParadoxTiles() {
        int visible = 0;
        for (int x = centerX - PLAY_HALF; x <= centerX + PLAY_HALF; x++) {
            for (int z = centerZ - PLAY_HALF; z <= centerZ + PLAY_HALF; z++) {
                if (isPlatformParadoxSolidTile(world.getBlockAt(x, floorY + 1, z).getType())) {
                    visible++;
                }
            }
        }
        return visible;
    }

    /**
     * Warning glass and temporary materials count as solid. Only air and lava do not.
     */
    private boolean isPlatformParadoxSolidTile(Material type) {
        return type != Material.AIR && type != Material.LAVA;
    }

    private int placeTemporaryPlatformParadoxPad(int centerXBlock, int centerZBlock, int radius, Material material, int seconds) {
        int placed = 0;
        for (int x = centerXBlock - radius; x <= centerXBlock + radius; x++) {
            for (int z = centerZBlock - radius; z <= centerZBlock + radius; z++) {
                if (!isInsidePlayable(x, floorY + 1, z)) {
                    continue;
                }
                BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
                platformTiles.add(key);
                placePlatformParadoxWarningTile(x, floorY + 1, z, material, seconds);
                placed++;
            }
        }
        return placed;
    }

    private int buildPlatformParadoxSkywalk(BlockKey anchor, Player streamer, int length, int width, Material material, int seconds) {
        if (anchor == null) {
            return 0;
        }
        Vector direction = streamer == null ? new Vector(0, 0, 1) : streamer.getLocation().getDirection().setY(0.0D);
        if (direction.lengthSquared() < 0.01D) {
            direction = new Vector(0, 0, 1);
        }
        // Snaps the look direction to one cardinal axis, and X wins a tie. side is forward turned
        // 90°, e.g. forward (1,0) gives side (0,1).
        int forwardX = Math.abs(direction.getX()) >= Math.abs(direction.getZ()) ? (direction.getX() >= 0.0D ? 1 : -1) : 0;
        int forwardZ = forwardX == 0 ? (direction.getZ() >= 0.0D ? 1 : -1) : 0;
        int sideX = -forwardZ;
        int sideZ = forwardX;
        // The second lane is laid on the side facing the arena centre
        int lateralSign = ((centerX - anchor.x()) * sideX + (centerZ - anchor.z()) * sideZ) >= 0 ? 1 : -1;
        int placed = 0;
        for (int step = 0; step < length; step++) {
            int baseX = anchor.x() + forwardX * step;
            int baseZ = anchor.z() + forwardZ * step;
            for (int lane = 0; lane < width; lane++) {
                // Every lane after the first uses the same offset, so a width above 2 places the
                // same tiles again and still counts them.
                int offset = lane == 0 ? 0 : lateralSign;
                int x = baseX + sideX * offset;
                int z = baseZ + sideZ * offset;
                if (!isInsidePlayable(x, floorY + 1, z)) {
                    continue;
                }
                BlockKey key = new BlockKey(world.getName(), x, floorY + 1, z);
                platformTiles.add(key);
                placePlatformParadoxWarningTile(x, floorY + 1, z, material, seconds);
                world.spawnParticle(Particle.END_ROD, x + 0.5D, floorY + 1.1D, z + 0.5D, 3, 0.08D, 0.05D, 0.08D, 0.01D);
                placed++;
            }
        }
        return placed;
    }

    private void placePlatformParadoxWarningTile(int x, int y, int z, Material material, int seconds) {
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        placeTemporaryBlock(x, y, z, material, seconds);
        // Cancels any warning left from an earlier placement on this tile, so an older task cannot
        // turn the newly placed block red too early.
        cancelPlatformParadoxExpiryWarning(key);

        // Turn the tile red shortly before it expires.
        long warningDelayTicks = Math.max(1L, (seconds * 20L) - 16L);
        // The warning fires 16 ticks before the block's duration ends. For 3 seconds that is 60 -
        // 16 = 44 ticks, and any duration of 0 seconds is clamped to a 1-tick delay.
        BukkitTask warningTask = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // The task removes itself from the map first, so the map only ever holds warnings that
            // have not run yet.
            platformParadoxExpiryWarningTasks.remove(key);
            if (!running || modeType != ModeType.PLATFORM_PARADOX || world == null) {
                return;
            }
            // If the timed revert was cleared or has already run, the tile no longer belongs to
            // this placement and must stay untouched.
            if (!timedReverts.containsKey(key)) {
                return;
            }
            // If the block was changed to another material in the meantime, that change is kept
            // and not painted red.
            if (world.getBlockAt(x, y, z).getType() != material) {
                return;
            }
            setTrackedType(x, y, z, Material.RED_CONCRETE);
        }, warningDelayTicks);
        platformParadoxExpiryWarningTasks.put(key, warningTask);
    }

    private void cancelPlatformParadoxExpiryWarning(BlockKey key) {
        if (key == null) {
            return;
        }
        BukkitTask warningTask = platformParadoxExpiryWarningTasks.remove(key);
        if (warningTask != null) {
            warningTask.cancel();
        }
    }

    private void clearPlatformParadoxExpiryWarnings() {
        for (BukkitTask warningTask : platformParadoxExpiryWarningTasks.values()) {
            if (warningTask != null) {
                warningTask.cancel();
            }
        }
        platformParadoxExpiryWarningTasks.clear();
    }

    private void ensurePlatformAt(int x, int y, int z) {
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        platformTiles.add(key);
        setTrackedType(x, y, z, Material.WHITE_CONCRETE);
    }

    private void teleportStreamerToPlatformKey(Player streamer, BlockKey key) {
        if (streamer == null || key == null) {
            return;
        }
        Location target = ensureBreathableLocation(new Location(
            world,
            key.x + 0.5D,
            key.y + 1.0D,
            key.z + 0.5D,
            streamer.getLocation().getYaw(),
            streamer.getLocation().getPitch()));
        streamer.teleport(target);
    }

    private void resetPlatformParadoxTrackingAfterRelocation(int graceSeconds) {
        platformCurrentTile = null;
        platformSameTileSeconds = 0;
        // Max keeps a longer grace period that is already running instead of shortening it.
        platformSpawnGraceSeconds = Math.max(platformSpawnGraceSeconds, graceSeconds);
        clearPlatformParadoxWarning();
    }

    private BlockKey resolvePlatformParadoxSkywalkAnchor(Player streamer) {
        if (streamer == null || world == null) {
            return null;
        }
        int x = streamer.getLocation().getBlockX();
        int z = streamer.getLocation().getBlockZ();
        if (isInsidePlayable(x, floorY + 1, z)) {
            return new BlockKey(world.getName(), x, floorY + 1, z);
        }
        return findPlatformParadoxRescueTile(streamer, 0);
    }

    private BlockKey findPlatformParadoxRescueTile(Player streamer, int minDistance) {
        // There are three tiers: solid tiles at least minDistance away, then any solid tile, then
        // the spawn column. The method returns null only when all three find nothing.
        BlockKey preferred = bestPlatformParadoxRescueTile(streamer, minDistance * minDistance);
        if (preferred != null) {
            return preferred;
        }

        BlockKey fallback = bestPlatformParadoxRescueTile(streamer, 0D);
        if (fallback != null) {
            return fallback;
        }

        Location safeSpawn = streamer == null ? null : resolvePlatformParadoxSpawn(streamer.getLocation());
        if (safeSpawn == null) {
            return null;
        }
        return new BlockKey(world.getName(), safeSpawn.getBlockX(), floorY + 1, safeSpawn.getBlockZ());
    }

    private BlockKey bestPlatformParadoxRescueTile(Player streamer, double minDistanceSquared) {
        if (streamer == null || world == null) {
            return null;
        }

        double bestDistanceSquared = -1D;
        int bestSupport = -1;
        BlockKey best = null;
        double originX = streamer.getLocation().getX();
        double originZ = streamer.getLocation().getZ();
        // The scan covers the 13 by 13 square around the centre.
        for (int x = centerX - PLAY_HALF; x <= centerX + PLAY_HALF; x++) {
            for (int z = centerZ - PLAY_HALF; z <= centerZ + PLAY_HALF; z++) {
                if (!isInsidePlayable(x, floorY + 1, z)) {
                    continue;
                }
                Material type = world.getBlockAt(x, floorY + 1, z).getType();
                if (!isPlatformParadoxSolidTile(type)) {
                    continue;
                }
                double dx = (x + 0.5D) - originX;
                double dz = (z + 0.5D) - originZ;
                double distanceSquared = (dx * dx) + (dz * dz);
                // A tile whose centre is within half a block of the streamer is skipped. This
                // drops the tile underfoot only when the streamer stands near its centre.
                if (distanceSquared < minDistanceSquared || distanceSquared < 0.25D) {
                    continue;
                }
                // Prefer tiles with the most solid neighbours, then the farthest one.
                int support = countPlatformParadoxSupportNeighbors(x, z);
                // The first candidate always wins because bestSupport starts at -1. When both
                // support and distance are equal, the tile found first in x-then-z order is kept.
                if (support > bestSupport || (support == bestSupport && distanceSquared > bestDistanceSquared)) {
                    bestSupport = support;
                    bestDistanceSquared = distanceSquared;
                    best = new BlockKey(world.getName(), x, floorY + 1, z);
                }
            }
        }
        return best;
    }

    /**
     * This counts the solid tiles among the 8 surrounding tiles on the floorY + 1 layer, giving a
     * value from 0 to 8.
     */
    private int countPlatformParadoxSupportNeighbors(int x, int z) {
        int support = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                int checkX = x + dx;
                int checkZ = z + dz;
                if (isInsidePlayable(checkX, floorY + 1, checkZ) && isPlatformParadoxSolidTile(world.getBlockAt(checkX, floorY + 1, checkZ).getType())) {
                    support++;
                }
            }
        }
        return support;
    }

    private void teleportStreamerToNearestPlatform(Player streamer) {
        // Only tiles that are not air count. Distance is horizontal only and ignores y.
        BlockKey nearest = platformTiles.stream()
            .filter(key -> world.getBlockAt(key.x, key.y, key.z).getType() != Material.AIR)
            .min(Comparator.comparingDouble(key -> {
                double dx = key.x + 0.5D - streamer.getLocation().getX();
                double dz = key.z + 0.5D - streamer.getLocation().getZ();
                return dx * dx + dz * dz;
            }))
            .orElse(null);
        if (nearest == null) {
            return;
        }
        Location target = ensureBreathableLocation(new Location(world, nearest.x + 0.5D, nearest.y + 1.0D, nearest.z + 0.5D, streamer.getLocation().getYaw(), streamer.getLocation().getPitch()));
        streamer.teleport(target);
    }

    private void teleportStreamerToRandomSafeTile(Player streamer) {
        BlockKey safe = randomPlayableFloorKey(floorY, null);
        if (safe == null) {
            return;
        }
        Location destination = ensureBreathableLocation(new Location(world, safe.x + 0.5D, floorY + 1.0D, safe.z + 0.5D, streamer.getLocation().getYaw(), streamer.getLocation().getPitch()));
        streamer.teleport(destination);
    }

    private int removeRandomFloorTiles(int amount, Player streamer) {
        int removed = 0;
        for (int i = 0; i < amount; i++) {
            BlockKey key = randomPlayableFloorKey(floorY, streamer);
            if (key == null) {
                continue;
            }
            // A skipped or null pick still uses up an attempt, so fewer than amount tiles may be
            // removed.
            if (streamer != null && key.x == streamer.getLocation().getBlockX() && key.z == streamer.getLocation().getBlockZ()) {
                continue;
            }
            setTrackedType(key.x, key.y, key.z, Material.AIR);
            removed++;
        }
        return removed;
    }

    private int lavaRiseMaxY() {
        // This is never lower than floorY + 1.
        return floorY + Math.max(1, interiorHeight() - 1);
    }

    private int lavaRisePlayableMinY() {
        // While the lava is below the floor, the range extends two blocks under it.
        return lavaLevelY < floorY ? floorY - 2 : floorY + 1;
    }

    private int lavaRiseArenaMinY() {
        return lavaLevelY < floorY ? floorY - 2 : floorY;
    }

    /**
     * The result is the lava's rise above the floor as a share of roundSeconds / 6. With 120
     * seconds and lava 5 above the floor, that is 5 / 20 = 25%. It can exceed 100, and after a
     * drain (floorY - 1) it is negative, -5 in that example. Rounds under 6 seconds give only 0 or
     * 100.
     */
    private int lavaRisePercent() {
        int noGiftEndRise = roundSeconds / 6;
        if (noGiftEndRise <= 0) {
            return lavaLevelY > floorY ? 100 : 0;
        }
        double actualRise = lavaLevelY - floorY;
        return (int) Math.round((actualRise / noGiftEndRise) * 100.0D);
    }

    private int stackSeconds(int currentSeconds, int addedSeconds) {
        // A negative current value counts as 0 and at least 1 second is added, so (-3, 0) gives 1.
        return Math.max(0, currentSeconds) + Math.max(1, addedSeconds);
    }

    private void stackPotionEffect(Player player, PotionEffectType type, int seconds, int amplifier) {
        if (player == null || type == null) {
            return;
        }
        // Added time stacks on the remaining duration, and the higher amplifier wins. For example,
        // 100 ticks left plus 5 seconds gives 200 ticks.
        int durationTicks = 20 * Math.max(1, seconds);
        PotionEffect existing = player.getPotionEffect(type);
        if (existing != null) {
            durationTicks += existing.getDuration();
        }
        int resolvedAmplifier = existing == null ? amplifier : Math.max(existing.getAmplifier(), amplifier);
        player.addPotionEffect(new PotionEffect(type, durationTicks, resolvedAmplifier, false, true, true), true);
    }

    private void equipArmorSet(Player player, Material helmet, Material chestplate, Material leggings, Material boots) {
        player.getInventory().setHelmet(new ItemStack(helmet, 1));
        player.getInventory().setChestplate(new ItemStack(chestplate, 1));
        player.getInventory().setLeggings(new ItemStack(leggings, 1));
        player.getInventory().setBoots(new ItemStack(boots, 1));
    }

    private void placePlatformAt(int centerBlockX, int centerBlockZ, int y, int radius, Material material) {
        for (int x = centerBlockX - radius; x <= centerBlockX + radius; x++) {
            for (int z = centerBlockZ - radius; z <= centerBlockZ + radius; z++) {
                // Playability is tested one block above y, in the space a player stands in over
                // the placed block.
                if (isInsidePlayable(x, y + 1, z)) {
                    setTrackedType(x, y, z, material);
                }
            }
        }
    }

    private void placeTemporaryPlatformAt(int centerBlockX, int centerBlockZ, int y, int radius, Material material, int seconds) {
        for (int x = centerBlockX - radius; x <= centerBlockX + radius; x++) {
            for (int z = centerBlockZ - radius; z <= centerBlockZ + radius; z++) {
                if (isInsidePlayable(x, y + 1, z)) {
                    placeStackingTemporaryBlock(x, y, z, material, seconds);
                }
            }
        }
    }

    private void raiseLava(int amount) {
        // The lava rises by at least 1 and is capped at lavaRiseMaxY.
        lavaLevelY = Math.min(lavaRiseMaxY(), lavaLevelY + Math.max(1, amount));
        refreshLavaLayers();
    }

    private void lowerLava(int amount) {
        // The level never drops below floorY - 1, which leaves no lava layer at all.
        lavaLevelY = Math.max(floorY - 1, lavaLevelY - Math.max(1, amount));
        refreshLavaLayers();
    }

    private void refreshLavaLayers() {
        for (int x = centerX - PLAY_HALF; x <= centerX + PLAY_HALF; x++) {
            for (int z = centerZ - PLAY_HALF; z <= centerZ + PLAY_HALF; z++) {
                for (int y = floorY; y <= lavaRiseMaxY(); y++) {
                    Block block = world.getBlockAt(x, y, z);
                    BlockKey key = new BlockKey(world.getName(), x, y, z);
                    if (y <= lavaLevelY) {
                        // Rising lava fills only air, so platforms and walls below the level are
                        // never overwritten.
                        if (block.getType().isAir()) {
                            setTrackedType(x, y, z, Material.LAVA);
                        }
                    } else if (block.getType() == Material.LAVA && !timedReverts.containsKey(key)) {
                        setTrackedType(x, y, z, Material.AIR);
                    }
                }
            }
        }
    }

    private void drainLavaCompletely() {
        // Unlike refreshLavaLayers, this removes every lava block in range, temporary ones
        // included.
        lavaLevelY = floorY - 1;
        for (int x = centerX - PLAY_HALF; x <= centerX + PLAY_HALF; x++) {
            for (int z = centerZ - PLAY_HALF; z <= centerZ + PLAY_HALF; z++) {
                for (int y = floorY; y <= lavaRiseMaxY(); y++) {
                    if (world.getBlockAt(x, y, z).getType() == Material.LAVA) {
                        setTrackedType(x, y, z, Material.AIR);
                    }
                }
            }
        }
    }

    private int placeTemporaryLavaWallSourcesAtPlayerHeight(Player streamer, int seconds) {
        if (streamer == null) {
            return 0;
        }

        // The wall base is one block below the feet, clamped to [floorY, lavaRiseMaxY]. Each
        // column gets up to 3 lava blocks, placed only into air.
        int y = Math.max(floorY, Math.min(lavaRiseMaxY(), streamer.getLocation().getBlockY() - 1));
        int px = streamer.getLocation().getBlockX();
        int pz = streamer.getLocation().getBlockZ();
        // These are the four arena edges in line with the streamer's x and z.
        int[][] positions = new int[][] {
            { centerX - PLAY_HALF, pz },
            { centerX + PLAY_HALF, pz },
            { px, centerZ - PLAY_HALF },
            { px, centerZ + PLAY_HALF }
        };

        int placed = 0;
        for (int[] pos : positions) {
            boolean columnPlaced = false;
            for (int dy = 0; dy < LAVA_RISE_WALL_COLUMN_HEIGHT; dy++) {
                int wallY = y + dy;
                if (!isInsideArena(pos[0], wallY, pos[1])) {
                    continue;
                }
                Material current = world.getBlockAt(pos[0], wallY, pos[1]).getType();
                if (!current.isAir()) {
                    continue;
                }
                placeStackingTemporaryBlock(pos[0], wallY, pos[1], Material.LAVA, seconds);
                columnPlaced = true;
            }
            if (columnPlaced) {
                placed++;
            }
        }
        // The count is the number of columns that got at least one block, from 0 to 4.
        return placed;
    }

    private int removeSupportBlocksBelowPlayer(Player streamer, int amount) {
        if (streamer == null) {
            return 0;
        }

        List<BlockKey> supports = new ArrayList<>();
        int px = streamer.getLocation().getBlockX();
        int pz = streamer.getLocation().getBlockZ();
        // The scan stops one block below the feet, so the block the streamer stands in is never
        // counted.
        int topY = Math.min(lavaRiseMaxY(), streamer.getLocation().getBlockY() - 1);
        for (int x = px - 2; x <= px + 2; x++) {
            for (int z = pz - 2; z <= pz + 2; z++) {
                if (!isInsidePlayable(x, floorY + 1, z)) {
                    continue;
                }
                for (int y = floorY + 1; y <= topY; y++) {
                    Material type = world.getBlockAt(x, y, z).getType();
                    if (type == Material.COBBLESTONE || type == Material.OBSIDIAN || type == Material.STONE || type == Material.SAND) {
                        supports.add(new BlockKey(world.getName(), x, y, z));
                    }
                }
            }
        }

        int removed = 0;
        while (removed < amount && !supports.isEmpty()) {
            // Picks are drawn without replacement. The air check skips blocks already gone.
            BlockKey key = supports.remove(random.nextInt(supports.size()));
            if (world.getBlockAt(key.x, key.y, key.z).getType().isAir()) {
                continue;
            }
            setTrackedType(key.x, key.y, key.z, Material.AIR);
            removed++;
        }
        return removed;
    }

    private int collapseLavaRiseStructureToFallingSand() {
        int collapsed = 0;
        for (int y = lavaRiseMaxY(); y >= floorY + 1; y--) {
            for (int x = centerX - PLAY_HALF; x <= centerX + PLAY_HALF; x++) {
                for (int z = centerZ - PLAY_HALF; z <= centerZ + PLAY_HALF; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    Material type = block.getType();
                    if (type != Material.COBBLESTONE && type != Material.OBSIDIAN && type != Material.STONE && type != Material.SAND) {
                        continue;
                    }

                    BlockKey key = new BlockKey(world.getName(), x, y, z);
                    // Only the first recorded original is kept if the block was already changed
                    // before.
                    if (!originalBlocks.containsKey(key)) {
                        originalBlocks.put(key, block.getBlockData().clone());
                        if (block.getState() instanceof TileState tileState) {
                            originalStates.put(key, tileState);
                        }
                    }
                    // The type is set directly with physics off, bypassing setTrackedType. Every
                    // matching block becomes falling sand, whatever its material was.
                    block.setType(Material.AIR, false);
                    FallingBlock falling = world.spawnFallingBlock(new Location(world, x + 0.5D, y, z + 0.5D), Material.SAND.createBlockData());
                    // If the falling block cannot land, it disappears instead of dropping an item.
                    falling.setDropItem(false);
                    spawnedEntities.add(falling.getUniqueId());
                    collapsed++;
                }
            }
        }
        return collapsed;
    }

    private int removeRandomSupportBlocks(int amount, Player streamer) {
        int removed = 0;
        for (int i = 0; i < amount; i++) {
            BlockKey key = randomPlayableFloorKey(floorY + 1, streamer);
            if (key == null) {
                continue;
            }
            Material type = world.getBlockAt(key.x, key.y, key.z).getType();
            // Sand is not removed here, unlike in removeSupportBlocksBelowPlayer.
            if (type == Material.COBBLESTONE || type == Material.OBSIDIAN || type == Material.STONE) {
                setTrackedType(key.x, key.y, key.z, Material.AIR);
                removed++;
            }
        }
        return removed;
    }

    private boolean rollHelp(double helpChance) {
        // A chance of 0 or less never helps, and 1 or more always does.
        return random.nextDouble() < helpChance;
    }

    private List<Long> findShortestMazePath(Location origin) {
        if (origin == null || mazeExit == null || world == null) {
            return List.of();
        }

        int startX = origin.getBlockX();
        int startZ = origin.getBlockZ();
        // When the origin is not an open cell, the search starts from the spawn column if that one
        // is open. Otherwise it returns an empty path.
        if (!isMazeOpenCell(startX, startZ) && spawnLocation != null && isMazeOpenCell(spawnLocation.getBlockX(), spawnLocation.getBlockZ())) {
            startX = spawnLocation.getBlockX();
            startZ = spawnLocation.getBlockZ();
        }
        if (!isMazeOpenCell(startX, startZ)) {
            return List.of();
        }

        int goalX = mazeExit.getBlockX();
        int goalZ = mazeExit.getBlockZ();
        long start = packMazeNode(startX, startZ);
        long goal = packMazeNode(goalX, goalZ);
        Deque<Long> queue = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        Map<Long, Long> previous = new HashMap<>();
        queue.add(start);
        visited.add(start);

        // Breadth-first search over open cells.
        int[][] directions = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
        // Breadth-first order over 4-neighbour moves makes the first path that reaches the goal
        // one with the fewest steps.
        while (!queue.isEmpty()) {
            long current = queue.removeFirst();
            if (current == goal) {
                break;
            }
            int x = unpackMazeX(current);
            int z = unpackMazeZ(current);
            for (int[] direction : directions) {
                int nx = x + direction[0];
                int nz = z + direction[1];
                if (!isMazeOpenCell(nx, nz)) {
                    continue;
                }
                long next = packMazeNode(nx, nz);
                if (!visited.add(next)) {
                    continue;
                }
                previous.put(next, current);
                queue.addLast(next);
            }
        }

        // An unreachable goal, including an exit cell that is not open, gives an empty list. When
        // start equals goal, the path is just [start].
        if (!visited.contains(goal)) {
            return List.of();
        }

        List<Long> path = new ArrayList<>();
        Long cursor = goal;
        while (cursor != null) {
            path.add(cursor);
            if (cursor == start) {
                break;
            }
            cursor = previous.get(cursor);
        }
        // The path runs from start to goal, with both ends included.
        Collections.reverse(path);
        return path;
    }

    // Packs x into the high 32 bits and z into the low 32 bits.
    private long packMazeNode(int x, int z) {
        // The mask keeps a negative z from sign-extending into x's half. For example, (1, -1)
        // packs to 0x00000001FFFFFFFF. Because the shifted x has zero low bits, the XOR acts like
        // an OR.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    private int unpackMazeX(long packed) {
        // The arithmetic shift restores a negative x. The int cast in unpackMazeZ keeps only the
        // low 32 bits.
        return (int) (packed >> 32);
    }

    private int unpackMazeZ(long packed) {
        return (int) packed;
    }

    private boolean isMazeWallColumn(int x, int z) {
        // A wall column is recorded only by its bottom block at floorY + 1.
        return mazeWallTiles.contains(new BlockKey(world.getName(), x, floorY + 1, z));
    }

    private boolean isMazeOpenCell(int x, int z) {
        if (!isInsidePlayable(x, floorY + 1, z)) {
            return false;
        }
        if (isMazeWallColumn(x, z)) {
            return false;
        }
        // A cell also counts as closed when any block up to the wall height is not air, even if no
        // wall was placed there.
        for (int dy = 1; dy <= mazeWallHeight(); dy++) {
            if (!world.getBlockAt(x, floorY + dy, z).getType().isAir()) {
                return false;
            }
        }
        return true;
    }

    private boolean canPlaceMazeWallAt(int x, int z, Player streamer) {
        if (!isMazeOpenCell(x, z)) {
            return false;
        }
        if (streamer != null && x == streamer.getLocation().getBlockX() && z == streamer.getLocation().getBlockZ()) {
            return false;
        }
        if (spawnLocation != null && x == spawnLocation.getBlockX() && z == spawnLocation.getBlockZ()) {
            return false;
        }
        // A wall is never placed on the streamer's column, the spawn column or the exit column.
        return mazeExit == null || x != mazeExit.getBlockX() || z != mazeExit.getBlockZ();
    }

    private void setMazeWallColumn(int x, int z) {
        for (int dy = 1; dy <= mazeWallHeight(); dy++) {
            // Clears any pending timed revert and expiry warning on each spot first, so the brick
            // is not tied to an earlier temporary block's timer.
            clearTemporaryBlockOverride(x, floorY + dy, z);
            setTrackedType(x, floorY + dy, z, Material.STONE_BRICKS);
        }
        mazeWallTiles.add(new BlockKey(world.getName(), x, floorY + 1, z));
    }

    private void spawnMazeWallRemovalParticles(int x, int z) {
        world.spawnParticle(Particle.END_ROD, x + 0.5D, floorY + 1.4D, z + 0.5D, 10, 0.18D, 0.35D, 0.18D, 0.01D);
    }

    private void clearTemporaryBlockOverride(int x, int y, int z) {
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        timedReverts.remove(key);
        timedRevertMaterials.remove(key);
        cancelPlatformParadoxExpiryWarning(key);
    }

    private int removeHelpfulMazeWalls(Location origin, int amount, Player streamer, boolean showParticles) {
        // Walls on the shortest path are removed first and random walls fill the remainder. The
        // total can still be less than amount.
        int removed = removeWallsAlongShortestMazePath(origin, amount, showParticles);
        if (removed < amount) {
            removed += removeRandomMazeWalls(amount - removed, streamer, showParticles);
        }
        return removed;
    }

    /**
     * Opens walls next to the shortest path from origin to the exit, in path order. Each wall
     * column counts once even when several path cells touch it. An empty path (no route found)
     * removes nothing.
     */
    private int removeWallsAlongShortestMazePath(Location origin, int amount, boolean showParticles) {
        List<Long> path = findShortestMazePath(origin);
        if (path.isEmpty()) {
            return 0;
        }

        List<BlockKey> candidates = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (long packed : path) {
            int x = unpackMazeX(packed);
            int z = unpackMazeZ(packed);
            for (int[] direction : directions) {
                int wx = x + direction[0];
                int wz = z + direction[1];
                if (!isInsidePlayable(wx, floorY + 1, wz) || !isMazeWallColumn(wx, wz)) {
                    continue;
                }
                long wallKey = packMazeNode(wx, wz);
                if (seen.add(wallKey)) {
                    candidates.add(new BlockKey(world.getName(), wx, floorY + 1, wz));
                }
            }
        }

        int removed = 0;
        for (BlockKey key : candidates) {
            clearMazeColumn(key.x(), key.z());
            if (showParticles) {
                spawnMazeWallRemovalParticles(key.x(), key.z());
            }
            removed++;
            // The count is checked after each removal, and the loop also stops when candidates run
            // out. The return value can therefore be below amount.
            if (removed >= amount) {
                break;
            }
        }
        return removed;
    }

    private int removeRandomMazeWalls(int amount, Player streamer, boolean showParticles) {
        int removed = 0;
        // Works on a copy because clearMazeColumn removes entries from mazeWallTiles. Each wall is
        // drawn at most once.
        List<BlockKey> walls = new ArrayList<>(mazeWallTiles);
        while (removed < amount && !walls.isEmpty()) {
            BlockKey key = walls.remove(random.nextInt(walls.size()));
            // The streamer's column and the exit column are skipped without counting toward
            // amount.
            if (streamer != null && key.x() == streamer.getLocation().getBlockX() && key.z() == streamer.getLocation().getBlockZ()) {
                continue;
            }
            if (mazeExit != null && key.x() == mazeExit.getBlockX() && key.z() == mazeExit.getBlockZ()) {
                continue;
            }
            clearMazeColumn(key.x(), key.z());
            if (showParticles) {
                spawnMazeWallRemovalParticles(key.x(), key.z());
            }
            removed++;
        }
        return removed;
    }

    private int addRandomMazeWallsNearPlayer(int amount, Player streamer, int radius) {
        return addRandomMazeWalls(amount, streamer, radius);
    }

    private int addRandomMazeWalls(int amount, Player streamer, int preferredRadius) {
        int added = 0;
        Location origin = streamer == null ? null : streamer.getLocation();
        // The attempt budget is 30 per wall. The first 18 per wall sample a (2r+1)-square around
        // the streamer, and the rest use the whole interior. For example, amount 4 with radius 3
        // gives 72 local tries in a 7x7 square, then 48 arena-wide tries.
        int maxAttempts = amount * 30;
        for (int attempt = 0; attempt < maxAttempts && added < amount; attempt++) {
            int x;
            int z;
            if (origin != null && preferredRadius > 0 && attempt < amount * 18) {
                x = origin.getBlockX() + random.nextInt(preferredRadius * 2 + 1) - preferredRadius;
                z = origin.getBlockZ() + random.nextInt(preferredRadius * 2 + 1) - preferredRadius;
            } else {
                // Bounds stay one block inside playHalf, so the boundary ring is never picked
                // here.
                x = randomBetween(centerX - playHalf() + 1, centerX + playHalf() - 1);
                z = randomBetween(centerZ - playHalf() + 1, centerZ + playHalf() - 1);
            }
            if (!canPlaceMazeWallAt(x, z, streamer)) {
                continue;
            }
            setMazeWallColumn(x, z);
            added++;
        }
        return added;
    }

    private int reshuffleMazeWalls(int amount, Player streamer) {
        int changed = 0;
        // Toggles cells, with 20 tries per change. Wall columns open and open cells close. Cells
        // that are neither are left alone and are not counted.
        for (int attempt = 0; attempt < amount * 20 && changed < amount; attempt++) {
            int x = randomBetween(centerX - playHalf() + 1, centerX + playHalf() - 1);
            int z = randomBetween(centerZ - playHalf() + 1, centerZ + playHalf() - 1);
            if (!isInsidePlayable(x, floorY + 1, z)) {
                continue;
            }
            // The streamer, spawn and exit columns are never flipped, so none of them can be
            // walled in or opened by a reshuffle.
            if ((streamer != null && x == streamer.getLocation().getBlockX() && z == streamer.getLocation().getBlockZ())
                    || (spawnLocation != null && x == spawnLocation.getBlockX() && z == spawnLocation.getBlockZ())
                    || (mazeExit != null && x == mazeExit.getBlockX() && z == mazeExit.getBlockZ())) {
                continue;
            }
            if (isMazeWallColumn(x, z)) {
                clearMazeColumn(x, z);
                changed++;
            } else if (isMazeOpenCell(x, z)) {
                setMazeWallColumn(x, z);
                changed++;
            }
        }
        return changed;
    }

    /**
     * Carves an L-shaped corridor, running along X first and then along Z. The origin column
     * itself is not cleared. Each step opens one column until maxSegments is reached. From (0,0)
     * to an exit at (3,-2) with 4 segments, it opens (1,0), (2,0), (3,0) and (3,-1).
     */
    private int carveCorridorTowardExit(Location origin, int maxSegments) {
        if (mazeExit == null || origin == null || maxSegments <= 0) {
            return 0;
        }

        int carved = 0;
        int x = origin.getBlockX();
        int z = origin.getBlockZ();
        while (x != mazeExit.getBlockX() && carved < maxSegments) {
            x += x < mazeExit.getBlockX() ? 1 : -1;
            clearMazeColumn(x, z);
            carved++;
        }
        while (z != mazeExit.getBlockZ() && carved < maxSegments) {
            z += z < mazeExit.getBlockZ() ? 1 : -1;
            clearMazeColumn(x, z);
            carved++;
        }
        return carved;
    }

    private void revealMazeExitBeam(int seconds) {
        if (mazeExit == null || seconds <= 0) {
            return;
        }
        showDynamicMazeExitMarker(seconds);

        new BukkitRunnable() {
            private int remainingTicks = seconds * 20;

            @Override
            public void run() {
                // Stops on the first tick after the round ends or the exit is cleared. Otherwise
                // it stops once the countdown runs out.
                if (!running || world == null || mazeExit == null || remainingTicks <= 0) {
                    cancel();
                    return;
                }

                int beamTopY = dynamicMazeExitBeamTopY();
                // Draws the beam from the first air layer above the floor up to the capped top, so
                // its height follows the same limit as the marker.
                for (int y = floorY + 1; y <= beamTopY; y++) {
                    world.spawnParticle(Particle.END_ROD, mazeExit.getX(), y + 0.2, mazeExit.getZ(), 4, 0.07, 0.14, 0.07, 0.0);
                }
                world.spawnParticle(Particle.GLOW, mazeExit.getX(), beamTopY + 0.1, mazeExit.getZ(), 14, 0.18, 0.18, 0.18, 0.01);
                world.spawnParticle(Particle.HAPPY_VILLAGER, mazeExit.clone().add(0.0, 0.6, 0.0), 6, 0.2, 0.25, 0.2, 0.0);
                world.spawnParticle(Particle.FIREWORK, mazeExit.getX(), beamTopY + 0.4, mazeExit.getZ(), 10, 0.25, 0.25, 0.25, 0.02);
                // The timer repeats every 10 ticks, so a reveal of N seconds fires N * 2 times.
                // For example, 3 seconds gives 60 ticks and six bursts.
                remainingTicks -= 10;
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    private int dynamicMazeExitBeamTopY() {
        // The beam reaches at least 28 blocks above the floor, or interior height plus 18 if that
        // is more. An interior of 5 gives 28, and an interior of 12 gives 30.
        int desiredTopY = floorY + Math.max(interiorHeight() + 18, DYNAMIC_MAZE_EXIT_BEAM_MIN_HEIGHT);
        if (world == null) {
            return desiredTopY;
        }
        // Kept two blocks under the build limit, so the marker placed 2.5 above still sits near
        // the top of the world.
        return Math.min(world.getMaxHeight() - 2, desiredTopY);
    }

    private void showDynamicMazeExitMarker(int seconds) {
        if (world == null || mazeExit == null || seconds <= 0) {
            return;
        }

        // Only one exit marker exists at a time. A new reveal removes the old one before spawning
        // its own.
        removeDynamicMazeExitMarker();
        Location displayLocation = new Location(
                world,
                mazeExit.getX(),
                dynamicMazeExitBeamTopY() + 2.5,
                mazeExit.getZ()
        );
        Entity entity = world.spawnEntity(displayLocation, EntityType.TEXT_DISPLAY);
        if (!(entity instanceof TextDisplay display)) {
            entity.remove();
            return;
        }

        // The marker is also added to the spawned-entity list, so round cleanup covers it even if
        // the timed removal never runs.
        spawnedEntities.add(display.getUniqueId());
        dynamicMazeExitMarkerId = display.getUniqueId();
        display.setBillboard(Display.Billboard.CENTER);
        display.setSeeThrough(true);
        display.setShadowed(true);
        display.setViewRange(4.0F);
        display.setDisplayWidth(6.0F);
        display.setDisplayHeight(3.0F);
        display.setBrightness(new Display.Brightness(15, 15));
        display.setDefaultBackground(false);
        display.setBackgroundColor(Color.fromARGB(96, 12, 12, 12));
        // (byte) -1 is 0xFF, which means fully opaque text.
        display.setTextOpacity((byte) -1);
        display.setTransformation(new Transformation(
                new Vector3f(0.0F, 0.0F, 0.0F),
                new Quaternionf(),
                new Vector3f(2.2F, 2.2F, 2.2F),
                new Quaternionf()
        ));
        display.setText(ChatColor.GOLD + "EXIT\n" + ChatColor.YELLOW + "DOWN HERE");
        UUID markerId = display.getUniqueId();
        // Only remove the marker if it has not been replaced by a newer one in the meantime.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (dynamicMazeExitMarkerId != null && dynamicMazeExitMarkerId.equals(markerId)) {
                removeDynamicMazeExitMarker();
            }
        }, seconds * 20L);
    }

    private void removeDynamicMazeExitMarker() {
        if (dynamicMazeExitMarkerId == null) {
            return;
        }
        // The entity may already be gone or unloaded. The stored id is cleared either way, so the
        // next reveal starts fresh.
        Entity entity = Bukkit.getEntity(dynamicMazeExitMarkerId);
        if (entity != null && entity.isValid()) {
            entity.remove();
        }
        dynamicMazeExitMarkerId = null;
    }

    private void applyMazeGlassReveal(int seconds) {
        if (seconds <= 0 || mazeWallTiles.isEmpty()) {
            return;
        }

        // Iterates a copy of the wall set. Glass covers the full wall height starting at the keyed
        // layer, floorY + 1, and reverts after the given seconds.
        for (BlockKey key : new ArrayList<>(mazeWallTiles)) {
            for (int dy = 0; dy < mazeWallHeight(); dy++) {
                placeTemporaryBlock(key.x(), key.y() + dy, key.z(), Material.GLASS, seconds);
            }
        }
    }

    private void clearMazeColumn(int x, int z) {
        // Each layer's temporary override is dropped before that layer is set to air.
        for (int dy = 1; dy <= mazeWallHeight(); dy++) {
            clearTemporaryBlockOverride(x, floorY + dy, z);
            setTrackedType(x, floorY + dy, z, Material.AIR);
        }
        // Wall keys always use floorY + 1 as y, matching how every other method builds them.
        mazeWallTiles.remove(new BlockKey(world.getName(), x, floorY + 1, z));
    }

    /**
     * The corner cell (minX+1, minZ+1) holds the start sign. Spawn therefore tries its neighbours
     * in order: +Z, +X, -Z, -X. It falls back to the corner cell only if all four are walls or
     * outside the play area.
     */
    private Location resolveMazeSpawnLocation(int minX, int minZ) {
        int startX = minX + 1;
        int startZ = minZ + 1;
        int[][] offsets = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
        for (int[] offset : offsets) {
            int candidateX = startX + offset[0];
            int candidateZ = startZ + offset[1];
            if (isInsidePlayable(candidateX, floorY + 1, candidateZ) && !isMazeWallColumn(candidateX, candidateZ)) {
                return ensureBreathableLocation(new Location(world, candidateX + 0.5, floorY + 1.0, candidateZ + 0.5, 0.0F, 0.0F));
            }
        }
        return ensureBreathableLocation(new Location(world, startX + 0.5, floorY + 1.0, startZ + 0.5, 0.0F, 0.0F));
    }

    private void placeMazeStartMarker(int minX, int minZ) {
        int markerX = minX + 1;
        int markerZ = minZ + 1;
        int signY = floorY + 1;
        setTrackedType(markerX, signY, markerZ, Material.OAK_SIGN);
        // Clears the block above the sign so the marker is never buried under a wall layer.
        setTrackedType(markerX, signY + 1, markerZ, Material.AIR);

        Block signBlock = world.getBlockAt(markerX, signY, markerZ);
        BlockData data = signBlock.getBlockData();
        if (data instanceof Rotatable rotatable) {
            rotatable.setRotation(mazeStartMarkerRotation(markerX, markerZ));
            // Block data and the sign state are written with physics off.
            signBlock.setBlockData(rotatable, false);
        }
        if (signBlock.getState() instanceof Sign sign) {
            applyMazeStartMarkerText(sign, Side.FRONT);
            applyMazeStartMarkerText(sign, Side.BACK);
            sign.update(true, false);
        }
    }

    private BlockFace mazeStartMarkerRotation(int markerX, int markerZ) {
        if (spawnLocation == null) {
            return BlockFace.EAST;
        }
        int dx = spawnLocation.getBlockX() - markerX;
        int dz = spawnLocation.getBlockZ() - markerZ;
        // Ties go to the X axis. A spawn one block south (+Z) of the sign gives SOUTH. A missing
        // spawn, or a spawn on the sign's own cell, gives EAST.
        if (Math.abs(dx) >= Math.abs(dz) && dx != 0) {
            return dx > 0 ? BlockFace.EAST : BlockFace.WEST;
        }
        if (dz != 0) {
            return dz > 0 ? BlockFace.SOUTH : BlockFace.NORTH;
        }
        return BlockFace.EAST;
    }

    private void applyMazeStartMarkerText(Sign sign, Side side) {
        sign.getSide(side).setLine(0, "START");
        sign.getSide(side).setLine(1, "HERE");
        sign.getSide(side).setColor(DyeColor.BLACK);
        sign.getSide(side).setGlowingText(false);
    }

    private void buildForgeRaceArena() {
        fillPlayableFloor(Material.DEEPSLATE_TILES, floorY);
        // Spawn is the centre of the cell four blocks north of the central crafting table.
        spawnLocation = ensureBreathableLocation(new Location(world, centerX + 0.5, floorY + 1.0, centerZ - 3.5, 0.0F, 0.0F));

        // Cleared before re-registering, so a rebuilt arena keeps no stations from an earlier
        // layout.
        forgeStations.clear();
        registerForgeStation(centerX, centerZ, Material.CRAFTING_TABLE);
        registerForgeStation(centerX + 1, centerZ, Material.FURNACE);
        registerForgeStation(centerX - 1, centerZ, Material.ANVIL);
        registerForgeStation(centerX, centerZ + 1, Material.BREWING_STAND);

        // One supply chest sits against each of the four walls, offset two blocks sideways from
        // the centre line.
        int wall = playHalf();
        placeForgeSupplyChest(centerX - 2, centerZ - wall,
                new ItemStack(Material.OAK_PLANKS, 48),
                new ItemStack(Material.STICK, 24),
                new ItemStack(Material.COBBLESTONE, 32),
                new ItemStack(Material.BOOK, 6),
                new ItemStack(Material.APPLE, 6)
        );
        placeForgeSupplyChest(centerX + 2, centerZ + wall,
                new ItemStack(Material.RAW_IRON, 32),
                new ItemStack(Material.RAW_GOLD, 40),
                new ItemStack(Material.COAL, 32),
                new ItemStack(Material.SAND, 48),
                new ItemStack(Material.OBSIDIAN, 10)
        );
        placeForgeSupplyChest(centerX - wall, centerZ + 2,
                forgePotionItem(PotionType.WATER, 8),
                new ItemStack(Material.NETHER_WART, 12),
                new ItemStack(Material.GLISTERING_MELON_SLICE, 6),
                new ItemStack(Material.BLAZE_POWDER, 16),
                new ItemStack(Material.GHAST_TEAR, 6),
                new ItemStack(Material.ENDER_EYE, 8)
        );
        placeForgeSupplyChest(centerX + wall, centerZ - 2,
                new ItemStack(Material.DIAMOND, 8),
                new ItemStack(Material.WHEAT, 18),
                new ItemStack(Material.SUGAR, 12),
                new ItemStack(Material.EGG, 8),
                new ItemStack(Material.MILK_BUCKET, 8),
                new ItemStack(Material.NAME_TAG, 4),
                new ItemStack(Material.EXPERIENCE_BOTTLE, 16),
                new ItemStack(Material.NETHERITE_SCRAP, 24)
        );

        // The board is loaded last, after stations and chests exist.
        loadForgeBaseRecipeBoard();
    }

    private void registerForgeStation(int x, int z, Material material) {
        setTrackedType(x, floorY + 1, z, material);
        forgeStations.put(new BlockKey(world.getName(), x, floorY + 1, z), material);
    }

    private void placeForgeSupplyChest(int x, int z, ItemStack... items) {
        setTrackedType(x, floorY + 1, z, Material.CHEST);
        // A solid block above a chest stops it from opening, so that space is set to air.
        setTrackedType(x, floorY + 2, z, Material.AIR);
        if (!(world.getBlockAt(x, floorY + 1, z).getState() instanceof Chest chest)) {
            return;
        }
        // Starts from an empty inventory and adds clones, so the caller's stacks are never
        // modified. Null items are skipped. If the block did not become a chest, nothing is
        // stocked.
        chest.getBlockInventory().clear();
        for (ItemStack item : items) {
            if (item != null) {
                chest.getBlockInventory().addItem(item.clone());
            }
        }
    }

    private void prepareForgeRacePlayer(Player player) {
        ensureForgeRaceSidebar(player);
        updateForgeRaceSidebar(player);
        player.sendMessage(ChatColor.YELLOW + "Loot the wall chests, then smelt, brew, craft, and anvil every recipe on the board.");
        player.sendMessage(ChatColor.GRAY + "Brew a Potion of Healing and rename a Name Tag to FORGED on the anvil.");
    }

    private void finishForgeRaceIfComplete() {
        // Progress is synced first so the check below uses the current board.
        syncForgeRaceProgress();
        if (!running || modeType != ModeType.FORGE_RACE || modeProgress < modeTarget) {
            return;
        }
        finishRound(true, "completed all forge objectives");
    }

    private void loadForgeBaseRecipeBoard() {
        forgeRecipeSlots.clear();
        for (ForgeRecipe recipe : BASE_FORGE_RECIPES) {
            forgeRecipeSlots.add(new ForgeRecipeSlot(recipe));
        }
        syncForgeRaceProgress();
    }

    private void resetForgeRecipesToHardMode() {
        forgeRecipeSlots.clear();
        // The board keeps the base board's size and cycles through the hard list. With five base
        // recipes, the board becomes netherite, crystal, netherite, crystal, netherite.
        for (int i = 0; i < BASE_FORGE_RECIPES.size(); i++) {
            forgeRecipeSlots.add(new ForgeRecipeSlot(HARD_FORGE_RECIPES.get(i % HARD_FORGE_RECIPES.size())));
        }
        syncForgeRaceProgress();
    }

    private int replaceRemainingForgeRecipesWithHarder(int count) {
        List<Integer> pending = pendingForgeRecipeIndexes();
        int replaced = 0;
        int hardIndex = 0;
        while (replaced < count && !pending.isEmpty()) {
            // Only pending slots are touched, chosen at random. Hard recipes are handed out in
            // list order, so the first replacement is always the netherite ingot.
            int slotIndex = pending.remove(random.nextInt(pending.size()));
            forgeRecipeSlots.get(slotIndex).setRecipe(HARD_FORGE_RECIPES.get(hardIndex % HARD_FORGE_RECIPES.size()));
            replaced++;
            hardIndex++;
        }
        syncForgeRaceProgress();
        return replaced;
    }

    private int completeForgeRecipes(int count) {
        List<Integer> pending = pendingForgeRecipeIndexes();
        int completed = 0;
        while (completed < count && !pending.isEmpty()) {
            int slotIndex = pending.remove(random.nextInt(pending.size()));
            forgeRecipeSlots.get(slotIndex).setCompleted(true);
            completed++;
        }
        syncForgeRaceProgress();
        return completed;
    }

    private void setForgeRaceToFinalCraft(ForgeRecipe finalRecipe) {
        if (finalRecipe == null || forgeRecipeSlots.isEmpty()) {
            syncForgeRaceProgress();
            return;
        }
        List<Integer> pending = pendingForgeRecipeIndexes();
        // The final craft goes into the first pending index, or into the last slot if everything
        // is already done. Every other slot is marked complete, so only this one counts toward the
        // target.
        int finalIndex = pending.isEmpty() ? forgeRecipeSlots.size() - 1 : pending.get(0);
        for (int i = 0; i < forgeRecipeSlots.size(); i++) {
            ForgeRecipeSlot slot = forgeRecipeSlots.get(i);
            if (i == finalIndex) {
                slot.setRecipe(finalRecipe);
                slot.setCompleted(false);
            } else {
                slot.setCompleted(true);
            }
        }
        syncForgeRaceProgress();
    }

    private ForgeRecipe pickRandomPendingForgeRecipe() {
        List<Integer> pending = pendingForgeRecipeIndexes();
        // Returns null when every slot on the board is complete.
        if (pending.isEmpty()) {
            return null;
        }
        return forgeRecipeSlots.get(pending.get(random.nextInt(pending.size()))).recipe();
    }

    private static final String SCOREBOARD_OBJECTIVE = "tt_forge";
    private static final String SCOREBOARD_LINE_TEAM_PREFIX = "tt_forge_";

    // Picks an ingredient of an unfinished recipe, weighted by the amount still needed.
    private ForgeIngredient pickRandomNeededForgeIngredient() {
        // Each ingredient is added once per unit still needed. A recipe needing 3 iron and 1 stick
        // gives iron a 3 in 4 chance. Returns null when every slot is done or there are no slots.
        List<ForgeIngredient> needed = new ArrayList<>();
        for (ForgeRecipeSlot slot : forgeRecipeSlots) {
            if (slot.completed()) continue;
            for (ForgeIngredient ingredient : slot.recipe().ingredients()) {
                for (int i = 0; i < ingredient.item().getAmount(); i++) {
                    needed.add(ingredient);
                }
            }
        }
        if (needed.isEmpty()) return null;
        return needed.get(random.nextInt(needed.size()));
    }

    private List<Integer> pendingForgeRecipeIndexes() {
        List<Integer> pending = new ArrayList<>();
        for (int i = 0; i < forgeRecipeSlots.size(); i++) {
            if (!forgeRecipeSlots.get(i).completed()) {
                pending.add(i);
            }
        }
        return pending;
    }

    private void syncForgeRaceProgress() {
        // The target is the number of slots and progress is the number of completed slots, both
        // recomputed from scratch.
        modeTarget = forgeRecipeSlots.size();
        int completed = 0;
        for (ForgeRecipeSlot slot : forgeRecipeSlots) {
            if (slot.completed()) {
                completed++;
            }
        }
        modeProgress = completed;
    }

    private int consumeCraftedForgeRecipes(Player player) {
        int completed = 0;
        for (ForgeRecipeSlot slot : forgeRecipeSlots) {
            // Each unfinished slot takes at most one result item per call. Two slots with the same
            // result therefore need two crafted items.
            if (slot.completed() || !removeOneItem(player, slot.recipe().result())) continue;
            slot.setCompleted(true);
            completed++;
            player.sendActionBar(ChatColor.GREEN + "Craft complete: " + slot.recipe().label());
        }
        if (completed > 0) {
            // Progress is only resynced when something was completed in this call.
            syncForgeRaceProgress();
        }
        return completed;
    }

    private void breakForgeStations(int seconds) {
        for (Map.Entry<BlockKey, Material> entry : forgeStations.entrySet()) {
            BlockKey key = entry.getKey();
            Material stationType = entry.getValue();

            world.spawnParticle(
                    Particle.BLOCK,
                    key.x() + 0.5,
                    key.y() + 0.6,
                    key.z() + 0.5,
                    18,
                    0.24,
                    0.24,
                    0.24,
                    0.02,
                    stationType.createBlockData()
            );
            world.spawnParticle(
                    Particle.CLOUD,
                    key.x() + 0.5,
                    key.y() + 0.6,
                    key.z() + 0.5,
                    8,
                    0.12,
                    0.12,
                    0.12,
                    0.01
            );
            world.playSound(
                    new Location(world, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5),
                    Sound.BLOCK_GLASS_BREAK,
                    0.9f,
                    0.9f
            );

            // The station is replaced with air for the given number of seconds.
            placeTemporaryBlock(key.x(), key.y(), key.z(), Material.AIR, seconds);
        }
    }

    private void repairForgeStations() {
        for (Map.Entry<BlockKey, Material> entry : forgeStations.entrySet()) {
            BlockKey key = entry.getKey();
            // The override is cleared before the stored material is set, and forgeStations is the
            // only source of what each station becomes.
            clearTemporaryBlockOverride(key.x(), key.y(), key.z());
            setTrackedType(key.x(), key.y(), key.z(), entry.getValue());

            world.spawnParticle(
                    Particle.HAPPY_VILLAGER,
                    key.x() + 0.5,
                    key.y() + 0.7,
                    key.z() + 0.5,
                    6,
                    0.15,
                    0.15,
                    0.15,
                    0.0
            );
        }
    }

    /**
     * Reports the longest pending revert among station keys in timedReverts. Entries already past
     * due clamp to 0, and no entries also gives 0.
     */
    private int forgeStationsBrokenSecondsRemaining() {
        int remaining = 0;
        int now = currentSecond();
        for (BlockKey key : forgeStations.keySet()) {
            Integer revertAt = timedReverts.get(key);
            if (revertAt == null) continue;
            remaining = Math.max(remaining, revertAt - now);
        }
        return Math.max(0, remaining);
    }

    private Scoreboard ensureForgeRaceSidebar(Player player) {
        if (player == null) {
            return null;
        }

        ScoreboardManager manager = Bukkit.getScoreboardManager();
        if (manager == null) return null;

        // putIfAbsent keeps the first board seen for this player, so later calls never overwrite
        // it with the forge board and restore can return the player's original one.
        savedPlayerScoreboards.putIfAbsent(player.getUniqueId(), player.getScoreboard());

        Scoreboard board = player.getScoreboard();
        Objective objective = board.getObjective(SCOREBOARD_OBJECTIVE);

        // A board without the objective gets a fresh scoreboard rather than being edited, so the
        // player's previous board is left as it was.
        if (objective == null) {
            board = manager.getNewScoreboard();
            objective = board.registerNewObjective(
                    SCOREBOARD_OBJECTIVE,
                    Criteria.DUMMY,
                    ChatColor.GOLD + "Forge Race"
            );
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        } else if (objective.getDisplaySlot() != DisplaySlot.SIDEBAR) {
            objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        }

        // Hides the score numbers, leaving only the prefix text on each line.
        objective.numberFormat(NumberFormat.noStyle());
        player.setScoreboard(board);
        return board;
    }

    private void updateForgeRaceSidebar(Player player) {
        Scoreboard board = ensureForgeRaceSidebar(player);
        if (board == null) return;

        Objective objective = board.getObjective(SCOREBOARD_OBJECTIVE);
        if (objective == null) return;

        List<String> lines = new ArrayList<>();
        lines.add(ChatColor.GOLD + "Progress: " + modeProgress + "/" + modeTarget);

        int brokenSeconds = forgeStationsBrokenSecondsRemaining();
        if (brokenSeconds > 0) {
            lines.add(ChatColor.RED + "Stations: " + brokenSeconds + "s");
        } else {
            lines.add(ChatColor.GREEN + "Stations: Ready");
        }

        for (ForgeRecipeSlot slot : forgeRecipeSlots) {
            lines.add(slot.completed()
                    ? ChatColor.GREEN + "[x] " + slot.recipe().label()
                    : ChatColor.YELLOW + "[ ] " + slot.recipe().label());
        }

        // The sidebar holds at most 15 lines, so lines past the fifteenth are never shown. Slots
        // beyond the current line count lose their score and their team, so a shorter list leaves
        // no stale rows.
        for (int i = 0; i < 15; i++) {
            String entry = forgeSidebarEntry(i);
            if (i >= lines.size()) {
                board.resetScores(entry);
                Team oldTeam = board.getTeam(SCOREBOARD_LINE_TEAM_PREFIX + i);
                if (oldTeam != null) {
                    oldTeam.unregister();
                }
                continue;
            }

            Team team = board.getTeam(SCOREBOARD_LINE_TEAM_PREFIX + i);
            if (team == null) {
                team = board.registerNewTeam(SCOREBOARD_LINE_TEAM_PREFIX + i);
            }

            if (!team.hasEntry(entry)) {
                team.addEntry(entry);
            }

            team.setPrefix(lines.get(i));
            // Scores count down from lines.size(), so the first line gets the highest score and
            // sits at the top of the sidebar. With 3 lines the scores are 3, 2, 1.
            objective.getScore(entry).setScore(lines.size() - i);
        }
    }

    /**
     * Each sidebar line needs a distinct score entry that shows no text of its own, so the color
     * code at this index serves as the entry and the visible text goes in the line team's prefix.
     * Indexes stay within 0 to 14.
     */
    private String forgeSidebarEntry(int index) {
        return ChatColor.values()[index].toString();
    }

    private void restoreSavedScoreboards() {
        // Iterates over a copy because restoreSavedScoreboard removes entries from the map.
        // Entries for offline players are dropped by the clear below without being restored.
        for (UUID uuid : new ArrayList<>(savedPlayerScoreboards.keySet())) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                restoreSavedScoreboard(player);
            }
        }
        savedPlayerScoreboards.clear();
    }

    private void restoreSavedScoreboard(Player player) {
        if (player == null) return;
        ScoreboardManager manager = Bukkit.getScoreboardManager();
        Scoreboard previous = savedPlayerScoreboards.remove(player.getUniqueId());
        if (previous != null) {
            player.setScoreboard(previous);
        } else if (manager != null) {
            player.setScoreboard(manager.getMainScoreboard());
        }
    }

    private void scatterInventoryOnGround(Player player) {
        if (player == null) return;

        // Storage, armor and off hand are dropped before the inventory is cleared. The drops are
        // clones, so clearing does not touch them.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            dropForgeItemNearPlayer(player, item);
        }
        for (ItemStack armor : player.getInventory().getArmorContents()) {
            dropForgeItemNearPlayer(player, armor);
        }
        dropForgeItemNearPlayer(player, player.getInventory().getItemInOffHand());
        clearPlayerInventory(player);
    }

    private void dropForgeRecipeKit(Player player, ForgeRecipe recipe) {
        if (player == null || recipe == null) return;

        for (ForgeIngredient ingredient : recipe.ingredients()) {
            dropForgeMaterialNearPlayer(player, ingredient.item(), ingredient.item().getAmount());
        }
    }

    private void dropForgeMaterialNearPlayer(Player player, ItemStack template, int amount) {
        if (player == null || template == null || template.getType() == Material.AIR || amount <= 0) return;

        // Splits the amount into full stacks. With 70 units and a max stack of 64, this drops 64
        // and then 6. The max is kept at least 1 so the loop always makes progress.
        int maxStack = Math.max(1, template.getMaxStackSize());
        int remaining = amount;
        while (remaining > 0) {
            int stackAmount = Math.min(maxStack, remaining);
            ItemStack stack = template.clone();
            stack.setAmount(stackAmount);
            dropForgeItemNearPlayer(player, stack);
            remaining -= stackAmount;
        }
    }

    private void dropForgeItemNearPlayer(Player player, ItemStack stack) {
        if (player == null || stack == null || stack.getType() == Material.AIR || stack.getAmount() <= 0) return;
        Entity entity = world.dropItemNaturally(player.getLocation().add(0, 0.8, 0), stack.clone());
        // Every dropped item entity is tracked by UUID in spawnedEntities.
        spawnedEntities.add(entity.getUniqueId());
    }

    private void clearPlayerInventory(Player player) {
        if (player == null) return;
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[player.getInventory().getArmorContents().length]);
        player.getInventory().setExtraContents(new ItemStack[player.getInventory().getExtraContents().length]);
        player.getInventory().setItemInOffHand(null);
    }

    private void fillInventoryWithForgeJunk(Player player) {
        if (player == null) return;
        clearPlayerInventory(player);
        ItemStack[] contents = new ItemStack[player.getInventory().getStorageContents().length];
        Material[] junk = new Material[] { Material.ROTTEN_FLESH, Material.POISONOUS_POTATO, Material.DIRT };
        for (int i = 0; i < contents.length; i++) {
            // Cycles through the three junk types at 32 each. A 36-slot storage gets 12 stacks of
            // each.
            contents[i] = new ItemStack(junk[i % junk.length], 32);
        }
        player.getInventory().setStorageContents(contents);
    }

    private void sortPlayerInventory(Player player) {
        if (player == null) return;
        List<ItemStack> sorted = new ArrayList<>();
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && item.getType() != Material.AIR) {
                sorted.add(item.clone());
            }
        }
        // Sorts by material name, then by amount ascending, and packs the items into the first
        // slots. Hotbar slots are included. Stacks are not merged.
        sorted.sort(Comparator.comparing((ItemStack candidate) -> candidate.getType().name())
                .thenComparingInt(ItemStack::getAmount));
        ItemStack[] storage = new ItemStack[player.getInventory().getStorageContents().length];
        for (int i = 0; i < storage.length && i < sorted.size(); i++) {
            storage[i] = sorted.get(i);
        }
        player.getInventory().setStorageContents(storage);
    }

    /**
     * Whole stacks are removed, not single units. Returns fewer than count when fewer non-empty
     * slots exist, and 0 when count is 0 or less.
     */
    private int removeRandomInventoryItems(Player player, int count) {
        PlayerInventory inventory = player.getInventory();
        List<Integer> slots = new ArrayList<>();
        ItemStack[] storage = inventory.getStorageContents();
        for (int i = 0; i < storage.length; i++) {
            ItemStack item = storage[i];
            if (item != null && item.getType() != Material.AIR) {
                slots.add(i);
            }
        }
        int removed = 0;
        while (removed < count && !slots.isEmpty()) {
            int slotIndex = slots.remove(random.nextInt(slots.size()));
            inventory.setItem(slotIndex, null);
            removed++;
        }
        return removed;
    }

    private boolean removeFirstSword(Player player) {
        if (player == null) return false;
        PlayerInventory inventory = player.getInventory();
        // Only one sword is removed. The held slot is checked first, then the other storage slots,
        // then the off hand.
        if (removeSwordFromSlot(inventory, inventory.getHeldItemSlot())) {
            return true;
        }
        for (int i = 0; i < inventory.getStorageContents().length; i++) {
            if (i == inventory.getHeldItemSlot()) continue;
            if (removeSwordFromSlot(inventory, i)) {
                return true;
            }
        }
        ItemStack offHand = inventory.getItemInOffHand();
        if (isSword(offHand)) {
            inventory.setItemInOffHand(null);
            return true;
        }
        return false;
    }

    private boolean removeSwordFromSlot(PlayerInventory inventory, int slot) {
        ItemStack item = inventory.getItem(slot);
        if (!isSword(item)) return false;
        inventory.setItem(slot, null);
        return true;
    }

    private boolean isSword(ItemStack item) {
        // Any material whose name ends in _SWORD counts as a sword.
        return item != null && item.getType() != Material.AIR && item.getType().name().endsWith("_SWORD");
    }

    private int halveEdibleStacks(Player player) {
        if (player == null) return 0;
        int removed = 0;
        PlayerInventory inventory = player.getInventory();
        ItemStack[] storage = inventory.getStorageContents();
        for (int i = 0; i < storage.length; i++) {
            ItemStack item = storage[i];
            int taken = removeHalfFromEdibleStack(item);
            if (taken > 0) {
                removed += taken;
                // Items were changed in place, so the array is written back with emptied stacks
                // turned into null.
                storage[i] = item.getAmount() > 0 ? item : null;
            }
        }
        inventory.setStorageContents(storage);

        ItemStack offHand = inventory.getItemInOffHand();
        int offHandTaken = removeHalfFromEdibleStack(offHand);
        if (offHandTaken > 0) {
            removed += offHandTaken;
            inventory.setItemInOffHand(offHand != null && offHand.getAmount() > 0 ? offHand : null);
        }
        return removed;
    }

    /**
     * Mutates the given stack and keeps the rounded-down half. A stack of 7 keeps 3 and returns 4.
     * A stack of 1 drops to 0, and the caller must then clear the slot.
     */
    private int removeHalfFromEdibleStack(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.getType().isEdible() || item.getAmount() <= 0) {
            return 0;
        }
        int originalAmount = item.getAmount();
        int remaining = originalAmount / 2;
        if (remaining <= 0) {
            item.setAmount(0);
            return originalAmount;
        }
        item.setAmount(remaining);
        return originalAmount - remaining;
    }

    private String readableForgeItem(ItemStack item) {
        // Tries the display name without colors first, then the potion type, then the material
        // name. GOLD_INGOT becomes "gold ingot".
        if (item == null || item.getType() == Material.AIR) {
            return "materials";
        }
        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                String stripped = ChatColor.stripColor(meta.getDisplayName());
                if (stripped != null && !stripped.isBlank()) {
                    return stripped.trim();
                }
            }
            if (meta instanceof PotionMeta potionMeta && potionMeta.getBasePotionType() != null) {
                if (potionMeta.getBasePotionType() == PotionType.WATER) {
                    return "water bottle";
                }
                return potionMeta.getBasePotionType().name().toLowerCase(Locale.ROOT).replace('_', ' ') + " potion";
            }
        }
        return item.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    private boolean removeOneItem(Player player, ItemStack template) {
        if (template == null || template.getType() == Material.AIR) return false;
        PlayerInventory inventory = player.getInventory();
        // Searches every slot getSize reports, not only storage, and takes one unit from the first
        // matching slot.
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (!forgeItemsMatch(item, template)) continue;
            item.setAmount(item.getAmount() - 1);
            if (item.getAmount() <= 0) {
                inventory.setItem(i, null);
            } else {
                inventory.setItem(i, item);
            }
            return true;
        }
        return false;
    }

    private boolean forgeItemsMatch(ItemStack item, ItemStack template) {
        if (item == null || template == null) return false;
        if (item.getType() != template.getType() || item.getAmount() <= 0) return false;

        // A template without meta matches any item of the same type. Otherwise only the display
        // name and the base potion type are compared, and other meta is ignored.
        ItemMeta templateMeta = template.getItemMeta();
        if (templateMeta == null) return true;

        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta == null) return false;

        if (templateMeta.hasDisplayName()) {
            // Names are compared without color codes, edge whitespace or case.
            String expected = normalizeForgeDisplayName(templateMeta.getDisplayName());
            String actual = normalizeForgeDisplayName(itemMeta.getDisplayName());
            if (!expected.equalsIgnoreCase(actual)) return false;
        }

        if (templateMeta instanceof PotionMeta templatePotionMeta) {
            if (!(itemMeta instanceof PotionMeta itemPotionMeta)) return false;
            if (itemPotionMeta.getBasePotionType() != templatePotionMeta.getBasePotionType()) return false;
        }

        return true;
    }

    private String normalizeForgeDisplayName(String value) {
        String stripped = ChatColor.stripColor(value == null ? "" : value);
        return stripped == null ? "" : stripped.trim();
    }

    // --- Hot Potato ---

    private ItemStack createHotPotatoItem() {
        ItemStack item = new ItemStack(Material.BLAZE_POWDER, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.RED + "Hot Potato");
            item.setItemMeta(meta);
        }
        return item;
    }

    private boolean isHotPotato(ItemStack item) {
        // Recognition needs blaze powder with exactly the red "Hot Potato" display name. Any
        // change to the name or color in createHotPotatoItem must match here.
        if (item == null || item.getType() != Material.BLAZE_POWDER || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && (ChatColor.RED + "Hot Potato").equals(meta.getDisplayName());
    }

    private boolean isHotPotatoSinkMaterial(Material material) {
        return material == Material.CAULDRON || material == Material.WATER_CAULDRON;
    }

    private void clearHotPotatoItems(Player player) {
        if (player == null) return;
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (isHotPotato(item)) {
                inventory.setItem(slot, null);
            }
        }
    }

    private void giveHotPotatoItem(Player player) {
        if (player == null) return;
        // Overwrites whatever is in slot 0 and selects it.
        player.getInventory().setItem(0, createHotPotatoItem());
        player.getInventory().setHeldItemSlot(0);
    }

    private void consumeHotPotatoItem(Player player) {
        if (player == null) return;
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (!isHotPotato(item)) continue;
            // Removes only the first hot potato found.
            inventory.setItem(slot, null);
            return;
        }
    }

    private void ensureHotPotatoItem(Player player) {
        if (player == null) return;
        for (ItemStack item : player.getInventory().getContents()) {
            if (isHotPotato(item)) return;
        }
        giveHotPotatoItem(player);
    }

    // --- Hot Potato Logic ---

    private int hotPotatoFuseSeconds(Location origin, BlockKey sink) {
        // Three seconds of slack on top of the normal route time.
        return hotPotatoNormalRouteSeconds(origin, sink) + HOT_POTATO_FUSE_LEEWAY_SECONDS;
    }

    private int hotPotatoNormalRouteSeconds(Location origin, BlockKey sink) {
        if (sink == null) return 5;
        Location routeOrigin = origin;
        if (routeOrigin == null) routeOrigin = spawnLocation;
        if (routeOrigin == null) return 5;
        // Manhattan distance on X and Z only, so height is ignored. A sink 10 blocks away gives 11
        // seconds of route time and a 14 second fuse. With no sink, or no origin and no spawn, the
        // route time is 5.
        int distance = Math.abs(routeOrigin.getBlockX() - sink.x()) + Math.abs(routeOrigin.getBlockZ() - sink.z());
        return HOT_POTATO_ROUTE_OVERHEAD_SECONDS + Math.max(1, distance);
    }

    private void retargetHotPotatoSink(boolean preferDifferent) {
        // The new target is set before refreshing so the refresh sees it.
        hotPotatoActiveSink = pickHotPotatoSink(preferDifferent);
        refreshHotPotatoSinks();
    }

    private BlockKey pickHotPotatoSink(boolean preferDifferent) {
        if (hotPotatoSinkKeys.isEmpty()) return null;
        // Avoiding the current sink only applies when one is set and there is more than one sink.
        // Returns null when there are no sinks.
        if (!preferDifferent || hotPotatoActiveSink == null || hotPotatoSinkKeys.size() == 1) {
            return hotPotatoSinkKeys.get(random.nextInt(hotPotatoSinkKeys.size()));
        }
        List<BlockKey> candidates = new ArrayList<>();
        for (BlockKey key : hotPotatoSinkKeys) {
            if (!key.equals(hotPotatoActiveSink)) candidates.add(key);
        }
        // The candidate list can only be empty if every key equals the active sink, and then that
        // sink is kept.
        if (candidates.isEmpty()) return hotPotatoActiveSink;
        return candidates.get(random.nextInt(candidates.size()));
    }

    /**
     * One advance turns a hand 45 degrees, so a full turn takes eight advances. With overdrive and
     * speed-up both active the step is 45 x 2.0 x 1.5 = 135 degrees.
     */
    private static final double TIME_TWISTER_HAND_STEP = Math.PI / 4.0;
    private static final double TIME_TWISTER_SPEED_MULTIPLIER = 1.5;
    private static final double TIME_TWISTER_HAND_DAMAGE = 2.0;

    /**
     * There is no active sink, so nothing shows. Otherwise the sink shows during the reveal
     * window, or once the hidden countdown is no longer positive.
     */
    private boolean hotPotatoSinkVisible() {
        return hotPotatoActiveSink != null
                && (hotPotatoRevealSeconds > 0 || hotPotatoHiddenSeconds <= 0);
    }

    private String hotPotatoSinkLabel(BlockKey sink) {
        if (sink == null) {
            return "";
        }
        // Z is checked before X, so a diagonal sink is named North or South. North is smaller Z,
        // as in Minecraft. "Center" means both coordinates match the centre.
        if (sink.z() < centerZ) {
            return "North";
        }
        if (sink.z() > centerZ) {
            return "South";
        }
        if (sink.x() > centerX) {
            return "East";
        }
        if (sink.x() < centerX) {
            return "West";
        }
        return "Center";
    }

    /**
     * Rewrites every sink. Only the active sink, and only while it is visible, gets the lit floor.
     * Checkpoint sinks also keep water, and the block above each cauldron is cleared.
     */
    private void refreshHotPotatoSinks() {
        if (world == null || hotPotatoSinkKeys.isEmpty()) {
            return;
        }
        boolean sinkVisible = hotPotatoSinkVisible();
        for (BlockKey sink : hotPotatoSinkKeys) {
            boolean activeSink = hotPotatoActiveSink != null && hotPotatoActiveSink.equals(sink);
            boolean checkpointSink = hotPotatoCheckpointSinks.contains(sink);
            setTrackedType(sink.x(), floorY, sink.z(),
                    activeSink && sinkVisible ? Material.SEA_LANTERN : Material.POLISHED_BASALT);
            setTrackedType(sink.x(), sink.y(), sink.z(),
                    checkpointSink || (activeSink && sinkVisible) ? Material.WATER_CAULDRON : Material.CAULDRON);
            setTrackedType(sink.x(), sink.y() + 1, sink.z(), Material.AIR);
        }
    }

    private void highlightHotPotatoActiveSink(boolean immediateBurst) {
        if (world == null || hotPotatoActiveSink == null || !hotPotatoSinkVisible()) {
            return;
        }
        Location sinkLocation = new Location(
                world,
                hotPotatoActiveSink.x() + 0.5,
                hotPotatoActiveSink.y() + 0.2,
                hotPotatoActiveSink.z() + 0.5);
        world.spawnParticle(Particle.SPLASH, sinkLocation, immediateBurst ? 18 : 8, 0.18, 0.2, 0.18, 0.02);
        world.spawnParticle(Particle.END_ROD, sinkLocation.clone().add(0.0, 0.9, 0.0), immediateBurst ? 24 : 8, 0.12,
                immediateBurst ? 1.4 : 0.25, 0.12, 0.01);
    }

    private void showHotPotatoTargetTitle(Player player, String title) {
        if (player == null || hotPotatoActiveSink == null) {
            return;
        }
        // Title timings are in ticks: no fade-in, shown for 1 second, then an 8-tick fade-out.
        player.sendTitle(title, ChatColor.YELLOW + "Cooler: " + hotPotatoSinkLabel(hotPotatoActiveSink), 0, 20, 8);
    }

    /**
     * Order matters here. The origin must be set before the fuse is computed, and the fuse reads
     * the sink chosen by the retarget call.
     */
    private void startNextHotPotatoCharge(Player activePlayer, boolean excludeCurrentSink) {
        hotPotatoChargeOrigin = activePlayer == null ? spawnLocation : activePlayer.getLocation().clone();
        hotPotatoHiddenSeconds = 0;
        hotPotatoOverloadSeconds = 0;
        hotPotatoRevealSeconds = HOT_POTATO_REVEAL_SECONDS;
        retargetHotPotatoSink(excludeCurrentSink);
        bombFuse = hotPotatoFuseSeconds(hotPotatoChargeOrigin, hotPotatoActiveSink);
        ensureHotPotatoItem(activePlayer);
        showHotPotatoTargetTitle(activePlayer, ChatColor.GOLD + "Charge Live");
    }

    private void createHotPotatoCheckpointSink(Player activePlayer, int durationSeconds) {
        if (activePlayer == null) {
            return;
        }
        // Aims one block ahead of where the player looks, flattened to horizontal. A nearly
        // straight up or down look falls back to +Z. Rounding the unit vector allows diagonals:
        // facing 45 degrees gives (0.71, 0.71), which becomes (1, 1).
        Vector direction = activePlayer.getLocation().getDirection().setY(0.0);
        if (direction.lengthSquared() < 0.01) {
            direction = new Vector(0.0, 0.0, 1.0);
        }
        direction.normalize();
        int sinkX = activePlayer.getLocation().getBlockX() + (int) Math.round(direction.getX());
        int sinkZ = activePlayer.getLocation().getBlockZ() + (int) Math.round(direction.getZ());
        // If the block ahead is outside the playable area, the sink goes on the player's own block
        // instead.
        if (!isInsidePlayable(sinkX, floorY + 1, sinkZ)) {
            sinkX = activePlayer.getLocation().getBlockX();
            sinkZ = activePlayer.getLocation().getBlockZ();
        }
        BlockKey sinkKey = new BlockKey(world.getName(), sinkX, floorY + 1, sinkZ);
        hotPotatoCheckpointSinks.add(sinkKey);
        placeTemporaryBlock(sinkX, floorY + 1, sinkZ, Material.WATER_CAULDRON, durationSeconds);
        setTrackedType(sinkX, floorY + 2, sinkZ, Material.AIR);
        world.spawnParticle(Particle.SPLASH, sinkX + 0.5, floorY + 1.2, sinkZ + 0.5, 18, 0.25, 0.2, 0.25, 0.02);
    }

    private int desiredTimeTwisterNaturalHands() {
        // The natural hand count rises as time runs out. With a 60-second round: above 30 seconds
        // left there is 1 hand, 30 or fewer gives 2, 15 or fewer gives 3. The max(1, ...) keeps
        // the thresholds from reaching 0 in very short rounds.
        if (remainingSeconds <= Math.max(1, roundSeconds / 4)) {
            return 3;
        }
        if (remainingSeconds <= Math.max(1, roundSeconds / 2)) {
            return 2;
        }
        return 1;
    }

    /**
     * The count is clamped to 1..3. The first natural hand is kept as the anchor so its angle
     * carries over, and temporary hands are left untouched.
     */
    private void configureTimeTwisterNaturalHands(int handCount) {
        int targetHandCount = Math.max(1, Math.min(3, handCount));
        List<ClockHand> naturalHands = timeTwisterHands.stream().filter(hand -> !hand.temporary).toList();
        if (naturalHands.isEmpty()) {
            // Starts at -pi/2, which points toward -Z.
            timeTwisterHands.add(new ClockHand(-Math.PI / 2.0, false, Integer.MAX_VALUE));
            naturalHands = timeTwisterHands.stream().filter(hand -> !hand.temporary).toList();
        }
        ClockHand anchorHand = naturalHands.getFirst();
        timeTwisterHands.removeIf(hand -> !hand.temporary && hand != anchorHand);
        if (targetHandCount >= 2) {
            timeTwisterHands.add(new ClockHand(normalizeTimeTwisterAngle(anchorHand.angle + Math.PI), false,
                    Integer.MAX_VALUE));
        }
        if (targetHandCount >= 3) {
            // For three hands, the opposite hand just added above is removed again. The three are
            // then spaced 120 degrees apart from the anchor.
            timeTwisterHands.removeIf(hand -> !hand.temporary && hand != anchorHand && hand.despawnSecond == Integer.MAX_VALUE);
            timeTwisterHands.add(new ClockHand(normalizeTimeTwisterAngle(anchorHand.angle + ((Math.PI * 2.0) / 3.0)), false,
                    Integer.MAX_VALUE));
            timeTwisterHands.add(new ClockHand(normalizeTimeTwisterAngle(anchorHand.angle + ((Math.PI * 4.0) / 3.0)), false,
                    Integer.MAX_VALUE));
        }
        timeTwisterNaturalHandCount = targetHandCount;
    }

    private void pruneTimeTwisterTemporaryHands() {
        int currentSecond = currentSecond();
        // A hand is dropped once its despawn second has been reached, not only after it has
        // passed.
        timeTwisterHands.removeIf(hand -> hand.temporary && hand.despawnSecond <= currentSecond);
    }

    private void clearTimeTwisterOverdriveHands() {
        timeTwisterHands.removeIf(hand -> hand.temporary && hand.overdriveManaged);
    }

    /**
     * The hit test treats previousAngle to angle as the swept arc. That arc covers every advance
     * since the last call here.
     */
    private void snapshotTimeTwisterHandAngles() {
        for (ClockHand hand : timeTwisterHands) {
            hand.previousAngle = hand.angle;
        }
    }

    private void advanceTimeTwisterHands(boolean clockstopActive) {
        if (clockstopActive) {
            return;
        }
        double direction = timeTwisterReverseSeconds > 0 ? -1.0 : 1.0;
        double speedMultiplier = currentTimeTwisterHandSpeedMultiplier();
        for (ClockHand hand : timeTwisterHands) {
            // Frozen hands hold their angle, so their sweep stays zero and they cannot hit.
            if (hand.freezeSeconds > 0) {
                continue;
            }
            hand.angle = normalizeTimeTwisterAngle(hand.angle + direction * TIME_TWISTER_HAND_STEP * speedMultiplier);
        }
    }

    private double currentTimeTwisterHandSpeedMultiplier() {
        double multiplier = 1.0;
        if (timeTwisterOverdriveSeconds > 0) {
            multiplier *= TIME_TWISTER_OVERDRIVE_MULTIPLIER;
        }
        if (timeTwisterSpeedUpSeconds > 0) {
            multiplier *= TIME_TWISTER_SPEED_MULTIPLIER;
        }
        return multiplier;
    }

    private int currentTimeTwisterHandWidth() {
        return timeTwisterWidenSeconds > 0 ? TIME_TWISTER_WIDE_HAND_WIDTH : TIME_TWISTER_DEFAULT_HAND_WIDTH;
    }

    private void renderTimeTwisterHands() {
        // Old tiles are restored first, so tiles the hand has left go back to floor before the new
        // positions are marked.
        restoreTimeTwisterHandMarkers();
        int handWidth = currentTimeTwisterHandWidth();
        for (ClockHand hand : timeTwisterHands) {
            Set<BlockKey> handTiles = timeTwisterHandTiles(hand, handWidth);
            markTimeTwisterHandTiles(handTiles, hand);
            spawnTimeTwisterHandParticles(handTiles, hand);
        }
    }

    private void refreshTimeTwisterHandMarkers() {
        restoreTimeTwisterHandMarkers();
        int handWidth = currentTimeTwisterHandWidth();
        for (ClockHand hand : timeTwisterHands) {
            Set<BlockKey> handTiles = timeTwisterHandTiles(hand, handWidth);
            markTimeTwisterHandTiles(handTiles, hand);
        }
    }

    private void restoreTimeTwisterHandMarkers() {
        for (BlockKey tile : timeTwisterMarkedTiles) {
            setTrackedType(tile.x(), tile.y(), tile.z(), timeTwisterFloorMaterial(tile.x(), tile.z()));
        }
        timeTwisterMarkedTiles.clear();
    }

    private Set<BlockKey> timeTwisterHandTiles(ClockHand hand, int handWidth) {
        Set<BlockKey> tiles = new LinkedHashSet<>();
        double directionX = Math.cos(hand.angle);
        double directionZ = Math.sin(hand.angle);
        double perpendicularX = -directionZ;
        double perpendicularZ = directionX;
        // A width of 1 gives only the centre line. A width of 3 adds one tile on each side.
        int width = Math.max(0, handWidth / 2);
        // Samples every 0.45 blocks, below one tile, so no tile along the ray is skipped. The
        // LinkedHashSet drops repeated hits on the same tile and keeps the order from the hub
        // outward.
        for (double distance = 0.0; distance <= timeTwisterHandReach() + 0.01; distance += 0.45) {
            double baseX = centerX + directionX * distance;
            double baseZ = centerZ + directionZ * distance;
            for (int side = -width; side <= width; side++) {
                int tileX = (int) Math.round(baseX + perpendicularX * side);
                int tileZ = (int) Math.round(baseZ + perpendicularZ * side);
                // Playability is checked one block above the floor, but the floor block itself is
                // the one recorded.
                if (isInsidePlayable(tileX, floorY + 1, tileZ)) {
                    tiles.add(new BlockKey(world.getName(), tileX, floorY, tileZ));
                }
            }
        }
        return tiles;
    }

    private void markTimeTwisterHandTiles(Set<BlockKey> tiles, ClockHand hand) {
        Material handMaterial = timeTwisterHandMaterial(hand);
        for (BlockKey tile : tiles) {
            setTrackedType(tile.x(), tile.y(), tile.z(), handMaterial);
            timeTwisterMarkedTiles.add(tile);
        }
    }

    private void spawnTimeTwisterHandParticles(Set<BlockKey> tiles, ClockHand hand) {
        Particle particle = timeTwisterHandParticle(hand);
        for (BlockKey tile : tiles) {
            world.spawnParticle(particle, tile.x() + 0.5, floorY + 1.05, tile.z() + 0.5, 1, 0.04, 0.05, 0.04, 0.0);
        }
    }

    private Material timeTwisterHandMaterial(ClockHand hand) {
        if (hand.freezeSeconds > 0) {
            return Material.LIGHT_BLUE_CONCRETE;
        }
        return Material.MAGMA_BLOCK;
    }

    private Particle timeTwisterHandParticle(ClockHand hand) {
        if (timeTwisterClockstopSeconds > 0) {
            return Particle.ASH;
        }
        if (hand.freezeSeconds > 0) {
            return Particle.SOUL_FIRE_FLAME;
        }
        if (timeTwisterReverseSeconds > 0) {
            return Particle.HAPPY_VILLAGER;
        }
        return Particle.FLAME;
    }

    private ClockHand findTimeTwisterHitHand(Player watched) {
        if (watched == null || timeTwisterHands.isEmpty()) {
            return null;
        }
        int handWidth = currentTimeTwisterHandWidth();
        // When several hands touch the player, the first hand in list order wins.
        for (ClockHand hand : timeTwisterHands) {
            if (isTouchingTimeTwisterHand(watched, hand, handWidth)) {
                return hand;
            }
        }
        return null;
    }

    // A hand only hits while moving: the player must lie inside the arc it swept since the last snapshot.
    private boolean isTouchingTimeTwisterHand(Player watched, ClockHand hand, int handWidth) {
        if (watched == null || hand == null) {
            return false;
        }
        Location location = watched.getLocation();
        double relativeX = location.getX() - (centerX + 0.5);
        double relativeZ = location.getZ() - (centerZ + 0.5);
        double horizontalDistance = Math.hypot(relativeX, relativeZ);
        // The half-width is at least 0.85 blocks. A width of 3 gives 1.5 + 0.35 = 1.85.
        double handHalfWidth = Math.max(0.85, handWidth * 0.5 + 0.35);
        if (horizontalDistance > timeTwisterHandReach() + handHalfWidth) {
            return false;
        }
        double swept = signedTimeTwisterAngleDelta(hand.previousAngle, hand.angle);
        // A hand that did not move since the snapshot never hits (clockstop or frozen).
        if (Math.abs(swept) < 0.000001) {
            return false;
        }
        // Close to the hub the arc is too narrow to test by angle, so anyone within 2 blocks plus
        // the half-width is hit.
        if (horizontalDistance <= 2.0 + handHalfWidth) {
            return true;
        }
        double playerAngle = normalizeTimeTwisterAngle(Math.atan2(relativeZ, relativeX));
        // The angular tolerance shrinks with distance. Half-width 0.85 at 5 blocks gives
        // atan(0.17), about 0.17 rad.
        double angleWindow = Math.atan2(handHalfWidth, Math.max(0.35, horizontalDistance));
        return isInsideTimeTwisterSweep(playerAngle, hand.previousAngle, swept, angleWindow);
    }

    private boolean isInsideTimeTwisterSweep(double angle, double previousAngle, double swept, double tolerance) {
        double relative = signedTimeTwisterAngleDelta(previousAngle, angle);
        // Handles both turning directions, with tolerance at both ends of the arc.
        if (swept > 0.0) {
            return relative >= -tolerance && relative <= swept + tolerance;
        }
        return relative <= tolerance && relative >= swept - tolerance;
    }

    private double signedTimeTwisterAngleDelta(double from, double to) {
        // Folds the difference by one turn so crossing the wrap point counts the short way round.
        // A raw -340 degrees becomes +20.
        double delta = normalizeTimeTwisterAngle(to) - normalizeTimeTwisterAngle(from);
        if (delta > Math.PI) {
            delta -= Math.PI * 2.0;
        } else if (delta < -Math.PI) {
            delta += Math.PI * 2.0;
        }
        return delta;
    }

    private void hitByTimeTwisterHand(Player watched, ClockHand hand) {
        // The shield and a one-second cooldown both block hits. This limits a player to one hit
        // per cooldown even if several hands touch.
        if (watched == null || timeTwisterDamageCooldownSeconds > 0 || timeTwisterShieldSeconds > 0) {
            return;
        }
        timeTwisterDamageCooldownSeconds = TIME_TWISTER_DAMAGE_COOLDOWN_SECONDS;
        watched.damage(TIME_TWISTER_HAND_DAMAGE);
        watched.setVelocity(timeTwisterKnockbackVector(watched, hand.angle));
        // Resets fall distance so the knockback does not add fall damage on landing.
        watched.setFallDistance(0.0F);
        world.playSound(watched.getLocation(), Sound.ENTITY_BLAZE_HURT, 0.8F, 1.2F);
        world.spawnParticle(Particle.LAVA, watched.getLocation().add(0.0, 0.8, 0.0), 8, 0.25, 0.3, 0.25, 0.02);
    }

    // Pushes the player sideways away from the hand, toward the side of it they stand on.
    private Vector timeTwisterKnockbackVector(Player watched, double handAngle) {
        double directionX = Math.cos(handAngle);
        double directionZ = Math.sin(handAngle);
        double relativeX = watched.getLocation().getX() - (centerX + 0.5);
        double relativeZ = watched.getLocation().getZ() - (centerZ + 0.5);
        // Cross product of the hand direction and the player offset. Its sign tells which side of
        // the hand line the player stands on.
        double side = directionX * relativeZ - directionZ * relativeX;
        Vector knockback = side >= 0.0 ? new Vector(-directionZ, 0.18, directionX)
                : new Vector(directionZ, 0.18, -directionX);
        if (knockback.lengthSquared() < 0.001) {
            knockback = new Vector(directionZ, 0.18, -directionX);
        }
        // After normalising, the push is about 0.74 horizontal and 0.13 upward.
        return knockback.normalize().multiply(TIME_TWISTER_HAND_KNOCKBACK);
    }

    private void freezeNearestTimeTwisterHand(Player watched, int freezeSeconds) {
        // Prefers the closest unfrozen hand by angle. If every hand is frozen, the closest frozen
        // hand is extended instead.
        ClockHand targetedHand = findNearestTimeTwisterHand(watched, true);
        if (targetedHand != null) {
            targetedHand.freezeSeconds = stackSeconds(targetedHand.freezeSeconds, freezeSeconds);
        }
    }

    private ClockHand findNearestTimeTwisterHand(Player watched, boolean preferUnfrozen) {
        if (timeTwisterHands.isEmpty()) {
            return null;
        }
        double playerAngle = timeTwisterPlayerAngle(watched);
        ClockHand targetedHand = null;
        double smallestDistance = Double.MAX_VALUE;
        for (ClockHand hand : timeTwisterHands) {
            if (preferUnfrozen && hand.freezeSeconds > 0) {
                continue;
            }
            double distance = timeTwisterAngleDistance(playerAngle, hand.angle);
            if (distance < smallestDistance) {
                smallestDistance = distance;
                targetedHand = hand;
            }
        }
        if (targetedHand == null && preferUnfrozen) {
            // Recursion is at most one level deep, because the retry passes false.
            return findNearestTimeTwisterHand(watched, false);
        }
        return targetedHand;
    }

    /**
     * Adds a temporary hand at the player's angle while there are fewer than five hands. At the
     * cap it reuses the temporary hand that expires soonest. If none is temporary, nothing
     * changes.
     */
    private void spawnOrRefreshTimeTwisterExtraHand(Player watched, int durationSeconds) {
        double angle = watched == null
                ? (timeTwisterHands.isEmpty() ? -Math.PI / 2.0 : timeTwisterHands.getFirst().angle)
                : timeTwisterPlayerAngle(watched);
        int despawnSecond = stackedTimeTwisterExpiry(0, durationSeconds);
        if (timeTwisterHands.size() < TIME_TWISTER_MAX_HANDS) {
            timeTwisterHands.add(new ClockHand(angle, true, despawnSecond, false));
            return;
        }
        ClockHand replacedHand = timeTwisterHands.stream().filter(hand -> hand.temporary)
                .min(Comparator.comparingInt(hand -> hand.despawnSecond)).orElse(null);
        if (replacedHand != null) {
            replacedHand.angle = angle;
            replacedHand.despawnSecond = stackedTimeTwisterExpiry(replacedHand.despawnSecond, durationSeconds);
            // Clears the overdrive flag so ending overdrive does not remove this hand.
            replacedHand.overdriveManaged = false;
        }
    }

    private void ensureTimeTwisterFiveHands(Player watched, int durationSeconds) {
        // Existing temporary hands are only ever lengthened to this expiry, never shortened.
        int temporaryExpirySecond = currentSecond() + Math.max(1, durationSeconds);
        for (ClockHand hand : timeTwisterHands) {
            if (hand.temporary) {
                hand.despawnSecond = Math.max(hand.despawnSecond, temporaryExpirySecond);
            }
        }
        double baseAngle = watched == null
                ? (timeTwisterHands.isEmpty() ? -Math.PI / 2.0 : timeTwisterHands.getFirst().angle)
                : timeTwisterPlayerAngle(watched);
        while (timeTwisterHands.size() < TIME_TWISTER_MAX_HANDS) {
            int currentHandIndex = timeTwisterHands.size();
            // Spacing follows the list index in fifths of a turn. With two hands already present,
            // new ones go at base + 144, 216 and 288 degrees.
            double angle = baseAngle + (Math.PI * 2.0) * currentHandIndex / 5.0;
            timeTwisterHands.add(new ClockHand(normalizeTimeTwisterAngle(angle), true, temporaryExpirySecond, true));
        }
    }

    /**
     * Adds the duration (at least 1) to the later of now and the old expiry. At second 30, an
     * expiry of 34 plus 5 gives 39, and an expired 20 plus 5 gives 35.
     */
    private int stackedTimeTwisterExpiry(int currentExpiry, int durationSeconds) {
        return Math.max(currentSecond(), currentExpiry) + Math.max(1, durationSeconds);
    }

    private int timeTwisterFrozenHandCount() {
        int frozenHandCount = 0;
        for (ClockHand hand : timeTwisterHands) {
            if (hand.freezeSeconds > 0) {
                frozenHandCount++;
            }
        }
        return frozenHandCount;
    }

    private int timeTwisterMaxFrozenSeconds() {
        int maxFrozenSeconds = 0;
        for (ClockHand hand : timeTwisterHands) {
            maxFrozenSeconds = Math.max(maxFrozenSeconds, hand.freezeSeconds);
        }
        return maxFrozenSeconds;
    }

    private int timeTwisterHealthPct(Player watched) {
        if (watched == null) {
            return 0;
        }
        AttributeInstance maxHealthAttribute = watched.getAttribute(Attribute.MAX_HEALTH);
        // Assumes 20 max health when the attribute is absent. The max(1.0, ...) avoids dividing by
        // zero.
        double maxHealth = maxHealthAttribute == null ? 20.0 : Math.max(1.0, maxHealthAttribute.getValue());
        return Math.max(0, Math.min(100, (int) Math.round(watched.getHealth() / maxHealth * 100.0)));
    }

    private void syncTimeTwisterShieldState(Player watched) {
        if (watched == null) {
            return;
        }
        if (timeTwisterShieldSeconds > 0) {
            watched.setInvulnerable(true);
            // Resistance amplifier 3 (level IV) lasts as long as the shield, in ticks.
            watched.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 20 * timeTwisterShieldSeconds, 3, false, true, true), true);
            return;
        }
        if (watched.isInvulnerable()) {
            watched.setInvulnerable(false);
        }
        PotionEffect resistanceEffect = watched.getPotionEffect(PotionEffectType.RESISTANCE);
        // Removes only amplifier-3 Resistance, so Resistance at other levels is kept.
        if (resistanceEffect != null && resistanceEffect.getAmplifier() == 3) {
            watched.removePotionEffect(PotionEffectType.RESISTANCE);
        }
    }

    /**
     * Measured from the centre of the hub block, with the same axes as the hands. A null player
     * reads as angle 0.
     */
    private double timeTwisterPlayerAngle(Player watched) {
        if (watched == null) {
            return 0.0;
        }
        return normalizeTimeTwisterAngle(
                Math.atan2(watched.getLocation().getZ() - (centerZ + 0.5), watched.getLocation().getX() - (centerX + 0.5)));
    }

    private double timeTwisterAngleDistance(double left, double right) {
        double normalizedLeft = normalizeTimeTwisterAngle(left);
        double normalizedRight = normalizeTimeTwisterAngle(right);
        double diff = Math.abs(normalizedLeft - normalizedRight);
        // Shortest way round the circle: 0.1 and 2π − 0.1 are 0.2 apart, not 2π − 0.2.
        return Math.min(diff, Math.PI * 2.0 - diff);
    }
    private double normalizeTimeTwisterAngle(double angle) {
        // Java's % keeps the sign of the dividend, so negative angles are shifted up: −π/2 becomes
        // 3π/2. The result lies in [0, 2π).
        double normalized = angle % (Math.PI * 2.0);
        if (normalized < 0) {
            normalized += Math.PI * 2.0;
        }
        return normalized;
    }
    private double timeTwisterHandReach() {
        // Corner distance of the square play area: with a half-width of 10 this is about 14.14.
        return Math.hypot(PrototypeChallengeMode.this.playHalf(), PrototypeChallengeMode.this.playHalf());
    }
    private Material timeTwisterFloorMaterial(int x, int z) {
        double distance = Math.hypot(x - centerX, z - centerZ);
        // Gold disc measured from the block's corner coordinate: offset (2,1) gives 2.236 and is
        // gold, offset (2,2) gives 2.83 and is stone.
        if (distance <= 2.25) {
            return Material.GOLD_BLOCK;
        }
        return Material.STONE_BRICKS;
    }
    private ItemStack createReactorEnergyCellItem() {
        ItemStack item = new ItemStack(Material.RAW_GOLD, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(REACTOR_CELL_NAME);
            item.setItemMeta(meta);
        }
        return item;
    }
    private boolean isReactorEnergyCell(ItemStack item) {
        if (item == null || item.getType() != Material.RAW_GOLD || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && REACTOR_CELL_NAME.equals(meta.getDisplayName());
    }
    private ItemStack createReactorWasteItem() {
        ItemStack item = new ItemStack(Material.SLIME_BALL, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(REACTOR_WASTE_NAME);
            item.setItemMeta(meta);
        }
        return item;
    }
    private boolean isReactorWaste(ItemStack item) {
        if (item == null || item.getType() != Material.SLIME_BALL || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && REACTOR_WASTE_NAME.equals(meta.getDisplayName());
    }
    private ItemStack createPortalRuneItem(boolean corrupted) {
        ItemStack item = new ItemStack(Material.AMETHYST_SHARD, 1);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(corrupted ? PORTAL_CORRUPTED_RUNE_NAME : PORTAL_RUNE_NAME);
            item.setItemMeta(meta);
        }
        return item;
    }
    private boolean isPortalRune(ItemStack item) {
        if (item == null || item.getType() != Material.AMETHYST_SHARD || !item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && (PORTAL_RUNE_NAME.equals(meta.getDisplayName())
                || PORTAL_CORRUPTED_RUNE_NAME.equals(meta.getDisplayName()));
    }
    private boolean isCorruptedPortalRune(ItemStack item) {
        if (!isPortalRune(item)) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && PORTAL_CORRUPTED_RUNE_NAME.equals(meta.getDisplayName());
    }
    private boolean hasCorrectPortalRune(Player player) {
        if (player == null) {
            return false;
        }
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            // Corrupted runes also pass isPortalRune, so they are excluded here. Every slot index
            // is scanned, not just the hotbar.
            if (isPortalRune(item) && !isCorruptedPortalRune(item)) {
                return true;
            }
        }
        return false;
    }
    private void clearPortalRuneItems(Player player) {
        if (player == null) {
            return;
        }
        PlayerInventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            // Removes correct and corrupted runes alike.
            if (isPortalRune(item)) {
                inventory.setItem(slot, null);
            }
        }
    }
    private void spawnReactorEnergyCellNear(Location around) {
        if (world == null || around == null) {
            return;
        }
        Location dropAt = nearbyPlayableDropLocation(around, 2, floorY + 1.2);
        if (dropAt == null) {
            return;
        }
        Item item = world.dropItem(dropAt, createReactorEnergyCellItem());
        // No pickup delay and zero velocity keep the cell where it was placed and let it be
        // grabbed immediately. Its UUID is tracked so it can be removed with the other spawned
        // entities.
        item.setPickupDelay(0);
        item.setVelocity(new Vector(0, 0, 0));
        item.setGlowing(true);
        spawnedEntities.add(item.getUniqueId());
        // The cooldown is set only when a cell actually drops, so a failed placement lets the next
        // check retry at once.
        reactorCellSpawnCooldown = REACTOR_RUSH_PASSIVE_CELL_COOLDOWN_SECONDS;
        world.spawnParticle(Particle.ELECTRIC_SPARK, dropAt, 12, 0.25, 0.35, 0.25, 0.02);
    }
    private Location nearbyPlayableDropLocation(Location around, int radius, double minimumY) {
        if (world == null || around == null) {
            return null;
        }
        int spawnRadius = Math.max(0, radius);
        double targetY = Math.max(minimumY, around.getY());
        for (int i = 0; i < 20; i++) {
            // Offset is uniform in [−r, r]: radius 2 gives nextInt(5) − 2, so −2 to 2. Clamping
            // the radius keeps the nextInt bound at least 1.
            int x = around.getBlockX() + random.nextInt(spawnRadius * 2 + 1) - spawnRadius;
            int z = around.getBlockZ() + random.nextInt(spawnRadius * 2 + 1) - spawnRadius;
            // Only the column is tested at floor level; the returned height is targetY, which is
            // never below minimumY.
            if (isInsidePlayable(x, floorY + 1, z)) {
                return ensureBreathableLocation(new Location(world, x + 0.5, targetY, z + 0.5, 0f, 0f));
            }
        }
        // After 20 missed samples any playable floor block is used. This returns null only when
        // none exists.
        BlockKey fallback = randomPlayableFloorKey(floorY, null);
        if (fallback == null) {
            return null;
        }
        return ensureBreathableLocation(new Location(world, fallback.x() + 0.5,
                Math.max(minimumY, around.getY()), fallback.z() + 0.5, 0f, 0f));
    }

    private void ensureReactorEnergyCells() {
        if (modeType != ModeType.REACTOR_RUSH || world == null || reactorCellSpawnCooldown > 0) {
            return;
        }
        int active = 0;
        for (Entity entity : world.getEntities()) {
            if (entity instanceof Item item && isReactorEnergyCell(item.getItemStack())) {
                active++;
            }
        }
        // At most one loose cell exists at a time. Only dropped item entities are counted, so a
        // cell in a player's inventory lets another spawn. Spawning stops once every socket is
        // filled.
        if (active >= REACTOR_RUSH_PASSIVE_MAX_ACTIVE_CELLS || reactorFilledSockets.size() >= reactorSockets.size()) {
            return;
        }
        // Corners are inset by one block from the play edge.
        int[][] spawns = new int[][]{
                {centerX - playHalf() + 1, centerZ - playHalf() + 1},
                {centerX + playHalf() - 1, centerZ - playHalf() + 1},
                {centerX - playHalf() + 1, centerZ + playHalf() - 1},
                {centerX + playHalf() - 1, centerZ + playHalf() - 1}
        };
        int[] spawn = spawns[random.nextInt(spawns.length)];
        spawnReactorEnergyCellNear(new Location(world, spawn[0] + 0.5, floorY + 1.0, spawn[1] + 0.5));
    }

    private void updateReactorSocketVisuals() {
        for (BlockKey socket : reactorSockets) {
            setTrackedType(socket.x(), socket.y(), socket.z(),
                    reactorFilledSockets.contains(socket) ? Material.SEA_LANTERN : Material.REDSTONE_LAMP);
        }
    }

    private void updateReactorDoors() {
        // A jam overrides both the timed opening and the passive window, so jammed doors always
        // render as iron bars.
        boolean open = reactorJamSeconds <= 0 && (reactorDoorOpenSeconds > 0 || reactorPassiveDoorWindowActive());
        for (BlockKey door : reactorDoorBlocks) {
            setTrackedType(door.x(), door.y(), door.z(), open ? Material.AIR : Material.IRON_BARS);
        }
    }
    private boolean reactorPassiveDoorWindowActive() {
        if (modeType != ModeType.REACTOR_RUSH || reactorJamSeconds > 0) {
            return false;
        }
        int second = currentSecond();
        if (second < REACTOR_RUSH_PASSIVE_DOOR_FIRST_OPEN_DELAY_SECONDS) {
            return false;
        }
        int cycleSecond = second - REACTOR_RUSH_PASSIVE_DOOR_FIRST_OPEN_DELAY_SECONDS;
        // Passive doors open from second 10 in a 12-second cycle and stay open for its first 5
        // seconds: seconds 10–14 open, 15–21 shut, 22 opens again.
        return cycleSecond % REACTOR_RUSH_PASSIVE_DOOR_INTERVAL_SECONDS < REACTOR_RUSH_PASSIVE_DOOR_OPEN_SECONDS;
    }
    private int reactorPassiveDoorWindowRemainingSeconds() {
        if (!reactorPassiveDoorWindowActive()) {
            return 0;
        }
        // At second 12 the cycle position is 2, so 3 seconds remain; inside the window the
        // position is below 5, so the result is 1 to 5.
        int cycleSecond = currentSecond() - REACTOR_RUSH_PASSIVE_DOOR_FIRST_OPEN_DELAY_SECONDS;
        int cyclePosition = cycleSecond % REACTOR_RUSH_PASSIVE_DOOR_INTERVAL_SECONDS;
        return Math.max(1, REACTOR_RUSH_PASSIVE_DOOR_OPEN_SECONDS - cyclePosition);
    }
    private int reactorPassiveDoorNextOpenSeconds() {
        if (modeType != ModeType.REACTOR_RUSH || reactorJamSeconds > 0
                || reactorDoorOpenSeconds > 0 || reactorPassiveDoorWindowActive()) {
            return 0;
        }
        int second = currentSecond();
        if (second < REACTOR_RUSH_PASSIVE_DOOR_FIRST_OPEN_DELAY_SECONDS) {
            // Before the first cycle the countdown runs to second 10; after that, at second 17
            // (position 7) it is 12 − 7 = 5. A result of 0 means no countdown is shown, because
            // the doors are jammed, already open, or the mode is not REACTOR_RUSH.
            return REACTOR_RUSH_PASSIVE_DOOR_FIRST_OPEN_DELAY_SECONDS - second;
        }
        int cycleSecond = second - REACTOR_RUSH_PASSIVE_DOOR_FIRST_OPEN_DELAY_SECONDS;
        int cyclePosition = cycleSecond % REACTOR_RUSH_PASSIVE_DOOR_INTERVAL_SECONDS;
        return Math.max(1, REACTOR_RUSH_PASSIVE_DOOR_INTERVAL_SECONDS - cyclePosition);
    }
    private int reactorDisplayedDoorOpenSeconds() {
        if (reactorJamSeconds > 0) {
            return 0;
        }
        return Math.max(reactorDoorOpenSeconds, reactorPassiveDoorWindowRemainingSeconds());
    }

    private boolean isInsideReactorCore(Location location) {
        if (location == null || location.getWorld() == null || world == null || !location.getWorld().equals(world)) {
            return false;
        }
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // Core is a 5×5 area centred on the center column, one to three blocks above the floor.
        return y >= floorY + 1 && y <= floorY + 3
                && x >= centerX - REACTOR_RUSH_CORE_HALF && x <= centerX + REACTOR_RUSH_CORE_HALF
                && z >= centerZ - REACTOR_RUSH_CORE_HALF && z <= centerZ + REACTOR_RUSH_CORE_HALF;
    }

    private void handleReactorSocketInteract(Player player, Block clicked) {
        // Needs a non-null world. Keys compare by world name as well as coordinates, so the key
        // must be built the same way as the socket keys.
        BlockKey key = new BlockKey(world.getName(), clicked.getX(), clicked.getY(), clicked.getZ());
        if (!reactorSockets.contains(key)) {
            return;
        }
        if (!isInsideReactorCore(player.getLocation())) {
            player.sendMessage(ChatColor.RED + "Step inside the reactor chamber to charge sockets.");
            player.playSound(player.getLocation(), Sound.BLOCK_IRON_DOOR_CLOSE, 0.7f, 0.8f);
            return;
        }
        if (reactorFilledSockets.contains(key)) {
            player.sendMessage(ChatColor.YELLOW + "That socket is already filled.");
            return;
        }
        if (hasReactorWaste(player)) {
            player.sendMessage(ChatColor.RED + "Drop the radioactive waste before charging a socket.");
            player.playSound(player.getLocation(), Sound.BLOCK_REDSTONE_TORCH_BURNOUT, 0.8f, 0.8f);
            return;
        }
        // The cell is consumed only after every earlier check passes, so a refused socket never
        // costs the player a cell.
        if (!consumeNamedMainHandItem(player, Material.RAW_GOLD, REACTOR_CELL_NAME)) {
            player.sendMessage(ChatColor.GOLD + "Hold an Energy Cell to charge this socket.");
            return;
        }
        reactorFilledSockets.add(key);
        // Any change to the filled set resets the hold timer; the fill and eject paths do the
        // same.
        reactorHoldSeconds = 0;
        updateReactorSocketVisuals();
        player.playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.8f, 1.2f);
        world.spawnParticle(Particle.ELECTRIC_SPARK, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5,
                14, 0.2, 0.2, 0.2, 0.02);
        player.sendMessage(ChatColor.AQUA + "Socket charged! " + reactorFilledSockets.size()
                + "/" + reactorSockets.size());
    }

    private boolean fillNextReactorSocket(boolean visuals) {
        return fillNextReactorSockets(1, visuals) > 0;
    }

    private int fillNextReactorSockets(int amount, boolean visuals) {
        int filled = 0;
        for (BlockKey socket : reactorSockets) {
            // A non-positive amount is treated as 1. Sockets are filled in list order, not at
            // random.
            if (filled >= Math.max(1, amount)) {
                break;
            }
            if (reactorFilledSockets.contains(socket)) {
                continue;
            }
            reactorFilledSockets.add(socket);
            reactorHoldSeconds = 0;
            if (visuals) {
                updateReactorSocketVisuals();
                world.spawnParticle(Particle.ELECTRIC_SPARK, socket.x() + 0.5, socket.y() + 0.5, socket.z() + 0.5,
                        14, 0.2, 0.2, 0.2, 0.02);
            }
            filled++;
        }
        return filled;
    }

    private int ejectFilledReactorSockets(int amount, boolean dropCells) {
        // Works on a copy so sockets can be removed from the set while picking. A non-positive
        // amount ejects nothing, unlike fillNextReactorSockets.
        List<BlockKey> filled = new ArrayList<>(reactorFilledSockets);
        int ejected = 0;
        while (ejected < amount && !filled.isEmpty()) {
            BlockKey socket = filled.remove(random.nextInt(filled.size()));
            reactorFilledSockets.remove(socket);
            reactorHoldSeconds = 0;
            if (dropCells) {
                Location dropAt = new Location(world,
                        socket.x() + 0.5, socket.y() + 1.0, socket.z() + 0.5, 0f, 0f);
                Item item = world.dropItem(dropAt, createReactorEnergyCellItem());
                item.setPickupDelay(0);
                // A small upward push pops the cell out above its socket.
                item.setVelocity(new Vector(0, 0.15, 0));
                spawnedEntities.add(item.getUniqueId());
            }
            world.spawnParticle(Particle.SMOKE, socket.x() + 0.5, socket.y() + 0.5, socket.z() + 0.5,
                    8, 0.2, 0.2, 0.2, 0.02);
            ejected++;
        }
        // Runs once after the loop, even when nothing was ejected.
        updateReactorSocketVisuals();
        return ejected;
    }

    private boolean hasReactorWaste(Player player) {
        for (ItemStack item : player.getInventory().getContents()) {
            if (isReactorWaste(item)) {
                return true;
            }
        }
        return false;
    }
    private void buildPortalShuffleOraclePedestal() {
        // Crying obsidian marks the center, with four obsidian floor blocks set into the floor
        // around it.
        setTrackedType(centerX, floorY + 1, centerZ, Material.CRYING_OBSIDIAN);
        setTrackedType(centerX + 1, floorY, centerZ, Material.OBSIDIAN);
        setTrackedType(centerX - 1, floorY, centerZ, Material.OBSIDIAN);
        setTrackedType(centerX, floorY, centerZ + 1, Material.OBSIDIAN);
        setTrackedType(centerX, floorY, centerZ - 1, Material.OBSIDIAN);
    }
    private void buildPortalShuffleFrames() {
        // Three frames per side at offsets −8, 0 and 8, twelve blocks out, twelve frames in total.
        // Each entry key is the first of the frame's two open columns.
        int[] sideOffsets = new int[]{-PORTAL_SHUFFLE_SIDE_PORTAL_SPREAD, 0, PORTAL_SHUFFLE_SIDE_PORTAL_SPREAD};
        for (int offset : sideOffsets) {
            addPortalShuffleFrame(centerX + offset - 1, centerZ - PORTAL_SHUFFLE_RING_RADIUS, true, 0, -1);
            addPortalShuffleFrame(centerX + offset - 1, centerZ + PORTAL_SHUFFLE_RING_RADIUS, true, 0, 1);
            addPortalShuffleFrame(centerX + PORTAL_SHUFFLE_RING_RADIUS - 1, centerZ + offset - 1, false, 1, 0);
            addPortalShuffleFrame(centerX - PORTAL_SHUFFLE_RING_RADIUS, centerZ + offset - 1, false, -1, 0);
        }
    }
    private void addPortalShuffleFrame(int entryX, int entryZ, boolean xWide, int outwardX, int outwardZ) {
        portalFrames.add(new PortalShuffleFrame(
                new BlockKey(world.getName(), entryX, floorY + 1, entryZ),
                xWide, outwardX, outwardZ));
    }
    private void updatePortalShuffleVisuals() {
        for (PortalShuffleFrame frame : portalFrames) {
            renderPortalShuffleFrame(frame);
        }
    }
    private void renderPortalShuffleFrame(PortalShuffleFrame frame) {
        BlockKey entry = frame.entry();
        boolean dead = portalDeadFrames.contains(entry);
        // Priority is dead, then revealed, then sector hint, then plain. Reveal-all lights every
        // live frame, but the marker column appears only for a single exact reveal.
        boolean glowing = !dead && portalRevealSeconds > 0
                && (portalRevealAll || entry.equals(portalRealFrame));
        boolean exactReveal = !dead && portalRevealSeconds > 0
                && !portalRevealAll && entry.equals(portalRealFrame);
        boolean sectorHint = !dead && portalSectorHint != null && portalSectorHint.contains(frame);
        Material backing;
        Material cap;
        if (dead) {
            backing = Material.GRAY_STAINED_GLASS;
            cap = Material.GRAY_STAINED_GLASS;
        } else if (glowing) {
            backing = Material.YELLOW_STAINED_GLASS;
            cap = Material.GLOWSTONE;
        } else if (sectorHint) {
            // A false sector hint uses orange and shroomlight instead of light blue and sea
            // lantern.
            backing = portalSectorHintFalse ? Material.ORANGE_STAINED_GLASS : Material.LIGHT_BLUE_STAINED_GLASS;
            cap = portalSectorHintFalse ? Material.SHROOMLIGHT : Material.SEA_LANTERN;
        } else {
            backing = Material.PURPLE_STAINED_GLASS;
            cap = Material.PURPLE_STAINED_GLASS;
        }
        // Frame is four blocks wide and five tall: an obsidian border around a 2×3 opening cleared
        // to air. Backing is set one block outward, with the cap in its top row. Every block is
        // rewritten, so re-rendering after any state change is enough.
        if (frame.xWide()) {
            int z = entry.z();
            int left = entry.x() - 1;
            int right = entry.x() + 2;
            for (int x = left; x <= right; x++) {
                setTrackedType(x, floorY, z, Material.OBSIDIAN);
                setTrackedType(x, floorY + 4, z, Material.OBSIDIAN);
            }
            for (int y = floorY + 1; y <= floorY + 3; y++) {
                setTrackedType(left, y, z, Material.OBSIDIAN);
                setTrackedType(right, y, z, Material.OBSIDIAN);
                for (int x = entry.x(); x <= entry.x() + 1; x++) {
                    setTrackedType(x, y, z, Material.AIR);
                    setTrackedType(x, y, z + frame.outwardZ(), y == floorY + 3 ? cap : backing);
                }
            }
        } else {
            int x = entry.x();
            int north = entry.z() - 1;
            int south = entry.z() + 2;
            for (int z = north; z <= south; z++) {
                setTrackedType(x, floorY, z, Material.OBSIDIAN);
                setTrackedType(x, floorY + 4, z, Material.OBSIDIAN);
            }
            for (int y = floorY + 1; y <= floorY + 3; y++) {
                setTrackedType(x, y, north, Material.OBSIDIAN);
                setTrackedType(x, y, south, Material.OBSIDIAN);
                for (int z = entry.z(); z <= entry.z() + 1; z++) {
                    setTrackedType(x, y, z, Material.AIR);
                    setTrackedType(x + frame.outwardX(), y, z, y == floorY + 3 ? cap : backing);
                }
            }
        }
        setTrackedType(frame.markerBlockX(), floorY + 6, frame.markerBlockZ(),
                exactReveal ? Material.GLOWSTONE : Material.AIR);
        setTrackedType(frame.markerBlockX(), floorY + 7, frame.markerBlockZ(),
                exactReveal ? Material.LIGHTNING_ROD : Material.AIR);
    }

    private void handlePortalShuffleMovement(PlayerMoveEvent event) {
        Player streamer = event.getPlayer();
        if (streamer == null || world == null) {
            return;
        }
        // Once a frame is committed, every move goes to the commit lock and no other frame can
        // trigger.
        if (portalCommittedFrame != null) {
            lockPortalShuffleCommitPosition(event);
            return;
        }
        PortalShuffleFrame frame = currentPortalShuffleFrame(streamer);
        if (frame == null || portalDeadFrames.contains(frame.entry())) {
            return;
        }
        startPortalShuffleCommit(streamer, frame);
    }

    private PortalShuffleFrame currentPortalShuffleFrame(Player streamer) {
        if (streamer == null || world == null) {
            return null;
        }
        BoundingBox playerBox = streamer.getBoundingBox();
        for (PortalShuffleFrame frame : portalFrames) {
            // The first overlapping frame in list order wins. Dead frames are rejected by the
            // caller, not here.
            if (playerBox.overlaps(frame.triggerBox())) {
                return frame;
            }
        }
        return null;
    }

	private void startPortalShuffleCommit(Player streamer, PortalShuffleFrame frame) {
		if (streamer == null || frame == null || world == null) return;
		portalCommittedFrame = frame.entry();
		portalCommitLockLocation = new Location(
			world,
			frame.centerX(),
			floorY + 1.0,
			frame.centerZ(),
			streamer.getLocation().getYaw(),
			streamer.getLocation().getPitch()
		);
		portalHoldSeconds = 0;
		streamer.teleport(portalCommitLockLocation);
		streamer.setVelocity(new Vector(0, 0, 0));
		streamer.setFallDistance(0.0F);
		// 40 ticks is 2 seconds of Slowness at amplifier 6, and the commit path sets the hold
		// counter back to 0.
		streamer.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 6, false, true, true));
		streamer.sendTitle(ChatColor.LIGHT_PURPLE + "Channeling", ChatColor.GRAY + "Hold still...", 0, 20, 4);
		world.playSound(streamer.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.8F, 1.3F);
		world.spawnParticle(Particle.REVERSE_PORTAL, frame.centerLocation(world, floorY + 1.0), 14, 0.25, 0.65, 0.25, 0.02);
	}

	private void lockPortalShuffleCommitPosition(PlayerMoveEvent event) {
		if (portalCommitLockLocation == null) return;
		Location to = event.getTo();
		if (to == null) return;
		// Movement within 0.02 blocks of the lock point on every axis is allowed through, so the
		// event is not rewritten for tiny drift. Anything further snaps back to the lock point.
		if (Math.abs(to.getX() - portalCommitLockLocation.getX()) <= 0.02
			&& Math.abs(to.getY() - portalCommitLockLocation.getY()) <= 0.02
			&& Math.abs(to.getZ() - portalCommitLockLocation.getZ()) <= 0.02) {
			return;
		}
		Location locked = portalCommitLockLocation.clone();
		// Yaw and pitch come from the move, so the streamer can still look around while held in
		// place.
		locked.setYaw(to.getYaw());
		locked.setPitch(to.getPitch());
		event.setTo(locked);
	}

	private void clearPortalShuffleCommit() {
		portalCommittedFrame = null;
		portalCommitLockLocation = null;
		portalHoldSeconds = 0;
	}

	private void resolvePortalShuffleCommit(Player streamer) {
		BlockKey committed = portalCommittedFrame;
		// The commit state is cleared before any early return, so a vanished or already dead frame
		// still releases the movement lock and resets the hold counter.
		clearPortalShuffleCommit();
		if (committed == null || world == null) return;
		PortalShuffleFrame frame = portalShuffleFrameByKey(committed);
		if (frame == null || portalDeadFrames.contains(committed)) return;
		if (committed.equals(portalRealFrame)) {
			world.spawnParticle(Particle.END_ROD, frame.centerLocation(world, floorY + 1.0), 60, 0.4, 1.0, 0.4, 0.04);
			world.spawnParticle(Particle.TOTEM_OF_UNDYING, frame.centerLocation(world, floorY + 1.0), 18, 0.35, 0.8, 0.35, 0.2);
			world.playSound(frame.centerLocation(world, floorY + 1.0), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.1F);
			finishRound(true, "stepped into the real portal");
			return;
		}
		portalDeadFrames.add(committed);
		// Each wrong pick adds 2 corruption, capped at 10. For example, 9 becomes 10, not 11.
		portalCorruption = Math.min(10, portalCorruption + PORTAL_SHUFFLE_WRONG_PORTAL_CORRUPTION);
		updatePortalShuffleVisuals();
		world.spawnParticle(Particle.SMOKE, frame.centerLocation(world, floorY + 1.0), 30, 0.35, 0.9, 0.35, 0.03);
		world.spawnParticle(Particle.REVERSE_PORTAL, frame.centerLocation(world, floorY + 1.0), 24, 0.25, 0.8, 0.25, 0.04);
		world.playSound(frame.centerLocation(world, floorY + 1.0), Sound.ENTITY_GENERIC_EXPLODE, 0.8F, 0.9F);
		announcePortalShuffleBeat("Wrong portal. That frame collapses. Corruption " + portalCorruption + "/10.");
		// This runs after the frame is marked dead, so a reality shift can never move the real
		// portal onto the frame that just collapsed.
		maybeShiftPortalShuffleReality();
		if (streamer == null) return;
		streamer.damage(PORTAL_SHUFFLE_WRONG_PORTAL_DAMAGE);
		// The damage may kill the streamer or end the round, and then the reset teleport is
		// skipped.
		if (!running || streamer.isDead()) return;
		// With no spawn location set, the streamer goes back to a point beside the arena center,
		// passed through ensureBreathableLocation.
		Location reset = spawnLocation == null
			? ensureBreathableLocation(new Location(world, centerX + 0.5, floorY + 1.0, centerZ - 0.5, 0.0F, 0.0F))
			: spawnLocation.clone();
		streamer.teleport(reset);
		streamer.setVelocity(new Vector(0, 0, 0));
		streamer.setFallDistance(0.0F);
	}

	private void maybeShiftPortalShuffleReality() {
		// While the portal lock has seconds left, a wrong pick never moves the real portal.
		if (portalLockSeconds > 0) {
			announcePortalShuffleBeat("The portal holds steady.");
			return;
		}
		// The roll of 0 to 99 shifts when it falls below the chance. At corruption 8 or more the
		// chance is 100, so the shift always happens.
		if (random.nextInt(100) >= portalShuffleRealityShiftChance()) {
			announcePortalShuffleBeat("The portal holds steady.");
			return;
		}
		// The new real frame must be a different alive frame. If none exists, the shift fails and
		// the portal holds.
		if (!shufflePortalShuffleReal(true)) {
			announcePortalShuffleBeat("The portal holds steady.");
			return;
		}
		announcePortalShuffleBeat("The void shifts...");
	}

	private void announcePortalShuffleBeat(String message) {
		Bukkit.broadcastMessage(ChatColor.LIGHT_PURPLE + "[" + modeType.chatPrefix + "] " + message);
		overlayState.recordSystem(modeType.displayName + ": " + message);
	}

	private boolean startPortalShuffleOraclePulse(BlockKey target, int seconds, boolean falseHint) {
		return setPortalShuffleOraclePulse(target, seconds, falseHint, false);
	}

	private boolean stackPortalShuffleOraclePulse(BlockKey target, int seconds, boolean falseHint) {
		return setPortalShuffleOraclePulse(target, seconds, falseHint, true);
	}

	private boolean setPortalShuffleOraclePulse(BlockKey target, int seconds, boolean falseHint, boolean stack) {
		// A null target clears the whole oracle hint rather than leaving stale state.
		if (target == null) {
			portalHintSlot = null;
			portalHintSeconds = 0;
			portalHintFalse = false;
			return false;
		}
		portalHintSlot = target;
		// Stacking adds to the remaining time. Otherwise the time is replaced and never drops
		// below 1 second.
		portalHintSeconds = stack ? stackSeconds(portalHintSeconds, seconds) : Math.max(1, seconds);
		portalHintFalse = falseHint;
		spawnPortalShuffleOracleTrail();
		return true;
	}

	private void stackPortalShuffleReveal(int seconds, boolean revealAll) {
		portalRevealSeconds = stackSeconds(portalRevealSeconds, seconds);
		// The reveal duration stacks, but revealAll is overwritten by the latest call.
		portalRevealAll = revealAll;
	}

	private void stackPortalShuffleSectorHint(PortalShuffleSector sector, int seconds, boolean falseHint) {
		if (sector == null) return;
		portalSectorHint = sector;
		portalSectorHintFalse = falseHint;
		portalSectorHintSeconds = stackSeconds(portalSectorHintSeconds, seconds);
		updatePortalShuffleVisuals();
	}

	private void spawnPortalShuffleOraclePedestalParticles() {
		Location oracle = new Location(world, centerX + 0.5, floorY + 1.3, centerZ + 0.5, 0.0F, 0.0F);
		world.spawnParticle(Particle.PORTAL, oracle, 6, 0.18, 0.28, 0.18, 0.02);
		world.spawnParticle(Particle.ENCHANT, oracle.clone().add(0.0, 0.4, 0.0), 4, 0.12, 0.1, 0.12, 0.01);
	}

	private void spawnPortalShuffleOracleTrail() {
		PortalShuffleFrame frame = portalShuffleFrameByKey(portalHintSlot);
		if (frame == null || world == null) return;
		Location oracle = new Location(world, centerX + 0.5, floorY + 1.4, centerZ + 0.5, 0.0F, 0.0F);
		Location target = frame.centerLocation(world, floorY + 2.0);
		// The step is one eighth of the path, so indices 0 to 8 place 9 points from the oracle to
		// the target inclusive.
		Vector step = target.toVector().subtract(oracle.toVector()).multiply(0.125);
		Particle trail = portalHintFalse ? Particle.SMOKE : Particle.ENCHANT;
		for (int i = 0; i <= 8; i++) {
			Location point = oracle.clone().add(step.clone().multiply(i));
			world.spawnParticle(trail, point, 3, 0.08, 0.08, 0.08, 0.01);
		}
		world.spawnParticle(portalHintFalse ? Particle.SMOKE : Particle.END_ROD, target, portalHintFalse ? 8 : 6, 0.2, 0.45, 0.2, 0.02);
	}

	private void spawnPortalShuffleGlitchParticles() {
		for (PortalShuffleFrame frame : portalFrames) {
			if (portalDeadFrames.contains(frame.entry())) continue;
			Location center = frame.centerLocation(world, floorY + 2.0);
			world.spawnParticle(Particle.REVERSE_PORTAL, center, 8, 0.25, 0.6, 0.25, 0.03);
			world.spawnParticle(Particle.SMOKE, center, 6, 0.2, 0.5, 0.2, 0.01);
		}
	}

	private int countAlivePortalShuffleFrames() {
		// Clamped at 0. This assumes every dead key belongs to a current frame.
		return Math.max(0, portalFrames.size() - portalDeadFrames.size());
	}

	private BlockKey randomPortalShuffleAliveFrame() {
		List<BlockKey> alive = new ArrayList<>();
		for (PortalShuffleFrame frame : portalFrames) {
			if (!portalDeadFrames.contains(frame.entry())) {
				alive.add(frame.entry());
			}
		}
		if (alive.isEmpty()) return null;
		return alive.get(random.nextInt(alive.size()));
	}

	private BlockKey randomPortalShuffleAliveTrap() {
		List<BlockKey> traps = new ArrayList<>();
		for (PortalShuffleFrame frame : portalFrames) {
			// The real frame is never a trap, so eliminating traps can never kill the real portal.
			if (portalDeadFrames.contains(frame.entry()) || frame.entry().equals(portalRealFrame)) continue;
			traps.add(frame.entry());
		}
		if (traps.isEmpty()) return null;
		return traps.get(random.nextInt(traps.size()));
	}

	private BlockKey randomPortalShuffleDeadTrap() {
		List<BlockKey> traps = new ArrayList<>();
		for (BlockKey dead : portalDeadFrames) {
			// The real frame is excluded, so a single resurrection only revives traps.
			if (dead.equals(portalRealFrame)) continue;
			traps.add(dead);
		}
		if (traps.isEmpty()) return null;
		return traps.get(random.nextInt(traps.size()));
	}

	private BlockKey eliminateRandomPortalShuffleTrap() {
		BlockKey trap = randomPortalShuffleAliveTrap();
		if (trap == null) return null;
		portalDeadFrames.add(trap);
		updatePortalShuffleVisuals();
		PortalShuffleFrame frame = portalShuffleFrameByKey(trap);
		if (frame != null) {
			world.spawnParticle(Particle.SMOKE, frame.centerLocation(world, floorY + 2.0), 16, 0.25, 0.7, 0.25, 0.02);
		}
		return trap;
	}

	private BlockKey resurrectRandomPortalShuffleTrap() {
		BlockKey trap = randomPortalShuffleDeadTrap();
		if (trap == null) return null;
		portalDeadFrames.remove(trap);
		updatePortalShuffleVisuals();
		PortalShuffleFrame frame = portalShuffleFrameByKey(trap);
		if (frame != null) {
			world.spawnParticle(Particle.PORTAL, frame.centerLocation(world, floorY + 2.0), 18, 0.25, 0.7, 0.25, 0.03);
		}
		return trap;
	}

	private int resurrectAllPortalShuffleTraps() {
		int resurrected = portalDeadFrames.size();
		if (resurrected <= 0) return 0;
		// The keys are copied before the clear so particles can still be placed at each revived
		// frame.
		List<BlockKey> revived = new ArrayList<>(portalDeadFrames);
		portalDeadFrames.clear();
		updatePortalShuffleVisuals();
		for (BlockKey trap : revived) {
			PortalShuffleFrame frame = portalShuffleFrameByKey(trap);
			if (frame == null) continue;
			world.spawnParticle(Particle.PORTAL, frame.centerLocation(world, floorY + 2.0), 18, 0.25, 0.7, 0.25, 0.03);
		}
		return resurrected;
	}

	private int collapsePortalShuffleToFinalTwo() {
		List<BlockKey> alive = new ArrayList<>();
		for (PortalShuffleFrame frame : portalFrames) {
			if (!portalDeadFrames.contains(frame.entry())) {
				alive.add(frame.entry());
			}
		}
		// With two or fewer alive frames, or no real frame chosen, nothing collapses.
		if (alive.size() <= 2 || portalRealFrame == null) return 0;
		List<BlockKey> traps = new ArrayList<>();
		for (BlockKey key : alive) {
			if (!key.equals(portalRealFrame)) {
				traps.add(key);
			}
		}
		if (traps.isEmpty()) return 0;
		// Keep the real frame and one random trap; collapse the rest.
		BlockKey sparedTrap = traps.get(random.nextInt(traps.size()));
		int collapsed = 0;
		for (BlockKey key : alive) {
			if (key.equals(portalRealFrame) || key.equals(sparedTrap)) continue;
			// Only frames newly added to the dead set are counted.
			if (portalDeadFrames.add(key)) {
				collapsed++;
			}
		}
		updatePortalShuffleVisuals();
		world.spawnParticle(Particle.END_ROD, new Location(world, centerX + 0.5, floorY + 1.5, centerZ + 0.5, 0.0F, 0.0F), 40, 1.8, 1.0, 1.8, 0.05);
		world.playSound(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5, 0.0F, 0.0F),
			Sound.BLOCK_END_GATEWAY_SPAWN, 0.8F, 1.1F);
		return collapsed;
	}

	private int collapsePortalShuffleTraps(int amount) {
		int collapsed = 0;
		// This stops at the first failure, so the result can be less than the amount requested.
		for (int i = 0; i < amount; i++) {
			if (eliminateRandomPortalShuffleTrap() != null) {
				collapsed++;
			} else {
				break;
			}
		}
		return collapsed;
	}

	private boolean shufflePortalShuffleReal(boolean requireDifferent) {
		List<BlockKey> alive = new ArrayList<>();
		for (PortalShuffleFrame frame : portalFrames) {
			if (portalDeadFrames.contains(frame.entry())) continue;
			if (requireDifferent && frame.entry().equals(portalRealFrame)) continue;
			alive.add(frame.entry());
		}
		if (alive.isEmpty()) return false;
		portalRealFrame = alive.get(random.nextInt(alive.size()));
		return true;
	}

	private int portalShuffleRealityShiftChance() {
		// Corruption maps to a shift chance: 0 to 2 gives 45, 3 to 5 gives 60, 6 or 7 gives 80,
		// and 8 or more gives 100.
		if (portalCorruption >= 8) return 100;
		if (portalCorruption >= 6) return 80;
		if (portalCorruption >= 3) return 60;
		return 45;
	}

	private PortalShuffleSector portalShuffleRealSector() {
		PortalShuffleFrame frame = portalShuffleFrameByKey(portalRealFrame);
		return frame == null ? null : PortalShuffleSector.fromFrame(frame);
	}

	private PortalShuffleSector randomPortalShuffleHintSector(boolean excludeRealSector) {
		PortalShuffleSector realSector = portalShuffleRealSector();
		List<PortalShuffleSector> candidates = new ArrayList<>();
		for (PortalShuffleSector sector : PortalShuffleSector.values()) {
			if (excludeRealSector && sector == realSector) continue;
			if (!portalShuffleSectorHasAliveFrame(sector)) continue;
			candidates.add(sector);
		}
		if (candidates.isEmpty()) return null;
		return candidates.get(random.nextInt(candidates.size()));
	}

	private boolean portalShuffleSectorHasAliveFrame(PortalShuffleSector sector) {
		if (sector == null) return false;
		for (PortalShuffleFrame frame : portalFrames) {
			if (portalDeadFrames.contains(frame.entry())) continue;
			if (!sector.contains(frame)) continue;
			return true;
		}
		return false;
	}

	private PortalShuffleFrame portalShuffleFrameByKey(BlockKey key) {
		if (key == null) return null;
		for (PortalShuffleFrame frame : portalFrames) {
			if (frame.entry().equals(key)) return frame;
		}
		return null;
	}

	private boolean consumeNamedMainHandItem(Player player, Material material, String name) {
		ItemStack main = player.getInventory().getItemInMainHand();
		// Only an item whose material and display name both match exactly is consumed.
		if (main == null || main.getType() != material || !main.hasItemMeta()) return false;
		ItemMeta meta = main.getItemMeta();
		if (meta == null || !name.equals(meta.getDisplayName())) return false;
		// The last item empties the hand slot. Otherwise the amount is lowered and the stack is
		// written back to the slot.
		if (main.getAmount() <= 1) {
			player.getInventory().setItemInMainHand(null);
		} else {
			main.setAmount(main.getAmount() - 1);
			player.getInventory().setItemInMainHand(main);
		}
		return true;
	}

	private void placeTemporaryBlock(int x, int y, int z, Material material, int seconds) {
		BlockKey key = new BlockKey(world.getName(), x, y, z);
		// putIfAbsent keeps the first recorded material, so repeated placements on the same block
		// still revert to what was there before the first one.
		timedRevertMaterials.putIfAbsent(key, world.getBlockAt(x, y, z).getType());
		setTrackedType(x, y, z, material);
		// This replaces any earlier deadline with one at least 1 second from now.
		timedReverts.put(key, currentSecond() + Math.max(1, seconds));
	}

	private void placeStackingTemporaryBlock(int x, int y, int z, Material material, int seconds) {
		BlockKey key = new BlockKey(world.getName(), x, y, z);
		timedRevertMaterials.putIfAbsent(key, world.getBlockAt(x, y, z).getType());
		setTrackedType(x, y, z, material);
		// The extension starts from the later of now and the current deadline. For example, a
		// deadline at 50 with now at 40 and 10 seconds gives 60. An expired deadline at 30 gives
		// 50.
		int start = Math.max(currentSecond(), timedReverts.getOrDefault(key, currentSecond()));
		timedReverts.put(key, start + Math.max(1, seconds));
	}

	private void spawnFallingAnvil(Location location) {
		if (location == null || location.getWorld() == null) return;
		FallingBlock falling = location.getWorld().spawnFallingBlock(location, Material.ANVIL.createBlockData());
		// The anvil drops no item when it breaks. Its UUID is tracked with the other spawned
		// entities.
		falling.setDropItem(false);
		falling.setHurtEntities(true);
		spawnedEntities.add(falling.getUniqueId());
	}

	private int spawnMobNearStreamer(EntityType type, int amount) {
		Player streamer = getStreamerPlayer();
		if (streamer == null || streamer.getWorld() == null || world == null) return 0;
		int spawned = 0;
		for (int i = 0; i < amount; i++) {
			Location at = nearbyPlayableSpawnLocation(streamer, 2);
			// A missing spawn point is skipped, not retried, so fewer mobs than requested may
			// appear.
			if (at == null) continue;
			Entity entity = world.spawnEntity(at, type);
			spawnedEntities.add(entity.getUniqueId());
			spawned++;
		}
		return spawned;
	}

	private int spawnTemporaryArenaMob(EntityType type, int seconds) {
		Player streamer = getStreamerPlayer();
		if (streamer == null || streamer.getWorld() == null || world == null) return 0;
		Location at = nearbyPlayableSpawnLocation(streamer, 2);
		if (at == null) return 0;
		Entity entity = world.spawnEntity(at, type);
		spawnedEntities.add(entity.getUniqueId());
		plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
			// The mob may already be dead or gone by the time this runs.
			if (entity.isValid() && !entity.isDead()) {
				entity.remove();
			}
		}, Math.max(20L, seconds * 20L));
		return 1;
	}

	/**
	 * Tries 20 random columns in a square of side 2·radius+1 around the streamer. A negative
	 * radius is clamped to 0, so every try hits the streamer's own column. The Y is never below
	 * the floor's top face.
	 */
	private Location nearbyPlayableSpawnLocation(Player streamer, int radius) {
		if (streamer == null || world == null) {
			return null;
		}
		Location base = streamer.getLocation();
		int spawnRadius = Math.max(0, radius);
		double targetY = Math.max(floorY + 1.0, base.getY());
		for (int attempt = 0; attempt < 20; attempt++) {
			int x = base.getBlockX() + random.nextInt(spawnRadius * 2 + 1) - spawnRadius;
			int z = base.getBlockZ() + random.nextInt(spawnRadius * 2 + 1) - spawnRadius;
			if (isInsidePlayable(x, floorY + 1, z)) {
				return ensureBreathableLocation(new Location(world, x + 0.5, targetY, z + 0.5, 0, 0));
			}
		}
		// Returns null when neither the random tries nor the fallback yields a playable column.
		BlockKey fallback = randomPlayableFloorKey(floorY, streamer);
		if (fallback == null) {
			return null;
		}
		return ensureBreathableLocation(new Location(world, fallback.x() + 0.5, Math.max(floorY + 1.0, base.getY()), fallback.z() + 0.5, 0, 0));
	}

	private int clearHostilesInArena() {
		int removed = 0;
		for (Entity entity : world.getEntities()) {
			if (!(entity instanceof Monster monster) || monster.isDead() || !monster.isValid()) {
				continue;
			}
			Location loc = monster.getLocation();
			if (!isInsideArena(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())) {
				continue;
			}
			monster.remove();
			removed++;
		}
		return removed;
	}

	private int evacuateAmbientLivingFromArena() {
		if (world == null) {
			return 0;
		}
		Location safeBase = resolveSafeArenaExitLocation();
		int moved = 0;
		for (LivingEntity living : world.getLivingEntities()) {
			// Players, hostiles and entities this mode spawned are left in place. Only other
			// living things are moved out.
			if (living instanceof Player || living instanceof Monster || living.isDead() || !living.isValid()) {
				continue;
			}
			if (spawnedEntities.contains(living.getUniqueId())) {
				continue;
			}
			Location loc = living.getLocation();
			if (!isInsideArena(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())) {
				continue;
			}
			// Spreads targets over a 5x5 patch so evacuated mobs do not stack on one block.
			Location target = safeBase.clone().add(random.nextInt(5) - 2, 0, random.nextInt(5) - 2);
			target = ensureBreathableLocation(target);
			living.teleport(target);
			// Resets fall distance so the teleport cannot cause fall damage on arrival.
			living.setFallDistance(0f);
			moved++;
		}
		return moved;
	}

	private int clearLooseItemsInArena() {
		if (world == null) {
			return 0;
		}
		int removed = 0;
		for (Entity entity : world.getEntities()) {
			if (!(entity instanceof Item item) || item.isDead() || !item.isValid()) {
				continue;
			}
			Location loc = item.getLocation();
			if (!isInsideArena(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ())) {
				continue;
			}
			item.remove();
			removed++;
		}
		return removed;
	}

	/**
	 * radius must not be negative, because Random.nextInt throws for a bound of 0 or less. If the
	 * result is outside the playable area, the player goes to the spawn point or stays where they
	 * are.
	 */
	private void jitterTeleport(Player player, int radius) {
		int x = player.getLocation().getBlockX() + random.nextInt(radius * 2 + 1) - radius;
		int z = player.getLocation().getBlockZ() + random.nextInt(radius * 2 + 1) - radius;
		Location jitter = new Location(world, x + 0.5, player.getLocation().getY(), z + 0.5, player.getLocation().getYaw(), player.getLocation().getPitch());
		jitter = ensureBreathableLocation(jitter);
		if (!isInsidePlayable(jitter.getBlockX(), jitter.getBlockY(), jitter.getBlockZ())) {
			jitter = spawnLocation == null ? player.getLocation() : spawnLocation;
		}
		player.teleport(jitter);
	}

	/**
	 * Cancels every scheduled tile task, so no arming, explosion or platform callback runs against
	 * a reset floor. The armageddon counters are zeroed with it.
	 */
	private void clearTntSpleefTasks() {
		cancelTntSpleefTileTasks(tntSpleefArmingTasks);
		cancelTntSpleefTileTasks(tntSpleefExplosionTasks);
		clearTntSpleefEmergencyPlatform();
		cancelTntSpleefEffectTasks(tntSpleefEffectTasks);
		if (tntSpleefArmageddonTask != null) {
			tntSpleefArmageddonTask.cancel();
			tntSpleefArmageddonTask = null;
		}
		tntSpleefArmageddonShotsRemaining = 0;
		tntSpleefPendingArmageddonRestoreRatio = 0.0;
	}

	private void cancelTntSpleefTileTasks(Map<BlockKey, BukkitTask> tasks) {
		for (BukkitTask task : tasks.values()) {
			if (task != null) {
				task.cancel();
			}
		}
		tasks.clear();
	}

	private void cancelTntSpleefEffectTasks(List<BukkitTask> tasks) {
		for (BukkitTask task : tasks) {
			if (task != null) {
				task.cancel();
			}
		}
		tasks.clear();
	}

	/**
	 * Removal tasks are cancelled before the tiles are set to air, so none of them fires later on
	 * an emptied platform.
	 */
	private void clearTntSpleefEmergencyPlatform() {
		cancelTntSpleefTileTasks(tntSpleefPlatformRemovalTasks);
		for (BlockKey key : new ArrayList<>(tntSpleefPlatformTiles)) {
			setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
		}
		tntSpleefPlatformTiles.clear();
	}

	private void clearTntSpleefAirspaceBelow() {
		for (int x = playMinX(); x <= playMaxX(); x++) {
			for (int z = playMinZ(); z <= playMaxZ(); z++) {
				// Clears the 8 layers from floorY - 8 to floorY - 1 under the whole playable area.
				for (int y = floorY - TNT_SPLEEF_FALL_DEPTH; y < floorY; y++) {
					setTrackedType(x, y, z, Material.AIR);
				}
			}
		}
	}

	private Set<BlockKey> tickTntSpleefSupport(Player streamer) {
		Set<BlockKey> supportedTiles = currentTntSpleefSupportTiles(streamer);
		// Leaving the floor entirely resets every counter.
		if (supportedTiles.isEmpty()) {
			tntSpleefSupportTicks.clear();
			return supportedTiles;
		}

		// Tiles the streamer keeps standing on for 60 ticks get armed.
		tntSpleefSupportTicks.keySet().removeIf(key -> !supportedTiles.contains(key));
		for (BlockKey key : supportedTiles) {
			TntSpleefTileState state = tntSpleefTiles.get(key);
			if (state == null || state == TntSpleefTileState.CRACKED || state == TntSpleefTileState.OBSIDIAN) {
				tntSpleefSupportTicks.remove(key);
				continue;
			}
			if (tntSpleefArmingTasks.containsKey(key) || tntSpleefExplosionTasks.containsKey(key)) {
				tntSpleefSupportTicks.remove(key);
				continue;
			}
			// Each call adds 20 ticks, which matches a once-per-second tick. A tile is armed on
			// the third straight call that finds the streamer on it.
			int supportedTicks = tntSpleefSupportTicks.getOrDefault(key, 0) + 20;
			if (supportedTicks < TNT_SPLEEF_SUPPORT_ARM_TICKS) {
				tntSpleefSupportTicks.put(key, supportedTicks);
				continue;
			}
			tntSpleefSupportTicks.remove(key);
			armTntSpleefTile(key, 1);
		}
		return supportedTiles;
	}

	private Set<BlockKey> currentTntSpleefSupportTiles(Player streamer) {
		Set<BlockKey> supportedTiles = new LinkedHashSet<>();
		if (streamer == null || world == null || !world.equals(streamer.getWorld()) || tntSpleefObsidianSeconds > 0) {
			return supportedTiles;
		}
		BoundingBox box = streamer.getBoundingBox();
		// The floor's top face is at floorY + 1. A box bottom more than 0.75 above it counts as
		// airborne and supports nothing.
		if (box.getMinY() > floorY + TNT_SPLEEF_SUPPORT_MAX_HEIGHT_ABOVE_FLOOR) {
			return supportedTiles;
		}
		// The epsilon keeps a box edge lying exactly on a block boundary from counting the next
		// block. For example, maxX 11.0 floors to tile 10, not 11, while minX 10.7 with maxX 11.3
		// covers tiles 10 and 11.
		int minX = (int) Math.floor(box.getMinX() + 0.000001);
		int maxX = (int) Math.floor(box.getMaxX() - 0.000001);
		int minZ = (int) Math.floor(box.getMinZ() + 0.000001);
		int maxZ = (int) Math.floor(box.getMaxZ() - 0.000001);
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				if (isInsidePlayable(x, floorY + 1, z)) {
					supportedTiles.add(tntSpleefFloorKey(x, z));
				}
			}
		}
		return supportedTiles;
	}

	private void handleTntSpleefStep(Player streamer, Block below) {
		if (streamer == null || below == null) {
			return;
		}
		if (below.getY() != floorY || tntSpleefObsidianSeconds > 0) {
			return;
		}
		if (!isInsidePlayable(below.getX(), floorY + 1, below.getZ())) {
			return;
		}
		armTntSpleefTile(tntSpleefFloorKey(below.getX(), below.getZ()), 1);
	}

	/**
	 * Arming takes 10 ticks, then cracking takes 30 more, so a tile vanishes about 40 ticks after
	 * it is stepped on. A reinforced tile is not armed: it drops to solid and returns false, so it
	 * takes a second hit to break. Nothing arms while obsidian seconds remain.
	 */
	private boolean armTntSpleefTile(BlockKey key, int chainDepth) {
		if (!running || modeType != ModeType.TNT_SPLEEF || world == null || key == null || tntSpleefObsidianSeconds > 0) {
			return false;
		}
		TntSpleefTileState state = tntSpleefTiles.get(key);
		if (state == null || state == TntSpleefTileState.CRACKED || state == TntSpleefTileState.OBSIDIAN) {
			return false;
		}
		if (state == TntSpleefTileState.REINFORCED) {
			tntSpleefAccentTiles.remove(key);
			setTntSpleefTileState(key, TntSpleefTileState.SOLID);
			world.spawnParticle(Particle.END_ROD, key.x() + 0.5, key.y() + 1.0, key.z() + 0.5, 8, 0.25, 0.1, 0.25, 0.02);
			tntSpleefSupportTicks.remove(key);
			return false;
		}
		if (tntSpleefArmingTasks.containsKey(key) || tntSpleefExplosionTasks.containsKey(key)) {
			return false;
		}
		// The task removes its own entry before cracking, so the cancel inside crackTntSpleefTile
		// finds nothing and never cancels the task that is running.
		BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
			tntSpleefArmingTasks.remove(key);
			crackTntSpleefTile(key, chainDepth);
		}, TNT_SPLEEF_CRACK_DELAY_TICKS);
		tntSpleefArmingTasks.put(key, task);
		tntSpleefSupportTicks.remove(key);
		return true;
	}

	private boolean crackTntSpleefTile(BlockKey key) {
		return crackTntSpleefTile(key, 0);
	}

	/**
	 * Depth 0 means this tile's explosion will crack its eight neighbours. Any depth of 1 or more
	 * explodes alone. Stepping and auto-cracking pass depth 1, so only the one-argument overload
	 * starts a chain.
	 */
	private boolean crackTntSpleefTile(BlockKey key, int chainDepth) {
		if (!running || modeType != ModeType.TNT_SPLEEF || world == null || key == null || tntSpleefObsidianSeconds > 0) {
			return false;
		}
		// A direct crack replaces any pending arm on the same tile, so the tile cannot be cracked
		// twice.
		cancelTntSpleefTileTask(tntSpleefArmingTasks, key);
		TntSpleefTileState state = tntSpleefTiles.get(key);
		if (state == null || state == TntSpleefTileState.CRACKED || state == TntSpleefTileState.OBSIDIAN) {
			return false;
		}
		if (state == TntSpleefTileState.REINFORCED) {
			tntSpleefAccentTiles.remove(key);
			setTntSpleefTileState(key, TntSpleefTileState.SOLID);
			return false;
		}
		tntSpleefAccentTiles.remove(key);
		tntSpleefChainDepths.put(key, Math.max(0, chainDepth));
		setTntSpleefTileState(key, TntSpleefTileState.CRACKED);
		world.spawnParticle(Particle.SMOKE, key.x() + 0.5, key.y() + 0.95, key.z() + 0.5, 10, 0.18, 0.08, 0.18, 0.02);
		BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
			tntSpleefExplosionTasks.remove(key);
			explodeTntSpleefTile(key);
		}, TNT_SPLEEF_EXPLODE_DELAY_TICKS);
		tntSpleefExplosionTasks.put(key, task);
		return true;
	}

	private boolean explodeTntSpleefTile(BlockKey key) {
		if (!running || modeType != ModeType.TNT_SPLEEF || world == null || key == null || tntSpleefObsidianSeconds > 0) {
			return false;
		}
		cancelTntSpleefTileTasks(key);
		int chainDepth = tntSpleefChainDepths.getOrDefault(key, 0);
		tntSpleefChainDepths.remove(key);
		// The state is removed from the map here, so a second explosion of the same key returns
		// false.
		TntSpleefTileState state = tntSpleefTiles.remove(key);
		if (state == null || state == TntSpleefTileState.OBSIDIAN) {
			return false;
		}
		tntSpleefAccentTiles.remove(key);
		setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
		world.spawnParticle(Particle.EXPLOSION, key.x() + 0.5, key.y() + 1.0, key.z() + 0.5, 4, 0.15, 0.1, 0.15, 0.0);
		world.spawnParticle(Particle.BLOCK, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5, 12, 0.3, 0.3, 0.3, Material.ORANGE_CONCRETE.createBlockData());
		world.playSound(new Location(world, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5), Sound.ENTITY_GENERIC_EXPLODE, 0.6f, 1.2f);
		// Only a first-level explosion cracks its neighbours, so chains stop after one step.
		if (chainDepth < TNT_SPLEEF_MAX_CHAIN_DEPTH) {
			int nextDepth = chainDepth + 1;
			for (int x = key.x() - 1; x <= key.x() + 1; x++) {
				for (int z = key.z() - 1; z <= key.z() + 1; z++) {
					if (x == key.x() && z == key.z()) {
						continue;
					}
					if (!isInsidePlayable(x, floorY + 1, z)) {
						continue;
					}
					crackTntSpleefTile(tntSpleefFloorKey(x, z), nextDepth);
				}
			}
		}
		return true;
	}

	private void cancelTntSpleefTileTasks(BlockKey key) {
		cancelTntSpleefTileTask(tntSpleefArmingTasks, key);
		cancelTntSpleefTileTask(tntSpleefExplosionTasks, key);
	}

	private void cancelTntSpleefTileTask(Map<BlockKey, BukkitTask> tasks, BlockKey key) {
		BukkitTask task = tasks.remove(key);
		if (task != null) {
			task.cancel();
		}
	}

	private void setTntSpleefTileState(BlockKey key, TntSpleefTileState state) {
		if (key == null || state == null) {
			return;
		}
		tntSpleefTiles.put(key, state);
		setTrackedType(key.x(), key.y(), key.z(), tntSpleefMaterial(key, state));
	}

	private Material tntSpleefMaterial(BlockKey key, TntSpleefTileState state) {
		return switch (state) {
			// Accent tiles show red only while solid. Any change of state removes the accent
			// first.
			case SOLID -> tntSpleefAccentTiles.contains(key) ? Material.RED_CONCRETE : Material.ORANGE_CONCRETE;
			case REINFORCED -> Material.CYAN_CONCRETE;
			case CRACKED -> Material.YELLOW_CONCRETE;
			case OBSIDIAN -> Material.OBSIDIAN;
		};
	}

	private BlockKey tntSpleefFloorKey(int x, int z) {
		return new BlockKey(world.getName(), x, floorY, z);
	}

	private void autoCrackTntSpleefTiles(int amount, Set<BlockKey> supportedTiles) {
		List<BlockKey> candidates = new ArrayList<>();
		for (Map.Entry<BlockKey, TntSpleefTileState> entry : tntSpleefTiles.entrySet()) {
			BlockKey key = entry.getKey();
			TntSpleefTileState state = entry.getValue();
			if (state == TntSpleefTileState.CRACKED || state == TntSpleefTileState.OBSIDIAN) {
				continue;
			}
			if (isNearTntSpleefSupport(key, supportedTiles)) {
				continue;
			}
			candidates.add(key);
		}
		// If every tile is next to the streamer, the distance rule is dropped so cracking still
		// happens.
		if (candidates.isEmpty()) {
			for (Map.Entry<BlockKey, TntSpleefTileState> entry : tntSpleefTiles.entrySet()) {
				if (entry.getValue() != TntSpleefTileState.CRACKED && entry.getValue() != TntSpleefTileState.OBSIDIAN) {
					candidates.add(entry.getKey());
				}
			}
		}
		Collections.shuffle(candidates, random);
		int cracked = 0;
		// Only successful cracks count toward amount. Because the check comes after the increment,
		// an amount of 0 or less still cracks one tile if any candidate succeeds.
		for (BlockKey key : candidates) {
			if (crackTntSpleefTile(key, 1)) {
				cracked++;
				if (cracked >= amount) {
					break;
				}
			}
		}
	}

	/**
	 * Uses Chebyshev distance, so the 8 tiles around a supported tile and the tile itself count as
	 * near.
	 */
	private boolean isNearTntSpleefSupport(BlockKey key, Set<BlockKey> supportedTiles) {
		for (BlockKey supported : supportedTiles) {
			if (Math.max(Math.abs(key.x() - supported.x()), Math.abs(key.z() - supported.z())) <= TNT_SPLEEF_AUTO_DECAY_STREAMER_BUFFER) {
				return true;
			}
		}
		return false;
	}

	private void spawnTntSpleefCrackedTileSmoke() {
		for (Map.Entry<BlockKey, TntSpleefTileState> entry : tntSpleefTiles.entrySet()) {
			if (entry.getValue() != TntSpleefTileState.CRACKED) {
				continue;
			}
			BlockKey key = entry.getKey();
			world.spawnParticle(Particle.SMOKE, key.x() + 0.5, key.y() + 0.95, key.z() + 0.5, 6, 0.18, 0.08, 0.18, 0.01);
		}
	}

	private int patchTntSpleefNearStreamer(Player streamer) {
		BlockKey center = pickTntSpleefPatchCenter(streamer);
		if (center == null) {
			return 0;
		}
		int restored = 0;
		// While obsidian seconds remain, patches are laid as obsidian.
		TntSpleefTileState targetState = tntSpleefObsidianSeconds > 0 ? TntSpleefTileState.OBSIDIAN : TntSpleefTileState.SOLID;
		for (int x = center.x() - TNT_SPLEEF_PATCH_RADIUS; x <= center.x() + TNT_SPLEEF_PATCH_RADIUS; x++) {
			for (int z = center.z() - TNT_SPLEEF_PATCH_RADIUS; z <= center.z() + TNT_SPLEEF_PATCH_RADIUS; z++) {
				if (!isInsidePlayable(x, floorY + 1, z)) {
					continue;
				}
				BlockKey key = tntSpleefFloorKey(x, z);
				TntSpleefTileState previous = tntSpleefTiles.get(key);
				if (previous != targetState || previous == null) {
					restored++;
				}
				restoreTntSpleefFloorTile(key, targetState, false);
				world.spawnParticle(Particle.HAPPY_VILLAGER, x + 0.5, floorY + 1.0, z + 0.5, 6, 0.2, 0.1, 0.2, 0.02);
			}
		}
		return restored;
	}

	/**
	 * Holes and cracked tiles within 4 blocks of the streamer are preferred, then any such tile on
	 * the floor. If there are none, it falls back to the streamer's own column. With no streamer,
	 * it returns a random floor key, or null if the floor list is empty.
	 */
	private BlockKey pickTntSpleefPatchCenter(Player streamer) {
		if (streamer == null) {
			return tntSpleefFloorKeys.isEmpty() ? null : tntSpleefFloorKeys.get(random.nextInt(tntSpleefFloorKeys.size()));
		}
		List<BlockKey> candidates = new ArrayList<>();
		int sx = streamer.getLocation().getBlockX();
		int sz = streamer.getLocation().getBlockZ();
		for (BlockKey key : tntSpleefFloorKeys) {
			if (Math.max(Math.abs(key.x() - sx), Math.abs(key.z() - sz)) > 4) {
				continue;
			}
			TntSpleefTileState state = tntSpleefTiles.get(key);
			if (state == null || state == TntSpleefTileState.CRACKED) {
				candidates.add(key);
			}
		}
		if (candidates.isEmpty()) {
			for (BlockKey key : tntSpleefFloorKeys) {
				TntSpleefTileState state = tntSpleefTiles.get(key);
				if (state == null || state == TntSpleefTileState.CRACKED) {
					candidates.add(key);
				}
			}
		}
		if (candidates.isEmpty()) {
			return tntSpleefFloorKey(sx, sz);
		}
		return candidates.get(random.nextInt(candidates.size()));
	}

	private int reinforceTntSpleefAroundStreamer(Player streamer) {
		if (streamer == null) {
			return 0;
		}
		int changed = 0;
		// While obsidian seconds remain, reinforcing places obsidian instead.
		TntSpleefTileState targetState = tntSpleefObsidianSeconds > 0 ? TntSpleefTileState.OBSIDIAN : TntSpleefTileState.REINFORCED;
		int sx = streamer.getLocation().getBlockX();
		int sz = streamer.getLocation().getBlockZ();
		for (int x = sx - TNT_SPLEEF_REINFORCE_RADIUS; x <= sx + TNT_SPLEEF_REINFORCE_RADIUS; x++) {
			for (int z = sz - TNT_SPLEEF_REINFORCE_RADIUS; z <= sz + TNT_SPLEEF_REINFORCE_RADIUS; z++) {
				// The 2.2 radius keeps offsets up to (2,0) and (1,1) but drops (2,1) at about 2.24
				// and (2,2) at about 2.83. That leaves 13 tiles.
				if (Math.hypot(x - sx, z - sz) > 2.2) {
					continue;
				}
				if (!isInsidePlayable(x, floorY + 1, z)) {
					continue;
				}
				BlockKey key = tntSpleefFloorKey(x, z);
				TntSpleefTileState previous = tntSpleefTiles.get(key);
				if (previous != targetState || previous == null) {
					changed++;
				}
				restoreTntSpleefFloorTile(key, targetState, false);
				world.spawnParticle(Particle.END_ROD, x + 0.5, floorY + 1.0, z + 0.5, 6, 0.15, 0.1, 0.15, 0.02);
			}
		}
		return changed;
	}

    private int triggerTntSpleefCarpetBomb(int blasts) {
        if (tntSpleefObsidianSeconds > 0) {
            return 0;
        }
        List<BlockKey> targets = tntSpleefActiveTiles(false);
        Collections.shuffle(targets, random);
        int exploded = 0;
        for (BlockKey key : targets) {
            // The counter only advances when a tile actually explodes, so failed tiles don't use
            // up the budget. Fewer than blasts come back when the floor runs out, and a blasts of
            // 0 or less still stops after the first hit.
            if (explodeTntSpleefTile(key) && ++exploded >= blasts) {
                break;
            }
        }
        return exploded;
    }

    private boolean triggerTntSpleefMiniBomb(Player streamer) {
        if (streamer == null || tntSpleefObsidianSeconds > 0) {
            return false;
        }
        List<BlockKey> nearby = new ArrayList<>();
        int sx = streamer.getLocation().getBlockX();
        int sz = streamer.getLocation().getBlockZ();
        for (BlockKey key : tntSpleefActiveTiles(false)) {
            // A Chebyshev distance of 3 gives a 7x7 square. When it is empty, the whole floor is
            // the pool instead.
            if (Math.max(Math.abs(key.x() - sx), Math.abs(key.z() - sz)) <= 3) {
                nearby.add(key);
            }
        }
        List<BlockKey> pool = nearby.isEmpty() ? tntSpleefActiveTiles(false) : nearby;
        if (pool.isEmpty()) {
            return false;
        }
        BlockKey target = pool.get(random.nextInt(pool.size()));
        return explodeTntSpleefTile(target);
    }

    private int buildTntSpleefEmergencyPlatform(Player streamer) {
        if (streamer == null) {
            return 0;
        }

        int centerBlockX = streamer.getLocation().getBlockX();
        int centerBlockZ = streamer.getLocation().getBlockZ();
        int platformY = floorY + TNT_SPLEEF_PLATFORM_Y_OFFSET;
        List<BlockKey> platformTiles = new ArrayList<>();

        for (int x = centerBlockX - TNT_SPLEEF_PLATFORM_RADIUS; x <= centerBlockX + TNT_SPLEEF_PLATFORM_RADIUS; x++) {
            for (int z = centerBlockZ - TNT_SPLEEF_PLATFORM_RADIUS; z <= centerBlockZ + TNT_SPLEEF_PLATFORM_RADIUS; z++) {
                // The block above the platform must be playable, because that is where the
                // streamer is placed.
                if (!isInsidePlayable(x, platformY + 1, z)) {
                    continue;
                }
                BlockKey key = new BlockKey(world.getName(), x, platformY, z);
                platformTiles.add(key);
                tntSpleefPlatformTiles.add(key);
                setTrackedType(x, platformY, z, Material.LIME_CONCRETE);
                setTrackedType(x, platformY + 1, z, Material.AIR);
                world.spawnParticle(Particle.HAPPY_VILLAGER, x + 0.5, platformY + 0.9, z + 0.5,
                        4, 0.15, 0.05, 0.15, 0.02);
            }
        }

        if (platformTiles.isEmpty()) {
            return 0;
        }

        Location rescue = new Location(world, centerBlockX + 0.5, platformY + 1.0, centerBlockZ + 0.5,
                streamer.getLocation().getYaw(), streamer.getLocation().getPitch());
        streamer.teleport(rescue);
        // 20 ticks of levitation plus a fall-distance reset keep the teleport from hurting the
        // streamer.
        streamer.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, 20, 0, false, true, true));
        streamer.setFallDistance(0.0F);

        // Outer tiles are removed first, the centre last
        platformTiles.sort(Comparator
                .comparingDouble((BlockKey tileKey) -> Math.max(
                        Math.abs(tileKey.x() - centerBlockX),
                        Math.abs(tileKey.z() - centerBlockZ)))
                .reversed());

        for (int i = 0; i < platformTiles.size(); i++) {
            BlockKey key = platformTiles.get(i);
            // An older removal timer for this key is cancelled so it can't remove a platform that
            // was just rebuilt.
            cancelTntSpleefTileTask(tntSpleefPlatformRemovalTasks, key);
            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                tntSpleefPlatformRemovalTasks.remove(key);
                tntSpleefPlatformTiles.remove(key);
                setTrackedType(key.x(), key.y(), key.z(), Material.AIR);
                world.spawnParticle(Particle.BLOCK, key.x() + 0.5, key.y() + 0.5, key.z() + 0.5,
                        10, 0.18, 0.12, 0.18, Material.LIME_CONCRETE.createBlockData());
            }, TNT_SPLEEF_PLATFORM_DELAY_TICKS + i * TNT_SPLEEF_PLATFORM_CRUMBLE_INTERVAL_TICKS);
            tntSpleefPlatformRemovalTasks.put(key, task);
        }

        return platformTiles.size();
    }

    private int triggerTntSpleefMegaBlast(Player streamer) {
        if (streamer == null || tntSpleefObsidianSeconds > 0) {
            return 0;
        }
        // Random offset of -4..4 on each axis, then clamped so the blast centre stays inside the
        // play area.
        int blastX = streamer.getLocation().getBlockX() + random.nextInt(9) - 4;
        int blastZ = streamer.getLocation().getBlockZ() + random.nextInt(9) - 4;
        blastX = Math.max(playMinX(), Math.min(playMaxX(), blastX));
        blastZ = Math.max(playMinZ(), Math.min(playMaxZ(), blastZ));
        int exploded = explodeTntSpleefArea(blastX, blastZ, TNT_SPLEEF_MEGA_BLAST_RADIUS, true, streamer);
        if (exploded > 0) {
            world.spawnParticle(Particle.EXPLOSION, blastX + 0.5, floorY + 1.0, blastZ + 0.5,
                    10, 0.45, 0.20, 0.45, 0.01);
            world.playSound(new Location(world, blastX + 0.5, floorY + 0.5, blastZ + 0.5),
                    Sound.ENTITY_GENERIC_EXPLODE, 1.0F, 0.8F);
        }
        return exploded;
    }

    private int queueTntSpleefChainNuke() {
        if (tntSpleefObsidianSeconds > 0) {
            return 0;
        }
        List<BlockKey> targets = tntSpleefActiveTiles(false);
        Collections.shuffle(targets, random);
        // At most 8 tiles, 3 ticks apart, spanning ticks 0 to 21.
        int count = Math.min(TNT_SPLEEF_CHAIN_NUKE_POINTS, targets.size());
        for (int i = 0; i < count; i++) {
            BlockKey key = targets.get(i);
            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin,
                    () -> explodeTntSpleefTile(key), i * TNT_SPLEEF_CHAIN_NUKE_STAGGER_TICKS);
            tntSpleefEffectTasks.add(task);
        }
        return count;
    }

    private void activateTntSpleefObsidianFortress(int seconds) {
        tntSpleefObsidianSeconds = stackSeconds(tntSpleefObsidianSeconds, seconds);
        // Pending arming and explosion tasks are cancelled so no tile detonates once it is
        // obsidian. Tiles already destroyed stay missing.
        cancelTntSpleefTileTasks(tntSpleefArmingTasks);
        cancelTntSpleefTileTasks(tntSpleefExplosionTasks);
        for (BlockKey key : new ArrayList<>(tntSpleefTiles.keySet())) {
            tntSpleefChainDepths.remove(key);
            tntSpleefAccentTiles.remove(key);
            setTntSpleefTileState(key, TntSpleefTileState.OBSIDIAN);
        }
        world.spawnParticle(Particle.PORTAL, new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5),
                48, playHalf() * 0.55, 0.10, playHalf() * 0.55, 0.03);
        world.playSound(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5),
                Sound.ENTITY_ENDER_DRAGON_GROWL, 0.7F, 1.1F);
    }

    /**
     * Every obsidian tile becomes SOLID. Any earlier REINFORCED or CRACKED state is not kept.
     */
    private void endTntSpleefObsidianFortress() {
        for (Map.Entry<BlockKey, TntSpleefTileState> entry : new ArrayList<>(tntSpleefTiles.entrySet())) {
            if (entry.getValue() != TntSpleefTileState.OBSIDIAN) {
                continue;
            }
            tntSpleefAccentTiles.remove(entry.getKey());
            setTntSpleefTileState(entry.getKey(), TntSpleefTileState.SOLID);
        }
        world.playSound(new Location(world, centerX + 0.5, floorY + 1.0, centerZ + 0.5),
                Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 0.8F, 1.2F);
    }

    private void queueTntSpleefArmageddon() {
        // Each call adds 20 shots and 0.15 restore ratio, and only one timer runs. Two calls give
        // 40 shots and a 0.30 restore at the end.
        tntSpleefArmageddonShotsRemaining += TNT_SPLEEF_ARMAGEDDON_SHOTS;
        tntSpleefPendingArmageddonRestoreRatio += TNT_SPLEEF_ARMAGEDDON_RESTORE_RATIO;
        if (tntSpleefArmageddonTask != null) {
            return;
        }
        tntSpleefArmageddonTask = new BukkitRunnable() {
            @Override
            public void run() {
                // The task clears its own field so a later call can start a new timer. Remaining
                // shots and ratio are left as they are.
                if (!running || modeType != ModeType.TNT_SPLEEF || world == null) {
                    cancel();
                    // Clearing the field lets the next call start a fresh timer.
                    tntSpleefArmageddonTask = null;
                    return;
                }
                if (tntSpleefArmageddonShotsRemaining <= 0) {
                    cancel();
                    tntSpleefArmageddonTask = null;
                    double restoreRatio = Math.min(1.0, tntSpleefPendingArmageddonRestoreRatio);
                    tntSpleefPendingArmageddonRestoreRatio = 0.0;
                    restoreTntSpleefTiles(restoreRatio, false);
                    return;
                }
                // Shots are held back while the obsidian fortress is active
                if (tntSpleefObsidianSeconds > 0) {
                    return;
                }
                List<BlockKey> candidates = tntSpleefActiveTiles(false);
                if (!candidates.isEmpty()) {
                    BlockKey key = candidates.get(random.nextInt(candidates.size()));
                    explodeTntSpleefArea(key.x(), key.z(), TNT_SPLEEF_ARMAGEDDON_RADIUS, false, null);
                }
                tntSpleefArmageddonShotsRemaining--;
            }
        }.runTaskTimer(plugin, 0L, TNT_SPLEEF_ARMAGEDDON_INTERVAL_TICKS);
    }

    private int restoreTntSpleefTiles(double ratio, boolean waveEffect) {
        List<BlockKey> destroyed = new ArrayList<>();
        for (BlockKey key : tntSpleefFloorKeys) {
            if (!tntSpleefTiles.containsKey(key)) {
                destroyed.add(key);
            }
        }
        if (destroyed.isEmpty()) {
            return 0;
        }
        // Farthest from the centre first, so the outer rim is rebuilt before the middle.
        destroyed.sort(Comparator
                .comparingDouble((BlockKey tileKey) -> Math.hypot(tileKey.x() - centerX, tileKey.z() - centerZ))
                .reversed());
        // The ratio is clamped to [0, 1] and at least one tile comes back even at 0. Example: 37
        // destroyed at 0.15 gives ceil(5.55) = 6 tiles.
        int target = Math.max(1, (int) Math.ceil(destroyed.size() * Math.max(0.0, Math.min(1.0, ratio))));
        List<BlockKey> restoreKeys = new ArrayList<>(destroyed.subList(0, Math.min(target, destroyed.size())));
        // The state is fixed when this is called. Delayed batches use it even if the fortress has
        // ended by the time they run.
        TntSpleefTileState targetState = tntSpleefObsidianSeconds > 0 ? TntSpleefTileState.OBSIDIAN : TntSpleefTileState.SOLID;

        if (!waveEffect || restoreKeys.size() == 1) {
            for (BlockKey key : restoreKeys) {
                restoreTntSpleefFloorTile(key, targetState, false);
                world.spawnParticle(Particle.FLAME, key.x() + 0.5, key.y() + 0.8, key.z() + 0.5,
                        4, 0.16, 0.08, 0.16, 0.01);
            }
            return restoreKeys.size();
        }

        // Spread the restore over up to 10 batches within 40 ticks
        int steps = Math.min(10, restoreKeys.size());
        int batchSize = Math.max(1, (int) Math.ceil(restoreKeys.size() / (double) steps));
        for (int step = 0; step < steps; step++) {
            int from = step * batchSize;
            if (from >= restoreKeys.size()) {
                break;
            }
            int to = Math.min(restoreKeys.size(), from + batchSize);
            List<BlockKey> batch = new ArrayList<>(restoreKeys.subList(from, to));
            // Delay is 40 * step / (steps - 1), rounded: 0, 4, 9, 13... This path always has at
            // least 2 keys, so the max(1, ...) guard never changes the divisor.
            long delay = Math.round((TNT_SPLEEF_RESTORE_WAVE_TICKS * step) / (double) Math.max(1, steps - 1));
            BukkitTask task = plugin.getServer().getScheduler().runTaskLater(plugin,
                    () -> {
                        for (BlockKey key : batch) {
                            restoreTntSpleefFloorTile(key, targetState, false);
                            world.spawnParticle(Particle.FLAME, key.x() + 0.5, key.y() + 0.8, key.z() + 0.5,
                                    4, 0.16, 0.08, 0.16, 0.01);
                        }
                    },
                    delay);
            tntSpleefEffectTasks.add(task);
        }
        return restoreKeys.size();
    }

    /**
     * Chain depth and pending tasks for the tile are dropped so an earlier countdown can't destroy
     * it again.
     */
    private void restoreTntSpleefFloorTile(BlockKey key, TntSpleefTileState state, boolean preserveAccent) {
        if (key == null || state == null) {
            return;
        }
        if (!preserveAccent) {
            tntSpleefAccentTiles.remove(key);
        }
        tntSpleefChainDepths.remove(key);
        cancelTntSpleefTileTasks(key);
        setTntSpleefTileState(key, state);
    }

    private boolean reinforceSingleTntSpleefTile(Player streamer) {
        if (streamer == null || tntSpleefObsidianSeconds > 0) {
            return false;
        }
        BlockKey key = tntSpleefFloorKey(streamer.getLocation().getBlockX(), streamer.getLocation().getBlockZ());
        if (!isInsidePlayable(key.x(), floorY + 1, key.z())) {
            return false;
        }
        TntSpleefTileState current = tntSpleefTiles.get(key);
        // Only an existing SOLID or CRACKED tile can be reinforced. Missing tiles are not rebuilt
        // here.
        if (current == null || current == TntSpleefTileState.REINFORCED || current == TntSpleefTileState.OBSIDIAN) {
            return false;
        }
        restoreTntSpleefFloorTile(key, TntSpleefTileState.REINFORCED, false);
        world.spawnParticle(Particle.END_ROD, key.x() + 0.5, floorY + 1.0, key.z() + 0.5,
                6, 0.15, 0.10, 0.15, 0.02);
        return true;
    }

    private int explodeTntSpleefArea(int centerBlockX, int centerBlockZ, int radius,
            boolean knockbackStreamer, Player streamer) {
        List<BlockKey> targets = new ArrayList<>();
        for (BlockKey key : tntSpleefFloorKeys) {
            TntSpleefTileState state = tntSpleefTiles.get(key);
            if (state == null || state == TntSpleefTileState.OBSIDIAN) {
                continue;
            }
            // The 0.2 slack admits near-edge tiles. With radius 4, offset (4,1) at 4.12 is hit but
            // (3,3) at 4.24 is not.
            if (Math.hypot(key.x() - centerBlockX, key.z() - centerBlockZ) > radius + 0.2) {
                continue;
            }
            targets.add(key);
        }
        int exploded = 0;
        for (BlockKey key : targets) {
            if (explodeTntSpleefTile(key)) {
                exploded++;
            }
        }
        if (knockbackStreamer && streamer != null && exploded > 0) {
            // The streamer's own Y is used, so the push is horizontal before Y is set to 0.45.
            // Standing exactly on the blast centre falls back to +Z.
            Vector away = streamer.getLocation().toVector()
                    .subtract(new Vector(centerBlockX + 0.5, streamer.getLocation().getY(), centerBlockZ + 0.5));
            if (away.lengthSquared() < 0.001) {
                away = new Vector(0.0, 0.0, 1.0);
            }
            streamer.setVelocity(away.normalize().multiply(1.0).setY(0.45));
            streamer.setFallDistance(0.0F);
        }
        return exploded;
    }

    /**
     * Returns a new list each call, so callers may shuffle it. The order follows HashMap
     * iteration.
     */
    private List<BlockKey> tntSpleefActiveTiles(boolean includeObsidian) {
        List<BlockKey> active = new ArrayList<>();
        for (Map.Entry<BlockKey, TntSpleefTileState> entry : tntSpleefTiles.entrySet()) {
            if (!includeObsidian && entry.getValue() == TntSpleefTileState.OBSIDIAN) {
                continue;
            }
            active.add(entry.getKey());
        }
        return active;
    }

    private BlockKey randomPlayableFloorKey(int y, Player excludeStreamer) {
        // Picks within a 13x13 square around the centre and skips only the streamer's own column.
        // It returns null after 40 misses and does not check playability.
        for (int attempt = 0; attempt < 40; attempt++) {
            int x = randomBetween(centerX - 6, centerX + 6);
            int z = randomBetween(centerZ - 6, centerZ + 6);
            if (excludeStreamer != null
                    && x == excludeStreamer.getLocation().getBlockX()
                    && z == excludeStreamer.getLocation().getBlockZ()) {
                continue;
            }
            return new BlockKey(world.getName(), x, y, z);
        }
        return null;
    }

    /**
     * Both bounds are inclusive, and an empty or reversed range yields min.
     */
    private int randomBetween(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + random.nextInt((max - min) + 1);
    }

    /**
     * Only horizontal distance from the block centre is measured. Y is ignored.
     */
    private double distanceSq(BlockKey key, Location location) {
        double dx = (key.x() + 0.5) - location.getX();
        double dz = (key.z() + 0.5) - location.getZ();
        return dx * dx + dz * dz;
    }

    private int currentSecond() {
        return (int) (elapsedTicks / 20L);
    }

    /**
     * Paused ticks are subtracted, floored at 0, at 20 ticks per second.
     */
    private int timerSecond() {
        return (int) (Math.max(0L, elapsedTicks - timerPausedTicks) / 20L);
    }

    private boolean isInsideArena(int x, int y, int z) {
        int minY = floorY;
        int maxY = floorY + interiorHeight();
        if (modeType == ModeType.BOUNCY_ARENA) {
            minY = floorY - 4;
            maxY = bouncyUpperY();
        } else if (modeType == ModeType.GRAVITY_FLIP) {
            maxY = gravityUpperY();
        } else if (modeType == ModeType.LAVA_RISE) {
            minY = lavaRiseArenaMinY();
        }
        return y >= minY && y <= maxY
                && x >= centerX - arenaHalf() && x <= centerX + arenaHalf()
                && z >= centerZ - arenaHalf() && z <= centerZ + arenaHalf();
    }

    private boolean isInsidePlayable(int x, int y, int z) {
        if (modeType == ModeType.BOUNCY_ARENA) {
            int minY = floorY - 4;
            int maxY = bouncyUpperY();
            return y >= minY && y <= maxY
                    && x >= playMinX() && x <= playMaxX()
                    && z >= playMinZ() && z <= playMaxZ();
        }
        if (modeType == ModeType.GRAVITY_FLIP) {
            return y >= floorY && y <= gravityUpperY()
                    && x >= playMinX() && x <= playMaxX()
                    && z >= playMinZ() && z <= playMaxZ();
        }
        if (modeType == ModeType.LAVA_RISE) {
            return y >= lavaRisePlayableMinY() && y <= floorY + interiorHeight()
                    && x >= playMinX() && x <= playMaxX()
                    && z >= playMinZ() && z <= playMaxZ();
        }
        // Outside the special modes the floor layer itself is excluded, unlike isInsideArena.
        return y >= floorY + 1 && y <= floorY + interiorHeight()
                && x >= playMinX() && x <= playMaxX()
                && z >= playMinZ() && z <= playMaxZ();
    }

    private boolean isInsideTileChaosFallColumn(int x, int z) {
        return x >= centerX - playHalf() && x <= centerX + playHalf()
                && z >= centerZ - playHalf() && z <= centerZ + playHalf();
    }

    private Player getStreamerPlayer() {
        if (streamerId == null) {
            return null;
        }
        Player player = Bukkit.getPlayer(streamerId);
        return player != null && player.isOnline() ? player : null;
    }

    /**
     * A side effect: when no streamer is set yet, the first player checked becomes the streamer.
     */
    private boolean isStreamer(Player player) {
        if (player == null) {
            return false;
        }
        if (streamerId == null) {
            streamerId = player.getUniqueId();
            return true;
        }
        return streamerId.equals(player.getUniqueId());
    }

    private void clearEffects(Player player) {
        player.getActivePotionEffects().forEach(effect -> player.removePotionEffect(effect.getType()));
    }

    private UUID pickStreamer(World targetWorld, Location anchor) {
        if (targetWorld == null || Bukkit.getOnlinePlayers().isEmpty()) {
            return null;
        }
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.getWorld().equals(targetWorld)) {
                continue;
            }
            // With no anchor every distance is 0, and the strict < keeps the first player found in
            // the world.
            double dist = anchor == null ? 0.0 : player.getLocation().distanceSquared(anchor);
            if (best == null || dist < bestDist) {
                best = player;
                bestDist = dist;
            }
        }
        // With nobody in the target world, any online player is taken, even one in another world.
        if (best == null) {
            best = Bukkit.getOnlinePlayers().iterator().next();
        }
        return best.getUniqueId();
    }

    private void removeSpawnedEntities() {
        for (UUID uuid : spawnedEntities) {
            Entity entity = Bukkit.getEntity(uuid);
            if (entity != null && entity.isValid()) {
                entity.remove();
            }
        }
        // The list is cleared even for entities already gone, and the maze exit marker id goes
        // with it.
        spawnedEntities.clear();
        dynamicMazeExitMarkerId = null;
    }

    private void clearTrackedFluids() {
        for (BlockKey key : originalBlocks.keySet()) {
            World blockWorld = Bukkit.getWorld(key.worldName());
            if (blockWorld == null) {
                continue;
            }
            Block block = blockWorld.getBlockAt(key.x(), key.y(), key.z());
            if (isContainedArenaFluid(block.getType())) {
                // Physics is off so clearing one fluid block triggers no neighbour updates or
                // flow. Only tracked positions in loaded worlds are touched.
                block.setType(Material.AIR, false);
            }
        }
    }

    private void evacuatePlayersFromArena() {
        if (world == null) {
            return;
        }
        // The exit point is resolved once and shared by every player moved.
        Location safe = resolveSafeArenaExitLocation();
        for (Player player : world.getPlayers()) {
            Location location = player.getLocation();
            if (!isInsideArena(location.getBlockX(), location.getBlockY(), location.getBlockZ())) {
                continue;
            }
            player.teleport(safe);
            // The fall distance is cleared so the teleport does not end in fall damage.
            player.setFallDistance(0F);
        }
    }

    private Location resolveSafeArenaExitLocation() {
        if (world == null) {
            return null;
        }
        Location safe = ensureBreathableLocation(world.getSpawnLocation().clone());
        if (!isInsideArena(safe.getBlockX(), safe.getBlockY(), safe.getBlockZ())) {
            return safe;
        }
        // World spawn lies inside the arena: place the player just south of it instead.
        return ensureBreathableLocation(new Location(
                world,
                centerX + 0.5D,
                floorY + 2D,
                centerZ + arenaHalf() + 5.5D,
                180F,
                0F
        ));
    }

    private void restoreTerrain() {
        for (Map.Entry<BlockKey, BlockData> entry : originalBlocks.entrySet()) {
            BlockKey key = entry.getKey();
            World blockWorld = Bukkit.getWorld(key.worldName());
            if (blockWorld == null) {
                continue;
            }
            // Physics is off so restored blocks do not trigger neighbour updates or fluid flow
            // while the arena is rebuilt.
            blockWorld.getBlockAt(key.x(), key.y(), key.z()).setBlockData(entry.getValue(), false);
            BlockState savedState = originalStates.get(key);
            if (savedState != null) {
                savedState.update(true, false);
            }
        }
        // Entries whose world is not loaded are skipped above, and they are still dropped here.
        originalBlocks.clear();
        originalStates.clear();
    }

    private void setTrackedType(int x, int y, int z, Material type) {
        if (world == null) {
            return;
        }
        Block block = world.getBlockAt(x, y, z);
        BlockKey key = new BlockKey(world.getName(), x, y, z);
        // Only the first snapshot of a position is kept, so repeated edits still restore the block
        // as it was before the game. The snapshot is recorded even when the type already matches.
        if (!originalBlocks.containsKey(key)) {
            originalBlocks.put(key, block.getBlockData().clone());
            if (block.getState() instanceof TileState tileState) {
                originalStates.put(key, tileState);
            }
        }
        if (block.getType() != type) {
            block.setType(type, false);
        }
    }

    private boolean isContainedArenaFluid(Material type) {
        return type == Material.LAVA || type == Material.WATER || type == Material.BUBBLE_COLUMN;
    }

    private ArenaAnchor resolveAnchor() {
        // The world is taken from setup.arena.world, then setup.spawn.world, then the first loaded
        // world. If no world is loaded, the result is null.
        String worldName = plugin.getConfig().getString("setup.arena.world", "");
        if (worldName.isBlank()) {
            worldName = plugin.getConfig().getString("setup.spawn.world", "");
        }
        World anchorWorld = worldName.isBlank() ? null : Bukkit.getWorld(worldName);
        if (anchorWorld == null && !Bukkit.getWorlds().isEmpty()) {
            anchorWorld = Bukkit.getWorlds().getFirst();
        }
        if (anchorWorld == null) {
            return null;
        }

        int defaultCenterX = anchorWorld.getSpawnLocation().getBlockX();
        int defaultCenterZ = anchorWorld.getSpawnLocation().getBlockZ();
        int defaultFloorY = anchorWorld.getSpawnLocation().getBlockY() - 1;

        int resolvedCenterX = plugin.getConfig().getInt("setup.arena.center.x",
                plugin.getConfig().getInt("setup.spawn.x", defaultCenterX));
        int resolvedCenterZ = plugin.getConfig().getInt("setup.arena.center.z",
                plugin.getConfig().getInt("setup.spawn.z", defaultCenterZ));
        // The floor sits one block below the spawn Y. Example: spawn.y 65 gives floorY 64, and
        // with no config the floor is one below the world spawn.
        int resolvedFloorY = plugin.getConfig().getInt("setup.arena.floor-y",
                plugin.getConfig().getInt("setup.spawn.y", defaultFloorY + 1) - 1);

        String spawnWorldName = plugin.getConfig().getString("setup.spawn.world", "");
        World configuredSpawnWorld = spawnWorldName.isBlank() ? null : Bukkit.getWorld(spawnWorldName);
        Location spawn = null;
        // An explicit spawn is used only when the spawn world equals the anchor world and
        // setup.spawn.x exists. A missing y or z reads as 0.
        if (configuredSpawnWorld != null
                && configuredSpawnWorld.equals(anchorWorld)
                && plugin.getConfig().contains("setup.spawn.x")) {
            spawn = new Location(
                    anchorWorld,
                    plugin.getConfig().getDouble("setup.spawn.x"),
                    plugin.getConfig().getDouble("setup.spawn.y"),
                    plugin.getConfig().getDouble("setup.spawn.z"),
                    (float) plugin.getConfig().getDouble("setup.spawn.yaw", 180.0D),
                    (float) plugin.getConfig().getDouble("setup.spawn.pitch", 0.0D)
            );
        }
        return new ArenaAnchor(anchorWorld, resolvedCenterX, resolvedCenterZ, resolvedFloorY, spawn);
    }

    private Location resolveDefaultSpawnLocation() {
        Location location = switch (modeType) {
            case PLATFORM_PARADOX -> {
                int spawnX = centerX;
                int spawnZ = centerZ;
                // Move onto a tile whose x + z is even.
                if (((spawnX + spawnZ) & 1) != 0) {
                    // Example: a centre of (3, 4) sums to 7, so X becomes 4 and the sum becomes 8.
                    spawnX++;
                }
                yield new Location(world, spawnX + 0.5D, floorY + 1D, spawnZ + 0.5D, 0F, 0F);
            }
            // Z = centerZ - 0.5 falls in block centerZ - 1. After snapping, this becomes the
            // centre of the block north of the arena centre.
            case REACTOR_RUSH, PORTAL_SHUFFLE -> new Location(world, centerX + 0.5D, floorY + 1D, centerZ - 0.5D, 0F, 0F);
            default -> new Location(world, centerX + 0.5D, floorY + 1D, centerZ + 0.5D, 0F, 0F);
        };
        return ensureBreathableLocation(location);
    }

    private Location resolvePlatformParadoxSpawn(Location candidate) {
        float yaw = candidate == null ? 0F : candidate.getYaw();
        float pitch = candidate == null ? 0F : candidate.getPitch();
        double referenceX = candidate == null ? centerX + 0.5D : candidate.getX();
        double referenceZ = candidate == null ? centerZ + 0.5D : candidate.getZ();

        int minX = centerX - playHalf();
        int maxX = centerX + playHalf();
        int minZ = centerZ - playHalf();
        int maxZ = centerZ + playHalf();

        BlockKey best = null;
        double bestDistance = Double.MAX_VALUE;
        // This scans every tile of the square playable area, (2 * playHalf + 1)^2 tiles. The
        // comparison is strict, so on a tie the tile with the lowest X, then the lowest Z, wins.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (!isInitialPlatformParadoxTile(x, z)) {
                    continue;
                }
                double dx = (x + 0.5D) - referenceX;
                double dz = (z + 0.5D) - referenceZ;
                double distance = dx * dx + dz * dz;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new BlockKey(world.getName(), x, floorY + 1, z);
                }
            }
        }

        if (best == null) {
            return ensureBreathableLocation(new Location(world, centerX + 0.5D, floorY + 1D, centerZ + 0.5D, yaw, pitch));
        }

        // The platform is ensured at the chosen tile before the player is placed on it.
        ensurePlatformAt(best.x(), best.y(), best.z());
        return ensureBreathableLocation(new Location(world, best.x() + 0.5D, floorY + 1D, best.z() + 0.5D, yaw, pitch));
    }

    private Location resolveTileChaosSpawn(Location candidate) {
        float yaw = candidate == null ? 0F : candidate.getYaw();
        float pitch = candidate == null ? 0F : candidate.getPitch();
        double x = centerX + 0.5D;
        double z = centerZ + 0.5D;
        // The candidate's X/Z is kept only when it lies inside the playable area. Y is always
        // forced to the floor.
        if (candidate != null && isInsidePlayable(candidate.getBlockX(), floorY + 1, candidate.getBlockZ())) {
            x = candidate.getX();
            z = candidate.getZ();
        }
        return ensureBreathableLocation(new Location(world, x, floorY + 1D, z, yaw, pitch));
    }

    private Location resolveTimeTwisterSpawn(Location candidate) {
        double centerBlockX = centerX + 0.5D;
        double centerBlockZ = centerZ + 0.5D;
        double angle = Math.PI / 2D;
        float pitch = candidate == null ? 0F : candidate.getPitch();
        if (candidate != null) {
            double dx = candidate.getX() - centerBlockX;
            double dz = candidate.getZ() - centerBlockZ;
            // A candidate within half a block of the centre (squared distance at most 0.25) gives
            // no usable direction. It keeps the default angle of pi/2, which points towards +Z.
            if ((dx * dx) + (dz * dz) > 0.25D) {
                angle = normalizeTimeTwisterAngle(Math.atan2(dz, dx));
            }
        }
        // This always evaluates to 4.25 blocks from the centre. ensureBreathableLocation later
        // snaps to a block centre, so the real distance differs slightly. For example, cz + 0.5 +
        // 4.25 becomes cz + 4.5.
        double spawnRadius = Math.max(2D, 4.25D);
        double x = centerBlockX + Math.cos(angle) * spawnRadius;
        double z = centerBlockZ + Math.sin(angle) * spawnRadius;
        // Face the arena center.
        double dx = centerBlockX - x;
        double dz = centerBlockZ - z;
        // In Bukkit, yaw 0 faces +Z. A spawn due south of the centre gives atan2(0, -4.25), which
        // is 180 degrees, so the player faces north. The yaw is taken from the point before
        // snapping.
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        return ensureBreathableLocation(new Location(world, x, floorY + 1D, z, yaw, pitch));
    }

    /**
     * Snaps X/Z to the block centre, then raises Y until the feet and head blocks are both air.
     * Inside the arena footprint the search starts no lower than floorY + 1. Outside it, the
     * search starts above the highest block in that column.
     */
    private Location ensureBreathableLocation(Location candidate) {
        if (candidate == null || candidate.getWorld() == null) {
            return candidate;
        }
        World candidateWorld = candidate.getWorld();
        int blockX = candidate.getBlockX();
        int blockZ = candidate.getBlockZ();
        Location safe = candidate.clone();
        safe.setX(blockX + 0.5D);
        safe.setZ(blockZ + 0.5D);
        boolean insideArenaFootprint = world != null
                && candidateWorld.equals(world)
                && isInsideArenaFootprint(blockX, blockZ);
        if (insideArenaFootprint) {
            safe.setY(Math.max(candidate.getY(), floorY + 1D));
        } else {
            int highestY = candidateWorld.getHighestBlockYAt(blockX, blockZ);
            safe.setY(Math.max(candidate.getY(), highestY + 1D));
        }
        // Climb until both feet and head blocks are air.
        int maxY = candidateWorld.getMaxHeight() - 2;
        while (safe.getBlockY() < maxY) {
            Block feet = candidateWorld.getBlockAt(safe);
            Block head = candidateWorld.getBlockAt(blockX, safe.getBlockY() + 1, blockZ);
            if (feet.getType().isAir() && head.getType().isAir()) {
                return safe;
            }
            safe.setY(safe.getY() + 1D);
        }
        // Inside the footprint the first climb starts at floor level and may have run into the
        // cap. This second pass starts again above the highest block in the column. If neither
        // pass finds air below maxY, the location is returned at the cap anyway.
        if (insideArenaFootprint) {
            int highestY = candidateWorld.getHighestBlockYAt(blockX, blockZ);
            safe.setY(Math.max(candidate.getY(), highestY + 1D));
            while (safe.getBlockY() < maxY) {
                Block feet = candidateWorld.getBlockAt(safe);
                Block head = candidateWorld.getBlockAt(blockX, safe.getBlockY() + 1, blockZ);
                if (feet.getType().isAir() && head.getType().isAir()) {
                    return safe;
                }
                safe.setY(safe.getY() + 1D);
            }
            return safe;
        }
        return safe;
    }

    /**
     * The bounds are inclusive, giving a side of 2 * arenaHalf + 1 blocks. Y is not checked.
     */
    private boolean isInsideArenaFootprint(int x, int z) {
        return x >= centerX - arenaHalf()
                && x <= centerX + arenaHalf()
                && z >= centerZ - arenaHalf()
                && z <= centerZ + arenaHalf();
    }

    private String formatDuration(long totalSeconds) {
        // Negative input shows as 00:00. Minutes are not wrapped into hours, so 3725 seconds
        // formats as "62:05".
        long safe = Math.max(0L, totalSeconds);
        long minutes = safe / 60L;
        long seconds = safe % 60L;
        return String.format("%02d:%02d", minutes, seconds);
    }

    private enum ModeType {
        TILE_CHAOS("tilechaos", "Tile Chaos", "TileChaos", 180, 100),
        LAVA_RISE("lavarise", "Lava Rise", "LavaRise", 180, 100),
        PLATFORM_PARADOX("platformparadox", "Platform Paradox", "PlatformParadox", 180, 100),
        DYNAMIC_MAZE("dynamicmaze", "Dynamic Maze", "DynamicMaze", 180, 1),
        MINEFIELD_MERCY("minefieldmercy", "Minefield Mercy", "Minefield", 240, 1),
        ZOMBIE_ONSLAUGHT("zombieonslaught", "Zombie Onslaught", "ZombieOnslaught", 180, 100, "potionroulette"),
        FORGE_RACE("forgerace", "Forge Race", "ForgeRace", 300, 8),
        REACTOR_RUSH("reactorrush", "Reactor Rush", "ReactorRush", 180, 20),
        PORTAL_SHUFFLE("portalshuffle", "Portal Shuffle", "PortalShuffle", 180, 12),
        HOT_POTATO("hotpotato", "Hot Potato", "HotPotato", 180, 8),
        TIME_TWISTER("timetwister", "Time Twister", "TimeTwister", 180, 100),
        GRAVITY_FLIP("gravityflip", "Gravity Flip", "GravityFlip", 240, 100),
        BOUNCY_ARENA("bouncyarena", "Bouncy Arena", "BouncyArena", 300, 80),
        TNT_SPLEEF("tntspleef", "TNT Spleef", "TNTSpleef", 180, 100);

        private final String id;
        private final String displayName;
        private final String chatPrefix;
        private final int defaultRoundSeconds;
        private final int defaultTarget;
        private final String legacyId;

        ModeType(String id, String displayName, String chatPrefix, int defaultRoundSeconds, int defaultTarget) {
            this(id, displayName, chatPrefix, defaultRoundSeconds, defaultTarget, "");
        }

        ModeType(String id, String displayName, String chatPrefix, int defaultRoundSeconds, int defaultTarget, String legacyId) {
            this.id = id;
            this.displayName = displayName;
            this.chatPrefix = chatPrefix;
            this.defaultRoundSeconds = defaultRoundSeconds;
            this.defaultTarget = defaultTarget;
            this.legacyId = legacyId == null ? "" : legacyId;
        }

        private String legacyConfigId() {
            // Modes without a legacy id use their normal id.
            return legacyId.isBlank() ? id : legacyId;
        }

        private boolean supportsTimerlessRound() {
            return switch (this) {
                case DYNAMIC_MAZE, MINEFIELD_MERCY, FORGE_RACE, REACTOR_RUSH,
                     PORTAL_SHUFFLE, HOT_POTATO, GRAVITY_FLIP, BOUNCY_ARENA -> true;
                default -> false;
            };
        }

        private static ModeType fromId(String rawId) {
            // Lower-casing with Locale.ROOT makes the match case-insensitive whatever the default
            // locale is. Both the id and the legacy id are accepted, and an unknown value throws.
            String normalized = rawId == null ? "" : rawId.toLowerCase(Locale.ROOT);
            for (ModeType value : values()) {
                if (value.id.equals(normalized) || value.legacyId.equals(normalized)) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Unsupported prototype mode id: " + rawId);
        }
    }

    private record PortalShuffleFrame(BlockKey entry, boolean xWide, int outwardX, int outwardZ) {
        private double centerX() {
            return entry.x() + (xWide ? 1.0D : 0.5D);
        }

        private double centerZ() {
            return entry.z() + (xWide ? 0.5D : 1.0D);
        }

        /**
         * An X-wide frame is 2 blocks along X, 1 along Z and 3 high; otherwise X and Z swap.
         * Expanding by 0.05 lets a player touching the frame plane count as inside.
         */
        private BoundingBox triggerBox() {
            if (xWide) {
                return new BoundingBox(entry.x(), entry.y(), entry.z(), entry.x() + 2, entry.y() + 3, entry.z() + 1)
                        .expand(0.05D);
            }
            return new BoundingBox(entry.x(), entry.y(), entry.z(), entry.x() + 1, entry.y() + 3, entry.z() + 2)
                    .expand(0.05D);
        }

        private Location centerLocation(World world, double y) {
            return new Location(world, centerX(), y, centerZ(), 0F, 0F);
        }

        /**
         * The marker sits on the second column of the two-block opening, which matches the offset
         * of 1.0 in centerX and centerZ.
         */
        private int markerBlockX() {
            return xWide ? entry.x() + 1 : entry.x();
        }

        private int markerBlockZ() {
            return xWide ? entry.z() : entry.z() + 1;
        }
    }
}
