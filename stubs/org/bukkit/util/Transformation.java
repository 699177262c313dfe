// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.util;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import java.util.Objects;

/** A display entity's transform: translation, left rotation, scale, right rotation (stored as copies). */
public final class Transformation {
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3f translation, AxisAngle4f leftRotation, Vector3f scale, AxisAngle4f rightRotation) {
        this.translation = new Vector3f(Objects.requireNonNull(translation, "translation"));
        this.leftRotation = new Quaternionf(Objects.requireNonNull(leftRotation, "leftRotation"));
        this.scale = new Vector3f(Objects.requireNonNull(scale, "scale"));
        this.rightRotation = new Quaternionf(Objects.requireNonNull(rightRotation, "rightRotation"));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Transformation o)) return false;
        return translation.equals(o.translation) && leftRotation.equals(o.leftRotation)
                && scale.equals(o.scale) && rightRotation.equals(o.rightRotation);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translation, leftRotation, scale, rightRotation);
    }
}
