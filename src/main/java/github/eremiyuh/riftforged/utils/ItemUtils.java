/*
 * Builds items through a chain of small private builders. Weapon and tool getters go through sword
 * or axe into held, and armour getters go through helm, chest, legs or boots into armor; both
 * chains end in gear, which names the stack, writes the meta back, tags the gear id through
 * GearRegistry and returns whatever GearArchetype.apply hands back. Crafting materials go through
 * material and then CraftingMaterialRegistry.tag or tagSocketStone, so the material id lands in
 * persistent data where getMaterialId reads it. Elytra and future-weapon skins get only a name and
 * an item model. The two static maps are unmodifiable, insertion-ordered catalogs.
 */
package github.eremiyuh.riftforged.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import static org.bukkit.ChatColor.*;

/**
 * Static factory for every Riftforged item: named gear, crafting materials, elytra skins and
 * future-weapon skins. Every call builds a fresh stack.
 *
 * Gear is named, tagged with its gear id and given its archetype stats; it gets no gear lore here,
 * because rendering that looks the item up in GearCatalog, which calls these getters during its
 * own static set-up. Crafting materials carry the same meta on every call, so recipes that match
 * them exactly (ExactChoice) accept any copy, and sit on trial keys, which no recipe takes by type
 * and which vaults refuse once the stack carries extra data.
 */
public class ItemUtils {

    /**
     * The private constructor keeps the class a pure static holder, since nothing can create an
     * instance.
     */
    private ItemUtils() {}

    // -------------------------------------------------------------------------
    // Gear builders

    /** Names, tags and archetypes a fresh item; nothing else builds archetype stats. */
    private static ItemStack gear(Material type, String gearId, String displayName, EquipmentSlotGroup group) {
        // Each call starts from its own new stack, so callers never share or alter each other's
        // item.
        ItemStack item = new ItemStack(type);
        // getItemMeta hands back a copy, so the name only reaches the stack once setItemMeta runs
        // below.
        ItemMeta meta = item.getItemMeta();
        // With no meta the bare stack is returned: no name, no gear id and no archetype stats, so
        // anything that looks items up by gear id will not recognise it.
        if (meta == null) return item;
        meta.setDisplayName(displayName);
        // The name is written back before tagging, because a later setItemMeta with this older
        // copy would replace whatever GearRegistry.tag and GearArchetype.apply had put on the
        // stack.
        item.setItemMeta(meta);
        GearRegistry.tag(item, gearId);
        // The caller receives the stack that GearArchetype.apply returns, so whatever apply
        // returns is the final item.
        return GearArchetype.apply(item, gearId, group);
    }

    /** Main-hand gear of any type: bows, crossbows and Telekinesis tools. */
    private static ItemStack held(Material type, String gearId, String name, ChatColor color) {
        // The colour is prefixed by string concatenation, so GOLD plus "Kalam0n Pickaxe" becomes
        // the legacy colour code followed by the name. Every held item is archetyped for the main
        // hand, whatever its material.
        return gear(type, gearId, color + name, EquipmentSlotGroup.MAINHAND);
    }

    private static ItemStack sword(String gearId, String name, ChatColor color) {
        // Every sword getter lands here, so all of them share the netherite sword base and the
        // main-hand group; only the gear id, name and colour vary.
        return held(Material.NETHERITE_SWORD, gearId, name, color);
    }

    private static ItemStack axe(String gearId, String name, ChatColor color) {
        // Same as sword but on a netherite axe. Getters that call held with NETHERITE_AXE directly
        // end up with an identical build.
        return held(Material.NETHERITE_AXE, gearId, name, color);
    }

    /** One armour piece named "<set> Helmet|Chestplate|Leggings|Boots". */
    private static ItemStack armor(EquipmentSlot slot, String gearId, String setName, ChatColor color) {
        // Both locals are set in every switch branch, including default, so they are definitely
        // assigned before the gear call.
        Material type;
        String piece;
        switch (slot) {
            case HEAD -> { type = Material.NETHERITE_HELMET; piece = "Helmet"; }
            case CHEST -> { type = Material.NETHERITE_CHESTPLATE; piece = "Chestplate"; }
            case LEGS -> { type = Material.NETHERITE_LEGGINGS; piece = "Leggings"; }
            // default catches FEET but also any other slot, such as a hand slot, so an unexpected
            // slot yields boots rather than failing.
            default -> { type = Material.NETHERITE_BOOTS; piece = "Boots"; }
        }
        // For example, CHEST, "Fox" and GOLD give a netherite chestplate named GOLD + "Fox
        // Chestplate", with the slot group taken from GearArchetype.slotGroupFor for the chest
        // slot.
        return gear(type, gearId, color + setName + " " + piece, GearArchetype.slotGroupFor(slot));
    }

