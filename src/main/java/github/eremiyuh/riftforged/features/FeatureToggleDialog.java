/*
 * Builds a Paper confirmation dialog that shows each feature in a FeatureRegistry as a boolean
 * input, opens it for a player, and writes the submitted values back to the registry. The feature
 * list is read once in build(). That same list drives both the inputs and the Save callback, so
 * features registered while the dialog is open are neither shown nor applied. Save reports only
 * the features whose value actually changed.
 */
package github.eremiyuh.riftforged.features;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.entity.Player;

/**
 * Dialog for toggling registered features, built with the Paper dialog API.
 * Each registered feature gets its own on/off switch, and a shared "Save"
 * button commits any changes at once, so a player can stage several toggles
 * and apply them in one confirmation step.
 */
public final class FeatureToggleDialog {

    /**
     * The private constructor blocks instantiation, so the class is used only through its static
     * entry points.
     */
    private FeatureToggleDialog() {}

    public static void show(Player player, FeatureRegistry registry) {
        player.showDialog(build(player, registry));
    }

    private static Dialog build(Player player, FeatureRegistry registry) {
        List<FeatureRegistry.Feature> features = registry.allFeatures();

        List<DialogInput> inputs = new ArrayList<>();
        for (FeatureRegistry.Feature feature : features) {
            // Each input is keyed by the feature id, the same key the Save callback reads back,
            // and it starts from the registry's current state.
            inputs.add(DialogInput.bool(
                    feature.id(),
                    Component.text(feature.displayName()),
                    registry.isEnabled(feature.id()),
                    "Enabled",
                    "Disabled"
            ));
        }

        String bodyText = features.isEmpty()
                ? "No toggleable features have been registered yet."
                : "Toggle features on or off. Disabling a feature stops it immediately, even for players already using it.";

        // The click callback is limited to one use, so pressing Save again on the same dialog does
        // not run it a second time.
        ActionButton saveButton = ActionButton.builder(Component.text("Save"))
                .action(DialogAction.customClick((response, audience) -> {
                    StringBuilder changes = new StringBuilder();
                    for (FeatureRegistry.Feature feature : features) {
                        // A null means the response carries no boolean for this id, so that
                        // feature is left untouched.
                        Boolean value = response.getBoolean(feature.id());
                        if (value == null) continue;
                        // The state is read before setEnabled so that the message lists only real
                        // flips. For example, true before and false submitted appends "name:
                        // disabled". An unchanged value still goes through setEnabled, which
                        // persists it but fires no listener.
                        boolean before = registry.isEnabled(feature.id());
                        registry.setEnabled(feature.id(), value);
                        if (before != value) {
                            changes.append(feature.displayName()).append(": ")
                                    .append(value ? "enabled" : "disabled").append('\n');
                        }
                    }
                    // The summary goes to the player the dialog was built for, not to the audience
                    // argument of the callback.
                    player.sendMessage(Component.text(
                            changes.isEmpty() ? "No changes made." : "Feature changes:\n" + changes
                    ));
                }, ClickCallback.Options.builder().uses(1).build()))
                .build();

        // Cancel has no action, so it only dismisses the dialog and nothing is written.
        ActionButton cancelButton = ActionButton.builder(Component.text("Cancel")).build();

        DialogBase base = DialogBase.builder(Component.text("Feature Toggles"))
                .canCloseWithEscape(true)
                .body(List.of(DialogBody.plainMessage(Component.text(bodyText))))
                .inputs(inputs)
                .build();

        // The confirmation type gives exactly two buttons, Save first. The base allows closing
        // with escape.
        return Dialog.create(factory -> factory.empty()
                .base(base)
                .type(DialogType.confirmation(saveButton, cancelButton)));
    }
}
