package github.eremiyuh.riftforged.utils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Shared particle effect helpers for gear: lingering particles at a location or
 * on an entity, fading arrow trails, line connectors for multi-hit attacks,
 * sphere outlines and per-gear particle/sound themes.
 */
public final class GearFxUtils {
    private GearFxUtils() {}

    /** Trail points closer than this to the launch location are not drawn. */
    private static final double TRAIL_DEAD_ZONE_RADIUS = 1.5;

    /**
     * Cap on how many arrow trails can be alive at once; when exceeded, the
     * oldest trail is cancelled.
     */
    private static final int MAX_CONCURRENT_ARROW_TRAILS = 60;

    // ---------- Lingering particles ----------

    /**
     * Spawns {@code count} {@code particle}s at {@code location} every
     * {@code intervalTicks} until {@code durationTicks} have passed.
     */
    public static void lingerAtLocation(Plugin plugin, Location location, Particle particle,
                                        int count, double dx, double dy, double dz,
                                        Particle.DustOptions dustOptions, long intervalTicks, long durationTicks) {
        new BukkitRunnable() {
            long elapsed = 0;

            @Override
            public void run() {
                World world = location.getWorld();
                // Stops when the location's world is gone, since there is nowhere left to spawn
                // particles.
                if (world == null || elapsed >= durationTicks) {
                    cancel();
                    return;
                }
                if (dustOptions != null)
                    world.spawnParticle(particle, location, count, dx, dy, dz, 0, dustOptions);
                else
                    world.spawnParticle(particle, location, count, dx, dy, dz, 0.02);
                // Elapsed advances by the interval, not by 1, because the timer only fires once
                // per interval. For example, interval 5 and duration 40 gives 8 bursts.
                elapsed += intervalTicks;
            }
        }.runTaskTimer(plugin, intervalTicks, intervalTicks);
    }

    /**
     * Keeps spawning {@code particle} one block above the entity's position for
     * {@code durationTicks}, or until the entity dies or becomes invalid.
     */
    public static void lingerOnEntity(Plugin plugin, LivingEntity victim, Particle particle,
                                      int count, double dx, double dy, double dz,
                                      long intervalTicks, long durationTicks) {
        lingerOnEntity(plugin, victim, particle, count, dx, dy, dz, intervalTicks, durationTicks, null);
    }

    public static void lingerOnEntity(Plugin plugin, LivingEntity victim, Particle particle,
                                      int count, double dx, double dy, double dz,
                                      long intervalTicks, long durationTicks,
                                      Particle.DustOptions dustOptions) {
        new BukkitRunnable() {
            long elapsed = 0;

            @Override
            public void run() {
                // Checked before spawning so a dead or removed entity never gets another burst at
                // its last position.
                if (victim.isDead() || !victim.isValid() || elapsed >= durationTicks) {
                    cancel();
                    return;
                }
                // getLocation is read fresh every run so the particles follow the entity as it
                // moves.
                Location spot = victim.getLocation().add(0, 1, 0);
                if (dustOptions != null)
                    victim.getWorld().spawnParticle(particle, spot, count, dx, dy, dz, 0, dustOptions);
                else
                    victim.getWorld().spawnParticle(particle, spot, count, dx, dy, dz, 0.01);
                elapsed += intervalTicks;
            }
        }.runTaskTimer(plugin, intervalTicks, intervalTicks);
    }

    // ---------- Arrow trails ----------

    private static final Deque<BukkitRunnable> activeArrowTrails = new ArrayDeque<>();