    /**
     * These four wrappers fix the slot, so each armour set is declared as four one-line getters
     * sharing one set name and colour.
     */
    private static ItemStack helm(String gearId, String set, ChatColor c)  { return armor(EquipmentSlot.HEAD, gearId, set, c); }
    private static ItemStack chest(String gearId, String set, ChatColor c) { return armor(EquipmentSlot.CHEST, gearId, set, c); }
    private static ItemStack legs(String gearId, String set, ChatColor c)  { return armor(EquipmentSlot.LEGS, gearId, set, c); }
    private static ItemStack boots(String gearId, String set, ChatColor c) { return armor(EquipmentSlot.FEET, gearId, set, c); }

    // -------------------------------------------------------------------------
    // Weapons

    public static ItemStack getBlackSaber()         { return sword("dark_blade", "Black Saber", DARK_PURPLE); }
    /**
     * The first argument is the gear id stored on the stack and the second is only display text.
     * They are independent: renaming an item never changes its id, while changing an id string
     * leaves new copies unrecognised by anything keyed on the old id.
     */
    public static ItemStack getDragonSlayer()       { return sword("dragon_slaying_blade", "Dragon Slayer", RED); }
    public static ItemStack getMythicBlade()        { return sword("mythic_blade", "Mythic Blade", LIGHT_PURPLE); }
    public static ItemStack getTLS()                { return sword("toxic_long_sword", "Toxic Long Sword", DARK_GREEN); }
    public static ItemStack getCreationSplitter()   { return axe("creation_splitter", "Creation Splitter", DARK_AQUA); }
    public static ItemStack getCreationWeaver()     { return sword("creation_weaver", "Creation Weaver", GREEN); }
    public static ItemStack getCyberKatana()        { return sword("cyber_katana", "Cyber Katana", AQUA); }
    public static ItemStack getFlamaticKatana()     { return sword("flamatic_katana", "Flamatic Katana", GOLD); }
    public static ItemStack getKatana()             { return sword("katana", "Katana", WHITE); }
    public static ItemStack getDemonicBlade()       { return sword("demonic_blade", "Demonic Blade", DARK_RED); }

    // Bows and crossbows
    public static ItemStack getCompositeBow()       { return held(Material.BOW, "composite_bow", "Composite Bow", YELLOW); }
    /**
     * Here the gear id and the display name differ entirely, so code that identifies this bow must
     * use "thundering_pulse", not the name.
     */
    public static ItemStack getWarBow()             { return held(Material.BOW, "thundering_pulse", "Thundering Pulse", BLUE); }
    public static ItemStack getAssassinBow()        { return held(Material.BOW, "assassination_bow", "Assassination Bow", DARK_GRAY); }
    /**
     * Crossbows also go through held, so they are archetyped for the main hand just like the bows.
     */
    public static ItemStack getNetherCrossBow()     { return held(Material.CROSSBOW, "netherite_crossbow", "Netherite Crossbow", RED); }
    public static ItemStack getRieslingCrossBow()   { return held(Material.CROSSBOW, "riesling_crossbow", "Riesling Crossbow", AQUA); }

