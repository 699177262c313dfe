/*
 * Turns flint-and-steel right-clicks on frame-material blocks into rift spawn attempts, clears
 * recorded frames when their blocks are broken, and shows ambient particles on recorded frames. A
 * click is checked by RiftPortalFrameValidator, its shape is converted to FrameBounds and handed
 * to RiftDynamicMapFeature, and then the tool wears. Breaks and the particle task read frames from
 * OverworldStructureEventRegistry by world name. All three paths share the eligibleWorlds set,
 * which is built once in the constructor.
 */
package github.eremiyuh.riftforged.rifttest;

import github.eremiyuh.riftforged.structureeventsoverworld.OverworldStructureEventConfig;
import github.eremiyuh.riftforged.structureeventsoverworld.OverworldStructureEventRegistry;
import github.eremiyuh.riftforged.structureeventsoverworld.OverworldStructureEventRegistry.FrameBounds;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.java.JavaPlugin;

public class RiftPortalFrameListener implements Listener {

    private final JavaPlugin plugin;
    private final RiftDynamicMapFeature riftDynamicMapFeature;
    private final OverworldStructureEventConfig config;
    /** Resolved once from OverworldStructureEventConfig::getWorldNames(); if
     *  none resolve, falls back to the primary world. */
    private final Set<World> eligibleWorlds;

    public RiftPortalFrameListener(JavaPlugin plugin, OverworldStructureEventConfig config,
                                   RiftDynamicMapFeature riftDynamicMapFeature) {
        this.plugin = plugin;
        this.config = config;
        this.riftDynamicMapFeature = riftDynamicMapFeature;
        Set<World> resolved = new HashSet<>();
        for (String name : config.getWorldNames()) {
            World world = Bukkit.getWorld(name);
            if (world != null) {
                resolved.add(world);
            }
        }
        if (resolved.isEmpty()) {
            // Every configured name failed to resolve — fall back to the
            // primary world rather than never intercepting anything, and
            // warn so a misconfiguration is obvious in the log.
            World fallback = Bukkit.getWorlds().get(0);
            // The fallback is whichever world the server lists first among its loaded worlds.
            resolved.add(fallback);
            plugin.getLogger().warning("[RiftPortalFrame] No configured world-names resolved"
                + " — falling back to the primary world \"" + fallback.getName() + "\".");
        }
        // Nothing adds to this set later, so a world loaded after construction is never eligible,
        // even if it is named in the config.
        this.eligibleWorlds = resolved;
        // one repeating task for all frames; each tick skips worlds without
        // players and frames with no player nearby.
        Bukkit.getScheduler().runTaskTimer(plugin,
            this::tickAmbientPortalParticles, 0L, AMBIENT_PARTICLE_PERIOD_TICKS);
    }

    /**
     * The timer starts with no delay and repeats every 6 ticks.
     */
    private static final long AMBIENT_PARTICLE_PERIOD_TICKS = 6L;
    /** Ambient particles are only spawned for frames whose center is within
     *  this many blocks of some player in the same world. */
    private static final double AMBIENT_PARTICLE_RENDER_DISTANCE = 48.0;

    private void tickAmbientPortalParticles() {
        for (World world : eligibleWorlds) {
            List<Player> players = world.getPlayers();
            if (players.isEmpty()) continue;
            for (Map.Entry<OverworldStructureEventRegistry.Key, OverworldStructureEventRegistry.StructureRecord> entry :
                OverworldStructureEventRegistry.recordsForWorld(world.getName()).entrySet()) {
                if (entry.getValue().frames.isEmpty()) continue;
                for (FrameBounds bounds : entry.getValue().frames) {
                    // Frames with no player within range are skipped, so distant frames cost only
                    // the distance check.
                    if (!anyPlayerNearFrame(players, bounds)) continue;
                    RiftPortalFrameGeometry.spawnAmbientParticles(world, bounds);
                }
            }
        }
    }

    private boolean anyPlayerNearFrame(List<Player> players, FrameBounds bounds) {
        // Adding 0.5 moves each axis to the middle of a block. For minX 10 and maxX 13 the center
        // X is 11.5 + 0.5 = 12.0. On the flat axis, where for example minZ = maxZ = 5, it gives
        // 5.5.
        double centerX = (bounds.minX() + bounds.maxX()) / 2.0 + 0.5;
        double centerY = (bounds.minY() + bounds.maxY()) / 2.0 + 0.5;
        double centerZ = (bounds.minZ() + bounds.maxZ()) / 2.0 + 0.5;
        // Squared distances are compared so no square root is needed; 48 squared is 2304.
        double radiusSq = AMBIENT_PARTICLE_RENDER_DISTANCE * AMBIENT_PARTICLE_RENDER_DISTANCE;
        for (Player p : players) {
            Location loc = p.getLocation();
            double dx = loc.getX() - centerX;
            double dy = loc.getY() - centerY;
            double dz = loc.getZ() - centerZ;
            if (dx * dx + dy * dy + dz * dz <= radiusSq) return true;
        }
        return false;
    }

