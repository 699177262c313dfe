// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.registry.data.dialog.input;

import java.util.Objects;
import net.kyori.adventure.text.Component;

/** An input control of a dialog; its value is reported under {@link #key()}. */
public interface DialogInput {

    String key();

    /** A toggle showing {@code onTrue} / {@code onFalse}, starting at {@code initial}. */
    static BooleanDialogInput bool(String key, Component label, boolean initial, String onTrue, String onFalse) {
        return new BoolInput(Objects.requireNonNull(key, "key"), Objects.requireNonNull(label, "label"),
                initial, Objects.requireNonNull(onTrue, "onTrue"), Objects.requireNonNull(onFalse, "onFalse"));
    }
}

record BoolInput(String key, Component label, boolean initial, String onTrue, String onFalse)
        implements BooleanDialogInput {
}
