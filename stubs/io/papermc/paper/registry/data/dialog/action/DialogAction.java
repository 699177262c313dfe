// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.registry.data.dialog.action;

import java.util.Objects;
import net.kyori.adventure.text.event.ClickCallback;

/** What a dialog button does when clicked. */
public interface DialogAction {

    /** Runs {@code callback} on the server with the submitted values. */
    static CustomClickAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CustomClick(Objects.requireNonNull(callback, "callback"), Objects.requireNonNull(options, "options"));
    }

    interface CustomClickAction extends DialogAction {

        DialogActionCallback callback();

        ClickCallback.Options options();
    }
}

record CustomClick(DialogActionCallback callback, ClickCallback.Options options)
        implements DialogAction.CustomClickAction {
}