    /** Right-clicking a portal-frame block with flint and steel in an
     *  eligible world: denies the vanilla interaction, validates the frame
     *  shape and, if valid, asks RiftDynamicMapFeature to spawn from it and
     *  wears the flint and steel. */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        // The event fires once per hand, so keeping only the main hand means each click makes one
        // attempt.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Block clicked = event.getClickedBlock();
        if (clicked == null || clicked.getType() != config.getPortalFrameMaterial()) return;

        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        if (item == null || item.getType() != Material.FLINT_AND_STEEL) return;
        // Eligibility is checked against the player's world, which is the world of the clicked
        // block.
        if (!eligibleWorlds.contains(player.getWorld())) return;

        // keep vanilla from using the block or the flint and steel on it.
        event.setUseInteractedBlock(Event.Result.DENY);
        // Both results are denied before validation, so even an invalid frame never gets vanilla
        // fire or uses the item.
        event.setUseItemInHand(Event.Result.DENY);

        RiftPortalFrameValidator.FrameShape frame = RiftPortalFrameValidator.validate(clicked,
            config.getPortalFrameMaterial(),
            config.getPortalFrameMinInteriorWidth(), config.getPortalFrameMinInteriorHeight(),
            config.getPortalFrameMaxInteriorWidth(), config.getPortalFrameMaxInteriorHeight());
        if (frame == null) {
            player.sendMessage(ChatColor.RED + "That isn't shaped like a complete rift frame.");
            return;
        }

        // On axis X, u runs along X and Z stays fixed; on axis Z it is the other way round. For
        // example, axis X with fixedCoord 7, minU 3 and maxU 6 gives X from 3 to 6 and Z from 7 to
        // 7.
        int frameMinX = frame.axis() == RiftPortalFrameValidator.Axis.X ? frame.minU() : frame.fixedCoord();
        int frameMaxX = frame.axis() == RiftPortalFrameValidator.Axis.X ? frame.maxU() : frame.fixedCoord();
        int frameMinZ = frame.axis() == RiftPortalFrameValidator.Axis.X ? frame.fixedCoord() : frame.minU();
        int frameMaxZ = frame.axis() == RiftPortalFrameValidator.Axis.X ? frame.fixedCoord() : frame.maxU();
        FrameBounds bounds = new FrameBounds(frameMinX, frame.minY(), frameMinZ,
            frameMaxX, frame.maxY(), frameMaxZ);

        // No result from this call is checked, so the tool wears for every frame that passes
        // validation.
        riftDynamicMapFeature.attemptSpawnFromPortalFrame(player, bounds);
        damageFlintAndSteel(player, item);
    }

    @EventHandler
    public void onBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (block.getType() != config.getPortalFrameMaterial()) return;
        if (!eligibleWorlds.contains(block.getWorld())) return;

        // the break itself goes ahead; the first recorded frame whose
        // bounds contain the broken block is removed from the registry.
        for (Map.Entry<OverworldStructureEventRegistry.Key, OverworldStructureEventRegistry.StructureRecord> entry :
            OverworldStructureEventRegistry.recordsForWorld(block.getWorld().getName()).entrySet()) {
            OverworldStructureEventRegistry.Key key = entry.getKey();
            for (FrameBounds bounds : entry.getValue().frames) {
                if (!RiftPortalFrameGeometry.containsBlock(bounds, block)) continue;
                // The method returns after the first match, so only one frame is removed per
                // break, even if several recorded frames contain the block.
                OverworldStructureEventRegistry.removeFrameBounds(key, bounds);
                return;
            }
        }
    }

    private void damageFlintAndSteel(Player player, ItemStack item) {
        // Creative players never wear the tool.
        if (player.getGameMode() == GameMode.CREATIVE) return;
        // Items whose meta isn't Damageable are left unchanged.
        if (!(item.getItemMeta() instanceof Damageable damageable)) return;
        damageable.setDamage(damageable.getDamage() + 1);
        item.setItemMeta(damageable);
        // When damage reaches the maximum durability the stack amount is set to 0, which removes
        // the item. With flint and steel's durability of 64, a hit at damage 63 brings it to 64
        // and removes the item.
        if (damageable.getDamage() >= item.getType().getMaxDurability()) {
            item.setAmount(0);
        }
    }
}
