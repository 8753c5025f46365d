package gg.cyreria.streamgames.games;
import java.util.List;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;

/**
 * Holds the tuning constants for each challenge and the fixed forge recipe table. Durations named
 * SECONDS are whole seconds, and those named TICKS are game ticks at 20 per second.
 */
public class PrototypeChallengeMode extends GameMode implements Listener {

    /**
     * Wraps one required stack, so the amount is part of the requirement. The record field is
     * final, but the ItemStack inside it can still be changed; this is why ingredient(ItemStack)
     * stores a clone.
     */
    private record ForgeIngredient(ItemStack item) {
    }

    /**
     * Ingredients are built with List.of, so the list cannot be changed and cannot hold null
     * entries.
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
     * name therefore has to include the color code, not just the plain text.
     */
    private static final String REACTOR_CELL_NAME = ChatColor.GOLD + "Energy Cell";
    private static final String REACTOR_WASTE_NAME = ChatColor.DARK_GREEN + "Radioactive Waste";
    private static final String PORTAL_RUNE_NAME = ChatColor.LIGHT_PURPLE + "Correct Rune";
    private static final String PORTAL_CORRUPTED_RUNE_NAME = ChatColor.DARK_PURPLE + "Corrupted Rune";
    /**
     * Traces the 12 edge cells of a 4x4 square in order around its border. The interior 2x2 is
     * left out. Each entry is one step from the entry before it, and the last entry (0,1) is next
     * to the first (0,0). Keep that adjacency if entries are reordered or added.
     */
    private static final int[][] BOUNCY_RESCUE_STAIR_OFFSETS = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {3, 1}, {3, 2}, {3, 3},
            {2, 3}, {1, 3}, {0, 3}, {0, 2}, {0, 1}};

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
     */
    private static final ForgeRecipe FORGE_WOODEN_PICKAXE = new ForgeRecipe("Wooden Pickaxe",
            new ItemStack(Material.WOODEN_PICKAXE),
            List.of(ingredient(Material.OAK_PLANKS, 3), ingredient(Material.STICK, 2)));
    private static final ForgeRecipe FORGE_STONE_SWORD = new ForgeRecipe("Stone Sword",
            new ItemStack(Material.STONE_SWORD),
            List.of(ingredient(Material.COBBLESTONE, 2), ingredient(Material.STICK, 1)));
    private static final ForgeRecipe FORGE_IRON_HELMET = new ForgeRecipe("Iron Helmet",
            new ItemStack(Material.IRON_HELMET), List.of(ingredient(Material.IRON_INGOT, 5)));
    /**
     * The water bottle is built as a potion with base type WATER and then cloned by
     * ingredient(ItemStack). The recipe therefore holds a separate stack from the one created
     * here.
     */
    private static final ForgeRecipe FORGE_HEALING_POTION = new ForgeRecipe("Potion of Healing",
            forgePotionItem(PotionType.HEALING, 1),
            List.of(ingredient(forgePotionItem(PotionType.WATER, 1)), ingredient(Material.NETHER_WART, 1),
                    ingredient(Material.GLISTERING_MELON_SLICE, 1), ingredient(Material.BLAZE_POWDER, 1)));

}
