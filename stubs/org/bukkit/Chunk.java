// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

import java.util.Collection;
import org.bukkit.generator.structure.GeneratedStructure;

public interface Chunk {

    /** The structures generated in (or overlapping) this chunk. */
    Collection<GeneratedStructure> getStructures();
}
