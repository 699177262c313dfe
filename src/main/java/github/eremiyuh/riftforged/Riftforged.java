package github.eremiyuh.riftforged;

import github.eremiyuh.riftforged.commands.FeatureToggleCommand;
import github.eremiyuh.riftforged.commands.GiveBossLootCommand;
import github.eremiyuh.riftforged.commands.GiveGearCommand;
import github.eremiyuh.riftforged.commandswithgui.GearCraftGui;
import github.eremiyuh.riftforged.commandswithgui.WorldBossGuideGui;
import github.eremiyuh.riftforged.deviant.DeviantRegistrar;
import github.eremiyuh.riftforged.elytragear.ElytraBoostRefillListener;
import github.eremiyuh.riftforged.elytragear.ElytraGearCommand;
import github.eremiyuh.riftforged.elytragear.ElytraGearListener;
import github.eremiyuh.riftforged.elytragear.ElytraGearManager;
import github.eremiyuh.riftforged.elytragear.ElytraGroundSwapListener;
import github.eremiyuh.riftforged.features.AdminCommandRegistry;
import github.eremiyuh.riftforged.features.FeatureRegistry;
import github.eremiyuh.riftforged.itemascend.AscendingGUIListener;
import github.eremiyuh.riftforged.itemascend.AscendingModeSelectGUIListener;
import github.eremiyuh.riftforged.itemascend.ToggleAscendingCommand;
import github.eremiyuh.riftforged.listeners.BossLootMaterialCraftListener;
import github.eremiyuh.riftforged.listeners.ElytraEnchantCompatibilityListener;
import github.eremiyuh.riftforged.listeners.EnchantmentStoneListener;
import github.eremiyuh.riftforged.listeners.GearAnvilProtectionListener;
import github.eremiyuh.riftforged.listeners.GearAscensionSmithingListener;
import github.eremiyuh.riftforged.listeners.GearRecipeDiscoveryListener;
import github.eremiyuh.riftforged.listeners.PlayerDeathListener;
import github.eremiyuh.riftforged.listeners.PlayerJoinListener;
import github.eremiyuh.riftforged.listeners.PlayerQuitListener;
import github.eremiyuh.riftforged.listeners.PotionStackingListener;
import github.eremiyuh.riftforged.listeners.TelekinesisListener;
import github.eremiyuh.riftforged.manager.WardenSkillManager;
import github.eremiyuh.riftforged.manager.WardenVariantSkillManager;
import github.eremiyuh.riftforged.manager.WorldBossScanDispatcher;
import github.eremiyuh.riftforged.playerrpg.DamageListener;
import github.eremiyuh.riftforged.playerrpg.DeadMobListener;
import github.eremiyuh.riftforged.playerrpg.ElytraSkinTheme;
import github.eremiyuh.riftforged.playerrpg.EvokerAggressionController;
import github.eremiyuh.riftforged.playerrpg.EvokerSkillManager;
import github.eremiyuh.riftforged.playerrpg.EvokerVariantSkillManager;
import github.eremiyuh.riftforged.playerrpg.GearLevelSystem;
import github.eremiyuh.riftforged.playerrpg.GearSkillListener;
import github.eremiyuh.riftforged.playerrpg.MonsterStatCalculator;
import github.eremiyuh.riftforged.playerrpg.PiglinBruteSkillManager;
import github.eremiyuh.riftforged.playerrpg.PiglinBruteVariantSkillManager;
import github.eremiyuh.riftforged.playerrpg.PlayerProfileManager;
import github.eremiyuh.riftforged.playerrpg.RPGMainGuiCommand;
import github.eremiyuh.riftforged.playerrpg.RavagerSkillManager;
import github.eremiyuh.riftforged.playerrpg.RavagerVariantSkillManager;
import github.eremiyuh.riftforged.playerrpg.TotemConfig;
import github.eremiyuh.riftforged.playerrpg.VanillaPotionEffectsListener;
import github.eremiyuh.riftforged.playerrpg.WitchAggressionController;
import github.eremiyuh.riftforged.playerrpg.WitchSkillManager;
import github.eremiyuh.riftforged.playerrpg.WitchVariantSkillManager;
import github.eremiyuh.riftforged.playerrpg.WorldBossBarManager;
import github.eremiyuh.riftforged.playerrpg.WorldBossElytraTrailManager;
import github.eremiyuh.riftforged.playerrpg.WorldBossFlightPursuitManager;
import github.eremiyuh.riftforged.playerrpg.WorldBossGolemPunisher;
import github.eremiyuh.riftforged.playerrpg.WorldBossRegistry;
import github.eremiyuh.riftforged.playerrpg.WorldBossTerrainDenialManager;
import github.eremiyuh.riftforged.playerrpg.WorldBossTraversalManager;
import github.eremiyuh.riftforged.playerrpg.ZombifiedPiglinSkillManager;
import github.eremiyuh.riftforged.playerrpg.ZombifiedPiglinVariantSkillManager;
import github.eremiyuh.riftforged.resourcepack.ResourcePackConfig;
import github.eremiyuh.riftforged.resourcepack.ResourcePackHttpServer;
import github.eremiyuh.riftforged.resourcepack.ResourcePackListener;
import github.eremiyuh.riftforged.rifttest.RiftDynamicMapFeature;
import github.eremiyuh.riftforged.rifttest.RiftDynamicMapManager;
import github.eremiyuh.riftforged.rifttest.RiftDynamicMapWorlds;
import github.eremiyuh.riftforged.rifttest.RiftPortalFrameListener;
import github.eremiyuh.riftforged.structureeventsoverworld.OverworldStructureEventConfig;
import github.eremiyuh.riftforged.structureeventsoverworld.OverworldStructureEventRegistry;
import github.eremiyuh.riftforged.structureeventsoverworld.RiftBoardGui;
import github.eremiyuh.riftforged.structureeventsoverworld.StructureEventCompassGiver;
import github.eremiyuh.riftforged.utils.CraftingMaterialRegistry;
import github.eremiyuh.riftforged.utils.ElytraRecipeRegistry;
import github.eremiyuh.riftforged.utils.EnchantmentStoneItem;
import github.eremiyuh.riftforged.utils.GearArchetype;
import github.eremiyuh.riftforged.utils.GearRecipeRegistry;
import github.eremiyuh.riftforged.utils.GearRegistry;
import github.eremiyuh.riftforged.utils.ServerAttributeCaps;
import github.eremiyuh.riftforged.utils.UnsellableItems;
import github.eremiyuh.riftforged.utils.UpdateChecker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffectType;

