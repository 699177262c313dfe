/*
 * Applies gear-based effects to damage events for players and other living entities. A
 * lowest-priority fall handler records damage and health snapshots for players with fall debugging
 * on. The generic handler later drains those snapshots, so the two handlers share state through
 * UUID-keyed maps. A sunder handler scales damage by a victim's unexpired stacks. The generic
 * handler reads the player's helmet, leggings and boots IDs once, then checks a fixed order of
 * cancel and buff rules. Any rule that cancels the event returns early, so the rules after it
 * never run for that hit.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.utils.FallDebugManager;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class GearSkillListener implements Listener {

    private final Riftforged plugin;

    /**
     * Bow and crossbow gear IDs, which also seed the larger charge-relevant set below.
     */
    private static final Set<String> RANGED_DRAW_GEAR_IDS = Set.of(
            "composite_bow", "thundering_pulse", "assassination_bow",
            "ztbow_daedric", "netherite_crossbow", "riesling_crossbow"
    );

    private static final Set<String> CHARGE_RELEVANT_MAINHAND_GEAR_IDS;
    static {
        // Set.of returns an immutable set, so the IDs are copied into a mutable HashSet before the
        // melee IDs are added, and the result is then wrapped read-only.
        Set<String> ids = new HashSet<>(RANGED_DRAW_GEAR_IDS);
        ids.add("mythic_blade");
        ids.add("creation_weaver");
        ids.add("flamatic_katana");
        ids.add("ztbow_yamato");
        CHARGE_RELEVANT_MAINHAND_GEAR_IDS = Collections.unmodifiableSet(ids);
    }

    /**
     * Each victim's list holds one expiry timestamp in epoch milliseconds per sunder stack; the
     * stack count is the list size.
     */
    private final java.util.Map<java.util.UUID, java.util.List<Long>> sunderStacks = new java.util.HashMap<>();
    /**
     * Per-victim percent bonus for each stack, removed together with the stack list once every
     * stack has expired.
     */
    private final java.util.Map<java.util.UUID, Double> sunderPercentPerStack = new java.util.HashMap<>();

    private static final Set<EntityType> UNDEAD_TYPES = Set.of(
            EntityType.ZOMBIE, EntityType.ZOMBIE_VILLAGER, EntityType.HUSK, EntityType.DROWNED,
            EntityType.ZOMBIFIED_PIGLIN, EntityType.SKELETON, EntityType.STRAY,
            EntityType.WITHER_SKELETON, EntityType.ZOGLIN, EntityType.PHANTOM,
            EntityType.WITHER, EntityType.SKELETON_HORSE, EntityType.ZOMBIE_HORSE
    );
    private static final Set<EntityType> NEUTRAL_MOB_TYPES = Set.of(
            EntityType.PIGLIN, EntityType.ZOMBIFIED_PIGLIN, EntityType.WOLF,
            EntityType.POLAR_BEAR, EntityType.PANDA, EntityType.BEE,
            EntityType.IRON_GOLEM, EntityType.LLAMA, EntityType.TRADER_LLAMA,
            EntityType.DOLPHIN, EntityType.GOAT, EntityType.ENDERMAN
    );
    private static final Set<String> RIGHT_CLICK_ACTIVATED_SWORDS = Set.of(
            "dark_blade", "dragon_slaying_blade", "creation_splitter", "cyber_katana",
            "ztbow_dante", "ztbow_death_bringer", "ztbow_blue_rose", "murasama", "ztbow_bloodthirst"
    );
    private static final Set<PotionEffectType> NEGATIVE_EFFECTS = Set.of(
            PotionEffectType.POISON, PotionEffectType.WITHER, PotionEffectType.SLOWNESS,
            PotionEffectType.WEAKNESS, PotionEffectType.BLINDNESS, PotionEffectType.NAUSEA,
            PotionEffectType.MINING_FATIGUE, PotionEffectType.HUNGER, PotionEffectType.LEVITATION,
            PotionEffectType.UNLUCK, PotionEffectType.BAD_OMEN
    );
    // Absolute-millisecond expiry keyed by UUID for the Phase Step damage-immunity window.
    private final Map<UUID, Long> phaseStepImmuneUntil = new HashMap<>();

    /**
     * Final damage as seen at LOWEST priority, taken before listeners at higher priorities change
     * it, so the debug report can compare it with the value seen later.
     */
    private final Map<UUID, Double> fallDebugLowestSnapshot = new HashMap<>();
    private final Map<UUID, Double> fallDebugHealthBefore    = new HashMap<>();

    /**
     * LOWEST priority makes Bukkit call this before the normal-priority generic handler, which
     * drains both snapshots for the same fall.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onFallDamageLowestSnapshot(EntityDamageEvent event) {
        if (event.getCause() != EntityDamageEvent.DamageCause.FALL) return;
        if (!(event.getEntity() instanceof Player player)) return;
        if (!FallDebugManager.isEnabled(player.getUniqueId())) return;

        // Both snapshots are keyed by player UUID and are written only while fall debugging is
        // enabled for that player.
        fallDebugLowestSnapshot.put(player.getUniqueId(), event.getFinalDamage());
        fallDebugHealthBefore.put(player.getUniqueId(), player.getHealth());
    }

    @EventHandler
    public void onSunderDamageAmp(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity victim)) return;
        java.util.List<Long> stacks = sunderStacks.get(victim.getUniqueId());
        if (stacks == null || stacks.isEmpty()) return;

        // Expired stacks are pruned only here, when the victim takes damage, not on a timer.
        long now = System.currentTimeMillis();
        stacks.removeIf(exp -> exp <= now);
        // Once the last stack expires, both maps drop the victim, so later hits return at the null
        // check.
        if (stacks.isEmpty()) {
            sunderStacks.remove(victim.getUniqueId());
            sunderPercentPerStack.remove(victim.getUniqueId());
            return;
        }
        // The bonus is linear in stack count: with 8.0 percent per stack and 3 live stacks, damage
        // 10 becomes 10 × 1.24 = 12.4.
        double perStack = sunderPercentPerStack.getOrDefault(victim.getUniqueId(), 8.0);
        event.setDamage(event.getDamage() * (1.0 + (perStack * stacks.size()) / 100.0));
    }

    // ── EntityDamageEvent — phase step, blast/magic, contact, wards, speed bursts, fall effects ──
    @EventHandler
    public void onEntityDamageGeneric(EntityDamageEvent event) {
        // The three gear IDs are read once up front; any of them may be null, and the string
        // checks below put the literal first so a null ID simply fails to match.
        if (!(event.getEntity() instanceof Player player)) return;
        String h = helm(player);
        String l = legs(player);
        String b = boots(player);

        // Phase Step — cancel all damage while the immunity window has not yet expired.
        Long phaseImmuneUntil = phaseStepImmuneUntil.get(player.getUniqueId());
        // The immunity check comes first, so no other gear effect fires while the window is open;
        // the expiry must be strictly in the future.
        if (phaseImmuneUntil != null && phaseImmuneUntil > System.currentTimeMillis()) {
            event.setCancelled(true);
            return;
        }

        // Thrown potions reach this handler as entity damage, so they are matched by damager type
        // in addition to the MAGIC cause.
        boolean isBlastOrMagicDamage =
                event.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION
                || event.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION
                || event.getCause() == EntityDamageEvent.DamageCause.MAGIC
                || (event instanceof EntityDamageByEntityEvent byEntity
                        && byEntity.getDamager() instanceof ThrownPotion);
        if (isBlastOrMagicDamage && "warlords_focus".equals(h)
                && Math.random() < vNegationChance(player, "warlords_focus")) {
            event.setCancelled(true);
            player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.02);
            player.getWorld().playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 0.6f, 0.8f);
            return;
        }

        // Only contact damage (for example cactus or berry bushes) and thorns count for
        // thicket_legs.
        boolean isThicketImmuneDamage = switch (event.getCause()) {
            case CONTACT,
                 THORNS -> true;
            default -> false;
        };
        if (isThicketImmuneDamage && "thicket_legs".equals(l)) {
            event.setCancelled(true);
            player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation(), 8, 0.3, 0.4, 0.3, 0.02);
            return;
        }

        // This rule never cancels the hit and falls through to the rules below. It fires only when
        // the hit leaves the player alive at 20% of max health or less. For example, max 20,
        // health 6 and final damage 3 leave 3, which is at most 4. The grace pulse and the chance
        // roll must also pass.
        if ("halo_sight".equals(h)) {
            double maxHealth        = player.getAttribute(Attribute.MAX_HEALTH).getValue();
            double healthAfter = player.getHealth() - event.getFinalDamage();
            if (healthAfter > 0 && healthAfter <= maxHealth * 0.20
                    && pulseReady(player, "halo_sight_grace", 30_000L)
                    && Math.random() < vNegationChance(player, "halo_sight")) {
                // 100 ticks is 5 seconds at 20 ticks per second; amplifier 1 is Resistance II.
                player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 100, 1));
                giveAbsorption(player, vBase(player, "halo_sight", 4.0), 100);
                player.getWorld().spawnParticle(Particle.END_ROD, player.getLocation().add(0, 1, 0), 25, 0.4, 0.6, 0.4, 0.03);
                player.getWorld().playSound(player.getLocation(), Sound.ITEM_TOTEM_USE, 0.6f, 1.4f);
            }
        }

        // The burst is not added while any Speed effect is active, so it never overwrites or
        // refreshes an existing one. It runs on every hit, including hits that a later ward rule
        // cancels.
        boolean grantsSpeedBurst = "swift_legs".equals(l) || "cinder_step".equals(b);
        if (grantsSpeedBurst && player.getPotionEffect(PotionEffectType.SPEED) == null) {
            // When both pieces match, swift_legs decides the tier lookup.
            String speedGearId = "swift_legs".equals(l) ? l : b;
            // Seconds are turned into ticks; for example, a 7.0 second tier becomes 140 ticks of
            // Speed I.
            double durationSeconds = vTiered(player, speedGearId, 4.0, 7.0, 10.0);
            player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,
                    (int) Math.round(durationSeconds * 20), 0));
            player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 10, 0.3, 0.3, 0.3, 0.02);
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.4f, 1.4f);
        }

        if (event.getCause() == EntityDamageEvent.DamageCause.POISON && "poison_ward".equals(helm(player))
                && Math.random() < vNegationChance(player, "poison_ward")) {
            event.setCancelled(true);
            player.removePotionEffect(PotionEffectType.POISON);
            double regenSeconds = vRegenDuration(player, "poison_ward");
            player.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION,
                    (int) Math.round(regenSeconds * 20), 0));
            player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation().add(0, 1, 0), 12, 0.3, 0.4, 0.3, 0.02);
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GENERIC_DRINK, 0.5f, 1.3f);
            return;
        }

        if (event.getCause() == EntityDamageEvent.DamageCause.WITHER && "mind_ward".equals(h)
                && Math.random() < vNegationChance(player, "mind_ward")) {
            event.setCancelled(true);
            player.removePotionEffect(PotionEffectType.WITHER);
            player.getWorld().spawnParticle(Particle.PORTAL, player.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.03);
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_AMBIENT, 0.4f, 1.3f);
            return;
        }

        if (event.getCause() == EntityDamageEvent.DamageCause.FALL) {
            double fallDistance        = player.getFallDistance();
            double baseDamage   = event.getDamage();
            double preNegationDamage = event.getFinalDamage();

            // A switch on a null String throws, so a missing boots ID is mapped to an empty
            // string, which falls to the default case.
            boolean eligible = switch (b != null ? b : "") {
                case "silent_paws", "grace_step", "featherfall" -> true;
                // leaf_step qualifies only when the block under the player has a material name
                // containing GRASS or LEAVES, such as GRASS_BLOCK or OAK_LEAVES.
                case "leaf_step" -> player.getLocation().subtract(0, 1, 0).getBlock().getType().name().contains("GRASS")
                        || player.getLocation().subtract(0, 1, 0).getBlock().getType().name().contains("LEAVES");
                default -> false;
            };
            // The chance, roll and outcome are kept in separate variables so the debug report can
            // show each of them.
            double procChance = eligible ? vNegationChance(player, b) : 0.0;
            double roll       = Math.random();
            boolean procced   = eligible && roll < procChance;
            if (procced) {
                event.setCancelled(true);
                player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 10, 0.3, 0.1, 0.3, 0.01);
            }

            // Slow Falling is 40 ticks (2 seconds) and needs only grace_step plus sneaking,
            // whether or not the negation roll succeeded.
            boolean graceSlowFall = "grace_step".equals(b) && player.isSneaking();
            if (graceSlowFall)
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 40, 0));

            // The boots effects below still run when the fall damage was cancelled.
            if ("earthshaker_step".equals(b)) {
                double radius    = vBase(player, b, 3.0);
                double aoeDamage = vBase(player, b, 4.0);
                // The scan is a box with half-size radius on each axis, not a sphere, and it skips
                // deviant entities.
                for (Entity nearby : player.getNearbyEntities(radius, radius, radius)) {
                    if (nearby instanceof LivingEntity target
                            && target != player
                            && !DeviantEntityListener.isDeviantEntityStatic(target)) {
                        dealSkillDamage(player, target, aoeDamage);
                        Vector kb = target.getLocation().subtract(player.getLocation()).toVector();
                        // Normalizing a zero-length vector would give NaN, so a target standing
                        // exactly on the player gets a fixed +Z direction instead.
                        if (kb.lengthSquared() > 0) kb.normalize(); else kb = new Vector(0, 0, 1);
                        // The Y value is replaced after normalizing, then the vector is scaled.
                        // For example, direction (1, 0, 0) becomes (1, 0.3, 0) and then (1.2,
                        // 0.36, 0).
                        BossSkillTargetUtils.applyAbsoluteKnockback(target, kb.setY(0.3).multiply(1.2), true);
                    }
                }
                player.getWorld().spawnParticle(Particle.EXPLOSION, player.getLocation(), 1);
                player.getWorld().spawnParticle(Particle.BLOCK, player.getLocation(), 30, radius / 2, 0.2, radius / 2, 0.0, Material.STONE.createBlockData());
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.6f, 1.2f);
            }

            if ("leaf_step".equals(b)) {
                player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 100, 0));
                player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation(), 10, 0.3, 0.2, 0.3, 0.01);
            }

            if ("glide_step".equals(b) && player.getPotionEffect(PotionEffectType.SPEED) == null) {
                double glideSpeedSeconds = vTiered(player, b, 3.0, 6.0, 9.0);
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,
                        (int) Math.round(glideSpeedSeconds * 20), 0));
                player.getWorld().spawnParticle(Particle.SPLASH, player.getLocation(), 10, 0.3, 0.2, 0.3, 0.02);
            }

            if (FallDebugManager.isEnabled(player.getUniqueId())) {
                // Drain the LOWEST snapshot so it doesn't leak into the next fall.
                Double lowestSnapshot = fallDebugLowestSnapshot.remove(player.getUniqueId());

                // This reports the values captured before the negation roll, together with the
                // LOWEST-priority snapshot, which may be null if that handler did not record one.
                sendFallDebug(player, event, b, fallDistance, baseDamage, preNegationDamage,
                        lowestSnapshot, eligible, procChance, roll, procced, graceSlowFall);

                // Drain the health-before snapshot and report the actual health change one tick later.
                Double healthBefore = fallDebugHealthBefore.remove(player.getUniqueId());
                if (healthBefore != null) {
                    final double hb = healthBefore;
                    // runTask runs on the next server tick, after the damage has been applied, so
                    // the health difference shows what was really lost.
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        // The player may log out before the task runs, so the report is skipped
                        // then.
                        if (!player.isOnline()) return;
                        // The loss is clamped at zero, so healing during that tick shows as 0 and
                        // never as a negative number.
                        double actualLost = Math.max(0, hb - player.getHealth());
                        String msg = ChatColor.GOLD + "[FallDebug] "
                                   + ChatColor.YELLOW + "Actual health lost (ground truth, 1 tick later): "
                                   + ChatColor.WHITE  + String.format("%.2f", actualLost);
                        player.sendMessage(msg);
                        plugin.getLogger().info("[FallDebug] " + player.getName() + " ground truth: " + ChatColor.stripColor(msg));
                    });
                }
            }
            // Every fall ends here, so the adamant_step rule below applies only to other damage
            // causes.
            return;
        }

        // Only direct entity attacks count for adamant_step; projectiles and explosions do not.
        if ("adamant_step".equals(b)
                && event.getCause() == EntityDamageEvent.DamageCause.ENTITY_ATTACK
                && Math.random() < vNegationChance(player, b)) {
            event.setCancelled(true);
            player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 20, 0.6, 0.2, 0.6, 0.02);
        }
    }
}
