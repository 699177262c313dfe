// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;

/** What every dialog has: a title, body elements and inputs. */
public interface DialogBase {

    Component title();

    boolean canCloseWithEscape();

    List<DialogBody> body();

    List<DialogInput> inputs();

    static Builder builder(Component title) {
        return new DialogBaseBuilder(title);
    }

    interface Builder {

        Builder canCloseWithEscape(boolean canCloseWithEscape);

        Builder body(List<? extends DialogBody> body);

        Builder inputs(List<? extends DialogInput> inputs);

        DialogBase build();
    }
}

/**
 * Paper's DialogBase builder also sets an external title, a pause flag and an after-close action.
 * This stub keeps only the title, the escape flag, the body and the inputs.
 */
final class DialogBaseBuilder implements DialogBase.Builder {

    private final Component title;
    private boolean canCloseWithEscape = true;
    private List<DialogBody> body = List.of();
    private List<DialogInput> inputs = List.of();

    DialogBaseBuilder(Component title) {
        this.title = Objects.requireNonNull(title, "title");
    }

    @Override
    public DialogBase.Builder canCloseWithEscape(boolean canCloseWithEscape) {
        this.canCloseWithEscape = canCloseWithEscape;
        return this;
    }

    @Override
    public DialogBase.Builder body(List<? extends DialogBody> body) {
        this.body = List.copyOf(body);
        return this;
    }

    @Override
    public DialogBase.Builder inputs(List<? extends DialogInput> inputs) {
        this.inputs = List.copyOf(inputs);
        return this;
    }

    @Override
    public DialogBase build() {
        return new DialogBaseImpl(title, canCloseWithEscape, body, inputs);
    }
}

record DialogBaseImpl(Component title, boolean canCloseWithEscape, List<DialogBody> body,
                      List<DialogInput> inputs) implements DialogBase {
}
