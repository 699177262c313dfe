// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package io.papermc.paper.dialog;

/** The values a player submitted in a dialog's inputs, by input key. */
public interface DialogResponseView {

    /** The value of a boolean input, or null if there is no such input. */
    Boolean getBoolean(String key);
}
