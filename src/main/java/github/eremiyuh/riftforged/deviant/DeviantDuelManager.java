/*
 * Runs two-player deviant duels from challenge to result. sendDuelRequest stores one request per
 * challenged player and schedules its expiry. acceptDuel checks the request, world, distance and
 * the challenger's held skull; startDuel then clears both players' existing deviants, spawns two
 * duel entities between them and hands the ActiveDuel to a DeviantDuelCombatTask. While a duel
 * runs it is indexed four ways: by each player's lowercase name in activeDuels and by each entity
 * UUID in duelEntityMap. endDuel removes those same four entries, removes the entities and tells
 * both players the result.
 */
package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Manages deviant-vs-deviant duels between players: requests, acceptance, spawning and results.
 */
public class DeviantDuelManager {

    /** Pending requests: key = the player being challenged (lowercase name). */
    private final Map<String, DuelRequest> pendingRequests = new ConcurrentHashMap<>();

    /** Active duels: key = lowercase name of either participant, value = duel record. */
    private final Map<String, ActiveDuel> activeDuels = new ConcurrentHashMap<>();

    /** UUID lookup: entity UUID → ActiveDuel (for both sides). */
    public final Map<UUID, ActiveDuel> duelEntityMap = new ConcurrentHashMap<>();

    private final Riftforged plugin;
    private final PlayerProfileManager profileManager;

    /** Each duel deviant spawns half this distance from its owner, toward the opponent. */
    private static final double DUEL_SEPARATION = 10.0;

    public DeviantDuelManager(Riftforged plugin, PlayerProfileManager profileManager) {
        this.plugin = plugin;
        this.profileManager = profileManager;
        // Hands this manager to DeviantDuelEntityListener through a static setter, so the listener
        // can reach it without being given a reference.
        DeviantDuelEntityListener.setDuelManager(this);
    }

    // ── Challenge request ────────────────────────────────────────────────

