/*
 * Listens for glide events and adds particle trails to players gliding with a themed elytra skin.
 * Starting a glide with a skin whose category is known adds the player to the gliding set, plays a
 * takeoff burst and starts the shared timer if none is running. Ending a glide, quitting or dying
 * removes the player. Every 4 ticks the timer drops players who no longer qualify and spawns dust
 * behind each of the rest. It cancels itself once the set is empty, and the next takeoff starts it
 * again.
 */
package github.eremiyuh.riftforged.playerrpg;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class WorldBossElytraTrailManager implements Listener {

    /**
     * 4 ticks is a fifth of a second at 20 ticks per second, giving five trail bursts per second.
     */
    private static final long PERIOD_TICKS = 4L;

    private final JavaPlugin plugin;
    private final Set<UUID> gliding = new HashSet<>();
    /**
     * Null while no timer is scheduled. ensureRunning sets it, and the task clears it when it
     * cancels itself.
     */
    private BukkitRunnable activeTask;

    public WorldBossElytraTrailManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onToggleGlide(EntityToggleGlideEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        UUID id = player.getUniqueId();
        if (event.isGliding()) {
            String skinId = ElytraSkinTheme.getSkinId(player.getInventory().getChestplate());
            // A player without a recognized skin or category is never added, so ending their glide
            // plays no landing effect.
            if (skinId == null || ElytraSkinTheme.categoryOf(skinId) == null) return;
            gliding.add(id);
            playTakeoffFlourish(player, skinId);
            ensureRunning();
        } else if (gliding.remove(id)) {
            playLandingFlourish(player);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        gliding.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        gliding.remove(event.getEntity().getUniqueId());
    }

    private void ensureRunning() {
        // At most one timer runs at a time, however many players take off.
        if (activeTask != null) return;
        activeTask = new BukkitRunnable() {
            @Override
            public void run() {
                if (gliding.isEmpty()) {
                    // Clearing activeTask after cancel lets the next glide start a fresh timer.
                    cancel();
                    activeTask = null;
                    return;
                }
                tickTrails();
            }
        };
        activeTask.runTaskTimer(plugin, PERIOD_TICKS, PERIOD_TICKS);
    }

    private void tickTrails() {
        // An explicit iterator lets players be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<UUID> it = gliding.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            Player player = Bukkit.getPlayer(id);
            // Rechecked every tick, so a player who goes offline, dies or lands stops getting
            // trail particles even before an event removes them.
            if (player == null || !player.isOnline() || player.isDead()
                    || !player.isGliding()) {
                it.remove();
                continue;
            }
            ItemStack chest = player.getInventory().getChestplate();
            String skinId = ElytraSkinTheme.getSkinId(chest);
            Color color = skinId == null ? null : ElytraSkinTheme.trailColorOf(skinId);
            // Switching to a chestplate with no trail color removes the player, who stays
            // untracked until the next glide start.
            if (color == null) {
                it.remove();
                continue;
            }
            // Tier 2 or higher gets larger dust, 3 particles instead of 2, and an extra end-rod
            // particle.
            spawnTrail(player, color, ElytraSkinTheme.getTier(chest) >= 2);
        }
    }

    private void spawnTrail(Player player, Color color, boolean tier2) {
        World world = player.getWorld();
        Location point = behindPlayer(player);
        Particle.DustOptions dust = new Particle.DustOptions(color, tier2 ? 1.3F : 1.0F);
        world.spawnParticle(Particle.DUST, point, tier2 ? 3 : 2, 0.05, 0.05, 0.05, 0.0, dust);
        if (tier2) {
            world.spawnParticle(Particle.END_ROD, point, 1, 0.08, 0.08, 0.08, 0.0);
        }
    }

    private void playTakeoffFlourish(Player player, String skinId) {
        Location loc = player.getLocation();
        World world = player.getWorld();
        Color color = ElytraSkinTheme.trailColorOf(skinId);
        if (color != null) {
            world.spawnParticle(Particle.DUST, loc, 12, 0.3, 0.3, 0.3, 0.0,
                    new Particle.DustOptions(color, 1.2F));
        }
        world.spawnParticle(Particle.CLOUD, loc, 6, 0.25, 0.15, 0.25, 0.01);
        world.playSound(loc, Sound.ENTITY_PHANTOM_FLAP, 0.4F, 1.3F);
    }

    private void playLandingFlourish(Player player) {
        Location loc = player.getLocation();
        World world = player.getWorld();
        world.spawnParticle(Particle.CLOUD, loc, 8, 0.3, 0.1, 0.3, 0.01);
        world.playSound(loc, Sound.ENTITY_PHANTOM_FLAP, 0.3F, 0.7F);
    }

    private Location behindPlayer(Player player) {
        Location loc = player.getLocation();
        // 0.6 blocks opposite the facing direction, then raised 1 block. When the player looks
        // straight up or down, the offset is vertical.
        Vector back = loc.getDirection().normalize().multiply(-0.6);
        return loc.clone().add(back).add(0, 1.0, 0);
    }
}
