/*
 * Turns worn and held custom gear into timed skills and visual feedback. Event handlers for
 * sneaking, sprinting and jumping check the gear in the matching slot and its cooldown, then apply
 * a potion effect or a velocity change. A repeating task runs every tick and advances the shared
 * counter chargeLoopTick, which paces the charge skills, the Bloodthirst aura and bow and crossbow
 * draw tracking. Every 20th tick it also runs a reconcile sweep that starts missing feedback loops
 * and refreshes chargeRelevantCache, which the held-item and hand-swap events also update so the
 * tick work can skip players. All per-player state lives in UUID-keyed maps that the events and
 * the timer share, both on the server thread.
 */
package github.eremiyuh.riftforged.playerrpg;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.utils.GearFxUtils;
import github.eremiyuh.riftforged.utils.GearRegistry;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CrossbowMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class GearSkillListener implements Listener {

    /**
     * Owning plugin, used to list online players and to schedule the tick task.
     */
    private final Riftforged plugin;

    // ----------------------------------------------------------------
    // Feedback loop tasks
    // ----------------------------------------------------------------

    private final Map<UUID, Map<String, BukkitTask>> feedbackLoops = new HashMap<>();

    // ----------------------------------------------------------------
    // Charge tracking
    // ----------------------------------------------------------------

    private final Map<UUID, Map<String, Integer>> chargeTicks      = new HashMap<>();
    /**
     * Per player, the location last seen for each charge skill, keyed by gear id; cleared together
     * with the other charge maps in clearChargeProgress.
     */
    private final Map<UUID, Map<String, Location>> chargeLastLoc   = new HashMap<>();
    /**
     * Per player, a count of ticks for each stillness-based charge skill, keyed by gear id.
     */
    private final Map<UUID, Map<String, Integer>> chargeStillTicks = new HashMap<>();

    // ----------------------------------------------------------------
    // Ranged weapon detection
    // ----------------------------------------------------------------

    /**
     * Bows that only show their "ready" burst once they have been drawn for the full
     * hold time (see {@link #requiredHoldTicks}).
     */
    private static final Set<String> FULL_DRAW_GATED_BOWS = Set.of(
            "composite_bow",
            "thundering_pulse",
            "assassination_bow",
            "ztbow_daedric"
    );
    /**
     * Every gear id that gets draw feedback in tickRangedDraw: the gated bows plus two crossbow
     * ids. Which branch runs depends on the item's material, not on which set an id is in.
     */
    private static final Set<String> RANGED_DRAW_GEAR_IDS = Set.of(
            "composite_bow",
            "thundering_pulse",
            "assassination_bow",
            "ztbow_daedric",
            "netherite_crossbow",
            "riesling_crossbow"
    );

    /**
     * Main-hand gear ids that need the per-tick charge work in the charge tracker loop.
     */
    private static final Set<String> CHARGE_RELEVANT_MAINHAND_GEAR_IDS;

    /**
     * True once the ready burst has played for the current draw, so it plays only once. It is
     * removed with the draw start tick when drawing stops, which lets the next draw play it again.
     */
    private final Map<UUID, Boolean> rangedReadyFired  = new HashMap<>();

    /** Charge-loop tick at which the wielder started drawing a ranged weapon. */
    private final Map<UUID, Long>    rangedDrawStartTick = new HashMap<>();

    // ----------------------------------------------------------------
    // Tick counter of the charge tracker loop
    // ----------------------------------------------------------------

    private long chargeLoopTick = 0;

    /**
     * Per-player charge-relevance cache — see {@link #CHARGE_RELEVANT_MAINHAND_GEAR_IDS}.
     * Absent key = unknown, treated as relevant (fail-open); refreshed by the 1 s reconcile sweep.
     */
    private final Map<UUID, Boolean> chargeRelevantCache = new HashMap<>();

    /** Rooted players: UUID → System.currentTimeMillis() expiry. Rooted players can't jump. */
    private final Map<UUID, Long> rootedUntil = new HashMap<>();

    // ----------------------------------------------------------------
    // Helm skill: Shadow Veil
    // ----------------------------------------------------------------

    /** Players currently in Shadow Veil grace period: UUID → System.currentTimeMillis() expiry. */
    private final Map<UUID, Long> stealthGraceUntil = new HashMap<>();

    /**
     * Crouching can trigger the helm skill shadow_veil and standing up can trigger the boots skill
     * shadow_dash. Each has its own cooldown, so one crouch and release can fire both.
     */
    @EventHandler
    public void onToggleSneak(PlayerToggleSneakEvent event) {
        Player p = event.getPlayer();

        if (event.isSneaking()) {
            // --- shadow_veil: activate Resistance II on crouch ---
            if ("shadow_veil".equals(helm(p)) && !isOnCooldown(p, "shadow_veil")) {
                setCooldown(p, "shadow_veil", BASE_COOLDOWNS.get("shadow_veil"));
                // vBase gives a duration in seconds that is turned into ticks at 20 per second;
                // for example, 3.0 becomes 60 ticks.
                int durationTicks = (int) Math.round(vBase(p, "shadow_veil", 3.0) * 20);
                // Potion amplifiers count from zero, so 1 gives Resistance II.
                p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, durationTicks, 1));
                // The grace window is stored as wall-clock milliseconds at 50 ms per tick; for
                // example, 60 ticks give now + 3000 ms.
                stealthGraceUntil.put(p.getUniqueId(), System.currentTimeMillis() + durationTicks * 50L);
                p.getWorld().spawnParticle(Particle.SQUID_INK,
                        p.getLocation(), 15, 0.3, 0.5, 0.3, 0.02);
                p.getWorld().playSound(p.getLocation(),
                        Sound.ENTITY_ENDERMAN_AMBIENT, 0.4f, 0.7f);
            }
        } else {
            // --- shadow_dash: grant Speed II when uncrouching ---
            if ("shadow_dash".equals(boots(p)) && !isOnCooldown(p, "shadow_dash")) {
                setCooldown(p, "shadow_dash", BASE_COOLDOWNS.get("shadow_dash"));
                // 1.5 seconds become 30 ticks of Speed II at amplifier 1.
                int durationTicks = (int) Math.round(vBase(p, "shadow_dash", 1.5) * 20);
                p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, durationTicks, 1));
                p.getWorld().spawnParticle(Particle.SMOKE,
                        p.getLocation(), 15, 0.2, 0.3, 0.2, 0.03);
                p.getWorld().playSound(p.getLocation(),
                        Sound.ENTITY_ENDERMAN_TELEPORT, 0.4f, 0.6f);
            }
        }
    }

    // ----------------------------------------------------------------
    // Leggings skill: Servo Legs — burst of speed on sprint start
    // ----------------------------------------------------------------

    @EventHandler
    public void onToggleSprint(PlayerToggleSprintEvent event) {
        // Only the start of a sprint matters; stopping a sprint is ignored.
        if (!event.isSprinting()) return;
        Player p = event.getPlayer();

        if ("servo_legs".equals(legs(p)) && !isOnCooldown(p, "servo_legs")) {
            setCooldown(p, "servo_legs", BASE_COOLDOWNS.get("servo_legs"));
            // The three values are durations in seconds for three tiers, which give 60, 100 or 140
            // ticks once rounded.
            double dur = vTiered(p, "servo_legs", 3.0, 5.0, 7.0);
            p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, (int) Math.round(dur * 20), 1));
            p.getWorld().spawnParticle(Particle.CLOUD,
                    p.getLocation(), 10, 0.3, 0.2, 0.3, 0.02);
            p.getWorld().playSound(p.getLocation(),
                    Sound.BLOCK_PISTON_EXTEND, 0.4f, 1.3f);
        }
    }

    // ----------------------------------------------------------------
    // Boots skill: Piston Step — spring boost on jump
    // ----------------------------------------------------------------

    @EventHandler
    public void onPlayerJump(PlayerJumpEvent event) {
        Player p = event.getPlayer();

        // A rooted player can't leave the ground.
        Long root = rootedUntil.get(p.getUniqueId());
        // The root is checked against the wall clock. Expired entries are not removed here; they
        // simply stop matching.
        if (root != null && root > System.currentTimeMillis()) {
            // Cancelling the Paper jump event keeps the player on the ground, and the return skips
            // the piston boost as well.
            event.setCancelled(true);
            return;
        }

        if ("piston_step".equals(boots(p))) {
            double boost = vBase(p, "piston_step", 0.3);
            Vector vel = p.getVelocity().clone();
            // A downward vertical speed is clamped to zero before the boost is added. For example,
            // -0.1 with a 0.3 boost gives 0.3, while an upward 0.42 gives 0.72.
            vel.setY(Math.max(vel.getY(), 0) + boost);
            p.setVelocity(vel);
            p.getWorld().spawnParticle(Particle.CLOUD,
                    p.getLocation(), 10, 0.3, 0.05, 0.3, 0.01);
            p.getWorld().playSound(p.getLocation(),
                    Sound.BLOCK_PISTON_EXTEND, 0.4f, 1.3f);
        }
    }

    // ----------------------------------------------------------------
    // Charge tracker loop (every tick)
    // ----------------------------------------------------------------

    private void startChargeTrackerLoop() {
        // runTaskTimer with delay 1 and period 1 runs the body once per server tick, starting on
        // the next tick.
        new BukkitRunnable() {
            @Override
            public void run() {
                chargeLoopTick++;
                // At 20 ticks per second, the reconcile sweep runs about once a second.
                boolean reconcile = (chargeLoopTick % 20) == 0;
                for (Player p : plugin.getServer().getOnlinePlayers()) {
                    // Per-tick charge work is gated by the relevance cache: a player cached as
                    // not relevant is skipped entirely.
                    if (!Boolean.FALSE.equals(chargeRelevantCache.get(p.getUniqueId()))) {
                        ItemStack mh = p.getInventory().getItemInMainHand();
                        ItemMeta meta = mh.hasItemMeta() ? mh.getItemMeta() : null;
                        String heldGearIdRaw = GearRegistry.getGearId(meta);
                        // The raw id is passed to the two tickCharge calls, so broken gear still
                        // reaches them. The other tick methods get null when the main-hand item is
                        // broken.
                        String heldGearId = GearRegistry.isBroken(meta) ? null : heldGearIdRaw;

                        // Charged hold-skills
                        tickCharge(p, heldGearIdRaw, "mythic_blade",    60L);
                        // Both hold-skills pass the same 60-tick value.
                        tickCharge(p, heldGearIdRaw, "creation_weaver", 60L);
                        tickFlamaticCharge(p, heldGearId);
                        tickStillnessCharge(p, heldGearId);

                        // Bloodthirst aura particles
                        tickThirstAura(p);

                        // Ranged-weapon "ready to fire" detection
                        tickRangedDraw(p, heldGearId, mh);
                    }

                    // Reconcile sweep (every 20 ticks) — cheap idempotent checks.
                    if (reconcile) {
                        // The sweep runs even for players that the cache marked as not relevant.
                        // That is how a player becomes relevant again within about a second, for
                        // example when Bloodthirst starts while their held item stays the same.
                        ensureFeedbackLoopsForEquipped(p);
                        VanillaAttributeSystem.refreshGearMaxHealthModifier(p);
                        // Relevance is recomputed from the item in the main hand right now.
                        refreshChargeRelevanceFor(p, p.getInventory().getItemInMainHand());
                    }
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    // ----------------------------------------------------------------
    // Charge-relevance cache — skip per-tick charge work for players who
    // can't be auto-firing anything
    // ----------------------------------------------------------------

    /** Relevant = the held main-hand weapon is in
     *  {@link #CHARGE_RELEVANT_MAINHAND_GEAR_IDS} or Bloodthirst is live. */
    private boolean isChargeRelevant(Player p, String heldGearId) {
        return CHARGE_RELEVANT_MAINHAND_GEAR_IDS.contains(heldGearId)
                || isBuffActive(p, "ztbow_bloodthirst");
    }

    /** Recompute + cache one player's charge relevance from the item in their main hand.
     *  Broken gear counts as no gear. Shared by the held/swap events and the 1 s
     *  reconcile sweep. */
    private void refreshChargeRelevanceFor(Player p, ItemStack mainHandItem) {
        // A null or meta-less item gives null meta, and both GearRegistry calls receive it that
        // way.
        ItemMeta meta = mainHandItem != null && mainHandItem.hasItemMeta()
                ? mainHandItem.getItemMeta() : null;
        String gearId = GearRegistry.isBroken(meta) ? null : GearRegistry.getGearId(meta);
        chargeRelevantCache.put(p.getUniqueId(), isChargeRelevant(p, gearId));
    }

    /** Hotbar change → re-evaluate from the item in the new slot. */
    @EventHandler
    public void onGearSkillItemHeld(PlayerItemHeldEvent e) {
        // Bukkit fires this event before the held slot changes, so getItemInMainHand would still
        // return the old item. The new slot is read directly instead, and an empty slot goes
        // through the null check in refreshChargeRelevanceFor.
        refreshChargeRelevanceFor(e.getPlayer(), e.getPlayer().getInventory().getItem(e.getNewSlot()));
    }

    /** Off-hand swap → re-evaluate from the item moving into the main hand. */
    @EventHandler
    public void onGearSkillSwapHands(PlayerSwapHandItemsEvent e) {
        // getMainHandItem on the swap event is the item that ends up in the main hand, the one
        // that was in the off hand.
        refreshChargeRelevanceFor(e.getPlayer(), e.getMainHandItem());
    }

    // ----------------------------------------------------------------
    // Tick-gated aesthetics / actions
    // ----------------------------------------------------------------

    /**
     * Bloodthirst dark-crimson aura ring around the wielder, drawn every 4 ticks.
     */
    private void tickThirstAura(Player p) {
        if (!isBuffActive(p, "ztbow_bloodthirst")) return;
        // Drawing every 4th tick gives about five frames a second.
        if (chargeLoopTick % 4 != 0) return;
        World w = p.getWorld();
        double radius = 3.0;
        int points = 16;
        // The ring turns by π/60 per tick and completes a full turn every 120 ticks. Since only
        // every 4th tick draws, each frame advances 12 degrees.
        double baseAngle = (chargeLoopTick % 120) * (Math.PI / 60);
        for (int i = 0; i < points; i++) {
            // 16 points spaced 22.5 degrees apart on a radius of 3 blocks, set 0.1 above the
            // player's feet.
            double angle = baseAngle + (2 * Math.PI * i / points);
            Location ringLoc = p.getLocation().add(
                    Math.cos(angle) * radius, 0.1, Math.sin(angle) * radius);
            // A count of 1 with zero offsets puts each dust mote exactly on its ring point.
            w.spawnParticle(Particle.DUST, ringLoc, 1, 0, 0, 0, 0,
                    new Particle.DustOptions(Color.fromRGB(150, 0, 40), 1.0f));
        }
    }

    // ----------------------------------------------------------------
    // Ranged draw tracking
    // ----------------------------------------------------------------

    /** Hold time (in ticks) a full draw needs: the gear's base cooldown in seconds × 20. */
    private long requiredHoldTicks(String gearId) {
        // For example, a base cooldown of 1.5 seconds needs a hold of 30 ticks.
        return Math.round(BASE_COOLDOWNS.get(gearId) * 20.0);
    }

    /** Minimum draw fraction for a proc; ztbow_daedric procs at half draw. */
    private float minProcFraction(String gearId) {
        return "ztbow_daedric".equals(gearId) ? 0.5f : 1.0f;
    }

    /** Fraction of the required hold the wielder has drawn so far (0 when not drawing). */
    private float rangedHoldFraction(Player wielder, String gearId) {
        Long startTick = rangedDrawStartTick.get(wielder.getUniqueId());
        if (startTick == null) return 0.0f;
        // Clamped at zero so the fraction is never negative. For example, a start at tick 200 with
        // the counter at 215 and 30 ticks required gives 0.5.
        long held = Math.max(0L, chargeLoopTick - startTick);
        long required = requiredHoldTicks(gearId);
        // A zero requirement counts as fully drawn.
        return required > 0L ? (float) held / required : 1.0f;
    }

    private void spawnRangedChargeParticles(GearFxUtils.GearTheme theme, World w, Location tip) {
        // Dust-type themes pass their DustOptions straight to spawnParticle. Other themes go
        // through GearFxUtils.spawnSafe with a small speed of 0.01.
        if (theme.chargeDust() != null) {
            w.spawnParticle(theme.chargeParticle(), tip, 2, 0.05, 0.05, 0.05, 0, theme.chargeDust());
        } else {
            GearFxUtils.spawnSafe(w, theme.chargeParticle(), tip, 2, 0.05, 0.05, 0.05, 0.01);
        }
    }

    private void spawnRangedReadyBurst(GearFxUtils.GearTheme theme, World w, Location tip) {
        if (theme.readyDust() != null) {
            w.spawnParticle(theme.readyParticle(), tip, 8, 0.1, 0.1, 0.1, 0, theme.readyDust());
        } else {
            GearFxUtils.spawnSafe(w, theme.readyParticle(), tip, 8, 0.1, 0.1, 0.1, 0.02);
        }
        // The ready sound plays in both particle branches.
        w.playSound(tip, theme.readySound(), theme.readySoundVolume(), theme.readySoundPitch());
    }

    /**
     * Charge particles while a ranged weapon is being drawn; gated bows get a one-time
     * ready burst once fully drawn. Draw state is reset when the player stops drawing.
     */
    private void tickRangedDraw(Player p, String gearId, ItemStack mh) {
        UUID pid = p.getUniqueId();
        // The player must be raising their hand, meaning drawing or using the item, while holding
        // a listed ranged id. Otherwise execution falls through to the reset at the end.
        if (gearId != null && RANGED_DRAW_GEAR_IDS.contains(gearId) && p.isHandRaised()) {
            GearFxUtils.GearTheme theme = GearFxUtils.THEMES.get(gearId);
            // With no theme the method returns early, and the draw state is left as it is.
            if (theme == null) return;
            World w = p.getWorld();
            Location tip = GearFxUtils.weaponPoint(p);
            boolean bow = mh.getType() == Material.BOW;
            if (bow && FULL_DRAW_GATED_BOWS.contains(gearId)) {
                // putIfAbsent keeps the first tick of a continuous draw, so holding longer moves
                // the fraction toward 1.
                rangedDrawStartTick.putIfAbsent(pid, chargeLoopTick);
                // For example, with 30 ticks required and a start at tick 200, the draw is ready
                // from tick 230 on.
                boolean ready = rangedHoldFraction(p, gearId) >= 1.0f;
                if (!ready) {
                    if (chargeLoopTick % 4 == 0) spawnRangedChargeParticles(theme, w, tip);
                } else if (!Boolean.TRUE.equals(rangedReadyFired.get(pid))) {
                    rangedReadyFired.put(pid, true);
                    spawnRangedReadyBurst(theme, w, tip);
                }
            } else if (!bow && !isOnCooldown(p, gearId)) {
                // Crossbows: charge particles until a projectile is loaded.
                ItemMeta meta = mh.getItemMeta();
                // Once a projectile is loaded, the charge particles stop. While the crossbow is on
                // cooldown, nothing is shown.
                boolean charged = meta instanceof CrossbowMeta cbMeta && cbMeta.hasChargedProjectiles();
                if (!charged && chargeLoopTick % 4 == 0) spawnRangedChargeParticles(theme, w, tip);
            }
            // Returning here keeps the draw start tick and ready flag for as long as the hand
            // stays raised.
            return;
        }
        // Any tick without an active draw, including a broken or switched item, resets the draw,
        // so the next draw starts timing from zero.
        rangedReadyFired.remove(pid);
        rangedDrawStartTick.remove(pid);
    }

    // ----------------------------------------------------------------
    // Feedback loops
    // ----------------------------------------------------------------

    /**
     * Start feedback-loop tasks for every equipped id that has a
     * {@link #BASE_COOLDOWNS} entry and a theme but no live {@link #feedbackLoops} task.
     * Called from the reconcile sweep.
     *
     * @param player the player to sync
     */
    private void ensureFeedbackLoopsForEquipped(Player player) {
        // This may be null for a player with no feedback loops yet. The check below treats that
        // the same as a missing id.
        Map<String, BukkitTask> loops = feedbackLoops.get(player.getUniqueId());
        // The six gear slots checked: main hand, off hand and the four armour pieces. Empty slots
        // give null and are skipped.
        String[] ids = {
                mainHand(player),
                GearRegistry.getGearId(player.getInventory().getItemInOffHand()),
                helm(player), chest(player), legs(player), boots(player)
        };
        for (String id : ids) {
            if (id == null) continue;
            // Only gear with a cooldown entry has feedback.
            if (!BASE_COOLDOWNS.containsKey(id)) continue;
            // Only gear with a theme emits the visual.
            if (!GearFxUtils.THEMES.containsKey(id)) continue;
            // A loop is started only when the map has no entry for this id, so repeated sweeps do
            // not stack duplicate tasks.
            if (loops == null || !loops.containsKey(id)) startFeedbackLoop(player, id);
        }
    }

    /** Clear a player's charge progress for one skill. */
    private void clearChargeProgress(UUID pid, String gearId) {
        // Each of the three maps is checked on its own, since a player can have entries in some
        // and not in others. The per-player inner maps are kept even if they end up empty.
        Map<String, Integer> t = chargeTicks.get(pid);
        if (t != null) t.remove(gearId);
        Map<String, Location> l = chargeLastLoc.get(pid);
        if (l != null) l.remove(gearId);
        Map<String, Integer> s = chargeStillTicks.get(pid);
        if (s != null) s.remove(gearId);
    }

}