    // Telekinesis tools (TelekinesisTools.DIAMOND_BASE; crafted from the diamond tool + netherite)
    public static ItemStack getKalPa()              { return held(Material.NETHERITE_PICKAXE, "kalam0n_pa", "Kalam0n Pickaxe", GOLD); }
    /**
     * The Kalam0n axe calls held with NETHERITE_AXE itself, which builds exactly what axe would.
     * The four Kalam0n tools differ only in base material and gear id.
     */
    public static ItemStack getKalA()               { return held(Material.NETHERITE_AXE, "kalam0n_a", "Kalam0n Axe", GOLD); }
    public static ItemStack getKalH()               { return held(Material.NETHERITE_HOE, "kalam0n_h", "Kalam0n Hoe", GOLD); }
    public static ItemStack getKalS()               { return held(Material.NETHERITE_SHOVEL, "kalam0n_s", "Kalam0n Shovel", GOLD); }
    /**
     * The ztbow tools reuse the same netherite bases as the Kalam0n ones, such as two hoes, so in
     * code only the gear id tells a Harvest Hoe from a Kalam0n Hoe.
     */
    public static ItemStack getZtHoe()              { return held(Material.NETHERITE_HOE, "ztbow_hoe", "Harvest Hoe", GREEN); }
    public static ItemStack getZtLuckyPick()        { return held(Material.NETHERITE_PICKAXE, "ztbow_lucky_pick", "Lucky Pickaxe", GREEN); }
    public static ItemStack getZtSoftPick()         { return held(Material.NETHERITE_PICKAXE, "ztbow_soft_pick", "Soft-Touch Pickaxe", GREEN); }
    public static ItemStack getZtSpade()            { return held(Material.NETHERITE_SHOVEL, "ztbow_spade", "Excavator Spade", GREEN); }

    // -------------------------------------------------------------------------
    // Armour sets (helm / chest / legs / boots)

    public static ItemStack getDragHelm()             { return helm("keen_eye", "Dragonsbane", RED); }
    /**
     * Pieces of one set share a name prefix and colour, but each carries its own gear id. Nothing
     * here links the four ids into a set, so any set logic has to know the ids itself.
     */
    public static ItemStack getDragChest()            { return chest("dragonhide_ward", "Dragonsbane", RED); }
    public static ItemStack getDragLeg()              { return legs("steady_footing", "Dragonsbane", RED); }
    public static ItemStack getDragBoots()            { return boots("hunters_stride", "Dragonsbane", RED); }

    /**
     * Getter names vary in style between sets, as with getChampionChest and the blackN and whiteN
     * getters below; only the gear id passed in matters to the built item.
     */
    public static ItemStack getChampHelm()            { return helm("warlords_focus", "Champion Petra", GOLD); }
    public static ItemStack getChampionChest()        { return chest("petravein_regen", "Champion Petra", GOLD); }
    public static ItemStack getChampLeg()             { return legs("bulwark_stance", "Champion Petra", GOLD); }
    public static ItemStack getChampBoots()           { return boots("earthshaker_step", "Champion Petra", GOLD); }

    public static ItemStack getFoxHelmet()            { return helm("fox_sense", "Fox", GOLD); }
    public static ItemStack getFoxChestPlate()        { return chest("nimble_core", "Fox", GOLD); }
    public static ItemStack getFoxLeggings()          { return legs("swift_legs", "Fox", GOLD); }
    public static ItemStack getFoxBoots()             { return boots("silent_paws", "Fox", GOLD); }

    /**
     * Grimdark Gold and Grimdark Netherite differ in display name only by the second word, and
     * their gear ids share nothing.
     */
    public static ItemStack getGrimGHelm()            { return helm("gilded_greed", "Grimdark Gold", YELLOW); }
    public static ItemStack getGrimGChest()           { return chest("golden_bulwark", "Grimdark Gold", YELLOW); }
    public static ItemStack getGrimGLeg()             { return legs("molten_legguards", "Grimdark Gold", YELLOW); }
    public static ItemStack getGrimGBoots()           { return boots("heavy_steps", "Grimdark Gold", YELLOW); }

    public static ItemStack getGrimNethHelm()         { return helm("iron_will", "Grimdark Netherite", DARK_GRAY); }
    public static ItemStack getGrimNethChest()        { return chest("netherite_core", "Grimdark Netherite", DARK_GRAY); }
    public static ItemStack getGrimNethLeg()          { return legs("grim_stability", "Grimdark Netherite", DARK_GRAY); }
    public static ItemStack getGrimNethBoots()        { return boots("grounded", "Grimdark Netherite", DARK_GRAY); }

    public static ItemStack getHaloHelmet()           { return helm("halo_sight", "Halo", WHITE); }
    public static ItemStack getHaloChestPlate()       { return chest("sanctified_core", "Halo", WHITE); }
    public static ItemStack getHaloLeggings()         { return legs("blessed_guard", "Halo", WHITE); }
    public static ItemStack getHaloBoots()            { return boots("grace_step", "Halo", WHITE); }

