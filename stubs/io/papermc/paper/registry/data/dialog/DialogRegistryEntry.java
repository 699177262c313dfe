// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

/** The data of a dialog. */
public interface DialogRegistryEntry {

    DialogBase base();

    DialogType type();

    interface Builder {

        Builder base(DialogBase base);

        Builder type(DialogType type);
    }
}
