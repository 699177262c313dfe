package github.eremiyuh.riftforged.rift;

import github.eremiyuh.riftforged.PluginTestBase;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.generator.structure.Structure;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.standin.Stand;
import org.bukkit.standin.WorldState;
import org.bukkit.util.BoundingBox;

/**
 * The rift tests' world: a plains village around the overworld's spawn (as world generation would
 * place one) and short pacing in structure_events_overworld_config.yml (one guard a phase, one-second
 * phases, a boss of 20 health). Each test loads the plug-in anew, so no registry state of one test
 * reaches the next.
 */
abstract class RiftTestBase extends PluginTestBase {

    /** The frame: an emerald ring in the plane z = 5, x 0..3, y 65..69 (a 2 × 3 opening over the grass). */
    static final int FRAME_Z = 5;

    /** Config values this test class sets, over the bundled file's. */
    protected Map<String, String> pacing() {
        return Map.ofEntries(
                Map.entry("mob-pool", "[ZOMBIE]"),
                Map.entry("boss-pool", "[ZOMBIFIED_PIGLIN]"),
                Map.entry("awaiting-entry-timeout-minutes", "1"),
                Map.entry("required-kills-per-phase", "1"),
                Map.entry("phase1-mobs-per-chunk", "1"),
                Map.entry("phase2-mobs-per-chunk", "1"),
                Map.entry("boss-escort-mobs-per-chunk", "0"),
                Map.entry("dynamic-map-mob-count-multiplier", "1"),
                Map.entry("dynamic-map-phase1-max-mobs", "1"),
                Map.entry("dynamic-map-phase2-max-mobs", "1"),
                Map.entry("phase-spawn-duration-seconds", "1"),
                Map.entry("inter-phase-delay-seconds", "1"),
                Map.entry("boss-flat-hp-base", "0.0"),
                Map.entry("boss-flat-hp-per-level", "0.0"),
                Map.entry("celebration-duration-seconds", "1"));
    }

    @Override
    protected void beforeStart() throws Exception {
        String text;
        try (InputStream in = getClass().getResourceAsStream("/structure_events_overworld_config.yml")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // list keys are written inline ("key: [A]"), so their bundled block entries are dropped first
        for (Map.Entry<String, String> e : pacing().entrySet()) {
            String key = e.getKey();
            text = text.replaceAll("(?m)^(\\s*" + key + ":)\\s*\\n(\\s*- .*\\n)+", "$1 X\n");
            text = text.replaceAll("(?m)^(\\s*" + key + ":) .*$", "$1 " + e.getValue());
        }
        Path config = dir.resolve("plugins/Riftforged/structure_events_overworld_config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, text);
    }

    World overworld() {
        return server.getWorld("world");
    }

    /** A plains village over x, z -24..24, y 60..80, around the spawn. */
    void placeVillage() {
        Stand.<WorldState>state(overworld()).placeStructure(Structure.VILLAGE_PLAINS,
                new BoundingBox(-24, 60, -24, 24, 80, 24));
    }

    /** Builds the emerald ring of the frame; returns one of its blocks. */
    Block buildFrame() {
        World world = overworld();
        for (int x = 0; x <= 3; x++) {
            for (int y = 65; y <= 69; y++) {
                if (x == 0 || x == 3 || y == 65 || y == 69) world.getBlockAt(x, y, FRAME_Z).setType(Material.EMERALD_BLOCK);
            }
        }
        return world.getBlockAt(0, 65, FRAME_Z);
    }

    /** The player right-clicks the block holding flint and steel. */
    void light(Player player, Block block) {
        player.getInventory().setItemInMainHand(new ItemStack(Material.FLINT_AND_STEEL));
        server.rightClickBlock(player, block);
    }

    /** A village with a frame, lit by the player: the rift world is created and the rift waits for entry. */
    void openRift(Player player) {
        placeVillage();
        light(player, buildFrame());
        server.scheduler().awaitAsync();
        tick(60);
    }

    World riftWorld() {
        return server.getWorld("rift_dynamic_overworld");
    }

    /** The tag the plug-in puts on the mobs it spawns in a rift. */
    static final NamespacedKey RIFT_MOB = new NamespacedKey("riftforged", "rift_dynamic_map_mob");

    /** The rift's mobs: its guards, then (once summoned) its boss, the one with a name. */
    List<Monster> riftMobs() {
        List<Monster> mobs = new ArrayList<>();
        for (LivingEntity e : riftWorld().getLivingEntities()) {
            if (e instanceof Monster m && m.getPersistentDataContainer().has(RIFT_MOB, PersistentDataType.BYTE)) mobs.add(m);
        }
        mobs.sort(Comparator.comparing(m -> m.getCustomName() != null));
        return mobs;
    }

    /** The player hits the mob until it dies. */
    void kill(Player player, Monster mob) {
        for (int hit = 0; hit < 200 && !mob.isDead(); hit++) server.attack(player, mob);
    }

    /** The rift's boss, once summoned, else null. */
    Monster boss() {
        List<Monster> mobs = riftMobs();
        Monster last = mobs.isEmpty() ? null : mobs.get(mobs.size() - 1);
        return last != null && last.getCustomName() != null ? last : null;
    }

    /** The player opens and enters the rift and kills both its guards; returns the boss then summoned, else null. */
    Monster fightToTheBoss(Player player) {
        openRift(player);
        enterRift(player);
        kill(player, riftMobs().get(0));
        tick(40);
        kill(player, riftMobs().get(0));
        tick(240);
        return boss();
    }

    @Override
    protected boolean loadAnew() {
        return true;
    }

    /** Writes the structure state file as an earlier run left it: these records (key, then its YAML fields). */
    void writeState(Map<String, String> records) throws Exception {
        StringBuilder yaml = new StringBuilder("global:\n  unlocked-ceiling: 0\nrecords:\n");
        for (Map.Entry<String, String> r : records.entrySet()) {
            yaml.append("  '").append(r.getKey()).append("':\n");
            for (String line : r.getValue().split("\n")) yaml.append("    ").append(line).append('\n');
        }
        Path file = dir.resolve("plugins/Riftforged/structure_events_overworld_state.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    /** A record's fields: a village at the spawn of that level, found an hour ago, not cleared. */
    static String record(int level, String more) {
        return "level: " + level + "\nboss-type: ZOMBIFIED_PIGLIN\nboss-variant: false\nanchor-x: 0\nanchor-y: 64\nanchor-z: 0\n"
                + "footprint-radius: 32\nchunks-covered: 9\nstructure-min-y: 60\nstructure-max-y: 80\nunderground: false\n"
                + "discovered-at: " + (System.currentTimeMillis() - 3_600_000L) + "\ncleared: false\nin-progress: false\n" + more;
    }

    /** The key of the village at the spawn. */
    static final String VILLAGE_KEY = "world|minecraft:village_plains|0|0";

    /** A spot inside the frame's opening. */
    Location inFrame() {
        return new Location(overworld(), 1.5, 66, FRAME_Z + 0.5);
    }

    /** The player walks into the frame and waits out the countdown: they arrive in the rift. */
    void enterRift(Player player) {
        server.move(player, inFrame());
        tick(220);
    }
}