    /**
     * Lets the arrow leave particles along its flight path, each point lingering
     * for {@code spec.lingerTicks}. The arrow position is sampled every tick and
     * the gap to the previous sample is filled by interpolation (at most 40
     * steps per tick). The trail stops growing once the arrow lands, dies or has
     * flown for 200 ticks, and ends when all points have faded.
     */
    public static void arrowTrail(Plugin plugin, Arrow arrow, ArrowTrail spec, Location shooterOrigin) {
        final BukkitRunnable task = new BukkitRunnable() {
            /** All particle positions along the flight path still alive + their birth tick. */
            final Deque<Location> points = new ArrayDeque<>();
            // Parallel to points: both deques are always appended and polled together, so the i-th
            // age is the birth tick of the i-th point. The render loop relies on this to pair them
            // by iterating both in step.
            final Deque<Long> ages = new ArrayDeque<>();
            // Interpolation starts from the launch location rather than the arrow, so the first
            // tick fills the gap from the shooter to where the arrow already is.
            Location lastLoc = shooterOrigin.clone();
            long tick = 0;

            @Override
            public void run() {
                tick++;
                // The 200-tick cap stops new points even for an arrow that is still airborne;
                // existing points still fade out normally afterwards.
                boolean flying = arrow.isValid()
                        && !arrow.isDead()
                        && !arrow.isOnGround()
                        && tick < 20 * 10;

                if (flying) {
                    Location loc = arrow.getLocation();
                    // Interpolation runs only when the previous sample is in the same world as the
                    // arrow; otherwise the current position is added as a single point, so a world
                    // change never draws a line across worlds.
                    if (lastLoc != null && lastLoc.getWorld().equals(loc.getWorld())) {
                        double dist = lastLoc.distance(loc);
                        // Step count is the distance divided by the spacing, rounded up and
                        // clamped to 1..40. For example, a 3-block gap at spacing 0.25 gives 12
                        // points, while a 20-block gap at the same spacing would need 80 and is
                        // capped at 40, so fast arrows get sparser points rather than unbounded
                        // work per tick.
                        int steps = Math.min(40, Math.max(1, (int) Math.ceil(dist / spec.spacing())));
                        // Each step is one equal slice of the movement vector, so after the loop
                        // the last point lands on the arrow's current position.
                        Vector step = loc.clone().subtract(lastLoc).toVector().multiply(1.0 / steps);
                        Location lastPoint = lastLoc.clone();
                        for (int i = 0; i < steps; i++) {
                            lastPoint = lastPoint.clone().add(step);
                            points.addLast(lastPoint.clone());
                            ages.addLast(tick);
                        }
                    } else {
                        points.addLast(loc.clone());
                        ages.addLast(tick);
                    }
                    lastLoc = loc;
                }

                // Old points dissolve one by one, each according to its own age.
                while (!ages.isEmpty() && (tick - ages.peekFirst()) > spec.lingerTicks) {
                    points.pollFirst();
                    ages.pollFirst();
                }

                World world = arrow.getWorld();
                // Points right around the launch location are skipped so the shooter's
                // view stays clear; distanceSquared avoids the square root per point.
                Iterator<Long> ageIt = ages.iterator();
                for (Location p : points) {
                    long birth = ageIt.next();
                    if (p.getWorld().equals(shooterOrigin.getWorld())
                            && p.distanceSquared(shooterOrigin) < TRAIL_DEAD_ZONE_RADIUS * TRAIL_DEAD_ZONE_RADIUS) {
                        continue;
                    }

                    // t is the fraction of its linger time a point has lived, from 0 at birth to 1
                    // at expiry. With lingerTicks = 100, a point 75 ticks old has t = 0.75, giving
                    // intensity 0.5.
                    double t = (double) (tick - birth) / spec.lingerTicks;
                    // A simple fade: full strength for the first half of the life of each
                    // point, then the spawn chance drops down to 0.
                    double intensity = t <= 0.5 ? 1.0 : Math.max(0, 1.0 - (t - 0.5) / 0.5);
                    if (intensity <= 0) continue;
                    // Intensity is used as a spawn probability, so a half-faded point shows up on
                    // roughly half the ticks, which makes the tail thin out rather than vanish at
                    // once.
                    if (ThreadLocalRandom.current().nextDouble() > intensity) continue;

                    if (spec.dustOptions != null) {
                        // Dust size also shrinks with intensity, so a dust trail fades both by
                        // frequency and by particle size.
                        Particle.DustOptions faded = new Particle.DustOptions(
                                spec.dustOptions.getColor(), (float) (spec.dustOptions.getSize() * intensity));
                        world.spawnParticle(spec.particle, p, spec.count, spec.spread, spec.spread, spec.spread, 0, faded);
                    } else {
                        spawnSafe(world, spec.particle, p, spec.count, spec.spread, spec.spread, spec.spread, spec.extra);
                    }
                }


                // The task ends only when the arrow has stopped adding points and every point has
                // faded; it also removes itself from the active set so the cap counts only live
                // trails.
                if (!flying && points.isEmpty()) {
                    activeArrowTrails.remove(this);
                    cancel();
                }
            }
        };

        // The deque is in creation order, so polling the front always yields the oldest trail
        // still registered.
        activeArrowTrails.addLast(task);
        if (activeArrowTrails.size() > MAX_CONCURRENT_ARROW_TRAILS) {
            BukkitRunnable oldest = activeArrowTrails.pollFirst();
            // "oldest != task" ensures the just-added task is never cancelled right away.
            if (oldest != null && oldest != task) oldest.cancel();
        }
        // Runs every tick from the start, because the one-tick sampling and the age-based fade
        // both count in single ticks.
        task.runTaskTimer(plugin, 0, 1);
    }

