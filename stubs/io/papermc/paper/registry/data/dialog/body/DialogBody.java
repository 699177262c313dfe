// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.registry.data.dialog.body;

import java.util.Objects;
import net.kyori.adventure.text.Component;

/** A non-interactive element of a dialog's body. */
public interface DialogBody {

    static PlainMessageDialogBody plainMessage(Component contents) {
        return new PlainMessage(Objects.requireNonNull(contents, "contents"));
    }
}

record PlainMessage(Component contents) implements PlainMessageDialogBody {
}
