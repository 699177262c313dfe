// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.attribute;

import java.util.Collection;

public interface AttributeInstance {

    double getBaseValue();

    void setBaseValue(double value);

    double getDefaultValue();

    /** Base value with every modifier applied. */
    double getValue();

    Collection<AttributeModifier> getModifiers();

    void addModifier(AttributeModifier modifier);

    void removeModifier(AttributeModifier modifier);
}