    // ---------- Multi-hit connector (line with particle points) ----------

    /** Draws a line of particle points from {@code from} to {@code to}. */
    public static void slashConnector(Location from, Location to, Particle particle, int points) {
        slashConnector(from, to, particle, points, null);
    }

    public static void slashConnector(Location from, Location to, Particle particle, int points,
                                      Particle.DustOptions dustOptions) {
        // Only the target's world is used; both ends are expected to be in the same world.
        World world = to.getWorld();
        if (world == null) return;
        Vector dir = to.clone().subtract(from).toVector();
        // The loop is inclusive, so both endpoints are drawn: points = 4 yields 5 particles at t =
        // 0, 0.25, 0.5, 0.75 and 1. A points value of 0 divides 0 by 0, so callers should pass at
        // least 1.
        for (int i = 0; i <= points; i++) {
            double t = (double) i / points;
            Location p = from.clone().add(dir.clone().multiply(t));
            if (dustOptions != null)
                world.spawnParticle(particle, p, 1, 0, 0, 0, 0, dustOptions);
            else
                world.spawnParticle(particle, p, 1, 0, 0, 0, 0);
        }
    }

    // ---------- Sphere outline ----------

    /**
     * Draws a sphere outline around {@code center} and keeps it alive for
     * {@code durationTicks} ticks, redrawing every 4 ticks (Fibonacci lattice —
     * evenly spread points).
     */
    public static void sphereOutline(Plugin plugin, Location center, double radius, Particle particle,
                                     Particle.DustOptions dustOptions, int pointCount, long durationTicks) {
        World world = center.getWorld();
        if (world == null) return;
        // Offsets are computed once and reused on every redraw; only the center is added each
        // time.
        List<Vector> offsets = new ArrayList<>(pointCount);
        // The golden angle is about 2.4 radians. Rotating each point by it keeps successive rings
        // from lining up, so the points spread evenly over the sphere.
        double goldenAngle = Math.PI * (3 - Math.sqrt(5));
        for (int i = 0; i < pointCount; i++) {
            // y runs linearly from 1 down to -1 across the points, so pointCount must be at least
            // 2; with 1 the division is 0/0 and the point gets a NaN offset.
            double y = 1 - (i / (double) (pointCount - 1)) * 2;
            // The clamp to 0 guards against a tiny negative value from rounding at the poles,
            // which would otherwise make sqrt return NaN.
            double ringRadius = Math.sqrt(Math.max(0, 1 - y * y));
            double theta = goldenAngle * i;
            offsets.add(new Vector(Math.cos(theta) * ringRadius, y, Math.sin(theta) * ringRadius).multiply(radius));
        }
        new BukkitRunnable() {
            long elapsed = 0;

            @Override
            public void run() {
                if (elapsed >= durationTicks) {
                    cancel();
                    return;
                }
                for (Vector off : offsets) {
                    Location p = center.clone().add(off);
                    if (dustOptions != null)
                        world.spawnParticle(particle, p, 1, 0, 0, 0, 0, dustOptions);
                    else
                        spawnSafe(world, particle, p, 1, 0, 0, 0, 0);
                }
                // Must match the 4-tick timer period below so that elapsed counts real ticks.
                elapsed += 4;
            }
        }.runTaskTimer(plugin, 0, 4);
    }

    /** Point count for {@link #sphereOutline}, proportional to the radius. */
    public static int sphereOutlinePointCount(double radius) {
        // For example, radius 5 gives 18 points and radius 2.5 gives 9. A radius under about 0.42
        // rounds to 1 or 0, which sphereOutline cannot spread into a sphere.
        return (int) Math.round(18 * radius / 5.0);
    }

