/*
 * Reacts to what players and Deviants wear: a death handler rewards the killer's gear, a targeting
 * handler hides Silent Paws wearers from distant mobs, and a fall-damage report helper explains
 * how a fall hit was computed. The gear ids come from the helm and boots helpers. Set checks and
 * values come from wearsSet, vBase and vSetBase. The soulStacks map is the only state the handlers
 * share, and each dead entity's entry is removed on death. The report helper only formats values
 * its caller has already computed; it changes nothing in the event.
 */
package github.eremiyuh.riftforged.playerrpg;

import github.eremiyuh.riftforged.Riftforged;
import github.eremiyuh.riftforged.deviant.DeviantEntityListener;
import github.eremiyuh.riftforged.deviant.DeviantRpgCombatListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.damage.DamageType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTargetLivingEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.tag.DamageTypeTags;

public class GearSkillListener implements Listener {

    /**
     * Used for logging and to leave this plugin's own listeners out of the fall report's listener
     * list.
     */
    private final Riftforged plugin;
    /**
     * Counter keyed by entity UUID, so an entity's entry survives equipment changes but is removed
     * when that entity dies.
     */
    private final Map<UUID, Integer> soulStacks = new HashMap<>();

    /**
     * Builds one report, sends every line to the player in colour, and logs the colour-stripped
     * copy as a single console block. A null lowestSnapshot means no earlier reading exists, and
     * procced alone decides whether the final damage shows as zero.
     */
    private void sendFallDebug(Player player, EntityDamageEvent event, String bootsGearId,
                               double fallDistance, double baseDamage, double preNegationDamage,
                               Double lowestSnapshot, boolean eligible, double procChance,
                               double roll, boolean procced, boolean graceSlowFall) {
        ItemStack bootsItem = equipment(player).getBoots();
        // Uses the display name when the boots have one, otherwise the material name; "none" when
        // no boots are worn.
        String bootsName = bootsItem == null ? "none"
                : (bootsItem.hasItemMeta() && bootsItem.getItemMeta().hasDisplayName()
                ? bootsItem.getItemMeta().getDisplayName()
                : bootsItem.getType().name());
        // Each enchantment appears as its key path plus level, for example "feather_falling 4",
        // joined with commas.
        String enchants = bootsItem == null || bootsItem.getEnchantments().isEmpty() ? "none"
                : bootsItem.getEnchantments().entrySet().stream()
                .map(e -> e.getKey().getKey().getKey() + " " + e.getValue())
                .collect(java.util.stream.Collectors.joining(", "));

        // ---- Feather Falling pipeline diagnostics ----
        String bypassesEnchantsLine;
        // Catches Throwable so that a damage source or tag the server cannot read turns into a
        // "could not read" note naming the exception class, instead of aborting the whole report.
        try {
            DamageType damageType = event.getDamageSource().getDamageType();
            boolean bypasses = DamageTypeTags.BYPASSES_ENCHANTMENTS.isTagged(damageType);
            bypassesEnchantsLine = damageType.getKey() + " bypasses_enchantments=" + bypasses;
        } catch (Throwable t) {
            bypassesEnchantsLine = "could not read (" + t.getClass().getSimpleName() + ")";
        }
        String activeSlotsLine;
        try {
            // Reports whether any of Feather Falling's active slot groups accepts the FEET slot,
            // alongside the raw group set.
            Set<EquipmentSlotGroup> activeGroups = Enchantment.FEATHER_FALLING.getActiveSlotGroups();
            boolean feetActive = activeGroups.stream().anyMatch(g -> g.test(EquipmentSlot.FEET));
            activeSlotsLine = "feet_active=" + feetActive + " (groups: " + activeGroups + ")";
        } catch (Throwable t) {
            activeSlotsLine = "could not read (" + t.getClass().getSimpleName() + ")";
        }

        StringBuilder modifierBreakdown = new StringBuilder();
        // BASE is skipped because raw base damage has its own line; modifiers that don't apply or
        // are exactly zero are skipped too. If only ARMOR applies at -1.5, the result reads
        // "ARMOR=-1.50"; with nothing left it reads "none".
        for (EntityDamageEvent.DamageModifier mod : EntityDamageEvent.DamageModifier.values()) {
            if (mod == EntityDamageEvent.DamageModifier.BASE) continue;
            if (!event.isApplicable(mod)) continue;
            double val = event.getDamage(mod);
            if (val == 0.0) continue;
            if (modifierBreakdown.length() > 0) modifierBreakdown.append(", ");
            modifierBreakdown.append(mod.name()).append("=").append(String.format("%.2f", val));
        }
        if (modifierBreakdown.length() == 0) modifierBreakdown.append("none");

        List<String> lines = new ArrayList<>();
        lines.add(ChatColor.GOLD + "[FallDebug] " +
                ChatColor.YELLOW + "Boots: " + ChatColor.WHITE + bootsName +
                ChatColor.YELLOW + " (RPG: " + ChatColor.WHITE + (bootsGearId == null ? "none" : bootsGearId) +
                ChatColor.YELLOW + ")");
        lines.add(ChatColor.YELLOW + "Enchants: " + ChatColor.WHITE + enchants);
        lines.add(ChatColor.YELLOW + "Fall distance: " + ChatColor.WHITE + String.format("%.2f", fallDistance) +
                ChatColor.YELLOW + " | Raw base damage: " + ChatColor.WHITE + String.format("%.2f", baseDamage));
        lines.add(ChatColor.YELLOW + "Vanilla modifiers (incl. Feather Falling): " + ChatColor.WHITE + modifierBreakdown +
                ChatColor.YELLOW + " -> damage after vanilla calc: " + ChatColor.WHITE + String.format("%.2f", preNegationDamage));
        lines.add(ChatColor.YELLOW + "Damage type tag check: " + ChatColor.WHITE + bypassesEnchantsLine);
        lines.add(ChatColor.YELLOW + "Feather Falling active-slot check: " + ChatColor.WHITE + activeSlotsLine);
        if (lowestSnapshot == null) {
            lines.add(ChatColor.YELLOW + "LOWEST-priority snapshot: " + ChatColor.WHITE +
                    "unavailable (debug was enabled mid-fall)");
        } else if (Math.abs(lowestSnapshot - preNegationDamage) < 0.001) {
            lines.add(ChatColor.YELLOW + "LOWEST-priority snapshot: " + ChatColor.WHITE +
                    String.format("%.2f", lowestSnapshot) + ChatColor.YELLOW + " (unchanged by the time Riftforged's NORMAL handler ran)");
        } else {
            lines.add(ChatColor.RED + "LOWEST-priority snapshot: " + ChatColor.WHITE +
                    String.format("%.2f", lowestSnapshot) + ChatColor.RED + " -> changed to " + ChatColor.WHITE +
                    String.format("%.2f", preNegationDamage) + ChatColor.RED +
                    " before Riftforged's NORMAL handler ran — another plugin altered fall damage in between");
        }
        // Keeps the handler list's registration order and drops this plugin's entries. A listener
        // from plugin Foo at HIGH priority that ignores cancelled events shows as "Foo/HIGH*".
        String otherPluginListeners = Arrays.stream(EntityDamageEvent.getHandlerList().getRegisteredListeners())
                .filter(rl -> rl.getPlugin() != plugin)
                .map(rl -> rl.getPlugin().getName() + "/" + rl.getPriority() + (rl.isIgnoringCancelled() ? "*" : ""))
                .collect(java.util.stream.Collectors.joining(" -> "));
        lines.add(ChatColor.YELLOW + "Other plugins' EntityDamageEvent listeners (call order, * = ignores cancelled): " +
                ChatColor.WHITE + (otherPluginListeners.isEmpty() ? "none" : otherPluginListeners));

        // The chance is printed as a percentage, so 0.25 shows as "25.0%". The roll is printed to
        // three decimals so it can be compared with that chance.
        if (eligible) {
            lines.add(ChatColor.YELLOW + "RPG negation: " + ChatColor.WHITE +
                    "eligible, chance " + String.format("%.1f%%", procChance * 100) +
                    ", rolled " + String.format("%.3f", roll) +
                    " -> " + (procced ? ChatColor.GREEN + "SUCCESS (damage cancelled)" : ChatColor.RED + "failed"));
        } else {
            lines.add(ChatColor.YELLOW + "RPG negation: " + ChatColor.WHITE + "not eligible (no matching boots/condition)");
        }
        if (graceSlowFall) {
            lines.add(ChatColor.YELLOW + "Grace Step: " + ChatColor.WHITE + "sneaking -> applied 2s Slow Falling");
        }

        // When the negation procced, the final damage is shown as 0.00; otherwise it is the damage
        // left after the vanilla calculation.
        lines.add(ChatColor.YELLOW + "Final damage: " + ChatColor.WHITE + String.format("%.2f", procced ? 0.0 : preNegationDamage));

        StringBuilder consoleBlock = new StringBuilder("[FallDebug] " + player.getName() + "\n");
        for (String line : lines) {
            player.sendMessage(line);
            consoleBlock.append("  ").append(ChatColor.stripColor(line)).append('\n');
        }
        plugin.getLogger().info(consoleBlock.toString());
    }

