package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.MonsterStatCalculator;
import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;
import github.eremiyuh.riftforged.playerrpg.PlayerStatBuff;
import github.eremiyuh.riftforged.playerrpg.RavagerSkillManager;
import github.eremiyuh.riftforged.playerrpg.VanillaAttributeSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.Vector;

/**
 * Open-world combat of summoned deviants; duel copies belong to DeviantDuelEntityListener. It picks
 * each deviant's target from its master's fights and its own, and runs the deviant's hits, dealt
 * and taken, through the same RPG formulas as players. World-boss credit for a deviant's hits is
 * recorded by DamageListener, not here.
 */
public class DeviantRpgCombatListener implements Listener {

    /**
     * How long a target is held before any behaviour but relentless may give it up; every hit
     * exchanged with the target renews it, so only a target that stopped fighting lapses.
     */
    private static final long TARGET_LOCK_MS = 10_000L;

    /**
     * Master health fraction (after the hit) at or below which the master's attacker pulls the
     * deviant away from its own fight.
     */
    private static final double GUARDIAN_DEFEND_RATIO = 0.85;
    private static final double LONE_WOLF_DEFEND_RATIO = 0.20;
    private static final double DEFAULT_DEFEND_RATIO = 0.50;
    private static final double MIN_HIT_DAMAGE = 0.001;

    /**
     * Per summoned entity: the current target, when its lock lapses, and the enemies waiting in
     * line (insertion order is "first in line").
     */
    private static final class CombatState {
        UUID target;
        long lockedUntil;
        final Set<UUID> queue = new LinkedHashSet<>();
    }

    private static final Map<UUID, CombatState> states = new ConcurrentHashMap<>();

    /** A deviant's hit as worked out at LOW: its damage before the victim's defences, and the crit. */
    private record PendingHit(Deviant deviant, double damage, boolean crit) {}

    private final Map<EntityDamageByEntityEvent, PendingHit> pendingHits = new IdentityHashMap<>();

    private final Riftforged plugin;
    private final RavagerSkillManager ravagerManager;

