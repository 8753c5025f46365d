// Stand-in for the Paper server: the world. Flat ground (bedrock at -64, stone, dirt, grass at y 63) under every
// block the plug-in sets; blocks set, entities spawned, game rules, time, difficulty and the border are kept.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Keeps a flat world in memory: block changes, containers and sign sides by packed position,
 * entities in spawn order, game rules, time and the border. Of all the entities only primed TNT
 * acts on tick, and sounds, particles and weather, which Paper sends to players or applies to the
 * world, do nothing here.
 */
final class StandInWorld implements World {
    static final int MIN_HEIGHT = -64;
    static final int MAX_HEIGHT = 320;
    static final int GROUND_Y = 63;

    private final StandInServer server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, BlockData> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Inventory> containers = new ConcurrentHashMap<>();
    private final Map<String, SignSide> signSides = new ConcurrentHashMap<>();
    private final Map<Material, BlockData> natural = new ConcurrentHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<Long, ChunkImpl> chunks = new ConcurrentHashMap<>();
    private final Map<String, Object> gameRules = new ConcurrentHashMap<>();
    private final BorderImpl border = new BorderImpl();
    private Difficulty difficulty = Difficulty.NORMAL;
    private long gameTime;
    private long fullTime = 1000;

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    // --- blocks ---

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (y & 0xFFFL);
    }

    private static Material ground(int y) {
        if (y == MIN_HEIGHT) return Material.BEDROCK;
        if (y < GROUND_Y - 3) return Material.STONE;
        if (y < GROUND_Y) return Material.DIRT;
        return y == GROUND_Y ? Material.GRASS_BLOCK : Material.AIR;
    }

    BlockData dataAt(int x, int y, int z) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) {
            return natural.computeIfAbsent(Material.VOID_AIR, Material::createBlockData);
        }
        BlockData data = blocks.get(key(x, y, z));
        return data != null ? data : natural.computeIfAbsent(ground(y), Material::createBlockData);
    }

    void setData(int x, int y, int z, BlockData data) {
        if (y < MIN_HEIGHT || y >= MAX_HEIGHT) {
            return;
        }
        long key = key(x, y, z);
        if (data.getMaterial() == ground(y) && BlockDataImpl.of(data).props.isEmpty()) {
            blocks.remove(key);
        } else {
            blocks.put(key, data);
        }
        String type = data.getMaterial().name();
        if (!type.equals("CHEST") && !type.equals("BARREL")) {
            containers.remove(key);
        }
        if (!type.endsWith("_SIGN")) {
            signSides.keySet().removeIf(k -> k.startsWith(key + ":"));
        }
    }

    Inventory containerAt(int x, int y, int z) {
        return containers.computeIfAbsent(key(x, y, z), k -> new InventoryImpl(27, new Location(this, x, y, z)));
    }

    SignSide signSide(int x, int y, int z, Side side) {
        return signSides.computeIfAbsent(key(x, y, z) + ":" + side, k -> BlockStateImpl.SideImpl.create());
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        for (int y = MAX_HEIGHT - 1; y > MIN_HEIGHT; y--) {
            if (!dataAt(x, y, z).getMaterial().isAir()) {
                return y;
            }
        }
        return MIN_HEIGHT;
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xFFFFFFFFL), k -> new ChunkImpl());
    }

    @Override
    public int getMinHeight() {
        return MIN_HEIGHT;
    }

    @Override
    public int getMaxHeight() {
        return MAX_HEIGHT;
    }

    @Override
    public Location getSpawnLocation() {
        // Always the same point just above the ground, unlike Paper, which returns the world's
        // stored spawn.
        return new Location(this, 0.5, GROUND_Y + 1, 0.5);
    }

    @Override
    public WorldBorder getWorldBorder() {
        return border;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    // --- entities ---

    void add(Entity entity) {
        synchronized (entities) {
            entities.put(entity.getUniqueId(), entity);
        }
    }

    void remove(Entity entity) {
        synchronized (entities) {
            entities.remove(entity.getUniqueId());
        }
    }

    Entity entity(UUID id) {
        synchronized (entities) {
            return entities.get(id);
        }
    }

    @Override
    public List<Entity> getEntities() {
        synchronized (entities) {
            return new ArrayList<>(entities.values());
        }
    }

    @Override
    public List<LivingEntity> getLivingEntities() {
        return getEntitiesByClass(LivingEntity.class).stream().toList();
    }

    @Override
    public List<Player> getPlayers() {
        return getEntitiesByClass(Player.class).stream().toList();
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            if (type.isInstance(e)) {
                out.add(type.cast(e));
            }
        }
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(BoundingBox box) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities()) {
            if (box.overlaps(e.getBoundingBox())) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        return getNearbyEntities(new BoundingBox(location.getX() - x, location.getY() - y, location.getZ() - z,
                location.getX() + x, location.getY() + y, location.getZ() + z));
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity = type.cast(EntityImpl.create(server, this, location, type, null));
        if (function != null) {
            function.accept(entity);
        }
        return admit(entity);
    }

    /** Adds a new entity; a living one only if no handler cancels its CreatureSpawnEvent (reason CUSTOM). */
    private <T extends Entity> T admit(T entity) {
        if (entity instanceof LivingEntity living && !(entity instanceof Player)
                && server.callEvent(new CreatureSpawnEvent(living, CreatureSpawnEvent.SpawnReason.CUSTOM)).isCancelled()) {
            EntityImpl.of(entity).dead = true;
            return entity;
        }
        add(entity);
        return entity;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return admit(EntityImpl.create(server, this, location, null, type));
    }

    @Override
    public FallingBlock spawnFallingBlock(Location location, BlockData data) {
        FallingBlock block = spawn(location, FallingBlock.class);
        EntityImpl.of(block).props.put("BlockData", data.clone());
        return block;
    }

    /**
     * The spread is ignored, so the arrow flies exactly along the direction, unlike Paper, which
     * adds random spread.
     */
    @Override
    public Arrow spawnArrow(Location location, Vector direction, float speed, float spread) {
        Arrow arrow = spawn(location, Arrow.class);
        arrow.setVelocity(direction.clone().normalize().multiply(speed));
        return arrow;
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        Item drop = spawn(location, Item.class);
        EntityImpl.of(drop).props.put("ItemStack", item.clone());
        return drop;
    }

    /**
     * Same as dropItem here, while Paper offsets the drop at random and gives it a small random
     * motion.
     */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItem(location, item);
    }

    @Override
    public LightningStrike strikeLightning(Location location) {
        // A bolt lives for a moment only; it is not kept among the world's entities.
        return LightningStrike.class.cast(EntityImpl.create(server, this, location, LightningStrike.class, null));
    }

    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        return strikeLightning(location);
    }

    /**
     * setFire is ignored and no fire is ever placed, unlike Paper.
     */
    @Override
    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks) {
        Block at = getBlockAt(location);
        List<Block> blocks = breakBlocks ? blast(location, power) : new ArrayList<>();
        BlockExplodeEvent event = server.callEvent(new BlockExplodeEvent(at, blocks, 1f / power));
        if (event.isCancelled()) {
            return false;
        }
        event.blockList().forEach(b -> b.setType(Material.AIR, true));
        hurt(null, location, power);
        return true;
    }

    /** An entity's explosion: its event (handlers may change the block list), the blocks go, the living get hurt. */
    void explode(Entity source, Location location, float power) {
        EntityExplodeEvent event = server.callEvent(new EntityExplodeEvent(source, location, blast(location, power),
                1f / power));
        if (event.isCancelled()) {
            return;
        }
        event.blockList().forEach(b -> b.setType(Material.AIR, true));
        hurt(source, location, power);
    }

    /** The blocks an explosion breaks: solid ones within 0.75 x power, but not the blast-proof ones. */
    private List<Block> blast(Location center, float power) {
        List<Block> blocks = new ArrayList<>();
        double reach = power * 0.75;
        int r = (int) Math.ceil(reach);
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -r; dy <= r; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > reach * reach) {
                        continue;
                    }
                    Block block = getBlockAt(center.getBlockX() + dx, center.getBlockY() + dy, center.getBlockZ() + dz);
                    Material type = block.getType();
                    if (!type.isAir() && !block.isLiquid() && type.getHardness() >= 0 && type.getHardness() < 50) {
                        blocks.add(block);
                    }
                }
            }
        }
        return blocks;
    }

    /** Explosion damage, the game's formula without cover: less with distance, none beyond 2 x power. */
    private void hurt(Entity source, Location center, float power) {
        for (LivingEntity victim : getLivingEntities()) {
            double distance = victim.getLocation().distance(center);
            if (victim.isDead() || distance >= power * 2) {
                continue;
            }
            double impact = 1 - distance / (power * 2);
            double damage = Math.floor((impact * impact + impact) / 2 * 7 * power * 2 + 1);
            DamageCause cause = source == null ? DamageCause.BLOCK_EXPLOSION : DamageCause.ENTITY_EXPLOSION;
            EntityDamageEvent event = server.callEvent(source == null ? new EntityDamageEvent(victim, cause, damage)
                    : new EntityDamageByEntityEvent(source, victim, cause, damage));
            if (!event.isCancelled()) {
                victim.damage(event.getFinalDamage());
            }
        }
    }

    /**
     * Does nothing, while Paper plays the sound to nearby players.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    /**
     * Particles are never shown, unlike Paper, which sends them to players in range; every
     * overload below is empty too.
     */
    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, T data) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data, boolean force) {
    }

    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, T data) {
    }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra, T data) {
    }

    // --- rules, time, weather ---

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    @Override
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        Object value = gameRules.get(rule.getName());
        if (value == null) {
            // The game's defaults for the rules the plug-in reads.
            value = switch (rule.getName()) {
                case "keepInventory" -> Boolean.FALSE;
                case "doDaylightCycle" -> Boolean.TRUE;
                // Any other rule that was never set gives null here, unlike Paper, which returns
                // the rule's default value.
                default -> null;
            };
        }
        return (T) value;
    }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T newValue) {
        gameRules.put(rule.getName(), newValue);
        return true;
    }

    void tick() {
        for (Entity tnt : getEntitiesByClass(TNTPrimed.class)) {
            EntityImpl.of(tnt).tickTnt();
        }
        gameTime++;
        if (Boolean.TRUE.equals(getGameRuleValue(GameRule.DO_DAYLIGHT_CYCLE))) {
            fullTime++;
        }
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public long getFullTime() {
        return fullTime;
    }

    @Override
    public void setFullTime(long time) {
        fullTime = time;
    }

    @Override
    public void setTime(long time) {
        fullTime = fullTime - Math.floorMod(fullTime, 24000L) + time;
    }

    /**
     * Ignored, so the weather never changes, unlike Paper; the two weather setters below are empty
     * too.
     */
    @Override
    public void setStorm(boolean hasStorm) {
    }

    @Override
    public void setThundering(boolean thundering) {
    }

    @Override
    public void setWeatherDuration(int duration) {
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }

    /** A chunk: the plug-ins holding it loaded. */
    static final class ChunkImpl implements Chunk {
        final Set<Plugin> tickets = new HashSet<>();

        @Override
        public synchronized boolean addPluginChunkTicket(Plugin plugin) {
            return tickets.add(plugin);
        }

        @Override
        public synchronized boolean removePluginChunkTicket(Plugin plugin) {
            return tickets.remove(plugin);
        }
    }

    /** The border: its values as set (a timed resize lands at once). */
    final class BorderImpl implements WorldBorder {
        private final Map<String, Number> values = new HashMap<>(Map.of("size", 5.9999968E7, "buffer", 5.0,
                "damage", 0.2, "warningTime", 15, "warningDistance", 5));
        private double centerX;
        private double centerZ;

        @Override
        public double getSize() {
            return values.get("size").doubleValue();
        }

        @Override
        public void setSize(double newSize) {
            values.put("size", newSize);
        }

        @Override
        public void setSize(double newSize, long seconds) {
            values.put("size", newSize);
        }

        @Override
        public Location getCenter() {
            return new Location(StandInWorld.this, centerX, 0, centerZ);
        }

        @Override
        public void setCenter(double x, double z) {
            centerX = x;
            centerZ = z;
        }

        @Override
        public double getDamageBuffer() {
            return values.get("buffer").doubleValue();
        }

        @Override
        public void setDamageBuffer(double blocks) {
            values.put("buffer", blocks);
        }

        @Override
        public double getDamageAmount() {
            return values.get("damage").doubleValue();
        }

        @Override
        public void setDamageAmount(double damage) {
            values.put("damage", damage);
        }

        @Override
        public int getWarningTime() {
            return values.get("warningTime").intValue();
        }

        @Override
        public void setWarningTime(int seconds) {
            values.put("warningTime", seconds);
        }

        @Override
        public int getWarningDistance() {
            return values.get("warningDistance").intValue();
        }

        @Override
        public void setWarningDistance(int distance) {
            values.put("warningDistance", distance);
        }
    }
}