/**
 * Plugin entry point. onEnable builds every manager, listener and command in a fixed order;
 * onDisable tears down in the reverse sense of priority, concluding rifts and flushing state
 * before profiles and elytra loadouts are saved.
 */
public class Riftforged extends JavaPlugin {
    private PlayerProfileManager profileManager;
    private FeatureRegistry featureRegistry;
    private AdminCommandRegistry adminCommandRegistry;
    private boolean serverLoaded = false;
    private ElytraGearManager elytraGearManager;
    private RavagerSkillManager ravagerManager;
    private EvokerSkillManager evokerSkillManager;
    private WardenSkillManager wardenSkillManager;
    private PiglinBruteSkillManager piglinBruteSkillManager;
    private ZombifiedPiglinSkillManager zombifiedPiglinSkillManager;
    private WorldBossTerrainDenialManager worldBossTerrainDenialManager;
    private WorldBossFlightPursuitManager worldBossFlightPursuitManager;
    private WitchSkillManager witchSkillManager;
    private EvokerAggressionController evokerAggressionController;
    private WitchAggressionController witchAggressionController;
    private DamageListener damageListener;
    private GearSkillListener gearSkillListener;

    private ResourcePackHttpServer resourcePackHttpServer;
    private RiftDynamicMapFeature riftDynamicMapFeature;

