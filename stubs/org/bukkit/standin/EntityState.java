// Stand-in server for the Paper API (no registry serves Paper): the one state behind every entity interface.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import com.destroystokyo.paper.entity.Pathfinder;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.SimplePersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Location, health, attributes, potion effects, equipment, persistent data and metadata of one entity. */
public class EntityState {

    private static final AtomicInteger IDS = new AtomicInteger();

    final StandInServer server;
    final int id = IDS.incrementAndGet();
    final EntityType type;
    final Object self;
    WorldState world;
    Location location;
    UUID uuid = UUID.randomUUID();
    double health;
    double absorption;
    boolean dead;
    boolean removed;
    boolean ai = true;
    boolean gravity = true;
    /** The server tick it died at (a dead mob stays resolvable through its death animation). */
    long diedAt;
    /** Its AI goals (a test gives a mob the goals it needs; there is no AI). */
    public final List<com.destroystokyo.paper.entity.ai.Goal<?>> goals = new java.util.concurrent.CopyOnWriteArrayList<>();
    Vector velocity = new Vector(0, 0, 0);
    Player killer;
    EntityDamageEvent lastDamage;
    Inv equipment;
    ItemStack item;
    net.kyori.adventure.text.Component text;
    final Map<Attribute, Object> attributes = new LinkedHashMap<>();
    final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    final Map<String, List<MetadataValue>> metadata = new LinkedHashMap<>();
    final SimplePersistentDataContainer data = new SimplePersistentDataContainer();

    EntityState(StandInServer server, WorldState world, EntityType type, Class<? extends Entity> iface, Location at) {
        this.server = server;
        this.world = world;
        this.type = type;
        this.location = at.clone();
        this.location.setWorld(world.self);
        this.self = Stand.of(iface, this);
        this.equipment = Inv.body(server, this);
        this.health = getMaxHealth();
    }

    /** The proxy (the Entity the plug-in sees) of this state. */
    @SuppressWarnings("unchecked")
    public <T> T entity() {
        return (T) self;
    }