    public static ItemStack getElleHelm()             { return helm("tinkers_sight", "Ellegaard", GRAY); }
    public static ItemStack getElleChest()            { return chest("reinforced_plating", "Ellegaard", GRAY); }
    public static ItemStack getElleLeg()              { return legs("servo_legs", "Ellegaard", GRAY); }
    public static ItemStack getElleBoots()            { return boots("piston_step", "Ellegaard", GRAY); }

    /**
     * These getters drop the get prefix but build items exactly like the others.
     */
    public static ItemStack blackNHelm()              { return helm("shadow_veil", "Black Ninja", DARK_GRAY); }
    public static ItemStack blackNChest()             { return chest("umbral_guard", "Black Ninja", DARK_GRAY); }
    public static ItemStack blackNLeg()               { return legs("silent_step", "Black Ninja", DARK_GRAY); }
    public static ItemStack blackNBoots()             { return boots("shadow_dash", "Black Ninja", DARK_GRAY); }

    public static ItemStack whiteNHelm()              { return helm("clear_mind", "White Ninja", WHITE); }
    public static ItemStack whiteNChest()             { return chest("light_guard", "White Ninja", WHITE); }
    public static ItemStack whiteNLeg()               { return legs("swift_steps", "White Ninja", WHITE); }
    public static ItemStack whiteNBoots()             { return boots("featherfall", "White Ninja", WHITE); }

    public static ItemStack getAdamantiumHelmet()     { return helm("adamant_will", "Adamantium", DARK_AQUA); }
    public static ItemStack getAdamantiumChestPlate() { return chest("adamant_core", "Adamantium", DARK_AQUA); }
    public static ItemStack getAdamantiumLeggings()   { return legs("adamant_legs", "Adamantium", DARK_AQUA); }
    public static ItemStack getAdamantiumBoots()      { return boots("adamant_step", "Adamantium", DARK_AQUA); }

    public static ItemStack greenNHelm()              { return helm("poison_ward", "Green Ninja", GREEN); }
    public static ItemStack greenNChest()             { return chest("verdant_core", "Green Ninja", GREEN); }
    public static ItemStack greenNLeg()               { return legs("thicket_legs", "Green Ninja", GREEN); }
    public static ItemStack greenNBoots()             { return boots("leaf_step", "Green Ninja", GREEN); }

    public static ItemStack blueNHelm()               { return helm("tidal_sight", "Blue Ninja", BLUE); }
    public static ItemStack blueNChest()              { return chest("frost_core", "Blue Ninja", BLUE); }
    public static ItemStack blueNLeg()                { return legs("tide_legs", "Blue Ninja", BLUE); }
    public static ItemStack blueNBoots()              { return boots("glide_step", "Blue Ninja", BLUE); }

    public static ItemStack redNHelm()                { return helm("blood_focus", "Red Ninja", RED); }
    public static ItemStack redNChest()               { return chest("ember_core", "Red Ninja", RED); }
    public static ItemStack redNLeg()                 { return legs("scarlet_legs", "Red Ninja", RED); }
    public static ItemStack redNBoots()               { return boots("cinder_step", "Red Ninja", RED); }

    public static ItemStack getGrimDHelm()            { return helm("mind_ward", "Grimdark Diamond", AQUA); }
    public static ItemStack getGrimDChest()           { return chest("spectral_core", "Grimdark Diamond", AQUA); }
    public static ItemStack getGrimDLeg()             { return legs("arcane_legs", "Grimdark Diamond", AQUA); }
    public static ItemStack getGrimDBoots()           { return boots("phase_step", "Grimdark Diamond", AQUA); }

    // -------------------------------------------------------------------------
    // ztbow weapons

