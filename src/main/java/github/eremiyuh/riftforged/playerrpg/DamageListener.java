package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.deviant.DeviantDuelEntityListener;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.features.FeatureRegistry;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.HologramUtil;
import github.eremiyuh.riftforged.utils.TeamUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * The RPG damage pipeline. Each hit passes these steps, in Bukkit priority order:
 * <ul>
 *   <li>LOW — the swing charge of a player's melee hit is recorded (GearSkillListener's NORMAL
 *       handler reads it through {@link #isSwingFullyCharged}); a reflecting Ravager sends the hit
 *       back; a levelled monster's arrow or splash hit takes its stored damage.</li>
 *   <li>HIGH — the attacking player's stones and stats (after gear skills changed the damage at
 *       NORMAL), then the defending player's stones and INT.</li>
 *   <li>HIGHEST — the revive system downs a player instead of letting a fatal hit through, so
 *       the rift's MONITOR fatal-hit handler sees a cancelled event.</li>
 *   <li>MONITOR — what the final damage feeds: indicators, lifesteal, extra attacks, the
 *       attackerList, world-boss trackers and health displays; the per-swing state is cleared.</li>
 * </ul>
 * Duel entities are left to DeviantDuelEntityListener, and hits dealt by a gear skill or an extra
 * attack get no stat bonuses of their own (their damage already carries them).
 */
public class DamageListener implements Listener {

    /** Read by RiftDynamicMapManager (boss rewards) and GearSkillListener (neutral protection). */
    private static final String ATTACKER_LIST = "attackerList";
    /** Set on a target by GearSkillListener when one of its skills lands a crit. */
    private static final String RPG_CRIT = "rpgCrit";
    /** Vanilla's "strong swing" threshold on the 0–1 attack charge. */
    private static final float FULL_CHARGE = 0.9f;
    /** The stats GUI: an uncharged (spam-clicked) swing deals a quarter of its damage. */
    private static final double UNCHARGED_DAMAGE_FACTOR = 0.25;
    /** Flat reduction never takes a landed hit below this. */
    private static final double MIN_HIT_DAMAGE = 0.001;
    private static final long EXTRA_ATTACK_SPACING_TICKS = 2L;
    private static final int DOWNED_TICK_PERIOD = 10;
    private static final int PLAYER_DAMAGE_COLOR = 0xFF5555;
    private static final int MOB_DAMAGE_COLOR = 0xAA00FF;
    /** The effects a downed player carries; Riftforged.onDisable strips the same five. */
    private static final List<PotionEffectType> DOWNED_EFFECTS = List.of(
            PotionEffectType.SLOWNESS, PotionEffectType.GLOWING, PotionEffectType.WITHER,
            PotionEffectType.WEAKNESS, PotionEffectType.BLINDNESS);

    /** Players whose current melee hit is a fully charged swing; only set while that hit's event runs. */
    private static final Set<UUID> fullyChargedSwings = ConcurrentHashMap.newKeySet();
    /** Downed players and the task that revives them or bleeds them out. */
    private static final Map<UUID, BukkitTask> downedPlayers = new ConcurrentHashMap<>();

    private final PlayerProfileManager profileManager;
    private final Riftforged plugin;
    private final RavagerSkillManager ravagerManager;
    private final GearSkillListener gearSkillListener;
    private FeatureRegistry featureRegistry;
    private TotemConfig totemConfig;

    /**
     * What the HIGH step worked out for a hit, handed to the MONITOR step of the same event.
     * attacker, profile and stones are null when no player offence applied.
     */
    private record Hit(Player attacker, UserProfile profile, EnumMap<RollableStat, Double> stones,
                       boolean melee, boolean crit) {}

    private final Map<EntityDamageEvent, Hit> pendingHits = new IdentityHashMap<>();

    public DamageListener(PlayerProfileManager profileManager, Riftforged plugin,
                          RavagerSkillManager ravagerManager, GearSkillListener gearSkillListener) {
        this.profileManager = profileManager;
        this.plugin = plugin;
        this.ravagerManager = ravagerManager;
        this.gearSkillListener = gearSkillListener;
    }

    public void setFeatureRegistry(FeatureRegistry featureRegistry) {
        this.featureRegistry = featureRegistry;
    }

    public void setTotemConfig(TotemConfig totemConfig) {
        this.totemConfig = totemConfig;
    }

    /** True while the player is downed by the revive system. */
    public static boolean isDowned(UUID playerId) {
        return downedPlayers.containsKey(playerId);
    }