    private void giveOrDrop(Player player, ItemStack item) {
        // addItem returns the portions that did not fit, keyed by argument index. Dropping each
        // one at the player's feet means a full inventory never loses the reward.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
        }
    }

    // Fires when any entity dies: drops the dead entity's soul stacks, then handles Gilded Greed's
    // gold drop and the armor-set absorption for the killer. The killer wielding the gear is the
    // player killer or, when there is none, a Deviant that dealt the last damage.
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // drop soul stacks for the dead entity itself
        soulStacks.remove(dead.getUniqueId());

        // getKiller only yields a player, so a Deviant kill needs the fallback below.
        Player killer = dead.getKiller();
        LivingEntity killerWielder = killer;
        boolean killerIsDeviant = false;
        // The Deviant fallback is tried only when there is no player killer, and only if the last
        // damage came from a living entity that is a Deviant.
        if (killerWielder == null
                && dead.getLastDamageCause() instanceof EntityDamageByEntityEvent lastDmg
                && lastDmg.getDamager() instanceof LivingEntity le
                && DeviantEntityListener.isDeviantEntityStatic(le)) {
            killerWielder = le;
            killerIsDeviant = true;
        }
        // Deaths from the environment, or from non-Deviant mobs, get no gear effects; the
        // soul-stack cleanup above has already run for them.
        if (killerWielder == null) return;

        // The gold drop goes to a player: for a Deviant killer that is its master, if online.
        Player rewardPlayer;
        if (killerIsDeviant) {
            // A missing master, or one who is offline, leaves rewardPlayer null. That skips the
            // gold drop, but the set absorption below still applies to the Deviant.
            UUID ownerId = DeviantRpgCombatListener.getMasterFor(killerWielder.getUniqueId());
            rewardPlayer = ownerId != null ? Bukkit.getPlayer(ownerId) : null;
        } else {
            rewardPlayer = killer;
        }

        String h = helm(killerWielder);
        // Math.random() is below the vBase value for base 0.01 with roughly that probability. The
        // gold drop also requires a player to receive it.
        if ("gilded_greed".equals(h) && rewardPlayer != null && Math.random() < vBase(killerWielder, h, 0.01)) {
            // The nugget count is rounded and kept at one or more. A value of 4.6 gives 5 nuggets,
            // and 0.3 rounds to 0 and is raised to 1.
            giveOrDrop(rewardPlayer, new ItemStack(Material.GOLD_NUGGET, (int) Math.max(1, Math.round(vBase(killerWielder, h, 5)))));
            killerWielder.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, dead.getLocation(), 10, 0.3, 0.5, 0.3, 0);
            killerWielder.getWorld().playSound(dead.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.6f, 1.0f);
        }

        // All four set ids must pass wearsSet. The same four ids are passed to vSetBase, with base
        // 2.0, to size the absorption granted.
        if (wearsSet(killerWielder, "warlords_focus", "petravein_regen", "bulwark_stance", "earthshaker_step")) {
            giveAbsorption(killerWielder, vSetBase(killerWielder, 2.0, "warlords_focus", "petravein_regen", "bulwark_stance", "earthshaker_step"), 200);
            killerWielder.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, killerWielder.getLocation(), 15, 0.4, 0.6, 0.4, 0.02);
            killerWielder.getWorld().playSound(killerWielder.getLocation(), Sound.ITEM_TOTEM_USE, 0.4f, 1.5f);
        }
    }

    // ============================================================
    // Silent Paws boots: a mob further from the wearer than half its own follow range
    // (16 when the attribute is missing) cannot pick the wearer as a target.
    // ============================================================
    @EventHandler(ignoreCancelled = true)
    public void onSilentPawsTarget(EntityTargetLivingEntityEvent event) {
        // Only targets that are players matter, and only Mob attackers have a follow-range
        // attribute to compare against.
        if (!(event.getTarget() instanceof Player player)) return;
        if (!(event.getEntity() instanceof Mob mob)) return;
        if (!"silent_paws".equals(boots(player))) return;
        AttributeInstance followRangeAttr = mob.getAttribute(Attribute.FOLLOW_RANGE);
        double followRange = followRangeAttr != null ? followRangeAttr.getValue() : 16;
        // With a follow range of 32, a mob more than 16 blocks away is refused the target. With
        // the default of 16, the cutoff is 8 blocks. Closer mobs may still target the wearer.
        if (mob.getLocation().distance(player.getLocation()) > followRange / 2) {
            event.setCancelled(true);
        }
    }

}
