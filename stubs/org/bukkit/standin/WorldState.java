// Stand-in server for the Paper API (no registry serves Paper): a flat world with its blocks and entities.
package org.bukkit.standin;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.kyori.adventure.text.Component;
import org.bukkit.Chunk;
import org.bukkit.GameRule;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.generator.structure.GeneratedStructure;
import org.bukkit.generator.structure.Structure;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.SimplePersistentDataContainer;
import org.bukkit.util.BoundingBox;

/** Grass at y=64 over stone down to the bottom, air above, changed blocks kept in a map; the entities in it. */
public final class WorldState {

    static final int GROUND = 64;

    final StandInServer server;
    final String name;
    final World.Environment environment;
    final long seed;
    final File folder;
    final World self;
    final WorldBorder border = Stand.of(WorldBorder.class, new Object() {
        double centerX;
        double centerZ;
        double size = 5.9999968E7;

        public void setCenter(double x, double z) {
            centerX = x;
            centerZ = z;
        }

        public void setSize(double newSize) {
            size = newSize;
        }

        public boolean isInside(Location at) {
            return Math.abs(at.getX() - centerX) <= size / 2 && Math.abs(at.getZ() - centerZ) <= size / 2;
        }
    });
    /** The generated structures placed in this world (a test places them; there is no world generation). */
    final List<GeneratedStructure> structures = new CopyOnWriteArrayList<>();
    final Map<List<Integer>, Material> blocks = new ConcurrentHashMap<>();
    /** The live states of the chests placed here, by position: they stay with the block until it changes. */
    final Map<List<Integer>, Chest> chests = new ConcurrentHashMap<>();
    final List<EntityState> entities = new CopyOnWriteArrayList<>();
    final Map<GameRule<?>, Object> rules = new ConcurrentHashMap<>();
    Location spawn;
    long time;

    WorldState(StandInServer server, WorldCreator creator, File folder) {
        this.server = server;
        this.name = creator.name();
        this.environment = creator.environment();
        this.seed = creator.seed();
        this.folder = folder;
        this.self = Stand.of(World.class, this);
        Location fixed = creator.generator() == null ? null
                : creator.generator().getFixedSpawnLocation(self, new Random(seed));
        this.spawn = fixed != null ? fixed : new Location(self, 0.5, GROUND + 1, 0.5);
        spawn.setWorld(self);
    }

    Location spawn() {
        return spawn.clone();
    }

    Material type(int x, int y, int z) {
        Material set = blocks.get(List.of(x, y, z));
        if (set != null) return set;
        return y > GROUND || y < getMinHeight() ? Material.AIR : y == GROUND ? Material.GRASS_BLOCK : Material.STONE;
    }

    public String getName() {
        return name;
    }

    public World.Environment getEnvironment() {
        return environment;
    }

    public long getSeed() {
        return seed;
    }

    public File getWorldFolder() {
        return folder;
    }

    public Location getSpawnLocation() {
        return spawn();
    }