    /** True only during the damage event of a fully charged melee swing by this player. */
    public static boolean isSwingFullyCharged(UUID playerId) {
        return fullyChargedSwings.contains(playerId);
    }

    // ── LOW: swing charge, Ravager reflect, monster ranged/splash damage ──────────────────────

    @EventHandler(priority = EventPriority.LOW)
    public void onHitEarly(EntityDamageByEntityEvent event) {
        // Recorded even on a cancelled hit; the MONITOR step clears it either way. Nested hits
        // from a skill or an extra attack leave the outer swing's record alone.
        if (event.getDamager() instanceof Player player
                && event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && !isSynthetic(player)) {
            if (player.getAttackCooldown() > FULL_CHARGE) {
                fullyChargedSwings.add(player.getUniqueId());
            } else {
                fullyChargedSwings.remove(player.getUniqueId());
            }
        }
        if (event.isCancelled() || !(event.getEntity() instanceof LivingEntity victim)) return;
        LivingEntity attacker = livingSource(event.getDamager());

        // A Ravager mid Warhorn Cry takes nothing and hands the raw hit back to its attacker.
        // Deviants' hits are reflected by DeviantRpgCombatListener once their damage is worked out.
        if (attacker != null && !attacker.equals(victim) && !DeviantEntityListener.isDeviantEntityStatic(attacker)
                && ravagerManager != null && ravagerManager.isReflecting(victim.getUniqueId())) {
            event.setCancelled(true);
            attacker.damage(event.getDamage(), victim);
            return;
        }

        // A levelled monster's projectiles and splash potions deal its stored damage. World bosses are
        // left out: their projectiles are skill carriers whose managers deal the damage.
        if (attacker instanceof Monster monster && !MonsterStatCalculator.isWorldBossTier(monster)) {
            double stored = 0.0;
            if (event.getDamager() instanceof ThrownPotion) {
                stored = MonsterStatCalculator.getSplashDmg(monster);
            } else if (event.getDamager() instanceof Projectile) {
                stored = MonsterStatCalculator.getLongDmg(monster);
            }
            if (stored > 0) event.setDamage(stored);
        }
    }