    /**
     * Registers itself, since the registrar only constructs it. The profile manager is not kept:
     * the owner's preset points are snapshotted onto the deviant at summon and read from there.
     */
    public DeviantRpgCombatListener(Riftforged plugin, PlayerProfileManager profileManager, RavagerSkillManager ravagerManager) {
        this.plugin = plugin;
        this.ravagerManager = ravagerManager;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // ── Registry ─────────────────────────────────────────────────────────────

    /**
     * Opens a fresh combat state for a newly summoned entity. The entity-to-master link itself is
     * kept once, by DeviantSkullRegistry, which the summon fills right after this call.
     */
    public static void registerDeviantMaster(UUID entityUUID, UUID masterUUID) {
        states.put(entityUUID, new CombatState());
    }

    /** The owner recorded for a summoned deviant entity, or null when it has none. */
    public static UUID getMasterFor(UUID entityUUID) {
        return entityUUID != null ? DeviantSkullRegistry.getOwner(entityUUID) : null;
    }

    /**
     * The current combat target, or null. A lapsed lock is applied here, so every behaviour but
     * relentless gives up a target that stopped fighting and moves on to the next in line.
     */
    public static UUID getDeviantTarget(UUID entityUUID) {
        if (entityUUID == null) return null;
        CombatState state = states.get(entityUUID);
        if (state == null || state.target == null) return null;
        if (System.currentTimeMillis() >= state.lockedUntil && behaviorOf(entityUUID) != DeviantBehavior.RELENTLESS) {
            advance(entityUUID, state);
        }
        return state.target;
    }

    /** Drops the current target (dead or gone) and takes the next valid enemy in line, if any. */
    public static void clearTargetForEntity(UUID entityUUID) {
        CombatState state = entityUUID != null ? states.get(entityUUID) : null;
        if (state != null) advance(entityUUID, state);
    }

    public static void unregisterDeviant(UUID entityUUID) {
        if (entityUUID != null) states.remove(entityUUID);
    }

    // ── Target selection ─────────────────────────────────────────────────────

    /**
     * The master's victims, the master's attackers, the deviant's attackers and the deviant's own
     * victims become enemies; only hits that landed count.
     */
    private static void pickTargets(LivingEntity attacker, LivingEntity victim, double finalDamage) {
        if (attacker instanceof Player master) {
            for (LivingEntity deviant : deviantsOf(master.getUniqueId())) offer(deviant, victim, false);
        }

        if (victim instanceof Player master) {
            AttributeInstance maxHp = master.getAttribute(Attribute.MAX_HEALTH);
            double max = maxHp != null ? maxHp.getValue() : master.getHealth();
            double ratio = max > 0 ? Math.max(0.0, master.getHealth() - finalDamage) / max : 0.0;
            for (LivingEntity deviant : deviantsOf(master.getUniqueId())) {
                DeviantBehavior behavior = behaviorOf(deviant.getUniqueId());
                boolean defend = ratio <= defendRatio(behavior);
                // A lone wolf leaves its master's fights alone until the master is nearly down.
                if (!defend && behavior == DeviantBehavior.LONE_WOLF) continue;
                // Defending switches at once, except for relentless, which finishes its target first.
                offer(deviant, attacker, defend && behavior != DeviantBehavior.RELENTLESS);
            }
        }

        if (states.containsKey(victim.getUniqueId())) offer(victim, attacker, false);
        if (states.containsKey(attacker.getUniqueId())) offer(attacker, victim, false);
    }

    private static double defendRatio(DeviantBehavior behavior) {
        if (behavior == DeviantBehavior.GUARDIAN) return GUARDIAN_DEFEND_RATIO;
        if (behavior == DeviantBehavior.LONE_WOLF) return LONE_WOLF_DEFEND_RATIO;
        return DEFAULT_DEFEND_RATIO;
    }

    /**
     * An enemy that is already the target renews the lock. Otherwise it joins the line; an urgent
     * offer takes it at once, and an idle deviant takes the next in line.
     */
    private static void offer(LivingEntity self, LivingEntity enemy, boolean urgent) {
        CombatState state = states.get(self.getUniqueId());
        if (state == null || !isValidEnemy(self, enemy)) return;
        UUID enemyId = enemy.getUniqueId();
        if (enemyId.equals(state.target)) {
            state.lockedUntil = System.currentTimeMillis() + TARGET_LOCK_MS;
            return;
        }
        state.queue.add(enemyId);
        if (urgent) {
            // The fight it leaves goes back in line behind the master's attacker.
            if (state.target != null) state.queue.add(state.target);
            engage(state, enemy);
            return;
        }
        UUID current = getDeviantTarget(self.getUniqueId());
        if (current == null || !isValidEnemy(self, living(current))) advance(self.getUniqueId(), state);
    }

    private static void engage(CombatState state, LivingEntity enemy) {
        state.queue.remove(enemy.getUniqueId());
        state.target = enemy.getUniqueId();
        state.lockedUntil = System.currentTimeMillis() + TARGET_LOCK_MS;
    }

    /**
     * Drops the current target and takes the next enemy in line: the first still valid one, or
     * for an opportunist the one with the least health. With nobody left the mob stops attacking.
     */
    private static void advance(UUID entityUUID, CombatState state) {
        state.target = null;
        LivingEntity self = living(entityUUID);
        if (self == null) {
            state.queue.clear();
            return;
        }
        state.queue.removeIf(id -> !isValidEnemy(self, living(id)));
        List<LivingEntity> waiting = new ArrayList<>();
        for (UUID id : state.queue) waiting.add(living(id));
        LivingEntity next = behaviorOf(entityUUID) == DeviantBehavior.OPPORTUNIST
                ? waiting.stream().min(Comparator.comparingDouble(LivingEntity::getHealth)).orElse(null)
                : waiting.stream().findFirst().orElse(null);
        if (next != null) {
            engage(state, next);
        } else if (self instanceof Mob mob) {
            mob.setTarget(null);
        }
    }

    /** Never itself, its master, a deviant of the same master, a duel copy, or anything not alive here. */
    private static boolean isValidEnemy(LivingEntity self, LivingEntity enemy) {
        if (enemy == null || !enemy.isValid() || enemy.isDead() || enemy.equals(self)) return false;
        if (!enemy.getWorld().equals(self.getWorld())) return false;
        if (DeviantDuelEntityListener.isDuelEntity(enemy.getUniqueId())) return false;
        UUID master = getMasterFor(self.getUniqueId());
        return master == null
                || (!master.equals(enemy.getUniqueId()) && !master.equals(getMasterFor(enemy.getUniqueId())));
    }

    private static DeviantBehavior behaviorOf(UUID entityUUID) {
        Deviant deviant = DeviantSkullRegistry.getDeviant(entityUUID);
        return deviant != null ? deviant.getBehavior() : null;
    }

    private static List<LivingEntity> deviantsOf(UUID masterUUID) {
        List<LivingEntity> result = new ArrayList<>();
        for (UUID id : DeviantSkullRegistry.getEntitiesForOwner(masterUUID)) {
            LivingEntity living = living(id);
            if (living != null && living.isValid() && !living.isDead()) result.add(living);
        }
        return result;
    }

    private static LivingEntity living(UUID uuid) {
        return uuid != null && Bukkit.getEntity(uuid) instanceof LivingEntity living ? living : null;
    }

    private static LivingEntity resolveAttacker(Entity damager) {
        if (damager instanceof LivingEntity living) return living;
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof LivingEntity shooter) return shooter;
        return null;
    }

