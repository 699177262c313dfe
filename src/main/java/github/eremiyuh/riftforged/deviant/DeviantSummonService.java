/*
 * Summons an owner's stored deviant as a live mob, and despawns or refuses it according to the
 * registries. summon first rejects the request if the deviant already has a live entity, is on
 * death cooldown, or the owner has reached MAX_SUMMONED. It then picks a spawn point and spawns
 * the mob. It applies the owner-based stats, health and unbreakable gear, and records the entity
 * in the entity, combat and skull registries. Finally it starts a follow task, plays a random
 * effect, and schedules a one-second recheck of attributes. messageFor turns each Result into the
 * chat text shown to the player.
 */
package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;
import github.eremiyuh.riftforged.playerrpg.UserProfile;
import github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem;
import github.eremiyuh.riftforged.utils.GearFxUtils;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

public class DeviantSummonService {

    /**
     * Compared with the skull registry's active count for the owner, so with a value of 1 any live
     * deviant blocks another summon.
     */
    public static final int MAX_SUMMONED = 1;

    private final Riftforged plugin;
    private final PlayerProfileManager profileManager;

    /**
     * Outcomes in the order summon tests them; only SUCCESS means an entity was spawned.
     */
    public enum Result { SUCCESS, ALREADY_SUMMONED, LIMIT_REACHED, ON_DEATH_COOLDOWN }

    public DeviantSummonService(Riftforged plugin, PlayerProfileManager profileManager) {
        this.plugin = plugin;
        this.profileManager = profileManager;
    }

    public Result summon(Player player, Deviant deviant) {
        return summon(player, deviant, null);
    }

