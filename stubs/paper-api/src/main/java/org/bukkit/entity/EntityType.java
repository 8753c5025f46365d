// Stand-in for the Paper API: the entity types that the plug-in names. Each carries the entity interface
// that its entities implement (the closest one that this stand-in declares), so a server can spawn by type.
package org.bukkit.entity;

public enum EntityType {
    ARMOR_STAND(ArmorStand.class),
    /**
     * Many types carry a broader interface than in Paper: BLAZE gives Monster.class from
     * getEntityClass, where Paper gives Blaze.class.
     */
    BLAZE(Monster.class),
    BOGGED(Monster.class),
    BREEZE(Monster.class),
    CAMEL(Ageable.class),
    CAT(Ageable.class),
    CAVE_SPIDER(Monster.class),
    CHICKEN(Chicken.class),
    COW(Cow.class),
    CREEPER(Creeper.class),
    DONKEY(Ageable.class),
    DROWNED(Zombie.class),
    ENDERMAN(Enderman.class),
    ENDERMITE(Monster.class),
    FOX(Ageable.class),
    FROG(Ageable.class),
    GOAT(Ageable.class),
    HOGLIN(Ageable.class),
    HORSE(Ageable.class),
    HUSK(Zombie.class),
    IRON_GOLEM(IronGolem.class),
    LLAMA(Ageable.class),
    MAGMA_CUBE(Slime.class),
    MOOSHROOM(Cow.class),
    PANDA(Ageable.class),
    PARROT(Ageable.class),
    PHANTOM(Mob.class),
    PIG(Ageable.class),
    PIGLIN(Monster.class),
    PILLAGER(Monster.class),
    RABBIT(Ageable.class),
    RAVAGER(Monster.class),
    SHEEP(Sheep.class),
    SILVERFISH(Silverfish.class),
    SKELETON(Skeleton.class),
    SLIME(Slime.class),
    SNIFFER(Ageable.class),
    SPIDER(Monster.class),
    STRAY(Monster.class),
    TEXT_DISPLAY(TextDisplay.class),
    TNT(TNTPrimed.class),
    TURTLE(Ageable.class),
    VILLAGER(Villager.class),
    VINDICATOR(Monster.class),
    WARDEN(Warden.class),
    WITCH(Monster.class),
    WITHER(Monster.class),
    WITHER_SKELETON(Monster.class),
    WOLF(Wolf.class),
    ZOGLIN(Monster.class),
    ZOMBIE(Zombie.class),
    ZOMBIE_VILLAGER(Zombie.class),
    ZOMBIFIED_PIGLIN(Zombie.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
