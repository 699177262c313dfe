// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import java.util.Objects;
import net.kyori.adventure.text.Component;

/** A dialog button: its label and what clicking it does (null: just close). */
public interface ActionButton {

    Component label();

    DialogAction action();

    static Builder builder(Component label) {
        return new ActionButtonBuilder(label);
    }

    interface Builder {

        Builder action(DialogAction action);

        ActionButton build();
    }
}

final class ActionButtonBuilder implements ActionButton.Builder {

    private final Component label;
    private DialogAction action;

    ActionButtonBuilder(Component label) {
        this.label = Objects.requireNonNull(label, "label");
    }

    @Override
    public ActionButton.Builder action(DialogAction action) {
        this.action = action;
        return this;
    }

    @Override
    public ActionButton build() {
        return new ActionButtonImpl(label, action);
    }
}

record ActionButtonImpl(Component label, DialogAction action) implements ActionButton {
}
