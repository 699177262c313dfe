// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/** An on/off toggle input. */
public interface BooleanDialogInput extends DialogInput {

    Component label();

    boolean initial();

    String onTrue();

    String onFalse();
}
