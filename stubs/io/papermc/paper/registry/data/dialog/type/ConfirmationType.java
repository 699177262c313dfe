// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

public interface ConfirmationType extends DialogType {

    ActionButton yesButton();

    ActionButton noButton();
}