    // ── RPG damage ───────────────────────────────────────────────────────────

    /**
     * Worked out at LOW, before the victim's own defences (DamageListener's at HIGH for players,
     * onDeviantHurt for deviants); the hit's side effects wait for MONITOR, when it has landed.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onDeviantHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        LivingEntity attacker = resolveAttacker(event.getDamager());
        if (attacker == null || attacker.equals(victim) || !DeviantEntityListener.isDeviantEntityStatic(attacker)
                || DeviantDuelEntityListener.isDuelEntity(attacker.getUniqueId())
                || DeviantDuelEntityListener.isDuelEntity(victim.getUniqueId())) return;

        Deviant dev = DeviantSkullRegistry.getDeviant(attacker.getUniqueId());
        // Gear skills and extra attacks call damage again; those hits keep the damage they were given.
        boolean synthetic = (plugin.getGearSkillListener() != null && plugin.getGearSkillListener().isSkillDamageInProgress(attacker))
                || PlayerStatBuff.isExtraAttackInProgress(attacker.getUniqueId());
        boolean rated = dev != null && !synthetic;
        boolean crit = rated && rollCrit(dev, victim);
        double damage = rated ? rpgDamage(event, dev, victim, crit) : event.getDamage();

        if (ravagerManager != null && ravagerManager.isReflecting(victim.getUniqueId())) {
            // A Ravager mid Warhorn Cry takes nothing and hands the whole hit back to the deviant.
            event.setCancelled(true);
            attacker.damage(damage, victim);
            return;
        }
        if (!rated) return;
        event.setDamage(damage);
        pendingHits.put(event, new PendingHit(dev, damage, crit));
    }

    /**
     * A deviant hit by anything but another rated deviant: a monster's hit rolls its own crit
     * against the deviant's crit resist and adds its crit damage; any other hit loses the
     * deviant's flat reduction. DamageListener is registered first, so its player offence at the
     * same priority has already run.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDeviantHurt(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        Deviant dev = DeviantSkullRegistry.getDeviant(victim.getUniqueId());
        LivingEntity attacker = resolveAttacker(event.getDamager());
        if (dev == null || attacker == null || DeviantSkullRegistry.getDeviant(attacker.getUniqueId()) != null
                || DeviantDuelEntityListener.isDuelEntity(attacker.getUniqueId())) return;

        double damage = event.getDamage();
        if (attacker instanceof Monster monster && Math.random()
                < PlayerStatBuff.resolveCritChance(MonsterStatCalculator.getCrit(monster), dev.getCritResist(), 0.0)) {
            damage += MonsterStatCalculator.getCritDmg(monster);
        } else {
            damage -= dev.getEquipDamageReduction();
        }
        event.setDamage(Math.max(MIN_HIT_DAMAGE, damage));
    }

    /**
     * Runs for cancelled hits too, so no worked-out hit is kept; the rest needs a hit that landed:
     * the deviant's crit cue, lifesteal and extra attacks, a frozen Ravager's knockback undone,
     * and the targets picked from the hit.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onHitResolved(EntityDamageByEntityEvent event) {
        PendingHit hit = pendingHits.remove(event);
        if (event.isCancelled() || !(event.getEntity() instanceof LivingEntity victim)) return;
        LivingEntity attacker = resolveAttacker(event.getDamager());
        if (attacker == null || attacker.equals(victim)) return;

        if (hit != null) {
            if (hit.crit()) critEffect(victim);
            lifesteal(attacker, hit.deviant(), event.getFinalDamage());
            extraAttacks(attacker, hit.deviant(), victim, hit.damage());
        }
        // DamageListener undoes the knockback of every other attacker's hits.
        if (ravagerManager != null && ravagerManager.isFrozen(victim.getUniqueId())
                && DeviantEntityListener.isDeviantEntityStatic(attacker)) {
            holdInPlace(victim);
        }
        pickTargets(attacker, victim, event.getFinalDamage());
    }

    /** Crit chance as for players: the Crit stat against the victim's resist, plus LUK and the post bonus. */
    private static boolean rollCrit(Deviant dev, LivingEntity victim) {
        Deviant victimDev = DeviantSkullRegistry.getDeviant(victim.getUniqueId());
        double resist = victimDev != null ? victimDev.getCritResist()
                : victim instanceof Monster monster ? MonsterStatCalculator.getCritResist(monster) : 0.0;
        double chance = PlayerStatBuff.resolveCritChance(dev.getCrit(), resist,
                dev.getCritPostBonus() + VanillaAttributeSystem.scaled(dev.getVLuk(), VanillaAttributeSystem.LUK_CRIT_CHANCE_AT_CAP));
        return Math.random() < chance;
    }