    // --- where and what ---

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return world.self;
    }

    /**
     * This always returns true and fires no teleport event, whereas Paper's teleport can return
     * false, for example for an entity carrying passengers.
     */
    public boolean teleport(Location to) {
        WorldState target = to.getWorld() == null ? world : Stand.state(to.getWorld());
        if (target != world) {
            world.entities.remove(this);
            target.entities.add(this);
            world = target;
        }
        location = to.clone();
        location.setWorld(world.self);
        return true;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public EntityType getType() {
        return type;
    }

    public String getName() {
        String custom = Stand.prop(self, "CustomName");
        if (custom != null) return custom;
        String t = type == null ? "entity" : type.name().toLowerCase().replace('_', ' ');
        return Character.toUpperCase(t.charAt(0)) + t.substring(1);
    }

    public void sendMessage(String message) {
    }

    /** A text display's text. */
    public net.kyori.adventure.text.Component text() {
        return text;
    }

    public void text(net.kyori.adventure.text.Component text) {
        this.text = text;
    }

    /** The stack an item entity carries. */
    public ItemStack getItemStack() {
        return item;
    }

    /**
     * Every entity is 1.8 blocks tall and 0.6 wide here, whatever its type, so every eye sits 1.62
     * above the feet; in Paper the size and eye height come from the entity type and pose.
     */
    public double getHeight() {
        return 1.8;
    }

    public double getWidth() {
        return 0.6;
    }

    public Location getEyeLocation() {
        return getLocation().add(0, getHeight() * 0.9, 0);
    }

    public BoundingBox getBoundingBox() {
        double w = getWidth() / 2;
        return new BoundingBox(location.getX() - w, location.getY(), location.getZ() - w,
                location.getX() + w, location.getY() + getHeight(), location.getZ() + w);
    }

    public boolean isOnGround() {
        return world.type(location.getBlockX(), (int) Math.floor(location.getY() - 0.01), location.getBlockZ()).isSolid();
    }

    /** Whether no solid block lies on the straight line from this eye to the other's eye (same world). */
    public boolean hasLineOfSight(Entity other) {
        Location from = getEyeLocation(), to = StandInServer.<EntityState>state(other).getEyeLocation();
        if (!getWorld().equals(to.getWorld())) return false;
        Vector step = to.toVector().subtract(from.toVector());
        int steps = (int) Math.ceil(step.length() / 0.25);
        for (int i = 1; i < steps; i++) {
            Location at = from.clone().add(step.clone().multiply((double) i / steps));
            if (world.type(at.getBlockX(), at.getBlockY(), at.getBlockZ()).isSolid()) return false;
        }
        return true;
    }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> near = new ArrayList<>(world.getNearbyEntities(location, x, y, z));
        near.remove((Entity) self);
        return near;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public boolean hasAI() {
        return ai;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public boolean hasGravity() {
        return gravity;
    }

    /** Whether the block at its feet is water. */
    public boolean isInWater() {
        return world.type(location.getBlockX(), location.getBlockY(), location.getBlockZ()) == org.bukkit.Material.WATER;
    }

    /** Whether the block at its feet is lava. */
    public boolean isInLava() {
        return world.type(location.getBlockX(), location.getBlockY(), location.getBlockZ()) == org.bukkit.Material.LAVA;
    }

    /** A mob's pathfinder: moveTo takes it straight to two blocks short of the target at once (no terrain, no steps). */
    public Pathfinder getPathfinder() {
        return Stand.of(Pathfinder.class, new Object() {
            public boolean moveTo(LivingEntity target, double speed) {
                Location to = target.getLocation();
                if (to.getWorld() != location.getWorld()) return false;
                Vector back = location.toVector().subtract(to.toVector()).setY(0);
                if (back.lengthSquared() <= 4) return true;
                teleport(to.add(back.normalize().multiply(2)));
                return true;
            }

            public void stopPathfinding() {
            }
        });
    }

    public void remove() {
        removed = true;
        world.entities.remove(this);
    }

    public boolean isDead() {
        return dead || removed;
    }

    public boolean isValid() {
        return !dead && !removed;
    }

    // --- health and damage ---

    public double getMaxHealth() {
        return ((AttributeInstance) getAttribute(Attribute.MAX_HEALTH)).getValue();
    }

    public double getHealth() {
        return Math.min(health, getMaxHealth());
    }

    public void setHealth(double value) {
        if (value < 0 || value > getMaxHealth()) {
            throw new IllegalArgumentException("Health value (" + value + ") must be between 0 and " + getMaxHealth());
        }
        health = value;
        if (health <= 0 && !dead) die();
    }

    public double getAbsorptionAmount() {
        return absorption;
    }

    /**
     * A negative amount is clamped to 0 here, unlike Paper, which throws an
     * IllegalArgumentException for it.
     */
    public void setAbsorptionAmount(double amount) {
        absorption = Math.max(0, amount);
    }

    public void damage(double amount) {
        hurt(null, amount, DamageCause.CUSTOM);
    }

    public void damage(double amount, Entity source) {
        hurt(source, amount, source == null ? DamageCause.CUSTOM : DamageCause.ENTITY_ATTACK);
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamage;
    }

    public Player getKiller() {
        return killer;
    }

    /** Fires the damage event as the server would, then applies its final damage; returns whether it landed. */
    public boolean hurt(Entity damager, double amount, DamageCause cause) {
        // No armor, resistance or invulnerability ticks reduce or block a hit here, and only
        // listeners change the final damage; in Paper, armor modifiers apply and a recently hurt
        // entity ignores weaker hits.
        if (isDead() || Boolean.TRUE.equals(Stand.prop(self, "Invulnerable"))) return false;
        Entity causing = damager instanceof Projectile p && p.getShooter() instanceof Entity shooter ? shooter : damager;
        DamageSource source = Stand.of(DamageSource.class, new Object() {
            public Entity getCausingEntity() {
                return causing;
            }
        });
        EntityDamageEvent event = damager == null
                ? new EntityDamageEvent((Entity) self, cause, source, amount)
                : new EntityDamageByEntityEvent(damager, (Entity) self, cause, source, amount);
        server.callEvent(event);
        if (event.isCancelled()) return false;
        lastDamage = event;
        if (causing instanceof Player player) killer = player;
        double left = Math.max(0, event.getFinalDamage());
        double soaked = Math.min(absorption, left);
        absorption -= soaked;
        health = Math.max(0, getHealth() - (left - soaked));
        if (health <= 0 && !useTotem()) die();
        return true;
    }

    /** A totem of undying held in either hand is used up and saves the entity at 1 health, its effects cleared. */
    boolean useTotem() {
        for (boolean main : new boolean[] {true, false}) {
            ItemStack held = main ? equipment.getItemInMainHand() : equipment.getItemInOffHand();
            if (held.getType() != org.bukkit.Material.TOTEM_OF_UNDYING) continue;
            held.setAmount(held.getAmount() - 1);
            if (held.getAmount() <= 0 && main) equipment.setItemInMainHand(null);
            else if (held.getAmount() <= 0) equipment.setItemInOffHand(null);
            health = 1;
            effects.clear();
            server.echo(getName() + " #" + id + " was saved by a totem of undying");
            return true;
        }
        return false;
    }

    /** Fires the death event; the entity's drops fall where it died and it leaves the world (Bukkit.getEntity finds it, dead, for 20 more ticks). */
    void die() {
        dead = true;
        diedAt = server.scheduler.currentTick;
        server.dying.add(this);
        // The death event starts with no drops and 0 experience here, so only listeners add drops,
        // unlike Paper, which fills them from the loot table and equipment.
        EntityDeathEvent event = new EntityDeathEvent((LivingEntity) self, new ArrayList<>(), 0);
        server.callEvent(event);
        server.echo(getName() + " #" + id + " died" + (event.getDrops().isEmpty() ? "" : ", dropping " + event.getDrops()));
        for (ItemStack drop : event.getDrops()) {
            if (drop != null) world.dropItem(location, drop);
        }
        world.entities.remove(this);
    }

    // --- attributes, effects, equipment ---

    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute is created on first request, unlike Paper, where getAttribute returns null
        // for an attribute the entity type lacks.
        return (AttributeInstance) attributes.computeIfAbsent(attribute,
                a -> Stand.of(AttributeInstance.class, new Attr(baseValue(a))));
    }

    double baseValue(Attribute attribute) {
        // Defaults are the same for every type here (a zombie's attack damage is 2, not 3 as in
        // Paper, where defaults come from the entity type); unlisted attributes start at 0.
        return switch (attribute.getKey().getKey()) {
            case "max_health" -> 20;
            case "attack_damage" -> 2;
            case "attack_speed" -> 4;
            case "movement_speed" -> 0.25;
            case "follow_range" -> 32;
            case "scale", "fall_damage_multiplier" -> 1;
            case "gravity" -> 0.08;
            case "jump_strength" -> 0.42;
            case "safe_fall_distance" -> 3;
            case "entity_interaction_range" -> 3;
            default -> 0;
        };
    }

    /** The melee damage this entity deals: its attack damage plus the held item's attack-damage modifiers. */
    public double meleeDamage() {
        double damage = getAttribute(Attribute.ATTACK_DAMAGE).getValue();
        ItemStack held = equipment.getItemInMainHand();
        ItemMeta meta = held.getType().isAir() || !held.hasItemMeta() ? null : held.getItemMeta();
        if (meta != null && meta.hasAttributeModifiers()) {
            for (AttributeModifier modifier : meta.getAttributeModifiers(Attribute.ATTACK_DAMAGE)) {
                if (modifier.getOperation() == AttributeModifier.Operation.ADD_NUMBER) damage += modifier.getAmount();
            }
        }
        return damage;
    }

    /** EntityPotionEffectEvent (a plug-in's effect, ADDED) fires; unless cancelled the effect is put on. */
    public boolean addPotionEffect(PotionEffect effect) {
        EntityPotionEffectEvent event = new EntityPotionEffectEvent((LivingEntity) self, effect,
                EntityPotionEffectEvent.Cause.PLUGIN, EntityPotionEffectEvent.Action.ADDED);
        server.callEvent(event);
        if (event.isCancelled()) return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    /** The entity regains health for that reason (a healing potion is MAGIC): the event fires, then its amount is healed. */
    public boolean regainHealth(double amount, EntityRegainHealthEvent.RegainReason reason) {
        EntityRegainHealthEvent event = server.callEvent(new EntityRegainHealthEvent((Entity) self, amount, reason));
        if (isDead()) return false;
        health = Math.min(getMaxHealth(), getHealth() + event.getAmount());
        return true;
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    /**
     * No EntityPotionEffectEvent fires on removal here, unlike adding, whereas Paper fires it with
     * the action REMOVED.
     */
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }

    public EntityEquipment getEquipment() {
        return (EntityEquipment) equipment.self;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(v -> v.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, List.of()).isEmpty();
    }

    public void removeMetadata(String key, Plugin plugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) values.removeIf(v -> v.getOwningPlugin() == plugin);
    }

    @Override
    public String toString() {
        return getName() + "#" + id;
    }

    /** One attribute: its base value and the modifiers on it. */
    public static final class Attr {
        private final double defaultValue;
        private double base;
        private final Map<Object, AttributeModifier> modifiers = new LinkedHashMap<>();

        Attr(double base) {
            this.defaultValue = base;
            this.base = base;
        }

        public double getBaseValue() {
            return base;
        }

        public void setBaseValue(double value) {
            base = value;
        }

        public double getDefaultValue() {
            return defaultValue;
        }

        /** (base + every ADD_NUMBER) × (1 + every ADD_SCALAR). */
        public double getValue() {
            // Every modifier that is not ADD_NUMBER joins one scalar sum, and the result is not
            // clamped, unlike Paper, which multiplies each MULTIPLY_SCALAR_1 separately and clamps
            // to the attribute's range: base 20, +4 and two 0.5 MULTIPLY_SCALAR_1 give 24 × 2 = 48
            // here, 54 in Paper.
            double add = base;
            double scalar = 0;
            for (AttributeModifier m : modifiers.values()) {
                if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) add += m.getAmount();
                else scalar += m.getAmount();
            }
            return add * (1 + scalar);
        }

        public Collection<AttributeModifier> getModifiers() {
            return List.copyOf(modifiers.values());
        }

        public void addModifier(AttributeModifier modifier) {
            if (modifiers.containsKey(modifier.getKey())) {
                throw new IllegalArgumentException("Modifier is already applied on this attribute!");
            }
            modifiers.put(modifier.getKey(), modifier);
        }

        public void removeModifier(AttributeModifier modifier) {
            modifiers.remove(modifier.getKey());
        }
    }
}