    public static ItemStack getZtBloodthirst()        { return sword("ztbow_bloodthirst", "Bloodthirst", DARK_RED); }
    /**
     * The ztbow swords follow the same sword path. Their ids carry a ztbow_ prefix, which keeps
     * them apart from the unprefixed named weapons even where display names are alike.
     */
    public static ItemStack getZtBloodvein()          { return sword("ztbow_bloodvein", "Bloodvein", RED); }
    public static ItemStack getZtBlueRose()           { return sword("ztbow_blue_rose", "Blue Rose", BLUE); }
    public static ItemStack getZtCorruptedGreatsword(){ return sword("ztbow_corrupted_greatsword", "Corrupted Greatsword", DARK_PURPLE); }
    public static ItemStack getZtDagger()             { return sword("ztbow_dagger", "Dagger", GRAY); }
    public static ItemStack getZtDante()              { return sword("ztbow_dante", "Dante", RED); }
    public static ItemStack getZtDanteawk()           { return sword("ztbow_danteawk", "Dante Awakened", DARK_RED); }
    public static ItemStack getZtDeathBringer()       { return sword("ztbow_death_bringer", "Death Bringer", DARK_GRAY); }
    public static ItemStack getZtDemonicGreatsword()  { return sword("ztbow_demonic_greatsword", "Demonic Greatsword", DARK_RED); }
    public static ItemStack getZtDemonicSword()       { return sword("ztbow_demonic_sword", "Demonic Sword", RED); }
    public static ItemStack getZtEnderBlade()         { return sword("ztbow_ender_blade", "Ender Blade", DARK_PURPLE); }
    /**
     * Golden Splitter goes through axe, so it is a netherite axe, while most of this group are
     * swords.
     */
    public static ItemStack getZtGoldenSplitter()     { return axe("ztbow_golden_splitter", "Golden Splitter", GOLD); }
    public static ItemStack getZtGrim()               { return sword("ztbow_grim", "Grim", DARK_GRAY); }
    public static ItemStack getZtHolyGreatsword()     { return sword("ztbow_holy_greatsword", "Holy Greatsword", YELLOW); }
    public static ItemStack getZtHolySword()          { return sword("ztbow_holy_sword", "Holy Sword", YELLOW); }
    public static ItemStack getZtInfinity()           { return sword("ztbow_infinity", "Infinity", LIGHT_PURPLE); }
    public static ItemStack getZtRoyalSlash()         { return sword("ztbow_royal_slash", "Royal Slash", GOLD); }
    public static ItemStack getZtWolfblade()          { return sword("ztbow_wolfblade", "Wolfblade", GRAY); }
    public static ItemStack getZtYamato()             { return sword("ztbow_yamato", "Yamato", BLUE); }
    /**
     * The Daedric entry is built on a plain bow through held rather than through sword.
     */
    public static ItemStack getZtDaedric()            { return held(Material.BOW, "ztbow_daedric", "Daedric Bow", DARK_RED); }
    public static ItemStack getZtLumberjack()         { return axe("ztbow_lumberjack", "Lumberjack", GOLD); }

    // -------------------------------------------------------------------------
    // Named weapons

    public static ItemStack getFrostmorne()           { return sword("frostmorne", "Frostmorne", AQUA); }
    /**
     * Named weapons reuse the sword path. Several ids here run words together without underscores,
     * and lookups must match those exact strings.
     */
    public static ItemStack getMurasama()             { return sword("murasama", "Murasama", RED); }
    public static ItemStack getThornedBlade()         { return sword("thorned_blade", "Thorned Blade", DARK_GREEN); }
    public static ItemStack getYamatoThunderSword()   { return sword("bow2_yamato", "Yamato Thunder Sword", BLUE); }
    public static ItemStack getArcanethyst()          { return sword("arcanethyst", "Arcanethyst", LIGHT_PURPLE); }
    public static ItemStack getAwakenedLichblade()    { return sword("awakened_lichblade", "Awakened Lichblade", DARK_AQUA); }
    public static ItemStack getBloodyDeath()          { return sword("bloodydeath", "Bloody Death", DARK_RED); }
    public static ItemStack getBrimstoneClaymore()    { return sword("brimstone_claymore", "Brimstone Claymore", GOLD); }
    public static ItemStack getDemigodsUnholyBlade()  { return sword("demigodsunholyblade", "Demigod's Unholy Blade", DARK_PURPLE); }
    /**
     * The halberd and the True Creation Splitter go through axe, so their base is a netherite axe
     * even though they sit among swords.
     */
    public static ItemStack getDemigodsUnholyHalberd(){ return axe("demigodsunholyhalberd", "Demigod's Unholy Halberd", DARK_PURPLE); }
    public static ItemStack getEdgeOfTheAstralPlane() { return sword("edgeoftheastralplane", "Edge of the Astral Plane", LIGHT_PURPLE); }
    public static ItemStack getEmberBlade()           { return sword("emberblade", "Ember Blade", GOLD); }
    public static ItemStack getExcalibur()            { return sword("excalibur", "Excalibur", YELLOW); }
    public static ItemStack getFallenGodSpear()       { return sword("fallengodspear", "Fallen God Spear", GRAY); }
    public static ItemStack getHeroSword()            { return sword("herosword", "Hero Sword", BLUE); }
    public static ItemStack getHolyMoonlightSword()   { return sword("holymoonlightsword", "Holy Moonlight Sword", AQUA); }
    public static ItemStack getIceWhisper()           { return sword("icewhisper", "Ice Whisper", AQUA); }
    public static ItemStack getLegendarySword()       { return sword("legendarysword", "Legendary Sword", GOLD); }
    public static ItemStack getMagiScythe()           { return sword("magiscythe", "Magi Scythe", DARK_PURPLE); }
    public static ItemStack getSoulRender()           { return sword("soulrender", "Soul Render", DARK_AQUA); }
    public static ItemStack getSoulStealer()          { return sword("soulstealer", "Soul Stealer", DARK_AQUA); }
    public static ItemStack getStarsEdge()            { return sword("stars_edge", "Star's Edge", YELLOW); }
    public static ItemStack getStormbringer()         { return sword("stormbringer", "Stormbringer", BLUE); }
    public static ItemStack getStormsEdge()           { return sword("storms_edge", "Storm's Edge", BLUE); }
    public static ItemStack getThunderbrand()         { return sword("thunderbrand", "Thunderbrand", YELLOW); }
    public static ItemStack getThunderbringer()       { return sword("thunderbringer", "Thunderbringer", YELLOW); }
    public static ItemStack getTrueCreationSplitter() { return axe("truecreationsplitter", "True Creation Splitter", DARK_AQUA); }
    public static ItemStack getWatcherClaymore()      { return sword("watcher_claymore", "Watcher Claymore", GRAY); }
    public static ItemStack getWaxweaver()            { return sword("waxweaver", "Waxweaver", YELLOW); }
    public static ItemStack getWhisperwind()          { return sword("whisperwind", "Whisperwind", GREEN); }
    public static ItemStack getWickPiercer()          { return sword("wickpiercer", "Wick Piercer", GOLD); }

