/*
 * Collects living entities near a point for boss skills, and applies knockback and feedback to
 * them. nearbyPlayersAndDeviants builds the base list. The two wider queries extend it with
 * untagged mobs that target the boss, or with the tracker's current threat. Both knockback helpers
 * use resistance, which reads knockback or explosion-knockback resistance clamped to 0..1 and
 * shrinks the velocity by that fraction. sendFeedback reaches players directly and other entities
 * through their online owner.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.deviant.DeviantSkullRegistry;
import github.eremiyuh.riftforged.rifttest.RiftDynamicMapManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class BossSkillTargetUtils {

    /**
     * Players come only from the given world, while deviants are looked up by UUID across the
     * server and so need their own world check. Distances are compared squared: radius 8 gives 64,
     * and a negative radius behaves like its absolute value.
     */
    public static List<LivingEntity> nearbyPlayersAndDeviants(
            World world,
            Location center,
            double radius) {
        List<LivingEntity> result = new ArrayList<>();
        double radiusSq = radius * radius;

        for (Player p : world.getPlayers()) {
            if (p.getLocation().distanceSquared(center) <= radiusSq) result.add(p);
        }

        for (UUID uuid : DeviantSkullRegistry.getAllEntities()) {
            Entity e = Bukkit.getEntity(uuid);
            // Bukkit.getEntity yields null for unloaded entities, which fails the instanceof test.
            // The world check runs before distanceSquared because Location.distanceSquared throws
            // for locations in different worlds.
            if (e instanceof LivingEntity le && !le.isDead() && e.getWorld().equals(world)
                    && le.getLocation().distanceSquared(center) <= radiusSq) {
                result.add(le);
            }
        }

        return result;
    }

    /**
     * Nearby attack targets plus untagged mobs currently targeting the boss.
     */
    public static List<LivingEntity> nearbyPlayersDeviantsAndThreats(
            World world,
            Location center,
            double radius,
            LivingEntity boss) {
        List<LivingEntity> result = nearbyPlayersAndDeviants(world, center, radius);
        double radiusSq = radius * radius;
        // getNearbyEntities searches a cube of half-size radius, so the squared test below trims
        // it to a sphere. With radius 10, a mob offset (9, 9, 0) is inside the box, but 162
        // exceeds 100.
        for (Entity entity : world.getNearbyEntities(center, radius, radius, radius)) {
            if (!(entity instanceof Mob mob) || mob.equals(boss)) continue;
            if (mob.getTarget() == null || !mob.getTarget().equals(boss)) continue;
            if (RiftDynamicMapManager.isTaggedMob(mob)) continue;
            if (mob.getLocation().distanceSquared(center) <= radiusSq) result.add(mob);
        }
        return result;
    }

    /**
     * Nearby attack targets plus the boss's tracked threat, if it is still
     * valid and within the radius.
     */
    public static List<LivingEntity> nearbyPlayersDeviantsAndTrackedThreat(
            World world,
            Location center,
            double radius,
            LivingEntity boss,
            long now) {
        List<LivingEntity> result = nearbyPlayersAndDeviants(world, center, radius);
        LivingEntity threat = WorldBossThreatTracker.getValidThreat(boss, now);
        // The contains check keeps a threat that was already found as a player or deviant from
        // being listed twice.
        if (threat != null
                && !result.contains(threat)
                && threat.getLocation().distanceSquared(center) <= radius * radius) {
            result.add(threat);
        }
        return result;
    }

    /**
     * Add to the victim's current velocity instead of blending or replacing it.
     * The impulse is scaled down by the target's knockback resistance.
     */
    public static Vector scaledKnockback(LivingEntity target, Vector impulse, boolean explosion) {
        // The impulse is cloned, so the caller's vector is not scaled in place. With resistance
        // 0.4, an impulse of (0, 1, 0) adds 0.6 to the current Y velocity.
        return target.getVelocity().add(impulse.clone().multiply(1.0 - resistance(target, explosion)));
    }

    public static Vector scaledKnockback(LivingEntity target, Vector impulse, boolean explosion, double maxUpwardVelocity) {
        Vector result = scaledKnockback(target, impulse, explosion);
        // Only Y above the cap is lowered; downward Y, X and Z are kept.
        if (result.getY() > maxUpwardVelocity) result.setY(maxUpwardVelocity);
        return result;
    }

    public static final double MAX_TWO_BLOCK_LAUNCH_VELOCITY = 0.55;

    /**
     * Replaces the target's velocity, scaled down by its knockback resistance.
     * Fully resistant targets are left untouched.
     */
    public static void applyAbsoluteKnockback(
            LivingEntity target,
            Vector absoluteVelocity,
            boolean explosion) {
        // With resistance 0.25, (1, 0.5, 0) becomes (0.75, 0.375, 0). At 1.0 the target keeps its
        // current velocity.
        double resist = resistance(target, explosion);
        if (resist >= 1.0) return;
        target.setVelocity(resist <= 0.0
                ? absoluteVelocity
                : absoluteVelocity.clone().multiply(1.0 - resist));
    }

    private static double resistance(LivingEntity target, boolean explosion) {
        Attribute attr = explosion
                ? Attribute.EXPLOSION_KNOCKBACK_RESISTANCE
                : Attribute.KNOCKBACK_RESISTANCE;
        AttributeInstance inst = target.getAttribute(attr);
        // A missing attribute counts as no resistance. A value of 1.5 acts as full immunity and
        // -0.2 as none.
        return inst == null ? 0.0 : Math.max(0.0, Math.min(1.0, inst.getValue()));
    }

    public static void sendFeedback(LivingEntity target, String message) {
        if (target instanceof Player p) {
            p.sendActionBar(message);
            return;
        }
        // Non-player targets see the message only through an online owner, with a prefix; with no
        // owner it is dropped.
        Player owner = DeviantEntityListener.resolveOwnerOnline(target);
        if (owner != null) owner.sendActionBar("[Deviant] " + message);
    }
}
