package github.eremiyuh.riftforged.bosses;

import github.eremiyuh.riftforged.playerrpg.MonsterStatCalculator;
import java.util.function.BiConsumer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.event.Listener;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** The boss-skill tests: a skill manager of the scan dispatcher casts at the tanky player. */
abstract class BossSkillTestBase extends WorldBossTestBase {

    /** The scan time ten minutes on, once the first cast has seeded the cooldowns. */
    private long later;

    /** A world boss (base or variant) by the tanky player, its long and splash damage 4 too, as the rift sets them. */
    protected <T extends Monster> T skilledBoss(Class<T> type, boolean variant) {
        tankyPlayer();
        T boss = boss(type);
        boss.getPersistentDataContainer().set(MonsterStatCalculator.LONG_DMG_KEY, PersistentDataType.DOUBLE, 4.0);
        boss.getPersistentDataContainer().set(MonsterStatCalculator.SPLASH_DMG_KEY, PersistentDataType.DOUBLE, 4.0);
        MonsterStatCalculator.setVariant(boss, variant);
        return boss;
    }

    /** The skill manager the plug-in registered. */
    protected <T extends Listener> T manager(Class<T> type) {
        return server.listener(type);
    }

    /**
     * The manager's scan as the dispatcher runs it, then the server ticks. The dispatcher passes the wall-clock
     * time: the first cast scans now (the cooldowns are seeded), and every cast scans ten minutes on, when each
     * cooldown has run out, so the first skill in priority order not cast yet starts.
     */
    protected void cast(BiConsumer<LivingEntity, Long> onScan, LivingEntity boss, int ticks) {
        if (later == 0) {
            long now = System.currentTimeMillis();
            onScan.accept(boss, now);
            later = now + 600_000;
        }
        onScan.accept(boss, later);
        tick(ticks);
    }

    /** The amplifier of the player's effect of that type, or -1 without one. */
    protected int amplifier(PotionEffectType type) {
        PotionEffect effect = player.getPotionEffect(type);
        return effect == null ? -1 : effect.getAmplifier();
    }
}
