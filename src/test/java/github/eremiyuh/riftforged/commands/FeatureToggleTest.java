/*
 * Tests /featuretoggle by reading the latest dialog sent to the player and answering it through
 * named buttons with chosen values. Saved values must change features at once and survive a
 * restart through features.yml, Cancel must change nothing, and turning the deviant feature off
 * must remove only deviant mobs.
 */
package github.eremiyuh.riftforged.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import github.eremiyuh.riftforged.PluginTestBase;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.input.BooleanDialogInput;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.standin.PlayerState;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.Test;

/** /featuretoggle: the dialog of registered features, answered through its buttons. */
class FeatureToggleTest extends PluginTestBase {

    /** The player types /featuretoggle; the features the dialog lists, with the state each shows. */
    private Map<String, Boolean> openToggles(Player player) {
        command(player, "/featuretoggle");
        List<?> dialogs = StandInServer.<PlayerState>state(player).dialogs;
        Map<String, Boolean> shown = new LinkedHashMap<>();
        // Only the last dialog counts, since each command sends a new one; each input is read as a
        // boolean keyed by its feature name, and Map.equals ignores the kept order.
        for (DialogInput input : ((Dialog) dialogs.get(dialogs.size() - 1)).base().inputs()) {
            shown.put(input.key(), ((BooleanDialogInput) input).initial());
        }
        return shown;
    }

    private static void press(Player player, String button, Map<String, Boolean> values) {
        // answerDialog returns false when the dialog has no button with that label, which fails
        // the test.
        assertTrue(StandInServer.<PlayerState>state(player).answerDialog(button, values), "no button " + button);
    }

    @Test
    void savedTogglesChangeFeaturesAndLastAcrossARestart() {
        Player steve = join("Steve");
        // All four registered features start off.
        assertEquals(Map.of("revive_system", false, "damage_indicators", false, "potion_totem_stacking", false,
                "deviant", false), openToggles(steve));
        // Cancel is pressed with a changed value, which must be discarded.
        press(steve, "Cancel", Map.of("damage_indicators", true));
        assertFalse(openToggles(steve).get("damage_indicators"), "Cancel changed a feature");

        press(steve, "Save", Map.of("damage_indicators", true));
        assertEquals("Feature changes:\nDamage Indicators: enabled\n", messages(steve).getLast());

        // Steve must rejoin after the restart.
        restart();
        steve = join("Steve");
        Map<String, Boolean> shown = openToggles(steve);
        assertTrue(shown.get("damage_indicators"), "features.yml lost the change");
        assertFalse(shown.get("revive_system"));
    }

    @Test
    void turningDeviantOffUnregistersDeviants() {
        Player steve = join("Steve");
        openToggles(steve);
        press(steve, "Save", Map.of("deviant", true));
        Entity deviant = server.spawn(EntityType.PIGLIN, 5, 65, 5);
        // Named with a formatting code, the type and a name; the bystander carries only the plain
        // name.
        deviant.setCustomName("§ePIGLIN_Rex");
        Entity bystander = server.spawn(EntityType.PIGLIN, 8, 65, 8);
        bystander.setCustomName("Rex");

        assertTrue(openToggles(steve).get("deviant"));
        press(steve, "Save", Map.of("deviant", false));

        assertEquals("Feature changes:\nDeviant System: disabled\n", messages(steve).getLast());
        assertFalse(deviant.isValid(), "the deviant was not despawned");
        assertTrue(bystander.isValid());
    }

    @Test
    void everySaveLeavesFeaturesYmlWithTheStateJustSaved() throws Exception {
        Player steve = join("Steve");
        // Fifty saves alternating true and false, odd rounds true, each read back from the file,
        // so a late write of an older value would show.
        for (int i = 1; i <= 50; i++) {
            openToggles(steve);
            press(steve, "Save", Map.of("potion_totem_stacking", i % 2 == 1));
            // Waits for queued async tasks so any save has finished before the file is read.
            server.scheduler().awaitAsync();
            assertTrue(Files.readString(dir.resolve("plugins/Riftforged/features.yml"))
                    .contains("potion_totem_stacking: " + (i % 2 == 1)), "features.yml kept an old value after Save " + i);
        }
    }
}
