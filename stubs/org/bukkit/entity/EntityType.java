// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.entity;

/**
 * The entity types Riftforged names. Types without their own interface in this stand-in map to
 * the closest one that is there (a skeleton spawns as a plain Monster, a wolf as an Ageable...).
 */
public enum EntityType {
    ARROW(Arrow.class),
    BEE(Ageable.class),
    BLAZE(Monster.class),
    CAVE_SPIDER(Monster.class),
    CREEPER(Monster.class),
    DOLPHIN(Ageable.class),
    DROWNED(Zombie.class),
    ELDER_GUARDIAN(Monster.class),
    ENDERMAN(Monster.class),
    ENDERMITE(Monster.class),
    EVOKER(Evoker.class),
    GOAT(Ageable.class),
    HUSK(Zombie.class),
    IRON_GOLEM(IronGolem.class),
    LLAMA(Ageable.class),
    PANDA(Ageable.class),
    PHANTOM(Mob.class),
    PIGLIN(PiglinAbstract.class),
    PIGLIN_BRUTE(PiglinBrute.class),
    PILLAGER(Illager.class),
    POLAR_BEAR(Ageable.class),
    RAVAGER(Ravager.class),
    SILVERFISH(Monster.class),
    SKELETON(Monster.class),
    SKELETON_HORSE(Ageable.class),
    SPIDER(Monster.class),
    STRAY(Monster.class),
    TEXT_DISPLAY(TextDisplay.class),
    TRADER_LLAMA(Ageable.class),
    VEX(Monster.class),
    VINDICATOR(Illager.class),
    WARDEN(Warden.class),
    WITCH(Witch.class),
    WITHER(Monster.class),
    WITHER_SKELETON(Monster.class),
    WOLF(Ageable.class),
    ZOGLIN(Monster.class),
    ZOMBIE(Zombie.class),
    ZOMBIE_HORSE(Ageable.class),
    ZOMBIE_VILLAGER(Zombie.class),
    ZOMBIFIED_PIGLIN(PigZombie.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) {
        this.entityClass = entityClass;
    }

    /** The interface a spawned entity of this type implements. */
    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }
}
