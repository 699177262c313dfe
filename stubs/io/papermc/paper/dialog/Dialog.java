// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.Objects;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;

/** A dialog screen shown with {@code Audience#showDialog}. */
public interface Dialog extends DialogLike {

    DialogBase base();

    DialogType type();

    /** Builds a one-off dialog: {@code factory -> factory.empty().base(...).type(...)}. */
    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        DialogBuilder builder = new DialogBuilder();
        value.accept(() -> builder);
        return builder.build();
    }
}

/** Collects the base and type of a dialog being created. */
final class DialogBuilder implements DialogRegistryEntry.Builder {

    private DialogBase base;
    private DialogType type;

    @Override
    public DialogBuilder base(DialogBase base) {
        this.base = base;
        return this;
    }

    @Override
    public DialogBuilder type(DialogType type) {
        this.type = type;
        return this;
    }

    Dialog build() {
        return new SimpleDialog(Objects.requireNonNull(base, "base"), Objects.requireNonNull(type, "type"));
    }
}

record SimpleDialog(DialogBase base, DialogType type) implements Dialog {
}
