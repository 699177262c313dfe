package github.eremiyuh.riftforged.structureeventsoverworld;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Particle and sound effects for a structure boss summoning: a channeled
 * sphere of particles that shrinks toward the vortex, followed by a one-shot
 * landing burst. Themed per boss type.
 */
public final class StructureBossRitualFx {

    /**
     * With a 5-tick step this gives 20 steps, and the last step brings the radius to exactly 0.
     */
    private static final long CHANNEL_DURATION_TICKS = 100L; // 5s
    private static final long CHANNEL_STEP_TICKS = 5L;
    /** Outer radius of the channeling particle sphere, gathers toward the vortex
     * center over {@link #CHANNEL_DURATION_TICKS}. */
    private static final double START_RADIUS = 8.0;
    /** Points on the sphere shell, evenly spaced on a spiral over its surface. */
    private static final int SPHERE_POINTS = 44;
    /** Fibonacci-sphere increment (golden angle), evenly distributes points
     * over a sphere's surface without clustering at the poles. */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0 - Math.sqrt(5.0));

    private StructureBossRitualFx() {}

    /** Theme particle, color-dust, and sound set per boss archetype. */
    record BossSummonFx(
            Particle ringParticle,
            Particle.DustOptions ringDust,
            Particle coreParticle,
            Sound channelSound,
            Sound spawnSound,
            Sound spawnSoundSecondary
    ) {
        private static Particle.DustOptions dust(int r, int g, int b, float size) {
            return new Particle.DustOptions(Color.fromRGB(r, g, b), size);
        }

        static BossSummonFx of(EntityType bossType) {
            // A null boss type throws here, as a switch on an enum does, rather than falling to
            // the default theme.
            return switch (bossType) {
                case PIGLIN_BRUTE -> new BossSummonFx(Particle.DUST,
                        dust(255, 140, 0, 1.3F), Particle.FLAME,
                        Sound.BLOCK_FIRE_AMBIENT,
                        Sound.ENTITY_BLAZE_SHOOT, Sound.ENTITY_GENERIC_EXPLODE);
                case ZOMBIFIED_PIGLIN -> new BossSummonFx(Particle.DUST,
                        dust(212, 175, 55, 1.3F), Particle.SOUL_FIRE_FLAME,
                        Sound.ENTITY_ZOMBIFIED_PIGLIN_AMBIENT,
                        Sound.ENTITY_ZOMBIFIED_PIGLIN_ANGRY, Sound.BLOCK_PORTAL_TRIGGER);
                case RAVAGER -> new BossSummonFx(Particle.DUST,
                        dust(140, 30, 20, 1.4F), Particle.CRIT,
                        Sound.ENTITY_RAVAGER_STEP,
                        Sound.ENTITY_RAVAGER_ROAR, Sound.ENTITY_GENERIC_EXPLODE);
                case EVOKER -> new BossSummonFx(Particle.DUST,
                        dust(140, 40, 200, 1.3F), Particle.WITCH,
                        Sound.ENTITY_EVOKER_PREPARE_SUMMON,
                        Sound.ENTITY_EVOKER_CAST_SPELL, Sound.ENTITY_EVOKER_PREPARE_ATTACK);
                case WARDEN -> new BossSummonFx(Particle.SCULK_SOUL,
                        null, Particle.SONIC_BOOM,
                        Sound.ENTITY_WARDEN_HEARTBEAT,
                        Sound.ENTITY_WARDEN_ROAR, Sound.ENTITY_WARDEN_SONIC_BOOM);
                case WITCH -> new BossSummonFx(Particle.DUST,
                        dust(120, 40, 160, 1.3F), Particle.WITCH,
                        Sound.ENTITY_WITCH_CELEBRATE,
                        Sound.ENTITY_WITCH_AMBIENT, Sound.BLOCK_BREWING_STAND_BREW);
                // Generic fallback for any other boss type.
                default -> new BossSummonFx(Particle.DUST,
                        dust(180, 180, 180, 1.2F), Particle.SMOKE,
                        Sound.BLOCK_AMETHYST_BLOCK_CHIME,
                        Sound.ENTITY_WITHER_SPAWN, Sound.ENTITY_GENERIC_EXPLODE);
            };
        }
    }

    /**
     * Channels a shrinking particle sphere around {@code vortex} over
     * {@link #CHANNEL_DURATION_TICKS}, then runs {@code onComplete}.
     */
    public static void playChannel(JavaPlugin plugin, World world,
                                   Location vortex, EntityType bossType, Runnable onComplete) {
        BossSummonFx fx = BossSummonFx.of(bossType);
        world.playSound(vortex, fx.channelSound(), 1.5F, 0.6F);
        new BukkitRunnable() {
            long elapsed = 0L;
            double rotation = 0.0;

            @Override
            public void run() {
                elapsed += CHANNEL_STEP_TICKS;
                // Runs from 0.05 on the first step to 1.0 on the last. It drives the shrinking
                // radius, the core particle count (2 up to 12) and the rising channel pitch (0.65
                // up to 1.6).
                double progress = elapsed / (double) CHANNEL_DURATION_TICKS;
                double currentRadius = START_RADIUS * (1.0 - progress);
                rotation += Math.PI / 6.0; // 30 degrees per step spin

                // Fill the whole sphere shell, spiraling inward toward the
                // vortex over the channel, rather than a single ring.
                for (int i = 0; i < SPHERE_POINTS; i++) {
                    // Fibonacci-sphere latitude runs from +1 at i = 0 down to -1 at i = 43.
                    // Dividing by SPHERE_POINTS - 1 makes both poles included, so this needs at
                    // least 2 points.
                    double y = 1.0 - (2.0 * i) / (SPHERE_POINTS - 1.0);
                    // Clamped at 0 so floating-point rounding at the poles never takes the square
                    // root of a small negative number.
                    double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
                    // Adding the per-step rotation spins the whole shell 30 degrees each step
                    // while keeping the golden-angle spacing.
                    double theta = GOLDEN_ANGLE * i + rotation;
                    double dirX = Math.cos(theta) * r;
                    double dirZ = Math.sin(theta) * r;
                    Location point = vortex.clone().add(
                            dirX * currentRadius, y * currentRadius, dirZ * currentRadius);
                    // For the Warden theme ringDust is null, and the particle is SCULK_SOUL, which
                    // takes no dust data.
                    world.spawnParticle(fx.ringParticle(), point, 1, 0, 0, 0, 0, fx.ringDust());
                }
                world.spawnParticle(fx.coreParticle(), vortex, (int) (2 + progress * 10),
                        0.15, 0.15, 0.15, 0.01);
                world.playSound(vortex, fx.channelSound(), 1.0F, 0.6F + (float) progress);

                // Cancelled before running the callback so the timer can never fire again after
                // completion. onComplete runs exactly once, on the main thread.
                if (elapsed >= CHANNEL_DURATION_TICKS) {
                    cancel();
                    onComplete.run();
                }
            }
        }.runTaskTimer(plugin, CHANNEL_STEP_TICKS, CHANNEL_STEP_TICKS);
    }

    /** One-shot burst at the vortex and on the ground as the boss lands. */
    public static void playLandingBurst(World world, Location ground, Location vortex, EntityType bossType) {
        BossSummonFx fx = BossSummonFx.of(bossType);
        world.spawnParticle(Particle.EXPLOSION, vortex, 2, 0.3, 0.3, 0.3, 0);
        world.playSound(vortex, fx.spawnSoundSecondary(), 1.3F, 0.9F);
        world.spawnParticle(Particle.EXPLOSION, ground, 3, 0.3, 0.3, 0.3, 0);
        // The sonic-boom particle is spawned on the ground for every boss type, not only for the
        // Warden theme.
        world.spawnParticle(Particle.SONIC_BOOM, ground, 1);
        world.playSound(ground, fx.spawnSound(), 1.5F, 0.8F);
    }

}