    // ---------- Safe particle spawning ----------

    /** Particles that expect a Float data parameter. */
    private static final Set<Particle> FLOAT_DATA_PARTICLES = Set.of(
            Particle.DRAGON_BREATH,
            Particle.SCULK_CHARGE
    );
    /** Particles that expect a BlockData parameter (not a Color). */
    private static final Set<Particle> BLOCK_DATA_PARTICLES = Set.of(
            Particle.BLOCK,
            Particle.FALLING_DUST,
            Particle.DUST_PILLAR,
            Particle.BLOCK_CRUMBLE,
            Particle.BLOCK_MARKER
    );
    /** Particles that expect an org.bukkit.Color (not DustOptions). */
    private static final Set<Particle> COLOR_DATA_PARTICLES = Set.of(
            Particle.ENTITY_EFFECT,
            Particle.FLASH,
            Particle.TINTED_LEAVES
    );

    /**
     * Spawns a particle with default data for particle types that need a data argument, so callers
     * can pass any particle without supplying data; VIBRATION and TRAIL draw nothing.
     */
    public static void spawnSafe(World world, Particle particle, Location loc,
                                 int count, double dx, double dy, double dz, double extra) {
        // The order of the checks matters only where the sets overlap; each particle is matched by
        // at most one branch.
        if (FLOAT_DATA_PARTICLES.contains(particle)) {
            // Dragon breath, sculk charge: float data.
            world.spawnParticle(particle, loc, count, dx, dy, dz, extra, 1.0f);
        } else if (particle == Particle.DUST) {
            world.spawnParticle(particle, loc, count, dx, dy, dz, extra,
                    new Particle.DustOptions(org.bukkit.Color.RED, 1.0f));
        } else if (particle == Particle.DUST_COLOR_TRANSITION) {
            world.spawnParticle(particle, loc, count, dx, dy, dz, extra,
                    new Particle.DustTransition(org.bukkit.Color.RED, org.bukkit.Color.BLUE, 1.0f));
        } else if (particle == Particle.ITEM) {
            world.spawnParticle(particle, loc, count, dx, dy, dz, extra,
                    new org.bukkit.inventory.ItemStack(org.bukkit.Material.STONE));
        } else if (BLOCK_DATA_PARTICLES.contains(particle)) {
            world.spawnParticle(particle, loc, count, dx, dy, dz, extra,
                    org.bukkit.Material.STONE.createBlockData());
        } else if (COLOR_DATA_PARTICLES.contains(particle)) {
            world.spawnParticle(particle, loc, count, dx, dy, dz, extra, org.bukkit.Color.WHITE);
        } else if (particle == Particle.SHRIEK) {
            world.spawnParticle(particle, loc, count, dx, dy, dz, extra, 0); // Shriek takes an Integer delay
        } else if (particle == Particle.EFFECT || particle == Particle.INSTANT_EFFECT) {
            // Spell: color + size (not DustOptions!).
            world.spawnParticle(particle, loc, count, dx, dy, dz, extra,
                    new Particle.Spell(org.bukkit.Color.WHITE, 1.0f));
        } else if (particle == Particle.VIBRATION || particle == Particle.TRAIL) {
            // Silently ignored here: both need data that is not available here.
        } else {
            // No extra data needed — *should* work.
            world.spawnParticle(particle, loc, count, dx, dy, dz, extra);
        }
    }

    // ---------- Gear-specific colors ----------

    /**
     * Particle and sound identity for a gear: {@code chargeParticle} with optional
     * {@code chargeDust}, {@code readyParticle} with optional {@code readyDust},
     * and the ready sound with its volume and pitch.
     */
public record GearTheme(Particle chargeParticle, Particle.DustOptions chargeDust,
                        Particle readyParticle, Particle.DustOptions readyDust,
                        Sound readySound, float readySoundVolume, float readySoundPitch) {
    /**
     * Shorthand for themes without dust options: both dust fields are null, so plain particles are
     * used for charge and ready.
     */
    public GearTheme(Particle chargeParticle, Particle readyParticle,
                     Sound readySound, float readySoundVolume, float readySoundPitch) {
        this(chargeParticle, null, readyParticle, null, readySound, readySoundVolume, readySoundPitch);
    }
}

