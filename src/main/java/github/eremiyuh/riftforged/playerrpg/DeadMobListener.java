package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.deviant.DeviantDuelEntityListener;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;

import java.util.List;
import java.util.Random;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Mob deaths: drops the health-display metadata and, for a world boss, adds one gear piece and
 * one elytra to its drops. The rift's own boss-death handling (materials, damage report, tracker
 * clearing) is left to the rift; the trackers are not touched here.
 */
public class DeadMobListener implements Listener {

    private final Riftforged plugin;
    private final Random random = new Random();

    public DeadMobListener(Riftforged plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMobDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Deviants and duel entities have their own death handling and drop nothing.
        if (entity instanceof Player
                || DeviantEntityListener.isDeviantEntityStatic(entity)
                || DeviantDuelEntityListener.isDuelEntity(entity.getUniqueId())) return;
        MobHealthScoreboard.remove(plugin, entity);

        if (!(entity instanceof Monster boss) || !MonsterStatCalculator.isWorldBossTier(boss)) return;
        // One random piece of the boss type's gear pool, rolled like a live drop (socket capacity
        // from the boss level, no stats until stones are socketed).
        List<ItemStack> gearPool = WorldBossGearDropTable.getDrops(boss.getType());
        if (!gearPool.isEmpty()) {
            ItemStack gear = gearPool.get(random.nextInt(gearPool.size()));
            GearLevelSystem.initializeDrop(gear, MonsterStatCalculator.getLevel(boss), random);
            event.getDrops().add(gear);
        }
        // A variant boss can also drop from the tier-2 elytra pool.
        List<ItemStack> elytraPool = WorldBossElytraDropTable.getDrops(boss.getType(), MonsterStatCalculator.isVariant(boss));
        if (!elytraPool.isEmpty()) {
            event.getDrops().add(elytraPool.get(random.nextInt(elytraPool.size())));
        }
    }
}