    // ── HIGH: player offence and defence ──────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHitStats(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim)
                || DeviantDuelEntityListener.isDuelEntity(victim.getUniqueId())) return;
        boolean crit = false;
        boolean replay = false;
        if (event instanceof EntityDamageByEntityEvent byEntity) {
            LivingEntity attacker = livingSource(byEntity.getDamager());
            // A player's extra attack replays damage that already had this victim's defence
            // applied; a deviant's replay and skill damage dealt inside a replay never had it.
            replay = attacker instanceof Player
                    && PlayerStatBuff.isExtraAttackInProgress(attacker.getUniqueId())
                    && (gearSkillListener == null || !gearSkillListener.isSkillDamageInProgress(attacker));
            if (attacker != null && !isSynthetic(attacker)) {
                // A crit a gear skill landed on this hit counts as this hit's crit; the tag is
                // used up here.
                crit = victim.hasMetadata(RPG_CRIT);
                victim.removeMetadata(RPG_CRIT, plugin);
                Hit hit = attacker instanceof Player player ? applyPlayerOffence(byEntity, player, victim, crit) : null;
                if (hit == null) hit = new Hit(null, null, null, false, crit);
                crit = hit.crit();
                pendingHits.put(event, hit);
            }
        }
        if (victim instanceof Player player && !replay) {
            applyPlayerDefence(event, player, crit);
        }
    }

    /**
     * Melee, arrow and harmful-splash bonuses as the stats GUI lists them; STR is already in the
     * attack-damage attribute. Returns null for hits that are none of the three.
     */
    private Hit applyPlayerOffence(EntityDamageByEntityEvent event, Player attacker, LivingEntity victim, boolean crit) {
        Entity damager = event.getDamager();
        boolean melee = damager.equals(attacker) && event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK;
        boolean arrow = damager instanceof AbstractArrow;
        boolean splash = damager instanceof ThrownPotion;
        if (!melee && !arrow && !splash) return null;
        UserProfile profile = profileManager.getProfile(attacker.getName());
        if (profile == null) return null;
        EnumMap<RollableStat, Double> stones = equippedStones(attacker);

        double damage = event.getDamage();
        boolean rollsCrit = true;
        if (melee) {
            if (isSwingFullyCharged(attacker.getUniqueId())) {
                damage += stat(stones, RollableStat.MELEE_DAMAGE) + stat(stones, RollableStat.HIT_RATE);
            } else {
                // Uncharged: no stone bonus, no crit roll, a quarter of the damage.
                damage *= UNCHARGED_DAMAGE_FACTOR;
                rollsCrit = false;
            }
        } else if (arrow) {
            damage += VanillaAttributeSystem.dexArrowDamageBonus(profile) + stat(stones, RollableStat.RANGED_DAMAGE);
        } else {
            damage += VanillaAttributeSystem.intSplashDamageBonus(profile) + stat(stones, RollableStat.SPLASH_DAMAGE);
        }

        if (!crit && rollsCrit) {
            double critResist = victim instanceof Monster monster ? MonsterStatCalculator.getCritResist(monster) : 0.0;
            double chance = PlayerStatBuff.resolveCritChance(0.0, critResist,
                    stat(stones, RollableStat.CRIT_CHANCE) + VanillaAttributeSystem.lukCritChanceBonus(profile));
            crit = Math.random() < chance;
        }
        if (crit) damage += stat(stones, RollableStat.CRIT_DAMAGE);
        event.setDamage(damage);
        return new Hit(attacker, profile, stones, melee, crit);
    }

    /**
     * Flee + Damage Reduction stones take a flat amount off hits from entities (a crit goes
     * through them), then INT cuts magic and elemental damage by its fraction.
     */
    private void applyPlayerDefence(EntityDamageEvent event, Player player, boolean crit) {
        UserProfile profile = profileManager.getProfile(player.getName());
        if (profile == null) return;
        double damage = event.getDamage();
        if (event instanceof EntityDamageByEntityEvent && !crit && damage > 0) {
            EnumMap<RollableStat, Double> stones = equippedStones(player);
            double flat = stat(stones, RollableStat.FLEE) + stat(stones, RollableStat.DAMAGE_REDUCTION);
            if (flat > 0) damage = Math.max(MIN_HIT_DAMAGE, damage - flat);
        }
        damage *= 1.0 - VanillaAttributeSystem.intDamageReductionFraction(profile, event.getCause());
        if (damage != event.getDamage()) event.setDamage(damage);
    }

    // ── HIGHEST: revive system ────────────────────────────────────────────────────────────────

    /**
     * A fatal hit downs the player instead. A player already down is not downed again, so damage
     * that gets past invulnerability (the void, /kill) still kills them.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFatalHit(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player) || isDowned(player.getUniqueId())) return;
        if (totemConfig == null || !isFeatureOn("revive_system")) return;
        if (player.getHealth() - event.getFinalDamage() > 0) return;
        // Left alone, the hit lets vanilla pop the held totem.
        if (totemConfig.isTotemSavesBeforeDown() && holdsTotem(player)) return;
        event.setCancelled(true);
        down(player);
    }

    private void down(Player player) {
        // The effects last until clearDowned removes them (revive, bleed-out, death or quit).
        int effectTicks = Integer.MAX_VALUE;
        player.setInvulnerable(true);
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, effectTicks, 3, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, effectTicks, 0, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, effectTicks, 0, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, effectTicks, 4, false, false));
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, effectTicks, 0, false, false));
        player.sendMessage("§cYou are down! §7An ally standing next to you can revive you.");
        for (Player other : player.getWorld().getPlayers()) {
            if (!other.equals(player) && TeamUtils.areAllies(other, player)) {
                other.sendMessage("§c" + player.getName() + " §7is down! Stand next to them to revive them.");
            }
        }
        downedPlayers.put(player.getUniqueId(), new DownedTicker(player, totemConfig.getBleedOutSeconds() * 20)
                .runTaskTimer(plugin, DOWNED_TICK_PERIOD, DOWNED_TICK_PERIOD));
    }

    /**
     * Runs while a player is down: an ally close by builds up the revive (and holds the bleed-out
     * clock); with nobody there the progress is lost and the bleed-out clock runs.
     */
    private final class DownedTicker extends BukkitRunnable {
        private final Player player;
        private int bleedOutTicksLeft;
        private int reviveTicks;

        DownedTicker(Player player, int bleedOutTicks) {
            this.player = player;
            this.bleedOutTicksLeft = bleedOutTicks;
        }

        @Override
        public void run() {
            if (!player.isOnline() || player.isDead()) {
                clearDowned(player);
                return;
            }
            Player reviver = findReviver(player);
            if (reviver != null) {
                reviveTicks += DOWNED_TICK_PERIOD;
                int needed = totemConfig.getReviveSeconds() * 20;
                if (reviveTicks >= needed) {
                    revive(player, reviver);
                    return;
                }
                String progress = "§aReviving " + player.getName() + "... §f" + (reviveTicks * 100 / needed) + "%";
                player.sendActionBar(progress);
                reviver.sendActionBar(progress);
                return;
            }
            reviveTicks = 0;
            bleedOutTicksLeft -= DOWNED_TICK_PERIOD;
            if (bleedOutTicksLeft <= 0) {
                clearDowned(player);
                player.setHealth(0.0);
                return;
            }
            player.sendActionBar("§cDowned §7— bleeding out in §c" + (bleedOutTicksLeft + 19) / 20 + "s");
        }
    }

    private Player findReviver(Player downed) {
        double radius = totemConfig.getReviveRadius();
        for (Player other : downed.getWorld().getPlayers()) {
            if (other.equals(downed) || other.isDead() || isDowned(other.getUniqueId())) continue;
            if (other.getLocation().distanceSquared(downed.getLocation()) > radius * radius) continue;
            if (TeamUtils.areAllies(other, downed)) return other;
        }
        return null;
    }

    private void revive(Player player, Player reviver) {
        clearDowned(player);
        double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
        player.setHealth(Math.min(maxHealth, Math.max(player.getHealth(), totemConfig.getReviveHealth())));
        player.sendMessage("§aYou were revived by " + reviver.getName() + "!");
        reviver.sendMessage("§aYou revived " + player.getName() + ".");
    }

    /** Ends the downed state (task, invulnerability, effects); does nothing for a player who is not down. */
    private void clearDowned(Player player) {
        BukkitTask task = downedPlayers.remove(player.getUniqueId());
        if (task == null) return;
        task.cancel();
        player.setInvulnerable(false);
        for (PotionEffectType type : DOWNED_EFFECTS) {
            player.removePotionEffect(type);
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        clearDowned(event.getEntity());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        clearDowned(event.getPlayer());
        fullyChargedSwings.remove(event.getPlayer().getUniqueId());
    }

    // ── MONITOR: what the final damage feeds ──────────────────────────────────────────────────

    /**
     * Runs for cancelled hits too, so the per-swing charge and crit tag never carry into the next
     * hit; everything else needs a hit that landed.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onHitResolved(EntityDamageEvent event) {
        Hit hit = pendingHits.remove(event);
        if (!(event instanceof EntityDamageByEntityEvent byEntity)) return;
        LivingEntity attacker = livingSource(byEntity.getDamager());
        if (attacker == null || !isSynthetic(attacker)) {
            if (byEntity.getDamager() instanceof Player player) fullyChargedSwings.remove(player.getUniqueId());
            event.getEntity().removeMetadata(RPG_CRIT, plugin);
        }
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        if (event.isCancelled() || DeviantDuelEntityListener.isDuelEntity(victim.getUniqueId())) return;

        double finalDamage = event.getFinalDamage();
        boolean crit = hit != null && hit.crit();
        // The player behind the hit: the attacker itself, or a deviant's online owner.
        Player responsible = attacker != null ? TeamUtils.resolveResponsiblePlayer(attacker) : null;

        if (isFeatureOn("damage_indicators") && (responsible != null || victim instanceof Player)) {
            HologramUtil.spawn(plugin, victim, String.valueOf((int) Math.ceil(finalDamage)),
                    victim instanceof Player ? PLAYER_DAMAGE_COLOR : MOB_DAMAGE_COLOR, crit);
        }

        if (responsible != null && !(victim instanceof Player)) {
            addAttacker(victim, responsible.getName());
        }

        double remaining = Math.max(0.0, victim.getHealth() - finalDamage);
        if (victim instanceof Monster boss && MonsterStatCalculator.isWorldBossTier(boss)) {
            double dealt = Math.min(finalDamage, boss.getHealth());
            if (attacker instanceof Player player) {
                WorldBossDamageTracker.recordPlayerDamage(boss, player, dealt);
            } else if (responsible != null) {
                WorldBossDamageTracker.recordDeviantDamage(boss, attacker, responsible.getUniqueId(),
                        MobHealthScoreboard.getBase(plugin, attacker) + " (" + responsible.getName() + ")", dealt);
            }
            if (attacker != null && !attacker.equals(boss)) {
                WorldBossThreatTracker.recordThreat(boss, attacker, System.currentTimeMillis());
            }
            WorldBossBarManager.setHealth(boss, remaining);
        } else if (responsible != null && victim instanceof Mob) {
            if (victim.hasMetadata(MobHealthScoreboard.META_BASE_NAME)) {
                MobHealthScoreboard.update(plugin, victim, remaining);
            } else {
                MobHealthScoreboard.register(plugin, victim, remaining);
            }
        }

        // A frozen Ravager keeps its place: the knockback applied after this event is undone on
        // the next tick (for deviants' hits DeviantRpgCombatListener does the same).
        if (ravagerManager != null && ravagerManager.isFrozen(victim.getUniqueId())
                && (attacker == null || !DeviantEntityListener.isDeviantEntityStatic(attacker))) {
            Vector before = victim.getVelocity();
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (victim.isValid()) victim.setVelocity(before);
            });
        }

        if (hit != null && hit.attacker() != null) {
            applyLifesteal(hit.attacker(), stat(hit.stones(), RollableStat.LIFESTEAL), finalDamage);
            if (hit.melee()) scheduleExtraAttacks(hit, victim, event.getDamage());
        }
    }

    private void applyLifesteal(Player attacker, double lifesteal, double damageDealt) {
        if (lifesteal <= 0 || damageDealt <= 0 || attacker.isDead()) return;
        double maxHealth = attacker.getAttribute(Attribute.MAX_HEALTH).getValue();
        attacker.setHealth(Math.min(maxHealth, attacker.getHealth() + damageDealt * lifesteal));
    }

    /**
     * AGI share plus Attack Speed stones give the extra-attack fraction; each extra attack replays
     * this swing's damage 2 ticks after the previous one, with no knockback and no crit reroll.
     */
    private void scheduleExtraAttacks(Hit hit, LivingEntity victim, double damage) {
        UserProfile profile = hit.profile();
        double fraction = PlayerStatBuff.calculateBonusAttackSpeedFraction(profile.getVAgi(),
                profile.getTotalVanillaAllocatedPoints(), stat(hit.stones(), RollableStat.ATTACK_SPEED));
        int extraAttacks = PlayerStatBuff.rollExtraAttacks(fraction);
        Player attacker = hit.attacker();
        for (int i = 1; i <= extraAttacks; i++) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!attacker.isOnline() || attacker.isDead() || !victim.isValid() || victim.isDead()) return;
                attacker.swingMainHand();
                PlayerStatBuff.runExtraAttack(attacker.getUniqueId(), victim, () -> {
                    // The previous hit's invulnerability window would swallow the replay.
                    victim.setNoDamageTicks(0);
                    victim.damage(damage, attacker);
                });
            }, i * EXTRA_ATTACK_SPACING_TICKS);
        }
    }

    /** Adds the name to the mob's attackerList, creating the list on its first attacker. */
    @SuppressWarnings("unchecked")
    private void addAttacker(LivingEntity mob, String name) {
        List<String> attackers = mob.hasMetadata(ATTACKER_LIST)
                ? (List<String>) mob.getMetadata(ATTACKER_LIST).get(0).value()
                : null;
        if (attackers == null) {
            attackers = new ArrayList<>();
            mob.setMetadata(ATTACKER_LIST, new FixedMetadataValue(plugin, attackers));
        }
        if (!attackers.contains(name)) attackers.add(name);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────────────────────

    /** A living damager, or the living shooter of a projectile; null otherwise. */
    private static LivingEntity livingSource(Entity damager) {
        if (damager instanceof LivingEntity living) return living;
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof LivingEntity shooter) {
            return shooter;
        }
        return null;
    }

    /** True while the entity's damage comes from a gear skill or an extra attack. */
    private boolean isSynthetic(LivingEntity attacker) {
        return (gearSkillListener != null && gearSkillListener.isSkillDamageInProgress(attacker))
                || PlayerStatBuff.isExtraAttackInProgress(attacker.getUniqueId());
    }

    /** Stones on the six equipped slots, summed the way the stats GUI sums them. */
    private static EnumMap<RollableStat, Double> equippedStones(Player player) {
        return GearRegistry.sumRollableStats(
                player.getInventory().getHelmet(),
                player.getInventory().getChestplate(),
                player.getInventory().getLeggings(),
                player.getInventory().getBoots(),
                player.getInventory().getItemInMainHand(),
                player.getInventory().getItemInOffHand());
    }

    private static double stat(EnumMap<RollableStat, Double> stones, RollableStat stat) {
        return stones.getOrDefault(stat, 0.0);
    }

    private static boolean holdsTotem(Player player) {
        ItemStack main = player.getInventory().getItemInMainHand();
        ItemStack off = player.getInventory().getItemInOffHand();
        return (main != null && main.getType() == Material.TOTEM_OF_UNDYING)
                || (off != null && off.getType() == Material.TOTEM_OF_UNDYING);
    }

    private boolean isFeatureOn(String id) {
        return featureRegistry != null && featureRegistry.isEnabled(id);
    }
}
