package gg.cyreria.streamgames.games;

import io.papermc.paper.scoreboard.numbers.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionType;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

public class PrototypeChallengeMode extends GameMode implements Listener {
    private static final String SCOREBOARD_OBJECTIVE = "tt_forge";
    private static final String SCOREBOARD_LINE_TEAM_PREFIX = "tt_forge_";

    private final Random random = new Random();
    private final List<UUID> spawnedEntities = new ArrayList<>();
    private World world;
    private Location spawnLocation;
    private int modeProgress;
    private int modeTarget;
    private final List<ForgeRecipeSlot> forgeRecipeSlots = new ArrayList<>();
    private final List<BlockKey> hotPotatoSinkKeys = new ArrayList<>();

    private final Map<BlockKey, Integer> timedReverts = new HashMap<>();

    /**
     * Insertion order fixes the order in which stations break, repair and play effects.
     */
    private final Map<BlockKey, Material> forgeStations = new LinkedHashMap<>();
    private final Map<UUID, Scoreboard> savedPlayerScoreboards = new HashMap<>();

    private BlockKey hotPotatoActiveSink;

    /**
     * Value equality makes this usable as a map key. The world name is part of the key, so the
     * same coordinates in two worlds do not collide.
     */
    private record BlockKey(String worldName, int x, int y, int z) {}

    private static final class ForgeRecipeSlot {
        private ForgeRecipe recipe;
        private boolean completed;

        private ForgeRecipeSlot(ForgeRecipe recipe) {
            this.recipe = recipe;
        }

        private ForgeRecipe recipe() {
            return recipe;
        }

        private void setRecipe(ForgeRecipe recipe) {
            // Assigning a new recipe also clears the completed flag.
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

    private record ForgeIngredient(ItemStack item) {}

    private record ForgeRecipe(String label, ItemStack result, List<ForgeIngredient> ingredients) {}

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
        return hotPotatoNormalRouteSeconds(origin, sink) + 3;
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
        return 1 + Math.max(1, distance);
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

}
