// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.audience.Audience;

@FunctionalInterface
public interface DialogActionCallback {

    void accept(DialogResponseView response, Audience audience);
}
