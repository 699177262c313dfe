/*
 * Wires the deviant subsystem into the plugin and tears its runtime state down when the feature is
 * switched off. register creates the listeners, managers and command executors, registers most of
 * them with Bukkit, gives the gating ones the FeatureRegistry, and hooks a callback so that
 * disabling "deviant" runs unregister. unregister removes tagged entities from every world, writes
 * each still-tracked deviant back onto its owner's skull, then clears the follow tasks, listener
 * state and skull registry. The created instances live in static fields, and only the teleport
 * listener and stat GUI are exposed.
 */
package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.features.AdminCommandRegistry;
import github.eremiyuh.riftforged.features.FeatureRegistry;
import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class DeviantRegistrar {

    private static DeviantGuiManager guiManager;
    private static DeviantCommandExecutor commandExecutor;
    private static DeviantEntityListener entityListener;
    private static DeviantTeleportListener teleportListener;
    private static DeviantLogoutListener logoutListener;
    private static DeviantDuelManager duelManager;
    private static DeviantDuelEntityListener duelEntityListener;
    private static DeviantDuelCommandExecutor duelCommandExecutor;
    private static DeviantTabCompleter tabCompleter;
    private static DeviantDuelTabCompleter duelTabCompleter;
    private static DeviantSkullInteractListener skullInteractListener;
    private static DeviantAnvilRenameListener anvilRenameListener;
    private static DeviantSleepListener sleepListener;
    private static DeviantRpgCombatListener rpgCombatListener;
    private static DeviantStatInfoGui statInfoGui;

    public static void register(Riftforged plugin,
                                PlayerProfileManager profileManager,
                                FeatureRegistry featureRegistry,
                                AdminCommandRegistry adminCommandRegistry) {

        // Must run first: the skull item keys are set here, and the skull, command and duel
        // listeners read them through isDeviantSkull and readId.
        DeviantSkullItem.init(plugin);

        // RPG combat
        rpgCombatListener = new DeviantRpgCombatListener(plugin, profileManager, plugin.getRavagerManager());

        // Stat info
        statInfoGui = new DeviantStatInfoGui();
        Bukkit.getPluginManager().registerEvents(statInfoGui, plugin);

        // Entity + duel listeners
        entityListener = new DeviantEntityListener();
        Bukkit.getPluginManager().registerEvents(entityListener, plugin);

        duelEntityListener = new DeviantDuelEntityListener();
        // The registry is handed over before the listener starts receiving events, so its feature
        // check is active from the first event.
        duelEntityListener.setFeatureRegistry(featureRegistry);
        Bukkit.getPluginManager().registerEvents(duelEntityListener, plugin);

        duelManager = new DeviantDuelManager(plugin, profileManager);
        // The duel manager is supplied through a static setter rather than the constructor.
        DeviantDuelEntityListener.setDuelManager(duelManager);

        // Both listeners register themselves when constructed.
        teleportListener = new DeviantTeleportListener(plugin, profileManager);

        logoutListener = new DeviantLogoutListener(plugin, profileManager);

        // ── Skull interact listener ───────────────────────────────────────────
        // Constructed here so it has access to guiManager and summonService.

        guiManager = new DeviantGuiManager(plugin, profileManager);
        // This summon service instance is created here and given only to the skull listener.
        DeviantSummonService skullSummonService = new DeviantSummonService(plugin, profileManager);

        skullInteractListener = new DeviantSkullInteractListener(guiManager, skullSummonService);
        skullInteractListener.setFeatureRegistry(featureRegistry);
        Bukkit.getPluginManager().registerEvents(skullInteractListener, plugin);

        // ── Anvil rename listener ─────────────────────────────────────────────
        anvilRenameListener = new DeviantAnvilRenameListener(plugin);
        Bukkit.getPluginManager().registerEvents(anvilRenameListener, plugin);
        sleepListener = new DeviantSleepListener();
        Bukkit.getPluginManager().registerEvents(sleepListener, plugin);
        // ── Command executors ─────────────────────────────────────────────────

        commandExecutor = new DeviantCommandExecutor(guiManager);
        commandExecutor.setFeatureRegistry(featureRegistry);

        duelCommandExecutor = new DeviantDuelCommandExecutor(duelManager);
        duelCommandExecutor.setFeatureRegistry(featureRegistry);

        // Without a registry the system stays active for the whole session, and nothing else can
        // call unregister.
        if (featureRegistry != null) {
            featureRegistry.register("deviant", "Deviant System", false);
            featureRegistry.onChange("deviant", enabled -> {
                // Only the disable transition is acted on. Re-enabling does not rerun register,
                // and the listeners stay registered after unregister, so those that check the flag
                // are what refuse use while the system is off.
                if (!enabled) unregister();
            });
        } else {
            plugin.getLogger().warning("[Deviant] FeatureRegistry not injected — /featuretoggle won't be able to disable the Deviant system.");
        }

        tabCompleter = new DeviantTabCompleter();
        duelTabCompleter = new DeviantDuelTabCompleter();

        // getCommand returns null when the command is not declared in the plugin description. Each
        // command is guarded on its own, so one missing entry does not stop the others.
        if (plugin.getCommand("deviant") != null) {
            plugin.getCommand("deviant").setExecutor(commandExecutor);
            plugin.getCommand("deviant").setTabCompleter(tabCompleter);
        }
        if (plugin.getCommand("deviantduel") != null) {
            plugin.getCommand("deviantduel").setExecutor(duelCommandExecutor);
            plugin.getCommand("deviantduel").setTabCompleter(duelTabCompleter);
        }
        if (plugin.getCommand("deviantduelaccept") != null) {
            // Both duel commands share one executor and one completer instance.
            plugin.getCommand("deviantduelaccept").setExecutor(duelCommandExecutor);
            plugin.getCommand("deviantduelaccept").setTabCompleter(duelTabCompleter);
        }

        plugin.getLogger().info("[Deviant] System registered.");
        plugin.getLogger().info("[Deviant] Skill system registered.");
        plugin.getLogger().info("[Deviant] Stat Info GUI registered.");
    }

    public static void unregister() {
        // Entities are removed while the registry still holds the live deviants, so the loop below
        // can still read them.
        despawnAllDeviants();

        // Flush live state back to skull items before tearing down the registry.
        for (UUID entityUUID : DeviantSkullRegistry.getAllEntities()) {
            Deviant deviant = DeviantSkullRegistry.getDeviant(entityUUID);
            UUID ownerUUID  = DeviantSkullRegistry.getOwner(entityUUID);
            // Entries missing either half are skipped.
            if (deviant == null || ownerUUID == null) continue;
            Player owner = Bukkit.getPlayer(ownerUUID);
            // Deviants whose owner is offline are not flushed, and their live state is lost when
            // the registry is cleared below.
            if (owner != null && owner.isOnline()) {
                // Clearing the entity UUID first makes the rewritten skull lore show "Not
                // Summoned".
                deviant.setEntityUUID(null);
                DeviantSkullItem.flushToOwner(owner, deviant);
            }
        }

        DeviantFollowTask.cancelAllTasks();
        DeviantEntityListener.clearAll();
        // Cleared only after the flush loop, which depends on its entries.
        DeviantSkullRegistry.clearAll();

        // guiManager is null if register has not run.
        if (guiManager != null) guiManager.cleanup();


        Bukkit.getLogger().info("[Deviant] System unregistered.");
    }

    /**
     * Matches entities by custom name prefix (duel copies by the duel tag inside their name), so any
     * entity whose name carries a duel or team marker is removed too, whatever created it.
     */
    private static void despawnAllDeviants() {
        // The duel and team checks do not depend on the type, so they match on the first
        // iteration. The break stops remove from being called again for the same entity.
        for (World world : Bukkit.getWorlds())
            for (Entity entity : world.getEntities())
                if (entity.getCustomName() != null) {
                    String name = entity.getCustomName();
                    for (DeviantType type : DeviantType.values())
                        if (name.startsWith("§e" + type.name() + "_") ||
                                name.startsWith(type.name() + "_")       ||
                                name.contains("§c[DUEL] §e")            ||
                                name.startsWith("§c[RED] ")             ||
                                name.startsWith("§9[BLUE] ")) {
                            entity.remove();
                            break;
                        }
                }
    }

    /**
     * Returns null until register has run.
     */
    public static DeviantTeleportListener getTeleportListener() {
        return teleportListener;
    }

    public static DeviantStatInfoGui getStatInfoGui() {
        return statInfoGui;
    }

}
