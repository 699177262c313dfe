/*
 * Turns special held weapons into active and charged skills. Right-clicks and left-clicks dispatch
 * on the main-hand gear id, check and stamp cooldowns, and launch casts, timed buffs or stances
 * that cost health. Per-player state sits in UUID-keyed maps and sets on this listener: buff end
 * times, a sneak charge counter, a charged flag and damage banked during a buff. The interact
 * handler, the charge tick and scheduled tasks all share that state. Delayed effects, such as the
 * end of a buff and its follow-up blast, run as Bukkit scheduler tasks, while quitting and death
 * each clear their share of the state.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.utils.GearFxUtils;
import github.eremiyuh.riftforged.utils.TeamUtils;
import github.eremiyuh.riftforged.utils.WorldUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Every instance field that is a Map or Set is treated as keyed by player UUID, because
 * onPlayerQuit removes the quitting player's id from all of them by reflection; a new per-player
 * collection is cleaned on quit with no extra code.
 */
public class GearSkillListener implements Listener {

    private final Riftforged plugin;

    /**
     * Reset to 0 whenever Devil Trigger starts and removed when its expiry task runs, so an entry
     * exists only while that buff is live.
     */
    private final Map<UUID, Integer> devilTriggerBanked = new HashMap<>();

    /**
     * Damage total banked during the Devil Trigger buff; reset to 0.0 on activation and read once
     * at expiry as the damage each nearby hostile takes from the blast.
     */
    private final Map<UUID, Double> devilTriggerBankedDamage = new HashMap<>();

    private final Set<UUID> reaperEmpowered = new HashSet<>();
    /**
     * Players whose main-hand right-click just cast a skill; an entry lives at most until the next
     * scheduler tick, long enough to swallow the matching off-hand event.
     */
    private final Set<UUID> suppressPairedOffHandInteract = new HashSet<>();

    /**
     * A list of expiry times per player, discarded whole on death and on quit.
     */
    private final Map<UUID, List<Long>> aegisShieldExpiry = new HashMap<>();

    /**
     * Key of the +1.0 knockback-resistance modifier; finding it by key keeps adding idempotent and
     * lets removal target only this modifier.
     */
    private final NamespacedKey yamatoKbKey;

    /**
     * Keyed by the cursed target's UUID rather than the wielder's, so non-player entities can
     * appear here too.
     */
    private final Map<UUID, Long> lichbladeCurseExpiry = new HashMap<>();

    /**
     * Key of the max-health modifier the curse applies; removing by this key leaves other
     * max-health modifiers intact.
     */
    private final NamespacedKey lichbladeCurseKey;

    /**
     * Per wielder, maps gear id to the epoch-millisecond time its buff ends; the buff's own expiry
     * task also deletes entries.
     */
    private final Map<UUID, Map<String, Long>> buffActiveUntil = new HashMap<>();
    /**
     * Consecutive calls of tickFlamaticCharge made while sneaking with the katana; cleared when
     * the player stops sneaking, swaps weapon or completes the charge.
     */
    private final Map<UUID, Integer> sneakChargeTicks = new HashMap<>();
    private final Set<UUID> flamaticCharged = new HashSet<>();
    /**
     * Shared counter, used here only modulo 30 to pace the idle particle for every charged player
     * at once.
     */
    private long chargeLoopTick = 0;
    private static final Set<String> RIGHT_CLICK_ACTIVATED_SWORDS;

    /**
     * Applies or removes the immunity on knockback and explosion knockback resistance together, so
     * the two attributes never get out of step.
     */
    private void setYamatoKbImmune(Player player, boolean immune) {
        setYamatoKbImmune(player.getAttribute(Attribute.KNOCKBACK_RESISTANCE), immune);
        setYamatoKbImmune(player.getAttribute(Attribute.EXPLOSION_KNOCKBACK_RESISTANCE), immune);
    }


    /**
     * The Yamato modifier is removed first and the knockback passive is refreshed last, after
     * every other change; absorption is zeroed before the cap reset so that call sees an empty
     * pool.
     */
    public void clearDeathTransientModifiers(Player player) {
        setYamatoKbImmune(player, false);
        aegisShieldExpiry.remove(player.getUniqueId());

        player.setAbsorptionAmount(0.0);
        resetAbsorptionCapIfDrained(player);

        clearLichbladeCurseIfPresent(player);

        refreshKnockbackResistancePassive(player);
    }

