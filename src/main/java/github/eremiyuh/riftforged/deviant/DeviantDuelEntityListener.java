package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.features.FeatureRegistry;
import github.eremiyuh.riftforged.playerrpg.PlayerStatBuff;
import github.eremiyuh.riftforged.utils.HologramUtil;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;

public class DeviantDuelEntityListener implements Listener {

    // Tracks entity UUIDs that are currently spawned as duel representatives
    private static final Set<UUID> duelEntities = ConcurrentHashMap.newKeySet();

    // Reference to the manager
    private static DeviantDuelManager duelManager;

    // Stores each duelist's display name line so refreshHealthBarDisplay can rebuild
    // names without needing the original Deviant.
    private static final NamespacedKey NAME_LINE_KEY = new NamespacedKey("deviant", "duel_name_line");

    // When null, damage indicators are treated as enabled.
    private FeatureRegistry featureRegistry;

    public void setFeatureRegistry(FeatureRegistry featureRegistry) {
        this.featureRegistry = featureRegistry;
    }

    private boolean damageIndicatorsEnabled() {
        return featureRegistry == null || featureRegistry.isEnabled("damage_indicators");
    }

    public static void setDuelManager(DeviantDuelManager manager) {
        duelManager = manager;
    }

    public static void registerDuelEntity(UUID uuid) {
        duelEntities.add(uuid);
    }

    public static void unregisterDuelEntity(UUID uuid) {
        duelEntities.remove(uuid);
    }

    public static boolean isDuelEntity(UUID uuid) {
        return duelEntities.contains(uuid);
    }

    // ── Prevent duel entities from targeting anything except each other ────────

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityTarget(EntityTargetEvent event) {
        boolean attackerIsDuel = isDuelEntity(event.getEntity().getUniqueId());
        boolean targetIsDuel   = event.getTarget() != null
                && isDuelEntity(event.getTarget().getUniqueId());

        // Both duel entities — let them target each other
        if (attackerIsDuel && targetIsDuel) return;

        // One is a duel entity, the other is not — cancel targeting entirely
        if (attackerIsDuel && !targetIsDuel) {
            event.setCancelled(true);
            event.setTarget(null);
            return;
        }

        if (!attackerIsDuel && targetIsDuel) {
            event.setCancelled(true);
            event.setTarget(null);
        }
    }

    // ── Prevent duel entities from damaging anyone except their opponent ───────

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        UUID victimId = event.getEntity().getUniqueId();
        boolean victimIsDuel = isDuelEntity(victimId);

        LivingEntity damagerEntity = null;
        UUID damagerId = null;
        boolean isRanged = false;

        if (event.getDamager() instanceof LivingEntity livingDamager) {
            // Direct melee
            damagerEntity = livingDamager;
            damagerId = livingDamager.getUniqueId();
        } else if (event.getDamager() instanceof Projectile proj) {
            // Ranged attacks
            isRanged = true;
            ProjectileSource src = proj.getShooter();
            if (src instanceof LivingEntity livingShooter) {
                damagerEntity = livingShooter;
                damagerId = livingShooter.getUniqueId();
            }
        }

        boolean damagerIsDuel = damagerId != null && isDuelEntity(damagerId);

        // Prevent any cross-contamination with non-duel entities (including players)
        if (victimIsDuel != damagerIsDuel) {
            event.setCancelled(true);
            return;
        }

        // If it is NOT a duel match, standard Bukkit combat/skills continue
        if (!victimIsDuel || !damagerIsDuel || damagerEntity == null) {
            return;
        }
        // Only a duel hit despawns its projectile.
        if (isRanged) event.getDamager().remove(); // Despawn the projectile

        // --- THE CORE DUEL COMBAT ENGINE ---
        DeviantDuelManager.ActiveDuel duel = duelManager.getDuelByEntity(victimId);
        if (duel == null || duel.ended) {
            event.setCancelled(true);
            return;
        }

