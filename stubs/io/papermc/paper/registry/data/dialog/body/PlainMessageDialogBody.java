// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

/** A text block. */
public interface PlainMessageDialogBody extends DialogBody {

    Component contents();
}