    @Override
    public void onEnable() {
        // Ensure the server attribute caps once the server has finished loading.
        //
        // We register the listener first (before anything else can throw) so the
        // caps are handled no matter what else fails in onEnable later on.
        getServer().getPluginManager().registerEvents(new Listener() {
            // Runs once the server reports it has finished loading, which is after all plugins are
            // enabled, so the attribute caps are applied on top of whatever other plugins set
            // during their own startup.
            @EventHandler
            public void onServerLoad(ServerLoadEvent event) {
                ServerAttributeCaps.ensure(Riftforged.this);
            }
        }, this);

        // Initialize server features in a protected block.
        // ALL startup work (including the class-integrity check) runs inside this
        // try/catch so that any thrown error is caught, logged, and the server is
        // shut down cleanly rather than crashing with an opaque stack trace.
        try {
            // Verify every class in the deployed jar actually loads. A truncated or
            // corrupted jar can pass onEnable but have listener classes that fail
            // on first use at runtime. Failing here instead means the bad jar is
            // obvious the moment the server starts.
            verifyPluginClassesLoadable();

            loadResources();

            UpdateChecker.checkAsync(this);
        } catch (Throwable e) {
            getLogger().severe("==============================================");
            getLogger().severe("Riftforged FAILED to load! Shutting down server.");
            getLogger().severe("Reason: " + e.getMessage());
            getLogger().severe("==============================================");
            e.printStackTrace();
            // The whole server is stopped, not just this plugin, so the game never runs with a
            // half-registered set of listeners and managers.
            getServer().shutdown();
            // Returning here means serverLoaded is never set to true after a failed start.
            return; // stop; do not start other tasks
        }

        // Mark the server as loaded a few seconds after enabling.
        getServer().getScheduler().runTaskLater(this, () -> {
            // 60 ticks is about three seconds at the normal 20 ticks per second. Until then
            // isServerLoaded() returns false, giving callers a short settle window after enable.
            serverLoaded = true;
        }, 60L);
    }

    /**
     * Walks the plugin jar and loads every listed class so any class that
     * fails to load is reported up-front, instead of only surfacing the first
     * time it is used. Throws {@link IllegalStateException} (and lists every
     * bad class) if one fails.
     */
    private void verifyPluginClassesLoadable() {
        // getFile() is the jar this plugin was loaded from, so the scan covers exactly the
        // deployed artifact and not a rebuilt copy on disk.
        File jarFile = getFile();
        List<String> failures = new ArrayList<>();
        int checked = 0;
        try (JarFile jar = new JarFile(jarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                String name = entries.nextElement().getName();
                if (!name.endsWith(".class")) continue;
                // Strips the six-character ".class" suffix and turns path separators into package
                // dots, e.g. "a/b/C.class" becomes "a.b.C".
                String className = name.substring(0, name.length() - 6).replace('/', '.');
                checked++;
                try {
                    // Passing false for initialize loads and links the class without running its
                    // static initializers, so the check cannot trigger side effects such as
                    // registering recipes or touching the server before startup order allows it.
                    Class.forName(className, false, getClass().getClassLoader());
                } catch (Throwable t) {
                    failures.add(className + " (" + t.getClass().getSimpleName() + ": " + t.getMessage() + ")");
                }
            }
        } catch (IOException e) {
            // An unreadable jar is treated the same as a failed class: the exception propagates
            // into onEnable's catch, which logs it and shuts the server down.
            throw new IllegalStateException("Could not open plugin jar for integrity check: " + e.getMessage(), e);
        }
        // The check only throws after the whole jar has been walked, so a single run reports the
        // complete list instead of one failure per restart.
        if (!failures.isEmpty()) {
            getLogger().severe("==============================================");
            getLogger().severe("Riftforged jar is corrupt or incomplete: " + failures.size()
                    + " of " + checked + " class(es) failed to load.");
            getLogger().severe("This almost always means the deployed jar was truncated/corrupted during upload.");
            getLogger().severe("Re-copy/rebuild the jar and restart. Failed classes:");
            for (String f : failures) getLogger().severe("  " + f);
            getLogger().severe("==============================================");
            // This message is what onEnable prints as "Reason"; the per-class detail has already
            // been logged just above it.
            throw new IllegalStateException(failures.size() + " plugin class(es) failed to load \u2014 see log above");
        }
        // The escape sequences switch the console text to green and then reset the color; consoles
        // without ANSI support will show them as raw characters.
        getLogger().info("\u001B[32mRPGPlugin startup integrity check passed (" + checked + " classes verified).\u001B[0m");
    }