    // -------------------------------------------------------------------------
    // Crafting materials (tagged through CraftingMaterialRegistry; identical meta on every call)

    /** An untagged, stackable crafting item with a fixed name, one lore line and an item model. */
    private static ItemStack material(Material base, String model, String name, ChatColor color, String description) {
        // The stack starts at count 1. Identical arguments always give identical meta, which lets
        // copies stack together and match exact recipe choices.
        ItemStack item = new ItemStack(base);
        ItemMeta meta = item.getItemMeta();
        // Without meta the stack is returned bare; CraftingMaterialRegistry.tag then also finds no
        // meta and returns it untagged, so isCraftingMaterial is false for such a result.
        if (meta == null) return item;
        meta.setDisplayName(color + name);
        // List.of builds a fixed one-line lore, prefixed with GRAY so the description renders in
        // gray.
        meta.setLore(List.of(GRAY + description));
        // The model key always sits in the minecraft namespace. For a boss material the model name
        // equals its material id, so "cindermaw_scale" gives the model minecraft:cindermaw_scale.
        meta.setItemModel(NamespacedKey.minecraft(model));
        // The meta is written back before tagging, because the tag call reads a fresh meta copy
        // from the stack and would otherwise drop the name, lore and model.
        item.setItemMeta(meta);
        return item;
    }

    private static ItemStack bossMaterial(String materialId, String name) {
        // The same string serves as both the item model name and the persistent material id, so a
        // boss material's model and id cannot drift apart. Every boss material gets a trial key, a
        // light purple name and the same lore line.
        return CraftingMaterialRegistry.tag(material(Material.TRIAL_KEY, materialId, name, LIGHT_PURPLE,
                "World Boss crafting material."), materialId);
    }

