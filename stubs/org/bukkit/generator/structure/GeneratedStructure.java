// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.generator.structure;

import org.bukkit.util.BoundingBox;

/** A structure as generated in a world. */
public interface GeneratedStructure {

    Structure getStructure();

    BoundingBox getBoundingBox();
}