    @Override
    public void onDisable() {
        // Conclude an active rift run first.
        if (riftDynamicMapFeature != null) {
            try {
                riftDynamicMapFeature.shutdown();
            } catch (Exception e) {
                getLogger().severe("Error concluding an active rift on shutdown: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Flush any pending structure-event state to disk.
        try {
            // A synchronous flush is needed here because asynchronous work scheduled during
            // disable may never complete.
            OverworldStructureEventRegistry.flushSync();
        } catch (Exception e) {
            getLogger().severe("Error flushing structure event state on shutdown: " + e.getMessage());
            e.printStackTrace();
        }

        // Hand-registered deviants reset their own live state on shutdown.
        DeviantRegistrar.unregister();

        // Clears the invulnerability and the listed effects this plugin may have applied, and
        // closes any open GUI inventories, so nothing stays stuck on players while the plugin is
        // unloaded.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.setInvulnerable(false);
            player.removePotionEffect(PotionEffectType.SLOWNESS);
            player.removePotionEffect(PotionEffectType.GLOWING);
            player.removePotionEffect(PotionEffectType.WITHER);
            player.removePotionEffect(PotionEffectType.WEAKNESS);
            player.removePotionEffect(PotionEffectType.BLINDNESS);
            player.closeInventory();
        }
        getLogger().info("Riftforged is shutting down...");
        // The server only exists if serving was enabled and loadResources reached that point; it
        // stays null after an early startup failure.
        if (resourcePackHttpServer != null) {
            resourcePackHttpServer.stop();
        }
        // profileManager and elytraGearManager can be null if onEnable failed before creating
        // them. The resulting NullPointerException is caught here and logged as a save error
        // instead of aborting the rest of onDisable.
        try {
            profileManager.saveAllProfiles();
            getLogger().info("All player profiles have been saved on server shutdown.");
        } catch (Exception e) {
            getLogger().severe("Error saving player profiles: " + e.getMessage());
            e.printStackTrace();
        }

        // Save elytra gear loadout data
        try {
            elytraGearManager.saveAll();
            getLogger().info("All elytra gear loadout data has been saved.");
        } catch (Exception e) {
            getLogger().severe("Error saving elytra gear loadout data: " + e.getMessage());
            e.printStackTrace();
        }
        getLogger().info("Riftforged has been successfully disabled.");
    }

    public PlayerProfileManager getProfileManager() {
        return profileManager;
    }

    public GearSkillListener getGearSkillListener() {
        return gearSkillListener;
    }

    /**
     * Only true once the delayed task scheduled in onEnable has run; it stays false for good if
     * startup failed.
     */
    public boolean isServerLoaded() {
        return serverLoaded;
    }

    private void loadResources() {
        // 1. Initialize Profile Manager
        profileManager = new PlayerProfileManager(this);
        // The feature registry has to exist and be attached to the profile manager before anything
        // reads feature toggles through the profile manager.
        featureRegistry = new FeatureRegistry(this);
        profileManager.setFeatureRegistry(featureRegistry);
        // requireNonNull fails fast when a command is missing from the plugin descriptor; the
        // exception reaches onEnable's catch and shuts the server down.
        Objects.requireNonNull(getCommand("featuretoggle"))
                .setExecutor(new FeatureToggleCommand(featureRegistry));

        // Admin command registry: resolves gating for admin-only commands.
        adminCommandRegistry = new AdminCommandRegistry(this);
        // The admin commands are registered for gating before their executors are created further
        // down, and those executors receive this same registry.
        adminCommandRegistry.register("givegear");
        adminCommandRegistry.register("givebossloot");

        // Resource-pack config + embedded HTTP host; only served when enabled.
        ResourcePackConfig resourcePackConfig = new ResourcePackConfig(this);
        // The HTTP server object is always created so that onDisable can call stop() on it, but it
        // is only started, and the join listener only registered, when serving is enabled in the
        // config.
        resourcePackHttpServer = new ResourcePackHttpServer(this,
                resourcePackConfig.getExtractedPackFile(), resourcePackConfig.getBindPort());
        if (resourcePackConfig.isServeEnabled()) {
            resourcePackHttpServer.start();
            ResourcePackListener resourcePackListener = new ResourcePackListener(resourcePackConfig);
            getServer().getPluginManager().registerEvents(resourcePackListener, this);
        }

        RPGMainGuiCommand rpgGui = new RPGMainGuiCommand(this, profileManager);

        // Register Elytra gear manager
        elytraGearManager = new ElytraGearManager(this, getDataFolder());

        // One shared periodic-scan entry point. Every AI manager registers
        // its scans/ticks here instead of spinning up its own repeating task.
        WorldBossScanDispatcher scanDispatcher = new WorldBossScanDispatcher(this);

        // Re-register existing world bosses and rebuild their boss bars.
        // Deferred via runTask to the first server tick.
        org.bukkit.Bukkit.getScheduler().runTask(this, () -> {
            WorldBossRegistry.bootstrapExisting();
            WorldBossBarManager.bootstrapExisting(this);
        });

        // Initialize Ravager skill manager
        ravagerManager = new RavagerSkillManager(this);
        // The ravager manager is the only base skill manager here that is not registered as an
        // event listener; it takes part in scans only and is handed to DamageListener further
        // down.
        scanDispatcher.registerEverySecond(ravagerManager::onScan);

        // Initialize Ravager world boss variant manager
        RavagerVariantSkillManager ravagerVariantSkillManager = new RavagerVariantSkillManager(this);
        getServer().getPluginManager().registerEvents(ravagerVariantSkillManager, this);
        scanDispatcher.registerEverySecond(ravagerVariantSkillManager::onScan);

        // Initialize Evoker skill manager
        evokerSkillManager = new EvokerSkillManager(this);
        getServer().getPluginManager().registerEvents(evokerSkillManager, this);
        scanDispatcher.registerEverySecond(evokerSkillManager::onScan);

        // Initialize Evoker world boss variant manager
        EvokerVariantSkillManager evokerVariantSkillManager = new EvokerVariantSkillManager(this);
        getServer().getPluginManager().registerEvents(evokerVariantSkillManager, this);
        scanDispatcher.registerEverySecond(evokerVariantSkillManager::onScan);

        // Initialize Warden skill manager
        wardenSkillManager = new WardenSkillManager(this);
        getServer().getPluginManager().registerEvents(wardenSkillManager, this);
        scanDispatcher.registerEverySecond(wardenSkillManager::onScan);

        // Initialize Warden world boss variant manager
        WardenVariantSkillManager wardenVariantSkillManager = new WardenVariantSkillManager(this);
        getServer().getPluginManager().registerEvents(wardenVariantSkillManager, this);
        scanDispatcher.registerEverySecond(wardenVariantSkillManager::onScan);

        // Initialize Piglin Brute skill manager
        piglinBruteSkillManager = new PiglinBruteSkillManager(this);
        getServer().getPluginManager().registerEvents(piglinBruteSkillManager, this);
        scanDispatcher.registerEverySecond(piglinBruteSkillManager::onScan);

        // Initialize Piglin Brute world boss variant manager
        PiglinBruteVariantSkillManager piglinBruteVariantSkillManager = new PiglinBruteVariantSkillManager(this);
        getServer().getPluginManager().registerEvents(piglinBruteVariantSkillManager, this);
        scanDispatcher.registerEverySecond(piglinBruteVariantSkillManager::onScan);

        // Initialize Zombified Piglin skill manager
        zombifiedPiglinSkillManager = new ZombifiedPiglinSkillManager(this);
        getServer().getPluginManager().registerEvents(zombifiedPiglinSkillManager, this);
        scanDispatcher.registerEverySecond(zombifiedPiglinSkillManager::onScan);

        // Initialize Zombified Piglin world boss variant manager
        ZombifiedPiglinVariantSkillManager zombifiedPiglinVariantSkillManager = new ZombifiedPiglinVariantSkillManager(this);
        getServer().getPluginManager().registerEvents(zombifiedPiglinVariantSkillManager, this);
        scanDispatcher.registerEverySecond(zombifiedPiglinVariantSkillManager::onScan);

        // World boss traversal handling.
        WorldBossTraversalManager worldBossTraversalManager = new WorldBossTraversalManager(this);
        getServer().getPluginManager().registerEvents(worldBossTraversalManager, this);
        scanDispatcher.registerEverySecond(worldBossTraversalManager::onScan);

        // Every-second world boss terrain denial scan.
        worldBossTerrainDenialManager = new WorldBossTerrainDenialManager(this);
        scanDispatcher.registerEverySecond(worldBossTerrainDenialManager::onScan);

        // Per-tick world boss flight pursuit.
        worldBossFlightPursuitManager = new WorldBossFlightPursuitManager();
        scanDispatcher.registerEveryTick(worldBossFlightPursuitManager::onTick);

        // Initialize Witch skill manager
        witchSkillManager = new WitchSkillManager(this);
        getServer().getPluginManager().registerEvents(witchSkillManager, this);
        scanDispatcher.registerEverySecond(witchSkillManager::onScan);

        // Initialize Witch world boss variant manager
        WitchVariantSkillManager witchVariantSkillManager = new WitchVariantSkillManager(this);
        getServer().getPluginManager().registerEvents(witchVariantSkillManager, this);
        scanDispatcher.registerEverySecond(witchVariantSkillManager::onScan);

        // Elytra skin themes + boss elytra trails.
        ElytraSkinTheme.init(this);
        getServer().getPluginManager().registerEvents(new WorldBossElytraTrailManager(this), this);

        // Initialize Evoker aggression controller (runs every tick).
        evokerAggressionController = new EvokerAggressionController(this);
        scanDispatcher.registerEveryTick(evokerAggressionController::onScan);

        // Initialize Witch aggression controller (runs every tick).
        witchAggressionController = new WitchAggressionController(this);
        scanDispatcher.registerEveryTick(witchAggressionController::onScan);

        // Must come after every registerEverySecond and registerEveryTick above.
        // WorldBossGolemPunisher is registered after this call, so whether it gets scanned depends
        // on the dispatcher accepting registrations once it has started.
        scanDispatcher.start();

        // Register Player Join Listener
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(profileManager, this), this);

        // Register PlayerQuitListener
        getServer().getPluginManager().registerEvents(new PlayerQuitListener(profileManager, elytraGearManager, this), this);

        // The stats command reuses the main RPG GUI instance created above.
        Objects.requireNonNull(getCommand("updatestats")).setExecutor(rpgGui);

        // Initialize Gear Registries
        GearRegistry.init(this);
        GearLevelSystem.init(this);
        CraftingMaterialRegistry.init(this);
        GearArchetype.init(this);
        GearRecipeRegistry.registerAll(this);
        ElytraRecipeRegistry.registerAll(this);
        getServer().getPluginManager().registerEvents(new GearRecipeDiscoveryListener(), this);

        // Initialize Enchantment Stones
        EnchantmentStoneItem.init(this);
        getServer().getPluginManager().registerEvents(new EnchantmentStoneListener(), this);

        // Boss loot material crafting
        getServer().getPluginManager().registerEvents(new BossLootMaterialCraftListener(this), this);

        // Initialize Gear Skill Listener
        gearSkillListener = new GearSkillListener(this);
        getServer().getPluginManager().registerEvents(gearSkillListener, this);

        // Register Give Gear Command (gated by the admin command registry)
        GiveGearCommand giveGearCommand = new GiveGearCommand(adminCommandRegistry);
        Objects.requireNonNull(getCommand("givegear")).setExecutor(giveGearCommand);
        Objects.requireNonNull(getCommand("givegear")).setTabCompleter(giveGearCommand);

        // Register GiveBossLoot Command (gated by the admin command registry)
        GiveBossLootCommand giveBossLootCommand = new GiveBossLootCommand(adminCommandRegistry);
        Objects.requireNonNull(getCommand("givebossloot")).setExecutor(giveBossLootCommand);
        Objects.requireNonNull(getCommand("givebossloot")).setTabCompleter(giveBossLootCommand);

        // Register Elytra Gear Command
        Objects.requireNonNull(getCommand("elytragear")).setExecutor(new ElytraGearCommand(elytraGearManager));

        // Elytra gear + boost refill handling
        getServer().getPluginManager().registerEvents(new ElytraGearListener(this), this);
        getServer().getPluginManager().registerEvents(new ElytraBoostRefillListener(this, elytraGearManager), this);

        // Elytra loadout swap on ground
        getServer().getPluginManager().registerEvents(new ElytraGroundSwapListener(elytraGearManager, this), this);

        // Elytra enchant compatibility
        getServer().getPluginManager().registerEvents(new ElytraEnchantCompatibilityListener(), this);

        // Gear anvil protection
        getServer().getPluginManager().registerEvents(new GearAnvilProtectionListener(), this);

        // Telekinesis support
        getServer().getPluginManager().registerEvents(new TelekinesisListener(), this);

        // Register World Boss Guide GUI
        WorldBossGuideGui worldBossGuideGui = new WorldBossGuideGui();
        Objects.requireNonNull(getCommand("worldbossguide")).setExecutor(worldBossGuideGui);
        getServer().getPluginManager().registerEvents(worldBossGuideGui, this);

        // Register Gear Craft GUI
        GearCraftGui gearCraftGui = new GearCraftGui();
        Objects.requireNonNull(getCommand("gearcraft")).setExecutor(gearCraftGui);
        getServer().getPluginManager().registerEvents(gearCraftGui, this);

        // Instantiate DamageListener once so all shared state is consistent,
        // then register it.
        damageListener = new DamageListener(profileManager, this, ravagerManager, gearSkillListener);
        damageListener.setFeatureRegistry(featureRegistry);
        damageListener.setTotemConfig(new TotemConfig(this));

        // Register Revive feature toggle.
        featureRegistry.register("revive_system", "Revive System", false);
        // Damage Indicators feature toggle.
        featureRegistry.register("damage_indicators", "Damage Indicators", false);

        getServer().getPluginManager().registerEvents(damageListener, this);

        // Vanilla potion effect overrides
        getServer().getPluginManager().registerEvents(new VanillaPotionEffectsListener(profileManager), this);

        // Register Potion/Totem stacking toggle and listener.
        featureRegistry.register("potion_totem_stacking", "Potion/Totem Stacking", false);
        getServer().getPluginManager().registerEvents(new PotionStackingListener(this, featureRegistry), this);

        // Dead mob handling
        getServer().getPluginManager().registerEvents(new DeadMobListener(this), this);

        // Initialize MonsterStatCalculator
        MonsterStatCalculator.init(this);

        // Initialize the structure event system.
        OverworldStructureEventRegistry.init(this);
        OverworldStructureEventConfig overworldStructureEventConfig = new OverworldStructureEventConfig(this);

        // Iron golem punishment near world bosses, with a configured cooldown.
        WorldBossGolemPunisher.configure(overworldStructureEventConfig.getIronGolemPunishCooldownSeconds());
        scanDispatcher.registerEverySecond(WorldBossGolemPunisher::onScan);

        // Reset the rift worlds on every start.
        RiftDynamicMapWorlds.resetAllOnStartup(this);
        // Initialize the rift map manager.
        RiftDynamicMapManager.init(this);
        // Rift feature + portal frame listener.
        riftDynamicMapFeature = new RiftDynamicMapFeature(this, overworldStructureEventConfig);
        getServer().getPluginManager().registerEvents(
                new RiftPortalFrameListener(this, overworldStructureEventConfig, riftDynamicMapFeature), this);

        // Initialize unsellable items service
        UnsellableItems.init(this);

        // Initialize the structure event compass giver.
        StructureEventCompassGiver.init(this);

        // Register /riftboard GUI for the structure-event config.
        Objects.requireNonNull(getCommand("riftboard")).setExecutor(
                new RiftBoardGui(this, overworldStructureEventConfig));

        // Register Player Death Listener
        getServer().getPluginManager().registerEvents(new PlayerDeathListener(profileManager, gearSkillListener), this);

        // Register Ascend Toggle Command
        Objects.requireNonNull(getCommand("ascenditem")).setExecutor(new ToggleAscendingCommand(profileManager));

        // Register the deviant system.
        DeviantRegistrar.register(this, profileManager, featureRegistry, adminCommandRegistry);

        // Ascending GUI listeners
        getServer().getPluginManager().registerEvents(new AscendingGUIListener(this), this);
        getServer().getPluginManager().registerEvents(new AscendingModeSelectGUIListener(), this);

        // Gear ascension at the smithing table
        getServer().getPluginManager().registerEvents(new GearAscensionSmithingListener(), this);
    }

    public RavagerSkillManager getRavagerManager() {
        return ravagerManager;
    }
}
