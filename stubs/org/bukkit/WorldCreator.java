// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

import java.util.Objects;
import java.util.Random;
import org.bukkit.generator.ChunkGenerator;

/** Options for creating or loading a world; {@link #createWorld()} hands them to the server. */
public class WorldCreator {

    private final String name;
    private long seed = new Random().nextLong();
    private World.Environment environment = World.Environment.NORMAL;
    private ChunkGenerator generator;
    private boolean generateStructures = true;

    public WorldCreator(String name) {
        this.name = Objects.requireNonNull(name, "World name cannot be null");
    }

    public String name() {
        return name;
    }

    public long seed() {
        return seed;
    }

    public WorldCreator seed(long seed) {
        this.seed = seed;
        return this;
    }

    public World.Environment environment() {
        return environment;
    }

    public WorldCreator environment(World.Environment environment) {
        this.environment = environment;
        return this;
    }

    public ChunkGenerator generator() {
        return generator;
    }

    public WorldCreator generator(ChunkGenerator generator) {
        this.generator = generator;
        return this;
    }

    public boolean generateStructures() {
        return generateStructures;
    }

    public WorldCreator generateStructures(boolean generate) {
        this.generateStructures = generate;
        return this;
    }

    /** Creates (or loads) the world on the running server; may return null. */
    public World createWorld() {
        return Bukkit.createWorld(this);
    }
}