    /** Particle and sound themes per gear id. */
    public static final Map<String, GearTheme> THEMES = Map.ofEntries(
            Map.entry("dark_blade", new GearTheme(Particle.SQUID_INK, Particle.SOUL,
                    Sound.ENTITY_ENDERMAN_AMBIENT, 0.3f, 0.8f)),
            Map.entry("dragon_slaying_blade", new GearTheme(Particle.FLAME, Particle.LAVA,
                    Sound.ENTITY_GHAST_SHOOT, 0.2f, 1.4f)),
            Map.entry("mythic_blade", new GearTheme(Particle.END_ROD, Particle.TOTEM_OF_UNDYING,
                    Sound.BLOCK_BEACON_ACTIVATE, 0.25f, 1.6f)),
            Map.entry("creation_splitter", new GearTheme(Particle.REVERSE_PORTAL, Particle.END_ROD,
                    Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.4f, 1.3f)),
            Map.entry("creation_weaver", new GearTheme(Particle.SPORE_BLOSSOM_AIR, Particle.HAPPY_VILLAGER,
                    Sound.BLOCK_AZALEA_LEAVES_PLACE, 0.3f, 1.1f)),
            Map.entry("cyber_katana", new GearTheme(Particle.ELECTRIC_SPARK, null,
                    Particle.DUST, new Particle.DustOptions(org.bukkit.Color.fromRGB(0, 220, 255), 0.8f),
                    Sound.BLOCK_BEACON_ACTIVATE, 0.25f, 1.9f)),
            Map.entry("toxic_long_sword", new GearTheme(Particle.DUST,
                    new Particle.DustOptions(org.bukkit.Color.fromRGB(60, 180, 60), 1.0f), Particle.SNEEZE, null,
                    Sound.ENTITY_WITCH_THROW, 0.25f, 1.2f)),
            Map.entry("flamatic_katana", new GearTheme(Particle.FLAME, Particle.FLAME,
                    Sound.ENTITY_BLAZE_SHOOT, 0.2f, 1.0f)),
            // Archery gear
            Map.entry("composite_bow", new GearTheme(Particle.CRIT, Particle.CRIT,
                    Sound.ENTITY_ARROW_HIT, 0.2f, 1.2f)),
            Map.entry("netherite_crossbow", new GearTheme(Particle.FLAME, Particle.FLAME,
                    Sound.BLOCK_FIRE_AMBIENT, 0.3f, 1.0f)),
            Map.entry("riesling_crossbow", new GearTheme(Particle.SNOWFLAKE, Particle.SNOWFLAKE,
                    Sound.BLOCK_GLASS_BREAK, 0.25f, 1.6f)),
            Map.entry("thundering_pulse", new GearTheme(Particle.CLOUD, Particle.CLOUD,
                    Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.2f, 1.3f)),
            Map.entry("assassination_bow", new GearTheme(Particle.SOUL, Particle.SOUL,
                    Sound.BLOCK_SOUL_SAND_STEP, 0.3f, 1.2f)),
            Map.entry("shadow_veil", new GearTheme(Particle.SQUID_INK, Particle.SMOKE,
                    Sound.ENTITY_ENDERMAN_AMBIENT, 0.25f, 0.6f)),
            Map.entry("shadow_dash", new GearTheme(Particle.SMOKE, Particle.SMOKE,
                   Sound.ENTITY_ENDERMAN_TELEPORT, 0.25f, 0.6f)),
            Map.entry("ztbow_dante", new GearTheme(Particle.SOUL_FIRE_FLAME, null,
                    Particle.DUST, new Particle.DustOptions(org.bukkit.Color.fromRGB(120, 0, 0), 1.0f),
                    Sound.ENTITY_ENDER_DRAGON_GROWL, 0.25f, 0.7f)),
            Map.entry("ztbow_death_bringer", new GearTheme(Particle.SOUL, Particle.SOUL_FIRE_FLAME,
                    Sound.ENTITY_WITHER_AMBIENT, 0.2f, 0.6f)),
            Map.entry("ztbow_daedric", new GearTheme(Particle.SMOKE, Particle.FIREWORK,
                    Sound.ENTITY_BREEZE_SHOOT, 0.25f, 1.0f)),
            Map.entry("ztbow_yamato", new GearTheme(Particle.CRIT, null,
                    Particle.DUST, new Particle.DustOptions(org.bukkit.Color.fromRGB(200, 200, 210), 0.8f),
                    Sound.BLOCK_GRINDSTONE_USE, 0.25f, 1.2f)),
            Map.entry("ztbow_blue_rose", new GearTheme(Particle.SNOWFLAKE, null,
                    Particle.DUST, new Particle.DustOptions(org.bukkit.Color.fromRGB(140, 210, 255), 0.9f),
                    Sound.BLOCK_GLASS_BREAK, 0.25f, 0.8f)),
            Map.entry("ztbow_holy_greatsword", new GearTheme(Particle.DUST,
                    new Particle.DustOptions(org.bukkit.Color.fromRGB(80, 0, 0), 0.8f), Particle.GLOW, null,
                    Sound.ITEM_ARMOR_EQUIP_GOLD, 0.4f, 1.3f)),
            Map.entry("murasama", new GearTheme(Particle.DUST,
                  new Particle.DustOptions(org.bukkit.Color.fromRGB(139, 0, 0), 0.8f), Particle.CRIT, null,
                  Sound.ENTITY_RAVAGER_ROAR, 0.3f, 1.3f)),
            Map.entry("ztbow_bloodthirst", new GearTheme(Particle.DUST,
                    new Particle.DustOptions(org.bukkit.Color.fromRGB(150, 0, 40), 0.7f), Particle.CRIMSON_SPORE, null,
                    Sound.ENTITY_WOLF_GROWL, 0.35f, 0.8f))
    );

