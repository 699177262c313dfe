// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * An object stream for Bukkit values; item stacks replace themselves with their plain map form
 * when written, so the stream carries only core Java types for them.
 */
public class BukkitObjectOutputStream extends ObjectOutputStream {

    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