    public static ItemStack getMoltenPiglinTusk()     { return bossMaterial("molten_piglin_tusk", "Molten Piglin Tusk"); }
    public static ItemStack getCindermawScale()       { return bossMaterial("cindermaw_scale", "Cindermaw Scale"); }
    public static ItemStack getBloodforgedGoldShard() { return bossMaterial("bloodforged_gold_shard", "Bloodforged Gold Shard"); }
    public static ItemStack getGoldrotMarrow()        { return bossMaterial("goldrot_marrow", "Goldrot Marrow"); }
    public static ItemStack getWitheredGoldDust()     { return bossMaterial("withered_gold_dust", "Withered Gold Dust"); }
    public static ItemStack getBonecrusherHide()      { return bossMaterial("bonecrusher_hide", "Bonecrusher Hide"); }
    public static ItemStack getSplinteredHorn()       { return bossMaterial("splintered_horn", "Splintered Horn"); }
    public static ItemStack getWarpathSinew()         { return bossMaterial("warpath_sinew", "Warpath Sinew"); }
    public static ItemStack getHexweaverTotemShard()  { return bossMaterial("hexweaver_totem_shard", "Hexweaver Totem Shard"); }
    public static ItemStack getIllusoryIchor()        { return bossMaterial("illusory_ichor", "Illusory Ichor"); }
    public static ItemStack getDirewailSculkNode()    { return bossMaterial("direwail_sculk_node", "Direwail Sculk Node"); }
    public static ItemStack getResonantEchoShard()    { return bossMaterial("resonant_echo_shard", "Resonant Echo Shard"); }
    public static ItemStack getDeepDarkMarrow()       { return bossMaterial("deep_dark_marrow", "Deep Dark Marrow"); }
    public static ItemStack getHexbrewersBile()       { return bossMaterial("hexbrewers_bile", "Hexbrewer's Bile"); }
    public static ItemStack getCauldronBoundEssence() { return bossMaterial("cauldron_bound_essence", "Cauldron-Bound Essence"); }

    public static ItemStack getGearCoreItem() {
        // The Gear Core differs from boss materials in its ominous trial key base and gold name;
        // "gear_core" is what getMaterialId returns for it.
        return CraftingMaterialRegistry.tag(material(Material.OMINOUS_TRIAL_KEY, "gear_core", "Gear Core", GOLD,
                "The heart of every world-boss gear recipe."), "gear_core");
    }

    /** Tier is clamped to 1-5; a tier-N stone unlocks a gear's N-th socket. */
    public static ItemStack getSocketStone(int tier) {
        // tagSocketStone stores the tier unclamped, so the clamp has to happen here. Tier 0 or -3
        // becomes 1, tier 9 becomes 5, and tier 3 stays 3; getSocketStoneTier later reads back the
        // clamped value.
        int t = Math.max(1, Math.min(5, tier));
        // Only the model, name, lore and stored tier change with t. Tier 3 gives model
        // minecraft:socket_stone_3 and the name "Tier 3 Socket Stone", while the material id is
        // the same socket stone id for every tier.
        return CraftingMaterialRegistry.tagSocketStone(material(Material.OMINOUS_TRIAL_KEY, "socket_stone_" + t,
                "Tier " + t + " Socket Stone", AQUA, "Unlocks socket " + t + " of a gear item."), t);
    }

    public static ItemStack getPhantomMembraneBundle() {
        // The bundle uses matching model and material id strings, as the boss materials do, on a
        // plain trial key.
        return CraftingMaterialRegistry.tag(material(Material.TRIAL_KEY, "phantom_membrane_bundle",
                "Phantom Membrane Bundle", DARK_AQUA, "Nine phantom membranes, bound together."), "phantom_membrane_bundle");
    }

    public static ItemStack getPhantomMembraneCase() {
        // The case follows the same pattern with its own id, so getMaterialId and any recipe tell
        // bundle and case apart only by that id.
        return CraftingMaterialRegistry.tag(material(Material.TRIAL_KEY, "phantom_membrane_case",
                "Phantom Membrane Case", DARK_AQUA, "A bundle and three more membranes, cased."), "phantom_membrane_case");
    }

    // -------------------------------------------------------------------------
    // Elytra skins (ElytraSkinTheme.apply stamps the skin id and tier)