    private void clearLichbladeCurseIfPresent(LivingEntity target) {
        lichbladeCurseExpiry.remove(target.getUniqueId());
        // The expiry entry is dropped even for a dead or unloaded entity, so the map keeps no
        // stale target; attribute work is skipped for such an entity.
        if (!target.isValid()) return;
        AttributeInstance attr = target.getAttribute(Attribute.MAX_HEALTH);
        if (attr == null) return;
        attr.getModifiers().stream()
                .filter(m -> m.getKey().equals(lichbladeCurseKey))
                .findFirst().ifPresent(attr::removeModifier);
        // Removing the modifier changes the maximum, so health is clamped to the recomputed value
        // and never sits above the cap.
        if (target.getHealth() > attr.getValue()) {
            target.setHealth(attr.getValue());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Drop the quitting player's entry from every per-player map and set.
        for (Field field : this.getClass().getDeclaredFields()) {
            // Static fields, such as the class-wide set of right-click swords, are skipped, so
            // quitting never touches shared data.
            if (Modifier.isStatic(field.getModifiers())) continue;
            if (!Map.class.isAssignableFrom(field.getType()) && !Set.class.isAssignableFrom(field.getType())) continue;
            try {
                field.setAccessible(true);
                Object value = field.get(this);
                // Removing an absent key is a no-op, so collections without this player stay
                // unchanged; an access failure just skips that field.
                if (value instanceof Map<?, ?> map) map.remove(id);
                else if (value instanceof Set<?> set) set.remove(id);
            } catch (IllegalAccessException ignored) {
            }
        }
    }

    private void setYamatoKbImmune(AttributeInstance attr, boolean immune) {
        if (attr == null) return;
        // Checking presence first makes repeated calls idempotent: no second modifier with the
        // same key is added, and removal runs only when there is one.
        boolean present = attr.getModifiers().stream().anyMatch(m -> m.getKey().equals(yamatoKbKey));
        if (immune && !present) {
            attr.addModifier(new AttributeModifier(yamatoKbKey, 1.0, AttributeModifier.Operation.ADD_NUMBER));
        } else if (!immune && present) {
            attr.getModifiers().stream()
                    .filter(m -> m.getKey().equals(yamatoKbKey))
                    .findFirst().ifPresent(attr::removeModifier);
        }
    }

    /**
     * Advances the Flamatic sneak charge by one per call. The counter grows only while the katana
     * is in the main hand and the player sneaks, and any break resets it. A completed charge
     * freezes the counter, and the charge is lost as soon as the katana leaves the main hand.
     */
    private void tickFlamaticCharge(Player player, String heldMainHandGearId) {
        UUID pid = player.getUniqueId();
        String gearId = "flamatic_katana";
        boolean holding = gearId.equals(heldMainHandGearId);
        if (!holding) {
            sneakChargeTicks.remove(pid);
            flamaticCharged.remove(pid);
            return;
        }
        if (flamaticCharged.contains(pid)) {
            // Slow idle flicker so the ready state is visible at a glance.
            if (chargeLoopTick % 30L == 0L) {
                spawnIdleReadyParticle(player, gearId);
            }
            return; // charge timer paused while charged
        }
        if (!player.isSneaking()) {
            sneakChargeTicks.remove(pid);
            return;
        }
        int max = 160;
        // merge starts a missing entry at 1, otherwise adds 1, and returns the new total.
        int ticks = sneakChargeTicks.merge(pid, 1, Integer::sum);
        // With max at 160, the 160th consecutive sneaking call completes the charge; the counter
        // is dropped and the charged flag set, so later calls only show the idle effect.
        if (ticks >= max) {
            // Completion moment — layered boom so the breakthrough reads loud from around the player.
            sneakChargeTicks.remove(pid);
            flamaticCharged.add(pid);
            World world = player.getWorld();
            world.playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 0.8f, 1.0f);
            world.playSound(player.getLocation(), Sound.ITEM_FIRECHARGE_USE, 0.6f, 1.2f);
            world.playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.3f, 1.7f);
            world.spawnParticle(Particle.FLAME, player.getLocation().add(0, 1.0, 0), 40, 0.4, 0.8, 0.4, 0.06);
            world.spawnParticle(Particle.LAVA, player.getLocation().add(0, 1.0, 0), 12, 0.3, 0.6, 0.3, 0.0);
            world.spawnParticle(Particle.LARGE_SMOKE, player.getLocation().add(0, 1.0, 0), 15, 0.3, 0.8, 0.3, 0.02);
            world.spawnParticle(Particle.FLASH, player.getLocation().add(0, 1.8, 0), 1, 0.0, 0, 0, 0, Color.WHITE);
            grantFlamaticAbsorption(player); // instant shield on charge completion
        } else {
            // Charging build-up — an orbiting ring that tightens and speeds up as the charge fills.
            double progress = ticks / (double) max;
            int density = 1 + (int)Math.round(progress * 3); // 1..4 particles
            double angle = (ticks % 20) / 20.0
                    * Math.PI * 2 * (1.0 + progress); // orbit speeds up as charge fills
            Location ring = player.getLocation().add(Math.cos(angle) * (0.7 - progress * 0.3), 1.0,
                    Math.sin(angle) * (0.7 - progress * 0.3));
            player.getWorld().spawnParticle(Particle.FLAME, ring, density, 0, 0, 0, 0);
            // fire crackle once a second, pitch rising as the charge fills
            if (ticks % 20 == 0) {
                player.getWorld().playSound(player.getLocation(), Sound.BLOCK_FIRE_AMBIENT, 0.3f, 1.0f + (float) progress);
            }
        }
    }

    /**
     * Left-clicks are handled only for the toxic sword; every other skill needs a main-hand
     * right-click. An event is cancelled only when a skill actually fires, which also arms the
     * off-hand suppression at the end.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        Action action = event.getAction();

        // Toxic Long Sword: left-click a block to spawn a toxic cloud.
        if (action == Action.LEFT_CLICK_BLOCK
                && "toxic_long_sword".equals(mainHand(player))
                && event.getClickedBlock() != null
                && !isOnCooldown(player, "toxic_long_sword")) {
            // The cooldown is stamped before the cloud spawns, and returning here keeps this
            // left-click from reaching the right-click dispatch.
            setCooldown(player, "toxic_long_sword", BASE_COOLDOWNS.get("toxic_long_sword"));
            spawnToxicCloud(player, event.getClickedBlock().getLocation().add(0.5, 1.0, 0.5));
            return;
        }

        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        // Bukkit fires a separate interact for each hand, and only main-hand events cast; an
        // off-hand event is cancelled only when a cast this tick left the player in the
        // suppression set, and remove consumes that entry.
        if (event.getHand() != EquipmentSlot.HAND) {
            // Off-hand copy of a paired-skill weapon: swallow it so no second cast fires.
            if (event.getHand() == EquipmentSlot.OFF_HAND
                    && suppressPairedOffHandInteract.remove(player.getUniqueId())) {
                event.setCancelled(true);
            }
            return;
        }
        // Without sneaking, right-clicking an interactable block uses the block instead of the skill.
        if (action == Action.RIGHT_CLICK_BLOCK && !player.isSneaking() && event.getClickedBlock() != null && event.getClickedBlock().getType().isInteractable())
            return;

        String gearId = mainHand(player);
        // A null id or one outside the right-click set ends handling without cancelling, so the
        // click behaves normally.
        if (gearId == null || !RIGHT_CLICK_ACTIVATED_SWORDS.contains(gearId)) return;
        switch (gearId) {
            case "dragon_slaying_blade" -> {
                if (isOnCooldown(player, gearId)) return;
                event.setCancelled(true);
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                castDragonSlash(player);
            }
            case "creation_splitter" -> {
                if (isOnCooldown(player, gearId)) return;
                event.setCancelled(true);
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                castCreationSplitterSlash(player);
            }
            case "dark_blade" -> {
                // Buff weapons stamp no cooldown here and also refuse while their buff runs; for
                // Devil Trigger the cooldown is set by the expiry task once the buff ends.
                if (isOnCooldown(player, gearId) || isBuffActive(player, gearId)) return;
                event.setCancelled(true);
                activateBuffSword(player, gearId);
            }
            case "cyber_katana" -> {
                if (isOnCooldown(player, gearId)) return;
                event.setCancelled(true);
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                performDashSlash(player, null); // no aim target
            }
            case "ztbow_blue_rose" -> {
                if (isOnCooldown(player, gearId)) return;
                event.setCancelled(true);
                setCooldown(player, gearId, vTiered(player, gearId, 30, 20, 10)); // 30/20/10s tiered by refine
                castWintersEmbrace(player, player.getLocation());
            }
            case "ztbow_death_bringer" -> {
                if (isOnCooldown(player, gearId)) return;
                // Worked example: with 20 max health the cost is 2.0, so a player at 2.0 or less
                // is refused without cancelling, and one at 15 drops to 13; the 0.5 floor only
                // bounds the subtraction.
                double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
                double spend = maxHealth * 0.10; // 10% of max HP, not a flat amount
                if (player.getHealth() <= spend) return; // refuse if it'd drop you to 0
                event.setCancelled(true);
                setCooldown(player, gearId, BASE_COOLDOWNS.get(gearId));
                player.setHealth(Math.max(0.5, player.getHealth() - spend));
                // Marks the player once the cost is paid; nothing in this method clears the mark.
                reaperEmpowered.add(player.getUniqueId());
                World world = player.getWorld();
                world.spawnParticle(Particle.SOUL, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.02);
                world.spawnParticle(Particle.SOUL_FIRE_FLAME, player.getLocation(), 8, 0.2, 0.3, 0.2, 0.01);
                world.playSound(player.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.4f, 0.6f);
            }
            case "ztbow_bloodthirst" -> {
                if (isOnCooldown(player, gearId) || isBuffActive(player, gearId)) return;
                event.setCancelled(true);
                activateBloodthirstStance(player, gearId);
            }
            case "ztbow_dante" -> {
                if (isOnCooldown(player, gearId) || isBuffActive(player, gearId)) return;
                event.setCancelled(true);
                activateDevilTrigger(player, gearId);
            }
            case "murasama" -> {
                if (isOnCooldown(player, gearId) || isBuffActive(player, gearId)) return;
                event.setCancelled(true);
                activateTimedBuff(player, gearId, 8000L, 18.0); // 8s active, 18s cooldown applied after buff ends
                World world = player.getWorld();
                world.spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0), 25, 0.3, 0.5, 0.3, 0, new Particle.DustOptions(Color.fromRGB(139, 0, 0), 1.3f));
                world.playSound(player.getLocation(), Sound.ENTITY_RAVAGER_ROAR, 0.5f, 1.4f);
            }
            default -> {
            }
        }
        // Swallow the paired off-hand interact for this tick so the skill doesn't fire a second time.
        if (event.isCancelled()) {
            UUID id = player.getUniqueId();
            suppressPairedOffHandInteract.add(id);
            // runTask executes on the next server tick, so the suppression entry cannot outlive
            // this tick's paired off-hand event, even if that event never arrives.
            Bukkit.getScheduler().runTask(plugin, () -> suppressPairedOffHandInteract.remove(id));
        }
    }

    /**
     * Starts a 30-second buff: the end time goes into buffActiveUntil and both bank counters
     * reset. A task scheduled 600 ticks later (30000 ms / 50) ends the buff, releases any banked
     * damage and starts the cooldown.
     */
    private void activateDevilTrigger(LivingEntity wielder, String gearId) {
        long buffMs = 30000L;
        buffActiveUntil.computeIfAbsent(wielder.getUniqueId(), k -> new HashMap<>())
                .put(gearId, System.currentTimeMillis() + buffMs);
        devilTriggerBanked.put(wielder.getUniqueId(), 0);
        devilTriggerBankedDamage.put(wielder.getUniqueId(), 0.0);
        World world = wielder.getWorld();
        world.spawnParticle(Particle.SOUL_FIRE_FLAME, wielder.getLocation().add(0, 1, 0), 25, 0.3, 0.5, 0.3, 0.02);
        world.playSound(wielder.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.25f, 0.7f);
        // Both lingering effects last buffMs / 50 = 600 ticks, matching the buff length.
        GearFxUtils.lingerOnEntity(plugin, wielder, Particle.SOUL_FIRE_FLAME, 18, 0.6, 1.0, 0.6, 5L, buffMs / 50L);
        GearFxUtils.lingerOnEntity(plugin, wielder, Particle.DUST, 14, 0.5, 0.9, 0.5, 5L, buffMs / 50L, new Particle.DustOptions(Color.fromRGB(180, 0, 0), 2.0f));

        new BukkitRunnable() {
            public void run() {
                // The buff entry is deleted directly here, whatever end time was stored.
                Map<String, Long> m = buffActiveUntil.get(wielder.getUniqueId());
                if (m != null) m.remove(gearId);
                devilTriggerBanked.remove(wielder.getUniqueId());

                // Buff expires -> release the banked damage as a blast on nearby hostiles,
                // after locking the wielder in place for a few seconds.
                double dmg = devilTriggerBankedDamage.getOrDefault(wielder.getUniqueId(), 0.0);
                devilTriggerBankedDamage.remove(wielder.getUniqueId());
                // Nothing is released if no damage was banked or the wielder is gone, though the
                // sound check and cooldown below still run.
                if (wielder.isValid() && dmg > 0) {
                    double radius = 10.0;
                    int lockSeconds = 5;
                    int lockTicks = lockSeconds * 20;
                    // Lock the wielder: heavy slowness and resistance for the countdown.
                    wielder.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, lockTicks, 100));
                    wielder.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, lockTicks, 100));
                    // Counts down once a second, then detonates.
                    new BukkitRunnable() {
                        // The timer runs at ticks 0, 20, 40, 60 and 80, counting 5 down to 0, and
                        // detonates on the run at tick 100 as the lock effects end; if the wielder
                        // becomes invalid first, the task stops without a blast.
                        int remaining = lockSeconds;

                        public void run() {
                            if (!wielder.isValid()) {
                                cancel();
                                return;
                            }
                            if (remaining <= 0) {
                                // The lock is up: detonate with the banked damage.
                                cancel();
                                World w = wielder.getWorld();
                                Location center = wielder.getLocation();
                                w.spawnParticle(Particle.EXPLOSION, center.clone().add(0, 1, 0), 4, 0.2, 0.3, 0.2, 0);
                                w.spawnParticle(Particle.SOUL_FIRE_FLAME, center.clone().add(0, 1, 0), 150, 0.6, 1.0, 0.6, 0.12);
                                w.spawnParticle(Particle.DUST, center.clone().add(0, 1, 0), 100, 0.6, 1.0, 0.6, 0, new Particle.DustOptions(Color.fromRGB(120, 0, 0), 1.5f));
                                w.spawnParticle(Particle.FLAME, center.clone().add(0, 1, 0), 80, 0.6, 1.0, 0.6, 0.08);
                                GearFxUtils.sphereOutline(plugin, center.clone(), radius, Particle.SOUL_FIRE_FLAME, null, GearFxUtils.sphereOutlinePointCount(radius), 20L);
                                w.playSound(center, Sound.ENTITY_WITHER_SPAWN, 0.7f, 0.6f);
                                w.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 0.7f);
                                for (Entity e : wielder.getNearbyEntities(radius, radius, radius)) {
                                    // Monsters always count; players count only in a PvP-enabled
                                    // world and when not allied with the wielder; the wielder and
                                    // deviant entities are never hit.
                                    boolean hostile = e instanceof Monster || (e instanceof Player && WorldUtils.isPvpEnabled(w) && !TeamUtils.areAllies(wielder, (LivingEntity) e));
                                    if (e instanceof LivingEntity le && hostile && !le.equals(wielder) && !DeviantEntityListener.isDeviantEntityStatic(le)) {
                                        // Each target takes the full banked total; the damage is
                                        // not split among targets.
                                        dealSkillDamage(wielder, le, dmg);
                                        le.getWorld().spawnParticle(Particle.DUST, le.getLocation().add(0, 1, 0), 30, 0.3, 0.5, 0.3, 0, new Particle.DustOptions(Color.fromRGB(120, 0, 0), 1.3f));
                                        le.getWorld().playSound(le.getLocation(), Sound.ENTITY_WITHER_HURT, 0.6f, 0.8f);
                                    }
                                }
                                return;
                            }
                            remaining--;
                        }
                    }.runTaskTimer(plugin, 0L, 20L);
                }

                // This sound and the cooldown run at buff expiry while the countdown is still
                // going, so the cooldown starts before the blast lands.
                if (wielder.isValid()) {
                    wielder.getWorld().playSound(wielder.getLocation(), Sound.BLOCK_BEACON_DEACTIVATE, 0.35f, 0.7f);
                }
                // The cooldown is stamped even when the wielder is no longer valid.
                setCooldown(wielder, gearId, BASE_COOLDOWNS.get(gearId));
            }
        }.runTaskLater(plugin, buffMs / 50L);
    }
}
