// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Reads what a BukkitObjectOutputStream wrote; item stacks are rebuilt from their plain form. */
public class BukkitObjectInputStream extends ObjectInputStream {

    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
    }
}