        LivingEntity opponent = duel.getOpponent(victimId);
        // Two duel entities from different duels may meet; only the registered opponent may deal
        // damage.
        if (opponent == null || !opponent.getUniqueId().equals(damagerId)) {
            event.setCancelled(true);
            return;
        }

        // Fetch both duelists' Deviant stats
        Deviant attackerDev = duel.getDeviantFor(damagerId);
        Deviant defenderDev = duel.getOpponentDeviant(damagerId);

        if (attackerDev == null || defenderDev == null) return;

        // Skip hits dealt while a gear skill or extra attack is already in progress
        Riftforged plugin = (Riftforged) JavaPlugin.getProvidingPlugin(getClass());
        // Extra attacks and gear skills call damage again and pass through this handler, so
        // returning here leaves their damage as vanilla computed it and keeps them from rolling
        // further extra attacks.
        if ((plugin.getGearSkillListener() != null && plugin.getGearSkillListener().isSkillDamageInProgress(damagerEntity))
                || PlayerStatBuff.isExtraAttackInProgress(damagerId)) return;

        // A bow, crossbow or trident uses ranged damage even for a melee swing.
        boolean useRanged = isRanged || isRangedWeapon(attackerDev);
        // A one-element array lets calculateDamage report the crit alongside its damage return.
        boolean[] critRef = {false};
        double calculatedDamage = calculateDamage(attackerDev, defenderDev, useRanged, critRef);
        boolean isCrit = critRef[0];

        // Override vanilla damage with calculated engine damage
        event.setDamage(calculatedDamage);

        // ── HOLOGRAM INTEGRATION ──
        // Use getFinalDamage() so the hologram shows the exact damage dealt
        // to the entity — identical to the number the entity's HP drops by.
        double displayDamage = event.getFinalDamage();
        if (damageIndicatorsEnabled()) {
            HologramUtil.spawn(plugin, event.getEntity(), String.valueOf((int) Math.ceil(displayDamage)), 0xAA00FF, isCrit);
        }

        // The bar is redrawn one tick later because health has not yet dropped while this event
        // runs.
        updateHealthBar(event.getEntity(), calculatedDamage);

        if (isCrit) handleCritEffect(damagerEntity);

        // ── LIFESTEAL ──
        handleLifesteal(damagerEntity, attackerDev, calculatedDamage);

