// Stand-in for the Paper server API (no registry serves it): only what Riftforged uses.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface World {

    String getName();

    Environment getEnvironment();

    long getSeed();

    File getWorldFolder();

    Location getSpawnLocation();

    int getMinHeight();

    int getMaxHeight();

    long getTime();

    void setFullTime(long time);

    boolean isThundering();

    WorldBorder getWorldBorder();

    <T> T getGameRuleValue(GameRule<T> rule);

    void setSpawnFlags(boolean allowMonsters, boolean allowAnimals);

    void setKeepSpawnInMemory(boolean keepLoaded);

    void setViewDistance(int viewDistance);

    void setSimulationDistance(int simulationDistance);

    Block getBlockAt(int x, int y, int z);

    Block getHighestBlockAt(int x, int z, HeightMap heightMap);

    int getHighestBlockYAt(int x, int z);

    int getHighestBlockYAt(Location location);

    Chunk getChunkAt(int x, int z);

    CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean generate);

    List<Player> getPlayers();

    List<Entity> getEntities();

    List<LivingEntity> getLivingEntities();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Entity spawnEntity(Location location, EntityType type);

    <T extends Entity> T spawn(Location location, Class<T> clazz);

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    /** Lightning that only looks and sounds like it: no damage, no fire. */
    void strikeLightningEffect(Location location);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count);

    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);

    <T> void spawnParticle(Particle particle, Location location, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data);

    <T> void spawnParticle(Particle particle, Location location, int count,
                           double offsetX, double offsetY, double offsetZ, double extra, T data, boolean force);

    /**
     * Bukkit's enum also has a CUSTOM constant, which this stub does not define.
     */
    enum Environment {
        NORMAL,
        NETHER,
        THE_END
    }
}
