// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.Objects;

/** The layout of a dialog's buttons. */
public interface DialogType {

    /** A yes/no dialog with two buttons. */
    static ConfirmationType confirmation(ActionButton yesButton, ActionButton noButton) {
        return new Confirmation(Objects.requireNonNull(yesButton, "yesButton"), Objects.requireNonNull(noButton, "noButton"));
    }
}

record Confirmation(ActionButton yesButton, ActionButton noButton) implements ConfirmationType {
}