    /** Skin id → display name, in catalog order. */
    public static final Map<String, String> ELYTRA_SKINS = Collections.unmodifiableMap(pairs(
            "mondstadt", "Mondstadt Wings",
            "liyue", "Liyue Wings",
            "sumeru", "Sumeru Wings",
            "inazuma", "Inazuma Wings",
            "fontaine1", "Fontaine Wings I",
            "fontaine2", "Fontaine Wings II",
            "frost", "Frost Wings",
            "musa", "Musa Wings",
            "zelda_sheikah", "Sheikah Wings",
            "zelda_zonai_wing", "Zonai Wings",
            "zelda_zora", "Zora Wings",
            "descension", "Descension Wings",
            "feasting", "Feasting Wings",
            "firstflight", "First Flight Wings",
            "zelda_gerudo", "Gerudo Wings",
            "zelda_goron", "Goron Wings",
            "zelda_botw_paraglider", "Paraglider Wings",
            "companionship", "Companionship Wings",
            "music", "Music Wings",
            "prime", "Prime Wings",
            "zt_yellow", "Yellow Wings",
            "zt_yellow_maple", "Yellow Maple Wings",
            "zt_royal", "Royal Wings",
            "zt_blue", "Blue Wings",
            "zt_leaf", "Leaf Wings",
            "zt_maple", "Maple Wings",
            "zt_dark", "Dark Wings",
            "zt_ripped_cape", "Ripped Cape Wings",
            "zt_insect", "Insect Wings",
            "zt_jet", "Jet Wings",
            "zt_blue_demon", "Blue Demon Wings",
            "zt_lesser_demon", "Lesser Demon Wings",
            "zt_red_demon", "Red Demon Wings",
            "zt_true_demon", "True Demon Wings",
            "zt_green_dragon", "Green Dragon Wings",
            "zt_red_dragon", "Red Dragon Wings",
            "zt_white_dragon", "White Dragon Wings",
            "zt_angel", "Angel Wings",
            "zt_guardian", "Guardian Wings",
            "zt_white", "White Wings"));

    /** An elytra with the given name and the skin's item model ("elytra_<id>"). */
    public static ItemStack elytraSkin(String id, String name) {
        // Skins start from a plain elytra, and nothing here writes a gear id or a crafting
        // material id onto it.
        ItemStack item = new ItemStack(Material.ELYTRA);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        // The name comes from the caller and is not looked up in ELYTRA_SKINS, so any id and name
        // pair is accepted, including ids absent from the map.
        meta.setDisplayName(LIGHT_PURPLE + name);
        // The model is "elytra_" plus the id in the minecraft namespace, so "mondstadt" gives
        // minecraft:elytra_mondstadt.
        meta.setItemModel(NamespacedKey.minecraft("elytra_" + id));
        item.setItemMeta(meta);
        return item;
    }

    // -------------------------------------------------------------------------
    // Future-weapon skins (cosmetic: no gear id, textured by the pack through the key)

    /** Texture key → (base material, display name), in catalog order. */
    public static final Map<String, Map.Entry<Material, String>> FUTURE_WEAPON_SKINS;

    static {
        // A LinkedHashMap keeps insertion order, which is the catalog order callers see when they
        // iterate.
        Map<String, Map.Entry<Material, String>> skins = new LinkedHashMap<>();
        // Map.entry pairs the base material with the display name. It rejects nulls, so a null
        // here would fail class initialisation.
        skins.put("future_plasma_sword", Map.entry(Material.NETHERITE_SWORD, "Plasma Sword"));
        skins.put("future_ion_cleaver", Map.entry(Material.NETHERITE_AXE, "Ion Cleaver"));
        skins.put("future_photon_bow", Map.entry(Material.BOW, "Photon Bow"));
        skins.put("future_rail_crossbow", Map.entry(Material.CROSSBOW, "Rail Crossbow"));
        // Only the read-only wrapper is published and the backing map stays local to this block,
        // so no skins can be added after class load.
        FUTURE_WEAPON_SKINS = Collections.unmodifiableMap(skins);
    }

    public static ItemStack futureWeaponSkin(String key, Material material, String name) {
        // The material and name are used as given and not checked against FUTURE_WEAPON_SKINS, so
        // a key can be built on a material other than the one the map lists for it.
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        // Every future skin is named in aqua, whatever its base material.
        meta.setDisplayName(AQUA + name);
        // The key itself is the model name, so "future_plasma_sword" gives
        // minecraft:future_plasma_sword. Unlike gear, no gear id or archetype is applied, so the
        // item keeps only what its base material gives it.
        meta.setItemModel(NamespacedKey.minecraft(key));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Turns an alternating key, value argument list into an insertion-ordered map; calling it with
     * no arguments gives an empty map.
     */
    private static Map<String, String> pairs(String... keyValues) {
        Map<String, String> map = new LinkedHashMap<>();
        // The i + 1 bound stops before an unpaired last key, so ("a", "A", "b") yields only a=A. A
        // repeated key keeps its first position but takes the later value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) map.put(keyValues[i], keyValues[i + 1]);
        return map;
    }
}
