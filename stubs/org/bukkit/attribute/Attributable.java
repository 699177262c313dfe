// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.attribute;

public interface Attributable {

    /** The entity's instance of the attribute, or null when it does not have it. */
    AttributeInstance getAttribute(Attribute attribute);
}
