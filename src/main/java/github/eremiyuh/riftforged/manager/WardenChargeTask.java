/*
 * Drives a warden's charge attack. A timer runs once per tick for 100 ticks, showing progress to
 * nearby players and particles that thicken as the charge fills. It then releases a scream that
 * halves nearby health, heals the warden, draws an expanding particle ring and calls the
 * completion callback. A static map keyed by warden UUID records which wardens are charging, and
 * the world-boss skill lock is marked busy for the same span. start registers both, and cleanup
 * clears them when the charge ends or when the warden becomes invalid or dies.
 */
package github.eremiyuh.riftforged.manager;

import github.eremiyuh.riftforged.playerrpg.MobHealthScoreboard;
import github.eremiyuh.riftforged.playerrpg.MonsterStatCalculator;
import github.eremiyuh.riftforged.playerrpg.WorldBossBarManager;
import github.eremiyuh.riftforged.playerrpg.WorldBossSkillLock;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Warden;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class WardenChargeTask extends BukkitRunnable {

    /**
     * Holds a warden's UUID from start until cleanup, and that entry is what isCharging reports.
     */
    private static final Map<UUID, WardenChargeTask> activeTasks = new ConcurrentHashMap<>();

    private static final int CHARGE_DURATION_TICKS    = 100;
    private static final int ACTION_BAR_INTERVAL_TICKS = 5;
    private static final double WARNING_RADIUS        = 30.0;
    private static final double SHOCKWAVE_RADIUS      = 4.0;

    private final JavaPlugin plugin;
    private final Warden warden;
    private final Consumer<Warden> onComplete;
    /**
     * Ticks elapsed since start, incremented once per run before any threshold check.
     */
    private int progress = 0;

    public WardenChargeTask(JavaPlugin plugin, Warden warden, Consumer<Warden> onComplete) {
        this.plugin     = plugin;
        this.warden     = warden;
        this.onComplete = onComplete;
    }

    public static boolean isCharging(UUID wardenId) {
        return activeTasks.containsKey(wardenId);
    }

    public void start() {
        activeTasks.put(warden.getUniqueId(), this);
        WorldBossSkillLock.markBusy(warden.getUniqueId());
        // One-tick delay, then every tick, so a full charge takes 100 runs.
        this.runTaskTimer(plugin, 1L, 1L);
    }

    @Override
    public void run() {
        // A removed or dead warden stops without screaming or calling onComplete, but still
        // releases the map entry and the skill lock.
        if (!warden.isValid() || warden.isDead()) {
            cleanup();
            return;
        }

        progress++;
        // Integer percent, for example progress 37 gives 3700 / 100 = 37; min caps the value at
        // 100.
        int percent = Math.min(100, (progress * 100) / CHARGE_DURATION_TICKS);

        // Every fifth tick, giving 20 action-bar updates over a full charge, the last one at 100%.
        if (progress % ACTION_BAR_INTERVAL_TICKS == 0) {
            broadcastProgress(percent);
        }

        spawnChargeParticles(percent);

        // The scream runs before cleanup, so isCharging still reports true while onComplete
        // executes.
        if (progress >= CHARGE_DURATION_TICKS) {
            triggerScream();
            cleanup();
        }
    }

    // Shows the charge percentage to players within the horizontal warning radius.
    private void broadcastProgress(int percent) {
        // A player standing 30 blocks directly above the warden still gets the bar, because only
        // horizontal distance counts.
        Location origin = warden.getLocation().clone();
        origin.setY(0.0);
        String bar = "\u00a75" + warden.getName() + " is charging... \u00a7d" + percent + "%";
        for (Player player : warden.getWorld().getPlayers()) {
            Location playerLoc = player.getLocation().clone();
            playerLoc.setY(0.0);
            if (origin.distanceSquared(playerLoc) <= WARNING_RADIUS * WARNING_RADIUS) {
                player.sendActionBar(bar);
            }
        }
    }

    private void spawnChargeParticles(int percent) {
        Location loc = warden.getLocation().add(0.0, 1.0, 0.0);
        // Particle count rises from 1 at 0% to 11 at 100%.
        int count = 1 + (percent / 10);
        try {
            loc.getWorld().spawnParticle(Particle.SCULK_SOUL, loc, count, 0.4, 0.6, 0.4, 0.0);
        } catch (Exception ignored) {}
    }

    // ------------------------------------------------------------------
    // Scream
    //   - Every living entity in range has its health halved
    //   - Warden heal: only damage dealt to players counts
    // ------------------------------------------------------------------
    private void triggerScream() {
        Location center = warden.getLocation();

        try {
            center.getWorld().playSound(center, Sound.ENTITY_WARDEN_ROAR, 2.0f, 1.0f);
            center.getWorld().spawnParticle(Particle.SONIC_BOOM, center, 1);
            center.getWorld().spawnParticle(
                Particle.DRAGON_BREATH, center,
                100, 3.0, 1.0, 3.0, 0.1, 1.0f
            );
        } catch (Exception ignored) {}

        double drainedFromPlayers = 0.0;

        for (Entity entity : center.getWorld().getNearbyEntities(center, SHOCKWAVE_RADIUS, SHOCKWAVE_RADIUS, SHOCKWAVE_RADIUS)) {
            if (entity.equals(warden)) continue;
            if (!(entity instanceof LivingEntity)) continue;
            // The cube query is narrowed to a sphere of radius 4 around the scream location.
            if (entity.getLocation().distanceSquared(center) > SHOCKWAVE_RADIUS * SHOCKWAVE_RADIUS) continue;

            LivingEntity living = (LivingEntity) entity;
            double oldHealth = living.getHealth();
            double newHealth = oldHealth / 2.0;

            living.setHealth(newHealth);

            if (living instanceof Player) {
                // A player at 20 health drops to 10, adding 10 to the drain; non-player losses
                // never heal the warden.
                drainedFromPlayers += oldHealth - newHealth;
            } else if (living instanceof Monster livingMonster && MonsterStatCalculator.isWorldBossTier(livingMonster)) {
                WorldBossBarManager.setHealth(living, newHealth);
            } else {
                MobHealthScoreboard.update(plugin, living, newHealth);
            }
        }

        if (drainedFromPlayers > 0.0) {
            double maxHealth = warden.getAttribute(Attribute.MAX_HEALTH).getValue();
            // The heal is capped at max health, so a warden at 480 of 500 draining 30 ends at 500,
            // not 510.
            double healedWarden = Math.min(maxHealth, warden.getHealth() + drainedFromPlayers);
            warden.setHealth(healedWarden);

            // The warden's display is refreshed the same way as the mobs it hit, by boss bar or by
            // scoreboard.
            if (MonsterStatCalculator.isWorldBossTier(warden)) {
                WorldBossBarManager.setHealth(warden, healedWarden);
            } else {
                MobHealthScoreboard.update(plugin, warden, healedWarden);
            }
        }

        spawnShockwaveRing(center);

        if (onComplete != null) {
            onComplete.accept(warden);
        }
    }

    private void spawnShockwaveRing(Location center) {
        World world = center.getWorld();
        new BukkitRunnable() {
            int step = 0;
            // Steps run from 0 to 4 inclusive, so the ring grows one block per tick over five
            // ticks, then cancels itself.
            final int maxSteps = (int) SHOCKWAVE_RADIUS;

            @Override
            public void run() {
                if (step > maxSteps) {
                    cancel();
                    return;
                }

                double radius = step;
                // Uses at least 12 points: radius 4 gives 32, and radius 0 puts all 12 at the
                // center.
                int points = Math.max(12, (int) (radius * 8));

                for (int i = 0; i < points; i++) {
                    double angle = (2.0 * Math.PI / points) * i;
                    double x = center.getX() + radius * Math.cos(angle);
                    double z = center.getZ() + radius * Math.sin(angle);
                    // Uses the captured scream location, so the ring stays put even if the warden
                    // moves.
                    Location point = new Location(world, x, center.getY() + 0.15, z);
                    try {
                        // A count of 0 with zero offsets places exactly one particle at each
                        // point, with no random spread.
                        world.spawnParticle(Particle.SCULK_SOUL, point, 0, 0.0, 0.0, 0.0, 0.01);
                    } catch (Exception ignored) {}
                }

                step++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void cleanup() {
        // Removing the entry, clearing the lock and cancelling together end the charge for both
        // the finished and the aborted path.
        activeTasks.remove(warden.getUniqueId());
        WorldBossSkillLock.clearBusy(warden.getUniqueId());
        this.cancel();
    }
}