    /** Sends a duel request to the target player. */
    public void sendDuelRequest(Player challenger, Player target, Deviant challengerDeviant) {
        // All three maps key players by lowercase name, so every lookup below lowercases before
        // reading.
        String targetKey = target.getName().toLowerCase();

        // Only active duels block a request; a player who already has a pending request can still
        // send or receive another.
        if (activeDuels.containsKey(challenger.getName().toLowerCase())) {
            challenger.sendMessage("§cYou are already in a duel!");
            return;
        }
        if (activeDuels.containsKey(targetKey)) {
            challenger.sendMessage("§c" + target.getName() + " is already in a duel!");
            return;
        }

        DuelRequest req = new DuelRequest(challenger.getName(), target.getName(), challengerDeviant);
        // The map holds one request per target, so a newer challenge overwrites an older one, and
        // the older request's expiry task then finds a different object and does nothing.
        pendingRequests.put(targetKey, req);

        challenger.sendMessage("§aDuel request sent to §e" + target.getName() + "§a! Waiting for them to accept.");
        target.sendMessage("");
        target.sendMessage("§6⚔ Deviant Duel Request! ⚔");
        target.sendMessage("§e" + challenger.getName() + " §7wants to duel with their deviant:");
        target.sendMessage("§f  » §b" + challengerDeviant.getName());
        target.sendMessage("§7Hold a deviant skull and type §e/deviantduelaccept " + challenger.getName() + " §7to accept.");
        target.sendMessage("");

        // Auto-expire after 60 seconds
        org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Removes the entry only if it is still this same request, so any later request is
            // left in place.
            DuelRequest stored = pendingRequests.get(targetKey);
            if (stored == req) {
                pendingRequests.remove(targetKey);
                // Either player may have logged off during the 1200-tick wait (20 ticks × 60
                // seconds), so each message goes out only if that player is still online.
                if (challenger.isOnline()) challenger.sendMessage("§cYour duel request to " + target.getName() + " expired.");
                if (target.isOnline()) target.sendMessage("§cDuel request from " + challenger.getName() + " expired.");
            }
        }, 20L * 60);
    }

    /**
     * Accepts a pending duel request.
     *
     * @param targetDeviant the deviant in the target's main hand (may be null)
     */
    public void acceptDuel(Player target, String challengerName, Deviant targetDeviant) {
        String targetKey = target.getName().toLowerCase();
        DuelRequest req = pendingRequests.get(targetKey);
        if (req == null) {
            target.sendMessage("§cYou have no pending duel requests.");
            return;
        }
        // Because only the latest request is kept, naming a challenger whose request was
        // overwritten fails here.
        if (!req.challengerName.equalsIgnoreCase(challengerName)) {
            target.sendMessage("§cNo duel request from §e" + challengerName + "§c.");
            return;
        }

        // Looked up by the exact-case name stored in the request, not by the name the target
        // typed.
        Player challenger = Bukkit.getPlayerExact(req.challengerName);
        if (challenger == null || !challenger.isOnline()) {
            target.sendMessage("§cThe challenger is no longer online.");
            // Each failed check from here down drops the request, so the target needs a fresh
            // challenge to try again.
            pendingRequests.remove(targetKey);
            return;
        }
        if (activeDuels.containsKey(targetKey) || activeDuels.containsKey(req.challengerName.toLowerCase())) {
            target.sendMessage("§cA duel is already active for one of the participants.");
            pendingRequests.remove(targetKey);
            return;
        }

        // Verify same world
        if (!challenger.getWorld().equals(target.getWorld())) {
            target.sendMessage("§cYou and the challenger must be in the same world to duel.");
            challenger.sendMessage("§cDuel cancelled: you and " + target.getName() + " are in different worlds.");
            pendingRequests.remove(targetKey);
            return;
        }

        // Verify separation (within 50 blocks horizontally and 5 vertically)
        double horizDist = Math.sqrt(
            Math.pow(challenger.getLocation().getX() - target.getLocation().getX(), 2) +
            Math.pow(challenger.getLocation().getZ() - target.getLocation().getZ(), 2)
        );
        double yDiff = Math.abs(challenger.getLocation().getY() - target.getLocation().getY());
        // Example: challenger at (0, 64, 0) and target at (30, 66, 40) give horizDist = √(900 +
        // 1600) = 50, which is not over 50, and yDiff = 2, so the duel goes ahead.
        if (horizDist > 50 || yDiff > 5) {
            target.sendMessage("§cYou must be within §e50 blocks §c(horizontal) and §e5 blocks §c(vertical) of the challenger.");
            challenger.sendMessage("§cDuel cancelled: " + target.getName() + " is too far away.");
            pendingRequests.remove(targetKey);
            return;
        }

        // The request is consumed before the skull checks, so failing those checks below also ends
        // the request.
        pendingRequests.remove(targetKey);

        ItemStack challengerHeld = challenger.getInventory().getItemInMainHand();
        UUID challengerHeldId = DeviantSkullItem.readId(challengerHeld);
        // The match is by deviant id, not by item: a null id (nothing readable in the main hand)
        // counts the same as holding a different deviant.
        if (challengerHeldId == null || !challengerHeldId.equals(req.challengerDeviant.getId())) {
            target.sendMessage("§cThe challenger is no longer holding the deviant skull they challenged with.");
            challenger.sendMessage("§cDuel cancelled: you are no longer holding the deviant skull you challenged with.");
            return;
        }

        // Read the latest version of the challenger's deviant
        Deviant cDev = DeviantSkullRegistry.getEntityForDeviantId(challengerHeldId) != null
                ? DeviantSkullRegistry.getDeviant(DeviantSkullRegistry.getEntityForDeviantId(challengerHeldId))
                : DeviantSkullItem.read(challengerHeld);
        Deviant tDev = targetDeviant;

        // cDev comes from the registry when the held deviant's id has a spawned entity there,
        // otherwise from the skull item itself; either source can yield null, and targetDeviant is
        // used as the caller passed it.
        if (cDev == null || tDev == null) {
            target.sendMessage("§cOne of the deviant skulls is corrupted and cannot be used.");
            challenger.sendMessage("§cDuel cancelled: one of the deviant skulls is corrupted.");
            return;
        }

        startDuel(challenger, target, cDev, tDev);
    }

    // ── Duel lifecycle ───────────────────────────────────────────────────

    private void startDuel(Player challenger, Player target, Deviant cDev, Deviant tDev) {
        // 1. Despawn any existing entities for both players
        despawnExistingDeviant(challenger);
        // Each player's spawned deviants are removed and flushed back to them before the duel
        // copies are spawned, so no deviant is both following its owner and dueling.
        despawnExistingDeviant(target);

        // 2. Compute spawn positions: offset from each owner toward the other
        challenger.getWorld();
        Location cLoc = challenger.getLocation().clone();
        Location tLoc = target.getLocation().clone();

        double dx = tLoc.getX() - cLoc.getX();
        double dz = tLoc.getZ() - cLoc.getZ();
        double horizLen = Math.sqrt(dx * dx + dz * dz);

        Location locA, locB;
        // When both players stand at the same x/z the direction cannot be normalised, so A goes 5
        // blocks east of the challenger and B 5 blocks west of the target, which leaves them 10
        // apart.
        if (horizLen < 0.001) {
            // Fallback: face east-west
            locA = cLoc.clone().add(DUEL_SEPARATION / 2, 0, 0);
            locB = tLoc.clone().add(-DUEL_SEPARATION / 2, 0, 0);
        } else {
            // Example: challenger at x=0, z=0 and target at x=30, z=40 give dx=30, dz=40, length
            // 50 and unit vector (0.6, 0.8); locA is (3, 4) and locB is (27, 36), 40 blocks apart.
            double nx = dx / horizLen;
            double nz = dz / horizLen;
            locA = cLoc.clone().add(nx * (DUEL_SEPARATION / 2), 0, nz * (DUEL_SEPARATION / 2));
            locB = tLoc.clone().add(-nx * (DUEL_SEPARATION / 2), 0, -nz * (DUEL_SEPARATION / 2));

            locA.setYaw(cLoc.getYaw());
            locB.setYaw(tLoc.getYaw());
        }
        // Face each other
        locA.setDirection(locB.toVector().subtract(locA.toVector()));
        // Each direction points at the other spawn point including any height difference, so pitch
        // as well as yaw is set and the entities tilt when the players stand at different Y.
        locB.setDirection(locA.toVector().subtract(locB.toVector()));

        // 3. Spawn both deviants
        LivingEntity entityA = spawnDuelDeviant(cDev, locA, challenger);
        LivingEntity entityB = spawnDuelDeviant(tDev, locB, target);

        ActiveDuel duel = new ActiveDuel(challenger.getName(), target.getName(),
                cDev, tDev, entityA, entityB);

        String cKey = challenger.getName().toLowerCase();
        String tKey = target.getName().toLowerCase();
        // Both names and both entity UUIDs map to this one ActiveDuel, so a lookup by either
        // participant or either entity finds it.
        activeDuels.put(cKey, duel);
        activeDuels.put(tKey, duel);
        duelEntityMap.put(entityA.getUniqueId(), duel);
        duelEntityMap.put(entityB.getUniqueId(), duel);

        challenger.sendMessage("§6⚔ Duel started! §e" + cDev.getName() + " §6vs §e" + tDev.getName());
        // Each player sees their own deviant's name first.
        target.sendMessage("§6⚔ Duel started! §e" + tDev.getName() + " §6vs §e" + cDev.getName());

        // Start the duel combat task
        new DeviantDuelCombatTask(plugin, this, duel).start();
    }

    /** Ends the duel, despawns both entities and announces the result. */
    public void endDuel(ActiveDuel duel, boolean challengerWon) {
        // A second call for the same duel returns at once, so cleanup and the announcement run
        // once even if several paths try to end it.
        if (duel.ended) return;
        duel.ended = true;

        activeDuels.remove(duel.challengerName.toLowerCase());
        activeDuels.remove(duel.targetName.toLowerCase());
        duelEntityMap.remove(duel.entityA.getUniqueId());
        duelEntityMap.remove(duel.entityB.getUniqueId());

        // Unregister duel entities
        DeviantDuelEntityListener.unregisterDuelEntity(duel.entityA.getUniqueId());
        DeviantDuelEntityListener.unregisterDuelEntity(duel.entityB.getUniqueId());

        // Despawn both
        if (!duel.entityA.isDead()) duel.entityA.remove();
        // Entities already dead are skipped; living ones are removed from the world.
        if (!duel.entityB.isDead()) duel.entityB.remove();

        // Clear entity UUIDs from deviants
        duel.challengerDeviant.setEntityUUID(null);
        // Clears the link that spawnDuelDeviant set, since the duel entities no longer exist.
        duel.targetDeviant.setEntityUUID(null);

        // Announce result
        String winner = challengerWon ? duel.challengerName : duel.targetName;
        // The flag picks the pair; ActiveDuel.challengerWon gives true when entityB, the target's
        // deviant, is the one that died.
        String loser = challengerWon ? duel.targetName : duel.challengerName;
        Deviant winnerDev = challengerWon ? duel.challengerDeviant : duel.targetDeviant;
        Deviant loserDev = challengerWon ? duel.targetDeviant : duel.challengerDeviant;

        broadcastDuelResult(winner, loser, winnerDev, loserDev);
    }

    private void broadcastDuelResult(String winner, String loser, Deviant winnerDev, Deviant loserDev) {
        String msg = "§6⚔ §e" + winnerDev.getName() + " §a(owner: " + winner + ") §6defeated §e"
                + loserDev.getName() + " §c(owner: " + loser + ")§6!";
        // Only the two participants get the message, and a player who is offline (null here) gets
        // nothing.
        Player wp = Bukkit.getPlayerExact(winner);
        Player lp = Bukkit.getPlayerExact(loser);
        if (wp != null) {
            wp.sendMessage(msg);
            wp.sendMessage("§a✔ Your deviant won the duel!");
        }
        if (lp != null) {
            lp.sendMessage(msg);
            lp.sendMessage("§c✘ Your deviant lost the duel.");
        }
    }

    // ── Queries ──────────────────────────────────────────────────────────

    public boolean isInDuel(String playerName) {
        // Lowercased to match how activeDuels is keyed, so any capitalisation of the name finds
        // the duel.
        return activeDuels.containsKey(playerName.toLowerCase());
    }

    public ActiveDuel getDuel(String playerName) {
        return activeDuels.get(playerName.toLowerCase());
    }

    public ActiveDuel getDuelByEntity(UUID entityUUID) {
        return duelEntityMap.get(entityUUID);
    }

    public boolean hasPendingRequest(String targetName) {
        // Reports a request addressed to this player, not one they sent.
        return pendingRequests.containsKey(targetName.toLowerCase());
    }

    // ── Spawn helpers ────────────────────────────────────────────────────

    private LivingEntity spawnDuelDeviant(Deviant deviant, Location loc, Player owner) {
        // Stats are recomputed first so the max health read below reflects the deviant's current
        // state.
        github.eremiyuh.riftforged.deviant.DeviantStatCalculator.updateStats(deviant);
        // The cast requires the deviant type's entity type to be a living entity.
        LivingEntity entity = (LivingEntity) loc.getWorld().spawnEntity(loc, deviant.getType().getEntityType());
        // Baby variants are forced to adult; age 0 is adult age in Bukkit.
        if (entity instanceof Ageable ageable) {
            ageable.setAdult();
            ageable.setAge(0);
        }

        // The floor of 1.0 keeps a zero or negative calculated value from giving the entity no
        // health.
        double maxHp = Math.max(1.0, github.eremiyuh.riftforged.deviant.DeviantStatCalculator.calculateMaxHealth(deviant));
        String nameLine = "§c[DUEL] §e" + deviant.getName();
        DeviantDuelEntityListener.applyInitialCustomName(entity, maxHp, nameLine);
        entity.setRemoveWhenFarAway(false);
        entity.setSilent(false);
        entity.setInvulnerable(false);
        if (entity instanceof Mob mob) {
            mob.setAware(true);
            mob.setAggressive(true);
            mob.setCanPickupItems(false);
            mob.setRemoveWhenFarAway(false);
        }

        AttributeInstance maxHpAttr = entity.getAttribute(Attribute.MAX_HEALTH);
        if (maxHpAttr != null) {
            // Removing every modifier makes the base value the effective maximum, so the setHealth
            // call below can set exactly maxHp without exceeding the maximum, which Bukkit
            // rejects.
            maxHpAttr.getModifiers().forEach(maxHpAttr::removeModifier);
            maxHpAttr.setBaseValue(maxHp);
        }
        entity.setHealth(maxHp);

        if (deviant.getHelmet() != null) entity.getEquipment().setHelmet(deviant.getHelmet());
        if (deviant.getChestplate() != null) entity.getEquipment().setChestplate(deviant.getChestplate());
        if (deviant.getLeggings() != null) entity.getEquipment().setLeggings(deviant.getLeggings());
        if (deviant.getBoots() != null) entity.getEquipment().setBoots(deviant.getBoots());
        if (deviant.getWeapon() != null) entity.getEquipment().setItemInMainHand(deviant.getWeapon());
        // Zero drop chances mean a defeated duel entity drops none of the deviant's gear.
        entity.getEquipment().setHelmetDropChance(0f);
        entity.getEquipment().setChestplateDropChance(0f);
        entity.getEquipment().setLeggingsDropChance(0f);
        entity.getEquipment().setBootsDropChance(0f);
        entity.getEquipment().setItemInMainHandDropChance(0f);
        // Any weapon whose material name contains CROSSBOW gets Infinity level 1 added to the
        // stack from getWeapon, which is then equipped again so the entity holds the enchanted
        // stack.
        if (deviant.getWeapon() != null && deviant.getWeapon().getType().name().contains("CROSSBOW")) {
            ItemStack crossbow = deviant.getWeapon();
            if (!crossbow.containsEnchantment(Enchantment.INFINITY)) {
                crossbow.addUnsafeEnchantment(Enchantment.INFINITY, 1);
            }
            entity.getEquipment().setItemInMainHand(crossbow);
            entity.getEquipment().setItemInMainHandDropChance(0f);
        }

        // Register as duel entity
        DeviantDuelEntityListener.registerDuelEntity(entity.getUniqueId());
        // The deviant records its duel entity's UUID here; endDuel sets it back to null.
        deviant.setEntityUUID(entity.getUniqueId());
        return entity;
    }

    private void despawnExistingDeviant(Player player) {
        for (UUID eid : DeviantSkullRegistry.getEntitiesForOwner(player.getUniqueId())) {
            // The deviant is looked up before DeviantSkullRegistry.unregister runs, since the
            // entry is gone after that call.
            Deviant d = DeviantSkullRegistry.getDeviant(eid);
            Entity e = Bukkit.getEntity(eid);
            if (e != null && e.isValid()) e.remove();
            DeviantFollowTask.cancelTaskForEntity(eid);
            DeviantEntityListener.unregisterEntity(eid);
            DeviantRpgCombatListener.unregisterDeviant(eid);
            DeviantSkullRegistry.unregister(eid);
            // A registry id with no deviant still has its entity, task and listener entries
            // cleared, but nothing is flushed to the owner.
            if (d != null) {
                d.setEntityUUID(null);
                DeviantSkullItem.flushToOwner(player, d);
            }
        }
    }

    // ── Inner data classes ───────────────────────────────────────────────

    public static class DuelRequest {
        public final String challengerName;
        public final String targetName;
        /**
         * Captured when the challenge is sent; acceptDuel compares only its id with the skull the
         * challenger is holding.
         */
        public final Deviant challengerDeviant;

        public DuelRequest(String challengerName, String targetName, Deviant challengerDeviant) {
            this.challengerName = challengerName;
            this.targetName = targetName;
            this.challengerDeviant = challengerDeviant;
        }
    }

    /**
     * startDuel passes the challenger's entity as entityA and the target's as entityB, and every
     * lookup method below relies on that pairing of entity to deviant.
     */
    public static class ActiveDuel {
        public final String challengerName;
        public final String targetName;
        public final Deviant challengerDeviant;
        public final Deviant targetDeviant;
        public final LivingEntity entityA;
        public final LivingEntity entityB;
        /**
         * Set only by endDuel; volatile so a change made on one thread is seen by the combat task
         * and listeners on others.
         */
        public volatile boolean ended = false;

        public ActiveDuel(String challengerName, String targetName,
                          Deviant challengerDeviant, Deviant targetDeviant,
                          LivingEntity entityA, LivingEntity entityB) {
            this.challengerName = challengerName;
            this.targetName = targetName;
            this.challengerDeviant = challengerDeviant;
            this.targetDeviant = targetDeviant;
            this.entityA = entityA;
            this.entityB = entityB;
        }

        /** Returns the opponent entity given one entity's UUID, or null. */
        public LivingEntity getOpponent(UUID entityUUID) {
            // Returns null for any UUID that belongs to neither duel entity.
            if (entityA.getUniqueId().equals(entityUUID)) return entityB;
            if (entityB.getUniqueId().equals(entityUUID)) return entityA;
            return null;
        }

        /** Returns the Deviant for the given entity UUID, or null. */
        public Deviant getDeviantFor(UUID entityUUID) {
            if (entityA.getUniqueId().equals(entityUUID)) return challengerDeviant;
            if (entityB.getUniqueId().equals(entityUUID)) return targetDeviant;
            return null;
        }

        /** Returns the other Deviant relative to the given entity UUID. */
        public Deviant getOpponentDeviant(UUID entityUUID) {
            if (entityA.getUniqueId().equals(entityUUID)) return targetDeviant;
            if (entityB.getUniqueId().equals(entityUUID)) return challengerDeviant;
            return null;
        }

        /** Returns true if the entity that died was entityB (challenger wins). */
        public boolean challengerWon(UUID deadEntityUUID) {
            // Returns false both for entityA and for any unrelated UUID, so callers must pass one
            // of the two duel entities.
            return entityB.getUniqueId().equals(deadEntityUUID);
        }
    }
}
