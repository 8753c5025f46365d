// Stand-in for the Paper server: a connected player. What is sent to it (messages, titles, action bars) goes to
// the server's output with its name; its inventory, game mode, food, flight, experience and scoreboard are kept.
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Nothing reaches a client here: a title ignores its fade-in, stay and fade-out times, and is
 * written as one line with the title and subtitle joined by a bar.
 */
final class PlayerImpl extends EntityImpl {
    final String name;
    final boolean op;
    volatile boolean online = true;
    private final PlayerInventoryImpl inventory;
    private final InventoryImpl.Crafting crafting;
    private String lastActionBar;

    private PlayerImpl(StandInServer server, StandInWorld world, Location location, String name, boolean op) {
        super(server, world, location, Player.class, null);
        this.name = name;
        this.op = op;
        // As an offline-mode server makes it, so a name keeps its UUID across joins and restarts.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.inventory = new PlayerInventoryImpl(this);
        this.crafting = new InventoryImpl.Crafting();
        // A new player's state.
        props.put("GameMode", GameMode.SURVIVAL);
        props.put("FoodLevel", 20);
        props.put("Saturation", 5f);
        props.put("WalkSpeed", 0.2f);
        props.put("FlySpeed", 0.1f);
        props.put("Exp", 0f);
        props.put("Level", 0);
        props.put("Scoreboard", server.getScoreboardManager().getMainScoreboard());
    }

    static Player create(StandInServer server, StandInWorld world, Location location, String name, boolean op) {
        return new PlayerImpl(server, world, location, name, op).bind(List.of(Player.class));
    }

    Player player() {
        return (Player) self;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isValid() {
        return online && !dead;
    }

    @Override
    public void sendMessage(String message) {
        server.deliver(name, message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(this, permission);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        server.deliver("title " + name, (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    public void sendActionBar(String message) {
        // The HUD repeats its bar every second; only a change is printed.
        String plain = org.bukkit.ChatColor.stripColor(message);
        if (!plain.equals(lastActionBar)) {
            lastActionBar = plain;
            server.deliver("actionbar " + name, message);
        }
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView getOpenInventory() {
        Player player = player();
        return new Backed() {
            public Inventory getTopInventory() {
                return crafting;
            }

            public Player getPlayer() {
                return player;
            }
        }.bind(List.of(InventoryView.class));
    }

    public ItemStack getItemOnCursor() {
        Object item = props.get("ItemOnCursor");
        return item instanceof ItemStack stack ? stack : new ItemStack(Material.AIR);
    }

    @Override
    public boolean teleport(Location to) {
        return online && super.teleport(to);
    }

    @Override
    void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null) {
                drops.add(item);
            }
        }
        // The dropped experience is always 0 and the death message always "name died", where the
        // real server works both out; the items in drops never appear in the world, since only the
        // inventory is cleared.
        PlayerDeathEvent event = new PlayerDeathEvent(player(), drops, 0, name + " died");
        server.callEvent(event);
        if (!event.getKeepInventory() && !Boolean.TRUE.equals(world.getGameRuleValue(GameRule.KEEP_INVENTORY))) {
            inventory.clear();
        }
        if (!event.getKeepLevel()) {
            props.put("Level", 0);
            props.put("Exp", 0f);
        }
        if (event.getDeathMessage() != null) {
            server.broadcastMessage(event.getDeathMessage());
        }
        dead = true;
        // Respawn comes by itself at the next tick, where a real player stays dead until the
        // client presses the respawn button.
        server.later(this::respawn);
    }

    /** The respawn screen's button: back at the world spawn, or where the respawn handlers say. */
    private void respawn() {
        if (!online) {
            return;
        }
        dead = false;
        clearEffects();
        props.put("FoodLevel", 20);
        props.put("Saturation", 5f);
        props.remove("FireTicks");
        props.remove("FallDistance");
        setHealth(getMaxHealth());
        PlayerRespawnEvent event = new PlayerRespawnEvent(player(), world.getSpawnLocation());
        server.callEvent(event);
        teleport(event.getRespawnLocation());
    }
}