    /**
     * Vanilla damage plus the gear stat and the preset bonus for the hit's kind (ranged: DEX,
     * melee: STR); a crit adds crit damage, a normal hit on a deviant loses its flat reduction.
     */
    private static double rpgDamage(EntityDamageByEntityEvent event, Deviant dev, LivingEntity victim, boolean crit) {
        // A bow, crossbow or trident uses ranged damage even for a melee swing.
        boolean ranged = event.getDamager() instanceof Projectile || isRangedWeapon(dev);
        double damage = event.getDamage() + (ranged
                ? dev.getLongDmg() + VanillaAttributeSystem.scaled(dev.getVDex(), VanillaAttributeSystem.DEX_ARROW_DMG_AT_CAP)
                : dev.getMeleeDmg() + VanillaAttributeSystem.scaled(dev.getVStr(), VanillaAttributeSystem.STR_GENERIC_DMG_AT_CAP));
        Deviant victimDev = DeviantSkullRegistry.getDeviant(victim.getUniqueId());
        if (crit) {
            damage += dev.getCritDmg();
        } else if (victimDev != null) {
            damage -= victimDev.getEquipDamageReduction();
        }
        // The floor keeps every landed hit above zero, as in duels.
        return Math.max(MIN_HIT_DAMAGE, damage);
    }

    private static boolean isRangedWeapon(Deviant deviant) {
        if (deviant.getWeapon() == null) return false;
        Material type = deviant.getWeapon().getType();
        return type == Material.BOW || type == Material.CROSSBOW || type == Material.TRIDENT;
    }

    /** A frozen Ravager takes no knockback: its velocity is put back once the hit has pushed it. */
    private void holdInPlace(LivingEntity victim) {
        Vector before = victim.getVelocity();
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (victim.isValid()) victim.setVelocity(before);
        });
    }

    private void critEffect(LivingEntity victim) {
        victim.getWorld().spawnParticle(Particle.CRIT, victim.getLocation().add(0, 1, 0), 30, 0.3, 0.5, 0.3, 0.05);
        victim.getWorld().playSound(victim.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.7f, 1.0f);
    }

    /** Heals a share of the damage dealt, never past the deviant's max health. */
    private void lifesteal(LivingEntity attacker, Deviant dev, double damage) {
        if (dev.getLs() <= 0 || attacker.isDead()) return;
        AttributeInstance maxHp = attacker.getAttribute(Attribute.MAX_HEALTH);
        if (maxHp == null) return;
        double heal = Math.min(damage * dev.getLs(), maxHp.getValue() - attacker.getHealth());
        if (heal > 0) attacker.setHealth(attacker.getHealth() + heal);
    }

    /**
     * The player formula: AGI's share of the allocated points plus the Attack Speed stat; every
     * whole 1.0 is one guaranteed extra hit and the rest a chance for one more. Each extra replays
     * this hit's damage, two ticks apart.
     */
    private void extraAttacks(LivingEntity attacker, Deviant dev, LivingEntity victim, double damage) {
        int allocated = dev.getVStr() + dev.getVAgi() + dev.getVDex() + dev.getVVit() + dev.getVInt() + dev.getVLuk();
        int extra = PlayerStatBuff.rollExtraAttacks(
                PlayerStatBuff.calculateBonusAttackSpeedFraction(dev.getVAgi(), allocated, dev.getBonusAttackSpeed()));
        for (int i = 0; i < extra; i++) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Either side may have died or despawned during the delay.
                if (!attacker.isValid() || attacker.isDead() || !victim.isValid() || victim.isDead()) return;
                attacker.swingMainHand();
                PlayerStatBuff.runExtraAttack(attacker.getUniqueId(), victim, () -> victim.damage(damage, attacker));
            }, (i + 1) * 2L);
        }
    }
}
