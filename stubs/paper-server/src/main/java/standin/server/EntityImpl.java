// Stand-in for the Paper server: an entity of any kind, as a proxy over its API interface. It keeps its place,
// tags, passengers, health, attributes, potion effects and equipment; other values set on it are read back as set.
// An entity whose health reaches 0 dies (a death event; the dead are removed, players respawn on the next tick).
package standin.server;

import com.destroystokyo.paper.entity.Pathfinder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.DyeColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Sheep;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.SimpleItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Time-based values such as ticks lived and potion durations are worked out from the scheduler's
 * current tick rather than counted down. Unlike Paper, nothing here moves or collides with the
 * world except primed TNT, which falls in tickTnt.
 */
class EntityImpl extends Backed {
    final StandInServer server;
    UUID uuid = UUID.randomUUID();
    final EntityType type;
    final Class<?> kind;
    final long spawnTick;
    StandInWorld world;
    Location location;
    volatile boolean dead;
    private final Set<String> tags = ConcurrentHashMap.newKeySet();
    private final List<Entity> passengers = new ArrayList<>();
    private EntityImpl vehicle;
    private final Map<String, MetadataValue> metadata = new ConcurrentHashMap<>();
    private final Map<Attribute, AttributeImpl> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, Applied> effects = new LinkedHashMap<>();
    private Double health;
    private EntityEquipment equipment;
    private Pathfinder pathfinder;

    EntityImpl(StandInServer server, StandInWorld world, Location location, Class<?> kind, EntityType type) {
        this.server = server;
        this.world = world;
        this.location = location.clone();
        this.kind = kind;
        this.type = type;
        this.spawnTick = server.scheduler().currentTick();
    }

    /** Makes an entity of the interface (or, when it is null, of the type's interface); the caller adds it. */
    static Entity create(StandInServer server, StandInWorld world, Location location, Class<?> kind, EntityType type) {
        if (kind == null) {
            kind = type.getEntityClass();
        }
        if (type == null) {
            type = typeOf(kind);
        }
        EntityImpl impl = new EntityImpl(server, world, location, kind, type);
        if (Sheep.class.isAssignableFrom(kind)) {
            impl.props.put("Color", DyeColor.WHITE);
        }
        return impl.bind(List.of(kind));
    }

    private static EntityType typeOf(Class<?> kind) {
        String name = kind.getSimpleName();
        for (EntityType t : EntityType.values()) {
            if (camel(t.name()).equals(name) || t.getEntityClass() == kind && name.startsWith(camel(t.name()))) {
                return t;
            }
        }
        return null;
    }

    static EntityImpl of(Object entity) {
        return (EntityImpl) Backed.of(entity);
    }

    Entity self() {
        return (Entity) self;
    }

    // --- every entity ---

