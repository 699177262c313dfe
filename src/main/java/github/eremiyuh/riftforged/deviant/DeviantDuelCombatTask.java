/*
 * Drives one deviant duel on a repeating scheduler task. After a one-second delay it checks both
 * combatants every 10 ticks. Once either is dead or missing, it ends the duel through the manager;
 * otherwise it keeps each mob targeting the other. The task cancels itself when the duel is
 * already flagged ended.
 */
package github.eremiyuh.riftforged.deviant;

import github.eremiyuh.riftforged.Riftforged;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.scheduler.BukkitRunnable;

public class DeviantDuelCombatTask extends BukkitRunnable {

    private static final int TICK_INTERVAL = 10;

    private final Riftforged plugin;
    private final DeviantDuelManager manager;
    private final DeviantDuelManager.ActiveDuel duel;

    public DeviantDuelCombatTask(Riftforged plugin, DeviantDuelManager manager, DeviantDuelManager.ActiveDuel duel) {
        this.plugin = plugin;
        this.manager = manager;
        this.duel = duel;
    }

    public void start() {
        runTaskTimer(plugin, 20L, TICK_INTERVAL);
    }

    @Override
    public void run() {
        if (duel.ended) { cancel(); return; }

        LivingEntity a = duel.entityA;
        LivingEntity b = duel.entityB;

        boolean aDead = a == null || a.isDead() || a.getHealth() <= 0;
        boolean bDead = b == null || b.isDead() || b.getHealth() <= 0;

        // endDuel is passed true only when A is the sole survivor; if only B survives or both die
        // at once, false is passed.
        if (aDead || bDead) {
            if (!aDead) {
                manager.endDuel(duel, true);
            } else if (!bDead) {
                manager.endDuel(duel, false);
            } else {
                manager.endDuel(duel, false);
            }
            cancel();
            return;
        }

        // Keep both combatants locked onto each other
        if (a instanceof Mob mobA) mobA.setTarget(b);
        if (b instanceof Mob mobB) mobB.setTarget(a);
    }
}
