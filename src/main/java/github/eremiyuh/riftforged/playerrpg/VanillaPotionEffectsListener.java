package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.deviant.DeviantRpgCombatListener;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.potion.PotionEffect;

/**
 * Applies INT's potion-related bonuses at the moment an effect lands on something. Two hooks:
 *
 * <ul>
 *   <li>{@link #onPotionEffectApply}: multiplies a player's own beneficial potion-effect duration by
 *       {@link VanillaAttributeSystem#intPotionDurationMultiplier}. Cancels and re-adds the effect
 *       with a longer duration rather than mutating the live effect in place ({@code PotionEffect}
 *       is immutable) — guarded by {@link #durationScaleInProgress} so the re-add itself
 *       doesn't re-enter this handler.</li>
 *   <li>{@link #onRegainHealth}: adds {@link VanillaAttributeSystem#intHealBonus} flat HP to
 *       {@link EntityRegainHealthEvent.RegainReason#MAGIC} healing a player (or their deviant)
 *       receives.</li>
 * </ul>
 */
public class VanillaPotionEffectsListener implements Listener {

    private final PlayerProfileManager profileManager;
    /** Player UUIDs currently mid-way through cancelling+re-adding their own potion effect for a duration scale; prevents that re-entry from re-triggering {@link #onPotionEffectApply} and double-scaling. */
    private final Set<UUID> durationScaleInProgress = new HashSet<>();

    public VanillaPotionEffectsListener(PlayerProfileManager profileManager) {
        this.profileManager = profileManager;
    }

    /**
     * Players use their own profile; a deviant borrows its online owner's INT; anything else gets
     * no bonus.
     */
    private UserProfile resolveIntSource(LivingEntity healed) {
        if (healed instanceof Player p) {
            return profileManager.getProfile(p.getName());
        }
        if (DeviantEntityListener.isDeviantEntityStatic(healed)) {
            UUID ownerUUID = DeviantRpgCombatListener.getMasterFor(healed.getUniqueId());
            // An offline owner gives null, so the deviant gets no INT bonus.
            Player owner = ownerUUID != null ? Bukkit.getPlayer(ownerUUID) : null;
            return owner != null ? profileManager.getProfile(owner.getName()) : null;
        }
        return null;
    }

    @EventHandler
    public void onRegainHealth(EntityRegainHealthEvent event) {
        if (event.getRegainReason() != EntityRegainHealthEvent.RegainReason.MAGIC) {
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity healed)) {
            return;
        }
        UserProfile intSource = resolveIntSource(healed);
        if (intSource == null) {
            return;
        }
        double bonus = VanillaAttributeSystem.intHealBonus(intSource);
        if (bonus > 0) {
            // Added after vanilla's amount is computed, so the bonus is flat regardless of potion
            // strength.
            event.setAmount(event.getAmount() + bonus);
        }
    }

    @EventHandler
    public void onPotionEffectApply(EntityPotionEffectEvent event) {
        if (event.getAction() != EntityPotionEffectEvent.Action.ADDED) {
            return;
        }
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // The re-add below fires this event again for the same player; skipping it stops the
        // duration being scaled twice.
        if (durationScaleInProgress.contains(player.getUniqueId())) {
            return;
        }
        PotionEffect newEffect = event.getNewEffect();
        // Only beneficial effects are lengthened; harmful ones keep their duration.
        if (newEffect == null || GearSkillListener.isNegative(newEffect.getType())) {
            return;
        }
        UserProfile profile = profileManager.getProfile(player.getName());
        if (profile == null || profile.getVInt() <= 0) {
            return;
        }
        double multiplier = VanillaAttributeSystem.intPotionDurationMultiplier(profile);
        // Example: 50 INT gives 1 + 2.0 * 50 / 99 ≈ 2.01, so a 200-tick effect becomes 402 ticks.
        int scaledDuration = (int) Math.round(newEffect.getDuration() * multiplier);
        // Skips re-adding when rounding gives no gain, e.g. very short effects or INT too low.
        if (scaledDuration <= newEffect.getDuration()) {
            return;
        }
        // Cancel first, then add the longer copy, so only the scaled effect ends up on the player.
        event.setCancelled(true);
        durationScaleInProgress.add(player.getUniqueId());
        try {
            player.addPotionEffect(new PotionEffect(
                    newEffect.getType(),
                    scaledDuration,
                    newEffect.getAmplifier(),
                    newEffect.isAmbient(),
                    newEffect.hasParticles(),
                    newEffect.hasIcon()
            ));
        } finally {
            // Cleared in finally so a failing add cannot leave the player permanently excluded
            // from scaling.
            durationScaleInProgress.remove(player.getUniqueId());
        }
    }
}