    public UUID getUniqueId() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        return location.clone();
    }

    /**
     * Paper refuses to teleport an entity that carries passengers and dismounts a riding entity
     * first; here passengers and vehicle are kept as they are, and only dead entities are refused.
     */
    public boolean teleport(Location to) {
        if (dead) {
            return false;
        }
        if (to.getWorld() instanceof StandInWorld target && target != world) {
            world.remove(self());
            world = target;
            target.add(self());
        }
        location = to.clone();
        return true;
    }

    public Vector getVelocity() {
        Object v = props.get("Velocity");
        return v instanceof Vector vector ? vector.clone() : new Vector(0, 0, 0);
    }

    /**
     * Sizes are fixed by kind: a player is 1.8 tall, other living entities 1.95 by 0.6, and
     * everything else a 0.98 cube. Paper uses each entity type's own dimensions, so bounding boxes
     * and eye heights differ for most mobs.
     */
    double height() {
        return self instanceof Player ? 1.8 : self instanceof LivingEntity ? 1.95 : 0.98;
    }

    double width() {
        return self instanceof LivingEntity ? 0.6 : 0.98;
    }

    public BoundingBox getBoundingBox() {
        double half = width() / 2;
        return new BoundingBox(location.getX() - half, location.getY(), location.getZ() - half,
                location.getX() + half, location.getY() + height(), location.getZ() + half);
    }

    public BlockFace getFacing() {
        int quarter = Math.floorMod(Math.round(location.getYaw() / 90f), 4);
        return new BlockFace[] {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST}[quarter];
    }

    /**
     * Only the block just under the centre counts, whereas Paper sets on-ground from movement
     * collisions.
     */
    public boolean isOnGround() {
        Block below = world.getBlockAt((int) Math.floor(location.getX()), (int) Math.floor(location.getY() - 0.01),
                (int) Math.floor(location.getZ()));
        return below.getType().isSolid();
    }

    public boolean isValid() {
        return !dead && world.entity(uuid) == self;
    }

    public boolean isDead() {
        return dead;
    }

    public void remove() {
        dead = true;
        eject();
        leaveVehicle();
        world.remove(self());
    }

    public int getTicksLived() {
        return (int) Math.max(1, server.scheduler().currentTick() - spawnTick);
    }

    public Set<String> getScoreboardTags() {
        return tags;
    }

    public boolean addScoreboardTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public List<Entity> getPassengers() {
        synchronized (passengers) {
            return new ArrayList<>(passengers);
        }
    }

    public boolean addPassenger(Entity passenger) {
        EntityImpl rider = of(passenger);
        if (rider == null || rider == this) {
            return false;
        }
        rider.leaveVehicle();
        rider.vehicle = this;
        synchronized (passengers) {
            return passengers.add(passenger);
        }
    }

    public boolean eject() {
        List<Entity> riders = getPassengers();
        riders.forEach(r -> of(r).leaveVehicle());
        return !riders.isEmpty();
    }

    public boolean leaveVehicle() {
        EntityImpl ride = vehicle;
        if (ride == null) {
            return false;
        }
        vehicle = null;
        synchronized (ride.passengers) {
            ride.passengers.remove(self());
        }
        return true;
    }

    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    public void setMetadata(String key, MetadataValue value) {
        metadata.put(key, value);
    }

    public String getName() {
        Object custom = props.get("CustomName");
        return custom != null ? custom.toString() : type != null ? camel(type.name()) : kind.getSimpleName();
    }

    public void sendMessage(String message) {
        // Only players read messages.
    }

    /**
     * Always false, whereas Paper grants permissions whose default allows non-operators.
     */
    public boolean hasPermission(String name) {
        return false;
    }

    // --- living entities ---

    public AttributeInstance getAttribute(Attribute attribute) {
        synchronized (attributes) {
            return attributes.computeIfAbsent(attribute, a -> new AttributeImpl(defaultValue(a)));
        }
    }

    /**
     * Every attribute gets a value for any entity, even a non-living one, whereas Paper gives null
     * for attributes the entity lacks. Defaults come from this short table, with 20 health for
     * types not listed.
     */
    private double defaultValue(Attribute attribute) {
        boolean player = self instanceof Player;
        String t = type == null ? "" : type.name();
        return switch (attribute) {
            case MAX_HEALTH -> switch (t) {
                case "CHICKEN" -> 4;
                case "SILVERFISH", "SHEEP", "WOLF", "ENDERMITE" -> 8;
                case "COW", "MOOSHROOM" -> 10;
                case "ENDERMAN" -> 40;
                case "IRON_GOLEM" -> 100;
                case "WITHER" -> 300;
                case "WARDEN" -> 500;
                default -> 20;
            };
            case MOVEMENT_SPEED -> player ? 0.1 : 0.25;
            case ATTACK_DAMAGE -> player ? 1 : 2;
            case FOLLOW_RANGE -> t.equals("ZOMBIE") ? 35 : 16;
            case KNOCKBACK_RESISTANCE -> 0;
        };
    }

    public double getMaxHealth() {
        return getAttribute(Attribute.MAX_HEALTH).getValue();
    }

    public double getHealth() {
        return health == null ? getMaxHealth() : Math.min(health, getMaxHealth());
    }

    public void setHealth(double value) {
        if (value < 0 || value > getMaxHealth()) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + getMaxHealth());
        }
        boolean wasAlive = getHealth() > 0;
        health = value;
        if (value <= 0 && wasAlive && !dead) {
            die();
        }
    }

    /**
     * Paper fires a damage event and applies armour and no-damage ticks; here the amount comes
     * straight off health.
     */
    public void damage(double amount) {
        if (dead || getHealth() <= 0 || Boolean.TRUE.equals(props.get("Invulnerable"))
                || props.get("GameMode") == GameMode.CREATIVE || props.get("GameMode") == GameMode.SPECTATOR) {
            return;
        }
        setHealth(Math.max(0, getHealth() - amount));
    }

    /** Primed TNT: it falls, and explodes (power 4) when its fuse (80 ticks unless set) runs out. */
    void tickTnt() {
        if (dead) {
            return;
        }
        // Only vertical motion is simulated, so horizontal velocity never changes the position,
        // unlike Paper's primed TNT.
        if (!Boolean.FALSE.equals(props.get("Gravity"))) {
            Vector velocity = getVelocity();
            velocity.setY((velocity.getY() - 0.04) * 0.98);
            double y = location.getY() + velocity.getY();
            int below = (int) Math.floor(y);
            if (world.dataAt(location.getBlockX(), below, location.getBlockZ()).getMaterial().isSolid()) {
                y = below + 1;
                velocity.setY(0);
            }
            location.setY(y);
            props.put("Velocity", velocity);
        }
        int fuse = props.get("FuseTicks") instanceof Number n ? n.intValue() - 1 : 79;
        props.put("FuseTicks", fuse);
        if (fuse <= 0) {
            remove();
            world.explode(self(), location.clone(), 4f);
        }
    }

    void die() {
        List<org.bukkit.inventory.ItemStack> drops = new ArrayList<>();
        // The event carries no drops and no experience, whereas Paper fills it from the entity's
        // loot.
        server.callEvent(new EntityDeathEvent((LivingEntity) self, drops, 0));
        remove();
    }

    public Location getEyeLocation() {
        return location.clone().add(0, self instanceof Player ? 1.62 : height() * 0.85, 0);
    }

    /** The first block that is not air along the line of sight, within the distance. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        Vector step = eye.getDirection().multiply(0.05);
        double x = eye.getX();
        double y = eye.getY();
        double z = eye.getZ();
        for (int i = 0; i <= maxDistance * 20; i++) {
            Block block = world.getBlockAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
            // Any non-air block stops the ray, fluids included, whereas Paper by default passes
            // through fluids and tests collision shapes; the ray samples points 0.05 apart.
            if (!block.getType().isAir()) {
                return block;
            }
            x += step.getX();
            y += step.getY();
            z += step.getZ();
        }
        return null;
    }

    private record Applied(PotionEffect effect, long tick) {
        int remaining(long now) {
            return effect.getDuration() < 0 ? effect.getDuration() : (int) (effect.getDuration() - (now - tick));
        }
    }

    private Map<PotionEffectType, Applied> effects() {
        long now = server.scheduler().currentTick();
        effects.values().removeIf(a -> a.effect.getDuration() >= 0 && a.remaining(now) <= 0);
        return effects;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        return addPotionEffect(effect, false);
    }

    public synchronized boolean addPotionEffect(PotionEffect effect, boolean force) {
        long now = server.scheduler().currentTick();
        Applied old = effects().get(effect.getType());
        if (!force && old != null && (old.effect.getAmplifier() > effect.getAmplifier()
                || old.effect.getAmplifier() == effect.getAmplifier() && old.remaining(now) >= 0
                && effect.getDuration() >= 0 && old.remaining(now) > effect.getDuration())) {
            return false;
        }
        effects.put(effect.getType(), new Applied(effect, now));
        return true;
    }

    public boolean addPotionEffects(Collection<PotionEffect> list) {
        boolean all = true;
        for (PotionEffect effect : list) {
            all &= addPotionEffect(effect);
        }
        return all;
    }

    public synchronized boolean hasPotionEffect(PotionEffectType type) {
        return effects().containsKey(type);
    }

    public synchronized PotionEffect getPotionEffect(PotionEffectType type) {
        Applied a = effects().get(type);
        if (a == null) {
            return null;
        }
        PotionEffect e = a.effect;
        return new PotionEffect(e.getType(), a.remaining(server.scheduler().currentTick()), e.getAmplifier(),
                e.isAmbient(), e.hasParticles(), e.hasIcon());
    }

    public synchronized void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public synchronized Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> out = new ArrayList<>();
        for (PotionEffectType t : new ArrayList<>(effects().keySet())) {
            out.add(getPotionEffect(t));
        }
        return out;
    }

    synchronized void clearEffects() {
        effects.clear();
    }

    public EntityEquipment getEquipment() {
        if (equipment == null) {
            equipment = new Backed() {
                public void clear() {
                    props.clear();
                }
            }.bind(List.of(EntityEquipment.class));
        }
        return equipment;
    }

    public FireworkMeta getFireworkMeta() {
        return props.get("FireworkMeta") instanceof FireworkMeta meta ? meta.clone() : new SimpleItemMeta.Firework();
    }

    public void setFireworkMeta(FireworkMeta meta) {
        props.put("FireworkMeta", meta.clone());
    }

    public Pathfinder getPathfinder() {
        if (pathfinder == null) {
            // No path finding here: moveTo finds no path.
            pathfinder = new Backed() { }.bind(List.of(Pathfinder.class));
        }
        return pathfinder;
    }

    @Override
    public String toString() {
        return getName() + "{" + uuid + " at " + location.getX() + "," + location.getY() + "," + location.getZ() + "}";
    }

    /** One attribute: its base value, which is also its value (no modifiers here). */
    static final class AttributeImpl implements AttributeInstance {
        private double base;

        AttributeImpl(double base) {
            this.base = base;
        }

        @Override
        public double getBaseValue() {
            return base;
        }

        @Override
        public void setBaseValue(double value) {
            base = value;
        }

        @Override
        public double getValue() {
            return base;
        }
    }
}