    /**
     * Every early return happens before anything is spawned or registered. A null targetLocation
     * means the spawn point is computed in front of the player.
     */
    public Result summon(Player player, Deviant deviant, Location targetLocation) {
        // Check if THIS deviant is already summoned (has active entity)
        if (deviant.getEntityUUID() != null) {
            Entity existing = Bukkit.getEntity(deviant.getEntityUUID());
            // A UUID whose entity is missing, invalid or dead counts as stale and is cleared.
            // Otherwise the deviant could never be summoned again.
            if (existing != null && existing.isValid() && !existing.isDead()) {
                return Result.ALREADY_SUMMONED;
            }
            // Entity is dead/invalid, clean up stale reference
            cleanupStaleDeviant(deviant);
        }

        // Check on-death cooldown
        if (DeviantSummonCooldown.isOnCooldown(deviant.getId())) {
            return Result.ON_DEATH_COOLDOWN;
        }

        // Check if summon limit reached
        int activeSummoned = DeviantSkullRegistry.countActiveForOwner(player.getUniqueId());
        // Past this check activeSummoned is below MAX_SUMMONED, and it is used below as the index
        // of the new deviant.
        if (activeSummoned >= MAX_SUMMONED) {
            return Result.LIMIT_REACHED;
        }

        // Determine spawn location and facing direction
        Location spawnLoc;
        if (targetLocation != null) {
            // Explicit target location given
            spawnLoc = targetLocation.clone();
            // Slight offset so they don't all stack on the same exact block
            if (activeSummoned > 0) {
                // Index n rotates the offset by n×120°. For example, index 1 gives 120° and places
                // the mob about 1.5 blocks away at (-0.75, +1.30) relative to the target. The
                // target's Y is kept as given.
                double offsetAngle = (activeSummoned * 120.0) * Math.PI / 180.0;
                double radius = 1.5;
                spawnLoc.add(Math.cos(offsetAngle) * radius, 0, Math.sin(offsetAngle) * radius);
            }
        } else {
            // Use player's current facing direction (horizontal only)
            Vector facingDir = player.getLocation().getDirection().clone();
            facingDir.setY(0);
            // Looking straight up or down leaves a near-zero horizontal vector. Normalizing that
            // would give NaN or wild coordinates, so +X is used instead.
            if (facingDir.lengthSquared() < 0.001) {
                facingDir.setX(1); // Default to east if pitched straight up/down
            }
            facingDir.normalize();

            // Spawn at player's location, offset in their facing direction
            // First deviant: directly in front (2 blocks), additional ones offset to sides
            // Index 0: forward, Index 1: left, Index 2: right
            double offsetAngle = (activeSummoned * 120.0) * Math.PI / 180.0; // 0°, 120°, 240°
            double radius = 2.0;
            
            // Calculate offset relative to facing direction (3D vector)
            double dx = facingDir.getX();
            double dz = facingDir.getZ();
            
            // Rotate the direction vector around Y axis
            double newX = dx * Math.cos(offsetAngle) - dz * Math.sin(offsetAngle);
            // Standard Y-axis rotation of the facing vector. For index 0 it returns the vector
            // unchanged (2 blocks straight ahead). Facing +Z with index 1 gives (-0.87, -0.5),
            // scaled to (-1.73, -1.0).
            double newZ = dx * Math.sin(offsetAngle) + dz * Math.cos(offsetAngle);
            
            spawnLoc = player.getLocation().clone();
            spawnLoc.add(newX * radius, 0, newZ * radius);
            // Ensure they spawn on ground level
            spawnLoc.setY(spawnLoc.getWorld().getHighestBlockYAt(spawnLoc) + 1);
        }

        // Set deviant to face same direction as player
        spawnLoc.setYaw(player.getLocation().getYaw());
        spawnLoc.setPitch(0);

        // Spawn entity
        LivingEntity entity;
        DeviantEntityListener.beginDeviantSpawn();
        // The cast assumes every DeviantType maps to a living entity type. The finally block
        // ensures endDeviantSpawn runs even when spawning throws, so the begin/end bracket never
        // stays open.
        try {
            entity = (LivingEntity) spawnLoc.getWorld().spawnEntity(spawnLoc, deviant.getType().getEntityType());
        } finally {
            DeviantEntityListener.endDeviantSpawn();
        }

        // Force adult state
        if (entity instanceof Ageable ageable) {
            ageable.setAdult();
            ageable.setAge(0);
            // Locking age keeps a baby-capable type from later changing its age state.
            ageable.setAgeLock(true);
        }

        // Configure base entity
        String baseDisplayName = "§e" + deviant.getName();
        entity.setCustomName(baseDisplayName);
        entity.setCustomNameVisible(true);
        entity.setInvulnerable(false);
        entity.setRemoveWhenFarAway(false);
        entity.setSilent(true);
        entity.setFireTicks(0);

        // Configure mob behavior
        if (entity instanceof Mob mob) {
            mob.setTarget(null);
            mob.setAware(true);
            mob.setAggressive(false);
            mob.setRemoveWhenFarAway(false);
            mob.setCanPickupItems(false);
        }

        // Apply owner preset for base stats/buffs
        UserProfile ownerProfile = profileManager.getProfile(player.getName());
        // A missing profile falls back to level 1 instead of failing; otherwise the player's
        // current RPG level sets the preset.
        int ownerRpgLevel = ownerProfile != null ? VanillaAttributeSystem.rpgLevel(player) : 1;
        DeviantAttributeCalculator.applyOwnerPreset(deviant, ownerRpgLevel);

        // Apply max HP using deviant's formula
        AttributeInstance maxHpAttr = entity.getAttribute(Attribute.MAX_HEALTH);
        if (maxHpAttr != null) {
            double maxHp = DeviantStatCalculator.calculateMaxHealth(deviant);
            // The base value is raised before setHealth, because Bukkit rejects health above the
            // current maximum.
            maxHpAttr.setBaseValue(maxHp);
            entity.setHealth(maxHp);
        }

        // Equip gear
        if (deviant.getHelmet() != null) {
            // Each slot receives an unbreakable clone, so wear on the mob never touches the
            // deviant's stored items.
            entity.getEquipment().setHelmet(unbreakable(deviant.getHelmet()));
        }
        if (deviant.getChestplate() != null) {
            entity.getEquipment().setChestplate(unbreakable(deviant.getChestplate()));
        }
        if (deviant.getLeggings() != null) {
            entity.getEquipment().setLeggings(unbreakable(deviant.getLeggings()));
        }
        if (deviant.getBoots() != null) {
            entity.getEquipment().setBoots(unbreakable(deviant.getBoots()));
        }
        if (deviant.getWeapon() != null) {
            entity.getEquipment().setItemInMainHand(unbreakable(deviant.getWeapon()));
        }

        // Extra: For deviants with a bow, give 64 arrows in off-hand
        Material weaponType = deviant.getWeapon() != null ? deviant.getWeapon().getType() : Material.AIR;
        // Only BOW gets arrows; a crossbow or any other weapon takes the else branch. Clearing the
        // off-hand removes anything the mob spawned holding there.
        if (weaponType == Material.BOW) {
            entity.getEquipment().setItemInOffHand(new ItemStack(Material.ARROW, 64));
            entity.getEquipment().setItemInOffHandDropChance(0f);
        } else {
            entity.getEquipment().setItemInOffHand(null);
        }

        // Zero drop chances keep the owner's gear from dropping as loot when the mob dies.
        entity.getEquipment().setHelmetDropChance(0f);
        entity.getEquipment().setChestplateDropChance(0f);
        entity.getEquipment().setLeggingsDropChance(0f);
        entity.getEquipment().setBootsDropChance(0f);
        entity.getEquipment().setItemInMainHandDropChance(0f);

        // Apply AGI modifiers
        VanillaAttributeSystem.applyAgiModifiers(entity, deviant.getVAgi());

        // Register entity
        DeviantEntityListener.registerEntity(entity.getUniqueId());
        // These registrations are the same ones cleanupStaleDeviant undoes. The skull registry
        // entry is what countActiveForOwner sees on the next summon.
        DeviantRpgCombatListener.registerDeviantMaster(entity.getUniqueId(), player.getUniqueId());
        DeviantSkullRegistry.register(entity.getUniqueId(), player.getUniqueId(), deviant);

        // Link entity to deviant object
        deviant.setEntityUUID(entity.getUniqueId());

        // Start follow task
        new DeviantFollowTask(plugin, player, deviant, entity).start();

        // Play summon effect
        playSummonEffect(entity);

        // Reapply modifiers after one second
        final UUID entityUUIDForTask = entity.getUniqueId();
        // After 20 ticks (one second) the AGI modifiers and max health are applied again,
        // presumably so they stand after the first tick of spawn handling. The entity is looked up
        // by UUID, so a mob removed in the meantime is skipped. Health is only clamped down, never
        // refilled.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Entity e = Bukkit.getEntity(entityUUIDForTask);
            if (e instanceof LivingEntity living && living.isValid()) {
                VanillaAttributeSystem.applyAgiModifiers(living, deviant.getVAgi());
                
                // Ensure max HP is still correct
                AttributeInstance maxHpAttrLater = living.getAttribute(Attribute.MAX_HEALTH);
                if (maxHpAttrLater != null) {
                    double maxHpLater = DeviantStatCalculator.calculateMaxHealth(deviant);
                    maxHpAttrLater.setBaseValue(maxHpLater);
                    if (living.getHealth() > maxHpLater) {
                        living.setHealth(maxHpLater);
                    }
                }
            }
        }, 20L);

        return Result.SUCCESS;
    }

    /**
     * Particles and sounds picked at random for the summon effect.
     */
    private static final Particle[] SUMMON_PARTICLES = {
        Particle.PORTAL,
        Particle.WITCH,
        Particle.END_ROD,
        Particle.DRAGON_BREATH,
        Particle.SOUL_FIRE_FLAME,
        Particle.ENCHANT,
        Particle.TOTEM_OF_UNDYING,
        Particle.LARGE_SMOKE
    };

    /**
     * Along with SUMMON_PARTICLES, one entry is drawn uniformly per summon in playSummonEffect.
     */
    private static final Sound[] SUMMON_SOUNDS = {
        Sound.ENTITY_ENDERMAN_TELEPORT,
        Sound.ENTITY_EVOKER_CAST_SPELL,
        Sound.ENTITY_ILLUSIONER_CAST_SPELL,
        Sound.BLOCK_BEACON_ACTIVATE,
        Sound.ITEM_TRIDENT_RETURN,
        Sound.BLOCK_RESPAWN_ANCHOR_CHARGE,
        Sound.ENTITY_ZOMBIE_VILLAGER_CONVERTED
    };

    private void playSummonEffect(LivingEntity entity) {
        // Raised one block so the effect centres on the body rather than the feet.
        Location loc = entity.getLocation().add(0, 1, 0);
        World world = entity.getWorld();

        // Randomly select particle and sound each time
        Particle particle = SUMMON_PARTICLES[ThreadLocalRandom.current().nextInt(SUMMON_PARTICLES.length)];
        // Passes 40 particles around the body, with offsets 0.4, 0.6 and 0.4 and extra value 0.05.
        GearFxUtils.spawnSafe(world, particle, loc, 40, 0.4, 0.6, 0.4, 0.05);

        // Play random sound with random pitch variation
        Sound sound = SUMMON_SOUNDS[ThreadLocalRandom.current().nextInt(SUMMON_SOUNDS.length)];
        // nextFloat is in [0,1), so the pitch lies in [0.8, 1.2).
        float pitch = 0.8f + ThreadLocalRandom.current().nextFloat() * 0.4f; // Between 0.8 and 1.2
        world.playSound(loc, sound, 1.0f, pitch);
    }

    /**
     * Removes a stale deviant that has no valid entity.
     */
    private void cleanupStaleDeviant(Deviant deviant) {
        // Undoes every registration summon makes, and cancels the follow task, before clearing the
        // link. After that the deviant is treated as not summoned.
        if (deviant.getEntityUUID() != null) {
            UUID staleEntityUUID = deviant.getEntityUUID();
            DeviantFollowTask.cancelTaskForEntity(staleEntityUUID);
            DeviantEntityListener.unregisterEntity(staleEntityUUID);
            DeviantRpgCombatListener.unregisterDeviant(staleEntityUUID);
            DeviantSkullRegistry.unregister(staleEntityUUID);
            deviant.setEntityUUID(null);
        }
    }
    /**
     * Returns an unbreakable copy of the item for deviants.
     */
    static org.bukkit.inventory.ItemStack unbreakable(org.bukkit.inventory.ItemStack item) {
        if (item == null) return null;
        // Cloning leaves the caller's item untouched. An item without meta is returned as an
        // unmodified copy.
        org.bukkit.inventory.ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta != null) {
            meta.setUnbreakable(true);
            copy.setItemMeta(meta);
        }
        return copy;
    }

    /**
     * nowActive is supplied by the caller and shown against MAX_SUMMONED. The cooldown message
     * reads the remaining seconds when the text is built.
     */
    public static String messageFor(Result result, Deviant deviant, int nowActive) {
        return switch (result) {
            case SUCCESS -> "§a" + deviant.getName() + " §7has been summoned! (§e" + nowActive + "/" + MAX_SUMMONED + "§7)";
            case ALREADY_SUMMONED -> "§e" + deviant.getName() + " §cis already summoned!";
            case LIMIT_REACHED -> "§cYou cannot summon more than §e" + MAX_SUMMONED + " §cdeviants at once! Right-click another deviant skull to despawn it first.";
            case ON_DEATH_COOLDOWN -> "§c" + deviant.getName() + " §cis recovering and cannot be summoned yet! (§e" + DeviantSummonCooldown.remainingSeconds(deviant.getId()) + "s§c remaining)";
        };
    }
}