    // ---------- Arrow trail settings ----------

    /**
     * Settings for one arrow trail: particle, count, spread, extra, spacing between
     * points, linger ticks and optional dust options.
     */
public record ArrowTrail(Particle particle, int count, double spread, double extra, double spacing, long lingerTicks,
                         Particle.DustOptions dustOptions) {
    /**
     * Shorthand for non-dust trails: dustOptions is null, so arrowTrail takes the spawnSafe path
     * with the spec's extra value.
     */
    public ArrowTrail(Particle particle, int count, double spread, double extra, double spacing, long lingerTicks) {
        this(particle, count, spread, extra, spacing, lingerTicks, null);
    }
}

    /**
     * Keyed by the same gear ids as THEMES. A bow without an entry has no trail here, because
     * Map.ofEntries returns null for unknown keys.
     */
    public static final Map<String, ArrowTrail> ARROW_TRAILS = Map.ofEntries(
            Map.entry("composite_bow", new ArrowTrail(Particle.CRIT, 1, 0.01, 0, 0.35, 100)),
            Map.entry("netherite_crossbow", new ArrowTrail(Particle.FLAME, 1, 0.03, 0, 0.25, 100)),
            Map.entry("riesling_crossbow", new ArrowTrail(Particle.DUST, 1, 0.02, 0, 0.3, 100,
                    new Particle.DustOptions(org.bukkit.Color.fromRGB(0, 90, 20), 1.0f))),
            Map.entry("thundering_pulse", new ArrowTrail(Particle.DUST, 1, 0.04, 0, 0.2, 100,
                    new Particle.DustOptions(org.bukkit.Color.fromRGB(138, 43, 226), 1.2f))),
            Map.entry("assassination_bow", new ArrowTrail(Particle.SOUL, 1, 0.01, 0, 0.4, 100)),
            Map.entry("ztbow_daedric", new ArrowTrail(Particle.SMOKE, 1, 0.02, 0, 0.3, 100))
    );

    // ---------- Weapon point ----------

    /**
     * Approximate position of the held weapon: 0.6 blocks ahead of the eye along
     * the view direction and 0.4 blocks lower.
     */
    public static Location weaponPoint(Player player) {
        Location eye = player.getEyeLocation();
        Vector look = eye.getDirection();
        // The look vector is cloned before scaling so the eye location's direction is left
        // untouched; the 0.4 drop is along world Y and ignores pitch.
        return eye.clone().add(look.clone().multiply(0.6)).subtract(0, 0.4, 0);
    }

}