        // ── Attack Speed ──
        if (damagerEntity instanceof Mob) {
            Mob mob = (Mob) damagerEntity;
            int extraAttacks = PlayerStatBuff.rollExtraAttacks(attackerDev.getBonusAttackSpeed());
            // Each extra strike reuses this hit's damage rather than rolling a new one.
            if (extraAttacks > 0) {
                // Capture references for the delayed tasks
                LivingEntity fVictim = (LivingEntity) event.getEntity();
                UUID fDamagerId = damagerId;
                double triggeringDamage = calculatedDamage;

                for (int i = 0; i < extraAttacks; i++) {
                    // Space extra strikes 2 ticks apart
                    int delay = (i + 1) * 2;
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // Either entity may have died or despawned during the delay.
                        if (mob.isValid() && !mob.isDead() && fVictim.isValid() && !fVictim.isDead()) {
                            mob.swingMainHand();
                            PlayerStatBuff.runExtraAttack(fDamagerId, fVictim, () -> {
                                fVictim.damage(triggeringDamage, mob);
                            });
                        }
                    }, delay);
                }
            }
        }
    }

    private boolean isRangedWeapon(Deviant deviant) {
        if (deviant.getWeapon() == null) return false;
        Material type = deviant.getWeapon().getType();
        return type == Material.BOW || type == Material.CROSSBOW || type == Material.TRIDENT;
    }

    private double calculateDamage(Deviant attacker, Deviant defender, boolean ranged, boolean[] critRef) {
        double damage = ranged ? attacker.getLongDmg() : attacker.getMeleeDmg();
        // Crit chance comes from PlayerStatBuff.resolveCritChance.
        double critChance = PlayerStatBuff.resolveCritChance(
                attacker.getCrit(), defender.getCritResist(), attacker.getCritPostBonus());
        // Crits add crit damage and skip equipment reduction; normal hits lose the defender's flat
        // reduction. E.g. melee 10, reduction 4 gives 6; crit damage 5 gives 15.
        boolean isCrit = Math.random() < critChance;

        if (isCrit) {
            damage += attacker.getCritDmg();
            if (critRef != null) critRef[0] = true;
        } else {
            damage -= defender.getEquipDamageReduction();
        }

        // Floor of 0.001 keeps every landed hit above zero even when reduction exceeds damage.
        return Math.max(0.001, damage);
    }

    private void handleCritEffect(LivingEntity attacker) {
        attacker.getWorld().spawnParticle(
                Particle.CRIT,
                attacker.getLocation().add(0, 1, 0),
                50, 0.3, 0.5, 0.3, 0.05
        );

        attacker.getWorld().playSound(
                attacker.getLocation(),
                Sound.ENTITY_PLAYER_ATTACK_CRIT,
                0.7f, 1.0f
        );

        for (int i = 0; i < 30; i++) {
            double xOff = (Math.random() - 0.5) * 1.5;
            double zOff = (Math.random() - 0.5) * 1.5;
            attacker.getWorld().spawnParticle(
                    Particle.CRIT,
                    attacker.getLocation().clone().add(xOff, Math.random() * 1.5, zOff),
                    1, 0.0, 0.2, 0.0, 0.05
            );
        }
    }

    // ── Lifesteal: heal the attacker after landing a hit ──────────────────────

    private void handleLifesteal(LivingEntity attacker, Deviant attackerDev, double damageDealt) {
        double ls = attackerDev.getLs();
        if (ls <= 0 || damageDealt <= 0 || attacker.isDead()) return;

        double maxHealth = attacker.getAttribute(Attribute.MAX_HEALTH).getValue();
        // Heal is capped at missing health: damage 20 with ls 0.25 heals 5, but only 2 if the
        // attacker is 2 below max.
        double healAmount = Math.min(damageDealt * ls, maxHealth - attacker.getHealth());
        if (healAmount <= 0) return;

        attacker.setHealth(attacker.getHealth() + healAmount);
        if (damageIndicatorsEnabled()) {
            HologramUtil.spawn(JavaPlugin.getProvidingPlugin(getClass()), attacker, "Healing...", 0x65FE08);
        }
        refreshHealthBarDisplay(attacker);
    }

    // ── Health bar updates ───────────────────────────────────────────────────

    private void updateHealthBar(Entity entity, double damage) {
        if (entity instanceof LivingEntity living) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (!living.isValid()) return;
                    refreshHealthBarDisplay(living);
                }
            }.runTaskLater(JavaPlugin.getProvidingPlugin(getClass()), 1L);
        }
    }

    /**
     * Rebuilds a duel entity's display name from its current HP, drawing a
     * five-segment health bar.
     *
     * Reads max HP live from the attribute so the bar reflects any change to
     * the entity's max health.
     */
    public static void refreshHealthBarDisplay(LivingEntity living) {
        AttributeInstance maxHpAttr = living.getAttribute(Attribute.MAX_HEALTH);
        if (maxHpAttr == null) return;
        double maxHp = maxHpAttr.getValue();
        double current = Math.max(0, living.getHealth());
        // A zero max HP yields a ratio of 0 instead of dividing by zero.
        double ratio = maxHp > 0 ? (current / maxHp) : 0.0;

        // Five segments with rounding: 60% fills 3, 50% also fills 3 and 9% fills 0.
        int filled = (int) Math.round(ratio * 5.0);
        String bar = "§a" + "█".repeat(filled) + "§8" + "█".repeat(5 - filled);

        // Heart colour and symbol follow the live health ratio
        String heartColor  = ratio > 0.2 ? "§c" : "§4";
        String heartSymbol = ratio > 0.5 ? "❤" : ratio > 0.2 ? "💛" : "💔";

        // Color the health number: green > 50%, yellow > 25%, red <= 25%
        String hpColor = ratio > 0.5 ? "§a" : ratio > 0.25 ? "§e" : "§c";
        String hpText  = hpColor + (int) current + "§7/§c" + (int) maxHp;

        // Pull the stored name line and extract the actual Deviant display name
        String nameLine = living.getPersistentDataContainer().getOrDefault(NAME_LINE_KEY, PersistentDataType.STRING, "");

        // Split the level bracket off from the name that precedes it
        String levelInfo  = "";
        String deviantName = nameLine;
        // Only the first "[Lv." bracket is used; a bracket with no closing "]" leaves the whole
        // line as the name.
        if (nameLine.contains("[Lv.")) {
            int lvStart = nameLine.indexOf("[Lv.");
            int lvEnd   = nameLine.indexOf("]", lvStart);
            if (lvEnd != -1) {
                levelInfo  = nameLine.substring(lvStart, lvEnd + 1);
                deviantName = nameLine.substring(0, lvStart).trim();
            }
        }

        // Strip any duel prefix already baked in so we don't double it
        deviantName = deviantName.replace("§c[DUEL] §e", "").replace("§c[DUEL]", "").trim();

        String healthBarStr = heartColor + heartSymbol + " " + bar + "  " + hpText + " §7" + levelInfo + "  §c[DUEL] §e" + deviantName;
        living.setCustomName(healthBarStr);
        living.setCustomNameVisible(true);
    }

    /**
     * Stamps the initial custom name on a duel entity. Also stores the name
     * line so refreshes work.
     */
    public static void applyInitialCustomName(LivingEntity entity, double maxHp, String nameLine) {
        // Stored first so later refreshes can rebuild the name from this line.
        entity.getPersistentDataContainer().set(NAME_LINE_KEY, PersistentDataType.STRING, nameLine);

        String deviantName = nameLine;
        String levelInfo   = "";
        if (nameLine.contains("[Lv.")) {
            int lvStart = nameLine.indexOf("[Lv.");
            int lvEnd   = nameLine.indexOf("]", lvStart);
            if (lvEnd != -1) {
                levelInfo  = nameLine.substring(lvStart, lvEnd + 1);
                deviantName = nameLine.substring(0, lvStart).trim();
            }
        }

        deviantName = deviantName.replace("§c[DUEL] §e", "").replace("§c[DUEL]", "").trim();

        // The entity starts at full health, so the given max is shown as both current and max.
        String display = "§c❤ §a" + (int) maxHp + "§7/§c" + (int) maxHp
                + " §7" + levelInfo + "  §c[DUEL] §e" + deviantName;
        entity.setCustomName(display);
        entity.setCustomNameVisible(true);
    }

    // ── Prevent duel entities from burning in sunlight ────────────────────────

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityCombust(EntityCombustEvent event) {
        if (!isDuelEntity(event.getEntity().getUniqueId())) return;
        event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityTransform(EntityTransformEvent event) {
        if (!isDuelEntity(event.getEntity().getUniqueId())) return;

        // Cancelling alone can leave the entity without its gear, so equipment is restored from
        // the transformed entity.
        event.setCancelled(true);
        if (event.getEntity() instanceof LivingEntity living) {
            DeviantEntityListener.restoreEquipmentAfterCancelledTransform(living, event.getTransformedEntity());
        }
    }

    // ── Handle duel entity death ───────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onEntityDeath(EntityDeathEvent event) {
        UUID deadId = event.getEntity().getUniqueId();
        if (!isDuelEntity(deadId)) return;

        // Suppress drops/XP from duel representative entities
        event.getDrops().clear();
        event.setDroppedExp(0);

        if (duelManager == null) return;

        DeviantDuelManager.ActiveDuel duel = duelManager.getDuelByEntity(deadId);
        // The ended flag stops a second death event from ending the same duel again.
        if (duel == null || duel.ended) return;

        // Winner is whoever did NOT die
        boolean challengerWon = duel.entityB.getUniqueId().equals(deadId);
        duelManager.endDuel(duel, challengerWon);
    }
}