    public int getMinHeight() {
        // The overworld's range is returned whatever the environment, unlike Paper, where a nether
        // or end world reports 0 and 256.
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public long getTime() {
        return time % 24000;
    }

    public void setFullTime(long time) {
        this.time = time;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    @SuppressWarnings("unchecked")
    public <T> T getGameRuleValue(GameRule<T> rule) {
        Object value = rules.get(rule);
        // A rule never set gives true for a boolean rule and null for any other, unlike Paper,
        // which gives the rule's own default value (false for some boolean rules, a number for
        // integer rules).
        return value != null ? (T) value : rule.getType() == Boolean.class ? (T) Boolean.TRUE : null;
    }

    // --- blocks ---

    public Block getBlockAt(int x, int y, int z) {
        return Stand.of(Block.class, new BlockRef(this, x, y, z));
    }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!type(x, y, z).isAir()) return y;
        }
        return getMinHeight();
    }

    public int getHighestBlockYAt(Location location) {
        return getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
    }

    public Block getHighestBlockAt(int x, int z, HeightMap heightMap) {
        // The height map is ignored and the highest non-air block is taken, unlike Paper, where
        // each kind of height map skips different blocks.
        return getBlockAt(x, getHighestBlockYAt(x, z), z);
    }

    /** The chunk at chunk coordinates x, z: the structures whose boxes reach into its columns. */
    public Chunk getChunkAt(int x, int z) {
        return Stand.of(Chunk.class, new Object() {
            public Collection<GeneratedStructure> getStructures() {
                BoundingBox columns = new BoundingBox(x << 4, getMinHeight(), z << 4, (x << 4) + 16, getMaxHeight(), (z << 4) + 16);
                List<GeneratedStructure> here = new ArrayList<>();
                for (GeneratedStructure s : structures) {
                    if (s.getBoundingBox().overlaps(columns)) here.add(s);
                }
                return here;
            }
        });
    }

    /** Places a generated structure of that kind over the box (as world generation would have). */
    public GeneratedStructure placeStructure(Structure structure, BoundingBox box) {
        GeneratedStructure placed = Stand.of(GeneratedStructure.class, new Object() {
            public Structure getStructure() {
                return structure;
            }

            public BoundingBox getBoundingBox() {
                return box.clone();
            }
        });
        structures.add(placed);
        return placed;
    }

    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate) {
        // The future is already complete and generate is ignored, unlike Paper, which may finish
        // loading the chunk later.
        return CompletableFuture.completedFuture(getChunkAt(x, z));
    }

    // --- entities ---

    private <T> List<T> all(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (EntityState e : entities) {
            if (type.isInstance(e.self)) out.add(type.cast(e.self));
        }
        return out;
    }

    public List<Player> getPlayers() {
        return all(Player.class);
    }

    public List<Entity> getEntities() {
        return all(Entity.class);
    }

    public List<LivingEntity> getLivingEntities() {
        return all(LivingEntity.class);
    }

    public Collection<Entity> getNearbyEntities(Location at, double x, double y, double z) {
        List<Entity> near = new ArrayList<>();
        for (EntityState e : entities) {
            Location l = e.location;
            // Only the entity's position is tested, not its bounding box as in Paper.
            if (Math.abs(l.getX() - at.getX()) <= x && Math.abs(l.getY() - at.getY()) <= y
                    && Math.abs(l.getZ() - at.getZ()) <= z) {
                near.add((Entity) e.self);
            }
        }
        return near;
    }

    public Entity spawnEntity(Location at, EntityType type) {
        return add(new EntityState(server, this, type, type.getEntityClass(), at));
    }

    public <T extends Entity> T spawn(Location at, Class<T> clazz) {
        return spawn(at, clazz, null);
    }

    public <T extends Entity> T spawn(Location at, Class<T> clazz, Consumer<? super T> function) {
        EntityType type = null;
        for (EntityType t : EntityType.values()) {
            // the type named as the class (Zombie: ZOMBIE, not DROWNED), else the first of that class
            if (t.getEntityClass() == clazz && (type == null || t.name().replace("_", "").equalsIgnoreCase(clazz.getSimpleName()))) {
                type = t;
            }
        }
        EntityState state = new EntityState(server, this, type, clazz, at);
        if (function != null) function.accept(clazz.cast(state.self));
        return clazz.cast(add(state));
    }

    private Entity add(EntityState state) {
        entities.add(state);
        return (Entity) state.self;
    }

    // --- particles ---

    /** One spawn of particles: what, where, how many, and its data (dust options...) or null. */
    public record SpawnedParticle(Particle particle, Location location, int count, Object data) {
    }

    /** The latest particles spawned here (up to 1000), oldest first. */
    private final Deque<SpawnedParticle> particles = new ArrayDeque<>();

    public synchronized List<SpawnedParticle> particles() {
        return new ArrayList<>(particles);
    }

    public void spawnParticle(Particle particle, Location at, int count) {
        spawnParticle(particle, at, count, 0, 0, 0, 0, null);
    }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra) {
        spawnParticle(particle, at, count, dx, dy, dz, extra, null);
    }

    public synchronized void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz,
                                           double extra, Object data) {
        // The spawn is only recorded and shown to no player, and the offsets and extra are
        // dropped.
        particles.addLast(new SpawnedParticle(particle, at.clone(), count, data));
        if (particles.size() > 1000) particles.removeFirst();
    }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double extra,
                              Object data, boolean force) {
        spawnParticle(particle, at, count, dx, dy, dz, extra, data);
    }

    public Item dropItem(Location at, ItemStack item) {
        ItemStack stack = item.clone();
        Item dropped = spawn(at, Item.class);
        ((EntityState) Stand.state(dropped)).item = stack;
        return dropped;
    }

    public Item dropItemNaturally(Location at, ItemStack item) {
        // No random offset is added, unlike Paper's natural drop, which scatters the item.
        return dropItem(at, item);
    }

    @Override
    public String toString() {
        return "World{" + name + "}";
    }

    /** One block position; equal to any other reference to the same position. */
    public record BlockRef(WorldState world, int x, int y, int z) {

        public World getWorld() {
            return world.self;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        public Location getLocation() {
            return new Location(world.self, x, y, z);
        }

        public Material getType() {
            return world.type(x, y, z);
        }

        public void setType(Material type) {
            world.blocks.put(List.of(x, y, z), type);
            if (type != Material.CHEST) world.chests.remove(List.of(x, y, z));
        }

        public void setType(Material type, boolean applyPhysics) {
            setType(type);
        }

        /** A snapshot of its data: here only its type. */
        public BlockData getBlockData() {
            return Stand.of(BlockData.class, new DataSnapshot(getType()));
        }

        public void setBlockData(BlockData data) {
            setType(data.getMaterial());
        }

        /** A chest's live state (the one kept with the block); no other block has one here. */
        public BlockState getState(boolean useSnapshot) {
            // Paper gives a state for every block, and a copy when useSnapshot is true; here only
            // a chest has one, and it is always the live one.
            if (getType() != Material.CHEST) return null;
            return world.chests.computeIfAbsent(List.of(x, y, z), at -> new ChestState(this).self);
        }

        public boolean isPassable() {
            return !getType().isSolid();
        }

        /** Its collision box: the whole cube. */
        public BoundingBox getBoundingBox() {
            // Air and blocks that are not full cubes get this cube too, unlike Paper, which gives
            // air an empty box and other blocks their own shape.
            return new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
        }

        public Block getRelative(BlockFace face) {
            return getRelative(face.getModX(), face.getModY(), face.getModZ());
        }

        public Block getRelative(int dx, int dy, int dz) {
            return world.getBlockAt(x + dx, y + dy, z + dz);
        }

        /** What breaking it drops: one item of its own type (nothing for air), whatever the tool. */
        public Collection<ItemStack> getDrops(ItemStack tool, Entity entity) {
            Material type = getType();
            // Paper's drops follow the block's loot and the tool: stone gives cobblestone, and
            // nothing without a pickaxe.
            return type.isAir() ? List.of() : List.of(new ItemStack(type));
        }

        @Override
        public String toString() {
            return "Block{" + world.name + " " + x + "," + y + "," + z + " " + getType() + "}";
        }
    }

    /** What a block's data keeps in the stand-in: its type. */
    public record DataSnapshot(Material material) {
        public Material getMaterial() {
            return material;
        }
    }

    /** A chest's state: its 27 slots (their holder is this chest) and its persistent data. */
    static final class ChestState {
        final BlockRef block;
        final Chest self;
        final Inv inventory;
        final SimplePersistentDataContainer data = new SimplePersistentDataContainer();

        ChestState(BlockRef block) {
            this.block = block;
            this.self = Stand.of(Chest.class, this);
            this.inventory = new Inv(block.world.server, self, 27, 27, InventoryType.CHEST, "Chest", Component.text("Chest"));
        }

        public World getWorld() {
            return block.getWorld();
        }

        public Block getBlock() {
            return block.world.getBlockAt(block.x, block.y, block.z);
        }

        public Inventory getInventory() {
            return (Inventory) inventory.self;
        }

        public PersistentDataContainer getPersistentDataContainer() {
            return data;
        }
    }
}
